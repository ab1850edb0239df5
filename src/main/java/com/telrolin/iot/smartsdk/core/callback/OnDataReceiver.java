/*
 * Single-method listener handed received bytes as one array.
 */
package com.telrolin.iot.smartsdk.core.callback;

public interface OnDataReceiver {

	/**
	 * 数据接收回调
	 */
	void onReceive(byte[] data);
}
