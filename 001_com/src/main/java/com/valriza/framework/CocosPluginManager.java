/*
 * Loads plugin descriptions from an encrypted plugins.xml asset and keeps one entry per numeric
 * type. It then passes actions and lifecycle events to the plugin objects those entries hold.
 * loadPlugins opens and decrypts the asset, parseFromAsset turns each plugin tag into an entry
 * through addEntry, and startupPlugins creates plugins for entries marked onload; init runs both,
 * either inline or on the host's thread pool. exec finds or creates the plugin for a type, runs an
 * action and reports the outcome through a callback wrapper, plus a failure result for payment
 * callbacks. Every other method walks the shared entries map.
 */
package com.valriza.framework;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.valriza.Config;
import com.valriza.LogTag;
import com.valriza.payment.PaymentCallback;
import com.valriza.payment.PaymentResult;
import com.valriza.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CocosPluginManager implements CocosPlugin.PluginActionListener
{
    /**
     * Keyed by entry type, so each type maps to at most one entry; iteration order over values is
     * not defined by HashMap.
     */
    private final HashMap<Integer, CocosPluginEntry> entries = new HashMap<Integer, CocosPluginEntry>();
    private final CocosInterface ctx;
    /**
     * Set by loadPlugins and read through isLoaded.
     */
    private boolean loaded;

    public CocosPluginManager(CocosInterface cocosInterface)
    {
        this.ctx = cocosInterface;
    }

    /**
     * Reads the whole stream and decrypts it; the key argument is not used.
     */
    private String decryptionMapperFile(InputStream inStream, String key)
    {
        // Bytes are copied one at a time until read returns -1, then turned into a String with the
        // platform default charset before decryption.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int ch;
        try
        {
            while ((ch = inStream.read()) != -1)
                byteArrayOutputStream.write(ch);
        }
        catch (IOException e)
        {
            // On a read error the bytes collected so far are still decrypted, so a partial file
            // reaches the parser.
            LogTag.error("decryptionMapperFile error: ", e);
        }

        return PBAESUtils.decrypt("111222", byteArrayOutputStream.toString());
    }

    /**
     * Returns true only if the parser reaches the end of the document without an exception.
     * Entries added before a failure stay in the map.
     */
    private boolean parseFromAsset(InputStream inStream)
    {
        String keyString = "111222";
        if (inStream == null)
            return false;
        String decryptStr = decryptionMapperFile(inStream, keyString);
        boolean result = true;
        ByteArrayInputStream bais = null;
        // If decryption yields null or an empty string, bais stays null and is still handed to the
        // parser, whose exception ends up in the catch below.
        if (!TextUtils.isEmpty(decryptStr))
        {
            bais = new ByteArrayInputStream(decryptStr.getBytes());
        }

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, attributes are looked up with a null namespace, so only
            // unprefixed attributes are read.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(bais, "UTF-8");
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                case XmlPullParser.START_TAG:
                    // Only start tags named plugin are used; every other event just advances the
                    // parser.
                    if ("plugin".equals(xpp.getName()))
                    {
                        String service = xpp.getAttributeValue(null, "service");
                        String opt = xpp.getAttributeValue(null, "operator");
                        String classId = xpp.getAttributeValue(null, "class");
                        String jar = xpp.getAttributeValue(null, "jar");
                        String mccmnc = xpp.getAttributeValue(null, "mccmnc");
                        String typeStr = xpp.getAttributeValue(null, "type");
                        // A missing type attribute gives 256. A non-numeric one throws
                        // NumberFormatException, which stops parsing and returns false.
                        int type = typeStr == null ? 256 : Integer.parseInt(typeStr);
                        boolean onload = "true".equals(xpp.getAttributeValue(null, "onload"));
                        boolean isDefault = "true".equals(xpp.getAttributeValue(null, "default"));
                        // Two plugin tags with the same type, including two that both lack a type
                        // and so share 256, leave only the later one in the map.
                        addEntry(new CocosPluginEntry(service, opt, classId, jar, mccmnc, type, onload, isDefault),
                                mccmnc);
                    }
                    break;
                }
                // Parser errors are logged here and rethrown so the outer catch marks the whole
                // parse as failed.
                try
                {
                    eventType = xpp.next();
                }
                catch (XmlPullParserException e)
                {
                    LogTag.error(e.toString());
                    throw e;
                }
                catch (IOException e)
                {
                    LogTag.error(e.toString());
                    throw e;
                }
            }
        }
        catch (Exception e)
        {
            LogTag.error("parseFromAsset error: ", e);
            result = false;

            // The byte stream is closed only on this failure path.
            if (bais != null)
            {
                try
                {
                    bais.close();
                }
                catch (IOException e1)
                {
                }
            }
        }

        return result;

    }

    private void pluginConfigurationMissing()
    {
        // Posted to the UI thread because this can run on a thread-pool thread when init is called
        // with background set, and a Toast must be shown from the UI thread.
        this.ctx.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(CocosPluginManager.this.ctx.getActivity(),
                        "ERROR: plugin.xml is missing. Add plugins.xml to assets folder.", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void addEntry(CocosPluginEntry entry, String mccmnc)
    {
        if ((this.ctx != null) && (this.ctx.inTestMode()))
        {
            LogTag.verbose("PluginEntry: " + entry);
        }
        // put replaces any existing entry of the same type; the mccmnc argument does not affect
        // storage.
        this.entries.put(entry.type, entry);
    }

    /**
     * Drops plugin references without calling their onDestroy, unlike onDestroy below.
     */
    public void clearPluginObjects()
    {
        Iterator<CocosPluginEntry> iter = this.entries.values().iterator();
        while (iter.hasNext())
        {
            CocosPluginEntry entry = iter.next();
            if (entry.plugin != null)
            {
                entry.plugin = null;
            }
        }
    }

    /**
     * Returns true only when the plugin accepts the action and the callback wrapper then reports
     * itself finished. Every other path returns false after sending a result.
     */
    public boolean exec(int type, String action, Object callbackContext, JSONObject options)
    {
        if ((this.ctx != null) && (this.ctx.inTestMode()))
        {
            LogTag.verbose("exec(): type=" + type + ", action=" + action);
        }

        boolean isFinished = false;
        // This local shadows the ctx field; in this method ctx is the callback wrapper and
        // this.ctx is the host.
        CocosCallbackCtx ctx = new CocosCallbackCtx(callbackContext);
        CocosPlugin plugin = getPlugin(type);

        if (plugin == null)
        {
            CocosPluginResult result = new CocosPluginResult(CocosPluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
            ctx.sendPluginResult(result);
            LogTag.warn("call to unknown plugin: " + type + ". " + result.getMessage());

            // Payment callbacks also receive a failed PaymentResult, so a caller waiting on
            // payFailed hears about the missing plugin.
            if (callbackContext instanceof PaymentCallback)
            {
                PaymentResult payResultInfo = new PaymentResult(type, PaymentResult.PAY_FAILED, PaymentResult.Status.NO_SDK_CLASS);
                ((PaymentCallback) callbackContext).payFailed(payResultInfo);
            }
        }
        else
        {
            plugin.setPluginActionListener(this);
            // For payment actions the pay code is read from options first. If options is null or
            // lacks payCode, the error is logged and execute still runs.
            if (action.equals(Config.ACTION_DO_PAYMENT))
            {
                try
                {
                    String payCode = options.getString("payCode");
                    plugin.setPayCode(payCode);
                }
                catch (Exception e)
                {
                    LogTag.error("get payCode error");
                }
            }
            try
            {
                if (!plugin.execute(action, options, ctx))
                {
                    CocosPluginResult result = new CocosPluginResult(CocosPluginResult.Status.INVALID_ACTION);
                    ctx.sendPluginResult(result);

                    // A rejected action reaches a payment callback as a failure only when the
                    // plugin's isDone flag is set.
                    if ((plugin.isDone) && (callbackContext instanceof PaymentCallback))
                    {
                        PaymentResult payResultInfo = new PaymentResult(type, PaymentResult.PAY_FAILED, PaymentResult.Status.INVALID_ACTION);
                        ((PaymentCallback) callbackContext).payFailed(payResultInfo);
                    }
                }
                else
                {
                    CocosPluginResult result = new CocosPluginResult(CocosPluginResult.Status.OK);
                    ctx.sendPluginResult(result);
                    isFinished = ctx.isFinished();
                }
            }
            catch (Exception e)
            {
                // Any exception from execute, including from setPluginActionListener's effects
                // inside it, yields an ERROR result and, for payment callbacks, an EXCEPTION
                // failure.
                LogTag.error("exec plugin error", e);
                CocosPluginResult result = new CocosPluginResult(CocosPluginResult.Status.ERROR);
                ctx.sendPluginResult(result);

                if (callbackContext instanceof PaymentCallback)
                {
                    PaymentResult payResultInfo = new PaymentResult(type, PaymentResult.PAY_FAILED, PaymentResult.Status.EXCEPTION);
                    ((PaymentCallback) callbackContext).payFailed(payResultInfo);
                }
            }
        }
        return isFinished;
    }

    public HashMap<Integer, CocosPluginEntry> getEntries()
    {
        return this.entries;
    }

    public CocosPluginEntry getEntry(int type)
    {
        // Delegates to HashMap.get, so an unknown type gives null.
        return this.entries != null ? this.entries.get(type) : null;
    }

    /**
     * Returns the entry's cached plugin only if its isDone flag is set; otherwise it calls
     * createPlugin in foreground mode on each lookup. Returns null when no entry has the given
     * type.
     */
    public CocosPlugin getPlugin(int type)
    {
        // Scans all values rather than using the map key, though the result matches because
        // entries are keyed by type.
        Iterator<CocosPluginEntry> iter = this.entries.values().iterator();
        while (iter.hasNext())
        {
            CocosPluginEntry entry = iter.next();
            if (entry.type != type)
            {
                continue;
            }

            CocosPlugin plugin = entry.plugin;
            if ((this.ctx != null) && (this.ctx.inTestMode()))
            {
                LogTag.verbose("getPlugin(" + entry.service + "): " + (plugin == null ? "create plugin" : plugin));
            }
            // Example: an entry whose plugin exists but has isDone false gets createPlugin(ctx,
            // false) called again, and that returned object is used.
            if (plugin == null || !plugin.isDone)
            {
                plugin = entry.createPlugin(this.ctx, false);
            }
            return plugin;
        }
        return null;
    }

    /**
     * Loading must come before startup because startupPlugins only sees entries that loadPlugins
     * has put in the map.
     */
    public void init(final boolean background)
    {
        if ((null != this.ctx) && (this.ctx.inTestMode()))
        {
            LogTag.debug("pluginmanager init start");
        }

        long startTime = System.currentTimeMillis();
        // In background mode both steps run later on the pool, so the map may still be empty or
        // filling when this method returns.
        if (background)
        {
            this.ctx.getThreadPool().submit(new Runnable()
            {
                public void run()
                {
                    CocosPluginManager.this.loadPlugins();
                    CocosPluginManager.this.startupPlugins(background);
                }
            });
        }
        else
        {
            loadPlugins();
            startupPlugins(background);
        }

        // In background mode the measured time covers only the submit call, not the loading
        // itself.
        long endTime = System.currentTimeMillis();
        if ((null != this.ctx) && (this.ctx.inTestMode()))
        {
            LogTag.debug("pluginmanager init cost: %dms", (endTime - startTime));
        }
    }

    /**
     * Sends the SDK init action to onload plugins that already exist but are not yet done, so it
     * has effect only after startupPlugins has created plugins.
     */
    public void initPlugins()
    {
        Iterator<CocosPluginEntry> iter = this.entries.values().iterator();
        while (iter.hasNext())
        {
            CocosPluginEntry entry = iter.next();
            if ((entry.onload) && (entry.plugin != null) && (!entry.plugin.isDone))
            {
                // Passes null callback context and options, so no payment callback is notified.
                exec(entry.type, Config.ACTION_INIT_SDK, null, null);
            }
        }
    }

    public boolean isLoaded()
    {
        return this.loaded;
    }

    /**
     * 加载Plugins
     */
    public void loadPlugins()
    {
        // Clearing first means a reload replaces all entries, and any plugin objects in them are
        // dropped without onDestroy.
        this.entries.clear();
        this.loaded = false;
        InputStream inputStream = null;
        try
        {
            inputStream = this.ctx.getActivity().getResources().getAssets().open("plugins.xml");
            if (!parseFromAsset(inputStream))
            {
                pluginConfigurationMissing();
            }
            // Set even when parsing fails, as long as the asset opened; only an IOException while
            // opening or closing leaves it false.
            this.loaded = true;

            inputStream.close();
        }
        catch (IOException e)
        {
            LogTag.error("load plugins error: ", e);
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e1)
                {
                }
            }
        }
    }

    /**
     * Only logs in test mode; exec registers this manager as the listener before each execute.
     */
    public void onActionFail(int sdkType, String action)
    {
        if (ctx.inTestMode())
        {
            LogTag.debug("onActionFail(): sdkType=" + sdkType + ", action=" + action);
        }

    }

    public void onActionSuccess(int sdkType, String action)
    {
        if (ctx.inTestMode())
        {
            LogTag.debug("onActionSuccess(): sdkType=" + sdkType + ", action=" + action);
        }

    }

    /**
     * Each live plugin gets onDestroy and its reference is cleared, so a later getPlugin creates a
     * fresh one.
     */
    public void onDestroy()
    {
        Iterator<CocosPluginEntry> iter = this.entries.values().iterator();
        while (iter.hasNext())
        {
            CocosPluginEntry entry = iter.next();
            if (entry.plugin != null)
            {
                entry.plugin.onDestroy();
                entry.plugin = null;
            }
        }
    }

    /**
     * Forwards the intent to every plugin that currently exists; entries without a plugin are
     * skipped.
     */
    public void onNewIntent(Intent intent)
    {
        Iterator<CocosPluginEntry> iter = this.entries.values().iterator();
        while (iter.hasNext())
        {
            CocosPluginEntry entry = iter.next();
            if (entry.plugin != null)
                entry.plugin.onNewIntent(intent);
        }
    }

    public void onPause(boolean multitasking)
    {
        Iterator<CocosPluginEntry> iter = this.entries.values().iterator();
        while (iter.hasNext())
        {
            CocosPluginEntry entry = iter.next();
            if (entry.plugin != null)
            {
                entry.plugin.onPause(multitasking);
            }
        }
    }

    public void onResume(boolean multitasking)
    {
        Iterator<CocosPluginEntry> iter = this.entries.values().iterator();
        while (iter.hasNext())
        {
            CocosPluginEntry entry = iter.next();
            if (entry.plugin != null)
            {
                entry.plugin.onResume(multitasking);
            }
        }
    }

    /**
     * Plugins are asked in map iteration order and the first non-null reply is returned. If none
     * replies, the host's onMessage decides.
     */
    public Object postMessage(String id, Object data)
    {
        if ((this.ctx != null) && (this.ctx.inTestMode()))
        {
            LogTag.debug("postMessage(): id=" + id + ", data=" + data);
        }
        Iterator<CocosPluginEntry> iter = this.entries.values().iterator();
        while (iter.hasNext())
        {
            CocosPluginEntry entry = iter.next();
            if (entry.plugin == null)
            {
                continue;
            }

            Object ret = entry.plugin.onMessage(id, data);
            if (ret != null)
            {
                return ret;
            }
        }
        // Reached when no plugin exists or every plugin returned null.
        return this.ctx.onMessage(id, data);
    }

    /**
     * Creates plugins only for onload entries that have none yet, so calling it again does not
     * replace existing plugins.
     */
    public void startupPlugins(boolean isBackground)
    {
        Iterator<CocosPluginEntry> itr = this.entries.values().iterator();
        while (itr.hasNext())
        {
            CocosPluginEntry entry = itr.next();
            if ((entry.onload) && (entry.plugin == null))
            {
                entry.createPlugin(this.ctx, isBackground);
            }
        }
    }

    /**
     * Unlike the single-argument overload, this ignores the onload flag and creates the plugin for
     * the one matching type if it is not yet present.
     */
    public void startupPlugins(boolean isBackground, int sdkType)
    {
        if ((this.ctx != null) && (this.ctx.inTestMode()))
        {
            LogTag.debug("startupPlugins(): isBackground=" + isBackground + ", sdkType=" + sdkType);
        }
        Iterator<CocosPluginEntry> itr = this.entries.values().iterator();
        while (itr.hasNext())
        {
            CocosPluginEntry entry = itr.next();
            if ((entry.type == sdkType) && (entry.plugin == null))
            {
                entry.createPlugin(this.ctx, isBackground);
            }
        }
    }
}
