// Stand-in for Star Micronics' command builder, which the served starioextension lacks.
package com.starmicronics.starioextension.commandbuilder;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Collects printer commands.
 */
public interface ISCBBuilder {
    void appendBitmap(Bitmap bitmap, boolean diffusion, int width);

    List<byte[]> getBuffer();
}
