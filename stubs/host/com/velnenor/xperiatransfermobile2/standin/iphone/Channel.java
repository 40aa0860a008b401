package com.velnenor.xperiatransfermobile2.standin.iphone;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Part of the stand-in iPhone (stubs/host): one connection of a device service as the service
 * sees it, a byte stream in each direction, with the property-list framing lockdown and its
 * services use (a 4-byte big-endian length, then an XML or binary plist). TLS may be switched on
 * and off on it by lockdown.
 */
class Channel {
    private static final byte[] END = new byte[0];

    private final LinkedBlockingQueue<byte[]> mFromHost = new LinkedBlockingQueue<byte[]>();
    private final IPhone.Mux.Link mLink;
    private byte[] mChunk = END;
    private int mChunkPos;
    private boolean mEnded;

    /** The streams in use: plain, or those of {@link Tls}. */
    InputStream in;
    OutputStream out;

    final InputStream rawIn = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (mChunkPos >= mChunk.length) {
                if (mEnded) {
                    return -1;
                }
                try {
                    mChunk = mFromHost.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                mChunkPos = 0;
                if (mChunk == END) {
                    mEnded = true;
                    return -1;
                }
            }
            int n = Math.min(len, mChunk.length - mChunkPos);
            System.arraycopy(mChunk, mChunkPos, b, off, n);
            mChunkPos += n;
            return n;
        }
    };

    final OutputStream rawOut = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            mLink.send(b, off, len);
        }
    };

    Channel(IPhone.Mux.Link link) {
        mLink = link;
        in = rawIn;
        out = rawOut;
    }

    /** Data from the host. */
    void received(byte[] data) {
        mFromHost.add(data);
    }

    /** The host reset the connection or the cable was pulled. */
    void ended() {
        mFromHost.add(END);
    }

    /** Closes the connection from the device's side (a reset, usbmux has no FIN). */
    void close() {
        mLink.close();
    }

    void readFully(byte[] buffer) throws IOException {
        new DataInputStream(in).readFully(buffer);
    }

    /** @return the next message, or null when the host closed the connection. */
    NSObject readPlist() throws IOException {
        byte[] length = new byte[4];
        try {
            readFully(length);
        } catch (EOFException e) {
            return null;
        }
        int size = ((length[0] & 0xff) << 24) | ((length[1] & 0xff) << 16)
                | ((length[2] & 0xff) << 8) | (length[3] & 0xff);
        if (size < 0 || size > 0x1000000) {
            throw new IOException("Bad plist length " + size);
        }
        byte[] data = new byte[size];
        readFully(data);
        try {
            return PropertyListParser.parse(data);
        } catch (Exception e) {
            throw new IOException("Bad plist", e);
        }
    }

    void writePlist(NSObject plist, boolean binary) throws IOException {
        byte[] data = binary ? BinaryPropertyListWriter.writeToArray(plist)
                : plist.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        byte[] framed = new byte[4 + data.length];
        framed[0] = (byte) (data.length >>> 24);
        framed[1] = (byte) (data.length >>> 16);
        framed[2] = (byte) (data.length >>> 8);
        framed[3] = (byte) data.length;
        System.arraycopy(data, 0, framed, 4, data.length);
        out.write(framed);
        out.flush();
    }
}
