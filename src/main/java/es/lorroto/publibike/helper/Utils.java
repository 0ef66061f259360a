/*
 * Gathers app-wide helpers behind one lazily created instance: a back-stack of tab indices,
 * WebView setup with its page bridge and navigation rules, GPS start and stop around a
 * GPSListener, ready-made dialogs, a network check and GCM registration. initWebView wires the
 * CustomWebViewClient, the chrome client and a JavaScriptInterface that asks this same instance
 * for the location, so StartGPSService must run before the page can get a position. The tab
 * history and the GCM id live in this shared object and in its static fields for the life of the
 * process.
 */
package es.lorroto.publibike.helper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import es.lorroto.publibike.ui.R;

import java.util.ArrayList;

public class Utils {
	private static Utils INSTANCE;
	
	GPSListener gpsListener;
	Intent gps;
	
	public static String GCM_APPCONTAINERID="YOUR_APP_CONTAINER_ID";
	/**
	 * Filled by registerDevice from GCMRegistrar and stays empty until a registration id has been
	 * stored.
	 */
	public static String GCM_REGISTRATIONID = "";
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static String POSTAUTO_GCM_REGISTER_URL = "http://registry.example/cpns/api/register";
	public static String POSTAUTO_GCM_UNREGISTER_URL = "http://gateway.example/cpns/api/unregister";
	
	/**
	 * Tab indices in visit order, most recent last.
	 */
	ArrayList<Integer> tab_history = new ArrayList<Integer>();
	

	public SharedPreferences getSettings(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
		
	}

	public static Utils getUtils() {
		if (INSTANCE == null) {
			INSTANCE = new Utils();
		}
		return INSTANCE;
	}

	private Utils() {

	}
	
	/**
	 * Maps tab names case-insensitively to indices: map 0, search 1, favorites 2, news 3, info 4.
	 * An unknown name adds nothing.
	 */
	public void addTabToHistorial(String tabId)
	{
		if(tabId.equalsIgnoreCase("map"))tab_history.add(0);
		if(tabId.equalsIgnoreCase("search"))tab_history.add(1);
		if(tabId.equalsIgnoreCase("news"))tab_history.add(3);
		if(tabId.equalsIgnoreCase("favorites"))tab_history.add(2);
		if(tabId.equalsIgnoreCase("info"))tab_history.add(4);
		
			
	}
	
	public void addTabToHistorial(int tabIndex)
	{
		tab_history.add(tabIndex);
		
	}
	
	/**
	 * Drops the current tab, then removes and returns the one before it, or -1 when fewer than two
	 * entries exist. E.g. [0, 1, 3] yields 1 and leaves [0]; [2] yields -1 and leaves [].
	 */
	public int removeTabFromHistorial()
	{
		int lastTab = -1;
		int index = tab_history.size()-1;
		
		if(index>=0) tab_history.remove(index);
		
		index = tab_history.size()-1;
		
		if(index>=0)
		{
			lastTab = tab_history.get(index);
			tab_history.remove(index);
		}
		
		return lastTab;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView(WebView webview, Context AppContext, String startUrl, boolean enableZoom)
	{
		// Zoom, wide viewport and overview mode all follow enableZoom together, and caching is
		// off, so each load goes to the network.
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportZoom(enableZoom);
		settings.setBuiltInZoomControls(enableZoom);
		settings.setUseWideViewPort(enableZoom);
		settings.setLoadWithOverviewMode(enableZoom);
		
		// getDir creates the private folder if needed, giving the page's database storage a fixed
		// place.
		String databasePath = AppContext.getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(databasePath);
		
		setCustomWebViewClient(webview, startUrl);
		setWebChromeClient(webview);
		
		final JavaScriptInterface jsInterface = new JavaScriptInterface(webview);
		// The bridge is registered after both clients, and page scripts reach it as
		// window.android.
		webview.addJavascriptInterface(jsInterface, "android");
	}
	
	
	public void setWebChromeClient(final WebView webview){
		webview.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			
				// Alerts become a long toast and are confirmed at once; returning true keeps the
				// WebView from showing its own dialog.
				Toast.makeText(webview.getContext(), message, Toast.LENGTH_LONG).show();
				result.confirm();
				return true;
			}
			
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		        // Every request gets the same ceiling, whatever estimatedSize the page gave.
		        quotaUpdater.updateQuota(5 * 1024 * 1024); // 5 MB
		    }
		});
	}
	
	public void setCustomWebViewClient(WebView webview, String startUrl)
	{
		webview.setWebViewClient(new CustomWebViewClient(webview.getContext(), startUrl));
	}



	private class CustomWebViewClient extends WebViewClient
	{

		/**
		 * A new progress dialog is made only when none is showing, so repeated starts do not
		 * stack.
		 */
		AlertDialog refreshDlg;
		Context ctx;
		private String startUrl;
		 
		public CustomWebViewClient(Context ctx, String startUrl)
		{
			this.ctx = ctx;
			this.startUrl = startUrl;
		}
		
		public void startLoading() {
			if (refreshDlg == null || !refreshDlg.isShowing()) {
				refreshDlg = ProgressDialog.show(this.ctx, "", "", true);
			}
		}

		private void endLoading() {
			if (refreshDlg != null && refreshDlg.isShowing()) {
				refreshDlg.cancel();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			Log.d("publibike", "Override Url:" + url);
			if (url.startsWith("mailto:")) { // catch mailto links
				MailTo mt = MailTo.parse(url); // parse the mailto link
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { mt.getTo() });
				view.getContext().startActivity(i); // send the email
				view.reload();
				handled = true;
			} else if (startUrl != null && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(startUrl).getHost())) {
				// Pages of other hosts open in the browser, out of reach of this view's bridge
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				handled = true;
			} else {
				// Same-host pages are loaded explicitly and false is returned, so they stay in
				// this view.
				view.loadUrl(url); // load the URL immediately in the WebView
				handled = false;
			}
			return handled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("publibike", "Started Url:" + url);
			// With a startUrl, only loading that exact address (ignoring case) shows the dialog;
			// without one, every page does. Any finished page hides it.
			if(startUrl!=null)
			{
				if(startUrl.equalsIgnoreCase(url))
				{
					startLoading();
				}
			}else{
				startLoading();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d("publibike", "Finished Url:" + url);
			endLoading();
		}
	}
		
	
	public void StartGPSService(Context ctx, WebView webview)
	{		
		// Replaces any earlier listener. Until this runs, StartGPS and StopGPS do nothing and
		// getCurrentLocation returns null.
		gpsListener = new GPSListener(ctx, webview);
	}
	public void StartGPS()
	{		
		if(gpsListener!=null)
			gpsListener.Start();
	}
	public void StopGPS()
	{
		if(gpsListener!=null)
			gpsListener.Stop();
	}
	
	public void StopGPSService(Context ctx)
	{
		// Only drops the reference; afterwards getCurrentLocation returns null and StartGPS does
		// nothing.
		gpsListener = null;
	}
	
	public Location getCurrentLocation()
	{
		
		return (gpsListener!=null)?gpsListener.getCurrentLocation():null;
	}
	
	public AlertDialog CreateYesNoDialog(Context ctx, String msg, String strYes, String strNo, DialogInterface.OnClickListener fncYes, DialogInterface.OnClickListener fncNo)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// The dialog is not cancelable, so back or an outside tap cannot close it; the user must
		// pick a button.
		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton(strYes, fncYes)
			   .setNegativeButton(strNo, fncNo);
		
		AlertDialog dlg = builder.create();
		return dlg;
	}

	public AlertDialog createAlertDialog(Context ctx, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dlg = builder.create();
		return dlg;
	}
	public AlertDialog createCalibrateDialog(final Context ctx)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	
		View v = View.inflate(ctx, R.layout.calibrate, null);
		builder.setView(v);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	    // This button saves show_calibrate_dlg as false in the default preferences; commit writes
	    // synchronously before the dialog closes.
	    builder.setNegativeButton(R.string.not_show_info, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("show_calibrate_dlg", false);
				edit.commit();
				dialog.dismiss();
			}
		});
	    AlertDialog dlg = builder.create();
		return dlg;
	}
	

	public boolean isConnectivityAvailable( Context ctx ) {
	    ConnectivityManager connectivitymanager = ( ConnectivityManager ) ctx.getSystemService( Context.CONNECTIVITY_SERVICE );
	    
	    // True whenever any network is reported active.
	    return connectivitymanager.getActiveNetworkInfo() != null;
	}
	
	public void checkConnectivity(Context ctx)
	{
		if(!isConnectivityAvailable(ctx))
		{
			String msg = ctx.getResources().getString(R.string.dlg_connectivity_msg);
    		AlertDialog dlg = createAlertDialog(ctx,msg);
   			dlg.show();
		}
	}
	
	public void registerDevice(Context ctx)
	{
		 // checkDevice and checkManifest throw when the device or manifest lacks GCM support,
		 // which stops the method before any registration.
		 GCMRegistrar.checkDevice(ctx);
		 GCMRegistrar.checkManifest(ctx);
		 GCM_REGISTRATIONID = GCMRegistrar.getRegistrationId(ctx);
		 // An empty id means the device is not yet registered. register is asynchronous, so on a
		 // first run GCM_REGISTRATIONID is still empty when this returns.
		 if (GCM_REGISTRATIONID.isEmpty()) {
			  GCMRegistrar.register(ctx, Utils.SENDER_ID);
		    } else {
		    
			   	Log.v("Registering", "Already registered");
			   	Log.v("Registering", "Already registered:"+GCM_REGISTRATIONID);
		    }
	}
	
	public void unregisterDevice(Context ctx)
	{
		 GCMRegistrar.checkDevice(ctx);
		 GCMRegistrar.checkManifest(ctx);
		 GCMRegistrar.unregister(ctx);
	}
	
	public String getDeviceId(Context ctx)
	{
		 // Reads ANDROID_ID from secure settings on each call.
		 return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
}
