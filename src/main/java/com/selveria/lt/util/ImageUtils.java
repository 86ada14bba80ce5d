/*
 * Builds small UI drawables and color lookups, and loads, caches and saves images off the main
 * thread. Remote images pass through a disk cache keyed by getCacheFilePath. fetchImage reads the
 * cached file, or downloads the image and writes it there. saveImage later re-encodes that same
 * cached file as a JPEG. Each loader runs one AsyncTask and reports through a listener in
 * onPostExecute, on the main thread. The Resources and the dp-to-pixel table are static: they are
 * filled lazily from the first Context passed in and then shared by every later call.
 */
package com.selveria.lt.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.selveria.lt.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Set from the first Context that reaches the drawable code and never replaced afterwards.
     */
    private static Resources m_resources;
    /**
     * Fixed argb colors keyed 1 to 4; a key that is absent reads as 0 through SparseIntArray.get.
     */
    private static final SparseIntArray m_subtypeColor = buildSubtypeColorHash();
    /**
     * Holds color resource ids, not resolved colors, so callers must still resolve them through
     * Resources.
     */
    private static final SparseIntArray m_CheckinTypeColors = buildCheckinTypeColors();
    /**
     * Null until getNoSubtypeDrawable first runs; it then maps a dp value to a rounded pixel count
     * and is never rebuilt.
     */
    private static SparseIntArray m_drawableSize;

    private static SparseIntArray buildCheckinTypeColors() {
        SparseIntArray m = new SparseIntArray(4);

        m.put(1, R.color.theme_type_1);
        m.put(2, R.color.theme_type_2);
        m.put(3, R.color.theme_type_3);
        m.put(4, R.color.theme_type_4);

        return m;
    }

    private static SparseIntArray buildSubtypeColorHash() {
        SparseIntArray m = new SparseIntArray(4);

        // Blue
        m.put(1, Color.argb(255, 45, 62, 166));

        // Red
        m.put(2, Color.argb(255, 214, 73, 57));

        // Orange
        m.put(3, Color.argb(255, 249, 129, 0));

        // Purple
        m.put(4, Color.argb(255, 74, 8, 132));

        return m;
    }

    /**
     * Returns the color resource id for types 1 to 4, and 0 for any other type, since
     * SparseIntArray.get defaults to 0.
     */
    public static int getCheckinTypeColor(int checkinType) {
        return m_CheckinTypeColors.get(checkinType);
    }

    // Maps dp sizes to pixel sizes for the current screen density.
    private static SparseIntArray buildDrawableSizeHash(Context context) {
        // Also sets the shared Resources when this runs before anything else has.
        if (m_resources == null)
            m_resources = context.getResources();
        DisplayMetrics dm = m_resources.getDisplayMetrics();

        SparseIntArray m = new SparseIntArray();

        // At density 2.0 the key 12 maps to 24 px. At 1.5 the key 9 gives 13.5, which Math.round
        // makes 14. Only the keys listed here exist; any other dp value looks up as 0.
        m.put(1, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, dm)));
        m.put(2, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, dm)));
        m.put(3, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, dm)));
        m.put(4, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, dm)));
        m.put(6, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, dm)));
        m.put(8, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, dm)));
        m.put(9, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 9, dm)));
        m.put(10, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, dm)));
        m.put(12, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, dm)));
        m.put(14, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14, dm)));
        m.put(16, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, dm)));
        m.put(20, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, dm)));
        m.put(24, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, dm)));
        m.put(26, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 26, dm)));
        m.put(28, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 28, dm)));
        m.put(30, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30, dm)));
        m.put(32, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32, dm)));
        m.put(36, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 36, dm)));

        return m;
    }

    // Returns a layered circle drawable with no subtype icon, bounded by the given dp size.
    public static Drawable getNoSubtypeDrawable(Context context, int size) {
        if (m_resources == null)
            m_resources = context.getResources();

        // Built once, so later calls reuse this table even when they pass a different Context.
        if (m_drawableSize == null) {
            m_drawableSize = buildDrawableSizeHash(context);
        }

        ShapeDrawable circleShapeDrawable = new ShapeDrawable(new OvalShape());
        circleShapeDrawable.setIntrinsicHeight(m_drawableSize.get(12));
        circleShapeDrawable.setIntrinsicWidth(m_drawableSize.get(12));
        circleShapeDrawable.getPaint().setColor(Color.WHITE);

        ShapeDrawable ovalShapeDrawable = new ShapeDrawable(new OvalShape());
        ovalShapeDrawable.setIntrinsicHeight(m_drawableSize.get(8));
        ovalShapeDrawable.setIntrinsicWidth(m_drawableSize.get(8));
        ovalShapeDrawable.getPaint().setColor(m_subtypeColor.get(9));

        // Layer 0 is drawn first, so the smaller oval sits on top of the white circle.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {circleShapeDrawable, ovalShapeDrawable});

        // Insets apply per side and subtract from the bounds. With size 32 at density 1, the outer
        // layer gets 32 − 20 = 12 px and the inner one 32 − 24 = 8 px, matching their intrinsic
        // sizes.
        layerDrawable.setLayerInset(0, m_drawableSize.get(10), m_drawableSize.get(10),
                m_drawableSize.get(10), m_drawableSize.get(10));
        layerDrawable.setLayerInset(1, m_drawableSize.get(12), m_drawableSize.get(12),
                m_drawableSize.get(12), m_drawableSize.get(12));
        // size must be one of the dp keys in the table; any other value gives bounds of 0 by 0.
        layerDrawable.setBounds(0, 0, m_drawableSize.get(size),
                m_drawableSize.get(size));

        return layerDrawable;
    }

    /**
     * Cache file path for a remote image, named by the SHA-1 hex of its URL.
     */
    public static String getCacheFilePath(String remoteImageUrl) {
        // Stays null when SHA-1 is unavailable; callers treat an empty or null path as a cache
        // miss.
        String cacheFilePath = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            // A null URL throws here. getBytes uses the platform default charset, so the key
            // depends only on the URL string on a given device.
            digester.update(remoteImageUrl.getBytes());
            String cacheKey = Utils.bytesToHexString(digester.digest());
            cacheFilePath = Constants.DIR.IMAGE_CACHE + cacheKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return cacheFilePath;
    }

    /**
     * Never downloads: it only re-encodes a file already in the disk cache, so fetchImage must
     * have cached the URL first, or the callback receives null. callback must be non-null.
     */
    public static void saveImage(final Context context, String remoteImageUrl,
                                 String saveFileName, OnSaveCompleteListener callback) {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                // params[0] is the URL and params[1] the save name, matching the argument order of
                // execute below.
                String imageUrl = params[0];
                String saveFilePath = null;

                if (TextUtils.isEmpty(imageUrl)) {
                    return saveFilePath;
                }

                String cacheFilePath = getCacheFilePath(imageUrl);
                if (TextUtils.isEmpty(cacheFilePath)) {
                    return saveFilePath;
                }

                File cacheFile = new File(cacheFilePath);
                if (cacheFile != null && cacheFile.exists()) {
                    // decodeFile returns null for an unreadable file, and then nothing is saved.
                    Bitmap b = BitmapFactory.decodeFile(cacheFile.toString());
                    if (b == null) {
                        return null;
                    }
                    String imageName = params[1];
                    // For the name "photo1" this is SAVE_IMAGE + "photo1.jpg"; FileOutputStream
                    // overwrites any existing file with that name.
                    saveFilePath = Constants.DIR.SAVE_IMAGE + imageName + ".jpg";
                    try {
                        FileOutputStream outputStream = new FileOutputStream(
                                saveFilePath);
                        // Re-encodes at JPEG quality 90 whatever the cached format was, so any
                        // transparency in the source is lost.
                        b.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        CleanUtils.closeStream(outputStream);
                        Log.d(TAG, saveFilePath);
                        return saveFilePath;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Reached when no cached file exists or the output file cannot be opened; the
                // callback then gets null.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread after doInBackground returns.
                callback.onSaveComplete(result);
            }

        };
        task.execute(remoteImageUrl, saveFileName);
    }

    public static void fetchLocalImage(Context context, String localImagePath,
                                       OnFetchCompleteListener callback) {
        // Decodes at full size with default options and no cookie.
        fetchLocalImage(context, localImagePath, null, null, callback);
    }

    /**
     * opts goes straight to BitmapFactory and may be null. cookie is never read, only handed back
     * unchanged, so the listener can tell concurrent requests apart.
     */
    public static void fetchLocalImage(Context context, String localImagePath,
                                       BitmapFactory.Options opts, Object cookie, OnFetchCompleteListener callback) {
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                String localImagePath = params[0];
                Bitmap b = null;

                if (TextUtils.isEmpty(localImagePath)) {
                    return b;
                }

                File imageFile = new File(localImagePath);
                if (imageFile != null && imageFile.exists()) {
                    // Returns null if the file is not a decodable image, and also when
                    // opts.inJustDecodeBounds is set, in which case only the size is filled into
                    // opts.
                    b = BitmapFactory.decodeFile(imageFile.toString(), opts);
                    if (b != null) {
                        return b;
                    }
                }

                // Null when the path is empty, the file is missing or decoding fails.
                return b;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                callback.onFetchComplete(cookie, result);
            }

        };
        task.execute(localImagePath);
    }

    public static void fetchImage(Context context, String remoteImageUrl,
                                  OnFetchCompleteListener callback) {
        // Same as the full overload with default decoding and a null cookie.
        fetchImage(context, remoteImageUrl, null, null, callback);
    }

    // Loads from the disk cache if present, otherwise downloads the image and caches it.
    public static void fetchImage(Context context, String remoteImageUrl,
                                  BitmapFactory.Options opts, Object cookie, OnFetchCompleteListener callback) {
        // A cache hit returns at once. Otherwise the image is downloaded, its raw bytes are
        // written to the cache, and then it is decoded. A cached file that fails to decode falls
        // through and is downloaded again, overwriting that file.
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                String remoteImageUrl = params[0];
                Bitmap b = null;

                if (TextUtils.isEmpty(remoteImageUrl)) {
                    return b;
                }

                String cacheFilePath = getCacheFilePath(remoteImageUrl);
                if (TextUtils.isEmpty(cacheFilePath)) {
                    return b;
                }

                File cacheFile = new File(cacheFilePath);
                if (cacheFile != null && cacheFile.exists()) {
                    b = BitmapFactory.decodeFile(cacheFile.toString(), opts);
                    if (b != null) {
                        return b;
                    }
                }

                try {
                    URL url = new URL(remoteImageUrl);
                    // Rebuilding through the multi-argument URI constructor percent-encodes
                    // characters that URL accepts but HttpGet would reject, such as a path "/a
                    // b.png" becoming "/a%20b.png".
                    URI uri = new URI(url.getProtocol(), url.getUserInfo(),
                            url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
                            url.getRef());
                    url = uri.toURL();
                    Log.d(TAG, url.toString());
                    HttpClient client = new DefaultHttpClient();
                    HttpGet getRequest = new HttpGet(url.toString());
                    HttpResponse getResponse = client.execute(getRequest);
                    HttpEntity getResponseEntity = getResponse.getEntity();
                    int statusCode = getResponse.getStatusLine().getStatusCode();
                    // Any status other than 200, or a response with no body, leaves b null and
                    // does not touch the cache.
                    if (statusCode == HttpStatus.SC_OK && getResponseEntity != null) {
                        byte[] respBytes = EntityUtils.toByteArray(getResponseEntity);
                        // Cache write failures are only logged; the downloaded bytes are still
                        // decoded and returned.
                        if (cacheFile != null) {
                            try {
                                cacheFile.getParentFile().mkdirs();
                                // createNewFile does nothing if the file exists; the stream opened
                                // next truncates it.
                                cacheFile.createNewFile();
                                FileOutputStream fos = new FileOutputStream(cacheFile);
                                // The finally block closes the stream even when write throws.
                                try {
                                    fos.write(respBytes);
                                } finally {
                                    fos.close();
                                }
                            } catch (FileNotFoundException e) {
                                Log.w(TAG, "Error writing to bitmap cache: "
                                        + cacheFile.toString(), e);
                            } catch (IOException e) {
                                Log.w(TAG, "Error writing to bitmap cache: "
                                        + cacheFile.toString(), e);
                            }
                        }
                        // Decodes from the bytes already in memory rather than rereading the file,
                        // so this works even when caching failed.
                        b = BitmapFactory.decodeByteArray(respBytes, 0,
                                respBytes.length, opts);
                    }
                } catch (Exception e) {
                    // Any failure, including a malformed URL or a network error, is logged and the
                    // callback gets null.
                    Log.w(TAG, "Problem while loading image: " + e.toString(), e);
                }

                return b;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                callback.onFetchComplete(cookie, result);
            }

        };
        task.execute(remoteImageUrl);
    }

    /**
     * Runs synchronously on the calling thread and changes each entry in place. Entries that
     * already have a cached path are skipped, so a second call does no extra work. A null list
     * throws.
     */
    public static void processUploadImages(ArrayList<LocalImageEntry> localImages) {
        for (LocalImageEntry localImage : localImages) {
            if (TextUtils.isEmpty(localImage.CachedPath)) {
                // Stores whatever path string BitmapUtils returns for the source path and the
                // entry's Orientation.
                localImage.CachedPath = BitmapUtils.createScaledAndRotatedBitmap(localImage.Path, localImage.Orientation);
            }
        }
    }

    private static void createUploadBitmap(LocalImageEntry localImage){

    }

    /**
     * Shared by both fetch methods: it receives the caller's cookie unchanged and the decoded
     * bitmap, or null on any failure.
     */
    public interface OnFetchCompleteListener {
        public void onFetchComplete(Object cookie, Bitmap b);
    }

    /**
     * Receives the path of the written JPEG, or null when nothing was saved.
     */
    public interface OnSaveCompleteListener {
        public void onSaveComplete(String filePath);
    }
}
