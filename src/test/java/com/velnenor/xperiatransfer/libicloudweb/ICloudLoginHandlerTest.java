/*
 * Drives an ICloudLoginHandler through whole logins against ICloudStandIn, with this test class as
 * its callbacks. setUp reads the account JSON from ICloudStandIn and turns off two-factor. login()
 * then calls prepareSession, repeats runStep and answers each RequireInput with values from that
 * account. The tests compare the resulting ICloudInfo with the account's dsInfo and check
 * validate() and the China redirect. The static isNeedRedirectToCNURL flag is shared between
 * handlers, so tearDown clears it after each test.
 */
package com.velnenor.xperiatransfer.libicloudweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.ICloudStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The stage runner's rules as the raw configs use them against the stand-in: what it extracts
 * from replies into the ICloudInfo, how its conditions skip, abort and redirect, and the cookies
 * a session keeps. The account signs in without a code here.
 */
@RunWith(RobolectricTestRunner.class)
public class ICloudLoginHandlerTest implements ICloudLoginCallbacks {

    private JSONObject mAccount;

    private ICloudLoginHandler mHandler;

    /** The inputs the stages asked for, in order. */
    private final List<String> mAsked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mAccount = ICloudStandIn.account();
        // The expected list of asked inputs in the first test holds only because no code stage
        // asks for input.
        mAccount.put("twoFactor", false);
        mHandler = new ICloudLoginHandler(this);
    }

    @After
    public void tearDown() {
        // The flag is static, so a redirect left by the China test would otherwise carry into the
        // next test's new handler.
        ICloudLoginHandler.isNeedRedirectToCNURL = false;
    }

    /** Runs the stages until the login leaves InProgress, answering the inputs asked for. */
    private ICloudLoginState login() throws Exception {
        ICloudLoginState state = mHandler.prepareSession();
        // The loop stops at any other state, such as Finished, Error or Redirect, which the caller
        // checks.
        while (state == ICloudLoginState.InProgress || state == ICloudLoginState.RequireInput) {
            state = mHandler.runStep();
            while (state == ICloudLoginState.RequireInput) {
                String input = mHandler.getRequiredInput();
                mAsked.add(input);
                // Any input other than the email and password gets "en_SE"; in the first test that
                // is only "locale", which the info's locale assertion then checks.
                String value = input.equals(ICloudLoginHandler.INPUT_LOGINEMAIL)
                        ? mAccount.getString("appleId")
                        : input.equals(ICloudLoginHandler.INPUT_LOGINPASSWORD)
                        ? mAccount.getString("password") : "en_SE";
                state = mHandler.inputValue(input, value);
            }
        }
        return state;
    }

    @Test
    public void loginFillsTheInfoFromRepliesAndCookies() throws Exception {
        assertEquals(ICloudLoginState.Finished, login());
        // The code stages were skipped by their condition on the sign-in's result.
        assertEquals(List.of("locale", "login_email", "login_password"), mAsked);

        ICloudInfo info = mHandler.getICloudInfo();
        JSONObject dsInfo = mAccount.getJSONObject("dsInfo");
        assertEquals(dsInfo.getString("dsid"), info.account.dsid);
        assertEquals(dsInfo.getString("fullName"), info.account.fullName);
        assertEquals(dsInfo.getString("countryCode"), info.account.countryCode);
        assertEquals("en_SE", info.client.locale);
        // Only the length is checked, so any generated value of 36 characters passes.
        assertEquals(36, info.client.clientId.length());
        for (String content : new String[] {"contacts", "calendar", "photos", "iclouddrive"}) {
            assertEquals("active", info.content.get(content).status);
        }
        assertTrue(info.content.get("iclouddrive").url.endsWith("/p01-drivews.icloud.com"));
        assertTrue(info.content.get("iclouddrive").contentSpecificValues.get("docws_url")
                .endsWith("/p01-docws.icloud.com"));
        assertTrue(info.content.get("photos").contentSpecificValues.get("zoneList")
                .contains("PrimarySync"));
        // The web session's cookies, which the content actions send.
        assertTrue(info.authorization.cookieHeader.contains("X-APPLE-WEBAUTH-TOKEN="));
    }

    @Test
    public void validateSendsTheSessionsCookies() throws Exception {
        login();
        assertEquals(ICloudLoginState.Finished, mHandler.validate());

        // The service forgets the web session: the cookies no longer count.
        ICloudStandIn.install();
        assertEquals(ICloudLoginState.Error, mHandler.validate());
        assertEquals("session_expired", mHandler.getErrorCode());
    }

    @Test
    public void chinaAccountIsRedirectedToTheChinaConfigs() throws Exception {
        mAccount.put("domainToUse", "iCloud.com.cn");
        // The first pass stops at Redirect, not Error, and sets the static flag that switches the
        // configs.
        assertEquals(ICloudLoginState.Redirect, login());
        assertTrue(ICloudLoginHandler.isNeedRedirectToCNURL);

        // The static flag stays set, so the next login runs the China configs, as the sourceUrl
        // assertion shows.
        mHandler.reset();
        assertEquals(ICloudLoginState.Finished, login());
        assertEquals("https://www.icloud.com.cn/", mHandler.getICloudInfo().client.sourceUrl);
        assertEquals(mAccount.getJSONObject("dsInfo").getString("dsid"),
                mHandler.getICloudInfo().account.dsid);
        assertFalse(mHandler.getICloudInfo().authorization.cookieHeader.isEmpty());
    }

    /**
     * Log output is dropped; the tests check only the states and the ICloudInfo.
     */
    @Override
    public void logString(String message) {
    }

    @Override
    public void logException(String message, Exception e) {
    }

    @Override
    public InputStream openJSONResourceStream(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // getIdentifier gives 0 for a name with no raw resource, and openRawResource then throws
        // Resources.NotFoundException instead of returning null.
        return app.getResources().openRawResource(
                app.getResources().getIdentifier(name, "raw", app.getPackageName()));
    }
}
