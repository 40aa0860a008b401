/*
 * Final sender screen, shown once the transfer is over. onCreate sets up the layout and turns off
 * back navigation in the action bar. It shows the rating dialog only when the build is not a test
 * version and the launching intent asks for it, then clears the application's transfer data.
 * Finishing is gated on the app no longer being the default phone app: while it still is, onFinish
 * opens RestoreDefaultAppDialog, and onActivityResult re-enters onFinish with the same check.
 * onResume reschedules the default-phone-app reminder each time the screen comes back.
 */
package com.velnenor.xperiatransfermobile2.ui.sender;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.receiver.ContentStatusChangedListener;
import com.velnenor.xperiatransfermobile2.content.receiver.ReceiverController;
import com.velnenor.xperiatransfermobile2.ui.adapter.ContentAdapter;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Binds each row to its ContentInformation. Selection changes are written back through the
 * controller cast to ReceiverController.
 */
public class ExtractContentAdapter extends ContentAdapter {

    /**
     * Full opacity for the row icon of a selectable item.
     */
    private static final int IMAGE_ALPHA_ENABLED = 255;

    /**
     * About 30% of 255 (77 / 255 ≈ 0.30), used to dim the icon of an item that cannot be selected.
     */
    private static final int IMAGE_ALPHA_DISABLED = 77;

    /**
     * Told about each selection change made by a row click; when null, the click still updates the
     * controller.
     */
    private ContentStatusChangedListener mContentStatusChangedListener;

    /**
     * Registers for CONTENT_INFO changes so update runs when the list changes; removeObserver
     * undoes this registration.
     */
    public ExtractContentAdapter(Context context) {
        super(context);
        mContentController.addContentObserver(this, ContentDatabase.ObserverType.CONTENT_INFO);
    }

    /**
     * Acts on mContentHolder, so getView must make the current row's holder current before calling
     * this.
     */
    private void setItemEnabled(boolean enabled) {
        mContentHolder.title.setEnabled(enabled);
        mContentHolder.contentItemCount.setEnabled(enabled);
        mContentHolder.contentSize.setEnabled(enabled);
        mContentHolder.countSizeDivider.setEnabled(enabled);
        mContentHolder.checkBox.setEnabled(enabled);
        mContentHolder.image.getDrawable().setAlpha(enabled ? IMAGE_ALPHA_ENABLED
                : IMAGE_ALPHA_DISABLED);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled row carries its holder as its tag, and that holder is made current so the
        // calls below change this row's widgets and not another row's.
        if (view == null) {
            view = getView(parent);
        } else {
            mContentHolder = (ContentHolder) view.getTag();
        }
        final ContentInformation info = getItem(position);
        if (info != null) {
            setCommonContent(info);
            // Count and size are filled in only for content that was found; otherwise the row
            // keeps whatever setCommonContent leaves.
            if (info.contentFound()) {
                setContentCountAndSize(info);
            }
            boolean isExtractionDone = info.isExtractionDone();
            boolean isPreExtractionDone = info.isPreExtractionDone();
            // All five checks must pass. For example, content that was found and can be extracted
            // but whose permission was denied is greyed out, and clicks on it do nothing.
            final boolean successful = info.contentFound() && info.isExtractionPossible()
                    && !info.isPermissionDenied() && info.isBackupManagerVersionCompatible()
                    && info.isVersionMatch();
            // The status image is hidden on every bind, so a recycled row never shows a stale
            // icon; the info icons below may add their own indicator.
            mContentHolder.statusImage.setVisibility(View.GONE);
            setItemEnabled(successful);
            // The checkbox appears only once extraction or pre-extraction has finished, but its
            // checked state is synced even while hidden.
            mContentHolder.checkBox.setVisibility(isExtractionDone || isPreExtractionDone ? View.VISIBLE: View.GONE);
            mContentHolder.checkBox.setChecked(info.isSelectedAndTransferable());
            final CheckBox checkBox = mContentHolder.checkBox;
            // A version mismatch takes precedence; the unavailable icon is considered only when
            // versions match, content is missing and the type enables that string.
            if (!info.isVersionMatch()) {
                showVersionNotMatchInfoIcon(info);
            } else if (!info.contentFound() && info.getContentType().isUnavailableInfoStringEnabled()) {
                showUnavailableInfoIcon(info);
            }
            // A new listener is set on every bind. It captures this position's info and its
            // enabled state, so a recycled view never acts on the item it showed before.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (successful) {
                        // The checkbox is toggled for display, and then the model is flipped from
                        // its own current selection rather than read back from the widget.
                        checkBox.performClick();
                        info.setSelectedForTransfer(!info.isSelectedAndTransferable());
                        ((ReceiverController) mContentController).updateContentInformation(info);
                        if (mContentStatusChangedListener != null) {
                            mContentStatusChangedListener.contentHasChanged(info);
                        }
                    }
                }
            });
        }

        return view;
    }

    public void removeObserver() {
        mContentController.removeContentObserver(this, ContentDatabase.ObserverType.CONTENT_INFO);
    }

    @Override
    public void update(Observable observable, Object object) {
        // The cast below assumes this observer only receives ContentInformation lists, which holds
        // while it is registered just for CONTENT_INFO.
        super.update(observable, object);
        @SuppressWarnings("unchecked")
        ArrayList<ContentInformation> infos = (ArrayList<ContentInformation>) object;
        PermissionUtil.setContentPermissions(getContext(), infos);
        // When the override flag is set, every found and extractable item is reset: selected
        // unless its type requires opt-in. This replaces any earlier choice for those items.
        if (TransferApplication.overrideDefaultContentCheck) {
            for (int i = 0; i < getCount(); i++) {
                ContentInformation info = getItem(i);
                if (info.contentFound() && info.isExtractionPossible()) {
                    info.setSelectedForTransfer(!info.getContentType().requiresOptIn());
                    ((ReceiverController) mContentController).updateContentInformation(info);
                }
            }
        }
    }

    @Override
    public int getCurrentTotalProgress() {
        // Always reports 100 as the total progress for this list.
        return 100;
    }
}
