/*
 * Holds a set of palette-indexed sprites, either as packed index bytes per frame for later
 * expansion by unpackFrame or as Images decoded once at load. Colours come from the shared
 * Game.palette, with 16 entries per palette number. dims holds one width and height pair for all
 * frames or one pair per frame; palettes and hasAlpha likewise hold one shared value or one per
 * frame. The low two bits of format select how many bits each pixel index takes.
 */
package mini;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet implements Constants {

    public byte[][] frames;
    public byte[] palettes;
    public Image[] images;
    public byte format;
    public short[] dims;
    public boolean[] hasAlpha;

    public SpriteSheet(InputStream in, String resourcePath, short count, byte[] palettes, boolean[] hasAlpha, byte format, short[] dims) {
        this.dims = dims;
        this.format = format;
        this.palettes = palettes;
        this.hasAlpha = hasAlpha;
        try {
            if (in == null) {
                in = this.getClass().getResourceAsStream(resourcePath);
            }

            // Bits 2 to 4 equal to 8 keep packed frames; anything else decodes into images. For
            // format 6 those bits give 4, so images are built, and 6 & 3 = 2 selects 4 bits per
            // pixel.
            if ((this.format & 28) == 8) {
                this.loadPacked(in, count);
            } else {
                this.loadImages(in, count, false);
            }
            // The stream is closed whenever a path is given, even if the caller passed the stream
            // in; any error leaves the sheet partly loaded.
            if (resourcePath != null) {
                in.close();
            }
        } catch (Exception ignored) {
        }
    }

    // Expands 2-, 4- or 8-bit palette indices into 4444 colours
    public static void decodePixels(byte[] data, short[] out, int paletteIndex,
            int pixelCount, int inOffset, int outOffset, byte format) {
        // inOffset and outOffset count pixels, so the 2-bit and 4-bit branches turn inOffset into
        // a byte offset by shifting.
        int paletteBase = paletteIndex * 16;

        int start;
        int pixel;
        int byteIndex;
        int dst;
        if ((format & 3) == 0) {
            start = inOffset >> 2;
            pixel = 0;

            for (byteIndex = 0; pixel < pixelCount; ++byteIndex) {
                dst = outOffset + pixel;

                int packed = data[start + byteIndex] & 255;
                // The first pixel is in the top bits: byte 0xB4 yields indices 2, 3, 1, 0. Four
                // pixels are written per byte, so out needs pixelCount rounded up to a multiple of
                // 4.
                out[dst + 3] =
                        Game.palette[paletteBase + (packed & 3)];
                out[dst + 2] =
                        Game.palette[paletteBase + ((packed >>= 2) & 3)];
                out[dst + 1] =
                        Game.palette[paletteBase + ((packed >>= 2) & 3)];
                out[dst] =
                        Game.palette[paletteBase + (packed >> 2 & 3)];
                pixel += 4;
            }

        } else if ((format & 3) == 2) {
            start = inOffset >> 1;
            pixel = 0;

            for (byteIndex = 0; pixel < pixelCount; ++byteIndex) {
                dst = outOffset + pixel;

                byte packedByte = data[start + byteIndex];
                // High nibble first: byte 0x3A yields indices 3 and 10.
                out[dst] =
                        Game.palette[paletteBase + ((packedByte & 255) >> 4)];
                out[dst + 1] =
                        Game.palette[paletteBase + (packedByte & 15)];
                pixel += 2;
            }

        } else {
            for (start = 0; start < pixelCount; ++start) {
                int packed = data[inOffset + start] & 255;

                // A whole byte indexes the palette, so it can reach up to 255 entries past the
                // base.
                out[outOffset + start] = Game.palette[paletteBase + (packed)];
            }
        }
    }

    public final void unpackFrame(short[] dst, short frame) {
        int pixelCount = dims[0] * dims[1];

        if (dims.length > 2) {
            pixelCount = dims[frame * 2] * dims[frame * 2 + 1];
        }

        // The palette number of a frame selects a 16-entry block, so palette 2 starts at entry 32.
        int paletteBase = palettes[0] * 16;
        if (palettes.length > 1) {
            paletteBase = palettes[frame] * 16;
        }

        int pixel;
        int byteIndex;
        byte shifted;
        byte packed;
        // Only two depths are handled here: 0 means 2 bits per pixel, and anything else is read as
        // 4. dst must hold pixelCount rounded up to a multiple of 4 or 2.
        if ((format & 3) == 0) {
            pixel = 0;
            byteIndex = 0;

            for (; pixel < pixelCount; pixel += 4, ++byteIndex) {
                packed = frames[frame][byteIndex];

                dst[pixel + 3] = Game.palette[paletteBase
                        + (packed & 3)];
                dst[pixel + 2] = Game.palette[paletteBase
                        + ((shifted = (byte) (packed >> 2)) & 3)];
                dst[pixel + 1] = Game.palette[paletteBase
                        + ((shifted = (byte) (shifted >> 2)) & 3)];
                dst[pixel] = Game.palette[paletteBase
                        + (shifted >> 2 & 3)];
            }
        } else {
            pixel = 0;
            byteIndex = 0;

            for (; pixel < pixelCount; pixel += 2, ++byteIndex) {
                packed = frames[frame][byteIndex];

                dst[pixel] = Game.palette[paletteBase
                        + ((packed & 255) >> 4)];
                dst[pixel + 1] = Game.palette[paletteBase
                        + (packed & 15)];
            }
        }
    }

    private void loadPacked(InputStream in, short count) throws
            Exception {

        this.frames = new byte[count][];

        // The shift turns a pixel count into a byte count: 2 for 2-bit, 0 for 8-bit and 1
        // otherwise.
        int shift = 1;
        if ((this.format & 3) == 0) {
            shift = 2;
        } else if ((this.format & 3) == 3) {
            shift = 0;
        }

        int frameSize;
        int frameIndex;
        int size;
        int dstIndex;
        int line;
        if ((this.format & 3) == 0) {
            frameSize = this.dims[0] * this.dims[1] >> shift;
            byte[] packed = new byte[count * frameSize];
            // The whole block is read at once; the loops below always fill 160 frames, so count
            // must be at least 160.
            new DataInputStream(in).readFully(packed);
            int gridIndex;
            gridIndex = 0;

            // 2-bit frames are stored as a 20 x 8 grid sharing one block
            for (int column = 0; column < 20; ++column) {
                for (int row = 0; row < 8; ++gridIndex) {
                    this.frames[gridIndex] = new byte[frameSize];

                    dstIndex = 0;

                    for (line = 0; line < this.dims[1]; ++line) {
                        for (int x = 0; x
                                < this.dims[0] >> shift; ++dstIndex) {
                            this.frames[gridIndex][dstIndex] =
                                    packed[row * 20 * frameSize + (column
                                            + line * 20) * (this.dims[0]
                                            >> shift) + x];
                            ++x;
                        }
                    }

                    ++row;
                }
            }
            System.gc();
        } else {
            for (frameIndex = 0; frameIndex < count; ++frameIndex) {
                size = this.dims[0] * this.dims[1];
                if (this.dims.length > 2) {
                    size = this.dims[frameIndex * 2] * this.dims[frameIndex * 2 + 1];
                }

                // Other depths store frames one after another, each with its own size when dims
                // has a pair per frame.
                this.frames[frameIndex] = new byte[size >> shift];
                new DataInputStream(in).readFully(this.frames[frameIndex]);
            }
        }
    }

    private void loadImages(InputStream input, short numImages, boolean reuseImages)
            throws
            Exception {
        // When reuseImages is true, images must already exist, since they are drawn into and not
        // created.
        if (!reuseImages) {
            this.images = new Image[numImages];
        }

        int shift = 1;
        if ((this.format & 3) == 0) {
            shift = 2;
        } else if ((this.format & 3) == 3) {
            shift = 0;
        }

        int paletteIndex;
        for (int val = 0; val < numImages; ++val) {
            int width = this.dims[0];
            int height = this.dims[1];
            if (this.dims.length > 2) {
                width = this.dims[val * 2];
                height = this.dims[val * 2 + 1];
            }

            if (!reuseImages) {
                // New images start with every pixel at ARGB 0 before the decoded pixels are drawn.
                this.images[val] = DirectUtils.createImage(width, height, 0);
            }

            DirectGraphics graphics = DirectUtils.getDirectGraphics(this.images[val].getGraphics());

            paletteIndex = this.palettes[0];
            if (this.palettes.length > 1) {
                paletteIndex = this.palettes[val];
            }

            boolean alpha = this.hasAlpha[0];
            if (this.hasAlpha.length > 1) {
                alpha = this.hasAlpha[val];
            }

            // A 16 by 16 image at 4 bits per pixel reads 128 bytes, then expands them to 256 ARGB
            // shorts.
            byte[] packed = new byte[width * height >> shift];
            short[] pixels = new short[width * height];
            new DataInputStream(input).readFully(packed);
            decodePixels(packed, pixels, paletteIndex, width * height, 0, 0,
                    this.format);

            graphics.drawPixels(pixels, alpha, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    public final void fillPalette(short count, byte paletteIndex) {
        // palettes is the array passed to the constructor, so this also changes the caller's
        // array. Only later unpackFrame calls use the new values; images already drawn keep their
        // colours.
        for (int i = 0; i < count; ++i) {
            this.palettes[i] = paletteIndex;
        }
    }
}
