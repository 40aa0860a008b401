package com.velnenor.xperiatransfermobile2.communication.connection;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Output side of the phone-to-phone link.
 * <p>
 * Writes the values that {@link XTMDataInputStream} reads on the other phone, framed as
 * {@link DataOutputStream} does. The socket output is buffered, so nothing reaches the other
 * phone before {@link #flush()}.
 */
public class XTMDataOutputStream extends DataOutputStream {

    /**
     * @param out the (buffered) output stream of the connected socket
     */
    public XTMDataOutputStream(OutputStream out) {
        // Adds no buffering of its own, so whether writes are batched depends on the stream passed
        // in.
        super(out);
    }
}
