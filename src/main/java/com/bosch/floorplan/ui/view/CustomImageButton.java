/*
 * Compound view that shows an icon and a title read from XML attributes, and reports taps on
 * either the inner image button or the frame itself as clicks on this view.
 */
package com.bosch.floorplan.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bosch.floorplan.R;

public class CustomImageButton extends FrameLayout implements View.OnClickListener {

    private final String title;
    private final Drawable icon;

    private OnClickListener onClickListener;

    private ImageButton button;
    private TextView headline;

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 is read as the icon and index 1 as the title, so they must match the attribute
        // order of the CustomImageButton styleable; both are read before init uses them.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomImageButton);
        icon = a.getDrawable(0);
        title = a.getString(1);

        a.recycle();
        init(context);
    }

    @Override
    public void onClick(View view) {
        if (onClickListener != null) {
            // Passes this view rather than the inner button, so listeners see the compound view as
            // the source.
            onClickListener.onClick(this);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    private void init(Context context) {
        final View v = inflate(context, R.layout.custom_image_button, this);

        button = (ImageButton) v.findViewById(R.id.custom_button_image_button);

        headline = (TextView) v.findViewById(R.id.custom_button_title_text);
        headline.setText(title);
        button.setImageDrawable(icon);

        button.setOnClickListener(this);
        // super is called because the override above would only store the listener.
        super.setOnClickListener(this);
    }
}
