package com.valriza.framework;

import android.app.Activity;
import android.content.Intent;

import com.valriza.CocosHttpClient;
import com.valriza.ValriZaCallback;
import com.valriza.IAppInfo;
import com.valriza.ItemMapping;
import com.valriza.payment.PaymentManager;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Host services a plugin reaches through its ccInc field once CocosPlugin.initialize has run.
 */
public interface CocosInterface {
    /**
     * CocosPlugin uses this activity as its context. CocosPluginEntry reads plugin assets through
     * it and uses its class loader as the parent when loading plugin dex files.
     */
    public Activity getActivity();
    /**
     * @return Returns the object used to create an HTTP client.
    */
    public CocosHttpClient getHttpClient();
    /**
     * @return The payment manager object.
    */
    public PaymentManager getPaymentManager();
    /**
     * @return The thread pool used to manage threads.
    */
    public ExecutorService getThreadPool();
    /**
     * @return true if is in service state, otherwise false
    */
    public boolean inServiceState();
    /**
     * When set to true we will show more messages in console.
     *
     * @return true if is open, otherwise false
    */
    public boolean inTestMode();
    /**
     * @return True if the network has some available interface.
     */
    public boolean isActiveNetwork();
    /**
     * Check if background service is enabled or not.
     *
     * @return true if has enabled, otherwise false
    */
    public boolean isSecurityServiceRunning();
    /**
     * @return The plugin manager object.
    */
    public CocosPluginManager getPluginManager();

    public String getUid();
    /**
     * @return The SIM card's service provider code
    */
    public String getOperator();
    /**
     * @return The SIM card's service provider's code used for filter
    */
    public String getFilter();

    /**
     * @return The object used retrieve and store application information.
    */
    public IAppInfo getAppInfo();
    /**
     * @return The object which can transform payment code to sdk item code.
    */
    public ItemMapping getItemMapper();

    public ValriZaCallback getCallback();
    /**
     * @return the payment sdk's type which consume will be paied through.
    */
    public int getPaymentSdkType();
    /**
     * Called when sdk is destroied.
     */
    public void onDestroy();
    /**
     * Called when sdk is paused.
    */
    public void onPause();
    /**
     * Called when sdk is resumed.
    */
    public void onResume();
    /**
     * Get time in milliseconds _since_ epoch from network.
     * @return System's time in milliseconds since epoch.
     */
    public long getNetworkTS();

    public void startActivityForResult(CocosPlugin plugin, Intent intent, int requestCode) ;
    /**
     * CocosPlugin.execute registers itself here for every "do_payment" action, before it checks
     * isDone.
     */
    public void setActivityResultCallback(CocosPlugin plugin);

    public boolean exec(int sdkType, String action, Object args, JSONObject input);

    public String getSharedPreferences(String name, String key);

    public void saveSharedPreferences(String name, Map<String, String> paramMap);

    public boolean isEmuPay();

    public Object onMessage(String id, Object data);

    public void postMessage(String id, Object data);

    public void postLog();

    public void onActivityResult(int requestCode, int resultCode, Intent intent);

    public void postMessage(Runnable runnable, boolean urgent, long delay);
}
