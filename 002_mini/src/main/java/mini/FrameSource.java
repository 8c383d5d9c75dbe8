package mini;

/**
 * Constant tables shared by the canvas, MainClass, Racer and Enemy. Frame sizes are width and
 * height pairs per frame (a two-entry table gives one size for every frame); palette indices give
 * one palette per frame, or one for all when the table has a single entry. Directions 0..3 of the
 * track data are the phases 3, 9, 6 and 0 of the 12-phase circle (16 heading steps each).
 */
public interface FrameSource {

    // UI sheet imag_4bit.bin, 48 frames: 0-8 compass arrows, 9-11 skid marks, 12-13 dust, 14-23
    // digits, 24-25 compass panel, 26-28 burst (28 is the largest frame, it sizes pixelBuffer),
    // 29 burst part, 30 wreck, 31-32 start and goal flags, 33-38 item icons, 39 box icon, 40-42
    // puffs, 43-44 HUD panels, 45-46 HUD overlay per colour scheme, 47 banner icon.
    short[] uiFrameSizes = {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        4, 4, 4, 4, 4, 4,
        16, 16, 16, 16,
        6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8,
        68, 20, 68, 20,
        24, 24, 32, 32, 48, 48,
        8, 8,
        24, 16,
        20, 32, 20, 32,
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20,
        8, 8, 8, 8, 8, 8,
        48, 40, 54, 40,
        48, 40, 48, 40,
        16, 12
    };

    // Palette 0 is the UI palette whose entries 2 and 3 the compass tint rewrites; the panels
    // 24-25 and 43-44 take palette 1, or 2 with the second colour scheme.
    byte[] uiPaletteIndices = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 0
    };

    // Alpha flags of the sprite sheets: sprites keep their transparent pixels, tiles, buttons and
    // the splash are opaque.
    boolean[] spriteAlphaFlags = { true };

    /**
     * Shared by both tile sheets, the buttons and the splash.
     */
    boolean[] tileAlphaFlags = { false };

    // cars.bin, 25 frames: 0-11 the race car (12 phases, mirrored ones drawn flipped), 12-13
    // traffic kind 1, 14-15 kind 2, 16-23 the pursuer (kind 3), 24 kind 4.
    short[] carFrameSizes = {
        24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20,
        16, 16, 16, 16,
        16, 16, 16, 16,
        24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20,
        16, 16
    };

    // Palette 7 is the race car's (the colour picker reloads frames 0-11 with 7 or 28).
    byte[] carPaletteIndices = {
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8
    };

    // First cars.bin frame of each kind 0..4.
    byte[] carFrameBase = { 0, 12, 14, 16, 24 };

    // Anchor (x, y) of each cars.bin frame: the point drawn at the car's position.
    byte[] frameAnchors = {
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        8, 10, 8, 10,
        8, 10, 8, 10,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        8, 10
    };

    /**
     * frameSizes and frameWidths are the same array as carFrameSizes, not copies. A write through
     * one shows in all three.
     */
    short[] frameSizes = carFrameSizes;

    short[] frameWidths = carFrameSizes;

    // Per kind 0..4: the collision radius and the half length from the centre to each end.
    byte[] carDimensions = { 14, 8, 8, 6, 8, 6, 10, 8, 8, 6 };

    /**
     * bodySizes and kindSizes share carDimensions. Kind k uses entry 2k as its radius and 2k + 1
     * as its half length.
     */
    byte[] bodySizes = carDimensions;

    byte[] kindSizes = carDimensions;

    // car_modif.bin, 48 frames: the overlay of items 1, 2, 3 and 5 over each of the 12 car frames.
    short[] carModFrameSizes = {
        24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20,
        24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20,
        24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20,
        24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20, 24, 20
    };

    /**
     * One palette index for all 48 overlay frames.
     */
    byte[] carModPaletteIndices = { 9 };

    short[] overlaySizes = carModFrameSizes;

    // First overlay frame per item 0..5; -1 for the items that have no overlay.
    byte[] overlayBases = { -1, 0, 12, 24, -1, 36 };

    // sombras.bin, 5 frames: 0-3 car shadows, 4 the marker shadow.
    short[] shadowFrameSizes = { 24, 12, 24, 12, 24, 12, 24, 12, 16, 8 };

    /**
     * One palette for all five shadow frames.
     */
    byte[] shadowPaletteIndices = { 6 };

    short[] shadowSizes = shadowFrameSizes;

    byte[] shadowOffsets = { 0, 4, 0, 4, 0, 4, 0, 4 };

    // selec.bin, 6 frames in pairs per colour scheme: title tag, car picture, bottom tag.
    short[] selectFrameSizes = { 80, 24, 80, 24, 64, 64, 64, 64, 32, 32, 32, 32 };

    byte[] selectPaletteIndices = { 6 };

    // botones.bin, 6 frames: left soft button, right soft button and main menu right button,
    // each plain and pressed.
    short[] buttonFrameSizes = { 40, 20 };

    byte[] buttonPaletteIndices = { 10 };

    // MINI_scr.bin, one frame at one byte per pixel.
    short[] splashFrameSizes = { 176, 188 };

    byte[] splashPaletteIndices = { 10 };

    // topgam_total.bin, 6 frames: 0-1 the splash title parts, 2-5 the background tiles.
    byte[] topgamPaletteIndices = { 10 };

    boolean[] topgamAlphaFlags = { true };

    /**
     * Width and height pairs: 160 by 60, 100 by 40, then four 30 by 30 tiles.
     */
    short[] topgamFrameSizes = { 160, 60, 100, 40, 30, 30, 30, 30, 30, 30, 30, 30 };

    // Caract_Mini_car.bin tiles.
    short[] tileFrameSizes = { 12, 12 };

    // typo.bin: 160 glyphs of 8 by 12 at 2 bits, a sheet of 16 columns by 10 rows; palette 3.
    byte[] fontPaletteIndices = { 3 };

    boolean[] fontAlphaFlags = { true };

    /**
     * A single pair, so every glyph is 8 by 12.
     */
    short[] fontFrameSizes = { 8, 12 };

    /**
     * 16 * 10 = 160 glyphs.
     */
    byte[] fontSheetGrid = { 16, 10 };

    // tex_typo_small.bin: 96 glyphs of 8 by 8 at 2 bits, 12 columns by 8 rows; palette 5.
    byte[] smallFontPaletteIndices = { 5 };

    short[] smallFontFrameSizes = { 8, 8 };

    /**
     * 12 * 8 = 96 glyphs.
     */
    byte[] smallFontSheetGrid = { 12, 8 };

    /**
     * Same array as smallFontFrameSizes. The canvas draws font 1 glyphs with this size.
     */
    short[] altGlyphSize = smallFontFrameSizes;

    // medias.bin: offset and length of each of the 9 PNG images, and their sizes.
    short[] mediaImageOffsets = { 0, 83, 83, 83, 166, 83, 249, 83, 332, 83, 415, 83, 498, 83, 581, 83, 664, 83 };

    /**
     * Width and height per image. drawSprites centres each decoration with half of them.
     */
    short[] mediaSizes = { 16, 24, 16, 24, 16, 24, 16, 24, 16, 24, 16, 24, 16, 24, 16, 24, 16, 24 };

    // shop.bin: offset and length of each of the 3 PNG panels.
    short[] shopImageOffsets = { 0, 175, 175, 175, 350, 176 };

    /**
     * drawLoadingBar fills a quarter of the 80-pixel width per finished stage, 20 pixels each.
     */
    short[] loadingBarSize = { 80, 8 };

    // Compass: the UI frame for each of the 17 tested directions, and the offset of each arrow.
    byte[] compassFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1, 0 };

    /**
     * x and y pairs per compass frame. drawCompass negates x when the arrow is mirrored.
     */
    byte[] compassOffsets = { 8, 10, 8, 10, 8, 10, 8, 10, 8, 10, 8, 10, 8, 10, 8, 10, 8, 10 };

    // Entries 24-25 raise the item icons and 26-27 the start and goal flags above their shadows.
    byte[] markerOffsets = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 12
    };

    // Q14 unit vectors of the four track directions, y measured downward at full scale.
    short[] directionVectors = { 11585, 11585, -11585, -11585, 11585, -11585, -11585, 11585 };

    /**
     * Same array as directionVectors.
     */
    short[] gateNormals = directionVectors;

    /**
     * Times 16 gives the heading: direction 0 is phase 3, heading 48.
     */
    byte[] directionPhases = { 3, 9, 6, 0 };

    byte[] startHeadings = directionPhases;

    /**
     * spawnTraffic compares these phases with targetHeading / 16.
     */
    byte[] sideTable = directionPhases;

    // Steering step per update by speed level 0..6.
    byte[] steerRates = { 6, 6, 7, 8, 9, 10, 11 };

    // Push direction (phase) of the edge surfaces 1..4, and their skid types per heading group.
    byte[] surfaceAngles = { 0, 3, 6, 9 };

    byte[][] surfaceSkids = {
        { 0, 2, 3, 1 },
        { 1, 0, 2, 3 },
        { 3, 1, 0, 2 },
        { 2, 3, 1, 0 }
    };

    // Surface code seen in a mirrored block: edges 1-2 and 3-4 and ramps 5-6 swap.
    byte[] mirroredSurface = {
        0, 2, 1, 4, 3, 6, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31
    };

    // Skid marks below (-1) or above (1) the body per phase.
    byte[] skidLayers = { -1, -1, -1, -1, -1, 1, 1, 1, 1, 1, 1, -1 };

    // UI frame offset per puff or skid age 0..5.
    byte[] effectFrames = { 0, 0, 1, 1, 2, 2 };

    /**
     * Same array as uiFrameSizes.
     */
    short[] effectSizes = uiFrameSizes;

    // Per level 0..8.
    byte[] levelMaxFuel = { 59, 59, 54, 54, 49, 49, 44, 44, 39 };

    /**
     * startLevel copies the level's entry into boxesLeft.
     */
    byte[] levelBoxCount = { 1, 2, 2, 3, 3, 4, 4, 5, 5 };

    /**
     * initTrack places the goal this many cells from the start on both axes.
     */
    byte[] levelStartOffset = { 1, 1, 2, 2, 2, 3, 3, 3, 4 };

    /**
     * drawCountdown adds 1 + this entry to lives when a level ends under its fuel allowance.
     */
    byte[] lifeBonusMedal = { 0, 0, 0, 0, 1, 1, 1, 1, 1 };

    /**
     * A failed race costs 1 + this entry in lives.
     */
    byte[] lifeLossMedal = { 0, 0, 0, 1, 1, 1, 2, 2, 2 };

    // Pickups: item order per row (normal, pursuer active, low health, low fuel) and the
    // cumulative chances of choices 0..4 per column.
    byte[][] itemTable = {
        { 1, 2, 3, 5, 0, 4 },
        { 2, 1, 3, 5, 0, 4 },
        { 4, 1, 2, 3, 5, 0 },
        { 0, 1, 2, 3, 5, 4 }
    };

    /**
     * Three groups of five cumulative limits. placePickup uses group 1 normally, group 2 while the
     * pursuer is active, and group 0 for low fuel or health without it. With group 1, roll 25
     * passes 20 and stops at 40, giving choice 1.
     */
    byte[] itemThresholds = { 50, 60, 70, 80, 90, 20, 40, 60, 80, 90, 30, 50, 70, 85, 95 };

    /**
     * Indexed by placePickup's 0..9 value, so the chance climbs from 5% to 80% as spawnDelay
     * grows.
     */
    byte[] spawnChance = { 5, 10, 15, 20, 30, 40, 50, 60, 70, 80 };

    /**
     * Copied into spawnQuota at every startLevel.
     */
    byte[] initialSpawnQuota = { 5, 3, 3, 3, 5, 3 };

    // Menus 0 (main), 1 (settings) and 2 (languages).
    byte[] menuEntryCounts = { 7, 3, 6 };

    /**
     * Written at run time: startLevel and initGame set entry 0 to 1 when a save exists.
     */
    byte[] menuDefaultCursor = { 2, 0, 0 };

    // Line counts of help pages 0..10 (text section 2) and shop pages 0..3 (section 5).
    byte[] helpPageLines = { 5, 5, 5, 5, 3, 3, 3, 3, 3, 3, 3 };

    /**
     * 3 + 3 + 3 + 4 = 13 shop lines in section 5.
     */
    byte[] shopPageLines = { 3, 3, 3, 4 };

    // Tips: even entries 0..18 are the states (0 not earned, -1 pending, 1 shown), each odd entry
    // the line count of its popup (text section 6 + index / 2). The even entries are saved.
    byte[] achievementFlags = { 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3 };

    /**
     * Same array as achievementFlags.
     */
    byte[] scoreTable = achievementFlags;

    // Order in which the 25 cells of the screen wipe are drawn.
    byte[] wipeOrder = {
        12, 7, 13, 17, 11, 6, 8, 18, 16, 2, 14, 22, 10, 1, 3, 9, 19, 23, 21, 15, 5, 0, 4, 24, 20
    };
}
