/*
 * Shows food trucks as map markers around a centre point and refreshes them whenever the camera
 * settles and every three minutes. onCreateView applies the saved language, wires the language and
 * all-trucks buttons, and asks for the map asynchronously. onMapReady picks the start centre and
 * registers the camera-idle listener, the periodic timer and the info-window click. Each refresh
 * calls RefreshMap, which queries the server with the shared lat/lng fields. The reply replaces
 * the previous markers with one per unique truck id, and AddMarker places each marker once its
 * icon bitmap loads.
 */
package com.prilato.foodtrucks.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilato.foodtrucks.AccountDetail;
import com.prilato.foodtrucks.MainActivity;
import com.prilato.foodtrucks.R;
import com.prilato.foodtrucks.utils.Helper;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs, so RefreshMap and AddMarker depend on the map having been
     * delivered first.
     */
    private GoogleMap finalGoogleMap;
    LatLng latLng;
    View rootview;
    /**
     * Current map centre, shared by the camera-idle callback, which writes it, and the timer task,
     * which reads it, so the periodic refresh follows the last settled camera position.
     */
    Double lng, lat;
    MapView mMapView;
    CameraPosition cameraPosition;
    TextView en;
    /**
     * latitude, longitude, truck_name, truck_info, truck_photo, token and id are parallel lists
     * rebuilt on every response, and index i describes the same truck in each.
     */
    ArrayList<Double> latitude, longitude;
    ArrayList<String> truck_name, truck_info, truck_photo, token;
    ArrayList<Integer> id;
    MarkerOptions markerOptions;
    Target target;
    final int radius = 10000;
    Circle circle;
    Handler handler;
    SharedPreferences preferences, user, lang2;
    ProgressDialog dialog;
    SharedPreferences.Editor editor;
    Marker marker;
    /**
     * Markers currently on the map, so the next successful refresh can remove them before adding
     * new ones.
     */
    ArrayList<Marker> markers;
    ImageView all_trucks;
    Timer timer;
    RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        //Set Language
        lang2 = getActivity().getSharedPreferences("lang", Context.MODE_PRIVATE);
        // The locale is applied before the layout is inflated so the inflated views pick up
        // strings for the chosen language.
        ChangeLang(lang2.getString("lang", "en"));

        rootview = inflater.inflate(R.layout.fragment_map, container, false);

        preferences = getActivity().getSharedPreferences("Location", Context.MODE_PRIVATE);
        user = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = lang2.edit();
        handler = new Handler();

        markers = new ArrayList<>();
        requestQueue = Volley.newRequestQueue(getActivity());
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        en = (TextView) rootview.findViewById(R.id.lang);
        en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between "en" and "ar" (default "en"), saves the choice and restarts
                // MainActivity with Flag 0 so the whole UI is rebuilt in the new locale.
                if (lang2.getString("lang", "en").equals("en")) {
                    editor.putString("lang", "ar").apply();
                    startActivity(new Intent(getActivity(), MainActivity.class).putExtra("Flag", 0));
                } else {
                    editor.putString("lang", "en").apply();
                    startActivity(new Intent(getActivity(), MainActivity.class).putExtra("Flag", 0));
                }
            }
        });

        all_trucks = (ImageView) rootview.findViewById(R.id.all_trucks);
        // The all-trucks button appears only when a non-empty api_token is stored in the "data"
        // preferences.
        if (user.getString("api_token", "").equals("")) {
            all_trucks.setVisibility(View.GONE);
        } else {
            all_trucks.setVisibility(View.VISIBLE);
        }
        all_trucks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MainActivity.class).putExtra("Replace", 0));
            }
        });

        mMapView = (MapView) rootview.findViewById(R.id.mapView);
        // The MapView gets the saved state and is resumed right away, because it needs these
        // lifecycle calls before getMapAsync can deliver a map.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        //Initialize new instance of google maps

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onMapReady runs later, once the map is available; nothing in this method uses the map
        // directly.
        mMapView.getMapAsync(this);

        return rootview;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        finalGoogleMap = googleMap;


        // The start centre comes first from the launching intent ("Lat"/"Lang" extras), then from
        // the saved "Location" preferences, and otherwise from fixed coordinates.
        if (getActivity().getIntent().getStringExtra("Lat") != null) {

            lat = Double.parseDouble(getActivity().getIntent().getStringExtra("Lat"));
            lng = Double.parseDouble(getActivity().getIntent().getStringExtra("Lang"));


        } else {
            if (preferences.getString("Lat", "").equals("")) {
                lat = 24.7255553;
                lng = 47.1027179;
            } else {
                lat = Double.parseDouble(preferences.getString("Lat", ""));
                lng = Double.parseDouble(preferences.getString("Lng", ""));
            }
        }

        latLng = new LatLng(lat, lng);

        // The my-location layer and button are enabled if either fine or coarse location
        // permission is held.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            finalGoogleMap.setMyLocationEnabled(true);
            finalGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

            // Zoom to the start location
            cameraPosition = new CameraPosition.Builder().target(latLng).zoom(10).build();
            finalGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // Every time the camera stops moving, the new centre is stored and a refresh is posted
            // one second later on the main-thread handler; onDestroyView and the other teardown
            // methods clear these pending posts.
            finalGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    lat = finalGoogleMap.getCameraPosition().target.latitude;
                    lng = finalGoogleMap.getCameraPosition().target.longitude;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RefreshMap(lat, lng, 20000);
                        }
                    }, 1000);
                }
            });

            // The first run has zero delay, so markers load as soon as the map is ready, then
            // repeat every 1000*60*3 = 180000 ms; the task runs on the Timer's own thread and only
            // enqueues a Volley request.
            timer = new Timer();
            TimerTask refreshTask = new TimerTask() {
                @Override
                public void run() {
                    Log.e("update", "started");
                    RefreshMap(lat, lng, 20000);
                }
            };
            timer.schedule(refreshTask, 0l, 1000 * 60 * 3);

            //////////////////////////////// Click on marker //////////////////////////////////////////////////
            finalGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Log.i("marker", "" + marker.getTag());
                    // The marker tag is the truck's api_token, set in AddMarker, and it is passed
                    // to AccountDetail as the "truck" extra.
                    startActivity(new Intent(getActivity(), AccountDetail.class).putExtra("truck", (String) marker.getTag()));
                }
            });

    }

    private void RefreshMap(Double lat, Double lng, int kmeter) {
        // The centre comes from the arguments, and the distance query parameter is fixed in the
        // URL.
        String url = Helper.BASE_URL + "api/v1/users-for-map?latitude=" + lat + "&longitude=" + lng + "&distance=3959";
        Log.i("update url", url);
        JsonObjectRequest update_requst = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Volley delivers the reply on the main thread even when the fragment is already
                // detached; returning here avoids touching a null activity.
                if (getActivity() == null)
                    return;
                try {

                    id = new ArrayList<>();
                    truck_name = new ArrayList<>();
                    truck_info = new ArrayList<>();
                    truck_photo = new ArrayList<>();
                    latitude = new ArrayList<>();
                    longitude = new ArrayList<>();
                    token = new ArrayList<>();

                    // Markers are replaced only when the message equals the expected text; any
                    // other message leaves the existing markers on the map.
                    if (response.getString("msg").equals("تم التحميل")) {

                        JSONArray data = response.getJSONArray("data");
                        // The markers of the last refresh give way to this one's
                        for (Marker old : markers)
                            old.remove();
                        markers.clear();
                        // A truck id that appears more than once keeps only its first entry, so
                        // for ids [5, 7, 5] the lists get two entries and two markers are drawn.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            if (!id.contains(object.getInt("id"))) {
                                id.add(object.getInt("id"));
                                truck_name.add(object.getString("truck_name"));
                                truck_info.add(object.getString("about"));
                                token.add(object.getString("api_token"));
                                latitude.add(Double.valueOf(object.getString("latitude")));
                                longitude.add(Double.valueOf(object.getString("longitude")));
                                JSONObject type = object.getJSONObject("type");
                                truck_photo.add(type.getString("photo"));
                            }

                        }

                        // Each marker's position, title and snippet come from the same index i of
                        // the parallel lists, and its icon is loaded asynchronously in AddMarker.
                        for (int i = 0; i < id.size(); i++) {
                            markerOptions = new MarkerOptions()
                                    .position(new LatLng(latitude.get(i), longitude.get(i)))
                                    .title(truck_name.get(i))
                                    .snippet(truck_info.get(i));

                            AddMarker(finalGoogleMap, markerOptions, cameraPosition, truck_photo.get(i), token.get(i));
                        }

                    }
                    // The progress dialog is dismissed on a parsed reply whatever the message
                    // says; a JSONException skips this dismissal, but the error listener below
                    // handles network failures.
                    dialog.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
            }
        });
        // Each attempt waits up to 5000 ms and is never retried, because retry rethrows the error
        // at once and Volley then calls the error listener.
        update_requst.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        requestQueue.add(update_requst);
    }

    /**
     * The marker is added only when its icon arrives, so markers show up one by one and in
     * whatever order the images finish loading.
     */
    private void AddMarker(final GoogleMap finalGoogleMap, final MarkerOptions markerOptions, CameraPosition cameraPosition, final String photo, final String token) {


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // All work is posted straight back to the UI thread, because Glide's into() and
                // GoogleMap.addMarker must be called there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each call overwrites target, so the teardown methods can clear only the
                        // most recently started image load; the bitmap is requested at 100x100.
                        target = Glide.with(getActivity()).load(Helper.BASE_URL + photo).asBitmap().into(new SimpleTarget<Bitmap>(100, 100) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The tag and the list entry let the info-window click open the
                                // right truck and let the next refresh remove this marker.
                                marker = finalGoogleMap.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resource)));
                                marker.setTag(token);
                                markers.add(marker);
                            }
                        });
                    }
                });
            }
        });

        thread.start();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        // A null token removes every pending callback and message, including camera-idle refreshes
        // that have not run yet.
        handler.removeCallbacksAndMessages(null);
        if (target != null)
            Glide.clear(target);

        Log.i("status", "Destroy");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the queue here means requests still pending when the view is gone are not
        // processed; the timer, handler and Glide cleanup repeat in onDestroy and onDetach, and
        // Timer.cancel may be called more than once.
        requestQueue.stop();
        if (timer != null)
            timer.cancel();
        handler.removeCallbacksAndMessages(null);
        if (target != null)
            Glide.clear(target);
        Log.i("status", "DestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (timer != null)
            timer.cancel();
        handler.removeCallbacksAndMessages(null);
        if (target != null)
            Glide.clear(target);

        Log.i("status", "Detach");
    }

    private void ChangeLang(String lang) {
        //Set Language
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // This updates the activity's resources in place and sets the JVM default locale, so later
        // resource lookups and default-locale formatting use the chosen language.
        getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
    }
}
