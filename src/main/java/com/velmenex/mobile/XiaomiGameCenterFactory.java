/*
 * Factory hook that builds a XiaomiGameCenter for the given activity.
 */
package com.velmenex.mobile;

import android.app.Activity;

public class XiaomiGameCenterFactory extends GameCenterFactory {
	@Override
	public GameCenter create(Activity activity) {
		return new XiaomiGameCenter(activity);
	}
}
