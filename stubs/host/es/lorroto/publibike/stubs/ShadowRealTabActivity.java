/*
 * Host set-up, in stubs/, for running the app under Robolectric: replaces Robolectric's
 * TabActivity shadow, which only records tabs, so that the real TabActivity starts them.
 */
package es.lorroto.publibike.stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowRealActivityGroup {
}
