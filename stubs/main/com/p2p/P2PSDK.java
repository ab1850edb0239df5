/*
 * Replacement for the CS2 P2P SDK's P2PSDK wrapper, which can't be had: the members the SDK calls,
 * over the PPCS_APIs replacement (sessions over TCP to the ppcs.server setting). Each call leaves a
 * line about its result in mLastResultString.
 */
package com.p2p;

import android.content.Context;

import com.p2p.pppp_api.PPCS_APIs;
import com.telrolin.iot.smartsdk.core.thirdparty.cs2.DIDModel;
import com.telrolin.iot.smartsdk.core.thirdparty.cs2.SessionModel;

import java.util.Locale;

public class P2PSDK {
    public static boolean AVAILABLE_0x7X_Timeout = false;
    public static boolean AVAILABLE_RP2P = false;
    public static boolean AVAILABLE_TCP_RELAY = false;

    private static final P2PSDK instance = new P2PSDK();

    public String mLastResultString = "";
    public boolean mIsReadWriteTesterRun = false;

    private DIDModel model;
    private boolean initialized = false;

    public static P2PSDK getInstance() {
        return instance;
    }

    /** Sessions here need nothing from the context. */
    public void configP2PSDK(Context context) {
    }

    /**
     * Returns the DID without surrounding blanks, or null for a blank one.
     */
    public String checkDID(String did) {
        if (did == null || did.trim().isEmpty()) {
            mLastResultString = "checkDID: invalid DID " + did;
            return null;
        }
        mLastResultString = "checkDID: ok";
        return did.trim();
    }

    public void updateDIDModel(DIDModel model) {
        this.model = model;
    }

    /** 0, or -2 when already initialised (as PPCS_Initialize). */
    public synchronized int initializeP2P(String initString) {
        if (initialized) {
            mLastResultString = "initializeP2P: already initialized";
            return -2;
        }
        // initString is ignored and nothing is started, whereas PPCS_Initialize reads it as the
        // encoded list of P2P servers.
        initialized = true;
        mLastResultString = "initializeP2P: ok";
        return 0;
    }

    public synchronized void deInitializeP2P() {
        initialized = false;
        mLastResultString = "deInitializeP2P: ok";
    }

    public void networkDetect(String serverString) {
        String server = System.getProperty("ppcs.server");
        mLastResultString = "networkDetect: " + (server == null ? "no ppcs.server set" : "server " + server)
                + (model == null ? "" : ", DID " + model.did);
    }

    /** The session's state from its socket, or null when the session is gone. */
    public SessionModel checkSession(int session) {
        SessionModel info = new SessionModel();
        int ret = PPCS_APIs.PPCS_Check(session, info);
        if (ret != 0) {
            mLastResultString = String.format(Locale.ROOT, "checkSession(%d): %d [%s]", session, ret, getP2PErrorMessage(ret));
            return null;
        }
        info.did = model == null ? null : model.did;
        return info;
    }

    public static String getP2PErrorMessage(int code) {
        switch (code) {
            case 0: return "ok";
            case -1: return "not initialised";
            case -2: return "already initialised";
            case -3: return "read timed out";
            case -4: return "no DID";
            case -5: return "bad argument";
            case -6: return "board not reachable";
            case -7: return "no ppcs.server set";
            case -11: return "no such session";
            case -12: return "closed by the board";
            case -13: return "session lost";
            case -19: return "connect broken off";
            default: return "error " + code;
        }
    }
}
