/*
 * Host set-up, in stubs/, for running the app under Robolectric: Robolectric's Activity shadow
 * answers getParent from its own field, so activities that a LocalActivityManager starts (the
 * tabs and TabGroup screens) would see no parent, and it makes managed dialogs with
 * onCreateDialog(id) alone; this one answers the real parent and lets the real Activity manage
 * its dialogs (onCreateDialog(id, args), as TabGroup has), as on a phone.
 */
package es.lorroto.publibike.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowRealActivity extends ShadowActivity {

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	protected void showDialog(int id) {
		reflector(Dialogs.class, realActivity).showDialog(id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Dialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Dialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Dialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Dialogs {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
