/*
 * A TextView whose font and underline can be set from layout XML attributes. Each constructor
 * passes its attribute set to init. The attribute at index 0 is an asset path loaded as the
 * typeface, and the one at index 1 turns on underlining. When the view is built from code with no
 * attributes, init does nothing.
 */
package com.bosch.floorplan.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bosch.floorplan.R;

/**
 * This widget extends textView by adding support for different fonts.
 */
public class TextViewTTF extends TextView {

    public TextViewTTF(Context context) {
        super(context);
        init(context, null);
    }

    public TextViewTTF(Context context, AttributeSet set) {
        super(context, set);
        init(context, set);
    }

    public TextViewTTF(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context, attr);
    }

    private void init(Context context, AttributeSet set) {
        if (set != null) {
            TypedArray typedArray = context.obtainStyledAttributes(set, R.styleable.TextViewTTF);
            // A null or empty path leaves the default typeface in place.
            String value = typedArray.getString(0);
            if ((value != null) && (value.length() > 0)) {
                try {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), value);
                    setTypeface(typeface);
                } catch (Exception e) {
                    // If the font cannot be loaded from assets, the stack trace is printed and the
                    // current typeface is kept.
                    e.printStackTrace();
                }
            }
            boolean value2 = typedArray.getBoolean(1, false); // Underline
            if (value2) {
                // OR-ing keeps any paint flags that are already set.
                setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            // The array is recycled only after both reads, because it must not be used once it has
            // been returned.
            typedArray.recycle();
        }
    }
}
