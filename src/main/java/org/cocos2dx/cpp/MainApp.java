/*
 * Application class whose startup only runs the multidex base class's onCreate.
 */
package org.cocos2dx.cpp;

import android.support.multidex.MultiDexApplication;

public class MainApp extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();
	}

}
