/*
 * Static helpers shared by all the tests. Some write state into Robolectric's shadows: the Wi-Fi
 * connection, the running-service list and the default preferences. Others read back what the app
 * did: the Service_start flag, the last broadcast, and the next started or stopped service. The
 * started and stopped readers pop Robolectric's queues, so each intent is seen by one call only.
 * runStartedService also builds the popped service so its code actually runs.
 */
package mic.wifilock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import mic.wifilock.service.WifiLockService;

/** What the tests set up in Robolectric's Android, and what they read back from it. */
public class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the Wi-Fi connection; Robolectric gives the signal level from its percent. */
	public static void connect(String ssid, int speed, float signalPercent) throws Exception {
		// Every field except SSID, speed and signal is fixed, so tests can assert RSSI -60,
		// network id 3 and the addresses whatever the caller passes.
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = shadowOf(info);
		shadow.setSSID(ssid);
		shadow.setRssi(-60);
		shadow.setLinkSpeed(speed);
		shadow.setNetworkId(3);
		shadow.setBSSID("00:11:22:33:44:55");
		shadow.setMacAddress("66:77:88:99:aa:bb");
		shadow.setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The percent is what signal-level queries report. For example, 0.25 appears as 25% on the
		// widget and feeds the 24.8% on the main screen.
		ShadowWifiManager.setSignalLevelInPercent(signalPercent);
	}

	/** Has ActivityManager list WifiLockService among the running services. */
	public static void listLockAsRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), WifiLockService.class);
		// Replaces the whole list, so the lock is the only running service reported.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	public static void setting(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
	}

	public static boolean serviceStart() {
		// false when the flag was never written.
		return app().getSharedPreferences("PREFER_APP_SETTING", 0).getBoolean("Service_start", false);
	}

	/** Broadcasts the intent and delivers it. */
	public static void send(Intent intent) {
		app().sendBroadcast(intent);
		// Broadcasts are dispatched through the main looper, so idling it delivers them before the
		// caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Broadcasts the battery charge in percent. */
	public static void battery(int level) {
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
	}

	public static String lastBroadcast() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// Throws if nothing has been broadcast yet.
		return sent.get(sent.size() - 1).getAction();
	}

	public static String startedService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		// null when no start is queued, which lets tests assert that nothing was started.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Runs the service that was started last, as the system would, once its class is checked. */
	public static <T extends Service> ServiceController<T> runStartedService(Class<T> serviceClass) {
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(serviceClass.getName(), started.getComponent().getClassName());
		// create runs before startCommand, as the system does. The command gets flags 0 and start
		// id 1.
		return Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
	}

	public static String stoppedService() {
		Intent intent = shadowOf(app()).getNextStoppedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
