/*
 * Checks push registration and push sending against the stub server. runGcmIntent runs the app's
 * intent service on the next started-service intent, which is how registration and unregistration
 * results reach the app here. The first test holds the server so the registration id exists before
 * the environment is ready, then sees it sent after the server is released and revoked on
 * unregistering. The second test checks the bodies of the two push requests.
 */
package com.ea.nimble.pushnotificationgoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ea.nimble.SynergyEnvironment;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import testsupport.App;
import testsupport.WithServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
	private final Application context = RuntimeEnvironment.getApplication();
	@Rule
	public final WithServer synergy = new WithServer();

	/** Runs the intent the GCM client last handed to the app's intent service. */
	private void runGcmIntent()
	{
		// Takes the next queued service intent from the application's shadow and handles it
		// synchronously.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(context).getNextStartedService()).handleIntent();
	}

	@Test
	public void theIdGoesToSynergyOnceTheEnvironmentIsReadyAndUnregisteringRevokesIt()
	{
		// While the server is held, registration completes on the device but the id is not sent.
		synergy.server.hold();
		App.launch();
		runGcmIntent();
		String registrationId = GCMRegistrar.getRegistrationId(context);
		assertTrue(registrationId.length() > 0);
		assertTrue(synergy.server.registrations.isEmpty());

		synergy.server.release();
		App.waitFor(() -> !synergy.server.registrations.isEmpty());
		// The server records the registration id under the user's synergy id.
		assertEquals(Map.of(SynergyEnvironment.getComponent().getSynergyId(), registrationId), synergy.server.registrations);

		// The push service tells the app that it is unregistered, as it does on its own.
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(context.getPackageName())
				.putExtra("unregistered", registrationId));
		// idle delivers the broadcast, which queues a service intent. runGcmIntent then runs it,
		// and the revocation reaches the server.
		App.idle();
		runGcmIntent();
		App.waitFor(() -> synergy.server.registrations.isEmpty());
	}

	@Test
	public void pushesReachSynergyWithTargetMessageTemplateAndOverrides()
	{
		App.launch();
		App.waitFor(() -> SynergyEnvironment.getComponent().isDataAvailable());
		PushNotification.getComponent().sendPushNotificationToUser("2000", "Your turn");
		PushNotification.getComponent().sendPushNotificationTemplate("2000", "INVITE", Map.of("level", "5"), Map.of());
		String toUser = "/m2u/api/android/sendPushNotification";
		String byTemplate = "/m2u/api/android/sendPushNotificationTemplateByUid";
		// The two pushes go to different endpoints, so the wait sums both counts.
		App.waitFor(() -> synergy.server.sent(toUser).size() + synergy.server.sent(byTemplate).size() == 2);

		Map<String, Object> push = synergy.server.sent(toUser).get(0).body;
		assertEquals("2000", push.get("targetUserId"));
		assertEquals("1000", push.get("uid"));
		assertEquals("1001", push.get("sellId"));
		// The message text is paired with language en, and the sender's uid and sellId come from
		// the environment.
		assertEquals(Map.of("message", "Your turn", "language", "en"), push.get("messages"));
		Map<String, Object> template = synergy.server.sent(byTemplate).get(0).body;
		assertEquals("2000", template.get("targetUserId"));
		assertEquals("INVITE", template.get("templateCode"));
		// Template overrides become a list of name and value pairs.
		assertEquals(List.of(Map.of("name", "level", "value", "5")), template.get("overrideValues"));
	}
}
