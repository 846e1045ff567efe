/*
 * Holds the options for an export and persists them together as one JSON string under the
 * EXPORT_SETTINGS key. Field initializers supply the defaults. The constructor then overlays
 * whatever the stored JSON contains, so missing keys keep their defaults. Setters change memory
 * only; store() serializes every field back, so callers must call it for changes to survive. The
 * unit and decimal places use the ApplicationSetting key names as JSON keys.
 */
package com.bosch.floorplan.settings;

import android.text.TextUtils;

import com.bosch.floorplan.enums.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportSettings
{
	private boolean exportNotes = true;

	private boolean exportPictures = true;

	private boolean exportTodos = true;

	private boolean exportWallsWithObjects = true;

	private boolean exportAreas = true;

	private boolean exportAngles = true;

	private boolean exportOnlySelfMeasured = true;

	private Unit unit = Unit.m;

	private int decimalPlaces = 2;

	private final ISettingsManager settingsMgr;

	public ExportSettings(ISettingsManager settingsMgr)
	{
		this.settingsMgr = settingsMgr;
		// An empty or absent stored string leaves every field at its initializer default.
		String s = settingsMgr.getString(ApplicationSetting.EXPORT_SETTINGS);
		readJSON(s);
	}

	public int getDecimalPlaces() { return this.decimalPlaces; }

	public Unit getUnit()
	{
		return this.unit;
	}

	public boolean isExportAngles()
	{
		return this.exportAngles;
	}

	public boolean isExportAreas()
	{
		return this.exportAreas;
	}

	public boolean isExportNotes()
	{
		return this.exportNotes;
	}

	public boolean isExportOnlySelfMeasured()
	{
		return this.exportOnlySelfMeasured;
	}

	public boolean isExportPictures()
	{
		return this.exportPictures;
	}

	public boolean isExportTodos()
	{
		return this.exportTodos;
	}

	public boolean isExportWallsWithObjects()
	{
		return this.exportWallsWithObjects;
	}

	/**
	 * Changes memory only; nothing is persisted until store() is called.
	 */
	public void setDecimalPlaces(int decimalPlaces)
	{
		if (this.decimalPlaces != decimalPlaces)
		{
			this.decimalPlaces = decimalPlaces;
		}
	}

	public void setExportAngles(boolean exportAngles)
	{
		this.exportAngles = exportAngles;
	}

	public void setExportAreas(boolean exportAreas)
	{
		this.exportAreas = exportAreas;
	}

	public void setExportNotes(boolean exportNotes)
	{
		this.exportNotes = exportNotes;
	}

	public void setExportOnlySelfMeasured(boolean exportOnlySelfMeasured)
	{
		this.exportOnlySelfMeasured = exportOnlySelfMeasured;
	}

	public void setExportPictures(boolean exportPictures)
	{
		this.exportPictures = exportPictures;
	}

	public void setExportTodos(boolean exportTodos)
	{
		this.exportTodos = exportTodos;
	}

	public void setExportWallsWithObjects(boolean exportWallsWithObjects)
	{
		this.exportWallsWithObjects = exportWallsWithObjects;
	}

	public void setUnit(Unit unit)
	{
		if (this.unit != unit)
		{
			this.unit = unit;
		}
	}

	private void readJSON(String jsonString)
	{
		// Malformed JSON throws in the JSONObject constructor before any field is assigned, so the
		// caught exception leaves all defaults intact; the opt calls then fall back to the current
		// value for each missing key.
		if (!TextUtils.isEmpty(jsonString))
		{
			try
			{
				JSONObject json = new JSONObject(jsonString);
				exportAngles = json.optBoolean("exportAngles", exportAngles);
				exportAreas = json.optBoolean("exportAreas", exportAreas);
				exportNotes = json.optBoolean("exportNotes", exportNotes);
				exportOnlySelfMeasured = json.optBoolean("exportOnlySelfMeasured", exportOnlySelfMeasured);
				exportPictures = json.optBoolean("exportPictures", exportPictures);
				exportTodos = json.optBoolean("exportTodos", exportTodos);
				exportWallsWithObjects = json.optBoolean("exportWallsWithObjects", exportWallsWithObjects);
				// Reuses the "unitKey" and "decimalPlaces" names from ApplicationSetting; an
				// absent unit round-trips the current name through Unit.parseName.
				String sUnit = json.optString(ApplicationSetting.UNIT_KEY.getKey(), unit.name());
				unit = Unit.parseName(sUnit);
				decimalPlaces = json.optInt(ApplicationSetting.DECIMAL_PLACES.getKey(), decimalPlaces);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private String toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("exportAngles", exportAngles);
			json.put("exportAreas", exportAreas);
			json.put("exportNotes", exportNotes);
			json.put("exportOnlySelfMeasured", exportOnlySelfMeasured);
			json.put("exportPictures", exportPictures);
			json.put("exportTodos", exportTodos);
			json.put("exportWallsWithObjects", exportWallsWithObjects);
			// Calls unit.name(), so a null unit set through setUnit throws NullPointerException
			// here.
			json.put(ApplicationSetting.UNIT_KEY.getKey(), unit.name());
			json.put(ApplicationSetting.DECIMAL_PLACES.getKey(), decimalPlaces);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json.toString();
	}

	public void store()
	{
		String s = toJSON();
		settingsMgr.putString(ApplicationSetting.EXPORT_SETTINGS, s);
	}
}
