/*
 * Holds a full-screen ad layout on the root view and exposes two JavaScript-callable methods to a
 * web page. Both remove the layout and mark it closed on the UI thread, because JavaScript
 * interface calls arrive on a background thread. Before that, tap records a click for the ad URL
 * and opens the link URL.
 */
package com.drarelin.ngage;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

public final class Interstitial {
	ViewGroup rootView;
	RelativeLayout layout;
	nGage game;
	
	String adUrl;
	String linkUrl;
	boolean closed;

	public class MyJavaScriptInterface {
	
	    @JavascriptInterface
	    public void closeWebView() {
	    	nGage.log("closeWebView ");
	    	
	    	game.currentActivity.runOnUiThread(new Runnable() {
	    	 @Override
	    	 public void run() {
	    		 layout.setClickable(false);
	    		 layout.removeAllViews();
	    		 rootView.removeView(layout);
	    		 closed = true;
	    	 } 
	    	});
	    }
	    
	    @JavascriptInterface
	    public void tap() {
	    	nGage.log("tap");
			game.api.trackClick(adUrl);
			game.openLink(linkUrl);
	
	    	game.currentActivity.runOnUiThread(new Runnable() {
		    	 @Override
		    	 public void run() {
		    		 layout.setClickable(false);
		    		 layout.removeAllViews();
		    		 rootView.removeView(layout);
		    		 closed = true;
		    	 } 
		    	});	
	    }
	}
}
