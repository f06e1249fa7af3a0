/*
 * 33 and 65 match one prefix byte plus one or two 32-byte coordinates.
 */
package com.ix.sdk.util;

/**
 * Key lengths in bytes.
 */
public class Constants {
    public static final int COMPRESSED_PUBLIC_KEY_LENGTH = 33;
    public static final int UNCOMPRESSED_PUBLIC_KEY_LENGTH = 65;
    public static final int PRIVATE_KEY_LENGTH = 32;
    public static final int SE_PUBLIC_KEY_LENGTH = 64;
}
