package com.velnenor.xperiatransfer.libxt;

public class XTTableCallbacks {
	static {
		System.loadLibrary("xt");
	}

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
	
	private static int callbackHandleRow(Object nativeValue, Object inputHandler)	{
		XTRow row = new XTRow();
		
		// Set row name
		row.name = nativeGetRowString(nativeValue, kRowPartRow, kRowDataName, -1);
		
		int count = (int)nativeGetRowInteger(nativeValue, kRowPartRow, kRowDataColumnCount, -1);
		for (int i = 0; i < count; i++)	{
			XTColumn column = new XTColumn();
			column.name = nativeGetRowString(nativeValue, kRowPartColumn, kColumnDataName, i);
			
			int type = (int)nativeGetRowInteger(nativeValue, kRowPartColumn, kColumnDataValueType, i);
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
		
		if (inputHandler instanceof XTTableHandler) {
			return  ((XTTableHandler)inputHandler).handleRow(row);
		}
		
		return 0;
	}

	private final static native long nativeGetRowInteger(Object nativeValue, int part, int key, int index);
	private final static native String nativeGetRowString(Object nativeValue, int part, int key, int index);
}
