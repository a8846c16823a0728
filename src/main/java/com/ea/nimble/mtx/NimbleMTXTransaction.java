/*
 * Lets the game read where a purchase or restore stands, what it bought and with which receipt,
 * without changing anything.
 */
package com.ea.nimble.mtx;

import java.util.Date;
import java.util.Map;

/**
 * A purchase or restore as the store runs it.
 */
public interface NimbleMTXTransaction
{
    /** In the order a purchase goes through them. */
    enum TransactionState
    {
        USER_INITIATED,
        WAITING_FOR_PREPURCHASE_INFO,
        WAITING_FOR_PLATFORM_RESPONSE,
        WAITING_FOR_VERIFICATION,
        /**
         * The state in which purchaseComplete reports a verified purchase that is waiting for
         * itemGranted.
         */
        WAITING_FOR_GAME_TO_CONFIRM_ITEM_GRANT,
        COMPLETE
    }

    enum TransactionType
    {
        PURCHASE,
        RESTORE
    }

    String getTransactionId();

    String getItemSku();

    TransactionState getTransactionState();

    TransactionType getTransactionType();

    float getPriceDecimal();

    Date getTimeStamp();

    String getReceipt();

    Map<String, Object> getAdditionalInfo();

    /** The error that ended the transaction, or null. */
    com.ea.nimble.Error getError();
}
