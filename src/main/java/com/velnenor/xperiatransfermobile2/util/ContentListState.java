package com.velnenor.xperiatransfermobile2.util;

/**
 * The content list state. It can either be in transfer mode, or complete.
 */
public enum ContentListState {
    /**
     * Content list in in transfer mode.
     */
    TRANSFER(0),

    /**
     * Content list in is complete.
     */
    COMPLETE(1);

    /**
     * IDs are the persisted form of a state, so the existing values must not be renumbered.
     */
    private int mId;

    /**
     * Create the {@link ContentListState}.
     *
     * @param id The ID for the {@link ContentListState}.
     */
    private ContentListState(int id) {
        mId = id;
    }

    /**
     * Gets the correct {@link ContentListState} from ID.
     *
     * @param id The ID of the {@link ContentListState}.
     * @return The {@link ContentListState}, or a default value (transfer mode).
     */
    public static ContentListState fromId(int id) {
        for (ContentListState s : ContentListState.values()) {
            if (s.mId == id) {
                return s;
            }
        }
        // An unknown ID falls back to TRANSFER and never returns null.
        return TRANSFER;
    }
}
