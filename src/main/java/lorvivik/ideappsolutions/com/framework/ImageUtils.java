/*
 * Loads an image from a content Uri, scaled so its longer side is at most a given pixel count, and
 * writes bitmaps to JPEG files in the app cache. Decoding reads the Uri twice. A bounds-only pass
 * gets the dimensions, then a full decode combines power-of-two subsampling with density scaling
 * to reach the target size.
 */
package lorvivik.ideappsolutions.com.framework;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Size;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    // Decode scaled bitmap
    private static android.util.Size getImageSize(ContentResolver cr, Uri imgUri) throws FileNotFoundException {
        InputStream is = cr.openInputStream(imgUri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; the
        // returned bitmap is null and ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        try { is.close(); } catch (IOException ignored) {}

        return new android.util.Size(options.outWidth, options.outHeight);
    }

    private static int calculateSampleSize(int targetSize, int targetMaxSize) {

        // Finds the largest power of two whose subsampled half-size stays at or above the limit.
        // For size 4000 and max 1000, half is 2000, and the result steps 1, 2, 4, stopping when
        // 2000/4 = 500. For size 3000 and max 1000, the result is 2.
        int inSampleSize = 1;

        if(targetSize > targetMaxSize) {
            int halfSize = targetSize / 2;

            while((halfSize / inSampleSize) >= targetMaxSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeScaledBitmap(Context context, Uri fileUri, int maxSizePixels) throws FileNotFoundException {

        ContentResolver cr = context.getContentResolver();

        android.util.Size imgSize = ImageUtils.getImageSize(cr, fileUri);
        int size = Math.max(imgSize.getWidth(), imgSize.getHeight());
        int targetSize = Math.min(size, maxSizePixels);

        int sampleSize = calculateSampleSize(size, targetSize);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // The density ratio finishes the resize after subsampling. For size 3000 and max 1000,
        // sample 2 decodes about 1500 px, and 2000 over 3000 scales that to 1000. When the image
        // already fits, both densities equal size and no scaling happens.
        options.inDensity = size;
        options.inTargetDensity = targetSize * sampleSize;

        InputStream is = cr.openInputStream(fileUri);
        Bitmap scaledBitmap = BitmapFactory.decodeStream(is, null, options);
        try { is.close(); } catch (IOException ignored) {}
        // Stamping the display density stops the bitmap from being rescaled again when drawn on
        // this screen.
        scaledBitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);

        return scaledBitmap;
    }


    // Bitmap to file

    public static File bitmapToJpgTempFile(Context context, Bitmap image) throws IOException {
        File outputDir = context.getCacheDir();
        // The prefix is the shifted current time. The file stays in the cache directory until
        // deleted, and quality 100 asks for the least JPEG compression.
        File outputFile = File.createTempFile(String.valueOf(Fecha.systemTimeMillis()), ".jpg", outputDir);
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.close();
        return outputFile;
    }

}
