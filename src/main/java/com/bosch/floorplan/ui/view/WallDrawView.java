package com.bosch.floorplan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bosch.floorplan.enums.UIGestureRecognizerState;
import com.bosch.floorplan.enums.WallActionMode;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.CGSize;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.model.WallSideModel;

import java.util.ArrayList;

/**
 * This class extends from the WallBaseView and includes the logic for the draw
 * of the wall model
 */
public class WallDrawView extends WallBaseView {

	/**
	 * Static constants for gesture recognizers
	 */
	private static final int DRAG_RECOGNIZER = 2;
	private static final int TAP_RECOGNIZER = 3;
	/**
	 * Hit tolerance for notes, used together with touch points already converted by
	 * convertToPoint.
	 */
	private static final float constNoteTouchDistance = 120f;

	/**
	 * Interface for the communication between classes
	 */
	public interface WallDrawViewDelegate {

		/**
		 * Callback which is called after a drag of note or object starts
		 */
		void onDragStarted();

		/**
		 * Callback which is called during the drag of a note or object
		 */
		void onDragging();

		/**
		 * Callback which is called after a drag of note or object ends
		 */
		void onDragEnded();

		/**
		 * Callback when view scrolling is done
		 *
		 * @param  scaleFactor     the scale factor
		 */
		void doScrolling(float scaleFactor);

		/**
		 * Sets the wall action mode
		 *
		 * @param wallActionMode   the wall action mode
		 */
		public void setWallActionMode(WallActionMode wallActionMode);

		/**
		 * Callback when the selected note has been changed
		 *
		 * @param selectedNote      the model of the selected note
		 * @param prevSelectedNote  the model of the previous selected note
		 */
		void onSelectedNoteChanged(NoteModel selectedNote, NoteModel prevSelectedNote);

		/**
		 * Callback when the selected object has been changed
		 *
		 * @param selectedObject      the model of the selected object
		 * @param prevSelectedObject  the model of the previous selected object
		 */
		void onSelectedWallObjectChanged(WallObjectModel selectedObject, WallObjectModel prevSelectedObject);

		/**
		 * Callback when the wall height popover should be shown or hidden
		 *
		 * @param isVisible         the visibility of the popover
		 */
		void onShowWallHeightPopover(boolean isVisible);
	}

	/**
	 * Created in init; addWallDrawViewDelegate ignores duplicates, so each delegate is called once
	 * per event.
	 */
	private ArrayList<WallDrawViewDelegate> _wallDrawViewDelegates;
	private CGPoint _touchPosition;
	private CGSize _dragOffset;
	private boolean _dragRecognizerEnabled;
	private boolean _tapRecognizerEnabled;
	private boolean _dragRecognizerStarted;
	private boolean _tapRecognizerStarted;
	private CGPoint _touchStart;
	private CGPoint _translatedStart;
	private UIGestureRecognizerState _recognizerState;
	private CGPoint _dragStart;

	/**
	 * Public constructor
	 */
	public WallDrawView(Context context) {
		super(context);
	}

	/**
	 * Public constructor
	 */
	public WallDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Public constructor
	 */
	public WallDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// ###############################################
	// call back methods

	/**
	 * Add the delegate of the sender to the array of delegates
	 *
	 * @param wallDrawViewDelegate   The WallDrawViewDelegate type parameter (the delegate instance)
	 */
	public void addWallDrawViewDelegate(WallDrawView.WallDrawViewDelegate wallDrawViewDelegate) {
		if (!_wallDrawViewDelegates.contains(wallDrawViewDelegate)) {
			_wallDrawViewDelegates.add(wallDrawViewDelegate);
		}
	}

	/**
	 * Can delete object
	 *
	 * @return             flag if a object or note can be deleted
	 */
	public boolean canDelete() {
		return getSelectedWallObject() != null || getSelectedNote() != null;
	}

	/**
	 * Override the event handling
	 *
	 * @param  event      the touch event
	 *
	 * @return true       the event is always consumed
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// ACTION_DOWN resets the recognizer. Until the state leaves Start, any non-move action
		// (up, cancel, another pointer) means a tap, and a move of at least 20 px on either axis
		// means a drag. Only one of the two can start per gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			_tapRecognizerStarted = false;
			_dragRecognizerStarted = false;
			_touchStart.set(event.getX(), event.getY());
			_recognizerState = UIGestureRecognizerState.Start;
			_translatedStart.set(_touchStart);
			convertToPoint(_translatedStart);
			_dragStart.set(0, 0);
			_dragOffset.set(0, 0);
		} else {
			if (_recognizerState == UIGestureRecognizerState.Start) {
				float dX = Math.abs(event.getX() - _touchStart.x);
				float dY = Math.abs(event.getY() - _touchStart.y);
				if (event.getAction() != MotionEvent.ACTION_MOVE) {
					_recognizerState = UIGestureRecognizerState.Began;
					_tapRecognizerStarted = gestureRecognizerShouldBegin(event, TAP_RECOGNIZER);
				} else if (dX >= 20 || dY >= 20) {
					_recognizerState = UIGestureRecognizerState.Began;
					_dragRecognizerStarted = gestureRecognizerShouldBegin(event, DRAG_RECOGNIZER);
				}
			}
			// The event is handled before a possible Ended. On an UP while still in Start, the tap
			// first gets Began (ignored), then Ended, where the tap is acted on.
			handleGesture(_recognizerState, event);
			if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
				_recognizerState = UIGestureRecognizerState.Ended;
				handleGesture(_recognizerState, event);
			}
			// Began is delivered exactly once, and later events arrive as Changed.
			if (_recognizerState == UIGestureRecognizerState.Began) {
				_recognizerState = UIGestureRecognizerState.Changed;
			}
		}
		// Always consumed, so child views never receive touches.
		return true;
	}

	/**
	 * Remove the delegate of the sender from the array of delegates
	 *
	 * @param wallDrawViewDelegate   The WallDrawViewDelegate type parameter (the delegate instance)
	 */
	public void removeWallDrawViewDelegate(WallDrawView.WallDrawViewDelegate wallDrawViewDelegate) {
		_wallDrawViewDelegates.remove(wallDrawViewDelegate);
	}

	/**
	 * Sets the selected note model
	 *
	 * @param _selectedNote note model
	 */
	@Override
	public void setSelectedNote(NoteModel _selectedNote) {
		// A note and an object are never selected together. Passing null skips this check, so the
		// mutual calls cannot recurse; delegates hear about the cleared object before the note
		// change.
		if (_selectedNote != null) {
			if (getSelectedWallObject() != null) {
				setSelectedWallObject(null);
			}
		}
		NoteModel prevSelectedNote = getSelectedNote();
		super.setSelectedNote(_selectedNote);
		// Delegates receive the value stored by the base class, not the argument itself.
		delegateOnSelectedNoteChanged(getSelectedNote(), prevSelectedNote);
	}

	/**
	 * Sets the selected wall object model
	 *
	 * @param _selectedWallObject selected wall object model
	 */
	@Override
	public void setSelectedWallObject(WallObjectModel _selectedWallObject) {
		if (_selectedWallObject != null) {
			if (getSelectedNote() != null) {
				setSelectedNote(null);
			}
		}
		WallObjectModel prevSelectedObject = getSelectedWallObject();
		super.setSelectedWallObject(_selectedWallObject);
		delegateOnSelectedObjectChanged(getSelectedWallObject(), prevSelectedObject);
	}

	/**
	 * Overridden the translation setter to do scrolling
	 *
	 * @param dX    the horizontal translation
	 * @param dY    the vertical translation
	 */
	@Override
	public void setTranslation(float dX, float dY) {
		super.setTranslation(dX, dY);
		// Every translation change, including the ones made while dragging, is reported with the
		// current scaleFactor.
		delegateDoScrolling(scaleFactor);
	}

	/**
	 * Overridden the setter for wall side model
	 *
	 * @param _wallSideModel   new wall side model
	 */
	@Override
	public void setWallSideModel(WallSideModel _wallSideModel) {
		super.setWallSideModel(_wallSideModel);
		// Both recognizers stay disabled until a wall side model is set; before that, no gesture
		// starts.
		_dragRecognizerEnabled = true;
		_tapRecognizerEnabled = true;
	}

	// ###############################################
	// delegate methods

	// delegate do scrolling for every delegate
	private void delegateDoScrolling(float scaleFactor) {
		for (WallDrawViewDelegate _wallDrawViewDelegate : _wallDrawViewDelegates) {
			_wallDrawViewDelegate.doScrolling(scaleFactor);
		}
	}

	// delegate end drag for every delegate
	private void delegateOnDragEnded() {
		for (WallDrawViewDelegate _wallDrawViewDelegate : _wallDrawViewDelegates) {
			_wallDrawViewDelegate.onDragEnded();
		}
	}

	// delegate dragging for every delegate
	private void delegateOnDragging() {
		for (WallDrawViewDelegate _wallDrawViewDelegate : _wallDrawViewDelegates) {
			_wallDrawViewDelegate.onDragging();
		}
	}

	// delegate start drag for every delegate
	private void delegateOnDragStarted() {
		for (WallDrawViewDelegate _wallDrawViewDelegate : _wallDrawViewDelegates) {
			_wallDrawViewDelegate.onDragStarted();
		}
	}

	// delegate selected note changed for every delegate
	private void delegateOnSelectedNoteChanged(NoteModel selectedNote, NoteModel prevSelectedNote) {
		for (WallDrawViewDelegate _wallDrawViewDelegate : _wallDrawViewDelegates) {
			_wallDrawViewDelegate.onSelectedNoteChanged(selectedNote, prevSelectedNote);
		}
	}

	// delegate selected object changed for every delegate
	private void delegateOnSelectedObjectChanged(WallObjectModel selectedObject, WallObjectModel prevSelectedObject) {
		for (WallDrawViewDelegate _wallDrawViewDelegate : _wallDrawViewDelegates) {
			_wallDrawViewDelegate.onSelectedWallObjectChanged(selectedObject, prevSelectedObject);
		}
	}

	// delegate on show wall height popup for every delegate
	private void delegateOnShowWallHeightPopup(boolean isVisible) {
		for (WallDrawViewDelegate _wallDrawViewDelegate : _wallDrawViewDelegates) {
			_wallDrawViewDelegate.onShowWallHeightPopover(isVisible);
		}
	}

	// delegate the setWallActionMode for every delegate
	private void delegateSetWallActionMode(WallActionMode actionMode) {
		for (WallDrawViewDelegate _wallDrawViewDelegate : _wallDrawViewDelegates) {
			_wallDrawViewDelegate.setWallActionMode(actionMode);
		}
	}

	// ###############################################
	// private methods

	// return, if a gesture recognizer should be started
	private boolean gestureRecognizerShouldBegin(MotionEvent event, int gestureRecognizer) {
		boolean shouldStart = false;

		if (_dragRecognizerEnabled && gestureRecognizer == DRAG_RECOGNIZER) {
			// A drag only starts with exactly one pointer down when the 20 px threshold is
			// crossed.
			if (event.getPointerCount() != 1) {
				shouldStart = false;
			} else if (((actionMode == WallActionMode.Select) || (actionMode == WallActionMode.Notes)) && getSelectedNote() != null
					&& getWallSideModel().isPosition(_translatedStart, getSelectedNote(), constNoteTouchDistance)) {
				shouldStart = true;
			} else if (((actionMode == WallActionMode.Select) || (actionMode == WallActionMode.Object)) && getSelectedWallObject() != null
					&& getWallSideModel().isPosition(_translatedStart, getSelectedWallObject())) {
				shouldStart = true;
			} else {
				if (((actionMode == WallActionMode.Select) || (actionMode == WallActionMode.Notes))) {
					NoteModel note = getWallSideModel().noteFromPosition(_translatedStart, constNoteTouchDistance);
					if (note != null) {
						if (getSelectedNote() != note) {
							setSelectedNote(note);
						}
						shouldStart = true;
					}
				}
				if (!shouldStart && ((actionMode == WallActionMode.Select) || (actionMode == WallActionMode.Object))) {
					WallObjectModel object = getWallSideModel().objectFromPosition(_translatedStart);
					if (object != null) {
						if (getSelectedWallObject() != object) {
							setSelectedWallObject(object);
						}
						shouldStart = true;
					}
				}
				// allow scrolling only when the wall does not fit into the view
				if (!shouldStart) {
					// Scrolling is only allowed if the scaled wall plus a 100 px margin exceeds
					// the view. Length 500 at scale 2 gives 1100, which exceeds a width of 1080.
					// Scrolling also clears the selection, so the drag moves the view and not an
					// item.
					double scaledLength = getWallSideModel().getWallSideLength() * scaleFactor;
					double scaledHeight = getWallSideModel().getMeasureHeight() * scaleFactor;
					if (getWidth() < 100 + scaledLength || getHeight() < 100 + scaledHeight) {
						shouldStart = true;
						setSelectedNote(null);
						setSelectedWallObject(null);
					}
				}
			}
		} else if (_tapRecognizerEnabled && gestureRecognizer == TAP_RECOGNIZER) {
			if (event.getPointerCount() == 1) {
				shouldStart = true;
			}
		}

		return shouldStart;
	}

	// handle the recognized drag gesture
	private void handleDragGesture(UIGestureRecognizerState recognizerState, MotionEvent event) {
		switch (recognizerState) {
			case Began:
				// The offset is the item position minus the touch in model coordinates, so the
				// item keeps its distance to the finger instead of jumping to it. For a scroll,
				// the offset holds the starting translation.
				CGPoint postion = _translatedStart;
				if (getSelectedNote() != null) {
					// _dragStart keeps the original position that is restored on Ended; it stays
					// (0,0) for scrolls.
					_dragStart.set(getWallSideModel().positionFromNote(getSelectedNote()));
					_dragOffset.set(_dragStart.x - postion.x, _dragStart.y - postion.y);
				} else if (getSelectedWallObject() != null) {
					_dragStart.set(getWallSideModel().positionFromObject(getSelectedWallObject()));
					_dragOffset.set(_dragStart.x - postion.x, _dragStart.y - postion.y);
				} else
					_dragOffset.set(getTranslation());
				delegateOnDragStarted();
				break;
			case Changed:
				_touchPosition.set(event.getX(), event.getY());
				convertToPoint(_touchPosition);
				_touchPosition.x += _dragOffset.getWidth();
				_touchPosition.y += _dragOffset.getHeight();
				if (getSelectedNote() != null) {
					// Intermediate positions are kept out of the undo history.
					getWallSideModel().getUndoManager().disableUndoRegistration();
					getWallSideModel().setPosition(_touchPosition, getSelectedNote());
					getWallSideModel().getUndoManager().enableUndoRegistration();
				} else if (getSelectedWallObject() != null) {
					getWallSideModel().getUndoManager().disableUndoRegistration();
					getWallSideModel().setPosition(_touchPosition, getSelectedWallObject());
					getWallSideModel().getUndoManager().enableUndoRegistration();
				} else {
					// Move model

					double scaledLength = getWallSideModel().getWallSideLength() * scaleFactor + 80.0;
					int containterWidth = getWidth();
					float dX = (float) getTranslation().getWidth();
					if (containterWidth < scaledLength) {
						// The screen pixel delta is added to the starting translation and clamped
						// to [width - scaledLength, 600 * scaleFactor]. Width 1000, length 600 and
						// scale 2 give scaledLength 1280 and a range of [-280, 1200]. When the
						// wall fits, the translation stays as it is.
						dX = (float) (_dragOffset.getWidth() + event.getX() - _touchStart.x);
						dX = (float) Math.min(600 * scaleFactor, Math.max(containterWidth - scaledLength, dX));
					}

					double scaledHeight = getWallSideModel().getMeasureHeight() * scaleFactor + 80.0;
					float dY = (float) getTranslation().getHeight();
					int containerHeight = getHeight();
					if (containerHeight < scaledHeight) {
						dY = (float) (_dragOffset.getHeight() + event.getY() - _touchStart.y);
						// The vertical upper bound is 60 px lower than the horizontal one.
						dY = (float) Math.min(600 * scaleFactor - 60f, Math.max(containerHeight - scaledHeight, dY));
					}
					setTranslation(dX, dY);
				}
				invalidate();
				delegateOnDragging();
				break;
			case Ended:
				// restore the start position without undo, then set the final position as one undoable step
				if (getSelectedNote() != null) {
					// The final position must be read before restoring the start position
					// overwrites it.
					CGPoint newPosition = getWallSideModel().positionFromNote(getSelectedNote());
					getWallSideModel().getUndoManager().disableUndoRegistration();
					getWallSideModel().setPosition(_dragStart, getSelectedNote());
					getWallSideModel().getUndoManager().enableUndoRegistration();
					getWallSideModel().setPosition(newPosition, getSelectedNote());
				} else if (getSelectedWallObject() != null) {
					CGPoint newPosition = getWallSideModel().positionFromObject(getSelectedWallObject());
					getWallSideModel().getUndoManager().disableUndoRegistration();
					getWallSideModel().setPosition(_dragStart, getSelectedWallObject());
					getWallSideModel().getUndoManager().enableUndoRegistration();
					getWallSideModel().setPosition(newPosition, getSelectedWallObject());
				}
				delegateOnDragEnded();
				invalidate();
				break;
			default:
				invalidate();
				break;
		}
	}

	// forward the gesture events
	private void handleGesture(UIGestureRecognizerState recognizerState, MotionEvent event) {
		// Both branches may be tested, but at most one flag is set per gesture.
		if (_dragRecognizerStarted) {
			handleDragGesture(recognizerState, event);
		}
		if (_tapRecognizerStarted) {
			handleTapGesture(recognizerState, event);
		}
	}

	// handle the recognized tap gesture
	private void handleTapGesture(UIGestureRecognizerState recognizerState, MotionEvent event) {
		if (recognizerState == UIGestureRecognizerState.Ended) {
			boolean didTapSomething = false;
			if (actionMode == WallActionMode.Select) {
				if ((getSelectedNote() != null) && (getWallSideModel().isPosition(_translatedStart, getSelectedNote(), constNoteTouchDistance))) {
					// Re-setting the same note still notifies the delegates.
					setSelectedNote(getSelectedNote());
					didTapSomething = true;
				} else if ((getSelectedWallObject() != null) && (getWallSideModel().isPosition(_translatedStart, getSelectedWallObject()))) {
					setSelectedWallObject(getSelectedWallObject());
					didTapSomething = true;
				} else {
					NoteModel note = getWallSideModel().noteFromPosition(_translatedStart, constNoteTouchDistance);
					if (note != null) {
						setSelectedNote(note);
						didTapSomething = true;
					} else {
						WallObjectModel object = getWallSideModel().objectFromPosition(_translatedStart);
						if (object != null) {
							setSelectedWallObject(object);
							didTapSomething = true;
						} else {
							// A tap on empty space in Select mode clears both selections.
							setSelectedNote(null);
							setSelectedWallObject(null);
						}
					}
				}
			} else if (actionMode == WallActionMode.Object) {
				if ((getSelectedWallObject() != null) && (getWallSideModel().isPosition(_translatedStart, getSelectedWallObject()))) {
					setSelectedWallObject(getSelectedWallObject());
					didTapSomething = true;
				} else {
					WallObjectModel object = getWallSideModel().objectFromPosition(_translatedStart);
					// A tap inside the wall on empty space creates an object of objectType, unless
					// that is None, and then switches the delegates back to Select mode.
					if ((object == null) && (objectType != WallObjectType.None) && getWallSideModel().isPositionInside(_translatedStart)) {
						object = getWallSideModel().createObjectAtPosition(_translatedStart, objectType);
						if (object != null) {
							getWallSideModel().getWall().addObject(object);
							delegateSetWallActionMode(WallActionMode.Select);
						}
					}
					if (object != null) {
						setSelectedWallObject(object);
						didTapSomething = true;
					}
				}
			} else if (actionMode == WallActionMode.Notes) {
				if ((getSelectedNote() != null) && (getWallSideModel().isPosition(_translatedStart, getSelectedNote(), constNoteTouchDistance))) {
					setSelectedNote(getSelectedNote());
					didTapSomething = true;
				} else {
					NoteModel note = getWallSideModel().noteFromPosition(_translatedStart, constNoteTouchDistance);
					// A tap inside the wall on empty space creates a note of noteType and switches
					// back to Select mode.
					if ((note == null) && getWallSideModel().isPositionInside(_translatedStart)) {
						note = getWallSideModel().createNoteAtPosition(_translatedStart, noteType);
						if (note != null) {
							getWallSideModel().getWall().addNote(note);
							delegateSetWallActionMode(WallActionMode.Select);
						}
					}
					if (note != null) {
						setSelectedNote(note);
						didTapSomething = true;
					}
				}
			}
			// The wall height popover is shown only when the tap hit nothing and was left of x =
			// 80 in model coordinates; otherwise it is hidden.
			delegateOnShowWallHeightPopup(!didTapSomething && (_translatedStart.x < 80.0));
		}
	}

	/**
	 * Initialize the wall draw view
	 *
	 * @param context     the reference to the context
	 */
	@Override
	protected void init(Context context) {
		// The constructors only call super, so the touch points and the delegate list are created
		// here; the touch and delegate paths use them without null checks.
		_translatedStart = new CGPoint();
		_touchPosition = new CGPoint();
		_touchStart = new CGPoint();
		_dragStart = new CGPoint();
		_dragOffset = new CGSize();
		_wallDrawViewDelegates = new ArrayList<>();
		super.init(context);
	}
}
