package com.velnenor.libxtadditionals.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reading a XTM file and setup a fileInputStream on that file.
 * The stream is left at position 0 after checking for an Xt header.
 * You can use the method {@link #hasXTMHeader} to know if there is an Xt header or not.
 */
public class XtmFileInputStream extends FileInputStream {

    /** The Constant XT_XML_FILE_HEADER. */
    private static String XT_XML_FILE_HEADER = "XT XML VERSION=00000001\n";

    /** The XT_XML FILE HEADER SIZE. */
    private static int XT_XML_FILE_HEADER_SIZE = XT_XML_FILE_HEADER.length();

    /**
     * This stays false when the file is shorter than the header or does not match it.
     */
    private boolean hasXTMHeader;

    /**
     * Instantiates a new xtm file input stream.
     *
     * @param fileName
     *            the file
     * @throws IOException
     *             Signals that an I/O error occurred
     */
    public XtmFileInputStream(String fileName) throws IOException {
        super(fileName);
        checkHeaderAndSetStreamPosition();
    }

    /*
     * Read the 24 first bytes of the file, and compare to the XTM file header.
     * Afterwards the stream position is reset to 0.
     */
    private void checkHeaderAndSetStreamPosition() throws IOException {
        // The header is 24 bytes, counted in chars; this assumes the header is plain ASCII.
        final byte[] b = new byte[XT_XML_FILE_HEADER_SIZE];

        // A short read is taken as no header, even if the file might still hold it.
        if (super.read(b, 0, XT_XML_FILE_HEADER_SIZE) == XT_XML_FILE_HEADER_SIZE) {
            //check if this is a xtm file or not.
            hasXTMHeader = Arrays.equals(b, XT_XML_FILE_HEADER.getBytes());
        }

        //reset stream position.
        super.getChannel().position(0);
    }

    /**
     * Checks for xtm header.
     *
     * @return true, if the file starts with the xtm header
     */
    public boolean hasXTMHeader() {
        return hasXTMHeader;
    }
}
