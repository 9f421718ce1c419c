/*
 * Stand-in for the payment platform SDK's payment listener.
 */
package com.ck.android.app;

public interface PaymentResultListener {

    void PaymentSuccess(String product, int channel, String price);

    void PaymentFail();

    void PaymentCancel();
}
