/*
 * A plain holder for the fields a P2P session check fills in; toString prints them on one line for
 * logging.
 */
package com.telrolin.iot.smartsdk.core.thirdparty.cs2;

/**
 * What a P2P session check reports: its handle, mode and both ends.
 */
public class SessionModel {

    public int session;
    public String mode;
    public String did;
    public String my_lan_ip;
    public int my_lan_port;
    public String remote_ip;
    public int remote_port;

    @Override
    public String toString() {
        return String.format("Session=%d, Mode=%s, DID=%s, Local=%s:%d, Rmt=%s:%d",
                session, mode, did, my_lan_ip, my_lan_port, remote_ip, remote_port);
    }
}
