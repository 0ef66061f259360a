/*
 * Runs a stack of child activities inside one tab through the LocalActivityManager, using the
 * decor view of the top child as its own content. The ids of started children are kept in list in
 * the order they were started. replaceContentView pushes an id, onBackPressed pops one and shows
 * the one before it again through showActivityByIndex, and back goes to the parent tab once a
 * single child is left. On resume any deeper stack is dropped and the default child is started
 * again. It also builds dialogs 0 to 2, two of which save a choice to the settings.
 */
package es.lorroto.publibike.ui;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import es.lorroto.publibike.helper.Utils;

import java.util.ArrayList;

/**
 * 
 * Main class used to resurrect activities from array
 *
 */
public class TabGroup extends ActivityGroup {
    /**
     * Ids in the order they were pushed; the last one is the child shown on screen.
     */
    ArrayList<String> list;
    LocalActivityManager manager;
    String activityId;
    String activity;
    
    Utils utils = Utils.getUtils();
    SharedPreferences settings;
                
	@Override
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        settings = utils.getSettings(this);
        
        manager = this.getLocalActivityManager();
        list = new ArrayList<String>();
        startDefaultActivity();
    }
	/**
	 * when this activity is called from its parent activity,
	 * the activity named in the intent (or Map by default) is started in this activity
	 */
	public void startDefaultActivity() {
		manager.removeAllActivities();
		// The "class" extra must hold a fully qualified class name for Class.forName; without it,
		// Map is started. If the class is not found, only the stack trace is printed and no
		// content view is set.
		activity = this.getIntent().getStringExtra("class");
		activityId = this.getIntent().getStringExtra("activityId");
		try {
			Intent i;
			if(activity != null) {
				i = new Intent(this, Class.forName(activity));
			} else {
				i = new Intent(this, Map.class);
			}
			this.replaceContentView(activityId,i);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	public void showTabWidget(int visibility) {
		if(this.getParent() != null) {

			// The cast assumes the parent is a TabActivity.
			TabActivity parentTab = (TabActivity) this.getParent();
			if (parentTab != null){
				parentTab.getTabWidget().setVisibility(visibility);
			}
		}
	}
	
	@Override
	protected void onResume() {
		utils.checkConnectivity(this);
		

		// The stack is reset only when it holds more than one id; a single default child is kept
		// as it is.
		if (list.size() > 1) {
			manager.removeAllActivities();
			list.clear();
			this.startDefaultActivity();
		}
		super.onResume();
	}
	
	
	public View replaceContentView(String id, Intent newIntent) {
		// The id is added to list even if it is already there, so the same id can appear twice.
		View view = 
		  manager.startActivity(id, 
		  newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		    .getDecorView(); 
		list.add(id);
		setContentView(view);
		return view;
	}

	@Override
	public void onBackPressed() {
		// Example: with list [a, b], length is 1, so b is removed and index 0 (a) is shown; with
		// [a], length is 0 and back goes to the parent.
		int length = list.size() - 1;
		if (length < 1) {
			this.getParent().onBackPressed();
		} else {
			list.remove(length);
			length--;
			showActivityByIndex(length);
		}
	}
	public void showActivityByIndex(int index) {
		try {
			String id = list.get(index);
			// The child is started again with the intent it was last started with. Any failure,
			// such as an unknown id, only prints a trace.
			Intent lastIntent = manager.getActivity(id).getIntent();
			View newView = manager.startActivity(id, 
		    		lastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		      .getDecorView();
			setContentView(newView);
		} catch(Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		
		Dialog alertDialog;
	    
		switch (id) {
	    case 0:
	        
	    	// Id 0 is an indeterminate progress dialog with an empty title and message that the
	    	// user can cancel.
	    	ProgressDialog loadingDialog = ProgressDialog.show(this, "", "", true );
	    	alertDialog = loadingDialog;
	    	loadingDialog.setCancelable(true);
	        break;
	        
	    case 1:
        	AlertDialog.Builder alertFavSearchDialog = new AlertDialog.Builder(this);
        	alertDialog = alertFavSearchDialog.create();
        	String msg_confirm_sync = getResources().getString(R.string.search_dialog);	    	
        	((AlertDialog) alertDialog).setMessage(msg_confirm_sync);
        	((AlertDialog) alertDialog).setButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			// OK saves false under "show_search_dialog".
        			SharedPreferences.Editor editor = settings.edit();
        			editor.putBoolean("show_search_dialog", false);	    					
        			editor.commit();	    			
        		}
    		});
        	break;
	    
	    case 2:
    		
    	    AlertDialog.Builder alertAddFavDialog = new AlertDialog.Builder(this); 
	    	alertDialog = alertAddFavDialog.create();
	    	String msg_confirm_ab = getResources().getString(R.string.search_dialog);	    	
	    	((AlertDialog) alertDialog).setMessage(msg_confirm_ab);
	    	String button_ok = "OK";
	    	String button_not_show = getResources().getString(R.string.not_show_info);
	    	((AlertDialog) alertDialog).setButton2(button_not_show, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {

	    			// Only the "not show" button saves false under "show_search_dialog_ab"; OK
	    			// just dismisses the dialog.
	    			SharedPreferences.Editor editor = settings.edit();
	    			editor.putBoolean("show_search_dialog_ab", false);	    					
	    			editor.commit();
	    			dialog.dismiss();
	    		}
			});
	    	((AlertDialog) alertDialog).setButton(button_ok, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();	    			
	    		}
			});
	        break;
	    default:
	        // Any other id is built by ActivityGroup.
	        alertDialog = super.onCreateDialog(id, args);
	    }
        return alertDialog;
        
	}
	public String getCurrentId() {
		if(list.size() > 0) {
			return list.get(getLastIndex());
		} else {
			// Returns an empty string when no child has been pushed.
			return "";
		}
	}
	public int getLastIndex() {
		// Returns -1 when the list is empty.
		return list.size() - 1;
	}

}
