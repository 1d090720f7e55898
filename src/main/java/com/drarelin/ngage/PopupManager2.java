/*
 * Holds the state of one interstitial popup and posts every change to it to the UI thread. The
 * constructor posts RootViewInitializer, which finds the root view, creates popupLayout and sets
 * allowCall. showInterstitialPopup posts ShowPopupTask2 and hidePopup posts HidePopupTask2, and
 * these tasks read and write this object's package fields directly. allowCall gates showing:
 * ShowPopupTask2 clears it and HidePopupTask2 restores it, so a show request is ignored while a
 * popup is up.
 */
package com.drarelin.ngage;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public final class PopupManager2 {
	
	String title;
	String message;
	String clickUrl;
	String downloadButtonUrl;
	String buttonText1;
	String advertiserAppName;
	String googlePlayUrl;
	String imageUrl;
	String buttonText2;
	
	int xIgnore;
	int bgColor;
	int popupType;
	int stripeColor;
	int textColor;
	int screenWidth;
	int screenHeight;
	
	AdInterstitialView popup;
	    RelativeLayout popupLayout;
	    ViewGroup rootView;
	    RelativeLayout.LayoutParams popupParams;
	    boolean allowCall;
	    
	    nGage owner;
	    
		AnimatedSprite adView;
		
	/*
	    * Constructor of the Popup Manager. Creates the root view on the UI thread.
	    */
	
	public PopupManager2(nGage owner) {
		
		this.owner = owner;
		
		this.owner.currentActivity.runOnUiThread(new RootViewInitializer(this));
		
	}
	   
    /*
     * Updates screen width and height
     */

    @SuppressLint("NewApi")
	final void updateScreenSize() {
        
        	Display display = owner.currentActivity.getWindowManager().getDefaultDisplay(); 
        	Point size = new Point();
        try {  
            	display.getSize(size);  
            	 	screenWidth = size.x;
            	 	screenHeight = size.y;
        } catch (NoSuchMethodError e) { 
           	 	screenWidth = display.getWidth();
            	screenHeight = display.getHeight();
        }  
       
    }
    
	
	/*
	 * Shows interstitial popup. 
	 */
	
	final void showInterstitialPopup() {
		
		nGage.log("showIntersticial");
		
		owner.currentActivity.runOnUiThread(new ShowPopupTask2(this));
	    
	}

	/*
	 * Hides popup.
	 */
	
	final void hidePopup() {
	
		owner.currentActivity.runOnUiThread(new HidePopupTask2(this));
		
	}

}
