/*
 * Collects one contact as account info, a starred flag, ContactEntity rows and an optional
 * high-resolution image, and builds the provider batch that creates it. getContactCreationBatch
 * emits a raw contact insert first, then the Data insert of each selected entity, back-referenced
 * to that first operation at index 0.
 */
package com.velnenor.xperiatransfer.libxt.v2;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StructuredContactData
{
	public static class ContactInfo
	{
		public String accountType = "";
		public String accountName = "";
		public boolean starred = false;
	}

	public enum MimetypeFilterType { ExcludeMatches, IncludeMatches };

	public ContactInfo contactInfo = new ContactInfo();
	public List<ContactEntity> dataEntities = new ArrayList<ContactEntity>();
	public ByteBuffer highresImage = null;

	/**
	 * Null account strings keep their previous values and any nonzero starred counts as true;
	 * entities and image are always cleared.
	 */
	private void resetContact(String accountType, String accountName, int starred)
	{
		if (accountType!=null) contactInfo.accountType = accountType;
		if (accountName!=null) contactInfo.accountName = accountName;
		contactInfo.starred = (starred != 0);
		dataEntities = null;
		dataEntities = new ArrayList<ContactEntity>();
		highresImage = null;		
	}
	
	/**
	 * Returns the appended entity for the caller to fill, or null, adding nothing, when the
	 * mimetype is null or empty.
	 */
	private ContactEntity addEntity(String mimetype)
	{
		if (mimetype != null && !mimetype.isEmpty())
		{
			ContactEntity entity = new ContactEntity();
			entity.mimetype = mimetype;
			dataEntities.add(entity);
			return entity;
		}
		return null;
	}
	
	/**
	 * A null or empty buffer clears the image.
	 */
	private void setHighresImage(ByteBuffer buf)
	{
		if (buf != null && buf.remaining()>0)
			highresImage = buf;
		else highresImage = null;
	}

	public ArrayList<ContentProviderOperation> getContactCreationBatch()
	{
		return getContactCreationBatch(null, MimetypeFilterType.ExcludeMatches);
	}

	public ArrayList<ContentProviderOperation> getContactCreationBatch(
			Collection<String> uniqueMimetypes, MimetypeFilterType filterType) {
		try {
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI);

			builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, contactInfo.accountType);
			builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, contactInfo.accountName);
			builder.withValue(ContactsContract.RawContacts.STARRED, new Long(contactInfo.starred ? 1 : 0));

			batch.add(builder.build());

			for (ContactEntity entity : dataEntities) {
				// ExcludeMatches with a null collection keeps every entity; IncludeMatches with
				// null keeps none. E.g. entities email and phone with {phone}: exclude yields raw
				// contact plus email, include yields raw contact plus phone.
				if (filterType == MimetypeFilterType.ExcludeMatches) {
					if (uniqueMimetypes != null
							&& uniqueMimetypes.contains(entity.mimetype))
						continue;
					entity.addInsertOperation(batch, 0, true);
				} else {
					if (filterType == MimetypeFilterType.IncludeMatches) {
						if (uniqueMimetypes != null
								&& uniqueMimetypes.contains(entity.mimetype)) {
							entity.addInsertOperation(batch, 0, true);
						}
					}
				}
			}

			// Only the raw contact insert means nothing to create, so null is returned, as on any
			// exception.
			if (batch.size() > 1)
				return batch;

		} catch (Exception e) {
		}
		return null;
	}

	public ContactEntity getFirstEntityOfType(String mimetype)
	{
		for (ContactEntity entity : dataEntities)
		{
			if (entity.mimetype.equals(mimetype))
				return entity;
		}
		return null;
	}
}
