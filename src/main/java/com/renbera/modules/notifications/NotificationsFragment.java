/*
 * Shows the user's push notifications, fetched from a server and filtered by read and deleted
 * state kept in two SharedPreferences string sets. onCreateView wires the list, swipe-to-delete,
 * pull-to-refresh and the read-all and delete-all buttons, then starts NotificationRetriever. That
 * AsyncTask downloads JSON on a background thread, drops ids found in the deleted set, counts
 * unread items, and on the UI thread swaps the new list into the adapter and updates the badge.
 * The fragment's list, the adapter's notifications field and unreadCount are shared state, so
 * every change repoints the adapter at the fragment's list and notifies it. Marking and deleting
 * write straight to preferences, so they still hold after the next retrieval.
 */
package com.renbera.modules.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.cwc_877.R;
import com.renbera.general.AppSupport;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.MyModule;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.notifications.model.Notification;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    /**
     * Progress dialog opened by retrieveNotifications and dismissed in
     * NotificationRetriever.onPostExecute.
     */
    ProgressDialog dialog;
    RecyclerView notificatonList;
    /**
     * setBadge does nothing with the badge while this is null.
     */
    public TextView notificationsBadge;
    private RelativeLayout noMessageView;
    private RelativeLayout inboxView;
    private NotificationAdapter notificationAdapter;
    private ArrayList<Notification> notifications;
    private SwipeRefreshLayout refresher;
    /**
     * Unread items in the current list. It is recounted on each retrieval, decremented when an id
     * is first marked read, and reset to zero by delete-all.
     */
    private int unreadCount;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute to choose
     * between refreshing the list and showing an alert.
     */
    public boolean timedOut = false;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.notifications_fragment, container, false);

        inboxView = view.findViewById(R.id.notifications_view);
        noMessageView = view.findViewById(R.id.empty_inbox_view);

        // Starts empty so the adapter has a valid zero-length list before the first retrieval
        // finishes.
        notifications = new ArrayList<>();

        notificatonList = view.findViewById(R.id.notifications_table);
        // A span count of 1 lays the rows out in a single column.
        notificatonList.setLayoutManager(new GridLayoutManager(getContext(), 1));
        notificationAdapter = new NotificationAdapter(getContext(), notifications);
        notificatonList.setAdapter(notificationAdapter);

        unreadCount = 0;

        refresher = view.findViewById(R.id.notification_refresh);
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until onPostExecute clears it.
                refresher.setRefreshing(true);
                retrieveNotifications();
            }
        });

        // No drag directions (0) and swipes either way, so a swipe in either direction deletes.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false means drag reordering never moves an item.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                Notification notification = notifications.get(position);
                // deleteMessage also marks the item read. The row is removed only when its id was
                // newly added to the deleted set.
                boolean updated = deleteMessage(notification);
                if( updated ) {
                    notifications.remove(position);
                    // Keeps the adapter reading the same list object the fragment edits.
                    notificationAdapter.notifications = notifications;
                    notificationAdapter.notifyItemRemoved(position);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The red fill and the default item translation from super are applied only while
                // swiping.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    Paint p = new Paint();
                    p.setColor(Color.parseColor("#FF1B14"));
                    // A right swipe fills from the left edge to dX. A left swipe fills from
                    // right+dX to the right edge, so with right=1080 and dX=-200 the red band
                    // spans 880 to 1080.
                    if (dX > 0) {
                        c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);
                    } else {
                        c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), p);
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(notificatonList);

        Button readAllButton = view.findViewById(R.id.notifications_read_all);
        readAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAllAsRead();
            }
        });

        Button deleteAllButton = view.findViewById(R.id.notifications_delete_all);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Avoids showing a dialog on an activity that is finishing.
                if( !getActivity().isFinishing() ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Are you sure you wish to delete all messages?");
                    // Cancelable, so back or tapping outside dismisses it just like Cancel.
                    builder.setCancelable(true);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            markAllAsDeleted();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Loads the list each time the view is created.
        retrieveNotifications();

        return view;
    }

    private void retrieveNotifications() {

        // With no profile, endUserId stays null and the request URL leaves out the user segment.
        EndUser profile = ((ApplicationHandler) getContext().getApplicationContext()).getProfile();
        String endUserId = null;
        if( profile != null ) {
            endUserId = profile.getEndUserId();
        }

        // Indeterminate and not cancelable. onPostExecute dismisses it.
        dialog = ProgressDialog.show(getContext(), "", "Loading...", true, false);

        NotificationRetriever retriever = new NotificationRetriever(endUserId, getContext());
        retriever.execute();

    }

    /**
     * Marks every item through markedMessageAsRead, which saves preferences and refreshes the
     * badge once per item. It then clears the app-wide unread flag and redraws so the unread dots
     * disappear.
     */
    private void markAllAsRead() {

        for(Notification notification:notifications){
            markedMessageAsRead(notification);
        }
        ((ApplicationHandler) getContext().getApplicationContext()).setHasUnreadNotifications(false);

        notificationAdapter.notifyDataSetChanged();

    }

    /**
     * Returns true only when the id was not yet in the read set. In that case it decrements
     * unreadCount, clears the item's unread flag and saves the set. Example: with the set {"a"},
     * marking "b" stores {"a","b"}, takes the count from 3 to 2 and returns true; marking "b"
     * again returns false with no change. setBadge runs either way.
     */
    private boolean markedMessageAsRead( Notification notification ) {

        boolean updated = false;
        SharedPreferences sharedPref = getActivity().getSharedPreferences(ApplicationHandler.NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // getStringSet returns null until a set has been stored, so a fresh HashSet is used
        // instead.
        Set<String> readMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, null);
        if( readMessages == null ) {
            readMessages = new HashSet<>();
        }

        if( !readMessages.contains(notification.getNotificationId() )) {
            unreadCount--;
            notification.setUnreadMessage(false);
            readMessages.add(notification.getNotificationId());
            // clear() erases every key in this preference file before the set is written back, so
            // the file holds only the read set. commit() writes synchronously.
            editor.clear();
            editor.putStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, readMessages);
            editor.commit();
            updated = true;
        }

        setBadge();

        return updated;

    }

    /**
     * Each deleteMessage call also marks the item read. Afterward the count is zeroed and the list
     * is replaced by an empty one, so setBadge hides the badge and shows the empty-inbox view.
     */
    private void markAllAsDeleted() {

        for(Notification notification:notifications){
            deleteMessage(notification);
        }
        unreadCount = 0;
        ApplicationHandler applicationHandler = ((ApplicationHandler) getContext().getApplicationContext());
        applicationHandler.setHasUnreadNotifications(false);
        // A new list is assigned to both the fragment and the adapter so they keep sharing one
        // object.
        notifications = new ArrayList<>();
        notificationAdapter.notifications = notifications;
        notificationAdapter.notifyDataSetChanged();

        setBadge();

    }

    /**
     * Marks the item read first so the read set and unreadCount stay consistent, then adds its id
     * to the deleted set in a separate preference file. Returns true only for a newly added id.
     * Retrieval skips every id in this set.
     */
    private boolean deleteMessage( Notification notification ) {

        boolean updated = false;
        markedMessageAsRead(notification);
        SharedPreferences sharedPref = getActivity().getSharedPreferences(ApplicationHandler.NOTIFICATION_DELETED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> deletedMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_DELETED_MESSAGES, null);
        if( deletedMessages == null ) {
            deletedMessages = new HashSet<>();
        }

        if( !deletedMessages.contains(notification.getNotificationId() )) {
            deletedMessages.add(notification.getNotificationId());
            editor.clear();
            editor.putStringSet(ApplicationHandler.NOTIFICATION_DELETED_MESSAGES, deletedMessages);
            editor.commit();
            updated = true;
        }

        return updated;

    }

    /**
     * The badge shows a number only for a positive count. Zero or less hides it. The inbox and
     * empty-inbox views are switched on list size alone.
     */
    private void setBadge(){
        // set the badge for the unread count
        if( notificationsBadge != null ) {
            if (unreadCount > 0) {
                notificationsBadge.setText(Integer.toString(unreadCount));
                notificationsBadge.setVisibility(View.VISIBLE);
            } else {
                notificationsBadge.setVisibility(View.INVISIBLE);
            }
        }


        if( notifications.size() > 0 ) {
            inboxView.setVisibility(View.VISIBLE);
            noMessageView.setVisibility(View.GONE);
        } else {
            inboxView.setVisibility(View.GONE);
            noMessageView.setVisibility(View.VISIBLE);
        }



    }

    /**
     * Binds each Notification to a row. The fragment reassigns the notifications field whenever it
     * replaces its list.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.CustomViewHolder> {

        ArrayList<Notification> notifications;
        Context context;

        NotificationAdapter(Context context, ArrayList<Notification> items) {
            this.notifications = items;
            this.context = context;
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated without a parent.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_layout, null);
            CustomViewHolder viewHolder = new CustomViewHolder(view);
            return viewHolder;

        }

        @Override
        public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {

            final Notification item = notifications.get(position);
            customViewHolder.message.setText(item.getMessage());
            customViewHolder.date.setText(formatScheduledDate(item.getScheduledDate()));

            // The arrow appears only when a module id exists, matching the View button offered in
            // the tap dialog.
            if( item.getModuleId() != null ) {
                customViewHolder.arrow.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.arrow.setVisibility(View.GONE);
            }

            // Reset to visible before hiding, because recycled holders keep the visibility from
            // their previous item.
            customViewHolder.unreadIndicator.setVisibility(View.VISIBLE);
            if( !item.getUnreadMessage() ) {
                customViewHolder.unreadIndicator.setVisibility(View.GONE);
            }


            customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // mark this message as read
                    boolean updated = markedMessageAsRead(item);
                    // Redraws only when the read state actually changed.
                    if( updated ) {
                        notificationAdapter.notifyDataSetChanged();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(item.getMessage());
                    builder.setCancelable(true);
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    // Tapping View looks up the module and pairs an intent. If either step returns
                    // null, nothing starts.
                    if( item.getModuleId() != null ) {
                        builder.setPositiveButton("View", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                MyModule module = ConfigurationManager.getInstance(context).getSingleModule(item.getModuleId());
                                if( module != null ) {
                                    // Relies on the adapter's context being an Activity.
                                    Intent moduleIntent = AppSupport.pairModuleIntent(module, (Activity) context);
                                    if (moduleIntent != null) {
                                        startActivity(moduleIntent);
                                    }
                                }

                            }
                        });
                    }
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        /**
         * Parses a 24-hour pattern and reformats it with a two-digit year and
         * an AM/PM marker. Unparseable input is logged and shown as an empty string.
         */
        private String formatScheduledDate(String scheduled) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd H:mm:ss", Locale.US);
            // Parsing and formatting both use the default time zone, so the displayed time is not
            // shifted.
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(dateFormatter.parse(scheduled));
            } catch (ParseException e) {
                CommonUtilities.logException( context, e );
                return "";
            }
            // Month without padding, two-digit day and year, 12-hour clock. A parsed hour of 13
            // prints as 1 with the PM marker.
            dateFormatter = new SimpleDateFormat("M/dd/yy, h:mm aa", Locale.US);
            return dateFormatter.format(cal.getTime());
        }

        /**
         * Looks up the four child views once per inflated row so binding does not search again.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {

            TextView message;
            TextView date;
            LinearLayout arrow;
            View unreadIndicator;

            CustomViewHolder(View view) {
                super(view);
                this.message = view.findViewById(R.id.notification_item_text);
                this.date = view.findViewById(R.id.notification_item_time);
                this.arrow = view.findViewById(R.id.notification_arrow);
                this.unreadIndicator = view.findViewById(R.id.notification_item_unread);
            }
        }
    }

    /**
     * The String params are ignored. doInBackground returns the raw response body, or null if none
     * was read, and leaves the parsed list in retrievedNotifications.
     */
    private class NotificationRetriever extends AsyncTask<String, Void, String> {

        URL url;
        ArrayList<Notification> retrievedNotifications;
        Context context;

        /**
         * Builds baseUrl + "api/push/retrieve/" + appId, adding "/" + endUserId when a user is
         * known. On MalformedURLException the error is logged and both url and context stay unset.
         */
        NotificationRetriever(String endUserId, Context context) {

            try {

                String baseUrl = CommonUtilities.getBaseUrl(context);
                AppObject currentApp = ((ApplicationHandler) context.getApplicationContext()).getCurrentApp();
                String endPoint = baseUrl + "api/push/retrieve/" + currentApp.getAppId();
                if( endUserId != null ) {
                    endPoint += "/" + endUserId;
                }
                this.url = new URL(endPoint);
                this.context = context;

            } catch (MalformedURLException exc) {
                CommonUtilities.logException( context, exc );
            }

        }

        @Override
        protected String doInBackground(String... params) {

            // Reset on each run because the flag lives on the fragment, not the task.
            timedOut = false;

            String result = null;
            BufferedReader reader = null;
            String line;
            StringBuilder sb;
            InputStream in;
            URLConnection urlConnection;
            // Milliseconds, used for both the connect and the read timeout.
            int timeout = 10000;

            try {
                urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                in = new BufferedInputStream(urlConnection.getInputStream());

                try {

                    String DEFAULT_ENCODING = "UTF-8";
                    int BUFFER_SIZE = 8;

                    // Decodes the stream as UTF-8 through a reader buffer of 8 characters.
                    reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), BUFFER_SIZE);
                    sb = new StringBuilder();

                    // readLine strips line endings, so "\n" is added back. JSON parsing ignores
                    // the extra whitespace.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    result = sb.toString();

                } catch (IOException exc) {
                    CommonUtilities.logException( context, exc );
                } finally {
                    // An IOException thrown by close goes to the outer handler, where it is
                    // logged.
                    in.close();
                }

            } catch (SocketTimeoutException time_out) {
                timedOut = true;
            } catch (Exception exc) {
                CommonUtilities.logException( context, exc );
            }

            // Parsing runs only when a body was read. unreadCount is recounted from zero on this
            // background thread.
            if (result != null) {
                // run through the JSON response, creating a list of notifications corresponding to the content.
                ArrayList<Notification> notifications = new ArrayList<>();
                unreadCount = 0;
                try {

                    JSONObject responseData = new JSONObject(result);
                    // A response without "items" produces an empty list, which replaces the
                    // current one.
                    if( responseData.has("items") ) {

                        JSONArray items = responseData.getJSONArray("items");
                        for (int index = 0; index < items.length(); index++) {
                            JSONObject item = items.getJSONObject(index);
                            Notification notification = new Notification();
                            notification.buildFromJson(item);

                            SharedPreferences sharedPref = context.getSharedPreferences(ApplicationHandler.NOTIFICATION_DELETED_PREF, Context.MODE_PRIVATE);
                            Set<String> deletedMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_DELETED_MESSAGES, null);

                            SharedPreferences unreadPref = context.getSharedPreferences(ApplicationHandler.NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE);
                            Set<String> readMessages = unreadPref.getStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, null);

                            // found means the id is in the deleted set. Such items are neither
                            // listed nor counted.
                            boolean found = false; // assume we want to keep unless it's in our list
                            if( deletedMessages != null ) {
                                found = deletedMessages.contains(notification.getNotificationId());
                            }

                            // Example: with deleted {"x"}, read {"y"} and items x, y, z, the list
                            // becomes y (read) and z (unread), with unreadCount 1. When no read
                            // set exists, every kept item counts as unread.
                            notification.setUnreadMessage(true);
                            if (!found) {
                                if( readMessages != null ) {
                                    if (readMessages.contains(notification.getNotificationId())) {
                                        notification.setUnreadMessage(false);
                                    } else {
                                        notification.setUnreadMessage(true);
                                        unreadCount++;
                                    }
                                } else {
                                    unreadCount++;
                                }
                                notifications.add(notification);
                            }

                        }
                    }

                } catch (JSONException je) {
                    // Items parsed before a bad entry are kept, because the list is still assigned
                    // below.
                    CommonUtilities.logException( context, je );
                }

                // Stays null when no body was read, so onPostExecute keeps the current list.
                retrievedNotifications = notifications;
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so views can be touched from here.
            super.onPostExecute(result);

            if( dialog.isShowing() ) {
                dialog.dismiss();
            }

            if (refresher.isRefreshing()) {
                refresher.setRefreshing(false);
            }

            // The list and badge are refreshed only if the request did not time out. On a timeout
            // an alert is shown instead, unless the fragment has left its activity or the activity
            // is finishing.
            if( !timedOut ) {

                // keep the current list when the request failed without a timeout
                if (retrievedNotifications != null) {
                    notifications = retrievedNotifications;
                    notificationAdapter.notifications = retrievedNotifications;
                    notificationAdapter.notifyDataSetChanged();
                }

                // Runs even when nothing was retrieved, so the badge and the inbox/empty views
                // match the current count and list.
                setBadge();

            } else if( getActivity() != null && !getActivity().isFinishing() ) {
                // Uses the task's context, which was stored in the constructor.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("We're having trouble connecting. Please try again later.");
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }

        }
    }

}
