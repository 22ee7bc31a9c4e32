package unnamed;

/**
 * One name=value field of a web API request.
 */
public final class FormField {
    public final String name;
    public final String value;

    public FormField(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
