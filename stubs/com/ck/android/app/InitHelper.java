/*
 * Stand-in for the payment platform SDK's initialiser. There is no platform server here to ask,
 * so initialising always succeeds.
 */
package com.ck.android.app;

import android.content.Context;

public class InitHelper {

    public InitHelper(Context context) {
    }

    public void initSDK(String appKey, String secretKey, InitResultListener listener) {
        listener.InitSuccess();
    }
}
