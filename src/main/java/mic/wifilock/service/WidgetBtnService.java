/*
 * Flips the lock on each start. It checks whether WifiLockService is running, records the opposite
 * state under Service_start in PREFER_APP_SETTING, stops or starts WifiLockService to match, and
 * then stops itself.
 */
package mic.wifilock.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Started by a tap on the widget: toggles the lock as the main screen's Lock button does. */
public class WidgetBtnService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean isLocked = WidgetWifiService.isMyServiceRunning(this, WifiLockService.class);
		// commit writes synchronously, so the flag already holds the new state when the lock
		// service is started or stopped.
		getSharedPreferences("PREFER_APP_SETTING", Context.MODE_PRIVATE).edit()
				.putBoolean("Service_start", !isLocked).commit();
		Intent lockIntent = new Intent(this, WifiLockService.class);
		if (isLocked)
			stopService(lockIntent);
		else
			startService(lockIntent);
		stopSelf();
		return START_NOT_STICKY;
	}
}
