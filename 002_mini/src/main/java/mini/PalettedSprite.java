/*
 * Loads paletted sprite frames from a resource stream and keeps them in a form chosen by bits 2-4
 * of formatFlags. Value 0x8 keeps packed palette indices for later decoding by unpackFrame, and
 * 0x10 (second constructor only) decodes rows into 16-bit color arrays. Any other value draws each
 * frame into a DirectGraphics image. The low two format bits give 2, 4 or 8 bits per pixel, and
 * each index is looked up in RaceWorld.paletteColors inside a 16-entry block picked by the frame's
 * palette index.
 */
package mini;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PalettedSprite implements SpriteSource {

    /**
     * Reads frameCount frames from the start of the stream; only this constructor sets tileColumns
     * and tileRows, which the 2 bits-per-pixel sheet path needs. Any exception is swallowed,
     * leaving the sprite partly loaded.
     */
    public PalettedSprite(InputStream fileStream, String resourceName, short frameCount, byte[] palettes, boolean[] alphaFlags, byte formatFlags, short[] frameSizes, byte[] columnsByRows) {
        this.frameSizes = frameSizes;
        this.formatFlags = formatFlags;
        this.paletteIndices = palettes;
        this.alphaFlags = alphaFlags;
        this.tileColumns = columnsByRows[0];
        this.tileRows = columnsByRows[1];
        try {
            if (fileStream == null) {
                // A null stream means the data is read from the named class resource instead.
                fileStream = getClass().getResourceAsStream(resourceName);
            }
            if ((this.formatFlags & 0x1c) == 0x8) {
                readPixelData(fileStream, frameCount);
            } else {
                loadImages(fileStream, frameCount, false);
            }
            // The stream is closed only when a resource name was given, so a caller's stream
            // passed with a null name stays open.
            if (resourceName != null) {
                fileStream.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Like the first constructor, but first skips offset frames and supports the 0x10 row-decoded
     * form.
     */
    public PalettedSprite(InputStream inputStream, String resourceName, short frameCount, short offset, byte[] palettes, boolean[] alphaFlags, byte formatFlags, short[] frameSizes) {
        this.frameSizes = frameSizes;
        this.formatFlags = formatFlags;
        this.paletteIndices = palettes;
        this.alphaFlags = alphaFlags;
        try {
            if (inputStream == null) {
                inputStream = getClass().getResourceAsStream(resourceName);
            }
            // skipFrames runs before the per-frame arrays are trimmed, so it indexes frameSizes
            // from the first frame in the file.
            skipFrames(inputStream, offset);
            if ((this.formatFlags & 0x1c) == 0x8) {
                readPixelData(inputStream, frameCount);
            } else if ((this.formatFlags & 0x1c) == 0x10) {
                readFrames(inputStream, frameCount, offset);
            } else {
                loadImages(inputStream, frameCount, false);
            }
            // Keep only the per-frame entries of the frames that were actually loaded
            if (this.frameSizes.length > 2 && offset != 0) {
                // Example: offset 2 and frameCount 3 copy the source pairs at indices 4..9 into
                // indices 0..5.
                this.frameSizes = new short[frameCount * 2];
                for (int i = 0; i < frameCount; i++) {
                    this.frameSizes[i * 2] = frameSizes[(i + offset) * 2];
                    this.frameSizes[i * 2 + 1] = frameSizes[(i + offset) * 2 + 1];
                }
            }
            if (this.paletteIndices.length > 1 && offset != 0) {
                this.paletteIndices = new byte[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    this.paletteIndices[i] = palettes[i + offset];
                }
            }
            if (this.alphaFlags.length > 1 && offset != 0) {
                this.alphaFlags = new boolean[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    this.alphaFlags[i] = alphaFlags[i + offset];
                }
            }
            if (resourceName != null) {
                inputStream.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Expands packed palette indices into colors: the low two format bits select
     * 2 bits per pixel (0), 4 bits per pixel (1) or one byte per pixel (otherwise).
     */
    public static void unpackPixels(byte[] paletteIndices, short[] outPixels, int paletteOffset, int pixelCount, int inOffset, int outOffset, byte formatFlags) {
        // Each palette covers 16 entries, so palette 3 starts at color index 48.
        paletteOffset *= 16;
        if ((formatFlags & 3) == 0) {
            // The pixel offset becomes a byte offset, since four pixels share one byte.
            inOffset >>= 2;
            int i = 0;
            int j = 0;
            for (; i < pixelCount; i += 4) {
                int k = outOffset + i;
                int l = paletteIndices[inOffset + j] & 0xff;
                // The highest bit pair is the first pixel: byte 0xE4 (11 10 01 00) yields indices
                // 3, 2, 1, 0. pixelCount must be a multiple of 4 because each pass writes four
                // pixels.
                outPixels[k + 3] = RaceWorld.paletteColors[paletteOffset + (l & 3)];
                l >>= 2;
                outPixels[k + 2] = RaceWorld.paletteColors[paletteOffset + (l & 3)];
                l >>= 2;
                outPixels[k + 1] = RaceWorld.paletteColors[paletteOffset + (l & 3)];
                l >>= 2;
                outPixels[k] = RaceWorld.paletteColors[paletteOffset + (l & 3)];
                j++;
            }
        } else if ((formatFlags & 3) == 1) {
            inOffset >>= 1;
            int i = 0;
            int j = 0;
            while (i < pixelCount) {
                int k = outOffset + i;
                int l = paletteIndices[inOffset + j] & 0xff;
                // The high nibble is the first pixel, so 0x5A gives indices 5 then 10; each pass
                // writes two pixels.
                outPixels[k] = RaceWorld.paletteColors[paletteOffset + ((l & 0xff) >> 4)];
                outPixels[k + 1] = RaceWorld.paletteColors[paletteOffset + (l & 0xf)];
                i += 2;
                j++;
            }
        } else {
            // At one byte per pixel the full 0..255 index is added to the palette offset.
            for (int i = 0; i < pixelCount; i++) {
                int j = paletteIndices[inOffset + i] & 0xff;
                outPixels[outOffset + i] = RaceWorld.paletteColors[paletteOffset + j];
            }
        }
    }

    /**
     * Decodes one frame from pixelIndexData into outArray starting at index 0, using that frame's
     * size and palette when per-frame entries exist. Only 2 and 4 bits per pixel are handled here;
     * any non-zero low format bits take the 4-bit branch.
     */
    public final void unpackFrame(short[] outArray, short frameIdx) {
        int i = frameSizes[0] * frameSizes[1];
        if (frameSizes.length > 2) {
            i = frameSizes[frameIdx * 2] * frameSizes[frameIdx * 2 + 1];
        }
        int paletteOffset = paletteIndices[0] * 16;
        if (paletteIndices.length > 1) {
            paletteOffset = paletteIndices[frameIdx] * 16;
        }
        if ((formatFlags & 3) == 0) {
            int j = 0;
            int k = 0;
            for (; j < i; j += 4) {
                byte b1 = pixelIndexData[frameIdx][k];
                outArray[j + 3] = RaceWorld.paletteColors[paletteOffset + (b1 & 3)];
                // Shifting the signed byte brings in sign bits, but masking with 3 keeps only the
                // pair wanted.
                b1 >>= 2;
                outArray[j + 2] = RaceWorld.paletteColors[paletteOffset + (b1 & 3)];
                b1 >>= 2;
                outArray[j + 1] = RaceWorld.paletteColors[paletteOffset + (b1 & 3)];
                b1 >>= 2;
                outArray[j] = RaceWorld.paletteColors[paletteOffset + (b1 & 3)];
                k++;
            }
        } else {
            int i1 = 0;
            for (int j = 0; i1 < i; j++) {
                byte byte1 = pixelIndexData[frameIdx][j];
                outArray[i1] = RaceWorld.paletteColors[paletteOffset + ((byte1 & 0xff) >> 4)];
                outArray[i1 + 1] = RaceWorld.paletteColors[paletteOffset + (byte1 & 0xf)];
                i1 += 2;
            }
        }
    }

    private void readPixelData(InputStream fileStream, short frameCount) throws Exception {
        pixelIndexData = new byte[frameCount][];
        // i is the shift from pixel count to byte count: 2 for 2 bits per pixel, 0 for one byte
        // per pixel, 1 otherwise.
        int i = 1;
        if ((formatFlags & 3) == 0) {
            i = 2;
        } else if ((formatFlags & 3) == 2) {
            i = 0;
        }
        if ((formatFlags & 3) == 0) {
            // The data is one tiled sheet; cut it into separate frames
            int j = frameSizes[0] * frameSizes[1] >> i;
            byte[] pixelData = new byte[frameCount * j];
            fileStream.read(pixelData);
            int k = 0;
            // Frames are numbered down each column of tiles first, so frame k is column l, row i1
            // with k = l * tileRows + i1.
            for (int l = 0; l < tileColumns; l++) {
                for (int i1 = 0; i1 < tileRows; i1++) {
                    pixelIndexData[k] = new byte[j];
                    int j1 = 0;
                    for (int k1 = 0; k1 < frameSizes[1]; k1++) {
                        for (int l1 = 0; l1 < frameSizes[0] >> i; l1++) {
                            // Example with tileColumns 2 and 8x8 frames at 2 bits per pixel: a
                            // frame row is 2 bytes and a sheet row 4, so pixel row 3 of the tile
                            // in column 1 starts at (1 + 3*2) * 2 = 14, and tile row 1 starts at 1
                            // * 2 * 16 = 32.
                            pixelIndexData[k][j1] = pixelData[i1 * tileColumns * j + (l + k1 * tileColumns) * (frameSizes[0] >> i) + l1];
                            j1++;
                        }

                    }

                    k++;
                }

            }

            System.gc();
        } else {
            // Frames are stored one after another, each sized from its own width and height when
            // frameSizes holds per-frame pairs.
            for (int i1 = 0; i1 < frameCount; i1++) {
                int j1 = frameSizes[0] * frameSizes[1];
                if (frameSizes.length > 2) {
                    j1 = frameSizes[i1 * 2] * frameSizes[i1 * 2 + 1];
                }
                pixelIndexData[i1] = new byte[j1 >> i];
                fileStream.read(pixelIndexData[i1]);
            }
        }
    }

    /**
     * Reads each frame's packed indices, decodes them with unpackPixels and draws them into a
     * DirectGraphics image.
     */
    private void loadImages(InputStream inputStream, short frameCount, boolean redraw) throws Exception {
        // With redraw set, the existing images are redrawn in place, so images must already hold
        // frameCount entries.
        if (!redraw) {
            images = new Image[frameCount];
        }
        int i = 1;
        if ((formatFlags & 3) == 0) {
            i = 2;
        }
        for (int j = 0; j < frameCount; j++) {
            short width = frameSizes[0];
            short height = frameSizes[1];
            if (frameSizes.length > 2) {
                width = frameSizes[j * 2];
                height = frameSizes[j * 2 + 1];
            }
            if (!redraw) {
                // The new image starts filled with ARGB 0, which is fully transparent.
                images[j] = DirectUtils.createImage(width, height, 0);
            }
            DirectGraphics directgraphics = DirectUtils.getDirectGraphics(images[j].getGraphics());
            byte palette = paletteIndices[0];
            if (paletteIndices.length > 1) {
                palette = paletteIndices[j];
            }
            boolean alpha = alphaFlags[0];
            if (alphaFlags.length > 1) {
                alpha = alphaFlags[j];
            }
            // Bytes read per frame are width*height shifted by 2 for 2 bits per pixel and by 1 for
            // every other format.
            byte[] pixelData = new byte[width * height >> i];
            short[] outArray = new short[width * height];
            inputStream.read(pixelData);
            unpackPixels(pixelData, outArray, palette, width * height, 0, 0, formatFlags);
            // Pixels are drawn as 16-bit ARGB 4444; alpha controls whether the alpha channel is
            // used.
            directgraphics.drawPixels(outArray, alpha, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

    }

    /**
     * Decodes frames into 16-bit color arrays row by row. It adds offset to its indexes because
     * the constructor trims the per-frame arrays only after loading.
     */
    private void readFrames(InputStream inputStream, short frameCount, int offset) throws Exception {
        pixelFrames = new short[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            short width = frameSizes[0];
            short height = frameSizes[1];
            if (frameSizes.length > 2) {
                width = frameSizes[(i + offset) * 2];
                height = frameSizes[(i + offset) * 2 + 1];
            }
            pixelFrames[i] = new short[width * height];
            byte palette = paletteIndices[0];
            if (paletteIndices.length > 1) {
                palette = paletteIndices[i + offset];
            }
            // Rows are stored at 4 bits per pixel and decoded one at a time
            byte[] pixelData = new byte[width >> 1];
            for (int j = 0; j < height; j++) {
                inputStream.read(pixelData);
                // Each decoded row lands at width * j, so rows follow one another in
                // pixelFrames[i].
                unpackPixels(pixelData, pixelFrames[i], palette, width, 0, width * j, formatFlags);
            }

        }

    }

    /**
     * Sets the first frameCount palette entries to one palette, then rereads the named resource
     * and redraws the existing images with it. paletteIndices must hold at least frameCount
     * entries, and images must already exist. Exceptions are swallowed.
     */
    public final void loadPalettedResource(String resourceName, short frameCount, byte palette) {
        for (int i = 0; i < frameCount; i++) {
            paletteIndices[i] = palette;
        }
        try {
            InputStream inputstream = getClass().getResourceAsStream(resourceName);
            loadImages(inputstream, frameCount, true);
            inputstream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Skips frameCount frames at 4 bits per pixel, so a 16x16 frame skips 128 bytes.
     */
    private void skipFrames(InputStream inputStream, short frameCount) throws Exception {
        for (int i = 0; i < frameCount; i++) {
            int j = frameSizes[0] * frameSizes[1];
            if (frameSizes.length > 2) {
                j = frameSizes[i * 2] * frameSizes[i * 2 + 1];
            }
            inputStream.skip(j >> 1);
        }
    }

    /**
     * Decoded 16-bit colors per frame, filled only in the 0x10 form.
     */
    public short[][] pixelFrames;
    /**
     * Packed palette indices per frame, filled only in the 0x8 form and decoded by unpackFrame.
     */
    public byte[][] pixelIndexData;
    /**
     * Either one width/height pair shared by all frames or one pair per frame.
     */
    public short[] frameSizes;
    public Image[] images;
    public byte formatFlags;
    /**
     * One palette number for all frames or one per frame; each is multiplied by 16 to index
     * RaceWorld.paletteColors.
     */
    public byte[] paletteIndices;
    /**
     * Whether drawPixels uses the alpha channel, shared or per frame like paletteIndices.
     */
    public boolean[] alphaFlags;
    /**
     * Number of tile columns and rows in the sheet cut by readPixelData at 2 bits per pixel.
     */
    public byte tileColumns;
    public byte tileRows;
}
