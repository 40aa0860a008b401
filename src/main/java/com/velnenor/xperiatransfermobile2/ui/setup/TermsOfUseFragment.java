/*
 * Shows the terms-of-use page inside WelcomeActivity and hands control back to that activity when
 * the user accepts. One customization flag picks both the layout and the disclaimer text. The flag
 * is stored in onCreateView so that onViewCreated adds the decline button and notification request
 * only for the alternate layout. Accepting records the disclaimer as verified. The activity then
 * either requests all permissions or shows its next screen.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * Simple fragment to display EULA and disclaimer string
 */
public class TermsOfUseFragment extends Fragment {
    /**
     * Set in onCreateView and read in onViewCreated, which the fragment lifecycle runs afterwards.
     */
    private boolean shouldShowMlcLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        shouldShowMlcLayout = CustomizationManager.shouldShowMlcStringOnlyMlcApk(getContext());
        if (shouldShowMlcLayout) {
            return inflater
                    .inflate(R.layout.fragment_terms_of_use_for_mlc_apk, container, false);
        } else {
            return inflater
                    .inflate(R.layout.fragment_terms_of_use, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any host other than WelcomeActivity throws ClassCastException here.
        final WelcomeActivity welcomeActivity = (WelcomeActivity) getActivity();

        // Welcome activity is null
        if (welcomeActivity == null) {
            return;
        }

        StringBuilder disclaimertxt = new StringBuilder();
        TextView legalDisclaimer = (TextView) view.findViewById(R.id.legal_disclaimer);

        if (CustomizationManager.shouldShowMlcStringOnlyMlcApk(getContext())) {
            disclaimertxt.append(getString(R.string.disclaimer_eula_mlc));
        } else {
            disclaimertxt.append(getString(R.string.disclaimer_eula));
        }

        // The disclaimer string is HTML; LinkMovementMethod makes its links tappable, and they are
        // drawn white.
        legalDisclaimer.setText(Html.fromHtml(disclaimertxt.toString()));
        legalDisclaimer.setLinkTextColor(
                getResources().getColor(android.R.color.white, null));
        legalDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        final boolean isAllPermissionRequestEnabled = CustomizationManager
                .isAllPermissionRequestEnabled(welcomeActivity);
        if (isAllPermissionRequestEnabled) {
            // hide the call log icon up to API 26 and the "nearby devices" icon up to API 30
            if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.O)) {
                view.findViewById(R.id.permission_icon_calllog).setVisibility(View.GONE);
            }
            if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.R)) {
                view.findViewById(R.id.permission_nearby_devices).setVisibility(View.GONE);
            }
        } else {
            // Remove permission icons and description if run-time permissions are disabled
            view.findViewById(R.id.permission_description).setVisibility(View.GONE);
            view.findViewById(R.id.permission_icons).setVisibility(View.GONE);
        }

        // This EULA flag is set as soon as the page is shown, while the separate
        // disclaimer-verified flag waits for the accept button.
        if (!XTPreferences.isDisclaimerVerified(getContext())) {
            XTPreferences.setEulaDisclaimerVerified(getContext());
        }

        Button buttonAccept = (Button) view.findViewById(R.id.button_accept);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XTPreferences.setDisclaimerVerified(getContext());
                // Permissions are requested only when the all-at-once request is enabled and
                // verifyPermissions reports the full list not granted; otherwise the activity
                // moves on.
                if (isAllPermissionRequestEnabled
                        && !PermissionUtil.verifyPermissions(getContext(), PermissionUtil.getAllPermissions())) {
                    welcomeActivity.requestAllPermissions();
                } else {
                    welcomeActivity.displayCorrectScreen();
                }
            }
        });
        if (shouldShowMlcLayout) {
            // On Android 13 (TIRAMISU) targets and higher, the alternate layout asks for
            // notification permission as soon as the page appears, before any button press.
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.TIRAMISU)) {
                if (!PermissionUtil.verifyPermissions(getContext(), PermissionUtil.getPostNotificationsPermission())) {
                    welcomeActivity.requestPostNotificationsPermission();
                }
            }

            Button decline = (Button) view.findViewById(R.id.button_decline);
            decline.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Declining closes the host activity; the null check covers a click that
                    // arrives after the fragment is detached.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });

        }
    }
}
