package com.velnenor.xperiatransfermobile2.communication.ui;

/**
 * Type of communication event.
 */
public enum CommunicationEvent {
    NONE,
    /**
     * Signals the UI to show the app-version mismatch dialog.
     */
    DISPLAY_APP_VERSION_NOT_MATCH_DIALOG;
}
