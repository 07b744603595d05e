package com.valriza;

/** What ValriZaService calls back on the game that is in the foreground. */
oneway interface ICallback {
    void onInitPaymentSdk();
    void onPostFirstActive();
    void onPostAuth();
}
