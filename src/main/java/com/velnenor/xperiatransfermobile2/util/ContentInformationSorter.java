package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Sorts a list of {@link ContentInformation}.
 */
public class ContentInformationSorter {

    /**
     * The list is shared with the caller, so every sort and move below changes the caller's list
     * in place and getList returns that same object.
     */
    private LinkedList<? extends ContentInformation> mList;

    /**
     * Creates a new sorter for the given {@link ContentInformation} list.
     */
    public ContentInformationSorter(LinkedList<? extends ContentInformation> list) {
        mList = list;
    }

    /**
     * Returns the {@link ContentInformation} list.
     * @return The list.
     */
    public LinkedList<? extends ContentInformation> getList() {
        return mList;
    }

    /**
     * Places a {@link ContentInformation} at the bottom of the list.
     * @return The modified ContentInformationSorter where the {@code content}
     *         content is placed at the bottom.
     */
    public ContentInformationSorter putContentAtBottom(Content content) {
        // Only the first element whose content type matches is moved, and a type that is absent
        // leaves the list unchanged.
        ContentInformation contentInformation = null;
        for (ContentInformation ci : mList) {
            if (ci.getContentType() == content) {
                contentInformation = ci;
                // Removing inside the for-each loop is safe only because the loop breaks at once,
                // and the next step of the iterator would throw.
                mList.remove(ci);
                break;
            }
        }
        if (contentInformation != null) {
            ((LinkedList)mList).addLast(contentInformation);
        }
        return this;
    }

    /**
     * Places a {@link ContentInformation} at the top of the list.
     * @return The modified ContentInformationSorter where the
     *         {@code content} is placed at the top.
     */
    public ContentInformationSorter putContentAtTop(Content content) {
        // Same rule as putContentAtBottom: the first match moves, and a missing type is a no-op.
        ContentInformation contentInformation = null;
        for (ContentInformation ci : mList) {
            if (ci.getContentType() == content) {
                contentInformation = ci;
                // The break right after the remove keeps the iterator from throwing a concurrent
                // modification error.
                mList.remove(ci);
                break;
            }
        }
        if (contentInformation != null) {
            ((LinkedList)mList).addFirst(contentInformation);
        }
        return this;
    }

    /**
     * Sorts a {@link ContentInformation} list by alphabetical order.
     * @return The modified ContentInformationSorter where list is sorted.
     */
    public ContentInformationSorter sortContentByAlphabeticalOrder() {
        // Items are compared by the enum constant name and not by a display label, so the order
        // stays the same in every locale.
        Collections.sort(mList, new Comparator<ContentInformation>() {
            @Override
            public int compare(ContentInformation copyItemA, ContentInformation copyItemB) {
                return copyItemA.getContentType().name()
                        .compareToIgnoreCase(copyItemB.getContentType().name());
            }
        });
        return this;
    }

    /**
     * Sorts a {@link ContentInformation} list by the estimated restore time.
     * @return The modified ContentInformationSorter where the list is sorted.
     */
    public ContentInformationSorter sortContentByRestoreTime(final Context context) {
        // Estimates must be calculated before sorting, since the comparator only reads the stored
        // remaining restore time.
        for (ContentInformation x : mList) {
            x.calculateEstimatedRestoreTime(context);
        }
        Collections.sort(mList, new Comparator<ContentInformation>() {
            @Override
            public int compare(ContentInformation copyItemA, ContentInformation copyItemB) {
                long restoreTimeCopyItemA = copyItemA.getRemainingRestoreTime();
                long restoreTimeCopyItemB = copyItemB.getRemainingRestoreTime();
                // Equal restore times fall back to total file size, with the larger size first.
                // For example, sizes 10 and 20 sort as 20, 10.
                if (restoreTimeCopyItemA == restoreTimeCopyItemB) {
                    return copyItemA.getTotalFileSize() <= copyItemB.getTotalFileSize()
                            ? (copyItemA.getTotalFileSize() == copyItemB.getTotalFileSize() ? 0 : 1) : -1;
                } else {
                    // The longer remaining restore time comes first, so the order is descending.
                    return copyItemA.getRemainingRestoreTime()
                            <= copyItemB.getRemainingRestoreTime() ? 1 : -1;
                }
            }
        });
        return this;
    }
}
