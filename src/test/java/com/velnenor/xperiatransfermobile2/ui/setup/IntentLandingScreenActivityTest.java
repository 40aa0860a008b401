/*
 * Starts IntentLandingScreenActivity with EXTRA_OLD_DEVICE set to the iOS or the Android value. It
 * then checks the device label, the total step count stored in XTPreferences and which activity
 * each button starts. start grants every permission and builds the screen through setup. next
 * clicks a button and returns the class name of the activity started.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.XtmContract;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The landing screen of an outside launch: next and wrong device, for Android and iPhone. */
@RunWith(RobolectricTestRunner.class)
public class IntentLandingScreenActivityTest {

    private IntentLandingScreenActivity start(int oldDevice) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.getAllPermissions());
        Intent intent = new Intent(app, IntentLandingScreenActivity.class)
                .putExtra(XtmContract.EXTRA_OLD_DEVICE, oldDevice);
        return Robolectric.buildActivity(IntentLandingScreenActivity.class, intent).setup().get();
    }

    private String next(IntentLandingScreenActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so in the Android test
        // the second call sees what the wrong-device click started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void iphoneLandingGoesToPairing() {
        IntentLandingScreenActivity activity = start(XtmContract.OLD_DEVICE_IOS);
        assertEquals(activity.getString(R.string.device_type_ios),
                ((TextView) activity.findViewById(R.id.device_type)).getText().toString());
        // The iPhone path counts 3 steps, against 6 for the Android path below.
        assertEquals(3, XTPreferences.getTotalStepsCount(activity));
        assertEquals(PairingActivity.class.getName(), next(activity, R.id.next_button));
    }

    @Test
    public void androidLandingGoesToSenderReceiverOrBackToWelcome() {
        IntentLandingScreenActivity activity = start(XtmContract.OLD_DEVICE_ANDROID);
        assertEquals(6, XTPreferences.getTotalStepsCount(activity));
        assertEquals(SenderReceiverActivity.class.getName(), next(activity, R.id.next_button));
        // The same screen still answers the wrong-device button after Next, starting
        // WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(), next(activity, R.id.wrong_device_button));
    }
}
