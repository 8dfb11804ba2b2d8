/*
 * Shows a food truck's menu items from a JSON array passed in the launching intent, and lets the
 * user add a new item with a photo, name and price. onCreate applies the saved language and
 * default font, then ExtractItems turns the JSON into Model_Items for the RecyclerView. The add
 * button opens a dialog whose photo tap starts ImagePicker. The picked result comes back through
 * onActivityResult into the shared imagePickerCallback, and only then is the save button wired to
 * StartUpload. StartUpload posts a multipart request and closes the dialog when the server answers
 * with status 1.
 */
package com.prilato.foodtrucks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilato.foodtrucks.adapter.ItemsAdapter;
import com.prilato.foodtrucks.models.Model_Items;
import com.prilato.foodtrucks.utils.Helper;
import com.bumptech.glide.Glide;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddItems extends AppCompatActivity {

    RecyclerView menu_items;
    TextView add_item;
    /**
     * imagePicker and imagePickerCallback are shared between the dialog's click handlers and
     * onActivityResult; photo_path holds the thumbnail path of the last image chosen.
     */
    ImagePicker imagePicker;
    ImagePickerCallback imagePickerCallback;
    String photo_path;
    ImageView back;
    JSONArray items;

    /**
     * Four parallel lists filled by ExtractItems, one entry per JSON item at the same index, which
     * are then combined into model_itemses.
     */
    ArrayList<Integer> item_id;
    ArrayList<String> item_image;
    ArrayList<String> item_title;
    ArrayList<String> item_price;
    List<Model_Items> model_itemses;
    /**
     * user is the "data" preferences file, read for api_token; lang2 is the "lang" file holding
     * the chosen language code.
     */
    SharedPreferences user;
    SharedPreferences.Editor editor;
    SharedPreferences lang2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default font for the app, which reaches inflated views only because
        // attachBaseContext wraps the context with CalligraphyContextWrapper.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("droid.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        lang2 = getSharedPreferences("lang", Context.MODE_PRIVATE);
        // The locale has to change before setContentView so the layout's strings resolve in the
        // saved language; "en" is used when none is stored.
        ChangeLang(lang2.getString("lang", "en"));
        setContentView(R.layout.activity_items);
        user = getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = user.edit();
        menu_items = (RecyclerView) findViewById(R.id.menu_items);
        add_item = (TextView) findViewById(R.id.add_item);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        item_id = new ArrayList<>();
        item_image = new ArrayList<>();
        item_title = new ArrayList<>();
        item_price = new ArrayList<>();
        model_itemses = new ArrayList<>();
        // The lists must already exist here because ExtractItems appends to them.
        ExtractItems();
        add_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog dialog = new AlertDialog.Builder(AddItems.this)
                        .setView(R.layout.dialog_new_item)
                        .create();
                // The dialog is shown before its views are looked up, because AlertDialog installs
                // the setView layout only when shown, and looking them up earlier would return
                // null.
                dialog.show();
                CircleImageView choose_from_camera = (CircleImageView) dialog.findViewById(R.id.choose_from_camera);

                final EditText item_name = (EditText) dialog.findViewById(R.id.item_name);
                final EditText item_price = (EditText) dialog.findViewById(R.id.item_price);
                final Button save = (Button) dialog.findViewById(R.id.save);
                choose_from_camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new picker is made on each tap and bound to the callback field, which
                        // is read at tap time, after the assignment below has run.
                        imagePicker = new ImagePicker(AddItems.this);
                        imagePicker.setImagePickerCallback(imagePickerCallback);
                        imagePicker.pickImage();
                    }
                });

                // Each add-item tap replaces this shared callback, so a picked image goes to the
                // views of the most recently opened dialog.
                imagePickerCallback = new ImagePickerCallback() {
                    @Override
                    public void onImagesChosen(List<ChosenImage> list) {
                        Glide.with(AddItems.this).load(Uri.fromFile(new File(list.get(0).getThumbnailPath())))
                                .into(choose_from_camera);
                        // Only the thumbnail path is kept, and that is the file later uploaded.
                        photo_path = list.get(0).getThumbnailPath();
                        // Save is wired only here, so tapping it before an image is chosen does
                        // nothing; choosing again rebinds it with the new path.
                        save.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The upload starts only when Helper.validate accepts both the
                                // name and the price fields.
                                boolean validate = Helper.validate(new EditText[]{item_name, item_price});
                                if (validate)
                                    StartUpload(item_name.getText().toString()
                                            , item_price.getText().toString(), photo_path, dialog);

                            }
                        });
                    }

                    @Override
                    public void onError(String s) {
                        Toast.makeText(AddItems.this, s, Toast.LENGTH_SHORT).show();
                    }
                };
            }
        });
    }

    private void ExtractItems() {
        try {
            // The extra must be a JSON array of objects, each with id, name, photo and price. A
            // missing key or malformed text throws JSONException, which skips the rest of this
            // block, so the list gets no adapter.
            items = new JSONArray(getIntent().getStringExtra("jsonobject_items"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                item_id.add(item.getInt("id"));
                item_title.add(item.getString("name"));
                item_image.add(item.getString("photo"));
                item_price.add(item.getString("price"));
            }
            // Combines the four lists by index, so entry f of each becomes one Model_Items.
            for (int f = 0; f < item_id.size(); f++) {
                Model_Items model_items = new Model_Items(item_id.get(f), item_image.get(f), item_title.get(f), item_price.get(f));
                model_itemses.add(model_items);
            }
            ItemsAdapter adapter;
            // Taps on menu items are ignored.
            adapter = new ItemsAdapter(this, model_itemses, new ItemsAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Model_Items item) {

                }
            });
            menu_items.setAdapter(adapter);
            adapter.notifyItemChanged(model_itemses.size());
            menu_items.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            menu_items.setItemAnimator(new DefaultItemAnimator());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the new item as multipart form data to api/v1/item/create with the stored api_token.
     * The progress dialog covers the request, and the item dialog is closed only on status 1, so
     * any other reply leaves it open for another try.
     */
    private void StartUpload(String item_name, String item_price, String photo, final AlertDialog dialog) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("جاري الرفع");
        progressDialog.show();
        RequestParams params = new RequestParams();
        try {
            params.put("photo", new File(photo));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // An empty token is sent when none is stored.
        params.put("api_token", user.getString("api_token", ""));
        params.put("name", item_name);
        params.put("price", item_price);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(Helper.BASE_URL + "api/v1/item/create", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("response", response.toString());
                try {
                    // A reply without an integer status field is only logged, and the item dialog
                    // stays open.
                    if (response.getInt("status") == 1) {
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.i("error", responseString + "/" + throwable);
            }

            @Override
            public void onFinish() {
                // onFinish runs after both success and failure, so the progress dialog closes
                // whichever way the request ends.
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hand the picker result back to the image picker, recreating it if the activity was recreated
        if (requestCode == Picker.PICK_IMAGE_DEVICE && resultCode == RESULT_OK) {
            if (imagePicker == null) {
                imagePicker = new ImagePicker(this);
                imagePicker.setImagePickerCallback(imagePickerCallback);
            }
            imagePicker.submit(data);
        }
    }

    /**
     * Sets the JVM default locale and rewrites the base context's resource configuration, so
     * resources loaded afterwards follow lang.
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
        // Wrapping the base context is what lets Calligraphy apply the default font to inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
