package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.drarelin.ngage.nGage;
import com.drarelin.ngage.nGageDialogListener;

/**
 * The example game: what a game that embeds the SDK does with it, and no more.
 */
public class ExampleGame extends Activity {

	static final String APP_KEY = "example-app-key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nGage sdk = nGage.getInstance();
		sdk.setRewardListener((amount, claimToken) ->
				System.out.println("game: reward amount=" + amount + " claimToken=" + claimToken));
		sdk.setInterstitialListener((shown, message) ->
				System.out.println("game: interstitial shown=" + shown + " message=" + message));
		sdk.setDialogListener(new nGageDialogListener() {
			public void willDialogShow(boolean shown) {
				System.out.println("game: willDialogShow " + shown);
			}

			public void dialogDetails(int event, String data) {
				System.out.println("game: dialogDetails " + event + " " + data);
			}
		});
		// The game's own player ID, sent in place of the advertising ID.
		sdk.setDeviceID("example-player-1");
		sdk.onCreate(this, APP_KEY);
	}

	@Override
	public void onBackPressed() {
		// The SDK takes the back press first while its interstitial shows.
		if (!nGage.getInstance().onBackPressed()) {
			super.onBackPressed();
		}
	}
}
