package com.drarelin.ngage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.EngageServer;

/**
 * Each test gets the server stand-in on a copy of stubs/data, the SDK pointed at it, a fresh
 * nGage instance and a plain host Activity in a 960x640 landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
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

	/** The game's launch: onCreate, then the end of its setup thread. */
	void launch() {
		sdk.onCreate(game, "key-1");
		waitFor(() -> sdk.ready);
	}

	/** Makes the stand-in answer endpoint with {"result": result}. */
	void answer(String endpoint, String result) throws Exception {
		Files.write(data.resolve(endpoint + ".json"), ("{\"result\":" + result + "}").getBytes());
	}

	String sample(String endpoint) throws Exception {
		return new String(Files.readAllBytes(data.resolve(endpoint + ".json")));
	}

	/** The paths of the requests that the stand-in saw for an endpoint. */
	List<String> requests(String endpoint) {
		return server.requests().stream().filter(r -> r.startsWith("GET /engage/" + endpoint + "/"))
				.collect(Collectors.toList());
	}

	/** Runs the main looper, as Android would, until done holds. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
