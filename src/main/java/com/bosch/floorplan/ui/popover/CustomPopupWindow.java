package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * PopupWindow wrapper anchored to a view. Subclasses place the window themselves; preShow hands
 * the content, size and background to the window before it is shown.
 */
public class CustomPopupWindow {

	protected final View anchor;
	protected final PopupWindow window;

	protected int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	private View root;
	private Drawable background;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
	}

	public void dismiss() {
		window.dismiss();
	}

	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void setContentView(int layoutResID) {
		LayoutInflater inflater = (LayoutInflater) anchor.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(layoutResID, null));
	}

	/**
	 * Called after the window has been placed on the screen.
	 */
	protected void onShowed() {
	}

	protected void preShow() {
		if (root == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}

		// Without a background a touch outside would not dismiss the window.
		window.setBackgroundDrawable(background != null ? background : new ColorDrawable(Color.TRANSPARENT));
		window.setWidth(mWidth);
		window.setHeight(mHeight);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}
}
