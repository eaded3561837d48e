// Stand-in for Google Play's in-app billing service, which is not rebuilt here: it answers from
// its own catalog (given by whoever starts it) and the purchases it owns, none at the start.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	Context context;
	HashMap<String, String> types = new HashMap<String, String>();
	HashMap<String, String> prices = new HashMap<String, String>();
	// the purchase data that the store owns, by purchase token
	HashMap<String, JSONObject> owned = new HashMap<String, JSONObject>();

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public InAppBillingService sell(String sku, String type, String price) {
		types.put(sku, type);
		prices.put(sku, price);
		return this;
	}

	// only a test's own call: the store owns a purchase, with the order id that the test gives
	public void own(String sku, String orderId, String token) throws JSONException {
		owned.put(token, new JSONObject().put("productId", sku).put("orderId", orderId).put("purchaseToken", token));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			String sku = purchase.optString("productId");
			if (type.equals(types.get(sku))) {
				skus.add(sku);
				data.add(purchase.toString());
				signatures.add("");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (type.equals(types.get(sku))) {
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku)).toString());
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (!type.equals(types.get(sku))) {
			bundle.putInt("RESPONSE_CODE", 4);
			return bundle;
		}
		// the store's purchase screen: not rebuilt, its answer comes back through onActivityResult
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("payload", developerPayload);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	// not called by the game
	@Override public int isBillingSupported(int apiVersion, String packageName, String type) { return 3; }
	@Override public int stub(int apiVersion, String packageName, String type) { return 3; }
	/**
	 * These return null in this stub, where Play's service returns a bundle carrying a
	 * RESPONSE_CODE.
	 */
	@Override public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) { return null; }
	@Override public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) { return null; }
	@Override public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) { return null; }
	/**
	 * Always returns 3, billing unavailable, whereas Play returns 0 when the type is supported.
	 */
	@Override public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) { return 3; }
}
