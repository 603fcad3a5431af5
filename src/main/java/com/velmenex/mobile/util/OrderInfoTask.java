/*
 * Sends an order request: params are form-encoded and POSTed on a new thread, and the JSON reply
 * becomes an OrderInfo. The result is posted to the listener on the main looper unless doCancel
 * ran before delivery. Any failure is logged and delivered as null.
 */
package com.velmenex.mobile.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velmenex.mobile.Payment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class OrderInfoTask {
	final static String TAG = "OrderInfoTask";

	/**
	 * Declared volatile, so a write from any thread is seen by the runnable on the main looper.
	 */
	private volatile boolean mCancelled = false;

	public static OrderInfoTask newInstance() {
		return new OrderInfoTask();
	}

	public void doRequest(Context context, final String url, final Map<String, String> params, Payment payment, final OrderInfoListener listener) {
		final Handler handler = new Handler(context.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final OrderInfo orderInfo = post(url, params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Cancelling only stops delivery; the HTTP request still runs to its end.
						if (!mCancelled) {
							listener.onGotOrderInfo(orderInfo);
						}
					}
				});
			}
		}).start();
	}

	public void doCancel() {
		mCancelled = true;
	}

	private static OrderInfo post(String url, Map<String, String> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Null values are sent empty: {a=null, b="x y"} gives "a=&b=x+y", in the map's
				// iteration order.
				String value = param.getValue() == null ? "" : param.getValue();
				body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// With output enabled, HttpURLConnection sends a POST.
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
			// The "\\A" delimiter makes next() return the whole reply as one token; an empty reply
			// throws, and the request yields null.
			Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			// The reply must be a JSON object; an array or plain text fails the same way.
			return new OrderInfo(new JSONObject(reply.next()));
		} catch (Exception e) {
			Log.e(TAG, "order request to " + url + " failed", e);
			return null;
		}
	}
}
