/*
 * Decides at launch whether the installed app is out of date and then routes to the first transfer
 * screen. onCreate may stop at a prototype-signing dialog; otherwise it runs the owner check, and
 * for the owner each onResume runs checkIfCtaDevice, which leads to onCtaCheckDone. That step
 * shows a consent dialog or calls checkLatestVersion, which asks AppUpdateChecker on CTA devices
 * and Play Core elsewhere. updateIfNeeded then either shows the update screen, where
 * onUpdateClicked opens a store, or calls moveToNext. moveToNext picks the next activity from the
 * launch intent's extras, records start events and finishes. mAppId is shared between the CTA
 * listener and onUpdateClicked.
 */
package com.velnenor.xperiatransfermobile2.ui;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.XtmContract;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.CtaUserConsentDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.LiveSignedApkOnPrototypeDialog;
import com.velnenor.xperiatransfermobile2.ui.setup.IntentLandingScreenActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.SenderReceiverActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.WelcomeActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.ICloudSignInActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.ApkSignatureUtil;
import com.velnenor.xperiatransfermobile2.util.AppDisabler;
import com.velnenor.xperiatransfermobile2.util.AppUpdateChecker;
import com.velnenor.xperiatransfermobile2.util.AppUtils;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.util.Arrays;
import java.util.Locale;

/**
 * The launch activity of XPERIA Transfer. Will only be visible when XT needs
 * to be updated, otherwise it moves on to the first transfer screen.
 */
public class CompatibilityCheckerActivity extends TransitionActivity
        implements AppUpdateChecker.UpdateCheckListener {
    /**
     * Base of the Play Store details link; onUpdateClicked appends the package name on non-CTA
     * devices.
     */
    private static final String STORE_URI = "https://play.google.com/store/apps/details?id=";

    /**
     * Set only when getIntent returns null, so it is kept apart from the "extra missing" defaults
     * below.
     */
    private static final int NO_INTENT = -2;

    /**
     * Default for a missing transfer type extra; moveToNext treats it like NO_INTENT and then
     * looks at the device extra.
     */
    private static final int NO_TRANSFER_TYPE = -3;

    /**
     * Default for a missing old-device extra; it leads to WelcomeActivity as a launcher start.
     */
    private static final int DEVICE_NOT_SELECTED = -1;

    /**
     * Set only by mVersionCheckListener when an update is found. onUpdateClicked on CTA devices
     * parses it with Long.parseLong, so it must hold a number by then.
     */
    private String mAppId;

    /**
     * Gates onResume: only the owner runs the update check and routing chain.
     */
    private boolean mIsOwner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this dialog is shown, onCreate returns before the owner check, so mIsOwner stays
        // false and onResume does nothing; only the dialog's buttons drive the flow.
        if (DeviceManager.isSonyDevice() && ApkSignatureUtil.isSonyXperiaSignedLive(this)
                && !DeviceManager.hasPlatformPermission(this)) {
            showLiveSignedApkOnPrototypeDialog();
            return;
        }

        // A true result from disableAppIfNotOwner is taken to mean that the current user is not
        // the owner.
        mIsOwner = !AppDisabler.disableAppIfNotOwner(this, CompatibilityCheckerActivity.class);
        if (!mIsOwner) {
            AppDisabler.showOwnerOnlyDialog(this);
        }
        getActionBar().setDisplayHomeAsUpEnabled(false);
        if (Analytics.isEnabled()) {
            String preloaded = AppUtils.isApplicationPreloaded(this) ? "pre-loaded" : "not pre-loaded";
            Analytics.getInstance().sendEvent(
                    "App start", "counter", preloaded);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsOwner) {
            // Runs on every resume, so coming back to this activity repeats the CTA check, consent
            // and version check.
            checkIfCtaDevice();
        }
    }

    private void checkLatestVersion() {
        // The layout must be set before setIsLoading, which looks up its views and shows only the
        // progress bar.
        setContentView(R.layout.activity_compatibility_view);
        setIsLoading(true);
        if (DeviceManager.isCtaDevice(this)) {
            TextView subTitleText = (TextView) this.findViewById(R.id.subtitle);
            subTitleText.setText(R.string.update_app_view_subtitle_mlc);
            // The result comes back in mVersionCheckListener, not in this activity's own
            // onUpdateCheckCompleted.
            AppUpdateChecker.getInstance(this)
                    .checkUpdate(this.getPackageName(), mVersionCheckListener);
        } else {
            Task<AppUpdateInfo> appUpdateInfoTask
                    = AppUpdateManagerFactory.create(this).getAppUpdateInfo();

            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                int availability = appUpdateInfo.updateAvailability();
                TransferLog.d("availability = " + availability);
                // Any state other than UPDATE_AVAILABLE, including an update already in progress,
                // continues without updating.
                if (availability != UpdateAvailability.UPDATE_AVAILABLE) {
                    moveToNext();
                } else {
                    int versionCode = appUpdateInfo.availableVersionCode();
                    TransferLog.d("version code in Google Play: " + versionCode);
                    // The Play version code is turned into the dotted name so that
                    // checkUpdateNeeded can compare it with the installed version string.
                    String versionName = getVersionName(versionCode);
                    updateIfNeeded(versionName);
                }
            });

            // If the Play query fails, the app continues to the next screen instead of blocking on
            // the update check.
            appUpdateInfoTask.addOnFailureListener(e -> {
                TransferLog.d(e.getMessage());
                moveToNext();
            });
        }
    }

    /**
     * Compares only the first and fifth dot-separated fields, which are major and micro in
     * getVersionName's format. For example, installed 2.1.0.A.3.7 against 2.4.0.A.3.9 gives false,
     * because both fields are equal. Against 2.0.0.A.4.0 it gives true, because 3 is less than 4.
     * Both strings need at least five fields with numbers in the first and fifth; otherwise
     * parsing throws.
     */
    private boolean checkUpdateNeeded(String version) {
        String installedVersion = DeviceManager.getApkVersion(this);
        String[] current = installedVersion.split("\\.");
        String[] available = version.split("\\.");
        TransferLog.d("currentDigits = " + Arrays.toString(current));
        TransferLog.d("latestDigits = " + Arrays.toString(available));

        int currentValue = Integer.parseInt(current[0]);
        int availableValue = Integer.parseInt(available[0]);

        if (currentValue < availableValue) {
            return true;
        } else if (currentValue == availableValue) {
            currentValue = Integer.parseInt(current[4]);
            availableValue = Integer.parseInt(available[4]);
            if (currentValue < availableValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the correct intent to start with depending on the transfer type.
     *
     * @return The intent to use.
     */
    private Intent getTransferTypeIntent(int transferType) {
        // For every type the entry point is recorded and the type is stored before the switch
        // picks the screen.
        IddManager.addIddDataAppStartEntryPoint(transferType);
        // Any type not named in the switch keeps WelcomeActivity, and no step count is set for it.
        Intent intent = new Intent(this, WelcomeActivity.class);
        XTPreferences.setTransferType(this, transferType);

        switch (transferType) {
            case XTConstants.TRANSFER_TYPE_ICLOUD:
                intent = new Intent(this, ICloudSignInActivity.class);
                XTPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_IOS);
                break;
            case XTConstants.TRANSFER_TYPE_ANDROID:
            // Type 7 is routed exactly like TRANSFER_TYPE_ANDROID.
            case 7:
                intent = new Intent(this, SenderReceiverActivity.class);
                XTPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_ANDROID);
                break;
            case XTConstants.TRANSFER_TYPE_IOS:
                intent = new Intent(this, PairingActivity.class);
                XTPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_IOS);
                break;
        }
        return intent;
    }

    /**
     * Unpacks the version code by bit fields: bits 21 and up give major (5 bits), bits 17-20
     * minor, 13-16 build, 10-12 micro and 0-9 patch, with a fixed "A" as the fourth field. For
     * example, 6565913 = (3<<21)+(2<<17)+(1<<13)+(4<<10)+25 gives "3.2.1.A.4.25".
     */
    private String getVersionName(int versionCode) {
        int major = ((versionCode >> 21) & 0x1f);
        int minor = ((versionCode >> 17) & 0x0f);
        int build = ((versionCode >> 13) & 0x0f);
        int micro = ((versionCode >> 10) & 0x07);
        int patch = ((versionCode) & 0x3ff);
        String versionName = String.valueOf(major) + "." +
                String.valueOf(minor) + "." +
                String.valueOf(build) + "." +
                String.valueOf("A") + "." +
                String.valueOf(micro) + "." +
                String.valueOf(patch);
        TransferLog.d("versionCode: " + versionCode + " > versionName: " + versionName);
        return versionName;
    }

    /**
     * Move to the correct activity depending on if XT2 is called from a setup
     * wizard or from another entry point.
     */
    private void moveToNext() {
        // In this case it goes straight to WelcomeActivity, with no start events recorded and no
        // start source stored.
        if (DeviceManager.shouldDisableXT2()) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        XTPreferences.setSupportedContentIds(this, null);

        Intent intent = getIntent();
        // NO_INTENT arises only from a null intent; an intent without the extra gives
        // DEVICE_NOT_SELECTED instead.
        int deviceType = NO_INTENT;
        if (intent != null) {
            deviceType = intent.getIntExtra(
                    "com.velnenor.xperiatransfermobile2.intent.extra.OLD_DEVICE", DEVICE_NOT_SELECTED);
        }

        int transferType = NO_INTENT;

        if (intent != null) {
            transferType = intent.getIntExtra(
                    "com.velnenor.xperiatransfermobile2.intent.extra.TRANSFER_TYPE", NO_TRANSFER_TYPE);
        }

        // 1 when started without a device or transfer type, otherwise 2
        int appStartedFrom = XTConstants.APP_STARTED_FROM_GTKI;
        Intent nextIntent;

        // A transfer type extra takes priority; the device extra is read only when no transfer
        // type was given.
        switch (transferType) {
            case NO_INTENT:
            case NO_TRANSFER_TYPE:
                switch (deviceType) {
                    case NO_INTENT:
                    case DEVICE_NOT_SELECTED:
                        nextIntent = new Intent(this, WelcomeActivity.class);
                        // Only this branch records an entry point of 0 and marks the start as
                        // coming from the launcher, and it stores no transfer type.
                        IddManager.addIddDataAppStartEntryPoint(0);
                        appStartedFrom = XTConstants.APP_STARTED_FROM_LAUNCHER;
                        break;

                    case XtmContract.OLD_DEVICE_XPERIA:
                    case XtmContract.OLD_DEVICE_ANDROID:
                        nextIntent = new Intent(this, IntentLandingScreenActivity.class);
                        nextIntent.putExtra("com.velnenor.xperiatransfermobile2.intent.extra.OLD_DEVICE",
                                deviceType);
                        // The Android branch stores the transfer type but no total step count,
                        // unlike the iOS branch below.
                        XTPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_ANDROID);
                        break;

                    case XtmContract.OLD_DEVICE_IOS:
                        nextIntent = new Intent(this, IntentLandingScreenActivity.class);
                        nextIntent.putExtra("com.velnenor.xperiatransfermobile2.intent.extra.OLD_DEVICE",
                                deviceType);
                        XTPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_IOS);
                        XTPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_IOS);
                        break;

                    // An unknown device value opens WelcomeActivity without changing preferences,
                    // and the start source stays GTKI.
                    default:
                        nextIntent = new Intent(this, WelcomeActivity.class);
                        break;
                }
                break;
            default:
                nextIntent = getTransferTypeIntent(transferType);
                break;
        }
        // Stored before the permission check, so it is saved even when the app may not run.
        XTPreferences.setAppStartedFrom(this, appStartedFrom);

        // When execution is not allowed, the activity stays open with a dialog: no start event is
        // sent, nothing is launched and it does not finish.
        if (!DeviceManager.isAllowedToExecute(getApplicationContext())) {
            dismissDialogFragment();
            displayNotAllowedToExecuteDialog(true);
        } else {
            boolean fromLaunchAction = intent != null && intent.getAction() != null
                    && intent.getAction().equals("com.velnenor.xperiatransfermobile2.intent.action.LAUNCH");

            IddConstants.AppStartEvent appStartEvent = IddConstants.AppStartEvent.FROM_INTENT;
            // Example: started with no extras and the LAUNCH action gives FROM_SETTINGS; no extras
            // with another or no action gives FROM_HOME_ICON; any start with a transfer type or
            // known device gives FROM_INTENT.
            if (appStartedFrom == XTConstants.APP_STARTED_FROM_LAUNCHER) {
                appStartEvent = fromLaunchAction
                        ? IddConstants.AppStartEvent.FROM_SETTINGS
                        : IddConstants.AppStartEvent.FROM_HOME_ICON;
            }

            IddManager.addIddDataAppStartEvent(appStartEvent);
            IddManager.sendIddEvent(IddConstants.Event.XT2_APP_STARTED);
            startActivity(nextIntent);
            finish();
        }
    }

    private void onCtaCheckDone() {
        // When a data disclaimer is required, the version check waits until the user accepts the
        // consent dialog.
        if (CustomizationManager.shouldShowCTADataDisclaimer(this)) {
            showCtaUserConsentDialog();
        } else {
            checkLatestVersion();
        }
    }

    /**
     * Show or hide the loading view depending on the state from parameter.
     * Note: appropriate view identifiers must be given.
     *
     * @param isLoading true for loading state otherwise false.
     */
    private void setIsLoading(boolean isLoading) {
        View title = findViewById(R.id.title);
        View subTitle = findViewById(R.id.subtitle);
        View icon = findViewById(R.id.app_icon);
        View button = findViewById(R.id.button_update);
        View progressBar = findViewById(R.id.progress_bar);

        // In the loading state only the progress bar is visible; otherwise the title, subtitle,
        // icon and update button show and the bar is hidden.
        title.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        subTitle.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        icon.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        button.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        // Leaving the loading state happens only when an update is needed, so this event counts
        // the update screens shown.
        if (!isLoading && Analytics.isEnabled()) {
            String preloaded = AppUtils.isApplicationPreloaded(this) ? "pre-loaded" : "not pre-loaded";
            Analytics.getInstance().sendEvent("App start", "update needed", preloaded);
        }
    }

    private void showLiveSignedApkOnPrototypeDialog() {
        displayDialog(new LiveSignedApkOnPrototypeDialog()
                .build(this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button runs an update check with this activity as listener,
                        // which leads to onUpdateCheckCompleted; the negative button closes the
                        // activity.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            AppUpdateChecker.getInstance(CompatibilityCheckerActivity.this)
                                    .checkUpdate(CompatibilityCheckerActivity.this.getPackageName(),
                                            CompatibilityCheckerActivity.this);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            finish();
                        }
                    }
                }));
    }

    private void updateIfNeeded(String newVersion) {
        // When an update is needed, the screen stays open for the user to tap update, and
        // moveToNext is not called.
        if (checkUpdateNeeded(newVersion)) {
            setIsLoading(false);
        } else {
            moveToNext();
        }
    }

    //This listener is used for the update check on CTA devices.
    private AppUpdateChecker.UpdateCheckListener mVersionCheckListener
            = new AppUpdateChecker.UpdateCheckListener() {
        @Override
        public void onUpdateCheckCompleted(AppUpdateChecker.CheckedParams checkedParams) {
            TransferLog.d("mVersionCheckListener: " + checkedParams.getResult());
            // Any result other than UPDATE_AVAILABLE continues to the next screen. With
            // UPDATE_AVAILABLE, mAppId is saved before the comparison so that onUpdateClicked can
            // build the store URI.
            switch (checkedParams.getResult()) {
                case UPDATE_AVAILABLE:
                    String newVersion = checkedParams.getVersion();
                    // If the checker reports an update but gives no version, neither branch runs
                    // and the screen keeps its loading state.
                    if (!TextUtils.isEmpty(newVersion)) {
                        mAppId = checkedParams.getAppId();
                        updateIfNeeded(newVersion);
                    }
                    break;
                default:
                    moveToNext();
                    break;
            }
        }
    };

    /**
     * With a ready SIM and phone permission, the China SIM state is recorded through
     * CustomizationManager. Without permission, it asks for the permission and returns only when
     * the target SDK is M or higher and the rationale should be shown; then onCtaCheckDone is not
     * reached from here. In every other case it goes on to onCtaCheckDone.
     */
    public void checkIfCtaDevice() {

        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (PermissionUtil.isPhonePermissionGranted(this)) {
                CustomizationManager.setIsChinaSimCardInserted(this);
            } else if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.M)
                    && shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                requestPhonePermission();
                return;
            }
        }

        // For models starting with "G11", the China flag comes from the default locale's country
        // being CN, not from the SIM.
        if (Build.MODEL.startsWith("G11")) {
            boolean isChinaSimCard = Locale.getDefault().getCountry().equals(
                    new Locale("zh", "CN").getCountry());
            XTPreferences.setIsChinaSimCardInserted(getBaseContext(), isChinaSimCard);
        }
        onCtaCheckDone();
    }

    /**
     * Reached only from the prototype-signing dialog. When an update exists, it opens the update
     * URI built from the numeric app id. Then, whatever the result, it starts the uninstall screen
     * for this package and finishes.
     */
    @Override
    public void onUpdateCheckCompleted(AppUpdateChecker.CheckedParams checkedParams) {
        TransferLog.d("onUpdateCheckCompleted() " + checkedParams.getResult());
        switch (checkedParams.getResult()) {
            case UPDATE_AVAILABLE:
                String appId = checkedParams.getAppId();
                if (!TextUtils.isEmpty(appId)) {
                    Uri packageUri = ContentUris.withAppendedId(AppUpdateChecker.UPDATE_CONTENT_URI,
                            Long.parseLong(appId));
                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW, packageUri);

                    startActivity(downloadIntent);

                }
                break;
            default:
        }
        // Uninstall this app after the update check
        Uri packageUri = Uri.fromParts("package", getPackageName(), null);
        Intent packageIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        startActivity(packageIntent);
        finish();
    }

    /**
     * CTA devices open the update URI built from mAppId; all other devices open the Play Store
     * page. In both cases the activity finishes.
     */
    public void onUpdateClicked(View view) {
        Intent intent;
        if (DeviceManager.isCtaDevice(this)) {
            Uri packageUri = ContentUris
                    .withAppendedId(AppUpdateChecker.UPDATE_CONTENT_URI, Long.parseLong(mAppId));
            intent = new Intent(Intent.ACTION_VIEW, packageUri);
        } else {
            String uri = STORE_URI + this.getPackageName();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void showCtaUserConsentDialog() {
        // Accepting continues to the version check; the other button calls TransitionActivity's
        // onFinish with null instead of continuing.
        displayDialog(new CtaUserConsentDialog().build(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkLatestVersion();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CompatibilityCheckerActivity.super.onFinish(null);
            }
        }));
    }

}
