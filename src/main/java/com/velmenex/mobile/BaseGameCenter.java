/*
 * Loads a game center's product list from XML, either at once from an app asset through
 * loadProductCfg or in the background from a URL. The URL is read from the host's meta-data by
 * setupProductCfgURL, which must run before queryProducts, or queryProducts does nothing.
 * queryProducts parses on a new thread and passes the result, or null on any failure, to
 * onProductCfg on the main looper, which subclasses override. Both paths use parseProductCfg,
 * which turns each product element into a ProductConfig and fills in defaults for missing
 * attributes.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public abstract class BaseGameCenter implements GameCenter {
	final static String TAG = "BaseGameCenter";

	public static class ProductCfg {
		public ArrayList<ProductConfig> mProducts = new ArrayList<ProductConfig>();
		public String mSource;
	}

	private MobileActivity mHost;
	private String mProductCfgSource;
	private String mProductCfgURL = "";

	public BaseGameCenter(Activity activity) {
		// The cast throws ClassCastException unless the activity is a MobileActivity, whose
		// getAppMetaData setupProductCfgURL needs.
		mHost = (MobileActivity) activity;
	}

	protected int getPurchaseFeatures() {
		return getFeatures();
	}

	protected void setProductCfgSource(String source) {
		mProductCfgSource = source;
	}

	/**
	 * Runs on the main thread with the fetched list, or with null when the fetch or the parse
	 * failed.
	 */
	protected void onProductCfg(ProductCfg cfg) {
	}

	/**
	 * Any missing asset, bad XML or bad number is logged and gives null, so callers must check for
	 * null.
	 */
	protected ProductCfg loadProductCfg(String filename, Context context) {
		try {
			return parseProductCfg(context.getAssets().open(filename), filename);
		} catch (Exception e) {
			Log.e(TAG, "cannot load " + filename, e);
			return null;
		}
	}

	protected void setupProductCfgURL(String metaKey) {
		// A missing key gives "", which turns queryProducts into a no-op.
		mProductCfgURL = mHost.getAppMetaData(metaKey, "");
	}

	protected void queryProducts() {
		if (TextUtils.isEmpty(mProductCfgURL)) {
			return;
		}
		final String url = mProductCfgURL;
		// The handler is bound to the main looper, so onProductCfg never runs on the worker
		// thread.
		final Handler handler = new Handler(mHost.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProductCfg cfg = null;
				try {
					cfg = parseProductCfg(new URL(url).openStream(), url);
				} catch (Exception e) {
					Log.e(TAG, "cannot fetch " + url, e);
				}
				// onProductCfg is posted even when cfg is still null, so a subclass always learns
				// that the fetch has ended.
				final ProductCfg result = cfg;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onProductCfg(result);
					}
				});
			}
		}).start();
	}

	private static ProductCfg parseProductCfg(InputStream in, String source) throws Exception {
		ProductCfg cfg = new ProductCfg();
		cfg.mSource = source;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		// Only "product" start tags count, at any depth; any parent element is ignored.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("product")) {
				ProductConfig product = new ProductConfig();
				product.id = parser.getAttributeValue(null, "id");
				// For example, <product id="gold.60" price="6"/> gives payCode "gold.60", price
				// 6.0, amount 0, quantity 1, currency "CNY", priority 0, and null description,
				// ext1 and ext2.
				product.payCode = attribute(parser, "payCode", product.id);
				product.description = parser.getAttributeValue(null, "description");
				product.price = Float.parseFloat(attribute(parser, "price", "0"));
				product.amount = Integer.parseInt(attribute(parser, "amount", "0"));
				product.quantity = Integer.parseInt(attribute(parser, "quantity", "1"));
				product.currency = attribute(parser, "currency", "CNY");
				product.priority = Integer.parseInt(attribute(parser, "priority", "0"));
				product.ext1 = parser.getAttributeValue(null, "ext1");
				product.ext2 = parser.getAttributeValue(null, "ext2");
				cfg.mProducts.add(product);
			}
		}
		in.close();
		return cfg;
	}

	private static String attribute(XmlPullParser parser, String name, String defaultValue) {
		String value = parser.getAttributeValue(null, name);
		// Only an absent attribute takes the default; price="" comes back as "", so parseFloat
		// throws and the whole parse fails.
		return value == null ? defaultValue : value;
	}
}
