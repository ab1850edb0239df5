/*
 * No-argument callback; CmdTcpChannel's instance reports state 0, reason 3.
 */
package com.telrolin.iot.smartsdk.core.callback;

public interface OnTimeout {
	void onTimeout();
}
