/*
 * encode asks ZXing's MultiFormatWriter for a bit matrix of the requested format and size. It then
 * copies the matrix pixel by pixel into an ARGB_8888 bitmap: opaque black where a bit is set,
 * opaque white elsewhere. getEncodingHint adds a UTF-8 character-set hint only when the text
 * contains a character above 0xFF.
 */
package com.jalnefen.mobile.pguidea.login;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Renders text as a black and white barcode bitmap.
 */
public class QrCodeEncoder
{
    public static Bitmap encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // Null contents and writer IllegalArgumentExceptions both return null. A WriterException
        // is passed on to the caller.
        if (contents == null) {
            return null;
        }
        // The hints map stays null for text entirely within 0x00–0xFF, so the writer's default
        // character set applies.
        Map<EncodeHintType,Object> hints = null;
        String encoding = getEncodingHint(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) { return null; }

        // The bitmap takes its size from the matrix, which can differ from the requested width and
        // height.
        int iWidth = result.getWidth();
        int iHeight = result.getHeight();
        // With no margin the row stride equals the matrix width. For a 200×200 matrix the array
        // holds 40000 ints, and row y starts at index y×200.
        int spaceLength = 0;
        int[] pixels = new int[(iWidth+spaceLength) * (iHeight+spaceLength)];
        for (int y = 0; y < iHeight; y++) {
            int position = y * (iWidth+spaceLength);
            for (int x = 0; x < iWidth; x++) {
                pixels[position+x] = result.get(x, y) ? 0xFF000000: 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(iWidth+spaceLength, iHeight+spaceLength, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, iWidth+spaceLength, 0, 0, iWidth+spaceLength, iHeight+spaceLength);
        return bitmap;
    }

    private static String getEncodingHint(CharSequence content) {
        for (int i = 0; i < content.length(); i++) {
            // For example, "café" has no character above 0xFF (é is 0xE9), so it gets no hint,
            // while any Hangul syllable forces UTF-8.
            if (content.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
