package net.soldevel.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.soldevel.MainApplication;
import net.soldevel.presenter.Callback.GenericCallback;

/**
 * Static converters between bytes, hex, base64, bitmaps, drawables, JSON and screen units.
 * Decoders return null on failure instead of throwing.
 */
public class ConvertUtil {

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex, two characters per byte.
     */
    public static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_CHARS[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_CHARS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Reverses toHexString; either case is accepted.
     */
    public static byte[] toByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The bodies are double-brace (anonymous) HashMap subclasses, which Gson writes as null, so
     * they are copied into a plain HashMap first.
     */
    public static String toJson(Map<String, String> map) {
        return new Gson().toJson(new HashMap<>(map));
    }

    /**
     * Decodes plain base64 image data (no "data:...;base64," prefix).
     */
    public static Bitmap toBitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Logger.exception(e);
            return null;
        }
    }

    public static Bitmap toBitmap(Uri uri) {
        InputStream is = null;
        try {
            is = MainApplication.getAppContext().getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Logger.exception(e);
            return null;
        } finally {
            FileUtil.close(is);
        }
    }

    /**
     * JPEG bytes at full quality.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Reads the whole content of the uri and reports it on the calling thread.
     */
    public static void toBytes(Uri uri, GenericCallback<byte[]> callback) {
        InputStream is = null;
        byte[] bytes;
        try {
            is = MainApplication.getAppContext().getContentResolver().openInputStream(uri);
            if (is == null) {
                throw new IOException("no stream for " + uri);
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            bytes = outputStream.toByteArray();
        } catch (Exception e) {
            Logger.exception(e);
            callback.onFailure();
            return;
        } finally {
            FileUtil.close(is);
        }
        callback.onSuccess(bytes);
    }

    /**
     * Plain base64 (no line breaks) of the JPEG bytes, reported on the calling thread. A null
     * bitmap reports a failure.
     */
    public static void toImageBase64(Bitmap bitmap, GenericCallback<String> callback) {
        if (bitmap == null) {
            callback.onFailure();
            return;
        }
        callback.onSuccess(Base64.encodeToString(toBytes(bitmap), Base64.NO_WRAP));
    }

    public static Drawable toDrawable(Bitmap bitmap) {
        return new BitmapDrawable(MainApplication.getAppContext().getResources(), bitmap);
    }

    /**
     * dp to pixels on this screen.
     */
    public static float dpToPixel(float dp) {
        return dp * MainApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    /**
     * dp to whole pixels on this screen.
     */
    public static int toDIP(int dp) {
        return Math.round(dpToPixel(dp));
    }
}
