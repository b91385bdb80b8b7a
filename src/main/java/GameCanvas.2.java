import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static GameCanvas instance;
    
    private static long frameTime;
    
    public static Image bannerImage;
    public static Image backgroundImage2;
    
    private static final int[] codes = {31, 1, 0};
    
    private static final byte[][] chunkData = new byte[2][];
    private static final byte[] glyphHeights = new byte[2];

    private static final byte[] glyphSpacing = new byte[2];
    
    public static byte[] spriteWidths;
    
    public static byte[] spriteHeights;

    public static long frameDelay;
    
    // Total number of animation frames
    public static int animFrames;
    
    // Total number of animations
    public static int animCount;
    
    public static short[] animFrameData;
    
    public static short[] animOffsets;
    
    public static short[] animSizes;
    
    // Current active state
    public static int currentState = 101;
    
    // State to change to
    public static int errorCode;
    
    public static int heldKeys;
    
    public static boolean needsRedraw = true;
    
    private static boolean fireHeld;
    
    // Buffer used to store the selected command
    public static int pendingCommand;
    
    public static Graphics backBuffer;
    
    public static final short[] initialCooldowns = {1, 1, 9, 9, 200};
    
    public static final byte[] dirDeltas = {1, -1, 2, 2};
    public static final byte[] animDelays = {21, 15, 20, 20};
    
    public static final byte[] actionIds = {1, 1, 2, 3};

    public static final byte[] actionDurations = {6, 10, 15, 15, 1};
    
    private static short[] tileData;
    
    private static int mapWidth;
    
    private static int mapStride;
    
    private static int mapHeight;
    
    private static int boundaryX;
    
    private static int bottomBound;
    
    private static int maxCameraX2;

    private static byte[] tileFlags;

    private static byte[] tileTypes;
    
    private static final byte[] frameStartA = {
        0, 8, 0, 0, 12, 12, 28
    };
    
    private static final byte[] frameStartB = {
        0, 8, 0, 0, 12, -4, 12
    };

    private static byte[] cursorTable = {
        0, 0, 0, 16, 16, 16, 16
    };
    
    private static final byte[][] shadeTable = new byte[7][16];
    
    public static int entityCount;
    public static byte[] entityTypes;
    
    private static short[] entityX;

    private static short[] entityY;

    private static short[] entityStates;
    
    private static int entityCapacity;

    private static short[] animX;

    private static short[] animY;

    private static short[] animFrame;

    private static short[] animSpeed;

    private static boolean[] animActive;
    
    private static short[] entityTimers;

    private static byte[] enemyStates;

    private static byte[] enemyTimers;

    private static byte[] enemyCooldowns;
    
    private static byte[] enemyFlashTimers;

    private static short[] enemyScores;

    public static short[] bonusTimers = new short[8];

    private static short[] effectX = new short[65];
    
    private static int effectCount;
    
    private static int cellCols;
    
    // Max column index
    private static int cellColsMax;

    private static int cellRows;
    
    // Max row index
    private static int cellRowsMax;

    private static short[] cellTypes;
    
    private static short[] activeIndices;

    public static int playerX;
    
    public static int playerY;
    
    private static int cameraTarget;
    
    private static int startX;
    
    private static int startY;
    
    private static int cellIndex;

    public static boolean facingLeft;
    
    private static int comboState;

    private static int grabbedEnemy = -1;
    
    private static int canHit;
    
    private static int hitCount;
    
    private static int scrollY;

    public static boolean dead;
    
    public static int stepCounter;
    
    public static int frameIndex;
    
    public static int distanceTotal;
    
    public static int coinCount;

    public static int bestScore;
    
    public static int checkpointCount;

    private static int extraLives;
    
    private static int actionTimer;

    private static short[] cooldownTimers = new short[5];
    
    private static int actionLevel;
    
    private static int comboCount;
    
    public static boolean gameOver;
    
    public static boolean cheatTriggered;
    
    public static boolean boosting;

    // Current level (stored as four times the chosen start index)
    public static int level;

    public static int menuSelection = -1;

    public static boolean hintShown;

    public static int difficulty;

    public static int drawTick;

    private static int animBase;
    
    public static boolean loaded;

    public static int frameDelayMs;
    
    public static Graphics offscreenGraphics;

    public static int cameraOffset;
    
    public static int hoverIndex = -1;

    public static int activeMenuItem;
    
    private static int lastPlayerY;

    public static int itemTotal;
    public static int cursor;
    public static boolean scrolling;

    public static int soundMode = 1;

    // Menu actions
    public static final int[] keyMapA = {112, 0, 116, 115, 118, 114, 1001}; 
    public static final int[] animCodes = {9, 10, 11, 12, 13, 14, 15, 6, 8, 17, 1, 1};
    public static final int[] hudCodes = {8, 39, 8, 35, 1, 1};
    public static final int[] iconCodes = {36, 8, 8, 35, 1, 1};
    
    public static long lastDrainTime;
    public static int lineCount;

    private static int prevCol;
    private static final int[] rowLineIndex = new int[10];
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
    public static int offsetX;
    public static int offsetY;
    public static int coins;
    public static int fadeInStep = 0;
    public static int fadeOutStep = 10;
    public static int clipOffsetX = -16;
    public static int ammo = -32;
    public static int clipFlag = 0;
    
    private static int frameCounter;
    private static int gridRows;
    
    private static int cellCount;
    
    private static int cellWidth;
    
    private static int cellHeight;
    
    private static int gridX;
    private static int gridY;

    public static final byte[] saveBuffer = new byte[120];
    
    // Number of bytes used in saveBuffer
    public static byte saveFlag;
    
    private static int gridCursorUnused;
    
    public static final int gridCols = Math.min(18, 10);
    
    public static final int gridRowsMinusOne = gridCols - 1;
    
    private static final int gridOffset = 320 - gridCols * 15 >> 1;
    
    // Currently selected index
    public static int gridSelection = -1;
    
    public static final byte[][] gridCells = new byte[gridCols][30];
    public static final byte[] gridCellSizes = new byte[gridCols];

    public static final int[] gridCellOffsets = new int[gridCols];
    
    private static int entryCursor;

    public static final int[] keyCodes = {18, 22, 25, 4, 16, 17, 0, 1}; 
    
    public static boolean soundEnabled = true;

    public static boolean ledOn = true;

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
                    loadFrame(0);
                    loadFrame(1);
                    break;
                case 7:
                    buildLineStarts();
                    break;
                case 8:
                    loadHighScores();
                    break;
                case 9:
                    fireHeld = recordExists("ali_save");
                    break;
                case 10:
                    DataInputStream input = readRecord("ali_opt");
                    soundEnabled = input.readBoolean();
                    ledOn = input.readBoolean();
                    soundMode = input.readByte();
                    break;
                case 11:
                    loadMusic();
                    break;
            }
        } catch (Exception e) {
        }
    }
    
    private static void updateState() {
        activeMenuItem = -1;
        if (errorCode != currentState) {
            switch (errorCode) {
                case 112:
                    stopAllMusic();
                    fireHeld = false;
                    loaded = true;
                    if (isSpecialMode()) {
                        frameDelayMs = (level == 5) ? 51 : 60;
                    } else {
                        frameDelayMs = 1000;
                    }
                    hintShown = true;
                    dead = false;
                    frameIndex = 0;
                    hoverIndex = -1;
                    cameraOffset = 229;
                    boosting = false;
                    stepCounter = 6;
                    needsRedraw = true;
                    break;
                case 113:
                    loadMenuImage();
                    boolean flag = (hintShown || fireHeld) ? true : false;
                    if (flag) {
                        cursor = 0;
                    } else {
                        activeMenuItem = 0;
                        cursor = 1;
                    }
                    if (needsRedraw && soundEnabled) {
                        needsRedraw = false;
                        playEffect(0);
                    }
                    break;
                case 114:
                    setMenuItems(animCodes);
                    break;
                case 115:
                    setMenuItems(keyCodes);
                    scrolling = false;
                    break;
                case 116:
                    drawNameList();
                    break;
                case 117:
                    setupGrid();
                    break;
                case 118:
                    drawDialog(5, 8, 17, 20, 229);
                    int i = 0;
                    while (i < 20) {
                        drawListRow(i);
                        i++;
                    }
                    cursor = 0;
                    itemTotal = Math.max(0, lineCount - 20);
                    scrolling = false;
                    break;
                case 119:
                    hintShown = false;
                    setMenuItems(iconCodes);
                    break;
                case 120:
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
                    offsetX = spriteWidths[7] / 2;
                    offsetY = spriteHeights[7];
                    setMenuItems(hudCodes);
                    drawRange(offscreenGraphics, 0, 39, 115, 219, 2);
                    drawRange(offscreenGraphics, 0, 40, 8, 295, 8);
                    int index = 464;
                    if ((level - 1) != 5 && (level - 1) != 7) {
                        drawSprites(offscreenGraphics, 458, 123 + slotX0, 51 + slotY0);
                        drawGlyph(offscreenGraphics, 1, 14, 147, 53);
                        drawSprites(offscreenGraphics, 459, 123 + slotX1, 97 + slotY1);
                        drawGlyph(offscreenGraphics, 1, 14, 147, 99);
                        drawSprites(offscreenGraphics, 460, 123 + slotX2, 143 + slotY2);
                        drawGlyph(offscreenGraphics, 1, 14, 147, 145);
                        drawSprites(offscreenGraphics, 461, 8 + slotX3, 51 + slotY3);
                        drawGlyph(offscreenGraphics, 1, 14, 32, 53);
                        index = 462;
                        drawSprites(offscreenGraphics, 325, 8 + slotX6, 189 + slotY6);
                        drawGlyph(offscreenGraphics, 1, 14, 32, 191);
                    }
                    drawSprites(offscreenGraphics, index, 8 + slotX4, 97 + slotY4);
                    drawGlyph(offscreenGraphics, 1, 14, 32, 99);
                    drawSprites(offscreenGraphics, 463, 8 + slotX5, 143 + slotY5);
                    drawGlyph(offscreenGraphics, 1, 14, 32, 145);
                    lastDrainTime = System.currentTimeMillis();
                    coins = 0;
                    coinCount = bestScore;
                    break;
                case 121:
                    int animIndex = getAnimValue(188, level);
                    bannerImage = loadImage(new StringBuffer().append("/l").append(animIndex).toString());
                    backgroundImage2 = loadImage("/level");
                    break;
            }
            heldKeys = 0;
            currentState = errorCode;
            frameDelay = 0;
        }
        errorCode = 0;
    }
    
    private static void handleCommand() {
        switch (pendingCommand) {
            case 1001:
                if (hintShown) {
                    saveState(false);
                }
                App.quit();
                return;
            case 1003:
                loadLevel();
                errorCode = 112;
                return;
            case 1004:
                gridCellSizes[gridRowsMinusOne] = saveFlag;
                System.arraycopy(saveBuffer, 0, gridCells[gridRowsMinusOne], 0, saveFlag);
                gridCellOffsets[gridRowsMinusOne] = (short) distanceTotal;
                gridSelection = gridRowsMinusOne;
                while (gridSelection > 0 && gridCellOffsets[gridSelection] > gridCellOffsets[gridSelection - 1]) {
                    byte[] cells = gridCells[gridSelection];
                    int offset = gridCellOffsets[gridSelection];
                    byte size = gridCellSizes[gridSelection];
                    gridCells[gridSelection] = gridCells[gridSelection - 1];
                    gridCellOffsets[gridSelection] = gridCellOffsets[gridSelection - 1];
                    gridCellSizes[gridSelection] = gridCellSizes[gridSelection - 1];
                    gridSelection--;
                    gridCells[gridSelection] = cells;
                    gridCellOffsets[gridSelection] = offset;
                    gridCellSizes[gridSelection] = size;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                try {
                    output.write(gridCellSizes);
                    int i = 0;
                    while (i < gridCols) {
                        output.write(gridCells[i]);
                        output.writeInt(gridCellOffsets[i]);
                        i++;
                    }
                    saveRecord("ali_hof", bytes);
                } catch (Exception e) {
                }
                errorCode = 116;
                return;
            case 1005:
                saveOptions();
                errorCode = 113;
                return;
            case 1006:
                deleteRecord("ali_save");
                hintShown = false;
                if (checkpointCount > 0) {
                    playEffect(5);
                } else {
                    playEffect(7);
                }
                errorCode = (!cheatTriggered && distanceTotal > gridCellOffsets[gridRowsMinusOne]) ? 117 : 116;
                return;
            case 1007:
                loadState();
                errorCode = 112;
                return;
        }
    }
    
    private static void saveOptions() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeBoolean(soundEnabled);
            output.writeBoolean(ledOn);
            output.write(soundMode);
            saveRecord("ali_opt", bytes);
        } catch (Exception e) {
        }
    }
    
    private static void handleKey3(int key, int soft) {
        if (currentState == 112) {
            handleKey(key, soft);
            return;
        }
        if (key == -6) {
            soft = 8;
        }
        if (key == -7) {
            soft = 22;
        }
        if (soft == 16) {
            soft = 1;
        }
        switch (currentState) {
            case 113:
                if (handleMenuKey2(soft)) {
                    if (cursor == 1) {
                        startLevel(0);
                    } else {
                        errorCode = (cursor == 0 && !hintShown) ? 1007 : keyMapA[cursor];
                    }
                    if (cursor == 0) {
                        stopAllMusic();
                        return;
                    }
                }
                break;
            case 114:
            case 116:
            case 118:
                if (soft == 22) {
                    errorCode = 113;
                    return;
                }
                break;
            case 115:
                if (soft == 22 && scrolling) {
                    errorCode = 1005;
                    return;
                }
                if (handleMenuKey(soft)) {
                    scrolling = true;
                    switch (cursor) {
                        case 0:
                            soundMode++;
                            if (soundMode >= 3) {
                                soundMode = 0;
                            }
                            break;
                        case 1:
                            toggleSound();
                            break;
                        case 2:
                            ledOn = !ledOn;
                            break;
                    }
                    return;
                }
                break;
            case 117:
                handleKey2(key, soft);
                return;
            case 119:
                if (soft == 22) {
                    errorCode = 1006;
                    return;
                }
                break;
            case 120:
                if (soft == 22) {
                    for (int i = 0; i < 8; i++) {
                        bonusTimers[i] = 0;
                    }
                    coins = 0;
                    coinCount = distanceTotal;
                    System.gc();
                    errorCode = 121;
                    heldKeys = 0;
                    return;
                }
                break;
            case 121:
                if (soft == 22 && clipOffsetX > 155) {
                    fadeInStep = 0;
                    fadeOutStep  = 10;
                    clipOffsetX = -16;
                    ammo = -32;
                    clipFlag = 0;
                    errorCode = 1003;
                }
                break;
        }
    }
    
    private static void render(Graphics graphics) {
        backBuffer = graphics;
        DirectUtils.getDirectGraphics(backBuffer);
        switch (currentState) {
            case 112:
                if (isSpecialMode()) {
                    tick();
                    renderSpecialMode();
                    return;
                }
                updateWorld();
                renderWorld();
                return;
            case 113:
                drawMenuOverlay();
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
                drawMenuItemState(2, ledOn);
                drawMenuItemMark(0, soundMode, 19);
                return;
            case 117:
                drawGridCursor();
                return;
            case 118:
                drawScrollingList();
                return;
            case 120:
                drawBackground();
                updateStatus();
                return;
            case 121:
                drawTransition();
                return;
        }
    }
    
    private static void loadAnimData() {
        int row = 1;
        while (row < 7) {
            int start = frameStartA[row];
            int end = frameStartB[row];
            int reversed = 0;
            int base = start;
            final int span = Math.abs(end - start);
            if (start > end) {
                reversed = 1;
                base = end;
            }
            int step = 0;
            while (step < 16) {
                shadeTable[row][(reversed != 0) ? (step ^ 0xF) : step] = (byte)(base + (span * step >> 4));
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
            animBase = animOffsets[170];
        } catch (Exception e) {
        }
    }

    private static void startLevel(int value) {
        level = value * 4;
        distanceTotal = 0;
        gameOver = false;
        cheatTriggered = false;
        difficulty = soundMode;
        errorCode = 1003;
    }

    private static void loadLevel() {
        throttleFrame(0);
        if (level == 0) {
            cooldownTimers[0] = 1;
            cooldownTimers[1] = 0;
            cooldownTimers[2] = 0;
            cooldownTimers[3] = 0;
            cooldownTimers[4] = 0;
            cooldownFlags[0] = true;
            cooldownFlags[1] = false;
            cooldownFlags[2] = false;
            cooldownFlags[3] = false;
            cooldownFlags[4] = false;
            actionLevel = 0;
            checkpointCount = 100;
            extraLives = 3;
        } else {
            if (isSpecialMode()) {
                cooldownTimers[2] = initialCooldowns[2];
                cooldownTimers[3] = 0;
                cooldownTimers[4] = 0;
                cooldownFlags[2] = true;
                cooldownFlags[3] = false;
                cooldownFlags[4] = false;
                actionLevel = 2;
            } else
            if (level == 13) {
                cooldownTimers[2] = 0;
                cooldownFlags[2] = false;
            }
        }
        if (level == 6 || level == 8) {
            cooldownTimers[2] = 0;
            refreshState();
        }
        tileData = null;
        tileFlags = null;
        System.gc();
        int levelIndex = 0;
        DataInputStream input = openResource(new StringBuffer().append("/").append(level).toString());
        try {
            levelIndex = input.read();
        } catch (Exception e) {
        }
        System.gc();
        loadLevelGraphics(levelIndex);
        try {
            DataInputStream input2 = openResource(new StringBuffer().append("/").append(level).toString());
            input2.read();
            System.gc();
            mapWidth = input2.readShort();
            mapStride = mapWidth << 1;
            mapHeight = input2.readShort();
            final int count = mapWidth * mapHeight;
            tileData = new short[count + mapWidth + 1];
            for (int tile = 0; tile < count; ++tile) {
                tileData[tile] = (short)input2.readUnsignedByte();
            }
            boundaryX = mapWidth << 4;
            maxCameraX2 = boundaryX - 16 - 1;
            bottomBound = mapHeight << 4;
            if (isSpecialMode()) {
                maxViewX = 99999999;
                maxCameraX = bottomBound - 320 - 1;
            } else {
                maxViewX = boundaryX - 240 - 1;
                maxCameraX = bottomBound - 320 - 1;
            }
            setPlayerX(lastPlayerX = input2.readShort());
            setPlayerY(input2.readShort());
            cameraTarget = playerY + 24;
            hitCount = 0;
            scrollY = 0;
            facingLeft = playerX << 1 > boundaryX;
            comboState = (isSpecialMode() ? 2 : ((tileTypes[tileData[cellIndex]] == 0) ? 4 : 0));
            canHit = 0;
            cameraX = playerX - 120;
            actionTimer = -1;
            comboCount = 0;
            grabbedEnemy = -1;
            actionDone = false;
            attackFrame = 0;
            if (cooldownTimers[4] != 0) {
                cooldownTimers[4] = 0;
                actionLevel = 0;
            }
            bossActive = false;
            startX = playerX;
            startY = playerY;
            bestScore = distanceTotal;
            startIndex = cameraX;
            endIndex = cameraY;
            entityCount = input2.readUnsignedByte();
            entityTypes = readBytes(input2, entityCount);
            entityX = readShiftedShorts(input2, entityCount, 3);
            entityY = readShorts(input2, entityCount);
            // Entities are only kept when their mask has the difficulty bit set
            final int bit = 1 << difficulty;
            heldItems = 0;
            for (int i = 0; i < entityCount; ++i) {
                if ((input2.readUnsignedByte() & bit) == 0x0) {
                    entityTypes[i] = 0;
                } else {
                    switch (entityTypes[i]) {
                        case 33:
                        case 34:
                            entityX[i] = 272;
                            break;
                        case 14:
                            ++heldItems;
                            break;
                    }
                }
            }
            entityStates = new short[entityCount];
            System.arraycopy(entityX, 0, entityStates, 0, entityX.length);
            entityCapacity = input2.readUnsignedByte();
            animX = readShiftedShorts(input2, entityCapacity, 3);
            animY = readShiftedShorts(input2, entityCapacity, 3);
            animFrame = readShiftedShorts(input2, entityCapacity, 3);
            animSpeed = readShiftedShorts(input2, entityCapacity, 3);
            enemyScores = readShorts(input2, entityCapacity);
            animActive = new boolean[entityCapacity];
            enemyStates = new byte[entityCapacity];
            enemyTimers = new byte[entityCapacity];
            enemyStates = new byte[entityCapacity];
            entityTimers = new short[entityCapacity];
            enemyCooldowns = new byte[entityCapacity];
            enemyFlashTimers = new byte[entityCapacity];
            for (int j = 0; j < entityCapacity; ++j) {
                final int num = entityTypes[j] - 50;
                if (num >= 0) {
                    entityTimers[j] = (short)getAnimValue(178, num);
                    animActive[j] = (random(1) == 0);
                }
                switch (entityTypes[j]) {
                    case 79:
                    case 76:
                    case 75:
                        animActive[j] = false;
                        break;
                    case 74:
                    case 73:
                        initEntity(j);
                        break;
                    case 72:
                        enemyCooldowns[j] = (byte)getAnimValue(175, num);
                        break;
                    case 63:
                        animActive[j] = true;
                        break;
                    case 62:
                        animActive[j] = true;
                        entityTimers[j] *= difficulty + 1;
                        attackStarted = false;
                        bossActive = (level == 0);
                        break;
                }
            }
            cellCols = input2.readShort();
            cellColsMax = cellCols - 1;
            cellRows = input2.readShort();
            cellRowsMax = cellRows - 1;
            cellTypes = readShorts(input2, cellCols * cellRows + 1);
            activeIndices = readShiftedShorts(input2, input2.readShort(), 0);
            pathLength = input2.read();
            enemyX = readShorts(input2, pathLength);
            enemyY = readShorts(input2, pathLength);
            enemyFrames = readShorts(input2, pathLength);
            pathIndex = 0;
            pathStartX = 0;
            pathEndX = 0;
            pathStep = 0;
            pathSteps = 0;
            pathFinished = false;
            attackStarted = false;
            System.gc();
            tileFlags = new byte[count];
            // Low bits: run length of non-solid tiles along each row
            int index = 0;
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
                    tileFlags[pos++] |= (byte)flags;
                }
                tileFlags[pos] |= ((tileTypes[tileData[pos]] >= 3) ? -32 : 64);
                ++pos;
            }
            effectCount = 0;
            loaded = true;
        }
        catch (Exception ex2) {}
        if (pendingCommand != 1007) {
            saveState(true);
            throttleFrame(1500);
        }
    }
}
