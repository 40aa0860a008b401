package com.velnenor.xperiatransfer.libxt;

import java.nio.charset.Charset;

/**
 * Encodes text as QUOTED-PRINTABLE (RFC 2045), the way vCard 2.1 values are written. The result
 * has no soft line breaks, so it stands as one property value.
 */
public class QuotedPrintableCodec {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private QuotedPrintableCodec() {
    }

    /**
     * Encodes the bytes of the text in the given charset. Printable ASCII other than "=" stays as
     * it is, and so do spaces except a trailing one; every other byte becomes "=XX".
     *
     * @param text the text to encode
     * @param charset the name of the charset, for example "UTF-8" or "Shift-JIS"
     * @return the encoded text
     * @throws IllegalArgumentException if the charset is not known
     */
    public static String encode(String text, String charset) {
        byte[] bytes = text.getBytes(Charset.forName(charset));
        // Room for the worst case, with every byte written as "=XX".
        StringBuilder encoded = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // '!' to '~' stay, except '='. A space stays unless it is the last byte, because
            // trailing whitespace must be encoded; tabs are always encoded. "a b " gives "a b=20",
            // and "é" in UTF-8 gives "=C3=A9".
            if ((b > ' ' && b <= '~' && b != '=') || (b == ' ' && i < bytes.length - 1)) {
                encoded.append((char) b);
            } else {
                encoded.append('=').append(HEX_DIGITS[b >> 4]).append(HEX_DIGITS[b & 0x0F]);
            }
        }
        return encoded.toString();
    }
}
