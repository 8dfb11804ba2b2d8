/*
 * Tests the owner's item editor, AddItems. pickPhoto logs in as the falafel truck and opens the
 * screen with that truck's items passed as JSON. It then opens the new item dialog and feeds a
 * photo back as the device picker's result. The tests save through the dialog and check the stub
 * server's item list.
 */
package com.prilato.foodtrucks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.kbeanie.multipicker.api.Picker;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class AddItemsTest extends AppTest {

    private Activity items;
    private Dialog dialog;

    // Opens the owner's items, then the new item dialog, and picks a photo there
    private void pickPhoto() throws Exception {
        // login stores the truck's api token in the "data" preferences before the screen starts.
        login("tok-falafel");
        String json = server.truck("tok-falafel").getJSONArray("items").toString();
        items = Robolectric.buildActivity(AddItems.class, new Intent().putExtra("jsonobject_items", json)).setup().get();
        items.findViewById(R.id.add_item).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ImageView photo = (ImageView) dialog.findViewById(R.id.choose_from_camera);
        // The placeholder is kept so the wait below ends only when the picked photo has replaced
        // it.
        Object placeholder = photo.getDrawable();
        photo.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(items).getNextStartedActivityForResult();
        assertEquals(Picker.PICK_IMAGE_DEVICE, picker.requestCode);
        // The photo comes back as a file Uri in the result's data, the same way a device picker
        // returns it.
        shadowOf(items).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("dish"))));
        await(() -> photo.getDrawable() != placeholder);
    }

    private void save(String name, String price) {
        ((EditText) dialog.findViewById(R.id.item_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.item_price)).setText(price);
        dialog.findViewById(R.id.save).performClick();
    }

    @Test
    public void listsTheItemsAndUploadsANewOneWithItsPhoto() throws Exception {
        pickPhoto();
        assertTrue(texts(items.findViewById(R.id.menu_items)).startsWith("Classic Falafel|17 SR|Special Falafel|22 SR|"));
        save("Soup", "12");
        await(() -> !dialog.isShowing());
        JSONArray saved = server.truck("tok-falafel").getJSONArray("items");
        // The new item is the last one in the server's list. A photo path starting with uploads/
        // shows that the image was sent along with it.
        assertEquals("Soup", saved.getJSONObject(saved.length() - 1).getString("name"));
        assertEquals("12", saved.getJSONObject(saved.length() - 1).getString("price"));
        assertTrue(saved.getJSONObject(saved.length() - 1).getString("photo").startsWith("uploads/"));
    }

    @Test
    public void validateFlagsEachEmptyFieldAndSendsNothing() throws Exception {
        pickPhoto();
        int before = server.truck("tok-falafel").getJSONArray("items").length();
        save("Soup", "");
        // Only the empty price is flagged, because validate sets an error on each empty field and
        // leaves the filled ones alone.
        assertNull(((EditText) dialog.findViewById(R.id.item_name)).getError());
        assertEquals("Required", ((EditText) dialog.findViewById(R.id.item_price)).getError().toString());
        save("", "");
        assertEquals("Required", ((EditText) dialog.findViewById(R.id.item_name)).getError().toString());
        // settle gives any stray request time to arrive. A dialog that is still showing and an
        // unchanged item count show that nothing was sent.
        settle();
        assertTrue(dialog.isShowing());
        assertEquals(before, server.truck("tok-falafel").getJSONArray("items").length());
    }
}
