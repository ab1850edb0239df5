/*
 * Listener handed a command; keepAlive reads its event status.
 */
package com.telrolin.iot.smartsdk.core.callback;

import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst;

public interface OnEventReceiver {
	void onComplete(CommandTransferConst evt);
}
