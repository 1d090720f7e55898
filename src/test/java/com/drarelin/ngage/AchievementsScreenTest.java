/*
 * Tests for the achievements screen. Each test launches the SDK against EngageServer, asks for the
 * screen with showAchievements, builds the nGageActivity from the Intent the SDK started, and then
 * drives the SDK's Engagement view by tapping its sprites and drawing frames. Assertions read the
 * texts drawn, the view's mode and message lines, the intents the SDK starts and the request paths
 * the server recorded. The helpers share state and must run in order: start sets screen and view,
 * which tap, open and nextTap rely on.
 */
package com.drarelin.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AchievementsScreenTest extends SdkTestBase {

	/**
	 * Controller for the screen activity built in start; tests pause, resume and check finishing
	 * through it.
	 */
	ActivityController<nGageActivity> screen;
	/**
	 * Read from sdk.engagement only after the activity is set up, so it is valid only after start.
	 */
	Engagement view;

	@Before
	public void quietLaunchAction() throws Exception {
		// Answering show_action_completed 0 stops the launch's completeaction from showing a
		// banner over the screen; this runs before each test, ahead of launch.
		answer("completeaction", "{\"show_action_completed\":0}");
	}

	/** Launches the game, asks for the screen and opens what the SDK started, then lets it pop in. */
	void open() {
		start();
		// frame always returns a list, so the first clause only forces a looper run and a draw on
		// each pass; the wait ends once the backdrop's pop-in animation is over.
		waitFor(() -> frame(view) != null && !view.backdrop.visible);
	}

	void start() {
		launch();
		// The placement id and value given here appear in the getachievements request path.
		sdk.showAchievements("level_end", 7);
		Intent started = waitForStart();
		assertEquals(new ComponentName(game, nGageActivity.class), started.getComponent());
		// setup takes the activity through create, start and resume; view is read only after that.
		screen = Robolectric.buildActivity(nGageActivity.class, started).setup();
		view = sdk.engagement;
	}

	void tap(AnimatedSprite sprite) {
		// Sends a down and an up at the sprite's centre, then one frame so that any posted result
		// is applied before the caller asserts.
		touch(view, sprite.centerX(), sprite.centerY());
		frame(view);
	}

	/**
	 * Number of tap requests already handed out by nextTap; it starts at 0 in each test's fresh
	 * instance.
	 */
	int tapsSeen;

	/** The next tap request that the stand-in saw; one sent before this call is not missed. */
	String nextTap() {
		// Waits for one more request than has been consumed, so a tap sent before this call is
		// still returned, in order.
		waitFor(() -> requests("tap").size() > tapsSeen);
		return requests("tap").get(tapsSeen++);
	}

	@Test
	public void showDrawsAppsActionsAndRewards() throws Exception {
		JSONObject result = result("getachievements");
		// Marks action 0 of each of the first three apps completed, so the fetch the screen makes
		// returns the changed result.
		for (int a = 0; a < 3; a++)
			result.getJSONArray("apps").getJSONObject(a).getJSONArray("actions").getJSONObject(0).put("completed", 1);
		answer("getachievements", result.toString());
		open();

		assertTrue(requests("getachievements").get(0).endsWith("/placement_id/level_end/placementValue/7"));
		List<String> texts = frame(view);
		for (String text : new String[] {"This App", "Puzzle Quest", "Word Rush", "Open Game", "Level 5", "Win a Round",
				"1/3", "4/10", "Bronze Reward", "Silver Reward", "Gold Reward", "Claim 100 ", "250 Coins", "Resets In"})
			assertTrue(text, texts.contains(text));
		// Both seconds values are accepted because the countdown can tick between the fetch and
		// this frame.
		assertTrue(texts.contains("1d 2h 3m 4s") || texts.contains("1d 2h 3m 3s"));
		assertEquals(1, view.selectedIndex);
		assertEquals(view.playButtons[1].centerX(), view.cursor.position.x);
	}

	@Test
	public void screenDrawsOnACanvasOfItsOwnWhileAnimating() {
		// view.draw is called directly here instead of frame, so the pop-in has to advance on
		// draws of the view alone.
		Bitmap bitmap = Bitmap.createBitmap(960, 640, Bitmap.Config.ARGB_8888);
		start();
		// Right after start the backdrop is still animating; the loop redraws until it hides.
		assertTrue(view.backdrop.visible);
		waitFor(() -> {
			view.draw(new Canvas(bitmap));
			return !view.backdrop.visible;
		});

		// A claim tap starts both the button's animator and the dialog panel's; the loop checks
		// that both finish under direct draws.
		tap(view.claimButtons[1]);
		assertTrue(view.claimButtons[1].animator.visible && view.dialogPanel.animator.visible);
		waitFor(() -> {
			view.draw(new Canvas(bitmap));
			return !view.claimButtons[1].animator.visible && !view.dialogPanel.animator.visible;
		});
	}

	@Test
	public void promptAnswerOpensNoScreen() throws Exception {
		// A create answer with success 0 and a prompt must leave the SDK without a screen or a
		// fetch.
		answer("create", "{\"success\":0,\"prompt\":401}");
		launch();

		sdk.showAchievements();
		// The pause gives any background work time to act, so the checks that nothing started and
		// nothing was fetched mean something.
		pause(300);
		frame(game.getWindow().getDecorView());

		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(requests("getachievements").isEmpty());
	}

	@Test
	public void appIconLaunchesTheAppOrOpensItsPage() {
		open();
		// Registers a launcher activity for com.example.puzzle with Robolectric's package manager,
		// so that app's icon can resolve to a launch intent.
		ResolveInfo puzzle = new ResolveInfo();
		puzzle.activityInfo = new ActivityInfo();
		puzzle.activityInfo.packageName = "com.example.puzzle";
		puzzle.activityInfo.name = "com.example.puzzle.Main";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.puzzle"), puzzle);

		// appIcons[1] has a launcher, so the started Intent names its package and the tap report
		// ends with app_exists/1.
		tap(view.appIcons[1]);
		assertEquals("com.example.puzzle", waitForStart().getComponent().getPackageName());
		assertTrue(nextTap().endsWith("/advertiser_app_id/102/campaign_id/801/achievement_set_action_id/510/action_type_id/1/id/11/app_exists/1"));

		// appIcons[2] has no launcher, so the tap opens a store URI built from its package and
		// reports app_exists/0.
		tap(view.appIcons[2]);
		assertEquals(Uri.parse("amzn://apps/android?p=com.example.words"), waitForStart().getData());
		assertTrue(nextTap().endsWith("/app_exists/0"));

		sdk.api.apps[2].platform = "google";
		tap(view.appIcons[2]);
		assertEquals(Uri.parse("market://details?id=com.example.words"), waitForStart().getData());

		// A set appUrl takes priority over both store URIs.
		sdk.api.apps[2].appUrl = "https://example.com/words";
		tap(view.appIcons[2]);
		assertEquals(Uri.parse("https://example.com/words"), waitForStart().getData());
	}

	@Test
	public void thisAppIconClosesTheScreen() {
		open();

		// appIcons[0] is this app, so tapping it finishes the screen instead of starting anything.
		tap(view.appIcons[0]);

		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void playOpensTheActionDialogThenLaunches() {
		open();

		// playButtons[4] opens the action dialog with a single message line; the launch button
		// then starts the store URI and reports the tap.
		tap(view.playButtons[4]);
		assertEquals(view.STATE_DIALOG, view.mode);
		assertEquals("[Reach level 5 in Puzzle Quest]", view.messageLines.toString());
		tap(view.launchButton);
		assertEquals(Uri.parse("market://details?id=com.example.puzzle"), waitForStart().getData());
		assertTrue(nextTap().endsWith("/advertiser_app_id/102/campaign_id/901/achievement_set_action_id/511/action_type_id/2/id/12/app_exists/0"));

		tap(view.closeIcon);
		assertEquals(view.STATE_IDLE, view.mode);
	}

	@Test
	public void playLaunchesAtOnceReportingOnlyWithoutFeed() {
		open();

		// playButtons[6] launches at once, without a dialog, and still sends a tap report.
		tap(view.playButtons[6]);
		assertEquals(view.STATE_IDLE, view.mode);
		assertEquals(Uri.parse("amzn://apps/android?p=com.example.words"), waitForStart().getData());
		assertTrue(nextTap().endsWith("/id/21/app_exists/0"));

		// With showActionDialog 0, playButtons[5] opens its feed URL directly; after the pause
		// only the earlier tap exists, so the feed launch sent none.
		sdk.api.showActionDialog = 0;
		tap(view.playButtons[5]);
		assertEquals(Uri.parse("https://feeds.example.com/puzzle"), waitForStart().getData());
		pause(300);
		assertEquals(1, requests("tap").size());
	}

	@Test
	public void claimSendsTheClaimAndDrawsItClaimed() throws Exception {
		open();

		tap(view.claimButtons[0]);
		// The dialog follows the server's answer, so the test waits for STATE_DIALOG rather than
		// asserting it after one frame.
		waitFor(() -> view.mode == view.STATE_DIALOG);

		// Expected auth_hash: SHA-1 over the key, the openUdid and a fixed string, written as 40
		// hex digits; signum 1 keeps the digest positive and %040x keeps leading zeros.
		String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1")
				.digest(("key-1" + sdk.openUdid + "11enGageToNum1").getBytes())));
		assertTrue(requests("claimreward").get(0).endsWith("/reward_id/11/auth_hash/" + hash));
		assertEquals("Claim successful.", view.messageLines.get(0));
		tap(view.closeIcon);
		// Once closed, the claimed reward no longer draws its Claim 100 label.
		assertFalse(frame(view).contains("Claim 100 "));
	}

	@Test
	public void claimedAndUnreadyRewardsExplainThemselves() {
		open();

		// claimButtons[2] is marked claimed in the data, so it only explains; claimButtons[1] is
		// not ready and lists the actions it still needs, without sending a claim.
		tap(view.claimButtons[2]);
		assertEquals("[Gold reward has been claimed.]", view.messageLines.toString());
		tap(view.closeIcon);

		tap(view.claimButtons[1]);
		String text = String.join(" ", view.messageLines);
		assertTrue(text, text.startsWith("To get your Silver reward of 250 Coins you must:"));
		assertTrue(text, text.contains("1. Win 3 games of Bingo Run"));
		assertTrue(text, text.contains("3. Spell 10 words in Word Rush"));
		assertTrue(requests("claimreward").isEmpty());
	}

	@Test
	public void helpShowsInfoAndMailsSupport() {
		open();

		tap(view.helpIcon);
		// The text is joined with no separator because the dialog splits it over several lines.
		assertEquals("Complete one action in every app each day to earn free rewards.", String.join("", view.messageLines));

		// Touches 10 px inside the panel's bottom-right corner; the SDK then starts a chooser that
		// wraps a text intent holding the support details.
		touch(view, view.dialogPanel.right() - 10, view.dialogPanel.bottom() - 10);
		frame(view);
		Intent chooser = waitForStart();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("App 2 Name:Puzzle Quest\n"));
		assertTrue(body, body.contains("User ID:" + sdk.openUdid));
	}

	@Test
	public void closeShrinksTheScreenAway() {
		open();

		// Close starts a shrink animation, so the activity is not finishing yet; it finishes only
		// after frames run that animation to its end.
		tap(view.closeButton);
		assertFalse(screen.get().isFinishing());
		waitFor(() -> frame(view) != null && screen.get().isFinishing());
	}

	@Test
	public void resetInTestingModeResetsAndExits() throws Exception {
		// testing 1 makes the screen draw Testing Mode and the reset button.
		answer("getachievements", result("getachievements").put("testing", 1).toString());
		open();
		int[] exits = {0};
		// Allows every permission but throws on System.exit and counts the call; without it the
		// reset's exit would end the test JVM.
		SecurityManager manager = new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exits[0]++;
				throw new SecurityException("exit stopped by the test");
			}
		};
		System.setSecurityManager(manager);
		try {
			assertTrue(frame(view).contains("Testing Mode"));
			touch(view, view.resetButton.centerX(), view.resetButton.centerY());
			frame(view);
			waitFor(() -> exits[0] == 1);
		} finally {
			// The manager is cleared in finally, so later tests run without it even when an
			// assertion fails.
			System.setSecurityManager(null);
		}
		assertEquals(1, requests("resetdevice").size());
	}

	@Test
	public void resumeFetchesAgainShowingLoading() throws Exception {
		open();
		JSONObject result = result("getachievements");
		// Giving one action an icon image lets the test see the refetch load a new image.
		result.getJSONArray("apps").getJSONObject(1).getJSONArray("actions").getJSONObject(1).put("icon_image", "/img/coin.png");
		answer("getachievements", result.toString());

		// While the screen is paused the view draws only Loading...; resume starts a fresh fetch,
		// and the test waits for refreshData to clear.
		screen.pause();
		assertEquals("[Loading...]", frame(view).toString());
		screen.resume();
		waitFor(() -> !sdk.refreshData);

		assertEquals(2, requests("getachievements").size());
		assertTrue(frame(view).contains("This App"));
		waitFor(() -> server.requests().contains("GET /img/coin.png"));
	}

	@Test
	public void aLaterShowWithOneMoreAppDrawsIt() throws Exception {
		open();
		JSONObject result = result("getachievements");
		// Copied through toString, so editing the new app leaves app 1 unchanged; the result then
		// holds four apps.
		JSONObject app = new JSONObject(result.getJSONArray("apps").get(1).toString());
		app.getJSONObject("info").put("name", "Gem Drop");
		for (int i = 0; i < 3; i++)
			app.getJSONArray("actions").getJSONObject(i).put("icon_image", "/img/coin.png");
		answer("getachievements", result.put("apps", result.getJSONArray("apps").put(app)).toString());

		// A second showAchievements must start a new activity, and the screen built from it must
		// draw the added app.
		sdk.showAchievements("level_end", 7);
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);

		assertTrue(sdk.activityOpen);
		Robolectric.buildActivity(nGageActivity.class, started[0]).setup();
		assertTrue(frame(sdk.engagement).contains("Gem Drop"));
	}
}
