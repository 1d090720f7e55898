/*
 * Tests for sdk.api.fetchAchievements without a launch. A good answer fills apps, actions and
 * rewards and leaves statusMessage null, while too many apps or too many actions set statusMessage
 * instead.
 */
package com.drarelin.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EngageClientTest extends SdkTestBase {

	@Test
	public void fetchAchievementsParsesAppsActionsAndRewards() {
		sdk.api.fetchAchievements();

		assertNull(sdk.api.statusMessage);
		assertEquals(3, sdk.api.apps.length);
		assertEquals("Word Rush", sdk.api.apps[2].name);
		assertEquals("amazon", sdk.api.apps[2].platform);
		assertEquals(3, sdk.api.apps[2].actions.length);
		assertEquals("Spell 10", sdk.api.apps[2].actions[1].customActionName);
		assertEquals(4, sdk.api.apps[2].actions[1].countCurrent);
		assertEquals(3, sdk.api.rewards.length);
		assertEquals(250, sdk.api.rewards[1].currencyAmount);
		assertEquals(1, sdk.api.rewards[2].claimed);
	}

	@Test
	public void fiveAppsAreRejected() throws Exception {
		JSONObject result = result("getachievements");
		JSONArray apps = result.getJSONArray("apps");
		// Adding copies of apps 1 and 2 to the three stubbed apps gives five.
		apps.put(apps.get(1)).put(apps.get(2));
		answer("getachievements", result.toString());

		sdk.api.fetchAchievements();

		assertEquals("Invalid number of Apps. # of Apps=5", sdk.api.statusMessage);
	}

	@Test
	public void aRefetchWithFourActionsIsRejected() throws Exception {
		// The first fetch, with three actions, passes; the refetch sees four actions on App 1
		// after one is duplicated.
		sdk.api.fetchAchievements();
		JSONObject result = result("getachievements");
		JSONArray actions = result.getJSONArray("apps").getJSONObject(0).getJSONArray("actions");
		actions.put(actions.get(0));
		answer("getachievements", result.toString());

		sdk.api.fetchAchievements();

		assertEquals("Invalid number of actions for App 1", sdk.api.statusMessage);
	}
}
