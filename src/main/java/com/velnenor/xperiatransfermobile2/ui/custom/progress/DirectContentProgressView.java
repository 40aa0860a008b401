/*
 * Direct-transfer version of the progress view, driven by onStateChanged. That method records the
 * State and starts the matching base-class action: a spinner, a circle update, a recolour, restore
 * mode or a timer stop. The stored state then chooses the status text, whether extraction counts
 * as done, and whether updateContentCircle may refresh. Both colour requests return the same main
 * colour.
 */
package com.velnenor.xperiatransfermobile2.ui.custom.progress;

import android.content.Context;
import android.util.AttributeSet;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.State;

/**
 * Handle the circle method logic.
 */

public class DirectContentProgressView extends BaseContentProgressView {

    /**
     * Starts as TRANSFER_STARTED. In that state shouldUpdateView is false and the rotating text is
     * empty.
     */
    private State mState = State.TRANSFER_STARTED;

    public DirectContentProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getProgressColor(boolean type) {

        return getResources().getColor(R.color.main_color);
    }

    @Override
    protected String getExtractRestoreString() {
        switch (mState) {
            case EXTRACTION_STARTED:
            case EXTRACTION_IN_PROGRESS:
                // Six elapsed minutes gives 6 % 5 = 1, which is the second extraction message.
                return getExtractionString(mElapsedTime % NUMBER_OF_STRINGS_FOR_EXTRACTION);
            case RESTORING_IN_PROGRESS:
                return getRestoreString(mElapsedTime % NUMBER_OF_STRINGS_FOR_RESTORING);
            default:
                return "";
        }
    }

    @Override
    protected String getTransferString(ContentInformation content) {
        String transferText = null;
        switch (mState) {
            case TRANSFER_IN_PROGRESS:
                transferText = getResources().getString(R.string.transfer_in_progress_screen_uploading_content,
                        getResources().getString(content.getContentType().getString(true
                        )));
                // Stops the message rotation once the actual transfer is under way.
                cancelTimer();
                break;
            case EXTRACTION_STARTED:
                // The first message and the timer are set up only while mTimerInitialized is
                // false, which startTimer turns true. Later calls return null, so the text stays
                // as it is.
                if (!mTimerInitialized) {
                    transferText = getResources()
                            .getString(R.string.transfer_in_progress_screen_extracting_content_first_message);
                    startTimer();
                }
                break;
        }
        return transferText;
    }

    @Override
    protected boolean isExtractionDone(ContentInformation content) {
        // In TRANSFER_IN_PROGRESS the content counts as extracted whatever its own flag says, so
        // the percentage is shown.
        return content.isExtractionDone() || mState == State.TRANSFER_IN_PROGRESS;
    }

    public void onStateChanged(State state, Object obj) {
        this.mState = state;

        switch (state) {
            case EXTRACTION_STARTED:
                startIndeterminateContentProgress((ContentInformation) obj);
                updateViews();
                break;
            // Updates the circle at 0 percent for the given content, then falls through to
            // recolour the view.
            case EXTRACTION_IN_PROGRESS:
                // fall-through
                if (obj != null) {
                    updateContentCircle(0, (ContentInformation) obj);
                }
            case TRANSFER_IN_PROGRESS:
                updateViews();
                break;
            case RESTORING_IN_PROGRESS:
                startRestoringProgress();
                break;
            case TRANSFER_CANCELLED:
                // fall-through
            case TRANSFER_FAILED:
                // fall-through
            case CONNECTION_FAILED:
                // fall-through
            case TRANSFER_DONE:
                // fall-through
            case GOODBYE_COMPLETED:
                // Every end or failure state stops the minute timer and drops the text listener.
                cancelTimer();
                break;
        }
    }

    @Override
    protected boolean shouldUpdateView() {
        return (mState == State.TRANSFER_IN_PROGRESS || mState == State.EXTRACTION_IN_PROGRESS
                || mState == State.EXTRACTION_STARTED);
    }

    @Override
    protected int getTransferInProgressStringId() {
        return R.string.transfer_in_progress_screen_transferring;
    }
}
