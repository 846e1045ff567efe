/*
 * Application subclass that stores itself in a static field when created and hands out one lazily
 * built instance each of the Bluetooth, measurement, project and settings managers. Static helpers
 * resolve the app from an Activity and return null when the activity is null or its application is
 * some other class. onCreate builds the measurement manager, which in turn forces the Bluetooth
 * manager into existence, and then sets up the global Universal Image Loader. onTerminate saves
 * measurements before unregistering Bluetooth. The class also checks whether an intent has a
 * handler and whether the app's process runs in the foreground.
 */
package com.bosch.floorplan.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.bosch.floorplan.R;
import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.bluetooth.impl.BTDeviceManagerImpl;
import com.bosch.floorplan.measurement.IMeasurementManager;
import com.bosch.floorplan.measurement.impl.MeasurementManagerImpl;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.project.impl.ProjectManagerImpl;
import com.bosch.floorplan.settings.ISettingsManager;
import com.bosch.floorplan.settings.impl.SettingsManagerImpl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Iterator;
import java.util.List;

public class FloorPlanApp extends Application {

	/**
	 * Set in onCreate and null until then, so the static getters that read it need onCreate to
	 * have run.
	 */
	private static FloorPlanApp floorPlanApp = null;
	/**
	 * Holds whichever activity was last passed to setActivity; nothing in this class clears it.
	 */
	private static Activity mActivity = null;
	private IBTDeviceManager btDeviceMgr = null;
	private IMeasurementManager measurementMgr = null;
	private IProjectManager projectMgr = null;
	private ISettingsManager settingsMgr = null;

	public static final boolean DEBUG = false;
	public static final boolean x_DEBUG = false;

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public static Activity getActivity() {
		return mActivity;
	}

	/**
	 * 取得FloorPlan應用程式物件
	 */
	public static Application getFloorPlanApp() {
		return floorPlanApp;
	}

	/**
	 * 取得FloorPlan應用程式Context
	 */
	public static Context getFloorPlanAppContext() {
		// Throws NullPointerException if called before onCreate has stored the instance.
		return getFloorPlanApp().getApplicationContext();
	}

	public static FloorPlanApp fromActivity(Activity activity) {
		return (activity != null) ? fromApplication(activity.getApplication())
				: null;
	}

	public static FloorPlanApp fromApplication(Application application) {
		return (application instanceof FloorPlanApp) ? (FloorPlanApp) application
				: null;
	}

	/**
	 * 取得藍芽管理員
	 */
	public static IBTDeviceManager getBTDeviceManager(Activity activity) {
		// All four static manager getters follow this pattern: a null activity or an application
		// of another class yields null rather than an exception.
		FloorPlanApp app = fromActivity(activity);
		return (app != null ? app.getBTDeviceManager() : null);
	}

	public static IMeasurementManager getMeasurementManager(Activity activity) {
		FloorPlanApp app = fromActivity(activity);
		return (app != null ? app.getMeasurementManager() : null);
	}

	public static IProjectManager getProjectManager(Activity activity) {
		FloorPlanApp app = fromActivity(activity);
		return (app != null ? app.getProjectManager() : null);
	}

	public static ISettingsManager getSettingsManager(Activity activity) {
		FloorPlanApp app = fromActivity(activity);
		return (app != null ? app.getSettingsManager() : null);
	}

	/**
	 * 判斷是否有安裝可處理此動作的APP
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final Intent intent = new Intent(action);
		return isIntentAvailable(context, intent);
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity matches with the default category; an empty list means
		// no installed app can take the intent.
		return list.size() > 0;
	}

	public FloorPlanApp() {
		super();
	}

	public IBTDeviceManager getBTDeviceManager() {
		// Built on the first request and reused afterwards, with the application context rather
		// than an activity.
		if (btDeviceMgr == null) {
			btDeviceMgr = BTDeviceManagerImpl
					.newInstance(getApplicationContext());
		}
		return btDeviceMgr;
	}

	/**
	 * Returns a new builder on each call so callers can change options before build;
	 * setUpImageLoader uses the same settings as the loader defaults. RGB_565 takes two bytes per
	 * pixel instead of four, and images are cached in memory only, never on disk.
	 */
	public DisplayImageOptions.Builder getDisplayImageOptionsBuilder() {
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_missing)
				.showImageOnLoading(R.drawable.image_loading)
				.showImageOnFail(R.drawable.image_missing)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(false);
	}

	public IMeasurementManager getMeasurementManager() {
		if (measurementMgr == null) {
			// Calling getBTDeviceManager() here creates the Bluetooth manager first if it does not
			// exist yet, so both managers exist after this call.
			measurementMgr = MeasurementManagerImpl.newInstance(
					getApplicationContext(), getBTDeviceManager());
		}
		return measurementMgr;
	}

	public IProjectManager getProjectManager() {
		if (projectMgr == null) {
			projectMgr = ProjectManagerImpl.newInstance(getApplicationContext());
		}
		return projectMgr;
	}

	public ISettingsManager getSettingsManager() {
		if (settingsMgr == null) {
			settingsMgr = SettingsManagerImpl
					.newInstance(getApplicationContext());
		}
		return settingsMgr;
	}

	public boolean isAppOnForeground() {
		boolean result = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// getRunningAppProcesses can return null; the result then stays false.
		List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
		if (l != null) {
			String pName = getPackageName();
			Iterator<RunningAppProcessInfo> ii = l.iterator();
			while (ii.hasNext()) {
				RunningAppProcessInfo i = ii.next();
				// Counts only a process whose name equals the package name and whose importance is
				// exactly foreground; the first match ends the loop.
				if (i.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && i.processName.equals(pName)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so getFloorPlanApp and getFloorPlanAppContext work for everything that
		// runs after this line, including the manager factories below.
		floorPlanApp = this;

		// trigger to create measurement manager
		getMeasurementManager();
		setUpImageLoader();
	}

	@Override
	public void onTerminate() {
		// Measurements are saved while the Bluetooth manager is still registered; unregister
		// follows.
		getMeasurementManager().saveMeasurements();
		getBTDeviceManager().unregister();
		super.onTerminate();
	}

	private void setUpImageLoader() {
		DisplayImageOptions defaultDisplayImageOptions = getDisplayImageOptionsBuilder()
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(defaultDisplayImageOptions)
				.threadPoolSize(3).memoryCacheExtraOptions(5000, 5000).build();
		ImageLoader.getInstance().init(config);
	}

}
