/*
 * Fetches an interstitial ad from the given endpoint and shows it through the SDK's popup manager.
 * run sends device identifiers, encoded custom text and an orientation flag, then copies the
 * result fields onto popupManager and shows the popup if allowed. The owner's busy flag makes a
 * run that starts while it is set do nothing. Outcomes go to interstitialListener when one is set.
 */
package com.drarelin.ngage;

import android.net.Uri;

import org.json.JSONObject;

final class InterstitialLoadTask implements Runnable {
    final EngageClient owner;
    private final String customText;
    private final String endpoint;

    InterstitialLoadTask(EngageClient owner, String customText, String endpoint) {
        this.owner = owner;
        this.customText = customText;
        this.endpoint = endpoint;
    }

    @Override
    public final void run() {
        // busy is cleared on both the normal and exception paths, so a later run can load again.
        if (!this.owner.busy) {
            this.owner.busy = true;

            try {
                this.owner.sdk.popupManager.hidePopup();
                String orientation = "/portrait/";
                // Width at least height sends 0, so 1920x1080 and a square screen both give
                // "/portrait/0", while 1080x1920 gives "/portrait/1".
                if (this.owner.sdk.popupManager.screenWidth >= this.owner.sdk.popupManager.screenHeight) {
                    orientation = orientation + "0";
                } else {
                    orientation = orientation + "1";
                }

                // Encoding keeps spaces or slashes in the custom text from breaking the path-style
                // query; "a b" becomes "a%20b".
                String query = this.owner.getDeviceIdentifiers() + "/custom_text/" + Uri.encode(this.customText) + orientation;
                String response = this.owner.requestApi(this.endpoint, query);
                JSONObject responseJson = new JSONObject(response);
                JSONObject result = responseJson.getJSONObject("result");
                // A "prompt" key marks an error reply; without it the result describes an ad.
                if (!result.has("prompt")) {
                    this.owner.sdk.popupManager.clickUrl = result.getString("tap_url");
                    this.owner.sdk.popupManager.googlePlayUrl = result.getString("google_play_url");
                    // When this is 1, only the full-screen image URL is read, and the text, color
                    // and button fields keep their earlier values.
                    this.owner.sdk.popupManager.popupType = result.getInt("use_full_page_img");
                    this.owner.sdk.popupManager.xIgnore = result.getInt("x_ignore");
                    if (this.owner.sdk.popupManager.popupType == 1) {
                        this.owner.sdk.popupManager.imageUrl = result.getString("app_img_full_screen_url");
                    } else {
                        this.owner.sdk.popupManager.imageUrl = result.getString("app_img_url");
                        this.owner.sdk.popupManager.advertiserAppName = result.getString("advertiser_app_name");
                        this.owner.sdk.popupManager.message = result.getString("text");
                        this.owner.sdk.popupManager.title = result.getString("text_app_header");
                        this.owner.sdk.popupManager.downloadButtonUrl = result.getString("download_btn");
                        this.owner.sdk.popupManager.bgColor = result.getInt("bgcolor");
                        this.owner.sdk.popupManager.stripeColor = result.getInt("stripecolor");
                        this.owner.sdk.popupManager.textColor = result.getInt("text_color");
                        // Only the two button texts are optional; any other missing key throws and
                        // ends in the catch below.
                        this.owner.sdk.popupManager.buttonText1 = result.optString("button_text1", "");
                        this.owner.sdk.popupManager.buttonText2 = result.optString("button_text2", "");
                    }

                    // With allowCall false, the ad fields are stored but no popup is shown and the
                    // listener gets no callback.
                    if (this.owner.sdk.popupManager.allowCall) {
                        this.owner.sdk.popupManager.showInterstitialPopup();

                        if (this.owner.sdk.interstitialListener != null) {
                            this.owner.sdk.interstitialListener.nGageInterstitial(true, "Interstitial Displayed.");
                        }
                    }
                } else if (this.owner.sdk.interstitialListener != null) {
                    // "406" is checked before "407"; other prompts pass through unchanged. With no
                    // listener, the prompt is ignored.
                    if (result.getString("prompt").contains("406")) {
                        this.owner.sdk.interstitialListener.nGageInterstitial(false, "Error:" + result.getString("prompt") + ". No ad inventory currently available.");
                    } else if (result.getString("prompt").contains("407")) {
                        this.owner.sdk.interstitialListener.nGageInterstitial(false, "Error:" + result.getString("prompt") + ". All the ad inventory has been installed.");
                    } else {
                        this.owner.sdk.interstitialListener.nGageInterstitial(false, "Error:" + result.getString("prompt"));
                    }
                }

                this.owner.busy = false;
            } catch (Exception e) {
                // busy is reset before the listener is called, so the listener can start another
                // load.
                this.owner.busy = false;
                e.printStackTrace();
                if (this.owner.sdk.interstitialListener != null) {
                    this.owner.sdk.interstitialListener.nGageInterstitial(false, e.getMessage());
                }
            }

        }
    }
}
