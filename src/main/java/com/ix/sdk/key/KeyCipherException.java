/*
 * Checked exception for key cipher failures; it carries either one of the code strings below as
 * its message or a wrapped cause.
 */
package com.ix.sdk.key;

/**
 *
 * KeyCipher Exception
 *
 */
public class KeyCipherException extends Exception {

	private static final long serialVersionUID = 2613239462255656620L;
  
	static public final String INVALID_KEY_CIPHER_METADATA = "INVALID_KEY_CIPHER_METADATA";
	static public final String KEY_CIPHER_METADATA_DECRYPT = "KEY_CIPHER_METADATA_DECRYPT";
	static public final String INVALID_KEY_PROXY = "INVALID_KEY_PROXY";
	static public final String INVALID_PARAMETER = "INVALID_PARAMETER";
	static public final String INVALID_RECEIVER = "INVALID_RECEIVER";
	
	public KeyCipherException(String msg){
		super(msg);
	}
	
	/**
	 * The wrapped exception becomes the cause, and its toString becomes this message.
	 */
	public KeyCipherException(Exception e){
		super(e);
	}
}
