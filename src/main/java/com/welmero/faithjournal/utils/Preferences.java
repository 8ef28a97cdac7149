/*
 * Provides static wrappers over one private SharedPreferences file named by TAG, so keys of every
 * type share one namespace. Each save writes with commit and returns its success flag. Each getter
 * returns a fixed default for a missing key: empty string, false, 0 or 0L. Because of this, a
 * stored default cannot be told apart from an absent key. deleteString removes a single key, and
 * deleteAllPreferences empties the whole file.
 */
package com.welmero.faithjournal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Preferences
{
	/**
	 * Names the preferences file used by every method here, not a log tag. Changing it makes
	 * values stored earlier unreachable.
	 */
	private static final String TAG = "FAITH_JOURNAL_PREFS";
	
	public static boolean saveString(Context c, String key, String value)
	{
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		SharedPreferences.Editor mPreferenceEditor = mPreferences.edit();
		mPreferenceEditor.putString(key, value);
		// commit writes on the calling thread and returns false if the write fails.
		return mPreferenceEditor.commit();    	
    }
	
	public static boolean saveBoolean(Context c, String key, boolean value)
	{
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		SharedPreferences.Editor mPreferenceEditor = mPreferences.edit();
		mPreferenceEditor.putBoolean(key, value);
		return mPreferenceEditor.commit();    	
    }
	
	public static boolean saveInteger(Context c, String key, int value)
	{
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		SharedPreferences.Editor mPreferenceEditor = mPreferences.edit();
		mPreferenceEditor.putInt(key, value);
		return mPreferenceEditor.commit();    	
    }
	
	public static boolean saveLong(Context c, String key, long value)
	{
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		SharedPreferences.Editor mPreferenceEditor = mPreferences.edit();
		mPreferenceEditor.putLong(key, value);
		return mPreferenceEditor.commit();    	
    }
	
	public static String getString(Context c, String key)
	{
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		return mPreferences.getString(key, "");
	}
	
	public static boolean getBoolean(Context c, String key)
	{
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		return mPreferences.getBoolean(key, false);
	}
	
	public static int getInteger(Context c, String key)
	{
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		return mPreferences.getInt(key, 0);
	}
	
	/**
	 * The 0 default is what Interstitial reads as no display time stored yet.
	 */
	public static long getLong(Context c, String key)
	{
		long defaultValue = 0;
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		return mPreferences.getLong(key, defaultValue);
	}
	
	/**
	 * remove drops the key whatever type of value it holds, not only strings.
	 */
	public static void deleteString(Context c, String key)
	{
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		mPreferences.edit().remove(key).commit();
	}
	
	public static void deleteAllPreferences(Context c)
	{
		SharedPreferences mPreferences = c.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		// Clears every key in this file, including the interstitial display time, so the next
		// availability check returns true.
		mPreferences.edit().clear().commit();
	}
}
