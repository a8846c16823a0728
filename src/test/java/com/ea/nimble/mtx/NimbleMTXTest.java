/*
 * Drives the purchase component end to end: catalog refresh, purchase, verification by the stub
 * server, grant, finalize, restore and recovery across relaunches. launch resets the app, listens
 * for the startup-finished broadcast and three store broadcasts, builds the activity and waits
 * until startup has succeeded. App.quit on the kept controller ends a launch, so the next launch
 * reads only what was persisted. Game records each callback as its name plus the transaction state
 * and keeps the last transaction. PurchasingManager.answerPaid(true) leads to a paid, receipted
 * purchase; without it a purchase completes with an error.
 */
package com.ea.nimble.mtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ea.game.madden.MaddenMainActivity;
import com.ea.nimble.Error;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.mtx.amazon.AmazonStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import synergy.SynergyServer;
import testsupport.App;
import testsupport.WithServer;

@RunWith(RobolectricTestRunner.class)
public class NimbleMTXTest
{
	/**
	 * The catalog route lists bare item ids such as coins_500, and the store's catalog items carry
	 * them with this SKU prefix.
	 */
	private static final String COINS = "com.ea.game.madden.coins_500";
	private static final String PASS = "com.ea.game.madden.season_pass";
	private static final String CATALOG = "/product/api/core/getAvailableItems";
	private static final String RECORD = "/drm/api/generic/recordAmazonPurchase";
	/**
	 * Prefix of the store's broadcast names. heard records them without it, for example
	 * refreshcatalogfinished=1.
	 */
	private static final String MTX = "nimble.notification.mtx.";

	private final List<String> heard = new ArrayList<String>();
	private final Game game = new Game();
	@Rule
	public final WithServer synergy = new WithServer();
	/**
	 * Kept so that App.quit can end the current launch before the next one.
	 */
	private ActivityController<MaddenMainActivity> controller;

	/** The game's side: notes each callback as "name STATE". */
	static class Game implements INimbleMTX.PurchaseTransactionCallback, INimbleMTX.ItemGrantedCallback, INimbleMTX.FinalizeTransactionCallback
	{
		final List<String> calls = new ArrayList<String>();
		/**
		 * Transaction from the latest callback; tests read ids and receipts from it.
		 */
		NimbleMTXTransaction last;

		private void note(String name, NimbleMTXTransaction transaction)
		{
			calls.add(name + " " + transaction.getTransactionState());
			last = transaction;
		}

		public void unverifiedReceiptReceived(NimbleMTXTransaction transaction) { note("unverified", transaction); }
		public void purchaseComplete(NimbleMTXTransaction transaction) { note("purchaseComplete", transaction); }
		public void itemGrantedComplete(NimbleMTXTransaction transaction) { note("itemGrantedComplete", transaction); }
		public void finalizeComplete(NimbleMTXTransaction transaction) { note("finalizeComplete", transaction); }
	}

	/** Launches the app, hearing the store's broadcasts from its start, until Synergy answered. */
	private INimbleMTX launch()
	{
		App.reset();
		heard.clear();
		App.listen(heard, SynergyEnvironment.NOTIFICATION_STARTUP_REQUESTS_FINISHED, MTX + "refreshcatalogfinished",
				MTX + "transactionsrecovered", MTX + "restorepurchasedtransactionsfinished");
		controller = Robolectric.buildActivity(MaddenMainActivity.class).setup();
		App.waitFor(() -> heard.contains("startup_requests_finished=1"));
		return NimbleMTX.getComponent();
	}

	/**
	 * Blocks until the refresh-finished broadcast carries the expected result: 1 after a
	 * successful refresh, 0 when the server is stopped.
	 */
	private void refreshCatalog(INimbleMTX store, String result)
	{
		store.refreshAvailableCatalogItems();
		App.waitFor(() -> heard.contains("refreshcatalogfinished=" + result));
	}

	/**
	 * TreeMap orders entries by SKU. Each value is the item type, the decimal price and the
	 * formatted price, for example CONSUMABLE 4.99 $4.99, so one map equality checks the whole
	 * catalog.
	 */
	private static Map<String, String> prices(INimbleMTX store)
	{
		Map<String, String> prices = new TreeMap<String, String>();
		for (NimbleCatalogItem item : store.getAvailableCatalogItems())
		{
			prices.put(item.getSku(), item.getItemType() + " " + item.getPriceDecimal() + " " + item.getPriceWithCurrencyAndFormat());
		}
		return prices;
	}

	@Test
	public void theCatalogListsTheServersItemsAtTheStoresPrices()
	{
		INimbleMTX store = launch();
		assertTrue(store instanceof AmazonStore);
		// Before any refresh the catalog is null, not an empty list.
		assertNull(store.getAvailableCatalogItems());

		refreshCatalog(store, "1");
		assertEquals(Map.of(COINS, "CONSUMABLE 4.99 $4.99", PASS, "NONCONSUMABLE 19.99 $19.99"), prices(store));
	}

	@Test
	public void itemsTheStoreDoesNotSellAreLeftOutAndAFailedRefreshKeepsTheCatalog()
	{
		// The route lists one item the store does not sell, which is dropped, and one priced at
		// 1000, which formats with a thousands separator as $1,000.
		synergy.server.route(CATALOG, r -> Map.of("items", List.of(Map.of("itemId", "retired_pack", "itemType", "consumable"),
				Map.of("itemId", "coins_500", "itemType", "consumable"), Map.of("itemId", "coins_250000", "itemType", "consumable"))));
		INimbleMTX store = launch();
		refreshCatalog(store, "1");
		assertEquals(Map.of(COINS, "CONSUMABLE 4.99 $4.99", "com.ea.game.madden.coins_250000", "CONSUMABLE 1000.0 $1,000"), prices(store));

		// A failed refresh reports 0 and leaves the previous catalog in place.
		synergy.server.stop();
		refreshCatalog(store, "0");
		assertEquals(Map.of(COINS, "CONSUMABLE 4.99 $4.99", "com.ea.game.madden.coins_250000", "CONSUMABLE 1000.0 $1,000"), prices(store));
	}

	@Test
	public void anUnpaidPurchaseIsRecoveredAtTheNextLaunchThenAPaidOneIsVerifiedGrantedFinalizedRestoredAndKept()
	{
		INimbleMTX store = launch();
		// A null callback is refused with MISSING_CALLBACK. The accepted coins purchase returns
		// null, and while it is open a second purchase is refused as TRANSACTION_PENDING.
		assertEquals(Error.Code.MISSING_CALLBACK.intValue(), store.purchaseItem(COINS, null).getCode());
		assertNull(store.purchaseItem(COINS, game));
		assertEquals(NimbleMTXError.Code.TRANSACTION_PENDING.intValue(), store.purchaseItem(PASS, game).getCode());
		// Without a paid answer the only callback is purchaseComplete, with an UNKNOWN error. Its
		// id is kept to look it up after the relaunch.
		App.waitFor(() -> !game.calls.isEmpty());
		assertEquals(List.of("purchaseComplete COMPLETE"), game.calls);
		assertEquals(Error.Code.UNKNOWN.intValue(), game.last.getError().getCode());
		String id = game.last.getTransactionId();

		// After a relaunch the unfinished transaction is recovered and still blocks new purchases.
		// resumeTransaction then finalizes it, leaving every list empty and nothing recorded on
		// the server.
		App.quit(controller);
		store = launch();
		assertTrue(heard.contains("transactionsrecovered=null"));
		assertEquals(id, store.getRecoveredTransactions().get(0).getTransactionId());
		assertEquals(NimbleMTXError.Code.TRANSACTION_PENDING.intValue(), store.purchaseItem(COINS, game).getCode());
		assertNull(store.resumeTransaction(id, game, game, game));
		assertEquals(List.of("purchaseComplete COMPLETE", "finalizeComplete COMPLETE"), game.calls);
		assertTrue(store.getRecoveredTransactions().isEmpty());
		assertTrue(store.getPendingTransactions().isEmpty());
		assertTrue(store.getPurchasedTransactions().isEmpty());
		assertTrue(synergy.server.sent(RECORD).isEmpty());

		game.calls.clear();
		refreshCatalog(store, "1");
		// With a paid answer the receipt is first reported unverified. After the server verifies
		// it, the purchase waits for the game to confirm the grant. The server records the receipt
		// against the pass at the catalog price 19.99, marked as no restore.
		PurchasingManager.answerPaid(true);
		assertNull(store.purchaseItem(PASS, game));
		App.waitFor(() -> game.calls.size() == 2);
		assertEquals(List.of("unverified WAITING_FOR_VERIFICATION", "purchaseComplete WAITING_FOR_GAME_TO_CONFIRM_ITEM_GRANT"), game.calls);
		NimbleMTXTransaction purchase = game.last;
		assertNull(purchase.getError());
		assertEquals(Map.of(purchase.getReceipt(), PASS), synergy.server.purchases);
		Map<String, Object> record = synergy.server.sent(RECORD).get(0).body;
		assertEquals(19.99, record.get("price"));
		assertEquals(false, record.get("restore"));

		// Granting and then finalizing completes the flow; idle lets the grant finish before
		// finalize is called. A non-consumable stays in the purchased list while the pending list
		// empties.
		assertNull(store.itemGranted(purchase.getTransactionId(), NimbleCatalogItem.ItemType.NONCONSUMABLE, game));
		App.idle();
		store.finalizeTransaction(purchase.getTransactionId(), game);
		assertEquals(List.of("itemGrantedComplete COMPLETE", "finalizeComplete COMPLETE"), game.calls.subList(2, 4));
		assertEquals(List.of(purchase), store.getPurchasedTransactions());
		assertTrue(store.getPendingTransactions().isEmpty());

		// Restoring records the same receipt again, this time with restore true.
		store.restorePurchasedTransactions();
		App.waitFor(() -> heard.contains("restorepurchasedtransactionsfinished=1"));
		assertEquals(true, synergy.server.sent(RECORD).get(1).body.get("restore"));

		// After a relaunch the pass comes back exactly once, as a COMPLETE RESTORE transaction
		// with the same receipt. The two-item catalog is also there without a refresh.
		App.quit(controller);
		store = launch();
		NimbleMTXTransaction restored = store.getPurchasedTransactions().get(0);
		assertEquals(List.of(PASS, purchase.getReceipt(), NimbleMTXTransaction.TransactionType.RESTORE, NimbleMTXTransaction.TransactionState.COMPLETE),
				List.of(restored.getItemSku(), restored.getReceipt(), restored.getTransactionType(), restored.getTransactionState()));
		assertEquals(1, store.getPurchasedTransactions().size());
		assertEquals(2, store.getAvailableCatalogItems().size());
	}

	@Test
	public void aPurchaseThatFailedVerificationIsVerifiedAgainAtTheNextLaunch() throws Exception
	{
		INimbleMTX store = launch();
		refreshCatalog(store, "1");
		PurchasingManager.answerPaid(true);
		// With the server stopped after the paid answer, verification fails, so the purchase
		// completes with MTX_PURCHASE_VERIFICATION_FAILED. Finalizing it still leaves it to be
		// recovered at the next launch.
		synergy.server.stop();
		store.purchaseItem(COINS, game);
		App.waitFor(() -> game.calls.size() == 2);
		assertEquals("purchaseComplete COMPLETE", game.calls.get(1));
		assertEquals(Error.Code.MTX_PURCHASE_VERIFICATION_FAILED.intValue(), game.last.getError().getCode());
		String id = game.last.getTransactionId();
		store.finalizeTransaction(id, game);

		App.quit(controller);
		// A new server runs before the relaunch so the recovered transaction can verify. Resuming
		// it goes straight to waiting for the grant, and the server records the coins receipt.
		synergy.server = SynergyServer.start();
		synergy.server.pointApp(RuntimeEnvironment.getApplication());
		store = launch();
		assertTrue(heard.contains("transactionsrecovered=null"));
		game.calls.clear();
		assertNull(store.resumeTransaction(id, game, game, game));
		App.waitFor(() -> !game.calls.isEmpty());
		assertEquals(List.of("purchaseComplete WAITING_FOR_GAME_TO_CONFIRM_ITEM_GRANT"), game.calls);
		assertEquals(COINS, synergy.server.purchases.get(game.last.getReceipt()));

		// Once finalized, a consumable is not kept as purchased, and nothing is left to recover.
		store.itemGranted(id, NimbleCatalogItem.ItemType.CONSUMABLE, game);
		App.idle();
		store.finalizeTransaction(id, game);
		assertEquals("finalizeComplete COMPLETE", game.calls.get(2));
		assertTrue(store.getPurchasedTransactions().isEmpty());
		assertTrue(store.getRecoveredTransactions().isEmpty());
	}

	@Test
	public void aPaidItemThatLeftTheCatalogBeforeItWasGrantedStillFinalizes()
	{
		INimbleMTX store = launch();
		refreshCatalog(store, "1");
		PurchasingManager.answerPaid(true);
		store.purchaseItem(PASS, game);
		App.waitFor(() -> game.calls.size() == 2);
		String id = game.last.getTransactionId();
		// The pass leaves the catalog after it was paid. heard is cleared so that the wait sees
		// this refresh's broadcast and not the earlier one.
		synergy.server.route(CATALOG, r -> Map.of("items", List.of(Map.of("itemId", "coins_500", "itemType", "consumable"))));
		heard.clear();
		refreshCatalog(store, "1");

		// Grant and finalize still complete for an item that is no longer listed.
		store.itemGranted(id, NimbleCatalogItem.ItemType.NONCONSUMABLE, game);
		App.idle();
		store.finalizeTransaction(id, game);
		assertEquals(List.of("itemGrantedComplete COMPLETE", "finalizeComplete COMPLETE"), game.calls.subList(2, 4));
		assertTrue(store.getPendingTransactions().isEmpty());
	}
}
