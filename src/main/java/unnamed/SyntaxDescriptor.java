/*
 * Descriptor that passes its name, id, description and schema to DescriptorBase and whose syntax
 * is always Syntaxes.STANDARD; SHARED is one static zzvr instance.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzvr;

import java.util.UUID;

public final class SyntaxDescriptor extends DescriptorBase {
    public static final zzvr SHARED = new zzvr();

    public SyntaxDescriptor(String name, UUID uuid, String description, DescriptorSchema schema) {
        super(name, uuid, description, schema);
    }

    @Override
    public final Syntax getSyntax() {
        return Syntaxes.STANDARD;
    }
}
