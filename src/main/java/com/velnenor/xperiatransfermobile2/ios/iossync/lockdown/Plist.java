/*
 * Frames property lists on a stream: each message is a 4-byte big-endian length followed by that
 * many bytes of XML or binary plist. sendPlist encodes and prefixes a message, and sendData cuts
 * it into slices of at most 12 KiB. receivePlist reads the header, then reads the body into a
 * reusable 128 KiB buffer, which is replaced by a larger copy when a message outgrows it. Each
 * read and write goes to the IOSService when one was given, otherwise to the SSL object if set,
 * otherwise to the raw mux connection, so setSSL switches the transport for later calls.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.lockdown;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.velnenor.xperiatransfermobile2.ios.iossync.crypto.SSL;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Plist {

    private static final int BUF_SIZE = 128 * 1024;

    private static final boolean DEBUG = false;

    private static final boolean DEBUG_VERBOSE = false;

    private static final int MAX_READ_SIZE = 64 * 1024;

    private static final int MAX_WRITE_SIZE = 12 * 1024;

    public static final int MODE_BINARY = 2;

    public static final int MODE_XML = 1;

    private IOSSocketManager.TCPConnection mConn;

    /**
     * MODE_XML by default; only MODE_BINARY changes how sendPlist encodes, while receiving parses
     * either form.
     */
    private int mMode;

    private ByteBuffer mReadBuffer;

    private IOSService mService;

    private IOSSocketManager mSocketManager;

    private SSL mSSL;

    public Plist(IOSSocketManager sm, IOSSocketManager.TCPConnection conn) {
        mSocketManager = sm;
        mConn = conn;
        mSSL = null;

        mReadBuffer = ByteBuffer.allocate(BUF_SIZE);
        mMode = MODE_XML;
    }

    public Plist(IOSService service) {
        mService = service;

        mReadBuffer = ByteBuffer.allocate(BUF_SIZE);
        mMode = MODE_XML;
    }

    /**
     * Each send must move buf's position past the bytes it wrote, or the loop never ends. For
     * 30000 bytes the slices are 12288, 12288 and 5424. Position and limit are restored at the
     * end, so the caller gets the buffer back unchanged.
     */
    private void sendData(ByteBuffer buf) throws IOException {
        int origPos = buf.position();
        int origLimit = buf.limit();

        while (buf.hasRemaining()) {
            int size = MAX_WRITE_SIZE;
            if (buf.remaining() < size) {
                size = buf.remaining();
            }
            ((Buffer)buf).limit(buf.position() + size);

            boolean deliveryResult = false;
            if (mService != null) {
                deliveryResult = mService.send(buf);
            } else if (mSSL == null) {
                deliveryResult = mSocketManager.send(mConn, buf);
            } else {
                deliveryResult = mSSL.write(buf) > 0;
            }
            if (!deliveryResult) {
                throw new SocketException("Error in sendData");
            }

            ((Buffer)buf).limit(origLimit);
        }

        ((Buffer)buf).position(origPos);
        ((Buffer)buf).limit(origLimit);
    }

    public int getMode() {
        return mMode;
    }

    public SSL getSSL() {
        return mSSL;
    }

    public NSObject receivePlist() {
        return receivePlist(0L);
    }

    public void sendPlist(NSObject plist) throws IOException {
        try {

            String xml = plist.toXMLPropertyList();
            byte[] b;

            if (mMode == MODE_BINARY) {
                b = BinaryPropertyListWriter.writeToArray(plist);
            } else {
                b = xml.getBytes("UTF-8");
            }

            // Four extra bytes hold the length prefix; putInt writes it big-endian, the ByteBuffer
            // default, and flip readies the frame for sendData.
            ByteBuffer buf = ByteBuffer.allocate(b.length + 4);
            buf.putInt(b.length);
            buf.put(b);
            ((Buffer)buf).flip();

            sendData(buf);

        } catch (UnsupportedEncodingException e) {
        }
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setSSL(SSL ssl) {
        mSSL = ssl;
    }

    public NSObject receivePlist(long timeout) {
        NSObject plist = null;
        try {
            int recv = 0, length = 0;

            ((Buffer)mReadBuffer).position(0);
            ((Buffer)mReadBuffer).limit(4);

            // The header may arrive in pieces; any read here that returns 0 or less ends the call
            // with null.
            do {
                int res = 0;
                if (mService != null) {
                    res = mService.recv(mReadBuffer, timeout);
                } else if (mSSL == null) {
                    res = mSocketManager.readBlock(mConn, mReadBuffer, timeout);
                } else {
                    res = mSSL.read(mReadBuffer, timeout);
                }

                if (res > 0) {
                    recv += res;
                } else {
                    return null;
                }
            } while (recv < 4);

            ((Buffer)mReadBuffer).flip();
            // flip sets the limit to the bytes read, so getInt decodes the big-endian length from
            // the first four.
            length = mReadBuffer.getInt();

            if (length < 0) {
                throw new IOException("Invalid plist length: " + length);
            }

            // The body is read from index 0 of the same buffer, overwriting the header.
            ByteBuffer finalBuffer = mReadBuffer;
            ((Buffer)finalBuffer).limit(Math.min(length, finalBuffer.capacity()));

            recv = 0;
            while (recv < length) {
                // Example: a 200000-byte body fills the 131072-byte buffer, then growBuffer
                // allocates min(200000, 262144) = 200000 bytes and copies over the 131072 already
                // read.
                if (recv >= finalBuffer.capacity()) {
                    finalBuffer = growBuffer(finalBuffer, recv, length);
                }
                ((Buffer)finalBuffer).limit(Math.min(length, finalBuffer.capacity()));
                ((Buffer)finalBuffer).position(recv);

                int res = 0;
                if (mService != null) {
                    // Body reads use the forms without a timeout.
                    res = mService.recv(finalBuffer);
                } else if (mSSL == null) {
                    res = mSocketManager.readBlock(mConn, finalBuffer);
                } else {
                    res = mSSL.read(finalBuffer);
                }

                // Zero is no end: SSL gives it while a record has only partly arrived.
                if (res < 0) {
                    return null;
                }
                recv += res;
            }

            byte[] plistData = new byte[length];
            System.arraycopy(finalBuffer.array(), 0, plistData, 0, length);

            // parse detects from the bytes whether the data is XML or binary.
            plist = PropertyListParser.parse(plistData);
            ((Buffer)mReadBuffer).position(0);
        } catch (InterruptedException ie) {
            TransferLog.w("interrupted");
            return null;
        } catch (IOException e) {
            // A checked IOException escapes through sneakyThrow even though receivePlist declares
            // none, so callers still receive it.
            throw sneakyThrow(e);
        } catch (Throwable t) {
            t.printStackTrace();
            throw sneakyThrow(new IOException("Unhandled exception in receivePlist", t));
        }

        return plist;
    }

    // Enlarges the buffer as data arrives, never beyond the announced length
    private static ByteBuffer growBuffer(ByteBuffer buffer, int used, int length) {
        // Doubling in long keeps the product from overflowing int before min caps it at the
        // announced length.
        int capacity = (int) Math.min((long) length, buffer.capacity() * 2L);
        ByteBuffer grown = ByteBuffer.allocate(capacity);
        System.arraycopy(buffer.array(), 0, grown.array(), 0, used);
        return grown;
    }

    // Rethrows a checked exception without declaring it on the caller
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
