/*
 * Sorts three projects with ProjectModel's comparator for each sort order and compares the joined
 * names; a negated order constant must reverse the direction.
 */
package com.bosch.floorplan.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectModelTest {

	private static ProjectModel project(String name, long created, long modified) {
		ProjectModel project = ProjectModel.newInstance(name);
		project.setCreatedDate(new Date(created));
		project.setModifiedDate(new Date(modified));
		return project;
	}

	/**
	 * Sorts a copy so each call starts from the same B, C, A order, and joins the names into one
	 * string such as "ABC" for a compact assertion.
	 */
	private static String sorted(List<ProjectModel> projects, int sortOrder) {
		List<ProjectModel> copy = new ArrayList<>(projects);
		Collections.sort(copy, ProjectModel.getComparator(sortOrder));
		StringBuilder names = new StringBuilder();
		for (ProjectModel p : copy) {
			names.append(p.getName());
		}
		return names.toString();
	}

	@Test
	public void comparatorSortsByNameCreatedAndModifiedBothWays() {
		List<ProjectModel> projects = Arrays.asList(
				project("B", 3000, 1000),
				project("C", 1000, 2000),
				project("A", 2000, 3000));

		assertEquals("ABC", sorted(projects, ProjectModel.SORT_BY_NAME));
		assertEquals("CBA", sorted(projects, -ProjectModel.SORT_BY_NAME));
		// Created dates are C 1000, A 2000, B 3000, giving CAB ascending; modified dates are B
		// 1000, C 2000, A 3000, giving BCA.
		assertEquals("CAB", sorted(projects, ProjectModel.SORT_BY_CREATED));
		assertEquals("BAC", sorted(projects, -ProjectModel.SORT_BY_CREATED));
		assertEquals("BCA", sorted(projects, ProjectModel.SORT_BY_MODIFIED));
		assertEquals("ACB", sorted(projects, -ProjectModel.SORT_BY_MODIFIED));
	}
}
