/*
 * Exports the alarm table for backup to a file named alarms.xml. It gives the database extractor
 * base one table (ALARMS), the provider URI for each table name, and the tag used for each
 * exported row.
 */
package com.velnenor.libxtadditionals.alarms;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.DatabaseContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

public class AlarmsContentExtractor extends DatabaseContentExtractor {

    private static final String ALARMS_FILE_NAME = "alarms.xml";

    public AlarmsContentExtractor() {
        super(ContentExtractor.ContentType.Other, ALARMS_FILE_NAME);
    }

    @Override
    protected boolean extractTables(final Context serviceContext) {
        return extractTable(serviceContext, AlarmsDataTable.ALARMS);
    }

    @Override
    protected Uri getUriForTable(final Context context, final String table) {
        return AlarmsUtil.getAlarmUriForTable(table);
    }

    @Override
    protected String getPrimaryRowTag() {
        // Each exported row is tagged with the table name, "alarm".
        return AlarmsDataTable.ALARMS.getTableName();
    }

}
