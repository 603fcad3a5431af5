/* Xiaomi game SDK stand-in: the payment callback. */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
	void finishPayProcess(int code);
}
