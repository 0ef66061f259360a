/*
 * Checks start-up. The splash screen stays past three seconds, then hides, and five tabs appear
 * with the map first, and a push registration service is started. When start_tab names a tab it
 * opens first, and with notifications off no registration is started.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import es.lorroto.publibike.ui.Map;
import es.lorroto.publibike.ui.News;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the splash, then the five tabs; start_tab; registration for push. */
public class StartTest extends AppTest {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	@Test
	public void splashThenFiveTabsOnTheMapAndRegistersForPush() throws Exception {
		PubliBike app = Robolectric.buildActivity(PubliBike.class).setup().get();
		// idleFor advances the main looper's clock and runs only tasks due by then, so the splash
		// ends between 3 and 4 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, app.findViewById(R.id.rl_splashscreen).getVisibility());
		assertEquals(0, app.getTabWidget().getTabCount());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, app.findViewById(R.id.rl_splashscreen).getVisibility());
		assertEquals(5, app.getTabWidget().getTabCount());
		// Kept in app so that screen() reads this activity.
		this.app = app;
		assertTrue(screen() instanceof Map);

		assertNotNull(startedService(REGISTRATION));
	}

	@Test
	public void startTabPicksTheFirstTabAndNotificationsOffDoNotRegister() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("allow_notifications", false).commit();
		start(PubliBike.TAB_NEWS);
		assertEquals(PubliBike.TAB_NEWS, app.getTabHost().getCurrentTab());
		assertTrue(screen() instanceof News);
		assertNull(startedService(REGISTRATION));
	}
}
