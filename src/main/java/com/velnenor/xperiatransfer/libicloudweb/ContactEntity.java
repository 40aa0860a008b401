/*
 * Collects typed column values for one contacts Data row of a given mimetype and turns them into
 * ContentProviderOperations. Callers fill dataColumns through the add methods, which silently drop
 * null input. The entity then yields either an insert tied to a raw contact id, or an assert query
 * that expects no matching row to exist. Each DataColumn holds one value, and a fixed order
 * decides which of its four slots is reported.
 */
package com.velnenor.xperiatransfer.libicloudweb;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContactEntity {
    /**
     * Starts empty in the no-argument constructor, and addInsertOperation emits nothing while it
     * stays empty.
     */
    public String mimetype;
    public Map<String, DataColumn> dataColumns;

    public ContactEntity() {
        mimetype = "";
        dataColumns = new HashMap<String, DataColumn>();
    }

    public ContactEntity(String mimetype) {
        this.mimetype = mimetype;
        dataColumns = new HashMap<String, DataColumn>();
    }

    /**
     * Null or empty keys and null values are ignored. A repeated key replaces the earlier column.
     */
    public void addColumn(String key, DataColumn value) {
        if (key == null || key.isEmpty() || value == null)
            return;

        dataColumns.put(key, value);
    }

    public void addString(String key, String value) {
        if (value != null) {
            DataColumn dc = new DataColumn();

            // Only a full match of 1604-MM-DD is rewritten. For example, "1604-07-12" is stored as
            // "0000-07-12", while any other text is kept unchanged.
            if (value.matches("1604-\\d\\d-\\d\\d"))
                dc.stringValue = value.replace("1604", "0000");
            else
                dc.stringValue = value;

            addColumn(key, dc);
        }
    }

    public void addLong(String key, long value) {
        DataColumn dc = new DataColumn();
        dc.longValue = new Long(value);

        addColumn(key, dc);
    }

    public void addDouble(String key, double value) {
        DataColumn dc = new DataColumn();
        dc.doubleValue = new Double(value);

        addColumn(key, dc);
    }

    /**
     * The bytes are copied, so later changes to the caller's array don't reach the column. A null
     * or empty array adds nothing.
     */
    public void addBlob(String key, byte[] value) {
        if (value != null && value.length > 0) {
            DataColumn dc = new DataColumn();
            dc.blobValue = new byte[value.length];
            System.arraycopy(value, 0, dc.blobValue, 0, value.length);

            addColumn(key, dc);
        }
    }

    public void addInsertOperation(ArrayList<ContentProviderOperation> operationList, long rawContactId, boolean rawContactIdIsBackReference) {
        try
        {
            // Nothing is added when the mimetype or the column map is empty. Any exception is
            // caught and the list is left as it was.
            if (mimetype.length() > 0 && dataColumns.size() > 0)
            {
                ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI);

                // With a back reference, rawContactId is the index of an earlier operation in the
                // same batch whose result id is used. For example, 0 means the batch's first
                // operation. Otherwise it is the raw contact row id itself.
                if (rawContactIdIsBackReference)
                    b.withValueBackReference(Data.RAW_CONTACT_ID, (int)rawContactId);
                else
                    b.withValue(Data.RAW_CONTACT_ID, new Long(rawContactId));

                b.withValue(Data.MIMETYPE, mimetype);

                Iterator it = dataColumns.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry pair = (Map.Entry)it.next();
                    String key = (String)pair.getKey();
                    DataColumn dc = (DataColumn)pair.getValue();

                    b.withValue(key, dc.getValueObject());
                }

                operationList.add(b.build());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a selection that matches the mimetype and every column with a string form, for
     * example "mimetype = ? AND data1 = ?", and expects zero rows. A batch holding this operation
     * therefore fails if an equal row already exists. Blob-only columns are left out, and the
     * method returns null on any exception.
     */
    public ArrayList<ContentProviderOperation> getAssertQuery() {
        try {
            ArrayList args = new ArrayList();

            String query = "mimetype = ?";
            args.add(mimetype);

            Iterator it = dataColumns.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String key = (String)pair.getKey();
                String value = ((DataColumn)pair.getValue()).asStringValue();

                if (value != null) {
                    query += " AND " + key + " = ?";
                    args.add(value);
                }
            }

            ContentProviderOperation.Builder b = ContentProviderOperation.newAssertQuery(Data.CONTENT_URI);
            b.withSelection(query, (String[])args.toArray(new String[args.size()]));
            b.withExpectedCount(0);

            ContentProviderOperation op = b.build();

            ArrayList list = new ArrayList();
            list.add(op);

            return list;
        } catch (Exception e) {
        }

        return null;
    }

    public boolean isEmpty() {
        return dataColumns.isEmpty();
    }

    public static class DataColumn {
        public Long longValue = null;
        public Double doubleValue = null;
        public String stringValue = null;
        public byte[] blobValue = null;

        /**
         * Checks the slots in the order long, double, string. A column holding only a blob yields
         * null, which keeps it out of assert queries.
         */
        public String asStringValue() {
            if (longValue != null)
                return longValue.toString();

            if (doubleValue != null)
                return doubleValue.toString();

            if (stringValue != null)
                return stringValue;

            return null;
        }

        /**
         * Uses the same order as asStringValue but falls through to the blob. Each add method
         * fills exactly one slot, so the order matters only if fields are set directly.
         */
        public Object getValueObject() {
            if (longValue != null)
                return longValue;
            if (doubleValue != null)
                return doubleValue;
            if (stringValue != null)
                return stringValue;
            if (blobValue != null)
                return blobValue;

            return null;
        }
    }
}
