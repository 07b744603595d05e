/*
 * Implements every callback the SDK can call; each call appends its name to calls, and the payment
 * outcomes also keep their PaymentResult, so tests compare calls.toString() with strings such as
 * "[payFailed, payFailed]".
 */
package com.valriza.example;

import com.valriza.ValriZaCallback;
import com.valriza.payment.ExitCallback;
import com.valriza.payment.PaymentCallback;
import com.valriza.payment.PaymentResult;

import java.util.ArrayList;
import java.util.List;

/** A game's callbacks that write down what the SDK told them, in order. */
class Recorder implements PaymentCallback, ValriZaCallback, ExitCallback {
    final List<String> calls = new ArrayList<>();
    /**
     * Replaced on each payment callback, so it holds the last outcome only and stays null until
     * the first.
     */
    PaymentResult result;

    @Override
    public void paySuccess(PaymentResult r) {
        result = r;
        calls.add("paySuccess");
    }

    @Override
    public void payFailed(PaymentResult r) {
        result = r;
        calls.add("payFailed");
    }

    @Override
    public void payCanceled(PaymentResult r) {
        result = r;
        calls.add("payCanceled");
    }

    @Override
    public void onExit() {
        calls.add("onExit");
    }

    @Override
    public void onConfirm() {
        calls.add("onConfirm");
    }

    @Override
    public void onCancel() {
        calls.add("onCancel");
    }
}
