/*
 * Binds ContentInformation items into rows of the list_item layout, and rebuilds its list whenever
 * a ContentDatabase.DataContent observable reports new data. All binding helpers act on the single
 * mContentHolder field, not on a holder passed in. A subclass must therefore call getView(parent),
 * or set mContentHolder from a row's tag, before it calls setCommonContent, setContentCountAndSize
 * or the info-icon helpers. setCommonContent writes the title that setItemCountVisibility later
 * reads, so the two must run in that order. The constructor picks the sender or receiver
 * controller once, according to the communication role.
 */
package com.velnenor.xperiatransfermobile2.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentInfoClickListener;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentObserver;
import com.velnenor.xperiatransfermobile2.ui.custom.FakedProgressBar;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public abstract class ContentAdapter extends ArrayAdapter<ContentInformation> implements ContentObserver {

    /**
     * Caches the row views that getCommonContent looks up, so each row is searched only once, when
     * it is inflated.
     */
    public static class ContentHolder {
        public TextView title;
        public View smsMmsContainer;
        public TextView smsCount;
        public TextView mmsCount;
        public TextView contentItemCount;
        public TextView contentSize;
        public View countSizeDivider;
        public ImageView image;
        public CheckBox checkBox;
        public ImageView statusImage;
        public ImageView contentInfoIcon;
        public ProgressBar progressBar;
        public FakedProgressBar fakedPogressBar;
        public TextView newItems;
        public TextView duplicates;
        public TextView merged;
    }

    protected TransferApplication mApp;
    /**
     * Holds the holder of the row being bound right now. Every helper method reads and writes this
     * field.
     */
    protected ContentHolder mContentHolder;
    /**
     * These two listeners may stay null; the row click handlers check them when a click happens,
     * not when the icon is shown.
     */
    protected ContentInfoClickListener mNotMatchVersionContentInfoClickListener;
    protected ContentInfoClickListener mUnavailableContentInfoClickListener;
    protected ContentController mContentController;

    public ContentAdapter(Context context) {
        super(context, R.layout.list_item, new ArrayList<ContentInformation>());
        mApp = (TransferApplication) context.getApplicationContext();
        // The controller is picked once, at construction time, from the sender/receiver role.
        if (mApp.getCommunicationController().isSender())
            mContentController = mApp.getSenderController();
        else
            mContentController = mApp.getReceiverController();
    }

    @Override
    public boolean hasStableIds() {
        // Reports stable IDs; whether the IDs really are stable depends on getItemId, which this
        // class does not override.
        return true;
    }

    private String getContentItemCountString(ContentInformation content) {
        return getContext().getString(R.string.receiver_transfer_nbr_of_items, content.getFileCount());
    }

    private String getContentSizeString(ContentInformation content) {
        // The total byte count is formatted as a localized human-readable size with a unit. If the
        // formatted text is empty, an empty string is returned instead of the wrapped label.
        String contentSize = Formatter.formatFileSize(getContext(), content.getTotalFileSize());
        return !TextUtils.isEmpty(contentSize) ? getContext().getString(R.string.receiver_transfer_size, contentSize) : "";
    }

    private void showContentInfoIcon(View.OnClickListener listener) {
        // The checkbox and the info icon share the same spot in a row: showing the icon hides the
        // checkbox.
        this.mContentHolder.checkBox.setVisibility(View.GONE);
        this.mContentHolder.contentInfoIcon.setVisibility(View.VISIBLE);
        this.mContentHolder.contentInfoIcon.setOnClickListener(listener);
    }

    /**
     * The view must come from the list_item layout, and mContentHolder must already be non-null,
     * because every lookup writes into it.
     */
    protected void getCommonContent(View view) {
        this.mContentHolder.title = (TextView) view.findViewById(R.id.content_name);
        this.mContentHolder.smsMmsContainer = view.findViewById(R.id.sms_mms_container);
        this.mContentHolder.smsCount = (TextView) view.findViewById(R.id.sms_count);
        this.mContentHolder.mmsCount = (TextView) view.findViewById(R.id.mms_count);
        this.mContentHolder.contentItemCount = (TextView) view.findViewById(R.id.item_count);
        this.mContentHolder.contentSize = (TextView) view.findViewById(R.id.content_size);
        this.mContentHolder.countSizeDivider = view.findViewById(R.id.count_size_divider);
        this.mContentHolder.image = (ImageView) view.findViewById(R.id.content_image);
        this.mContentHolder.checkBox = (CheckBox) view.findViewById(R.id.content_checkbox);
        this.mContentHolder.statusImage = (ImageView) view.findViewById(R.id.content_status_image);
        this.mContentHolder.contentInfoIcon = (ImageView) view.findViewById(R.id.content_info_icon);
        this.mContentHolder.progressBar = (ProgressBar) view.findViewById(R.id.content_progressbar);
        this.mContentHolder.fakedPogressBar = (FakedProgressBar) view.findViewById(R.id.content_faked_progressbar);
        this.mContentHolder.newItems = (TextView) view.findViewById(R.id.content_new);
        this.mContentHolder.merged = (TextView) view.findViewById(R.id.content_merged);
        this.mContentHolder.duplicates = (TextView) view.findViewById(R.id.content_duplicates);
    }

    protected View getView(ViewGroup parent) {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item, parent, false);
        // A fresh holder becomes the current mContentHolder and is stored as the row's tag, so a
        // recycled row can restore it later.
        this.mContentHolder = new ContentHolder();
        getCommonContent(view);
        view.setTag(this.mContentHolder);
        return view;
    }

    protected void setCommonContent(final ContentInformation content) {
        this.mContentHolder.title.setText(content.getContentType().getString(true));
        this.mContentHolder.image.setImageResource(content.getContentType().getDrawable());
        // The info icon is reset to hidden here, so a recycled row never keeps an icon from an
        // item it showed earlier.
        this.mContentHolder.contentInfoIcon.setVisibility(View.GONE);

        // The checks run in a fixed order: unsupported, permission denied, incompatible backup
        // manager, version mismatch, then no items. Only the first failing check sets the
        // subtitle. For example, an item that is both unsupported and denied shows only the
        // not-supported text.
        if (!content.isSupported()) {
            setContentString(R.string.content_subtitle_not_supported_by_device);
            return;
        }

        if (content.isPermissionDenied()) {
            setContentString(R.string.permission_denied_by_user);
            return;
        }

        if (!content.isBackupManagerVersionCompatible()) {
            setContentString(R.string.content_subtitle_backup_manager_not_compatible);
            return;
        }

        if (!content.isVersionMatch()) {
            setContentString(R.string.content_subtitle_app_version_not_match);
            return;
        }

        // The no-items text also covers content that exists but cannot be extracted. If this case
        // does not apply either, the subtitle fields are left for setContentCountAndSize to fill.
        if (!content.contentFound() || !content.isExtractionPossible()) {
            setContentString(R.string.receiver_transfer_no_items);
        }
    }

    protected void setContentCountAndSize(ContentInformation content) {
        this.mContentHolder.contentSize.setText(getContentSizeString(content));
        // For conversations, the metadata is cast to ConversationsMetaData, so those items must
        // carry that type. Other types show a single item count instead.
        if (content.getContentType() == Content.CONVERSATIONS) {
            this.mContentHolder.smsCount.setText(getContext().getString(
                    R.string.receiver_transfer_nbr_of_sms, ((ConversationsMetaData) content.getMetaData()).getSmsCount()));
            this.mContentHolder.mmsCount.setText(getContext().getString(
                    R.string.receiver_transfer_nbr_of_mms, ((ConversationsMetaData) content.getMetaData()).getMmsCount()));
        } else {
            this.mContentHolder.contentItemCount.setText(getContentItemCountString(content));
        }
        // Visibility is decided after the texts are set; setItemCountVisibility reads the title,
        // so setCommonContent must have run first.
        setItemCountVisibility(this.mContentHolder);

    }

    /**
     * Shows a single status message in the item-count field and hides the size, the divider and
     * the SMS/MMS counts.
     */
    protected void setContentString(int resId) {
        this.mContentHolder.contentItemCount.setText(resId);
        this.mContentHolder.contentItemCount.setVisibility(View.VISIBLE);
        this.mContentHolder.contentSize.setVisibility(View.GONE);
        this.mContentHolder.countSizeDivider.setVisibility(View.GONE);
        this.mContentHolder.smsMmsContainer.setVisibility(View.GONE);
    }

    /**
     * Method is used to set visibility of content item count. Normally it shows number of items of the content.
     * If however content is a Conversations, then the content item count should be hidden and separate sms and mms count present.
     *
     * @param contentHolder
     */
    protected void setItemCountVisibility(ContentHolder contentHolder) {
        // The choice is made by comparing the displayed title with the localized conversations
        // title. A title that differs, for example in another locale or with a changed string,
        // gets the item-count layout.
        final String conversationsTitle = getContext().getString(Content.CONVERSATIONS.getString(true));
        if (this.mContentHolder.title.getText().equals(conversationsTitle)) {
            this.mContentHolder.contentItemCount.setVisibility(View.GONE);
            this.mContentHolder.countSizeDivider.setVisibility(View.GONE);
            this.mContentHolder.smsMmsContainer.setVisibility(View.VISIBLE);
        } else {
            this.mContentHolder.contentItemCount.setVisibility(View.VISIBLE);
            this.mContentHolder.countSizeDivider.setVisibility(View.VISIBLE);
            this.mContentHolder.smsMmsContainer.setVisibility(View.GONE);
        }
        // The size is shown in both branches; only setContentString hides it.
        this.mContentHolder.contentSize.setVisibility(View.VISIBLE);
    }

    protected void showUnavailableInfoIcon(final ContentInformation content) {
        showContentInfoIcon(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no listener has been set, the click does nothing. The content type is
                // captured when the icon is shown, so the click always reports the item this row
                // had at that time.
                if (mUnavailableContentInfoClickListener != null) {
                    mUnavailableContentInfoClickListener.onContentInfoClicked(content.getContentType());
                }
            }
        });
    }

    protected void showVersionNotMatchInfoIcon(final ContentInformation content) {
        showContentInfoIcon(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNotMatchVersionContentInfoClickListener != null) {
                    mNotMatchVersionContentInfoClickListener.onContentInfoClicked(content.getContentType());
                }
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        TransferLog.d("ContentAdapter update ");
        // Updates from any other observable are ignored; they only produce the first log line.
        if (observable instanceof ContentDatabase.DataContent) {
            TransferLog.d("ContentAdapter update DataContent");
            clear();
            // data must be an ArrayList<ContentInformation>; any other type makes the cast fail.
            ArrayList<ContentInformation> contentList = (ArrayList<ContentInformation>) data;
            // Permissions are applied before sorting, so the permission-denied state is in place
            // before the items are added and bound.
            PermissionUtil.setContentPermissions(getContext(), contentList);
            // The list is sorted in place by ContentInformation's natural order, and then the
            // whole list replaces the adapter's earlier items.
            Collections.sort(contentList);
            addAll(contentList);
            TransferLog.d("ContentAdapter after addAll count: " + getCount());
        }
    }
}
