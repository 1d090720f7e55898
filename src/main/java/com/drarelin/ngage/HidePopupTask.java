/*
 * Runs on the UI thread to detach the popup layout from the root view and drop both sprite
 * bitmaps, then sets ready so another popup may show.
 */
package com.drarelin.ngage;

final class HidePopupTask implements Runnable {

	final PopupManager manager;
	
	HidePopupTask(PopupManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void run() {
		//remove all
		manager.popupLayout.setClickable(false);
		manager.popupLayout.removeAllViews();
		manager.rootView.removeView(manager.popupLayout);
		if (manager.popupView != null) {
			manager.popupView.rewardIcon.recycle();
			manager.popupView.icon.recycle();
		}
		manager.ready = true;
		nGage.log("removeView2");
	}
}
