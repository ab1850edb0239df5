/*
 * Parses the JSON payload that describes one camera into an id and a name, using DisplayDevice's
 * parser.
 */
package com.telrolin.iot.smartsdk.core.video;

import org.json.JSONObject;


/**
 * A camera the board lists in its reply to opcode 3, e.g. {"id":1,"name":"dvp"}.
 */
public class CameraDevice {

    public int id = -1;
    public String name = "";

    /**
     * Never null: a payload that is not the expected JSON gives a device with id -1.
     */
    public static CameraDevice unpack(byte[] payload) {
        CameraDevice device = new CameraDevice();
        // Shares DisplayDevice.json: the payload is read as trimmed UTF-8, and bad or null input
        // gives an empty object.
        JSONObject json = DisplayDevice.json(payload);
        device.id = json.optInt("id", -1);
        // optString gives an empty string when name is missing.
        device.name = json.optString("name");
        return device;
    }

    @Override
    public String toString() {
        return "CameraDevice{id=" + id + ", name=" + name + "}";
    }
}
