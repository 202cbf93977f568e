/*
 * Keeps Wi-Fi on and awake while the service runs. onCreate switches Wi-Fi on if TURN_ON allows,
 * or stops at once. It then takes a partial wake lock and a full Wi-Fi lock and runs in the
 * foreground. The notification is either an ongoing one with an Unlock action or a plain keeper
 * one, as ONGOING_NOTI selects. A receiver stops the service when Unlock fires or, with
 * BATTERY_SAVE on, when charge falls to the threshold. Start and stop are broadcast for the widget
 * and recorded in the shared "Service_start" flag, which changeForeground and changeBackground
 * read before swapping notifications.
 */
package mic.wifilock.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import mic.wifilock.MainActivity;
import mic.wifilock.R;

public class WifiLockService extends Service {

	/**
	 * Set in onCreate; getInstance returns null until the first service instance has been created.
	 */
	public static WifiLockService instance;
	
	/**
	 * One id for each notification style; the change methods call stopForeground first because the
	 * outgoing notification uses a different id.
	 */
	private final int ID_NOTI_FORE = 2101219;
	private final int ID_NOTIFICATION = 2015;
	
	private final String UNLOCK_WIFI = "mic.wifilock.unlock.wifi";
	private final String START_SERVICE = "mic.wifilock.start.service";
	private final String STOP_SERVICE = "mic.wifilock.stop.service";

	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifilock = null;

	private WifiManager mWifiManager;

	private boolean isWifiEnabled;
	private int powerLevel;

	public static WifiLockService getInstance() {
		return instance;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		// Re-read on every start so a changed BATTERY_LEVEL applies without recreating the
		// service; the cutoff is the stored value plus 10, so the default of 10 gives 20 percent.
		powerLevel = preference.getInt("BATTERY_LEVEL", 10)+10;
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// onDestroy uses it to know whether the receiver was registered and the locks taken.
		isWifiEnabled = mWifiManager.isWifiEnabled();

		if (!isWifiEnabled) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			if(settings.getBoolean("TURN_ON", true)){
				mWifiManager.setWifiEnabled(true);
				isWifiEnabled = true;
			}
			else {
				// Returning early skips the receiver and the locks; isWifiEnabled stays false, so
				// onDestroy skips unregistering.
				stopSelf();
				return;
			}
		}
		
		// Reached only with Wi-Fi on or just switched on; besides taking the locks, this marks the
		// service started and broadcasts START_SERVICE for the widget.
		acquireWakeLock();


		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// soon after registering and can stop the service at once if charge is already low.
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryFilter.addAction(UNLOCK_WIFI);
		registerReceiver(wifiServiceReceiver, batteryFilter);


		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		// Also set here so the cutoff is in place when the sticky battery broadcast arrives after
		// onCreate, whichever of it and onStartCommand comes first.
		powerLevel = preference.getInt("BATTERY_LEVEL", 10)+10;
		if(preference.getBoolean("ONGOING_NOTI", true))
			registerNotification();
		else
			registerKeeperNotification();
	}
	
	private BroadcastReceiver wifiServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Sent by the Unlock action of the ongoing notification; the flag is cleared before
			// stopping so later readers see the lock as off.
			if(action.equals(UNLOCK_WIFI)){
				setServiceStatus(false);
				stopSelf();
			}
			else if ( action.equals(Intent.ACTION_BATTERY_CHANGED) ){
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				
				// Converts to percent by integer division: level 38 on scale 200 gives 19, which
				// is at or below a cutoff of 20 and stops the service.
				int charge_p = level * 100 / scale;
				if( charge_p <= powerLevel ){
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					if(settings.getBoolean("BATTERY_SAVE", true)){
						Toast.makeText(context, "Battery level is low! Wi-Fi will be Unlocked", Toast.LENGTH_LONG).show();
						setServiceStatus(false);
						stopSelf();
					}
				}
			}
		}
	};

    /**
     * Creates both locks only when none exist, then acquires both; releaseWakeLock sets them back
     * to null, so the next call builds new ones.
     */
    private void acquireWakeLock()
    {
        if (mWakeLock == null)
        {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WifiLock_wake");
            mWifilock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock_wifi");
        }
        
        mWakeLock.acquire();
        mWifilock.acquire();
        
        setServiceStatus(true);
        sendBroadcast(new Intent(START_SERVICE));
        
        Toast.makeText(this, "Wi-Fi is Locked", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Releases both locks together and expects both to be non-null; onDestroy calls it only while
     * the wake lock is held.
     */
    private void releaseWakeLock() {
        mWakeLock.release();
        mWifilock.release();
        mWakeLock = null;
        mWifilock = null;
    }
	
	private void setServiceStatus(boolean isStart){
		SharedPreferences vpref = getSharedPreferences("PREFER_APP_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = vpref.edit();
		editor.putBoolean("Service_start",isStart);
		editor.commit();
	}
	
	/** Switches to the ongoing notification while the lock is active. */
	public void changeForeground(){
		// When the stored flag says the lock is off, nothing happens and no notification is
		// posted.
		SharedPreferences vpref = getSharedPreferences("PREFER_APP_SETTING", Context.MODE_PRIVATE);
		boolean isLock = vpref.getBoolean("Service_start", false);
		if(isLock){
			stopForeground(true);
			registerNotification();
		}
	}
	
	/** Switches to the keeper notification while the lock is active. */
	public void changeBackground(){
		SharedPreferences vpref = getSharedPreferences("PREFER_APP_SETTING", Context.MODE_PRIVATE);
		boolean isLock = vpref.getBoolean("Service_start", false);
		if(isLock){
			stopForeground(true);
			registerKeeperNotification();
		}
	}

	private void registerNotification() {

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity. The Unlock action broadcasts UNLOCK_WIFI to
		// this service's own receiver, and FLAG_CANCEL_CURRENT replaces any earlier pending intent
		// for that action.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Intent intentDelete = new Intent(UNLOCK_WIFI);
		PendingIntent piDismiss = PendingIntent.getBroadcast(this, 0, intentDelete, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new NotificationCompat.Builder(this)
		.setContentIntent(pendingIntent)
		.setSmallIcon(R.drawable.logo_wifilock)
		.setContentTitle(getString(R.string.noti_service))
		.setContentText(getString(R.string.noti_service_sum))
		.addAction(R.drawable.ic_fa_unlock , "Unlock", piDismiss)
		.build();
		
		startForeground(ID_NOTIFICATION, notification);
	}

	private void registerKeeperNotification() {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		Notification notification = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.noti_keep)
		.setContentTitle("")
		.setContentText("")
		.setContentIntent(pendingIntent)
		.build();

		startForeground(ID_NOTI_FORE, notification);
		// In the keeper style, KeepService is started each time this notification is posted.
		startService(new Intent(this, KeepService.class));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// STOP_SERVICE is sent on both paths so the widget redraws with the unlock icon.
		sendBroadcast(new Intent(STOP_SERVICE));
		if (isWifiEnabled) {
			unregisterReceiver(wifiServiceReceiver);

			if(mWakeLock != null && mWakeLock.isHeld()){
				releaseWakeLock();
			}

			stopForeground(true);
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
			// In the keeper style, KeepService is started again after the foreground notification
			// is removed.
			if(!preference.getBoolean("ONGOING_NOTI", true))
				startService(new Intent(this, KeepService.class));
			
			Toast.makeText(this, "Wi-Fi is UnLocked", Toast.LENGTH_SHORT).show();
		}
		else{
			// The early-return path in onCreate never set the flag to true, so it is written false
			// here to mark the lock as off.
			setServiceStatus(false);
			Toast.makeText(this, "Wi-Fi is disabled now. Please turn on Wi-Fi", Toast.LENGTH_SHORT).show();
		}	
	}
}
