/*
 * Stand-in, in stubs/, for Google's GCM client library (com.google.android.gcm), which no
 * registry serves; written from the app's callers. Turns the intents that GCMRegistrar (or a
 * push) sends into onRegistered, onUnregistered, onError and onMessage calls.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.REGISTRATION.equals(action)) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(context, error);
			} else if (intent.hasExtra("unregistered")) {
				String old = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, old);
			} else {
				String regId = intent.getStringExtra("registration_id");
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
		} else if (GCMRegistrar.RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
