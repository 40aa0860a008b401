/*
 * Constants for contact import: the local phone-contacts account name and type, and the XML
 * element names for a contact and its vCard.
 */
package com.velnenor.libxtadditionals.importers.keys;

/**
 * Keys related to contacts.
 */
public class ContactsKeys {
    public static final String SONY_ACCOUNT_NAME = "Phone contacts";
    public static final String SONY_ACCOUNT_TYPE = "com.sonyericsson.localcontacts";

    //Contact tags
    public static final String TAG_CONTACT = "contact";
    public static final String TAG_VCARD = "vcard";
}
