// Stand-in for the StartApp ad SDK, which can't be had here: it shows no ad and makes no network call.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd {

	/**
	 * Keeps no context or ad state, so onResume and onPause have nothing to act on, unlike the
	 * SDK's ad object.
	 */
	public StartAppAd(Context context) {
	}

	/** Shows no splash: the activity goes on with its own content. */
	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
