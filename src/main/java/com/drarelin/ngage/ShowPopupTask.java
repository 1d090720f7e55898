/*
 * Builds the reward banner and attaches it on the UI thread unless one is already showing. The
 * ready flag is the guard: it is cleared before building, and only the hide or init task sets it
 * again. Requests made while a banner is up are therefore dropped, not queued.
 */
package com.drarelin.ngage;

import android.graphics.Point;
import android.view.Display;
import android.widget.RelativeLayout;

final class ShowPopupTask implements Runnable {
	
	final PopupManager manager;
	private final String text;
	private final String imageUrl;
	private final int position;
	
	ShowPopupTask(PopupManager manager, String text, String imageUrl, int position)
	{
		this.manager = manager;
		this.text = text;
		this.imageUrl = imageUrl;
		this.position = position;
	}
	
	@Override
	public final void run() 
	{
    	nGage.log("allowCall=" + manager.ready);
    	
    	if (manager.ready) {
    		
    		manager.ready = false;
    		Display display = manager.game.currentActivity.getWindowManager().getDefaultDisplay();  
    		Point size = new Point();  
    		try {  
    			display.getSize(size);  
    			manager.screenWidth = size.x;  
    			manager.screenHeight = size.y;  
    		} catch (java.lang.NoSuchMethodError ignore) {
    			manager.screenWidth = display.getWidth();  
    			manager.screenHeight = display.getHeight();  
    		}
    		
    		// Banner width is the shorter screen side and its height a ninth of that: 1920x1080
    		// gives 1080 by 120, centered with leftMargin 420.
    		int popupWidth = manager.screenWidth > manager.screenHeight ? manager.screenHeight : manager.screenWidth;
    		int height = popupWidth / 9;
    		
    		manager.popupView = new RewardView(manager, manager.game.currentActivity, text, imageUrl, popupWidth, position);
    		manager.popupView.setBackgroundColor(0x00000000);
    		
    		manager.layoutParams = new RelativeLayout.LayoutParams(popupWidth, height);
    		manager.layoutParams.leftMargin = (manager.screenWidth - popupWidth) / 2;
    		// 1 = top of the screen, 2 = bottom of the screen
    		if (position == 1) {
        		manager.layoutParams.topMargin = 0;
    		} else if (position == 2) {
        		manager.layoutParams.topMargin = manager.screenHeight - height;
    		}

    		nGage.log("showPopup   width=" + manager.screenWidth + " height="+ manager.screenHeight);
    		
    		manager.popupView.setLayoutParams(manager.layoutParams);
    		manager.popupLayout.addView(manager.popupView);
    		// Needs the root view and layout, which the init task creates before ready first
    		// becomes true.
    		manager.rootView.addView(manager.popupLayout);
    	}
	}
}
