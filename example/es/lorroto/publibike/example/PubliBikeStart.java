/*
 * Runs the whole app once on the JVM with native graphics, using the same helpers the tests use,
 * then prints each tab's title and renders the window into a PNG file.
 */
package es.lorroto.publibike.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import es.lorroto.publibike.stubs.Host;
import es.lorroto.publibike.stubs.LocalServer;
import es.lorroto.publibike.ui.PubliBike;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: the local server in place of the app's servers, ui/PubliBike
 * launched under Robolectric, the splash let pass; prints the tabs and saves a screenshot of the
 * window to target/publibike.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PubliBikeStart {

	@Test
	public void start() throws Exception {
		LocalServer server = Host.startServer();
		Host.bindLocationService();
		PubliBike app = Robolectric.buildActivity(PubliBike.class).setup().get();
		Host.runStartedServices();
		// Advances the main looper's clock by four seconds, so delayed messages posted during
		// launch, such as the splash's, run before the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Host.settle();

		TabWidget tabs = app.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			// The tab whose index equals the tab host's current tab gets the " (shown)" mark.
			System.out.println("tab " + i + ": " + label.getText() + (i == app.getTabHost().getCurrentTab() ? " (shown)" : ""));
		}

		View window = app.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
		// size is zero.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/publibike.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/publibike.png");
		server.stop();
	}
}
