/*
 * Tests Nimble networking against a local SynergyServer that is started before each launch and
 * stopped after each test. The first test checks that the network status follows Robolectric's
 * connectivity state and that only a real change is broadcast. The others send requests through
 * SynergyNetwork and wait until the callbacks have delivered their handles. They then compare what
 * the server received with the response, error and thread the callback saw.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synergy.SynergyServer;
import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	private SynergyServer server;

	@Before
	public void launch() throws Exception
	{
		App.writeDataFile();
		// Started before launch so the server is already listening when the app starts up.
		server = SynergyServer.start();
		App.launch();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void statusFollowsTheConnectionAndOnlyAChangeIsBroadcast()
	{
		Context context = RuntimeEnvironment.getApplication();
		List<String> heard = new ArrayList<String>();
		App.listen(heard, Network.NOTIFICATION_NETWORK_STATUS_CHANGED);
		assertEquals(Network.Status.OK, Network.getComponent().getStatus());

		// With no active network, both broadcasts lead to status NONE, but only the first is a
		// change.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		App.idle();
		assertEquals(Network.Status.NONE, Network.getComponent().getStatus());
		// Exactly one notification is heard, though two broadcasts were sent.
		assertEquals(List.of("networkStatusChanged=null"), heard);
	}

	@Test
	public void aPreparedRequestIsPostedAsJsonAndAnsweredOnTheMainLooper()
	{
		server.route("/test/echo", r -> Map.of("answer", "yes"));
		// The callback fills in the URL, parameters and body; returning true lets the request be
		// sent.
		SynergyRequest request = new SynergyRequest("/test/echo", IHttpRequest.Method.POST, r -> {
			r.baseUrl = server.url;
			// A space, '&', '=' and a non-ASCII character must reach the server intact, which
			// checks the query encoding.
			r.urlParams = Map.of("q", "a b&c=\u00e9");
			r.jsonData = new HashMap<String, Object>(Map.of("n", 2, "list", List.of("x")));
			return true;
		});
		List<Thread> threads = new ArrayList<Thread>();
		List<SynergyNetworkConnectionHandle> answers = new ArrayList<SynergyNetworkConnectionHandle>();
		SynergyNetwork.getComponent().sendRequest(request, handle -> {
			threads.add(Thread.currentThread());
			answers.add(handle);
		});
		// Blocks until the callback has run, since the request completes on another thread.
		App.waitFor(() -> !answers.isEmpty());

		SynergyServer.Request sent = server.sent("/test/echo").get(0);
		assertEquals("POST", sent.method);
		assertEquals(Map.of("q", "a b&c=\u00e9"), sent.query);
		// The server reports the number as 2.0, so the expected body uses a double.
		assertEquals(Map.of("n", 2.0, "list", List.of("x")), sent.body);
		// The callback runs on the main looper's thread, not on the thread that did the network
		// work.
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
		assertNull(answers.get(0).getResponse().getError());
		assertEquals(200, answers.get(0).getResponse().getHttpResponse().getStatusCode());
		assertEquals("yes", answers.get(0).getResponse().getJsonData().get("answer"));
	}

	@Test
	public void failuresAnswerWithAnErrorAndTheStatusOrCause() throws Exception
	{
		SynergyServer down = SynergyServer.start();
		// A server that was started and then stopped leaves a URL with nothing listening on it.
		down.stop();
		// This route answers 200 with a JSON list instead of an object; the loop below expects
		// that to be an error with no JSON data.
		server.route("/test/list", r -> List.of(1));
		Map<String, SynergyResponse> answers = new HashMap<String, SynergyResponse>();
		SynergyNetworkConnectionCallback callback = handle -> answers.put(handle.getRequest().api, handle.getResponse());
		SynergyNetwork network = SynergyNetwork.getComponent();
		network.sendGetRequest(server.url, "/test/missing", null, callback);
		network.sendGetRequest(server.url, "/test/list", null, callback);
		network.sendGetRequest(down.url, "/test/down", null, callback);
		// A null base URL gives INVALID_ARGUMENT.
		network.sendGetRequest(null, "/test/nobase", null, callback);
		// Its callback returns false, so nothing is sent, yet the callback still answers; that is
		// why five answers are awaited.
		network.sendRequest(new SynergyRequest("/test/unprepared", IHttpRequest.Method.GET, r -> {
			r.baseUrl = server.url;
			return false;
		}), callback);
		App.waitFor(() -> answers.size() == 5);

		assertEquals(404, answers.get("/test/missing").getHttpResponse().getStatusCode());
		assertEquals(200, answers.get("/test/list").getHttpResponse().getStatusCode());
		// A failed connection reports status 0 and keeps the IOException as the error's cause.
		assertEquals(0, answers.get("/test/down").getHttpResponse().getStatusCode());
		assertTrue(answers.get("/test/down").getError().getCause() instanceof IOException);
		assertEquals(Error.Code.INVALID_ARGUMENT.intValue(), ((Error) answers.get("/test/nobase").getError()).getCode());
		// Every one of the five answers must carry a Nimble Error and no JSON data.
		for (SynergyResponse response : answers.values())
		{
			assertTrue(response.getError() instanceof Error);
			assertNull(response.getJsonData());
		}
		assertTrue(server.sent("/test/unprepared").isEmpty());
	}
}
