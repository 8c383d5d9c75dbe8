// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): direct graphics over MicroEmulator's
// MIDP graphics, and mutable images that keep transparency.
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable image whose every pixel starts as the given ARGB colour, transparency kept. */
    public static Image createImage(int width, int height, int argb) {
        ArgbImage image = new ArgbImage(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.pixels.setRGB(x, y, argb);
            }
        }
        return image;
    }

    /** MicroEmulator's mutable images are opaque; this one keeps an alpha channel. */
    static final class ArgbImage extends J2SEMutableImage {

        final BufferedImage pixels;

        ArgbImage(int width, int height) {
            super(width, height);
            pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        public java.awt.Image getImage() {
            return pixels;
        }

        public Graphics getGraphics() {
            Graphics2D g = pixels.createGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public int[] getData() {
            return pixels.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
        }

        public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
            pixels.getRGB(x, y, width, height, argb, offset, scanlength);
        }
    }
}
