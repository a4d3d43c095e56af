/*
 * Wraps a list of Url so it can travel in an Intent extra or Bundle. writeToParcel and CREATOR
 * must stay in step: first a count, then the title and link of each entry, in order.
 */
package com.renbera.general;

import android.os.Parcel;
import android.os.Parcelable;

import com.renbera.general.api.Url;

import java.util.ArrayList;

/**
 * A feature's page URLs, handed to the URL list in an Intent or a Bundle.
 */
public class ParcelableUrlList implements Parcelable {

	private ArrayList<Url> urls;

	public ParcelableUrlList(ArrayList<Url> urls) {
		this.urls = urls;
	}

	public ArrayList<Url> getUrls() {
		return urls;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count comes first so createFromParcel knows how many title-and-link pairs to read.
		dest.writeInt(urls.size());
		for(Url url : urls) {
			dest.writeString(url.getUrlTitle());
			dest.writeString(url.getUrlLink());
		}
	}

	public static final Creator<ParcelableUrlList> CREATOR = new Creator<ParcelableUrlList>() {
		@Override
		public ParcelableUrlList createFromParcel(Parcel in) {
			ArrayList<Url> urls = new ArrayList<Url>();
			int size = in.readInt();
			// Reads exactly as many pairs as were written, title before link, matching
			// writeToParcel; any change to one side must be mirrored in the other.
			for(int i = 0; i < size; i++) {
				Url url = new Url();
				url.setUrlTitle(in.readString());
				url.setUrlLink(in.readString());
				urls.add(url);
			}
			return new ParcelableUrlList(urls);
		}

		@Override
		public ParcelableUrlList[] newArray(int size) {
			return new ParcelableUrlList[size];
		}
	};
}
