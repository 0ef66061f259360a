/*
 * Exercises push. Starting the main tab registers with GCM and with the CPNS server, which records
 * the registration id under a device id that the app keeps in preferences; unregistering empties
 * the server and clears the id. A failed server call turns the notification setting off and shows
 * a toast. A received message, whether sent as a service start or as a broadcast, becomes a
 * notification with the message's msg_id as its id, and tapping it opens the news tab.
 * Host.runStartedServices or Host.settle follows each trigger, since started services and
 * background work run only when these are called.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import es.lorroto.publibike.helper.Utils;
import es.lorroto.publibike.stubs.Host;
import es.lorroto.publibike.ui.GCMIntentService;
import es.lorroto.publibike.ui.PubliBike;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 15: registration with the CPNS server, its failure, unregistration, and a push message. */
public class PushTest extends AppTest {
	/**
	 * msg_id 7 becomes the notification id read back below; replacing "7" with "8" touches only
	 * msg_id, so the second message gets a notification of its own.
	 */
	static final String MESSAGE = "{\"msg_id\":7,\"title\":\"New station\",\"message\":\"Opened today\",\"sound\":\"default\"}";

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	Notification notification(int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void registrationReachesTheServerAndUnregistrationLeavesIt() throws Exception {
		start(PubliBike.TAB_MAIN);
		Host.runStartedServices();
		String regId = GCMRegistrar.getRegistrationId(context);
		assertFalse(regId.isEmpty());
		assertEquals(regId, Utils.GCM_REGISTRATIONID);
		assertEquals(regId, server.devices().get(prefs.getString("CPNSUserId", null)));

		Utils.getUtils().unregisterDevice(context);
		Host.runStartedServices();
		assertTrue(server.devices().isEmpty());
		assertEquals("", GCMRegistrar.getRegistrationId(context));
	}

	@Test
	public void aFailedRegistrationTurnsNotificationsOff() throws Exception {
		// This path does not exist on the local server, so the POST gets a 404 and registration
		// fails.
		Utils.POSTAUTO_GCM_REGISTER_URL = server.url() + "/cpns/missing";
		start(PubliBike.TAB_MAIN);
		Host.runStartedServices();
		assertFalse(prefs.getBoolean("allow_notifications", true));
		assertEquals("no response", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMessageBecomesANotificationThatOpensTheNewsTab() throws Exception {
		context.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(context, GCMIntentService.class).putExtra("title", MESSAGE));
		Host.runStartedServices();
		Notification n = notification(7);
		assertEquals("New station", shadowOf(n).getContentTitle());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PubliBike.class.getName(), open.getComponent().getClassName());
		assertEquals(PubliBike.TAB_NEWS, open.getIntExtra("start_tab", -1));

		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", MESSAGE.replace("7", "8")));
		Host.settle();
		assertEquals("New station", shadowOf(notification(8)).getContentText());
	}
}
