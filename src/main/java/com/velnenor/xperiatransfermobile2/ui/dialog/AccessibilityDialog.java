/*
 * Shows the accessibility declaration. The message resource is parsed as HTML, and every link in
 * it is rewritten so that tapping it opens ACCESSIBILITY_URL through an ACTION_VIEW intent. build
 * loads the message through getLinkText, makes the text view react to taps on links, and adds an
 * OK button that cancels the dialog.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Custom dialog for displaying the accessibility declaration information.
 */
public class AccessibilityDialog extends SonyDialogBase {

    /**
     * Every link in the message opens this address, whatever address the HTML itself names.
     */
    private static final String ACCESSIBILITY_URL = "https://support.example/articles/00254808";

    /**
     * Returns the parsed text with each URLSpan replaced by a CustomClickUrlSpan over the same
     * range. Empty input, or input that does not parse to a SpannableStringBuilder, comes back as
     * unformatted text.
     */
    private SpannableStringBuilder getLinkText(Context context, String linkText) {

        SpannableStringBuilder spannableStringBuilder;

        Spanned spanned;
        if (TextUtils.isEmpty(linkText) || !((spanned = Html.fromHtml(linkText)) instanceof SpannableStringBuilder)) {
            return new SpannableStringBuilder(linkText);
        }

        spannableStringBuilder = (SpannableStringBuilder) spanned;

        int end = spannableStringBuilder.length();

        // Retrieve the URLSpan objects linked with the current SpannedString
        final URLSpan[] spans = spannableStringBuilder.getSpans(0, end, URLSpan.class);

        if (spans == null || spans.length == 0) {
            return spannableStringBuilder;
        }

        for (Object span : spans) {
            final int spanStart = spannableStringBuilder.getSpanStart(span);
            final int spanEnd = spannableStringBuilder.getSpanEnd(span);
            if (span instanceof URLSpan) {
                // remove the span linked with the initial URLSpan
                spannableStringBuilder.removeSpan(span);
                // The new span keeps the old range: with an anchor around the word here at the
                // start of the text, characters 0 to 4 stay linked. INCLUSIVE_EXCLUSIVE lets text
                // inserted at the start join the link, but text added at the end does not.
                spannableStringBuilder.setSpan(
                        new CustomClickUrlSpan(context, ACCESSIBILITY_URL), spanStart,
                        spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableStringBuilder;
    }

    private static class CustomClickUrlSpan extends ClickableSpan {

        private final Context mContext;

        private final String mUrl;

        public CustomClickUrlSpan(Context context, String url) {
            mUrl = url;
            mContext = context;
        }

        @Override
        public void onClick(View widget) {
            if (mUrl == null) {
                return;
            }
            // The Context is the Activity that build hands to the span, so the view intent starts
            // from an activity context.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mUrl));
            mContext.startActivity(intent);
        }
    }

    public AccessibilityDialog build(Activity activity) {
        initView(activity);

        setTitle(R.string.accessibility_title_txt);

        TextView message = view.findViewById(R.id.sony_dialog_text);
        // The mask is set before setText because TextView applies auto-linking when text is set.
        // LinkMovementMethod is what makes the ClickableSpan respond to taps.
        message.setAutoLinkMask(Linkify.WEB_URLS);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(getLinkText(activity, activity.getResources().getString(R.string.accessibility_compliance_message_txt)));
        message.setVisibility(View.VISIBLE);

        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return this;
    }
}
