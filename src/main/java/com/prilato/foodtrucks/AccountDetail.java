/*
 * Shows one food truck's public profile, looked up by the "truck" string extra of the launching
 * intent. onCreate applies the saved language and the default font, binds the views and shows a
 * blocking progress dialog. It then sends two Volley requests through one shared queue: a POST
 * that raises the truck's view count, and a GET whose JSON "user" object fills every view and sets
 * up every click handler. The progress dialog closes when the back view is tapped, or when the
 * profile response handler reaches its end or the request fails. Reverse geocoding of the truck's
 * coordinates fills the address line, and the queue is stopped in onDestroy.
 */
package com.prilato.foodtrucks;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilato.foodtrucks.adapter.ImageSlideAdapter;
import com.prilato.foodtrucks.adapter.ListAdapter;
import com.prilato.foodtrucks.adapter.SecondItemsAdapter;
import com.prilato.foodtrucks.models.Images;
import com.prilato.foodtrucks.models.List_Model;
import com.prilato.foodtrucks.models.Model_Items;
import com.prilato.foodtrucks.utils.Helper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Views are bound once in onCreate. The listeners created later in the profile callback capture
 * the parsed "user" object and local lists, so what a tap does depends on the last profile
 * response handled.
 */
public class AccountDetail extends AppCompatActivity {

    LinearLayout call;
    ImageView back, happy_hour, home_service, facebook, instegram, twitter, snap;
    TextView working, detail, address, open_map, login_title, share_truck;
    ViewPager banner;
    /**
     * lang2 holds the "lang" preference, which is read before the layout is inflated so that
     * resources resolve in the chosen language.
     */
    SharedPreferences lang2, location;
    /**
     * The dialog is not cancelable, so the user can close it only through the back view or by
     * waiting for the profile request to finish.
     */
    ProgressDialog dialog;
    CircleImageView truck_image;
    RecyclerView truck_items;
    /**
     * One queue carries both requests. onDestroy stops it so that queued requests are no longer
     * dispatched after the screen goes away.
     */
    RequestQueue requestQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default font path must be configured before setContentView, because the context
        // wrapped in attachBaseContext applies it to views as they are inflated.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("droid.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        lang2 = getSharedPreferences("lang", Context.MODE_PRIVATE);
        // The language is applied before inflation so that strings and layouts load in that
        // locale. English is used when no preference has been saved.
        ChangeLang(lang2.getString("lang", "en"));

        setContentView(R.layout.fragment_acount__detail);

        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.setCancelable(false);
        requestQueue = Volley.newRequestQueue(this);

        location = getSharedPreferences("Location", Context.MODE_PRIVATE);


        banner = (ViewPager) findViewById(R.id.banner);
        call = (LinearLayout) findViewById(R.id.call);
        back = (ImageView) findViewById(R.id.back);
        happy_hour = (ImageView) findViewById(R.id.happy_hour);
        home_service = (ImageView) findViewById(R.id.home_service);
        facebook = (ImageView) findViewById(R.id.facebook);
        instegram = (ImageView) findViewById(R.id.instegram);
        twitter = (ImageView) findViewById(R.id.twitter);
        snap = (ImageView) findViewById(R.id.snap);
        working = (TextView) findViewById(R.id.working);
        detail = (TextView) findViewById(R.id.detail);
        address = (TextView) findViewById(R.id.address);
        open_map = (TextView) findViewById(R.id.open_map);
        login_title = (TextView) findViewById(R.id.login_title);
        share_truck = (TextView) findViewById(R.id.share_truck);

        truck_image = (CircleImageView) findViewById(R.id.truck_image);
        truck_items = (RecyclerView) findViewById(R.id.items);

        // The dialog is shown before either request is queued, which keeps the screen blocked
        // until profile data arrives or the request fails.
        dialog.show();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish so that its window does not outlive the
                // activity.
                dialog.dismiss();
                finish();
            }
        });

        // Both calls take the same extra and run independently, so their responses may arrive in
        // either order.
        RequstProfile(getIntent().getStringExtra("truck"));
        IncreaseViews(getIntent().getStringExtra("truck"));
    }

    /**
     * Sends a form-encoded POST carrying the truck string as "id". The response is only logged and
     * errors are ignored, so a failed count never changes what the screen shows.
     */
    private void IncreaseViews(final String truck) {

        StringRequest increaseRequst = new StringRequest(Request.Method.POST, Helper.BASE_URL + "api/v1/increment-views/1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("Increase Views", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String,String> map = new HashMap<>();
                map.put("id",truck);
                return map;
            }
        };
        requestQueue.add(increaseRequst);
    }

    /**
     * Fetches the profile with a GET that passes the truck string as the api_token query parameter
     * and sends no body. Volley delivers the parsed JSONObject on the main thread, so all view
     * updates below run there.
     */
    private void RequstProfile(final String truck) {
        JsonObjectRequest profile = new JsonObjectRequest(Request.Method.GET, Helper.BASE_URL + "api/v1/profile?api_token="+truck, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The parallel lists are filled in step, one entry per JSON element, and then
                    // combined by index into model objects. Their lengths must stay equal.
                    List<List_Model> days = new ArrayList<>();
                    List<Images> images_model = new ArrayList<>();
                    List<Model_Items> model_items = new ArrayList<>();

                    final ArrayList<String> day = new ArrayList<>();
                    ArrayList<String> images = new ArrayList<>();
                    ArrayList<String> open_time = new ArrayList<>();
                    ArrayList<String> close_time = new ArrayList<>();
                    ArrayList<String> item_title = new ArrayList<>();
                    ArrayList<String> item_price = new ArrayList<>();
                    ArrayList<String> item_image = new ArrayList<>();
                    ArrayList<Integer> item_id = new ArrayList<>();
                    // Every value read below comes from "user". A missing key throws JSONException
                    // and jumps to the catch at the end, which leaves later views unfilled but
                    // still reaches dialog.dismiss.
                    final JSONObject user = response.getJSONObject("user");


                    // The call view offers a choice between a messaging link and a phone call. The
                    // phone number is read from the captured user object at the moment of the tap,
                    // not when the listener is set.
                    call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog dialog = new AlertDialog.Builder(AccountDetail.this)
                                    .setTitle(R.string.choose)
                                    .setPositiveButton(R.string.whats, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + user.getString("phone"))));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setNegativeButton(R.string.call, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Intent call = new Intent(Intent.ACTION_CALL);
                                                call.setData(Uri.parse("tel:" + user.getString("phone")));
                                                // ACTION_CALL needs the CALL_PHONE permission. When
                                                // it is not granted, choosing this button does
                                                // nothing.
                                                if (ActivityCompat.checkSelfPermission(AccountDetail.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                                    startActivity(call);

                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    }).create();
                            dialog.show();
                        }
                    });


                    // Photo URLs are gathered first and then wrapped as Images for the slider
                    // adapter. An empty array gives an empty banner.
                    JSONArray photos = user.getJSONArray("photos");
                    for (int i = 0; i < photos.length(); i++) {
                        JSONObject object = photos.getJSONObject(i);
                        images.add(object.getString("url"));
                    }
                    for (String img : images) {
                        Images imgs = new Images(img);
                        images_model.add(imgs);
                    }

                    ImageSlideAdapter imageSlideAdapter = new ImageSlideAdapter(AccountDetail.this, images_model);
                    banner.setAdapter(imageSlideAdapter);


                    // The online flag is compared as the string "1". Any other value counts as
                    // offline, and the same check also drives the opened/closed label and whether
                    // the map can open.
                    if (user.getString("online").equals("1")) {
                        truck_image.setBorderColor(getResources().getColor(R.color.online));
                    } else {
                        truck_image.setBorderColor(getResources().getColor(R.color.offline));
                    }
                    if (user.getString("happy_hour").equals("1")) {
                        happy_hour.setVisibility(View.VISIBLE);
                    } else {
                        happy_hour.setVisibility(View.GONE);
                    }
                    if (user.getString("home_service").equals("1")) {
                        home_service.setVisibility(View.VISIBLE);
                    } else {
                        home_service.setVisibility(View.GONE);
                    }
                    // profile_photo is treated as a path relative to BASE_URL and resized to 140
                    // by 120 before display. The tap handler passes the raw value, without the
                    // prefix, to FullScreen.
                    Picasso.with(AccountDetail.this).load(Helper.BASE_URL + user.getString("profile_photo"))
                            .resize(140, 120)
                            .into(truck_image);

                    truck_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                startActivity(new Intent(AccountDetail.this, FullScreen.class).putExtra("img_url",user.getString("profile_photo")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    final ArrayList<String> msocial = new ArrayList<>();
                    final ArrayList<String> musername = new ArrayList<>();
                    // truck_name and about are URL-decoded as UTF-8, so "+" becomes a space and
                    // %XX sequences become characters, e.g. "Taco+Spot" shows as "Taco Spot".
                    login_title.setText(URLDecoder.decode(user.getString("truck_name"), "UTF-8"));
                    if (user.getString("online").equals("1")) {
                        working.setText(R.string.opened);
                    } else {
                        working.setText(R.string.closed);
                    }
                    detail.setText(URLDecoder.decode(user.getString("about"), "UTF-8"));
                    // Each social entry's type and username are stored at the same index in
                    // msocial and musername, so indexOf on the type finds the matching username.
                    // If a type appears twice, the first username is used.
                    JSONArray social = user.getJSONArray("socials");


                    for (int i = 0; i < social.length(); i++) {
                        JSONObject current_social = social.getJSONObject(i);
                        msocial.add(current_social.getString("type"));
                        musername.add(current_social.getString("username"));
                    }
                    Log.i("social", msocial.toString());

                    // For each known network, a present entry gets the active icon and a click
                    // handler that opens that network's profile page built from the username. An
                    // absent entry gets the inactive icon and no handler.
                    if (msocial.contains("twitter")) {
                        twitter.setImageResource(R.drawable.twitter_active);
                        twitter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + musername.get(msocial.indexOf("twitter"))));
                                startActivity(browserIntent);
                            }
                        });
                    } else {
                        twitter.setImageResource(R.drawable.twitter_inactive);
                    }
                    if (msocial.contains("instagram")) {
                        instegram.setImageResource(R.drawable.inst_active);
                        instegram.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + musername.get(msocial.indexOf("instagram"))));
                                startActivity(browserIntent);
                            }
                        });
                    } else {
                        instegram.setImageResource(R.drawable.inst_inactive);
                    }
                    if (msocial.contains("snap")) {
                        snap.setImageResource(R.drawable.snap_active);
                        snap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.snapchat.com/add/" + musername.get(msocial.indexOf("snap"))));
                                startActivity(browserIntent);
                            }
                        });
                    } else {
                        snap.setImageResource(R.drawable.snap_inactive);
                    }
                    if (msocial.contains("facebook")) {
                        facebook.setImageResource(R.drawable.fb_active);
                        facebook.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + musername.get(msocial.indexOf("facebook"))));
                                startActivity(browserIntent);
                            }
                        });
                    } else {
                        facebook.setImageResource(R.drawable.fb_inactive);
                    }


                    final JSONArray working_times = user.getJSONArray("working_times");
                    // Day numbers from the server start at 1 (Saturday); index 0 is unused
                    String[] name_days = {"", getString(R.string.saturday), getString(R.string.sunday), getString(R.string.monday), getString(R.string.tuesday), getString(R.string.wednesday), getString(R.string.thursday), getString(R.string.friday)};

                    // Example: an entry with day "3" takes name_days[3], the Monday string. Values
                    // below 0 or above 7 are skipped before anything is added, which keeps day,
                    // open_time and close_time the same length. A day of 0 passes the check and
                    // yields an empty name.
                    for (int i = 0; i < working_times.length(); i++) {
                        JSONObject object = working_times.getJSONObject(i);
                        int day_number = Integer.parseInt(object.getString("day"));
                        if (day_number < 0 || day_number >= name_days.length) {
                            continue;
                        }
                        day.add(name_days[day_number]);
                        String open = object.getString("open");
                        String close = object.getString("close");
                        open_time.add(open);
                        close_time.add(close);
                    }

                    // Each List_Model combines one day name with the open and close strings at the
                    // same index.
                    for (int i = 0; i < day.size(); i++) {
                        List_Model model = new List_Model(day.get(i), open_time.get(i), close_time.get(i));
                        days.add(model);
                    }


                    // The map opens only while the truck is online. Locale.ENGLISH keeps the
                    // decimal point a dot whatever the device locale, and %f gives six decimals,
                    // e.g. 24.7 and 46.6 become "24.700000,46.600000". The intent names a specific
                    // maps activity class rather than letting the system choose.
                    open_map.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                            if (user.getString("online").equals("1")){
                                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f", Double.parseDouble(user.getString("latitude")), Double.parseDouble(user.getString("longitude")));
                                Log.i("uri", uri);
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                startActivity(intent);
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                        }
                    });

                    try {
                        // Geocoding runs here, synchronously inside the response callback. A
                        // coordinate that cannot be parsed skips the address line and does not
                        // stop the rest of the parsing.
                        GetAddress(Double.parseDouble(user.getString("latitude")), Double.parseDouble(user.getString("longitude")));
                    } catch (IOException | NumberFormatException e) {
                        e.printStackTrace();
                    }


                    // The hours dialog is built anew on each tap. The RecyclerView is looked up
                    // only after show(), because the dialog inflates its view when it is first
                    // shown.
                    working.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog dialog = new AlertDialog.Builder(AccountDetail.this)
                                    .setView(R.layout.dialog_list)
                                    .create();
                            dialog.show();
                            RecyclerView list = (RecyclerView) dialog.findViewById(R.id.list);
                            ListAdapter adapter = new ListAdapter(AccountDetail.this, days);
                            list.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            list.setLayoutManager(new LinearLayoutManager(AccountDetail.this, LinearLayoutManager.VERTICAL, false));
                            list.setItemAnimator(new DefaultItemAnimator());
                            dialog.show();
                        }
                    });


                    // An item's id is read with getInt, while name, photo and price are kept as
                    // strings for Model_Items.
                    JSONArray items = user.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject object = items.getJSONObject(i);
                        item_id.add(object.getInt("id"));
                        item_title.add(object.getString("name"));
                        item_image.add(object.getString("photo"));
                        item_price.add(object.getString("price"));
                    }
                    for (int i = 0; i < item_id.size(); i++) {
                        Model_Items model_item = new Model_Items(item_id.get(i), item_image.get(i), item_title.get(i), item_price.get(i));
                        model_items.add(model_item);
                    }
                    // Tapping an item opens its image in FullScreen, using the photo value stored
                    // in the model.
                    SecondItemsAdapter adapter = new SecondItemsAdapter(AccountDetail.this, model_items, new SecondItemsAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Model_Items mModelitems) {
                            startActivity(new Intent(AccountDetail.this, FullScreen.class).putExtra("img_url",mModelitems.image));
                        }
                    });
                    truck_items.setAdapter(adapter);
                    adapter.notifyItemChanged(model_items.size());
                    truck_items.setLayoutManager(new LinearLayoutManager(AccountDetail.this, LinearLayoutManager.VERTICAL, false));
                    truck_items.setItemAnimator(new DefaultItemAnimator());

                    // The share text is built at tap time from the truck's name and an in-app link
                    // that carries its numeric id. It is offered through a system chooser with a
                    // fixed subject.
                    share_truck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                String shareBody = " مرحبا بك في عربة "+user.getString("truck_name")+" : من دواعي سروري زياره صفحتي في التطبيق والتعرف على كل ماتريد معرفته. FoodTrucks://truck="+user.getInt("id");
                                share.putExtra(android.content.Intent.EXTRA_SUBJECT, "مشاركة");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                startActivity(Intent.createChooser(share, "Share via"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // This sits after the try block, so a JSON or encoding failure still unblocks the
                // screen, with only part of the views filled.
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the dialog is simply dismissed, and all profile
                // views stay in their layout defaults.
                dialog.dismiss();
            }
        });
        requestQueue.add(profile);

    }

    /**
     * Sets the JVM default locale and updates the base context's resources with a fresh
     * Configuration that carries only that locale. The new default also becomes the Geocoder
     * locale used in GetAddress.
     */
    private void ChangeLang(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Reverse-geocodes the coordinates, asking for at most one result, and writes its address
     * lines, each followed by a space, into the address view. Because everything inside is caught
     * as Exception, the declared IOException does not propagate out to callers.
     */
    public void GetAddress(Double lat, Double lng) throws IOException {
        Geocoder geocoder;

        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());


        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);

            if (addresses != null) {

                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // The upper bound is inclusive. getMaxAddressLineIndex returns -1 when there are
                // no lines, so the loop is skipped and the text becomes empty. Two lines "A" and
                // "B" give "A B ".
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
                }
                String strAdd = strReturnedAddress.toString();
                address.setText(strAdd);

                Log.e("My Current address", "" + strReturnedAddress.toString());

            } else {
                Log.w("My Current address", "No Address returned!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current address", "Canont get Address!");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue here ends dispatch of any request still waiting when the activity is
        // destroyed.
        requestQueue.stop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is what lets the Calligraphy configuration from onCreate apply
        // fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
