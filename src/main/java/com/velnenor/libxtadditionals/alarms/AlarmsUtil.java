package com.velnenor.libxtadditionals.alarms;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.ProviderUtil;

public class AlarmsUtil {

    private static final String ALARMS_PROVIDER = "content://com.sonyericsson.alarm/";

    private AlarmsUtil() { }

    /**
     * Utility method to get the alarm member Uri
     * @param alarmTable Which alarm table
     * @return Alarm content uri
     */
    public static Uri getAlarmUriForTable(final String alarmTable) {
        return Uri.parse(ALARMS_PROVIDER + alarmTable);
    }

    /**
     * Utility method to indicate if the alarm app is installed and activated.
     *
     * @param context Context needed for access to content provider
     * @return True if alarm content provider is available and usable, otherwise false
     */
    public static boolean isAlarmAppInstalledAndEnabled(final Context context) {
        // Probes the alarms table URI; any failure to reach the provider counts as not installed.
        return ProviderUtil.isProviderAccessible(context,
                getAlarmUriForTable(AlarmsDataTable.ALARMS.getTableName()));
    }

}
