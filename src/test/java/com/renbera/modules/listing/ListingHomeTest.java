/*
 * Covers ListingHomeActivity's tab layout and its info and more pages, built from a ListingInfo
 * placed on the application before the activity is created. The info page comes first. With three
 * features or fewer each feature gets a tab; with more, the first two get tabs and the rest go to
 * a MORE list. Taps are checked through the intents the activity starts, popped one at a time from
 * the shadow activity. The main looper is idled first so pager and dialog work finishes.
 */
package com.renbera.modules.listing;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.ParcelableUrlList;
import com.renbera.general.api.Url;
import com.renbera.modules.appsearch.AppSearchActivity;
import com.renbera.modules.contentonly.ContentOnlyActivity;
import com.renbera.modules.listing.model.ListingFeature;
import com.renbera.modules.listing.model.ListingInfo;
import com.renbera.modules.notifications.NotificationsActivity;
import com.renbera.modules.profile.ProfileActivity;
import com.renbera.modules.urllist.UrlListActivity;
import com.renbera.modules.urllist.UrlListFragment;
import com.renbera.modules.webview.WebviewActivity;
import com.renbera.modules.webview.WebviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListingHomeTest {

    @Test
    public void infoTabTwoFeatureTabsAndMore() {
        ListingHomeActivity a = open(listing(feature("url_listview", "Links", 2), feature("url_listview", "Web", 1),
                feature("profile", "Me", 0), feature("chat", "Talk", 0), feature("inbox", "Inbox", 0)));
        TabLayout tabs = a.findViewById(R.id.listing_home_tab_layout);
        // Five features give info, two feature tabs and MORE, leaving three features for the MORE
        // list.
        assertEquals(4, tabs.getTabCount());
        // Feature tabs use a custom view whose text1 holds the title.
        assertEquals("Links", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(android.R.id.text1)).getText().toString());
        assertEquals("MORE", tabs.getTabAt(3).getText());
        assertTrue(shown(a) instanceof ListingInfoActivity);

        // Links has two URLs, so it opens as a URL list. Web has one, so its tab is a web view
        // fragment.
        Fragment links = select(a, tabs, 1);
        ListView urls = links.getView().findViewById(R.id.url_list);
        assertEquals("Links page 1", urls.getAdapter().getItem(1));
        assertTrue(select(a, tabs, 2) instanceof WebviewFragment);
        ListView more = select(a, tabs, 3).getView().findViewById(R.id.listing_more_feature_list);
        assertEquals(3, more.getCount());
        assertEquals("Me", text(more, 0, R.id.listing_feature_name));
        assertEquals("Inbox", text(more, 2, R.id.listing_feature_name));
    }

    @Test
    public void threeFeaturesGetTabsAndNoMore() {
        ListingInfo listing = listing(feature("a", "A", 0), feature("b", "B", 0), feature("c", "C", 0));
        listing.setListingClaimed(true);
        listing.setClaimUrl("http://127.0.0.1:1/claim");
        ListingHomeActivity a = open(listing);
        TabLayout tabs = a.findViewById(R.id.listing_home_tab_layout);
        // With exactly three features, each gets its own tab and no MORE tab is added.
        assertEquals(4, tabs.getTabCount());
        assertEquals("C", tabs.getTabAt(3).getText());
        assertTrue(listing.getMoreFeatures().isEmpty());
        // A listing already claimed hides the claim button container.
        assertEquals(android.view.View.GONE, shown(a).getView().findViewById(R.id.claim_listing_button_container).getVisibility());
    }

    @Test
    public void infoRowsOpenDialEmailMapsClaimAndSearch() {
        ListingInfo listing = listing();
        listing.setName("Riverside");
        listing.setPhone("5551234");
        listing.setEmail("info@example.org");
        listing.setDisplayAddress("1 Main St");
        listing.setFormattedAddress("1 Main St, Town");
        listing.setDescription("About us");
        listing.setClaimUrl("http://127.0.0.1:1/claim");
        ListingHomeActivity a = open(listing);
        // No features at all hides the tab bar, leaving only the info page.
        assertEquals(android.view.View.GONE, a.findViewById(R.id.listing_home_tab_layout).getVisibility());
        ListView table = shown(a).getView().findViewById(R.id.listing_table);
        ListAdapter rows = table.getAdapter();
        // Six rows: header with back button, name, phone, email, address and description.
        assertEquals(6, rows.getCount());
        assertEquals("Riverside", text(table, 1, R.id.listing_page_name));
        assertEquals("About us", text(table, 5, R.id.listing_page_description));

        rows.getView(2, null, table).performClick();
        Intent dial = next(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        rows.getView(3, null, table).performClick();
        Intent mail = next(a);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        rows.getView(4, null, table).performClick();
        // The map link is built from the formatted address, percent-encoded, not from the display
        // address.
        assertEquals("http://maps.google.com/maps?addr=1%20Main%20St%2C%20Town", next(a).getDataString());

        a.findViewById(R.id.claim_listing_button).performClick();
        assertEquals("http://127.0.0.1:1/claim", next(a).getDataString());
        // The back button in the header row returns to app search.
        rows.getView(0, null, table).findViewById(R.id.listing_back_button).performClick();
        assertEquals(AppSearchActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void infoRowsWithoutAnEmailShowTheAddressOnceThenTheDescription() {
        ListingInfo listing = listing();
        listing.setName("Oak Street Bakery");
        listing.setPhone("5550190");
        listing.setDisplayAddress("18 Oak St");
        listing.setDescription("Bread");
        ListView table = shown(open(listing)).getView().findViewById(R.id.listing_table);
        // Without an email the rows shift up, giving five in all: header, name, phone, address and
        // description.
        assertEquals(5, table.getAdapter().getCount());
        assertEquals("5550190", text(table, 2, R.id.listing_action_item));
        assertEquals("18 Oak St", text(table, 3, R.id.listing_action_item));
        assertEquals("Bread", text(table, 4, R.id.listing_page_description));
    }

    @Test
    public void infoRowsWithAnEmptyPhoneShowTheEmailThenTheAddress() {
        ListingInfo listing = listing();
        listing.setName("Oak Street Bakery");
        // An empty phone string counts as no phone, so the email takes its row.
        listing.setPhone("");
        listing.setEmail("bread@example.org");
        listing.setDisplayAddress("18 Oak St");
        ListView table = shown(open(listing)).getView().findViewById(R.id.listing_table);
        assertEquals("bread@example.org", text(table, 2, R.id.listing_action_item));
        assertEquals("18 Oak St", text(table, 3, R.id.listing_action_item));
    }

    @Test
    public void moreItemsOpenTheirScreens() {
        ListingHomeActivity a = open(listing(feature("x", "X", 0), feature("y", "Y", 0), feature("profile", "Me", 0),
                feature("chat", "Talk", 0), feature("inbox", "Inbox", 0), feature("content-only", "News", 0),
                feature("url_listview", "Links", 2), feature("url_listview", "Web", 1)));
        TabLayout tabs = a.findViewById(R.id.listing_home_tab_layout);
        ListView more = select(a, tabs, 3).getView().findViewById(R.id.listing_more_feature_list);
        // Eight features: the first two take tabs and the other six fill the MORE list in order.
        assertEquals(6, more.getCount());

        assertEquals(ProfileActivity.class.getName(), tap(a, more, 0).getComponent().getClassName());
        // Chat starts nothing here. It shows the no-profile dialog, whose positive button opens
        // the profile screen.
        assertNull(tap(a, more, 1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.chat_no_profile_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ProfileActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals(NotificationsActivity.class.getName(), tap(a, more, 2).getComponent().getClassName());
        Intent content = tap(a, more, 3);
        assertEquals(ContentOnlyActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("News", content.getStringExtra(A3BannerNotificationActivity.MODULE_TITLE));
        Intent list = tap(a, more, 4);
        assertEquals(UrlListActivity.class.getName(), list.getComponent().getClassName());
        // Two URLs open a URL list screen carrying all of them.
        ParcelableUrlList urls = list.getParcelableExtra(UrlListFragment.URL_LIST);
        assertEquals(2, urls.getUrls().size());
        Intent web = tap(a, more, 5);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        // A single URL opens the web view screen directly on that URL.
        assertEquals("http://127.0.0.1:1/Web0", web.getStringExtra(WebviewActivity.CONFIG_URI));
    }

    /**
     * Every feature gets the same content-only config URL and urlCount page URLs, titled and
     * linked by title plus index. For example, Web with a count of 1 gives one URL whose link ends
     * in Web0.
     */
    private static ListingFeature feature(String type, String title, int urlCount) {
        ListingFeature feature = new ListingFeature();
        feature.setFeatureType(type);
        feature.setFeatureTitle(title);
        feature.setContentOnlyConfig("http://127.0.0.1:1/content");
        ArrayList<Url> urls = new ArrayList<>();
        for (int i = 0; i < urlCount; i++) {
            Url url = new Url();
            url.setUrlTitle(title + " page " + i);
            url.setUrlLink("http://127.0.0.1:1/" + title + i);
            urls.add(url);
        }
        feature.setPageUrls(urls);
        return feature;
    }

    private static ListingInfo listing(ListingFeature... features) {
        ListingInfo listing = new ListingInfo();
        listing.setInfoTabName("Info");
        // Arrays.asList is fixed-size, so it is copied into an ArrayList the listing can change.
        listing.setFeatures(new ArrayList<>(Arrays.asList(features)));
        return listing;
    }

    private static ListingHomeActivity open(ListingInfo listing) {
        ((ApplicationHandler) RuntimeEnvironment.getApplication()).setCurrentListing(listing);
        // Built only after the listing is set on the application, so the listing is in place
        // during setup.
        ListingHomeActivity a = Robolectric.buildActivity(ListingHomeActivity.class).setup().get();
        idle();
        return a;
    }

    private static Fragment select(ListingHomeActivity a, TabLayout tabs, int position) {
        tabs.getTabAt(position).select();
        // Idles so the pager can swap in the selected page's fragment before it is looked up.
        idle();
        return shown(a);
    }

    /** The pager's current page: the one fragment it marks visible. */
    private static Fragment shown(ListingHomeActivity a) {
        // The fragment manager can also hold the pager's off-screen pages, so the visible hint
        // picks the current one; the method returns null if none is marked.
        for (Fragment fragment : a.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment;
            }
        }
        return null;
    }

    private static Intent tap(ListingHomeActivity a, ListView list, int position) {
        // Inflates a fresh row for the position and passes the position as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return next(a);
    }

    private static String text(ListView list, int position, int id) {
        // Reads a newly inflated row from the adapter instead of the ListView's children, so it
        // works for rows not laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static Intent next(ListingHomeActivity a) {
        // Pops the next started intent, or returns null when none was started, so each tap sees
        // only its own.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
