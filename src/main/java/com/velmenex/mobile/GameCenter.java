/*
 * Defines what every game-center implementation offers: account login and logout, the product
 * list, recharges and purchases, platform pages, and hooks named after the Activity lifecycle.
 * Outcomes are reported through the Listener that is registered with setListener, each callback
 * receiving the activity and the center.
 */
package com.velmenex.mobile;

import android.app.Activity;

import java.util.List;

public interface GameCenter {
	interface Listener {
		void onLogin(Activity activity, GameCenter gameCenter);
		void onLogout(Activity activity, GameCenter gameCenter);
		void onLeave(Activity activity, GameCenter gameCenter);
		void onPay(Activity activity, GameCenter gameCenter, int status);
	}

	class RechargeArgs {
		public String orderId;
		public float amount;
		public int zoneId;
	}

	class Product {
		public String identifier;
		public float price;
		public String detail;
		public String currency;
		public String source;
		public int features;
		public int priority;
		public String ext1;
		public String ext2;
	}

	boolean isAvailabe();
	String getName();
	int getFeatures();
	void reloadProducts();
	List<Product> getProducts();
	boolean isLoggedIn();
	boolean login();
	boolean logout();
	boolean switchAccount();
	String getSessionId();
	String getAuthToken();
	String getUserName();
	String getUserId();
	String getUserTag();
	boolean show(String partition);
	boolean hide(String partition);
	String generateOrderId();
	/**
	 * In the Xiaomi tests, orderId comes from generateOrderId, and the call returns false before
	 * login.
	 */
	boolean recharge(RechargeArgs args);
	boolean purchase(Payment payment);
	void setListener(Listener listener);
	void onStart();
	void onPause();
	void onResume();
	void onStop();
	void onDestroy();
}
