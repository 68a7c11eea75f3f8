/*
 * Starts the push agent when the application process is created and registers for a device token,
 * saved with an "a|" prefix; a failed registration is only logged.
 */
package com.belnevio;

import android.app.Application;
import android.util.Log;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class WApp extends Application {

	PushAgent mPushAgent;
	/**
	 * Null until registration succeeds.
	 */
	public static String devToken;
	@Override
	public void onCreate() {
		super.onCreate();
		mPushAgent = PushAgent.getInstance(getApplicationContext());
		mPushAgent.onAppStart();
		mPushAgent.register(new IUmengRegisterCallback() {
			@Override
			public void onSuccess(final String deviceToken) {
				devToken="a|"+deviceToken;

			}
			@Override
			public void onFailure(String s, String s1) {
				Log.e("token",s+" "+s1);
			}
		});

	}
}
