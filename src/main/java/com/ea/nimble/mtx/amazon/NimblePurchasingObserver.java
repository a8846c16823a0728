/*
 * Bridges the Amazon In-App Purchasing SDK to Nimble's callback interfaces. Each initiate method
 * starts an asynchronous PurchasingManager request and stores the caller's callback, keyed by the
 * returned request ID for purchases and item data or in a single field for restore. The matching
 * on-Response override, reached through the observer registered in the constructor, removes that
 * entry, converts the Amazon data into AmazonTransaction or SynergyCatalogItem objects and invokes
 * the callback. Purchase responses with no stored request go to the main purchase callback, and
 * only one restore can run at a time, possibly across several paged responses.
 */
package com.ea.nimble.mtx.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.ea.nimble.Error;
import com.ea.nimble.Log;
import com.ea.nimble.mtx.NimbleMTXTransaction;
import com.ea.nimble.mtx.catalog.synergy.SynergyCatalogItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NimblePurchasingObserver extends BasePurchasingObserver {
     private PurchaseCallback m_mainPurchaseCallback;
     /**
      * Pending purchases keyed by SDK request ID; added when a purchase starts and removed in
      * onPurchaseResponse.
      */
     private Map<String, PurchaseInfo> m_purchaseInfo;
     /**
      * Pending item-data callbacks keyed by SDK request ID; removed when onItemDataResponse
      * arrives, so each fires at most once.
      */
     private Map<String, ItemDataCallback> m_itemDataCallbacks;
     /**
      * Non-null while a restore is in progress, which is what initiateRestoreTransactionsRequest
      * checks to refuse a second one.
      */
     private RestoreTransactionsCallback m_restoreCallback;
     /**
      * Receipts gathered across paged purchase-update responses; stays null until a page succeeds,
      * which is how a fully failed restore is detected.
      */
     private Set<AmazonTransaction> m_restoredTransactions;
    
     NimblePurchasingObserver(PurchaseCallback mainPurchaseCallback, Context context) {
          super(context);
          m_purchaseInfo = new HashMap<String, PurchaseInfo>();
          m_itemDataCallbacks = new HashMap<String, ItemDataCallback>();
          m_mainPurchaseCallback = mainPurchaseCallback;
          // Registering here means SDK responses are delivered to this object's overrides from
          // construction on.
          PurchasingManager.registerObserver(this);
     }
    
     void initiatePurchaseRequest(AmazonTransaction purchaseTransaction, PurchaseCallback callback) {
          // The state is set before the request so the transaction already reads as pending when
          // the callback gets it.
          purchaseTransaction.m_state = NimbleMTXTransaction.TransactionState.WAITING_FOR_PLATFORM_RESPONSE;
          // The returned request ID is the only link to the later onPurchaseResponse, so the
          // transaction and callback are stored under it.
          String requestId = PurchasingManager.initiatePurchaseRequest(purchaseTransaction.m_sku);
          PurchaseInfo info = new PurchaseInfo();
          info.callback = callback;
          info.transaction = purchaseTransaction;
          m_purchaseInfo.put(requestId, info);
     }
    
     void initiateItemDataRequest(Set<String> skus, ItemDataCallback callback) {
          Log.Helper.LOGD("MTXAMAZON::Observer::initateItemDataRequest: " + skus);
          String requestId = PurchasingManager.initiateItemDataRequest(skus);
          // The entry is only removed in onItemDataResponse, so the callback runs only if the SDK
          // answers this request ID.
          m_itemDataCallbacks.put(requestId, callback);
     }
    
     void initiateRestoreTransactionsRequest(RestoreTransactionsCallback callback) {
          // A second restore fails at once with a null set, leaving the running restore and its
          // callback untouched.
          if(m_restoreCallback != null) {
             Error error = new Error(Error.Code.UNKNOWN, "Can't restore items while request is already in progress");
             callback.onRestoreTransactionsResponse(null, error);
          } else {
                m_restoreCallback = callback;
                // Starts from the first page; later pages are requested from
                // onPurchaseUpdatesResponse using each response's offset.
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
          }
     }
    
     /**
      * Fills m_price for every transaction lacking one, first from items by SKU and then, for SKUs
      * not found there, by one Amazon item-data request; callback runs after all prices are set,
      * synchronously when nothing had to be fetched. Example: three transactions with null prices,
      * two of whose SKUs are in items, leave one SKU to fetch asynchronously.
      */
     void prepareTransactionsForVerification(final Set<AmazonTransaction> transactions, final Map<String, SynergyCatalogItem> items, final CompletionCallback callback) {
          final Set<AmazonTransaction> transactionsNeedingPrice = new HashSet<AmazonTransaction>();
          for(AmazonTransaction transaction : transactions) {
               if(transaction.m_price == null) {
                    SynergyCatalogItem item = items.get(transaction.m_sku);
                    if(item != null) {
                         transaction.m_price = item.getPriceDecimal();
                    }
                    else {
                         transactionsNeedingPrice.add(transaction);
                    }
               }
          }
          if(transactionsNeedingPrice.size() > 0) {
               // Collected as a set so transactions sharing a SKU cause one lookup.
               Set<String> skus = new HashSet<String>();
               for(AmazonTransaction transaction : transactionsNeedingPrice) {
                    skus.add(transaction.m_sku);
               }
               ItemDataCallback itemCallback = new ItemDataCallback() {
                    public void onItemDataResponse(Set<SynergyCatalogItem> itemData, Error error) {
                         Map<String, SynergyCatalogItem> itemMap = new HashMap<String, SynergyCatalogItem>();
                         if(itemData != null) {
                              for(SynergyCatalogItem item : itemData) {
                                   itemMap.put(item.getSku(), item);
                              }
                         }
                         // If the request failed, itemData is null and the map stays empty, so
                         // every transaction here falls to the default below; the error argument
                         // is not consulted.
                         for(AmazonTransaction transaction : transactionsNeedingPrice) {
                              SynergyCatalogItem item = itemMap.get(transaction.m_sku);
                              if(item != null) {
                                   transaction.m_price = item.getPriceDecimal();
                              }
                              else {
                                   Log.Helper.LOGE("MTXAMAZON::Couldn't retrieve product info for purchase verification. Using default values.");
                                   // A zero price lets verification continue instead of leaving
                                   // the transaction unpriced.
                                   transaction.m_price = 0.0f;
                              }
                         }
                         callback.onCompletion();
                    }
               };
               initiateItemDataRequest(skus, itemCallback);
          }
          else {
               callback.onCompletion();
          }
     }
    
     // BasePurchasingObserver OVERRIDES
    
     public void onSdkAvailable(boolean isSandboxMode) {
          Log.Helper.LOGD("MTXAMAZON::Sandbox mode active: " + isSandboxMode);
     }
    
     public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
          String requestId = purchaseResponse.getRequestId();
          PurchaseCallback callback;
          AmazonTransaction transaction;
          // Removing rather than reading ensures each request ID is answered once.
          PurchaseInfo info = m_purchaseInfo.remove(requestId);
          if(info == null) {
               // No pending request for this ID; report it through the main callback
               callback = m_mainPurchaseCallback;
               // An unmatched purchase gets a fresh transaction with a generated ID and the
               // current time; its type and state stay unset.
               transaction = new AmazonTransaction();
               transaction.m_transactionId = AmazonTransaction.generateTransactionId();
               transaction.m_timeStamp = new Date();
          }
          else {
               callback = info.callback;
               transaction = info.transaction;
          }
          // Recorded for every status, including failures.
          transaction.m_additionalInfo.put("amazonUid", purchaseResponse.getUserId());
          // On success the SKU is taken from the receipt, replacing the requested one; each
          // failure status maps to its own Nimble error code. The state is not changed here, so it
          // stays as initiatePurchaseRequest set it.
          switch(purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                     transaction.m_sku = purchaseResponse.getReceipt().getSku();
                     transaction.m_receipt = purchaseResponse.getReceipt().getPurchaseToken();
                     transaction.m_userId = purchaseResponse.getUserId();
                     break;
                case FAILED:
                     transaction.m_error = new Error(Error.Code.UNKNOWN, "Purchase error");
                     break;
                case INVALID_SKU:
                     transaction.m_error = new Error(Error.Code.MTX_ITEM_UNAVAILABLE, "Invalid SKU");
                     break;
                case ALREADY_ENTITLED:
                     transaction.m_error = new Error(Error.Code.MTX_ITEM_ALREADY_PURCHASED, "Item already owned");
                     break;
           }
          // Failures reach the callback only through the transaction's m_error.
          callback.onPurchaseResponse(transaction);
     }
    
     public void onItemDataResponse(ItemDataResponse itemDataResponse) {
          Set<SynergyCatalogItem> itemSet;
          Error error;
          switch (itemDataResponse.getItemDataRequestStatus()) {
                // Both success statuses build items from the returned map; SKUs absent from it are
                // left for callers such as prepareTransactionsForVerification to treat as missing.
                case SUCCESSFUL:
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                     itemSet = new HashSet<SynergyCatalogItem>();
                     Map<String, Item> itemData = itemDataResponse.getItemData();
                     for(Map.Entry<String, Item> entry : itemData.entrySet()) {
                          Item amazonItem = entry.getValue();
                          SynergyCatalogItem nimbleItem = new SynergyCatalogItem(entry.getKey());
                          String price = amazonItem.getPrice();
                          // Keeps both a parsed number and Amazon's display string, so "$0.99"
                          // stores 0.99 and the formatted text "$0.99".
                          nimbleItem.setPriceDecimal(extractFloatFromFormattedPrice(price));
                          nimbleItem.setPriceWithCurrencyAndFormat(price);
                          itemSet.add(nimbleItem);
                     }
                     error = null;
                     break;
                default:
                     // Any other status yields a null set with an error.
                     itemSet = null;
                     error = new Error(Error.Code.UNKNOWN, "Couldn't retrieve product info");
           }
           String requestId = itemDataResponse.getRequestId();
           // A response whose request ID has no stored callback is dropped without notice.
           ItemDataCallback callback = m_itemDataCallbacks.remove(requestId);
           if(callback != null) {
                 callback.onItemDataResponse(itemSet, error);
           }
     }
    
     public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
          switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                // Failed pages add nothing, so the set stays null if no page succeeds.
                case SUCCESSFUL:
                     if(m_restoredTransactions == null) {
                          m_restoredTransactions = new HashSet<AmazonTransaction>();
                     }
                     Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                     // Each receipt becomes a RESTORE transaction waiting for verification, with a
                     // new local ID and the current time rather than the original purchase time.
                     for(Receipt receipt : receipts) {
                           AmazonTransaction transaction = new AmazonTransaction();
                           transaction.m_transactionId = AmazonTransaction.generateTransactionId();
                           transaction.m_sku = receipt.getSku();
                           transaction.m_receipt = receipt.getPurchaseToken();
                           transaction.m_type = NimbleMTXTransaction.TransactionType.RESTORE;
                           transaction.m_timeStamp = new Date();
                           transaction.m_state = NimbleMTXTransaction.TransactionState.WAITING_FOR_VERIFICATION;
                           transaction.m_userId = purchaseUpdatesResponse.getUserId();
                           m_restoredTransactions.add(transaction);
                     }
                     break;
           }
           // Without a callback the page is dropped and no further pages are requested.
           if(m_restoreCallback == null) {
                  Log.Helper.LOGE("MTXAMAZON::Error: Restore transactions completed with no callback");
                  return;
           }
           // The callback fires only after the last page, with transactions from every successful
           // page together.
           if(purchaseUpdatesResponse.isMore()) {
                  PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
           }
           else {
                  Error error = null;
                  if(m_restoredTransactions == null) { // no successful response was received
                        error = new Error(Error.Code.UNKNOWN, "Couldn't restore transactions");
                  }
                  m_restoreCallback.onRestoreTransactionsResponse(m_restoredTransactions, error);
                  // Clearing both fields lets a new restore start and stops receipts carrying over
                  // into it.
                  m_restoreCallback = null;
                  m_restoredTransactions = null;
           }
     }
    
     /**
      * Keeps only digit runs and ignores currency symbols and separators. For "$1,299.99" the runs
      * are "1", "299" and "99", giving 1299.99; "€5" gives 5 and "¥1,200" gives 1200. A price
      * without digits gives 0.
      */
     private float extractFloatFromFormattedPrice(String formattedPrice) {
          // Each match is one maximal run of digits; everything between runs is treated as a
          // separator.
          Pattern p = Pattern.compile("\\d+");
          Matcher m = p.matcher(formattedPrice);
          List<String> matchList = new ArrayList<String>();
          while(m.find()) {
               matchList.add(m.group());
          }
          StringBuilder builder = new StringBuilder();
          // Every run except the last is concatenated into the integer part.
          for(int i = 0; i < matchList.size() - 1; i++) {
               builder.append(matchList.get(i));
          }
          if(matchList.size() == 0) {
               Log.Helper.LOGE("No digits found in price! Unable to parse float from " + formattedPrice);
               return 0;
          }
          else if(matchList.size() == 1) {
               builder.append(matchList.get(0));
          }
          else {
                // When there is more than one run, the last run is the fractional part unless it
                // is a group of three digits after a thousands separator.
                String lastRun = matchList.get(matchList.size() - 1);
                // A three-digit last run is taken as a thousands group, so "1.234" gives 1234
                // while "1,5" gives 1.5.
                if(lastRun.length() != 3) {
                     builder.append(".");
                }
                builder.append(lastRun);
          }
          return Float.parseFloat(builder.toString());
     }
    
     //////// Nested classes
    
     private class PurchaseInfo {
          /**
           * Pairs the transaction being bought with the callback to notify, stored per request ID
           * in m_purchaseInfo.
           */
          AmazonTransaction transaction;
          PurchaseCallback callback;
     }
    
     /**
      * Receives every purchase outcome, successful or not; failures are carried in the
      * transaction's m_error.
      */
     interface PurchaseCallback {
           void onPurchaseResponse(AmazonTransaction transaction);
      }
    
      interface ItemDataCallback {
           /**
            * itemData is null and error is set when the request failed.
            */
           void onItemDataResponse(Set<SynergyCatalogItem> itemData, Error error);
      }
    
      interface RestoreTransactionsCallback {
            /**
             * transactions is null when the restore failed or another restore was already running.
             */
            void onRestoreTransactionsResponse(Set<AmazonTransaction> transactions, Error error);
       }
    
       interface CompletionCallback {
             /**
              * Signals that prepareTransactionsForVerification has set a price on every
              * transaction it was given.
              */
             void onCompletion();
        }
    
}
