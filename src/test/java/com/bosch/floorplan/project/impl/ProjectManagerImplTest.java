/*
 * Checks that the project manager writes a project as projects/<id>/project.json, with one
 * plans/<id>/plan.json per plan, under the app's folder in external storage. It also checks that a
 * manager built afresh with newInstance reads the project back from those files. Each read uses a
 * fresh manager, so the result cannot come from the first manager's memory. Other tests cover
 * deleting plans and projects, dates saved under one locale and read under another, and files that
 * are missing or not valid JSON.
 */
package com.bosch.floorplan.project.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.PlanObjectType;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.NoteTodoModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.PointModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.project.IProjectManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProjectManagerImplTest {

	/**
	 * Captured when JUnit creates the test instance, which it does for each test, so restoreLocale
	 * puts back the locale that was in force before the test changed it.
	 */
	private final Locale defaultLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(defaultLocale);
	}

	private static FloorPlanApp app() {
		return (FloorPlanApp) RuntimeEnvironment.getApplication();
	}

	private static File dataDir() {
		// The folder the manager's files are expected under; the paths below are built from it to
		// check the files directly.
		return new File(Environment.getExternalStorageDirectory(), "GLM floor plan");
	}

	/** Draws walls through the points the way the plan editor ends a drawing: add, then corners. */
	private static void drawWalls(PlanModel plan, float thickness, float... xy) {
		PointModel first = plan.createPointWithPosition(new CGPoint(xy[0], xy[1]));
		PointModel last = first;
		for (int i = 2; i < xy.length; i += 2) {
			CGPoint p = new CGPoint(xy[i], xy[i + 1]);
			// Reusing the first point when the outline returns to it makes the last wall close the
			// ring on that same point.
			PointModel next = p.equals(first.getPosition()) ? first : plan.createPointWithPosition(p);
			plan.addWall(plan.createWallWithStartPoint(last, next, false, WallModel.getDefaultWallColor(), thickness));
			last = next;
		}
		plan.calculateAllWallCorners();
	}

	@Test
	public void storesProjectWithPlansAndLoadsThemInAFreshManager() {
		IProjectManager manager = app().getProjectManager();
		ProjectModel project = manager.createProjectWithName("House");
		PlanModel ground = PlanModel.newInstance("Ground floor");
		PlanModel upper = PlanModel.newInstance("Upper floor");
		project.addPlan(ground);
		project.addPlan(upper);

		// A closed 4000 × 3000 rectangle of four walls; their lengths sum to 2 × (4000 + 3000) =
		// 14000, which is checked after loading.
		drawWalls(ground, 200, 0, 0, 4000, 0, 4000, 3000, 0, 3000, 0, 0);
		NoteModel note = ground.createNoteAtPosition(new CGPoint(2000, 1500), NoteType.Todos);
		note.addTodo(new NoteTodoModel("Paint the wall"));
		ground.addNote(note);
		ground.addPlanObject(ground.createPlanObjectAtPosition(new CGPoint(1000, 1000), PlanObjectType.Stairs));
		ground.addMeasureLine(ground.createMeasureLineWithStartPoint(new CGPoint(0, 500), new CGPoint(4000, 500)));
		drawWalls(upper, 300, 0, 0, 5000, 0);
		manager.saveProject(project);

		File projectDir = new File(dataDir(), "projects/" + project.getIdentifier());
		File groundDir = new File(projectDir, "plans/" + ground.getIdentifier());
		File upperDir = new File(projectDir, "plans/" + upper.getIdentifier());
		assertTrue(new File(projectDir, "project.json").isFile());
		assertTrue(new File(groundDir, "plan.json").isFile());
		assertTrue(new File(upperDir, "plan.json").isFile());

		// Built from the files alone, so every value asserted below has gone through saving and
		// loading.
		IProjectManager fresh = ProjectManagerImpl.newInstance(app());
		assertEquals(1, fresh.getProjects().size());
		ProjectModel loaded = fresh.getProjectById(project.getIdentifier(), 1f);
		assertEquals("House", loaded.getName());
		assertEquals(2, loaded.getPlans().size());

		PlanModel loadedGround = loaded.getPlanById(ground.getIdentifier());
		assertEquals("Ground floor", loadedGround.getName());
		assertEquals(4, loadedGround.getAllWalls().size());
		double lengths = 0;
		for (WallModel wall : loadedGround.getAllWalls()) {
			lengths += wall.getWallLength();
			assertEquals(200, wall.getWallThickness(), 1e-6);
		}
		assertEquals(14000, lengths, 1e-3);
		assertEquals(1, loadedGround.getAllNotes().size());
		assertEquals("Paint the wall", loadedGround.getAllNotes().get(0).getTodos().get(0).getText());
		// The one to-do is not marked done, so it also counts among the open to-dos.
		assertEquals(1, loadedGround.getAllOpenTodos().size());
		assertEquals(PlanObjectType.Stairs, loadedGround.getAllPlanObjects().get(0).getPlanObjectType());
		assertEquals(1, loadedGround.getAllMeasureLines().size());
		assertEquals(new CGPoint(4000, 500), loadedGround.getAllMeasureLines().get(0).getEndPoint());

		PlanModel loadedUpper = loaded.getPlanById(upper.getIdentifier());
		assertEquals(1, loadedUpper.getAllWalls().size());
		assertEquals(5000, loadedUpper.getAllWalls().get(0).getWallLength(), 1e-3);
		assertEquals(300, loadedUpper.getAllWalls().get(0).getWallThickness(), 1e-6);

		// Deleting the upper plan must remove only its folder; the ground plan's folder stays.
		assertTrue(fresh.deletePlan(loaded, loadedUpper));
		assertFalse(upperDir.exists());
		assertTrue(groundDir.exists());
		assertTrue(fresh.deleteProject(loaded));
		assertFalse(projectDir.exists());
		// Once the project is deleted, a manager built anew finds nothing to load.
		assertEquals(0, ProjectManagerImpl.newInstance(app()).getProjects().size());
	}

	/** Dates are written in one fixed form, so files read back the same whatever the language. */
	@Test
	public void datesRoundTripInNonLatinLocales() {
		// Saves under one locale and loads under another, so a date written in a locale-dependent
		// form would not read back as the same instant.
		Locale.setDefault(new Locale("th", "TH"));
		IProjectManager manager = app().getProjectManager();
		ProjectModel project = manager.createProjectWithName("บ้าน");
		PlanModel plan = PlanModel.newInstance("ชั้นหนึ่ง");
		project.addPlan(plan);
		manager.saveProject(project);

		Locale.setDefault(new Locale("ar", "EG"));
		ProjectModel loaded = ProjectManagerImpl.newInstance(app()).getProjectById(project.getIdentifier(), 1f);
		// Date equality compares milliseconds, so project and plan dates must come back exactly as
		// saved.
		assertEquals(project.getCreatedDate(), loaded.getCreatedDate());
		assertEquals(plan.getCreatedDate(), loaded.getPlans().get(0).getCreatedDate());
		assertEquals(plan.getModifiedDate(), loaded.getPlans().get(0).getModifiedDate());
	}

	/** A project folder whose project.json is missing or broken is skipped; so is a plan whose file is. */
	@Test
	public void missingOrCorruptJsonFilesAreSkipped() throws Exception {
		IProjectManager manager = app().getProjectManager();
		ProjectModel project = manager.createProjectWithName("Kept");
		PlanModel good = PlanModel.newInstance("Good");
		PlanModel broken = PlanModel.newInstance("Broken");
		PlanModel gone = PlanModel.newInstance("Gone");
		project.addPlan(good);
		project.addPlan(broken);
		project.addPlan(gone);
		manager.saveProject(project);

		File projectDir = new File(dataDir(), "projects/" + project.getIdentifier());
		// Sets up four bad cases: cut-off JSON for one plan, no file for another, a project folder
		// holding text that is not JSON, and an empty project folder with no project.json.
		write(new File(projectDir, "plans/" + broken.getIdentifier() + "/plan.json"), "{\"identifier\": ");
		assertTrue(new File(projectDir, "plans/" + gone.getIdentifier() + "/plan.json").delete());
		write(new File(dataDir(), "projects/corrupt/project.json"), "not json");
		assertTrue(new File(dataDir(), "projects/empty").mkdirs());

		IProjectManager fresh = ProjectManagerImpl.newInstance(app());
		// Only the intact project is listed; the corrupt and empty folders do not make the load
		// fail.
		assertEquals(1, fresh.getProjects().size());
		ProjectModel loaded = fresh.getProjectById(project.getIdentifier(), 1f);
		assertNotNull(loaded);
		// Of the three plans, only Good, whose file was left as saved, is loaded.
		assertEquals(1, loaded.getPlans().size());
		assertEquals("Good", loaded.getPlans().get(0).getName());
	}

	private static void write(File file, String text) throws Exception {
		// The corrupt project folder does not exist yet, so its parent folders are made before
		// writing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
