/*
 * Shows the current Wi-Fi signal and battery level on two circular gauges, lists the Wi-Fi
 * connection details, and lets the user start or stop WifiLockService. onCreate sizes the gauges
 * from the shorter screen side, registers rssiReceiver for battery changes and the app's own
 * broadcasts, and fills the Wi-Fi panel once. After that the receiver refreshes the Wi-Fi panel or
 * the battery gauge and keeps the lock button text in step with service start and stop broadcasts.
 * The button, onResume and the receiver all mirror the service state into the private
 * "Service_start" preference through setServiceStatus.
 */
package mic.wifilock;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.text.DecimalFormat;

import mic.wifilock.preference.PreferenceActivityOver;
import mic.wifilock.preference.PreferenceActivityUnder;
import mic.wifilock.service.WifiLockService;

public class MainActivity extends ActionBarActivity {
	
	// define broadcast key
	private final String START_SERVICE = "mic.wifilock.start.service";
	/**
	 * The receiver reacts only to intents whose action equals one of these strings, so any sender
	 * must use the same values.
	 */
	private final String STOP_SERVICE = "mic.wifilock.stop.service";
	private final String WIFI_DISABLED = "mic.wifilock.wifi.disabled";
	private final String NETWORK_DISCONNECTED = "mic.wifilock.network.disconnected";
	private final String RSSI_CHANGED = "mic.wifilock.rssi.changed";
	
	private final String BTN_LOCK_WIFI = "Lock Wi-Fi";
	private final String BTN_UNLOCK_WIFI = "Unlock Wi-Fi";
	
	// define mainactivity widgets
	Button mBtn;
	
	TextView title;
	ImageView refresh;	
	TextView strength;
	TextView speed;
	TextView networkid;
	TextView bssid;
	TextView mac;
	TextView address;
	
	CircularProgressBar wifiCircle;
	CircularProgressBar batteryCircle;
	/**
	 * Set once in onCreate (true on API 11 and later) and used to decide whether the first reading
	 * on each gauge is animated up from zero.
	 */
	private boolean over11;
	
	// StartApps ad
	private StartAppAd startAppAd = new StartAppAd(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (android.os.Build.VERSION.SDK_INT >= 11){
			over11 = true;
		}else{
			over11 = false;
		}
		
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState,
		        new SplashConfig()
		        .setTheme(SplashConfig.Theme.ASHEN_SKY )
		        .setAppName(getString(R.string.app_name))
		        .setLogo(R.drawable.ic_wifilock360) 
		        .setOrientation(SplashConfig.Orientation.AUTO)
		        );
		setContentView(R.layout.activity_main);

		final ActionBar actionbar = getSupportActionBar();
		
		if (actionbar != null) {
			actionbar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbar_background));

			actionbar.setDisplayShowTitleEnabled(false);

			actionbar.setHomeButtonEnabled(true);
		}
		
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
     
	    // Every size comes from the shorter screen side, so rotation does not change the layout.
	    // For example, 720 gives a Wi-Fi gauge of 720*6/14 = 308, a battery gauge of 154, a spacer
	    // of 30 and a text size of 20.
	    int shortwidth = Math.min(metrics.heightPixels,metrics.widthPixels);
	    int wifiWidth = shortwidth*6/14;
	    int batteryWidth = shortwidth*3/14;
	    int spaceWidth = shortwidth*1/24;
	    // The division is done on ints before the float conversion, so the fraction is dropped:
	    // 720/35 gives 20, not 20.57.
	    float textsize =  shortwidth/35;
	    float wifitextsize = textsize * 2;
	    float subtextsize = wifitextsize*11/20; 
	    
	    LinearLayout.LayoutParams wifilayoutParams = new LinearLayout.LayoutParams(wifiWidth, wifiWidth);
	    LinearLayout.LayoutParams batterylayoutParams = new LinearLayout.LayoutParams(batteryWidth, batteryWidth);
	    LinearLayout.LayoutParams spacelayoutParams = new LinearLayout.LayoutParams(spaceWidth, spaceWidth);
	    
	    wifiCircle = (CircularProgressBar)findViewById(R.id.circle_wifi);
	    View spaceView = findViewById(R.id.space);
	    batteryCircle = (CircularProgressBar)findViewById(R.id.circle_battery);
	    mBtn = (Button)findViewById(R.id.lockBtn);
		
	    title = (TextView)findViewById(R.id.info_title);
	    refresh = (ImageView)findViewById(R.id.info_refresh);
	    strength = (TextView)findViewById(R.id.info_rssi);
	    speed = (TextView)findViewById(R.id.info_speed);
	    networkid = (TextView)findViewById(R.id.info_netid);
	    bssid = (TextView)findViewById(R.id.info_bssid);
	    mac = (TextView)findViewById(R.id.info_mac);
	    address = (TextView)findViewById(R.id.info_address);
	    
	    
	    wifiCircle.setLayoutParams(wifilayoutParams);
	    spaceView.setLayoutParams(spacelayoutParams);
	    batteryCircle.setLayoutParams(batterylayoutParams);
	    
	    wifiCircle.setBackgroundWidth(textsize);
	    wifiCircle.setProgressWidth(textsize);
	    wifiCircle.setTitleSize(wifitextsize);
	    wifiCircle.setSubtitleSize(subtextsize);
	    
	    // The battery ring's strokes are a third as thick as the Wi-Fi ring's, which matches the
	    // smaller gauge.
	    batteryCircle.setBackgroundWidth(textsize/3);
	    batteryCircle.setProgressWidth(textsize/3);
	    batteryCircle.setTitleSize(wifitextsize);
	    batteryCircle.setSubtitleSize(subtextsize);	    

	    wifiCircle.setTitle("0.0%");
	    wifiCircle.setSubTitle("Wi-Fi Signal");
	    // A max of 270 matches updateStatus, which asks customSignalLevel for 271 levels and so
	    // gets values from 0 to 270. The strongest level fills the ring.
	    wifiCircle.setMax(270);
	    wifiCircle.setProgress(0);
	    
	    batteryCircle.setTitle("0%");
	    batteryCircle.setSubTitle("Battery");
	    batteryCircle.setMax(100);
	    batteryCircle.setProgress(0);
	    

	    
	    // Battery level and the app's service and Wi-Fi events share one receiver. Because the
	    // battery broadcast is sticky, the battery gauge is filled as soon as the receiver is
	    // registered.
	    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    filter.addAction(START_SERVICE);
	    filter.addAction(STOP_SERVICE);
	    filter.addAction(RSSI_CHANGED);
	    filter.addAction(WIFI_DISABLED);
	    filter.addAction(NETWORK_DISCONNECTED);
	    
	    // Registered here and unregistered in onDestroy, so updates arrive only while this
	    // activity instance exists.
	    registerReceiver(rssiReceiver,filter);
	    updateStatus();	        
	}
	

	
	/**
	 * Handles clicks on the lock button and the refresh icon.
	 *
	 * @param v the clicked view
	 */
	public void mClick(View v) {
		switch (v.getId()){
		case R.id.lockBtn:
			// The toggle checks whether the service is actually running rather than reading the
			// stored preference, and the preference is written before the service is started or
			// stopped.
			if(isMyServiceRunning(WifiLockService.class)){
				setServiceStatus(false);		
				stopService(new Intent(MainActivity.this, WifiLockService.class));
				mBtn.setText("Lock Wi-Fi");
			}else{
				setServiceStatus(true);
				startService(new Intent(MainActivity.this, WifiLockService.class));
				mBtn.setText("Unlock Wi-Fi");
			}
			break;
		case R.id.info_refresh:
			updateStatus();
			break;
		}

	}	
	


	/**
	 * Scans the running services for an exact class-name match. It returns false when none match,
	 * including when the list is empty.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		boolean isRunning = false;
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	        	isRunning = true;
	        	break;
	        }
	    }
	    return isRunning;
	}
	
    private void setServiceStatus(boolean isStart) 
    { 
       // commit writes the flag synchronously, so any later read of "Service_start" sees the new
       // value.
       SharedPreferences vpref = getSharedPreferences("PREFER_APP_SETTING", Context.MODE_PRIVATE); 
       SharedPreferences.Editor edit = vpref.edit();
       edit.putBoolean("Service_start", isStart);
       edit.commit(); 

    } 
	

	@Override
	protected void onResume() {
		super.onResume();
		startAppAd.onResume();
		// The service can start or stop while this activity is paused, so the button text and
		// stored flag are re-derived from the real service state each time the activity resumes.
		if(isMyServiceRunning(WifiLockService.class)){
			setServiceStatus(true);	
			mBtn.setText("Unlock Wi-Fi");
		}else{
			setServiceStatus(false);		
			mBtn.setText("Lock Wi-Fi");
		}
	}

    @Override
	protected void onPause() {
	   super.onPause();
	   startAppAd.onPause();
    }	
           
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(rssiReceiver);
    }

    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		
		// The method returns true only for the three items handled below. Any other item returns
		// false, and the superclass result is ignored.
		boolean bReturn = false;
		
		switch (menuItem.getItemId()) {
		case R.id.OPTION_MENU_SHARE_THIS_APP: {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(
					Intent.EXTRA_TEXT,
					"Wifi Lock \n"
							+ "https://play.google.com/store/apps/details?id=mic.wifilock");
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getResources()
					.getText(R.string.share)));
			
			bReturn = true;
			break;
		}
		// Respond to the action bar's Up/Home button
		case android.R.id.home: {
			Intent browse = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://app-homepage.example/"));
			startActivity(browse);

			bReturn = true;
			break;
		}
		case R.id.OPTION_MENU_SETTINGS: {
			// The settings screen is chosen with the same API 11 threshold used for over11.
			if (android.os.Build.VERSION.SDK_INT < 11) {
				Intent intent = new Intent(MainActivity.this,
						PreferenceActivityUnder.class);
				startActivity(intent);
			}else{
				Intent intent = new Intent(MainActivity.this,
						PreferenceActivityOver.class);
				startActivity(intent);
			}

			bReturn = true;
			break;
		}

		}

		return bReturn;
	}
    
    private BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // START_SERVICE and STOP_SERVICE only update the button and flag. The three Wi-Fi
            // events re-read everything through updateStatus, and the battery intent updates only
            // the battery gauge.
            String action = intent.getAction();
            
            if(action.equals(START_SERVICE)){
				setServiceStatus(true);	
				mBtn.setText("Unlock Wi-Fi");
            }else if(action.equals(STOP_SERVICE)){
				setServiceStatus(false);		
				mBtn.setText("Lock Wi-Fi");
            }else if(action.equals(RSSI_CHANGED)
            		 ||action.equals(WIFI_DISABLED)
            		 ||action.equals(NETWORK_DISCONNECTED)){
            	updateStatus();
            }else if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
            	// The scale extra defaults to 100. For example, level 45 of scale 50 gives
            	// 100*45/50 = 90%.
            	int scale = intent.getIntExtra("scale", 100);
            	int level = intent.getIntExtra("level", 0);
            	int percent = 100*level/scale;
            	batteryCircle.setTitle(percent+"%");
            	
            	// Only the first battery reading is animated from 0. bCount is never reset, so
            	// every later change jumps straight to the new percent.
            	if(over11&&bCount==0){
            		batteryCircle.animateProgressTo(0, percent, null);
            		bCount++;
            	}else{
            		batteryCircle.setProgress(percent);
            	}
            }
        }
    };     
    
    /**
     * These counters allow one animated fill per gauge. wCount is reset when the signal drops to
     * 0, so the next non-zero reading animates again.
     */
    private int wCount = 0;
    private int bCount = 0;
    
    /**
     * Reads the current connection info, updates the Wi-Fi gauge and then the text fields. Any
     * exception ends the update silently and leaves the remaining views showing their old values.
     */
    private void updateStatus(){
		try {
			WifiManager mWiFiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();

			int mCalRssi = customSignalLevel(wifiInfo.getRssi(),271);
			
        	if(over11&&wCount==0){
        		wifiCircle.animateProgressTo(0, mCalRssi, null);
        		wCount++;
        	}else{
        		wifiCircle.setProgress(mCalRssi);
        	}
			
			// A level of 0 gets a fixed title and re-arms the animation. Otherwise the title is
			// level*100/270, formatted with at most one decimal place. For example, 200 gives
			// 74.07, shown as "74.1%", and 135 gives "50%".
			if(mCalRssi==0){
				wCount = 0;
				wifiCircle.setTitle("0.0%");
			}else{
				DecimalFormat df = new DecimalFormat(".#");
				wifiCircle.setTitle(df.format((double)mCalRssi*100/270)+"%");		
			}			
   
        	
			// These fields are refreshed on every call, including after WIFI_DISABLED or
			// NETWORK_DISCONNECTED, so they show whatever the platform reports for a missing
			// connection.
			title.setText("SSID : " + wifiInfo.getSSID());
			strength.setText("" + wifiInfo.getRssi() + " dBm");
			speed.setText("" + wifiInfo.getLinkSpeed() + " Mbps");
			networkid.setText("" + wifiInfo.getNetworkId());
			bssid.setText(wifiInfo.getBSSID());
			mac.setText(wifiInfo.getMacAddress());
			address.setText(Formatter.formatIpAddress(wifiInfo.getIpAddress()));
			
		} catch (Exception e) {
		}
		
    }
    
    /**
     * Maps an RSSI in dBm to a level from 0 to numLevels-1. API 14 and later use the platform's
     * calculation; older versions use the linear mapping below.
     */
    private int customSignalLevel(int rssi, int numLevels) {
        if (android.os.Build.VERSION.SDK_INT >= 14) {
        	return WifiManager.calculateSignalLevel(rssi, numLevels);
        } else {
        	final int MIN_RSSI = -100;
        	final int MAX_RSSI = -55;
            // Values at or below -100 clamp to 0, and values at or above -55 clamp to the top
            // level. In between, the result is (rssi+100)*(numLevels-1)/45 with integer division.
            // For example, -70 with 271 levels gives 30*270/45 = 180.
            if (rssi <= MIN_RSSI) {
                return 0;
            } else if (rssi >= MAX_RSSI) {
                return numLevels - 1;
            } else {
                int inputRange = (MAX_RSSI - MIN_RSSI);
                int outputRange = (numLevels - 1);
                return (rssi - MIN_RSSI) * outputRange / inputRange;
            }
        }
    }    
}
