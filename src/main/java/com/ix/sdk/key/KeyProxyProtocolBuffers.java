/*
 * Serialises and parses KeyCipherMetadata in the protobuf wire format by hand, using protobuf's
 * CodedOutputStream and CodedInputStream rather than generated message classes. Callers fill a
 * Builder and call build() to get an immutable message, toByteArray turns it into bytes in two
 * passes (measure, then write), and parseFrom reads bytes tag by tag back into a Builder. The
 * field numbers shared by both directions are what keeps them compatible with each other and with
 * any peer using the same schema.
 */
package com.ix.sdk.key;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * Protocol buffer messages of the key proxy, in the protobuf wire format:
 *
 * <pre>
 * message KeyCipherMetadata {
 *   string receiver_public_key = 1;
 *   string ephemeral_public_key = 2;
 *   bytes encrypted_content_key = 3;
 *   bytes encrypt_IV = 4;
 * }
 * </pre>
 */
public final class KeyProxyProtocolBuffers {

    private KeyProxyProtocolBuffers() {
    }

    /**
     * Immutable; its fields are never null because the Builder starts from "" and ByteString.EMPTY
     * and its setters reject null.
     */
    public static final class KeyCipherMetadata {
        /**
         * These numbers must match the schema in the class comment; changing one breaks reading of
         * bytes written with the old number.
         */
        private static final int RECEIVER_PUBLIC_KEY_FIELD_NUMBER = 1;
        private static final int EPHEMERAL_PUBLIC_KEY_FIELD_NUMBER = 2;
        private static final int ENCRYPTED_CONTENT_KEY_FIELD_NUMBER = 3;
        private static final int ENCRYPT_IV_FIELD_NUMBER = 4;

        private final String receiverPublicKey;
        private final String ephemeralPublicKey;
        private final ByteString encryptedContentKey;
        private final ByteString encryptIV;

        /**
         * Only references are copied, and String and ByteString are immutable, so later Builder
         * changes do not alter this instance.
         */
        private KeyCipherMetadata(Builder builder) {
            receiverPublicKey = builder.receiverPublicKey;
            ephemeralPublicKey = builder.ephemeralPublicKey;
            encryptedContentKey = builder.encryptedContentKey;
            encryptIV = builder.encryptIV;
        }

        public String getReceiverPublicKey() {
            return receiverPublicKey;
        }

        public String getEphemeralPublicKey() {
            return ephemeralPublicKey;
        }

        public ByteString getEncryptedContentKey() {
            return encryptedContentKey;
        }

        public ByteString getEncryptIV() {
            return encryptIV;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Fields holding their default (empty) value are not written, as in proto3.
         */
        public byte[] toByteArray() {
            // The first pass sums exact sizes: each compute call counts the tag, the length varint
            // and the payload, e.g. receiverPublicKey "abc" gives 1 + 1 + 3 = 5 bytes.
            int size = 0;
            if (!receiverPublicKey.isEmpty()) {
                size += CodedOutputStream.computeStringSize(RECEIVER_PUBLIC_KEY_FIELD_NUMBER, receiverPublicKey);
            }
            if (!ephemeralPublicKey.isEmpty()) {
                size += CodedOutputStream.computeStringSize(EPHEMERAL_PUBLIC_KEY_FIELD_NUMBER, ephemeralPublicKey);
            }
            if (!encryptedContentKey.isEmpty()) {
                size += CodedOutputStream.computeBytesSize(ENCRYPTED_CONTENT_KEY_FIELD_NUMBER, encryptedContentKey);
            }
            if (!encryptIV.isEmpty()) {
                size += CodedOutputStream.computeBytesSize(ENCRYPT_IV_FIELD_NUMBER, encryptIV);
            }
            // The array is exactly as long as the first pass computed, so nothing is reallocated.
            byte[] result = new byte[size];
            CodedOutputStream output = CodedOutputStream.newInstance(result);
            try {
                // The writes must use the same conditions as the size pass above; a mismatch
                // either overruns the array or leaves unwritten bytes.
                if (!receiverPublicKey.isEmpty()) {
                    output.writeString(RECEIVER_PUBLIC_KEY_FIELD_NUMBER, receiverPublicKey);
                }
                if (!ephemeralPublicKey.isEmpty()) {
                    output.writeString(EPHEMERAL_PUBLIC_KEY_FIELD_NUMBER, ephemeralPublicKey);
                }
                if (!encryptedContentKey.isEmpty()) {
                    output.writeBytes(ENCRYPTED_CONTENT_KEY_FIELD_NUMBER, encryptedContentKey);
                }
                if (!encryptIV.isEmpty()) {
                    output.writeBytes(ENCRYPT_IV_FIELD_NUMBER, encryptIV);
                }
                // Fails if fewer bytes were written than the first pass computed.
                output.checkNoSpaceLeft();
            } catch (IOException e) {
                // An array-backed stream only raises IOException when it runs out of space; it is
                // rethrown unchecked because the method declares no exception.
                throw new IllegalStateException("Serializing to a byte array threw an IOException", e);
            }
            return result;
        }

        /**
         * Unknown fields are skipped; a malformed message throws.
         */
        public static KeyCipherMetadata parseFrom(byte[] data) throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            CodedInputStream input = CodedInputStream.newInstance(data);
            try {
                boolean done = false;
                while (!done) {
                    // A tag is the field number shifted left by 3, ORed with the wire type, so
                    // 0x12 (18) >>> 3 gives field 2; readTag returns 0 once the input is
                    // exhausted.
                    int tag = input.readTag();
                    switch (tag >>> 3) {
                        // Field number 0 is only seen at end of input, since readTag rejects a
                        // real zero tag as invalid.
                        case 0:
                            done = true;
                            break;
                        case RECEIVER_PUBLIC_KEY_FIELD_NUMBER:
                            // A repeated occurrence of a field replaces the earlier value, since
                            // the setters overwrite; invalid UTF-8 throws.
                            builder.setReceiverPublicKey(input.readStringRequireUtf8());
                            break;
                        case EPHEMERAL_PUBLIC_KEY_FIELD_NUMBER:
                            builder.setEphemeralPublicKey(input.readStringRequireUtf8());
                            break;
                        case ENCRYPTED_CONTENT_KEY_FIELD_NUMBER:
                            builder.setEncryptedContentKey(input.readBytes());
                            break;
                        case ENCRYPT_IV_FIELD_NUMBER:
                            builder.setEncryptIV(input.readBytes());
                            break;
                        default:
                            // skipField returns false on an end-group tag, which stops parsing;
                            // other unknown fields are skipped according to their wire type.
                            if (!input.skipField(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Caught first and rethrown as is, because it is itself an IOException and would
                // otherwise be wrapped again below.
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            // Fields absent from the data keep the Builder defaults, so an empty array yields a
            // message with all fields empty.
            return builder.build();
        }

        /**
         * Mutable and unsynchronised; build() can be called more than once, each call taking a
         * snapshot of the current values.
         */
        public static final class Builder {
            private String receiverPublicKey = "";
            private String ephemeralPublicKey = "";
            private ByteString encryptedContentKey = ByteString.EMPTY;
            private ByteString encryptIV = ByteString.EMPTY;

            private Builder() {
            }

            public Builder setReceiverPublicKey(String value) {
                // Rejecting null keeps the isEmpty checks in toByteArray from ever meeting a null
                // field.
                if (value == null) {
                    throw new NullPointerException();
                }
                receiverPublicKey = value;
                return this;
            }

            public Builder setEphemeralPublicKey(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ephemeralPublicKey = value;
                return this;
            }

            public Builder setEncryptedContentKey(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                encryptedContentKey = value;
                return this;
            }

            public Builder setEncryptIV(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                encryptIV = value;
                return this;
            }

            public KeyCipherMetadata build() {
                return new KeyCipherMetadata(this);
            }
        }
    }
}
