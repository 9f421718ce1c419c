/*
 * Stand-in for the payment platform SDK's init listener.
 */
package com.ck.android.app;

public interface InitResultListener {

    void InitSuccess();

    void InitFail();
}
