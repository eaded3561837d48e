/*
 * Hosts the game and relays its lifecycle to the helpers. onCreate hands the activity to
 * SystemTool, AdsManager and PaymentManager before anything can use them. Resume, pause and
 * destroy reach AdsManager, and destroy also reaches PaymentManager.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import sdk.group.advertisement.AdsManager;
import sdk.group.payment.PaymentManager;
import tool.xchange.system.SystemTool;

public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemTool.init(this);
		AdsManager.init(this);
		PaymentManager.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsManager.onActivityResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdsManager.onActivityPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdsManager.onActivityDestroy();
		PaymentManager.onActivityDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Purchase screens started from this activity report back here, so PaymentManager gets
		// their results.
		PaymentManager.onActivityResult(requestCode, resultCode, data);
	}
}
