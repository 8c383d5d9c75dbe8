/*
 * Runs the whole game on one full-screen canvas. run waits until 80 ms have passed since the last
 * frame, calls updateFrame, repaints through renderFrame and then re-queues itself with
 * callSerially; both updateFrame and renderFrame branch on screenState. Screen changes are
 * requested through pendingScreen, and setScreen applies them only once any wipe has finished.
 * onScreenChanged then prepares the text, layout or level for the new screen. During a race,
 * updateRace moves userCar, the pursuer and three Enemy cars over a wrapping world of 768-by-384
 * cells, spawns pickups and traffic from per-cell track data, queues the cars in drawQueue and
 * eases the camera. drawGameScreen then draws the HUD, the double-buffered tile view and the
 * sorted cars, all from static state that the update step fills before each paint.
 */
package mini;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tables used here without a declaration, such as uiFrameSizes, carDimensions, levelMaxFuel and
 * achievementFlags, are inherited through FrameSource.
 */
public final class RaceWorld extends FullCanvas implements Runnable, FrameSource {

    /**
     * Glyph maps and advance widths for the two bitmap fonts. Bytes above 127 are looked up in the
     * map, starting from 161 for font 0 and from 192 for font 1. Other bytes are ASCII minus 32
     * and index the width table directly.
     */
    public static byte[] altCharMap;
    public static byte[] altCharWidths;
    public static byte[] charMap;
    public static byte[] charWidths;
    /**
     * Pursuer posture: 1 while updateRivalAi has it holding beside userCar on the same entry, 2
     * after checkBulletHits finds an Enemy contact, and 0 when no Enemy is near.
     */
    public static byte playState;
    /**
     * Set to -1 while the pause menu is showing. While it is non-zero, frame counting, race
     * updates and playSound all stop, and keyPressed turns key -5 into -6.
     */
    public static byte paused;
    /**
     * -1 when idle. drawDustEffect counts it from 0 up to 15 after a damaging car contact, and
     * resolveCarCollision deals damage only while it is -1.
     */
    public static byte flashCountdown;
    /**
     * Even achievementFlags index last promoted by checkAchievements. drawAchievements reads the
     * popup's line count at the next index and its text from section lastAchievement / 2 + 6.
     */
    public static byte lastAchievement;
    public static PalettedSprite glyphSet;
    public static PalettedSprite glyphSetAlt;
    /**
     * Asset batches still to load. onScreenChanged sets 4, loadNextAsset loads one batch per frame
     * and counts down, and reaching 0 ends the loading screen.
     */
    private byte loadStage;
    /**
     * Number of (key, kind) pairs queued in drawQueue this frame. updateRace zeroes it, and
     * updatePlayerCars, updateAiCar and updateEnemies append to it.
     */
    public static byte drawCount;
    /**
     * Index in entryText of the first line of the menu now shown.
     */
    private byte menuTextOffset;
    /**
     * Number of Enemy slots, set to 3 by initGame; every loop over bullets uses it as its bound.
     */
    public static byte bulletCount;
    /**
     * directGfx and altGraphics are the handles of the buffer that is not being drawn this frame;
     * swapBuffers trades them with directBack and drawTarget.
     */
    public static DirectGraphics directGfx;
    public static Graphics altGraphics;
    /**
     * Ground tiles of 12 by 12 pixels. drawTiles takes tile indexes below 80 from carSpritesA's
     * images, and higher ones from carSpritesB's pixel frames after subtracting 80.
     */
    public static PalettedSprite carSpritesA;
    public static PalettedSprite carSpritesB;
    /**
     * After swapBuffers, the image holding the last composed view. drawWorld copies it, shifted,
     * into the next buffer instead of redrawing every tile.
     */
    public static Image backBuffer;
    /**
     * Time stamp of the last frame; run busy-waits until 80 ms after it.
     */
    private long lastFrameTime;
    /**
     * -1 while userCar is intact. It is set to 0 when health reaches 0, drawExplosion advances it
     * on each painted frame, and updateRace ends the race when it reaches 12.
     */
    public static byte explodeTimer;
    /**
     * Blink steps left for the held-item icon: 6 on pickup and 16 when itemTimer runs out. drawHud
     * steps it every third frame and clears heldItem when it reaches 0 after expiry.
     */
    public static byte itemBlink;
    /**
     * 41 blocks of 8 by 8 tile shorts, 2624 in all. Bits 0-4 are the surface code that tileAt
     * reads. After shifting right by 5, bits 0-2 select a tileTransforms entry and the next eight
     * bits select the tile image.
     */
    public static short[] levelTiles;
    /**
     * Set by every braking path during a pursuer frame, so that updateAiCar can clear
     * pursuerCar.braking on frames where none of them ran.
     */
    public static byte brakedThisFrame;
    public static short[][] playerFrames;
    public static short[][] frameTableKind1;
    public static short[][] enemyFrames;
    public static short[][] frameTableKind2;
    public static PalettedSprite vehicleSprites;
    /**
     * Row highlighted in the pause menu: 0 resumes the race, 1 leaves it for the menu.
     */
    public static byte menuSelection;
    /**
     * drawTextList titles a page with line pageMode of text section pageVariant.
     */
    private byte pageVariant;
    private byte pageMode;
    public static String[] menuLabels;
    /**
     * Pages to move once the current list has slid off to -screenWidth; a negative value moves
     * back.
     */
    private byte scrollDelta;
    /**
     * Page shown on the help screen (minPage to 10) or on the shop screen (0 to 3).
     */
    private byte menuPage;
    /**
     * On the help screen, forward from page 0 jumps pageStep pages and back from page pageStep
     * jumps to 0; minPage is the lowest page.
     */
    public static byte pageStep;
    public static byte minPage;
    /**
     * World pixel of the top-left corner of the 168-pixel view. focusCamera writes the ideal
     * value, and updateCamera replaces it with the eased baseViewX.
     */
    public static int viewX;
    /**
     * View column, in 12-pixel tiles, at the previous drawWorld; the difference counts how many
     * tile columns scrolled in.
     */
    public static int lastScrollX;
    /**
     * Eased camera corner. updateCamera moves it toward focusCamera's target by at most 24 pixels
     * across and 18 down per frame.
     */
    public static int baseViewX;
    public static int viewY;
    public static int lastScrollY;
    public static int baseViewY;
    /**
     * The view corner wrapped to the 11520-pixel world, plus its offset inside a 12-pixel tile;
     * both are set by drawWorld.
     */
    private int cameraSubX;
    private byte subTileX;
    private int cameraSubY;
    private byte subTileY;
    /**
     * Kind 0 to 5 of the pickup in effect, or -1 for none. Kinds 1, 2, 3 and 5 stay in effect
     * while itemTimer runs.
     */
    public static byte heldItem;
    /**
     * Pristine copy of the 450 map cells. startLevel copies it over tileMap so that cells marked
     * by a taken box come back.
     */
    public static byte[] mapData;
    private long lastTickTime;
    /**
     * Wipe state. Progress starts at 4 and grows by 4 per painted frame, and 0 means no wipe is
     * running. Each cell is a fifth of the screen plus 2, steps is the smaller cell side, style 0
     * opens the view and style 1 closes it.
     */
    private short wipeProgress;
    private byte wipeCellH;
    private byte wipeSteps;
    private byte wipeCellW;
    private byte wipeStyle;
    public static int[] targetData;
    /**
     * -1 for none; otherwise the turn runPendingAction makes for the pursuer after pendingDelay
     * frames: 0 its own choice, 1 left, 2 right, 3 turn around.
     */
    public static byte pendingAction;
    /**
     * Fuel digits last drawn by drawHud. -1 forces a redraw and also stands for a blanked digit.
     */
    private static byte lastTensDigit;
    private static byte lastOnesDigit;
    /**
     * Camera movement this frame, clamped by updateCamera to 24 across and 18 down. drawWorld
     * shifts the old view by this amount and then zeroes it.
     */
    private int scrollDx;
    private int scrollDy;
    /**
     * Sum of the two levels last written by updateCompassTint; each call compares against it to
     * notice a colour jump.
     */
    public static short compassTint;
    /**
     * AND of the ten even achievementFlags. It is non-zero only when every flag is non-zero, and
     * then updateFrame turns the achievement mode off after the popup.
     */
    public static byte achievementMask;
    /**
     * frontGap and sideGap are the pursuer's position projected along and across userCar's
     * heading; the Abs fields hold their magnitudes.
     */
    public static int frontGapAbs;
    public static int sideGapAbs;
    /**
     * The single rival car; active 0 means it is not in play.
     */
    public static Racer pursuerCar;
    public static int frontGap;
    public static int sideGap;
    /**
     * 25 slots of 5 shorts each: fine x, fine y, cell column, cell row, and a flags short. Bit 15
     * of the flags marks the slot as used, and the low 4 bits give the kind (6 for a box).
     */
    public static short[] objectSlots;
    /**
     * Per-frame pursuer limits. updateAiCar zeroes both, braking paths set minSpeedDrop to 960,
     * and updateRivalAi sets maxSpeedBonus to 0, 720 or 1440.
     */
    public static short minSpeedDrop;
    public static PalettedSprite carModSprites;
    public static short maxSpeedBonus;
    private static byte pageDrawn;
    private Font fontSmall;
    private Font fontTiny;
    /**
     * Up to 50 (x, y, flags) triples of scenery sprites in view coordinates. Flags bits 0-5 are
     * the frame, bit 6 is the layer and bit 7 is a mirror toggle.
     */
    public static short[] visibleSprites;
    /**
     * Starts with a table of big-endian offsets, two bytes per group, followed by each group's
     * count byte and its (x, y, flags) triples.
     */
    public static byte[] mediumData;
    /**
     * Nine images cut from medias.bin; drawSprites uses only the first six.
     */
    public static Image[] frameImages;
    /**
     * DirectGraphics for the Graphics handed to renderFrame, fetched again on every paint.
     */
    public static DirectGraphics directPainter;
    /**
     * Current screen. On request 127, setScreen follows 6, 2, 1, 8, 3, 4 and takes 5 back to 1;
     * screens 7, 9, 13 and 14 are reached only by number.
     */
    private byte screenState;
    /**
     * True once placePickup has chosen to place an item but has not yet placed it, so later frames
     * skip the frame and chance tests.
     */
    public static boolean spawnPending;
    /**
     * Number of 384-pixel cell rows and 768-pixel cell columns the view spans, computed by
     * updateCamera.
     */
    public static int rowCount;
    /**
     * Pickups of each kind 0 to 5 still allowed this level. startLevel copies them from
     * initialSpawnQuota, and each collected item lowers its count.
     */
    public static byte[] spawnQuota;
    /**
     * Up to 10 (world x, world y, objectSlots flag index) triples for placed objects near the
     * view.
     */
    public static int[] nearbyList;
    public static PalettedSprite uiSprites;
    /**
     * Makes drawWorld repaint all 15 by 15 tiles instead of scrolling; set at level start and by
     * showNotify.
     */
    public static boolean fullRedraw;
    public static RaceWorld instance;
    /**
     * Last key, either as a digit character (see keyPressed) or as the raw code -6 or -7. Handlers
     * clear it to 0 once they have acted on it.
     */
    public static byte pressedKey;
    /**
     * Side, 0 or 1, that updateSteerDirection steers the pursuer toward, compared with
     * pursuerCar.side.
     */
    public static byte steerDir;
    /**
     * 0 after loadLanguage took the language from the device locale, so the language menu then
     * returns to menu 0; 1 otherwise.
     */
    public static byte languageChosen;
    /**
     * Section 0 of this 25-byte table lists one language code per line. Line i names the text file
     * for language i and is also matched against the locale.
     */
    public static byte[] localeTable;
    /**
     * 1 for each of the six languages whose text file loaded.
     */
    public byte[] langEnabled;
    public static String[] langNames;
    public static byte langCount;
    public static byte langIndex;
    /**
     * Health last drawn in the HUD bar; -1 forces a redraw.
     */
    private static short lastHudHealth;
    public static Racer userCar;
    public static final short[] tileTransforms;
    /**
     * 30 rows of 15 cell types. The low 7 bits index cellDataOffsets and sceneData, and bit 7
     * marks a cell whose box has been taken.
     */
    public static byte[] tileMap;
    public static Sound sfxCrash;
    public static Sound sfxFinish;
    public static Sound sfxHit;
    public static Sound sfxMenu;
    public static Sound sfxTitle;
    public static Sound sfxRace;
    public static Sound sfxWin;
    /**
     * Button last pressed in a menu: 0 none, 1 left, 2 right. drawMenuFrame shows that button's
     * pressed image.
     */
    private byte menuAction;
    private PalettedSprite buttonSprites;
    /**
     * Slide step of the striped backdrops. It moves by swipeStep (1 or -1) up to each screen's
     * target, and is -1 before the slide starts.
     */
    private static byte swipeState;
    /**
     * Carousel state for updateDialog: 0 idle, 1 sliding to the previous entry, 2 sliding to the
     * next, 3 rising in, 4 sinking out before finishDialogAction.
     */
    private byte menuSlideState;
    /**
     * Lines of all menus in order plus two suffixes, read by loadMenuEntries. Several screens set
     * it to null, and then drawMenuFrame draws no carousel.
     */
    private static String[] entryText;
    private static byte swipeStep;
    public static short[] basePalette;
    /**
     * Goal position in world pixels shifted left by 8, the same scale as car positions.
     */
    public static int goalX;
    public static int goalY;
    /**
     * uiSprites frame of the compass arrow chosen by updateCompass; -1 hides the compass.
     */
    public static byte compassFrame;
    public static int iconFlip;
    /**
     * Compass frame last drawn. -1 forces a full redraw, and -2 asks for the arrow alone.
     */
    public static byte lastIcon;
    /**
     * 0 for none, 127 for the next screen in setScreen's chain, or a screen number. updateFrame
     * applies it only when no wipe is running.
     */
    private byte pendingScreen;
    public static byte chosenIndex;
    public static int[] rememberedCars;
    /**
     * Route match found by findMatchingCar: -1 for none, 0 when on the same entry as userCar, or k
     * + 1 when pursuer slot k matches a remembered userCar position.
     */
    public static byte aiMode;
    public static byte spriteCount;
    public static byte nearbyCount;
    public static byte candidateCount;
    public static short[][] frameTableKind4;
    /**
     * Offset into trackData of each cell type's block. A block holds a node count and 7-byte
     * nodes, then an entry count and entries of 5 bytes plus two bytes per branch.
     */
    public static short[] cellDataOffsets;
    /**
     * Pairs of (screen-y sort key, kind | index << 3). sortDrawQueue orders them before
     * drawQueuedCars draws them.
     */
    public static short[] drawQueue;
    public static short[] pixelBuffer;
    /**
     * 1 shows the left or right soft-button image in the bottom bar.
     */
    private byte leftButtonVisible;
    private byte rightButtonVisible;
    /**
     * Node and entry records for each cell type, located through cellDataOffsets. Coordinates are
     * signed 16-bit big-endian values, scaled by 1.5 once at load.
     */
    public static byte[] trackData;
    /**
     * Level 0 to 9 of the run; a win on level 9 moves to screen 5.
     */
    public static byte levelIndex;
    /**
     * 0 while racing, 1 before the start, 2 when fuel ran out, 3 when wrecked, 4 at the goal with
     * every box, 5 at the goal with boxes left. drawCountdown shows text line raceStage + 17 and
     * then resolves the stage.
     */
    public byte raceStage;
    /**
     * -1 asks drawCountdown to start at 65 frames (25 for raceStage 5); 0 means no box is shown.
     */
    private byte countdownTimer;
    public static Random rng;
    public static Graphics bufferA;
    public static Graphics bufferB;
    public static DirectGraphics directA;
    public static DirectGraphics directB;
    public static byte redrawFlag;
    public static Image imageA;
    public static Image imageB;
    public static PalettedSprite splashSprites;
    public static int screenHeight;
    public static int screenWidth;
    public static PalettedSprite selectSprites;
    private byte menuCursor;
    /**
     * 0 or 1; selects HUD colours, palette offsets and the car palette. colorSchemeTarget is the
     * scheme the colour picker is sliding toward.
     */
    private static byte colorScheme;
    private static byte colorSchemeTarget;
    public static short[][] shadowFrames;
    public static PalettedSprite shadowSprites;
    public static String extraEntry;
    /**
     * Shop image for the current page, built on first draw and dropped when the page changes or
     * the shop closes.
     */
    public static Image cachedPanel;
    public static byte[] shopData;
    /**
     * -1 when no banner is showing; otherwise the number of pixels the banner text has scrolled
     * left, 6 per frame. bannerFrames counts the frames left.
     */
    public static short bannerProgress;
    public static String bannerText;
    /**
     * Start cell and the fine position within it. placePickup never places an object there, and
     * drawMarker draws frame 31 there.
     */
    public static int startCellX;
    public static int startCellY;
    public static short spawnFineX;
    public static short spawnFineY;
    /**
     * Submenu that openSubmenu shows when screen 1 is entered.
     */
    private byte dialogStep;
    public static byte[] sceneData;
    /**
     * 192 headings, each stored as two interleaved shorts read from tabCosSen.bin. sinCos and
     * sinCosTable refer to the same array.
     */
    public static short[] cosTable = new short[384];
    public static short[] sinCos = cosTable;
    public static short[] sinCosTable = cosTable;
    public static int goalCellX;
    public static int goalCellY;
    /**
     * Goal entry index within the goal cell. updatePlayerCars compares userCar's route with the
     * goal cell and this entry.
     */
    public static byte goalEntry;
    public static short goalFineX;
    public static short goalFineY;
    /**
     * Text of the current language, up to 3000 bytes, split into sections by '|'.
     */
    public static byte[] textData;
    /**
     * Race time in 1/256 units. It starts at (levelMaxFuel + 1) << 8 and loses 10 per race frame,
     * so each displayed unit lasts 25.6 frames.
     */
    private static int fuelLevel;
    /**
     * Frames before the pursuer may switch sides again, set to 40 - lives: 30 to 50 for lives of
     * 10 down to -10.
     */
    public static byte actionDelay;
    public static short bannerFrames;
    /**
     * Remaining time of a held item. A pickup sets 2560 and each frame removes 10, so the item
     * lasts 256 frames.
     */
    public static int itemTimer;
    /**
     * Divisor that maps spawnDelay onto a spawnChance index from 0 to 9.
     */
    private static short speedLimit;
    private static int spawnDelay;
    /**
     * Frames spent on the current screen. It stops while paused or during achievement popups, and
     * wraps from overflow to 5000 so that checks for the first few frames never fire again.
     */
    private int frameCounter;
    public static PalettedSprite roadSprites;
    /**
     * Boxes still to collect this level.
     */
    public static short boxesLeft;
    /**
     * Frames the remaining-box tag stays on screen after a box is taken (8).
     */
    public static short hitTimer;
    public static short[] paletteColors;
    /**
     * Grows by 10 per race frame, the same rate fuelLevel falls; drawCountdown compares it with
     * the starting fuel to award bonus lives.
     */
    public static int elapsedTime;
    /**
     * Up to 10 (world x, world y, node byte 4 offset) triples collected by collectSpawnCandidates.
     */
    public static int[] candidatePos;
    /**
     * Enemy slots; a dataOffset of 0 marks a free one.
     */
    public static Enemy[] bullets;
    /**
     * userCar.nextState value that planAction last acted on; -1 after a reset.
     */
    public static byte lastCarMode;
    /**
     * Frames left in the achievement popup (30). Race updates and frame counting stop meanwhile.
     */
    public static byte pauseFrames;
    /**
     * Buffer being composed this frame: directBack for DirectGraphics calls, drawTarget for
     * Graphics calls and backImage for the blit to the screen.
     */
    public static DirectGraphics directBack;
    public static Graphics drawTarget;
    public static Image backImage;
    /**
     * Frames runPendingAction waits. The check is a post-decrement against 0, so a delay of 4
     * fires on the fifth call.
     */
    public static byte pendingDelay;
    /**
     * Which confirmation screen 14 shows: 0 quits on accept, 1 starts a new game, 2 has only the
     * back button.
     */
    public static byte menuVariant;
    /**
     * Menu in the carousel: 0 the first menu, 1 the one with the sound and mode toggles, 2 the
     * language list; -1 on screen 13.
     */
    private byte menuId;
    public static int colCount;
    /**
     * Page slide. menuOffsetX moves 20 per frame toward menuTargetX once menuY has dropped to 0,
     * which it does by 15 per frame here and by 30 on the striped screens.
     */
    private short menuOffsetX;
    private short menuTargetX;
    /**
     * Carousel centre x and its slide target. menuSlideY is the bar's text row, which rises from
     * screenHeight to 191.
     */
    private short menuX;
    private short menuSlideTo;
    private short menuY;
    private short menuSlideY;
    /**
     * Contact bits for the pursuer against Enemies. checkBulletHits zeroes them at its start each
     * frame, and both it and planAction read them.
     */
    public static byte collisionFlags;

    static {
        // Route scratch used by updateTarget and placePickup. [0] is the next entry index, [1]
        // the trackData offset of the current entry, [2] the branch type and [3] the direction
        // 0..3. [4] and [5] are the world position shifted left by 8, [6] the signed distance
        // along the direction, and [7] and [8] the cell column and row.
        targetData = new int[10];
        spawnQuota = new byte[6];
        // Scratch pixels sized from frame 28's width and height (uiFrameSizes[56] and [57]). Every
        // UI frame, item icon and explosion piece is unpacked into this one buffer before
        // drawPixels.
        pixelBuffer = new short[uiFrameSizes[56] * uiFrameSizes[57]];
        glyphSet = null;
        glyphSetAlt = null;
        charWidths = null;
        charMap = null;
        altCharWidths = null;
        altCharMap = null;
        basePalette = new short[16];
        // Eight (cell column, cell row, entry) triples, newest first. placeUserCar fills all
        // eight with the start, and updatePlayerCars shifts in a new one whenever userCar's
        // route changes.
        rememberedCars = new int[24];
        pauseFrames = 0;

        // Rows of (frame, transform) pairs. 8192 is DirectGraphics.FLIP_HORIZONTAL, so mirrored
        // rows reuse the same frame index. Rows 0, 3, 6 and 9 hold four pairs and the others hold
        // two.
        playerFrames = new short[][]
        {
            { 0, 0, 0, 0, 0, 0, 10, 0 },
            { 9, 0, 8, 8192 },
            { 8, 0, 9, 8192 },
            { 0, 8192, 0, 8192, 10, 8192, 0, 8192 },
            { 7, 0, 1, 8192 },
            { 6, 0, 2, 8192 },
            { 3, 8192, 3, 8192, 3, 8192, 11, 8192 },
            { 5, 0, 4, 8192 },
            { 4, 0, 5, 8192 },
            { 3, 0, 3, 0, 11, 0, 3, 0 },
            { 2, 0, 6, 8192 },
            { 1, 0, 7, 8192 }
        };

        // One (frame, transform) pair per row for the car shadows.
        shadowFrames = new short[][]
        {
            { 0, 0 },
            { 1, 0 },
            { 1, 8192 },
            { 0, 8192 },
            { 2, 0 },
            { 2, 8192 },
            { 1, 0 },
            { 1, 8192 },
            { 2, 0 },
            { 2, 8192 },
            { 3, 8192 },
            { 3, 0 }
        };

        // Each base frame from carFrameBase and the frame after it, once plain and once flipped.
        frameTableKind1 = new short[][]
        {
            { (short) carFrameBase[1], 0 },
            { (short) carFrameBase[1], 8192 },
            { (short) (byte) (carFrameBase[1] + 1), 8192 },
            { (short) (byte) (carFrameBase[1] + 1), 0 }
        };

        frameTableKind2 = new short[][]
        {
            { (short) carFrameBase[2], 0 },
            { (short) carFrameBase[2], 8192 },
            { (short) (byte) (carFrameBase[2] + 1), 8192 },
            { (short) (byte) (carFrameBase[2] + 1), 0 }
        };

        // Built from carFrameBase[3]; rows 0, 3, 6 and 9 hold three pairs and the others hold one.
        enemyFrames = new short[][]
        {
            { (short) carFrameBase[3], 0, (short) carFrameBase[3], 0, (short) (byte) (carFrameBase[3] + 6), 0 },
            { (short) (byte) (carFrameBase[3] + 5), 0 },
            { (short) (byte) (carFrameBase[3] + 5), 8192 },
            { (short) carFrameBase[3], 8192, (short) (byte) (carFrameBase[3] + 6), 8192, (short) carFrameBase[3], 8192 },
            { (short) (byte) (carFrameBase[3] + 1), 8192 },
            { (short) (byte) (carFrameBase[3] + 2), 8192 },
            { (short) (byte) (carFrameBase[3] + 3), 8192, (short) (byte) (carFrameBase[3] + 3), 8192,
              (short) (byte) (carFrameBase[3] + 7), 8192 },
            { (short) (byte) (carFrameBase[3] + 4), 8192 },
            { (short) (byte) (carFrameBase[3] + 4), 0 },
            { (short) (byte) (carFrameBase[3] + 3), 0, (short) (byte) (carFrameBase[3] + 7), 0,
              (short) (byte) (carFrameBase[3] + 3), 0 },
            { (short) (byte) (carFrameBase[3] + 2), 0 },
            { (short) (byte) (carFrameBase[3] + 1), 0 }
        };

        // One frame for all four rows, alternating flipped and plain.
        frameTableKind4 = new short[][]
        {
            { (short) carFrameBase[4], 8192 },
            { (short) carFrameBase[4], 0 },
            { (short) carFrameBase[4], 8192 },
            { (short) carFrameBase[4], 0 }
        };

        langIndex = 0;
        langCount = 0;
        // languageChosen stays 1 unless loadLanguage takes the language from the device locale.
        languageChosen = 1;
        minPage = 0;
        // With minPage 0, the help screen jumps between page 0 and page 2, skipping page 1 in both
        // directions.
        pageStep = 2;
        // DirectGraphics manipulations indexed by the 3-bit transform code: 0 none, 1
        // FLIP_HORIZONTAL (8192), 2 FLIP_VERTICAL (16384), 3 ROTATE_180, 4 ROTATE_90, 5 and 6 the
        // two flips plus ROTATE_90, 7 ROTATE_270. For mirrored blocks, drawTiles swaps the pairs
        // 0-1, 2-3, 4-5 and 6-7 by XOR with 1.
        tileTransforms = new short[] { 0, 8192, 16384, 180, 90, 8282, 16474, 270 };
    }

    /**
     * Runs initGame, which ends by calling run and so starts the frame loop; any exception thrown
     * during setup is swallowed.
     */
    public RaceWorld()
    {
        try
        {
            initGame();
        }
        catch (Exception e) { }
    }

    // Shortest distance between two headings on the 192-step circle.
    public static int wrapDistance(int first, int second)
    {
        int wrapA = 0;
        if (second > first) wrapA = 192;

        // forward is (first - second) mod 192 and backward is (second - first) mod 192, and the
        // smaller one is returned. Example: first 10 and second 180 give forward 10 - 180 + 192 =
        // 22 and backward 170, so the result is 22. Equal headings give 0.
        int forward = first - second + wrapA;

        int wrapB = 0;
        if (second <= first) wrapB = 192;

        int backward = second - first + wrapB;

        if (backward < forward) forward = backward;

        return forward;
    }

    /**
     * Sets steering for the pursuer relative to userCar, only while racing, with no
     * explosion and no lock. aiMode -1 (no route match) only brakes when faster than 90% of the
     * userCar. aiMode 0 (same route entry as userCar) holds, blocks or moves aside using the
     * gaps from updateGaps.
     */
    private void updateRivalAi()
    {
        // Runs only while racing with userCar intact; a pursuer in its braking lock (lockState not
        // -1) is left to updateAiCar.
        if (explodeTimer != -1 || raceStage != 0) return;

        if (pursuerCar.lockState != -1) return;

        // Counts down once per frame, so a side switch cannot repeat for 40 - lives frames.
        if (actionDelay > 0) actionDelay--;

        if (aiMode == -1)
        {
            // Example: userCar at speed 4000 gives a limit of 3600, and a faster pursuer brakes
            // with minSpeedDrop set to 960.
            if (pursuerCar.speed > userCar.speed * 9 / 10)
            {
                pursuerCar.brake();
                brakedThisFrame = 1;
                minSpeedDrop = 960;
            }
            return;
        }

        // Default for any route match; the branches below lower it.
        maxSpeedBonus = 1440;

        if (aiMode == 0)
        {
            // A playState of 2 left by an Enemy contact stays in place here.
            if (playState != 2) playState = 1;

            // Holds only when both cars are on branch type 0 (field 2 of their current route
            // entry) and face the same heading.
            if (pursuerCar.current[2] == 0 && userCar.current[2] == 0 && pursuerCar.heading == userCar.heading)
            {
                // Within two widths ahead or behind the car holds its line (maxSpeedBonus 0). At
                // most once per actionDelay, and only when fast, it switches to userCar's side.
                if (frontGapAbs < carDimensions[1] * 2)
                {
                    maxSpeedBonus = 0;

                    if (actionDelay == 0 && pursuerCar.speed > 3840 && userCar.state != 6)
                    {
                        steerDir = userCar.side;
                        // Example: with 2 lives the next switch waits 38 frames.
                        actionDelay = (byte) (40 - MainClass.instance.lives);
                    }
                    return;
                }

                // With the pursuer 3 to 10 widths behind userCar, maxSpeedBonus becomes
                // 720 and the car heads for the side away from userCar, unless playState is
                // 2.
                if (frontGap < 0)
                {
                    if (frontGapAbs < carDimensions[1] * 10 && frontGapAbs > carDimensions[1] * 3)
                    {
                        maxSpeedBonus = 720;

                        if (playState != 2)
                        {
                            steerDir = (byte) (userCar.side == 0 ? 1 : 0);
                            return;
                        }
                    }
                    return;
                }

                // Remaining case: frontGap is 0 or more and the cars are more than two widths
                // apart, so the pursuer brakes on every such frame.
                pursuerCar.brake();
                brakedThisFrame = 1;
            }
            return;
        }

        // aiMode 1 keeps playState unchanged; a match further back in rememberedCars releases a
        // hold.
        if (aiMode > 1 && playState == 1) playState = 0;
    }

    /**
     * Tints UI palette entries 2 and 3 by the Manhattan distance to the goal, clamped to
     * 384..5760. Below 3072, the first level rises from 0 toward the saved level while the second
     * stays at the saved level. From 3072 up, the first stays at the saved level and the second
     * falls to 0 at 5760. Example with saved level 15 and distance 1728: levelA = 1344 * 15 / 2688
     * = 7 and levelB = 15.
     */
    private static void updateCompassTint(int dx, int dy)
    {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;

        int distance = dx + dy;

        for (int i = 2; i < 4; i++)
        {
            // Both levels start from bits 4-7 of the saved colour in basePalette, not from the
            // colour already tinted.
            short levelB = (short) (basePalette[i] >> 4 & 0xf);

            if (distance > 5760) distance = 5760;
            else if (distance < 384) distance = 384;

            short levelA;

            if (distance < 3072)
            {
                levelA = (short) ((distance - 384) * levelB / 2688);
            }
            else
            {
                levelA = levelB;
                levelB = (short) ((5760 - distance) * levelB / 2688);
            }

            // Entry 3 is compared against the sum just written for entry 2, so only a jump between
            // frames or between the two entries trips the check.
            short change = (short) (compassTint - (levelB + levelA));
            if (change < 0) change = (short) -change;

            // A change of more than 3 sets lastIcon to -2. drawCompass then redraws the arrow
            // without repainting its background.
            if (change > 3 && lastIcon == compassFrame) lastIcon = -2;

            compassTint = (short) (levelB + levelA);

            // Keeps bits 0-3 and 12-15, and writes levelA into bits 8-11 and levelB into bits 4-7.
            paletteColors[uiPaletteIndices[0] * 16 + i] =
                (short) (paletteColors[uiPaletteIndices[0] * 16 + i] & 0xf00f | levelA << 8 | levelB << 4);
        }
    }

    /**
     * Switches screen and runs its setup. 127 means the next screen in the chain 6, 2, 1, 8, 3, 4,
     * with 5 going back to 1; any other current screen keeps its number and is set up again.
     */
    private void setScreen(byte screen)
    {
        System.gc();
        // Screens key their one-time drawing on frameCounter being 0 or 1, so it restarts here.
        frameCounter = 0;

        if (screen != 127)
        {
            screenState = screen;
        }
        else if (screenState == 6)
        {
            screenState = 2;
        }
        else if (screenState == 2)
        {
            screenState = 1;
            // Entering screen 1 this way opens the first menu.
            dialogStep = 0;
        }
        else if (screenState == 1)
        {
            screenState = 8;
        }
        else if (screenState == 8)
        {
            screenState = 3;
        }
        else if (screenState == 3)
        {
            screenState = 4;
        }
        else if (screenState == 5)
        {
            screenState = 1;
            dialogStep = 0;
        }

        onScreenChanged();
    }

    /**
     * Tests each active Enemy against the pursuer. collisionFlags is cleared first so bits
     * never carry over from the previous frame. The first Enemy that sets one of the low 4 bits
     * gives the point to check. Bits 0-1 start a push, and any hit brakes the car and sets
     * playState 2.
     */
    private static void checkBulletHits()
    {
        collisionFlags = 0;

        // A pursuer locked in its braking turn ignores Enemies.
        if (bulletCount == 0 || pursuerCar.lockState != -1) return;

        // Two probe points 4 and 6 extents ahead of the pursuer. The targets below are its two
        // ends, carDimensions[kind * 2 + 1] along its heading with y at half scale, and the radius
        // is carDimensions[kind * 2] squared.
        int aheadX1 = pursuerCar.posX + pursuerCar.extentX * 4;
        int aheadY1 = pursuerCar.posY + pursuerCar.extentY * 4;

        int aheadX2 = pursuerCar.posX + pursuerCar.extentX * 6;
        int aheadY2 = pursuerCar.posY + pursuerCar.extentY * 6;

        int offsetX = carDimensions[(pursuerCar.kind << 1) + 1] * cosTable[(pursuerCar.heading << 1) + 1] >> 5;
        int offsetY = carDimensions[(pursuerCar.kind << 1) + 1] * cosTable[pursuerCar.heading << 1] >> 6;

        int targetX1 = pursuerCar.posX - offsetX;
        int targetY1 = pursuerCar.posY - offsetY;

        int targetX2 = pursuerCar.posX + offsetX;
        int targetY2 = pursuerCar.posY + offsetY;

        int targetRadius = carDimensions[pursuerCar.kind << 1] * carDimensions[pursuerCar.kind << 1];

        int nearestDist = Integer.MAX_VALUE;
        byte hitIndex = -1;

        for (int i = 0; i < bulletCount; i++)
        {
            if (bullets[i].dataOffset != 0)
            {
                bullets[i].markHits(aheadX1, aheadY1, aheadX2, aheadY2, targetX1, targetY1, targetX2, targetY2, targetRadius);

                // Only the first touching Enemy is remembered; later ones still run markHits and
                // still count toward the nearest distance.
                if ((collisionFlags & 0xf) != 0 && hitIndex == -1)
                {
                    hitIndex = (byte) i;
                }

                int dx = pursuerCar.posX - bullets[i].x >> 8;
                // Shifting y by 7 instead of 8 doubles it, as in every distance here, to match
                // cells half as tall as they are wide.
                int dy = pursuerCar.posY - bullets[i].y >> 7;
                int dist = dx * dx + dy * dy;

                if (dist < nearestDist)
                {
                    nearestDist = dist;
                }
            }
        }

        // (d * d) << 6 equals (8d) squared. With carDimensions[0] at 10, every Enemy more than 80
        // away frees the pursuer to playState 0 and side 1 unless it is holding (playState 1).
        // With no active Enemy, nearestDist stays at Integer.MAX_VALUE and passes this test.
        if (nearestDist > carDimensions[0] * carDimensions[0] << 6 && playState != 1)
        {
            playState = 0;
            steerDir = 1;
        }

        if ((collisionFlags & 0xf) != 0)
        {
            pursuerCar.checkAhead(bullets[hitIndex].aheadX, bullets[hitIndex].aheadY);

            // The side found by checkAhead becomes the steering target unless the pursuer is in
            // state 1, 2 or 3 or checkAhead gave -1.
            if (pursuerCar.state != 2 && pursuerCar.state != 1 && pursuerCar.state != 3 && pursuerCar.hit != -1)
            {
                steerDir = pursuerCar.hit;
            }

            if ((collisionFlags & 3) != 0)
            {
                minSpeedDrop = 960;
            }

            pursuerCar.brake();
            brakedThisFrame = 1;

            playState = 2;
        }
    }

    /**
     * Tests userCar's front and rear points against each nearby object, within two car
     * lengths (carDimensions[0] << 1, squared). Kind 6 is a box: it takes one from boxesLeft, marks
     * its map cell with bit 7 and frees the slot. Other kinds are pickups applied to userCar
     * and counted off spawnQuota.
     */
    private void checkObjectCollisions()
    {
        for (int i = 0; i < nearbyCount; i++)
        {
            // The two test points are userCar's position plus and minus its extent. y differences
            // are shifted by 7, so they count double.
            int dx = (nearbyList[i * 3] << 8) - userCar.posX + userCar.extentX >> 8;
            int dy = (nearbyList[i * 3 + 1] << 8) - userCar.posY + userCar.extentY >> 7;
            int frontDist = dx * dx + dy * dy;

            int rearDx = (nearbyList[i * 3] << 8) - userCar.posX - userCar.extentX >> 8;
            int rearDy = (nearbyList[i * 3 + 1] << 8) - userCar.posY - userCar.extentY >> 7;
            int rearDist = rearDx * rearDx + rearDy * rearDy;

            int reach = carDimensions[0] << 1;
            // Example: carDimensions[0] of 10 gives a reach of 20 and reachSq of 400.
            int reachSq = reach * reach;

            if (frontDist < reachSq || rearDist < reachSq)
            {
                if ((objectSlots[nearbyList[i * 3 + 2]] & 0xf) == 6)
                {
                    // With no boxes left the box stays in its slot, but hitTimer still shows the
                    // count tag.
                    if (boxesLeft > 0)
                    {
                        // The tileMap index comes from slot fields 3 (cell row) and 2 (cell
                        // column). Bit 7 stops spawnTileObjects from placing boxes in that cell
                        // again this level.
                        tileMap[objectSlots[nearbyList[i * 3 + 2] - 1] % 30 * 15 + objectSlots[nearbyList[i * 3 + 2] - 2] % 15] |= 0x80;
                        boxesLeft--;
                        objectSlots[nearbyList[i * 3 + 2]] = 0;
                    }

                    hitTimer = 8;
                    // -1 marks an achievement as earned but not yet shown; checkAchievements turns
                    // it into 1.
                    if (achievementFlags[0] == 0) achievementFlags[0] = -1;
                    if (boxesLeft == 0 && achievementFlags[16] == 0) achievementFlags[16] = -1;
                }
                else
                {
                    byte item = (byte) (objectSlots[nearbyList[i * 3 + 2]] & 0xf);

                    playSound(sfxHit);

                    switch (item)
                    {
                        case 0:
                            if (fuelLevel < 2560) showBanner((byte) (randomBelow(1) + 6), false);
                            fuelLevel += 2560;
                            // Example: levelMaxFuel of 59 caps fuel at 60 << 8 = 15360.
                            if (fuelLevel > levelMaxFuel[levelIndex] + 1 << 8)
                            {
                                fuelLevel = levelMaxFuel[levelIndex] + 1 << 8;
                            }
                            if (achievementFlags[2] == 0) achievementFlags[2] = -1;
                            break;
                        case 1:
                            // Kinds 1, 2, 3 and 5 become heldItem for 256 frames, and itemBlink 6
                            // flashes the HUD icon three times.
                            itemTimer = 2560;
                            heldItem = item;
                            itemBlink = 6;
                            userCar.lastFrame = -1;
                            if (achievementFlags[4] == 0) achievementFlags[4] = -1;
                            break;
                        case 2:
                            itemTimer = 2560;
                            heldItem = item;
                            itemBlink = 6;
                            userCar.lastFrame = -1;
                            if (achievementFlags[6] == 0) achievementFlags[6] = -1;
                            break;
                        case 3:
                            itemTimer = 2560;
                            heldItem = item;
                            itemBlink = 6;
                            userCar.lastFrame = -1;
                            if (achievementFlags[8] == 0) achievementFlags[8] = -1;
                            break;
                        case 4:
                            if (userCar.health < 400) showBanner((byte) (randomBelow(1) + 4), false);
                            userCar.health = 1000;
                            if (achievementFlags[12] == 0) achievementFlags[12] = -1;
                            break;
                        case 5:
                            itemTimer = 2560;
                            heldItem = item;
                            itemBlink = 6;
                            userCar.lastFrame = -1;
                            if (achievementFlags[10] == 0) achievementFlags[10] = -1;
                            break;
                        default:
                            break;
                    }

                    objectSlots[nearbyList[i * 3 + 2]] = 0;
                    // The quota falls with each collected item, and once it reaches 0 placePickup
                    // moves on to another kind.
                    spawnQuota[item]--;
                }
            }
        }
    }

    /**
     * Handles contact between the two cars. A gap more than a quarter length sideways and within
     * four lengths ahead or behind gives surface 1 or 2 by the sign of sideGap; anything else gives
     * 3 or 4 by the sign of frontGap. Surface 3 pushes only userCar, 4 only the pursuer, and 1 and
     * 2 push both and may damage userCar.
     */
    private void resolveCarCollision()
    {
        // No contact handling while racing is held, while userCar is wrecked or jumping (state 6),
        // while the pursuer is locked, or while either car is in state 3.
        if (explodeTimer != -1 || raceStage != 0) return;

        if (userCar.state == 6 || pursuerCar.lockState != -1) return;

        if (userCar.state == 3 || pursuerCar.state == 3) return;

        int userScale = 8;
        int pursuerScale = 8;

        int frontX = pursuerCar.posX + pursuerCar.extentX;
        int frontY = pursuerCar.posY + pursuerCar.extentY;

        int rearX = pursuerCar.posX - pursuerCar.extentX;
        int rearY = pursuerCar.posY - pursuerCar.extentY;

        // Squared radius for the pursuer's kind; hitTest returns 0 when there is no contact.
        int radius = carDimensions[pursuerCar.kind << 1] * carDimensions[pursuerCar.kind << 1];

        byte result = userCar.hitTest(frontX, frontY, rearX, rearY, radius);

        if (result != 0)
        {
            // Example: carDimensions[0] of 16 makes a sideways gap over 4, with at most 64 ahead
            // or behind, a side contact (surface 1 or 2).
            if (sideGapAbs > carDimensions[0] >> 2 && frontGapAbs <= carDimensions[0] << 2)
            {
                userCar.surface = 2;

                if (sideGap < 0)
                    userCar.surface = 1;
            }
            else
            {
                userCar.surface = 3;

                if (frontGap < 0)
                    userCar.surface = 4;
            }

            userCar.skidTimer = 7;

            // While heldItem is 2, any contact other than surface 4 spins out the pursuer
            // and leaves userCar untouched.
            if (userCar.surface != 4 && heldItem == 2)
            {
                pursuerCar.spinState = 0;
                pursuerCar.heading = userCar.targetHeading;

                if (randomBelow(10) < 2) instance.showBanner((byte) (randomBelow(1) + 18), false);

                return;
            }

            if (userCar.surface == 3)
            {
                userScale = 7;

                // backOff and checkAhead against the pursuer's aim point move userCar; a hitFlag
                // of 1 marks the car as hit for this frame.
                userCar.backOff();
                userCar.checkAhead(pursuerCar.aimX, pursuerCar.aimY);

                userCar.hitFlag = 1;
            }
            else if (userCar.surface == 4)
            {
                pursuerScale = 2;

                pursuerCar.backOff();
                pursuerCar.checkAhead(userCar.aimX, userCar.aimY);

                // A hitFlag of 1 also makes updateSteerDirection leave the pursuer's state alone.
                pursuerCar.hitFlag = 1;
            }
            else
            {
                // side collision: both cars are pushed
                userScale = 7;
                pursuerScale = 2;

                userCar.hitFlag = 1;
                pursuerCar.hitFlag = 1;

                boolean userPushed = false;
                // When both cars' lastSideDist have the same sign and the pursuer's sideDist is at
                // least userCar's, userCar takes the checkAhead push and the pursuer's hit side
                // becomes the opposite one; otherwise the roles swap.
                if (pursuerCar.lastSideDist * userCar.lastSideDist > 0 && pursuerCar.sideDist >= userCar.sideDist)
                {
                    userPushed = true;
                }

                if (!userPushed)
                {
                    pursuerCar.checkAhead(userCar.aimX, userCar.aimY);
                    userCar.hit = (byte) (pursuerCar.hit == 0 ? 1 : 0);
                }
                else
                {
                    userCar.checkAhead(pursuerCar.aimX, pursuerCar.aimY);
                    pursuerCar.hit = (byte) (userCar.hit == 0 ? 1 : 0);
                }

                if (flashCountdown == -1 && heldItem != 1)
                {
                    if (userCar.health < 400) showBanner((byte) (randomBelow(1) + 12), false);
                    // Damage uses userCar's speed before the scaling below: 1920 costs 50 and
                    // 5760 costs 50 + 60 = 110. It applies only while flashCountdown is idle (-1),
                    // which the dust effect keeps busy for 16 frames after a hit, and not while
                    // heldItem is 1.
                    userCar.health -= 50 + 60 * (userCar.speed - 1920) / 3840;
                    flashCountdown = 0;
                    playSound(sfxCrash);
                }
            }

            // Speeds scale by n / 8: 7 / 8 for a pushed userCar, 2 / 8 for a pushed
            // pursuer. userCar never drops below 1920 here.
            userCar.speed = userCar.speed * userScale / 8;

            if (userCar.speed < 1920)
            {
                userCar.speed = 1920;
            }

            pursuerCar.speed = pursuerCar.speed * pursuerScale / 8;
            // Afterwards the pursuer aims for the side away from userCar and waits 40 - lives
            // frames before switching again.
            steerDir = (byte) (userCar.side == 0 ? 1 : 0);

            actionDelay = (byte) (40 - MainClass.instance.lives);
        }
    }

    /**
     * Returns 1 when Enemy index, after its move, touches another active Enemy whose sideOf test
     * against this one's position and angle is negative. A dying Enemy (dyingTimer not -1) is
     * never blocked.
     */
    private static byte checkBulletBlocked(int index)
    {
        boolean blocked = false;

        if (bullets[index].dyingTimer != -1)
        {
            return 0;
        }

        int frontX = bullets[index].x + bullets[index].offsetX;
        int frontY = bullets[index].y + bullets[index].offsetY;

        int rearX = bullets[index].x - bullets[index].offsetX;
        int rearY = bullets[index].y - bullets[index].offsetY;

        int radius = carDimensions[bullets[index].kind << 1] * carDimensions[bullets[index].kind << 1];

        for (int i = 0; i < bulletCount; i++)
        {
            if (i != index && bullets[i].dataOffset != 0
                    && bullets[i].probeCollision(frontX, frontY, rearX, rearY, radius) != 0
                    && bullets[i].sideOf(bullets[index].x, bullets[index].y, bullets[index].angleIndex) < 0)
            {
                blocked = true;
                break;
            }
        }

        return (byte) (blocked ? 1 : 0);
    }

    /**
     * Promotes the first pending (-1) flag among the ten even achievementFlags to shown (1),
     * records its index in lastAchievement and returns true so that updateFrame opens a 30-frame
     * popup. Flag 18 is earned once the flag-16 popup has been shown.
     */
    private static boolean checkAchievements()
    {
        if (lastAchievement == 16 && pauseFrames == 0 && achievementFlags[18] == 0) achievementFlags[18] = -1;

        achievementMask = achievementFlags[0];

        // The flags are 0, 1 or -1, and 1 & -1 is 1, so the AND is non-zero only if no flag is 0;
        // it is taken before this call's promotion.
        for (int i = 0; i < 20; i += 2) achievementMask &= achievementFlags[i];

        for (int i = 0; i < 20; i += 2)
        {
            if (achievementFlags[i] == -1)
            {
                lastAchievement = (byte) i;
                achievementFlags[i] = 1;
                return true;
            }
        }

        return false;
    }

    /**
     * Looks for a slot of the pursuer whose cell column, row and entry ([7], [8], [0]) match
     * userCar's current target; that gives aiMode 0. Otherwise it looks for a match with any
     * of the eight remembered userCar positions, newest first, giving aiMode = slot + 1. Returns
     * the slot, or -1 with aiMode -1.
     */
    private static byte findMatchingCar()
    {
        aiMode = -1;

        // A count of 0 means the pursuer has no route slots, and aiMode stays -1.
        if (pursuerCar.count == 0) return -1;

        if (userCar.targetIndex != -1)
        {
            for (int i = 0; i < pursuerCar.count; i++)
            {
                if (pursuerCar.slots[i][7] == userCar.slots[userCar.targetIndex][7]
                        && pursuerCar.slots[i][8] == userCar.slots[userCar.targetIndex][8]
                        && pursuerCar.slots[i][0] == userCar.slots[userCar.targetIndex][0])
                {
                    aiMode = 0;
                    return (byte) i;
                }
            }
        }

        // Remembered positions are searched newest first, so the most recent shared position wins.
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < pursuerCar.count; j++)
            {
                if (pursuerCar.slots[j][7] == rememberedCars[i * 3] && pursuerCar.slots[j][8] == rememberedCars[i * 3 + 1]
                        && pursuerCar.slots[j][0] == rememberedCars[i * 3 + 2])
                {
                    aiMode = (byte) (j + 1);
                    return (byte) j;
                }
            }
        }

        return -1;
    }

    /**
     * Scales the two signed big-endian 16-bit coordinates at offset by 15/10 in place, so 200
     * becomes 300. loadTrackIndex calls it once per node and entry; a second call would scale
     * again.
     */
    private static void scaleTrackNode(int offset)
    {
        int scaled = (trackData[offset] << 8 | trackData[offset + 1] & 0xff) * 15 / 10;
        trackData[offset] = (byte) (scaled >> 8 & 0xff);
        trackData[offset + 1] = (byte) (scaled & 0xff);

        scaled = (trackData[offset + 2] << 8 | trackData[offset + 3] & 0xff) * 15 / 10;
        trackData[offset + 2] = (byte) (scaled >> 8 & 0xff);
        trackData[offset + 3] = (byte) (scaled & 0xff);
    }

    /**
     * Gives each box node (type 5) in the visible cells an objectSlots slot. Every free slot in
     * turn is filled with the node and marked 0x8006 (-32762 as a short: bit 15 used, kind 6)
     * unless a used slot already holds the same node. After the first free slot is marked, the
     * other free slots find that copy and stay free, so a node never takes two slots, across
     * frames too.
     */
    private static void spawnTileObjects()
    {
        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < colCount; col++)
            {
                int cellX = (viewX + col * 768) / 768;
                int cellY = (viewY + row * 384) / 384;

                byte cell = tileMap[cellY % 30 * 15 + cellX % 15];

                // Bit 7 (box taken) makes the byte negative, and such cells are skipped.
                if (cell < 0) continue;

                int offset = cellDataOffsets[cell];
                byte count = trackData[offset++];

                for (int n = 0; n < count; n++)
                {
                    // Byte 6 of each 7-byte node is its type, and 5 marks a box.
                    if (trackData[offset + (n * 7 + 6)] != 5) continue;

                    for (int slot = 0; slot < 25; slot++)
                    {
                        if ((objectSlots[slot * 5 + 4] >> 15 & 1) != 0) continue;

                        objectSlots[slot * 5] = (short) (trackData[offset + n * 7] << 8 | trackData[offset + (n * 7 + 1)] & 0xff);
                        objectSlots[slot * 5 + 1] = (short) (trackData[offset + (n * 7 + 2)] << 8 | trackData[offset + (n * 7 + 3)] & 0xff);
                        objectSlots[slot * 5 + 2] = (short) cellX;
                        objectSlots[slot * 5 + 3] = (short) cellY;

                        boolean unique = true;

                        for (int other = 0; other < 25; other++)
                        {
                            if ((objectSlots[other * 5 + 4] >> 15 & 1) != 0
                                    && objectSlots[slot * 5] == objectSlots[other * 5]
                                    && objectSlots[slot * 5 + 1] == objectSlots[other * 5 + 1]
                                    && objectSlots[slot * 5 + 2] == objectSlots[other * 5 + 2]
                                    && objectSlots[slot * 5 + 3] == objectSlots[other * 5 + 3])
                            {
                                unique = false;
                            }
                        }

                        if (unique)
                        {
                            objectSlots[slot * 5 + 4] = -32762;
                        }
                    }
                }
            }
        }
    }

    /**
     * May place one pickup ahead of userCar. The chance comes from spawnChance, indexed by the
     * time since the last pickup. The kind comes from itemTable, by need and a roll against
     * itemThresholds. The spot is found by walking userCar's route up to five entries until one
     * lies more than 168 units ahead along the entry's direction.
     */
    private void placePickup()
    {
        int delay = spawnDelay;
        if (delay > speedLimit) delay = speedLimit;
        // Example: spawnDelay of 768 gives 768 * 9 / 1536 = 4, and index 9 is reached at 1536, 154
        // frames after the last pickup.
        int chanceIndex = delay * 9 / speedLimit;

        // Without a pending pick, only every third frame rolls.
        if (frameCounter % 3 != 0 && !spawnPending) return;

        if (randomBelow(100) >= spawnChance[chanceIndex] && !spawnPending) return;

        int row = 0;
        int column = 0;
        byte bias = 0;

        if (pursuerCar.active != 0) { row = 1; column = 2; }
        // Later tests override earlier ones: low health beats low fuel, which beats an active
        // pursuer. bias is -3 per MainClass life, moving every threshold by the same amount.
        if (fuelLevel < 3840) { row = 3; bias = (byte) (-MainClass.instance.lives * 3); }
        if (userCar.health < 400) { row = 2; bias = (byte) (-MainClass.instance.lives * 3); }
        // column is 2 whenever the pursuer is active, 1 when nothing is needed, and 0 for low fuel
        // or low health alone.
        if (row == 0) column = 1;

        int roll = randomBelow(100);

        int choice = 5;

        // Example with 2 lives (bias -6): a threshold of 30 becomes 24, so a roll of 25 falls to
        // the next choice; a roll past every threshold keeps choice 5.
        if (roll < itemThresholds[column * 5] + bias) choice = 0;
        else if (roll < itemThresholds[column * 5 + 1] + bias) choice = 1;
        else if (roll < itemThresholds[column * 5 + 2] + bias) choice = 2;
        else if (roll < itemThresholds[column * 5 + 3] + bias) choice = 3;
        else if (roll < itemThresholds[column * 5 + 4] + bias) choice = 4;

        byte item = itemTable[row][choice];

        // Moves on to the next kind with quota left, stopping at 5; the loop runs at most six
        // times.
        for (int n = item; n < 6 && spawnQuota[item] <= 0; n++)
        {
            if (item < 5) item++;
        }

        // Fuel is swapped for the next kind above 90 units (23040), and health above 500.
        if (item == 0 && fuelLevel > 23040) item++;
        if (item == 4 && userCar.health > 500) item++;

        // From here the pick stays pending, so a failure below retries on later frames without the
        // frame and chance tests; the kind is picked afresh each time.
        spawnPending = true;

        // With no target entry, nothing is placed this frame.
        if (userCar.targetIndex == -1) return;

        // Works on a copy of userCar's target entry, so walking ahead does not move the
        // userCar's own route.
        for (int i = 0; i < 10; i++) targetData[i] = userCar.slots[userCar.targetIndex][i];

        // walk the track ahead until a spot far enough from the car is found
        boolean found = false;

        // Example: an entry 200 units ahead is taken at once, while one 100 ahead makes
        // updateTarget step on. A fork or a blocked branch stops the walk, and then nothing is
        // placed.
        for (int i = 0; i < 5; i++)
        {
            int dx = targetData[4] - userCar.posX >> 8;
            int dy = targetData[5] - userCar.posY >> 7;

            int along = directionVectors[targetData[3] << 1] * dx + directionVectors[(targetData[3] << 1) + 1] * dy >> 14;
            if (along < 0) along = -along;

            if (along > 168)
            {
                found = true;
                break;
            }

            if (!(found = updateTarget())) break;
        }

        if (found)
        {
            for (int i = 0; i < 25; i++)
            {
                // The first free slot is filled in place. A check below may reject the spot, and
                // the slot then stays free with stale fields.
                if ((objectSlots[i * 5 + 4] >> 15 & 1) == 0)
                {
                    int entry = targetData[1];

                    objectSlots[i * 5] = (short) (trackData[entry] << 8 | trackData[entry + 1] & 0xff);
                    objectSlots[i * 5 + 1] = (short) (trackData[entry + 2] << 8 | trackData[entry + 3] & 0xff);
                    objectSlots[i * 5 + 2] = (short) targetData[7];
                    objectSlots[i * 5 + 3] = (short) targetData[8];

                    // never spawn on the start position
                    if (objectSlots[i * 5] == spawnFineX && objectSlots[i * 5 + 1] == spawnFineY
                            && objectSlots[i * 5 + 2] == startCellX && objectSlots[i * 5 + 3] == startCellY)
                    {
                        return;
                    }

                    // never spawn on the goal position
                    if (objectSlots[i * 5] == goalFineX && objectSlots[i * 5 + 1] == goalFineY
                            && objectSlots[i * 5 + 2] == goalCellX && objectSlots[i * 5 + 3] == goalCellY)
                    {
                        return;
                    }

                    // Raises the object by half of markerOffsets[25] before the duplicate check,
                    // so that check compares raised positions.
                    objectSlots[i * 5 + 1] -= markerOffsets[25] >> 1;

                    for (int other = 0; other < 25; other++)
                    {
                        if ((objectSlots[other * 5 + 4] >> 15 & 1) != 0
                                && objectSlots[i * 5] == objectSlots[other * 5]
                                && objectSlots[i * 5 + 1] == objectSlots[other * 5 + 1]
                                && objectSlots[i * 5 + 2] == objectSlots[other * 5 + 2]
                                && objectSlots[i * 5 + 3] == objectSlots[other * 5 + 3])
                        {
                            spawnPending = false;
                            break;
                        }
                    }

                    if (spawnPending)
                    {
                        // Bit 15 marks the slot as used, and resetting spawnDelay restarts the
                        // chance ramp at index 0.
                        objectSlots[i * 5 + 4] = (short) (item | 0x8000);
                        spawnPending = false;
                        spawnDelay = 0;
                        return;
                    }

                    return;
                }
            }
        }
    }

    /**
     * Reads 2624 big-endian shorts of tile blocks into levelTiles, retrying getResourceAsStream
     * until it returns a stream; a read error leaves the rest of the array unchanged.
     */
    private static void loadLevelTiles()
    {
        try
        {
            InputStream stream = null;

            while (stream == null)
                stream = RaceWorld.class.getResourceAsStream("/mini/Resources/Mini_niv1.bin");

            DataInputStream dataStream = new DataInputStream(stream);

            for (int i = 0; i < 2624; i++)
            {
                levelTiles[i] = dataStream.readShort();
            }

            stream.close();
            dataStream.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Reads a two-byte big-endian frame count and that many palette indexes, each raised by 48. It
     * then builds carSpritesA from the first 80 frames and carSpritesB from frame 80 onward, both
     * from the same file.
     */
    private static void loadCarSprites()
    {
        try
        {
            InputStream stream = RaceWorld.class.getResourceAsStream("/mini/Resources/Caract_Mini_tab.bin");

            int count = stream.read() << 8;
            count |= stream.read();

            byte[] paletteIndices = new byte[count];
            stream.read(paletteIndices);
            stream.close();

            for (int i = 0; i < count; i++) paletteIndices[i] += 48;

            carSpritesA = new PalettedSprite(null, "/mini/Resources/Caract_Mini_car.bin", (short) 80, (short) 0,
                    paletteIndices, tileAlphaFlags, (byte) 5, tileFrameSizes);
            carSpritesB = new PalettedSprite(null, "/mini/Resources/Caract_Mini_car.bin", (short) (count - 80), (short) 80,
                    paletteIndices, tileAlphaFlags, (byte) 17, tileFrameSizes);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Fills sceneData in one read: 32 cell types of 32 blocks, two bytes per block. Byte 0 is the
     * tile block with bit 7 meaning mirrored, and byte 1 is the scenery group or -1.
     */
    private static void loadSceneData()
    {
        try
        {
            InputStream stream = null;

            while (stream == null)
                stream = RaceWorld.class.getResourceAsStream("/mini/Resources/Mini_niv2.bin");

            stream.read(sceneData);

            stream.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Projects the pursuer's position onto userCar's heading: frontGap along it, sideGap
     * across it, each with its absolute value.
     */
    private static void updateGaps()
    {
        sideGap = userCar.sideDot(pursuerCar.posX, pursuerCar.posY, userCar.heading);
        sideGapAbs = sideGap < 0 ? -sideGap : sideGap;

        frontGap = userCar.frontDot(pursuerCar.posX, pursuerCar.posY, userCar.heading);
        frontGapAbs = frontGap < 0 ? -frontGap : frontGap;
    }

    /**
     * Gathers up to 10 track nodes of any type but 5 in the visible cells whose linked entry lies
     * within 36 units of the 168-unit view. For each it stores world x, world y and the offset of
     * node byte 4 for spawnTraffic.
     */
    private void collectSpawnCandidates()
    {
        candidateCount = 0;

        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < colCount; col++)
            {
                int cellX = (viewX + col * 768) / 768;
                int cellY = (viewY + row * 384) / 384;

                // & 0x7f ignores the box-taken mark.
                int cell = tileMap[cellY % 30 * 15 + cellX % 15] & 0x7f;
                int offset = cellDataOffsets[cell];
                byte count = trackData[offset++];

                for (int n = 0; n < count && candidateCount < 10; n++)
                {
                    if (trackData[offset + n * 7 + 6] == 5) continue;

                    // Bits 2-7 of node byte 5 name the entry the node belongs to. The entry's
                    // position decides visibility, while the node's own position is the one
                    // stored.
                    int entry = findTileEntry(cell, trackData[offset + n * 7 + 5] >> 2 & 0x3f);
                    int px = cellX * 768 + (trackData[entry] << 8 | trackData[entry + 1] & 0xff);
                    int py = cellY * 384 + (trackData[entry + 2] << 8 | trackData[entry + 3] & 0xff);

                    // Allows 36 units of margin on every side of the 168-unit view, so spots just
                    // off screen also count.
                    if (px - viewX + 36 >= 0 && px - viewX - 36 <= 168 && py - viewY + 36 >= 0 && py - viewY - 36 <= 168)
                    {
                        candidatePos[candidateCount * 3] = cellX * 768 + (trackData[offset + n * 7] << 8 | trackData[offset + (n * 7 + 1)] & 0xff);
                        candidatePos[candidateCount * 3 + 1] = cellY * 384 + (trackData[offset + (n * 7 + 2)] << 8 | trackData[offset + (n * 7 + 3)] & 0xff);
                        // Offset of node byte 4; spawnTraffic reads bytes 5 and 6 at +1 and +2
                        // from it.
                        candidatePos[candidateCount * 3 + 2] = offset + (n * 7 + 4);

                        candidateCount++;
                    }
                }
            }
        }
    }

    /**
     * Steps targetData to the next route entry in the same cell. It considers branches of the
     * current entry whose bit 2 matches side, which is 1 when [6] < 0. A type 3 branch blocks, a
     * type 0 branch is taken at once, and otherwise exactly one match is required. On success it
     * refreshes fields 1 and 3 to 6 and returns true. Fields 0 and 2 may be written even on
     * failure, and [7] and [8] never change here.
     */
    private boolean updateTarget()
    {
        boolean direct = false;
        boolean blocked = false;
        boolean advanced = false;
        byte matches = 0;

        // Bits 0-4 of entry byte 4 count the two-byte branch records that start at byte 5.
        byte branchCount = (byte) (readTrackByte(targetData[1] + 4) & 0x1f);

        int side = 0;
        if (targetData[6] < 0) side = 1;

        for (int j = 0; j < branchCount; j++)
        {
            if ((trackData[targetData[1] + 5 + (j << 1)] >> 2 & 1) != side) continue;

            if ((trackData[targetData[1] + 5 + (j << 1)] & 3) == 3) { blocked = true; break; }

            matches++;

            targetData[2] = (byte) (trackData[targetData[1] + 5 + (j << 1)] & 3);
            targetData[0] = trackData[targetData[1] + 5 + (j << 1) + 1];

            if (targetData[2] == 0) { direct = true; break; }
        }

        if ((matches == 1 || direct) && !blocked)
        {
            advanced = true;

            int cell = tileMap[targetData[8] % 30 * 15 + targetData[7] % 15] & 0x7f;
            targetData[1] = findTileEntry(cell, targetData[0]);

            targetData[4] = trackData[targetData[1]] << 8 | trackData[targetData[1] + 1] & 0xff;
            targetData[5] = trackData[targetData[1] + 2] << 8 | trackData[targetData[1] + 3] & 0xff;

            // World position shifted left by 8: cell column * 768 plus fine x, and likewise for y
            // with 384.
            targetData[4] = targetData[7] * 768 + targetData[4] << 8;
            targetData[5] = targetData[8] * 384 + targetData[5] << 8;

            // Bits 5-6 of byte 4 give the direction, 0 to 3.
            targetData[3] = (byte) (trackData[targetData[1] + 4] >> 5 & 3);

            int dx = targetData[4] - userCar.posX >> 8;
            int dy = targetData[5] - userCar.posY >> 7;
            // Signed distance along the direction, with y doubled by the shift of 7.
            targetData[6] = directionVectors[targetData[3] << 1] * dx + directionVectors[(targetData[3] << 1) + 1] * dy >> 14;
        }

        return advanced;
    }

    private static byte readTrackByte(int index)
    {
        return trackData[index];
    }

    /**
     * Places the view so userCar appears off-centre. The offset walks round the edge of the
     * 168 square, 48 heading steps per side (48 * 350 / 100 = 168), and is then pulled to 60% of
     * its distance from the centre 84. Heading 0 gives offset 168, 0, hence a centre of 134, 34,
     * and userCar is drawn there.
     */
    private static void focusCamera(short heading)
    {
        short offsetX = 0;
        short offsetY = 0;

        int quadrant = 0;

        while (quadrant < 4 && heading >= (quadrant + 1) * 48) quadrant++;

        // Example heading 60: quadrant 1 and remainder 12 give an offset of (0, 42) and a centre
        // of (34, 59).
        short remainder = (short) (heading % 48);

        if (quadrant == 0)
        {
            offsetX = (short) ((48 - remainder) * 350 / 100);
        }
        else if (quadrant == 1)
        {
            offsetY = (short) (remainder * 350 / 100);
        }
        else if (quadrant == 2)
        {
            offsetX = (short) (remainder * 350 / 100);
            offsetY = 168;
        }
        else
        {
            offsetX = 168;
            offsetY = (short) ((48 - remainder) * 350 / 100);
        }

        short centerX = (short) ((offsetX - 84) * 6 / 10 + 84);
        short centerY = (short) ((offsetY - 84) * 6 / 10 + 84);

        // Sets the view corner so userCar lands on that centre inside the 168-unit view.
        viewX = (userCar.posX >> 8) - centerX;
        viewY = (userCar.posY >> 8) - centerY;
    }

    /**
     * Returns the 5-bit surface code under world point (x, y). The world wraps every 11520 units:
     * 15 cells of 768 across and 30 of 384 down. Example: x 800, y 400 give cell 16, block 0 and
     * tile column 2. Mirrored blocks, with a negative sceneData byte, read the column from the
     * right and pass the code through mirroredSurface.
     */
    public static byte tileAt(int x, int y)
    {
        int wrappedX = x % 11520;
        int wrappedY = y % 11520;

        int cell = wrappedX / 768 + wrappedY / 384 * 15;
        int block = wrappedX % 768 / 96 + wrappedY % 384 / 96 * 8;
        int column = wrappedX % 96 / 12;

        byte value;

        byte tile = sceneData[((tileMap[cell] & 0x7f) * 4 * 8 + block) * 2];

        if (tile < 0)
        {
            byte mirrored = (byte) (levelTiles[(tile & 0x7f) * 8 * 8 + wrappedY % 96 / 12 * 8 + 8 - 1 - column] & 0x1f);
            value = mirroredSurface[mirrored];
        }
        else
        {
            value = (byte) (levelTiles[tile * 8 * 8 + wrappedY % 96 / 12 * 8 + column] & 0x1f);
        }

        return value;
    }

    private String[] readTextLines(byte count, byte section)
    {
        String[] lines = new String[count];

        for (byte i = 0; i < count; i++) lines[i] = readTextLine(textData, i, section);

        return lines;
    }

    // Sections are separated by '|', lines end with "\r\n".
    private static String readTextLine(byte[] data, byte line, byte section)
    {
        String text = "";
        byte[] single = new byte[1];
        int pos = 0;

        byte sections = 0;
        // Skips section '|' bytes to reach the section, then line '\n' bytes to reach the line;
        // both are expected to exist.
        while (sections != section)
        {
            if (data[pos] == '|') sections++;
            pos++;
        }

        byte lines = 0;
        while (lines != line)
        {
            if (data[pos] == '\n') lines++;
            pos++;
        }

        for (; data[pos] != '\r'; pos++)
        {
            single[0] = data[pos];
            text = text + new String(single);
        }

        return text;
    }

    /**
     * Returns the trackData offset of entry index within a cell type. It skips the node count and
     * the 7-byte nodes, reads the entry count, then steps over entries of 5 bytes plus two per
     * branch; an entry with 3 branches takes 11 bytes. An index past the count returns the offset
     * just after the last entry.
     */
    public static int findTileEntry(int cell, int index)
    {
        short start = cellDataOffsets[cell];
        int pos = start + (trackData[start] * 7 + 1);
        byte count = trackData[pos++];

        for (int i = 0; i < count && index != i; i++)
        {
            pos += (trackData[pos + 4] & 0x1f) * 2 + 5;
        }

        return pos;
    }

    /**
     * Returns the index of the first entry whose byte 4 has bit 7 set, or the entry count when no
     * entry has it.
     */
    public static int startEntry(int cell)
    {
        short start = cellDataOffsets[cell];
        int pos = start + (trackData[start] * 7 + 1);
        byte count = trackData[pos++];
        int n = 0;

        for (; n < count && (trackData[pos + 4] >> 7 & 1) != 1; pos += (trackData[pos + 4] & 0x1f) * 2 + 5, n++) { }

        return n;
    }

    /**
     * When the canvas is hidden mid-race, the pause menu opens on its first row, so the race waits
     * for a key on return.
     */
    protected final void hideNotify()
    {
        if (screenState == 4)
        {
            paused = -1;
            menuSelection = 0;
        }
    }

    /**
     * Starts a text page. The list enters from 2 * screenWidth toward the centre, the page rises
     * from menuY = screenHeight, and menuSlideState 3 raises the bottom-bar text.
     */
    private void setPageLayout(byte mode, byte variant)
    {
        pageMode = mode;
        pageVariant = variant;
        menuOffsetX = (short) (screenWidth * 2);
        menuTargetX = (short) (screenWidth / 2);
        menuY = (short) screenHeight;
        menuSlideState = 3;
        menuX = (short) (screenWidth / 2);
        menuSlideY = (short) screenHeight;
    }

    /**
     * Loads every help line of section 2, the sum of helpPageLines, and starts at minPage with
     * only the right button shown.
     */
    private void initHelpPage()
    {
        menuPage = minPage;
        scrollDelta = 0;
        setPageLayout((byte) 7, (byte) 0);

        int total = 0;

        for (int i = 0; i < helpPageLines.length; i++) total += helpPageLines[i];

        menuLabels = readTextLines((byte) total, (byte) 2);

        leftButtonVisible = 0;
        rightButtonVisible = 1;
    }

    /**
     * Example on a 176 by 208 screen: cells of 37 by 43 and wipeSteps of 37. Advancing 4 per frame
     * from 4, all 25 cells are done at wipeProgress 64, on the 16th painted frame.
     */
    private void startWipe(byte style)
    {
        wipeCellW = (byte) (screenWidth / 5 + 2);
        wipeCellH = (byte) (screenHeight / 5 + 2);

        wipeSteps = wipeCellW < wipeCellH ? wipeCellW : wipeCellH;

        wipeProgress = 4;

        wipeStyle = style;
    }

    /**
     * Prepares screen 5. The page starts below the screen, the stripe slide starts from -1, no
     * colour change is pending, and the static parts are drawn again.
     */
    private void initFadeOut()
    {
        menuY = (short) screenHeight;
        swipeState = -1;
        swipeStep = 1;
        colorSchemeTarget = colorScheme;
        pageDrawn = 0;
    }

    /**
     * Order matters. tileMap is reloaded from mapData so boxes taken last level return.
     * placeUserCar sets the view before baseViewX, baseViewY and the tile scroll trackers copy
     * it. One updateRace then runs with raceStage 0 to fill the draw lists, after which raceStage
     * 1 holds the race for the countdown.
     */
    private void startLevel()
    {
        flashCountdown = -1;

        // With a saved game, the first menu's default cursor moves to entry 1.
        if (MainClass.instance.bestScore != -1) menuDefaultCursor[0] = 1;

        for (int i = 0; i < 450; i++) tileMap[i] = mapData[i];

        boxesLeft = (short) levelBoxCount[levelIndex];
        // Example: levelMaxFuel of 59 gives 15360, shown as 60.
        fuelLevel = levelMaxFuel[levelIndex] + 1 << 8;

        elapsedTime = 0;
        speedLimit = 1536;
        spawnDelay = 0;
        itemTimer = 0;

        fullRedraw = true;

        placeUserCar();
        initTrack();

        baseViewX = viewX;
        baseViewY = viewY;

        // Tile coordinates that drawWorld compares against to count scrolled columns.
        lastScrollX = viewX / 12;
        lastScrollY = viewY / 12;

        // Frees every object slot.
        for (int i = 0; i < 25; i++) objectSlots[i * 5 + 4] = 0;

        spawnPending = false;
        nearbyCount = 0;

        for (int i = 0; i < 6; i++) spawnQuota[i] = initialSpawnQuota[i];

        resetRaceState();
        // No banner is running yet, so showBanner below can start one.
        bannerProgress = -1;

        raceStage = 0;
        updateRace();
        raceStage = 1;

        showBanner((byte) (randomBelow(1) + 8), false);

        // drawCountdown starts its 65-frame box on the first frame after the wipe.
        countdownTimer = -1;
    }

    /**
     * Reads the language code table and probes which of the six text files load. It then restores
     * langIndex, taking it from the device locale when the index is negative. Each probe loads a
     * file into textData, so initGame loads the chosen language again right after.
     */
    private void loadLanguage()
    {
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mini/Resources/lang.txt"));
            localeTable = new byte[25];
            stream.read(localeTable);
            stream.close();
        }
        catch (Exception e)
        {
        }

        byte savedIndex = langIndex;

        langEnabled = new byte[6];
        langCount = 0;
        langIndex = 0;

        // a language is available only if its text file loads
        while (langIndex < 6)
        {
            langEnabled[langIndex] = 1;

            loadText();

            if (langEnabled[langIndex] == 1) langCount++;

            langIndex++;
        }

        langIndex = savedIndex;

        if (langIndex < 0)
        {
            // microedition.locale is the standard MIDP locale property; the first code that is a
            // prefix of it wins.
            String locale = System.getProperty("microedition.locale");

            if (locale == null)
            {
                langIndex = 0;
            }
            else
            {
                String prefix = readTextLine(localeTable, (byte) 0, (byte) 0);

                langIndex = 0;

                while (langIndex < 6 && !locale.startsWith(prefix))
                {
                    langIndex++;
                    if (langIndex < 6) prefix = readTextLine(localeTable, langIndex, (byte) 0);
                }

                languageChosen = 0;
            }

            // No match leaves the index at 6, which falls back to language 0.
            if (langIndex >= 6) langIndex = 0;
        }
    }

    /**
     * entryText holds every menu's lines in order, followed by two suffix strings. Lines 0 and 2
     * of menu 1 get suffix total + MainClass ammo or mode (0 or 1) appended. Menu 2's language
     * names are compacted once after each loadMenuEntries, while langNames is still null, so only
     * enabled languages remain, in order. Cursor 127 keeps the current position.
     */
    private void buildMenuLabels(byte cursor)
    {
        if (cursor != 127) menuCursor = cursor;

        leftButtonVisible = 1;
        rightButtonVisible = 1;

        menuTextOffset = 0;

        int total = 0;
        int languageStart = 0;

        // menuTextOffset sums the menus before menuId, languageStart sums menus 0 and 1, and total
        // counts every menu line, so the two suffixes sit at total and total + 1.
        for (int i = 0; i < menuEntryCounts.length; i++)
        {
            total += menuEntryCounts[i];

            if (i < menuId)
            {
                menuTextOffset += menuEntryCounts[i];
            }

            if (i < 2)
            {
                languageStart += menuEntryCounts[i];
            }
        }

        for (int i = 0; i < menuEntryCounts[menuId]; i++)
        {
            if (menuId == 1)
            {
                if (i == 0)
                {
                    int sound = MainClass.instance.ammo;
                    entryText[menuTextOffset + i] = readTextLine(textData, (byte) (menuTextOffset + i), (byte) 1) + entryText[total + sound];
                }
                else if (i == 2)
                {
                    byte mode = MainClass.instance.mode;
                    entryText[menuTextOffset + i] = readTextLine(textData, (byte) (menuTextOffset + i), (byte) 1) + entryText[total + mode];
                }
            }
        }

        if (langNames == null)
        {
            langNames = new String[langCount];

            int n = 0;

            for (byte i = 0; i < langEnabled.length; i++)
            {
                if (langEnabled[i] == 1)
                {
                    langNames[n] = entryText[languageStart + i];
                    n++;
                }
            }

            for (byte i = 0; i < langNames.length; i++)
            {
                entryText[languageStart + i] = langNames[i];
            }
        }

        // Recentres the carousel and raises it from the bottom (state 3).
        menuX = (short) (screenWidth / 2);
        menuSlideY = (short) screenHeight;
        menuSlideTo = 0;

        menuSlideState = 3;
    }

    /**
     * Puts userCar at the start given by MainClass level and stage, fixes its side and aims the
     * camera from its heading.
     */
    private void placeUserCar()
    {
        userCar.placeAt(MainClass.instance.level, MainClass.instance.stage);

        for (int i = 0; i < 8; i++)
        {
            rememberedCars[i * 3] = userCar.current[7];
            rememberedCars[i * 3 + 1] = userCar.current[8];
            rememberedCars[i * 3 + 2] = userCar.current[0];
        }

        userCar.updateSide();
        focusCamera((short) userCar.heading);
        explodeTimer = -1;
    }

    /**
     * Shows menu id with its default cursor and no button pressed.
     */
    private void openSubmenu(byte id)
    {
        menuId = id;
        menuAction = 0;

        buildMenuLabels(menuDefaultCursor[menuId]);
    }

    /**
     * Reads every menu line of section 1 plus the two suffix lines buildMenuLabels appends, and
     * clears langNames so that the next buildMenuLabels compacts the new language names.
     */
    private void loadMenuEntries()
    {
        int total = 0;

        for (int i = 0; i < menuEntryCounts.length; i++) total += menuEntryCounts[i];

        total += 2;

        entryText = readTextLines((byte) total, (byte) 1);
        langNames = null;
    }

    /**
     * The goal cell is levelStartOffset cells from the start on both axes: to the right, or to the
     * left when difficulty is 1, and always toward lower rows. goalX and goalY use the same (cell
     * * size + fine) << 8 scale as positions. compassFrame -1 hides the compass until
     * updateCompass runs.
     */
    private void initTrack()
    {
        goalCellX = startCellX + levelStartOffset[levelIndex];
        if (MainClass.instance.difficulty == 1) goalCellX = startCellX - levelStartOffset[levelIndex];
        goalCellY = startCellY - levelStartOffset[levelIndex];

        goalEntry = 0;
        // The goal is always entry 0 of its cell.
        int entry = findTileEntry(tileMap[goalCellY % 30 * 15 + goalCellX % 15] & 0x7f, goalEntry);
        goalFineX = (short) (trackData[entry] << 8 | trackData[entry + 1] & 0xff);
        goalFineY = (short) (trackData[entry + 2] << 8 | trackData[entry + 3] & 0xff);

        // Example: goal cell (5, 3) with fine (100, 50) gives goalX = 3940 << 8 and goalY = 1202
        // << 8.
        goalX = goalCellX * 768 + goalFineX << 8;
        goalY = goalCellY * 384 + goalFineY << 8;

        compassFrame = -1;
        lastIcon = -1;
    }

    /**
     * Sets the HUD trackers to -1 and redrawFlag to 1 so drawHud repaints everything on the first
     * race frame; no item is held.
     */
    private static void resetRaceState()
    {
        itemBlink = 0;
        heldItem = -1;

        redrawFlag = 1;
        lastTensDigit = -1;
        lastOnesDigit = -1;
        lastHudHealth = -1;

        hitTimer = 0;
    }

    /**
     * Prepares screen 8, the colour picker: the page starts below the screen, both buttons are
     * shown and the stripe slide restarts.
     */
    private void initTextState()
    {
        menuY = (short) screenHeight;
        leftButtonVisible = 1;
        rightButtonVisible = 1;
        swipeState = -1;
        swipeStep = 1;
        colorSchemeTarget = colorScheme;
        pageDrawn = 0;
        menuAction = 0;
    }

    /**
     * Four shop pages, 0 to 3, come from section 5. cachedPanel is dropped so the first page's
     * image is built again.
     */
    private void initShopPage()
    {
        menuPage = 0;
        scrollDelta = 0;
        cachedPanel = null;
        setPageLayout((byte) 3, (byte) 0);

        int total = 0;

        for (int i = 0; i < shopPageLines.length; i++) total += shopPageLines[i];

        menuLabels = readTextLines((byte) total, (byte) 5);

        leftButtonVisible = 0;
        rightButtonVisible = 1;
    }

    /**
     * Starts a scrolling banner with a line of section 3, unless one is running and force is
     * false. It lasts until the text has crossed the screen: a 120-wide text on a 176-wide screen
     * gives (120 + 176) / 6 = 49 frames.
     */
    public final void showBanner(byte line, boolean force)
    {
        if (bannerProgress != -1 && !force) return;

        bannerText = readTextLine(textData, line, (byte) 3);
        bannerFrames = (short) ((measureText(bannerText, (byte) 1) + screenWidth) / 6);
        bannerProgress = 0;
    }

    /**
     * Prepares screen 3, the level intro. It drops the menu lines and collects garbage, shows both
     * buttons and restarts the stripe slide.
     */
    private void initPauseTransition()
    {
        menuY = (short) screenHeight;
        entryText = null;
        leftButtonVisible = 1;
        rightButtonVisible = 1;
        System.gc();
        swipeState = -1;
        swipeStep = 1;
        colorSchemeTarget = colorScheme;
        pageDrawn = 0;
        menuAction = 0;
    }

    /**
     * Screen 14 lines, all from section 0, by menuVariant: 25-26 for 0, 27-29 for 1 and 30-31 for
     * 2. Variant 2 has no left button.
     */
    private void initRaceEndMenu()
    {
        setPageLayout((byte) 24, (byte) 0);

        int count = 2;
        int firstLine = 25;

        if (menuVariant == 1)
        {
            count = 3;
            firstLine = 27;
        }
        else if (menuVariant == 2)
        {
            count = 2;
            firstLine = 30;
        }

        menuLabels = new String[count];

        for (int i = 0; i < count; i++)
        {
            menuLabels[i] = readTextLine(textData, (byte) (firstLine + i), (byte) 0);

            if (menuLabels[i] == null)
            {
                menuLabels[i] = "";
            }
        }

        entryText = null;

        System.gc();

        leftButtonVisible = 1;
        if (menuVariant == 2) leftButtonVisible = 0;
        rightButtonVisible = 1;
        menuAction = 0;
    }

    /**
     * Sets lastCarMode and userCar.nextState to the same -1, so planAction waits for a real
     * change.
     */
    private void resetAi()
    {
        playState = 0;
        steerDir = 1;
        lastCarMode = -1;
        userCar.nextState = lastCarMode;
        aiMode = -1;
        actionDelay = 0;
        pendingAction = -1;
        updateGaps();
    }

    /**
     * Order matters here. instance is set first for static callers, the screen size is read before
     * any layout, and loadLanguage runs before loadText because loadText writes into langEnabled.
     * The final run call starts the frame loop.
     */
    private void initGame() throws Exception
    {
        instance = this;
        System.gc();

        // Both time stamps start now, so the first run waits a full 80 ms.
        lastFrameTime = System.currentTimeMillis();
        lastTickTime = lastFrameTime;

        rng = new Random();
        wipeProgress = 0;
        pressedKey = 0;
        frameCounter = 0;
        paused = 0;

        screenWidth = getWidth();
        screenHeight = getHeight();

        loadLanguage();
        loadText();

        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontTiny = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        levelTiles = new short[2624];
        sceneData = new byte[2048];
        mediumData = new byte[1000];
        tileMap = new byte[450];
        mapData = new byte[450];
        visibleSprites = new short[150];
        nearbyList = new int[30];
        candidatePos = new int[30];
        objectSlots = new short[125];

        pursuerCar = new Racer();
        userCar = new Racer();

        drawQueue = new short[20];

        // Three Enemy slots. drawQueue holds 20 shorts, room for 10 entries; at most 5 are used
        // (userCar, pursuerCar, three Enemies).
        bulletCount = 3;
        bullets = new Enemy[bulletCount];

        for (int i = 0; i < bulletCount; i++)
        {
            bullets[i] = new Enemy();
        }

        setScreen((byte) 6);

        pendingScreen = 0;
        colorScheme = 0;
        levelIndex = 0;

        if (MainClass.instance.bestScore != -1) menuDefaultCursor[0] = 1;

        run();
    }

    /**
     * Maps device codes onto the digit characters the screens test: -2 and keySoft give '8', -1
     * and '2' give '2', -3 and keyUp give '4', -4 and keyFire give '6', keyLeft gives '0', and -5,
     * keyDown and keyRight give '5'. Other codes are stored as they are, and -6 and -7 are stored
     * raw. It is synchronized like updateFrame and renderFrame, so a key never lands in the middle
     * of a frame.
     */
    protected final synchronized void keyPressed(int keyCode)
    {
        // Outside an unpaused race, -5 acts like -6.
        if (keyCode == -5 && (screenState != 4 || paused != 0))
        {
            keyCode = -6;
        }

        if (keyCode != -6 && keyCode != -7)
        {
            if (keyCode == -2 || keyCode == MainClass.keySoft)
            {
                pressedKey = 56;
            }
            else if (keyCode == -1 || keyCode == 50)
            {
                pressedKey = 50;
            }
            else if (keyCode == -3 || keyCode == MainClass.keyUp)
            {
                pressedKey = 52;
            }
            else if (keyCode == -4 || keyCode == MainClass.keyFire)
            {
                pressedKey = 54;
            }
            else if (keyCode == MainClass.keyLeft)
            {
                pressedKey = 48;
            }
            else if (keyCode != -5 && keyCode != MainClass.keyDown && keyCode != MainClass.keyRight)
            {
                pressedKey = (byte) keyCode;
            }
            else
            {
                pressedKey = 53;
            }

            // Screens 6 and 5 advance on any key once frameCounter passes 3, and the key is
            // swallowed.
            if (paused == 0 && frameCounter > 3 && (screenState == 6 || screenState == 5))
            {
                pendingScreen = 127;
                pressedKey = 0;
            }
        }
        else
        {
            pressedKey = (byte) keyCode;

            // Only screens 1 and 7 repaint at once; screens 5 and 6 advance after their first
            // frame.
            if (screenState != 1 && screenState != 7)
            {
                if ((screenState == 5 || screenState == 6) && frameCounter > 1)
                {
                    pendingScreen = 127;
                    pressedKey = 0;
                }
                return;
            }

            repaint();
            serviceRepaints();
        }
    }

    /**
     * Releasing any key during a race stops steering. Other screens keep pressedKey until a
     * handler clears it.
     */
    protected final synchronized void keyReleased(int keyCode)
    {
        if (screenState == 4)
        {
            pressedKey = 0;
            userCar.releaseKeys();
        }
    }

    /**
     * Reads 384 big-endian shorts, two per heading for 192 headings.
     */
    private static void loadCosTable()
    {
        try
        {
            InputStream resource = RaceWorld.class.getResourceAsStream("/mini/Resources/tabCosSen.bin");
            DataInputStream stream = new DataInputStream(resource);

            for (int i = 0; i < 384; i++)
            {
                cosTable[i] = stream.readShort();
            }
            stream.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Reads the group count, the big-endian offset table and each group's count and (x, y, flags)
     * triples. It then scales x and y of every triple by 15/10 in place, like the track data, so
     * 40 becomes 60.
     */
    private static void loadMediumData()
    {
        try
        {
            InputStream stream = null;

            while (stream == null)
                stream = RaceWorld.class.getResourceAsStream("/mini/Resources/Mini_med.bin");

            int count = stream.read();
            int pos = count * 2;

            stream.read(mediumData, 0, pos);

            for (int i = 0; i < count; i++)
            {
                byte entries = (byte) stream.read();
                mediumData[pos] = entries;
                stream.read(mediumData, pos + 1, entries * 3);
                pos += entries * 3 + 1;
            }

            stream.close();

            for (int i = 0; i < count; i++)
            {
                int offset = mediumData[i * 2] << 8 | mediumData[i * 2 + 1] & 0xff;
                byte entries = mediumData[offset++];

                for (int j = 0; j < entries; j++)
                {
                    mediumData[offset + j * 3] = (byte) (mediumData[offset + j * 3] * 15 / 10);
                    mediumData[offset + j * 3 + 1] = (byte) (mediumData[offset + j * 3 + 1] * 15 / 10);
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Loads one batch per frame, from loadStage 4 down to 1, then lowers loadStage; drawLoadingBar
     * shows a quarter of the bar per batch done. Stage 4 reads tables and maps, 3 the ground tiles
     * and the car and shadow sprites, 2 the scene and scenery data plus the media and shop images,
     * and 1 the button, UI and selection sprites.
     */
    private void loadNextAsset()
    {
        if (loadStage == 4)
        {
            loadCosTable();
            loadTrackIndex();
            loadLevelTiles();
            loadMapData();

            carModSprites = new PalettedSprite(null, "/mini/Resources/car_modif.bin", (short) 48, (short) 0,
                    carModPaletteIndices, spriteAlphaFlags, (byte) 9, carModFrameSizes);
        }
        else if (loadStage == 3)
        {
            loadCarSprites();

            vehicleSprites = new PalettedSprite(null, "/mini/Resources/cars.bin", (short) 25, (short) 0,
                    carPaletteIndices, spriteAlphaFlags, (byte) 5, carFrameSizes);

            // bestScore holds the stored colour scheme (updateColorPicker writes it), and 1
            // selects the alternate car palette.
            if (MainClass.instance.bestScore == 1)
            {
                vehicleSprites.loadPalettedResource("/mini/Resources/mini_rosa.bin", (short) 12, (byte) 28);
            }

            shadowSprites = new PalettedSprite(null, "/mini/Resources/sombras.bin", (short) 5, (short) 0,
                    shadowPaletteIndices, spriteAlphaFlags, (byte) 17, shadowFrameSizes);
        }
        else if (loadStage == 2)
        {
            loadSceneData();
            loadMediumData();

            // mediaImageOffsets holds (offset, length) pairs for Image.createImage, so [16] + [17]
            // is where the ninth image ends.
            byte[] imageData = new byte[mediaImageOffsets[16] + mediaImageOffsets[17]];

            try
            {
                DataInputStream stream = null;

                while (stream == null)
                    stream = new DataInputStream(getClass().getResourceAsStream("/mini/Resources/medias.bin"));

                stream.read(imageData);
                stream.close();

                frameImages = new Image[9];

                DataInputStream shopStream = null;

                shopData = new byte[shopImageOffsets[4] + shopImageOffsets[5]];

                while (shopStream == null)
                    shopStream = new DataInputStream(getClass().getResourceAsStream("/mini/Resources/shop.bin"));

                shopStream.read(shopData);
                shopStream.close();
            }
            catch (Exception e)
            {
            }

            for (int i = 0; i < 9; i++)
            {
                frameImages[i] = Image.createImage(imageData, mediaImageOffsets[i << 1], mediaImageOffsets[(i << 1) + 1]);
            }
        }
        else if (loadStage == 1)
        {
            buttonSprites = new PalettedSprite(null, "/mini/Resources/botones.bin", (short) 6, (short) 0,
                    buttonPaletteIndices, tileAlphaFlags, (byte) 5, buttonFrameSizes);

            uiSprites = new PalettedSprite(null, "/mini/Resources/imag_4bit.bin", (short) 48, (short) 0,
                    uiPaletteIndices, spriteAlphaFlags, (byte) 9, uiFrameSizes);

            // A copy of the untouched UI palette, so updateCompassTint always starts from the
            // original levels.
            for (int i = 0; i < 16; i++)
            {
                basePalette[i] = paletteColors[uiPaletteIndices[0] * 16 + i];
            }

            selectSprites = new PalettedSprite(null, "/mini/Resources/selec.bin", (short) 6, (short) 0,
                    selectPaletteIndices, spriteAlphaFlags, (byte) 17, selectFrameSizes);
        }

        loadStage--;
    }

    /**
     * Loads text__<code>.txt for langIndex into a new 3000-byte textData. On failure it marks that
     * language disabled, which is how loadLanguage probes.
     */
    private void loadText()
    {
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(
                    "/mini/Resources/text__" + readTextLine(localeTable, langIndex, (byte) 0) + ".txt"));

            textData = new byte[3000];
            stream.read(textData);
            stream.close();
        }
        catch (Exception e)
        {
            langEnabled[langIndex] = 0;
        }
    }

    /**
     * Fills mapData with the 450 cell types in one read.
     */
    private static void loadMapData()
    {
        try
        {
            InputStream stream = null;

            while (stream == null)
                stream = RaceWorld.class.getResourceAsStream("/mini/Resources/Mini_map.bin");

            stream.read(mapData);
            stream.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Reads the cell count, one big-endian offset per cell type, the data length and the trackData
     * bytes. It then scales every node and every entry position by 15/10 exactly once.
     */
    private void loadTrackIndex()
    {
        try
        {
            InputStream resource = RaceWorld.class.getResourceAsStream("/mini/Resources/mini_traz.bin");
            DataInputStream stream = new DataInputStream(resource);

            byte cellCount = stream.readByte();
            cellDataOffsets = new short[cellCount];
            for (int i = 0; i < cellCount; i++) cellDataOffsets[i] = stream.readShort();

            short dataLength = stream.readShort();
            trackData = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) trackData[i] = stream.readByte();
            stream.close();

            for (int i = 0; i < cellCount; i++)
            {
                int pos = cellDataOffsets[i];

                byte nodeCount = trackData[pos++];

                for (int j = 0; j < nodeCount; j++)
                {
                    scaleTrackNode(pos + j * 7);
                }

                short start = cellDataOffsets[i];
                // Entries start after the count byte and the 7-byte nodes.
                int entryPos = start + (trackData[start] * 7 + 1);

                byte entryCount = trackData[entryPos++];

                for (int j = 0; j < entryCount; j++)
                {
                    scaleTrackNode(entryPos);
                    entryPos += (trackData[entryPos + 4] & 0x1f) * 2 + 5;
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Eases the view toward focusCamera's target, at most 24 units across and 18 down per frame.
     * It keeps scrollDx and scrollDy for drawWorld and counts the cells the view touches. Example:
     * a target 100 units right is reached in five frames (24 * 4 + 4).
     */
    private void updateCamera()
    {
        focusCamera((short) userCar.heading);

        scrollDx = viewX - baseViewX;
        scrollDy = viewY - baseViewY;

        if (scrollDx < 0)
        {
            if (-scrollDx > 24)
                scrollDx = -24;
        }
        else if (scrollDx > 24) scrollDx = 24;

        if (scrollDy < 0)
        {
            if (-scrollDy > 18)
                scrollDy = -18;
        }
        else if (scrollDy > 18) scrollDy = 18;

        baseViewX += scrollDx;
        viewX = baseViewX;

        baseViewY += scrollDy;
        viewY = baseViewY;

        // Example: viewX 700 gives (868 / 768) - (700 / 768) + 1 = 2 columns.
        colCount = (viewX + 168) / 768 - viewX / 768 + 1;
        rowCount = (viewY + 168) / 384 - viewY / 384 + 1;
    }

    /**
     * Runs the pursuer only while it is active. A spin-out lasts 10 frames and then despawns
     * it, and it also despawns once a whole cell away from the view corner. lockState counts to 22
     * while braking, then releases with the heading one step before targetHeading, wrapped into
     * 0..191. Gaps and rival logic run before collisions, and planned turns before movement, so
     * each step sees this frame's contacts.
     */
    private void updateAiCar()
    {
        if (pursuerCar.active == 0) return;

        brakedThisFrame = 0;
        maxSpeedBonus = 0;
        minSpeedDrop = 0;

        if (pursuerCar.spinState != -1)
        {
            pursuerCar.spinState++;
            if (pursuerCar.spinState == 10)
            {
                pursuerCar.despawn();
                return;
            }
        }

        // Example: 800 units right of the view corner gives 800 / 768 = 1 and despawns; any offset
        // within 767 either way gives 0.
        int cellsX = ((pursuerCar.posX >> 8) - viewX) / 768;
        if (cellsX < 0) cellsX = -cellsX;

        int cellsY = ((pursuerCar.posY >> 8) - viewY) / 384;
        if (cellsY < 0) cellsY = -cellsY;

        if (cellsX > 0 || cellsY > 0)
        {
            pursuerCar.despawn();
            return;
        }

        // Braking lock: lockState counts up from 0 each frame with the brakes on.
        if (pursuerCar.lockState != -1)
        {
            pursuerCar.lockState++;
            pursuerCar.brake();
            brakedThisFrame = 1;

            if (pursuerCar.lockState == 22)
            {
                pursuerCar.lockState = -1;
                pursuerCar.heading = pursuerCar.targetHeading - 1;
                if (pursuerCar.heading < 0)
                {
                    pursuerCar.heading += 192;
                }
            }
        }
        else if (userCar.puffActive != 0 && frontGap < 0 && frontGapAbs < carDimensions[1] << 3)
        {
            // The lock starts while userCar's puff is active and the pursuer is behind (frontGap <
            // 0) within eight widths; banner 18 or 19 shows 18% of the time.
            pursuerCar.lockState = 0;
            if (randomBelow(10) < 2)
            {
                showBanner((byte) (randomBelow(1) + 18), false);
            }
        }

        updateGaps();
        updateRivalAi();

        byte collision = pursuerCar.checkGates();

        resolveCarCollision();
        checkBulletHits();
        planAction(collision);
        runPendingAction();

        pursuerCar.updateZone();
        updateSteerDirection();
        pursuerCar.update();

        // Queued as kind 2, with its screen y as the sort key.
        drawQueue[drawCount * 2] = (short) ((pursuerCar.posY >> 8) - viewY);
        drawQueue[drawCount * 2 + 1] = 2;
        drawCount++;

        // Clears braking on frames where none of the braking paths above set brakedThisFrame.
        if (brakedThisFrame == 0)
        {
            pursuerCar.braking = 0;
        }
    }

    /**
     * Lists the scenery sprites of every 96-unit block the view touches. Byte 1 of the block's
     * sceneData names a mediumData group (-1 for none), and a negative byte 0 mirrors it: x
     * becomes 95 - x and flag bit 7 flips. Only points inside the 168 view are kept, in view
     * coordinates.
     */
    private static void collectVisibleSprites()
    {
        spriteCount = 0;

        // Example: viewX 50 gives 218 / 96 - 0 + 1 = 3 block columns.
        int columns = (viewX + 168) / 96 - viewX / 96 + 1;
        int rows = (viewY + 168) / 96 - viewY / 96 + 1;

        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
                int worldX = viewX + col * 96;
                int worldY = viewY + row * 96;

                int cell = worldY % 11520 / 384 * 15 + worldX % 11520 / 768;
                int block = worldY % 11520 % 384 / 96 * 8 + worldX % 11520 % 768 / 96;

                int blockX = worldX / 96 * 96;
                int blockY = worldY / 96 * 96;

                byte group = sceneData[((tileMap[cell] & 0x7f) * 4 * 8 + block) * 2 + 1];

                if (group == -1) continue;

                byte flip = sceneData[((tileMap[cell] & 0x7f) * 4 * 8 + block) * 2];

                int offset = mediumData[group * 2] << 8 | mediumData[group * 2 + 1] & 0xff;

                byte count = mediumData[offset++];

                for (int n = 0; n < count; n++)
                {
                    int x;

                    if (flip < 0)
                        x = 95 - mediumData[offset + n * 3] + (blockX - viewX);
                    else
                        x = mediumData[offset + n * 3] + (blockX - viewX);

                    int y = mediumData[offset + (n * 3 + 1)] + (blockY - viewY);

                    if (x >= 0 && x <= 168 && y >= 0 && y <= 168)
                    {
                        visibleSprites[spriteCount * 3] = (short) x;
                        visibleSprites[spriteCount * 3 + 1] = (short) y;
                        visibleSprites[spriteCount * 3 + 2] = (short) mediumData[offset + (n * 3 + 2)];

                        if (flip < 0) visibleSprites[spriteCount * 3 + 2] ^= 0x80;

                        spriteCount++;
                    }
                }
            }
        }
    }

    /**
     * Lists used object slots in the view's cells that lie within 36 units of the view, up to 10.
     * A used slot is freed when it lies more than two cells away on both axes from some visible
     * cell. Once 10 are listed, the scan stops, so later slots are neither listed nor freed that
     * frame.
     */
    private static void collectNearbyObjects()
    {
        nearbyCount = 0;

        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < colCount; col++)
            {
                int worldX = viewX + col * 768;
                int worldY = viewY + row * 384;

                int cellX = worldX / 768;
                int cellY = worldY / 384;

                for (int slot = 0; slot < 25 && nearbyCount < 10; slot++)
                {
                    if ((objectSlots[slot * 5 + 4] >> 15 & 1) == 0) continue;

                    if (objectSlots[slot * 5 + 2] == cellX && objectSlots[slot * 5 + 3] == cellY)
                    {
                        int px = cellX * 768 + objectSlots[slot * 5];
                        int py = cellY * 384 + objectSlots[slot * 5 + 1];

                        if (px - viewX + 36 >= 0 && px - viewX - 36 <= 168 && py - viewY + 36 >= 0 && py - viewY - 36 <= 168)
                        {
                            nearbyList[nearbyCount * 3] = px;
                            nearbyList[nearbyCount * 3 + 1] = py;
                            nearbyList[nearbyCount * 3 + 2] = slot * 5 + 4;

                            nearbyCount++;
                        }
                    }
                    else
                    {
                        int distX = objectSlots[slot * 5 + 2] - cellX;
                        if (distX < 0) distX = -distX;

                        int distY = objectSlots[slot * 5 + 3] - cellY;
                        if (distY < 0) distY = -distY;

                        if (distX > 2 && distY > 2) objectSlots[slot * 5 + 4] = 0;
                    }
                }
            }
        }
    }

    /**
     * Moves userCar unless it is exploding. When checkGates reports a route change, the
     * new position goes into rememberedCars and reaching the goal entry is reported. Result 2
     * calls spawnTraffic for the new entry and direction targetHeading / 16. userCar is
     * always queued for drawing; while jumping (state 6) its sort key moves by half its altitude.
     */
    private byte updatePlayerCars()
    {
        boolean reachedGoal = false;

        if (explodeTimer == -1)
        {
            byte result = userCar.checkGates();

            if (result != 0)
            {
                if (userCar.current[7] == goalCellX && userCar.current[8] == goalCellY && userCar.current[0] == goalEntry)
                {
                    reachedGoal = true;
                }

                // Moves entries 0 to 6 down to 1 to 7, dropping the oldest; walking backward
                // copies each entry before it is overwritten.
                for (int i = 6; i >= 0; i--)
                {
                    rememberedCars[(i + 1) * 3] = rememberedCars[i * 3];
                    rememberedCars[(i + 1) * 3 + 1] = rememberedCars[i * 3 + 1];
                    rememberedCars[(i + 1) * 3 + 2] = rememberedCars[i * 3 + 2];
                }

                rememberedCars[0] = userCar.current[7];
                rememberedCars[1] = userCar.current[8];
                rememberedCars[2] = userCar.current[0];
            }

            if (result == 2)
            {
                // Example: targetHeading 100 gives direction 6.
                spawnTraffic(userCar.current[0], (byte) (userCar.targetHeading / 16));
            }

            userCar.updateZone();
            userCar.update();
        }

        drawQueue[drawCount * 2] = (short) ((userCar.posY >> 8) - viewY);
        if (userCar.state == 6) drawQueue[drawCount * 2] += userCar.altitude - (userCar.altitude >> 1) >> 8;

        drawQueue[drawCount * 2 + 1] = 0;
        drawCount++;

        return (byte) (reachedGoal ? 1 : 0);
    }

    /**
     * Points the compass at the goal. The quadrant comes from the signs of dx and dy. Five angles
     * are then tried, from the quadrant's start plus 24 in steps of 12, keeping the one whose dot
     * product with the goal offset is smallest in size. Frame quadrant * 4 + i, clamped to 16,
     * goes through compassFrames. Example: quadrant 1 tries angles 72, 84, 96, 108 and 120.
     */
    private void updateCompass()
    {
        int dx = goalX - userCar.posX >> 8;
        int dy = goalY - userCar.posY >> 7;

        iconFlip = 0;
        // A goal to the left mirrors the arrow.
        if (dx < 0) iconFlip = 8192;

        int quadrant = 0;

        if (dx >= 0 && dy < 0) quadrant = 1;
        else if (dx < 0 && dy >= 0) quadrant = 3;
        else if (dx < 0 && dy < 0) quadrant = 2;

        int angle = quadrant * 48 + 24;
        int bestDot = Integer.MAX_VALUE;

        for (int i = 0; i < 5; i++)
        {
            int dot = (dx * (cosTable[(angle << 1) + 1] >> 2) >> 12) + (dy * (cosTable[angle << 1] >> 2) >> 12);
            if (dot < 0) dot = -dot;

            if (dot < bestDot)
            {
                bestDot = dot;

                int frame = quadrant * 4 + i;
                if (frame < 0) frame = 0;
                if (frame > 16) frame = 16;

                compassFrame = compassFrames[frame];
            }

            angle += 12;
            if (angle >= 192) angle -= 192;
        }

        updateCompassTint(dx, dy);
    }

    /**
     * Keeps the pursuer in its lane: state 4 and 5 steer the two ways. Once on steerDir's
     * side, it keeps sideDist within 12..24. States 1-3 or a set hitFlag leave the state
     * untouched.
     */
    private static void updateSteerDirection()
    {
        if (pursuerCar.state == 2 || pursuerCar.state == 1 || pursuerCar.state == 3 || pursuerCar.hitFlag != 0) return;

        // State 0 is the default, and the checks below may change it to 4 or 5.
        pursuerCar.state = 0;

        // Without a known side, or during recoil or after a hit, the pursuer drives straight.
        if (pursuerCar.side == -1 || pursuerCar.recoil != 0 || pursuerCar.hitFlag != 0) return;

        if (steerDir != pursuerCar.side)
        {
            if (steerDir == 1)
            {
                pursuerCar.state = 4;
            }
            else if (steerDir == 0)
            {
                pursuerCar.state = 5;
            }
        }
        else
        {
            if (steerDir == 0)
            {
                if (pursuerCar.sideDist > 24)
                {
                    pursuerCar.state = 4;
                }
                else if (pursuerCar.sideDist < 12)
                {
                    pursuerCar.state = 5;
                }
            }
            else if (steerDir == 1)
            {
                if (pursuerCar.sideDist > 24)
                {
                    pursuerCar.state = 5;
                }
                else if (pursuerCar.sideDist < 12)
                {
                    pursuerCar.state = 4;
                }
            }
        }
    }

    /**
     * Advances each active Enemy. A dying one is removed after 10 frames, and one a whole cell
     * (768 across or 384 down) from the view corner is removed. Otherwise it moves; if
     * checkBulletBlocked finds it touching another, it is moved back and stopped. It is then
     * queued as kind 1 with its index in bits 3 and up.
     */
    private void updateEnemies()
    {
        for (int i = 0; i < bulletCount; i++)
        {
            if (bullets[i].dataOffset == 0)
            {
                continue;
            }

            if (bullets[i].dyingTimer != -1)
            {
                bullets[i].dyingTimer++;
                if (bullets[i].dyingTimer == 10)
                {
                    bullets[i].reset();
                    continue;
                }
            }

            int cellsX = ((bullets[i].x >> 8) - viewX) / 768;
            int cellsY = ((bullets[i].y >> 8) - viewY) / 384;

            if (cellsX < 0) cellsX = -cellsX;
            if (cellsY < 0) cellsY = -cellsY;

            if (cellsX > 0 || cellsY > 0)
            {
                bullets[i].reset();
                continue;
            }

            bullets[i].move();
            if (checkBulletBlocked(i) != 0)
            {
                bullets[i].restorePosition();
                bullets[i].stopped = 1;
            }

            drawQueue[drawCount * 2] = (short) ((bullets[i].y >> 8) - viewY);
            drawQueue[drawCount * 2 + 1] = (short) (i << 3 | 1);
            drawCount++;
        }
    }

    /**
     * Runs each screen's setup after setScreen. Menus reload their entries and music. Screen 2
     * drops the title sound and splash art and starts loading at stage 4. Screen 4 starts the
     * level behind an opening wipe, and screens 13 and 14 build their line lists.
     */
    private void onScreenChanged()
    {
        if (screenState == 1)
        {
            loadMenuEntries();
            openSubmenu(dialogStep);
            playSound(sfxRace);
        }
        else if (screenState == 2)
        {
            sfxTitle.stop();
            sfxTitle = null;
            roadSprites = null;
            System.gc();

            splashSprites = new PalettedSprite(null, "/mini/Resources/MINI_scr.bin", (short) 1, (short) 0,
                    splashPaletteIndices, tileAlphaFlags, (byte) 10, splashFrameSizes);
            loadStage = 4;
        }
        else if (screenState == 3)
        {
            initPauseTransition();
            playSound(sfxMenu);
        }
        else if (screenState == 5)
        {
            initFadeOut();
            playSound(sfxMenu);
        }
        else if (screenState == 7)
        {
            initHelpPage();
        }
        else if (screenState == 9)
        {
            initShopPage();
        }
        else if (screenState == 8)
        {
            initTextState();
            playSound(sfxRace);
        }
        else if (screenState == 4)
        {
            startLevel();
            startWipe((byte) 0);
        }
        else if (screenState == 13)
        {
            entryText = null;

            setPageLayout((byte) 23, (byte) 0);

            String[] lines = readTextLines((byte) 5, (byte) 4);

            lines[0] += MainClass.instance.getAppProperty("MIDlet-Name");
            lines[1] += MainClass.instance.getAppProperty("MIDlet-Version");
            lines[3] = MainClass.instance.getAppProperty("MIDlet-Vendor");

            menuLabels = new String[5];

            for (int i = 0; i < 5; i++)
            {
                if (lines[i] == null) lines[i] = "";
                menuLabels[i] = lines[i];
            }

            menuId = -1;
            leftButtonVisible = 0;
            rightButtonVisible = 1;
            menuAction = 0;
        }
        else if (screenState == 14)
        {
            initRaceEndMenu();
        }
    }

    /**
     * All drawing goes through renderFrame, which shares the canvas lock with updateFrame.
     */
    protected final void paint(Graphics g)
    {
        renderFrame(g);
    }

    /**
     * Draws the tile view into the back buffer and blits it to (4, 40). A full redraw paints all
     * 15 by 15 tiles from the tile under the view corner, offset by the sub-tile remainder.
     * Otherwise the previous frame is copied in, shifted by the camera movement, and only the
     * scrolled-in strips of tile columns and rows are drawn. In both cases the buffers then swap,
     * so the image just shown becomes the source of the next copy.
     */
    private void drawWorld(Graphics g)
    {
        cameraSubX = viewX % 11520;
        cameraSubY = viewY % 11520;

        // Example: cameraSubX 130 gives tileX 120 and subTileX 10, so tiles start 10 pixels left
        // of the view; 15 tiles of 12 cover the 168 view plus up to 11.
        short tileX = (short) (cameraSubX / 12 * 12);
        short tileY = (short) (cameraSubY / 12 * 12);

        subTileX = (byte) (cameraSubX % 12);
        subTileY = (byte) (cameraSubY % 12);

        if (fullRedraw)
        {
            drawTarget = bufferA;
            altGraphics = bufferB;
            directBack = directA;
            directGfx = directB;
            backImage = imageA;
            backBuffer = imageB;

            drawTilesVertical(tileX, tileY, 15, 15, -subTileX, -subTileY);

            g.drawImage(backImage, 4, 40, 0);

            swapBuffers();

            fullRedraw = false;
        }
        else
        {
            // reuse the previous frame and only draw the newly exposed strips
            drawTarget.drawImage(backBuffer, -scrollDx, -scrollDy, 0);

            int column = viewX / 12;
            // Number of 12-unit tile columns the corner crossed since the last frame; negative
            // when moving left.
            byte shiftX = (byte) (column - lastScrollX);
            if (column != lastScrollX) lastScrollX = column;

            int row = viewY / 12;
            byte shiftY = (byte) (row - lastScrollY);
            if (row != lastScrollY) lastScrollY = row;

            // After a left scroll, offset starts the vertical strip past the columns the left
            // strip just drew. A right scroll starts it at 0 and draws 15 - shiftX columns.
            int offset = shiftX * 12;
            if (offset < 0) offset = -offset;

            if (scrollDx < 0)
            {
                drawTiles(tileX, tileY, 1 - shiftX, 15, -subTileX, -subTileY);
            }
            else if (scrollDx > 0)
            {
                offset = 0;

                drawTiles(tileX + 168 - shiftX * 12, tileY, shiftX + 1, 15, 168 - (shiftX * 12 + subTileX), -subTileY);
            }

            if (scrollDy < 0)
            {
                drawTilesVertical(tileX + offset, tileY, 15 - shiftX, 1 - shiftY, offset - subTileX, -subTileY);
            }
            else if (scrollDy > 0)
            {
                drawTilesVertical(tileX + offset, tileY + 168 - shiftY * 12, 15 - shiftX, shiftY + 1, offset - subTileX,
                        168 - (shiftY * 12 + subTileY));
            }

            g.drawImage(backImage, 4, 40, 0);

            swapBuffers();
        }

        scrollDx = 0;
        scrollDy = 0;
    }

    /**
     * While exploding, draws the blast at userCar and two debris pieces (frame 29) flying from its
     * ends on a parabola, then advances explodeTimer. The blast uses frame 26 for timer 0-1, 27
     * for 2-3 and 28 for 4-7. updateRace ends the race when the timer reaches 12, so this
     * paint-side count paces the ending.
     */
    private void drawExplosion()
    {
        if (explodeTimer >= 0)
        {
            int dstX = (userCar.posX >> 8) - viewX + 4;
            int dstY = (userCar.posY >> 8) - viewY + 40 - 5;

            byte frame = 0;
            if (explodeTimer > 1) frame = 1;
            if (explodeTimer > 3) frame++;

            if (explodeTimer < 8)
            {
                short w = uiFrameSizes[frame + 26 << 1];
                short h = uiFrameSizes[(frame + 26 << 1) + 1];
                uiSprites.unpackFrame(pixelBuffer, (short) (byte) (frame + 26));
                directPainter.drawPixels(pixelBuffer, true, 0, w, dstX - (w >> 1), dstY - (h >> 1), w, h, 0,
                        DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            int spreadX = explodeTimer * 900 >> 8;
            // Example timer 5: spread 5 * 900 >> 8 = 17 and rise 5 * 2250 >> 8 = 43. The rise
            // returns to 0 at timer 10 and goes negative after that.
            int rise = explodeTimer * (4500 - explodeTimer * 450) >> 8;

            int flip = 0;
            // The pieces mirror on every other frame.
            if (frameCounter % 2 == 0) flip = 8192;

            uiSprites.unpackFrame(pixelBuffer, (short) 29);

            int frontX = (userCar.posX + userCar.extentX >> 8) - viewX + 4;
            int frontY = (userCar.posY + userCar.extentY >> 8) - viewY + 40;

            directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[58], frontX + spreadX - (uiFrameSizes[58] >> 1),
                    frontY - rise, uiFrameSizes[58], uiFrameSizes[59], flip, DirectGraphics.TYPE_USHORT_4444_ARGB);

            int rearX = (userCar.posX - userCar.extentX >> 8) - viewX + 4;
            int rearY = (userCar.posY - userCar.extentY >> 8) - viewY + 40;

            directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[58], rearX - spreadX - (uiFrameSizes[58] >> 1),
                    rearY - rise, uiFrameSizes[58], uiFrameSizes[59], flip, DirectGraphics.TYPE_USHORT_4444_ARGB);

            explodeTimer++;
        }
    }

    private static void drawTiles(int startX, int startY, int columns, int rows, int offsetX, int offsetY)
    {
        for (int i = 0; i < columns; i++)
        {
            int worldX = (startX + i * 12) % 11520;
            int screenX = offsetX + i * 12;

            int cellX = worldX / 768;
            int blockX = worldX % 768 / 96;
            int tileColumn = worldX % 96 / 12;

            for (int j = 0; j < rows; j++)
            {
                int worldY = (startY + j * 12) % 11520;
                int screenY = offsetY + j * 12;

                byte block;
                short tile;
                byte rotation;

                block = sceneData[((tileMap[cellX + worldY / 384 * 15] & 0x7f) * 4 * 8 + (blockX + worldY % 384 / 96 * 8)) * 2];

                if (block < 0)
                {
                    tile = (short) (levelTiles[(byte) (block & 0x7f) * 8 * 8 + worldY % 96 / 12 * 8 + 8 - 1 - tileColumn] >> 5);
                    rotation = (byte) (tile & 7 ^ 1);
                }
                else
                {
                    tile = (short) (levelTiles[block * 8 * 8 + worldY % 96 / 12 * 8 + tileColumn] >> 5);
                    rotation = (byte) (tile & 7);
                }

                short index = (short) (tile >> 3);

                index = (short) (index & 0xff);

                if (index >= 80)
                {
                    directBack.drawPixels(carSpritesB.pixelFrames[(short) (index - 80)], false, 0, 12, screenX, screenY,
                            12, 12, tileTransforms[rotation], DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                else if (tileTransforms[rotation] == 0)
                {
                    drawTarget.drawImage(carSpritesA.images[index], screenX, screenY, 0);
                }
                else
                {
                    directBack.drawImage(carSpritesA.images[index], screenX, screenY, 0, tileTransforms[rotation]);
                }
            }
        }
    }

    private static void drawTilesVertical(int startX, int startY, int columns, int rows, int offsetX, int offsetY)
    {
        for (int j = 0; j < rows; j++)
        {
            int worldY = (startY + j * 12) % 11520;
            int screenY = offsetY + j * 12;

            int cellRow = worldY / 384 * 15;
            int blockRow = worldY % 384 / 96 * 8;
            int tileRow = worldY % 96 / 12 * 8;

            for (int i = 0; i < columns; i++)
            {
                int worldX = (startX + i * 12) % 11520;
                int screenX = offsetX + i * 12;

                byte block;
                short tile;
                byte rotation;

                block = sceneData[((tileMap[cellRow + worldX / 768] & 0x7f) * 4 * 8 + (blockRow + worldX % 768 / 96)) * 2];

                if (block < 0)
                {
                    tile = (short) (levelTiles[(byte) (block & 0x7f) * 8 * 8 + tileRow + 8 - 1 - worldX % 96 / 12] >> 5);
                    rotation = (byte) (tile & 7 ^ 1);
                }
                else
                {
                    tile = (short) (levelTiles[block * 8 * 8 + tileRow + worldX % 96 / 12] >> 5);
                    rotation = (byte) (tile & 7);
                }

                short index = (short) (tile >> 3);

                index = (short) (index & 0xff);

                if (index >= 80)
                {
                    directBack.drawPixels(carSpritesB.pixelFrames[(short) (index - 80)], false, 0, 12, screenX, screenY,
                            12, 12, tileTransforms[rotation], DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                else if (tileTransforms[rotation] == 0)
                {
                    drawTarget.drawImage(carSpritesA.images[index], screenX, screenY, 0);
                }
                else
                {
                    directBack.drawImage(carSpritesA.images[index], screenX, screenY, 0, tileTransforms[rotation]);
                }
            }
        }
    }

    private void drawTextList(Graphics g, int top, int first, int count)
    {
        g.setColor(0xaaaaaa);
        g.fillRect(0, menuY, screenWidth, menuY + screenHeight);
        g.setColor(0x550033);
        g.fillRect(0, menuY, screenWidth, 18);

        drawText(readTextLine(textData, pageMode, pageVariant), screenWidth / 2, menuY + 2, Graphics.HCENTER, (byte) 0);

        g.setColor(0);
        g.fillRect(0, 188, screenWidth, screenHeight - 188);

        if (menuY == 0)
        {
            int end = Math.min(menuLabels.length, first + count);

            for (int i = first; i < end; i++)
            {
                int x = this.menuOffsetX;

                // entries slide in one after another
                if (this.menuOffsetX > screenWidth / 2)
                {
                    x = Math.max(this.menuOffsetX + (i - end) * 20, screenWidth / 2);
                }
                else if (this.menuOffsetX < screenWidth / 2)
                {
                    x = Math.min(this.menuOffsetX + (i - first) * 20, screenWidth / 2);
                }

                if (menuLabels[i].compareTo("-i-") == 0)
                {
                    if (screenState == 9)
                    {
                        if (cachedPanel == null)
                        {
                            cachedPanel = Image.createImage(shopData, shopImageOffsets[menuPage << 1], shopImageOffsets[(menuPage << 1) + 1]);
                        }

                        g.drawImage(cachedPanel, x, top + 10, Graphics.TOP | Graphics.HCENTER);

                        top += 80;
                    }
                    else
                    {
                        uiSprites.unpackFrame(pixelBuffer, (short) (byte) (menuPage - 4 + 33));
                        directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[66], x - (uiFrameSizes[66] >> 1),
                                top + 8 + (i - first) * 22, uiFrameSizes[66], uiFrameSizes[67], 0,
                                DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
                else
                {
                    drawText(menuLabels[i], x, top + 10 + (i - first) * 22, Graphics.HCENTER, (byte) 0);
                }
            }
        }
    }

    private void drawHelpPage(Graphics g)
    {
        glyphSet.paletteIndices[0] = 3;

        int first = 0;

        for (int i = 0; i < menuPage; i++) first += helpPageLines[i];

        drawTextList(g, 18, first, helpPageLines[menuPage]);
        drawMenuFrame(g);

        if (menuPage > minPage) drawText("^", screenWidth / 2, 188, Graphics.HCENTER, (byte) 0);
        if (menuPage < 10) drawText("_", screenWidth / 2, 193, Graphics.HCENTER, (byte) 0);
    }

    private static void drawDustEffect()
    {
        if (explodeTimer != -1)
        {
            flashCountdown = -1;
            return;
        }

        if (flashCountdown >= 0)
        {
            int dstX = (userCar.posX >> 8) - viewX + 4;
            int dstY = (userCar.posY >> 8) - viewY + 40 - 20;

            int frame = 0;

            if (flashCountdown > 1)
                frame = 1;

            if (flashCountdown < 6)
            {
                short w = uiFrameSizes[frame + 12 << 1];
                short h = uiFrameSizes[(frame + 12 << 1) + 1];

                uiSprites.unpackFrame(pixelBuffer, (short) (byte) (frame + 12));

                directPainter.drawPixels(pixelBuffer, true, 0, w, dstX - (w >> 1), dstY - (h >> 1), w, h, 0,
                        DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            flashCountdown++;

            if (flashCountdown > 15)
            {
                flashCountdown = -1;
            }
        }
    }

    /**
     * Draws one wipe step (see startWipe); cells go in wipeOrder. Style 0 sets redrawFlag every
     * frame so the HUD under the shrinking cells is repainted.
     */
    private void drawWipe(Graphics g)
    {
        if (wipeProgress == 0)
            return;

        g.setColor(0);

        if (wipeStyle == 0)
        {
            short done = 0;
            short progress = wipeProgress;

            if (progress > wipeSteps)
            {
                done = (short) (wipeProgress - wipeSteps);
                progress = (short) wipeSteps;
            }

            for (int i = 0; i < 25; i++)
            {
                int x = screenWidth * (wipeOrder[i] % 5) / 5;
                int y = screenHeight * (wipeOrder[i] / 5) / 5;

                if (i >= done)
                {
                    int inset = progress - (i - done);

                    if (inset >= 0)
                    {
                        g.fillRect(x + (inset >> 1), y + (inset >> 1), wipeCellW - inset, wipeCellH - inset);
                    }
                    else
                    {
                        g.fillRect(x, y, wipeCellW, wipeCellH);
                    }
                }
            }

            wipeProgress += 4;

            if (done >= 25)
            {
                wipeProgress = 0;
            }

            redrawFlag = 1;
            return;
        }

        short done = 0;
        short progress = wipeProgress;

        if (progress > wipeSteps)
        {
            done = (short) (wipeProgress - wipeSteps);
            progress = (short) wipeSteps;
        }

        for (int i = 0; i < 25; i++)
        {
            int x = screenWidth * (wipeOrder[i] % 5) / 5;
            int y = screenHeight * (wipeOrder[i] / 5) / 5;

            if (i < done)
            {
                g.fillRect(x, y, wipeCellW, wipeCellH);
            }
            else
            {
                int step = progress - (i - done);

                if (step >= 0)
                {
                    int inset = wipeSteps - step;

                    g.fillRect(x + (inset >> 1), y + (inset >> 1), wipeCellW - inset, wipeCellH - inset);
                }
            }
        }

        wipeProgress += 4;

        if (done >= 25)
        {
            wipeProgress = 0;
        }
    }

    private static void drawSprites(Graphics g, byte layer)
    {
        for (int i = 0; i < spriteCount; i++)
        {
            if ((visibleSprites[i * 3 + 2] >> 6 & 1) != layer) continue;

            short frame = (short) (visibleSprites[i * 3 + 2] & 0x3f);

            if (frame >= 6) continue;

            g.drawImage(frameImages[frame], visibleSprites[i * 3] - (mediaSizes[frame * 2] >> 1) + 4,
                    visibleSprites[i * 3 + 1] - (mediaSizes[frame * 2 + 1] >> 1) + 40, 0);
        }
    }

    private void drawGameScreen(Graphics g)
    {
        drawHud(g);
        drawWorld(g);

        g.setClip(4, 40, 168, 168);

        drawSprites(g, (byte) 0);
        drawQueuedCars(g);
        drawMarkers();
        drawMarker((byte) 31);
        drawMarker((byte) 32);
        drawSprites(g, (byte) 1);
        drawDustEffect();
        drawExplosion();
        drawPlayerLabel(g);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawEnding(Graphics g)
    {
        menuY -= 30;

        if (menuY < 0) menuY = 0;

        drawStripeBackdrop(g, (byte) 5);

        if (menuY == 0)
        {
            if (swipeState >= 0)
            {
                int variant = 0;
                if (colorScheme == 0) variant = 1;

                directPainter.drawPixels(selectSprites.pixelFrames[2 + variant], true, 0, selectFrameSizes[2 + variant << 1],
                        screenWidth - swipeState * 14, 38, selectFrameSizes[2 + variant << 1],
                        selectFrameSizes[(2 + variant << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                directPainter.drawPixels(selectSprites.pixelFrames[2 + variant], true, 0, selectFrameSizes[2 + variant << 1],
                        swipeState * 14 - selectFrameSizes[2 + variant << 1], 38, selectFrameSizes[2 + variant << 1],
                        selectFrameSizes[(2 + variant << 1) + 1], 8192, DirectGraphics.TYPE_USHORT_4444_ARGB);
                drawText("THE END", screenWidth >> 1, 48, Graphics.HCENTER, (byte) 0);
            }

            if (pageDrawn == 0)
            {
                drawText(readTextLine(textData, (byte) 12, (byte) 0), screenWidth >> 1, 148, Graphics.HCENTER, (byte) 0);

                drawText(readTextLine(textData, (byte) 13, (byte) 0), screenWidth >> 1, 165, Graphics.HCENTER, (byte) 0);

                g.setColor(0x550033);
                g.fillRect(0, 188, screenWidth, screenHeight - 188);

                drawText(readTextLine(textData, (byte) 10, (byte) 0), screenWidth >> 1, 190, Graphics.HCENTER, (byte) 0);
            }
        }

        if (menuY == 0) pageDrawn = 1;
    }

    private static void drawMarkers()
    {
        for (int i = 0; i < nearbyCount; i++)
        {
            int dstX = nearbyList[i * 3] - viewX + 4;
            int dstY = nearbyList[i * 3 + 1] - viewY + 40;

            directPainter.drawPixels(shadowSprites.pixelFrames[4], true, 0, shadowFrameSizes[8],
                    dstX - (shadowFrameSizes[8] >> 1), dstY - (shadowFrameSizes[9] >> 1), shadowFrameSizes[8],
                    shadowFrameSizes[9], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

            int item = objectSlots[nearbyList[i * 3 + 2]] & 0xf;
            int iconX = dstX - ((uiFrameSizes[66] >> 1) + markerOffsets[24]);
            int iconY = dstY - ((uiFrameSizes[67] >> 1) + markerOffsets[25]);

            uiSprites.unpackFrame(pixelBuffer, (short) (byte) (item + 33));
            directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[66], iconX, iconY, uiFrameSizes[66],
                    uiFrameSizes[67], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    private void drawSplash(Graphics g)
    {
        int phase = frameCounter % 4;

        int period = randomBelow(15) + 1;
        int shake = frameCounter % period * 2 / period;

        for (int i = 0; i < 7; i++)
        {
            int frame = phase + i % 2 * 2;

            if (frame >= 4) frame = 0;

            for (int j = 0; j < 6; j++)
            {
                g.drawImage(roadSprites.images[2 + frame], j * roadSprites.frameSizes[4], i * roadSprites.frameSizes[5], 0);

                frame++;

                if (frame >= 4) frame = 0;
            }
        }

        g.setColor(153, 170, 0);

        for (int i = 0; i < screenHeight / 2; i++)
        {
            g.fillRect(0, i * 2, screenWidth, 1);
        }

        if (frameCounter % (30 + randomBelow(5)) != 0)
        {
            directPainter.drawImage(roadSprites.images[0], 0 + randomBelow(4) * shake, 88 + randomBelow(3) * shake, 0, 0);
        }

        if (frameCounter % (20 + randomBelow(6)) != 0)
        {
            directPainter.drawImage(roadSprites.images[1], 70 + randomBelow(2) * shake, 138 + randomBelow(1) * shake, 0, 0);
        }
    }

    private void drawMenuFrame(Graphics g)
    {
        if (frameCounter == 1 && screenState == 1)
            drawSpriteRows(splashSprites, (short) 0, (short) 0, (short) 0, (short) 0, splashSprites.frameSizes[0],
                    splashSprites.frameSizes[1]);

        if (frameCounter >= 1)
        {
            g.setColor(0x550033);
            g.fillRect(0, 188, screenWidth, screenHeight - 188);

            int leftPalette = 4;
            int rightPalette = 4;
            int centerPalette = 4;

            if (entryText != null)
            {
                int count = menuEntryCounts[menuId];

                if (menuId == 0 && (extraEntry == null || langIndex != 1)) count--;

                int halfWidth = measureText(entryText[menuTextOffset + this.menuCursor], (byte) 0) / 2;

                int next = (this.menuCursor + 1) % count;

                int prev = (this.menuCursor + count - 1) % count;

                byte current = this.menuCursor;

                glyphSet.paletteIndices[0] = 4;

                if (menuSlideState == 1)
                {
                    leftPalette = 3;
                    int farPrev = (this.menuCursor + count - 2) % count;
                    int gap = halfWidth + measureText(entryText[menuTextOffset + prev], (byte) 0);

                    drawText(entryText[menuTextOffset + farPrev], menuX - gap, menuSlideY - 1, Graphics.RIGHT, (byte) 0);
                }
                else if (menuSlideState == 2)
                {
                    rightPalette = 3;
                    int farNext = (this.menuCursor + 2) % count;
                    int gap = halfWidth + measureText(entryText[menuTextOffset + next], (byte) 0);

                    drawText(entryText[menuTextOffset + farNext], menuX + gap, menuSlideY - 1, Graphics.LEFT, (byte) 0);
                }
                else
                {
                    centerPalette = 3;
                }

                glyphSet.paletteIndices[0] = (byte) rightPalette;
                drawText(entryText[menuTextOffset + next], menuX + halfWidth, menuSlideY - 1, Graphics.LEFT, (byte) 0);

                glyphSet.paletteIndices[0] = (byte) leftPalette;
                drawText(entryText[menuTextOffset + prev], menuX - halfWidth, menuSlideY - 1, Graphics.RIGHT, (byte) 0);

                glyphSet.paletteIndices[0] = (byte) centerPalette;
                drawText(entryText[menuTextOffset + current], menuX, menuSlideY - 1, Graphics.HCENTER, (byte) 0);
            }

            int leftButton = 0;
            int rightButton = 2;

            if (menuAction == 1) leftButton++;
            else if (menuAction == 2) rightButton++;

            if (leftButtonVisible == 1) g.drawImage(buttonSprites.images[leftButton], 0, 188, Graphics.TOP | Graphics.LEFT);

            if (rightButtonVisible == 1)
            {
                if (screenState == 1 && menuId == 0) rightButton += 2;
                g.drawImage(buttonSprites.images[rightButton], screenWidth, 188, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private static void drawSpriteRows(PalettedSprite sprite, short frame, short x, short y, short sourceOffset, short width, short height)
    {
        short[] row = new short[screenWidth];

        for (int i = 0; i < height; i++)
        {
            PalettedSprite.unpackPixels(sprite.pixelIndexData[frame], row, sprite.paletteIndices[frame], width,
                    sourceOffset + i * sprite.frameSizes[frame * 2], 0, sprite.formatFlags);

            directPainter.drawPixels(row, false, 0, width, x, y + i, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

        System.gc();
    }

    private void drawLoadingBar(Graphics g)
    {
        glyphSet.paletteIndices[0] = 3;

        int labelWidth = measureText(readTextLine(textData, (byte) 2, (byte) 0), (byte) 0);

        if (frameCounter == 0)
            drawSpriteRows(splashSprites, (short) 0, (short) 0, (short) 0, (short) 0, splashSprites.frameSizes[0],
                    splashSprites.frameSizes[1]);

        g.setColor(0x550033);
        g.fillRect(0, 188, screenWidth, screenHeight - 188);
        g.setColor(0);
        g.fillRect(0, 188, screenWidth, 1);

        drawText(readTextLine(textData, (byte) 2, (byte) 0), 4, 190, Graphics.LEFT, (byte) 0);

        g.setColor(0);
        g.fillRect(labelWidth + 8, 194, loadingBarSize[0] + 2, loadingBarSize[1] + 2);
        g.setColor(0xff0000);
        g.fillRect(labelWidth + 9, 195, loadingBarSize[0] / 4 * (4 - loadStage), loadingBarSize[1]);
    }

    private static void drawCompass()
    {
        if (compassFrame == -1) return;

        if (lastIcon != compassFrame || redrawFlag == 1)
        {
            if (lastIcon != -2 || redrawFlag == 1)
            {
                uiSprites.paletteIndices[24] += colorScheme;
                uiSprites.paletteIndices[25] += colorScheme;

                uiSprites.unpackFrame(pixelBuffer, (short) 24);
                directPainter.drawPixels(pixelBuffer, false, 0, uiFrameSizes[48], 54, 0, uiFrameSizes[48],
                        uiFrameSizes[49], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                uiSprites.unpackFrame(pixelBuffer, (short) 25);
                directPainter.drawPixels(pixelBuffer, false, 0, uiFrameSizes[48], 54, uiFrameSizes[49], uiFrameSizes[48],
                        uiFrameSizes[49], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

                uiSprites.paletteIndices[24] -= colorScheme;
                uiSprites.paletteIndices[25] -= colorScheme;
            }

            uiSprites.unpackFrame(pixelBuffer, (short) compassFrame);

            lastIcon = compassFrame;

            byte offsetX = compassOffsets[compassFrame << 1];
            if (iconFlip != 0) offsetX = (byte) -offsetX;

            directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[0], 69 + offsetX,
                    -2 + compassOffsets[(compassFrame << 1) + 1], uiFrameSizes[0], uiFrameSizes[1], iconFlip,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Draws queued items in sorted order: kind 0 userCar (wreck frame 30 after an explosion),
     * kind 1 the Enemy at the stored index, kind 2 the pursuer.
     */
    private static void drawQueuedCars(Graphics g)
    {
        for (int i = 0; i < drawCount; i++)
        {
            byte kind = (byte) (drawQueue[i * 2 + 1] & 7);
            short index = (short) (drawQueue[i * 2 + 1] >> 3);

            if (kind == 0)
            {
                if (explodeTimer == -1)
                {
                    userCar.draw();
                }
                else
                {
                    int dstX = (userCar.posX >> 8) - viewX + 4;
                    int dstY = (userCar.posY >> 8) - viewY + 40;

                    short w = uiFrameSizes[60];
                    short h = uiFrameSizes[61];

                    uiSprites.unpackFrame(pixelBuffer, (short) 30);

                    directPainter.drawPixels(pixelBuffer, true, 0, w, dstX - (w >> 1), dstY - (h >> 1), w, h, 0,
                            DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
            }
            else if (kind == 1)
            {
                bullets[index].draw();
            }
            else if (kind == 2)
            {
                pursuerCar.draw();
            }
        }
    }

    private void drawPauseMenu(Graphics g)
    {
        if (paused != 0)
        {
            g.setColor(0);
            g.fillRect(32, 60, 112, 30);

            g.setColor(0xaaaaaa);
            g.fillRect(33, 61, 110, 28);

            if (colorScheme == 1)
                g.setColor(0xff3f7f);
            else
                g.setColor(0x5ff9ff);

            g.fillRect(33, 61 + menuSelection * 14, 110, 14);

            g.setFont(fontSmall);

            g.setColor(0);

            g.drawString(readTextLine(textData, (byte) 0, (byte) 0), screenWidth / 2, 63, Graphics.TOP | Graphics.HCENTER);
            g.drawString(readTextLine(textData, (byte) 1, (byte) 0), screenWidth / 2, 77, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private synchronized void renderFrame(Graphics graphics)
    {
        directPainter = DirectUtils.getDirectGraphics(graphics);

        if (screenState == 6)
        {
            drawSplash(graphics);
            return;
        }

        if (screenState == 2)
        {
            drawLoadingBar(graphics);
            return;
        }

        if (screenState != 1)
        {
            if (screenState == 3)
            {
                drawLevelIntro(graphics);
                return;
            }

            if (screenState == 5)
            {
                drawEnding(graphics);
                return;
            }

            if (screenState == 7)
            {
                drawHelpPage(graphics);
                return;
            }

            if (screenState == 9)
            {
                drawShopPage(graphics);
                return;
            }

            if (screenState == 8)
            {
                drawColorPicker(graphics);
                return;
            }

            if (screenState == 4)
            {
                if (paused != 0)
                {
                    if (redrawFlag == 1)
                    {
                        drawGameScreen(graphics);
                        drawWipe(graphics);
                    }

                    drawPauseMenu(graphics);
                    return;
                }

                if (pauseFrames > 0)
                {
                    if (redrawFlag == 1)
                    {
                        drawGameScreen(graphics);
                        drawWipe(graphics);
                    }

                    drawAchievements(graphics);
                    return;
                }

                drawGameScreen(graphics);

                graphics.setClip(4, 0, 168, screenHeight);

                if (wipeProgress == 0) drawCountdown(graphics);

                if (wipeProgress == 0) drawBanner(graphics);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawWipe(graphics);

                return;
            }

            if (screenState != 13 && screenState != 14)
            {
                return;
            }

            if (menuLabels != null) drawTextList(graphics, 23, 0, menuLabels.length);
        }

        drawMenuFrame(graphics);
    }

    private void drawHud(Graphics g)
    {
        int background = 0x156265;
        if (colorScheme == 1) background = 0x654565;

        g.setColor(background);

        if (redrawFlag == 1)
        {
            g.fillRect(0, 0, screenWidth, screenHeight);

            uiSprites.paletteIndices[43] += colorScheme;
            uiSprites.paletteIndices[44] += colorScheme;

            uiSprites.unpackFrame(pixelBuffer, (short) 43);
            directPainter.drawPixels(pixelBuffer, false, 0, uiFrameSizes[86], 0, 0, uiFrameSizes[86], uiFrameSizes[87],
                    0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            uiSprites.unpackFrame(pixelBuffer, (short) 44);
            directPainter.drawPixels(pixelBuffer, false, 0, uiFrameSizes[88], 122, 0, uiFrameSizes[88], uiFrameSizes[89],
                    0, DirectGraphics.TYPE_USHORT_4444_ARGB);

            uiSprites.paletteIndices[43] -= colorScheme;
            uiSprites.paletteIndices[44] -= colorScheme;

            byte frame = (byte) (45 + colorScheme);

            uiSprites.unpackFrame(pixelBuffer, (short) frame);
            directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[frame << 1], 0, 0, uiFrameSizes[frame << 1],
                    uiFrameSizes[(frame << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

            g.fillRect(149, 1, 26, 26);
            g.fillRect(149, 28, 26, 10);
        }

        if (itemBlink > 0 && frameCounter % 3 == 0 && heldItem != -1)
        {
            itemBlink--;

            g.fillRect(149, 1, 26, 26);

            if (itemBlink == 0 && itemTimer == 0)
            {
                heldItem = -1;
            }
            else if (itemBlink % 2 == 0)
            {
                uiSprites.unpackFrame(pixelBuffer, (short) (byte) (heldItem + 33));
                directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[66], 150, 2, uiFrameSizes[66],
                        uiFrameSizes[67], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }

        if (heldItem != -1 && redrawFlag == 1)
        {
            uiSprites.unpackFrame(pixelBuffer, (short) (byte) (heldItem + 33));
            directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[66], 150, 2, uiFrameSizes[66], uiFrameSizes[67],
                    0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

        byte tens = (byte) ((fuelLevel >> 8) / 10);
        byte ones = (byte) ((fuelLevel >> 8) % 10);

        // blink the counter when time is running out
        if (fuelLevel < 2560 && frameCounter % 3 == 0)
        {
            tens = -1;
            ones = -1;
        }

        if (tens != lastTensDigit || redrawFlag == 1)
        {
            g.fillRect(156, 29, uiFrameSizes[28], uiFrameSizes[29]);
            if (tens != -1)
            {
                uiSprites.unpackFrame(pixelBuffer, (short) (byte) (tens + 14));
                directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[28], 156, 29, uiFrameSizes[28],
                        uiFrameSizes[29], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            lastTensDigit = tens;
        }

        if (ones != lastOnesDigit || redrawFlag == 1)
        {
            g.fillRect(163, 29, uiFrameSizes[28], uiFrameSizes[29]);
            if (ones != -1)
            {
                uiSprites.unpackFrame(pixelBuffer, (short) (byte) (ones + 14));
                directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[28], 163, 29, uiFrameSizes[28],
                        uiFrameSizes[29], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            lastOnesDigit = ones;
        }

        if (userCar.health != lastHudHealth || redrawFlag == 1)
        {
            lastHudHealth = userCar.health;

            g.setColor(0);
            g.fillRect(1, 1, 36, 6);

            int barColor = 0xff00;

            if (userCar.health < 400) barColor = 0xff0000;

            g.setColor(barColor);
            g.fillRect(2, 2, userCar.health * 34 / 1000, 4);
        }

        drawCompass();

        redrawFlag = 0;
    }

    private void drawColorPicker(Graphics g)
    {
        drawStripeBackdrop(g, (byte) 9);

        if (menuY == 0 && swipeState >= 0)
        {
            int variant = 0;
            if (colorScheme == 0) variant = 1;

            directPainter.drawPixels(selectSprites.pixelFrames[variant], true, 0, selectFrameSizes[variant << 1],
                    (swipeState << 3) - 68, 14 - (variant << 1), selectFrameSizes[variant << 1],
                    selectFrameSizes[(variant << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directPainter.drawPixels(selectSprites.pixelFrames[2 + variant], true, 0, selectFrameSizes[2 + variant << 1],
                    162 - (swipeState << 3), 38, selectFrameSizes[2 + variant << 1],
                    selectFrameSizes[(2 + variant << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directPainter.drawPixels(selectSprites.pixelFrames[4 + variant], true, 0, selectFrameSizes[4 + variant << 1],
                    72, 182 - (swipeState << 2), selectFrameSizes[4 + variant << 1],
                    selectFrameSizes[(4 + variant << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

            drawText("<", 84, 60, Graphics.HCENTER, (byte) 0);
            drawText(">", 160, 60, Graphics.HCENTER, (byte) 0);
        }

        drawMenuFrame(g);

        drawText(readTextLine(textData, (byte) 11, (byte) 0), screenWidth >> 1, 190, Graphics.HCENTER, (byte) 0);
    }

    private void drawShopPage(Graphics g)
    {
        glyphSet.paletteIndices[0] = 3;

        int first = 0;

        for (int i = 0; i < menuPage; i++)
        {
            first += shopPageLines[i];
        }

        drawTextList(g, 21, first, shopPageLines[menuPage]);

        drawMenuFrame(g);

        if (menuPage > 0) drawText("^", screenWidth / 2, 188, Graphics.HCENTER, (byte) 0);
        if (menuPage < 3) drawText("_", screenWidth / 2, 193, Graphics.HCENTER, (byte) 0);
    }

    private void drawBanner(Graphics g)
    {
        if (bannerProgress == -1) return;

        g.setColor(0xffffff);
        g.fillRoundRect(4, 40, 168, 12, 4, 4);

        g.setColor(0);
        g.drawLine(4, 52, 168, 52);
        uiSprites.unpackFrame(pixelBuffer, (short) 47);

        directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[94], 14, 40 - uiFrameSizes[95], uiFrameSizes[94],
                uiFrameSizes[95], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        drawText(bannerText, screenWidth - bannerProgress, 41, 0, (byte) 1);
        bannerProgress += 6;
        bannerFrames--;

        if (bannerFrames < 0)
        {
            bannerProgress = -1;
            redrawFlag = 1;
        }
    }

    private void drawLevelIntro(Graphics g)
    {
        menuY -= 30;

        if (menuY < 0) menuY = 0;

        drawStripeBackdrop(g, (byte) 14);

        glyphSet.paletteIndices[0] = 3;

        if (menuY == 0)
        {
            if (swipeState >= 0)
            {
                byte step = swipeState;
                if (step > 7) step = 7;

                drawText(readTextLine(textData, (byte) 15, (byte) 0), (step << 3) - 20, 37, Graphics.HCENTER, (byte) 0);

                uiSprites.unpackFrame(pixelBuffer, (short) 31);

                directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[62], (step << 3) - uiFrameSizes[62], 60,
                        uiFrameSizes[62], uiFrameSizes[63] - 18, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

                if (swipeState > 7)
                {
                    int extra = swipeState - 7;

                    String arrows = ">";
                    for (int i = 0; i < extra; i++)
                    {
                        arrows = arrows + ">";
                    }

                    drawText(arrows, 60, 68, Graphics.LEFT, (byte) 0);
                    drawText(readTextLine(textData, (byte) 16, (byte) 0), 194 - (extra << 3), 37, Graphics.HCENTER, (byte) 0);

                    uiSprites.unpackFrame(pixelBuffer, (short) 32);
                    directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[64], screenWidth - (extra << 3), 60,
                            uiFrameSizes[64], uiFrameSizes[65] - 18, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
            }

            if (pageDrawn == 0)
            {
                g.setColor(4, 2, 156);
                g.fillRect(0, menuY, screenWidth, 20);

                drawText(readTextLine(textData, (byte) 14, (byte) 0) + " " + Integer.toString(levelIndex + 1),
                        screenWidth >> 1, 2, Graphics.HCENTER, (byte) 0);
                drawText(readTextLine(textData, (byte) 17, (byte) 0), screenWidth >> 1, 144, Graphics.HCENTER, (byte) 0);

                uiSprites.unpackFrame(pixelBuffer, (short) 39);

                directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[78], 64, 160, uiFrameSizes[78],
                        uiFrameSizes[79], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                drawText(Integer.toString(levelBoxCount[levelIndex]), 94, 164, Graphics.LEFT, (byte) 0);
            }
        }

        if (menuY == 0) pageDrawn = 1;

        drawMenuFrame(g);
    }

    private static void drawMarker(byte frame)
    {
        int x = goalX >> 8;
        int y = goalY >> 8;

        if (frame == 31)
        {
            x = startCellX * 768 + spawnFineX;
            y = startCellY * 384 + spawnFineY;
        }

        int dstX = x - viewX;
        int dstY = y - viewY;

        int half = uiFrameSizes[(frame << 1) + 1] >> 1;

        if (dstX + half < 0) return;
        if (dstX - half > 168) return;
        if (dstY + half < 0) return;
        if (dstY - half > 168) return;

        dstX += 4;
        dstY += 40;

        directPainter.drawPixels(shadowSprites.pixelFrames[4], true, 0, shadowFrameSizes[8],
                dstX - (shadowFrameSizes[8] >> 1), dstY - (shadowFrameSizes[9] >> 1), shadowFrameSizes[8],
                shadowFrameSizes[9], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        int iconX = dstX - ((uiFrameSizes[frame << 1] >> 1) + markerOffsets[26]);
        int iconY = dstY - ((uiFrameSizes[(frame << 1) + 1] >> 1) + markerOffsets[27]);

        uiSprites.unpackFrame(pixelBuffer, (short) frame);

        directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[frame << 1], iconX, iconY, uiFrameSizes[frame << 1],
                uiFrameSizes[(frame << 1) + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * For the hitTimer frames after a box is taken, shows the remaining box count in a tag three
     * car lengths along userCar's heading.
     */
    private void drawPlayerLabel(Graphics g)
    {
        if (hitTimer == 0)
            return;

        int offsetX = carDimensions[0] * 3 * cosTable[userCar.heading << 1] >> 6;
        int offsetY = -(carDimensions[0] * 3 * cosTable[(userCar.heading << 1) + 1] >> 7);

        int dstX = (offsetX + userCar.posX >> 8) - viewX + 4;
        int dstY = (offsetY + userCar.posY >> 8) - viewY + 40 - 10;

        g.setColor(0);
        g.fillRect(dstX - 13, dstY - 2, 26, 14);

        if (colorScheme == 1)
            g.setColor(0xff3f7f);
        else
            g.setColor(0x5ff9ff);

        g.fillRect(dstX - 12, dstY - 1, 24, 12);

        g.setFont(fontSmall);
        g.setColor(0);
        g.drawString(Integer.toString(boxesLeft), dstX, dstY, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawAchievements(Graphics g)
    {
        g.setColor(0);
        g.fillRect(22, 60, 132, 78);

        if (colorScheme == 1)
            g.setColor(0xff3f7f);
        else
            g.setColor(0x5ff9ff);

        g.fillRect(23, 61, 130, 76);
        g.setFont(fontTiny);

        g.setColor(0);
        for (int i = 0; i < achievementFlags[lastAchievement + 1]; i++)
        {
            g.drawString(readTextLine(textData, (byte) i, (byte) (lastAchievement / 2 + 6)), screenWidth / 2, 68 + i * 14,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawStripeBackdrop(Graphics g, byte target)
    {
        if (menuY != 0 || swipeState != target || colorScheme != colorSchemeTarget)
        {
            g.setColor(30, 159, 191);
            if (colorScheme == 1) g.setColor(223, 160, 158);

            g.fillRect(0, menuY + 30, screenWidth, 84);
        }

        if (pageDrawn == 0)
        {
            g.setColor(0xffffff);
            g.fillRect(0, menuY, screenWidth, 30);
            g.fillRect(0, menuY + 114, screenWidth, 30);

            g.setColor(0);
            g.drawLine(0, menuY + 30, screenWidth, menuY + 30);
            g.drawLine(0, menuY + 113, screenWidth, menuY + 113);
            g.setColor(0xff0000);

            g.fillRect(0, menuY + 10, screenWidth, 10);
            g.fillRect(0, menuY + 124, screenWidth, 10);

            g.setColor(4, 2, 156);
            g.fillRect(0, menuY + 144, screenWidth, 44);
        }

        if (menuY == 0)
        {
            // random sparkles once the slide has settled
            if (swipeState == target && colorScheme == colorSchemeTarget)
            {
                g.setClip(0, 31, screenWidth, 82);

                for (int i = 0; i < 10; i++)
                {
                    g.setColor(randomBelow(100) + 150, randomBelow(100) + 150, randomBelow(100) + 150);
                    g.fillRect((randomBelow(100) << 1) - 20, randomBelow(100) + 20, randomBelow(50) + 10, randomBelow(40) + 10);
                }

                g.setClip(0, 0, screenWidth, screenHeight);
            }

            swipeState += swipeStep;

            if (swipeState > target)
            {
                swipeState = target;
                return;
            }

            if (swipeState < 0)
                swipeState = 0;
        }
    }

    public static void playSound(Sound sound)
    {
        if (MainClass.instance.ammo == 1 && paused == 0 && sound.getState() != 0)
        {
            sound.play(1);
        }
    }

    private void drawText(String text, int x, int y, int anchor, byte font)
    {
        byte[] bytes = text.getBytes();
        int width = measureText(text, (byte) 0);

        if (anchor == Graphics.RIGHT)
            x -= width;
        else if (anchor == Graphics.HCENTER)
            x -= width / 2;

        short[] pixels = new short[glyphSet.frameSizes[0] * glyphSet.frameSizes[1]];

        for (int i = 0; i < text.length(); i++)
        {
            short glyph = (short) bytes[i];

            if (font == 0)
            {
                if (x > -10 || x < screenWidth)
                {
                    if (glyph < 0)
                        glyph = (short) ((charMap[glyph + 256 - 161] + 256) % 256);
                    else
                        glyph -= 32;

                    glyphSet.unpackFrame(pixels, glyph);
                    directPainter.drawPixels(pixels, true, 0, glyphSet.frameSizes[0], x, y, glyphSet.frameSizes[0],
                            glyphSet.frameSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

                x += charWidths[glyph];
            }
            else
            {
                if (x > -10 || x < screenWidth)
                {
                    if (glyph < 0)
                        glyph = (short) ((altCharMap[glyph + 256 - 192] + 256) % 256);
                    else
                        glyph -= 32;

                    glyphSetAlt.unpackFrame(pixels, glyph);
                    directPainter.drawPixels(pixels, true, 0, altGlyphSize[0], x, y, altGlyphSize[0], altGlyphSize[1],
                            0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

                x += altCharWidths[glyph];
            }
        }
    }

    private void drawCountdown(Graphics g)
    {
        if (countdownTimer == 0) return;

        if (countdownTimer == -1)
        {
            if (raceStage == 5)
            {
                countdownTimer = 25;
            }
            else
            {
                countdownTimer = 65;
            }
        }

        countdownTimer--;

        int boxColor = 0x5ff9ff;
        if (colorScheme == 1)
            boxColor = 0xff3f7f;

        int boxX = screenWidth - (25 - countdownTimer) * 14;

        if (boxX < screenWidth - 130 >> 1) boxX = screenWidth - 130 >> 1;

        if (raceStage == 5)
        {
            drawLabelBox(Integer.toString(boxesLeft) + "  " + readTextLine(textData, (byte) (raceStage + 17), (byte) 0), g,
                    boxColor, 0, (short) 130, (short) boxX, (short) 90);
            uiSprites.unpackFrame(pixelBuffer, (short) 39);
            directPainter.drawPixels(pixelBuffer, true, 0, uiFrameSizes[66], boxX + 1, 90, uiFrameSizes[66],
                    uiFrameSizes[67], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        else
        {
            drawLabelBox(readTextLine(textData, (byte) (raceStage + 17), (byte) 0), g, boxColor, 0, (short) 130,
                    (short) boxX, (short) 90);
        }

        if (countdownTimer == 0)
        {
            if (raceStage == 1 || raceStage == 5)
            {
                if (raceStage == 1 && achievementFlags[14] == 0) achievementFlags[14] = -1;
                raceStage = 0;
                return;
            }

            if (raceStage == 4)
            {
                levelIndex++;

                startWipe((byte) 1);

                if (levelIndex != 9)
                {
                    pendingScreen = 3;

                    byte bonus = 1;

                    if (elapsedTime - (levelMaxFuel[levelIndex - 1] + 1 << 8) < 0)
                    {
                        bonus = (byte) (1 + lifeBonusMedal[levelIndex - 1]);
                    }

                    MainClass.instance.lives += bonus;
                    if (MainClass.instance.lives > 10)
                        MainClass.instance.lives = 10;

                    MainClass.instance.level = (byte) randomBelow(14);
                    MainClass.instance.stage = (byte) randomBelow(29);
                    MainClass.instance.difficulty = (byte) randomBelow(1);
                    MainClass.instance.score = levelIndex;
                    MainClass.instance.saveScore((byte) 0);
                    return;
                }

                pendingScreen = 5;
            }
            else
            {
                startWipe((byte) 1);

                byte penalty = (byte) (1 + lifeLossMedal[levelIndex]);
                MainClass.instance.lives -= penalty;

                if (MainClass.instance.lives < -10)
                    MainClass.instance.lives = -10;

                MainClass.instance.saveScore((byte) 0);
                pendingScreen = 1;
                dialogStep = 0;
            }
        }
    }

    private void updateMenuSlide()
    {
        if (menuY > 15)
        {
            menuY -= 15;
            return;
        }

        menuY = 0;

        if (Math.abs(menuTargetX - menuOffsetX) > 20)
        {
            int direction = (menuTargetX - menuOffsetX) / Math.abs(menuTargetX - menuOffsetX);
            menuOffsetX += 20 * direction;
            return;
        }

        menuOffsetX = menuTargetX;
    }

    private void updateHelpPage()
    {
        updateMenuSlide();

        if (menuOffsetX != menuTargetX) return;

        if (menuOffsetX == -screenWidth)
        {
            menuPage += scrollDelta;
            scrollDelta = 0;
            menuOffsetX = (short) (screenWidth * 2);
            menuTargetX = (short) (screenWidth / 2);
            return;
        }

        if (pressedKey == -6)
        {
            menuAction = 1;
            pendingScreen = 1;
            dialogStep = 0;
            pressedKey = 0;
            return;
        }

        if (pressedKey == -7)
        {
            menuAction = 2;
            pendingScreen = 1;
            dialogStep = 0;
            pressedKey = 0;
            return;
        }

        if (pressedKey == '2' && menuPage != minPage)
        {
            if (menuPage == pageStep) scrollDelta = (byte) -pageStep;
            else scrollDelta = -1;

            menuOffsetX = (short) (screenWidth / 2);
            menuTargetX = (short) -screenWidth;
            pressedKey = 0;
            return;
        }

        if (pressedKey == '8' && menuPage < 10)
        {
            if (menuPage == 0) scrollDelta = pageStep;
            else scrollDelta = 1;

            menuOffsetX = (short) (screenWidth / 2);
            menuTargetX = (short) -screenWidth;
            pressedKey = 0;
        }
    }

    private static void runPendingAction()
    {
        if (pendingAction == -1) return;

        if (pendingDelay-- <= 0)
        {
            if (pendingAction == 2)
            {
                pursuerCar.targetIndex = chosenIndex;
                pursuerCar.turnRight();
            }
            else if (pendingAction == 1)
            {
                pursuerCar.targetIndex = chosenIndex;
                pursuerCar.turnLeft();
            }
            else if (pendingAction == 3)
            {
                pursuerCar.targetIndex = chosenIndex;
                pursuerCar.turnAround();
            }
            else if (pendingAction == 0 && !pursuerCar.hasLeadingSlot())
            {
                pursuerCar.targetIndex = pursuerCar.pickSlot();

                if (pursuerCar.slots[pursuerCar.targetIndex][2] == 1)
                {
                    pursuerCar.turnRight();
                }
                else if (pursuerCar.slots[pursuerCar.targetIndex][2] == 2)
                {
                    pursuerCar.turnLeft();
                }
            }

            pendingAction = -1;
        }
    }

    private void updateRace()
    {
        handleKeyCommands();

        fuelLevel -= 10;
        elapsedTime += 10;

        if (fuelLevel <= 0)
        {
            raceStage = 2;
            showBanner((byte) (randomBelow(1) + 16), true);
            playSound(sfxFinish);
            countdownTimer = -1;
            fuelLevel = 0;
        }

        spawnDelay += 10;

        if (itemTimer != 0)
        {
            itemTimer -= 10;
            if (itemTimer <= 0)
            {
                itemTimer = 0;
                itemBlink = 16;
            }
        }

        if (userCar.health <= 0)
        {
            userCar.health = 0;

            if (explodeTimer == -1)
            {
                explodeTimer = 0;
            }

            if (explodeTimer == 12)
            {
                raceStage = 3;
                showBanner((byte) (randomBelow(1) + 10), true);
                playSound(sfxFinish);
                countdownTimer = -1;
            }
        }

        if (hitTimer != 0) hitTimer--;

        // Must be cleared before updatePlayerCars, updateAiCar and updateEnemies queue this
        // frame's items.
        drawCount = 0;

        if (updatePlayerCars() == 1)
        {
            if (boxesLeft == 0)
            {
                raceStage = 4;
                showBanner((byte) (randomBelow(1) + 14), true);
                playSound(sfxWin);
            }
            else
            {
                raceStage = 5;
            }

            countdownTimer = -1;
        }

        updateAiCar();
        updateEnemies();

        if (explodeTimer == -1 && raceStage == 0) checkObjectCollisions();

        if (explodeTimer == -1 && raceStage == 0) userCar.checkEnemies(bulletCount);

        if (pursuerCar.active != 0) pursuerCar.checkEnemies(bulletCount);

        updateCamera();
        collectVisibleSprites();
        spawnTileObjects();
        placePickup();
        collectSpawnCandidates();
        collectNearbyObjects();
        sortDrawQueue();

        if (raceStage == 0) updateCompass();
    }

    /**
     * The digit keys drive userCar. '5' uses the held item: kind 5 starts a jump only from
     * state 0, kind 3 starts a boost, and the key is consumed.
     */
    private static void handleKeyCommands()
    {
        if (pressedKey == '6')
        {
            userCar.turnRight();
            return;
        }

        if (pressedKey == '4')
        {
            userCar.turnLeft();
            return;
        }

        if (pressedKey == '8')
        {
            userCar.brake();
            return;
        }

        if (pressedKey == '0')
        {
            userCar.turnAround();
            return;
        }

        if (pressedKey == '5')
        {
            if (heldItem == 5 && userCar.state == 0)
            {
                userCar.vertVel = 3072;
                userCar.altitude = 0;
                userCar.jumps = 1;
                userCar.state = 6;
            }
            else if (heldItem == 3)
            {
                userCar.puffActive = 1;
                userCar.puffTimer = 25;
            }

            pressedKey = 0;
        }
    }

    private void updateDialog()
    {
        int count = menuEntryCounts[menuId];

        if (menuId == 0 && (extraEntry == null || langIndex != 1)) count--;

        if (menuSlideState == 0)
        {
            if (pressedKey == -6)
            {
                menuSlideState = 4;
                menuAction = 1;
                pressedKey = 0;
            }
            else if (pressedKey == -7)
            {
                menuSlideState = 4;
                menuAction = 2;
                pressedKey = 0;
            }
            else if (pressedKey == '4')
            {
                int prev = (menuCursor + (count - 1)) % count;

                menuSlideTo = (short) (menuX + (measureText(entryText[menuTextOffset + prev], (byte) 0)
                        + measureText(entryText[menuTextOffset + menuCursor], (byte) 0)) / 2);

                menuSlideState = 1;
                pressedKey = 0;
            }
            else if (pressedKey == '6')
            {
                int next = (menuCursor + 1) % count;

                menuSlideTo = (short) (menuX - (measureText(entryText[menuTextOffset + next], (byte) 0)
                        + measureText(entryText[menuTextOffset + menuCursor], (byte) 0)) / 2);

                menuSlideState = 2;
                pressedKey = 0;
            }
        }
        else if (menuSlideState == 1)
        {
            if (menuX != menuSlideTo)
            {
                menuX += Math.max((menuSlideTo - menuX) / 2, 1);
                return;
            }

            menuCursor = (byte) ((menuCursor + (count - 1)) % count);

            menuX = (short) (screenWidth / 2);
            menuSlideState = 0;
        }
        else if (menuSlideState == 2)
        {
            if (menuX != menuSlideTo)
            {
                menuX -= Math.max((menuX - menuSlideTo) / 2, 1);
                return;
            }

            menuCursor = (byte) ((menuCursor + 1) % count);
            menuX = (short) (screenWidth / 2);
            menuSlideState = 0;
        }
        else if (menuSlideState == 3)
        {
            if (menuSlideY <= 196)
            {
                menuSlideY = 191;
                menuSlideState = 0;
                return;
            }

            menuSlideY -= 5;
        }
        else if (menuSlideState == 4)
        {
            if (menuSlideY < screenHeight)
            {
                menuSlideY += 5;
                return;
            }

            menuSlideY = (short) screenHeight;

            finishDialogAction();
        }
    }

    private void finishDialogAction()
    {
        if (menuId == 0)
        {
            if (menuAction == 2 || menuCursor == 4)
            {
                pendingScreen = 14;
                menuVariant = 0;
            }
            else if (menuCursor == 0)
            {
                pendingScreen = 7;
            }
            else if (menuCursor == 1)
            {
                colorScheme = 0;
                levelIndex = 0;

                if (menuDefaultCursor[0] == 1 && MainClass.instance.bestScore != -1)
                {
                    colorScheme = (byte) MainClass.instance.bestScore;
                    levelIndex = (byte) MainClass.instance.score;
                    pendingScreen = 3;
                }
                else
                {
                    pendingScreen = 14;
                    menuVariant = 2;
                }
            }
            else if (menuCursor == 2)
            {
                if (menuDefaultCursor[0] == 1 && MainClass.instance.bestScore != -1)
                {
                    pendingScreen = 14;
                    menuVariant = 1;
                }
                else
                {
                    pendingScreen = 127;
                }
            }
            else if (menuCursor == 3)
            {
                openSubmenu((byte) 1);
            }
            else if (menuCursor == 5)
            {
                pendingScreen = 13;
            }
            else if (menuCursor == 6)
            {
                pendingScreen = 9;
            }
        }
        else if (menuId == 1)
        {
            if (menuAction == 2)
            {
                MainClass.instance.saveScore((byte) 0);
                openSubmenu((byte) 0);
            }
            else if (menuCursor == 0)
            {
                MainClass.instance.ammo = (byte) (~MainClass.instance.ammo & 1);
                sfxRace.stop();
                if (MainClass.instance.ammo == 1)
                    playSound(sfxRace);
                buildMenuLabels((byte) 127);
            }
            else if (menuCursor == 1)
            {
                openSubmenu((byte) 2);
            }
            else if (menuCursor == 2)
            {
                MainClass.instance.mode = (byte) (~MainClass.instance.mode & 1);
                if (MainClass.instance.mode == 1)
                    for (int i = 0; i < 20; i += 2) achievementFlags[i] = 0;
                buildMenuLabels((byte) 127);
            }
        }
        else if (menuId == 2)
        {
            if (menuAction == 1)
            {
                int visible = -1;

                for (byte i = 0; i < langEnabled.length; i++)
                {
                    if (langEnabled[i] == 1) visible++;

                    if (visible == menuCursor)
                    {
                        langIndex = i;
                        break;
                    }
                }

                loadText();
            }

            loadMenuEntries();

            if (languageChosen == 0)
            {
                languageChosen = 1;
                openSubmenu((byte) 0);
            }
            else
            {
                openSubmenu((byte) 1);
            }
        }

        menuAction = 0;
    }

    // Bubble sort of the draw queue by screen y.
    private static void sortDrawQueue()
    {
        if (drawCount > 1)
        {
            for (int pass = 0; pass < drawCount; pass++)
            {
                for (int i = 0; i < drawCount - 1; i++)
                {
                    if (drawQueue[i * 2] > drawQueue[(i + 1) * 2])
                    {
                        for (int j = 0; j < 2; j++)
                        {
                            short tmp = drawQueue[i * 2 + j];

                            drawQueue[i * 2 + j] = drawQueue[(i + 1) * 2 + j];
                            drawQueue[(i + 1) * 2 + j] = tmp;
                        }
                    }
                }
            }
        }
    }

    private void updatePauseInput()
    {
        if (pressedKey == -6 || pressedKey == -7)
        {
            if (paused == 0)
            {
                paused = -1;
                menuSelection = 0;
            }
            else
            {
                if (menuSelection != 0)
                {
                    startWipe((byte) 1);
                    pendingScreen = 1;
                    dialogStep = 0;
                    paused = 0;
                }

                paused = 0;
            }

            pressedKey = 0;
            return;
        }

        if (pressedKey == '2' && paused != 0 && menuSelection != 0)
        {
            menuSelection = 0;
            pressedKey = 0;
            return;
        }

        if (pressedKey == '8' && paused != 0 && menuSelection != 1)
        {
            menuSelection = 1;
            pressedKey = 0;
        }
    }

    private synchronized void updateFrame()
    {
        if (pendingScreen != 0 && wipeProgress == 0)
        {
            setScreen(pendingScreen);
            pendingScreen = 0;
            return;
        }

        if (paused == 0 && pauseFrames == 0)
        {
            frameCounter++;
            if (frameCounter == 0)
                frameCounter = 5000;
        }

        if (screenState == 6)
        {
            if (frameCounter == 5)
                playSound(sfxTitle);

            if (frameCounter > 100)
                pendingScreen = 127;

            return;
        }

        if (screenState == 2)
        {
            if (loadStage == 0)
            {
                pendingScreen = 127;
                return;
            }

            loadNextAsset();
        }
        else if (screenState == 1)
        {
            updateDialog();
        }
        else if (screenState == 7)
        {
            updateHelpPage();
        }
        else if (screenState == 9)
        {
            updateShopPage();
        }
        else if (screenState == 8)
        {
            updateColorPicker();
        }
        else if (screenState == 3)
        {
            updateLevelIntro();
        }
        else if (screenState == 4)
        {
            updatePauseInput();

            if (MainClass.instance.mode == 1 && pauseFrames == 0 && checkAchievements())
                pauseFrames = 30;

            if (pauseFrames > 0)
            {
                pauseFrames--;

                if (pauseFrames == 0)
                {
                    if (achievementMask != 0)
                        MainClass.instance.mode = 0;
                    MainClass.instance.saveScore((byte) 0);
                }
            }

            if (raceStage == 0 && paused == 0 && pauseFrames == 0 && wipeProgress == 0)
            {
                updateRace();
            }
        }
        else if (screenState == 13)
        {
            updateMenuSlide();

            if (pressedKey == -7)
            {
                menuAction = 2;
                pendingScreen = 1;
                dialogStep = 0;
                pressedKey = 0;
            }
        }
        else if (screenState == 14)
        {
            updateMenuSlide();

            if (pressedKey == -6 || pressedKey == -5)
            {
                if (menuVariant == 0)
                {
                    menuAction = 1;
                    MainClass.quit();
                }
                else if (menuVariant == 1)
                {
                    menuAction = 1;
                    pendingScreen = 8;
                    pressedKey = 0;

                    if (MainClass.instance.mode == 1)
                        for (int i = 0; i < 20; i += 2) achievementFlags[i] = 0;
                }
            }
            else if (pressedKey == -7)
            {
                menuAction = 2;
                pendingScreen = 1;
                dialogStep = 0;
                pressedKey = 0;
            }
        }
    }

    private void updateColorPicker()
    {
        menuY -= 30;
        if (menuY < 0)
            menuY = 0;

        if (swipeState == 9)
        {
            if (pressedKey == '4')
            {
                colorSchemeTarget = (byte) (colorScheme - 1);
                if (colorSchemeTarget < 0) colorSchemeTarget = 1;
                swipeStep = -1;
                pressedKey = 0;
            }
            else if (pressedKey == '6')
            {
                colorSchemeTarget = (byte) (colorScheme + 1);
                if (colorSchemeTarget > 1) colorSchemeTarget = 0;
                swipeStep = -1;
                pressedKey = 0;
            }
            else if (pressedKey == -7)
            {
                menuAction = 2;
                pendingScreen = 1;
                dialogStep = 0;
                pressedKey = 0;
            }
            else if (pressedKey == -6)
            {
                menuAction = 1;
                pendingScreen = 127;
                pressedKey = 0;

                MainClass.instance.level = (byte) randomBelow(14);
                MainClass.instance.stage = (byte) randomBelow(29);
                MainClass.instance.difficulty = (byte) randomBelow(1);
                levelIndex = 0;
                MainClass.instance.score = levelIndex;
                MainClass.instance.lives = 0;
                MainClass.instance.bestScore = colorScheme;

                MainClass.instance.saveScore((byte) 0);

                if (colorScheme == 0)
                {
                    vehicleSprites.loadPalettedResource("/mini/Resources/cars.bin", (short) 12, (byte) 7);
                    return;
                }

                vehicleSprites.loadPalettedResource("/mini/Resources/mini_rosa.bin", (short) 12, (byte) 28);
            }
        }
        else if (swipeState == 0)
        {
            colorScheme = colorSchemeTarget;
            swipeStep = 1;
        }
    }

    private void updateShopPage()
    {
        updateMenuSlide();

        if (menuOffsetX != menuTargetX)
            return;

        if (menuOffsetX == -screenWidth)
        {
            menuPage += scrollDelta;
            if (scrollDelta != 0) cachedPanel = null;
            scrollDelta = 0;
            menuOffsetX = (short) (screenWidth * 2);
            menuTargetX = (short) (screenWidth / 2);
            return;
        }

        if (pressedKey == -7)
        {
            menuAction = 2;
            pendingScreen = 1;
            dialogStep = 0;
            pressedKey = 0;
            cachedPanel = null;
            return;
        }

        if (pressedKey == '2' && menuPage != 0)
        {
            scrollDelta = -1;
            menuOffsetX = (short) (screenWidth / 2);
            menuTargetX = (short) -screenWidth;
            pressedKey = 0;
            return;
        }

        if (pressedKey == '8' && menuPage < 3)
        {
            scrollDelta = 1;
            menuOffsetX = (short) (screenWidth / 2);
            menuTargetX = (short) -screenWidth;
            pressedKey = 0;
        }
    }

    private void updateLevelIntro()
    {
        if (pressedKey == -7)
        {
            menuAction = 2;
            pendingScreen = 1;
            dialogStep = 0;
            pressedKey = 0;
            return;
        }

        if (pressedKey == -6)
        {
            menuAction = 1;
            pendingScreen = 127;
            pressedKey = 0;
        }
    }

    public static int randomBelow(int max)
    {
        int roll = Math.abs(rng.nextInt()) % 100;

        int value = roll / (101 / (max + 1));
        if (value > max) value = max;

        return value;
    }

    public final void run()
    {
        do
        {
            lastTickTime = System.currentTimeMillis();
        }
        while (lastTickTime < lastFrameTime + 80L);

        lastFrameTime = lastTickTime;

        updateFrame();

        if (MainClass.instance != null)
        {
            repaint();
            serviceRepaints();

            Display.getDisplay(MainClass.instance).callSerially(this);
        }
    }

    private void drawLabelBox(String text, Graphics g, int fillColor, int textColor, short width, short x, short y)
    {
        g.setColor(0);
        g.fillRect(x - 1, y - 1, width + 2, 26);
        g.setColor(fillColor);
        g.fillRect(x, y, width, 24);

        g.setColor(textColor);
        g.setFont(fontSmall);
        g.drawString(text, (width >> 1) + x, y + 6, Graphics.TOP | Graphics.HCENTER);
    }

    protected final void showNotify()
    {
        if (screenState != 4 && screenState != 8) frameCounter = 0;

        pageDrawn = 0;

        redrawFlag = 1;
        fullRedraw = true;
    }

    private static int measureText(String text, byte font)
    {
        byte[] bytes = text.getBytes();

        int length = text.length();
        int width = 0;

        for (int i = 0; i < length; i++)
        {
            short code = (short) bytes[i];

            short glyph;

            if (code < 0)
            {
                if (font == 0)
                    glyph = (short) ((charMap[code + 256 - 161] + 256) % 256);
                else
                    glyph = (short) ((altCharMap[code + 256 - 192] + 256) % 256);
            }
            else
            {
                glyph = (short) (code - 32);
            }

            if (font == 0)
                width += charWidths[glyph];
            else
                width += altCharWidths[glyph];
        }

        return width + 1;
    }

    private static void swapBuffers()
    {
        Graphics graphics = drawTarget;
        drawTarget = altGraphics;
        altGraphics = graphics;

        Image image = backImage;
        backImage = backBuffer;
        backBuffer = image;

        DirectGraphics direct = directBack;
        directBack = directGfx;
        directGfx = direct;
    }

    /**
     * Chooses the next manoeuvre for the pursuer. After a collision with a route match, a
     * slot with [9] set turns round when exactly opposite userCar, or otherwise picks its own
     * way after 4 frames. A slot without it turns by its branch type, unless collisionFlags bits
     * 6-7 (right) or 4-5 (left) report that side busy while leading. Without a collision it
     * follows userCar's nextState once per change.
     */
    private void planAction(byte collision)
    {
        chosenIndex = findMatchingCar();
        boolean leading = pursuerCar.hasLeadingSlot();

        if (collision != 0)
        {
            if (chosenIndex != -1)
            {
                if (pursuerCar.slots[chosenIndex][9] != 0)
                {
                    aiMode = -1;

                    if (wrapDistance(pursuerCar.heading, userCar.heading) != 96)
                    {
                        pendingAction = 0;
                        pendingDelay = 4;
                        return;
                    }

                    pendingAction = 3;
                    pendingDelay = 2;
                }
                else
                {
                    if (pursuerCar.slots[chosenIndex][2] == 1 && ((collisionFlags >> 6 & 3) == 0 || !leading))
                    {
                        pendingAction = 2;
                    }
                    else if (pursuerCar.slots[chosenIndex][2] == 2 && ((collisionFlags >> 4 & 3) == 0 || !leading))
                    {
                        pendingAction = 1;
                    }

                    lastCarMode = -1;
                    userCar.nextState = -1;
                    pendingDelay = 0;
                }

                return;
            }

            pendingAction = 0;
            pendingDelay = 4;
            aiMode = -1;
        }
        else
        {
            if (aiMode == 0 && userCar.braking != 0)
            {
                pursuerCar.brake();
                brakedThisFrame = 1;
            }

            if (lastCarMode != userCar.nextState)
            {
                if (chosenIndex != -1)
                {
                    if (userCar.nextState == 2 && ((collisionFlags >> 6 & 3) == 0 || !leading))
                    {
                        pendingAction = 2;
                    }
                    else if (userCar.nextState == 1 && ((collisionFlags >> 4 & 3) == 0 || !leading))
                    {
                        pendingAction = 1;
                    }
                    else if (userCar.nextState == 3 && leading)
                    {
                        pendingAction = 3;
                    }

                    pendingDelay = 0;
                }

                lastCarMode = userCar.nextState;
            }
        }
    }

    /**
     * Looks at candidates on userCar's new entry that face its direction. Type 3 may spawn
     * the pursuer, with chance 20 + 2 * lives + 5 * levelIndex percent, only while it is
     * inactive and more than 5 fuel units have been used. Other types may spawn an Enemy with 40 +
     * 2 * lives + 5 * levelIndex percent in a free slot, never two on the same node.
     */
    private void spawnTraffic(int entry, byte direction)
    {
        for (int i = 0; i < candidateCount; i++)
        {
            int offset = candidatePos[i * 3 + 2];

            byte side = sideTable[trackData[offset + 1] & 3];

            if ((trackData[offset + 1] >> 2 & 0x3f) != entry || side != direction) continue;

            if ((trackData[offset + 2] & 7) == 3)
            {
                int chance = 20 + (MainClass.instance.lives << 1);

                if (randomBelow(100) < chance + 5 * levelIndex && levelMaxFuel[levelIndex] + 1 - (fuelLevel >> 8) > 5
                        && pursuerCar.active == 0)
                {
                    pursuerCar.spawn(candidatePos[i * 3], candidatePos[i * 3 + 1], offset);
                    pursuerCar.updateSide();
                    resetAi();
                }
            }
            else
            {
                int chance = 40 + (MainClass.instance.lives << 1);

                if (randomBelow(100) < chance + 5 * levelIndex)
                {
                    boolean exists = false;

                    for (int j = 0; j < bulletCount; j++)
                    {
                        if (bullets[j].dataOffset == offset)
                        {
                            exists = true;
                            break;
                        }
                    }

                    if (exists)
                        continue;

                    for (int j = 0; j < bulletCount; j++)
                    {
                        if (bullets[j].dataOffset == 0)
                        {
                            bullets[j].spawn(candidatePos[i * 3], candidatePos[i * 3 + 1], offset);
                            break;
                        }
                    }
                }
            }
        }
    }
}
