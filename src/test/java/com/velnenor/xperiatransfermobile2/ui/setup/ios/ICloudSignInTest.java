/*
 * Walks ICloudSignInActivity and ICloudEnterVerificationCodeActivity against the account from
 * ICloudStandIn. Per test, the account JSON is marked locked or given a code-request limit, or the
 * service is stopped. signIn fills in the appleId and a password and taps sign in. next waits for
 * the given activity to be started, checks its class and builds it from that intent. awaitDialog
 * waits for a dialog fragment tagged with its class name. The success test compares the counts in
 * IOSContentTypeList with the account's arrays and with fixed photo and video counts.
 */
package com.velnenor.xperiatransfermobile2.ui.setup.ios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.Await;
import com.velnenor.xperiatransfermobile2.ICloudStandIn;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudAccountDisabledDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudConnectionErrorDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudTooManyRequestsDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ICloudVerificationCodeLimitDialog;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.ICloudTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing in to iCloud (the stand-in's account) on the sign-in and verification-code screens, and
 * what the user sees when the password, the account, the code or the connection fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ICloudSignInTest {

    private Application mApp;

    /**
     * Read in setUp; tests set fields on it before signing in.
     */
    private JSONObject mAccount;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAccount = ICloudStandIn.account();
        // As the iCloud button of the welcome screen leaves it.
        XTPreferences.setTransferType(mApp, 4);
    }

    private ICloudSignInActivity signIn(String password) throws Exception {
        ICloudSignInActivity activity =
                Robolectric.buildActivity(ICloudSignInActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.username)).setText(mAccount.getString("appleId"));
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    /** The next screen the app opens, created as the system would. */
    private <T extends Activity> T next(Class<T> type) {
        Intent[] next = new Intent[1];
        Await.until(type.getSimpleName(),
                () -> (next[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        // idle lets the new screen's queued start-up work run before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void enterCode(ICloudEnterVerificationCodeActivity activity, String code) {
        ((TextView) activity.findViewById(R.id.authentication_code)).setText(code);
        activity.findViewById(R.id.next_button).performClick();
    }

    private static void awaitDialog(Activity activity, Class<?> type) {
        Await.until(type.getSimpleName(), () -> activity.getFragmentManager()
                .findFragmentByTag(type.getName()) != null);
    }

    @Test
    public void signInWithCodeShowsTheAccountsContent() throws Exception {
        signIn(mAccount.getString("password"));
        ICloudEnterVerificationCodeActivity code = next(ICloudEnterVerificationCodeActivity.class);
        enterCode(code, mAccount.getString("verificationCode"));
        next(ICloudTransferActivity.class);

        IOSContentTypeList content = IOSContentTypeList.getInstance();
        // Photos arriving is taken as the sign that content is loaded; the other types are
        // compared after that.
        Await.until("the account's content", () -> content.get(Content.PHOTOS).getCount() > 0);
        assertEquals(mAccount.getJSONArray("contacts").length(),
                content.get(Content.CONTACTS).getCount());
        assertEquals(mAccount.getJSONArray("events").length(),
                content.get(Content.CALENDAR).getCount());
        // Photos and videos are fixed at 3 and 1 for this account rather than read from the JSON.
        assertEquals(3, content.get(Content.PHOTOS).getCount());
        assertEquals(1, content.get(Content.VIDEO).getCount());
    }

    @Test
    public void wrongPasswordShowsItsMessage() throws Exception {
        ICloudSignInActivity activity = signIn("not-the-password");
        TextView message = activity.findViewById(R.id.credentials_incorrect);
        Await.until("the message", () -> message.getVisibility() == View.VISIBLE
                && message.getText().toString().equals(
                        mApp.getString(R.string.error_incorrect_icloud_credentials)));
    }

    @Test
    public void lockedAccountShowsDisabledDialog() throws Exception {
        mAccount.put("locked", true);
        awaitDialog(signIn(mAccount.getString("password")), ICloudAccountDisabledDialog.class);
    }

    @Test
    public void wrongCodeThreeTimesThenTooManyRequests() throws Exception {
        signIn(mAccount.getString("password"));
        ICloudEnterVerificationCodeActivity code = next(ICloudEnterVerificationCodeActivity.class);
        View wrong = code.findViewById(R.id.verification_code_incorrect);
        // Each of the three wrong codes must find the message hidden right after the tap and then
        // see it shown once the answer arrives.
        for (int i = 0; i < 3; i++) {
            enterCode(code, "000000");
            assertEquals(View.GONE, wrong.getVisibility());
            Await.until("the wrong-code message", () -> wrong.getVisibility() == View.VISIBLE);
        }
        // A fourth entry, even with the right code, ends in the too-many-requests dialog.
        enterCode(code, mAccount.getString("verificationCode"));
        awaitDialog(code, ICloudTooManyRequestsDialog.class);
    }

    @Test
    public void tooManyCodesSentShowsLimitDialog() throws Exception {
        // With a limit of 0, the limit dialog follows the sign-in tap directly.
        mAccount.put("codeRequestLimit", 0);
        awaitDialog(signIn(mAccount.getString("password")),
                ICloudVerificationCodeLimitDialog.class);
    }

    @Test
    public void lostConnectionShowsConnectionError() throws Exception {
        // With the service stopped before sign-in, the tap ends in the connection error dialog.
        ICloudStandIn.stop();
        awaitDialog(signIn(mAccount.getString("password")), ICloudConnectionErrorDialog.class);
    }
}
