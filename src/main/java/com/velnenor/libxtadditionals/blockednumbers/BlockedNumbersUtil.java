package com.velnenor.libxtadditionals.blockednumbers;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.ProviderUtil;

/**
 * Provides functionalities for Blocked Numbers transfer.
 */
public class BlockedNumbersUtil {

    /**
     * The provider authority is followed by a slash so the table name can be appended to form a
     * table URI.
     */
    private static final String BLOCKED_NUMBERS_PROVIDER =
            "content://com.android.blockednumber/";

    /**
     * Retrieves URI of data table for current Blocked Numbers provider.
     *
     * @param tableName Table name of Blocked Numbers.
     * @return Uri containing table name.
     */
    public static Uri getBlockedNumbersUriForTable(String tableName) {
        return Uri.parse(BLOCKED_NUMBERS_PROVIDER + tableName);
    }

    /**
     * Returns true if blocked numbers provider is accessible.
     *
     * @param context The {@code Context} from which to query the content provider.
     * @return True if content provider can be used, false otherwise.
     */
    public static boolean isBlockedNumbersProviderAccessible(Context context) {
        // Accessibility is checked against the blocked table URI, the only table this transfer
        // uses.
        return ProviderUtil.isProviderAccessible(context,
                getBlockedNumbersUriForTable(BlockedNumbersDataTable.BLOCKED.getTableName()));
    }
}
