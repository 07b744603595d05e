/*
 * A CocosPlugin that sends payment and init requests to the EgamePay library and answers
 * splash-screen and exit messages from the host. Both initialize and the init action schedule
 * EgamePay.init on the activity's UI thread, and the inherited isDone flag is set once that runs.
 * A payment request passes the configured alias and description to EgamePay.pay. Its listener
 * turns cancel, failure and success into setPayCancel, setPayFail and setPaySuccess. onMessage
 * acts only when the first "|"-separated field of the host filter equals this plugin's type; it
 * then either decodes an orientation-specific splash image from assets or shows the exit dialog.
 */
package com.valriza.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;
import cn.play.dserv.CheckTool;
import cn.play.dserv.ExitCallBack;

import com.valriza.Config;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.ExitCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class EgameSdk extends CocosPlugin {
    /**
     * EGAME_ALIAS and EGAME_DESC are looked up through getSdkParam and sent to EgamePay as
     * toolsAlias and toolsDesc.
     */
    public static final String EGAME_ALIAS = "alias";
    public static final String EGAME_DESC = "desc";
    public static final String EGAME_PRICE = "price";

    @Override
    public void initialize(CocosInterface ci) {
        super.initialize(ci);
        initSdk();
    }

    @Override
    public boolean execute(String action, CocosArgs args, Object cb) throws Exception {
        boolean ret = false;
        if (null != args) {
            if (action.equals(Config.ACTION_DO_PAYMENT)) {
                Map<String, String> appParamsMap = new HashMap<String, String>();
                appParamsMap.put("toolsAlias", getSdkParam(EGAME_ALIAS));
                appParamsMap.put("toolsDesc", getSdkParam(EGAME_DESC));
                EgamePay.pay(context, appParamsMap, new EgamePayListener() {

                    @Override
                    public void payCancel(Map<String, String> params) {
                        setPayCancel();
                    }

                    @Override
                    public void payFailed(Map<String, String> params, int errorCode) {
                        setPayFail(String.valueOf(errorCode));
                    }

                    @Override
                    public void paySuccess(Map<String, String> params) {
                        // Success reports null as its detail, while failure passes the numeric
                        // error code as text.
                        setPaySuccess(null);
                    }
                });
                ret = true;
            } else if (action.equals(Config.ACTION_INIT_SDK)) {
                initSdk();
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public Object onMessage(String msgType, Object args) {
        Object ret = null;
        String filter = ccInc.getFilter();
        if (null != filter) {
            // The filter's first field must be an integer, or Integer.parseInt throws
            // NumberFormatException out of this call.
            String[] filterArray = filter.split("\\|");
            int filterType = Integer.parseInt(filterArray[0]);
            if (filterType == getPluginType()) {
                if ("splashscreen".equals(msgType) && "show".equals(args.toString())) {
                    Bitmap bitmap = loadSplashLogo(getActivity(), filterType);
                    // The bitmap is null when no matching asset could be opened or decoded, and it
                    // is passed to the host as is.
                    ccInc.onMessage("showsplashscreen", bitmap);
                    return filterType;
                } else if ("exit".equals(msgType) && args instanceof ExitCallback) {
                    exitGame((ExitCallback) args);
                    return args;
                }
            }

        }
        return ret;
    }

    @Override
    public void onResume(boolean validSession) {
        EgameAgent.onResume(this.context);
    }

    @Override
    public void onPause(boolean validSession) {
        EgameAgent.onPause(this.context);
    }

    private void exitGame(final ExitCallback ecb) {
        // Captured so the anonymous callback can reach this plugin's host callback; inside
        // ExitCallBack, "this" would mean the anonymous object.
        final CocosPlugin plugin = this;
        CheckTool.exit(this.context, new ExitCallBack() {
            @Override
            public void exit() {
                // The caller's onConfirm runs before the host's onExit, so the caller sees the
                // confirmation first.
                ecb.onConfirm();
                plugin.getCallback().onExit();
            }

            @Override
            public void cancel() {
                ecb.onCancel();
            }
        });
    }

    /**
     * EgamePay.init is posted to the UI thread, and isDone is set only after it returns there, so
     * isDone may still be unchanged when initSdk returns. With no activity nothing is scheduled
     * and isDone stays as it was.
     */
    private void initSdk() {
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EgamePay.init(context);
                    isDone = true;
                }
            });
        }
    }

    /**
     * Filter types 1, 103 and 201 pick the subfolders m, u and e under splash/. Any other type
     * leaves folder null, so concatenation yields paths starting with "null"; these fail to open
     * and the method returns null.
     */
    private Bitmap loadSplashLogo(Context context, int filterType) {
        String sub = "splash/";
        String folder = null;
        if (filterType == 1) {
            folder = sub + "m/";
        } else if (filterType == 103) {
            folder = sub + "u/";
        } else if (filterType == 201) {
            folder = sub + "e/";
        }
        InputStream is = null;
        Bitmap bitmap = null;
        // Landscape tries splash_h.jpg and then splash_h.png, and portrait does the same with
        // splash_v. Any other orientation opens nothing and returns null.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                is = context.getResources().getAssets().open(folder + "splash_h.jpg");
            } catch (IOException e) {
                try {
                    is = context.getResources().getAssets().open(folder + "splash_h.png");
                } catch (IOException e1) {
                    is = null;
                }
            }
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                is = context.getResources().getAssets().open(folder + "splash_v.jpg");
            } catch (IOException e) {
                try {
                    is = context.getResources().getAssets().open(folder + "splash_v.png");
                } catch (IOException e1) {
                    is = null;
                }
            }
        }
        if (is != null) {
            // decodeStream gives null for data it cannot decode. A failure to close is ignored
            // because the bitmap is already built.
            bitmap = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }
}
