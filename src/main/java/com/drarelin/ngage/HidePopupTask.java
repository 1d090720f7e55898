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
		// popupView is null if no popup was ever shown.
		if (manager.popupView != null) {
			AnimatedSprite as1 = manager.popupView.rewardIcon;
			as1.recycle();
			AnimatedSprite as2 = manager.popupView.icon;
			as2.recycle();
		}
		// ready is set true even when nothing was shown, so the next showPopup can run.
		manager.ready = true;
		nGage.log("removeView2");
	}
}
