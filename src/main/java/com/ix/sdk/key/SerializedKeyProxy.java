/*
 * Holds the type, names, URL, BLE address and SE user key that describe a key. The values are set
 * once through the nested Builder and read back through getters. build() copies them into a new
 * instance, so later setter calls on the same Builder do not change an object that is already
 * built. toHexString writes the whole object with Java object serialization and turns the bytes
 * into a hex string, so the description can be stored as text.
 */
package com.ix.sdk.key;

import com.ix.sdk.key.interfaces.KeyProxy;
import com.ix.sdk.util.DataUtil;
import com.ix.sdk.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * SerializedKeyProxy can be serialized to a hex string, so the key information can be saved and restored.
 */

public class SerializedKeyProxy implements KeyProxy.SerializedKeyProxy {

    /**
     * Fixed serialization version id; changing it stops hex strings written earlier from
     * deserializing into this class.
     */
    private static final long serialVersionUID = 6989153532331907291L;
    private KeyProxy.Type type;
    private String name;
    private String url;
    private String keyName;
    private String keyBleAddress;
    private String keySEUserKey;

    /**
     * Private, so instances come only from Builder.build(); any field left unset on the builder
     * stays null here.
     */
    private SerializedKeyProxy(SerializedKeyProxy.Builder builder) {
        type = builder.type;
        name = builder.name;
        url = builder.url;
        keyName = builder.keyName;
        keyBleAddress = builder.keyBleAddress;
        keySEUserKey = builder.keySEUserKey;
    }

    public KeyProxy.Type getType() {
        return type;
    }

    public String getURL() {
        return url;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyBleAddress() {
        return keyBleAddress;
    }

    public String getKeySEUserKey() {
        return keySEUserKey;
    }

    @Override
    public String toHexString() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
        } catch (Exception e) {
            LogUtils.e("SerializedKeyProxy", "SerializedKeyProxy toHexString exception: " + e.toString());
            return null;
        }
        // Converts the complete serialization stream, stream header included, to text through
        // DataUtil.
        return DataUtil.bytesToHexString(bos.toByteArray());
    }

    /**
     * Setters return the builder itself so calls chain; none checks its argument, so null is
     * accepted and a repeated call overwrites the earlier value.
     */
    public static class Builder {
        private KeyProxy.Type type;
        private String name;
        private String url;
        private String keyName;
        private String keyBleAddress;
        private String keySEUserKey;

        public Builder setType(KeyProxy.Type type) {
            this.type = type;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setURL(String url) {
            this.url = url;
            return this;
        }

        public Builder setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        public Builder setKeyBleAddress(String keyBleAddress) {
            this.keyBleAddress = keyBleAddress;
            return this;
        }

        public Builder setKeySEUserKey(String keySEUserKey) {
            this.keySEUserKey = keySEUserKey;
            return this;
        }

        public SerializedKeyProxy build() {
            return new SerializedKeyProxy(this);
        }
    }


}
