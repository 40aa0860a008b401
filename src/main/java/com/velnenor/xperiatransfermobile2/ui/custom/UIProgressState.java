package com.velnenor.xperiatransfermobile2.ui.custom;

/**
 * Used for keeping track of the UI Progress Bar state.
 */
enum UIProgressState {
    /**
     * States of the progress bar; RESTORE_DELAYED_ON_100_PERCENT marks a restore shown at full
     * progress but not yet completed.
     */
    NOT_STARTED,
    RESTORING,
    RESTORE_CANCELLED,
    RESTORE_COMPLETED,
    RESTORE_DELAYED_ON_100_PERCENT
}
