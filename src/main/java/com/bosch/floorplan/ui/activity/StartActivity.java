/*
 * Shows a splash fragment and after a delay replaces it with the connect fragment, while moving
 * older app data to a folder on external storage on each create and start. The first flag lets
 * only the first call to startNextFragmentDelayed schedule the switch. A back press cancels the
 * pending switch, and a switch that finds the activity destroyed resets the flags so that a later
 * start can schedule again.
 */
package com.bosch.floorplan.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.fragment.ConnectFragment;
import com.bosch.floorplan.ui.fragment.SplashFragment;
import com.bosch.floorplan.ui.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The start activity shows at first a splash fragment, followed by the connect fragment.
 */
public class StartActivity extends AbstractBaseActivity {
    /**
     * Time delay used for starting next fragment.
     */
    public static final int DELAY_NEXT_FRAGMENT = 3000;

    /**
     * True until startNextFragmentDelayed has been called once, or again after a switch found the
     * activity destroyed.
     */
    private boolean first = true;
    private boolean isBackButtonPressed;

    private Fragment fragment;
    private boolean activityDestroyed;

    @Override
    public void onBackPressed() {
        // Read by the pending switch, so leaving during the splash does not show the connect
        // fragment.
        isBackButtonPressed = true;
        super.onBackPressed();
    }

    /**
     * Starts the next fragment after the given delay, unless the back button was pressed
     * in the meantime. Only the first call has an effect.
     *
     * @param delay the time in milliseconds to wait before the next
     *              fragment will be shown
     */
    public void startNextFragmentDelayed(final int delay) {
        if (first) {
            if (delay > 0) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        if (!isBackButtonPressed) startNextFragment();
                    }
                }, delay);
            } else {
                startNextFragment();
            }
        }
        // Cleared in every case, including a delay of zero or less, where the switch has already
        // run at once.
        first = false;
    }

    @Override
    protected ImageImporter getImageImporter(String planId, String noteId) {
        return null;
    }

    /**
     * {@link android.app.Activity#onCreate(android.os.Bundle)}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.activity_start);
        moveAppDataToExternalStorage();
        switchToFragment(SplashFragment.newInstance(), false);
    }

    /**
     * {@link android.app.Activity#onDestroy()}
     */
    @Override
    protected void onDestroy() {
        activityDestroyed = true;
        super.onDestroy();
    }

    /**
     * {@link android.app.Activity#onStart()}
     */
    @Override
    protected void onStart() {
        super.onStart();
        moveAppDataToExternalStorage();
        // Runs on every start, but only the first call schedules the switch, which comes after the
        // splash delay of 3000 ms.
        startNextFragmentDelayed(StartActivity.DELAY_NEXT_FRAGMENT);
    }

    /*
     * This method starts the next fragment.
     */
    private void startNextFragment() {
        // If the activity was destroyed before the delayed switch ran, nothing is shown and both
        // flags are reset for a new start.
        if (!activityDestroyed) {
            switchToFragment(ConnectFragment.newInstance(), true);
        } else {
            activityDestroyed = false;
            first = true;
        }
    }

    private void switchToFragment(Fragment toFragment, boolean withFade) {
        if (toFragment != null) {
            fragment = toFragment;
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (withFade) {
                ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            }
            // commitAllowingStateLoss lets the delayed switch commit even after the state has been
            // saved.
            ft.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        }
    }

    private void moveAppDataToExternalStorage() {
        File internalStorageDir;
        // The source is the app's external files directory when it is writable, otherwise its
        // internal files directory.
        if (FileUtils.isExternalStorageWritable()) {
            internalStorageDir = getExternalFilesDir(null);
        } else {
            internalStorageDir = getFilesDir();
        }

        File externalStorageDir = Environment.getExternalStorageDirectory();

        File oldFolder = new File(internalStorageDir, "FloorPlan");
        File newFolder = new File(externalStorageDir, "GLM floor plan");

        // Copy then delete; an IOException keeps the old folder, so the next create or start tries
        // again, and once the old folder is gone later calls do nothing.
        if (oldFolder.exists()) {
            if (!newFolder.exists()) {
                newFolder.mkdirs();
            }
            try {
                org.apache.commons.io.FileUtils.copyDirectory(oldFolder, newFolder);
                FileUtils.deleteFolder(oldFolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
