package com.velnenor.android.vcard;

/**
 * The vCard type flags shared by {@link VCardComposer}, {@link VCardEntryConstructor} and
 * {@link VCardEntry}. Only vCard 2.1 is written and read.
 */
public class VCardConfig {

    /**
     * Names are put together given name first (western order). Without this flag the family name
     * comes first.
     */
    public static final int FLAG_NAME_ORDER_WESTERN = 0x80000000;

    /**
     * Values holding characters outside printable ASCII are written QUOTED-PRINTABLE together
     * with their CHARSET.
     */
    public static final int FLAG_USE_QP_TO_PRIMARY_PROPERTIES = 0x40000000;

    /**
     * Phonetic names are written as "SOUND;X-IRMC-N", the form Japanese mobile phones read.
     */
    public static final int FLAG_JAPANESE_MOBILE = 0x20000000;

    /** The default profile; its value is -1073741824. */
    public static final int VCARD_TYPE_DEFAULT =
            FLAG_NAME_ORDER_WESTERN | FLAG_USE_QP_TO_PRIMARY_PROPERTIES;

    /** vCard 2.1 for Japanese mobile phones, values in the composer's charset. */
    public static final int VCARD_TYPE_V21_JAPANESE =
            FLAG_USE_QP_TO_PRIMARY_PROPERTIES | FLAG_JAPANESE_MOBILE;

    /**
     * Compared ignoring case.
     */
    private static final String VCARD_TYPE_V21_JAPANESE_STR = "v21_japanese_utf8";

    private VCardConfig() {
    }

    /**
     * Maps a profile name to its type flags.
     *
     * @param vcardTypeString "v21_japanese_utf8", or anything else (such as "default") for the
     *            default profile
     * @return the vCard type flags
     */
    public static int getVCardTypeFromString(String vcardTypeString) {
        // Any other string, including null, gives the default profile.
        if (VCARD_TYPE_V21_JAPANESE_STR.equalsIgnoreCase(vcardTypeString)) {
            return VCARD_TYPE_V21_JAPANESE;
        }
        return VCARD_TYPE_DEFAULT;
    }

    static boolean isWesternNameOrder(int vcardType) {
        // The test is != 0 because this flag is the int sign bit; a > 0 test would never see it.
        return (vcardType & FLAG_NAME_ORDER_WESTERN) != 0;
    }

    static boolean usesQuotedPrintable(int vcardType) {
        // Both built-in profiles set this flag.
        return (vcardType & FLAG_USE_QP_TO_PRIMARY_PROPERTIES) != 0;
    }

    static boolean isJapaneseMobile(int vcardType) {
        return (vcardType & FLAG_JAPANESE_MOBILE) != 0;
    }
}
