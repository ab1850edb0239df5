/*
 * Parses the JSON payload that describes one display into an id and a name. Its json() helper is
 * shared with CameraDevice, so both fall back to id -1 and an empty name the same way.
 */
package com.telrolin.iot.smartsdk.core.video;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A display the board lists in its reply to opcode 4, e.g. {"id":1,"name":"lcd"}.
 */
public class DisplayDevice {

    public int id = -1;
    public String name = "";

    /**
     * Never null: a payload that is not the expected JSON gives a device with id -1.
     */
    public static DisplayDevice unpack(byte[] payload) {
        DisplayDevice device = new DisplayDevice();
        JSONObject json = json(payload);
        // optInt falls back to -1 when id is missing or not a number.
        device.id = json.optInt("id", -1);
        device.name = json.optString("name");
        return device;
    }

    static JSONObject json(byte[] payload) {
        try {
            // Trimming lets whitespace around the JSON through.
            return new JSONObject(new String(payload, StandardCharsets.UTF_8).trim());
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "DisplayDevice{id=" + id + ", name=" + name + "}";
    }
}
