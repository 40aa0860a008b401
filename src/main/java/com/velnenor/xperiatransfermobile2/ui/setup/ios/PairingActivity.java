/*
 * Runs the setup step that connects and pairs an iOS device over a cable. It reads the command
 * center's state and shows one of three layouts: waiting for a connection, asking the user to
 * trust this device, or paired. If the device's iOS version is not supported, it shows a dialog
 * instead. Lifecycle methods start the command center service, register a receiver for USB attach
 * and detach that turns the Next button on and off, and subscribe to command center callbacks only
 * between onResume and onPause. Each resume also starts a background fetch of a remote config that
 * lists iOS major versions not supported by cable, and onDeviceUpdated compares the connected
 * device's version against that stored list. Next checks the battery first, then opens the
 * transfer screen for a result.
 */
package com.velnenor.xperiatransfermobile2.ui.setup.ios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile2.communication.connection.UsbHostDetection;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSCommandCenterService;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSSyncHelper;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.util.Util;
import com.velnenor.xperiatransfermobile2.ui.LaunchActivity;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.BackupErrorDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.DeviceVersionIOSUnsupportedDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.SonyDialogBase;
import com.velnenor.xperiatransfermobile2.ui.dialog.UnlockiPhoneDialog;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command center callbacks that update views, such as onStateChange and onDeviceUpdated, post
 * their work with runOnUiThread, because the callbacks themselves may arrive on another thread.
 */
public class PairingActivity extends TransitionActivity implements CommandCenter.CommandCenterListener {

    /**
     * Step index passed to the base class through getCurrentStep; determineScreen stores the total
     * step count that goes with it.
     */
    private static final int CURRENT_STEP = 1;

    /**
     * Result code that a child screen returns so that this screen finishes as well.
     */
    public static final int EXIT_TO_WELCOME_SCREEN_RESULT = 0x11656;

    /**
     * Request codes.
     */
    public static final int TRANSFER_REQUEST = 0xf465;

    /**
     * Charge threshold in percent: a level that works out to 49.5 fails the check, and 50.0
     * passes.
     */
    private static final int MIN_REQUIRED_BATT_LEVEL_PCT = 50;

    /**
     * When false, onNextClick still reads the battery level but ignores the result.
     */
    private static final boolean CHECK_BATT_LEVEL = true;

    /**
     * Static flag, so it is shared by every instance: a compatible onCreate sets it, and any
     * onDestroy clears it.
     */
    private static boolean sActive;

    /**
     * Records which layout is inflated, so the set*Screen methods call setContentView only when
     * the screen changes; NONE at creation makes the first call inflate.
     */
    private DeviceView mActiveDeviceView;

    /**
     * The open unlock or error dialog; determineScreen drops it once the device is no longer
     * connected.
     */
    private SonyDialogBase mPairingErrorAlert;

    private CommandCenter mCommandCenter;

    /**
     * Non-null while the incompatibility dialog exists, so repeated determineScreen calls do not
     * stack more dialogs; the OK button sets it back to null.
     */
    private DeviceVersionIOSUnsupportedDialog mDeviceIncompatibleDialog;

    private TextView mRemainingSpaceView;

    /**
     * Latest config fetch, kept so onResume does not start a second one while this one is running.
     */
    private AsyncTask mFetchXT2ConfigTask;

    private NotificationHandler mNotificationHandler;

    /**
     * Lets onDestroy unregister the USB receiver only after onResume has registered it.
     */
    private boolean mUsbReceiverRegistered;

    private enum DeviceView {
        NONE,
        PREPAIRING,
        PAIRING,
        POSTPAIRING
    }

    public static boolean isActive() {
        return sActive;
    }

    /**
     * Reacts to any USB device, not only iOS devices: an attach records the cable transfer method
     * and an IDD event and turns Next on, and a detach turns it off.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            TransferLog.d("intent = " + intent.getAction());

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                IddManager.addIddTransferMethod(IddConstants.TransferMethod.IOS_CABLE);
                IddManager.sendIddEvent(IddConstants.Event.XT2_INIT_ON_RECEIVER);
                setNextButtonEnabled(true);

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                setNextButtonEnabled(false);
            }
        }
    };

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDeviceCompatible(true)) {
            mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
            sActive = true;
            Analytics.getInstance().prepare();

            mActiveDeviceView = DeviceView.NONE;

            TransferLog.i("intent: " + getIntent().getAction());

            startCommandCenterService();
            mCommandCenter = CommandCenter.getInstance();

            // Picks the first screen from whatever state the command center holds right now, which
            // may be before the newly started service has connected.
            determineScreen();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        TransferLog.i("intent = " + Util.toString(intent));

        super.onNewIntent(intent);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            if (isDeviceCompatible(false)) {
                startCommandCenterService();
            }
        }
    }

    /**
     * A low battery sends the user to the charger screen and no transfer starts; otherwise it
     * opens the transfer screen and records the iOS product version and type as analytics
     * dimensions.
     */
    public void onNextClick(View view) {
        boolean batteryLevelOk = checkBatteryLevel();
        Analytics analytics = Analytics.getInstance();

        if (CHECK_BATT_LEVEL && !batteryLevelOk) {
            analytics.sendEvent("iOS: pairing", "warning", "low battery shown");
            startActivity(new Intent(this, ConnectChargerActivity.class));
        } else {
            // Started for a result so that the transfer screen's exit code can close this screen
            // too.
            startActivityForResult(new Intent(this, TransferActivity.class), TRANSFER_REQUEST);
            analytics.sendEvent("iOS: pairing", "status", "ok");
            analytics.sendCustomDimension(
                    "gagtm-senderDeviceBuildId", mCommandCenter.getProductVersion());
            analytics.sendCustomDimension(
                    "gagtm-senderDeviceBuildModel", mCommandCenter.getProductType());

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == EXIT_TO_WELCOME_SCREEN_RESULT) {
            finish();
        }
    }

    /**
     * Shows Next and makes its click ask the command center service to check USB permission
     * through a custom action, create a UsbHostDetection, and then re-evaluate the screen.
     */
    private void initUsbHostDetection() {
        Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent checkPermissionIntent = new Intent(PairingActivity.this, IOSCommandCenterService.class);
                checkPermissionIntent.setAction("com.velnenor.xperiatransfermobile2.ACTION_CHECK_USB_PERMISSION");
                startService(checkPermissionIntent);

                UsbHostDetection usbHostDetection = new UsbHostDetection(PairingActivity.this,
                        true);
                determineScreen();

            }
        });
    }

    /**
     * Reads the last battery broadcast through registerReceiver with a null receiver, which
     * returns the sticky intent without registering anything.
     */
    private boolean checkBatteryLevel() {
        float batteryLevelPct;
        boolean result = true;

        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Worked example: level 45 with scale 100 gives 45.0, which is below 50, so the check
        // fails; level 120 with scale 200 gives 60.0, which passes.
        batteryLevelPct = level * 100.0f / scale;
        if (batteryLevelPct < MIN_REQUIRED_BATT_LEVEL_PCT) {
            result = false;
        }

        return result;
    }

    /**
     * Sender-only devices cannot receive from an iOS device. With finishNeeded true, such a device
     * is sent to LaunchActivity and this screen finishes; with false, only the result is returned.
     */
    private boolean isDeviceCompatible(boolean finishNeeded) {
        boolean isDeviceCompatible = !DeviceManager.isSenderOnly();
        if (!isDeviceCompatible && finishNeeded) {
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);
            finish();
        }
        return isDeviceCompatible;
    }

    /**
     * The first matching condition wins, so an incompatible device always gets the dialog, even if
     * it is paired, and a device that is both paired and connected gets the paired screen.
     */
    public void determineScreen() {
        TransferLog.d();

        // Stores the iOS flow's total step count on every evaluation, so the step indicator stays
        // consistent after returning from other flows.
        XTPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_IOS);

        if (mCommandCenter.isDeviceIncompatible()) {
            setDeviceIncompatibleDialog();
        } else if (mCommandCenter.isPaired()) {
            setPostPairingScreen();
        } else if (mCommandCenter.isConnected()) {
            setPairingScreen();
        } else {
            setPrePairingScreen();
        }

        // A pairing error dialog is kept while the device stays connected and dropped once it is
        // not, so a stale unlock or error prompt does not survive a disconnect or state reset.
        if (mPairingErrorAlert != null) {
            if (!mCommandCenter.isConnected() && mPairingErrorAlert != null) {
                if (mPairingErrorAlert.getDialog() != null && mPairingErrorAlert.getDialog().isShowing()) {
                    mPairingErrorAlert.dismiss();
                }
                mPairingErrorAlert = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the iOS notification before the default back handling finishes the activity.
        mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_IOS);
        super.onBackPressed();
    }

    /**
     * Builds and shows the dialog only once. Its OK button resets the command center to its
     * initial state, leaves through onBackPressed, and clears the field so a later incompatibility
     * can show a new dialog.
     */
    private void setDeviceIncompatibleDialog() {
        int version = mCommandCenter.getDeviceVersion();

        if (mDeviceIncompatibleDialog == null) {
            mDeviceIncompatibleDialog = new DeviceVersionIOSUnsupportedDialog();
            mDeviceIncompatibleDialog
                    .build(this, version, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Action for OK-button
                            mCommandCenter.setStateToInitial();
                            onBackPressed();
                            mDeviceIncompatibleDialog = null;
                        }
                    });
            displayDialog(mDeviceIncompatibleDialog);
        }
    }

    /**
     * Inflates the pre-pairing layout and fills in the storage hint only when switching to it, but
     * checks for USB host detection on every call.
     */
    public void setPrePairingScreen() {
        updateActionBar();
        if (mActiveDeviceView != DeviceView.PREPAIRING) {
            TransferLog.d();

            setContentView(R.layout.activity_pairing);
            mActiveDeviceView = DeviceView.PREPAIRING;

            mRemainingSpaceView = (TextView) findViewById(R.id.receiver_calc_storage_info_text);

            String message = getString(R.string.connect_receiver_calc_storage_info_text,
                    getFormattedHalfOfFreeSpace());
            mRemainingSpaceView.setText(message);
        }
        updateActionBar();
        if (UsbHostDetection.isUsbHostDetectionNeeded(this)) {
            initUsbHostDetection();
        }
    }

    /**
     * Half of the free space, formatted for the locale. For example, 8,000,000,000 free bytes
     * becomes 4,000,000,000 before formatting.
     */
    private CharSequence getFormattedHalfOfFreeSpace() {
        long bytes = StorageUtils.getFreeSpace();
        bytes = bytes / 2;
        return Formatter.formatFileSize(this, bytes);
    }

    /**
     * Inflates the trust prompt only when switching to it; repeated calls just refresh the action
     * bar.
     */
    public void setPairingScreen() {
        updateActionBar();
        if (mActiveDeviceView != DeviceView.PAIRING) {
            TransferLog.d();

            setContentView(R.layout.view_pairing_trust);
            updateActionBar();
            mActiveDeviceView = DeviceView.PAIRING;
        }
    }

    /**
     * Sets the subtitle on every call, even when the layout is already showing, so a device name
     * that arrives later still appears.
     */
    public void setPostPairingScreen() {
        updateActionBar();
        if (mActiveDeviceView != DeviceView.POSTPAIRING) {
            TransferLog.d();

            setContentView(R.layout.view_pairing_paired);
            mActiveDeviceView = DeviceView.POSTPAIRING;
        }

        String deviceName = mCommandCenter.getDeviceName();
        if (deviceName != null) {
            String subTitle = getString(R.string.pairing_success2_message, deviceName);
            TextView textView = (TextView) findViewById(R.id.subtitle);
            textView.setText(subTitle);
        }
    }

    @Override
    public void onStateChange(int oldState, int newState) {
        // Posts its work to the UI thread. The two finishing states force the paired screen unless
        // the device is incompatible, and determineScreen then runs for every state.
        TransferLog.d("oldState = [" + oldState + "], newState = [" + newState + "]");

        final int finalNewState = newState;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // States 2 and 3 show the paired screen
                if (finalNewState == CommandCenter.STATE_SYNC_FINISHED
                        || finalNewState == CommandCenter.STATE_FINISHED) {
                    if (!mCommandCenter.isDeviceIncompatible()) {
                        setPostPairingScreen();
                    }
                }
                determineScreen();
            }
        });

    }

    @Override
    public void onDeviceIncompatible() {
        determineScreen();
    }

    @Override
    public void onPairingFailed(CommandCenter.CommandCenterResult result) {
        switch (result) {
            case ERROR_PASSWORD_PROTECTED:
                alertErrorPasswordProtected();
                break;
            case ERROR_PAIRING_FAILURE:
                alertErrorPairingFailure();
                break;
            default:
                break;
        }

        if (result != CommandCenter.CommandCenterResult.ERROR_PASSWORD_PROTECTED) {
            Analytics.getInstance().sendEvent(
                    "iOS: pairing", "status", "failed");
        }
    }

    private void alertErrorPairingFailure() {
        TransferLog.i();
        // The OK handler is empty, so the button only closes the dialog; the dialog is stored so
        // determineScreen can dismiss it after a disconnect.
        mPairingErrorAlert = new BackupErrorDialog().build(
                this,
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }, 0, null);
        displayDialog(mPairingErrorAlert, "transfer_error", true);
    }

    private void alertErrorPasswordProtected() {
        TransferLog.d();
        String title = getString(R.string.password_error_alert_title, mCommandCenter.getDeviceClass());
        String message = getString(R.string.password_error_alert_body, mCommandCenter.getDeviceClass());
        // The confirm button asks the command center to pair the connected USB device again, which
        // retries pairing after the user unlocks the device.
        mPairingErrorAlert = new UnlockiPhoneDialog().build(
                this, title, message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mCommandCenter.rePairConnectedUsbDevice();
                    }
                });

        displayDialog(mPairingErrorAlert, "password_error", true);
    }

    @Override
    public void onPause() {
        TransferLog.d();
        if (mCommandCenter != null) {
            mCommandCenter.removeListener(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        TransferLog.d();

        super.onResume();

        mFetchXT2ConfigTimer.start();
        // A task that is pending or finished is replaced by a new one; only a running task is left
        // alone.
        if (mFetchXT2ConfigTask == null || mFetchXT2ConfigTask.getStatus() != AsyncTask.Status.RUNNING) {
            mFetchXT2ConfigTask = (new FetchXT2ConfigTask(getApplicationContext())).execute();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);
        mUsbReceiverRegistered = true;

        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Sets Next from the devices already attached, because the receiver only reports changes
        // that happen after it is registered.
        setNextButtonEnabled(deviceList.size() > 0);

        // When the app may not run, any open dialog fragment is dismissed first so the not-allowed
        // dialog is not hidden behind it.
        if (!DeviceManager.isAllowedToExecute(getApplicationContext())) {
            dismissDialogFragment();
            displayNotAllowedToExecuteDialog(true);
        }

        if (mCommandCenter != null) {
            mCommandCenter.addListener(this);

            // If no device is connected after resuming, the service is started again so it can
            // pick up a device attached in the meantime.
            if (!mCommandCenter.isConnected()) {
                startCommandCenterService();
            }
        }
        mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_BATTERY);

        // Runs last, after the listener is added, so the screen matches the current state and
        // later changes arrive through callbacks.
        determineScreen();
    }


    /**
     * Only some layouts contain next_button, so a missing view is skipped rather than
     * dereferenced.
     */
    private void setNextButtonEnabled(boolean enable) {
        Button nextButton = (Button) findViewById(R.id.next_button);
        if (null != nextButton) {
            nextButton.setEnabled(enable);
        }
    }

    /**
     * Starts the service only on devices that can receive; the check never finishes the activity
     * here.
     */
    private void startCommandCenterService() {
        if (isDeviceCompatible(false)) {
            startService(new Intent(this, IOSCommandCenterService.class));
        }
    }

    @Override
    public void onDestroy() {
        TransferLog.d();
        sActive = false;
        super.onDestroy();
        System.gc();
        // Unregister the USB receiver
        if (mUsbReceiverRegistered) {
            unregisterReceiver(mUsbReceiver);
            mUsbReceiverRegistered = false;
        }
    }

    private CountDownTimer mFetchXT2ConfigTimer = new CountDownTimer(
            TimeUnit.SECONDS.toMillis(3),
            TimeUnit.SECONDS.toMillis(3)) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Holds the context weakly. It always writes the set, so a missing config or missing ios entry
     * stores an empty set and clears any earlier list. For example,
     * {"ios":{"unsupported-cable-versions":["9","10"]}} stores {"9","10"}.
     */
    private final class FetchXT2ConfigTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> mContextRef;

        FetchXT2ConfigTask(Context context) {
            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = mContextRef.get();
            Set<String> unsupportedIosMajorVersions = new HashSet<String>();
            JSONObject xt2Config;
            if (context != null) {
                xt2Config = HttpsConnectionUtil.getXT2Config(context);
                if (xt2Config == null || xt2Config.isNull("ios")) {
                    TransferLog.d("No config file.");
                } else {
                    try {
                        JSONArray items = xt2Config.getJSONObject("ios").getJSONArray(
                                "unsupported-cable-versions");
                        addItemsToSet(items, unsupportedIosMajorVersions);
                    } catch (JSONException e) {
                        TransferLog.e("Got the config file but props are missing", e);
                    }
                }
            }
            // Uses the enclosing activity's getApplicationContext for the write, not the weakly
            // held context.
            XTPreferences.setIOSUnsupportedCableVersions(getApplicationContext(),
                    unsupportedIosMajorVersions);
            return null;
        }
    }

    /**
     * A null array adds nothing, and repeated entries collapse into one because the target is a
     * set.
     */
    private void addItemsToSet(JSONArray items, Set<String> unsupportedIosMajorVersions)
            throws JSONException {
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                unsupportedIosMajorVersions.add(items.getString(i));
            }
        }
    }

    @Override
    public void onDeviceUpdated() {
        XTPreferences.setIosProductVersionInt(this, mCommandCenter.getProductVersionInt());

        IddManager.sendIddEvent(IddConstants.Event.XT2_SENDER);
        IddManager.sendIddEvent(IddConstants.Event.XT2_PREPARE_STARTED_ON_RECEIVER);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A major iOS version that the config names unsupported by cable. Only the
                // device's own properties give its version: at attach it is an earlier phone's.
                IOSSyncHelper.DeviceInfo info = mCommandCenter.getDeviceInfo();
                int version = mCommandCenter.getProductVersionInt();
                // The version is compared as its decimal string, so the config must list plain
                // integers: version 12 matches "12" and does not match "12.0".
                if (info != null && info.mDeviceProperties != null
                        && XTPreferences.getIOSUnsupportedCableVersions(PairingActivity.this)
                        .contains(Integer.toString(version))) {
                    mCommandCenter.signalDeviceIncompatible(version);
                }
                determineScreen();
            }
        });
    }

    // Doesn't need to be implemented
    @Override
    public void onProgress(double percent) {
    }

    /**
     * Callbacks for the transfer phase are ignored here; this screen reacts only to state changes,
     * pairing failures, incompatibility and device updates.
     */
    @Override
    public void onDocumentsTransferComplete(BackupResult result) {
    }

    @Override
    public void onMusicTransferComplete(BackupResult result) {
    }

    @Override
    public void onDocumentsScanned(BackupResult result) {
    }

    @Override
    public void onBackupFetched(BackupResult result) {
    }

    @Override
    public void onOutOfMemory() {
    }

    @Override
    public void onSyncCompleted(BackupResult result) {
    }

    @Override
    public void onImageVideoSizeCalculated(long fileSize) {
    }


}
