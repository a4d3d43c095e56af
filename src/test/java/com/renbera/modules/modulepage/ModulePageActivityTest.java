/*
 * Opens module pages under Robolectric and checks the pager: a three-page module shows the page
 * indicator and renders each page's HTML in a WebView, while a one-page module hides the
 * indicator.
 */
package com.renbera.modules.modulepage;

import static com.renbera.modules.ModuleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.renbera.cwc_877.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A module page swipes through its pages with dots; one page shows no dots. */
@RunWith(RobolectricTestRunner.class)
public class ModulePageActivityTest {

    @Test
    public void pagesWithIndicator() throws Exception {
        ModulePageActivity programs = open(ModulePageActivity.class, moduleIntent("m8"));
        final ViewPager pager = programs.findViewById(R.id.module_pager);
        // Polls until the pager has an adapter, since the pages are set after the module data
        // loads.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, programs.findViewById(R.id.module_page_indicator).getVisibility());
        pager.setCurrentItem(2, false);
        // A condition that is already true just drains the main looper once, so the page change
        // settles.
        waitFor(() -> true);
        // Item 2 is instantiated as a WebView, and its shadow records the HTML last given to
        // loadDataWithBaseURL.
        View page = (View) pager.getAdapter().instantiateItem(pager, 2);
        assertEquals("<h2>Chess Club</h2><p>Thursdays at 6pm.</p>", shadowOf((WebView) page).getLastLoadDataWithBaseURL().data);

        ModulePageActivity notice = open(ModulePageActivity.class, moduleIntent("m9"));
        final ViewPager single = notice.findViewById(R.id.module_pager);
        waitFor(() -> single.getAdapter() != null);
        assertEquals(1, single.getAdapter().getCount());
        // GONE rather than INVISIBLE, so the hidden indicator takes no space.
        assertEquals(View.GONE, notice.findViewById(R.id.module_page_indicator).getVisibility());
    }
}
