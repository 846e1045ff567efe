/*
 * Draws a tiled background grid for a plan view that follows the plan's pan and zoom without
 * redrawing the tile on every change. createGridPattern renders one square tile into a bitmap and
 * repeats it through a shader, and onDraw rebuilds that paint whenever a change has cleared it.
 * setScale moves and scales the whole view: zoom is split into a power of two and a remainder in
 * [1, 2), and the pan is reduced modulo one tile. Unit settings change the tile size through
 * scaleFactor, which is read at construction from an Activity context and tracked only while the
 * view is attached.
 */
package com.bosch.floorplan.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.Unit;
import com.bosch.floorplan.settings.AppSettings;

public class PlanGridView extends View implements AppSettings.OnSettingsChangedListener
{
    private Paint paintGridPattern;
    private Paint paintLine;
    
    private float dx;
    private float dy;
    private float scale;
    /**
     * Largest power of two not above scale; the view itself is scaled only by the remainder scale
     * / logScale.
     */
    private double logScale;
    /**
     * Divisor for the tile side: the tile measures scaleFactor * 1000 / screenScale pixels, about
     * 66.67 at the default 15 with a factor of 1.
     */
    private float screenScale = 15;
    private float scaleFactor = 1.0f;
    
    private AppSettings appSettings;
    
    public PlanGridView(Context context)
    {
        super(context);
        init(context);
    }
    
    public PlanGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    public PlanGridView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    @Override
    public void onSettingsChanged(AppSettings appSettings)
    {
        updateGridScale(appSettings);
    }
    
    public void setScale(float _screenScale, float _scale, float _dx, float _dy)
    {
        // A new screen scale changes the tile size, so the cached paint is dropped and rebuilt on
        // the next draw.
        if(screenScale != _screenScale)
        {
            screenScale = _screenScale;
            paintGridPattern = null;
            invalidate();
        }
        
        if(scale != _scale || dx != _dx || dy != _dy)
        {
            if(scale != _scale)
            {
                // snap to the nearest lower power of two
                if(_scale != 0)
                {
                    // Example: scale 3 gives log2 1.58, floored to 1, so logScale is 2 and
                    // drawScale is 1.5; scale 0.3 floors to -2, giving logScale 0.25 and drawScale
                    // 1.2. A zero scale skips this because its logarithm is undefined, so the
                    // previous logScale is kept.
                    double _logScale = exp2(Math.floor(log2(_scale)));
                    logScale = _logScale;
                }
                scale = _scale;
            }
            // While scale is zero, new offsets are not stored and the view is left as it is.
            if(scale != 0)
            {
                double drawScale = scale / logScale;
                float width = (scaleFactor * (1000 / screenScale));
                // Tile period on screen after the view's own scaling. Example: a 66.67 tile at
                // scale 3 with logScale 2 gives 100, so an offset of 250 translates by 50, which
                // looks the same because the pattern repeats every 100.
                width = (float)(scale * width / logScale);
                this.dx = _dx;
                this.dy = _dy;
                
                setTranslationX(dx % width);
                setTranslationY(dy % width);
                
                // Scaling about the top-left corner keeps the tiles aligned to the view's origin.
                setPivotX(0);
                setPivotY(0);
                setScaleX((float)drawScale);
                setScaleY((float)drawScale);
            }
        }
    }
    
    private Paint createGridPattern()
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        if(!isInEditMode())
        {
            final float patternWidth = 1000 / screenScale;
            final float width = scaleFactor * patternWidth;

            // The bitmap side is truncated to whole pixels, for example 66 for 66.67.
            final Bitmap bmp = Bitmap.createBitmap((int)width, (int)width, Bitmap.Config.ARGB_8888);

            drawGridPattern((int)width, bmp);

            final BitmapShader patternBMPshader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            final Matrix matrix = new Matrix();
            // Stretches the whole-pixel bitmap back to the fractional width, 66.67 / 66 ≈ 1.0101,
            // so the repeat period matches the width that setScale uses.
            final float scale = width / (int)width;
            matrix.preScale(scale, scale);
            patternBMPshader.setLocalMatrix(matrix);

            paint.setShader(patternBMPshader);
            paint.setAlpha(128);
        }
        return paint;
    }
    
    private void drawGridPattern(final float width, final Bitmap bitmap)
    {
        final Canvas canvas = new Canvas(bitmap);

        // Ten cells per tile; starting one step in, the loop draws the nine interior lines each
        // way, for example at 6.85, 13.45 … 59.65 for width 66.
        final float distance = width / 10.0f;

        canvas.drawColor(-1057425160);

        // The shared line paint is switched to a half-pixel stroke here; lines sit 0.25 in, so the
        // stroke covers 0 to 0.5 and stays inside the bitmap.
        paintLine.setStrokeWidth(0.5f);
        paintLine.setColor(-3092272);

        for(float pos = (0.25f + distance); pos < width; pos += distance)
        {
            canvas.drawLine(0.25f, pos, width, pos, paintLine);
            canvas.drawLine(pos, 0.25f, pos, width, paintLine);
        }

        // Order matters: the centre lines and then the top and left edge lines are drawn over the
        // finer lines, and once repeated, the edge lines mark the border of every tile.
        paintLine.setColor(-4144960);

        canvas.drawLine(0, (0.25f + width / 2.0f), width, (0.25f + width / 2.0f), paintLine);
        canvas.drawLine((0.25f + width / 2.0f), 0, (0.25f + width / 2.0f), width, paintLine);

        paintLine.setColor(-6250336);

        canvas.drawLine(0, 0.25f, width, 0.25f, paintLine);
        canvas.drawLine(0.25f, 0, 0.25f, width, paintLine);
    }
    
    private double exp2(double n)
    {
        // Counts whole doublings of abs(n), so it expects an integer exponent as given by
        // Math.floor; a negative n returns the reciprocal, so -2 gives 0.25.
        double absN = Math.abs(n);
        double f = 1;
        for(double i = 1; i <= absN; i += 1)
        {
            f *= 2;
        }
        if(n >= 0)
        {
            return f;
        }
        return 1 / f;
    }
    
    private float getGridPatternWidth()
    {
        return 1000 / screenScale;
    }
    
    private void init(Context context)
    {
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(1);
        
        // Settings come only from an Activity context; otherwise scaleFactor stays 1 and no
        // listener is ever registered.
        if(context instanceof Activity)
        {
            appSettings = FloorPlanApp.getSettingsManager((Activity)context).getAppSettings();
            updateGridScale(appSettings);
        }
    }
    
    private double log2(float value)
    {
        return Math.log(value) / Math.log(2);
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A detached view does not follow settings changes, because the listener is only
        // registered while the view is attached.
        if(appSettings != null)
        {
            appSettings.addOnSettingsChangedListener(this);
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        if(appSettings != null)
        {
            appSettings.removeOnSettingsChangedListener(this);
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        if(paintGridPattern == null)
        {
            paintGridPattern = createGridPattern();
        }
        canvas.drawPaint(paintGridPattern);
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
    }
    
    private void setCenter(float centerX, float centerY)
    {
        setLeft((int)(getWidth() / 2.0f - centerX));
        setTop((int)(getHeight() / 2.0f - centerY));
    }
    
    private void updateGridScale(final AppSettings appSettings)
    {
        final Unit unit = appSettings.getUnit();
        // Resizes the tile for the chosen unit from the unit factors; units not listed keep the
        // base tile of 1000 / screenScale.
        if(unit.equals(Unit.yd))
        {
            scaleFactor = (float)(1.0 / unit.getFactor() / 1000.0);
        }else if(unit.equals(Unit.in) || unit.equals(Unit.fractin))
        {
            scaleFactor = (float)(1.0 / (Unit.in.getFactor() * 20.0));
        }else if(unit.equals(Unit.ft) || unit.equals(Unit.ftfractin))
        {
            scaleFactor = (float)(1.0 / (Unit.ft.getFactor() * 400.0));
        }else
        {
            scaleFactor = 1.0f;
        }
        
        // Clearing the cached paint makes onDraw rebuild the tile at the new size.
        paintGridPattern = null;
        invalidate();
    }
}
