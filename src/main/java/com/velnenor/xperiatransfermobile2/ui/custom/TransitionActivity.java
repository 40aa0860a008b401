package com.velnenor.xperiatransfermobile2.ui.custom;

import android.Manifest;
import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.ui.dialog.AccessLocationPermissionDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.AccessibilityDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.AllowPreciseLocationDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ContentPermissionDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ExecutionNotAllowedDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.PermissionNeededDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.SimpleAlertDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.UsbConnectionPermissionDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.WifiConnectionPermissionDialog;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the app's screens. It keeps the framework action bar with the step of the current flow,
 * shows one framework dialog at a time, runs the runtime-permission requests and calls the
 * matching callbacks, holds the options menu and plays the forward and back transitions.
 */
public abstract class TransitionActivity extends FragmentActivity {

    /**
     * An intent carrying this extra as true opens and closes its screen without a transition.
     */
    private static final String EXTRA_SKIP_ANIMATION = "extra_skip_animation";

    /**
     * The dialog shown now, or null. It is cleared when the dialog goes away.
     */
    protected DialogFragment mDialogFragment;

    /**
     * Set by subclasses just before they open the app settings for the content permissions.
     */
    protected boolean mAppSettingsContentPermissionRequested;

    private boolean mGoingBackDisabled;

    private boolean mPermissionRequestInProgress;

    private boolean mAppSettingsShown;

    /**
     * Permissions the user refused for good ("don't ask again") while this screen was open.
     * Requests made of these only would be refused at once by the system, and a screen that asks
     * on every resume would then ask forever, so the permission-needed dialog is shown instead.
     */
    private final Set<String> mRefusedPermissions = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAnimationSkipped(getIntent())) {
            // Zero resources cancel the opening transition of this screen.
            overridePendingTransition(0, 0);
        }
        // Dialogs closed by their own buttons are forgotten too, so "show only if none is shown"
        // checks on mDialogFragment keep working.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getFragmentManager().registerFragmentLifecycleCallbacks(
                    new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                            if (f == mDialogFragment) {
                                mDialogFragment = null;
                            }
                        }
                    }, false);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The task root has no screen below it, so it gets no up arrow.
            actionBar.setDisplayHomeAsUpEnabled(!isTaskRoot());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the callback, so a callback that opens the settings again
        // sets it anew.
        if (mAppSettingsShown) {
            mAppSettingsShown = false;
            onBackFromAppSettings();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed has finished the screen. The transition override
        // takes effect only after the finish.
        if (!isAnimationSkipped(getIntent())) {
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
    }

    /**
     * startActivity and startActivityForResult end here. Only the app's own screens slide in.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        // This comes after starting the activity. Only explicit intents for this package slide in;
        // implicit ones, such as the app settings, keep the system transition.
        if (intent.getComponent() != null
                && getPackageName().equals(intent.getComponent().getPackageName())
                && !isAnimationSkipped(intent)) {
            overridePendingTransition(R.anim.forward_in, R.anim.forward_out);
        }
    }

    private static boolean isAnimationSkipped(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_SKIP_ANIMATION, false);
    }

    /**
     * Closes the whole app, all screens of the task included. Also the target of the finish
     * buttons in the layouts.
     */
    public void onFinish(View view) {
        // This closes every screen of the task and removes the task.
        finishAndRemoveTask();
    }

    /**
     * @return the step of the flow this screen shows, 1-based; 0 for screens outside the steps.
     */
    protected int getCurrentStep() {
        return 0;
    }

    /**
     * Shows the up arrow, unless going back is disabled, and "step n of total" for screens of a
     * flow. Safe to call before the layout is set and as often as needed.
     */
    protected void updateActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        // mGoingBackDisabled keeps the arrow off after disableGoingBackFromActionBar, however
        // often this is called.
        actionBar.setDisplayHomeAsUpEnabled(!mGoingBackDisabled && !isTaskRoot());
        int step = getCurrentStep();
        // For example, step 2 with a total of 5 passes 2 and 5 to the format. Step 0 clears the
        // subtitle.
        actionBar.setSubtitle(step > 0 ? getString(R.string.action_bar_step, step,
                XTPreferences.getTotalStepsCount(this)) : null);
    }

    /**
     * Removes the up arrow for the rest of this screen's life; home presses are then ignored.
     */
    protected void disableGoingBackFromActionBar() {
        mGoingBackDisabled = true;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    protected void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.action_accessibility).setVisible(
                CustomizationManager.isAccessibilityMenuEnabled(this)
                        && !DeviceManager.isCtaDevice(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home press is consumed even while going back is disabled, so super cannot act on
            // it.
            if (!mGoingBackDisabled) {
                onBackPressed();
            }
            return true;
        } else if (id == R.id.action_accessibility) {
            displayDialog(new AccessibilityDialog().build(this));
            return true;
        } else if (id == R.id.terms_of_use) {
            // The same disclaimer the terms-of-use screen shows, as plain text.
            int disclaimer = CustomizationManager.shouldShowMlcStringOnlyMlcApk(this)
                    ? R.string.disclaimer_eula_mlc : R.string.disclaimer_eula;
            displayDialog(new SimpleAlertDialogFragment().build(this, R.string.eula_menu_text,
                    Html.fromHtml(getString(disclaimer)).toString()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------------
    // Dialogs

    /**
     * Shows the dialog in place of the current one and keeps it in mDialogFragment. It may be
     * called from any thread and after the state was saved.
     */
    protected void displayDialog(DialogFragment dialogFragment) {
        displayDialog(dialogFragment, dialogFragment.getClass().getName(), false);
    }

    /**
     * Like {@link #displayDialog(DialogFragment)}, under the given tag.
     *
     * @param dismissSameTag true dismisses a dialog already shown under this tag first, so an
     *                       error raised twice is shown once
     */
    protected void displayDialog(final DialogFragment dialogFragment, final String tag,
            final boolean dismissSameTag) {
        // mDialogFragment is set at once on the calling thread, so checks made before the UI task
        // runs already see the new dialog. The old one is kept in previous so that task can
        // dismiss it.
        final DialogFragment previous = mDialogFragment;
        mDialogFragment = dialogFragment;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog that is already added is not added twice. A destroyed activity adds
                // nothing.
                if (isDestroyed() || isDialogAdded(dialogFragment)) {
                    return;
                }
                if (previous != dialogFragment && isDialogAdded(previous)) {
                    // This may run after the state was saved, and a plain dismiss would throw
                    // then.
                    previous.dismissAllowingStateLoss();
                }
                FragmentManager fragmentManager = getFragmentManager();
                Fragment sameTag = fragmentManager.findFragmentByTag(tag);
                if (dismissSameTag && sameTag instanceof DialogFragment) {
                    ((DialogFragment) sameTag).dismissAllowingStateLoss();
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(dialogFragment, tag);
                // This allows the commit after the state was saved. Such a dialog is not restored
                // if the activity is recreated.
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * @return true while the dialog is added, or about to be, and not being removed
     */
    private static boolean isDialogAdded(DialogFragment dialogFragment) {
        // getFragmentManager is non-null from the add until removal. The isRemoving check excludes
        // a dialog being dismissed.
        return dialogFragment != null && dialogFragment.getFragmentManager() != null
                && !dialogFragment.isRemoving();
    }

    /**
     * Dismisses the current dialog, if any, and forgets it.
     */
    protected void dismissDialogFragment() {
        final DialogFragment dialogFragment = mDialogFragment;
        // mDialogFragment is cleared before the UI task, so a displayDialog call that follows sees
        // no previous dialog and cannot dismiss the new one.
        mDialogFragment = null;
        if (dialogFragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A dialog that was never added, or was already removed, needs no dismiss.
                    if (dialogFragment.getFragmentManager() != null) {
                        dialogFragment.dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    protected void dismissWithTag(String tag) {
        // This does not clear mDialogFragment. From API 26 the lifecycle callback clears it when
        // the dialog is destroyed.
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    protected DialogFragment getCurrentDialog() {
        return mDialogFragment;
    }

    protected boolean isDialogShowing() {
        // This is also true for a dialog whose add is still pending on the UI thread.
        return isDialogAdded(mDialogFragment);
    }

    /**
     * Tells the user that this build may not run here ("signing mismatch").
     *
     * @param closeApp true from screens that cannot go on: OK then closes the app; false leaves
     *                 the user on the screen
     */
    public void displayNotAllowedToExecuteDialog(final boolean closeApp) {
        displayDialog(new ExecutionNotAllowedDialogFragment().build(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialogFragment();
                        if (closeApp) {
                            onFinish(null);
                        }
                    }
                }));
    }

    // ---------------------------------------------------------------------------------------------
    // Runtime permissions

    protected void requestPhonePermission() {
        requestNotGrantedPermissions(PermissionUtil.getPhonePermission(),
                PermissionUtil.getPhonePermissionRequestCode());
    }

    protected void requestAccessLocationPermission() {
        requestNotGrantedPermissions(PermissionUtil.getAccessLocationPermission(),
                PermissionUtil.getAccessLocationPermissionRequestCode());
    }

    protected void requestWriteExternalStoragePermission() {
        requestNotGrantedPermissions(PermissionUtil.getWriteExternalStoragePermission(),
                PermissionUtil.getWriteExternalStorageRequestCode());
    }

    protected void requestUsbConnectionPermission() {
        requestNotGrantedPermissions(PermissionUtil.getUsbConnectionPermissions(),
                PermissionUtil.getUsbConnectionPermissionRequestCode());
    }

    protected void requestWifiConnectionPermission() {
        requestNotGrantedPermissions(PermissionUtil.getWifiConnectionPermissions(),
                PermissionUtil.getWifiConnectionPermissionRequestCode());
    }

    /**
     * Asks for the content permissions still missing; asks nothing when all are granted.
     */
    protected void requestContentPermission() {
        requestNotGrantedPermissions(PermissionUtil.getContentPermissions(),
                PermissionUtil.getContentPermissionRequestCode());
    }

    public void requestAllPermissions() {
        requestNotGrantedPermissions(PermissionUtil.getAllPermissions(),
                PermissionUtil.getAllPermissionRequestCode());
    }

    public void requestPostNotificationsPermission() {
        requestNotGrantedPermissions(PermissionUtil.getPostNotificationsPermission(),
                PermissionUtil.getPostNotificationsRequestCode());
    }

    /**
     * Asks for those of the permissions that are not granted yet. When what the request is for is
     * granted already, it is answered at once. The phone, location, storage and connection
     * permissions the user refused for good are not asked again: the permission-needed dialog
     * leads to the app settings instead.
     */
    private void requestNotGrantedPermissions(String[] permissions, int requestCode) {
        String[] notGranted = PermissionUtil.getNotGrantedPermissions(this, permissions);
        // When nothing is missing, or the request's purpose is granted already, the callback runs
        // at once and no system dialog appears. Screens may therefore request on every resume.
        if (notGranted.length == 0 || isRequestGranted(requestCode)) {
            onPermissionRequestAnswered(requestCode);
            return;
        }
        // Only the five requests with a callback can count as refused for good.
        if (isRefusedForGood(requestCode, notGranted)) {
            showPermissionNeededDialog(notGranted);
            return;
        }
        // The flag stays true until onRequestPermissionsResult.
        mPermissionRequestInProgress = true;
        PermissionUtil.createPermissionsForAnalytics(this, notGranted);
        ActivityCompat.requestPermissions(this, notGranted, requestCode);
    }

    /**
     * Reads from the system whether what a request with a callback is for is granted. Some
     * requested permissions are not needed everywhere (storage is never granted on newer
     * targets), so this is not "every requested permission granted".
     */
    private boolean isRequestGranted(int requestCode) {
        switch (requestCode) {
            case PermissionUtil.READ_PHONE_STATE_PERMISSION_REQUEST_CODE:
                return PermissionUtil.isPhonePermissionGranted(this);
            case PermissionUtil.ACCESS_LOCATION_PERMISSION_REQUEST_CODE:
                return PermissionUtil.verifyPermissions(this,
                        PermissionUtil.getAccessLocationPermission());
            case PermissionUtil.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                return PermissionUtil.isWriteExternalStoragePermissionGranted(this);
            case PermissionUtil.USB_CONNECTION_PERMISSION_REQUEST_CODE:
                return PermissionUtil.isUsbConnectionPermissionGranted(this);
            case PermissionUtil.WIFI_CONNECTION_PERMISSION_REQUEST_CODE:
                return PermissionUtil.isWifiConnectionPermissionGranted(this);
            default:
                // Content, all-permissions and notification requests never count as granted here.
                // They get no callback from the switch in onPermissionRequestAnswered.
                return false;
        }
    }

    /**
     * @return true for a request with a callback (the permission-needed dialog lists its
     * permissions) all of whose missing permissions the user refused for good
     */
    private boolean isRefusedForGood(int requestCode, String[] missing) {
        switch (requestCode) {
            case PermissionUtil.READ_PHONE_STATE_PERMISSION_REQUEST_CODE:
            case PermissionUtil.ACCESS_LOCATION_PERMISSION_REQUEST_CODE:
            case PermissionUtil.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
            case PermissionUtil.USB_CONNECTION_PERMISSION_REQUEST_CODE:
            case PermissionUtil.WIFI_CONNECTION_PERMISSION_REQUEST_CODE:
                // Every missing permission must be in the refused set. Example: if location asks
                // for fine and coarse and only fine was refused for good, the system is asked
                // again.
                return mRefusedPermissions.containsAll(Arrays.asList(missing));
            default:
                return false;
        }
    }

    private void showPermissionNeededDialog(String[] permissions) {
        // A permission-needed dialog that is current already is kept, not stacked.
        if (mDialogFragment instanceof PermissionNeededDialogFragment) {
            return;
        }
        displayDialog(new PermissionNeededDialogFragment().build(this, permissions,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialogFragment();
                        showAppSettingsDetails();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialogFragment();
                    }
                }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is cleared before the callbacks run, so a callback may start the next request.
        mPermissionRequestInProgress = false;
        PermissionUtil.updatePermissionsAnalyticsEventLabel(this);
        PermissionUtil.sendPermissionAnalytics();

        String[] denied = PermissionUtil.getNotGrantedPermissionsFromResult(permissions,
                grantResults);
        for (String permission : denied) {
            // Without a rationale after a refusal, the system will not ask again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                mRefusedPermissions.add(permission);
            }
        }
        // The dialog appears only when the request's purpose is still not granted and every denied
        // permission was refused for good.
        if (denied.length > 0 && !isRequestGranted(requestCode)
                && isRefusedForGood(requestCode, denied)) {
            TransferLog.d("Permissions refused for good: " + Arrays.toString(denied));
            showPermissionNeededDialog(denied);
        }
        // This is called even after a refusal. onPermissionRequestAnswered checks the grant itself
        // and calls nothing when it is missing.
        onPermissionRequestAnswered(requestCode);
    }

    /**
     * Calls the callback of the request when what it is for is granted now.
     */
    private void onPermissionRequestAnswered(int requestCode) {
        if (requestCode == PermissionUtil.ALL_PERMISSION_REQUEST_CODE) {
            // The request of all permissions holds storage too.
            if (PermissionUtil.isWriteExternalStoragePermissionGranted(this)) {
                writeExternalStoragePermissionGranted();
            }
            return;
        }
        if (!isRequestGranted(requestCode)) {
            return;
        }
        switch (requestCode) {
            case PermissionUtil.READ_PHONE_STATE_PERMISSION_REQUEST_CODE:
                phonePermissionGranted();
                break;
            case PermissionUtil.ACCESS_LOCATION_PERMISSION_REQUEST_CODE:
                accessLocationPermissionGranted();
                break;
            case PermissionUtil.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                writeExternalStoragePermissionGranted();
                break;
            case PermissionUtil.USB_CONNECTION_PERMISSION_REQUEST_CODE:
                usbConnectionPermissionsGranted();
                break;
            case PermissionUtil.WIFI_CONNECTION_PERMISSION_REQUEST_CODE:
                wifiConnectionPermissionsGranted();
                break;
            default:
                break;
        }
    }

    /**
     * @return true between a permission request and its answer
     */
    protected boolean isPermissionRequestInProgress() {
        return mPermissionRequestInProgress;
    }

    protected void phonePermissionGranted() {
    }

    protected void accessLocationPermissionGranted() {
    }

    protected void writeExternalStoragePermissionGranted() {
    }

    protected void usbConnectionPermissionsGranted() {
    }

    protected void wifiConnectionPermissionsGranted() {
    }

    /**
     * True when the user should read why the content permissions are needed before being asked:
     * a content permission is missing and the system asks for a rationale, or did so before (the
     * stored flags keep that after a refusal for good, when the system no longer reports it).
     */
    protected boolean isShowRequestContentPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CONTACTS)) {
            XTPreferences.setShowRequestPermissionContacts(this, true);
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CALL_LOG)) {
            XTPreferences.setShowRequestPermissionCallLog(this, true);
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CALENDAR)) {
            XTPreferences.setShowRequestPermissionCalendar(this, true);
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_SMS)) {
            XTPreferences.setShowRequestPermissionSmsMms(this, true);
        }
        // Each term needs both its flag and a missing grant. Example: with the contacts flag set
        // but contacts granted, that term is false.
        return (XTPreferences.isShowRequestPermissionContacts(this, false)
                && !PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CONTACTS))
                || (XTPreferences.isShowRequestPermissionCallLog(this, false)
                && !PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CALL_LOG))
                || (XTPreferences.isShowRequestPermissionCalendar(this, false)
                && !PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CALENDAR))
                || (XTPreferences.isShowRequestPermissionSmsMms(this, false)
                && !PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_SMS));
    }

    /**
     * Explains the content permissions; OK asks for them.
     */
    protected void showContentPermissionDialog() {
        displayDialog(new ContentPermissionDialog().build(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialogFragment();
                        requestContentPermission();
                    }
                }));
    }

    protected boolean isContentPermissionDialogShowing() {
        return mDialogFragment instanceof ContentPermissionDialog;
    }

    protected void showAccessLocationPermissionDialog() {
        displayDialog(new AccessLocationPermissionDialog().build(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialogFragment();
                        requestAccessLocationPermission();
                    }
                }));
    }

    /**
     * Asks for precise location where only the approximate one is granted. When it was refused
     * for good, the request leads to the app settings.
     */
    protected void showAllowPreciseLocationDialog() {
        displayDialog(new AllowPreciseLocationDialog().build(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialogFragment();
                        requestAccessLocationPermission();
                    }
                }));
    }

    protected void showUsbConnectionPermissionDialog() {
        displayDialog(new UsbConnectionPermissionDialog().build(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialogFragment();
                        requestUsbConnectionPermission();
                    }
                }));
    }

    protected void showWifiConnectionPermissionDialog() {
        displayDialog(new WifiConnectionPermissionDialog().build(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialogFragment();
                        requestWifiConnectionPermission();
                    }
                }));
    }

    /**
     * Opens the system settings page of this app; onBackFromAppSettings runs on return.
     */
    protected void showAppSettingsDetails() {
        // The flag must be set before the settings open, so the onResume after the user comes back
        // sees it.
        mAppSettingsShown = true;
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * Runs when the screen comes back from the app settings. The user may have granted there what
     * was refused for good, so those permissions are asked of the system again.
     */
    protected void onBackFromAppSettings() {
        // Subclasses that override this must call super. Otherwise permissions granted in the
        // settings stay treated as refused, and no request reaches the system again.
        mRefusedPermissions.clear();
    }
}
