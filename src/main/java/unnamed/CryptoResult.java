/*
 * An immutable result that holds a curve group, a big integer, a hash requirement and an ordinal.
 * The group, hash and ordinal are exposed through the BaseResult accessors.
 */
package unnamed;

import java.math.BigInteger;

public final class CryptoResult extends BaseResult {
    public final gl1 group;
    public final BigInteger value;
    public final IdRequirement hash;
    public final Integer ordinal;

    public CryptoResult(gl1 group, BigInteger value, IdRequirement hash,
                        Integer ordinal) {
        this.group = group;
        this.value = value;
        this.hash = hash;
        this.ordinal = ordinal;
    }

    @Override
    public Curve getCurve() {
        // The gl1 group is what callers receive as the Curve.
        return group;
    }

    @Override
    public IdRequirement getHash() {
        return hash;
    }

    @Override
    public Integer getOrdinal() {
        return ordinal;
    }
}
