/*
 * Renders the iOS receiver's content list, and draws each IOSContentInformation row in one of
 * three modes: selection with checkboxes, a transfer in progress with progress bars, or a
 * completed transfer with result icons. getView inflates a row or reuses a recycled one, keeping
 * its views in a ContentHolder that getContent fills. setContent then resets and fills the row.
 * Music, photo, video and document rows whose result is neither SUCCESS nor NOT_STARTED also get a
 * tap-to-expand panel of skipped items. Progress percentages live in mProgressBarValues, indexed
 * by list position; onContentProgress updates the matching entry and calls notifyDataSetChanged to
 * redraw. mPressedItem records the one expanded row.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver.ios;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentInfoClickListener;
import com.velnenor.xperiatransfermobile2.ui.custom.UIUtil;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An adapter for managing the data relevant for the list of elements
 * to import.
 */
public class TransferAdapter extends ArrayAdapter<IOSContentInformation>
        implements IOSContentProgressListener {

    /** All the modes the adapter can be in */
    public enum Mode {
        TRANSFER,
        TRANSFER_IN_PROGRESS,
        TRANSFER_COMPLETED
    }

    /**
     * Progress percentage per list position. It stays null until sizeProgressBarValues runs in
     * TRANSFER_IN_PROGRESS, and it is reallocated when the item count no longer matches its
     * length.
     */
    private double[] mProgressBarValues;
    private Mode mMode;
    /**
     * Position of the row whose skipped-items panel is expanded, or -1 when no row is expanded.
     */
    private int mPressedItem;
    /**
     * Read once at construction, so a later change to the preference is not seen by this adapter;
     * setContent compares it with TRANSFER_TYPE_IOS and TRANSFER_TYPE_ICLOUD.
     */
    private int mTransferMethod;
    /**
     * May stay null; the unavailable info icon's click handler checks for null before forwarding.
     */
    private ContentInfoClickListener mUnavailableContentInfoClickListener;

    /**
     * Stored as each row's tag, so a recycled row reuses the view references instead of repeating
     * the lookups in getContent.
     */
    public static class ContentHolder {

        /** The layout for each content */
        public RelativeLayout layout;

        /** The title/header for each content */
        public TextView title;

        /** The checkbox (visible when selecting content) */
        public CheckBox checkBox;

        /** Container for SMS and MMS text*/
        public View smsMmsContainer;

        /** SMS text (visible when text available) */
        public TextView smsCount;

        /** MMS text (visible when text available) */
        public TextView mmsCount;

        /** The total number of items for each content */
        public TextView contentItemCount;

        /** The total data size of each content */
        public TextView contentSize;

        /** Divider between count and size */
        public View countSizeDivider;

        /** Content specific text info */
        public TextView contentTypeInfo;

        /** Info icon displayed for certain content types */
        public ImageView contentInfoIcon;

        /** Merged items text */
        public TextView merged;

        /** Duplicates text */
        public TextView duplicates;

        /** New items text */
        public TextView newItems;

        /** The skipped and failed items */
        public TextView skippedItems;

        /** Reason for skipped items */
        public TextView skippedReason;

        /** Container for the extra information about skipped items */
        public RelativeLayout extraInformation;

        /** The image for each content type */
        public ImageView image;

        /** The progress bar that is shown when the transfer has begun */
        public ProgressBar contentProgressBar;

        /** The checkmark image that is viewable once the content has been
         * successfully transferred or not transferred */
        public ImageView checkmark;
    }


    /**
     * Constructs list with all available content.
     * @param context Application context
     */
    public TransferAdapter(Context context) {
        // Starts with its own empty list; items come in through add or addAll. getView inflates
        // list_item itself rather than relying on the layout passed here.
        super(context, R.layout.list_item, new ArrayList<IOSContentInformation>());
        mMode = Mode.TRANSFER;
        mPressedItem = -1;
        mTransferMethod = XTPreferences.getTransferType(context);
    }

    /**
     * Retrieves skipped items as a string separated by new lines.
     * @param info IOSContentInformation object to extract skipped items from
     * @return StringBuilder containing the skipped items
     */
    private StringBuilder getSkippedAndFailedString(IOSContentInformation info) {
        // Puts a newline between items but none after the last one: ["a", "b"] becomes "a\nb", and
        // an empty list gives an empty builder.
        StringBuilder str = new StringBuilder();
        List<String> items = info.getSkippedAndFailedItems();
        for (int i = 0; i < items.size(); i++) {
            str.append(items.get(i));
            if (i != items.size() - 1) {
                str.append("\n");
            }
        }
        return str;
    }

    /**
     * Also hides the SMS/MMS container, which setCountSizeVisibility leaves alone; this clears the
     * row for the progress bar.
     */
    private void hideCountSizeVisibility(ContentHolder contentHolder) {
        contentHolder.contentItemCount.setVisibility(View.GONE);
        contentHolder.contentSize.setVisibility(View.GONE);
        contentHolder.countSizeDivider.setVisibility(View.GONE);
        contentHolder.smsMmsContainer.setVisibility(View.GONE);
    }

    /**
     * Swaps the progress bar for a result icon and status text once an item's restore has
     * completed; setContent calls it only in TRANSFER_IN_PROGRESS.
     */
    private void setContentImportedVisibility(
            ContentHolder contentHolder, IOSContentInformation info) {
        contentHolder.contentProgressBar.setVisibility(View.GONE);

        if (mMode == Mode.TRANSFER_COMPLETED) {
            setItemCountVisibility(contentHolder);
        } else {
            // Defaults to the cross icon and failure text, so every result other than SUCCESS and
            // ERROR_NOT_ALL_FILES_TRANSFERRED keeps them.
            int resultFileIcon = R.drawable.ic_cross;
            int contentText = R.string.receiver_transfer_failed;

            switch (info.getRestoreResult()) {
                case SUCCESS:
                    resultFileIcon = R.drawable.ic_tick;
                    contentText = R.string.receiver_transfer_transferred_successfully;
                    break;
                case ERROR_NOT_ALL_FILES_TRANSFERRED:
                    resultFileIcon = R.drawable.ic_warning;
                    contentText = R.string.receiver_transfer_partially_successful;
                    break;
                default:
                    break;
            }
            contentHolder.checkmark.setImageResource(resultFileIcon);
            // Only the tick and cross icons get a content description here; the warning icon sets
            // none.
            if (resultFileIcon == R.drawable.ic_tick) {
                contentHolder.checkmark.setContentDescription(
                        getContext().getString(R.string.success_description));
            } else if (resultFileIcon == R.drawable.ic_cross) {
                contentHolder.checkmark.setContentDescription(
                        getContext().getString(R.string.failed_description));
            }
            // setContentString puts the status text in the item-count view and hides the size, the
            // divider and the SMS/MMS container.
            setContentString(contentText, contentHolder);
        }

        contentHolder.checkmark.setVisibility(View.VISIBLE);
    }

    /**
     * A count of zero shows "no items" and hides the size and divider. For example, count 0 with
     * size "1 MB" sets the size text but leaves it hidden. This method never makes views visible
     * again, so setContent first restores their visibility.
     */
    private void setCountAndSize(
            long count, String readableFileSize, ContentHolder itemContainer) {
        if (count == 0) {
            itemContainer.contentItemCount.setText(R.string.receiver_transfer_no_items);
            itemContainer.contentSize.setVisibility(View.GONE);
            itemContainer.countSizeDivider.setVisibility(View.GONE);
        } else {
            itemContainer.contentItemCount.setText(
                    getContext().getString(R.string.receiver_transfer_nbr_of_items, count));
        }

        // TextUtils.isEmpty is true for null or "", so a missing size hides the size and divider
        // even when the count is nonzero.
        if (!TextUtils.isEmpty(readableFileSize)) {
            itemContainer.contentSize.setText(
                    getContext().getString(R.string.receiver_transfer_size, readableFileSize));
        } else {
            itemContainer.contentSize.setVisibility(View.GONE);
            itemContainer.countSizeDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the SMS/MMS container unchanged.
     */
    private void setCountSizeVisibility(
            int visibility, ContentHolder contentHolder) {
        contentHolder.contentItemCount.setVisibility(visibility);
        contentHolder.contentSize.setVisibility(visibility);
        contentHolder.countSizeDivider.setVisibility(visibility);
    }

    /**
     * Used for conversations. The SMS and MMS counts replace the single item count, and the size
     * stays next to them without a divider. The size text is set even when it is empty.
     */
    private void setSmsMmsCount(
            long smsCount, long mmsCount, String readableFileSize, ContentHolder itemContainer) {
        itemContainer.smsCount.setText(
                getContext().getString(R.string.receiver_transfer_nbr_of_sms, smsCount));
        itemContainer.mmsCount.setText(
                getContext().getString(R.string.receiver_transfer_nbr_of_mms, mmsCount));
        itemContainer.contentSize.setText(
                getContext().getString(R.string.receiver_transfer_size, readableFileSize));

        itemContainer.contentItemCount.setVisibility(View.GONE);
        itemContainer.countSizeDivider.setVisibility(View.GONE);
        itemContainer.smsMmsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the skipped-items panel for a media row and makes the row a toggle for it. Only one
     * position is stored, so expanding one row collapses any other.
     */
    private void setupSkippedTransferContent(
            final int position, View convertView, final IOSContentInformation info,
            final ContentHolder contentHolder) {

        convertView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the expanded row collapses it, and tapping another row moves the
                        // expansion there: with mPressedItem 2, a tap on row 2 gives -1, and a tap
                        // on row 5 gives 5.
                        mPressedItem = mPressedItem == position ? -1 : position;

                        // Refresh the view
                        notifyDataSetChanged();
                    }
                });

        StringBuilder skippedAndFailedItems = getSkippedAndFailedString(info);
        contentHolder.skippedItems.setText(skippedAndFailedItems.toString());
        // Only the skipped and failed items are shown in this panel, so the new, duplicate and
        // merged counts are hidden.
        contentHolder.newItems.setVisibility(View.GONE);
        contentHolder.duplicates.setVisibility(View.GONE);
        contentHolder.merged.setVisibility(View.GONE);
        // Only ERROR_NOT_ENOUGH_DISK_SPACE has its own reason; every other result gets the general
        // "not all transferred" text.
        switch (info.getRestoreResult()) {
            case ERROR_NOT_ENOUGH_DISK_SPACE:
                contentHolder.skippedReason.setText(R.string.error_not_enough_space_left);
                break;
            default:
                contentHolder.skippedReason.setText(R.string.error_not_all_transferred);
        }

        // This runs after setContent, so it overrides the hidden state that setContent gives the
        // panel in TRANSFER_COMPLETED. It is recomputed on every bind because rows are recycled.
        View skipped = convertView.findViewById(R.id.extra_information);
        skipped.setVisibility(position == mPressedItem ? View.VISIBLE : View.GONE);
    }

    private void showContentInfoIcon(ContentHolder holder, View.OnClickListener clickListener) {
        // The info icon takes the checkbox's place in the row.
        holder.checkBox.setVisibility(View.GONE);
        holder.contentInfoIcon.setVisibility(View.VISIBLE);
        holder.contentInfoIcon.setOnClickListener(clickListener);
    }

    private void showUnavailableInfoIcon(final IOSContentInformation info, ContentHolder holder) {
        // Forwards only the content type of the row that was bound, which the listener captures.
        showContentInfoIcon(holder, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnavailableContentInfoClickListener != null) {
                    mUnavailableContentInfoClickListener.onContentInfoClicked(info.getContentType());
                }
            }
        });
    }

    @Override
    public void addAll(Collection<? extends IOSContentInformation> collection) {
        // After the items are appended, the progress array is resized to the new count when in
        // TRANSFER_IN_PROGRESS.
        super.addAll(collection);
        sizeProgressBarValues();
    }

    /**
     * The progress array is only sized while a transfer is in progress, so both addAll and setMode
     * size it, whichever comes last.
     */
    private void sizeProgressBarValues() {
        // Outside TRANSFER_IN_PROGRESS the array is left as it is, including null.
        if (mMode != Mode.TRANSFER_IN_PROGRESS) {
            return;
        }
        // Reallocates only when the array is missing or its length differs from getCount(). For
        // example, calling setMode again with the same four items keeps the existing four values.
        if (mProgressBarValues == null || mProgressBarValues.length != getCount()) {
            mProgressBarValues = new double[getCount()];
            forceResetProgress();
        }
    }

    /**
     * Zeroes every entry, but only when the array exists and the mode is TRANSFER_IN_PROGRESS;
     * otherwise it does nothing. It does not redraw, so bars show zero at the next bind.
     */
    public void forceResetProgress() {
        if (mProgressBarValues != null && mMode == Mode.TRANSFER_IN_PROGRESS) {
            for (int i = 0; i < mProgressBarValues.length; i++) {
                mProgressBarValues[i] = 0;
            }
        }
    }

    /**
     * Looks up the views of a list item and stores them in the holder.
     * @param view containing the views
     * @param holderToLinkWith ContentHolder object containing the views to refer to
     */
    protected void getContent(View view, ContentHolder holderToLinkWith) {
        holderToLinkWith.layout =
                (RelativeLayout) view.findViewById(R.id.list_item_layout);
        holderToLinkWith.title =
                (TextView) view.findViewById(R.id.content_name);
        holderToLinkWith.smsMmsContainer = view.findViewById(R.id.sms_mms_container);
        holderToLinkWith.smsCount = (TextView) view.findViewById(R.id.sms_count);
        holderToLinkWith.mmsCount = (TextView) view.findViewById(R.id.mms_count);
        holderToLinkWith.contentItemCount = (TextView) view.findViewById(R.id.item_count);
        holderToLinkWith.contentSize = (TextView) view.findViewById(R.id.content_size);
        holderToLinkWith.countSizeDivider = view.findViewById(R.id.count_size_divider);
        holderToLinkWith.image = (ImageView) view.findViewById(R.id.content_image);
        holderToLinkWith.checkBox =
                (CheckBox) view.findViewById(R.id.content_checkbox);
        holderToLinkWith.checkmark = (ImageView) view.findViewById(R.id.content_status_image);
        holderToLinkWith.contentInfoIcon = (ImageView) view.findViewById(R.id.content_info_icon);
        holderToLinkWith.newItems =
                (TextView) view.findViewById(R.id.content_new);
        holderToLinkWith.merged =
                (TextView) view.findViewById(R.id.content_merged);
        holderToLinkWith.duplicates =
                (TextView) view.findViewById(R.id.content_duplicates);
        holderToLinkWith.extraInformation =
                (RelativeLayout) view.findViewById(R.id.extra_information);
        holderToLinkWith.skippedItems =
                (TextView) view.findViewById(R.id.content_skipped);
        holderToLinkWith.skippedReason =
                (TextView) view.findViewById(R.id.content_skipped_reason);
        holderToLinkWith.contentProgressBar =
                (ProgressBar) view.findViewById(R.id.content_progressbar);
        holderToLinkWith.contentTypeInfo =
                (TextView) view.findViewById(R.id.content_type_text_info);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentHolder contentHolder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_item, parent, false);
            UIUtil.setCheckboxColor(
                    getContext(),
                    (CheckBox) convertView.findViewById(R.id.content_checkbox),
                    false);
            contentHolder = new ContentHolder();
            getContent(convertView, contentHolder);
            convertView.setTag(contentHolder);
        } else {
            contentHolder = (ContentHolder) convertView.getTag();
        }

        IOSContentInformation info = getItem(position);
        // Rows are clickable in TRANSFER_IN_PROGRESS and TRANSFER_COMPLETED, and not in TRANSFER.
        convertView.setClickable(mMode != Mode.TRANSFER);

        if (mMode == Mode.TRANSFER_IN_PROGRESS) {
            // A maximum of 100 makes the stored values read as percentages.
            contentHolder.contentProgressBar.setMax(100);
            // Requires mProgressBarValues to cover this position, which addAll and setMode ensure
            // for TRANSFER_IN_PROGRESS; the fraction is dropped, so 42.7 shows as 42.
            contentHolder.contentProgressBar.setProgress((int) mProgressBarValues[position]);
        }

        setContent(info, contentHolder);

        // For example, PHOTOS with ERROR_NOT_ALL_FILES_TRANSFERRED gets the expandable panel,
        // while MUSIC with SUCCESS or any CONVERSATIONS row does not.
        if (info.getRestoreResult() != BackupResult.SUCCESS
                && info.getRestoreResult() != BackupResult.NOT_STARTED
                && (info.getContentType() == Content.MUSIC
                    || info.getContentType() == Content.PHOTOS
                    || info.getContentType() == Content.VIDEO
                    || info.getContentType() == Content.DOCUMENTS)) {
            setupSkippedTransferContent(position, convertView, info, contentHolder);
        }
        return convertView;
    }

    @Override
    public void onContentProgress(Content what, long bytesTransferred) {
        // Stops at the first row whose content type equals what, so a type not in the list is
        // ignored. The bound min(array length, count) keeps the index valid for both.
        // mProgressBarValues must already be allocated before the first call.
        for (int position = 0; position < Math.min(mProgressBarValues.length, getCount());
                position++) {
            IOSContentInformation info = getItem(position);
            if (info.getContentType().equals(what)) {
                // Bytes transferred divided by bytes to restore, times 100: 30 MB of 120 MB gives
                // 25.0. Each update redraws the whole list.
                double progress = ((double) bytesTransferred
                        / (double) info.getBytesToRestore()) * 100;
                mProgressBarValues[position] = progress;
                notifyDataSetChanged();
                TransferLog.d(
                        "Update progress, content: " + what.getID()
                        + " amount: " + mProgressBarValues[position]);
                return;
            }
        }
    }

    /**
     * Sets the data content for the views.
     * @param info IOSContentInformation object containing all the data/content information
     * @param contentHolder ContentHolder object containing the views to refer to
     */
    protected void setContent(IOSContentInformation info, ContentHolder contentHolder) {
        // Resets the views a recycled row may have altered, then picks one status case, then
        // applies visibility for the mode, and finally adds the unavailable info icon if one is
        // needed.
        boolean showUnavailableIcon = false;
        if (info.getContentType() == Content.MUSIC) {
            // For music, the info is told to include skipped items in every mode except
            // TRANSFER_COMPLETED, before its count and size are read below.
            info.includeSkippedItems(mMode != Mode.TRANSFER_COMPLETED);
        }

        Resources res = getContext().getResources();

        // These resets are needed because the holder may still carry state from a row bound
        // earlier.
        contentHolder.layout.setVisibility(View.VISIBLE);
        contentHolder.title.setText(info.getContentType().getString(false));
        contentHolder.image.setImageResource(info.getContentType().getDrawable());
        contentHolder.checkBox.setEnabled(info.isEnabled());
        contentHolder.checkBox.setChecked(info.isSelectedForTransfer());
        contentHolder.smsMmsContainer.setVisibility(View.GONE);
        contentHolder.contentInfoIcon.setVisibility(View.GONE);
        contentHolder.contentTypeInfo.setVisibility(View.GONE);
        setCountSizeVisibility(View.VISIBLE, contentHolder);

        // setProgressTintList exists only from API 21 (Lollipop), so older targets keep the
        // default tint.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.LOLLIPOP)) {
            contentHolder.contentProgressBar.setProgressTintList(
                    ColorStateList.valueOf(
                            res.getColor(R.color.main_color)));
        }
        // Dims the content icon when the content is disabled.
        contentHolder.image.getDrawable().setAlpha(info.isEnabled() ? XTConstants.IMAGE_ALPHA_ENABLED : XTConstants.IMAGE_ALPHA_DISABLED);

        contentHolder.checkBox.setEnabled(info.isEnabled());
        contentHolder.title.setEnabled(info.isEnabled());
        long itemCount = info.getCount();
        String readableFileSize = info.getReadableFileSize(getContext());
        // The status cases run in priority order: permission denied, restore too big, disabled,
        // then the normal count display. The too-big case shows red text and disables the
        // checkbox.
        if (info.isPermissionDenied()) {
            contentHolder.contentItemCount.setText(R.string.permission_denied_by_user);
            contentHolder.contentSize.setVisibility(View.GONE);
            contentHolder.countSizeDivider.setVisibility(View.GONE);
        } else if (info.isRestoreTooBig()) {
            contentHolder.contentItemCount.setText(
                    res.getText(R.string.xt_extract_alert_memory_error_title));
            contentHolder.contentItemCount.setTextColor(Color.RED);
            contentHolder.contentSize.setVisibility(View.GONE);
            contentHolder.countSizeDivider.setVisibility(View.GONE);
            contentHolder.checkBox.setEnabled(false);
        } else if (!info.isEnabled()) {
            // Disabled content hides its count and size. The unavailable icon is flagged only if
            // the content type allows it. iOS documents with zero items also get an explanatory
            // text.
            setCountSizeVisibility(View.GONE, contentHolder);
            showUnavailableIcon = info.getContentType().isUnavailableInfoStringEnabled();
            if (mTransferMethod == XTConstants.TRANSFER_TYPE_IOS
                    && info.getContentType() == Content.DOCUMENTS
                    && itemCount == 0) {
                contentHolder.contentTypeInfo.setVisibility(View.VISIBLE);
                contentHolder.contentTypeInfo.setText(R.string.documents_unavailable_ios_info);
            }
        } else {
            if (info.getContentType() == Content.CONVERSATIONS) {
                setSmsMmsCount(
                        info.getSmsCount(), info.getMmsCount(),
                        readableFileSize, contentHolder);
            } else {
                setCountAndSize(itemCount, readableFileSize, contentHolder);
            }

            // Disabling the info itself means that every later bind of this item takes the
            // !isEnabled() branch above instead of this one.
            if (itemCount == 0) {
                // If there are no items, the checkbox should use grey scale
                // and disabled.
                info.setEnabled(false);
                contentHolder.checkBox.setEnabled(false);
                if (info.getContentType().isUnavailableInfoStringEnabled()) {
                    showUnavailableIcon = true;
                }
            }
        }

        // While transferring, the count, size, checkbox and result icon give way to the progress
        // bar until isRestoreCompleted() is true; then setContentImportedVisibility shows the
        // result.
        if (mMode == Mode.TRANSFER_IN_PROGRESS) {
            hideCountSizeVisibility(contentHolder);
            contentHolder.checkBox.setVisibility(View.GONE);
            contentHolder.checkmark.setVisibility(View.GONE);

            contentHolder.contentProgressBar.setVisibility(View.VISIBLE);
            contentHolder.contentProgressBar.setVisibility(View.VISIBLE);
            if (info.isRestoreCompleted()) {
                setContentImportedVisibility(contentHolder, info);
            }
        } else {
            // The checkbox appears only in TRANSFER; TRANSFER_COMPLETED hides it in the next
            // block.
            if (mMode == Mode.TRANSFER) {
                contentHolder.checkBox.setVisibility(View.VISIBLE);
                contentHolder.checkmark.setVisibility(View.GONE);
            }
            contentHolder.contentProgressBar.setVisibility(View.GONE);
            contentHolder.contentProgressBar.setVisibility(View.GONE);
        }

        // Picks the result icon in the same way as setContentImportedVisibility. For results other
        // than success, a nonzero restored count replaces the count and size: a warning with 37
        // items restored shows 37 items and the transferred size.
        if (mMode == Mode.TRANSFER_COMPLETED) {
            contentHolder.checkBox.setVisibility(View.GONE);
            contentHolder.extraInformation.setVisibility(View.GONE);

            int resultFileIcon = R.drawable.ic_cross;

            switch (info.getRestoreResult()) {
                case SUCCESS:
                    resultFileIcon = R.drawable.ic_tick;
                    break;
                case ERROR_NOT_ALL_FILES_TRANSFERRED:
                    resultFileIcon = R.drawable.ic_warning;
                    break;
                default:
                    break;
            }

            // Only results other than success show the transferred count and size
            if (resultFileIcon != R.drawable.ic_tick && info.getRestoreCount() != 0) {
                setCountAndSize(
                        info.getRestoreCount(),
                        info.getReadableTransferredFileSize(getContext()),
                        contentHolder);
            }

            contentHolder.checkmark.setImageResource(resultFileIcon);
            if (resultFileIcon == R.drawable.ic_tick) {
                contentHolder.checkmark.setContentDescription(
                        getContext().getString(R.string.success_description));
            } else if (resultFileIcon == R.drawable.ic_cross) {
                contentHolder.checkmark.setContentDescription(
                        getContext().getString(R.string.failed_description));
            }
            contentHolder.checkmark.setVisibility(View.VISIBLE);
        }
        // The unavailable icon is never shown for iCloud transfers. For other transfer types it
        // appears whenever an earlier branch flagged it, and it replaces the checkbox.
        if (mTransferMethod != XTConstants.TRANSFER_TYPE_ICLOUD
                && showUnavailableIcon) {
            showUnavailableInfoIcon(info, contentHolder);
        }
    }

    protected void setContentString(int stringId, ContentHolder holderToLinkWith) {
        // Reuses the item-count view for a status message and hides the other count and size
        // views.
        holderToLinkWith.contentItemCount.setText(stringId);
        holderToLinkWith.contentItemCount.setVisibility(View.VISIBLE);
        holderToLinkWith.contentSize.setVisibility(View.GONE);
        holderToLinkWith.countSizeDivider.setVisibility(View.GONE);
        holderToLinkWith.smsMmsContainer.setVisibility(View.GONE);
    }

    protected void setItemCountVisibility(ContentHolder contentHolder) {
        // Detects a conversations row by comparing the row's title text with the resolved
        // Content.CONVERSATIONS.getString(true); on a match the SMS/MMS container replaces the
        // count and divider. The size is made visible in both cases.
        String contentTitle = getContext().getString(Content.CONVERSATIONS.getString(true));
        if (contentHolder.title.getText().equals(contentTitle)) {
            contentHolder.contentItemCount.setVisibility(View.GONE);
            contentHolder.countSizeDivider.setVisibility(View.GONE);
            contentHolder.smsMmsContainer.setVisibility(View.VISIBLE);
        } else {
            contentHolder.contentItemCount.setVisibility(View.VISIBLE);
            contentHolder.countSizeDivider.setVisibility(View.VISIBLE);
            contentHolder.smsMmsContainer.setVisibility(View.GONE);
        }
        contentHolder.contentSize.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the current active mode.
     * @param mode The active mode
     */
    public void setMode(Mode mode) {
        // Does not redraw by itself; rows change at their next bind.
        mMode = mode;
        // When entering TRANSFER_IN_PROGRESS after items were added, this is where the progress
        // array gets allocated.
        sizeProgressBarValues();
    }

    /**
     * Sets the content info click listener.
     * @param listener  The listener to set
     */
    public void setUnavailableContentInfoClickListener(ContentInfoClickListener listener) {
        // Passing null turns off the forwarding of info-icon clicks.
        mUnavailableContentInfoClickListener = listener;
    }
}
