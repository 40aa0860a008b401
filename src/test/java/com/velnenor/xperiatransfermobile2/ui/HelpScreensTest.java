/*
 * Follows links from three screens to the help pages they open: the reminder screen's link to
 * WebViewActivity, the two links in the accessibility dialog, and the prepare screen's link to
 * AboutAppActivity. Each link is clicked, the Intent it starts is taken from the application's
 * shadow and, where the page is an activity of the app, that activity is built from the same
 * Intent so its content can be checked. The supported-phones text depends on whether one package
 * is installed.
 */
package com.velnenor.xperiatransfermobile2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.ui.custom.HelpItemView;
import com.velnenor.xperiatransfermobile2.ui.help.AboutAppActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.PrepareDevicesActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.WelcomeActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.IMessageReminderActivity;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The help pages: the in-app web view, the accessibility declaration and the supported phones. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The web view the iMessage reminder's link opens. */
    private WebView openTurnOffIMessagePage() {
        IMessageReminderActivity reminder =
                Robolectric.buildActivity(IMessageReminderActivity.class).setup().get();
        reminder.findViewById(R.id.turn_off_imessage_link).performClick();
        // The link starts the activity through the application, so the Intent is taken from the
        // application's shadow.
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity activity =
                Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The web view of an activity built from the very Intent the link started.
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void iMessageLinkShowsTheDeregisterPageInTheApp() {
        WebView webView = openTurnOffIMessagePage();
        String url = mApp.getString(R.string.imessage_deregister_url);
        // The page is loaded from the string resource, and the progress bar shows while it loads.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        View progress = webView.getRootView().findViewById(R.id.webview_progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The page loads: the progress goes.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void pageThatCannotLoadIsReported() {
        WebView webView = openTurnOffIMessagePage();
        // Reports a failed host lookup through the four-argument onReceivedError.
        shadowOf(webView).getWebViewClient().onReceivedError(webView,
                WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(webView).getLastLoadedUrl());
        // The toast joins the failure message and the error's description with one space.
        assertEquals(mApp.getString(R.string.failed_to_open_web_page)
                + " net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessibilityDeclarationLinksOpenTheStatementPage() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(welcome).clickMenuItem(R.id.action_accessibility));
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.sony_dialog_text);
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0,
                message.getText().length(), ClickableSpan.class);
        // Both links must open the same page; each click takes the Intent it started, so neither
        // link's Intent is counted twice.
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(message);
            Intent page = shadowOf(mApp).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://support.example/articles/00254808", page.getDataString());
        }
    }

    /** The supported-phones page, opened by the link of the screen that prepares the phones. */
    private String openSupportedPhones() {
        // The transfer type is stored first, and the test requires the supported devices link to
        // be shown.
        XTPreferences.setTransferType(mApp, 3);
        PrepareDevicesActivity prepare = Robolectric.buildActivity(PrepareDevicesActivity.class,
                new Intent(mApp, PrepareDevicesActivity.class).putExtra("isSender", true))
                .setup().get();
        View link = prepare.findViewById(R.id.supported_devices_link_text);
        assertTrue(link.isShown());
        link.performClick();
        Intent about = shadowOf(mApp).getNextStartedActivity();
        AboutAppActivity activity =
                Robolectric.buildActivity(AboutAppActivity.class, about).setup().get();
        HelpItemView body = activity.findViewById(R.id.supported_devices_body);
        // The body of the supported devices help item, as a string.
        return ((TextView) body.getBodyTextView()).getText().toString();
    }

    @Test
    public void supportedPhonesPageOpensFromThePrepareScreen() {
        assertEquals(mApp.getString(R.string.about_supported_devices_body), openSupportedPhones());
    }

    @Test
    public void chinaPhoneGetsItsOwnSupportedPhonesText() {
        // Once this package is installed, the page shows another body string than
        // supportedPhonesPageOpensFromThePrepareScreen expects.
        PackageInfo cta = new PackageInfo();
        cta.packageName = "com.velnenor.cta";
        shadowOf(mApp.getPackageManager()).installPackage(cta);
        assertEquals(mApp.getString(R.string.about_supported_devices_body_for_mlc),
                openSupportedPhones());
    }
}
