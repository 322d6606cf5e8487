/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, built on MIDP 2.0:
 * drawRegion does the flipped and rotated drawing and drawRGB the pixel drawing. Manipulation is
 * a rotation in degrees counter-clockwise (90, 180, 270) combined with 0x2000 (horizontal flip)
 * and 0x4000 (vertical flip), applied in that order: rotation first, then the flips. Only what the
 * game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    // MIDP transforms by [mirror first][clockwise quarter turns after it].
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
        {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
    };

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * MIDP's Graphics keeps only the RGB part of a colour, so the alpha is dropped.
     */
    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // A counter-clockwise rotation of d degrees is (360 - d) / 90 clockwise quarter turns.
        int turns = ((360 - (manipulation & 0x1FF)) / 90) % 4;
        int mirror = 0;
        // Flipping after a rotation by k turns equals mirroring first and turning by -k.
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            turns = (4 - turns) % 4;
            mirror ^= 1;
        }
        // A vertical flip is a horizontal flip followed by a half turn.
        if ((manipulation & FLIP_VERTICAL) != 0) {
            turns = (6 - turns) % 4;
            mirror ^= 1;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[mirror][turns], x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int value = p & 0xFFFF;
                if (format == TYPE_USHORT_4444_ARGB) {
                    // Each 4-bit channel is widened to 8 bits, so 0xF becomes 0xFF.
                    value = 0;
                    for (int shift = 12; shift >= 0; shift -= 4) {
                        value = (value << 8) | (((p >> shift) & 0xF) * 0x11);
                    }
                }
                argb[row * width + col] = value;
            }
        }
        drawRGB(argb, transparency, width, height, x, y, manipulation);
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(pixels, offset + row * scanlength, argb, row * width, width);
        }
        drawRGB(argb, transparency, width, height, x, y, manipulation);
    }

    private void drawRGB(int[] argb, boolean transparency, int width, int height, int x, int y, int manipulation) {
        int[] out = new int[argb.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                int p = argb[srcRow * width + srcCol];
                out[row * width + col] = transparency ? p : (p | 0xFF000000);
            }
        }
        graphics.drawRGB(out, 0, width, x, y, width, height, transparency);
    }
}
