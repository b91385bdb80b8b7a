import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{

	public static byte spriteBytes[];

	public static byte animBytes[];

	public static short objectSpriteIds[];

	public static short animFrameCounts[];

	// Game state
	public static int gameState;

	public static int itemTimer;

	public static Graphics backBuffer;

	public static final short fullAmmo[] = { 1, 1, 9, 9, 200 };

	public static final byte stepOffsets[] = { 1, -1, 2, 2 };

	public static final byte hitSizes[] = { 21, 15, 20, 20 };

	public static final short enemyAnimBase[] = { 
        1, 42, 42, 51, 60, 
        69, 78, 87, 96, 97, 
        107, 109, 98, 104, 
        111, 123, 107, 109, 
        125, 115, 119, 127, 
        128, 130, 137, 145, 
        146, 147, 140, 149 
    };

	private static short tileMap[];

	private static int mapWidth;

	private static final byte shotOffsetX[] = { 0, 8, 0, 0, 12, -4, 12 };

	private static byte shotOffsetY[] = { 0, 0, 0, 16, 16, 16, 16 };

	// Entity tables
	public static byte objectTypes[];

	private static short
	objectX[],
	objectY[],
	objectValues[];

	private static boolean objectFlipped[];

	private static short objectHealth[];

	private static byte objectStates[],
	objectFrames[],
	objectActions[];

	public static short bonusTimers[] = new short[8];

	// Effects
	private static byte effectTypes[] = new byte[65];

	private static short
	effectX[] = new short[65];

	private static short
	effectY[] = new short[65];

	private static boolean
	effectFlipped[] = new boolean[65];

	private static short
	effectFrames[] = new short[65];

	private static short effectTimers[] = new short[65];

	private static int effectCount;

	private static short visibleObjects[];

	private static int

	visibleStart,

	visibleEnd;

	public static int

	playerX,

	playerY;

	public static boolean playerFlipped;

	public static boolean playerAltPose = false;

	private static int playerMode;

	private static int playerAnimFrame;

	public static boolean duckRequested;

	public static int pendingAction;

	private static int bonusPoints;

	public static int health;

	private static int lives;

	private static int actionAnim;

	private static int actionFrame;

	private static short ammo[] = new short[5];

	private static boolean weaponOwned[] = new boolean[5];

	private static int currentWeapon;

	private static int actionTarget;

	private static boolean specialMode;

	private static int elapsedTime;

	public static boolean cheatMode;

	public static boolean cheatUsed;

	public static boolean dropRequested;

	private static int indicatorFrame;

	public static int level;

	public static int indicatorMode = -1;

	public static int difficulty;

	private static int bossIndex;

	private static boolean screenShake;

	private static int frameCounter;

	// Camera
	public static int cameraX;
	public static int cameraY;

	private static int cameraTileX;

	private static int cameraTileY;

	private static int maxCameraX;

	private static int maxCameraY;

	public static boolean redrawAll;

	public static int wrapColumns;

	private static final int tileColumns[] = new int[16];

	private static final int tileRows[] = new int[21];

	private static int bufferOffsetX;

	private static int bufferOffsetY;

	private static int bufferColumn;

	private static int bufferRow;

	public static Image offscreenImage;

	public static Graphics offscreenGraphics;

	public static int playerScreenY;

	private static short tileSourceX[];

	private static short tileSourceY[];

	public static Image tilesetImage;

	private static int prevPlayerX;

	private static final byte bobOffsets[] = { 0, 1, 2, 1 };

	// Key sequences typed as digits, one hex nibble per key
	private static final int cheatCodes[] = {
		0x726260, 0x027670, 0x043250, 0x538350, 0x026770
	};

	private static final int cheatMasks[] = {
		0xFFFFFFF, 0x0FFFFFF, 0x0FFFFFF, 0xFFFFFFF, 0x0FFFFFF};

	public static int cheatInput = -1;

	private static int menuTextX;

	private static int menuAlign;

	public static int[] menuItems;

	private static int menuTop;

	public static int menuItemCount;

	public static int menuSelection;

	private static final int menuPaddings[] = { 5, 20, 30 };

	private static final int recordValues[] = new int[10];

	private static int tickCount;

	private static int tickLimit;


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
		for(int i = 0; i < 16; i++)
			tileColumns[i] = (cameraTileX + i) % wrapColumns;
		for(int j = 0; j < 21; j++)
			tileRows[j] = cameraTileY + j;
		for(int k = 0; k < 16; k++)
		{
			int l = k << 4;
			int i1 = 0;
			for(int l1 = 0; l1 < 21; l1++)
			{
				offscreenGraphics.setClip(l, i1, 16, 16);
				short s4 = tileMap[tileRows[l1] * mapWidth + tileColumns[k]];
				offscreenGraphics.drawImage(tilesetImage, l - tileSourceX[s4], i1 - tileSourceY[s4], 0);
				i1 += 16;
			}

		}

		redrawAll = false;
	}

	// Updates only the tile column/row that scrolled into view, then blits the buffer in four pieces
	private static void scrollMap()
	{
		int i1 = cameraTileX;
		int j1 = cameraTileY;
		cameraTileX = cameraX >> 4;
		cameraTileY = cameraY >> 4;
		int k1 = cameraTileX - i1;
		int l1 = cameraTileY - j1;
		if(Math.abs(k1) < 2 && Math.abs(l1) < 2 && !redrawAll)
		{
			if(k1 != 0)
			{
				int i2;
				int j2;
				if(k1 < 0)
				{
					bufferColumn--;
					if(bufferColumn < 0)
						bufferColumn = 15;
					i2 = cameraTileX;
					j2 = bufferColumn;
				} else
				{
					j2 = bufferColumn;
					bufferColumn++;
					if(bufferColumn == 16)
						bufferColumn = 0;
					i2 = (cameraTileX + 16 - 1) % wrapColumns;
				}
				tileColumns[j2] = i2;
				bufferOffsetX = bufferColumn << 4;
				int l2 = j2 << 4;
				for(int k3 = 0; k3 < 21; k3++)
				{
					int l3 = k3 << 4;
					short s5 = tileMap[tileRows[k3] * mapWidth + i2];
					offscreenGraphics.setClip(l2, l3, 16, 16);
					offscreenGraphics.drawImage(tilesetImage, l2 - tileSourceX[s5], l3 - tileSourceY[s5], 0);
				}

			}
			if(l1 != 0)
			{
				int j2;
				int i3;
				if(l1 < 0)
				{
					bufferRow--;
					if(bufferRow < 0)
						bufferRow = 20;
					j2 = cameraTileY;
					i3 = bufferRow;
				} else
				{
					i3 = bufferRow;
					bufferRow++;
					if(bufferRow == 21)
						bufferRow = 0;
					j2 = cameraTileY + 21 - 1;
				}
				tileRows[i3] = j2;
				bufferOffsetY = bufferRow << 4;
				int i4 = i3 << 4;
				for(int j4 = 0; j4 < 16; j4++)
				{
					int i5 = j4 << 4;
					short s6 = tileMap[j2 * mapWidth + tileColumns[j4]];
					offscreenGraphics.setClip(i5, i4, 16, 16);
					offscreenGraphics.drawImage(tilesetImage, i5 - tileSourceX[s6], i4 - tileSourceY[s6], 0);
				}

			}
		} else
		{
			redrawTiles();
		}
		int j2 = -(cameraX & 0xf) - bufferOffsetX;
		int i3 = -(cameraY & 0xf) - bufferOffsetY + 0;
		backBuffer.setClip(0, 0, 240, 320);
		backBuffer.drawImage(offscreenImage, j2, i3, 0);
		backBuffer.drawImage(offscreenImage, 256 + j2, i3, 0);
		backBuffer.drawImage(offscreenImage, j2, 336 + i3, 0);
		backBuffer.drawImage(offscreenImage, 256 + j2, 336 + i3, 0);
	}

	private static void renderWorld()
	{
		int k1 = cameraX + (playerX - prevPlayerX);
		cameraX = Math.min(Math.max(playerX - (playerFlipped ? 180 : 60), k1 - 4), k1 + 4);
		cameraY = playerY - playerScreenY;
		cameraX = Math.max(Math.min(cameraX, maxCameraX), 0);
		cameraY = Math.max(Math.min(cameraY, maxCameraY), 0);
		playerScreenY = playerY - cameraY;
		int l1 = cameraY - 0;
		scrollMap();
		int i2 = 0;
		if(screenShake)
			i2 = (frameCounter & 2) == 0 ? -1 : 1;
		for(int j2 = visibleStart; j2 < visibleEnd; j2++)
		{
			short s3 = visibleObjects[j2];
			byte s5;
			if((s5 = objectTypes[s3]) >= 50 || s5 == 23)
				continue;
			int k3 = objectY[s3] - l1;
			if(s5 == 35)
			{
				if(isNearObject(s3, playerX, playerY))
					drawPlayerSprite(objectX[s3], objectY[s3]);
				drawSpritesOfKind(s3, objectX[s3], objectY[s3]);
				drawEffects(s3, objectX[s3], objectY[s3]);
			} else
			{
				if(s5 == 14)
					k3 -= bobOffsets[((frameCounter >> 1) + s3) % 4];
				drawSprites(backBuffer, objectSpriteIds[s5], objectX[s3] - cameraX + i2, k3);
			}
		}

		for(int k2 = visibleStart; k2 < visibleEnd; k2++)
		{
			short s4 = visibleObjects[k2];
			int i6;
			if((i6 = objectTypes[s4] - 50) < 0 || i6 == 23)
				continue;
			int k5 = i2;
			if(i6 == 12)
				k5 = 0;
			byte s6;
			if((s6 = objectStates[s4]) == 0 && objectActions[s4] == 0 && getAnimFrame(183, i6) != 0)
				s6 = 5;
			int x;
			if(i6 == 29 && s6 == 1)
			{
				if(playerX < objectX[s4])
					x = 510;
				else
					x = 511;
			} else
			if(s6 == 6)
				x = getAnimFrame(168, i6);
			else
				x = getAnimFrame(enemyAnimBase[i6] + s6, objectFrames[s4]);
			drawSpritesFlipped(backBuffer, x, objectX[s4] - cameraX + k5, objectY[s4] - l1, objectFlipped[s4]);
		}

		int x;
		if(specialMode)
		{
			if(ammo[4] < 15)
				x = (frameCounter & 2) == 0 ? getAnimFrame(2, playerAnimFrame % animFrameCounts[2]) : 391;
			else
				x = playerMode != 3 && playerMode != 4 && playerMode != 2 ? getAnimFrame(6, playerAnimFrame % animFrameCounts[6]) : 107;
		} else
		if(actionFrame >= 0 && (playerMode != 4 || actionTarget >= 0))
		{
			if(currentWeapon == 3)
				x = playerMode != 3 && playerMode != 2 ? getAnimFrame(actionAnim, actionFrame) : 70;
			else
				x = getAnimFrame(actionAnim, actionFrame);
		} else
		{
			int l;
			if((l = currentWeapon) == 4)
				l = 0;
			if(playerMode > 1)
				x = (playerMode == 4 ? 89 : playerMode == 3 ? 77 : 81) + l;
			else
			if(playerAnimFrame == 0)
				x = getAnimFrame(playerMode == 1 ? 24 : 23, l);
			else
			{
				int anim = playerAltPose ? 33 : (playerMode == 1 ? 7 : 2) + l;
				x = getAnimFrame(anim, playerAnimFrame % animFrameCounts[anim]);
			}
		}
		drawSpritesFlipped(backBuffer, x, playerX - cameraX, playerY - l1, playerFlipped);
		drawEffectSprites(l1);
		for(int l2 = visibleStart; l2 < visibleEnd; l2++)
		{
			short s7 = visibleObjects[l2];
			byte byte1;
			if((byte1 = objectTypes[s7]) == 23)
			{
				int k4 = objectY[s7] - l1;
				drawSprites(backBuffer, objectSpriteIds[byte1], objectX[s7] - cameraX, k4);
			}
		}

		drawHud();
	}

	private static final boolean isNearObject(int j, int k, int l)
	{
		if(k > objectX[j] + 25 - 14 && k < objectX[j] + 25 + 14 && l < objectY[j] + 32 && l > objectY[j] - 27)
			return true;
		else
			return false;
	}

	private static final void drawEffects(int i, int j, int k)
	{
		int l = cameraY - 0;
		int i1 = isBonusStage() ? 0 : cameraX;
		for(int j1 = 0; j1 < effectCount; j1++)
		{
			byte byte0;
			if(!isNearObject(i, effectX[j1], effectY[j1]) || (byte0 = effectTypes[j1]) == 0)
				continue;
			if(byte0 > 0)
				drawSpritesClippedFlipped(backBuffer, getAnimFrame(170, byte0), effectX[j1] - i1 - 25, effectY[j1] - l, j, k, effectFlipped[j1]);
			else
			if(byte0 != -5 && byte0 != -6)
				drawSpritesClipped(backBuffer, getAnimFrame(152 - byte0, effectFrames[j1]), effectX[j1] - i1 - 25, effectY[j1] - l, j, k);
		}

	}

	private static final void drawSpritesOfKind(int i, int j, int k)
	{
		int l = cameraY - 0;
		for(int i1 = visibleStart; i1 < visibleEnd; i1++)
		{
			short s1 = visibleObjects[i1];
			int k1;
			if(!isNearObject(i, objectX[s1], objectY[s1]) || (k1 = objectTypes[s1] - 50) < 0 || k1 == 23)
				continue;
			byte byte0;
			if((byte0 = objectStates[s1]) == 0 && objectActions[s1] == 0 && getAnimFrame(183, k1) != 0)
				byte0 = 5;
			int byte1;
			if(k1 == 29 && byte0 == 1)
			{
				if(playerX < objectX[s1])
					byte1 = 510;
				else
					byte1 = 511;
			} else
			if(byte0 == 6)
				byte1 = getAnimFrame(168, k1);
			else
				byte1 = getAnimFrame(enemyAnimBase[k1] + byte0, objectFrames[s1]);
			drawSpritesClippedFlipped(backBuffer, byte1, objectX[s1] - cameraX - 25, objectY[s1] - l, j, k, objectFlipped[s1]);
		}

	}

	private static final void drawPlayerSprite(int i, int j)
	{
		int k = cameraY - 0;
		int byte0;
		if(specialMode)
		{
			if(ammo[4] < 15)
				byte0 = (frameCounter & 2) == 0 ? getAnimFrame(2, playerAnimFrame % animFrameCounts[2]) : 391;
			else
				byte0 = playerMode != 3 && playerMode != 4 && playerMode != 2 ? getAnimFrame(6, playerAnimFrame % animFrameCounts[6]) : 107;
		} else
		if(actionFrame >= 0 && (playerMode != 4 || actionTarget >= 0))
			byte0 = playerMode != 3 && playerMode != 2 ? getAnimFrame(actionAnim, actionFrame) : currentWeapon == 2 ? 69 : currentWeapon == 3 ? 70 : getAnimFrame(actionAnim, actionFrame);
		else
		{
			int l;
			if((l = currentWeapon) == 4)
				l = 0;
			if(playerMode > 1)
				byte0 = (playerMode == 4 ? 89 : playerMode == 3 ? 77 : 81) + l;
			else
			if(playerAnimFrame == 0)
				byte0 = getAnimFrame(playerMode == 1 ? 24 : 23, l);
			else
			{
				int anim = (playerMode == 1 ? 7 : 2) + l;
				byte0 = getAnimFrame(anim, playerAnimFrame % animFrameCounts[anim]);
			}
		}
		drawSpritesClippedFlipped(backBuffer, byte0, playerX - cameraX - 25, playerY - k, i, j, playerFlipped);
	}

	private static void drawEffectSprites(int j)
	{
		int k = isBonusStage() ? 0 : cameraX;
		for(int l = 0; l < effectCount; l++)
		{
			byte byte0;
			if((byte0 = effectTypes[l]) == 0)
				continue;
			if(byte0 > 0)
				drawSpritesFlipped(backBuffer, getAnimFrame(170, byte0), effectX[l] - k, effectY[l] - j, effectFlipped[l]);
			else
			if(byte0 == -5)
			{
				backBuffer.setClip(0, 0, 240, 320);
				drawGlyph(backBuffer, 1, 13, effectX[l] - k - 8, effectY[l] - cameraY + 0);
				drawNumber(backBuffer, 1, bonusPoints, effectX[l] - k, effectY[l] - cameraY + 0, 0);
			} else
			if(byte0 == -6)
			{
				backBuffer.setClip(0, 0, 240, 320);
				drawRange(backBuffer, 1, 38, effectX[l] - k, effectY[l] - cameraY + 0, 1);
			} else
			{
				drawSprites(backBuffer, getAnimFrame(152 - byte0, effectFrames[l]), effectX[l] - k, effectY[l] - j);
			}
		}

	}

	private static void drawHud()
	{
		if(level != 0 && gameState != 120 && gameState != 121)
		{
			if(health > 0)
				drawSprites(backBuffer, 343 + (health - 1) * 6 / 100, 0, 0);
			else
				drawSprites(backBuffer, 342, 0, 0);
			drawSprites(backBuffer, 341, 240, 0);
			drawSprites(backBuffer, 391 + currentWeapon, 240, 0);
			drawSprites(backBuffer, 381 + lives, 37, 20);
			if(isBonusStage())
				drawProgressBar(3000 << difficulty, 218, elapsedTime);
			else
			if(currentWeapon == 2 || currentWeapon == 3)
				drawNumber(backBuffer, 0, ammo[currentWeapon], 224, 20, 0);
			if(level == 13 && objectHealth[bossIndex] > 0)
				drawProgressBar(getAnimFrame(178, objectTypes[bossIndex] - 50), 218, objectHealth[bossIndex] / (difficulty + 1));
			if(indicatorMode == 0 && level > 1)
				drawSprites(backBuffer, 417 - indicatorFrame, 240, 0);
			drawSprites(backBuffer, 467, 4, 319);
		}
		drawSprites(backBuffer, 467, 234, 319);
	}

	private static final void drawProgressBar(int i, int j, int k)
	{
		int l = k >= i ? j : k * (j - 3) / i;
		backBuffer.setClip(10, 312, j + 1, 6);
		backBuffer.setColor(12124674);
		backBuffer.fillRect(11, 314, l, 2);
		backBuffer.setColor(0);
		backBuffer.drawRect(11, 313, j - 2, 3);
		backBuffer.setColor(16758541);
		backBuffer.drawRect(10, 312, j, 5);
	}

	private static void handleKey(int i, int j)
	{
		dropRequested = false;
		// Digit keys feed the cheat code sequence
		if(i >> 4 == 3)
		{
			cheatInput = (cheatInput << 4) + (i & 0xf);
			for(int k = 0; k < 5; k++)
			{
				if((cheatInput & cheatMasks[k]) != cheatCodes[k])
					continue;
				switch(k)
				{
				case 0:
					cheatMode = !cheatMode;
					break;

				case 1:
					for(int l = 0; l < 5; l++)
					{
						weaponOwned[l] = true;
						ammo[l] = fullAmmo[l];
					}

					if(level == 13)
					{
						weaponOwned[2] = false;
						ammo[2] = 0;
					}
					if(isBonusStage())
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
						completeLevel(true);
					break;

				case 4:
					level = 12;
					completeLevel(true);
					break;

				default:
					break;
				}
				cheatUsed = true;
			}

		} else
		{
			cheatInput = -1;
		}
		switch(j)
		{
		case 1:
		case 15:
		case 16:
		case 17:
			pendingAction = j;
			return;

		case 6:
			switch(playerMode)
			{
			case 0:
				duckRequested = true;
				break;

			case 1:
				dropRequested = true;
				break;

			default:
				break;
			}
			return;

		case 22:
			// Cycle to the next owned weapon that still has ammo
			if(actionFrame < 0 && !specialMode)
			{
				int i1 = currentWeapon;
				while(true)
				{
					currentWeapon = (currentWeapon + 1) % 5;
					if(currentWeapon == i1)
						break;
					if(weaponOwned[currentWeapon] && ammo[currentWeapon] != 0)
						return;
				}
			}
			break;

		default:
			switch(i)
			{
			case -7:
				if(gameState != 112 && gameState != 120 && gameState != 1003 && gameState != 119)
				{
					itemTimer = 0;
					gameState = 113;
				}
				return;

			default:
				return;
			}
		}
	}

	private static void drawDialog(int i, int j, int k, int l, int i1)
	{
		offscreenGraphics.setColor(0);
		offscreenGraphics.setClip(0, 0, 240, 320);
		offscreenGraphics.fillRect(0, 0, 240, 320);
		offscreenGraphics.setColor(4931072);
		offscreenGraphics.fillRoundRect(3, l + 1, i1, 300 - l + 1, 6, 6);
		offscreenGraphics.setColor(16777155);
		offscreenGraphics.drawRoundRect(3, l, i1, 300 - l, 6, 6);
		drawRange(offscreenGraphics, 0, i, 120, 3, 1);
		drawRange(offscreenGraphics, 0, j, 8, 317, 8);
		drawRange(offscreenGraphics, 0, k, 232, 317, 10);
	}

	// The last five entries are title, left and right labels, alignment and padding index
	private static void showMenu(int items[])
	{
		int length;
		menuItemCount = (length = items.length) - 5;
		menuAlign = items[length - 2];
		menuTextX = menuAlign == 1 ? 120 : 12;
		menuItems = items;
		int i;
		menuTop = (i = menuPaddings[items[length - 1]]) + 300 - 15 * menuItemCount >> 1;
		drawDialog(items[length - 5], items[length - 4], items[length - 3], i, 234);
		if(menuItems != null)
		{
			menuSelection = 0;
			int j = menuTop + 1;
			for(int k = 0; k < menuItemCount; k++)
			{
				drawRange(offscreenGraphics, 0, menuItems[k], menuTextX, j, menuAlign);
				j += 15;
			}

		}
	}

	private static void drawBackground()
	{
		backBuffer.drawImage(offscreenImage, 0, 0, 20);
	}

	private static boolean handleMenuKey(int i)
	{
		switch(i)
		{
		case 1:
			if(--menuSelection < 0)
				menuSelection = menuItemCount - 1;
			break;

		case 6:
			if(++menuSelection >= menuItemCount)
				menuSelection = 0;
			break;

		case 8:
			return true;

		case 22:
			gameState = 113;
			break;

		default:
			break;
		}
		return false;
	}

	private static void drawMenuSelection()
	{
		backBuffer.setColor(0);
		int i = menuTop + 15 * menuSelection;
		backBuffer.fillRect(8, i, 224, 15);
		backBuffer.setColor(10526720);
		backBuffer.drawRect(8, i - 1, 224, 15);
		drawRange(backBuffer, 0, menuItems[menuSelection], menuTextX, i + 1, menuAlign);
	}

	private static void drawMenuItemMark(int i, int j, int k)
	{
		if(i < 0)
			return;
		drawRange(backBuffer, 0, j + k, 228, menuTop + 15 * i + 1, 2);
	}

	private static void drawMenuItemState(int i, boolean flag)
	{
		drawMenuItemMark(i, flag ? 1 : 0, 23);
	}

	private static boolean bonusTimersExpired()
	{
		boolean flag = true;
		for(int i = 0; i < 8; i++)
			if(bonusTimers[i] != 0)
				flag = false;

		return flag;
	}
}
