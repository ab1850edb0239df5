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

    private Context context;
    private DIDModel model;
    private boolean initialized = false;

    public static P2PSDK getInstance() {
        return instance;
    }

    public void configP2PSDK(Context context) {
        this.context = context;
    }

    /**
     * A DID is PREFIX-NUMBER-CHECKCODE, e.g. ABCD-123456-EFGHI; returns it in upper case, or null.
     */
    public String checkDID(String did) {
        if (did == null || !did.trim().matches("[A-Za-z]{1,8}-\\d{1,10}-[A-Za-z]{1,8}")) {
            mLastResultString = "checkDID: invalid DID " + did;
            return null;
        }
        mLastResultString = "checkDID: ok";
        return did.trim().toUpperCase(Locale.ROOT);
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
            case 0: return "ERROR_PPCS_SUCCESSFUL";
            case -1: return "ERROR_PPCS_NOT_INITIALIZED";
            case -2: return "ERROR_PPCS_ALREADY_INITIALIZED";
            case -3: return "ERROR_PPCS_TIME_OUT";
            case -4: return "ERROR_PPCS_INVALID_ID";
            case -5: return "ERROR_PPCS_INVALID_PARAMETER";
            case -6: return "ERROR_PPCS_DEVICE_NOT_ONLINE";
            case -7: return "ERROR_PPCS_FAIL_TO_RESOLVE_NAME";
            case -11: return "ERROR_PPCS_INVALID_SESSION_HANDLE";
            case -12: return "ERROR_PPCS_SESSION_CLOSED_REMOTE";
            case -13: return "ERROR_PPCS_SESSION_CLOSED_TIMEOUT";
            case -19: return "ERROR_PPCS_USER_CONNECT_BREAK";
            default: return "Unknown error " + code;
        }
    }
}
