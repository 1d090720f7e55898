/*
 * Builds and shows the interstitial on the UI thread, at most once per allowCall. It sizes the
 * popup at 85% of the screen and centres it, then creates adView and asks ImageLoader for its
 * image. It waits until adView has a bitmap or is back in CREATED, then adds the popup to
 * popupLayout and the layout to the root view. Making popupLayout clickable is what
 * nGage.onBackPressed reads as "fully shown".
 */
package com.drarelin.ngage;

import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

final class ShowPopupTask2 implements Runnable {
		final PopupManager2 owner;

		ShowPopupTask2(PopupManager2 owner) {
			this.owner = owner;
		}

		public final void run() {

			nGage.log("allowCall=" +owner.allowCall);
			
			int width;
			int height;
			
			if(owner.allowCall) {
				// Cleared at once, so a second show request before the hide does nothing.
				owner.allowCall = false;
				
			owner.updateScreenSize();

				// Example: a 1080x1920 screen gives a 918x1632 popup with margins (1080-918)/2 =
				// 81 and (1920-1632)/2 = 144.
				width = (int) (owner.screenWidth * 0.85);
				height = (int) (owner.screenHeight * 0.85);
			
			owner.popup = new AdInterstitialView(owner,
					owner.owner.currentActivity, width);
			
			owner.popup.setBackgroundColor(0x00000000);
			
			//Add the view to RootView
						
			owner.popupParams = new RelativeLayout.LayoutParams(
					width, height);
			
			
			
			owner.popupParams.leftMargin = (owner.screenWidth - width) / 2;
			owner.popupParams.topMargin = (owner.screenHeight - height) / 2;
			nGage.log("showPopup   width=" +owner.screenWidth+" height="+owner.screenHeight);
			owner.popup.setLayoutParams(owner.popupParams);
		
			//Load image into bitmap
					
	        	 	owner.adView = new AnimatedSprite(0, owner.popup);


	        	int iconW;
	        	int iconH;
	        	
	        	 // Type 1 fills the whole popup; other types get a square 40% of the popup height,
	        	 // e.g. 652x652 for a height of 1632.
	        	 if(owner.popupType==1) {
	        		 iconW = width;
		        	 iconH = height;

	        	 } else {
		        	 iconW = (int)(height * 0.4);
		        	 iconH = (int)(height * 0.4);

	        	 }
	        	 
	        	 owner.adView.setSize(iconW, iconH);

	           ImageLoader.loadImage(owner.imageUrl,new WeakReference(owner.adView), 0, false); 
	           
	           // A download that fails puts the sprite back to CREATED without a bitmap.
	           while(owner.adView.bitmap==null && owner.adView.state!=ItemState.CREATED) {
	        	   Thread.yield();
	           }
	           
	           owner.popupLayout.setClickable(true);

	           owner.popupLayout.addView(owner.popup);//Add PopupView to Layout
	           
			//Add to RootView (and to VisibleWindow)

	           owner.rootView.addView(owner.popupLayout);//Show Popup
	           
			}
			
		}
		
	}
