/*
 * Listener for notify-flagged events and for a bare integer status.
 */
package com.telrolin.iot.smartsdk.core.callback;

import com.telrolin.iot.smartsdk.core.pack.EventTransferConst;

public interface OnNotifyReceiver {
	void onComplete(EventTransferConst evt);
	void onEvent(int status);
}
