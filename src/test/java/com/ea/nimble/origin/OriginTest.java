/*
 * Exercises the overlay component that hosts a web page in a WebView over the game. The page side
 * is driven through App.page(), the NativeBridge the page calls into. Tests launch the overlay,
 * send INITIALISATION_SUCCESSFUL to make it ready, then call bridge methods. They check which
 * frame holds the WebView, the script last loaded into the page (read through App.pageUrl()), the
 * stored login state and the broadcasts. Broadcast lists are read after App.idle so that queued
 * broadcasts have been delivered.
 */
package com.ea.nimble.origin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ea.game.madden.MaddenMainActivity;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.Utility;
import com.lansarix.NativeBridge;
import com.lansarix.OriginLibrary;
import com.lansarix.api.ViewMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import testsupport.App;
import testsupport.WithServer;

@RunWith(RobolectricTestRunner.class)
public class OriginTest
{
	/**
	 * Reply the bridge methods give on success; failures start with status error instead.
	 */
	private static final String OK = "{\"status\":\"ok\"}";

	@Rule
	public final WithServer synergy = new WithServer();

	/**
	 * The receiver fills the returned list as broadcasts arrive, so callers read it only after
	 * App.idle.
	 */
	private static List<Intent> broadcasts(String name)
	{
		final List<Intent> received = new ArrayList<Intent>();
		Utility.registerReceiver(name, new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		});
		return received;
	}

	private static Origin launchInitialised()
	{
		// Initialisation is signalled from the page side, and idle lets the ready state and its
		// broadcasts settle.
		App.launchOverlay();
		App.page().eventNotification("INITIALISATION_SUCCESSFUL", "{}");
		App.idle();
		return Origin.getComponent();
	}

	private static void assertRoute(String page)
	{
		// Passes when the page's last script routes to the given page; on failure the message
		// shows that script.
		assertTrue(App.pageUrl(), App.pageUrl().contains("var response = O.Public.Route.set(\"" + page + "\");"));
	}

	@Test
	public void theBootstrapLoadsAndInitialisationRunsTheDeferredViewAndPages() throws Exception
	{
		// A stored loader URL overrides the one the page reads. The server endpoint is built from
		// the environment's server URL plus /origin/server/.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("NimbleCustomizedOriginMSApplicationLoaderUrl", "http://127.0.0.1/loader/").commit();
		MaddenMainActivity activity = App.launchOverlay().get();
		Origin origin = Origin.getComponent();
		OriginLibrary overlay = App.overlay();
		NativeBridge page = App.page();
		// Opening and closing the asset checks that bootstrap.html is packaged with the app.
		activity.getAssets().open("bootstrap.html").close();
		assertEquals("http://127.0.0.1/loader/", page.getApplicationLoaderUrl());
		assertEquals(synergy.server.url + "/origin/server/", page.getServerEndpointUrl());

		// The view and page asked for before initialisation are deferred: the component is not
		// ready and stays hidden. Once initialisation succeeds, it expands with the WebView inside
		// and routes to redemption.
		List<Intent> initialised = broadcasts(Origin.NOTIFICATION_INITIALIZE);
		origin.showView(Origin.UI_STRIP);
		origin.showPageById(Origin.PAGE_REDEMPTION);
		assertFalse(origin.isOriginReady());
		assertEquals(Origin.UI_HIDDEN, origin.getCurrentMode());

		page.eventNotification("INITIALISATION_SUCCESSFUL", "{}");
		App.idle();
		assertTrue(origin.isOriginReady());
		assertEquals("1", initialised.get(0).getStringExtra(Origin.USER_INFO_RESULT));
		assertEquals(Origin.UI_EXPAND, origin.getCurrentMode());
		assertSame(origin.getView(Origin.UI_EXPAND), overlay.getWebView().getParent());
		assertRoute("redemption");

		// Page ids 0 to 3 map in order to these routes. An unknown id such as 7 logs an error and
		// leaves the route at redemption.
		String[] pages = { "login", "login/origin", "friends", "redemption" };
		for (int id = 0; id < pages.length; id++)
		{
			origin.showPageById(id);
			assertRoute(pages[id]);
		}
		origin.showPageById(7);
		assertRoute("redemption");
		assertEquals("Unknown page id 7", ShadowLog.getLogsForTag("Nimble").get(ShadowLog.getLogsForTag("Nimble").size() - 1).msg);
	}

	@Test
	public void appModeMovesTheWebViewBetweenFramesAndAnnouncesTheChangeAndFocusReachesThePage()
	{
		Origin origin = launchInitialised();
		OriginLibrary overlay = App.overlay();
		NativeBridge page = App.page();
		List<Intent> changes = broadcasts(Origin.NOTIFICATION_MODE_CHANGE);

		// Each mode attaches the WebView to a frame. logo uses the overlay's logo element,
		// discoveryStrip uses UI_STRIP, fullscreen uses UI_EXPAND and empties the strip, and
		// hidden detaches it. An unknown mode returns an error and the mode stays UI_HIDDEN.
		assertEquals(OK, page.setOriginAppMode("logo"));
		assertSame(overlay.getViewElement(ViewMode.LOGO), overlay.getWebView().getParent());
		assertEquals(OK, page.setOriginAppMode("discoveryStrip"));
		assertSame(origin.getView(Origin.UI_STRIP), overlay.getWebView().getParent());
		assertEquals("discoveryStrip", page.getOriginAppMode());
		assertEquals(OK, page.setOriginAppMode("fullscreen"));
		assertSame(origin.getView(Origin.UI_EXPAND), overlay.getWebView().getParent());
		assertEquals(0, ((android.view.ViewGroup) origin.getView(Origin.UI_STRIP)).getChildCount());
		assertEquals(OK, page.setOriginAppMode("hidden"));
		assertNull(overlay.getWebView().getParent());
		assertTrue(page.setOriginAppMode("sideways").startsWith("{\"status\":\"error\""));
		assertEquals(Origin.UI_HIDDEN, origin.getCurrentMode());

		// A loss of window focus is passed to the page as a focus-changed script.
		MaddenMainActivity.instance.onWindowFocusChanged(false);
		assertTrue(App.pageUrl().contains("var response = O.Public.UI.Focus.changed(false);"));

		App.idle();
		// The four accepted modes broadcast in order: logo -1, discoveryStrip 2, fullscreen 3,
		// hidden 0. The rejected mode adds nothing.
		assertEquals(4, changes.size());
		String[] modes = { "-1", "2", "3", "0" };
		for (int i = 0; i < modes.length; i++)
		{
			assertEquals(modes[i], changes.get(i).getStringExtra(Origin.USER_INFO_MODE));
		}
	}

	@Test
	public void storedLoginStateOutlivesALaunchAndSetsTheLoginStatus()
	{
		ActivityController<MaddenMainActivity> first = App.launchOverlay();
		Origin origin = Origin.getComponent();
		assertEquals(Origin.LoginStatus.ANONYMOUS, origin.getLoginStatus());
		List<Intent> updates = broadcasts(Origin.NOTIFICATION_LOGIN_STATE_UPDATE);

		// An update stores the token, moves the status to LIVE_USER and broadcasts status live.
		assertEquals(OK, App.page().storeLoginState(
				"{\"origin\":{\"storageMode\":\"update\",\"accessToken\":\"tok\",\"network\":\"origin\",\"personaId\":\"7\"}}"));
		assertEquals(Origin.LoginStatus.LIVE_USER, origin.getLoginStatus());
		App.idle();
		assertEquals("live", updates.get(0).getStringExtra("status"));

		// After a relaunch the stored login is read back with its token and persona, and the
		// status starts as AUTO_LOGGING_IN.
		App.quit(first);
		App.launch();
		origin = Origin.getComponent();
		assertEquals(Origin.LoginStatus.AUTO_LOGGING_IN, origin.getLoginStatus());
		LoginDetails login = origin.getAuthentications().get("origin");
		assertEquals("tok", login.getAccessToken());
		assertEquals("7", login.getPersonaId());

		// logout applies to origin, but the unknown mode keep fails for other, and the reply lists
		// failures per provider. The login is removed, and the provider is reported as logged out.
		String refused = App.page().storeLoginState("{\"origin\":{\"storageMode\":\"logout\"},\"other\":{\"storageMode\":\"keep\"}}");
		assertTrue(refused, refused.contains("\"failures\":{\"other\":\"Unknown storage mode: keep\"}"));
		assertEquals(Origin.LoginStatus.ANONYMOUS, origin.getLoginStatus());
		assertTrue(origin.getAuthentications().isEmpty());
		assertEquals("{\"origin\":{\"type\":\"origin\",\"loggedIn\":false}}", App.page().getAuthorisedProviders());
	}

	@Test
	public void pushesFromThePageUpdateFriendsAndBadgeCountWithBroadcasts()
	{
		Origin origin = launchInitialised();
		List<Intent> friendUpdates = broadcasts(Origin.NOTIFICATION_FRIEND_LIST_UPDATE);
		List<Intent> badgeUpdates = broadcasts(Origin.NOTIFICATION_LOGO_BADGE_COUNT_UPDATE);

		// A friend push fills the friend list. Two identical badge pushes set the count to 3 and
		// leave a single badge broadcast; the push is logged under Origin_NC.
		App.page().eventNotification("FRIEND_LIST_PUSH", "[{\"network\":\"origin\",\"displayName\":\"Ann\"}]");
		assertEquals("Ann", origin.getFriendList().get(0).getDisplayName());
		App.page().eventNotification("LOGO_BADGE_COUNT_PUSH", "{\"badgeTotal\":3}");
		App.page().eventNotification("LOGO_BADGE_COUNT_PUSH", "{\"badgeTotal\":3}");
		assertEquals(3, origin.getLogoBadgeCount());
		assertTrue(ShadowLog.getLogsForTag("Origin_NC").stream().anyMatch(log -> log.msg.equals("notification BADGE_COUNT_UPDATED: {\"badgeTotal\":3}")));

		App.idle();
		assertEquals(1, friendUpdates.size());
		assertEquals(1, badgeUpdates.size());
		assertEquals("3", badgeUpdates.get(0).getStringExtra("badgeTotal"));
	}

	@Test
	public void afterABackgroundSpellEnvironmentChangesStillReloadTheBootstrapUntilTheOverlayIsDestroyed()
	{
		ActivityController<MaddenMainActivity> app = App.launchOverlay();
		// After a background round trip, a data-changed broadcast still reloads the bootstrap with
		// the newly stored loader URL.
		app.pause().stop().restart().start().resume();
		App.idle();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("NimbleCustomizedOriginMSApplicationLoaderUrl", "http://127.0.0.1/other/").commit();
		Utility.sendBroadcast(SynergyEnvironment.NOTIFICATION_STARTUP_ENVIRONMENT_DATA_CHANGED, null);
		App.idle();
		assertEquals("http://127.0.0.1/other/", App.page().getApplicationLoaderUrl());

		// After the overlay is destroyed, a network-status broadcast is delivered; the test only
		// requires that handling it does not throw.
		App.overlay().destroy();
		Utility.sendBroadcast("nimble.notification.networkStatusChanged", null);
		App.idle();
	}

	@Test
	public void telemetryFromThePageReachesTrackingOneEventPerTypedEntry()
	{
		launchInitialised();
		// Two entries are sent. The server gets one tracking event, whose parameters hold the
		// first entry's type and its key 01 only.
		assertEquals(OK, App.page().sendTelemetry("[{\"type\":5,\"valueType01\":2,\"value01\":\"abc\",\"valueType02\":0,"
				+ "\"value02\":\"x\",\"valueType03\":1,\"value03\":\"\"},{\"type\":0,\"valueType01\":1,\"value01\":\"y\"}]"));
		App.waitFor(() -> synergy.server.sent("/tracking/api/event").size() == 1);
		assertEquals(Map.of("eventType", "5", "keyType01", "2", "keyValue01", "abc"), synergy.server.sent("/tracking/api/event").get(0).body.get("parameters"));
	}

	@Test
	public void aChangeOfTheDevicesLanguageReachesThePage()
	{
		launchInitialised();
		Locale english = Locale.getDefault();
		try
		{
			// The default locale is switched and the locale broadcast sent; finally restores the
			// locale so later tests keep it.
			Locale.setDefault(Locale.GERMANY);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
			App.idle();
			assertTrue(App.pageUrl(), App.pageUrl().contains("O.Public.Language.set(\"de\")"));
		}
		finally
		{
			Locale.setDefault(english);
		}
	}

	@Test
	public void loginStatusReadsBackFromItsText()
	{
		// Every status survives a round trip through toString and fromString, and null reads as
		// ANONYMOUS.
		for (Origin.LoginStatus status : Origin.LoginStatus.values())
		{
			assertEquals(status, Origin.LoginStatus.fromString(status.toString()));
		}
		assertEquals(Origin.LoginStatus.ANONYMOUS, Origin.LoginStatus.fromString(null));
	}
}
