/*
 * Host set-up, in stubs/, for running the app under Robolectric: replaces Robolectric's
 * TabHost.TabSpec shadow, so that the real TabSpec keeps the indicator and content it is given.
 */
package es.lorroto.publibike.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
