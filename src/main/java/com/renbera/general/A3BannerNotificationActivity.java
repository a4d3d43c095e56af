package com.renbera.general;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.renbera.cwc_877.R;

/**
 * Base of the module screens: the module title and header image that the opening Intent carries.
 */
public class A3BannerNotificationActivity extends AppCompatActivity {

	/**
	 * Intent extra keys. AppSupport.pairModuleIntent always sets the title and sets the header
	 * only when the module has one.
	 */
	public static final String MODULE_TITLE = "com.aware3.module.title";
	public static final String MODULE_HEADER = "com.aware3.module.header";

	protected Context context;
	protected boolean menuHidden;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	/**
	 * Shows the module title extra in the layout's feature_title, when the layout has one.
	 */
	protected void setTitle() {
		// Null when the current layout has no feature_title.
		TextView titleView = (TextView) findViewById(R.id.feature_title);
		String title = getIntent().getStringExtra(MODULE_TITLE);
		if(titleView != null && title != null) {
			titleView.setText(title);
		}
		// The window title is set even when the layout has no feature_title.
		if(title != null) {
			setTitle(title);
		}
	}

	/**
	 * Shows the header image extra in the layout's header_image, when both are there.
	 */
	protected void setHeaderImage() {
		ImageView headerView = (ImageView) findViewById(R.id.header_image);
		String header = getIntent().getStringExtra(MODULE_HEADER);
		// A missing or empty header leaves the view as the layout set it.
		if(headerView != null && header != null && !header.isEmpty()) {
			headerView.setVisibility(View.VISIBLE);
			// Cached in memory and on disc, with no placeholder while the image loads.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build();
			CommonUtilities.getImageLoader(this).displayImage(header, headerView, options);
		}
	}
}
