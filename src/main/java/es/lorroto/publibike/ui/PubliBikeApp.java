/*
 * Application subclass whose onCreate only calls the platform's implementation.
 */
package es.lorroto.publibike.ui;

import android.app.Application;

public class PubliBikeApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
