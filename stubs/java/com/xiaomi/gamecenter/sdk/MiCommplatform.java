/*
 * Xiaomi game SDK stand-in (sign-in and billing are not rebuilt): login answers success with an account it makes,
 * logout -104, the entrance page opens, payments answer unpaid. A test alone sets loginCode or payCode otherwise.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import java.util.UUID;

public class MiCommplatform {
	public static final int UNPAID = -1;

	public static int loginCode = 0;
	public static int payCode = UNPAID;
	public static MiBuyInfo lastBuy;

	private static MiCommplatform sInstance = new MiCommplatform();
	private static long sLastUid = 1000;

	public static void Init(Context context, MiAppInfo appInfo) {
	}

	public static MiCommplatform getInstance() {
		return sInstance;
	}

	/**
	 * The listener is called before miLogin returns; the real SDK answers later, after its own
	 * sign-in screen.
	 */
	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		if (loginCode != 0) {
			listener.finishLoginProcess(loginCode, null);
			return;
		}
		long uid = ++sLastUid;
		listener.finishLoginProcess(0, new MiAccountInfo(uid, "player" + uid, UUID.randomUUID().toString()));
	}

	public void miLogout(OnLoginProcessListener listener) {
		listener.finishLoginProcess(-104, null);
	}

	public boolean canOpenEntrancePage() {
		return true;
	}

	public void miUniPay(Activity activity, MiBuyInfo info, OnPayProcessListener listener) {
		lastBuy = info;
		listener.finishPayProcess(payCode);
	}

	public void miUniPayOnline(Activity activity, MiBuyInfoOnline info, Bundle extra, OnPayProcessListener listener) {
		listener.finishPayProcess(payCode);
	}
}
