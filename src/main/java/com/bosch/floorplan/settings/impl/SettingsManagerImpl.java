/*
 * Maps typed reads and writes onto one private SharedPreferences file. Each ApplicationSetting
 * overload forwards to the String-key overload with the setting's key. Most getters take the
 * default from the setting itself, but getLong and getStringSet take it from the caller. Every
 * write opens its own editor and ends in apply(). Because the constructor is private, instances
 * come only from newInstance.
 */
package com.bosch.floorplan.settings.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.settings.ApplicationSetting;
import com.bosch.floorplan.settings.ExportSettings;
import com.bosch.floorplan.settings.ISettingsManager;

import java.util.Set;

/**
 * The settings store on SharedPreferences. The
 * ApplicationSetting overloads use the entry's key and its default. AppSettings and ExportSettings
 * are created on first request and then reused.
 */
public class SettingsManagerImpl implements ISettingsManager
{
	private static final String PREFERENCES_NAME = "settings";

	public static SettingsManagerImpl newInstance(Context context)
	{
		// Each call builds a new manager. Within one process, Android returns the same
		// SharedPreferences object for the same file name, so separate managers see each other's
		// writes.
		return new SettingsManagerImpl(context);
	}

	private final SharedPreferences preferences;

	private AppSettings appSettings;

	private ExportSettings exportSettings;

	private SettingsManagerImpl(Context context)
	{
		// MODE_PRIVATE keeps the file readable only by this app.
		this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void clear()
	{
		// Removes every key in the file. The cached AppSettings and ExportSettings objects are
		// kept, not recreated.
		preferences.edit().clear().apply();
	}

	@Override
	public AppSettings getAppSettings()
	{
		if (appSettings == null)
		{
			appSettings = new AppSettings(this);
		}
		// Later calls return the same instance, which reads and writes through this manager.
		return appSettings;
	}

	@Override
	public boolean getBoolean(ApplicationSetting key)
	{
		return getBoolean(key.getKey(), key.getBooleanDefault());
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue)
	{
		return preferences.getBoolean(key, defaultValue);
	}

	@Override
	public ExportSettings getExportSettings()
	{
		if (exportSettings == null)
		{
			exportSettings = new ExportSettings(this);
		}
		return exportSettings;
	}

	@Override
	public float getFloat(ApplicationSetting key)
	{
		return getFloat(key.getKey(), key.getFloatDefault());
	}

	@Override
	public float getFloat(String key, float defaultValue)
	{
		return preferences.getFloat(key, defaultValue);
	}

	@Override
	public int getInt(ApplicationSetting key)
	{
		return getInt(key.getKey(), key.getIntegerDefault());
	}

	@Override
	public int getInt(String key, int defaultValue)
	{
		return preferences.getInt(key, defaultValue);
	}

	@Override
	public long getLong(ApplicationSetting key, long defaultValue)
	{
		// Long settings have no default of their own here, so the caller's value is used when the
		// key is absent.
		return getLong(key.getKey(), defaultValue);
	}

	@Override
	public long getLong(String key, long defaultValue)
	{
		return preferences.getLong(key, defaultValue);
	}

	@Override
	public String getString(ApplicationSetting key)
	{
		return getString(key.getKey(), key.getStringDefault());
	}

	@Override
	public String getString(String key, String defaultValue)
	{
		// Returns defaultValue when the key is absent. SharedPreferences throws ClassCastException
		// if the key holds a different type, and this applies to every typed getter.
		return preferences.getString(key, defaultValue);
	}

	@Override
	public Set<String> getStringSet(ApplicationSetting key, Set<String> defaultValue)
	{
		return getStringSet(key.getKey(), defaultValue);
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defaultValue)
	{
		// The set returned by SharedPreferences should not be modified. Copy it before changing
		// it, and write the copy back with putStringSet.
		return preferences.getStringSet(key, defaultValue);
	}

	@Override
	public void putBoolean(ApplicationSetting key, boolean value)
	{
		putBoolean(key.getKey(), value);
	}

	@Override
	public void putBoolean(String key, boolean value)
	{
		// apply() updates the in-memory values at once and writes the file in the background, so a
		// read right after sees the new value but no write error is reported. The same holds for
		// every put method below.
		preferences.edit().putBoolean(key, value).apply();
	}

	@Override
	public void putFloat(ApplicationSetting key, float value)
	{
		putFloat(key.getKey(), value);
	}

	@Override
	public void putFloat(String key, float value)
	{
		preferences.edit().putFloat(key, value).apply();
	}

	@Override
	public void putInt(ApplicationSetting key, int value)
	{
		putInt(key.getKey(), value);
	}

	@Override
	public void putInt(String key, int value)
	{
		preferences.edit().putInt(key, value).apply();
	}

	@Override
	public void putLong(ApplicationSetting key, long value)
	{
		putLong(key.getKey(), value);
	}

	@Override
	public void putLong(String key, long value)
	{
		preferences.edit().putLong(key, value).apply();
	}

	@Override
	public void putString(ApplicationSetting key, String value)
	{
		putString(key.getKey(), value);
	}

	@Override
	public void putString(String key, String value)
	{
		preferences.edit().putString(key, value).apply();
	}

	@Override
	public void putStringSet(ApplicationSetting key, Set<String> value)
	{
		putStringSet(key.getKey(), value);
	}

	@Override
	public void putStringSet(String key, Set<String> value)
	{
		// Passing a null set removes the key, as SharedPreferences defines for a null value.
		preferences.edit().putStringSet(key, value).apply();
	}
}
