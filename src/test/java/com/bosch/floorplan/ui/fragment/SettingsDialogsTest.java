/*
 * Exercises the main screen's action bar dialogs under Robolectric in a landscape tablet
 * configuration. Each test starts MainActivity or StartActivity, taps a bar button, and works the
 * dialog fragment it finds among the activity's added fragments. Small helpers wrap the common
 * steps and idle the main looper after each action. Settings tests read stored values back through
 * a fresh SettingsManagerImpl to show that they persist, and PDF tests seed a project, capture the
 * share intent, and count pages and images in the written file. The export-data, region, FAQ and
 * imprint tests check which dialog follows which, and what intent or page each one opens.
 */
package com.bosch.floorplan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;


import com.bosch.floorplan.HostSetup;
import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.app.Session;
import com.bosch.floorplan.enums.AppLanguage;
import com.bosch.floorplan.enums.Unit;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.PointModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.settings.impl.SettingsManagerImpl;
import com.bosch.floorplan.ui.activity.MainActivity;
import com.bosch.floorplan.ui.activity.StartActivity;
import com.bosch.floorplan.ui.pdf.impl.PdfRendererBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Settings, PDF export, data export, FAQ and imprint from the main screen's action bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsDialogsTest {

	/**
	 * Package name under which installCompanion registers a launcher, and which the launch intent
	 * is checked against.
	 */
	private static final String MM_APP = "com.bosch.measuringmaster";

	private static FloorPlanApp app() {
		return (FloorPlanApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper past the next frame, so dialogs lay out and spinners report selections. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Builds the activity through setup with the given intent, then idles so its first fragments
	 * settle before the test acts.
	 */
	private static MainActivity start(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	private static MainActivity start() {
		return start(new Intent(app(), MainActivity.class));
	}

	/**
	 * Saves a project with two plans: the first gets two walls only when walled is true and the
	 * second never has any, which lets the export tests tell which plans produce pages.
	 */
	private static void seedProject(String name, boolean walled) {
		IProjectManager mgr = app().getProjectManager();
		ProjectModel project = mgr.createProjectWithName(name);
		PlanModel plan = PlanModel.newInstance("Ground floor");
		if (walled) {
			// 4000 by 3000 in the same millimetre units as the 200 thickness, so 4 m along the top
			// and 3 m down.
			addTwoWalls(plan, 4000, 3000);
		}
		project.addPlan(plan);
		project.addPlan(PlanModel.newInstance("Attic"));
		mgr.saveProject(project);
	}

	/** Two 20 cm walls meeting at a right angle: along the top, then down the right side. */
	private static void addTwoWalls(PlanModel plan, float width, float height) {
		PointModel a = plan.createPointWithPosition(new CGPoint(0, 0));
		PointModel b = plan.createPointWithPosition(new CGPoint(width, 0));
		PointModel c = plan.createPointWithPosition(new CGPoint(width, height));
		plan.addWall(plan.createWallWithStartPoint(a, b, false, WallModel.getDefaultWallColor(), 200));
		plan.addWall(plan.createWallWithStartPoint(b, c, false, WallModel.getDefaultWallColor(), 200));
		// Run once both walls exist, since the corners depend on the two walls meeting at b.
		plan.calculateAllWallCorners();
	}

	/** Clicks an action bar button and returns the dialog fragment of the given type that is shown. */
	private static <T extends Fragment> T tap(MainActivity main, int navId, Class<T> type) {
		// The bar buttons live in the action bar's custom view, not in the activity layout.
		main.getActionBar().getCustomView().findViewById(navId).performClick();
		idle();
		return shown(main, type);
	}

	/**
	 * Returns the first added fragment of the type, or null; the isAdded check lets tests assert
	 * that a dialog has closed.
	 */
	private static <T extends Fragment> T shown(Activity main, Class<T> type) {
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (type.isInstance(fragment) && fragment.isAdded()) {
				return type.cast(fragment);
			}
		}
		return null;
	}

	private static <T extends View> T view(DialogFragment dialog, int id) {
		return dialog.getDialog().findViewById(id);
	}

	private static void click(DialogFragment dialog, int id) {
		view(dialog, id).performClick();
		idle();
	}

	/**
	 * Matches items with equals, so callers pass the adapter's own item type: a Unit constant for
	 * units, or a String such as "2" for decimals. An item that is not offered fails with an
	 * AssertionError instead of silently leaving the selection unchanged.
	 */
	private static void select(DialogFragment dialog, int spinnerId, Object item) {
		Spinner spinner = view(dialog, spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(item)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	/**
	 * Only the wall thickness field is ever typed into.
	 */
	private static void type(DialogFragment dialog, String text) {
		((EditText) view(dialog, R.id.edittext_wall_thickness)).setText(text);
		idle();
	}

	private static String text(DialogFragment dialog, int id) {
		return ((TextView) view(dialog, id)).getText().toString();
	}

	@Test
	public void unitDecimalsThicknessAndSnapSurviveRestart() {
		MainActivity main = start();
		SettingsDialogFragment settings = tap(main, R.id.btn_nav_settings, SettingsDialogFragment.class);
		// 15 typed in centimetres is saved as 150, since the stored thickness is in millimetres.
		select(settings, R.id.spinner_unit, Unit.cm);
		type(settings, "15");
		click(settings, R.id.button_save);
		assertFalse(settings.isAdded());

		settings = tap(main, R.id.btn_nav_settings, SettingsDialogFragment.class);
		// Reopened in cm, the stored 150 reads back as 15.
		assertEquals("15", text(settings, R.id.edittext_wall_thickness));
		select(settings, R.id.spinner_unit, Unit.in);
		select(settings, R.id.spinner_decimal, "2");
		// A click toggles the switch, so it is clicked only when it is off, leaving it on.
		boolean snap = ((Switch) view(settings, R.id.switch_snap_to_grid)).isChecked();
		if (!snap) {
			click(settings, R.id.switch_snap_to_grid);
		}
		click(settings, R.id.button_save);

		// A new manager instance reads from storage, which shows the values were persisted and not
		// only held in memory.
		AppSettings stored = SettingsManagerImpl.newInstance(app()).getAppSettings();
		assertEquals(Unit.in, stored.getUnit());
		assertEquals(2, stored.getDecimalPlaces());
		// Still 150 after switching to inches, because only the display unit changed.
		assertEquals(150f, stored.getWallThickness(), 0.01f);
		assertTrue(stored.isSnapToGrid());
		// the app's own settings format lengths in the new unit, as popovers and the ruler read them
		assertEquals("5.91 in", app().getSettingsManager().getAppSettings().getFormattedUnitValue(150, true, false, false));

		// A second MainActivity restores the spinners and shows 150 mm in inches at full
		// precision: 150 / 25.4 = 5.90551. The formatted value above is rounded to the 2 chosen
		// decimals, giving 5.91.
		settings = tap(start(), R.id.btn_nav_settings, SettingsDialogFragment.class);
		assertEquals(Unit.in, ((Spinner) view(settings, R.id.spinner_unit)).getSelectedItem());
		assertEquals("2", ((Spinner) view(settings, R.id.spinner_decimal)).getSelectedItem());
		assertEquals("5.90551", text(settings, R.id.edittext_wall_thickness));
		assertEquals("in", text(settings, R.id.hint_wall_thickness));
		assertTrue(((Switch) view(settings, R.id.switch_snap_to_grid)).isChecked());
	}

	@Test
	public void languageIsStoredAndScreenRelaunchedInIt() {
		MainActivity main = start();
		SettingsDialogFragment settings = tap(main, R.id.btn_nav_settings, SettingsDialogFragment.class);
		select(settings, R.id.spinner_language, AppLanguage.GERMAN);
		click(settings, R.id.button_save);

		// Stored as the enum constant's name.
		assertEquals("GERMAN", SettingsManagerImpl.newInstance(app()).getAppSettings().getLanguageKey());
		// Saving a new language finishes this screen and starts it again; starting from that
		// relaunch intent brings up the German locale.
		assertTrue(main.isFinishing());
		Intent relaunch = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		MainActivity again = start(relaunch);
		assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void typedThicknessKeepsItsUnitWhenTheUnitChanges() {
		MainActivity main = start();
		SettingsDialogFragment settings = tap(main, R.id.btn_nav_settings, SettingsDialogFragment.class);
		select(settings, R.id.spinner_unit, Unit.mm);
		type(settings, "150");
		select(settings, R.id.spinner_unit, Unit.cm);
		// Changing the unit converts the typed 150 mm for display, 150 / 10 = 15, and saving
		// stores the same 150.
		assertEquals("15", text(settings, R.id.edittext_wall_thickness));
		click(settings, R.id.button_save);
		assertEquals(150f, app().getSettingsManager().getAppSettings().getWallThickness(), 0.01f);
	}

	@Test
	public void dialogsOpenWhenTheScreenIsRecreatedCloseWithoutACrash() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		tap(controller.get(), R.id.btn_nav_settings, SettingsDialogFragment.class);
		// Recreating tears the activity down, and the settings dialog is expected not to come back
		// on the new instance.
		controller.recreate();
		idle();
		assertNull(shown(controller.get(), SettingsDialogFragment.class));
	}

	@Test
	public void thicknessOutOfRangeIsClampedTo10To1000Mm() {
		MainActivity main = start();
		SettingsDialogFragment settings = tap(main, R.id.btn_nav_settings, SettingsDialogFragment.class);
		select(settings, R.id.spinner_unit, Unit.mm);
		// 2000 mm is above the 1000 mm maximum, so it saves as 1000.
		type(settings, "2000");
		click(settings, R.id.button_save);
		assertEquals(1000f, app().getSettingsManager().getAppSettings().getWallThickness(), 0.01f);

		settings = tap(main, R.id.btn_nav_settings, SettingsDialogFragment.class);
		// The unit stays mm from the previous save, so 5 means 5 mm, below the 10 mm minimum, and
		// it saves as 10.
		type(settings, "5");
		click(settings, R.id.button_save);
		assertEquals(10f, app().getSettingsManager().getAppSettings().getWallThickness(), 0.01f);
	}

	@Test
	public void connectOpensManualConnectionDialog() {
		MainActivity main = start();
		SettingsDialogFragment settings = tap(main, R.id.btn_nav_settings, SettingsDialogFragment.class);
		click(settings, R.id.button_connect);
		// Connect closes the settings dialog before the connection dialog opens.
		assertFalse(settings.isAdded());
		ConnectionDialogFragment connection = shown(main, ConnectionDialogFragment.class);
		assertNotNull(connection);
		assertEquals(main.getString(R.string.cancel), text(connection, R.id.button_cancel));
	}

	/**
	 * Share, options, Export. Robolectric cannot run android.graphics.pdf.PdfDocument (its native
	 * document is never created, so startPage throws "document is closed!"), so the click runs with
	 * SDK_INT 18 and PdfRendererFactory takes its PDFjet branch, PdfRendererBitmap.
	 */
	private static Intent exportPdf(MainActivity main) throws Exception {
		ExportDialogFragment export = tap(main, R.id.btn_nav_share, ExportDialogFragment.class);
		// Both choices made here are asserted afterwards to have landed in the export settings.
		select(export, R.id.spinner_unit, Unit.cm);
		((CheckBox) view(export, R.id.check_self_measured)).setChecked(false);
		// SDK_INT is restored in finally, so a failing click cannot leave 18 in place for the rest
		// of the test.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		try {
			click(export, R.id.button_export);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertFalse(export.isAdded());
		assertEquals(Unit.cm, app().getSettingsManager().getExportSettings().getUnit());
		assertFalse(app().getSettingsManager().getExportSettings().isExportOnlySelfMeasured());
		// Waits for the share intent for at most 600 × 50 ms, about 30 s, idling between sleeps so
		// the export's main-thread steps can run.
		for (int i = 0; i < 600 && shadowOf(main).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Puts Pictures under the storage root, as on a device (Robolectric keeps them apart), and
	 * drops FileProvider's static roots, which outlive the test that made them in the sandbox.
	 */
	private static File pictures() {
		HostSetup.resetFileProvider();
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Created so the export has a directory to write into.
		pictures.mkdirs();
		return pictures;
	}

	/**
	 * Matches page objects only: the [^s] excludes the page tree entry /Type /Pages, which would
	 * otherwise add one to the count.
	 */
	private static final String PAGE = "/Type\\s*/Page[^s]";
	/** PDFjet embeds each page's saved JPEG as one image; a page whose JPEG is missing stays blank. */
	private static final String IMAGE = "/Subtype\\s*/Image";

	private static int count(File pdf, String regex) throws Exception {
		// ISO-8859-1 maps every byte to exactly one char, so binary streams in the PDF decode
		// without errors and the regexes see the raw keywords.
		Matcher found = Pattern.compile(regex).matcher(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1));
		int count = 0;
		while (found.find()) {
			count++;
		}
		return count;
	}

	@Test
	public void exportWritesProjectPageAndWalledPlanPagesAndSharesIt() throws Exception {
		File pictures = pictures();
		// Seeds a project whose ground floor has walls and whose attic has none.
		seedProject("Alpha", true);
		Intent send = exportPdf(start());

		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals("Alpha", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file is shared through the app's FileProvider under the external root, which is why
		// pictures() puts Pictures beneath it.
		assertEquals("content://com.bosch.floorplan.fileprovider/ext/Pictures/FloorPlanExport.pdf", uri.toString());
		File pdf = new File(pictures, "FloorPlanExport.pdf");
		// Two pages: one for the project and one for the walled ground floor, since the wall-less
		// attic adds none; each page carries one image.
		assertEquals(2, count(pdf, PAGE));
		assertEquals(2, count(pdf, IMAGE));
		// Reading through the content resolver shows the URI resolves to a stream of the same
		// length as the written file.
		try (InputStream shared = app().getContentResolver().openInputStream(uri)) {
			assertEquals(pdf.length(), shared.readAllBytes().length);
		}
	}

	@Test
	public void projectWithoutWalledPlanGivesProjectPageAlone() throws Exception {
		File pictures = pictures();
		seedProject("Bare", false);
		assertEquals(Intent.ACTION_SEND, exportPdf(start()).getAction());
		// With only wall-less plans, just the project page is written.
		assertEquals(1, count(new File(pictures, "FloorPlanExport.pdf"), PAGE));
	}

	@Test
	public void largePlanPageLabelsItsScaleBarSegmentsAt1To200() {
		pictures();
		final Canvas[] page = new Canvas[1];
		// The subclass keeps the canvas of the page it creates, so the drawn text can be inspected
		// after rendering.
		PdfRendererBitmap renderer = new PdfRendererBitmap(app()) {
			@Override
			protected Canvas createPdfPage(int width, int height, int pageIndex) {
				return page[0] = super.createPdfPage(width, height, pageIndex);
			}
		};
		PlanModel plan = PlanModel.newInstance("Hall");
		// A 40 m by 30 m plan, ten times the size of the seeded one, which the assertions expect
		// to be drawn at 1:200.
		addTwoWalls(plan, 40000, 30000);
		assertTrue(renderer.addPlanPage(plan, app().getSettingsManager().getExportSettings(), 1f));
		renderer.close();

		// The header's ratio is followed by the bar's label, drawn at 100 units per page mm.
		ShadowCanvas canvas = shadowOf(page[0]);
		int i = 0;
		while (!canvas.getDrawnTextEvent(i).text.startsWith("1 : 200")) i++;
		ShadowCanvas.TextHistoryEvent label = canvas.getDrawnTextEvent(i + 1);
		assertEquals("2m", label.text);
		// Each of the three segments is 10 mm (2 m at 1:200); the label sits on the middle one.
		float x = label.x / 100;
		// The middle segment spans 10 to 20 mm, because at 1:200, 2 m is 2000 / 200 = 10 mm per
		// segment. A label x of 1500 units, for example, gives 15 mm and passes.
		assertTrue(x + " mm", x > 10 && x < 20);
	}

	/** Makes the companion app look installed, with a launcher activity. */
	private static void installCompanion() {
		// Both an activity and a MAIN/LAUNCHER filter are registered, so the package manager can
		// resolve a launch intent for the package.
		ComponentName launcher = new ComponentName(MM_APP, MM_APP + ".Main");
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	private static <T extends DialogFragment> T exportData(MainActivity main, Class<T> type) {
		// Export data is reached through the settings dialog; this returns null when the click
		// shows no dialog of the given type.
		click(tap(main, R.id.btn_nav_settings, SettingsDialogFragment.class), R.id.button_export_data);
		return shown(main, type);
	}

	/**
	 * Starts a fresh StartActivity past its splash delay and returns the fragment tagged with the
	 * type's name, or null.
	 */
	private static Fragment atStart(Class<?> type) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.DELAY_NEXT_FRAGMENT));
		return start.getFragmentManager().findFragmentByTag(type.getName());
	}

	@Test
	public void installedCompanionIsLaunchedAndDontExportKeepsItAway14Days() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		installCompanion();
		seedProject("Alpha", true);
		MainActivity main = start();
		ExportDataDialogFragment dialog = exportData(main, ExportDataDialogFragment.class);
		assertEquals(View.VISIBLE, view(dialog, R.id.button_export).getVisibility());
		// With the companion installed, the dialog offers export and its message names the
		// companion app.
		assertTrue(text(dialog, R.id.txt_view_export_msg).contains("Measuring Master"));
		click(dialog, R.id.button_export);
		assertEquals(MM_APP, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

		long before = System.currentTimeMillis();
		// Choosing not to export stores the current time as the start of the period in which the
		// offer stays hidden.
		click(exportData(main, ExportDataDialogFragment.class), R.id.button_dont_export);
		long stored = Session.getSession().getDontShowDialogStatus(app());
		assertTrue(stored >= before && stored <= System.currentTimeMillis());
		// the next start goes straight to the connection step; after 14 days the offer is back
		assertNull(atStart(ExportDataDialogFragment.class));
		// Backdating by 15 days, 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms, puts the choice past
		// the 14-day window, so start shows the offer again.
		Session.getSession().setDontShowDialogStatus(app(), stored - 15L * 24 * 60 * 60 * 1000);
		assertNotNull(atStart(ExportDataDialogFragment.class));
	}

	@Test
	public void withoutCompanionInfoLeadsToRegionChoiceAndItsStorePage() {
		seedProject("Alpha", true);
		MainActivity main = start();
		// Without the companion, export data shows the info dialog instead of the export dialog.
		ExportDataDialogInfoFragment info = exportData(main, ExportDataDialogInfoFragment.class);
		assertTrue(text(info, R.id.export_info_msg_text).startsWith(main.getString(R.string.important_information_msg1)));
		click(info, R.id.select_region);
		assertFalse(info.isAdded());

		SelectRegionDialogFragment regions = shown(main, SelectRegionDialogFragment.class);
		click(regions, R.id.info_popup);
		RegionInfoDialogFragment regionInfo = shown(main, RegionInfoDialogFragment.class);
		// The info popup shows the info_united_states text.
		assertEquals(main.getString(R.string.info_united_states), text(regionInfo, R.id.info));
		// Picking the second region opens its store page and closes the region dialog.
		click(regions, R.id.region2);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.bosch.boschmeasureon", store.getDataString());
		assertFalse(regions.isAdded());
	}

	@Test
	public void regionChoiceAtStartLeadsOnToOneConnectionDialog() {
		seedProject("Alpha", true);
		// With a saved project and no companion, start shows the info dialog first.
		DialogFragment info = (DialogFragment) atStart(ExportDataDialogInfoFragment.class);
		Activity start = info.getActivity();
		click(info, R.id.select_region);
		idle();
		click(shown(start, SelectRegionDialogFragment.class), R.id.button_txt_region_cancel);
		idle();
		// Counts the added connection dialogs, since cancelling the region choice must lead on to
		// exactly one and not a duplicate.
		long connectionDialogs = start.getFragmentManager().getFragments().stream()
				.filter(fragment -> fragment instanceof ConnectionDialogFragment && fragment.isAdded()).count();
		assertEquals(1, connectionDialogs);
	}

	@Test
	public void withoutProjectNothingToExport() {
		MainActivity main = start();
		// With no saved project, export data shows a toast and no info dialog.
		assertNull(exportData(main, ExportDataDialogInfoFragment.class));
		assertEquals(main.getString(R.string.no_data_export), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void faqFallsBackToEnglishPageAndCloses() {
		// German is stored before start, yet the loaded FAQ page has the English heading, so the
		// English page is the fallback.
		app().getSettingsManager().getAppSettings().setLanguageKey(AppLanguage.GERMAN.name());
		MainActivity main = start();
		FaqFragmentDialog faq = tap(main, R.id.btn_nav_faq, FaqFragmentDialog.class);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view(faq, R.id.web_view)).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/faq/", page.baseUrl);
		assertTrue(page.data.contains("<h1>Frequently asked questions</h1>"));
		click(faq, R.id.icon_close);
		assertFalse(faq.isAdded());
	}

	@Test
	public void imprintShowsItsPageAndCloses() throws Exception {
		MainActivity main = start();
		ImprintFragmentDialog imprint = tap(main, R.id.icon_nav_info, ImprintFragmentDialog.class);
		assertEquals("file:///android_asset/imprint.html", shadowOf((WebView) view(imprint, R.id.web_view)).getLastLoadedUrl());
		// Opening the asset checks that the loaded URL points at a file that exists in the assets.
		main.getAssets().open("imprint.html").close();
		click(imprint, R.id.icon_close);
		assertFalse(imprint.isAdded());
	}
}
