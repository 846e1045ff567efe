/*
 * Base for dialogs that share one framed layout: a title and a content layout, both read from the
 * arguments, with the content placed into the layout's container. Subclasses implement onCreated,
 * which runs after the view is built, and reach their controls through findViewById. The overrides
 * below pass dismiss and cancel events on to listeners set by the caller.
 */
package com.bosch.floorplan.ui.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.floorplan.R;

public abstract class AbstractDialogFragment extends DialogFragment implements DialogInterface {
    static final String KEY_TITLE = "title";
    protected static final String KEY_CONTENT = "content";
    protected View mContent;
    private View dialog;
    DialogInterface.OnDismissListener onDismissListener;
    private FrameLayout contentContainer;
    private DialogInterface.OnCancelListener onCancelListener;

    abstract void onCreated();

    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // This listener is given the framework Dialog and is called from this override, so it runs
        // when dismiss or cancel is called on this fragment.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(getDialog());
        }
        super.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The framework makes the returned view the dialog's content, and a view that already has
        // a parent cannot be added again, so it is detached first.
        if (getView().getParent() != null) {
            ((ViewGroup) getView().getParent()).removeView(getView());
        }
        // A subclass that dismissed itself in onCreated, such as one recreated by the system
        // without its context, has no dialog left to take the view.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (onCancelListener != null) {
            // Unlike the dismiss listener, this one receives the fragment itself rather than its
            // Dialog.
            onCancelListener.onCancel(this);
        }
        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built only on the first call and reused afterwards, while onCreated still
        // runs on every call.
        if (dialog == null) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
            dialog = inflater.inflate(R.layout.fragment_dialog, container);
            // Arguments must be set; a missing title gives the default text, and a missing content
            // id reads as 0, so no content is inflated.
            String title = getArguments().getString(KEY_TITLE, "Enter Name");
            int contentId = getArguments().getInt(KEY_CONTENT);
            // Window features must be requested before the window gets its content, which happens
            // after this method returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title_text);
            if (titleView != null) {
                titleView.setText(title);
            }
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            if (contentId != 0) {
                mContent = layoutInflater.inflate(contentId, null);
            }
            if (mContent != null) {
                contentContainer = (FrameLayout) dialog.findViewById(R.id.dialog_content);
                if (contentContainer != null && contentContainer.getChildCount() == 0) {
                    contentContainer.addView(mContent);
                }
            }
        }
        onCreated();
        return dialog;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

    View findViewById(int id) {
        // Lookups go through the content view; without content this returns the container field,
        // which is only assigned once content exists.
        return mContent != null ? mContent.findViewById(id) : contentContainer;
    }
}
