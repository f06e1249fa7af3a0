/*
 * Builds fixed-format command packets for a key device and queues each one on the command
 * processor of a BLE key client. Each packet carries a class byte, an instruction, optional
 * parameters, input data and an expected output length. Results come back asynchronously through
 * the callback attached to the packet. Some methods check a connection, length or offset first; on
 * failure they call the callback's onSuccess synchronously with an error code and a null result,
 * and queue nothing. The static lastCmd and lastError fields are shared by every client in the
 * process.
 */
package com.ix.r2.ruby.keyclient.cmd;

import com.ix.r2.ruby.keyclient.impl.BLEKeyClientImpl;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

/**
 * This class provides the interfaces of the all commands.
 */
public class CmdManager{

    /**
     * Static, so one value is shared by all key clients; inside this class only setLastCmd writes
     * it.
     */
    private static int lastCmd;
    /**
     * Starts at -28672, the same code that checkSEModeState treats as the one case where the
     * returned state is compared.
     */
    private static int lastError = -28672;

    public static void setLastCmd(int cmd) {
        CmdManager.lastCmd = cmd;
    }
    public static int getLastCmd() {
        return CmdManager.lastCmd;
    }
    public static void setLastError(int error) { CmdManager.lastError = error; }
    public static int getLastError() {
        return CmdManager.lastError;
    }


    /**
     * Every public method casts its KeyClient to BLEKeyClientImpl before calling this, so passing
     * any other KeyClient implementation throws ClassCastException.
     */
    private static CmdProcessor getProcessor(BLEKeyClientImpl keyClient) {
        return keyClient.getCmdProcessor();
    }

    public static void getSEModeState(KeyClient keyClient,
                               CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "getSEModeState");
        // The expected output of 0x02 asks for two bytes, which checkSEModeState compares as a
        // four-character hex string.
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x10).setExpectedOutput(0x02).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void checkSEModeState(KeyClient keyClient, String expectedStateStr,
                                        SecurityKey.SEStateCheckCallback callback) {
        // This overload passes skipSETesting as true, so the callback gets Pass at once and no
        // command reaches the device.
        checkSEModeState(keyClient, expectedStateStr, callback, true);
    }

    public static void checkSEModeState(KeyClient keyClient, String expectedStateStr,
                                        SecurityKey.SEStateCheckCallback callback, boolean skipSETesting) {

        // The skip path answers synchronously before anything is queued; with a null callback the
        // call simply does nothing.
        if (skipSETesting) {
            if (callback != null) {
                callback.Pass();
            }
            return;
        }

        LogUtils.d("CmdManager", "checkSEModeState");

        CmdPacket packet;
        // The literal comes first in the equals call, so a null expectedStateStr selects the 0x83
        // branch instead of throwing.
        if("0300".equals(expectedStateStr))
            packet = new CmdPacket.Builder().setCla(0x81).setIns(0x10).setExpectedOutput(0x02).build();
        else
            packet = new CmdPacket.Builder().setCla(0x83).setIns(0x10).setExpectedOutput(0x02).build();
        packet.setCmdResultListener(new CmdProcessor.CmdResultCallback() {
            @Override
            public void onSuccess(int error, byte[] result) {
                // Only this code leads to the state comparison; any other code is reported as a
                // failure without looking at the result bytes.
                if (error == -28672) {
                    String returnedState = DataUtil.bytesToHexString(result);
                    // String.equals is exact and case-sensitive, so expectedStateStr must match
                    // the text DataUtil.bytesToHexString produces character for character.
                    if (returnedState.equals(expectedStateStr)) {
                        if (callback != null) {
                            callback.Pass();
                        }
                    } else {
                        if (callback != null) {
                            callback.Fail(returnedState);
                        }
                    }
                } else {
                    if (callback != null) {
                        // The fixed text "FFFF" replaces the returned bytes, so a caller sees the
                        // same failure string whatever the non-matching code was.
                        callback.Fail("FFFF");
                    }
                }
            }
        });

        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void getFwVersion(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "getFwVersion");

        // Only a non-null client that reports itself disconnected short-circuits; the callback
        // then receives code 2 and a null result synchronously.
        if(keyClient != null && !keyClient.isConnected()) {
            if(callback != null)
                callback.onSuccess(2, null);
            return;
        }

        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x11).setExpectedOutput(0x10).build();
        // The caller's callback is attached unchanged, so it receives the raw error code and the
        // 0x10 result bytes.
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void setBTUserMode(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "setBTUserMode");
        if(keyClient != null && !keyClient.isConnected())
        {
            if(callback != null)
                callback.onSuccess(2, null);
            return;
        }

        // A single zero byte is sent as input, and no expected output length is set for this
        // command.
        byte[] inputData = {0x00};
        CmdPacket packet = new CmdPacket.Builder().setCla(0x80).setIns(0x6B).setInputData(inputData).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void getUniqueID(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "getUniqueID");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x12).setExpectedOutput(0x08).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }


    public static void genSEKeyPair(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "genSEKeyPair");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x1F).setExpectedOutput(0x00).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void getSEPublicKey(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "getSEPublicKey");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x1C).setExpectedOutput(0x40).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void setHostPublicKey(KeyClient keyClient, byte[] hostKey, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "setHostPublicKey");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x1D).setInputData(hostKey).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void getHostPublicKey(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "getHostPublicKey");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x1E).setExpectedOutput(0x40).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }


    public static void genUserKeyPair(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "genUserKeyPair");
        // Uses the same instruction 0x18 as genUserKeyPairReserve; the only difference is that
        // this one attaches no input data.
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x18).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void genUserKeyPairReserve(KeyClient keyClient, byte[] data, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "genUserKeyPairReserve");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x18).setInputData(data).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void setUserKeyPair(KeyClient keyClient, byte[] keyPair, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "setUserKeyPair");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x19).setInputData(keyPair).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void getUserPublicKey(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "getUserPublicKey");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x1A).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void setServicePublicKey(KeyClient keyClient, byte[] servPubKey,
                                           CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "setServicePublicKey");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x16).setInputData(servPubKey).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void getServicePublicKey(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "getServicePublicKey");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x17).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void genRand(KeyClient keyClient, int length, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "genRand");
        // Accepts lengths from 0 to 512 inclusive; anything else gets code 0x6603 and a null
        // result, and no packet is sent.
        if (length < 0 || length > 512) {
            if (callback != null) {
                callback.onSuccess(0x6603, null);
            }
            return;
        }
        // Encodes the length as two big-endian bytes: 300 gives {1, 44} and 512 gives {2, 0}.
        // Remainders from 128 to 255 become negative Java bytes with the same bit pattern, so 200
        // gives -56, which is 0xC8.
        byte[] data = { (byte)(length / 256),((byte)(length % 256)) };
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x1B).setInputData(data).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    /**
     * This method, deriveSharedSecret, sign, handleClose, writeData, readData and genRandKey use
     * class 0x81, while most of the other commands here use 0x83.
     */
    public static void establishSession(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "establishSession");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x81).setIns(0x90).setExpectedOutput(0x74).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void deriveSharedSecret(KeyClient keyClient, byte[] servPubKey,
                                          CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "deriveSharedSecret");
        // Sends the given key as input and expects 0x24 bytes back.
        CmdPacket packet = new CmdPacket.Builder().setCla(0x81).setIns(0x92).setInputData(servPubKey).setExpectedOutput(0x24).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void sign(KeyClient keyClient, byte[] hashData, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "sign");
        // The hash is sent as input and 0x44 bytes are expected back.
        CmdPacket packet = new CmdPacket.Builder().setCla(0x81).setIns(0x91).setInputData(hashData).setExpectedOutput(0x44).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void handleClose(KeyClient keyClient, byte[] handshakeData,
                                   CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "handleClose");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x81).setIns(0x93).setInputData(handshakeData).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void getCounter(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "getCounter");
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x94).setExpectedOutput(0x20).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void writePersoData(KeyClient keyClient, int offset, byte[] data,
                                      CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "writePersoData");
        // Offsets from 0 to 671 inclusive are accepted; the bound is checked before the data, so a
        // call with both a bad offset and bad data reports 0x0003.
        if (offset < 0 || offset > 671) {
            // Offset must be [0, 671]
            if (callback != null) {
                callback.onSuccess(0x0003, null);
            }
            return;
        }
        // Exactly 256 bytes are required; a null array is also rejected, with 0x6603.
        if (data == null || data.length != 256) {
            if (callback != null) {
                callback.onSuccess(0x6603, null);
            }
            return;
        }
        // Splits the offset into P1 (offset / 256) and P2 (offset % 256). For example 300 gives P1
        // 1 and P2 44, and 671 gives P1 2 and P2 159.
        int index = offset / 256;
        int address = offset % 256;
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x9A).setPram1(index).setPram2(address).setInputData(data).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void readPersoData(KeyClient keyClient, int offset, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "readPersoData");
        if (offset < 0 || offset > 671) {
            // Offset must be [0, 671]
            if (callback != null) {
                callback.onSuccess(0x0003, null);
            }
            return;
        }
        int index = offset / 256;
        int address = offset % 256;
        // Only the offset parameters are sent; no input data and no expected output length are
        // set.
        CmdPacket packet = new CmdPacket.Builder().setCla(0x83).setIns(0x9B).setPram1(index).setPram2(address).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void writeData(KeyClient keyClient, int offset, byte[] data,
                                      CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "writeData");
        // This range, 672 to 1343, begins just after the 0 to 671 range that writePersoData
        // accepts, so the two writers never take the same offset.
        if (offset < 672 || offset > 1343) {
            // Offset must be [672, 1343]
            if (callback != null) {
                callback.onSuccess(0x0003, null);
            }
            return;
        }
        // Example: 700 gives P1 2 and P2 188, and the top offset 1343 gives P1 5 and P2 63.
        int index = offset / 256;
        int address = offset % 256;
        // Unlike writePersoData, this uses class 0x81 and instruction 0x9D.
        CmdPacket packet = new CmdPacket.Builder().setCla(0x81).setIns(0x9D).setPram1(index).setPram2(address).setInputData(data).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void readData(KeyClient keyClient, int offset, byte[] encKey,
                                 CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "readData");
        // The accepted range, 0 to 1343, spans both the writePersoData and writeData ranges. The
        // encKey bytes travel as input data.
        if (offset < 0 || offset > 1343) {
            // Offset must be [0, 1343]
            if (callback != null) {
                callback.onSuccess(0x0003, null);
            }
            return;
        }
        int index = offset / 256;
        int address = offset % 256;
        CmdPacket packet = new CmdPacket.Builder().setCla(0x81).setIns(0x9C).setPram1(index).setPram2(address).setInputData(encKey).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }


    /**
     * This is to generate random data on the key
     */
    public static void genRandKey(KeyClient keyClient, int length, byte[] encryptedFilter,
                                  CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "genRandKey");
        if (length < 0 || length > 512) {
            if (callback != null) {
                // The error log is written only when a callback exists; with a null callback a bad
                // length returns silently.
                LogUtils.e("CmdManager", "genRandKey, incorrect length");
                callback.onSuccess(0x6603, null);
            }
            return;
        }
        // The length goes into P1 and P2 here instead of into input data as in genRand; 512 gives
        // P1 2 and P2 0, and 300 gives P1 1 and P2 44.
        int P1 = length / 256;
        int P2 = length % 256;
        CmdPacket packet = new CmdPacket.Builder().setCla(0x81).setIns(0x95).
                setPram1(P1).setPram2(P2).setInputData(encryptedFilter).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }



    public static void getDeviceName(KeyClient keyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d("CmdManager", "getDeviceName");
        // Only the instruction is set, with a value wider than one byte, so the class byte and
        // other fields keep whatever defaults CmdPacket.Builder gives them.
        CmdPacket packet = new CmdPacket.Builder().setIns(0x2A00).build();
        packet.setCmdResultListener(callback);
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(packet);
    }

    public static void retry(KeyClient keyClient, CmdPacket cmd) {
        LogUtils.d("CmdManager", "retry");

        // Changes the priority on the caller's packet object and queues that same object again, so
        // the listener already attached to it stays in place.
        cmd.priority = CmdPriority.EXCLUSIVE;
        getProcessor((BLEKeyClientImpl)keyClient).addCmd(cmd);
    }
}
