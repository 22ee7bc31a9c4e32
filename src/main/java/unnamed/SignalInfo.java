/*
 * Immutable value of a name, a code and an address, with equals, hashCode and toString each
 * covering all three fields.
 */
package unnamed;

public final class SignalInfo extends AbstractSignal {
    public final String name;
    public final String code;
    public final long address;

    public SignalInfo(long address, String name, String code) {
        this.name = name;
        this.code = code;
        this.address = address;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof AbstractSignal) {
            SignalInfo that = (SignalInfo) obj;
            String nameThat = ((SignalInfo) that).name;
            if (this.name.equals(nameThat)) {
                String codeThat = ((SignalInfo) that).code;
                // address is a primitive long, so == compares its value.
                if (this.code.equals(codeThat) && address == ((SignalInfo) that).address) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long local = address;
        // Folds the 64-bit address into an int by xoring its high and low halves, as Long.hashCode
        // does; 0x100000001 folds to 1 ^ 1 = 0.
        int h = (int) (local ^ local >>> 32);
        // Mixes name and then code with multiplier 1000003, and xors the folded address in last,
        // without multiplying it.
        return ((name.hashCode() ^ 1000003) * 1000003 ^ code.hashCode()) * 1000003 ^ h;
    }

    @Override
    public final String toString() {
        return "Signal{name=" + name + ", code=" + code + ", address=" + address + "}";
    }
}
