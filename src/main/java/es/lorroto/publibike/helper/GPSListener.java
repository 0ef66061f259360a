package es.lorroto.publibike.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.webkit.WebView;

import es.lorroto.publibike.services.ServiceGPSListener;

/**
 * Binds the location service for a web view's page and passes Start, Stop and the current
 * location on to it; a Start before the binding is done takes effect once it is.
 */
public class GPSListener implements ServiceConnection {
	ServiceGPSListener service;
	boolean started;

	public GPSListener(Context ctx, WebView webview) {
		Context app = ctx.getApplicationContext();
		app.bindService(new Intent(app, ServiceGPSListener.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = ((ServiceGPSListener.LocalBinder) binder).getService();
		if (started)
			service.Start();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	public void Start() {
		started = true;
		if (service != null)
			service.Start();
	}

	public void Stop() {
		started = false;
		if (service != null)
			service.Stop();
	}

	public Location getCurrentLocation() {
		return (service != null) ? service.getCurrentLocation() : null;
	}
}
