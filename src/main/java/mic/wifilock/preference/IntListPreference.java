/*
 * Makes a list preference whose entry values are numeric strings save as an int. The chosen string
 * is parsed on write, and the stored int is turned back into a string that the list matches
 * against its entries.
 */
package mic.wifilock.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** A ListPreference that stores its value as an int, as the services read it with getInt. */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Integer.parseInt throws NumberFormatException if an entry value is not a whole number.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Only read back when a value is stored, so the default is never parsed.
		return String.valueOf(getPersistedInt(0));
	}
}
