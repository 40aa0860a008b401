package com.velnenor.xperiatransfer.libxt;

import java.util.ArrayList;

/**
 * A contact that was merged into backup data file, returned in merge results
 *
 */
public class MergedContact {
    /**
     * Class with iPhone contact name
     */
    public static class Name {
        public String last;
        public String first;
        public String middle;
        public String prefix;
        public String suffix;

        /**
         * Name constructor
         */
        public Name()
        {
            last = "";
            first = "";
            middle = "";
            prefix = "";
            suffix = "";
        }
    }

    /**
     * Class with iPhone contact phone number
     */
    public static class PhoneNumber {
        public String phoneNumber;
        public String label;

        /**
         * PhoneNumber constructor
         */
        public PhoneNumber()
        {
            phoneNumber = "";
            label = "";
        }
    }

    /**
     * Class with iPhone contact email address
     */
    public static class Email {
        public String address;
        public String label;

        /**
         * Email constructor
         */
        public Email()
        {
            address = "";
            label = "";
        }
    }

    /**
     * Constructor, initializes members
     */
    public MergedContact()
    {
        name = new Name();
        phoneNumbers = new ArrayList<PhoneNumber>();
        emails = new ArrayList<Email>();
        photoData = null;
    }

    /**
     * Public members
     */
    public Name name;
    public ArrayList<PhoneNumber> phoneNumbers;
    public ArrayList<Email> emails;
    public byte[] photoData;
}
