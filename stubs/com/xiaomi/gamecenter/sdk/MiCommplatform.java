/*
 * Stand-in for the Mi game-center SDK's entry point: a sign-in and payment platform that can't be
 * had here. Init only keeps what the app hands it.
 */
package com.xiaomi.gamecenter.sdk;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class MiCommplatform {

    public static Context context;
    public static MiAppInfo appInfo;

    public static void Init(Context ctx, MiAppInfo info) {
        context = ctx;
        appInfo = info;
    }
}
