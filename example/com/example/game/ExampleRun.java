package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.drarelin.ngage.nGage;
import com.drarelin.ngage.nGageActivity;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.EngageServer;

/**
 * Runs the example game under Robolectric, which does the host's part (Android's) and no more:
 * the server stand-in on stubs/data, the game in a 960x640 landscape screen, the nGageActivity that
 * the SDK asks for, and the main looper and window frames that drive the SDK's views. Between
 * them it calls, as the game would, showAchievements(), completeAction(...), getPendingRewards()
 * and showInterstitial(). The game prints its callbacks, the stand-in each request it sees, and
 * this writes a PNG of the achievements screen, the completed-action banner and the interstitial
 * under target/example/.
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

		ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		View gameWindow = game.getWindow().getDecorView();
		nGage sdk = nGage.getInstance();
		// the launch action's banner slides in, stays 6 s and slides out
		frames(gameWindow, 7500);

		sdk.showAchievements();
		frames(gameWindow, 1000);
		Intent intent = shadowOf(game).getNextStartedActivity();
		View screenWindow = Robolectric.buildActivity(nGageActivity.class, intent).setup().get().getWindow().getDecorView();
		frames(screenWindow, 1000);
		shot(screenWindow, "achievements");

		sdk.completeAction("win_3_games");
		frames(gameWindow, 1500);
		shot(gameWindow, "action-completed");

		sdk.getPendingRewards();
		// the banner goes before the interstitial shows
		frames(gameWindow, 6000);
		sdk.showInterstitial();
		frames(gameWindow, 1500);
		shot(gameWindow, "interstitial");

		System.out.println("requests the stand-in saw: " + server.requests().size());
		server.stop();
	}

	/** Runs the main looper and draws the window at about 60 frames a second, as Android would. */
	static void frames(View window, long millis) throws InterruptedException {
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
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
}
