import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/**
 * Writes the jar resources that game.GameScreen reads, in their plainest working form:
 *
 *   java src/build/ResourceGen.java <outdir>
 *
 * writes <outdir>/game/D0..D6, SB, S0 and <outdir>/AR2/BS0.png..BS22.png. Every layout below
 * is fixed by the GameScreen method named in its comment. All numbers are little-endian, as
 * GameScreen.readShort and readInt read them. The images are blank, the sounds silent.
 */
public class ResourceGen {

    // ---------------------------------------------------------------- sprite sheets (D3, BS<n>.png)

    /**
     * One row per sheet: frame count, frame width, height, anchor x, anchor y. Every frame of a
     * sheet is the same rectangle at (0, 0) of a blank image of that size. The counts cover
     * every id (sheet << 16 | frame) the code draws or measures.
     */
    static final int[][] SHEETS = {
        {1, 96, 24, 0, 0},       // 0 glyphs: drawGlyph crops frame 0 (see GLYPH_* below)
        {135, 40, 24, 20, 24},   // 1 car parts: drawObject, 11 leans each from 0x10005, lights to 0x10086
        {40, 40, 24, 20, 24},    // 2 car body, car B (difficulty 1): frames 0..39
        {109, 40, 24, 20, 24},   // 3 car body and lamps, car A (difficulty 0): frames 0..108
        {5, 176, 40, 0, 40},     // 4 scene 0 horizon layers 0..3, storm flash 4 (drawFrame)
        {64, 32, 48, 16, 48},    // 5 scene 0 roadside objects: 4 kinds x 16 depths (drawTrackItem)
        {4, 176, 40, 0, 40},     // 6 scene 1 horizon layers
        {64, 32, 48, 16, 48},    // 7 scene 1 roadside objects
        {9, 176, 40, 0, 40},     // 8 scene 2 layers 0..3, snow layers 4..5, snowflakes 6..8
        {64, 32, 48, 16, 48},    // 9 scene 2 roadside objects
        {4, 176, 40, 0, 40},     // 10 scene 3 horizon layers
        {64, 32, 48, 16, 48},    // 11 scene 3 roadside objects
        {43, 32, 32, 16, 16},    // 12 race HUD: car icon 0..1, lights 2..8, gauge 9..39, time up 40..41, finish 42
        {15, 8, 10, 0, 0},       // 13 clock digits 0..9, '.' 12, ':' 13, '+' 14 (drawTime, drawFrame)
        {32, 32, 16, 16, 16},    // 14 ramps 0..15, walls 16..31; spawnWall spaces walls by frame 16
        {6, 18, 8, 0, 4},        // 15 menu strips 0..1, title markers 2..3, car select arrows 4..5
        {5, 64, 48, 32, 24},     // 16 stage icons 0..3, lock 4
        {4, 32, 32, 16, 16},     // 17 title screen art 0..1, side strips 2..3
        {3, 128, 128, 0, 0},     // 18 menu background tile 0, logo 1, title bar 2
        {2, 64, 64, 32, 32},     // 19 splash images 0..1
        {1, 64, 64, 32, 32},     // 20 trophy (state 14)
        {4, 48, 48, 24, 24},     // 21 car select: cars 0..1, highlighted cars 2..3
        {1, 24, 16, 12, 8},      // 22 flag emblem drawn into the language button
    };

    /** loadSlot reads D3 from byte 0; initTrack reads the tables after it from byte 8206. */
    static final int FRAME_TABLE_END = 8206;

    /** Writes D3: frame table, steering and acceleration tables, sine table, race key map. */
    static byte[] d3() {
        // Every fixed offset below is checked by at(), so a table that grows past the start of the
        // next one stops the build instead of shifting it.
        Out o = new Out();
        // loadSlot: 23 frame counts, then six shorts a frame (x, y, w, h, anchor x, anchor y).
        // The table has room for exactly 680 frames; the spare ones are added to sheet 22.
        int frames = 0;
        for (int[] s : SHEETS) {
            frames += s[0];
        }
        // (8206 - 23 * 2) / 12 = 680 frame slots. The sheets above add up to 679 frames, so spare
        // is 1 and sheet 22 is written with 2 frames.
        int spare = (FRAME_TABLE_END - 23 * 2) / 12 - frames;
        check(spare >= 0, "too many frames");
        for (int i = 0; i < 23; i++) {
            // The counts must total 680 so that the frame records end exactly at byte 8206.
            o.s(SHEETS[i][0] + (i == 22 ? spare : 0));
        }
        for (int i = 0; i < 23; i++) {
            int[] s = SHEETS[i];
            for (int f = 0; f < s[0] + (i == 22 ? spare : 0); f++) {
                // Each frame's source rectangle is at (0, 0) with the sheet's own size, so every
                // frame crops the whole blank image.
                o.s(0).s(0).s(s[1]).s(s[2]).s(s[3]).s(s[4]);
            }
        }
        // The frame table fills byte 8206 exactly, so this only fails if the counts above change.
        o.at(FRAME_TABLE_END, "D3 steering table");
        // initTrack, updatePhysics: steering table, a pair per car record word 1 (always 0):
        // steering change per tick, and the extra change while steering back across the centre.
        // Full lock (28672) is a heading of 78 degrees; 1024 a tick turns 2.8 degrees a tick.
        for (int i = 0; i < 4; i++) {
            // These are four pairs of 1024. That is 4 x 2 x 4 = 32 bytes, so the acceleration
            // table starts at 8238.
            o.i(1024).i(1024);
        }
        // initTrack, updatePhysics: acceleration per tick, indexed by forward speed / 64 (high
        // gear reads 16 entries lower). 65 ints are read; the array keeps the first 64.
        // Low gear reaches its 1632 top speed in about 2.5 s, high gear its 3072 in 2.5 s more.
        for (int n = 0; n < 65; n++) {
            // The values fall from 80 at index 0 to 17 at index 63, so acceleration fades as speed
            // rises. The 65th value, 16, is read but not kept. 65 ints are 260 bytes, ending at
            // 8498.
            o.i(80 - n);
        }
        o.at(8498, "D3 sine table");
        // initTrack, cosValue, sinValue, projectPoint (hills): 100 * sin of a half turn in 256
        // steps.
        for (int i = 0; i < 256; i++) {
            // The values run from 0 up to 100 at i = 128 and back down, so each fits in one byte
            // whether it is read signed or unsigned.
            o.b((int) Math.round(100 * Math.sin(Math.PI * i / 256)));
        }
        // 8498 + 256 sine bytes = 8754.
        o.at(8754, "D3 race key map");
        keyMap(o, RACE_KEYS);
        return o.bytes();
    }

    // ---------------------------------------------------------------- key maps (D3, D4)

    /**
     * Bits the code tests: left and right (steer, move), up (accelerate, cursor up), down (brake,
     * cursor down), fire (gear, select), back (pause, back). DIGIT is a bit no code tests.
     */
    static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, FIRE = 16, DIGIT = 32, BACK = 128;

    /**
     * A key map has 35 ints indexed by GameScreen.toGameKey: 0..9 the digit keys, 10 '*', 11 '#',
     * 14 clear, 15 left soft key, 16 right soft key, 18..21 the raw up, down, left and right
     * codes, 23..27 the game actions up, down, left, right and fire, 28..31 game A..D, 32..34
     * other keys. Unlisted entries are 0 (the key does nothing).
     */
    static void keyMap(Out o, int[][] keys) {
        int[] map = new int[35];
        for (int[] k : keys) {
            // A later row overwrites an earlier one with the same key index, so the extra rows of
            // a concat override NAV_KEYS. An index above 34 throws.
            map[k[0]] = k[1];
        }
        for (int v : map) {
            // A map is always 35 ints, or 140 bytes.
            o.i(v);
        }
    }

    /** Shared by every map: arrows, fire, the soft keys and clear. */
    static final int[][] NAV_KEYS = {
        {18, UP}, {19, DOWN}, {20, LEFT}, {21, RIGHT},
        {23, UP}, {24, DOWN}, {25, LEFT}, {26, RIGHT}, {27, FIRE},
        {15, FIRE}, {16, BACK}, {14, BACK},
    };

    /**
     * Race (drawFrame, updatePhysics): 1 and 2 steer, 4 accelerates, 8 brakes, 16 changes gear,
     * 128 pauses. Keys 1 and 3 accelerate and steer at once for phones that take one key at a
     * time; key 0 sets no bit (updatePhysics reads it from lastKey).
     */
    static final int[][] RACE_KEYS = concat(NAV_KEYS, new int[][] {
        {2, UP}, {8, DOWN}, {4, LEFT}, {6, RIGHT}, {5, FIRE}, {1, UP | LEFT}, {3, UP | RIGHT},
    });

    /**
     * Menus (handleMenuInput and the states of updateFrame): 2/8/4/6/5 move and select like the
     * arrows; the other digits set DIGIT, which no menu acts on, so the main menu still sees
     * every digit of its 2-4-3-2-8 sequence (it checks lastKey only while newlyPressedKeys is nonzero).
     */
    static final int[][] MENU_KEYS = concat(NAV_KEYS, new int[][] {
        {2, UP}, {8, DOWN}, {4, LEFT}, {6, RIGHT}, {5, FIRE},
        {0, DIGIT}, {1, DIGIT}, {3, DIGIT}, {7, DIGIT}, {9, DIGIT},
    });

    // ---------------------------------------------------------------- tracks (D4)

    /**
     * One row per track (trackIndex 0..12): length in blocks (the finish is at the start of this
     * block; a block is 65536 track units), road width / 2, and a difficulty 0..12 that sets
     * curves, hills and how often walls, ramps and water appear.
     */
    static final int[][] TRACKS = {
        {10, 80, 0}, {12, 80, 1}, {14, 78, 2},     // stages A 1..3 (scene 0)
        {14, 78, 3}, {16, 76, 4}, {18, 76, 5},     // stages B 1..3 (scene 1)
        {18, 74, 6}, {20, 74, 7}, {22, 72, 8},     // stages C 1..3 (scene 2, 2 and 3 with snow)
        {22, 72, 9}, {24, 70, 10}, {26, 68, 11},   // stages D 1..3 (scene 3)
        {30, 68, 12},                              // bonus stage (scene 1)
    };

    /**
     * Time allowed per block, in tenths of a second (the clock loses one tenth a 100 ms frame).
     * Low gear's top speed of 1632 crosses a block in 4 s and high gear's 3072 in 2.1 s. With
     * 5.5 s a block, drivers simulated on the generated tracks (steering late, hitting walls
     * and water) finished every track in low gear with 17 s or more left, in high gear 30 s.
     */
    static final int TENTHS_PER_BLOCK = 55;
    /** Checkpoints (type 105) every this many blocks; each adds the time to the next one. */
    static final int CHECKPOINT_SPACING = 6;

    /**
     * Writes D4: a record per track for advanceLoad, then at byte 719 the menu key map and the
     * text-entry key map (loadResources). Every record byte is 0..127 (advanceLoad reads signed
     * bytes) and the record ends with 255, the mark advanceLoad skips earlier records by.
     */
    static byte[] d4() {
        Out o = new Out();
        for (int[] t : TRACKS) {
            int blocks = t[0], d = t[2];
            // The largest values come from difficulty 12: 10 + 2 * 12 = 34, 25 + 3 * 12 = 61 and
            // 15 + 2 * 12 = 39. All stay below 128.
            o.b(t[1]);                   // road width / 2 (roadWidth = this << 1)
            // generatorParameters[0..13]: curves and hills, changed as each block is made (fillZone).
            o.b(30);                     // 0  chance % that a block gets a new curve
            o.b(2);                      // 1  curves are -(this-1)..(this-1) (never 0)
            o.b(5).b(70);                // 2, 3  the chance grows by 5 a block up to 70
            o.b(1).b(3 + d / 2);         // 4, 5  the curve range grows by 1 a block up to this
            o.b(1);                      // 6  blocks with a curve below 1 may get walls, others ramps
            o.b(40);                     // 7  chance % that a block gets a new hill
            o.b(2);                      // 8  hills are 0..this-1 (never 0)
            o.b(5).b(80);                // 9, 10  the hill chance grows by 5 up to 80
            o.b(1).b(4 + d / 3);         // 11, 12  the hill range grows by 1 up to this
            o.b(1);                      // 13  no walls on the far half of a block on a high hill
            // generatorParameters[14..39]: objects (spawnWall, spawnRun, spawnWaterJump).
            o.b(10 + 2 * d).b(2).b(25 + 3 * d);  // 14..16  chance % of walls per spawn point, step, bound
            o.b(1).b(2 + d / 4);         // 17, 18  walls in a group: min, max
            o.b(50).b(2).b(20);          // 19..21  chance % of ramps before walls, falls by 2 to 20
            o.b(1).b(2);                 // 22, 23  ramps in that run: min, max
            o.b(20).b(2).b(40);          // 24..26  chance % of ramps per spawn point (no-wall blocks)
            o.b(1).b(3);                 // 27, 28  ramps in a run: min, max
            o.b(0).b(0).b(0);            // 29..31  not used for placing objects
            o.b(2).b(3);                 // 32, 33  ramps before water: min, max (they jump it)
            o.b(8 + d).b(2).b(15 + 2 * d);  // 34..36  chance % of water per spawn point (one a block)
            o.b(0).b(0);                 // 37, 38  not used
            o.b(1);                      // 39  skip the next wall group after a ramp run
            // Clock, in seconds: the start time covers the blocks to the first banner, each
            // checkpoint's bonus the blocks from its banner to the next one or the finish.
            // fillZone puts a banner at the start of the block after the listed one.
            int[] cps = checkpoints(blocks);
            // A track too short for a checkpoint gets its whole length as start time and writes no
            // pairs.
            int first = cps.length > 0 ? cps[0] : blocks;
            // On track 0 the first banner is in block 6, so the start time is seconds(7) = (7 * 55
            // + 9) / 10 = 39 s.
            o.b(seconds(first + 1));     // start time: one block more for the standing start
            o.b(cps.length);             // checkpoint pairs: the block before the banner, bonus
            for (int k = 0; k < cps.length; k++) {
                int next = k + 1 < cps.length ? cps[k + 1] : blocks;
                // The stored block is one before the banner, because fillZone places the banner a
                // block later. Track 0 writes (5, 22), since seconds(10 - 6) = (220 + 9) / 10 =
                // 22.
                o.b(cps[k] - 1).b(seconds(next - cps[k]));
            }
            o.b(blocks);                 // finish block
            o.b(255);                    // end of record
        }
        // Each record is 45 + 2 x its checkpoint count bytes. The 13 tracks hold 28 checkpoints,
        // so 13 x 45 + 56 = 641 bytes.
        check(o.size() <= 719, "D4 track records too long");
        o.at(719, "D4 menu key map");
        keyMap(o, MENU_KEYS);
        // Text entry (handleTextInput) uses the same map: every digit sets a bit, so its letters
        // cycle (rows 65544 + digit; the digit test comes before any bit test); 4 and 8 step
        // back and on through the alphabet row, 1 and 2 move the cursor, fire ends the entry.
        keyMap(o, MENU_KEYS);
        return o.bytes();
    }

    /** Blocks holding a checkpoint banner, at least 3 blocks before the finish. */
    static int[] checkpoints(int blocks) {
        // This uses integer division. 10 blocks give (10 - 3) / 6 = 1 checkpoint, at block 6. 30
        // blocks give 4, at 6, 12, 18 and 24.
        int n = (blocks - 3) / CHECKPOINT_SPACING;
        int[] cps = new int[n];
        for (int k = 0; k < n; k++) {
            cps[k] = (k + 1) * CHECKPOINT_SPACING;
        }
        return cps;
    }

    /** Whole seconds allowed for a number of blocks; at most 99 (the HUD shows two digits). */
    static int seconds(int blocks) {
        // Adding 9 rounds up to a whole second, so a segment never gets less than 5.5 s a block.
        int s = (blocks * TENTHS_PER_BLOCK + 9) / 10;
        check(s <= 99, "segment too long");
        return s;
    }

    // ---------------------------------------------------------------- menu draw flags (D0)

    /**
     * init reads 28 ints, one per menu state; updateFrame and paintScreen test: 1 draw the title
     * bar (sprite 0x120002), 4 skip the background tiles, 0x200 use the full height, 0x4000 skip
     * the logo (0x120001). States 15 and 22 clear 4 and 0x4000 themselves.
     */
    static byte[] d0() {
        int bar = 1, noTiles = 4, full = 0x200, noLogo = 0x4000;
        int menu = bar, panel = bar | noLogo;
        int[] flags = {
            0,                          // 0 race (drawn by drawFrame)
            noTiles | noLogo | full,    // 1 splash
            noTiles | noLogo,           // 2 title screen (draws its own art)
            menu, menu, menu, menu,     // 3 main menu, 4 play, 5 options, 6 help
            panel, panel, panel,        // 7 records, 8 cup record, 9 cup complete
            panel, panel,               // 10, 11 name entry
            menu, panel,                // 12 championship menu, 13 confirm new championship
            noTiles | noLogo,           // 14 all cups complete (fills the screen)
            menu, menu,                 // 15 yes/no question, 16 list screen
            panel, menu, menu,          // 17 language, 18 and 19 list screens
            panel, panel,               // 20, 21 sound question
            menu,                       // 22 pause menu
            panel, panel, panel,        // 23 championship, 24 stage select, 25 car select
            panel, 0,                   // 26 message, 27 exit
        };
        Out o = new Out();
        for (int f : flags) {
            o.i(f);
        }
        check(o.size() == 28 * 4, "D0 needs 28 ints");
        return o.bytes();
    }

    // ---------------------------------------------------------------- glyphs (D1)

    /** Glyph cell on sheet 0 frame 0: 16 cells a row, 6 x 8 pixels; letters are 5 x 7. */
    static final int GLYPHS = 42, GLYPH_W = 5, GLYPH_H = 7;

    /**
     * loadGlyphData: a short byte count, glyph height and width bytes, then five bytes a glyph
     * (source x, source y, width, height, y offset) read by drawGlyph and measureText. Glyph 0,
     * the space, has width 0 so it measures 0 + 1 + 3 = 4, the gap drawText leaves between words.
     */
    static byte[] d1() {
        Out o = new Out();
        // The byte count is 42 x 5 = 210.
        o.s(GLYPHS * 5).b(GLYPH_H).b(GLYPH_W);
        for (int g = 0; g < GLYPHS; g++) {
            // Cells are 6 x 8 apart on the 96 x 24 sheet. Glyph 41 sits at (54, 16) and ends at
            // (59, 23), inside the frame.
            o.b(g % 16 * 6).b(g / 16 * 8).b(g == 0 ? 0 : GLYPH_W).b(GLYPH_H).b(0);
        }
        return o.bytes();
    }

    // ---------------------------------------------------------------- texts (D2, D5, D6)

    /**
     * Text table 0 (ids 0..6, file D5): the soft-key labels. setTextBuffers puts the first of
     * two rows on the left soft key (fire) and the second on the right one (back).
     */
    static final String[] TABLE0 = {
        "PAUSE",    // 0 right soft key in the race
        "START",    // 1 left soft key on the title screen
        "OK",       // 2 not asked for by the code
        "SELECT",   // 3 left soft key in menus
        "BACK",     // 4 right soft key in menus
        "YES",      // 5 left soft key of a question
        "NO",       // 6 right soft key of a question
    };

    /**
     * Text table 1 (ids 65536 + row, file D6): menu entries and messages. In a row '\n' breaks
     * the line and '%k' inserts stringTable[k] (set by the code before it draws that row).
     */
    static final String[] TABLE1 = {
        "PLAY", "OPTIONS", "HELP", "QUIT",                      // 0..3 main menu (list 0)
        "SINGLE RACE", "CHAMPIONSHIP", "RECORDS",               // 4..6 play menu (list 2)
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789",                 // 7 alphabet, up/down in text entry
        "0", "1", "ABC2", "DEF3", "GHI4",                       // 8..17 letters of digit keys 0..9
        "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9",
        "CONTINUE", "NEW CHAMPIONSHIP",                         // 18, 19 championship menu (list 8)
        "LANGUAGE",                                             // 20 options (list 9)
        "CONTROLS\nUP OR 2 ACCELERATE\nDOWN OR 8 BRAKE\nLEFT OR 4 STEER LEFT\n" // 21 controls
            + "RIGHT OR 6 STEER RIGHT\n1 OR 3 ACCELERATE AND STEER\nFIRE OR 5 CHANGE GEAR\n"
            + "RIGHT SOFT KEY PAUSE\nIN MENUS\nUP OR 2 AND DOWN OR 8 MOVE\nFIRE OR 5 SELECTS\n"
            + "RIGHT SOFT KEY GOES BACK\nIN NAME ENTRY\nDIGITS GIVE LETTERS\n" // longer than a page
            + "UP OR DOWN CHANGES THE LETTER\nLEFT OR RIGHT MOVES",
        "SOUND",                                                // 22 options (list 9)
        "HOW TO PLAY", "CONTROLS", "ABOUT",                     // 23..25 help menu (list 4)
        "CAR A", "CAR B",                                       // 26, 27 car select (list 7)
        "1. %1", "2. %2", "3. %3",                              // 28..30 record names
        "STAGE A %0", "STAGE B %0", "STAGE C %0", "STAGE D %0", // 31..34 stages (lists 5, 6)
        "BONUS STAGE",                                          // 35 track 12 (lists 5, 6)
        "CUP A", "CUP B", "CUP C",                              // 36..38 cup records (list 6)
        "REACH THE FINISH BEFORE THE CLOCK RUNS OUT.\n"          // 39 before the first race
            + "EACH CHECKPOINT BANNER ADDS TIME.\n"
            + "FIRE CHANGES GEAR. HIGH GEAR IS FASTER.\n"
            + "RAMPS MAKE YOU JUMP. WALLS AND WATER SLOW YOU DOWN.",
        "CUP COMPLETE\nNEXT CUP OPEN",                          // 40 after a cup
        "ALL CUPS COMPLETE\nWELL DONE",                         // 41 after the last cup
        "CUP D",                                                // 42 cup record (list 6)
        "ENTER YOUR NAME",                                      // 43 name entry
        "BONUS STAGE OPEN",                                     // 44 after the last cup once
        "RESUME",                                               // 45 pause menu (list 19)
        "START A NEW CHAMPIONSHIP.\nTHE SAVED ONE IS LOST.",    // 46 question
        "RACING GAME\nVERSION %0\nPLACEHOLDER ART AND SOUND",  // 47 about
        "RESTART", "MAIN MENU",                                 // 48, 49 pause menu (list 19)
        "PLAY WITH SOUND",                                      // 50 sound question (list 20)
        "VERSION %0",                                           // 51 list 12
        "UNUSED",                                               // 52
        "TIME UP",                                              // 53 the clock ran out
        "UNUSED",                                               // 54
        "NEW CUP RECORD",                                       // 55 cup record name entry
        "LEAVE THE RACE",                                       // 56 question from pause menu
        "QUIT THE GAME",                                        // 57 question
        "UNUSED", "UNUSED", "UNUSED", "UNUSED",                 // 58..61
        "CUP COMPLETE",                                         // 62 after a cup (other case)
    };

    /** Packed list entries (getMenuList): table in bits 10..15, row in bits 0..9. */
    static int t1(int row) {
        // Rows must stay below 1024 to keep clear of the table bits. For example, t1(23) is 1024 +
        // 23 = 1047.
        return 1 << 10 | row;
    }

    /** The 23 menu lists of getMenuList; unused lists are empty. */
    static final int[][] LISTS = {
        {t1(0), t1(1), t1(2), t1(3)},              // 0 main menu: play, options, help, quit
        {},
        {t1(4), t1(5), t1(6)},                     // 2 play menu
        {},
        {t1(23), t1(24), t1(25)},                  // 4 help: texts 65575, 65557, 65583
        {t1(31), t1(31), t1(31), t1(32), t1(32), t1(32), // 5 stage per trackIndex, %0 = 1..3
            t1(33), t1(33), t1(33), t1(34), t1(34), t1(34), t1(35)},
        {t1(31), t1(31), t1(31), t1(32), t1(32), t1(32), // 6 records: stages 0..11, cups A..D,
            t1(33), t1(33), t1(33), t1(34), t1(34), t1(34), // bonus stage
            t1(36), t1(37), t1(38), t1(42), t1(35)},
        {t1(26), t1(27)},                          // 7 car select
        {t1(18), t1(19)},                          // 8 championship menu
        {t1(20), t1(22)},                          // 9 options
        {}, {},
        {t1(51)},                                  // 12 list screen with the version
        {t1(18)},                                  // 13 list screen
        {}, {}, {}, {}, {},
        {t1(45), t1(48), t1(49), t1(3)},           // 19 pause: resume, restart, menu, quit
        {t1(50)},                                  // 20 sound question
        {}, {},
    };

    /** The text files: table 0 in D5, table 1 in D6, each from offset 0. */
    static final int FILE0 = 5, FILE1 = 6;

    /**
     * Writes D2: nothing before byte 5308, then the text-table index (loadTable): the file of
     * the fallback table, then per table a row count and five (file byte, offset short) entries,
     * one per language, all the same; at byte 5341 the 23 lists (a count, then packed ids).
     */
    static byte[] d2() {
        Out o = new Out();
        // The index takes 33 bytes: the fallback file byte, then for each of the two tables a
        // count byte and five 3-byte entries. 5308 + 33 = 5341.
        o.at(5308, "D2 text index");
        o.b(FILE0);
        o.b(TABLE0.length);
        for (int lang = 0; lang < 5; lang++) {
            o.b(FILE0).s(0);
        }
        o.b(TABLE1.length);
        for (int lang = 0; lang < 5; lang++) {
            o.b(FILE1).s(0);
        }
        o.at(5341, "D2 menu lists");
        check(LISTS.length == 23, "D2 needs 23 lists");
        for (int[] list : LISTS) {
            o.s(list.length);
            for (int id : list) {
                o.s(id);
            }
        }
        return o.bytes();
    }

    /**
     * A text file for loadTable: each row is its length (7 bits a byte, low first, bit 7 set
     * when another byte follows), then one byte per glyph code or control code.
     */
    static byte[] textFile(String[] rows) {
        Out o = new Out();
        for (String row : rows) {
            byte[] codes = glyphs(row);
            int n = codes.length;
            // Empty rows are rejected. The bound 1 << 14 keeps the length within two bytes, and
            // the second byte stays under 128, so it needs no continuation bit.
            check(n > 0 && n < 1 << 14, "bad row length");
            if (n < 128) {
                o.b(n);
            } else {
                // A 300-glyph row gets 300 & 0x7F | 0x80 = 0xAC, then 300 >> 7 = 2.
                o.b(n & 0x7F | 0x80).b(n >> 7);
            }
            o.raw(codes);
        }
        return o.bytes();
    }

    /**
     * Glyph codes of toCharCodes: ' ' 0 (also the word break of drawText), '.' 5, digits 6..15,
     * letters 16..41; '\n' is control code 3 (line break) and "%k" control code 4 then 7 + k.
     */
    static byte[] glyphs(String s) {
        Out o = new Out();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                o.b(0);
            } else if (c == '.') {
                o.b(5);
            } else if (c >= '0' && c <= '9') {
                o.b(c - '0' + 6);
            } else if (c >= 'A' && c <= 'Z') {
                o.b(c - 'A' + 16);
            } else if (c == '\n') {
                o.b(3);
            } else if (c == '%') {
                // The character after '%' is taken as the digit k. A '%' at the end of a string
                // throws StringIndexOutOfBoundsException.
                o.b(4).b(s.charAt(++i) - '0' + 7);
            } else {
                // Lowercase letters and other punctuation have no glyph, so a row containing them
                // stops the build.
                throw new IllegalArgumentException("no glyph for '" + c + "' in " + s);
            }
        }
        return o.bytes();
    }

    // ---------------------------------------------------------------- sounds (SB, S0)

    /**
     * Writes SB (loadResources): group count, a short size and that many bytes of group table
     * (a little-endian offset per group, then at each offset a track count and the track ids),
     * the track count, a MIME type index per track, an (offset, length) short pair per track
     * into S0, and the zero-terminated MIME types. Group 0: title music (track 0); group 1: the
     * race sounds (1 checkpoint, 2 finish, 3 green light, 4 red light). All five tracks share
     * the one silent MIDI file in S0: MicroEmulator's MIDI player reports the player states that
     * playTrack waits for, its WAV player does not.
     */
    static byte[] sb(int soundLength) {
        // Offsets 4 and 6, stored as little-endian shorts, point just past the 4-byte offset list.
        // At 4 there is one track, 0. At 6 there are four tracks, 1 to 4. That makes 11 bytes in
        // all.
        byte[] groups = {4, 0, 6, 0, 1, 0, 4, 1, 2, 3, 4};
        Out o = new Out();
        o.b(2).s(groups.length).raw(groups);
        o.b(5);
        // Every track gets MIME type index 0, the one type written at the end.
        for (int t = 0; t < 5; t++) {
            o.b(0);
        }
        for (int t = 0; t < 5; t++) {
            // Every track plays all of S0 from offset 0.
            o.s(0).s(soundLength);
        }
        o.b(1).raw("audio/midi".getBytes()).b(0);
        return o.bytes();
    }

    /**
     * S0: two seconds of silence, a standard MIDI file (format 0, 96 ticks a quarter note at
     * the default 120 beats a minute) whose one track holds no note, only its end 384 ticks on
     * (a variable-length 0x83 0x00). MIDI numbers are big-endian.
     */
    static byte[] silentMidi() {
        // The delta 0x83 0x00 = 3 x 128 + 0 = 384 ticks. That is four quarter notes at 96 a
        // quarter, or 2 s at 120 beats a minute. FF 2F 00 is the end-of-track event.
        byte[] track = {(byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
        Out o = new Out();
        // The header has length 6, format 0, one track and division 0x60 = 96 ticks a quarter
        // note.
        o.raw("MThd".getBytes()).raw(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60});
        // The track length is a 4-byte big-endian count. Only its last byte is set, which holds
        // because the track is 5 bytes.
        o.raw("MTrk".getBytes()).raw(new byte[] {0, 0, 0, (byte) track.length}).raw(track);
        return o.bytes();
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws IOException {
        // This is set before any AWT class is used, so BufferedImage and ImageIO run without a
        // display.
        System.setProperty("java.awt.headless", "true");
        File out = new File(args.length > 0 ? args[0] : "target/classes");
        write(out, "game/D0", d0());
        write(out, "game/D1", d1());
        write(out, "game/D2", d2());
        write(out, "game/D3", d3());
        write(out, "game/D4", d4());
        // The file names follow FILE0 and FILE1 so that they match the file bytes in D2's index.
        write(out, "game/D" + FILE0, textFile(TABLE0));
        write(out, "game/D" + FILE1, textFile(TABLE1));
        byte[] sound = silentMidi();
        // SB's offset and length pairs need the length of S0, so S0 is built first.
        write(out, "game/SB", sb(sound.length));
        write(out, "game/S0", sound);
        // loadImage: blank (fully transparent) sheets, as large as their frame rectangle.
        for (int i = 0; i < SHEETS.length; i++) {
            File png = new File(out, "AR2/BS" + i + ".png");
            png.getParentFile().mkdirs();
            // A new TYPE_INT_ARGB image has every pixel 0, alpha included, so the sheet is fully
            // transparent.
            BufferedImage image = new BufferedImage(SHEETS[i][1], SHEETS[i][2],
                BufferedImage.TYPE_INT_ARGB);
            ImageIO.write(image, "png", png);
        }
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what);
        }
    }

    static int[][] concat(int[][] a, int[][] b) {
        int[][] r = new int[a.length + b.length][];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Little-endian byte writer. */
    static class Out extends ByteArrayOutputStream {
        Out b(int v) {
            // write(int) keeps only the low 8 bits. s and i rely on this to split values, and it
            // also truncates an out-of-range value without error.
            write(v);
            return this;
        }

        Out s(int v) {
            return b(v).b(v >> 8);
        }

        Out i(int v) {
            return s(v).s(v >> 16);
        }

        Out raw(byte[] v) {
            write(v, 0, v.length);
            return this;
        }

        /** Pads with zeros up to a fixed offset that a reader skips to; fails if past it. */
        Out at(int offset, String what) {
            // This throws rather than moving the offset, so data written past a fixed start is
            // never silently misread.
            check(size() <= offset, what + " must start at " + offset + ", data reaches " + size());
            while (size() < offset) {
                write(0);
            }
            return this;
        }

        byte[] bytes() {
            return toByteArray();
        }
    }
}
