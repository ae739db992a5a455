/*
 * Wraps one private SharedPreferences file behind static typed getters and setters. Each method
 * opens the file lazily from GlobalData.appContext into the shared static field, so that context
 * must be set before the first call. config only clears the field so that the next call reopens
 * it. Each setter commits on the calling thread before returning.
 */
package com.bralelix.obd.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralelix.obd.GlobalData;

public class LocalStorage {
	/**
	 * Shared by all callers; it is null until the first access and again after config.
	 */
	private static SharedPreferences settings;
	
	public LocalStorage(){

	}
	/**
	 * The passed context is never used; clearing the field makes the next accessor reopen the
	 * file.
	 */
	public static void config(Context context) {
		LocalStorage.settings = null;
	}
	public static void setString(String key, String cad) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = LocalStorage.settings.edit();
		editor.putString(key, cad);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		editor.commit();
	}
	
	public static String getString(String key) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		// Returns null when the key is absent.
		return LocalStorage.settings.getString(key, null);
	}
	
	public static void setDouble(String key, double numero) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = LocalStorage.settings.edit();
		// SharedPreferences has no double type, so the value is stored as its 64-bit pattern; for
		// example, 1.0 is saved as the long 0x3FF0000000000000. Reading this key with getLong
		// returns that pattern, not the number.
		editor.putLong(key, Double.doubleToRawLongBits(numero));
		editor.commit();
	}
	
	public static double getDouble(String key) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		// A missing key gives the bit pattern of 0.0, which is 0L, so the result is 0.0.
		return Double.longBitsToDouble(LocalStorage.settings.getLong(key,Double.doubleToLongBits((double)0)));
	}
	
	public static void setBoolean(String key, boolean bandera) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = LocalStorage.settings.edit();
		editor.putBoolean(key, bandera);
		editor.commit();
	}
	public static int getInt(String key) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		// A missing key returns 1, not 0, unlike the other numeric getters.
		return LocalStorage.settings.getInt(key, 1);
	}
	
	public static void setInt(String key, int numero) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = LocalStorage.settings.edit();
		editor.putInt(key, numero);
		editor.commit();
	}
	
	public static boolean getBoolean(String key) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		// A missing key returns false.
		return LocalStorage.settings.getBoolean(key, false);
	}
	
	public static long getLong(String key) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		// A missing key returns 0.
		return LocalStorage.settings.getLong(key, 0);
	}
	
	public static void setLong(String key, long numero) {
		if (LocalStorage.settings == null){
			LocalStorage.settings = GlobalData.appContext.getSharedPreferences("LocalStorageFile",Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = LocalStorage.settings.edit();
		editor.putLong(key, numero);
		editor.commit();
	}
}
