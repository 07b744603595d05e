package com.valriza;

import com.valriza.ICallback;
import com.valriza.IAppInfo;

interface IValriZaService {
    void sendMessage(int what, String obj, long delay);
    String getCkSdkVersion();
    void setCkSdkVersion(String version);
    void postLog(int what, String filePath);
    void registerCallback(ICallback cb, in IAppInfo appInfo);
    void unregisterCallback(ICallback cb);
    void lock(boolean isLocked);
    int getPaymentSdkType(in IAppInfo appInfo);
    boolean inServiceState();
    String getSimOperator();
    String getUid();
    long getNetworkTS();
    void postSdkSwitch(String data);
    void setAppInfo(in IAppInfo appInfo);
    String getUidGenTime();
}
