/*
 * Runs the MIDlet lifecycle and keeps one saved record of settings and progress. startApp turns
 * the backlight on and calls loadHiScore, which reads the record or creates it with defaults, then
 * loads sounds, the colour palette and animation tables from a bundled resource into Game's static
 * fields. Only after that does startApp create the Game canvas and show it. saveHiScore writes the
 * same nine values in the order loadHiScore reads them, so the two must change together. Both
 * methods share the static recordStore and close it when they finish.
 */
package mini;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements Constants {

    public static RecordStore recordStore;
    /**
     * Set by the constructor so static code such as quit can reach the running MIDlet.
     */
    public static MainClass instance;
    /**
     * These nine values, plus Game.langIndex, make up record 1 of the store.
     */
    public int level, score, difficulty, maxHits, bonus, stage, multiplier, timer;
    private Game canvas;

    static {
        System.gc();
    }

    public MainClass() {

        MainClass.instance = this;
    }

    public void destroyApp(boolean unconditional) {
        // Level 0 for light 0 turns off the backlight that startApp set to 100.
        DeviceControl.setLights(0, 0);
    }

    public void pauseApp() {
    }

    public static void quit() {
        MainClass.instance.destroyApp(true);
        MainClass.instance.notifyDestroyed();
        MainClass.instance = null;
    }

    /**
     * Writes one byte and then eight ints, 33 bytes in all, in the order loadHiScore reads them.
     */
    public final void saveHiScore(byte mode) {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream out = new DataOutputStream((byteArrayOutputStream = new ByteArrayOutputStream()));
        try {
            out.writeByte(Game.langIndex);
            out.writeInt(this.level);
            out.writeInt(this.score);
            out.writeInt(this.difficulty);
            out.writeInt(this.timer);
            out.writeInt(this.maxHits);
            out.writeInt(this.bonus);
            out.writeInt(this.stage);
            out.writeInt(this.multiplier);

            // Closing flushes the data stream so that toByteArray holds all 33 bytes.
            out.close();
            byte[] data = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // mode 1 creates the first record, anything else overwrites it
            if (mode == 1) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                // Record IDs start at 1, so this overwrites the record that mode 1 added on first
                // run.
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // The store is closed even when writing fails; errors from both steps are ignored.
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * loadHiScore runs before the canvas is built, so the static sounds, palette and tables are
     * filled by then.
     */
    public void startApp() {
        DeviceControl.setLights(0, 100);
        System.gc();
        this.loadHiScore();
        this.canvas = new Game();
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    private void loadHiScore() {
        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // An empty store means first run: defaults are set and then saved with mode 1, which
            // adds record 1.
            if (recordStore.getNumRecords() == 0) {
                Game.langIndex = -1;
                this.level = -1;
                this.score = 0;
                this.difficulty = 0;
                this.timer = 0;
                this.maxHits = 0;
                this.bonus = 0;
                this.stage = 1;
                this.multiplier = 1;

                recordStore.closeRecordStore();
                this.saveHiScore((byte) 1);
            } else {
                byte[] record = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));


                Game.langIndex = in.readByte();
                this.level = in.readInt();
                this.score = in.readInt();
                this.difficulty = in.readInt();
                this.timer = in.readInt();
                this.maxHits = in.readInt();
                this.bonus = in.readInt();
                this.stage = in.readInt();
                this.multiplier = in.readInt();
                in.close();
                recordStore.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        InputStream resources = this.getClass().getResourceAsStream("/mini/Resources/ficheros_suma.bin");
        // The resource begins with five sound blocks of fixed sizes, 164, 114, 43, 21 and 60
        // bytes, stored back to back; each size must match the file.
        byte[] buffer = new byte[164];
        DataInputStream data = new DataInputStream(resources);

        try {
            // readFully fills each block even where one read would return fewer bytes.
            data.readFully(buffer);
            Game.menuMusic = new Sound(buffer, 1);
            buffer = new byte[114];
            data.readFully(buffer);
            Game.winSound = new Sound(buffer, 1);
            buffer = new byte[43];
            data.readFully(buffer);
            Game.enterSound = new Sound(buffer, 1);
            buffer = new byte[21];
            data.readFully(buffer);
            Game.pickupSound = new Sound(buffer, 1);
            buffer = new byte[60];
            data.readFully(buffer);
            Game.loseSound = new Sound(buffer, 1);
            // The palette length is stored as a byte count, and halving it gives the number of
            // 16-bit entries; 64 gives 32 shorts.
            Game.palette = new short[data.readInt() >> 1];

            int i;
            for (i = 0; i < Game.palette.length; ++i) {
                Game.palette[i] = data.readShort();
            }

            // Fixed-size tables follow the palette in this exact order: 384 trig shorts, then 96,
            // 24, 8, 8, 72 and 8 frame shorts.
            for (i = 0; i < 384; ++i) {
                Game.trig[i] = data.readShort();
            }

            for (i = 0; i < 96; ++i) {
                Game.playerFrames[i] = data.readShort();
            }

            for (i = 0; i < 24; ++i) {
                Game.shadowFrames[i] = data.readShort();
            }

            for (i = 0; i < 8; ++i) {
                Game.traffic1Frames[i] = data.readShort();
            }

            for (i = 0; i < 8; ++i) {
                Game.traffic2Frames[i] = data.readShort();
            }

            for (i = 0; i < 72; ++i) {
                Game.chaserFrames[i] = data.readShort();
            }

            for (i = 0; i < 8; ++i) {
                Game.traffic4Frames[i] = data.readShort();
            }
        } catch (Exception ignored) {
        }
        // Closed even if a read failed part way; any tables after the failure stay as they were.
        try {
            data.close();
        } catch (Exception ignored) {
        }

        // Passing null as the stream makes SpriteSheet open the path itself and load three menu
        // images.
        Game.menuSprites = new SpriteSheet((InputStream) null, "/mini/Resources/topgam_total.bin", (short) 3, mainPalettes, mainAlpha, (byte) 6, mainDims);
    }
}
