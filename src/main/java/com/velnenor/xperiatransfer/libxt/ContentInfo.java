package com.velnenor.xperiatransfer.libxt;

/**
 * Stores information about some content that is to be transferred.
 */
public class ContentInfo
{
	/**
	 * The type of content info, see {@link ContentInfoType}.
	 */
	public ContentInfoType type;

	/**
	 * Count of items of this type.
	 */
	public int count;

	/**
	 * Set to true if this content info contains valid data.
	 */
	public boolean valid = false;

	/**
	 * Creates a new instance of the specified type.
	 * 
	 * @param infoType the type of this content info object
	 */
	public ContentInfo(ContentInfoType infoType)
	{
		type = infoType;
		count = 0;
	}

	/**
	 * The type of content info.
	 */
	public enum ContentInfoType
	{
		/**
		 * The trailing comma is valid Java. getContentInfoTypeString has a string only for the SMS
		 * and MMS types.
		 */
		None,							// No content info
		SMSMessages,					// SMS Messages
		MMSMessages,					// MMS Messages
	}

	/**
	 * Gets a string describing the content info type.
	 * 
	 * @param type the type to get a description for
	 * @return the type description
	 */
	public static String getContentInfoTypeString(ContentInfoType type)
	{
		// Returns null for None, so callers must handle a null result.
		switch (type)
		{
			case SMSMessages:
				return "ContentInfoType_SMSMessages";
			case MMSMessages:
				return "ContentInfoType_MMSMessages";
			default:
				break;
		}

		// Unknown type
		return null;
	}
}
