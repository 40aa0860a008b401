/*
 * Holds the state of one content type in an iOS restore. This covers whether it is enabled and
 * selected, its counts and sizes, its skipped and failed items, and the progress and result of its
 * restore. Selection depends on the enabled flag both when it is set and when it is read, and a
 * restore that is too big clears the selection. Counts and sizes can include skipped items, and
 * that choice also sets the upper limit in setRestoreCount. compareTo puts types that have items
 * first, ordered by content priority.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver.ios;

import android.content.Context;
import android.text.format.Formatter;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.IContentInformation;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.ArrayList;
import java.util.List;

public class IOSContentInformation implements IContentInformation, Comparable<IOSContentInformation> {

    private Content mContentType;

    private boolean mEnabled;

    private boolean mDataIsOnTargetDevice = false;

    /**
     * The starting selection comes from TransferApplication.overrideDefaultContentCheck when the
     * object is created.
     */
    private boolean mSelectedForRestore = TransferApplication.overrideDefaultContentCheck;

    private boolean mIsRestoreStarted;

    private boolean mPermissionDenied = false;

    /**
     * NOT_STARTED means no result yet. Any other value makes isRestoreCompleted return true.
     */
    private BackupResult mRestoreResult = BackupResult.NOT_STARTED;

    private boolean mRestoreIsTooBig = false;

    /**
     * IOSContentTypeList.setRestoreCompleted sets this to 0 for NOT_STARTED and to 100 otherwise.
     */
    private double mRestoreProgressProcent = 0;

    private long mRestoreCount = 0;

    private long mRestoreTotalBytes = 0;

    /**
     * Stays 1000 unless it is set. IOSContentTypeList.initialize sets 4000 for MUSIC.
     */
    private long bytesToRestore = 1000;

    private long mCount = 0;

    private long mSize = 0;

    private long mSmsCount = 0;

    private long mMmsCount = 0;

    private long mSkippedSize = 0;

    private long mSkippedCount = 0;

    private long mFailedSize = 0;

    /**
     * When true, getCount and getSize add the skipped count and the skipped size.
     */
    private boolean mIncludeSkipped = false;

    private List<String> mSkippedItems = new ArrayList<String>();

    private List<String> mFailedItems = new ArrayList<String>();

    private boolean mIsVersionMatch = true;

    public void addFailedItem(String item) {
        mFailedItems.add(item);
    }

    public void addFailedSize(long failedSize) {
        mFailedSize += failedSize;
    }

    public void clearRestoreStarted() {
        mIsRestoreStarted = false;
    }

    public long getBytesToRestore() {
        return bytesToRestore;
    }

    @Override
    public Content getContentType() {
        return mContentType;
    }

    public long getCount() {
        // For example, 10 items plus 2 skipped gives 12 when skipped items are included, and 10
        // when they are not.
        if (mIncludeSkipped) {
            return mCount + getSkippedCount();
        } else {
            return mCount;
        }
    }

    public long getMmsCount() {
        return mMmsCount;
    }

    public String getReadableFileSize(Context context) {
        // Returns an empty string when the size is zero or less.
        return getSize() > 0 ? Formatter.formatFileSize(context, getSize()) : "";
    }

    public String getReadableTransferredFileSize(Context context) {
        // For example, a size of 5000 with 1200 failed formats 3800. It returns an empty string
        // when nothing is left.
        return (getSize() - mFailedSize) > 0 ? Formatter.formatFileSize(context, getSize() - mFailedSize) : "";
    }

    public long getRestoreCount() {
        return mRestoreCount;
    }

    public double getRestoreProgress() {
        return mRestoreProgressProcent;
    }

    public BackupResult getRestoreResult() {
        return mRestoreResult;
    }

    public long getRestoreTotalBytes() {
        return mRestoreTotalBytes;
    }

    public long getSize() {
        if (mIncludeSkipped) {
            return mSize + getSkippedSize();
        } else {
            return mSize;
        }
    }

    public List<String> getSkippedAndFailedItems() {
        // Returns a new list with the skipped items first and the failed items after them.
        // Changing it does not affect the stored lists.
        List<String> items = new ArrayList<String>(mSkippedItems);
        items.addAll(mFailedItems);
        return items;
    }

    public long getSkippedCount() {
        return mSkippedCount;
    }

    public long getSkippedSize() {
        return mSkippedSize;
    }

    public long getSmsCount() {
        return mSmsCount;
    }

    public void includeSkippedItems(boolean includeSkipped) {
        mIncludeSkipped = includeSkipped;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isPermissionDenied() {
        return mPermissionDenied;
    }

    public boolean isRestoreCompleted() {
        return !(mRestoreResult == BackupResult.NOT_STARTED);
    }

    public boolean isRestoreTooBig() {
        return mRestoreIsTooBig;
    }

    public boolean isSelectedForTransfer() {
        // Both flags must hold, so disabling the type hides the selection without clearing it.
        return mSelectedForRestore && mEnabled;
    }

    public boolean isVersionMatch() {
        return mIsVersionMatch;
    }

    public boolean mustRestore() {
        // A restore is needed only if the type is selected and enabled, has not started, and has
        // no result yet.
        return mSelectedForRestore && !mIsRestoreStarted && !isRestoreCompleted() && mEnabled;
    }

    public void setBytesToRestore(long bytesToRestore) {
        this.bytesToRestore = bytesToRestore;
    }

    public void setContentType(Content type) {
        this.mContentType = type;
    }

    public void setCount(long count) {
        this.mCount = count;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setIsVersionMatch(boolean isVersionMatch) {
        mIsVersionMatch = isVersionMatch;
    }

    public void setMmsCount(long count) {
        this.mMmsCount = count;
    }

    @Override
    public void setPermissionDenied(boolean denied) {
        mPermissionDenied = denied;
    }

    public void setRestoreCompleted(BackupResult restoreCompleted) {
        mRestoreResult = restoreCompleted;
        // toString dereferences mContentType, so the content type must be set before this is
        // called.
        TransferLog.d("" + this);
    }

    public void setRestoreCount(long restoreCount) {
        // Clamped to the range from 0 to getCount(). For example, with a count of 10, a value of
        // 15 becomes 10 and a value of -3 becomes 0.
        mRestoreCount = Math.max(0, Math.min(getCount(), restoreCount));
    }

    public void setRestoreIsTooBig(boolean restoreIsTooBig) {
        // The deselection is one-way, because passing false later does not select the type again.
        if (restoreIsTooBig) {
            // Deselect this item from the restore in this special case.
            mSelectedForRestore = false;
        }
        mRestoreIsTooBig = restoreIsTooBig;
    }

    public void setRestoreProgress(double progress) {
        this.mRestoreProgressProcent = progress;
    }

    public void setRestoreStarted() {
        mIsRestoreStarted = true;
    }

    @Override
    public void setSelectedForTransfer(boolean selectedForRestore) {
        // Selecting a disabled type stores false.
        mSelectedForRestore = mEnabled && selectedForRestore;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public void setSkippedCount(long skippedCount) {
        mSkippedCount = skippedCount;
    }

    public void setSkippedItems(List<String> skippedItems) {
        // Stores the caller's list itself, so later changes made by the caller show up here.
        mSkippedItems = skippedItems;
    }

    public void setSkippedSize(long skippedSize) {
        mSkippedSize = skippedSize;
    }

    public void setSmsCount(long count) {
        this.mSmsCount = count;
    }

    @Override
    public String toString() {
        return String.format("%s, onTarget:%b,selectedForRestore:%b,restoreCompleted:%s", mContentType.toString(),
                mDataIsOnTargetDevice, mSelectedForRestore, mRestoreResult.toString());
    }

    public void updateRestoreTotalBytes(long bytesIncrement) {
        mRestoreTotalBytes += bytesIncrement;
    }

    /**
     * Compares two content information containing list items.
     * First all items with positive count size are selected. Secondly all items
     * with count size == 0 are put in the end of the list. Otherwise all items
     * will be sorted based on the priority of their content type.
     * <p>
     * If both have count 0 and their version match differs, the one without a version match
     * comes first; otherwise their priority is compared.
     */
    @Override
    public int compareTo(IOSContentInformation info) {
        // Returns only -1 or 1, and equal priorities give -1. For example, counts of 3 and 0 give
        // -1, so the type with items sorts first. When both counts are 0 and only this type lacks
        // a version match, the result is -1.
        if (getCount() > 0 && info.getCount() > 0) {
            return getContentType().getPriority() > info.getContentType().getPriority() ? 1 : -1;
        } else {
            if (getCount() > 0 || info.getCount() > 0) {
                return getCount() > 0 ? -1 : 1;
            } else {
                if (isVersionMatch() == info.isVersionMatch()) {
                    return getContentType().getPriority() > info.getContentType().getPriority() ? 1 : -1;
                } else {
                    return isVersionMatch() ? 1 : -1;
                }
            }
        }
    }
}
