/*
 * Checks under Robolectric that CameraPickerManager starts the camera for a result with request
 * code 200, passing a content Uri as the output. It also checks that the file behind that Uri is a
 * new .jpg in the app's external pictures folder. A fake media store provider records the path it
 * is asked about and answers with a fixed content Uri. The test then expects that same Uri in the
 * camera intent.
 */
package brilalio.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraPickerManagerTest {

    // The phone's media store, which Android asks for a content Uri of the camera's output file
    public static class MediaProvider extends ContentProvider {
        /**
         * This field is static so the test can read it after the call. It keeps the argument of
         * the last call, which the test takes as the photo's file path.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            // The fixed Uri returned here is the value the test later expects to find as the
            // camera intent's EXTRA_OUTPUT.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void startsTheCameraWritingToANewImageFile() {
        // Registering under MediaStore.AUTHORITY routes the framework's media store calls to this
        // provider. This has to happen before the manager runs.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CameraPickerManager(activity).sendToExternalApp();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(200, camera.requestCode);
        assertEquals("content://media/external/images/media/1", camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        File photo = new File(MediaProvider.scanned);
        // The recorded path must sit directly in the external pictures folder, the same folder
        // that getImageFile creates its file in.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg"));
    }
}
