/*
 * MIDlet entry point: the constructor picks keypad codes for the device, startApp loads shared
 * resources into RaceWorld's static fields and shows a new RaceWorld canvas, and quit tears
 * everything down. Progress and settings travel through one RMS record, which saveScore writes and
 * loadResources reads back in the same field order. Resource loading runs before the canvas is
 * constructed, and destroyApp later drops the static references it filled.
 */
package mini;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements FrameSource
{
    public int score;

    public int bestScore;

    public int lives;

    private RaceWorld canvas;

    /**
     * Set by the constructor; quit uses it to destroy and notify, then clears it.
     */
    public static MainClass instance;

    /**
     * Value of the microedition.platform system property, compared to choose the key layout.
     */
    public static String platform;

    /**
     * Shared by saveScore and loadResources; each one opens and closes the store around its own
     * access.
     */
    public static RecordStore recordStore;

    public int ammo;

    public int difficulty;

    public int level;

    public int stage;

    public byte mode;

    public int energy;

    /**
     * Character codes for the control keys, assigned by the constructor for the detected device.
     */
    public static int keyLeft;

    public static int keyUp;

    public static int keyDown;

    public static int keyRight;

    public static int keyFire;

    public static int keySoft;

    static
    {
        System.gc();
    }

    public MainClass()
    {
        instance = this;
        platform = System.getProperty("microedition.platform");
        // The Nokia 3650 has its keypad laid out differently
        if (platform.equals("Nokia3650"))
        {
            MainClass.keyUp = '3';
            MainClass.keyFire = '8';
            MainClass.keyDown = '4';
            MainClass.keyRight = '7';
            MainClass.keyLeft = '6';
            MainClass.keySoft = '5';
            // RaceWorld's pageStep and minPage also depend on the device: 1 and 1 here, 2 and 0
            // otherwise.
            RaceWorld.pageStep = 1;
            RaceWorld.minPage = 1;
        }
        else
        {
            MainClass.keyUp = '4';
            MainClass.keyFire = '6';
            MainClass.keyDown = '5';
            MainClass.keyRight = '5';
            MainClass.keyLeft = '0';
            MainClass.keySoft = '8';
            RaceWorld.pageStep = 2;
            RaceWorld.minPage = 0;
        }
    }

    /**
     * Drops RaceWorld's static references to images, tables, sounds, sprites and objects so their
     * memory can be reclaimed; the unconditional flag is never read.
     */
    public void destroyApp(boolean unconditional)
    {
        RaceWorld.glyphSet = null;
        RaceWorld.glyphSetAlt = null;
        RaceWorld.tileMap = null;
        RaceWorld.levelTiles = null;
        RaceWorld.carSpritesA = null;
        RaceWorld.carSpritesB = null;
        RaceWorld.carModSprites = null;
        RaceWorld.selectSprites = null;
        RaceWorld.uiSprites = null;
        RaceWorld.splashSprites = null;
        RaceWorld.frameImages = null;
        RaceWorld.shadowSprites = null;
        RaceWorld.textData = null;
        RaceWorld.menuLabels = null;
        RaceWorld.basePalette = null;
        RaceWorld.sceneData = null;
        RaceWorld.mapData = null;
        RaceWorld.pixelBuffer = null;
        RaceWorld.vehicleSprites = null;
        RaceWorld.bullets = null;
        RaceWorld.bannerText = null;
        RaceWorld.pursuerCar = null;
        RaceWorld.objectSlots = null;
        RaceWorld.backImage = null;
        RaceWorld.sfxTitle = null;
        RaceWorld.imageA = null;
        RaceWorld.imageB = null;
        RaceWorld.backBuffer = null;
        RaceWorld.sinCosTable = null;
        RaceWorld.paletteColors = null;
        RaceWorld.uiSprites = null;
        RaceWorld.objectSlots = null;
    }

    public void pauseApp()
    {
    }

    /**
     * Order matters: release resources, tell the application manager the MIDlet has ended, then
     * clear instance last, because the first two calls go through it.
     */
    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Serializes the progress fields into one record in the HiScore store. Only the even entries
     * of scoreTable, indices 0 to 18, are stored. Every exception, including one from closing the
     * store, is caught and ignored.
     */
    public final void saveScore(byte newRecord)
    {
        ByteArrayOutputStream bytearrayoutputstream;
        DataOutputStream dataoutputstream;
        byte data[];

        bytearrayoutputstream = new ByteArrayOutputStream();
        dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            // Record layout: the langIndex byte, eight ints, the mode byte, then ten
            // scoreTable bytes, 44 bytes in all. loadResources reads the same fields in the same
            // order, so any change here must be made there too.
            dataoutputstream.writeByte(RaceWorld.langIndex);
            dataoutputstream.writeInt(bestScore);
            dataoutputstream.writeInt(score);
            dataoutputstream.writeInt(level);
            dataoutputstream.writeInt(stage);
            dataoutputstream.writeInt(difficulty);
            dataoutputstream.writeInt(lives);
            dataoutputstream.writeInt(ammo);
            dataoutputstream.writeInt(energy);
            dataoutputstream.writeByte(mode);
            for (int i = 0; i < 10; i++)
            {
                dataoutputstream.writeByte(FrameSource.scoreTable[i * 2]);
            }

            dataoutputstream.close();
            data = bytearrayoutputstream.toByteArray();
            // Opening with true creates the store on first use.
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // 1 creates the record, anything else overwrites the existing one
            if (newRecord == 1)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                // Record 1 is the only record written: in a new RMS store the first record added
                // gets id 1, and that is the record addRecord creates on first run.
                recordStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception exception)
        {
        }
        finally
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * getAppProperty returns null when the shop property is absent. Loading runs before the
     * RaceWorld constructor, so the statics it fills are assigned when the canvas is built.
     */
    public void startApp()
    {
        System.gc();
        RaceWorld.extraEntry = getAppProperty("shop");
        loadResources();
        canvas = new RaceWorld();
        Display.getDisplay(this).setCurrent(canvas);
    }


    /**
     * Fills RaceWorld's statics in a fixed sequence: two 168 by 168 off-screen images with their
     * Graphics and Nokia DirectGraphics, the saved record, sounds, palette, road sprites, fonts
     * and character tables. Every group except the images and road sprites has its own try, so a
     * failure skips only the rest of that group and leaves its fields unset.
     */
    private void loadResources()
    {
        RaceWorld.imageA = Image.createImage(168, 168);
        RaceWorld.imageB = Image.createImage(168, 168);
        RaceWorld.bufferA = RaceWorld.imageA.getGraphics();
        RaceWorld.bufferB = RaceWorld.imageB.getGraphics();
        RaceWorld.directA = DirectUtils.getDirectGraphics(RaceWorld.bufferA);
        RaceWorld.directB = DirectUtils.getDirectGraphics(RaceWorld.bufferB);

        try
        {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // A store that already holds a record is read in saveScore's order; an empty store
            // means first launch.
            if (recordStore.getNumRecords() != 0)
            {
                byte[] record = recordStore.getRecord(1);
                DataInputStream inputstream = new DataInputStream(new ByteArrayInputStream(record));
                RaceWorld.langIndex = inputstream.readByte();
                bestScore = inputstream.readInt();
                score = inputstream.readInt();
                level = inputstream.readInt();
                stage = inputstream.readInt();
                difficulty = inputstream.readInt();
                lives = inputstream.readInt();
                ammo = inputstream.readInt();
                energy = inputstream.readInt();
                mode = inputstream.readByte();
                for (int i = 0; i < 10; i++)
                {
                    FrameSource.scoreTable[i * 2] = inputstream.readByte();
                }

                inputstream.close();
                recordStore.closeRecordStore();
            }
            else
            {
                // First run: store default values
                RaceWorld.langIndex = ~0;
                bestScore = ~0;
                score = 0;
                level = 0;
                stage = 0;
                difficulty = 0;
                lives = 0;
                ammo = 1;
                energy = 1;
                mode = 1;
                recordStore.closeRecordStore();
                // The store is closed first because saveScore opens and closes it itself; the flag
                // 1 makes saveScore add the record instead of overwriting it.
                saveScore((byte)1);
            }
        }
        catch (Exception exception1)
        {
        }

        // sound.bin holds the tone sequences back to back
        byte sound[] = new byte[164];
        try
        {
            // Seven sequences are read one after another at fixed lengths of 164, 114, 43, 92, 60,
            // 21 and 29 bytes, 523 in total, so these sizes must follow the file's layout in
            // order.
            InputStream input = this.getClass().getResourceAsStream("/mini/Resources/sound.bin");
            input.read(sound);
            // Each buffer becomes a Nokia Sound in tone format.
            RaceWorld.sfxTitle = new Sound(sound, Sound.FORMAT_TONE);

            byte sound2[] = new byte[114];
            input.read(sound2);
            RaceWorld.sfxRace = new Sound(sound2, Sound.FORMAT_TONE);

            sound2 = new byte[43];
            input.read(sound2);
            RaceWorld.sfxFinish = new Sound(sound2, Sound.FORMAT_TONE);

            sound2 = new byte[92];
            input.read(sound2);
            RaceWorld.sfxMenu = new Sound(sound2, Sound.FORMAT_TONE);

            sound2 = new byte[60];
            input.read(sound2);
            RaceWorld.sfxWin = new Sound(sound2, Sound.FORMAT_TONE);

            sound2 = new byte[21];
            input.read(sound2);
            RaceWorld.sfxHit = new Sound(sound2, Sound.FORMAT_TONE);

            sound2 = new byte[29];
            input.read(sound2);
            RaceWorld.sfxCrash = new Sound(sound2, Sound.FORMAT_TONE);
            input.close();
        }
        catch (IOException e)
        {
        }

        try
        {
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(
                "/mini/Resources/paletas.bin"));

            // paletas.bin starts with its byte count, followed by that many bytes of 16-bit
            // colours: a count of 64 yields 32 entries.
            int tam = is.readInt();
            RaceWorld.paletteColors = new short[tam >> 1];

            for (int i = 0; i < (tam >> 1); i++)
            {
                RaceWorld.paletteColors[i] = is.readShort();
            }
            is.close();
        }
        catch (Exception e3)
        {
        }

        // Built outside any try, so an exception thrown here propagates out of loadResources and
        // startApp.
        RaceWorld.roadSprites = new PalettedSprite(
            null,
            "/mini/Resources/topgam_total.bin",
            (short)6,
            (short)0,
            FrameSource.topgamPaletteIndices,
            FrameSource.topgamAlphaFlags,
            (byte)5,
            FrameSource.topgamFrameSizes);
        
        try
        {
            // The two glyph sets hold 160 and 96 frames and both use fontAlphaFlags.
            RaceWorld.glyphSet = new PalettedSprite(
                null,
                "/mini/Resources/typo.bin",
                (short)160,
                FrameSource.fontPaletteIndices,
                FrameSource.fontAlphaFlags,
                (byte)8,
                FrameSource.fontFrameSizes,
                FrameSource.fontSheetGrid);
            RaceWorld.glyphSetAlt = new PalettedSprite(null,
                "/mini/Resources/tex_typo_small.bin",
                (short)96,
                FrameSource.smallFontPaletteIndices,
                FrameSource.fontAlphaFlags,
                (byte)8,
                FrameSource.smallFontFrameSizes,
                FrameSource.smallFontSheetGrid);

            DataInputStream dis = null;
            // tables.bin holds four tables back to back, read in this order at 160, 222, 93 and
            // 190 bytes; each array's size sets how much its read takes.
            RaceWorld.charWidths = new byte[160];
            RaceWorld.charMap = new byte[222];
            RaceWorld.altCharMap = new byte[93];
            RaceWorld.altCharWidths = new byte[190];

            while (dis == null)
            {
                dis = new DataInputStream(this.getClass().getResourceAsStream("/mini/Resources/tables.bin"));
            }

            dis.read(RaceWorld.charWidths);
            dis.read(RaceWorld.charMap);
            dis.read(RaceWorld.altCharMap);
            dis.read(RaceWorld.altCharWidths);
            dis.close();
        }
        catch (Exception exception2)
        {
        }
    }
}
