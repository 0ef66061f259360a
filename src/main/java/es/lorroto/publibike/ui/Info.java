/*
 * Shows a language-specific contact page in a WebView. Each resume fills the INFO_URL placeholder
 * with the Helper's language and loads that page. Back steps through the WebView history until
 * that default page is showing, then passes back to the parent.
 */
package es.lorroto.publibike.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.helper.Utils;

/**
 * Contact information
 */
public class Info extends Activity {

	WebView webview;
    TextView tv;
    Handler handler = new Handler();
    Utils utils = Utils.getUtils();
    public static String INFO_URL = "http://info.example/publibike/info/android/info_%s.html";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info);
		
		initControls();		        
	}
    
    public void initControls(){
		
		webview = (WebView) findViewById(R.id.webview);
		Log.d("TARIFE_URL", INFO_URL);
		utils.initWebView(webview, this.getApplicationContext(), INFO_URL, true);
    }
        
    public void loadDefaultUrl(){
    	String url;
    	Helper helper = Helper.getHelper();
    	String lang = helper.getLanguage(this);
		
		url = String.format(INFO_URL, lang);
		webview.loadUrl(url);
    }
    
    public void initListeners(){
    	
		webview.addJavascriptInterface(new AndroidBridge(), "android");
    }
            
	@Override
	public void onResume() {
    	super.onResume();
        
    	loadDefaultUrl();
    	utils.checkConnectivity(this);
	}
	
	@Override
	public void onBackPressed() {
		
		// Go back through the history of the WebView if it's possible.
		if (!webview.getUrl().equalsIgnoreCase(String.format(INFO_URL, Helper.getHelper().getLanguage(this))) && webview.canGoBack()){
			webview.goBack();
		}else{
        	getParent().onBackPressed();
		}
	}
    
	public class AndroidBridge {

	    @JavascriptInterface
		public void callAndroid(final String message) {
			// Bridge calls arrive off the UI thread, so the text update is posted to the handler
			// created with the activity.
			handler.post(new Runnable() {
				public void run() {
					tv.setText(message);
				}
			});
		}
	}
}
