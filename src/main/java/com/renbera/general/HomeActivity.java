/*
 * Builds a full app's home screen from the modules ConfigurationManager already holds, so a
 * configuration must be fetched before this activity starts. onCreate uses the layouts held in
 * homeLayout and moduleLayout, fills a ModuleAdapter with the modules and opens a tapped module
 * through openModule. Each onResume starts an EndUserRetriever, which replaces the profile held by
 * ApplicationHandler with a new EndUser for this device.
 */
package com.renbera.general;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.cwc_877.R;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.modules.appsearch.AppObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Home of a full app ("tile" and "tile-full" layout styles): the configured modules as tiles, each
 * opening through AppSupport.pairModuleIntent. A push message forwarded by Main is shown first.
 */
public class HomeActivity extends AppCompatActivity {

	/**
	 * Read in onCreate, so a subclass must change these in its constructor, as
	 * HomeHorizontalActivity does.
	 */
	protected int homeLayout = R.layout.home_activity;
	protected int moduleLayout = R.layout.home_tile_item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(homeLayout);

		// The app name header is filled only when an app is current; otherwise the layout's own
		// text stays.
		AppObject app = ((ApplicationHandler) getApplication()).getCurrentApp();
		if(app != null) {
			((TextView) findViewById(R.id.home_title)).setText(app.getAppName());
		}

		final ModuleAdapter adapter = new ModuleAdapter(this);
		// ArrayAdapter.addAll copies the modules into the adapter, so modules fetched later do not
		// appear until the activity is created again.
		adapter.addAll(ConfigurationManager.getInstance(this).getModules());
		// Cast to AbsListView so the layout may hold either a list or a grid.
		AbsListView moduleList = (AbsListView) findViewById(R.id.home_module_list);
		moduleList.setAdapter(adapter);
		moduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openModule(adapter.getItem(position));
			}
		});

		// A null savedInstanceState means a fresh start, so the push message is not shown again
		// after a configuration change.
		if(savedInstanceState == null && getIntent().hasExtra("com.renbera.push_message_text")) {
			// When the "moduleID" extra is absent, the id is null and the dialog offers only
			// Close.
			showPushMessage(getIntent().getStringExtra("com.renbera.push_message_text"), getIntent().getStringExtra("moduleID"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The profile module reads the profile the application holds, so it is fetched here as
		// the listing home does.
		new EndUserRetriever(new ActivityMonitor(this).getIdentifier(), this).execute();
	}

	private void openModule(MyModule module) {
		// A null module or a type AppSupport does not know opens nothing.
		Intent moduleIntent = module == null ? null : AppSupport.pairModuleIntent(module, this);
		if(moduleIntent != null) {
			startActivity(moduleIntent);
		}
	}

	/**
	 * The forwarded message with "View" into its module, when the module is configured.
	 */
	private void showPushMessage(String message, String moduleId) {
		// Null when no id was sent or the id is not in the current configuration.
		final MyModule module = moduleId == null ? null : ConfigurationManager.getInstance(this).getSingleModule(moduleId);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// "View" is offered only when the module was found.
		if(module != null) {
			builder.setPositiveButton("View", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					openModule(module);
				}
			});
		}
		builder.create().show();
	}

	private class ModuleAdapter extends ArrayAdapter<MyModule> {

		ModuleAdapter(Context context) {
			// moduleLayout is passed as the item resource, but getView inflates the rows itself.
			super(context, moduleLayout);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// Only inflated when no recycled row is offered; a recycled row is reused as is.
				convertView = LayoutInflater.from(getContext()).inflate(moduleLayout, parent, false);
			}
			MyModule module = getItem(position);
			((TextView) convertView.findViewById(R.id.home_module_title)).setText(module.getTitle());
			ImageView icon = (ImageView) convertView.findViewById(R.id.home_module_icon);
			// Clears the image so a recycled row does not keep the previous module's icon while
			// loading, or when this module has none.
			icon.setImageDrawable(null);
			// MyModule gives null when the configuration had no "icon".
			if(module.getIcon() != null) {
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build();
				CommonUtilities.getImageLoader(getContext()).displayImage(module.getIcon(), icon, options);
			}
			return convertView;
		}
	}

	/**
	 * Fetches the end user for the device identifier; the application's profile is replaced even
	 * when the request fails, as in ListingHomeActivity.
	 */
	private class EndUserRetriever extends AsyncTask<String, Void, String> {
		/**
		 * Stays null when there is no current app or it has no id.
		 */
		String url;
		String identifier;
		Context context;
		EndUser retrievedEndUser;

		EndUserRetriever(String identifier, Context c) {
			context = c;
			this.identifier = identifier;
			AppObject currentApp = ((ApplicationHandler) context.getApplicationContext()).getCurrentApp();
			if(currentApp != null && currentApp.getAppId() != null) {
				// For example, identifier d1, app 7 and key abc give the base URL followed by
				// "api/user/identifier/d1?app_id=7&api_key=abc".
				url = CommonUtilities.getBaseUrl(context) + "api/user/identifier/" + identifier + "?app_id=" + currentApp.getAppId() +
						"&api_key=" + currentApp.getApiKey();
			}
		}

		@Override
		protected String doInBackground(String... strings) {
			// Stays null after any failure, whether connecting, reading or building the URL.
			String result = null;
			try {
				URLConnection connection = new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(connection.getInputStream()), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				result = sb.toString();
			} catch (Exception ex) {
				CommonUtilities.logException(context, ex);
			}
			// An EndUser is created in every case, holding at least the device id;
			// populateFromJson runs only when a body arrived.
			retrievedEndUser = new EndUser();
			retrievedEndUser.setDeviceId(identifier);
			if(result != null) {
				retrievedEndUser.populateFromJson(result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			// Runs on the main thread and marks the profile as retrieved whatever the request's
			// outcome.
			super.onPostExecute(s);
			((ApplicationHandler) context.getApplicationContext()).setProfile(retrievedEndUser);
			((ApplicationHandler) context.getApplicationContext()).setProfileRetrieved(true);
		}
	}
}
