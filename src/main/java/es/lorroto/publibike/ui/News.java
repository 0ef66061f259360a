/*
 * Shows a bundled news HTML page in a WebView and runs a GPS service tied to that WebView while
 * the screen is visible. Every resume reloads the start page and checks connectivity; pause stops
 * GPS.
 */
package es.lorroto.publibike.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import es.lorroto.publibike.helper.Utils;

public class News extends Activity {

	//utils
	Utils utils = Utils.getUtils();
 	
    public static String NEWS_URL = "file:///android_asset/html/news.html";

    WebView webview;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          
        setContentView(R.layout.main);
        
         
        initControls();
    }
    
    
    public void initControls() {
    	// Link our objects with the layout one
    	webview = (WebView) findViewById(R.id.webview);
    	
    	//WebView
    	utils.initWebView(webview, getApplicationContext(), NEWS_URL, false);    	
    	// The location service answers the page's getCurrentGeoPoint through the bridge.
    	utils.StartGPSService(this, webview);
    }

    
    @Override
    public void onResume() {
        super.onResume();
        // Every resume goes back to the news start page, dropping any page opened from it.
        loadDefaultUrl();
        utils.checkConnectivity(this);
        utils.StartGPS();
    }
    
    @Override
    public void onPause() {
        utils.StopGPS();
        super.onPause();
    }
    
    public void loadDefaultUrl() {
        webview.loadUrl(NEWS_URL);
    }
    
	@Override
	public void onBackPressed() {
		// Back goes through the WebView history while away from the start page; otherwise it is
		// passed to the hosting parent activity.
		if (!(webview.getUrl().equalsIgnoreCase(NEWS_URL)) && webview.canGoBack())
			webview.goBack();
		else
			getParent().onBackPressed();
	}
}
