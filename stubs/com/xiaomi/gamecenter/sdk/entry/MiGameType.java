/*
 * Stand-in for the Mi game-center SDK's game types: the one the app uses.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum MiGameType {
    offline
}
