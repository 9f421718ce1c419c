/*
 * Stand-in for the Mi game-center SDK's debug modes: the one the app uses.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum DebugMode {
    ONLINE
}
