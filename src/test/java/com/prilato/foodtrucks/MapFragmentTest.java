/*
 * Checks the map screen under the stub GoogleMap, which shows each marker as a TextView row in the
 * MapView, holding the truck's name and about text. The tests read those rows to see which trucks
 * appear for a given camera target and that tapping one opens AccountDetail for the truck's token.
 * They also check that markers still show when location permission is denied. Further tests check
 * that a camera refresh replaces the rows without adding request threads and without crashing when
 * its answer arrives after the fragment is removed.
 */
package com.prilato.foodtrucks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;

import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapFragmentTest extends AppTest {

    private ViewGroup map(Intent intent) {
        return (ViewGroup) Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.mapView);
    }

    /**
     * Keeps only the first line of each row, the title, because the snippet follows a newline; the
     * TreeSet sorts the titles and folds duplicates, so its size counts distinct trucks.
     */
    private static TreeSet<String> markers(ViewGroup map) {
        TreeSet<String> titles = new TreeSet<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            titles.add(((TextView) map.getChildAt(i)).getText().toString().split("\n")[0]);
        }
        return titles;
    }

    @Test
    public void showsTheTrucksAroundTheCameraAndTappingOneOpensItsProfile() throws Exception {
        ViewGroup map = map(new Intent());
        // Markers are added asynchronously, so the test waits for all eight before reading them.
        await(() -> markers(map).size() == 8);
        assertEquals("[Burger Spot, Coffee Corner, Falafel Street, Ice Cream Bus, Pizza Van, Shawarma House, Sweet Crepes, Taco Wheels]",
                markers(map).toString());
        TextView burger = null;
        for (int i = 0; i < map.getChildCount(); i++) {
            if (((TextView) map.getChildAt(i)).getText().toString().equals("Burger Spot\nGrilled burgers and fries")) {
                burger = (TextView) map.getChildAt(i);
            }
        }
        assertNotNull("the marker shows the name and the about text", burger);
        assertNotNull("the type's photo is the icon", burger.getCompoundDrawables()[0]);
        burger.performClick();
        Intent profile = started();
        assertEquals(AccountDetail.class.getName(), profile.getComponent().getClassName());
        assertEquals("tok-burger", profile.getStringExtra("truck"));
    }

    @Test
    public void cameraStartsAtTheExtrasElseAtTheSavedLocation() throws Exception {
        // The extras use the keys "Lat" and "Lang" while the saved preferences use "Lat" and
        // "Lng"; both targets lie near 40.7, -74.0 and give only the Hot Dog Cart, not the eight
        // trucks of the other tests.
        ViewGroup far = map(new Intent().putExtra("Lat", "40.71").putExtra("Lang", "-74.0"));
        await(() -> far.getChildCount() > 0);
        assertEquals("[Hot Dog Cart]", markers(far).toString());
        app.getSharedPreferences("Location", 0).edit().putString("Lat", "40.7").putString("Lng", "-74.01").commit();
        ViewGroup saved = map(new Intent());
        await(() -> saved.getChildCount() > 0);
        assertEquals("[Hot Dog Cart]", markers(saved).toString());
    }

    @Test
    public void withoutLocationPermissionTheTrucksStillShow() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ViewGroup map = map(new Intent());
        await(() -> markers(map).size() == 8);
    }

    // Moves the camera where it is, and runs the main looper until the refresh that follows has asked
    private static void refresh(MapView map) {
        // The camera moves to its own current position, so the refresh asks for the same area and
        // only the row views should change.
        map.getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(googleMap.getCameraPosition())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void aRefreshReplacesTheMarkersAndAnAnswerAfterTheMapIsGoneIsDropped() throws Exception {
        long before = dispatchers();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapView map = (MapView) main.findViewById(R.id.mapView);
        await(() -> markers(map).size() == 8);
        settle();
        View first = map.getChildAt(0);
        refresh(map);
        // The first row losing its parent while the count returns to eight shows that the old rows
        // were replaced, not kept beside eight new ones.
        await(() -> first.getParent() == null && map.getChildCount() == 8);
        settle();
        assertEquals(8, map.getChildCount());
        // Two loads may leave at most four more dispatchers than before the activity started.
        assertTrue("one request queue", dispatchers() - before <= 4);

        refresh(map);
        long end = System.currentTimeMillis() + 15000;
        // Waits in real time until the second refresh's answer is posted to the main looper, so
        // the fragment is removed while that answer is still pending.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from other threads during the removal and the delivery of the late answer are
        // collected instead of ending the run, and finally restores the previous handler for later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            FragmentManager fragments = main.getSupportFragmentManager();
            fragments.beginTransaction().remove(fragments.findFragmentById(R.id.container)).commitNow();
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", crashes.toString());
        // The count must fall back to its starting value, so nothing started for the map keeps
        // running once the fragment is gone.
        await(() -> dispatchers() <= before);
    }

    @Test
    public void aRefreshThatTheServerRefusesIsAskedOnce() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // The server answers 401 with an empty body while the map opens, until three seconds pass;
        // the count it returns must be one or two, so a refusal is not retried over and over.
        int asked = answering("401 Unauthorized", "{}", () -> map(new Intent()), () -> System.currentTimeMillis() > end);
        assertTrue(asked + " asked", asked >= 1 && asked <= 2);
    }
}
