/*
 * Singleton entry point of the SDK. The host activity calls onCreate once; it builds both popup
 * managers and starts a background thread. That thread settles a device ID, creates the user on
 * the server on the first launch or logs it in on later ones, and then sets ready.
 * showAchievements and getPendingRewards do their work on their own threads and depend on ready.
 * Interstitial and action calls hand off to the EngageClient in api. These fields are read and
 * written from those threads, the UI thread and nGageActivity.
 */
package com.drarelin.ngage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class nGage {
	
	boolean showTestPopup = false;
	boolean useDevServer = false;
	
	String apiVersion = "116";

	Engagement engagement;

	RelativeLayout rootLayout;

	Interstitial interstitial;
	Activity currentActivity;

	Activity rootActivity;

	EngageClient api;
	
	nGageDialogListener dialogListener;
	nGageInterstitialListener interstitialListener;

	static nGage instance;

	static boolean debugEnabled = true;

	final String apiKeyPrefKey = "DT_api_key";

	boolean refreshData = false;
	boolean ready = false; 
	boolean activityOpen = false;

	String extraToken = "";

	static String tag = "nGage";

	long lastRewardTime;
	
	nGageListener rewardListener;

	String openUdid=null;
	boolean deviceIdOverride=false;
	PopupManager helper;
	PopupManager2 popupManager;
	
	/**
	 * Creates the shared instance on first use; ImageLoader and nGageActivity reach the SDK
	 * through it.
	 */
	public static nGage getInstance() {

		if (instance == null) {
			instance = new nGage();
		}

		return instance;

	}

	public nGage() {

		api = new EngageClient(this);

	}

	String appId;

	/**
	 * Only a call made while rootActivity is still null does anything. A later call is logged and,
	 * if a dialog listener is set, reports willDialogShow as true when api.statusMessage is null.
	 */
	public void onCreate(Activity context, String appId) {

		if (rootActivity == null) {

			this.rootActivity = context;

			currentActivity = rootActivity;

			this.appId = appId;

			api.bundleId = rootActivity.getPackageName();
			
			if(popupManager==null) {
				
				popupManager = new PopupManager2(this);
				
			}
			
			
			if(helper==null) {
				helper = new PopupManager(this);
			}
			
			new Thread(new Runnable() {

				public void run() {

					// First, let's create user and app if this is game's
					// first launch
					try {
							
						// With apiVersion "116" this branch always runs. The device ID falls back
						// from the advertising ID to getImei and then to the MAC address.
						// Each fallback applies only when the previous value is empty, not null.
						if(!apiVersion.equals("112")) {
							
							String adOpenUdid= api.getAdvertisingId();
							
							if(openUdid==null) {
								openUdid=adOpenUdid;
							}
							
							if(openUdid!=null && openUdid.equals("")) {
								
								openUdid=api.getImei();
								deviceIdOverride=true;
							}
							
							if(openUdid!=null && openUdid.equals("")) {
								openUdid=api.getMacAddress();
								deviceIdOverride=true;
							}
							
						}
						
						
						// The private preference DT_api_key holds "usercreated" once the server
						// has accepted a create request. Until then every launch sends create
						// again; afterwards it sends login.
						SharedPreferences sharedPref = rootActivity
								.getPreferences(Context.MODE_PRIVATE);
						String savedApiKey = sharedPref.getString(
								apiKeyPrefKey, "");
						
						if (!savedApiKey.equals("usercreated")) {
							
							String identifiers = api.getDeviceIdentifiers();
							 
							 JSONObject result = null;
								try {
									
									String userLaunchInfo = api.requestApi("create", identifiers);
									
									JSONObject temp = new JSONObject(userLaunchInfo);
									result = temp.getJSONObject("result");
						             
									// Only success 1 stores the marker, but the launch data is
									// applied either way.
									if(result.getInt("success") == 1){// is user saved to server?
										
										SharedPreferences.Editor editor = sharedPref.edit();
										editor.putString(apiKeyPrefKey, "usercreated");
										editor.commit();
									}
									
									api.applyLaunchData(result);
									
									
								} catch(Exception e) {
									
									// result stays null when the request or the JSON parse failed,
									// so only failures after the result object was read are
									// reported to the server.
									if(result!=null) {
										api.logException("create"+Log.getStackTraceString(e), result.toString());
									}
									
									e.printStackTrace();
									
								}	
						
						} else {
							
							loginUserWithOpenUDID();
							
						}
					} catch (Exception ex) {

						ex.printStackTrace();

					}
					
					// ready is set even when every step above failed, so threads waiting in
					// showAchievements are released either way.
					ready = true; // set init flag

				}

			}).start();

		} else {
			log("Instance AlreadyCreated. Call ignored.");
			if(dialogListener!=null) {
				dialogListener.willDialogShow(api.statusMessage==null);
			}
		}

	}

	public void onDestroy() {

		System.exit(0);

	}

	//open engage dialog
	public void showAchievements(final String placeId, final int value) {

		new Thread(new Runnable() {

			public void run() {


				// A call made before init finishes waits on this thread until onCreate's
				// background thread sets ready.
				if (!ready) { // This is executed only first time after oncreate
					// till all init is done
					while (!ready) {
						Thread.yield();
					}
				}

				if (api.statusMessage == null) {

					// activityOpen stops a second nGageActivity from being started; nGageActivity
					// clears it when api.apps is null.
					if(!activityOpen) {
						activityOpen = true;
						api.placementId = placeId;
						api.placementValue=value;

						api.fetchAchievements();

						Intent intent = new Intent(rootActivity,
								nGageActivity.class);

						rootActivity.startActivity(intent);
					}
				} else {
					
					Log.e(tag, api.statusMessage);
				
				}

			}

		}).start();

	}

	public void showAchievements(String placeId) {

		showAchievements(placeId, Integer.MIN_VALUE);

	}

	public void showAchievements() {

		showAchievements(null,Integer.MIN_VALUE);

	}

	public void showInterstitial() {
		api.loadInterstitialAsync("getinterstitialclientside", "");
	}

	public void showIncentedInterstitial() {
		api.loadInterstitialAsync("getincentinterstitialclientside", "");
	}

	public void showInterstitial(String placementId) {

		// A null placement is sent as an empty string, the same request showInterstitial() makes.
		if (placementId == null) {
			api.loadInterstitialAsync("getinterstitialclientside", "");
		} else {
			api.loadInterstitialAsync("getinterstitialclientside", placementId);
		}

	}

	public void showIncentedInterstitial(String placementId) {

		if (placementId == null) {
			api.loadInterstitialAsync("getincentinterstitialclientside", "");
		} else {
			api.loadInterstitialAsync("getincentinterstitialclientside", placementId);
		}

	}
	
	public boolean onBackPressed() {

		if (popupManager != null) {

			// if we catch click during animation or while popup appears, do
			// nothing

			// if popup is 100% visible then we dismiss it

			if (popupManager.popupLayout.isClickable()) {// now popup is 100% visible

				popupManager.hidePopup();// dismiss it

				return true;

			}

			return false;
		}
		
		return false;
	}
	
	public void showDebugLog(boolean debugEnabled) {

		nGage.debugEnabled = debugEnabled;

	}

	public void setRewardListener(nGageListener listener) {
		rewardListener = listener;
	}
	
	public void setInterstitialListener(nGageInterstitialListener listener) {
		interstitialListener = listener;
	}
	
	public void setDialogListener(nGageDialogListener listener) {
		dialogListener = listener;
	}
	
	void logAdDataMissing() {
	}

	public void getPendingRewards() {
		getPendingRewards(1, 0);
	}

	/**
	 * Does nothing before init is done or without a listener. The first fetch happens at once;
	 * while it returns null and attempts remain, more fetches follow. Example: attempts 3 and
	 * timeoutSeconds 5 give up to three fetches about 5 s apart. The listener is called once at
	 * the end, with 0 and null if no result came back.
	 */
	public void getPendingRewards(final int attempts, final int timeoutSeconds) {
			
		if(!ready) {
		
			return;
			
		}
		
		if(rewardListener==null) {
			Log.e(tag,"Callback is null. Call ngage.setRewardListener(callback class)");
			return;
		}
		
		new Thread(new Runnable() {

			public void run() {

				int counter=attempts;
				
				JSONObject result=null;
				int amount=0;
				String claimToken=null;
				
				try {

						counter--;
					   result = api.fetchPendingRewards();
					   
					   if(result!=null) {
						   amount =  result.getInt("currency_amount");
						   claimToken = result.getString("currency_claim_token");
						   
					   }
					
				} catch(Exception e) {
					api.logException(Log.getStackTraceString(e), result.toString());
					e.printStackTrace();
				}
				
				lastRewardTime = System.currentTimeMillis();
				
				while(result==null && counter>0){

					try {
							// the next try comes once timeoutSeconds have passed since the last
							Thread.sleep(Math.max(0, lastRewardTime+timeoutSeconds*1000L-System.currentTimeMillis()));
							result = api.fetchPendingRewards();
							amount =  result.getInt("currency_amount");
						   claimToken = result.getString("currency_claim_token");
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					counter--;
					
					lastRewardTime=System.currentTimeMillis();
					
					Thread.yield();
				
				}
				
				rewardListener.nGageReward(amount, claimToken);
				
			}
		}).start();
		
	}
	
	public void completeAction(final String action) {
		api.completeActionAsync(action,0,false);
	}
	
	/**
	 * The third argument tells api that a value was supplied; the one-argument form sends 0 with
	 * false.
	 */
	public void completeAction(final String action, final long value) {
		
		api.completeActionAsync(action,value,true);
		
	}
		
	public String getMessage() {
		
		return api.statusMessage;
	
	}
	
	public String getDeviceID() {

		log("openUDID="+openUdid);
		
		// While neither onCreate's thread nor setDeviceID has settled an ID, the advertising ID is
		// looked up fresh on each call.
		if(openUdid==null) {
			return api.getAdvertisingId();
		}
		
		return openUdid;
		
	}
	
	public void setDeviceID(String deviceId) {
		
		// A caller's ID replaces only an empty ID or one that came from the getImei/MAC
		// fallbacks.
		if(openUdid==null || openUdid.equals("") || deviceIdOverride) {
		
			openUdid=deviceId;
			
		}
		
	}

	static void log(String data) { 

		// Debug messages are not written anywhere.

	}

	/**
	 * Used by onCreate's thread on later launches: sends the device identifiers as a login request
	 * and applies the result the same way create does.
	 */
	void loginUserWithOpenUDID() {
		
		 String identifiers = api.getDeviceIdentifiers();
		 
		 JSONObject result = null;
		try {
				String userLaunchInfo = api.requestApi("login", identifiers);
				JSONObject temp = new JSONObject(userLaunchInfo);
				result = temp.getJSONObject("result");
				api.applyLaunchData(result);//apply launch data
		} catch(Exception e) {
				if(result!=null && api!=null) {
					api.logException("login"+Log.getStackTraceString(e), result.toString());	
				}
				e.printStackTrace();
		}	
		
	}
	
	//Open link for engage
	void openLink(String clickUrl) {
		
		// The link is started from currentActivity, which nGageActivity sets to itself when it
		// opens.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData( Uri .parse(clickUrl));
	    currentActivity.startActivity(browserIntent);	
	
	}
	    
}
