/*
 * Defines the intent action and extra keys, each prefixed with APPLICATION_ID, along with integer
 * codes for the old device kind, the transfer type and transfer status. The transfer type codes 1,
 * 2 and 4 are each a single distinct bit.
 */
package com.velnenor.xperiatransfermobile2;

public final class XtmContract {

    public static final String EXTRA_OLD_DEVICE = BuildConfig.APPLICATION_ID + ".intent.extra.OLD_DEVICE";

    public static final String EXTRA_TRANSFER_TYPE = BuildConfig.APPLICATION_ID + ".intent.extra.TRANSFER_TYPE";

    public static final String ACTION_LAUNCH = BuildConfig.APPLICATION_ID + ".intent.action.LAUNCH";

    public static final int OLD_DEVICE_UNKNOWN = 0;

    public static final int OLD_DEVICE_XPERIA = 1;

    public static final int OLD_DEVICE_ANDROID = 2;

    public static final int OLD_DEVICE_IOS = 3;

    public static final int TRANSFER_TYPE_IOS = 1;

    public static final int TRANSFER_TYPE_ANDROID = 2;

    public static final int TRANSFER_TYPE_ICLOUD = 4;

    private XtmContract() {}

    public static class TransferValues {
        private TransferValues() {}

        /**
         * TRANSFER_STATUS_NONE and TRANSFER_STATUS_RESULT_NONE share the value 0. The result codes
         * use 0 to 2, while the ongoing, finished and paused statuses use 16, 32 and 48.
         */
        public static final int TRANSFER_STATUS_NONE = 0;

        public static final int TRANSFER_STATUS_RESULT_NONE = 0;

        public static final int TRANSFER_STATUS_RESULT_SUCCESS = 1;

        public static final int TRANSFER_STATUS_RESULT_FAILURE = 2;

        public static final int TRANSFER_STATUS_ONGOING = 16;

        public static final int TRANSFER_STATUS_FINISHED = 32;

        public static final int TRANSFER_STATUS_PAUSED = 48;
    }
}
