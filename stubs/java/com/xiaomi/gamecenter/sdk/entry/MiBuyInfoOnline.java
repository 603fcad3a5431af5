/* Xiaomi game SDK stand-in: an online MiBi recharge, which the stand-in does not bill. */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOnline {
	public void setCpOrderId(String cpOrderId) {
	}

	public void setCpUserInfo(String cpUserInfo) {
	}

	public void setMiBi(int miBi) {
	}
}
