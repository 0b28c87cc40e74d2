/*
 * Checks the target file, opens an HTTP connection, refuses a non-2xx reply or a listed content
 * type, and only then streams the body into the file. Each broadcast action is the
 * FileDownloader.broadcast. prefix plus a result name. A good run sends DOWNLOADING, a PROGRESS
 * per chunk read and DOWNLOADED, while each refused reply or IOException ends in one ERROR
 * carrying ERROR_MESSAGE.
 */
package com.cyritix.christianmusicringtones;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file an intent, on its worker thread, from FROM_URI to TO_PATH. Every local
 * broadcast it sends carries the extras of the intent that started it.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.cyritix.christianmusicringtones.extra.TO_PATH"));
        // An existing file is kept unless OVERWRITE is true; the run then sends CANCELLED and
        // opens no connection.
        if (file.exists() && !intent.getBooleanExtra("com.cyritix.christianmusicringtones.extra.OVERWRITE", false)) {
            send(result("CANCELLED", intent));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.cyritix.christianmusicringtones.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit, so only 200 to 299 pass; a 404 gives 4
            // and an ERROR before any byte is written.
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyritix.christianmusicringtones.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type, lowercased, is matched: "text/html; charset=utf-8" becomes
            // "text/html". With no Content-Type or no list, any type is accepted.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable content type " + contentType + " for " + fromUri);
                return;
            }
            long total = connection.getContentLengthLong();
            send(result("DOWNLOADING", intent));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // PROGRESS_BYTES is a running total, so a 20000-byte body read in full buffers
                // reports 8192, 16384 and 20000.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    send(result("PROGRESS", intent)
                            .putExtra("com.cyritix.christianmusicringtones.extra.PROGRESS_BYTES", done)
                            .putExtra("com.cyritix.christianmusicringtones.extra.TOTAL_BYTES", total));
                }
            } catch (IOException e) {
                // The partial file is removed before rethrowing, so a failed copy keeps no file,
                // and the outer catch sends the ERROR.
                file.delete();
                throw e;
            }
            send(result("DOWNLOADED", intent));
        } catch (IOException e) {
            sendError(intent, "Download of " + fromUri + " failed: " + e);
        } finally {
            // Runs on every path once the connection exists, including the early returns after a
            // refused reply.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies all extras of the start intent, so receivers can tell which FROM_URI and TO_PATH a
     * result belongs to.
     */
    private Intent result(String name, Intent source) {
        Intent intent = new Intent("com.cyritix.christianmusicringtones.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(source);
    }

    private void sendError(Intent source, String message) {
        send(result("ERROR", source).putExtra("com.cyritix.christianmusicringtones.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
