package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Class for merging Global, Secure and System settings.
 */
public class SettingsMerger {
	
	/**
	 * Merge an individual setting.
	 * 
	 * @param cntx Context to use.
	 * @param table The table to merge to.
	 * @param name Key in the setting.
	 * @param value Value to set.
	 * @return 0 for success or -1 on errors.
	 */
	public static int outputSetting(Context cntx, String table, String name, String value) {

		if (cntx == null) {
			return -1;
		}
		ContentResolver cr = cntx.getContentResolver();
		if (cr == null) {
			return -1;
		}

		try {
			if (table.equals("system")) {
				Settings.System systemKeys = new android.provider.Settings.System();
				android.provider.Settings.System.putString(cr, name, value);
			} else if (table.equals("secure")) {
				Settings.Secure secureSettings = new android.provider.Settings.Secure();
				
				if (name.equals("default_input_method")) {
					// Do not set such key
				} else if (name.equals("enabled_input_methods")) {
					// Do not set such key
				} else if (name.equals("input_method_selector_visibility")) {	
					// Do not set such key					
				} else if (name.equals("selected_input_method_subtype")) {
					// Do not set such key
				} else {
					android.provider.Settings.Secure.putString(cr, name, value);		
				}
			} else if (table.equals("global")) {
				Settings.Global globalSettings = new android.provider.Settings.Global();
				android.provider.Settings.Global.putString(cr, name, value);
			}
		} catch (Error e) {
			Log.i("libxt", "Settings restore failed: " + table + " (" + name + ", " + value +
					")");
			return -1;
		}

		return 0;
	}
}
