/*
 * Deletes files in the collector's remote files directory whose last modification is more than one
 * day old, counting successful deletions for a closing debug log. A failure on one file is logged
 * and the loop moves on to the next. Any other error ends the run with one log entry.
 */
package app.tasks;

import android.text.format.DateUtils;

import app.collector.SasLog;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;

import java.io.File;

public class RemoteImageCleaner extends BackgroundTask {

    private final String tag = RemoteImageCleaner.class.getSimpleName();

    @Override
    public void run() {
        SasLog.logDebug(tag, "Begin remote image cleanup...");

        try {
            // locate the remote image directory
            File remoteImageDir = SasCollectorBase.getCollector().getRemoteFilesDir();
            // A missing directory is only logged; listFiles then returns null, so the loop is
            // skipped and the count stays 0.
            if(!remoteImageDir.exists()) {
                SasLog.logDebug(tag, "Remote image dir does not exist: " + remoteImageDir.getAbsolutePath());
            }

            // loop through all files in the directory
            int deletedFileCount = 0;
            File[] files = remoteImageDir.listFiles();
            if(files != null && files.length > 0) {
                // Example: a file modified 25 hours ago gives 90,000,000 ms, which is above
                // DAY_IN_MILLIS (86,400,000), so it is deleted. A file exactly 24 hours old is
                // kept because the test is strict.
                for(File temp : files) {
                    // delete any files older than 24 hours
                    if(System.currentTimeMillis() - temp.lastModified() > DateUtils.DAY_IN_MILLIS) {
                        try {
                            if(!temp.delete())
                                SasLog.logError(tag, "Failed to clean up remote image file: " + temp.getAbsolutePath());
                            else
                                deletedFileCount++;
                        }
                        catch(Throwable err) {
                            SasLog.logError(tag, "Error cleaning up remote image file: " + temp.getAbsolutePath() + " :: " + err.getClass().getSimpleName() + " :: " + err.getMessage());
                        }
                    }
                }
            }

            SasLog.logDebug(tag, "Cleanup completed.  Deleted " + deletedFileCount);
        }
        catch(Throwable err) {
            SasLog.logError(tag, "Error cleaning up remote files: " + err.getClass().getSimpleName() + " :: " + err.getMessage());
        }
    }
}
