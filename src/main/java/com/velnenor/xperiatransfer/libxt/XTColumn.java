/*
 * Holds one named value as an Object. The typed getters return 0 or null when the stored value is
 * not a Long or a String.
 */
package com.velnenor.xperiatransfer.libxt;

class XTColumn {
	public String name;
	public Object value;
	
	public XTColumn() {
		name = null;
		value = null;
	}
	
	public long integerValue() {
		if (value instanceof Long)
			return ((Long)value).longValue();

		return 0;
	}

	public void setLongValue(long value) {
		this.value = new Long(value);
	}
	
	public void setStringValue(String value) {
		this.value = value;
	}
	
	public String stringValue() {
		if (value instanceof String) 
			return (String)value;

		return null;
	}
}
