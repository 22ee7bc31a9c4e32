package unnamed;

/** The unlocked achievements as 128 bits in two words: indices 0..63 in lowBits, 64..127 in highBits. */
public final class AchievementBits {
    public long lowBits;
    public long highBits;

    public boolean isSet(int index) {
        return index < 64 ? (lowBits & 1L << index) != 0 : (highBits & 1L << (index - 64)) != 0;
    }

    public void setBit(int index) {
        if (index < 64) lowBits |= 1L << index;
        else highBits |= 1L << (index - 64);
    }
}
