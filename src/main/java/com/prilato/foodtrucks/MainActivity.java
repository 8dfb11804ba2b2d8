/*
 * Hosts the app's fragments in one container. On each creation it installs a default font for
 * Calligraphy and applies the language stored under "lang" in the "lang" preferences, with English
 * as the fallback. Only on a first start does it then place the truck list or the map.
 */
package com.prilato.foodtrucks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.prilato.foodtrucks.fragments.Location_Fragment;
import com.prilato.foodtrucks.fragments.MapFragment;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {

    SharedPreferences lang2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font defaults are set before setContentView, so that the views inflated from the
        // layout take droid.ttf.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("droid.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        lang2 = getSharedPreferences("lang", Context.MODE_PRIVATE);
        // The locale is applied before setContentView, so the layout inflates with strings in the
        // stored language.
        ChangeLang(lang2.getString("lang", "en"));
        setContentView(R.layout.activity_main);

        // After a recreation the fragment manager restores the fragment already in the container,
        // and replacing it again would discard that fragment's state.
        if (savedInstanceState == null) {
            // The map's all trucks button starts this screen with "Replace" to show the list
            Fragment fragment = getIntent().hasExtra("Replace") ? new Location_Fragment() : new MapFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    private void ChangeLang(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is what lets Calligraphy apply the fontPath attribute to
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
