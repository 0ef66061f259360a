/*
 * Stand-in, in stubs/, for the maker's camera and compass AR engine, written from the app's
 * callers. The camera is a device and is not rebuilt: this view shows a plain dark ground where
 * the camera picture would be.
 */
package com.lorroto.ar.engine.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AREngineCameraView extends View {
	public AREngineCameraView(Context context) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
	}

	public void closeCamera() {
		setBackgroundColor(Color.BLACK);
	}
}
