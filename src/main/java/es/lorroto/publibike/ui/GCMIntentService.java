/*
 * Handles Google Cloud Messaging callbacks. After registration, and only when connectivity is
 * available, it stores the registration id in the static Utils.GCM_REGISTRATIONID, posts it with
 * the device id to the CPNS register URL, and saves the returned userDevice_id in default
 * preferences as CPNSUserId. Any failure in that request shows a toast and turns off
 * allow_notifications. Unregistration sends the saved id to the unregister URL. Incoming messages
 * carry a JSON payload in the title extra, which becomes a status-bar notification that opens
 * PubliBike.
 */
package es.lorroto.publibike.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ParseException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import es.lorroto.publibike.helper.CPNSConnection;
import es.lorroto.publibike.helper.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM
 */
public class GCMIntentService extends GCMBaseIntentService {
		
	public GCMIntentService() {}
	
	Utils utils = Utils.getUtils();

	@Override
	protected void onRegistered(Context ctx, String regid) {
		
		// post on local server
		Log.v("Register ID from service", regid);
		
        if(utils.isConnectivityAvailable(ctx))
        {
        	try{
                // The stored id comes from GCMRegistrar rather than from the regid argument.
                Utils.GCM_REGISTRATIONID = GCMRegistrar.getRegistrationId(ctx);
                String deviceId = utils.getDeviceId(ctx);
				
				// Register device on postauto CPNS infrastructure
				registerDeviceWithPostautoGCM(deviceId, Utils.GCM_REGISTRATIONID);
    			
    		} catch(Exception e){
    			e.printStackTrace();
    		}
        }
        else{
        	Log.e("Unable to register device on Local Server", regid);
        }
	}

	@Override
	protected void onUnregistered(Context ctx, String registrationId) {
		Log.d("Unregister ID from service", registrationId);
		
		if(utils.isConnectivityAvailable(ctx))
        {
        	try{
        		// A null static id makes isEmpty throw, which the catch below logs, so nothing is
        		// sent.
        		if(!Utils.GCM_REGISTRATIONID.isEmpty())
        		{
        			// Register id is stored on local variable
        			// Unregister device on postauto CPNS infrastructure
        			unregisterDeviceWithPostautoGCM(ctx);
        		}
    		} catch(Exception e){
    			e.printStackTrace();
    		}
        }
        else{
        	Log.e("Unable to unregister device on Local Server", Utils.GCM_REGISTRATIONID);
        }
		
	}

	@Override
	protected void onError(Context ctx, String errorId) {
		Log.e("GCM", errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v("GCM", "Message Receiver called");
		
		// Only the GCM receive action is handled; any other action is ignored.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
		{
			Log.v("GCM", "Received message");
			String msg = "";
			try {				
				int msg_id;
				String sound;
				String title;
				String message;
				
				// The JSON payload is read from the title extra. Malformed JSON or a missing extra
				// throws and is only logged, so no notification appears.
				msg = intent.getStringExtra("title");
				JSONObject reader = new JSONObject(msg);
				
				// The opt getters return 0 and empty strings for missing keys, so messages without
				// msg_id all share notification id 0 and replace each other.
				msg_id = reader.optInt("msg_id");
				title = reader.optString("title");
				message = reader.optString("message");
				sound = reader.optString("sound");
				
				Log.d("GCM", "dmControl: title = " + title);
				
				createNotification(context, msg_id, title, sound, message);
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	public void createNotification(Context context, int msg_id, String title, String sound, String message) {
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String msg = getResources().getString(R.string.app_name);
		int icon = R.drawable.icon;		
		Notification notification = new Notification(icon, msg, System.currentTimeMillis());
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Play custom sound if given, otherwise default notification sound
		if (!sound.equals("") && !sound.equals("default"))
		{
			// A named sound is loaded by that name from the package's raw resources; an empty or
			// default value uses the system notification sound.
			notification.sound = Uri.parse("android.resource://es.lorroto.publibike.ui/raw/"+sound);
		}
		else
		{
			notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		
		// Tab index 3 is passed as start_tab along with msg_id and title. CLEAR_TOP with
		// SINGLE_TOP reuses a running PubliBike instance instead of stacking another one.
		int startTab = 3;
		Intent notificationIntent = new Intent(this, PubliBike.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("msg_id", msg_id);
		notificationIntent.putExtra("title", title);
		notificationIntent.putExtra("start_tab", startTab);		
		// msg_id is both the request code and the notification id. FLAG_CANCEL_CURRENT drops an
		// earlier pending intent with the same id so its old extras are not reused.
		PendingIntent intent = PendingIntent.getActivity(this, msg_id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this, title, message, intent);
		notificationManager.notify(msg_id, notification);
	}
	
	private void registerDeviceWithPostautoGCM(String deviceId, String registerId){
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("appContainer_id", Utils.GCM_APPCONTAINERID));
		nameValuePairs.add(new BasicNameValuePair("phone_id", deviceId));
		nameValuePairs.add(new BasicNameValuePair("registration_id", registerId));
		// os == 1 => device is Android
		nameValuePairs.add(new BasicNameValuePair("os", "1"));
		
		// A null response makes getString throw a NullPointerException, which the last catch turns
		// into the same error handling as a missing userDevice_id.
		JSONObject object = CPNSConnection.connect2CPNS(Utils.POSTAUTO_GCM_REGISTER_URL, nameValuePairs);
	
		String CPNSUserId;
		try {
			CPNSUserId = object.getString("userDevice_id");
			
			saveCPNSUserID(CPNSUserId);
			
		} catch (JSONException e) {
			errorRegisteringDevice();
		} catch (ParseException e) {
			errorRegisteringDevice();
		} catch (Exception e) {
			errorRegisteringDevice();
		}

	}

	private void unregisterDeviceWithPostautoGCM(Context ctx){
		
		// Defaults to null when registration never saved an id, and that null is passed on as the
		// userDevice_id value.
		String CPNSUserId = utils.getSettings(ctx).getString("CPNSUserId", null);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("userDevice_id", CPNSUserId));
		
		JSONObject jsonResponse = CPNSConnection.connect2CPNS(Utils.POSTAUTO_GCM_UNREGISTER_URL, nameValuePairs);
		
        // A null response is ignored without logging; any response other than 0 is logged together
        // with the id that was sent.
        if (jsonResponse != null)
		{	
			String result = jsonResponse.optString("response");
			
			// result = 0 => OK
        	if (!result.equals("0"))
        	{
        		Log.e("Unregister Error", "Unable to unregister device from local server");
        		Log.e("Unregister Error", "result:"+result);
        		Log.e("Unregister Error", "userDevice_id:"+CPNSUserId);
        	}        		
		}
	}
	
	/**
	 * Called for every failure of the registration request: shows a toast and sets
	 * allow_notifications to false.
	 */
	public void errorRegisteringDevice(){
		Toast.makeText(getBaseContext(), "no response", Toast.LENGTH_LONG).show();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("allow_notifications", false);
		edit.commit();
	}
	
	private void saveCPNSUserID(String CPNSUserId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		// Stored under CPNSUserId, the key the unregister request reads back.
		edit.putString("CPNSUserId", CPNSUserId);
		edit.commit();
	}
}
