package com.lansarix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.lansarix.factory.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends SMS messages and tells each message how its sending went; while the app is in view it
 * also listens for (and logs) incoming SMS messages.
 */
public class SmsCentre {
    private static final String LOGGER_TAG = "Origin_SMS";
    private static final String SENT_ACTION = "com.lansarix.SMS_SENT";
    private static final String EXTRA_MESSAGE_ID = "messageId";

    /**
     * A message to send; the on* method that matches the sending result is called.
     */
    public abstract static class SmsMessage {
        final String destinationAddress;
        final String serviceCentreAddress;
        final String text;
        final boolean reportSent;

        public SmsMessage(String destinationAddress, String serviceCentreAddress, String text, boolean reportSent) {
            this.destinationAddress = destinationAddress;
            this.serviceCentreAddress = serviceCentreAddress;
            this.text = text;
            this.reportSent = reportSent;
        }

        public abstract void onSentOk();

        public abstract void onSentGeneralFailure();

        public abstract void onSentNoService();

        public abstract void onSentRadioOff();

        public abstract void onSentUnknown(int rc);
    }

    private final Context context;
    private final Logger logger;
    private final Map<Integer, SmsMessage> awaitingReport = new ConcurrentHashMap<Integer, SmsMessage>();
    private final AtomicInteger messageIds = new AtomicInteger();
    private boolean listening;

    private final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final SmsMessage message = awaitingReport.remove(intent.getIntExtra(EXTRA_MESSAGE_ID, -1));
            if (message == null) {
                return;
            }
            final int rc = getResultCode();
            switch (rc) {
                case Activity.RESULT_OK:
                    message.onSentOk();
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    message.onSentGeneralFailure();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    message.onSentNoService();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    message.onSentRadioOff();
                    break;
                default:
                    message.onSentUnknown(rc);
                    break;
            }
        }
    };

    private final BroadcastReceiver incomingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (android.telephony.SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                logger.info("SMS received from " + message.getOriginatingAddress() + ": " + message.getMessageBody());
            }
        }
    };

    public SmsCentre(Activity context, LoggerFactory loggerFactory) {
        this.context = context.getApplicationContext();
        this.logger = loggerFactory.createLogger(LOGGER_TAG);
        this.context.registerReceiver(sentReceiver, new IntentFilter(SENT_ACTION));
        startListening();
    }

    public void sendMessage(SmsMessage message) {
        PendingIntent sentIntent = null;
        if (message.reportSent) {
            final int id = messageIds.incrementAndGet();
            awaitingReport.put(id, message);
            final Intent sent = new Intent(SENT_ACTION).setPackage(context.getPackageName()).putExtra(EXTRA_MESSAGE_ID, id);
            sentIntent = PendingIntent.getBroadcast(context, id, sent, 0);
        }
        logger.debug("sending SMS to " + message.destinationAddress);
        SmsManager.getDefault().sendTextMessage(message.destinationAddress, message.serviceCentreAddress, message.text, sentIntent, null);
    }

    void onRestart() {
        startListening();
    }

    void onStop() {
        if (listening) {
            context.unregisterReceiver(incomingReceiver);
            listening = false;
        }
    }

    private void startListening() {
        if (!listening) {
            context.registerReceiver(incomingReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
            listening = true;
        }
    }
}
