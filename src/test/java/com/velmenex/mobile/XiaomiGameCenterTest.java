/*
 * Robolectric tests that start MobileActivity, whose meta-data selects XiaomiGameCenter, and drive
 * that center through GameCenter. MiCommplatform answers the SDK calls; resetSdk sets its static
 * loginCode and payCode per test. The listener records every callback in events as text, so the
 * tests assert the exact order. Callbacks reach the main looper, so a test calls idle() before
 * checking them, or await() when the work runs on a worker thread against an OrderServer on
 * loopback.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.velmenex.server.OrderServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XiaomiGameCenterTest {
	/**
	 * JUnit makes a new instance per test, so events starts empty each time.
	 */
	final List<String> events = new ArrayList<String>();

	/**
	 * MiCommplatform's statics outlive a test, so each test starts from a successful login and the
	 * UNPAID answer.
	 */
	@Before
	public void resetSdk() {
		MiCommplatform.loginCode = 0;
		MiCommplatform.payCode = MiCommplatform.UNPAID;
	}

	/**
	 * Call it before start(), since the center reads meta-data when onCreate builds it.
	 */
	static void setMetaData(String key, String value) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.velmenex.mobile.mi").applicationInfo.metaData.putString(key, value);
	}

	GameCenter start() {
		// setupActivity runs onCreate through onResume; getGameCenter is null if the factory
		// failed.
		GameCenter gameCenter = Robolectric.setupActivity(MobileActivity.class).getGameCenter();
		gameCenter.setListener(new GameCenter.Listener() {
			public void onLogin(Activity activity, GameCenter center) { events.add("login"); }
			public void onLogout(Activity activity, GameCenter center) { events.add("logout"); }
			public void onLeave(Activity activity, GameCenter center) { events.add("leave"); }
			public void onPay(Activity activity, GameCenter center, int status) { events.add("pay " + status); }
		});
		return gameCenter;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 250 times with 20 ms sleeps, about 5 s, idling each round; on timeout it
	 * returns, and the assertions that follow fail.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	static HttpServer serve(String metaKey, String cfgFile) throws Exception {
		HttpServer server = OrderServer.start(0, cfgFile);
		setMetaData(metaKey, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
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
		setMetaData("MIAppKey", "");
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
	}

	@Test
	public void loginShowsTheAccountAndLogoutDropsIt() {
		GameCenter gameCenter = start();
		gameCenter.login();
		idle();
		// MiCommplatform names each account "player" plus its uid and uses a 36-character UUID
		// string as the session.
		assertEquals(gameCenter.getUserName(), "player" + gameCenter.getUserId());
		assertEquals(36, gameCenter.getSessionId().length());
		assertEquals(gameCenter.getSessionId(), gameCenter.getAuthToken());
		gameCenter.logout();
		idle();
		// Each callback is followed by "leave"; the -104 from miLogout is reported as logout.
		assertEquals("[login, leave, logout, leave]", events.toString());
		assertEquals("", gameCenter.getUserId());
	}

	@Test
	public void failedLoginDropsTheWaitingPayment() {
		GameCenter gameCenter = start();
		// Each purchase starts a login that fails with -102 or -12 and gives "pay 1, leave";
		// -18006 on an explicit login gives only "leave".
		for (int code : new int[] {-102, -12}) {
			MiCommplatform.loginCode = code;
			assertTrue(gameCenter.purchase(payment("gold.60")));
			idle();
		}
		MiCommplatform.loginCode = -18006;
		gameCenter.login();
		idle();
		assertEquals("[pay 1, leave, pay 1, leave, leave]", events.toString());
		assertFalse(gameCenter.isLoggedIn());
	}

	@Test
	public void switchAccountLogsOutThenIn() {
		GameCenter gameCenter = start();
		gameCenter.login();
		idle();
		String userId = gameCenter.getUserId();
		gameCenter.switchAccount();
		idle();
		assertEquals("[login, leave, logout, leave, login, leave]", events.toString());
		// The uid rises with each login, so the second account's id differs.
		assertNotEquals(userId, gameCenter.getUserId());
	}

	@Test
	public void showOpensTheSdkPage() {
		MobileActivity activity = Robolectric.setupActivity(MobileActivity.class);
		assertTrue(activity.getGameCenter().show(""));
		assertEquals("com.xiaomi.sdk.window.SHOW_ACTIVITY", shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.getGameCenter().show("forum"));
		assertFalse(activity.getGameCenter().hide(""));
	}

	@Test
	public void rechargeNeedsLoginAndReportsItsResult() {
		GameCenter gameCenter = start();
		GameCenter.RechargeArgs args = new GameCenter.RechargeArgs();
		args.orderId = gameCenter.generateOrderId();
		// Before login, recharge returns false and records no event.
		assertFalse(gameCenter.recharge(args));
		gameCenter.login();
		idle();
		MiCommplatform.payCode = 0;
		assertTrue(gameCenter.recharge(args));
		idle();
		assertEquals("[login, leave, pay 0, leave]", events.toString());
	}

	@Test
	public void purchaseBuysTheConfiguredProductAndReportsTheAnswer() {
		GameCenter gameCenter = start();
		gameCenter.login();
		idle();
		gameCenter.purchase(payment("gold.300"));
		// While payCode is UNPAID (-1), gold.300 goes out with no product code and count 10 and
		// gives "pay 1". Then payCode 0 gives "mi.gold.60", count 2 and "pay 0", and -18004 gives
		// "pay -1".
		assertEquals(null, MiCommplatform.lastBuy.productCode);
		assertEquals(10, MiCommplatform.lastBuy.count);
		MiCommplatform.payCode = 0;
		gameCenter.purchase(payment("gold.60"));
		assertEquals("mi.gold.60", MiCommplatform.lastBuy.productCode);
		assertEquals(2, MiCommplatform.lastBuy.count);
		MiCommplatform.payCode = -18004;
		gameCenter.purchase(payment("gold.60"));
		idle();
		assertEquals("[login, leave, pay 1, leave, pay 0, leave, pay -1, leave]", events.toString());
	}

	@Test
	public void orderIdIsTheAndroidIdAndAUuid() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		// For example, "a1b2-" followed by a 36-character UUID.
		assertTrue(start().generateOrderId().matches("a1b2-[0-9a-f-]{36}"));
	}

	@Test
	public void purchaseGoesThroughTheOrderServer() throws Exception {
		// With MIOrderURL set, the order is posted first and the product is bought only after the
		// reply, so await waits for four events.
		HttpServer server = serve("MIOrderURL", "src/main/assets/XiaomiProductCfg.xml");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		GameCenter gameCenter = start();
		MiCommplatform.payCode = 0;
		gameCenter.purchase(payment("gold.60"));
		await(() -> events.size() == 4);
		server.stop(0);
		assertEquals("[login, leave, pay 0, leave]", events.toString());
		assertEquals("mi.gold.60", MiCommplatform.lastBuy.productCode);
		assertEquals(16, MiCommplatform.lastBuy.cpOrderId.length());
		assertNotEquals("0123456789abcdef", MiCommplatform.lastBuy.cpOrderId);
	}

	@Test
	public void unansweredOrderShowsTheErrorAndFailsThePayment() throws Exception {
		// The server is stopped at once, so the request fails; the test expects the mi_order_error
		// toast and "pay 1".
		serve("MIOrderURL", "none").stop(0);
		GameCenter gameCenter = start();
		gameCenter.purchase(payment("gold.60"));
		await(() -> events.size() == 4);
		assertEquals("[login, leave, pay 1, leave]", events.toString());
		assertEquals(RuntimeEnvironment.getApplication().getString(com.velmenex.mobile.mi.R.string.mi_order_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void productsComeFromTheConfigUrl() throws Exception {
		File cfg = File.createTempFile("products", ".xml");
		Files.write(cfg.toPath(), "<products><product id=\"gems\" price=\"1\" /></products>".getBytes("UTF-8"));
		HttpServer server = serve("MICfgURL", cfg.getPath());
		final GameCenter gameCenter = start();
		// The config from MICfgURL replaces the two asset products with the single "gems" once the
		// fetch is delivered.
		await(() -> gameCenter.getProducts().size() == 1);
		server.stop(0);
		assertEquals("gems", gameCenter.getProducts().get(0).identifier);
	}
}
