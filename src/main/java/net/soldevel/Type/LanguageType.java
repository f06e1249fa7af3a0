/*
 * Pairs each supported language with a stored integer code and its Locale. newInstance maps a code
 * back to its language, e.g. 4 gives vi, and any unknown code falls back to zhCN, so codes must
 * stay unique.
 */
package net.soldevel.Type;

import java.util.Locale;

public enum LanguageType {
    zhCN(0, Locale.CHINA),
    zhTW(1, Locale.TAIWAN),
    en(2, Locale.ENGLISH),
    th(3, new Locale("th", "rTH")),
    vi(4, new Locale("vi", "rVN")),
    kn(5, new Locale("kn", "rIN")),
    hi(6, new Locale("hi", "rIN")),
    ;

    private Locale mLocale;
    private int mCode;

    LanguageType(int code, Locale locale) {
        mCode = code;
        mLocale = locale;
    }

    public static LanguageType newInstance(int code) {
        for (LanguageType type : LanguageType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }

        return zhCN;
    }

    public int getCode() {
        return mCode;
    }

    public Locale getLocale() {
        return mLocale;
    }
}
