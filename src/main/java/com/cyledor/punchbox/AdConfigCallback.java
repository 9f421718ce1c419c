/*
 * Callback run after the ad helper has applied a downloaded config.
 */
package com.cyledor.punchbox;

public abstract class AdConfigCallback {
	public abstract void updateConfigFinish();
}
