package com.bosch.floorplan.ui.formatters;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.utils.FileUtils;
import com.bosch.floorplan.ui.utils.Objects;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * Shows a stored picture in an ImageView and uses the view's tag to remember what it last asked
 * for.
 */
public class ImageFormatter {

    /**
     * Display/Set the store picture to the given imageview
     * 
     * @param pictureFolder The Picture Folder
     * @param filename The file name to display
     * @param imageView The Image View to display the store picture
     */
    public static void displayImage(File pictureFolder, String filename, ImageView imageView,
            ImageLoadingListener listener) {
        // A null folder or an empty filename shows the empty placeholder. The tag keeps the
        // filename, which never equals a URI, so a later real image still loads.
        if (pictureFolder != null && !TextUtils.isEmpty(filename)) {
            // ".jpg" is always appended, so callers pass the name without an extension, e.g. "a"
            // looks up "a.jpg".
            File file = new File(pictureFolder, filename + ".jpg");
            if (!file.exists()) { // Image is not available
                imageView.setImageResource(R.drawable.image_missing);
                imageView.setTag(filename);
            } else { // Image is available
                String imageUri = getUri(file);
                Object mUriTag = imageView.getTag();
                // The tag holds the last requested URI. Asking again for an equal URI is skipped
                // so rebinding the same view does not reload the image.
                if (!Objects.equals(mUriTag, imageUri)) { // request different image
                    ImageLoader.getInstance().displayImage(imageUri, imageView, listener);
                    imageView.setTag(imageUri);
                }
            }
        } else { // Base image is empty
            imageView.setImageResource(R.drawable.img_empty);
            imageView.setTag(filename);
        }
    }

    /**
     * Returns the decoded URI string, so the tag comparison above always sees the same decoded
     * form.
     */
    public static String getUri(File f) {
        Uri uri = FileUtils.getFileURI(f);
        String uriString = uri.toString();
        return Uri.decode(uriString);
    }
}
