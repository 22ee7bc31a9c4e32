package unnamed;

/**
 * An int value of a dungeon actor (health, mana, moves, action points) with an optional maximum.
 * DelegatingHolder role 14 holds the same kind of value for the map's hand slots.
 */
public class Stat {
    public int value;
    public int max;

    public Stat() {
    }

    public Stat(int value) {
        this.value = value;
        this.max = value;
    }

    public final int get() {
        return value;
    }

    public final int value() {
        return value;
    }

    public final int current() {
        return value;
    }

    public final int getMax() {
        return max;
    }

    public final void set(int value) {
        this.value = value;
    }

    public final void setCurrent(int value) {
        this.value = value;
    }

    public final void setMax(int max) {
        this.max = max;
    }

    public final int remaining() {
        return value;
    }

    public final int getDecoded() {
        return value;
    }

    public final void setEncoded(int value) {
        this.value = value;
    }
}
