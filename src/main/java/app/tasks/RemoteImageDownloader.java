/*
 * Downloads one URL into a new randomly named file in the collector's remote files directory. It
 * reports the absolute path through DownloadCallback.onSuccess, or a message through onError. Only
 * HttpURLConnection responses with status 200 are saved, and the body is streamed in 1024-byte
 * chunks. The finally block closes both streams, deletes the file when localPath was never set,
 * and calls onSuccess only when it was.
 */
package app.tasks;

import app.collector.SasLog;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class RemoteImageDownloader extends BackgroundTask {

    private static final String TAG = "RemoteImageDownloader";

    private DownloadCallback callback;

    private String url;
    /**
     * Set only after the whole body is written; it stays null on every failure path, which tells
     * the finally block to delete the file instead of reporting success.
     */
    private String localPath;
    private static Object LOCK = new Object();

    public RemoteImageDownloader(String url, DownloadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        // check args
        if(url == null || url.length() == 0) {
            String err = "Invalid input URL: " + url;
            SasLog.logError(TAG, err);
            if(callback != null) {
                callback.onError(err);
            }

            return;
        }

        File file = null;
        FileOutputStream fos = null;
        InputStream is = null;

        try {
            // gets (and if necessary creates) the directory to store remote files
            File imageDir = SasCollectorBase.getCollector().getRemoteFilesDir();
            // mkdirs also creates missing parent directories. If the directory is absent and
            // cannot be created, the return still runs the finally block, which finds no file and
            // no path to act on.
            if(!imageDir.exists() && !imageDir.mkdirs()) {
                String err = "Failed to create remote image dir structure at " + imageDir.getAbsolutePath();
                SasLog.logError(TAG, err);
                if(callback != null) {
                    callback.onError(err);
                }

                return;
            }

            // create a new file in the remote path
            file = new File(imageDir, UUID.randomUUID().toString());
            // The file is created before the request, so a failed request leaves an empty file
            // that the finally block removes.
            fos = new FileOutputStream(file);

            // make the request to the remote url
            URL hardUrl = new URL(url);

            SasLog.logDebug(TAG, "Downloading %s", hardUrl);

            URLConnection conn = hardUrl.openConnection();
            int fileSize = 0;
            // Schemes without an HTTP connection, such as file URLs, are rejected; HTTPS
            // connections are HttpURLConnection subclasses and pass. An unparseable URL string
            // fails earlier with MalformedURLException, which the catch below handles.
            if(conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection)conn;
                int response = httpConn.getResponseCode();
                if(response == HttpURLConnection.HTTP_OK) {
                    byte[] buffer = new byte[1024];
                    is = conn.getInputStream();
                    int bytesRead = 0;
                    // read returns -1 at end of stream, ending the loop. For a 2500-byte body read
                    // in full chunks, fileSize goes 1024, 2048, 2500.
                    while((bytesRead = is.read(buffer)) > 0) {
                        fileSize += bytesRead;
                        fos.write(buffer, 0, bytesRead);
                    }

                    SasLog.logDebug(TAG, "Download complete %d bytes", fileSize);

                    this.localPath = file.getAbsolutePath();
                }
                else {
                    String err = "Unexpected HTTP response: " + httpConn.getResponseCode();
                    SasLog.logError(TAG, err);
                    if(callback != null) {
                        callback.onError(err);
                    }
                }
            }
            else {
                String err = "Unexpected URLConnection type: " + conn.getClass().getName();
                SasLog.logError(TAG, err);
                if(callback != null) {
                    callback.onError(err);
                }
            }
        }
        catch (Throwable err) {
            SasLog.logException(err, TAG, "Exception while downloading remote image.");
            if(callback != null) {
                // Only the exception's class name reaches the callback; the full exception goes to
                // the log above.
                callback.onError("Exception while downloading remote image: " + err.getClass().getName());
            }
        }
        finally {
            try {
                if(fos != null) {
                    fos.close();
                }

                if(is != null)
                    is.close();
            }
            catch(Exception err) {
                SasLog.logException(err, TAG, "Error closing remote download resources: " + err.getMessage());
            }
            // A failed download's empty or partial file is removed.
            if(localPath == null && file != null)
                file.delete();

            // call the download callback
            if(callback != null && localPath != null) {
                try {
                    // Exceptions from onSuccess are caught and logged so they do not escape run.
                    callback.onSuccess(localPath);
                }
                catch(Exception err) {
                    SasLog.logException(err, TAG, "Error executing download callback: %s", err.getMessage());
                }
            }
        }
    }

    /**
     * Both methods are called directly from run, on the thread running this task.
     */
    public interface DownloadCallback {
        void onError(String message);
        void onSuccess(String path);
    }
}
