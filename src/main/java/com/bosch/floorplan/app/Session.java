/*
 * Process-wide singleton that reads and writes one long value under a fixed key in the default
 * shared preferences of the given context.
 */
package com.bosch.floorplan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Session {
	private static final String KEY_DIALOG_EXPORT_DATA = "DIALOG_EXPORT_DATA";

	private static Session mSession = null;

	public static Session getSession() {
		if (mSession == null) {
			synchronized (Session.class) {
				if (mSession == null) {
					mSession = new Session();
				}
			}
		}
		return mSession;
	}

	public long getDontShowDialogStatus(Context context) {
		final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when nothing has been stored under the key yet.
		return appPreferences.getLong(KEY_DIALOG_EXPORT_DATA, 0);
	}

	public void setDontShowDialogStatus(Context context, long dialogDate) {
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = appPreferences.edit();
		editor.putLong(KEY_DIALOG_EXPORT_DATA, dialogDate);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following get sees the new value.
		editor.apply();
	}

}
