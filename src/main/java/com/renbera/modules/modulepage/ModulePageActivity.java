/*
 * Downloads a JSON list of page strings and shows each as a ModulePageWebView in a swipeable
 * ViewPager with a circle page indicator. onCreate sets the title from an intent extra and starts
 * CampaignInfoRetriever, which reads the "result" object's "items" array in the background. Its
 * onPostExecute shows a connection alert if the fetch timed out, then always calls setupPages with
 * whatever was parsed, possibly nothing. setupPages builds every page view once into modulePages,
 * and ModulePagerAdapter serves those same instances by position.
 */
package com.renbera.modules.modulepage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.modules.modulepage.childViews.ModulePageWebView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModulePageActivity extends A3BannerNotificationActivity {

	public final static String MODULE_PAGE_CONFIG_URL = "com.renbera.modules.modulepage.configurl";
	
	/**
	 * Set by the background task and read in onPostExecute; reset at the start of each fetch.
	 */
	private boolean timedOut = false;
	private ProgressDialog dialog;
	/**
	 * Holds every page view; the adapter attaches and detaches these same instances and never
	 * creates new ones.
	 */
	private ArrayList<ModulePageWebView> modulePages;
	
	 CirclePageIndicator pageIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.module_page_activity);
		modulePages = new ArrayList<ModulePageWebView>();
		Bundle thisBundle = this.getIntent().getExtras();
		TextView moduleTitle = (TextView) this.findViewById(R.id.feature_title);
		moduleTitle.setText(thisBundle.getString("com.aware3.module.title"));
		CampaignInfoRetriever retriever = new CampaignInfoRetriever(thisBundle.getString(MODULE_PAGE_CONFIG_URL));
		retriever.execute();
	}
	
	private void setupPages(ArrayList<String> pagesList) {
		
		// One view per page string, in server order, so list position equals pager position.
		for (String page : pagesList) {
			ModulePageWebView newPage = new ModulePageWebView(context, page);
			modulePages.add(newPage);
		}
		
		ViewPager pager = (ViewPager) this.findViewById(R.id.module_pager);
		pager.setAdapter(new ModulePagerAdapter(this));


		//Listener shared by the pager and the page indicator
		final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            // All three callbacks are empty, so registering this listener on the pager and the
            // indicator changes no behaviour.
            @Override
            public void onPageScrolled(int position, float positionOffset,
                            int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

		};
		pager.setOnClickListener(null);
		pager.setOnPageChangeListener(pageChangeListener);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.module_page_indicator);
        pageIndicator.setViewPager(pager);
        pageIndicator.setOnPageChangeListener(pageChangeListener);
        
        // The indicator is hidden only for a single page; with zero pages it stays visible.
        if (pagesList.size() == 1) {
        	pageIndicator.setVisibility(View.GONE);
        }
	}
	
	
	private class ModulePagerAdapter extends PagerAdapter {

		 Context context;
		 
		 ModulePagerAdapter(Context context) {
		        this.context = context;
		    }
		 
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			 
			 // The parent check avoids adding a view that is still attached, which addView rejects
			 // with an IllegalStateException.
			 final ModulePageWebView view = modulePages.get(position);
		     if(view.getParent() == null){
		     container.addView(view);
		     }
		     return view;
			
		}


		@Override
		public int getCount() {
			return modulePages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
		    // Identity comparison works because instantiateItem returns the view itself as the
		    // key.
		    return view == object;
		}
		  
		@Override
        public int getItemPosition(Object object) {
               // Reporting POSITION_NONE makes the pager treat every item as removed after a data
               // change and instantiate it again.
               return PagerAdapter.POSITION_NONE;
        }
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached; it stays in modulePages so instantiateItem can re-add it.
			container.removeView((View) object);
		}
		
	}

	
	/**
	 * Single-use task: the parsed strings are passed through campaignPages, not through the unused
	 * return value.
	 */
	private class CampaignInfoRetriever extends AsyncTask<String, Void, String> {
		
		URL url;
		ArrayList<String> campaignPages = new ArrayList<String>();

		CampaignInfoRetriever(String configUrl) {
			try {
				url = new URL(configUrl);
			} catch (MalformedURLException e) {
				CommonUtilities.logException(context, e);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			ModulePageActivity.this.timedOut = false;
			final int TIMEOUT_MILLISECONDS = 10000;
			String response = null;
			try {
				URLConnection con = url.openConnection();
				con.setConnectTimeout(TIMEOUT_MILLISECONDS);
				con.setReadTimeout(TIMEOUT_MILLISECONDS);
				InputStream in = new BufferedInputStream( con.getInputStream() );
				try {
					final String DEFAULT_ENCODING = "UTF-8";
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
			        StringBuilder builder = new StringBuilder();
			        String line = null;
			        while ((line = reader.readLine()) != null) {
			            builder.append(line).append("\n");
			        }
			        response = builder.toString();
				} catch (IOException e) {
					CommonUtilities.logException(context, e);
				} finally {
					in.close();
				}
			} catch (SocketTimeoutException ste) {
				// A timeout yields zero pages and the connection alert.
				ModulePageActivity.this.timedOut = true;
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			}
			if (response != null) {
				try {
					JSONObject rawJson = new JSONObject(response);
					JSONObject result = rawJson.getJSONObject("result");
					if (result != null) {
						JSONArray items = result.getJSONArray("items");
						for (int i = 0; i < items.length(); i++) {
							// Each item is read as a string, and each string becomes one page.
							String page = items.getString(i);
							campaignPages.add(page);
						}
					}
				} catch (JSONException e) {
					CommonUtilities.logException(context, e);
				}
			}
			return null;
		}

		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The alert does not stop page setup, so a timeout still builds the pager, with zero
            // pages.
            if (timedOut) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ModulePageActivity.this);
                builder.setMessage("We're having trouble connecting. Please try again later.");
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }
            setupPages(campaignPages);
		}
	
	}
}
