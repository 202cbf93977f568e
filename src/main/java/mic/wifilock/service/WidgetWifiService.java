/*
 * Keeps the home-screen widget showing Wi-Fi signal percent, link speed and a lock or unlock icon.
 * While running, the service listens for the app's own broadcasts: signal change, Wi-Fi disabled,
 * network disconnected, and lock service start and stop. It redraws every widget instance on each
 * of these and on every start command. Each redraw reads the current connection info, maps RSSI
 * onto 0 to 100, checks whether WifiLockService is running and pushes one RemoteViews to all
 * widget ids. Tapping the widget starts WidgetBtnService.
 */
package mic.wifilock.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import mic.wifilock.R;

public class WidgetWifiService extends Service {

	/**
	 * These must match the action strings sent by WifiStateReceiver and WifiLockService, or the
	 * widget stops refreshing on those events.
	 */
	private final String START_SERVICE = "mic.wifilock.start.service";
	private final String STOP_SERVICE = "mic.wifilock.stop.service";
	private final String RSSI_CHANGED = "mic.wifilock.rssi.changed";
	private final String WIFI_DISABLED = "mic.wifilock.wifi.disabled";
	private final String NETWORK_DISCONNECTED = "mic.wifilock.network.disconnected";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		updateWidgetView(this);
		// START_STICKY lets the system recreate the service after it is killed, and recreation
		// runs onCreate again, which re-registers the widget receiver.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(RSSI_CHANGED);
		filter.addAction(WIFI_DISABLED);
		filter.addAction(NETWORK_DISCONNECTED);
		filter.addAction(START_SERVICE);
		filter.addAction(STOP_SERVICE);
		// Registered here and removed in onDestroy, so the receiver lives as long as this service
		// instance.
		registerReceiver(rssiServiceReceiver, filter);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(rssiServiceReceiver);
	}
	
	/**
	 * Returns a level from 0 to numLevels - 1. Before API 14 the level is scaled linearly between
	 * -100 and -55 dBm: rssi -70 with numLevels 101 gives (30 * 100) / 45 = 66 by integer
	 * division.
	 */
	private int customSignalLevel(int rssi, int numLevels) {
		int level;
		if (Build.VERSION.SDK_INT >= 14) {
			level = WifiManager.calculateSignalLevel(rssi, numLevels);
		} else {
			int MIN_RSSI = -100; int MAX_RSSI = -55;
			if (rssi <= MIN_RSSI) {
				level = 0;
			} else if (rssi >= MAX_RSSI) {
				level = numLevels - 1;
			} else {
				level = (rssi - MIN_RSSI)
						* (numLevels-1) / (MAX_RSSI - MIN_RSSI);
			}
		}
		return level;
	}

	/**
	 * Compares the given class name with every running service the ActivityManager reports, so it
	 * works for any service class, not only this one.
	 */
	static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	private BroadcastReceiver rssiServiceReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All five actions lead to the same full redraw; the branches only limit which
			// broadcasts trigger it.
			if( action.equals(RSSI_CHANGED) ){
				updateWidgetView(context);
			}
			else if( action.equals(WIFI_DISABLED) ){
				updateWidgetView(context);
			}
			else if( action.equals(NETWORK_DISCONNECTED) ){
				updateWidgetView(context);
			}
			else if( action.equals(START_SERVICE) ){
				updateWidgetView(context);
			}
			else if( action.equals(STOP_SERVICE) ){
				updateWidgetView(context);
			}
		}
	};
	
	private void updateWidgetView(Context context){
		WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
		// Asking for 101 levels makes the result read directly as a percent from 0 to 100.
		int mPercent = customSignalLevel(connectionInfo.getRssi(), 101);
		int mSpeed = connectionInfo.getLinkSpeed();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context.getPackageName(), "mic.wifilock.widget.WidgetWifiLock");
		
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		    
		Intent clickintent = new Intent(context, WidgetBtnService.class); 
        PendingIntent pendingintent = PendingIntent.getService(context, 0, clickintent, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_wifilock);
        
        // The icon reflects whether the lock service is running right now, not the stored
        // Service_start flag.
        if(isMyServiceRunning(context, WifiLockService.class))
        	views.setImageViewResource(R.id.widget_btn, R.drawable.ic_fa_lock);
        else
        	views.setImageViewResource(R.id.widget_btn, R.drawable.ic_fa_unlock);
        
		views.setTextViewText(R.id.widget_wifi, mPercent+"%");
		views.setTextViewText(R.id.widget_speed,  mSpeed+"M");
		
        views.setOnClickPendingIntent(R.id.layout, pendingintent);
        
		// The same RemoteViews goes to every widget instance; when no widget is placed the id
		// array is empty and nothing is updated.
		for (int widgetId : allWidgetIds) {			  
		    appWidgetManager.updateAppWidget(widgetId, views);		    
		}
	}
	
}
