package com.velnenor.xperiatransfer.libxt;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

/**
 * Class for add Wifi networks.
 */
public class XTWifiMerger implements XTTableHandler {
	private Context mContext;

	/**
	 * Wifi merger constructor. The merger takes in Wifi networks and stores them
	 * on the phone.
	 * 
	 * @param context App context to use
	 */
	public XTWifiMerger(Context context) {
		mContext = context;
	}

	/**
	 * @return the configured networks; none while the Wi-Fi radio is off, when the list is null
	 */
	private static List<WifiConfiguration> configuredNetworks(WifiManager wifiManager) {
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		return networks != null ? networks : Collections.<WifiConfiguration>emptyList();
	}

	/**
	 * Adding a wifi network.
	 * 
	 * @param xtRow Input row.
	 * @return 1 for success, 0 for failure.
	 */
	@Override
	public int handleRow(XTRow xtRow) {
		// XTRow will have column keys like ssid, wep_key0, key_mgmt, so on
		// We need to compile the information into a single WifiConfiguration instance
		
		String ssid = xtRow.columnString("ssid");
		String keyMgmt = xtRow.columnString("key_mgmt");
		if (ssid == null || keyMgmt == null || ssid.length() <= 0) {
			return 0;
		}
		
		WifiConfiguration config = new WifiConfiguration();
		
		config.SSID = ssid;
		
		if (xtRow.hasColumn("scan_ssid")) {
			// It's a hidden network
			config.hiddenSSID = true;
		}
		
		boolean hasKey = false;
		
		if (keyMgmt.toLowerCase().contains("none"))	{
			// WEP
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			// Only read wep key 0
			String key = xtRow.columnString("wep_key0");
			if (key != null && key.length() > 0) {
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.wepKeys[0] = key;
			}
			hasKey = true;
		} else if (keyMgmt.toLowerCase().contains("wpa-psk")) {
			// WPA / WPA2
			String key = xtRow.columnString("psk");
			if (key != null && key.length() > 0) {
				config.preSharedKey = key;
				hasKey = true;
			}
		} else if (keyMgmt.toLowerCase().contains("ieee8021")) {
			// WPA-EAP, WPA2-EAP [IEEE 802.1X/EAP]
			
			// EAP networks are not added
		}
		
		if (hasKey) {
			// Check whether we already have a network that matches the one we want to add, and skip it if we do
			WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			
			boolean alreadyAdded = false;
			
			for (WifiConfiguration existing : configuredNetworks(wifiManager))
			{
				String existingSsid = existing.SSID;
				if (existingSsid != null && existingSsid.equals(ssid)) {
					alreadyAdded = true;
					break;
				}
			}
			
			if (!alreadyAdded) {
				wifiManager.addNetwork(config);
				
				// Find the new network's reference and enable it
				for (WifiConfiguration existing : configuredNetworks(wifiManager))
				{
					String existingSsid = existing.SSID;
					if (existingSsid != null && existingSsid.equals(ssid)) {
						wifiManager.enableNetwork(existing.networkId, false);
						return 1;
					}
				}
			}
		}
		
		return 0;
	}

}
