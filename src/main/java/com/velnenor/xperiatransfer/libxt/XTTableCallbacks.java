/*
 * Converts an opaque row, a LegacyXml.Row, into an XTRow and passes it to an XTTableHandler. Every
 * read goes through nativeGetRowValue, addressed by a part (row or column), a key within that part
 * and a column index. The integer and string readers turn mismatched types into 0 or null.
 */
package com.velnenor.xperiatransfer.libxt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XTTableCallbacks {
	private static final int kValueTypeNull = 0;
	private static final int kValueTypeLong = 1;
	private static final int kValueTypeString = 2;
	private static final int kValueTypeDouble = 3;
	private static final int kValueTypeBlob = 4;

	// Row data keys
	private static final int kRowDataName = 0;
	private static final int kRowDataColumnCount = 1;

	// Column data keys
	private static final int kColumnDataName = 0;
	private static final int kColumnDataValueType = 1;
	private static final int kColumnDataValue = 2;

	// Row parts
	private static final int kRowPartRow = 0;
	private static final int kRowPartColumn = 1;
	
	static int callbackHandleRow(Object nativeValue, Object inputHandler)	{
		XTRow row = new XTRow();
		
		// Set row name
		row.name = nativeGetRowString(nativeValue, kRowPartRow, kRowDataName, -1);
		
		// The count comes from columns(), which leaves out "@id". A row with @id, ssid and psk
		// therefore reports 2 columns, indexed in the map's iteration order. columns() rebuilds
		// the list on every call, so indexes stay consistent only while row.columns is unchanged.
		int count = (int)nativeGetRowInteger(nativeValue, kRowPartRow, kRowDataColumnCount, -1);
		for (int i = 0; i < count; i++)	{
			XTColumn column = new XTColumn();
			column.name = nativeGetRowString(nativeValue, kRowPartColumn, kColumnDataName, i);
			
			int type = (int)nativeGetRowInteger(nativeValue, kRowPartColumn, kColumnDataValueType, i);
			// Columns of any other type are still added, but with a null value.
			switch (type)
			{
				case kValueTypeString:
					column.value = nativeGetRowString(nativeValue, kRowPartColumn, kColumnDataValue, i);
					break;

				default:
					// Only string values are read
					break;
			}
			
			row.addColumn(column);
		}
		
		// When the handler is not an XTTableHandler the row is dropped and 0 is returned;
		// otherwise the handler's own result is returned.
		if (inputHandler instanceof XTTableHandler) {
			return  ((XTTableHandler)inputHandler).handleRow(row);
		}
		
		return 0;
	}

	/**
	 * Reads a part of a row of the engine's merge session (a row of {@link LegacyXml}): the row's
	 * name or column count, or a column's name, value type or value; index is the column's.
	 */
	private static Object nativeGetRowValue(Object nativeValue, int part, int key, int index) {
		LegacyXml.Row row = (LegacyXml.Row) nativeValue;
		if (part == kRowPartRow) {
			// The count is boxed as a Long so that nativeGetRowInteger's Number check accepts it.
			return key == kRowDataName ? row.name : (Object) (long) columns(row).size();
		}
		Map.Entry<String, Object> column = columns(row).get(index);
		if (key == kColumnDataName) {
			return column.getKey();
		}
		Object value = column.getValue();
		if (key == kColumnDataValue) {
			return value;
		}
		// Double and Float are tested before Number because they are also Numbers. For example,
		// 2.5 maps to 3 and 7L maps to 1, while a byte[] falls through to 4.
		return (long) (value == null ? kValueTypeNull : value instanceof String ? kValueTypeString
				: value instanceof Double || value instanceof Float ? kValueTypeDouble
				: value instanceof Number ? kValueTypeLong : kValueTypeBlob);
	}

	/** @return the columns of a row, without its id */
	private static List<Map.Entry<String, Object>> columns(LegacyXml.Row row) {
		List<Map.Entry<String, Object>> columns = new ArrayList<>();
		for (Map.Entry<String, Object> column : row.columns.entrySet()) {
			if (!column.getKey().equals("@id")) {
				columns.add(column);
			}
		}
		return columns;
	}

	private final static long nativeGetRowInteger(Object nativeValue, int part, int key, int index) {
		Object value = nativeGetRowValue(nativeValue, part, key, index);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	private final static String nativeGetRowString(Object nativeValue, int part, int key, int index) {
		Object value = nativeGetRowValue(nativeValue, part, key, index);
		return value instanceof String ? (String) value : null;
	}
}
