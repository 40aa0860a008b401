/*
 * Offers the source device choices on the welcome screen: Android by cable, Android by Wi-Fi
 * Direct, iOS by cable and iCloud. One shared click listener ignores rapid repeat taps and stops
 * at once if execution is not allowed. It then checks whether the device supports the chosen
 * method, stores the transfer type and total step count, and opens the next screen. An unsupported
 * choice shows a dialog through WelcomeActivity. Sender-only devices hide the iOS options, and the
 * iCloud button is wired up only when the override flag is set.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.ICloudSignInActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.util.concurrent.TimeUnit;

/**
 * A fragment for selecting the source device and connection method.
 */
public class SelectSourceDeviceFragment extends Fragment {

    /**
     * Set in onViewCreated by casting the host, so this fragment must be hosted by a
     * WelcomeActivity.
     */
    private WelcomeActivity mWelcomeActivity;

    /**
     * Time of the last accepted tap, in milliseconds derived from System.nanoTime, so changes to
     * the wall clock do not affect it.
     */
    private long mLastClickTime = 0;

    /**
     * Cable transfer needs Bluetooth. On sender-only devices it then depends on USB sender
     * support; on other devices it needs USB host support.
     */
    private boolean isUsbTransferSupported() {

        if (!DeviceManager.isBluetoothSupported(mWelcomeActivity)) {
            return false;
        }

        if (DeviceManager.isSenderOnly()) {
            return DeviceManager.isUsbSenderSupported();
        } else {
            if (!DeviceManager.isUSBHostSupported(mWelcomeActivity)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_select_source_device, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mWelcomeActivity = (WelcomeActivity) getActivity();
        // If the fragment is not attached, no listeners are set and the buttons do nothing.
        if (mWelcomeActivity == null) {
            return;
        }

        View.OnClickListener cableAndWifiListener = clickedView -> {
            long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            long singleClickTimeOut = 500; //ms
            // Debounce example: an accepted tap at 1000 ms and a second tap at 1300 ms gives 300 <
            // 500, so the second is ignored; a tap at 1600 ms is accepted. Only accepted taps move
            // mLastClickTime.
            if (millis - mLastClickTime <singleClickTimeOut) {
                return;
            }
            mLastClickTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

            if (!DeviceManager.isAllowedToExecute(getContext())) {
                mWelcomeActivity.dismissDialog();
                mWelcomeActivity.displayNotAllowedToExecuteDialog(false);
                return;
            }

            // i stays null when the method is unsupported, so neither the step count is stored nor
            // a screen is started.
            Intent i = null;
            int numOfSteps = 0;
            switch (clickedView.getId()) {
                case R.id.android_cable_button:
                    if (isUsbTransferSupported()) {
                        // The transfer type is written only after the support check passes, so an
                        // unsupported choice leaves the earlier preference unchanged.
                        XTPreferences.setTransferType(getContext(), XTConstants.TRANSFER_TYPE_ANDROID);
                        i = new Intent(getContext(), SenderReceiverActivity.class);
                        numOfSteps = XTConstants.TOTAL_STEP_COUNT_ANDROID;
                    } else {
                        mWelcomeActivity.showNoConnectionDialog(R.string.connect_cable_not_supported_info_text);
                    }
                    break;
                case R.id.android_wifi_button:
                    if (DeviceManager.isWifiDirectSupported(mWelcomeActivity)) {
                        XTPreferences.setTransferType(getContext(), XTConstants.TRANSFER_TYPE_ANDROID_WIFI);
                        i = new Intent(getContext(), SenderReceiverActivity.class);
                        numOfSteps = XTConstants.TOTAL_STEP_COUNT_ANDROID;
                    } else {
                        mWelcomeActivity.showNoConnectionDialog(R.string.connect_wifi_direct_not_supported_info_text);
                    }
                    break;
                case R.id.ios_cable_button:
                    XTPreferences.setTransferType(getContext(), XTConstants.TRANSFER_TYPE_IOS);
                    i = new Intent(getContext(), PairingActivity.class);
                    numOfSteps = XTConstants.TOTAL_STEP_COUNT_IOS;
                    break;
                case R.id.ios_icloud_button:
                    // iCloud requires internet through Wi-Fi; without it a no-Wi-Fi dialog is
                    // shown instead.
                    if (DeviceManager.isInternetAvailableThroughWifi(mWelcomeActivity)) {
                        XTPreferences.setTransferType(getContext(), XTConstants.TRANSFER_TYPE_ICLOUD);
                        i = new Intent(getContext(), ICloudSignInActivity.class);
                        numOfSteps = XTConstants.TOTAL_STEP_COUNT_IOS;
                    } else {
                        mWelcomeActivity.showNoWifiDialog();
                    }
                    break;
                default:
                    break;
            }
            if (i != null) {
                XTPreferences.setTotalStepsCount(getContext(), numOfSteps);
                startActivity(i);
            }
        };

        v.findViewById(R.id.android_cable_button).setOnClickListener(cableAndWifiListener);
        v.findViewById(R.id.android_wifi_button).setOnClickListener(cableAndWifiListener);

        // On sender-only devices the iOS buttons get no listeners, and their container is removed
        // from the layout.
        if (DeviceManager.isSenderOnly()) {
            TextView tv = v.findViewById(R.id.welcome_screen_select_device_text);
            tv.setText(R.string.welcome_screen_select_transfer_method_sender_only);
            // Hide the iOS options.
            v.findViewById(R.id.ios_devices).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.ios_cable_button).setOnClickListener(cableAndWifiListener);
            if (TransferApplication.overrideEnableICloudTransfer) {
                v.findViewById(R.id.ios_icloud_button).setOnClickListener(cableAndWifiListener);
            } else {
                // INVISIBLE keeps the button's space in the layout, unlike GONE used for the iOS
                // group above.
                v.findViewById(R.id.ios_icloud_button).setVisibility(View.INVISIBLE);
            }
        }
    }
}
