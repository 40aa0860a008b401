package com.velnenor.xperiatransfermobile2.ios.util;

import android.content.Intent;
import android.os.Bundle;

/**
 * Utility class providing some helper functions.
 */
public class Util {

    /**
     * Dumps a byte[] to a String in hex format.
     *
     * @param buffer The array of bytes to dump.
     * @param offset The offset in bytes in the array to start at.
     * @param length The number of bytes to include in the dump.
     * @param rowSize The number of bytes per row.
     * @return The buffer dumped to a String.
     */
    public static String hexDump(byte[] buffer, int offset, int length, int rowSize) {
        // Addresses in the dump count from the start of this copied slice, so the first row always
        // reads 00000000 whatever the offset is.
        byte[] tmpBuffer = new byte[length];
        System.arraycopy(buffer, offset, tmpBuffer, 0, length);
        // System.arraycopy above throws IndexOutOfBoundsException when offset + length runs past
        // the end of buffer.
        return hexDump(tmpBuffer, length, rowSize);
    }

    /**
     * Converts the intent to a String with useful information about it.
     *
     * @param intent The intent to describe, may be null.
     * @return A string with useful info about the intent.
     */
    public static String toString(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // A null action is appended as the text "null".
        sb.append(intent.getAction());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            sb.append(", extras: ");
            // Separates entries with ", " but puts none before the first, e.g. "ACTION, extras:
            // [a=1], [b=2]".
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append("[" + key + "=" + bundle.get(key) + "]");
            }
        }
        return sb.toString();
    }

    /**
     * Dumps a byte[] to a String in hex format.
     * @param buffer The array of bytes to dump.
     * @param length The number of bytes to include in the dump.
     * @return The buffer dumped to a String.
     */
    public static String hexDump(byte[] buffer, int length) {
        // Uses 16 bytes per row.
        return hexDump(buffer, length, 16);
    }

    /**
     * Dumps a byte[] to a String in hex format.
     * @param buffer The array of bytes to dump.
     * @param length The number of bytes to include in the dump.
     * @param rowSize The number of bytes per row.
     * @return The buffer dumped to a String.
     */
    public static String hexDump(byte[] buffer, int length, int rowSize) {
        if (buffer == null) return "<null>";

        final char[] hexChars = "0123456789abcdef".toCharArray();

        // Address = 8 chars followed by spaces, data starts at column 11.
        // Each byte = 2 chars (hex) + 1 space == 3 chars, plus one extra space between groups of 8 bytes.
        // The ASCII representation starts two columns after the data.
        final int dataSize = rowSize * 3 + 11 + (rowSize - 1) / 8 + 2;

        // For rowSize 16, dataSize = 48 + 11 + 1 + 2 = 62, so the ASCII columns are 62 to 77 and
        // the template holds 78 chars.
        final int stringSize = dataSize + 1 + rowSize;

        // One row is filled in this template and appended as a whole.
        char[] template = new char[stringSize - 1];
        for (int i = 0, n = stringSize - 1; i < n; i++) {
            template[i] = ' ';
        }

        // The address width will not expand, 8 is enough to display everything for the moment.
        final int addr = 0;

        // Ceiling division, e.g. length 20 with rowSize 16 gives 2 rows. It only sizes the builder
        // below.
        final int rowCount = (length + rowSize - 1) / rowSize;

        StringBuilder sb = new StringBuilder(rowCount * (stringSize + 2) + 2);

        for (int y = 0; y < length; y += rowSize) {
            // Print the offset on the left (hex)
            template[addr] = hexChars[(y >> 28) & 0x0F];
            // The address is y in 8 hex digits, most significant nibble first, so y = 32 prints
            // 00000020.
            template[addr + 1] = hexChars[(y >> 24) & 0x0F];
            template[addr + 2] = hexChars[(y >> 20) & 0x0F];
            template[addr + 3] = hexChars[(y >> 16) & 0x0F];
            template[addr + 4] = hexChars[(y >> 12) & 0x0F];
            template[addr + 5] = hexChars[(y >> 8) & 0x0F];
            template[addr + 6] = hexChars[(y >> 4) & 0x0F];
            template[addr + 7] = hexChars[(y >> 0) & 0x0F];

            int iData = 11; // First column of data
            int iString = dataSize; // First column of the ASCII representation

            // Now we're on the data columns.
            for (int x = 0; x < rowSize; x++) {
                // Insert an optional space between groups of 8 bytes.
                if ((x > 0) && (0 == (x & 0x07))) {
                    iData += 1;
                }

                // Are we done? (the whole length was huh.. 'dumped')
                if (x + y >= length) {
                    // No more values to print.
                    template[iData] = ' ';
                    // The template is reused from the previous row, so the unused cells of a short
                    // last row must be blanked or stale bytes would show.
                    template[iData + 1] = ' ';
                    template[iString] = ' ';
                } else {
                    // Print left and right column values
                    byte ch = buffer[x + y];
                    // The byte is sign extended on the shift, so the mask keeps one nibble and -1
                    // prints as ff.
                    template[iData] = hexChars[(ch >> 4) & 0x0F];
                    template[iData + 1] = hexChars[ch & 0x0F];
                    // Bytes are signed, so values 0x80 and above are also below ' ' and print as
                    // '.'.
                    template[iString] = (ch < ' ' ? '.' : (char) ch);
                }

                // Advance
                iData += 3;
                iString += 1;
            }

            // Append this line to the buffer.
            sb.append(template).append('\n');
        }

        return sb.toString();
    }
}
