/*
 * Parses one entry of the configuration's modules array in the constructor, which
 * ConfigurationManager calls once per entry, and exposes the fields read-only. A missing id, type
 * or title reads as an empty string. The URL and image fields fall back to null, and AppSupport
 * and HomeActivity test for null before using them. page_urls becomes a list of Url, empty when
 * the array is absent.
 */
package com.renbera.general;

import com.renbera.general.api.Url;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One module of a full app's configuration.
 */
public class MyModule {

	private String moduleId;
	private String type;
	private String title;
	private String icon;
	private String headerImage;
	private String url;
	private String configUrl;
	private String refreshUrl;
	private ArrayList<Url> pageUrls = new ArrayList<Url>();

	public MyModule(JSONObject module) {
		moduleId = module.optString("id");
		type = module.optString("type");
		title = module.optString("title");
		// The null fallback makes a missing key read as null rather than "", which is what callers
		// test.
		icon = module.optString("icon", null);
		headerImage = module.optString("header_image", null);
		url = module.optString("url", null);
		configUrl = module.optString("config_url", null);
		refreshUrl = module.optString("refresh_url", null);
		JSONArray urls = module.optJSONArray("page_urls");
		// The null test in the condition makes a missing page_urls array leave the list empty.
		for(int i = 0; urls != null && i < urls.length(); i++) {
			Url pageUrl = new Url();
			// An entry missing "title" or "url" gets an empty string for that part.
			pageUrl.setUrlTitle(urls.optJSONObject(i).optString("title"));
			pageUrl.setUrlLink(urls.optJSONObject(i).optString("url"));
			pageUrls.add(pageUrl);
		}
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public String getHeaderImage() {
		return headerImage;
	}

	public String getUrl() {
		return url;
	}

	public String getConfigUrl() {
		return configUrl;
	}

	public String getRefreshUrl() {
		return refreshUrl;
	}

	public ArrayList<Url> getPageUrls() {
		return pageUrls;
	}
}
