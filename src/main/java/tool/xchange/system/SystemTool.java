/*
 * Holds the activity given to init so that toastText, callable from any thread, posts a short
 * toast onto that activity's UI thread; init must come first.
 */
package tool.xchange.system;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class SystemTool {

	static Activity gameActivity = null;

	public static void init(Activity activity) {
		Log.d("SystemTool", "init(Activity activity)");
		gameActivity = activity;
	}

	public static void toastText(final String text) {
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(gameActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
