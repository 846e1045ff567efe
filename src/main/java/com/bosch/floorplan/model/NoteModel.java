package com.bosch.floorplan.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.ui.formatters.ImageFormatter;
import com.bosch.floorplan.ui.utils.BitmapUtils;
import com.bosch.floorplan.ui.utils.JsonUtils;
import com.bosch.floorplan.ui.utils.UndoManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteModel
{
    protected static final String TAG = null;
    /**
     * When true, finalize (through close) deletes the image file once the object is garbage
     * collected.
     */
    private boolean deleteFlag;
    private String identifier;
    private File imagesFolder;
    /**
     * Base name of the image file; null until fromJSON reads one or getImageFile generates one,
     * and reset to null by deleteImageFile.
     */
    private String imageIdentifier;
    /**
     * Cached pixel size of the image file, filled lazily by getImageSize and dropped by
     * deleteImageFile.
     */
    private CGSize imageSize;
    /**
     * Final, so setPosition changes this one object in place; anyone holding the result of
     * getPosition sees later moves.
     */
    private final CGPoint position;
    private NoteType noteType;
    private String text;
    private List<NoteTodoModel> todos;
    private UndoManager undoManager;
    private String wallIdentifier;
    private WallSideSelection wallSide;

    public static NoteModel fromJSON(JSONObject json, UndoManager _undoManager, int version, File _imagesFolder)
    {
        NoteModel model = null;
        try
        {
            // Missing coordinates are read as 0.
            CGPoint _position = new CGPoint((float) json.optDouble("position.x", 0), (float) json.optDouble("position.y", 0));
            NoteType _noteType = NoteType.fromOrdinal(json.getInt("noteType"));
            model = new NoteModel(_position, _noteType, _undoManager, _imagesFolder);
            model.identifier = json.getString("identifier");
            // toJSON leaves wallSide out for None, so a missing key reads as 0 here and goes
            // through fromValue.
            model.wallSide = WallSideSelection.fromValue(json.optInt("wallSide"));
            if (model.noteType == NoteType.Image)
            {
                String _imageIdentifier = json.optString("imageIdentifier");
                // Keeps the identifier only when it plus ".jpg" is a bare file name: "abc" gives
                // "abc.jpg", equal to its own getName, while "../abc" gives getName "abc.jpg"
                // against "../abc.jpg" and is dropped, leaving imageIdentifier null.
                if (isPlainFileName(_imageIdentifier + ".jpg"))
                {
                    model.imageIdentifier = _imageIdentifier;
                }
            }
            else if (model.noteType == NoteType.Text)
                model.text = json.optString("text");
            else if (model.noteType == NoteType.Todos)
            {
                model.todos = new ArrayList<NoteTodoModel>();
                JSONArray _todos = json.getJSONArray("todos");
                if (_todos != null)
                {
                    for (int i = 0; i < _todos.length(); ++i)
                    {
                        JSONObject subJson = _todos.optJSONObject(i);
                        NoteTodoModel todo = NoteTodoModel.fromJSON(subJson);
                        if (todo != null)
                        {
                            // The static helper appends in file order with no undo entry and no
                            // duplicate check, unlike the public addTodo, which prepends.
                            addTodo(model, todo);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return model;

    }

    /**
     * File.getName returns only the last path segment, so equality holds just when the name has no
     * directory part.
     */
    private static boolean isPlainFileName(String name)
    {
        return new File(name).getName().equals(name);
    }

    private static void addTodo(NoteModel model, NoteTodoModel todo)
    {
        model.todos.add(todo);
        todo.setNoteIdentifier(model.identifier);
        todo.setWallIdentifier(model.wallIdentifier);
        todo.setWallSide(model.wallSide);
    }

    public NoteModel(CGPoint _position, NoteType _noteType, UndoManager _undoManager, File _imagesFolder)
    {
        wallSide = WallSideSelection.None;
        position = new CGPoint(_position);
        noteType = _noteType;
        undoManager = _undoManager;
        imagesFolder = _imagesFolder;
        identifier = JsonUtils.createIdentifier();
        if (noteType == NoteType.Todos)
        {
            todos = new ArrayList<NoteTodoModel>();
        }
    }

    private NoteModel()
    {
        position = new CGPoint();
        wallSide = WallSideSelection.None;
    }

    public void addTodo(NoteTodoModel todo)
    {
        if (noteType != NoteType.Todos)
        {
            return;
        }

        if (!todos.contains(todo))
        {
            todos.add(0, todo);
            todo.setNoteIdentifier(identifier);
            todo.setWallIdentifier(wallIdentifier);
            todo.setWallSide(wallSide);
            if (undoManager.isUndoRegistrationEnabled())
            {
                // undoing an add removes the todo again
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Add note todo", UndoEntry.removeTodo, todo));
            }
        }
    }

    public void displayImage(ImageView imageView)
    {
        // Loading is handed to ImageFormatter with the folder and identifier; the listener only
        // logs failures.
        ImageFormatter.displayImage(imagesFolder, imageIdentifier, imageView, new ImageLoadingListener()
        {
            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage)
            {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                Log.d(TAG, "Load image failed:" + failReason);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
            }
        });
    }

    public List<NoteTodoModel> getAllOpenTodos()
    {
        List<NoteTodoModel> todos = new ArrayList<NoteTodoModel>();
        if (noteType == NoteType.Todos)
        {
            for (NoteTodoModel todo : this.todos)
            {
                if (!todo.isDone())
                {
                    todos.add(todo);
                }
            }
        }
        return todos;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public File getImageFile()
    {
        // An empty identifier is replaced by a new one, so this call, and hasImage through it,
        // names the image even when no file exists, and toJSON then writes that name.
        if (TextUtils.isEmpty(imageIdentifier))
        {
            imageIdentifier = JsonUtils.createIdentifier();
        }
        return new File(imagesFolder, imageIdentifier + ".jpg");
    }

    public File getImagesFolder()
    {
        return imagesFolder;
    }

    public CGSize getImageSize()
    {
        if (hasImage() && imageSize == null)
        {
            // inJustDecodeBounds reads only the file header, so no pixels are loaded. If the file
            // cannot be decoded the width is not positive, the cache stays null and the next call
            // tries again.
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getImageFile().getAbsolutePath(), bitmapOptions);
            if (bitmapOptions.outWidth > 0)
            {
                imageSize = new CGSize(bitmapOptions.outWidth, bitmapOptions.outHeight);
            }
        }
        return imageSize;
    }

    public NoteType getNoteType()
    {
        return noteType;
    }

    public CGPoint getPosition()
    {
        return position;
    }

    public String getText()
    {
        return text;
    }

    public List<NoteTodoModel> getTodos()
    {
        return todos;
    }

    public String getWallIdentifier()
    {
        return wallIdentifier;
    }

    public WallSideSelection getWallSide()
    {
        return wallSide;
    }

    public boolean hasImage()
    {
        // Checks the file on disk rather than the identifier, and may create the identifier
        // through getImageFile.
        return getImageFile().exists();
    }

    public boolean hitTest(CGPoint pt, float maxDistance)
    {
        float dx = position.x - pt.x;
        float dy = position.y - pt.y;
        // Compares squared distances to avoid a square root: position (10,10) and pt (13,14) give
        // dx -3 and dy -4, so 9 + 16 = 25, which passes for maxDistance 5 because 25 <= 25.
        return (dx * dx + dy * dy <= maxDistance * maxDistance);
    }

    public void removeTodo(NoteTodoModel todo)
    {
        if (noteType != NoteType.Todos)
        {
            return;
        }

        if (todos.contains(todo))
        {
            todos.remove(todo);
            if (undoManager.isUndoRegistrationEnabled())
            {
                // undoing a removal adds the todo back
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Remove note todo", UndoEntry.addTodo, todo));
            }
        }
    }

    public void setDeleteFlag(boolean deleteFlag)
    {
        this.deleteFlag = deleteFlag;
    }

    public void setImage(Bitmap _image)
    {
        if (_image != null && noteType == NoteType.Image)
        {
            // deleteImageFile clears imageIdentifier, so the next line generates a fresh name and
            // the bitmap is saved under it rather than over the old file.
            deleteImageFile();
            File imageFile = getImageFile();
            BitmapUtils.saveBitmapAsImage(imageFile, _image);
        }
    }

    public void setImage(Context context, String path)
    {
        if (!TextUtils.isEmpty(path) && noteType == NoteType.Image)
        {
            // As in setImage(Bitmap), the old file is removed and the copy gets a newly generated
            // name.
            deleteImageFile();
            File imageFile = getImageFile();

            File fromFile = new File(path);
            InputStream is = null;
            OutputStream fos = null;
            try
            {
                if (imageFile.exists())
                {
                    FileUtils.deleteQuietly(imageFile);
                }

                is = new FileInputStream(fromFile);
                fos = new FileOutputStream(imageFile);
                // If opening or copying throws, the source file is not deleted and imageIdentifier
                // keeps the new name, though the target may be missing or partial.
                IOUtils.copy(is, fos);
                // Delete image it has been read.
                BitmapUtils.deleteImageFiles(fromFile);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(fos);
            }
        }
    }

    public void setImage(Context context, Uri fileUri)
    {
        if (fileUri != null && noteType == NoteType.Image)
        {
            deleteImageFile();
            File imageFile = getImageFile();

            InputStream is = null;
            OutputStream fos = null;
            try
            {
                // The ContentResolver opens content and file URIs alike; unlike the path variant,
                // the source is left in place.
                ContentResolver docResolver = context.getContentResolver();
                is = docResolver.openInputStream(fileUri);
                fos = new FileOutputStream(imageFile);
                IOUtils.copy(is, fos);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(fos);
            }
        }
    }

    /**
     * Only changes where getImageFile looks; existing files are not moved.
     */
    public void setImagesFolder(File value)
    {
        imagesFolder = value;
    }

    public void setPosition(CGPoint _position)
    {
        setPosition(_position.x, _position.y);
    }

    public void setPosition(float x, float y)
    {
        if (position.x != x || position.y != y)
        {
            if (undoManager.isUndoRegistrationEnabled())
            {
                // The entry gets a copy of the old point because position itself is about to be
                // changed in place; undo replays it through setPosition(CGPoint).
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move note position", UndoEntry.setPosition, position.copy()));
            }
            position.set(x, y);
        }
    }

    public void setText(String _text)
    {
        // Only Text notes accept text. TextUtils.equals treats two nulls as equal, and the old
        // value, possibly null, is what undo restores.
        if (!TextUtils.equals(text, _text) && noteType == NoteType.Text)
        {
            if (undoManager.isUndoRegistrationEnabled())
            {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set note text", UndoEntry.setText, text));
            }
            text = _text;
        }
    }

    public void setTodo(NoteTodoModel todo, boolean done)
    {
        if (noteType != NoteType.Todos)
        {
            return;
        }

        if (todos.contains(todo))
        {
            // The old flag is recorded even when it already equals done, so a call that changes
            // nothing still adds an undo entry.
            if (undoManager.isUndoRegistrationEnabled())
            {
                undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set todo done flag", UndoEntry.setTodo, todo, todo.isDone()));
            }
            todo.setDone(done);
        }
    }

    public void setWallIdentifier(String _wallIdentifier)
    {
        wallIdentifier = _wallIdentifier;
    }

    public void setWallSide(WallSideSelection _wallSide)
    {
        wallSide = _wallSide;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("identifier", identifier);
            // Stored as the enum ordinal, which fromJSON maps back with fromOrdinal, so reordering
            // the NoteType constants changes what saved data means.
            json.put("noteType", noteType.ordinal());
            // Position is written as two flat keys named position.x and position.y, the names
            // fromJSON reads.
            json.put("position.x", position.x);
            json.put("position.y", position.y);
            if (noteType == NoteType.Image && !TextUtils.isEmpty(imageIdentifier))
            {
                json.put("imageIdentifier", imageIdentifier);
            }
            else if (noteType == NoteType.Text && text != null)
            {
                json.put("text", text);
            }
            else if (noteType == NoteType.Todos)
            {
                JSONArray _todos = new JSONArray();
                for (NoteTodoModel todo : todos)
                {
                    _todos.put(todo.toJSON());
                }
                if (_todos.length() > 0)
                {
                    json.put("todos", _todos);
                }
            }

            // None is left out, as are wallIdentifier and the delete flag.
            if (wallSide != WallSideSelection.None)
            {

                json.put("wallSide", wallSide.getValue());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Called only from finalize.
     */
    private void close()
    {
        if (deleteFlag)
        {
            deleteImageFile();
        }
    }

    private void deleteImageFile()
    {
        if (imagesFolder != null && !TextUtils.isEmpty(imageIdentifier))
        {
            File imageFile = getImageFile();
            BitmapUtils.deleteImageFiles(imageFile);
        }
        // The identifier and cached size are cleared even when there is no folder or identifier,
        // so the next getImageFile picks a new name.
        imageIdentifier = null;
        imageSize = null;
    }

    /**
     * Runs when the garbage collector reclaims the note, at no fixed time, so a flagged image is
     * deleted only then.
     */
    @Override
    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }

    /**
     * Undo step for a note: action picks the setter and data holds its arguments in the order that
     * setter takes them.
     */
    private class UndoEntry implements UndoManager.IUndoEntry
    {
        public static final int addTodo = 1;
        public static final int removeTodo = 2;
        /**
         * No case in execute handles this code, so an entry with it does nothing.
         */
        @SuppressWarnings("unused") public static final int setImage = 3;
        public static final int setPosition = 4;
        public static final int setText = 5;
        public static final int setTodo = 6;
        private final NoteModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        public UndoEntry(NoteModel target, String actionName, int action, Object... data)
        {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute()
        {
            // Each case calls the public method, which registers the opposite entry when
            // registration is enabled.
            switch (action)
            {
                case addTodo:
                    target.addTodo((NoteTodoModel) data[0]);
                    break;

                case removeTodo:
                    target.removeTodo((NoteTodoModel) data[0]);
                    break;

                case setPosition:
                    target.setPosition((CGPoint) data[0]);
                    break;

                case setText:
                    target.setText((String) data[0]);
                    break;

                case setTodo:
                    target.setTodo((NoteTodoModel) data[0], (Boolean) data[1]);
                    break;
            }
        }

        @Override
        public String getActionName()
        {
            return actionName;
        }

    }

}
