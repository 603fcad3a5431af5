/*
 * MobileActivity creates subclasses by class name, so each subclass needs a public no-argument
 * constructor.
 */
package com.velmenex.mobile;

import android.app.Activity;

public abstract class GameCenterFactory {
	public abstract GameCenter create(Activity activity);
}
