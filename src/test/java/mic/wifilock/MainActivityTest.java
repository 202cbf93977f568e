/*
 * Robolectric tests for MainActivity. Each test builds the activity over a fake Wi-Fi connection
 * from TestSupport.connect, then drives it with clicks, menu items, lifecycle calls or app
 * broadcasts. It checks the screen text, the circles, the Service_start flag and the services
 * started or stopped. Tests that need other connection values call connect again before the
 * activity reads them.
 */
package mic.wifilock;

import static mic.wifilock.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mic.wifilock.preference.PreferenceActivityOver;
import mic.wifilock.service.WifiLockService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	/**
	 * Throws ClassCastException if the id does not belong to a TextView.
	 */
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private CircularProgressBar circle(int id) {
		return (CircularProgressBar) activity.findViewById(id);
	}

	@Before
	public void setUp() throws Exception {
		// Runs before each test so the activity always finds a connection: SSID home, speed 72 and
		// 25% signal, which the launch test checks.
		connect("home", 72, 0.25f);
	}

	/** Starts the app as a launcher does: the manifest's launcher activity. */
	@Test
	public void startShowsTheConnectionAndSizesTheCircles() throws Exception {
		// Resolving the launcher from the manifest also checks that MainActivity is the launcher
		// entry, since the cast below fails for any other activity.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

		assertNotNull(activity.getSupportActionBar());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int shortwidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Circle sizes come from the shorter screen side with integer division. A 480-pixel side
		// gives 480 * 6 / 14 = 205 for Wi-Fi and 480 * 3 / 14 = 102 for battery.
		assertEquals(shortwidth * 6 / 14, circle(R.id.circle_wifi).getLayoutParams().width);
		assertEquals(shortwidth * 3 / 14, circle(R.id.circle_battery).getLayoutParams().width);
		assertEquals("SSID : \"home\"", text(R.id.info_title));
		// -60 dBm, network id 3 and the addresses are the fixed values connect always sets.
		assertEquals("-60 dBm", text(R.id.info_rssi));
		assertEquals("72 Mbps", text(R.id.info_speed));
		assertEquals("3", text(R.id.info_netid));
		assertEquals("00:11:22:33:44:55", text(R.id.info_bssid));
		assertEquals("66:77:88:99:aa:bb", text(R.id.info_mac));
		assertEquals("192.168.1.20", text(R.id.info_address));
		// A quarter of 270 levels is 67, and 67 of 270 is 24.8%.
		assertEquals("24.8%", circle(R.id.circle_wifi).getTitle());
	}

	@Test
	public void refreshReadsTheConnectionAgain() throws Exception {
		activity = Robolectric.setupActivity(MainActivity.class);
		// The connection changes after the activity has read it, so only the refresh click can
		// bring office, 144 and the 0% signal onto the screen.
		connect("office", 144, 0f);
		activity.findViewById(R.id.info_refresh).performClick();

		assertEquals("SSID : \"office\"", text(R.id.info_title));
		assertEquals("144 Mbps", text(R.id.info_speed));
		assertEquals("0.0%", circle(R.id.circle_wifi).getTitle());
	}

	@Test
	public void batteryCircleShowsTheCharge() {
		// Sticky, so the activity's receiver gets it when it registers. Level 45 of scale 50 is
		// 90%.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		activity = Robolectric.setupActivity(MainActivity.class);
		// Runs a second of main-looper work so the delivered broadcast and any posted updates
		// finish before the circle is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("90%", circle(R.id.circle_battery).getTitle());
		assertEquals(90, circle(R.id.circle_battery).getProgress());
	}

	@Test
	public void lockButtonStartsAndStopsTheLock() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals("Lock Wi-Fi", text(R.id.lockBtn));

		activity.findViewById(R.id.lockBtn).performClick();
		assertEquals("Unlock Wi-Fi", text(R.id.lockBtn));
		// startedService pops the next queued start, so each call consumes one intent.
		assertTrue(serviceStart());
		assertEquals(WifiLockService.class.getName(), startedService());

		// Makes ActivityManager report the lock as running, so the second click takes the stop
		// path.
		listLockAsRunning();
		activity.findViewById(R.id.lockBtn).performClick();
		assertEquals("Lock Wi-Fi", text(R.id.lockBtn));
		assertFalse(serviceStart());
		assertEquals(WifiLockService.class.getName(), stoppedService());

		// The lock runs, as started elsewhere while the screen was paused.
		controller.pause().resume();
		// Resuming checks the running services again, and the list still names the lock, so both
		// the button and the flag return to the locked state.
		assertEquals("Unlock Wi-Fi", text(R.id.lockBtn));
		assertTrue(serviceStart());
	}

	@Test
	public void screenFollowsTheAppsBroadcasts() throws Exception {
		activity = Robolectric.setupActivity(MainActivity.class);
		// send delivers the broadcast before returning, so the button text can be checked at once.
		send(new Intent("mic.wifilock.start.service"));
		assertEquals("Unlock Wi-Fi", text(R.id.lockBtn));
		send(new Intent("mic.wifilock.stop.service"));
		assertEquals("Lock Wi-Fi", text(R.id.lockBtn));

		// Before each send the SSID is set to the action's name, so a screen that did not re-read
		// the connection would still show the previous name.
		for (String action : new String[] { "rssi.changed", "wifi.disabled", "network.disconnected" }) {
			connect(action, 72, 0.25f);
			send(new Intent("mic.wifilock." + action));
			assertEquals("SSID : \"" + action + "\"", text(R.id.info_title));
		}
	}

	@Test
	public void menuSharesOpensTheHomepageAndTheSettings() {
		activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.OPTION_MENU_SHARE_THIS_APP);
		// The started activity carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
		// does.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=mic.wifilock"));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		shadowOf(activity).clickMenuItem(R.id.OPTION_MENU_SETTINGS);
		// Checks that the settings item opens the fragment-based screen.
		assertEquals(PreferenceActivityOver.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
