/*
 * Receives each unpacked object that TcpChannel's reader thread produces.
 */
package com.telrolin.iot.smartsdk.core.callback;

import com.telrolin.iot.smartsdk.core.pack.TransmissionUnpacked;

public interface OnTransmissionReceiver {
	void onComplete(TransmissionUnpacked unpacked);
}
