/*
 * Fills one inbox entry from its JSON object through buildFromJson, then exposes the fields. The
 * unread flag does not come from the JSON and is set separately by callers.
 */
package com.renbera.modules.notifications.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pushed message of the inbox, as listed by api/push/retrieve: id, message, scheduled_date
 * ("yyyy-MM-dd H:mm:ss") and, when the push names a module, module_id.
 */
public class Notification {

    private String notificationId;
    private String message;
    private String scheduledDate;
    private String moduleId;
    /**
     * The flag is false on a new object, and buildFromJson never changes it.
     */
    private boolean unreadMessage;

    public void buildFromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when id, message or scheduled_date is missing, leaving
        // any field read before it set. A numeric id 42 becomes "42".
        notificationId = json.getString("id");
        message = json.getString("message");
        scheduledDate = json.getString("scheduled_date");
        // A module_id that is missing or JSON null leaves moduleId null, so callers test for null
        // to mean the push names no module.
        if( json.has("module_id") && !json.isNull("module_id") ) {
            moduleId = json.getString("module_id");
        }
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getMessage() {
        return message;
    }

    public String getScheduledDate() {
        return scheduledDate;
    }

    public String getModuleId() {
        return moduleId;
    }

    public boolean getUnreadMessage() {
        return unreadMessage;
    }

    public void setUnreadMessage(boolean unreadMessage) {
        this.unreadMessage = unreadMessage;
    }
}
