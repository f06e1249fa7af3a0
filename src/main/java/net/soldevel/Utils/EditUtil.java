package net.soldevel.Utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formatting and text clean-up for input fields and request parameters. Grouped formats
 * use "," for thousands and "." for decimals whatever the locale, because callers strip the ","
 * again before parsing.
 */
public class EditUtil {

    /**
     * Grouped integer, rounded half up. For example, 1234.5 gives "1,235".
     */
    public static String integerFormat(int number) {
        return format(new BigDecimal(number), 0, RoundingMode.HALF_UP, true);
    }

    public static String integerFormat(float number) {
        return format(new BigDecimal(Float.toString(number)), 0, RoundingMode.HALF_UP, true);
    }

    public static String integerFormat(double number) {
        return format(BigDecimal.valueOf(number), 0, RoundingMode.HALF_UP, true);
    }

    /**
     * Text that is not a number is returned unchanged.
     */
    public static String integerFormat(String number) {
        BigDecimal value = toBigDecimal(number);
        return value == null ? number : format(value, 0, RoundingMode.HALF_UP, true);
    }

    /**
     * Plain integer, rounded down, for a quantity field. For example, 12.9 gives "12".
     */
    public static String floorFormat(float number) {
        return format(new BigDecimal(Float.toString(number)), 0, RoundingMode.FLOOR, false);
    }

    /**
     * Grouped, cut (not rounded) to the wallet's decimal places, without trailing zeros. For
     * example, 1234.567 for Main (2 places) gives "1,234.56" and 1200.0 gives "1,200".
     */
    public static String decimalFormat(double number, WalletUtil.WalletType walletType) {
        return format(BigDecimal.valueOf(number), walletType.getScale(), RoundingMode.DOWN, true);
    }

    public static String decimalFormat(float number, WalletUtil.WalletType walletType) {
        return format(new BigDecimal(Float.toString(number)), walletType.getScale(), RoundingMode.DOWN, true);
    }

    /**
     * Text that is not a number is returned unchanged.
     */
    public static String decimalFormat(String number, WalletUtil.WalletType walletType) {
        BigDecimal value = toBigDecimal(number);
        return value == null ? number : format(value, walletType.getScale(), RoundingMode.DOWN, true);
    }

    /**
     * Plain number (no grouping) rounded half up to the wallet's decimal places, without trailing
     * zeros, so it can go back into an amount field. For example, "1.2345675" for USDT gives
     * "1.234568".
     */
    public static String decimalRoundedNumberFormat(String number, WalletUtil.WalletType walletType) {
        BigDecimal value = toBigDecimal(number);
        return value == null ? number : format(value, walletType.getScale(), RoundingMode.HALF_UP, false);
    }

    /**
     * QR-code payment amounts may be typed with the USDT number of places, so they are shown with
     * up to that many.
     */
    public static String qrCodePaymentQuantityFormat(String number) {
        return decimalFormat(number, WalletUtil.WalletType.USDT);
    }

    /**
     * Drops every whitespace character. Null gives "".
     */
    public static String getNoBlankText(String text) {
        return text == null ? "" : text.replaceAll("\\s", "");
    }

    /**
     * Drops one leading "0" of a phone number. For example, "0912345678" gives "912345678".
     */
    public static String removeFirstZero(String text) {
        return text != null && text.startsWith("0") ? text.substring(1) : text;
    }

    /**
     * Drops one trailing target. For example, "a=1&b=2&" with "&" gives "a=1&b=2".
     */
    public static String removeEndTargetChar(String text, String target) {
        return text != null && !TextUtils.isEmpty(target) && text.endsWith(target)
                ? text.substring(0, text.length() - target.length()) : text;
    }

    /**
     * Whitespace typed or pasted into the field is dropped.
     */
    public static InputFilter[] filterBlank() {
        return new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            String text = source.subSequence(start, end).toString();
            String noBlankText = getNoBlankText(text);
            return noBlankText.equals(text) ? null : noBlankText;
        }};
    }

    /**
     * Refuses an edit that would leave more than places digits after the decimal point.
     */
    public static InputFilter createLimitPlacesInputFilter(int places) {
        return (source, start, end, dest, dstart, dend) -> {
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            int pointIndex = result.indexOf('.');
            if (pointIndex >= 0 && result.length() - pointIndex - 1 > places) {
                return dest.subSequence(dstart, dend);
            }
            return null;
        };
    }

    private static BigDecimal toBigDecimal(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            return new BigDecimal(number.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String format(BigDecimal value, int scale, RoundingMode roundingMode, boolean grouping) {
        StringBuilder pattern = new StringBuilder(grouping ? "#,##0" : "0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('#');
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setRoundingMode(roundingMode);
        return decimalFormat.format(value.setScale(scale, roundingMode));
    }
}
