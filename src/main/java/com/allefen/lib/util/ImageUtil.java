/*
 * Converts image bytes to and from Base64 text without line breaks. It decodes bytes into bitmaps
 * either shrunk to a longest side of 128 pixels or at full size, rotates bitmaps, and turns
 * bitmaps back into PNG bytes. Null input to encode, decode and both decoders gives null.
 */
package com.allefen.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    /** The longest side, in pixels, of an image shown in a grid or form cell. */
    private static final int SCALED_SIZE = 128;

    public static String encode(byte[] data) {

        return (data != null ? Base64.encodeToString(data,Base64.NO_WRAP) : null);
    }

    public static byte[] decode(String text) {

        return (text != null ? Base64.decode(text,Base64.NO_WRAP) : null);
    }

    public static Bitmap createScaledImage(byte[] data) {

        if (data == null){
            return null;
        }
        // The first pass reads only the dimensions, so the sample size is picked before any pixels
        // are decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data,0,data.length,options);
        options.inSampleSize = calculateInSampleSize(options,SCALED_SIZE,SCALED_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeByteArray(data,0,data.length,options);
        if (image == null){
            return null;
        }
        // Sampling only halves while both sides stay at or above 128, so this exact scale finishes
        // the job. A 1000 x 500 source samples by 2 to 500 x 250, then scale 128/500 = 0.256 gives
        // 128 x 64. An image already within 128 keeps scale 1 and is returned as decoded.
        float scale = Math.min(1.0f,(float)SCALED_SIZE / Math.max(image.getWidth(),image.getHeight()));
        if (scale == 1.0f){
            return image;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(image,Math.max(1,Math.round(image.getWidth() * scale)),
                Math.max(1,Math.round(image.getHeight() * scale)),true);
        // createScaledBitmap may hand back the same bitmap, so only a distinct intermediate is
        // recycled.
        if (scaled != image){
            image.recycle();
        }
        return scaled;
    }

    public static Bitmap createNonScaledImage(byte[] data) {

        return (data != null ? BitmapFactory.decodeByteArray(data,0,data.length) : null);
    }

    /** The largest power of two that keeps both sides at or above the requested ones. */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight) {

        int inSampleSize = 1;
        // For a 1000 x 500 source and 128 x 128 requested: halving once leaves 500 x 250, but
        // halving twice would take the height to 125, so 2 is returned. Sources smaller than twice
        // the request give 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight){
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap rotateImage(Bitmap image,float degrees) {

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(image,0,0,image.getWidth(),image.getHeight(),matrix,true);
    }

    public static byte[] getBytes(Bitmap image) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        image.compress(Bitmap.CompressFormat.PNG,100,out);
        return out.toByteArray();
    }
}
