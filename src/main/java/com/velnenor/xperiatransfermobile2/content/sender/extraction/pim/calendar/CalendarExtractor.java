/*
 * Builds the calendar extractor once from CalendarDatabaseHelper's manufacturer-dependent query
 * filter, then reuses it for all later requests.
 */
package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.calendar;

import android.content.Context;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.PimExtractor;

public class CalendarExtractor extends PimExtractor {

    public CalendarExtractor(Context context, Encryption encryption) {
        super(context, Content.CALENDAR, encryption);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        if (mContentExtractor == null) {
            // Selection and arguments come from two separate calls that each switch on the
            // manufacturer and must stay paired; on a Sony device, for example, the selection with
            // five placeholders is matched by the five Sony arguments.
            String selection = CalendarDatabaseHelper.getSelection();
            String[] selectionArgs = CalendarDatabaseHelper.getSelectionArgs();
            mContentExtractor = ContentExtractor.createCalendarExtractor(selection, selectionArgs);
        }
        return mContentExtractor;
    }

}
