/*
 * Holds the two strings that identify a board for P2P, its DID and the init string, as public
 * mutable fields.
 */
package com.telrolin.iot.smartsdk.core.thirdparty.cs2;

/**
 * The board's P2P identity: its DID and the init string used to reach it.
 */
public class DIDModel {

    public String did;
    public String initString;

    public DIDModel(String did, String initString) {
        this.did = did;
        this.initString = initString;
    }
}
