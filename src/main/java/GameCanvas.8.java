import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The GameCanvas class is the game controller.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /** The canvas instance. */
    public static GameCanvas instance;
    private static long frameTime;
    public static Image currentImage;
    public static Image bannerImage;
    public static Image backgroundImage2;

    /** Set when the player thread should stop. */
    public static boolean shutdownRequested = false;
    private static final int[] codes = { 31, 1, 0 };
    private static final byte[] glyphEmptyWidth = new byte[2];
    public static short[] chunkOffsets;
    public static byte[] chunkData2;
    public static short[] rangeOffsets;
    public static byte[] packedBytes;
    public static byte[] tileMap;
    public static short[] animSizes;
    public static int errorCode;

    /** Flags of the keys held by the player. */
    public static int heldKeys;

    /** The graphics object on which the frame buffer is drawn. */
    public static Graphics backBuffer;
    public static final byte[] dirDeltas = { 1, -1, 2, 2 };
    public static final byte[] animDelays = { 21, 15, 20, 20 };
    private static byte[] tileTypes;
    private static final byte[] frameStartA = { 0, 8, 0, 0, 12, 12, 28 };
    private static final byte[] frameStartB = { 0, 8, 0, 0, 12, -4, 12 };
    private static byte[] cursorTable = { 0, 0, 0, 16, 16, 16, 16 };
    private static short[] animFrame;

    /** Bonus counters that are drained into the coin total on the status panel. */
    public static short[] bonusTimers = new short[8];
    private static short[] effectFrames = new short[65];
    private static short[] effectParams = new short[65];
    public static int stepCounter;
    public static int distanceTotal;
    public static int coinCount;
    public static int bestScore;
    public static int checkpointCount;
    public static int level;
    public static int menuSelection = -1;
    public static int frame_cnt;
    public static Image backgroundImage;
    public static Graphics offscreenGraphics;
    private static int itemHeight;
    private static int activeTrack;

    /** Scrolling menu variables. */
    public static int activeMenuItem;
    public static int itemTotal;
    public static int cursor;
    public static boolean scrolling;
    public static Image menuImage;
    public static final int[] menuCodes = { 1, 2, 3, 4, 5, 6, 7, 8, 16, 8, 1, 2 };
    public static long lastDrainTime;

    /** Scrolling list variables. */
    private static short[] lineStarts;
    public static int lineCount;
    private static int rowLineCount;
    private static final int[] rowLineIndex = new int[10];
    private static final int[] rowOffsetX = new int[10];
    public static int offsetX;
    public static int offsetY;
    public static int coins;

    /** Transition variables. */
    public static int fadeInStep = 0;
    public static int fadeOutStep = 10;
    private static int deaths = 0;
    public static int clipOffsetX = -16;
    public static int ammo = -32;
    public static int clipFlag = 0;

    /** Name entry grid variables. */
    private static int gridWidth;
    private static int gridRows;
    private static int cellCount;
    private static int cellWidth;
    private static int cellHeight;
    private static int gridX;
    private static int gridY;
    public static final byte[] saveBuffer = new byte[120];
    public static byte saveFlag;
    private static int gridCursor;
    public static final int gridCols = Math.min(18, 10);
    private static final int gridOffset = 320 - (gridCols * 15) >> 1;
    public static int gridSelection = -1;
    public static final byte[][] gridCells = new byte[gridCols][30];
    public static final byte[] gridCellSizes = new byte[gridCols];
    public static final int[] gridCellOffsets = new int[gridCols];
    private static int cursor2;
    private static int lastAction;
    private static long actionUntil;

    /** Sound and vibration settings. */
    public static boolean soundEnabled = true;
    public static boolean ledOn = true;
    private static final short[] itemPrices = { 0, 0, 100, 0, 0, 0, 500, 1000, 250, 0, 0 };
    private static final boolean[] unlockFlags = { true, false, false, false, false, true, true, true, false, false, false };

    /** Sound variables. */
    private static final Player[] playerSlots = new Player[11];
    private static int pendingSound = -1;
    private static long deadlineTicks;

    /** Updates the status panel. */
    private static void updateStatus() {
        if (System.currentTimeMillis() > lastDrainTime + 1000L) {
            if (!GameCanvas.allSlotsEmpty()) {
                if (GameCanvas.bonusTimers[0] > 0) {
                    GameCanvas.bonusTimers[0] -= 3;
                    GameCanvas.coins += 3 / 1;
                } else {
                    GameCanvas.bonusTimers[0] = 0;
                }

                if (GameCanvas.bonusTimers[1] > 0) {
                    GameCanvas.bonusTimers[1] -= 3;
                    GameCanvas.coins += 3 / 1;
                } else {
                    GameCanvas.bonusTimers[1] = 0;
                }

                if (GameCanvas.bonusTimers[2] > 0) {
                    GameCanvas.bonusTimers[2] -= 3;
                    GameCanvas.coins += 3 / 1;
                } else {
                    GameCanvas.bonusTimers[2] = 0;
                }

                if (GameCanvas.bonusTimers[3] > 0) {
                    GameCanvas.bonusTimers[3] -= 3;
                    GameCanvas.coins += 3 / 1;
                } else {
                    GameCanvas.bonusTimers[3] = 0;
                }

                if (GameCanvas.bonusTimers[4] > 0) {
                    GameCanvas.bonusTimers[4] -= 3;
                    GameCanvas.coins += 3 / 1;
                } else {
                    GameCanvas.bonusTimers[4] = 0;
                }

                if (GameCanvas.bonusTimers[5] > 0) {
                    GameCanvas.bonusTimers[5] -= 3;
                    GameCanvas.coins += 3 / 1;
                } else {
                    GameCanvas.bonusTimers[5] = 0;
                }

                if (GameCanvas.bonusTimers[6] > 0) {
                    GameCanvas.bonusTimers[6] -= 3;
                    GameCanvas.coins += 3 / 1;
                } else {
                    GameCanvas.bonusTimers[6] = 0;
                }

                if (GameCanvas.bonusTimers[7] > 0) {
                    GameCanvas.bonusTimers[7] -= 3;
                    GameCanvas.coins += 3 / 1;
                } else {
                    GameCanvas.bonusTimers[7] = 0;
                }

                if (GameCanvas.allSlotsEmpty()) GameCanvas.coins = GameCanvas.distanceTotal - GameCanvas.bestScore;
            } else if (GameCanvas.coins > 0) {
                GameCanvas.coins -= 30 / 1;
                GameCanvas.coinCount += 30 / 1;
                if (GameCanvas.coins < 0) {
                    GameCanvas.coinCount = GameCanvas.distanceTotal;
                    GameCanvas.coins = 0;
                    System.gc();
                }
            }
        }

        /** Some levels do not display all bonus counters. */
        if (GameCanvas.level - 1 != 5 && GameCanvas.level - 1 != 7) {
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusTimers[0], 160, 53, 0);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusTimers[1], 160, 99, 0);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusTimers[2], 160, 145, 0);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusTimers[3], 45, 53, 0);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusTimers[6], 45, 191, 0);
        }

        GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusTimers[4], 45, 99, 0);
        GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.bonusTimers[5], 45, 145, 0);

        if (GameCanvas.menuSelection == 0 && GameCanvas.level > 2) {
            short num = GameCanvas.bonusTimers[7];
            GameCanvas.drawGlyph(GameCanvas.offscreenGraphics, 1, 14, 147, 191);
            GameCanvas.drawNumber(GameCanvas.backBuffer, 1, num, 160, 191, 0);
            GameCanvas.drawSprites(GameCanvas.backBuffer, 413, 123 + GameCanvas.offsetX, 189 + GameCanvas.offsetY);
        }

        GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.coins, 123, 219, 0);

        int x = GameCanvas.measureRange(0, 40) + 10;
        GameCanvas.drawNumber(GameCanvas.backBuffer, 1, GameCanvas.coinCount, x, 295, 8);
    }

    /** Draws the striped fade transition, then slides in the banner and the level number. */
    private static void drawTransition() {
        GameCanvas.deaths++;
        GameCanvas.backBuffer.setClip(0, 0, 240, 320);
        short num;
        int c1;

        if (GameCanvas.fadeInStep > 10) {
            if (GameCanvas.fadeOutStep > 0) {
                GameCanvas.backBuffer.drawImage(GameCanvas.bannerImage, 120 - (GameCanvas.bannerImage.getWidth() / 2), 160 - (GameCanvas.bannerImage.getHeight() / 2), 20);

                for (int i = 32; i >= 0; i--) {
                    int j = 10 * i - (GameCanvas.fadeOutStep / 2);
                    int h = GameCanvas.fadeOutStep + (GameCanvas.fadeOutStep / 2);
                    GameCanvas.backBuffer.setColor(0);
                    GameCanvas.backBuffer.fillRect(0, j, 240, h);
                }

                try {
                    Thread.sleep(20L);
                } catch (java.lang.InterruptedException ex) {
                }

                GameCanvas.fadeOutStep--;
                return;
            }

            if (GameCanvas.clipOffsetX < 272) {
                GameCanvas.clipOffsetX += 4;
                GameCanvas.backBuffer.setColor(0);
                GameCanvas.backBuffer.fillRect(0, 0, 240, 320);
                GameCanvas.backBuffer.drawImage(GameCanvas.bannerImage, 120 - (GameCanvas.bannerImage.getWidth() / 2), 160 - (GameCanvas.bannerImage.getHeight() / 2), 20);

                c1 = GameCanvas.level == 13 ? 98
                        : GameCanvas.level == 3 ? 78
                        : GameCanvas.level == 4 ? 51
                        : GameCanvas.level == 5 ? 40
                        : GameCanvas.level == 7 ? 41
                        : GameCanvas.level > 5 && GameCanvas.level < 7 ? 119
                        : GameCanvas.menuSelection == 1 ? 5
                        : GameCanvas.menuSelection == 2 ? (GameCanvas.level < 12 ? 87 : 129) : 2;
                int ax = GameCanvas.deaths / 3 % GameCanvas.animSizes[c1];
                c1 = GameCanvas.getAnimValue(c1, ax);
                GameCanvas.drawSpritesFlipped(GameCanvas.backBuffer, c1, GameCanvas.clipOffsetX, 312, false);
            } else {
                GameCanvas.drawSprites(GameCanvas.backBuffer, 467, 234, 320);
            }

            if (GameCanvas.clipOffsetX < 155) {
                GameCanvas.ammo += 4;
            } else {
                // Level number digits: the first digit, then the second one for two-digit levels.
                num = GameCanvas.animSizes[157];
                int i = 157 + (GameCanvas.level < 10 ? GameCanvas.level : GameCanvas.level / 10);
                int arrIndex = GameCanvas.clipFlag < num * 3 - 3 ? GameCanvas.deaths / 3 % GameCanvas.animSizes[i] : num - 1;
                arrIndex = GameCanvas.getAnimValue(i, arrIndex);

                if (GameCanvas.clipFlag < num * 3 - 3) {
                    GameCanvas.clipFlag += 4;
                }

                GameCanvas.drawSprites(GameCanvas.backBuffer, arrIndex, 139, 288);

                if (GameCanvas.level >= 10) {
                    int i2 = 157 + GameCanvas.level % 10;
                    arrIndex = GameCanvas.clipFlag < num * 3 - 3 ? GameCanvas.deaths / 3 % GameCanvas.animSizes[i2] : num - 1;
                    arrIndex = GameCanvas.getAnimValue(i2, arrIndex);
                    GameCanvas.drawSprites(GameCanvas.backBuffer, arrIndex, 159, 288);
                }
            }

            GameCanvas.backBuffer.setClip(0, 0, 240, 320);
            GameCanvas.backBuffer.drawImage(GameCanvas.backgroundImage2, GameCanvas.ammo, 288, 10);
            return;
        }
        for (int i = 0; i <= 32; i++) {
            int j = 10 * i - (GameCanvas.fadeInStep / 2);
            int h = GameCanvas.fadeInStep + (GameCanvas.fadeInStep / 2);
            GameCanvas.backBuffer.setColor(0);
            GameCanvas.backBuffer.fillRect(0, j, 240, h);
        }

        try {
            Thread.sleep(20L);
        } catch (java.lang.InterruptedException ex) {
        }

        GameCanvas.fadeInStep++;
    }

    /** Builds the list of line start offsets. */
    private static void buildLineStarts() {
        for (int i = 0; i < GameCanvas.animSizes[167]; i++) {
            int j = 0, c1 = GameCanvas.getAnimValue(167, i);

            for (int ax = GameCanvas.rangeOffsets[c1 + 1], cx = GameCanvas.rangeOffsets[c1]; cx < ax; cx++) {
                j = Math.min(j, (int) GameCanvas.packedBytes[cx]);
            }

            GameCanvas.rowOffsetX[i] = -j;
        }

        int[] starts = new int[100];
        starts[0] = 0;
        int w = 0;
        int wb = 0;
        int nb = -1;
        int i = starts[0] = GameCanvas.chunkOffsets[27];
        int j = GameCanvas.chunkOffsets[28];
        byte c;

        while (i < j) {
            switch (c = GameCanvas.chunkData2[i]) {
            case -1:
                nb = i;
                wb = w += GameCanvas.glyphAdvance(0, (int) c);
                break;

            case -5:
                // Marks a row with a sprite, then starts a new line like -2.
                GameCanvas.rowLineIndex[GameCanvas.rowLineCount++] = GameCanvas.lineCount + 1;
            case -2:
                starts[++GameCanvas.lineCount] = i + 1;
                nb = -1;
                w = 0;
                wb = 0;
                break;

            default:
                if ((w += GameCanvas.glyphAdvance(0, (int) c)) > 219 && nb >= 0) {
                    starts[++GameCanvas.lineCount] = nb + 1;
                    nb = -1;
                    w -= wb;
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
    private static void drawListRow(int line) {
        int y = 30 + line % 20 * 13;
        GameCanvas.offscreenGraphics.setColor(4931072);
        GameCanvas.offscreenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.offscreenGraphics.fillRect(6, y, 223, 13);

        if (line < GameCanvas.lineCount) {
            GameCanvas.drawBytes(GameCanvas.offscreenGraphics, 0, GameCanvas.chunkData2, GameCanvas.lineStarts[line], GameCanvas.lineStarts[line + 1] - 1, 8, y + 0, 0);
        }
    }

    /** Draws a scrolling list of rows. */
    private static void drawScrollingList() {
        GameCanvas.delayFrame(GameCanvas.scrolling ? 200 : 0);

        if (!GameCanvas.scrolling) {
            if ((GameCanvas.heldKeys & 0x10002) != 0 && GameCanvas.cursor > 0) {
                --GameCanvas.cursor;
                GameCanvas.drawListRow(GameCanvas.cursor);
                GameCanvas.scrolling = true;
            } else if ((GameCanvas.heldKeys & 64) != 0 && GameCanvas.cursor < GameCanvas.itemTotal) {
                GameCanvas.drawListRow(GameCanvas.cursor + 20);
                ++GameCanvas.cursor;
                GameCanvas.scrolling = true;
            }
        } else {
            GameCanvas.scrolling = false;
        }

        int offset = 260 - GameCanvas.cursor % 20 * 13;
        int y = 30 + offset;

        GameCanvas.backBuffer.setClip(0, 0, 240, y);
        GameCanvas.backBuffer.drawImage(GameCanvas.backgroundImage, 0, -260 + offset, 20);

        GameCanvas.backBuffer.setClip(0, y, 240, 320);
        GameCanvas.backBuffer.drawImage(GameCanvas.backgroundImage, 0, offset, 20);

        for (int i = 0; i < GameCanvas.rowLineCount; i++) {
            GameCanvas.drawSprites(GameCanvas.backBuffer, GameCanvas.getAnimValue(167, i), 8 + GameCanvas.rowOffsetX[i], 30 + (GameCanvas.rowLineIndex[i] - GameCanvas.cursor) * 13);
        }

        GameCanvas.backBuffer.setClip(0, 0, 240, 30);
        GameCanvas.backBuffer.drawImage(GameCanvas.backgroundImage, 0, 0, 20);

        GameCanvas.backBuffer.setClip(0, 290, 240, 320);
        GameCanvas.backBuffer.drawImage(GameCanvas.backgroundImage, 0, 0, 20);

        GameCanvas.backBuffer.setClip(0, 0, 6, 320);
        GameCanvas.backBuffer.drawImage(GameCanvas.backgroundImage, 0, 0, 20);

        GameCanvas.backBuffer.setClip(231, 0, 240, 320);
        GameCanvas.backBuffer.drawImage(GameCanvas.backgroundImage, 0, 0, 20);

        // Draws the scrollbar.
        GameCanvas.backBuffer.setClip(0, 0, 240, 320);
        GameCanvas.backBuffer.setColor(0x00FFFFA4);
        GameCanvas.backBuffer.fillRect(235, 30, 5, 260);
        GameCanvas.backBuffer.setColor(0x00EE6600);
        GameCanvas.backBuffer.fillRect(235, 30 + (GameCanvas.cursor * 234) / GameCanvas.itemTotal, 5, 26);

        if (!(0 == GameCanvas.cursor)) GameCanvas.drawSprites(GameCanvas.backBuffer, 465, 240, 30);

        if (GameCanvas.cursor < GameCanvas.itemTotal) GameCanvas.drawSprites(GameCanvas.backBuffer, 466, 240, 290);
    }

    /** Sets up the dialog grid. */
    private static void setupGrid() {
        // Extract the geometry.
        short ax = GameCanvas.chunkOffsets[29];
        GameCanvas.gridWidth = GameCanvas.chunkData2[ax];
        ax++;
        GameCanvas.gridRows = GameCanvas.chunkData2[ax];
        GameCanvas.cellCount = GameCanvas.rangeLength(30);
        GameCanvas.cellWidth = 224 / GameCanvas.gridWidth;
        GameCanvas.cellHeight = 257 / (GameCanvas.gridRows + 1);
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
        short ax2 = GameCanvas.chunkOffsets[30];

        for (int i = 0; i < GameCanvas.cellCount; i++) {
            int col = i / GameCanvas.gridWidth;
            int row = i % GameCanvas.gridWidth;
            int x = GameCanvas.gridX + row * GameCanvas.cellWidth;
            int y = GameCanvas.gridY + col * GameCanvas.cellHeight + 1;
            GameCanvas.drawBytes(GameCanvas.offscreenGraphics, 0, GameCanvas.chunkData2, ax2 + i, ax2 + i + 1, x, y, 1);
        }

        GameCanvas.gridCursor = 0;
    }

    /** Loads high scores. */
    private static void loadHighScores() {
        try {
            DataInputStream dis = GameCanvas.readRecord("ali_hof");
            dis.read(GameCanvas.gridCellSizes);

            for (int i = 0; i < GameCanvas.gridCols; i++) {
                dis.read(GameCanvas.gridCells[i]);
                GameCanvas.gridCellOffsets[i] = dis.readInt();
            }
        } catch (Exception ex) {
            for (int i = 0; i < GameCanvas.gridCols; i++) {
                GameCanvas.gridCellSizes[i] = GameCanvas.copyRecord(32, GameCanvas.gridCells[i]);
                GameCanvas.gridCellOffsets[i] = 0;
            }
        }
    }

    /** Draws a list of names. */
    private static void drawNameList() {
        GameCanvas.drawDialog(3, 8, 17, 20, 234);

        if (GameCanvas.gridSelection >= 0) {
            GameCanvas.offscreenGraphics.setColor(0);
            GameCanvas.offscreenGraphics.setClip(0, 0, 240, 320);
            GameCanvas.offscreenGraphics.fillRect(8, GameCanvas.gridOffset + GameCanvas.gridSelection * 15 - 2, 224, 15);
            GameCanvas.offscreenGraphics.setColor(0x00A0A000);
            GameCanvas.offscreenGraphics.drawRect(8, GameCanvas.gridOffset + GameCanvas.gridSelection * 15 - 2, 224, 15);
        }

        int y = GameCanvas.gridOffset + 1;

        for (int i = 0; i < GameCanvas.gridCols; i++) {
            GameCanvas.drawBytes(GameCanvas.offscreenGraphics, 0, GameCanvas.gridCells[i], 0, GameCanvas.gridCellSizes[i], 12, y, 0);
            GameCanvas.drawNumber(GameCanvas.offscreenGraphics, 0, GameCanvas.gridCellOffsets[i], 228, y, 2);
            y += 15;
        }

        GameCanvas.gridSelection = -1;
    }

    /** Handles user input when name entry grid is displayed. */
    private static void handleKey2(int key, int action) {
        if (key == -6) {
            if (GameCanvas.saveFlag > 0) {
                GameCanvas.saveFlag--;
                return;
            }
        } else {
            switch (action) {
            case Canvas.FIRE:

                // The last cell deletes the last entered character.
                if (GameCanvas.gridCursor == GameCanvas.cellCount - 1) {
                    if (GameCanvas.saveFlag > 0) {
                        GameCanvas.saveFlag--;
                        return;
                    }
                } else {
                    int offset = GameCanvas.chunkOffsets[30] + GameCanvas.gridCursor;
                    GameCanvas.saveBuffer[GameCanvas.saveFlag++] = GameCanvas.chunkData2[offset];

                    if (GameCanvas.measureBytes(0, GameCanvas.saveBuffer, 0, GameCanvas.saveFlag) > 120) {
                        GameCanvas.saveFlag--;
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
                GameCanvas.errorCode = 1004;
                break;

            default:
                break;
            }
        }
    }

    /** Draws the dialog grid with the cursor position highlighted. */
    private static void drawGridCursor() {
        GameCanvas.drawBackground();
        int col = GameCanvas.gridCursor % GameCanvas.gridWidth;
        int row = GameCanvas.gridCursor / GameCanvas.gridWidth;
        int x = GameCanvas.gridX + col * GameCanvas.cellWidth;
        int y = GameCanvas.gridY + row * GameCanvas.cellHeight;
        GameCanvas.backBuffer.setColor(0);
        GameCanvas.backBuffer.fillRect(x - (GameCanvas.cellWidth >> 1), y - 2, GameCanvas.cellWidth, 15);
        GameCanvas.backBuffer.setColor(0x00A0A000);
        GameCanvas.backBuffer.drawRect(x - (GameCanvas.cellWidth >> 1), y - 2, GameCanvas.cellWidth, 15);

        int offset = GameCanvas.chunkOffsets[30] + GameCanvas.gridCursor;
        GameCanvas.drawBytes(GameCanvas.backBuffer, 0, GameCanvas.chunkData2, offset, offset + 1, x, y + 1, 1);

        // Render the name entered so far.
        GameCanvas.drawBytes(GameCanvas.backBuffer, 0, GameCanvas.saveBuffer, 0, GameCanvas.saveFlag, 120, 25, 1);
    }

    /** Remembers the last menu direction so its arrow stays highlighted briefly. */
    private final static void setAction(int action) {
        GameCanvas.lastAction = action;
        GameCanvas.actionUntil = System.currentTimeMillis() + 300L;
    }

    /** Draws the menu. */
    private static void drawMenuOverlay() {
        if (null == GameCanvas.menuImage) return;
        GameCanvas.backBuffer.drawImage(GameCanvas.currentImage, 0, 0, 20);
        GameCanvas.backBuffer.setClip(32, 304 - (GameCanvas.itemHeight / 2), 416, GameCanvas.itemHeight);
        GameCanvas.backBuffer.drawImage(GameCanvas.menuImage, GameCanvas.cursor2, 304 - (GameCanvas.itemHeight / 2) - GameCanvas.cursor * GameCanvas.itemHeight, 0);
        final long now = System.currentTimeMillis();
        GameCanvas.drawSprites(GameCanvas.backBuffer, now < GameCanvas.actionUntil && GameCanvas.lastAction == Canvas.LEFT ? 519 : 518, 32, 304);
        GameCanvas.drawSprites(GameCanvas.backBuffer, now < GameCanvas.actionUntil && GameCanvas.lastAction == Canvas.RIGHT ? 521 : 520, 208, 304);
    }

    private static boolean handleMenuKey2(int key) {
        switch (key) {
        case Canvas.LEFT:
            GameCanvas.setAction(Canvas.LEFT);

            do {
                --GameCanvas.cursor;
                if (GameCanvas.cursor < 0) GameCanvas.cursor = GameCanvas.menuCodes.length - 5 - 1;
            } while (GameCanvas.cursor == GameCanvas.activeMenuItem);

            break;

        case Canvas.RIGHT:
            GameCanvas.setAction(Canvas.RIGHT);

            do {
                ++GameCanvas.cursor;
                if (GameCanvas.cursor >= GameCanvas.menuCodes.length - 5) GameCanvas.cursor = 0;
            } while (GameCanvas.cursor == GameCanvas.activeMenuItem);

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
        GameCanvas.itemHeight = GameCanvas.menuImage.getHeight() / 7;
        GameCanvas.cursor2 = (240 - GameCanvas.menuImage.getWidth()) / 2;
    }

    /** Loads the MIDI files used by the game. */
    private static void loadMusic() {
        for (int i = 0; i < 11; i++) {
            try {
                DataInputStream stream = GameCanvas.openResource("/" + i + ".mid");
                GameCanvas.playerSlots[i] = Manager.createPlayer(stream, "audio/midi");
                GameCanvas.playerSlots[i].realize();
            } catch (Exception e) {
            }
        }
    }

    /** Handles sound state change. */
    private static void toggleSound() {
        GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
        GameCanvas.stopAllMusic();
    }

    /** Starts playing a music track. */
    private final static void playTrack(int track) {
        Player curm = GameCanvas.playerSlots[track];
        if (curm == null) return;
        int i = curm.getState() != Player.STARTED ? track : -1;

        for (int j = 0; j < 11; j++) {
            if (j != i) {
                try {
                    GameCanvas.playerSlots[j].deallocate();
                } catch (Exception e) {
                }
            }
        }

        Thread.yield();

        try {
            curm.start();
        } catch (Exception e) {
        }
    }

    /** Queues a sound and vibrates if vibration is enabled. */
    private static void playEffect(int id) {
        long now = System.currentTimeMillis();

        if (GameCanvas.soundEnabled && (now > GameCanvas.deadlineTicks || GameCanvas.unlockFlags[id]) && id >= 0) {
            GameCanvas.pendingSound = id;
        }

        GameCanvas.deadlineTicks = now + 250L;

        if (GameCanvas.ledOn) {
            try {
                short t = GameCanvas.itemPrices[id];
                if (t != 0) DeviceControl.startVibra(100, t);
            } catch (Exception e) {
            }
        }
    }

    /** Stops playback of all sounds. */
    private static void stopAllMusic() {
        GameCanvas.pendingSound = -1;

        for (int i = 0; i < 11; i++) {
            try {
                GameCanvas.playerSlots[i].deallocate();
            } catch (Exception ex) {
            }
        }
    }

    /** The player thread's main loop. */
    private static void playerLoop() {
        while (!GameCanvas.shutdownRequested) {
            if (GameCanvas.pendingSound >= 0) {
                GameCanvas.playTrack(GameCanvas.pendingSound);
                GameCanvas.pendingSound = -1;
            }

            Thread.yield();
        }
    }

    /** Loads an image with the given file name. */
    private static Image loadImage(String fname) {
        Image img = null;

        try {
            DataInputStream dis = GameCanvas.openResource(fname);
            img = GameCanvas.readImage(dis);
        } catch (Exception e) {
        }

        return img;
    }

    /** Copies a chunk. */
    private final static void copyChunk(DataInputStream dis, DataOutputStream dos, int label) throws Exception {
        int i = dis.readShort();
        if (i == -1) return;
        byte[] dat = new byte[4 + (short)i];
        dis.read(dat);
        dos.writeInt(i);
        dos.writeInt(label);
        dos.write(dat);
    }

    /** Reads an image. */
    private final static Image readImage(DataInputStream dis) throws Exception {
        // Rebuild a PNG stream from the stored chunks.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(0x89504E47);
        dos.writeInt(0x0D0A1A0A);
        copyChunk(dis, dos, 0x49484452);
        copyChunk(dis, dos, 0x504C5445);
        copyChunk(dis, dos, 0x74524E53);
        copyChunk(dis, dos, 0x49444154);
        dos.writeInt(0);
        dos.writeInt(0x49454E44);
        dos.writeInt(0xAE426082);
        byte[] image = baos.toByteArray();

        // Create image.
        System.gc();
        return Image.createImage(image, 0, image.length);
    }
}
