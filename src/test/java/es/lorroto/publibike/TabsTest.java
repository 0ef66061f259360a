/*
 * Checks tab navigation. Back returns through the tabs in the order they were visited, ending on
 * the map. Tapping the tab already shown pops a station screen back to the search list. The menu
 * item starts the preferences activity.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import es.lorroto.publibike.classes.Terminal;
import es.lorroto.publibike.ui.Map;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.Preferences;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Search;
import es.lorroto.publibike.ui.Station;
import es.lorroto.publibike.ui.TabGroup;

import org.junit.Test;

/** Job 2: Back walks the visited tabs; tapping the current tab resets it; menu -> Preferences. */
public class TabsTest extends AppTest {

	@Test
	public void backWalksTheVisitedTabs() throws Exception {
		start(PubliBike.TAB_MAIN);
		showTab(PubliBike.TAB_SEARCH);
		showTab(PubliBike.TAB_NEWS);

		screen().onBackPressed();
		assertEquals(PubliBike.TAB_SEARCH, app.getTabHost().getCurrentTab());
		screen().onBackPressed();
		assertEquals(PubliBike.TAB_MAIN, app.getTabHost().getCurrentTab());
		assertTrue(screen() instanceof Map);
	}

	@Test
	public void tappingTheCurrentTabResetsItAndTheMenuOpensPreferences() throws Exception {
		start(PubliBike.TAB_SEARCH);
		Search search = screen();
		// Search.terminals is static and already holds the loaded stations, so a station is
		// fetched by id without going through the list.
		Terminal t = Search.terminals.getTerminal("1");
		((TabGroup) app.getCurrentActivity()).replaceContentView("station", new android.content.Intent(search, Station.class).putExtra("terminalid", t.terminalid));
		assertTrue(screen() instanceof Station);

		View tab = app.getTabWidget().getChildTabViewAt(PubliBike.TAB_SEARCH);
		// A touch-up on the current tab's own view is what triggers the reset.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(screen() instanceof Search);

		shadow(app).clickMenuItem(R.id.menu_text);
		assertEquals(Preferences.class.getName(), shadow(app).getNextStartedActivity().getComponent().getClassName());
	}
}
