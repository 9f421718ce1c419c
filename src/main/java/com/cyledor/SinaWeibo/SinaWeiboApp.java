/*
 * Wraps Weibo SDK login and posting around one OAuth2 token held in mAccessToken. The constructor
 * builds a WeiboAuth from the given key, redirect URL and SCOPE, then loads any token saved
 * earlier through AccessTokenKeeper. authorize and postXYYWeibo show the shared progress dialog
 * and send a message to mHandler from a background thread. handleMessage dismisses the dialog and,
 * by arg1, starts the SDK login or opens a SinaWeiboPostDialog. That dialog posts back through
 * postMessageWithPicture, which sends with the current token and the listener stored earlier.
 */
package com.cyledor.SinaWeibo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.StatusesAPI;
import com.sina.weibo.sdk.util.AccessTokenKeeper;

public class SinaWeiboApp
{
	private static final String TAG = "SinaWeiboApp";
	
	private static final int LOGIN = 0;
	private static final int POST  = 1;
	
	private String mConsumerKey;
	private String mRedirecturl;

	private Context mContext;
	private ProgressDialog mProgressDlg;
	private WeiboAuthListener mAuthListener;

	public WeiboAuth mWeiboAuth;
	public static final String SCOPE = 
	        "email,direct_messages_read,direct_messages_write,"
	        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
	        + "follow_app_official_microblog," + "invitation_write";
	private String mTitle;
	private String mMessage;
	private RequestListener mPostListener;
	public Oauth2AccessToken mAccessToken;
	private IWeiboShareAPI  mWeiboShareAPI = null;
	
	/** 关闭等待框后, 根据 arg1 打开登录或发送界面 */ 
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
        	mProgressDlg.dismiss();
    		
            if (msg.arg1 == LOGIN) {
            	showLoginDialog(); 
            }else if (msg.arg1 == POST){
            	// mTitle and mMessage are the values stored by the latest postXYYWeibo call before
            	// this message was handled.
            	showPostDialog(mTitle, mMessage, SinaWeiboConstant.SCREENSHOT_PATH); 
            }
        }
    };

	public SinaWeiboApp(Context context, String consumerKey, String redirecturl) 
	{	
        mContext       = context;

		mTitle = "";
		mMessage  = "";
        
        mConsumerKey   = consumerKey;
        mRedirecturl   = redirecturl;
        mWeiboAuth     = new WeiboAuth(mContext,mConsumerKey,mRedirecturl, SCOPE);
        
        mProgressDlg   = new ProgressDialog(context);
        mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 读取本地保存的Token
        mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
	}
	
	/**
	 * Writes the token to storage when isKeep is true, or when isKeep is false but the new token
	 * has a valid session; otherwise it is kept in memory only. A null isKeep throws on unboxing.
	 */
	public void setAcessToken(Oauth2AccessToken AccessToken, Boolean isKeep) {
		mAccessToken = AccessToken;
		if (isKeep || acessTokenisSessionValid()) {
			AccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
		}
	}
	
	public void setAcessToken(Oauth2AccessToken accessToken) {
		setAcessToken(accessToken, true);
	}
	
	public void setAuthListener(WeiboAuthListener authListener) {
		mAuthListener = authListener;
	}
	
	public void setPostListener(RequestListener postListener) {
		mPostListener = postListener;
	}
	
	/**
	 * False both when no token is held and when the SDK reports the held token as not valid.
	 */
	public boolean acessTokenisSessionValid() {
		return (mAccessToken != null && mAccessToken.isSessionValid());
	}

	/**
	 * Checks presence only; an expired token still returns true.
	 */
	public boolean hasAccessToken() {
		return mAccessToken != null;
	}

	
	/**
	 * Clears storage and memory together, but does nothing when no token is held in memory.
	 */
	public void resetAccessToken() {
		if (mAccessToken != null) {
			AccessTokenKeeper.clear(mContext);
			mAccessToken = null;
		}
	}

	
	/**
	 * Replaces any listener set through setAuthListener. The thread only queues a message whose
	 * arg1 is LOGIN, so the login itself runs on the handler's thread.
	 */
	public void authorize(WeiboAuthListener listener) {
		mProgressDlg.setMessage("One moment please...");
		mProgressDlg.show();

		mAuthListener = listener;
		new Thread(){
            @Override
            public void run()
            {
                mHandler.sendMessage(mHandler.obtainMessage(LOGIN, LOGIN, 0, null));
            }
        }.start();
	
	}
	
	/**
	 * The message's what is LOGIN but arg1 is POST, and the handler switches on arg1 alone, so
	 * this opens the post dialog. A second call before the handler runs overwrites title, message
	 * and listener.
	 */
	public void postXYYWeibo(String title, String message, RequestListener listener) {
		mProgressDlg.setMessage("One moment please...");
		mProgressDlg.show();

		mTitle        = title;
		mMessage      = message;
	    mPostListener = listener;
	    new Thread(){
            @Override
            public void run()
            {
                mHandler.sendMessage(mHandler.obtainMessage(LOGIN, POST, 0, null));
            }
        }.start();
	}
	
	/**
	 * Builds a new StatusesAPI from whatever token is held right now, with no validity check; the
	 * outcome arrives only through listener.
	 */
	public void postMessage(String content, String lat, String lon, RequestListener listener){
		StatusesAPI aPostApi  =  new StatusesAPI(mAccessToken);
		// 发送普通微博
        aPostApi.update(content, lat, lon, listener);
	}
	
	/**
	 * Coordinates are passed as the strings "0".
	 */
	public void postMessage(String content, RequestListener listener){
		postMessage(content, "0", "0", listener);
	}
	
	public void postMessageWithPicture(String content, String file, String lat, String lon, RequestListener listener) {
		StatusesAPI aPostApi = new StatusesAPI(mAccessToken);
		// 发送带图片的微博
		aPostApi.upload(content, file, lat, lon, listener);
	}
	
	public void postMessageWithPicture(String content, String file, RequestListener listener) {
		postMessageWithPicture(content, file, "0", "0", listener);
	}

	/**
	 * Uses the listener from authorize or setAuthListener, whichever was set last.
	 */
	private void showLoginDialog() {
		mWeiboAuth.anthorize(mAuthListener);
	}

	/**
	 * Passes this instance so the dialog can send through postMessageWithPicture.
	 */
	private void showPostDialog(String title, String message, String filePath) {
		new SinaWeiboPostDialog(this, mContext, title, message, filePath, mPostListener).show();		
	}

}
