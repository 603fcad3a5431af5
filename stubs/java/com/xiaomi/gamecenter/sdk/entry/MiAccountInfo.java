/* Xiaomi game SDK stand-in: the account that its login makes. */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
	private long mUid;
	private String mNikename;
	private String mSessionId;

	public MiAccountInfo(long uid, String nikename, String sessionId) {
		mUid = uid;
		mNikename = nikename;
		mSessionId = sessionId;
	}

	public long getUid() {
		return mUid;
	}

	public String getNikename() {
		return mNikename;
	}

	public String getSessionId() {
		return mSessionId;
	}
}
