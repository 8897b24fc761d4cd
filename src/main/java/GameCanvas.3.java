import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an isometric map through a back buffer that wraps around: gravityTicks and bonusCount2
 * mark where screen column 0 and row 0 sit inside the buffer, so a scroll only repaints the
 * exposed strips.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	private static final int MAX_ENTITIES = 55;

	public static final String[] imageNames;

	private static long lastTime;
	private static long frameTime;
	private static short[] frameDelays;

	private static boolean paused;           

	private static Graphics backGraphics;  
	private static DirectGraphics backDirectGraphics;

	private static boolean dirty2;
	private static int[] colorBuffer;

	public static byte currentFrame;
	private static byte savedFrame;
	public static Animation[] animations;
	private static byte flagsB;

	private static byte colorIndex;

	public static byte newlineCode;

	public static byte[] saveData;

	private static final String[] labels;

	private static final String[] soundNames;

	private static final int[] palette;

	//SOUND
	public static boolean audioReady;	

	public static int currentMusic;
	private static byte facing;

	private static long elapsedTime;
	private static long lastPauseTime;

	public static int[] cellValues;		

	private static Sound[] sounds;
	public static boolean[] soundLoaded;

	public static int[] colors;

	public static int cameraOffsetX;
	public static int cameraOffsetY;

	private static int cameraX;
	private static int cameraY;
	private static boolean clampView;
	private static int heightBase;

	public static int mapWidth;
	public static int mapHeight;
	public static int cellCount;

	public static int bonus;

	public static byte[] altData;
	
	public static int boardWidth;
	public static int maxX2;
	public static int minX;
	public static int maxY2;
	public static int exitCount;
	private static int baseOffset;
	private static int auxOffset; 

	private static byte[] bufferA;
	private static byte[] attrData;
	private static byte[] bufferC;
	public static byte[] tileFlags;
	public static byte[] imageData;
	public static byte[] enemyData;
	public static byte[] bulletData;
	public static byte[] collideB;
	public static short[] spriteImageIds;
	public static byte[] costMap; 
	public static short[] angleMap;

	public static byte[] entityStates;
	public static byte[] entityFlagsA;
	public static byte[] entityFrames;
	public static byte[] itemFlags;

	public static short[] posX;
	public static short[] posY;
	public static short[] posZ;
	public static byte[] entityHp;
	public static byte[] entityDirection;
	public static byte[] cellA;
	public static byte[] cellB;
	public static byte[] cellC;
	public static byte[] cellD;
	private static byte[] animData;

	private static short[] actorX;
	private static short[] actorY;
	private static short[] actorSpeed;

	private static int leftSrcX;
	private static int leftSrcY;
	private static int leftWidth;
	private static int leftHeight;
	private static int leftDstX;
	private static boolean drawLeftStrip;
	private static int hitCount;
	private static int menuCursor;
	private static int hitWidth;
	private static int bestCombo;
	private static int levelTime;
	private static int fadeCount;
	private static int startY;
	private static int endX;
	private static int endY;
	private static int thirdDstY;
	private static int fourthSrcX;
	private static int fourthSrcY;
	private static int energyFrames;
	private static int accumulator;
	private static int ammo;
	private static boolean drawSecondStrip;
	private static boolean drawThirdStrip;
	private static boolean drawFourthStrip;
	private static int gravityTicks;
	private static int bonusCount2;
	private static int cycleCount;
	private static int invincibleTicks;

	private static boolean mapLoaded;

	private static Image backBuffer; 
	private static Graphics backGraphics2;  
	private static int animTick;

	private static byte[] fontData;
	private static byte[] colorData;
	private static byte[] fadeData;
	private static byte[] queueOffsetX;
	private static byte[] maskData;
	private static boolean needsRedraw;

	public static int cellX;
	public static int cellY;
	public static int cellZ;

	public static int screenX;
	public static int screenY;

	public static int[] cameraOffset;
	private static int[] fillColor;

	private static int fadeStep;
	private static int fadeTarget;


	private static int blinkTimer;
	private static int fadeDelay;
	public static int[] drawParams;



	/**
	 * Starts a sound, recording it in currentMusic with state 4 in colors. Returns quietly when
	 * audio is off, the index is -1 or the sound never loaded.
	 */
	private static void playSound(int soundIndex, boolean restart) {
		if ((!audioReady) || (soundIndex == -1) || (!soundLoaded[soundIndex])) {
			return;
		}
		// A sound still in state 4 blocks the new one unless restart is true. With restart, the
		// old sound is stopped first.
		if (currentMusic != -1 && facing == 2 && colors[currentMusic] == 4) {
			if(!restart)return;
				
			sounds[currentMusic].stop();
		}

		sounds[soundIndex].play(1);
		currentMusic = soundIndex;
		facing = 2;
		colors[currentMusic] = 4;
		elapsedTime = palette[soundIndex];
		lastPauseTime = System.currentTimeMillis();
	}

	/**
	 * State 3 means stopped, so a second call for the same sound does nothing.
	 */
	private static void stopSound(int soundIndex) {
		if ((!audioReady) || (soundIndex == -1) || (!soundLoaded[soundIndex])) {
			return;
		}
		if (colors[soundIndex] == 3) {
			return;
		}
		sounds[soundIndex].stop();
		colors[soundIndex] = 3;

		elapsedTime = -1L;
		lastPauseTime = 0L;

	}


	/**
	 * Sizes every per-entity table to MAX_ENTITIES, loads the sprite table and resets the view. It
	 * must run before any other method here touches those arrays.
	 */
	private static void initEntities() {

		angleMap = new short[MAX_ENTITIES];

		entityStates = new byte[MAX_ENTITIES];
		entityFlagsA = new byte[MAX_ENTITIES];

		entityFrames = new byte[MAX_ENTITIES];

		itemFlags = new byte[MAX_ENTITIES];
	
		posX = new short[MAX_ENTITIES];  // short array
		posY = new short[MAX_ENTITIES];  // short array
		posZ = new short[MAX_ENTITIES];  // short array
		entityHp = new byte[MAX_ENTITIES];
		entityDirection = new byte[MAX_ENTITIES];
		cellA = new byte[MAX_ENTITIES];
		cellB = new byte[MAX_ENTITIES];
		cellC = new byte[MAX_ENTITIES];
		cellD = new byte[MAX_ENTITIES];
		animData = new byte[MAX_ENTITIES];

		actorX = new short[MAX_ENTITIES];
		actorY = new short[MAX_ENTITIES];
		actorSpeed = new short[MAX_ENTITIES];

		fontData = new byte[MAX_ENTITIES];

		colorData = new byte[MAX_ENTITIES];

		fadeData = new byte[MAX_ENTITIES];

		queueOffsetX = new byte[MAX_ENTITIES];

		maskData = new byte[MAX_ENTITIES];

		loadSpriteTable();

		fadeStep = 0;
		fadeTarget = 0;
		blinkTimer = 10;
		fadeDelay = 10;

		clampView = true;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraX = 0;
		cameraY = 0;
		heightBase = 88;

		// Matching the last-scrolled offset to the current one makes the first centerView scroll
		// by zero.
		cycleCount = cameraOffsetX;
		invincibleTicks = cameraOffsetY;
		clearEntityFlags();


	}

	private static void clearEntityFlags() {
		for (int i = 0; i < MAX_ENTITIES; i++) {
			itemFlags[i] = 0;
		}
	}

	private static void setViewSize(int viewWidth, int viewHeight) {
		blinkTimer = viewWidth;
		fadeDelay = viewHeight;
	}

	/**
	 * Builds the back buffer at the size last passed to setViewSize. It is only created while
	 * null, so a new size takes effect only after releaseBackBuffer.
	 */
	private static void createBackBuffer() {
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraX = 0;
		cameraY = 0;
		cycleCount = cameraOffsetX;
		invincibleTicks = cameraOffsetY;
		if (backBuffer == null) {
			backBuffer = Image.createImage(blinkTimer, fadeDelay);
			backGraphics2 = backBuffer.getGraphics();
			backGraphics2.setColor(0, 0, 0);
		}
	}

	private static void releaseBackBuffer() {
		backBuffer = null;
		backGraphics2 = null;
		boardWidth = -1;
	}

	private static void setHorizonY(int horizonY) {
		heightBase = horizonY;
	}

	private static void setAuxOffset(int offset) {
		auxOffset = offset;
	}

	
	/**
	 * Frame order: place the camera, repaint exposed strips and queued sprites into the back
	 * buffer, blit it unwrapped to the screen, then paint items. The caller's clip is restored at
	 * the end.
	 */
	private static void render(Graphics g) {
		int i = g.getClipX();
		int j = g.getClipY();
		int k = g.getClipWidth();
		int m = g.getClipHeight();

		int w = blinkTimer;
		int h = fadeDelay;

		centerView(w, h);

		if (needsRedraw) {
			resetScroll();
		}

		setGraphics(backGraphics2);
		// Swaps altData with animData for flagged entities while the back buffer is drawn. The
		// second call after paintItems swaps them back.
		swapAltEntries();

		int dx = gravityTicks;
		int dy = bonusCount2;

		// redraw the strips exposed by the last scroll; the back buffer wraps around
		if (drawLeftStrip) {
			if (bonusCount2 == 0) {
				drawTileRect(backGraphics2, leftSrcX, leftSrcY, leftDstX, 0, leftWidth, leftHeight);
			} else {
				drawTileRect(backGraphics2, leftSrcX, dy, leftDstX, 0, leftWidth, h - dy);
				drawTileRect(backGraphics2, leftSrcX, 0, leftDstX, h - dy, leftWidth, dy);
			}
		}

		if (drawSecondStrip) {
			if (bonusCount2 == 0) {
				drawTileRect(backGraphics2, hitCount, menuCursor, levelTime, 0, hitWidth, bestCombo);
			} else {
				drawTileRect(backGraphics2, hitCount, dy, levelTime, 0, hitWidth, h - dy);
				drawTileRect(backGraphics2, hitCount, 0, levelTime, h - dy, hitWidth, dy);
			}
		}

		if (drawThirdStrip) {
			if (gravityTicks == 0) {
				drawTileRect(backGraphics2, fadeCount, startY, 0, thirdDstY, endX, endY);
			} else {
				drawTileRect(backGraphics2, dx, startY, 0, thirdDstY, w - dx, endY);
				drawTileRect(backGraphics2, 0, startY, w - dx, thirdDstY, dx, endY);
			}
		}

		if (drawFourthStrip) {
			if (gravityTicks == 0) {
				drawTileRect(backGraphics2, fourthSrcX, fourthSrcY, 0, ammo, energyFrames, accumulator);
			} else {
				drawTileRect(backGraphics2, dx, fourthSrcY, 0, ammo, w - dx, accumulator);
				drawTileRect(backGraphics2, 0, fourthSrcY, w - dx, ammo, dx, accumulator);
			}
		}

		// After a full redraw the sprite queue is dropped unread, because the whole buffer was
		// repainted anyway.
		if (needsRedraw) {
			needsRedraw = false;
			animTick = 0;
		} else {
			drawSpriteQueue(w, h);
		}

		restoreGraphics();
		g.translate(fadeStep, fadeTarget);
		g.setClip(0, 0, w, h);

		// 20 is Graphics.TOP | Graphics.LEFT. A wrapped buffer is blitted in pieces. With w=176
		// and dx=40, the first blit fills screen 0..135 from buffer 40..175, and the second fills
		// 136..175 from buffer 0..39.
		if (gravityTicks == 0) {
			if (bonusCount2 == 0) {
				g.drawImage(backBuffer, 0, 0, 20);
			} else {
				g.drawImage(backBuffer, 0, -dy, 20);
				g.drawImage(backBuffer, 0, h - dy, 20);
			}
		} else if (bonusCount2 == 0) {
			g.drawImage(backBuffer, -dx, 0, 20);
			g.drawImage(backBuffer, w - dx, 0, 20);
		} else {
			// When wrapped on both axes, each of the four quadrants gets its own clip so the
			// pieces do not overdraw each other.
			g.drawImage(backBuffer, -dx, -dy, 20);

			g.setClip(w - dx, 0, dx, h - dy);
			g.drawImage(backBuffer, w - dx, -dy, 20);

			g.setClip(0, h - dy, w - dx, dy);
			g.drawImage(backBuffer, -dx, h - dy, 20);

			g.setClip(w - dx, h - dy, dx, dy);
			g.drawImage(backBuffer, w - dx, h - dy, 20);
		}
		g.setClip(0, 0, w, h);

		sortItems();

		paintItems(g, w, h);

		swapAltEntries();

		g.translate(-fadeStep, -fadeTarget);

		g.setClip(i, j, k, m);
	}

	/**
	 * Repaints one screen rectangle of the map into the back buffer. t and clipB are the view
	 * width and height. The rectangle is first clipped to the view, then split wherever it crosses
	 * the buffer's wrap seam.
	 */
	private static void drawClipped(int x, int y, int width, int height, int t, int clipB) {
		int dx = x + cameraOffsetX;
		int dy = y + cameraOffsetY;
		if (dx < 0) {
			if (dx + width <= 0) {
				return;
			}
			width += dx;
			dx = 0;
		}
		if (dy < 0) {
			if (dy + height <= 0) {
				return;
			}
			height += dy;
			dy = 0;
		}
		if (dx + width > t) {
			if (dx >= t) {
				return;
			}
			width = t - dx;
		}
		if (dy + height > clipB) {
			if (dy >= clipB) {
				return;
			}
			height = clipB - dy;
		}
		if ((width <= 0) || (height <= 0)) {
			return;
		}
		// position inside the wrapping back buffer
		int sx = dx + gravityTicks;
		int sy = dy + bonusCount2;
		int sx2;
		int sy2;
		// The rectangle straddles the right seam. It is also split vertically when it straddles
		// the bottom seam.
		if ((sx + width > t) && (sx < t)) {
			if ((sy + height > clipB) && (sy < clipB)) {
				drawTileRect(backGraphics2, sx, sy, sx - gravityTicks, sy - bonusCount2, t - sx, clipB - sy);
				drawTileRect(backGraphics2, 0, sy, t - gravityTicks, sy - bonusCount2, sx + width - t, clipB - sy);
				drawTileRect(backGraphics2, sx, 0, sx - gravityTicks, clipB - bonusCount2, t - sx, sy + height - clipB);
				drawTileRect(backGraphics2, 0, 0, t - gravityTicks, clipB - bonusCount2, sx + width - t, sy + height - clipB);
			} else {
				sy2 = sy;
				sx2 = sy - bonusCount2;
				if (sy >= clipB) {
					sy2 = sy - clipB;
				}
				drawTileRect(backGraphics2, sx, sy2, sx - gravityTicks, sx2, t - sx, height);
				drawTileRect(backGraphics2, 0, sy2, t - gravityTicks, sx2, sx + width - t, height);
			}
		} else {
			// No horizontal straddle: a start past the seam is folded back by one width.
			sx2 = sx;
			sy2 = sx - gravityTicks;
			if (sx >= t) {
				sx2 = sx - t;
			}
			if (sy + height <= clipB) {
				drawTileRect(backGraphics2, sx2, sy, sy2, sy - bonusCount2, width, height);
			} else if (sy >= clipB) {
				drawTileRect(backGraphics2, sx2, sy - clipB, sy2, sy - bonusCount2, width, height);
			} else {
				drawTileRect(backGraphics2, sx2, sy, sy2, sy - bonusCount2, width, clipB - sy);
				drawTileRect(backGraphics2, sx2, 0, sy2, clipB - bonusCount2, width, sy + height - clipB);
			}
		}
	}

	/**
	 * Replays the sprites queued this frame. Each one only repaints the map area under its bounds.
	 * The queue is emptied afterwards.
	 */
	private static void drawSpriteQueue(int clipWidth, int clipHeight) {
		for (int i = 0; i < animTick; i++)
		{
			byte queued;
			// Ids are stored minus 128, so values of 125 and above (ids 253..255) are skipped. 255
			// is the id setCell uses for an empty cell.
			if ((queued = queueOffsetX[i]) < 125) {
				int index = queued + 128;
				if (spriteImageIds[index] < 0) {
					continue;
				}
				byte cellXv = fontData[i];
				byte cellYv = colorData[i];
				byte cellZv = fadeData[i];
				tileToScreen(cellXv, cellYv);
				int sx = screenX + imageData[index];
				// Each height level lifts a sprite by 11 pixels. For example, z=2 draws 22 pixels
				// higher than z=0.
				int sy = screenY + 11 + enemyData[index] - cellZv * 11;
				drawParams[0] = spriteImageIds[index];
				drawParams[1] = maskData[i];
				byte flagByte = tileFlags[index];
				int flags = 0;
				// 8192 and 16384 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL. Flipped
				// images are nudged by 2 px in x or 1 px in y.
				if ((flagByte & 0x40) > 0) {
					flags = 8192;
					sx += 2;
				}
				if ((flagByte & 0x80) > 0) {
					flags |= 16384;
					sy++;
				}
				drawParams[2] = flags;
				drawParams[3] = -1;
				selectAnimation(costMap[index], (byte)0);

				measureSprite(drawParams, cameraOffset);
				int w = cameraOffset[0];
				int h = cameraOffset[1];
				int dx = sx - cameraOffset[2];
				int dy = sy - cameraOffset[3];

				if ((dx + cameraOffsetX <= clipWidth) && (dy + cameraOffsetY <= clipHeight) && (dx + cameraOffsetX + w >= 0) && (dy + cameraOffsetY + h >= 0)) {
					drawClipped(dx, dy, w, h, clipWidth, clipHeight);
				}
			}
		}
		animTick = 0;
	}

	
	/**
	 * Moves the wrap origin by (dx, dy) and records up to two column strips and two row strips to
	 * repaint. A move at least the buffer's size on either axis repaints everything from origin 0.
	 */
	private static void scrollView(int dx, int dy) {
		int absDx = dx < 0 ? -dx : dx;
		int absDy = dy < 0 ? -dy : dy;

		int width = backBuffer.getWidth();
		int height = backBuffer.getHeight();

		int curOffsetX = gravityTicks;
		int curOffsetY = bonusCount2;
		drawLeftStrip = false;
		drawSecondStrip = false;
		drawThirdStrip = false;
		drawFourthStrip = false;

		if ((absDx >= width) || (absDy >= height)) {
			gravityTicks = 0;
			bonusCount2 = 0;

			leftSrcY = 0;
			leftSrcX = 0;
			leftWidth = width;
			leftHeight = height;
			leftDstX = 0;
			drawLeftStrip = true;
			return;
		}
		// Example: width 176, origin 150, dx 40. A 26-wide strip from 150 goes to 136, a 14-wide
		// strip from 0 goes to 162, and the new origin is 14.
		if (dx > 0) {
			if (curOffsetX + dx >= width) {
				leftSrcX = curOffsetX;
				leftSrcY = 0;
				leftWidth = width - curOffsetX;
				leftHeight = height;
				leftDstX = width - dx;
				drawLeftStrip = true;

				if (curOffsetX + dx > width) {
					hitCount = 0;
					menuCursor = 0;
					hitWidth = dx - leftWidth;
					bestCombo = height;
					drawSecondStrip = true;
					levelTime = leftDstX + leftWidth;
					gravityTicks = hitWidth;
				} else {
					gravityTicks = 0;
				}
			} else {
				leftSrcX = curOffsetX;
				leftSrcY = 0;
				leftWidth = dx;
				leftHeight = height;
				drawLeftStrip = true;
				gravityTicks = curOffsetX + dx;
				leftDstX = width - dx;
			}
		} else if (dx < 0) {
			// Scrolling left past the seam: the exposed strip comes from the buffer's right end,
			// plus the part left of the old origin if it is nonzero.
			if (curOffsetX + dx < 0) {
				hitWidth = absDx - curOffsetX;
				hitCount = width - hitWidth;
				menuCursor = 0;
				bestCombo = height;
				levelTime = 0;
				drawSecondStrip = true;

				if (curOffsetX != 0) {
					leftSrcX = 0;
					leftSrcY = 0;
					leftWidth = curOffsetX;
					leftHeight = height;
					leftDstX = hitWidth;
					drawLeftStrip = true;
				}
				gravityTicks = hitCount;
			} else {
				leftSrcX = curOffsetX + dx;
				leftSrcY = 0;
				leftWidth = absDx;
				leftHeight = height;
				drawLeftStrip = true;
				leftDstX = 0;
				gravityTicks = leftSrcX;
			}
		}

		if (dy > 0) {
			if (curOffsetY + dy >= height) {
				fadeCount = 0;
				startY = curOffsetY;
				endX = width;
				endY = height - curOffsetY;
				thirdDstY = height - dy;
				drawThirdStrip = true;
				if (curOffsetY + dy > height) {
					fourthSrcX = 0;
					fourthSrcY = 0;
					energyFrames = width;
					accumulator = dy - endY;
					ammo = thirdDstY + endY;
					drawFourthStrip = true;
					bonusCount2 = accumulator;
				} else {
					bonusCount2 = 0;
				}
			} else {
				fadeCount = 0;
				startY = curOffsetY;
				endX = width;
				endY = dy;
				drawThirdStrip = true;
				thirdDstY = height - dy;
				bonusCount2 = curOffsetY + dy;
			}
		} else if (dy < 0) {
			if (curOffsetY + dy < 0) {
				fourthSrcX = 0;
				accumulator = absDy - curOffsetY;
				fourthSrcY = height - accumulator;
				energyFrames = width;
				ammo = 0;
				drawFourthStrip = true;
				if (curOffsetY != 0) {
					fadeCount = 0;
					startY = 0;
					endX = width;
					endY = curOffsetY;
					thirdDstY = accumulator;
					drawThirdStrip = true;
				}
				bonusCount2 = fourthSrcY;
			} else {
				fadeCount = 0;
				startY = curOffsetY + dy;
				endX = width;
				endY = absDy;
				drawThirdStrip = true;
				thirdDstY = 0;
				bonusCount2 = startY;
			}
		}
	}

	private static void resetScroll() {
		leftSrcX = 0;
		leftWidth = backBuffer.getWidth();
		leftSrcY = 0;
		leftHeight = backBuffer.getHeight();
		leftDstX = 0;
		drawLeftStrip = true;
		gravityTicks = 0;
		bonusCount2 = 0;
		drawSecondStrip = false;
		drawThirdStrip = false;
		drawFourthStrip = false;
		cycleCount = cameraOffsetX;
		invincibleTicks = cameraOffsetY;
	}

	private static void requestRedraw() {
		needsRedraw = true;
	}

	/**
	 * Cell values 0..255 are stored minus 128 in a signed byte. For example, 200 is kept as 72 and
	 * read back as 200.
	 */
	private static void setCell(int value, int attr, int x, int y, int kind) {
		
		int index = y * mapWidth + x;
		bufferA[index] = (byte)(value - 128);
		attrData[index] = (byte)kind;
		bufferC[index] = (byte)attr;
	}

	/**
	 * Reports 255 when the stored kind differs from the one asked for.
	 */
	private static int getCell(int x, int y, int kind) {
		int index = y * mapWidth + x;
		if (attrData[index] != kind) {
			return 255;
		}
		return bufferA[index] + 128;
	}

	/**
	 * There is no bound check: at most MAX_ENTITIES (55) sprites may be queued between two draws.
	 */
	private static void queueSprite(int id, int frame, int x, int y, int z) {
		queueOffsetX[animTick] = (byte)(id - 128);
		fontData[animTick] = (byte)x;
		colorData[animTick] = (byte)y;
		fadeData[animTick] = (byte)z;
		maskData[animTick] = (byte)frame;
		animTick += 1;
	}

	/**
	 * Mode 0 keeps the frame on the entity (animData, hidden bit 0x80). Any other mode writes it
	 * into the map cell.
	 */
	private static void drawEntityOnce(int entity, int frame, int mode) {
		loadItemCell(entity);

		if (mode == 0) {
			queueSprite(frame, 0, cellX, cellY, cellZ);
			setEntityHidden(entity, true);
			animData[entity] = (byte)(frame - 128);
		} else {
			queueSprite(frame, entityFrames[entity], cellX, cellY, cellZ);
			setCell(frame, entityFrames[entity], cellX, cellY, cellZ);
		}
		setEntityVisible(entity, false);
	}
	
	private static void drawEntityFlipped(int entity, int frame, int mode) {
		loadItemCell(entity);
		if (mode == 0) {
			queueSprite(frame, 0, cellX, cellY, cellZ);
			setEntityHidden(entity, false);
		} else {
			queueSprite(frame, entityFrames[entity], cellX, cellY, cellZ);
			setCell(255, 0, cellX, cellY, cellZ);
		}
		setEntityVisible(entity, true);
	}

	private static void swapAltEntries() {
		for (int i = 0; i < MAX_ENTITIES; i++)
		{
			if ((itemFlags[i] & 0x10) != 0) {
				// Bit 0x80 is the sign bit of a byte, so with 0x10 set this holds only when 0x80
				// is set too.
				if (itemFlags[i] <= 0) {
					loadItemCell(i);
					if (inBounds(cellX, cellY, cellZ)) {
						int tile = tileIndex(cellX, cellY, cellZ);
						byte swap = animData[i];
						animData[i] = altData[tile];
						altData[tile] = swap;
					}
				}
			}
		}
	}

	/**
	 * Centers the camera on cameraX/cameraY. With clampView on, a map narrower than the view is
	 * centered, otherwise the view is kept inside the map bounds. Afterwards the back buffer is
	 * scrolled by the change since the last frame.
	 */
	private static void centerView(int viewW, int viewH) {
		cameraOffsetX = -cameraX + (viewW >> 1);
		cameraOffsetY = -cameraY + (viewH >> 1);

		if (clampView) {
			int shiftY;
			int shiftBack;
			if (viewW >= maxX2 - minX) {
				// Subtraction binds before >>. With viewW=176, maxX2=264 and minX=-220 this branch
				// is not taken, since 176 < 484.
				cameraOffsetX = (viewW - (maxX2 - minX) >> 1) - minX;
			} else {
				if ((shiftY = viewW - (cameraOffsetX + maxX2)) > 0) {
					cameraOffsetX += shiftY;
				}

				if ((shiftBack = cameraOffsetX + minX) > 0) {
					cameraOffsetX -= shiftBack;
				}
			}
			if (viewH >= maxY2 - exitCount) {
				cameraOffsetY = (viewH - (maxY2 - exitCount) >> 1) - exitCount;
			} else {
				if ((shiftY = viewH - (cameraOffsetY + maxY2)) > 0) {
					cameraOffsetY += shiftY;
				}
				if ((shiftBack = cameraOffsetY + exitCount) > 0) {
					cameraOffsetY -= shiftBack;
				}
			}
		}

		// mapLoaded forces a full repaint instead of a scroll.
		if (!mapLoaded) {
			scrollView(-(cameraOffsetX - cycleCount), -(cameraOffsetY - invincibleTicks));
			cycleCount = cameraOffsetX;
			invincibleTicks = cameraOffsetY;
		} else {
			resetScroll();
			mapLoaded = false;
		}
	}

	private static int getSpriteAnchorX(int index) {
		return bulletData[index] + 128;
	}

	private static int getSpriteAnchorY(int index) {
		return collideB[index] + 128;
	}

	private static int getSpriteLayer(int index) {
		return tileFlags[index] & 0xF;
	}

	private static boolean isSpriteWide(int index) {
		if ((tileFlags[index] & 0x40) > 0) {
			return true;
		}
		return false;
	}

	private static int getEntityHp(int index) {
		return entityHp[index] + 128;
	}

	private static void setEntityHp(int index, int hp) {
		entityHp[index] = (byte)(hp - 128);
	}

	private static int getEntityDirection(int index) {
		return entityDirection[index] + 128;
	}

	private static void setEntityDirection(int index, int direction) {
		entityDirection[index] = (byte)(direction - 128);
	}

	private static boolean isEntityActive(int index) {
		if ((itemFlags[index] & 0x1) > 0) {
			return true;
		}
		return false;
	}

	private static void setEntityActive(int index, boolean active) {
		if (active) {
			itemFlags[index] |= 0x1;
		} else {
			itemFlags[index] &= 0xFFFFFFFE;
		}
	}

	private static boolean isEntityVisible(int index) {
		// A clear 0x4 bit means visible.
		if ((itemFlags[index] & 0x4) == 0) {
			return true;
		}
		return false;
	}

	private static void setEntityVisible(int index, boolean visible) {
		if (visible) {
			itemFlags[index] &= ~0x4;
		} else {
			itemFlags[index] |= 0x4;
		}
	}

	private static void setScratchPos(int x, int y, int z) {
		fillColor[0] = x;
		fillColor[1] = y;
		fillColor[2] = z;
	}

	private static void setEntityLocked(int index, boolean locked) {
		if (locked) {
			itemFlags[index] |= 0x8;
		} else {
			itemFlags[index] &= 0xFFFFFFF7;
		}
	}

	private static void setEntityFlipped(int index, boolean flipped) {
		if (flipped) {
			itemFlags[index] |= 0x40;
		} else {
			itemFlags[index] &= 0xFFFFFFBF;
		}
	}

	private static void setEntityHidden(int index, boolean hidden) {
		if (hidden) {
			itemFlags[index] |= 0x80;
		} else {
			itemFlags[index] &= 0xFFFFFF7F;
		}
	}

	private static DataInputStream openSpriteStream()
	{
		return new DataInputStream(openResource(0));
	}

	/**
	 * Each record holds flags, two offset bytes, two anchor bytes only when flag 0x20 is set, a
	 * short image id, and a cost byte only when the id is not negative. A read error stops loading
	 * and leaves later entries zeroed.
	 */
	private static void loadSpriteTable() {
		try {
			DataInputStream stream = openSpriteStream();
			// Skips a 2-byte header. The count byte is stored minus 128.
			stream.skip(2L);
			int count = stream.readByte() + 128;
			tileFlags = new byte[count];
			imageData = new byte[count];
			enemyData = new byte[count];
			bulletData = new byte[count];
			collideB = new byte[count];
			spriteImageIds = new short[count];
			costMap = new byte[count];

			for (int i = 0; i < count; i++) {
				tileFlags[i] = stream.readByte();
				imageData[i] = stream.readByte();
				enemyData[i] = stream.readByte();
				if ((tileFlags[i] & 0x20) > 0) {
					bulletData[i] = stream.readByte();
					collideB[i] = stream.readByte();
				} else {
					// -117 reads back through the +128 getters as anchor 11.
					bulletData[i] = -117;
					collideB[i] = -117;
				}
				spriteImageIds[i] = stream.readShort();
				if (spriteImageIds[i] >= 0) {
					costMap[i] = stream.readByte();
				} else {
					costMap[i] = -1;
				}
			}
			stream.close();
		}
		catch (Exception e) {}
	}

	private static void releaseBuffers() {
		altData = null;
		bufferA = null;
		attrData = null;
		bufferC = null;
	}

	/**
	 * Computes the pixel bounds of the isometric map, with tiles 44 wide and 22 high. flag pulls
	 * both horizontal edges in by 22 px.
	 */
	private static void updateBounds(boolean flag) {
		int offset = 0;
		if (flag) {
			offset = 22;
		}
		// Example: mapWidth 10 and mapHeight 8 give maxX2=264, minX=-220 and maxY2=198 (halfSum
		// 9).
		int halfW = (mapWidth >> 1) + 1;
		int halfH = (mapHeight >> 1) + 1;
		int halfSum = (mapWidth + mapHeight - 1 >> 1) + 1;
		maxX2 = halfW * 44 - offset;
		minX = -(halfH * 44 - offset);
		maxY2 = halfSum * 22;
		// Each height unit is 11 px, so the top bound rises by 11 per cell height plus heightBase.
		baseOffset = -11 * cellCount;
		exitCount = baseOffset - heightBase;
	}

}
