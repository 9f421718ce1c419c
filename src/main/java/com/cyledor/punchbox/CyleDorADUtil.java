/*
 * Singleton worker thread that fetches an ad configuration over HTTP and shows PunchBox
 * recommended ads according to it. Callers get the instance with shareCyleDorADUtil and register
 * the callback with initAd, which also creates the PunchBox instance on the UI thread. They then
 * build the request URL with setConfigURL_Params, optionally after setDebugMode, before
 * updateConfig starts the thread. run makes two requests: the config endpoint returns JSON whose
 * url field names a second document, and that document's isOpenAd and Status integers decide
 * whether and how showAD displays ads. _isShowAd and _AdStatus are written on the background
 * thread and read later by showAD.
 */
package com.cyledor.punchbox;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.punchbox.PunchBox;
import com.punchbox.exception.PBException;
import com.punchbox.listener.AdListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CyleDorADUtil extends Thread implements AdListener {

	// Production config endpoint; the system property cyledor.ad.config.url replaces it
	static final String AD_CONFIG_URL = "http://config.example/bydr/?gameconfig/getConfig/";

	// Test config endpoint; the system property cyledor.ad.config.url.test replaces it
	static final String AD_CONFIG_URL_TEST = "http://203.0.113.10/bydr/?gameconfig/getConfig/";

	/**
	 * Shared instance; releaseAD resets it to null.
	 */
	private static CyleDorADUtil _ADObject = null; 
	private PunchBox _PunchBox = null;
	/**
	 * Guards setAdReloadMode so the reload listener is registered only once per instance.
	 */
	private Boolean _isInitAd = false;
	private Activity _activity = null;
	private AdConfigCallback _downloadCallback;
	/**
	 * initAd creates the PunchBox instance only on its first call; later calls only replace the
	 * callback.
	 */
	private Boolean _isFirst = true;
	/**
	 * Set from the second document's isOpenAd; 0, the default, makes showAD return without showing
	 * anything.
	 */
	private int _isShowAd = 0;
	/**
	 * Set from the Status field; 2 makes showAD pass no listener and mode 2, any other value
	 * passes this object and mode 1.
	 */
	private int _AdStatus = 1;
	private boolean _is_DEBUG_Mode = false;
	private String _ConfigURL = null;
	/**
	 * Kept so setDebugMode can rebuild _ConfigURL from the same parameters.
	 */
	private Bundle _ConfigURL_parameters = null;
	private URL _url = null;

	private CyleDorADUtil() {
	}

	/**
	 * Only the activity passed on the call that creates the instance is kept; later arguments are
	 * ignored until releaseAD clears the instance.
	 */
	public static final CyleDorADUtil shareCyleDorADUtil(Activity active) {
		if (_ADObject == null) {
			_ADObject = new CyleDorADUtil();
			_ADObject._activity = active;
		}
		return _ADObject;
	}

	/**
	 * The callback must be set before the download finishes, because run calls it after applying
	 * the config.
	 */
	public void initAd(AdConfigCallback callback) {
		_downloadCallback = callback;
		if (_isFirst) {
			_isFirst = false;
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// releaseAD uses this field, so this UI-thread task must have run before
					// releasing.
					_PunchBox = PunchBox.getInstance(_activity);
				}
			});
		}
	}

	// Start downloading the ad config on this thread
	public void updateConfig() {
		// setConfigURL_Params must have built the URL before this is called.
		if (_ConfigURL != null && _ConfigURL != "") {
			Log.d("CyleDorAdUtil", "start");
			// Starting only from NEW avoids IllegalThreadStateException; once started or finished,
			// the call does nothing, so the config downloads at most once per instance.
			Thread.State st = _ADObject.getState();
			if (st == Thread.State.NEW) {
				_ADObject.start();
			}
		} else {
			Log.e("CyleDorAdUtil", "updateConfig Faild");
			Log.e("CyleDorAdUtil", "ConfigURL is :" + _ConfigURL);
			Log.e("CyleDorAdUtil", "Please setConfigURL_Params First");
		}

	}

	// Return the isShowAd var
	public int getIsShowAd() {
		return this._isShowAd;
	}

	// Set the params and set URL
	public void setConfigURL_Params(Bundle parameters) {
		// Joins every key and value as a query string, e.g. a="1" and b="x y" give a=1&b=x+y, in
		// keySet order, and appends it directly to the base endpoint; a null Bundle leaves the
		// bare endpoint.
		_ConfigURL_parameters = parameters;
		StringBuilder sb = new StringBuilder();
		if (_ConfigURL_parameters != null) {
			boolean first = true;
			for (String key : parameters.keySet()) {
				if (first)
					first = false;
				else
					sb.append("&");
				// The single-argument URLEncoder.encode uses the platform default charset.
				sb.append(URLEncoder.encode(key) + "="
						+ URLEncoder.encode(parameters.getString(key)));
			}
		}

		// The system property override applies to whichever endpoint the debug flag selects.
		if (_is_DEBUG_Mode) {
			_ConfigURL = System.getProperty("cyledor.ad.config.url.test", AD_CONFIG_URL_TEST) + sb.toString();
		} else {
			_ConfigURL = System.getProperty("cyledor.ad.config.url", AD_CONFIG_URL) + sb.toString();
		}
	}

	// Set the DEBUG Mode
	public void setDebugMode(boolean isdebug) {
		if (isdebug) {
			_is_DEBUG_Mode = true;
		}
		else{
			_is_DEBUG_Mode = false;
		}
		// Rebuilds the URL so a mode change takes effect after the parameters were set; before any
		// parameters it sets the bare endpoint for the chosen mode.
		setConfigURL_Params(_ConfigURL_parameters);
	}

	// Check the Network
	private boolean getIsConnected() {
		// A network counts as usable only when an active network exists and reports itself
		// available.
		ConnectivityManager connectivityManager = (ConnectivityManager) _activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		return (activeNetInfo != null && activeNetInfo.isAvailable());
	}

	@Override
	public void run() {
		// When offline, the thread ends without calling the callback, and since it cannot restart,
		// this instance never fetches the config.
		if (getIsConnected()) {
			Log.d("CyleDorAdUtil", "Connected");
			String iResult = null;
			try {
				// First request: the url field of the config JSON gives the address of the second
				// document; a null or empty response leaves iResult null and the thread stops.
				iResult = DeCodeJson(executeHttpGet());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("CyleDorAdUtil", "iResult:" + iResult);
			if (null == iResult || iResult.length() <= 0) {
				return;
			}
			Log.i("Tag_wcx", iResult);
			// download returns null only for an empty address. A JSON error from DeCodeJsonForFile
			// skips updateConfigFinish, while an empty body skips parsing but still calls it.
			String iRet = download(iResult);
			try {
				DeCodeJsonForFile(iRet);
				_downloadCallback.updateConfigFinish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the body lines joined without separators; a non-200 status or any exception yields
	 * an empty string, and a null or empty address yields null.
	 */
	public String download(String urlStr) {

		if (null == urlStr || urlStr.length() <= 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		HttpURLConnection urlConn = null;
		try {
			// Keeps the last downloaded address in _url.
			_url = new URL(urlStr);
			urlConn = (HttpURLConnection) _url
					.openConnection();

			// 将返回的输入流转换成字符串
			if (HttpURLConnection.HTTP_OK == urlConn.getResponseCode()) {
				buffer = new BufferedReader(new InputStreamReader(
						urlConn.getInputStream()));
				while ((line = buffer.readLine()) != null) {
					sb.append(line);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != buffer) {
				try {
					buffer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (null != urlConn) {
				urlConn.disconnect();
			}

		}

		return sb.toString();
	}

	/**
	 * Expects an object like {"isOpenAd":1,"Status":2}, which lets showAD display with no listener
	 * in mode 2. isOpenAd is assigned before Status is read, so a missing Status still updates
	 * _isShowAd before the JSONException.
	 */
	private void DeCodeJsonForFile(String aUtfStr) throws JSONException {

		if (null == aUtfStr || aUtfStr.length() <= 0) {
			return;
		}
		Log.i("Tag_wcx", aUtfStr + "fileName");

		String iFileKey = "isOpenAd";
		String iFileKeySta = "Status";
		JSONTokener jsonParser = new JSONTokener(aUtfStr);
		JSONObject jsonObject = (JSONObject) jsonParser.nextValue();

		this._isShowAd = jsonObject.getInt(iFileKey);
		this._AdStatus = jsonObject.getInt(iFileKeySta);
		Log.i("Tag_wcx", this._isShowAd + "+++" + this._AdStatus);
	}

	/**
	 * Returns the top-level url string; a missing key throws JSONException, which run catches,
	 * leaving the result null so it stops.
	 */
	private String DeCodeJson(String aUtfStr) throws JSONException {
		if (null == aUtfStr || aUtfStr.length() <= 0) {
			return null;
		}
		String urlKey = "url";

		JSONTokener jsonParser = new JSONTokener(aUtfStr);
		JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
		return jsonObject.getString(urlKey);
	}

	// 以GET方式请求数据
	public String executeHttpGet() {

		// Unlike download, this does not check the status code; an HTTP error makes getInputStream
		// throw, which is caught and yields null.
		String result = null;
		URL url = null;
		HttpURLConnection connection = null;
		InputStreamReader in = null;
		try {
			Log.d("CyleDorAdUtil", "_ConfigURL:" + _ConfigURL);
			url = new URL(_ConfigURL);
			connection = (HttpURLConnection) url.openConnection();
			in = new InputStreamReader(connection.getInputStream());

			BufferedReader bufferedReader = new BufferedReader(in);
			StringBuffer strBuffer = new StringBuffer();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				strBuffer.append(line);

			}
			result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		Log.d("CyleDorAdUtil", "executeHttpGet: result " + result);
		return result;
	}

	
	//PB recomendeSDK reload mode
	public void setAdReloadMode(){
		// Registers PunchBox's recommended-ad reload mode once per instance, on the UI thread,
		// with a listener that only logs events.
		if (_isInitAd == false) {
			_isInitAd = true;
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PunchBox.getInstance(_activity).setRecAdReloadMode(_activity, new AdListener() {

					@Override
					public void onTouched() {
						Log.d("Tag_wcx", "广告预加载过程中onTouched");
					}

					@Override
					public void onReceiveAd() {
						Log.d("Tag_wcx", "广告预加载过程中onReceiveAd");
					}

					@Override
					public void onPresentScreen() {
						Log.d("Tag_wcx", "广告预加载过程中onPresentScreen");
					}

					@Override
					public void onFailedToReceiveAd(PBException error) {
						Log.d("Tag_wcx", "广告预加载过程中onFailedToReceiveAd");
					}

					@Override
					public void onDismissScreen() {
						Log.d("Tag_wcx", "广告预加载过程中onDismissScreen");
					}}, true);
					
				}
			});
		}
	}
	
	// Show Ad
	public void showAD() {
		// With no config applied yet, or when isOpenAd was 0, nothing is shown.
		if (_isShowAd == 0) {
			return;
		}
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				// Status 2 sends no events to this object; other values route them to the
				// AdListener methods below.
				if (2 == _AdStatus) {
					PunchBox.getInstance(_activity).showInnerRecommend(
							_activity, null, 2);
				} else {
					PunchBox.getInstance(_activity).showInnerRecommend(
							_activity, CyleDorADUtil.this, 1);
				}
			}
		});
	}

	/**
	 * Needs initAd's UI-thread task to have run; clearing the instance lets the next
	 * shareCyleDorADUtil create a new thread.
	 */
	public void releaseAD() {
		_PunchBox.release();
		_PunchBox.destroyRecommendedAd(_activity);
		// Only the static reference is cleared; this object's fields and thread state are left
		// unchanged.
		_ADObject = null;
	}

	/**
	 * These callbacks receive events from ads shown by showAD in mode 1 and only log them.
	 */
	@Override
	public void onDismissScreen() {
		Log.d("Tag_wcx", "广告弹出中onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(PBException error) {
		Log.d("Tag_wcx", "广告弹出中onFailedToReceiveAd");
		return;
	}

	@Override
	public void onPresentScreen() {
		Log.d("Tag_wcx", "广告弹出中onPresentScreen");
	}

	@Override
	public void onReceiveAd() {
		Log.d("Tag_wcx", "广告弹出中onReceiveAd");
	}

	@Override
	public void onTouched() {
		Log.d("Tag_wcx", "广告弹出中onTouched");
	}
}
