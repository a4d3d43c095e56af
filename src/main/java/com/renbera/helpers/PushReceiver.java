package com.renbera.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renbera.general.ApplicationHandler;

/**
 * Takes the push service's broadcasts: REGISTRATION stores the registration id it carries for the
 * current app, RECEIVE posts the message (text, id and optional module id) as an A3Notification.
 */
public class PushReceiver extends BroadcastReceiver {

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			// A registration broadcast without an id leaves the stored registration as it was.
			if(registrationId != null) {
				((ApplicationHandler) context.getApplicationContext()).storeGcmRegistration(registrationId);
			}
		} else if(RECEIVE.equals(intent.getAction())) {
			String message = intent.getStringExtra("message");
			String messageId = intent.getStringExtra("message_id");
			String moduleId = intent.getStringExtra("module_id");
			// A push without message text posts nothing.
			if(message == null) {
				return;
			}
			// An empty module id counts as none and uses the constructor without a module id.
			if(moduleId != null && !moduleId.isEmpty()) {
				new A3Notification(context, message, messageId, moduleId);
			} else {
				new A3Notification(context, message, messageId);
			}
		}
	}
}
