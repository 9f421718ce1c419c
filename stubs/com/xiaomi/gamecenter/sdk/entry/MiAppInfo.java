/*
 * Stand-in for the Mi game-center SDK's app settings: it only holds what the app sets.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {

    public String appId;
    public String appKey;
    public MiGameType appType;
    public DebugMode debugMode;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppType(MiGameType appType) {
        this.appType = appType;
    }

    public void setDebugMode(DebugMode debugMode) {
        this.debugMode = debugMode;
    }
}
