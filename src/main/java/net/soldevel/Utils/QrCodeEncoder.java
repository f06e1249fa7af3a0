/*
 * Turns a string into a black-and-white Android Bitmap using ZXing's MultiFormatWriter.
 * encodeAsBitmap first asks guessAppropriateEncoding whether a character-set hint is needed. It
 * then encodes the text to a BitMatrix and copies each module, row by row, into an ARGB pixel
 * array that fills a new bitmap.
 */
package net.soldevel.Utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * QrCodeEncoder - QR code 生產器
 */
public final class QrCodeEncoder {

    /**
     * Both colours are fully opaque ARGB values (alpha 0xFF), so set modules draw as black and
     * unset modules as white, with no transparency.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * 文字轉成圖片
     */
    public static Bitmap encodeAsBitmap(String content, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        Hashtable<EncodeHintType, String> hints = null;
        String encoding = guessAppropriateEncoding(content);
        // The hints stay null when every character is 0xFF or below, so the writer then falls back
        // to its own default character set.
        if (encoding != null) {
            hints = new Hashtable<EncodeHintType, String>(2);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = writer.encode(content, format, desiredWidth,
                desiredHeight, hints);
        // The size is read back from the matrix rather than taken from desiredWidth and
        // desiredHeight, because the writer may return a matrix of a different size.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row-major: with width 200, module (5, 3) lands at index 3 * 200 +
            // 5 = 605.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF and otherwise null. For example, "abc"
     * gives null, while any CJK character gives "UTF-8".
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

}
