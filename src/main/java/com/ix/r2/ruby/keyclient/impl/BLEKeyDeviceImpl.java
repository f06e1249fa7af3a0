/*
 * Wraps a scanned Bluetooth device and a name as a KeyDevice whose identity is the device's MAC
 * address.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.bluetooth.BluetoothDevice;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;

/**
 * A key card found by a BLE scan. The key is the device's MAC address.
 */
public class BLEKeyDeviceImpl implements KeyClient.KeyDevice {
    private final String name;
    private final BluetoothDevice device;

    public BLEKeyDeviceImpl(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
    }

    /**
     * Comes from the wrapped device, so two scans of one card give the same key.
     */
    @Override
    public String getKey() {
        return device.getAddress();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getDeviceObject() {
        return device;
    }

    /**
     * Equality and hashCode use only the MAC address, so the same card found twice under different
     * names counts once in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BLEKeyDeviceImpl)) {
            return false;
        }
        return getKey().equals(((BLEKeyDeviceImpl) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
