/*
 * Shows one Location as a list of rows: photo, name, phone, email, address, hours and description,
 * each included only when its value is present. onCreate takes the Location from the Intent extra
 * named by LOCATION_DETAILS_OBJECT and gives the list view an adapter. The adapter's getCount
 * rebuilds the rows list of row types, and getItemViewType and getView look positions up in that
 * list, so they rely on getCount having run for the current data. Tapping a phone, email or
 * address row starts a dial, an ACTION_SEND text intent or a map link.
 */
package com.renbera.modules.locations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class LocationInfoActivity extends A3BannerNotificationActivity {

	/**
	 * Extra key under which the caller must put a Serializable Location before starting this
	 * activity; onCreate casts the extra straight to Location.
	 */
	public static final String LOCATION_DETAILS_OBJECT = "com.renbera.modules.locationdetailview.locationdetails";
	private Location location;
	/**
	 * View types run from 0 to VIEW_TYPE_COUNT - 1 because a ListView adapter must return item
	 * view types within the range given by getViewTypeCount. A new layout needs a new value here
	 * and a higher count.
	 */
	private static final int VIEW_TYPE_PICTURE=0;
	private static final int VIEW_TYPE_NAME_ROW=1;
	private static final int VIEW_TYPE_ACTION_ROW=2;
	private static final int VIEW_TYPE_TEXT_ROW=3;
	private static final int VIEW_TYPE_COUNT=4;
	
	/**
	 * Row types name the data a row shows, while view types name its layout. Several row types
	 * share one layout, and their numeric order matches the order in which getCount adds rows.
	 */
	private static final int ROW_TYPE_IMAGE=0;
	private static final int ROW_TYPE_NAME=1;
	private static final int ROW_TYPE_PHONE=2;
	private static final int ROW_TYPE_EMAIL=3;
	private static final int ROW_TYPE_ADDRESS=4;
	private static final int ROW_TYPE_HOURS=5;
	private static final int ROW_TYPE_DESCRIPTION=6;
		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_info_activity);
		
		setTitle();
		
		location=(Location) getIntent().getSerializableExtra(LOCATION_DETAILS_OBJECT);
		
		// The list passed in stays empty. The rows shown come from the overridden getCount and
		// getView reading the location field, not from ArrayAdapter's own item list.
		LocationAdapter locationAdaptor = new LocationAdapter(this, R.id.location_table, new ArrayList<Object>(), this);
		
		ListView locationList = (ListView) findViewById(R.id.location_table);		
		locationList.setAdapter(locationAdaptor); 
		locationList.setClickable(true);
	}

	private class LocationAdapter extends ArrayAdapter<Object> {

		/**
		 * Row types for the current positions, rewritten by every getCount call; position n shows
		 * the row type at index n.
		 */
		private ArrayList<Integer> rows;
		private Context context;
		private LayoutInflater inflater;

		LocationAdapter(Context context, int textViewResourceId,
				ArrayList<Object> objects, Activity parentActivity) {

			super(context, textViewResourceId, objects);
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Walks the fields in fixed display order and keeps a row only when its value is non-null
		 * and not the empty string. Example: a location with a title, phone, display address and
		 * hours but no images, email or description gives rows NAME, PHONE, ADDRESS, HOURS and
		 * returns 4. Position 2 then maps to the address row.
		 */
		public int getCount() 
		{ 
			int itemCount=0;
			ArrayList<Integer> rows = new ArrayList<Integer>();
			if (location.getImages()!=null&&location.getImages().size()>0) {
				itemCount++;
				rows.add(ROW_TYPE_IMAGE);
			}
			if (location.getTitle()!=null&&!location.getTitle().equalsIgnoreCase("")) {
				itemCount++;
				rows.add(ROW_TYPE_NAME);
			}
			if (location.getPhone()!=null&&!location.getPhone().equalsIgnoreCase("")) {
				itemCount++;
				rows.add(ROW_TYPE_PHONE);
			}
			if (location.getEmail()!=null&&!location.getEmail().equalsIgnoreCase("")) {
				itemCount++;
				rows.add(ROW_TYPE_EMAIL);
			}
			if (location.getDisplayAddress()!=null&&!location.getDisplayAddress().equalsIgnoreCase("")) {
				itemCount++;
				rows.add(ROW_TYPE_ADDRESS);
			}
			if (location.getLocationHours()!=null&&!location.getLocationHours().equalsIgnoreCase("")) {
				itemCount++;
				rows.add(ROW_TYPE_HOURS);
			}
			if (location.getLocationDescription()!=null&&!location.getLocationDescription().equalsIgnoreCase("")) {
				itemCount++;
				rows.add(ROW_TYPE_DESCRIPTION);
			}
			this.rows=rows;
			
			return itemCount;				
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		/**
		 * Phone, email and address share the action layout, and hours and description share the
		 * text layout. getView therefore reads rows a second time to tell rows of the same layout
		 * apart and bind the right value and click behaviour.
		 */
		@Override
		public int getItemViewType(int position) {
			int viewType = 0;
			int rowType=rows.get(position);
			switch(rowType) {
			case ROW_TYPE_IMAGE:
				viewType = VIEW_TYPE_PICTURE;
				break;
			case ROW_TYPE_NAME:
				viewType = VIEW_TYPE_NAME_ROW;
				break;
			case ROW_TYPE_PHONE:
			case ROW_TYPE_EMAIL:
			case ROW_TYPE_ADDRESS:
				viewType = VIEW_TYPE_ACTION_ROW;
				break;
			case ROW_TYPE_HOURS:
			case ROW_TYPE_DESCRIPTION:
				viewType = VIEW_TYPE_TEXT_ROW;
				break;
			}
			return viewType;		
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    final ImageViewHolder holder; 
		    int rowType = getItemViewType(position);
		    switch(rowType){
		        case VIEW_TYPE_PICTURE:
		        	if (convertView == null || convertView.getTag() == null){
		        		convertView = inflater
								.inflate(R.layout.location_page_picture_row, parent, false);
		        		holder = new ImageViewHolder();
		        		holder.background = (ImageView) convertView.findViewById(R.id.location_photo);
		        	}else{ 
		        		holder = (ImageViewHolder) convertView.getTag(); 
		        	}
		        	
		        	// Only the first image URI is shown, cached in memory and on disc. CENTER_CROP
		        	// is applied only once a bitmap has loaded, which is why holder is final: the
		        	// anonymous listener has to reach it.
		        	if (location!=null&&location.getImages()!=null&&location.getImages().size()>0) {
		        		ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
		        		imageLoader.displayImage(location.getImages().get(0), holder.background, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build(), new SimpleImageLoadingListener() {  
		        			@Override  
		        			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        				holder.background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		        			}  
		        		});
		        	}
		            break;
		        case VIEW_TYPE_NAME_ROW:
		        	NameViewHolder nameHolder;
		        	if (convertView == null || convertView.getTag() == null){
		        		convertView = inflater
								.inflate(R.layout.location_page_name_row, parent, false);
		        		nameHolder = new NameViewHolder();
		        		nameHolder.name = (TextView) convertView.findViewById(R.id.location_page_name);
		        	}else{ 
		        		nameHolder = (NameViewHolder) convertView.getTag(); 
		        	}
		        	nameHolder.name.setText(location.getTitle());
		        	
		        	break;
		        case VIEW_TYPE_ACTION_ROW:		        	
		        	final int dataType=rows.get(position);
		        	ContactViewHolder contactHolder;
		        	if (convertView == null||convertView.getTag() == null){
		        		convertView = inflater
								.inflate(R.layout.listing_page_action_row, parent, false);
		        		contactHolder = new ContactViewHolder();
		        		contactHolder.contact=(TextView) convertView.findViewById(R.id.listing_action_item);
		        	}else{ 
		        		contactHolder = (ContactViewHolder) convertView.getTag(); 
		        	}
		        	
		        	switch(dataType) {
		        		case ROW_TYPE_PHONE:	  
		        			contactHolder.contact.setText(location.getPhone());
		        			contactHolder.contact.setOnClickListener(new View.OnClickListener() {
	                            @Override
	                            public void onClick(View view) {
	                            	// ACTION_DIAL opens the dialer with the number filled in and
	                            	// leaves placing the call to the user.
	                            	Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+location.getPhone()));      
	                            	startActivity(phoneIntent);
	                            }
	                        });
		        			break;	
		        		case ROW_TYPE_EMAIL:	  
		        			contactHolder.contact.setText(location.getEmail());
		        			contactHolder.contact.setOnClickListener(new View.OnClickListener() {
	                            @Override
	                            public void onClick(View view) {
	                            	// MailTo.parse pulls the recipient out of the mailto URI. The
	                            	// recipient goes into EXTRA_EMAIL as a one-element array, as
	                            	// that extra expects, and the subject is added only when a
	                            	// recipient was found and the location has one.
	                            	MailTo mt = MailTo.parse("mailto:"+location.getEmail());
	                            	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	                            	
	                            	emailIntent.setType("text/plain");
	                            	if(mt.getTo() != null){
	                            		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
	                            		
	                            		//see if we need a subject
	                            		if(location.getEmailSubject() != null){
	                            			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  location.getEmailSubject());
	                            		}
	                            	}
	                            	
	                            	startActivity(emailIntent);
	                            }
	                        });
		        			break;	
		        		case ROW_TYPE_ADDRESS:	  
		        			contactHolder.contact.setText(location.getDisplayAddress());
		        			contactHolder.contact.setOnClickListener(new View.OnClickListener() {
	                            @Override
	                            public void onClick(View view) {
	                            	Intent directionsIntent = new Intent(android.content.Intent.ACTION_VIEW);
	                            	// buildFormattedAddress has put '+' in place of spaces; those
	                            	// and its commas are kept, any other special character is
	                            	// encoded.
	                            	directionsIntent.setData(Uri.parse("http://maps.google.com/maps?q="+Uri.encode(location.getFormattedAddress(), "+,")));
                                    startActivity(directionsIntent);                               	
	                            }
	                        });
		        			break;	
		        	}
		        	
		        	break;
		        case VIEW_TYPE_TEXT_ROW:
		        	final int textType=rows.get(position);
		        	TextViewHolder textHolder;
		        	if (convertView == null||convertView.getTag() == null){
		        		convertView = inflater
								.inflate(R.layout.location_page_text_row, parent, false);
		        		textHolder = new TextViewHolder();
		        		textHolder.itemText=(TextView) convertView.findViewById(R.id.location_page_text);
		        		textHolder.textDivider=convertView.findViewById(R.id.location_text_divider);
		        	}else{ 
		        		textHolder = (TextViewHolder) convertView.getTag(); 
		        	}
		        	// hide the divider under the last row
		        	if (position==rows.size()-1) {
		        		textHolder.textDivider.setVisibility(View.GONE);
		        	}
		        	else {
		        		textHolder.textDivider.setVisibility(View.VISIBLE);
		        	}
		        	
		        	switch (textType) {
		        		case ROW_TYPE_HOURS:	  
		        			textHolder.itemText.setText(location.getLocationHours());
		        			break;	
		        		case ROW_TYPE_DESCRIPTION:
		        			textHolder.itemText.setText(location.getLocationDescription());
		        			break;	
		        	}
		        	
		            break;
		    }
		    return convertView;
		}
}
	

	/**
	 * Holders keep the views found in each row layout, one holder type per view type.
	 */
	private static class TextViewHolder {
  		TextView itemText;
  		View textDivider;
	}
	
	private static class ContactViewHolder {
  		TextView contact;
	}
	
	private static class NameViewHolder {
  		TextView name;
	}
	
	private static class ImageViewHolder {
        ImageView background;
	}
	
}
