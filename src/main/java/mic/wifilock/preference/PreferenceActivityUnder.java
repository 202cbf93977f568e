/*
 * Shows the same preferences XML on a plain PreferenceActivity and owns the shared ONGOING_NOTI
 * listener. While WifiLockService has a live instance, the listener calls changeForeground when
 * the switch turns on and changeBackground when it turns off.
 */
package mic.wifilock.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import mic.wifilock.R;
import mic.wifilock.service.WifiLockService;

/** The settings screen below API 11. */
public class PreferenceActivityUnder extends PreferenceActivity {

	/** Swaps the running lock's notification when ONGOING_NOTI changes. */
	static final Preference.OnPreferenceChangeListener ONGOING_NOTI_CHANGED = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			WifiLockService service = WifiLockService.getInstance();
			// With no live lock there is nothing to swap; the new value is still stored because
			// the listener returns true.
			if (service != null) {
				// The cast relies on ONGOING_NOTI being a two-state preference whose new value is
				// a Boolean.
				if ((Boolean) newValue)
					service.changeForeground();
				else
					service.changeBackground();
			}
			// Returning true lets the preference store the new value; false would reject the
			// change.
			return true;
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("ONGOING_NOTI").setOnPreferenceChangeListener(ONGOING_NOTI_CHANGED);
	}
}
