/*
 * Receives connection state and reason codes from both channel classes.
 */
package com.telrolin.iot.smartsdk.core.callback;

public interface OnStateChanged {
	void onStateChanged(int newState, int reason);
}
