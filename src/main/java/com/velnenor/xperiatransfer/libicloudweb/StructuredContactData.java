/*
 * Gathers one contact's account type and name, starred flag, MIME-typed data entities and an
 * optional high-resolution image. getContactCreationBatch turns these into an Android
 * ContentProviderOperation batch: a RawContacts insert first, then whatever operations each kept
 * entity appends. Entities can be filtered by MIME type, either by excluding or by including a
 * given set, and resetContact clears the object for reuse.
 */
package com.velnenor.xperiatransfer.libicloudweb;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract.RawContacts;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StructuredContactData {

	public static enum MimeTypeFilterType {
		ExcludeMatches,
		IncludeMatches
	}
	
	public static class ContactInfo {
		public String accountType = "";
		public String accountName = "";
		public boolean starred = false;
	}
	
	public ContactInfo contactInfo;
	public List<ContactEntity> dataEntities;
	public ByteBuffer highresImage;
	
	public StructuredContactData() {
		contactInfo = new ContactInfo();
		dataEntities = new ArrayList<ContactEntity>();
		highresImage = null;
	}
	
	/**
	 * A null or empty MIME type adds nothing and returns null; otherwise the new entity is already
	 * in the list, so the caller fills it in place.
	 */
	public ContactEntity addEntity(String mimetype) {
		if ((mimetype == null) || mimetype.isEmpty()) {
			return null;
		}

		ContactEntity ret = new ContactEntity();
		ret.mimetype = mimetype;

		dataEntities.add(ret);

		return ret;
	}
	
	/**
	 * Adds the entity as given, without the null or empty MIME check that the String overload
	 * applies.
	 */
	public void addEntity(ContactEntity entity) {
		dataEntities.add(entity);
	}
	
	public ArrayList<ContentProviderOperation> getContactCreationBatch() {
		return getContactCreationBatch(null, MimeTypeFilterType.ExcludeMatches);
	}

	/**
	 * With ExcludeMatches a null filter keeps every entity, while with IncludeMatches a null
	 * filter keeps none. Each entity receives 0, the index of the raw contact insert in ops.
	 * Returns null when building throws or when no entity added an operation: three entities all
	 * filtered out leave only the raw contact insert, size 1, so null.
	 */
	public ArrayList<ContentProviderOperation> getContactCreationBatch(
			Collection<String> filteredMimeTypes,
			MimeTypeFilterType mimeTypeFilterType) {
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			ops.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, contactInfo.accountType)
					.withValue(RawContacts.ACCOUNT_NAME, contactInfo.accountName)
					.withValue(RawContacts.STARRED, new Long(contactInfo.starred ? 1 : 0)).build());

			for (ContactEntity entity : dataEntities) {
				if (mimeTypeFilterType == MimeTypeFilterType.ExcludeMatches) {
					if ((filteredMimeTypes == null) || !filteredMimeTypes.contains(entity.mimetype)) {
						entity.addInsertOperation(ops, 0, true);
					}
				} else if (mimeTypeFilterType == MimeTypeFilterType.IncludeMatches) {
					if ((filteredMimeTypes != null) && filteredMimeTypes.contains(entity.mimetype)) {
						entity.addInsertOperation(ops, 0, true);
					}
				}
			}

			if (ops.size() > 1) {
				return ops;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	public ContactEntity getFirstEntityOfType(String mimeType) {
		for (ContactEntity ce : dataEntities) {
			if (ce.mimetype.equals(mimeType)) {
				return ce;
			}
		}
		
		return null;
	}
	
	/**
	 * Null account strings keep the current values and any nonzero starred counts as starred;
	 * entities and image are always cleared.
	 */
	public void resetContact(String accountType, String accountName, int starred) {
		if (accountType != null) {
			this.contactInfo.accountType = accountType;
		}
		if (accountName != null) {
			this.contactInfo.accountName = accountName;
		}
		
		this.contactInfo.starred = (0 != starred);
		this.dataEntities = null;
		this.dataEntities = new ArrayList<ContactEntity>();
		this.highresImage = null;
	}
	
	public void setHighresImage(ByteBuffer highresImage) {
		// A null buffer or one with no remaining bytes is stored as null, so a non-null image had
		// data when it was set.
		if ((highresImage == null) || (highresImage.remaining() <= 0)) {
			this.highresImage = null;
		} else {
			this.highresImage = highresImage;
		}
	}
}
