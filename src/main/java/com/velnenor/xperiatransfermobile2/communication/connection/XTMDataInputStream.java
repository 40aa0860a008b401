package com.velnenor.xperiatransfermobile2.communication.connection;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Input side of the phone-to-phone link.
 * <p>
 * Reads what {@link XTMDataOutputStream} writes on the other phone: big-endian {@code int}
 * message ids and values, {@code long}, one-byte {@code boolean}, {@code UTF} strings
 * (unsigned 16-bit length and modified UTF-8, at most 65535 bytes) and raw file bytes.
 * The framing is that of {@link DataInputStream}.
 */
public class XTMDataInputStream extends DataInputStream {

    /**
     * @param in the raw input stream of the connected socket
     */
    public XTMDataInputStream(InputStream in) {
        // Adds no buffering of its own. Each read blocks until all of its bytes have arrived, or
        // throws EOFException if the stream ends first.
        super(in);
    }
}
