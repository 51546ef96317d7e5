// Stand-in for Star Micronics' command builder, which the served starioextension lacks.
package com.starmicronics.starioextension.commandbuilder;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns bitmaps into Star raster commands: ESC * r A, one "b n1 n2 data" line for each pixel row
 * (a set bit is a dark pixel), then ESC * r B. Pixels are thresholded; no diffusion is done.
 */
class StarRasterBuilder implements ISCBBuilder {
    private final List<byte[]> buffer = new ArrayList<>();

    @Override
    public void appendBitmap(Bitmap bitmap, boolean diffusion, int width) {
        Bitmap scaled = bitmap.getWidth() == width ? bitmap
                : Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
        int bytesPerLine = (width + 7) / 8;

        buffer.add(new byte[]{0x1b, 0x2a, 0x72, 0x41});
        int[] pixels = new int[width];
        for (int y = 0; y < scaled.getHeight(); y++) {
            scaled.getPixels(pixels, 0, width, 0, y, width, 1);
            byte[] line = new byte[3 + bytesPerLine];
            line[0] = 'b';
            line[1] = (byte) (bytesPerLine % 256);
            line[2] = (byte) (bytesPerLine / 256);
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && luminance < 128) {
                    line[3 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            buffer.add(line);
        }
        buffer.add(new byte[]{0x1b, 0x2a, 0x72, 0x42});
    }

    @Override
    public List<byte[]> getBuffer() {
        return buffer;
    }
}
