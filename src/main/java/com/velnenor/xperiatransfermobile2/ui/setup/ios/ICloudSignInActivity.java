/*
 * Collects the iCloud user name and password, checks their format and whether the internet is
 * reachable, then starts a sign-in through the connection service held by the base activity. If
 * the service is already bound, sign-in is sent at once. Otherwise the activity binds, calls
 * doStart once connected, and sends the stored credentials when a LOGIN_REQUIRED result arrives in
 * onActionNeeded. Service callbacks drive the rest: progress feeds the progress dialog and a
 * one-time IDD event, success opens the transfer screen, two-factor opens the code screen, and
 * NOT_AUTHORIZED shows an inline error and stops the service.
 */
package com.velnenor.xperiatransfermobile2.ui.setup.ios;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudErrorState;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudIteration;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudIterationState;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudNoConnectionDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.ProgressDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.ICloudTransferActivity;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

public class ICloudSignInActivity extends ICloudBaseActivity {

    private static final int STEP_SIGN_IN = 1;

    /**
     * Reset to false by every onNext and set by the first positive progress, so the
     * prepare-started IDD event goes out at most once per sign-in attempt.
     */
    private boolean mIddPrepareEventSent;

    /**
     * Kept after onNext so that a later LOGIN_REQUIRED callback can resend the same credentials
     * without reading the fields again.
     */
    private String mUsername;

    private String mPassword;

    /**
     * Used when the connection dialog is canceled: the service is stopped before the dialog
     * closes, so the sign-in does not keep running in the background.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            stopConnectionService();
            dialog.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icloud_sign_in);
        updateActionBar();

        setClickListeners();

        if (Analytics.isEnabled()) {
            Analytics.getInstance().prepare();
        }
    }

    public void onNext(View view) {
        TransferLog.d();

        // The user name is trimmed, but the password below is not, so spaces in a password are
        // sent as typed.
        mUsername = ((EditText)findViewById(R.id.username)).getText().toString().trim();
        mPassword = ((EditText)findViewById(R.id.password)).getText().toString();

        boolean isOnline = DeviceManager.isInternetAvailable(this);

        // The format check comes first in the &&, so it always runs and updates the inline error
        // labels, even when the device is offline.
        if (!(checkUsernameAndPasswordFormat() && isOnline)) {
            // Only the offline case gets a dialog; format problems are already shown by the labels
            // that checkUsernameAndPasswordFormat sets.
            if (!isOnline) {
                DialogFragment dialog = new ICloudNoConnectionDialogFragment()
                        .build(this, new DialogInterface.OnClickListener() {
                            // The button handler is empty, so the dialog's button takes no further
                            // action here.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                displayDialog(dialog);
                if (Analytics.isEnabled()) {
                    Analytics.getInstance().sendEvent(
                            "iCloud: sign in",
                            "warning", "no internet");
                }
            }
            return;
        }

        // Start a fresh IDD session for this sign-in attempt.
        IddManager.clearIddData(true);
        IddManager.addIddPreviousManufacturer(IddConstants.Company.APPLE);
        IddManager.addIddTransferMethod(IddConstants.TransferMethod.ICLOUD_DOWNLOAD);
        IddManager.sendIddEvent(IddConstants.Event.XT2_INIT_ON_RECEIVER);
        mIddPrepareEventSent = false;

        showConnectionDialog(onCancelListener);

        // With no bound service, sign-in is deferred: binding leads to onServiceConnected and
        // doStart, and the credentials are sent from the LOGIN_REQUIRED branch.
        if (mService != null && mBoundToService) {
            mService.doSignIn(mUsername, mPassword);
        } else {
            bindToService(this);
        }
    }

    @Override
    protected int getCurrentStep() {
        return STEP_SIGN_IN;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        TransferLog.d();
        super.onServiceConnected(name, service);// NOPMD
        mService.doStart();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        TransferLog.d();
        // Clearing both fields makes the next onNext bind again rather than call a disconnected
        // service.
        mBoundToService = false;
        mService = null;
    }

    /**
     * Intentionally empty; this screen does not use the manifest data.
     */
    @Override
    public void onDataManifestUpdated(final long totalSizeToTransfer,
            final String contentProfile) { }

    @Override
    public void onProgressUpdated(final double progress,
                                  ICloudIterationState iterationState) {
        // A progress of 0 sends nothing; the first value above 0, such as 0.05, sends the event
        // and sets the flag.
        if (!mIddPrepareEventSent && 0 < progress) {
            IddManager.sendIddEvent(IddConstants.Event.XT2_PREPARE_STARTED_ON_RECEIVER);
            mIddPrepareEventSent = true;
        }
        DialogFragment currentDialog = getCurrentDialog();
        // Progress goes only to a ProgressDialogFragment; any other current dialog, such as the
        // no-connection dialog, is left untouched.
        if (null != currentDialog && currentDialog instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment)currentDialog).publishProgress(progress);
        }
    }

    @Override
    public void onActionNeeded(final ICloudIteration iteration) {
        TransferLog.d("iteration = [" + iteration + "]");
        switch (iteration.getIterationResult()) {
            case LOGIN_REQUIRED:
                mService.doSignIn(mUsername, mPassword);
                break;
            case LOGIN_SUCCESS:
                disableConnectionDialog();
                IddManager.addIddDataSenderInfoForICloud();
                if (Analytics.isEnabled()) {
                    sendSignInSuccessAnalyticsData(iteration.getIterationResult());
                }
                Intent intent = new Intent(this, ICloudTransferActivity.class);
                // The transfer screen is started with a fixed device id of 0.
                intent.putExtra("EXTRA_DEVICE_ID", 0);
                startActivity(intent);
                break;
            case TWO_FACTOR_AUTH_REQUIRED:
                disableConnectionDialog();
                Intent twoFactorIntent
                        = new Intent(this, ICloudEnterVerificationCodeActivity.class);

                twoFactorIntent.putExtra("two_factor_auth", true);
                startActivity(twoFactorIntent);
                break;
            // Any other iteration result is ignored on this screen.
            default:
                break;
        }
    }

    @Override
    public void onError(final ICloudErrorState errorCode) {
        TransferLog.d("errorCode = [" + errorCode + "]");
        switch (errorCode) {
            // Wrong credentials reuse the credentials_incorrect label that also shows the
            // empty-password error, then stop the service so the next attempt starts fresh.
            case NOT_AUTHORIZED:
                disableConnectionDialog();
                TextView textView = (TextView)findViewById(R.id.credentials_incorrect);
                textView.setText(R.string.error_incorrect_icloud_credentials);
                textView.setVisibility(View.VISIBLE);
                stopConnectionService();
                break;
            default:
                if (Analytics.isEnabled()) {
                    sendSignInFailedAnalyticsData();
                }
                // Every other error is logged to analytics when that is enabled and then passed to
                // the base activity's handling.
                super.onError(errorCode);
        }
    }

    private void setClickListeners() {
        findViewById(R.id.username).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the default long-press handling is
                // skipped only while the field is empty.
                return ((EditText)v).getText().length() == 0;
            }
        });

        findViewById(R.id.password).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return ((EditText)v).getText().length() == 0;
            }
        });
        updateActionBar();
    }

    private boolean checkUsernameAndPasswordFormat() {
        boolean validUsername = false;
        boolean validPassword = false;
        if (!mUsername.isEmpty()) {
            if(mUsername.contains("@")){
                String[] usernameSplitted = mUsername.split("@");
                if (usernameSplitted.length == 2 && usernameSplitted[1].contains(".")
                        && usernameSplitted[1].split("\\.").length >= 2) {
                    validUsername = true;
                    findViewById(R.id.username_incorrect).setVisibility(View.GONE);
                }
            }
        }
        // The label is shown for any invalid or empty user name and hidden only when the checks
        // above pass.
        if (!validUsername) {
            findViewById(R.id.username_incorrect).setVisibility(View.VISIBLE);
        }

        // An empty password puts the password error text into the shared credentials label,
        // replacing any earlier wrong-credentials text.
        if (mPassword.isEmpty()) {
            TextView passwordTextView = ((TextView)findViewById(R.id.credentials_incorrect));
            passwordTextView.setText(R.string.icloud_sign_in_password_error);
            passwordTextView.setVisibility(View.VISIBLE);
        } else {
            validPassword = true;
            findViewById(R.id.credentials_incorrect).setVisibility(View.GONE);
        }
        return validUsername && validPassword;
    }
}
