/*
 * Stand-in, in stubs/, for Google's GCM client library (com.google.android.gcm), which no
 * registry serves; written from the app's callers. Google's push service is not rebuilt:
 * register makes a registration id here and hands it to the app's GCMIntentService by an
 * intent, as Google's service would; unregister likewise.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Every device can take pushes here.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The app must define its C2D_MESSAGE permission, as GCM asks.
	 */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (Exception e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/**
	 * The stored registration id, or "" before registration.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context, REGISTRATION);
		intent.putExtra("registration_id", senderIds[0] + ":" + UUID.randomUUID());
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = serviceIntent(context, REGISTRATION);
		intent.putExtra("unregistered", context.getPackageName());
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static Intent serviceIntent(Context context, String action) {
		return new Intent(action).setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
