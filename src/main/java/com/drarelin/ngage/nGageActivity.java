/*
 * Hosts the engagement screen that showAchievements starts. It sets itself as the SDK's
 * currentActivity, goes full screen over the lock screen, and puts an Engagement view into a new
 * rootLayout. Pausing stops redraws and marks the data stale. Resuming restarts redraws and, if
 * the data is stale, refetches achievements on a background thread.
 */
package com.drarelin.ngage;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class nGageActivity extends Activity {

	nGage sdk;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		sdk = nGage.getInstance();
		
		// With no apps loaded it finishes and clears activityOpen so showAchievements can open it
		// again. finish only schedules the close, so the rest of onCreate still runs.
		if(sdk.api.apps==null) {
			sdk.activityOpen = false; //just in case
			finish();
		}
		sdk.currentActivity = nGageActivity.this;
	    
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().addFlags(
		// Keep app on
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |

				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | // Unlock
																	// keyguard
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // Show over
																// the lock screen
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		sdk.rootLayout = new RelativeLayout(getApplicationContext());
		
		sdk.engagement = new Engagement(nGageActivity.this);
		
		sdk.rootLayout.addView(sdk.engagement);
		
		setContentView(sdk.rootLayout);

		nGage.log("onCreate Called");

	}

	@Override
	protected void onPause() {
		
		nGage.log("onPause...");
			
		sdk.engagement.redrawEnabled = false;
		sdk.refreshData = true;
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		
		nGage.log("onDestroy...");
		
		// The flag lives on the shared nGage, so clearing it keeps the next instance's first
		// onResume from refetching.
		sdk.refreshData = false;
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		
		nGage.log("onResume...refreshData="+sdk.refreshData);
			
		sdk.engagement.redrawEnabled = true;
		if(sdk.refreshData) {
			
			new Thread(new Runnable() {
				
				 public void run() {
					 
					 	sdk.api.fetchAchievements();
					 
				 }
				})
			.start();
	
		}
		
		super.onResume();
	}
	
}
