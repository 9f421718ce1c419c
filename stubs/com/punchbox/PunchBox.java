/*
 * Stand-in for the PunchBox ad SDK: an ad service that can't be had here. It keeps what the app
 * registers and asks for until it is released, and, with no ad server, answers every ad request with
 * onFailedToReceiveAd.
 */
package com.punchbox;

import android.app.Activity;
import android.content.Context;

import com.punchbox.exception.PBException;
import com.punchbox.listener.AdListener;

public class PunchBox {

    private static PunchBox instance;

    public AdListener reloadListener;
    public int shownMode;

    public static synchronized PunchBox getInstance(Context context) {
        if (instance == null) {
            instance = new PunchBox();
        }
        return instance;
    }

    public void setRecAdReloadMode(Activity activity, AdListener listener, boolean reload) {
        reloadListener = reload ? listener : null;
    }

    public void showInnerRecommend(Activity activity, AdListener listener, int mode) {
        shownMode = mode;
        if (listener != null) {
            listener.onFailedToReceiveAd(new PBException("no ad server"));
        }
    }

    public void release() {
        synchronized (PunchBox.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void destroyRecommendedAd(Activity activity) {
        reloadListener = null;
    }
}
