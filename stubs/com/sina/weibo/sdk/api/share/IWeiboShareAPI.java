/*
 * Stand-in for the Weibo SDK's share API, a sign-in and posting service that can't be had here:
 * the type alone, as the app only declares a field of it.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
}
