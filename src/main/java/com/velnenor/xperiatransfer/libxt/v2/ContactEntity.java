/*
 * Holds one contact data row, a mimetype plus typed column values, and turns it into
 * ContentProviderOperations for the Android contacts provider. addInsertOperation appends one Data
 * insert to a caller's batch, optionally linked by back reference to an earlier insert, and
 * getAssertQuery builds a one-operation batch that expects no existing row to match.
 */
package com.velnenor.xperiatransfer.libxt.v2;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactEntity
{
	public static class DataColumn
	{
		public Long longValue = null;
		public Double doubleValue = null;
		public String stringValue = null;
		public byte[] blobValue = null;
		
		/**
		 * Checks the slots in the order long, double, string; a blob-only column yields null.
		 */
		public String asStringValue()
		{
			if (longValue != null) return longValue.toString();
			if (doubleValue != null) return doubleValue.toString();
			if (stringValue != null) return stringValue;	//blob values have no string form
			return null;			
		}
		
		/**
		 * Same order, but a blob is returned too, keeping each value's type for the insert.
		 */
		public Object getValueObject()
		{
			if (longValue != null) return longValue;
			if (doubleValue != null) return doubleValue;
			if (stringValue != null) return stringValue;
			if (blobValue != null) return blobValue;
			return null;			
		}
	}

	public String mimetype = "";
	public Map<String, DataColumn> dataColumns = new HashMap<String, DataColumn>();
	
	public ContactEntity()
	{
	}
	
	/**
	 * Null or empty keys and null columns are dropped; a repeated key replaces the earlier column.
	 */
	private void addColumn(String key, DataColumn column)
	{
		if (key == null || key.isEmpty() || column == null) return;
		dataColumns.put(key, column);	
	}
	
	private void addString(String key, String value)
	{
		if (value!=null)
		{
			DataColumn column = new DataColumn();
			column.stringValue = new String(value);
			addColumn(key, column);
		}
	}
	
	private void addLong(String key, long value)
	{
		DataColumn column = new DataColumn();
		column.longValue = new Long(value);
		addColumn(key, column);
	}

	private void addDouble(String key, double value)
	{
		DataColumn column = new DataColumn();
		column.doubleValue= new Double(value);
		addColumn(key, column);
	}
	
	/**
	 * Null or zero-length arrays add nothing; otherwise the bytes are copied so the caller's array
	 * can change freely.
	 */
	private void addBlob(String key, byte[] value)
	{
		if (value!=null && value.length>0)
		{
			DataColumn column = new DataColumn();
			column.blobValue = new byte[value.length];
			System.arraycopy(value, 0, column.blobValue, 0, value.length);
			addColumn(key, column);
		}
	}
	
	/**
	 * With useBackReference, rawContactId is the batch index of an earlier operation whose result
	 * id fills RAW_CONTACT_ID, e.g. 0 for a raw contact insert first in the batch; otherwise it is
	 * the literal id.
	 */
	public void addInsertOperation(ArrayList<ContentProviderOperation> batch, long rawContactId, boolean useBackReference)
	{
		try
		{
			if (mimetype.length()>0 && dataColumns.size()>0)
			{
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			
				if (useBackReference)
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, (int)rawContactId);
				else builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, new Long(rawContactId));
				builder.withValue(ContactsContract.Data.MIMETYPE, mimetype);
				for (Map.Entry<String, DataColumn> entry : dataColumns.entrySet())
				{
					Object value = entry.getValue().getValueObject();
					builder.withValue(entry.getKey(), value);
				}
				// Added last, so an exception from the builder leaves the batch unchanged.
				batch.add(builder.build());
			}
		}
		catch (Exception ex) {}
	}
	
    public ArrayList<ContentProviderOperation> getAssertQuery()
    {
		try
		{
			ArrayList<String> assertArgs = new ArrayList<String>();

			String assertSelection = ContactsContract.Data.MIMETYPE + " = ?";
			assertArgs.add(mimetype);

			for (Map.Entry<String, DataColumn> column : dataColumns.entrySet())
			{
				String colName = column.getKey();
				String colValue = column.getValue().asStringValue();
				if (colValue != null){	//blob values are excluded
					assertSelection += " AND " + colName + " = ?";
					assertArgs.add(colValue);
				}
			}

			ContentProviderOperation.Builder builder = ContentProviderOperation.newAssertQuery(ContactsContract.Data.CONTENT_URI);
			builder.withSelection(assertSelection, assertArgs.toArray(new String[assertArgs.size()]));
			// Expecting zero rows makes the batch fail when a Data row already has this mimetype
			// and equal string values, e.g. a long column 5 matched against "5".
			builder.withExpectedCount(0);
			ContentProviderOperation assertOp = builder.build();
			
			ArrayList<ContentProviderOperation> assertBatch = new ArrayList<ContentProviderOperation>();
			assertBatch.add(assertOp);
			return assertBatch;

		} catch(Exception e) { return null; }
    }
}
