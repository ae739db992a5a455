/*
 * Thin static readers of the app's default SharedPreferences, which fetch the preferences from the
 * given context on every call.
 */
package com.bralelix.obd.helpers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads of the default SharedPreferences (the settings screen's values).
 */
public class Utils {

	/**
	 * A text setting (EditTextPreference values are strings); null when it was never set.
	 */
	public static String getSharedPreferenceParam(Context context, String key) {
		// Throws ClassCastException if the key holds a value that is not a string.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	/**
	 * A value stored with putLong; 0 when it was never set.
	 */
	public static long getSharedPreferenceParamLong(Context context, String key) {
		// Throws ClassCastException if the key holds a value that is not a long, such as an int.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
	}
}
