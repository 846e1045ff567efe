/*
 * A drawn measuring line between a start point and an end point, with a separate measured length.
 * Center, length and angles are derived by calculateInternals whenever an end point changes.
 * setCenterPoint moves both ends together and so keeps the length and angle. Each setter skips
 * unchanged values and, when the undo manager allows, registers an UndoEntry with the old value
 * before changing anything. hitTest and distanceFromPoint locate touches, and toJSON and fromJSON
 * save and restore the line.
 */
package com.bosch.floorplan.model;

import android.annotation.SuppressLint;

import com.bosch.floorplan.enums.LineTouchPos;
import com.bosch.floorplan.ui.utils.JsonUtils;
import com.bosch.floorplan.ui.utils.MathUtils;
import com.bosch.floorplan.ui.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureLineModel {
	// can add more ivar here using double, float, NSString, CGPoint, CGSize

	public static MeasureLineModel fromJSON(JSONObject json, UndoManager _undoManager, int projectVersion) {
		MeasureLineModel result = new MeasureLineModel(_undoManager);
		
		// A missing or non-numeric required key throws and yields null. Only measureLength is
		// optional, and it defaults to 0.
		try {
			result.identifier = json.getString("identifier");
			result.startPoint.x = (float) json.getDouble("startPoint.x");
			result.startPoint.y = (float) json.getDouble("startPoint.y");
			result.endPoint.x = (float) json.getDouble("endPoint.x");
			result.endPoint.y = (float) json.getDouble("endPoint.y");
			result.measureLength = ((float) json.optDouble("measureLength", 0));
			
			// Recomputes center, length and angles from the loaded points, because those values
			// are not stored.
			result.calculateInternals();
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}

	/**
	 * Center, lengths and arcs are derived by calculateInternals. The points are changed in place,
	 * and the getters return these same instances.
	 */
	CGPoint centerPoint;
	CGPoint endPoint;
	String identifier;
	double lineArc;
	double lineLength;
	/**
	 * Length to display, 0 when unset; it is independent of the drawn lineLength.
	 */
	float measureLength;
	double orientedArc;
	CGPoint startPoint;
	
	UndoManager undoManager;
	
	public MeasureLineModel(CGPoint _startPoint, CGPoint _endPoint, UndoManager _undoManager) {
		this(_undoManager);
		
		// Coordinates are copied into this line's own points, so later changes to the arguments do
		// not move it. A null argument leaves that point at the origin.
		startPoint.set(_startPoint);
		endPoint.set(_endPoint);
	
		calculateInternals();
	}

	public MeasureLineModel(UndoManager _undoManager) {
		undoManager = _undoManager;
		
		// Each new line gets a fresh identifier; fromJSON overwrites it with the saved one.
		identifier = JsonUtils.createIdentifier();
		
		centerPoint = new CGPoint();
		startPoint =  new CGPoint();
		endPoint =  new CGPoint();
	}
	
	public double distanceFromPoint(CGPoint point) {
		double pDist = Math.abs(MathUtils.DistanceBetweenPointAndLine(point, startPoint, endPoint));
		
		// foot past the end point: distance to the nearer end point
		double startDist = MathUtils.DistanceBetweenPoints(startPoint, point);
		double endDist = MathUtils.DistanceBetweenPoints(endPoint, point);
		// By Pythagoras, this is the distance along the line from start to the foot of the
		// perpendicular. For example, with start (0,0), end (10,0) and point (13,4): pDist is 4,
		// startDist is √185 and the projection is 13 > 10, so the result is endDist, 5.
		double startProjection = Math.sqrt(startDist*startDist - pDist*pDist);
		if (startProjection > lineLength) {
			return Math.min(startDist, endDist);
		}
		
		// foot before the start point: distance to the nearer end point
		double endProjection = Math.sqrt(endDist*endDist - pDist*pDist);
		if (endProjection > lineLength) {
			return Math.min(startDist, endDist);
		}
		
		// The foot lies within the segment, so the distance to the line itself is the answer.
		return pDist;
	}
	
	public CGPoint getCenterPoint() {
		return centerPoint;
	}
	
	public CGPoint getEndPoint() {
		return endPoint;
	}
	
	public String getIdentifier() {
		return identifier;
	}

	public double getLineArc() {
		return lineArc;
	}

	public double getLineLength() {
		return lineLength;
	}
	
	public float getMeasureLength() {
		return measureLength;
	}
	
	public double getOrientedArc() {
		return orientedArc;
	}
	
	public CGPoint getStartPoint() {
		return startPoint;
	}

	public LineTouchPos hitTest(CGPoint pt, float threshold, boolean excludeLine) {
		float diffx, diffy, distSqr;
		LineTouchPos result;

		// Squared distances are compared, which avoids square roots. The end point is tested
		// first, then the start, then the line body. On a line shorter than twice the threshold, a
		// touch near both ends therefore reports End.
		diffx   = endPoint.x - pt.x;
		diffy   = endPoint.y - pt.y;
		distSqr = diffx * diffx + diffy * diffy;
		if ( distSqr <= threshold * threshold ) {
			result = LineTouchPos.End;
		} else {
			diffx   = startPoint.x - pt.x;
			diffy   = startPoint.y - pt.y;
			distSqr = diffx * diffx + diffy * diffy;
			if ( distSqr <= threshold * threshold ) {
				result = LineTouchPos.Start;
			} else {
				double distanceFromPoint = distanceFromPoint( pt );
				if ( distanceFromPoint <= threshold )
					result = LineTouchPos.Center;
				else
					result = LineTouchPos.None;
			}
		}
		return( result );
	}
	
	/// Should measure length bracket be shown?
	public boolean isShowBrackets() {
		// A measured 1200.4 and a drawn 1199.6 both round to 1200, so no brackets are shown. An
		// unset measureLength of 0 shows them for any line of 0.5 or longer.
		boolean result = Math.round( measureLength ) != Math.round( lineLength );
		return( result );
	}
	
	public boolean isValid() {
		// Lines of 10 units or shorter count as invalid.
		boolean result = MathUtils.DistanceBetweenPoints( startPoint, endPoint ) > 10;
		return( result );
	}
	
	public void setCenterPoint(CGPoint _centerPoint) {
		setCenterPoint(_centerPoint.x, _centerPoint.y);
	}
	
	public void setCenterPoint(float x, float y) {
		if (!MathUtils.CGPointEqualToPoint( centerPoint, x, y )) {
			// Half the start-to-end vector. Keeping it moves the line without changing its length
			// or angle, which is why calculateInternals is not called here.
			final float dx = (endPoint.x - startPoint.x) / 2.0f, 
					dy = (endPoint.y - startPoint.y) / 2.0f;
			
			if ( undoManager.isUndoRegistrationEnabled() ) {
				// The old center is copied because centerPoint is changed in place below; an
				// uncopied reference would hold the new value by the time the undo runs.
				undoManager.prepareWithInvocationTarget( 
						new UndoEntry(this, "set center point", 
								           UndoEntry.setCenterPoint, 
								           centerPoint.copy() )  );
			}
			
			centerPoint.set(x, y);
			// Example: start (0,0), end (10,4) and new center (15,12) give the half-vector (5,2),
			// start (10,10) and end (20,14).
			startPoint.set(CGPoint.Make(centerPoint.x - dx, centerPoint.y - dy));
			endPoint.set(CGPoint.Make(centerPoint.x + dx, centerPoint.y + dy));
		}

	}
	
	public void setEndPoint(CGPoint _endPoint) {
		this.setEndPoint(_endPoint.x, _endPoint.y);
	}
	
	public void setEndPoint(float x, float y) {
		// An unchanged position returns early, so a no-op drag records no undo step.
		if (!MathUtils.CGPointEqualToPoint( endPoint, x, y)) {
			if ( undoManager.isUndoRegistrationEnabled() ) {
				undoManager.prepareWithInvocationTarget( 
						new UndoEntry( this, "set end point", 
               					UndoEntry.setEndPoint,
               					endPoint.copy()) );
			}
			
			endPoint.set(x, y);
			// Keeps center, length and angles in step with the new end point.
			calculateInternals();
		}
	}
	
	public void setMeasureLength(float _measureLength) {
		if (measureLength != _measureLength) {
			// The old length is boxed into a Float by the varargs call, which matches the cast in
			// UndoEntry.execute.
			if ( undoManager.isUndoRegistrationEnabled() ) {
				undoManager.prepareWithInvocationTarget( 
						new UndoEntry( this, "set measure length", 
               					UndoEntry.setMeasureLength,
               					measureLength) );
			}
			
			measureLength = _measureLength;
		}
	}
	
	public void setStartPoint(CGPoint _startPoint) {
		setStartPoint(_startPoint.x, _startPoint.y);
	}
	
	public void setStartPoint(float x, float y) {
		if (!MathUtils.CGPointEqualToPoint( startPoint, x, y )) {
			if ( undoManager.isUndoRegistrationEnabled() ) {
				undoManager.prepareWithInvocationTarget( 
						new UndoEntry( this, "set start point", 
               					UndoEntry.setStartPoint,
               					startPoint.copy()) );
			}
			
			startPoint.set(x, y);
			calculateInternals();
		}
	}
	
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put("identifier", identifier);
			result.put("startPoint.x", startPoint.x);
			result.put("startPoint.y", startPoint.y);
			result.put("endPoint.x", endPoint.x);
			result.put("endPoint.y", endPoint.y);
			// A zero or negative length is left out, and fromJSON reads a missing key back as 0.
			// Keys such as "startPoint.x" are flat names, not nested objects.
			if ( measureLength > 0 )
				result.put("measureLength", measureLength);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		String result = String.format("<MeasureLineModel: 0x%s %s - %s, %.1fmm %.1fmm>", identifier, 
				MathUtils.StringFromCGPoint(startPoint),
				MathUtils.StringFromCGPoint(endPoint), 
				lineLength,
				measureLength);
		return result;
	}
	
	private void calculateInternals() {
		CGVector calcVec = new CGVector(startPoint, endPoint);
		MathUtils.CGPointCenter(centerPoint, startPoint, endPoint);
		lineLength = MathUtils.CGVectorLength(calcVec);
		// A zero-length line gets zero angles. Otherwise orientedArc is lineArc turned by half a
		// circle when it lies in [π/2, 3π/2): 3π/4 becomes 7π/4, and 5π/4 becomes π/4.
		if ( lineLength <= 0.0 ) {
			orientedArc = lineArc = 0.0;
		} else {
			// calculate the directed angle of the tape measure line in radians relative to (1,0)
			orientedArc = lineArc = (lineLength > 0.0) ? MathUtils.ArcFromVector( calcVec, lineLength ) : 0.0;
			
			// but we want to have the arc always rotate clock-wise, except for 0 .. 90 and 270 .. 360 degrees,
			// so we never have upside down text
			if ( orientedArc >= Math.PI/2.0f && orientedArc < Math.PI )
				orientedArc += Math.PI;
			else if ( orientedArc >= Math.PI && orientedArc < (3.0*Math.PI/2.0) )
				orientedArc -= Math.PI;
		}
	}

	/**
	 * Replays one recorded setter call: action picks the setter and data[0] holds the old value.
	 * The setter it calls runs its own undo registration, so when registration is enabled the
	 * value it replaces is recorded in turn.
	 */
	private class UndoEntry implements UndoManager.IUndoEntry {
		private static final int setCenterPoint = 2;
		private static final int setEndPoint = 3;

		public static final int setMeasureLength = 4;
		private static final int setStartPoint = 1;
		
		private final int action;
		private final String actionName;
		private final Object[] data;
		private final MeasureLineModel target;
		
		public UndoEntry(MeasureLineModel target, String actionName, int action, Object... data) {
			this.target = target;
			this.actionName = actionName;
			this.action = action;
			this.data = data;
		}

		@Override
		public void execute() {
			switch (action) {
			case setStartPoint:
				target.setStartPoint((CGPoint)data[0]);
				break;
			case setCenterPoint:
				target.setCenterPoint((CGPoint)data[0]);
				break;
			case setEndPoint:
				target.setEndPoint((CGPoint)data[0]);
				break;
				
			case setMeasureLength:
				target.setMeasureLength((Float)data[0]);
				break;
			}
		}

		@Override
		public String getActionName() {
			return actionName;
		}
	}
}
