package com.velnenor.xperiatransfer.libxt.v2;

import android.util.Xml;

import com.velnenor.xperiatransfer.libxt.IPhoneBackup;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The legacy XML output, the format the libxtadditionals importers read: a {@code collection}
 * root holding one element per row, with an {@code id} attribute when the row has one and one
 * child element per field, written without whitespace between elements (the importers read text
 * nodes as fields). The iOS conversion writes it plain, neither encrypted nor compressed.
 */
final class LegacyXmlOutput {
    private final String mPath;
    private final String mAttachmentsPath;

    /**
     * @param attachmentsPath where message attachments go, as an archive, or null.
     */
    LegacyXmlOutput(String path, String attachmentsPath) {
        mPath = path;
        mAttachmentsPath = attachmentsPath;
    }

    void write(List<IPhoneBackup.Row> rows) throws IOException {
        // A missing file is no error here; the result of delete is not checked.
        if (mAttachmentsPath != null) {
            // messages carry their text only; no archive from an earlier run may be taken along
            new File(mAttachmentsPath).delete();
        }
        // The stream is closed even when serializing fails, and the partial file remains.
        try (OutputStream out = new FileOutputStream(mPath)) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            // The declaration is written with standalone set to yes.
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "collection");
            for (IPhoneBackup.Row row : rows) {
                xml.startTag(null, row.name);
                if (row.id != null) {
                    xml.attribute(null, "id", row.id);
                }
                for (String[] field : row.fields) {
                    xml.startTag(null, field[0]);
                    // The serializer escapes the text; clean only removes what XML cannot carry.
                    xml.text(clean(field[1]));
                    xml.endTag(null, field[0]);
                }
                xml.endTag(null, row.name);
            }
            xml.endTag(null, "collection");
            xml.endDocument();
        }
    }

    /** Leaves out the characters XML 1.0 cannot carry. */
    private static String clean(String text) {
        StringBuilder clean = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                clean.append(c);
            }
        }
        return clean.toString();
    }
}
