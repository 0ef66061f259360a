/*
 * Host set-up, in stubs/, for running the app under Robolectric: replaces Robolectric's TabHost
 * shadow, which only records tabs, so that the real TabHost shows them and starts their screens.
 */
package es.lorroto.publibike.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
