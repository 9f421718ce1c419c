/*
 * Stand-in for the PunchBox ad SDK's listener.
 */
package com.punchbox.listener;

import com.punchbox.exception.PBException;

public interface AdListener {

    void onReceiveAd();

    void onFailedToReceiveAd(PBException error);

    void onPresentScreen();

    void onDismissScreen();

    void onTouched();
}
