/*
 * Draws one side of a wall as a scaled front view. The wall geometry, objects and notes all come
 * from the WallSideModel in model units and are multiplied by scaleFactor. onDraw shifts the
 * canvas by translation and draws the dimension labels, a shadow strip, the wall face and dashed
 * offset lines. It then clips to the wall to draw its objects, draws the note markers and strokes
 * the wall outline. updateScreenScale derives scaleFactor from the measured height and centers the
 * wall through setTranslation. The draw helpers share one set of Paint, Path and RectF objects, so
 * each sets its own color and width before drawing.
 */
package com.bosch.floorplan.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.UIRectEdge;
import com.bosch.floorplan.enums.WallActionMode;
import com.bosch.floorplan.enums.WallObjectSubType;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.CGSize;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.model.WallSideModel;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.settings.ExportSettings;
import com.bosch.floorplan.ui.utils.MathUtils;

public class WallBaseView extends View {
	protected WallActionMode actionMode;
	private AppSettings appSettings;
	private int boschBlueColor;
	private Typeface boschLightFont;
	private PathEffect dashPathEffect;
	private ExportSettings exportSettings;
	/**
	 * When true, onDraw skips its height-change rescale; onMeasure still calls updateScreenScale.
	 */
	private boolean fixScreenScale;
	/**
	 * Decoded bitmaps keyed by drawable id, created on first use by getImage and kept for the life
	 * of the view.
	 */
	private SparseArray<Bitmap> imageMap;
	protected NoteType noteType;
	protected WallObjectType objectType;
	private Paint paintFill;
	private TextPaint paintFont;
	private Paint paintStroke;
	private Path path;
	private RectF rect;
	private NoteModel selectedNote;
	private WallObjectModel selectedWallObject;
	/**
	 * Multiplier from model units to pixels. updateScreenScale sets it to 0.2 * height / 650, so a
	 * 1300 px tall view gives 0.4.
	 */
	protected float scaleFactor = 0.2f;
	/**
	 * Pixel offset applied to the canvas before any wall drawing; a height of 0 tells
	 * updateScreenScale the wall has not been positioned yet.
	 */
	private CGSize translation;
	/**
	 * Measure height of the wall the current layout was computed for; onDraw compares it with the
	 * model to decide whether to redo the layout.
	 */
	private double wallHeight;
	/**
	 * Holds the shadow strip first, then the wall rectangle, which is stroked again as the outline
	 * at the end of onDraw.
	 */
	private Path wallPath;
	private WallSideModel wallSideModel;
	public static final int MEASURE_COLOR = 0xff2040d0;
	public static final int LENGTH_COLOR = 0xff505050;
	public static final int SELECTED_COLOR = 0xff2898fc;
	private static final float MEASURE_FONT_SIZE = 13;

	public WallBaseView(Context context) {
		super(context);
		init(context);
	}

	public WallBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WallBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public float getScaleFactor() {
		return this.scaleFactor;
	}

	public NoteModel getSelectedNote() {
		return this.selectedNote;
	}

	public WallObjectModel getSelectedWallObject() {
		return this.selectedWallObject;
	}

	public CGSize getTranslation() {
		return this.translation;
	}

	public WallSideModel getWallSideModel() {
		return this.wallSideModel;
	}

	/**
	 * Redraws only when the mode really changes, since several draw paths hide measures in
	 * Background mode.
	 */
	public void setActionMode(WallActionMode actionMode) {
		if (this.actionMode != actionMode) {
			this.actionMode = actionMode;
			invalidate();
		}
	}

	public void setExportSettings(ExportSettings exportSettings) {
		this.exportSettings = exportSettings;
	}

	public void setFixScreenScale(boolean fixScreenScale) {
		this.fixScreenScale = fixScreenScale;
	}

	public void setNoteType(NoteType noteType) {
		this.noteType = noteType;
	}

	public void setObjectType(WallObjectType objectType) {
		this.objectType = objectType;
	}

	public void setSelectedNote(NoteModel note) {
		if (this.selectedNote != note) {
			this.selectedNote = note;
			invalidate();
		}
	}

	public void setSelectedWallObject(WallObjectModel object) {
		if (this.selectedWallObject != object) {
			this.selectedWallObject = object;
			invalidate();
		}
	}

	/**
	 * Sets the measured size directly, truncating the float width and height to whole pixels.
	 */
	public void setSize(CGSize size) {
		setMeasuredDimension((int) size.getWidth(), (int) size.getHeight());
	}

	public void setSize(float width, float height) {
		setMeasuredDimension((int) width, (int) height);
	}

	/**
	 * Values are pixels, not model units; the view redraws at once.
	 */
	public void setTranslation(float x, float y) {
		this.translation.set(x, y);
		invalidate();
	}

	/**
	 * Resets the mode to Select and the note and object types to None for the new side. It does
	 * not redraw; the next onDraw sees the new model and relayouts if its height differs from
	 * wallHeight.
	 */
	public void setWallSideModel(WallSideModel wallSideModel) {
		this.actionMode = WallActionMode.Select;
		this.noteType = NoteType.None;
		this.objectType = WallObjectType.None;
		this.wallSideModel = wallSideModel;
	}

	/**
	 * Draws one dimension label centered at model point (x, y), scaling every offset by
	 * scaleFactor. Top and Bottom edges are horizontal; Left and Right are rotated by -90 degrees.
	 * Top and Left put the text and the dimension line on the negative side of the reference line,
	 * Bottom and Right on the positive side. Nothing is drawn when wallLength is zero or negative.
	 */
	private void drawMeasureValue(Canvas canvas, float scaleFactor, float x, float y, double wallLength, double objectLength,
			UIRectEdge edge) {
		if (wallLength > 0) {
			float distanceToWall = 6.5f * scaleFactor;
			float textOffset = 104 * scaleFactor;
			float segmentHeight = 52 * scaleFactor;
			float find = 84.5f * scaleFactor;
			float angle = (edge == UIRectEdge.Top || edge == UIRectEdge.Bottom) ? 0 : (float) -(Math.PI / 2);

			// For Top or Left, text starts a full text height before the line instead of 6.5 units
			// after it.
			distanceToWall = (edge == UIRectEdge.Top || edge == UIRectEdge.Left) ? -textOffset : distanceToWall;
			segmentHeight = (edge == UIRectEdge.Top || edge == UIRectEdge.Left) ? -segmentHeight : segmentHeight;
			find = (edge == UIRectEdge.Top || edge == UIRectEdge.Left) ? -find : find;

			// Pixel length of the dimension, used both for the extension lines and for the gap
			// test below.
			float length = (float)(wallLength * scaleFactor);

			String text = this.appSettings.getFormattedUnitValue(wallLength, true, true, this.exportSettings);
			// A positive objectLength whose formatted value differs from the wall value replaces
			// the label with it in parentheses; equal text keeps the plain value.
			if (objectLength > 0) {
				String objectText = this.appSettings.getFormattedUnitValue(objectLength, true, true, this.exportSettings);
				if (!text.equals(objectText)) {
					text = "(" + objectText + ")";
				}
			}
			this.paintFont.setTextSize(textOffset);
			this.paintFont.setTextAlign(Paint.Align.CENTER);
			// Text width plus 4 px gives the gap left open in the dimension line around the label.
			float space = this.paintFont.measureText(text) + 4f;

			canvas.save();
			canvas.translate(x * scaleFactor, y * scaleFactor);
			canvas.rotate((float) Math.toDegrees(angle));

			this.paintStroke.setColor((objectLength > 0) ? MEASURE_COLOR : LENGTH_COLOR);
			this.paintFill.setColor((objectLength > 0) ? MEASURE_COLOR : LENGTH_COLOR);
			// The baseline sits at distanceToWall + 0.8 of the text size. For Bottom at scale 0.2
			// that is 1.3 + 16.64 = 17.94 px below the line; for Top or Left it is -0.2 of the
			// text size, above the line.
			canvas.drawText(text, 0, distanceToWall + textOffset * 0.8f, this.paintFont);

			// Extension lines and segments need at least 8 px spare. A 1000-unit length at scale
			// 0.2 is 200 px, so a 60 px label plus 4 leaves 136 px and the lines are drawn.
			if ((length - space) > 8) {
				// measure left
				this.paintStroke.setStrokeWidth(0.5f);
				canvas.drawLine(-length / 2, 0, -length / 2, find, this.paintStroke);
				canvas.drawLine(-length / 2, segmentHeight, -space / 2, segmentHeight, this.paintStroke);

				// measure right
				canvas.drawLine(space / 2, segmentHeight, length / 2, segmentHeight, this.paintStroke);
				canvas.drawLine(length / 2, 0, length / 2, find, this.paintStroke);
			}
			canvas.restore();
		}
	}

	/**
	 * While an object is selected, every other object gets alpha 128, and the shared paints carry
	 * that alpha into the type-specific helper.
	 */
	private void drawObject(WallObjectModel wallObject, Canvas canvas, float scaleFactor) {
		boolean isSelected = (wallObject == this.selectedWallObject);
		int alpha = ((this.selectedWallObject != null) && !isSelected) ? 128 : 255;

		this.paintFill.setAlpha(alpha);
		this.paintStroke.setAlpha(alpha);
		this.paintFont.setAlpha(alpha);

		switch (wallObject.getObjectType()) {
		case Door:
			drawObjectDoor(wallObject, canvas, scaleFactor, isSelected);
			break;

		case Energy:
			// Energy points belong to one wall side and are drawn only on it. Doors and windows
			// are drawn on either side, with the subtype chosen per side.
			if (wallObject.getWallSide() == this.wallSideModel.getWallSide()) {
				drawObjectEnergy(wallObject, canvas, scaleFactor, isSelected);
			}
			break;

		case Window:
			drawObjectWindow(wallObject, canvas, scaleFactor, isSelected);
			break;

		default:
			break;
		}
	}

	/**
	 * Maps the object's model rectangle into the shared rect in pixels. A breakthrough is a plain
	 * filled rectangle. Other subtypes get a framed panel with a bitmap, and both get width and
	 * height labels.
	 */
	private void drawObjectDoor(WallObjectModel wallObject, Canvas canvas, float scaleFactor, boolean isSelected) {
		final RectF objectRect = this.wallSideModel.rectFromObject(wallObject);
		final WallObjectSubType subType = wallObject.getObjectSubTypeForWallSide(this.wallSideModel.getWallSide());

		final Matrix matrix = new Matrix();
		matrix.preScale(scaleFactor, scaleFactor);
		matrix.mapRect(this.rect, objectRect);

		if (subType == WallObjectSubType.Breakthrough) {
			this.paintFill.setColor(0xff999999);
			canvas.drawRect(this.rect, this.paintFill);

		} else {
			// The frame is extended 6 px down past the wall bottom, and the wall clip cuts it off.
			// With the 3 px inset and 6 px stroke, the outer stroke edge meets the object edges.
			// The rect is then restored for placing the image and the selection frame.
			this.rect.bottom += 6;
			this.path.rewind();
			this.rect.inset(3, 3);
			this.path.addRect(this.rect, Path.Direction.CW);
			this.rect.inset(-3, -3);
			this.rect.bottom -= 6;

			this.paintStroke.setStrokeWidth(6);
			this.paintFill.setColor(0xffe8e8e8);
			this.paintStroke.setColor(0xffe0e0e0);

			canvas.drawPath(this.path, this.paintFill);
			canvas.drawPath(this.path, this.paintStroke);

			int imageId = wallObject.getImageForObjectSubType(subType);
			Bitmap image = getImage(imageId);

			// The image sits 6 px above the bottom and is centered by default; hinge-side subtypes
			// push it 10 px from the left or right edge.
			float x = (rect.centerX() - image.getWidth() / 2);
			float y = (rect.bottom - image.getHeight() - 6);
			switch (subType) {
			case LeftUp:
			case LeftDown:
				// image on left
				x = rect.left + 10;
				break;
			case RightUp:
			case RightDown:
				// image right
				x = rect.right - image.getWidth() - 10;
				break;
			default:
				break;
			}
			canvas.drawBitmap(image, x, y, this.paintFill);
		}

		// Object height labels the left edge and width labels the top edge, with the object's own
		// measures as the values shown.
		drawMeasureValue(canvas, scaleFactor, objectRect.left, objectRect.centerY(), wallObject.getSize().getHeight(),
				wallObject.getMeasureHeight(), UIRectEdge.Left);

		drawMeasureValue(canvas, scaleFactor, objectRect.centerX(), objectRect.top, wallObject.getSize().getWidth(), wallObject.getMeasureWidth(),
				UIRectEdge.Top);

		// draw selection rect
		if (isSelected) {
			// don't show measures if only the background (walls) are visible
			if (this.actionMode != WallActionMode.Background) {
				// The left gap runs from 0 to the object's left edge, at three quarters of the
				// object's height. For a wall of length 4000 and an object at 1000 with width 900,
				// it spans 1000 centered at 500. The right gap is 4000 - 1000 - 900 = 2100,
				// centered at 4000 - 1050 = 2950.
				final double measureLeftObject = this.wallSideModel.getMeasureLeftFromObject(wallObject);
				final double measureRightObject = this.wallSideModel.getMeasureRightFromObject(wallObject);
				float y = objectRect.top + 3 / 4f * objectRect.height();
				float height = objectRect.left;
				float textY = objectRect.left / 2f;
				drawMeasureValue(canvas, scaleFactor, textY, y, height, measureLeftObject, UIRectEdge.Top);

				// measure right object
				height = (float)(this.wallSideModel.getWallSideLength() - objectRect.left - objectRect.width());
				textY = (float)(this.wallSideModel.getWallSideLength() - height / 2);
				drawMeasureValue(canvas, scaleFactor, textY, y, height, measureRightObject, UIRectEdge.Top);

				// measure top object
				final double measureTopObject = wallObject.getMeasureTop();
				// The top gap runs from the wall top to the object's top, at three quarters of the
				// object's width.
				height = objectRect.top;
				y = height / 2f;
				float x = objectRect.left + 3 / 4f * objectRect.width();
				drawMeasureValue(canvas, scaleFactor, x, y, height, measureTopObject, UIRectEdge.Left);
			}
			// The selection frame uses the unextended pixel rect, so it outlines the object
			// itself.
			this.paintStroke.setColor(SELECTED_COLOR);
			this.paintStroke.setStrokeWidth(1);
			canvas.drawRect(this.rect, this.paintStroke);
		}
	}

	/**
	 * Draws a filled 8 px circle with a 10 px cross at the object's scaled position. When selected
	 * outside Background mode, it adds gaps to all four wall edges.
	 */
	private void drawObjectEnergy(WallObjectModel wallObject, Canvas canvas, float scaleFactor, boolean isSelected) {
		final CGPoint position = this.wallSideModel.positionFromObject(wallObject);
		float x = position.x * scaleFactor;
		float y = position.y * scaleFactor;

		this.path.rewind();
		this.rect.set(x - 8, y - 8, x + 8, y + 8);
		this.path.addOval(this.rect, Path.Direction.CW);

		this.paintStroke.setStrokeWidth(0.5f);
		this.paintFill.setColor(0xffe8e8e8);
		if (isSelected && (this.actionMode != WallActionMode.Background)) {
			this.paintStroke.setColor(SELECTED_COLOR);
		} else {
			this.paintStroke.setColor(0xff707070);
		}

		// The circle is filled before the cross is added to the same path, so the stroke then
		// draws both the circle and the cross.
		canvas.drawPath(this.path, this.paintFill);

		this.path.moveTo(x, y - 10);
		this.path.lineTo(x, y + 10);
		this.path.moveTo(x - 10, y);
		this.path.lineTo(x + 10, y);
		canvas.drawPath(this.path, this.paintStroke);

		if (isSelected && (this.actionMode != WallActionMode.Background)) {
			float y2;
			float x2;
			float w;
			float h;
			double dist;
			// measure left
			dist = this.wallSideModel.getMeasureLeftFromObject(wallObject);
			y2 = position.y;
			w = position.x;
			x2 = position.x / 2f;
			drawMeasureValue(canvas, scaleFactor, x2, y2, w, dist, UIRectEdge.Bottom);

			// measure right
			dist = this.wallSideModel.getMeasureRightFromObject(wallObject);
			// Right and bottom gaps are the wall length or measure height minus the position, each
			// centered in the remaining span.
			w = (float)(this.wallSideModel.getWallSideLength() - position.x);
			x2 = (float)(this.wallSideModel.getWallSideLength() - w / 2);
			drawMeasureValue(canvas, scaleFactor, x2, y2, w, dist, UIRectEdge.Bottom);

			// measure top
			dist = wallObject.getMeasureTop();
			h = position.y;
			y2 = h / 2f;
			x2 = position.x;
			drawMeasureValue(canvas, scaleFactor, x2, y2, h, dist, UIRectEdge.Right);

			// measure bottom
			dist = wallObject.getMeasureBottom();
			h = (float)(this.wallSideModel.getMeasureHeight() - position.y);
			y2 = (float)(this.wallSideModel.getMeasureHeight() - h / 2f);
			drawMeasureValue(canvas, scaleFactor, x2, y2, h, dist, UIRectEdge.Right);
		}
	}

	/**
	 * Same layout as drawObjectDoor, but without the bottom extension, and with a fourth gap to
	 * the wall bottom when selected.
	 */
	private void drawObjectWindow(WallObjectModel wallObject, Canvas canvas, float scaleFactor, boolean isSelected) {
		final RectF objectRect = this.wallSideModel.rectFromObject(wallObject);
		final WallObjectSubType subType = wallObject.getObjectSubTypeForWallSide(this.wallSideModel.getWallSide());

		final Matrix matrix = new Matrix();
		matrix.preScale(scaleFactor, scaleFactor);
		matrix.mapRect(this.rect, objectRect);

		if (subType == WallObjectSubType.Breakthrough) {
			this.paintFill.setColor(0xff999999);
			canvas.drawRect(this.rect, this.paintFill);

		} else {
			// This inset is not undone, so the image placement and the selection frame use the
			// rect 3 px inside the object.
			this.rect.inset(3, 3);
			this.path.rewind();
			this.path.addRect(this.rect, Path.Direction.CW);

			this.paintStroke.setStrokeWidth(6);
			this.paintFill.setColor(0xfff2f7fd);
			this.paintStroke.setColor(0xffe0e0e0);

			canvas.drawPath(this.path, this.paintFill);
			canvas.drawPath(this.path, this.paintStroke);

			int imageId = wallObject.getImageForObjectSubType(subType);
			Bitmap image = getImage(imageId);

			float x = (rect.centerX() - image.getWidth() / 2);
			float y = (rect.bottom - image.getHeight() - 6);
			switch (subType) {
			case LeftUp:
			case LeftDown:
				// image on left
				x = rect.left + 10;
				break;
			case RightUp:
			case RightDown:
				// image right
				x = rect.right - image.getWidth() - 10;
				break;
			default:
				break;
			}
			canvas.drawBitmap(image, x, y, this.paintFill);
		}

		// draw object measured
		final CGSize size = wallObject.getSize();
		drawMeasureValue(canvas, scaleFactor, objectRect.left, objectRect.centerY(), size.getHeight(), wallObject.getMeasureHeight(),
				UIRectEdge.Left);
		drawMeasureValue(canvas, scaleFactor, objectRect.centerX(), objectRect.top, size.getWidth(), wallObject.getMeasureWidth(),
				UIRectEdge.Top);

		// draw selection rect
		if (isSelected) {
			if (this.actionMode != WallActionMode.Background) {
				final double measureLeftObject = this.wallSideModel.getMeasureLeftFromObject(wallObject);
				final double measureRightObject = this.wallSideModel.getMeasureRightFromObject(wallObject);

				// measure left object
				float y = objectRect.top + 3 / 4f * objectRect.height();
				float height = objectRect.left;
				float textY = objectRect.left / 2f;
				drawMeasureValue(canvas, scaleFactor, textY, y, height, measureLeftObject, UIRectEdge.Top);

				// measure right object
				height = (float)(this.wallSideModel.getWallSideLength() - objectRect.left - objectRect.width());
				textY = (float)(this.wallSideModel.getWallSideLength() - height / 2);
				drawMeasureValue(canvas, scaleFactor, textY, y, height, measureRightObject, UIRectEdge.Top);

				// measure top object
				final double measureTopObject = wallObject.getMeasureTop();
				height = objectRect.top;
				y = height / 2f;
				float x = objectRect.left + (3 / 4f * objectRect.width());

				drawMeasureValue(canvas, scaleFactor, x, y, height, measureTopObject, UIRectEdge.Left);

				// measure bottom object
				final double measureBottomObject = wallObject.getMeasureBottom();
				// The bottom gap is the measure height minus the object's bottom edge, centered in
				// that span.
				height = (float)(this.wallSideModel.getMeasureHeight() - objectRect.top - objectRect.height());
				y = (float)(this.wallSideModel.getMeasureHeight() - height / 2f);

				drawMeasureValue(canvas, scaleFactor, x, y, height, measureBottomObject, UIRectEdge.Left);
			}
			this.paintStroke.setColor(SELECTED_COLOR);
			this.paintStroke.setStrokeWidth(1);
			canvas.drawRect(this.rect, this.paintStroke);
		}
	}

	/**
	 * Decodes each drawable id once; later calls return the cached bitmap.
	 */
	private Bitmap getImage(int drawableId) {
		if (this.imageMap == null) {
			this.imageMap = new SparseArray<Bitmap>();
		}
		Bitmap bm = this.imageMap.get(drawableId);
		if (bm == null) {
			bm = BitmapFactory.decodeResource(getResources(), drawableId);
			this.imageMap.put(drawableId, bm);
		}
		return bm;
	}

	/**
	 * Runs only once the view has a height and a wall side. Scale is always recomputed, but the
	 * wall is repositioned only on first layout or when the wall height changed, so an existing
	 * translation is kept otherwise. Take a 1200 x 650 view, a wall 3000 long and 2500 high. Scale
	 * is 0.2 and the base offsets are tX 120 and tY 10. The 600 px wall fits the 960 px width, so
	 * tX becomes 300. The height needs 560 px, so tY becomes 55.
	 */
	private void updateScreenScale() {
		final int height = getMeasuredHeight();
		if ((height > 0) && (this.wallSideModel != null)) {
			final double wallMeasureHeight = this.wallSideModel.getMeasureHeight();

			this.scaleFactor = .2f * (height / 650f);

			if ((this.translation.getHeight() == 0) || (this.wallHeight != wallMeasureHeight)) {

				this.wallHeight = wallMeasureHeight;

				int tX = (int)(600f * this.scaleFactor);
				int tY = (int)(50f * this.scaleFactor);

				float requiredWidth = getMeasuredWidth() - tX * 2;
				double wallLength = this.wallSideModel.getWallSideLength();
				float v = (float)(wallLength * this.scaleFactor);
				if (v < requiredWidth) {
					tX += (requiredWidth - v) / 2;
				}

				float requiredHeight = (float)(wallMeasureHeight * this.scaleFactor + 60);
				if (requiredHeight < height) {
					tY += (height - requiredHeight) / 2;
				}
				setTranslation(tX, tY);
			}
		}
	}

	/**
	 * Inverts the onDraw transform in place, from view pixels to model units. With tX 300 and
	 * scale 0.2, x 320 becomes 100.
	 */
	protected void convertToPoint(CGPoint point) {
		point.x = (float)((point.x - this.translation.getWidth()) / this.scaleFactor);
		point.y = (float)((point.y - this.translation.getHeight()) / this.scaleFactor);
	}

	/**
	 * The context must be an Activity because of the cast used to reach the settings manager. The
	 * view uses a software layer.
	 */
	protected void init(Context context) {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		this.translation = new CGSize();
		this.appSettings = FloorPlanApp.getSettingsManager((Activity)context).getAppSettings();

		this.boschBlueColor = getResources().getColor(R.color.boschBlueColor);

		this.paintFont = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		this.paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paintStroke.setStyle(Paint.Style.STROKE);
		this.paintStroke.setStrokeWidth(1);
		this.paintStroke.setStrokeCap(Paint.Cap.ROUND);
		this.paintStroke.setStrokeJoin(Paint.Join.ROUND);

		this.paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paintFill.setStyle(Paint.Style.FILL);

		final float[] dashes = { 5, 2 };
		this.dashPathEffect = new DashPathEffect(dashes, 0);
		this.path = new Path();
		this.wallPath = new Path();
		this.rect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (this.wallSideModel != null) {
			if (!this.fixScreenScale) {
				// A change in the model's height means a new or edited wall side, so the layout is
				// redone before drawing.
				if (this.wallHeight != this.wallSideModel.getMeasureHeight()) {
					updateScreenScale();
				}
			}
			canvas.save();
			canvas.translate((float)this.translation.getWidth(), (float)this.translation.getHeight());

			final double wallLength = this.wallSideModel.getWallSideLength();
			final double wallHeight = this.wallSideModel.getMeasureHeight();
			final double wallLengthMeasure = this.wallSideModel.getMeasureLength();

			// draw height measure
			drawMeasureValue(canvas, this.scaleFactor, 0, (float)(wallHeight / 2f), wallHeight, 0, UIRectEdge.Left);

			// draw length measure
			drawMeasureValue(canvas, this.scaleFactor, (float)(wallLength / 2), (float)wallHeight, wallLength, wallLengthMeasure,
					UIRectEdge.Bottom);

			this.paintStroke.setStrokeWidth(1);
			this.paintStroke.setStrokeCap(Paint.Cap.BUTT);
			this.paintStroke.setStrokeJoin(Paint.Join.BEVEL);

			// The wall face in pixels, with its top-left corner at the translated origin.
			MathUtils.CGRectMake(this.rect, 0, 0, (float)(wallLength * this.scaleFactor), (float)(wallHeight * this.scaleFactor));

			// The shadow strip is a trapezoid 7 px above the wall top, with 10 px slanted ends.
			this.wallPath.rewind();
			this.wallPath.moveTo(0, 0);
			this.wallPath.lineTo(10, -7);
			this.wallPath.lineTo((float)(this.scaleFactor * wallLength - 10), -7);
			this.wallPath.lineTo((float)(this.scaleFactor * wallLength), 0);
			this.wallPath.close();

			// draw shadow
			this.paintFill.setColor(0xffc0d1dc);
			canvas.drawPath(this.wallPath, this.paintFill);

			this.wallPath.rewind();
			this.wallPath.addRect(this.rect, Path.Direction.CW);

			this.paintFill.setColor(0xffffffff);
			canvas.drawPath(this.wallPath, this.paintFill);

			// A dashed line marks where the second left offset ends, drawn only when the gap
			// exceeds 0.01 model units; the right side is mirrored from the wall end.
			double offset = this.wallSideModel.getWallSideLeftOffset() - this.wallSideModel.getWallSideLeftOffset2();

			if (offset > 0.01) {
				this.paintStroke.setColor(0x80505050);
				this.paintStroke.setStrokeWidth(0.5f);
				this.paintStroke.setPathEffect(this.dashPathEffect);
				canvas.drawLine((float)(offset * this.scaleFactor), 0, (float)(offset * this.scaleFactor), (float)(wallHeight * this.scaleFactor),
						this.paintStroke);
				this.paintStroke.setPathEffect(null);
			}

			offset = this.wallSideModel.getWallSideRightOffset() - this.wallSideModel.getWallSideRightOffset2();

			if (offset > 0.01) {
				this.paintStroke.setPathEffect(this.dashPathEffect);
				this.paintStroke.setColor(0x80505050);
				this.paintStroke.setStrokeWidth(0.5f);
				canvas.drawLine((float)((wallLength - offset) * this.scaleFactor), 0, (float)((wallLength - offset) * this.scaleFactor),
						(float)(wallHeight * this.scaleFactor), this.paintStroke);
				this.paintStroke.setPathEffect(null);
			}

			canvas.save();
			this.paintStroke.setStrokeCap(Paint.Cap.SQUARE);
			this.paintStroke.setStrokeJoin(Paint.Join.MITER);
			// Objects are clipped to the wall face. The selected object is drawn after all the
			// others so it stays on top.
			canvas.clipRect(this.rect);

			for (WallObjectModel wallObject : this.wallSideModel.getWall().getAllWallObjects()) {
				if (wallObject != this.selectedWallObject) {
					drawObject(wallObject, canvas, this.scaleFactor);
				}
			}
			if (this.selectedWallObject != null) {
				drawObject(this.selectedWallObject, canvas, this.scaleFactor);
			}

			canvas.restore();

			// Notes are faded to 0x99 while objects are being edited.
			int alpha = (this.actionMode == WallActionMode.Object) ? 0x99 : 0xff;

			// notes
			this.paintFill.setColor(0xffeaf2fc);
			this.paintFill.setAlpha(alpha);
			this.paintStroke.setAlpha(alpha);

			this.paintStroke.setStrokeWidth(1.3f);

			for (NoteModel note : this.wallSideModel.getWall().getAllNotes()) {
				// Only notes on this wall side are drawn; photo and to-do notes get their own
				// icons, other types the note icon.
				if (note.getWallSide() == this.wallSideModel.getWallSide()) {
					boolean isActive = this.selectedNote == note;

					int imageId = (isActive) ? R.drawable.ic_plan_notes_active : R.drawable.ic_plan_notes_default;

					if (note.getNoteType() == NoteType.Image) {
						imageId = (isActive) ? R.drawable.ic_plan_photos_active : R.drawable.ic_plan_photos_default;
					} else if (note.getNoteType() == NoteType.Todos) {
						imageId = (isActive) ? R.drawable.ic_plan_todo_active : R.drawable.ic_plan_todo_default;
					}

					if (isActive) {
						this.paintStroke.setColor(SELECTED_COLOR);
					} else {
						this.paintStroke.setColor(this.boschBlueColor);
					}
					this.paintStroke.setAlpha(alpha);

					final Bitmap img = getImage(imageId);

					int w = img.getWidth();
					int h = img.getHeight();

					final CGPoint position = this.wallSideModel.positionFromNote(note);
					float x = position.x * this.scaleFactor;
					float y = position.y * this.scaleFactor;

					// The rect is the bitmap size centered on the note position; the outer circle
					// is 5 px larger on each side.
					this.rect.set(x - w / 2, y - h / 2, w / 2 + x, h / 2 + y);

					this.path.rewind();
					this.rect.inset(-5, -5);
					this.path.addOval(this.rect, Path.Direction.CW);
					this.rect.inset(5, 5);

					canvas.drawPath(this.path, this.paintFill);
					canvas.drawPath(this.path, this.paintStroke);

					canvas.drawBitmap(img, null, this.rect, null);
				}
			}
			// Alpha is reset so the outline and later draws are opaque.
			this.paintFill.setAlpha(0xff);
			this.paintStroke.setAlpha(0xff);

			this.paintStroke.setStrokeWidth(1);
			this.paintStroke.setColor(0xff505050);

			// wallPath still holds the wall rectangle, so this strokes the outline above the
			// objects and notes.
			canvas.drawPath(this.wallPath, this.paintStroke);

			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Scale and position are recomputed after every measure pass, even when fixScreenScale is
		// set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		updateScreenScale();
	}

}
