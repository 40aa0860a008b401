package com.velnenor.xperiatransfermobile2.communication.transfer.service;

/**
 * Class containing information about one document item from a folder.
 *
 */
class ICloudDocumentsItem {

    /**
     * Different item types that can be returned from the api is file and folder.
     */
    enum ITEM_TYPE {
        /**
         * The text values must match, case-sensitively, the type strings returned by the API.
         */
        FILE("FILE"), FOLDER("FOLDER");

        private final String textValue;

        private ITEM_TYPE(String stringValue) {
            textValue = stringValue;
        }

        /**
         * Compare this enum a string value.
         *
         * @param s string value to compare
         * @return true if the string equals the text value of this type
         */
        public boolean isMatch(String s) {
            // This returns false for a null argument instead of throwing, because String.equals
            // accepts null.
            return textValue.equals(s);
        }
    }

    /**
     * These are plain mutable fields with no validation. Unset strings stay null, and size stays 0
     * until filled.
     */
    public String driveId = null;
    public String id = null;
    public String fileName = null;
    public String extension = null;
    public long size = 0;
    public String parentId = null;
    public String downloadUrl = null;
    public String type = null;

    public ICloudDocumentsItem() {
    }
}
