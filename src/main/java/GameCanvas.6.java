import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean paused;
    public static Image titleImage;
    private static final int[] defaultOptions = {31, 1, 0};
    private static final byte[][] recordData = new byte[2][];
    public static byte[] levelBytes;
    public static Image[] mapImages;
    public static short[] animFrameData;
    public static short[] frameTable;
    public static int transitionState;
    public static int heldKeys;
    private static boolean levelLoaded;
    public static final int maxFallSpeed = Math.max(2560, -2816);

    // per-attack tables, indexed by the current attack
    public static final byte[] attackFireFrames = {0, 2, 0, 0};
    public static final byte[] attackParams = {21, 32, 17, 17};
    public static final byte[] attackOffsetsY = {23, 18, 32, 32};
    public static final byte[] attackWidths = {21, 15, 20, 20};
    public static final byte[] attackHeights = {23, 18, 7, 7};
    public static final byte[] attackTypes = {1, 1, 2, 3};

    // tile map
    private static short[] tileMap;
    private static int mapWidth;
    private static int climbOffset;
    private static int worldWidthPx;
    private static int worldHeightPx;
    private static byte[] tileAttributes;
    private static byte[] tileKinds;
    private static byte[] frameHeights = {0, 0, 0, 16, 16, 16, 16};

    // entities
    public static int entityCount;
    public static byte[] entityTypes;
    private static short[] entityX;
    private static short[] entityY;
    private static int entityCapacity;
    private static boolean[] animActive;
    private static short[] entityTimers;
    private static byte[] enemyStates;
    private static byte[] enemyTimers;
    private static byte[] enemyCooldowns;
    private static byte[] enemyFlashTimers;
    private static short[] enemyScores;
    public static short[] bonusTimers = new short[8];

    // effects and projectiles
    private static byte[] effectTypes = new byte[65];
    private static short[] effectX = new short[65];
    private static short[] effectY = new short[65];
    private static boolean[] effectMirrored = new boolean[65];
    private static short[] effectFrames = new short[65];
    private static short[] effectParams = new short[65];
    private static short[] eventBaseX = new short[65];
    private static int effectCount;

    // grid of cells listing the entities inside them
    private static int cellCols;
    private static int cellColsMax;
    private static int cellRowsMax;
    private static short[] cellTypes;
    private static short[] activeIndices;
    private static int cellIndex;
    private static int gridCellIndex;
    private static int cellCount;

    // player
    public static int playerX;
    public static int playerY;
    private static int jumpStartY;
    private static int playerTile;
    public static boolean facingLeft;
    public static boolean jumping;
    public static boolean falling;
    private static int comboState;
    private static int grabbedEnemy = -1;
    private static int canHit;
    private static int hitCount;
    private static int scrollY;
    public static boolean dead;
    public static boolean actionTaken;
    public static int stepCounter;
    public static int frameIndex;
    public static int distanceTotal;
    public static int coinCount;
    public static int bestScore;
    public static int checkpointCount;
    private static int extraLives;
    private static int currentAction;
    private static int actionTimer;
    private static short[] cooldownTimers = new short[5];
    private static boolean[] cooldownFlags = new boolean[5];
    private static int actionLevel;
    private static int actionIndex;
    private static int comboCount;
    private static boolean actionDone;
    private static int gameClock;
    public static boolean gameOver;
    public static boolean cheatTriggered;
    public static boolean boosting;
    private static int heldItems;
    private static boolean bossActive;
    public static int level;
    public static int menuSelection = -1;
    public static int difficulty;
    private static int pathStartX;
    private static int pathEndX;
    private static int pathSteps;
    private static int pathStep;
    private static int pathIndex;
    private static boolean shakeActive;
    private static boolean attackStarted;
    private static int animTick;
    public static int drawTick;
    private static int animFrameBase;
    public static int cameraX;
    public static int cameraY;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int cameraOffset;
    private static int lastPlayerX;
    private static int shakeX;
    private static int shakeY;
    private static final int[] rowOffsetX = new int[10];
    public static int lineSpacing = 10;
    public static int titleOffsetY = -16;
    private static int menuIndex;
    private static int menuOffset;
    private static int menuDelay;
    private static int textLine;
    private static int fadeStep;

    private static void updateWorld() {
        drawTick++;
        if (paused) {
            return;
        }
        throttleFrame(60);

        // animated tiles
        animTick++;
        animFrameData[animFrameBase + 2] = 402;
        animFrameData[4] = (short) (399 + animTick % 3);
        animFrameData[24] = (short) (505 + (animTick & 3));
        animFrameData[7] = (short) (325 + (animTick >> 1 & 3));
        animFrameData[25] = (short) (484 + (animTick >> 1) % 5);
        animFrameData[6] = (short) (329 + animTick % 12);
        animFrameData[26] = (short) (473 + animTick % 3);
        animFrameData[animFrameBase + 1] = (short) (62 + animTick % 3);

        cameraOffset = boosting && (heldKeys & 0x40) != 0 ? Math.max(cameraOffset - 4, 114) : Math.min(cameraOffset + 4, 229);

        // entities of the grid cell under the camera
        int cellColumn = Math.max(0, Math.min(cameraX >> 7, cellColsMax));
        int cellRow;
        cellIndex = (cellRow = Math.max(0, Math.min(cameraY >> 7, cellRowsMax))) * cellCols + cellColumn;
        gridCellIndex = cellTypes[cellIndex];
        cellCount = cellTypes[cellIndex + 1];
        for (int slot = gridCellIndex; slot < cellCount; slot++) {
            short entity = activeIndices[slot];
            byte type;
            switch (type = entityTypes[entity]) {
                case 1:
                    applyDamage(entity, 1, 1, true, false, false);
                    break;
                case 2:
                    applyDamage(entity, 2, 1, true, false, false);
                    break;
                case 3:
                    applyDamage(entity, 3, 1, true, false, false);
                    break;
                case 4:
                    if (!actionDone) {
                        applyDamage(entity, 4, 200, true, false, false);
                    }
                    break;
                case 5:
                    updateSpring(entity, 25);
                    break;
                case 6:
                    updateSpring(entity, 1);
                    break;
                case 7:
                    if (isNear(entity)) {
                        int points;
                        addDistanceEvent(points = 20 << difficulty, entityX[entity], entityY[entity]);
                        bonusTimers[6] += points;
                        entityTypes[entity] = 0;
                        playEffect(4);
                    }
                    break;
                case 9:
                    if (isNear(entity) && transitionState == 0) {
                        if (menuSelection == 0 && level > 0) {
                            if (heldItems == 0) {
                                advanceWave(false);
                                return;
                            }
                            break;
                        }
                        advanceWave(false);
                    }
                    break;
                case 12:
                    applyDamage(entity, 2, 1, true, false, true);
                    break;
                case 13:
                    applyDamage(entity, 3, 1, true, false, true);
                    break;
                case 14:
                    if (isNear(entity)) {
                        int points;
                        addDistanceEvent(points = 30 << difficulty, entityX[entity], entityY[entity]);
                        bonusTimers[7] += points;
                        entityTypes[entity] = 0;
                        heldItems--;
                        playEffect(4);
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
                                comboState = 3;
                                cameraY = playerY - cameraOffset;
                                cameraX = playerX - 120;
                                heldKeys = 0;
                            }
                        }
                    }
                    break;
                case 58:
                case 59:
                    updateIdle2(entity);
                    break;
                case 60:
                    updateShooter(entity, 2, type);
                    break;
                case 61:
                    updateShooter(entity, 3, type);
                    break;
                case 62:
                    if (level == 0) {
                        updateWalker(entity);
                        break;
                    }
                    updateArmedWalker(entity);
                    break;
                case 63:
                    updateChaser2(entity);
                    break;
                case 64:
                    updateAlert(entity);
                    break;
                case 65:
                case 68:
                    spawnMinions(entity);
                    break;
                case 66:
                    updateShooter(entity, 2, type);
                    break;
                case 67:
                    updateShooter(entity, 3, type);
                    break;
                case 69:
                case 70:
                    updateSwinger(entity, animTick);
                    break;
                case 71:
                case 72:
                    updateBouncer(entity);
                    break;
                case 75:
                case 76:
                    updateTimer(entity);
                    break;
                case 77:
                    updateIdle(entity);
                    break;
                case 78:
                    updateMovement(entity);
                    break;
                case 79:
                    updateChaser(entity);
                    break;
                default:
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
                    if (getAnimValue(173, kind) != 0) {
                        int distance = Math.abs(effectParams[fx] - effectX[fx]);
                        short span = effectFrames[fx];
                        effectY[fx] = (short) (eventBaseX[fx] + distance * distance * 40 / (span * span));
                        if (kind <= 4) {
                            effectY[fx] -= distance;
                        }
                    }
                    int damage = getAnimValue(169, kind);
                    if (kind == 2 || kind == 1) {
                        for (int other = 0; other < effectCount; other++) {
                            byte otherKind;
                            if ((otherKind = effectTypes[other]) == 5 && Math.abs(effectX[fx] - effectX[other]) < 8
                                    && Math.abs(effectY[fx] - effectY[other]) < 8) {
                                effectTypes[fx] = 0;
                                effectTypes[other] = 0;
                                spawnEffect(effectX[fx], effectY[fx], damage, -1);
                                spawnEffect(effectX[other], effectY[other], getAnimValue(169, otherKind), -1);
                                continue effects;
                            }
                        }
                    }
                    if (effectX[fx] > 0 && effectX[fx] < worldWidthPx && effectY[fx] < worldHeightPx) {
                        if (getAnimValue(172, kind) != 0 && effectX[fx] > effectFrames[fx] ^ effectMirrored[fx]) {
                            if (damage <= 0 && kind < 4) {
                                spawnEffect(effectX[fx], effectY[fx], damage, -1);
                            }
                            effectTypes[fx] = 0;
                        } else if (isBlocked(effectX[fx], effectY[fx], kind == 5)) {
                            if (effectTypes[fx] != 0) {
                                addStep(kind != 2 && kind != 1 ? -3 : -2, effectX[fx], effectY[fx], 0, false);
                            }
                            effectTypes[fx] = 0;
                        } else {
                            short fxX = effectX[fx];
                            short fxY = effectY[fx];
                            if (kind > 4) {
                                // enemy shot against the player
                                int dy;
                                if (Math.abs(playerX - fxX) < 8 && (dy = playerY - fxY) > 0 && dy < getTickDelay()) {
                                    if (damage <= 0) {
                                        spawnEffect(fxX, fxY, damage, -1);
                                    } else {
                                        drainEnergy(damage);
                                        addStep(-1, playerX, fxY, 0, false);
                                        playEffect(8);
                                    }
                                    effectTypes[fx] = 0;
                                }
                            } else {
                                // player shot against the enemies of the cell
                                for (int slot = gridCellIndex; slot < cellCount; slot++) {
                                    short target = activeIndices[slot];
                                    int enemyKind = entityTypes[target] - 50;
                                    int dy;
                                    if (entityTypes[target] >= 50 && (entityTimers[target] > 0 || enemyKind == 19 || enemyKind == 20 || enemyKind == 27)
                                            && Math.abs(entityX[target] - fxX) < 8 && (dy = entityY[target] - fxY) > 0 && dy < 40) {
                                        if (enemyKind != 19 && enemyKind != 20) {
                                            if (enemyKind != 8 && enemyKind != 9 && enemyKind != 12 && enemyKind != 27
                                                    && Math.abs(entityY[target] - effectY[fx]) > 30) {
                                                setAnimation(enemyKind, target, kind != 2 && kind != 1 ? 8 : 7);
                                            } else {
                                                addStep(kind != 2 && kind != 1 ? -3 : -2, entityX[target], fxY, 0, false);
                                            }
                                            if (enemyKind == 15 || enemyKind == 18) {
                                                entityTimers[target] = 0;
                                                setAnimation(enemyKind, target, 0);
                                            }
                                            if (enemyKind == 27) {
                                                setAnimation(enemyKind, target, 1);
                                            } else {
                                                damageEnemy(target, damage);
                                            }
                                            effectTypes[fx] = 0;
                                            break;
                                        }
                                        if (effectTypes[fx] > 2) {
                                            effectTypes[fx] = 0;
                                            enemyCooldowns[target] = (byte) getAnimValue(175, enemyKind);
                                            setAnimation(enemyKind, target, 1);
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
                        effectParams[fx] = 0;
                    }
                    if (kind == -5 || kind == -6) {
                        effectY[fx]--;
                    }
                }
                if (freeSlot >= 0) {
                    effectTypes[freeSlot] = effectTypes[fx];
                    effectTypes[fx] = 0;
                    effectX[freeSlot] = effectX[fx];
                    effectParams[freeSlot] = effectParams[fx];
                    eventBaseX[freeSlot] = eventBaseX[fx];
                    effectY[freeSlot] = effectY[fx];
                    effectFrames[freeSlot] = effectFrames[fx];
                    effectMirrored[freeSlot] = effectMirrored[fx];
                }
                lastUsed = fx;
                freeSlot = -1;
            }
        }
        if (effectCount == oldCount) {
            effectCount = lastUsed + 1;
        }

        if (bossActive && level == 0) {
            return;
        }
        actionTaken = false;
        if (currentAction == 32 && heldKeys != 0) {
            actionTimer = -1;
        }
        if (stepCounter > 250 && actionTimer == -1) {
            stepCounter = 0;
            startAction(32);
        }
        comboCount--;
        if (actionDone) {
            cooldownTimers[4]--;
            if (cooldownTimers[4] == 0) {
                refreshState();
                actionDone = false;
            }
        }
        lastPlayerX = playerX;
        boolean canMove = true;
        boolean acting = false;
        if (actionTimer >= 0 && (comboState <= 1 || currentAction == 15 || currentAction == 16 || currentAction == 34 || currentAction == 35 + actionLevel)) {
            acting = true;
            actionTimer--;
            stepCounter = 6;
            if (currentAction == 12) {
                if (actionTimer == 0) {
                    if (transitionState != 0) {
                        return;
                    }
                    completeAction();
                    return;
                }
            } else if (actionIndex >= 0 && actionIndex != 4 && actionLevel >= 2) {
                boolean upward = currentAction == 34;
                if (actionTimer == attackFireFrames[upward ? actionIndex - 1 : actionIndex]) {
                    byte shotType;
                    byte shotParam = (shotType = upward ? (byte) 1 : attackTypes[actionIndex]) == 1 ? attackParams[actionIndex - 1] : attackParams[actionIndex];
                    addStep(shotType, playerX, playerY - attackOffsetsY[actionIndex], shotParam, facingLeft);
                    if (actionIndex == 3) {
                        effectFrames[effectCount - 1] = 32;
                    }
                }
            }
            if (actionTimer < 0 && cooldownTimers[actionIndex] == 0) {
                refreshState();
            }
            canMove = comboState > 1;
        }
        if (canMove) {
            if (comboState != 1 && (comboState != 0 || frameIndex != 0)) {
                // jumping or falling
                if (comboState <= 1) {
                    scrollY = 0;
                    if ((heldKeys & 0x38002) != 0 && playerY > 32 && ((playerY & 4) != 0 || (tileAttributes[playerTile - mapWidth * 3] & 0x20) == 0)) {
                        switch (frameIndex) {
                            case 1:
                                hitCount = stepCounter <= 5 ? facingLeft ? -4 : 4 : 0;
                                break;
                            case 15:
                                hitCount = -4;
                                facingLeft = true;
                                break;
                            case 16:
                                hitCount = 0;
                                break;
                            case 17:
                                hitCount = 4;
                                facingLeft = false;
                                break;
                            default:
                                break;
                        }
                        scrollY = -2816;
                        comboState = 2;
                        grabbedEnemy = -1;
                        jumpStartY = playerY + 8;
                    }
                }
                if ((heldKeys & 0x38002) == 0 && comboState == 2) {
                    comboState = 3;
                }
                if ((heldKeys & 4) != 0) {
                    facingLeft = true;
                    hitCount = -4;
                } else if ((heldKeys & 0x20) != 0) {
                    facingLeft = false;
                    hitCount = 4;
                }
                if ((heldKeys & 4) != 0) {
                    facingLeft = true;
                }
                if ((heldKeys & 0x20) != 0) {
                    facingLeft = false;
                }
                if (comboState == 4) {
                    scrollY = Math.max(scrollY - 512, 1024);
                    hitCount = 0;
                }
                int stepY = (scrollY += comboState == 3 && scrollY < 0 ? 1024 : 256) >> 8;
                int stepX = hitCount;
                if (stepY < -10) {
                    stepY = -10;
                }
                if (stepY > 10) {
                    stepY = 10;
                    if (scrollY > maxFallSpeed) {
                        stepX = hitCount * maxFallSpeed / scrollY;
                    }
                }
                if (actionLevel >= 2 && comboState != 4) {
                    tryAttack();
                }
                moveY(stepY);
                moveX(stepX);
            } else {
                // standing or climbing
                if (dead || frameIndex != 0) {
                    if (comboState == 0) {
                        int rowTile = playerTile - mapWidth;
                        if ((tileAttributes[rowTile] & 0x40) == 0) {
                            comboState = 1;
                        } else if (playerY % 16 == 0) {
                            if ((tileAttributes[rowTile - 1] & 0x40) == 0 && tileKinds[tileMap[playerTile - 1]] >= 2) {
                                setPlayerX(playerX - playerX % 16 - 1);
                                comboState = 1;
                            } else if ((tileAttributes[rowTile + 1] & 0x40) == 0 && tileKinds[tileMap[playerTile + 1]] >= 2) {
                                setPlayerX(playerX - playerX % 16 + 16);
                                comboState = 1;
                            }
                        }
                    } else if ((tileAttributes[playerTile - climbOffset] & 0x20) == 0) {
                        comboState = 0;
                    }
                }
                if (!tryAttack()) {
                    if ((heldKeys & 0x24) != 0) {
                        boolean left = false;
                        hitCount = comboState == 1 ? 2 : 4;
                        if ((heldKeys & 4) != 0) {
                            left = true;
                            hitCount = comboState == 1 ? -2 : -4;
                        }
                        canHit++;
                        facingLeft = left;
                        if (moveX(hitCount) > 0) {
                            hitCount = facingLeft ? -1 : 1;
                            comboState = 3;
                            grabbedEnemy = -1;
                            jumpStartY = playerY + 24;
                        }
                        stepCounter = 0;
                    } else {
                        canHit = 0;
                        hitCount = 0;
                        stepCounter++;
                    }
                }
                scrollY = 0;
            }
        }
        if (!acting) {
            dead = actionTaken;
        }
        frameIndex = 0;
        jumping = facingLeft;
        if (falling != jumping && !actionDone && currentAction != 12) {
            falling = jumping;
            if (comboState == 0 && checkpointCount > 0) {
                startAction(35 + actionLevel);
            }
        }
    }

    private static final void refreshState() {
        actionLevel = cooldownTimers[1] == 0 && !cooldownFlags[1] ? 0 : 1;
    }

    private static void saveState(boolean extendedState) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(buffer)).write(level);
            output.write(difficulty);
            output.writeBoolean(gameOver);
            output.writeBoolean(cheatTriggered);
            output.writeBoolean(actionDone);
            output.writeInt(gameClock);
            output.write(checkpointCount);
            output.write(extraLives);
            writeShorts(output, cooldownTimers);
            writeBooleans(output, cooldownFlags);
            writeShorts(output, bonusTimers);
            output.writeInt(distanceTotal);
            output.writeInt(bestScore);
            output.write(heldItems);
            output.writeBoolean(bossActive);
            if (!extendedState) {
                output.writeBoolean(facingLeft);
                output.writeShort(playerX);
                output.writeShort(playerY);
                output.writeShort(grabbedEnemy);
                output.write(comboState);
                output.writeShort(hitCount);
                output.writeShort(scrollY);
                output.write(currentAction);
                output.writeByte(actionTimer);
                output.write(comboCount);
                output.write(actionIndex);
                output.write(entityTypes);
                writeShorts(output, entityX);
                writeShorts(output, entityY);
                output.write(enemyStates);
                output.write(enemyTimers);
                output.write(enemyFlashTimers);
                output.write(enemyCooldowns);
                writeBooleans(output, animActive);
                writeShorts(output, entityTimers);
                writeShorts(output, enemyScores);
                output.write(pathIndex);
                output.writeInt(pathStartX);
                output.writeInt(pathEndX);
                output.writeInt(pathStep);
                output.writeInt(pathSteps);
                output.writeBoolean(shakeActive);
                output.writeBoolean(attackStarted);
                output.write(effectTypes);
                writeShorts(output, effectX);
                writeShorts(output, effectY);
                writeBooleans(output, effectMirrored);
                writeShorts(output, effectFrames);
                writeShorts(output, effectParams);
                writeShorts(output, eventBaseX);
                output.writeInt(effectCount);
            }
            saveRecord("ali_save", buffer);
        } catch (Exception ignored) {
        }
    }

    private static void loadState() {
        try {
            DataInputStream input;
            level = (input = readRecord("ali_save")).read();
            difficulty = input.read();
            prepareLevel();
            gameOver = input.readBoolean();
            cheatTriggered = input.readBoolean();
            actionDone = input.readBoolean();
            gameClock = input.readInt();
            checkpointCount = input.read();
            extraLives = input.read();
            cooldownTimers = readShorts(input, 5);
            cooldownFlags = readBooleans(input, 5);
            bonusTimers = readShorts(input, 8);
            distanceTotal = input.readInt();
            bestScore = input.readInt();
            heldItems = input.read();
            bossActive = input.readBoolean();
            facingLeft = input.readBoolean();
            setPlayerX(input.readShort());
            setPlayerY(input.readShort());
            grabbedEnemy = input.readShort();
            cameraX = playerX - 120;
            cameraY = playerY - 229;
            comboState = input.read();
            hitCount = input.readShort();
            scrollY = input.readShort();
            currentAction = input.read();
            actionTimer = input.readByte();
            comboCount = input.readByte();
            actionIndex = input.read();
            entityTypes = readBytes(input, entityCount);
            entityX = readShorts(input, entityCount);
            entityY = readShorts(input, entityCount);
            enemyStates = readBytes(input, entityCapacity);
            enemyTimers = readBytes(input, entityCapacity);
            enemyFlashTimers = readBytes(input, entityCapacity);
            enemyCooldowns = readBytes(input, entityCapacity);
            animActive = readBooleans(input, entityCapacity);
            entityTimers = readShorts(input, entityCapacity);
            enemyScores = readShorts(input, entityCapacity);
            pathIndex = input.read();
            pathStartX = input.readInt();
            pathEndX = input.readInt();
            pathStep = input.readInt();
            pathSteps = input.readInt();
            shakeActive = input.readBoolean();
            attackStarted = input.readBoolean();
            effectTypes = readBytes(input, 65);
            effectX = readShorts(input, 65);
            effectY = readShorts(input, 65);
            effectMirrored = readBooleans(input, 65);
            effectFrames = readShorts(input, 65);
            effectParams = readShorts(input, 65);
            eventBaseX = readShorts(input, 65);
            effectCount = input.readInt();
        } catch (Exception ignored) {
        }
    }

    private static void initAssets() {
        offscreenImage = Image.createImage(256, 336);
        offscreenGraphics = offscreenImage.getGraphics();
        DirectUtils.getDirectGraphics(offscreenGraphics);
        mapImages = new Image[17];
        for (int i = 0; i < 17; i++) {
            mapImages[i] = loadImage(new StringBuffer().append("/m").append(i).toString());
        }
    }
}
