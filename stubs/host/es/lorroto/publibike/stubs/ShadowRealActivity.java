/*
 * Host set-up, in stubs/, for running the app under Robolectric: Robolectric's Activity shadow
 * answers getParent from its own field, so activities that a LocalActivityManager starts (the
 * tabs and TabGroup screens) would see no parent; this one answers the real parent, as a phone.
 */
package es.lorroto.publibike.stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowRealActivity extends ShadowActivity {

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}
}
