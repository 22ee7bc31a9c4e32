/*
 * Validates and holds a named identifier: the name must be an ASCII letter followed by letters,
 * digits or underscores, and it carries a Class, two flags and a 64-bit mask taken from the
 * instance's identity hash. visit and visitAll hand each object to an IdentifierVisitor together
 * with the name.
 */
package unnamed;

import java.util.Iterator;

public class Identifier {
    public Identifier(String s, Class clazz, boolean high, boolean low) {
        // An empty name throws StringIndexOutOfBoundsException here, before the letter check runs.
        char c = s.charAt(0);
        if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
            Failures.failArgument("identifier must start with an ASCII letter: ".concat(s));
            throw null;
        }
        for (int i = 1; i < s.length(); i++) {
            char c2 = s.charAt(i);
            if ((c2 < 'a' || c2 > 'z') && (c2 < 'A' || c2 > 'Z') && ((c2 < '0' || c2 > '9') && c2 != '_')) {
                Failures.failArgument("identifier must contain only ASCII letters, digits or underscore: ".concat(s));
                throw null;
            }
        }
        this.name = s;
        this.type = clazz;
        this.required = high;
        this.repeated = low;
        // Sets up to five bits, each picked by six bits of the identity hash code.
        int identityHashCode = System.identityHashCode(this);
        long j = 0;
        for (int i2 = 0; i2 < 5; i2++) {
            // Each pass uses the low six bits as a bit index, e.g. low bits 000101 set bit 5;
            // equal chunks set the same bit, and the top two hash bits are never read.
            j |= 1L << (identityHashCode & 63);
            identityHashCode >>>= 6;
        }
        this.bitMask = j;
    }


    public void visitAll(Iterator iterator, IdentifierVisitor visitor) {
        while (iterator.hasNext()) {
            Object next = iterator.next();
            visit(next, visitor);
        }
    }


    public void visit(Object obj, IdentifierVisitor visitor) {
        visitor.accept(obj, this.name);
    }

    @Override
    public final String toString() {
        String name2 = getClass().getName();
        String name3 = this.type.getName();
        int length = name2.length();
        int length2 = name3.length();
        int length3 = this.name.length();
        // The capacity is the exact output length: class name, slash, name, opening bracket, type
        // name and closing bracket, giving text like Identifier/id[java.lang.String].
        StringBuilder sb = new StringBuilder(length + 1 + length3 + 1 + length2 + 1);
        StringBuilders.appendAll(sb, name2, "/", this.name, "[");
        return NameFormat.appendAndFinish(sb, name3, "]");
    }

    public final String name;

    public final Class type;

    public final boolean required;

    public final boolean repeated;

    public final long bitMask;
}
