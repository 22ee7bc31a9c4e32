/*
 * Immutable pair of a ModelProvider and a CompletionListener; the constructor takes the provider
 * first.
 */
package unnamed;

public final class ModelBinding {
    public final CompletionListener model;
    public final ModelProvider provider;

    public ModelBinding( ModelProvider provider, CompletionListener model) {
        this.model = model;
        this.provider = provider;
    }
}
