/*
 * Gives fragments helpers that read, write or enable an EditText found by id in the fragment's own
 * view, doing nothing or returning null when it is not there.
 */
package com.bosch.floorplan.ui.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;

/**
 * The Class AbstractBaseFragment.
 */
public class AbstractBaseFragment extends Fragment {

    /**
     * Get EditText content value.
     */
    protected String getEditText(int id) {
        // getView is null before onCreateView returns and after the view is destroyed, so each
        // helper checks it and then the lookup result; the getter then returns null instead of
        // throwing, and the setters do nothing.
        View v = getView();
        if (v != null) {
            EditText edit = (EditText) v.findViewById(id);
            if (edit != null) {
                return edit.getText().toString();
            }
        }
        return null;
    }

    protected void setEditText(int id, String text) {
        View v = getView();
        if (v != null) {
            EditText edit = (EditText) v.findViewById(id);
            if (edit != null) {
                edit.setText(text);
            }
        }
    }

    /**
     * Set EditText status enabled or disabled.
     */
    protected void setEditTextEnabled(int id, boolean enabled) {
        View v = getView();
        if (v != null) {
            EditText edit = (EditText) v.findViewById(id);
            if (edit != null) {
                edit.setEnabled(enabled);
            }
        }
    }
}
