/*
 * Talks to the nGage server over HTTP and turns its JSON replies into app, action and reward state
 * that other SDK classes read. requestApi is the one place that builds the common URL prefix.
 * fetchPendingRewards, fetchAchievements, completeAction and the task classes add their own path
 * segments through getDeviceIdentifiers. applyConfig rebuilds apps and rewards from a result
 * object and sets statusMessage to null only when the data passes validation; applyLaunchData then
 * reports that outcome to the dialog listener. Failures are printed, and several are also posted
 * through logException.
 */
package com.drarelin.ngage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class EngageClient {
	
	/**
	 * Owning SDK object: it supplies appId, openUdid, apiVersion, the current activity, the helper
	 * and the dialog listener, and holds the refreshData and activityOpen flags that this class
	 * reads and writes.
	 */
	nGage sdk;
	
	/**
	 * Tier labels. applyConfig labels reward i with tiers[i] but reads that reward's JSON under
	 * tiers[i+1] in lower case.
	 */
	String[] tiers = {"Bronze","Silver","Gold","Platinum"};
	/**
	 * Server root chosen in the constructor; every request URL starts with it.
	 */
	String baseUrl;
	int testing;
	int totalSeconds;
	int secondsLeft;
	String info;
	int ringCreatorAppId;
	
	/**
	 * Display options that keep these defaults until applyConfig overwrites them from
	 * show_highlight, show_action_dialog, show_arrow and arrow_type.
	 */
	int showHighlight=1;
	int showActionDialog=0;
	int showArrow=1;
	int arrowType=0;

	final int defaultFlag = 0;
	final int enabledFlag = 1;

	int navBarColorHex;
	int rewardBtnColorHex;
	String label="";
	
	/**
	 * Replaced by a new array on each applyConfig that gets past the prompt check; the previous
	 * array is kept only long enough to compare action icon URLs.
	 */
	AppInfo[] apps;

	/**
	 * Replaced by a new three-slot array whenever applyConfig reaches the reward section.
	 */
	RewardData[] rewards;
	
	/**
	 * appCount is overwritten with the JSON app count. actionsPerApp is the action count each app
	 * is checked against and the stride used to index playButtons.
	 */
	int appCount=4;
	int actionsPerApp=3;
	/**
	 * Holds the last error text. applyConfig sets it to null when the data validates, and
	 * applyLaunchData treats null as the server being engaged.
	 */
	String statusMessage="No data available.";
	String osVersion="";
	String deviceType="";
	String deviceModel="";
	String deviceProduct="";
	String bundleId="";
	/**
	 * Set only when a reward amount above 9999 with K in its info is scaled down to thousands.
	 */
	String currencyLabel="";
	/**
	 * Both are sent with the getachievements request and must be set before fetchAchievements
	 * runs.
	 */
	String placementId;
	int placementValue;
	boolean busy=false;

	/**
	 * Constructor.
	 */
	public EngageClient(nGage p) {
		sdk=p;
    	if(sdk.useDevServer)
    		baseUrl="https://engage-dev.sdk.example"; // test
    	else
    		baseUrl="https://engage.sdk.example"; // live
		// The dev or live root is picked first; when the ngage.base_url system property is set, it
		// overrides both.
		baseUrl=System.getProperty("ngage.base_url", baseUrl); // a server on this machine, for runs and tests
		
		// Spaces become underscores because each value is sent as a single URL path segment. If a
		// lookup throws, the fields not yet assigned keep their empty defaults.
		try {
			osVersion=android.os.Build.VERSION.RELEASE; // example "4.0.3"
			osVersion=osVersion.replace(" ", "_");
			deviceType=android.os.Build.DEVICE;
			deviceType=deviceType.replace(" ", "_");
			deviceModel=android.os.Build.MODEL;
			deviceModel=deviceModel.replace(" ", "_");		
			deviceProduct=android.os.Build.PRODUCT;
			deviceProduct=deviceProduct.replace(" ", "_");
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Returns the advertising ID, or an empty string when the Play services class is absent or the
	 * lookup throws.
	 */
	String getAdvertisingId() {	
		String advertisingId="";
		try {
			// Probing with Class.forName sends a missing library to the ClassNotFoundException
			// branch, which returns the empty default.
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient"); 
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(sdk.currentActivity.getApplicationContext());
			return adInfo.getId();
		}		
		catch(ClassNotFoundException cnfe)
		{
			return(advertisingId);
		}
		catch (Exception e) {
			e.printStackTrace();
			return(advertisingId);
		}
	}     

	/**
	 * Returns the telephony device ID, or empty on any exception such as a SecurityException.
	 * getDeviceId may also return null, which getDeviceIdentifiers checks.
	 */
	String getImei() {
		try {
			// Getting Phone service
			TelephonyManager phoneManager = (TelephonyManager) sdk.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
			return phoneManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	String getDeviceIdentifiers() {
		String imei = "";
		String ipAddress = "";
		String macAddress = "";

		String tmpAndroidId = "/android_id/1";

		String tmpImei = "";
		try {
			tmpImei = getImei();
			if (tmpImei != null && !tmpImei.equals(""))
				imei = "/imei/" + tmpImei;
		} catch (Exception e) {
			e.printStackTrace();
		}

		String tmpMacAddress = "";
		try {
			tmpMacAddress = getMacAddress();
			if (tmpMacAddress != null && !tmpMacAddress.equals(""))
				macAddress = "/mac_address/" + tmpMacAddress;
		} catch (Exception e) {
			e.printStackTrace();
		}

		String tmpIpAddress = "";
		try {
			tmpIpAddress = getIpAddress(true);
			if (tmpIpAddress != null && !tmpIpAddress.equals(""))
				ipAddress = "/ip_address/" + tmpIpAddress;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tmpAndroidId + imei + macAddress + ipAddress;
	}

	/**
	 * Get the IPv4 address of the first non-localhost interface
	 * 
	 * @param useIPv4
	 *            currently ignored; only IPv4 addresses are returned
	 * @return address or empty string
	 */
	private static String getIpAddress(boolean useIPv4) {
		try {
			// Walks interfaces and their addresses in enumeration order and returns the first
			// non-loopback address whose text parses as IPv4. IPv6 addresses are passed over.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase(Locale.ENGLISH);
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4) {
							// hashCode is in network order; formatIpAddress wants the first octet lowest
							return Formatter.formatIpAddress(Integer.reverseBytes(addr.hashCode()));
						}
					}
				}
			}
		} catch (Exception e) {
		} // for now eat exceptions
		// Reached when no interface has a non-loopback IPv4 address, or when enumeration throws,
		// including a null interface list.
		return "";
	}

	/**
	 * Returns the MAC as colon-separated upper-case hex, or empty when every source fails; any
	 * exception leaves the empty default.
	 */
	String getMacAddress() {
		String macAddress = "";
		try {
			
			// NetworkInterface.getHardwareAddress, used by getInterfaceMac, exists only from API
			// level 9, so older releases read the sysfs file instead.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {			
				macAddress = getInterfaceMac("wlan0"); // get mac address of wireless interface
				if(macAddress==null || macAddress.equals(""))
					macAddress = getInterfaceMac("eth0"); // if the first returns blank, use try ethernet
			}
			else
			{
				macAddress = readEth0Mac(); // deprecated method to read eth0
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	return macAddress;
	}
	
	private static String readEth0Mac()
	{
		try
		{
			// Reads the whole file, upper-cases it and keeps the first 17 characters, which is six
			// two-digit octets and five colons. A shorter file throws
			// StringIndexOutOfBoundsException, which is caught by getMacAddress rather than here.
			final String path = "/sys/class/net/eth0/address";
			StringBuffer fileData = new StringBuffer(1000);
			BufferedReader reader = new BufferedReader(new FileReader(path));
			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			String macAddress = fileData.toString().toUpperCase(Locale.ENGLISH).substring(0,17);
			return macAddress;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Get network interface MAC
	 * 
	 * @param interfaceName name of interface such as eth0, wlan0
	 * @return MAC or empty string
	 */
	@SuppressLint("NewApi") private static String getInterfaceMac(String interfaceName) {
		// Only the first interface whose name matches, ignoring case, is used. A null hardware
		// address returns empty without looking at later interfaces.
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase(interfaceName))
					continue;
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception e) {
		} // for now eat exceptions
		return "";
	}

	/**
	 *  Sends the common info of all requests.
	 *  Fields sent include: api_key, identifier, version, os, devicetype, model, product, bundle_id
	 */
	String requestApi(String path, String extraParams) {
        StringBuilder responseSB = new StringBuilder();
		try{
			HttpClient httpclient = new DefaultHttpClient();
			// Values are joined without URL encoding, so a value containing a slash adds a path
			// segment. With the default empty bundleId the URL reads /bundle_id/ directly followed
			// by extraParams, such as /bundle_id//android_id/1.
			String url = baseUrl
					+ "/engage/" + path
					+ "/api_key/"+ sdk.appId
					+ "/identifier/"+ sdk.openUdid
					+ "/version/"+ sdk.apiVersion
					+ "/osversion/"+ osVersion
					+ "/devicetype/"+ deviceType
					+ "/devicemodel/"+ deviceModel
					+ "/deviceproduct/"+ deviceProduct
					+ "/bundle_id/"+ bundleId
					+ extraParams;
			nGage.log(url);
			HttpGet getRequest = new HttpGet(url);
            HttpResponse response = httpclient.execute(getRequest);
			StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
			// Only a 200 body is returned. A 500 body is read and sent to logException but not
			// returned, and any other status returns an empty string, which the callers'
			// JSONObject constructor rejects.
			if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                    while((line = reader.readLine()) != null) {
                        responseSB.append(line);
                    }
                nGage.log(responseSB.toString());
			}
            else if (statusCode == 500){ // Internal server error
                StringBuilder responseSB2 = new StringBuilder();
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while((line = reader.readLine()) != null) {
                    responseSB2.append(line);
                }
                logException("statusCode == 500", responseSB2.toString());
				nGage.log(responseSB2.toString());
			}
            else{
				nGage.log("Failed to sent data. statusCode="+statusCode);
			}
		}
		catch(Exception e){
			// Network or read failures are reported along with whatever body was read so far, and
			// that partial body is still returned.
			e.printStackTrace();
			logException(Log.getStackTraceString(e), responseSB.toString());
		}
        return responseSB.toString();
	}

	/**
	 * Applies a launch result and tells the dialog listener whether it validated. It then sends
	 * the launch action synchronously, on this thread, unless apps[0]'s first action is present
	 * with completed other than 0.
	 */
	void applyLaunchData(JSONObject result) {
		// fetch config
		applyConfig(result);
		if(sdk.dialogListener!=null)
			sdk.dialogListener.willDialogShow(statusMessage==null); // at this point, if statusMessage equals null then server is engaged

        // complete the launch action unless the first action of the first app is already completed
        if(apps==null || apps.length==0 || apps[0]==null || apps[0].actions.length==0 || apps[0].actions[0]==null || apps[0].actions[0].completed==0)
            completeAction("launch",0,false);
	}

	/**
	 * Returns the getpendingrewards result object. It returns null when the reply carries a
	 * prompt, in which case checkPrompt has set statusMessage, or when the reply does not parse.
	 */
	JSONObject fetchPendingRewards() {
		String extraParams=getDeviceIdentifiers();
		try {
			JSONObject temp = new JSONObject(requestApi("getpendingrewards", extraParams));
			JSONObject result = temp.getJSONObject("result");
			if(checkPrompt(result))
				return null;
			else
				return result;	
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	void fetchAchievements() {
		try {
			// An unset placementId is concatenated as the text null.
			String extraParams=getDeviceIdentifiers()+"/placement_id/"+placementId+"/placementValue/"+placementValue;
			String responseString = requestApi("getachievements", extraParams);

			JSONObject temp = new JSONObject(responseString);
			JSONObject result = temp.getJSONObject("result");
			applyConfig(result);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure activityOpen is cleared, as applyConfig also does for its own failures.
			sdk.activityOpen=false;
		}
	}

	/**
	 * Returns true and sets statusMessage when result has a prompt; known codes get specific text
	 * and any other code gets a generic one. It returns false without change when prompt is
	 * absent. A non-int prompt or a null result throws, which is caught and also returns false.
	 * Only code 505 is also posted to logException.
	 */
	private boolean checkPrompt(JSONObject result) {
		try {
			if(result.has("prompt")==false)
				return false;
			else if(result.getInt("prompt")==404)
				statusMessage="App/API key not found.";
			else if(result.getInt("prompt")==400)
				statusMessage="App found, but no campaign Actions are setup.";
			else if(result.getInt("prompt")==401)
				statusMessage="Campaign is setup, but not on this testing device. Test devices can be specified in the nGage dashboard.";
			else if(result.getInt("prompt")==405) // app status is not 'live'
				statusMessage="Publishing for your app is paused. Please contact support.";
			else if(result.getInt("prompt")==406) // no apps available
				statusMessage="No apps available to show. Try again later.";
            else if(result.getInt("prompt")==505){
                statusMessage="Prompt 505. Invalid number of actions.";
                logException("", result.toString());
            }
            else
				statusMessage="Unspecified error code " + result.getInt("prompt") + ". Please upgrade your SDK version to get the latest server messages.";
			Log.e(nGage.tag,statusMessage);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies config, apps, actions and rewards from result into fields, then validates the counts
	 * and sets statusMessage. When checkPrompt finds a prompt, no field is touched and the
	 * listener gets the prompt code. sdk.refreshData is cleared on every exit, including after an
	 * exception.
	 */
	private void applyConfig(JSONObject result) {
		try {
			// the previous response's icon URL of the action being read, null when it had none
			String oldIconURL=null;
			// Starts true and is cleared by the first action whose completed is not 1, or the
			// first reward whose claimed is not 1.
			boolean everythingCompleted=true;
			if(checkPrompt(result)==false) {
				testing = result.getInt("testing");
				totalSeconds = result.getInt("total_seconds");
				secondsLeft = result.getInt("seconds_left");
				info = result.getString("info");

				ringCreatorAppId = result.getInt("ring_creator_app_id");
				
				showHighlight = result.getInt("show_highlight"); // config option enable client highlight icons
				showActionDialog = result.getInt("show_action_dialog"); // config option enable popup when action by user completes
				showArrow = result.getInt("show_arrow"); // config option enable arrow overlay on top of client interface
				arrowType = result.getInt("arrow_type"); // config option select arrow type

				navBarColorHex = result.getInt("nav_bar_color_hex");
				rewardBtnColorHex = result.getInt("reward_btn_color_hex");
				
				// Populate variables for Apps
				JSONArray jsonArray = result.getJSONArray("apps");
                // appCount follows the server even when it is out of range; the range check runs
                // only after all parsing.
                appCount = jsonArray.length();
                // Holds the 1-based number of the first app whose action count differs from
                // actionsPerApp, with 0 meaning none. For example, counts 3, 2, 3 give 2.
                int failIndex=0;
                // Kept so that each new action icon URL can be compared with the one at the same
                // position in the previous response.
                AppInfo[] previousApps = apps;
                apps = new AppInfo[appCount];
				for (int i=0;i<appCount;i++) {
					JSONObject jsonApp = jsonArray.getJSONObject(i);
					JSONObject jsonAppInfo = jsonApp.getJSONObject("info");
					JSONArray jsonActions = jsonArray.getJSONObject(i).getJSONArray("actions");

					apps[i] = new AppInfo(jsonActions.length());

					apps[i].name = jsonAppInfo.getString("name");
                    int actionCount = jsonActions.length();
                    if(failIndex==0 && actionCount!=actionsPerApp)
                        failIndex=i+1;

					// With id present, every key listed below must exist or getString or getInt
					// throws. Without it, only icon_image supplies the icon.
					if(jsonAppInfo.has("id")){ // if new keys exist
						apps[i].iconUrl = jsonAppInfo.getString("app_icon_url");	
						apps[i].id = jsonAppInfo.getInt("id");
						apps[i].accountId = jsonAppInfo.getInt("account_id");
						
						apps[i].bundleId = jsonAppInfo.getString("bundle_id");
						
						apps[i].appUrl = jsonAppInfo.getString("app_url");
								
						apps[i].platform = jsonAppInfo.getString("platform");

						apps[i].appOpenUrl = jsonAppInfo.getString("app_open_url");
						
						apps[i].prestitial = jsonAppInfo.getString("prestitial");
						
						apps[i].currencyName = jsonAppInfo.getString("currency_name");
									
						apps[i].interstitialImageUrl = jsonAppInfo.getString("interstitial_image_url");
						
						apps[i].campaignId = jsonAppInfo.getInt("campaign_id"); 												
					}
					else{ 
						apps[i].iconUrl = jsonAppInfo.getString("icon_image");
					}

					apps[i].actions = new ActionInfo[actionCount];
					for (int j=0;j<jsonActions.length(); j++) {
						JSONObject jsonAction = jsonActions.getJSONObject(j);
						apps[i].actions[j] = new ActionInfo();
						apps[i].actions[j].type = jsonAction.getInt("type");
						apps[i].actions[j].customActionName = jsonAction.getString("custom_action_name");
						apps[i].actions[j].description = jsonAction.getString("description");
						// Positions that did not exist in the previous response give null, so new
						// apps or actions trigger no icon reload.
						if(previousApps!=null && i<previousApps.length && previousApps[i]!=null && j<previousApps[i].actions.length && previousApps[i].actions[j]!=null)
							oldIconURL=previousApps[i].actions[j].iconUrl;
						else
							oldIconURL=null;
						apps[i].actions[j].iconUrl = jsonAction.getString("icon_image");
						
						// An icon is reloaded only when a previous URL exists, sdk.engagement is
						// set and the URL changed.
						if (oldIconURL != null) {
							if (sdk.engagement!=null) {        
								if (jsonAction.getString("icon_image").equals(oldIconURL)==false) {
									// playButtons is a flat grid with actionsPerApp slots per app.
									// For example, app 1, action 2 with 3 actions per app gives
									// index 5.
									int index=(i*actionsPerApp)+j;
									ImageLoader.loadImage(apps[i].actions[j].iconUrl, new WeakReference<>(sdk.engagement.playButtons[index]), sdk.engagement.playButtons[index].resId, false);
								}
							}
						}
						
						apps[i].actions[j].id = jsonAction.getInt("id");
						apps[i].actions[j].supersetId = jsonAction.getInt("superset_id");
						apps[i].actions[j].achievementSetActionId = jsonAction.getInt("achievement_set_action_id");
						apps[i].actions[j].actionTypeId = jsonAction.getInt("action_type_id");
						apps[i].actions[j].advertiserAppId = jsonAction.getInt("advertiser_app_id");
						apps[i].actions[j].tierId = jsonAction.getInt("tier_id");
						apps[i].actions[j].countRequired = jsonAction.getInt("count_required");
						apps[i].actions[j].countCurrent = jsonAction.getInt("count_current");
						apps[i].actions[j].completed = jsonAction.getInt("completed");

						apps[i].actions[j].usdAmount = jsonAction.getString("usd_amount");
						apps[i].actions[j].campaignId = jsonAction.getInt("campaign_id");

						apps[i].actions[j].directFeedUrl = jsonAction.getString("direct_feed_url");
						
						// If an uncompleted task was found, everything is not considered completed
						if(everythingCompleted && apps[i].actions[j].completed!=1)
							everythingCompleted=false;
					}
				}

				// Populate variables for Rewards
				rewards = new RewardData[3];
				// Reward i reads the next tier's key, so rewards 0 to 2 come from silver, gold and
				// platinum while being labelled Bronze, Silver and Gold.
				for (int i=0; i<rewards.length; i++) {
					JSONObject jsonReward = result.getJSONObject("rewards").getJSONObject(tiers[i+1].toLowerCase());
					rewards[i] = new RewardData();
					rewards[i].tier = tiers[i];
					rewards[i].id = jsonReward.getInt("id");
					rewards[i].supersetId = jsonReward.getInt("superset_id");
					rewards[i].tierId = jsonReward.getInt("tier_id");
					rewards[i].imageUrl = jsonReward.getString("image_url");
					rewards[i].readyToClaim = jsonReward.getInt("ready_to_claim");
					rewards[i].claimed = jsonReward.getInt("claimed");

					rewards[i].usdAmount = jsonReward.getString("usd_amount");
					rewards[i].currencyAmount = jsonReward.getInt("currency_amount");
					rewards[i].showCurrencyIcon = jsonReward.getInt("show_currency_icon");
					// optString gives an empty string when currency_info is missing, so the equals
					// and contains calls below have a string to work on.
					rewards[i].currencyInfo = jsonReward.optString("currency_info");
					
					if(everythingCompleted && rewards[i].claimed!=1)
						everythingCompleted=false;					

		            // Above 9999, an info of "Free" is blanked. An info containing K switches the
		            // amount to thousands by integer division, so 25000 becomes 25 and 12999
		            // becomes 12.
		            if(rewards[i].currencyAmount>9999)
		            {
		            	if(rewards[i].currencyInfo.equals("Free"))
		            		rewards[i].currencyInfo="";
		            	else if(rewards[i].currencyInfo.contains("K"))
		            	{
	            			rewards[i].currencyAmount=rewards[i].currencyAmount/1000;
	            			currencyLabel=rewards[i].currencyInfo; // K for kpoints is dropped
		            	}
		            }					
				}
				
				// Reported before validation, so it fires even when the count checks below fail.
				if(everythingCompleted)
				{
					if(sdk.dialogListener!=null)
						sdk.dialogListener.dialogDetails(-800, "All offers complete."); // 'All offers complete' detected
				}

				// Data validation: App count should never be more than 4 or less than 2 
				if(appCount<2 || appCount>4)
				{
					statusMessage="Invalid number of Apps. # of Apps="+appCount;
					logException(statusMessage, result.toString()); // report invalid app info
				}
                else if (failIndex>0)
                {
                    statusMessage="Invalid number of actions for App "+failIndex;
                    logException(statusMessage, result.toString()); // report invalid app info
				}
                else if(rewards[0]==null || rewards[1]==null || rewards[2]==null)
				{
					statusMessage="Invalid number of rewards. 0="+rewards[0]+" 1="+rewards[1]+" 2="+rewards[2];
					logException(statusMessage, result.toString()); // report invalid reward info
				}
				else
                    statusMessage=null; // clear status message if not empty
			}
			else if(result!=null && result.optInt("prompt", -999)!=-999 && sdk.dialogListener!=null) { // if prompt exists
				sdk.dialogListener.dialogDetails( result.optInt("prompt", -999), statusMessage);
            }
		} catch (Exception e) {
			// Fields assigned before the failure keep their new values, and apps may hold null
			// entries after the app that failed.
			e.printStackTrace();
			sdk.activityOpen=false;
			logException(Log.getStackTraceString(e), result.toString());
		}
		// Cleared on every path, so a later completeAction must set it again before another
		// refresh is requested.
		sdk.refreshData=false;
	}

	/**
	 * Sends a tap action to the backend asynchronously
	 */	
	void sendTapAsync(int advertiserAppId, int campaignId, int setActionId, int actionType, int actionId, int appExists) {
		// Each call starts a new thread; the tap is fire-and-forget, and the caller never sees its
		// result.
		new Thread(new TapActionTask(this, advertiserAppId, campaignId, setActionId, actionType, actionId, appExists)).start();
	}
	
	/**
	 * Send an action to the backend, as long as the action name exists in the action list set up in the dashboard.
	 */
	void completeAction(String actionName, long value, boolean sendValue) {
		// Runs the request on the calling thread; completeActionAsync runs it on a new thread
		// instead.
		JSONObject result = null;
		try {
			String extraParams=getDeviceIdentifiers() + "/action_name/"+ actionName;

			// Example: name level_up with value 5 and sendValue true adds
			// /action_name/level_up/value/5. The name is not URL-encoded.
			if (sendValue)
				extraParams += "/value/"+value;

			result = new JSONObject(requestApi("completeaction", extraParams));
			result = result.getJSONObject("result");
			
			// While an activity is open the refresh request is only logged; otherwise refreshData
			// is set for a later reload.
			if(sdk.activityOpen)			
				nGage.log("refreshData ignored. refreshData="+sdk.refreshData);
			else
				sdk.refreshData=true;
			
			int show_action_completed = result.getInt("show_action_completed");
			// A positive value means result carries an action object whose description and icon
			// fill the popup, and the value becomes the popup's third argument. The popup is
			// skipped while sdk.helper is not ready.
			if (show_action_completed > 0) {
				result = result.getJSONObject("action");
				if(sdk.helper.ready)
					sdk.helper.showPopup(result.getString("description"), result.getString("icon_image"), show_action_completed);
			}
			
			// for testing popup toolbox
			if(sdk.showTestPopup)
				sdk.helper.showPopup("Get 1 Bingo in Bingo Run 123456789012345678901234567890", null, 2);			
			
		} catch (Exception e) {
			Log.e(nGage.tag, "nGage.completeAction called with an invalid action.");
			e.printStackTrace();
			if(result!=null)
				logException(Log.getStackTraceString(e), result.toString());
		}
	}

	/**
	 * Same fire-and-forget thread pattern as sendTapAsync.
	 */
	void completeActionAsync(String actionName, long value, boolean sendValue) {
		new Thread(new CompleteActionTask(this, actionName, value, sendValue)).start();
	}

	/**
	 * Returns the lower-case hex SHA-1 of input's ISO-8859-1 bytes, always 40 characters. The
	 * do-while runs twice per byte, high nibble then low, so byte 0xA3 gives a3.
	 */
	public static String sha1Hex(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		// input.length() matches the byte count because ISO-8859-1 encodes each char as one byte;
		// chars outside that set become '?' and still count as one.
		sha.update(input.getBytes("iso-8859-1"), 0, input.length());
		byte[] shaHash = sha.digest();

		final StringBuilder hex = new StringBuilder();

		for (final byte b : shaHash) {
			// b >>> 4 works on the sign-extended int, so the mask keeps only the high nibble. For
			// example, b = -93 (0xA3) becomes 0x0FFFFFFA, and masking leaves 0x0A.
			int i_chunk = (b >>> 4) & 0x0f;
			int loop = 0;
			do {
				if (i_chunk >= 0 && i_chunk <= 9) {
					hex.append((char) ('0' + i_chunk));
				} else {
					hex.append((char) ('a' + (i_chunk - 10)));
				}
				i_chunk = b & 0x0f;
			} while (loop++ <= 0);
		}

		return hex.toString();
	}
	
	/**
	 * Runs an InterstitialLoadTask on a new thread.
	 */
	void loadInterstitialAsync(String endpoint, String placementId) {
		// The task's constructor takes placementId before endpoint, the reverse of this method's
		// parameters.
		new Thread(new InterstitialLoadTask(this, placementId, endpoint)).start();
	}
	
	/**
	 * Sends a GET to baseUrl followed by path exactly as given, so a path without a leading slash
	 * joins the host name directly. The body is only logged, a non-200 status is ignored, and
	 * exceptions are only printed.
	 */
	void trackClick (String path) {
		try{
            StringBuilder responseSB = new StringBuilder();
            HttpClient httpclient = new DefaultHttpClient();
			String url = baseUrl + path;
            nGage.log(url);
			HttpGet getRequest = new HttpGet(url);
            HttpResponse response = httpclient.execute(getRequest);
			StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
			if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while((line = reader.readLine()) != null) {
                    responseSB.append(line);
                }
                nGage.log(responseSB.toString());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 *  Logs an exception to the back-end.
	 *  Fields sent include: api_key, identifier, exception, server_response
	 */
	public void logException(String e, String jsonResult) {
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(baseUrl + "/engage/exceptionlog/");

            StringBuilder responseSB = new StringBuilder();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("api_key", sdk.appId));
			nameValuePairs.add(new BasicNameValuePair("identifier", sdk.openUdid));
			nameValuePairs.add(new BasicNameValuePair("exception", e));
			nameValuePairs.add(new BasicNameValuePair("server_response", jsonResult));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while((line = reader.readLine()) != null) {
                    responseSB.append(line);
                }
                nGage.log(responseSB.toString());
			}

		}
		catch(Exception exception){
			exception.printStackTrace();
		}

	}	

	/**
	 * One app of the achievements grid, as applyConfig reads it.
	 */
	static final class AppInfo {
		String name;
		String iconUrl;
		int id;
		int accountId;
		String bundleId;
		String appUrl;
		String platform;
		String appOpenUrl;
		String prestitial;
		String currencyName;
		String interstitialImageUrl;
		int campaignId;
		ActionInfo[] actions;

		AppInfo(int actionCount) {
			actions = new ActionInfo[actionCount];
		}
	}

	/**
	 * One action of an app, as applyConfig reads it.
	 */
	static final class ActionInfo {
		int type;
		String customActionName;
		String description;
		String iconUrl;
		int id;
		int supersetId;
		int achievementSetActionId;
		int actionTypeId;
		int advertiserAppId;
		int tierId;
		int countRequired;
		int countCurrent;
		/**
		 * 1 means completed for the all-complete check, while applyLaunchData treats only 0 as not
		 * completed.
		 */
		int completed;
		String usdAmount;
		int campaignId;
		String directFeedUrl;
	}

	/**
	 * One reward tier, as applyConfig reads it.
	 */
	static final class RewardData {
		String tier;
		int id;
		int supersetId;
		int tierId;
		String imageUrl;
		int readyToClaim;
		/**
		 * 1 means claimed for the all-complete check in applyConfig.
		 */
		int claimed;
		String usdAmount;
		/**
		 * May hold thousands instead of units after applyConfig scales amounts above 9999.
		 */
		int currencyAmount;
		int showCurrencyIcon;
		String currencyInfo;
	}

}
