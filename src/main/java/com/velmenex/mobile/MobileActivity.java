/*
 * Host activity that builds the game center when it is created. It takes the class name of a
 * GameCenterFactory from the "GameCenterFactory" meta-data, instantiates that class reflectively
 * and calls create(this). It also gives game centers helpers for meta-data, device identifiers and
 * the version name, and each helper returns a fallback instead of throwing.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class MobileActivity extends Activity {
	final static String TAG = "MobileActivity";

	private GameCenter mGameCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty or unknown name makes Class.forName throw; the catch logs it and mGameCenter
		// stays null.
		String factory = getAppMetaData("GameCenterFactory", "");
		try {
			mGameCenter = ((GameCenterFactory) Class.forName(factory).newInstance()).create(this);
			// If getProducts returns null, the exception lands in the same catch, but mGameCenter
			// has already been assigned.
			Log.i(TAG, "game center " + mGameCenter.getName() + " with " + mGameCenter.getProducts().size() + " products");
		} catch (Exception e) {
			Log.e(TAG, "cannot create the game center of " + factory, e);
		}
	}

	public GameCenter getGameCenter() {
		return mGameCenter;
	}

	public String getAppMetaData(String key, String defaultValue) {
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			// metaData is null when the app declares none; other value types come back through
			// toString, so an integer 5 gives "5".
			Object value = metaData == null ? null : metaData.get(key);
			return value == null ? defaultValue : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return defaultValue;
		}
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getMacAddress() {
		try {
			// A missing service, missing permission or missing connection info all end in "".
			String mac = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public String getImei() {
		try {
			String imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
			if (!TextUtils.isEmpty(imei)) {
				return imei;
			}
		} catch (Exception e) {
			Log.w(TAG, "no IMEI: " + e);
		}
		// Falls back to the Android ID when the IMEI is empty or the call throws, such as a
		// SecurityException without phone permission.
		return getAndroidId();
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
