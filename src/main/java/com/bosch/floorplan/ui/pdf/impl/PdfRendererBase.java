package com.bosch.floorplan.ui.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.DisplayMode;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.PdfPageSize;
import com.bosch.floorplan.enums.PlanActionMode;
import com.bosch.floorplan.enums.Unit;
import com.bosch.floorplan.enums.WallActionMode;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.CGSize;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.NoteTodoModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.model.WallSideModel;
import com.bosch.floorplan.settings.ExportSettings;
import com.bosch.floorplan.ui.pdf.IPdfRenderer;
import com.bosch.floorplan.ui.utils.BitmapUtils;
import com.bosch.floorplan.ui.utils.MathUtils;
import com.bosch.floorplan.ui.view.PlanBaseView;
import com.bosch.floorplan.ui.view.WallBaseView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class PdfRendererBase implements IPdfRenderer {

	/**
	 * Paper geometry for one page size: the page in its own page units and in mm, a fixed 4 mm
	 * border, and the content area inside the border in both units.
	 */
	protected static class PdfSizeInfo {
		/**
		 * Header height; it matches the 15.5 mm band plus the 1.5 mm strip drawn by
		 * beginPageWithPdfSize, and note and wall pages start their content below it.
		 */
		private final static float headerHeightInMM = 17.0f;
		
		private final CGSize pageSize;
		private final CGSize pageSizeInMM;
		
		private final float pageBorderInMM;
		private final float pxPmm;
		
		//* Content size in pixel
		private final float width;
		private final float height;
		private final float pageBorder;

		//* Content size in mm
		private final float widthInMM;
		private final float heightInMM;

		private final String name;

		/**
		 * Sizes are landscape, with the longer side as width; any page size other than A4, A3 and
		 * A2 returns null.
		 */
		public static PdfSizeInfo pageInfoWithPdfSize (PdfPageSize pdfSize) {
			PdfSizeInfo sizeInfo = null;
			switch (pdfSize) {
			case A4:
				sizeInfo = initWithName("A4", CGSize.Make(842.0, 595.0 ), CGSize.Make(297.0, 210.0));
				break;
				
			case A3:
				sizeInfo = initWithName("A3", CGSize.Make(1191.0, 842.0 ), CGSize.Make(420.0, 297.0));
				break;
				
			case A2:
				sizeInfo = initWithName("A2", CGSize.Make(1684.0, 1191.0 ), CGSize.Make(594.0, 420.0));
				break;
			
			default:
				break;
			}
			return sizeInfo;
		}
		
		public static PdfSizeInfo initWithName(String _name, CGSize _pageSize, CGSize _pageSizeInMM) {
			return new PdfSizeInfo(_name, _pageSize, _pageSizeInMM);
		}
		
		private PdfSizeInfo (String _name, CGSize _pageSize, CGSize _pageSizeInMM) {

			final float _pageBorderInMM = 4.0f;
			
			this.name = _name;
			this.pageSize = _pageSize;				//* Page size in pixel
			this.pageSizeInMM = _pageSizeInMM;		//* Page size in mm
			this.pageBorderInMM = _pageBorderInMM;	//* Page border in mm
			// Page units per millimetre, taken from the widths only, e.g. 842 / 297 ≈ 2.835 for
			// A4; A3 and A2 give nearly the same value.
			this.pxPmm = (float)(pageSize.getWidth() / pageSizeInMM.getWidth());	//* Pixel per mm
			
			// Content area is the page minus the border on both sides: A4 gives 297 − 8 = 289 mm
			// by 210 − 8 = 202 mm.
			widthInMM = (float)(pageSizeInMM.getWidth() - pageBorderInMM * 2.0f);
			heightInMM = (float)(pageSizeInMM.getHeight() - pageBorderInMM * 2.0f);

			// Border and content converted to page units, e.g. the A4 border is 4 × 2.835 ≈ 11.3.
			pageBorder = pageBorderInMM * pxPmm;	//* Page border in pixel
			width = widthInMM * pxPmm;				//* Drawing width in pixel
			height = heightInMM * pxPmm;			//* Drawing height in pixel
		}
		
		/**
		 * Factor from page units to device pixels at the given dpi: the page width in mm goes
		 * through Unit.in, is multiplied by dpi, then divided by the width in page units.
		 * beginPageWithPdfSize multiplies the page size by it to get the canvas size it requests.
		 */
		public double getScaleForDPI (float dpi) {
			final double pxWidth = Unit.in.fromMillimeter(pageSizeInMM.getWidth() ) * dpi;
			return pxWidth / pageSize.getWidth();
		}

		/**
		 * Picks the next standard ratio at or above the plan's required ratio, so the plan always
		 * fits, together with a scale-bar segment length in mm and its label. Each pair agrees on
		 * paper: 20 mm at 1:100 is 2 m, 13.33 mm at 1:150 is about 2 m, 20 mm at 1:25 is 50 cm. A
		 * required 120 falls into the second branch and yields 1:150.
		 */
		private Scale scaleFromScaleRatio (float scaleRatio, float scaleWidth) {
			final Scale scale = new Scale();
			if (scaleRatio > 150.0f)	{scale.ratio = 200.0f; scale.width = 10.0f; scale.string = "2m";}
			else if (scaleRatio > 100.0f)	{scale.ratio = 150.0f; scale.width = 13.33f; scale.string = "2m";}
			else if (scaleRatio > 50.0f)	{scale.ratio = 100.0f; scale.width = 20.0f; scale.string = "2m";}
			else if (scaleRatio > 25.f)		{scale.ratio = 50.0f; scale.width = 20.0f; scale.string = "1m";}
			else if (scaleRatio > 10.0f)	{scale.ratio = 25.0f; scale.width = 20.0f; scale.string = "50cm";}
			else							{scale.ratio = 10f; scale.width = 20.0f; scale.string = "20cm";}
			return scale;
		}
	}
	
	/**
	 * Chosen scale: N of the ratio 1 : N, the length in mm of one scale-bar segment, and that
	 * segment's label.
	 */
	private static class Scale {
		float ratio;
		float width;
		String string;
	}

	//* Pdf document wrapper
	Canvas pdfContext;
	
    private final Context context;
    /**
     * Off-screen plan view, reused for every plan page and also the source of the header logo
     * image.
     */
    private final PlanBaseView planView;
	/**
	 * Running page counter printed in each header; beginPageWithPdfSize increments it once per
	 * opened page.
	 */
	private int pageNo;
	private int pageNumber;
	/**
	 * Geometry of the page currently being drawn; set by beginPageWithPdfSize and read by every
	 * layout step after it.
	 */
	private PdfSizeInfo sizeInfo;
	/**
	 * When true, the plan page also gets a millimetre ruler and outlines of its areas.
	 */
	private boolean debug;
	
	/**
	 * Text is drawn at this many times its size on a canvas scaled down by the same factor, so
	 * Paint works with sizes like 250 instead of 2.5.
	 */
	private static final float magnifier = 100;
	
	/**
	 * Scratch objects shared by many methods and overwritten on every call; the CGSize returned by
	 * drawBadge or sizeWithFont is this shared size, so callers must read it before the next
	 * drawing or measuring call.
	 */
	private final Rect rec;
	private final CGSize size;
	private final RectF rect;
	private final Path path;
	/**
	 * Holds the plan's thumbnail outline from addPlanPage while that plan's note and wall pages
	 * are built.
	 */
	private final Path thumbPath;
	/**
	 * Set by translatedPath and then reused by drawSketch to map overlay, wall and note points
	 * into the same sketch space.
	 */
	private final Matrix transform;
	
	/**
	 * Dash pattern of 2 on and 1.5 off in canvas units, which are millimetres once a page is open.
	 */
	private final DashPathEffect dashPathEffect;
	
	//* Paints
	private final Paint paintFill;
	private final Paint paintStroke;
	private final int boschBlueColor;
	private final int boschPictureNoteColor;
	private final int boschTodoNoteColor;
	private final int boschTextNoteColor;
	
	//* Fonts
	private final Typeface boschLightFont;
	private final Typeface boschRegularFont;
	private final Typeface boschBoldFont;
	/**
	 * Shared by all text drawing; earlier calls leave their size, typeface, alignment and colour
	 * behind, so each user sets what it needs first.
	 */
	private final TextPaint paintText;
	
    //* ----------------------------------------------------------------------
    //* Construction/Destruction
    //* ----------------------------------------------------------------------
	public PdfRendererBase(Context context) {
		this.context = context;
		// Built once; addPlanPage reconfigures it with each plan's size, settings and translation.
		this.planView = new PlanBaseView(context);		
		this.pageNo = 0;
		
		this.rec = new Rect();
		this.size = new CGSize();
		this.rect = new RectF();
		this.path = new Path();
		this.thumbPath = new Path();
		this.transform = new Matrix();
		
		final float[] dashs = {2f, 1.5f};
		this.dashPathEffect = new DashPathEffect(dashs, 0);
		
		this.paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paintFill.setStyle(Paint.Style.FILL);

		this.paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paintStroke.setStyle(Paint.Style.STROKE);
		
		//* Colors
		this.boschBlueColor = context.getResources().getColor(R.color.boschBlueColor);
		this.boschPictureNoteColor = context.getResources().getColor(R.color.boschPictureNoteColor);
		this.boschTodoNoteColor = context.getResources().getColor(R.color.boschTodoNoteColor);
		this.boschTextNoteColor = context.getResources().getColor(R.color.boschTextNoteColor);

		//* Fonts
		this.boschLightFont   = Typeface.createFromAsset(context.getAssets(), "fonts/bosan02l.ttf");
		this.boschRegularFont = Typeface.createFromAsset(context.getAssets(), "fonts/bosan03l.ttf");
		this.boschBoldFont    = Typeface.createFromAsset(context.getAssets(), "fonts/bosan06l.ttf");
		
		this.paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		this.paintText.setTypeface(this.boschBoldFont);
		this.paintText.setTextAlign(Paint.Align.LEFT);		
    }
    
	/**
	 * Plan pages requested through this entry point always use A4.
	 */
	@Override
	public boolean addPlanPage (PlanModel plan, ExportSettings exportSettings, float deviceScreenScale) {
		final PdfPageSize pdfSize = PdfPageSize.A4;
		
		return addPlanPage(plan, pdfSize, exportSettings, deviceScreenScale);
	}

	/**
	 * Returns the canvas for a new page of the given pixel size, or null, in which case
	 * beginPageWithPdfSize reports failure; an OutOfMemoryError from here is retried once at half
	 * the DPI.
	 */
	protected abstract Canvas createPdfPage (int width, int height, int pageNumber);
	/**
	 * Receives the halved DPI after an out-of-memory retry, so later pages are sized from the
	 * lower value.
	 */
	protected abstract void setDPI (float dpi);
	protected abstract float getDPI ();

	/**
	 * Clears pdfContext, so any drawing call made before the next beginPageWithPdfSize fails with
	 * a NullPointerException.
	 */
	protected boolean endPage () {
		pdfContext = null;
		return true;
	}
	
	/**
	 * Cover page with a title line and a boxed table of project fields; returns false when the
	 * page could not be opened.
	 */
	@Override
	public boolean addProjectPage (ProjectModel project) {
		boolean success = false;
		if( beginPageWithPdfSize(PdfPageSize.A4) ) {
			float cellSpace = 5;
			float textSize = 2.0f;
			// drawText returns the drawn width in mm, so adding it to cellSpace places each
			// following title part directly after the previous one on one line at y = 2 mm.
			cellSpace += drawText("Floor", cellSpace, textSize, boschBoldFont, 8.5f, boschBlueColor) + 0;
			cellSpace += drawText("Plan", cellSpace, textSize, boschRegularFont, 8.5f, boschBlueColor) + 0;
			drawText(" PDF-Export", cellSpace, textSize, boschRegularFont, 8.5f, Color.BLACK);
				
			//* Background
			float borderSize = 1.8f;
			// Outer box, then inset by 1.8 mm on each side and refilled, which leaves a 1.8 mm
			// frame.
			MathUtils.CGRectMake(rect, 14.1f, 67.0f, 158.7f, 70.5f);
			paintFill.setColor(0xffd2dde5);
			pdfContext.drawRect(rect, paintFill);
			rect.inset(borderSize, borderSize);
			paintFill.setColor(0xfff0f2f5);
			pdfContext.drawRect(rect, paintFill);

			//* Lines
			pdfContext.clipRect(rect);
			// Clip and translation are not undone: all later coordinates on this page are relative
			// to the inner box and clipped to it until endPage.
			pdfContext.translate(rect.left, rect.top);			
			
			// Four horizontal dashed rules split the box into a top row and three field rows; the
			// vertical segments at x = 88 split each field row into two columns.
			path.rewind();
			path.moveTo( 4.3f, 13.4f); path.lineTo(150.0f, 13.4f);
			path.moveTo( 4.3f, 29.6f); path.lineTo(150.0f, 29.6f);
			path.moveTo( 4.3f, 45.9f); path.lineTo(150.0f, 45.9f);
			path.moveTo( 4.3f, 62.1f); path.lineTo(150.0f, 62.1f);

			path.moveTo(88.0f, 13.4f); path.lineTo(88.0f, 29.6f);
			path.moveTo(88.0f, 29.6f); path.lineTo(88.0f, 45.9f);
			path.moveTo(88.0f, 45.9f); path.lineTo(88.0f, 62.1f);
	
			paintStroke.setPathEffect(dashPathEffect);
			paintStroke.setColor(0xffd2dde5);
			paintStroke.setStrokeWidth(0.35f);
			pdfContext.drawPath(path, paintStroke);
			// Dash effect removed so later strokes on the shared paint are solid again.
			paintStroke.setPathEffect(null);
				
			//* Cells
	        String label;
			textSize = 6.0f;
				
			float x = 4.2f;
			float y = 2.9f;
			label = getString(R.string.project) + ": ";
			// The label's width advances x, so the project name follows it directly.
			x += drawText(label, x, y, boschBoldFont, textSize, Color.RED);
			drawText(project.getName(), x, y, boschRegularFont, textSize, Color.BLACK);
				
			textSize = 2.82f;
			// Each field puts a small label at its row top and the value 5.3 mm lower, left column
			// at x = 4.3 and right column at 89.6; null values are skipped by drawText.
			drawText(getString(R.string.customer_name), 4.3f, 14.5f, boschBoldFont, textSize, Color.RED);
			drawText(project.getCustomerName(), 4.3f, 19.8f, boschLightFont, 5.0f, Color.BLACK);
				
			drawText(getString(R.string.street), 89.6f, 14.5f, boschBoldFont, textSize, Color.RED);
			drawText(project.getStreet() + " " + project.getStreetNo(), 89.6f, 19.8f, boschLightFont, 5.0f, Color.BLACK);

			drawText(getString(R.string.zip_and_place), 4.3f, 30.7f, boschBoldFont, textSize, Color.RED);
			drawText(project.getZipCity(), 4.3f, 36.0f, boschLightFont, 5.0f, Color.BLACK);
				
			drawText(getString(R.string.country), 89.6f, 30.7f, boschBoldFont, textSize, Color.RED);
			drawText(project.getCountry(), 89.6f, 36.0f, boschLightFont, 5.0f, Color.BLACK);

			drawText(getString(R.string.telephone), 4.3f, 46.9f, boschBoldFont, textSize, Color.RED);
			drawText(project.getPhone(), 4.3f, 52.2f, boschLightFont, 5.0f, Color.BLACK);

			drawText(getString(R.string.pdf_creation_date), 89.6f, 46.9f, boschBoldFont, textSize, Color.RED);
			// Creation date in the device's locale date format.
			DateFormat df = android.text.format.DateFormat.getDateFormat(context);
			String curDate = df.format(new Date());
			drawText(curDate, 89.6f, 52.2f, boschLightFont, 5.0f, Color.BLACK);
				
			endPage();
			success = true;
		}
		return success;
	}

	/**
	 * Builds the plan page, then the note and wall-side pages after it. Notes are sorted into
	 * three lists by type, each filled only when its export setting is on; qualifying wall sides
	 * are gathered for pages of their own.
	 */
	protected boolean addPlanPage (PlanModel plan, PdfPageSize pdfSize, ExportSettings exportSettings, float deviceScreenScale) {
		final boolean exportNotes = exportSettings.isExportNotes();
		final boolean exportTodos = exportSettings.isExportTodos();
		final boolean exportPictures = exportSettings.isExportPictures();
		final boolean exportWallsWithObjects = exportSettings.isExportWallsWithObjects();
		
		final ArrayList<NoteModel> notes = new ArrayList<>();			//* Text note models
		final ArrayList<NoteModel> todoNotes = new ArrayList<>();		//* Todo note models
		final ArrayList<NoteModel> pictureNotes = new ArrayList<>();	//* Picture note models
		final ArrayList<WallSideModel> wallSides = new ArrayList<>();	
		
		for (final NoteModel note : plan.getAllNotes()) {
			if (note.getNoteType() == NoteType.Text && exportNotes) {
				notes.add(note);
			}
			else if (note.getNoteType() == NoteType.Todos && exportTodos) {
				todoNotes.add(note);
			}
			else if (note.getNoteType() == NoteType.Image && exportPictures) {
				pictureNotes.add(note);
			}
		}

        final List<WallModel> walls = plan.getAllWalls();
		for (final WallModel wall : walls) {
			// && binds tighter than ||: a side qualifies when it carries objects and object export
			// is on, or carries notes and any note type is exported. Each qualifying side of a
			// wall becomes its own WallSideModel and later its own page.
			if (exportWallsWithObjects && wall.hasObjectsOnWallSide(WallSideSelection.First) ||
				(exportNotes || exportTodos || exportPictures) && wall.hasNotesOnWallSide(WallSideSelection.First)) {
				final WallSideModel wallSideModel = new WallSideModel(plan, wall, WallSideSelection.First);
				wallSides.add(wallSideModel);
			}
			if (exportWallsWithObjects && wall.hasObjectsOnWallSide(WallSideSelection.Second) ||
				(exportNotes || exportTodos || exportPictures) && wall.hasNotesOnWallSide(WallSideSelection.Second)) {
				final WallSideModel wallSideModel = new WallSideModel(plan, wall, WallSideSelection.Second);
				wallSides.add(wallSideModel);
			}
		}
		
		boolean success = false;
		if( beginPageWithPdfSize(pdfSize) ) {
			// Drawing area below the 17 mm header with a 6 mm margin on each side: A4 gives 289 −
			// 12 = 277 mm by 202 − 29 = 173 mm.
			final CGSize contentSizeInMM = CGSize.Make(sizeInfo.widthInMM - 12, sizeInfo.heightInMM - 17 - 12 );
			final RectF planBounds = plan.getBoundsWithExportSettings( exportSettings );
			// Plan units needed per paper millimetre on the tighter axis, e.g. bounds of 20000 ×
			// 9000 give max(72.2, 52.0) = 72.2, which scaleFromScaleRatio turns into 1:100.
			final double planSizeScale = Math.max(planBounds.width() / contentSizeInMM.getWidth(), planBounds.height() / contentSizeInMM.getHeight());
			final Scale scale = sizeInfo.scaleFromScaleRatio( (float)planSizeScale, 1.0f );
			
			//* Draw header
			final String scaleRatioText = String.format(Locale.US, "1 : %d  (%s %s)", (int)scale.ratio, sizeInfo.name, getString(R.string.print));
			final Typeface font = boschRegularFont;
			float x, y;
			
			drawText( getString(R.string.drawing) + ":", 4.9f, 2.1f, font, 4.2f, Color.BLACK );
			drawText( getString(R.string.scale_ratio) + ":", 4.9f, 7.1f, font, 4.2f, Color.BLACK );
			drawText( plan.getName(), 29.6f, 2.1f, font, 4.2f, Color.BLACK );
			drawText( scaleRatioText, 29.6f, 7.1f, font, 4.2f, Color.BLACK );

			//* Draw ruler
			if( debug ) {
				path.rewind();
				// One tick per millimetre along the top of the content area, longer ticks every 10
				// mm.
				for (int i = 0; i <= sizeInfo.widthInMM; i++) {
					boolean even = i % 10 == 0;
					path.moveTo(i, 17.5f); path.lineTo(i, even ? 18.9f : 18.3f);
				}
				paintStroke.setColor(Color.BLACK);
				paintStroke.setStrokeWidth(0.18f);
				pdfContext.drawPath(path, paintStroke);
				paintStroke.setColor(0xffa0a0a0);	//* 160
				paintStroke.setStrokeWidth(0.09f);
				MathUtils.CGRectMake(rect, 0, 17, sizeInfo.widthInMM, sizeInfo.heightInMM - 17 );
				pdfContext.drawRect(rect, paintStroke);
				paintStroke.setColor(0xffa0a0a0);
				paintStroke.setStrokeWidth(0.09f);
				// This outline marks the plan drawing area at the same (6, 23) mm origin used for
				// the plan below.
				rect.set(6, 23, 6 + (float)contentSizeInMM.getWidth(), 23 + (float)contentSizeInMM.getHeight() );
				pdfContext.drawRect(rect, paintStroke);
			}
			
			//* Draw scale bar
			paintStroke.setStrokeWidth(0.09f);
			paintFill.setColor(0xff606060);		//* 96
			paintStroke.setColor(0xff606060);  
			// Scale bar at the bottom-left: an outline three segments long with the first and
			// third filled, so the pattern alternates filled, empty, filled; scale.width is one
			// segment.
			MathUtils.CGRectMake(rect, 0, sizeInfo.heightInMM - 2.5f, scale.width * 3, 2.5f );
			pdfContext.drawRect(rect, paintStroke);
			MathUtils.CGRectMake(rect, 0, sizeInfo.heightInMM - 2.5f, scale.width, 2.5f );
			pdfContext.drawRect(rect, paintFill);
			MathUtils.CGRectMake(rect, scale.width * 2, sizeInfo.heightInMM - 2.5f, scale.width, 2.5f );
			pdfContext.drawRect(rect, paintFill);
			final CGSize scaleTextSize = sizeWithFont(scale.string, boschRegularFont, 1.8f);
			// Label centred at 1.5 segment widths plus 3.5 mm from the left.
			x = 3.5f + 1.5f * scale.width - (float)scaleTextSize.getWidth() / 2;
			drawText (scale.string, x, sizeInfo.heightInMM, boschRegularFont, 1.8f, 0xff606060);

			//* Draw Text/Picture/Notes legend
			x = sizeInfo.widthInMM - 15;
			// Legend runs right to left from 15 mm inside the right edge; each drawNoteLabel
			// returns the x where the next label must end.
			y = sizeInfo.heightInMM - 3.1f;
		
	        int pictureCount = 0;
	        int todoCount = 0;
	        int noteCount = 0;
		    // Counts cover every note of the plan, but a type's label is drawn only when its
		    // export setting is on and its count is non-zero.
		    for (final NoteModel note : plan.getAllNotes() ) {
		    	if( note.getNoteType() == NoteType.Image ) ++pictureCount;
		    	else if( note.getNoteType() == NoteType.Todos ) ++todoCount;
		    	else if( note.getNoteType() == NoteType.Text ) ++noteCount;
		    }
			if( exportSettings.isExportPictures() && pictureCount > 0 ) {
				x = drawNoteLabel(getString(R.string.pictures), pictureCount, boschPictureNoteColor, x, y );
			}
			if( exportSettings.isExportTodos() && todoCount > 0 ) {
				x = drawNoteLabel(getString(R.string.to_dos), todoCount, boschTodoNoteColor, x, y );
			}
			if( exportSettings.isExportNotes() && noteCount > 0 ) {
				drawNoteLabel(getString(R.string.notes), noteCount, boschTextNoteColor, x, y );
			}

			//* Set up plan view, drawn at 6 units per mm
			planView.setDeviceScreenScale(deviceScreenScale);
			// The view gets 6 units per mm of drawing area; the canvas is scaled by 1/6 before
			// drawing, which brings it back to millimetres.
			planView.setSize((float)contentSizeInMM.getWidth() * 6.0f, (float)contentSizeInMM.getHeight() * 6.0f );
			planView.setPlan(plan);
			planView.setExportSettings(exportSettings);
			planView.setDisplayMode(DisplayMode.Export);
			planView.setActionMode(PlanActionMode.Draw);
			
			// Plan units to view units: 1/ratio mm per plan unit times 6 view units per mm, e.g.
			// 0.06 at 1:100.
			float denormalizeFactor = 6.0f / scale.ratio;
			// Moves the plan's top-left to the origin, then adds half the spare room to centre it.
			// At 1:100 with a 277 mm width: 27700 − 20000 = 7700, half is 3850; with left = 500
			// this gives (3850 − 500) × 0.06 = 201 view units, 33.5 mm.
			float moveFactorX = (float)(-planBounds.left + (contentSizeInMM.getWidth() * scale.ratio - planBounds.width() ) / 2) * denormalizeFactor;
			float moveFactorY = (float)(-planBounds.top + (contentSizeInMM.getHeight() * scale.ratio - planBounds.height() ) / 2) * denormalizeFactor;
			// The zoom passed is the view's own screen scale times denormalizeFactor, with the
			// centring offsets from above.
			planView.setTranslation(planView.getScreenScale() * denormalizeFactor, moveFactorX, moveFactorY);
			
			//* Clip drawing area
			x = 6;
			y = 17 + 6;
			// Origin moved to the drawing area at (6, 23) mm and clipped to it, so the plan cannot
			// spill into the header or legend.
			pdfContext.translate( x, y );
			pdfContext.clipRect( MathUtils.CGRectMake( rect, 0, 0, contentSizeInMM.getWidth(), contentSizeInMM.getHeight() ) );
			pdfContext.scale(1f / 6, 1f / 6);
			planView.drawPlan(pdfContext);
			// The plan page is closed before any follow-up page opens, since every page uses the
			// single pdfContext.
			endPage();

			//* Add page: Notes
			if( notes.size() > 0 || todoNotes.size() > 0 || pictureNotes.size() > 0 || wallSides.size() > 0 ) {
				// The whole plan's thumbnail outline is the sketch on the plan's note pages and
				// the floor sketch on each wall page.
				plan.getThumbnailPath(thumbPath);
				if (notes.size() > 0) {
					addTextNotePages(notes, thumbPath, null, plan.getName(), null, pdfSize, exportSettings);
				}
				if (todoNotes.size() > 0) {
					addTodoNotePages(todoNotes, thumbPath, null, plan.getName(), null, pdfSize, exportSettings);
				}
				if (pictureNotes.size() > 0) {
					addPictureNotePages(pictureNotes, thumbPath, null, plan.getName(), null, pdfSize, exportSettings);
				}
				for (final WallSideModel wall : wallSides) {
					addWallSidePage(wall, thumbPath, pdfSize, exportSettings);
				}
			}
			// Success reflects only the opening of the plan page; the follow-up methods return
			// nothing.
			success = true;      
		}
		return success;
	}
	
	/**
	 * Draws a filled pill with a white number, top edge at y, and returns its size in mm in the
	 * shared size object. It works in magnified units: text size 220 is 2.2 mm, and the height is
	 * fixed at 308, i.e. 3.08 mm.
	 */
	private CGSize drawBadge (int number, int color, float x, float y, Align positionAlignment ) {
		final String string = String.format("%d", number);
		x = x * magnifier;
		y = y * magnifier;
		
		paintText.setTextSize(220.0f);
		paintText.setTypeface(boschRegularFont);
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setColor(Color.WHITE);
		final float textSize	= paintText.measureText(string);
		final float textHeight	= 308.0f;
		
		size.set(textSize, textHeight);
		// Width is at least the height, so one digit gives a circle; longer numbers get half a
		// height of padding, e.g. "12" measuring 250 gives max(308, 404) = 404.
		size.setWidth( Math.max(size.getHeight(), size.getWidth() + size.getHeight() / 2) );

		// LEFT keeps the left edge at x, CENTER centres the badge on x, and any other value puts
		// the right edge 1 magnified unit left of x.
		switch (positionAlignment) {
		case LEFT:
			break;
			
		case CENTER:
			x -= size.getWidth() / 2;
			break;
			
		default:
			x -= size.getWidth() + 1;	//* 1 is space to next element
			break;
		}
		
		MathUtils.CGRectMake( rect, x, y, size.getWidth(), size.getHeight() );
		// Corner radius of half the height gives fully rounded ends.
		final float rx = (float) (size.getHeight() / 2);
		paintFill.setColor(color);

		// save/restore keeps the 1/magnifier scale local, so the page's millimetre scale survives.
		pdfContext.save();
		pdfContext.scale(1.0f / magnifier, 1.0f / magnifier);
		pdfContext.drawRoundRect(rect, rx, rx, paintFill );
		// Baseline at 75% of the badge height; with the CENTER alignment set above, the number
		// sits mid-badge.
		pdfContext.drawText(string, (float)size.getWidth() / 2 + x, rect.top + (float)size.getHeight() * 0.75f, paintText );
		pdfContext.restore();

		// Converted back to mm for callers that advance x or y by it.
		size.set(size.getWidth() / magnifier, size.getHeight() / magnifier);
		return size;
	}
	
	/**
	 * Draws a 190 mm by 6 mm coloured band at x = 84 with the title centred in white, and returns
	 * its height so callers can advance y.
	 */
	private float drawNoteHeader(String string, int color, float y) {
		//* Header
		MathUtils.CGRectMake(rect, 84, y, 190, 6 );
		paintFill.setColor(color);
		pdfContext.drawRect(rect, paintFill );
		rect.inset(1, 0.5f);
		drawText(string, rect.centerX(), rect.top + 0.1f, boschRegularFont, 4.0f, Color.WHITE, Align.CENTER );
		
		return 6.0f;
	}

	/**
	 * Measures the label and places it to end 1 mm left of x, then draws a count badge ending just
	 * left of the label's start. Returns x moved a further badge width plus 2 mm to the left,
	 * where the next label must end.
	 */
	private float drawNoteLabel (String string, int count, int color, float x, float y ) {
		CGSize size = sizeWithFont(string, boschLightFont, 2.2f);
		x -= size.getWidth() + 1;	//* 1 is space to next element
		MathUtils.CGRectMake(rect, x, y + 0.1, size.getWidth() + 2, size.getHeight());
		drawText(string, rect.centerX(), rect.top + 0.1f, boschLightFont, 2.2f, Color.BLACK, Align.CENTER);
		
		size = drawBadge(count, color, x, y, Align.RIGHT);
		x -= size.getWidth() + 2;
		return x;
	}

	private void drawPageNumber() {
		// Page number at the bottom-right, right-aligned to the content width.
		final String string = String.format("%s %d", getString(R.string.page), pageNo );
		drawText(string, sizeInfo.widthInMM, sizeInfo.heightInMM - 3, boschLightFont, 2.5f, Color.BLACK, Align.RIGHT );
	}

	/**
	 * Draws nothing and returns 0 for a null string; otherwise draws left-aligned.
	 */
	private float drawText(String string, float x, float y, Typeface font, float textSize, int color) {
		float width = 0;
		if( string != null ) width = drawText( string, x, y, font, textSize, color, Paint.Align.LEFT );
		return width;
	}

	/**
	 * y is the top of the text, since the baseline is placed one text size lower. Returns the
	 * advance width in mm so callers can chain text on one line.
	 */
	private float drawText(String string, float x, float y, Typeface font, float textSize, int color, Align align) {
		pdfContext.save();
		pdfContext.scale(1f / magnifier, 1f / magnifier);
		paintText.setTextSize(textSize * magnifier);		
		paintText.setTextAlign(align);
    	paintText.setTypeface(font);
		paintText.setColor(color);
		pdfContext.drawText(string, x * magnifier, (y + textSize) * magnifier, paintText);
		pdfContext.restore();
		
		float textWidth = paintText.measureText(string);
		textWidth /= magnifier;		
		return textWidth;
	}

	/**
	 * Opens a page for the given size, sets up millimetre coordinates, and draws the header, logo
	 * and page number; returns false if createPdfPage returned null.
	 */
	private boolean beginPageWithPdfSize(PdfPageSize pdfSize) {
		boolean success = false;
		sizeInfo = PdfSizeInfo.pageInfoWithPdfSize(pdfSize);
		
		float dpi = getDPI();
		double scale = sizeInfo.getScaleForDPI(dpi);
		// Page size in page units times scale gives the pixel canvas for the current DPI.
		int width = (int)(sizeInfo.pageSize.getWidth() * scale);
		int height = (int)(sizeInfo.pageSize.getHeight() * scale);
		try {
			pdfContext = createPdfPage(width, height, pageNumber );
		}
		catch (OutOfMemoryError oome) {
			// One retry at half the DPI; setDPI keeps the lower value for later pages. A second
			// OutOfMemoryError is not caught here.
			dpi /= 2.0f;
			setDPI(dpi);
			scale = sizeInfo.getScaleForDPI(dpi);
			width = (int)(sizeInfo.pageSize.getWidth() * scale);
			height = (int)(sizeInfo.pageSize.getHeight() * scale);
			pdfContext = createPdfPage(width, height, pageNumber );
		}

		if (pdfContext != null) {
			// Combines pixels per page unit with page units per mm, so from here one canvas unit
			// is one millimetre.
			scale *= sizeInfo.pxPmm;
			pdfContext.scale((float)scale, (float)scale );
			
			// Clip to the content area inside the border, then move the origin to its corner;
			// callers work in mm from 0 to widthInMM and heightInMM.
			MathUtils.CGRectMake(rect, sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM, sizeInfo.widthInMM, sizeInfo.heightInMM );
			pdfContext.clipRect( rect );
			pdfContext.translate( sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM);
			
			//* Header background
			paintFill.setColor(0xffd2dde5);
			// Header band 15.5 mm high, then a 1.5 mm strip: 17 mm together, the headerHeightInMM
			// that later pages skip.
			MathUtils.CGRectMake(rect, 0, 0, sizeInfo.widthInMM, 15.5 );
			pdfContext.drawRect(rect, paintFill );
			paintFill.setColor(0xffe8ecf0);
			MathUtils.CGRectMake(rect, 0, 15.5, sizeInfo.width, 1.5 );
			pdfContext.drawRect(rect, paintFill );
			
			//* Draw Bosch logo
			Bitmap image = planView.getImage(R.drawable.bosch_logo);
			// Logo 12.5 mm high with width from the image's aspect ratio, placed 3 mm from the
			// right edge and centred vertically in the top 15 mm.
			CGSize logoPixelSize = CGSize.Make((float)image.getWidth() / (float)image.getHeight() * 12.5f, 12.5);
			MathUtils.CGRectMake(rect, sizeInfo.widthInMM - logoPixelSize.getWidth() - 3.0, (15.0 - logoPixelSize.getHeight()) / 2.0, logoPixelSize.getWidth(), logoPixelSize.getHeight() );
			pdfContext.drawBitmap(image, null, rect, null );

			// Incremented before drawing, so the first page prints 1.
			pageNo += 1;
			drawPageNumber();
			
			success = true;
		}

		return success;
	}
	
	/**
	 * Builds a wall-side page with the plan sketch marking this side and an elevation of the wall,
	 * then the note pages for that side. Only notes on this side whose type is exported are
	 * collected.
	 */
	private void addWallSidePage (WallSideModel wallSide, Path thumbPath, PdfPageSize pdfSize, ExportSettings exportSettings ) {
		final boolean exportNotes = exportSettings.isExportNotes();
		final boolean exportTodos = exportSettings.isExportTodos();
		final boolean exportPictures = exportSettings.isExportPictures();
		
		final ArrayList<NoteModel> notes = new ArrayList<>();			//* Text note models
		final ArrayList<NoteModel> todoNotes = new ArrayList<>();		//* Todo note models
		final ArrayList<NoteModel> pictureNotes = new ArrayList<>();	//* Picture note models
		
		//* Search wall side notes matching current views note-type
		for (final NoteModel note : wallSide.getWall().getAllNotes() ) { 
			if( note.getWallSide() != wallSide.getWallSide() ) continue;					//* Skip notes of the other wall side
			
			if( note.getNoteType() == NoteType.Text && exportNotes ) notes.add(note);
			else if( note.getNoteType() == NoteType.Todos && exportTodos ) todoNotes.add(note);
			else if( note.getNoteType() == NoteType.Image && exportPictures ) pictureNotes.add(note);
		}

		//* Draw wall view page
		beginPageWithPdfSize( pdfSize );
		drawText(getString(R.string.drawing) + ":", 5.0f, 2.0f, boschRegularFont, 4.6f, Color.BLACK );
		drawText(getString(R.string.change_view), 33.0f, 2.0f, boschRegularFont, 4.6f, Color.BLACK );
		// Legend starts 15 mm from the right edge and runs leftwards, as on the plan page,
		// counting only the collected notes.
		float x = sizeInfo.widthInMM - 15.0f;
		float y = sizeInfo.heightInMM - 3.1f;

		//* Draw Text/Picture/Notes legend
		if( pictureNotes.size() > 0 )
			x = drawNoteLabel(getString(R.string.pictures), pictureNotes.size(), boschPictureNoteColor, x, y );
		if( todoNotes.size() > 0 )
			x = drawNoteLabel(getString(R.string.to_dos), todoNotes.size(), boschTodoNoteColor, x, y );
		if( notes.size() > 0 )
			drawNoteLabel(getString(R.string.notes), notes.size(), boschTextNoteColor, x, y );
		
		float contentSizeInMM_width = sizeInfo.widthInMM;
		float contentSizeInMM_height = sizeInfo.heightInMM - sizeInfo.headerHeightInMM;
		
		// Content below the header; the sketch uses the left part and the wall elevation the rest.
		pdfContext.translate( 0, sizeInfo.headerHeightInMM );
		pdfContext.clipRect( 0, 0, contentSizeInMM_width, contentSizeInMM_height);
		
		//* Calculate thumbnail bounds
		final RectF bounds = new RectF();
		thumbPath.computeBounds(bounds, true);
		
		// wallSide goes in as the selected side, not as the note side, so the sketch shows the
		// highlighted wall and its side arrow with no note badges.
		drawSketch (thumbPath, null, bounds, null, 0, null, wallSide, 0, 20.0f);		
		contentSizeInMM_width -= 80.0f;
		contentSizeInMM_height -= 10.0f;
		// Wall area starts 80 mm right and 4 mm down, and is 80 mm narrower and 10 mm shorter than
		// the content.
		pdfContext.translate( 80, 4 );
		pdfContext.clipRect( 0, 0, contentSizeInMM_width, contentSizeInMM_height);
		
		//* Wall view
		final double wallLength = wallSide.getWallSideLength();
		final double wallHeight = wallSide.getMeasureHeight();
		final WallBaseView wallView = new WallBaseView(context);
		wallView.setFixScreenScale(true);
		wallView.setWallSideModel(wallSide);
		// The view is 200 units larger than the wall in both directions, with the wall translated
		// by 20 units inside it.
		final double width = wallLength + 200;
		final double height = wallHeight + 200;
		wallView.setSize((int) width, (int) height);
		wallView.setExportSettings(exportSettings);
		wallView.setTranslation(20.0f, 20.0f);
		wallView.setActionMode(WallActionMode.None);
		// Fits the padded wall into the area on the tighter axis, then multiplies that fit by 5.
		final float scale = (float) (Math.min(contentSizeInMM_width / width, contentSizeInMM_height / height) * 5);
		pdfContext.scale(scale, scale);
		wallView.draw(pdfContext);
		
		endPage();

		//* Fill thumbnail
		wallSide.getThumbnailPath(path);
		// The side's thumbnail goes into the shared path field and its objects into a separate
		// overlay, which the note pages draw faintly beneath the outline.
		final Path overlayPath = wallSide.getObjectsThumbnailPath( new Path() );
		
		//* Notes
        if( notes.size() > 0 )
			addTextNotePages(notes, path, overlayPath, getString(R.string.change_view), wallSide, pdfSize, exportSettings );

		//* Todos
        if( todoNotes.size() > 0 )
			addTodoNotePages(todoNotes, path, overlayPath, getString(R.string.change_view), wallSide, pdfSize, exportSettings );

		//* Pictures
        if( pictureNotes.size() > 0 )
	        addPictureNotePages(pictureNotes, path, overlayPath, getString(R.string.change_view), wallSide, pdfSize, exportSettings );
	}
	
	/**
	 * Opens a page with the drawing title, moves the origin below the 17 mm header, clips to the
	 * rest, and returns that area's size, 289 × 185 mm on A4.
	 */
	private CGSize beginNotesPageWithPdfSize(PdfPageSize pdfSize, String title) {
		beginPageWithPdfSize(pdfSize );
		drawText(getString(R.string.drawing) + ":", 5.0f, 2.0f, boschRegularFont, 4.6f, Color.BLACK );
		drawText(title, 33.0f, 2.0f, boschRegularFont, 4.6f, Color.BLACK);
		
		//* Calculate clipping rect
		final CGSize contentSizeInMM = CGSize.Make(sizeInfo.widthInMM, sizeInfo.heightInMM - sizeInfo.headerHeightInMM);
		pdfContext.translate( 0, sizeInfo.headerHeightInMM );
		MathUtils.CGRectMake( rect, 0, 0, contentSizeInMM.getWidth(), contentSizeInMM.getHeight() );
		pdfContext.clipRect( rect );
		return contentSizeInMM;
	}

	/**
	 * Spreads text notes over as many pages as needed: a numbered list in the column at x = 84,
	 * and on the left a sketch with badges for the notes on that page.
	 */
	private void addTextNotePages (List<NoteModel> notes, Path thumbPath, Path overlayPath, String title, WallSideModel wallSide, PdfPageSize pdfSize, ExportSettings exportSettings) {
		//* Make a collection
		final List<NoteModel> remainingNotes = new ArrayList<>(notes);
		
		//* Add note pages
		float y;
		// Numbers continue across pages of this call; firstNoteIndex lets the sketch badges match
		// the list numbers.
		int noteNo = 1;
		while( remainingNotes.size() > 0 ) {
			final CGSize contentSizeInMM = beginNotesPageWithPdfSize(pdfSize, title);
			final int firstNoteIndex = noteNo;

			// The note header takes 6 mm plus a 2 mm gap, so the first note starts at y = 28.
			y = 20;
			float x = 84;
			
			y += drawNoteHeader(getString(R.string.notes), boschTextNoteColor, y) + 2.0f;

			//* Body
			final ArrayList<NoteModel> selectedNotes = new ArrayList<>();
			while( remainingNotes.size() > 0 ) {
				final NoteModel note = remainingNotes.get(0);

				paintText.setTextSize(2.5f * magnifier);
				paintText.setTypeface(boschRegularFont);
				paintText.setTextAlign(Paint.Align.LEFT);
				// Wrapped to 180 mm in magnified units; dividing the layout height by magnifier
				// gives mm.
				final StaticLayout layout = new StaticLayout(note.getText(), paintText, (int)(180 * magnifier), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				final float textHeight = layout.getHeight() / magnifier;
				
				//* New page if out of space
				if (selectedNotes.size() != 0 && textHeight > contentSizeInMM.getHeight() - y - 20) {
					break;
				}
				CGSize size = drawBadge(noteNo++, boschTextNoteColor, x, y, Align.LEFT );
				pdfContext.save();
				paintText.setTextSize(2.5f * magnifier);
				paintText.setTypeface(boschRegularFont);
				paintText.setColor(Color.BLACK);
				paintText.setTextAlign(Paint.Align.LEFT);
				// Text starts 8 mm right of the badge column, at the same top.
				pdfContext.translate(x + 8, y);
				pdfContext.scale(1f / magnifier, 1f / magnifier);
				layout.draw(pdfContext);
				pdfContext.restore();

				// The next note starts below the taller of badge and text, plus 2 mm.
				y += Math.max(size.getHeight(), textHeight) + 2;

				//* Remove added item
				selectedNotes.add(note);
				// Removed only after drawing. After the loop, the thumbnail bounds are recomputed
				// into rect for each page, because drawSketch enlarges the bounds it receives.
				remainingNotes.remove(0);
			}
			
			//* Selected drawing area
			thumbPath.computeBounds(rect, true);

			//* Body
			drawSketch(thumbPath, overlayPath, rect, selectedNotes, boschTextNoteColor, wallSide, null, firstNoteIndex, 20.0f );
			
			//* Footer			
			endPage();
		}
	}

	private void addTodoNotePages (List<NoteModel> notes, Path thumbPath, Path overlayPath, String title, WallSideModel wallSide, PdfPageSize pdfSize, ExportSettings exportSettings) {
		//* Make a collection
		final List<NoteModel> remainingNotes = new ArrayList<>(notes);

		//* Add note pages
		float y;
		int noteNo = 1;
		
		NoteTodoModel newTodoModel = null;
		while( remainingNotes.size() > 0 ) {
			paintText.setTextSize(2.5f * magnifier);
			paintText.setTypeface(boschRegularFont);
			paintText.setTextAlign(Paint.Align.LEFT);

			final CGSize contentSizeInMM = beginNotesPageWithPdfSize(pdfSize, title);
			final int firstNoteIndex = noteNo;

			y = 20;
			float x = 84;
			
			y += drawNoteHeader(context.getString(R.string.to_dos), boschTodoNoteColor, y) + 2.0f;

			//* Body
			final ArrayList<NoteModel> selectedNotes = new ArrayList<>();
			while( remainingNotes.size() > 0 ) {
				NoteModel note = remainingNotes.get(0);
				float maxHeight = y;
				StaticLayout layout;
				
				List<NoteTodoModel> noteTodos = note.getTodos();
				for (NoteTodoModel todo : noteTodos) {
					//* Continue a note split across pages at its first undrawn todo
					if( newTodoModel == null || newTodoModel == todo ) newTodoModel = null;
					else continue;

					//* Layout
					paintText.setTextSize(2.5f * magnifier);
					paintText.setTypeface(boschRegularFont);
					paintText.setTextAlign(Paint.Align.LEFT);
					paintText.setStrikeThruText(todo.isDone());
					layout = new StaticLayout(todo.getText(), paintText, (int)(180 * magnifier), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					final float textHeight = layout.getHeight() / magnifier;
					
					if (selectedNotes.size() == 0 && maxHeight == y) {
					}
					//* New page if out of space
					else if (textHeight > contentSizeInMM.getHeight() - maxHeight - 20) {
						//* Partial todo done, calculate new first todo
						newTodoModel = todo;						//* newTodoModel != null triggers next page
						break;
					}
					pdfContext.save();
					paintText.setTextSize(2.5f * magnifier);
					paintText.setTypeface(boschRegularFont);
					paintText.setTextAlign(Paint.Align.LEFT);
					paintText.setColor(Color.BLACK);
					pdfContext.translate(x + 8, maxHeight);
					pdfContext.scale(1f / magnifier, 1f / magnifier);
					layout.draw(pdfContext);
					pdfContext.restore();
					maxHeight += 2 + textHeight;
				}
				// Reset so later text on the shared paint is not struck through.
				paintText.setStrikeThruText(false);
				selectedNotes.add(note);
				CGSize size = drawBadge(noteNo, boschTodoNoteColor, x, y, Align.LEFT );
				// A stored marker ends the page: the note is listed and badged here but stays in
				// remainingNotes, and noteNo is not advanced, so its continuation carries the same
				// number.
				if (newTodoModel != null) {
					break;
				}
				y = Math.max((float)size.getHeight() + y + 2, maxHeight );
				//* Remove added item
				remainingNotes.remove(0);
				noteNo++;
			}
			
			//* Selected drawing area
			thumbPath.computeBounds(rect, true);

			//* Body
			drawSketch(thumbPath, overlayPath, rect, selectedNotes, boschTodoNoteColor, wallSide, null, firstNoteIndex, 20.0f );

			//* Footer			
			endPage();
		}
	}

	/**
	 * One page per picture note: the sketch with that note's badge, a header, and the picture
	 * scaled into a filled box. Numbers run from 1 within this call.
	 */
	private void addPictureNotePages (List<NoteModel> notes, Path thumbPath, Path overlayPath, String title, WallSideModel wallSide, PdfPageSize pdfSize, ExportSettings exportSettings) {
		//* Make a collection
		float y;
		final List<NoteModel> noteCollection = new ArrayList<>(notes);
		final RectF bounds = new RectF();
		thumbPath.computeBounds(bounds, true);
		
		int noteNo = 1;
		for (final NoteModel note : noteCollection ) {
			//* Add page
			final CGSize contentSizeInMM = beginNotesPageWithPdfSize(pdfSize, title);

			y = 20;
			float x = 84;

			//* Sketch
			final ArrayList<NoteModel> selectedNotes = new ArrayList<>();
			selectedNotes.add(note);
			// Recomputed each page because drawSketch enlarges the rect it receives.
			thumbPath.computeBounds(bounds, true);
			// Sketch drawn at y = 20, level with the header.
			drawSketch(thumbPath, overlayPath, bounds, selectedNotes, boschPictureNoteColor, wallSide, null, noteNo++, y);
			
			y += drawNoteHeader(context.getString(R.string.pictures), boschPictureNoteColor, y) + 2;

			//* Body
			final CGSize sourceSize = note.getImageSize();
			// Without an image size, the page holds only the sketch and header.
			if (sourceSize != null) {
				// Box 190 mm wide from x = 84, ending 23 mm above the bottom; inset 3 mm to frame
				// the picture.
				MathUtils.CGRectMake(rect, x, y, 190, contentSizeInMM.getHeight() - y - 23);
				paintFill.setColor(0xfff8f8f8);		//* 248
				pdfContext.drawRect( rect, paintFill );
				rect.inset(3, 3);
				
				float w = (float)sourceSize.getWidth();
				float h = (float)sourceSize.getHeight();
				
				//* Smart scale;
				float scale = rect.width() / w;
				if( h * scale > rect.height() ) {
					scale = rect.height() / h;
				}
				w *= scale;
				h *= scale;
				
				MathUtils.CGRectMake(rect, rect.left + (rect.width() - w) / 2, rect.top + (rect.height() - h) / 2, w, h);			
				// Loaded near 400 × 400 pixels and recycled right after drawing; a null bitmap
				// leaves the box empty.
				final Bitmap bitmap = BitmapUtils.loadImageNearSize(note.getImageFile(), 400, 400);
				if (bitmap != null) {
					pdfContext.drawBitmap(bitmap, null, rect, null );
					bitmap.recycle();
				}
			}
			endPage();
		}
	}

	/**
	 * Draws a small plan sketch at (5, yOffset): outline, optional faint overlay, optional
	 * highlighted wall with a side arrow, and one numbered badge per note. Returns the size of the
	 * bounds after they are extended and stretched.
	 */
	private CGSize drawSketch (Path path, Path overlayPath, RectF bounds, ArrayList<NoteModel> notes, int color, WallSideModel wallSide, 
			WallSideModel selectedWallSide, int firstNoteIndex, float yOffset ) {

		//* Extend bounds by the note positions
		if( notes != null ) {
			// Each note enlarges the bounds by a 4-unit square around it, so notes outside the
			// outline still land inside the sketch.
			for (final NoteModel note : notes) {
				float x = note.getPosition().x;
				float y = note.getPosition().y;
				// Wall-side notes have x shifted by the side's left offset and y mirrored as
				// measureHeight − y before use; the same mapping is repeated for the badges below.
				if (wallSide != null) {
					x += wallSide.getWallSideLeftOffset();
					y = (float)(wallSide.getMeasureHeight() - y);
				}
				bounds.union(x - 2, y - 2, x + 2, y + 2);
			}
		}

		//* Translate thumbnail path
		final Path translatedPath = translatedPath(path, bounds, transform );
		// transform was filled by translatedPath just above, and the overlay, wall line and note
		// points all reuse it; save/restore undoes the offset.
		pdfContext.save();
		pdfContext.translate(5, yOffset);
		
		// Round caps and joins stay set on the shared stroke paint after this method.
		paintStroke.setStrokeCap(Paint.Cap.ROUND);
		paintStroke.setStrokeJoin(Paint.Join.ROUND);
		if (overlayPath != null) {
			final Path transformedOverlay = new Path();
			overlayPath.transform(transform, transformedOverlay);
			paintStroke.setStrokeWidth(0.25f);
	    	paintStroke.setColor(0xffe0e0e0);
			pdfContext.drawPath(transformedOverlay, paintStroke);
		}
	    paintStroke.setStrokeWidth(0.5f);
    	paintStroke.setColor(0xffc8c8c8);
		pdfContext.drawPath(translatedPath, paintStroke);

		// On wall pages the selected wall is redrawn as a single line from start to end in its own
		// colour, then marked with an arrow at its centre.
		if( selectedWallSide != null ) {
			translatedPath.rewind();
			final CGPoint start = selectedWallSide.getWall().getStartPosition(); 
			final CGPoint end = selectedWallSide.getWall().getEndPosition(); 
			translatedPath.moveTo(start.x, start.y); 
			translatedPath.lineTo(end.x, end.y); 
			translatedPath.transform(transform);
	    	paintStroke.setColor(0xff2898fc);
			pdfContext.drawPath(translatedPath, paintStroke);
			
			// Arrow direction is perpendicular to the wall, with a half turn added for the first
			// side, so the two sides get opposite arrows.
			double alpha = (selectedWallSide.getWall().getWallArc() + Math.PI / 2);
			if( selectedWallSide.getWallSide() == WallSideSelection.First )
				alpha += Math.PI;
			final CGPoint pos = selectedWallSide.getWall().getCenterPoint();
			final float[] pts = new float[2];
			pts[0] = pos.x;
			pts[1] = pos.y;
			transform.mapPoints(pts);
			
			//* Arrow marking the selected wall side
			translatedPath.rewind();
			// Arrow in local units: a shaft from 4 to 1 with the head at 1, pointing back toward
			// the wall centre at the origin.
			translatedPath.moveTo(1, 0); translatedPath.lineTo(2, -1);
			translatedPath.moveTo(1, 0); translatedPath.lineTo(4, 0);
			translatedPath.moveTo(1, 0); translatedPath.lineTo(2, 1);
			paintStroke.setStrokeWidth(0.25f);
			pdfContext.save();
			pdfContext.translate( pts[0], pts[1] );
			pdfContext.rotate( (float) Math.toDegrees(alpha) );
			pdfContext.drawPath(translatedPath, paintStroke);
			pdfContext.restore();
		}
		
		if( notes != null ) {
			// Badges numbered from firstNoteIndex in list order, each centred on its mapped point.
			int index = firstNoteIndex;
			for (final NoteModel note : notes) {
				float x = note.getPosition().x;
				float y = note.getPosition().y;
				if (wallSide != null) {
					x += wallSide.getWallSideLeftOffset();
					y = (float)(wallSide.getMeasureHeight() - y);
				}
				final float[] pts = new float[2];
				pts[0] = x;
				pts[1] = y;
				transform.mapPoints(pts);
				drawBadge(index++, color, pts[0], pts[1], Align.CENTER );
			}	
		}
		pdfContext.restore();
		return CGSize.Make(bounds.width(), bounds.height());
	}

	private String getString (int resId) {
		return context.getString(resId);
	}
	
	/**
	 * Ink bounds of text in mm, measured at magnified size; the result is the shared size object,
	 * and text must not be null.
	 */
	private CGSize sizeWithFont( String text, Typeface font, float textSize ) {
		paintText.setTextSize(textSize * magnifier);		
    	paintText.setTypeface(font);
		paintText.getTextBounds(text, 0, text.length(), rec );
		size.set(rec.width() / magnifier, rec.height() / magnifier);
		return size;
	}

	/**
	 * Builds a transform that maps the bounds into a box 70 mm wide with a √2 width-to-height
	 * ratio and returns a transformed copy of the path. The bounds are changed in place. With zero
	 * width or height the transform stays identity and the same path object is returned.
	 */
	private Path translatedPath (Path path, RectF bounds, Matrix transform) {
		transform.reset();

		Path translated = path;
		if( bounds.width() > 0 && bounds.height() > 0 ) {
			//* Stretch bounds to the paper aspect ratio
			float planRatio = bounds.width() / bounds.height();
			// Too wide: the height grows to width / √2, e.g. 200 × 100 (ratio 2) gets bottom = top
			// + 141.4.
			if( planRatio > Math.sqrt(2.0f) ) {
				float h = bounds.height();
				bounds.bottom = bounds.top + (float)(h * planRatio / Math.sqrt(2.0f));
			}
			else if( Math.sqrt(2.0f) > planRatio ) {
				// Too tall: the width grows to height × √2 and shifts left by half the increase to
				// stay centred, e.g. 100 × 100 becomes 141.4 wide, moved 20.7 left.
				float w = bounds.width();
				bounds.right = bounds.left + (float)(w * Math.sqrt(2.0f) / planRatio);
				bounds.offset(-(bounds.width() - w) / 2, 0);
			}
			// The stretched box maps to 70 mm by about 49.5 mm; preTranslate after preScale shifts
			// points to the bounds origin before scaling, i.e. (x − left) × scale.
			final float scale = 70.0f / bounds.width();
			transform.preScale(scale, scale);
			transform.preTranslate(-bounds.left, -bounds.top);
		
			translated = new Path( path );
			translated.transform( transform );
		}
		
		return translated;
	}
}
