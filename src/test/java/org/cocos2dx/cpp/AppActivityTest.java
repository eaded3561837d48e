/*
 * Launches AppActivity under Robolectric with a billing service that sells two in-app items and
 * one subscription. It checks that startup used the application class and reached AdsManager,
 * calls each ad entry point once, then tears the activity down and checks the billing binding is
 * released.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sdk.group.advertisement.AdsManager;
import sdk.group.payment.PaymentManagerTest;

// The start: Android (here Robolectric) creates MainApp and launches AppActivity, with the billing stand-in bound.
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Log.d("AppActivityTest", "application " + app.getClass().getName());
		ActivityController<AppActivity> controller = PaymentManagerTest.start(new InAppBillingService(app)
				.sell("heart_10", "inapp", "$0.99").sell("shield_50", "inapp", "$2.99").sell("vip_monthly", "subs", "$4.99"));
		assertTrue(app instanceof MainApp);
		// The first AdsManager log is its init message, which shows onCreate reached
		// AdsManager.init.
		assertEquals("init(Activity activity)", ShadowLog.getLogsForTag("AdsManager").get(0).msg);
		AdsManager.displayVideoAds();
		AdsManager.displayScreenAds();
		AdsManager.setBannerAdsView(true);
		AdsManager.setNativeAdsView(true);

		controller.pause().stop().destroy();
		// Destroying the activity must release the single billing binding that start made, so
		// exactly one connection is unbound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
