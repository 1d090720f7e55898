package com.drarelin.ngage;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * All view work is posted to the UI thread. ready blocks a new popup until the current one is
 * hidden.
 */
public final class PopupManager {
	nGage game;
	ViewGroup rootView;
	RelativeLayout popupLayout;
	RelativeLayout.LayoutParams layoutParams;
	RewardView popupView;
    int screenWidth;
    int screenHeight;
    boolean ready;

    public PopupManager(nGage engagement) {
    	game = engagement;
    	// ready stays false until this task runs, so earlier showPopup calls do nothing.
    	game.currentActivity.runOnUiThread(new InitRootLayoutTask(this));
    }

    final void showPopup(String title, String subtitle, int position) 
    {
    	nGage.log("showPopup actionName=" + title);

    	game.currentActivity.runOnUiThread(new ShowPopupTask(this, title, subtitle, position));
    }
    
    final void hidePopup() {
    	
    	game.currentActivity.runOnUiThread(new HidePopupTask(this));
    }
}
