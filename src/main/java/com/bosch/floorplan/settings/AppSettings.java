/*
 * Holds the app's user preferences in memory. The constructor loads each one from an
 * ISettingsManager, and each setter writes its value back through that manager and then notifies
 * the registered listeners. It also turns millimetre values into display strings. The instance
 * formatters use either the personal unit and decimal places or those of an ExportSettings,
 * convert through Unit, and print either as fractional inches or feet-and-inches or through one
 * cached NumberFormat built for the language's locale. setLanguageKey discards that cached
 * formatter and the cached decimal symbols, and the decimal-places paths adjust the formatter in
 * place. The static helpers build a fresh formatter and need no instance.
 */
package com.bosch.floorplan.settings;

import com.bosch.floorplan.enums.AppLanguage;
import com.bosch.floorplan.enums.Unit;

import java.math.BigInteger;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppSettings
{
	public static final int DECIMAL_PLACES_WALL_THICKNESS = 5;

	public static final double constPlanScale = 15.0;

	public static final double constPlanWidthMM = 57720;

	public static final double constPlanHeightMM = 40800;

	public static final double constWallLengthMax = 50000;

	public static final double constWallThicknessMin = 10;

	public static final double constWallThicknessMax = 1000;

	public static final double constObjectLengthMin = 200;

	public static final double constObjectLengthMax = 10000;

	public static final double constObjectWidthMin = 200;

	public static final double constObjectWidthMax = 2000;

	public interface OnSettingsChangedListener
	{
		void onSettingsChanged(AppSettings appSettings);
	}

	/**
	 * Used only when getUnitFactor or isMetricUnit receive null, so those fall back to mm rather
	 * than to the UNIT_KEY default "cm" in ApplicationSetting.
	 */
	private static final Unit DEFAULT_UNIT = Unit.mm;

	/**
	 * Converts with unit.fromValue rather than fromMillimeter, formats with the formatter exactly
	 * as passed, so its fraction digits decide rounding, and optionally appends a space and the
	 * unit's short name.
	 */
	public static String getFormattedUnitValue(double valueInMillimeter, Unit unit,
											   NumberFormat formatter, boolean appendUnit)
	{
		double value = unit.fromValue(valueInMillimeter);
		String s = formatter.format(value);
		StringBuilder sb = new StringBuilder(s);
		if (appendUnit)
		{
			sb.append(" ");
			sb.append(unit.getShortName(null));
		}
		return sb.toString();
	}

	public static String getFormattedUnitValue(Locale locale, double valueInMillimeter,
											   Unit unit, int decimalPlaces, boolean appendUnit)
	{
		NumberFormat formatter = createUnitFormatter(locale, decimalPlaces);
		return getFormattedUnitValue(valueInMillimeter, unit, formatter, appendUnit);
	}

	public static double getUnitFactor(String unitName)
	{
		Unit unit = Unit.parseName(unitName);
		return unit.getFactor();
	}

	public static double getUnitFactor(Unit unit)
	{
		return unit == null ? DEFAULT_UNIT.getFactor() : unit.getFactor();
	}

	public static boolean isMetricUnit(Unit unit)
	{
		return unit == null ? DEFAULT_UNIT.isMetric() : unit.isMetric();
	}

	/**
	 * Grouping off keeps 12345 as "12345" rather than "12,345", and at least one integer digit
	 * prints 0.5 as "0.5" rather than ".5".
	 */
	private static NumberFormat createUnitFormatter(Locale locale, int decimalPlaces)
	{
		NumberFormat formatter = NumberFormat.getNumberInstance(locale);
		setDecimalPlaces(formatter, decimalPlaces);
		formatter.setGroupingUsed(false);
		formatter.setMinimumIntegerDigits(1);
		return formatter;
	}

	/**
	 * A minimum of 0 drops trailing zeros: with 2 places, 2.0 prints "2", 1.5 prints "1.5" and
	 * 1.234 prints "1.23".
	 */
	private static void setDecimalPlaces(NumberFormat formatter, int decimalPlaces)
	{
		formatter.setMinimumFractionDigits(0);
		formatter.setMaximumFractionDigits(decimalPlaces);
	}

	/**
	 * Notification follows registration order; the contains check on adding keeps each listener in
	 * the list at most once.
	 */
	private final List<OnSettingsChangedListener> onSettingsChangedListeners = new ArrayList<>();

	private final ISettingsManager settingsMgr;

	private boolean presentationMode;

	private boolean resetBluetooth;

	private boolean saveConnectedDevice;

	private String languageKey;

	private Unit unit; // personal unit

	private int decimalPlaces;

	/**
	 * Lazily built from the device default locale; null means it is rebuilt on next use, which
	 * setLanguageKey forces.
	 */
	private DecimalFormatSymbols decimalFormatSymbols;

	/**
	 * One formatter shared by every instance formatting call; its maximum fraction digits are
	 * changed in place by whichever call last asked for a different precision.
	 */
	private NumberFormat unitFormatter;

	private float wallThickness;

	private boolean snapToGrid;

	private boolean snapToAngle;

	private boolean showDemoMeasure;

	private String connectedDeviceUuid;

	private String connectedDeviceName;

	private int projectSortOrder;

	private boolean measuresForSameParallelWallLength;

	public AppSettings(ISettingsManager settingsMgr)
	{
		this.settingsMgr = settingsMgr;
		this.presentationMode = settingsMgr.getBoolean(ApplicationSetting.PRESENTATION_MODE);
		this.resetBluetooth = settingsMgr.getBoolean(ApplicationSetting.RESET_BLUETOOTH);
		this.saveConnectedDevice = settingsMgr.getBoolean(ApplicationSetting.SAVE_CONNECTED_DEVICE);
		// The field list is still empty here, so the change notifications fired by
		// setConnectedDevice and setResetBluetooth reach no one. If saving is off, the stored
		// device is cleared first. The else branch then reloads from the store, which that
		// clearing has already overwritten with empty strings.
		if(!this.saveConnectedDevice)
			setConnectedDevice("","");
		if (this.resetBluetooth)
		{
			// A set reset flag is consumed once: it is written back as false so the next start
			// keeps the device, and the device is forgotten now.
			this.setResetBluetooth(false);
			this.setConnectedDevice("","");
		}
		else
		{
			this.connectedDeviceUuid = settingsMgr.getString(ApplicationSetting.CONNECTED_DEVICE_UUID);
			this.connectedDeviceName = settingsMgr.getString(ApplicationSetting.CONNECTED_DEVICE_NAME);
		}
		this.languageKey = settingsMgr.getString(ApplicationSetting.LANGUAGE_KEY);
		this.unit = Unit.parseName(settingsMgr.getString(ApplicationSetting.UNIT_KEY));
		this.decimalPlaces = settingsMgr.getInt(ApplicationSetting.DECIMAL_PLACES);
		this.wallThickness = settingsMgr.getFloat(ApplicationSetting.WALL_THICKNESS);
		this.snapToGrid = settingsMgr.getBoolean(ApplicationSetting.SNAP_TO_GRID);
		this.snapToAngle = settingsMgr.getBoolean(ApplicationSetting.SNAP_TO_ANGLE);
		this.showDemoMeasure = settingsMgr.getBoolean(ApplicationSetting.SHOW_DEMO_MEASURE);
		this.projectSortOrder = settingsMgr.getInt(ApplicationSetting.PROJECT_SORT_ORDER);
		this.measuresForSameParallelWallLength =
				settingsMgr.getBoolean(ApplicationSetting.MEASURES_FOR_PARALLEL_WALL);
	}

	/**
	 * Calls the new listener once at once so it can apply the current state; null or
	 * already-registered listeners are ignored and get no call.
	 */
	public void addOnSettingsChangedListener(OnSettingsChangedListener listener)
	{
		if (listener != null && !onSettingsChangedListeners.contains(listener))
		{
			onSettingsChangedListeners.add(listener);
			listener.onSettingsChanged(this);
		}
	}

	/**
	 * Splits the argument into its whole part (held in feet) and a remainder rounded to 32nds,
	 * then reduces the fraction. Example 5.5: feet 5, ibExact 16, gcd 16, giving "5″ 1/2". Example
	 * 0.0: "00″". Example 3.0: ibExact 0, so it stays "3″".
	 */
	public String fractionalInches(double inches)
	{
		int feet = (int)inches;
		inches -= feet;
		// A remainder above 31/32 rounds to a whole, for example 0.99 gives round(31.68) = 32,
		// which the branch below adds to the whole part: 2.99 gives "3″".
		int ibExact = (int) Math.round( inches * 32 );
		String inches_fraction;
		if (feet == 0)
			inches_fraction = "00″";
		else
			inches_fraction = String.format(Locale.US, "%d″", feet);
		if (ibExact % 32 == 0)
		{
			int inches_ = ibExact/32;
			if (inches_ != 0)
				inches_fraction = String.format(Locale.US, "%d″", feet + inches_);
		}
		else
		{
			// Reduces the fraction: 12/32 has gcd 4 and prints " 3/8".
			int gcd = BigInteger.valueOf(ibExact).gcd(BigInteger.valueOf(32)).intValue();
			inches_fraction += String.format(Locale.US, " %d/%d",(ibExact/gcd),(32/gcd));
		}
		return inches_fraction;
	}

	public String getConnectedDeviceName()
	{
		return connectedDeviceName;
	}

	public String getConnectedDeviceUuid()
	{
		return connectedDeviceUuid;
	}

	public int getDecimalPlaces()
	{
		return decimalPlaces;
	}

	/**
	 * Uses Locale.getDefault(), not getLocale(), so the separator can differ from the one the unit
	 * formatter prints.
	 */
	public char getDecimalSeparator()
	{
		if (decimalFormatSymbols == null)
		{
			Locale locale = Locale.getDefault();
			decimalFormatSymbols = new DecimalFormatSymbols(locale);
		}
		return decimalFormatSymbols.getDecimalSeparator();
	}

	public String getFormattedUnitValue(double valueInMillimeter, boolean appendUnit,
										boolean withFraction, boolean appendSquared)
	{

		return getFormattedUnitValue(valueInMillimeter, appendUnit, withFraction,
				unit, decimalPlaces, appendSquared);
	}

	/**
	 * With export settings, it uses their unit and decimal places and never the squared form;
	 * otherwise it uses the personal unit and precision.
	 */
	public String getFormattedUnitValue(double valueInMillimeter, boolean appendUnit,
										boolean withFraction, ExportSettings exportSettings)
	{

		if(exportSettings != null)
			return getFormattedUnitValue(valueInMillimeter, appendUnit, withFraction, exportSettings.getUnit(), exportSettings.getDecimalPlaces());
		return getFormattedUnitValue(valueInMillimeter, appendUnit, withFraction,
				unit, decimalPlaces, false);
	}

	public String getFormattedUnitValue(double valueInMillimeter, boolean appendUnit,
										boolean withFraction, Unit unit, int decimalPlaces)
	{

		return getFormattedUnitValue(valueInMillimeter, appendUnit, withFraction, unit, decimalPlaces, false);
	}

	/**
	 * Converts from millimetres, optionally applies the unit factor again for areas, then tries a
	 * fractional rendering before falling back to the shared NumberFormat, and finally appends the
	 * unit suffix unless a fractional rendering already carries its own marks.
	 */
	public String getFormattedUnitValue(double valueInMillimeter, boolean appendUnit,
										boolean withFraction, Unit unit, int decimalPlaces, boolean appendSquared)
	{
		double value = unit.fromMillimeter(valueInMillimeter);

		String s = null;

		if(appendSquared)
		{
			// Multiplies the converted value once more by the unit's factor, so an area passed in
			// square millimetres is scaled twice rather than once.
			value *= unit.getFactor();
		}

		// Only positive values get fractional output; zero and negatives, fractin values of 100000
		// or more and ftfractin values of 1000 or more go through the number formatter.
		if (withFraction && value > 0)
		{
			if(value < 100000 && unit == Unit.fractin)
			{
				s = fractionalInches(value);
				appendUnit = false;
			}
			else if(value < 1000 && unit == Unit.ftfractin)
			{
				// Example 5.25: feet 5 prints "5′"; the remainder 0.25 is rescaled from the
				// Unit.ft factor to the Unit.in factor before fractionalInches appends the inches.
				int feet = (int) value;
				double inches = (value - feet);
				s = String.format(Locale.US, "%d′",feet );
				inches = inches/Unit.ft.getFactor() * Unit.in.getFactor();
				s += fractionalInches(inches);
				if (s.length() == 0)
					s+="0′00″";
				appendUnit = false;
			}
		}

		if(s == null)
		{
			// This changes the shared formatter's precision to decimalPlaces, so export formatting
			// leaves it at the export precision until a later call resets it.
			NumberFormat formatter = getUnitFormatter(decimalPlaces);
			s = formatter.format(value);
		}


		if (appendUnit)
		{
			if(appendSquared)
			{
				// Unit.尺 gets its own character as the suffix, without the superscript two.
				if(unit.equals(Unit.尺))
				{
					s += " 尺";
				}
				else
				{
					s += String.format(" %s²", unit.getShortName(null));
				}
			}
			else
			{
				s += " " + unit.getShortName(null);
			}
		}
		return s;
	}

	/**
	 * Formats with the personal decimal places, but the static overload converts through
	 * unit.fromValue, not fromMillimeter.
	 */
	public String getFormattedUnitValue(double valueInToPersonalUnit, Unit unit,
			boolean appendUnit)
	{
		NumberFormat formatter = getUnitFormatter();
		return getFormattedUnitValue(valueInToPersonalUnit, unit, formatter, appendUnit);
	}

	public String getLanguageKey()
	{
		return languageKey;
	}

	public Locale getLocale()
	{
		AppLanguage appLanguage = AppLanguage.fromString(getLanguageKey());
		return appLanguage.getLocale();
	}

	public int getProjectSortOrder()
	{
		return projectSortOrder;
	}

	public Unit getUnit()
	{
		return unit;
	}

	public float getWallThickness()
	{
		return wallThickness;
	}

	public boolean isPresentationMode()
	{
		return presentationMode;
	}

	public boolean isResetBluetooth()
	{
		return resetBluetooth;
	}

	public boolean isSaveConnectedDevice()
	{
		return saveConnectedDevice;
	}

	public boolean isShowDemoMeasure()
	{
		return showDemoMeasure;
	}

	public boolean isSnapToAngle()
	{
		return snapToAngle;
	}

	public boolean isSnapToGrid()
	{
		return snapToGrid;
	}

	public boolean removeOnSettingsChangedListener(OnSettingsChangedListener listener)
	{
		return onSettingsChangedListeners.remove(listener);
	}

	/**
	 * Writes both values and notifies even when nothing changed; empty strings are how the
	 * constructor forgets the device.
	 */
	public void setConnectedDevice(String uuid, String name)
	{
		this.connectedDeviceUuid = uuid;
		this.connectedDeviceName = name;
		settingsMgr.putString(ApplicationSetting.CONNECTED_DEVICE_UUID, uuid);
		settingsMgr.putString(ApplicationSetting.CONNECTED_DEVICE_NAME, name);
		onSettingsChanged();
	}

	/**
	 * Only acts on a change. getUnitFormatter() reads the field just assigned, so the cached
	 * formatter (created first if absent) takes the new precision before listeners run.
	 */
	public void setDecimalPlaces(int decimalPlaces)
	{
		if (this.decimalPlaces != decimalPlaces)
		{
			this.decimalPlaces = decimalPlaces;
			setDecimalPlaces(getUnitFormatter(), decimalPlaces);
			settingsMgr.putInt(ApplicationSetting.DECIMAL_PLACES, this.decimalPlaces);
			onSettingsChanged();
		}
	}

	public void setLanguageKey(String languageKey)
	{
		// Dropping both caches makes the next formatting call rebuild them for the new language's
		// locale.
		this.unitFormatter = null;
		this.decimalFormatSymbols = null;
		this.languageKey = languageKey;
		settingsMgr.putString(ApplicationSetting.LANGUAGE_KEY, this.languageKey);
		onSettingsChanged();
	}

	public void setMeasuresForSameParallelWallLength(boolean measuresForSameParallelWallLength)
	{
		this.measuresForSameParallelWallLength = measuresForSameParallelWallLength;
		settingsMgr.putBoolean(ApplicationSetting.MEASURES_FOR_PARALLEL_WALL,
				this.measuresForSameParallelWallLength);
		onSettingsChanged();
	}

	public void setPresentationMode(boolean presentationMode)
	{
		this.presentationMode = presentationMode;
		settingsMgr.putBoolean(ApplicationSetting.PRESENTATION_MODE, this.presentationMode);
		onSettingsChanged();
	}

	public void setProjectSortOrder(int projectSortOrder)
	{
		this.projectSortOrder = projectSortOrder;
		settingsMgr.putInt(ApplicationSetting.PROJECT_SORT_ORDER, this.projectSortOrder);
		onSettingsChanged();
	}


	public void setResetBluetooth(boolean resetBluetooth)
	{
		this.resetBluetooth = resetBluetooth;
		settingsMgr.putBoolean(ApplicationSetting.RESET_BLUETOOTH, this.resetBluetooth);
		onSettingsChanged();
	}

	public void setSaveConnectedDevice(boolean saveConnectedDevice)
	{
		this.saveConnectedDevice = saveConnectedDevice;
		settingsMgr.putBoolean(ApplicationSetting.SAVE_CONNECTED_DEVICE, this.saveConnectedDevice);
		onSettingsChanged();
	}

	public void setShowDemoMeasure(boolean showDemoMeasure)
	{
		this.showDemoMeasure = showDemoMeasure;
		settingsMgr.putBoolean(ApplicationSetting.SHOW_DEMO_MEASURE, this.showDemoMeasure);
		onSettingsChanged();
	}

	public void setSnapToAngle(boolean snapToAngle)
	{
		this.snapToAngle = snapToAngle;
		settingsMgr.putBoolean(ApplicationSetting.SNAP_TO_ANGLE, this.snapToAngle);
		onSettingsChanged();
	}

	public void setSnapToGrid(boolean snapToGrid)
	{
		this.snapToGrid = snapToGrid;
		settingsMgr.putBoolean(ApplicationSetting.SNAP_TO_GRID, this.snapToGrid);
		onSettingsChanged();
	}

	public void setUnit(Unit unit)
	{
		// Persists unit.name(), so passing null while a unit is set throws NullPointerException
		// after the field has already been set to null.
		if (this.unit != unit)
		{
			this.unit = unit;
			settingsMgr.putString(ApplicationSetting.UNIT_KEY, this.unit.name());
			onSettingsChanged();
		}
	}

	public void setWallThickness(float wallThickness)
	{
		this.wallThickness = wallThickness;
		settingsMgr.putFloat(ApplicationSetting.WALL_THICKNESS, this.wallThickness);
		onSettingsChanged();
	}

	public boolean useMeasuresForSameParallelWallLength()
	{
		return measuresForSameParallelWallLength;
	}

	private NumberFormat getUnitFormatter()
	{
		return getUnitFormatter(decimalPlaces);
	}

	/**
	 * The formatter is created once with getLocale() and later only has its fraction digits
	 * adjusted; a locale change reaches it only through setLanguageKey nulling it.
	 */
	private NumberFormat getUnitFormatter(int decimalPlaces)
	{
		if (unitFormatter == null)
		{
			unitFormatter = createUnitFormatter(getLocale(), decimalPlaces);
		}
		else if (unitFormatter.getMaximumFractionDigits() != decimalPlaces)
		{
			setDecimalPlaces(unitFormatter, decimalPlaces);
		}
		return unitFormatter;
	}

	private void onSettingsChanged()
	{
		// Listeners must not add or remove listeners from inside the callback, since the ArrayList
		// iterator would throw ConcurrentModificationException.
		for (OnSettingsChangedListener l : onSettingsChangedListeners)
		{
			l.onSettingsChanged(this);
		}
	}
}
