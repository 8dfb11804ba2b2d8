// The start: this class plays the phone. It starts the stub server on 127.0.0.1, points the app's server
// setting at it and starts MainActivity under Robolectric (the host) as Android does, with the location
// permission that the install grants. -Dlist opens the trucks list instead of the map; -Dtoken=T sets the
// "data" prefs api_token as after login. It runs the main looper until the screen has loaded (20 s at most),
// prints each visible text and the map's markers, and saves a screenshot as target/start.png.
// Its name keeps it out of the default test run; README.md gives the command.
package com.prilato.foodtrucks.server;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.prilato.foodtrucks.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PhoneStart {

    @Test
    public void start() throws Exception {
        StubServer.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (System.getProperty("token") != null) {
            app.getSharedPreferences("data", 0).edit().putString("api_token", System.getProperty("token")).commit();
        }
        Intent intent = new Intent(app, MainActivity.class);
        if (System.getProperty("list") != null) {
            intent.putExtra("Replace", 0);
        }
        View root = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getWindow().getDecorView();

        // Loaded: something came in, then nothing changed for 3 s
        List<String> shown = new ArrayList<>();
        long start = System.currentTimeMillis(), changed = start;
        while (System.currentTimeMillis() - start < 20000 && (changed == start || System.currentTimeMillis() - changed < 3000)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            List<String> now = new ArrayList<>();
            texts(root, now);
            if (!now.equals(shown)) {
                shown = now;
                changed = System.currentTimeMillis();
            }
        }
        System.out.println("The screen shows:");
        for (String line : shown) {
            System.out.println("  " + line);
        }
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((view.getParent() instanceof MapView ? "marker: " : "") + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
