package com.prilato.foodtrucks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapFragmentTest extends AppTest {

    private ViewGroup map(Intent intent) {
        return (ViewGroup) Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.mapView);
    }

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
        ViewGroup far = map(new Intent().putExtra("Lat", "40.71").putExtra("Lang", "-74.0"));
        await(() -> far.getChildCount() > 0);
        assertEquals("[Hot Dog Cart]", markers(far).toString());
        app.getSharedPreferences("Location", 0).edit().putString("Lat", "40.7").putString("Lng", "-74.01").commit();
        ViewGroup saved = map(new Intent());
        await(() -> saved.getChildCount() > 0);
        assertEquals("[Hot Dog Cart]", markers(saved).toString());
    }

    @Test
    public void withoutLocationPermissionNoTrucksAreAsked() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ViewGroup map = map(new Intent());
        settle();
        assertEquals(0, map.getChildCount());
    }
}
