/*
 * Hosts the settings from R.xml.preferences in a PreferenceFragment placed in the activity's
 * content area. The ONGOING_NOTI switch is hooked to the same change listener the older screen
 * uses, so both screens act alike on it.
 */
package mic.wifilock.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import mic.wifilock.R;

/** The settings screen on API 11 and up, shown in a PreferenceFragment. */
public class PreferenceActivityOver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// replace, not add, so a re-created activity swaps out the restored fragment instead of
		// stacking a second one on it.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			// findPreference returns null when the XML has no such key, so ONGOING_NOTI must stay
			// in preferences.xml or this line throws.
			findPreference("ONGOING_NOTI").setOnPreferenceChangeListener(
					PreferenceActivityUnder.ONGOING_NOTI_CHANGED);
		}
	}
}
