/*
 * Drives NativeBridge, the object the overlay's page calls as nativeBridge, with the app launched
 * in Robolectric against a per-test server. Calls that answer at once return a JSON status string.
 * Calls that answer later do so by loading a javascript: URL that calls the named page function,
 * so those tests read App.pageUrl after idling the main looper. Side effects on the device are
 * read back through Robolectric shadows: started activities, sent SMS, dialogs and log lines.
 */
package com.lansarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.webkit.SslErrorHandler;

import com.ea.game.madden.MaddenMainActivity;
import com.ea.nimble.NimbleConfiguration;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.origin.Origin;
import com.lansarix.api.OriginConfiguration;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.factory.WebViewFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.App;
import testsupport.WithServer;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest
{
	private static final String OK = "{\"status\":\"ok\"}";
	/**
	 * Deliberately has no closing brace, so startsWith matches any error answer whatever data
	 * follows the status.
	 */
	private static final String ERROR = "{\"status\":\"error\"";

	/** The device's contacts: Ann with an e-mail address, Bob with a phone number, Cy with neither. */
	public static class Contacts extends ContentProvider
	{
		/**
		 * Answers by path only; a data query expects the contact id as its first selection
		 * argument and fills a row only for id 1 on the e-mail path and id 2 on the phone path.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			if (uri.getPath().equals("/contacts"))
			{
				MatrixCursor contacts = new MatrixCursor(new String[] { "_id", "display_name" });
				contacts.addRow(new Object[] { "1", "Ann" });
				contacts.addRow(new Object[] { "2", "Bob" });
				contacts.addRow(new Object[] { "3", "Cy" });
				return contacts;
			}
			// Any other path, and any other id, gets an empty single-column cursor, which is how
			// Cy ends up with neither address.
			MatrixCursor data = new MatrixCursor(new String[] { "data1" });
			if (uri.getPath().equals("/data/emails") && args[0].equals("1")) data.addRow(new Object[] { "ann@example.com" });
			if (uri.getPath().equals("/data/phones") && args[0].equals("2")) data.addRow(new Object[] { "555-0100" });
			return data;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Each test gets a fresh server and data file before it launches the app, because the rule's
	 * before step runs ahead of the test body.
	 */
	@Rule
	public final WithServer synergy = new WithServer();

	@Test
	public void deviceInfoAndContactsComeFromTheDevice()
	{
		App.launchOverlay();
		String info = App.page().getDeviceInfo();
		assertTrue(info, info.startsWith("{\"status\":\"ok\",\"data\":{"));
		assertTrue(info, info.contains("\"device.os.type\":\"android\""));
		assertTrue(info, info.contains("\"origin.application.id\":\"1001\""));
		assertTrue(info, info.contains("\"device.locale\":\"en-US\""));
		// Compared with the live component rather than a fixed number, since the server hands out
		// uids in order of first sight of each hardware id.
		assertTrue(info, info.contains("\"synergy.id\":\"" + SynergyEnvironment.getComponent().getSynergyId() + "\""));

		// Registered only after the device info is read, under the contacts authority, so that
		// getContacts reads these three rows.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Cy, who has no e-mail address and no phone number, is left out, and a contact keeps an
		// empty array for what it lacks.
		assertEquals("{\"status\":\"ok\",\"data\":{\"contacts\":[{\"name\":\"Ann\",\"emails\":[\"ann@example.com\"],\"phoneNumbers\":[]},"
				+ "{\"name\":\"Bob\",\"emails\":[],\"phoneNumbers\":[\"555-0100\"]}]}}", App.page().getContacts());
	}

	@Test
	public void theBrowserOpensWebAddressesAndAGameStartsOrFallsBackToTheStore()
	{
		MaddenMainActivity activity = App.launchOverlay().get();
		ShadowActivity started = shadowOf(activity);
		NativeBridge page = App.page();
		assertEquals(OK, page.launchBrowser("https://example.com/a"));
		assertEquals(Uri.parse("https://example.com/a"), started.getNextStartedActivity().getData());
		assertEquals(OK, page.launchAppStore("http://example.com/b"));
		assertEquals(Uri.parse("http://example.com/b"), started.getNextStartedActivity().getData());
		// A market: address is refused with an error and starts nothing, whereas the http and
		// https addresses above each start one activity.
		assertTrue(page.launchBrowser("market://details?id=x").startsWith(ERROR));
		assertNull(started.getNextStartedActivity());

		ComponentName game = new ComponentName("com.other.game", "com.other.game.Main");
		// The game is made installed and given a launcher filter, so the bridge can resolve its
		// main activity; com.missing stays uninstalled.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
		// The empty entry and the missing package are skipped and the first installed one is
		// started; the store address is then not used.
		assertEquals(OK, page.launchGame("[\"\",\"com.missing\",\"com.other.game\"]", "https://store.example/game"));
		assertEquals(game, started.getNextStartedActivity().getComponent());
		// An entry in package/.Class form resolves to the same component, and no store address is
		// needed when it is found.
		assertEquals(OK, page.launchGame("[\"com.other.game/.Main\"]", null));
		assertEquals(game, started.getNextStartedActivity().getComponent());
		assertEquals(OK, page.launchGame("[\"com.missing\"]", "https://store.example/game"));
		assertEquals(Uri.parse("https://store.example/game"), started.getNextStartedActivity().getData());
		assertTrue(page.launchGame("[\"com.missing\"]", null).startsWith(ERROR));
	}

	@Test
	public void messagesGoByEmailSmsAndFacebookAndNeedARecipientAndAMessage() throws Exception
	{
		MaddenMainActivity activity = App.launchOverlay().get();
		NativeBridge page = App.page();
		page.sendMessage("mailed", "email", "ann@example.com", "Hi", "Come play");
		// E-mail goes through a chooser, so the mail itself is the intent carried inside the
		// started one.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Come play", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The e-mail callback fires at once with ok, before the user has actually sent anything.
		assertEquals("javascript:mailed(" + OK + ")", App.pageUrl());

		page.sendMessage("texted", "sms", "555-0100", null, "Come play");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("555-0100", sms.getDestinationAddress());
		assertEquals("Come play", sms.getText());
		// The SMS answer waits for the sent PendingIntent; the test fires it with RESULT_OK and
		// idles so the result reaches the page.
		sms.getSentIntent().send(activity, Activity.RESULT_OK, null);
		App.idle();
		assertEquals("javascript:texted(" + OK + ")", App.pageUrl());
		page.sendMessage("texted", "sms", "555-0100", null, "Again");
		// A radio-off result is reported to the same callback as an error whose message says the
		// radio is off.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(activity, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		App.idle();
		assertTrue(App.pageUrl(), App.pageUrl().startsWith("javascript:texted(" + ERROR) && App.pageUrl().contains("is off"));

		page.sendMessage("invited", "fb.install", "123", "Title", "Come play");
		// Dismissing the invite dialog counts as a user cancel, reported as error code 1.
		ShadowDialog.getLatestDialog().dismiss();
		App.idle();
		assertEquals("javascript:invited({\"status\":\"error\",\"data\":{\"code\":1,\"message\":\"Cancelled by user\"}})", App.pageUrl());

		// A missing recipient or message is refused through the callback rather than by a return
		// value.
		page.sendMessage("refused", "sms", null, null, "Come play");
		assertTrue(App.pageUrl().contains("A recipient must be supplied"));
		page.sendMessage("refused", "email", "ann@example.com", "Hi", null);
		assertTrue(App.pageUrl().contains("A message must be supplied"));
	}

	@Test
	public void facebookSignInEndsCancelledAndAnUnknownTypeIsRefused()
	{
		App.launchOverlay();
		// The permission list holds a blank entry between commas; sign-in still runs to its end
		// and is reported as a cancel with code 1.
		App.page().authenticate("signedIn", "facebook", "email, ,user_friends");
		App.idle();
		assertEquals("javascript:signedIn({\"status\":\"error\",\"data\":{\"code\":1,\"message\":\"Cancelled by user\"}})", App.pageUrl());
		App.page().authenticate("signedIn", "pigeon", null);
		assertTrue(App.pageUrl(), App.pageUrl().startsWith("javascript:signedIn(" + ERROR) && App.pageUrl().contains("Unsupported authentication type"));
	}

	@Test
	public void aFacebookLogoutForgetsTheKeptTokenAndAnInvalidCertificateIsRefused()
	{
		App.launchOverlay();
		// The update storage mode keeps the token both in FacebookBridge and in the login-state
		// cache under the key facebook; logout must clear both.
		App.page().storeLoginState("{\"facebook\":{\"storageMode\":\"update\",\"accessToken\":\"tok\",\"network\":\"facebook\"}}");
		FacebookBridge facebook = App.overlay().getFacebookBridge();
		assertEquals("tok", facebook.getAuthenticateData().getAccessToken());
		facebook.logout();
		assertNull(facebook.getAuthenticateData());
		assertNull(App.overlay().getLoginStateManager().getCachedData("facebook"));

		SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
		// With true, an SSL error must cancel rather than proceed, even when no error object is
		// given.
		new WebViewFactory(new LoggerFactory()).createWebViewClientForInternalLinks(true).onReceivedSslError(App.overlay().getWebView(), handler, null);
		assertFalse(shadowOf(handler).wasProceedCalled());
	}

	@Test
	public void eachServerConfigurationHasItsOwnLoaderAndEndpoint()
	{
		OriginConfiguration integration = OriginConfigurationFactory.createForNimbleConfiguration(NimbleConfiguration.INTEGRATION);
		assertEquals("https://int.service.example/loader/mobile/android/", integration.getApplicationLoaderUrl());
		assertEquals("https://int.service.example/api/", integration.getServerEndpointUrl());
	}

	/**
	 * Each call into the page defines a callId of the form _CB$ followed by digits; the test takes
	 * the last one so it can answer exactly that call.
	 */
	private static String lastCallId()
	{
		Matcher call = Pattern.compile("var callId = \"(_CB\\$\\d+)\"").matcher(App.pageUrl());
		assertTrue(App.pageUrl(), call.find());
		return call.group(1);
	}

	@Test
	public void thePageAnswersACallThroughCallbackAndAThrowThroughException()
	{
		App.launchOverlay();
		NativeBridge page = App.page();
		// After this event the overlay asks the page for the friend list, so the last loaded URL
		// is that request and the list stays null until it is answered.
		page.eventNotification("INITIALISATION_SUCCESSFUL", "{}");
		Origin origin = Origin.getComponent();

		assertNull(origin.getFriendList());
		assertTrue(App.pageUrl().contains("var response = O.Public.User.Friends.get();"));
		String callId = lastCallId();
		assertEquals(OK, page._callback(callId, "[{\"displayName\":\"Bo\"}]"));
		assertEquals("Bo", origin.getFriendList().get(0).getDisplayName());
		// A call id is answered only once; a second answer with the same id is refused as an
		// invalid callback.
		assertTrue(page._callback(callId, "[]").contains("Invalid callback"));

		App.overlay().refreshFriendsList();
		callId = lastCallId();
		// An exception of the form type:json is logged with the JSON read as a map, and it uses up
		// the call id just as a callback does.
		assertEquals(OK, page._exception(callId, "object:{\"message\":\"boom\"}"));
		assertEquals("Failed to load friends due to thrown JS exception: {message=boom}",
				ShadowLog.getLogsForTag("OriginLibrary").get(ShadowLog.getLogsForTag("OriginLibrary").size() - 1).msg);
		assertTrue(page._exception(callId, "undefined:").contains("Invalid callback"));
		App.overlay().refreshFriendsList();
		assertTrue(page._callback(lastCallId(), "{").contains("Could not parse"));
		assertTrue(ShadowLog.getLogsForTag("OriginLibrary").get(ShadowLog.getLogsForTag("OriginLibrary").size() - 1).msg
				.contains("Expected BEGIN_ARRAY"));
		assertEquals("Bo", origin.getFriendList().get(0).getDisplayName());
	}
}
