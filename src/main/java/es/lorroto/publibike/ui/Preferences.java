/*
 * Shows the app settings from an XML resource. Only the notifications checkbox gets a listener:
 * turning it on registers the device through Utils, and turning it off unregisters it.
 */
package es.lorroto.publibike.ui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import es.lorroto.publibike.helper.Utils;

public class Preferences extends PreferenceActivity {

	/**
	 * Only allow_notifications is used in this class; the other three preferences are looked up
	 * but not changed here.
	 */
	CheckBoxPreference zoom_bynetworks, allow_notifications; 
	ListPreference search_distance, ar_distance; 
	
	Utils utils = Utils.getUtils();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	
		zoom_bynetworks = (CheckBoxPreference) findPreference("zoom_bynetworks");
		allow_notifications =(CheckBoxPreference) findPreference("allow_notifications");
		search_distance =(ListPreference) findPreference("search_distance");
		ar_distance =(ListPreference) findPreference("ar_distance");
		
		allow_notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// register or unregister the service for notifications				
				if ((Boolean)newValue) utils.registerDevice(Preferences.this);
				else utils.unregisterDevice(Preferences.this);
				// Returning true lets the checkbox store the new value after the register or
				// unregister call.
				return true;
			}
		});
	}
}
