/*
 * Stand-in for the Weibo SDK's login. There is no Weibo login here, so every login is reported
 * as cancelled.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    /**
     * All four arguments are dropped here, while the real class keeps the key, redirect URL and
     * scope to build its login request.
     */
    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }

    public void anthorize(WeiboAuthListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
