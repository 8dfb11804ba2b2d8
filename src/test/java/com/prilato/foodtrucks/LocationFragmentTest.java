/*
 * Tests the truck list that MainActivity shows when started with the "Replace" extra. It covers
 * the cards, the filter buttons that reload the list, keyword search, paging on scroll, the no
 * results state, and opening a profile. open waits for the first page to show. reload clicks a
 * control, waits until the adapter is replaced, and then lays the list out so that its cards exist
 * as children.
 */
package com.prilato.foodtrucks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LocationFragmentTest extends AppTest {

    private ActivityController<MainActivity> screen;
    private MainActivity list;
    private RecyclerView cards;

    private void open() throws Exception {
        // MainActivity checks only that "Replace" is present, so the value 0 has no effect.
        screen = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Replace", 0)).setup();
        list = screen.get();
        cards = (RecyclerView) list.findViewById(R.id.cards);
        await(() -> cards.getAdapter() != null && cards.getChildCount() > 0);
    }

    // Clicks view, then waits for the list that it asks for
    private void reload(View view) throws Exception {
        RecyclerView.Adapter before = cards.getAdapter();
        view.performClick();
        // Requiring a different, non-null adapter means a reload counts as finished only once a
        // new list is in place.
        await(() -> cards.getAdapter() != before && cards.getAdapter() != null);
        // A tall measure and layout make the RecyclerView create children for the reloaded cards,
        // so shown() can read them.
        cards.measure(0, 0);
        cards.layout(0, 0, 320, 2000);
    }

    // The titles of the cards shown
    private String shown() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View title = cards.getChildAt(i).findViewById(R.id.card_title);
            // Children that have no card title contribute nothing.
            titles.append(title == null ? "" : ((TextView) title).getText() + "|");
        }
        return titles.toString();
    }

    @Test
    public void showsACardPerTruckWithBadgeAndOnlineBorder() throws Exception {
        open();
        View burger = cards.getChildAt(0), coffee = cards.getChildAt(1), shawarma = cards.getChildAt(2);
        assertEquals("Burger Spot|Grilled burgers and fries|", texts(burger));
        assertEquals(View.VISIBLE, burger.findViewById(R.id.is_happy_hour).getVisibility());
        assertEquals(View.GONE, coffee.findViewById(R.id.is_happy_hour).getVisibility());
        int online = list.getResources().getColor(R.color.online), offline = list.getResources().getColor(R.color.offline);
        assertEquals(online, ((CircleImageView) coffee.findViewById(R.id.truck_image)).getBorderColor());
        assertEquals(offline, ((CircleImageView) shawarma.findViewById(R.id.truck_image)).getBorderColor());
    }

    @Test
    public void filtersReloadAndTheLastTwoShowTheirStatusText() throws Exception {
        // The count is taken before opening. The difference then shows how many network threads
        // this screen adds: at most four for one request queue across all reloads, and none left
        // after destroy.
        long before = dispatchers();
        open();
        TextView status = (TextView) list.findViewById(R.id.trucks_status);
        reload(list.findViewById(R.id.onlie));
        // The online and all filters hide the status line, while the happy hour and home service
        // filters show it with their own text.
        assertEquals("Burger Spot|Coffee Corner|Taco Wheels|Pizza Van|Ice Cream Bus|", shown());
        assertEquals(View.GONE, status.getVisibility());
        reload(list.findViewById(R.id.happy_hour));
        assertEquals("Burger Spot|Shawarma House|Pizza Van|Hot Dog Cart|", shown());
        assertEquals("Trucks in happy hour now", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        reload(list.findViewById(R.id.home_service));
        assertEquals("Coffee Corner|Shawarma House|Sweet Crepes|Ice Cream Bus|Hot Dog Cart|", shown());
        assertEquals("Trucks with home service", status.getText().toString());
        reload(list.findViewById(R.id.all));
        assertEquals(View.GONE, status.getVisibility());
        assertTrue("one request queue", dispatchers() - before <= 4);
        screen.pause().stop().destroy();
        await(() -> dispatchers() <= before);
    }

    @Test
    public void searchSendsTheKeywordWithTheFilter() throws Exception {
        open();
        reload(list.findViewById(R.id.happy_hour));
        ((EditText) list.findViewById(R.id.search_word)).setText("and");
        reload(list.findViewById(R.id.search));
        // The keyword is sent together with the active happy hour filter, so only happy hour
        // trucks that match it remain.
        assertEquals("Burger Spot|Shawarma House|", shown());
    }

    @Test
    public void anEmptyKeywordSendsNothing() throws Exception {
        open();
        RecyclerView.Adapter before = cards.getAdapter();
        list.findViewById(R.id.search).performClick();
        // The field stays enabled and the adapter stays the same after the pause, which shows that
        // an empty keyword started no request.
        assertTrue(list.findViewById(R.id.search_word).isEnabled());
        settle();
        assertTrue(before == cards.getAdapter());
    }

    private boolean noResults() {
        return list.findViewById(R.id.no_results).getVisibility() == View.VISIBLE;
    }

    @Test
    public void noResultsWhenNothingMatchesOrTheCallFails() throws Exception {
        open();
        ((EditText) list.findViewById(R.id.search_word)).setText("nothing like this");
        reload(list.findViewById(R.id.search));
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_results).getVisibility());
        assertEquals(View.GONE, cards.getVisibility());
        // Each case reopens the screen, so it starts from a freshly loaded list.
        open();
        server.stop();
        try {
            // With the server stopped the request fails, and the cards give way to the no results
            // view.
            list.findViewById(R.id.all).performClick();
            await(this::noResults);
            assertEquals(View.GONE, cards.getVisibility());
        } finally {
            server.start(5000, true);
        }
        open();
        // A 401 answer is asked again twice, three requests in all, before no results shows.
        assertEquals("asked again twice, then no results", 3, answering("401 Unauthorized", "{}",
                () -> list.findViewById(R.id.all).performClick(), this::noResults));
        open();
        // A page whose only entry carries nothing but an id still ends in no results, and the
        // latest dialog must no longer be showing.
        answering("200 OK", "{\"data\": [{\"id\": 1}], \"next_page_url\": null}",
                () -> list.findViewById(R.id.all).performClick(), this::noResults);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilThereIsNone() throws Exception {
        open();
        // The first page shows five trucks plus one extra row. Scrolling to the end loads four
        // more, and a further scroll finds no next page and adds nothing.
        assertEquals(5 + 1, cards.getAdapter().getItemCount());
        cards.scrollBy(0, 5000);
        await(() -> cards.getAdapter().getItemCount() == 9 + 1);
        cards.scrollBy(0, 5000);
        settle();
        assertEquals(9 + 1, cards.getAdapter().getItemCount());
    }

    @Test
    public void aCardOpensThatTrucksProfile() throws Exception {
        open();
        // The second card is the coffee truck, and its token goes to the profile screen as the
        // "truck" extra.
        cards.getChildAt(1).performClick();
        Intent profile = started();
        assertEquals(AccountDetail.class.getName(), profile.getComponent().getClassName());
        assertEquals("tok-coffee", profile.getStringExtra("truck"));
    }
}
