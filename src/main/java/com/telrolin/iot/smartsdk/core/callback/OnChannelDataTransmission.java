/*
 * Listener for commands sent, by opcode and sequence, and events received.
 */
package com.telrolin.iot.smartsdk.core.callback;

public interface OnChannelDataTransmission {
	void onCmdSend(int opcode, int sequence, byte[] data);
	void onEvtReceive(int opcode, byte complete, byte[] data);
}
