package com.normezo.mdmedical.model;

/**
 * Holds one mode number. Only 0, 1 and 2 have tests; any other value makes all three tests false.
 */
public class ModeState {
    private int mode;
    private boolean enabled;
    private boolean flagged;

    public ModeState(int mode, boolean enabled, boolean flagged) {
        this.mode = mode;
        this.enabled = enabled;
        this.flagged = flagged;
    }

    public int getMode() {
        return mode;
    }

    public boolean isModeTwo() {
        return mode == 2;
    }

    public boolean isModeOne() {
        return mode == 1;
    }

    public boolean isModeZero() {
        return mode == 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
