/*
 * Lets the user build a photo gallery for the truck and upload it. On start, the server paths
 * passed in the saved_gallery extra are downloaded into a FoodTrucks Downloads folder on external
 * storage, and each finished download is added to a two-column grid. More photos come from a
 * multi-select ImagePicker, whose result is routed through onActivityResult into
 * imagePickerCallback and accepted only while fewer than ten are listed. The save button gathers
 * every path the adapter holds, downloaded and picked alike, and StartUplad sends them in one
 * multipart request. One loading dialog is shared by the download phase and the upload.
 */
package com.prilato.foodtrucks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilato.foodtrucks.adapter.SelectedImgsAdapter;
import com.prilato.foodtrucks.models.SelectedImgModel;
import com.prilato.foodtrucks.utils.Helper;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Gallery extends AppCompatActivity {

    /**
     * imgs mirrors the listed photo paths and is rebuilt from the adapter just before upload;
     * models is the list the adapters are built from.
     */
    ArrayList<String> imgs;
    ImagePicker imagePicker;
    ImagePickerCallback imagePickerCallback;
    TextView pickimg;
    RecyclerView selected_imgs;
    SelectedImgsAdapter adapter;
    ArrayList<SelectedImgModel> models;
    SharedPreferences data;
    /**
     * Made non-cancelable below, so the user waits until a download or upload callback dismisses
     * it.
     */
    ProgressDialog dialog;
    ImageView back;
    /**
     * saved_gallery holds the server-relative paths from the intent; selected_img collects the
     * local destination path of each one.
     */
    ArrayList<String> saved_gallery;
    ArrayList<String> selected_img;
    ArrayList<String> dow;
    SharedPreferences lang2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default font, which takes effect through the context wrapped in
        // attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("droid.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        lang2 = getSharedPreferences("lang", Context.MODE_PRIVATE);
        // The locale is switched before setContentView so the layout's strings use the saved
        // language, defaulting to "en".
        ChangeLang(lang2.getString("lang", "en"));
        setContentView(R.layout.activity_gallery);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.setCancelable(false);
        data = getSharedPreferences("data", Context.MODE_PRIVATE);
        selected_img = new ArrayList<>();
        models = new ArrayList<>();
        imgs = new ArrayList<>();
        saved_gallery = new ArrayList<>();
        // The intent must carry a saved_gallery list, and only a non-empty list starts the
        // download phase.
        if (getIntent().getStringArrayListExtra("saved_gallery").size() != 0) {
            saved_gallery = getIntent().getStringArrayListExtra("saved_gallery");
            // Downloads go into a fixed folder on external storage, created on first use; if it
            // can't be created, a no-space message is shown and nothing is downloaded.
            File folder = new File(Environment.getExternalStorageDirectory() +
                    File.separator + "FoodTrucks Downloads");
            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdirs();
            }
            if (success) {
                dialog.show();
                for (final String single_path : saved_gallery) {
                    // The local file keeps the server file name, so "uploads/a.jpg" is saved as
                    // ".../FoodTrucks Downloads/a.jpg", and two server paths ending in the same
                    // name map to the same local file.
                    final Uri destinationUri = Uri.parse(folder.getPath() + "/"
                            + single_path.substring(single_path.lastIndexOf("/") + 1));
                    Log.i("name", single_path.substring(single_path.lastIndexOf("/") + 1));
                    selected_img.add(destinationUri.getPath());
                    // Each file is fetched from the server base URL plus its relative path, at
                    // high priority and with the library's default retry policy.
                    DownloadRequest downloadRequest =
                            new DownloadRequest(Uri.parse(Helper.BASE_URL + single_path))
                                    .setRetryPolicy(new DefaultRetryPolicy())
                                    .setDestinationURI(destinationUri)
                                    .setPriority(DownloadRequest.Priority.HIGH)
                                    .setDownloadContext(this)
                                    .setStatusListener(new DownloadStatusListenerV1() {
                                        @Override
                                        public void onDownloadComplete(DownloadRequest downloadRequest) {
                                            // The check runs before this file is added, so
                                            // imgs.size()+1 counts it. With 3 paths, the
                                            // completions see 1, 2 and 3, and the dialog closes on
                                            // the third.
                                            if (imgs.size() + 1 >= saved_gallery.size())
                                                dialog.dismiss();
                                            Log.i("selected", selected_img.toString());
                                            SelectedImgModel model = new SelectedImgModel(destinationUri.getPath());
                                            imgs.add(destinationUri.getPath());
                                            models.add(model);
                                            // A fresh adapter and two-column grid are installed on
                                            // every completion, so the grid redraws with all the
                                            // models gathered so far.
                                            adapter = new SelectedImgsAdapter(Gallery.this, models, new SelectedImgsAdapter.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(SelectedImgModel item) {

                                                }
                                            });
                                            selected_imgs.setAdapter(adapter);
                                            adapter.notifyItemChanged(models.size());
                                            GridLayoutManager layoutManager = new GridLayoutManager(Gallery.this, 2, GridLayoutManager.VERTICAL, false);
                                            selected_imgs.setLayoutManager(layoutManager);
                                            selected_imgs.setItemAnimator(new DefaultItemAnimator());
                                        }

                                        @Override
                                        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                            // Any one failure closes the shared dialog even while
                                            // other downloads are still running, and the failed
                                            // file is not added to the grid.
                                            dialog.dismiss();
                                            Log.i("error", errorMessage);
                                        }

                                        @Override
                                        public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {

                                        }
                                    });
                    // A separate manager instance is created for every request.
                    ThinDownloadManager downloadManager = new ThinDownloadManager();
                    downloadManager.add(downloadRequest);
                }
            } else {
                Toast.makeText(this, R.string.nospace, Toast.LENGTH_SHORT).show();
            }
        }

        // The views are looked up after the downloads are queued, and the completion callback
        // relies on selected_imgs being set by the time it runs.
        selected_imgs = (RecyclerView) findViewById(R.id.photo_gallery);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        pickimg = (TextView) findViewById(R.id.pick);
        pickimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // allowMultiple lets one pick return several images; the callback field is read at
                // tap time, after it is assigned below.
                imagePicker = new ImagePicker(Gallery.this);
                imagePicker.setImagePickerCallback(imagePickerCallback);
                imagePicker.allowMultiple();
                imagePicker.pickImage();
            }
        });
        imagePickerCallback = new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> list) {
                // At most 10 photos are kept in the gallery
                for (int f = 0; f < list.size(); f++) {
                    // With 8 photos listed and 4 picked, only the first 2 are added, and imgs gets
                    // the same paths as models.
                    if (models.size() < 10) {
                        ChosenImage img = list.get(f);
                        SelectedImgModel model = new SelectedImgModel(img.getThumbnailPath());
                        imgs.add(img.getThumbnailPath());
                        models.add(model);
                    }
                }
                // Save is enabled after any pick, even if the cap dropped every image.
                findViewById(R.id.save_selected).setEnabled(true);
                // As with downloads, the adapter and grid are rebuilt to show the whole list.
                adapter = new SelectedImgsAdapter(Gallery.this, models, new SelectedImgsAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(SelectedImgModel item) {

                    }
                });
                selected_imgs.setAdapter(adapter);
                adapter.notifyItemChanged(models.size());
                GridLayoutManager layoutManager = new GridLayoutManager(Gallery.this, 2, GridLayoutManager.VERTICAL, false);
                selected_imgs.setLayoutManager(layoutManager);
                selected_imgs.setItemAnimator(new DefaultItemAnimator());
            }

            @Override
            public void onError(String s) {

            }
        };
        Button save = (Button) findViewById(R.id.save_selected);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no photos, the button disables itself; otherwise it stays enabled and
                // uploads.
                if (imgs != null && imgs.size() != 0) {
                    view.setEnabled(true);
                    if (adapter != null && adapter.models != null) {
                        // imgs is rebuilt from the adapter's models so the upload sends exactly
                        // what the adapter holds, in its order.
                        imgs.clear();
                        for (SelectedImgModel model : adapter.models) {
                            imgs.add(model.photo);
                        }
                        {
                            try {
                                StartUplad(imgs);
                            } catch (FileNotFoundException | MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    view.setEnabled(false);
                }
            }
        });
    }

    /**
     * Sends all paths in one multipart request to api/v1/update-photos, each file under an indexed
     * field name, so three paths become photos[0], photos[1] and photos[2]. The request runs
     * through the upload service with a notification and up to 2 retries, and the delegate reports
     * the result.
     */
    private void StartUplad(ArrayList<String> imgs) throws FileNotFoundException, MalformedURLException {
        dialog.show();
        MultipartUploadRequest requst = new MultipartUploadRequest(this
                , Helper.BASE_URL + "api/v1/update-photos");
        // An empty token is sent when none is stored.
        requst.addParameter("api_token", data.getString("api_token", ""));
        for (int x = 0; x < imgs.size(); x++)
            requst.addFileToUpload(imgs.get(x), "photos[" + x + "]");
        requst.setNotificationConfig(new UploadNotificationConfig()
                .setCompletedMessage("Uploaded")
                .setErrorMessage("Error")).setMaxRetries(2).setDelegate(new UploadStatusDelegate() {
            @Override
            public void onProgress(final UploadInfo uploadInfo) {
            }

            // Each final callback, whether error, completion or cancellation, dismisses the
            // loading dialog shown at the start of the upload.
            @Override
            public void onError(UploadInfo uploadInfo, Exception exception) {
                Toast.makeText(Gallery.this, R.string.error, Toast.LENGTH_SHORT).show();
                dialog.dismiss();

            }

            @Override
            public void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse) {
                try {
                    JSONObject jsona_res = new JSONObject(serverResponse.getBodyAsString());
                    // The body must be JSON with a status field. Status 1 shows the success toast,
                    // while any other value or an unparseable body shows the error toast.
                    if (jsona_res.getInt("status") == 1) {
                        Toast.makeText(Gallery.this, getString(R.string.syccess), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(Gallery.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Gallery.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
                Log.i("tag", serverResponse.getBodyAsString());

            }

            @Override
            public void onCancelled(UploadInfo uploadInfo) {
                Toast.makeText(Gallery.this, getString(R.string.cancel), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }).startUpload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the picker's result back to ImagePicker. When the field is null, as after the
        // activity was recreated, a new picker bound to the callback is made first.
        if (requestCode == Picker.PICK_IMAGE_DEVICE && resultCode == RESULT_OK) {
            if (imagePicker == null) {
                imagePicker = new ImagePicker(this);
                imagePicker.setImagePickerCallback(imagePickerCallback);
            }
            imagePicker.submit(data);
        }
    }

    /**
     * Sets the JVM default locale and updates the base context's resources, so later string and
     * layout lookups follow lang.
     */
    private void ChangeLang(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper is what applies the default font set in onCreate to inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
