/*
 * Reports a click for clickUrl, opens googlePlayUrl through the owner, then hides the popup;
 * onTouch runs it on its own thread.
 */
package com.drarelin.ngage;

final class OpenLinkTask implements Runnable {

    final AdInterstitialView parent;

    OpenLinkTask(AdInterstitialView parent) {
        this.parent = parent;
    }

    @Override public final void run() {
        parent.host.owner.api.trackClick(parent.host.clickUrl);
        parent.host.owner.openLink(parent.host.googlePlayUrl);
        parent.host.hidePopup();
    }
}
