/*
 * Provides a shared base for the iCloud screens: binding to ICloudConnectionService, receiving its
 * callbacks, handling errors and sending sign-in analytics. bindToService both starts and binds
 * the service. onServiceConnected stores the service, sets mBoundToService and registers the
 * activity as listener. onResume registers it again, and onDestroy unbinds it. Any error state
 * other than NO_ERROR is logged to analytics and shown as a dialog. Each dialog's click calls
 * abortToSignIn, which stops the service and rebuilds the task with Welcome followed by sign-in.
 * Subclasses override the listener callbacks they need, since onProgressUpdated and onTransfer are
 * empty here.
 */
package com.velnenor.xperiatransfermobile2.ui.setup.ios;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudConnectionService;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudConnectionServiceBinder;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudConnectionServiceListener;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudErrorState;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudIterationResult;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudIterationState;
import com.velnenor.xperiatransfermobile2.ui.custom.IOSContentBaseActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudAccountDisabledDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudConnectionErrorDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudVerificationCodeLimitDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ProgressDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.setup.WelcomeActivity;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

/**
 * This is the base class for the activities in the iCloud process
 * The purpose of this activity is to be able to share service between the activities and global error handling
 */
public abstract class ICloudBaseActivity extends IOSContentBaseActivity
        implements ServiceConnection, ICloudConnectionServiceListener {
    /**
     * Non-null only between onServiceConnected and an unbind or disconnect. Every use in this
     * class checks both fields together.
     */
    protected ICloudConnectionService mService;
    protected boolean mBoundToService;

    /**
     * Maps an error state to an event label and reports it under "warning". Nothing is sent when
     * analytics is disabled or the state is NO_ERROR.
     */
    private void sendErrorToAnalytics(ICloudErrorState errorState) {
        if (!Analytics.isEnabled()) {
            return;
        }

        final String event;
        switch (errorState) {
            case NO_ERROR:
                return;
            case ACCOUNT_DISABLED:
                event = "account disabled";
                break;
            case VERIFICATION_CODE_LIMIT:
                event = "verification code limit";
                break;
            default:
                event = "unknown error";
                break;
        }

        final String category;
        // The category depends on the runtime subclass. For example, ACCOUNT_DISABLED raised on
        // the verification code screen sends ("iCloud: sign in", "warning", "account disabled").
        // The same error on any other subclass uses "iCloud: transfer".
        if ((this instanceof ICloudSignInActivity) ||
                (this instanceof ICloudEnterVerificationCodeActivity)) {
            category = "iCloud: sign in";
        } else {
            category = "iCloud: transfer";
        }

        Analytics.getInstance().sendEvent(category, "warning", event);
    }

    /**
     * Stops service and navigates to iCloud sign in screen
     */
    protected void abortToSignIn() {
        // The service is stopped and unbound first. On the sign-in screen itself, nothing else
        // happens because the user is already there.
        stopConnectionService();
        if (!(this instanceof ICloudSignInActivity)) {
            startActivities(getSignInBackStack());
        }
    }

    /**
     * Binds to ICloudConnectionService, creates the service and starts it.
     * @param listener StatusListener to receive updates from the connection module.
     */
    protected void bindToService(ICloudBaseActivity listener) {
        // The listener serves as both the Context and the ServiceConnection. Because the service
        // is started as well as bound, Android keeps it running after unbinding until it is
        // stopped, which is what lets several activities share it.
        Intent intent = new Intent(listener, ICloudConnectionService.class);
        startService(intent);
        bindService(intent, listener, Context.BIND_NOT_FOREGROUND);
    }

    protected void disableConnectionDialog() {
        dismissDialogFragment();
    }

    /**
     * Intent array to take the user to the iCloud sign in activity
     * @return Intent array with all the correct steps to the iCloud sign in.
     */
    protected Intent[] getSignInBackStack() {
        // CLEAR_TASK together with NEW_TASK discards the current task. Welcome becomes its root,
        // with sign-in on top, so pressing back from sign-in leads to Welcome.
        Intent[] backStack = new Intent[2];
        backStack[0] = new Intent(this, WelcomeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        backStack[1] = new Intent(this, ICloudSignInActivity.class);
        return backStack;
    }

    @Override
    protected void onDestroy() {
        // Removes the listener and unbinds before the activity is torn down, so the service never
        // calls back into a destroyed activity.
        unbindFromConnectionService();
        super.onDestroy();
    }

    @Override
    public void onError(ICloudErrorState errorState) {
        // Analytics are sent before any dialog is shown. NO_ERROR is skipped both here and in the
        // switch below.
        sendErrorToAnalytics(errorState);

        switch (errorState) {
            case NO_ERROR:
                break;
            case ACCOUNT_DISABLED:
                ICloudAccountDisabledDialog disabledDialog = new ICloudAccountDisabledDialog();
                displayDialog(disabledDialog.build(this, new
                        DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        abortToSignIn();
                    }
                }));
                break;
            case VERIFICATION_CODE_LIMIT:
                ICloudVerificationCodeLimitDialog verificationCodeLimitDialog =
                        new ICloudVerificationCodeLimitDialog();
                displayDialog(verificationCodeLimitDialog.build(this, new
                        DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        abortToSignIn();
                    }
                }));
                break;
            default:
                ICloudConnectionErrorDialog errorDialog = new ICloudConnectionErrorDialog();
                displayDialog(errorDialog.build(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        abortToSignIn();
                    }
                }));
                break;
        }
    }

    @Override
    protected void onResume() {
        // Registers this activity as listener again when the user returns to it. Before the first
        // connection mService is null, and onServiceConnected does the registration instead.
        if (mService != null) {
            mService.setListener(this);
        }
        super.onResume();
    }

    /**
     * Called from android when we have a connection to the service
     * @param name service component name
     * @param service IBinder from the service
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Once we have a successful connection we can get an instance of our service so we can
        // communicate with it through out the activity lifecycle
        ICloudConnectionServiceBinder binder = (ICloudConnectionServiceBinder) service;
        // The cast assumes the binder comes from ICloudConnectionService. Any other IBinder would
        // throw ClassCastException.
        mService = binder.getService();
        mBoundToService = true;
        mService.setListener(this);
    }

    /**
     * Called from android when we have disconnected from the service
     * @param name service component name
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the connection is lost. Clearing both fields makes the later
        // stop and unbind calls do nothing.
        mService.removeListener(this);
        mBoundToService = false;
        mService = null;
    }

    protected void sendSignInFailedAnalyticsData() {
        Analytics.getInstance().sendEvent("iCloud: sign in", "status",
                "failed");
    }

    protected void sendSignInNoDevicesAnalyticsData() {
        Analytics.getInstance().sendEvent("iCloud: sign in", "warning",
                "no devices");
    }

    protected void sendSignInSuccessAnalyticsData(ICloudIterationResult iterationResult) {
        // Records "wifi" only when internet access goes through Wi-Fi, and "mobile data"
        // otherwise.
        String method = DeviceManager.isInternetAvailableThroughWifi(this) ?
                "wifi" : "mobile data";
        // Only SELECT_TRUSTED_DEVICE counts as two-step verification. For example, a caller
        // passing LOGIN_SUCCESS records "no".
        boolean twoStepVerificationUsed = iterationResult == ICloudIterationResult
                .SELECT_TRUSTED_DEVICE;

        // Sends three separate events under the same "iCloud: sign in" category.
        Analytics.getInstance().sendEvent("iCloud: sign in", "method used",
                method);
        Analytics.getInstance().sendEvent("iCloud: sign in", "status",
                "ok");
        Analytics.getInstance().sendEvent("iCloud: sign in",
                "two step verification used",
                twoStepVerificationUsed ? "yes" : "no");
    }

    protected void showConnectionDialog(DialogInterface.OnCancelListener listener) {
        // The given listener runs if the user cancels the progress dialog. Subclasses use this to
        // cancel a pending request.
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        displayDialog(progressDialog.build(this, listener));
    }

    /**
     * Stops the iCloud services and unbinds from the service
     */
    protected void stopConnectionService() {
        // The service is told to stop only while bound. Unbinding follows in every case, and does
        // nothing if nothing is bound.
        if (mService != null) {
            if (mBoundToService) {
                mService.stop();
            }
        }
        unbindFromConnectionService();
    }

    /**
     * Unbinds from the ICloudConnectionService
     */
    protected void unbindFromConnectionService() {
        // Both fields are reset after unbinding, so a second call, for example from onDestroy
        // after abortToSignIn, does nothing.
        if (mService != null) {
            if (mBoundToService) {
                mService.removeListener(this);
                unbindService(this);
                mBoundToService = false;
                mService = null;
            }
        }
    }

    /**
     * Empty defaults, so a subclass overrides only the callbacks it needs.
     */
    @Override
    public void onProgressUpdated(double progress, ICloudIterationState state) {
    }

    @Override
    protected void onTransfer(boolean afterReset) {
    }
}
