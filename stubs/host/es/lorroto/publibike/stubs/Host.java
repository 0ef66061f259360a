/*
 * Host set-up, in stubs/: what a phone and its network give the app, for runs under Robolectric.
 * Starts the local server and points the app's server addresses at it, lets the main looper and
 * the app's background tasks run, runs the services that the app starts and binds the location
 * service, which Robolectric only records.
 */
package es.lorroto.publibike.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.helper.Utils;
import es.lorroto.publibike.services.ServiceGPSListener;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class Host {

	public static LocalServer startServer() throws IOException {
		LocalServer server = LocalServer.start();
		String url = server.url();
		Helper.TERMINALS_URL = url + "/backend/terminals";
		Helper.RESELLERS_URL = url + "/backend/resellers";
		Helper.GROUPS_URL = url + "/backend/groups";
		Helper.IMAGE_URL = url + "/backend/images/";
		Helper.DEFAULT_IMAGE_URL = url + "/backend/images/default.png";
		Helper.AB_COUNTER_URL = url + "/backend/counter/ab";
		Helper.ROUTE_COUNTER_URL = url + "/backend/counter/route";
		Helper.ROUTE_URL = url + "/directions/json?sensor=false&mode=bicycling";
		Helper.GEOCODE_URL = url + "/geocode/json?sensor=false&address=";
		Utils.POSTAUTO_GCM_REGISTER_URL = url + "/cpns/register";
		Utils.POSTAUTO_GCM_UNREGISTER_URL = url + "/cpns/unregister";
		return server;
	}

	/**
	 * Runs the main looper and the background tasks until both are idle.
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 3; i++) {
			main.idle();
			quiet = (pool.getCompletedTaskCount() == pool.getTaskCount() && main.isIdle()) ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	/**
	 * Runs each intent service that the app has started, as the system would, until its work is
	 * done. (Bound services are recorded there too; bindLocationService runs the app's one.)
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (!IntentService.class.isAssignableFrom(cls))
				continue;
			Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			settle();
		}
	}

	/**
	 * Makes the location service the one that the app binds.
	 */
	public static ServiceGPSListener bindLocationService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceGPSListener service = Robolectric.setupService(ServiceGPSListener.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceGPSListener.class), service.onBind(null));
		return service;
	}
}
