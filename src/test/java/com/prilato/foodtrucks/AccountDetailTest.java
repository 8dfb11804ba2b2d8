/*
 * Drives the truck profile screen, AccountDetail, against the stub server. Each test opens it with
 * a truck token in the "truck" extra and waits until the title is filled. It then checks the shown
 * fields, the dialogs, and the activities that taps start. The helpers read a view's text and the
 * resource id a drawable was created from. started() takes the next launched activity, so each
 * check consumes one launch, in order.
 */
package com.prilato.foodtrucks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilato.foodtrucks.fragments.Acount_Detail;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountDetailTest extends AppTest {

    private Activity profile;

    private void open(String token) throws Exception {
        profile = Robolectric.buildActivity(AccountDetail.class, new Intent().putExtra("truck", token)).setup().get();
        // The title is set only after the server's answer arrives, so a non-empty title marks the
        // end of loading. await runs the looper until then.
        await(() -> ((TextView) profile.findViewById(R.id.login_title)).length() > 0);
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private int drawable(int id) {
        // Robolectric records which drawable resource an image was made from, so an active icon
        // can be told from an inactive one by its id.
        return shadowOf(((ImageView) profile.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheProfileAndCountsAView() throws Exception {
        // The count is read before opening, because opening the profile is itself expected to
        // raise it by one.
        int views = server.truck("tok-crepes").getInt("views");
        open("tok-crepes");
        assertEquals("Sweet Crepes", text(R.id.login_title));
        assertEquals("Crepes & waffles", text(R.id.detail));
        // The tok-crepes truck is expected offline, so the screen shows the closed text and the
        // offline border colour.
        assertEquals("Closed now", text(R.id.working));
        assertEquals(profile.getResources().getColor(R.color.offline), ((CircleImageView) profile.findViewById(R.id.truck_image)).getBorderColor());
        assertEquals(android.view.View.GONE, profile.findViewById(R.id.happy_hour).getVisibility());
        assertEquals(android.view.View.VISIBLE, profile.findViewById(R.id.home_service).getVisibility());
        // The banner has two pages. The network icons differ by state, with the link active and
        // the other network inactive.
        assertEquals(2, ((ViewPager) profile.findViewById(R.id.banner)).getAdapter().getCount());
        assertEquals(R.drawable.inst_active, drawable(R.id.instegram));
        assertEquals(R.drawable.fb_inactive, drawable(R.id.facebook));
        RecyclerView items = (RecyclerView) profile.findViewById(R.id.items);
        assertTrue(texts(items).startsWith("Classic Sweet|15 SR|"));
        // The view count rises some time after the screen shows, so it is awaited rather than read
        // at once.
        await(() -> server.truck("tok-crepes").getInt("views") == views + 1);
    }

    @Test
    public void callOffersWhatsAppOrAPhoneCall() throws Exception {
        open("tok-burger");
        profile.findViewById(R.id.call).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leads to a messaging link built from the phone number, and the
        // negative button to a direct call. Idling the main looper lets the started activity be
        // recorded before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://api.whatsapp.com/send?phone=966500000001", started().getDataString());
        profile.findViewById(R.id.call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:966500000001", call.getDataString());
    }

    @Test
    public void socialMapShareAndPhotosStartTheirScreens() throws Exception {
        open("tok-burger");
        profile.findViewById(R.id.facebook).performClick();
        assertEquals("https://www.facebook.com/burgerspot", started().getDataString());
        profile.findViewById(R.id.open_map).performClick();
        Intent map = started();
        // The map intent carries the truck's coordinates as a destination, with six decimals, and
        // it targets the maps app's package directly.
        assertEquals("http://maps.google.com/maps?daddr=24.725600,47.102700", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
        profile.findViewById(R.id.share_truck).performClick();
        // Sharing goes through a chooser, so the actual share intent is the chooser's
        // EXTRA_INTENT. Its text ends with the app's own link to truck id 1.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Burger Spot"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" FoodTrucks://truck=1"));
        profile.findViewById(R.id.truck_image).performClick();
        // Tapping the truck image, and later an item, opens the full-screen view with the image's
        // relative path in "img_url".
        assertEquals("images/truck1.png", started().getStringExtra("img_url"));
        RecyclerView items = (RecyclerView) profile.findViewById(R.id.items);
        items.getChildAt(0).performClick();
        Intent item = started();
        assertEquals(FullScreen.class.getName(), item.getComponent().getClassName());
        assertEquals("images/item1.png", item.getStringExtra("img_url"));
    }

    @Test
    public void workingStatusListsTheDaysWithTwelveHourTimes() throws Exception {
        open("tok-burger");
        profile.findViewById(R.id.working).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView days = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Each day is listed with its open and close times joined by " , ", in twelve-hour form
        // with AM or PM.
        assertTrue(texts(days).startsWith("Saturday|09:00 AM , 12:30 PM|Sunday|09:00 AM , 10:00 PM|"));
    }

    @Test
    public void anAbsentNetworkStaysInactiveAndAnOfflineTruckOpensNoMap() throws Exception {
        open("tok-crepes");
        assertEquals(R.drawable.twitter_inactive, drawable(R.id.twitter));
        // Both the inactive icon and the map button of this offline truck must start nothing. If
        // either one started an activity, started() would return it instead of null.
        profile.findViewById(R.id.twitter).performClick();
        profile.findViewById(R.id.open_map).performClick();
        assertNull(started());
    }

    @Test
    public void aTruckWithNoLocationStillShowsItsProfile() throws Exception {
        JSONObject coffee = server.truck("tok-coffee");
        Object latitude = coffee.get("latitude");
        // An empty latitude stands for a truck with no location. The finally block restores the
        // original value, because the stub server is shared by the other tests.
        coffee.put("latitude", "");
        try {
            open("tok-coffee");
            // The items still load for a truck without a location, and its map button starts
            // nothing.
            await(() -> texts(profile.findViewById(R.id.items)).startsWith("Classic Coffee|12 SR|"));
            profile.findViewById(R.id.open_map).performClick();
            assertNull(started());
        } finally {
            coffee.put("latitude", latitude);
        }
    }

    @Test
    public void fullScreenShowsTheImageFromTheServer() throws Exception {
        Activity full = Robolectric.buildActivity(FullScreen.class, new Intent().putExtra("img_url", "images/truck2.png")).setup().get();
        // The drawable appears only once the image has been fetched from the server, so its
        // presence shows that the load finished.
        await(() -> ((ImageView) full.findViewById(R.id.full)).getDrawable() != null);
    }

    @Test
    public void acountDetailFragmentShowsTheProfileLayout() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views can be checked without running the
        // looper.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Acount_Detail()).commitNow();
        assertTrue(host.findViewById(R.id.banner) instanceof ViewPager);
        assertEquals("Open map", ((TextView) host.findViewById(R.id.open_map)).getText().toString());
    }
}
