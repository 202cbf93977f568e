/*
 * Tests the home-screen widget through Robolectric's AppWidgetManager. placeWidget creates the
 * widget and runs the WidgetWifiService its update started. The tests then read the widget's views
 * to check signal, speed and the lock icon, follow the app's broadcasts, and tap the widget to run
 * WidgetBtnService.
 */
package mic.wifilock.widget;

import static mic.wifilock.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import mic.wifilock.R;
import mic.wifilock.service.WidgetBtnService;
import mic.wifilock.service.WidgetWifiService;
import mic.wifilock.service.WifiLockService;

@RunWith(RobolectricTestRunner.class)
public class WidgetWifiLockTest {

	private ShadowAppWidgetManager widgets;
	private int widgetId;

	/** Places the widget and runs the service that its update starts. */
	@Before
	public void placeWidget() throws Exception {
		connect("home", 72, 0.25f);
		widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// createWidget calls the provider's onUpdate, which queues the WidgetWifiService start
		// that the next line runs.
		widgetId = widgets.createWidget(WidgetWifiLock.class, R.layout.widget_wifilock);
		runStartedService(WidgetWifiService.class);
	}

	private String text(int id) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
	}

	private int icon() {
		ImageView button = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_btn);
		// Gives the drawable's resource id, so icons compare by resource rather than by image.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void placedWidgetShowsSignalSpeedAndUnlockIcon() {
		assertEquals("25%", text(R.id.widget_wifi));
		assertEquals("72M", text(R.id.widget_speed));
		assertEquals(R.drawable.ic_fa_unlock, icon());
	}

	@Test
	public void widgetFollowsTheAppsBroadcasts() throws Exception {
		listLockAsRunning();
		String[] actions = { "start.service", "stop.service", "rssi.changed", "wifi.disabled", "network.disconnected" };
		for (int i = 0; i < actions.length; i++) {
			// Each action gets its own speed, 10 to 14, so the widget must refresh on every
			// broadcast for the check to pass.
			connect("home", 10 + i, 0.25f);
			send(new Intent("mic.wifilock." + actions[i]));
			assertEquals(actions[i], (10 + i) + "M", text(R.id.widget_speed));
		}
		// The running list still names the lock, so the last refresh shows the lock icon.
		assertEquals(R.drawable.ic_fa_lock, icon());
	}

	/** Taps the widget and runs the service that the tap starts. */
	private WidgetBtnService tap() {
		// The click fires the widget's pending intent, which queues the WidgetBtnService start.
		widgets.getViewFor(widgetId).findViewById(R.id.layout).performClick();
		return runStartedService(WidgetBtnService.class).get();
	}

	@Test
	public void tapTogglesTheLock() {
		WidgetBtnService button = tap();
		assertEquals(WifiLockService.class.getName(), startedService());
		assertTrue(serviceStart());
		assertTrue(shadowOf(button).isStoppedBySelf());

		listLockAsRunning();
		tap();
		assertEquals(WifiLockService.class.getName(), stoppedService());
		assertFalse(serviceStart());
	}
}
