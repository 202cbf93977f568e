/*
 * Tests WifiLockService's life cycle. lock creates and starts the service, and the tests check its
 * wake lock and Wi-Fi lock, the Service_start flag, and the broadcasts, toasts and notification
 * 2015 it produces. They then check what destroy, the Unlock action, Wi-Fi off, low battery and
 * the ONGOING_NOTI setting do. lock, notifications and runKeepService are public statics so the
 * preference tests can reuse them.
 */
package mic.wifilock.service;

import static mic.wifilock.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import mic.wifilock.R;

@RunWith(RobolectricTestRunner.class)
public class WifiLockServiceTest {

	private final WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);

	public static ServiceController<WifiLockService> lock() {
		return Robolectric.buildService(WifiLockService.class).create().startCommand(0, 1);
	}

	public static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Runs the KeepService that was started last; it stops itself at once. */
	public static void runKeepService() {
		// runStartedService first checks that the last started service is KeepService.
		assertTrue(shadowOf(runStartedService(KeepService.class).get()).isStoppedBySelf());
	}

	@Test
	public void lockHoldsBothLocksUntilStopped() {
		ServiceController<WifiLockService> controller = lock();
		// The latest wake lock is the one the service acquired while starting.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		assertEquals(1, shadowOf(wifiManager).getActiveLockCount());
		assertTrue(serviceStart());
		assertEquals("mic.wifilock.start.service", lastBroadcast());
		assertEquals("Wi-Fi is Locked", ShadowToast.getTextOfLatestToast());
		Notification notification = notifications().getNotification(2015);
		assertEquals(app().getString(R.string.noti_service), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app().getString(R.string.noti_service_sum), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Unlock", notification.actions[0].title);

		controller.destroy();
		assertFalse(wakeLock.isHeld());
		assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
		assertEquals("mic.wifilock.stop.service", lastBroadcast());
		assertEquals("Wi-Fi is UnLocked", ShadowToast.getTextOfLatestToast());
		assertEquals(0, notifications().size());
	}

	@Test
	public void unlockActionStopsTheLock() throws Exception {
		WifiLockService service = lock().get();
		// Fires the Unlock action's PendingIntent; idling delivers it, so the service has stopped
		// itself before the asserts.
		shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(serviceStart());
	}

	@Test
	public void wifiOffIsTurnedOnOrEndsTheLock() {
		// With Wi-Fi off and TURN_ON still at its default, starting the lock turns Wi-Fi on and
		// takes the wake lock.
		wifiManager.setWifiEnabled(false);
		lock();
		assertTrue(wifiManager.isWifiEnabled());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Cleared, so a null latest wake lock proves the second start acquired none.
		ShadowPowerManager.clearWakeLocks();
		wifiManager.setWifiEnabled(false);
		setting("TURN_ON", false);
		ServiceController<WifiLockService> controller = lock();
		assertFalse(wifiManager.isWifiEnabled());
		assertNull(ShadowPowerManager.getLatestWakeLock());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// stopSelf is only recorded here, so destroy is run to reach the service's cleanup before
		// the flag is read.
		controller.destroy();
		assertFalse(serviceStart());
		assertEquals("Wi-Fi is disabled now. Please turn on Wi-Fi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lowBatteryEndsTheLockWhenBatterySaveIsOn() {
		WifiLockService service = lock().get();
		// 21 keeps the lock. 20 stops it only once BATTERY_SAVE is on, as the next steps show.
		battery(21);
		assertFalse(shadowOf(service).isStoppedBySelf());
		setting("BATTERY_SAVE", false);
		battery(20);
		assertFalse(shadowOf(service).isStoppedBySelf());

		setting("BATTERY_SAVE", true);
		battery(20);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(serviceStart());
		assertEquals("Battery level is low! Wi-Fi will be Unlocked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keeperModeLeavesNoNotification() {
		setting("ONGOING_NOTI", false);
		ServiceController<WifiLockService> controller = lock();
		// Without the ongoing notification, the service goes foreground under the keeper id
		// instead of 2015.
		assertEquals(2101219, shadowOf(controller.get()).getLastForegroundNotificationId());

		runKeepService();
		// KeepService's stopForeground removes only the notification; the lock service itself
		// stays in the foreground.
		assertFalse(shadowOf(controller.get()).isForegroundStopped());
		assertEquals(0, notifications().size());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		controller.destroy();
		// destroy starts KeepService once more, and that run also leaves no notification behind.
		runKeepService();
		assertEquals(0, notifications().size());
	}
}
