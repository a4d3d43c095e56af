/*
 * Builds and posts a status-bar notification that opens Main with the message details as Intent
 * extras; constructing an A3Notification posts it at once. Both constructors first run init, which
 * stores the inputs, fetches the NotificationManager, takes the app name as title, stamps the time
 * and registers the channel on Android 8+. The three-argument constructor then calls messageOnly;
 * the four-argument one stores the module id and calls messageAndModule, which adds that id as an
 * extra. Both post with notification id 0, so a new notification replaces the one still shown.
 */
package com.renbera.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renbera.cwc_877.R;
import com.renbera.general.Main;

public class A3Notification {
	
	/**
	 * Extra keys put on the Intent that opens Main; whatever reads the extras must use these same
	 * strings.
	 */
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String NOTIFICATION_MESSAGE = "notification_message";
	public static final String NOTIFICATION_START = "notification_start";
	public static final String NOTIFICATION_END = "notification_end";
	public static final String NOTIFICATION_MODULE_ID = "notification_module_id";
	
	private NotificationManager notificationManager;
    private Context context;
    private String message;
    private String message_id;
    private String module_id;
    /**
     * Taken once in init, so the shown time is construction time, not the moment notify runs.
     */
    private long when;
    private String title;
    private static int ICON = R.drawable.app_icon;
    /**
     * Channel id shared by the channel created in init and by setChannelId in both builders; the
     * two must match or Android 8+ drops the notification.
     */
    private static final String CHANNEL_ID = "push_messages";

    public A3Notification(Context context, String message, String message_id) 
    { 
         init(context, message, message_id);
         messageOnly();    
    } 

    
    public A3Notification(Context context, String message, String message_id, String module_id) 
    { 
         init(context, message, message_id);
         this.module_id = module_id;
         messageAndModule();
    } 
    private void init(Context context, String message, String message_id) 
    {        
         this.context = context;
         this.message = message;
         this.message_id = message_id;
         
         // Every later step uses this manager, so init must run before messageOnly or
         // messageAndModule.
         notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
         title =  this.context.getString(R.string.app_name);
         when = System.currentTimeMillis();
         // Android 8+ drops a notification that has no channel.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              // Runs on every construction; creating a channel whose id already exists is allowed
              // by the platform, so repeats do not fail.
              notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
         }
    } 

    private void messageOnly() 
    { 
         Intent notificationIntent = (new Intent()).setClass(context, Main.class);
         // CLEAR_TOP with SINGLE_TOP brings an existing Main to the top of the task and hands it
         // the new Intent, instead of stacking another copy.
         notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         // A unique action makes each Intent differ under Intent.filterEquals, so
         // PendingIntent.getActivity with request code 0 creates a new PendingIntent
         // instead of returning an earlier one with old extras.
         notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
         notificationIntent.putExtra(NOTIFICATION_ID, message_id);
         notificationIntent.putExtra(NOTIFICATION_MESSAGE, message);
         // FLAG_IMMUTABLE fixes the extras set above when the PendingIntent is made, so they must
         // all be in place before this call.
         PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

         Notification.Builder builder = new Notification.Builder(context);
         builder.setWhen(when);
         // Auto-cancel removes the notification once it is tapped.
         builder.setAutoCancel(true);
         builder.setTicker(message);
         builder.setContentTitle(title);
         builder.setContentText(message);
         builder.setSmallIcon(ICON);
         builder.setContentIntent(pendingIntent);
         builder.setOngoing(false);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              builder.setChannelId(CHANNEL_ID);
         }

         // Id 0 with no tag: each post replaces the previous notification from this class rather
         // than adding another.
         notificationManager.notify(0, builder.build());   
    } 
    
    private void messageAndModule() 
    { 
         Intent notificationIntent = (new Intent()).setClass(context, Main.class);
         notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         // Same extras as messageOnly plus the module id, so the opened screen can tell the two
         // kinds apart by whether NOTIFICATION_MODULE_ID is present.
         notificationIntent.putExtra(NOTIFICATION_ID, message_id);
         notificationIntent.putExtra(NOTIFICATION_MESSAGE, message);
         notificationIntent.putExtra(NOTIFICATION_MODULE_ID, module_id);
         // Set after the extras but before getActivity, which is all that matters: the action only
         // has to be on the Intent when the PendingIntent is looked up.
         notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
         PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

         Notification.Builder builder = new Notification.Builder(context);
         builder.setWhen(when);
         builder.setAutoCancel(true);
         builder.setTicker(message);
         builder.setContentTitle(title);
         builder.setContentText(message);
         builder.setSmallIcon(ICON);
         builder.setContentIntent(pendingIntent);
         builder.setOngoing(false);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              builder.setChannelId(CHANNEL_ID);
         }

         // Shares id 0 with messageOnly, so a module notification and a plain one replace each
         // other.
         notificationManager.notify(0, builder.build()); 
    } 

}
