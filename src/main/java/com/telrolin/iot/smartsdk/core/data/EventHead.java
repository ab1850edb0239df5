/*
 * Holds the header of an event: opcode, status (one of the STATUS_ constants), flags and payload
 * length, all set by the constructor and left public for direct change.
 */
package com.telrolin.iot.smartsdk.core.data;

public class EventHead {

    public final static int STATUS_OK = 0;

    public final static int STATUS_ERROR = 1;

    public final static int STATUS_ALREADY = 2;

    public final static int STATUS_NULL = 11;

    public final static int STATUS_UNKNOWN = 12;
    /*
     * Event opcode identifier.
     */
    public int opcode = -1;

    /*
     * Operation status
     */
    public int status = STATUS_ERROR;

    /*
     * Event flags
     */
    public int eventFlags = 0;

    /*
     * Data length
     */
    public int length = 0;

    /**
     * Stores the values as given, with no check that status is one of the constants.
     */
    public EventHead(int opcode, int status, int eventFlags, int length) {
        this.opcode = opcode;
        this.status = status;
        this.eventFlags = eventFlags;
        this.length = length;
    }
}
