/*
 * Tests search through the system path. Suggestion queries reach the provider named by the
 * activity's SearchableInfo, which SearchablesShadow builds from the manifest. Submitted queries
 * and picked suggestions start CalendarSearchActivity, which pins the place on the map activity.
 * setUp queues background work, opens the map and looks up its SearchableInfo. type returns the
 * provider's cursor for a text, submit and pick build the intents the SearchView would start, and
 * run creates the search activity and idles the main looper.
 */
package com.almero.app.calendarmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.almero.app.calendarmap.mapactivity.CalendarMapActivity;
import com.almero.app.calendarmap.mapactivity.CalendarSearchActivity;
import com.almero.app.calendarmap.mapdata.CalendarSearchProvider;
import com.almero.app.lbs.platform.parser.LbsParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Suggestions, submitting a search and picking a suggestion. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final String GYEONGBOKGUNG_EN = "Gyeongbokgung Palace, 161 Sajik-ro, Jongno-gu, Seoul, South Korea";

    private CalendarMapActivity map;
    private SearchManager searchManager;
    private SearchableInfo searchable;

    @Before
    public void setUp() throws IOException {
        TestHost.startServer();
        TestHost.holdBackground();
        // The parser keeps its results in static fields shared by every test, so each test starts
        // after initData.
        LbsParser.initData();
        map = TestHost.open().get();
        searchManager = (SearchManager) map.getSystemService(Context.SEARCH_SERVICE);
        // The searchable info is resolved by SearchablesShadow from the manifest meta-data.
        searchable = searchManager.getSearchableInfo(map.getComponentName());
    }

    /** The suggestion query that the SearchView sends to the provider for the typed text. */
    private Cursor type(String text) {
        // Returns null when the provider has nothing for the text, as for "Atlantis".
        return searchManager.getSuggestions(searchable, text);
    }

    private List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<String>();
        // Reads from the cursor's current position to its end, then closes it, so a cursor can be
        // read only once.
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndex(name)));
        }
        c.close();
        return values;
    }

    /** Submits the text in the action bar's SearchView and runs the search activity it starts. */
    private void submit(String text) {
        SearchView view = (SearchView) shadowOf(map).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query. The search intent it starts is taken from the shadow's
        // list of started activities.
        view.setQuery(text, true);
        Intent search = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        run(search);
    }

    private void run(Intent intent) {
        assertEquals(CalendarSearchActivity.class.getName(), intent.getComponent().getClassName());
        // Only create is run. Idling afterwards lets the results the search activity posts reach
        // the map activity.
        Robolectric.buildActivity(CalendarSearchActivity.class, intent).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the SearchView starts when the suggestion at the cursor's position is clicked. */
    private Intent pick(Cursor c) {
        // Reads the row at the cursor's current position, so the caller must move the cursor there
        // first.
        String query = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
        c.close();
        return pick(query);
    }

    /** What the SearchView starts when a suggestion with this query is clicked. */
    private Intent pick(String query) {
        // Builds the suggestion intent from SearchableInfo's action and search activity, carrying
        // the query extra.
        return new Intent(searchable.getSuggestIntentAction()).setComponent(searchable.getSearchActivity())
            .putExtra(SearchManager.QUERY, query);
    }

    private String pinned() {
        // The bar must be visible before the pinned title is read.
        assertEquals(View.VISIBLE, map.findViewById(R.id.confirm_layout).getVisibility());
        return ((TextView) map.findViewById(R.id.balloon_item_title)).getText().toString();
    }

    @Test
    public void suggestionsAreTheGeocodedAddresses() {
        // The suggestion text is each geocoded address, in the order the server returns them.
        List<String> rows = column(type("busan"), SearchManager.SUGGEST_COLUMN_TEXT_1);
        assertEquals(List.of("Busan Station, 206 Jungang-daero, Dong-gu, Busan, South Korea",
            "Haeundae Beach, 264 Haeundaehaebyeon-ro, Haeundae-gu, Busan, South Korea",
            "Gwangalli Beach, 219 Gwanganhaebyeon-ro, Suyeong-gu, Busan, South Korea"), rows);
        // A Hangul query puts a Hangul address in the query column.
        assertEquals("대한민국 서울특별시 종로구 사직로 161 경복궁",
            column(type("경복궁"), SearchManager.SUGGEST_COLUMN_QUERY).get(0));
        assertNull(type("Atlantis"));
    }

    @Test
    public void submitPinsTheFirstSuggestionAndSavesIt() throws Exception {
        // Typing first fetches suggestions for the same text, so submitting pins the first
        // suggestion without any background run.
        type("Gyeongbokgung").close();
        submit("Gyeongbokgung");
        assertEquals(GYEONGBOKGUNG_EN, pinned());

        // The recent query is saved off the main looper, so the test polls the empty-text
        // suggestions for up to 10 s until it appears.
        TestHost.idleUntil(() -> column(type(""), SearchManager.SUGGEST_COLUMN_QUERY).contains(GYEONGBOKGUNG_EN));

        map.findViewById(R.id.btn_done).performClick();
        TestHost.assertHandedBack(map, GYEONGBOKGUNG_EN, 37579617, 126977041);
    }

    @Test
    public void submitWithoutResultShowsWhy() {
        // Lone consonants give no suggestions and, once submitted, the wrong-search-word toast.
        assertNull(type("ㄱㄴ"));
        submit("ㄱㄴ");
        assertEquals(map.getString(R.string.wrong_search_word), ShadowToast.getTextOfLatestToast());

        // An unknown English place gives the no-result toast and leaves the bar hidden.
        assertNull(type("Atlantis"));
        submit("Atlantis");
        assertEquals(map.getString(R.string.no_search_result), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, map.findViewById(R.id.confirm_layout).getVisibility());
    }

    @Test
    public void searchWithoutItsSuggestionsIsGeocodedFirst() {
        // The suggestions were fetched for different text, so searching "busan" must geocode in
        // the background before anything is pinned.
        type("Gyeongbokgung").close();
        run(new Intent(Intent.ACTION_SEARCH).setComponent(searchable.getSearchActivity())
            .putExtra(SearchManager.QUERY, "busan"));
        TestHost.runBackground();
        assertEquals("Busan Station, 206 Jungang-daero, Dong-gu, Busan, South Korea", pinned());
    }

    @Test
    public void pickedAddressIsPinned() {
        Cursor c = type("busan");
        // Picking the second row pins its address directly, with no background work.
        c.moveToPosition(1);
        run(pick(c));
        assertEquals("Haeundae Beach, 264 Haeundaehaebyeon-ro, Haeundae-gu, Busan, South Korea", pinned());
    }

    @Test
    public void pickedRecentSearchIsGeocodedThenPinned() throws Exception {
        // A saved recent query is plain text rather than an address, so picking it geocodes in the
        // background first.
        new SearchRecentSuggestions(map, CalendarSearchProvider.AUTHORITY, CalendarSearchProvider.MODE)
            .saveRecentQuery("City Hall", null);
        TestHost.idleUntil(() -> column(type(""), SearchManager.SUGGEST_COLUMN_QUERY).contains("City Hall"));
        Cursor recent = type("");
        recent.moveToFirst();
        run(pick(recent));
        TestHost.runBackground();
        assertEquals(TestHost.CITY_HALL_EN, pinned());
    }

    @Test
    public void recentSearchWithoutResultShowsWhy() {
        new SearchRecentSuggestions(map, CalendarSearchProvider.AUTHORITY, CalendarSearchProvider.MODE)
            .saveRecentQuery("ㄱㄴ", null);
        type("").close();
        // Picking a recent query of lone consonants ends with the wrong-search-word toast and no
        // bar.
        run(pick("ㄱㄴ"));
        TestHost.runBackground();
        assertEquals(map.getString(R.string.wrong_search_word), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, map.findViewById(R.id.confirm_layout).getVisibility());
    }
}
