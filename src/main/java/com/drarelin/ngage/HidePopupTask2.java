/*
 * Runs on the UI thread to take the popup down: it detaches popupLayout from the root view,
 * recycles the popup's bitmaps, then sets allowCall back to true so ShowPopupTask2 may show again.
 */
package com.drarelin.ngage;

final class HidePopupTask2 implements Runnable {
	final PopupManager2 owner;
	
	HidePopupTask2(PopupManager2 owner) {
		this.owner = owner;
	}
	
	public final void run() {
		
		owner.popupLayout.setClickable(false);
		owner.popupLayout.removeAllViews();
		owner.rootView.removeView(owner.popupLayout);
		
		if(owner.popup!=null) {
			AdInterstitialView popup = owner.popup;
			// release the bitmaps held by the popup
			try {
				popup.host.adView.recycle();
				popup.closeButton.recycle();
				if(popup.downloadButton!=null) {
					popup.downloadButton.recycle();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		owner.allowCall = true;
		nGage.log("removeView");
	}
	
}
