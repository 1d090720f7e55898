/*
 * Tests for the popups the SDK puts over the game window: the banner a completeaction answer can
 * show, pending-reward fetches with retries, interstitials with their taps, close and back
 * handling, and the device ID used in requests. Setup saves the stub's banner result, silences the
 * launch banner and sets the listeners. Each test then launches and drives the window with frame
 * and touch.
 */
package com.drarelin.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PopupsTest extends SdkTestBase {

	/**
	 * The stub's own completeaction result, kept before setup overwrites the answer, so showBanner
	 * can restore it with a position.
	 */
	JSONObject banner;
	View window;

	@Before
	public void quietLaunchAction() throws Exception {
		banner = result("completeaction");
		answer("completeaction", "{\"show_action_completed\":0}");
		listen();
		window = game.getWindow().getDecorView();
	}

	String last(String endpoint) {
		// The most recent request path for the endpoint; it throws if there is none.
		return requests(endpoint).get(requests(endpoint).size() - 1);
	}

	/** Makes the stand-in answer with the banner at position, then lets complete ask for it. */
	void showBanner(int position, Runnable complete) throws Exception {
		// The position goes into show_action_completed; the wait ends once the banner view exists
		// and has reached STATE_SHOWING after its slide-in.
		answer("completeaction", banner.put("show_action_completed", position).toString());
		complete.run();
		waitFor(() -> frame(window) != null && sdk.helper.popupView != null
				&& sdk.helper.popupView.state == sdk.helper.popupView.STATE_SHOWING);
	}

	@Test
	public void completedActionBannerSlidesInStaysAndGoes() throws Exception {
		launch();
		showBanner(1, () -> sdk.completeAction("bingo"));

		assertTrue(last("completeaction").endsWith("/action_name/bingo"));
		RewardView view = sdk.helper.popupView;
		// Position 1 puts the banner at the top of the window.
		assertEquals(0, view.getTop());
		assertTrue(frame(window).contains("Win 3 games of Bingo Run"));
		assertTrue(server.requests().contains("GET /img/action.png"));

		// A second completeaction while the banner shows keeps the same view showing; the count of
		// 3 includes the launch action.
		sdk.completeAction("bingo");
		waitFor(() -> requests("completeaction").size() == 3);
		pause(200);
		frame(window);
		assertSame(view, sdk.helper.popupView);
		assertEquals(view.STATE_SHOWING, view.state);

		// Moving stateStartTime 6000 ms into the past ends the showing time, so the next frame
		// switches to STATE_EXITING.
		view.stateStartTime -= 6000;
		frame(window);
		assertEquals(view.STATE_EXITING, view.state);
		waitFor(() -> frame(window) != null && view.getParent() == null);
		assertTrue(sdk.helper.ready);
	}

	@Test
	public void tappedBannerHidesAndOpensAchievements() throws Exception {
		launch();
		// Position 2 puts the banner at the bottom, its top at screenHeight minus its height; the
		// value appears as /value/1200.
		showBanner(2, () -> sdk.completeAction("score", 1200));

		assertTrue(last("completeaction").endsWith("/action_name/score/value/1200"));
		RewardView view = sdk.helper.popupView;
		assertEquals(sdk.helper.screenHeight - view.getHeight(), view.getTop());
		// A tap at the banner's centre opens nGageActivity and takes the banner off the window.
		touch(window, view.getLeft() + view.getWidth() / 2, view.getTop() + view.getHeight() / 2);
		frame(window);

		assertEquals(nGageActivity.class.getName(), waitForStart().getComponent().getClassName());
		assertNull(view.getParent());
	}

	@Test
	public void answerWithoutResultShowsNoBanner() throws Exception {
		launch();
		// An answer with no result key; the test waits for the exceptionlog POST before checking
		// that no banner was made.
		Files.write(data.resolve("completeaction.json"), "{}".getBytes());

		sdk.completeAction("bingo");
		waitFor(() -> server.requests().contains("POST /engage/exceptionlog/"));
		frame(window);

		assertNull(sdk.helper.popupView);
	}

	@Test
	public void pendingRewardGoesToTheListener() {
		launch();

		sdk.getPendingRewards();

		waitFor(() -> heard.contains("reward 100 claim-7f3a"));
	}

	@Test
	public void pendingRewardsRetryAfterTheTimeout() throws Exception {
		// The first answer is prompt 406; it is changed after the first request, and the second
		// try, at least 1000 ms later with 1 as the second argument, delivers it.
		answer("getpendingrewards", "{\"prompt\":406}");
		launch();

		long start = System.currentTimeMillis();
		sdk.getPendingRewards(3, 1);
		waitFor(() -> requests("getpendingrewards").size() == 1);
		answer("getpendingrewards", "{\"currency_amount\":5,\"currency_claim_token\":\"t2\"}");

		waitFor(() -> heard.contains("reward 5 t2"));
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(2, requests("getpendingrewards").size());
	}

	@Test
	public void pendingRewardsGiveNothingWhenNoneComes() throws Exception {
		answer("getpendingrewards", "{\"prompt\":406}");
		launch();

		// Two tries with no wait both get 406, so after exactly two requests the listener hears
		// amount 0 and a null token.
		sdk.getPendingRewards(2, 0);

		waitFor(() -> heard.contains("reward 0 null"));
		assertEquals(2, requests("getpendingrewards").size());
	}

	@Test
	public void pendingRewardsNeedAListener() {
		launch();
		// With no reward listener, getPendingRewards sends nothing.
		sdk.setRewardListener(null);

		sdk.getPendingRewards();
		pause(300);

		assertTrue(requests("getpendingrewards").isEmpty());
	}

	void waitForInterstitial() {
		// The popup must exist and be attached to a parent; frame runs on every pass.
		waitFor(() -> frame(window) != null && sdk.popupManager.popup != null && sdk.popupManager.popup.getParent() != null);
	}

	@Test
	public void interstitialIsRequestedAndDrawn() {
		launch();

		sdk.showInterstitial("level end");
		waitForInterstitial();

		// The space in the custom text is sent URL-encoded as %20.
		assertTrue(last("getinterstitialclientside").contains("/custom_text/level%20end/portrait/"));
		assertTrue(heard.contains("interstitial true Interstitial Displayed."));
		assertTrue(frame(window).containsAll(java.util.Arrays.asList("Free game of the day", "Match gems, beat levels", "Puzzle Quest")));
		PopupManager2 manager = sdk.popupManager;
		// For a plain interstitial the ad image is 40% of the popup height wide; the incented one
		// fills the popup instead.
		assertEquals((int) (manager.popupParams.height * 0.4), manager.adView.size.x);
		assertTrue(manager.adView.bitmap != null && manager.popup.closeButton.bitmap != null && manager.popup.downloadButton.bitmap != null);
		assertTrue(server.requests().containsAll(java.util.Arrays.asList("GET /img/ad.png", "GET /img/download.png")));

		// Showing again while the popup is up still leaves only one child in popupLayout.
		manager.showInterstitialPopup();
		frame(window);
		assertEquals(1, manager.popupLayout.getChildCount());
	}

	@Test
	public void interstitialShowsWhenItsImageFails() throws Exception {
		launch();
		answer("getinterstitialclientside", result("getinterstitialclientside").put("app_img_url", "/img/none.png").toString());
		boolean[] stuck = {false};
		// The checks run on another thread, so they work while the main thread is blocked; if the
		// image is still missing after 5 s, a 1x1 bitmap releases the wait and stuck makes the
		// test fail.
		new Thread(() -> { // ends a wait for the image that would never end, so the test fails instead of hanging
			pause(5000);
			AnimatedSprite ad = sdk.popupManager.adView;
			if (ad.bitmap == null && sdk.popupManager.popupLayout.getParent() == null) {
				stuck[0] = true;
				ad.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
		}).start();

		sdk.showInterstitial();
		waitForInterstitial();

		assertFalse("the main thread waited for the image", stuck[0]);
		assertTrue(server.requests().contains("GET /img/none.png"));
		assertTrue(frame(window).contains("Free game of the day"));
	}

	@Test
	public void incentedInterstitialShowsTheFullPageImage() {
		launch();

		sdk.showIncentedInterstitial("bonus");
		waitForInterstitial();

		assertTrue(last("getincentinterstitialclientside").contains("/custom_text/bonus/portrait/0"));
		assertEquals(sdk.popupManager.popupParams.width, sdk.popupManager.adView.size.x);
		assertEquals(sdk.popupManager.popupParams.height, sdk.popupManager.adView.size.y);
	}

	@Test
	public void interstitialPromptsAreReported() throws Exception {
		launch();
		String[] expected = {"406. No ad inventory currently available.", "407. All the ad inventory has been installed.", "500"};
		int[] prompts = {406, 407, 500};
		// Each prompt is answered in turn: 406 and 407 map to fixed texts and 500 to just the
		// number, all after Error:.
		for (int i = 0; i < 3; i++) {
			answer("getinterstitialclientside", "{\"prompt\":" + prompts[i] + "}");
			sdk.showInterstitial();
			String message = "interstitial false Error:" + expected[i];
			waitFor(() -> heard.contains(message));
		}
		assertNull(sdk.popupManager.popup);
	}

	@Test
	public void tappedInterstitialTracksOpensAndHides() {
		launch();
		sdk.showInterstitial();
		waitForInterstitial();

		// 480, 320 is the centre of the 960x640 window, on the ad.
		touch(window, 480, 320);

		assertEquals(Uri.parse("market://details?id=com.example.puzzle"), waitForStart().getData());
		waitFor(() -> server.requests().contains("GET /tap/puzzle") && sdk.popupManager.popup.getParent() == null);
		// allowCall is true again once the interstitial has hidden.
		assertTrue(sdk.popupManager.allowCall);
	}

	@Test
	public void closeButtonHidesUnlessIgnored() throws Exception {
		launch();
		// With x_ignore 1 the close button acts as a tap on the ad; with 0 it only hides.
		answer("getinterstitialclientside", result("getinterstitialclientside").put("x_ignore", 1).toString());
		sdk.showInterstitial();
		waitForInterstitial();
		AdInterstitialView popup = sdk.popupManager.popup;
		// The close button's centre in window coordinates is the popup's margins plus the button's
		// centre within the popup.
		int x = sdk.popupManager.popupParams.leftMargin + popup.closeButton.centerX();
		int y = sdk.popupManager.popupParams.topMargin + popup.closeButton.centerY();

		touch(window, x, y);
		waitForStart();
		waitFor(() -> server.requests().contains("GET /tap/puzzle") && popup.getParent() == null);

		answer("getinterstitialclientside", result("getinterstitialclientside").put("x_ignore", 0).toString());
		sdk.showInterstitial();
		// Waits until a new popup, not the old one, is attached.
		waitFor(() -> frame(window) != null && sdk.popupManager.popup != popup && sdk.popupManager.popup.getParent() != null);
		touch(window, x, y);
		frame(window);

		assertNull(sdk.popupManager.popup.getParent());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void backPressHidesTheShownInterstitialOnly() {
		launch();
		// Back is taken only while an interstitial is attached; it hides it, and the next back
		// press is not taken.
		assertFalse(sdk.onBackPressed());

		sdk.showInterstitial();
		waitForInterstitial();

		assertTrue(sdk.onBackPressed());
		assertNull(sdk.popupManager.popup.getParent());
		assertFalse(sdk.onBackPressed());
	}

	@Test
	public void deviceIdGivenBeforeOnCreateGoesEverywhere() {
		// A device ID set before onCreate must appear as the identifier in every /engage/ GET
		// path.
		sdk.setDeviceID("dev-42");
		launch();
		sdk.getPendingRewards();
		waitFor(() -> !requests("getpendingrewards").isEmpty());

		assertEquals("dev-42", sdk.getDeviceID());
		for (String request : server.requests())
			assertTrue(request, !request.startsWith("GET /engage/") || request.contains("/identifier/dev-42/"));
	}

	@Test
	public void advertisingIdIsTheDefaultAndMessageTellsTheStatus() throws Exception {
		// Before launch getMessage reports no data; with no ID set, the device ID is
		// AdvertisingIdClient's, and prompt 405 sets the message.
		assertEquals("No data available.", sdk.getMessage());
		answer("create", "{\"success\":0,\"prompt\":405}");
		launch();

		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), sdk.getDeviceID());
		assertTrue(last("create").contains("/identifier/" + sdk.getDeviceID() + "/"));
		assertEquals("Publishing for your app is paused. Please contact support.", sdk.getMessage());
	}
}
