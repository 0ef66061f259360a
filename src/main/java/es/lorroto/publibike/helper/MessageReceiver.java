/*
 * Turns an incoming C2DM/GCM broadcast into a status-bar notification. onReceive parses a JSON
 * payload carried in the title extra, pulls msg_id, subApp, title, message and sound from it, and
 * passes them to the static createNotification. Tapping the notification reopens PubliBike with
 * msg_id and title as extras.
 */
package es.lorroto.publibike.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;

import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
		Log.w("C2DM", "Message Receiver called");
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			Log.w("C2DM", "Received message");
			
			String title = intent.getStringExtra("title");
			 
			int msgId = 0;
			String subApp = null;
			String title2 = null;
			String message = null;
			String sound = null;
			try {
			    JSONObject json = new JSONObject(title);
			    // The opt getters never throw: a missing msg_id becomes 0 and a missing string
			    // becomes empty.
			    msgId = json.optInt("msg_id");
			    subApp = json.optString("subApp");
			    title2 = json.optString("title");
			    message = json.optString("message");
			    sound = json.optString("sound");
			} catch (Exception e) {
				// A missing or unreadable payload shows nothing, as in GCMIntentService.onMessage
				e.printStackTrace();
				return;
			}
			Log.d("C2DM", "dmControl: title = " + title);
			createNotification(context, msgId, subApp,title2,sound,message);
        }
    }

    /**
     * msg_id is both the notification id and the PendingIntent request code. A new message with
     * the same id replaces the shown notification and, through FLAG_CANCEL_CURRENT, its extras,
     * while different ids stay side by side.
     */
    public static void createNotification(Context context, int msg_id, String subApp,String title,String sound, String message) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, context.getText(R.string.app_name),
                System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if(sound == null || sound.equals("")||sound.equals("default"))
        {
        	notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        else
        {
        	notification.sound = Uri.parse("android.resource://es.lorroto.publibike.ui/raw/"+ sound);
        }
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        
        Intent intent = new Intent(context, PubliBike.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Brings back a PubliBike already in the task, closing activities above it and handing it
        // the extras, instead of starting a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("msg_id", msg_id);
        intent.putExtra("title", title);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, msg_id, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, "PubliBike", title, pendingIntent);
        notificationManager.notify(msg_id, notification);
    }
}
