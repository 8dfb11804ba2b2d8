/*
 * Shows a scrolling list of trucks fetched as paged JSON from the users API, with a segmented
 * filter (all, online, happy hour, home service), a keyword search and a language toggle.
 * onCreateView applies the saved locale, builds the views and issues the first request. Each
 * filter or search change goes through RequstUsers, which resets the list and, on response,
 * replaces model_trucks, adapter and layoutManager with new ones. A scroll listener added per
 * response calls LoadMore near the end of the list; LoadMore follows next_page_url and appends to
 * that same list. The shared loading flag and next_page keep at most one next-page fetch in
 * flight.
 */
package com.prilato.foodtrucks.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.prilato.foodtrucks.AccountDetail;
import com.prilato.foodtrucks.MainActivity;
import com.prilato.foodtrucks.R;
import com.prilato.foodtrucks.adapter.UsersAdapter;
import com.prilato.foodtrucks.models.Model_Trucks;
import com.prilato.foodtrucks.utils.Helper;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location_Fragment extends Fragment {
    /**
     * Rows currently shown; each RequstUsers response replaces it with a new list and LoadMore
     * appends to it, so the list's identity marks which request its rows belong to.
     */
    List<Model_Trucks> model_trucks;
    UsersAdapter adapter;
    RecyclerView cards;
    Button all, online, happy_hour, home_service;
    TextView trucks_status, no_results;
    /**
     * URL of the next page from the last response's next_page_url; when there is none it may be
     * empty or the text "null", and LoadMore treats both as the end.
     */
    String next_page;
    EditText search_word;
    TextView search, en;
    SharedPreferences user, lang2;
    SharedPreferences.Editor editor;

    LinearLayoutManager layoutManager;
    /**
     * Pagination gate: while true the scroll listener may start LoadMore, which sets it false
     * until the page response, an error or the end check sets it true again.
     */
    private boolean loading = true;
    int pastVisiblesItems, visibleItemCount, totalItemCount, first_size;
    ProgressDialog progressDialog;

    /**
     * Filter URL built by the segment listener; the search button builds its own URL instead.
     */
    String users_url;

    RequestQueue requestQueue;

    public Location_Fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The "lang" preferences hold the chosen language, and "data" holds the user's stored
        // values such as api_token.
        lang2 = getActivity().getSharedPreferences("lang", Context.MODE_PRIVATE);
        user = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = lang2.edit();

        // Applied before inflating so the layout and the getString calls below resolve in the
        // saved language, English by default.
        ChangeLang(lang2.getString("lang", "en"));
        View rootview = inflater.inflate(R.layout.fragment_location_, container, false);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        cards = (RecyclerView) rootview.findViewById(R.id.cards);
        // A new queue is made for each created view; onDestroyView stops it.
        requestQueue = Volley.newRequestQueue(getActivity());


        String trucks = Helper.BASE_URL + "api/v1/users";
        // First load of the unfiltered list; Volley delivers the callbacks later on the main
        // thread, so the views looked up below are assigned by the time they run.
        RequstUsers(trucks);

        trucks_status = (TextView) rootview.findViewById(R.id.trucks_status);

        all = (Button) rootview.findViewById(R.id.all);
        online = (Button) rootview.findViewById(R.id.onlie);
        happy_hour = (Button) rootview.findViewById(R.id.happy_hour);
        home_service = (Button) rootview.findViewById(R.id.home_service);

        search = (TextView) rootview.findViewById(R.id.search);

        en = (TextView) rootview.findViewById(R.id.lang);
        // The language toggle is shown only when a non-empty api_token is stored.
        if (user.getString("api_token", "").equals("")) {
            en.setVisibility(View.GONE);
        } else {
            en.setVisibility(View.VISIBLE);
        }

        en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored language between en and ar, then starts MainActivity; the new
                // value takes effect wherever ChangeLang next runs.
                if (lang2.getString("lang", "en").equals("en")) {
                    editor.putString("lang", "ar").apply();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                } else {
                    editor.putString("lang", "en").apply();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
            }
        });


        no_results = (TextView) rootview.findViewById(R.id.no_results);
        search_word = (EditText) rootview.findViewById(R.id.search_word);

        final SegmentedButtonGroup segmentedButtonGroup = (SegmentedButtonGroup) rootview.findViewById(R.id.segmentedButtonGroup);
        segmentedButtonGroup.setOnClickedButtonPosition(new SegmentedButtonGroup.OnClickedButtonPosition() {
            @Override
            public void onClickedButtonPosition(int position) {
                // Positions map to 0 all, 1 online, 2 happy hour, 3 home service; 2 and 3 show an
                // explanatory status line while 0 and 1 clear and hide it. Any other position
                // falls back to the full list and leaves the status text as it was.
                switch (position) {
                    case 0:
                        progressDialog.show();
                        users_url = Helper.BASE_URL + "api/v1/users";
                        trucks_status.setText("");
                        trucks_status.setVisibility(View.GONE);
                        break;
                    case 1:
                        progressDialog.show();
                        users_url = Helper.BASE_URL + "api/v1/users?online=1";
                        trucks_status.setText("");
                        trucks_status.setVisibility(View.GONE);
                        break;
                    case 2:
                        progressDialog.show();
                        users_url = Helper.BASE_URL + "api/v1/users?happy_hour=1";
                        trucks_status.setText(R.string.happy_dtl);
                        trucks_status.setVisibility(View.VISIBLE);
                        break;
                    case 3:

                        progressDialog.show();
                        users_url = Helper.BASE_URL + "api/v1/users?home_service=1";
                        trucks_status.setText(R.string.home_dtl);
                        trucks_status.setVisibility(View.VISIBLE);
                        break;
                    default:
                        progressDialog.show();
                        users_url = Helper.BASE_URL + "api/v1/users";
                        break;
                }

                // Every position issues a request, and RequstUsers clears the rows currently
                // shown.
                RequstUsers(users_url);

            }
        });

        // Starts on the first segment, matching the unfiltered list requested above.
        segmentedButtonGroup.setPosition(0, 0);


        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text does nothing; otherwise the field stays locked until RequstUsers'
                // response or error listener re-enables it.
                if (search_word.getText().toString().length() != 0) {
                    progressDialog.show();
                    search_word.setEnabled(false);
                    // The keyword is URL-encoded, then the current segment's filter is appended,
                    // e.g. "taco" with position 2 gives api/v1/users?keyword=taco&happy_hour=1.
                    String trucks = Helper.BASE_URL + "api/v1/users?keyword=" + Uri.encode(search_word.getText().toString());
                    // Position 0, or any unknown position, adds no filter.
                    switch (segmentedButtonGroup.getPosition()) {
                        case 1:
                            trucks += "&online=1";

                            break;
                        case 2:
                            trucks += "&happy_hour=1";
                            break;
                        case 3:

                            trucks += "&home_service=1";
                            break;
                        default:
                            break;
                    }


                    RequstUsers(trucks);
                }
            }
        });
        return rootview;
    }

    /**
     * Sets the process default locale and updates the activity's resources so later string lookups
     * use it; lang is a bare language code such as en or ar.
     */
    private void ChangeLang(String lang) {
        Locale locale = new Locale(lang);
        // use constructor with country if needed
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Loads the first page for the given URL in place of the current list. On success it rebuilds
     * the adapter and layout manager and attaches a new pagination listener; on an HTTP or parse
     * failure it shows no_results.
     */
    private void RequstUsers(String trucks) {
        Log.i("current", trucks);
        // The reset runs only when a non-empty list exists: it empties the visible rows, drops
        // recycled views and every scroll listener, so the old pagination listener stops. It also
        // nulls adapter and layoutManager, which makes a pending LoadMore response for the old
        // list discard itself.
        if (model_trucks != null) {
            if (model_trucks.size() != 0) {
                model_trucks.clear();
                adapter.notifyDataSetChanged();
                cards.getRecycledViewPool().clear();

                cards.clearOnScrollListeners();
                cards.clearOnChildAttachStateChangeListeners();
                cards.clearDisappearingChildren();
                cards.clearFocus();
                layoutManager = null;
                visibleItemCount = 0;
                totalItemCount = 0;
                pastVisiblesItems = 0;
                adapter = null;
            }
        }

        JsonObjectRequest users_request = new JsonObjectRequest(Request.Method.GET, trucks,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Re-enabled first so the search field unlocks even if parsing below
                        // fails.
                        search_word.setEnabled(true);
                        List<Integer> ids = new ArrayList<>();
                        List<String> title = new ArrayList<>();
                        List<String> token = new ArrayList<>();
                        List<String> subtitle = new ArrayList<>();
                        List<String> image = new ArrayList<>();
                        List<String> ishappy = new ArrayList<>();
                        List<String> online = new ArrayList<>();
                        // A new list object rather than the cleared one, so a LoadMore started
                        // earlier sees page_list != model_trucks and drops its page.
                        model_trucks = new ArrayList<>();

                        try {
                            // getString throws when the key is missing, which lands in the catch
                            // and shows no_results; a JSON null comes back as the text "null".
                            next_page = response.getString("next_page_url");
                            JSONArray users = response.getJSONArray("data");
                            // Fields are gathered into parallel lists, one index per user; a
                            // missing or mistyped field in any entry aborts the whole page through
                            // JSONException.
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject object = users.getJSONObject(i);
                                ids.add(object.getInt("id"));
                                image.add(object.getString("profile_photo"));
                                title.add(object.getString("truck_name"));
                                token.add(object.getString("api_token"));
                                subtitle.add(object.getString("about"));
                                ishappy.add(object.getString("happy_hour"));
                                online.add(object.getString("online"));
                            }
                            for (int i = 0; i < ids.size(); i++) {
                                Model_Trucks model_truck = new Model_Trucks(ids.get(i), image.get(i), title.get(i), subtitle.get(i), token.get(i), ishappy.get(i), online.get(i));
                                model_trucks.add(model_truck);
                            }


                            // An empty data array shows no_results instead of the list.
                            if (model_trucks.size() == 0) {
                                no_results.setVisibility(View.VISIBLE);
                                cards.setVisibility(View.GONE);
                            } else {
                                no_results.setVisibility(View.GONE);
                                cards.setVisibility(View.VISIBLE);
                            }
                            // Tapping a row opens AccountDetail with that truck's token under the
                            // "truck" extra.
                            adapter = new UsersAdapter(getActivity(), model_trucks, new UsersAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(Model_Trucks item) {
                                    Intent i = new Intent(getActivity(), AccountDetail.class);
                                    i.putExtra("truck", item.token);
                                    startActivity(i);
                                }
                            });
                            cards.setAdapter(adapter);
                            cards.setItemAnimator(new DefaultItemAnimator());
                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            cards.setLayoutManager(layoutManager);
                            adapter.notifyDataSetChanged();
                            // Closes the dialog shown by the segment or search handlers.
                            progressDialog.dismiss();


                            // Fires LoadMore only on downward scrolls once the last item is on
                            // screen, e.g. 5 visible rows starting at position 15 of 20 gives 5 +
                            // 15 >= 20.
                            cards.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                    if (dy > 0) //check for scroll down
                                    {
                                        visibleItemCount = layoutManager.getChildCount();
                                        totalItemCount = layoutManager.getItemCount();
                                        pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                                        // Skipped while a next-page fetch is pending.
                                        if (loading) {
                                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                                Log.v("...", "Last Item Wow !");
                                                loading = false;
                                                LoadMore();
                                                //Do pagination.. i.e. fetch new data
                                            }
                                        }
                                    }
                                }
                            });


                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            no_results.setVisibility(View.VISIBLE);
                            cards.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("current", error.toString());
                search_word.setEnabled(true);
                progressDialog.dismiss();
                no_results.setVisibility(View.VISIBLE);
                cards.setVisibility(View.GONE);
            }
        });
        // Each attempt waits 15 seconds. retries starts at 0 and is compared before the increment,
        // so retry passes at 0 and 1 and throws at 2, allowing at most three attempts before the
        // error listener runs.
        users_request.setRetryPolicy(new RetryPolicy() {
            int retries = 0;

            @Override
            public int getCurrentTimeout() {
                return 15000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 2;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                if (retries++ >= getCurrentRetryCount())
                    throw error;
            }
        });

        requestQueue.add(users_request);
    }

    /**
     * Fetches next_page and appends its rows to the current list. The caller has already set
     * loading false, and every path here sets it again: on the spot at the end of pages, or once
     * the response or error arrives.
     */
    private void LoadMore() {
        Log.i("started mode", "" + false);
        // No further page: the text "null" from a JSON null counts as absent too, and loading is
        // reopened so later scrolls simply check again.
        if (next_page == null || next_page.length() == 0 || next_page.equals("null")) {
            loading = true;
        } else {
            Log.i("started mode", "" + true);
            // A page asked for before the filter or search changed is dropped
            final List<Model_Trucks> page_list = model_trucks;

            JsonObjectRequest users_request = new JsonObjectRequest(Request.Method.GET, next_page,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Also catches the reset in RequstUsers, which nulls adapter before a
                            // new response arrives.
                            if (adapter == null || page_list != model_trucks) {
                                loading = true;
                                return;
                            }
                            List<Integer> ids = new ArrayList<>();
                            List<String> title = new ArrayList<>();
                            List<String> token = new ArrayList<>();
                            List<String> subtitle = new ArrayList<>();
                            List<String> image = new ArrayList<>();
                            List<String> ishappy = new ArrayList<>();
                            List<String> online = new ArrayList<>();

                            try {
                                next_page = response.getString("next_page_url");
                                JSONArray users = response.getJSONArray("data");
                                for (int i = 0; i < users.length(); i++) {
                                    JSONObject object = users.getJSONObject(i);
                                    ids.add(object.getInt("id"));
                                    image.add(object.getString("profile_photo"));
                                    title.add(object.getString("truck_name"));
                                    token.add(object.getString("api_token"));
                                    subtitle.add(object.getString("about"));
                                    ishappy.add(object.getString("happy_hour"));
                                    online.add(object.getString("online"));
                                }

                                // loading reopens whenever next_page is non-empty, including the
                                // text "null", which the next LoadMore then treats as the end.
                                loading = !next_page.equals("") ? true : false;

                                for (int i = 0; i < ids.size(); i++) {
                                    Model_Trucks model_truck = new Model_Trucks(ids.get(i), image.get(i), title.get(i), subtitle.get(i), token.get(i), ishappy.get(i), online.get(i));
                                    // Appends to the same list the adapter holds, so
                                    // notifyDataSetChanged shows the new rows below the old ones.
                                    model_trucks.add(model_truck);
                                }

                                adapter.notifyDataSetChanged();


                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A bad page reopens loading so a later scroll can try again;
                                // next_page keeps whatever value was read before the failure.
                                loading = true;
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("current", error.toString());
                    // With next_page unchanged, the same page is requested again on the next
                    // qualifying scroll; this request uses Volley's default retry policy.
                    loading = true;

                }
            });

            requestQueue.add(users_request);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops this view's queue so its queued requests are no longer dispatched once the views
        // are gone.
        requestQueue.stop();
    }

}
