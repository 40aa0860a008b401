package com.velnenor.xperiatransfermobile2.ios.iossync.app;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.ui.custom.FakedProgressEngine;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentProgressListener;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A class that updates the progress bar and some contents' size status.
 */
public class IOSRestoreProgressEngine extends FakedProgressEngine {
    /**
     * Engine tick period in ms; the faked-progress timing below is counted in these ticks.
     */
    private static final int INTERVAL_MS = 500;

    // Current content being faked. The progress until sending the current content
    // is updated using the progress engine.
    private Content mCurrContentWithFaked;

    /** Internal set with contents to be restored. */
    private Set<Content> mContentsToRestore = new HashSet<Content>();

    /**
     * The list of content progress listeners.
     */
    private List<IOSContentProgressListener> mContentProgressListeners
            = new ArrayList<IOSContentProgressListener>();

    /**
     * Ticks since the current faked content was set; reset to 0 only when that content changes.
     */
    private int mCurrTicks;
    /**
     * Highest progress sent so far; the bar only ever moves forward.
     */
    private int mPrevProgress;

    //===================================================================
    // Private methods
    //===================================================================

    /**
     * Add contents that must be restored to the set of contents to be restored.
     */
    private void addContentsToRestore() {
        for (IOSContentInformation info
                : IOSContentTypeList.getInstance().getContentList()) {
            if (info.mustRestore()) {
                mContentsToRestore.add(info.getContentType());
            }
        }
    }

    //===================================================================
    // Public methods
    //===================================================================

    /** Add a new content progress listener that will be notified; one already added is kept once. */
    public void addProgressListener(IOSContentProgressListener listener) {
        // Guards against a null list, although the field is set when it is declared.
        if (mContentProgressListeners == null) {
            mContentProgressListeners = new ArrayList<IOSContentProgressListener>();
        }
        if (!mContentProgressListeners.contains(listener)) {
            mContentProgressListeners.add(listener);
        }
    }

    /** Remove a content progress listener, which is then notified no more. */
    public void removeProgressListener(IOSContentProgressListener listener) {
        mContentProgressListeners.remove(listener);
    }

    @Override
    public void reset() {
        reset(false);
    }

    /**
     * Set the current content being transfered.
     * This might be used for extreme long data contents to fake the progress.

     * @param content current content being send.
     */
    public void setCurrentContentWithFakedProgress(Content content) {
        // Setting the same content again keeps its tick count, so its faked progress keeps going
        // instead of starting over.
        if (content != mCurrContentWithFaked) {
            mCurrContentWithFaked = content;
            mCurrTicks = 0;
        }
    }

    @Override
    protected void updateProgress() {
        Iterator<Content> it = mContentsToRestore.iterator();
        long totalBytes = 0;
        long restoreBytes = 0;
        int restoreCount = 0;

        while (it.hasNext()) {
            Content content = it.next();
            IOSContentInformation info = IOSContentTypeList.getInstance().get(content);

            if (info.isSelectedForTransfer()) {
                long restoreLimitSize = info.getBytesToRestore();
                totalBytes += restoreLimitSize;

                if (info.isRestoreCompleted()) {
                    restoreCount++;
                    restoreBytes += restoreLimitSize;
                } else {
                    // getRestoreProgress is a percentage; for example 2,000,000 bytes at 25 gives
                    // 500,000 restored.
                    long restored = (long) (restoreLimitSize * info.getRestoreProgress()) / 100;
                    restoreBytes += restored;

                    // Notify any proxy progress listener
                    for (IOSContentProgressListener listener : mContentProgressListeners) {
                        listener.onContentProgress(info.getContentType(), restored);
                    }
                }
            }
        }

        // Calculate the faked progress if any
        Content current = mCurrContentWithFaked;
        mCurrTicks++;

        // Music gets no faked progress; only the real per-content progress counts for it.
        if (current != null && current != Content.MUSIC) {
            IOSContentInformation info = IOSContentTypeList.getInstance().get(current);

            // Clear the current faked content if need.
            if (info.isRestoreCompleted()) {
                mCurrContentWithFaked = null;
            }

            if (!info.isRestoreCompleted()) {
                // Get the progress percentage
                double timeToCompleteSec = 10; // 10 seconds otherwise

                if (current == Content.PHOTOS ||
                        current == Content.VIDEO) {
                    timeToCompleteSec = 60; // 60 seconds for photos and video
                }

                // Simulate progress based on the elapsed ticks
                long itemsToCompleteInTime = (long) (1000 * timeToCompleteSec / INTERVAL_MS);
                // Moves toward but never reaches 1: with 10 s, 20 ticks are needed, so after 20
                // ticks it is 20/40 = 0.5 and after 60 ticks it is 0.75.
                double progressCount = mCurrTicks / (double) (mCurrTicks + itemsToCompleteInTime);

                long restored = (long) (progressCount * info.getBytesToRestore());
                restoreBytes += restored;

                // Notify any proxy progress listener
                for (IOSContentProgressListener listener : mContentProgressListeners) {
                    listener.onContentProgress(info.getContentType(), restored);
                }
            }

        }

        // Scale of 0..1000 with bytes worth at most 990. For example, half of all bytes gives 495,
        // and each finished content adds 10 more.
        int progress = totalBytes == 0 ? 0 : (int) (restoreBytes * 99000L / (100 * totalBytes));

        // add a step for each completed content
        progress = progress + restoreCount * 10;
        // Clamped to 1..1000 so that the bar shows at least some movement.
        progress = Math.max(1, Math.min(1000, progress));
        if (progress > mPrevProgress) {
            mPrevProgress = progress;
            setProgress(progress);
        }
    }

    /**
     * Reset the engine and clear the list of contents to be restored.
     * Unless keepList is set, the list is filled again.
     */
    public void reset(boolean keepList) {
        // Resets mPrevProgress as well; otherwise later lower values would never be shown.
        setProgress(0);
        setUpdateIterationDuration(INTERVAL_MS);
        mPrevProgress = 0;
        mCurrContentWithFaked = null;
        mContentsToRestore.clear();

        if (!keepList) {
            addContentsToRestore();
        }
    }
}
