/*
 * Checks how the app's Wi-Fi receiver reacts to system broadcasts. Wi-Fi enabled or a connected
 * network starts WifiLockService and sets Service_start. Wi-Fi disabled or a disconnected network
 * stops it, clears the flag and relays an app broadcast, and RSSI changes are relayed too. Every
 * helper sends through TestSupport.send, so the receiver has run before the asserts.
 */
package mic.wifilock.receiver;

import static mic.wifilock.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import mic.wifilock.service.WifiLockService;

/** The system's Wi-Fi broadcasts reach the receiver through its filter in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class WifiStateReceiverTest {

	private static final String LOCK = WifiLockService.class.getName();

	private void wifiState(int state) {
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}

	private void network(NetworkInfo.DetailedState state) {
		// The coarse State is taken as the enum constant with the same name as the detailed one.
		// That works for CONNECTED, DISCONNECTED and CONNECTING, which exist in both enums.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.valueOf(state.name()));
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
	}

	@Test
	public void wifiUpOrConnectedLocksAndDownUnlocks() {
		wifiState(WifiManager.WIFI_STATE_ENABLED);
		assertEquals(LOCK, startedService());
		assertTrue(serviceStart());
		wifiState(WifiManager.WIFI_STATE_DISABLED);
		assertEquals(LOCK, stoppedService());
		assertFalse(serviceStart());
		assertEquals("mic.wifilock.wifi.disabled", lastBroadcast());

		network(NetworkInfo.DetailedState.CONNECTED);
		assertEquals(LOCK, startedService());
		assertTrue(serviceStart());
		network(NetworkInfo.DetailedState.DISCONNECTED);
		assertEquals(LOCK, stoppedService());
		assertFalse(serviceStart());
		assertEquals("mic.wifilock.network.disconnected", lastBroadcast());

		// A connecting network is neither up nor down, so nothing is started or stopped.
		network(NetworkInfo.DetailedState.CONNECTING);
		assertNull(startedService());
		assertNull(stoppedService());
	}

	@Test
	public void autoModeOffLocksNothing() {
		// With AUTO_MODE off, neither Wi-Fi enabled nor a connected network starts the lock.
		setting("AUTO_MODE", false);
		wifiState(WifiManager.WIFI_STATE_ENABLED);
		network(NetworkInfo.DetailedState.CONNECTED);
		assertNull(startedService());
		assertFalse(serviceStart());
	}

	@Test
	public void rssiChangeIsRelayed() {
		send(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		assertEquals("mic.wifilock.rssi.changed", lastBroadcast());
	}
}
