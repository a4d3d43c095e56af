/*
 * Exercises app search under Robolectric against the stub API server. Each test builds
 * AppSearchActivity itself and drives it through the search field or the nearby button. It then
 * polls with waitFor until the expected row text appears, reading rows through the RecyclerView's
 * view holders. The query test also follows a tapped result into a Main launch and checks which
 * app is left as current.
 */
package com.renbera.modules.appsearch;

import static com.renbera.modules.ModuleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.Main;
import com.renbera.stubs.server.StubApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App search by query and near me, and a tap that loads the app through Main. */
@RunWith(RobolectricTestRunner.class)
public class AppSearchActivityTest {
    /**
     * Held in a field so the row helpers below can reach the results list of whichever test is
     * running.
     */
    private AppSearchActivity search;

    @Test
    public void queryListsAppsAndATapLoadsThroughMain() throws Exception {
        StubApiServer.start();
        search = Robolectric.buildActivity(AppSearchActivity.class).setup().get();
        EditText field = search.findViewById(R.id.app_search_field);

        field.setText("zzz");
        // A query with no match shows a single no-results row rather than an empty list.
        waitFor(() -> "No results found".equals(text(0, R.id.search_no_results_text)));
        assertEquals("No results found", text(0, R.id.search_no_results_text));

        field.setText("riv");
        waitFor(() -> "Riverside Community Centre".equals(text(0, R.id.app_search_title)));
        assertEquals("Riverside Community Centre", text(0, R.id.app_search_title));

        field.setText("r"); // under two letters clears the list
        waitFor(() -> results().getChildCount() == 0);
        assertEquals(0, results().getAdapter().getItemCount());
        field.setText("ce");
        field.setText("c"); // deleted within the half second: the pending search is dropped
        // Sleeps well past the half-second delay, so a search that was not dropped would have had
        // time to return and fill the list.
        Thread.sleep(1500);
        waitFor(() -> true);
        assertEquals(0, results().getAdapter().getItemCount());

        field.setText("cedar");
        waitFor(() -> "Cedar Wellness Center".equals(text(0, R.id.app_search_title)));
        assertEquals("Fort Worth, TX", text(0, R.id.app_search_subtitle));
        // Tapping a row marks it as loading and stores the app as current with the listing-only
        // flag. It then starts Main with load_app set and finishes the search screen.
        row(0).performClick();
        waitFor(() -> true);
        assertEquals("Loading...", text(0, R.id.app_search_subtitle));
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("load_app", false));
        AppObject chosen = ((ApplicationHandler) search.getApplication()).getCurrentApp();
        assertEquals("877", chosen.getAppId());
        assertTrue(chosen.isListingOnly());
        assertTrue(search.isFinishing());
    }

    @Test
    public void nearMeListsNearbyAppsNearestFirst() throws Exception {
        StubApiServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // Fine location permission, plus an enabled GPS provider with a last known fix, let the
        // nearby search run without a real location source.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.7767); // downtown Dallas
        here.setLongitude(-96.797);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        search = Robolectric.buildActivity(AppSearchActivity.class).setup().get();
        search.findViewById(R.id.app_search_nearby_button).performClick();
        waitFor(() -> "Riverside Community Centre".equals(text(0, R.id.app_search_title)));
        // Results come nearest first, with the distance shown to one decimal in miles, so the
        // first app formats to zero miles.
        assertEquals("0.0 mi", text(0, R.id.app_search_distance));
        assertEquals("Lakeside Library", text(1, R.id.app_search_title));

        // a query searches near that place too, so its result carries a distance
        ((EditText) search.findViewById(R.id.app_search_field)).setText("cedar");
        waitFor(() -> "Cedar Wellness Center".equals(text(0, R.id.app_search_title)));
        assertTrue(text(0, R.id.app_search_distance).endsWith(" mi"));
    }

    private RecyclerView results() {
        return search.findViewById(R.id.app_search_results);
    }

    /**
     * Null until the RecyclerView has laid out a holder for that position.
     */
    private View row(int position) {
        RecyclerView.ViewHolder holder = results().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private String text(int position, int id) {
        View row = row(position);
        TextView view = row == null ? null : (TextView) row.findViewById(id);
        // Returns null rather than throwing when the row or view is missing or hidden. This lets
        // waitFor conditions compare with equals while results are still loading.
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }
}
