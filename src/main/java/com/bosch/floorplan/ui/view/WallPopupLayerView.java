/*
 * Places three popovers over a zoomable wall-side drawing: an object menu (dimension, position and
 * type views), a note popover and a wall-height title popover. setWallSideModel creates all three
 * and must run before the selection, measure, keyboard and wall-height methods, because those call
 * the popovers without null checks. setTranslation stores the current zoom and pan, and model
 * points become screen points as model * scaleFactor + translation. Selecting a note or an object
 * hides the wall-height popover, and opening the wall-height popover hides the other two.
 * setMeasureValue forwards a keypad value to whichever of the object or wall-height popover is
 * open.
 */
package com.bosch.floorplan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.model.WallSideModel;
import com.bosch.floorplan.ui.activity.AbstractBaseActivity;
import com.bosch.floorplan.ui.popover.MenuDimensionView;
import com.bosch.floorplan.ui.popover.MenuPopover;
import com.bosch.floorplan.ui.popover.MenuPositionView;
import com.bosch.floorplan.ui.popover.MenuTypeView;
import com.bosch.floorplan.ui.popover.MenuWallHeightView;
import com.bosch.floorplan.ui.popover.NotePopover;
import com.bosch.floorplan.ui.popover.TitlePopover;

public class WallPopupLayerView extends FrameLayout implements AbstractBaseActivity.OnSoftKeyboardListener {

    /**
     * Zoom and pan are used by every model-to-screen conversion here, for example scale 2 and dx
     * 50 put model x 100 at screen x 250. All three stay 0 until setTranslation is called, so
     * until then every point maps to the layer origin.
     */
    private float scaleFactor;

    private float translationDx;

    private float translationDy;

    /**
     * Last object passed to setSelectedWallObject. It is compared by reference with the popover's
     * bound object to choose between toggling the popover and rebinding it.
     */
    WallObjectModel selectedWallObject;

    MenuPopover objectPopover;

    private TitlePopover wallPopover;

    WallSideModel wallSideModel;

    /**
     * Plays the same role for notes that selectedWallObject plays for wall objects.
     */
    NoteModel selectedNote;

    NotePopover notePopover;

    public WallPopupLayerView(Context context) {
        super(context);
        init(context);
    }

    public WallPopupLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WallPopupLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Hands out the note popover as the image importer, so this returns null until
     * setWallSideModel has run.
     */
    public AbstractBaseActivity.ImageImporter getImageImporter() {
        return notePopover;
    }

    @Override
    public void onSofKeyboardChanged(boolean visible) {
        // Closing the soft keyboard ends note editing by dropping focus. Keyboard openings, and a
        // note popover that is hidden or not editing, are ignored.
        if (!visible && this.notePopover.isVisible() && this.notePopover.isEditing()) {
            notePopover.clearFocus();
        }
    }

    public void setMeasureValue(float value) {
        // The object menu wins if both popovers are visible, and the value is dropped when neither
        // is.
        if (objectPopover.isVisible()) {
            objectPopover.setMeasureValue(value);
        } else if (wallPopover.isVisible()) {
            wallPopover.setMeasureValue(value);
        }
    }

    /**
     * Updates the selected note and shows or hides its popup.
     */
    public void setSelectedNote(NoteModel selectedNote) {
        // A change of selection, null included, resets the popover's fixed-center flag. Tapping
        // the same note again skips this reset.
        if (this.selectedNote != selectedNote) {
            this.selectedNote = selectedNote;
            notePopover.setFixedCenter(true);
        }
        if (this.selectedNote != null) {
            wallPopover.hidePopup();
            // The note's model position is converted in place to screen coordinates.
            final CGPoint notePosition = wallSideModel.positionFromNote(selectedNote);
            notePosition.x = notePosition.x * getScaleFactor() + getTranslationDx();
            notePosition.y = notePosition.y * getScaleFactor() + getTranslationDy();
            // Tapping the note the popover is already bound to toggles it: a visible popover
            // hides, and a hidden one reopens at the current position.
            if (notePopover.getSelectedNote() == this.selectedNote) {
                if (notePopover.isVisible()) {
                    notePopover.hidePopup();
                } else {
                    notePopover.showPopupAtPosition(notePosition);
                }
            } else {
                // When switching to another note, an unbound popover always opens, while a bound
                // one keeps its previous visibility. A hidden popover therefore only rebinds and
                // stays hidden.
                final boolean moving;
                if (notePopover.getSelectedNote() == null) {
                    moving = true;
                } else {
                    moving = notePopover.isVisible();
                }
                notePopover.setSelectedNote(this.selectedNote);
                if (moving) {
                    notePopover.showPopupAtPosition(notePosition);
                }
            }

        } else {
            // Null clears the selection by hiding and unbinding the popover, so the next selection
            // counts as a first one and opens it.
            notePopover.hidePopup();
            notePopover.setSelectedNote(null);
        }
    }

    /**
     * Updates the selected wall object and shows or hides its popup.
     */
    public void setSelectedWallObject(WallObjectModel selectedWallObject) {
        // Follows the same toggle and rebind rules as setSelectedNote, but positions the popover
        // with integer screen coordinates.
        if (this.selectedWallObject != selectedWallObject) {
            this.selectedWallObject = selectedWallObject;
            objectPopover.setFixedCenter(true);
        }
        if (this.selectedWallObject != null) {
            wallPopover.hidePopup();
            final CGPoint objectPosition = wallSideModel.positionFromObject(selectedWallObject);
            // The cast truncates toward zero, so a screen x of 12.9 becomes 12.
            final int x = (int) (objectPosition.x * getScaleFactor() + getTranslationDx());
            final int y = (int) (objectPosition.y * getScaleFactor() + getTranslationDy());
            if (objectPopover.getSelectedObject() == this.selectedWallObject) {
                if (objectPopover.isVisible()) {
                    objectPopover.hidePopup();
                } else {
                    objectPopover.showPopupAtPosition(x, y);
                }
            } else {
                final boolean moving;
                if (objectPopover.getSelectedObject() == null) {
                    moving = true;
                } else {
                    moving = objectPopover.isVisible();
                }
                objectPopover.setSelectedWallObject(this.selectedWallObject);
                if (moving) {
                    objectPopover.showPopupAtPosition(x, y);
                }
            }

        } else {
            objectPopover.hidePopup();
            objectPopover.setSelectedWallObject(null);
        }
    }

    public void setTranslation(float scaleFactor, float translationDx, float translationDy) {
        this.translationDx = translationDx;
        this.translationDy = translationDy;
        this.scaleFactor = scaleFactor;
        // Only a visible note popover is repositioned. Hiding it first makes setSelectedNote take
        // its reopen branch, which shows it again at the position computed from the new transform.
        if (notePopover != null && selectedNote != null && notePopover.isVisible()) {
            notePopover.hidePopup();
            setSelectedNote(selectedNote);
        }
    }

    public void setWallSideModel(WallSideModel wallSideModel) {
        this.wallSideModel = wallSideModel;
        // Each call replaces all three popovers with new ones bound to this wall side. The menu
        // views receive the model so they can read and change it.
        objectPopover = new MenuPopover(this,
                R.string.objects,
                new MenuDimensionView(getContext()),
                new MenuPositionView(getContext(), wallSideModel),
                new MenuTypeView(getContext(), wallSideModel));

        notePopover = new NotePopover(this);
        wallPopover = new TitlePopover(this, R.string.wall_height,
                new MenuWallHeightView(getContext(), wallSideModel));
    }

    public void showWallHeightPopup(boolean show) {
        // Opening hides the object and note popovers. Any other call hides the wall-height
        // popover, including show while it is already visible, so repeated show calls toggle it.
        if (show && !wallPopover.isVisible()) {
            objectPopover.hidePopup();
            notePopover.hidePopup();
            // The popover is anchored at model x -100 mapped to the screen, and at half the layer
            // height. With scale 1.5 and dx 300, x is -150 + 300 = 150.
            final int x = (int) (-100f * getScaleFactor() + getTranslationDx());
            final int y = getHeight() / 2;
            wallPopover.setSelectedWallSide(wallSideModel);
            wallPopover.showPopupAtPosition(x, y);
        } else {
            wallPopover.hidePopup();
        }
    }

    private float getScaleFactor() {
        return scaleFactor;
    }

    private float getTranslationDx() {
        return translationDx;
    }

    private float getTranslationDy() {
        return translationDy;
    }

    private void init(Context context) {

    }


}
