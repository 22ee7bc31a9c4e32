/*
 * Holds the state of one board cell as a signed byte, with lock, hold and marking flags, and
 * drives the animation when that state changes. setQuick, setTarget and setWithDelay (and setState
 * when it animates) act only when the value really changes: they record previousState, choose an
 * updateMode and a transitionDelay, and raise the shared changePending flag. tick then counts the
 * delay down each frame until the mode falls back to UPDATE_NONE. getEncodedValue and decode
 * convert between these fields and one saved byte. The static helpers group and rotate the
 * negative codes from -33 to -48.
 */
package unnamed;

public final class CardState {
    /**
     * Starts at -1 like currentState. copyFrom carries it over, but nothing else in this class
     * reads it.
     */
    public byte firstState = -1;
    /**
     * The cell's state code, read by the is* predicates. Values of 1 and up count as filled, and
     * -48 to -33 form the coded base range. The setters cast int targets to byte, so a value
     * outside -128..127 wraps.
     */
    public byte currentState = -1;
    /** Locked: the tools menu's lock sets it, taps leave the cell as it is (saved as +64). */
    public boolean isInLoop = false;
    /**
     * setState keeps this only for a target of 0 or a base-range target. decode sets it from the
     * held code 31. The other setters clear it whenever they change the state.
     */
    public boolean isHolding = false;
    /**
     * Says which transition is running. tick counts down every mode except UPDATE_NONE and
     * UPDATE_MOVING.
     */
    public int updateMode = UPDATE_NONE;
    /**
     * Countdown that tick uses: 1.0 after setQuick, 2.0 after setTarget, 0.3 after an animated
     * setState, and 0.3 plus the caller's delay after setWithDelay.
     */
    public float transitionDelay;

    public byte pendingState;
    /** Previous state before target change */
    public byte previousState;
    /** The answer for a board cell: 0 for background, otherwise the palette index of its colour. */
    public byte solution;
    /** Marked by a check as wrong, or picked by a selection. */
    public boolean marked;
    /** Set by the line analysis on a cell whose state cannot be right. */
    public boolean invalid;
    public float alpha = 1.0f;

    public static boolean snapEnabled;
    /**
     * Global switch. When it is false, setState sets UPDATE_NONE and records nothing, even if the
     * caller asks for animation.
     */
    public static boolean animationsEnabled;
    /**
     * When this is false, setWithDelay ignores its delay and falls back to setTarget.
     */
    public static boolean delayedUpdatesEnabled;
    /**
     * Shared by every cell. Each setter that records a change sets it to true, and nothing in this
     * class clears it.
     */
    public static boolean changePending;

    // ---------- Mapping / Normalization Helpers ----------
    /** Collapses a state value onto the representative value of its group. */
    public static int normalizeState(int value) {
        // Worked values: -34 and -41..-44 give -33, -38 and -45..-48 give -37, -36 gives -35, and
        // -40 gives -39. Every other value, including -33 itself, comes back unchanged.
        if (value == -34 || isMidRange(value)) return -33;
        if (value == -36) return -35;
        if (value == -38 || isHighRange(value)) return -37;
        return value == -40 ? -39 : value;
    }

    /**
     * The full coded range -48..-33. MID (-44..-41) and HIGH (-48..-45) are sub-ranges of it.
     */
    public static boolean isBaseRange(int s) {
        return s >= BASE_MIN && s <= BASE_MAX;
    }
    public static boolean isMidRange(int s) {
        return s >= MID_MIN && s <= MID_MAX;
    }
    public static boolean isHighRange(int s) {
        return s >= HIGH_MIN && s <= HIGH_MAX;
    }

    /** Rotates a state value to its counterpart within its group; other values pass through. */
    public static int mapState(int value) {
        // The mapping is a permutation made of the cycles -33→-37→-35→-39, -34→-38→-36→-40 and
        // -42→-46→-43→-47, plus the swaps -41↔-45 and -44↔-48. Applying it four times therefore
        // gives back any value.
        switch (value) {
            case -33: return -37;
            case -34: return -38;
            case -35: return -39;
            case -36: return -40;
            case -37: return -35;
            case -38: return -36;
            case -39: return -33;
            case -40: return -34;
            case -41: return -45;
            case -42: return -46;
            case -43: return -47;
            case -44: return -48;
            case -45: return -41;
            case -46: return -43;
            case -47: return -42;
            case -48: return -44;
            default: return value;
        }
    }

    // ---------- Copy ----------
    public void copyFrom(CardState o) {
        // Copies the state and animation fields only. solution, marked, invalid, pendingState and
        // alpha are left as they are.
        firstState = o.firstState;
        currentState = o.currentState;
        isInLoop = o.isInLoop;
        isHolding = o.isHolding;
        updateMode = o.updateMode;
        transitionDelay = o.transitionDelay;
        previousState = o.previousState;
    }

    // ---------- Encoding ----------
    public byte getEncodedValue() {
        // Example: a held cell with state 0 encodes as 31, or 95 if it is also locked. A held cell
        // with a base-range code encodes as -1 and never gets the +64, because the lock test reads
        // currentState (below -32), not the rewritten value. A locked cell with state 5 encodes as
        // 69.
        int base = currentState;
        if (isHolding) {
            if (base == 0) {
                base = W_STATE_HOLD_NEUTRAL;
            } else if (isBaseRange(base)) {
                base = W_STATE_TERMINAL_BASE;
            }
        }
        if (isInLoop && currentState >= -32) {
            base += W_STATE_FLAG_LOOP;
        }
        return (byte) base;
    }

    /**
     * Reverses the encoding. A raw value of 32 or more is treated as locked and has 64 taken off,
     * so 95 becomes a locked, held cell with state 0 and 69 becomes a locked cell with state 5.
     * Negative codes pass straight through. updateMode is reset, so no animation runs after
     * loading.
     */
    public void decode(byte raw) {
        int v = raw;
        currentState = (byte) v;
        isInLoop = (raw >= 32);
        if (isInLoop) {
            v -= W_STATE_FLAG_LOOP;
            currentState = (byte) v;
        }
        isHolding = (v == W_STATE_HOLD_NEUTRAL);
        if (isHolding) currentState = 0;
        updateMode = UPDATE_NONE;
    }

    // ---------- Reset / Validation ----------
    public void reset() { setState(-1, false, false); }
    /**
     * True only for the coded range -48..-33, not for filled or crossed cells.
     */
    public boolean isValidState() { return currentState >= BASE_MIN && currentState <= BASE_MAX; }
    public boolean isNonPositive() { return currentState <= 0; }
    /**
     * True for -2 and below, which leaves out both the blank value -1 and the crossed value 0.
     */
    public boolean isBelowThreshold() { return currentState <= -2; }
    /** Nothing is known about the cell: no colour, no cross and no annotation mark. */
    public boolean isBlank() { return currentState == -1; }
    /** Crossed out as empty, also when held. */
    public boolean isCrossed() { return currentState == 0 || isHolding; }
    /** A locked cell is not changed by a tool. */
    public boolean isReplaceable() { return !isInLoop; }
    public boolean isHighlighted() { return marked; }
    public boolean isFilled() { return currentState >= 1; }

    // ---------- State Transitions ----------
    public void setQuick(int targetState) {
        // Comparing against the byte cast means a target that wraps to the current byte counts as
        // no change. In that case previousState and the animation fields are left alone.
        if (currentState == (byte) targetState) return;
        previousState = currentState;
        currentState = (byte) targetState;
        updateMode = UPDATE_EXEMPT;
        changePending = true;
        transitionDelay = 1.0f;
        isHolding = false;
    }

    /**
     * Works like setQuick but uses a longer delay (2.0 instead of 1.0). setWithDelay falls back to
     * this when delayed updates are off.
     */
    public void setTarget(int targetState) {
        if (currentState == (byte) targetState) return;
        previousState = currentState;
        currentState = (byte) targetState;
        updateMode = UPDATE_EXEMPT;
        changePending = true;
        transitionDelay = 2.0f;
        isHolding = false;
    }

    public void setState(int targetState, boolean hold, boolean animate) {
        // Hold survives only for targets that can show it, 0 or the base range. For example,
        // asking to hold with target 5 clears isHolding.
        isHolding = hold && (targetState == 0 || isBaseRange(targetState));
        if (animate && animationsEnabled) {
            // If the target is unchanged, no animation starts and the current updateMode is kept.
            if (currentState != (byte) targetState) {
                previousState = currentState;
                updateMode = UPDATE_INDIVIDUAL;
                changePending = true;
                transitionDelay = 0.3f;
            }
        } else {
            updateMode = UPDATE_NONE;
        }
        // The state is written on every path. With animations off the change takes effect without
        // touching previousState or changePending.
        currentState = (byte) targetState;
    }

    public void setWithDelay(int targetState, float delay) {
        if (!delayedUpdatesEnabled) {
            setTarget(targetState);
            return;
        }
        // Example: a delay of 0.5 gives transitionDelay 0.8, so tick must receive a total delta of
        // 0.8 before the mode returns to UPDATE_NONE.
        if (currentState == (byte) targetState) return;
        previousState = currentState;
        currentState = (byte) targetState;
        updateMode = UPDATE_DELAYED;
        changePending = true;
        transitionDelay = 0.3f + delay;
        isHolding = false;
    }

    // ---------- Transition Logic ----------
    private static final int UPDATE_NONE = 1;
    private static final int UPDATE_INDIVIDUAL = 2;
    private static final int UPDATE_DELAYED = 3;
    private static final int UPDATE_EXEMPT = 4;
    /**
     * Nothing in this class assigns UPDATE_MOVING. tick treats it as a running mode that never
     * counts down.
     */
    private static final int UPDATE_MOVING = 6;

    /**
     * BASE is the whole coded range. MID and HIGH are the two four-value sub-ranges used by
     * normalizeState and adjustForward.
     */
    private static final int BASE_MIN = -48;
    private static final int BASE_MAX = -33;
    private static final int MID_MIN = -44;
    private static final int MID_MAX = -41;
    private static final int HIGH_MIN = -48;
    private static final int HIGH_MAX = -45;

    /**
     * Layout of the saved byte: 31 marks a held cross, -1 stands in for a held base-range code,
     * and 64 is added for a locked cell.
     */
    private static final int W_STATE_HOLD_NEUTRAL = 31;
    private static final int W_STATE_TERMINAL_BASE = -1;
    private static final int W_STATE_FLAG_LOOP = 64;

    /**
     * Advances the running transition by delta and returns whether it is still running after this
     * step.
     */
    public boolean tick(float delta) {
        int mode = updateMode;
        // Because of && short-circuiting, the delay is only decremented for counting modes. It
        // stays untouched under UPDATE_NONE and UPDATE_MOVING.
        final boolean waiting = mode != UPDATE_NONE &&
                mode != UPDATE_MOVING &&
                (transitionDelay -= delta) <= 0f;
        // When the countdown reaches zero, the delay is clamped and the mode drops to NONE, so
        // this same call already returns false. For example, delay 0.3 with delta 0.5 ends the
        // transition in one tick.
        if (waiting) {
            transitionDelay = 0f;
            updateMode = UPDATE_NONE;
            mode = UPDATE_NONE;
        }
        return mode != UPDATE_NONE;
    }

    /**
     * For forwardItem -33..-36, the current state must be the opposite pair of -33..-36 or a MID
     * code, and the result is a MID code. forwardItem -37..-40 likewise works with HIGH codes.
     * Every other case returns forwardItem unchanged. Example: forwardItem -33 gives -41 when the
     * current state is -35 and -42 when it is -36.
     */
    public int adjustForward(int forwardItem) {
        final int ci = currentState;
        if (forwardItem == -33) {
            if (ci == -35 || ci == -36 || isMidRange(ci)) return (currentState == -35 || currentState == -41 || currentState == -43) ? -41 : -42;
        } else if (forwardItem == -34) {
            if (ci == -35 || ci == -36 || isMidRange(ci)) return (currentState == -35 || currentState == -41 || currentState == -43) ? -43 : -44;
        } else if (forwardItem == -35) {
            if (ci == -33 || ci == -34 || isMidRange(ci)) return (currentState == -33 || currentState == -41 || currentState == -42) ? -41 : -43;
        } else if (forwardItem == -36) {
            if (ci == -33 || ci == -34 || isMidRange(ci)) return (currentState == -33 || currentState == -41 || currentState == -42) ? -42 : -44;
        } else if (forwardItem == -37) {
            if (ci == -39 || ci == -40 || isHighRange(ci)) return (currentState == -39 || currentState == -45 || currentState == -47) ? -45 : -46;
        } else if (forwardItem == -38) {
            if (ci == -39 || ci == -40 || isHighRange(ci)) return (currentState == -39 || currentState == -45 || currentState == -47) ? -47 : -48;
        } else if (forwardItem == -39) {
            if (ci == -37 || ci == -38 || isHighRange(ci)) return (currentState == -37 || currentState == -45 || currentState == -46) ? -45 : -47;
        } else if (forwardItem == -40) {
            if (ci == -37 || ci == -38 || isHighRange(ci)) return (currentState == -37 || currentState == -45 || currentState == -46) ? -46 : -48;
        }
        return forwardItem;
    }
}
