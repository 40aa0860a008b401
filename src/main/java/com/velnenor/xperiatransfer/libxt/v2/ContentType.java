/*
 * Lists the four content kinds and maps them to and from the integer codes passed to the session.
 */
package com.velnenor.xperiatransfer.libxt.v2;

public enum ContentType
{
	Calendar,
	CallLog,
	Contacts,
	Messages;
	
	public static ContentType fromInt(int type)
	{
		switch(type)
		{
		case 1: return ContentType.Contacts;
		case 4: return ContentType.Calendar;
		case 5: return ContentType.Messages;
		}
		// Any code other than 1, 4 or 5, including 2, maps to CallLog.
		return ContentType.CallLog;
	}
	
	public static int toInt(ContentType type)
	{
		switch(type)
		{
		case Contacts: return 1;
		case CallLog: return 2;
		case Calendar: return 4;
		case Messages: return 5;
		}
		return 0;	//invalid
	}
	
}
