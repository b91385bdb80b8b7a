import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static final byte[] actionDelays = new byte[] {8, 15, 16, 17, 2, 8, 5, 22, 6, 0, 0, 0};
	public static byte[] tileMap;
	public static short[] animOffsets;
	private static boolean hasInit;
	public static final short[] levelTimes = new short[] {1, 1, 9, 9, 200};
	public static final byte[] animDelays = new byte[] {21, 15, 20, 20};
	private static short[] tileData;
	private static int boundaryX;
	private static int bottomBound;
	private static byte[] tileTypes;
	private static byte[] cursorTable = new byte[] {0, 0, 0, 16, 16, 16, 16};
	public static byte[] entityTypes;
	private static short[] entityX;
	private static short[] entityY;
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
	private static short[] activeIndices;
	private static int activeFrom;
	private static int activeEnd;
	public static int playerX;
	public static int playerY;
	public static boolean facingLeft;
	public static boolean attacking = false;
	private static int comboState;
	private static int canHit;
	public static int stepCounter;
	public static int checkpointCount;
	private static int extraLives;
	private static int actionTimer;
	private static short[] cooldownTimers = new short[5];
	private static boolean[] cooldownFlags = new boolean[5];
	private static int actionLevel;
	private static boolean actionDone;
	private static boolean walkerBusy;
	public static int level;
	public static int difficulty;
	private static int pathLength;
	private static int pathStartX;
	private static int pathEndX;
	private static int pathSteps;
	private static int pathStep;
	private static short[] enemyX;
	private static short[] enemyY;
	private static short[] enemyFrames;
	private static int pathIndex;
	private static int currentSlot;
	private static boolean shakeActive;
	private static boolean attackStarted;
	public static int cameraX;
	private static int sparkTimer;
	private static int lastPlayerY;
	private static int prevCol;
	private static final int[] rowOffsetX = new int[10];
	public static int keyHoldTime = 0;
	private static int keyRepeatTimer = 0;
	private static int lastKey;
	private static int lastPressed;
	private static int tempKey;
	private static int splashTimer;
	private static int cellCount;

	private static final void updateGrabber(int slot) {
		int dx = Math.abs(playerX - entityX[slot]);
		boolean sameRow = playerY == entityY[slot];
		int tile = tileIndexAt(slot, 0);
		// nothing solid below: start falling
		if (tileTypes[tileData[tile]] == 0) {
			setAnimation(13, slot, 2);
			attacking = false;
		}
		switch (enemyStates[slot]) {
		case 0:
			if (dx < 28 && dx > 14 && canHit != 0 && sameRow && playerX < entityX[slot] ^ facingLeft) {
				setAnimation(13, slot, 1);
				if (dx >= 14 && playerX < entityX[slot] ^ facingLeft) {
					attacking = true;
				}
			}
			break;
		case 1:
			if (entityX[slot] >= 20 && entityX[slot] <= boundaryX - 20 && tileTypes[tileData[tileIndexAt(slot, -20)]] != 3
					&& tileTypes[tileData[tileIndexAt(slot, 20)]] != 3 && checkpointCount > 0 && enemyScores[slot] == checkpointCount) {
				if (facingLeft && playerX > entityX[slot] && sameRow) {
					entityX[slot] = (short) (playerX - 28);
				}
				if (!facingLeft && playerX < entityX[slot] && sameRow) {
					entityX[slot] = (short) (playerX + 28);
				}
				if (canHit != 0 && dx <= 28) {
					tickTimer(13, slot, -1);
					break;
				}
				setAnimation(13, slot, 0);
				attacking = false;
				break;
			}
			setAnimation(13, slot, 0);
			attacking = false;
			break;
		case 2:
			if (findSurface(entityX[slot], 1, entityY[slot], entityY[slot] + 6) == -1 && entityY[slot] < bottomBound) {
				entityY[slot] += 6;
				break;
			}
			entityTypes[slot] = 0;
			spawnExplosion(entityX[slot], entityY[slot], 30, -1);
			break;
		default:
			break;
		}
		// remember the health seen this frame to detect damage on the next one
		enemyScores[slot] = (short) checkpointCount;
	}

	private static final void stepPathWaypoint(int slot, boolean diag) {
		if (diag) {
			pathIndex ++;
		} else {
			pathIndex --;
		}

		pathStartX = entityX[slot];
		pathEndX = randomRange(enemyX[pathIndex] + 4, enemyY[pathIndex] - 4);
		pathSteps = Math.max(Math.abs(entityY[slot] - enemyFrames[pathIndex]) / 6, Math.abs(entityX[slot] - pathEndX) / 4);
		animActive[slot] = pathEndX < entityX[slot];
		setAnimation(12, slot, 5);
	}

	private static final void updateSprite(int slot) {
		int i = entityTypes[slot] - 50;
		if (entityTimers[slot] <= 0 && enemyStates[slot] != 3) {
			setAnimation(i, slot, 3);
			return;
		}
		currentSlot = slot;
		boolean l = canReach(slot, true, false) && playerX > enemyX[pathIndex] - 8 && playerX < enemyY[pathIndex] + 8;
		int x = Math.abs(playerX - entityX[slot]);
		switch (enemyStates[slot]) {
		case 0: {
			int dy = Math.abs(playerY - entityY[slot]);
			if (l) {
				if (enemyScores[slot] > 0) {
					enemyScores[slot] --;
				}

				if (x <= 48) {
					if (enemyScores[slot] <= 0) {
						enemyScores[slot] = (short) (12 >> difficulty);
						setAnimation(i, slot, 4);
					}
					break;
				}
				if (animActive[slot]) {
					entityX[slot] -= 4;
					break;
				}
				entityX[slot] += 4;
				break;
			}
			if (--enemyCooldowns[slot] <= 0) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				if (playerY <= enemyFrames[0] + 40 && playerY >= enemyFrames[pathLength - 1] - 40) {
					int direction = playerY > entityY[slot] ? -1 : 1;
					if (Math.abs(playerY - enemyFrames[pathIndex + direction]) < 8) {
						direction = 0;
					}

					if (dy < Math.abs(entityY[slot] - enemyFrames[pathIndex + direction]) && (comboState == 0 || comboState == 1) && stepCounter > 7
							&& dy > 4) {
						playerY++;
						comboState = 3;
						faceTowardPlayer(slot);
						playEffect(8);
						attackStarted = true;
						setAnimation(i, slot, 1);
						break;
					}

					if (playerY > entityY[slot]) {
						if (pathIndex > 0) {
							shakeActive = false;
							stepPathWaypoint(slot, shakeActive);
						}
						break;
					}
					if (pathIndex < pathLength - 1) {
						shakeActive = true;
						stepPathWaypoint(slot, shakeActive);
					}
					break;
				}
				attackStarted = true;
				setAnimation(i, slot, 1);
				break;
			}
			if (entityX[slot] < enemyX[pathIndex]) {
				animActive[slot] = false;
			}

			if (entityX[slot] > enemyY[pathIndex]) {
				animActive[slot] = true;
			}

			entityX[slot] += animActive[slot] ? -4 : 4;
			break;
		}
		case 1:
			if (enemyTimers[slot] == 0) {
				attackStarted = false;
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				setAnimation(i, slot, 0);
			}
			break;
		case 2:
			setAnimation(i, slot, 0);
			break;
		case 3:
			switch (enemyTimers[slot]) {
			case 0:
				entityTypes[slot] = 0;
				advanceWave(false);
				break;
			case 2:
				spawnEffect(-1, entityX[slot] + 8, entityY[slot] - 8, 0, false);
				break;
			case 3:
				spawnEffect(-1, entityX[slot] - 8, entityY[slot] + 8, 0, false);
				break;
			case 4:
				spawnEffect(-1, entityX[slot] - 8, entityY[slot] - 8, 0, false);
				break;
			case 5:
				spawnEffect(-1, entityX[slot] + 8, entityY[slot] + 8, 0, false);
				break;
			default:
				break;
			}
			break;
		case 4:
			if (enemyTimers[slot] == 0) {
				if (checkpointCount > 0 && x <= 48 && Math.abs(playerY - entityY[slot]) < 48) {
					attack(slot);
				}

				setAnimation(i, slot, 0);
			}
			break;
		case 5: {
			// jump along an arc between two path levels
			short start = shakeActive ? enemyFrames[pathIndex - 1] : enemyFrames[pathIndex + 1];
			short end = enemyFrames[pathIndex];
			int height = 4 + Math.abs(end - start) / 2;
			pathStep ++;
			entityX[slot] = (short) (pathStartX + pathStep * (pathEndX - pathStartX) / pathSteps);
			entityY[slot] = (short) (start + pathStep * (end - start) / pathSteps - (height - height * square(2 * pathStep - pathSteps) / square(pathSteps)));
			if (pathStep >= pathSteps) {
				entityY[slot] = enemyFrames[pathIndex];
				entityX[slot] = (short) pathEndX;
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				pathStep = 0;
				faceTowardPlayer(slot);
				setAnimation(i, slot, 0);
				break;
			}
			entityX[slot] += animActive[slot] ? -4 : 4;
			break;
		}
		default:
			break;
		}
		tickTimer(i, slot, -1);
	}

	private static final void updateWalker(int slot) {
		int i = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		case 0:
			if (entityX[slot] > animFrame[slot]) {
				entityX[slot] -= 4;
			} else {
				for (int i3 = activeFrom; i3 < activeEnd; i3 ++) {
					short other = activeIndices[i3];
					if (entityTypes[other] == 19) {
						setAnimation(i, slot, 1);
						enemyScores[slot] = other;
					}
				}
			}
			tickTimer(i, slot, -1);
			return;
		case 1:
			if (enemyTimers[slot] != 0) {
				tickTimer(i, slot, -1);
				return;
			}
			entityTypes[enemyScores[slot]] = 0;
			animActive[slot] = false;
			walkerBusy = false;
			setAnimation(i, slot, 2);
			return;
		case 2:
			if (entityX[slot] + 4 > (short) (boundaryX - 16)) {
				entityTypes[slot] = 0;
				advanceWave(true);
			} else {
				entityX[slot] += 4;
			}
			tickTimer(i, slot, -1);
			break;
		default:
			break;
		}
	}

	private static final void faceTowardPlayer(int slot) {
		animActive[slot] = playerX < entityX[slot];
	}

	private static final void updateBouncer(int slot) {
		int i = entityTypes[slot] - 50;
		if (checkpointCount > 0 && Math.abs(playerX - entityX[slot]) < getAnimValue(181, i) + 8
				&& Math.abs(playerY - entityY[slot]) < (entityY[slot] < playerY ? 40 : 20)) {
			faceTowardPlayer(slot);
			facingLeft = !animActive[slot];
			attack(slot);
		}

		if (entityX[slot] <= animFrame[slot]) {
			animActive[slot] = false;
		}

		if (entityX[slot] >= animSpeed[slot]) {
			animActive[slot] = true;
		}

		if (i == 22) {
			if (enemyStates[slot] == 1) {
				if (enemyTimers[slot] == 0) {
					setAnimation(i, slot, 0);
					enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				}
			} else if (--enemyCooldowns[slot] < 0) {
				setAnimation(i, slot, 1);
			}
		}

		int speed = i == 21 ? 1 : 2;
		entityX[slot] += animActive[slot] ? -speed : speed;
		tickTimer(i, slot, -1);
	}

	private static final void fireShot(int slot, int i3) {
		faceTowardPlayer(slot);
		spawnEffect(getAnimValue(185, 19), entityX[slot], entityY[slot] - getAnimValue(177, 19), getAnimValue(176, 19), animActive[slot]);
		setAnimation(i3, slot, 0);
	}

	private static final void updateTurret(int slot, int accelEnemies) {
		int i = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		case 0:
			if (canReach(slot, false, false) && playerX > animFrame[slot] && playerX < animSpeed[slot]) {
				faceTowardPlayer(slot);
			} else {
				if (entityX[slot] <= animFrame[slot]) {
					animActive[slot] = false;
				}

				if (entityX[slot] >= animSpeed[slot]) {
					animActive[slot] = true;
				}
			}

			if ((accelEnemies & 2) == 0) {
				if (animActive[slot]) {
					entityX[slot]--;
				} else {
					entityX[slot]++;
				}
			}
			tickTimer(i, slot, -1);
			break;
		case 1:
			if (i == 20 && enemyScores[slot] == 0) {
				boolean l = false;
				for (int i3 = activeFrom; i3 < activeEnd; i3 ++) {
					short other = activeIndices[i3];
					if (entityTypes[other] == 15) {
						l = true;
						short x1 = (short) (entityX[other] - 25);
						short x2 = (short) (entityX[other] + 25);
						if (Math.abs(entityX[slot] - x1) < Math.abs(entityX[slot] - x2) && x1 > animFrame[slot]) {
							enemyScores[slot] = x1;
						} else if (x2 < animSpeed[slot]) {
							enemyScores[slot] = x2;
						} else {
							enemyScores[slot] = x1;
						}
					}
				}

				if (!l) {
					fireShot(slot, i);
					return;
				}
				animActive[slot] = enemyScores[slot] < entityX[slot];
				setAnimation(i, slot, 2);
				return;
			}
			if (i == 20) {
				if (--enemyCooldowns[slot] <= 0) {
					setAnimation(i, slot, 3);
					return;
				}
				tickTimer(i, slot, -1);
				return;
			}
			if (--enemyCooldowns[slot] <= 0) {
				fireShot(slot, i);
				break;
			}
			tickTimer(i, slot, -1);
			break;
		case 2:
			if (enemyScores[slot] != entityX[slot]) {
				if ((accelEnemies & 2) == 0) {
					if (animActive[slot]) {
						entityX[slot]--;
					} else {
						entityX[slot]++;
					}
				}
			} else {
				for (int i3 = activeFrom; i3 < activeEnd; i3 ++) {
					short other = activeIndices[i3];
					if (entityTypes[other] == 15 && Math.abs(entityX[other] - entityX[slot]) < 50) {
						animActive[slot] = entityX[slot] > entityX[other];
					}
				}
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				setAnimation(i, slot, 1);
			}
			tickTimer(i, slot, -1);
			break;
		case 3:
			if (enemyCooldowns[slot] <= 0 && enemyTimers[slot] == 0) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				setAnimation(i, slot, 1);
				break;
			}
			tickTimer(i, slot, -1);
			break;
		default:
			break;
		}

		if (Math.abs(playerX - entityX[slot]) < getAnimValue(181, i) && checkpointCount > 0 && Math.abs(playerY - entityY[slot]) < 30 && enemyStates[slot] == 0) {
			faceTowardPlayer(slot);
			facingLeft = !animActive[slot];
			attack(slot);
		}
	}

	private static final void spawnMinions(int slot) {
		int i = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		case 0:
			if (entityTimers[slot] == 1) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				setAnimation(i, slot, 1);
				return;
			}
			tickTimer(i, slot, -1);
			return;
		case 1:
			if (--enemyCooldowns[slot] < 0) {
				entityTimers[slot] = 0;
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				for (int i3 = 1; i3 <= 2; i3 ++) {
					int child = enemyScores[slot] + i3;
					if (entityTypes[child] == 0) {
						int tier = level < 3 ? 0 : level < 5 ? 1 : 2;
						byte childType = (byte) (i3 > 1 ? 55 + tier : 52 + tier);
						int childIndex = childType - 50;
						int offset = 16 * i3;
						// spawn just outside the visible area on either side
						int leftX = cameraX - offset < animX[slot] ? animY[slot] - offset : animX[slot] + offset;
						int rightX = cameraX + 240 + offset > animY[slot] ? animX[slot] + offset : animY[slot] - offset;
						int x = nextRandomMasked(1) == 0 ? leftX : rightX;
						entityTypes[child] = childType;
						entityTimers[child] = (short) getAnimValue(178, childIndex);
						entityX[child] = (short) x;
						faceTowardPlayer(child);
						enemyFlashTimers[child] = 40;
						enemyCooldowns[child] = (byte) getAnimValue(175, childIndex);
						enemyStates[child] = 6;
					}
				}
				setAnimation(i, slot, 0);
				return;
			}
			tickTimer(i, slot, -1);
			break;
		default:
			break;
		}
	}

	private static final void updateAlert(int slot) {
		boolean l = Math.abs(playerX - entityX[slot]) < 16 && Math.abs(playerY - entityY[slot]) < 48;
		int i = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		case 0:
			if (enemyScores[slot] == 1) {
				if (enemyCooldowns[slot] <= 0) {
					enemyScores[slot] = 0;
					return;
				}
				enemyCooldowns[slot]--;
			}

			if (l && enemyScores[slot] == 0 && !actionDone) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				setAnimation(i, slot, 1);
				enemyScores[slot] = 1;
				return;
			}
			break;
		case 1:
			if (!l) {
				setAnimation(i, slot, 2);
				return;
			}
			break;
		case 2:
			if (l) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				setAnimation(i, slot, 0);
				return;
			}
			if (--enemyCooldowns[slot] <= 0) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				setAnimation(i, slot, 3);
				playEffect(10);
				return;
			}
			tickTimer(14, slot, -1);
			return;
		case 3:
			if (--enemyCooldowns[slot] <= 0) {
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				setAnimation(i, slot, 0);
				return;
			}
			if (enemyScores[slot] == 1) {
				for (int i3 = activeFrom; i3 < activeEnd; i3 ++) {
					short other = activeIndices[i3];
					if (entityTypes[other] == 58 || entityTypes[other] == 59) {
						enterChaseState(other);
						enemyScores[slot] = 0;
					}
				}
			}
			tickTimer(14, slot, -1);
			break;
		default:
			break;
		}
	}

	private static final void tryAttack(int slot, int kind, int itemType) {
		int i = entityTypes[slot] - 50;
		switch (enemyStates[slot]) {
		case 0:
			if (isNear(slot) && cooldownTimers[kind] < levelTimes[kind]) {
				boolean notify = itemType == 66 || itemType == 67;
				enemyCooldowns[slot] = (byte) getAnimValue(175, i);
				setAnimation(i, slot, 1);
				applyDamage(slot, kind, 1, true, true, notify);
				return;
			}
			break;
		case 1:
			if (--enemyCooldowns[slot] <= 0) {
				setAnimation(i, slot, 0);
				return;
			}
			setAnimation(i, slot, 1);
			break;
		default:
			break;
		}
	}

	private static final void enterChaseState(int slot) {
		int i = entityTypes[slot] - 50;
		entityTypes[slot] = (byte) (i == 8 ? 52 : 54);
		entityTimers[slot] = (short) getAnimValue(178, i);
		enemyFlashTimers[slot] = 40;
		enemyCooldowns[slot] = (byte) getAnimValue(175, i == 8 ? 2 : 4);
		enemyStates[slot] = 6;
	}

	private static final void updateIdle2(int slot) {
		if (entityTimers[slot] <= 0) {
			entityTypes[slot] = 0;
			return;
		}
		int i = entityTypes[slot] - 50;
		if (playerX < animSpeed[slot] && playerX > animFrame[slot] && playerY == entityY[slot] && comboState != 1 && !actionDone
				|| entityTimers[slot] < getAnimValue(178, i)) {
			enterChaseState(slot);
			return;
		}
		tickTimer(i, slot, -1);
	}

	private static final void applyAreaDamage(int x1, int x2, int y, int i4) {
		for (int i6 = activeFrom; i6 < activeEnd; i6 ++) {
			short other = activeIndices[i6];
			try {
				byte x;
				if ((x = entityTypes[other]) != 0 && (entityX[other] >= x1 && entityX[other] <= x2 && y <= entityY[other]
						&& y >= entityY[other] - 33 && x >= 50 && entityTimers[other] > 0)) {
					damageEnemy(other, i4);
				}
			} catch (Exception ex) {
			}
		}

		if (playerX >= x1 && playerX <= x2 && y <= playerY + 8 && y >= playerY - 40 - 8 && i4 != 0) {
			drainEnergy(i4);
			playEffect(9);
		}
	}

	private static final void applyDamage(int slot, int kind, int amount, boolean permanent, boolean keepEntity, boolean notifyRiders) {
		if (!isNear(slot)) {
			return;
		}
		short x;
		short x0;
		if ((x = cooldownTimers[kind]) >= (x0 = levelTimes[kind]) && (cooldownFlags[kind] || !permanent)) {
			return;
		}
		cooldownTimers[kind] = (short) Math.min(x0, x + amount);
		if (permanent && !cooldownFlags[kind]) {
			if (actionTimer < 0) {
				actionLevel = kind;
			}
			cooldownFlags[kind] = true;
		}
		if (!keepEntity) {
			entityTypes[slot] = 0;
		}

		if (notifyRiders && (kind == 2 || kind == 3)) {
			for (int i5 = activeFrom; i5 < activeEnd; i5 ++) {
				short other = activeIndices[i5];
				if ((entityTypes[other] == 65 || entityTypes[other] == 68) && Math.abs(entityX[slot] - entityX[other]) < 32 && !actionDone) {
					entityTimers[other] = 1;
				}
			}
		}

		playEffect(4);
	}

	private static final void collectPowerup(int slot, int l) {
		if (isNear(slot)) {
			if (entityTypes[slot] == 5 && checkpointCount < 100) {
				checkpointCount = Math.min(checkpointCount + l, 100);
				entityTypes[slot] = 0;
				playEffect(4);
			}

			if (entityTypes[slot] == 6 && extraLives < 9) {
				extraLives = Math.min(extraLives + l, 9);
				spawnEffect(-6, entityX[slot], entityY[slot], 0, false);
				entityTypes[slot] = 0;
				playEffect(4);
			}
		}
	}

	private static final int getTickDelay() {
		if (comboState != 1) {
			return 40;
		}
		return 15;
	}
}
