/*
 * Extends FileInformation with three counts reported for a merge, new, merged and duplicate items,
 * which the four-argument constructor sets once and getters read back. The path and file tally
 * come from the parent constructor.
 */
package com.velnenor.xperiatransfermobile2.content.file;

import java.io.File;

/**
 * Information inserting the data allowing duplicate detection
 */
public class MergeInformation extends FileInformation {

    private int mDuplicateItems;

    private int mMergedItems;

    private int mNewItems;

    public MergeInformation() {
        this(null, 0, 0, 0);
    }

    public int getDuplicateItems() {
        return mDuplicateItems;
    }

    public int getMergedItems() {
        return mMergedItems;
    }

    public int getNewItems() {
        return mNewItems;
    }

    public MergeInformation(File mergePath, int items, int mergedItems, int duplicates) {
        super(mergePath);
        mNewItems = items;
        mMergedItems = mergedItems;
        mDuplicateItems = duplicates;
    }
}
