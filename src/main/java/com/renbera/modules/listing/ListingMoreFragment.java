/*
 * Lists the current listing's extra features and, when one is tapped, launches the screen that
 * matches its type string. onCreateView reads the listing from the application object and hands
 * its feature list to an adapter that draws a title and an optional icon per row. The click
 * listener looks up the tapped feature in that same list by position and asks intentForFeature for
 * an intent. A null intent means nothing starts: this happens for unknown types and for a chat
 * feature whose user lacks a verified profile, where a dialog pointing to the profile screen
 * appears instead.
 */
package com.renbera.modules.listing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.ParcelableUrlList;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.chat.ChatActivity;
import com.renbera.modules.contentonly.ContentOnlyActivity;
import com.renbera.modules.listing.model.ListingFeature;
import com.renbera.modules.listing.model.ListingInfo;
import com.renbera.modules.notifications.NotificationsActivity;
import com.renbera.modules.profile.ProfileActivity;
import com.renbera.modules.urllist.UrlListActivity;
import com.renbera.modules.webview.WebviewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ListingMoreFragment extends Fragment {
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The listing comes from the application object; its feature list backs both the adapter
        // and the click lookup, so list positions match one to one.
        final ListingInfo currentListing = ((ApplicationHandler)getActivity().getApplication()).getCurrentListing();
        final Context context = getContext();
        View view = inflater.inflate(R.layout.listing_more_fragment, container, false);
        ListView moreList = (ListView)view.findViewById(R.id.listing_more_feature_list);
        MoreListArrayAdapter adapter = new MoreListArrayAdapter(getContext(), R.id.listing_more_feature_list, currentListing.getMoreFeatures());
        moreList.setAdapter(adapter);
        moreList.setClickable(true);
        moreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListingFeature feature = currentListing.getMoreFeatures().get(position);
                Intent intent = intentForFeature(feature, context);
                // A null result means there is no screen to open, for example after the chat
                // dialog was shown, so the tap starts nothing.
                if(intent != null) { startActivity(intent); }
            }
        });
        return view;
    }
    private class MoreListArrayAdapter extends ArrayAdapter<ListingFeature> {
        private Context context;

        MoreListArrayAdapter(Context context, int textViewResourceId, ArrayList<ListingFeature> items) {
            super(context, textViewResourceId, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is fetched from the hosting activity on every getView call.
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            InputViewHolder inputHolder;
            ListingFeature feature = getItem(position);
            // A convertView is reused when it carries a holder tag, which is set just below the
            // first time a row is inflated.
            if(convertView != null && convertView.getTag() != null) {
                inputHolder = (InputViewHolder)convertView.getTag();
            }
            else {
                convertView = inflater.inflate(R.layout.listing_more_item, parent, false);
                inputHolder = new InputViewHolder();
                inputHolder.featureIcon = (ImageView)convertView.findViewById(R.id.listing_feature_image);
                inputHolder.featureName = (TextView)convertView.findViewById(R.id.listing_feature_name);
                convertView.setTag(inputHolder);
            }
            inputHolder.featureName.setText(feature.getFeatureTitle());
            // The icon is shown and loaded only when a URL is given; otherwise it is hidden with
            // GONE so the title takes its space.
            if(feature.getFeatureIcon() != null) {
                inputHolder.featureIcon.setVisibility(View.VISIBLE);
                ImageLoader loader = CommonUtilities.getImageLoader(context);
                loader.displayImage(feature.getFeatureIcon(), inputHolder.featureIcon, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build());
            }
            else {
                inputHolder.featureIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    private static class InputViewHolder {
        ImageView featureIcon;
        TextView featureName;
    }

    /**
     * Compares the type case-insensitively against each known type in turn; every check runs, but
     * the known types are distinct, so at most one sets the intent. Returns null for an
     * unrecognised type.
     */
    private Intent intentForFeature(ListingFeature feature, Context context) {
        Intent intent = null;
        if(feature.getFeatureType().equalsIgnoreCase("profile")) {
            intent = new Intent().setClass(context, ProfileActivity.class);
        }
        if(feature.getFeatureType().equalsIgnoreCase("chat")) {
            EndUser profile = ((ApplicationHandler)context.getApplicationContext()).getProfile();
            // Chat opens only for a profile with a user id and a verified phone; the feature's
            // chat tag id is passed as the channel id.
            if(profile != null && profile.getEndUserId() != null && profile.isPhoneVerified()) {
                intent = new Intent().setClass(context, ChatActivity.class);
                intent.putExtra("com.renbera.modules.chat.ChatActivity.channelId", feature.getChatTagId());
            }
            else {
                final Context finalContext = context;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Users with a profile are told to verify it, users without one to create one; in
                // both cases OK leads to the profile screen.
                if(profile != null && profile.getEndUserId() != null) {
                    builder.setMessage(getString(R.string.chat_not_verified_text));
                }
                else {
                    builder.setMessage(getString(R.string.chat_no_profile_text));
                }
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent profileIntent =new Intent(finalContext, ProfileActivity.class);
                                // CLEAR_TOP removes any activities above an existing profile
                                // screen in the task, so that screen is reused rather than stacked
                                // again.
                                profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(profileIntent);
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
            }

        }
        if(feature.getFeatureType().equalsIgnoreCase("inbox")) {
            intent = new Intent().setClass(context, NotificationsActivity.class);
        }
        if(feature.getFeatureType().equalsIgnoreCase("content-only")) {
            intent = new Intent().setClass(context, ContentOnlyActivity.class);
            intent.putExtra("com.aware3.contentonly.configurl", feature.getContentOnlyConfig());
        }
        if(feature.getFeatureType().equalsIgnoreCase("url_listview")) {
            // More than one URL opens a list screen carrying all of them; otherwise the first URL
            // opens directly in a web view.
            if(feature.getPageUrls().size() > 1) {
                intent = new Intent().setClass(context, UrlListActivity.class);
                intent.putExtra("com.renbera.modules.urllist.list", new ParcelableUrlList(feature.getPageUrls()));
            }
            else {
                intent = new Intent().setClass(context, WebviewActivity.class);
                intent.putExtra("com.renbera.webview.uri", feature.getPageUrls().get(0).getUrlLink());
            }
        }
        if(intent != null) {
            // Every intent that will be started carries the feature title as an extra.
            intent.putExtra("com.aware3.module.title", feature.getFeatureTitle());
        }
        return intent;
    }
}
