/*
 * Tests PaymentManager against the InAppBillingService class, bound where the game binds the Play
 * store. start resets PaymentManager's static state, maps the store's BIND intent to the service,
 * launches AppActivity and polls until prices arrive. pay calls tryPayment from another thread and
 * then idles the main looper so the store request goes out, and purchase builds the result intent
 * a purchase screen would return. So each test needs start before pay, and pay's request code
 * before delivering a result.
 */
package sdk.group.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.HashMap;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

	/**
	 * An order id that isOrderIdLegal accepts; orderIdCheck shows that a shorter last group or
	 * another prefix fails.
	 */
	static final String LEGAL = "GPA.1234-5678-9012-34567";
	/**
	 * Toast text expected when an order id fails the check, both for history at startup and for a
	 * purchase result.
	 */
	static final String CHECK_TOAST = "Fuck You!\n妈卖批！";

	/**
	 * Rebuilt by setUp for each test, so sell and own calls don't carry over between tests.
	 */
	InAppBillingService store;

	// Binds the billing stand-in where PaymentManager binds the store, launches AppActivity and waits for the prices.
	public static ActivityController<AppActivity> start(InAppBillingService store) throws InterruptedException {
		resetState();
		// Robolectric hands the service only to a bindService whose intent matches this action and
		// package.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
		// setup runs create, start and resume, so PaymentManager.init begins binding here.
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		waitForPrices();
		return controller;
	}

	// PaymentManager's state is static and outlives a test in Robolectric's sandbox
	static void resetState() {
		PaymentManager.payAvailable = false;
		PaymentManager.vipActive = false;
		PaymentManager.historyPurchesId = ";";
		PaymentManager.mPurchesTokens.clear();
	}

	// the price thread ends with the subscriptions' prices
	static void waitForPrices() throws InterruptedException {
		// Polls up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
		// so posted work runs; vip_monthly is the marker because subscription prices come last.
		for (int i = 0; i < 500 && !PaymentManager.mPurchesPrices.containsKey("vip_monthly"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails the test if the store never became available during the wait.
		assertTrue(PaymentManager.isAvailable());
		// One more idle runs whatever the price thread posted last.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() {
		// ball_500 is left unsold here, so tests that ask for it hit the store's unknown-item
		// answer.
		store = new InAppBillingService(RuntimeEnvironment.getApplication())
				.sell("heart_10", "inapp", "$0.99")
				.sell("vip_monthly", "subs", "$4.99");
	}

	static Intent purchase(String sku, String orderId) throws Exception {
		// The same JSON fields the store keeps for an owned purchase; the token derives from the
		// sku, e.g. token-heart_10.
		String data = new JSONObject().put("productId", sku).put("orderId", orderId).put("purchaseToken", "token-" + sku).toString();
		// RESPONSE_CODE 0 marks success in the billing bundle protocol.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
	}

	// as the game calls it: from its own thread, not the UI thread
	static int pay(String sku, String type) throws InterruptedException {
		final HashMap<String, String> info = new HashMap<String, String>();
		info.put("id", sku);
		info.put("type", type);
		// tryPayment runs off the UI thread as the game calls it; join waits until the call has
		// returned, leaving the payment in the waiting state.
		Thread game = new Thread(() -> PaymentManager.tryPayment(info));
		game.start();
		game.join();
		assertTrue(PaymentManager.isWaiting());
		assertFalse(PaymentManager.isSuccess());
		// Idling runs the work that tryPayment posted, which asks the store and, if it can,
		// launches the purchase screen.
		shadowOf(Looper.getMainLooper()).idle();
		// The request code the purchase screen was started with; a result must carry it to be
		// matched.
		return PaymentManager.payRequestCode;
	}

	@Test
	public void pricesAndLookup() throws Exception {
		start(store);
		assertEquals("$0.99", PaymentManager.getNewPrices("heart_10", "$1"));
		assertEquals("$4.99", PaymentManager.getNewPrices("vip_monthly", "$5"));
		// A sku the store doesn't sell keeps the default passed in.
		assertEquals("$2", PaymentManager.getNewPrices("ball_500", "$2"));
	}

	@Test
	public void historyKeepsLegalOrders() throws Exception {
		store.sell("ball_500", "inapp", "$1.99");
		store.own("heart_10", LEGAL, "t1");
		store.own("ball_500", "GPA.1", "t2");
		start(store);
		// ball_500's order id GPA.1 fails the check, so only heart_10 enters the history, between
		// separators.
		assertEquals(";heart_10;", PaymentManager.getHistoryPurchesBuffer());
		assertEquals(CHECK_TOAST, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subscriptionMakesVip() throws Exception {
		store.own("vip_monthly", LEGAL, "t1");
		start(store);
		assertTrue(PaymentManager.isVIPActive());

		// With a second subscription purchase whose order id fails the check added to the store, a
		// fresh start leaves VIP off.
		store.own("vip_monthly", "12999763169054705758.1", "t2");
		start(store);
		assertFalse(PaymentManager.isVIPActive());
	}

	@Test
	public void purchaseConsumesOwnedAndOpensStore() throws Exception {
		store.own("heart_10", LEGAL, "t1");
		ActivityController<AppActivity> controller = start(store);
		int requestCode = pay("heart_10", "inapp");
		// Buying an in-app item that is already owned consumes it first, leaving the store no
		// in-app purchases.
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// md5Str must have the 32-digit lowercase hex form.
		assertTrue(PaymentManager.md5Str.matches("[0-9a-f]{32}"));
		assertEquals(requestCode, shadowOf(controller.get()).getLastIntentSenderRequest().requestCode);
		assertTrue(PaymentManager.isWaiting());
	}

	@Test
	public void purchaseResult() throws Exception {
		ActivityController<AppActivity> controller = start(store);
		int requestCode = pay("heart_10", "inapp");
		// Delivers the purchase screen's answer for this request code as the activity result.
		shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, purchase("heart_10", LEGAL));
		assertTrue(PaymentManager.isSuccess());
		assertFalse(PaymentManager.isWaiting());
		assertEquals("Thank You", ShadowToast.getTextOfLatestToast());
		assertEquals(";heart_10;", PaymentManager.getHistoryPurchesBuffer());
	}

	@Test
	public void purchaseNotOpened() throws Exception {
		start(store);
		// The store answers 4 with no buy intent for a sku it doesn't sell, and the wait ends.
		pay("ball_500", "inapp");
		assertEquals("Unable to open the store.", ShadowToast.getTextOfLatestToast());
		assertFalse(PaymentManager.isWaiting());

		// The store answers 4 here too, since heart_10 is sold as inapp, yet a different toast is
		// expected.
		pay("heart_10", "subs");
		assertEquals("Error occurs.", ShadowToast.getTextOfLatestToast());
		assertFalse(PaymentManager.isWaiting());
	}

	@Test
	public void purchaseResultFailures() throws Exception {
		ActivityController<AppActivity> controller = start(store);
		int requestCode = pay("heart_10", "inapp");
		// An order id that fails the check rejects the purchase even with RESULT_OK.
		shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, purchase("heart_10", "GPA.1"));
		assertEquals(CHECK_TOAST, ShadowToast.getTextOfLatestToast());
		assertFalse(PaymentManager.isSuccess());
		assertFalse(PaymentManager.isWaiting());

		requestCode = pay("heart_10", "inapp");
		// Purchase data that isn't JSON fails parsing; this intent carries no RESPONSE_CODE.
		shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "paid"));
		assertEquals("Failed to parse purchase data.", ShadowToast.getTextOfLatestToast());
		assertFalse(PaymentManager.isSuccess());
		assertFalse(PaymentManager.isWaiting());

		requestCode = pay("heart_10", "inapp");
		// A cancelled screen ends the wait without success.
		shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertFalse(PaymentManager.isSuccess());
		assertFalse(PaymentManager.isWaiting());
	}

	@Test
	public void orderIdCheck() {
		assertTrue(PaymentManager.isOrderIdLegal(LEGAL));
		assertFalse(PaymentManager.isOrderIdLegal("GPA.1234-5678-9012-3456"));
		assertFalse(PaymentManager.isOrderIdLegal("ABC.1234-5678-9012-34567"));
	}

	@Test
	public void storeLostBindsAgain() throws Exception {
		start(store);
		// Simulates the system dropping the binding; PaymentManager is expected to bind again by
		// itself.
		PaymentManager.mServiceConn.onServiceDisconnected(null);
		assertFalse(PaymentManager.isAvailable());
		// While disconnected, lookups give the default passed in even for known skus.
		assertEquals("$1", PaymentManager.getNewPrices("heart_10", "$1"));
		PaymentManager.mPurchesPrices.clear(); // so that the wait sees the new connection's prices
		waitForPrices();
		// The new connection's prices are served again.
		assertEquals("$0.99", PaymentManager.getNewPrices("heart_10", "$1"));
	}
}
