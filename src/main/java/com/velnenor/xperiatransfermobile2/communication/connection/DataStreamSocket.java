package com.velnenor.xperiatransfermobile2.communication.connection;

import java.io.IOException;

/**
 * Interfaces for data stream socket used in transferring data between devices
 *
 */
public interface DataStreamSocket {

    /**
     * To close the socket and disconnect service
     */
    void close();

    /**
     * Connects the socket.
     *
     * @throws IOException if an I/O error occurs
     */
    void connect() throws IOException;

    /**
     * @return XTMDataInputStream of the socket
     * @throws IOException if an I/O error occurs
     */
    XTMDataInputStream getDataInputStream() throws IOException;

    /**
     * @return XTMDataOutputStream of the socket
     * @throws IOException if an I/O error occurs
     */
    XTMDataOutputStream getDataOutputStream() throws IOException;
}
