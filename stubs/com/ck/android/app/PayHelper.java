/*
 * Stand-in for the payment platform SDK's payment channels. No payment can be made here: every
 * payment fails, unless a test's own call has set paid.
 */
package com.ck.android.app;

import android.content.Context;

public class PayHelper {

    public static final int CHANNEL_ALIPAY = 1;
    public static final int CHANNEL_SZF = 2;
    public static final int CHANNEL_UNION = 3;

    /** Set only by a test's own call. */
    public static boolean paid = false;

    public PayHelper(Context context) {
    }

    public void startAliPay(ProductInfo info, PaymentResultListener listener) {
        pay(info, CHANNEL_ALIPAY, listener);
    }

    public void startSZFPay(ProductInfo info, PaymentResultListener listener) {
        pay(info, CHANNEL_SZF, listener);
    }

    public void startUnion(ProductInfo info, PaymentResultListener listener) {
        pay(info, CHANNEL_UNION, listener);
    }

    private void pay(ProductInfo info, int channel, PaymentResultListener listener) {
        if (paid) {
            listener.PaymentSuccess(info.fields.get("product_name"), channel, info.fields.get("money"));
        } else {
            listener.PaymentFail();
        }
    }
}
