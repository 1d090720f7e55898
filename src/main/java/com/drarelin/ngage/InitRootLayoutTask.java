/*
 * Captures the activity window's root view and creates the empty layout that popups go into;
 * setting ready then lets the first show request proceed.
 */
package com.drarelin.ngage;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

final class InitRootLayoutTask implements Runnable {
	
	final PopupManager manager;
	
	InitRootLayoutTask(PopupManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void run() {
		manager.rootView = (ViewGroup) manager.game.currentActivity.getWindow().getDecorView().getRootView();
		manager.popupLayout = new RelativeLayout(manager.game.currentActivity);
		manager.ready = true;
	}
}
