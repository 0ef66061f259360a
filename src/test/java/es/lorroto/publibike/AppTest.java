package es.lorroto.publibike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.helper.Utils;
import es.lorroto.publibike.services.ServiceGPSListener;
import es.lorroto.publibike.stubs.Host;
import es.lorroto.publibike.stubs.LocalServer;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Search;
import es.lorroto.publibike.ui.TabGroup;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as its host does, against the local server; the app's singletons start afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected LocalServer server;
	protected ServiceGPSListener locationService;
	protected PubliBike app;

	@Before
	public void startServer() throws Exception {
		ReflectionHelpers.setStaticField(Helper.class, "INSTANCE", null);
		ReflectionHelpers.setStaticField(Utils.class, "INSTANCE", null);
		Utils.GCM_REGISTRATIONID = "";
		Search.terminals = null;
		Search.groups = null;
		server = Host.startServer();
		locationService = Host.bindLocationService();
	}

	@After
	public void stopServer() throws Exception {
		Host.settle();
		server.stop();
	}

	/** Switches to the tab, as a tap on it does, and lets its screen load. */
	protected void showTab(int tab) throws Exception {
		app.getTabHost().setCurrentTab(tab);
		Host.settle();
	}

	protected static ShadowActivity shadow(Activity activity) {
		return Shadow.extract(activity);
	}

	/** The last intent of the given action that the app has started a service with, or null. */
	protected static Intent startedService(String action) {
		Intent intent, found = null;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	/** Launches the app and lets the splash pass, on the given tab. */
	protected PubliBike start(int tab) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PubliBike.class).putExtra("start_tab", tab);
		app = Robolectric.buildActivity(PubliBike.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Host.settle();
		return app;
	}

	/** The screen shown in the current tab (inside its TabGroup, if it has one). */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T screen() {
		Activity a = app.getCurrentActivity();
		return (T) (a instanceof TabGroup ? ((TabGroup) a).getCurrentActivity() : a);
	}

	protected void click(View v) throws Exception {
		v.performClick();
		Host.settle();
	}

	protected static void tap(View v, float x, float y) throws Exception {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Host.settle();
	}

	/** The row of the list whose tv_title shows the title, or null. */
	protected static View row(ViewGroup list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = list.getChildAt(i).findViewById(R.id.tv_title);
			if (tv != null && title.contentEquals(tv.getText()))
				return list.getChildAt(i);
		}
		return null;
	}

	protected static Location location(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		l.setAccuracy(5);
		return l;
	}
}
