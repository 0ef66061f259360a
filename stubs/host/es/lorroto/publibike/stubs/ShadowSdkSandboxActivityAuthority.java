/*
 * Host set-up, in stubs/, for running the app under Robolectric: at sdk 35 starting an activity
 * through a LocalActivityManager asks this class, which fails off a device; no intent of this
 * app is an SDK sandbox activity.
 */
package es.lorroto.publibike.stubs;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
