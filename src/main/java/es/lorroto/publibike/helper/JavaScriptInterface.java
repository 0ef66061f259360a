/*
 * Exposes a small bridge to page JavaScript. Utils.initWebView creates one instance per WebView
 * and registers it under the name android, so a script call such as android.getText(id) runs these
 * methods. The location comes from the shared Utils instance, which has a fix only after its GPS
 * service was started. The news index is plain per-instance state that the page sets and reads
 * back.
 */
package es.lorroto.publibike.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
    Context mContext;
    Utils utils;
    WebView webview;
    int news;

    /** Instantiate the interface and set the context */
    public JavaScriptInterface(WebView webview) {
        mContext = webview.getContext();
        this.utils = Utils.getUtils();
        this.webview = webview;
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public String getCurrentGeoPoint()
    {
    	// With no location yet the object stays empty and the page receives {}.
    	JSONObject obj = new JSONObject();
    	try{
    		Location loc = utils.getCurrentLocation();
    		if(loc!=null)
    		{
    			obj.put("lat", loc.getLatitude());
    			obj.put("lng", loc.getLongitude());
    		}
    	}
    	catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	return obj.toString();
    }
    
    @JavascriptInterface
    public void log(String msg)
    {
    	Log.d("MSG FROM JAVASCRIPT",msg);
    }
    
    @JavascriptInterface
    public String getText(String id)
    {
    	// Returned when the name matches no string resource (getIdentifier gives 0) or when the
    	// lookup throws.
    	String str_res = "no text allowed";
    	
    	Resources res = mContext.getResources();
    	try
    	{
    		int id_res = res.getIdentifier(id, "string", mContext.getApplicationContext().getPackageName());
    		if(id_res>0)
    		{
    			str_res = res.getString(id_res);
    		}
    	}catch(Exception e)
    	{
    		
    	}
    	return str_res;
    }
    
    @JavascriptInterface
    public void openExternalBrowser(String url)
    {
    	Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri );
        mContext.startActivity(i);
    }
    
    @JavascriptInterface
    public void setNews(int index)
    {
    	news = index;
    }
    
    @JavascriptInterface
    public int getNews()
    {
    	return news;
    }
}
