/*
 * Converts one contact JSON object into a StructuredContactData made of ContactEntity rows.
 * Single-valued fields such as names, organization, nickname, birthday and notes are copied with
 * setStringIf. List fields take one of two paths. Addresses and IMs, whose values sit in a nested
 * field object, use hand-written loops; the others go through addArrayEntities, driven by a list
 * of ValueTranslation rules. Label text becomes a platform TYPE constant, and unknown labels are
 * kept as custom label text. Optional kinds are added only when at least one value was found.
 */
package com.velnenor.xperiatransfer.libicloudweb;

import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ICloudContactConversion {

    /**
     * A missing key and an empty string both add nothing. Any exception from the JSON read or the
     * entity is ignored, so one bad field never stops the conversion.
     */
    protected static void setStringIf(ContactEntity en, String rawKey, JSONObject json, String jsonKey) {
        try {
            String str = json.optString(jsonKey, "");

            if (!str.isEmpty())
                en.addString(rawKey, str);
        } catch (Exception e) {
        }
    }

    protected static void addArrayEntities(StructuredContactData contactData, JSONObject contactObject, String arrayKey, String mimeType, List<ValueTranslation> vts) {
        // A missing or non-array key yields no entities, and elements that are not JSON objects
        // are skipped.
        JSONArray jsonVals = contactObject.optJSONArray(arrayKey);
        if (jsonVals != null) {
            for (int i = 0; i < jsonVals.length(); i++) {
                JSONObject jsonVal = jsonVals.optJSONObject(i);
                if (jsonVal != null) {
                    ContactEntity newEntity = new ContactEntity(mimeType);

                    // Becomes true only when a rule marked acceptByValue finds a non-empty value,
                    // so rules that merely write fallbacks can't keep an entity alive.
                    boolean hasBeenSet = false;
                    // a required value that is missing discards the whole entity
                    boolean requiredMissing = false;

                    // Rules run in list order. A missing required value breaks the loop, so rules
                    // listed after it are never applied to that element.
                    for (ValueTranslation vt : vts) {
                        // A rule without a sourceKey reads nothing from the JSON and only writes
                        // its fallback constant, as the profiles rule does with TYPE_CUSTOM.
                        if (vt.sourceKey == null) {
                            if (vt.fallback != null)
                                newEntity.addLong(vt.typeKey, vt.fallback);
                        } else {
                            String val = jsonVal.optString(vt.sourceKey, "");

                            if (!val.isEmpty()) {
                                Long typeVal = null;

                                // Without a translation map, the text is stored unchanged under
                                // typeKey.
                                if (vt.translationMap == null) {
                                    newEntity.addString(vt.typeKey, val);
                                } else {
                                    // The lookup is exact and case-sensitive. "WORK FAX" maps to
                                    // TYPE_FAX_WORK, while "Work fax" misses the map and, when
                                    // customFallback is set, becomes customFallback plus the raw
                                    // text under customTypeKey. If customFallback is null, an
                                    // unmapped value writes nothing.
                                    Integer storedVal = vt.translationMap.get(val);
                                    if (storedVal != null) {
                                        typeVal = new Long(storedVal.longValue());
                                    } else if (vt.customFallback != null) {
                                        typeVal = new Long(vt.customFallback.longValue());
                                        newEntity.addString(vt.customTypeKey, val);
                                    }
                                }

                                if (typeVal != null)
                                    newEntity.addLong(vt.typeKey, typeVal.longValue());

                                // In the phone rules the number has acceptByValue and the label
                                // does not, so a label on its own never qualifies an entry.
                                if (vt.acceptByValue)
                                    hasBeenSet = true;
 
                            } else if (!vt.requireValue) {
                                // An absent optional value falls back to its constant. For
                                // example, a phone with no label gets TYPE_OTHER.
                                if (vt.fallback != null)
                                    newEntity.addLong(vt.typeKey, vt.fallback.longValue());
                            } else {
                                // Stops at the first missing required value; the entity built so
                                // far is thrown away by the check below.
                                requiredMissing = true;
                                break;
                            }
                        }
                    }

                    // Both conditions are needed. The profiles element {"field":"x"} has no label,
                    // so it sets requiredMissing and is dropped even though nothing marked it as
                    // set.
                    if (hasBeenSet && !requiredMissing) {
                        contactData.addEntity(newEntity);
                    }
                }
            }
        }
    }

    /**
     * Uses opt accessors throughout, so absent keys simply produce fewer entities rather than
     * exceptions.
     */
    public static StructuredContactData makeStructuredContact(JSONObject jsonContact) {
        StructuredContactData data = new StructuredContactData();
        // Unlike the kinds below, the name entity comes from data.addEntity before any field is
        // read and is not tested with isEmpty.
        ContactEntity dn = data.addEntity(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        setStringIf(dn, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, jsonContact, "firstName");
        setStringIf(dn, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, jsonContact, "lastName");
        setStringIf(dn, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, jsonContact, "middleName");
        setStringIf(dn, ContactsContract.CommonDataKinds.StructuredName.PREFIX, jsonContact, "prefix");
        setStringIf(dn, ContactsContract.CommonDataKinds.StructuredName.SUFFIX, jsonContact, "suffix");
        setStringIf(dn, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, jsonContact, "phoneticFirstName");
        setStringIf(dn, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, jsonContact, "phoneticLastName");
        setStringIf(dn, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, jsonContact, "phoneticMiddleName");

        ContactEntity on = new ContactEntity(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        setStringIf(on, ContactsContract.CommonDataKinds.Organization.COMPANY, jsonContact, "companyName");
        setStringIf(on, ContactsContract.CommonDataKinds.Organization.TITLE, jsonContact, "jobTitle");
        setStringIf(on, ContactsContract.CommonDataKinds.Organization.DEPARTMENT, jsonContact, "department");
        setStringIf(on, ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, jsonContact, "phoneticCompanyName");

        // TYPE is added only after the emptiness test; adding it first would make every
        // organization non-empty and always stored.
        if (!on.isEmpty()) {
            on.addLong(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            data.addEntity(on);
        }

        ContactEntity ne = new ContactEntity(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        setStringIf(ne, ContactsContract.CommonDataKinds.Nickname.NAME, jsonContact, "nickName");

        if (!ne.isEmpty()) {
            ne.addLong(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
            data.addEntity(ne);
        }

        ContactEntity ev = new ContactEntity(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        // The birthday goes through addString, so "1604-07-12" is stored as "0000-07-12".
        setStringIf(ev, ContactsContract.CommonDataKinds.Event.START_DATE, jsonContact, "birthday");
        if (!ev.isEmpty()) {
            ev.addLong(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
            data.addEntity(ev);
        }

        // Notes carry no TYPE column, so only the note text decides whether the entity is added.
        ContactEntity nt = new ContactEntity(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        setStringIf(nt, ContactsContract.CommonDataKinds.Note.NOTE, jsonContact, "notes");
        if (!nt.isEmpty()) {
            data.addEntity(nt);
        }

        JSONArray jsonAddresses = jsonContact.optJSONArray("streetAddresses");
        if (jsonAddresses != null) {
            for (int i = 0; i < jsonAddresses.length(); i++) {
                JSONObject jsonAddress = jsonAddresses.optJSONObject(i);
                if (jsonAddress != null) {
                    // Address parts are read from the nested field object, not from the entry
                    // itself. An entry without that object, or without any street, city or
                    // country, is skipped before its label is looked at.
                    JSONObject jsonAddressDetails = jsonAddress.optJSONObject("field");
                    if (jsonAddressDetails != null) {
                        ContactEntity ae = new ContactEntity(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                        setStringIf(ae, ContactsContract.CommonDataKinds.StructuredPostal.STREET, jsonAddressDetails, "street");
                        setStringIf(ae, ContactsContract.CommonDataKinds.StructuredPostal.CITY, jsonAddressDetails, "city");
                        setStringIf(ae, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, jsonAddressDetails, "country");

                        if (!ae.isEmpty()) {
                            // A missing label counts as OTHER. HOME, WORK and OTHER match in any
                            // case, while any other text such as "Vacation" gives TYPE_CUSTOM with
                            // "Vacation" stored in LABEL.
                            String label = jsonAddress.optString("label", "");
                            if (label.isEmpty())
                                label = "OTHER";

                            if (label.equalsIgnoreCase("HOME"))
                                ae.addLong(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                            else if (label.equalsIgnoreCase("WORK"))
                                ae.addLong(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
                            else if (label.equalsIgnoreCase("OTHER"))
                                ae.addLong(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
                            else {
                                ae.addLong(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                                ae.addString(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, label);
                            }

                            data.addEntity(ae);
                        }
                    }
                }
            }
        }

        // A phone number is required and decides whether the entry is kept. The label is optional:
        // known labels map to constants (IPHONE and MOBILE both give TYPE_MOBILE), unknown ones
        // give TYPE_CUSTOM with the raw text in LABEL, and a missing one gives TYPE_OTHER.
        addArrayEntities(data, jsonContact, "phones", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, new ArrayList<ValueTranslation>() {{
            add(new ValueTranslation(true, true, ContactsContract.CommonDataKinds.Phone.NUMBER, "field"));
            add(new ValueTranslation(false, false, ContactsContract.CommonDataKinds.Phone.TYPE, "label", new HashMap<String, Integer>() {{
                put("HOME", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                put("MOBILE", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                put("IPHONE", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                put("WORK", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                put("WORK FAX", ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
                put("HOME FAX", ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
                put("PAGER", ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
                put("OTHER", ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                put("MAIN", ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
            }}, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, ContactsContract.CommonDataKinds.Phone.LABEL));
        }});

        // URLs follow the phone pattern. The field is required and decisive, a missing label gives
        // TYPE_OTHER, and an unknown label such as "Portfolio" gives TYPE_CUSTOM with LABEL
        // "Portfolio".
        addArrayEntities(data, jsonContact, "urls", ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, new ArrayList<ValueTranslation>() {{
            add(new ValueTranslation(true, true, ContactsContract.CommonDataKinds.Website.URL, "field"));
            add(new ValueTranslation(false, false, ContactsContract.CommonDataKinds.Website.TYPE, "label", new HashMap<String, Integer>() {{
                put("HOMEPAGE", ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
                put("BLOG", ContactsContract.CommonDataKinds.Website.TYPE_BLOG);
                put("HOME", ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                put("WORK", ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                put("OTHER", ContactsContract.CommonDataKinds.Website.TYPE_OTHER);
            }}, ContactsContract.CommonDataKinds.Website.TYPE_OTHER, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM, ContactsContract.CommonDataKinds.Website.LABEL));
        }});

        // A profile needs both field and label, because either one missing breaks the loop. The
        // label is the decisive value and is stored as LABEL, and the type is always TYPE_CUSTOM.
        addArrayEntities(data, jsonContact, "profiles", ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, new ArrayList<ValueTranslation>() {{
            add(new ValueTranslation(false, true, ContactsContract.CommonDataKinds.Website.URL, "field"));
            add(new ValueTranslation(true, true, ContactsContract.CommonDataKinds.Website.LABEL, "label"));
            add(new ValueTranslation(false, false, ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM));
        }});

        // Emails map only HOME, WORK and OTHER. Any other label, including a lowercase "home",
        // becomes TYPE_CUSTOM with the raw text.
        addArrayEntities(data, jsonContact, "emailAddresses", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, new ArrayList<ValueTranslation>() {{
            add(new ValueTranslation(true, true, ContactsContract.CommonDataKinds.Email.ADDRESS, "field"));
            add(new ValueTranslation(false, false, ContactsContract.CommonDataKinds.Email.TYPE, "label", new HashMap<String, Integer>() {{
                put("HOME", ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                put("WORK", ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                put("OTHER", ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
            }}, ContactsContract.CommonDataKinds.Email.TYPE_OTHER, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM, ContactsContract.CommonDataKinds.Email.LABEL));
        }});

        // Both fallbacks are TYPE_CUSTOM. A missing label gives TYPE_CUSTOM with no LABEL column,
        // while an unknown one gives TYPE_CUSTOM plus LABEL. SON, DAUGHTER and CHILD all map to
        // TYPE_CHILD.
        addArrayEntities(data, jsonContact, "relatedNames", ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, new ArrayList<ValueTranslation>() {{
            add(new ValueTranslation(true, true, ContactsContract.CommonDataKinds.Relation.NAME, "field"));
            add(new ValueTranslation(false, false, ContactsContract.CommonDataKinds.Relation.TYPE, "label", new HashMap<String, Integer>() {{
                put("FATHER", ContactsContract.CommonDataKinds.Relation.TYPE_FATHER);
                put("MOTHER", ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER);
                put("PARENT", ContactsContract.CommonDataKinds.Relation.TYPE_PARENT);
                put("BROTHER", ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER);
                put("SISTER", ContactsContract.CommonDataKinds.Relation.TYPE_SISTER);
                put("CHILD", ContactsContract.CommonDataKinds.Relation.TYPE_CHILD);
                put("SON", ContactsContract.CommonDataKinds.Relation.TYPE_CHILD);
                put("DAUGHTER", ContactsContract.CommonDataKinds.Relation.TYPE_CHILD);
                put("FRIEND", ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND);
                put("SPOUSE", ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE);
                put("PARTNER", ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER);
                put("ASSISTANT", ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT);
                put("MANAGER", ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER);
            }}, ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM, ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM, ContactsContract.CommonDataKinds.Relation.LABEL));
        }});

        // Dates are stored as Event rows. Their start date also passes through addString's year
        // rewrite, and only ANNIVERSARY and OTHER are mapped, so any other label becomes custom.
        addArrayEntities(data, jsonContact, "dates", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, new ArrayList<ValueTranslation>() {{
            add(new ValueTranslation(true, true, ContactsContract.CommonDataKinds.Event.START_DATE, "field"));
            add(new ValueTranslation(false, false, ContactsContract.CommonDataKinds.Event.TYPE, "label", new HashMap<String, Integer>() {{
                put("ANNIVERSARY", ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
                put("OTHER", ContactsContract.CommonDataKinds.Event.TYPE_OTHER);
            }}, ContactsContract.CommonDataKinds.Event.TYPE_OTHER, ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM, ContactsContract.CommonDataKinds.Event.LABEL));
        }});

        JSONArray jsonIms = jsonContact.optJSONArray("IMs");
        if (jsonIms != null) {
            for (int i = 0; i < jsonIms.length(); i++) {
                JSONObject jsonAddress = jsonIms.optJSONObject(i);
                if (jsonAddress != null) {
                    JSONObject jsonAddressDetails = jsonAddress.optJSONObject("field");
                    if (jsonAddressDetails != null) {
                        ContactEntity ae = new ContactEntity(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                        // Only userName is read from the nested object; without it the entry is
                        // dropped before any label handling.
                        setStringIf(ae, ContactsContract.CommonDataKinds.Im.DATA, jsonAddressDetails, "userName");

                        if (!ae.isEmpty()) {
                            String label = jsonAddress.optString("label", "");
                            if (label.isEmpty())
                                label = "OTHER";

                            if (label.equalsIgnoreCase("HOME"))
                                ae.addLong(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_HOME);
                            else if (label.equalsIgnoreCase("WORK"))
                                ae.addLong(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_WORK);
                            else if (label.equalsIgnoreCase("OTHER"))
                                ae.addLong(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
                            else {
                                ae.addLong(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
                                ae.addString(ContactsContract.CommonDataKinds.Im.LABEL, label);
                            }

                            // Every IM is stored with PROTOCOL_CUSTOM and an empty CUSTOM_PROTOCOL
                            // column. addString rejects only null, so the empty text still becomes
                            // a column.
                            ae.addLong(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
                            ae.addString(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, "");

                            data.addEntity(ae);
                        }
                    }
                }
            }
        }

        return data;
    }

    /**
     * One rule in addArrayEntities, mapping a key of an array element, or just a constant, to a
     * column of the entity.
     */
    protected static class ValueTranslation {
        /**
         * When true, a non-empty value for this rule is what qualifies the entity to be kept.
         */
        public boolean acceptByValue;

        /**
         * When true, an empty source value drops the whole element. When false, fallback is
         * written instead if it is set.
         */
        public boolean requireValue;
        public String typeKey;
        public String sourceKey;

        /**
         * When null, the source text is stored as is. Otherwise the text is translated to an
         * integer constant before storing.
         */
        public Map<String, Integer> translationMap;
        /**
         * Written when an optional value is missing, and always written when sourceKey is null.
         */
        public Integer fallback;
        /**
         * Written for text that is not a key of translationMap. When it is null, such text writes
         * nothing.
         */
        public Integer customFallback;
        /**
         * Column that receives the raw untranslated text whenever customFallback is used.
         */
        public String customTypeKey;

        /**
         * Plain copy rule: the source text goes unchanged under typeKey, and there are no
         * fallbacks.
         */
        public ValueTranslation(boolean acceptByValue, boolean requireValue, String typeKey, String sourceKey) {
            this.acceptByValue = acceptByValue;
            this.requireValue = requireValue;
            this.typeKey = typeKey;
            this.sourceKey = sourceKey;
            translationMap = null;
            fallback = null;
            customFallback = null;
            customTypeKey = null;
        }

        /**
         * Label-mapping rule, with translation map, missing-value fallback and custom-label
         * handling.
         */
        public ValueTranslation(boolean acceptByValue, boolean requireValue, String typeKey, String sourceKey, Map<String, Integer> translationMap, Integer fallback, Integer customFallback, String customTypeKey) {
            this.acceptByValue = acceptByValue;
            this.requireValue = requireValue;
            this.typeKey = typeKey;
            this.sourceKey = sourceKey;
            this.translationMap = translationMap;
            this.fallback = fallback;
            this.customFallback = customFallback;
            this.customTypeKey = customTypeKey;
        }

        /**
         * Constant-only rule: with a null sourceKey it always writes fallback under typeKey.
         */
        public ValueTranslation(boolean acceptByValue, boolean requireValue, String typeKey, Integer fallback) {
            this.acceptByValue = acceptByValue;
            this.requireValue = requireValue;
            this.typeKey = typeKey;
            this.sourceKey = null;
            this.translationMap = null;
            this.fallback = fallback;
            this.customFallback = null;
            this.customTypeKey = null;
        }
    }
}
