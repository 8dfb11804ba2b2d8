/*
 * Lets a user edit a weekly schedule of seven day rows, each with an opening and a closing time,
 * and post it to the server. onCreate applies the saved language, binds each field to a time
 * picker and each row's clear button to a reset, then fills rows from the JSON in the intent extra
 * "working_times". Every picked time runs CompareTimes on that row. CompareTimes either flags a
 * missing or out-of-order value, or attaches the save handler. That handler posts every row whose
 * two fields both hold a time, along with the api_token from the "data" preferences. A field still
 * showing the R.string.open or R.string.close text counts as unset everywhere.
 */
package com.prilato.foodtrucks;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.prilato.foodtrucks.utils.Helper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WorkingTimes extends AppCompatActivity {
    ImageView back;

    /**
     * One open and one close field per day row; their text is either a picked time such as "9:5"
     * or the placeholder string. save is the button whose click listener CompareTimes attaches and
     * removes.
     */
    TextView
            open_time, close_time,
            sunday_open_time, sunday_close_time,
            monday_open_time, monday_close_time,
            tuesday_open_time, tuesday_close_time,
            wednesday_open_time, wednesday_close_time,
            thursday_open_time, thursday_close_time,
            friday_open_time, friday_close_time,

    save;


    /**
     * Replaced on every picker open and read only to seed the picker with the current hour and
     * minute.
     */
    Calendar cal;
    /**
     * Holds the most recently opened picker; each field click builds a new one.
     */
    TimePickerDialog timePickerDialog;

    /**
     * Each clear button resets one row; saturday_clear is wired to the unprefixed open_time and
     * close_time pair.
     */
    ImageView
            saturday_clear, sunday_clear,
            monday_clear, tuesday_clear,
            wednesday_clear, thursday_clear,
            friday_clear;

    /**
     * Shown while a save request is in flight and dismissed by both the success and error
     * callbacks.
     */
    ProgressDialog dialog;

    /**
     * One queue for the activity, created in onCreate and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    /**
     * user supplies the api_token sent with saves; lang2 supplies the language code stored under
     * "lang".
     */
    SharedPreferences user, lang2;

    /**
     * Row order for saving: index 0 is the unprefixed pair, then Sunday through Friday. getParams
     * sends index i as day i + 1, so index 0 goes out as day 1, matching how ExtractWorkingTimes
     * reads day numbers.
     */
    TextView[] open_times;

    /**
     * Parallel to open_times; both must keep the same order and length because getParams reads
     * them with one shared index.
     */
    TextView[] close_times;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configured before setContentView so views inflated through the Calligraphy-wrapped
        // context get droid.ttf by default.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("droid.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        lang2 = getSharedPreferences("lang", MODE_PRIVATE);
        // The locale must change before setContentView so inflated text, including the open and
        // close placeholders, comes from the chosen language; "en" is used when none was saved.
        ChangeLang(lang2.getString("lang", "en"));
        setContentView(R.layout.activity_working_times);

        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        // Not cancelable, so only the response or error callback closes it.
        dialog.setCancelable(false);
        requestQueue = Volley.newRequestQueue(this);

        user = getSharedPreferences("data", MODE_PRIVATE);

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending anything; edits not yet saved are dropped.
                finish();
            }
        });

        saturday_clear = (ImageView) findViewById(R.id.saturday_clear);
        sunday_clear = (ImageView) findViewById(R.id.sunday_clear);
        monday_clear = (ImageView) findViewById(R.id.monday_clear);
        tuesday_clear = (ImageView) findViewById(R.id.tuesday_clear);
        wednesday_clear = (ImageView) findViewById(R.id.wednesday_clear);
        thursday_clear = (ImageView) findViewById(R.id.thursday_clear);
        friday_clear = (ImageView) findViewById(R.id.friday_clear);

        save = (TextView) findViewById(R.id.save);

        open_time = (TextView) findViewById(R.id.open_time);
        // Each open field gets a picker whose result is checked against the close field of the
        // same row.
        SetOpenTime(open_time);

        close_time = (TextView) findViewById(R.id.close_time);
        SetCloseTime(close_time);

        sunday_open_time = (TextView) findViewById(R.id.sunday_open_time);
        SetOpenTime(sunday_open_time);

        sunday_close_time = (TextView) findViewById(R.id.sunday_close_time);
        SetCloseTime(sunday_close_time);

        monday_open_time = (TextView) findViewById(R.id.monday_open_time);
        SetOpenTime(monday_open_time);

        monday_close_time = (TextView) findViewById(R.id.monday_close_time);
        SetCloseTime(monday_close_time);

        tuesday_open_time = (TextView) findViewById(R.id.tuesday_open_time);
        SetOpenTime(tuesday_open_time);

        tuesday_close_time = (TextView) findViewById(R.id.tuesday_close_time);
        SetCloseTime(tuesday_close_time);

        wednesday_open_time = (TextView) findViewById(R.id.wednesday_open_time);
        SetOpenTime(wednesday_open_time);

        wednesday_close_time = (TextView) findViewById(R.id.wednesday_close_time);
        SetCloseTime(wednesday_close_time);

        thursday_open_time = (TextView) findViewById(R.id.thursday_open_time);
        SetOpenTime(thursday_open_time);

        thursday_close_time = (TextView) findViewById(R.id.thursday_close_time);
        SetCloseTime(thursday_close_time);

        friday_open_time = (TextView) findViewById(R.id.friday_open_time);
        SetOpenTime(friday_open_time);

        friday_close_time = (TextView) findViewById(R.id.friday_close_time);
        SetCloseTime(friday_close_time);

        // Clearing only resets text and does not rerun CompareTimes, so an attached save listener
        // stays and the cleared row is simply left out of the next post.
        Clear(saturday_clear, open_time, close_time);
        Clear(sunday_clear, sunday_open_time, sunday_close_time);
        Clear(monday_clear, monday_open_time, monday_close_time);
        Clear(tuesday_clear, tuesday_open_time, tuesday_close_time);
        Clear(wednesday_clear, wednesday_open_time, wednesday_close_time);
        Clear(thursday_clear, thursday_open_time, thursday_close_time);
        Clear(friday_clear, friday_open_time, friday_close_time);

        // Built after every findViewById so no slot is null when getParams walks the array.
        open_times = new TextView[]{open_time,
                sunday_open_time, monday_open_time, tuesday_open_time,
                wednesday_open_time, thursday_open_time, friday_open_time};

        close_times = new TextView[]{close_time,
                sunday_close_time, monday_close_time, tuesday_close_time,
                wednesday_close_time, thursday_close_time, friday_close_time};

        // Filling rows calls setText directly, so CompareTimes never runs here and save has no
        // listener until the user picks a time.
        ExtractWorkingTimes(getIntent().getStringExtra("working_times"));
    }


    /**
     * Reads an array of objects with "day", "open" and "close", and writes open and close
     * unchanged into the row chosen by day. Example: {"day":"2","open":"9:00","close":"17:00"}
     * fills the Sunday row. Only JSONException is caught, and entries handled before a bad one
     * keep their text.
     */
    private void ExtractWorkingTimes(String working_times){
        try {
            JSONArray working_array = new JSONArray(working_times);
            for (int i = 0; i < working_array.length(); i++){
                JSONObject object = working_array.getJSONObject(i);
                // "day" is 1-based, so index 0 is left empty
                TextView[] open_times = {null, open_time,
                        sunday_open_time, monday_open_time, tuesday_open_time,
                        wednesday_open_time, thursday_open_time, friday_open_time};
                // These locals shadow the fields and are shifted by one against them: day d here
                // is field index d - 1.
                TextView[] close_times = {null, close_time,
                        sunday_close_time, monday_close_time, tuesday_close_time,
                        wednesday_close_time, thursday_close_time, friday_close_time};

                // Valid days are 1 to 7; other values raise runtime exceptions that the
                // JSONException catch does not handle.
                open_times[Integer.parseInt(object.getString("day"))].setText(object.getString("open"));
                close_times[Integer.parseInt(object.getString("day"))].setText(object.getString("close"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Resets both fields to the placeholder strings, which CompareTimes and getParams treat as
     * unset.
     */
    public void Clear(ImageView clear, final TextView open, final TextView close) {
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open.setText(getString(R.string.open));
                close.setText(getString(R.string.close));
            }
        });
    }

    /**
     * Validates one row and decides whether save is armed. The checks run in order: open set,
     * close set, then open strictly earlier than close. Each failure sets an error on the
     * offending field and focuses it. Example: "9:30" and "17:0" parse as 09:30 and 17:00, so save
     * is armed. "22:0" with "2:0" fails because no overnight span is accepted, and equal times
     * fail too.
     */
    public void CompareTimes(TextView _o_time, TextView _c_time) throws ParseException {
        String o_time = _o_time.getText().toString();
        String c_time = _c_time.getText().toString();

        // Lenient "HH:mm" parsing accepts the unpadded text the pickers write, such as "9:5" for
        // 09:05; text it cannot parse throws ParseException back to the picker callback.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        if (!o_time.equals(getString(R.string.open))) {
            if (!c_time.equals(getString(R.string.close))) {

                Date open_time = formatter.parse(o_time);
                Date close_time = formatter.parse(c_time);
                if (open_time.before(close_time)) {

                    // Replaces any earlier save listener. It reads all rows when tapped, not only
                    // the pair just checked.
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.show();
                            StringRequest save_work = new StringRequest(Request.Method.POST, Helper.BASE_URL + "api/v1/update-workingtimes", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    dialog.dismiss();
                                    Toast.makeText(WorkingTimes.this, R.string.done, Toast.LENGTH_SHORT).show();
                                    Log.i("response", response);
                                }
                            }, new com.android.volley.Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    dialog.dismiss();
                                    Toast.makeText(WorkingTimes.this, R.string.error, Toast.LENGTH_SHORT).show();
                                }
                            }){
                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    ArrayMap<String, String> params = new ArrayMap<>();

                                    for (int i = 0; i < open_times.length; i++){
                                        // Rows with either field unset are skipped, which leaves
                                        // gaps in the index: if only rows 0 and 2 are set, keys
                                        // are time[0][...] and time[2][...], with day values 1 and
                                        // 3.
                                        if (!open_times[i].getText().toString().equals(getString(R.string.open)) && !close_times[i].getText().toString().equals(getString(R.string.close))){
                                            params.put("time[" + i + "][day]", String.valueOf(i + 1));
                                            params.put("time[" + i + "][open]", open_times[i].getText().toString());
                                            params.put("time[" + i + "][close]", close_times[i].getText().toString());
                                        }
                                    }
                                    // An empty token is sent when none was saved.
                                    params.put("api_token", user.getString("api_token", ""));
                                    return  params;
                                }
                            };
                            // The dialog stays up until one of the two callbacks runs.
                            requestQueue.add(save_work);
                        }
                    });
                    _o_time.setError(null);
                    _c_time.setError(null);
                } else {
                    // Only this branch removes the listener; the unset-value branches below leave
                    // any earlier listener in place.
                    save.setOnClickListener(null);
                    _c_time.setError(getString(R.string.time_not_valid));
                    _c_time.requestFocus();
                }
            } else {
                _c_time.setError(getString(R.string.choose_close));
                _c_time.requestFocus();
            }
        } else {
            _o_time.setError(getString(R.string.choose_open));
            _o_time.requestFocus();
        }
    }

    /**
     * Opens a 24-hour picker seeded with the current time. On a pick, it writes the time and
     * validates the row the field belongs to, found by matching the field's view id.
     */
    public void SetOpenTime(final TextView time) {
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cal = Calendar.getInstance();
                timePickerDialog = new TimePickerDialog(WorkingTimes.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hours = String.valueOf(hourOfDay);
                        String minutes = String.valueOf(minute);
                        // String.valueOf does not pad, so 8:05 is written as "8:5".
                        time.setText(hours + ":" + minutes);
                        try {
                            // A field whose id is not listed gets its text set but is never
                            // validated.
                            switch (time.getId()) {
                                case R.id.open_time:
                                    CompareTimes(open_time, close_time);
                                    break;
                                case R.id.sunday_open_time:
                                    CompareTimes(sunday_open_time, sunday_close_time);
                                    break;
                                case R.id.monday_open_time:
                                    CompareTimes(monday_open_time, monday_close_time);
                                    break;
                                case R.id.tuesday_open_time:
                                    CompareTimes(tuesday_open_time, tuesday_close_time);
                                    break;
                                case R.id.wednesday_open_time:
                                    CompareTimes(wednesday_open_time, wednesday_close_time);
                                    break;
                                case R.id.thursday_open_time:
                                    CompareTimes(thursday_open_time, thursday_close_time);
                                    break;
                                case R.id.friday_open_time:
                                    CompareTimes(friday_open_time, friday_close_time);
                                    break;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                timePickerDialog.setTitle(getString(R.string.select_open));
                timePickerDialog.show();
            }
        });
    }

    /**
     * Mirrors SetOpenTime for close fields; each case checks the same row pair, so a pick in
     * either field runs the identical check.
     */
    public void SetCloseTime(final TextView time) {
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cal = Calendar.getInstance();
                timePickerDialog = new TimePickerDialog(WorkingTimes.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hours = String.valueOf(hourOfDay);
                        String minutes = String.valueOf(minute);
                        time.setText(hours + ":" + minutes);
                        try {
                            switch (time.getId()) {
                                case R.id.close_time:
                                    CompareTimes(open_time, close_time);
                                    break;
                                case R.id.sunday_close_time:
                                    CompareTimes(sunday_open_time, sunday_close_time);
                                    break;
                                case R.id.monday_close_time:
                                    CompareTimes(monday_open_time, monday_close_time);
                                    break;
                                case R.id.tuesday_close_time:
                                    CompareTimes(tuesday_open_time, tuesday_close_time);
                                    break;
                                case R.id.wednesday_close_time:
                                    CompareTimes(wednesday_open_time, wednesday_close_time);
                                    break;
                                case R.id.thursday_close_time:
                                    CompareTimes(thursday_open_time, thursday_close_time);
                                    break;
                                case R.id.friday_close_time:
                                    CompareTimes(friday_open_time, friday_close_time);
                                    break;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                timePickerDialog.setTitle(getString(R.string.select_close));
                timePickerDialog.show();
            }
        });
    }

    /**
     * Sets the process default locale and pushes it into the base context's resources, so later
     * getString calls and layout inflation in this activity use that language.
     */
    private void ChangeLang(String lang) {
        Locale locale;
        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so queued requests are no longer processed once the
        // activity is gone.
        requestQueue.stop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font to views inflated
        // in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
