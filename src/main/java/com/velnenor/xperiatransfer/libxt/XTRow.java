package com.velnenor.xperiatransfer.libxt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class XTRow {
	String name;
	/**
	 * A name can hold several columns, kept in the order they were added; the getters read only
	 * the first.
	 */
	Map<String, List<XTColumn>> columns;
	
	public XTRow() {
		name = null;
		columns = new HashMap<String, List<XTColumn>>();
	}
	
	public boolean addColumn(XTColumn column)	{
		// A column without a name is not stored, and false is returned.
		if (column == null || column.name == null)
		{
			return false;
		}
		
		
		List<XTColumn> matchingColumns = columns.get(column.name);
		if (matchingColumns == null) {
			matchingColumns = new ArrayList<XTColumn>();
			columns.put(column.name, matchingColumns);
		}
		
		matchingColumns.add(column);
		return true;
	}
	
	// Returns the 'long' value of the first column with a specified name.
	public long columnInteger(String name)	{
		XTColumn column = getColumn(name);
		if (column != null)	{
			return column.integerValue();
		} else {
			return 0;
		}
	}
	
	// Returns the 'String' value for the first column with a specified name.
	public String columnString(String name)	{
		XTColumn column = getColumn(name);
		if (column != null)	{
			return column.stringValue();
		} else {
			return null;
		}
	}
	
	// Returns the first column with a given name, null if no such column exists.
	public XTColumn getColumn(String name)	{
		if (name != null) {
			List<XTColumn> matchingColumns = columns.get(name);
			if (matchingColumns != null && matchingColumns.size() > 0)	{
				return matchingColumns.get(0);
			}
		}
		
		return null;
	}
	
	boolean hasColumn(String name)	{
		return getColumn(name) != null;
	}
}
