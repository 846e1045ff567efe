package com.bosch.floorplan.ui.utils;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Inflates a menu resource into a framework Menu that is never
 * shown, so adapters can read its items in XML order.
 */
public class MenuBuilder {

	public static Menu create(Context context, int menuRes) {
		Menu menu = new PopupMenu(context, new View(context)).getMenu();
		new MenuInflater(context).inflate(menuRes, menu);
		return menu;
	}
}
