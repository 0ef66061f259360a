/*
 * Host set-up, in stubs/, for running the app under Robolectric: replaces Robolectric's
 * ActivityGroup shadow, which only records, so that the real ActivityGroup runs its screens.
 */
package es.lorroto.publibike.stubs;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowRealActivity {
}
