/*
 * Lazily creates and caches one BLE key client per type in static fields, so repeated calls for
 * the same type return the same instance; it also reports whether a fixed properties file is
 * present in the public Downloads directory.
 */
package com.ix.r2.ruby.keyclient;

import android.os.Environment;

import com.ix.r2.ruby.keyclient.impl.BLEKeyClientImpl;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * KeyClient (BLE) 매니저
 */
public class KeyClientManager {
    private static KeyClient originKeyClient = null;
    private static KeyClient spareKeyClient = null;

    public static final int TYPE_ORIGIN_KEY_CLIENT = 1;
    public static final int TYPE_SPARE_KEY_CLIENT = 2;

    public static KeyClient getKeyClientInstance() {
        if (originKeyClient == null) {
            originKeyClient = new BLEKeyClientImpl(TYPE_ORIGIN_KEY_CLIENT);
        }
        return originKeyClient;
    }

    /**
     * Only TYPE_ORIGIN_KEY_CLIENT selects the origin client, which is shared with the no-argument
     * overload; any other value, such as 0 or 3, returns the spare client.
     */
    public static KeyClient getKeyClientInstance(int type) {
        if (type == TYPE_ORIGIN_KEY_CLIENT) {
            if (originKeyClient == null) {
                originKeyClient = new BLEKeyClientImpl(TYPE_ORIGIN_KEY_CLIENT);
            }
            return originKeyClient;
        }
        else {
            if (spareKeyClient == null) {
                spareKeyClient = new BLEKeyClientImpl(TYPE_SPARE_KEY_CLIENT);
            }
            return spareKeyClient;
        }
    }

    public static boolean isLocalKeyClientUsed() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);


        // Opening the file is the whole test, and its contents are never read; FileInputStream
        // reports both a missing file and one it may not open as FileNotFoundException, which
        // gives false.
        try {
            new FileInputStream(file.getAbsolutePath() + File.separator
                    + "casper_debug_cw.properties").close();

        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            // opened successfully; a failure to close does not change the result
        }
        return true;
    }
}
