/*
 * Static helpers shared by the screens and background tasks: the backend base URL from resources,
 * a shared image loader started on first use, and error logging.
 */
package com.renbera.general;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renbera.cwc_877.R;

public class CommonUtilities {

	private static final String TAG = "CommonUtilities";

	/**
	 * The backend's address from the base_url setting; it ends with "/".
	 */
	public static String getBaseUrl(Context context) {
		return context.getString(R.string.base_url);
	}

	public static ImageLoader getImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader is initialised only once, with default settings and the application context;
		// later calls reuse it as it is.
		if(!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return imageLoader;
	}

	public static void logException(Context context, Exception e) {
		// The log message is the context's string form, and the exception is attached for its
		// stack trace.
		Log.e(TAG, String.valueOf(context), e);
	}
}
