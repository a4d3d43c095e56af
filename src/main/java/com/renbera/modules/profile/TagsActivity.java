/*
 * Shows the current app's tags for one end user as a multiple-choice list and saves the whole
 * selection each time a row is tapped. onCreate sets the title and the list, then runs a TagsTask
 * with no selection to load the tags. Each tap joins the ids of the checked rows with commas and
 * runs a TagsTask that posts them. Every successful answer replaces the list with the server's
 * tags. tagIds holds the ids in the same order as the adapter's titles, so one row position
 * indexes both.
 */
package com.renbera.modules.profile;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.modules.appsearch.AppObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's tags (interests) for the end user in the extra, each with its selected state. A tap
 * toggles a tag and saves the whole selection.
 */
public class TagsActivity extends A3BannerNotificationActivity {
    /**
     * Intent extra key for the end user id, which becomes a path segment of the tags URL.
     */
    public static final String TAGS_END_USER_ID = "com.renbera.modules.profile.tags.endUserId";

    /**
     * Row i of the list is tagIds.get(i); onPostExecute rebuilds this list and the adapter
     * together so the two stay aligned.
     */
    private ArrayList<String> tagIds = new ArrayList<>();
    private ArrayAdapter<String> tagsAdapter;
    private ListView tagsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags_activity);

        // Used unless the home info has a non-empty tags title; the same text goes to the header
        // view and the activity title.
        String tagsTitle = "My Interests";
        HomeInfo homeInfo = ConfigurationManager.getInstance(this).getHomeInfo();
        if (homeInfo != null && homeInfo.getTags_title() != null
                && !homeInfo.getTags_title().equalsIgnoreCase("")) {
            tagsTitle = homeInfo.getTags_title();
        }
        ((TextView) findViewById(R.id.feature_title)).setText(tagsTitle);
        setTitle(tagsTitle);

        // The adapter starts empty, so no rows exist until the first TagsTask answers.
        tagsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice,
                new ArrayList<String>());
        tagsList = (ListView) findViewById(R.id.tags_list);
        tagsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        tagsList.setAdapter(tagsAdapter);
        // The list has already toggled the tapped row, so its checked rows are the new selection.
        tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StringBuilder selected = new StringBuilder();
                // Only positions below tagIds' size are read. With ids [a, b, c] and rows 0 and 2
                // checked, the selection is "a,c". With nothing checked it is "", which is still
                // posted because only null means "no selection".
                SparseBooleanArray checked = tagsList.getCheckedItemPositions();
                for (int i = 0; i < tagIds.size(); i++) {
                    if (checked.get(i)) {
                        selected.append(selected.length() > 0 ? "," : "").append(tagIds.get(i));
                    }
                }
                // The position goes along so a failed save can undo this tap.
                new TagsTask(selected.toString(), position).execute();
            }
        });

        // A null selection makes a plain read with no body, and -1 marks that there is no tapped
        // row to revert.
        new TagsTask(null, -1).execute();
    }

    /**
     * Gets the tags, or with a selection posts it; either way the server answers with every tag
     * and its selected state, which the list then shows.
     */
    private class TagsTask extends AsyncTask<String, Void, JSONArray> {
        String url;
        String selection;
        int tappedPosition;

        TagsTask(String selection, int tappedPosition) {
            this.selection = selection;
            this.tappedPosition = tappedPosition;
            AppObject currentApp = ((ApplicationHandler) getApplicationContext()).getCurrentApp();
            // The URL is built once, on the main thread, as base URL +
            // "api/users/{appId}/{endUserId}/tags".
            url = CommonUtilities.getBaseUrl(context) + "api/users/" + currentApp.getAppId() + "/"
                    + getIntent().getStringExtra(TAGS_END_USER_ID) + "/tags";
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            try {
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Writing a body to an HTTP URLConnection sends the request as a POST; without a
                // selection it stays a GET.
                if (selection != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    // Form body such as "tags=a%2Cc", since URL encoding turns the comma into %2C.
                    out.write(("tags=" + URLEncoder.encode(selection, "UTF-8")).getBytes("UTF-8"));
                    out.close();
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                // The answer must be a JSON object whose "tags" array holds objects with id, title
                // and selected.
                return new JSONObject(sb.toString()).getJSONArray("tags");
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
            } catch (JSONException e) {
                CommonUtilities.logException(context, e);
            }
            // Null stands for any I/O or JSON failure; onPostExecute then reverts the tap and
            // shows the dialog.
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray tags) {
            if (tags == null) {
                // A failed save puts the tapped row back as the server still has it.
                if (tappedPosition >= 0) {
                    // The list toggled the row when it was tapped, so flipping it once more
                    // restores its state from before the tap.
                    tagsList.setItemChecked(tappedPosition, !tagsList.isItemChecked(tappedPosition));
                }
                // No dialog is shown while the activity is finishing.
                if (!isFinishing()) {
                    new AlertDialog.Builder(context)
                            .setMessage("We're having trouble connecting. Please try again later.")
                            .setCancelable(true)
                            .show();
                }
                return;
            }
            // The ids, the titles and the list's checked set are all cleared first, so checks from
            // the old rows cannot carry over to the new ones.
            tagIds.clear();
            tagsAdapter.clear();
            tagsList.clearChoices();
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.optJSONObject(i);
                tagIds.add(tag.optString("id"));
                tagsAdapter.add(tag.optString("title"));
                // A missing "selected" reads as false; a missing id or title becomes "".
                tagsList.setItemChecked(i, tag.optBoolean("selected"));
            }
        }
    }
}
