/*
 * Checks the settings manager's defaults on an empty store, and that app and export settings
 * written through one manager are read back by another from newInstance. It also checks one
 * inch-fraction formatting case.
 */
package com.bosch.floorplan.settings.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.Unit;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.settings.ExportSettings;
import com.bosch.floorplan.settings.ISettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerImplTest {

	private static FloorPlanApp app() {
		return (FloorPlanApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void defaultsWhenNothingIsStored() {
		// Robolectric gives each test a fresh application, so nothing written by the other tests
		// is stored here.
		AppSettings settings = app().getSettingsManager().getAppSettings();
		assertEquals(Unit.cm, settings.getUnit());
		assertEquals(1, settings.getDecimalPlaces());
		assertEquals(200f, settings.getWallThickness(), 0f);
		assertFalse(settings.isSnapToGrid());
		assertTrue(settings.isSnapToAngle());
		assertEquals(ProjectModel.SORT_BY_NAME, settings.getProjectSortOrder());
		assertEquals("", settings.getConnectedDeviceName());
		assertEquals(Unit.m, app().getSettingsManager().getExportSettings().getUnit());
	}

	@Test
	public void settingsWrittenAreReadBackByANewInstance() {
		ISettingsManager manager = app().getSettingsManager();
		AppSettings settings = manager.getAppSettings();
		// getAppSettings returns the same object each time, so the setters below change the
		// manager's own settings object.
		assertSame(settings, manager.getAppSettings());
		settings.setUnit(Unit.in);
		settings.setDecimalPlaces(3);
		settings.setWallThickness(115f);
		settings.setSnapToGrid(true);
		settings.setSnapToAngle(false);
		settings.setProjectSortOrder(-ProjectModel.SORT_BY_MODIFIED);
		// The device is stored as an identifier and a name, which are read back through separate
		// getters.
		settings.setConnectedDevice("00:11:22:33:44:55", "Meter 1");
		ExportSettings export = manager.getExportSettings();
		export.setUnit(Unit.ft);
		export.setExportNotes(false);
		// Export settings are written by an explicit store call; the app settings above are
		// expected back by the new manager without one.
		export.store();

		// A separate instance reads only what was written, so each assertion below checks
		// persistence, including the negative sort order.
		ISettingsManager reopened = SettingsManagerImpl.newInstance(app());
		AppSettings read = reopened.getAppSettings();
		assertEquals(Unit.in, read.getUnit());
		assertEquals(3, read.getDecimalPlaces());
		assertEquals(115f, read.getWallThickness(), 0f);
		assertTrue(read.isSnapToGrid());
		assertFalse(read.isSnapToAngle());
		assertEquals(-ProjectModel.SORT_BY_MODIFIED, read.getProjectSortOrder());
		assertEquals("00:11:22:33:44:55", read.getConnectedDeviceUuid());
		assertEquals("Meter 1", read.getConnectedDeviceName());
		assertEquals(Unit.ft, reopened.getExportSettings().getUnit());
		assertFalse(reopened.getExportSettings().isExportNotes());
	}

	@Test
	public void aFractionRoundingUpToAWholeInchShowsTheNextInch() {
		AppSettings settings = app().getSettingsManager().getAppSettings();
		// 152.2 mm is 5.992 in; the remainder rounds to 32/32, a whole inch.
		assertEquals("6″", settings.getFormattedUnitValue(152.2, true, true, Unit.fractin, 2));
	}
}
