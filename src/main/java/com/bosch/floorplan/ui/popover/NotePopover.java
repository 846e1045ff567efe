/*
 * A popover that edits one selected note in one of three modes: free text, a single image, or a
 * to-do list. setSelectedNote picks the mode by note type, sets the title and shows only the
 * matching container. Text edits are written back to the note on every change. To-dos are added
 * from an input field and toggled or removed by item clicks. Images are requested from the hosting
 * activity's gallery or camera after runtime permission checks and arrive through the
 * ImageImporter callbacks. While either edit field has focus, the popover moves to a wider,
 * top-centred spot and returns to its saved place when focus leaves.
 */
package com.bosch.floorplan.ui.popover;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.NoteTodoModel;
import com.bosch.floorplan.ui.activity.AbstractBaseActivity;
import com.bosch.floorplan.ui.adapter.MenuAdapter;
import com.bosch.floorplan.ui.adapter.TodoAdapter;
import com.bosch.floorplan.ui.utils.FileNameUtil;
import com.bosch.floorplan.ui.utils.Screen;

public class NotePopover extends TitlePopover
        implements TextWatcher,
        TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        AbstractBaseActivity.ImageImporter,
        View.OnFocusChangeListener {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * resume the interrupted image action.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 1111;
    public static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 42;

    private final View mNoteContainer;
    private final EditText mNote;
    private final View mImageContainer;
    private final MenuAdapter mImageOptionsAdapter;
    private final Spinner mImageOptions;
    private final ImageView mImage;
    private final ViewGroup mTodoContainer;
    private final TodoAdapter mTodoAdapter;
    private final ListView mTodoList;
    private final EditText mTodoInput;

    /**
     * Non-null only while the popover is moved to the top; holds its global visible rect from
     * before the move so moveBack can restore it.
     */
    private Rect oldPosition;
    /**
     * Records whether the last image menu choice was the camera, so a later storage grant
     * continues with a photo rather than the gallery.
     */
    private boolean mPendingPhoto;

    /**
     * The popover itself is the listener for focus on both edit fields, note text changes, the
     * to-do input's editor actions, spinner selections and to-do item clicks.
     */
    public NotePopover(ViewGroup parent) {
        super(parent);

        View view = setContentView(R.layout.popover_note);
        mNoteContainer = view.findViewById(R.id.popover_note_text_container);
        mNote = (EditText) view.findViewById(R.id.popover_note_text);
        mNote.setOnFocusChangeListener(this);
        mNote.addTextChangedListener(this);

        mImageContainer = view.findViewById(R.id.popover_note_image_container);
        mImageOptionsAdapter = new MenuAdapter(getContext(), R.menu.menu_todo_image);
        mImageOptions = (Spinner) view.findViewById(R.id.popover_note_image_add);
        mImageOptions.setAdapter(mImageOptionsAdapter);
        mImageOptions.setOnItemSelectedListener(this);
        mImage = (ImageView) view.findViewById(R.id.popover_note_image);

        mTodoContainer = (ViewGroup) view.findViewById(R.id.popover_note_todo_container);
        mTodoAdapter = new TodoAdapter(getContext(), R.layout.list_item_todo);
        mTodoAdapter.setOnItemClickListener(this);
        mTodoList = (ListView) view.findViewById(R.id.popover_note_todo_list);
        mTodoList.setAdapter(mTodoAdapter);
        mTodoInput = (EditText) view.findViewById(R.id.popover_note_todo_input);
        mTodoInput.setOnFocusChangeListener(this);
        mTodoInput.setOnEditorActionListener(this);
    }

    /**
     * Only text notes take the text. This also fires when setSelectedNote fills mNote, which
     * writes the same text back to the note.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (selectedNote != null && selectedNote.getNoteType() == NoteType.Text) {
            String text = s.toString();
            selectedNote.setText(text);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Precondition: selectedNote is set. The Uri is pulled from the result intent, stored on the
     * note, and the note redraws mImage.
     */
    @Override
    public void importFileFromContentUri(Intent data) {
        Uri uri = FileNameUtil.getUri(data);
        selectedNote.setImage(getContext(), uri);
        selectedNote.displayImage(mImage);
    }

    @Override
    public void importFileFromPath(String path) {
        selectedNote.setImage(getContext(), path);
        selectedNote.displayImage(mImage);
    }

    /**
     * True exactly while one of the two fields that trigger moveToTop holds focus.
     */
    public boolean isEditing(){
        return mNote.hasFocus() || mTodoInput.hasFocus();
    }

    /**
     * Hides the soft keyboard before the base dismissal, but only when the context is an
     * AbstractBaseActivity.
     */
    @Override
    public void onDismiss() {
        if (getContext() instanceof AbstractBaseActivity) {
            ((AbstractBaseActivity) getContext()).closeSoftKeyboard();
        }
        super.onDismiss();
    }

    /**
     * Both the IME Done action and a hardware Enter key add a to-do. Returning false lets the
     * default editor handling run as well.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == mTodoInput && actionId == EditorInfo.IME_ACTION_DONE) {
            addToDo();
        } else if (v == mTodoInput && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            addToDo();
        }
        return false;
    }

    /**
     * Both edit fields share this listener: gaining focus lifts the popover to the top, and losing
     * it restores the saved position.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            moveToTop();
        } else {
            moveBack();
        }
    }

    /**
     * Precondition: selectedNote is set. The adapter is refreshed after either change so the list
     * matches the note's to-dos.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NoteTodoModel todo = mTodoAdapter.getItem(position);
        if (todo != null) {
            // The id is the clicked view's id, as TodoAdapter reports it: the delete view removes
            // the to-do and the text (its checkbox) toggles it. A null item changes nothing.
            if (id == R.id.todo_delete) {
                selectedNote.removeTodo(todo);
            } else if (id == R.id.todo_text) {
                selectedNote.setTodo(todo, !todo.isDone());
            }
            mTodoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resetting to position 0 makes the spinner act as a menu, so the same option can be picked
     * again. The gallery needs storage permission. A photo needs storage and then camera. On API
     * 23 and up, a missing permission is requested and the method returns;
     * onRequestPermissionsResult resumes using mPendingPhoto.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mImageOptions.setSelection(0);
        if (id == R.id.menu_image_gallery) {
            mPendingPhoto = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasStoragePermission = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                    return;
                }
            }
            addImageFromGallery();
        } else if(id == R.id.menu_image_photo) {
            mPendingPhoto = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasStoragePermission = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                    return;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasContactPermission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
                if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                    return;
                }
            }
            addPhoto();

        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * A null note leaves the views as they were. Any other note type matches no branch and changes
     * no container.
     */
    @Override
    public void setSelectedNote(NoteModel selectedNote) {
        super.setSelectedNote(selectedNote);
        if (selectedNote != null) {
            if (selectedNote.getNoteType() == NoteType.Text) {
                setTitle(R.string.note);
                mNote.setText(selectedNote.getText());
                mNoteContainer.setVisibility(View.VISIBLE);
                mImageContainer.setVisibility(View.GONE);
                mTodoContainer.setVisibility(View.GONE);
            } else if (selectedNote.getNoteType() == NoteType.Image) {
                setTitle(R.string.image);
                this.selectedNote.displayImage(mImage);
                mNoteContainer.setVisibility(View.GONE);
                mImageContainer.setVisibility(View.VISIBLE);
                mTodoContainer.setVisibility(View.GONE);
            } else if (selectedNote.getNoteType() == NoteType.Todos) {
                setTitle(R.string.to_dos);
                mTodoAdapter.set(selectedNote.getTodos());
                mNoteContainer.setVisibility(View.GONE);
                mImageContainer.setVisibility(View.GONE);
                mTodoContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Guards against a call made before the constructor has assigned mNote. The text field's width
     * follows the popover's.
     */
    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        if (mNote != null) {
            mNote.setWidth(width);
        }
    }

    @Override
    protected void afterLayout() {

    }

    /**
     * Fixes the width at 300 dp once the base measurement is done.
     */
    @Override
    protected void measure() {
        super.measure();
        setWidth(Screen.dip2px(300));
    }

    /**
     * When no rationale is due, an OK/Cancel explanation dialog appears first and the request is
     * made only on OK. Otherwise the permission is requested at once.
     */
    @TargetApi(23)
    private void requestStoragePermission() {

        if (!getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showMessageOKCancel(getActivity().getString(R.string.request_storage_permission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
                        }
                    });
            return;
        }

        getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getActivity().getString(R.string.ok), okListener)
                .setNegativeButton(getActivity().getString(R.string.cancel), null)
                .create()
                .show();
    }

    @TargetApi(23)
    private void requestCameraPermission() {
        getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
    }

    /**
     * Only the first grant result is read; other request codes are ignored. A camera grant takes
     * the photo, and a camera denial does nothing. A storage grant resumes the pending action; a
     * photo then still needs the camera check, so it may take two grants in turn. A storage denial
     * shows a toast.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_CAMERA: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addPhoto();
                }
            }
            break;
            case REQUEST_CODE_ASK_PERMISSIONS_STORAGE:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mPendingPhoto) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestCameraPermission();
                        } else {
                            addPhoto();
                        }
                    } else {
                        addImageFromGallery();
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Does nothing without an AbstractBaseActivity. The request carries a fixed type string and
     * the note's identifier, so selectedNote must be set.
     */
    private void addImageFromGallery() {
        AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            activity.requestImageFromGallery(
                    "IMAGE_TYPE_NOTE",
                    selectedNote.getIdentifier());
        }
    }

    private void addPhoto() {
        AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            activity.requestImageFromCamera(
                    "IMAGE_TYPE_NOTE",
                    selectedNote.getIdentifier());
        }
    }

    /**
     * The text is read before the field is cleared. An empty input still adds a to-do with empty
     * text.
     */
    private void addToDo() {
        String text = mTodoInput.getText().toString();
        mTodoInput.getText().clear();
        NoteTodoModel todo = new NoteTodoModel(text);
        selectedNote.addTodo(todo);
        mTodoAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null when the context is not an AbstractBaseActivity; addImageFromGallery and
     * addPhoto check for that.
     */
    private AbstractBaseActivity getActivity() {
        Context context = getContext();
        if (context instanceof AbstractBaseActivity) {
            context = (AbstractBaseActivity) context;
        } else {
            context = null;
        }
        return (AbstractBaseActivity) context;
    }

    /**
     * Clearing oldPosition afterwards lets the next focus gain save a fresh position.
     */
    private void moveBack() {
        if (oldPosition != null) {
            setPosition(oldPosition.left, oldPosition.top);
            setWidth(oldPosition.width());
            oldPosition = null;
        }
    }

    /**
     * Example: a parent 1000 px wide gives width 750 and left edge (1000 - 750) / 2 = 125, placed
     * 12 dp from the top. The oldPosition check keeps a second focus gain from overwriting the
     * saved spot.
     */
    private void moveToTop() {
        if (isVisible() && oldPosition == null) {
            oldPosition = new Rect();
            getGlobalVisibleRect(oldPosition);
            Rect parentRect = getParentRect();
            int width = (int) (parentRect.width() * 0.75f);
            setPosition((parentRect.width() - width) / 2, Screen.dip2px(12));
            setWidth(width);
        }
    }
}
