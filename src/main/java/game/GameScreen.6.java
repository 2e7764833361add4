package game;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static int SCREEN_WIDTH = 176;
    public static int SCREEN_HEIGHT = 220;
    public long frameDelay;
    public long startTime;
    // flag to know if game is running
    public boolean running = false;
    public long elapsed = 0L;
    public char[] footerText = null;
    public Graphics m_g;
    public Graphics m_gBack;
    public byte[] m_buf;
    public Player m_player;
    public static Font g_font0;
    public static char[][] strings;
    public static Graphics g_gGame;
    public static char[] lineBuffer = new char[64];
    public static char[] numberBuffer = new char[64];
    public Rng moonRng;
    public Rng spreadRng;
    public Rng trackRng;
    public int camX;
    public int camY;
    public int camZ;
    public int worldPos;
    public int sceneCounter;
    public int skyColor;
    public int groundColor;
    public int stripeColor;
    public int curveOffset;
    public int curveSpeed;
    public int[] gameState;
    public int[] extraState;
    public int[] markers;
    public int score;
    public int lives;
    public int combo;
    public int bonusIndex;
    public int hits;
    public byte pauseFlag;
    public byte crashFlag;
    public byte boostFlag;
    public int boostTimer;
    public int[] pathX;
    public int[] pathY;
    public long lastTick;
    public int menuIndex = 0;
    public int resourceSet = 0;
    public int[] g_isDif = {50, 52, 51, 50, 56};
    public int stage;
    public char[] textBuffer;
    public int frameCount;
    public int roadWidth;
    public int roadWidthScaled;
    public int baseHeight;
    public int clipDepth;
    public byte[] curves;
    public byte[] hills;
    public int clipHeight;
    public byte[] hillProfile;
    public int[] rowX;
    public int[] rowWidth;
    public int[] rowDepth;
    public int curveStart;
    public int curveSlope;
    public int curveBase;
    public int pX;
    public int pTop;
    public int pY;
    public int pScale;
    public int rowStart;
    public int rowEnd;
    public int level;
    public int trackLength;
    public int[] segmentKinds;
    public int progress;
    public byte[] tileTypes;
    public int[] params;
    public int[] checkpoints;
    public int[] counters;
    public int finishSegment;
    public byte alive;
    public byte jumpFlag;
    public int variant;
    public int particleCount;
    public int[] particles;
    public int loadStep;
    public int[] tableData;
    public int[] extraX;
    public int[] extraY;
    public int markerX;
    public int markerY;
    public int sceneBase;
    public int sceneSpacing;
    public int[] decoZ;
    public int[] decoX;
    public int[] decoType;
    public int decoBlock;
    public int[] objects;
    public int[] objectState;
    public int[] objectTimer;
    public int blockBase;
    public byte clipState;
    public byte finishVisible;
    public byte checkpointIndex;
    public int blockIndex = -1;
    public int[] pending;
    public int extraCount;
    public int[] drawOrder;
    public int drawCount;
    public int lastZone;
    public int zone = 0;
    public int objectCursor = 0;
    public int objectLimit = 0;
    public int loadFlag = 0;
    public int clipBottom;

    // projects a track point to the screen; false when it lies too far ahead
    public boolean projectPoint(int x, int y, int z) {
        int px = x * 256 >> 8;
        int py = y * 256 >> 8;
        // The z axis is a ring of curves.length blocks of 65536 units each. zIndex picks the block
        // whose curve and hill values apply, and z >> 8 & 0xff picks the row inside that block.
        int zIndex = (z >> 16) % curves.length;
        int w = (hillProfile[z >> 8 & 0xff] * hills[zIndex] >> 4) + baseHeight;
        int depth = (z >> 8) - (camZ >> 8);

        // A point 16 or more rows behind is moved one full ring ahead (512 rows with two blocks).
        // This lets a point just across the seam count as ahead, and it keeps depth + 16 positive
        // in the divisions below.
        if (depth <= -16) {
            depth += curves.length << 8;
        }
        if (depth >= 96) {
            return false;
        }

        // At depth 0 pY is 205, one row below the 204-row play area. At depth 16 the road line
        // sits w/2 higher.
        pY = 1 + (SCREEN_HEIGHT - 16) - depth * w / (depth + 16);
        pTop = SCREEN_HEIGHT - 16 - depth * (w - (py >> 8)) / (depth + 16) - (py >> 8);

        // s is the curvature summed row by row: c times the triangular number of depth. For
        // example, depth 4 and curve 3 give 5 * 12 >> 1 = 30. Past curveStart a new sum starts,
        // continuing from curveBase and curveSlope.
        int s;
        if (depth < curveStart) {
            s = (depth + 1) * (depth * curves[zIndex]) >> 1;
        } else {
            s = ((depth + 1 - curveStart) * ((depth - curveStart) * curves[zIndex]) >> 1)
                    + curveBase + curveSlope * (depth - curveStart);
        }
        // 88 is half of the 176-pixel width. The lateral offset shrinks by 16 / (depth + 16), so x
        // = 40 << 8 lands 40 pixels from centre at depth 0 and 20 pixels at depth 16.
        pX = 88 + ((s >> 10) - (camX >> 8) + (px * 16 >> 8) / (depth + 16));
        // This gives 65536 at depth 0 and 9446 at depth 95. drawColumn turns it into a frame
        // number.
        pScale = 1048576 / (depth + 16);
        return true;
    }

    public void restartLevel(int difficulty, int leve, int lvl, int cont) {
        loadStep = 0;
        loadFlag = 0;
        advanceLoad(difficulty, leve, lvl, cont);
    }

    // loads the level one step per call; returns 100 when done
    public int advanceLoad(int difficulty, int leve, int lvl, int cont) {
        // These resets run on every call, not only the first.
        score = 0;
        lives = 5;
        crashFlag = 0;
        jumpFlag = 0;
        pauseFlag = 0;
        hits = 0;
        checkpointIndex = 0;
        alive = 1;
        combo = 0;
        menuIndex = 0;
        boostFlag = 0;
        boostTimer = 0;
        freeSlot(0);

        if (stage != 7 && stage != 8) {
            variant = 0;
        } else {
            variant = 1;
        }

        progressBar(0, SCREEN_HEIGHT - 16, SCREEN_WIDTH, 16, loadStep, 5, 0, 16769109, m_g);

        // Steps must run in order. Step 1 shifts trackLength, and setLevel needs the arrays,
        // params and checkpoints from step 0. A call at step 6 or later returns 100; restartLevel
        // goes back to step 0.
        if (loadStep == 0) {
            tableData = new int[35];
            InputStream stream = openResource("D3");
            skipTo(stream, 8754);
            readInts(stream, tableData, 0, 35);
            closeQuietly(stream);
            progress = 0;
            markerX = -32;
            markerY = -32;
            // One entry per scanline, 0..204.
            rowX = new int[SCREEN_HEIGHT - 16 + 1];
            rowWidth = new int[SCREEN_HEIGHT - 16 + 1];
            rowDepth = new int[SCREEN_HEIGHT - 16 + 1];
            tileTypes = new byte[128];
            // scatter tile kinds 1, 2 and 3 over free random slots
            for (int n = 0; n < 38; n++) {
                int slot;
                // Only 89 of the 128 slots get filled, so a free slot always exists and this loop
                // ends.
                for (slot = spreadRng.next() & 0x7f; tileTypes[slot] != 0; slot = spreadRng.next() & 0x7f) {}
                tileTypes[slot] = 1;
            }
            for (int n = 0; n < 32; n++) {
                int slot;
                for (slot = spreadRng.next() & 0x7f; tileTypes[slot] != 0; slot = spreadRng.next() & 0x7f) {}
                tileTypes[slot] = 2;
            }
            for (int n = 0; n < 19; n++) {
                int slot;
                for (slot = spreadRng.next() & 0x7f; tileTypes[slot] != 0; slot = spreadRng.next() & 0x7f) {}
                tileTypes[slot] = 3;
            }
            hillProfile = new byte[256];
            curves = new byte[2];
            hills = new byte[2];
            decoBlock = -1;
            decoZ = new int[24];
            decoX = new int[24];
            decoType = new int[24];
            objectState = new int[18];
            objectTimer = new int[18];
            objects = new int[36];
            pending = new int[1];
            drawOrder = new int[18];
            params = new int[46];
            counters = new int[12];
            for (int n = 0; n < 18; n++) {
                objectState[n] = 0;
            }
            this.level = difficulty;
            bonusIndex = 0;
            segmentKinds = new int[360];
            InputStream stream1 = openResource("D4");
            // skip the records of the preceding levels, each ends with 255
            for (int n = 0; n < difficulty; n++) {
                // The first byte is read outside the loop, so a leading 255 does not end the
                // record.
                readByte(stream1);
                for (int value = 0; value != 255; value = readByte(stream1)) {}
            }
            // Each difficulty always starts from the same seed.
            trackRng.seed((difficulty << 7) + 151293);
            int n = 0;
            while (n < segmentKinds.length) {
                // % binds before <<, so this is a value in -4..4 placed in the top byte.
                segmentKinds[n++] = trackRng.next() % 5 << 24;
            }
            trackLength = 0;
            // Record order: width, 14 params, 26 params, a counter, the pair count, the pairs,
            // then the finish block.
            roadWidth = readByte(stream1) << 1;
            roadWidthScaled = roadWidth * 256 >> 8;
            for (int k = 0; k <= 13; k++) {
                params[k] = readByte(stream1);
            }
            for (int k = 0; k <= 25; k++) {
                params[14 + k] = readByte(stream1);
            }
            counters[2] = readByte(stream1);
            counters[2] *= 10;
            checkpoints = new int[readByte(stream1) * 2];
            for (int k = 0; k < checkpoints.length; k++) {
                checkpoints[k] = readByte(stream1);
            }
            finishSegment = readByte(stream1);
            counters[0] = 0;
            counters[9] = 0;
            params[40] = 0;
            counters[6] = 0;
            // This is 512 blocks; step 1 shifts it to 33554432.
            trackLength = 512;
            closeQuietly(stream1);
            return ++loadStep;
        }

        if (loadStep == 1) {
            trackLength <<= 16;
            camX = 0;
            camY = 0;
            // Play starts 6144 units before the seam: worldPos is 33548288, and camZ is 124928
            // because trackLength is a multiple of 131072.
            worldPos = (-6144 + trackLength) % trackLength;
            camZ = worldPos % (curves.length << 16);
            setLevel(cont);
            return ++loadStep;
        }

        if (loadStep == 2) {
            initTrack(leve, lvl);
            return ++loadStep;
        }

        if (loadStep == 3) {
            acquireSlot(12);
            acquireSlot(14);
            return ++loadStep;
        }

        if (loadStep == 4) {
            return ++loadStep;
        }

        if (loadStep == 5) {
            this.gameState[3] = 0;
            System.gc();
            return ++loadStep;
        }

        // 40 particles of 7 ints each.
        particles = new int[280];
        for (int n = 0; n < 40; n++) {
            resetParticle(n, 0, 0, particles);
        }
        particleCount = 0;
        return 100;
    }

    public void releaseResources() {
        extraX = null;
        extraY = null;
        tableData = null;
        pathY = null;
        pathX = null;
        particles = null;
        rowX = null;
        rowWidth = null;
        rowDepth = null;
        hillProfile = null;
        curves = null;
        hills = null;
        gameState = null;
        decoZ = null;
        decoX = null;
        decoType = null;
        objectState = null;
        objectTimer = null;
        objects = null;
        pending = null;
        drawOrder = null;
        segmentKinds = null;
        extraState = null;

        freeSlot(1);
        if (resourceSet == 0) {
            freeSlot(3);
        } else {
            freeSlot(2);
        }
        // sceneBase >> 16 is twice the scene number, so this frees the pair setLevel took: slots 4
        // and 5 for scene 0, up to 10 and 11 for scene 3.
        freeSlot(4 + (sceneBase >> 16));
        freeSlot(5 + (sceneBase >> 16));
        freeSlot(12);
        freeSlot(14);
        stopGroup(false);

        tileTypes = null;
        System.gc();
        System.gc();

        acquireSlot(18);
        acquireSlot(0);
    }

    /**
     * Only scenes 0..3 take slots and set colors. Any other value keeps the old colors but still
     * sets sceneBase.
     */
    public void setLevel(int l_final) {
        if (l_final == 1) {

            acquireSlot(6);
            acquireSlot(7);

            skyColor = 8699901;
            groundColor = 11768922;
            stripeColor = 12821328;
            sceneSpacing = 11;

        } else if (l_final == 2) {

            acquireSlot(8);
            acquireSlot(9);

            if (variant == 1) {
                skyColor = 11386591;
            } else {
                skyColor = 10671615;
            }

            groundColor = 12501707;
            stripeColor = 13619151;
            sceneSpacing = 11;

        } else if (l_final == 0) {

            acquireSlot(4);
            acquireSlot(5);

            skyColor = 9015946;
            groundColor = 13282643;
            stripeColor = 11966525;
            sceneSpacing = 11;

        } else if (l_final == 3) {

            acquireSlot(10);
            acquireSlot(11);

            skyColor = 11057345;
            groundColor = 13419160;
            stripeColor = 13610584;
            sceneSpacing = 11;

        }

        sceneBase = l_final << 17;
        sceneCounter = 0;
        lastZone = -1;
        curveOffset = 0;
        curveSpeed = 0;
        counters[11] = 0;

        // This fills the camera's zone and the next one. lastZone -1 forces the first, and the
        // second always differs from it.
        updateZone2((camZ >> 16) % 2, worldPos % trackLength);
        updateZone2(((camZ >> 16) + 1) % 2, (worldPos + 65536) % trackLength);
        drawCount = 1;
    }

    // places a block of objects at a track position
    public int spawnBlock(int p) {
        int pos = p + Math.abs(trackRng.next() % 9);

        // When params[39] is 1, a block is skipped once right after a run that set params[40].
        if (params[40] == 1 && params[39] == 1) {
            params[40] = 0;
            return p;
        }

        if (Math.abs(trackRng.next() % 100) < params[19] && hills[zone] < 7) {
            pos = spawnRun(pos, params[22], params[23]);
        }

        // params[18] - params[17] + 1 must not be zero, or the modulus throws ArithmeticException.
        int wallSize = Math.abs(trackRng.next() % (params[18] - params[17] + 1)) + params[17];

        // The offset may be negative and lies within ±roadWidth/2. roadWidth must be at least 2,
        // and the offset must fit a signed byte.
        int to = trackRng.next() % (roadWidth / 2);
        // The loop stops when the zone's 9 slots are full, so a wall can end up shorter than
        // wallSize.
        for (int i = 0; i < wallSize && objectCursor < objectLimit; i++) {

            // 6684672 is type 102.
            objects[objectCursor + 1] = 6684672;
            objects[objectCursor] = (pos << 8) + blockBase;
            objects[objectCursor + 1] |= to << 24;
            objectState[objectCursor / 2] = 0;

            if ((trackRng.next() & 1) == 1) {
                to += (i + 1) * getWidth(917520);
            } else {
                to -= (i + 1) * getWidth(917520);
            }

            // A step that leaves the road wraps back in from the other side.
            if (to <= -roadWidth / 2) {
                to += roadWidth;
            } else if (to >= roadWidth / 2) {
                to -= roadWidth;
            }

            int bph = getHeight(917520);
            if ((trackRng.next() & 1) == 1) {
                bph >>= 1;
            }

            // bph must still be above 0 after halving, or the modulus throws.
            pos += Math.abs(trackRng.next() % bph);

            objectCursor += 2;
        }

        return p;
    }

    public int placeSprite(int p) {

        int end = spawnRun(p, params[32], params[33]);

        if (objectCursor < objectLimit) {

            // This flattens the zone's hill and places type 103 eight rows past the run.
            hills[zone] = 0;
            objects[objectCursor + 1] = 6750208;
            objects[objectCursor] = (end + 8 << 8) + blockBase;
            objects[objectCursor + 1] |= 0;
            objectState[objectCursor >> 1] = 0;

            objectCursor += 2;
        }
        return p;
    }

    // places a random row of objects; returns the position after it
    public int spawnRun(int p, int min, int max) {
        int to = trackRng.next() % (roadWidth >> 1);
        int wallSize = Math.abs(trackRng.next() % (max - min + 1)) + min;
        for (int i = 0; i < wallSize && objectCursor < objectLimit; i++) {

            // Rows must stay below 256; a row of 256 would shift word 0 into the next block.
            if (p > 255) {
                p -= 255;
            }

            // Slot layout: word 0 is the absolute position, blockBase + row << 8. Word 1 holds
            // type << 16 (6619136 is 101), height in bits 8..15 and a signed lateral offset in the
            // top byte.
            objects[objectCursor + 1] = 6619136;
            objects[objectCursor] = (p << 8) + blockBase;
            objects[objectCursor + 1] |= to << 24;
            objectState[objectCursor / 2] = 0;

            if ((trackRng.next() & 1) == 1) {
                to += (i + 1) * 51;
            } else {
                to -= (i + 1) * 51;
            }

            if (to <= -roadWidth / 2) {
                to += roadWidth;
            } else if (to >= roadWidth / 2) {
                to -= roadWidth;
            }

            int bph = 11;

            if ((trackRng.next() & 1) == 1) {
                bph >>= 1;
            }

            p += Math.abs(trackRng.next() % bph);

            objectCursor += 2;
        }

        // Even a run cut short by full slots sets the flag; only a wallSize of 0 clears it.
        params[40] = wallSize != 0 ? 1 : 0;

        p += 11;

        return p;
    }

    // fills the object slots of one track zone
    public void updateZone2(int pn, int worldPos) {
        this.zone = pn;
        // Each zone owns 18 ints of objects (9 slots) and the matching objectState entries; zone 1
        // uses objects 18..35.
        this.objectCursor = this.zone * 18;
        objectLimit = this.objectCursor + 18;
        blockBase = worldPos & ~0xffff;

        // A zone's contents are generated only when the zone changes. setLevel sets lastZone to -1
        // to force this.
        if (pn != lastZone) {

            blockIndex = ((worldPos & ~0xffff) >> 16) - 1;

            // Math.abs comes after %, so the roll is always 0..99. Because of <=, a chance of 0
            // still passes when the roll is 0.
            if (Math.abs(trackRng.next() % 100) <= params[0]) {
                int xx = trackRng.next() % params[1];
                // There is no Math.abs here, so curvature may be negative. params[1] must not be
                // zero.
                curves[this.zone] = (byte) xx;
            }

            if (Math.abs(trackRng.next() % 100) <= params[7]) {
                int n = Math.abs(trackRng.next() % params[8]);
                hills[this.zone] = (byte) n;
            }

            int dep = 1;

            int i = 0;
            // checkpoints holds pairs, and only the even entries are compared. At most one
            // checkpoint is placed per block, and none on finishSegment.
            while (i < checkpoints.length) {
                if (checkpoints[i] != blockIndex || blockIndex == finishSegment) {
                    i += 2;
                    continue;
                }
                checkpointIndex = (byte) i;
                objects[this.objectCursor + 1] = 6881280;
                objects[this.objectCursor] = blockBase;
                objectState[this.objectCursor >> 1] = 0;
                this.objectCursor += 2;
                // dep moves in quarters of 64 rows. A checkpoint or type-100 object uses up one
                // quarter of the spawn points.
                dep += 64;
                break;
            }

            if (blockIndex < 0 || blockIndex == finishSegment - 1) {
                objects[this.objectCursor + 1] = 6553600;
                objects[this.objectCursor] = blockBase;
                objectState[this.objectCursor >> 1] = 0;
                this.objectCursor += 2;
                dep += 64;
            }

            int flag = curves[this.zone] < params[6] ? 1 : 0;

            // Block 0 and blocks from finishSegment - 1 onward get no random objects.
            if (blockIndex != 0 && blockIndex < finishSegment - 1) {

                int flagSp = 0;
                // Spawn points are at rows 1, 65, 129 and 193. A block needs curvature below
                // params[6]. When params[13] is 1, blocks stay out of rows 129 and up if the hill
                // is 4 or more.
                for (; dep < 256; dep += 64) {

                    int chance = params[14] * flag;
                    if (params[13] == 1 && hills[this.zone] >= 4 && dep >= 129) {
                        chance = 0;
                    }

                    if (Math.abs(trackRng.next() % 100) < chance) {

                        spawnBlock(dep);

                    } else {
                        int num0 = params[34];
                        if (blockIndex > 1) {
                            // At most one placeSprite per zone, and never in blocks 0 or 1.
                            if (flagSp < 1 && Math.abs(trackRng.next() % 100) < num0) {
                                placeSprite(dep);
                                flagSp++;
                            } else if (flag == 0) {
                                int numsbx = params[24];

                                if (Math.abs(trackRng.next() % 100) < numsbx) {
                                    spawnRun(dep + Math.abs(trackRng.next() % 31), params[27], params[28]);
                                }
                            }
                        }
                    }
                }
            }

            // mark the remaining slots of the zone as empty
            for (int cursor = this.objectCursor; cursor < objectLimit; cursor += 2) {
                // MAX_VALUE marks a slot as empty; renderScene skips these.
                objectState[cursor >> 1] = Integer.MAX_VALUE;
                objects[cursor + 1] = 6619136;
                objects[cursor] = this.zone * 256 + 255;
            }

            // The difficulty ramp runs once per new zone: each value moves by its step until it
            // reaches its bound, and can pass the bound by up to one step. params[19] and
            // params[29] fall; the rest rise.
            if (params[14] < params[16]) {
                params[14] += params[15];
            }

            if (params[19] > params[21]) {
                params[19] -= params[20];
            }

            if (params[24] < params[26]) {
                params[24] += params[25];
            }

            if (params[29] > params[31]) {
                params[29] -= params[30];
            }

            if (params[34] < params[36]) {
                params[34] += params[35];
            }

            if (params[8] < params[12]) {
                params[8] += params[11];
            }

            if (params[7] < params[10]) {
                params[7] += params[9];
            }

            if (params[1] < params[5]) {
                params[1] += params[4];
            }

            if (params[0] < params[3]) {
                params[0] += params[2];
            }

            lastZone = pn;
        }
    }

    public void drawColumn(int param1, int param2, int param3, int param4) {

        // Only types 0..3 and types 100 and up are drawn; types 4..99 are skipped.
        if ((param4 < 4 || param4 >= 100) && projectPoint(param1, param2, param3)) {

            // This picks one of 16 frames per sprite, with 0 the nearest. pScale 65536 gives a
            // negative value, clamped to 0; 9446 gives 15.
            int depthShift = (55188 - pScale) / 2864;
            if (depthShift < 0) {
                depthShift = 0;
            } else if (depthShift >= 16) {
                depthShift = 15;
            }

            int index;

            // Types 100 and 103 draw nothing here. Types 102 and 103 set finishVisible for the
            // sprite drawn after the scene.
            if (param4 == 101) {
                index = 917504;
            } else if (param4 == 102) {
                index = 917520;
                finishVisible = 1;
            } else {
                if (param4 == 100 || param4 == 103) {
                    if (param4 == 103) {
                        finishVisible = 1;
                    }
                    return;
                }
                if (param4 == 105) {
                    // chequered banner across the road
                    if (projectPoint(-((roadWidth << 7) + 5888), 30720, param3 % (curves.length << 16))) {
                        int left = pX;
                        int top = this.pTop;
                        if (projectPoint((roadWidth << 7) + 5888, 24576, param3 % (curves.length << 16))) {
                            int width = pX - left;
                            int height = this.pTop - top;

                            m_g.setColor(16777215);
                            m_g.fillRect(left, top, width, height);
                            m_g.setColor(0);
                            m_g.drawLine(left, pY, left, top);
                            m_g.drawLine(pX, pY, pX, top);
                            // This keeps the banner's bottom edge from going past row 204.
                            if (height + top >= SCREEN_HEIGHT - 16) {
                                height -= height + top - (SCREEN_HEIGHT - 16);
                            }
                            m_g.setClip(left, top, width, height);
                            // The square width is in 16.16 fixed point, about a twelfth of the
                            // banner. Each pass draws one square in the top half and the next
                            // square along in the bottom half.
                            int sizeX = (width + 6 << 16) / 12;
                            for (int w = left << 16; w < pX << 16; w += sizeX << 1) {
                                m_g.fillRect(w >> 16, top, sizeX >> 16, height / 2);
                                m_g.fillRect(w + sizeX >> 16, top + height / 2, sizeX >> 16, height / 2 + 1);
                            }

                            m_g.setClip(0, 0, 176, SCREEN_HEIGHT - 16);
                            return;
                        }
                    }
                    return;
                }
                // sceneBase (scene << 17) gives each scene its own sprite range, with 16 frames
                // per type.
                index = 327680 + param4 * 16 + sceneBase;
            }

            if (param4 != 105) {
                drawSprite(pX, this.pTop, index + depthShift, m_g, m_gBack);
            }
        }
    }

    public void renderScene() {

        // draws the striped rows
        for (int dep = this.rowStart; dep < rowEnd; dep++) {
            m_g.setColor(16777215);
            m_g.drawLine(rowX[dep], dep, rowX[dep] + rowWidth[dep], dep);
            m_g.setColor(0);
            // The start parity flips every 3 depth units, so the eighth-wide dashes alternate from
            // row to row.
            for (int i = rowDepth[dep] / 3 & 1; i < 8; i += 2) {
                m_g.drawLine(rowX[dep] + (rowWidth[dep] * i >> 3), dep, rowX[dep] + (rowWidth[dep] * (i + 1) >> 3), dep);
            }
        }

        int gap = 8;
        // Decorations come in groups of 8 rows (2048 units), giving 16384 groups around the track.
        int g_index = (worldPos >> 8) / gap % ((trackLength >> 8) / gap);

        // regenerates the roadside decorations when a new block comes into view
        if (g_index != decoBlock) {

            decoBlock = g_index;

            for (int i = 0; i < 24; i += 2) {

                // Reseeding from level and group gives a group the same decorations every time it
                // comes back into view. Each pass places one decoration per side and moves on,
                // covering 12 groups.
                moonRng.seed((level << 11) + g_index);
                int m = g_index * gap + (gap >> 1) + Math.abs(moonRng.next() >> 11) % (gap >> 1);
                decoZ[i + 0] = (m << 8) % trackLength;
                int offset = Math.abs(moonRng.next() >> 17) % 192;
                // + binds before <<, so the whole sum becomes 8.8 fixed point.
                decoX[i + 0] = offset + ((roadWidth >> 1) + 60) << 8;
                int type = moonRng.next() >> 23 & 0x7f & 3;
                decoType[i + 0] = type;

                m = g_index * gap + (gap >> 1) + Math.abs(moonRng.next() >> 11) % (gap >> 1);
                decoZ[i + 1] = (m << 8) % trackLength;
                offset = Math.abs(moonRng.next() >> 17) % 192;
                decoX[i + 1] = -offset - ((roadWidth >> 1) + 60) << 8;
                type = moonRng.next() >> 23 & 0x7f & 3;
                decoType[i + 1] = type;

                g_index = (g_index + 1) % ((trackLength >> 8) / gap);
            }
        }

        int g_c_372 = (worldPos - 4096 + trackLength) % trackLength;
        int g_c_377 = (worldPos + 24576) % trackLength;

        extraCount = 0;
        drawCount = 0;

        for (int dep = 0; dep < 18; dep++) {
            if (objectState[dep] != Integer.MAX_VALUE) {
                drawOrder[drawCount++] = dep << 1;
            }
        }

        int pn2 = drawCount - 1;
        int pn3 = extraCount - 1;
        clipState = 0;
        finishVisible = 0;

        int i1 = 23;

        // draws decorations and objects from back to front
        while (i1 >= 0 || pn2 >= 0 || pn3 >= 0) {
            int source = 0;
            int decoPos;
            if (i1 >= 0) {
                decoPos = decoZ[i1];
                // Positions more than 4096 units behind are moved one lap ahead, so they sort as
                // far away.
                if (decoPos < (worldPos - 4096 + trackLength) % trackLength) {
                    decoPos += trackLength;
                }
            } else {
                decoPos = Integer.MIN_VALUE;
            }
            if (pn2 >= 0) {
                int objectPos = objects[drawOrder[pn2]] % trackLength;
                if (objectPos < (worldPos - 4096 + trackLength) % trackLength) {
                    objectPos += trackLength;
                }
                // The farther candidate is drawn first; on a tie the decoration goes first.
                if (objectPos > decoPos) {
                    source = 1;
                }
            }

            int x;
            int y;
            int z;
            int type;
            if (source == 0) {
                x = decoX[i1];
                y = 0;
                z = decoZ[i1] % (curves.length << 16);
                type = decoType[i1];
                i1--;
            } else if (source == 1) {
                x = objects[drawOrder[pn2] + 1] >> 24 << 8;
                y = (objects[drawOrder[pn2] + 1] >> 8 & 0xff) << 8;
                z = objects[drawOrder[pn2]] % (curves.length << 16);
                type = objects[drawOrder[pn2] + 1] >> 16 & 0xff;
                pn2--;
            } else {
                x = 0;
                y = 0;
                z = 0;
                type = 0;
                pn3--;
            }

            int clipZ = (clipDepth << 8) + camZ;
            int d = z;
            if (d < camZ) {
                d += curves.length << 16;
            }

            // Items beyond clipDepth rows ahead are clipped to clipHeight. clipState only moves
            // from 0 to 1 to 2, because items arrive from far to near.
            if (d > clipZ && clipBottom != clipHeight) {
                if (clipState == 0) {
                    setClip(0, 0, SCREEN_WIDTH, clipHeight);
                    m_g.setClip(0, 0, SCREEN_WIDTH, clipHeight);
                    clipState = 1;
                }
            } else if (clipBottom != SCREEN_HEIGHT - 16 && (clipState == 1 || clipState == 0)) {
                setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - 16);
                m_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - 16);
                clipState = 2;
            }

            if (source != 0 && source != 1) {
                continue;
            }
            drawColumn(x, y, z, type);
        }

        // draw finish line
        if (clipState == 2 && finishVisible == 1) {
            // Drawn at x 88, y (204 >> 3) + 2 = 27.
            drawSprite(SCREEN_WIDTH >> 1, (SCREEN_HEIGHT - 16 >> 3) + 2, 786474, m_g, m_gBack);
        }

        setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - 16);

        drawObject(0);
    }
}
