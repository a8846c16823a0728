/*
 * Declares the store's contract as the game sees it. purchaseItem starts a transaction reported
 * through PurchaseTransactionCallback, itemGranted reports the grant, and finalizeTransaction ends
 * the transaction; each step answers through its own callback. A transaction left over from an
 * earlier session is continued with resumeTransaction, which takes all three callbacks at once.
 */
package com.ea.nimble.mtx;

import java.util.List;
import java.util.Map;

/**
 * The in-app store the game buys through. A purchase runs through the platform store and the
 * Synergy server's verification; the game then grants the item and finalizes the transaction.
 * Methods that return an error return null when the call was accepted.
 */
public interface INimbleMTX
{
    interface PurchaseTransactionCallback
    {
        /** The platform store charged the purchase; the receipt is not verified yet. */
        void unverifiedReceiptReceived(NimbleMTXTransaction transaction);

        /** The purchase ended: verified and waiting for the grant, or complete with its error. */
        void purchaseComplete(NimbleMTXTransaction transaction);
    }

    interface ItemGrantedCallback
    {
        void itemGrantedComplete(NimbleMTXTransaction transaction);
    }

    interface FinalizeTransactionCallback
    {
        void finalizeComplete(NimbleMTXTransaction transaction);
    }

    com.ea.nimble.Error purchaseItem(String sku, PurchaseTransactionCallback callback);

    /**
     * Takes the id of the transaction that the purchase callback delivered, together with the
     * item's type.
     */
    com.ea.nimble.Error itemGranted(String transactionId, NimbleCatalogItem.ItemType itemType, ItemGrantedCallback callback);

    com.ea.nimble.Error resumeTransaction(String transactionId, PurchaseTransactionCallback purchaseCallback, ItemGrantedCallback itemGrantedCallback, FinalizeTransactionCallback finalizeCallback);

    void finalizeTransaction(String transactionId, FinalizeTransactionCallback callback);

    void restorePurchasedTransactions();

    void refreshAvailableCatalogItems();

    /** The items of the last catalog refresh, or null when there is none or it is too old. */
    List<NimbleCatalogItem> getAvailableCatalogItems();

    List<NimbleMTXTransaction> getPendingTransactions();

    List<NimbleMTXTransaction> getPurchasedTransactions();

    /** Transactions from an earlier session that the game resumes with resumeTransaction. */
    List<NimbleMTXTransaction> getRecoveredTransactions();

    void setPlatformParameters(Map<String, String> platformParameters);
}
