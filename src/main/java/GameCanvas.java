import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas holding all game state in static fields. One thread repaints in a loop and all logic runs
 * inside paint(); a second thread only starts queued sounds. currentState picks the screen, and
 * pendingState requests a switch on the next paint.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /* ---------- Static fields ---------- */

    public static GameCanvas instance;
    public static boolean paused;

    /* ---------- Constants ---------- */

    // Game action of each digit key 0-9 (and two spare entries)
    private static final byte[] digitActions = {8, 15, 16, 17, 2, 8, 5, 22, 6, 0, 0, 0};

    /* ---------- Intro state ---------- */

    public static int loadStep;

    private static long logoEndTime;
    private static boolean logoDone;
    public static Image currentImage;
    public static Image bannerImage;
    public static Image levelLabelImage;

    /* ---------- View state ---------- */

    public static int progressBase;

    /* ---------- Game state ---------- */

    public static short[] animFrameData;
    public static short[] animOffsets;
    public static short[] animSizes;
    public static int animFrames;
    public static int animCount;
    public static boolean playTitleMusic = true;
    private static boolean saveExists;
    public static final short[] maxAmmo = {1, 1, 9, 9, 200};
    /**
     * In 1/256 px per tick, i.e. 10 px.
     */
    public static final int maxFallSpeed = 2560;
    public static final byte[] fireFrames = {0, 2, 0, 0};
    public static final byte[] shotOffsetsX = {21, 32, 17, 17};
    public static final byte[] shotOffsetsY = {23, 18, 32, 32};
    public static final byte[] specialFireFrames = {1, -1, 2, 2};
    public static final byte[] specialShotOffsetsX = {21, 15, 20, 20};
    public static final byte[] specialShotOffsetsY = {23, 18, 7, 7};
    public static final byte[] shotKinds = {1, 1, 2, 3};
    public static final byte[] attackCooldowns = {6, 10, 15, 15, 1};
    public static final short[] enemyAnimBase = {1, 42, 42, 51, 60, 69, 78, 87, 96, 97, 107, 109, 98, 104, 111, 123, 107, 109,
            125, 115, 119, 127, 128, 130, 137, 145, 146, 147, 140, 149};
    private static int tileTypeCount;
    private static short[] tileData;
    private static int mapWidth;
    private static int doubleMapWidth;
    private static int mapHeight;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int maxPlayerX;
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static final byte[] slopeStarts = {0, 8, 0, 0, 12, 12, 28};
    private static final byte[] slopeEnds = {0, 8, 0, 0, 12, -4, 12};
    private static byte[] ceilingHeights = {0, 0, 0, 16, 16, 16, 16};
    private static final byte[][] slopeHeights = new byte[7][16];
    public static int entityCount;
    public static byte[] entityTypes;
    private static short[] entityX;
    private static short[] entityY;
    private static short[] entityStartX;
    private static int enemyCount;
    private static short[] rangeMinX;
    private static short[] rangeMaxX;
    private static short[] homeMinX;
    private static short[] homeMaxX;
    private static boolean[] enemyFacingLeft;
    private static short[] enemyHealth;
    private static byte[] enemyStates;
    private static byte[] enemyTimers;
    private static byte[] enemyCooldowns;
    private static byte[] enemyAlertTimers;
    private static short[] enemyAux;
    public static short[] bonusPoints = new short[8];
    private static boolean[] sideOpen = new boolean[4];
    /**
     * 65 effect slots. addEffect appends at effectCount, and the update loops pack the list.
     */
    private static byte[] effectTypes = new byte[65];
    private static short[] effectX = new short[65];
    private static short[] effectY = new short[65];
    private static boolean[] effectMirrored = new boolean[65];
    private static short[] effectFrames = new short[65];
    private static short[] effectStartX = new short[65];
    private static short[] effectStartY = new short[65];
    private static int effectCount;
    private static int cellCols;
    private static int cellColsMax;
    private static int cellRows;
    private static int cellRowsMax;
    private static short[] cellStarts;
    private static short[] activeIndices;
    private static int cellIndex;
    private static int activeFrom;
    private static int activeEnd;
    public static int playerX;
    public static int playerY;
    private static int fallCheckY;
    private static int respawnX;
    private static int respawnY;
    private static int playerColumn;
    private static int playerRow;
    private static int playerCell;
    public static boolean facingLeft;
    public static boolean newFacing;
    public static boolean oldFacing;
    public static boolean pushed = false;
    private static int playerMode;
    private static int riddenEnemy = -1;
    private static int walkFrame;
    private static int speedX;
    private static int speedY;
    public static boolean duckRequested;
    public static boolean actionTaken;
    public static int idleTicks;
    public static int pendingJump;
    public static int score;
    public static int shownScore;
    public static int levelStartScore;
    private static int lastScoreGain;
    public static int health;
    private static int lives;
    private static int playerAnim;
    private static int playerAnimTimer;
    private static int playerAnimTick;
    private static short[] ammo = new short[5];
    private static boolean[] weaponOwned = new boolean[5];
    private static int weapon;
    private static int attackWeapon;
    private static int attackCooldown;
    private static boolean disguised;
    private static int gameClock;
    public static boolean invincible;
    public static boolean cheatTriggered;
    public static boolean lookDown;
    private static int itemsLeft;
    private static boolean introRunning;
    public static int level;
    public static int loadedTileset = -1;
    public static boolean gameInProgress;
    public static int difficulty;
    private static int pathLength;
    private static int pathStartX;
    private static int pathEndX;
    private static int pathSteps;
    private static int pathStep;
    private static short[] pathMinX;
    private static short[] pathMaxX;
    private static short[] pathY;
    private static int pathIndex;
    private static int bossIndex;
    private static boolean pathUp;
    private static boolean bossAttacking;
    private static final int[] attackRanges = {0, 48, 20};
    private static int animTick;
    public static int drawTick;
    private static int animFrameBase;
    public static int cameraX;
    public static int cameraY;
    private static int cameraTileX;
    private static int cameraTileY;
    private static int maxCameraX;
    private static int maxCameraY;
    private static int respawnCameraX;
    private static int respawnCameraY;
    public static boolean redrawAll;
    public static int wrapColumns;
    /**
     * Map column and row currently held in each slot of the offscreen tile ring.
     */
    private static final int[] tileColumns = new int[16];
    private static final int[] tileRows = new int[21];
    private static int bufferOffsetX;
    private static int bufferOffsetY;
    private static int bufferColumn;
    private static int bufferRow;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int playerScreenY;
    private static short[] tileSourceX;
    private static short[] tileSourceY;
    public static Image tilesetImage;
    private static int lastPlayerX;
    private static final byte[] bobOffsets = {0, 1, 2, 1};
    private static final int[] cheatCodes = {7496288, 161392, 275024, 5473104, 157552};
    private static final int[] cheatMasks = {268435455, 16777215, 16777215, 268435455, 16777215};
    public static int cheatInput = -1;
    private static int itemHeight;
    private static int menuTextX;
    private static int menuAlign;
    public static int[] menuItems;
    public static int disabledMenuItem;
    private static int menuTop;
    public static int itemTotal;
    public static int cursor;
    public static boolean scrolling;
    public static Image menuImage;
    public static int difficultyOption = 1;
    private static final int[] menuPaddings = {5, 20, 30};
    public static final int[] mainMenuItems = {1, 2, 3, 4, 5, 6, 7, 8, 16, 8, 1, 2};
    public static final int[] mainMenuStates = {112, 0, 116, 115, 118, 114, 1001};
    public static final int[] aboutMenu = {9, 10, 11, 12, 13, 14, 15, 6, 8, 17, 1, 1};
    public static final int[] statusMenu = {8, 39, 8, 35, 1, 1};
    public static final int[] completedMenu = {36, 8, 8, 35, 1, 1};
    public static long statusStartTime;
    private static short[] lineStarts;
    public static int lineCount;
    private static int spriteRowCount;
    private static final int[] spriteRowLines = new int[10];
    private static final int[] spriteRowOffsetX = new int[10];
    public static int slotX0;
    public static int slotY0;
    public static int slotX1;
    public static int slotY1;
    public static int slotX2;
    public static int slotY2;
    public static int slotX3;
    public static int slotY3;
    public static int slotX4;
    public static int slotY4;
    public static int slotX5;
    public static int slotY5;
    public static int slotX6;
    public static int slotY6;
    public static int slotX7;
    public static int slotY7;
    public static int bonusTally;
    public static int fadeInStep = 0;
    public static int fadeOutStep = 10;
    private static int introFrame = 0;
    public static int runnerX = -16;
    public static int levelLabelX = -32;
    public static int digitTimer = 0;
    private static int gridWidth;
    private static int gridRows;
    private static int cellCount;
    private static int cellWidth;
    private static int cellHeight;
    private static int gridX;
    private static int gridY;

    /* ---------- Name entry and hall of fame ---------- */

    public static final byte[] nameBuffer = new byte[120];
    public static byte nameLength;
    private static int gridCursor;
    public static final int hofSize = 10;
    public static final int hofLast = hofSize - 1;
    /**
     * (320 - 150) >> 1 = 85: the ten 15-px rows centred on the screen.
     */
    private static final int hofTop = 320 - hofSize * 15 >> 1;
    public static int hofNewRow = -1;
    public static final byte[][] hofNames = new byte[hofSize][30];
    public static final byte[] hofNameLengths = new byte[hofSize];
    public static final int[] hofScores = new int[hofSize];
    private static int menuImageX;
    private static int lastArrow;
    private static long arrowUntil;

    /* ---------- Sound ---------- */

    public static final int[] optionsMenu = {18, 22, 25, 4, 16, 17, 0, 1};
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    private static final short[] vibrationTimes = {0, 0, 100, 0, 0, 0, 500, 1000, 250, 0, 0};
    private static final boolean[] soundPriority = {true, false, false, false, false, true, true, true, false, false, false};
    private static final Player[] soundPlayers = new Player[11];
    private static int pendingSound = -1;
    private static long nextSoundTime;

    /* ---------- Constructor ---------- */

    public GameCanvas() {
        instance = this;
        currentImage = loadImage("/logo");
        // Mode -1 is the repaint loop and -2 the sound loop; each call waits until its thread has
        // read the mode.
        runInThread(-1);
        runInThread(-2);
    }

    /* ---------- Canvas lifecycle ---------- */

    public final void showNotify() {
        // Intro states (up to 109) are never paused. Clearing heldKeys drops keys whose release
        // may never arrive while the canvas is hidden.
        if (currentState > 109) paused = true;
        heldKeys = 0;
        stopSounds();
    }

    public final void hideNotify() {
        // Handled the same as showNotify: pause if past the intro, clear keys, stop sounds.
        showNotify();
    }

    /* ---------- Input ---------- */

    private final int keyToAction(int keyCode) {
        // Maps a raw key code to one action number; keyPressed and keyReleased set and clear bit 1
        // << action in heldKeys. -6 gives 22, -5 gives FIRE, '*' (42) gives 21, and digits use
        // digitActions.
        if (keyCode == -6) {
            return 22;
        }
        if (keyCode == -5) {
            return Canvas.FIRE;
        }
        if (keyCode == 42) {
            return 21;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return digitActions[keyCode - 48];
        }
        try {
            // Codes getGameAction can't map raise an exception; action 0 is used then.
            return getGameAction(keyCode);
        } catch (Exception ex) {
            return 0;
        }
    }

    public final void keyPressed(int keyCode) {
        // While paused every key is swallowed; only -6 resumes.
        if (paused) {
            heldKeys = 0;
            if (keyCode == -6) {
                paused = false;
            }
            return;
        }
        // Keys are ignored until the pending command has run.
        if (pendingCommand != 0) {
            return;
        }
        int action = keyToAction(keyCode);
        heldKeys |= 1 << action;
        handleKeyPress(keyCode, action);
    }

    public final void keyReleased(int keyCode) {
        // Code 6 is released as -6 so it clears the bit that -6 sets.
        if (keyCode == 6) {
            keyCode = -6;
        }
        int action = keyToAction(keyCode);
        heldKeys &= ~(1 << action);
    }

    /* ---------- Rendering ---------- */

    public final void paint(Graphics g) {
        // The command runs on the paint after the one that drew the wait screen.
        if (pendingCommand != 0) {
            handleCommand();
            pendingCommand = 0;
            return;
        }

        if (pendingState != 0) {
            // State numbers from 1000 up are commands. The screen is blanked and text 5 is shown
            // unless the command is 1003, and the command itself runs on the next paint.
            // currentState 0 keeps render and the pause overlay out of the way meanwhile.
            if (pendingState >= 1000) {
                pendingCommand = pendingState;
                pendingState = 0;
                currentState = 0;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (pendingCommand != 1003) {
                    drawText(g, 0, 0, 120, 160, 5);
                }
                return;
            }
            enterState();
        }

        // Intro: 101 hands over to 103, which draws the image and moves to 104; 104 runs one load
        // task per paint. The logo shows for 2.5 s, then /menu replaces it and the loading bar
        // appears. After the last task the main menu follows.
        if (currentState <= 109) {
            // Intro states: logo, then menu image with a loading bar
            switch (currentState) {
                case 101:
                    pendingState = 103;
                    return;
                case 103:
                    g.drawImage(currentImage, 0, 0, 20);
                    pendingState = 104;
                    if (!logoDone) {
                        logoEndTime = System.currentTimeMillis() + 2500L;
                    }
                    return;
                case 104:
                    g.drawImage(currentImage, 0, 0, 20);
                    loadStep++;
                    if (loadStep <= 12) {
                        if (logoDone && progressBase < 12) {
                            g.setColor(13018368);
                            // The bar grows from progressBase to step 12. With progressBase 0,
                            // step 6 fills 178 * 6 / 12 = 89 of 178 px.
                            g.fillRect(31, 300, (178 * (loadStep - progressBase)) / (12 - progressBase), 7);
                        }
                        runTask(loadStep);
                    } else {
                        pendingState = 105;
                    }
                    break;
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                    break;
            }
            // The first expiry swaps the logo for the menu image and redraws it through 103. The
            // time stays expired, so later passes only move on from 105 to the main menu.
            if (logoEndTime != 0 && System.currentTimeMillis() > logoEndTime) {
                if (logoDone) {
                    if (currentState == 105) {
                        pendingState = 113;
                    }
                } else {
                    logoDone = true;
                    currentImage = loadImage("/menu");
                    pendingState = 103;
                }
            }
            return;
        }

        // Exceptions thrown while drawing a frame are swallowed so the repaint loop keeps going.
        try {
            render(g);
            // The level intro (121) is drawn without the pause overlay.
            if (paused && currentState != 121) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                if (currentState == 112) {
                    g.fillRect(0, 0, 240, 320);
                    int camX = isSpecialLevel() ? 0 : cameraX;
                    // animSizes[31] - 1 works as a mask, so this animation loops correctly only if
                    // its length is a power of two.
                    drawSpritesFlipped(backBuffer, getAnimValue(31, drawTick & animSizes[31] - 1), playerX - camX, playerY - cameraY, facingLeft);
                    drawText(g, 0, 26, 120, 160, 1);
                } else {
                    g.fillRect(0, 268, 240, 52);
                    drawText(g, 0, 26, 120, 270, 1);
                }
                drawText(g, 0, 33, 8, 317, 8);
            }
        } catch (Exception ex) {
        }
    }

    /* ---------- Thread runner ---------- */

    private static int threadState = 0;
    public static boolean shutdownRequested = false;

    // Starts this canvas as a thread in the given mode and waits until the thread has taken it
    private static void runInThread(int threadState) {
        // The mode is passed through a static field. The new thread clears it after reading it,
        // and the loop below waits for that, so a second call can't overwrite the mode before it
        // is read.
        GameCanvas.threadState = threadState;
        new Thread(instance).start();
        while (GameCanvas.threadState != 0) {
            Thread.yield();
        }
    }

    public final void run() {
        int mode = threadState;
        threadState = 0;
        switch (mode) {
            case -1:
                // Repaints as fast as it can; frame pacing happens inside paint through
                // throttleFrame.
                while (!shutdownRequested) {
                    synchronized (this) {
                        repaint();
                    }
                }
                App.instance.destroyQuietly(false);
                return;
            case -2:
                soundLoop();
                return;
        }
    }

    /* ---------- Resource I/O ---------- */

    private static DataInputStream openResource(String path) {
        return new DataInputStream(App.instance.getClass().getResourceAsStream(path));
    }

    private static final int[] alignShifts = {31, 1, 0};

    /**
     * Offset for alignment mode n: 1 centres (-value / 2), 2 aligns to the far edge (-value), and
     * 0 gives 0 because a non-negative width shifted right by 31 is 0. E.g. centring a 40-px text
     * at 120 starts it at 100.
     */
    private static int negativeShift(int n, int value) {
        return -(value >>> alignShifts[n]);
    }

    /* ---------- Bitmap fonts ---------- */

    private static final byte[][] glyphOffsetX = new byte[2][];
    private static final byte[][] glyphOffsetY = new byte[2][];
    private static final byte[][] glyphWidths = new byte[2][];
    private static final byte[] glyphHeights = new byte[2];
    private static final byte[] glyphEmptyWidth = new byte[2];
    private static final byte[] glyphSpacing = new byte[2];
    public static Image[] fontImages = new Image[2];

    private static void loadFont(int index) throws Exception {
        if (fontImages[index] == null) {
            DataInputStream in = openResource("/f" + index + ".def");
            int count = in.readUnsignedByte();
            glyphOffsetX[index] = readBytes(in, count);
            glyphOffsetY[index] = readBytes(in, count);
            glyphWidths[index] = readBytes(in, count);
            glyphHeights[index] = in.readByte();
            glyphEmptyWidth[index] = in.readByte();
            glyphSpacing[index] = in.readByte();
            fontImages[index] = loadImage("/f" + index);
        }
    }

    private static int glyphAdvance(int font, int glyph) {
        // Negative bytes (the space and layout codes) advance by the empty width. Every advance is
        // glyph width + 1 - spacing.
        return ((glyph < 0 ? glyphEmptyWidth[font] : glyphWidths[font][glyph]) + 1) - glyphSpacing[font];
    }

    private static int drawGlyph(Graphics g, int font, int glyph, int x, int y) {
        if (glyph >= 0) {
            // The clip cuts one glyph out of the font sheet, which is drawn shifted by the glyph's
            // source position.
            g.setClip(x, y, glyphWidths[font][glyph], fontHeight(font));
            g.drawImage(fontImages[font], x - glyphOffsetX[font][glyph], y - glyphOffsetY[font][glyph], 20);
        }
        return glyphAdvance(font, glyph);
    }

    /* ---------- Text table ---------- */

    public static short[] textOffsets;
    public static byte[] textBytes;

    private static void loadTables() throws Exception {
        DataInputStream in = openResource("/tt0");
        textOffsets = readShorts(in, in.readUnsignedShort());
        textBytes = readBytes(in, in.readUnsignedShort());
    }

    private static int textLength(int index) {
        return textOffsets[index + 1] - textOffsets[index];
    }

    private static int measureText(int font, int index) {
        return measureBytes(font, textBytes, textOffsets[index], textOffsets[index + 1]);
    }

    private static int measureBytes(int font, byte[] data, int start, int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += glyphAdvance(font, data[i]);
        }
        return width;
    }

    private static int fontHeight(int font) {
        return glyphHeights[font];
    }

    private static void drawText(Graphics g, int font, int index, int x, int y, int align) {
        drawBytes(g, font, textBytes, textOffsets[index], textOffsets[index + 1], x, y, align);
    }

    private static void drawBytes(Graphics g, int font, byte[] data, int start, int end, int x, int y, int align) {
        // Bits 0-1 of align pick the horizontal mode and bits 2-3 the vertical one: 5 centres both
        // ways, 8 is bottom-left, 10 bottom-right.
        if ((align & 3) != 0) {
            x += negativeShift(align & 3, measureBytes(font, data, start, end));
        }
        if (align > 3) {
            y += negativeShift(align >>> 2, fontHeight(font));
        }
        for (int i = start; i < end; ++i) {
            x += drawGlyph(g, font, data[i], x, y);
        }
    }

    private static void drawNumber(Graphics g, int font, int number, int x, int y, int align) {
        byte[] digits = new byte[10];
        int count = 0;
        int temp = number;
        // Digits are glyph indices 0-9. E.g. 305 gives count 3 and digits 3, 0, 5; zero still
        // yields one digit. Ten places cover any int.
        do {
            ++count;
        } while ((temp /= 10) != 0);
        int i = count;
        temp = number;
        do {
            digits[--i] = (byte) (temp % 10);
            temp /= 10;
        } while (i > 0);
        drawBytes(g, font, digits, 0, count, x, y, align);
    }

    private static byte copyText(int index, byte[] dest) {
        int len = textLength(index);
        // dest must hold the whole text; the length is returned as a byte.
        System.arraycopy(textBytes, textOffsets[index], dest, 0, len);
        return (byte) len;
    }

    /* ---------- Sprite chunks ---------- */

    public static byte[] spriteSheetIndex;
    public static short[] spriteSourceX;
    public static short[] spriteSourceY;
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    public static short[] rangeOffsets;
    public static byte[] partOffsetX;
    public static byte[] partOffsetY;
    public static short[] partSprites;
    public static Image[] spriteSheets;

    /**
     * Layout: sprite count, then per sprite its sheet index, source x and y (unsigned bytes),
     * width and height; then the range offsets; then the part count and per part its sprite, x and
     * y offset. A failure leaves the tables partly null.
     */
    private static void loadChunks() {
        try {
            DataInputStream in = openResource("/ch");
            short spriteCount = in.readShort();
            spriteSheetIndex = readBytes(in, spriteCount);
            spriteSourceX = readShiftedShorts(in, spriteCount, 0);
            spriteSourceY = readShiftedShorts(in, spriteCount, 0);
            spriteWidths = readBytes(in, spriteCount);
            spriteHeights = readBytes(in, spriteCount);
            rangeOffsets = readShorts(in, in.readShort());
            short partCount = in.readShort();
            partSprites = readShorts(in, partCount);
            partOffsetX = readBytes(in, partCount);
            partOffsetY = readBytes(in, partCount);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws parts rangeOffsets[range] up to rangeOffsets[range + 1], each clipped to its own
     * rectangle. The sheet is drawn at minus the source position so the clip picks out the sprite.
     */
    private static void drawSprites(Graphics g, int range, int x, int y) {
        g.setClip(0, 0, 240, 320);
        int end = rangeOffsets[range + 1];
        int i = rangeOffsets[range];
        while (i < end) {
            int sprite = partSprites[i];
            int drawX = x + partOffsetX[i];
            int drawY = y + partOffsetY[i];
            if (setClipIfVisible(g, drawX, drawY, spriteWidths[sprite], spriteHeights[sprite])) {
                g.drawImage(spriteSheets[spriteSheetIndex[sprite]], drawX - spriteSourceX[sprite], drawY - spriteSourceY[sprite], 20);
            }
            ++i;
        }
    }

    // Mirrored images are stored at the neighbouring index (image index ^ 1)
    private static void drawSpritesFlipped(Graphics g, int range, int x, int y, boolean flipped) {
        if (!flipped) {
            drawSprites(g, range, x, y);
        } else {
            int end = rangeOffsets[range + 1];
            int i = rangeOffsets[range];
            while (i < end) {
                int sprite = partSprites[i];
                int w = spriteWidths[sprite];
                int drawY = y + partOffsetY[i];
                // X offsets are negated so the parts mirror around the anchor.
                int drawX = x - partOffsetX[i];
                Image img = spriteSheets[spriteSheetIndex[sprite] ^ 1];
                if (setClipIfVisible(g, drawX - w, drawY, w, spriteHeights[sprite])) {
                    // In the mirrored sheet, a sprite at source x sx with width w occupies columns
                    // imageWidth - sx - w up to imageWidth - sx. Drawing the sheet at drawX -
                    // imageWidth + sx puts those columns at drawX - w up to drawX.
                    g.drawImage(img, (drawX - img.getWidth()) + spriteSourceX[sprite], drawY - spriteSourceY[sprite], 20);
                }
                ++i;
            }
        }
    }

    /**
     * Rejects only parts wholly off the 240x320 screen; partly visible parts are cut by the clip.
     */
    private static boolean setClipIfVisible(Graphics g, int x, int y, int w, int h) {
        if (w + x < 0) return false;
        if (h + y < 0) return false;
        if (x > 240) return false;
        if (y > 320) return false;
        g.setClip(x, y, w, h);
        return true;
    }

    // Draws only the part of the sprites inside a 14x27 box anchored at (clipX, clipY) in world coordinates
    private static void drawSpritesClipped(Graphics g, int range, int x, int y, int clipX, int clipY) {
        g.setClip(0, 0, 240, 320);
        int end = rangeOffsets[range + 1];
        int i = rangeOffsets[range];
        while (i < end) {
            int sprite = partSprites[i];
            // The box is centred on clipX and reaches 27 px up from clipY. Each part draws only
            // where it overlaps the box.
            int startX = clipX - cameraX - 7;
            int startY = clipY - cameraY - 27;
            int drawX = x + partOffsetX[i];
            int drawY = y + partOffsetY[i];
            int left = Math.max(drawX, startX);
            int top = Math.max(drawY, startY);
            int right = Math.min(drawX + spriteWidths[sprite], startX + 14);
            int bottom = Math.min(drawY + spriteHeights[sprite], startY + 27);
            if (setClipIfVisible(g, left, top, right - left, bottom - top)) {
                g.drawImage(spriteSheets[spriteSheetIndex[sprite]], drawX - spriteSourceX[sprite], drawY - spriteSourceY[sprite], 20);
            }
            ++i;
        }
    }

    private static void drawSpritesClippedFlipped(Graphics g, int range, int x, int y, int clipX, int clipY, boolean flipped) {
        // The box bottom sits 2 px above clipY in both branches.
        clipY -= 2;
        if (!flipped) {
            drawSpritesClipped(g, range, x, y, clipX, clipY);
        } else {
            int end = rangeOffsets[range + 1];
            int i = rangeOffsets[range];
            while (i < end) {
                int sprite = partSprites[i];
                int w = spriteWidths[sprite];
                int drawY = y + partOffsetY[i];
                int drawX = x - partOffsetX[i];
                Image img = spriteSheets[spriteSheetIndex[sprite] ^ 1];
                int startX = clipX - cameraX - 7;
                int startY = clipY - cameraY - 27;
                int left = Math.max(drawX - w, startX);
                int top = Math.max(drawY, startY);
                int right = Math.min(drawX, startX + 14);
                int bottom = Math.min(drawY + spriteHeights[sprite], startY + 27);
                if (setClipIfVisible(g, left, top, right - left, bottom - top)) {
                    g.drawImage(img, (drawX - img.getWidth()) + spriteSourceX[sprite], drawY - spriteSourceY[sprite], 20);
                }
                ++i;
            }
        }
    }

    /* ---------- Record store helpers ---------- */

    private static DataInputStream readRecord(String name) throws Exception {
        // Each store keeps one record, always id 1, because saveRecord deletes the store before
        // adding it.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void saveRecord(String name, ByteArrayOutputStream out) {
        RecordStore rs = null;
        try {
            // Deleting first keeps the new data as record 1.
            deleteRecord(name);
            rs = RecordStore.openRecordStore(name, true);
            byte[] data = out.toByteArray();
            rs.addRecord(data, 0, data.length);
        } catch (Exception ex) {
        }
        // rs is null when opening failed; the exception from closing it is swallowed like the
        // others.
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    /**
     * Opening with create set to false throws when the store is missing.
     */
    private static boolean recordExists(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /* ---------- Generic helpers ---------- */

    public static long lastFrameTime;

    /**
     * Busy-waits with yields until intervalMs have passed since the last stamp, then stamps again.
     * 0 only stamps the time. enterState zeroes the stamp, so the first frame of a new screen
     * never waits.
     */
    private static void throttleFrame(int intervalMs) {
        long now;
        while ((now = System.currentTimeMillis()) - lastFrameTime < intervalMs) {
            Thread.yield();
        }
        lastFrameTime = now;
    }

    public static final Random random = new Random();

    private static int nextRandomMasked(int mask) {
        return random.nextInt() & mask;
    }

    private static int randomRange(int min, int max) {
        // Both ends are inclusive: (60, 100) yields one of 41 values.
        return (Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
    }

    /* ---------- Binary stream readers ---------- */

    private static byte[] readBytes(DataInputStream in, int n) throws Exception {
        byte[] arr = new byte[n];
        in.readFully(arr);
        return arr;
    }

    private static short[] readShorts(DataInputStream in, int n) throws Exception {
        short[] arr = new short[n];
        for (int i = 0; i < n; ++i) {
            arr[i] = in.readShort();
        }
        return arr;
    }

    private static boolean[] readBooleans(DataInputStream in, int n) throws Exception {
        boolean[] arr = new boolean[n];
        for (int i = 0; i < n; ++i) {
            arr[i] = in.readBoolean();
        }
        return arr;
    }

    /* ---------- Core state ---------- */

    public static int pendingState;
    public static int heldKeys = 0;
    public static int pendingCommand;
    public static int currentState = 101;
    public static Graphics backBuffer;


    /**
     * Unsigned bytes scaled by 1 << shift. Shift 3 stores map positions in 8-px units; e.g. byte
     * 34 gives x 272.
     */
    private static short[] readShiftedShorts(DataInputStream stream, int count, int shift) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = (short) (stream.readUnsignedByte() << shift);
        }
        return values;
    }
    
    private static void writeShorts(DataOutputStream stream, short[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            stream.writeShort(values[i]);
        }
    }
    
    private static void writeBooleans(DataOutputStream stream, boolean[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            stream.writeBoolean(values[i]);
        }
    }
    
    private static int getAnimValue(int index, int offset) {
        return animFrameData[animOffsets[index] + offset];
    }
    
    private static int square(int x) {
        return x * x;
    }
    
    private static void runTask(int task) {
        try {
            // One task per paint, in order. Task 7 needs the sprite ranges (1), text (2),
            // animations (4) and fonts (5); task 8 needs the text for default names. Any failure,
            // such as a missing options record in task 10, leaves the defaults in place.
            switch (task) {
                case 1:
                    loadChunks();
                    break;
                case 2:
                    loadTables();
                    break;
                case 3:
                    initAssets();
                    break;
                case 4:
                    loadAnimData();
                    break;
                case 5:
                    loadFont(0);
                    loadFont(1);
                    break;
                case 7:
                    buildLineStarts();
                    break;
                case 8:
                    loadHighScores();
                    break;
                case 9:
                    saveExists = recordExists("ali_save");
                    break;
                case 10:
                    DataInputStream input = readRecord("ali_opt");
                    soundEnabled = input.readBoolean();
                    vibrationEnabled = input.readBoolean();
                    difficultyOption = input.readByte();
                    break;
                case 11:
                    loadSounds();
                    break;
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Runs the one-time setup of the requested state. Requesting the current state again only
     * clears pendingState and disabledMenuItem.
     */
    private static void enterState() {
        disabledMenuItem = -1;
        if (pendingState != currentState) {
            switch (pendingState) {
                case 112:
                    stopSounds();
                    saveExists = false;
                    redrawAll = true;
                    if (isSpecialLevel()) {
                        // Special levels repeat the map every 51 or 60 tile columns; 1000 leaves
                        // other maps unwrapped.
                        wrapColumns = (level == 5) ? 51 : 60;
                    } else {
                        wrapColumns = 1000;
                    }
                    gameInProgress = true;
                    duckRequested = false;
                    pendingJump = 0;
                    cheatInput = -1;
                    // The player is drawn 229 px below the view top by default; looking down moves
                    // him up toward 114.
                    playerScreenY = 229;
                    lookDown = false;
                    idleTicks = 6;
                    playTitleMusic = true;
                    break;
                case 113:
                    loadMenuImage();
                    // Item 0 (resume or load) is disabled when there is neither a running game nor
                    // a save, and the cursor starts on item 1.
                    if (gameInProgress || saveExists) {
                        cursor = 0;
                    } else {
                        disabledMenuItem = 0;
                        cursor = 1;
                    }
                    if (playTitleMusic && soundEnabled) {
                        playTitleMusic = false;
                        playSound(0);
                    }
                    break;
                case 114:
                    showMenu(aboutMenu);
                    break;
                case 115:
                    showMenu(optionsMenu);
                    scrolling = false;
                    break;
                case 116:
                    drawHallOfFame();
                    break;
                case 117:
                    setupGrid();
                    break;
                case 118:
                    drawDialog(5, 8, 17, 20, 229);
                    int i = 0;
                    while (i < 20) {
                        drawHelpLine(i);
                        i++;
                    }
                    cursor = 0;
                    // itemTotal becomes the furthest scroll position: all lines minus the 20 on
                    // screen.
                    itemTotal = Math.max(0, lineCount - 20);
                    scrolling = false;
                    break;
                case 119:
                    gameInProgress = false;
                    showMenu(completedMenu);
                    break;
                case 120:
                    // Half the width and the full height of sprites 0-7 place each icon centred on
                    // its slot.
                    slotX0 = spriteWidths[0] / 2;
                    slotY0 = spriteHeights[0];
                    slotX1 = spriteWidths[1] / 2;
                    slotY1 = spriteHeights[1];
                    slotX2 = spriteWidths[2] / 2;
                    slotY2 = spriteHeights[2];
                    slotX3 = spriteWidths[3] / 2;
                    slotY3 = spriteHeights[3];
                    slotX4 = spriteWidths[4] / 2;
                    slotY4 = spriteHeights[4];
                    slotX5 = spriteWidths[5] / 2;
                    slotY5 = spriteHeights[5];
                    slotX6 = spriteWidths[6] / 2;
                    slotY6 = spriteHeights[6];
                    slotX7 = spriteWidths[7] / 2;
                    slotY7 = spriteHeights[7];
                    showMenu(statusMenu);
                    drawText(offscreenGraphics, 0, 39, 115, 219, 2);
                    drawText(offscreenGraphics, 0, 40, 8, 295, 8);
                    int icon = 464;
                    // nextLevel has already advanced level, so level - 1 is the level just
                    // finished. After levels 5 and 7 fewer counters are shown.
                    if ((level - 1) != 5 && (level - 1) != 7) {
                        drawSprites(offscreenGraphics, 458, 123 + slotX0, 51 + slotY0);
                        drawGlyph(offscreenGraphics, 1, 14, 147, 53);
                        drawSprites(offscreenGraphics, 459, 123 + slotX1, 97 + slotY1);
                        drawGlyph(offscreenGraphics, 1, 14, 147, 99);
                        drawSprites(offscreenGraphics, 460, 123 + slotX2, 143 + slotY2);
                        drawGlyph(offscreenGraphics, 1, 14, 147, 145);
                        drawSprites(offscreenGraphics, 461, 8 + slotX3, 51 + slotY3);
                        drawGlyph(offscreenGraphics, 1, 14, 32, 53);
                        icon = 462;
                        drawSprites(offscreenGraphics, 325, 8 + slotX6, 189 + slotY6);
                        drawGlyph(offscreenGraphics, 1, 14, 32, 191);
                    }
                    drawSprites(offscreenGraphics, icon, 8 + slotX4, 97 + slotY4);
                    drawGlyph(offscreenGraphics, 1, 14, 32, 99);
                    drawSprites(offscreenGraphics, 463, 8 + slotX5, 143 + slotY5);
                    drawGlyph(offscreenGraphics, 1, 14, 32, 145);
                    // updateStatus starts counting one second after this stamp.
                    statusStartTime = System.currentTimeMillis();
                    bonusTally = 0;
                    shownScore = levelStartScore;
                    break;
                case 121:
                    // Animation 188 doubles as a per-level table of banner image numbers.
                    int banner = getAnimValue(188, level);
                    bannerImage = loadImage(new StringBuffer().append("/l").append(banner).toString());
                    levelLabelImage = loadImage("/level");
                    break;
            }
            // Keys held across the switch are dropped.
            heldKeys = 0;
            currentState = pendingState;
            lastFrameTime = 0;
        }
        pendingState = 0;
    }
    
    private static void handleCommand() {
        // Commands: 1001 quit, 1003 load level, 1004 store a hall-of-fame entry, 1005 save
        // options, 1006 end of game, 1007 load the saved game.
        switch (pendingCommand) {
            case 1001:
                if (gameInProgress) {
                    // A running game is saved in full on exit so it can be loaded again.
                    saveState(false);
                }
                App.markFinished();
                return;
            case 1003:
                loadLevel();
                pendingState = 112;
                return;
            case 1004:
                // The new entry overwrites the last row and bubbles up while it beats the row
                // above; an equal score stays below the older one. E.g. a new 60 under rows
                // holding 90, 50 and 40 passes 40 and 50 and stops below 90.
                hofNameLengths[hofLast] = nameLength;
                System.arraycopy(nameBuffer, 0, hofNames[hofLast], 0, nameLength);
                hofScores[hofLast] = score;
                hofNewRow = hofLast;
                while (hofNewRow > 0 && hofScores[hofNewRow] > hofScores[hofNewRow - 1]) {
                    byte[] name = hofNames[hofNewRow];
                    int nameScore = hofScores[hofNewRow];
                    byte length = hofNameLengths[hofNewRow];
                    hofNames[hofNewRow] = hofNames[hofNewRow - 1];
                    hofScores[hofNewRow] = hofScores[hofNewRow - 1];
                    hofNameLengths[hofNewRow] = hofNameLengths[hofNewRow - 1];
                    hofNewRow--;
                    hofNames[hofNewRow] = name;
                    hofScores[hofNewRow] = nameScore;
                    hofNameLengths[hofNewRow] = length;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                try {
                    // Record layout: 10 name lengths, then per row 30 name bytes and a 4-byte
                    // score. loadHighScores reads the same order.
                    output.write(hofNameLengths);
                    int i = 0;
                    while (i < hofSize) {
                        output.write(hofNames[i]);
                        output.writeInt(hofScores[i]);
                        i++;
                    }
                    saveRecord("ali_hof", bytes);
                } catch (Exception e) {
                }
                pendingState = 116;
                return;
            case 1005:
                saveOptions();
                pendingState = 113;
                return;
            case 1006:
                deleteRecord("ali_save");
                gameInProgress = false;
                // Health is above 0 when the end comes from the completed screen rather than from
                // losing the last life.
                if (health > 0) {
                    playSound(5);
                } else {
                    playSound(7);
                }
                // Only an uncheated score above the last row leads to name entry.
                pendingState = (!cheatTriggered && score > hofScores[hofLast]) ? 117 : 116;
                return;
            case 1007:
                loadState();
                pendingState = 112;
                return;
        }
    }
    
    private static void saveOptions() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeBoolean(soundEnabled);
            output.writeBoolean(vibrationEnabled);
            output.write(difficultyOption);
            saveRecord("ali_opt", bytes);
        } catch (Exception e) {
        }
    }
    
    private static void handleKeyPress(int keyCode, int action) {
        if (currentState == 112) {
            handleGameKey(keyCode, action);
            return;
        }
        // Outside the game, -6 selects, -7 backs out (22), and action 16 counts as up in lists.
        if (keyCode == -6) {
            action = Canvas.FIRE;
        }
        if (keyCode == -7) {
            action = 22;
        }
        if (action == 16) {
            action = Canvas.UP;
        }
        switch (currentState) {
            case 113:
                if (handleMainMenuKey(action)) {
                    // Item 1 starts a new game at level 0. Item 0 resumes (112) or loads the save
                    // (1007).
                    if (cursor == 1) {
                        startLevel(0);
                    } else {
                        pendingState = (cursor == 0 && !gameInProgress) ? 1007 : mainMenuStates[cursor];
                    }
                    // Sounds stop before going into the game; other items keep the menu music.
                    if (cursor == 0) {
                        stopSounds();
                        return;
                    }
                }
                break;
            case 114:
            case 116:
            case 118:
                if (action == 22) {
                    pendingState = 113;
                    return;
                }
                break;
            case 115:
                // In options, scrolling marks an unsaved change. Back then saves via 1005; back
                // with no change leaves through handleMenuKey without saving.
                if (action == 22 && scrolling) {
                    pendingState = 1005;
                    return;
                }
                if (handleMenuKey(action)) {
                    scrolling = true;
                    switch (cursor) {
                        case 0:
                            difficultyOption++;
                            if (difficultyOption >= 3) {
                                difficultyOption = 0;
                            }
                            break;
                        case 1:
                            toggleSound();
                            break;
                        case 2:
                            vibrationEnabled = !vibrationEnabled;
                            break;
                    }
                    return;
                }
                break;
            case 117:
                handleNameKey(keyCode, action);
                return;
            case 119:
                if (action == 22) {
                    pendingState = 1006;
                    return;
                }
                break;
            case 120:
                if (action == 22) {
                    // Bonus counters are cleared so leftovers can't be counted again on the next
                    // status screen.
                    for (int i = 0; i < 8; i++) {
                        bonusPoints[i] = 0;
                    }
                    bonusTally = 0;
                    shownScore = score;
                    System.gc();
                    pendingState = 121;
                    heldKeys = 0;
                    return;
                }
                break;
            case 121:
                // The intro can be left only once the runner has passed x 155. Its animation
                // values are reset for the next level.
                if (action == 22 && runnerX > 155) {
                    fadeInStep = 0;
                    fadeOutStep  = 10;
                    runnerX = -16;
                    levelLabelX = -32;
                    digitTimer = 0;
                    pendingState = 1003;
                }
                break;
        }
    }
    
    private static void render(Graphics graphics) {
        backBuffer = graphics;
        DirectUtils.getDirectGraphics(backBuffer);
        switch (currentState) {
            case 112:
                if (isSpecialLevel()) {
                    updateSpecialLevel();
                    renderSpecialLevel();
                    return;
                }
                updateWorld();
                renderWorld();
                return;
            case 113:
                drawMainMenu();
                return;
            case 114:
            case 116:
            case 119:
                drawBackground();
                return;
            case 115:
                drawBackground();
                drawMenuSelection();
                drawMenuItemState(1, soundEnabled);
                drawMenuItemState(2, vibrationEnabled);
                drawMenuItemMark(0, difficultyOption, 19);
                return;
            case 117:
                drawNameEntry();
                return;
            case 118:
                drawHelp();
                return;
            case 120:
                drawBackground();
                updateStatus();
                return;
            case 121:
                drawLevelIntro();
                return;
        }
    }
    
    private static void loadAnimData() {
        int row = 1;
        // Builds slopeHeights for tile types 1-6: 16 surface heights per type, linear from
        // slopeStarts to slopeEnds.
        while (row < 7) {
            int start = slopeStarts[row];
            int end = slopeEnds[row];
            int reversed = 0;
            int base = start;
            final int span = Math.abs(end - start);
            if (start > end) {
                reversed = 1;
                base = end;
            }
            int step = 0;
            while (step < 16) {
                // Example, type 5 runs from 12 to -4: start > end, so base is -4 and span 16. Step
                // s stores -4 + s at index 15 - s, giving height 11 - x at pixel x; type 6 gives
                // 27 - x the same way. Types 1 and 4 are flat at 8 and 12, types 2 and 3 flat at
                // 0, and row 0 stays all zero.
                slopeHeights[row][(reversed != 0) ? (step ^ 0xF) : step] = (byte)(base + (span * step >> 4));
                ++step;
            }
            ++row;
        }
        DataInputStream input = openResource("/ani");
        try {
            animCount = input.readShort();
            animFrames = input.readShort();
            animOffsets = readShorts(input, animCount);
            animSizes = readShorts(input, animCount);
            animFrameData = readShorts(input, animFrames);
            // animFrameBase points at animation 170, the per-kind shot sprites; updateWorld
            // rewrites two of its frames every tick.
            animFrameBase = animOffsets[170];
        } catch (Exception e) {
        }
    }

    private static void startLevel(int value) {
        // The level is value * 4; the main menu passes 0.
        level = value * 4;
        score = 0;
        invincible = false;
        cheatTriggered = false;
        difficulty = difficultyOption;
        pendingState = 1003;
    }

    private static void loadLevel() {
        // Stamps the start time, so throttleFrame(1500) at the end keeps the loading screen up for
        // at least 1.5 s in total.
        throttleFrame(0);
        // Level 0 resets the whole loadout. Later levels keep it, apart from the special-level and
        // level-13 rules below.
        if (level == 0) {
            ammo[0] = 1;
            ammo[1] = 0;
            ammo[2] = 0;
            ammo[3] = 0;
            ammo[4] = 0;
            weaponOwned[0] = true;
            weaponOwned[1] = false;
            weaponOwned[2] = false;
            weaponOwned[3] = false;
            weaponOwned[4] = false;
            weapon = 0;
            health = 100;
            lives = 3;
        } else {
            if (isSpecialLevel()) {
                // Special levels (5 and 7) use only weapon 2, given with full ammo.
                ammo[2] = maxAmmo[2];
                ammo[3] = 0;
                ammo[4] = 0;
                weaponOwned[2] = true;
                weaponOwned[3] = false;
                weaponOwned[4] = false;
                weapon = 2;
            } else
            if (level == 13) {
                ammo[2] = 0;
                weaponOwned[2] = false;
            }
        }
        // Levels 6 and 8 follow the special levels, so the weapon-2 ammo is taken away again.
        if (level == 6 || level == 8) {
            ammo[2] = 0;
            resetWeapon();
        }
        // The old map arrays are dropped before the tileset loads, to free memory.
        tileData = null;
        tileFlags = null;
        System.gc();
        int tileset = 0;
        // The file is opened twice. Its first byte names the tileset, which is loaded before the
        // rest is read; the second stream skips that byte.
        DataInputStream input = openResource(new StringBuffer().append("/").append(level).toString());
        try {
            tileset = input.read();
        } catch (Exception e) {
        }
        System.gc();
        loadTileset(tileset);
        try {
            DataInputStream input2 = openResource(new StringBuffer().append("/").append(level).toString());
            input2.read();
            System.gc();
            mapWidth = input2.readShort();
            doubleMapWidth = mapWidth << 1;
            mapHeight = input2.readShort();
            final int count = mapWidth * mapHeight;
            // The mapWidth + 1 spare zero entries let reads one row below the last row land on
            // tile index 0 instead of throwing.
            tileData = new short[count + mapWidth + 1];
            for (int tile = 0; tile < count; ++tile) {
                tileData[tile] = (short)input2.readUnsignedByte();
            }
            mapPixelWidth = mapWidth << 4;
            maxPlayerX = mapPixelWidth - 16 - 1;
            mapPixelHeight = mapHeight << 4;
            if (isSpecialLevel()) {
                // Special-level maps wrap sideways, so horizontal camera movement is not limited.
                maxCameraX = 99999999;
                maxCameraY = mapPixelHeight - 320 - 1;
            } else {
                maxCameraX = mapPixelWidth - 240 - 1;
                maxCameraY = mapPixelHeight - 320 - 1;
            }
            setPlayerX(lastPlayerX = input2.readShort());
            setPlayerY(input2.readShort());
            fallCheckY = playerY + 24;
            speedX = 0;
            speedY = 0;
            // The player starts facing left when placed in the right half of the map.
            facingLeft = playerX << 1 > mapPixelWidth;
            // Mode 2 on special levels. Otherwise mode 4 (falling) when the start cell's tile type
            // is 0, else 0 (standing).
            playerMode = (isSpecialLevel() ? 2 : ((tileTypes[tileData[playerCell]] == 0) ? 4 : 0));
            walkFrame = 0;
            cameraX = playerX - 120;
            playerAnimTimer = -1;
            attackCooldown = 0;
            riddenEnemy = -1;
            disguised = false;
            gameClock = 0;
            if (ammo[4] != 0) {
                ammo[4] = 0;
                weapon = 0;
            }
            introRunning = false;
            respawnX = playerX;
            respawnY = playerY;
            levelStartScore = score;
            respawnCameraX = cameraX;
            respawnCameraY = cameraY;
            // Entity block: count, types, x in 8-px units, y, then one difficulty mask byte per
            // entity.
            entityCount = input2.readUnsignedByte();
            entityTypes = readBytes(input2, entityCount);
            entityX = readShiftedShorts(input2, entityCount, 3);
            entityY = readShorts(input2, entityCount);
            // Entities are only kept when their mask has the difficulty bit set
            final int bit = 1 << difficulty;
            itemsLeft = 0;
            for (int i = 0; i < entityCount; ++i) {
                // A cleared type leaves the entity empty for this difficulty.
                if ((input2.readUnsignedByte() & bit) == 0x0) {
                    entityTypes[i] = 0;
                } else {
                    switch (entityTypes[i]) {
                        case 33:
                        case 34:
                            // Types 33 and 34 start at 272, just right of the 240-px screen.
                            entityX[i] = 272;
                            break;
                        case 14:
                            // Type-14 entities count toward itemsLeft, which gates the exit on
                            // some levels.
                            ++itemsLeft;
                            break;
                    }
                }
            }
            entityStartX = new short[entityCount];
            System.arraycopy(entityX, 0, entityStartX, 0, entityX.length);
            // The enemy tables cover entity indices 0 to enemyCount - 1, so enemies must come
            // first in the entity list.
            enemyCount = input2.readUnsignedByte();
            rangeMinX = readShiftedShorts(input2, enemyCount, 3);
            rangeMaxX = readShiftedShorts(input2, enemyCount, 3);
            homeMinX = readShiftedShorts(input2, enemyCount, 3);
            homeMaxX = readShiftedShorts(input2, enemyCount, 3);
            enemyAux = readShorts(input2, enemyCount);
            enemyFacingLeft = new boolean[enemyCount];
            enemyStates = new byte[enemyCount];
            enemyTimers = new byte[enemyCount];
            enemyHealth = new short[enemyCount];
            enemyCooldowns = new byte[enemyCount];
            enemyAlertTimers = new byte[enemyCount];
            for (int j = 0; j < enemyCount; ++j) {
                final int kind = entityTypes[j] - 50;
                if (kind >= 0) {
                    // Types from 50 up are enemies; their kind (type - 50) indexes the tables held
                    // in animations 168-188.
                    enemyHealth[j] = (short)getAnimValue(178, kind);
                    enemyFacingLeft[j] = (nextRandomMasked(1) == 0);
                }
                switch (entityTypes[j]) {
                    case 79:
                    case 76:
                    case 75:
                        enemyFacingLeft[j] = false;
                        break;
                    case 74:
                    case 73:
                        initEntity(j);
                        break;
                    case 72:
                        enemyCooldowns[j] = (byte)getAnimValue(175, kind);
                        break;
                    case 63:
                        enemyFacingLeft[j] = true;
                        break;
                    case 62:
                        enemyFacingLeft[j] = true;
                        // Boss health scales with difficulty + 1; the HUD divides it back.
                        enemyHealth[j] *= difficulty + 1;
                        bossAttacking = false;
                        // On level 0 this entity plays the intro instead of fighting, and
                        // introRunning freezes the player until it finishes.
                        introRunning = (level == 0);
                        break;
                }
            }
            // The map is split into cells of 128 px. cellStarts holds, for each cell plus one end
            // entry, where that cell's list begins in activeIndices.
            cellCols = input2.readShort();
            cellColsMax = cellCols - 1;
            cellRows = input2.readShort();
            cellRowsMax = cellRows - 1;
            cellStarts = readShorts(input2, cellCols * cellRows + 1);
            activeIndices = readShiftedShorts(input2, input2.readShort(), 0);
            // Boss path: x bounds and y for each level of the path, indexed from the bottom up.
            pathLength = input2.read();
            pathMinX = readShorts(input2, pathLength);
            pathMaxX = readShorts(input2, pathLength);
            pathY = readShorts(input2, pathLength);
            pathIndex = 0;
            pathStartX = 0;
            pathEndX = 0;
            pathStep = 0;
            pathSteps = 0;
            pathUp = false;
            bossAttacking = false;
            System.gc();
            tileFlags = new byte[count];
            // Low bits: run length of non-solid tiles along each row
            int index = 0;
            // Low five bits: how many non-wall tiles lie to the left in the same row, capped at
            // 31. Column 0 is skipped and keeps 0. A wall (type 3) sets run to -1, so the tile
            // right after it gets 0, and a tile k columns past a wall holds k - 1. A row with no
            // wall from its start holds the column number.
            for (int row = 0; row < mapHeight; ++row) {
                int run = 0;
                ++index;
                for (int col = 1; col < mapWidth; ++col) {
                    if (tileTypes[tileData[index]] != 3) {
                        tileFlags[index] = (byte)(run = Math.min(run + 1, 31));
                    }
                    else {
                        run = -1;
                    }
                    ++index;
                }
            }
            // High bits: tile kind flags, row edges always marked
            int pos = 0;
            // High bits: 0xE0 (-32) goes on type-3 tiles and on row ends of type 3 or more. 0x20
            // goes on other types from 4 up. 0x40 goes on lower tiles that touch a type-3 tile
            // left or right, except in the top row. isWallAt tests bit 7, the crouch checks test
            // 0x40, and the jump and stand-up checks test 0x20.
            for (int row = 0; row < mapHeight; ++row) {
                tileFlags[pos] |= ((tileTypes[tileData[pos]] >= 3) ? -32 : 64);
                ++pos;
                for (int col = 1; col < mapWidth - 1; ++col) {
                    int flags = 0;
                    final byte type;
                    if ((type = tileTypes[tileData[pos]]) >= 3) {
                        flags = ((type == 3) ? -32 : 32);
                    }
                    else if (row > 0 && type <= 3 && (tileTypes[tileData[pos - 1]] == 3 || tileTypes[tileData[pos + 1]] == 3)) {
                        flags = 64;
                    }
                    tileFlags[pos++] |= flags;
                }
                tileFlags[pos] |= ((tileTypes[tileData[pos]] >= 3) ? -32 : 64);
                ++pos;
            }
            effectCount = 0;
            redrawAll = true;
        }
        catch (Exception ex2) {}
        // Loading a save (1007) must not overwrite it with a start-of-level record.
        if (pendingCommand != 1007) {
            saveState(true);
            throttleFrame(1500);
        }
    }


    private static final void loadTileset(int tileset) {
        // Skips reloading when this tileset is already in place.
        if (loadedTileset == tileset) {
            return;
        }
        loadedTileset = tileset;
        // The old image is released before the new one is decoded, to keep peak memory down.
        tilesetImage = null;
        System.gc();
        tilesetImage = loadImage(new StringBuffer().append("/t").append(tileset).toString());
        DataInputStream stream = openResource("/w");
        // records are read in turn up to the requested tileset; the last one read stays
        for (int index = 0; index <= loadedTileset; index++) {
            try {
                tileTypeCount = stream.readUnsignedByte();
                tileSourceX = readShiftedShorts(stream, tileTypeCount, 0);
                tileSourceY = readShiftedShorts(stream, tileTypeCount, 0);
                tileTypes = readBytes(stream, tileTypeCount);
            } catch (Exception e) {}
        }
    }

    /**
     * Positive types are moving shots. They start offset px ahead, and effectFrames holds the x
     * 110 px further on where they end. Negative types are timed: effectFrames counts down
     * animation frames, and the -5 score popup lasts 15 ticks.
     */
    private static final void addEffect(int type, int x, int y, int offset, boolean flipped) {
        effectY[effectCount] = effectStartY[effectCount] = (short) y;
        if (type > 0) {
            effectX[effectCount] = effectStartX[effectCount] = (short) (flipped ? x - offset : x + offset);
            effectFrames[effectCount] = (short) (flipped ? x - 110 : x + 110);
            // When table 173 marks the type and it faces left, the next type number is used
            // unmirrored instead.
            if (getAnimValue(173, type) != 0 && flipped) {
                type++;
                flipped = false;
            }
            effectMirrored[effectCount] = flipped;
        } else {
            effectX[effectCount] = (short) x;
            effectMirrored[effectCount] = false;
            // Animation 152 - type holds the frames of a timed effect, e.g. 153 for type -1.
            effectFrames[effectCount] = type == -5 ? (short) 15 : (short) (animSizes[152 - type] - 1);
        }
        effectTypes[effectCount++] = (byte) type;
    }

    private static final void explode(int x, int y, int damage, int type) {
        addEffect(type, x, y, 0, false);
        // Hits everything within 22 px on either side; negative damage values are made positive.
        applyAreaDamage(x - 22, x + 22, y, Math.abs(damage));
        playSound(3);
    }

    /**
     * Point test in world pixels. Any lookup failure, such as a point off the map, counts as not
     * solid.
     */
    private static final boolean isSolidAt(int x, int y, boolean platforms) {
        try {
            byte tile = tileTypes[tileData[(y >> 4) * mapWidth + (x >> 4)]];
            if (platforms) {
                int cellY = y & 0xf;
                // With platforms set, type 2 is solid in its upper half and type 1 in its lower
                // half.
                if (tile == 2 && cellY < 8) {
                    return true;
                }
                if (tile == 1 && cellY >= 8) {
                    return true;
                }
            }
            // Types 0-2 are otherwise passable. Tile types must stay within 0-6 to index
            // slopeHeights.
            if (tile < 3) {
                return false;
            }
            // Solid from the column's surface height down to the cell bottom; e.g. type 4 (height
            // 12) is solid only in its lowest 4 pixel rows.
            if (slopeHeights[tile][x & 0xf] <= (y & 0xf)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // returns the first ground surface between fromY and toY in the given column, or -1
    private static final int findGround(int x, int minTile, int fromY, int toY) {
        int cellX = x & 0xf;
        int row;
        int cell = (row = fromY >> 4) * mapWidth + (x >> 4);
        int lastRow = toY >> 4;
        for (; row <= lastRow; row++) {
            byte tile;
            int surfaceY;
            // Surface y is the row top plus the column's height. E.g. type 5 at row 10 with x & 15
            // = 4 gives 160 + 7 = 167.
            if ((tile = tileTypes[tileData[cell]]) >= minTile && (surfaceY = (row << 4) + slopeHeights[tile][cellX]) >= fromY && surfaceY <= toY) {
                return surfaceY;
            }
            cell += mapWidth;
        }
        return -1;
    }

    /**
     * playerCell is only kept in step through this setter and setPlayerY.
     */
    private static final void setPlayerX(int x) {
        int rowStart = playerRow * mapWidth;
        playerX = x;
        playerCell = rowStart + (playerColumn = x >> 4);
    }

    private static final void setPlayerY(int y) {
        playerY = y;
        playerCell = (playerRow = y >> 4) * mapWidth + playerColumn;
    }

    /**
     * Tests the two cells the body covers in the given column; bit 7 in either means a wall.
     * Standing (mode 0) starts one row higher than the other modes.
     */
    private static final boolean isWallAt(int x) {
        int cell = playerRow * mapWidth + (x >> 4);
        if (playerMode == 0) {
            cell -= mapWidth;
        }
        if ((tileFlags[cell] & ~0x7f) == 0 && (tileFlags[cell - mapWidth] & ~0x7f) == 0) {
            return false;
        }
        return true;
    }

    // returns 1 when the player has lost the ground beneath him
    private static final int movePlayerX(int dx) {
        int x = playerX + dx;
        for (int slot = activeFrom; slot < activeEnd; slot++) {
            short entity = activeIndices[slot];
            int type;
            int minDistance;
            // An enemy blocks the player when they were at least minDistance apart and this move
            // would bring them closer. The player then stops minDistance away and the enemy is
            // alerted. Kinds 8, 9, 15 and 18 don't block.
            if ((type = entityTypes[entity] - 50) >= 0 && enemyHealth[entity] > 0 && type != 15 && type != 18 && type != 8 && type != 9
                    && Math.abs(playerY - entityY[entity]) < 40
                    && Math.abs(playerX - entityX[entity]) >= (minDistance = 8 + getAnimValue(181, type)) && Math.abs(entityX[entity] - x) < minDistance) {
                enemyAlertTimers[entity] = 40;
                x = entityX[entity] + (dx < 0 ? minDistance : -minDistance);
            }
        }
        setPlayerX(x);
        if (playerMode != 1) {
            if (dx < 0) {
                // Tests 8 px ahead of the centre. E.g. moving left to x 35 tests 27; a wall in the
                // cell 16-31 puts the player at 40, 8 px clear of its edge.
                x -= 8;
                if (isWallAt(x)) {
                    setPlayerX((x + 16 & ~0xf) + 8);
                } else if (playerX < 16) {
                    setPlayerX(16);
                }
            } else {
                // E.g. moving right to 37 tests 45; a wall in the cell 32-47 puts the player at
                // 23, so his right edge at 31 is the last free pixel.
                x += 8;
                if (isWallAt(x)) {
                    setPlayerX((x - 16 | 0xf) - 8);
                }
                if (playerX > maxPlayerX) {
                    setPlayerX(maxPlayerX);
                }
            }
        } else if ((tileFlags[playerCell - mapWidth] & 0x40) != 0) {
            // Crouched: when the cell above carries 0x40, the player is set back to the edge of
            // the cell he came from.
            if (dx < 0) {
                setPlayerX(playerX + 16 & ~0xf);
            } else {
                setPlayerX(playerX - 16 | 0xf);
            }
        }
        if (riddenEnemy >= 0) {
            // A ridden enemy is left once the player is more than 13 px off its centre.
            if (Math.abs(playerX - entityX[riddenEnemy]) > 13) {
                return 1;
            }
        } else {
            int groundY;
            // Follows the ground up to 8 px upward and as far down as the step was wide; modes 0-1
            // also stand on platform types 1-2. Returning 1 starts a fall.
            if ((groundY = findGround(playerX, playerMode <= 1 ? 1 : 3, playerY - 8, playerY + Math.abs(dx))) < 0) {
                return 1;
            }
            setPlayerY(groundY);
        }
        return 0;
    }

    private static boolean isSpecialLevel() {
        if (level != 5 && level != 7) {
            return false;
        }
        return true;
    }

    private static final void loseLife() {
        if (--lives < 0) {
            pendingState = 1006;
            try {
                Thread.sleep(500L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        playSound(6);
        try {
            Thread.sleep(500L);
        } catch (Exception e) {}
        health = 100;
        setPlayerX(respawnX);
        setPlayerY(respawnY);
        fallCheckY = playerY + 24;
        speedX = 0;
        speedY = 0;
        facingLeft = playerX << 1 > mapPixelWidth;
        playerMode = tileTypes[tileData[playerCell]] == 0 ? 4 : 0;
        walkFrame = 0;
        cameraX = respawnCameraX;
        cameraY = respawnCameraY;
        playerAnimTimer = -1;
        attackCooldown = 0;
        riddenEnemy = -1;
        if (disguised) {
            weaponOwned[4] = false;
            disguised = false;
        }
        if (isSpecialLevel()) {
            playerAnim = 15;
            playerAnimTimer = -1;
            playerMode = 2;
            System.arraycopy(entityStartX, 0, entityX, 0, entityX.length);
            for (int entity = 0; entity < entityCount; entity++) {
                if (entityTypes[entity] == 73 || entityTypes[entity] == 74) {
                    initEntity(entity);
                }
            }
        }
        resetWeapon();
    }

    private static final void movePlayerY(int dy) {
        byte ceiling = 16;
        // Falling out through the map bottom costs a life.
        if (playerY + dy >= mapPixelHeight) {
            loseLife();
            return;
        }
        int oldY;
        setPlayerY((oldY = playerY) + dy);
        if (dy <= 0) {
            byte tile;
            // Rising: the head is 32 px above the feet, so the cell two rows up is tested; being
            // within 32 px of the map top counts as a ceiling too.
            if (playerY < 32 || (tile = tileTypes[tileData[playerCell - doubleMapWidth]]) >= 3 && (playerY & 0xf) < (ceiling = ceilingHeights[tile])) {
                // Moves down to the next 16-px line. E.g. y 100 under a solid cell in row 4
                // (64-79) becomes 112, which puts the head at 80.
                setPlayerY((playerY + 16 & ~0xf) - 16 + ceiling);
                speedY = 0;
                return;
            }
        } else {
            fallCheck: {
                // Tested once per fall: the first time y reaches fallCheckY, four empty cells
                // below start a long fall (mode 4). fallCheckY then moves to the map bottom so the
                // test isn't repeated.
                if (playerY >= fallCheckY && playerY < mapPixelHeight) {
                    fallCheckY = mapPixelHeight;
                    int cell = playerCell;
                    int rows = 0;
                    // four empty cells below the player mean a long fall
                    do {
                        if (tileTypes[tileData[cell]] != 0) {
                            break fallCheck;
                        }
                        rows++;
                        cell += mapWidth;
                    } while (rows != 4);
                    playerMode = 4;
                }
            }
            for (int slot = activeFrom; slot < activeEnd; slot++) {
                short entity = activeIndices[slot];
                byte type = entityTypes[entity];
                // Lands on an idle type-63 enemy whose top, 30 px above its feet, was crossed
                // during this step.
                if (Math.abs(playerX - entityX[entity]) <= 13 && type == 63 && enemyStates[entity] == 0 && entityY[entity] - 30 >= oldY
                        && entityY[entity] - 30 <= playerY) {
                    riddenEnemy = entity;
                    setPlayerY(entityY[riddenEnemy] - 30);
                    playerMode = 0;
                    return;
                }
            }
            int groundY;
            if ((groundY = findGround(playerX, 1, oldY, playerY)) >= 0) {
                setPlayerY(groundY);
                playerMode = 0;
                if (tileTypes[tileData[playerCell]] == 4) {
                    addEffect(-4, playerX, playerY, 0, facingLeft);
                }
            }
        }
    }

    private static final void setPlayerAnim(int anim) {
        playerAnim = anim;
        playerAnimTimer = animSizes[anim] - 1;
        playerAnimTick = -1;
    }

    private static final boolean touchesPlayer(int entity) {
        int dy;
        if (Math.abs(playerX - entityX[entity]) < 12 && (dy = playerY - entityY[entity]) >= -8 && dy <= 16) {
            return true;
        }
        return false;
    }

    private static final void tickEntityAnim(int type, int entity, int nextState) {
        // Counts the frame timer down; at -1 the state restarts, or switches to nextState when
        // that is not negative.
        if (--enemyTimers[entity] < 0) {
            setEntityState(type, entity, nextState < 0 ? enemyStates[entity] : nextState);
        }
    }

    private static final void setEntityState(int type, int entity, int state) {
        enemyStates[entity] = (byte) state;
        // The timer starts at the last frame of animation enemyAnimBase[type] + state and counts
        // down to 0.
        enemyTimers[entity] = (byte) (animSizes[enemyAnimBase[type] + state] - 1);
    }

    private static final void hitEntity(int entity, int damage) {
        // Types 65 and 68 take no damage.
        if (entityTypes[entity] != 65 && entityTypes[entity] != 68) {
            enemyAlertTimers[entity] = 40;
            if ((enemyHealth[entity] -= damage) <= 0) {
                int type;
                // Kinds 8 and 9 vanish at once with an effect; the others play the dying state 3.
                if ((type = entityTypes[entity] - 50) != 8 && type != 9) {
                    setEntityState(type, entity, 3);
                } else {
                    entityTypes[entity] = 0;
                    addEffect(-1, entityX[entity], entityY[entity], 0, false);
                }
                int points;
                // Points are the kind's table value doubled per difficulty step. Kinds 2-7 add to
                // bonus counters 0-5, and kind 23 also adds to counter 5.
                awardScore(points = getAnimValue(184, type) << difficulty, entityX[entity], entityY[entity]);
                if (type >= 2 && type <= 7) {
                    bonusPoints[type - 2] += points;
                }
                if (type == 23) {
                    bonusPoints[5] += points;
                }
                // updateEnemy reuses this as a 40-tick wait before the body is removed.
                enemyCooldowns[entity] = 40;
                return;
            }
            onEntityHurt(entity);
            return;
        }
    }

    private static final void onEntityHurt(int entity) {
        // boss flinch, only from its idle/walk state
        if (entityTypes[entity] == 62 && level != 0 && enemyStates[entity] == 0) {
            setEntityState(12, entity, 2);
        }
    }

    private static final void hitPlayer(int entity) {
        damagePlayer(getAnimValue(180, entityTypes[entity] - 50));
        if (health > 0) {
            if (ammo[weapon] == 0) {
                resetWeapon();
            }
            setPlayerAnim(25 + weapon);
            // The push is 16 px in the direction the enemy faces, and happens only on solid ground
            // that isn't a slope (types 5 and 6).
            int push = enemyFacingLeft[entity] ? -16 : 16;
            byte tile = tileTypes[tileData[(playerY >> 4) * mapWidth + (playerX >> 4)]];
            if (isSolidAt(playerX, playerY, true) && tile != 5 && tile != 6) {
                pushed = false;
                playerMode = 3;
                movePlayerX(push);
            }
        }
        playSound(8);
    }

    private static final void damagePlayer(int damage) {
        if (invincible) {
            return;
        }
        if (health <= 0) {
            return;
        }
        if (difficulty == 0 && damage >= 15) {
            // Easy difficulty cuts hits of 15 or more to two thirds, e.g. 30 to 20.
            damage = (damage << 1) / 3;
        }
        if ((health -= damage) <= 0) {
            health = 0;
            setPlayerAnim(12);
        }
    }

    // adds points and grants an extra life at every step of 1000 << difficulty
    private static final int addScore(int points) {
        score += points;
        int lifeStep = 1000 << difficulty;
        // E.g. at difficulty 1 (step 2000), 1990 + 30 crosses 2000 and grants a life, up to 9.
        if (score / lifeStep != (score - points) / lifeStep && lives < 9) {
            lives = Math.min(++lives, 9);
            addEffect(-6, playerX, playerY - 40, 0, false);
            playSound(4);
        }
        return points;
    }

    private static final void awardScore(int points, int x, int y) {
        lastScoreGain = addScore(points);
        addEffect(-5, x, y - 4, 0, false);
    }

    private static final boolean canSeePlayer(int entity, boolean checkFacing, boolean playerHidden) {
        if (playerHidden) {
            return false;
        }
        // `<` binds before `^`: true when the enemy faces away from the player.
        if (checkFacing && playerX < entityX[entity] ^ enemyFacingLeft[entity]) {
            return false;
        }
        int dy;
        // The player's feet must lie between 16 px above and 19 px below the enemy's feet.
        if ((dy = playerY + 16 - entityY[entity]) >= 0 && dy <= 35) {
            short x;
            if (Math.abs((x = entityX[entity]) - playerX) > 180 && (x < cameraX || x > cameraX + 240)) {
                return false;
            }
            int column = x >> 4;
            // The row just above the enemy's feet.
            int row = (entityY[entity] >> 4) - 1;
            // the low bits of a cell's flags hold how far the line of sight reaches
            if (column < playerColumn) {
                // Uses the low bits at the rightmost of the two columns. With the nearest wall
                // left of it at column w, those bits equal that column minus w minus 1, so the
                // test passes exactly when the left column lies past the wall. E.g. enemy at
                // column 5, player at 9: a wall at 3 gives 5 >= 4, seen; a wall at 6 gives 2 < 4,
                // not seen. Sight over more than 31 clear tiles always fails.
                if ((tileFlags[row * mapWidth + playerColumn] & 0x1f) >= playerColumn - column) {
                    return true;
                }
                return false;
            }
            if ((tileFlags[row * mapWidth + column] & 0x1f) >= column - playerColumn) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static final void updateEnemy(int entity) {
        byte state;
        // Dying (state 3) holds the last frame while the 40-tick count set by hitEntity runs down;
        // then the entity is removed.
        if ((state = enemyStates[entity]) == 3 && enemyTimers[entity] == 0) {
            if (--enemyCooldowns[entity] == 0) {
                entityTypes[entity] = 0;
            }
            return;
        }
        int type = entityTypes[entity] - 50;
        int chasing = 0;
        short x;
        int distance = Math.abs((x = entityX[entity]) - playerX);
        int inRange = x > rangeMinX[entity] && x < rangeMaxX[entity] ? 1 : 0;
        // An alerted enemy keeps chasing for up to 40 ticks after losing sight, and seeing the
        // player inside its range refreshes the timer. Outside its range it must also face the
        // player to see him.
        if (enemyAlertTimers[entity] != 0 && enemyHealth[entity] > 0) {
            enemyAlertTimers[entity]--;
            if (canSeePlayer(entity, inRange == 0, disguised)) {
                if (inRange != 0) {
                    enemyAlertTimers[entity] = 40;
                    // Within 12 px it doesn't turn, so it doesn't flip back and forth on top of
                    // the player.
                    if (distance > 12) {
                        enemyFacingLeft[entity] = playerX < x;
                    }
                }
                chasing = 1;
            }
        } else if (inRange != 0 && canSeePlayer(entity, true, disguised)) {
            enemyAlertTimers[entity] = 40;
        }
        boolean left;
        // 1 when the enemy faces the player within 24 px; `>` binds before `^`.
        int facingPlayer = (left = enemyFacingLeft[entity]) ^ playerX > x && distance <= 24 ? 1 : 0;
        short minX = chasing != 0 ? rangeMinX[entity] : homeMinX[entity];
        short maxX = chasing != 0 ? rangeMaxX[entity] : homeMaxX[entity];
        int attack = 0;
        // Attack from table 179: 1 fires a shot, 2 strikes close. 3 picks the strike when the
        // player crouches inside the bounds and the cooldown is 0, otherwise the shot.
        if (chasing != 0 && (attack = getAnimValue(179, type)) == 3) {
            attack = playerMode == 1 && playerX > minX - 16 && playerX < maxX + 16 && enemyCooldowns[entity] == 0 ? 2 : 1;
        }
        // Attacks only once the cooldown has run out: a shot at any distance, a strike within 24
        // px. The cooldown then restarts from table 175.
        if (enemyCooldowns[entity] > 0) {
            enemyCooldowns[entity]--;
        } else if (chasing != 0 && (attack == 1 || Math.abs(x - playerX) <= 24)) {
            setEntityState(type, entity, attack);
            if (attack == 1) {
                playSound(getAnimValue(187, type));
            }
            enemyCooldowns[entity] = (byte) getAnimValue(175, type);
            return;
        }
        if (state != 0) {
            // State 4 is the player's melee hit. On its second-last frame the enemy takes 10
            // (weapon 1) or 5 damage and is knocked 10 px away from the player, stopping at its
            // range.
            if (state == 4 && enemyTimers[entity] == 1) {
                enemyFacingLeft[entity] = !facingLeft;
                hitEntity(entity, weapon == 1 ? 10 : 5);
                if (enemyHealth[entity] > 0) {
                    short oldX = entityX[entity];
                    short newX;
                    if (enemyFacingLeft[entity]) {
                        if ((newX = (short) (oldX + 10)) >= rangeMaxX[entity]) {
                            newX = rangeMaxX[entity];
                            enemyTimers[entity] = 0;
                        }
                    } else if ((newX = (short) (oldX - 10)) <= rangeMinX[entity]) {
                        newX = rangeMinX[entity];
                        enemyTimers[entity] = 0;
                    }
                    entityX[entity] = newX;
                }
            } else if (state == 1 && enemyTimers[entity] == (byte) getAnimValue(174, type)) {
                // The shot leaves on the frame given by table 174, with its height and forward
                // offset from tables 177 and 176.
                addEffect(getAnimValue(185, type), x, entityY[entity] - getAnimValue(177, type), getAnimValue(176, type), left);
            } else if (state == 2 && enemyTimers[entity] == 1 && facingPlayer != 0) {
                // The strike lands on the second-last frame only if the player is still in front;
                // the player turns to face the enemy.
                facingLeft = !enemyFacingLeft[entity];
                if (ammo[weapon] == 0 && weapon > 1) {
                    resetWeapon();
                }
                hitPlayer(entity);
            }
            // After an attack the enemy goes to state 6 while still facing the player at close
            // range, otherwise back to 0.
            if (facingPlayer != 0 && !disguised) {
                tickEntityAnim(type, entity, 6);
                return;
            }
            tickEntityAnim(type, entity, 0);
            return;
        }
        // Stops short of the player: 48 px for a shooter, 20 for a striker, never nearer than 12.
        int stopDistance = attackRanges[attack];
        if (chasing != 0 && distance <= stopDistance && distance > 12) {
            enemyTimers[entity] = 0;
            return;
        }
        // Target x is the player when chasing from more than 12 px away, else the far end of the
        // patrol bounds. `>` binds before `^`, so this is true when the enemy faces away from the
        // target; turning uses up the tick.
        if (left ^ x > (chasing != 0 && distance > 12 ? playerX : x <= minX ? maxX : x >= maxX ? minX : left ? minX : maxX)) {
            enemyFacingLeft[entity] = !left;
            return;
        }
        int newX;
        if (left) {
            // Walks 2 px a tick; reaching a range end clamps it there and restarts the animation.
            if ((newX = x - 2) <= rangeMinX[entity]) {
                newX = rangeMinX[entity];
                enemyTimers[entity] = 0;
            }
        } else if ((newX = x + 2) >= rangeMaxX[entity]) {
            newX = rangeMaxX[entity];
            enemyTimers[entity] = 0;
        }
        entityX[entity] = (short) newX;
        tickEntityAnim(type, entity, 0);
    }

    private static final void moveDiagonal(int entity, boolean down) {
        entityX[entity] += enemyFacingLeft[entity] ? -2 : 2;
        entityY[entity] += down ? 6 : -6;
    }

    private static final void updateBomber(int entity) {
        int type = entityTypes[entity] - 50;
        switch (enemyStates[entity]) {
            case 0:
                // Wakes when the player is within 48 px on both axes and not below it.
                if (Math.abs(playerX - entityX[entity]) < 48 && Math.abs(playerY - entityY[entity]) < 48 && playerY <= entityY[entity]) {
                    setEntityState(type, entity, 1);
                }
                break;
            case 1:
                if (enemyTimers[entity] == 0) {
                    setEntityState(type, entity, 2);
                }
                break;
            case 2:
                // Climbs diagonally until within 64 px of the view top, then flies level (3) and
                // dives (4).
                if (entityY[entity] < cameraY + 64) {
                    setEntityState(type, entity, 3);
                    break;
                }
                moveDiagonal(entity, false);
                break;
            case 3:
                if (enemyTimers[entity] == 0) {
                    setEntityState(type, entity, 4);
                }
                entityX[entity] += enemyFacingLeft[entity] ? -2 : 2;
                break;
            case 4:
                // Dives 6 px a tick until ground lies within 6 px or it leaves the map, then
                // explodes for 30.
                if (findGround(entityX[entity], 1, entityY[entity], entityY[entity] + 6) == -1 && entityY[entity] < mapPixelHeight) {
                    moveDiagonal(entity, true);
                    break;
                }
                entityTypes[entity] = 0;
                explode(entityX[entity], entityY[entity], 30, -1);
                break;
            default:
                break;
        }
        tickEntityAnim(type, entity, -1);
    }

    private static final void updateStalker(int entity) {
        int type = entityTypes[entity] - 50;
        int distance = Math.abs(entityX[entity] - playerX);
        int playerNear;
        // Zone: the home bounds widened by 32 px, with the player on the same floor or up to 32 px
        // above. Outside the zone, or within 32 px, the stalker idles.
        if ((playerNear = playerX > homeMinX[entity] - 32 && playerX < homeMaxX[entity] + 32 && playerY <= entityY[entity] && playerY > entityY[entity] - 32 ? 1
                : 0) == 0 || distance <= 32) {
            setEntityState(type, entity, 0);
        }
        if (distance > 32 && playerNear != 0) {
            int seenByPlayer;
            // True when the player faces the stalker. It then freezes (state 1), and creeps 1 px a
            // tick only while he looks away.
            if ((seenByPlayer = !facingLeft && playerX < entityX[entity] || facingLeft && entityX[entity] < playerX ? 1 : 0) != 0) {
                setEntityState(type, entity, 1);
            } else if (enemyStates[entity] == 2) {
                entityX[entity] += playerX < entityX[entity] ? -1 : 1;
            } else {
                setEntityState(type, entity, 2);
            }
        }
        tickEntityAnim(type, entity, -1);
    }

    private static final void updateSimple(int entity) {
        int type = entityTypes[entity] - 50;
        switch (enemyStates[entity]) {
            case 1:
                if (enemyTimers[entity] == 0) {
                    setEntityState(type, entity, 0);
                }
                break;
            default:
                break;
        }
        tickEntityAnim(type, entity, -1);
    }

    private static final void updateBlinker(int entity) {
        int type = entityTypes[entity] - 50;
        // enemyAux is an on/off flag. After each played cycle it switches off and the cooldown
        // drops by one per tick; once below 0 the cooldown reloads from table 175 and the
        // animation runs again.
        if (enemyTimers[entity] == 0) {
            enemyAux[entity] = 0;
            enemyCooldowns[entity]--;
        }
        if (enemyCooldowns[entity] < 0) {
            enemyCooldowns[entity] = (byte) getAnimValue(175, type);
            enemyAux[entity] = 1;
        }
        if (enemyAux[entity] == 1) {
            tickEntityAnim(type, entity, -1);
        }
    }

    private static final int entityCell(int entity, int dx) {
        return (entityY[entity] >> 4) * mapWidth + (entityX[entity] + dx >> 4);
    }


	private static final void updateGrabber(int slot) {
		int dx = Math.abs(playerX - entityX[slot]);
		boolean sameRow = playerY == entityY[slot];
		int cell = entityCell(slot, 0);
		// nothing solid below: start falling
		if (tileTypes[tileData[cell]] == 0) {
			setEntityState(13, slot, 2);
			pushed = false;
		}
		switch (enemyStates[slot]) {
		case 0:
			// Starts moving (state 1) when the walking player comes at it on the same floor from
			// 14-28 px away; pushed selects the push pose.
			if (dx < 28 && dx > 14 && walkFrame != 0 && sameRow && playerX < entityX[slot] ^ facingLeft) {
				setEntityState(13, slot, 1);
				if (dx >= 14 && playerX < entityX[slot] ^ facingLeft) {
					pushed = true;
				}
			}
			break;
		case 1:
			// Stays in state 1 only away from map edges and walls within 20 px, and while health
			// equals last frame's value in enemyAux, so taking damage stops the push.
			if (entityX[slot] >= 20 && entityX[slot] <= mapPixelWidth - 20 && tileTypes[tileData[entityCell(slot, -20)]] != 3
					&& tileTypes[tileData[entityCell(slot, 20)]] != 3 && health > 0 && enemyAux[slot] == health) {
				if (facingLeft && playerX > entityX[slot] && sameRow) {
					// Kept 28 px in front of the player.
					entityX[slot] = (short) (playerX - 28);
				}
				if (!facingLeft && playerX < entityX[slot] && sameRow) {
					entityX[slot] = (short) (playerX + 28);
				}
				if (walkFrame != 0 && dx <= 28) {
					tickEntityAnim(13, slot, -1);
					break;
				}
				setEntityState(13, slot, 0);
				pushed = false;
				break;
			}
			setEntityState(13, slot, 0);
			pushed = false;
			break;
		case 2:
			// With no floor it drops 6 px a tick and explodes on landing or on leaving the map.
			if (findGround(entityX[slot], 1, entityY[slot], entityY[slot] + 6) == -1 && entityY[slot] < mapPixelHeight) {
				entityY[slot] += 6;
				break;
			}
			entityTypes[slot] = 0;
			explode(entityX[slot], entityY[slot], 30, -1);
			break;
		default:
			break;
		}
		// remember the health seen this frame to detect damage on the next one
		enemyAux[slot] = (short) health;
	}

	private static final void stepPathWaypoint(int slot, boolean up) {
		if (up) {
			pathIndex ++;
		} else {
			pathIndex --;
		}

		pathStartX = entityX[slot];
		// Lands at a random x at least 4 px inside the next level's bounds. The jump takes enough
		// steps for 6 px per step vertically or 4 px horizontally, whichever needs more; e.g. dy
		// 60 and dx 20 give 10 steps.
		pathEndX = randomRange(pathMinX[pathIndex] + 4, pathMaxX[pathIndex] - 4);
		pathSteps = Math.max(Math.abs(entityY[slot] - pathY[pathIndex]) / 6, Math.abs(entityX[slot] - pathEndX) / 4);
		enemyFacingLeft[slot] = pathEndX < entityX[slot];
		setEntityState(12, slot, 5);
	}

	private static final void updateBoss(int slot) {
		int type = entityTypes[slot] - 50;
		if (enemyHealth[slot] <= 0 && enemyStates[slot] != 3) {
			setEntityState(type, slot, 3);
			return;
		}
		bossIndex = slot;
		// In reach means seen, and within 8 px of the current path level's bounds.
		boolean inReach = canSeePlayer(slot, true, false) && playerX > pathMinX[pathIndex] - 8 && playerX < pathMaxX[pathIndex] + 8;
		int dx = Math.abs(playerX - entityX[slot]);
		switch (enemyStates[slot]) {
		case 0: {
			int dy = Math.abs(playerY - entityY[slot]);
			if (inReach) {
				if (enemyAux[slot] > 0) {
					enemyAux[slot] --;
				}

				if (dx <= 48) {
					if (enemyAux[slot] <= 0) {
						// Close hits repeat every 12 >> difficulty ticks: 12, 6 or 3.
						enemyAux[slot] = (short) (12 >> difficulty);
						setEntityState(type, slot, 4);
					}
					break;
				}
				if (enemyFacingLeft[slot]) {
					entityX[slot] -= 4;
					break;
				}
				entityX[slot] += 4;
				break;
			}
			if (--enemyCooldowns[slot] <= 0) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				// pathY runs from the bottom level (index 0) up, so this holds while the player is
				// within 40 px of the path's vertical span.
				if (playerY <= pathY[0] + 40 && playerY >= pathY[pathLength - 1] - 40) {
					// Player below the boss: step down the path; above: step up. Within 8 px of
					// the next level the comparison below uses the current level instead.
					int direction = playerY > entityY[slot] ? -1 : 1;
					if (Math.abs(playerY - pathY[pathIndex + direction]) < 8) {
						direction = 0;
					}

					// When the player is closer vertically than the target level, standing or
					// crouched, idle for more than 7 ticks and not level with the boss, the boss
					// stomps. The stomp knocks the player into a fall and shakes the view through
					// bossAttacking.
					if (dy < Math.abs(entityY[slot] - pathY[pathIndex + direction]) && (playerMode == 0 || playerMode == 1) && idleTicks > 7
							&& dy > 4) {
						playerY++;
						playerMode = 3;
						faceTowardPlayer(slot);
						playSound(8);
						bossAttacking = true;
						setEntityState(type, slot, 1);
						break;
					}

					if (playerY > entityY[slot]) {
						if (pathIndex > 0) {
							pathUp = false;
							stepPathWaypoint(slot, pathUp);
						}
						break;
					}
					if (pathIndex < pathLength - 1) {
						pathUp = true;
						stepPathWaypoint(slot, pathUp);
					}
					break;
				}
				// Player outside the path's span: stomp without knocking him down.
				bossAttacking = true;
				setEntityState(type, slot, 1);
				break;
			}
			if (entityX[slot] < pathMinX[pathIndex]) {
				enemyFacingLeft[slot] = false;
			}

			if (entityX[slot] > pathMaxX[pathIndex]) {
				enemyFacingLeft[slot] = true;
			}

			entityX[slot] += enemyFacingLeft[slot] ? -4 : 4;
			break;
		}
		case 1:
			if (enemyTimers[slot] == 0) {
				bossAttacking = false;
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				setEntityState(type, slot, 0);
			}
			break;
		case 2:
			setEntityState(type, slot, 0);
			break;
		case 3:
			// Dying: bursts at four corners on timer values 5-2; the level ends at 0.
			switch (enemyTimers[slot]) {
			case 0:
				entityTypes[slot] = 0;
				nextLevel(false);
				break;
			case 2:
				addEffect(-1, entityX[slot] + 8, entityY[slot] - 8, 0, false);
				break;
			case 3:
				addEffect(-1, entityX[slot] - 8, entityY[slot] + 8, 0, false);
				break;
			case 4:
				addEffect(-1, entityX[slot] - 8, entityY[slot] - 8, 0, false);
				break;
			case 5:
				addEffect(-1, entityX[slot] + 8, entityY[slot] + 8, 0, false);
				break;
			default:
				break;
			}
			break;
		case 4:
			if (enemyTimers[slot] == 0) {
				if (health > 0 && dx <= 48 && Math.abs(playerY - entityY[slot]) < 48) {
					hitPlayer(slot);
				}

				setEntityState(type, slot, 0);
			}
			break;
		case 5: {
			// jump along an arc between two path levels
			short start = pathUp ? pathY[pathIndex - 1] : pathY[pathIndex + 1];
			short end = pathY[pathIndex];
			// The arc peaks 4 px plus half the level gap above the straight line.
			int height = 4 + Math.abs(end - start) / 2;
			pathStep ++;
			entityX[slot] = (short) (pathStartX + pathStep * (pathEndX - pathStartX) / pathSteps);
			// The position is the straight line from start to end minus a parabola that is 0 at
			// both ends and equals height at the midpoint. E.g. 10 steps from y 200 to 140 with
			// height 34: step 5 is 170 - 34 = 136.
			entityY[slot] = (short) (start + pathStep * (end - start) / pathSteps - (height - height * square(2 * pathStep - pathSteps) / square(pathSteps)));
			if (pathStep >= pathSteps) {
				entityY[slot] = pathY[pathIndex];
				entityX[slot] = (short) pathEndX;
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				pathStep = 0;
				faceTowardPlayer(slot);
				setEntityState(type, slot, 0);
				break;
			}
			entityX[slot] += enemyFacingLeft[slot] ? -4 : 4;
			break;
		}
		default:
			break;
		}
		tickEntityAnim(type, slot, -1);
	}

	private static final void updateIntroWalker(int slot) {
		int type = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		// Level-0 intro: walks left to homeMinX, then waits for an entity of type 19 in the cell
		// and remembers it.
		case 0:
			if (entityX[slot] > homeMinX[slot]) {
				entityX[slot] -= 4;
			} else {
				for (int n = activeFrom; n < activeEnd; n ++) {
					short other = activeIndices[n];
					if (entityTypes[other] == 19) {
						setEntityState(type, slot, 1);
						enemyAux[slot] = other;
					}
				}
			}
			tickEntityAnim(type, slot, -1);
			return;
		case 1:
			if (enemyTimers[slot] != 0) {
				tickEntityAnim(type, slot, -1);
				return;
			}
			// After its animation it removes that entity, releases the player and walks right.
			// Reaching the map edge goes to the next level without the status screen.
			entityTypes[enemyAux[slot]] = 0;
			enemyFacingLeft[slot] = false;
			introRunning = false;
			setEntityState(type, slot, 2);
			return;
		case 2:
			if (entityX[slot] + 4 > (short) (mapPixelWidth - 16)) {
				entityTypes[slot] = 0;
				nextLevel(true);
			} else {
				entityX[slot] += 4;
			}
			tickEntityAnim(type, slot, -1);
			break;
		default:
			break;
		}
	}

	private static final void faceTowardPlayer(int slot) {
		enemyFacingLeft[slot] = playerX < entityX[slot];
	}

	private static final void updateBouncer(int slot) {
		int type = entityTypes[slot] - 50;
		// Contact reach is the kind's table-181 range plus 8 px sideways, and up to 40 px when the
		// player is below it, 20 when above.
		if (health > 0 && Math.abs(playerX - entityX[slot]) < getAnimValue(181, type) + 8
				&& Math.abs(playerY - entityY[slot]) < (entityY[slot] < playerY ? 40 : 20)) {
			faceTowardPlayer(slot);
			facingLeft = !enemyFacingLeft[slot];
			hitPlayer(slot);
		}

		if (entityX[slot] <= homeMinX[slot]) {
			enemyFacingLeft[slot] = false;
		}

		if (entityX[slot] >= homeMaxX[slot]) {
			enemyFacingLeft[slot] = true;
		}

		// Kind 22 plays state 1 each time its cooldown runs out.
		if (type == 22) {
			if (enemyStates[slot] == 1) {
				if (enemyTimers[slot] == 0) {
					setEntityState(type, slot, 0);
					enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				}
			} else if (--enemyCooldowns[slot] < 0) {
				setEntityState(type, slot, 1);
			}
		}

		// Kind 21 moves 1 px a tick, the others 2.
		int speed = type == 21 ? 1 : 2;
		entityX[slot] += enemyFacingLeft[slot] ? -speed : speed;
		tickEntityAnim(type, slot, -1);
	}

	private static final void fireShot(int slot, int type) {
		faceTowardPlayer(slot);
		addEffect(getAnimValue(185, 19), entityX[slot], entityY[slot] - getAnimValue(177, 19), getAnimValue(176, 19), enemyFacingLeft[slot]);
		setEntityState(type, slot, 0);
	}

	private static final void updateTurret(int slot, int tick) {
		int type = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		case 0:
			if (canSeePlayer(slot, false, false) && playerX > homeMinX[slot] && playerX < homeMaxX[slot]) {
				faceTowardPlayer(slot);
			} else {
				if (entityX[slot] <= homeMinX[slot]) {
					enemyFacingLeft[slot] = false;
				}

				if (entityX[slot] >= homeMaxX[slot]) {
					enemyFacingLeft[slot] = true;
				}
			}

			// Moves on two of every four ticks, those with bit 1 clear.
			if ((tick & 2) == 0) {
				if (enemyFacingLeft[slot]) {
					entityX[slot]--;
				} else {
					entityX[slot]++;
				}
			}
			tickEntityAnim(type, slot, -1);
			break;
		case 1:
			// Kind 20 first looks for a type-15 object in the cell and heads for a spot 25 px
			// beside it, the nearer side if that lies inside its home bounds; without one it fires
			// at once. enemyAux keeps the x of that spot.
			if (type == 20 && enemyAux[slot] == 0) {
				boolean cover = false;
				for (int n = activeFrom; n < activeEnd; n ++) {
					short other = activeIndices[n];
					if (entityTypes[other] == 15) {
						cover = true;
						short x1 = (short) (entityX[other] - 25);
						short x2 = (short) (entityX[other] + 25);
						if (Math.abs(entityX[slot] - x1) < Math.abs(entityX[slot] - x2) && x1 > homeMinX[slot]) {
							enemyAux[slot] = x1;
						} else if (x2 < homeMaxX[slot]) {
							enemyAux[slot] = x2;
						} else {
							enemyAux[slot] = x1;
						}
					}
				}

				if (!cover) {
					fireShot(slot, type);
					return;
				}
				enemyFacingLeft[slot] = enemyAux[slot] < entityX[slot];
				setEntityState(type, slot, 2);
				return;
			}
			if (type == 20) {
				if (--enemyCooldowns[slot] <= 0) {
					setEntityState(type, slot, 3);
					return;
				}
				tickEntityAnim(type, slot, -1);
				return;
			}
			if (--enemyCooldowns[slot] <= 0) {
				fireShot(slot, type);
				break;
			}
			tickEntityAnim(type, slot, -1);
			break;
		case 2:
			// At the spot it faces the object and goes back to state 1, which for kind 20 counts
			// the cooldown down into state 3.
			if (enemyAux[slot] != entityX[slot]) {
				if ((tick & 2) == 0) {
					if (enemyFacingLeft[slot]) {
						entityX[slot]--;
					} else {
						entityX[slot]++;
					}
				}
			} else {
				for (int n = activeFrom; n < activeEnd; n ++) {
					short other = activeIndices[n];
					if (entityTypes[other] == 15 && Math.abs(entityX[other] - entityX[slot]) < 50) {
						enemyFacingLeft[slot] = entityX[slot] > entityX[other];
					}
				}
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				setEntityState(type, slot, 1);
			}
			tickEntityAnim(type, slot, -1);
			break;
		case 3:
			if (enemyCooldowns[slot] <= 0 && enemyTimers[slot] == 0) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				setEntityState(type, slot, 1);
				break;
			}
			tickEntityAnim(type, slot, -1);
			break;
		default:
			break;
		}

		// Contact hurts only while patrolling (state 0).
		if (Math.abs(playerX - entityX[slot]) < getAnimValue(181, type) && health > 0 && Math.abs(playerY - entityY[slot]) < 30 && enemyStates[slot] == 0) {
			faceTowardPlayer(slot);
			facingLeft = !enemyFacingLeft[slot];
			hitPlayer(slot);
		}
	}

	private static final void updateSpawner(int slot) {
		int type = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		case 0:
			// Armed when collectAmmo sets health to 1 after a pickup near a crate.
			if (enemyHealth[slot] == 1) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				setEntityState(type, slot, 1);
				return;
			}
			tickEntityAnim(type, slot, -1);
			return;
		case 1:
			if (--enemyCooldowns[slot] < 0) {
				enemyHealth[slot] = 0;
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				for (int n = 1; n <= 2; n ++) {
					// Children use the two entity slots right after enemyAux, and only empty ones
					// (type 0) are refilled. Those slots need enemy table entries, so they must
					// lie below enemyCount.
					int child = enemyAux[slot] + n;
					if (entityTypes[child] == 0) {
						// Tier 0 before level 3, 1 for levels 3-4, 2 after. Slot 1 gets type 52 +
						// tier and slot 2 type 55 + tier.
						int tier = level < 3 ? 0 : level < 5 ? 1 : 2;
						byte childType = (byte) (n > 1 ? 55 + tier : 52 + tier);
						int childIndex = childType - 50;
						int offset = 16 * n;
						// spawn just outside the visible area on either side
						int leftX = cameraX - offset < rangeMinX[slot] ? rangeMaxX[slot] - offset : rangeMinX[slot] + offset;
						int rightX = cameraX + 240 + offset > rangeMaxX[slot] ? rangeMinX[slot] + offset : rangeMaxX[slot] - offset;
						int x = nextRandomMasked(1) == 0 ? leftX : rightX;
						entityTypes[child] = childType;
						enemyHealth[child] = (short) getAnimValue(178, childIndex);
						entityX[child] = (short) x;
						faceTowardPlayer(child);
						enemyAlertTimers[child] = 40;
						enemyCooldowns[child] = (byte) getAnimValue(175, childIndex);
						// State 6 is the chase entry pose; the alert timer makes the child chase
						// at once.
						enemyStates[child] = 6;
					}
				}
				setEntityState(type, slot, 0);
				return;
			}
			tickEntityAnim(type, slot, -1);
			break;
		default:
			break;
		}
	}

	private static final void updateAlert(int slot) {
		// Trips when the player is within 16 px horizontally and 48 vertically.
		boolean near = Math.abs(playerX - entityX[slot]) < 16 && Math.abs(playerY - entityY[slot]) < 48;
		int type = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		case 0:
			// enemyAux 1 in state 0 is a rearm delay: the alarm can't trip again until the
			// cooldown runs out.
			if (enemyAux[slot] == 1) {
				if (enemyCooldowns[slot] <= 0) {
					enemyAux[slot] = 0;
					return;
				}
				enemyCooldowns[slot]--;
			}

			if (near && enemyAux[slot] == 0 && !disguised) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				setEntityState(type, slot, 1);
				enemyAux[slot] = 1;
				return;
			}
			break;
		case 1:
			if (!near) {
				// Once the player walks away the countdown (state 2) runs; if it finishes, the
				// alarm sounds (state 3).
				setEntityState(type, slot, 2);
				return;
			}
			break;
		case 2:
			if (near) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				setEntityState(type, slot, 0);
				return;
			}
			if (--enemyCooldowns[slot] <= 0) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				setEntityState(type, slot, 3);
				playSound(10);
				return;
			}
			tickEntityAnim(14, slot, -1);
			return;
		case 3:
			if (--enemyCooldowns[slot] <= 0) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				setEntityState(type, slot, 0);
				return;
			}
			// While sounding, it wakes every dormant type 58/59 in the cell once.
			if (enemyAux[slot] == 1) {
				for (int n = activeFrom; n < activeEnd; n ++) {
					short other = activeIndices[n];
					if (entityTypes[other] == 58 || entityTypes[other] == 59) {
						enterChaseState(other);
						enemyAux[slot] = 0;
					}
				}
			}
			tickEntityAnim(14, slot, -1);
			break;
		default:
			break;
		}
	}

	private static final void updateAmmoCrate(int slot, int kind, int crateType) {
		int type = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		case 0:
			// Gives one unit per touch while below the maximum, then waits out the table-175
			// cooldown. Crate types 66 and 67 also arm nearby spawners.
			if (touchesPlayer(slot) && ammo[kind] < maxAmmo[kind]) {
				boolean notify = crateType == 66 || crateType == 67;
				enemyCooldowns[slot] = (byte) getAnimValue(175, type);
				setEntityState(type, slot, 1);
				collectAmmo(slot, kind, 1, true, true, notify);
				return;
			}
			break;
		case 1:
			if (--enemyCooldowns[slot] <= 0) {
				setEntityState(type, slot, 0);
				return;
			}
			// Setting state 1 again each tick restarts its animation.
			setEntityState(type, slot, 1);
			break;
		default:
			break;
		}
	}

	private static final void enterChaseState(int slot) {
		int type = entityTypes[slot] - 50;
		// Type 58 becomes 52 and 59 becomes 54. Health still comes from the dormant kind's entry,
		// since type was read before the switch.
		entityTypes[slot] = (byte) (type == 8 ? 52 : 54);
		enemyHealth[slot] = (short) getAnimValue(178, type);
		enemyAlertTimers[slot] = 40;
		// The cooldown comes from the new kind's entry (2 or 4).
		enemyCooldowns[slot] = (byte) getAnimValue(175, type == 8 ? 2 : 4);
		enemyStates[slot] = 6;
	}

	private static final void updateDormant(int slot) {
		if (enemyHealth[slot] <= 0) {
			entityTypes[slot] = 0;
			return;
		}
		int type = entityTypes[slot] - 50;
		// Wakes when the player walks upright on its floor inside its home range without the
		// disguise, or once it has taken any damage.
		if (playerX < homeMaxX[slot] && playerX > homeMinX[slot] && playerY == entityY[slot] && playerMode != 1 && !disguised
				|| enemyHealth[slot] < getAnimValue(178, type)) {
			enterChaseState(slot);
			return;
		}
		tickEntityAnim(type, slot, -1);
	}

	private static final void applyAreaDamage(int x1, int x2, int y, int damage) {
		for (int n = activeFrom; n < activeEnd; n ++) {
			short other = activeIndices[n];
			try {
				byte type;
				// Enemies are hit when y lies between their feet and 33 px above.
				if ((type = entityTypes[other]) != 0 && (entityX[other] >= x1 && entityX[other] <= x2 && y <= entityY[other]
						&& y >= entityY[other] - 33 && type >= 50 && enemyHealth[other] > 0)) {
					hitEntity(other, damage);
				}
			} catch (Exception ex) {
			}
		}

		// The player is hit when y lies between 48 px above his feet and 8 px below; zero damage
		// leaves him alone.
		if (playerX >= x1 && playerX <= x2 && y <= playerY + 8 && y >= playerY - 40 - 8 && damage != 0) {
			damagePlayer(damage);
			playSound(9);
		}
	}

	private static final void collectAmmo(int slot, int kind, int amount, boolean permanent, boolean keepEntity, boolean notifyRiders) {
		if (!touchesPlayer(slot)) {
			return;
		}
		short current;
		short full;
		// Full ammo ends the pickup unless it grants a weapon not yet owned.
		if ((current = ammo[kind]) >= (full = maxAmmo[kind]) && (weaponOwned[kind] || !permanent)) {
			return;
		}
		ammo[kind] = (short) Math.min(full, current + amount);
		if (permanent && !weaponOwned[kind]) {
			// Switches to the new weapon only when no player animation is running.
			if (playerAnimTimer < 0) {
				weapon = kind;
			}
			weaponOwned[kind] = true;
		}
		if (!keepEntity) {
			entityTypes[slot] = 0;
		}

		// Weapon 2 or 3 picked up within 32 px of a type 65/68 spawner arms it (health 1), unless
		// the player is disguised.
		if (notifyRiders && (kind == 2 || kind == 3)) {
			for (int n = activeFrom; n < activeEnd; n ++) {
				short other = activeIndices[n];
				if ((entityTypes[other] == 65 || entityTypes[other] == 68) && Math.abs(entityX[slot] - entityX[other]) < 32 && !disguised) {
					enemyHealth[other] = 1;
				}
			}
		}

		playSound(4);
	}

	private static final void collectPowerup(int slot, int amount) {
		if (touchesPlayer(slot)) {
			// Health rises by amount up to 100 and lives up to 9; at the cap the item stays where
			// it is.
			if (entityTypes[slot] == 5 && health < 100) {
				health = Math.min(health + amount, 100);
				entityTypes[slot] = 0;
				playSound(4);
			}

			if (entityTypes[slot] == 6 && lives < 9) {
				lives = Math.min(lives + amount, 9);
				addEffect(-6, entityX[slot], entityY[slot], 0, false);
				entityTypes[slot] = 0;
				playSound(4);
			}
		}
	}

	private static final int playerHeight() {
		// Height used for shot hits: 15 px crouched (mode 1), 40 otherwise.
		if (playerMode != 1) {
			return 40;
		}
		return 15;
	}



    /**
     * handle attack/action
     * @return false when no attack was made or an enemy was hit at once, true otherwise
     */
    private static final boolean tryAttack()
    {
        int enemy;
        int enemyType;
        int distance;
        // 0x100 is the FIRE bit (1 << 8).
        if ((heldKeys & 0x100) == 0
            || ammo[weapon] == 0
            || attackCooldown > 0
            || health <= 0
            || disguised
        )
            return false;
        // Crouched, fire only sets actionTaken, which becomes duckRequested and makes the player
        // try to stand up.
        if (playerMode == 1)
        {
            actionTaken = true;
            return true;
        }
        playSound(getAnimValue(186, weapon));
        walkFrame = 0;
        if (isSpecialLevel())
        {
            // Special levels: weapons 0-1 strike the first enemy to the right within 24 px. The
            // player is always drawn facing right there.
            if (weapon <= 1)
            {
                playerAnimTimer = 2;
                enemy = 0;
                while (enemy < entityCount)
                {
                    enemyType = entityTypes[enemy] - 50;
                    distance = playerX - entityX[enemy];
                    if (enemyType >= 0
                        && distance < 0
                        && enemyHealth[enemy] > 0
                        && Math.abs(distance) <= 24
                        && Math.abs(playerY - entityY[enemy]) <= 16
                        && getAnimValue(182, enemyType) != 0
                    )
                    {
                        // Kind 24 gives points instead of taking damage, once per visit to a state
                        // other than 2.
                        if (enemyType != 24)
                        {
                            hitEntity(enemy, weapon == 1? 10 : 5);
                            enemyFacingLeft[enemy] = true;
                            if (enemyHealth[enemy] > 0)
                            {
                                setEntityState(enemyType, enemy, 5);
                                entityX[enemy] = (short)
                                    (entityX[enemy] + (enemyFacingLeft[enemy]? 10 : -10));
                            }
                        }
                        else if (enemyStates[enemy] != 2)
                        {
                            enemyCooldowns[enemy] = (byte)
                                getAnimValue(175, enemyType);
                            int reward = getAnimValue(184, enemyType) << difficulty;
                            awardScore(
                                reward
                                , entityX[enemy]
                                , entityY[enemy]
                            );
                            bonusPoints[4] += reward;
                            setEntityState(enemyType, enemy, 2);
                        }
                        playSound(9);
                        return false;
                    }
                    enemy++;
                }
            }
            else setPlayerAnim(13 + weapon);
        }
        else
        {
            distance = activeFrom;
            while (distance < activeEnd)
            {
                enemy = activeIndices[distance];
                enemyType = entityTypes[enemy] - 50;
                int dx;
                // `<` binds before `^`: the enemy must be in front. Melee needs standing, within
                // 24 px and 8 px of the same height, with table 182 marking the kind hittable. The
                // damage itself comes in updateEnemy state 4.
                if (enemyType >= 0
                    && facingLeft ^ (dx = playerX - entityX[enemy]) < 0
                    && enemyHealth[enemy] > 0
                    && playerMode == 0
                    && Math.abs(dx) <= 24
                    && Math.abs(playerY - entityY[enemy]) < 8
                    && getAnimValue(182, enemyType) != 0
                    && !disguised
                    && weapon != 4
                )
                {
                    setPlayerAnim(18 + weapon);
                    attackCooldown = 7;
                    if (enemyType == 27)
                        setEntityState(enemyType, enemy, 1);
                    else setEntityState(enemyType, enemy, 4);
                    playSound(9);
                    return false;
                }
                distance++;
            }
            // Weapons 2-4 use ammo, and firing weapon 4 starts the disguise.
            if (weapon > 1)
            {
                if (weapon == 4)
                    disguised = true;
                ammo[weapon]--;
            }
            // Anim 34 (the upward throw) for weapon 2 in the air (modes 2 and 3), otherwise 13 +
            // weapon.
            setPlayerAnim(
                playerMode != 3 && playerMode != 2
                    || weapon != 2 ? (13 + weapon) : 34
            );
        }
        attackWeapon = weapon;
        attackCooldown = attackCooldowns[weapon];
        return true;
    }

    /** move level forward
     * @param skipStatus true reports 121; false reports 120 and pauses briefly
     */
    private static void nextLevel(boolean skipStatus)
    {
        // Past level 13 the game is complete (119).
        if (++level > 13)
        {
            pendingState = 119;
            return;
        }

        // level is already the new one: entering a special level drops the disguise, and entering
        // 13 drops weapon 2.
        if (isSpecialLevel())
        {
            weaponOwned[4] = false;
            ammo[4] = 0;
            disguised = false;
            resetWeapon();
        }
        if (level == 13)
        {
            weaponOwned[2] = false;
            ammo[2] = 0;
            resetWeapon();
        }
        pendingState = skipStatus? 121 : 120;
        if (!skipStatus)
        {
            playSound(5);
            try
            {
                // Blocks the paint thread for 0.7 s before the status screen comes up.
                Thread.sleep(700L);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * init entity with proper values
     * @param entity entity index
     */
    private static void initEntity(int entity)
    {
        int type;
        // Kind 23 enters from a random side just off screen (-32 or 272), and kind 24 from the
        // right, facing left. All get a random y within the view and wait 60-100 ticks.
        if ((type = entityTypes[entity] - 50) == 23)
            entityX[entity] = (short) (nextRandomMasked(1) == 0? -32 : 272);
        if (type == 24)
        {
            entityX[entity] = 272;
            enemyFacingLeft[entity] = true;
        }
        entityY[entity] = (short) randomRange(cameraY, cameraY + 320);
        enemyHealth[entity] = (short) getAnimValue(178, type);
        enemyCooldowns[entity] = (byte) randomRange(60, 100);
        enemyStates[entity] = 0;
    }

    /** quadrant of a point relative to the player
     * @param x point x
     * @param y point y
     * @return quadrant number (1-4) where:
     * 1 = top right
     * 2 = top left
     * 3 = bottom left
     * 4 = bottom right
     */
    private static final int quadrant(int x, int y)
    {
        if (x >= playerX && y <= playerY)
            return 1;
        if (x < playerX && y <= playerY)
            return 2;
        if (x < playerX && y > playerY)
            return 3;
        if (x >= playerX && y >= playerY)
            return 4;
        return 0;
    }

    private static final void updateOpenSides()
    {
        // On special levels playerX is a screen x (8-232). These test whether a mob beside the
        // player still fits on screen and below the 40-px top band; index is the quadrant number
        // minus 1.
        int reach = getAnimValue(181, 23);
        int x1 = playerX - 24;
        int x2 = playerX + 24;
        int top = playerY - cameraY - 8;
        int bottom = playerY - cameraY + 16;
        sideOpen[0] = x2 + reach < 240 && top > 40;
        sideOpen[1] = x1 > reach && top > 40;
        sideOpen[2] = x1 > reach && bottom < 320;
        sideOpen[3] = x2 + reach < 240 && bottom < 320;
    }

    private static void stepAi(int idx, int tick)
    {
        // Kind-23 flyer: waits out its cooldown, then moves to the nearest of four spots around
        // the player (24 px to either side, 8 px above or 16 px below the feet) and hits from
        // there. When dying it drifts off left, then respawns.
        int type = entityTypes[idx] - 50;
        if (enemyHealth[idx] <= 0
            && enemyStates[idx] != 3
        )
            setEntityState(type, idx, 3);
        switch (enemyStates[idx])
        {
            case 0:
                if (--enemyCooldowns[idx] <= 0)
                    setEntityState(type, idx, 1);
                break;
            case 1:
                int x1 = playerX - 24;
                int x2 = playerX + 24;
                int y1 = playerY - 8;
                int y2 = playerY + 16;
                int toX = Math.abs(entityX[idx] - x1) < Math.abs(entityX[idx] - x2) ? x1 : x2;
                // Spots past the screen sides switch to the player's other side.
                if (toX > 230) toX = x1;
                if (toX < 10) toX = x2;
                int toY = Math.abs(entityY[idx] - y1) < Math.abs(entityY[idx] - y2) ? y1 : y2;
                int srcQ = quadrant(entityX[idx], entityY[idx]);
                if (srcQ != quadrant(toX, toY) && toY == y1) toY = y2;
                if (toY > mapPixelHeight) toY = y1;
                if (toY < 40) toY = y2;
                // Only tick values 0 and 2 of every 8 have bits 0 and 2 clear, so the crowding
                // check runs twice per 8 ticks.
                if ((tick & 5) == 0)
                {
                    int openSides = 0;
                    for (int k = 0; k < 4; k++)
                        if (sideOpen[k]) openSides++;
                    // With more than one free side, a flyer that another in the same quadrant is
                    // ahead of on both axes circles around (state 6).
                    if (openSides > 1)
                    {
                        for (int k = 0; k < entityCount; k++)
                        {
                            if (enemyHealth[k] > 0
                                && k != idx
                                && entityTypes[k] - 50 == 23
                                && srcQ == quadrant(entityX[k], entityY[k])
                                && Math.abs(entityX[idx] - toX) >= Math.abs(entityX[k] - toX)
                                && Math.abs(entityY[idx] - toY) >= Math.abs(entityY[k] - toY)
                                && (enemyStates[k] == 1 || enemyStates[k] == 2)
                            )
                            {
                                setEntityState(type, idx, 6);
                            }
                        }
                    }
                }
                faceTowardPlayer(idx);
                // Moves 2 px a tick on each axis, snapping when closer than that. Once there it
                // waits out the cooldown and strikes (state 2).
                if (entityX[idx] != toX || entityY[idx] != toY)
                {
                    if (Math.abs(entityX[idx] - toX) <= 2)
                        entityX[idx] = (short) toX;
                    else
                        entityX[idx] += (short) (toX < entityX[idx]? -2 : 2);
                    if (toY != entityY[idx])
                    {
                        if (Math.abs(entityY[idx] - toY) <= 2)
                            entityY[idx] = (short) toY;
                        else
                            entityY[idx] += (short) (toY < entityY[idx]? -2 : 2);
                    }
                }
                else if (enemyCooldowns[idx]-- < 0)
                    setEntityState(type, idx, 2);
                break;
            case 2:
                damagePlayer(getAnimValue(180, type));
                enemyCooldowns[idx] = (byte) getAnimValue(175, type);
                playSound(8);
                setEntityState(type, idx, 1);
                break;
            case 3:
                // Dying: slides left 4 px a tick and respawns when the animation ends.
                entityX[idx] -= 4;
                if (enemyTimers[idx] == 0)
                {
                    initEntity(idx);
                    setEntityState(type, idx, 0);
                }
                break;
            case 4:
                if (entityX[idx] > -16)
                    entityX[idx] -= 4;
                else
                    setEntityState(type, idx, 1);
                break;
            case 5:
                setEntityState(type, idx, 1);
                break;
            // Circles the player through quadrants 1, 2, 3, 4, turning aside near the edges, until
            // it reaches the next quadrant.
            case 6:
                faceTowardPlayer(idx);
                int q = quadrant(entityX[idx], entityY[idx]);
                int dx = 0;
                int dy = 0;
                switch (q)
                {
                    case 1:
                        if (playerX > 34)
                            dx = -2;
                        else
                            dy = 2;
                        break;
                    case 2:
                        if (playerY + 16 < mapPixelHeight)
                            dy = 2;
                        else
                            dx = 2;
                        break;
                    case 3:
                        if (playerX < 206)
                            dx = 2;
                        else
                            dy = -2;
                        break;
                    case 4:
                        if (playerY > 40)
                            dy = -2;
                        else
                            dx = -2;
                        break;
                }
                entityX[idx] += dx;
                entityY[idx] += dy;
                if (quadrant(entityX[idx], entityY[idx]) != q)
                    setEntityState(type, idx, 1);
                break;
            default:
                break;
        }
        tickEntityAnim(type, idx, -1);
    }

    private static final void stepPatrol(int idx, int tick)
    {
        // Kind 24 slides left 6 px a tick and respawns after passing x -32. Touching the player
        // hurts him, and every fourth tick it shoves the kind-23 flyers it overlaps (state 4).
        int type = entityTypes[idx] - 50;
        switch (enemyStates[idx])
        {
            case 0:
                if (enemyCooldowns[idx]-- <= 0)
                {
                    initEntity(idx);
                    setEntityState(type, idx, 1);
                }
                break;
            case 1:
                if (Math.abs(playerX - entityX[idx]) < 8
                    && Math.abs(entityY[idx] - (playerY - 12)) < 16
                )
                {
                    damagePlayer(getAnimValue(180, type));
                    enemyCooldowns[idx] = (byte) getAnimValue(175, type);
                    setEntityState(type, idx, 2);
                    playSound(8);
                }
                if ((tick & 3) == 0)
                {
                    for (int j = 0; j < entityCount; j++)
                    {
                        int otherType;
                        if ((otherType = entityTypes[j] - 50) == 23
                            && (enemyStates[j] == 2 || enemyStates[j] == 1)
                            && Math.abs(entityX[j] - entityX[idx]) < getAnimValue(181, otherType)
                            && Math.abs(entityY[j] - 16 - (entityY[idx] - 12)) < 16
                        )
                        {
                            hitEntity(j, getAnimValue(180, type));
                            enemyAux[j] = 1;
                            enemyFacingLeft[j] = false;
                            setEntityState(otherType, j, 4);
                            enemyCooldowns[idx] = (byte) getAnimValue(175, type);
                            setEntityState(type, idx, 2);
                        }
                    }
                }
                break;
            case 2:
                // After the cooldown its health is restored and it carries on.
                if (--enemyCooldowns[idx] < 0)
                {
                    enemyHealth[idx] = (short) getAnimValue(178, type);
                    setEntityState(type, idx, 1);
                }
                break;
        }
        if (entityX[idx] < -32 && enemyStates[idx] != 0)
        {
            initEntity(idx);
            setEntityState(type, idx, 0);
        }
        else
            entityX[idx] -= 6;
        tickEntityAnim(type, idx, -1);
    }

    /** special-level tick (logic part) */
    private static void updateSpecialLevel()
    {
        // drawTick advances even while paused, so the pause screen keeps animating.
        drawTick++;
        if (paused) return;
        throttleFrame(60);
        animTick++;
        playerScreenY =
            lookDown && (heldKeys & 0x40) != 0
                ? Math.max(playerScreenY - 4, 114)
                : Math.min(playerScreenY + 4, 229);
        // Scrolls 5 px a tick. The level ends once gameClock passes 3000 << difficulty: after 600,
        // 1200 or 2400 ticks, i.e. 36, 72 or 144 s at 60 ms a frame.
        cameraX += 5;
        gameClock += 5;
        if (gameClock > 3000 << difficulty)
        {
            gameClock = 0;
            nextLevel(false);
        }
        updateOpenSides();

        byte type;
        for (int k = 0; k < entityCount; k++)
        {
            switch (type = entityTypes[k])
            {
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    // Scenery types 27-32 jump ahead by one map width once 240 px behind the
                    // camera; type 27 also moves 4 px a tick itself.
                    if (type == 27)
                        entityX[k] -= 4;
                    if (entityX[k] < cameraX - 240)
                        entityX[k] += mapPixelWidth;
                    break;
                case 33:
                case 34:
                    // The progress marker runs from 272 to -32 over the level's time.
                    entityX[k] = (short) (304 - gameClock * 304 / (3000 << difficulty) - 32);
                    break;
                case 73:
                    stepAi(k, animTick);
                    break;
                case 74:
                    stepPatrol(k, animTick);
                    break;
                default:
                {
                    break;
                }
            }
        }

        /* update effects */
        int freeSlot = -1;
        int lastUsed = -1;
        int oldCount = effectCount;
        for (int i = 0; i < oldCount; i++)
        {
            byte kind;
            /* empty slot, skipping */
            if ((kind = effectTypes[i]) == 0)
            {
                if (freeSlot < 0)
                    freeSlot = i;
                continue;
            }
            // Shots here are in screen coordinates, so the bounds are -8 to 248.
            if (kind > 0)
            {
                int damage = getAnimValue(169, kind);
                /* effect is out of bounds, remove it */
                if
                (
                    effectX[i] <= -8
                    || effectX[i] >= 248
                    || effectY[i] >= mapPixelHeight
                )
                {
                    effectTypes[i] = 0;
                }
                /* effect has passed its end point */
                else if
                (
                    getAnimValue(172, kind) != 0
                    && effectX[i] > effectFrames[i] ^ effectMirrored[i]
                )
                {
                    if (damage <= 0 && kind < 4)
                        explode(effectX[i], effectY[i], damage, -1);
                    /* remove it */
                    effectTypes[i] = 0;
                }
                else
                {
                    // Shots of kind 1-3 hit the first live enemy, other than kind 24, within 8 px
                    // sideways and 1-39 px below them.
                    if (kind < 4)
                    {
                        /* hit the first enemy just below the effect */
                        for (int target = 0; target < entityCount; target++)
                        {
                            int targetType = entityTypes[target] - 50;
                            if
                            (
                                entityTypes[target] >= 50
                                && targetType != 24
                                && enemyHealth[target] > 0
                                && Math.abs(entityX[target] - effectX[i]) < 8
                                && (entityY[target] - effectY[i]) > 0
                                && (entityY[target] - effectY[i]) < 40
                            )
                            {
                                setEntityState(targetType, target, 4);
                                // Within 30 px the hit shows an impact burst, and enemyAux 1
                                // selects sprite 457 while the hit plays.
                                if (Math.abs(entityY[target] - effectY[i]) < 30)
                                {
                                    enemyAux[target] = 1;
                                    addEffect(-2, entityX[target], effectY[i], 0, false);
                                }
                                else enemyAux[target] = 0;
                                hitEntity(target, damage);
                                effectTypes[i] = 0;
                                break;
                            }
                        }
                    }
                    if (effectMirrored[i])
                        effectX[i] -= getAnimValue(171, kind);
                    else
                        effectX[i] += getAnimValue(171, kind);
                }
            }
            /* timed effects */
            else
            {
                if (--effectFrames[i] < 0)
                {
                    effectTypes[i] = 0;
                    effectStartX[i] = 0;
                }
                if (kind == -5 || kind == -6)
                    effectY[i]--;
            }
            /* compact the array */
            if (freeSlot >= 0)
            {
                /* move entry to the empty slot */
                effectTypes[freeSlot] = effectTypes[i];
                /* clear old entry */
                effectTypes[i] = 0;

                effectX[freeSlot] = effectX[i];
                effectStartX[freeSlot] = effectStartX[i];
                effectStartY[freeSlot] = effectStartY[i];
                effectY[freeSlot] = effectY[i];
                effectFrames[freeSlot] = effectFrames[i];
                effectMirrored[freeSlot] = effectMirrored[i];
            }
            /* mark last used slot and reset empty marker */
            lastUsed = i;
            freeSlot = -1;
        }
        if (effectCount == oldCount)
            effectCount = lastUsed + 1;
        actionTaken = false;
        attackCooldown--;
        lastPlayerX = playerX;
        int acting = 0;
        // The death animation (12) ends in loseLife, unless a state change is already queued.
        if (playerAnimTimer >= 0)
        {
            acting = 1;
            playerAnimTimer--;
            idleTicks = 6;
            if (playerAnim == 12 && health <= 0)
            {
                if (playerAnimTimer == 0)
                {
                    if (pendingState == 0)
                        loseLife();
                    return;
                }
            }
            /* spawn the step of the running attack */
            else if
            (
                attackWeapon >= 0
                && attackWeapon != 4
                && weapon >= 2
                && playerAnimTimer == specialFireFrames[attackWeapon]
            )
            {
                addEffect(shotKinds[attackWeapon],
                playerX,
                playerY - specialShotOffsetsY[attackWeapon],
                specialShotOffsetsX[attackWeapon], true);
            }
        }
        speedY = 0;
        // 0x38002 holds the jump actions: UP (bit 1) and 15-17.
        boolean towardsEnemy = (heldKeys & 0x38002) != 0;
        if (towardsEnemy)
        {
            switch (pendingJump)
            {
                case Canvas.UP:
                    speedX = idleTicks <= 5 ? facingLeft ? -4 : 4 : 0;
                    break;
                case 15:
                    speedX = -4;
                    facingLeft = true;
                    break;
                case 16:
                    speedX = 0;
                    break;
                case 17:
                    speedX = 4;
                    facingLeft = false;
                    break;
            }
            speedY = -4;
            playerMode = 2;
        }
        else
        {
            speedX = 0;
        }
        if ((heldKeys & 0x4) != 0) // left
        {
            facingLeft = true;
            speedX = -4;
        }
        else if ((heldKeys & 0x20) != 0) // right
        {
            facingLeft = false;
            speedX = 4;
        }
        if ((heldKeys & 0x2) != 0) // up
        {
            speedY = -4;
        }
        else if ((heldKeys & 0x40) != 0) // down
        {
            speedY = 4;
        }

        // On special levels the player can move while attacking.
        tryAttack();
        moveHorizontal(speedX);
        moveVertical(speedY);
        if (acting == 0)
            duckRequested = actionTaken;
        pendingJump = 0;
    }

    /** move character horizontally
     * @param deltaX X-axis move offset
     */
    private static final void moveHorizontal(int deltaX)
    {
        // Clamps to 8-232 on the 240-px screen.
        int clampedDx = deltaX;
        if (deltaX < 0)
        {
            if (playerX + clampedDx < 8)
                clampedDx = 8 - playerX;
        }
        else if (playerX + clampedDx > 232)
        {
            clampedDx = 232 - playerX;
        }
        playerX += clampedDx;
    }

    /** move character vertically
     * @param deltaY Y-axis move offset
     */
    private static final void moveVertical(int deltaY)
    {
        int clampedDy = deltaY;
        // Clamps between 56 px below the view top and 16 px above the map bottom.
        int top = cameraY + 40 + 16;
        int bottom = mapPixelHeight - 16;
        if (deltaY < 0)
        {
            if (playerY + clampedDy < top)
                clampedDy = top - playerY;
        }
        else if (playerY + clampedDy > bottom)
        {
            clampedDy = bottom - playerY;
        }
        playerY += clampedDy;
    }

    /** rendering update */
    private static void renderSpecialLevel()
    {
        // The camera follows so the player stays at playerScreenY, within the map; playerScreenY
        // is then corrected for the clamp.
        cameraY = playerY - playerScreenY;
        cameraY = Math.max(Math.min(cameraY, maxCameraY), 0);
        playerScreenY = playerY - cameraY;

        int dy = cameraY;
        scrollMap();
        /* draw scenery objects */
        for (int i = 0; i < entityCount; i++)
        {
            byte objectType;
            // Enemies and type 27 are skipped here; type 27 is drawn after the player so it covers
            // him.
            if ((objectType = entityTypes[i]) >= 50 || objectType == 27)
                continue;
            int sy = entityY[i] - dy;
            int sx = entityX[i];
            // Types 33 and 34 sit at screen x; other scenery scrolls with the camera.
            int scrollX = objectType != 33 && objectType != 34 ? cameraX : 0;
            drawSprites(backBuffer, animFrameData[objectType], sx - scrollX, sy);

        }
        /* render mobs */
        for (int entity = 0; entity < entityCount; entity++)
        {
            int type;
            if ((type = entityTypes[entity] - 50) < 0)
                continue;
            int animIndex;
            byte state;
            if
            (
                (state = enemyStates[entity]) == 4
                && enemyAux[entity] == 1
            )
                animIndex = 457;
            else animIndex = getAnimValue
            (
                enemyAnimBase[type] + state
                , enemyTimers[entity]
            );
            if (type == 23)
            {
                drawSpritesFlipped
                (
                        backBuffer
                        , 431 + (animTick & 3)
                        , entityX[entity]
                        , entityY[entity] - dy
                        , enemyFacingLeft[entity]
                );
            }
            drawSpritesFlipped
            (
                backBuffer
                , animIndex
                , entityX[entity]
                , entityY[entity] - dy
                , enemyFacingLeft[entity]
            );
        }
        int animIndex;
        if (playerAnimTimer > 0 && (playerMode != 4 || attackWeapon >= 0))
            animIndex = playerAnim == 12 ? getAnimValue(playerAnim, playerAnimTimer) :
                        weapon == 0 ? 439 : weapon == 1 ? 441
                                : getAnimValue(30, playerAnimTimer);
        else
            animIndex = weapon == 1 ? 440 : 442;

        drawSpritesFlipped
        (
            backBuffer
            , 427 + (animTick & 3)
            , playerX
            , playerY - dy
            , false
        );
        drawSpritesFlipped
        (
            backBuffer
            , animIndex
            , playerX
            , playerY - dy
            , false
        );
        drawEffectSprites(dy);
        /* objects of type 27 are drawn in front */
        for (int i = 0; i < entityCount; i++)
        {
            byte objectType;
            if ((objectType = entityTypes[i]) != 27)
                continue;
            int sy = entityY[i] - dy;
            int sx = entityX[i];
            drawSprites(backBuffer, animFrameData[objectType], sx - cameraX, sy);
        }
        drawHud();
    }




    private static void updateWorld() {
        drawTick++;
        if (paused) {
            return;
        }
        throttleFrame(60);

        // animated tiles
        animTick++;
        // The first entries of animFrameData serve as the sprite of each object type, and frames
        // 1-2 of animation 170 as shot sprites. Rewriting them each tick animates every instance
        // at once; e.g. entry 4 cycles through 399, 400 and 401.
        animFrameData[animFrameBase + 2] = 402;
        animFrameData[4] = (short) (399 + animTick % 3);
        animFrameData[24] = (short) (505 + (animTick & 3));
        animFrameData[7] = (short) (325 + (animTick >> 1 & 3));
        animFrameData[25] = (short) (484 + (animTick >> 1) % 5);
        animFrameData[6] = (short) (329 + animTick % 12);
        animFrameData[26] = (short) (473 + animTick % 3);
        animFrameData[animFrameBase + 1] = (short) (62 + animTick % 3);

        playerScreenY = lookDown && (heldKeys & 0x40) != 0 ? Math.max(playerScreenY - 4, 114) : Math.min(playerScreenY + 4, 229);

        // entities of the grid cell under the camera
        int cellColumn = Math.max(0, Math.min(cameraX >> 7, cellColsMax));
        int cellRow;
        cellIndex = (cellRow = Math.max(0, Math.min(cameraY >> 7, cellRowsMax))) * cellCols + cellColumn;
        activeFrom = cellStarts[cellIndex];
        activeEnd = cellStarts[cellIndex + 1];
        for (int slot = activeFrom; slot < activeEnd; slot++) {
            short entity = activeIndices[slot];
            byte type;
            switch (type = entityTypes[entity]) {
                case 1:
                    collectAmmo(entity, 1, 1, true, false, false);
                    break;
                case 2:
                    collectAmmo(entity, 2, 1, true, false, false);
                    break;
                case 3:
                    collectAmmo(entity, 3, 1, true, false, false);
                    break;
                case 4:
                    if (!disguised) {
                        collectAmmo(entity, 4, 200, true, false, false);
                    }
                    break;
                case 5:
                    collectPowerup(entity, 25);
                    break;
                case 6:
                    collectPowerup(entity, 1);
                    break;
                case 7:
                    if (touchesPlayer(entity)) {
                        int points;
                        awardScore(points = 20 << difficulty, entityX[entity], entityY[entity]);
                        bonusPoints[6] += points;
                        entityTypes[entity] = 0;
                        playSound(4);
                    }
                    break;
                case 9:
                    if (touchesPlayer(entity) && pendingState == 0) {
                        // On tileset-0 levels after the first, the exit needs every type-14 item
                        // collected.
                        if (loadedTileset == 0 && level > 0) {
                            if (itemsLeft == 0) {
                                nextLevel(false);
                                return;
                            }
                            break;
                        }
                        nextLevel(false);
                    }
                    break;
                case 12:
                    collectAmmo(entity, 2, 1, true, false, true);
                    break;
                case 13:
                    collectAmmo(entity, 3, 1, true, false, true);
                    break;
                case 14:
                    if (touchesPlayer(entity)) {
                        int points;
                        awardScore(points = 30 << difficulty, entityX[entity], entityY[entity]);
                        bonusPoints[7] += points;
                        entityTypes[entity] = 0;
                        itemsLeft--;
                        playSound(4);
                    }
                    break;
                case 16:
                case 17:
                case 18:
                    // teleport to the other entity of the same type
                    if (Math.abs(playerX - entityX[entity]) < 32 && Math.abs(playerY - entityY[entity]) < 32 && (heldKeys & 0x200000) != 0) {
                        for (int other = 0; other < entityCount; other++) {
                            if (entityTypes[other] == type && other != entity) {
                                playerX = entityX[other];
                                playerY = entityY[other];
                                playerMode = 3;
                                cameraY = playerY - playerScreenY;
                                cameraX = playerX - 120;
                                heldKeys = 0;
                            }
                        }
                    }
                    break;
                case 58:
                case 59:
                    updateDormant(entity);
                    break;
                case 60:
                    updateAmmoCrate(entity, 2, type);
                    break;
                case 61:
                    updateAmmoCrate(entity, 3, type);
                    break;
                case 62:
                    if (level == 0) {
                        updateIntroWalker(entity);
                        break;
                    }
                    updateBoss(entity);
                    break;
                case 63:
                    updateGrabber(entity);
                    break;
                case 64:
                    updateAlert(entity);
                    break;
                case 65:
                case 68:
                    updateSpawner(entity);
                    break;
                case 66:
                    updateAmmoCrate(entity, 2, type);
                    break;
                case 67:
                    updateAmmoCrate(entity, 3, type);
                    break;
                case 69:
                case 70:
                    updateTurret(entity, animTick);
                    break;
                case 71:
                case 72:
                    updateBouncer(entity);
                    break;
                case 75:
                case 76:
                    updateBlinker(entity);
                    break;
                case 77:
                    updateSimple(entity);
                    break;
                case 78:
                    updateBomber(entity);
                    break;
                case 79:
                    updateStalker(entity);
                    break;
                default:
                    // Other enemy types above 50 use the generic walker; type 50 and non-enemies
                    // do nothing here.
                    if (type > 50) {
                        updateEnemy(entity);
                    }
                    break;
            }
        }

        // move the effects, test their hits and pack the list
        int freeSlot = -1;
        int lastUsed = -1;
        int oldCount = effectCount;
        effects: for (int fx = 0; fx < oldCount; fx++) {
            byte kind;
            if ((kind = effectTypes[fx]) == 0) {
                if (freeSlot < 0) {
                    freeSlot = fx;
                }
            } else {
                if (kind > 0) {
                    // Arcing shots: the drop is 40 times the square of the distance travelled over
                    // effectFrames squared, and kinds up to 4 also rise 1 px per px travelled.
                    // E.g. span 32 and 16 px out: 10 - 16, so 6 px up.
                    if (getAnimValue(173, kind) != 0) {
                        int distance = Math.abs(effectStartX[fx] - effectX[fx]);
                        short span = effectFrames[fx];
                        effectY[fx] = (short) (effectStartY[fx] + distance * distance * 40 / (span * span));
                        if (kind <= 4) {
                            effectY[fx] -= distance;
                        }
                    }
                    int damage = getAnimValue(169, kind);
                    // A player shot of kind 1 or 2 and an enemy shot of kind 5 within 8 px of each
                    // other cancel out, and both explode.
                    if (kind == 2 || kind == 1) {
                        for (int other = 0; other < effectCount; other++) {
                            byte otherKind;
                            if ((otherKind = effectTypes[other]) == 5 && Math.abs(effectX[fx] - effectX[other]) < 8
                                    && Math.abs(effectY[fx] - effectY[other]) < 8) {
                                effectTypes[fx] = 0;
                                effectTypes[other] = 0;
                                explode(effectX[fx], effectY[fx], damage, -1);
                                explode(effectX[other], effectY[other], getAnimValue(169, otherKind), -1);
                                continue effects;
                            }
                        }
                    }
                    if (effectX[fx] > 0 && effectX[fx] < mapPixelWidth && effectY[fx] < mapPixelHeight) {
                        // A shot moving right ends past effectFrames, one moving left at or below
                        // it. Shots with damage 0 or less and kind below 4 explode there.
                        if (getAnimValue(172, kind) != 0 && effectX[fx] > effectFrames[fx] ^ effectMirrored[fx]) {
                            if (damage <= 0 && kind < 4) {
                                explode(effectX[fx], effectY[fx], damage, -1);
                            }
                            effectTypes[fx] = 0;
                        } else if (isSolidAt(effectX[fx], effectY[fx], kind == 5)) {
                            // isSolidAt treats platform halves as solid only for kind-5 shots.
                            if (effectTypes[fx] != 0) {
                                addEffect(kind != 2 && kind != 1 ? -3 : -2, effectX[fx], effectY[fx], 0, false);
                            }
                            effectTypes[fx] = 0;
                        } else {
                            short fxX = effectX[fx];
                            short fxY = effectY[fx];
                            if (kind > 4) {
                                // enemy shot against the player
                                int dy;
                                // Enemy shots (kind above 4) hit when within 8 px sideways and
                                // between the player's feet and his height above them.
                                if (Math.abs(playerX - fxX) < 8 && (dy = playerY - fxY) > 0 && dy < playerHeight()) {
                                    if (damage <= 0) {
                                        explode(fxX, fxY, damage, -1);
                                    } else {
                                        damagePlayer(damage);
                                        addEffect(-1, playerX, fxY, 0, false);
                                        playSound(8);
                                    }
                                    effectTypes[fx] = 0;
                                }
                            } else {
                                // player shot against the enemies of the cell
                                for (int slot = activeFrom; slot < activeEnd; slot++) {
                                    short target = activeIndices[slot];
                                    int enemyKind = entityTypes[target] - 50;
                                    int dy;
                                    // Kinds 19, 20 and 27 can be hit even with no health left.
                                    if (entityTypes[target] >= 50 && (enemyHealth[target] > 0 || enemyKind == 19 || enemyKind == 20 || enemyKind == 27)
                                            && Math.abs(entityX[target] - fxX) < 8 && (dy = entityY[target] - fxY) > 0 && dy < 40) {
                                        if (enemyKind != 19 && enemyKind != 20) {
                                            // A shot more than 30 px above the feet plays the
                                            // kind's hit state (7 for shot kinds 1-2, 8
                                            // otherwise). Lower hits, and kinds 8, 9, 12 and 27,
                                            // get an impact burst instead.
                                            if (enemyKind != 8 && enemyKind != 9 && enemyKind != 12 && enemyKind != 27
                                                    && Math.abs(entityY[target] - effectY[fx]) > 30) {
                                                setEntityState(enemyKind, target, kind != 2 && kind != 1 ? 8 : 7);
                                            } else {
                                                addEffect(kind != 2 && kind != 1 ? -3 : -2, entityX[target], fxY, 0, false);
                                            }
                                            if (enemyKind == 15 || enemyKind == 18) {
                                                enemyHealth[target] = 0;
                                                setEntityState(enemyKind, target, 0);
                                            }
                                            if (enemyKind == 27) {
                                                setEntityState(enemyKind, target, 1);
                                            } else {
                                                hitEntity(target, damage);
                                            }
                                            effectTypes[fx] = 0;
                                            break;
                                        }
                                        // Kinds 19 and 20 take no damage; shots above kind 2 make
                                        // them restart from state 1.
                                        if (effectTypes[fx] > 2) {
                                            effectTypes[fx] = 0;
                                            enemyCooldowns[target] = (byte) getAnimValue(175, enemyKind);
                                            setEntityState(enemyKind, target, 1);
                                        }
                                    }
                                }
                            }
                            if (effectMirrored[fx]) {
                                effectX[fx] -= getAnimValue(171, kind);
                            } else {
                                effectX[fx] += getAnimValue(171, kind);
                            }
                        }
                    } else {
                        effectTypes[fx] = 0;
                    }
                } else {
                    // timed effect
                    if (--effectFrames[fx] < 0) {
                        effectTypes[fx] = 0;
                        effectStartX[fx] = 0;
                    }
                    if (kind == -5 || kind == -6) {
                        effectY[fx]--;
                    }
                }
                // Moves this entry into the gap remembered before it. Only the first empty slot of
                // a run is filled per pass, so a run of gaps closes by one slot each frame.
                if (freeSlot >= 0) {
                    effectTypes[freeSlot] = effectTypes[fx];
                    effectTypes[fx] = 0;
                    effectX[freeSlot] = effectX[fx];
                    effectStartX[freeSlot] = effectStartX[fx];
                    effectStartY[freeSlot] = effectStartY[fx];
                    effectY[freeSlot] = effectY[fx];
                    effectFrames[freeSlot] = effectFrames[fx];
                    effectMirrored[freeSlot] = effectMirrored[fx];
                }
                lastUsed = fx;
                freeSlot = -1;
            }
        }
        // When addEffect appended entries during the pass, the count is left alone so they are not
        // cut off. Otherwise it drops to just past the last slot that still held an entry when its
        // turn came.
        if (effectCount == oldCount) {
            effectCount = lastUsed + 1;
        }

        // During the level-0 intro the player can't act.
        if (introRunning && level == 0) {
            return;
        }
        actionTaken = false;
        // Any key cancels the idle animation 32, which starts after 250 idle ticks.
        if (playerAnim == 32 && heldKeys != 0) {
            playerAnimTimer = -1;
        }
        if (idleTicks > 250 && playerAnimTimer == -1) {
            idleTicks = 0;
            setPlayerAnim(32);
        }
        attackCooldown--;
        // The disguise lasts one tick per unit of ammo 4 (200 at pickup).
        if (disguised) {
            ammo[4]--;
            if (ammo[4] == 0) {
                resetWeapon();
                disguised = false;
            }
        }
        lastPlayerX = playerX;
        boolean canMove = true;
        boolean acting = false;
        // The player animation counts down on the ground and, in the air, only for poses 15, 16,
        // 34 and the turn 35 + weapon. On the ground it also stops movement.
        if (playerAnimTimer >= 0 && (playerMode <= 1 || playerAnim == 15 || playerAnim == 16 || playerAnim == 34 || playerAnim == 35 + weapon)) {
            acting = true;
            playerAnimTimer--;
            idleTicks = 6;
            if (playerAnim == 12) {
                if (playerAnimTimer == 0) {
                    if (pendingState != 0) {
                        return;
                    }
                    loseLife();
                    return;
                }
            } else if (attackWeapon >= 0 && attackWeapon != 4 && weapon >= 2) {
                boolean upward = playerAnim == 34;
                if (playerAnimTimer == fireFrames[upward ? attackWeapon - 1 : attackWeapon]) {
                    byte shotType;
                    byte shotParam = (shotType = upward ? (byte) 1 : shotKinds[attackWeapon]) == 1 ? shotOffsetsX[attackWeapon - 1] : shotOffsetsX[attackWeapon];
                    addEffect(shotType, playerX, playerY - shotOffsetsY[attackWeapon], shotParam, facingLeft);
                    if (attackWeapon == 3) {
                        // Weapon 3's shot gets effectFrames 32, which the update then uses as its
                        // end or arc span.
                        effectFrames[effectCount - 1] = 32;
                    }
                }
            }
            if (playerAnimTimer < 0 && ammo[attackWeapon] == 0) {
                resetWeapon();
            }
            canMove = playerMode > 1;
        }
        if (canMove) {
            // Airborne branch: modes 2-4, or standing with a jump queued.
            if (playerMode != 1 && (playerMode != 0 || pendingJump != 0)) {
                // jumping or falling
                if (playerMode <= 1) {
                    speedY = 0;
                    // A jump needs y above 32 and no 0x20 flag three rows up; that check is
                    // skipped when bit 2 of y is set.
                    if ((heldKeys & 0x38002) != 0 && playerY > 32 && ((playerY & 4) != 0 || (tileFlags[playerCell - mapWidth * 3] & 0x20) == 0)) {
                        switch (pendingJump) {
                            case Canvas.UP:
                                speedX = idleTicks <= 5 ? facingLeft ? -4 : 4 : 0;
                                break;
                            case 15:
                                speedX = -4;
                                facingLeft = true;
                                break;
                            case 16:
                                speedX = 0;
                                break;
                            case 17:
                                speedX = 4;
                                facingLeft = false;
                                break;
                            default:
                                break;
                        }
                        // -2816 is 11 px a tick upward before gravity.
                        speedY = -2816;
                        playerMode = 2;
                        riddenEnemy = -1;
                        fallCheckY = playerY + 8;
                    }
                }
                if ((heldKeys & 0x38002) == 0 && playerMode == 2) {
                    playerMode = 3;
                }
                if ((heldKeys & 4) != 0) {
                    facingLeft = true;
                    speedX = -4;
                } else if ((heldKeys & 0x20) != 0) {
                    facingLeft = false;
                    speedX = 4;
                }
                if ((heldKeys & 4) != 0) {
                    facingLeft = true;
                }
                if ((heldKeys & 0x20) != 0) {
                    facingLeft = false;
                }
                if (playerMode == 4) {
                    // In a long fall the speed settles at 1024 + 256 = 1280, i.e. 5 px a tick,
                    // with no sideways movement.
                    speedY = Math.max(speedY - 512, 1024);
                    speedX = 0;
                }
                // Vertical speed is in 1/256 px. Gravity adds 256 per tick, or 1024 while still
                // rising after the jump key was let go (mode 3), which cuts the jump short. E.g.
                // -2816 + 256 = -2560 gives a first step of -10 px.
                int stepY = (speedY += playerMode == 3 && speedY < 0 ? 1024 : 256) >> 8;
                int stepX = speedX;
                if (stepY < -10) {
                    stepY = -10;
                }
                // Steps are capped at 10 px. Beyond maxFallSpeed the sideways step shrinks in
                // proportion; e.g. speedY 5120 and speedX 4 give 2.
                if (stepY > 10) {
                    stepY = 10;
                    if (speedY > maxFallSpeed) {
                        stepX = speedX * maxFallSpeed / speedY;
                    }
                }
                // Weapons 2 and up can be used in the air, except during a long fall.
                if (weapon >= 2 && playerMode != 4) {
                    tryAttack();
                }
                // Vertical movement comes first, so a landing sets the row before the sideways
                // ground follow.
                movePlayerY(stepY);
                movePlayerX(stepX);
            } else {
                // standing or climbing
                if (duckRequested || pendingJump != 0) {
                    // Down while standing crouches when the cell above the feet has no 0x40 flag.
                    // Standing exactly on a tile line, the player may instead slip into a free
                    // neighbouring cell whose floor type is 2 or more.
                    if (playerMode == 0) {
                        int rowTile = playerCell - mapWidth;
                        if ((tileFlags[rowTile] & 0x40) == 0) {
                            playerMode = 1;
                        } else if (playerY % 16 == 0) {
                            if ((tileFlags[rowTile - 1] & 0x40) == 0 && tileTypes[tileData[playerCell - 1]] >= 2) {
                                setPlayerX(playerX - playerX % 16 - 1);
                                playerMode = 1;
                            } else if ((tileFlags[rowTile + 1] & 0x40) == 0 && tileTypes[tileData[playerCell + 1]] >= 2) {
                                setPlayerX(playerX - playerX % 16 + 16);
                                playerMode = 1;
                            }
                        }
                    } else if ((tileFlags[playerCell - doubleMapWidth] & 0x20) == 0) {
                        // Crouched, the player stands up only when the cell two rows up has no
                        // 0x20 flag.
                        playerMode = 0;
                    }
                }
                if (!tryAttack()) {
                    if ((heldKeys & 0x24) != 0) {
                        boolean left = false;
                        // Walking moves 4 px a tick, crawling 2.
                        speedX = playerMode == 1 ? 2 : 4;
                        if ((heldKeys & 4) != 0) {
                            left = true;
                            speedX = playerMode == 1 ? -2 : -4;
                        }
                        walkFrame++;
                        facingLeft = left;
                        // Lost ground: starts falling with a 1-px drift and checks for a long fall
                        // 24 px lower.
                        if (movePlayerX(speedX) > 0) {
                            speedX = facingLeft ? -1 : 1;
                            playerMode = 3;
                            riddenEnemy = -1;
                            fallCheckY = playerY + 24;
                        }
                        idleTicks = 0;
                    } else {
                        walkFrame = 0;
                        speedX = 0;
                        idleTicks++;
                    }
                }
                speedY = 0;
            }
        }
        if (!acting) {
            duckRequested = actionTaken;
        }
        pendingJump = 0;
        newFacing = facingLeft;
        // Changing direction while standing plays the turn animation 35 + weapon.
        if (oldFacing != newFacing && !disguised && playerAnim != 12) {
            oldFacing = newFacing;
            if (playerMode == 0 && health > 0) {
                setPlayerAnim(35 + weapon);
            }
        }
    }

    private static final void resetWeapon() {
        // Falls back to weapon 1 when it is owned or stocked, otherwise to 0.
        weapon = ammo[1] == 0 && !weaponOwned[1] ? 0 : 1;
    }

    /**
     * The field order must match loadState exactly. shortForm stops after the loadout and score,
     * which is the record loadLevel writes at each level start. The long form adds player, entity,
     * boss-path and effect state.
     */
    private static void saveState(boolean shortForm) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(buffer)).write(level);
            output.write(difficulty);
            output.writeBoolean(invincible);
            output.writeBoolean(cheatTriggered);
            output.writeBoolean(disguised);
            output.writeInt(gameClock);
            // health and lives are written as single bytes and read back unsigned.
            output.write(health);
            output.write(lives);
            writeShorts(output, ammo);
            writeBooleans(output, weaponOwned);
            writeShorts(output, bonusPoints);
            output.writeInt(score);
            output.writeInt(levelStartScore);
            output.write(itemsLeft);
            output.writeBoolean(introRunning);
            if (!shortForm) {
                output.writeBoolean(facingLeft);
                output.writeShort(playerX);
                output.writeShort(playerY);
                output.writeShort(riddenEnemy);
                output.write(playerMode);
                output.writeShort(speedX);
                output.writeShort(speedY);
                output.write(playerAnim);
                output.writeByte(playerAnimTimer);
                output.write(attackCooldown);
                output.write(attackWeapon);
                output.write(entityTypes);
                writeShorts(output, entityX);
                writeShorts(output, entityY);
                output.write(enemyStates);
                output.write(enemyTimers);
                output.write(enemyAlertTimers);
                output.write(enemyCooldowns);
                writeBooleans(output, enemyFacingLeft);
                writeShorts(output, enemyHealth);
                writeShorts(output, enemyAux);
                output.write(pathIndex);
                output.writeInt(pathStartX);
                output.writeInt(pathEndX);
                output.writeInt(pathStep);
                output.writeInt(pathSteps);
                output.writeBoolean(pathUp);
                output.writeBoolean(bossAttacking);
                output.write(effectTypes);
                writeShorts(output, effectX);
                writeShorts(output, effectY);
                writeBooleans(output, effectMirrored);
                writeShorts(output, effectFrames);
                writeShorts(output, effectStartX);
                writeShorts(output, effectStartY);
                output.writeInt(effectCount);
            }
            saveRecord("ali_save", buffer);
        } catch (Exception ignored) {
        }
    }

    private static void loadState() {
        try {
            DataInputStream input;
            // level and difficulty are read first because loadLevel needs both. loadLevel runs
            // while pendingCommand is 1007, so it neither writes a start-of-level record nor
            // waits.
            level = (input = readRecord("ali_save")).read();
            difficulty = input.read();
            loadLevel();
            invincible = input.readBoolean();
            cheatTriggered = input.readBoolean();
            disguised = input.readBoolean();
            gameClock = input.readInt();
            health = input.read();
            lives = input.read();
            ammo = readShorts(input, 5);
            weaponOwned = readBooleans(input, 5);
            bonusPoints = readShorts(input, 8);
            score = input.readInt();
            levelStartScore = input.readInt();
            itemsLeft = input.read();
            introRunning = input.readBoolean();
            // A start-of-level record ends after introRunning, so this read throws. The catch then
            // keeps the level as loadLevel set it up, with the loadout and score read so far.
            facingLeft = input.readBoolean();
            setPlayerX(input.readShort());
            setPlayerY(input.readShort());
            riddenEnemy = input.readShort();
            cameraX = playerX - 120;
            cameraY = playerY - 229;
            playerMode = input.read();
            speedX = input.readShort();
            speedY = input.readShort();
            playerAnim = input.read();
            // Read back signed, so a timer of -1 comes back as -1.
            playerAnimTimer = input.readByte();
            // write() keeps only the low byte; readByte restores negative cooldowns.
            attackCooldown = input.readByte();
            attackWeapon = input.read();
            // The counts come from the level file just loaded, the same one the record was written
            // for, so these lengths match.
            entityTypes = readBytes(input, entityCount);
            entityX = readShorts(input, entityCount);
            entityY = readShorts(input, entityCount);
            enemyStates = readBytes(input, enemyCount);
            enemyTimers = readBytes(input, enemyCount);
            enemyAlertTimers = readBytes(input, enemyCount);
            enemyCooldowns = readBytes(input, enemyCount);
            enemyFacingLeft = readBooleans(input, enemyCount);
            enemyHealth = readShorts(input, enemyCount);
            enemyAux = readShorts(input, enemyCount);
            pathIndex = input.read();
            pathStartX = input.readInt();
            pathEndX = input.readInt();
            pathStep = input.readInt();
            pathSteps = input.readInt();
            pathUp = input.readBoolean();
            bossAttacking = input.readBoolean();
            effectTypes = readBytes(input, 65);
            effectX = readShorts(input, 65);
            effectY = readShorts(input, 65);
            effectMirrored = readBooleans(input, 65);
            effectFrames = readShorts(input, 65);
            effectStartX = readShorts(input, 65);
            effectStartY = readShorts(input, 65);
            effectCount = input.readInt();
        } catch (Exception ignored) {
        }
    }

    private static void initAssets() {
        // 256x336 is 16x21 tiles for the scrolling ring; the menus reuse it as a full-screen
        // backdrop.
        offscreenImage = Image.createImage(256, 336);
        offscreenGraphics = offscreenImage.getGraphics();
        DirectUtils.getDirectGraphics(offscreenGraphics);
        spriteSheets = new Image[17];
        for (int i = 0; i < 17; i++) {
            spriteSheets[i] = loadImage(new StringBuffer().append("/m").append(i).toString());
        }
    }



	// Redraws the whole 16x21 tile ring buffer from the current camera position
	private static final void redrawTiles()
	{
		System.gc();
		cameraTileX = cameraX >> 4;
		cameraTileY = cameraY >> 4;
		bufferOffsetY = 0;
		bufferOffsetX = 0;
		bufferRow = 0;
		bufferColumn = 0;
		// Columns wrap modulo wrapColumns, so on special levels the tile columns repeat.
		for(int i = 0; i < 16; i++)
			tileColumns[i] = (cameraTileX + i) % wrapColumns;
		for(int j = 0; j < 21; j++)
			tileRows[j] = cameraTileY + j;
		for(int column = 0; column < 16; column++)
		{
			int x = column << 4;
			int y = 0;
			for(int row = 0; row < 21; row++)
			{
				offscreenGraphics.setClip(x, y, 16, 16);
				short tile = tileData[tileRows[row] * mapWidth + tileColumns[column]];
				offscreenGraphics.drawImage(tilesetImage, x - tileSourceX[tile], y - tileSourceY[tile], 0);
				y += 16;
			}

		}

		redrawAll = false;
	}

	// Updates only the tile column/row that scrolled into view, then blits the buffer in four pieces
	private static void scrollMap()
	{
		int oldTileX = cameraTileX;
		int oldTileY = cameraTileY;
		cameraTileX = cameraX >> 4;
		cameraTileY = cameraY >> 4;
		int dx = cameraTileX - oldTileX;
		int dy = cameraTileY - oldTileY;
		// The offscreen image is a ring of 16 columns by 21 rows of 16-px tiles, one more each way
		// than the 240x320 view needs. bufferColumn and bufferRow name the slot holding the
		// leftmost column and the top row. A move of one tile redraws only the slot that scrolled
		// out; anything bigger, or redrawAll, repaints the whole ring.
		if(Math.abs(dx) < 2 && Math.abs(dy) < 2 && !redrawAll)
		{
			if(dx != 0)
			{
				int column;
				int slot;
				if(dx < 0)
				{
					// Moving left: the ring start steps back, and that slot receives the new
					// leftmost column.
					bufferColumn--;
					if(bufferColumn < 0)
						bufferColumn = 15;
					column = cameraTileX;
					slot = bufferColumn;
				} else
				{
					// Moving right: the old leftmost slot receives column cameraTileX + 15, then
					// the ring start advances.
					slot = bufferColumn;
					bufferColumn++;
					if(bufferColumn == 16)
						bufferColumn = 0;
					column = (cameraTileX + 16 - 1) % wrapColumns;
				}
				tileColumns[slot] = column;
				bufferOffsetX = bufferColumn << 4;
				int x = slot << 4;
				for(int row = 0; row < 21; row++)
				{
					int y = row << 4;
					short tile = tileData[tileRows[row] * mapWidth + column];
					offscreenGraphics.setClip(x, y, 16, 16);
					offscreenGraphics.drawImage(tilesetImage, x - tileSourceX[tile], y - tileSourceY[tile], 0);
				}

			}
			if(dy != 0)
			{
				int row;
				int slot;
				if(dy < 0)
				{
					bufferRow--;
					if(bufferRow < 0)
						bufferRow = 20;
					row = cameraTileY;
					slot = bufferRow;
				} else
				{
					slot = bufferRow;
					bufferRow++;
					if(bufferRow == 21)
						bufferRow = 0;
					row = cameraTileY + 21 - 1;
				}
				tileRows[slot] = row;
				bufferOffsetY = bufferRow << 4;
				int y = slot << 4;
				for(int column = 0; column < 16; column++)
				{
					int x = column << 4;
					short tile = tileData[row * mapWidth + tileColumns[column]];
					offscreenGraphics.setClip(x, y, 16, 16);
					offscreenGraphics.drawImage(tilesetImage, x - tileSourceX[tile], y - tileSourceY[tile], 0);
				}

			}
		} else
		{
			redrawTiles();
		}
		// The four blits unwrap the ring. E.g. bufferColumn 5 and cameraX & 15 = 6 give drawX =
		// -86. The first copy puts slot 5 at the left edge and slots 6-15 after it; the copy 256
		// px to the right continues with slots 0-4.
		int drawX = -(cameraX & 0xf) - bufferOffsetX;
		int drawY = -(cameraY & 0xf) - bufferOffsetY;
		backBuffer.setClip(0, 0, 240, 320);
		backBuffer.drawImage(offscreenImage, drawX, drawY, 0);
		backBuffer.drawImage(offscreenImage, 256 + drawX, drawY, 0);
		backBuffer.drawImage(offscreenImage, drawX, 336 + drawY, 0);
		backBuffer.drawImage(offscreenImage, 256 + drawX, 336 + drawY, 0);
	}

	private static void renderWorld()
	{
		int followX = cameraX + (playerX - lastPlayerX);
		// The camera leads the player: it aims 60 px left of him when he faces right, or 180 px
		// when he faces left, but moves at most 4 px more or less than he moved this frame. E.g.
		// turning while standing pans the view 4 px a frame.
		cameraX = Math.min(Math.max(playerX - (facingLeft ? 180 : 60), followX - 4), followX + 4);
		cameraY = playerY - playerScreenY;
		cameraX = Math.max(Math.min(cameraX, maxCameraX), 0);
		cameraY = Math.max(Math.min(cameraY, maxCameraY), 0);
		playerScreenY = playerY - cameraY;
		int top = cameraY;
		scrollMap();
		int shake = 0;
		// The boss stomp shakes everything except the boss (kind 12) by 1 px.
		if(bossAttacking)
			shake = (animTick & 2) == 0 ? -1 : 1;
		for(int n = activeFrom; n < activeEnd; n++)
		{
			short object = activeIndices[n];
			byte objectType;
			// Objects below type 50 draw first. Type 23 is skipped here and drawn over the player
			// at the end.
			if((objectType = entityTypes[object]) >= 50 || objectType == 23)
				continue;
			int y = entityY[object] - top;
			// Type 35 is a window: the player, enemies and effects inside its box are drawn
			// clipped to it.
			if(objectType == 35)
			{
				if(isInWindow(object, playerX, playerY))
					drawWindowPlayer(entityX[object], entityY[object]);
				drawWindowEnemies(object, entityX[object], entityY[object]);
				drawWindowEffects(object, entityX[object], entityY[object]);
			} else
			{
				if(objectType == 14)
					y -= bobOffsets[((animTick >> 1) + object) % 4];
				drawSprites(backBuffer, animFrameData[objectType], entityX[object] - cameraX + shake, y);
			}
		}

		for(int n = activeFrom; n < activeEnd; n++)
		{
			short enemy = activeIndices[n];
			int type;
			if((type = entityTypes[enemy] - 50) < 0 || type == 23)
				continue;
			int enemyShake = shake;
			if(type == 12)
				enemyShake = 0;
			byte state;
			// An idle enemy that isn't alerted uses state 5's sprites when table 183 marks its
			// kind.
			if((state = enemyStates[enemy]) == 0 && enemyAlertTimers[enemy] == 0 && getAnimValue(183, type) != 0)
				state = 5;
			int sprite;
			if(type == 29 && state == 1)
			{
				if(playerX < entityX[enemy])
					sprite = 510;
				else
					sprite = 511;
			} else
			if(state == 6)
				sprite = getAnimValue(168, type);
			else
				sprite = getAnimValue(enemyAnimBase[type] + state, enemyTimers[enemy]);
			drawSpritesFlipped(backBuffer, sprite, entityX[enemy] - cameraX + enemyShake, entityY[enemy] - top, enemyFacingLeft[enemy]);
		}

		int sprite;
		if(disguised)
		{
			// In its last 15 ticks the disguise flickers.
			if(ammo[4] < 15)
				sprite = (animTick & 2) == 0 ? getAnimValue(2, walkFrame % animSizes[2]) : 391;
			else
				sprite = playerMode != 3 && playerMode != 4 && playerMode != 2 ? getAnimValue(6, walkFrame % animSizes[6]) : 107;
		} else
		if(playerAnimTimer >= 0 && (playerMode != 4 || attackWeapon >= 0))
		{
			if(weapon == 3)
				sprite = playerMode != 3 && playerMode != 2 ? getAnimValue(playerAnim, playerAnimTimer) : 70;
			else
				sprite = getAnimValue(playerAnim, playerAnimTimer);
		} else
		{
			int held;
			// Weapon 4 is drawn with the bare-handed pose.
			if((held = weapon) == 4)
				held = 0;
			if(playerMode > 1)
				sprite = (playerMode == 4 ? 89 : playerMode == 3 ? 77 : 81) + held;
			else
			if(walkFrame == 0)
				sprite = getAnimValue(playerMode == 1 ? 24 : 23, held);
			else
			{
				int anim = pushed ? 33 : (playerMode == 1 ? 7 : 2) + held;
				sprite = getAnimValue(anim, walkFrame % animSizes[anim]);
			}
		}
		drawSpritesFlipped(backBuffer, sprite, playerX - cameraX, playerY - top, facingLeft);
		drawEffectSprites(top);
		for(int n = activeFrom; n < activeEnd; n++)
		{
			short object = activeIndices[n];
			byte objectType;
			if((objectType = entityTypes[object]) == 23)
			{
				int y = entityY[object] - top;
				drawSprites(backBuffer, animFrameData[objectType], entityX[object] - cameraX, y);
			}
		}

		drawHud();
	}

	private static final boolean isInWindow(int window, int x, int y)
	{
		// The box is centred 25 px right of the entity's x, 14 px to either side, from 27 px above
		// its y to 32 px below.
		if(x > entityX[window] + 25 - 14 && x < entityX[window] + 25 + 14 && y < entityY[window] + 32 && y > entityY[window] - 27)
			return true;
		else
			return false;
	}

	private static final void drawWindowEffects(int window, int clipX, int clipY)
	{
		int top = cameraY;
		int camX = isSpecialLevel() ? 0 : cameraX;
		for(int n = 0; n < effectCount; n++)
		{
			byte kind;
			if(!isInWindow(window, effectX[n], effectY[n]) || (kind = effectTypes[n]) == 0)
				continue;
			if(kind > 0)
				drawSpritesClippedFlipped(backBuffer, getAnimValue(170, kind), effectX[n] - camX - 25, effectY[n] - top, clipX, clipY, effectMirrored[n]);
			else
			if(kind != -5 && kind != -6)
				drawSpritesClipped(backBuffer, getAnimValue(152 - kind, effectFrames[n]), effectX[n] - camX - 25, effectY[n] - top, clipX, clipY);
		}

	}

	private static final void drawWindowEnemies(int window, int clipX, int clipY)
	{
		int top = cameraY;
		for(int n = activeFrom; n < activeEnd; n++)
		{
			short enemy = activeIndices[n];
			int type;
			if(!isInWindow(window, entityX[enemy], entityY[enemy]) || (type = entityTypes[enemy] - 50) < 0 || type == 23)
				continue;
			byte state;
			if((state = enemyStates[enemy]) == 0 && enemyAlertTimers[enemy] == 0 && getAnimValue(183, type) != 0)
				state = 5;
			int sprite;
			if(type == 29 && state == 1)
			{
				if(playerX < entityX[enemy])
					sprite = 510;
				else
					sprite = 511;
			} else
			if(state == 6)
				sprite = getAnimValue(168, type);
			else
				sprite = getAnimValue(enemyAnimBase[type] + state, enemyTimers[enemy]);
			// Drawn 25 px left, so what sits at the window's centre (x + 25) lands in the clip box
			// centred on x.
			drawSpritesClippedFlipped(backBuffer, sprite, entityX[enemy] - cameraX - 25, entityY[enemy] - top, clipX, clipY, enemyFacingLeft[enemy]);
		}

	}

	private static final void drawWindowPlayer(int clipX, int clipY)
	{
		int top = cameraY;
		int sprite;
		if(disguised)
		{
			if(ammo[4] < 15)
				sprite = (animTick & 2) == 0 ? getAnimValue(2, walkFrame % animSizes[2]) : 391;
			else
				sprite = playerMode != 3 && playerMode != 4 && playerMode != 2 ? getAnimValue(6, walkFrame % animSizes[6]) : 107;
		} else
		if(playerAnimTimer >= 0 && (playerMode != 4 || attackWeapon >= 0))
			sprite = playerMode != 3 && playerMode != 2 ? getAnimValue(playerAnim, playerAnimTimer) : weapon == 2 ? 69 : weapon == 3 ? 70 : getAnimValue(playerAnim, playerAnimTimer);
		else
		{
			int held;
			if((held = weapon) == 4)
				held = 0;
			if(playerMode > 1)
				sprite = (playerMode == 4 ? 89 : playerMode == 3 ? 77 : 81) + held;
			else
			if(walkFrame == 0)
				sprite = getAnimValue(playerMode == 1 ? 24 : 23, held);
			else
			{
				int anim = (playerMode == 1 ? 7 : 2) + held;
				sprite = getAnimValue(anim, walkFrame % animSizes[anim]);
			}
		}
		drawSpritesClippedFlipped(backBuffer, sprite, playerX - cameraX - 25, playerY - top, clipX, clipY, facingLeft);
	}

	private static void drawEffectSprites(int viewY)
	{
		int camX = isSpecialLevel() ? 0 : cameraX;
		for(int n = 0; n < effectCount; n++)
		{
			byte kind;
			if((kind = effectTypes[n]) == 0)
				continue;
			if(kind > 0)
				drawSpritesFlipped(backBuffer, getAnimValue(170, kind), effectX[n] - camX, effectY[n] - viewY, effectMirrored[n]);
			else
			if(kind == -5)
			{
				backBuffer.setClip(0, 0, 240, 320);
				// Every score popup shows lastScoreGain, the most recent award.
				drawGlyph(backBuffer, 1, 13, effectX[n] - camX - 8, effectY[n] - cameraY);
				drawNumber(backBuffer, 1, lastScoreGain, effectX[n] - camX, effectY[n] - cameraY, 0);
			} else
			if(kind == -6)
			{
				backBuffer.setClip(0, 0, 240, 320);
				drawText(backBuffer, 1, 38, effectX[n] - camX, effectY[n] - cameraY, 1);
			} else
			{
				drawSprites(backBuffer, getAnimValue(152 - kind, effectFrames[n]), effectX[n] - camX, effectY[n] - viewY);
			}
		}

	}

	private static void drawHud()
	{
		// Hidden on level 0, and while the status or intro screen is queued.
		if(level != 0 && pendingState != 120 && pendingState != 121)
		{
			// Health 1-100 maps to sprites 343-348; e.g. 50 gives 343 + 294 / 100 = 345. Zero
			// health shows 342.
			if(health > 0)
				drawSprites(backBuffer, 343 + (health - 1) * 6 / 100, 0, 0);
			else
				drawSprites(backBuffer, 342, 0, 0);
			drawSprites(backBuffer, 341, 240, 0);
			drawSprites(backBuffer, 391 + weapon, 240, 0);
			// 381 + lives relies on lives staying within 0-9.
			drawSprites(backBuffer, 381 + lives, 37, 20);
			if(isSpecialLevel())
				drawProgressBar(3000 << difficulty, 218, gameClock);
			else
			if(weapon == 2 || weapon == 3)
				drawNumber(backBuffer, 0, ammo[weapon], 224, 20, 0);
			// Boss health is divided by difficulty + 1 to undo the scaling applied at load.
			if(level == 13 && enemyHealth[bossIndex] > 0)
				drawProgressBar(getAnimValue(178, entityTypes[bossIndex] - 50), 218, enemyHealth[bossIndex] / (difficulty + 1));
			// One sprite per remaining item count, counting down from 417.
			if(loadedTileset == 0 && level > 1)
				drawSprites(backBuffer, 417 - itemsLeft, 240, 0);
			drawSprites(backBuffer, 467, 4, 319);
		}
		drawSprites(backBuffer, 467, 234, 319);
	}

	private static final void drawProgressBar(int max, int width, int value)
	{
		// E.g. max 3000, width 218, value 1500: 1500 * 215 / 3000 = 107 px.
		int filled = value >= max ? width : value * (width - 3) / max;
		backBuffer.setClip(10, 312, width + 1, 6);
		backBuffer.setColor(12124674);
		backBuffer.fillRect(11, 314, filled, 2);
		backBuffer.setColor(0);
		backBuffer.drawRect(11, 313, width - 2, 3);
		backBuffer.setColor(16758541);
		backBuffer.drawRect(10, 312, width, 5);
	}

	private static void handleGameKey(int keyCode, int action)
	{
		// Any key press ends looking down.
		lookDown = false;
		// Digit keys feed the cheat code sequence
		if(keyCode >> 4 == 3)
		{
			// Digit keys have codes 48-57, whose high nibble is 3. Each one shifts its digit into
			// cheatInput as one more hex place. Places not yet typed hold 0xF from the initial -1,
			// a value no digit produces.
			cheatInput = (cheatInput << 4) + (keyCode & 0xf);
			for(int code = 0; code < 5; code++)
			{
				// Each mask keeps the last 7 (0xFFFFFFF) or 6 (0xFFFFFF) typed digits, so a code
				// fires as soon as its digits end the sequence. cheatInput is not cleared on a
				// match.
				if((cheatInput & cheatMasks[code]) != cheatCodes[code])
					continue;
				switch(code)
				{
				case 0:
					invincible = !invincible;
					break;

				case 1:
					for(int w = 0; w < 5; w++)
					{
						weaponOwned[w] = true;
						ammo[w] = maxAmmo[w];
					}

					if(level == 13)
					{
						weaponOwned[2] = false;
						ammo[2] = 0;
					}
					if(isSpecialLevel())
					{
						weaponOwned[3] = false;
						weaponOwned[4] = false;
						ammo[3] = 0;
						ammo[4] = 0;
					}
					break;

				case 2:
					health = 100;
					lives = 9;
					break;

				case 3:
					if(level < 13)
						nextLevel(true);
					break;

				case 4:
					level = 12;
					nextLevel(true);
					break;

				default:
					break;
				}
				// Any matching code marks the game as cheated, which keeps the final score out of
				// the hall of fame.
				cheatTriggered = true;
			}

		} else
		{
			// Any other key breaks the digit sequence.
			cheatInput = -1;
		}
		switch(action)
		{
		case Canvas.UP:
		case 15:
		case 16:
		case 17:
			// Jumps are queued here and used by the next update.
			pendingJump = action;
			return;

		case Canvas.DOWN:
			// Down crouches when standing, and looks down when already crouched.
			switch(playerMode)
			{
			case 0:
				duckRequested = true;
				break;

			case 1:
				lookDown = true;
				break;

			default:
				break;
			}
			return;

		case 22:
			// Cycle to the next owned weapon that still has ammo
			if(playerAnimTimer < 0 && !disguised)
			{
				int first = weapon;
				while(true)
				{
					// Moves through weapons 1-4 and 0 in turn to the next owned one with ammo;
					// with none, it ends back on the current weapon.
					weapon = (weapon + 1) % 5;
					if(weapon == first)
						break;
					if(weaponOwned[weapon] && ammo[weapon] != 0)
						return;
				}
			}
			break;

		default:
			switch(keyCode)
			{
			case -7:
				// Back to the main menu, unless a level start, status screen or end screen is
				// already queued.
				if(pendingState != 112 && pendingState != 120 && pendingState != 1003 && pendingState != 119)
				{
					heldKeys = 0;
					pendingState = 113;
				}
				return;

			default:
				return;
			}
		}
	}

	/**
	 * Clears the offscreen image and draws a framed panel from top down to y 300, with the title
	 * centred at the top and the left and right labels in the bottom corners.
	 */
	private static void drawDialog(int title, int leftLabel, int rightLabel, int top, int width)
	{
		offscreenGraphics.setColor(0);
		offscreenGraphics.setClip(0, 0, 240, 320);
		offscreenGraphics.fillRect(0, 0, 240, 320);
		offscreenGraphics.setColor(4931072);
		offscreenGraphics.fillRoundRect(3, top + 1, width, 300 - top + 1, 6, 6);
		offscreenGraphics.setColor(16777155);
		offscreenGraphics.drawRoundRect(3, top, width, 300 - top, 6, 6);
		drawText(offscreenGraphics, 0, title, 120, 3, 1);
		drawText(offscreenGraphics, 0, leftLabel, 8, 317, 8);
		drawText(offscreenGraphics, 0, rightLabel, 232, 317, 10);
	}

	// The last five entries are title, left and right labels, alignment and padding index
	private static void showMenu(int items[])
	{
		int length;
		// Example, aboutMenu: 7 items, and padding index 1 gives 20, so menuTop = (20 + 300 - 105)
		// >> 1 = 107.
		itemTotal = (length = items.length) - 5;
		// Alignment 1 centres the items at x 120; otherwise they start at x 12.
		menuAlign = items[length - 2];
		menuTextX = menuAlign == 1 ? 120 : 12;
		menuItems = items;
		int padding;
		menuTop = (padding = menuPaddings[items[length - 1]]) + 300 - 15 * itemTotal >> 1;
		drawDialog(items[length - 5], items[length - 4], items[length - 3], padding, 234);
		if(menuItems != null)
		{
			cursor = 0;
			int y = menuTop + 1;
			for(int n = 0; n < itemTotal; n++)
			{
				drawText(offscreenGraphics, 0, menuItems[n], menuTextX, y, menuAlign);
				y += 15;
			}

		}
	}

	private static void drawBackground()
	{
		backBuffer.drawImage(offscreenImage, 0, 0, 20);
	}

	private static boolean handleMenuKey(int action)
	{
		switch(action)
		{
		case Canvas.UP:
			if(--cursor < 0)
				cursor = itemTotal - 1;
			break;

		case Canvas.DOWN:
			if(++cursor >= itemTotal)
				cursor = 0;
			break;

		case Canvas.FIRE:
			return true;

		// Back leaves for the main menu.
		case 22:
			pendingState = 113;
			break;

		default:
			break;
		}
		return false;
	}

	private static void drawMenuSelection()
	{
		backBuffer.setColor(0);
		int y = menuTop + 15 * cursor;
		backBuffer.fillRect(8, y, 224, 15);
		backBuffer.setColor(10526720);
		backBuffer.drawRect(8, y - 1, 224, 15);
		drawText(backBuffer, 0, menuItems[cursor], menuTextX, y + 1, menuAlign);
	}

	private static void drawMenuItemMark(int item, int value, int firstText)
	{
		if(item < 0)
			return;
		// value picks consecutive texts from firstText: difficulty 0-2 uses texts 19-21, off/on
		// uses 23/24.
		drawText(backBuffer, 0, value + firstText, 228, menuTop + 15 * item + 1, 2);
	}

	private static void drawMenuItemState(int item, boolean on)
	{
		drawMenuItemMark(item, on ? 1 : 0, 23);
	}

	private static boolean allBonusCounted()
	{
		boolean counted = true;
		for(int i = 0; i < 8; i++)
			if(bonusPoints[i] != 0)
				counted = false;

		return counted;
	}


    /** Updates the status panel. */
    private static void updateStatus() {
        // Starts after one second. Each frame moves 3 points from every non-zero counter into the
        // tally, and a counter that has gone to zero or below is set to 0.
        if (System.currentTimeMillis() > statusStartTime + 1000L) {
            if (!GameCanvas.allBonusCounted()) {
                if (GameCanvas.bonusPoints[0] > 0) {
                    GameCanvas.bonusPoints[0] -= 3;
                    GameCanvas.bonusTally += 3;
                } else {
                    GameCanvas.bonusPoints[0] = 0;
                }

                if (GameCanvas.bonusPoints[1] > 0) {
                    GameCanvas.bonusPoints[1] -= 3;
                    GameCanvas.bonusTally += 3;
                } else {
                    GameCanvas.bonusPoints[1] = 0;
                }

                if (GameCanvas.bonusPoints[2] > 0) {
                    GameCanvas.bonusPoints[2] -= 3;
                    GameCanvas.bonusTally += 3;
                } else {
                    GameCanvas.bonusPoints[2] = 0;
                }

                if (GameCanvas.bonusPoints[3] > 0) {
                    GameCanvas.bonusPoints[3] -= 3;
                    GameCanvas.bonusTally += 3;
                } else {
                    GameCanvas.bonusPoints[3] = 0;
                }

                if (GameCanvas.bonusPoints[4] > 0) {
                    GameCanvas.bonusPoints[4] -= 3;
                    GameCanvas.bonusTally += 3;
                } else {
                    GameCanvas.bonusPoints[4] = 0;
                }

                if (GameCanvas.bonusPoints[5] > 0) {
                    GameCanvas.bonusPoints[5] -= 3;
                    GameCanvas.bonusTally += 3;
                } else {
                    GameCanvas.bonusPoints[5] = 0;
                }

                if (GameCanvas.bonusPoints[6] > 0) {
                    GameCanvas.bonusPoints[6] -= 3;
                    GameCanvas.bonusTally += 3;
                } else {
                    GameCanvas.bonusPoints[6] = 0;
                }

                if (GameCanvas.bonusPoints[7] > 0) {
                    GameCanvas.bonusPoints[7] -= 3;
                    GameCanvas.bonusTally += 3;
                } else {
                    GameCanvas.bonusPoints[7] = 0;
                }

                // Once every counter is done, the tally becomes the exact level score, score -
                // levelStartScore, which removes the overshoot from the steps of 3.
                if (GameCanvas.allBonusCounted()) GameCanvas.bonusTally = GameCanvas.score - GameCanvas.levelStartScore;
            } else if (GameCanvas.bonusTally > 0) {
                // The tally then drains into shownScore 30 a frame; overshooting sets the exact
                // score.
                GameCanvas.bonusTally -= 30;
                GameCanvas.shownScore += 30;
                if (GameCanvas.bonusTally < 0) {
                    GameCanvas.shownScore = GameCanvas.score;
                    GameCanvas.bonusTally = 0;
                    System.gc();
                }
            }
        }

        /** Some levels do not display all bonus counters. */
        if (GameCanvas.level - 1 != 5 && GameCanvas.level - 1 != 7) {
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusPoints[0], 160, 53, 0);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusPoints[1], 160, 99, 0);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusPoints[2], 160, 145, 0);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusPoints[3], 45, 53, 0);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusPoints[6], 45, 191, 0);
        }

        GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusPoints[4], 45, 99, 0);
        GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusPoints[5], 45, 145, 0);

        // The item counter shows only for tileset-0 levels, matching the HUD rule for the level
        // just finished.
        if (GameCanvas.loadedTileset == 0 && GameCanvas.level > 2) {
            GameCanvas.drawGlyph(GameCanvas.offscreenGraphics, 1, 14, 147, 191);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusPoints[7], 160, 191, 0);
            GameCanvas.drawSprites(GameCanvas.backBuffer, 413, 123 + GameCanvas.slotX7, 189 + GameCanvas.slotY7);
        }

        GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusTally, 123, 219, 0);

        int x = GameCanvas.measureText(0, 40) + 10;
        GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.shownScore, x, 295, 8);
    }

    /** Draws the striped fade transition, then slides in the banner and the level number. */
    private static void drawLevelIntro() {
        GameCanvas.introFrame++;
        GameCanvas.backBuffer.setClip(0, 0, 240, 320);
        short digitFrames;
        int runner;

        // Phases: stripes close in over 11 steps (fadeInStep 0-10), then open over the banner
        // (fadeOutStep 10 down to 1). Then the runner crosses at 4 px a frame while the level
        // label slides in, and the digits appear once the runner passes 155.
        if (GameCanvas.fadeInStep > 10) {
            if (GameCanvas.fadeOutStep > 0) {
                GameCanvas.backBuffer.drawImage(GameCanvas.bannerImage, 120 - (GameCanvas.bannerImage.getWidth() / 2), 160 - (GameCanvas.bannerImage.getHeight() / 2), 20);

                for (int i = 32; i >= 0; i--) {
                    int stripeY = 10 * i - (GameCanvas.fadeOutStep / 2);
                    // 33 stripes 10 px apart, each 1.5 times the step high and centred on its
                    // line; at step 10 they are 15 px high and cover the screen.
                    int stripeHeight = GameCanvas.fadeOutStep + (GameCanvas.fadeOutStep / 2);
                    GameCanvas.backBuffer.setColor(0);
                    GameCanvas.backBuffer.fillRect(0, stripeY, 240, stripeHeight);
                }

                try {
                    Thread.sleep(20L);
                } catch (java.lang.InterruptedException ex) {
                }

                GameCanvas.fadeOutStep--;
                return;
            }

            if (GameCanvas.runnerX < 272) {
                GameCanvas.runnerX += 4;
                GameCanvas.backBuffer.setColor(0);
                GameCanvas.backBuffer.fillRect(0, 0, 240, 320);
                GameCanvas.backBuffer.drawImage(GameCanvas.bannerImage, 120 - (GameCanvas.bannerImage.getWidth() / 2), 160 - (GameCanvas.bannerImage.getHeight() / 2), 20);

                runner = GameCanvas.level == 13 ? 98
                        : GameCanvas.level == 3 ? 78
                        : GameCanvas.level == 4 ? 51
                        : GameCanvas.level == 5 ? 40
                        : GameCanvas.level == 7 ? 41
                        : GameCanvas.level > 5 && GameCanvas.level < 7 ? 119
                        : GameCanvas.loadedTileset == 1 ? 5
                        : GameCanvas.loadedTileset == 2 ? (GameCanvas.level < 12 ? 87 : 129) : 2;
                int frame = GameCanvas.introFrame / 3 % GameCanvas.animSizes[runner];
                runner = GameCanvas.getAnimValue(runner, frame);
                GameCanvas.drawSpritesFlipped(GameCanvas.backBuffer, runner, GameCanvas.runnerX, 312, false);
            } else {
                GameCanvas.drawSprites(GameCanvas.backBuffer, 467, 234, 320);
            }

            if (GameCanvas.runnerX < 155) {
                GameCanvas.levelLabelX += 4;
            } else {
                // Level number digits: the first digit, then the second one for two-digit levels.
                digitFrames = GameCanvas.animSizes[157];
                // Animation 157 + n draws digit n. A two-digit level draws its tens here and its
                // units 20 px to the right.
                int firstDigit = 157 + (GameCanvas.level < 10 ? GameCanvas.level : GameCanvas.level / 10);
                // Digits animate until digitTimer reaches three ticks per frame of the animation,
                // then hold the last frame.
                int digit = GameCanvas.digitTimer < digitFrames * 3 - 3 ? GameCanvas.introFrame / 3 % GameCanvas.animSizes[firstDigit] : digitFrames - 1;
                digit = GameCanvas.getAnimValue(firstDigit, digit);

                if (GameCanvas.digitTimer < digitFrames * 3 - 3) {
                    GameCanvas.digitTimer += 4;
                }

                GameCanvas.drawSprites(GameCanvas.backBuffer, digit, 139, 288);

                if (GameCanvas.level >= 10) {
                    int secondDigit = 157 + GameCanvas.level % 10;
                    digit = GameCanvas.digitTimer < digitFrames * 3 - 3 ? GameCanvas.introFrame / 3 % GameCanvas.animSizes[secondDigit] : digitFrames - 1;
                    digit = GameCanvas.getAnimValue(secondDigit, digit);
                    GameCanvas.drawSprites(GameCanvas.backBuffer, digit, 159, 288);
                }
            }

            GameCanvas.backBuffer.setClip(0, 0, 240, 320);
            GameCanvas.backBuffer.drawImage(GameCanvas.levelLabelImage, GameCanvas.levelLabelX, 288, 10);
            return;
        }
        for (int i = 0; i <= 32; i++) {
            int stripeY = 10 * i - (GameCanvas.fadeInStep / 2);
            int stripeHeight = GameCanvas.fadeInStep + (GameCanvas.fadeInStep / 2);
            GameCanvas.backBuffer.setColor(0);
            GameCanvas.backBuffer.fillRect(0, stripeY, 240, stripeHeight);
        }

        try {
            Thread.sleep(20L);
        } catch (java.lang.InterruptedException ex) {
        }

        GameCanvas.fadeInStep++;
    }

    /** Builds the list of line start offsets. */
    private static void buildLineStarts() {
        // Horizontal shift for each help sprite, so its leftmost part starts at the text margin.
        for (int i = 0; i < GameCanvas.animSizes[167]; i++) {
            int minX = 0, range = GameCanvas.getAnimValue(167, i);

            for (int end = GameCanvas.rangeOffsets[range + 1], part = GameCanvas.rangeOffsets[range]; part < end; part++) {
                minX = Math.min(minX, GameCanvas.partOffsetX[part]);
            }

            GameCanvas.spriteRowOffsetX[i] = -minX;
        }

        int[] starts = new int[100];
        int width = 0;
        int widthAtBreak = 0;
        int lastBreak = -1;
        // Wraps text 27 into lines at most 219 px wide: -1 marks a break point, -2 a forced line
        // end, and -5 a line end whose next row holds a sprite. starts has room for 100 lines.
        int i = starts[0] = GameCanvas.textOffsets[27];
        int end = GameCanvas.textOffsets[28];
        byte c;

        while (i < end) {
            switch (c = GameCanvas.textBytes[i]) {
            case -1:
                lastBreak = i;
                widthAtBreak = width += GameCanvas.glyphAdvance(0, c);
                break;

            case -5:
                // Marks a row with a sprite, then starts a new line like -2.
                GameCanvas.spriteRowLines[GameCanvas.spriteRowCount++] = GameCanvas.lineCount + 1;
            case -2:
                starts[++GameCanvas.lineCount] = i + 1;
                lastBreak = -1;
                width = 0;
                widthAtBreak = 0;
                break;

            default:
                // Over the width, the line breaks after the last break point, and only the width
                // that followed it carries over.
                if ((width += GameCanvas.glyphAdvance(0, c)) > 219 && lastBreak >= 0) {
                    starts[++GameCanvas.lineCount] = lastBreak + 1;
                    lastBreak = -1;
                    width -= widthAtBreak;
                }

                break;
            }

            i++;
        }

        GameCanvas.lineStarts = new short[1 + GameCanvas.lineCount];

        for (int i2 = 0; i2 <= GameCanvas.lineCount; i2++) {
            GameCanvas.lineStarts[i2] = (short) starts[i2];
        }
    }

    /** Draws a line of list. */
    private static void drawHelpLine(int line) {
        // The offscreen image holds a ring of 20 rows, 13 px each, from y 30; line n goes in row n
        // % 20.
        int y = 30 + line % 20 * 13;
        GameCanvas.offscreenGraphics.setColor(4931072);
        GameCanvas.offscreenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.offscreenGraphics.fillRect(6, y, 223, 13);

        if (line < GameCanvas.lineCount) {
            // A stored line ends one byte before the next start, which drops its break code.
            GameCanvas.drawBytes(GameCanvas.offscreenGraphics, 0, GameCanvas.textBytes, GameCanvas.lineStarts[line], GameCanvas.lineStarts[line + 1] - 1, 8, y, 0);
        }
    }

    /** Draws a scrolling list of rows. */
    private static void drawHelp() {
        // Scrolls at most one line per 200 ms: a scrolling frame sets scrolling, and the next
        // frame clears it.
        GameCanvas.throttleFrame(GameCanvas.scrolling ? 200 : 0);

        if (!GameCanvas.scrolling) {
            // 0x10002 is UP or action 16, 64 is DOWN. The newly exposed line is drawn into the
            // slot the old one leaves.
            if ((GameCanvas.heldKeys & 0x10002) != 0 && GameCanvas.cursor > 0) {
                --GameCanvas.cursor;
                GameCanvas.drawHelpLine(GameCanvas.cursor);
                GameCanvas.scrolling = true;
            } else if ((GameCanvas.heldKeys & 64) != 0 && GameCanvas.cursor < GameCanvas.itemTotal) {
                GameCanvas.drawHelpLine(GameCanvas.cursor + 20);
                ++GameCanvas.cursor;
                GameCanvas.scrolling = true;
            }
        } else {
            GameCanvas.scrolling = false;
        }

        // Two blits unwrap the ring so the cursor line shows first. E.g. cursor 3 gives offset
        // 221: rows 3-19 fill y 30-250 and rows 0-2 follow from y 251.
        int offset = 260 - GameCanvas.cursor % 20 * 13;
        int y = 30 + offset;

        GameCanvas.backBuffer.setClip(0, 0, 240, y);
        GameCanvas.backBuffer.drawImage(GameCanvas.offscreenImage, 0, -260 + offset, 20);

        GameCanvas.backBuffer.setClip(0, y, 240, 320);
        GameCanvas.backBuffer.drawImage(GameCanvas.offscreenImage, 0, offset, 20);

        for (int i = 0; i < GameCanvas.spriteRowCount; i++) {
            GameCanvas.drawSprites(GameCanvas.backBuffer, GameCanvas.getAnimValue(167, i), 8 + GameCanvas.spriteRowOffsetX[i], 30 + (GameCanvas.spriteRowLines[i] - GameCanvas.cursor) * 13);
        }

        // The frame areas are copied back over any text that ran past the panel.
        GameCanvas.backBuffer.setClip(0, 0, 240, 30);
        GameCanvas.backBuffer.drawImage(GameCanvas.offscreenImage, 0, 0, 20);

        GameCanvas.backBuffer.setClip(0, 290, 240, 320);
        GameCanvas.backBuffer.drawImage(GameCanvas.offscreenImage, 0, 0, 20);

        GameCanvas.backBuffer.setClip(0, 0, 6, 320);
        GameCanvas.backBuffer.drawImage(GameCanvas.offscreenImage, 0, 0, 20);

        GameCanvas.backBuffer.setClip(231, 0, 240, 320);
        GameCanvas.backBuffer.drawImage(GameCanvas.offscreenImage, 0, 0, 20);

        // Draws the scrollbar.
        GameCanvas.backBuffer.setClip(0, 0, 240, 320);
        GameCanvas.backBuffer.setColor(0x00FFFFA4);
        GameCanvas.backBuffer.fillRect(235, 30, 5, 260);
        GameCanvas.backBuffer.setColor(0x00EE6600);
        // Thumb position; itemTotal is the furthest scroll position.
        GameCanvas.backBuffer.fillRect(235, 30 + (GameCanvas.cursor * 234) / GameCanvas.itemTotal, 5, 26);

        if (GameCanvas.cursor != 0) GameCanvas.drawSprites(GameCanvas.backBuffer, 465, 240, 30);

        if (GameCanvas.cursor < GameCanvas.itemTotal) GameCanvas.drawSprites(GameCanvas.backBuffer, 466, 240, 290);
    }

    /** Sets up the dialog grid. */
    private static void setupGrid() {
        // Extract the geometry.
        short pos = GameCanvas.textOffsets[29];
        // The first two bytes of text 29 give the grid's column and row counts. Text 30 holds one
        // character per cell, and its last cell deletes.
        GameCanvas.gridWidth = GameCanvas.textBytes[pos];
        pos++;
        GameCanvas.gridRows = GameCanvas.textBytes[pos];
        GameCanvas.cellCount = GameCanvas.textLength(30);
        GameCanvas.cellWidth = 224 / GameCanvas.gridWidth;
        GameCanvas.cellHeight = 257 / (GameCanvas.gridRows + 1);
        // Centres the grid; cells are drawn centred on these points.
        GameCanvas.gridX = 240 - ((GameCanvas.gridWidth - 1) * GameCanvas.cellWidth) >> 1;
        GameCanvas.gridY = 328 - ((GameCanvas.gridRows - 1) * GameCanvas.cellHeight) >> 1;

        // Draw the grid.
        GameCanvas.drawDialog(28, 34, 31, 43, 234);
        GameCanvas.offscreenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.offscreenGraphics.setColor(0x004B3E00);
        GameCanvas.offscreenGraphics.fillRoundRect(3, 20, 235, 20, 6, 6);
        GameCanvas.offscreenGraphics.setColor(0x00FFFFC3);
        GameCanvas.offscreenGraphics.drawRoundRect(3, 20, 234, 19, 6, 6);

        // Draw the text cells.
        short cells = GameCanvas.textOffsets[30];

        for (int i = 0; i < GameCanvas.cellCount; i++) {
            // i / gridWidth is the grid row and i % gridWidth the column.
            int col = i / GameCanvas.gridWidth;
            int row = i % GameCanvas.gridWidth;
            int x = GameCanvas.gridX + row * GameCanvas.cellWidth;
            int y = GameCanvas.gridY + col * GameCanvas.cellHeight + 1;
            GameCanvas.drawBytes(GameCanvas.offscreenGraphics, 0, GameCanvas.textBytes, cells + i, cells + i + 1, x, y, 1);
        }

        GameCanvas.gridCursor = 0;
    }

    /** Loads high scores. */
    private static void loadHighScores() {
        try {
            DataInputStream dis = GameCanvas.readRecord("ali_hof");
            dis.read(GameCanvas.hofNameLengths);

            for (int i = 0; i < GameCanvas.hofSize; i++) {
                dis.read(GameCanvas.hofNames[i]);
                GameCanvas.hofScores[i] = dis.readInt();
            }
        } catch (Exception ex) {
            // Without a record every row gets the default name (text 32) and score 0.
            for (int i = 0; i < GameCanvas.hofSize; i++) {
                GameCanvas.hofNameLengths[i] = GameCanvas.copyText(32, GameCanvas.hofNames[i]);
                GameCanvas.hofScores[i] = 0;
            }
        }
    }

    /** Draws a list of names. */
    private static void drawHallOfFame() {
        GameCanvas.drawDialog(3, 8, 17, 20, 234);

        // A freshly inserted row is highlighted once, then the marker is cleared.
        if (GameCanvas.hofNewRow >= 0) {
            GameCanvas.offscreenGraphics.setColor(0);
            GameCanvas.offscreenGraphics.setClip(0, 0, 240, 320);
            GameCanvas.offscreenGraphics.fillRect(8, GameCanvas.hofTop + GameCanvas.hofNewRow * 15 - 2, 224, 15);
            GameCanvas.offscreenGraphics.setColor(0x00A0A000);
            GameCanvas.offscreenGraphics.drawRect(8, GameCanvas.hofTop + GameCanvas.hofNewRow * 15 - 2, 224, 15);
        }

        int y = GameCanvas.hofTop + 1;

        for (int i = 0; i < GameCanvas.hofSize; i++) {
            GameCanvas.drawBytes(GameCanvas.offscreenGraphics, 0, GameCanvas.hofNames[i], 0, GameCanvas.hofNameLengths[i], 12, y, 0);
            GameCanvas.drawNumber(GameCanvas.offscreenGraphics, 0, GameCanvas.hofScores[i], 228, y, 2);
            y += 15;
        }

        GameCanvas.hofNewRow = -1;
    }

    /** Handles user input when name entry grid is displayed. */
    private static void handleNameKey(int key, int action) {
        // Key -6 deletes the last character.
        if (key == -6) {
            if (GameCanvas.nameLength > 0) {
                GameCanvas.nameLength--;
                return;
            }
        } else {
            switch (action) {
            case Canvas.FIRE:

                // The last cell deletes the last entered character.
                if (GameCanvas.gridCursor == GameCanvas.cellCount - 1) {
                    if (GameCanvas.nameLength > 0) {
                        GameCanvas.nameLength--;
                        return;
                    }
                } else {
                    int offset = GameCanvas.textOffsets[30] + GameCanvas.gridCursor;
                    GameCanvas.nameBuffer[GameCanvas.nameLength++] = GameCanvas.textBytes[offset];

                    // A character that would make the name wider than 120 px is taken back.
                    if (GameCanvas.measureBytes(0, GameCanvas.nameBuffer, 0, GameCanvas.nameLength) > 120) {
                        GameCanvas.nameLength--;
                        return;
                    }
                }

                break;

            case Canvas.RIGHT:
                GameCanvas.gridCursor = Math.min(GameCanvas.gridCursor + 1, GameCanvas.cellCount - 1);
                break;

            case Canvas.LEFT:
                GameCanvas.gridCursor = Math.max(GameCanvas.gridCursor - 1, 0);
                break;

            case Canvas.DOWN:
                GameCanvas.gridCursor = Math.min(GameCanvas.gridCursor + GameCanvas.gridWidth, GameCanvas.cellCount - 1);
                break;

            case Canvas.UP:
                GameCanvas.gridCursor = Math.max(GameCanvas.gridCursor - GameCanvas.gridWidth, 0);
                break;

            case 22:
                // 22 ends entry and stores the name (1004).
                GameCanvas.pendingState = 1004;
                break;

            default:
                break;
            }
        }
    }

    /** Draws the dialog grid with the cursor position highlighted. */
    private static void drawNameEntry() {
        GameCanvas.drawBackground();
        int col = GameCanvas.gridCursor % GameCanvas.gridWidth;
        int row = GameCanvas.gridCursor / GameCanvas.gridWidth;
        int x = GameCanvas.gridX + col * GameCanvas.cellWidth;
        int y = GameCanvas.gridY + row * GameCanvas.cellHeight;
        GameCanvas.backBuffer.setColor(0);
        GameCanvas.backBuffer.fillRect(x - (GameCanvas.cellWidth >> 1), y - 2, GameCanvas.cellWidth, 15);
        GameCanvas.backBuffer.setColor(0x00A0A000);
        GameCanvas.backBuffer.drawRect(x - (GameCanvas.cellWidth >> 1), y - 2, GameCanvas.cellWidth, 15);

        int offset = GameCanvas.textOffsets[30] + GameCanvas.gridCursor;
        GameCanvas.drawBytes(GameCanvas.backBuffer, 0, GameCanvas.textBytes, offset, offset + 1, x, y + 1, 1);

        // Render the name entered so far.
        GameCanvas.drawBytes(GameCanvas.backBuffer, 0, GameCanvas.nameBuffer, 0, GameCanvas.nameLength, 120, 25, 1);
    }

    /** Remembers the last menu direction so its arrow stays highlighted briefly. */
    private final static void pressArrow(int action) {
        GameCanvas.lastArrow = action;
        GameCanvas.arrowUntil = System.currentTimeMillis() + 300L;
    }

    /** Draws the menu. */
    private static void drawMainMenu() {
        if (null == GameCanvas.menuImage) return;
        GameCanvas.backBuffer.drawImage(GameCanvas.currentImage, 0, 0, 20);
        // menuImage is a strip of 7 item labels of equal height. The clip shows one item's height
        // centred on y 304, and the strip is shifted so the cursor's item fills it.
        GameCanvas.backBuffer.setClip(32, 304 - (GameCanvas.itemHeight / 2), 416, GameCanvas.itemHeight);
        GameCanvas.backBuffer.drawImage(GameCanvas.menuImage, GameCanvas.menuImageX, 304 - (GameCanvas.itemHeight / 2) - GameCanvas.cursor * GameCanvas.itemHeight, 0);
        final long now = System.currentTimeMillis();
        GameCanvas.drawSprites(GameCanvas.backBuffer, now < GameCanvas.arrowUntil && GameCanvas.lastArrow == Canvas.LEFT ? 519 : 518, 32, 304);
        GameCanvas.drawSprites(GameCanvas.backBuffer, now < GameCanvas.arrowUntil && GameCanvas.lastArrow == Canvas.RIGHT ? 521 : 520, 208, 304);
    }

    private static boolean handleMainMenuKey(int key) {
        switch (key) {
        case Canvas.LEFT:
            GameCanvas.pressArrow(Canvas.LEFT);

            do {
                --GameCanvas.cursor;
                // Wraps over the 7 items, skipping the disabled one.
                if (GameCanvas.cursor < 0) GameCanvas.cursor = GameCanvas.mainMenuItems.length - 5 - 1;
            } while (GameCanvas.cursor == GameCanvas.disabledMenuItem);

            break;

        case Canvas.RIGHT:
            GameCanvas.pressArrow(Canvas.RIGHT);

            do {
                ++GameCanvas.cursor;
                if (GameCanvas.cursor >= GameCanvas.mainMenuItems.length - 5) GameCanvas.cursor = 0;
            } while (GameCanvas.cursor == GameCanvas.disabledMenuItem);

            break;

        case Canvas.FIRE:
            return true;

        default:
            break;
        }

        return false;
    }

    /** Loads the menu image. */
    private static void loadMenuImage() {
        GameCanvas.menuImage = GameCanvas.loadImage("/t_menu");
        // The menu strip holds 7 items of equal height.
        GameCanvas.itemHeight = GameCanvas.menuImage.getHeight() / 7;
        GameCanvas.menuImageX = (240 - GameCanvas.menuImage.getWidth()) / 2;
    }

    /** Loads the MIDI files used by the game. */
    private static void loadSounds() {
        for (int i = 0; i < 11; i++) {
            try {
                DataInputStream stream = GameCanvas.openResource("/" + i + ".mid");
                // Players are realized up front; one that fails stays null, and playTrack skips
                // it.
                GameCanvas.soundPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                GameCanvas.soundPlayers[i].realize();
            } catch (Exception e) {
            }
        }
    }

    /** Handles sound state change. */
    private static void toggleSound() {
        GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
        GameCanvas.stopSounds();
    }

    /** Starts playing a music track. */
    private final static void playTrack(int track) {
        Player player = GameCanvas.soundPlayers[track];
        if (player == null) return;
        // Every other player is released before this one starts. A player that is already started
        // is released too before start() is called again.
        int keep = player.getState() != Player.STARTED ? track : -1;

        for (int j = 0; j < 11; j++) {
            if (j != keep) {
                try {
                    GameCanvas.soundPlayers[j].deallocate();
                } catch (Exception e) {
                }
            }
        }

        Thread.yield();

        try {
            player.start();
        } catch (Exception e) {
        }
    }

    /** Queues a sound and vibrates if vibration is enabled. */
    private static void playSound(int id) {
        long now = System.currentTimeMillis();

        // Only one sound is queued, and a newer one replaces it. Non-priority sounds within 250 ms
        // of the last request are dropped, and every request, even a dropped one, moves that
        // window on.
        if (GameCanvas.soundEnabled && id >= 0 && (now > GameCanvas.nextSoundTime || GameCanvas.soundPriority[id])) {
            GameCanvas.pendingSound = id;
        }

        GameCanvas.nextSoundTime = now + 250L;

        // Vibration depends on vibrationEnabled alone, not on the sound setting.
        if (GameCanvas.vibrationEnabled) {
            try {
                short t = GameCanvas.vibrationTimes[id];
                if (t != 0) DeviceControl.startVibra(100, t);
            } catch (Exception e) {
            }
        }
    }

    /** Stops playback of all sounds. */
    private static void stopSounds() {
        GameCanvas.pendingSound = -1;

        for (int i = 0; i < 11; i++) {
            try {
                GameCanvas.soundPlayers[i].deallocate();
            } catch (Exception ex) {
            }
        }
    }

    /** The sound thread's main loop. */
    private static void soundLoop() {
        while (!GameCanvas.shutdownRequested) {
            // Takes the queued sound, clears the slot and starts it on this thread, so paint never
            // waits on a player.
            int sound = GameCanvas.pendingSound;
            if (sound >= 0) {
                GameCanvas.pendingSound = -1;
                GameCanvas.playTrack(sound);
            }

            Thread.yield();
        }
    }

    /** Loads an image with the given file name. */
    private static Image loadImage(String fname) {
        // Returns null when the resource is missing or can't be decoded.
        Image img = null;

        try {
            DataInputStream dis = GameCanvas.openResource(fname);
            img = GameCanvas.readImage(dis);
        } catch (Exception e) {
        }

        return img;
    }

    /** Copies a chunk. */
    private final static void copyChunk(DataInputStream dis, DataOutputStream dos, int type) throws Exception {
        // A stored chunk starts with a 2-byte length, -1 when the chunk is absent. The data and
        // the 4-byte CRC follow and are copied unchanged behind the PNG length and type words.
        int length = dis.readShort();
        if (length == -1) return;
        byte[] data = new byte[4 + length];
        dis.readFully(data);
        dos.writeInt(length);
        dos.writeInt(type);
        dos.write(data);
    }

    /** Reads an image. */
    private final static Image readImage(DataInputStream dis) throws Exception {
        // Rebuild a PNG stream from the stored chunks.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // PNG signature, followed by the IHDR, PLTE, tRNS and IDAT chunks in that order.
        dos.writeInt(0x89504E47);
        dos.writeInt(0x0D0A1A0A);
        copyChunk(dis, dos, 0x49484452);
        copyChunk(dis, dos, 0x504C5445);
        copyChunk(dis, dos, 0x74524E53);
        copyChunk(dis, dos, 0x49444154);
        // Closing IEND chunk: zero length, its type, and the fixed CRC of an empty IEND.
        dos.writeInt(0);
        dos.writeInt(0x49454E44);
        dos.writeInt(0xAE426082);
        byte[] image = baos.toByteArray();

        // Create image.
        System.gc();
        return Image.createImage(image, 0, image.length);
    }
}
