/*
 * Stand-in for the Weibo SDK's token store: the token is kept in SharedPreferences.
 */
package com.sina.weibo.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class AccessTokenKeeper {

    private static final String PREFERENCES = "weibo_access_token";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        preferences(context).edit()
                .putString(KEY_TOKEN, token.getToken())
                .putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
                .commit();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences prefs = preferences(context);
        // With nothing stored this stub gives null, while the SDK's keeper returns a token object
        // with empty fields, so callers here must check for null.
        if (!prefs.contains(KEY_TOKEN)) {
            return null;
        }
        return new Oauth2AccessToken(prefs.getString(KEY_TOKEN, ""), prefs.getLong(KEY_EXPIRES_TIME, 0));
    }

    public static void clear(Context context) {
        preferences(context).edit().clear().commit();
    }
}
