/*
 * Enumerates the request kinds sent to the server, each with a fixed integer id.
 */
package com.velnenor.xperiatransfermobile2.util;

public enum RequestType {

    REQUEST_POST_CONTENT(1),
    REQUEST_GET_CONTENT(2),
    REQUEST_DELETE_CONTENT(3),
    REQUEST_HEAD_CONTENT(4),
    REQUEST_POST_FILE(5),
    REQUEST_HEAD_FILE(6),
    REQUEST_GET_FILE(7),
    REQUEST_GET_CONTENT_LIST(8),
    REQUEST_GET_HEAD_EMAIL(9);
    private int mId;

    private RequestType(final int id) {
        this.mId = id;
    }

    /**
     * Callers serialize this id, not the ordinal, into the request JSON's requestType field.
     */
    public int getId() {
        return this.mId;
    }

}
