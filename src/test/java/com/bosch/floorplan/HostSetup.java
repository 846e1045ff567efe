package com.bosch.floorplan;

import androidx.core.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Host part shared by the tests. Robolectric gives each test a new storage folder, while
 * FileProvider keeps the roots it resolved first in a static cache, as a device may since its
 * folders never move; the cache is emptied so the provider sees this test's folders.
 */
public final class HostSetup {

	private HostSetup() {
	}

	public static void resetFileProvider() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}
}
