/*
 * Helpers for local files and for content uris; failures are logged through Logger rather than
 * thrown, and every stream is closed through close() in a finally block. The local-path helpers
 * delete, list, read and append files. The uri helpers ask the application's ContentResolver for
 * size, MIME type and display name, and fall back to the content's file descriptor, the uri's last
 * path segment or MimeTypeMap. getMediaType and getExtension both rest on getNameExtension and use
 * the other source as their fallback. saveStringToFile is synchronized on the class, so two of its
 * calls never write at the same time.
 */
package net.soldevel.Utils;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.soldevel.MainApplication;

/**
 * Static file helpers for local paths and content uris.
 */
public class FileUtil {

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        // Null is allowed so a finally block can close a stream that was never opened, as when the
        // FileOutputStream constructor throws in saveStringToFile and os stays null.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // A close failure is only logged, so a finally block using this never replaces an
            // earlier exception or return value.
            Logger.exception(e);
        }
    }

    public static void deleteFile(String path) {
        // A null or empty path does nothing.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        // A missing file is not an error; only an existing file that refuses deletion is logged.
        if (file.exists() && !file.delete()) {
            Logger.e("FileUtil", "cannot delete " + path);
        }
    }

    /**
     * The plain files in the folder; empty when the folder does not exist.
     */
    public static List<File> getFileList(String folderPath) {
        List<File> files = new ArrayList<>();
        // listFiles gives null when the path is not a readable directory, which leaves the list
        // empty.
        File[] entries = new File(folderPath).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                // Subfolders are skipped and not searched.
                if (entry.isFile()) {
                    files.add(entry);
                }
            }
        }
        return files;
    }

    /**
     * The file's name without its extension.
     */
    public static String getFileName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole: ".nomedia" stays ".nomedia",
        // while "a.tar.gz" becomes "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Appends the content (UTF-8) to folderPath/fileName, creating the folder when needed, then
     * runs afterSave (may be null) when the write succeeded.
     */
    public static synchronized void saveStringToFile(String folderPath, String fileName, String content, Runnable afterSave) {
        File folder = new File(folderPath);
        // An existing folder is used as is; mkdirs also creates missing parent folders.
        if (!folder.exists() && !folder.mkdirs()) {
            Logger.e("FileUtil", "cannot create " + folderPath);
            return;
        }
        OutputStream os = null;
        try {
            // true opens in append mode, so repeated calls add to the end of the file instead of
            // replacing it.
            os = new FileOutputStream(new File(folder, fileName), true);
            os.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.exception(e);
            // Returning here skips afterSave; the finally still closes the stream.
            return;
        } finally {
            close(os);
        }
        // Runs on the caller's thread while the class lock is still held.
        if (afterSave != null) {
            afterSave.run();
        }
    }

    /**
     * The whole file's bytes, or an empty array when it cannot be read.
     */
    public static byte[] toBytesContent(String path) {
        File file = new File(path);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // The buffer is sized from the file's length when it is opened.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            // read may return fewer bytes than asked for, so it loops until the buffer is full or
            // the stream ends.
            while (offset < bytes.length && (read = is.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            // If the file shrank, say length 10 but only 6 bytes read, a 6-byte copy is returned.
            return offset == bytes.length ? bytes : Arrays.copyOf(bytes, offset);
        } catch (IOException e) {
            Logger.exception(e);
            return new byte[0];
        } finally {
            close(is);
        }
    }

    /**
     * Size in bytes of the uri's content, or -1 when unknown.
     */
    public static long getFileSize(Uri uri) {
        ContentResolver resolver = MainApplication.getAppContext().getContentResolver();
        // First source: the provider's size column; a null value counts as unknown and falls
        // through to the descriptor.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Logger.exception(e);
        }
        // Second source: open the content and take the descriptor's length, which can itself be
        // AssetFileDescriptor.UNKNOWN_LENGTH (-1).
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            if (descriptor != null) {
                return descriptor.getLength();
            }
        } catch (Exception e) {
            Logger.exception(e);
        }
        return -1;
    }

    /**
     * The MIME type of the uri's content (e.g. "video/mp4"), or null when unknown.
     */
    public static String getMediaType(Uri uri) {
        // The provider's own type wins; the name's extension is only looked up when the provider
        // reports none.
        String mediaType = MainApplication.getAppContext().getContentResolver().getType(uri);
        if (mediaType == null) {
            String extension = getNameExtension(uri);
            if (extension != null) {
                // MimeTypeMap gives null for an unknown extension, so the result can still be
                // null.
                mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return mediaType;
    }

    /**
     * The file extension without the dot (e.g. "jpg", "png", "mp4"), from the content's name or,
     * failing that, its MIME type; null when unknown.
     */
    public static String getExtension(Uri uri) {
        // Name first, then type: the reverse order of getMediaType.
        String extension = getNameExtension(uri);
        if (extension == null) {
            String mediaType = MainApplication.getAppContext().getContentResolver().getType(uri);
            if (mediaType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mediaType);
            }
        }
        return extension;
    }

    private static String getNameExtension(Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = MainApplication.getAppContext().getContentResolver()
                    .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception e) {
                Logger.exception(e);
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // "clip.MP4" gives "mp4"; "archive." and "README" give null. Unlike getFileName, a leading
        // dot counts, so ".nomedia" gives "nomedia".
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : null;
    }
}
