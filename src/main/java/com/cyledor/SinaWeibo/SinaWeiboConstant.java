/*
 * Holds the app's key, redirect URL, permission scope and log tag, plus the screenshot path that
 * SinaWeiboPostDialog appends to the external storage root and the 140-character post limit it
 * enforces.
 */
package com.cyledor.SinaWeibo;

public class SinaWeiboConstant {
	 /**  应用的授权回调页。
     *
     * <p>
     * 注：授权回调页对移动客户端应用的用户是不可见的，
     * 但是没有定义将无法使用 SDK 认证登录。
     * </p>
     */
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String REDIRECT_URL = "http://callback.example/home";		
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
            + "statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
    public static final String TAG = "SinaWeiBoSDK";
    
    public static String SCREENSHOT_PATH = "/screenshot.png" ;
    public static int POST_MESSAGE_LIMIT = 140;
}
