/*
 * Stand-in for the Weibo SDK's status posting: there is no Weibo server here, so a post with a
 * valid token is answered with a status made from what was sent.
 */
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {

    private final Oauth2AccessToken mAccessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public void update(String content, String lat, String lon, RequestListener listener) {
        post(content, lat, lon, null, listener);
    }

    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        File picture = file == null ? null : new File(file);
        if (picture == null || !picture.canRead()) {
            listener.onError(new FileNotFoundException("picture can't be read: " + file));
            return;
        }
        post(content, lat, lon, picture, listener);
    }

    private void post(String content, String lat, String lon, File picture, RequestListener listener) {
        if (mAccessToken == null || !mAccessToken.isSessionValid()) {
            listener.onError(new IllegalStateException("no valid access token"));
            return;
        }
        try {
            JSONObject status = new JSONObject().put("text", content).put("lat", lat).put("lon", lon);
            if (picture != null) {
                status.put("picture_size", picture.length());
            }
            // The listener is called at once, on the caller's thread, before update or upload
            // returns; the real SDK sends the request over the network and answers later from a
            // worker thread.
            listener.onComplete(status.toString());
        } catch (JSONException e) {
            listener.onError(e);
        }
    }
}
