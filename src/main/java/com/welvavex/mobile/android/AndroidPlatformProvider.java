package com.welvavex.mobile.android;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Device and platform services for the core, on Android. */
public class AndroidPlatformProvider {
    private final Context mContext;

    public AndroidPlatformProvider(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
        return RecordStore.openRecordStore(name, createIfNecessary);
    }

    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public String getManufacturerName() {
        return Build.MANUFACTURER;
    }

    /** The only property asked for is "firmware": the Android release. */
    public String getProperty(String name) {
        return Build.VERSION.RELEASE;
    }

    /**
     * The file-system path of a media file given as a content:// URI, a file:// URI or a path;
     * null when a content URI names no file.
     */
    public String getNativeFileName(String filename) {
        Uri uri = Uri.parse(filename);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = mContext.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }
        return filename;
    }

    public boolean isConnectedToNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Deletes the file a media file name (path or URI) names; IOException if it is not deleted. */
    public void deleteFile(String filename) throws IOException {
        String path = getNativeFileName(filename);
        if (path == null || !new File(path).delete()) {
            throw new IOException("Unable to delete " + filename);
        }
    }

    /**
     * Stand-in for the YouTube upload: there is no YouTube here, so the video goes to the server
     * stand-in (http://<serverUrl>/UploadYoutube.aspx) as the raw request body, with title,
     * description, lat, lon and category as query parameters; the server stores it and answers
     * the video id as plain text.
     *
     * @throws WelvavexException if the file cannot be read or the server does not answer an id.
     */
    public String uploadToYoutube(String videoFilePath, int category, double latitude, double longitude,
            String title, String description) throws WelvavexException {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            String url = "http://" + ConfigurationManager.serverUrl.get() + "/UploadYoutube.aspx"
                    + "?title=" + encode(title) + "&description=" + encode(description)
                    + "&lat=" + latitude + "&lon=" + longitude + "&category=" + category;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setChunkedStreamingMode(0);
            in = new FileInputStream(videoFilePath);
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            int code = conn.getResponseCode();
            String answer = readAll(code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream());
            if (code != HttpURLConnection.HTTP_OK || answer.length() == 0) {
                throw new WelvavexException("Unable to upload the video", answer.length() > 0 ? answer : "HTTP " + code);
            }
            return answer;
        } catch (IOException e) {
            throw new WelvavexException("Unable to upload the video", e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // nothing to do
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), "UTF-8").trim();
        } finally {
            in.close();
        }
    }
}
