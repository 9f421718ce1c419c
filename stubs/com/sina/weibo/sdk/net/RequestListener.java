/*
 * Stand-in for the Weibo SDK's request listener.
 */
package com.sina.weibo.sdk.net;

public interface RequestListener {

    void onComplete(String response);

    void onError(Exception e);
}
