package com.velnenor.xperiatransfermobile2.ios.iossync.afc;

import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Client of the Apple File Conduit, the file service of the device ("com.apple.afc", rooted at the
 * media folder, and the app container after a house_arrest vend).
 * <p>
 * Every packet, in both directions, starts with a 40-byte header of little-endian fields:
 * <pre>
 *  0  magic "CFA6LPAA" (8 ASCII bytes)
 *  8  u64 entire length: header + header data + payload
 * 16  u64 this length: header + header data
 * 24  u64 packet number, counted up by the host for each request
 * 32  u64 operation
 * </pre>
 * followed by the header data (the arguments of the operation) and the payload. Requests used:
 * <ul>
 * <li>READ_DIR 0x03, data: path + NUL → DATA 0x02, payload: NUL-terminated entry names.</li>
 * <li>GET_FILE_INFO 0x0A, data: path + NUL → DATA, payload: NUL-terminated key, value, key,
 * value... ({@code st_size}, {@code st_ifmt} "S_IFREG"/"S_IFDIR"/..., {@code st_mtime} in ns).</li>
 * <li>FILE_OPEN 0x0D, data: u64 mode (1 = read only) + path + NUL → FILE_OPEN_RES 0x0E, data: u64
 * handle.</li>
 * <li>FILE_READ 0x0F, data: u64 handle + u64 byte count → DATA, payload: at most that many bytes,
 * none at the end of the file.</li>
 * <li>FILE_CLOSE 0x14, data: u64 handle → STATUS.</li>
 * </ul>
 * Errors and plain acknowledgements come as STATUS 0x01 with a u64 code as header data (0 success,
 * 8 object not found, other values are failures).
 */
public class AFC extends IOSService {
    public static final String AFC_SERVICE_NAME = "com.apple.afc";

    public static final int FILE_MODE_READ_ONLY = 1;

    public static final int OPERATION_STATUS = 0x01;
    public static final int OPERATION_DATA = 0x02;
    public static final int OPERATION_READ_DIR = 0x03;
    public static final int OPERATION_GET_FILE_INFO = 0x0A;
    public static final int OPERATION_FILE_OPEN = 0x0D;
    public static final int OPERATION_FILE_OPEN_RES = 0x0E;
    public static final int OPERATION_FILE_READ = 0x0F;
    public static final int OPERATION_FILE_CLOSE = 0x14;

    private static final byte[] MAGIC = "CFA6LPAA".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER_SIZE = 40;
    private static final long STATUS_SUCCESS = 0;
    private static final long STATUS_OBJECT_NOT_FOUND = 8;

    /**
     * Largest block asked for in one FILE_READ.
     */
    private static final int MAX_READ_SIZE = 0x10000;

    /**
     * Largest packet accepted from the device.
     */
    private static final long MAX_PACKET_SIZE = 0x1000000;

    /**
     * Largest piece handed to the socket in one send.
     */
    private static final int MAX_WRITE_SIZE = 0x3000;

    /**
     * Starts at 0 and grows by one for every request sent, including reads and closes.
     */
    private long mPacketNumber;

    public AFC(IOSSocketManager manager, IOSDevice device, ServiceDescriptor descriptor)
            throws IOException {
        super(manager, device, descriptor);
    }

    /**
     * Sends one request packet whose header data is the first length bytes of data.
     *
     * @param operation the AFC operation.
     * @param data      the header data, read from its position.
     * @param length    the number of bytes of data to send.
     * @throws IOException if the connection breaks.
     */
    public void sendAfc(int operation, ByteBuffer data, int length) throws IOException {
        // Requests carry all their arguments as header data, so both length fields are equal. A
        // READ_DIR of "/DCIM" gives 5 bytes plus NUL, so both fields hold 46.
        ByteBuffer packet = ByteBuffer.allocate(HEADER_SIZE + length)
                .order(ByteOrder.LITTLE_ENDIAN);
        packet.put(MAGIC);
        packet.putLong(HEADER_SIZE + length);
        packet.putLong(HEADER_SIZE + length);
        packet.putLong(mPacketNumber++);
        packet.putLong(operation);
        // Reads from the backing array, so data must be array-backed. Its position is not moved.
        // length must fit inside that array, or put throws IndexOutOfBoundsException.
        packet.put(data.array(), data.arrayOffset() + data.position(), length);
        ((Buffer) packet).flip();

        // Each pass exposes at most MAX_WRITE_SIZE bytes from the current position. A 40000-byte
        // packet goes out as 12288, 12288, 12288 and 3136 bytes.
        while (packet.hasRemaining()) {
            ((Buffer) packet).limit(
                    Math.min(packet.capacity(), packet.position() + MAX_WRITE_SIZE));
            if (!send(packet)) {
                throw new IOException("AFC send failed");
            }
            ((Buffer) packet).limit(packet.capacity());
        }
    }

    /**
     * Sends a request whose only argument is a NUL-terminated UTF-8 string, such as a path.
     *
     * @param operation the AFC operation.
     * @param inData    the string.
     * @throws IOException if the connection breaks.
     */
    public void sendAfcString(int operation, String inData) throws IOException {
        byte[] bytes = inData.getBytes(StandardCharsets.UTF_8);
        // the allocated buffer is zero-filled, so its last byte is the terminator
        sendAfc(operation, ByteBuffer.wrap(Arrays.copyOf(bytes, bytes.length + 1)),
                bytes.length + 1);
    }

    /**
     * Lists a directory.
     *
     * @param path the directory.
     * @return the entry names, including "." and "..".
     * @throws IOException if the directory cannot be read.
     */
    public List<String> readDirectory(String path) throws IOException {
        sendAfcString(OPERATION_READ_DIR, path);
        List<String> names = splitStrings(receive(OPERATION_DATA, path));
        // Removes the empty strings that back-to-back NULs produce.
        names.removeAll(Collections.singleton(""));
        return names;
    }

    /**
     * Reads the attributes of a file or directory.
     *
     * @param path the file.
     * @return the attributes by name, such as st_size, st_ifmt and st_mtime.
     * @throws FileNotFoundException if there is no such file.
     * @throws IOException on other failures.
     */
    public HashMap<String, String> getFileInfo(String path) throws IOException {
        sendAfcString(OPERATION_GET_FILE_INFO, path);
        List<String> values = splitStrings(receive(OPERATION_DATA, path));
        HashMap<String, String> info = new HashMap<String, String>();
        // Taken in key/value pairs; an unpaired trailing key is dropped.
        for (int i = 0; i + 1 < values.size(); i += 2) {
            info.put(values.get(i), values.get(i + 1));
        }
        return info;
    }

    /**
     * Opens a file.
     *
     * @param path the file.
     * @param mode the AFC open mode, {@link #FILE_MODE_READ_ONLY} for reading.
     * @return the file handle.
     * @throws IOException if the file cannot be opened.
     */
    public long openFile(String path, int mode) throws IOException {
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
        // 8 bytes of mode, the path, then a final byte left zero as the terminator. "/a" gives 11
        // bytes.
        ByteBuffer data = ByteBuffer.allocate(8 + bytes.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        data.putLong(mode);
        data.put(bytes);
        ((Buffer) data).position(0);
        // Position was reset to 0 so the send starts at the mode.
        sendAfc(OPERATION_FILE_OPEN, data, data.capacity());
        ByteBuffer reply = receive(OPERATION_FILE_OPEN_RES, path);
        // The handle is the first 8 bytes of the header data.
        if (reply.remaining() < 8) {
            throw new IOException("AFC open reply without handle");
        }
        return reply.getLong(reply.position());
    }

    /**
     * Reads an open file into a local file and closes the handle.
     *
     * @param handle the handle from {@link #openFile}.
     * @param dst    the local file, created or truncated.
     * @param length the number of bytes to copy.
     * @return the number of bytes copied, less than length if the file ended early.
     * @throws IOException if reading or writing fails.
     */
    public long copyFile(long handle, File dst, long length) throws IOException {
        long copied = 0;
        // dst is truncated even if the first read fails.
        FileOutputStream out = new FileOutputStream(dst);
        try {
            ByteBuffer request = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            while (copied < length) {
                request.putLong(0, handle);
                // Blocks of at most 64 KiB. A length of 150000 is read as 65536, 65536 and 18928.
                request.putLong(8, Math.min(MAX_READ_SIZE, length - copied));
                sendAfc(OPERATION_FILE_READ, request, 16);
                ByteBuffer data = receive(OPERATION_DATA, dst.getName());
                // An empty DATA reply marks the end of the file, so the copy stops short of
                // length.
                if (!data.hasRemaining()) {
                    break;
                }
                out.write(data.array(), data.position(), data.remaining());
                copied += data.remaining();
            }
        } finally {
            // The handle is closed even if closing the local file throws. An exception from
            // closeFile replaces any earlier one.
            try {
                out.close();
            } finally {
                closeFile(handle);
            }
        }
        return copied;
    }

    private void closeFile(long handle) throws IOException {
        ByteBuffer request = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        request.putLong(0, handle);
        sendAfc(OPERATION_FILE_CLOSE, request, 8);
        // Closing expects a STATUS reply with code 0.
        receive(OPERATION_STATUS, "close");
    }

    /**
     * Reads one packet and returns its header data and payload together.
     *
     * @param expected the operation the request is answered with.
     * @param subject  the path or name of the request, for error messages.
     * @throws FileNotFoundException if the device reports that the object does not exist.
     * @throws IOException on any other error status, an unexpected answer or a broken link.
     */
    private ByteBuffer receive(int expected, String subject) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        readFully(header);
        for (int i = 0; i < MAGIC.length; i++) {
            if (header.get(i) != MAGIC[i]) {
                throw new IOException("Invalid AFC packet");
            }
        }
        long entireLength = header.getLong(8);
        long operation = header.getLong(32);
        // The lower bound keeps the allocation size from going negative. The "this length" field
        // is not used: header data and payload are returned together.
        if (entireLength < HEADER_SIZE || entireLength > MAX_PACKET_SIZE) {
            throw new IOException("Invalid AFC packet length " + entireLength);
        }
        ByteBuffer data = ByteBuffer.allocate((int) (entireLength - HEADER_SIZE))
                .order(ByteOrder.LITTLE_ENDIAN);
        readFully(data);
        ((Buffer) data).flip();

        if (operation == OPERATION_STATUS) {
            // A STATUS packet with fewer than 8 data bytes counts as success.
            long status = data.remaining() >= 8 ? data.getLong(0) : STATUS_SUCCESS;
            if (status == STATUS_OBJECT_NOT_FOUND) {
                throw new FileNotFoundException(subject);
            }
            // A success STATUS where data was expected is also an error.
            if (status != STATUS_SUCCESS || expected != OPERATION_STATUS) {
                throw new IOException("AFC error " + status + " for " + subject);
            }
        } else if (operation != expected) {
            throw new IOException("Unexpected AFC operation " + operation + " for " + subject);
        }
        return data;
    }

    private void readFully(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // a closed service has no connection; reading on would never return
            if (getConnection() == null || recv(buffer) < 0) {
                throw new IOException("AFC connection lost");
            }
        }
    }

    /**
     * Splits NUL-terminated UTF-8 strings; bytes after the last NUL are ignored.
     */
    private static List<String> splitStrings(ByteBuffer data) {
        List<String> strings = new ArrayList<String>();
        // Absolute reads leave the buffer's position unchanged. Indexing the array from position
        // holds only because these buffers come from allocate, whose array offset is 0.
        int start = data.position();
        for (int i = start; i < data.limit(); i++) {
            if (data.get(i) == 0) {
                strings.add(new String(data.array(), start, i - start, StandardCharsets.UTF_8));
                start = i + 1;
            }
        }
        return strings;
    }
}
