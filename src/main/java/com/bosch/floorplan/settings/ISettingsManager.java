/*
 * Storage contract behind AppSettings and ExportSettings, with typed getters and setters keyed
 * either by an ApplicationSetting or by a raw string with an explicit default. It also hands out
 * the AppSettings and ExportSettings objects themselves.
 */
package com.bosch.floorplan.settings;

import java.util.Set;

public interface ISettingsManager
{
	void clear();

	AppSettings getAppSettings();

	/**
	 * Unlike the string forms, the enum-keyed getters take no default argument; each
	 * ApplicationSetting constant carries its own.
	 */
	boolean getBoolean(ApplicationSetting key);

	boolean getBoolean(String key, boolean defaultValue);

	ExportSettings getExportSettings();

	float getFloat(ApplicationSetting key);

	float getFloat(String key, float defaultValue);

	int getInt(ApplicationSetting key);

	int getInt(String key, int defaultValue);

	long getLong(ApplicationSetting key, long defaultValue);

	long getLong(String key, long defaultValue);

	String getString(ApplicationSetting key);

	String getString(String key, String defaultValue);

	Set<String> getStringSet(ApplicationSetting key, Set<String> defaultValue);

	Set<String> getStringSet(String key, Set<String> defaultValue);

	void putBoolean(ApplicationSetting key, boolean value);

	void putBoolean(String key, boolean value);

	void putFloat(ApplicationSetting key, float value);

	void putFloat(String key, float value);

	void putInt(ApplicationSetting key, int value);

	void putInt(String key, int value);

	void putLong(ApplicationSetting key, long value);

	void putLong(String key, long value);

	void putString(ApplicationSetting key, String value);

	void putString(String key, String value);

	void putStringSet(ApplicationSetting key, Set<String> value);

	void putStringSet(String key, Set<String> value);
}
