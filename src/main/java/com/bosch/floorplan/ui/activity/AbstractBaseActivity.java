/*
 * Subclasses call super.onCreate before inflating, so the stored locale is applied before their
 * layouts are built. A global layout listener compares the window's visible frame with the root
 * height and calls onSofKeyboardChanged only when the open state flips. An image request stores a
 * receiver and an identifier, then starts a picker or the camera; onActivityResult passes that
 * pair to the subclass's getImageImporter and hands the result to the importer it returns. Action
 * bar mode and share flag may be set at any time but take effect only once setupActionBar has
 * installed the custom view.
 */
package com.bosch.floorplan.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.ui.popover.NotePopover;
import com.bosch.floorplan.ui.utils.FileUtils;

import java.io.File;
import java.util.Locale;

/**
 * Base of the app's activities: registers itself with the application, applies the app's language,
 * hosts the custom action bar, watches the soft keyboard and routes image imports and permission
 * results. It sets no content view of its own.
 */
public abstract class AbstractBaseActivity extends Activity {

	/**
	 * Receives an image picked from the gallery or taken with the camera.
	 */
	public interface ImageImporter {
		/**
		 * Gets the unchanged result intent from ACTION_GET_CONTENT.
		 */
		void importFileFromContentUri(Intent data);

		/**
		 * Gets the absolute path of the file the camera wrote to.
		 */
		void importFileFromPath(String path);
	}

	public interface OnSoftKeyboardListener {
		void onSofKeyboardChanged(boolean isOpen);
	}

	/**
	 * These codes mark image results. Any other request code is passed to super.onActivityResult.
	 */
	private static final int REQUEST_IMAGE_GALLERY = 2001;
	private static final int REQUEST_IMAGE_CAMERA = 2002;

	/**
	 * The plan fills this many screen heights at the reference scale.
	 */
	private static final float PLAN_PAGES = 4.0f;

	/**
	 * Each id gets the shared click listener and must exist in actionbar_custom. icon_nav_arrow is
	 * not listed, so a subclass that shows it wires it itself, as PlanActivity does.
	 */
	private static final int[] ACTION_BAR_ITEMS = { R.id.icon_nav_info, R.id.text_nav_menu,
			R.id.btn_nav_share, R.id.btn_nav_settings, R.id.btn_nav_faq, R.id.icon_nav_bluetooth };

	/**
	 * Null until setupActionBar; before that, updateActionBarItems and onTitleChanged leave the
	 * bar alone.
	 */
	private View actionBarView;
	/**
	 * Stays 0 until set. Mode 0 matches neither 1 nor 2, so the bar shows the menu text and hides
	 * the arrow and every main-screen item.
	 */
	private int actionBarMode;
	private boolean shareButtonVisible;

	private OnSoftKeyboardListener softKeyboardListener;
	/**
	 * The last state reported, so the listener hears only changes, not every layout pass.
	 */
	private boolean softKeyboardOpen;

	/**
	 * Receiver and identifier of the image request that is waiting for its result.
	 */
	private String imageReceiver;
	/**
	 * Overwritten by each new request, so only the latest request's result reaches an importer.
	 */
	private String imageId;
	/**
	 * Always the same file name in the data directory, so each photo replaces the previous one.
	 */
	private File cameraImageFile;

	/**
	 * Plan millimetres per screen pixel for a plan area of sizePx pixels that shows the plan
	 * height over the given number of pages, e.g. 40800 / (800 * 4) = 12.75.
	 */
	public static float getDynamicScreenScale(float sizePx, float pages) {
		// The division is in floating point, so a zero size or page count gives infinity rather
		// than an exception.
		return (float) (AppSettings.constPlanHeightMM / (sizePx * pages));
	}

	/**
	 * Fades the view in (VISIBLE) or out (INVISIBLE).
	 */
	public static void showViewAnimated(View view, boolean show) {
		AlphaAnimation animation = show ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(300);
		// Visibility is set before the animation starts. A view made INVISIBLE is still drawn
		// while its animation runs, so it fades out instead of vanishing.
		view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		view.startAnimation(animation);
	}

	/**
	 * Reads only the display metrics, so it may be called from any thread.
	 */
	public float getDynamicScreenScale() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Using the shorter screen side gives the same scale in portrait and landscape.
		return getDynamicScreenScale(Math.min(metrics.widthPixels, metrics.heightPixels), PLAN_PAGES);
	}

	public void closeSoftKeyboard() {
		// Falls back to the decor view when nothing has focus, so a window token is always
		// available.
		View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void requestImageFromGallery(String receiver, String id) {
		imageReceiver = receiver;
		imageId = id;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
	}

	public void requestImageFromCamera(String receiver, String id) {
		imageReceiver = receiver;
		imageId = id;
		cameraImageFile = new File(FileUtils.getDataDir(this), "image.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the photo to this file, so the result intent is not read for camera
		// requests.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileURI(cameraImageFile));
		// Lets the camera app write to the file URI it was given.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_IMAGE_CAMERA);
	}

	public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
		softKeyboardListener = listener;
	}

	public void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
		// Both buttons share the listener, which tells them apart by its which argument:
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.show();
	}

	public void showShareButton(boolean show) {
		// Stored even before the bar exists; setupActionBar applies it later.
		shareButtonVisible = show;
		updateActionBarItems();
	}

	/**
	 * 1 main screen, 2 plan editor, 3 wall view.
	 */
	public void setActionBarMode(int mode) {
		actionBarMode = mode;
		updateActionBarItems();
	}

	/**
	 * Puts actionbar_custom into the action bar. Its buttons report to onActionBarItemClick.
	 */
	public void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_custom);
		actionBarView = actionBar.getCustomView();

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onActionBarItemClick(view);
			}
		};
		for (int id : ACTION_BAR_ITEMS) {
			actionBarView.findViewById(id).setOnClickListener(listener);
		}
		// Copies the current title, since onTitleChanged skipped the bar while actionBarView was
		// null.
		onTitleChanged(getTitle(), 0);
		updateActionBarItems();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Fragments and note popovers ask through the activity, so their results come here.
		for (Fragment fragment : getFragmentManager().getFragments()) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Walks the whole window view tree to find NotePopover views.
		forwardPermissionsResult(getWindow().getDecorView(), requestCode, permissions, grantResults);
	}

	/**
	 * May return null; the image result is then dropped.
	 */
	protected abstract ImageImporter getImageImporter(String receiver, String id);

	/**
	 * Called with each action bar button that is clicked.
	 */
	protected void onActionBarItemClick(View view) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMAGE_GALLERY || requestCode == REQUEST_IMAGE_CAMERA) {
			// A cancelled request is discarded and the receiver fields keep their values.
			if (resultCode == RESULT_OK) {
				ImageImporter importer = getImageImporter(imageReceiver, imageId);
				if (importer != null) {
					if (requestCode == REQUEST_IMAGE_GALLERY) {
						importer.importFileFromContentUri(data);
					} else {
						importer.importFileFromPath(cameraImageFile.getAbsolutePath());
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is passed to setActivity on create and again on every resume.
		FloorPlanApp.fromActivity(this).setActivity(this);
		applyLocale();

		final View decorView = getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				decorView.getWindowVisibleDisplayFrame(visible);
				int height = decorView.getRootView().getHeight();
				// The keyboard counts as open when it covers more than a quarter of the window.
				boolean open = height > 0 && height - visible.height() > height / 4;
				if (open != softKeyboardOpen) {
					softKeyboardOpen = open;
					onSofKeyboardChanged(open);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		FloorPlanApp.fromActivity(this).setActivity(this);
	}

	/**
	 * Subclasses that override this must call super, or the registered listener is no longer told.
	 */
	protected void onSofKeyboardChanged(boolean isOpen) {
		if (softKeyboardListener != null) {
			softKeyboardListener.onSofKeyboardChanged(isOpen);
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (actionBarView != null) {
			((TextView) actionBarView.findViewById(R.id.text_nav_title)).setText(title);
		}
	}

	private void applyLocale() {
		Locale locale = FloorPlanApp.getSettingsManager(this).getAppSettings().getLocale();
		Configuration config = getResources().getConfiguration();
		// The configuration is rewritten only when the stored locale differs from the current one.
		if (!locale.equals(config.locale)) {
			config.setLocale(locale);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}

	private void forwardPermissionsResult(View view, int requestCode, String[] permissions, int[] grantResults) {
		// A NotePopover is matched before the ViewGroup test, so its own children are not
		// searched.
		if (view instanceof NotePopover) {
			((NotePopover) view).onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				forwardPermissionsResult(group.getChildAt(i), requestCode, permissions, grantResults);
			}
		}
	}

	private void updateActionBarItems() {
		if (actionBarView == null) {
			return;
		}
		// Mode 2 hides info, FAQ, Bluetooth and share, and shows the menu text and the arrow. Mode
		// 3 shows the menu text and hides the arrow. Share appears only in mode 1 with
		// shareButtonVisible set.
		boolean main = actionBarMode == 1;
		setActionBarItemVisible(R.id.icon_nav_info, main);
		setActionBarItemVisible(R.id.btn_nav_faq, main);
		setActionBarItemVisible(R.id.icon_nav_bluetooth, main);
		setActionBarItemVisible(R.id.btn_nav_share, main && shareButtonVisible);
		setActionBarItemVisible(R.id.text_nav_menu, !main);
		setActionBarItemVisible(R.id.icon_nav_arrow, actionBarMode == 2);
	}

	private void setActionBarItemVisible(int id, boolean visible) {
		// GONE rather than INVISIBLE, so hidden items leave no gap in the bar.
		actionBarView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
