package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.drarelin.ngage.nGage;
import com.drarelin.ngage.nGageActivity;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.EngageServer;

/**
 * Starts the example game under Robolectric, as a device would, against the server stand-in on
 * this machine, and goes through what a player does: the achievements screen and its taps, completed
 * actions, pending rewards and interstitials. It prints the game's callbacks, what the SDK opened and the
 * requests the stand-in saw, and writes a PNG of each screen under target/example/.
 * Tap positions are those of the 960x640 layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		EngageServer server = new EngageServer(Paths.get("stubs/data"));
		System.setProperty("ngage.base_url", server.url());
		new java.io.File("target/example").mkdirs();

		ActivityController<ExampleGame> controller = Robolectric.buildActivity(ExampleGame.class).setup();
		ExampleGame game = controller.get();
		View gameWindow = game.getWindow().getDecorView();
		nGage sdk = nGage.getInstance();

		step("the game started: the launch action's banner slides in, stays 6 s and slides out");
		frames(gameWindow, 40);
		shot(gameWindow, "launch-banner");
		for (long end = System.currentTimeMillis() + 7500; System.currentTimeMillis() < end; ) {
			frames(gameWindow, 1);
		}

		step("showAchievements()");
		sdk.showAchievements();
		Intent intent = until(() -> shadowOf(game).getNextStartedActivity());
		ActivityController<nGageActivity> screenController = Robolectric.buildActivity(nGageActivity.class, intent).setup();
		nGageActivity screen = screenController.get();
		View screenWindow = screen.getWindow().getDecorView();
		frames(screenWindow, 40);
		shot(screenWindow, "achievements");

		step("tap Help");
		tap(screenWindow, 60, 50);
		frames(screenWindow, 30);
		shot(screenWindow, "help");
		step("tap the dialog's bottom-right corner");
		tap(screenWindow, 780, 470);
		frames(screenWindow, 2);
		opened(screen);
		step("close the dialog");
		tap(screenWindow, 795, 158);
		frames(screenWindow, 5);

		step("tap Play on Puzzle Quest's 'Level 5'");
		tap(screenWindow, 360, 397);
		frames(screenWindow, 30);
		shot(screenWindow, "action-dialog");
		step("tap Launch");
		tap(screenWindow, 480, 410);
		frames(screenWindow, 5);
		opened(screen);
		tap(screenWindow, 795, 158);
		frames(screenWindow, 5);

		step("tap Play on Word Rush's 'Install'");
		tap(screenWindow, 580, 267);
		frames(screenWindow, 5);
		opened(screen);

		step("tap Word Rush's icon");
		tap(screenWindow, 580, 126);
		frames(screenWindow, 5);
		opened(screen);

		step("tap the first reward's Claim button");
		tap(screenWindow, 837, 267);
		frames(screenWindow, 1);
		until(() -> server.requests().stream().anyMatch(r -> r.contains("/claimreward/")) ? true : null);
		Thread.sleep(300);
		frames(screenWindow, 30);
		shot(screenWindow, "claimed");
		tap(screenWindow, 795, 158);
		frames(screenWindow, 5);

		step("tap the third reward, claimed already");
		tap(screenWindow, 837, 527);
		frames(screenWindow, 30);
		shot(screenWindow, "already-claimed");
		tap(screenWindow, 795, 158);
		frames(screenWindow, 5);

		step("pause the screen: it draws Loading... until onResume has fetched the achievements again");
		screenController.pause();
		shot(screenWindow, "loading");
		step("resume the screen");
		screenController.resume();
		Thread.sleep(500);
		frames(screenWindow, 5);

		step("tap Close");
		tap(screenWindow, 920, 30);
		frames(screenWindow, 30);
		System.out.println("achievements screen finished: " + screen.isFinishing());

		step("completeAction(\"win_3_games\")");
		sdk.completeAction("win_3_games");
		Thread.sleep(500);
		frames(gameWindow, 40);
		shot(gameWindow, "action-completed");
		step("tap the banner");
		tap(gameWindow, 480, 35);
		frames(gameWindow, 2);
		System.out.println("opened: " + until(() -> shadowOf(game).getNextStartedActivity()).getComponent());

		step("completeAction(\"score\", 1200)");
		sdk.completeAction("score", 1200);
		Thread.sleep(500);
		frames(gameWindow, 2);

		step("getPendingRewards()");
		sdk.getPendingRewards();
		Thread.sleep(500);
		step("getPendingRewards(2, 1)");
		sdk.getPendingRewards(2, 1);
		Thread.sleep(500);
		idle();

		step("showInterstitial()");
		sdk.showInterstitial();
		Thread.sleep(500);
		frames(gameWindow, 5);
		shot(gameWindow, "interstitial");
		step("back press");
		game.onBackPressed();
		frames(gameWindow, 2);
		System.out.println("nGage.onBackPressed() with no interstitial shown: " + sdk.onBackPressed());

		step("showInterstitial(\"main_menu\")");
		sdk.showInterstitial("main_menu");
		Thread.sleep(500);
		frames(gameWindow, 5);
		step("tap its Close button");
		tap(gameWindow, 843, 112);
		frames(gameWindow, 2);
		opened(game);

		step("showIncentedInterstitial()");
		sdk.showIncentedInterstitial();
		Thread.sleep(500);
		frames(gameWindow, 5);
		shot(gameWindow, "incented-interstitial");
		game.onBackPressed();
		frames(gameWindow, 2);

		step("showIncentedInterstitial(\"level_end\")");
		sdk.showIncentedInterstitial("level_end");
		Thread.sleep(500);
		frames(gameWindow, 5);
		step("tap the interstitial");
		tap(gameWindow, 480, 320);
		Thread.sleep(500);
		frames(gameWindow, 2);
		opened(screen);

		System.out.println("device ID: " + sdk.getDeviceID() + ", message: " + sdk.getMessage());
		System.out.println("requests the stand-in saw: " + server.requests().size());
		server.stop();
	}

	static void step(String what) {
		System.out.println("== " + what);
	}

	/** Prints the next activity that the SDK started from the given one. */
	static void opened(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		System.out.println("opened: " + (next == null ? "nothing" : next.getData() != null ? next.getData() : next));
	}

	static void tap(View window, float x, float y) {
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and draws the window, as Android would, n times. */
	static void frames(View window, int n) throws InterruptedException {
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) {
			idle();
			window.draw(canvas);
			Thread.sleep(16);
		}
	}

	static void shot(View window, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/example/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/example/" + name + ".png");
	}

	/** Runs the main looper until next gives a value. */
	static <T> T until(Supplier<T> next) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idle();
			T value = next.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
