/*
 * Decodes an image file into a bitmap that is scaled down by a power-of-two sample factor yet
 * still covers a requested size given in density-independent units, and converts such units to
 * pixels. decodeSampledBitmap reads the image bounds first, passes them to calculateInSampleSize,
 * then decodes again with that factor. Failures are logged through SasLog and returned as null.
 */
package app.collector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;

public abstract class BitmapUtils {
    private static final String logTag = "BitmapUtils";

    /**
     * Largest power of two that keeps both halved dimensions at or above the requested size.
     * Example: a 4000x3000 image with a 1000x750 target gives halves of 2000x1500. The loop doubles at
     * 1 and at 2, then stops at 4, which decodes to 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int halfHeight;
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // If either dimension exceeds its target, the loop runs; an image within the target on
        // both sides keeps a factor of 1.
        if (!(height <= reqHeight && width <= reqWidth)) {
            halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns null for a null path, for a file that cannot be decoded or for any exception while
     * reading. reqWidth and reqHeight are in dp and are turned into pixels with the display
     * density.
     */
    public static Bitmap decodeSampledBitmap(Context context, String fullPath, int reqWidth, int reqHeight) {
        if (fullPath == null) {
            SasLog.logError(logTag, "Null filename.");
            return null;
        }
        Bitmap bitmap = null;
        try {
            String tag = logTag;
            float density = context.getResources().getDisplayMetrics().density;
            // The cast truncates: 100 dp at density 2.625 gives 262.5, stored as 262.
            int targetWidth = (int) (((float) reqWidth) * density);
            int targetHeight = (int) (((float) reqHeight) * density);
            Object[] sizeArgs = new Object[3];
            sizeArgs[0] = Float.valueOf(density);
            sizeArgs[1] = Integer.valueOf(targetWidth);
            sizeArgs[2] = Integer.valueOf(targetHeight);
            SasLog.logDebug(tag, "Device density is %f, target size %d x %d", sizeArgs);
            File file = new File(fullPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image bounds.
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            tag = logTag;
            Object[] imageArgs = new Object[2];
            imageArgs[0] = Integer.valueOf(options.outWidth);
            imageArgs[1] = Integer.valueOf(options.outHeight);
            SasLog.logDebug(tag, "Image is %d x %d", imageArgs);
            // Must be reset before the second decode, or decodeStream would again fill in only
            // outWidth and outHeight and return no bitmap.
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
            SasLog.logDebug(logTag, "Sampling at %d", Integer.valueOf(options.inSampleSize));
            // A new stream is opened because the first one was read through and closed by its try
            // block.
            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap != null) {
                return bitmap;
            }
            SasLog.logError(logTag, "Unable to decode graphic file: " + fullPath);
            return bitmap;
        } catch (Exception ex) {
            SasLog.logException(ex, logTag, "Error reading image file: " + ex.getMessage());
            return bitmap;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) ((((float) dp) * context.getResources().getDisplayMetrics().density) + 0.5f);
    }
}
