package com.renbera.modules.locations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renbera.cwc_877.R;

import java.util.ArrayList;

/**
 * One row per location (title and display address), backed by the activity's own list.
 */
public class LocationListArrayAdapter extends ArrayAdapter<Location> {

	private LayoutInflater inflater;

	/**
	 * The int is not a layout (the caller passes the list's view id), so getView inflates the row.
	 */
	public LocationListArrayAdapter(Context context, int resource, ArrayList<Location> locations) {
		// ArrayAdapter keeps this very list, so changes to it show after notifyDataSetChanged; the
		// int is only used by the getView overridden below.
		super(context, resource, locations);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both of its texts are set again below.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.location_list_item, parent, false);
		}
		Location location = getItem(position);
		((TextView) convertView.findViewById(R.id.location_item_title)).setText(location.getTitle());
		((TextView) convertView.findViewById(R.id.location_item_address)).setText(location.getDisplayAddress());
		return convertView;
	}
}
