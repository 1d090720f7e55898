/*
 * Detaches the interstitial: makes its layout unclickable, empties it, removes it from the root
 * view and marks the host closed.
 */
package com.drarelin.ngage;

final class DismissTask implements Runnable {
    final Interstitial host;

    DismissTask(Interstitial host) {
        this.host = host;
    }

    @Override public final void run() {
        host.layout.setClickable(false);
        host.layout.removeAllViews();
        host.rootView.removeView(host.layout);
        host.closed = true;
    }
}
