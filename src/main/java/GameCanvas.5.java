import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 *
 * main game logic
 * and player inputs
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /* when set, game logic is not advanced */
    public static boolean paused;

    private static final byte[] actionDelays = {
        8, 15, 16, 17, 2, 8, 5, 22, 6, 0, 0, 0};
    private static boolean toggled;
    private static final byte[][] chunkData = new byte[2][];

    public static byte[] packedBytes;
    /* sprite id per scenery object type */
    public static short[] animFrameData;
    public static short[] animOffsets;

    /* result code set when a wave ends (119-121) */
    public static int errorCode;
    /* bit mask of held keys */
    public static int heldKeys;
    /* graphics target for drawing */
    public static Graphics backBuffer;

    /* parameters of the step spawned by an attack, per action:
     * dirDeltas: action timer value at which the step is spawned
     * animDelays: last numeric argument of addStep()
     * idleDelays: vertical offset of the step above the player
     * actionIds: first argument of addStep()
     */
    public static final byte[] dirDeltas = {1, -1, 2, 2};
    public static final byte[] animDelays = {21, 15, 20, 20};
    public static final byte[] idleDelays = {23, 18, 7, 7};
    public static final byte[] actionIds = {
        1, 1, 2, 3};
    /* attacks duration */
    public static final byte[] actionDurations = {
        6, 10, 15, 15, 1};

    /* base animation id per enemy type */
    public static final short[] spriteIdTable = {
        1, 42, 42, 51, 60, 69, 78, 87, 96, 97, 107, 109, 98, 104, 111, 123,
        107, 109, 125, 115, 119, 127, 128, 130, 137, 145, 146, 147, 140, 149
    };

    /** distance by which scenery objects wrap around */
    private static int boundaryX;
    /** bottom entity boundary */
    private static int bottomBound;

    private static byte[] cursorTable = {
        0, 0, 0, 16, 16, 16, 16
    };

    /* number of entities */
    public static int entityCount;
    /* type of each entity; enemies are 50 and above */
    public static byte[] entityTypes;
    /* x/y position */
    private static short[] entityX;
    private static short[] entityY;
    private static short[] animX;
    private static short[] animSpeed;
    /* sprite flip flag per entity */
    private static boolean[] animActive;
    /* remaining life per entity; zero or less starts the death state */
    private static short[] entityTimers;
    /* status of enemy */
    private static byte[] enemyStates;
    /* animation frame per entity */
    private static byte[] enemyTimers;
    /* countdown per entity */
    private static byte[] enemyCooldowns;
    /* set to 1 for the close-hit variant of the hurt state */
    private static short[] enemyScores;

    /** counters; index 4 accumulates the rewards for kills */
    public static short[] bonusTimers = new short[8];
    /** free space around the player
     * [0]: right top
     * [1]: left top
     * [2]: left bottom
     * [3]: right bottom
     */
    private static boolean[] comboFlags = new boolean[4];
    /** effect type */
    private static byte[] effectTypes = new byte[65];
    /** X position of effect */
    private static short[] effectX = new short[65];
    /** Y position of effect */
    private static short[] effectY = new short[65];
    /** effect moves to the left when set */
    private static boolean[] effectMirrored = new boolean[65];
    /** end x for moving effects, remaining frames for the others */
    private static short[] effectFrames = new short[65];
    private static short[] effectParams = new short[65];
    private static short[] eventBaseX = new short[65];

    /* number of used effect slots */
    private static int effectCount;

    /** indices of entities in the active range [activeFrom, activeEnd) */
    private static short[] activeIndices;
    private static int activeFrom;
    private static int activeEnd;

    /* position x on map */
    public static int playerX;
    /* position y on map */
    public static int playerY;
    public static boolean facingLeft;
    private static int comboState;
    private static int canHit;
    private static int hitCount;
    private static int scrollY;
    public static boolean dead;
    public static boolean actionTaken;

    public static int stepCounter;
    public static int frameIndex;

    public static int checkpointCount;

    private static int currentAction;

    private static int actionTimer;

    private static short[] cooldownTimers = new short[5];
    private static boolean[] cooldownFlags = new boolean[5];
    private static int actionLevel;
    private static int actionIndex;
    private static int comboCount;
    private static boolean actionDone;

    /* wave timer, advanced by 5 each tick */
    private static int gameClock;

    public static boolean boosting;
    /* level */
    public static int level;
    /* difficulty level */
    public static int difficulty;

    private static boolean shakeActive;

    /* logic frame counter */
    private static int animTick;

    /* counts every tick, also while paused */
    public static int drawTick;

    public static int cameraX;

    public static int cameraY;

    /** upper limit of cameraY */
    private static int maxCameraX;
    /** distance of the player from the top of the camera */
    public static int cameraOffset;

    private static int lastPlayerX;
    private static int prevCol;

    public static int fadeInStep = 0;

    private static int frameCounter;
    private static int gridRows;
    private static int cellWidth;


    /**
     * handle attack/action
     * @return false when no attack was made or an enemy was hit at once, true otherwise
     */
    private static final boolean tryAttack()
    {
        int enemy;
        int enemyType;
        int distance;
        if ((heldKeys & 0x100) == 0
            || cooldownTimers[actionLevel] == 0
            || comboCount > 0
            || checkpointCount <= 0
            || actionDone
        )
            return false;
        if (comboState == 1)
        {
            actionTaken = true;
            return true;
        }
        playEffect(getAnimValue(186, actionLevel));
        canHit = 0;
        if (isSpecialMode())
        {
            if (actionLevel <= 1)
            {
                actionTimer = 2;
                enemy = 0;
                while (enemy < entityCount)
                {
                    enemyType = entityTypes[enemy] - 50;
                    distance = playerX - entityX[enemy];
                    if (enemyType >= 0
                        && distance < 0
                        && entityTimers[enemy] > 0
                        && Math.abs(distance) <= 24
                        && Math.abs(playerY - entityY[enemy]) <= 16
                        && getAnimValue(182, enemyType) != 0
                    )
                    {
                        if (enemyType != 24)
                        {
                            damageEnemy(enemy, actionLevel == 1? 10 : 5);
                            animActive[enemy] = true;
                            if (entityTimers[enemy] > 0)
                            {
                                setAnimation(enemyType, enemy, 5);
                                entityX[enemy] = (short)
                                    (entityX[enemy] + (animActive[enemy]? 10 : -10));
                            }
                        }
                        else if (enemyStates[enemy] != 2)
                        {
                            enemyCooldowns[enemy] = (byte)
                                getAnimValue(175, enemyType);
                            int reward = getAnimValue(184, enemyType) << difficulty;
                            addDistanceEvent(
                                reward
                                , entityX[enemy]
                                , entityY[enemy]
                            );
                            bonusTimers[4] += reward;
                            setAnimation(enemyType, enemy, 2);
                        }
                        playEffect(9);
                        return false;
                    }
                    enemy++;
                }
            }
            else setState(13 + actionLevel);
        }
        else
        {
            distance = activeFrom;
            while (distance < activeEnd)
            {
                enemy = activeIndices[distance];
                enemyType = entityTypes[enemy] - 50;
                int splashXDistance;
                if (enemyType >= 0
                    && facingLeft ^ (splashXDistance = playerX - entityX[enemy]) < 0
                    && entityTimers[enemy] > 0
                    && comboState == 0
                    && Math.abs(splashXDistance) <= 24
                    && Math.abs(playerY - entityY[enemy]) < 8
                    && getAnimValue(182, enemyType) != 0
                    && !actionDone
                    && actionLevel != 4
                )
                {
                    setState(18 + actionLevel);
                    comboCount = 7;
                    if (enemyType == 27)
                        setAnimation(enemyType, enemy, 1);
                    else setAnimation(enemyType, enemy, 4);
                    playEffect(9);
                    return false;
                }
                distance++;
            }
            if (actionLevel > 1)
            {
                if (actionLevel == 4)
                    actionDone = true;
                cooldownTimers[actionLevel]--;
            }
            setState(
                comboState != 3 && comboState != 2
                    || actionLevel != 2 ? (13 + actionLevel) : 34
            );
        }
        actionIndex = actionLevel;
        comboCount = actionDurations[actionLevel];
        return true;
    }

    /** move level forward
     * @param advanceToNext true reports 121; false reports 120 and pauses briefly
     */
    private static void advanceWave(boolean advanceToNext)
    {
        if (++level > 13)
        {
            errorCode = 119;
            return;
        }

        if (isSpecialMode())
        {
            cooldownFlags[4] = false;
            cooldownTimers[4] = 0;
            actionDone = false;
            refreshState();
        }
        if (level == 13)
        {
            cooldownFlags[2] = false;
            cooldownTimers[2] = 0;
            refreshState();
        }
        errorCode = advanceToNext? 121 : 120;
        if (!advanceToNext)
        {
            playEffect(5);
            try
            {
                Thread.sleep(700L);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * init entity with proper values
     * @param bIdx entity index
     */
    private static void initEntity(int bIdx)
    {
        int T;
        if ((T = entityTypes[bIdx] - 50) == 23)
            entityX[bIdx] = (short) (nextRandomMasked(1) == 0? -32 : 272);
        if (T == 24)
        {
            entityX[bIdx] = 272;
            animActive[bIdx] = true;
        }
        entityY[bIdx] = (short) randomRange(cameraY, cameraY + 320);
        entityTimers[bIdx] = (short) getAnimValue(178, T);
        enemyCooldowns[bIdx] = (byte) randomRange(60, 100);
        enemyStates[bIdx] = 0;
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

    private static final void updateDirections()
    {
        int Symb = getAnimValue(181, 23);
        int x1 = playerX - 24;
        int x2 = playerX + 24;
        int top = playerY - cameraY - 8;
        int bottom = playerY - cameraY + 16;
        comboFlags[0] = x2 + Symb < 240 && top > 40;
        comboFlags[1] = x1 > Symb && top > 40;
        comboFlags[2] = x1 > Symb && bottom < 320;
        comboFlags[3] = x2 + Symb < 240 && bottom < 320;
    }

    private static void stepAi(int idx, int tick)
    {
        int type = entityTypes[idx] - 50;
        if (entityTimers[idx] <= 0
            && enemyStates[idx] != 3
        )
            setAnimation(type, idx, 3);
        switch (enemyStates[idx])
        {
            case 0:
                if (--enemyCooldowns[idx] <= 0)
                    setAnimation(type, idx, 1);
                break;
            case 1:
                int x1 = playerX - 24;
                int x2 = playerX + 24;
                int y1 = playerY - 8;
                int y2 = playerY + 16;
                int toX = Math.abs(entityX[idx] - x1) < Math.abs(entityX[idx] - x2) ? x1 : x2;
                if (toX > 230) toX = x1;
                if (toX < 10) toX = x2;
                int toY = Math.abs(entityY[idx] - y1) < Math.abs(entityY[idx] - y2) ? y1 : y2;
                int srcQ = quadrant(entityX[idx], entityY[idx]);
                if (srcQ != quadrant(toX, toY) && toY == y1) toY = y2;
                if (toY > bottomBound) toY = y1;
                if (toY < 40) toY = y2;
                if ((tick & 5) == 0)
                {
                    int openSides = 0;
                    for (int k = 0; k < 4; k++)
                        if (comboFlags[k]) openSides++;
                    if (openSides > 1)
                    {
                        for (int k = 0; k < entityCount; k++)
                        {
                            if (entityTimers[k] > 0
                                && k != idx
                                && entityTypes[k] - 50 == 23
                                && srcQ == quadrant(entityX[k], entityY[k])
                                && Math.abs(entityX[idx] - toX) >= Math.abs(entityX[k] - toX)
                                && Math.abs(entityY[idx] - toY) >= Math.abs(entityY[k] - toY)
                                && (enemyStates[k] == 1 || enemyStates[k] == 2)
                            )
                            {
                                setAnimation(type, idx, 6);
                            }
                        }
                    }
                }
                faceTowardPlayer(idx);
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
                    setAnimation(type, idx, 2);
                break;
            case 2:
                drainEnergy(getAnimValue(180, type));
                enemyCooldowns[idx] = (byte) getAnimValue(175, type);
                playEffect(8);
                setAnimation(type, idx, 1);
                break;
            case 3:
                entityX[idx] -= 4;
                if (enemyTimers[idx] == 0)
                {
                    initEntity(idx);
                    setAnimation(type, idx, 0);
                }
                break;
            case 4:
                if (entityX[idx] > -16)
                    entityX[idx] -= 4;
                else
                    setAnimation(type, idx, 1);
                break;
            case 5:
                setAnimation(type, idx, 1);
                break;
            case 6:
                faceTowardPlayer(idx);
                int q = quadrant(entityX[idx], entityY[idx]);
                int randX = 0;
                int randY = 0;
                switch (q)
                {
                    case 1:
                        if (playerX > 34)
                            randX = -2;
                        else
                            randY = 2;
                        break;
                    case 2:
                        if (playerY + 16 < bottomBound)
                            randY = 2;
                        else
                            randX = 2;
                        break;
                    case 3:
                        if (playerX < 206)
                            randX = 2;
                        else
                            randY = -2;
                        break;
                    case 4:
                        if (playerY > 40)
                            randY = -2;
                        else
                            randX = -2;
                        break;
                }
                entityX[idx] += randX;
                entityY[idx] += randY;
                if (quadrant(entityX[idx], entityY[idx]) != q)
                    setAnimation(type, idx, 1);
                break;
            default:
                break;
        }
        tickTimer(type, idx, -1);
    }

    private static final void stepPatrol(int idx, int t1)
    {
        int type = entityTypes[idx] - 50;
        switch (enemyStates[idx])
        {
            case 0:
                if (enemyCooldowns[idx]-- <= 0)
                {
                    initEntity(idx);
                    setAnimation(type, idx, 1);
                }
                break;
            case 1:
                if (Math.abs(playerX - entityX[idx]) < 8
                    && Math.abs(entityY[idx] - (playerY - 12)) < 16
                )
                {
                    drainEnergy(getAnimValue(180, type));
                    enemyCooldowns[idx] = (byte) getAnimValue(175, type);
                    setAnimation(type, idx, 2);
                    playEffect(8);
                }
                if ((t1 & 3) == 0)
                {
                    for (int j = 0; j < entityCount; j++)
                    {
                        int tj;
                        if ((tj = entityTypes[j] - 50) == 23
                            && (enemyStates[j] == 2 || enemyStates[j] == 1)
                            && Math.abs(entityX[j] - entityX[idx]) < getAnimValue(181, tj)
                            && Math.abs(entityY[j] - 16 - (entityY[idx] - 12)) < 16
                        )
                        {
                            damageEnemy(j, getAnimValue(180, type));
                            enemyScores[j] = 1;
                            animActive[j] = false;
                            setAnimation(tj, j, 4);
                            enemyCooldowns[idx] = (byte) getAnimValue(175, type);
                            setAnimation(type, idx, 2);
                        }
                    }
                }
                break;
            case 2:
                if (--enemyCooldowns[idx] < 0)
                {
                    entityTimers[idx] = (short) getAnimValue(178, type);
                    setAnimation(type, idx, 1);
                }
                break;
        }
        if (entityX[idx] < -32 && enemyStates[idx] != 0)
        {
            initEntity(idx);
            setAnimation(type, idx, 0);
        }
        else
            entityX[idx] -= 6;
        tickTimer(type, idx, -1);
    }

    /** game ticks (logic part) */
    private static void tick()
    {
        drawTick++;
        if (paused) return;
        throttleFrame(60);
        animTick++;
        cameraOffset =
            boosting && (heldKeys & 0x40) != 0
                ? Math.max(cameraOffset - 4, 114)
                : Math.min(cameraOffset + 4, 229);
        cameraX += 5;
        gameClock += 5;
        if (gameClock > 3000 << difficulty)
        {
            gameClock = 0;
            advanceWave(false);
        }
        updateDirections();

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
                    if (type == 27)
                        entityX[k] -= 4;
                    if (entityX[k] < cameraX - 240)
                        entityX[k] += boundaryX;
                    break;
                case 33:
                case 34:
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
        int effEmpty = -1;
        int lastUsed = -1;
        int eOffset = effectCount;
        for (int i = 0; i < eOffset; i++)
        {
            byte b;
            /* empty slot, skipping */
            if ((b = effectTypes[i]) == 0)
            {
                if (effEmpty < 0)
                    effEmpty = i;
                continue;
            }
            if (b > 0)
            {
                int SpelMana = getAnimValue(169, b);
                /* effect is out of bounds, remove it */
                if
                (
                    effectX[i] <= -8
                    || effectX[i] >= 248
                    || effectY[i] >= bottomBound
                )
                {
                    effectTypes[i] = 0;
                }
                /* effect has passed its end point */
                else if
                (
                    getAnimValue(172, b) != 0
                    && effectX[i] > effectFrames[i] ^ effectMirrored[i]
                )
                {
                    if (SpelMana <= 0 && b < 4)
                        spawnEffect(effectX[i], effectY[i], SpelMana, -1);
                    /* remove it */
                    effectTypes[i] = 0;
                }
                else
                {
                    if (b < 4)
                    {
                        /* hit the first enemy just below the effect */
                        for (int kt = 0; kt < entityCount; kt++)
                        {
                            int ktt = entityTypes[kt] - 50;
                            if
                            (
                                entityTypes[kt] >= 50
                                && ktt != 24
                                && entityTimers[kt] > 0
                                && Math.abs(entityX[kt] - effectX[i]) < 8
                                && (entityY[kt] - effectY[i]) > 0
                                && (entityY[kt] - effectY[i]) < 40
                            )
                            {
                                setAnimation(ktt, kt, 4);
                                if (Math.abs(entityY[kt] - effectY[i]) < 30)
                                {
                                    enemyScores[kt] = 1;
                                    addStep(-2, entityX[kt], effectY[i], 0, false);
                                }
                                else enemyScores[kt] = 0;
                                damageEnemy(kt, SpelMana);
                                effectTypes[i] = 0;
                                break;
                            }
                        }
                    }
                    if (effectMirrored[i])
                        effectX[i] -= getAnimValue(171, b);
                    else
                        effectX[i] += getAnimValue(171, b);
                }
            }
            /* timed effects */
            else
            {
                if (--effectFrames[i] < 0)
                {
                    effectTypes[i] = 0;
                    effectParams[i] = 0;
                }
                if (b == -5 || b == -6)
                    effectY[i]--;
            }
            /* compact the array */
            if (effEmpty >= 0)
            {
                /* move entry to the empty slot */
                effectTypes[effEmpty] = effectTypes[i];
                /* clear old entry */
                effectTypes[i] = 0;

                effectX[effEmpty] = effectX[i];
                effectParams[effEmpty] = effectParams[i];
                eventBaseX[effEmpty] = eventBaseX[i];
                effectY[effEmpty] = effectY[i];
                effectFrames[effEmpty] = effectFrames[i];
                effectMirrored[effEmpty] = effectMirrored[i];
            }
            /* mark last used slot and reset empty marker */
            lastUsed = i;
            effEmpty = -1;
        }
        if (effectCount == eOffset)
            effectCount = lastUsed + 1;
        actionTaken = false;
        comboCount--;
        lastPlayerX = playerX;
        int tactic = 0;
        if (actionTimer >= 0)
        {
            tactic = 1;
            actionTimer--;
            stepCounter = 6;
            if (currentAction == 12 && checkpointCount <= 0)
            {
                if (actionTimer == 0)
                {
                    if (errorCode == 0)
                        restartLevel();
                    return;
                }
            }
            /* spawn the step of the running attack */
            else if
            (
                actionIndex >= 0
                && actionIndex != 4
                && actionLevel >= 2
                && actionTimer == dirDeltas[actionIndex]
            )
            {
                addStep(actionIds[actionIndex],
                playerX,
                playerY - idleDelays[actionIndex],
                animDelays[actionIndex], true);
            }
        }
        scrollY = 0;
        boolean towardsEnemy = (heldKeys & 0x38002) != 0;
        if (towardsEnemy)
        {
            switch (frameIndex)
            {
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
            }
            scrollY = -4;
            comboState = 2;
        }
        else
        {
            hitCount = 0;
        }
        if ((heldKeys & 0x4) != 0) // left
        {
            facingLeft = true;
            hitCount = -4;
        }
        else if ((heldKeys & 0x20) != 0) // right
        {
            facingLeft = false;
            hitCount = 4;
        }
        if ((heldKeys & 0x2) != 0) // up
        {
            scrollY = -4;
        }
        else if ((heldKeys & 0x40) != 0) // down
        {
            scrollY = 4;
        }

        tryAttack();
        moveHorizontal(hitCount);
        moveVertical(scrollY);
        if (tactic == 0)
            dead = actionTaken;
        frameIndex = 0;
    }

    /** move character horizontally
     * @param deltaX X-axis move offset
     */
    private static final void moveHorizontal(int deltaX)
    {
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
        int top = cameraY + 40 + 16;
        int bottom = bottomBound - 16;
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
    private static void render()
    {
        cameraY = playerY - cameraOffset;
        cameraY = Math.max(Math.min(cameraY, maxCameraX), 0);
        cameraOffset = playerY - cameraY;

        int dy = cameraY - 0;
        scrollMap();
        /* draw scenery objects */
        for (int i = 0; i < entityCount; i++)
        {
            byte b;
            if ((b = entityTypes[i]) >= 50 || b == 27)
                continue;
            int sy = entityY[i] - dy;
            int sx = entityX[i];
            int scrollX = b != 33 && b != 34 ? cameraX : 0;
            drawSprites(backBuffer, animFrameData[b], sx - scrollX, sy);

        }
        /* render mobs */
        for (int typeIdx = 0; typeIdx < entityCount; typeIdx++)
        {
            int enemiesOffset;
            if ((enemiesOffset = entityTypes[typeIdx] - 50) < 0)
                continue;
            int animIndex;
            byte state;
            if
            (
                (state = enemyStates[typeIdx]) == 4
                && enemyScores[typeIdx] == 1
            )
                animIndex = 457;
            else animIndex = getAnimValue
            (
                spriteIdTable[enemiesOffset] + state
                , enemyTimers[typeIdx]
            );
            if (enemiesOffset == 23)
            {
                drawSpritesFlipped
                (
                        backBuffer
                        , 431 + (animTick & 3) + 0
                        , entityX[typeIdx]
                        , entityY[typeIdx] - dy
                        , animActive[typeIdx]
                );
            }
            drawSpritesFlipped
            (
                backBuffer
                , animIndex
                , entityX[typeIdx]
                , entityY[typeIdx] - dy
                , animActive[typeIdx]
            );
        }
        int animIndex;
        if (actionTimer > 0 && (comboState != 4 || actionIndex >= 0))
            animIndex = currentAction == 12 ? getAnimValue(currentAction, actionTimer) :
                        actionLevel == 0 ? 439 : actionLevel == 1 ? 441
                                : getAnimValue(30, actionTimer);
        else
            animIndex = actionLevel == 1 ? 440 : 442;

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
        drawOverlay(dy);
        /* objects of type 27 are drawn in front */
        for (int i = 0; i < entityCount; i++)
        {
            byte b;
            if ((b = entityTypes[i]) != 27)
                continue;
            int sy = entityY[i] - dy;
            int sx = entityX[i];
            drawSprites(backBuffer, animFrameData[b], sx - cameraX, sy);
        }
        drawHud();
    }


}
