/*
 * Talks to the Play Store's in-app billing service through a bound AIDL interface, keeping prices,
 * purchase tokens and status flags in static fields that the game polls. init binds the service,
 * and once it connects getTruePrices runs on a new thread. That thread reads owned items and
 * subscriptions, then fetches prices, and sets payAvailable when a price query succeeds.
 * tryPayment hands a purchase to the UI thread, and doPaymentStraight launches the store's buy
 * screen. The host activity must forward its onActivityResult here to settle the waiting and
 * success flags; init must run before any method that uses gameActivity, which stays null until
 * then.
 */
package sdk.group.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tool.xchange.system.MD5;
import tool.xchange.system.SystemTool;

public class PaymentManager {

	/**
	 * Billing service proxy: null until onServiceConnected and again after a disconnect, which
	 * doPaymentStraight checks before buying.
	 */
	static IInAppBillingService mService;
	/**
	 * Price strings by product id, filled by getTruePrices; doPaymentStraight only sells ids found
	 * here.
	 */
	static HashMap<String, String> mPurchesPrices = new HashMap<String, String>();
	/**
	 * Purchase tokens by product id, from owned items or a completed purchase; a token here makes
	 * doPaymentStraight consume that item before buying it again.
	 */
	static HashMap<String, String> mPurchesTokens = new HashMap<String, String>();

	/**
	 * True once either price query returns response code 0; false after a service disconnect.
	 */
	static boolean payAvailable = false;
	/**
	 * payWaiting stays true while a purchase is in flight; paySuccess gives the outcome once
	 * payWaiting drops.
	 */
	static boolean payWaiting = false;
	static boolean paySuccess = false;

	/**
	 * Set by getTruePrices from owned subscriptions, or directly through setVIPActive.
	 */
	static boolean vipActive = false;

	/**
	 * Developer payload passed to getBuyIntent, replaced by a fresh MD5 on each purchase.
	 */
	static String md5Str = "破解";

	/**
	 * Random code of the current buy request, 1 to 10000; onActivityResult ignores results
	 * carrying any other code.
	 */
	static int payRequestCode = 0;

	/**
	 * Owned product ids wrapped in semicolons, e.g. ";ball_500;heart_10;", so a lookup of ";id;"
	 * cannot match part of a longer id.
	 */
	public static String historyPurchesId = ";";

	static Activity gameActivity = null;

	public static boolean isVIPActive() {
		return vipActive;
	}

	public static void setVIPActive(boolean value) {
		vipActive = value;
	}

	static String TAG = "PaymentManager";

	public static boolean isAvailable() {
		return payAvailable;
	}
	public static boolean isWaiting() {
		return payWaiting;
	}
	public static boolean isSuccess() {
		return paySuccess;
	}

	/**
	 * Clears cached prices and binds to the Play Store billing service; the connection arrives
	 * later in mServiceConn.
	 */
	public static void init(Activity activity) {
		Log.d(TAG, "init(Activity activity)");

		gameActivity = activity;

		mPurchesPrices.clear();

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		gameActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns the fetched store price for id when billing is available and the id was priced,
	 * otherwise the passed fallback unchanged.
	 */
	public static String getNewPrices (String id, String price) {
		if (payAvailable)
		{
			if (mPurchesPrices.containsKey(id)) {
				price = mPurchesPrices.get(id);
			}
		}
		Log.d(TAG, "getNewPrices - " + id + " - " + price);
		return price;
	}

	public static String getHistoryPurchesBuffer () { return historyPurchesId; }

	//=====
	//内购设置
	//=====

	static ServiceConnection mServiceConn = new ServiceConnection() {

		// Marks billing unavailable and rebinds on the UI thread, so prices are fetched again when
		// the service reconnects.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			payAvailable = false;
			mService = null;
			Log.d(TAG, "onServiceDisconnected(ComponentName name) - " + name);
			// rebind to the billing service on the UI thread
			gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
					serviceIntent.setPackage("com.android.vending");
					gameActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
				}
			});
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			Log.d(TAG, "onServiceConnected(ComponentName name) - " + name);

			// getTruePrices makes blocking binder calls, so it runs off the main thread.
			new Thread() {
				@Override
				public void run() {
					getTruePrices();
				}
			}.start();
		}
	};

	/**
	 * Reads owned one-time items, then subscriptions, then prices of both kinds, each step acting
	 * only on response code 0; any exception skips all later steps and leaves payAvailable as it
	 * was.
	 */
	public static void getTruePrices () {
		Log.d(TAG, "getTruePrices");

		try {

			Bundle ownedItems = mService.getPurchases(3, gameActivity.getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {

				ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

				if (continuationToken != null) {
					Log.d(TAG, "if continuationToken != null, call getPurchases again");
					getTruePrices();
					return;
				}

				// Rebuilt from scratch on each refresh, so only items the store still reports
				// appear.
				historyPurchesId = ";";

				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);

					Log.d(TAG, "found history pay " + "\"" + purchaseData + "\"" + " " + signature + "\"" + " " + sku);

					JSONObject jsonPurchaseDataObject = new JSONObject(purchaseData);
					String skuName = jsonPurchaseDataObject.getString("productId");
					String orderID = jsonPurchaseDataObject.getString("orderId");

					// Only purchases whose order id passes isOrderIdLegal get a stored token and a
					// place in historyPurchesId.
					if (isOrderIdLegal(orderID)) {
						mPurchesTokens.put(skuName, jsonPurchaseDataObject.getString("purchaseToken"));

						historyPurchesId += skuName;
						historyPurchesId += ";";
					}
				}
				Log.d(TAG, "found history pay list - " + historyPurchesId);

			}

			ownedItems = mService.getPurchases(3, gameActivity.getPackageName(), "subs", null);
			response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {

				ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

				if (continuationToken != null) {
					Log.d(TAG, "if continuationToken != null, call getPurchases again");
					getTruePrices();
					return;
				}

				// vipActive becomes true if any subscription is owned, then false if any owned
				// one's order id fails the check; with none owned it keeps its earlier value.
				for (int i = 0; i < ownedSkus.size(); ++i) {
					vipActive = true;
					Log.d(TAG, "subs - ownedSkus - " + ownedSkus.get(i));
				}

				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);

					Log.d(TAG, "found history subs " + "\"" + purchaseData + "\"" + " " + signature + "\"" + " " + sku);

					JSONObject jsonPurchaseDataObject = new JSONObject(purchaseData);
					String skuName = jsonPurchaseDataObject.getString("productId");
					String orderID = jsonPurchaseDataObject.getString("orderId");

					if (isOrderIdLegal(orderID) == false) {
						vipActive = false;
					}

					Log.d(TAG, "subs - purchaseDataList - " + purchaseDataList.get(i));
				}

			}

			// One-time product ids to price; each returned detail adds or replaces that id's entry
			// in mPurchesPrices.
			ArrayList<String> itemArray = new ArrayList<String>();
			itemArray.add("unlimited_ball");
			itemArray.add("ball_500");
			itemArray.add("heart_10");
			itemArray.add("heart_150");
			itemArray.add("heart_50");
			itemArray.add("heart_10");
			itemArray.add("vip_permanent");
			itemArray.add("ads_remove");
			itemArray.add("heart_599");
			itemArray.add("heart_299");
			itemArray.add("heart_99");
			itemArray.add("shield_10");
			itemArray.add("shield_150");
			itemArray.add("shield_300");
			itemArray.add("shield_50");

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", itemArray);
			Bundle skuDetails = mService.getSkuDetails(3, gameActivity.getPackageName(), "inapp", querySkus);
			response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String id = object.getString("productId");
					String price = object.getString("price");
					Log.d(TAG, "found pay response " + "\"" + id + "\"" + " " + price);
					mPurchesPrices.put(id, price);
				}
				// Set after any successful query, even one whose details list is empty.
				payAvailable = true;
			}

			// Subscription prices share the same map, so doPaymentStraight can sell these ids too.
			itemArray = new ArrayList<String>();
			itemArray.add("vip_weekly");
			itemArray.add("vip_monthly");
			itemArray.add("vip_yearly");
			querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", itemArray);
			skuDetails = mService.getSkuDetails(3, gameActivity.getPackageName(), "subs", querySkus);
			response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String id = object.getString("productId");
					String price = object.getString("price");
					Log.d(TAG, "found pay response " + "\"" + id + "\"" + " " + price);
					mPurchesPrices.put(id, price);
				}
				payAvailable = true;
			}

		}catch (Exception e) {
			// Any failure, including a missing JSON field, is only logged here.
			Log.d(TAG, "getTruePrices - error - 0");
		}
	}

	/**
	 * Marks a purchase pending at once so the game can poll, then buys on the UI thread using the
	 * "id" and "type" entries of info, the type going to getBuyIntent as the item type.
	 */
	public static void tryPayment (final HashMap<String, String> info) {

		payWaiting = true;
		paySuccess = false;

		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doPaymentStraight(info.get("id"), info.get("type"));
			}
		});

	}

	public static void doPaymentStraight (final String paySku, final String paySkuType) {

		// Without billing, a bound service or a fetched price for the id, the store is not opened:
		// a toast shows and both flags are cleared, so a poller sees a failure.
		if (payAvailable
				&& mService != null
				&& mPurchesPrices.containsKey(paySku)) {

			try {

				// Consuming a stored token first lets an already owned item be bought again.
				if (mPurchesTokens.containsKey(paySku)) {
					mService.consumePurchase(3, gameActivity.getPackageName(), mPurchesTokens.get(paySku));
				}

				// Payload is the MD5 of package name, version code and 12 random lowercase
				// letters, e.g. package + "7" + "qwertyuiopas".
				md5Str = MD5.md5(gameActivity.getPackageName() + getVersionCode() + getExtraStr(12));

				Bundle buyIntentBundle = mService.getBuyIntent(3, gameActivity.getPackageName(), paySku, paySkuType, md5Str);
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				//startIntentSenderForResult and check in
				//onActivityResult(int requestCode, int resultCode, Intent data)
				Random rand = new Random();
				// nextInt(10000) yields 0 to 9999, so the code falls in 1 to 10000.
				payRequestCode = rand.nextInt(10000) + 1;
				Log.d(TAG, "startIntentSenderForResult - " + payRequestCode);

				// The store's answer comes back to the activity, which must pass it to
				// onActivityResult.
				gameActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), payRequestCode, new Intent(), 0, 0, 0);

				paySuccess = false;
				payWaiting = true;
			}
			catch (Exception e) {
				// A failed launch ends the wait with no success.
				Log.d(TAG, "doPayment - error - 1");
				paySuccess = false;
				payWaiting = false;
				SystemTool.toastText("Error occurs.");
			}
		}
		else{
			SystemTool.toastText("Unable to open the store.");
			paySuccess = false;
			payWaiting = false;
		}
	}

	/**
	 * Returns the installed version code, or 0 if the package lookup fails.
	 */
	public static int getVersionCode(){
		int versionCode = 0;
		try {
			PackageInfo info = gameActivity.getPackageManager().getPackageInfo(gameActivity.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Builds extraLength random lowercase letters; Math.random()*26 truncated gives an index from
	 * 0 to 25, and a length of zero or less returns an empty string.
	 */
	public static String getExtraStr(int extraLength){

		String extraStr = "";

		String extraSeed = "abcdefghijklmnopqrstuvwxyz";

		while(extraStr.length()<extraLength){
			int random = (int)(Math.random()*extraSeed.length());
			extraStr = extraStr + extraSeed.charAt(random);
		}

		return extraStr;
	}

	/**
	 * Unbinds only while a service proxy is held.
	 */
	public static void onActivityDestroy() {
		if (mService != null) {
			gameActivity.unbindService(mServiceConn);
		}
	}

	/**
	 * Accepts an order id only if it contains "GPA." and is exactly 24 characters; otherwise shows
	 * a toast and returns false.
	 */
	static boolean isOrderIdLegal (String orderID) {

		if (orderID.contains("GPA.") == false
				|| orderID.length() != 24) {
			SystemTool.toastText("Fuck You!\n妈卖批！");
			return false;
		}

		return true;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// Results with another request code are ignored and the flags are left untouched.
		if (requestCode == payRequestCode) {
			int responseCodeRE = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseDataRE = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignatureRE = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode == Activity.RESULT_OK) {
				try {

					JSONObject jo = new JSONObject(purchaseDataRE);
					String purchaseToken = jo.getString("purchaseToken");
					String item_sku = jo.getString("productId");
					String orderID = jo.getString("orderId");

					Log.d(TAG, "You have bought the " + item_sku + ". Excellent choice, adventurer!");

					// Token and history entry are stored before the order id check, so a rejected
					// order still appears in historyPurchesId.
					mPurchesTokens.put(item_sku, purchaseToken);

					historyPurchesId += item_sku;
					historyPurchesId += ";";

					if (isOrderIdLegal(orderID)) {
						paySuccess = true;
						payWaiting = false;
						SystemTool.toastText("Thank You");
					}

					else{
						paySuccess = false;
						payWaiting = false;
					}
				}

				catch (JSONException e) {
					Log.d(TAG, "Failed to parse purchase data.");
					e.printStackTrace();
					SystemTool.toastText("Failed to parse purchase data.");
					paySuccess = false;
					payWaiting = false;
				}
			}
			else{
				// A cancelled or failed buy screen ends the wait without success.
				paySuccess = false;
				payWaiting = false;
			}
		}
	}
}
