/*
 * Builds a tabbed home screen for the current listing: an info tab first, then one tab per
 * feature, with features from the third onward folded into a "MORE" tab when there are more than
 * three. A swipe-locked pager shows one fragment per tab, chosen by feature type. On create, on
 * every tab selection and on every resume, the activity fetches the end user's profile in a
 * background task. When the fetch finishes, the task stores the profile on the application and
 * refreshes the pager. If a Firebase token came back, it also signs into Firebase, writes user,
 * presence and history records, and enables chat. Tab icons are downloaded by separate background
 * tasks and applied as each one finishes.
 */
package com.renbera.modules.listing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.ParcelableUrlList;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.helpers.LockableViewPager;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.chat.ChatFragment;
import com.renbera.modules.chat.ChatManager;
import com.renbera.modules.chat.ChatUnavailableFragment;
import com.renbera.modules.contentonly.ContentOnlyFragment;
import com.renbera.modules.listing.model.ListingFeature;
import com.renbera.modules.listing.model.ListingInfo;
import com.renbera.modules.notifications.NotificationsFragment;
import com.renbera.modules.profile.ProfileFragment;
import com.renbera.modules.urllist.UrlListFragment;
import com.renbera.modules.webview.WebviewFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListingHomeActivity extends AppCompatActivity {
    /**
     * Notified after every profile retrieval so that chat pages are rebuilt against the new
     * profile and chat state.
     */
    private PagerAdapter pagerAdapter;
    /**
     * True when the listing has more than three features; getFragmentForType reads it to map pager
     * position 3 to the more fragment.
     */
    private boolean showMoreTab;
    /**
     * Badge view of the inbox tab, captured while the tabs are built and later handed to the
     * NotificationsFragment.
     */
    private TextView inboxBadge;
    private ListingInfo currentListing;
    /**
     * Chat tag of the last chat feature that got its own tab or the MORE tab; it becomes
     * ChatManager's current channel after Firebase sign-in.
     */
    private String chatChannel;
    /**
     * Set to true only inside the successful Firebase sign-in callback; the pager shows a real
     * ChatFragment only while it is true.
     */
    private boolean chatEnabled;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listing_home_activity);

        // With 5 features, showMoreTab is true; features 0 and 1 get tabs, feature 2 becomes the
        // MORE tab and also starts the more list, and features 3 and 4 only join the more list.
        // That gives 4 tabs in total. With 3 features, all three get tabs, which is also 4 tabs.
        final int defaultTabRowCount = 2;
        final int rowCountWithMore = 3;
        final int colorSelected = Color.parseColor("#007aff");
        final int colorUnselected = Color.parseColor("#000000");
        // The listing comes from the application object and is dereferenced without a check.
        currentListing = ( (ApplicationHandler)getApplicationContext()).getCurrentListing();
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.listing_home_tab_layout);
        //Info tab
        TabLayout.Tab homeTab = tabLayout.newTab();
        homeTab.setText(currentListing.getInfoTabName());
        if (currentListing.getInfoTabIcon() != null) {
            // The icon arrives asynchronously and is set on the tab when the download task
            // finishes, so the tab first shows text only.
            TabImageRetriever retriever = new TabImageRetriever(homeTab, currentListing.getInfoTabIcon(),this);
            retriever.execute();
        }
        // The custom layout supplies the badge view and the text1 view that the selection listener
        // recolours.
        homeTab.setCustomView(R.layout.listing_home_tab_item);
        TextView childBadge = (TextView)homeTab.getCustomView().findViewById(R.id.tab_icon_badge);
        childBadge.setVisibility(View.INVISIBLE);
        if (homeTab.getCustomView() != null) {
            TextView tv = (TextView) homeTab.getCustomView().findViewById(android.R.id.text1);
            // The info tab is added first and starts selected, so its text gets the selected
            // colour up front.
            tv.setTextColor(colorSelected);
        }
        tabLayout.addTab(homeTab);
        if (currentListing.getFeatures() != null) {
            showMoreTab = currentListing.getFeatures().size() > rowCountWithMore;
            ArrayList<ListingFeature> moreList = new ArrayList<>();
            for (int i = 0; i < currentListing.getFeatures().size(); i++) {
                ListingFeature feature = currentListing.getFeatures().get(i);
                // Once the MORE tab exists, every later feature goes only into the more list and
                // creates no tab.
                if (showMoreTab && i > defaultTabRowCount) {
                    moreList.add(feature);
                } else {
                    homeTab = tabLayout.newTab();
                    // The feature at index 2 is reached through the MORE tab rather than a tab of
                    // its own, and it is the first entry of the more list.
                    if (showMoreTab && i == defaultTabRowCount) {
                        homeTab.setText("MORE");
                        homeTab.setIcon(R.drawable.ic_more_horiz_black_24dp);
                        moreList.add(feature);
                    } else {
                        homeTab.setText(feature.getFeatureTitle());
                        if (feature.getFeatureIcon() != null) {
                            TabImageRetriever retriever = new TabImageRetriever(homeTab, feature.getFeatureIcon(),this);
                            retriever.execute();
                        }
                    }
                    homeTab.setCustomView(R.layout.listing_home_tab_item);
                    childBadge = (TextView) homeTab.getCustomView().findViewById(R.id.tab_icon_badge);
                    if (childBadge != null) {
                        // The chat tab's badge is registered on the ChatManager singleton so that
                        // code outside this activity can show unread counts.
                        if (feature.getFeatureType().equalsIgnoreCase("chat") && feature.getChatTagId() != null) {
                            chatChannel = feature.getChatTagId();
                            ChatManager.getInstance(this).chatBadge = childBadge;
                        }
                        if (feature.getFeatureType().equalsIgnoreCase("inbox")) {
                            inboxBadge = childBadge;
                        }
                        // Every feature badge starts hidden, whatever its type.
                        childBadge.setVisibility(View.INVISIBLE);
                    }
                    tabLayout.addTab(homeTab);

                }
                // The same list object is stored on every iteration, so after the loop the listing
                // holds every folded feature.
                currentListing.setMoreFeatures(moreList);
            }
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // With only the info tab there is nothing to switch between, so the tab bar is hidden.
        if (tabLayout.getTabCount() < 2) {
            tabLayout.setVisibility(View.GONE);
        }

        chatEnabled = false;

        final LockableViewPager viewPager = (LockableViewPager) findViewById(R.id.listing_home_pager);
        // With swiping locked, pages change only through tab selection, which keeps the tab
        // highlight and the pager position in step.
        viewPager.setSwipeLocked(true);
        pagerAdapter = new PagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switches the page, highlights the tab, and then starts a fresh profile fetch, so
                // each tab change costs a network request.
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getCustomView() != null) {
                    TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
                    tv.setTextColor(colorSelected);
                }

                retrieveProfile();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Resets the text of the tab being left to the unselected colour, so only one tab
                // is highlighted at a time.
                if (tab.getCustomView() != null) {
                    TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
                    tv.setTextColor(colorUnselected);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetching on resume picks up profile changes made elsewhere, for example phone
        // verification, which gates chat.
        retrieveProfile();
    }

    /**
     * Each call starts a new, independent EndUserRetriever for this device's identifier.
     */
    private void retrieveProfile() {
        ActivityMonitor monitor = new ActivityMonitor(this);
        String identifier = monitor.getIdentifier();

        EndUserRetriever retriever = new EndUserRetriever(identifier, this);
        retriever.execute();
    }

    /**
     * Signs into Firebase Auth with the server-issued custom token; success stores the Firebase
     * uid on the application profile and starts the database writes.
     */
    private void buildFirebaseData(String firebaseToken) {
        ApplicationHandler myApp = (ApplicationHandler) getApplication();
        final EndUser profile = myApp.getProfile();
        try {
            final ListingHomeActivity activity = this;
            FirebaseAuth auth = FirebaseAuth.getInstance();
            auth.signInWithCustomToken(firebaseToken)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // A failed sign-in leaves chatEnabled false, so the chat tab keeps
                            // showing the unavailable fragment.
                            if (task.isSuccessful()) {
                                String firebaseUid = task.getResult().getUser().getUid();
                                profile.setFireBaseUser(firebaseUid);
                                FirebaseDatabase database = FirebaseDatabase.getInstance();
                                String table = "users/" + firebaseUid;
                                final DatabaseReference usersRef = database.getReference(table);
                                final AppObject currentApp = ((ApplicationHandler) getApplication()).getCurrentApp();
                                // A one-time read decides whether the user record already exists,
                                // which determines the joined value.
                                usersRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // create or update the user record
                                        Map<String, Object> obj = new HashMap<>();
                                        obj.put("app_id", Integer.valueOf(currentApp.getAppId()));
                                        // The avatar is written only when a photo is set, as the
                                        // base URL plus api/image/ plus the photo value.
                                        if (profile.getProfilePhotoUrl() != null && !profile.getProfilePhotoUrl().equalsIgnoreCase("")) {
                                            String url = CommonUtilities.getBaseUrl(activity);
                                            url += "api/image/" + profile.getProfilePhotoUrl();
                                            obj.put("avatar", url);
                                        }
                                        obj.put("first_name", profile.getFirstName());
                                        obj.put("last_name", profile.getLastName());
                                        obj.put("last_seen", ServerValue.TIMESTAMP);
                                        // setValue below replaces the whole users/<uid> node, so
                                        // an existing joined value must be copied over or it would
                                        // be lost.
                                        if (!dataSnapshot.exists()) {
                                            // set the joined date if this is new
                                            obj.put("joined", ServerValue.TIMESTAMP);
                                        } else {
                                            HashMap<String, Object> existObj = (HashMap<String, Object>) dataSnapshot.getValue();
                                            obj.put("joined", existObj.get("joined"));
                                        }
                                        usersRef.setValue(obj);
                                        //update this app's instance of this user
                                        String onlineTable = "apps/" + currentApp.getAppId() + "/online/" + firebaseUid;
                                        DatabaseReference onlineUsersRef = database.getReference(onlineTable);
                                        // The disconnect hook is registered on the server, so the
                                        // app's online entry is removed when this client's
                                        // connection drops.
                                        onlineUsersRef.onDisconnect().removeValue();
                                        onlineUsersRef.child("online_since").setValue(ServerValue.TIMESTAMP);
                                        //update our last seen for future connections
                                        String historyTable = "user_history/" + firebaseUid;
                                        DatabaseReference lastSeenRef = database.getReference(historyTable);
                                        lastSeenRef.child("last_seen").setValue(ServerValue.TIMESTAMP);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                                // These lines run right after the listener is registered, before
                                // the user record is written, so chat is enabled regardless of
                                // that write.
                                myApp.setProfile(profile);
                                ChatManager.getInstance(activity).refreshChannels();
                                ChatManager.getInstance(activity).currentChannel = chatChannel;
                                // The chat page picks this up only when the pager is next
                                // notified, which happens after the next profile retrieval.
                                chatEnabled = true;

                            }
                        }
                    });


        } catch (Exception ex) {
            // Only exceptions thrown while starting the sign-in are caught here; callback outcomes
            // are handled inside the listener.
            CommonUtilities.logException(this, ex);
        }
    }

    /**
     * Fetches the end user JSON on a background thread and, on the main thread, stores the
     * resulting profile and may continue into Firebase setup.
     */
    private class EndUserRetriever extends AsyncTask<String, Void, String> {
        URL url;
        String identifer;
        Context context;
        EndUser retrievedEndUser;

        EndUserRetriever(String identifier, Context c) {
            context = c;
            AppObject currentApp = ((ApplicationHandler) context.getApplicationContext()).getCurrentApp();
            // The URL is built only when the app and its id are known; otherwise url stays null,
            // the open in doInBackground throws, the exception is logged, and the fallback user is
            // stored.
            if (currentApp != null && currentApp.getAppId() != null) {
                try {
                    identifer = identifier;
                    String baseUrl = CommonUtilities.getBaseUrl(context);
                    // For example, an identifier abc, app id 12 and key k give the base URL
                    // followed by api/user/identifier/abc?app_id=12&api_key=k.
                    baseUrl += "api/user/identifier/" + identifier + "?app_id=" + currentApp.getAppId() +
                            "&api_key=" + currentApp.getApiKey();
                    url = new URL(baseUrl);
                } catch (MalformedURLException ex) {
                    CommonUtilities.logException(context, ex);
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Ten seconds, applied separately to connecting and to reading.
            final int timeout = 10000;
            String result = null;
            retrievedEndUser = new EndUser();
            try {
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                InputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    final String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Reads the body line by line and ends each line with a newline, so the result
                    // keeps its line structure.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    result = sb.toString();
                } catch (IOException ex) {

                    CommonUtilities.logException(context, ex);
                } finally {
                    // The stream is closed even when reading fails; a failure in close is caught
                    // by the outer handler.
                    in.close();
                }
            } catch (Exception ex) {
                CommonUtilities.logException(context, ex);
            }

            //create user as fallback for populateFromJson
            EndUser eu = new EndUser();
            eu.setDeviceId(identifer);
            retrievedEndUser = eu;
            // The returned string is not used by onPostExecute beyond the super call; the outcome
            // travels through retrievedEndUser.
            if (result == null) {
                return null;
            } else {
                eu.populateFromJson(result);
                return result;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ((ApplicationHandler) context.getApplicationContext()).setProfile(retrievedEndUser);
            ((ApplicationHandler) context.getApplicationContext()).setProfileRetrieved(true);
            // Because getItemPosition reports chat pages as gone, this recreates them so they
            // re-check the profile and chatEnabled.
            pagerAdapter.notifyDataSetChanged();
            // The fallback user has no Firebase token, so Firebase setup runs only after a
            // successful fetch whose JSON supplied one.
            if (retrievedEndUser != null && retrievedEndUser.getFirebaseToken() != null) {
                buildFirebaseData(retrievedEndUser.getFirebaseToken());
            }
        }
    }

    /**
     * Downloads one tab icon, scales it to 80 by 80 pixels without filtering, and sets it on the
     * tab on the main thread.
     */
    private class TabImageRetriever extends AsyncTask<String, Void, String> {
        URL url;
        Context context;
        TabLayout.Tab tab;
        Bitmap retrievedBitmap;

        TabImageRetriever(TabLayout.Tab tab, String urlString, Context context) {
            try {
                this.tab = tab;
                // A malformed URL leaves url null; the background open then throws, the exception
                // is logged, and the tab keeps its text-only look.
                this.url = new URL(urlString);
                this.context = context;
            } catch (MalformedURLException ex) {
                CommonUtilities.logException(context, ex);
            }


        }

        @Override
        protected String doInBackground(String... strings) {
            final int timeout = 10000;
            String result = null;
            retrievedBitmap = null;
            try {
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                InputStream in = connection.getInputStream();
                Bitmap b = BitmapFactory.decodeStream(in);
                in.close();

                // retrievedBitmap is assigned only after scaling succeeds, so any failure in
                // download, decode or scale leaves it null.
                retrievedBitmap = Bitmap.createScaledBitmap(b, 80, 80, false);


            } catch (Exception ex) {
                CommonUtilities.logException(context, ex);
            }
            // result is always null; the icon is passed through retrievedBitmap instead.
            return result;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (retrievedBitmap != null) {
                // Using the activity's resources lets the drawable follow the screen density.
                tab.setIcon(new BitmapDrawable(getResources(), retrievedBitmap));
            }
        }
    }

    /**
     * Maps each tab position to a new fragment: position 0 is the info page, and later positions
     * follow the feature list or the more page.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new ListingInfoActivity();
            } else {
                return getFragmentForType(position);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting chat pages as missing makes notifyDataSetChanged destroy and recreate
            // them, while every other page keeps its existing fragment.
            if (object instanceof ChatFragment || object instanceof ChatUnavailableFragment) {
                return POSITION_NONE;
            } else {
                return POSITION_UNCHANGED;
            }
        }

        @Override
        public int getCount() {
            // The page count is the tab count captured at construction and does not change
            // afterwards.
            return mNumOfTabs;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        private Fragment getFragmentForType(int position) {
            Fragment myFragment;
            // Position 3 is the MORE tab only when showMoreTab is set. Otherwise position p maps
            // to feature p - 1; for example, with 5 features, positions 1 and 2 map to features 0
            // and 1, and position 3 shows the more page.
            if (showMoreTab && position == 3) {
                myFragment = new ListingMoreFragment();
            } else {
                ListingFeature feature = currentListing.getFeatures().get(position - 1);
                switch (feature.getFeatureType()) {
                    case "url_listview":
                        Bundle bundle = new Bundle();
                        // Several page URLs produce a list page, while a single URL is opened
                        // directly in a web view.
                        if (feature.getPageUrls().size() > 1) {
                            bundle.putParcelable("com.renbera.modules.urllist.list", new ParcelableUrlList(feature.getPageUrls()));
                            myFragment = new UrlListFragment();
                        } else {
                            bundle.putString("com.renbera.webview.uri",
                                    feature.getPageUrls().get(0).getUrlLink());
                            myFragment = new WebviewFragment();
                        }
                        myFragment.setArguments(bundle);
                        break;
                    case "content-only":
                        bundle = new Bundle();
                        bundle.putString("com.aware3.contentonly.configurl", feature.getContentOnlyConfig());
                        myFragment = new ContentOnlyFragment();
                        myFragment.setArguments(bundle);
                        break;
                    case "profile":
                        myFragment = new ProfileFragment();
                        break;
                    case "inbox":
                        myFragment = new NotificationsFragment();
                        ((NotificationsFragment) myFragment).notificationsBadge = inboxBadge;
                        break;
                    case "chat":
                        ApplicationHandler myApp = ((ApplicationHandler) getApplication());
                        EndUser profile = myApp.getProfile();
                        // Chat opens only for a loaded profile with an id and a verified phone,
                        // after Firebase sign-in has succeeded; in every other case the
                        // unavailable page is shown.
                        if (myApp.getProfile() != null && profile.getEndUserId() != null && profile.isPhoneVerified()
                                && chatEnabled) {
                            Bundle chatBundle = new Bundle();
                            chatBundle.putString("com.renbera.modules.chat.ChatActivity.channelId",
                                    feature.getChatTagId());
                            myFragment = new ChatFragment();
                            myFragment.setArguments(chatBundle);
                        } else {
                            myFragment = new ChatUnavailableFragment();
                        }
                        break;
                    default:
                        // Unknown feature types get an empty placeholder fragment so that the page
                        // count still matches the tabs.
                        myFragment = new Fragment();
                        break;
                }
            }

            return myFragment;
        }
    }
}
