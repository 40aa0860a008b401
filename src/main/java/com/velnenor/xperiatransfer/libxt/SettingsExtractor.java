/*
 * Reads a configurable set of Android System, Global and Secure settings through a ContentResolver
 * and writes each non-null value as a string column into one output session, one row per settings
 * table. Callers first call setOutputPath, may replace the key lists with the override methods,
 * then call extractContent. extractContent checks the setup and encryption, opens the session if
 * needed, writes the rows in the order system, global, secure, records checksum and size, and then
 * closes the session. mSessionObject is shared by every method: the input helpers skip writing
 * when it is null, and close and finalize destroy it.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/**
 * Class used for extracting XT settings.
 */
public class SettingsExtractor {

	/**
	 * Stays null until setOutputPath runs, and extractContent refuses to start while it is null.
	 */
	private String mOutputXMLFilePath = null;
	private Object mSessionObject = null;
    private ContentExtractor.EncryptionType mEncryptionType = ContentExtractor.EncryptionType.NoEncryption;
    private byte[] mEncryptionKey = null;
    private byte[] mEncryptionIV = null;
    /**
     * Holds 1 when compression was requested in setOutputPath, otherwise 0.
     */
    private int mCompressionType = 0;
    
	/**
	 * Global, Secure and System settings extractor.
	 */
	public SettingsExtractor() {
		{
			// List of global keys
			mGlobalKeys = new ArrayList<String>();
			// Each of the three lists is filled in its own try, so a failure while filling one
			// list is logged and the other lists are still filled.
			try {
				mGlobalKeys.add("adb_enabled");
				mGlobalKeys.add("airplane_mode_on");
				mGlobalKeys.add("airplane_mode_radios");
				mGlobalKeys.add("always_finish_activities");
				mGlobalKeys.add("animator_duration_scale");
				mGlobalKeys.add("auto_time");
				mGlobalKeys.add("auto_time_zone");
				mGlobalKeys.add("bluetooth_on");
				mGlobalKeys.add("data_roaming");
				mGlobalKeys.add("debug_app");
				mGlobalKeys.add("development_settings_enabled");
				mGlobalKeys.add("device_provisioned");
				mGlobalKeys.add("http_proxy");
				mGlobalKeys.add("mode_ringer");
				mGlobalKeys.add("network_preference");
				mGlobalKeys.add("show_processes");
				mGlobalKeys.add("stay_on_while_plugged_in");
				mGlobalKeys.add("transition_animation_scale");
				mGlobalKeys.add("usb_mass_storage_enabled");
				mGlobalKeys.add("use_google_mail");
				mGlobalKeys.add("wait_for_debugger");
				mGlobalKeys.add("wifi_max_dhcp_retry_count");
				mGlobalKeys.add("wifi_mobile_data_transition_wakelock_timeout_ms");
				mGlobalKeys.add("wifi_networks_available_notification_on");
				mGlobalKeys.add("wifi_networks_available_repeat_delay");
				mGlobalKeys.add("wifi_num_open_networks_kept");
				mGlobalKeys.add("wifi_on");
				mGlobalKeys.add("wifi_sleep_policy");
				mGlobalKeys.add("wifi_watchdog_on");		
				mGlobalKeys.add("window_animation_scale");	
			} catch (Exception e) {
				Log.i("libxt", "Failed to set global keys");
			}
		}
		{
			// List of secure keys.
			mSecureKeys = new ArrayList<String>();
			try {
				mSecureKeys.add("accessibility_enabled");
				mSecureKeys.add("speak_password");
				mSecureKeys.add("adb_enabled");
				mSecureKeys.add("allowed_geolocation_origins");
				mSecureKeys.add("mock_location");
				mSecureKeys.add("install_non_market_apps");
				mSecureKeys.add("location_mode");
				mSecureKeys.add("lock_pattern_visible_pattern");
				mSecureKeys.add("touch_exploration_enabled");
				mSecureKeys.add("tts_default_pitch");
				mSecureKeys.add("tts_default_rate");
				mSecureKeys.add("tts_default_synth");
				mSecureKeys.add("tts_enabled_plugins");
			} catch (Exception e) {
				Log.i("libxt", "Failed to set secure keys");
			}
		}
		{
			// List of system keys
			mSystemKeys = new ArrayList<String>();
			try {
				mSystemKeys.add("accelerometer_rotation");
				mSystemKeys.add("alarm_alert");
				mSystemKeys.add("bluetooth_discoverability");
				mSystemKeys.add("bluetooth_discoverability_timeout");
				mSystemKeys.add("date_format");
				mSystemKeys.add("dtmf_tone");
				mSystemKeys.add("end_button_behavior");
				mSystemKeys.add("font_scale");
				mSystemKeys.add("haptic_feedback_enabled");
				mSystemKeys.add("mode_ringer_streams_affected");
				mSystemKeys.add("mute_streams_affected");
				mSystemKeys.add("screen_brightness_mode");
				mSystemKeys.add("screen_brightness");
				mSystemKeys.add("screen_off_timeout");			
				mSystemKeys.add("setup_wizard_has_run");
				mSystemKeys.add("SHOW_GTALK_SERVICE_STATUS");
				mSystemKeys.add("sound_effects_enabled");
				mSystemKeys.add("auto_caps");
				mSystemKeys.add("auto_punctuate");
				mSystemKeys.add("show_password");
				mSystemKeys.add("time_12_24");
				mSystemKeys.add("user_rotation");
				mSystemKeys.add("vibrate_on");
			} catch (Exception e) {
				Log.i("libxt", "Failed to set system keys");
			}
		}
	}

	/**
	 * Close output file.
	 */
	public void close() {
		if (mSessionObject != null) {
			ContentExtractor.xtDestroySession(mSessionObject);
			mSessionObject = null;
		}
	}

	/**
	 * Extract settings.
	 * 
	 * @param cntx Context to use.
	 * @param extractResult Result object that is filled in and returned. 
	 * @return the result of the extraction.
	 */
	public ContentExtractor.Result	extractContent(Context cntx, ContentExtractor.Result extractResult) {	
		// extractResult must be non-null because it is written on every return path, including
		// this one.
		if ((cntx == null) || (mOutputXMLFilePath == null)) {
			extractResult.result= ContentExtractor.Result.ERROR_SETUP_INCOMPLETE; 
			return extractResult;
		}

		if (mEncryptionType != ContentExtractor.EncryptionType.NoEncryption) {
			if (mEncryptionKey == null) {
				extractResult.result=ContentExtractor.Result.ERROR_BAD_ENCRYPTION;return extractResult;
			}
			// With encryption on, the key must be exactly 16, 24 or 32 bytes, so a 20-byte key
			// ends here. The IV may be null or 16 bytes.
			if ((mEncryptionKey.length != 16) && (mEncryptionKey.length != 24) && (mEncryptionKey.length != 32)) {
				extractResult.result=ContentExtractor.Result.ERROR_BAD_ENCRYPTION;return extractResult;
			}
			if ((mEncryptionIV != null) && (mEncryptionIV.length != 16)) {
				extractResult.result=ContentExtractor.Result.ERROR_BAD_ENCRYPTION;return extractResult;
			}
		} else {
			// Clear
			if ((mEncryptionKey != null) || (mEncryptionIV != null)) {
				extractResult.result=ContentExtractor.Result.ERROR_BAD_ENCRYPTION;return extractResult;
			}
		}
		// Get ContentResolver
		ContentResolver cr = cntx.getContentResolver(); 
		// This fails before any session is opened, so there is nothing to close.
		if (cr == null) {
			extractResult.result= ContentExtractor.Result.ERROR; 
			return extractResult;
		}

		// Open output session
		if (mSessionObject == null) {
			// A session is created only when none is open, so a session left from an earlier call
			// is reused. The compression flag is passed on as 0 or 1.
			mSessionObject = ContentExtractor.xtCreateSession("Settings", mOutputXMLFilePath, null, mEncryptionKey, mEncryptionIV, mCompressionType);
		}
		if (mSessionObject == null) {
			extractResult.result= ContentExtractor.Result.ERROR; 
			return extractResult; 
		}
		
		// Each table has its own try that catches Error, so a table whose class cannot be loaded
		// at run time is logged and skipped while the other two are still written. Inside each
		// loop, an Exception on one key skips only that key.
		try {
			{
				Settings.System systemKeys = new android.provider.Settings.System();
				// System
				inputBeginRow("system");
				for (String settingsKey : mSystemKeys) {
					try {
						String keyValue = android.provider.Settings.System.getString(cr, settingsKey);
						// Keys with no value produce no column and leave the counters unchanged.
						if (keyValue != null) {
							inputStringColumn(settingsKey, keyValue, extractResult);
							// Each written key adds one to both counters. For example, 5 system,
							// 10 global and 3 secure values raise each counter by 18.
							extractResult.primaryRowCount++;
							extractResult.rowCount++; 
						}
					} catch (Exception e) {
						Log.i("libxt", "System key " + settingsKey + " failed");
					}
				}
				inputEndRow();
			}
		} catch (Error e) {
			Log.i("libxt", "System settings failed");
		}
		try {
			{
				Settings.Global globalSettings = new android.provider.Settings.Global();
				// Global
				inputBeginRow("global");
				for (String settingsKey : mGlobalKeys) {
					try {
						String keyValue = android.provider.Settings.Global.getString(cr, settingsKey);
						if (keyValue != null) {
							inputStringColumn(settingsKey, keyValue, extractResult);
							extractResult.primaryRowCount++;
							extractResult.rowCount++; 
						}
					} catch (Exception e) {
						Log.i("libxt", "Global key " + settingsKey + " failed");
					}
				}
				inputEndRow();
			}
		} catch (Error e) {
			Log.i("libxt", "Global settings failed");
		}
		try {
			{
				Settings.Secure secureSettings = new android.provider.Settings.Secure();
				// Secure
				inputBeginRow("secure");
				for (String settingsKey : mSecureKeys) {
					try {
						String keyValue = android.provider.Settings.Secure.getString(cr, settingsKey); 
						if (keyValue != null) {
							inputStringColumn(settingsKey, keyValue, extractResult);
							extractResult.primaryRowCount++;
							extractResult.rowCount++; 
						}
					} catch (Exception e) {
						Log.i("libxt", "Secure key " + settingsKey + " failed");
					}
				}
				inputEndRow();
			}
		} catch (Error e) {
			Log.i("libxt", "Secure settings failed");
		}
		// Both values are read before close(), because close() destroys the session that answers
		// these queries.
		long checksum = ContentExtractor.xtGetValue(mSessionObject, 0, 0);
		long size = ContentExtractor.xtGetValue(mSessionObject, 0, 1);
		// Add the output file to the report
		extractResult.addOutputFile(mOutputXMLFilePath, checksum, size);
		// Setting the session to null means the next extractContent call opens a fresh session.
		close();
		extractResult.result = ContentExtractor.Result.SUCCESS;	
		return extractResult;
	}

	/**
	 * Destroys a session that is still open when the object is collected. Calling close again does
	 * nothing because it nulls the field.
	 */
	@Override
	protected void finalize()
	{
		close();
	}

	private void inputBeginRow(String inputTableName) {
		if (mSessionObject != null) {
			ContentExtractor.xtInputBeginRow(mSessionObject, inputTableName);
		}
	}

	private void inputEndRow() {
		if (mSessionObject != null) {
			ContentExtractor.xtInputEndRow(mSessionObject);
		}
	}

	/**
	 * The size is added whenever the string is non-null, even if no column was written because
	 * there is no session or no name. It counts characters plus one, so "60000" adds 6.
	 */
	private void inputStringColumn(String inputColumnName, String inputString, ContentExtractor.Result extractResult) {
		if ((mSessionObject != null) && (inputColumnName != null))
			ContentExtractor.xtInputStringColumn(mSessionObject, inputColumnName, inputString);
		
		if (inputString != null) {
			extractResult.contentSize += (long)(inputString.length() + 1);
		}		
	}

	/**
	 * Override the global keys that should be extracted.
	 * 
	 * @param globalKeyOverride New list of keys to be extracted.
	 */
	public void overrideGlobalKeys(ArrayList<String> globalKeyOverride) {
		// The contents are replaced in place, so the list object itself never changes. Duplicates
		// are kept, so a key listed twice is read and written twice.
		mGlobalKeys.clear();
		mGlobalKeys.addAll(globalKeyOverride);
	}

	/**
	 * Override the secure keys that should be extracted.
	 * 
	 * @param secureKeyOverride New list of keys to be extracted.
	 */
	public void overrideSecureKeys(ArrayList<String> secureKeyOverride) {
		mSecureKeys.clear();
		mSecureKeys.addAll(secureKeyOverride);
	}

	/**
	 * Override the system keys that should be extracted.
	 * 
	 * @param systemKeyOverride New list of keys to be extracted.
	 */
	public void overrideSystemKeys(ArrayList<String> systemKeyOverride) {
		mSystemKeys.clear();
		mSystemKeys.addAll(systemKeyOverride);
	}

	/**
	 * Specify the output XML file path.
	 * 
	 * @param outputXMLPath path to the output XML file.
	 * @param encryption encryption type.
	 * @param key Encryption key.
	 * @param iv Encryption initialization vector.
	 * @param compression Enable compression of XML file.
	 */
	public void setOutputPath(String outputXMLPath, ContentExtractor.EncryptionType encryption, byte[] key, byte[] iv, boolean compression) {
		// Only stores the values; the key and IV are checked later, in extractContent.
		mOutputXMLFilePath = outputXMLPath;
     	mEncryptionType = encryption;
    	mEncryptionKey = key;
    	mEncryptionIV = iv;
    	mCompressionType = compression ? 1 : 0;
	}

	/**
	 * These lists are created and filled in the constructor and are read in order by
	 * extractContent.
	 */
	private ArrayList<String> mGlobalKeys;
	private ArrayList<String> mSecureKeys;	
	private ArrayList<String> mSystemKeys;
}
