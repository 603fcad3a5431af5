package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XiaomiGameCenterTest {
	final List<String> events = new ArrayList<String>();

	@Before
	public void resetSdk() {
		MiCommplatform.loginCode = 0;
		MiCommplatform.payCode = MiCommplatform.UNPAID;
	}

	static void setMetaData(String key, String value) {
		android.os.Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.velmenex.mobile.mi").applicationInfo.metaData;
		if (value == null) {
			metaData.remove(key);
		} else {
			metaData.putString(key, value);
		}
	}

	GameCenter start() {
		GameCenter gameCenter = Robolectric.setupActivity(MobileActivity.class).getGameCenter();
		gameCenter.setListener(new GameCenter.Listener() {
			public void onLogin(Activity activity, GameCenter center) { events.add("login"); }
			public void onLogout(Activity activity, GameCenter center) { events.add("logout"); }
			public void onLeave(Activity activity, GameCenter center) { events.add("leave"); }
			public void onPay(Activity activity, GameCenter center, int status) { events.add("pay " + status); }
		});
		return gameCenter;
	}

	static Payment payment(String identifier) {
		Payment payment = new Payment();
		payment.identifier = identifier;
		payment.amount = 2;
		payment.userId = "u1";
		return payment;
	}

	@Test
	public void startCreatesTheInitialisedXiaomiCenterWithItsProducts() {
		GameCenter gameCenter = start();
		assertTrue(gameCenter instanceof XiaomiGameCenter);
		assertEquals(2, gameCenter.getProducts().size());
		assertTrue(gameCenter.purchase(payment("gold.60")));
	}

	@Test
	public void missingAppKeyLeavesPurchaseRefused() {
		setMetaData("MIAppKey", null);
		assertFalse(start().purchase(payment("gold.60")));
	}

	@Test
	public void productsComeFromTheConfig() {
		GameCenter gameCenter = start();
		GameCenter.Product product = gameCenter.getProducts().get(1);
		assertEquals("gold.300", product.identifier);
		assertEquals(30f, product.price, 0);
		assertEquals("300", product.detail);
		assertEquals("CNY", product.currency);
		assertEquals("Xiaomi", product.source);
		BaseGameCenter.ProductCfg cfg = ((BaseGameCenter) gameCenter).loadProductCfg("XiaomiProductCfg.xml", RuntimeEnvironment.getApplication());
		assertEquals("mi.gold.60", cfg.mProducts.get(0).payCode);
		assertEquals("gold.300", cfg.mProducts.get(1).payCode);
	}
}
