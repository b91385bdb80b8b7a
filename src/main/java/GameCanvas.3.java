import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static final byte[] actionDelays = {8, 15, 16, 17, 2, 8, 5, 22, 6, 0, 0, 0};
    public static Image bannerImage;
    private static final int[] codes = {31, 1, 0};
    private static final byte[][] chunkData = new byte[2][];
    private static final byte[] glyphHeights = new byte[2];
    public static byte[] frameData;
    public static short[] animOffsets;
    public static short[] animSizes;
    public static int gameState;
    public static final byte[] animDelays = {21, 15, 20, 20};
    public static final short[] spriteIdTable = {
        1, 42, 42, 51, 60, 69, 78, 87, 96, 97,
        107, 109, 98, 104, 111, 123, 107, 109, 125, 115,
        119, 127, 128, 130, 137, 145, 146, 147, 140, 149
    };
    private static int tileTypeCount;
    private static short[] mapTiles;
    private static int mapWidth;
    private static int mapStride;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int maxPlayerX;
    private static byte[] cellFlags;
    private static byte[] tileCollision;
    private static final byte[] frameStartA = {0, 8, 0, 0, 12, 12, 28};
    private static byte[] cursorTable = {0, 0, 0, 16, 16, 16, 16};
    private static final byte[][] slopeHeights = new byte[7][16];
    public static int entityCount;
    public static byte[] entityTypes;
    private static short[] entityX;
    private static short[] entityY;
    private static short[] entityStartX;
    private static short[] rangeMinX;
    private static short[] rangeMaxX;
    private static short[] homeMinX;
    private static short[] homeMaxX;
    private static boolean[] animActive;
    private static short[] entityHealth;
    private static byte[] enemyStates;
    private static byte[] enemyTimers;
    private static byte[] entityCooldowns;
    private static byte[] alertTimers;
    private static short[] entityActiveFlags;
    public static short[] bonusTimers = new short[8];
    private static byte[] effectTypes = new byte[65];
    private static short[] effectX = new short[65];
    private static short[] effectY = new short[65];
    private static boolean[] effectFlipped = new boolean[65];
    private static short[] effectLimit = new short[65];
    private static short[] effectStartX = new short[65];
    private static short[] effectStartY = new short[65];
    private static int effectCount;
    private static short[] activeIndices;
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
    public static boolean attacking = false;
    private static int playerState;
    private static int grabbedEnemy = -1;
    private static int stateTimer;
    private static int horizontalSpeed;
    private static int verticalSpeed;
    public static int score;
    public static int displayedScore;
    public static int scoreTarget;
    private static int lastScoreGain;
    public static int playerHealth;
    private static int lives;
    private static int playerAnim;
    private static int playerAnimFrame;
    private static int playerAnimTick;
    private static short[] cooldownTimers = new short[5];
    private static boolean[] cooldownFlags = new boolean[5];
    private static int weaponIndex;
    private static int comboCount;
    private static boolean hidden;
    public static boolean invulnerable;
    private static boolean bossActive;
    public static int level;
    public static int menuSelection = -1;
    public static int difficulty;
    private static boolean shakeActive;
    private static boolean actionDone;
    private static final int[] attackRanges = {0, 48, 20};
    public static int cameraX;
    public static int cameraY;
    private static int respawnCameraX;
    private static int respawnCameraY;
    private static short[] tileSourceX;
    private static short[] tileSourceY;
    public static Image levelImage;
    private static int distanceTotal;
    public static int fadeInStep = 0;
    public static int fadeOutStep = 10;
    private static int deaths = 0;
    public static int clipOffsetX = -16;
    private static int scrollY;
    private static int itemHeight;

    private static final void loadTileset(int tileset) {
        if (menuSelection == tileset) {
            return;
        }
        menuSelection = tileset;
        levelImage = null;
        System.gc();
        levelImage = loadImage(new StringBuffer().append("/t").append(tileset).toString());
        DataInputStream stream = openResource("/w");
        // records are read in turn up to the requested tileset; the last one read stays
        for (int index = 0; index <= menuSelection; index++) {
            try {
                tileTypeCount = stream.readUnsignedByte();
                tileSourceX = readShorts(stream, tileTypeCount, 0);
                tileSourceY = readShorts(stream, tileTypeCount, 0);
                tileCollision = readBytes(stream, tileTypeCount);
            } catch (Exception e) {}
        }
    }

    private static final void addEffect(int type, int x, int y, int offset, boolean flipped) {
        effectY[effectCount] = effectStartY[effectCount] = (short) y;
        if (type > 0) {
            effectX[effectCount] = effectStartX[effectCount] = (short) (flipped ? x - offset : x + offset);
            effectLimit[effectCount] = (short) (flipped ? x - 110 : x + 110);
            if (getParam(173, type) != 0 && flipped) {
                type++;
                flipped = false;
            }
            effectFlipped[effectCount] = flipped;
        } else {
            effectX[effectCount] = (short) x;
            effectFlipped[effectCount] = false;
            effectLimit[effectCount] = type == -5 ? (short) 15 : (short) (animSizes[152 - type] - 1);
        }
        effectTypes[effectCount++] = (byte) type;
    }

    private static final void explode(int x, int y, int damage, int type) {
        addEffect(type, x, y, 0, false);
        damageArea(x - 22, x + 22, y, Math.abs(damage));
        playSound(3);
    }

    private static final boolean isSolidAt(int x, int y, boolean platforms) {
        try {
            byte tile = tileCollision[mapTiles[(y >> 4) * mapWidth + (x >> 4)]];
            if (platforms) {
                int cellY = y & 0xf;
                if (tile == 2 && cellY < 8) {
                    return true;
                }
                if (tile == 1 && cellY >= 8) {
                    return true;
                }
            }
            if (tile < 3) {
                return false;
            }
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
            if ((tile = tileCollision[mapTiles[cell]]) >= minTile && (surfaceY = (row << 4) + slopeHeights[tile][cellX]) >= fromY && surfaceY <= toY) {
                return surfaceY;
            }
            cell += mapWidth;
        }
        return -1;
    }

    private static final void setPlayerX(int x) {
        int rowStart = playerRow * mapWidth;
        playerX = x;
        playerCell = rowStart + (playerColumn = x >> 4);
    }

    private static final void setPlayerY(int y) {
        playerY = y;
        playerCell = (playerRow = y >> 4) * mapWidth + playerColumn;
    }

    private static final boolean isWallAt(int x) {
        int cell = playerRow * mapWidth + (x >> 4);
        if (playerState == 0) {
            cell -= mapWidth;
        }
        if ((cellFlags[cell] & ~0x7f) == 0 && (cellFlags[cell - mapWidth] & ~0x7f) == 0) {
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
            if ((type = entityTypes[entity] - 50) >= 0 && entityHealth[entity] > 0 && type != 15 && type != 18 && type != 8 && type != 9
                    && (type != 8 || type != 9) && Math.abs(playerY - entityY[entity]) < 40
                    && Math.abs(playerX - entityX[entity]) >= (minDistance = 8 + getParam(181, type)) && Math.abs(entityX[entity] - x) < minDistance) {
                alertTimers[entity] = 40;
                x = entityX[entity] + (dx < 0 ? minDistance : -minDistance);
            }
        }
        setPlayerX(x);
        if (playerState != 1) {
            if (dx < 0) {
                x -= 8;
                if (isWallAt(x)) {
                    setPlayerX((x + 16 & ~0xf) + 8);
                } else if (playerX < 16) {
                    setPlayerX(16);
                }
            } else {
                x += 8;
                if (isWallAt(x)) {
                    setPlayerX((x - 16 | 0xf) - 8);
                }
                if (playerX > maxPlayerX) {
                    setPlayerX(maxPlayerX);
                }
            }
        } else if ((cellFlags[playerCell - mapWidth] & 0x40) != 0) {
            if (dx < 0) {
                setPlayerX(playerX + 16 & ~0xf);
            } else {
                setPlayerX(playerX - 16 | 0xf);
            }
        }
        if (grabbedEnemy >= 0) {
            if (Math.abs(playerX - entityX[grabbedEnemy]) > 13) {
                return 1;
            }
        } else {
            int groundY;
            if ((groundY = findGround(playerX, playerState <= 1 ? 1 : 3, playerY - 8, playerY + Math.abs(dx))) < 0) {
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
            gameState = 1006;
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
        playerHealth = 100;
        setPlayerX(respawnX);
        setPlayerY(respawnY);
        fallCheckY = playerY + 24;
        horizontalSpeed = 0;
        verticalSpeed = 0;
        facingLeft = playerX << 1 > mapPixelWidth;
        playerState = tileCollision[mapTiles[playerCell]] == 0 ? 4 : 0;
        stateTimer = 0;
        cameraX = respawnCameraX;
        cameraY = respawnCameraY;
        playerAnimFrame = -1;
        comboCount = 0;
        grabbedEnemy = -1;
        if (hidden) {
            cooldownFlags[4] = false;
            hidden = false;
        }
        if (isSpecialLevel()) {
            playerAnim = 15;
            playerAnimFrame = -1;
            playerState = 2;
            System.arraycopy(entityStartX, 0, entityX, 0, entityX.length);
            for (int entity = 0; entity < entityCount; entity++) {
                if (entityTypes[entity] == 73 || entityTypes[entity] == 74) {
                    resetEntity(entity);
                }
            }
        }
        refreshWeapon();
    }

    private static final void movePlayerY(int dy) {
        byte ceiling = 16;
        if (playerY + dy >= mapPixelHeight) {
            loseLife();
            return;
        }
        int oldY;
        setPlayerY((oldY = playerY) + dy);
        if (dy <= 0) {
            byte tile;
            if (playerY < 32 || (tile = tileCollision[mapTiles[playerCell - mapStride]]) >= 3 && (playerY & 0xf) < (ceiling = cursorTable[tile])) {
                setPlayerY((playerY + 16 & ~0xf) - 16 + ceiling);
                verticalSpeed = 0;
                return;
            }
        } else {
            fallCheck: {
                if (playerY >= fallCheckY && playerY < mapPixelHeight) {
                    fallCheckY = mapPixelHeight;
                    int cell = playerCell;
                    int rows = 0;
                    // four empty cells below the player mean a long fall
                    do {
                        if (tileCollision[mapTiles[cell]] != 0) {
                            break fallCheck;
                        }
                        rows++;
                        cell += mapWidth;
                    } while (rows != 4);
                    playerState = 4;
                }
            }
            for (int slot = activeFrom; slot < activeEnd; slot++) {
                short entity = activeIndices[slot];
                byte type = entityTypes[entity];
                if (Math.abs(playerX - entityX[entity]) <= 13 && type == 63 && enemyStates[entity] == 0 && entityY[entity] - 30 >= oldY
                        && entityY[entity] - 30 <= playerY) {
                    grabbedEnemy = entity;
                    setPlayerY(entityY[grabbedEnemy] - 30);
                    playerState = 0;
                    return;
                }
            }
            int groundY;
            if ((groundY = findGround(playerX, 1, oldY, playerY)) >= 0) {
                setPlayerY(groundY);
                playerState = 0;
                if (tileCollision[mapTiles[playerCell]] == 4) {
                    addEffect(-4, playerX, playerY, 0, facingLeft);
                }
            }
        }
    }

    private static final void setPlayerAnim(int anim) {
        short[] sizes = animSizes;
        playerAnim = anim;
        playerAnimFrame = sizes[anim] - 1;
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
        if (--enemyTimers[entity] < 0) {
            setEntityState(type, entity, nextState < 0 ? (int) enemyStates[entity] : nextState);
        }
    }

    private static final void setEntityState(int type, int entity, int state) {
        enemyStates[entity] = (byte) state;
        enemyTimers[entity] = (byte) (animSizes[spriteIdTable[type] + state] - 1);
    }

    private static final void hitEntity(int entity, int damage) {
        if (entityTypes[entity] != 65 && entityTypes[entity] != 68) {
            alertTimers[entity] = 40;
            if ((entityHealth[entity] -= damage) <= 0) {
                int type;
                if ((type = entityTypes[entity] - 50) != 8 && type != 9) {
                    setEntityState(type, entity, 3);
                } else {
                    entityTypes[entity] = 0;
                    addEffect(-1, entityX[entity], entityY[entity], 0, false);
                }
                int points;
                awardScore(points = getParam(184, type) << difficulty, entityX[entity], entityY[entity]);
                if (type >= 2 && type <= 7) {
                    bonusTimers[type - 2] += points;
                }
                if (type == 23) {
                    bonusTimers[5] += points;
                }
                entityCooldowns[entity] = 40;
                return;
            }
            onEntityHurt(entity);
            return;
        }
    }

    private static final void hitPlayer(int entity) {
        damagePlayer(getParam(180, entityTypes[entity] - 50));
        if (playerHealth > 0) {
            if (cooldownTimers[weaponIndex] == 0) {
                refreshWeapon();
            }
            setPlayerAnim(25 + weaponIndex);
            int push = animActive[entity] ? -16 : 16;
            byte tile = tileCollision[mapTiles[(playerY >> 4) * mapWidth + (playerX >> 4)]];
            if (isSolidAt(playerX, playerY, true) && tile != 5 && tile != 6) {
                attacking = false;
                playerState = 3;
                movePlayerX(push);
            }
        }
        playSound(8);
    }

    private static final void damagePlayer(int damage) {
        if (invulnerable) {
            return;
        }
        if (playerHealth <= 0) {
            return;
        }
        if (difficulty == 0 && damage >= 15) {
            damage = (damage << 1) / 3;
        }
        if ((playerHealth -= damage) <= 0) {
            playerHealth = 0;
            setPlayerAnim(12);
        }
    }

    // adds points and grants an extra life at every step of 1000 << difficulty
    private static final int addScore(int points) {
        int oldScore = score;
        int added = points;
        score = oldScore + points;
        int lifeStep = 1000 << difficulty;
        if (score / lifeStep != (score - points) / lifeStep && lives < 9) {
            lives = Math.min(++lives, 9);
            addEffect(-6, playerX, playerY - 40, 0, false);
            playSound(4);
        }
        return added;
    }

    private static final void awardScore(int points, int x, int y) {
        lastScoreGain = addScore(points);
        addEffect(-5, x, y - 4, 0, false);
    }

    private static final boolean canSeePlayer(int entity, boolean checkFacing, boolean playerHidden) {
        if (playerHidden) {
            return false;
        }
        if (checkFacing && playerX < entityX[entity] ^ animActive[entity]) {
            return false;
        }
        int dy;
        if ((dy = playerY + 16 - entityY[entity]) >= 0 && dy <= 35) {
            short x;
            if (Math.abs((x = entityX[entity]) - playerX) > 180 && (x < cameraX || x > cameraX + 240)) {
                return false;
            }
            int column = x >> 4;
            int row = (entityY[entity] >> 4) - 1;
            // the low bits of a cell's flags hold how far the line of sight reaches
            if (column < playerColumn) {
                if ((cellFlags[row * mapWidth + playerColumn] & 0x1f) >= playerColumn - column) {
                    return true;
                }
                return false;
            }
            if ((cellFlags[row * mapWidth + column] & 0x1f) >= column - playerColumn) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static final void updateWalker(int entity) {
        byte state;
        if ((state = enemyStates[entity]) == 3 && enemyTimers[entity] == 0) {
            if (--entityCooldowns[entity] == 0) {
                entityTypes[entity] = 0;
            }
            return;
        }
        int type = entityTypes[entity] - 50;
        int chasing = 0;
        short x;
        int distance = Math.abs((x = entityX[entity]) - playerX);
        int inRange = x > rangeMinX[entity] && x < rangeMaxX[entity] ? 1 : 0;
        if (alertTimers[entity] != 0 && entityHealth[entity] > 0) {
            alertTimers[entity]--;
            if (canSeePlayer(entity, inRange == 0, hidden)) {
                if (inRange != 0) {
                    alertTimers[entity] = 40;
                    if (distance > 12) {
                        animActive[entity] = playerX < x;
                    }
                }
                chasing = 1;
            }
        } else if (inRange != 0 && canSeePlayer(entity, true, hidden)) {
            alertTimers[entity] = 40;
        }
        boolean left;
        int facingPlayer = (left = animActive[entity]) ^ playerX > x && distance <= 24 ? 1 : 0;
        short minX = chasing != 0 ? rangeMinX[entity] : homeMinX[entity];
        short maxX = chasing != 0 ? rangeMaxX[entity] : homeMaxX[entity];
        int attack = 0;
        if (chasing != 0 && (attack = getParam(179, type)) == 3) {
            attack = playerState == 1 && playerX > minX - 16 && playerX < maxX + 16 && entityCooldowns[entity] == 0 ? 2 : 1;
        }
        if (entityCooldowns[entity] > 0) {
            entityCooldowns[entity]--;
        } else if (chasing != 0 && (attack == 1 || Math.abs(x - playerX) <= 24)) {
            setEntityState(type, entity, attack);
            if (attack == 1) {
                playSound(getParam(187, type));
            }
            entityCooldowns[entity] = (byte) getParam(175, type);
            return;
        }
        if (state != 0) {
            if (state == 4 && enemyTimers[entity] == 1) {
                animActive[entity] = !facingLeft;
                hitEntity(entity, weaponIndex == 1 ? 10 : 5);
                if (entityHealth[entity] > 0) {
                    short oldX = entityX[entity];
                    short newX;
                    if (animActive[entity]) {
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
            } else if (state == 1 && enemyTimers[entity] == (byte) getParam(174, type)) {
                addEffect(getParam(185, type), x, entityY[entity] - getParam(177, type), getParam(176, type), left);
            } else if (state == 2 && enemyTimers[entity] == 1 && facingPlayer != 0) {
                facingLeft = !animActive[entity];
                if (cooldownTimers[weaponIndex] == 0 && weaponIndex > 1) {
                    refreshWeapon();
                }
                hitPlayer(entity);
            }
            if (facingPlayer != 0 && !hidden) {
                tickEntityAnim(type, entity, 6);
                return;
            }
            tickEntityAnim(type, entity, 0);
            return;
        }
        int stopDistance = attackRanges[attack];
        if (chasing != 0 && distance <= stopDistance && distance > 12) {
            enemyTimers[entity] = 0;
            return;
        }
        if (left ^ x > (chasing != 0 && distance > 12 ? playerX : x <= minX ? (int) maxX : x >= maxX ? (int) minX : left ? (int) minX : (int) maxX)) {
            animActive[entity] = !left;
            return;
        }
        int newX;
        if (left) {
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
        entityX[entity] += animActive[entity] ? -2 : 2;
        entityY[entity] += down ? 6 : -6;
    }

    private static final void updateBomber(int entity) {
        int type = entityTypes[entity] - 50;
        switch (enemyStates[entity]) {
            case 0:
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
                entityX[entity] += animActive[entity] ? -2 : 2;
                break;
            case 4:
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
        if ((playerNear = playerX > homeMinX[entity] - 32 && playerX < homeMaxX[entity] + 32 && playerY <= entityY[entity] && playerY > entityY[entity] - 32 ? 1
                : 0) == 0 || distance <= 32) {
            setEntityState(type, entity, 0);
        }
        if (distance > 32 && playerNear != 0) {
            int seenByPlayer;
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
        if (enemyTimers[entity] == 0) {
            entityActiveFlags[entity] = 0;
            entityCooldowns[entity]--;
        }
        if (entityCooldowns[entity] < 0) {
            entityCooldowns[entity] = (byte) getParam(175, type);
            entityActiveFlags[entity] = 1;
        }
        if (entityActiveFlags[entity] == 1) {
            tickEntityAnim(type, entity, -1);
        }
    }

    private static final int entityCell(int entity, int dx) {
        return (entityY[entity] >> 4) * mapWidth + (entityX[entity] + dx >> 4);
    }
}
