/*
 * Content lists each kind of data the transfer handles and binds fixed attributes to it: a minimum
 * version code, a numeric id, display string and drawable resource ids, a priority, a timeout
 * estimation multiplier, several behaviour flags and a ContentCategory. The four shorter
 * constructors all chain into the fourteen-argument one, which fills in the flags they omit.
 * Lookups map an XTConstants id, an enum name or the entry's own id back to a constant. Nearly all
 * state is fixed at construction; only the unavailable-info string can change at runtime, through
 * setUnavailableInfoString.
 */
package com.velnenor.xperiatransfermobile2.content;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;

import java.security.InvalidParameterException;

public enum Content {
    /**
     * Arguments run minVersionCode, id, string, localString, unavailableInfoString, drawable,
     * priority, timeoutEstimationMultiplier, then an overload-specific tail. Here the true after
     * the multiplier selects the constructor that sets canContainEmoticons.
     */
    CONVERSATIONS(1, 1, R.string.conversations, -1, -1, R.drawable.ic_messages, 2, 10, true,
            ContentCategory.COMMUNICATION, false),
    /**
     * CALL_LOG is the only entry with a timeout estimation multiplier of 20; every other entry
     * passes 10.
     */
    CALL_LOG(1, 3, R.string.call_log, -1, -1, R.drawable.ic_calllog, 4, 20, ContentCategory.COMMUNICATION, false),
    CONTACTS_AND_CALL_LOG(1, 10, -1, -1, -1, -1, 11, 10, ContentCategory.COMMUNICATION, false),
    CALENDAR(1, 2, R.string.calendar, R.string.calendar_local,
            R.string.unavailable_content_info_dialog_text_calendar,
            R.drawable.ic_calendar, 3, 10, true, ContentCategory.PERSONAL_INFORMATION, false),
    CONTACTS(1, 0, R.string.contacts, R.string.contacts_local,
            R.string.unavailable_content_info_dialog_text_contacts,
            R.drawable.ic_contacts, 1, 10, ContentCategory.PERSONAL_INFORMATION, false),
    /**
     * BOOKMARKS uses the full constructor with mergeDirect true, so
     * shouldMergeToProviderIfPossible returns true for it; SETTINGS is the only other entry built
     * this way. The deprecated entries and DEVICE_INFORMATION all share id -1.
     */
    @Deprecated
    BOOKMARKS(-1, -1, -1, -1, -1, -1, 6, 10, false, true, ContentCategory.PERSONAL_INFORMATION, false,
            false, false),
    @Deprecated
    NOTES(-1, -1, -1, -1, -1, -1, 5, 10, true, ContentCategory.PERSONAL_INFORMATION, false),
    PHOTOS(1, 6, R.string.photos, -1, -1, R.drawable.ic_photos, 7, 10, ContentCategory.MULTIMEDIA, false),
    MUSIC(1, 7, R.string.music, -1, -1, R.drawable.ic_music, 8, 10, ContentCategory.MULTIMEDIA, false),
    VIDEO(1, 8, R.string.video, -1, -1, R.drawable.ic_movies, 9, 10, ContentCategory.MULTIMEDIA, false),
    @Deprecated
    APPLICATIONS(-1, -1, -1, -1, -1, -1, 11, 10, ContentCategory.SETTINGS, false),
    DOCUMENTS(1, 11, R.string.documents, -1, -1, R.drawable.ic_documents, 12, 10,
            ContentCategory.PERSONAL_INFORMATION, false),
    DEVICE_INFORMATION(-1, -1, R.string.device_information,
            -1, -1, -1, 10, 10, ContentCategory.SETTINGS, false),
    EMAIL_ACCOUNTS(1, 12, R.string.email_accounts, -1, -1,
            R.drawable.ic_email, 13, 10, ContentCategory.COMMUNICATION, false),
    SETTINGS(1, 13, R.string.settings, -1, -1, R.drawable.ic_settings, 14, 10, false, true,
            ContentCategory.SETTINGS, false, false, false),
    WIFI_NETWORKS(1, 14, R.string.wifi_networks, -1,
            -1, R.drawable.ic_wifi, 15, 10, ContentCategory.SETTINGS, true),
    @Deprecated
    APPLICATION_DATA(-1, -1, -1, -1, -1, -1, 16, 10, ContentCategory.SETTINGS, true),
    /**
     * The tail (category, true, false) matches the requiresOptIn overload, so requiresOptIn() is
     * true and shouldCheckForBackupManagerCompatibility() is false. PODCASTS is built the same
     * way.
     */
    HOME_SCREEN_LAYOUT(1, 16, R.string.home_screen_layout, -1, -1, R.drawable.ic_homescreenlayout,
            17, 10, ContentCategory.HOME_LAYOUT, true, false),
    @Deprecated
    PODCASTS(-1, -1, -1, -1, -1, -1, 18, 10, ContentCategory.MULTIMEDIA, true, false),
    ALARMS(1, 18, R.string.alarms, -1, -1, R.drawable.ic_alarms, 19, 10, true,
            ContentCategory.PERSONAL_INFORMATION, false);

    /**
     * Each field holds its constructor argument unchanged. getString and
     * isUnavailableInfoStringEnabled treat -1 in the string fields as no value.
     */
    private int mMinVersionCode;
    private int mID;
    private int mString;
    private int mLocalString;
    /**
     * Unlike the other fields, this one can be overwritten. Each enum constant is a single shared
     * instance, so a change made through setUnavailableInfoString is seen by every caller for the
     * rest of the process.
     */
    private int mUnavailableInfoString;
    private int mDrawable;
    private int mPriority;
    private int mTimeoutEstimationMultiplier;
    private boolean mCanContainEmoticons;
    private boolean mMergeToProviderDirectly;
    private ContentCategory mContentCategory;
    private boolean mRequiresOptIn;
    private boolean mShouldCheckForBackupManagerCompatibility;
    private boolean mHasSelectionList;

    /**
     * Shortest form: canContainEmoticons, mergeDirect, requiresOptIn and hasSelectionList all
     * become false.
     */
    Content(int minVersionCode, int id, int string, int localString, int unavailableInfoString,
            int drawable, int priority, int timeoutEstimationMultiplier,
            ContentCategory contentCategory,
            boolean shouldCheckForBackupManagerCompatibility) {
        this(minVersionCode, id, string, localString, unavailableInfoString,
                drawable, priority, timeoutEstimationMultiplier, false, false, contentCategory,
                false, shouldCheckForBackupManagerCompatibility, false);
    }

    /**
     * Adds requiresOptIn; canContainEmoticons, mergeDirect and hasSelectionList default to false.
     */
    Content(int minVersionCode, int id, int string, int localString, int unavailableInfoString,
            int drawable, int priority, int timeoutEstimationMultiplier,
            ContentCategory contentCategory,
            boolean requiresOptIn,
            boolean shouldCheckForBackupManagerCompatibility) {
        this(minVersionCode, id, string, localString, unavailableInfoString,
                drawable, priority, timeoutEstimationMultiplier, false, false, contentCategory,
                requiresOptIn, shouldCheckForBackupManagerCompatibility, false);
    }

    /**
     * Adds canContainEmoticons, which CONVERSATIONS, CALENDAR, NOTES and ALARMS set to true; the
     * other flags default to false.
     */
    Content(int minVersionCode, int id, int string, int localString, int unavailableInfoString,
            int drawable, int priority, int timeoutEstimationMultiplier,
            boolean canContainEmoticons,
            ContentCategory contentCategory,
            boolean shouldCheckForBackupManagerCompatibility) {
        this(minVersionCode, id, string, localString, unavailableInfoString,
                drawable, priority, timeoutEstimationMultiplier, canContainEmoticons, false,
                contentCategory, false, shouldCheckForBackupManagerCompatibility, false);
    }

    /**
     * hasSelectionList sits between localString and unavailableInfoString, a position where the
     * other overloads expect an int, so the argument order must be checked carefully when calling
     * it.
     */
    Content(int minVersionCode, int id, int string, int localString, boolean hasSelectionList,
            int unavailableInfoString,
            int drawable, int priority, int timeoutEstimationMultiplier,
            ContentCategory contentCategory,
            boolean shouldCheckForBackupManagerCompatibility) {
        this(minVersionCode, id, string, localString, unavailableInfoString,
                drawable, priority, timeoutEstimationMultiplier, false, false, contentCategory,
                false, shouldCheckForBackupManagerCompatibility, hasSelectionList);
    }

    /**
     * Every other constructor delegates here, so this is the single place where the fields are
     * assigned.
     */
    Content(int minVersionCode, int id, int string, int localString, int unavailableInfoString,
            int drawable, int priority, int timeoutEstimationMultiplier,
            boolean canContainEmoticons, boolean mergeDirect,
            ContentCategory contentCategory,
            boolean requiresOptIn,
            boolean shouldCheckForBackupManagerCompatibility,
            boolean hasSelectionList) {
        this.mMinVersionCode = minVersionCode;
        this.mID = id;
        this.mString = string;
        this.mLocalString = localString;
        this.mUnavailableInfoString = unavailableInfoString;
        this.mDrawable = drawable;
        this.mPriority = priority;
        this.mTimeoutEstimationMultiplier = timeoutEstimationMultiplier;
        this.mCanContainEmoticons = canContainEmoticons;
        this.mMergeToProviderDirectly = mergeDirect;
        this.mContentCategory = contentCategory;
        this.mRequiresOptIn = requiresOptIn;
        this.mShouldCheckForBackupManagerCompatibility =
                shouldCheckForBackupManagerCompatibility;
        this.mHasSelectionList = hasSelectionList;
    }

    /**
     * Maps XTConstants content ids to constants. The deprecated entries and DEVICE_INFORMATION
     * have no case, so their ids, like any unknown id, raise InvalidParameterException rather than
     * returning null.
     */
    public static Content getContentFromId(int id) {
        switch (id) {
            case XTConstants.CONTENT_ID_CONTACTS:
                return CONTACTS;
            case XTConstants.CONTENT_ID_CONVERSATIONS:
                return CONVERSATIONS;
            case XTConstants.CONTENT_ID_CALENDAR:
                return CALENDAR;
            case XTConstants.CONTENT_ID_CALLLOG:
                return CALL_LOG;
            case XTConstants.CONTENT_ID_PHOTOS:
                return PHOTOS;
            case XTConstants.CONTENT_ID_MUSIC:
                return MUSIC;
            case XTConstants.CONTENT_ID_VIDEO:
                return VIDEO;
            case XTConstants.CONTENT_ID_CONTACTS_AND_CALL_LOG:
                return CONTACTS_AND_CALL_LOG;
            case XTConstants.CONTENT_ID_DOCUMENTS:
                return DOCUMENTS;
            case XTConstants.CONTENT_ID_EMAIL_ACCOUNT:
                return EMAIL_ACCOUNTS;
            case XTConstants.CONTENT_ID_SETTINGS:
                return SETTINGS;
            case XTConstants.CONTENT_ID_WIFI_NETWORKS:
                return WIFI_NETWORKS;
            case XTConstants.CONTENT_ID_HOME:
                return HOME_SCREEN_LAYOUT;
            case XTConstants.CONTENT_ID_ALARMS:
                return ALARMS;
            default:
                throw new InvalidParameterException("Content ID is not found in list");
        }
    }

    /**
     * Map a textual content representation to Content
     * @param contentString - The string identifying the content
     * @return - The enum mapped to the param contentString, or null if none matches
     */
    public static Content getContentFromName(String contentString) {
        // Matching is exact and case-sensitive against name(). A null argument matches nothing, so
        // the still-null local is returned.
        Content content = null;
        for (Content c : values()) {
            if (c.name().equals(contentString)) {
                return c;
            }
        }
        return content;
    }

    public boolean canContainEmoticons() {
        return mCanContainEmoticons;
    }

    public ContentCategory getContentCategory() {
        return mContentCategory;
    }

    /**
     * Get the drawable which describes this content type.
     * @return the id of the drawable.
     */
    public int getDrawable() {
        return mDrawable;
    }

    public int getID() {
        return mID;
    }

    public int getMinVersionCode() {
        return mMinVersionCode;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * Example: CALENDAR with canTransferDirect true yields R.string.calendar_local. PHOTOS, whose
     * localString is -1, yields R.string.photos whatever the flag.
     */
    public int getString(boolean canTransferDirect) {
        if (canTransferDirect && mLocalString != -1) {
            return mLocalString;
        } else {
            return mString;
        }
    }

    public int getTimeoutEstimationMultiplier() {
        return mTimeoutEstimationMultiplier;
    }

    public int getUnavailableInfoString() {
        return mUnavailableInfoString;
    }

    public boolean hasSelectionList() {
        return mHasSelectionList;
    }

    public boolean isDocumentContent() {
        return this == DOCUMENTS;
    }

    public boolean isMediaContent() {
        return this == MUSIC || this == PHOTOS || this == VIDEO;
    }

    /**
     * Of the declared constants, only CALENDAR and CONTACTS start enabled; passing -1 to
     * setUnavailableInfoString disables the string again.
     */
    public boolean isUnavailableInfoStringEnabled() {
        return mUnavailableInfoString != -1;
    }

    /**
     * Does the content require that the user explicitly opts into transfer?
     * @return boolean
     */
    public boolean requiresOptIn() {
        return mRequiresOptIn;
    }

    /**
     * Update the info string describing why this content type cannot be read from the source
     * device.
     *
     * @param stringId string to describe why the content type cannot be read from the source
     *                 device.
     */
    public void setUnavailableInfoString(int stringId) {
        mUnavailableInfoString = stringId;
    }

    /**
     * Should this content type be checked for backup manager compatibility?
     * @return boolean
     */
    public boolean shouldCheckForBackupManagerCompatibility() {
        return mShouldCheckForBackupManagerCompatibility;
    }

    /**
     * Merge the content to the content provider if possible.
     *
     * @return boolean
     */
    public boolean shouldMergeToProviderIfPossible() {
        return mMergeToProviderDirectly;
    }

    /**
     * Scans in declaration order and returns the first entry whose own id matches, or null if none
     * does. Several entries share id -1, so valueOf(-1) yields BOOKMARKS, the first of them. This
     * overload sits beside the implicit enum valueOf(String).
     */
    public static Content valueOf(int id) {
        for (Content probe : Content.values()) {
            if (probe.getID() == id) {
                TransferLog.d("content: " + probe);
                return probe;
            }
        }

        return null;
    }
}
