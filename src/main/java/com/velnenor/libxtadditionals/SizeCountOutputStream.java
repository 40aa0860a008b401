package com.velnenor.libxtadditionals;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decorator to an outputstream keeping track of the number of bytes written.
 */
public class SizeCountOutputStream extends FilterOutputStream {

    private long mWrittenSize;

    public SizeCountOutputStream(OutputStream out) {
        super(out);
        mWrittenSize = 0;
    }

    /**
     * @return the size in bytes of what has been written so far.
     */
    public long getWrittenSize() {
        return mWrittenSize;
    }

    @Override
    public void write(byte[] buf) throws IOException {
        // Counts the whole array; write(byte[], int, int) is not overridden and goes through
        // write(int) one byte at a time.
        mWrittenSize += buf.length;
        // Write to the wrapped stream directly so the bytes are not counted again in write(int)
        out.write(buf);
    }

    @Override
    public void write(int oneByte) throws IOException {
        // 1 byte in 32bit
        mWrittenSize += 1;
        // The base class forwards to the wrapped stream; the count was raised before, so a failing
        // write is still counted.
        super.write(oneByte);
    }

}
