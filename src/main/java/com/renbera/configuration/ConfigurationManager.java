/*
 * Keeps one process-wide copy of the app configuration and refreshes it over HTTP. getInstance
 * creates the single instance from the application context on the first call. fetchConfiguration
 * starts a ConfigurationRetriever, which builds the request URL from the current app's id and key
 * and downloads and parses the JSON off the main thread. On the main thread it then replaces
 * homeInfo and modules before reporting to the completion. Before any successful fetch,
 * getHomeInfo returns null and getModules an empty list.
 */
package com.renbera.configuration;

import android.content.Context;
import android.os.AsyncTask;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.Main;
import com.renbera.general.MyModule;
import com.renbera.modules.appsearch.AppObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches and keeps the current full app's configuration: its home info and modules.
 */
public class ConfigurationManager {

	/**
	 * The single instance, created on first use under the class lock taken by the synchronized
	 * getInstance.
	 */
	private static ConfigurationManager instance;

	private Context context;
	private HomeInfo homeInfo;
	private ArrayList<MyModule> modules = new ArrayList<MyModule>();

	private ConfigurationManager(Context context) {
		// The application context is kept rather than the caller's, since the instance lives for
		// the whole process; the retriever also casts it to ApplicationHandler.
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first caller's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized ConfigurationManager getInstance(Context context) {
		if(instance == null) {
			instance = new ConfigurationManager(context);
		}
		return instance;
	}

	public HomeInfo getHomeInfo() {
		return homeInfo;
	}

	/**
	 * Setting null forgets the whole configuration, modules included.
	 */
	public void setHomeInfo(HomeInfo homeInfo) {
		this.homeInfo = homeInfo;
		if(homeInfo == null) {
			// A new list is assigned rather than clearing the old one, so a list a caller already
			// got from getModules keeps its entries.
			modules = new ArrayList<MyModule>();
		}
	}

	public ArrayList<MyModule> getModules() {
		return modules;
	}

	/**
	 * Linear search that returns the first module whose id matches; a null or unknown id gives
	 * null.
	 */
	public MyModule getSingleModule(String moduleId) {
		for(MyModule module : modules) {
			if(module.getModuleId().equals(moduleId)) {
				return module;
			}
		}
		return null;
	}

	/**
	 * Fetches the current app's configuration; a failed fetch keeps what is stored.
	 */
	public void fetchConfiguration(ConfigurationFetchCompletion completion) {
		// Each call starts a separate task, and the URL is fixed when the task is built, from the
		// app that is current at that moment.
		new ConfigurationRetriever(completion).execute();
	}

	private class ConfigurationRetriever extends AsyncTask<String, Void, JSONObject> {

		ConfigurationFetchCompletion completion;
		String url;

		ConfigurationRetriever(ConfigurationFetchCompletion completion) {
			this.completion = completion;
			// Needs a current app in ApplicationHandler; its id and key go into the query string.
			AppObject app = ((ApplicationHandler) context).getCurrentApp();
			// For example, with app id 7 and key abc the URL is the base URL followed by
			// "api/v1/configuration?app_id=7&api_key=abc".
			url = CommonUtilities.getBaseUrl(context) + "api/v1/configuration?app_id=" + app.getAppId() + "&api_key=" + app.getApiKey();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// The same 10-second limit applies to connecting and to each read; a timeout surfaces
			// as an IOException and ends as a failed fetch.
			final int TIMEOUT_MILLISECONDS = 10000;
			try {
				URLConnection con = new URL(url).openConnection();
				con.setConnectTimeout(TIMEOUT_MILLISECONDS);
				con.setReadTimeout(TIMEOUT_MILLISECONDS);
				InputStream in = new BufferedInputStream(con.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are rejoined with "\n"; JSON parsing does not depend on the original
					// line breaks.
					builder.append(line).append("\n");
				}
				// Gives null when the body has no "configuration" object, and onPostExecute treats
				// that the same as a download or parse error.
				return new JSONObject(builder.toString()).optJSONObject("configuration");
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			} catch (JSONException e) {
				CommonUtilities.logException(context, e);
			}
			// Reached only after a logged IOException or JSONException.
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject configuration) {
			// Called first on both outcomes, with Main.DIALOG_INTERNET_LOADING, before the success
			// or failure callback.
			completion.configurationFetchPresentDialog(Main.DIALOG_INTERNET_LOADING);
			if(configuration == null) {
				completion.configurationFetchFailed();
				// Returning here leaves the stored homeInfo and modules exactly as they were.
				return;
			}
			homeInfo = new HomeInfo(configuration);
			ArrayList<MyModule> fetched = new ArrayList<MyModule>();
			JSONArray moduleArray = configuration.optJSONArray("modules");
			// A missing "modules" array leaves the list empty; the null test in the loop condition
			// guards this.
			for(int i = 0; moduleArray != null && i < moduleArray.length(); i++) {
				fetched.add(new MyModule(moduleArray.optJSONObject(i)));
			}
			// The list is built apart and swapped in with one assignment, so readers see either
			// the old modules or the new ones, never a partial list.
			modules = fetched;
			completion.configurationFetchSuccessful();
		}
	}
}
