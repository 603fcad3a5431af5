/*
 * Adapts the MiCommplatform SDK to the app's GameCenter interface for login, account data, product
 * lists and payment. initPlatform runs once, on the constructing thread. It reads the app id, key
 * and order URL from manifest metadata, initialises the SDK and builds the login, logout and pay
 * callbacks. Each callback posts its work through mHandler before touching state or the listener.
 * A purchase made while logged out is parked in mPayment and replayed after a successful login, or
 * failed with result 1 when login is abandoned or the user logs out. With an order URL set,
 * purchase first fetches order info from that server and calls buy from onGotOrderInfo; otherwise
 * it calls buy directly.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.velmenex.mobile.ui.ProgressHUD;
import com.velmenex.mobile.ui.ProgressUtil;
import com.velmenex.mobile.util.OrderInfo;
import com.velmenex.mobile.util.OrderInfoListener;
import com.velmenex.mobile.util.OrderInfoTask;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiGameCenter extends BaseGameCenter implements OrderInfoListener {
	final static String TAG = "XiaomiGameCenter";

    private MobileActivity mActivity;

    /**
     * Captured at construction; initPlatform returns at once on any other thread, so setup can
     * only happen on the constructing thread.
     */
    private Thread mMainThread = Thread.currentThread();
    /**
     * Set before the metadata checks, so missing metadata still marks initialisation as attempted
     * and later calls never retry it.
     */
    private boolean mPlatformInited = false;
    
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper; SDK
     * callbacks post here so state changes and listener calls run on that thread.
     */
    private Handler mHandler = new Handler();
    
    private GameCenter.Listener mListener;
    private Payment mPayment;
    
    private String mAppId = "";
    private String mAppKey = "";
    
    private String mOrderURL = "";
    private ArrayList<ProductConfig> mProducts = new ArrayList<ProductConfig>();

	
	private MiAccountInfo mAccountInfo;
	/**
	 * True only after SDK Init succeeded and all three callbacks exist; purchase refuses to run
	 * otherwise.
	 */
	private boolean mInited = false;
    private OnLoginProcessListener mOnLoginProcessListener; 
	private OnLoginProcessListener mOnLogoutProcessListener;
	private OnPayProcessListener mOnPayProcessListener;

    public XiaomiGameCenter(Activity activity){
        super(activity);
        // The cast requires the activity to be a MobileActivity, or construction throws
        // ClassCastException.
        mActivity = (MobileActivity)activity; 
        initPlatform();
    }

    @Override
    public boolean isAvailabe() {
        return true;
    }
    
    @Override
    public String getName() {
        return "Xiaomi";
    }
    
    @Override
    public int getFeatures() {
        return 25;
    }
    
    /**
     * Returns false when no config loads, leaving mProducts as it was.
     */
    private boolean load(String filename, Context context){
		Log.i(TAG, "load product");
    	ProductCfg cfg = loadProductCfg(filename, context);
    	boolean loaded = false;
    	if (cfg != null){
    		mProducts = cfg.mProducts;
    		setProductCfgSource(cfg.mSource);
    		loaded = true;
    	}
    	return loaded;
    }
    
    @Override
    public void reloadProducts() {
    	// Cleared first, so a failed load leaves an empty list rather than stale products.
    	mProducts.clear();
    	load("XiaomiProductCfg.xml", mActivity);
    	queryProducts();
    }

	@Override
	protected void onProductCfg(ProductCfg cfg) {
		// A null remote config is ignored and the current list kept.
		if (cfg != null){
			mProducts = cfg.mProducts;
		}
	}
    
    void initPlatform(){
		if (Thread.currentThread() != mMainThread){
			return;
		}
		
		if (mPlatformInited){
			return;
		}
		mPlatformInited = true;

        String id = mActivity.getAppMetaData("MIAppId", "");
        mAppKey = mActivity.getAppMetaData("MIAppKey", "");
        mOrderURL = mActivity.getAppMetaData("MIOrderURL", "");
        // Every "mi" substring is removed, e.g. "mi2882303" becomes "2882303".
        mAppId =  id.replace("mi", ""); 
        Log.v(TAG, "AppId : " + mAppId);
        // Returning here skips SDK Init and leaves the callbacks null and mInited false.
        if (mAppId.isEmpty() || mAppKey.isEmpty()){
            Log.e(TAG, "MIAppId or MIAppKey is not set in AndroidManifest.xml");
            return ;
        }
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(mAppId);
        appInfo.setAppKey(mAppKey);
        MiCommplatform.Init(mActivity, appInfo);
        
		mOnLoginProcessListener = new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code, final MiAccountInfo info) {
		        Log.i(TAG, "finished login: " + code + " info: " + info);
			    // Only codes 0, -102, -12 and -18006 are acted on; any other code changes nothing
			    // and notifies no one.
			    switch (code) {
			    // Stores the account, reports onLogin, then replays any parked payment before
			    // onLeave.
			    case 0:
					mHandler.post(new Runnable() {
						@Override
						public void run() {
					        Log.i(TAG, "Login with " + info);
							mAccountInfo = info;
					        Log.v(TAG, "getNikename : " + mAccountInfo.getNikename() + " uid : " + mAccountInfo.getUid());
					        if (mListener != null){
					        	mListener.onLogin(mActivity, XiaomiGameCenter.this);
					        }
							handlePendingPayment();
							onLeave();
						}				    	
				    });
			        break;
			    // Drops the account and fails a parked payment with result 1 through
			    // clearPendingPayment.
			    case -102:
			    case -12:
			        mHandler.post(new Runnable() {
						@Override
						public void run() {
							mAccountInfo = null;
							clearPendingPayment();
							onLeave();
						}				    	
				    });
			        break;
			    // Only reports onLeave; the account and any parked payment are kept.
			    case -18006:
			        mHandler.post(new Runnable() {
						@Override
						public void run() {
					        if (mListener != null){
					        	mListener.onLeave(mActivity, XiaomiGameCenter.this);
					        }
						}				    	
				    });
			        break;
			    }
				
			}
		};
		
		mOnLogoutProcessListener = new OnLoginProcessListener(){
			@Override
			public void finishLoginProcess(int code, MiAccountInfo info) {
				// Only code -104 is acted on here; any other logout result is ignored.
				switch (code) {
				case -104:
			        mHandler.post(new Runnable() {
						@Override
						public void run() {
							mAccountInfo = null;
					        if (mListener != null){
					        	mListener.onLogout(mActivity, XiaomiGameCenter.this);
					        }
							clearPendingPayment();
							onLeave();
						}				    	
				    });
			        break;
				}
			}
		};
		
		mOnPayProcessListener = new OnPayProcessListener(){
			@Override
			public void finishPayProcess(int code) {
				final int status;
				// Maps the SDK code to the listener's status, e.g. 0 gives 0, -18004 gives -1, 5
				// gives 1.
				if (code == 0) {
					status = 0;
				} else if (code == -12 || code == -18004){
					status = -1;
				} else {
					status = 1;
				}
		        // Posted as one Runnable so onPay always precedes onLeave on the handler thread.
		        mHandler.post(new Runnable() {
					@Override
					public void run() {
				        if (mListener !=null){
				        	mListener.onPay(mActivity, XiaomiGameCenter.this, status);
				        }
				        if (mListener !=null){
				        	mListener.onLeave(mActivity, XiaomiGameCenter.this);
				        }
					}				    	
			    });
			}
		};
		
	    mInited = true;
	    // Products are loaded last, after the SDK and callbacks are ready; reloadProducts also
	    // calls queryProducts.
	    setupProductCfgURL("MICfgURL");
	    reloadProducts();
    }
	
	@Override
    public boolean isLoggedIn() {
		return mAccountInfo != null;
	}
    
    @Override
    public boolean login() {
		Log.i(TAG, "login()");
		// A no-op after the first run or when called off the constructing thread.
		initPlatform();
    	MiCommplatform.getInstance().miLogin(mActivity, mOnLoginProcessListener);
		return true;
    }
    
    @Override
	public boolean logout() {
		Log.i(TAG, "logout()");
		initPlatform();
		MiCommplatform.getInstance().miLogout(mOnLogoutProcessListener);
		return true;
	}
    @Override
    public boolean switchAccount() {
		Log.i(TAG, "switchAccount()");
		// The logout result is not awaited; login starts at once while the -104 callback arrives
		// later.
		logout();
    	return login();
	}
	
    @Override
    public String getSessionId() {
    	initPlatform();
    	return !isLoggedIn() ? "" : mAccountInfo.getSessionId();
    }

    @Override
    public String getAuthToken() {
    	initPlatform();
    	// Returns the session id, the same value as getSessionId.
    	return !isLoggedIn() ? "" : mAccountInfo.getSessionId();
    }

	@Override
	public String getUserName() {
		initPlatform();
		return !isLoggedIn() ? "" : mAccountInfo.getNikename();
	}

	@Override
	public String getUserId() {
		initPlatform();
		return !isLoggedIn() ? "" : String.valueOf(mAccountInfo.getUid());
	}

	@Override
	public String getUserTag() {
		return "XM";
	}

	@Override
	public boolean show(String partition) {
		initPlatform();
        boolean onPerforming = false;
        // Only the empty partition is handled, and it returns true even when the entrance page
        // cannot be opened.
        if (partition.equals("")) {
            // Open the SDK entrance page when the SDK supports it
            boolean canOpen = MiCommplatform.getInstance().canOpenEntrancePage();
            if (canOpen) {
                Intent intent = new Intent();
                intent.setAction("com.xiaomi.sdk.window.SHOW_ACTIVITY");
                mActivity.startActivity(intent);
            } 
            onPerforming = true;
        }
        return onPerforming;
	}
	
	@Override
	public boolean hide(String partition) {
		initPlatform();
        return false;
	}

	@Override
	public String generateOrderId(){
		// Android id plus a random UUID; the order-server path keeps only its last 16 characters.
		return String.format("%s-%s", mActivity.getAndroidId(), UUID.randomUUID().toString());
	}
	
	@Override
	public boolean recharge(final GameCenter.RechargeArgs args) {
		initPlatform();
        if (!isLoggedIn())
        	return false;
        
        MiBuyInfoOnline miBuy = new MiBuyInfoOnline();
        miBuy.setCpOrderId(args.orderId);
        // The user id goes in as cp user info here, whereas buy passes the Base64 extra.
        miBuy.setCpUserInfo(getUserId());
        // Amounts of 1 or less fall back to 10; larger ones are truncated, e.g. 30.7 becomes 30.
        if (args.amount > 1){
        	miBuy.setMiBi((int)args.amount);
        } else {
        	miBuy.setMiBi(10);
        }
        Bundle bundle = new Bundle();
       // 角色服务器名称
        bundle.putString("serverName", String.valueOf(args.zoneId));
        MiCommplatform.getInstance().miUniPayOnline(mActivity, miBuy, bundle, mOnPayProcessListener);
		return true;
	}
	@Override
	public List<GameCenter.Product> getProducts() {
		ArrayList<GameCenter.Product> products = new ArrayList<GameCenter.Product>();
		// Each config becomes one product, with the config amount rendered as the detail string.
		for (ProductConfig cfg : mProducts) {
			GameCenter.Product product = new GameCenter.Product();
			product.identifier 	= cfg.id;
			product.price 		= cfg.price;
			product.detail 		= String.valueOf(cfg.amount);
			product.currency 	= cfg.currency;
			product.source 		= getName();
			product.features 	= getPurchaseFeatures(); 
			product.priority 	= cfg.priority;
			product.ext1 		= cfg.ext1;
			product.ext2 		= cfg.ext2;
			
			products.add(product);
		}
		return products;
	}
	@Override
	public boolean purchase(final Payment payment) {
		Log.v(TAG, "purchase.price = " + payment.amount + " desc = " + payment.description);

		if (!mInited)
			return false;

		if (!isLoggedIn()){
			// Only one payment can wait for login; a second returns false while the first is
			// parked.
			if (mPayment != null)
	        	return false;
			mPayment = payment;
			// Returns true although nothing was paid yet; the outcome arrives through the listener
			// after login.
			login();
	        return true;
		}
		
		boolean useOrder = !TextUtils.isEmpty(mOrderURL);	
		String extra = null;
		
		// Builds extra as Base64 of JSON holding uid, zid, id and desc when present; it stays null
		// if encoding fails.
		JSONObject json = new JSONObject();
		try {
			json.put("uid", payment.userId);
			json.put("zid", payment.zoneId);
			if (!TextUtils.isEmpty(payment.description))
				json.put("desc", payment.description);
			json.put("id", payment.identifier);
			extra = json.toString();
			try {
				extra = Base64.encodeToString(extra.getBytes("UTF-8"), Base64.DEFAULT);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				extra = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String productCode = "";
		float quantity = payment.amount;
		String desc = "";
		String price = "";
		
		// Uses the first config whose id matches; with no match the pay code, description and
		// price stay empty and quantity equals payment.amount.
		for (ProductConfig pconfig :  mProducts){
			if (pconfig.id.equals(payment.identifier)){
				// A pay code equal to the id is not sent, leaving productCode empty so buy omits
				// setProductCode.
				if (!pconfig.payCode.equals(pconfig.id)){
					productCode = pconfig.payCode;
				}
				// Scales the payment amount by the config quantity, e.g. amount 2 with quantity 5
				// gives 10.
				if (pconfig.quantity > 1) {
					quantity *= pconfig.quantity;
				}
				desc = pconfig.description;
				price = String.valueOf(pconfig.price);
				break;
			}
		}
		Log.v(TAG, "desc : " + desc + " price : " + price + " paycode : " + productCode);
		if (useOrder){
			String orderId = generateOrderId();
			// Keeps the last 16 characters, which come from the UUID tail.
			if (orderId.length() > 16){
				orderId = orderId.substring(orderId.length() - 16);
			}
			order(orderId, productCode, price,  desc, (int)quantity, extra, payment);
		}
		else {
			String orderId = generateOrderId();
			// The direct path passes payment.amount as the SDK amount and the scaled value as the
			// count.
			buy(productCode, (int)payment.amount, (int)quantity, orderId, payment.userId, payment.userName, extra);
		}
		
		return true;
	}

    /**
     * mPayment is cleared before purchase so the replay is not rejected as a second parked
     * payment; if still logged out, the payment is dropped with no result.
     */
    public void handlePendingPayment(){
    	if (mPayment != null){
    		Payment payment = mPayment;
    		mPayment = null;
    		if (isLoggedIn()){
    			purchase(payment);
    		}
    	}
    }
    
	public void clearPendingPayment(){
		if (mPayment != null){
			// Reports failure 1 only when a payment was actually parked.
			onPayResult(1);
    	}
		mPayment = null;
	}
	
	public void onPayResult(int result){
		if (mListener !=null){
			mListener.onPay(mActivity, this, result);
		}
	}

	private void onLeave(){
		if (mListener !=null){
			mListener.onLeave(mActivity, this);
		}		
	}

	/**
	 * Sends one SDK purchase with the given amount and count; the result reaches
	 * mOnPayProcessListener and from there the listener.
	 */
	void buy(String productCode, int amount, int quantity, String orderId, String userId, String userName, final String extra){
		Log.i(TAG, "enter buy.paycode: " + productCode + " price: " + amount + " quantity: " + quantity + " orderId: " + orderId + " extra: " + extra);

        MiBuyInfo miBuy = new MiBuyInfo();
        miBuy.setAmount(amount);
        miBuy.setCount(quantity);
        miBuy.setCpOrderId(orderId);
        if (!TextUtils.isEmpty(productCode)){
        	miBuy.setProductCode(productCode);
        }
        miBuy.setCpUserInfo(extra);
        MiCommplatform.getInstance().miUniPay(mActivity, miBuy, mOnPayProcessListener);
		
	}
	
	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	@Override
	public void onStart() {
	}
	@Override
	public void onPause() {
	}
	@Override
	public void onResume() {
	}	
	@Override
	public void onStop() {
	}	
	@Override
	public void onDestroy() {	    
	}
	
	private String getIpAddress(){
    	return NetworkInfoHelper.getIpAddress(mActivity);		
	} 
	
	private ProgressHUD mProgressHUD;
	private OrderInfoTask mOrderInfoTask;
	/**
	 * mOrderInfoTask is shared with the dialog's cancel callback, which cancels the request if the
	 * user dismisses the progress dialog.
	 */
	protected void order(String orderId, String productCode, String price, String description, int quantity, String extra, Payment data){
		Log.i(TAG, String.format("enter order.OrderId: %s %sx%d", orderId, productCode, quantity));

		mOrderInfoTask = OrderInfoTask.newInstance();
		mProgressHUD = ProgressUtil.show(mActivity, com.velmenex.mobile.mi.R.string.mi_ordering, false, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
		        if (mOrderInfoTask != null) {
		        	mOrderInfoTask.doCancel();
		        }
			}
		});
		
		Date date = new Date();
		// Locale.ENGLISH keeps the fourteen-digit timestamp in ASCII digits regardless of device
		// locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		String orderTime = dateFormat.format(date);
		
		String appName = mActivity.getString(mActivity.getApplicationInfo().labelRes);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("product_id", data.identifier);
		params.put("cpOrderId", orderId);
		params.put("service_id", productCode);
		params.put("price", price);
		params.put("desc", description);
		params.put("quantity", String.valueOf(quantity));
		params.put("user_id", data.userId);
		params.put("user_name", data.userName);
		// Colons are stripped from the MAC address before sending.
		params.put("macaddr", mActivity.getMacAddress().replace(":", ""));
		params.put("ipaddr", getIpAddress());
		params.put("app_id", mAppId);
		params.put("imei", mActivity.getImei());
		params.put("order_time", orderTime);
		params.put("app_name", appName);
		params.put("app_version", mActivity.getVersionName());
		params.put("data", extra);
		
		mOrderInfoTask.doRequest(mActivity, mOrderURL, params, data, this);
	}
	
	@Override
	public void onGotOrderInfo(OrderInfo orderInfo) {
		// Both fields are reset on every reply, success or failure, so a later order starts clean.
		if (mProgressHUD != null) {
			mProgressHUD.dismiss();
		}
		mProgressHUD = null;
		mOrderInfoTask = null;
		// A null reply fails the payment with 1, reports onLeave and shows an error toast.
		if (orderInfo == null) {
	        if (mListener !=null){
        		mListener.onPay(mActivity, this, 1);
	        }
	        if (mListener !=null){
	        	mListener.onLeave(mActivity, this);
	        }
			Toast.makeText(mActivity, com.velmenex.mobile.mi.R.string.mi_order_error, Toast.LENGTH_SHORT).show();
		} else {
			Map<String, String> params = orderInfo.getParams();
	        // Values come from the server reply, including its order_id; price is parsed as a
	        // float then truncated, e.g. "6.00" becomes 6.
	        buy(params.get("service_id"),
         Float.valueOf(params.get("price")).intValue(), 
           Integer.parseInt(params.get("quantity")), 
            params.get("order_id"), 
            params.get("user_id"),
            params.get("user_name"),
            params.get("data"));
	        
		}
	}

}
