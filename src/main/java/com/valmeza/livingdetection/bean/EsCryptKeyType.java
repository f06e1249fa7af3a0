package com.valmeza.livingdetection.bean;

/**
 * Key type the native layer uses to protect the init and verify messages.
 */
public enum EsCryptKeyType {
    DEFAULT
}
