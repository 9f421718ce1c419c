/*
 * Global settings shared across the app: debug and build flags, store SKUs and a key, an app
 * identifier, share targets, and activity class names used as share destinations. All are mutable
 * statics, so any code can change them at runtime.
 */
package com.evtetec.common;

public class Constants
{
    public static boolean IAP_DEBUG = false;
    public static boolean LOGGING = true;
    public static boolean GOOGLE_BUILD = false;

    public static String AMAZON_IAP_CRANKY_SKU = "2206472";
    public static String GOOGLE_IAP_CRANKY_SKU = "2206519";
    public static String GOOGLE_IAP_PUBLIC_KEY = "YOUR_GOOGLE_IAP_PUBLIC_KEY";

    public static String JAPAN_APP_ID = "YOUR_JAPAN_APP_ID";

    public static enum shareTarget
    {
        FACEBOOK, FACEBOOK_LOGIN_ONLY, TWITTER, SINAWEIBO
    };
    
    public static String FACEBOOK_POST_ACTIVITY = "com.facebook.katana.activity.photos.UploadPhotoActivity";
    public static String TWITTER_POST_ACTIVITY = "com.twitter.android.PostActivity";
}
