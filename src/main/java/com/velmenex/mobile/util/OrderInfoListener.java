/*
 * OrderInfoTask calls it on the main thread; orderInfo is null when the request failed.
 */
package com.velmenex.mobile.util;

public interface OrderInfoListener {
	void onGotOrderInfo(OrderInfo orderInfo);
}
