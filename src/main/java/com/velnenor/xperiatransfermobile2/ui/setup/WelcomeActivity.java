/*
 * Acts as the entry screen: it fills the footer with either a terms-of-use fragment or a
 * source-device fragment, depending on whether the disclaimer was accepted. It also enables or
 * disables the transfer buttons from an extraction check. Power and media receivers, attached in
 * onStart and detached in onStop, re-run that check; it acts only when the status code changes,
 * while onResume forces a refresh. When the iOS background service is running on a device that can
 * receive, onResume instead pushes the pairing and transfer screens. A static flag, set from
 * onCreate until onDestroy, lets other components such as the USB receiver see whether this screen
 * exists.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.content.TransferredContent;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSBackgroundService;
import com.velnenor.xperiatransfermobile2.receivers.MediaMountedReceiver;
import com.velnenor.xperiatransfermobile2.receivers.PowerConnectionReceiver;
import com.velnenor.xperiatransfermobile2.ui.DebugMenuActivity;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudNoConnectionDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.LowBatteryDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.NoConnectionOptionsDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.NoWifiConnectionDialog;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.ICloudSignInActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.DeviceController;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

public class WelcomeActivity extends TransitionActivity implements PowerConnectionReceiver.PowerConnectionListener,
        MediaMountedReceiver.MediaMountedListener {

    /**
     * Last status seen by the extraction check; starting at STATUS_OK means a first unforced check
     * that also returns STATUS_OK changes nothing.
     */
    private DeviceController.DeviceControllerErrorCode mErrorCode = DeviceController.DeviceControllerErrorCode.STATUS_OK;

    private PowerConnectionReceiver mPowerConnectionReceiver = new PowerConnectionReceiver();

    private MediaMountedReceiver mMediaMountedReceiver = new MediaMountedReceiver();

    /**
     * Static, so the flag is shared process-wide rather than per instance and is read through
     * isActive.
     */
    private static boolean sActive = false;

    /**
     * Returns the pairing-then-transfer stack when IOSBackgroundService is listed among running
     * services, and null on sender-only devices, below KitKat, or when the service is not found.
     * Integer.MAX_VALUE asks for as many running-service entries as the system will return.
     */
    private Intent[] getNeccessaryIOSBackStack() {
        if (!DeviceManager.isSenderOnly() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
                if (IOSBackgroundService.class.getName().equals(service.service.getClassName())) {
                    // Order matters: startActivities puts the last intent on top, so
                    // TransferActivity is shown with PairingActivity behind it for Back.
                    return new Intent[]{ new Intent(this, PairingActivity.class), new Intent(this, TransferActivity.class)};
                }
            }
        }

        return null;
    }

    /**
     * @return true while a welcome activity has been created and not yet destroyed
     *
     */
    public static boolean isActive() {
        return sActive;
    }

    /**
     * Returns nothing; it updates the UI from DeviceController's result. Example: with mErrorCode
     * LOW_BATTERY and an unforced call that again gets LOW_BATTERY, nothing happens; if the result
     * becomes STATUS_OK, the buttons are enabled. Codes other than these two are only recorded and
     * leave the buttons as they were.
     */
    private void isExtractionPossible(boolean forceUpdate) {
        DeviceController.DeviceControllerErrorCode testErrorCode = DeviceController.isExtractionPossible(this);
        TextView statusView = (TextView) findViewById(R.id.welcome_screen_subtitle);
        if (mErrorCode != testErrorCode || forceUpdate) {
            LowBatteryDialogFragment dialog = null;
            switch (testErrorCode) {
                case LOW_BATTERY:
                    dialog = new LowBatteryDialogFragment().build(this);
                    setTransferPossible(false);
                    statusView.setText(R.string.charge_before_continue);
                    break;
                case STATUS_OK:
                    setTransferPossible(true);
                    break;
                default:
                    break;
            }
            // Stored after the switch so the next unforced call compares against the status just
            // handled.
            mErrorCode = testErrorCode;
            if (dialog != null) {
                displayDialog(dialog);
            }
        }
    }


    private void setActive(boolean active) {
        sActive = active;
    }

    private void setBottomMargin() {
        // Looks up the platform navigation-bar dimension by name; a result of 0 means it was not
        // found, and no margin is set.
        int navBarIdentifier = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (navBarIdentifier > 0){
            int height = getResources().getDimensionPixelSize(navBarIdentifier);
            View welcome = findViewById(R.id.welcome_screen);
            if (welcome != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) welcome.getLayoutParams();
                // The bottom margin equals the navigation bar height, so content drawn under the
                // bar by SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION is pushed back above it.
                layoutParams.setMargins(0, 0, 0, height);
            }
        }
    }

    /**
     * Acts only after the disclaimer is verified, because before that the footer holds the
     * terms-of-use fragment and not these buttons. The iOS buttons are left untouched on
     * sender-only devices, and each pair is changed only if both of its views are found.
     */
    private void setTransferPossible(boolean transferPossible) {
        if (XTPreferences.isDisclaimerVerified(this)) {
            View androidCable = findViewById(R.id.android_cable_button);
            View androidWlan = findViewById(R.id.android_wifi_button);
            if (androidCable != null && androidWlan != null) {
                androidCable.setEnabled(transferPossible);
                androidWlan.setEnabled(transferPossible);
            }
            if (!DeviceManager.isSenderOnly()) {
                View iosCable = findViewById(R.id.ios_cable_button);
                View iCloud = findViewById(R.id.ios_icloud_button);
                if (iosCable != null && iCloud != null) {
                    iosCable.setEnabled(transferPossible);
                    iCloud.setEnabled(transferPossible);
                }
            }
        }
    }

    /**
     * Replacing the subtitle and hiding the whole footer removes every transfer button on
     * unsupported devices.
     */
    private void showNotSupportedText() {
        TextView subtitle = (TextView) findViewById(R.id.welcome_screen_subtitle);
        subtitle.setText(R.string.content_subtitle_not_supported_by_device);

        findViewById(R.id.footer).setVisibility(View.GONE);
    }

    public void dismissDialog() {
        super.dismissDialogFragment();
    }

    /**
     * Runs from onCreate, onResume and the permission result; each call builds a new fragment and
     * replaces whatever the footer already holds.
     */
    public void displayCorrectScreen() {
        if (DeviceManager.isSenderOnly()) {
            TextView subtitle = (TextView) findViewById(R.id.welcome_screen_subtitle);
            if (subtitle != null) {
                subtitle.setText(R.string.welcome_screen_subtitle_sender_only);
            }
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (XTPreferences.isDisclaimerVerified(this)) {
            SelectSourceDeviceFragment selectSourceDeviceFragment = new SelectSourceDeviceFragment();
            fragmentTransaction.replace(R.id.footer, selectSourceDeviceFragment);
        } else {
            TermsOfUseFragment tou = new TermsOfUseFragment();
            fragmentTransaction.replace(R.id.footer, tou);
        }
        // Now, so that the battery check that follows onResume's call finds the new buttons.
        fragmentTransaction.commitNow();

        // Checked after the commit, so the footer is hidden even though a fragment was just placed
        // in it.
        if (DeviceManager.shouldDisableXT2()) {
            showNotSupportedText();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        if (Analytics.isEnabled()) {
            Analytics.getInstance().startSession(this);
        }

        // On unsupported devices the action bar, and with it the options menu, is hidden.
        if (DeviceManager.shouldDisableXT2()) {
            hideActionBar();
        }
        // Lets the layout extend under the navigation bar; setBottomMargin then compensates for
        // the bar's height.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        setBottomMargin();

        displayCorrectScreen();
        setActive(true);
        // Each time this screen is created, the list of content from any earlier transfer is
        // cleared.
        TransferredContent.INSTANCE.clearTransferredContents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setActive(false);
    }

    @Override
    public void onMediaStatusChanged() {
        isExtractionPossible(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_debug) {
            startActivity(new Intent(this, DebugMenuActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPowerInformation(boolean powerConnected, boolean batteryLow) {
        // Both arguments are ignored; the extraction check reads the current device state itself.
        isExtractionPossible(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The debug entry is visible only on a developer variant that is also allowed to execute.
        boolean isDeveloperVariant = DeviceManager.isDeveloperVariant()
                && DeviceManager.isAllowedToExecute(getApplicationContext());
        final MenuItem debugItem = menu.findItem(R.id.action_debug);
        if (debugItem != null) {
            debugItem.setVisible(isDeveloperVariant);
        }

        final MenuItem accessibilityItem = menu.findItem(R.id.action_accessibility);
        if (accessibilityItem != null) {
            final boolean setVisible = CustomizationManager.isAccessibilityMenuEnabled(this) &&
                !DeviceManager.isCtaDevice(this);
            accessibilityItem.setVisible(setVisible);
        }

        // Once the EULA disclaimer is accepted, the terms menu entry is retitled with the EULA
        // text.
        if (XTPreferences.isEulaDisclaimerVerified(this)) {
            final MenuItem disclaimerItem = menu.findItem(R.id.terms_of_use);
            if (disclaimerItem != null) {
                disclaimerItem.setTitle(getString(R.string.eula_menu_text));
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The footer is rebuilt after any permission answer, whether it was granted or denied.
        displayCorrectScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        displayCorrectScreen();
        // When the iOS stack is pushed, the extraction check is skipped because this screen goes
        // behind the started activities.
        Intent[] intents = getNeccessaryIOSBackStack();
        if (intents != null) {
            startActivities(intents);
        } else {
            // Forced, so the buttons and dialog refresh even when the status is unchanged. For
            // example, if the battery is still LOW_BATTERY on each resume, the low-battery dialog
            // is shown again.
            isExtractionPossible(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached in onStart and detached in onStop, so power and media callbacks reach this
        // screen only while it is visible.
        mMediaMountedReceiver.addListener(getApplicationContext(), this);
        mPowerConnectionReceiver.setListener(getApplicationContext(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mPowerConnectionReceiver.clearListener(this);
        mMediaMountedReceiver.removeListener(this);
    }

    public void showNoConnectionDialog(int textId) {
        NoConnectionOptionsDialogFragment fragment = new NoConnectionOptionsDialogFragment();
        fragment.build(WelcomeActivity.this, textId);
        displayDialog(fragment, "no_connection_options_dialog_fragment", true);
    }

    public void showNoWifiDialog() {
        final NoWifiConnectionDialog dialog = new NoWifiConnectionDialog();
        dialog.build(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Internet availability is checked at click time; with no connection, a
                        // no-connection dialog whose button does nothing is shown, and sign-in
                        // does not start.
                        if (!DeviceManager.isInternetAvailable(getApplicationContext())) {
                            final ICloudNoConnectionDialogFragment iCloudNoConnectionDialogFragment =
                                    new ICloudNoConnectionDialogFragment();
                            iCloudNoConnectionDialogFragment.build(WelcomeActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            displayDialog(iCloudNoConnectionDialogFragment);
                            return;
                        }

                        // Transfer type and step count are stored before ICloudSignInActivity
                        // starts.
                        XTPreferences.setTransferType(WelcomeActivity.this, XTConstants.TRANSFER_TYPE_ICLOUD);
                        XTPreferences.setTotalStepsCount(WelcomeActivity.this, XTConstants.TOTAL_STEP_COUNT_IOS);
                        startActivity(new Intent(WelcomeActivity.this, ICloudSignInActivity.class));
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialogFragment();
                    }
                });
        displayDialog(dialog);
        // Cancelability is set on the dialog after it has been handed to displayDialog.
        dialog.setCancelable(true);
        if (Analytics.isEnabled()) {
            // The no-wifi warning is recorded only when analytics is enabled.
            Analytics.getInstance().sendEvent("iCloud: sign in", "warning", "no wifi");
        }
    }

    @Override
    protected void writeExternalStoragePermissionGranted() {
        DeviceManager.isSonyXperiaPlatform(this);
    }
}
