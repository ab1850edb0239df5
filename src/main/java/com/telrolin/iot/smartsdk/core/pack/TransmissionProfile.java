/*
 * Defines the field sizes of the basic packet head, the default magic code and the CRC flag. It
 * also offers hex dump helpers that log bytes at detail level.
 */
package com.telrolin.iot.smartsdk.core.pack;

import com.telrolin.iot.smartsdk.core.log.BKSmartLog;

/**
 * 基础数据包
 */
public class TransmissionProfile {

    // head
    public static final int HD_SIZE_MAGIC_CODE = 2;
    public static final int HD_SIZE_FLAGS = 2;
    public static final int HD_SIZE_TIMESTAMP = 4;
    public static final int HD_SIZE_SEQUENCE = 2;
    public static final int HD_SIZE_LENGTH = 2;
    public static final int HD_SIZE_CRC = 1;
    public static final int HD_SIZE_RESERVED = 3;

    /**
     * 2 + 2 + 4 + 2 + 2 + 1 + 3 = 16 bytes.
     */
    public static final int HEAD_SIZE_TOTAL = HD_SIZE_MAGIC_CODE + HD_SIZE_FLAGS + HD_SIZE_TIMESTAMP
            + HD_SIZE_SEQUENCE + HD_SIZE_LENGTH + HD_SIZE_CRC + HD_SIZE_RESERVED;

    // Default MagicCode
    public static final int HD_DEF_MAGIC_CODE = 0xF0D5;

    // Channel Control Flags
    public static final int FLAGS_CRC = 0x0001;

    /**
     * Logs every byte as two hex digits and a space, with a line break after each 20th byte. For
     * example, 25 bytes give one full line and 5 bytes on the next.
     */
    public static void dump(String id, byte[] data) {
        String output = "";
        for (int i = 0; i < data.length; i++) {
            output += String.format("%02X ", data[i]);
            if ((i + 1) % 20 == 0) {
                output += "\n";
            }
        }
        printDetail(id, "dump: " + output);
    }

    /**
     * Logs at most the first 20 bytes, and the count argument does not change that. Null data
     * throws on data.length.
     */
    public static void dump(String id, byte[] data, int count) {
        String output = "";
        for (int i = 0; i < Math.min(data.length, 20); i++) {
            output += String.format("%02X ", data[i]);
            if ((i + 1) % 20 == 0) {
                output += "\n";
            }
        }
        printDetail(id, "dump: " + output);
    }

    /**
     * Logs the comment on its own line first, then the first 20 bytes at most.
     */
    public static void dump(String id, String comment, byte[] data) {
        String output = "";
        printDetail(id, comment + ": ");
        for (int i = 0; i < Math.min(data.length, 20); i++) {
            output += String.format("%02X ", data[i]);
            if ((i + 1) % 20 == 0) {
                output += "\n";
            }
        }
        printDetail(id, "dump: " + output);
    }

    private static void printD(String id, String info) {
        BKSmartLog.INSTANCE.d(id, info);
    }

    private static void printDetail(String id, String info) {
        BKSmartLog.INSTANCE.detail(id, info);
    }
}
