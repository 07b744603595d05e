/*
 * Sends text messages on a background AsyncTask and turns the platform's sent-status broadcasts
 * into numbered actions for an SmsCallback. For each message, sendSms raises a shared counter and
 * queues a timeout on a private HandlerThread. SmsReceiver lowers the counter on each sent report,
 * and the last report or the first timeout clears the sending flag and the queued timeouts. Sends
 * given a databatch id are also tracked as SmsDataBatch records, which can be queried by id for
 * success count, progress and a notify flag. registerSmsReceiver must run before sending because
 * it sets the action strings the intents and filters use.
 */
package com.valriza.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.valriza.LogTag;
import com.valriza.framework.CocosInterface;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsUtil {
    /**
     * Built from the package name in registerSmsReceiver and null until then; static, so the last
     * registration of any instance sets them for all.
     */
    private static String ACTION_SMS_SEND = null;
    private static String ACTION_SMS_DELIVERY = null;
    
    /**
     * Action codes passed as the first argument of SmsCallback.onAction; the second argument is
     * the platform result code, or -1 when there is none.
     */
    public static final int PRE_SEND_SMS = 6;
    public static final int SEND_SMS_TIME_OUT = 0;
    public static final int RECEIVE_SMS_ON_RECEIVED = 5;
    public static final int SEND_SMS_IN_BACKGROUND_ERROR = 4;
    public static final int RESULT_ERROR = 3;
    public static final int RESULT_CANCELED = 2;
    public static final int RESULT_OK = 1;
    
    private final CocosInterface ctx;
    
    private SmsReceiver sendReceiver;
    private SmsReceiver deliveryReceiver;
    
    private ProgressDialog dialog;
    
    private SmsCallback mSmsCallback;
    /**
     * True from the first queued message until its last outstanding send report arrives or a
     * timeout fires; reports that arrive while it is false are dropped.
     */
    private boolean mSending;
    private int resultCode;
    
    private final HandlerThread thread;
    private final Handler handler;
    
    private SmsSender mSender;
    
    /**
     * Records for sends started with a non-empty databatch id; sendSms adds one per call, and the
     * receiver removes it when its last expected send report arrives.
     */
    private List<SmsDataBatch> dataBatchs = new ArrayList<SmsDataBatch>();
    
    /**
     * Number of queued messages whose send report has not arrived yet; the timeout resets it to 0.
     */
    private final AtomicInteger atomicCounter = new AtomicInteger();
    
    private static final String EXTRA_TOKEN = "token";
    /**
     * Two random longs in hex, put into every status intent; the receiver ignores broadcasts that
     * do not carry this exact value.
     */
    private final String broadcastToken = Long.toHexString(new SecureRandom().nextLong())
            + Long.toHexString(new SecureRandom().nextLong());
    
    /**
     * Runs on send_msg_thread and handles only SEND_SMS_TIME_OUT; other message codes fall through
     * the switch unhandled.
     */
    class WorkThreadHanlder extends Handler {

        public WorkThreadHanlder(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (ctx != null && ctx.inTestMode()) {
                LogTag.debug("[SendMessageHandler] handleMessage: " + msg);
            }
            switch (msg.what) {
            case SEND_SMS_TIME_OUT:
                mSending = false;
                atomicCounter.set(0);
                // Drops the remaining per-message timeouts, so one send gets a single timeout
                // action however many messages it queued.
                removeMessages(SEND_SMS_TIME_OUT);
                if (mSmsCallback != null) {
                    mSmsCallback.onAction(SEND_SMS_TIME_OUT, -1);
                }
                break;
            }
        }
    }

    
    /**
     * One instance listens for the sent action and one for the delivery action. Both run the token
     * check and batch lookup, but only sent reports change the counters or reach the callback.
     */
    public class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent in) {
            
            String action = in.getAction();
            if (action == null || !broadcastToken.equals(in.getStringExtra(EXTRA_TOKEN))) {
                LogTag.warn("Ignoring sms status broadcast without matching token");
                return;
            }
            String dataBatchId = in.getStringExtra("databatch");
            SmsDataBatch smsDataBatch = null;
            
            if(!TextUtils.isEmpty(dataBatchId)){
                LogTag.debug("dataBatchId: " + dataBatchId);
                Iterator<SmsDataBatch> iterator = SmsUtil.this.dataBatchs.iterator();
                while(iterator.hasNext()){
                    SmsDataBatch listed = iterator.next();
                    if (listed.getDataBatch().equals(dataBatchId)) {
                        smsDataBatch = listed;
                        LogTag.debug("dataBatchId: " + dataBatchId + "size:" + smsDataBatch.getSmsSize()
                                + ",currentSize:" + smsDataBatch.getCurrentSize());
                        // currentSize counts send reports already handled, so size - 1 means this
                        // send report is the last one expected. The batch leaves the list here, but
                        // smsDataBatch still points to it and is updated below. After removal, the
                        // getters return -1 or false for this id. Delivery reports also pass
                        // through this lookup, but never remove the batch.
                        if (action.equals(ACTION_SMS_SEND)
                                && smsDataBatch.getCurrentSize() == smsDataBatch.getSmsSize() - 1) {
                            iterator.remove();
                            LogTag.debug("dataBatchId: " + dataBatchId + "removed from databatch list");
                        }
                        break;
                    }
                }
            }
            
            // The code that SmsManager attached when it fired this PendingIntent, kept in the
            // resultCode field.
            resultCode = getResultCode();
            if (ctx != null && ctx.inTestMode()) {
                LogTag.debug("onReceive(): " + action + ", resultCode: " + resultCode);
            }
            
            // A report after a timeout reset is dropped here, so it neither lowers the counter nor
            // updates a batch nor reaches the callback.
            if (action.equals(ACTION_SMS_SEND) && !mSending) {
                // after timed out and send success
                return;
            }
            
            if (action.equals(ACTION_SMS_SEND)) {
                // Example: three queued messages bring the counter to 3; reports take it to 2, 1,
                // then 0, and only the third clears mSending.
                if (atomicCounter.decrementAndGet() == 0) {
                    mSending = false;
                }
            }

            if (action.equals(ACTION_SMS_SEND)) {
                
                if(smsDataBatch != null){
                    // Only RESULT_OK counts as success, but every accepted report advances
                    // currentSize, so the success count never exceeds the reports handled.
                    if (Activity.RESULT_OK == resultCode) {
                        smsDataBatch.increaseSuccessCount();
                    }
                    smsDataBatch.increaseCurrentSize();
                }
                // The queued timeouts are cleared once every outstanding send report has arrived.
                if (!mSending) {
                    handler.removeMessages(SEND_SMS_TIME_OUT);
                }
                
                // Maps the platform code to an action: cancel, OK, and four SmsManager errors map
                // to RESULT_ERROR. Any other code is only logged and gets no specific action.
                switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    if (mSmsCallback != null) {
                        mSmsCallback.onAction(RESULT_CANCELED, resultCode);
                    }
                    break;
                case Activity.RESULT_OK:
                    if (mSmsCallback != null) {
                        mSmsCallback.onAction(RESULT_OK, resultCode);
                    }
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    if (mSmsCallback != null) {
                        mSmsCallback.onAction(RESULT_ERROR, resultCode);
                    }
                    break;
                default:
                    LogTag.warn("Send sms failed, unkown ResultCode!");
                }
                
                // Follows every accepted sent report, so a known code produces two callback
                // actions and an unknown code produces one.
                if (mSmsCallback != null) {
                    mSmsCallback.onAction(RECEIVE_SMS_ON_RECEIVED, resultCode);
                }
            }
        }
    }

    /**
     * Runs sendSms off the calling thread; the two-argument constructor leaves databatch null, so
     * that send is not tracked as a batch.
     */
    private class SmsSender extends AsyncTask<Void, Void, Void> {
        private final String[] smsAddr;
        private final String[] smsBody;
        private String databatch;
        

        public SmsSender(String[] smsAddr, String[] smsBody) {
            this.smsAddr = smsAddr;
            this.smsBody = smsBody;
        }
        
        public SmsSender(String[] smsAddr, String[] smsBody, String databatch) {
            this.smsAddr = smsAddr;
            this.smsBody = smsBody;
            this.databatch = databatch;
        }
        
        @Override
        protected Void doInBackground(Void... param) {
            try {
                sendSms(smsAddr, smsBody, databatch);
            } catch (Exception e) {
                // Any exception from sendSms, such as a body array shorter than the address array,
                // clears the queued timeouts and reports SEND_SMS_IN_BACKGROUND_ERROR.
                handler.removeMessages(SEND_SMS_TIME_OUT);
                if (mSmsCallback != null) {
                    mSmsCallback.onAction(SEND_SMS_IN_BACKGROUND_ERROR, -1);
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            if (mSmsCallback != null) {
                mSmsCallback.onAction(PRE_SEND_SMS, -1);
            }
        }
    }
    
    public SmsUtil(CocosInterface ctx) {
        this.ctx = ctx;
        this.thread = new HandlerThread("send_msg_thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so the handler is
        // always bound to send_msg_thread.
        this.handler = new WorkThreadHanlder(thread.getLooper());
    }

    /**
     * Action strings join the package name and a fixed suffix without a separator. Calling this
     * twice registers new receivers and leaves the earlier ones registered.
     */
    public void registerSmsReceiver() {
        ACTION_SMS_SEND = ctx.getActivity().getPackageName() + "com.valriza.sdk.sms.send";
        ACTION_SMS_DELIVERY = ctx.getActivity().getPackageName() + "com.valriza.sdk.sms.delivery";
        this.sendReceiver = new SmsReceiver();
        IntentFilter sendFilter = new IntentFilter(ACTION_SMS_SEND);
        ctx.getActivity().registerReceiver(sendReceiver, sendFilter);

        this.deliveryReceiver = new SmsReceiver();
        IntentFilter deliveryFilter = new IntentFilter(ACTION_SMS_DELIVERY);
        ctx.getActivity().registerReceiver(deliveryReceiver, deliveryFilter);
    }
    
    /**
     * Each receiver field is cleared only when its unregister succeeds; failures are logged.
     * Quitting the thread discards any queued timeouts.
     */
    public void unregisterSmsReceiver() {
        if (sendReceiver != null) {
            try {
                ctx.getActivity().unregisterReceiver(sendReceiver);
                sendReceiver = null;
            } catch (Exception e) {
                LogTag.error("unregisterSmsReceiver error: ", e);
            }
        }
        
        if (deliveryReceiver != null) {
            try {
                ctx.getActivity().unregisterReceiver(deliveryReceiver);
                deliveryReceiver = null;
            } catch (Exception e) {
                LogTag.error("unregisterSmsReceiver error: ", e);
            }
        }
        
        if (mSender != null) {
            mSender.cancel(true);
        }
        thread.quit();
    }

    /**
     * Addresses and bodies are paired by index up to smsAddr.length, so smsBody must have at least
     * as many entries. Null arrays return before anything is tracked or sent.
     */
    private void sendSms(String[] smsAddr, String[] smsBody, String databatch) throws Exception {
        
        if(smsAddr == null || smsBody == null)
            return;
        
        // A batch is tracked only when it has a non-empty id. Its expected size is the number of
        // messages sent, the pairs with an address and a body.
        if(!TextUtils.isEmpty(databatch)){
            SmsDataBatch dataBatch = new SmsDataBatch();
            dataBatch.setDataBatch(databatch);
            int size = 0;
            for (int i = 0; i < smsAddr.length; i++) {
                if (!TextUtils.isEmpty(smsAddr[i]) && !TextUtils.isEmpty(smsBody[i])) {
                    size++;
                }
            }
            dataBatch.setSmsSize(size);
            // Added before any message is sent, so the receiver can find it. Example: addresses
            // {"a","","c"} with bodies {"x","y",""} give size 1, because only pair 0 has both.
            dataBatchs.add(dataBatch);
            LogTag.debug("add sms data batch databatch:" + dataBatch.getDataBatch()
                    + ",sms size is:" + dataBatch.getSmsSize());
        }
        
        SmsManager sender = SmsManager.getDefault();
        Intent sIntent = new Intent(ACTION_SMS_SEND);
        // Limits the broadcast to this app's package, where the registered SmsReceiver instances
        // pick it up.
        sIntent.setPackage(ctx.getActivity().getPackageName());
        sIntent.putExtra("databatch", databatch);
        sIntent.putExtra(EXTRA_TOKEN, broadcastToken);
        // The request code comes from the databatch, so each batch has its own PendingIntent and a
        // later batch does not overwrite the extras of an earlier one. All messages of a batch
        // share it, so a report identifies only the databatch, not which message it was.
        int requestCode = databatch == null ? 0 : databatch.hashCode();
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. All sends without a databatch share request code 0.
        PendingIntent sentIntent = PendingIntent.getBroadcast(ctx.getActivity()
                .getApplicationContext(), requestCode, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent dIntent = new Intent(ACTION_SMS_DELIVERY);
        dIntent.setPackage(ctx.getActivity().getPackageName());
        dIntent.putExtra("databatch", databatch);
        dIntent.putExtra(EXTRA_TOKEN, broadcastToken);
        // Shares the request code with the sent intent but has a different action, so it is a
        // separate PendingIntent.
        PendingIntent deliveryIntent = PendingIntent.getBroadcast(ctx.getActivity()
                .getApplicationContext(), requestCode, dIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        for (int i = 0; i < smsAddr.length; i++) {
            // Skipped pairs are neither counted, timed nor sent, which keeps the send loop in line
            // with the batch size counted above.
            if (TextUtils.isEmpty(smsAddr[i]) || TextUtils.isEmpty(smsBody[i])) {
                continue;
            }

            if (ctx != null && ctx.inTestMode()) {
                LogTag.info("Send sms to " + (ctx.inTestMode() ? smsAddr[i] : "******") + ", msg: "
                        + (ctx.inTestMode() ? smsBody[i] : "******"));
            }
            
            // Set before sendTextMessage so a report that arrives at once is not dropped by the
            // receiver's mSending check and cannot take the counter below zero.
            mSending = true;
            atomicCounter.incrementAndGet();
            
            // One 60 000 ms timeout is queued per message. The first to fire, on the worker thread,
            // clears mSending, the counter and the other timeouts, and reports -1.
            handler.sendMessageDelayed(handler.obtainMessage(SEND_SMS_TIME_OUT),
                    60 * 1000);
            
            // A null service-center address leaves the choice to the platform; the two
            // PendingIntents fire later with the send and delivery results.
            sender.sendTextMessage(smsAddr[i],
                    null,
                    smsBody[i],
                    sentIntent,
                    deliveryIntent);
        }
    }

    /**
     * Each call replaces mSender, so unregisterSmsReceiver cancels only the latest task; AsyncTask
     * expects execute to be called on the main thread.
     */
    public void executeSendSms(String[] smsAddr, String[] smsBody) {
        this.mSender = new SmsSender(smsAddr, smsBody);
        this.mSender.execute();
    }
    
    public void executeSendSms(String[] smsAddr, String[] smsBody, String databatch) {
        this.mSender = new SmsSender(smsAddr, smsBody, databatch);
        this.mSender.execute();
    }

    /**
     * The callback is invoked from several threads: the receiver's onReceive thread,
     * send_msg_thread for timeouts, and the AsyncTask worker for background errors.
     */
    public void setSmsCallback(SmsCallback smsCallback) {
        this.mSmsCallback = smsCallback;
    }

    public void showProgressDialog() {
        // While a dialog is held, repeated calls do nothing; the dialog cannot be cancelled by the
        // user and must be closed with hideProgressDialog.
        if (dialog == null) {
            dialog = new ProgressDialog(this.ctx.getActivity());
            dialog.setMessage("执行支付，请等待...");
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void hideProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Clearing the field lets the next showProgressDialog create a new dialog.
            dialog = null;
        }
    }
    
    /**
     * Returns the success count of the first record with this id, or -1 for an empty id or a
     * record that is no longer listed.
     */
    public int getDataBatchSuccessCount(String databatch){
        SmsDataBatch smsDataBatch = null;
        if(!TextUtils.isEmpty(databatch)){
            LogTag.debug("getDataBatchSuccessCount: " + databatch);
            Iterator<SmsDataBatch> iterator = dataBatchs.iterator();
            while(iterator.hasNext()){
                smsDataBatch = iterator.next();
                if (smsDataBatch.getDataBatch().equals(databatch)) {
                    return smsDataBatch.getSuccessCount();
                }
            }
        }
        return -1;
    }

    
    /**
     * Returns currentSize, the number of send reports handled so far. Example: a batch of 3
     * returns 2 after two reports, and -1 once the third has removed it.
     */
    public int getDataBatchCurrentIndex(String databatch){
        SmsDataBatch smsDataBatch = null;
        if(!TextUtils.isEmpty(databatch)){
            LogTag.debug("getDataBatchCurrentIndex: " + databatch);
            Iterator<SmsDataBatch> iterator = dataBatchs.iterator();
            while(iterator.hasNext()){
                smsDataBatch = iterator.next();
                if (smsDataBatch.getDataBatch().equals(databatch)) {
                    return smsDataBatch.getCurrentSize();
                }
            }
        }
        return -1;
    }

    /**
     * False covers both an unknown id and a record not yet notified, so callers cannot tell them
     * apart.
     */
    public boolean getDataBatchHaveNotify(String databatch){
        SmsDataBatch smsDataBatch = null;
        if(!TextUtils.isEmpty(databatch)){
            LogTag.debug("getDataBatchHaveNotify: " + databatch);
            Iterator<SmsDataBatch> iterator = dataBatchs.iterator();
            while(iterator.hasNext()){
                smsDataBatch = iterator.next();
                if (smsDataBatch.getDataBatch().equals(databatch)) {
                    return smsDataBatch.isHasNotify();
                }
            }
        }
        return false;
    }

    /**
     * Marks every record with this id; repeated sendSms calls with the same id add separate
     * records.
     */
    public void setDataBatchNotify(String databatch) {
        if (!TextUtils.isEmpty(databatch)) {
            LogTag.debug("getDataBatchHaveNotify: " + databatch);
            for (SmsDataBatch smsDataBatch : dataBatchs) {
                if (smsDataBatch.getDataBatch().equals(databatch)) {
                    smsDataBatch.setHasNotify(true);
                }
            }
        }
    }
    
    /**
     * Returns the live list, not a copy; the receiver iterates over it and removes from it.
     */
    public List<SmsDataBatch> getDataBatchs() {
        return dataBatchs;
    }

    /**
     * From then on, the receiver and every lookup above use the new list.
     */
    public void setDataBatchs(List<SmsDataBatch> dataBatchs) {
        this.dataBatchs = dataBatchs;
    }
    
}
