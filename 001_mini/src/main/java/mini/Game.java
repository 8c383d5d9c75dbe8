/*
 * Runs the game on one FullCanvas as a screen state machine: run waits out an 85 ms frame, calls
 * tick, repaints through render and queues itself again with Display.callSerially. Writing
 * nextScreen requests a change, which setScreen applies at the next tick by freeing or allocating
 * that screen's buffers and sprite sheets. In a race, updateRace moves userCar, the chaser and
 * three traffic cars, rebuilds what lies around the camera and depth-sorts a queue that drawFrame
 * paints over a scrolled 78 by 66 map view. Most state is static and shared by the update and draw
 * paths.
 */
package mini;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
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

/**
 * Classe que hereda de Canvas
 * Actua como view de la aplicación
 */
public final class Game extends FullCanvas implements Runnable, Constants
{
	/**
	 * Chase phase of chaserCar. updateOpponent sets 1 on a lead-slot match, and checkChaserHits
	 * sets 2 on a probe hit and resets it to 0 when no traffic is near. While it is 2,
	 * updateOpponent keeps the current lane target and does not set phase 1.
	 */
	public static byte phase;
	/**
	 * Nonzero while the pause menu is up. While it is nonzero, tick stops counting frames and
	 * skips updateRace, and playSound stays silent.
	 */
	public static byte paused;
	/**
	 * Hit-effect counter: -1 idle, set to 0 by a collision that costs fuel, then advanced by
	 * drawEffect each frame until it passes 15 and returns to -1. resolveCollision only takes fuel
	 * while it is -1, so fuel is lost at most once per effect.
	 */
	public static byte effectTimer;
	/**
	 * Loading steps left. setScreen(2) sets it to 4, each tick runs loadResources for the current
	 * stage and then decrements it, and tick leaves the loading screen once it reaches 0.
	 */
	private byte loadStage;
	/**
	 * Counts the (y, tag) pairs written into drawQueue this tick; updateRace sets it to 0 before
	 * the cars queue themselves.
	 */
	public static byte drawCount; // contador de dibujado generico
	/**
	 * One image per 6 by 6 map square, loaded by loadTiles and indexed by bits 8-15 of a tileData
	 * value.
	 */
	public static SpriteSheet charSprites;
	/**
	 * Start time of the current frame; run busy-waits until 85 ms have passed since it.
	 */
	private long frameStart;
	/**
	 * Fuel-out crash counter: -1 while driving, set to 0 by updateRace once fuel reaches 0, then
	 * advanced each frame by drawExplosion. When it reaches 12, updateRace declares the loss.
	 */
	public static byte crashTimer;
	/**
	 * Blink countdown for the HUD pickup box, decremented by drawHud every third frame. When it
	 * ends and no boost is running, the held pickup is dropped.
	 */
	public static byte flashTimer;
	/**
	 * 8 by 8 squares per 48-pixel block, stored block after block. Each value holds the terrain
	 * code in bits 0-4, a tileTransforms index in bits 5-7 and an image index in bits 8-15; 2624
	 * values make 41 blocks.
	 */
	public static short[] tileData;
	/**
	 * Set to 1 whenever something presses chaserCar's brake this tick. At the end of stepChaser
	 * the brake is released if it is still 0.
	 */
	public static byte brakeRequested;
	public static short[] playerFrames;
	public static short[] traffic1Frames;
	public static short[] chaserFrames;
	public static short[] traffic2Frames;
	/**
	 * Car frames, loaded at loading stage 2. The difficulty screen refills palette 12 in this
	 * sheet for the chosen difficulty.
	 */
	public static SpriteSheet carSprites;
	/**
	 * Highlighted pause-menu row, 0 or 1. Closing the pause menu with row 1 selected returns to
	 * the main menu.
	 */
	public static byte menuIndex;
	/**
	 * Number of lines in menuLabels for the list screens 7, 13 and 14.
	 */
	private byte itemCount;
	/**
	 * Header line drawn by drawMenuList. When it is null, the first label of the page is drawn as
	 * the header instead.
	 */
	private String title;
	/**
	 * Page step, -1 or 1, that is applied once the current help page has slid off to the left.
	 */
	private byte pageDelta;
	/**
	 * Current help page, 0 to 9.
	 */
	private byte pageIndex;
	/**
	 * World x of the view's left edge in pixels. The map repeats every 5760 pixels, so drawing and
	 * lookups take it modulo 5760.
	 */
	public static int camX;
	/**
	 * camX / 6 at the last drawWorld: the column of 6-pixel squares the stored frame starts at.
	 */
	public static int tileCamX;
	/**
	 * Camera x after the per-tick scroll limit. updateCamera moves it at most 12 pixels toward the
	 * wanted position, and lastCamY at most 9.
	 */
	public static int lastCamX;
	public static int camY;
	public static int tileCamY;
	public static int lastCamY;
	/**
	 * camX wrapped into one map width of 5760; subTileX is its offset inside a 6-pixel square.
	 */
	private int wrappedX;
	private byte subTileX;
	private int wrappedY;
	private byte subTileY;
	/**
	 * Held pickup type shown in the HUD, -1 for none. Types 1, 2, 3 and 5 set it, and it clears
	 * once the boost and the blink that follows have ended.
	 */
	public static byte pickupType;
	private long now;
	/**
	 * Working copy of one 10-value route slot, used by spawnPickup and followRoute. Index 0 is the
	 * entry, 1 the record offset in mapRecords, 2 the exit kind, 3 the direction index, 4 and 5
	 * the world position shifted left 8 bits, 6 the signed distance from userCar along the
	 * direction, and 7 and 8 the tile column and row.
	 */
	public static int[] routeWork;
	/**
	 * chaserCar action queued for applyPendingAction after actionDelay ticks: -1 none, 0 follow
	 * the road, 1 turn left, 2 turn right, 3 turn back.
	 */
	public static byte pendingAction;
	/**
	 * Time digits last drawn by drawHud, with -1 for blank, so a digit is redrawn only when it
	 * changes.
	 */
	private static byte lastTens;
	private static byte lastUnits;
	/**
	 * Camera movement this tick after clamping. drawWorld shifts the previous frame by it and then
	 * zeroes it.
	 */
	private int camDeltaX;
	private int camDeltaY;
	public static short carState;
	/**
	 * Absolute values of frontSignal and sideSignal, refreshed by updateSensors.
	 */
	public static int frontSignalAbs;
	public static int sideSignalAbs;
	public static Racer chaserCar;
	/**
	 * Signed distance of chaserCar from userCar along userCar's heading, from frontDot; sideSignal
	 * is the same measure across the heading, from sideDot.
	 */
	public static int frontSignal;
	public static int sideSignal;
	/**
	 * 25 records of 5 shorts each: x and y offset inside the tile, tile column, tile row, then a
	 * flags word. Bit 15 of the flags marks an active record and bits 0-3 hold the object type; a
	 * record with bit 15 clear is free.
	 */
	public static short[] objectTable;
	/**
	 * Speed adjustments the chase logic posts for chaserCar. stepChaser zeroes both each tick
	 * before updateOpponent and checkChaserHits set them (values 0, 360, 480 or 720).
	 */
	public static short minSpeedDrop;
	public static short maxSpeedBonus;
	/**
	 * 0 until the curtain of the level or end screen has finished rising. The curtain stripes and
	 * the level banner are drawn only while it is 0, and showNotify resets it.
	 */
	private static byte scrollDone;
	private Font font;
	/**
	 * Decor visible this tick as (x, y, code) triples in view pixels. Bit 6 of the code is the
	 * draw layer and bits 0-5 the decor image.
	 */
	public static short[] splitTable;
	/**
	 * Decor lists from maps_data.bin: first a table of 16-bit offsets, one per list, then at each
	 * offset a length byte followed by that many (x, y, code) triples inside a 48-pixel cell.
	 */
	public static byte[] mapData;
	/**
	 * Shared sheet that holds the difficulty-screen art on screen 8 and the decor images during a
	 * race.
	 */
	public static SpriteSheet hudSprites;
	/**
	 * Pixel-level wrapper around the Graphics of the current paint, fetched again in render for
	 * every paint.
	 */
	public static DirectGraphics directGfx;
	/**
	 * Current screen: 1 main menu, 2 loading, 3 level screen, 4 race, 5 end, 6 title, 7 help, 8
	 * difficulty, 13 and 14 list screens.
	 */
	private byte screen;
	/**
	 * Set once spawnPickup has decided to place a pickup. While it is set, later ticks skip the
	 * frame and odds gates and try placement again. It clears when a pickup is placed or when a
	 * duplicate is found.
	 */
	public static boolean spawnPending;
	/**
	 * Number of map tiles, each 384 by 192 pixels, that the 78 by 66 view spans vertically;
	 * visibleCols is the horizontal count.
	 */
	public static int visibleRows;
	/**
	 * Remaining stock for each pickup type 0-5. It is reset from PICKUP_LIMITS at race start and
	 * decremented when a pickup is collected.
	 */
	public static byte[] pickupCounts;
	/**
	 * Up to 10 objects near the view, each as (world x, world y, index of its flags word in
	 * objectTable).
	 */
	public static int[] visibleObjs;
	public static SpriteSheet uiSprites;
	/**
	 * Makes drawWorld repaint the whole view instead of scrolling the previous frame.
	 */
	public static boolean needsFullRedraw;
	public static Game instance;
	/**
	 * Last key pressed, with the four direction keys folded onto the digit codes 50, 52, 54 and
	 * 56. Handlers set it to 0 once they have used it.
	 */
	public static byte keyCode;
	/**
	 * Lane chaserCar is steered toward, 0 or 1. steerToTargetSide turns a mismatch into a
	 * lane-change state.
	 */
	public static byte targetSide;
	/**
	 * Set to 0 when detectLanguages chose a language from the locale. Leaving the language page
	 * then returns to menu page 0 and sets it back to 1.
	 */
	public static byte langDefault;
	public byte[] langOk; // indica si un idioma es valido
	public static byte langCount; // cuenta los idiomas validos
	public static byte langIndex; // indice del idioma actual
	/**
	 * Fuel value the HUD bar was last drawn for.
	 */
	private static short lastFuel;
	public static Racer userCar;
	/**
	 * Manipulation codes for DirectGraphics.drawImage, selected by bits 5-7 of a tileData value.
	 * Code 0 is drawn with plain Graphics.drawImage, and a mirrored block uses the code index XOR
	 * 1, which pairs the entries two by two.
	 */
	public static final short[] tileTransforms;
	/**
	 * 30 rows by 15 columns of tile ids. Bits 0-6 index routeIndex and tileIndex. Bit 7 marks a
	 * tile where collectPickups used a nitro, and spawnObjects skips such tiles because the byte
	 * is negative.
	 */
	public static byte[] mapTiles;
	public static Sound loseSound;
	public static Sound pickupSound;
	public static Sound menuMusic;
	public static Sound enterSound;
	public static Sound winSound;
	/**
	 * 1 after the left soft key and 2 after the right one; drawMenuChrome shows the pressed image
	 * for that button.
	 */
	private byte menuMove; // bandera de movimiento en el menu
	private SpriteSheet buttonSprites;
	/**
	 * Curtain slide position: -1 until the curtain is fully up, then drawCurtain moves it by
	 * slideStep each frame and stops it at the screen's cursor value, 4 or 8.
	 */
	private static byte selectedSlot;
	/**
	 * 0 idle, 1 and 2 carousel sliding right or left, 3 labels rising in, 4 labels dropping out
	 * before activateMenuItem runs.
	 */
	private byte animPhase; // fase de animacion en pagina del menu
	private String[] menuLabels;
	/**
	 * Step of selectedSlot per frame: 1 slides the pieces in, -1 slides them back out while the
	 * difficulty changes.
	 */
	private static byte slideStep;
	/**
	 * Unmodified copy of 16 UI palette entries, taken during loading. tintGoalArrow derives
	 * entries 2 and 3 from it on every call.
	 */
	public static short[] paletteA;
	/**
	 * Goal world position shifted left 8 bits, set by placeGoal.
	 */
	public static int goalX;
	public static int goalY;
	/**
	 * UI frame for the goal arrow, or -1 to hide it.
	 */
	public static byte arrowFrame;
	public static int arrowFlip;
	/**
	 * Screen requested for the next tick: 0 for none, 127 for the next screen in the sequence.
	 */
	private byte nextScreen;
	/**
	 * chaserCar slot returned by findRoute this tick, or -1 when none matched.
	 */
	public static byte matchIndex;
	/**
	 * Last 8 entries userCar reached, newest first, as (tile column, tile row, entry) triples.
	 */
	public static int[] recentPositions;
	/**
	 * What findRoute matched: -1 nothing, 0 userCar's lead slot, otherwise chaserCar's slot index
	 * plus 1 for a trail match.
	 */
	public static byte targetKind;
	public static byte objCount;
	public static byte visibleObjCount;
	public static byte spawnPointCount;
	public static short[] traffic4Frames;
	/**
	 * For each tile id, the offset of that tile's block in mapRecords.
	 */
	public static short[] routeIndex;
	/**
	 * 10 (screen y, tag) pairs. Tag bits 0-2 select userCar (0), traffic (1) or chaserCar (2), and
	 * bits 3 and up hold the traffic index.
	 */
	public static short[] drawQueue;
	/**
	 * Scratch pixels that unpackFrame fills before each drawPixels call.
	 */
	public static short[] spriteBuf;
	private byte showLeftArrow;
	private byte showRightArrow;
	/**
	 * Route data from mini_traz.bin. Each tile's block holds a count byte, that many 7-byte
	 * records (x and y as 16-bit big-endian, bytes 4-5 flags, byte 6 kind, where 5 means an
	 * object), then an entry count and the entries. Each entry is 5 bytes (x, y, and byte 4 with
	 * the exit count in bits 0-4, direction in bits 5-6 and a mark in bit 7) plus 2 bytes per
	 * exit.
	 */
	public static byte[] mapRecords;
	/**
	 * Level 0 to 8; finishing level 8 leads to the end screen.
	 */
	public static byte currentLevel;
	/**
	 * Race state: 0 racing, 1 start banner, 2 out of time, 3 out of fuel, 4 goal reached with no
	 * nitro left, 5 goal reached with nitro left. drawMessage shows text line playState + 17.
	 */
	public byte playState;
	/**
	 * Banner frames left: -1 asks drawMessage to start at 25, and 0 means no banner.
	 */
	private byte messageTimer;
	public static Random random;
	public static SpriteSheet hudBarSprites;
	/**
	 * 1 makes drawHud clear and repaint the whole HUD once; drawHud sets it back to 0.
	 */
	public static byte fullRedraw;
	public static int screenHeight;
	public static SpriteSheet tempSprite;
	/**
	 * Reusable one-entry arrays for the one-row sheets that drawImageStream builds.
	 */
	public static short[] tempSize = { 128, 1 };
	public static byte[] tempDepth = { 0 };
	public static boolean[] tempFlag = { false };
	public static int screenWidth;
	/**
	 * Index of the centred label in the menu carousel.
	 */
	private byte menuCursor;
	/**
	 * Chosen difficulty, 0 or 1. pendingDifficulty is the value the difficulty screen is sliding
	 * toward.
	 */
	private static byte difficulty;
	private static byte pendingDifficulty;
	public static short[] shadowFrames;
	public static SpriteSheet shadowSprites;
	/**
	 * Start tile and offset inside it, read by drawMarker and spawnPickup.
	 */
	public static int startTileX;
	public static int startTileY;
	public static short startOffsetX;
	public static short startOffsetY;
	private byte subMenu;
	/**
	 * For each tile id, 32 cells (4 rows of 8 cells, 48 pixels each) of 2 bytes. The first byte is
	 * a block index into tileData with bit 7 for mirrored; the second is a mapData list index, or
	 * -1 for no decor.
	 */
	public static byte[] tileIndex;
	/**
	 * Two values per angle step, for 192 steps.
	 */
	public static short[] trig = new short[384];
	/**
	 * Goal tile, entry and offset inside the tile, set by placeGoal.
	 */
	public static int goalTileX;
	public static int goalTileY;
	public static byte goalEntry;
	public static short goalOffsetX;
	public static short goalOffsetY;
	/**
	 * Resource path of the current language's text file.
	 */
	public static String textPath;
	/**
	 * Time left, scaled by 256; updateRace takes 10 from it per tick.
	 */
	private static int timeLeft;
	/**
	 * Ticks before chaserCar may again copy userCar's lane.
	 */
	public static byte cooldown;
	/**
	 * Boost time left, in the same units as timeLeft; 2560 lasts 256 ticks.
	 */
	private static int boostTimer;
	/**
	 * elapsed counts time since the last pickup was placed. It is capped at maxTime when the spawn
	 * odds are chosen.
	 */
	private static short maxTime;
	private static int elapsed;
	/**
	 * Frames on the current screen. After wrapping it jumps to 5000 instead of 0, so the checks
	 * for frames 0 and 1 do not fire again.
	 */
	private int frameCounter;
	public static SpriteSheet menuSprites;
	/**
	 * A type 6 object uses one nitro. Reaching the goal with some left gives playState 5 instead
	 * of a win.
	 */
	public static short nitroCount; // bombas restantes
	/**
	 * Frames the nitro count label stays next to userCar.
	 */
	public static short nitroLabelTimer;
	public static short[] palette;
	/**
	 * Time used this race, in the same units as timeLeft.
	 */
	public static int raceTime;
	/**
	 * Up to 10 (world x, world y, mapRecords offset of record byte 4) triples from
	 * buildSpawnPoints.
	 */
	public static int[] spawnPoints;
	/**
	 * The three traffic cars; state 0 marks a free one.
	 */
	public static Mover[] aiCars;
	/**
	 * userCar.lastAction as last seen by scheduleAction, so that each new action is copied only
	 * once.
	 */
	public static byte lastAiMode;
	/**
	 * 78 by 66 pixels (5148 values) of the last drawn map view, scrolled by drawWorld;
	 * drawImageStream also uses it as a row buffer.
	 */
	public static short[] frameBuf;
	/**
	 * Ticks left before pendingAction runs.
	 */
	public static byte actionDelay;
	/**
	 * Variant of list screen 14: 0 quits on select, 1 opens the difficulty screen on select, and 2
	 * has no select action. It also picks the label lines.
	 */
	public static byte menuOption;
	/**
	 * Main menu page, 0 to 2.
	 */
	private byte menuPage;
	public static int visibleCols;
	/**
	 * Horizontal slide of the list and help screens: slideX moves up to 20 pixels per tick toward
	 * slideTarget.
	 */
	private short slideX;
	private short slideTarget;
	/**
	 * Menu carousel position: titleX slides toward titleTarget, and titleY rises to 54 or drops
	 * off the screen.
	 */
	private short titleX;
	private short titleTarget;
	/**
	 * Top of the sliding page or curtain; it counts down to 0.
	 */
	private short screenOffsetY;
	private short titleY;
	/**
	 * Probe bits from computeProximityFlags. Bits 0-3 mean a hit, and bits 4-5 and 6-7 block the
	 * two turns in scheduleAction.
	 */
	public static byte hitFlags;

	/**
	 * Allocates the fixed work arrays once, when the class loads; tileTransforms is final and gets
	 * its value here.
	 */
	static
	{
		routeWork = new int[10];
		pickupCounts = new byte[6];
		// Sized to the first HUD frame's width times its height.
		spriteBuf = new short[HUD_SIZES[0] * HUD_SIZES[1]];
		paletteA = new short[16];
		recentPositions = new int[24];
		playerFrames = new short[96];
		shadowFrames = new short[24];
		traffic1Frames = new short[8];
		traffic2Frames = new short[8];
		chaserFrames = new short[72];
		traffic4Frames = new short[8];
		langIndex = 0;
		langCount = 0;
		langDefault = 1;
		tileTransforms = new short[]
		{ 0, 8192, 16384, 180, 90, 8282, 16474, 270 };
	}

	/**
	 * initialize ends by calling run, so the first frame is produced during construction. Any
	 * exception it throws is swallowed.
	 */
	public Game()
	{
		try
		{
			initialize();
		}
		catch (Exception e)
		{
		}
	}

	// diferencia angular minima en una circunferencia de 192 pasos
	public static int wrapDistance(int positive, int negative)
	{
		// Example: positive 10 and negative 180 give distance1 192 - 170 = 22 and distance2 170,
		// so the result is 22. Exactly opposite headings give 96, the largest possible result.
		int distance1 = (negative > positive ? 192 : 0)
				+ (positive - negative);
		int distance2 = (negative <= positive ? 192 : 0)
				+ (negative - positive);
		return distance2 < distance1 ? distance2 : distance1;
	}

	/**
	 * Sets chaserCar's brake and target lane from where it is relative to userCar. Runs only
	 * while racing, with no crash and no heading lock.
	 */
	private void updateOpponent()
	{
		// Skipped during the fuel-out crash, outside the racing state, and while chaserCar's
		// heading lock is running.
		if (crashTimer != -1 || playState != 0)
			return;
		if (chaserCar.headingLock != -1)
			return;

		// cooldown counts down every tick; the lane copy below waits until it reaches 0.
		if (cooldown > 0)
			cooldown--;
		// -1 means findRoute matched nothing, so chaserCar just keeps braking while faster than
		// 90% of userCar's speed.
		if (targetKind == -1)
		{
			if (chaserCar.speed > userCar.speed * 9 / 10)
			{
				chaserCar.pressBrake();
				brakeRequested = 1;
				minSpeedDrop = 480;
			}
			return;
		}
		// targetKind 0 means findRoute matched userCar's lead slot.
		maxSpeedBonus = 720;
		if (targetKind == 0)
		{
			// A probe hit (phase 2) is not overridden by the lead match.
			if (phase != 2)
				phase = 1;
			// The lane logic needs current[2] equal to 0 on both Racers and equal angles;
			// otherwise nothing more happens this tick.
			if (chaserCar.current[2] == 0 && userCar.current[2] == 0
					&& chaserCar.angle == userCar.angle)
			{
				// Within two car lengths, maxSpeedBonus is held at 0 and, above speed 1920, chaserCar
				// copies userCar's lane. cooldown is 40 - bonus, which is 30 to 50 ticks for
				// bonus in -10..10.
				if (frontSignalAbs < CAR_DIMENSIONS[1] * 2)
				{
					maxSpeedBonus = 0;
					if (cooldown == 0 && chaserCar.speed > 1920
							&& userCar.state != 6)
					{
						targetSide = userCar.side;
						cooldown = (byte) (40 - MainClass.instance.bonus);
					}
					return;
				}
				// Behind userCar by 3 to 10 lengths, chaserCar aims for the other lane. Phase 2
				// keeps the current target.
				if (frontSignal < 0)
				{
					if (frontSignalAbs < CAR_DIMENSIONS[1] * 10
							&& frontSignalAbs > CAR_DIMENSIONS[1] * 3)
					{
						maxSpeedBonus = 360;
						if (phase != 2)
						{
							targetSide = (byte) (userCar.side == 0 ? 1 : 0);
							return;
						}
					}
					return;
				}
				// In every other aligned case chaserCar keeps braking.
				chaserCar.pressBrake();
				brakeRequested = 1;
			}
			return;
		}
		// A trail match on chaserCar's slot 1 or later ends phase 1; targetKind 1 leaves it
		// unchanged.
		if (targetKind > 1 && phase == 1)
			phase = 0;
	}

	/**
	 * Recolors UI palette entries 2 and 3 by the distance to the goal, starting from paletteA each
	 * time. Bits 4-7 of the copy give a level L. Near the goal, bits 8-11 get 0 and bits 4-7 keep
	 * L. As the distance grows, L moves into bits 8-11, and after that bits 4-7 fall toward 0.
	 */
	private static void tintGoalArrow(int x, int y)
	{
		if (x < 0)
			x = -x;
		if (y < 0)
			y = -y;
		// Manhattan distance in the units updateGoalArrow passes, clamped to 192..2880.
		int distance = x + y;
		for (int i = 2; i < 4; i++)
		{
			short low = (short) (paletteA[i] >> 4 & 0xf);
			if (distance > 2880)
				distance = 2880;
			else if (distance < 192)
				distance = 192;
			short high;
			if (distance < 1536)
			{
				// Example with L 12: distance 864 gives (864 - 192) * 12 / 1344 = 6 in bits 8-11.
				// At 2000, bits 8-11 take 12 and bits 4-7 get 880 * 12 / 1344 = 7.
				high = (short) ((distance - 192) * low / 1344);
			}
			else
			{
				high = low;
				low = (short) ((2880 - distance) * low / 1344);
			}
			short diff = (short) (carState - (low + high));
			if (diff < 0)
				diff = (short) -diff;
			carState = diff;
			// 0xf00f keeps bits 12-15 and 0-3 of the current entry and replaces the two middle
			// nibbles.
			palette[UI_DEPTHS[0] * 16 + i] = (short) (palette[UI_DEPTHS[0] * 16 + i]
					& 0xf00f | high << 8 | low << 4);
		}
	}

	/**
	 * Switches screens. 127 follows the sequence title 6, loading 2, menu 1, difficulty 8, level
	 * 3, race 4, and also end 5 to menu 1; any other value is used as the screen directly. The new
	 * screen's setup then runs, with frameCounter back at 0.
	 */
	private void setScreen(byte newScreen)
	{
		System.gc();
		frameCounter = 0;
		// 127 avanza a la siguiente pantalla de la secuencia
		if (newScreen != 127)
			screen = newScreen;
		else if (screen == 6)
			screen = 2;
		else if (screen == 2)
		{
			screen = 1;
			subMenu = 0;
		}
		else if (screen == 1)
			screen = 8;
		else if (screen == 8)
			screen = 3;
		else if (screen == 3)
			screen = 4;
		else if (screen == 5)
		{
			screen = 1;
			subMenu = 0;
		}

		if (screen == 1)
		{
			// Each arrival at the menu reopens page subMenu and plays enterSound.
			openMenuPage(subMenu);
			playSound(enterSound);
			return;
		}
		if (screen == 2)
		{
			// Title music and art are dropped before loading. loadStage 4 makes tick run the four
			// loading stages.
			menuMusic.stop();
			menuMusic = null;
			menuSprites = null;
			System.gc();
			loadStage = 4;
			return;
		}
		if (screen == 3)
		{
			// The race buffers are dropped so their memory can be reclaimed before the level
			// screen's art is drawn.
			mapTiles = null;
			splitTable = null;
			visibleObjs = null;
			spawnPoints = null;
			objectTable = null;
			frameBuf = null;
			aiCars = null;
			chaserCar = null;
			userCar = null;
			drawQueue = null;
			System.gc();
			// The curtain starts one screen below the top; drawLevelSelect raises it 16 pixels per
			// frame.
			screenOffsetY = (short) screenHeight;
			title = null;
			showLeftArrow = 1;
			showRightArrow = 1;
			// selectedSlot -1 holds back the slide until the curtain is up.
			selectedSlot = -1;
			slideStep = 1;
			pendingDifficulty = difficulty;
			scrollDone = 0;
			menuMove = 0;
			return;
		}
		if (screen == 5)
		{
			mapTiles = null;
			splitTable = null;
			visibleObjs = null;
			spawnPoints = null;
			objectTable = null;
			frameBuf = null;
			aiCars = null;
			chaserCar = null;
			userCar = null;
			drawQueue = null;
			System.gc();
			screenOffsetY = (short) screenHeight;
			title = null;
			selectedSlot = -1;
			slideStep = 1;
			pendingDifficulty = difficulty;
			scrollDone = 0;
			return;
		}
		if (screen == 8)
		{
			screenOffsetY = (short) screenHeight;
			title = null;
			menuLabels = null;
			showLeftArrow = 1;
			showRightArrow = 1;
			System.gc();
			// The difficulty-screen art replaces whatever the shared hudSprites sheet held.
			hudSprites = new SpriteSheet(null, "/mini/Resources/selec.bin",
					(short) 4, SELECT_DEPTHS, DEFAULT_TRANSPARENCY, (byte) 10,
					SELECT_SIZES);
			selectedSlot = -1;
			slideStep = 1;
			pendingDifficulty = difficulty;
			scrollDone = 0;
			return;
		}
		if (screen == 4)
		{
			menuLabels = null;
			System.gc();
			hudSprites = new SpriteSheet(null, "/mini/Resources/medias.bin",
					(short) 6, DECOR_DEPTHS, DEFAULT_TRANSPARENCY, (byte) 6,
					DECOR_SIZES);
			// mapTiles holds 30 by 15 tiles, and frameBuf holds 78 by 66 view pixels.
			mapTiles = new byte[450];
			splitTable = new short[150];
			visibleObjs = new int[30];
			spawnPoints = new int[30];
			objectTable = new short[125];
			frameBuf = new short[5148];
			aiCars = new Mover[3];
			for (int i = 0; i < 3; i++)
			{
				aiCars[i] = new Mover();
			}
			chaserCar = new Racer();
			userCar = new Racer();
			drawQueue = new short[20];
			effectTimer = -1;
			// When a saved game exists, openMenuPage(0) starts the cursor on item 1.
			if (MainClass.instance.level != -1)
			{
				MENU_CURSORS[0] = 1;
			}
			// The map must be loaded before placeUserCar and placeGoal, because both read mapTiles.
			loadMap();
			nitroCount = (short) LEVEL_BOMBS[currentLevel];
			// + binds before <<, so a level time of 59 gives 60 << 8 = 15360.
			timeLeft = LEVEL_TIMES[currentLevel] + 1 << 8;
			raceTime = 0;
			maxTime = 1536;
			elapsed = 0;
			boostTimer = 0;
			needsFullRedraw = true;
			placeUserCar();
			placeGoal();
			lastCamX = camX;
			lastCamY = camY;
			// tileCamX and tileCamY start at the camera's current square, so drawWorld's first
			// scroll compares against it.
			tileCamX = camX / 6;
			tileCamY = camY / 6;
			// Clearing every flags word frees all 25 objectTable records.
			for (int i = 0; i < 25; i++)
			{
				objectTable[i * 5 + 4] = 0;
			}
			spawnPending = false;
			visibleObjCount = 0;
			for (int i = 0; i < 6; i++)
			{
				pickupCounts[i] = PICKUP_LIMITS[i];
			}
			resetHud();
			// One update with playState 0 builds the camera, tiles and objects for the first
			// frame. playState 1 then shows the start banner, which drawMessage turns back into 0
			// after 25 frames.
			playState = 0;
			updateRace();
			playState = 1;
			messageTimer = -1;
			return;
		}
		if (screen == 13)
		{
			// Screen 13 lists five lines from text section 3, with no left button.
			itemCount = 5;
			setTitle((byte) 23, (byte) 0);
			menuLabels = null;
			menuLabels = new String[itemCount];
			for (int i = 0; i < itemCount; i++)
			{
				menuLabels[i] = readText(textPath, (byte) i, (byte) 3);
			}
			showLeftArrow = 0;
		}
		else if (screen == 14)
		{
			itemCount = 2;
			int first = 25;
			if (menuOption == 1)
			{
				itemCount = 3;
				first = 27;
			}
			else if (menuOption == 2)
			{
				itemCount = 2;
				first = 30;
			}
			setTitle((byte) 24, (byte) 0);
			menuLabels = null;
			menuLabels = new String[itemCount];
			for (int i = 0; i < itemCount; i++)
			{
				menuLabels[i] = readText(textPath, (byte) (i + first), (byte) 0);
			}
			showLeftArrow = 1;
			if (menuOption == 2)
			{
				showLeftArrow = 0;
			}
		}
		else if (screen == 7)
		{
			pageIndex = 0;
			pageDelta = 0;
			setTitle((byte) 7, (byte) 0);
			title = null;
			itemCount = 0;
			// The help screen holds every page's lines in one array. Only page 0 is read here;
			// drawMenuList reads the other lines when they are first shown.
			for (int i = 0; i < 10; i++)
			{
				itemCount += HELP_PAGE_LINES[i];
			}
			menuLabels = null;
			menuLabels = new String[itemCount];
			for (int i = 0; i < itemCount; i++)
			{
				menuLabels[i] = null;
			}
			for (int i = 0; i < HELP_PAGE_LINES[0]; i++)
			{
				menuLabels[i] = readText(textPath, (byte) i, (byte) 2);
			}
			showLeftArrow = 1;
		}
		else
		{
			// Other screens need no list setup and keep their arrows.
			return;
		}
		showRightArrow = 1;
	}

	/**
	 * Tests chaserCar's probe points against every active AI car, then reacts to the first car
	 * that set hit bits.
	 */
	private static void checkChaserHits()
	{
		hitFlags = 0;
		if (chaserCar.headingLock != -1)
			return;
		// The probe points are 4 and 6 extents ahead of chaserCar, plus one point on each side of
		// its position.
		int frontX = chaserCar.posX + chaserCar.extentX * 4;
		int frontY = chaserCar.posY + chaserCar.extentY * 4;
		int farX = chaserCar.posX + chaserCar.extentX * 6;
		int farY = chaserCar.posY + chaserCar.extentY * 6;
		// The side offsets come from the angle's trig pair, with the y part shifted one bit more
		// than the x part.
		int sideX = CAR_DIMENSIONS[(chaserCar.mode << 1) + 1]
				* trig[(chaserCar.angle << 1) + 1] >> 5;
		int sideY = CAR_DIMENSIONS[(chaserCar.mode << 1) + 1]
				* trig[chaserCar.angle << 1] >> 6;
		int leftX = chaserCar.posX - sideX;
		int leftY = chaserCar.posY - sideY;
		int rightX = chaserCar.posX + sideX;
		int rightY = chaserCar.posY + sideY;
		int radius = CAR_DIMENSIONS[chaserCar.mode << 1]
				* CAR_DIMENSIONS[chaserCar.mode << 1];
		int minDistance = Integer.MAX_VALUE;
		byte hitCar = -1;
		for (int i = 0; i < 3; i++)
		{
			if (aiCars[i].state != 0)
			{
				aiCars[i].computeProximityFlags(frontX, frontY, farX, farY, leftX, leftY,
						rightX, rightY, radius);
				if ((hitFlags & 0xf) != 0 && hitCar == -1)
				{
					hitCar = (byte) i;
				}
				// dx is shifted by 8 and dy by 7, so a vertical gap counts twice as much as an
				// equal horizontal one; map tiles are 384 by 192 pixels.
				int dx = chaserCar.posX - aiCars[i].posX >> 8;
				int dy = chaserCar.posY - aiCars[i].posY >> 7;
				int distance = dx * dx + dy * dy;
				if (distance < minDistance)
				{
					minDistance = distance;
				}
			}
		}
		// + binds before <<, so the threshold is CAR_DIMENSIONS[0] squared times 64. With no
		// active car, minDistance stays at Integer.MAX_VALUE and the reset applies unless phase is
		// 1.
		if (minDistance > CAR_DIMENSIONS[0] * CAR_DIMENSIONS[0] << 6
				&& phase != 1)
		{
			phase = 0;
			targetSide = 1;
		}
		// hitFlags collects bits from every car tested, but only the first car that set bits 0-3
		// is steered around.
		if ((hitFlags & 0xf) != 0)
		{
			chaserCar.updateSide(aiCars[hitCar].probeX, aiCars[hitCar].probeY);
			if (chaserCar.state != 2 && chaserCar.state != 1
					&& chaserCar.state != 3 && chaserCar.sideSign != -1)
			{
				targetSide = chaserCar.sideSign;
			}
			// A hit in bits 0-1 also asks for a speed drop.
			if ((hitFlags & 3) != 0)
			{
				minSpeedDrop = 480;
			}
			chaserCar.pressBrake();
			brakeRequested = 1;
			phase = 2;
		}
	}

	/**
	 * Tests both ends of userCar, its position plus and minus the extent, against each visible
	 * object within a reach of 2 * CAR_DIMENSIONS[0].
	 */
	private void collectPickups()
	{
		for (int i = 0; i < visibleObjCount; i++)
		{
			// Both ends of userCar are measured with the same vertical weighting. Comparing
			// squared values with reach squared avoids a square root.
			int dx1 = (visibleObjs[i * 3] << 8) - userCar.posX
					+ userCar.extentX >> 8;
			int dy1 = (visibleObjs[i * 3 + 1] << 8) - userCar.posY
					+ userCar.extentY >> 7;
			int dist1 = dx1 * dx1 + dy1 * dy1;
			int dx2 = (visibleObjs[i * 3] << 8) - userCar.posX
					- userCar.extentX >> 8;
			int dy2 = (visibleObjs[i * 3 + 1] << 8) - userCar.posY
					- userCar.extentY >> 7;
			int dist2 = dx2 * dx2 + dy2 * dy2;
			int reach = CAR_DIMENSIONS[0] << 1;
			int reachSq = reach * reach;
			if (dist1 < reachSq || dist2 < reachSq)
			{
				// A type 6 object takes a nitro. Bit 7 is set on its tile in mapTiles (row from
				// record word 3, column from word 2), and the record is freed. With no nitro left,
				// the object stays on the map and only the label shows.
				if ((objectTable[visibleObjs[i * 3 + 2]] & 0xf) == 6)
				{
					if (nitroCount > 0)
					{
						mapTiles[objectTable[visibleObjs[i * 3 + 2] - 1] % 30 * 15
								+ objectTable[visibleObjs[i * 3 + 2] - 2] % 15] |= 0x80;
						nitroCount--;
						objectTable[visibleObjs[i * 3 + 2]] = 0;
					}
					nitroLabelTimer = 8;
				}
				else
				{
					byte type = (byte) (objectTable[visibleObjs[i * 3 + 2]] & 0xf);
					playSound(pickupSound);
					switch (type)
					{
						case 0:
							// 2560 adds 10 whole units of time, up to the level's starting amount.
							timeLeft += 2560;
							if (timeLeft > LEVEL_TIMES[currentLevel] + 1 << 8)
							{
								timeLeft = LEVEL_TIMES[currentLevel] + 1 << 8;
							}
							break;
						case 1:
						case 2:
						case 3:
						case 5:
							// 2560 lasts 256 ticks; meanwhile drawHud blinks the icon for
							// flashTimer.
							boostTimer = 2560;
							pickupType = type;
							flashTimer = 6;
							break;
						case 4:
							userCar.fuel = 1000;
							break;
						default:
							break;
					}
					objectTable[visibleObjs[i * 3 + 2]] = 0;
					// Type 6 never reaches this branch, so only types 0-5 use up stock.
					pickupCounts[type]--;
				}
			}
		}
	}

	/**
	 * Classifies a contact between chaserCar and userCar, then scales both speeds in eighths,
	 * never below 960.
	 */
	private void resolveCollision()
	{
		if (crashTimer != -1 || playState != 0)
			return;
		if (userCar.state == 6 || chaserCar.headingLock != -1)
			return;
		if (userCar.state == 3 || chaserCar.state == 3)
			return;
		int userFactor = 8;
		int chaserFactor = 8;
		int frontX = chaserCar.posX + chaserCar.extentX;
		int frontY = chaserCar.posY + chaserCar.extentY;
		int backX = chaserCar.posX - chaserCar.extentX;
		int backY = chaserCar.posY - chaserCar.extentY;
		int radius = CAR_DIMENSIONS[chaserCar.mode << 1]
				* CAR_DIMENSIONS[chaserCar.mode << 1];
		byte hit = userCar.checkCollision(frontX, frontY, backX, backY, radius);
		if (hit != 0)
		{
			// A contact more than a quarter length to the side and within four lengths along
			// userCar's heading is a side hit, giving dustActive 1 or 2 by the sign of sideSignal.
			// Any other contact is along the heading and gives 3 or 4 by the sign of frontSignal.
			if (sideSignalAbs > CAR_DIMENSIONS[0] >> 2
					&& frontSignalAbs <= CAR_DIMENSIONS[0] << 2)
			{
				userCar.dustActive = 2;
				if (sideSignal < 0)
				{
					userCar.dustActive = 1;
				}
			}
			else
			{
				userCar.dustActive = 3;
				if (frontSignal < 0)
				{
					userCar.dustActive = 4;
				}
			}
			userCar.dustTimer = 7;
			// With pickup type 2, every hit except type 4 only aligns the cars: chaserCar takes
			// userCar's target angle and neither speed changes.
			if (userCar.dustActive != 4 && pickupType == 2)
			{
				chaserCar.spinTimer = 0;
				chaserCar.angle = userCar.targetAngle;
				return;
			}
			// Case 3 slows userCar to 7/8 and pushes it back. Case 4 cuts chaserCar to 2/8 and
			// pushes it back. Side hits apply both cuts and push one of the cars sideways.
			if (userCar.dustActive == 3)
			{
				userFactor = 7;
				userCar.recoilBack();
				userCar.updateSide(chaserCar.aimX, chaserCar.aimY);
				userCar.bumped = 1;
			}
			else if (userCar.dustActive == 4)
			{
				chaserFactor = 2;
				chaserCar.recoilBack();
				chaserCar.updateSide(userCar.aimX, userCar.aimY);
				chaserCar.bumped = 1;
			}
			else
			{
				userFactor = 7;
				chaserFactor = 2;
				userCar.bumped = 1;
				chaserCar.bumped = 1;
				int userPushed = 0;
				// When both move the same way and chaserCar's laneOffset is not below userCar's,
				// userCar is pushed. Otherwise chaserCar is pushed.
				if (chaserCar.prevTargetSide * userCar.prevTargetSide > 0
						&& chaserCar.targetSide >= userCar.targetSide)
				{
					userPushed = 1;
				}
				if (userPushed == 0)
				{
					chaserCar.updateSide(userCar.aimX, userCar.aimY);
					userCar.sideSign = (byte) (chaserCar.sideSign == 0 ? 1 : 0);
				}
				else
				{
					userCar.updateSide(chaserCar.aimX, chaserCar.aimY);
					chaserCar.sideSign = (byte) (userCar.sideSign == 0 ? 1 : 0);
				}
				if (effectTimer == -1 && pickupType != 1)
				{
					// Uses the speed before the scaling below: at speed 2880 the cost is 50 + 60 *
					// 1920 / 1920 = 110.
					userCar.fuel -= 50 + 60 * (userCar.speed - 960) / 1920;
					effectTimer = 0;
					vibrate(100);
				}
			}
			// Example: 2400 * 7 / 8 = 2100, and 1200 * 2 / 8 = 300, which is then raised to 960.
			userCar.speed = userCar.speed * userFactor / 8;
			if (userCar.speed < 960)
			{
				userCar.speed = 960;
			}
			chaserCar.speed = chaserCar.speed * chaserFactor / 8;
			if (chaserCar.speed < 960)
			{
				chaserCar.speed = 960;
			}
			// After any scaled hit, chaserCar aims for the lane userCar is not in and starts a new
			// cooldown.
			targetSide = (byte) (userCar.side == 0 ? 1 : 0);
			cooldown = (byte) (40 - MainClass.instance.bonus);
		}
	}

	/**
	 * Returns 1 when traffic car index is not counting down (dir is -1) and overlaps another
	 * active car whose dotToward with this car's position and angle is negative. updateAiCars then
	 * undoes the car's move.
	 */
	private static byte isRouteBlocked(int index)
	{
		int blocked = 0;
		if (aiCars[index].dir != -1)
		{
			return 0;
		}
		int frontX = aiCars[index].posX + aiCars[index].dirX;
		int frontY = aiCars[index].posY + aiCars[index].dirY;
		int backX = aiCars[index].posX - aiCars[index].dirX;
		int backY = aiCars[index].posY - aiCars[index].dirY;
		int radius = CAR_DIMENSIONS[aiCars[index].type << 1]
				* CAR_DIMENSIONS[aiCars[index].type << 1];
		for (int i = 0; i < 3; i++)
		{
			if (i != index
					&& aiCars[i].state != 0
					&& aiCars[i].checkCollision(frontX, frontY, backX, backY, radius) != 0
					&& aiCars[i].dotToward(aiCars[index].posX,
							aiCars[index].posY, aiCars[index].angleIndex) < 0)
			{
				blocked = 1;
				break;
			}
		}
		return (byte) blocked;
	}

	/**
	 * Matches chaserCar's slots against userCar's lead slot (targetKind 0), then against
	 * recentPositions newest first (targetKind is the slot index + 1). Columns 7, 8 and 0 are tile
	 * column, tile row and entry. No slots gives -1.
	 */
	private static byte findRoute()
	{
		targetKind = -1;
		if (chaserCar.entryCount == 0)
		{
			return -1;
		}
		if (userCar.leadIndex != -1)
		{
			for (int i = 0; i < chaserCar.entryCount; i++)
			{
				if (chaserCar.slots[i][7] == userCar.slots[userCar.leadIndex][7]
						&& chaserCar.slots[i][8] == userCar.slots[userCar.leadIndex][8]
						&& chaserCar.slots[i][0] == userCar.slots[userCar.leadIndex][0])
				{
					targetKind = 0;
					return (byte) i;
				}
			}
		}
		// Trail positions are tried newest first, so the most recent entry userCar passed wins
		// over older ones.
		for (int i = 0; i < 8; i++)
		{
			for (int j = 0; j < chaserCar.entryCount; j++)
			{
				if (chaserCar.slots[j][7] == recentPositions[i * 3]
						&& chaserCar.slots[j][8] == recentPositions[i * 3 + 1]
						&& chaserCar.slots[j][0] == recentPositions[i * 3 + 2])
				{
					targetKind = (byte) (j + 1);
					return (byte) j;
				}
			}
		}
		return -1;
	}

	// escala las coordenadas de un registro a 6/8
	private static void scaleRecord(int offset)
	{
		// The values are signed big-endian 16-bit. Example: x 512 becomes 384 and is written back
		// as high byte 1 and low byte 0x80.
		int x = mapRecords[offset] << 8 | mapRecords[offset + 1] & 0xff;
		int scaledX = x * 6 / 8;
		mapRecords[offset] = (byte) (scaledX >> 8 & 0xff);
		mapRecords[offset + 1] = (byte) (scaledX & 0xff);
		int y = mapRecords[offset + 2] << 8 | mapRecords[offset + 3] & 0xff;
		int scaledY = y * 6 / 8;
		mapRecords[offset + 2] = (byte) (scaledY >> 8 & 0xff);
		mapRecords[offset + 3] = (byte) (scaledY & 0xff);
	}

	/**
	 * Turns kind 5 records of each visible tile into active type 6 objects: -32762 is 0x8006,
	 * which sets bit 15 and type 6. Tiles with bit 7 set are negative and are skipped.
	 */
	private static void spawnObjects()
	{
		for (int row = 0; row < visibleRows; row++)
		{
			for (int col = 0; col < visibleCols; col++)
			{
				int tileX = (camX + col * 384) / 384;
				int tileY = (camY + row * 192) / 192;
				byte tile = mapTiles[tileY % 30 * 15 + tileX % 15];
				if (tile >= 0)
				{
					int offset = routeIndex[tile];
					byte count = mapRecords[offset++];
					for (int k = 0; k < count; k++)
					{
						if (mapRecords[offset + (k * 7 + 6)] == 5)
						{
							// Every free slot gets the record written into it, but only the first
							// becomes active. Later copies find it as a duplicate and stay free,
							// so each record ends up in one slot.
							for (int i = 0; i < 25; i++)
							{
								if ((objectTable[i * 5 + 4] >> 15 & 1) == 0)
								{
									objectTable[i * 5] = (short) (mapRecords[offset + k * 7] << 8 | mapRecords[offset
											+ (k * 7 + 1)] & 0xff);
									objectTable[i * 5 + 1] = (short) (mapRecords[offset
											+ (k * 7 + 2)] << 8 | mapRecords[offset
											+ (k * 7 + 3)] & 0xff);
									objectTable[i * 5 + 2] = (short) tileX;
									objectTable[i * 5 + 3] = (short) tileY;
									int isNew = 1;
									for (int j = 0; j < 25; j++)
									{
										if ((objectTable[j * 5 + 4] >> 15 & 1) != 0
												&& objectTable[i * 5] == objectTable[j * 5]
												&& objectTable[i * 5 + 1] == objectTable[j * 5 + 1]
												&& objectTable[i * 5 + 2] == objectTable[j * 5 + 2]
												&& objectTable[i * 5 + 3] == objectTable[j * 5 + 3])
										{
											isNew = 0;
										}
									}
									if (isNew == 1)
									{
										objectTable[i * 5 + 4] = -32762;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void spawnPickup()
	{
		// elapsed is capped at maxTime, so oddsIndex runs from 0 to 9; elapsed 768 of 1536 gives
		// 4.
		int elapsedCapped = elapsed;
		if (elapsedCapped > maxTime)
		{
			elapsedCapped = maxTime;
		}
		int oddsIndex = elapsedCapped * 9 / maxTime;
		// A roll happens only on every third frame and must pass SPAWN_ODDS for the index. Once
		// spawnPending is set, both gates are skipped and the type is chosen again each tick until
		// placement.
		if (frameCounter % 3 != 0 && !spawnPending)
			return;
		if (randomBelow(100) >= SPAWN_ODDS[oddsIndex] && !spawnPending)
			return;
		int table = 0;
		int oddsRow = 0;
		byte bias = 0;
		// Later checks override earlier ones: low fuel beats low time, which beats a loaded
		// chaserCar. bias lowers every threshold by 3 per bonus point.
		if (chaserCar.loaded != 0)
		{
			table = 1;
			oddsRow = 2;
		}
		if (timeLeft < 3840)
		{
			table = 3;
			bias = (byte) (-MainClass.instance.bonus * 3);
		}
		if (userCar.fuel < 400)
		{
			table = 2;
			bias = (byte) (-MainClass.instance.bonus * 3);
		}
		if (table == 0)
		{
			oddsRow = 1;
		}
		// Each PICKUP_ODDS row holds rising thresholds. The first one that the roll falls under,
		// with bias added, gives the choice; a roll past all five gives choice 5.
		int roll = randomBelow(100);
		int choice = 5;
		if (roll < PICKUP_ODDS[oddsRow * 5] + bias)
			choice = 0;
		else if (roll < PICKUP_ODDS[oddsRow * 5 + 1] + bias)
			choice = 1;
		else if (roll < PICKUP_ODDS[oddsRow * 5 + 2] + bias)
			choice = 2;
		else if (roll < PICKUP_ODDS[oddsRow * 5 + 3] + bias)
			choice = 3;
		else if (roll < PICKUP_ODDS[oddsRow * 5 + 4] + bias)
			choice = 4;
		byte type = PICKUP_CHOICES[table][choice];
		// buscar el siguiente tipo que aun tenga existencias
		for (int i = type; i < 6 && pickupCounts[type] <= 0; i++)
		{
			if (type < 5)
			{
				type++;
			}
		}
		// No time pickup is placed while more than 23040 (90 units) is left, and no fuel pickup
		// while fuel is above 500; both move on to the next type.
		if (type == 0 && timeLeft > 23040)
		{
			type++;
		}
		if (type == 4 && userCar.fuel > 500)
		{
			type++;
		}
		spawnPending = true;
		// Placement follows userCar's lead slot, so nothing is placed without one and spawnPending
		// stays set.
		if (userCar.leadIndex == -1)
		{
			return;
		}
		for (int i = 0; i < 10; i++)
		{
			routeWork[i] = userCar.slots[userCar.leadIndex][i];
		}
		boolean found = false;
		// Walks up to 5 entries along the route until one lies more than 78 pixels away along its
		// own direction. A dead end stops the search.
		for (int i = 0; i < 5; i++)
		{
			int dx = routeWork[4] - userCar.posX >> 8;
			int dy = routeWork[5] - userCar.posY >> 7;
			int ahead = DIRECTION_TABLE[routeWork[3] << 1] * dx
					+ DIRECTION_TABLE[(routeWork[3] << 1) + 1] * dy >> 14;
			if (ahead < 0)
			{
				ahead = -ahead;
			}
			if (ahead > 78)
			{
				found = true;
				break;
			}
			if (!(found = followRoute()))
			{
				break;
			}
		}
		if (found)
		{
			for (int i = 0; i < 25; i++)
			{
				if ((objectTable[i * 5 + 4] >> 15 & 1) == 0)
				{
					int record = routeWork[1];
					objectTable[i * 5] = (short) (mapRecords[record] << 8 | mapRecords[record + 1] & 0xff);
					objectTable[i * 5 + 1] = (short) (mapRecords[record + 2] << 8 | mapRecords[record + 3] & 0xff);
					objectTable[i * 5 + 2] = (short) routeWork[7];
					objectTable[i * 5 + 3] = (short) routeWork[8];
					// Start and goal entries are not used. Returning here keeps spawnPending set,
					// so placement is tried again next tick.
					if (objectTable[i * 5] == startOffsetX
							&& objectTable[i * 5 + 1] == startOffsetY
							&& objectTable[i * 5 + 2] == startTileX
							&& objectTable[i * 5 + 3] == startTileY)
					{
						return;
					}
					if (objectTable[i * 5] == goalOffsetX
							&& objectTable[i * 5 + 1] == goalOffsetY
							&& objectTable[i * 5 + 2] == goalTileX
							&& objectTable[i * 5 + 3] == goalTileY)
					{
						return;
					}
					// The object sits half of MARKER_OFFSETS[25] higher than the entry.
					objectTable[i * 5 + 1] -= MARKER_OFFSETS[25] >> 1;
					// An identical active object cancels this placement and clears spawnPending.
					for (int j = 0; j < 25; j++)
					{
						if ((objectTable[j * 5 + 4] >> 15 & 1) != 0
								&& objectTable[i * 5] == objectTable[j * 5]
								&& objectTable[i * 5 + 1] == objectTable[j * 5 + 1]
								&& objectTable[i * 5 + 2] == objectTable[j * 5 + 2]
								&& objectTable[i * 5 + 3] == objectTable[j * 5 + 3])
						{
							spawnPending = false;
							break;
						}
					}
					if (spawnPending)
					{
						// Placing resets elapsed, which brings the odds back to SPAWN_ODDS[0].
						objectTable[i * 5 + 4] = (short) (type | 0x8000);
						spawnPending = false;
						elapsed = 0;
						return;
					}
					return;
				}
			}
		}
	}

	private static void loadTiles()
	{
		try
		{
			InputStream in = Game.class.getResourceAsStream(
					"/mini/Resources/caract_mini.bin");
			// The image count is a big-endian 16-bit value followed by one depth byte per image.
			// Each depth is raised by 40 before the SpriteSheet reads the image data from the same
			// stream.
			int count = in.read() << 8 | in.read();
			byte[] depths = new byte[count];
			in.read(depths);
			for (int i = 0; i < count; i++)
			{
				depths[i] += 40;
			}
			charSprites = new SpriteSheet(in, "", (short) count, depths,
					TILE_TRANSPARENCY, (byte) 6, TILE_SIZES);
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Signed distances of chaserCar from userCar, across and along userCar's heading, plus their
	 * absolute values.
	 */
	private static void updateSensors()
	{
		sideSignal = userCar.sideDot(chaserCar.posX, chaserCar.posY,
				userCar.angle);
		sideSignalAbs = sideSignal < 0 ? -sideSignal : sideSignal;
		frontSignal = userCar.frontDot(chaserCar.posX, chaserCar.posY,
				userCar.angle);
		frontSignalAbs = frontSignal < 0 ? -frontSignal : frontSignal;
	}

	/**
	 * Collects up to 10 non-object records from the visible tiles whose linked entry lies within
	 * 18 pixels of the 78 by 66 view. The third value points at byte 4 of the record, for
	 * spawnCars.
	 */
	private void buildSpawnPoints()
	{
		spawnPointCount = 0;
		for (int row = 0; row < visibleRows; row++)
		{
			for (int col = 0; col < visibleCols; col++)
			{
				int tileX = (camX + col * 384) / 384;
				int tileY = (camY + row * 192) / 192;
				// Bit 7 is masked off, so tiles marked by a used nitro still give spawn points.
				int tile = mapTiles[tileY % 30 * 15 + tileX % 15] & 0x7f;
				int offset = routeIndex[tile];
				byte count = mapRecords[offset++];
				for (int k = 0; k < count && spawnPointCount < 10; k++)
				{
					if (mapRecords[offset + k * 7 + 6] != 5)
					{
						// Bits 2-7 of record byte 5 name the entry this spawn record links to.
						int entry = recordOffset(tile,
								mapRecords[offset + k * 7 + 5] >> 2 & 0x3f);
						int x = tileX * 384
								+ (mapRecords[entry] << 8 | mapRecords[entry + 1] & 0xff);
						int y = tileY * 192
								+ (mapRecords[entry + 2] << 8 | mapRecords[entry + 3] & 0xff);
						if (x - camX + 18 >= 0 && x - camX - 18 <= 78
								&& y - camY + 18 >= 0 && y - camY - 18 <= 66)
						{
							spawnPoints[spawnPointCount * 3] = tileX
									* 384
									+ (mapRecords[offset + k * 7] << 8 | mapRecords[offset
											+ (k * 7 + 1)] & 0xff);
							spawnPoints[spawnPointCount * 3 + 1] = tileY
									* 192
									+ (mapRecords[offset + (k * 7 + 2)] << 8 | mapRecords[offset
											+ (k * 7 + 3)] & 0xff);
							spawnPoints[spawnPointCount * 3 + 2] = offset + (k * 7 + 4);
							spawnPointCount++;
						}
					}
				}
			}
		}
	}

	/**
	 * Steps routeWork to the next entry. Among the current entry's exits whose bit 2 equals the
	 * travel direction (1 when routeWork[6] is negative), a kind 0 exit or a single match is
	 * followed, and a kind 3 exit stops the walk. The next entry is looked up in the tile at
	 * routeWork[7] and routeWork[8]. Its offset, position, direction and signed distance from
	 * userCar replace slots 1 and 3 to 6. Returns false when no exit is followed.
	 */
	private boolean followRoute()
	{
		int straight = 0;
		int blocked = 0;
		boolean found = false;
		byte matches = 0;
		byte exits = (byte) (mapRecords[routeWork[1] + 4] & 0x1f);
		int direction = 0;
		if (routeWork[6] < 0)
		{
			direction = 1;
		}
		for (int i = 0; i < exits; i++)
		{
			if ((mapRecords[routeWork[1] + 5 + (i << 1)] >> 2 & 1) == direction)
			{
				if ((mapRecords[routeWork[1] + 5 + (i << 1)] & 3) == 3)
				{
					blocked = 1;
					break;
				}
				matches++;
				routeWork[2] = (byte) (mapRecords[routeWork[1] + 5 + (i << 1)] & 3);
				routeWork[0] = mapRecords[routeWork[1] + 5 + (i << 1) + 1];
				if (routeWork[2] == 0)
				{
					straight = 1;
					break;
				}
			}
		}
		if ((matches == 1 || straight == 1) && blocked == 0)
		{
			found = true;
			int tile = mapTiles[routeWork[8] % 30 * 15 + routeWork[7] % 15] & 0x7f;
			routeWork[1] = recordOffset(tile, routeWork[0]);
			routeWork[4] = mapRecords[routeWork[1]] << 8
					| mapRecords[routeWork[1] + 1] & 0xff;
			routeWork[5] = mapRecords[routeWork[1] + 2] << 8
					| mapRecords[routeWork[1] + 3] & 0xff;
			// + binds before <<, so world x is (column * 384 + x) << 8.
			routeWork[4] = routeWork[7] * 384 + routeWork[4] << 8;
			routeWork[5] = routeWork[8] * 192 + routeWork[5] << 8;
			routeWork[3] = (byte) (mapRecords[routeWork[1] + 4] >> 5 & 3);
			int dx = routeWork[4] - userCar.posX >> 8;
			int dy = routeWork[5] - userCar.posY >> 7;
			routeWork[6] = DIRECTION_TABLE[routeWork[3] << 1] * dx
					+ DIRECTION_TABLE[(routeWork[3] << 1) + 1] * dy >> 14;
		}
		return found;
	}

	/**
	 * Places the camera so the view leans toward userCar's heading. Angles run 0..191, in four
	 * quadrants of 48.
	 */
	private static void setCamera(short angle)
	{
		short offsetX = 0;
		short offsetY = 0;
		int quadrant;
		// cuadrante del angulo
		for (quadrant = 0; quadrant < 4 && angle >= (quadrant + 1) * 48; quadrant++)
		{
		}
		short step = (short) (angle % 48);
		if (quadrant == 0)
		{
			offsetX = (short) ((48 - step) * 162 / 100);
		}
		else if (quadrant == 1)
		{
			offsetY = (short) (step * 137 / 100);
		}
		else if (quadrant == 2)
		{
			offsetX = (short) (step * 162 / 100);
			offsetY = 65;
		}
		else
		{
			offsetX = 77;
			offsetY = (short) ((48 - step) * 137 / 100);
		}
		// The offsets are pulled 5/9 of the way toward the view centre (39, 33). At angle 0,
		// offsetX is 48 * 162 / 100 = 77 and shiftX is 21 + 39 = 60; offsetY 0 gives -18 + 33 =
		// 15. camX is then userCar's x minus 60 and camY its y minus 19.
		short shiftX = (short) ((offsetX - 39) * 5 / 9 + 39);
		short shiftY = (short) ((offsetY - 33) * 5 / 9 + 33);
		camX = (userCar.posX >> 8) - shiftX;
		camY = (userCar.posY >> 8) - 4 - shiftY;
	}

	/**
	 * Returns the 5-bit terrain code at world pixel (x, y). The map repeats every 5760 pixels (15
	 * tiles of 384 and 30 of 192). Each tile splits into 48-pixel cells, and each cell into 8 by 8
	 * squares of 6 pixels. Example: x 400 and y 50 give tile 1, cell 8 and column 2.
	 */
	public static byte terrainAt(int x, int y)
	{
		int px = x % 5760;
		int py = y % 5760;
		int tile = px / 384 + py / 192 * 15;
		int cell = px % 384 / 48 + py % 192 / 48 * 8;
		int column = px % 48 / 6;
		byte block = tileIndex[((mapTiles[tile] & 0x7f) * 4 * 8 + cell) * 2];
		byte terrain;
		// A mirrored block reads its square from the right edge and maps the code through
		// TERRAIN_MIRROR.
		if (block < 0)
		{
			// bloque reflejado
			byte mirrored = (byte) (tileData[(block & 0x7f) * 8 * 8 + py % 48 / 6
					* 8 + 8 - 1 - column] & 0x1f);
			terrain = TERRAIN_MIRROR[mirrored];
		}
		else
		{
			terrain = (byte) (tileData[block * 8 * 8 + py % 48 / 6 * 8 + column] & 0x1f);
		}
		return terrain;
	}

	// lee la linea indicada de la seccion indicada (separadas por '|')
	private String readText(String path, byte line, byte section)
	{
		// Sections end at '|', lines at '\n', and a line's text at '\r', so every line read must
		// end in CR LF. Each call opens the resource again and closes it; on failure, whatever was
		// read so far is returned.
		String text = "";
		byte[] buffer = new byte[1];
		InputStream in = null;
		try
		{
			in = this.getClass().getResourceAsStream(path);
			byte sections = 0;
			while (sections != section)
			{
				in.read(buffer);
				if (buffer[0] == 124)
				{
					sections++;
				}
			}
			byte lines = 0;
			while (lines != line)
			{
				in.read(buffer);
				if (buffer[0] == 10)
				{
					lines++;
				}
			}
			while (true)
			{
				in.read(buffer);
				if (buffer[0] == 13)
				{
					return text;
				}
				// Each byte becomes one character through new String with the platform's default
				// encoding.
				text = text + new String(buffer);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
		}
		return text;
	}

	public static int recordOffset(int tile, int entry)
	{
		short base = routeIndex[tile];
		// Skips the count byte and the tile's 7-byte records, then walks entries of 5 bytes plus 2
		// per exit up to number entry. An entry number past the last returns the offset just after
		// the list. Example: with 3 records, the entry count sits at base + 22.
		int offset = base + (mapRecords[base] * 7 + 1);
		byte count = mapRecords[offset++];
		for (int i = 0; i < count && entry != i; i++)
		{
			offset += (mapRecords[offset + 4] & 0x1f) * 2 + 5;
		}
		return offset;
	}

	/**
	 * Returns the index of the tile's first entry with bit 7 of byte 4 set, or the entry count
	 * when no entry has it.
	 */
	public static int findMarkedEntry(int tile)
	{
		short base = routeIndex[tile];
		int offset = base + (mapRecords[base] * 7 + 1);
		byte count = mapRecords[offset++];
		int i = 0;
		for (; i < count && (mapRecords[offset + 4] >> 7 & 1) != 1; offset += (mapRecords[offset + 4] & 0x1f) * 2 + 5, i++)
		{
		}
		return i;
	}

	/**
	 * Hiding the canvas during a race opens the pause menu on its first row.
	 */
	protected final void hideNotify()
	{
		if (screen == 4)
		{
			paused = -1;
			menuIndex = 0;
		}
	}

	/**
	 * Loads the header text and restarts the slide: the list comes in from twice the screen width
	 * toward the centre, and the page rises from the bottom.
	 */
	private void setTitle(byte line, byte section)
	{
		title = readText(textPath, line, section);
		slideX = (short) (screenWidth * 2);
		slideTarget = (short) (screenWidth / 2);
		screenOffsetY = (short) screenHeight;
		animPhase = 3;
		titleX = (short) (screenWidth / 2);
		titleY = (short) screenHeight;
	}

	/**
	 * Probes all five languages: for each, loadTextPath builds the text path and clears langOk
	 * when the file is missing, and langCount counts the rest. The saved index is then restored. A
	 * negative index is replaced by the first lang.txt line that the device locale starts with, or
	 * by 0.
	 */
	private void detectLanguages()
	{
		byte saved = langIndex;
		langOk = new byte[5];
		langCount = 0;
		langIndex = 0;
		while (langIndex < 5)
		{
			langOk[langIndex] = 1;
			loadTextPath();
			if (langOk[langIndex] == 1)
			{
				langCount++;
			}
			langIndex++;
		}
		langIndex = saved;
		if (langIndex < 0)
		{
			String locale = System.getProperty("microedition.locale");
			if (locale == null)
			{
				langIndex = 0;
			}
			else
			{
				String code = readText("/mini/Resources/lang.txt", (byte) 0, (byte) 0);
				langIndex = 0;
				// Line k of lang.txt is compared while langIndex is k; five misses fall back to 0.
				for (; langIndex < 5 && !locale.startsWith(code); code = readText(
						"/mini/Resources/lang.txt", langIndex, (byte) 0))
				{
					langIndex++;
				}
				langDefault = 0;
			}
			if (langIndex >= 5)
			{
				langIndex = 0;
			}
		}
	}

	/**
	 * Cursor 127 keeps the current cursor. A page's labels start after the lines of all earlier
	 * pages in section 1.
	 */
	private void loadMenuPage(byte cursor)
	{
		if (cursor != 127)
		{
			menuCursor = cursor;
		}
		menuLabels = null;
		menuLabels = new String[MENU_PAGE_ITEMS[menuPage]];
		int first = 0;
		for (int i = 0; i < MENU_PAGE_ITEMS.length; i++)
		{
			if (i < menuPage)
			{
				first += MENU_PAGE_ITEMS[i];
			}
		}
		for (int i = 0; i < MENU_PAGE_ITEMS[menuPage]; i++)
		{
			menuLabels[i] = readText(textPath, (byte) (first + i), (byte) 1);
			if (menuPage == 1 && (i == 0 || i == 1))
			{
				int state = 0;
				if (i == 0)
				{
					state = MainClass.instance.multiplier;
				}
				else if (i == 1)
				{
					state = MainClass.instance.score;
				}
				// Items 0 and 1 of page 1 get a suffix line picked by their 0 or 1 setting. The
				// suffix lines follow this page's lines plus langCount more.
				menuLabels[i] = menuLabels[i]
						+ readText(textPath, (byte) (first
								+ MENU_PAGE_ITEMS[menuPage] + langCount + state),
								(byte) 1);
			}
		}
		showLeftArrow = 1;
		showRightArrow = 1;
		titleX = (short) (screenWidth / 2);
		titleY = (short) screenHeight;
		titleTarget = 0;
		animPhase = 3;
	}

	/**
	 * initPlayer places userCar. recentPositions is then filled with its start entry, so findRoute
	 * has eight valid triples from the first tick.
	 */
	private void placeUserCar()
	{
		userCar.initPlayer(MainClass.instance.difficulty, MainClass.instance.timer);
		for (int i = 0; i < 8; i++)
		{
			recentPositions[i * 3] = userCar.current[7];
			recentPositions[i * 3 + 1] = userCar.current[8];
			recentPositions[i * 3 + 2] = userCar.current[0];
		}
		userCar.updateSprite();
		setCamera((short) userCar.angle);
		crashTimer = -1;
	}

	private void openMenuPage(byte page)
	{
		// Opening any menu page drops the race buffers. The button sheet is loaded on first use
		// and then kept.
		mapTiles = null;
		splitTable = null;
		visibleObjs = null;
		spawnPoints = null;
		objectTable = null;
		frameBuf = null;
		aiCars = null;
		chaserCar = null;
		userCar = null;
		drawQueue = null;
		System.gc();
		menuPage = page;
		if (buttonSprites == null)
		{
			byte[] depths = { 6 };
			boolean[] transparency = { false };
			short[] sizes = { 14, 14 };
			buttonSprites = new SpriteSheet(null, "/mini/Resources/botones.bin",
					(short) 6, depths, transparency, (byte) 6, sizes);
		}
		menuMove = 0;
		loadMenuPage(MENU_CURSORS[menuPage]);
	}

	private void placeGoal()
	{
		// The goal lies LEVEL_GOAL_DISTANCE tiles from the start: that many columns to the right
		// (to the left when maxHits is 1) and that many rows up. Its tile is looked up with the
		// indices wrapped into the 15 by 30 map, and entry 0 gives the exact point.
		goalTileX = startTileX + LEVEL_GOAL_DISTANCE[currentLevel];
		if (MainClass.instance.maxHits == 1)
		{
			goalTileX = startTileX - LEVEL_GOAL_DISTANCE[currentLevel];
		}
		goalTileY = startTileY - LEVEL_GOAL_DISTANCE[currentLevel];
		goalEntry = 0;
		int entry = recordOffset(mapTiles[goalTileY % 30 * 15 + goalTileX % 15] & 0x7f,
				goalEntry);
		goalOffsetX = (short) (mapRecords[entry] << 8 | mapRecords[entry + 1] & 0xff);
		goalOffsetY = (short) (mapRecords[entry + 2] << 8 | mapRecords[entry + 3] & 0xff);
		goalX = goalTileX * 384 + goalOffsetX << 8;
		goalY = goalTileY * 192 + goalOffsetY << 8;
		arrowFrame = -1;
	}

	/**
	 * Forces a full HUD repaint and clears the cached digits and fuel, so every part is drawn
	 * again.
	 */
	private static void resetHud()
	{
		flashTimer = 0;
		pickupType = -1;
		fullRedraw = 1;
		lastTens = -1;
		lastUnits = -1;
		lastFuel = -1;
		nitroLabelTimer = 0;
	}

	/**
	 * Runs when chaserCar appears: clears the phase, queued actions and matches, then takes fresh
	 * sensor readings.
	 */
	private void resetRound()
	{
		phase = 0;
		targetSide = 1;
		lastAiMode = -1;
		userCar.lastAction = lastAiMode;
		targetKind = -1;
		cooldown = 0;
		pendingAction = -1;
		updateSensors();
	}

	/**
	 * Sets up timing, screen size, font and map buffers, chooses the language and text file, then
	 * enters the title screen and starts the frame loop through run. detectLanguages must come
	 * first because loadTextPath writes into langOk.
	 */
	private void initialize() throws Exception
	{
		instance = this;
		System.gc();
		frameStart = System.currentTimeMillis();
		now = frameStart;
		random = new Random();
		keyCode = 0;
		frameCounter = 0;
		paused = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		tileData = new short[2624];
		tileIndex = new byte[2048];
		mapData = new byte[500];
		detectLanguages();
		loadTextPath();
		setScreen((byte) 6);
		nextScreen = 0;
		difficulty = 0;
		currentLevel = 0;
		if (MainClass.instance.level != -1)
		{
			MENU_CURSORS[0] = 1;
		}
		run();
	}

	protected final synchronized void keyPressed(int key)
	{
		// -6 and -7 are stored as they are. For other keys, the direction codes -1, -2, -3 and -4
		// are folded onto 50, 56, 52 and 54.
		if (key != -6 && key != -7)
		{
			if (key == -2 || key == 56)
				keyCode = 56;
			else if (key == -1 || key == 50)
				keyCode = 50;
			else if (key == -3 || key == 52)
				keyCode = 52;
			else if (key == -4 || key == 54)
				keyCode = 54;
			else
				keyCode = (byte) key;
			// On the title and end screens, any key after the first three frames moves to the next
			// screen and is consumed.
			if (paused == 0 && frameCounter > 3 && (screen == 6 || screen == 5))
			{
				nextScreen = 127;
				keyCode = 0;
			}
		}
		else
		{
			keyCode = (byte) key;
			if (screen != 1 && screen != 7)
			{
				if ((screen == 5 || screen == 6) && frameCounter > 1)
				{
					nextScreen = 127;
					keyCode = 0;
				}
				return;
			}
			// On the menu and help screens, a soft key triggers an immediate repaint.
			repaint();
			serviceRepaints();
		}
	}

	protected final synchronized void keyReleased(int key)
	{
		// Releasing any key during a race clears it and releases userCar's brake.
		if (screen == 4)
		{
			keyCode = 0;
			userCar.releaseBrake();
		}
	}

	/**
	 * Runs one loading stage per tick, from 4 down to 1, so drawLoading can show progress between
	 * stages. Stage 3 fills routeIndex and mapRecords, which every route lookup reads.
	 */
	private void loadResources()
	{
		if (loadStage == 4)
		{
			loadMapData();
		}
		else if (loadStage == 3)
		{
			loadRoutes();
			loadTiles();
		}
		else if (loadStage == 2)
		{
			carSprites = new SpriteSheet(null, "/mini/Resources/cars.bin",
					(short) 25, CAR_DEPTHS, DEFAULT_TRANSPARENCY, (byte) 10,
					CAR_SIZES);
			if (MainClass.instance.level == 1)
			{
				// On saved level 1, carSprites gets the same palette fill that updateOptions makes
				// for difficulty 1.
				carSprites.fillPalette((short) 12, (byte) 28);
			}
			shadowSprites = new SpriteSheet(null, "/mini/Resources/sombras.bin",
					(short) 5, SHADOW_DEPTHS, DEFAULT_TRANSPARENCY, (byte) 10,
					SHADOW_SIZES);
		}
		else if (loadStage == 1)
		{
			uiSprites = new SpriteSheet(null, "/mini/Resources/imag_4bit.bin",
					(short) 39, UI_DEPTHS, DEFAULT_TRANSPARENCY, (byte) 10,
					UI_SIZES);
			// Keeps an unmodified copy of the UI palette row for tintGoalArrow.
			for (int i = 0; i < 16; i++)
			{
				paletteA[i] = palette[UI_DEPTHS[0] * 16 + i];
			}
			hudBarSprites = new SpriteSheet(null, "/mini/Resources/marcador.bin",
					(short) 3, HUD_DEPTHS, HUD_TRANSPARENCY, (byte) 10, HUD_SIZES);
		}
		loadStage--;
	}

	private void loadTextPath()
	{
		try
		{
			// The path is text__ plus line langIndex of lang.txt plus .txt. Reading one byte
			// checks that the file exists, and any failure marks the language as unusable.
			textPath = "/mini/Resources/text__"
					+ readText("/mini/Resources/lang.txt", langIndex, (byte) 0)
					+ ".txt";
			InputStream probe = this.getClass().getResourceAsStream(textPath);
			probe.read(new byte[1]);
			probe.close();
		}
		catch (Exception e)
		{
			langOk[langIndex] = 0;
		}
	}

	private static void loadMap()
	{
		try
		{
			InputStream in;
			// reintentar hasta obtener el recurso
			for (in = null; in == null; in = Game.class
					.getResourceAsStream("/mini/Resources/Mini_map.bin"))
			{
			}
			in.read(mapTiles);
			in.close();
		}
		catch (Exception e)
		{
		}
	}

	private static void loadMapData()
	{
		try
		{
			InputStream in;
			// reintentar hasta obtener el recurso
			for (in = null; in == null; in = Game.class
					.getResourceAsStream("/mini/Resources/maps_data.bin"))
			{
			}
			// Format: a list count, that many 16-bit offsets, then for each list a length byte and
			// that many 3-byte entries. Each list's x and y are then scaled to 6/8, like the route
			// data.
			int count = in.read();
			int offset = count * 2;
			in.read(mapData, 0, offset);
			for (int i = 0; i < count; i++)
			{
				byte length = (byte) in.read();
				mapData[offset] = length;
				in.read(mapData, offset + 1, length * 3);
				offset += length * 3 + 1;
			}
			for (int i = 0; i < count; i++)
			{
				int base = mapData[i * 2] << 8 | mapData[i * 2 + 1] & 0xff;
				byte length = mapData[base++];
				for (int j = 0; j < length; j++)
				{
					mapData[base + j * 3] = (byte) (mapData[base + j * 3] * 6 / 8);
					mapData[base + j * 3 + 1] = (byte) (mapData[base + j * 3 + 1] * 6 / 8);
				}
			}
			// The same stream then holds the 2048 tileIndex bytes and 2624 big-endian tileData
			// shorts.
			in.read(tileIndex);
			DataInputStream data = new DataInputStream(in);
			for (int i = 0; i < 2624; i++)
			{
				tileData[i] = data.readShort();
			}
			data.close();
			in.close();
		}
		catch (IOException e)
		{
		}
	}

	private void loadRoutes()
	{
		try
		{
			InputStream in = Game.class.getResourceAsStream(
					"/mini/Resources/mini_traz.bin");
			DataInputStream data = new DataInputStream(in);
			// Format: a tile count, a 16-bit offset per tile, then a 16-bit length and the record
			// bytes. Every record and entry position is then scaled to 6/8.
			byte tileCount = data.readByte();
			routeIndex = new short[tileCount];
			for (int i = 0; i < tileCount; i++)
			{
				routeIndex[i] = data.readShort();
			}
			short recordLength = data.readShort();
			mapRecords = new byte[recordLength];
			for (int i = 0; i < recordLength; i++)
			{
				mapRecords[i] = data.readByte();
			}
			for (int i = 0; i < tileCount; i++)
			{
				int offset = routeIndex[i];
				byte count = mapRecords[offset++];
				for (int j = 0; j < count; j++)
				{
					scaleRecord(offset + j * 7);
				}
				short base = routeIndex[i];
				int entry = base + (mapRecords[base] * 7 + 1);
				byte exits = mapRecords[entry++];
				for (int j = 0; j < exits; j++)
				{
					scaleRecord(entry);
					entry += (mapRecords[entry + 4] & 0x1f) * 2 + 5;
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	private void updateCamera()
	{
		setCamera((short) userCar.angle);
		// obtiene los valores de la camara desplazada
		camDeltaX = camX - lastCamX;
		camDeltaY = camY - lastCamY;
		// limitar la velocidad de scroll
		if (camDeltaX < 0)
		{
			// Scrolling is limited to 12 pixels across and 9 down per tick: a jump of 30 to the
			// right takes three ticks, of 12, 12 and 6.
			if (-camDeltaX > 12)
				camDeltaX = -12;
		}
		else if (camDeltaX > 12)
			camDeltaX = 12;
		if (camDeltaY < 0)
		{
			if (-camDeltaY > 9)
				camDeltaY = -9;
		}
		else if (camDeltaY > 9)
			camDeltaY = 9;
		lastCamX += camDeltaX;
		camX = lastCamX;
		lastCamY += camDeltaY;
		camY = lastCamY;
		// Counts the 384 by 192 tiles the view spans: camX 380 gives 458 / 384 - 380 / 384 + 1 =
		// 2.
		visibleCols = (camX + 78) / 384 - camX / 384 + 1;
		visibleRows = (camY + 66) / 192 - camY / 192 + 1;
	}

	private void stepChaser()
	{
		// Runs chaserCar only while it is loaded. It is released after 10 spin ticks, or once it
		// is a whole tile from the camera; division truncates, so anything within 384 by 192
		// pixels still counts.
		if (chaserCar.loaded == 0)
			return;
		brakeRequested = 0;
		maxSpeedBonus = 0;
		minSpeedDrop = 0;
		if (chaserCar.spinTimer != -1)
		{
			chaserCar.spinTimer++;
			if (chaserCar.spinTimer == 10)
			{
				chaserCar.release();
				return;
			}
		}
		// checar si el carro no sale del area visible
		int tilesX = ((chaserCar.posX >> 8) - camX) / 384;
		if (tilesX < 0)
			tilesX = -tilesX;
		int tilesY = ((chaserCar.posY >> 8) - camY) / 192;
		if (tilesY < 0)
			tilesY = -tilesY;
		if (tilesX > 0 || tilesY > 0)
		{
			chaserCar.release();
			return;
		}
		if (chaserCar.headingLock != -1)
		{
			chaserCar.headingLock++;
			chaserCar.pressBrake();
			brakeRequested = 1;
			if (chaserCar.headingLock == 22)
			{
				chaserCar.headingLock = -1;
				// After 22 locked ticks, chaserCar resumes one step short of its target angle,
				// wrapped into 0 to 191.
				chaserCar.angle = chaserCar.targetAngle - 1;
				if (chaserCar.angle < 0)
					chaserCar.angle += 192;
			}
		}
		else if (userCar.sparksActive != 0 && frontSignal < 0
				&& frontSignalAbs < CAR_DIMENSIONS[1] << 3)
		{
			// A lock starts when userCar is signalling and chaserCar is behind it within 8
			// lengths.
			chaserCar.headingLock = 0;
		}

		// Order matters: sensors before the chase logic, advance before collisions, and
		// scheduleAction after checkChaserHits so hitFlags are current.
		updateSensors();
		updateOpponent();
		byte advanced = chaserCar.advance();
		resolveCollision();
		checkChaserHits();
		scheduleAction(advanced);
		applyPendingAction();
		chaserCar.updateTiles();
		steerToTargetSide();
		chaserCar.step();

		// Tag 2 marks chaserCar in the draw queue.
		drawQueue[drawCount * 2] = (short) ((chaserCar.posY >> 8) - camY);
		drawQueue[drawCount * 2 + 1] = 2;
		drawCount++;
		// The brake stays on only if something requested it this tick.
		if (brakeRequested == 0)
			chaserCar.braking = 0;
	}

	/**
	 * Lists the decor for every 48-pixel cell under the view. The cell's tileIndex entry gives a
	 * mapData list, mirrored blocks flip x to 47 - x, and items within 12 pixels of the view go
	 * into splitTable.
	 */
	private static void buildTiles()
	{
		objCount = 0;
		int columns = (camX + 78) / 48 - camX / 48 + 1;
		int rows = (camY + 66) / 48 - camY / 48 + 1;
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < columns; c++)
			{
				int valueX = camX + c * 48;
				int valueY = camY + r * 48;
				int tileCoordX = valueY % 5760 / 192 * 15 + valueX % 5760 / 384;
				int tileCoordY = valueY % 5760 % 192 / 48 * 8 + valueX % 5760
						% 384 / 48;
				int baseRoadOffsetX = valueX / 48 * 48;
				int baseRoadOffsetY = valueY / 48 * 48;
				byte tileIdx = tileIndex[((mapTiles[tileCoordX] & 0x7f) * 4 * 8 + tileCoordY) * 2 + 1];
				if (tileIdx != -1)
				{
					byte orientation = tileIndex[((mapTiles[tileCoordX] & 0x7f) * 4 * 8 + tileCoordY) * 2];
					int baseIndex = mapData[tileIdx * 2] << 8
							| mapData[tileIdx * 2 + 1] & 0xff;
					byte length = mapData[baseIndex++];
					for (int j = 0; j < length; j++)
					{
						int x;
						if (orientation < 0)
						{
							x = 47 - mapData[baseIndex + j * 3]
									+ (baseRoadOffsetX - camX);
						}
						else
						{
							x = mapData[baseIndex + j * 3]
									+ (baseRoadOffsetX - camX);
						}
						int y = mapData[baseIndex + (j * 3 + 1)]
								+ (baseRoadOffsetY - camY);
						if (x + 12 >= 0 && x - 12 <= 78 && y + 12 >= 0
								&& y - 12 <= 66)
						{
							splitTable[objCount * 3] = (short) x;
							splitTable[objCount * 3 + 1] = (short) y;
							splitTable[objCount * 3 + 2] = (short) mapData[baseIndex
									+ (j * 3 + 2)];
							objCount++;
						}
					}
				}
			}
		}
	}

	/**
	 * For each visible tile, copies active objects on that tile that lie within 18 pixels of the
	 * view into visibleObjs, up to 10. An active object on another tile is freed when it is more
	 * than 2 tiles away in both directions.
	 */
	private static void buildNearbyObjects()
	{
		visibleObjCount = 0;
		for (int m = 0; m < visibleRows; m++)
		{
			for (int k = 0; k < visibleCols; k++)
			{
				int valueX = camX + k * 384;
				int valueY = camY + m * 192;
				int tileCoordX = valueX / 384;
				int tileCoordY = valueY / 192;
				for (int i = 0; i < 25 && visibleObjCount < 10; i++)
				{
					if ((objectTable[i * 5 + 4] >> 15 & 1) != 0)
					{
						if (objectTable[i * 5 + 2] == tileCoordX
								&& objectTable[i * 5 + 3] == tileCoordY)
						{
							int objX = tileCoordX * 384 + objectTable[i * 5];
							int objY = tileCoordY * 192 + objectTable[i * 5 + 1];
							if (objX - camX + 18 >= 0 && objX - camX - 18 <= 78
									&& objY - camY + 18 >= 0
									&& objY - camY - 18 <= 66)
							{
								visibleObjs[visibleObjCount * 3] = objX;
								visibleObjs[visibleObjCount * 3 + 1] = objY;
								visibleObjs[visibleObjCount * 3 + 2] = i * 5 + 4;
								visibleObjCount++;
							}
						}
						else
						{
							// desactivar si los objetos estan muy lejos
							int dx = objectTable[i * 5 + 2] - tileCoordX;
							if (dx < 0)
								dx = -dx;
							int dy = objectTable[i * 5 + 3] - tileCoordY;
							if (dy < 0)
								dy = -dy;
							if (dx > 2 && dy > 2)
								objectTable[i * 5 + 4] = 0;
						}
					}
				}
			}
		}
	}

	private byte updatePlayerInput()
	{
		// Moves userCar, returning 1 on reaching the goal entry. Each new entry is pushed onto
		// recentPositions and the oldest of the 8 is dropped.
		int result = 0;
		if (crashTimer == -1)
		{
			byte advanced = userCar.advance();
			if (advanced != 0)
			{
				// checar si llego a la meta
				if (userCar.current[7] == goalTileX
						&& userCar.current[8] == goalTileY
						&& userCar.current[0] == goalEntry)
				{
					result = 1;
				}
				// Actualizar el cursor de las posiciones anteriores
				for (int i = 6; i >= 0; i--)
				{
					recentPositions[(i + 1) * 3] = recentPositions[i * 3];
					recentPositions[(i + 1) * 3 + 1] = recentPositions[i * 3 + 1];
					recentPositions[(i + 1) * 3 + 2] = recentPositions[i * 3 + 2];
				}
				recentPositions[0] = userCar.current[7];
				recentPositions[1] = userCar.current[8];
				recentPositions[2] = userCar.current[0];
			}
			// A result of 2 from advance also rolls for new cars at this entry, on side
			// targetAngle / 16.
			if (advanced == 2)
			{
				spawnCars(userCar.current[0],
						(byte) (userCar.targetAngle / 16));
			}
			userCar.updateTiles();
			userCar.step();
		}
		drawQueue[drawCount * 2] = (short) ((userCar.posY >> 8) - camY);
		if (userCar.state == 6)
		{
			// During a jump (state 6), the sort key moves down by half the altitude, rounded up,
			// in whole pixels.
			drawQueue[drawCount * 2] += userCar.altitude
					- (userCar.altitude >> 1) >> 8;
		}
		drawQueue[drawCount * 2 + 1] = 0;
		drawCount++;
		return (byte) result;
	}

	/**
	 * Chooses the arrow frame and tint toward the goal. The quadrant of the offset sets a start
	 * angle of 48 * quadrant + 24, and five angles 12 apart are tried. The angle with the smallest
	 * absolute dot product with the offset selects ARROW_FRAMES[quadrant * 4 + h], clamped to
	 * 0-16. Example: x 100, y -50 is quadrant 1, which tries angles 72 to 120.
	 */
	private void updateGoalArrow()
	{
		int x = goalX - userCar.posX >> 8;
		int y = goalY - userCar.posY >> 7;
		arrowFlip = 0;
		if (x < 0)
		{
			arrowFlip = DirectGraphics.FLIP_HORIZONTAL;
		}
		int cuadrant = 0;
		if (x >= 0 && y < 0)
			cuadrant = 1;
		else if (x < 0 && y >= 0)
			cuadrant = 3;
		else if (x < 0 && y < 0)
			cuadrant = 2;
		int playAngle = cuadrant * 48 + 24;
		int min = Integer.MAX_VALUE;
		for (int h = 0; h < 5; h++)
		{
			int radianAngle = (x * (trig[(playAngle << 1) + 1] >> 2) >> 12)
					+ (y * (trig[playAngle << 1] >> 2) >> 12);
			if (radianAngle < 0)
				radianAngle = -radianAngle;
			if (radianAngle < min)
			{
				min = radianAngle;
				int frame = cuadrant * 4 + h;
				if (frame < 0)
					frame = 0;
				if (frame > 16)
					frame = 16;
				arrowFrame = ARROW_FRAMES[frame];
			}
			if ((playAngle += 12) >= 192)
			{
				playAngle -= 192;
			}
		}
		tintGoalArrow(x, y);
	}

	/**
	 * Sets chaserCar's state to 4 or 5 to move it toward targetSide. When it is already on that
	 * side, a chaserCar.targetSide above 12 or below 6 steers it back into the range 6 to 12.
	 * States 1-3 and a bumped car are left alone.
	 */
	private static void steerToTargetSide()
	{
		if (chaserCar.state == 2 || chaserCar.state == 1
				|| chaserCar.state == 3 || chaserCar.bumped != 0)
			return;
		chaserCar.state = 0;
		if (chaserCar.side == -1)
			return;
		if (chaserCar.idle != 0 || chaserCar.bumped != 0)
			return;
		if (targetSide != chaserCar.side)
		{
			if (targetSide == 1)
			{
				chaserCar.state = 4;
			}
			else if (targetSide == 0)
			{
				chaserCar.state = 5;
			}
		}
		else if (targetSide == 0)
		{
			if (chaserCar.targetSide > 12)
			{
				chaserCar.state = 4;
			}
			else if (chaserCar.targetSide < 6)
			{
				chaserCar.state = 5;
			}
		}
		else if (targetSide == 1)
		{
			if (chaserCar.targetSide > 12)
			{
				chaserCar.state = 5;
			}
			else if (chaserCar.targetSide < 6)
			{
				chaserCar.state = 4;
			}
		}
	}

	/**
	 * Each active traffic car counts its dir timer up to 10 and is reset when it gets there. A car
	 * more than a whole tile away from the camera is also reset. The rest move and are queued with
	 * tag k << 3 | 1.
	 */
	private void updateAiCars()
	{
		for (int k = 0; k < 3; k++)
		{
			if (aiCars[k].state == 0)
				continue;
			if (aiCars[k].dir != -1)
			{
				aiCars[k].dir++;
				if (aiCars[k].dir == 10)
				{
					aiCars[k].reset();
					continue;
				}
			}
			int tilesX = ((aiCars[k].posX >> 8) - camX) / 384;
			if (tilesX < 0)
				tilesX = -tilesX;
			int tilesY = ((aiCars[k].posY >> 8) - camY) / 192;
			if (tilesY < 0)
				tilesY = -tilesY;
			if (tilesX <= 0 && tilesY <= 0)
			{
				aiCars[k].move();
				// A blocked car goes back to its previous position and is marked as stopped.
				if (isRouteBlocked(k) != 0)
				{
					aiCars[k].restorePosition();
					aiCars[k].stopped = 1;
				}
				drawQueue[drawCount * 2] = (short) ((aiCars[k].posY >> 8) - camY);
				drawQueue[drawCount * 2 + 1] = (short) (k << 3 | 1);
				drawCount++;
			}
			else
			{
				aiCars[k].reset();
			}
		}
	}

	/**
	 * Only forwards to render, which is synchronized like tick.
	 */
	protected final void paint(Graphics g)
	{
		render(g);
	}

	/**
	 * Draws the map view and keeps a copy in frameBuf. A full redraw paints 14 by 12 squares of 6
	 * pixels, enough to cover 78 by 66 plus the sub-square offset. Otherwise the last frame is
	 * drawn shifted by the camera move, and only the strips it exposed are painted.
	 */
	private void drawWorld(Graphics g)
	{
		wrappedX = camX % 5760;
		wrappedY = camY % 5760;
		short mapOffsetX = (short) (wrappedX / 6 * 6);
		short mapOffsetY = (short) (wrappedY / 6 * 6);
		subTileX = (byte) (wrappedX % 6);
		subTileY = (byte) (wrappedY % 6);
		if (needsFullRedraw)
		{
			g.setClip(0, 0, 78, 66);
			drawTileRows(mapOffsetX, mapOffsetY, 14, 12, -subTileX, -subTileY, g);
			g.setClip(0, 0, screenWidth, screenHeight);
			directGfx.getPixels(frameBuf, 0, 78, 0, 0, 78, 66,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
			needsFullRedraw = false;
		}
		else
		{
			g.setClip(0, 0, 78, 66);
			// reutilizar el cuadro anterior desplazado
			directGfx.drawPixels(frameBuf, false, 0, 78, 0 - camDeltaX,
					0 - camDeltaY, 78, 66, 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);

			int tileX = camX / 6;
			byte shiftX = (byte) (tileX - tileCamX);
			if (tileX != tileCamX)
				tileCamX = tileX;

			int tileY = camY / 6;
			byte shiftY = (byte) (tileY - tileCamY);
			if (tileY != tileCamY)
				tileCamY = tileY;

			int rowShift = shiftX * 6;
			if (rowShift < 0)
				rowShift = -rowShift;
			if (camDeltaX < 0)
			{
				// Moving left repaints 1 - shiftX columns at the left edge; moving right repaints
				// shiftX + 1 columns at the right edge.
				drawTileColumns(mapOffsetX, mapOffsetY, 1 - shiftX, 12, -subTileX,
						-subTileY, g);
			}
			else if (camDeltaX > 0)
			{
				rowShift = 0;
				drawTileColumns(mapOffsetX + 78 - shiftX * 6, mapOffsetY,
						shiftX + 1, 12, 78 - (shiftX * 6 + subTileX),
						-subTileY, g);
			}
			// Rows are repainted at the top or bottom. When the left strip was painted, rowShift
			// skips the columns it already covered.
			if (camDeltaY < 0)
			{
				drawTileRows(mapOffsetX + rowShift, mapOffsetY, 14 - shiftX,
						1 - shiftY, rowShift - subTileX, -subTileY, g);
			}
			else if (camDeltaY > 0)
			{
				drawTileRows(mapOffsetX + rowShift, mapOffsetY + 66
						- (shiftY + 1) * 6, 14 - shiftX, shiftY + 2,
						rowShift - subTileX, 66 - ((shiftY + 1) * 6 + subTileY),
						g);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			directGfx.getPixels(frameBuf, 0, 78, 0, 0, 78, 66,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		// The deltas are cleared, so a repaint without a new update does not shift the frame
		// again.
		camDeltaX = 0;
		camDeltaY = 0;
	}

	/**
	 * Fuel-out crash drawing. Frames 24 and 25 show for the first 8 ticks, with 25 from tick 4.
	 * Frame 26 is thrown from both ends of userCar, sideways by crashTimer * 450 >> 8 and up by
	 * crashTimer * (2250 - 225 * crashTimer) >> 8, which peaks at tick 5 with 21 pixels.
	 */
	private void drawExplosion()
	{
		if (crashTimer >= 0)
		{
			int x = (userCar.posX >> 8) - camX + 0;
			int y = (userCar.posY >> 8) - camY + 0 - 5;

			int index = 0;
			if (crashTimer > 3)
				index = 1;

			if (crashTimer < 8)
			{
				short w = UI_SIZES[index + 24 << 1];
				short h = UI_SIZES[(index + 24 << 1) + 1];
				int halfH = h >> 1;
				uiSprites.unpackFrame(spriteBuf, (short) (byte) (index + 24));
				directGfx.drawPixels(spriteBuf, true, 0, w, x - (w >> 1), y
						- halfH, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}

			int nitroOffset = crashTimer * 450 >> 8;
			int nitroVilOffset = crashTimer * (2250 - crashTimer * 225) >> 8;
			int rotation = 0;
			if (frameCounter % 2 == 0)
				rotation = DirectGraphics.FLIP_HORIZONTAL;

			uiSprites.unpackFrame(spriteBuf, (short) 26);
			x = (userCar.posX + userCar.extentX >> 8) - camX + 0;
			y = (userCar.posY + userCar.extentY >> 8) - camY + 0;
			directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[52], x
					+ nitroOffset - (UI_SIZES[52] >> 1), y - nitroVilOffset,
					UI_SIZES[52], UI_SIZES[53], rotation,
					DirectGraphics.TYPE_USHORT_4444_ARGB);

			x = (userCar.posX - userCar.extentX >> 8) - camX + 0;
			y = (userCar.posY - userCar.extentY >> 8) - camY + 0;
			directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[52], x
					- nitroOffset - (UI_SIZES[52] >> 1), y - nitroVilOffset,
					UI_SIZES[52], UI_SIZES[53], rotation,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
			crashTimer++;
		}
	}

	// dibuja los mosaicos del background por columnas
	private static void drawTileColumns(int startX, int startY, int columns,
			int rows, int screenX, int screenY, Graphics g)
	{
		// Bits 8-15 of each square give the image index and bits 5-7 the tileTransforms code.
		// Mirrored blocks read the column from the other side and use the paired code cc ^ 1.
		for (int c = 0; c < columns; c++)
		{
			// Coordinates wrap at 5760; then the tile, 48-pixel cell and 6-pixel column are found
			// the same way as in terrainAt.
			int x = (startX + c * 6) % 5760;
			int xpos = screenX + c * 6 + 0;
			int tileX = x / 384;
			int cellX = x % 384 / 48;
			int pixelX = x % 48 / 6;

			for (int r = 0; r < rows; r++)
			{
				int y = (startY + r * 6) % 5760;
				int ypos = screenY + r * 6 + 0;
				byte orientation = tileIndex[((mapTiles[tileX + y / 192 * 15] & 0x7f)
						* 4 * 8 + (cellX + y % 192 / 48 * 8)) * 2];
				short cell;
				byte cc;
				if (orientation < 0)
				{
					cell = (short) (tileData[(byte) (orientation & 0x7f) * 8 * 8
							+ y % 48 / 6 * 8 + 8 - 1 - pixelX] >> 5);
					cc = (byte) (cell & 7 ^ 1);
				}
				else
				{
					cell = (short) (tileData[orientation * 8 * 8 + y % 48 / 6
							* 8 + pixelX] >> 5);
					cc = (byte) (cell & 7);
				}
				short tileNum = (short) (cell >> 3 & 0xff);
				if (tileTransforms[cc] == 0)
				{
					g.drawImage(charSprites.images[tileNum], xpos, ypos, 0);
				}
				else
				{
					directGfx.drawImage(charSprites.images[tileNum], xpos, ypos,
							0, tileTransforms[cc]);
				}
			}
		}
	}

	// dibuja los mosaicos del background por filas
	private static void drawTileRows(int startX, int startY, int columns,
			int rows, int screenX, int screenY, Graphics g)
	{
		// Same decoding as drawTileColumns, walked row by row.
		for (int r = 0; r < rows; r++)
		{
			int y = (startY + r * 6) % 5760;
			int ypos = screenY + r * 6 + 0;
			int rowBase = y / 192 * 15;
			int cellY = y % 192 / 48 * 8;
			// pixelY is already a row offset (row times 8) into the block's 64 squares.
			int pixelY = y % 48 / 6 * 8;
			for (int c = 0; c < columns; c++)
			{
				int x = (startX + c * 6) % 5760;
				int xpos = screenX + c * 6 + 0;
				byte orientation = tileIndex[((mapTiles[rowBase + x / 384] & 0x7f)
						* 4 * 8 + (cellY + x % 384 / 48)) * 2];
				short cell;
				byte cc;
				if (orientation < 0)
				{
					cell = (short) (tileData[(byte) (orientation & 0x7f) * 8 * 8
							+ pixelY + 8 - 1 - x % 48 / 6] >> 5);
					cc = (byte) (cell & 7 ^ 1);
				}
				else
				{
					cell = (short) (tileData[orientation * 8 * 8 + pixelY + x
							% 48 / 6] >> 5);
					cc = (byte) (cell & 7);
				}
				short tileNum = (short) (cell >> 3 & 0xff);
				if (tileTransforms[cc] == 0)
				{
					g.drawImage(charSprites.images[tileNum], xpos, ypos, 0);
				}
				else
				{
					directGfx.drawImage(charSprites.images[tileNum], xpos, ypos,
							0, tileTransforms[cc]);
				}
			}
		}
	}

	/**
	 * Draws lines mExtra to mExtra + length - 1 of menuLabels, 10 pixels apart from yPlay. While
	 * sliding, each line lags 20 pixels behind its neighbour toward the centre. A null label is
	 * read from section 2, and the label -i- draws an icon instead of text.
	 */
	private void drawMenuList(Graphics g, int yPlay, int mExtra, int length)
	{
		// Fondo de la pantalla
		g.setColor(0xAAAAAA); // gris
		g.fillRect(0, screenOffsetY, screenWidth, screenOffsetY + screenHeight);
		g.setColor(0x0);
		g.fillRect(0, 51, screenWidth, screenHeight - 51);

		g.setColor(0x550033);
		g.fillRect(0, screenOffsetY, screenWidth, 12);

		if (title != null)
		{
			g.setColor(0xFFBB00); // amarillo
			g.drawString(title, screenWidth / 2, screenOffsetY + 2, 17);
		}

		if (screenOffsetY == 0)
		{
			int end = Math.min(itemCount, mExtra + length);
			for (int i = mExtra; i < end; i++)
			{
				int ix = slideX;
				if (slideX > screenWidth / 2)
				{
					ix = Math.max(slideX + (i - end) * 20, screenWidth / 2);
				}
				else if (slideX < screenWidth / 2)
				{
					ix = Math.min(slideX + (i - mExtra) * 20, screenWidth / 2);
				}

				if (menuLabels[i] == null)
					menuLabels[i] = readText(textPath, (byte) i, (byte) 2);

				// With no title, the first line of the page becomes the header.
				if (i == mExtra && title == null)
				{
					g.setColor(0xFFBB00); // el texto de arriba se dibuja
											// siempre
					g.drawString(menuLabels[mExtra], screenWidth / 2,
							screenOffsetY + 2, 17);
				}
				else
				{
					g.setColor(0x0);
					if (menuLabels[i].compareTo("-i-") == 0)
					{
						uiSprites.unpackFrame(spriteBuf,
								(short) (byte) (pageIndex - 3 + 29));
						directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[58], ix
								- (UI_SIZES[58] >> 1), yPlay + (i - 1 - mExtra)
								* 10, UI_SIZES[58], UI_SIZES[59], 0,
								DirectGraphics.TYPE_USHORT_4444_ARGB);
					}
					else
					{
						g.drawString(menuLabels[i], ix, yPlay
								+ (i - 1 - mExtra) * 10, 17);
					}
				}
			}
		}
	}

	/**
	 * A page's first line is the total line count of all earlier pages. The ^ and v marks show
	 * when a previous or a next page exists.
	 */
	private void drawHelp(Graphics g)
	{
		int mExtra = 0;
		for (int i = 0; i < pageIndex; i++)
		{
			mExtra += HELP_PAGE_LINES[i];
		}
		drawMenuList(g, 12, mExtra, HELP_PAGE_LINES[pageIndex]);
		drawMenuChrome(g);
		g.setColor(0xFFBB00);
		if (pageIndex > 0)
		{
			g.drawString("^", screenWidth / 2 - 1, 52, 17);
		}
		if (pageIndex < 9)
		{
			g.drawString("v", screenWidth / 2, 56, 17);
		}
	}

	/**
	 * Hit effect drawn above userCar: frame 12 for ticks 0-1, frame 13 until tick 5, then nothing
	 * until the counter resets after tick 15. A crash cancels it.
	 */
	private static void drawEffect()
	{
		if (crashTimer != -1)
		{
			effectTimer = -1;
			return;
		}
		if (effectTimer >= 0)
		{
			int dx = (userCar.posX >> 8) - camX + 0;
			int dy = (userCar.posY >> 8) - camY + 0 - 15;

			int effectVersion = 0;
			if (effectTimer > 1)
				effectVersion = 1;

			if (effectTimer < 6)
			{
				short w = UI_SIZES[effectVersion + 12 << 1];
				short h = UI_SIZES[(effectVersion + 12 << 1) + 1];
				uiSprites.unpackFrame(spriteBuf, (short) (byte) (effectVersion + 12));
				directGfx.drawPixels(spriteBuf, true, 0, w, dx - (w >> 1), dy
						- (h >> 1), w, h, 0,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			effectTimer++;
			if (effectTimer > 15)
				effectTimer = -1;
		}
	}

	/**
	 * Draws the decor of one layer (code bit 6), with images 0-5 centred on their point; higher
	 * image codes are skipped.
	 */
	private static void drawObjects(Graphics g, byte layer)
	{
		for (int i = 0; i < objCount; i++)
		{
			if ((splitTable[i * 3 + 2] >> 6 & 1) != layer)
				continue;
			short off = (short) (splitTable[i * 3 + 2] & 0x3f);
			if (off > 5)
				continue;
			g.drawImage(hudSprites.images[off], splitTable[i * 3]
					- (DECOR_SIZES[off * 2] >> 1) + 0, splitTable[i * 3 + 1]
					- (DECOR_SIZES[off * 2 + 1] >> 1) + 0, 0);
		}
	}

	/**
	 * The paint order gives depth: HUD, map, lower decor, cars, pickups, start and goal markers,
	 * upper decor, then effects and overlays, all clipped to the 78 by 66 view.
	 */
	private void drawFrame(Graphics graphics)
	{
		drawHud(graphics);
		drawWorld(graphics);
		graphics.setClip(0, 0, 78, 66);

		drawObjects(graphics, (byte) 0);
		drawSprites(graphics);
		drawPickups();
		drawMarker((byte) 27);
		drawMarker((byte) 28);
		drawObjects(graphics, (byte) 1);
		drawEffect();
		drawExplosion();
		drawNitroLabel(graphics);
		drawArrow();
		drawMessage(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x0);
		graphics.drawLine(78, 0, 78, 65);
	}

	/**
	 * The end screen raises its curtain 16 pixels per frame. Two car images then move inward 8
	 * pixels per slot under a shadowed title, and the bottom line stays until scrollDone is set.
	 */
	private void drawEndScreen(Graphics graphics)
	{
		screenOffsetY -= 16;
		if (screenOffsetY < 0)
			screenOffsetY = 0;
		drawCurtain(graphics, (byte) 4);
		if (screenOffsetY == 0)
		{
			if (selectedSlot >= 0)
			{
				carSprites.unpackFrame(spriteBuf, (short) 0);
				directGfx.drawPixels(spriteBuf, true, 0, CAR_SIZES[0],
						(selectedSlot << 3) - CAR_SIZES[0], 20, CAR_SIZES[0],
						CAR_SIZES[1], DirectGraphics.FLIP_HORIZONTAL,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
				directGfx.drawPixels(spriteBuf, true, 0, CAR_SIZES[0],
						screenWidth - (selectedSlot << 3), 20, CAR_SIZES[0],
						CAR_SIZES[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				graphics.setColor(0);
				graphics.drawString("THE END", screenWidth >> 1, 16, 17);
				graphics.setColor(255, 187, 0);
				graphics.drawString("THE END", (screenWidth >> 1) - 1, 15, 17);
			}
			// abajo
			if (scrollDone == 0)
			{
				graphics.setColor(0x550033);
				graphics.fillRect(0, 52, screenWidth, screenHeight - 51);
				graphics.setColor(255, 187, 0);
				graphics.drawString(readText(textPath, (byte) 10, (byte) 0),
						screenWidth >> 1, 54, 17);
			}
		}
		if (screenOffsetY == 0)
			scrollDone = 1;
	}

	/**
	 * Each visible pickup gets a shadow and its icon, frame type + 29, raised by
	 * MARKER_OFFSETS[24] and MARKER_OFFSETS[25].
	 */
	private static void drawPickups()
	{
		for (int i = 0; i < visibleObjCount; i++)
		{
			int x = visibleObjs[i * 3] - camX + 0;
			int y = visibleObjs[i * 3 + 1] - camY + 0;
			shadowSprites.unpackFrame(spriteBuf, (short) 4);
			directGfx.drawPixels(spriteBuf, true, 0, SHADOW_SIZES[8], x
					- (SHADOW_SIZES[8] >> 1), y - (SHADOW_SIZES[9] >> 1),
					SHADOW_SIZES[8], SHADOW_SIZES[9], 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);

			int objType = objectTable[visibleObjs[i * 3 + 2]] & 0xf;
			int iconX = x - ((UI_SIZES[58] >> 1) + MARKER_OFFSETS[24]);
			int iconY = y - ((UI_SIZES[59] >> 1) + MARKER_OFFSETS[25]);
			uiSprites.unpackFrame(spriteBuf, (short) (byte) (objType + 29));
			directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[58], iconX, iconY,
					UI_SIZES[58], UI_SIZES[59], 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	/**
	 * Streams the 108-row splash image from resources one row at a time; drawImageStream decodes
	 * each row separately, so the whole image is never built.
	 */
	private void showSplash()
	{
		InputStream is = this.getClass().getResourceAsStream(
				"/mini/Resources/MINI_scr.bin");
		drawImageStream((short) screenWidth, (short) 108, is, (byte) 31,
				(short) 0, (short) 0, (byte) 3, false);
		try
		{
			is.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Title: a 4 by 4 grid of image 2, each rotated a further 90 degrees per column and 180 on odd
	 * rows, all turning with frameCounter. Stripes cover every other line. Images 0 and 1 jitter
	 * by a few pixels and vanish on random frames.
	 */
	private void drawTitle(Graphics g)
	{
		int angle = frameCounter % 4 * 90;
		int period = randomBelow(15) + 1;
		int ox = frameCounter % period * 2 / period;
		for (int y = 0, dy = 0; y < 4; y++, dy += menuSprites.dims[5])
		{
			int angle2 = angle + y % 2 * 180;
			if (angle2 >= 360)
				angle2 = 0;
			for (int x = 0, dx = 0; x < 4; x++, dx += menuSprites.dims[4])
			{
				directGfx.drawImage(menuSprites.images[2], dx, dy, 0, angle2);
				angle2 += 90;
				if (angle2 >= 360)
					angle2 = 0;
			}
		}

		g.setColor(0x99AA00);
		for (int y = 0; y < screenHeight / 2; y++)
		{
			g.fillRect(0, y * 2, screenWidth, 1);
		}

		// las imagenes parpadean al azar
		if (frameCounter % (30 + randomBelow(5)) != 0)
		{
			directGfx.drawImage(menuSprites.images[0], 0 + randomBelow(4) * ox,
					20 + randomBelow(3) * ox, 0, 0);
		}
		if (frameCounter % (20 + randomBelow(6)) != 0)
		{
			directGfx.drawImage(menuSprites.images[1], 20 + randomBelow(2) * ox,
					44 + randomBelow(1) * ox, 0, 0);
		}
	}

	/**
	 * Menu bar. On the menu's first frame the splash is drawn. Then the carousel is drawn: the
	 * current label centred in yellow, its neighbours anchored at its edges, and during a slide
	 * the label beyond them as well. The soft-key buttons follow menuMove.
	 */
	private void drawMenuChrome(Graphics g)
	{
		if (frameCounter == 1 && screen == 1)
		{
			showSplash();
		}
		if (frameCounter >= 1)
		{
			g.setColor(0x550033);
			g.fillRect(0, 51, screenWidth, screenHeight - 51);
			if (menuLabels != null && screen != 7 && screen != 3
					&& screen != 14 && screen != 13)
			{
				g.setColor(0x997700);
				byte maxp = MENU_PAGE_ITEMS[menuPage];
				// curWidth is half the current label's width, so the neighbours touch its edges.
				int curWidth = font.stringWidth(menuLabels[menuCursor]) / 2;
				int next = (menuCursor + 1) % maxp;
				int prev = (menuCursor + maxp - 1) % maxp;
				byte current = menuCursor;
				if (animPhase == 1)
				{
					int prevPrev = (menuCursor + maxp - 2) % maxp;
					int offset = curWidth + font.stringWidth(menuLabels[prev]);
					g.drawString(menuLabels[prevPrev], titleX - offset, titleY,
							24);
				}
				else if (animPhase == 2)
				{
					int nextNext = (menuCursor + 2) % maxp;
					int offset = curWidth + font.stringWidth(menuLabels[next]);
					g.drawString(menuLabels[nextNext], titleX + offset, titleY,
							20);
				}
				g.drawString(menuLabels[next], titleX + curWidth, titleY, 20);
				g.drawString(menuLabels[prev], titleX - curWidth, titleY, 24);
				g.setColor(0xFFBB00);
				g.drawString(menuLabels[current], titleX, titleY, 17);
			}

			int left = 0;
			int right = 2;
			if (menuMove == 1)
			{
				left += 1;
			}
			else if (menuMove == 2)
			{
				right += 1;
			}

			if (showLeftArrow == 1)
			{
				g.drawImage(buttonSprites.images[left], 0, 51, 20);
			}
			if (showRightArrow == 1)
			{
				// On menu page 0 the right button uses image 4 or 5.
				if (screen == 1 && menuPage == 0)
					right += 2;
				g.drawImage(buttonSprites.images[right], screenWidth, 51, 24);
			}
		}
	}

	// dibuja una imagen leida linea por linea desde el stream
	private static void drawImageStream(short xSize, short ySizeRows,
			InputStream in, byte colorFormat, short x, short y, byte anchor,
			boolean trans)
	{
		// Decodes ySizeRows rows from the stream, each as a one-frame SpriteSheet of width xSize
		// into frameBuf, and draws them from the top down. frameBuf is created at screen width if
		// it is null.
		tempSize[0] = xSize;
		tempDepth[0] = colorFormat;
		tempFlag[0] = trans;

		if (frameBuf == null)
			frameBuf = new short[screenWidth];

		for (int i = 0; i < ySizeRows; i++)
		{
			tempSprite = new SpriteSheet(in, null, (short) 1, tempDepth,
					tempFlag, (byte) (8 | anchor), tempSize);
			SpriteSheet.decodePixels(tempSprite.frames[0], frameBuf,
					tempDepth[0], xSize, 0, 0, (byte) (8 | anchor));
			directGfx.drawPixels(frameBuf, trans, 0, xSize, x, i + y, xSize, 1,
					0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}

		tempSprite = null;
		System.gc();
	}

	/**
	 * The progress bar fills a quarter of LOADING_BAR[0] per finished stage, so loadStage 2 draws
	 * it half full.
	 */
	private void drawLoading(Graphics g)
	{
		if (frameCounter == 0)
		{
			showSplash();
		}
		g.setColor(0x550033);
		g.fillRect(0, 51, screenWidth, screenHeight - 51);
		g.setColor(0); // negro
		g.fillRect(0, 51, screenWidth, 1);

		// Dibujar texto de progreso
		int off = font.stringWidth(readText(textPath, (byte) 2, (byte) 0));
		g.setColor(0xFFBB00);
		g.drawString(readText(textPath, (byte) 2, (byte) 0), 1, 54, 20);
		// barra de progreso a la derecha del texto
		g.setColor(0);
		g.fillRect(off + 2, 57, LOADING_BAR[0] + 2, LOADING_BAR[1] + 2);
		g.setColor(0xFF0000);
		g.fillRect(off + 3, 58, LOADING_BAR[0] / 4 * (4 - loadStage),
				LOADING_BAR[1]);
	}

	/**
	 * The arrow is drawn at 32 plus its x offset and 2 plus its y offset; flipped frames negate
	 * the x offset.
	 */
	private static void drawArrow()
	{
		if (arrowFrame == -1)
			return;
		uiSprites.unpackFrame(spriteBuf, (short) arrowFrame);
		byte offX = ARROW_OFFSETS[arrowFrame << 1];
		if (arrowFlip != 0)
			offX = (byte) -offX;
		directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[0], 32 + offX,
				2 + ARROW_OFFSETS[(arrowFrame << 1) + 1], UI_SIZES[0],
				UI_SIZES[1], arrowFlip, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Draws the queue entries in sorted order. The tag's low bits choose the car and its higher
	 * bits the traffic index; userCar is hidden during a crash.
	 */
	private static void drawSprites(Graphics g)
	{
		for (int i = 0; i < drawCount; i++)
		{
			byte subtype = (byte) (drawQueue[i * 2 + 1] & 7);
			short indx = (short) (drawQueue[i * 2 + 1] >> 3);
			if (subtype == 0)
			{
				if (crashTimer == -1)
					userCar.render();
			}
			else if (subtype == 1)
			{
				aiCars[indx].draw();
			}
			else if (subtype == 2)
			{
				chaserCar.render();
			}
		}
	}

	/**
	 * Chooses what to draw by screen. The DirectGraphics wrapper is fetched again for each
	 * Graphics passed in.
	 */
	private synchronized void render(Graphics graphics)
	{
		graphics.setFont(font);
		// la clase DirectGraphics se encarga de manipular el dibujado por
		// pixeles
		directGfx = DirectUtils.getDirectGraphics(graphics);
		if (screen == 6)
		{
			drawTitle(graphics);
		}
		else if (screen == 2)
		{
			drawLoading(graphics);
		}
		else if (screen == 1)
		{
			drawMenuChrome(graphics);
		}
		else if (screen == 3)
		{
			drawLevelSelect(graphics);
		}
		else if (screen == 5)
		{
			drawEndScreen(graphics);
		}
		else if (screen == 7)
		{
			drawHelp(graphics);
		}
		else if (screen == 8)
		{
			drawOptions(graphics);
		}
		else if (screen == 4)
		{
			// While paused, the race frame is repainted only after a full-redraw request, and the
			// two-row pause menu is drawn over it.
			if (paused != 0)
			{
				if (fullRedraw == 1)
					drawFrame(graphics);

				if (paused != 0)
				{ // menu de pausa
					graphics.setColor(0); // color negro
					graphics.fillRect(0, 20, 78, 26);
					graphics.setColor(0xAAAAAA);
					graphics.fillRect(1, 21, 76, 24);

					// la opcion actual se pinta diferente
					if (difficulty == 1)
						graphics.setColor(0xFF3F7F);
					else
						graphics.setColor(0x5FF9FF);
					graphics.fillRect(1, 21 + menuIndex * 12, 76, 12);

					graphics.setColor(0x0); // negro
					graphics.drawString(readText(textPath, (byte) 0, (byte) 0),
							screenWidth / 2 - 6, 23, 17);
					graphics.drawString(readText(textPath, (byte) 1, (byte) 0),
							screenWidth / 2 - 6, 35, 17);
				}
			}
			else
			{
				drawFrame(graphics);
			}
		}
		else if (screen == 13 || screen == 14)
		{
			if (menuLabels != null)
			{
				drawMenuList(graphics, 23, 0, menuLabels.length);
			}
			drawMenuChrome(graphics);
		}
	}

	/**
	 * HUD to the right of the view, drawn incrementally: background and bars only on fullRedraw,
	 * each time digit only when it changes, and the fuel bar only when fuel changes.
	 */
	private void drawHud(Graphics graphics)
	{
		// Colores de fondo en base de la dificultad
		int bgColor = 0x156265;
		if (difficulty == 1)
		{
			bgColor = 0x654565;
		}

		graphics.setColor(bgColor);

		if (fullRedraw == 1)
		{
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			// Palette 0 is shifted by difficulty for one unpack and then restored.
			hudBarSprites.palettes[0] += difficulty;
			hudBarSprites.unpackFrame(spriteBuf, (short) 0);
			directGfx.drawPixels(spriteBuf, false, 0, HUD_SIZES[0], 78, 0,
					HUD_SIZES[0], HUD_SIZES[1], 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
			hudBarSprites.palettes[0] -= difficulty;
			hudBarSprites.unpackFrame(spriteBuf, (short) (1 + difficulty));
			directGfx.drawPixels(spriteBuf, true, 0,
					HUD_SIZES[1 + difficulty << 1], 79, 1,
					HUD_SIZES[1 + difficulty << 1],
					HUD_SIZES[(1 + difficulty << 1) + 1], 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);

			graphics.setColor(bgColor);
			// recuadro del objeto actual
			graphics.fillRect(80, 25, 14, 14);
			// recuadro del tiempo
			graphics.fillRect(80, 51, 14, 11);
		}
		// parpadeo del objeto actual del jugador
		if (flashTimer > 0 && frameCounter % 3 == 0 && pickupType != -1)
		{
			flashTimer--;
			graphics.fillRect(80, 25, 14, 14);

			if (flashTimer == 0 && boostTimer == 0)
			{
				pickupType = -1;
			}
			else if (flashTimer % 2 == 0)
			{
				uiSprites.unpackFrame(spriteBuf, (short) (byte) (pickupType + 29));
				directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[58], 81, 26,
						UI_SIZES[58], UI_SIZES[59], 0,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
		}
		if (pickupType != -1 && fullRedraw == 1)
		{
			uiSprites.unpackFrame(spriteBuf, (short) (byte) (pickupType + 29));
			directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[58], 81, 26,
					UI_SIZES[58], UI_SIZES[59], 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
		}

		// digitos del tiempo restante
		byte t1 = (byte) ((timeLeft >> 8) / 10);
		byte t2 = (byte) ((timeLeft >> 8) % 10);
		// Below 2560 (10 units), both digits blank out on every third frame.
		if (timeLeft < 2560 && frameCounter % 3 == 0)
		{
			t1 = -1;
			t2 = -1;
		}
		if (t1 != lastTens || fullRedraw == 1)
		{
			graphics.fillRect(82, 53, UI_SIZES[28], UI_SIZES[29]);
			if (t1 != -1)
			{
				uiSprites.unpackFrame(spriteBuf, (short) (byte) (t1 + 14));
				directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[28], 82, 53,
						UI_SIZES[28], UI_SIZES[29], 0,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			lastTens = t1;
		}
		if (t2 != lastUnits || fullRedraw == 1)
		{
			graphics.fillRect(88, 53, UI_SIZES[28], UI_SIZES[29]);
			if (t2 != -1)
			{
				uiSprites.unpackFrame(spriteBuf, (short) (byte) (t2 + 14));
				directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[28], 88, 53,
						UI_SIZES[28], UI_SIZES[29], 0,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
			lastUnits = t2;
		}

		if (userCar.fuel != lastFuel || fullRedraw == 1)
		{
			lastFuel = userCar.fuel;
			graphics.setColor(0); // lineas negras
			graphics.fillRect(79, 20, 16, 1);
			int color = 0x00FF00;
			if (userCar.fuel < 400)
				color = 0xFF0000;
			graphics.setColor(color);
			// 16 pixels stand for 1000 fuel, so fuel 500 fills 8.
			graphics.fillRect(79, 20, userCar.fuel * 16 / 1000, 1);
		}
		fullRedraw = 0;
	}

	/**
	 * Difficulty screen: once the curtain is up, two pieces slide in from the edges 8 pixels per
	 * slot, with frames chosen by difficulty.
	 */
	private void drawOptions(Graphics graphics)
	{
		drawCurtain(graphics, (byte) 8);
		if (screenOffsetY == 0 && selectedSlot >= 0)
		{
			short[] tCar = new short[SELECT_SIZES[2] * SELECT_SIZES[3]];
			int type = 0;
			if (difficulty == 0)
				type = 1;

			hudSprites.unpackFrame(tCar, (short) type);
			directGfx.drawPixels(tCar, true, 0, SELECT_SIZES[type << 1],
					(selectedSlot << 3) + 1 - 60, 7, SELECT_SIZES[type << 1],
					SELECT_SIZES[(type << 1) + 1], 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);

			hudSprites.unpackFrame(tCar, (short) (byte) (2 + type));
			directGfx.drawPixels(tCar, true, 0, SELECT_SIZES[2 + type << 1],
					124 - (selectedSlot << 3), 12, SELECT_SIZES[2 + type << 1],
					SELECT_SIZES[(2 + type << 1) + 1], 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);

			// dibujar flechas
			graphics.setColor(0x0);
			graphics.drawString("<<", 54, 30, 17);
			graphics.drawString(">>", 91, 30, 17);
		}

		drawMenuChrome(graphics);
		// abajo
		graphics.setColor(255, 187, 0);
		graphics.drawString(readText(textPath, (byte) 11, (byte) 0),
				screenWidth >> 1, 54, 17);
	}

	/**
	 * Level screen: the curtain rises 16 pixels per frame. Then the slot image slides in, extra >
	 * marks show slots past 4, and the level number and bomb count stay in the banner until
	 * scrollDone is set.
	 */
	private void drawLevelSelect(Graphics graphics)
	{
		screenOffsetY -= 16;
		if (screenOffsetY < 0)
			screenOffsetY = 0;
		drawCurtain(graphics, (byte) 8);
		int leftShift = 0;
		if (screenOffsetY == 0)
		{
			if (selectedSlot >= 0)
			{
				byte c = selectedSlot;
				if (c > 4)
					c = 4;
				uiSprites.unpackFrame(spriteBuf, (short) 27);
				directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[54], (c << 3)
						- UI_SIZES[54], 12, UI_SIZES[54], UI_SIZES[55] - 7, 0,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
				if (selectedSlot > 4)
				{
					// indicadores del desplazamiento restante hacia la derecha
					int c2 = selectedSlot - 4;
					String curOp = ">>";
					for (int i = 0; i < c2; i++)
					{
						curOp += ">";
					}
					graphics.setColor(0);
					graphics.drawString(curOp, 34, 16, 20);
					uiSprites.unpackFrame(spriteBuf, (short) 28);
					directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[56],
							screenWidth - (c2 << 3), 12, UI_SIZES[56],
							UI_SIZES[57] - 7, 0,
							DirectGraphics.TYPE_USHORT_4444_ARGB);
				}
			}

			graphics.setColor(0);
			graphics.drawString(readText(textPath, (byte) 17, (byte) 0),
					screenWidth >> 1, 31, 17);

			if (scrollDone == 0)
			{
				graphics.setColor(4, 2, 156);
				graphics.fillRect(0, screenOffsetY, screenWidth, 10);
				graphics.fillRect(0, 42, screenWidth, 10);

				// texto de arriba
				graphics.setColor(255, 187, 0);
				String level = readText(textPath, (byte) 14, (byte) 0) + " "
						+ Integer.toString(currentLevel + 1);
				graphics.drawString(level, screenWidth >> 1, 1, 17);
				uiSprites.unpackFrame(spriteBuf, (short) 35);
				directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[70], 36, 41,
						UI_SIZES[70], UI_SIZES[71], 0,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
				graphics.drawString(Integer.toString(LEVEL_BOMBS[currentLevel]),
						52, 43, 20);
			}
		}

		if (screenOffsetY == 0)
			scrollDone = 1;
		drawMenuChrome(graphics);
	}

	/**
	 * Index 27 draws the start marker and 28 the goal marker. Nothing is drawn when the marker's
	 * half-height box misses the view; otherwise a shadow is drawn, then the icon offset by
	 * MARKER_OFFSETS[26] and MARKER_OFFSETS[27].
	 */
	private static void drawMarker(byte index)
	{
		int x = goalX >> 8;
		int y = goalY >> 8;
		if (index == 27)
		{
			x = startTileX * 384 + startOffsetX;
			y = startTileY * 192 + startOffsetY;
		}
		x = x - camX;
		y = y - camY;
		int d = UI_SIZES[(index << 1) + 1] >> 1;
		if (x + d < 0 || x - d > 78)
			return;
		if (y + d < 0 || y - d > 66)
			return;
		x += 0;
		y += 0;
		shadowSprites.unpackFrame(spriteBuf, (short) 4);
		directGfx.drawPixels(spriteBuf, true, 0, SHADOW_SIZES[8], x
				- (SHADOW_SIZES[8] >> 1), y - (SHADOW_SIZES[9] >> 1),
				SHADOW_SIZES[8], SHADOW_SIZES[9], 0,
				DirectGraphics.TYPE_USHORT_4444_ARGB);

		x -= (UI_SIZES[index << 1] >> 1) + MARKER_OFFSETS[26];
		y -= (UI_SIZES[(index << 1) + 1] >> 1) + MARKER_OFFSETS[27];
		uiSprites.unpackFrame(spriteBuf, (short) index);
		directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[index << 1], x, y,
				UI_SIZES[index << 1], UI_SIZES[(index << 1) + 1], 0,
				DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	private static void drawNitroLabel(Graphics g)
	{
		if (nitroLabelTimer == 0)
			return;
		// Placed 3 CAR_DIMENSIONS[0] along userCar's heading with y at half weight, then 10
		// pixels higher.
		int xPos = CAR_DIMENSIONS[0] * 3 * trig[userCar.angle << 1] >> 6;
		int yPos = -(CAR_DIMENSIONS[0] * 3 * trig[(userCar.angle << 1) + 1] >> 7);
		xPos = (xPos + userCar.posX >> 8) - camX + 0;
		yPos = (yPos + userCar.posY >> 8) - camY + 0 - 10;

		// dibujar el indicador en un rectangulo
		if (difficulty == 1)
			g.setColor(0xFF3F7F);
		else
			g.setColor(0x5FF9FF);
		// A 20 by 10 box around the count, in the difficulty colour.
		g.fillRect(xPos - 10, yPos - 1, 20, 10);
		g.setColor(0x0); // negro
		g.drawString(Integer.toString(nitroCount), xPos, yPos, 17);
	}

	/**
	 * Método desliza la cortina de arriba hacia abajo
	 * 
	 * @param g
	 *            canvas grafico
	 * @param cursor
	 *            posicion final del desplazamiento
	 */
	private void drawCurtain(Graphics g, byte cursor)
	{
		// Repaints the middle band while the curtain is moving or a change is pending. Once the
		// curtain is up and at the cursor with no change, random rectangles flicker in the band.
		if (screenOffsetY != 0 || selectedSlot != cursor
				|| difficulty != pendingDifficulty)
		{
			g.setColor(30, 159, 191);
			if (difficulty == 1)
				g.setColor(223, 160, 158);
			g.fillRect(0, screenOffsetY + 11, screenWidth, 30);
		}
		if (scrollDone == 0)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, screenOffsetY, screenWidth, 10);
			g.fillRect(0, screenOffsetY + 42, screenWidth, 10);
			g.setColor(0);
			g.drawLine(0, screenOffsetY + 10, screenWidth, screenOffsetY + 10);
			g.drawLine(0, screenOffsetY + 41, screenWidth, screenOffsetY + 41);
			g.setColor(0xFF0000);
			g.fillRect(0, screenOffsetY + 3, screenWidth, 4);
			g.fillRect(0, screenOffsetY + 45, screenWidth, 4);

			g.setColor(4, 2, 156);
			g.fillRect(0, screenOffsetY + 52, screenWidth, 12);
		}

		if (screenOffsetY == 0)
		{
			if (selectedSlot == cursor && difficulty == pendingDifficulty)
			{
				g.setClip(0, 11, screenWidth, 30);
				for (int i = 0; i < 10; i++)
				{
					g.setColor(randomBelow(100) + 150, randomBelow(100) + 150,
							randomBelow(100) + 150);
					g.fillRect((randomBelow(75) << 1) - 20,
							randomBelow(75) - 10, randomBelow(30) + 10,
							randomBelow(20) + 10);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			// The slide stops at the cursor. With slideStep -1 it goes below 0 and is clamped
			// there, and at 0 updateOptions applies the new difficulty.
			selectedSlot += slideStep;
			if (selectedSlot > cursor)
			{
				selectedSlot = cursor;
				return;
			}
			if (selectedSlot < 0)
			{
				selectedSlot = 0;
			}
		}
	}

	/**
	 * A sound plays once, and only when the score setting is 1 and the game is not paused.
	 */
	private static void playSound(Sound sound)
	{
		if (MainClass.instance.score == 1 && paused == 0)
			sound.play(1);
	}

	/**
	 * Vibrates at level 100 for milis when the multiplier setting is 1; an IllegalStateException
	 * stops vibration instead.
	 */
	public static void vibrate(int milis)
	{
		if (MainClass.instance.multiplier == 1)
		{
			try
			{
				DeviceControl.startVibra(100, milis);
			}
			catch (IllegalStateException e)
			{
				DeviceControl.stopVibra();
			}
		}
	}

	/**
	 * The banner slides in from x 78 by 14 pixels per frame, stops at 4 and lasts 25 frames. Its
	 * last frame decides the outcome.
	 */
	private void drawMessage(Graphics g)
	{
		if (messageTimer == 0)
			return;
		if (messageTimer == -1)
			messageTimer = 25;
		messageTimer--;
		int curColor = 0x5FF9FF;
		if (difficulty == 1)
			curColor = 0xFF3F7F;
		int curPos = 78 - (25 - messageTimer) * 14;
		if (curPos < 4)
			curPos = 4;
		if (playState == 5)
		{
			drawBanner("  " + Integer.toString(nitroCount) + "  "
					+ readText(textPath, (byte) (playState + 17), (byte) 0), g,
					curColor, 0, (short) 70, (short) curPos, (short) 25);
			uiSprites.unpackFrame(spriteBuf, (short) 35);
			directGfx.drawPixels(spriteBuf, true, 0, UI_SIZES[58], curPos + 1,
					26, UI_SIZES[58], UI_SIZES[59], 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		else
		{
			drawBanner(readText(textPath, (byte) (playState + 17), (byte) 0),
					g, curColor, 0, (short) 70, (short) curPos, (short) 25);
		}

		if (messageTimer == 0)
		{
			if (playState == 1 || playState == 5)
			{
				playState = 0;
				return;
			}
			// se acabo el mini juego
			if (playState == 4)
			{
				currentLevel++;
				if (currentLevel == 9)
				{
					nextScreen = 5;
				}
				else
				{
					nextScreen = 3;
					byte bonusInc = 1;
					// Finishing within the level time adds 1 + LEVEL_BONUS instead of 1, and bonus
					// is capped at 10.
					int remaining = raceTime - (LEVEL_TIMES[currentLevel - 1] + 1 << 8);
					if (remaining < 0)
					{
						bonusInc = (byte) (1 + LEVEL_BONUS[currentLevel - 1]);
					}
					MainClass.instance.bonus += bonusInc;
					if (MainClass.instance.bonus > 10)
						MainClass.instance.bonus = 10;
					// New random values for the next level (0-14, 0-29, 0-1) are saved together
					// with the stage.
					MainClass.instance.difficulty = (byte) randomBelow(14);
					MainClass.instance.timer = (byte) randomBelow(29);
					MainClass.instance.maxHits = (byte) randomBelow(1);
					MainClass.instance.stage = currentLevel;
					MainClass.instance.saveHiScore((byte) 0);
				}
			}
			else
			{
				int c2 = 0;
				// A loss costs 1 + LEVEL_PENALTY, with bonus kept at -10 or above, and returns to
				// the menu.
				byte decInc = (byte) (1 + LEVEL_PENALTY[currentLevel]);
				MainClass.instance.bonus -= decInc;
				if (MainClass.instance.bonus < -10)
					MainClass.instance.bonus = -10;
				MainClass.instance.saveHiScore((byte) 0);
				nextScreen = 1;
				subMenu = 0;
			}
		}
	}

	/**
	 * Lowers the page offset by 8 pixels per tick until it reaches 0, then moves slideX by up to
	 * 20 pixels per tick to slideTarget.
	 */
	private void slideMenu()
	{
		if (screenOffsetY > 8)
		{
			screenOffsetY -= 8;
			return;
		}
		screenOffsetY = 0;
		if (Math.abs(slideTarget - slideX) > 20)
		{
			int dir = (slideTarget - slideX) / Math.abs(slideTarget - slideX);
			slideX += 20 * dir;
		}
		else
		{
			slideX = slideTarget;
		}
	}

	/**
	 * Help paging: after a page has slid off to -screenWidth, pageDelta is applied and the next
	 * page enters from twice the width. Keys 2 and 8 (or up and down) start a slide, and the soft
	 * keys return to the menu.
	 */
	private void updateMenuSlide()
	{
		slideMenu();
		if (slideX == slideTarget)
		{
			if (slideX == -screenWidth)
			{
				// iniciar en el lado derecho
				pageIndex += pageDelta;
				pageDelta = 0;
				slideX = (short) (screenWidth * 2);
				slideTarget = (short) (screenWidth / 2);
				return;
			}
			if (keyCode == -6)
			{
				menuMove = 1;
				nextScreen = 1;
				subMenu = 0;
				keyCode = 0;
			}
			else if (keyCode == -7)
			{
				menuMove = 2;
				nextScreen = 1;
				subMenu = 0;
				keyCode = 0;
			}
			else if (keyCode == 50 && pageIndex != 0)
			{
				pageDelta = -1;
				slideX = (short) (screenWidth / 2);
				slideTarget = (short) -screenWidth;
				keyCode = 0;
			}
			else if (keyCode == 56 && pageIndex < 9)
			{
				pageDelta = 1;
				slideX = (short) (screenWidth / 2);
				slideTarget = (short) -screenWidth;
				keyCode = 0;
			}
		}
	}

	/**
	 * Waits actionDelay ticks, then runs the queued turn on matchIndex. Action 0 with no road
	 * entry follows the next entry's turn kind instead. The queue then empties.
	 */
	private static void applyPendingAction()
	{
		if (pendingAction == -1)
			return;
		if (actionDelay-- > 0)
			return;
		if (pendingAction == 2)
		{
			chaserCar.leadIndex = matchIndex;
			chaserCar.tryTurnRight();
		}
		else if (pendingAction == 1)
		{
			chaserCar.leadIndex = matchIndex;
			chaserCar.tryTurnLeft();
		}
		else if (pendingAction == 3)
		{
			chaserCar.leadIndex = matchIndex;
			chaserCar.tryTurnBack();
		}
		else if (pendingAction == 0)
		{
			if (!chaserCar.hasRoadEntry())
			{
				chaserCar.leadIndex = chaserCar.nextEntryIndex();
				if (chaserCar.slots[chaserCar.leadIndex][2] == 1)
				{
					chaserCar.tryTurnRight();
				}
				else if (chaserCar.slots[chaserCar.leadIndex][2] == 2)
				{
					chaserCar.tryTurnLeft();
				}
			}
		}
		pendingAction = -1;
	}

	/**
	 * One race tick, in order: input, clocks and fuel, userCar, chaserCar, traffic, pickups,
	 * movement, camera, then the rebuilt world lists and draw order. Running out of time, or
	 * reaching tick 12 of the fuel-out crash, starts the losing banner.
	 */
	private void updateRace()
	{
		handleRaceKeys();
		timeLeft -= 10;
		raceTime += 10;
		// si se cumplio el tiempo se acabo el mini juego
		if (timeLeft <= 0)
		{
			playState = 2;
			playSound(loseSound);
			messageTimer = -1;
			timeLeft = 0;
		}

		elapsed += 10;
		if (boostTimer != 0)
		{
			boostTimer -= 10;
			if (boostTimer <= 0)
			{
				boostTimer = 0;
				flashTimer = 16;
			}
		}

		if (userCar.fuel <= 0)
		{
			userCar.fuel = 0;
			if (crashTimer == -1)
			{
				crashTimer = 0;
			}
			if (crashTimer == 12)
			{
				playState = 3;
				playSound(loseSound);
				messageTimer = -1;
			}
		}

		if (nitroLabelTimer != 0)
		{
			nitroLabelTimer--;
		}

		// Reiniciar offset de sprites
		drawCount = 0;

		// Reaching the goal is a win only with no nitro left; otherwise playState 5 shows the
		// remaining count.
		if (updatePlayerInput() == 1)
		{
			if (nitroCount == 0)
			{
				playState = 4;
				playSound(winSound);
			}
			else
			{
				playState = 5;
			}
			messageTimer = -1;
		}
		// Procesar al perseguidor
		stepChaser();
		updateAiCars();
		if (crashTimer == -1 && playState == 0)
		{
			collectPickups();
		}
		if (crashTimer == -1 && playState == 0)
		{
			userCar.move();
		}
		if (chaserCar.loaded != 0)
		{
			chaserCar.move();
		}
		// The camera moves after all cars, so the world lists are built for the new view.
		updateCamera();

		buildTiles();
		spawnObjects();
		spawnPickup();
		buildSpawnPoints();
		buildNearbyObjects();

		sortDrawQueue();

		if (playState == 0)
			updateGoalArrow();
	}

	private static void handleRaceKeys()
	{
		// Keys drive userCar. Key 5 uses the held pickup: type 5 jumps from state 0, and type 3
		// starts a 25-tick signal.
		if (keyCode == KEY_NUM6)
		{
			userCar.tryTurnRight();
		}
		else if (keyCode == KEY_NUM4)
		{
			userCar.tryTurnLeft();
		}
		else if (keyCode == KEY_NUM8)
		{
			userCar.pressBrake();
		}
		else if (keyCode == KEY_NUM0)
		{
			userCar.tryTurnBack();
		}
		else if (keyCode == KEY_NUM5)
		{
			// usar el objeto actual
			if (pickupType == 5 && userCar.state == 0)
			{
				// A jump starts at vertical speed 1536 with one jump left.
				userCar.verticalSpeed = 1536;
				userCar.altitude = 0;
				userCar.jumpsLeft = 1;
				userCar.state = 6;
			}
			else if (pickupType == 3)
			{
				userCar.sparksActive = 1;
				userCar.sparkTimer = 25;
			}
			keyCode = 0;
		}
	}

	/**
	 * Steps the menu carousel by animPhase. A slide halves the remaining distance each tick, by at
	 * least 1 pixel, then moves the cursor and recentres.
	 */
	private void updateTitle()
	{
		byte maxp = MENU_PAGE_ITEMS[menuPage];
		if (animPhase == 0)
		{
			if (keyCode == -6)
			{
				animPhase = 4; // cerrando
				menuMove = 1;
				keyCode = 0;
			}
			else if (keyCode == -7)
			{
				animPhase = 4; // cerrando
				menuMove = 2;
				keyCode = 0;
			}
			else if (keyCode == 52 || keyCode == 50)
			{
				int prev = (menuCursor + (maxp - 1)) % maxp;
				// The target is half the combined width of both labels away.
				titleTarget = (short) (titleX + (font.stringWidth(menuLabels[prev])
						+ font.stringWidth(menuLabels[menuCursor])) / 2);
				animPhase = 1; // se desliza a la derecha
				keyCode = 0;
			}
			else if (keyCode == 54 || keyCode == 56)
			{
				int next = (menuCursor + 1) % maxp;
				titleTarget = (short) (titleX - (font.stringWidth(menuLabels[next])
						+ font.stringWidth(menuLabels[menuCursor])) / 2);
				animPhase = 2; // se desliza a la izquierda
				keyCode = 0;
			}
		}
		else if (animPhase == 1)
		{
			if (titleX != titleTarget)
			{
				titleX += Math.max((titleTarget - titleX) / 2, 1);
			}
			else
			{
				menuCursor = (byte) ((menuCursor + (maxp - 1)) % maxp);
				titleX = (short) (screenWidth / 2);
				animPhase = 0;
			}
		}
		else if (animPhase == 2)
		{
			if (titleX != titleTarget)
			{
				titleX -= Math.max((titleX - titleTarget) / 2, 1);
			}
			else
			{
				menuCursor = (byte) ((menuCursor + 1) % maxp);
				titleX = (short) (screenWidth / 2);
				animPhase = 0;
			}
		}
		else if (animPhase == 3)
		{
			if (titleY <= 57)
			{
				titleY = 54;
				animPhase = 0;
			}
			else
			{
				titleY -= 3;
			}
		}
		else if (animPhase == 4)
		{
			if (titleY < screenHeight)
			{
				titleY += 3;
				return;
			}
			titleY = (short) screenHeight;
			activateMenuItem();
		}
	}

	/**
	 * Acts on the chosen item. Page 0 starts or continues a game or opens help, settings or a list
	 * screen. Page 1 toggles two settings or opens the language page. Page 2 picks the chosen
	 * language on the left key.
	 */
	private void activateMenuItem()
	{
		if (menuPage == 0)
		{
			if (menuMove == 2 || menuCursor == 4)
			{
				nextScreen = 14;
				menuOption = 0;
			}
			else if (menuCursor == 0)
			{
				nextScreen = 7;
			}
			else if (menuCursor == 1)
			{
				difficulty = 0;
				currentLevel = 0;
				if (MENU_CURSORS[0] == 1 && MainClass.instance.level != -1)
				{
					difficulty = (byte) MainClass.instance.level;
					currentLevel = (byte) MainClass.instance.stage;
					nextScreen = 3;
				}
				else
				{
					nextScreen = 14;
					menuOption = 2;
				}
			}
			else if (menuCursor == 2)
			{
				if (MENU_CURSORS[0] == 1 && MainClass.instance.level != -1)
				{
					nextScreen = 14;
					menuOption = 1;
				}
				else
				{
					nextScreen = 127;
				}
			}
			else if (menuCursor == 3)
			{
				openMenuPage((byte) 1);
			}
			else if (menuCursor == 5)
			{
				nextScreen = 13;
			}
		}
		else if (menuPage == 1)
		{
			if (menuMove == 2)
			{
				MainClass.instance.saveHiScore((byte) 0);
				openMenuPage((byte) 0);
			}
			else if (menuCursor == 0)
			{
				MainClass.instance.multiplier = (byte) (~MainClass.instance.multiplier & 1);
				loadMenuPage((byte) 127);
			}
			else if (menuCursor == 1)
			{
				MainClass.instance.score = (byte) (~MainClass.instance.score & 1);
				loadMenuPage((byte) 127);
			}
			else if (menuCursor == 2)
			{
				openMenuPage((byte) 2);
			}
		}
		else if (menuPage == 2)
		{
			if (menuMove == 1)
			{
				// buscar el idioma valido en la posicion del cursor
				int c2 = -1;
				// menuCursor counts only valid languages, so this finds the langOk index of the
				// cursor's valid language.
				for (byte i = 0; i < langOk.length; i++)
				{
					if (langOk[i] == 1)
						c2++;
					if (c2 == menuCursor)
					{
						langIndex = i;
						break;
					}
				}
				loadTextPath();
			}
			if (langDefault == 0)
			{
				langDefault = 1;
				openMenuPage((byte) 0);
			}
			else
			{
				openMenuPage((byte) 1);
			}
		}
		menuMove = 0;
	}

	// ordena la cola de dibujado por coordenada Y
	private static void sortDrawQueue()
	{
		// Bubble sort by screen y, so cars lower on the screen are drawn over higher ones; each
		// entry is two shorts.
		if (drawCount <= 1)
			return;
		for (int times = 0; times < drawCount; times++)
		{
			for (int c = 0; c < drawCount - 1; c++)
			{
				if (drawQueue[c * 2] > drawQueue[(c + 1) * 2])
				{
					for (int h = 0; h < 2; h++)
					{
						short tmp = drawQueue[c * 2 + h];
						drawQueue[c * 2 + h] = drawQueue[(c + 1) * 2 + h];
						drawQueue[(c + 1) * 2 + h] = tmp;
					}
				}
			}
		}
	}

	/**
	 * A soft key opens the pause menu, or closes it and returns to the main menu when row 1 is
	 * selected. Keys 2 and 8 (or up and down) move between the rows.
	 */
	private void handlePauseKeys()
	{
		if (keyCode == -6 || keyCode == -7)
		{
			if (paused == 0)
			{
				paused = -1;
				menuIndex = 0;
			}
			else
			{
				if (menuIndex != 0)
				{
					// volver al menu principal
					nextScreen = 1;
					subMenu = 0;
					paused = 0;
				}
				paused = 0;
			}
			keyCode = 0;
		}
		else if (keyCode == 50 && paused != 0 && menuIndex != 0)
		{
			menuIndex = 0;
			keyCode = 0;
		}
		else if (keyCode == 56 && paused != 0 && menuIndex != 1)
		{
			menuIndex = 1;
			keyCode = 0;
		}
	}

	/**
	 * A pending screen change uses the whole tick. frameCounter stops while paused, and the
	 * backlight is refreshed every 20 frames.
	 */
	private synchronized void tick()
	{
		if (nextScreen != 0)
		{
			setScreen(nextScreen);
			nextScreen = 0;
			return;
		}

		if (paused == 0)
		{
			frameCounter++;
			if (frameCounter == 0)
				frameCounter = 5000;
		}
		if (frameCounter % 20 == 0)
		{
			DeviceControl.setLights(0, 100);
		}

		if (screen == 6)
		{
			if (frameCounter == 4)
				playSound(menuMusic);
			// avanzar cuando la musica se detuvo
			if (frameCounter > 50 && menuMusic.getState() == 1)
				nextScreen = 127;
			return;
		}
		else if (screen == 2)
		{
			if (loadStage == 0)
			{
				nextScreen = 127;
				return;
			}
			loadResources();
		}
		else if (screen == 1)
		{
			updateTitle();
		}
		else if (screen == 7)
		{
			updateMenuSlide();
		}
		else if (screen == 8)
		{
			updateOptions();
		}
		else if (screen == 3)
		{
			updateLevelSelect();
		}
		else if (screen == 4)
		{
			handlePauseKeys();
			if (playState == 0 && paused == 0)
			{
				updateRace();
			}
		}
		else if (screen == 13)
		{
			slideMenu();
			if (keyCode == -7)
			{
				menuMove = 2;
				nextScreen = 1;
				subMenu = 0;
				keyCode = 0;
			}
		}
		else if (screen == 14)
		{
			slideMenu();
			// -5 also counts as select on this screen.
			if (keyCode == -6 || keyCode == -5)
			{
				if (menuOption == 0)
				{
					menuMove = 1;
					MainClass.quit();
				}
				else if (menuOption == 1)
				{
					menuMove = 1;
					nextScreen = 8;
					keyCode = 0;
				}
			}
			else if (keyCode == -7)
			{
				menuMove = 2;
				nextScreen = 1;
				subMenu = 0;
				keyCode = 0;
			}
		}
	}

	/**
	 * Difficulty screen. With the slide at 8, keys 4, 2, 6 and 8 choose the other difficulty and
	 * slide back out. At slot 0 the new difficulty is applied and the cars are recoloured. The
	 * left soft key starts a new game from level 0 and saves it.
	 */
	private void updateOptions()
	{
		screenOffsetY -= 16;
		if (screenOffsetY < 0)
			screenOffsetY = 0;
		if (selectedSlot == 8)
		{
			if (keyCode == KEY_NUM4 || keyCode == KEY_NUM2)
			{
				pendingDifficulty = (byte) (difficulty - 1);
				if (pendingDifficulty < 0)
					pendingDifficulty = 1;
				slideStep = -1;
				keyCode = 0;
			}
			else if (keyCode == KEY_NUM6 || keyCode == KEY_NUM8)
			{
				pendingDifficulty = (byte) (difficulty + 1);
				if (pendingDifficulty > 1)
					pendingDifficulty = 0;
				slideStep = -1;
				keyCode = 0;
			}
			else if (keyCode == -7)
			{
				menuMove = 2; // regresar
				nextScreen = 1;
				subMenu = 0;
				keyCode = 0;
			}
			else if (keyCode == -6)
			{
				menuMove = 1;
				nextScreen = 127;
				keyCode = 0;
				MainClass.instance.difficulty = (byte) randomBelow(14);
				MainClass.instance.timer = (byte) randomBelow(29);
				MainClass.instance.maxHits = (byte) randomBelow(1);
				currentLevel = 0;
				MainClass.instance.stage = currentLevel;
				MainClass.instance.bonus = 0;
				MainClass.instance.level = difficulty;
				MainClass.instance.saveHiScore((byte) 0);
			}
		}
		else if (selectedSlot == 0)
		{
			difficulty = pendingDifficulty;
			slideStep = 1;
			int i1 = 7;
			if (difficulty == 1)
				i1 = 28;
			carSprites.fillPalette((short) 12, (byte) i1);
		}
	}

	private void updateLevelSelect()
	{
		if (keyCode == -7)
		{
			menuMove = 2;
			nextScreen = 1;
			subMenu = 0;
			keyCode = 0;
			return;
		}
		if (keyCode == -6)
		{
			menuMove = 1;
			nextScreen = 127;
			keyCode = 0;
		}
	}

	/**
	 * Maps 0-99 onto 0..index in integer steps. Index 14 gives steps of 101 / 15 = 6, so 0-16
	 * clamped to 14; randomBelow(1) gives 0 or 1, and randomBelow(100) gives 0 to 99.
	 */
	public static int randomBelow(int index)
	{
		int rand = Math.abs(random.nextInt()) % 100;
		int result = rand / (101 / (index + 1));
		return result > index ? index : result;
	}

	/**
	 * Busy-waits for the frame, then updates and paints at once. callSerially queues the next run
	 * after the paint, which forms the game loop without a thread.
	 */
	public final void run()
	{
		do
		{
			// espera hasta completar 85 ms por cuadro
			now = System.currentTimeMillis();
		}
		while (now < frameStart + 85L);
		frameStart = now;
		tick();
		repaint();
		serviceRepaints();
		if (MainClass.instance != null)
		{
			Display.getDisplay(MainClass.instance).callSerially(this);
		}
	}

	/**
	 * Filled box with a black border; the text is centred horizontally 3 pixels below the top.
	 */
	private static void drawBanner(String msg, Graphics g, int bgColor,
			int txtColor, short size, short xPos, short yPos)
	{
		// El mensaje esta centrado
		// fondo negro
		g.setColor(0); // negro
		g.fillRect(xPos - 1, yPos - 1, size + 2, 18);
		g.setColor(bgColor);
		g.fillRect(xPos, yPos, size, 16);
		g.setColor(txtColor);
		g.drawString(msg, (size >> 1) + xPos, yPos + 3, 17);
	}

	/**
	 * Coming back into view forces full HUD and map repaints and redraws the curtain. Outside the
	 * race and difficulty screens, the frame count also restarts.
	 */
	protected final void showNotify()
	{
		if (screen != 4 && screen != 8)
		{
			frameCounter = 0;
		}
		scrollDone = 0;
		fullRedraw = 1;
		needsFullRedraw = true;
	}

	private void scheduleAction(byte advanced)
	{
		// On reaching a new entry, a matched slot with column 9 set brakes after 2 ticks when the
		// headings are exactly opposite (wrapDistance 96), and otherwise runs action 0 after 4.
		// Without that flag, the slot's turn kind queues a turn unless hitFlags bits 4-5 or 6-7
		// block that side while on road. Between entries, a change in userCar.aiMode is copied.
		matchIndex = findRoute();
		boolean hasRoad = chaserCar.hasRoadEntry();
		if (advanced != 0)
		{
			if (matchIndex != -1)
			{
				if (chaserCar.slots[matchIndex][9] != 0)
				{
					targetKind = -1;
					if (wrapDistance(chaserCar.angle, userCar.angle) != 96)
					{
						pendingAction = 0;
						actionDelay = 4;
						return;
					}
					pendingAction = 3;
					actionDelay = 2;
				}
				else
				{
					if (chaserCar.slots[matchIndex][2] == 1
							&& ((hitFlags >> 6 & 3) == 0 || !hasRoad))
					{
						pendingAction = 2;
					}
					else if (chaserCar.slots[matchIndex][2] == 2
							&& ((hitFlags >> 4 & 3) == 0 || !hasRoad))
					{
						pendingAction = 1;
					}
					lastAiMode = -1;
					userCar.lastAction = -1;
					actionDelay = 0;
				}
				return;
			}
			pendingAction = 0;
			actionDelay = 4;
			targetKind = -1;
		}
		else
		{
			// Between entries, on a lead-slot match, chaserCar brakes whenever userCar brakes.
			if (targetKind == 0 && userCar.braking != 0)
			{
				chaserCar.pressBrake();
				brakeRequested = 1;
			}
			if (lastAiMode != userCar.lastAction)
			{
				if (matchIndex != -1)
				{
					if (userCar.lastAction == 2
							&& ((hitFlags >> 6 & 3) == 0 || !hasRoad))
					{
						pendingAction = 2;
					}
					else if (userCar.lastAction == 1
							&& ((hitFlags >> 4 & 3) == 0 || !hasRoad))
					{
						pendingAction = 1;
					}
					else if (userCar.lastAction == 3 && hasRoad)
					{
						pendingAction = 3;
					}
					actionDelay = 0;
				}
				lastAiMode = userCar.lastAction;
			}
		}
	}

	// Al entrar a una zona puede aparecer el carro perseguidor o un carro
	// del trafico, con una probabilidad que depende del bono y del nivel
	private void spawnCars(int playerZone, byte playerSide)
	{
		// The chance for chaserCar is 20 + 2 * bonus + 5 * level percent; bonus 0 on level 2 gives
		// 30. It also needs more than 5 time units used and chaserCar not loaded.
		for (int k = 0; k < spawnPointCount; k++)
		{
			// Record byte 5 (cell + 1) gives the side through SIDE_TABLE and the zone in bits 2-7.
			// Bits 0-2 of byte 6 equal to 3 mark a chaser spawn.
			int cell = spawnPoints[k * 3 + 2];
			byte dir = SIDE_TABLE[mapRecords[cell + 1] & 3];
			byte zone = (byte) (mapRecords[cell + 1] >> 2 & 0x3f);

			// solo si es la misma zona y el mismo lado
			if (zone != playerZone || dir != playerSide)
			{
				continue;
			}

			if ((mapRecords[cell + 2] & 7) == 3)
			{
				int probNitro = 20 + (MainClass.instance.bonus << 1);
				// LEVEL_TIMES + 1 - (timeLeft >> 8) is the time already used, in whole units.
				if (randomBelow(100) < probNitro + 5 * currentLevel
						&& LEVEL_TIMES[currentLevel] + 1 - (timeLeft >> 8) > 5
						&& chaserCar.loaded == 0)
				{
					chaserCar.initChaser(spawnPoints[k * 3], spawnPoints[k * 3 + 1],
							cell);
					chaserCar.updateSprite();
					resetRound();
				}
			}
			else
			{
				int probNitro = 40 + (MainClass.instance.bonus << 1);
				if (randomBelow(100) < probNitro + 5 * currentLevel)
				{
					int isTrue = 0;
					// si ya hay un carro en esta ruta no agregar otro
					for (int l = 0; l < 3; l++)
					{
						// A traffic car whose state equals this offset already drives from this
						// record.
						if (aiCars[l].state == cell)
						{
							isTrue = 1;
							break;
						}
					}

					if (isTrue != 1)
					{
						for (int l = 0; l < 3; l++)
						{
							if (aiCars[l].state == 0)
							{
								aiCars[l].init(spawnPoints[k * 3],
										spawnPoints[k * 3 + 1], cell);
								break;
							}
						}
					}
				}
			}
		}
	}
}
