/*
 * Loads, resizes, caches and saves bitmaps. Local images come from a content uri through
 * getResizedBitmap, which samples them down and then scales and rotates them. Remote resource
 * images are fetched on a new thread by getResourceManagerSystem, and the result goes to a
 * GenericCallback. Fetched bitmaps can be stored in app files under a name built from
 * RESOURCE_SYSTEM_ID_PATH_NAME and the resource id. getResourceSystemFile reads them back, but
 * only finds a file once the background write has renamed it into place. saveImage inserts a
 * bitmap into the media store and shows a toast for the outcome.
 */
package net.soldevel.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.MainApplication;
import net.soldevel.R;
import net.soldevel.presenter.Callback.GenericCallback;

public class ImageUtil {

    /**
     * Prefix of the internal cache file name; with resource id 42 the file is
     * resource_system_id_path_name42.jpg.
     */
    public static final String RESOURCE_SYSTEM_ID_PATH_NAME = "resource_system_id_path_name";

    /**
     * Builds the same JPEG and PNG gallery pick intent as pickFromGallery, for callers that launch
     * it and handle the result themselves.
     */
    public static Intent getPickFromGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        return intent;
    }

    /**
     * Decodes the full-size image through the media store, with no sampling or rotation; an
     * IOException is logged and gives null.
     */
    private static Bitmap getBitmapFromLocalURL(Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(MainApplication.getAppContext().getContentResolver(), uri);
        } catch (IOException e) {
            Logger.exception(e);
            return null;
        }
    }

    /**
     * Bounds the result by 1920x1080, so the shorter side ends up 1080 pixels.
     */
    public static Bitmap getResizedBitmap(Uri uri) {
        return getResizedBitmap(uri, 1920, 1080);
    }

    /**
     * Opens the uri three times: an EXIF read, a bounds-only pass to pick a power-of-two sample
     * size, then a real decode. The result's shorter side is scaled to the smaller of destWidth and destHeight, and
     * the image is rotated per its EXIF data. Any exception gives null.
     */
    private static Bitmap getResizedBitmap(Uri uri, int destWidth, int destHeight) {
        InputStream is = null;
        try {
            // 获取原图尺寸
            Bitmap bitmap = null;
            BitmapFactory.Options originBitmapOptions = new BitmapFactory.Options();
            originBitmapOptions.inJustDecodeBounds = true;
            is = MainApplication.getAppContext().getContentResolver().openInputStream(uri);
            // The EXIF reader consumes the stream, so the stream is closed and the uri reopened
            // before the bounds pass.
            ExifInterface exifInterface = new ExifInterface(is);
            FileUtil.close(is);
            is = MainApplication.getAppContext().getContentResolver().openInputStream(uri);
            // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
            // returns no bitmap.
            BitmapFactory.decodeStream(is, null, originBitmapOptions);
            FileUtil.close(is);
            int originBitmapWidth = originBitmapOptions.outWidth;
            int originBitmapHeight = originBitmapOptions.outHeight;
            // 计算inSampleSize
            int inSampleSize = 1;
            // Target length for the shorter side: the smaller of the two bounds, for example 1080
            // for 1920x1080.
            int dimension = destWidth > destHeight ? destHeight : destWidth;
            // Halves the sample while both halved sides still reach the target. For example,
            // 4000x3000 against 1080 gives inSampleSize 2 and a decode of about 2000x1500.
            while (originBitmapWidth / 2 >= dimension && originBitmapHeight / 2 >= dimension) {
                originBitmapWidth /= 2;
                originBitmapHeight /= 2;
                inSampleSize *= 2;
            }
            // 获取位图
            BitmapFactory.Options destBitmapOptions = new BitmapFactory.Options();
            destBitmapOptions.inSampleSize = inSampleSize;
            is = MainApplication.getAppContext().getContentResolver().openInputStream(uri);
            // If the decode returns null, the next line throws, and the catch turns that into a
            // null result.
            Bitmap originBitmap = BitmapFactory.decodeStream(is, null, destBitmapOptions);
            // Scale can exceed 1, so small images are enlarged: a 600x400 image keeps inSampleSize
            // 1, and 1080/400 gives a scale of 2.7.
            float scale = dimension / (float) (Math.min(originBitmap.getWidth(), originBitmap.getHeight()));
            Matrix matrix = new Matrix();
            // Rotation comes before scaling; since the scale is uniform, the shorter side still
            // maps to dimension whatever the angle.
            matrix.postRotate(exifInterface.getRotationDegrees());
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(),
                    originBitmap.getHeight(), matrix, true);

            return bitmap;
        } catch (Exception e) {
            Logger.exception(e);
            return null;
        } finally {
            FileUtil.close(is);
        }
    }

    /**
     * Scales without filtering so the shorter side equals the smaller of minWidth and minHeight,
     * keeping the aspect ratio; 800x600 against 1080x1920 gives scale 1.8 and 1440x1080.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int minWidth, int minHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        int destSize = minWidth > minHeight ? minHeight : minWidth;
        float scale = destSize / (float) (Math.min(width, height));

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height,
                matrix, false);
        return resizedBitmap;
    }

    /**
     * The url is the avatar domain's base url plus /res/ and the id, for example base/res/42; the
     * callback runs on the background thread, not on the caller's.
     */
    public static void getResourceManagerSystem(String resourceId, GenericCallback genericCallback) {
        getBitmapFromURL(PostAPI.DomainUrl.AVATAR.getPureUrl()
                + "/res/"
                + resourceId, genericCallback);
    }

    /**
     * Each call starts its own thread; onFailure covers both IO errors and data BitmapFactory
     * can't decode, since both leave the bitmap null.
     */
    private static void getBitmapFromURL(String imageUrl, GenericCallback genericCallback) {
        new Thread(() -> {
            Bitmap bitmap = getBitmapFromURL(imageUrl);
            if (bitmap == null) {
                genericCallback.onFailure();
            } else {
                genericCallback.onSuccess(bitmap);
            }
        }).start();
    }

    /**
     * An IOException, including the one getInputStream raises for an HTTP error status, is logged
     * and leaves the result null.
     */
    private static Bitmap getBitmapFromURL(String imageUrl) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            Logger.api(imageUrl);
            URL Url = new URL(imageUrl);
            connection = (HttpURLConnection) Url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Logger.exception(e);
        } finally {
            // The stream is closed and the connection disconnected on every path, including
            // failures.
            FileUtil.close(input);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    public static void pickFromGallery(BaseActivity baseActivity, GenericCallback<Uri> callback) {
        // The callback is stored on the activity before launching, so it is in place when the
        // result for request code PICK_IMAGE returns.
        baseActivity.setPickFromGalleryCallback(callback);
        Intent intent = new Intent(Intent.ACTION_PICK)
                .setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        baseActivity.startActivityForResult(intent, RequestCodeUtil.PICK_IMAGE);
    }

    /**
     * Writes under the same name that getResourceSystemFile reads, so both must keep the same
     * prefix and suffix.
     */
    public static void saveResourceSystemFile(Bitmap bitmap, String resourceId) {
        saveToCacheFile(bitmap, ImageUtil.RESOURCE_SYSTEM_ID_PATH_NAME + resourceId + ".jpg");
    }

    public static Bitmap getResourceSystemFile(String resourceId) {
        return getCacheFile(ImageUtil.RESOURCE_SYSTEM_ID_PATH_NAME + resourceId + ".jpg");
    }

    private static void saveToCacheFile(Bitmap bitmap, String fileName) {
        // The write happens on a background thread and this method returns at once, so a read
        // right after may not see the file yet. It is written under a temporary name and renamed
        // when complete, so a read never sees part of it. Errors are only logged.
        new Thread(() -> {
            try {
                // The temporary file is created in the same files directory as the target, so
                // renameTo only moves it within that directory.
                File part = File.createTempFile(fileName, null, MainApplication.getAppContext().getFilesDir());
                OutputStream out = new FileOutputStream(part);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                part.renameTo(MainApplication.getAppContext().getFileStreamPath(fileName));
            } catch (Exception e) {
                Logger.exception(e);
            }
        }).start();
    }

    /**
     * A missing file, including one whose background write hasn't been renamed in yet, gives null;
     * openFileInput reads the same files directory that saveToCacheFile writes to.
     */
    private static Bitmap getCacheFile(String fileName) {
        InputStream in = null;
        try {
            // 从内部存储中读取图片
            in = MainApplication.getAppContext().openFileInput(fileName);
            return BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            FileUtil.close(in);
        }
    }

    /**
     * insertImage gives null or an empty string on failure, and isEmpty covers both; on success
     * the returned uri string is scanned with no completion callback, and the toast is chosen from
     * the result.
     */
    public static void saveImage(Context context, Bitmap bitmap) {
        String imageUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "", "");
        int resID;
        if (TextUtils.isEmpty(imageUri)) {
            resID = R.string.save_failed;
        } else {
            MediaScannerConnection.scanFile(context,
                    new String[]{imageUri}, null, null);
            resID = R.string.saved;
        }
        DefaultToast.show(resID);
    }
}
