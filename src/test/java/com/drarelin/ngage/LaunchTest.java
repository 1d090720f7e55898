/*
 * Tests for what onCreate does at launch. A first run sends create and stores a marker in the
 * activity's preferences, a later run sends login, and in either case the launch action is
 * completed. Listeners are set before each launch, so the dialog callbacks are recorded in heard.
 */
package com.drarelin.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends SdkTestBase {

	@Before
	public void quietLaunchAction() throws Exception {
		answer("completeaction", "{\"show_action_completed\":0}");
		listen();
	}

	@Test
	public void firstLaunchCreatesTheUser() throws Exception {
		launch();

		assertEquals(1, requests("create").size());
		assertTrue(requests("create").get(0).contains("/api_key/key-1/identifier/" + sdk.openUdid + "/"));
		assertTrue(requests("create").get(0).contains("/android_id/1"));
		// Builds the expected ip_address segment from the first non-loopback IPv4 address on this
		// machine; with none it stays empty, and endsWith holds trivially.
		String ip = "";
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress addr : Collections.list(intf.getInetAddresses()))
				if (ip.isEmpty() && !addr.isLoopbackAddress() && addr instanceof Inet4Address)
					ip = "/ip_address/" + addr.getHostAddress();
		assertTrue(requests("create").get(0).endsWith(ip));
		assertTrue(requests("login").isEmpty());
		assertEquals("usercreated", game.getPreferences(Context.MODE_PRIVATE).getString("DT_api_key", ""));
		assertNull(sdk.api.statusMessage);
		assertEquals(3, sdk.api.apps.length);
		assertTrue(heard.contains("willDialogShow true"));
		assertTrue(requests("completeaction").get(0).endsWith("/action_name/launch"));
	}

	@Test
	public void laterLaunchesLogIn() {
		// Storing usercreated under DT_api_key beforehand makes the launch log in instead of
		// creating a user.
		game.getPreferences(Context.MODE_PRIVATE).edit().putString("DT_api_key", "usercreated").commit();

		launch();

		assertEquals(1, requests("login").size());
		assertTrue(requests("create").isEmpty());
		assertNotNull(sdk.api.apps);
	}

	@Test
	public void launchWithNoAppsStillCompletesTheLaunchAction() throws Exception {
		// An empty apps array sets an error, yet the launch action is still sent.
		answer("create", result("create").put("apps", new JSONArray()).toString());

		launch();

		assertEquals("Invalid number of Apps. # of Apps=0", sdk.api.statusMessage);
		assertTrue(requests("completeaction").get(0).endsWith("/action_name/launch"));
	}

	@Test
	public void unknownKeyIsReported() throws Exception {
		answer("create", "{\"success\":0,\"prompt\":404}");

		launch();

		assertEquals("App/API key not found.", sdk.api.statusMessage);
		assertTrue(heard.contains("dialogDetails 404 App/API key not found."));
		assertTrue(heard.contains("willDialogShow false"));
	}

	@Test
	public void secondOnCreateIsIgnored() {
		launch();
		heard.clear();

		// A second onCreate with another activity and key keeps appId and the single create, and
		// only repeats willDialogShow true.
		sdk.onCreate(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "key-2");

		assertEquals("key-1", sdk.appId);
		assertEquals(1, requests("create").size());
		assertEquals("[willDialogShow true]", heard.toString());
	}
}
