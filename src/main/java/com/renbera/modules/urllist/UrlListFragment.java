/*
 * Lists the titles from a ParcelableUrlList and opens the tapped entry in WebviewActivity, passing
 * its link and title as extras. The fragment's arguments are used when they exist, and the
 * activity's intent extras otherwise; when neither holds a list, the list is empty.
 */
package com.renbera.modules.urllist;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renbera.cwc_877.R;
import com.renbera.general.ParcelableUrlList;
import com.renbera.general.api.Url;
import com.renbera.modules.webview.WebviewActivity;

import java.util.ArrayList;

/**
 * Lists a feature's page URLs by title; a tap opens that URL in the web view. The list comes from
 * the fragment's arguments or, without them, from the hosting activity's intent.
 */
public class UrlListFragment extends Fragment {
	public static final String URL_LIST = "com.renbera.modules.urllist.list";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.url_list_fragment, container, false);
		// Any arguments bundle wins, even one without URL_LIST, and in that case the intent is not
		// consulted.
		Bundle bundle = getArguments() != null ? getArguments() : getActivity().getIntent().getExtras();
		ParcelableUrlList list = bundle != null ? (ParcelableUrlList) bundle.getParcelable(URL_LIST) : null;
		// urls is final so the click listener can index it. Titles are added in the same order, so
		// row position p maps to urls.get(p).
		final ArrayList<Url> urls = list != null ? list.getUrls() : new ArrayList<Url>();

		ArrayList<String> titles = new ArrayList<String>();
		for(Url url : urls) {
			titles.add(url.getUrlTitle());
		}
		ListView listView = (ListView) view.findViewById(R.id.url_list);
		// Each row inflates url_list_item and puts the title into its url_list_title view.
		listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.url_list_item, R.id.url_list_title, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The intent carries only the link and the title of the tapped entry.
				Intent intent = new Intent(getContext(), WebviewActivity.class);
				intent.putExtra(WebviewActivity.CONFIG_URI, urls.get(position).getUrlLink());
				intent.putExtra(WebviewActivity.CONFIG_TITLE, urls.get(position).getUrlTitle());
				startActivity(intent);
			}
		});
		return view;
	}
}
