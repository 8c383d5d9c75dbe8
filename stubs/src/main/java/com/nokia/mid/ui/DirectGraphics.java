// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): draws 4444 ARGB pixels and images,
// flipped and rotated, over a MIDP Graphics, and reads back what was drawn.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // The format argument is ignored here: pixels are always read as 4444 ARGB, whereas the
        // Nokia API also accepts other pixel formats, such as 565 RGB.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
                        | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        draw(argb, width, height, x, y, manipulation);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int width = img.getWidth();
        int height = img.getHeight();
        int[] argb = new int[width * height];
        img.getRGB(argb, 0, width, 0, 0, width, height);
        boolean turned = (manipulation & 0x1FFF) % 180 == 90;
        int w = turned ? height : width;
        int h = turned ? width : height;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        draw(argb, width, height, x, y, manipulation);
    }

    /** Reads back what was drawn on the image behind this Graphics, as 4444 ARGB pixels. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        // Format is ignored here too, so 4444 ARGB is always written, whereas the Nokia API can
        // also read pixels back in its other formats.
        int[] argb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(),
                width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | ((p >> 20) & 0xF) << 8
                        | ((p >> 12) & 0xF) << 4 | ((p >> 4) & 0xF));
            }
        }
    }

    /** Flips first, then turns counter-clockwise by 90, 180 or 270 degrees, then draws. */
    private void draw(int[] argb, int width, int height, int x, int y, int manipulation) {
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int turn = (manipulation & 0x1FFF) % 360;
        int w = turn % 180 == 90 ? height : width;
        int h = turn % 180 == 90 ? width : height;
        int[] out = new int[argb.length];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int fx = flipX ? width - 1 - sx : sx;
                int fy = flipY ? height - 1 - sy : sy;
                int dx = fx;
                int dy = fy;
                if (turn == 90) {
                    dx = fy;
                    dy = width - 1 - fx;
                } else if (turn == 180) {
                    dx = width - 1 - fx;
                    dy = height - 1 - fy;
                } else if (turn == 270) {
                    dx = height - 1 - fy;
                    dy = fx;
                }
                out[dy * w + dx] = argb[sy * width + sx];
            }
        }
        // Only the part inside the clip is drawn, as on the phone; MIDP's drawRGB refuses the rest.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (left < right && top < bottom) {
            g.drawRGB(out, (top - y) * w + left - x, w, left, top, right - left, bottom - top, true);
        }
    }
}
