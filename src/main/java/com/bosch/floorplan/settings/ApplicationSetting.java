/*
 * Names each persisted preference with its storage key and default value. The constructor that the
 * default literal matches (boolean, float, int or String) decides the default's type. Boolean and
 * numeric defaults share one Number field, so a constant built from a String has no numeric
 * default and its typed getters return 0 or false.
 */
package com.bosch.floorplan.settings;

public enum ApplicationSetting
{
	PRESENTATION_MODE("presentationMode", false),
	RESET_BLUETOOTH("resetBluetooth", false),
	SAVE_CONNECTED_DEVICE("saveConnectedDevice", true),
	CONNECTED_DEVICE_UUID("connectedDeviceUuid", ""),
	CONNECTED_DEVICE_NAME("connectedDeviceName", ""),
	LANGUAGE_KEY("languageKey", ""),
	UNIT_KEY("unitKey", "cm"),
	DECIMAL_PLACES("decimalPlaces", 1),
	WALL_THICKNESS("wallThickness", 200f),
	SNAP_TO_GRID("snapToGrid", false),
	SNAP_TO_ANGLE("snapToAngle", true),
	SHOW_DEMO_MEASURE("showDemoMeasure", true),
	PROJECT_SORT_ORDER("projectSortOrder", 1),
	EXPORT_SETTINGS("exportSettings", ""),
	MEASURES_FOR_PARALLEL_WALL("measuresForParallelWall", true);

	public boolean getBooleanDefault()
	{
		return numDefault != null && numDefault.intValue() > 0;
	}

	public float getFloatDefault()
	{
		return numDefault == null ? 0f : numDefault.floatValue();
	}

	public int getIntegerDefault()
	{
		return numDefault == null ? 0 : numDefault.intValue();
	}

	public String getKey()
	{
		return key;
	}

	public String getStringDefault()
	{
		return strDefault;
	}

	private final String key;

	private Number numDefault;

	private String strDefault;

	ApplicationSetting(String key, boolean defaultValue)
	{
		this.key = key;
		// Booleans are kept as 1 or 0 so getBooleanDefault can test intValue() > 0.
		this.numDefault = defaultValue ? 1 : 0;
	}

	ApplicationSetting(String key, float defaultValue)
	{
		this.key = key;
		this.numDefault = defaultValue;
	}

	ApplicationSetting(String key, int defaultValue)
	{
		this.key = key;
		this.numDefault = defaultValue;
	}

	/**
	 * strDefault stays null for the boolean and numeric constants, so getStringDefault returns
	 * null for them.
	 */
	ApplicationSetting(String key, String defaultValue)
	{
		this.key = key;
		this.strDefault = defaultValue;
	}
}
