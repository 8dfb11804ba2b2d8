package brilalio.imagepicker;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Base of the pickers that hand the photo session to another app.
 */

public abstract class PickerManager {
    protected Activity activity;
    protected Uri mProcessingPhotoUri;

    public PickerManager(Activity activity) {
        this.activity = activity;
    }

    protected abstract void sendToExternalApp();

    // The Uri of a new image file in the app's pictures folder, for the camera app to write
    protected Uri getImageFile() {
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return Uri.fromFile(new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }
}
