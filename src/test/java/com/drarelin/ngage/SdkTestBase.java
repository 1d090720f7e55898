package com.drarelin.ngage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.EngageServer;

/**
 * Each test gets the server stand-in on a copy of stubs/data, the SDK pointed at it, a fresh
 * nGage instance and a plain host Activity in a 960x640 landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SdkTestBase {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	Path data;
	EngageServer server;
	Activity game;
	nGage sdk;

	@Before
	public void startServer() throws Exception {
		data = tmp.getRoot().toPath();
		try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(f))
					Files.copy(f, Files.createDirectories(data.resolve(Paths.get("stubs/data").relativize(f)).getParent()).resolve(f.getFileName()));
		}
		server = new EngageServer(data);
		System.setProperty("ngage.base_url", server.url());
		nGage.instance = null;
		game = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = nGage.getInstance();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** What the game's listeners heard. */
	final List<String> heard = java.util.Collections.synchronizedList(new ArrayList<>());

	/** Sets the game's listeners, as a game does before onCreate. */
	void listen() {
		sdk.setDialogListener(new nGageDialogListener() {
			public void willDialogShow(boolean shown) {
				heard.add("willDialogShow " + shown);
			}

			public void dialogDetails(int event, String data) {
				heard.add("dialogDetails " + event + " " + data);
			}
		});
		sdk.setRewardListener((amount, token) -> heard.add("reward " + amount + " " + token));
		sdk.setInterstitialListener((shown, message) -> heard.add("interstitial " + shown + " " + message));
	}

	/** The game's launch: onCreate, then the end of its setup thread. */
	void launch() {
		sdk.onCreate(game, "key-1");
		waitFor(() -> sdk.ready);
	}

	/** Makes the stand-in answer endpoint with {"result": result}. */
	void answer(String endpoint, String result) throws Exception {
		Files.write(data.resolve(endpoint + ".json"), ("{\"result\":" + result + "}").getBytes());
	}

	/** The result that the stand-in answers for an endpoint now. */
	JSONObject result(String endpoint) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(data.resolve(endpoint + ".json")))).getJSONObject("result");
	}

	/** The paths of the requests that the stand-in saw for an endpoint. */
	List<String> requests(String endpoint) {
		return server.requests().stream().filter(r -> r.startsWith("GET /engage/" + endpoint + "/"))
				.collect(Collectors.toList());
	}

	/** Runs the main looper and draws one frame of the view's window; gives the texts drawn. */
	static List<String> frame(View view) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		view.getRootView().draw(new Canvas(Bitmap.createBitmap(960, 640, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	static void touch(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that the SDK starts from its current activity. */
	Intent waitForStart() {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(sdk.currentActivity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Runs the main looper, as Android would, until done holds. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			pause(5);
		}
	}
}
