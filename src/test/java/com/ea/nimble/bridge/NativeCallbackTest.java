/*
 * Checks that NativeCallback passes broadcasts, network events and store transactions on to the
 * engine. Engine shadows NativeCallback and records each nativeCallback call as a list of the
 * callback id and its arguments. Each test launches the app against the stub server, registers
 * callbacks with distinct ids (7, 3, 5, 9) and waits on Engine.calls. One test sets the
 * engine.prepareRequest system property to false, and stop clears it after every test so it cannot
 * reach the next one.
 */
package com.ea.nimble.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ea.nimble.IHttpRequest;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.SynergyNetwork;
import com.ea.nimble.SynergyNetworkConnectionHandle;
import com.ea.nimble.SynergyRequest;
import com.ea.nimble.Utility;
import com.ea.nimble.mtx.NimbleMTX;
import com.ea.nimble.mtx.NimbleMTXTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import engine.EngineNativeCallback;
import testsupport.App;
import testsupport.WithServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCallbackTest.Engine.class)
public class NativeCallbackTest
{
	/** The engine stand-in, also noting each callback the engine gets: its id and objects. */
	@Implements(NativeCallback.class)
	public static class Engine extends EngineNativeCallback
	{
		/**
		 * Static so the test can read calls made on any shadow instance; start clears it before
		 * each test.
		 */
		static final List<List<Object>> calls = new ArrayList<List<Object>>();

		@Implementation protected void nativeCallback(int id, Object object) { calls.add(Arrays.asList(id, object)); }
		@Implementation protected void nativeCallback(int id, Object object, Object param) { calls.add(Arrays.asList(id, object, param)); }
	}

	@Rule
	public final WithServer synergy = new WithServer();

	@Before
	public void start()
	{
		Engine.calls.clear();
	}

	@After
	public void stop()
	{
		System.clearProperty("engine.prepareRequest");
	}

	private void launchReady()
	{
		App.launch();
		App.waitFor(() -> SynergyEnvironment.getComponent().isDataAvailable());
	}

	@Test
	public void broadcastsReachTheEngineWithTheirActionAndExtras()
	{
		// Holding the server leaves the startup requests unanswered until both receivers are
		// registered, so neither broadcast goes out before the receivers can hear it.
		synergy.server.hold();
		App.launch();
		NativeCallback callback = new NativeCallback(7);
		Utility.registerReceiver(SynergyEnvironment.NOTIFICATION_STARTUP_REQUESTS_FINISHED, callback);
		Utility.registerReceiver(SynergyEnvironment.NOTIFICATION_STARTUP_ENVIRONMENT_DATA_CHANGED, callback);
		synergy.server.release();
		App.waitFor(() -> Engine.calls.size() == 2);

		// Each broadcast arrives as its action and a map of its extras. The finished broadcast
		// carries result 1, and the data-changed one carries no extras.
		assertEquals(Arrays.asList(7, SynergyEnvironment.NOTIFICATION_STARTUP_REQUESTS_FINISHED, Map.of("result", "1")), Engine.calls.get(0));
		assertEquals(Arrays.asList(7, SynergyEnvironment.NOTIFICATION_STARTUP_ENVIRONMENT_DATA_CHANGED, Map.of()), Engine.calls.get(1));
	}

	/**
	 * The request carries callback id 3 and is sent with callback id 5. The engine's first call is
	 * id 5 with the connection handle, which is returned so the caller can read the response.
	 */
	private SynergyNetworkConnectionHandle sendPreparedByTheEngine()
	{
		SynergyRequest request = new SynergyRequest("/engine/api/ping", IHttpRequest.Method.GET, new NativeCallback(3));
		request.baseUrl = synergy.server.url;
		SynergyNetwork.getComponent().sendRequest(request, new NativeCallback(5));
		App.waitFor(() -> !Engine.calls.isEmpty());
		assertEquals(5, Engine.calls.get(0).get(0));
		return (SynergyNetworkConnectionHandle) Engine.calls.get(0).get(1);
	}

	@Test
	public void theEnginesAnswerDecidesWhetherAPreparedRequestIsSent()
	{
		launchReady();
		sendPreparedByTheEngine();
		// With the default property the prepared request reaches the server once.
		assertEquals(1, synergy.server.sent("/engine/api/ping").size());

		Engine.calls.clear();
		System.setProperty("engine.prepareRequest", "false");
		// With the property set to false, the handle's response holds an error and the ping count
		// stays at 1, so no second request reached the server.
		assertNotNull(sendPreparedByTheEngine().getResponse().getError());
		assertEquals(1, synergy.server.sent("/engine/api/ping").size());
	}

	@Test
	public void storeCallbacksHandTheEngineEachTransaction()
	{
		launchReady();
		NativeCallback callback = new NativeCallback(9);
		// A null return means the purchase was accepted. The engine then gets id 9, the
		// transaction and true, and the transaction ends COMPLETE but with an error.
		assertNull(NimbleMTX.getComponent().purchaseItem("com.ea.game.madden.coins_500", callback));
		App.waitFor(() -> !Engine.calls.isEmpty());
		NimbleMTXTransaction transaction = (NimbleMTXTransaction) Engine.calls.get(0).get(1);
		assertEquals(Arrays.asList(9, transaction, true), Engine.calls.get(0));
		assertEquals(NimbleMTXTransaction.TransactionState.COMPLETE, transaction.getTransactionState());
		assertNotNull(transaction.getError());

		// Finalizing calls back with id 9 and the transaction alone. It is checked right away,
		// without waiting.
		NimbleMTX.getComponent().finalizeTransaction(transaction.getTransactionId(), callback);
		assertEquals(Arrays.asList(9, transaction), Engine.calls.get(1));
	}
}
