/*
 * Tests the settings screen end to end. openSettings goes through the main screen's Settings menu
 * to a real PreferenceActivityOver. click finds a preference's row in the fragment's list and
 * performs the item click a user would, so each check covers both the XML and the stored values.
 * Other tests start a WifiLockService with WifiLockServiceTest's helpers to see the lock react to
 * the stored settings.
 */
package mic.wifilock.preference;

import static mic.wifilock.TestSupport.*;
import static mic.wifilock.service.WifiLockServiceTest.lock;
import static mic.wifilock.service.WifiLockServiceTest.notifications;
import static mic.wifilock.service.WifiLockServiceTest.runKeepService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import mic.wifilock.MainActivity;
import mic.wifilock.R;
import mic.wifilock.service.WifiLockService;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

	/**
	 * The four two-state settings. With BATTERY_LEVEL they make the five entries both screens must
	 * show.
	 */
	private static final String[] SWITCHES = { "AUTO_MODE", "TURN_ON", "BATTERY_SAVE", "ONGOING_NOTI" };

	/**
	 * The default SharedPreferences, where both preference screens store their values.
	 */
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
	private PreferenceFragment fragment;

	/** Opens the settings screen from the main screen's menu. */
	private void openSettings() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.OPTION_MENU_SETTINGS);
		PreferenceActivityOver over = Robolectric.buildActivity(PreferenceActivityOver.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// PreferenceActivityOver placed the fragment in the content area, so it is looked up
		// there.
		fragment = (PreferenceFragment) over.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Clicks a setting in the list, as a user does. */
	private void click(String key) {
		PreferenceScreen screen = fragment.getPreferenceScreen();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// Rows are matched by identity, because item clicks go by position, not key. A key that is
		// not listed clicks nothing.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == screen.findPreference(key))
				list.performItemClick(null, i, i);
		// Lets work posted by the click run before values are read.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsScreenWritesEachKey() {
		openSettings();
		assertEquals(5, fragment.getPreferenceScreen().getPreferenceCount());
		for (String key : SWITCHES) {
			// Each switch starts out on, so a single click must store false.
			assertTrue(key, settings.getBoolean(key, false));
			click(key);
			assertFalse(key, settings.getBoolean(key, true));
		}
	}

	@Test
	public void batteryLevelIsAnIntThatTheLockUses() {
		openSettings();
		// 10 is stored before any choice is made.
		assertEquals(10, settings.getInt("BATTERY_LEVEL", 0));
		click("BATTERY_LEVEL");
		// clickOnItem(2) picks the third entry of the list dialog. The assertions below fix what
		// that entry stores and what the summary shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals(15, settings.getInt("BATTERY_LEVEL", 0));
		assertEquals("Unlock at 25% battery", fragment.findPreference("BATTERY_LEVEL").getSummary().toString());

		// The lock started after the choice follows it: battery 26 leaves the lock running and 25
		// stops it, matching the summary's 25%.
		WifiLockService service = lock().get();
		battery(26);
		assertFalse(shadowOf(service).isStoppedBySelf());
		battery(25);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void ongoingNotificationSwapsWhileLocked() {
		ServiceController<WifiLockService> controller = lock();
		listLockAsRunning();
		openSettings();

		// Turning the switch off moves the lock under the keeper id. KeepService then removes that
		// notification while the wake lock stays held.
		click("ONGOING_NOTI");
		assertEquals(2101219, shadowOf(controller.get()).getLastForegroundNotificationId());
		runKeepService();
		assertEquals(0, notifications().size());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Turning it back on restores notification 2015 with its Unlock action.
		click("ONGOING_NOTI");
		assertEquals("Unlock", notifications().getNotification(2015).actions[0].title);
	}

	@Test
	public void underShowsTheSameSettings() {
		PreferenceActivityUnder under = Robolectric.setupActivity(PreferenceActivityUnder.class);
		assertEquals(5, under.getPreferenceScreen().getPreferenceCount());
		for (String key : SWITCHES)
			assertNotNull(key, under.findPreference(key));
		assertNotNull(under.findPreference("BATTERY_LEVEL"));
	}
}
