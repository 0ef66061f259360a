/*
 * Tests the two web tabs. The news tab loads NEWS_URL and exposes a JavaScript bridge named
 * android, which reads app strings, keeps a news count, shows toasts, opens the browser and
 * reports the last position as JSON. The info tab loads INFO_URL in the app language. Mail links
 * become a send intent and outside links open another app while the page stays; links on the info
 * site load in the web view.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;

import es.lorroto.publibike.helper.JavaScriptInterface;
import es.lorroto.publibike.stubs.Host;
import es.lorroto.publibike.ui.Info;
import es.lorroto.publibike.ui.News;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 12: the news page with its JS bridge, mailto and outside links; the info page. */
public class WebTabsTest extends AppTest {

	@Test
	public void theNewsPageAndItsBridge() throws Exception {
		start(PubliBike.TAB_NEWS);
		News news = screen();
		WebView webview = news.findViewById(R.id.webview);
		assertEquals(News.NEWS_URL, shadowOf(webview).getLastLoadedUrl());

		JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(webview).getJavascriptInterface("android");
		assertEquals("News", bridge.getText("title_news"));
		// An unknown text name gives this fixed answer instead of failing.
		assertEquals("no text allowed", bridge.getText("no_such_text"));
		bridge.setNews(2);
		assertEquals(2, bridge.getNews());
		bridge.showToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		bridge.openExternalBrowser("http://info.example/more");
		assertEquals("http://info.example/more", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// Before any fix the position is an empty JSON object.
		assertEquals("{}", bridge.getCurrentGeoPoint());
		LocationManager lm = (LocationManager) locationService.getSystemService(Context.LOCATION_SERVICE);
		// A simulated fix reaches the bridge once the looper and background tasks settle.
		shadowOf(lm).simulateLocation(location(46.5, 6.6));
		Host.settle();
		assertEquals("{\"lat\":46.5,\"lng\":6.6}", bridge.getCurrentGeoPoint());

		// After switching to the info tab a new fix no longer reaches the bridge, which keeps
		// 46.5, 6.6.
		showTab(PubliBike.TAB_INFO);
		shadowOf(lm).simulateLocation(location(47.0, 8.0));
		Host.settle();
		assertEquals("{\"lat\":46.5,\"lng\":6.6}", bridge.getCurrentGeoPoint());
	}

	@Test
	public void mailtoAndOutsideLinksOpenOtherApps() throws Exception {
		start(PubliBike.TAB_NEWS);
		WebView webview = ((News) screen()).findViewById(R.id.webview);
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "mailto:info@example.org"));
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://other.example/page"));
		assertEquals("http://other.example/page", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertEquals(News.NEWS_URL, shadowOf(webview).getLastLoadedUrl());

		showTab(PubliBike.TAB_INFO);
		webview = ((Info) screen()).findViewById(R.id.webview);
		String tariffs = "http://info.example/publibike/info/android/tariffs.html";
		// A link on the info site loads in the same web view rather than going to another app.
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, tariffs);
		assertEquals(tariffs, shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void theInfoPageIsInTheAppsLanguage() throws Exception {
		start(PubliBike.TAB_INFO);
		WebView webview = ((Info) screen()).findViewById(R.id.webview);
		// INFO_URL has one %s slot for the language code, en here.
		assertEquals(String.format(Info.INFO_URL, "en"), shadowOf(webview).getLastLoadedUrl());
	}
}
