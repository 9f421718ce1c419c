/*
 * When the process starts, fills the static appInfo with the app id, key, offline game type and
 * ONLINE debug mode, and passes it to MiCommplatform.Init, so other code can read appInfo
 * afterwards.
 */
package com.evtetec.common;

import android.app.Application;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.DebugMode;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;

public class WMWApplication extends Application {

    public static MiAppInfo appInfo;

    @Override
    public void onCreate() {
        Log.e("WMWApplication", "WMWApplication onCreate");
        super.onCreate();
        appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
        appInfo.setAppType(MiGameType.offline);
        appInfo.setDebugMode(DebugMode.ONLINE);
        MiCommplatform.Init(this, appInfo);
    }
}
