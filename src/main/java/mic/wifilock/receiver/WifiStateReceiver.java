/*
 * Turns system Wi-Fi broadcasts into control of WifiLockService and into app broadcasts. Wi-Fi
 * turning off or the network disconnecting stops the service, records it as stopped and announces
 * the change. Wi-Fi turning on or a network connecting starts the service, but only when AUTO_MODE
 * is set, which defaults to true. Signal-strength changes are only relayed. Each start and stop
 * records the "Service_start" flag in the "PREFER_APP_SETTING" preferences, the same flag
 * WifiLockService writes and reads.
 */
package mic.wifilock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import mic.wifilock.service.WifiLockService;

public class WifiStateReceiver extends BroadcastReceiver {
	
	/**
	 * App-specific actions that are rebroadcast for other listeners; WidgetWifiService filters on
	 * these same strings.
	 */
	private final String WIFI_DISABLED = "mic.wifilock.wifi.disabled";
	private final String NETWORK_DISCONNECTED = "mic.wifilock.network.disconnected";
	private final String RSSI_CHANGED = "mic.wifilock.rssi.changed";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isAuto = settings.getBoolean("AUTO_MODE", true);
		
		String action = intent.getAction();
		if( action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ) {
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			switch(state){
			// Other Wi-Fi states, such as enabling or disabling, match no case and have no effect.
			case WifiManager.WIFI_STATE_DISABLED:
				setServiceStatus(context, false);
				context.stopService(new Intent(context, WifiLockService.class));
				context.sendBroadcast(new Intent(WIFI_DISABLED));
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				if(isAuto){
					setServiceStatus(context, true);
					context.startService(new Intent(context, WifiLockService.class));
				}
				break;
			}
		}
		else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
			NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Network states other than CONNECTED and DISCONNECTED, for example CONNECTING, are
			// ignored.
			if(netInfo.getState() == State.CONNECTED){
				if(isAuto){
					setServiceStatus(context, true);
					context.startService(new Intent(context, WifiLockService.class));
				}
			}
			else if(netInfo.getState() == State.DISCONNECTED){
				setServiceStatus(context, false);
				context.stopService(new Intent(context, WifiLockService.class));
				context.sendBroadcast(new Intent(NETWORK_DISCONNECTED));
			}
		}
		else if(action.equals(WifiManager.RSSI_CHANGED_ACTION)){
			 context.sendBroadcast(new Intent(RSSI_CHANGED));
		}
	}
	
	/**
	 * commit writes synchronously, so the flag is stored before the service start or stop that
	 * follows each call.
	 */
	private void setServiceStatus(Context context, boolean isStart){
		SharedPreferences vpref = context.getSharedPreferences("PREFER_APP_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = vpref.edit();
		editor.putBoolean("Service_start",isStart);
		editor.commit();
	}
	
}
