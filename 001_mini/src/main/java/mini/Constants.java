package mini;

/**
 * Constant tables of the game. Sprite sheet tables give, per sheet, the frame sizes (width,
 * height pairs), the palette row of each frame (one entry means the whole sheet) and the
 * transparency. A table read under several names is one table with aliases.
 */
public interface Constants
{
	/**
	 * A single entry covers every frame of a sheet, as a one-entry palette table does.
	 */
	boolean[] DEFAULT_TRANSPARENCY = { true };

	// topgam_total.bin: title logo, caption and the 4 x 4 background tile
	short[] mainDims = { 96, 22, 56, 8, 24, 24 };
	/**
	 * One entry, so every frame of the title sheet uses palette row 0.
	 */
	byte[] mainPalettes = { 0 };
	boolean[] mainAlpha = { true };

	// imag_4bit.bin, 39 frames: 0-8 goal arrows (all drawn at the size of frame 0), 9-11 dust,
	// 12-13 impact, 14-23 digits, 24-25 explosion, 26 debris, 27 start flag, 28 goal flag,
	// 29-34 pickup icons by type, 35 bomb icon, 36-38 sparks
	short[] UI_SIZES = { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
			6, 6, 6, 6, 6, 6, 16, 12, 16, 12, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6, 7, 6,
			7, 6, 7, 20, 16, 20, 16, 8, 6, 10, 16, 10, 16, 12, 12, 12, 12, 12, 12, 12, 12, 12,
			12, 12, 12, 12, 12, 4, 4, 4, 4, 4, 4 };
	// One row, so the arrow colours 2 and 3 that tintGoalArrow rewrites are the sheet's
	byte[] UI_DEPTHS = { 8 };
	/**
	 * This is the same array object as UI_SIZES, so a write through either name shows through
	 * both.
	 */
	short[] effectSizes = UI_SIZES;
	// Dust and spark frame, relative to frames 9 and 36, for particle ages 0 to 5
	byte[] effectFrames = { 0, 0, 1, 1, 2, 2 };

	// Arrow frame for quadrant * 4 + step of updateGoalArrow; steps 0 and 1 only win on ties
	byte[] ARROW_FRAMES = { 4, 8, 8, 7, 6, 4, 4, 3, 2, 0, 0, 1, 2, 4, 4, 5, 6 };
	// x, y offsets of imag_4bit.bin frames 0-11; then the pickup icon (24, 25) and flag (26, 27)
	// lifts above their shadows
	byte[] ARROW_OFFSETS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 6, 0, 6 };
	/**
	 * Alias of ARROW_OFFSETS, the same array object.
	 */
	byte[] MARKER_OFFSETS = ARROW_OFFSETS;

	// marcador.bin: HUD panel right of the 78-pixel view, then one emblem per difficulty. Frame 0
	// is the largest frame any sheet unpacks into Game.spriteBuf.
	short[] HUD_SIZES = { 18, 66, 16, 18, 16, 18 };
	byte[] HUD_DEPTHS = { 1 };
	boolean[] HUD_TRANSPARENCY = { false };

	// selec.bin: left picture per difficulty, then right picture per difficulty
	short[] SELECT_SIZES = { 40, 30, 40, 30, 30, 26, 30, 26 };
	byte[] SELECT_DEPTHS = { 3 };

	// medias.bin: the 6 decorations of the race
	short[] DECOR_SIZES = { 12, 16, 8, 8, 24, 20, 8, 6, 6, 10, 4, 14 };
	byte[] DECOR_DEPTHS = { 4 };

	// sombras.bin: car shadows 0-3 (frame 0 the largest), 4 the round shadow of markers
	short[] SHADOW_SIZES = { 16, 8, 14, 9, 12, 10, 10, 12, 10, 6 };
	byte[] SHADOW_DEPTHS = { 5 };
	/**
	 * Alias of SHADOW_SIZES, the same array object.
	 */
	short[] shadowSizes = SHADOW_SIZES;
	/**
	 * Two entries per shadow frame: frames 0-3 get 1, 2 and the marker shadow, frame 4, gets 0, 0.
	 */
	byte[] shadowOffsets = { 1, 2, 1, 2, 1, 2, 1, 2, 0, 0 };

	// cars.bin, 25 frames: player car 0-11, chaser 12-18, traffic type 1 19-20, type 2 21-22,
	// type 4 23-24. The player rows 7 and 28 are set by fillPalette for frames 0-11.
	short[] CAR_SIZES = { 16, 12, 16, 12, 16, 12, 16, 12, 16, 12, 16, 12, 16, 12, 16, 12, 16,
			12, 16, 12, 16, 12, 16, 12, 16, 12, 16, 12, 16, 12, 16, 12, 16, 12, 16, 12, 16, 12,
			18, 12, 18, 12, 14, 10, 14, 10, 22, 14, 22, 14 };
	/**
	 * One row per frame, all 25 listed. The player frames 0-11 can switch between rows 7 and 28
	 * without touching the chaser (9) or traffic rows (10-12).
	 */
	byte[] CAR_DEPTHS = { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 9, 9, 9, 9, 9, 9, 10, 10, 11,
			11, 12, 12 };
	/**
	 * Both names refer to the CAR_SIZES array itself, not to copies.
	 */
	short[] spriteSizes = CAR_SIZES;
	short[] frameSizes = CAR_SIZES;
	/**
	 * Half of each frame's width and height, so the anchor is the frame centre: 16 x 12 gives 8, 6
	 * and the 22 x 14 traffic frame gives 11, 7.
	 */
	byte[] spriteAnchors = { 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8,
			6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 9, 6, 9, 6, 7, 5, 7, 5, 11, 7, 11, 7 };
	byte[] frameAnchors = spriteAnchors;
	// First frame of each vehicle type (0 player, 1, 2 and 4 traffic, 3 chaser), the one whose
	// size the pixel buffer takes; the chaser buffer takes frame 12 + 6
	byte[] typeFrames = { 0, 19, 21, 12, 23 };
	byte[] spriteSets = typeFrames;
	// Per vehicle type: collision radius and half length
	byte[] CAR_DIMENSIONS = { 5, 6, 5, 7, 4, 5, 5, 6, 6, 8 };
	/**
	 * Type t sits at entries 2t and 2t + 1. For example, the chaser (type 3) has radius 5 and half
	 * length 6, and type 4 has 6 and 8.
	 */
	byte[] bodySizes = CAR_DIMENSIONS;
	byte[] typeSizes = CAR_DIMENSIONS;

	// caract_mini.bin: 6 x 6 map squares, opaque
	short[] TILE_SIZES = { 6, 6 };
	boolean[] TILE_TRANSPARENCY = { false };

	// Direction codes 0-3 (east, west, north, south): heading segment and Q14 unit vector with y
	// pointing down
	byte[] SIDE_TABLE = { 0, 6, 3, 9 };
	/**
	 * Segments are twelfths of the 192-step turn, 16 steps each. North, segment 3, is angle 48.
	 */
	byte[] directionHeadings = SIDE_TABLE;
	byte[] directionFrames = SIDE_TABLE;
	/**
	 * 16384 is 1.0 in Q14, stored as x, y pairs by direction code: east (16384, 0), north (0,
	 * -16384).
	 */
	short[] DIRECTION_TABLE = { 16384, 0, -16384, 0, 0, -16384, 0, 16384 };
	short[] directionVectors = DIRECTION_TABLE;
	short[] axisVectors = DIRECTION_TABLE;

	// Terrain codes: 0 plain, 1-4 road edges (north, south, west and east of the road), 5 ramp
	// across a north-south road, 6 ramp across an east-west road. A mirrored block swaps west and
	// east.
	byte[] TERRAIN_MIRROR = { 0, 1, 2, 4, 3, 5, 6 };
	// Heading segment that leads from edge 1-4 back onto the road
	byte[] zoneAngles = { 9, 3, 0, 6 };
	// Dust on an edge, by heading / 3 and edge: 0 none, 1 against dustOrder, 2 as dustOrder
	byte[][] zoneDust = { { 1, 2, 2, 2 }, { 1, 2, 2, 2 }, { 2, 1, 2, 2 }, { 2, 1, 2, 2 } };
	// Per heading: -1 draws the dust before the car, 1 after it
	byte[] dustOrder = { 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1 };
	// Turn rate in angle steps per tick by speed * 4 / 2880
	byte[] steerSpeeds = { 4, 5, 6, 7, 8, 9, 10 };

	// Levels 0-8: time in the HUD's units (25.6 ticks each), bombs to collect, goal distance in
	// map tiles, and the extra bonus for a win within the time or the extra penalty for a loss
	byte[] LEVEL_TIMES = { 30, 34, 38, 42, 46, 50, 54, 58, 62 };
	/**
	 * All level tables are indexed by level 0-8. Level 0's 30 units are 30 x 25.6 = 768 ticks, and
	 * timeLeft holds 30 << 8 for them.
	 */
	byte[] LEVEL_BOMBS = { 1, 2, 2, 3, 4, 4, 5, 6, 7 };
	byte[] LEVEL_GOAL_DISTANCE = { 1, 2, 2, 3, 3, 4, 4, 5, 6 };
	/**
	 * Win bonus extras start at level 3 and loss penalty extras at level 4; earlier levels add 0.
	 */
	byte[] LEVEL_BONUS = { 0, 0, 0, 1, 1, 1, 2, 2, 2 };
	byte[] LEVEL_PENALTY = { 0, 0, 0, 0, 1, 1, 1, 2, 2 };

	// Menu pages: main, options and languages (one label per language text file)
	byte[] MENU_PAGE_ITEMS = { 6, 3, 2 };
	/**
	 * Cursor on opening each page; the main page opens on item 2, New game.
	 */
	byte[] MENU_CURSORS = { 2, 0, 0 };
	/**
	 * One entry per help page, so pages run 0 to 9.
	 */
	byte[] HELP_PAGE_LINES = { 5, 5, 5, 4, 4, 4, 4, 4, 4, 4 };
	byte[] LOADING_BAR = { 40, 4 };

	// Pickups: chance in percent per roll by the time since the last one, cumulative odds of
	// choices 0-4 in rows urgent, normal and chased, the type of each choice in tables normal,
	// chased, low fuel and low time, and the supply of each type per race
	byte[] SPAWN_ODDS = { 5, 10, 15, 20, 25, 30, 40, 50, 70, 100 };
	/**
	 * Three rows of five cumulative percents; row r starts at r * 5.
	 */
	byte[] PICKUP_ODDS = { 50, 60, 70, 80, 90, 25, 45, 60, 75, 90, 30, 50, 65, 80, 90 };
	/**
	 * Each table lists all six types 0-5 exactly once.
	 */
	byte[][] PICKUP_CHOICES = { { 0, 4, 1, 5, 2, 3 }, { 3, 1, 2, 5, 0, 4 }, { 4, 0, 1, 2, 3, 5 },
			{ 0, 4, 1, 2, 3, 5 } };
	/**
	 * Indexed by type; collecting a pickup lowers Game.pickupCounts for its type by one from
	 * these.
	 */
	byte[] PICKUP_LIMITS = { 3, 2, 2, 2, 3, 2 };
}
