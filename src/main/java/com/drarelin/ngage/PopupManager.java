/*
 * Coordinates the reward popup by posting each step to the activity's UI thread as a task. The
 * constructor's setup task must run before showPopup takes effect: ready starts false, and show
 * requests are dropped until it is set.
 */
package com.drarelin.ngage;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

public final class PopupManager {
	nGage game;
	ViewGroup rootView;
	RelativeLayout popupLayout;
	RelativeLayout.LayoutParams layoutParams;
	RewardView popupView;
    int screenWidth;
    int screenHeight;
    boolean ready;

    public PopupManager(nGage sdk) {
    	game = sdk;
    	game.currentActivity.runOnUiThread(new InitRootLayoutTask(this));
    }

    final void showPopup(String text, String imageUrl, int position) 
    {
    	nGage.log("showPopup actionName=" + text);

    	game.currentActivity.runOnUiThread(new ShowPopupTask(this, text, imageUrl, position));
    }
    
    final void hidePopup() {
    	
    	game.currentActivity.runOnUiThread(new HidePopupTask(this));
    }
}
