/*
 * Drives the location list and detail screens under Robolectric with the ModuleTestSupport
 * helpers, where each module id picks the data a screen loads. The first test opens a three-entry
 * list and taps a row. It then checks each action row of the details table by clicking it and
 * reading the intent it starts. A second module ends its list screen by itself and opens a details
 * screen. Raw JSON fed to Location checks the display and map-query address forms, and a refresh
 * against a server that never answers must leave the loaded list usable.
 */
package com.renbera.modules.locations;

import static com.renbera.modules.ModuleTestSupport.*;
import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renbera.cwc_877.R;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** List, tap, details rows with dial / email / maps; one location opens directly. Address rules. */
@RunWith(RobolectricTestRunner.class)
public class LocationListActivityTest {

    @Test
    public void listsThenShowsDetails() throws Exception {
        final ListView locations = open(LocationListActivity.class, moduleIntent("m6")).findViewById(R.id.location_list);
        // Polls until the list has an adapter before reading counts or rows from it.
        waitFor(() -> locations.getAdapter() != null);
        assertEquals(3, locations.getAdapter().getCount());
        // Inflating position 1 with no convertView or parent gives a fresh row whose text fields
        // can be read directly.
        View row = locations.getAdapter().getView(1, null, null);
        assertEquals("Garden Annex", text(row, R.id.location_item_title));
        assertEquals("240 Bloom St\nDallas, TX 75204", text(row, R.id.location_item_address));

        // The click passes position 0 with row 1's view, so the details opened are for the first
        // entry ("East Bank Hall"), not the row just read.
        locations.performItemClick(row, 0, 0);
        ListView table = open(LocationInfoActivity.class, nextStarted()).findViewById(R.id.location_table);
        ListAdapter rows = table.getAdapter();
        assertEquals(7, rows.getCount()); // picture, name, phone, email, address, hours, description
        assertEquals("East Bank Hall", text(rows.getView(1, null, table), R.id.location_page_name));
        assertEquals("Main hall and gym.", text(rows.getView(6, null, table), R.id.location_page_text));
        // The phone row's click starts a dial intent carrying the digits as a tel: URI.
        Intent dial = click(rows.getView(2, null, table));
        assertEquals(Intent.ACTION_DIAL + " tel:8175550188", dial.getAction() + " " + dial.getDataString());
        Intent mail = click(rows.getView(3, null, table));
        assertArrayEquals(new String[]{"hall@riverside.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hall booking", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The row shows its lines joined by newlines, while its click builds a map query with
        // spaces as plus signs and parts split by commas: "100 River Rd", "Suite 2", "Dallas",
        // "TX", "75201" become "100+River+Rd,Suite+2,Dallas,TX,75201".
        View address = rows.getView(4, null, table);
        assertEquals("100 River Rd\nSuite 2\nDallas, TX 75201", text(address, R.id.listing_action_item));
        assertEquals("http://maps.google.com/maps?q=100+River+Rd,Suite+2,Dallas,TX,75201", click(address).getDataString());

        LocationListActivity single = open(LocationListActivity.class, moduleIntent("m7"));
        // This screen finishes by itself and starts a details screen, so the test waits on
        // isFinishing instead of an adapter.
        waitFor(single::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Main Office", ((Location) nextStarted().getSerializableExtra(LocationInfoActivity.LOCATION_DETAILS_OBJECT)).getTitle());
    }

    @Test
    public void buildsDisplayAndMapAddresses() throws Exception {
        Location location = new Location();
        location.populateFromRaw(new JSONObject("{\"address1\":\"12 Main St\",\"city\":\"Fort Worth\",\"state\":\"TX\",\"zip\":\"76102\"}"));
        assertEquals("12 Main St\nFort Worth, TX 76102", location.getDisplayAddress());
        assertEquals("12+Main+St,Fort+Worth,TX,76102", location.getFormattedAddress());

        // With no city the map form drops that part instead of leaving an empty field between
        // commas, and empty or null coordinates do not stop the other fields from loading.
        location = new Location(); // no city, empty latitude, null longitude
        location.populateFromRaw(new JSONObject("{\"name\":\"Depot\",\"address1\":\"9 Elm St\",\"state\":\"TX\",\"zip\":\"76102\",\"latitude\":\"\",\"longitude\":null}"));
        assertEquals("Depot", location.getTitle());
        assertEquals("9+Elm+St,TX,76102", location.getFormattedAddress());
    }

    @Test
    public void keepsListWhenRefreshTimesOut() throws Exception {
        // A loopback socket that is never accepted from still completes connections through its
        // backlog but never replies, so the refresh hangs until its read timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Intent intent = moduleIntent("m6").putExtra(LocationListActivity.LOCATION_REFRESH_URL, "http://127.0.0.1:" + silent.getLocalPort() + "/");
            LocationListActivity screen = open(LocationListActivity.class, intent);
            final ListView locations = screen.findViewById(R.id.location_list);
            waitFor(() -> locations.getAdapter() != null);
            screen.refreshData();
            Thread.sleep(10000); // the read timeout
            // Once the refresh gives up, the latest dialog must no longer be the progress dialog.
            waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            // A click at position 1 still opens the second entry, which shows the failed refresh
            // kept the list loaded earlier.
            locations.performItemClick(null, 1, 1);
            assertEquals("Garden Annex", ((Location) nextStarted().getSerializableExtra(LocationInfoActivity.LOCATION_DETAILS_OBJECT)).getTitle());
        }
    }

    /**
     * Taps the row's action item and returns the intent that tap started, for the caller to check
     * its action, data or extras.
     */
    private static Intent click(View row) {
        row.findViewById(R.id.listing_action_item).performClick();
        return nextStarted();
    }
}
