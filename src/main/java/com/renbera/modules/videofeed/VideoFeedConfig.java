package com.renbera.modules.videofeed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video player config of a module: the external URIs it lists and whether dates are hidden.
 * A fresh one shows dates.
 */
public class VideoFeedConfig {
  private ArrayList<String> externalURIs = new ArrayList<String>();
  private boolean hideDates = false;

  public void setExternalURIArrayWithJson(JSONObject playerConfig) throws JSONException {
    hideDates = playerConfig.optBoolean("hide_dates", false);

    externalURIs = new ArrayList<String>();
    JSONArray uris = playerConfig.optJSONArray("external_uris");
    if (uris != null) {
      for (int i = 0; i < uris.length(); i++) {
        externalURIs.add(uris.getString(i));
      }
    }
  }

  public boolean isHideDates() {
    return hideDates;
  }
}
