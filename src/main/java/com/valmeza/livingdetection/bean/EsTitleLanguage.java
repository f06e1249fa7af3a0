package com.valmeza.livingdetection.bean;

/**
 * Language of the liveness screen titles. EN falls back to the device default locale.
 */
public enum EsTitleLanguage {
    CN,
    JP,
    KR,
    EN
}
