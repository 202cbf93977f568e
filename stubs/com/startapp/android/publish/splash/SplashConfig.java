// Stand-in for the StartApp ad SDK, which can't be had here: it shows no ad and makes no network call.
package com.startapp.android.publish.splash;

public class SplashConfig {

	public enum Theme { ASHEN_SKY }

	public enum Orientation { AUTO }

	/**
	 * Setters store nothing and only return this for chaining, unlike the real config.
	 */
	public SplashConfig setTheme(Theme theme) {
		return this;
	}

	public SplashConfig setAppName(String appName) {
		return this;
	}

	public SplashConfig setLogo(int logoResource) {
		return this;
	}

	public SplashConfig setOrientation(Orientation orientation) {
		return this;
	}
}
