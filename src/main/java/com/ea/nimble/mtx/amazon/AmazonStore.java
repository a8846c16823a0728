/*
 * Implements the in-app purchase component for the store, tracking each transaction through states
 * held in maps for pending, recovered, purchased and failed transactions and writing them to
 * encrypted document persistence after every state change. This lets a purchase interrupted in one
 * session be resumed in the next. A purchase runs purchaseItem, then the observer's purchase
 * request, then verification (observer preparation followed by a POST to the record-purchase
 * endpoint), then the game's itemGranted, then finalizeTransaction. restore() must run first
 * because it creates the observer, persistence and catalog that the other methods dereference.
 * Catalog items from SynergyCatalog are merged with store prices, cached with a timestamp and
 * served for one hour.
 */
package com.ea.nimble.mtx.amazon;

import android.os.Handler;
import android.os.Looper;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.IHttpRequest;
import com.ea.nimble.Log;
import com.ea.nimble.Persistence;
import com.ea.nimble.PersistenceService;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.SynergyNetwork;
import com.ea.nimble.SynergyNetworkConnectionCallback;
import com.ea.nimble.SynergyNetworkConnectionHandle;
import com.ea.nimble.SynergyRequest;
import com.ea.nimble.Utility;
import com.ea.nimble.mtx.INimbleMTX;
import com.ea.nimble.mtx.NimbleCatalogItem;
import com.ea.nimble.mtx.NimbleMTXError;
import com.ea.nimble.mtx.NimbleMTXTransaction;
import com.ea.nimble.mtx.catalog.synergy.SynergyCatalog;
import com.ea.nimble.mtx.catalog.synergy.SynergyCatalogItem;
import com.ea.nimble.tracking.Tracking;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Also acts as the observer's PurchaseCallback, so purchase results the observer delivers outside
 * a purchaseItem call arrive in onPurchaseResponse and are queued for the game to resume.
 */
public class AmazonStore extends Component implements INimbleMTX, NimblePurchasingObserver.PurchaseCallback {

    /**
     * Serves both as the key under which the instance is registered with Base and as the namespace
     * for both persistence stores.
     */
    public static String COMPONENT_ID = "com.ea.nimble.mtx.amazon";

    /**
     * Keys for the transaction maps in document persistence; the failed map is stored under its
     * own key and is not written by synchronizeTransactions.
     */
    private static final String PENDING_TRANSACTIONS_KEY = "pendingTransactions";
    private static final String PURCHASED_TRANSACTIONS_KEY = "purchasedTransactions";
    private static final String RECOVERED_TRANSACTIONS_KEY = "recoveredTransactions";
    private static final String FAILED_TRANSACTIONS_KEY = "failedTransactions";
    /**
     * Keys in cache persistence; the item cache is only loaded when a timestamp is stored
     * alongside it.
     */
    private static final String ITEM_CACHE_KEY = "itemCache";
    private static final String CACHE_TIMESTAMP_KEY = "cacheTimestamp";
    /**
     * Relative path only; the base URL is assigned per request in initiateVerificationRequest.
     */
    private static final String SYNERGY_API_RECORD_AMAZON_PURCHASE = "/drm/api/generic/recordAmazonPurchase";
    /**
     * Expressed in seconds; isCacheExpired multiplies by 1000 to compare against milliseconds,
     * giving 3,600,000 ms.
     */
    private static final double CACHE_EXPIRE_TIME = 60 * 60; // 1 hour in seconds.

    /**
     * Keyed by full SKU and replaced as a whole on each successful refresh; purchaseItem reads
     * prices from it and finalizeTransaction reads item types from it.
     */
    private HashMap<String, SynergyCatalogItem> m_catalogItems = new HashMap<String, SynergyCatalogItem>();
    /**
     * Filled by finalizeTransaction keyed by transaction id, and by a restore keyed by SKU.
     */
    private HashMap<String, AmazonTransaction> m_purchasedTransactions = new HashMap<String, AmazonTransaction>();
    /**
     * purchaseItem refuses to start while this is non-empty, so it normally holds at most one
     * purchase; restored transactions are keyed by SKU here while verifying.
     */
    private HashMap<String, AmazonTransaction> m_pendingTransactions = new HashMap<String, AmazonTransaction>();
    /**
     * Transactions from a previous session, or ones delivered unsolicited by the observer, waiting
     * for the game to call resumeTransaction; any entry here also blocks purchaseItem.
     */
    private HashMap<String, AmazonTransaction> m_recoveredTransactions = new HashMap<String, AmazonTransaction>();
    /**
     * Finalized transactions that had an error but carry a receipt; they are persisted only under
     * FAILED_TRANSACTIONS_KEY and move into the recovered map on the next restore.
     */
    private HashMap<String, AmazonTransaction> m_failedTransactions = new HashMap<String, AmazonTransaction>();

    private SynergyCatalog m_synergyCatalog;

    private NimblePurchasingObserver m_observer;

    private Persistence m_docPersistence;
    private Persistence m_cachePersistence;
    /**
     * Milliseconds at the last successful refresh; null means no catalog has been cached, which
     * isCacheExpired treats as expired.
     */
    private Long m_cacheTimestamp;

    /**
     * These two flags make refresh and restore single-flight; every completion path of each
     * operation clears its flag, so a request made while one is running is silently ignored.
     */
    private boolean m_refreshInProgress;
    private boolean m_restoreInProgress;

    /**
     * Only initialize() creates an instance, so one component is registered per process.
     */
    private AmazonStore() {

    }

    /**
     * Creates the single instance and registers it with Base under COMPONENT_ID.
     */
    private static void initialize() {
        AmazonStore amazonMTX = new AmazonStore();
        Base.registerComponent(amazonMTX, COMPONENT_ID);
    }

    /**
     * Rebuilds in-memory state from persistence, and must precede every other call. If document
     * persistence is unavailable, the maps stay empty and m_cachePersistence stays unassigned.
     */
    @Override
    public void restore() {

        m_observer = new NimblePurchasingObserver(this, ApplicationEnvironment.getComponent().getApplicationContext());

        m_docPersistence = PersistenceService.getPersistenceForNimbleComponent(COMPONENT_ID, Persistence.Storage.DOCUMENT);
        if (null != m_docPersistence) {
            m_docPersistence.setEncryption(true);
            HashMap<String, AmazonTransaction> purchasedTransactions = (HashMap<String, AmazonTransaction>)m_docPersistence.getValue(PURCHASED_TRANSACTIONS_KEY);
            if (null != purchasedTransactions) {
                m_purchasedTransactions = purchasedTransactions;
            }

            HashMap<String, AmazonTransaction> recoveredTransactions = (HashMap<String, AmazonTransaction>)m_docPersistence.getValue(RECOVERED_TRANSACTIONS_KEY);
            if (null != recoveredTransactions) {
                m_recoveredTransactions = recoveredTransactions;
            }

            HashMap<String, AmazonTransaction> pendingTransactions = (HashMap<String, AmazonTransaction>)m_docPersistence.getValue(PENDING_TRANSACTIONS_KEY);
            if (null != pendingTransactions) {

                // Purchase transactions that were still in progress in a previous session are
                // added to the recovered transactions queue so that the game code knows it needs to
                // call resumeTransaction.
                for (Map.Entry<String, AmazonTransaction> pair: pendingTransactions.entrySet()) {
                    AmazonTransaction transaction = pair.getValue();
                    // Enum compareTo compares declaration order, so any purchase in a state
                    // declared at or after USER_INITIATED is recovered; pending restore-type
                    // transactions are dropped.
                    if (transaction.m_state.compareTo(NimbleMTXTransaction.TransactionState.USER_INITIATED) >= 0
                            && transaction.m_type == NimbleMTXTransaction.TransactionType.PURCHASE) {
                        m_recoveredTransactions.put(pair.getKey(), transaction);
                    }
                }
            }

            HashMap<String, AmazonTransaction> failedTransactions = (HashMap<String, AmazonTransaction>)m_docPersistence.getValue(FAILED_TRANSACTIONS_KEY);
            if (null != failedTransactions) {

                // We just recovered transaction that failed from previous app session.
                // Add it to recovered transactions queue and clear old failed transactions data.
                m_recoveredTransactions.putAll(failedTransactions);

                // m_failedTransactions is still its initial empty map here, so this overwrites the
                // stored failed set and the same entries are not recovered again next session.
                m_docPersistence.setValue(FAILED_TRANSACTIONS_KEY, m_failedTransactions);
                m_docPersistence.synchronize();
            }

            // Restore the cached catalog items if a cache timestamp exists.
            m_cachePersistence = PersistenceService.getPersistenceForNimbleComponent(COMPONENT_ID, Persistence.Storage.CACHE);
            // Items are restored only when a timestamp exists, so the age check in isCacheExpired
            // always has a reference point for cached items.
            m_cacheTimestamp = (Long)m_cachePersistence.getValue(CACHE_TIMESTAMP_KEY);
            if (null != m_cacheTimestamp) {
                HashMap<String, SynergyCatalogItem> itemCache = (HashMap<String, SynergyCatalogItem>) m_cachePersistence.getValue(ITEM_CACHE_KEY);
                if (null != itemCache) {
                    m_catalogItems = itemCache;
                }
            }
        }

        // Created after persistence is set up; purchaseItem and finalizeTransaction use its SKU
        // prefix to derive the analytics sell id.
        m_synergyCatalog = new SynergyCatalog(SynergyCatalog.StoreType.AMAZON);

        // The broadcast is sent only when something needs resuming; the game can then read
        // getRecoveredTransactions and call resumeTransaction for each entry.
        int transactionsToRecoverCount = m_recoveredTransactions.size();
        if (transactionsToRecoverCount > 0) {
            Utility.sendBroadcast("nimble.notification.mtx.transactionsrecovered", null);
        }
    }

    /**
     * Returns an Error for immediate refusals and null once the purchase has started; the outcome
     * arrives later through the callback. Recovered transactions must be resumed and finalized
     * before a new purchase is accepted.
     */
    @Override
    public com.ea.nimble.Error purchaseItem(String sku, INimbleMTX.PurchaseTransactionCallback callback) {
        com.ea.nimble.Error error = null;
        if (m_pendingTransactions.size() > 0 || m_recoveredTransactions.size() > 0) {
            error = new NimbleMTXError(NimbleMTXError.Code.TRANSACTION_PENDING.intValue(), "Can't purchase item while transaction is pending");
        } else if (null == callback) {
            error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.MISSING_CALLBACK, "Missing purchase callback");
        } else {
            String transactionId = AmazonTransaction.generateTransactionId();
            final AmazonTransaction transaction = new AmazonTransaction();
            // When the catalog is not cached or lacks this SKU, the transaction keeps its default
            // price and no price is logged.
            SynergyCatalogItem catalogItem = m_catalogItems.get(sku);
            if (null != catalogItem) {
                transaction.m_price = catalogItem.getPriceDecimal();
            }

            Tracking tracking = (Tracking) Base.getComponent("com.ea.nimble.tracking");
            if (null != tracking) {
                Map<String, String> analyticsData = new HashMap<String, String>();

                if (null != catalogItem)
                    analyticsData.put("NIMBLESTANDARD::KEY_MTX_PRICE", String.format(Locale.US, "%.2f", catalogItem.getPriceDecimal()));

                // The currency comes from the device's default locale, not from the item's store
                // price.
                Currency currencyObj = Currency.getInstance(Locale.getDefault());
                String currencyCode = currencyObj.getCurrencyCode();
                analyticsData.put("NIMBLESTANDARD::KEY_MTX_CURRENCY", currencyCode);

                // The sell id is the SKU minus the catalog's prefix: for a 4-character prefix on a
                // 9-character SKU, the last 5 characters are logged.
                analyticsData.put("NIMBLESTANDARD::KEY_MTX_SELLID", sku.substring(m_synergyCatalog.getItemSkuPrefix().length()));
                tracking.logEvent("NIMBLESTANDARD::MTX_ITEM_BEGIN_PURCHASE", analyticsData);
            }

            transaction.m_sku = sku;
            transaction.m_transactionId = transactionId;
            transaction.m_timeStamp = new Date();
            transaction.m_type = NimbleMTXTransaction.TransactionType.PURCHASE;
            // The transaction is persisted in this first state before the store is contacted, so
            // if the app dies mid-purchase, restore finds it in pending and moves it to recovered.
            transaction.m_state = NimbleMTXTransaction.TransactionState.WAITING_FOR_PREPURCHASE_INFO;
            m_pendingTransactions.put(transactionId, transaction);
            
            synchronizeTransactions();

            // The response handler reads the captured transaction rather than its newTransaction
            // argument, and the transaction stays in the pending map through every outcome until
            // finalizeTransaction.
            m_observer.initiatePurchaseRequest(transaction, new NimblePurchasingObserver.PurchaseCallback() {
                @Override
                public void onPurchaseResponse(AmazonTransaction newTransaction) {
                    if (null == transaction.m_error) {
                        // The state is persisted before the game hears of the receipt, so a crash
                        // during verification resumes at the verification step.
                        transaction.m_state = NimbleMTXTransaction.TransactionState.WAITING_FOR_VERIFICATION;

                        synchronizeTransactions();

                        callback.unverifiedReceiptReceived(transaction);

                        // Verify this transaction.
                        verifyTransaction(transaction, new VerifyCallback() {
                            @Override
                            public void onVerificationComplete() {
                                if (null == transaction.m_error) {
                                    transaction.m_state = NimbleMTXTransaction.TransactionState.WAITING_FOR_GAME_TO_CONFIRM_ITEM_GRANT;
                                } else {
                                    transaction.m_state = NimbleMTXTransaction.TransactionState.COMPLETE;
                                }

                                synchronizeTransactions();

                                // Send the completed callback.
                                callback.purchaseComplete(transaction);
                            }
                        });
                    } else { // Error occurred.
                        // A store-side error skips verification; the game still gets
                        // purchaseComplete and is expected to finalize.
                        transaction.m_state = NimbleMTXTransaction.TransactionState.COMPLETE;
                        synchronizeTransactions();
                        callback.purchaseComplete(transaction);
                    }
                }
            });
        }

        return error;
    }

    /**
     * Marks a pending transaction COMPLETE once the game has granted the item. A state other than
     * WAITING_FOR_GAME_TO_CONFIRM_ITEM_GRANT is only logged and the grant proceeds anyway. The
     * transaction stays pending until finalizeTransaction.
     */
    @Override
    public com.ea.nimble.Error itemGranted(String transactionId, NimbleCatalogItem.ItemType itemType, final INimbleMTX.ItemGrantedCallback callback) {
        com.ea.nimble.Error error = null;

        final AmazonTransaction transaction = m_pendingTransactions.get(transactionId);
        if (transaction == null) {
            Log.Helper.LOGE("MTX_AMAZON: Could not find transaction by Id to perform item grant, id: " + transactionId);

            error = new NimbleMTXError(NimbleMTXError.Code.UNRECOGNIZED_TRANSACTION_ID.intValue(), "Could not find transaction to perform item grant.");
        } else {
            if (transaction.m_state != NimbleMTXTransaction.TransactionState.WAITING_FOR_GAME_TO_CONFIRM_ITEM_GRANT) {
                Log.Helper.LOGW("MTX_AMAZON: Transaction in unexpected state for item grant. Transaction state: " + transaction.m_state);
            }

            // A missing callback returns an error before any state change, so the call can be
            // retried with a callback.
            if (null == callback) {
                Log.Helper.LOGE("MTX_AMAZON: itemGranted called with empty callback parameter.");

                error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.MISSING_CALLBACK, "Missing callback in itemGranted call.");
            }
            else {
                // Any verification error stays on the transaction so that it is
                // verified again when the transaction is finalized.
                if (transaction.m_error != null) {
                    Log.Helper.LOGW("MTX_AMAZON: Transaction for item SKU, %s, granted by game, despite an error.", transaction.getItemSku());
                }

                transaction.m_state = NimbleMTXTransaction.TransactionState.COMPLETE;

                synchronizeTransactions();

                // The callback is posted to the main looper, so it runs on the UI thread after
                // this method has returned, whatever thread called itemGranted.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.itemGrantedComplete(transaction);
                    }
                });
            }
        }

        return error;
    }

    /**
     * Continues a recovered purchase from its saved state. Only pending transactions block this,
     * since the recovered one being resumed would otherwise block itself; restore-type
     * transactions are rejected.
     */
    @Override
    public com.ea.nimble.Error resumeTransaction(String transactionId, INimbleMTX.PurchaseTransactionCallback purchaseCallback, INimbleMTX.ItemGrantedCallback itemGrantedCallback, INimbleMTX.FinalizeTransactionCallback finalizeCallback) {
        com.ea.nimble.Error error = null;

        if (m_pendingTransactions.size() > 0) {
            error = new NimbleMTXError(NimbleMTXError.Code.TRANSACTION_PENDING.intValue(), "Can't resume transaction while transaction is pending");
        } else if (transactionId == null) {
            error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.INVALID_ARGUMENT, "transactionId must not be null");
        } else {
            final AmazonTransaction transaction = m_recoveredTransactions.get(transactionId);
            if (transaction == null) {
                // Couldn't find a transaction with a corresponding ID.
                error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.UNKNOWN, "No transaction for given transaction ID.");
                // No callback to the game for this error. There is nothing the game can do besides ignore this.
            } else if (transaction.getTransactionType() == NimbleMTXTransaction.TransactionType.RESTORE) {
                error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.INVALID_ARGUMENT, "Cannot resume a restore transaction. Only Purchase transactions can be resumed.");
            } else {
                Log.Helper.LOGD("MTX_AMAZON: Resume transaction from state " + transaction.m_state);

                // Set the pending transaction and remove from recovered transaction optimistically.
                m_pendingTransactions.put(transactionId, transaction);
                // These map changes are made in memory only; they reach disk on the next
                // synchronizeTransactions call, for example after verification or inside
                // finalizeTransaction.
                m_recoveredTransactions.remove(transactionId);

                // State mapping: before any charge, the transaction fails with an error; awaiting
                // verification, it is verified again; awaiting the grant, the game is asked again;
                // complete, it is finalized. Any other state is rejected.
                switch (transaction.m_state) {
                    case USER_INITIATED:
                    case WAITING_FOR_PREPURCHASE_INFO:
                    case WAITING_FOR_PLATFORM_RESPONSE:
                        // The account was not charged yet. Mark the transaction as complete with an error
                        // and hand it back to the game, which is expected to finalize it.
                        transaction.m_state = NimbleMTXTransaction.TransactionState.COMPLETE;
                        transaction.m_error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.UNKNOWN, "MTX transaction interrupted before account charged");

                        if (null != purchaseCallback) {
                            purchaseCallback.purchaseComplete(transaction);
                        } else {
                            // Returning here leaves the transaction in pending with its new
                            // COMPLETE state and error, so a later finalizeTransaction can still
                            // clear it.
                            error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.MISSING_CALLBACK, "Resumed transaction not given purchase callback.");
                            return error;
                        }
                        break;
                    case WAITING_FOR_VERIFICATION:
                        if (null != purchaseCallback) {

                            // Repeats the observer preparation and server POST, with the same
                            // success and failure handling as purchaseItem.
                            verifyTransaction(transaction, new VerifyCallback() {
                                @Override
                                public void onVerificationComplete() {
                                    if (null == transaction.m_error) {
                                        transaction.m_state = NimbleMTXTransaction.TransactionState.WAITING_FOR_GAME_TO_CONFIRM_ITEM_GRANT;
                                    } else {
                                        transaction.m_state = NimbleMTXTransaction.TransactionState.COMPLETE;
                                    }

                                    synchronizeTransactions();

                                    // Send the completed callback.
                                    purchaseCallback.purchaseComplete(transaction);
                                }
                            });

                        } else {
                            error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.MISSING_CALLBACK, "Resumed transaction not given purchase callback.");
                            return error;
                        }

                        break;
                    case WAITING_FOR_GAME_TO_CONFIRM_ITEM_GRANT:
                        if (null != purchaseCallback) {
                            // The transaction was already verified, so the game only needs
                            // purchaseComplete again to grant the item and call itemGranted.
                            purchaseCallback.purchaseComplete(transaction);
                        } else {
                            error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.MISSING_CALLBACK, "Resumed transaction not given purchase callback.");
                            return error;
                        }
                        break;
                    case COMPLETE:
                        // A complete transaction goes straight to finalization;
                        // finalizeTransaction accepts a null callback, so this path returns no
                        // error even without one.
                        finalizeTransaction(transactionId, finalizeCallback);
                        break;
                    default:
                        // Report an error.
                        m_pendingTransactions.remove(transactionId);
                        error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.INVALID_ARGUMENT, "Can't restore transaction from state " + transaction.m_state);
                        return error;
                }
            }
        }

        return error;
    }

    /**
     * Removes the transaction from pending and files it by outcome. Success is logged to analytics
     * and kept as purchased unless it is consumable. An error with a receipt is queued for another
     * verification next session. Otherwise it is simply marked complete.
     */
    @Override
    public void finalizeTransaction(String transactionId, INimbleMTX.FinalizeTransactionCallback callback) {
        // Remove the transaction from the pending queue.
        final AmazonTransaction transaction = m_pendingTransactions.remove(transactionId);

        if (transaction == null) {
            Log.Helper.LOGE("MTX_AMAZON: Error: Can't find pending transaction to finalize");
        } else {
            if (null == transaction.m_error) {
                Component trackingComponent = Base.getComponent("com.ea.nimble.tracking");
                if (null != trackingComponent) {
                    Tracking tracking = (Tracking) trackingComponent;

                    Map<String, String> analyticsData = new HashMap<String, String>();
                    analyticsData.put("NIMBLESTANDARD::KEY_MTX_PRICE", String.format(Locale.US, "%.2f", transaction.getPriceDecimal()));

                    Currency currencyObj = Currency.getInstance(Locale.getDefault());
                    String currencyCode = currencyObj.getCurrencyCode();
                    analyticsData.put("NIMBLESTANDARD::KEY_MTX_CURRENCY", currencyCode);

                    analyticsData.put("NIMBLESTANDARD::KEY_MTX_SELLID", transaction.m_sku.substring(m_synergyCatalog.getItemSkuPrefix().length()));
                    tracking.logEvent("NIMBLESTANDARD::MTX_ITEM_PURCHASED", analyticsData);
                }
            }

            m_pendingTransactions.remove(transactionId);

            // Add it to purchased transactions queue. (If it is not consumable)
            SynergyCatalogItem catalogItem = m_catalogItems.get(transaction.m_sku);
            if (transaction.m_error == null && catalogItem != null && catalogItem.getItemType() != NimbleCatalogItem.ItemType.CONSUMABLE) {
                m_purchasedTransactions.put(transactionId, transaction);
            }

            // A receipt is required because re-verification posts it to the server; without one
            // there is nothing to verify again and the transaction just completes.
            if (transaction.m_error != null && transaction.m_receipt != null) {
                // Move the transaction to the failed transactions queue so that it can be recovered
                // and verified again later.
                transaction.m_state = NimbleMTXTransaction.TransactionState.WAITING_FOR_VERIFICATION;
                // The error is cleared so the verification callback can later tell a fresh failure
                // from this one by checking m_error.
                transaction.m_error = null; // Reset error. This is so that we can do verification again.
                m_failedTransactions.put(transaction.m_transactionId, transaction);

                // synchronizeTransactions below calls synchronize on this same persistence, which
                // also flushes this value.
                m_docPersistence.setValue(FAILED_TRANSACTIONS_KEY, m_failedTransactions);
            } else {
                // No failed transactions. Just mark the state as complete.
                transaction.m_state = NimbleMTXTransaction.TransactionState.COMPLETE;
            }

            synchronizeTransactions();

            if (null != callback) {
                callback.finalizeComplete(transaction);
            }
        }
    }

    /**
     * Asks the observer for previously bought items, verifies them all, and replaces the purchased
     * map with them. The result is reported only by the restorepurchasedtransactionsfinished
     * broadcast, with "1" on success and "0" plus the error text on failure.
     */
    @Override
    public void restorePurchasedTransactions() {
        if (!m_restoreInProgress) {
            m_restoreInProgress = true;
            m_observer.initiateRestoreTransactionsRequest(new NimblePurchasingObserver.RestoreTransactionsCallback() {
                @Override
                public void onRestoreTransactionsResponse(final Set<AmazonTransaction> transactions, com.ea.nimble.Error error) {
                    if (null != transactions) {

                        // Add all of these transactions to our pending queue.
                        for (AmazonTransaction transaction : transactions) {
                            transaction.m_state = NimbleMTXTransaction.TransactionState.WAITING_FOR_VERIFICATION;
                            // Restored transactions are keyed by SKU, so two restored transactions
                            // for one SKU collapse into one entry, and they are visible through
                            // getPendingTransactions while verifying.
                            m_pendingTransactions.put(transaction.m_sku, transaction);
                        }

                        // Verify all of the transactions locally and on our server.
                        verifyTransactions(transactions, new VerifyCallback() {
                            @Override
                            public void onVerificationComplete() {
                                // Clear all of logged restored purchased transactions cache.
                                m_purchasedTransactions.clear();

                                // Set all of these transactions as complete.
                                for (AmazonTransaction transaction : transactions) {
                                    transaction.m_state = NimbleMTXTransaction.TransactionState.COMPLETE;
                                    m_pendingTransactions.remove(transaction.m_sku);
                                    m_purchasedTransactions.put(transaction.m_sku, transaction);
                                }

                                synchronizeTransactions();
                                m_restoreInProgress = false;

                                // Send complete notification.
                                Map<String, String> userInfo = new HashMap<String, String>();
                                userInfo.put("result", "1");
                                Utility.sendBroadcast("nimble.notification.mtx.restorepurchasedtransactionsfinished", userInfo);
                            }
                        });
                    } else {
                        // Oops, something went wrong.
                        m_restoreInProgress = false;

                        Map<String, String> userInfo = new HashMap<String, String>();
                        userInfo.put("result", "0");
                        userInfo.put("error", error.toString());
                        Utility.sendBroadcast("nimble.notification.mtx.restorepurchasedtransactionsfinished", userInfo);
                    }
                }
            });
        }
    }

    @Override
    public List<NimbleMTXTransaction> getPendingTransactions() {
        // Returns a new list, so callers can modify it freely; its order follows HashMap iteration
        // and is unspecified.
        List<NimbleMTXTransaction> list = new ArrayList<NimbleMTXTransaction>(m_pendingTransactions.values());
        return list;
    }

    /**
     * Two stages: fetch the catalog from SynergyCatalog, then request store item data for those
     * SKUs and merge. Items the store does not return are dropped, and the result is cached with a
     * fresh timestamp. Completion on any path is reported by the refreshcatalogfinished broadcast.
     */
    @Override
    public void refreshAvailableCatalogItems() {
        if (!m_refreshInProgress) {
            m_refreshInProgress = true;

            m_synergyCatalog.getItemCatalog(new SynergyCatalog.ItemCallback() {
                @Override
                public void callback(final List<SynergyCatalogItem> synergyItemData, Exception error) {
                    if (null == error) {
                        // Safely grab the up-to-date prices from Amazon
                        final HashMap<String, SynergyCatalogItem> catalogItems = new HashMap<String, SynergyCatalogItem>(synergyItemData.size());
                        for (SynergyCatalogItem item : synergyItemData) {
                            catalogItems.put(item.getSku(), item);
                        }

                        m_observer.initiateItemDataRequest(catalogItems.keySet(), new NimblePurchasingObserver.ItemDataCallback() {
                            @Override
                            public void onItemDataResponse(Set<SynergyCatalogItem> amazonItemData, com.ea.nimble.Error error) {

                                Log.Helper.LOGD("MTXAMAZON::onItemDataResponse");
                                if (null != amazonItemData) {
                                    String errorStr = "none";
                                    if (null != error) {
                                        errorStr = error.toString();
                                    }
                                    Log.Helper.LOGD("MTXAMAZON::amazonItemData: " + amazonItemData.toString() + " Error: " + errorStr);

                                    // Map up the records from Amazon with the corresponding synergy records.
                                    Map<String, SynergyCatalogItem> amazonItemMap = new HashMap<String, SynergyCatalogItem>(amazonItemData.size());
                                    for (SynergyCatalogItem item : amazonItemData) {
                                        amazonItemMap.put(item.getSku(), item);
                                    }

                                    // Both maps hold the same item objects, so mutating an item
                                    // here updates catalogItems. If SynergyCatalog returns SKUs A
                                    // and B but the store knows only A, A receives the store's
                                    // prices and extra info, B is removed, and the catalog ends up
                                    // as {A}.
                                    for (SynergyCatalogItem item : synergyItemData) {
                                        SynergyCatalogItem amazonItem = amazonItemMap.get(item.getSku());
                                        if (null != amazonItem) {
                                            item.setPriceDecimal(amazonItem.getPriceDecimal());
                                            item.setPriceWithCurrencyAndFormat(amazonItem.getPriceWithCurrencyAndFormat());
                                            item.getAdditionalInfo().putAll(amazonItem.getAdditionalInfo());
                                        } else {
                                            // This should remove the item from the record.
                                            catalogItems.remove(item.getSku());
                                        }
                                    }

                                    // Finally update our catalog item in the persistent cache so that the game can
                                    // later on retrieve these products.
                                    m_catalogItems = catalogItems;
                                    // resetCacheTimestamp only sets the value; the synchronize
                                    // call below flushes both the timestamp and the items.
                                    resetCacheTimestamp();
                                    m_cachePersistence.setValue(ITEM_CACHE_KEY, m_catalogItems);
                                    m_cachePersistence.synchronize();

                                    m_refreshInProgress = false;

                                    // Send finish notification
                                    Map<String, String> userInfo = new HashMap<String, String>();
                                    userInfo.put("result", "1");
                                    Utility.sendBroadcast("nimble.notification.mtx.refreshcatalogfinished", userInfo);
                                } else {
                                    String errorStr = "none";
                                    if (null != error) {
                                        errorStr = error.toString();
                                    }

                                    Log.Helper.LOGD("MTXAMAZON::Error: " + errorStr);

                                    // Error occurred.
                                    m_refreshInProgress = false;

                                    // Send finish notification
                                    Map<String, String> userInfo = new HashMap<String, String>();
                                    userInfo.put("result", "0");
                                    userInfo.put("error", error.toString());
                                    Utility.sendBroadcast("nimble.notification.mtx.refreshcatalogfinished", userInfo);
                                }
                            }
                        });
                    } else {
                        m_refreshInProgress = false;

                        // Send finish notification
                        Map<String, String> userInfo = new HashMap<String, String>();
                        userInfo.put("result", "0");
                        userInfo.put("error", error.toString());
                        Utility.sendBroadcast("nimble.notification.mtx.refreshcatalogfinished", userInfo);
                    }
                }
            });
        }
    }

    /**
     * Returns null, not an empty list, when the cache is missing or older than an hour. For a
     * refresh at time t, a call at t plus 59 minutes gets items and one at t plus 61 minutes gets
     * null. A cache restored from a previous session ages from its persisted timestamp.
     */
    @Override
    public List<NimbleCatalogItem> getAvailableCatalogItems() {
        List<NimbleCatalogItem> list;
        if (isCacheExpired()) {
            list = null;
        } else {
            list = new ArrayList<NimbleCatalogItem>(m_catalogItems.values());
        }

        return list;
    }

    @Override
    public List<NimbleMTXTransaction> getPurchasedTransactions() {
        // This is a snapshot copy; because restored entries are keyed by SKU and finalized ones by
        // transaction id, both kinds can appear together.
        List<NimbleMTXTransaction> list = new ArrayList<NimbleMTXTransaction>(m_purchasedTransactions.values());
        return list;
    }

    @Override
    public List<NimbleMTXTransaction> getRecoveredTransactions() {
        List<NimbleMTXTransaction> list = new ArrayList<NimbleMTXTransaction>(m_recoveredTransactions.values());
        return list;
    }

    @Override
    public void setPlatformParameters(Map<String, String> platformParameters) {
        // Not used by the Amazon platform.
    }

    /**
     * Handles a purchase the observer reports outside a purchaseItem call. It is queued as
     * recovered rather than pending, so the game must call resumeTransaction. The chosen state
     * decides the resume path: without an error resume verifies it, with an error resume finalizes
     * it directly.
     */
    @Override
    public void onPurchaseResponse(AmazonTransaction transaction) {
        if (null == transaction.m_error) {
            transaction.m_state = NimbleMTXTransaction.TransactionState.WAITING_FOR_VERIFICATION;
        } else {
            transaction.m_state = NimbleMTXTransaction.TransactionState.COMPLETE;
        }

        // Queue up a recovered transaction.
        m_recoveredTransactions.put(transaction.m_transactionId, transaction);
        synchronizeTransactions();

        // Tell the Game.
        Utility.sendBroadcast("nimble.notification.mtx.transactionsrecovered", null);
    }

    /**
     * Gson serializes the fields by name, giving each receipt entry in the request's "receipt"
     * array a purchaseToken and a sku.
     */
    private class ReceiptData {
        public String purchaseToken;
        public String sku;
    }

    /**
     * Writes without synchronizing, so the caller must flush cache persistence afterward.
     */
    private void resetCacheTimestamp() {
        m_cacheTimestamp = System.currentTimeMillis();
        m_cachePersistence.setValue(CACHE_TIMESTAMP_KEY, m_cacheTimestamp);
    }

    /**
     * Invoked once per verification whatever the outcome; callers read success or failure from the
     * transaction's m_error.
     */
    private interface VerifyCallback {
        void onVerificationComplete();
    }

    /**
     * Wraps the single transaction in a set because the observer's preparation step takes a set,
     * then posts verification for that one transaction once preparation completes.
     */
    private void verifyTransaction(final AmazonTransaction transaction, final VerifyCallback callback) {
        final Set<AmazonTransaction> transactions = new HashSet<AmazonTransaction>();
        transactions.add(transaction);

        m_observer.prepareTransactionsForVerification(transactions, m_catalogItems, new NimblePurchasingObserver.CompletionCallback() {
            @Override
            public void onCompletion() {
                initiateVerificationRequest(transaction, callback);
            }
        });
    }

    /**
     * A new TransactionVerifier is created per batch so concurrent batches never share a counter.
     */
    private void verifyTransactions(final Set<AmazonTransaction> transactions, final VerifyCallback callback) {

        m_observer.prepareTransactionsForVerification(transactions, m_catalogItems, new NimblePurchasingObserver.CompletionCallback() {
            @Override
            public void onCompletion() {
                TransactionVerifier transactionVerifier = new TransactionVerifier();
                transactionVerifier.verifyTransactions(transactions, callback);
            }
        });
    }

    /**
     * Counts outstanding verification requests and fires the batch callback when the count drops
     * to zero. With three transactions the count rises to 3, then each response lowers it to 2, 1
     * and 0, and only the last response triggers the callback.
     */
    private class TransactionVerifier {
        private int m_transactionsVerifying;
        public void verifyTransactions(final Set<AmazonTransaction> transactions, final VerifyCallback callback) {
            m_transactionsVerifying = 0;

            for (final AmazonTransaction transaction : transactions) {
                m_transactionsVerifying++;
                initiateVerificationRequest(transaction, new VerifyCallback() {
                    @Override
                    public void onVerificationComplete() {
                        m_transactionsVerifying--;
                        if (m_transactionsVerifying == 0) {
                            callback.onVerificationComplete();
                        }
                    }
                });
            }

            // An empty set starts no requests, so the callback must be fired here or it would
            // never run.
            if (m_transactionsVerifying == 0) {
                // No transactions to verify.
                callback.onVerificationComplete();
            }
        }
    }

    /**
     * Builds a POST to the record-purchase endpoint whose body is filled in lazily by
     * prepareRequest; returning true tells the request to go out. Each response calls the callback
     * exactly once, after attaching MTX_PURCHASE_VERIFICATION_FAILED to the transaction if the
     * response carries an error.
     */
    private void initiateVerificationRequest(final AmazonTransaction transaction, final VerifyCallback callback) {
        SynergyRequest.SynergyRequestPreparingCallback prepareRequestCallback = new SynergyRequest.SynergyRequestPreparingCallback() {
            @Override
            public boolean prepareRequest(SynergyRequest request) {
                // Prepare POST body.
                SynergyEnvironment synergyEnv = SynergyEnvironment.getComponent();
                request.baseUrl = synergyEnv.getServerUrlWithKey("synergy.drm");

                HashMap<String, Object> jsonData = new HashMap<String, Object>();
                Log.Helper.LOGD("hwId = " + synergyEnv.getEAHardwareId());
                jsonData.put("hwId", synergyEnv.getEAHardwareId());
                jsonData.put("masterSellId", synergyEnv.getSellId());
                jsonData.put("clientApiVer", "1.0.0");
                jsonData.put("uid", synergyEnv.getSynergyId());
                jsonData.put("isFree", false);
                // Converting through the string form always yields a Double, so the price is sent
                // as a JSON number.
                jsonData.put("price", Double.parseDouble(String.valueOf(transaction.getPriceDecimal())));

                Currency currencyObj = Currency.getInstance(Locale.getDefault());
                String locale = currencyObj.getCurrencyCode();
                // Like the analytics events, the currency sent is the device locale's, not the
                // store's.
                jsonData.put("currency", locale);

                // Only transactions from restorePurchasedTransactions have the RESTORE type, so
                // only those set this flag.
                jsonData.put("restore", (transaction.getTransactionType() == NimbleMTXTransaction.TransactionType.RESTORE));
                jsonData.put("amazonUid", transaction.m_userId);

                ReceiptData newReceipt = new ReceiptData();
                newReceipt.sku = transaction.getItemSku();
                newReceipt.purchaseToken = transaction.getReceipt();

                // Even a single receipt is sent as a one-element list.
                List<ReceiptData> receiptList = Arrays.asList(newReceipt);

                jsonData.put("receipt", receiptList);

                // The Gson string is only for the debug log; the request itself carries the map.
                // HTML escaping is off, so characters such as '=' and '<' appear literally in the
                // log.
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                String postBodyString = gson.toJson(jsonData);
                Log.Helper.LOGD("postbody = " + postBodyString);

                request.jsonData = jsonData;
                // Signal that the request is ready to send out.
                return true;
            }
        };

        // Completion handler to set the error on the transaction.
        SynergyNetworkConnectionCallback completionCallback = new SynergyNetworkConnectionCallback() {
            @Override
            public void callback(SynergyNetworkConnectionHandle connectionHandle) {
                // All good
                if (connectionHandle.getResponse().getError() == null) {
                    callback.onVerificationComplete();
                } else {
                    // Error occurred. Set it on the transaction and return.
                    transaction.m_error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.MTX_PURCHASE_VERIFICATION_FAILED, "Transaction verification failed", connectionHandle.getResponse().getError());

                    callback.onVerificationComplete();
                }
            }
        };

        SynergyRequest request = new SynergyRequest(SYNERGY_API_RECORD_AMAZON_PURCHASE, IHttpRequest.Method.POST, prepareRequestCallback);
        SynergyNetwork.getComponent().sendRequest(request, completionCallback);
    }

    /**
     * Expired means the catalog is absent or stale. For a timestamp of 1,000,000 ms, at 4,600,001
     * ms the difference of 3,600,001 exceeds 3,600,000 and the cache has expired. At exactly
     * 4,600,000 ms it is still valid.
     */
    private boolean isCacheExpired() {
        boolean expired;

        if (null == m_cacheTimestamp || System.currentTimeMillis() - m_cacheTimestamp > CACHE_EXPIRE_TIME * 1000) {
            expired = true;
        } else {
            expired = false;
        }

        return expired;
    }

    /**
     * Writes the pending, recovered and purchased maps and flushes them, mirroring memory to disk
     * after each state change. It relies on m_docPersistence having been set in restore.
     */
    private void synchronizeTransactions() {
        m_docPersistence.setValue(PENDING_TRANSACTIONS_KEY, m_pendingTransactions);
        m_docPersistence.setValue(RECOVERED_TRANSACTIONS_KEY, m_recoveredTransactions);
        m_docPersistence.setValue(PURCHASED_TRANSACTIONS_KEY, m_purchasedTransactions);
        m_docPersistence.synchronize();
    }
}
