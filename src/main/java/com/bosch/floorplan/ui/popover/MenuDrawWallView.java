/*
 * Draws a wall symbol, a long flat hexagon, turned to the selected wall's angle and centred in a
 * popover-sized view. onMeasure sizes the view from the popover dimension resources, then rebuilds
 * the hexagon path and its centre from the final size, so the shape fits the measured bounds.
 * onDraw only moves, turns and paints that cached path. setSelectedWall stores the wall and its
 * angle in degrees and repaints only when either changes. The centre points are only stored and
 * returned for CenterableWidget; drawing does not use them.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.ui.utils.Screen;
import com.bosch.floorplan.ui.widgets.CenterableWidget;

public class MenuDrawWallView extends View implements CenterableWidget {
	private final CGPoint defaultCenter = new CGPoint();
	private final CGPoint center = new CGPoint();
	private final CGPoint wallCenter = new CGPoint();
	/**
	 * The path runs from -wallWidth to +wallWidth, so the drawn wall is 12dp thick and each
	 * pointed end reaches 6dp inward.
	 */
	private final float wallWidth = Screen.dip2px(6f);
	
	private Paint paintStroke;
	private Paint paintFill;
	
	private Path path;
	
	private WallModel selectedWall;
	/**
	 * Kept in degrees because Canvas.rotate takes degrees.
	 */
	private double wallAngle;

	public MenuDrawWallView(Context context) {
		super(context);
		init(context);
	}
	
	public MenuDrawWallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MenuDrawWallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setSelectedWall(WallModel wall) {
		// A null wall is ignored, so the previous wall stays drawn.
		if (wall != null) {
			double angle = Math.toDegrees(wall.getWallArc());
		
			// The same wall with a changed arc still repaints, because the angle is compared as
			// well as the reference.
			if (wall != selectedWall || angle != wallAngle) {
				selectedWall = wall;
				wallAngle = angle;
				invalidate();
			}
		} 
	}
	
	private void init(Context context) {
		path = new Path();
		
		paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke.setColor(0xFF505050);
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(Screen.dip2px(1f));
		paintStroke.setStrokeCap(Paint.Cap.ROUND);
		paintStroke.setStrokeJoin(Paint.Join.ROUND);
		
		paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFill.setColor(0xFF2898FC);
		paintFill.setStyle(Paint.Style.FILL);
		paintStroke.setStrokeWidth(Screen.dip2px(1f));
		paintFill.setStrokeCap(Paint.Cap.ROUND);
		paintFill.setStrokeJoin(Paint.Join.ROUND);
	}
	
	@Override
	public void setDefaultCenter(CGPoint center) {
		setDefaultCenter(center.x, center.y);
	}

	@Override
	public void setDefaultCenter(float x, float y) {
		this.defaultCenter.set(x, y);
	}

	@Override
	public CGPoint getDefaultCenter() {
		return defaultCenter;
	}

	@Override
	public void setCenter(CGPoint center) {
		setCenter(center.x, center.y);
	}

	@Override
	public void setCenter(float x, float y) {
		this.center.set(x, y);
	}

	@Override
	public CGPoint getCenter() {
		return center;
	}

	@Override
	public View view() {
		return this;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (selectedWall != null) {
			// save and restore keep the translation and rotation from affecting any later drawing
			// on this canvas.
			canvas.save();
	        canvas.translate(wallCenter.x, wallCenter.y);
	        canvas.rotate((float)wallAngle);
	    	// Fill first, then stroke, so the outline lies on top of the blue body.
	    	canvas.drawPath(path, paintFill);
	    	canvas.drawPath(path, paintStroke);
			canvas.restore();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_width);
	    int desiredHeight = getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_height);
	    
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    int width;
	    int height;

	    //Measure Width
	    if (widthMode == MeasureSpec.EXACTLY) {
	        //Must be this size
	        width = widthSize;
	    } else if (widthMode == MeasureSpec.AT_MOST) {
	        //Can't be bigger than...
	        width = Math.min(desiredWidth, widthSize);
	    } else {
	        //Be whatever you want
	        width = desiredWidth;
	    }

	    //Measure Height
	    if (heightMode == MeasureSpec.EXACTLY) {
	        //Must be this size
	        height = heightSize;
	    } else if (heightMode == MeasureSpec.AT_MOST) {
	        //Can't be bigger than...
	        height = Math.min(desiredHeight, heightSize);
	    } else {
	        //Be whatever you want
	        height = desiredHeight;
	    }
		
	    // Math.min(width, height) / 2 is integer division; a 200 x 151 px view at density 2 gives
	    // 75 - 16 = 59 px.
	    float radius =  Math.min(width, height) / 2 - Screen.dip2px(8f);
	    path.reset();
	    // The hexagon is built around the origin, so the rotation in onDraw turns it about its own
	    // centre: tips at (-r, 0) and (r, 0), long edges at y = -wallWidth and y = +wallWidth.
	    path.moveTo(-radius               , 0);
	    path.lineTo(-radius + wallWidth   , -wallWidth);
	    path.lineTo( radius - wallWidth   , -wallWidth);
	    path.lineTo( radius               , 0);
	    path.lineTo( radius - wallWidth   , wallWidth);
	    path.lineTo(-radius + wallWidth   , wallWidth);
	    path.close();
	    
	    // Stored here so onDraw can translate the origin-centred path to the middle of the
	    // measured view.
	    wallCenter.set(width / 2.0f, height / 2.0f);
		    
        //MUST CALL THIS
        setMeasuredDimension(width, height);
	}
}
