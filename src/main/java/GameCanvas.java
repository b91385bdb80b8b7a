import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    /* ---------- Static fields ---------- */

    public static GameCanvas instance;
    public static boolean paused;

    /* ---------- Constants ---------- */

    // Game action bit for each digit key 0-9 (and two spare entries)
    private static final byte[] actionDelays = {8, 15, 16, 17, 2, 8, 5, 22, 6, 0, 0, 0};

    /* ---------- Intro state ---------- */

    public static int loadStep;

    private static long frameTime;
    private static boolean hasTarget;
    public static Image currentImage;
    public static Image backgroundImage;
    public static Image bannerImage;

    /* ---------- View state ---------- */

    public static int progressBase;

    /* ---------- Game state ---------- */

    public static short[] mapLayer;
    public static short[] mapCollision;
    public static short[] partimerbonus;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean firstRun = true;
    private static boolean levelLoaded;
    public static final short[] startValues = {1, 1, 9, 9, 200};
    public static final int maxSpeed = Math.max(2560, -2816);
    public static final byte[] entityAnimBase = {0, 2, 0, 0};
    public static final byte[] entityWidths = {21, 32, 17, 17};
    public static final byte[] entityHeights = {23, 18, 32, 32};
    public static final byte[] entityDirections = {1, -1, 2, 2};
    public static final byte[] entityHitWidths = {21, 15, 20, 20};
    public static final byte[] entityHitHeights = {23, 18, 7, 7};
    public static final byte[] entityHealth = {1, 1, 2, 3};
    public static final byte[] itemValues = {6, 10, 15, 15, 1};
    public static final short[] spriteRangeIds = {1, 42, 42, 51, 60, 69, 78, 87, 96, 97, 107, 109, 98, 104, 111, 123, 107, 109,
            125, 115, 119, 127, 128, 130, 137, 145, 146, 147, 140, 149};
    private static int entityCount;
    private static short[] entityData;
    private static int entityBaseX;
    private static int entityBaseY;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int bossHealth;
    private static int bossState;
    private static byte[] layerFlags;
    private static byte[] layerTypes;
    private static final byte[] menuOffsetsX = {0, 8, 0, 0, 12, 12, 28};
    private static final byte[] menuOffsetsY = {0, 8, 0, 0, 12, -4, 12};
    private static byte[] menuWidths = {0, 0, 0, 16, 16, 16, 16};
    private static final byte[][] menuLabels = new byte[7][16];
    public static int menuIndex;
    public static byte[] levelData;
    private static short[] objectX;
    private static short[] objectY;
    private static short[] objectType;
    private static int objectCount;
    private static short[] enemyX;
    private static short[] enemyY;
    private static short[] enemyType;
    private static short[] enemyHealth;
    private static boolean[] enemyActive;
    private static short[] enemyState;
    private static byte[] enemyFrame;
    private static byte[] enemyTimer;
    private static byte[] enemyDirection;
    private static byte[] enemyFlags;
    private static short[] enemySpeed;
    public static short[] hudValues = new short[8];
    private static boolean[] doorOpen = new boolean[4];
    private static byte[] particleType = new byte[65];
    private static short[] particleX = new short[65];
    private static short[] particleY = new short[65];
    private static boolean[] particleActive = new boolean[65];
    private static short[] particleSpeedX = new short[65];
    private static short[] particleSpeedY = new short[65];
    private static short[] particleLife = new short[65];
    private static int particleCount;
    private static int platformCount;
    private static int platformIndex;
    private static int coinCount;
    private static int totalCoins;
    private static short[] platformX;
    private static short[] platformY;
    private static int checkpointX;
    private static int checkpointY;
    private static int respawnTimer;
    public static int playerX;
    public static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerAnim;
    private static int playerFrame;
    private static int jumpTimer;
    private static int invulnerableTimer;
    public static boolean distdl;
    public static boolean playerJumping;
    public static boolean playerOnGround;
    public static boolean playerDead = false;
    private static int attackTimer;
    private static int carriedItem = -1;
    private static int climbTimer;
    private static int hurtTimer;
    private static int fallDistance;
    public static boolean levelComplete;
    public static boolean gameOver;
    public static int score;
    public static int lives;
    public static int health;
    public static int ammo;
    public static int bonusCount;
    private static int scoreDisplay;
    public static int levelNumber;
    private static int levelTimer;
    private static int bonusTimer;
    private static int comboCount;
    private static short[] powerUpTimers = new short[5];
    private static boolean[] powerUpActive = new boolean[5];
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static boolean shaking;
    private static int flashTimer;
    public static boolean canContinue;
    public static boolean newRecord;
    public static boolean cheatMode;
    private static int menuTimer;
    private static boolean menuVisible;
    public static int menuSelection;
    public static int lastMenuSelection = -1;
    public static boolean confirmPending;
    public static int menuItemCount;
    private static int dialogIndex;
    private static int dialogLine;
    private static int dialogTimer;
    private static int dialogX;
    private static int dialogY;
    private static short[] triggerX;
    private static short[] triggerY;
    private static short[] triggerType;
    private static int triggerCount;
    private static int activeTrigger;
    private static boolean scrollLocked;
    private static boolean bossActive;
    private static final int[] hudPositions = {0, 48, 20};
    private static int animTimer;
    public static int tickts;
    private static int cameraTargetX;
    public static int cameraX;
    public static int cameraY;
    private static int cameraTargetY;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int visibleTilesX;
    private static int visibleTilesY;
    private static int tileOffset;
    public static boolean redrawAll;
    public static int redrawCount;
    private static final int[] tileCache = new int[16];
    private static final int[] rowCache = new int[21];
    private static int scrollX;
    private static int scrollY;
    private static int lastScrollX;
    private static int lastScrollY;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int offscreenOffset;
    private static short[] decorX;
    private static short[] decorY;
    public static Image overlayImage;
    private static int decorCount;
    private static final byte[] blinkSequence = {0, 1, 2, 1};
    private static final int[] skyColors = {7496288, 161392, 275024, 5473104, 157552};
    private static final int[] colorMasks = {268435455, 16777215, 16777215, 268435455, 16777215};
    public static int fadeLevel = -1;
    private static int fadeTimer;
    private static int fadeTarget;
    private static int fadeStep;
    public static int[] highScores;
    public static int highScoreIndex;
    private static int nameCursor;
    public static int nameLength;
    public static int bestScore;
    public static boolean scoreSaved;
    public static Image iconImage;
    public static int unlockedLevels = 1;
    private static final int[] bonusThresholds = {5, 20, 30};
    public static final int[] menuTextIds = {1, 2, 3, 4, 5, 6, 7, 8, 16, 8, 1, 2};
    public static final int[] menuTargetStates = {112, 0, 116, 115, 118, 114, 1001};
    public static final int[] optionTextIds = {9, 10, 11, 12, 13, 14, 15, 6, 8, 17, 1, 1};
    public static final int[] pauseTextIds = {8, 39, 8, 35, 1, 1};
    public static final int[] confirmTextIds = {36, 8, 8, 35, 1, 1};
    public static long pauseTime;
    private static short[] levelScores;
    public static int savedLevel;
    private static int savedScore;
    private static final int[] floatTextX = new int[10];
    private static final int[] floatTextY = new int[10];
    public static int statJumps;
    public static int statKills;
    public static int statCoins;
    public static int statDeaths;
    public static int statSecrets;
    public static int statTime;
    public static int statBonus;
    public static int statShots;
    public static int statHits;
    public static int statItems;
    public static int statKeys;
    public static int statDoors;
    public static int statBosses;
    public static int statLevels;
    public static int statPlays;
    public static int statTotal;
    public static int statBest;
    public static int menuScroll = 0;
    public static int menuPageSize = 10;
    private static int menuScrollPos = 0;
    public static int titleOffsetY = -16;
    public static int logoOffsetY = -32;
    public static int logoFrame = 0;
    private static int transitionTimer;
    private static int transitionStep;
    private static int transitionX;
    private static int transitionY;
    private static int creditsScroll;
    private static int creditsLine;
    private static int creditsTimer;

    /* ---------- Text layout ---------- */

    public static final byte[] textBuffer = new byte[120];
    public static byte textLength;
    private static int textCursor;
    public static final int maxTextLines = Math.min(18, 10);
    public static final int lastTextLine = maxTextLines - 1;
    private static final int textTop = 320 - maxTextLines * 15 >> 1;
    public static int textTopLine = -1;
    public static final byte[][] textLines = new byte[maxTextLines][30];
    public static final byte[] textLineLengths = new byte[maxTextLines];
    public static final int[] textLineWidths = new int[maxTextLines];
    private static int textLineCount;
    private static int textScroll;
    private static long textTimer;

    /* ---------- Sound ---------- */

    public static final int[] pauseMenuItems = {18, 22, 25, 4, 16, 17, 0, 1};
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    private static final short[] soundDurations = {0, 0, 100, 0, 0, 0, 500, 1000, 250, 0, 0};
    private static final boolean[] soundLooping = {true, false, false, false, false, true, true, true, false, false, false};
    private static final Player[] soundPlayers = new Player[11];
    private static int currentSound = -1;
    private static long soundEndTime;

    /* ---------- Constructor ---------- */

    public GameCanvas() {
        instance = this;
        currentImage = loadImage("/logo");
        runInThread(-1);
        runInThread(-2);
    }

    /* ---------- Canvas lifecycle ---------- */

    public final void showNotify() {
        if (currentState > 109) paused = true;
        heldKeys = 0;
        stopAllMusic();
    }

    public final void hideNotify() {
        showNotify();
    }

    /* ---------- Input ---------- */

    private final int keyToAction(int keyCode) {
        if (keyCode == -6) {
            return 22;
        }
        if (keyCode == -5) {
            return 8;
        }
        if (keyCode == 42) {
            return 21;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return actionDelays[keyCode - 48];
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception ex) {
            return 0;
        }
    }

    public final void keyPressed(int keyCode) {
        if (paused) {
            heldKeys = 0;
            if (keyCode == -6) {
                paused = false;
            }
            return;
        }
        if (pendingCommand != 0) {
            return;
        }
        int action = keyToAction(keyCode);
        heldKeys |= 1 << action;
        handleKeyPress(keyCode, action);
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == 6) {
            keyCode = -6;
        }
        int action = keyToAction(keyCode);
        heldKeys &= ~(1 << action);
    }

    /* ---------- Rendering ---------- */

    public final void paint(Graphics g) {
        if (pendingCommand != 0) {
            handleCommand();
            pendingCommand = 0;
            return;
        }

        if (errorCode != 0) {
            if (errorCode >= 1000) {
                pendingCommand = errorCode;
                errorCode = 0;
                currentState = 0;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (pendingCommand != 1003) {
                    drawRange(g, 0, 0, 120, 160, 5);
                }
                return;
            }
            updateState();
        }

        if (currentState <= 109) {
            // Intro states: logo, then menu image with a loading bar
            switch (currentState) {
                case 101:
                    errorCode = 103;
                    return;
                case 103:
                    g.drawImage(currentImage, 0, 0, 20);
                    errorCode = 104;
                    if (!hasTarget) {
                        frameTime = System.currentTimeMillis() + 2500L;
                    }
                    return;
                case 104:
                    g.drawImage(currentImage, 0, 0, 20);
                    loadStep++;
                    if (loadStep <= 12) {
                        if (hasTarget && progressBase < 12) {
                            g.setColor(13018368);
                            g.fillRect(31, 300, (178 * (loadStep - progressBase)) / (12 - progressBase), 7);
                        }
                        runTask(loadStep);
                    } else {
                        errorCode = 105;
                    }
                    break;
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                    break;
            }
            if (frameTime != 0 && System.currentTimeMillis() > frameTime) {
                if (hasTarget) {
                    if (currentState == 105) {
                        errorCode = 113;
                    }
                } else {
                    hasTarget = true;
                    currentImage = loadImage("/menu");
                    errorCode = 103;
                }
            }
            return;
        }

        try {
            render(g);
            if (paused && currentState != 121) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                if (currentState == 112) {
                    g.fillRect(0, 0, 240, 320);
                    int camX = isSpecialMode() ? 0 : cameraX;
                    drawSpritesFlipped(backBuffer, getAnimValue(31, tickts & partimerbonus[31] - 1), playerX - camX, playerY - cameraY - 0, distdl);
                    drawRange(g, 0, 26, 120, 160, 1);
                } else {
                    g.fillRect(0, 268, 240, 52);
                    drawRange(g, 0, 26, 120, 270, 1);
                }
                drawRange(g, 0, 33, 8, 317, 8);
            }
        } catch (Exception ex) {
        }
    }

    /* ---------- Thread runner ---------- */

    private static int threadState = 0;
    public static boolean shutdownRequested = false;

    // Starts this canvas as a thread in the given mode and waits until the thread has taken it
    private static void runInThread(int threadState) {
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
                while (!shutdownRequested) {
                    synchronized (this) {
                        repaint();
                    }
                }
                App.instance.destroyQuietly(false);
                return;
            case -2:
                playerLoop();
                return;
        }
    }

    /* ---------- Resource I/O ---------- */

    private static DataInputStream openResource(String path) {
        return new DataInputStream(App.instance.getClass().getResourceAsStream(path));
    }

    private static final int[] codes = {31, 1, 0};

    private static int negativeShift(int n, int value) {
        return -(value >>> codes[n]);
    }

    /* ---------- Bitmap fonts ---------- */

    private static final byte[][] glyphOffsetX = new byte[2][];
    private static final byte[][] glyphOffsetY = new byte[2][];
    private static final byte[][] chunkData = new byte[2][];
    private static final byte[] glyphHeights = new byte[2];
    private static final byte[] glyphEmptyWidth = new byte[2];
    private static final byte[] glyphSpacing = new byte[2];
    public static Image[] frameImages = new Image[2];

    private static void loadFrame(int index) throws Exception {
        if (frameImages[index] == null) {
            DataInputStream in = openResource("/f" + index + ".def");
            int count = in.readUnsignedByte();
            glyphOffsetX[index] = readBytes(in, count);
            glyphOffsetY[index] = readBytes(in, count);
            chunkData[index] = readBytes(in, count);
            glyphHeights[index] = in.readByte();
            glyphEmptyWidth[index] = in.readByte();
            glyphSpacing[index] = in.readByte();
            frameImages[index] = loadImage("/f" + index);
        }
    }

    private static int glyphAdvance(int frame, int glyph) {
        return ((glyph < 0 ? glyphEmptyWidth[frame] : chunkData[frame][glyph]) + 1) - glyphSpacing[frame];
    }

    private static int drawGlyph(Graphics g, int frame, int glyph, int x, int y) {
        if (glyph >= 0) {
            g.setClip(x, y, chunkData[frame][glyph], frameHeight(frame));
            g.drawImage(frameImages[frame], x - glyphOffsetX[frame][glyph], y - glyphOffsetY[frame][glyph], 20);
        }
        return glyphAdvance(frame, glyph);
    }

    /* ---------- Text table ---------- */

    public static short[] chunkOffsets;
    public static byte[] chunkData2;

    private static void loadTables() throws Exception {
        DataInputStream in = openResource("/tt0");
        chunkOffsets = readShorts(in, in.readUnsignedShort());
        chunkData2 = readBytes(in, in.readUnsignedShort());
    }

    private static int rangeLength(int index) {
        return chunkOffsets[index + 1] - chunkOffsets[index];
    }

    private static int measureRange(int frame, int index) {
        return measureBytes(frame, chunkData2, chunkOffsets[index], chunkOffsets[index + 1]);
    }

    private static int measureBytes(int frame, byte[] data, int start, int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += glyphAdvance(frame, data[i]);
        }
        return width;
    }

    private static int frameHeight(int frame) {
        return glyphHeights[frame];
    }

    private static void drawRange(Graphics g, int frame, int index, int x, int y, int align) {
        drawBytes(g, frame, chunkData2, chunkOffsets[index], chunkOffsets[index + 1], x, y, align);
    }

    private static void drawBytes(Graphics g, int frame, byte[] data, int start, int end, int x, int y, int align) {
        if ((align & 3) != 0) {
            x += negativeShift(align & 3, measureBytes(frame, data, start, end));
        }
        if (align > 3) {
            y += negativeShift(align >>> 2, frameHeight(frame));
        }
        for (int i = start; i < end; ++i) {
            x += drawGlyph(g, frame, data[i], x, y);
        }
    }

    private static void drawNumber(Graphics g, int frame, int number, int x, int y, int align) {
        byte[] digits = new byte[10];
        int count = 0;
        int temp = number;
        do {
            ++count;
        } while ((temp /= 10) != 0);
        int i = count;
        temp = number;
        do {
            digits[--i] = (byte) (temp % 10);
            temp /= 10;
        } while (i > 0);
        drawBytes(g, frame, digits, 0, count, x, y, align);
    }

    private static byte copyRecord(int index, byte[] dest) {
        int len = rangeLength(index);
        System.arraycopy(chunkData2, chunkOffsets[index], dest, 0, len);
        return (byte) len;
    }

    /* ---------- Sprite chunks ---------- */

    public static byte[] spriteImageIndex;
    public static short[] spriteOffsetX;
    public static short[] spriteOffsetY;
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    public static short[] rangeOffsets;
    public static byte[] packedBytes;
    public static byte[] tileMap;
    public static short[] spriteIndices;
    public static Image[] mapImages;

    private static void loadChunks() {
        try {
            DataInputStream in = openResource("/ch");
            short spriteCount = in.readShort();
            spriteImageIndex = readBytes(in, spriteCount);
            spriteOffsetX = readShiftedShorts(in, spriteCount, 0);
            spriteOffsetY = readShiftedShorts(in, spriteCount, 0);
            spriteWidths = readBytes(in, spriteCount);
            spriteHeights = readBytes(in, spriteCount);
            rangeOffsets = readShorts(in, in.readShort());
            short groupCount = in.readShort();
            spriteIndices = readShorts(in, groupCount);
            packedBytes = readBytes(in, groupCount);
            tileMap = readBytes(in, groupCount);
        } catch (Exception ex) {
        }
    }

    private static void drawSprites(Graphics g, int range, int x, int y) {
        g.setClip(0, 0, 240, 320);
        int end = rangeOffsets[range + 1];
        int i = rangeOffsets[range];
        while (i < end) {
            int sprite = spriteIndices[i];
            int drawX = x + packedBytes[i];
            int drawY = y + tileMap[i];
            if (setClipIfVisible(g, drawX, drawY, spriteWidths[sprite], spriteHeights[sprite])) {
                g.drawImage(mapImages[spriteImageIndex[sprite]], drawX - spriteOffsetX[sprite], drawY - spriteOffsetY[sprite], 20);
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
                int sprite = spriteIndices[i];
                int w = spriteWidths[sprite];
                int drawY = y + tileMap[i];
                int drawX = x - packedBytes[i];
                Image img = mapImages[spriteImageIndex[sprite] ^ 1];
                if (setClipIfVisible(g, drawX - w, drawY, w, spriteHeights[sprite])) {
                    g.drawImage(img, (drawX - img.getWidth()) + spriteOffsetX[sprite], drawY - spriteOffsetY[sprite], 20);
                }
                ++i;
            }
        }
    }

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
            int sprite = spriteIndices[i];
            int startX = clipX - cameraX - 7;
            int startY = clipY - cameraY - 27;
            int drawX = x + packedBytes[i];
            int drawY = y + tileMap[i];
            int left = Math.max(drawX, startX);
            int top = Math.max(drawY, startY);
            int right = Math.min(drawX + spriteWidths[sprite], startX + 14);
            int bottom = Math.min(drawY + spriteHeights[sprite], startY + 27);
            if (setClipIfVisible(g, left, top, right - left, bottom - top)) {
                g.drawImage(mapImages[spriteImageIndex[sprite]], drawX - spriteOffsetX[sprite], drawY - spriteOffsetY[sprite], 20);
            }
            ++i;
        }
    }

    private static void drawSpritesClippedFlipped(Graphics g, int range, int x, int y, int clipX, int clipY, boolean flipped) {
        clipY -= 2;
        if (!flipped) {
            drawSpritesClipped(g, range, x, y, clipX, clipY);
        } else {
            int end = rangeOffsets[range + 1];
            int i = rangeOffsets[range];
            while (i < end) {
                int sprite = spriteIndices[i];
                int w = spriteWidths[sprite];
                int drawY = y + tileMap[i];
                int drawX = x - packedBytes[i];
                Image img = mapImages[spriteImageIndex[sprite] ^ 1];
                int startX = clipX - cameraX - 7;
                int startY = clipY - cameraY - 27;
                int left = Math.max(drawX - w, startX);
                int top = Math.max(drawY, startY);
                int right = Math.min(drawX, startX + 14);
                int bottom = Math.min(drawY + spriteHeights[sprite], startY + 27);
                if (setClipIfVisible(g, left, top, right - left, bottom - top)) {
                    g.drawImage(img, (drawX - img.getWidth()) + spriteOffsetX[sprite], drawY - spriteOffsetY[sprite], 20);
                }
                ++i;
            }
        }
    }

    /* ---------- Record store helpers ---------- */

    private static DataInputStream readRecord(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void saveRecord(String name, ByteArrayOutputStream out) {
        try {
            deleteRecord(name);
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = out.toByteArray();
            rs.addRecord(data, 0, data.length);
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

    public static long lastDrainTime;

    private static void throttleFrame(int intervalMs) {
        long now;
        while ((now = System.currentTimeMillis()) - lastDrainTime < intervalMs) {
            Thread.yield();
        }
        lastDrainTime = now;
    }

    public static final Random random = new Random();

    private static int nextRandomMasked(int mask) {
        return random.nextInt() & mask;
    }

    private static int randomRange(int min, int max) {
        return (Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
    }

    /* ---------- Binary stream readers ---------- */

    private static byte[] readBytes(DataInputStream in, int n) throws Exception {
        byte[] arr = new byte[n];
        in.read(arr);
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

    public static int errorCode;
    public static int heldKeys = 0;
    public static int pendingCommand;
    public static int currentState = 101;
    public static Graphics backBuffer;
}
