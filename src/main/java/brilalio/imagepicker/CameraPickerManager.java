/*
 * Launches the device camera via an image-capture intent, directing the photo to a location kept
 * in mProcessingPhotoUri.
 */
package brilalio.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Executes a photo session using the external Camera.
 */

public class CameraPickerManager extends PickerManager {
    public CameraPickerManager(Activity callerActivity) {
        super(callerActivity);
    }

    @Override
    protected void sendToExternalApp() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Stored in the field because, with EXTRA_OUTPUT set, the camera writes the image there
        // instead of returning it.
        mProcessingPhotoUri = getImageFile();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mProcessingPhotoUri);
        // 200 is the request code the result must match.
        activity.startActivityForResult(intent, 200);
    }
}
