/*
 * Tests the truck's photo gallery screen. open logs in as the taco truck and starts Gallery with
 * saved photo paths. Gallery downloads those photos into a folder on external storage and shows
 * them in a two-column grid. pick answers the picker with a ClipData of photo files, and save taps
 * the save button and waits for the given toast. The stub server's photo list, and the bytes it
 * serves back, show what was uploaded.
 */
package com.prilato.foodtrucks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.prilato.foodtrucks.utils.Helper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends AppTest {

    private Activity gallery;
    private RecyclerView grid;

    private void open(String... saved) {
        login("tok-taco");
        // The saved paths are relative to the server base address, as the server lists them.
        gallery = Robolectric.buildActivity(Gallery.class,
                new Intent().putStringArrayListExtra("saved_gallery", new ArrayList<>(Arrays.asList(saved)))).setup().get();
        grid = (RecyclerView) gallery.findViewById(R.id.photo_gallery);
    }

    private void save(String toast) throws Exception {
        gallery.findViewById(R.id.save_selected).performClick();
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    // Picks photos as the multipicker hands them back
    private void pick(int count) throws Exception {
        gallery.findViewById(R.id.pick).performClick();
        Intent picker = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // A multiple selection comes back as ClipData. The first Uri creates the clip and each
        // later one is added, so a count of 12 gives p0 through p11.
        ClipData chosen = ClipData.newRawUri("photos", Uri.fromFile(photo("p0")));
        for (int i = 1; i < count; i++) {
            chosen.addItem(new ClipData.Item(Uri.fromFile(photo("p" + i))));
        }
        Intent result = new Intent();
        result.setClipData(chosen);
        shadowOf(gallery).receiveResult(picker, Activity.RESULT_OK, result);
        // The grid gets its adapter only once the picked photos are handled, so a non-null adapter
        // marks the end of the pick.
        await(() -> grid.getAdapter() != null);
    }

    @Test
    public void downloadsTheSavedPhotosShowsThemAndUploadsAll() throws Exception {
        open("images/photo1.png", "images/photo2.png");
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        File folder = new File(Environment.getExternalStorageDirectory(), "FoodTrucks Downloads");
        byte[] photo1 = Files.readAllBytes(Paths.get("stubs/server/images/photo1.png"));
        // The downloaded copy must match the server's file byte for byte.
        assertArrayEquals(photo1, Files.readAllBytes(new File(folder, "photo1.png").toPath()));
        assertEquals(2, ((android.support.v7.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        save("Saved successfully");
        JSONArray photos = server.truck("tok-taco").getJSONArray("photos");
        Set<String> uploaded = new HashSet<>();
        // Each uploaded photo is fetched back from the server and encoded. The uploads are then
        // compared with the originals by content as a set, so neither file names nor order matter.
        for (int i = 0; i < photos.length(); i++) {
            try (InputStream in = new URL(Helper.BASE_URL + photos.getJSONObject(i).getString("url")).openStream()) {
                uploaded.add(Base64.getEncoder().encodeToString(in.readAllBytes()));
            }
        }
        byte[] photo2 = Files.readAllBytes(Paths.get("stubs/server/images/photo2.png"));
        assertEquals(new HashSet<>(Arrays.asList(Base64.getEncoder().encodeToString(photo1), Base64.getEncoder().encodeToString(photo2))), uploaded);
    }

    @Test
    public void pickKeepsAtMostTenPhotos() throws Exception {
        open();
        pick(12);
        // Twelve photos are handed back, but the grid keeps only ten of them.
        assertEquals(10, grid.getAdapter().getItemCount());
    }

    @Test
    public void saveWithNoPhotosSendsNothingUntilOneIsPicked() throws Exception {
        open();
        gallery.findViewById(R.id.save_selected).performClick();
        settle();
        // With nothing to send, the save button ends up disabled and no toast appears. Picking one
        // photo enables it again.
        assertFalse(gallery.findViewById(R.id.save_selected).isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
        pick(1);
        assertTrue(gallery.findViewById(R.id.save_selected).isEnabled());
        save("Saved successfully");
        assertEquals(1, server.truck("tok-taco").getJSONArray("photos").length());
    }

    @Test
    public void aFailedUploadToastsTheError() throws Exception {
        open("images/photo3.png");
        await(() -> grid.getAdapter() != null);
        // Stopping the server makes the upload fail. The finally block restarts the server for the
        // other tests.
        server.stop();
        try {
            save("Error");
        } finally {
            server.start(5000, true);
        }
    }
}
