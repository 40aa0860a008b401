/*
 * Restores alarm rows from a backup document into the alarm provider. getDataTables parses the
 * ALARMS rows into mAlarms, and startImport depends on that list being set. startImport inserts
 * each row not already present and reports one progress step per row. It also notes whether any
 * inserted alarm is enabled, and only in that case, after finishing or cancelling, sends a
 * broadcast to the alarm app's receiver.
 */
package com.velnenor.libxtadditionals.alarms;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentImporter;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;

import java.util.List;

import org.w3c.dom.Document;

public class AlarmsImporter extends DatabaseContentImporter {

    private static final String CLASS_NAME = "com.sonyericsson.alarm.AlarmReceiver";
    private static final String PACKAGE_NAME = "com.sonyericsson.organizer";

    /**
     * The value the enabled column holds for an active alarm; any other value, including a missing
     * one, counts as disabled.
     */
    private static final String ALARM_ENABLED = "1";
    private static final String RESTORE_ALARMS_COMPLETES_INTENT =
            "com.sonyericsson.vendor.backuprestore.intent.ACTION_RESTORE_APP_COMPLETE";
    private static final String RESTORE_COMPLETE_APPLICATION =
            "com.sonyericsson.vendor.backuprestore.intent.PACKAGE_NAME";

    /**
     * Rows parsed from the backup document; this stays null until getDataTables assigns it.
     */
    private List<DataRow> mAlarms;
    /**
     * Becomes true when the first newly inserted row is enabled; it decides whether the refresh
     * broadcast is sent.
     */
    private boolean mIsSomeAlarmEnabled;

    /**
     * Creates an importer for alarms
     * @param encryption Encryption parameters
     * @param listener Listener receiving feedback about the import operation
     */
    public AlarmsImporter(final Encryption encryption,
                          final LibOperationListener listener) {
        super(encryption, listener);
    }

    private boolean isAlarmEnabled(final DataRow alarmDataRow) {
        return ALARM_ENABLED.equals(alarmDataRow.get("enabled"));
    }

    /**
     * Sends the restore-complete action addressed explicitly to the alarm app's receiver
     * component, naming that app's package in the extra.
     */
    private void refreshSystemAlarms() {
        LibLog.i("Refreshing system alarms");

        final ComponentName componentName = new ComponentName(PACKAGE_NAME, CLASS_NAME);
        final Intent serviceIntent = new Intent(RESTORE_ALARMS_COMPLETES_INTENT);

        serviceIntent.setComponent(componentName);
        serviceIntent.putExtra(RESTORE_COMPLETE_APPLICATION, PACKAGE_NAME);

        mContext.sendBroadcast(serviceIntent);
    }

    private void refreshSystemAlarmsIfNeeded() {
        if (mIsSomeAlarmEnabled) {
            refreshSystemAlarms();
        }
    }

    @Override
    protected void getDataTables(final Document contentDocument) {
        mAlarms = getDataRows(contentDocument, AlarmsDataTable.ALARMS);
    }

    @Override
    protected Uri getUriForTable(final String table) {
        return AlarmsUtil.getAlarmUriForTable(table);
    }

    @Override
    protected void startImport() {
        // A null list fails the import at once, whereas an empty list falls through and finishes
        // successfully with no progress steps.
        if (mAlarms == null) {
            LibLog.e("List of Alarms is empty.");
            importFinished(false);
            return;
        }

        // Fetched once before the loop and used for every duplicate check.
        final List<DataRow> existingAlarms = getExistingRows(AlarmsDataTable.ALARMS);

        for (final DataRow dataRow : mAlarms) {
            // Cancellation is checked before each row; rows already inserted remain, and the
            // refresh still runs so any enabled ones among them get scheduled.
            if (mIsCancelled) {
                LibLog.d("Import of alarms is cancelled");
                importCancelled();
                refreshSystemAlarmsIfNeeded();
                return;
            } else if (!isExistingRow(dataRow,
                                      existingAlarms,
                                      AlarmsDataTable.ALARMS)) {
                // Only rows actually inserted are counted, so a restore where every alarm already
                // exists sends no broadcast.
                if (!mIsSomeAlarmEnabled && isAlarmEnabled(dataRow)) {
                    mIsSomeAlarmEnabled = true;
                }

                insert(dataRow, AlarmsDataTable.ALARMS);
            }
            // Skipped duplicates also advance progress by one.
            mImportListener.onOperationProgress(1);
        }
        LibLog.i("Import of Alarms is completed.");
        importFinished(true);
        // Signal system to pick up new alarms
        refreshSystemAlarmsIfNeeded();
    }

}
