/*
 * Lets the user enter the iCloud verification code, either a 4-character two-step code sent to a
 * trusted device or a 6-character two-factor code, chosen by EXTRA_TWO_FACTOR_AUTH. A length
 * filter and a Next-button rule make sure only a code of the exact length can be submitted. onNext
 * sends the code to the shared service at most three times, showing a progress dialog each time.
 * The service answers through onActionNeeded, where LOGIN_SUCCESS opens ICloudTransferActivity, or
 * through onError, where a wrong code shows an inline message. mState records where the current
 * attempt stands, and decides both whether the error label is visible and what cancelling the
 * dialog does.
 */
package com.velnenor.xperiatransfermobile2.ui.setup.ios;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudErrorState;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudIteration;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudIterationResult;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudIterationState;
import com.velnenor.xperiatransfermobile2.ui.custom.PinEditText;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudTooManyRequestsDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ProgressDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.ICloudTransferActivity;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

public class ICloudEnterVerificationCodeActivity extends ICloudBaseActivity {
    /**
     * Attempts 1 to 3 reach the service. A fourth press of Next shows the too-many-requests dialog
     * instead.
     */
    private static final long SEND_RETRIES_LIMIT = 3;
    /**
     * Read only in two-step mode, where the name is inserted into the subtitle.
     */
    public static final String EXTRA_DEVICE_NAME = "device_name";
    /**
     * Returned from getCurrentStep.
     */
    private static final int STEP_VERIFY_DEVICE = 2;

    /**
     * The number of dashes matches the matching code length below: four for two-step and six for
     * two-factor.
     */
    private static final String TWO_STEP_VERIFICATION_CODE_HINT = "- - - -";
    private static final String TWO_FACTOR_AUTHENTICATION_CODE_HINT = "- - - - - -";

    private static final int TWO_STEP_VERIFICATION_CODE_LENGTH = 4;
    private static final int TWO_FACTOR_AUTHENTICATION_CODE_LENGTH = 6;

    public static final String EXTRA_TWO_FACTOR_AUTH = "two_factor_auth";

    private PinEditText mAuthenticationCodeInput;
    private boolean mTwoFactorAuthActivated;
    private String mTrustedDeviceName;
    /**
     * Reset only in onCreate. A wrong code does not reset it, so the limit applies to all attempts
     * across one instance of this activity.
     */
    private int mSendCounter = 0;
    /**
     * Moves from INITIAL to TRYING_NEW_CODE when a code is sent, then to WRONG_CODE or SUCCESS
     * depending on the service's answer.
     */
    private ICloudVerificationState mState = ICloudVerificationState.INITIAL;

    private void hideSoftKeyboard(View fromView) {
        final InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(fromView.getWindowToken(), 0);
    }

    private void initPinEdit() {
        mAuthenticationCodeInput = (PinEditText) findViewById(R.id.authentication_code);
        mAuthenticationCodeInput.setRawInputType(Configuration.KEYBOARD_12KEY);
        mAuthenticationCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Hides the keyboard whenever the field loses focus. This includes the case
                    // where the Done action clears focus below.
                    hideSoftKeyboard(view);
                }
            }
        });
        mAuthenticationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Clearing focus triggers the focus listener, which hides the keyboard. Returning
                // false lets the default editor handling continue as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mAuthenticationCodeInput.clearFocus();
                }
                return false;
            }
        });
        mAuthenticationCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Next is enabled only at the exact length. For example, in two-factor mode 5
                // characters leave it disabled and 6 enable it. The LengthFilter stops input from
                // going beyond that length.
                Button continueButton = (Button) findViewById(R.id.next_button);
                if (mTwoFactorAuthActivated) {
                    continueButton.setEnabled(
                            editable.length() == TWO_FACTOR_AUTHENTICATION_CODE_LENGTH);
                } else {
                    continueButton
                            .setEnabled(editable.length() == TWO_STEP_VERIFICATION_CODE_LENGTH);
                }
            }
        });
    }

    private void showTooManyRequestsDialog() {
        ICloudTooManyRequestsDialog dialog = new ICloudTooManyRequestsDialog();
        // Tapping the dialog stops the service and returns the user to sign-in, as the base class
        // error dialogs do.
        displayDialog(dialog.build(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                abortToSignIn();
            }
        }));
        // The "too many requests" warning event is sent only when analytics is enabled.
        if (Analytics.isEnabled()) {
            Analytics.getInstance().sendEvent("iCloud: sign in", "warning",
                    "too many requests");
        }
    }

    /**
     * The error label is visible only in WRONG_CODE. onNext moves to TRYING_NEW_CODE first, so the
     * label is hidden while a new attempt is running.
     */
    private void updateInputErrorVisibility() {
        findViewById(R.id.verification_code_incorrect).setVisibility(
                mState == ICloudVerificationState.WRONG_CODE ? View.VISIBLE : View.GONE
        );
    }

    @Override
    protected int getCurrentStep() {
        return STEP_VERIFY_DEVICE;
    }

    @Override
    public void onActionNeeded(ICloudIteration iterationResult) {
        TransferLog.d("iteration = [" + iterationResult + "]");
        // Results other than LOGIN_SUCCESS are ignored on this screen.
        if (iterationResult.getIterationResult() == ICloudIterationResult.LOGIN_SUCCESS) {
            mState = ICloudVerificationState.SUCCESS;
            if (Analytics.isEnabled()) {
                // The result passed here is always LOGIN_SUCCESS, so two-step verification is
                // recorded as "no".
                sendSignInSuccessAnalyticsData(iterationResult.getIterationResult());
            }
            // Removes the progress dialog before moving on to the transfer screen.
            disableConnectionDialog();
            Intent intent = new Intent(this, ICloudTransferActivity.class);
            intent.putExtra("EXTRA_DEVICE_ID", 0);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so back from the transfer screen
            // does not return here.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mTwoFactorAuthActivated) {
            // In two-factor mode the pending request is cancelled on the service before the usual
            // back navigation runs.
            mService.cancel();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icloud_enter_verification_code);
        // Called after setContentView. Service callbacks may arrive as soon as the binding
        // connects.
        bindToService(this);
        updateActionBar();
        Bundle extras = getIntent().getExtras();
        // If the extra is missing, the value defaults to false and the screen runs in two-step
        // mode.
        mTwoFactorAuthActivated = extras.getBoolean(EXTRA_TWO_FACTOR_AUTH);
        TextView subTitle = (TextView) findViewById(R.id.subtitle);
        // Refers to the same view that initPinEdit later stores in mAuthenticationCodeInput.
        // Filters and hints are set here before the listeners are attached.
        PinEditText authenticationCode = (PinEditText) findViewById(R.id.authentication_code);
        InputFilter[] inputFilters;
        if (mTwoFactorAuthActivated) {
            subTitle.setText(getString(R.string.icloud_enter_two_step_auth_code_info_text));
            inputFilters = new InputFilter[] { new InputFilter.LengthFilter(
                    TWO_FACTOR_AUTHENTICATION_CODE_LENGTH) };
            authenticationCode.setHint(TWO_FACTOR_AUTHENTICATION_CODE_HINT);
        } else {
            // The trusted device name is read only in two-step mode. A missing extra gives null.
            mTrustedDeviceName = extras.getString(EXTRA_DEVICE_NAME);
            subTitle.setText(
                    getString(R.string.icloud_enter_verification_code_info_text, mTrustedDeviceName)
            );
            inputFilters = new InputFilter[] { new InputFilter.LengthFilter(
                    TWO_STEP_VERIFICATION_CODE_LENGTH) };
            authenticationCode.setHint(TWO_STEP_VERIFICATION_CODE_HINT);
        }
        authenticationCode.setFilters(inputFilters);
        initPinEdit();
        mSendCounter = 0;
        // mState is INITIAL at this point, so the error label starts hidden.
        updateInputErrorVisibility();
    }

    @Override
    public void onDataManifestUpdated(long totalSize, String categoryType) {
    }

    @Override
    public void onError(ICloudErrorState errorState) {
        TransferLog.d("Error while logging in with 2 step verification, errorCode = ["
                + errorState + "]");
        switch (errorState) {
            // Both wrong-code errors are handled inline without a dialog. The service error state
            // is reset so the next code can be tried, and the progress dialog is dismissed. Every
            // other error goes to the base class dialogs.
            case TWO_FACTOR_AUTHORIZATION_ERROR:
            case VERIFICATION_CODE_ERROR:
                mService.resetErrorState();
                disableConnectionDialog();
                mState = ICloudVerificationState.WRONG_CODE;
                updateInputErrorVisibility();
                break;
            default:
                super.onError(errorState);
                break;
        }
    }

    public void onNext(View view) {
        // For example, the counter goes 0→1, 1→2 and 2→3 with each send. At 3 the check fails and
        // the dialog appears.
        if (mSendCounter < SEND_RETRIES_LIMIT) {
            mSendCounter++;
            mState = ICloudVerificationState.TRYING_NEW_CODE;
            updateInputErrorVisibility();
            // The progress dialog is shown before the code is sent, so progress updates from the
            // service have a dialog to report to.
            showConnectionDialog(onCancelListener);
            mService.inputAuthenticationCode(mAuthenticationCodeInput.getText().toString());
        } else {
            showTooManyRequestsDialog();
        }
    }

    @Override
    public void onProgressUpdated(double progress, ICloudIterationState state) {
        // Progress is forwarded only when the dialog currently shown is a ProgressDialogFragment.
        // Otherwise the update is dropped.
        DialogFragment currentDialog = getCurrentDialog();
        if (currentDialog != null && currentDialog instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) currentDialog).publishProgress(progress);
        }
    }

    private DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Only in two-factor mode, and only while an attempt is running or after a wrong code,
            // is the service request cancelled. In SUCCESS or INITIAL nothing is cancelled. The
            // dialog is dismissed in every case.
            switch (mState) {
                case SUCCESS:
                    break;
                case INITIAL:
                    break;
                case WRONG_CODE:
                case TRYING_NEW_CODE:
                    if (mTwoFactorAuthActivated) {
                        mService.cancel();
                    }
                    break;
            }
            dialog.dismiss();
        }
    };
}
