/*
 * Holds one Amazon in-app transaction as package-private fields that NimblePurchasingObserver in
 * this package fills in, and exposes them read-only through the NimbleMTXTransaction getters.
 * Externalizable support writes and reads all ten fields as objects in one fixed order, so a
 * transaction can be persisted and rebuilt. The no-argument constructor, which deserialization
 * also uses, starts with an empty additional-info map.
 */
package com.ea.nimble.mtx.amazon;

import com.ea.nimble.Error;
import com.ea.nimble.mtx.NimbleMTXTransaction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class AmazonTransaction implements NimbleMTXTransaction, Externalizable {
     Error m_error;
     Float m_price;
     String m_receipt;
     String m_sku;
     TransactionState m_state;
     Date m_timeStamp;
     String m_transactionId;
     TransactionType m_type;
     String m_userId;
     Map<String, Object> m_additionalInfo;
    
     public AmazonTransaction() {
          m_additionalInfo = new HashMap<String, Object>();
     }
    
     public String getTransactionId() {
          return this.m_transactionId;
     }
          
     public String getItemSku() {
          return this.m_sku;
     }
          
     public TransactionState getTransactionState() {
          return this.m_state;
     }
          
     public TransactionType getTransactionType() {
          return this.m_type;
     }
          
     /**
      * Unboxes m_price, so calling this while the price is still null throws NullPointerException;
      * NimblePurchasingObserver.prepareTransactionsForVerification fills the price first.
      */
     public float getPriceDecimal() {
          return m_price;
     }
          
     public Date getTimeStamp() {
          return m_timeStamp;
     }
          
     public String getReceipt() {
          return m_receipt;
     }
          
     public Map<String, Object> getAdditionalInfo() {
          return m_additionalInfo;
     }
    
     /**
      * Must read in exactly the order writeExternal writes; reordering either method, or adding a
      * field to only one of them, breaks reading of saved transactions.
      */
     public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
          m_transactionId = (String) in.readObject();
          m_sku = (String) in.readObject();
          m_type = (TransactionType) in.readObject();
          m_price = (Float) in.readObject();
          m_timeStamp =  (Date) in.readObject();
          m_receipt = (String) in.readObject();
          m_state = (TransactionState) in.readObject();
          m_additionalInfo = (Map<String, Object>) in.readObject();
          m_error = (Error) in.readObject();
          m_userId = (String) in.readObject();
     }

     public void writeExternal(ObjectOutput out) throws IOException {
          out.writeObject(m_transactionId);
          out.writeObject(m_sku);
          out.writeObject(m_type);
          // The price is stored as an object, so a price not known yet stays null.
          out.writeObject(m_price);
          out.writeObject(m_timeStamp);
          out.writeObject(m_receipt);
          out.writeObject(m_state);
          out.writeObject(m_additionalInfo);
          out.writeObject(m_error);
          out.writeObject(m_userId);
     }
          
     public Error getError() {
          return m_error;
     }
     
     /**
      * Gives the local transaction ID for transactions created from SDK data rather than from a
      * caller's request, such as unmatched purchases and restored receipts.
      */
     static String generateTransactionId()
     {
         UUID uuid = UUID.randomUUID();
         return uuid.toString();
     }
}
