/*
 * Shows the listing held by the application object as a scrolling list: a picture row with
 * background, logo and back button, then the name, one tappable row each for phone, email and
 * address, and the description. Each row except the picture appears only when its text is non-null
 * and non-empty. onCreateView reads the listing once into a field that the inner adapter reads on
 * every count, type and view call, so rows come from that field, not from the adapter's item list.
 * getCount, getItemViewType and contactDataTypeForPosition must apply the same presence tests in
 * the same order. Below the list, a claim button opens the listing's claim URL when the listing is
 * unclaimed.
 */
package com.renbera.modules.listing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.modules.appsearch.AppSearchActivity;
import com.renbera.modules.listing.model.ListingInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Fragment whose inner adapter reads listingData directly, so the field must be set before the
 * list view asks the adapter for rows.
 */
public class ListingInfoActivity extends Fragment {
    /**
     * View types returned by getItemViewType; ListView uses them as indexes into its recycle bins,
     * so each must stay below VIEW_TYPE_COUNT.
     */
    private static final int VIEW_TYPE_PICTURE = 0;
    private static final int VIEW_TYPE_NAME_ROW = 1;
    private static final int VIEW_TYPE_ACTION_ROW = 2;
    private static final int VIEW_TYPE_DESCRIPTION_ROW = 3;
    private static final int VIEW_TYPE_COUNT = 4;

    /**
     * Which contact field an action row shows, as chosen by contactDataTypeForPosition from the
     * row's position.
     */
    private static final int ROW_TYPE_PHONE = 0;
    private static final int ROW_TYPE_EMAIL = 1;
    private static final int ROW_TYPE_ADDRESS = 2;

    /**
     * Set in onCreateView before the adapter is attached; every adapter method reads it to decide
     * row count, row types and row contents.
     */
    private ListingInfo listingData;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listing_info_activity, container, false);
        // Fetched from the application object, so the fragment shows whichever listing is current
        // at the moment its view is created.
        listingData = ((ApplicationHandler)view.getContext().getApplicationContext()).getCurrentListing();
        // The backing list stays empty; getCount and getView are overridden to build every row
        // straight from listingData instead.
        ListingAdapter listingAdapter = new ListingAdapter(view.getContext(), R.id.listing_table, new ArrayList<Object>(), getActivity());
        ListView listView = (ListView)view.findViewById(R.id.listing_table);
        listView.setAdapter(listingAdapter);
        listView.setClickable(true);
        LinearLayout claimButtonContainer = (LinearLayout)view.findViewById(R.id.claim_listing_button_container);
        // The claim button appears only for an unclaimed listing that has a claim URL; in every
        // other case the whole container is removed from layout with GONE.
        if(!listingData.isListingClaimed() && listingData.getClaimUrl() != null) {
            claimButtonContainer.setVisibility(View.VISIBLE);
            Button claimButton = (Button) view.findViewById(R.id.claim_listing_button);
            claimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW on the claim URL lets whichever app handles that URL scheme,
                    // usually a browser, open it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(listingData.getClaimUrl()));
                    startActivity(intent);
                }
            });
        } else {
            claimButtonContainer.setVisibility(View.GONE);
        }
        return view;
    }

    private class ListingAdapter extends ArrayAdapter<Object> {
        private LayoutInflater inflater;
        private Context context;
        ListingAdapter(Context context, int textViewResourceId, ArrayList<Object> items, Activity parentActivity) {
            super(context, textViewResourceId, items);
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Starts at 1 for the picture row, which is always present; each of the five text
            // fields adds one row only when it is non-null and non-empty. Example: name and phone
            // set, email, address and description empty gives 1 + 1 + 1 = 3 rows.
            int count = 1;
            if(listingData.getName() != null && !listingData.getName().equalsIgnoreCase("")) { count += 1; }
            if(listingData.getPhone() != null && !listingData.getPhone().equalsIgnoreCase("")) { count += 1; }
            if(listingData.getEmail() != null && !listingData.getEmail().equalsIgnoreCase("")) { count += 1; }
            if(listingData.getDisplayAddress() != null && !listingData.getDisplayAddress().equalsIgnoreCase("")) { count += 1; }
            if(listingData.getDescription() != null && !listingData.getDescription().equalsIgnoreCase("")) { count += 1; }
            return count;
        }

        @Override
        public int getViewTypeCount() {
            // Four types: picture, name, action and description; phone, email and address all
            // share the action row layout.
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // The picture, the name when present, an action row for each contact field present,
            // and last the description when present.
            if(position == 0) { return VIEW_TYPE_PICTURE; }
            // The name can only sit at position 1, directly after the picture.
            if(position == 1 && listingData.getName() != null && !listingData.getName().equalsIgnoreCase("")) { return VIEW_TYPE_NAME_ROW; }
            // A present description is always the last row; every position not matched above falls
            // through to an action row. Example: no name, phone and description set gives count 3,
            // so position 0 is the picture, 1 the phone action row and 2 the description.
            if(position == getCount() - 1 && listingData.getDescription() != null && !listingData.getDescription().equalsIgnoreCase("")) { return VIEW_TYPE_DESCRIPTION_ROW; }
            return VIEW_TYPE_ACTION_ROW;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each branch inflates its layout when convertView has no tag, fills the holder's
            // views from listingData, and leaves that view in convertView for the return.
            switch (getItemViewType(position)) {
                case VIEW_TYPE_PICTURE:
                    ImageViewHolder imageViewHolder;
                    if (convertView != null && convertView.getTag() != null) {
                        imageViewHolder = (ImageViewHolder)convertView.getTag();
                    }
                    else{
                        convertView = inflater.inflate(R.layout.listing_page_picture_row, parent, false);
                        imageViewHolder = new ImageViewHolder();
                        imageViewHolder.background = (ImageView)convertView.findViewById(R.id.listing_background_photo);
                        imageViewHolder.logo = (ImageView)convertView.findViewById(R.id.listing_page_logo);
                        imageViewHolder.backButton = (ImageView)convertView.findViewById(R.id.listing_back_button);
                    }
                    // The background loads only for a non-empty URL, cached in memory and on disk,
                    // with no placeholder image while loading.
                    if(listingData != null && listingData.getBackground() != null && !listingData.getBackground().equalsIgnoreCase("")) {
                        ImageLoader loader = CommonUtilities.getImageLoader(context);
                        // Final copy so the anonymous loading listener below can reach the holder.
                        final ImageViewHolder holder = imageViewHolder;
                        loader.displayImage(listingData.getBackground(), imageViewHolder.background, new DisplayImageOptions.Builder().cacheInMemory(true)
                                .cacheOnDisc(true).showImageOnLoading(null).build(), new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Center crop is set only once the bitmap has arrived, so the
                                // loaded image fills the view and is cropped rather than
                                // stretched.
                                holder.background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        });
                    }
                    if(listingData != null && listingData.getLogo() != null && !listingData.getLogo().equalsIgnoreCase("")) {
                        ImageLoader loader = CommonUtilities.getImageLoader(context);
                        loader.displayImage(listingData.getLogo(), imageViewHolder.logo, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build());
                    }
                    imageViewHolder.backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // NEW_TASK together with CLEAR_TASK clears the existing task, so the
                            // search screen starts as its only activity and Back does not return
                            // here.
                            Intent appSearchIntent = new Intent(context, AppSearchActivity.class);
                            appSearchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(appSearchIntent);
                        }
                    });
                    break;
                case VIEW_TYPE_NAME_ROW:
                    NameViewHolder nameViewHolder;
                    if(convertView != null && convertView.getTag() != null) {
                        nameViewHolder = (NameViewHolder)convertView.getTag();
                    }
                    else {
                        convertView = inflater.inflate(R.layout.listing_page_name_row, parent, false);
                        nameViewHolder = new NameViewHolder();
                        nameViewHolder.name = (TextView)convertView.findViewById(R.id.listing_page_name);
                    }
                    nameViewHolder.name.setText(listingData.getName());
                    break;
                case VIEW_TYPE_ACTION_ROW:
                    // Picks which field this action row shows from its position among the contact
                    // rows.
                    final int dataType = contactDataTypeForPosition(position);
                    ContactViewHolder contactViewHolder;
                    if(convertView != null && convertView.getTag() != null) {
                        contactViewHolder = (ContactViewHolder)convertView.getTag();
                    }
                    else {
                        convertView = inflater.inflate(R.layout.listing_page_action_row, parent, false);
                        contactViewHolder = new ContactViewHolder();
                        contactViewHolder.contact = (TextView)convertView.findViewById(R.id.listing_action_item);
                    }
                    // Each case sets the row text and a click listener that acts on that same
                    // field.
                    switch(dataType) {
                        case ROW_TYPE_PHONE:
                            contactViewHolder.contact.setText(listingData.getPhone());
                            contactViewHolder.contact.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ACTION_DIAL opens the dialer with the number filled in; the
                                    // user still has to place the call.
                                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + listingData.getPhone()));
                                    startActivity(phoneIntent);
                                }
                            });
                            break;
                        case ROW_TYPE_EMAIL:
                            contactViewHolder.contact.setText(listingData.getEmail());
                            contactViewHolder.contact.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The address is parsed as a mailto URI, then sent through a
                                    // plain-text ACTION_SEND intent; EXTRA_EMAIL is added only
                                    // when parsing yields a recipient.
                                    MailTo mailto = MailTo.parse("mailto:" + listingData.getEmail());

                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    if(mailto.getTo() != null) { intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()}); }
                                    startActivity(intent);
                                }
                            });
                            break;
                        case ROW_TYPE_ADDRESS:
                            contactViewHolder.contact.setText(listingData.getDisplayAddress());
                            contactViewHolder.contact.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW);
                                    // The map lookup uses the formatted address, URL-encoded,
                                    // while the row text shows the display address.
                                    geoIntent.setData(Uri.parse("http://maps.google.com/maps?addr=" + Uri.encode(listingData.getFormattedAddress())));
                                    startActivity(geoIntent);
                                }
                            });
                            break;
                    }

                    break;
                case VIEW_TYPE_DESCRIPTION_ROW:
                    DescriptionViewHolder descriptionViewHolder;
                    if(convertView != null && convertView.getTag() != null) {
                        descriptionViewHolder = (DescriptionViewHolder)convertView.getTag();
                    }
                    else {
                        convertView = inflater.inflate(R.layout.listing_page_description_row, parent, false);
                        descriptionViewHolder = new DescriptionViewHolder();
                        descriptionViewHolder.description = (TextView)convertView.findViewById(R.id.listing_page_description);
                    }
                    descriptionViewHolder.description.setText(listingData.getDescription());
                    break;
            }

            // convertView now holds the view filled for this position's type.
            return convertView;
        }

        // Index among the contact rows: skips the picture row and, if present, the name row
        private int contactDataTypeForPosition(int position) {
            // Subtracts the picture row and, if present, the name row to get the index among
            // contact rows, then maps that index to the n-th present field in phone, email,
            // address order. Example: name, email and address set, phone empty: position 2 gives
            // index 0, which is email, and position 3 gives index 1, which is address.
            switch(position - 1 - (listingData.getName() != null && !listingData.getName().equalsIgnoreCase("") ? 1 : 0)) {
                case 0:
                    if(listingData.getPhone() != null && !listingData.getPhone().equalsIgnoreCase("")) {
                        return ROW_TYPE_PHONE;
                    }
                    if(listingData.getEmail() != null && !listingData.getEmail().equalsIgnoreCase("")) {
                        return ROW_TYPE_EMAIL;
                    }
                    return ROW_TYPE_ADDRESS;
                // Second contact row: email when both phone and email are present, otherwise the
                // address.
                case 1:
                    if(listingData.getPhone() != null && !listingData.getPhone().equalsIgnoreCase("")) {
                        if(listingData.getEmail() != null && !listingData.getEmail().equalsIgnoreCase("")) {
                            return ROW_TYPE_EMAIL;
                        }
                        return ROW_TYPE_ADDRESS;
                    }
                    else {
                        return ROW_TYPE_ADDRESS;
                    }
                // A third contact row only exists when phone, email and address are all present,
                // so it is the address.
                case 2:
                    return ROW_TYPE_ADDRESS;
            }
            // Reached only for an index outside 0 to 2, for which phone is returned.
            return ROW_TYPE_PHONE;
        }
    }

    /**
     * Holds the picture row's three image views so getView can fill them without looking them up
     * again.
     */
    private static class ImageViewHolder {
        ImageView logo;
        ImageView background;
        ImageView backButton;
    }

    private static class NameViewHolder {
        TextView name;
    }

    private static class ContactViewHolder {
        TextView contact;
    }

    private static class DescriptionViewHolder {
        TextView description;
    }
}
