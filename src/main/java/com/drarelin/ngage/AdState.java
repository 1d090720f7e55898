/*
 * Tracks an ad host's selected slot, touch point and pending/ready flags; the constructor runs
 * reset, so a new instance starts with selected at -1.
 */
package com.drarelin.ngage;

public final class AdState {

    nGage host;
    public int selected;
    int touchX;
    int touchY;
    Bounds[] slots;
    int firstClaimSlot;
    int firstPlaySlot;
    boolean ready;
    boolean pending;
    final int unsetValue = Integer.MIN_VALUE;

    final int stateEmpty = 0;
    final int stateLoading = 1;
    final int stateDisplayed = 2;
    final int stateDone = 3;

    final int typeDefault = 0;
    final int typeLight = 1;
    final int typeExtended = 2;


    public AdState(nGage host) {
        this.host = host;
        this.reset();
    }

    final synchronized void reset() {

        // Touch point and both flags are cleared only when pending and ready are both true;
        // otherwise they keep their values.
        if (this.pending && this.ready) {
            this.pending = false;
            this.touchX = -1;
            this.touchY = -1;
            this.ready = false;
        }
        selected = -1;
    }

}
