/*
 * Opens WorkingTimes with the Pizza Van owner's working times passed as a JSON extra, and sets
 * times through its time picker dialogs. One test clears Saturday, fills Friday and saves, then
 * reads the stored list back from the test server. The other checks the error each incomplete or
 * reversed pair shows, and that save then sends nothing.
 */
package com.prilato.foodtrucks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WorkingTimesTest extends AppTest {

    private Activity times;

    // The owner of Pizza Van, whose Friday is not set
    private void open() throws Exception {
        login("tok-pizza");
        // The activity takes its starting values from this extra, so the extra carries the truck's
        // list as the server holds it.
        String json = server.truck("tok-pizza").getJSONArray("working_times").toString();
        times = Robolectric.buildActivity(WorkingTimes.class, new Intent().putExtra("working_times", json)).setup().get();
    }

    private TextView view(int id) {
        return (TextView) times.findViewById(id);
    }

    /**
     * The clicked view opens a TimePickerDialog, which is the latest dialog shown, and its
     * positive button writes the picked time back into the view.
     */
    private void set(int id, int hour, int minute) {
        view(id).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aValidPairArmsSaveWhichPostsEveryFilledDay() throws Exception {
        open();
        // open_time and close_time belong to Saturday, since saturday_clear resets them to "Open"
        // and "Close".
        assertEquals("09:00:00", view(R.id.open_time).getText().toString());
        assertEquals("Open", view(R.id.friday_open_time).getText().toString());
        times.findViewById(R.id.saturday_clear).performClick();
        assertEquals("Open", view(R.id.open_time).getText().toString());
        assertEquals("Close", view(R.id.close_time).getText().toString());
        set(R.id.friday_open_time, 11, 0);
        set(R.id.friday_close_time, 12, 30);
        view(R.id.save).performClick();
        await(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray saved = server.truck("tok-pizza").getJSONArray("working_times");
        // Friday is stored as day 7 at index 5, with seconds appended to the picked 11:00 and
        // 12:30, and the list begins at day 2.
        assertEquals(6, saved.length());
        assertEquals("{\"day\":7,\"open\":\"11:00:00\",\"close\":\"12:30:00\"}", saved.getJSONObject(5).toString());
        assertEquals(2, saved.getJSONObject(0).getInt("day"));
    }

    @Test
    public void badPairsShowTheirErrorAndLeaveSaveUnarmed() throws Exception {
        open();
        set(R.id.open_time, 10, 0);
        set(R.id.friday_open_time, 18, 0);
        // An open time with no close time puts the error on the close view.
        assertEquals("Choose close time", view(R.id.friday_close_time).getError().toString());
        set(R.id.friday_close_time, 9, 30);
        // A close at 09:30 before an open at 18:00 is rejected.
        assertEquals("Time not valid", view(R.id.friday_close_time).getError().toString());
        times.findViewById(R.id.thursday_clear).performClick();
        set(R.id.thursday_close_time, 20, 0);
        // After Thursday is cleared, a close time alone puts the error on the open view.
        assertEquals("Choose open time", view(R.id.thursday_open_time).getError().toString());
        view(R.id.save).performClick();
        settle();
        // With pairs in error, the save click sends nothing, so no toast is ever shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
