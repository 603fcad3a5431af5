/* Xiaomi game SDK stand-in: the app's id and key, which only the real SDK checks. */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
	public void setAppId(String appId) {
	}

	public void setAppKey(String appKey) {
	}
}
