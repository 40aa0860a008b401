package com.velnenor.xperiatransfermobile2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The line talk of the stand-ins' loopback links between two starts (the Bluetooth radios and the
 * USB cable): a request or answer line ahead of the link's own data.
 */
final class LoopbackLinks {

    private LoopbackLinks() {
    }

    /** Reads one line, byte by byte so no link data is taken with it; at the end, what came. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                break;
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
