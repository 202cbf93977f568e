/*
 * Runs once per start: it goes foreground with a bare notification, immediately leaves the
 * foreground with removal, and stops itself.
 */
package mic.wifilock.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import mic.wifilock.R;

/**
 * Takes the foreground under the id of WifiLockService's keeper notification and leaves it at
 * once, which removes that notification; the lock keeps running with nothing showing.
 */
public class KeepService extends Service {

	/**
	 * Must equal the id WifiLockService uses for its keeper notification, because the shared id is
	 * what lets stopForeground(true) take that notification away. The tests expect 2101219 on both
	 * sides.
	 */
	private final int ID_NOTI_FORE = 2101219;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(ID_NOTI_FORE, new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.noti_keep)
				.build());
		stopForeground(true);
		stopSelf();
		// Not restarted if killed, since every start finishes its whole job inside this method.
		return START_NOT_STICKY;
	}
}
