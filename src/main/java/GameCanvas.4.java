import com.nokia.mid.ui.FullCanvas;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen isometric map view that loads a map and draws terrain, overlay tiles and
 * depth-sorted items. Conversions return results through the shared statics cellX/cellY/cellZ and
 * screenX/screenY, so each call overwrites the previous result.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * altData and bufferA values of 125 or more are never drawn. 127 marks an empty slot and 125 a
	 * column with nothing in it.
	 */
	private static final int GC_TILE_BLOCKED = 125;

	private static long startTime;
	private static long lastTime;
	private static short[] rgbValues;
	private static boolean enabled;
	public static Animation[] animations;
	private static byte mode;
	private static byte subMode;
	public static RecordStore recordStore;
	private static final int[] lookupTable;
	public static Player[] players;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	private static int heightBase;
	public static int mapLoadWidth;
	public static int mapLoadHeight;
	public static int attrCols;
	public static int floorRowOffset;
	public static int floorSize;
	public static int boardWidth;
	public static byte[] altData;
	public static byte[] blockMap;
	public static int currentMapId;
	public static int maxX2;
	public static int minX;
	public static int maxY2;
	public static int exitCount;
	private static int baseOffset;
	private static int cameraOriginCellY;
	private static byte[] bufferA;
	private static byte[] attrData;
	private static byte[] bufferC;
	public static byte[] tileFlags;
	public static byte[] imageData;
	public static byte[] enemyData;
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
	public static byte[] checkpointItemFootLock;
	public static byte[] cellB;
	public static byte[] cellC;
	public static byte[] checkpointItemExtX2;
	private static byte[] scratchBytes;
	private static short[] itemDrawOrder;
	private static short[] itemDrawScreenX;
	private static short[] itemDrawScreenY;
	private static short itemsVis;
	private static boolean mapLoaded;
	public static int cellX;
	public static int cellY;
	public static int cellZ;
	public static int screenX;
	public static int screenY;
	public static int[] cameraOffset;
	private static int[] fillColor;
	private static Image scratchImage;
	public static int[] drawParams;

	// Computes the screen-space bounding box of all visible terrain tiles of the loaded map.
	private static void computeMapBounds() {
		// If no tile is drawable, these starting extremes are stored unchanged.
		int minScreenX = Short.MAX_VALUE;
		int maxScreenX = -Short.MAX_VALUE;
		int minScreenY = Short.MAX_VALUE;
		int maxScreenY = -Short.MAX_VALUE;
		for (int block = 0; block < mapLoadHeight; block++) {
			int blockBase = block * boardWidth;
			for (int col = 0; col < mapLoadWidth; col++) {
				int dataIndex = blockBase + col * attrCols;
				int level = 0;

				while (level < attrCols) {
					byte terrain;
					if ((terrain = altData[dataIndex + level]) < GC_TILE_BLOCKED) {
						int terrainId = terrain + 128;
						if (spriteImageIds[terrainId] >= 0) {
							// Horizontal bounds use the tile anchor only, not sprite width.
							tileToScreen(col, block);
							if (screenX < minScreenX) {
								minScreenX = screenX;
							}
							if (screenX > maxScreenX) {
								maxScreenX = screenX;
							}
							// Moves to the bottom of the 22 px diamond. The column top is that
							// point minus 11 px per level and sprite layer.
							screenY += 22;
							int terrainScreenTop;
							if ((terrainScreenTop = (screenY - ((level + getSpriteLayer(terrainId)) * 11))) < minScreenY) {
								minScreenY = terrainScreenTop;
							}
							if (screenY > maxScreenY) {
								maxScreenY = screenY;
							}
						}
					}
					level++;
				}
			}
		}
		maxX2 = maxScreenX;
		minX = minScreenX;
		maxY2 = maxScreenY;
		baseOffset = minScreenY;
		exitCount = minScreenY - heightBase;
	}

	private static boolean loadMap(int mapId) {
		try {
			DataInputStream stream = openDataStream();
			long skipLength = stream.readShort();
			stream.skip(skipLength);
			boolean flag = readMapData(mapId, stream);
			stream.close();
			return flag;
		} catch (Exception ex) {
			return false;
		}
	}

	private static boolean readMapData(int mapId, DataInputStream in) {
		try {
			short length;
			// Each record is a length, an id stored offset by -128, then data. The length counts
			// the id byte, hence skip(length - 1). A zero length ends the list, and the method
			// returns false.
			while ((length = in.readShort()) != 0) {
				int id;
				if ((id = (in.readByte() + 128)) != mapId) {
					in.skip(length - 1);
				} else {
					byte sizeByte = in.readByte();
					// Width and height are 4-bit counts of 8-tile blocks. For example, 0x32 gives
					// 2 blocks wide and 3 high.
					int width = sizeByte & 15;
					int height = (sizeByte >> 4) & 15;
					byte depthByte = in.readByte();
					int depth = depthByte >> 1;
					// This is set before any tile is read, so it already holds mapId if reading
					// fails later.
					currentMapId = mapId;
					setMapSize(width, height, depth);
					// Levels are read in blocks of four, rounded up, so 6 levels take 2 blocks.
					int levelBlocks = depth >> 2;
					if ((depth & 3) != 0) {
						levelBlocks++;
					}

					for (int blockY = 0; blockY < height; blockY++) {
						for (int blockX = 0; blockX < width; blockX++) {
							for (int blockZ = 0; blockZ < levelBlocks; blockZ++) {
								readTile(in, blockX, blockY, blockZ);
							}
						}
					}

					markEmptyTiles();
					mapLoaded = true;
					return true;
				}
			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

	// Reads one 8x8x4 block of tiles; each entry packs x (3 bits), y (3 bits) and z (2 bits).
	private static void readTile(DataInput in, int blockX, int blockY, int blockZ) throws IOException {
		int baseX = blockX << 3;
		int baseY = blockY << 3;
		int baseZ = blockZ << 2;

		// Counts and tile ids are stored offset by -128. A group count of 0 leaves the block
		// empty.
		for (int groupCount = in.readByte() + 128; groupCount > 0; groupCount--) {
			int tileId = in.readByte() + 128;

			for (int tileCount = in.readByte() + 128; tileCount > 0; tileCount--) {
				byte packed = in.readByte();
				int tileX = (packed & 7) + baseX;
				int tileY = ((packed >> 3) & 7) + baseY;
				int tileZ = ((packed >> 6) & 3) + baseZ;
				// Tiles with flag bit 32 become sprites through spawnSprite and do not fill a map
				// cell.
				if ((tileFlags[tileId] & 32) > 0) {
					applyOpcode(spawnSprite(tileId, tileX, tileY, tileZ), tileId);
				} else {
					setTile(tileId, tileX, tileY, tileZ);
				}
			}
		}

	}

	private static void setMapSize(int width, int height, int depth) {
		// For example, 2 by 3 blocks with 6 levels gives 16 by 24 tiles, floorSize 384, boardWidth
		// 96 and an altData of 2304 bytes.
		mapLoadWidth = width << 3;
		mapLoadHeight = height << 3;
		attrCols = depth;
		floorSize = mapLoadWidth * mapLoadHeight;
		boardWidth = mapLoadWidth * attrCols;
		floorRowOffset = mapLoadWidth >> 1;
		// altData holds attrCols levels per cell at y * boardWidth + x * attrCols + level. The
		// other three arrays hold one byte per cell at y * mapLoadWidth + x.
		altData = new byte[floorSize * attrCols];
		int floorTiles;
		bufferA = new byte[floorTiles = floorSize];
		attrData = new byte[floorTiles];
		bufferC = new byte[floorTiles];

		// Clearing happens before any tile is read, so every slot not set from the file stays 127.
		resetTiles();
		updateBounds(false);
	}

	private static void resetTiles() {
		int index;

		// attrData and bufferC are not reset. They are only read where bufferA holds a value below
		// 125.
		for (index = 0; index < altData.length; ++index) {
			altData[index] = 127;
		}

		for (index = 0; index < bufferA.length; ++index) {
			bufferA[index] = 127;
		}

	}

	// Marks columns that hold no tile at all, and are not blocked, as skippable (125).
	private static void markEmptyTiles() {
		int floorBase = 0;

		for (int floor = 0; floor < floorSize; ++floor) {
			boolean emptyColumn = true;

			for (int level = 0; level < attrCols; ++level) {
				if (altData[floorBase + level] != 127) {
					emptyColumn = false;
					break;
				}
			}

			// A null blockMap skips this check.
			if (blockMap != null && blockMap[(floor >> 4) * floorRowOffset + ((floor & 7) >> 1)] != 127) {
				emptyColumn = false;
			}

			// Only columns empty on every level and in blockMap become 125; all other slots keep
			// their values.
			if (emptyColumn) {
				for (int level = 0; level < attrCols; ++level) {
					altData[floorBase + level] = 125;
				}
			}

			floorBase += attrCols;
		}

	}

	private static void drawTileRect(Graphics g, int targetClipX, int targetClipY, int scrollX, int scrollY,
			int targetClipWidth, int targetClipHeight) {
		int lastAnimationColor = -1;
		if (scratchImage == null) {
			g.setClip(targetClipX, targetClipY, targetClipWidth, targetClipHeight);
			g.setColor(fillColor[0], fillColor[1], fillColor[2]);
			g.fillRect(targetClipX, targetClipY, targetClipWidth, targetClipHeight);
		} else {
			drawTiledImage(g, targetClipX, targetClipY, scrollX, scrollY, targetClipWidth, targetClipHeight);
		}

		screenToTile(scrollX - cameraOffsetX, scrollY - cameraOffsetY);
		// Stepping back cameraOriginCellY cells on both axes keeps screenX and moves up 22 px per
		// step. The extra -2 on x starts 44 px further left, so diamonds cut by the left edge are
		// still drawn.
		int gridOriginX = cellX - cameraOriginCellY - 2;
		int gridOriginY = cellY - cameraOriginCellY;
		int wideTiles = targetClipWidth / 44 + 2 + 2;
		// Extra rows cover stacks whose base lies below the clip but rises into it, at 11 px per
		// level. For example, a 160 px clip with 6 levels, heightBase 0 and cameraOriginCellY 0
		// gives 226 / 11 + 3 = 23 rows.
		int tallTiles = (targetClipHeight + 11 * attrCols + heightBase) / 11 + 3 + cameraOriginCellY;
		tileToScreen(gridOriginX, gridOriginY);
		int rowDrawX = screenX + cameraOffsetX - (scrollX - targetClipX);
		int drawY = screenY + 11 + cameraOffsetY - (scrollY - targetClipY);
		boolean offsetRow = true;
		int clipRight = targetClipX + targetClipWidth;
		int clipBottom = targetClipY + targetClipHeight;
		int gridX = gridOriginX;
		int gridY = gridOriginY;
		int drawX = rowDrawX;
		// One step right on screen is (+1, -1) in cells, which moves 44 px right at the same
		// screen y. These strides keep both indexes in step with that move.
		int floorRowStep = attrCols - boardWidth;
		int floorIndex = gridOriginY * boardWidth + gridOriginX * attrCols;
		int altRowStep = 1 - mapLoadWidth;
		int altIndex = gridOriginY * mapLoadWidth + gridOriginX;

		for (int tileY = 0; tileY < tallTiles; ++tileY) {
			int rowStartGridX = gridX;
			int rowStartGridY = gridY;
			int rowStartFloorIndex = floorIndex;
			int rowStartAltIndex = altIndex;

			// Along a row, gridX only grows and gridY only shrinks. Once either leaves the map,
			// the rest of the row is off the map too. The other two edges can be re-entered, so
			// cells past them are only skipped.
			for (int tileX = 0; tileX < wideTiles && gridY >= 0 && gridX < mapLoadWidth; ++tileX) {
				if (gridX >= 0 && gridY < mapLoadHeight) {
					for (int level = 0; level < attrCols; ++level) {
						byte alt;
						if ((alt = altData[floorIndex + level]) < GC_TILE_BLOCKED) {
							int itemIndex = alt + 128;
							if (spriteImageIds[itemIndex] >= 0) {
								int spriteType = level * 11;
								int drawXPos = drawX + imageData[itemIndex];
								int drawYPos = drawY + enemyData[itemIndex] - spriteType;
								drawParams[0] = spriteImageIds[itemIndex];
								drawParams[1] = 0;
								int flags = 0;
								// Bit 64 sets draw flag 8192 with a 2 px right shift, and bit 128
								// sets 16384 with a 1 px down shift. The shifts belong with the
								// flags.
								if ((tileFlags[itemIndex] & 64) > 0) {
									flags = 8192;
									drawXPos += 2;
								}

								if ((tileFlags[itemIndex] & 128) > 0) {
									flags |= 16384;
									++drawYPos;
								}

								drawParams[2] = flags;
								drawParams[3] = -1;
								// selectAnimation runs only when the costMap group changes.
								// Starting at -1 forces the first call.
								if (lastAnimationColor != costMap[itemIndex]) {
									lastAnimationColor = costMap[itemIndex];
									selectAnimation(lastAnimationColor, (byte) 0);
								}

								// measureSprite writes width, height and anchor offsets into
								// cameraOffset[0..3], so those entries hold only until the next
								// call. The sprite is culled against the clip before it is drawn.
								measureSprite(drawParams, cameraOffset);
								int screenDrawX = drawXPos - cameraOffset[2];
								int screenDrawY = drawYPos - cameraOffset[3];
								if (screenDrawX < clipRight && screenDrawY < clipBottom && screenDrawX + cameraOffset[0] > targetClipX && screenDrawY + cameraOffset[1] > targetClipY) {
									g.setClip(targetClipX, targetClipY, targetClipWidth, targetClipHeight);
									drawSprite(drawXPos, drawYPos, drawParams);
								}
							}
						}

						// The overlay tile is drawn only at the level stored for it in attrData,
						// so it interleaves with the terrain levels. bufferC supplies its frame.
						if ((alt = bufferA[altIndex]) < GC_TILE_BLOCKED && level == attrData[altIndex]) {
							int height = alt + 128;
							if (spriteImageIds[height] >= 0) {
								int spriteType = level * 11;
								int spriteLevel = drawX + imageData[height];
								int levelDrawX = drawY + enemyData[height] - spriteType;
								drawParams[0] = spriteImageIds[height];
								drawParams[1] = bufferC[altIndex];
								int flags = 0;
								if ((tileFlags[height] & 64) > 0) {
									flags = 8192;
									spriteLevel += 2;
								}

								if ((tileFlags[height] & 128) > 0) {
									flags |= 16384;
									++levelDrawX;
								}

								drawParams[2] = flags;
								drawParams[3] = -1;
								if (lastAnimationColor != costMap[height]) {
									lastAnimationColor = costMap[height];
									selectAnimation(lastAnimationColor, (byte) 0);
								}

								measureSprite(drawParams, cameraOffset);
								int drawXPos = spriteLevel - cameraOffset[2];
								int drawYPos = levelDrawX - cameraOffset[3];
								if (drawXPos < clipRight && drawYPos < clipBottom && drawXPos + cameraOffset[0] > targetClipX && drawYPos + cameraOffset[1] > targetClipY) {
									g.setClip(targetClipX, targetClipY, targetClipWidth, targetClipHeight);
									drawSprite(spriteLevel, levelDrawX, drawParams);
								}
							}
						}
					}
				}

				++gridX;
				--gridY;
				drawX += 44;
				floorIndex += floorRowStep;
				altIndex += altRowStep;
			}

			// Rows alternate a step of +1 in y (22 px left) with +1 in x (back 22 px right) from
			// the previous row start. drawX therefore swings between rowDrawX - 22 and rowDrawX,
			// and each row sits 11 px lower.
			offsetRow = !offsetRow;
			drawY += 11;
			drawX = rowDrawX;
			if (offsetRow) {
				gridX = rowStartGridX + 1;
				gridY = rowStartGridY;
				floorIndex = rowStartFloorIndex + attrCols;
				altIndex = rowStartAltIndex + 1;
			} else {
				gridX = rowStartGridX;
				gridY = rowStartGridY + 1;
				floorIndex = rowStartFloorIndex + boardWidth;
				altIndex = rowStartAltIndex + mapLoadWidth;
				drawX = drawX - 22;
			}
		}

	}

	// Collects the visible items and orders them back to front for drawing.
	private static void sortItems() {
		itemsVis = 0;
		// At most 55 items are listed. An item is included when bit 16 is set, bit 4 is clear, and
		// angleMap holds a sprite id (>= 0).
		for (int item = 0; item < 55 && itemsVis < 55; ++item) {
			if ((itemFlags[item] & 16) != 0 && angleMap[item] >= 0 && (itemFlags[item] & 4) <= 0) {
				// Bit-64 items are ordered by their snapped cell-corner position. Their exact
				// screen position is put back after sorting.
				if ((itemFlags[item] & 64) > 0) {
					loadItemCell(item);
					tileToScreen(cellX, cellY);
					itemDrawOrder[itemsVis] = (short) item;
					itemDrawScreenX[itemsVis] = (short) screenX;
					itemDrawScreenY[itemsVis] = (short) screenY;
					++itemsVis;
				} else {
					toIsoScreen(posX[item], posY[item]);
					itemDrawOrder[itemsVis] = (short) item;
					itemDrawScreenX[itemsVis] = (short) screenX;
					itemDrawScreenY[itemsVis] = (short) screenY;
					++itemsVis;
				}
			}
		}

		// This is a selection sort in which each pass picks the item to draw next. A lower
		// checkpointItemExtX2 goes first. On a tie, items within 11 px of screen y are ordered by
		// height first.
		for (int slot = 0; slot < itemsVis; ++slot) {
			int best = slot;

			for (int other = slot + 1; other < itemsVis; ++other) {
				byte pi = checkpointItemExtX2[itemDrawOrder[other]];
				byte pi2 = checkpointItemExtX2[itemDrawOrder[best]];
				if (pi < pi2) {
					best = other;
				} else if (pi == pi2) {
					int dy = itemDrawScreenY[other] - itemDrawScreenY[best];
					int absDy = dy < 0 ? -dy : dy;

					if (absDy < 11) {
						int dZ;
						// Here the other item is higher. If best's top (z plus footLock * 11)
						// reaches above other's base, they overlap and the other item goes first;
						// otherwise best stays.
						if ((dZ = (posZ[itemDrawOrder[other]] - posZ[itemDrawOrder[best]])) > 0) {
							if (posZ[itemDrawOrder[best]]
									+ checkpointItemFootLock[itemDrawOrder[best]] * 11 > posZ[itemDrawOrder[other]]) {
								best = other;
							}
							continue;
						}

						// Here the other item is lower. It stays behind best when its top reaches
						// above best's base; otherwise it goes first.
						if (dZ < 0) {
							if (posZ[itemDrawOrder[other]]
									+ checkpointItemFootLock[itemDrawOrder[other]] * 11 > posZ[itemDrawOrder[best]]) {
								continue;
							}
							best = other;
							continue;
						}
					}

					// This handles equal heights or items farther apart. The smaller screen y goes
					// first; with equal y, the lower z and then the lower item index go first.
					if (dy < 0) {
						best = other;
					} else if (dy == 0) {
						if (itemDrawScreenY[other]
								+ posZ[itemDrawOrder[other]] < itemDrawScreenY[best] + posZ[itemDrawOrder[best]]) {
							best = other;
						} else if (itemDrawScreenY[other] + posZ[itemDrawOrder[other]] == itemDrawScreenY[best]
								+ posZ[itemDrawOrder[best]]
								&& itemDrawOrder[other] < itemDrawOrder[best]) {
							best = other;
						}
					}
				}
			}

			if (best != slot) {
				short id = itemDrawOrder[slot];
				short x = itemDrawScreenX[slot];
				short y = itemDrawScreenY[slot];
				itemDrawOrder[slot] = itemDrawOrder[best];
				itemDrawScreenX[slot] = itemDrawScreenX[best];
				itemDrawScreenY[slot] = itemDrawScreenY[best];
				itemDrawOrder[best] = id;
				itemDrawScreenX[best] = x;
				itemDrawScreenY[best] = y;
			}
		}

		for (int slot = 0; slot < itemsVis; ++slot) {
			short id = itemDrawOrder[slot];
			if ((itemFlags[id] & 64) > 0) {
				toIsoScreen(posX[id], posY[id]);
				itemDrawScreenX[slot] = (short) screenX;
				itemDrawScreenY[slot] = (short) screenY;
			}
		}

	}

	private static void paintItems(Graphics g, int viewWidth, int viewHeight) {
		for (int slot = 0; slot < itemsVis; ++slot) {
			short id = itemDrawOrder[slot];
			selectAnimation(entityStates[id], entityFlagsA[id]);
			int drawX = itemDrawScreenX[slot] + cellB[id] + cameraOffsetX;
			// Subtracting posZ raises the sprite by its height above the ground.
			int drawY = itemDrawScreenY[slot] + cellC[id] + cameraOffsetY - posZ[id];
			// Footprint values are stored offset by -128. The sprite shifts by fx - fy in x and by
			// fx/2 + fy/2 in y, plus 1 when fx is odd. For example, fx 3 and fy 3 give x +0 and y
			// +3.
			int footprintX = entityHp[id] + 128;
			int footprintY = entityDirection[id] + 128;
			drawX = drawX + (footprintX - footprintY);
			drawY = drawY + ((footprintX >> 1) + (footprintY >> 1));
			if ((footprintX & 1) > 0) {
				++drawY;
			}

			if ((itemFlags[id] & 8) > 0) {
				buildDrawParams(id);
			} else {
				drawParams[0] = angleMap[id];
				drawParams[1] = entityFrames[id];
				int flags = 0;
				if ((itemFlags[id] & 1) > 0) {
					flags = 8192;
					drawX += 2;
				}

				if ((itemFlags[id] & 2) > 0) {
					flags |= 16384;
					++drawY;
				}

				drawParams[2] = flags;
				drawParams[3] = -1;
			}

			measureSprite(drawParams, cameraOffset);
			int spriteWidth = cameraOffset[0];
			int spriteHeight = cameraOffset[1];
			int spriteOffsetX = cameraOffset[2];
			int spriteOffsetY = cameraOffset[3];
			int itemScreenX = drawX - spriteOffsetX;
			int itemScreenY = drawY - spriteOffsetY;
			if (itemScreenX < viewWidth && itemScreenY < viewHeight && itemScreenX + spriteWidth > 0 && itemScreenY + spriteHeight > 0) {
				g.setClip(0, 0, viewWidth, viewHeight);
				drawSprite(drawX, drawY, drawParams);
				// Unless bit 32 is set, the tiles in front of the item are redrawn over it, using
				// footLock * 11 as its height.
				if ((itemFlags[id] & 32) <= 0) {
					paintItem(g, viewWidth, viewHeight, itemScreenX, itemScreenY, spriteWidth, spriteHeight, posX[id],
							posY[id], posZ[id], footprintX, footprintY, checkpointItemFootLock[id] * 11);
				}
			}
		}

	}

	// Redraws the tiles that lie in front of an item over the item's sprite rectangle.
	private static void paintItem(Graphics g, int viewWidth, int viewHeight, int itemClipX, int itemClipY, int itemClipWidth,
			int itemClipHeight, int itemCenterX, int itemCenterY, int itemBaseZ, int itemHalfWidth, int itemHalfHeight,
			int itemHeight) {
		int lastAnimationColor = -1;
		// Finds the cell under the bottom middle of the sprite, moved down by the item's z to
		// reach its ground point.
		screenToTile(itemClipX + (itemClipWidth >> 1) - cameraOffsetX, itemClipY + itemClipHeight + itemBaseZ - cameraOffsetY);
		int gridOriginX = cellX - 2;
		int gridOriginY = cellY;
		int wideTiles = itemClipWidth / 44 + 3;
		// Uses one row per level plus two, enough for the tallest stack in front of the item to
		// reach its rectangle.
		int tallTiles = (11 * attrCols + 22) / 11;
		tileToScreen(gridOriginX, gridOriginY);
		int rowDrawX = screenX + cameraOffsetX;
		int drawY = screenY + 11 + cameraOffsetY;
		int itemRight = itemClipX + itemClipWidth;
		int itemBottom = itemClipY + itemClipHeight;
		int itemFrontX = itemCenterX + itemHalfWidth;
		int itemFrontY = itemCenterY + itemHalfHeight;
		int itemTop = itemBaseZ + itemHeight;
		boolean offsetRow = true;
		int gridX = gridOriginX;
		int gridY = gridOriginY;
		int drawX = rowDrawX;
		int floorIndex = gridOriginY * boardWidth + gridOriginX * attrCols;
		int floorRowStep = attrCols - boardWidth;
		int altRowStep = 1 - mapLoadWidth;
		int altIndex = gridOriginY * mapLoadWidth + gridOriginX;

		for (int tileY = 0; tileY < tallTiles; ++tileY) {
			int rowStartGridX = gridX;
			int rowStartGridY = gridY;
			int rowStartFloorIndex = floorIndex;
			int rowStartAltIndex = altIndex;

			for (int tileX = 0; tileX < wideTiles && gridY >= 0 && gridX < mapLoadWidth; ++tileX) {
				if (gridX >= 0 && gridY < mapLoadHeight) {
					for (int level = 0; level < attrCols; ++level) {
						byte alt;
						if ((alt = altData[floorIndex + level]) < GC_TILE_BLOCKED) {
							int height = alt + 128;
							if (spriteImageIds[height] >= 0) {
								int spriteType = level * 11;
								int spriteLevel = drawX + imageData[height];
								int levelDrawY = drawY + enemyData[height] - spriteType;
								drawParams[0] = spriteImageIds[height];
								drawParams[1] = 0;
								int flags = 0;
								if ((tileFlags[height] & 64) > 0) {
									flags = 8192;
									spriteLevel += 2;
								}

								if ((tileFlags[height] & 128) > 0) {
									flags |= 16384;
									++levelDrawY;
								}

								drawParams[2] = flags;
								drawParams[3] = -1;
								if (lastAnimationColor != costMap[height]) {
									lastAnimationColor = costMap[height];
									selectAnimation(lastAnimationColor, (byte) 0);
								}

								measureSprite(drawParams, cameraOffset);
								int drawXPos = spriteLevel - cameraOffset[2];
								int drawYPos = levelDrawY - cameraOffset[3];
								int screenDrawXPos;
								int screenDrawYPos;
								if (drawXPos < viewWidth && (screenDrawXPos = drawXPos + cameraOffset[0]) > 0 && drawYPos < viewHeight
										&& (screenDrawYPos = drawYPos + cameraOffset[1]) > 0 && itemClipX < screenDrawXPos && drawXPos < itemRight
										&& itemClipY < screenDrawYPos && drawYPos < itemBottom) {
									int tileHeight = (tileFlags[height] & 15) * 11;
									int tileLeft = gridX * 11;
									int tileTop = gridY * 11;
									// A tile is redrawn only if three things hold. Its top (level
									// * 11 plus flags & 15 levels of 11) must be above the item's
									// base. It must not lie wholly behind the item on an axis. It
									// must be past the item's front in x or y, or start at or
									// above the item's top. Cells span 11 world units.
									if (itemBaseZ < spriteType + tileHeight && itemCenterX < tileLeft + 11 && itemCenterY < tileTop + 11
											&& (tileLeft >= itemFrontX || tileTop >= itemFrontY || spriteType >= itemTop)) {
										g.setClip(itemClipX, itemClipY, itemClipWidth, itemClipHeight);
										drawSprite(spriteLevel, levelDrawY, drawParams);
									}
								}
							}
						}

						if ((alt = bufferA[altIndex]) < GC_TILE_BLOCKED && attrData[altIndex] == level) {
							int height = alt + 128;
							if (spriteImageIds[height] >= 0) {
								int spriteType = level * 11;
								int spriteLevel = drawX + imageData[height];
								int levelDrawY = drawY + enemyData[height] - spriteType;
								drawParams[0] = spriteImageIds[height];
								drawParams[1] = bufferC[altIndex];
								int flags = 0;
								if ((tileFlags[height] & 64) > 0) {
									flags = 8192;
									spriteLevel += 2;
								}

								if ((tileFlags[height] & 128) > 0) {
									flags |= 16384;
									++levelDrawY;
								}

								drawParams[2] = flags;
								drawParams[3] = -1;
								if (lastAnimationColor != costMap[height]) {
									lastAnimationColor = costMap[height];
									selectAnimation(lastAnimationColor, (byte) 0);
								}

								measureSprite(drawParams, cameraOffset);
								int drawXPos = spriteLevel - cameraOffset[2];
								int drawYPos = levelDrawY - cameraOffset[3];
								int screenDrawXPos;
								int screenDrawYPos;
								if (drawXPos < viewWidth && (screenDrawXPos = drawXPos + cameraOffset[0]) > 0 && drawYPos < viewHeight
										&& (screenDrawYPos = drawYPos + cameraOffset[1]) > 0 && itemClipX < screenDrawXPos && drawXPos < itemRight
										&& itemClipY < screenDrawYPos && drawYPos < itemBottom) {
									int tileHeight = (tileFlags[height] & 15) * 11;
									int tileLeft = gridX * 11;
									int tileTop = gridY * 11;
									if (itemBaseZ < spriteType + tileHeight && itemCenterX < tileLeft + 11 && itemCenterY < tileTop + 11
											&& (tileLeft >= itemFrontX || tileTop >= itemFrontY || spriteType >= itemTop)) {
										g.setClip(itemClipX, itemClipY, itemClipWidth, itemClipHeight);
										drawSprite(spriteLevel, levelDrawY, drawParams);
									}
								}
							}
						}
					}
				}

				++gridX;
				--gridY;
				drawX += 44;
				floorIndex += floorRowStep;
				altIndex += altRowStep;
			}

			offsetRow = !offsetRow;
			drawY += 11;
			if (offsetRow) {
				gridX = rowStartGridX + 1;
				gridY = rowStartGridY;
				drawX = rowDrawX;
				floorIndex = rowStartFloorIndex + attrCols;
				altIndex = rowStartAltIndex + 1;
			} else {
				gridX = rowStartGridX;
				gridY = rowStartGridY + 1;
				drawX = rowDrawX - 22;
				floorIndex = rowStartFloorIndex + boardWidth;
				altIndex = rowStartAltIndex + mapLoadWidth;
			}
		}

	}

	// Projects a world position onto the isometric screen.
	private static void toIsoScreen(int worldX, int worldY) {
		int cellCol = worldX / 11;
		int cellRow = worldY / 11;
		int cellLeft = cellCol * 11;
		int cellTop = cellRow * 11;
		int insideX = worldX - cellLeft;
		int insideY = worldY - cellTop;
		// This is the same projection as tileToScreen with 11 world units per cell. For example,
		// world (22, 11) gives (22, 33), the same as cell (2, 1).
		screenX = (cellLeft << 1) - (cellTop << 1) + (insideX << 1) - (insideY << 1);
		screenY = cellLeft + cellTop + insideX + insideY;
	}

	// Converts a screen position to the isometric cell under it, rounding toward negative infinity.
	private static void screenToTile(int screenX, int screenY) {
		int doubledY = screenY << 1;
		cellX = (screenX + doubledY) / 44;
		// This inverts tileToScreen: cellX = (x + 2y) / 44 and cellY = (2y - x) / 44. For example,
		// (22, 33) gives cell (2, 1), matching tileToScreen(2, 1).
		cellY = (screenX - doubledY) / -44;
		// Java division truncates toward zero, so a negative sum is moved down one cell. For
		// example, (-10, 0) gives cellX -1 rather than 0.
		if (cellX <= 0 && screenX + doubledY < 0) {
			--cellX;
		}

		if (cellY <= 0 && doubledY - screenX < 0) {
			--cellY;
		}

	}

	private static void tileToScreen(int cellX, int cellY) {
		screenX = cellX * 22 - cellY * 22;
		screenY = cellX * 11 + cellY * 11;
	}

	private static void loadItemCell(int index) {
		worldToCell(posX[index], posY[index], posZ[index]);
	}

	private static void worldToCell(int worldX, int worldY, int worldZ) {
		cellX = worldX / 11;
		cellY = worldY / 11;
		cellZ = worldZ / 11;
		// Division truncates toward zero, so negative coordinates move down one cell. For example,
		// -5 gives -1.
		if (worldX < 0) {
			--cellX;
		}

		if (worldY < 0) {
			--cellY;
		}

	}
}
