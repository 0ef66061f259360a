package es.lorroto.publibike.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import es.lorroto.publibike.helper.Utils;

/**
 * Shows the page of its "url" extra, such as the map's price page.
 */
public class WebActivity extends Activity {
	Utils utils = Utils.getUtils();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		String url = getIntent().getStringExtra("url");
		WebView webview = (WebView) findViewById(R.id.webview);
		utils.initWebView(webview, getApplicationContext(), url, true);
		webview.loadUrl(url);
	}
}
