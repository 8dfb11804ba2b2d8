/*
 * Drives MainActivity through Robolectric to check which fragment it shows, which language it
 * applies from the "lang" preferences, and which controls a logged-in token makes visible. An
 * intent without the "Replace" extra gives the map, and one with it gives the list.
 */
package com.prilato.foodtrucks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.prilato.foodtrucks.fragments.Location_Fragment;
import com.prilato.foodtrucks.fragments.MapFragment;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    /**
     * setup() runs the activity through create, start and resume, so its fragment and views exist
     * by the time get() returns.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startsWithTheMapOrWithReplaceTheListInTheSavedLanguage() {
        app.getSharedPreferences("lang", 0).edit().putString("lang", "ar").commit();
        MainActivity map = start(new Intent());
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);
        // The saved "ar" is applied to the process-wide default locale, not only to this
        // activity's resources.
        assertEquals("ar", Locale.getDefault().getLanguage());
        MainActivity list = start(new Intent().putExtra("Replace", 0));
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Location_Fragment);
        // The button text comes from the Arabic resources, and after "en" is saved a new activity
        // shows "All", so the language is read again at each start.
        assertEquals("الكل", ((Button) list.findViewById(R.id.all)).getText().toString());
        app.getSharedPreferences("lang", 0).edit().putString("lang", "en").commit();
        assertEquals("All", ((Button) start(new Intent().putExtra("Replace", 0)).findViewById(R.id.all)).getText().toString());
    }

    @Test
    public void langControlFlipsTheLanguageAndRestarts() {
        login("tok-burger");
        // With no language saved yet, this click stores "ar"; the second click, made from the
        // list, flips it back to "en", and each click starts MainActivity again.
        start(new Intent()).findViewById(R.id.lang).performClick();
        assertEquals("ar", app.getSharedPreferences("lang", 0).getString("lang", ""));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        start(new Intent().putExtra("Replace", 0)).findViewById(R.id.lang).performClick();
        assertEquals("en", app.getSharedPreferences("lang", 0).getString("lang", ""));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void allTrucksAndListLangShowOnlyWithAnApiToken() {
        // Before login both controls are GONE, on the map screen and on the list alike.
        assertEquals(View.GONE, start(new Intent()).findViewById(R.id.all_trucks).getVisibility());
        assertEquals(View.GONE, start(new Intent().putExtra("Replace", 0)).findViewById(R.id.lang).getVisibility());
        login("tok-burger");
        assertEquals(View.VISIBLE, start(new Intent()).findViewById(R.id.all_trucks).getVisibility());
        assertEquals(View.VISIBLE, start(new Intent().putExtra("Replace", 0)).findViewById(R.id.lang).getVisibility());
    }

    @Test
    public void allTrucksOpensTheList() {
        login("tok-burger");
        start(new Intent()).findViewById(R.id.all_trucks).performClick();
        // The button opens the list by starting MainActivity again with the "Replace" extra, the
        // same intent shape the other tests use for the list.
        Intent list = started();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.hasExtra("Replace"));
    }
}
