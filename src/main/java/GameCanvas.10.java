import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

// Full-screen game canvas. The methods below handle picking up, dropping and stacking pieces
// and moving the player across the board.
public final class GameCanvas extends FullCanvas implements Runnable {
   private static int frameCount;
   private static long lastTime;
   private static long frameTime;
   public static byte keyCode;
   private static short[] frameDelays;
   private static boolean paused;
   private static boolean dirty2;
   private static int[] colorBuffer;
   private static int bonusCount;
   private static int anchorX;
   private static int anchorY;
   private static int cursorX;
   private static byte colorIndex;
   private static int animStep;
   public static boolean dirty;
   private static final String[] labels;
   private static final int[] palette;
   public static boolean audioReady;
   public static int currentMusic;
   private static long elapsedTime;
   public static boolean[] soundLoaded;
   public static int[] colors;
   public static int cameraOffsetX;
   private static int cameraX;
   private static int cameraY;
   public static int mapWidth;
   public static int mapHeight;
   public static int cellCount;
   public static int bonus;
   public static int bonusTimer;
   public static byte[] blockMap;
   public static int boardWidth;
   public static int maxX2;
   public static int minX;
   public static int exitCount;
   public static byte[] tileFlags;
   public static byte[] imageData;
   public static byte[] enemyData;
   public static byte[] bulletData;
   public static byte[] collideB;
   public static short[] angleMap;
   public static short[] posX;
   public static short[] posY;
   public static short[] posZ;
   public static byte[] cellA;
   public static byte[] cellC;
   private static byte[] animData;
   private static short[] actorX;
   public static int cellX;
   public static int cellY;
   public static int cellZ;
   public static int mapX;
   public static int mapY;
   public static int screenX;
   public static int screenY;
   private static int fadeDelay;
   private static Image backdrop;
   private static int bgOffsetX;
   private static int bgOffsetY;
   private static int bgWidth;
   private static int bgHeight;
   public static int[] drawParams;
   private static int collisionX;
   private static int collisionY;
   private static int collisionW;
   private static int collisionH;
   private static int leftLabelCode;
   private static int confirmLabelCode;
   private static int cancelLabelCode;
   private static int dialogIndex;
   private static int cloudX;
   private static int maxLevel;
   private static int fogDepth;
   private static int blinkState;
   private static boolean cheatActivated;
   private static int[] pathNodes;
   private static byte[] levelCounts;
   private static byte[] levelRates;
   private static int nextIndex;
   private static byte dirCode;
   private static byte clearedMark;
   private static int moveTicks;
   private static int phase;
   private static int cursor;
   private static int activeIndex;
   private static int camera;
   private static int cooldown;
   private static int coinCount;
   private static int pendingJump;
   private static int pauseTicks;
   private static int deathCount;
   private static int moverIndex;
   private static int kind;
   private static int extraLives;
   private static int checkpointX;
   private static int currentMover;
   private static int lastMode;
   private static boolean hasKey;
   private static boolean exitOpen;
   private static byte[] bufS;
   private static byte[] bufT;
   private static byte[] bufU;
   private static byte[] bufV;
   private static byte[] bufW;
   private static byte[] bufY;
   private static int eventCount;
   private static byte[] bufZ;
   private static byte[] bufAa;
   private static int checksum;
   private static byte[] bombCell;
   private static int bombCount;
   private static byte[] bufAo;
   private static byte[] bufAr;
   private static byte[] bufAs;
   private static int fireOffset;
   private static byte[] spriteOrder;

   /**
    * Links idx, and recursively the one piece resting on it, to root. The root gets state 5 and
    * the others state 6, all with the root's direction. Linked pieces leave state 0, so the
    * recursion never revisits one.
    */
   private static void linkPiece(int idx, int root) {
      if (idx == root) {
         drawEntityFlipped(bufS[idx], bufT[idx], 0);
      } else {
         drawEntityFlipped(bufS[idx], bufT[idx], 0);
      }

      bufV[idx] = 11;
      if (root != idx) {
         bufU[idx] = 6;
      } else {
         bufU[idx] = 5;
      }

      bufY[idx] = (byte)root;
      bufW[idx] = bufW[root];
      loadItemCell(bufS[idx]);
      // The loop's loadItemCell calls overwrite cellX, cellY and cellZ, so this piece's own cell
      // is kept in locals.
      int x = cellX;
      int y = cellY;
      int z = cellZ;
      if (root == idx) {
         setOffsetCell(x, y, bufW[root]);
         fillTiles(cellX, cellY, cellZ, 1, 16);
      }

      // A piece resting directly on top of this one is linked to the same root.
      for (int k = 0; k < eventCount; k++) {
         if (idx != k && bufU[k] == 0) {
            loadItemCell(bufS[k]);
            if (cellX == x && cellY == y && cellZ == z + cellA[bufS[idx]]) {
               linkPiece(k, root);
               // Only the first piece found on top is followed, so each level links at most one
               // piece.
               break;
            }
         }
      }
   }

   private static void resetPiece(int idx) {
      bufV[idx] = 11;
      bufU[idx] = 5;
      loadItemCell(bufS[idx]);
      int x = cellX;
      int y = cellY;
      int z = cellZ;
      setOffsetCell(x, y, bufW[idx]);
      fillTiles(cellX, cellY, z, cellA[bufS[idx]], 254);
   }

   /**
    * Returns 1 when the piece may go in dir. A piece already in state 5 always passes and any
    * other nonzero state never does. On success a free piece gets state 1, with dir recorded in
    * bufW.
    */
   private static int canPlace(int idx, int dir) {
      if (bufU[idx] == 5) {
         return 1;
      } else if (bufU[idx] != 0) {
         return 0;
      } else {
         loadItemCell(bufS[idx]);
         setOffsetCell(cellX, cellY, dir);

         for (int k = 0; k < cellA[bufS[idx]]; k++) {
            int tile;
            // Tiles 255 and 14 are the only ones that let the piece through.
            if ((tile = tileValue(cellX, cellY, cellZ + k)) != 255 && tile != 14) {
               return 0;
            }

            boolean chainOk;
            if (!(chainOk = checkChain(idx, dir))) {
               return 0;
            }
         }

         bufU[idx] = 1;
         bufW[idx] = (byte)dir;
         return 1;
      }
   }

   /**
    * True when the stack on idx can follow in dir: the piece at idx's base plus its height cellA
    * must pass canMove, and so on up the stack. With nothing on top the result is true.
    */
   private static boolean checkChain(int idx, int dir) {
      loadItemCell(bufS[idx]);

      for (int k = 0; k < eventCount; k++) {
         if (k != idx && bufU[k] == 0 && isCursorAt(cellX, cellY, cellZ + cellA[bufS[idx]], bufS[k])) {
            if (canMove(bufS[k], dir)) {
               return checkChain(k, dir);
            }

            return false;
         }
      }

      return true;
   }

   /**
    * The held piece sits 22 units, two cells, above the player. Does nothing while pendingJump is
    * negative.
    */
   private static void copyPendingPos() {
      if (pendingJump >= 0) {
         byte idx = bufS[pendingJump];
         posX[idx] = posX[activeIndex];
         posY[idx] = posY[activeIndex];
         posZ[idx] = (short)(posZ[activeIndex] + 22);
      }
   }

   private static void initPlayer(int x, int y, int z, int dir) {
      camera = spawnSprite(92, x, y, z);
      setEntityFlipped(camera, true);
      setEntityVisible(camera, false);
      phase = 0;
      activeIndex = spawnSprite(6, x, y, z);
      setEntityFlipped(activeIndex, true);
      cursor = allocSlot(activeIndex);
      initSlot(cursor, 1, dir, 0, false);
      kind = 0;
      moverIndex = spawnSprite(6, x, y, z);
      setEntityVisible(moverIndex, false);
      // -1 in pendingJump means no piece is held; -1 in deathCount means no path node is in front.
      pendingJump = -1;
      exitOpen = false;
      deathCount = -1;
      coinCount = 0;
      toIsoScreen(posX[moverIndex], posY[moverIndex]);
      extraLives = screenX;
      checkpointX = screenY - posZ[moverIndex];
      placeTarget();
   }

   private static void updatePhase() {
      switch (phase) {
         case 0:
            if (isSupported()) {
               resetRoute();
            } else {
               handleInput();
            }
            break;
         case 1:
            updateFlight();
            break;
         case 2:
            updatePhase2();
            break;
         case 3:
            startCrash();
            break;
         case 4:
            updatePhase4();
            break;
         case 5:
            updateSlide();
            break;
         case 6:
            updateState2();
            break;
         default:
            break;
      }

      // Key 9 toggles kind only in phases 0, 2 and 6; any key other than 15 and 9 clears kind and
      // coinCount.
      if (keyCode == 9 && (phase == 2 || phase == 0 || phase == 6)) {
         if (kind == 1) {
            kind = 0;
         } else {
            kind = 1;
         }
      } else if (keyCode != 15 && keyCode != 9) {
         coinCount = 0;
         kind = 0;
      }

      if (cooldown > 0) {
         cooldown--;
      }

      if (boardWidth == 0) {
         findSlotIndex();
      }

      // True for every phase except 5.
      if (phase == 1 || phase != 5) {
         copyPosition(activeIndex, camera);
      }

      // Skip placeTarget while a mover exists with hasKey set or lastMode 7, the same case in
      // which handleInput ignores keys.
      if (currentMover >= 0 && (currentMover < 0 || hasKey || lastMode == 7)) {
         return;
      }

      placeTarget();
   }

   /**
    * Sets deathCount to the path node of the cell in front when its tile is 82, otherwise -1. With
    * duplicate nodes the last match wins.
    */
   private static void findSlotIndex() {
      deathCount = -1;
      loadItemCell(activeIndex);
      setOffsetCell(cellX, cellY, getFrameIndex(cursor));
      int tile;
      if ((tile = tileValue(cellX, cellY, cellZ)) != 82) {
         return;
      }

      int cell = tileIndex(cellX, cellY, cellZ);

      for (int k = 0; k < nextIndex; k++) {
         if (pathNodes[k] == cell) {
            deathCount = k;
         }
      }
   }

   /**
    * Picks the highest free piece in the cell next to (x, y) whose base lies from minZ to minZ +
    * 2. It is refused when the tile on top is neither 255 nor 253, or when it is type 44 with bufZ
    * -2 or 0 and above. cellX, cellY and cellZ are restored for the caller.
    */
   private static int findLandingIndex(int x, int y, int minZ, int dir) {
      int savedX = cellX;
      int savedY = cellY;
      int savedZ = cellZ;
      setOffsetCell(x, y, dir);
      int tx = cellX;
      int ty = cellY;
      int found = -1;
      int bestZ = -1;

      for (int k = 0; k < eventCount; k++) {
         if (bufU[k] == 0) {
            loadItemCell(bufS[k]);
            if (cellX == tx && cellY == ty && cellZ >= minZ && cellZ <= minZ + 2 && cellZ > bestZ) {
               found = k;
               bestZ = cellZ;
            }
         }
      }

      if (found >= 0) {
         loadItemCell(bufS[found]);
         int tile;
         if ((tile = tileValue(cellX, cellY, cellZ + cellA[bufS[found]])) != 255 && tile != 253) {
            found = -1;
         }
      }

      if (found >= 0 && bufT[found] == 44 && (bufZ[found] == -2 || bufZ[found] >= 0)) {
         found = -1;
      }

      cellX = savedX;
      cellY = savedY;
      cellZ = savedZ;
      return found;
   }

   /**
    * Returns the bomb in the cell next to (x, y) at height z, or -1. The cell fields are restored
    * only on a miss.
    */
   private static int findBombIndex(int x, int y, int z, int dir) {
      int savedX = cellX;
      int savedY = cellY;
      int savedZ = cellZ;
      setOffsetCell(x, y, dir);

      for (int k = 0; k < bombCount; k++) {
         if (isCursorAt(cellX, cellY, z, bombCell[k])) {
            return k;
         }
      }

      cellX = savedX;
      cellY = savedY;
      cellZ = savedZ;
      return -1;
   }

   private static void pickUp(int idx) {
      drawEntityFlipped(bufS[idx], bufT[idx], 0);
      loadItemCell(bufS[idx]);
      fillTiles(cellX, cellY, cellZ, cellA[bufS[idx]], 255);
      int x = cellX;
      int y = cellY;
      int z = cellZ;

      for (int k = 0; k < fireOffset; k++) {
         loadItemCell(bufAo[k]);
         // Only the first fire entry directly below the lifted piece is released; its sprite shows
         // again only when bufAr is 0.
         if (x == cellX && y == cellY && z - 1 == cellZ) {
            bufAs[k] = -1;
            if (bufAr[k] == 0) {
               setEntityVisible(bufAo[k], true);
            }
            break;
         }
      }

      bufU[idx] = 8;
      pendingJump = idx;
      setEntityHp(bufS[idx], 1);
      setEntityDirection(bufS[idx], 1);
      setEntityFlipped(bufS[idx], true);
      setSequence(cursor, 3);
      setSequenceStep(cursor, 1);
      copyPendingPos();
   }

   /**
    * Scans down from z and returns the first non-empty row as the support. Returns -1 when nothing
    * is held, z itself is occupied, the column is empty, or the support holds a free type-44 piece
    * or a bomb. A held type 50 or 51 is also refused when the mover stands on the support.
    */
   private static int findDropRow(int x, int y, int z) {
      if (pendingJump < 0) {
         return -1;
      } else {
         for (int row = z; row >= 0; row--) {
            int tile;
            if ((tile = tileValue(x, y, row)) == 255) {
               continue;
            }

            if (row == z) {
               return -1;
            }

            for (int k = 0; k < eventCount; k++) {
               if (bufU[k] == 0 && bufT[k] == 44 && isCursorAt(x, y, row, bufS[k])) {
                  return -1;
               }
            }

            for (int k = 0; k < bombCount; k++) {
               if (isCursorAt(x, y, row, bombCell[k])) {
                  return -1;
               }
            }

            if (currentMover >= 0 && (bufT[pendingJump] == 50 || bufT[pendingJump] == 51) && isCursorAt(x, y, row + 1, currentMover)) {
               return -1;
            }

            return row;
         }

         return -1;
      }
   }

   private static void dropAt(int x, int y, int z) {
      int row;
      if ((row = findDropRow(x, y, z)) == -1) {
         return;
      }

      for (int k = 0; k < checksum; k++) {
         if (bufAa[k] >= 0 && isCursorAt(x, y, row + 1, bufAa[k])) {
            clearedMark++;
            releaseSlot(bufAa[k]);
            bufAa[k] = -1;
         }
      }

      // The piece is placed at the carrying height z; row only decides whether the drop is
      // allowed.
      placeAt(x, y, z, pendingJump, true);
      setSequence(cursor, 1);
      setSequenceStep(cursor, 0);
      setDuration(cursor, 0);
      pendingJump = -1;
   }

   private static void placeAt(int x, int y, int z, int idx, boolean markPlaced) {
      byte piece = bufS[idx];
      setWorldPosition(x, y, z);
      posX[piece] = (short)mapX;
      posY[piece] = (short)mapY;
      // e.g. z = 3 gives posZ 33.
      posZ[piece] = (short)(z * 11);
      setEntityHp(piece, 11);
      setEntityDirection(piece, 11);
      setEntityFlipped(piece, false);
      // Once bufZ is -2, findLandingIndex no longer offers this piece.
      if (bufT[idx] == 44 && markPlaced) {
         bufZ[idx] = -2;
      }

      loadItemCell(piece);
      fillTiles(cellX, cellY, cellZ, cellA[piece], 254);
      bufY[idx] = (byte)idx;
      bufU[idx] = 3;
      settlePiece(idx);
   }

   /**
    * e.g. one level with rate 3 and count 1 and all others equal gives 2.
    */
   private static int sumLevelDiff() {
      int sum = 0;

      for(int k = 0; k < 19; ++k) {
         sum += levelRates[k] - levelCounts[k];
      }

      return sum;
   }

   private static void checkCell() {
      loadItemCell(activeIndex);
      moveTicks = tileIndex(cellX, cellY, cellZ);
      startFadeIn();
      cloudX = 15;
   }

   private static void handleBlocked() {
      int sum;
      // Node 19 is refused while cheatActivated is off and either some level has a positive
      // difference or 19 exceeds dirCode; other nodes are refused only past dirCode.
      if (deathCount == 19 && !cheatActivated && ((sum = sumLevelDiff()) > 0 || deathCount > dirCode)) {
         playSound(8, true);
         setCursor(151, 189);
      } else if (deathCount > dirCode) {
         playSound(8, true);
         setCursor(116, 116);
      } else {
         checkCell();
      }
   }

   private static void handleInput() {
      if (currentMover < 0 || !hasKey && lastMode != 7) {
         if (keyCode == 10) {
            if (pendingJump < 0) {
               loadItemCell(activeIndex);
               int landing;
               if ((landing = findLandingIndex(cellX, cellY, cellZ, getFrameIndex(cursor))) >= 0) {
                  pickUp(landing);
               } else {
                  int bomb;
                  if ((bomb = findBombIndex(cellX, cellY, cellZ, getFrameIndex(cursor))) >= 0) {
                     detonateBomb(bomb);
                  } else if (boardWidth == 0 && deathCount >= 0) {
                     handleBlocked();
                  }
               }
            } else {
               loadItemCell(activeIndex);
               setOffsetCell(cellX, cellY, getFrameIndex(cursor));
               // A held piece is carried at cellZ + 2, so the drop is tested from that height in
               // the cell ahead.
               dropAt(cellX, cellY, cellZ + 2);
            }
         } else if (keyCode == 4) {
            // Only state 1 from getKeyState lets key 4 act, so holding it down does nothing more.
            if (getKeyState(4) != 1) {
               return;
            }

            if (boardWidth == 0 && deathCount >= 0) {
               handleBlocked();
            } else if (pendingJump < 0) {
               beginSlide(1, getFrameIndex(cursor));
            } else {
               loadItemCell(activeIndex);
               setOffsetCell(cellX, cellY, getFrameIndex(cursor));
               dropAt(cellX, cellY, cellZ + 2);
            }
         } else if (keyCode != 0 && keyCode != 6) {
            // Key pairs 0/6, 1/7, 2/5 and 3/8 face directions 0, 2, 1 and 3; the first press only
            // turns, a second press while facing that way moves.
            if (keyCode != 1 && keyCode != 7) {
               if (keyCode != 2 && keyCode != 5) {
                  if (keyCode != 3 && keyCode != 8) {
                     if (pendingJump < 0) {
                        setSequence(cursor, 1);
                        setSequenceStep(cursor, 0);
                        setDuration(cursor, 0);
                     } else {
                        coinCount++;
                        setSequence(cursor, 3);
                        setSequenceStep(cursor, 1);
                        setDuration(cursor, 0);
                     }
                  } else if (getFrameIndex(cursor) != 3) {
                     setFrameIndex(cursor, 3);
                  } else {
                     moveBy(3);
                  }
               } else if (getFrameIndex(cursor) != 1) {
                  setFrameIndex(cursor, 1);
               } else {
                  moveBy(1);
               }
            } else if (getFrameIndex(cursor) != 2) {
               setFrameIndex(cursor, 2);
            } else {
               moveBy(2);
            }
         } else if (getFrameIndex(cursor) != 0) {
            setFrameIndex(cursor, 0);
         } else {
            moveBy(0);
         }
      }
   }

   /**
    * Returns the first z at or below the start holding tile 14 whose cell is not 46; -1 when
    * another non-empty tile, a tile 14 on cell 46, or the bottom comes first.
    */
   private static int findBelow(int x, int y, int z) {
      boolean found = false;

      while(z >= 0) {
         int tile;
         if ((tile = tileValue(x, y, z)) == 14) {
            int cell;
            if ((cell = getCell(x, y, z)) != 46) {
               found = true;
            }
            break;
         }

         if (tile != 255) {
            break;
         }

         --z;
      }

      if (found) {
         return z;
      } else {
         return -1;
      }
   }

   private static void moveBy(int dir) {
      int steps;
      // rollSteps returns 3 only when the whole move is free; a smaller count means something
      // stops the player inside the next cell, and a step-up is tried there.
      if ((steps = rollSteps(dir, 3)) != 3) {
         nudgeSprite(activeIndex, dir, steps);
         loadItemCell(activeIndex);
         setOffsetCell(cellX, cellY, dir);
         if (isBlocked(cellX, cellY, cellZ)) {
            boolean blocked = false;

            int k;
            // A step-up needs only the foot level to be blocked; every higher level of the
            // player's height cellA[activeIndex] must be free, or the climb is refused.
            for(k = 1; k < cellA[activeIndex]; ++k) {
               if (isBlocked(cellX, cellY, cellZ + k)) {
                  blocked = true;
                  break;
               }
            }

            if (!blocked) {
               for(k = 0; k < eventCount; ++k) {
                  if (bufU[k] == 0 && bufT[k] == 44 && isCursorAt(cellX, cellY, cellZ, bufS[k])) {
                     blocked = true;
                     break;
                  }
               }
            }

            if (!blocked) {
               for(k = 0; k < bombCount; ++k) {
                  if (isCursorAt(cellX, cellY, cellZ, bombCell[k])) {
                     blocked = true;
                     break;
                  }
               }
            }

            if (!blocked) {
               // One cell is 11 units of Z, so a step-up lifts the player exactly one cell.
               posZ[activeIndex] += 11;
            }
         }

         // Undo the probe nudge so applyDelta starts from the original position.
         nudgeSprite(activeIndex, dir, -steps);
      }

      if (pendingJump >= 0) {
         loadItemCell(activeIndex);
         int savedX = cellX;
         int savedY = cellY;
         int savedZ = cellZ;
         nudgeSprite(activeIndex, dir, 3);
         loadItemCell(activeIndex);
         nudgeSprite(activeIndex, dir, -3);
         // Only a move that carries a piece into another column needs the neighbour guard; a move
         // within the same cell goes straight to applyDelta.
         if (savedX != cellX || savedY != cellY) {
            // Neighbouring columns accepted by findBelow are filled with 254 during the move
            // and set back to 255 afterwards.
            for(int dx = -1; dx < 2; ++dx) {
               for(int dy = -1; dy < 2; ++dy) {
                  if (dy != 0 || dx != 0) {
                     int below = findBelow(savedX + dx, savedY + dy, savedZ);
                     // spriteOrder is a 3x3 scratch grid indexed (dy + 1) * 3 + dx + 1; e.g. dx =
                     // 1, dy = -1 gives 2, and index 4, the centre, is never written. It keeps
                     // each findBelow result so the second loop restores exactly the columns the
                     // first one filled.
                     spriteOrder[(dy + 1) * 3 + dx + 1] = (byte)below;
                     if (below >= 0) {
                        fillTiles(savedX + dx, savedY + dy, savedZ, 1, 254);
                     }
                  }
               }
            }

            applyDelta(dir, 3);

            for(int dx = -1; dx < 2; ++dx) {
               for(int dy = -1; dy < 2; ++dy) {
                  if (dy != 0 || dx != 0) {
                     int below = spriteOrder[(dy + 1) * 3 + dx + 1];
                     if (below >= 0) {
                        fillTiles(savedX + dx, savedY + dy, savedZ, 1, 255);
                     }
                  }
               }
            }
         } else {
            applyDelta(dir, 3);
         }
      } else {
         applyDelta(dir, 3);
      }

      if (!isAnimating(cursor)) {
         if (pendingJump < 0) {
            initSlot(cursor, 0, dir, 2, true);
         } else {
            initSlot(cursor, 3, dir, 2, true);
         }
      }

      setFrameIndex(cursor, dir);
      if (isSupported()) {
         int delta;
         // -delta is the drop in Z units. Up to 11, one cell, it is applied directly, e.g. delta
         // -5 lowers posZ by 5, though exactly 11 may start a fall instead. A longer drop either
         // starts a fall or resets the route.
         if (-(delta = rollDelta(-12)) <= 11) {
            if (-delta == 11 && canSlideOff()) {
               startFall();
            } else {
               posZ[activeIndex] += delta;
               checkFall();
            }
         } else if (canSlideOff()) {
            startFall();
         } else {
            resetRoute();
         }
      } else {
         checkFall();
      }

      // Keep the held piece above the player after any Z change made above.
      copyPendingPos();
   }

   // The next four methods temporarily overwrite the two cells of the current mover with 254
   // while running the check, then restore the original tiles.
   private static boolean isSupported() {
      boolean supported = false;
      int savedX;
      int savedY;
      int savedZ;
      if (currentMover >= 0) {
         loadItemCell(currentMover);
         savedX = cellX;
         savedY = cellY;
         savedZ = cellZ;
         int tile0 = tileValue(savedX, savedY, savedZ);
         int tile1 = tileValue(savedX, savedY, savedZ + 1);
         fillTiles(savedX, savedY, savedZ, 2, 254);
         supported = canMoveDown(activeIndex);
         // Restored one level at a time because the two tiles read before the fill may differ.
         fillTiles(savedX, savedY, savedZ, 1, tile0);
         fillTiles(savedX, savedY, savedZ + 1, 1, tile1);
      } else {
         supported = canMoveDown(activeIndex);
      }

      return supported;
   }

   private static int rollDelta(int dir) {
      int delta;
      int savedX;
      int savedY;
      int savedZ;
      if (currentMover >= 0) {
         loadItemCell(currentMover);
         savedX = cellX;
         savedY = cellY;
         savedZ = cellZ;
         int tile0 = tileValue(savedX, savedY, savedZ);
         int tile1 = tileValue(savedX, savedY, savedZ + 1);
         fillTiles(savedX, savedY, savedZ, 2, 254);
         delta = stepsAvailable(activeIndex, dir);
         fillTiles(savedX, savedY, savedZ, 1, tile0);
         fillTiles(savedX, savedY, savedZ + 1, 1, tile1);
      } else {
         delta = stepsAvailable(activeIndex, dir);
      }

      return delta;
   }

   private static int rollSteps(int dir, int n) {
      int steps;
      int savedX;
      int savedY;
      int savedZ;
      if (currentMover >= 0) {
         loadItemCell(currentMover);
         savedX = cellX;
         savedY = cellY;
         savedZ = cellZ;
         int tile0 = tileValue(savedX, savedY, savedZ);
         int tile1 = tileValue(savedX, savedY, savedZ + 1);
         fillTiles(savedX, savedY, savedZ, 2, 254);
         steps = countFreeSteps(activeIndex, dir, n);
         fillTiles(savedX, savedY, savedZ, 1, tile0);
         fillTiles(savedX, savedY, savedZ + 1, 1, tile1);
      } else {
         steps = countFreeSteps(activeIndex, dir, n);
      }

      return steps;
   }

   private static void applyDelta(int dir, int n) {
      int savedX;
      int savedY;
      int savedZ;
      if (currentMover >= 0) {
         loadItemCell(currentMover);
         savedX = cellX;
         savedY = cellY;
         savedZ = cellZ;
         int tile0 = tileValue(savedX, savedY, savedZ);
         int tile1 = tileValue(savedX, savedY, savedZ + 1);
         fillTiles(savedX, savedY, savedZ, 2, 254);
         moveAlongAxis(activeIndex, dir, n);
         fillTiles(savedX, savedY, savedZ, 1, tile0);
         fillTiles(savedX, savedY, savedZ + 1, 1, tile1);
      } else {
         moveAlongAxis(activeIndex, dir, n);
      }

   }

   private static boolean isLedge() {
      int tile = tileValue(cellX, cellY, cellZ - 1);
      int cell = getCell(cellX, cellY, cellZ - 1);
      return isBlocked(cellX, cellY, cellZ - 1) && !isBlocked(cellX, cellY, cellZ) && (tile != 14 || tile == 14 && cell == 46);
   }

   /**
    * Never true while a piece is held. Needs ledges ahead and behind, and under the player either
    * a blocking tile 14 not on cell 46, one free level over a blocking 14 or 47 not on cell 46, or
    * two free levels.
    */
   private static boolean canSlideOff() {
      if (pendingJump >= 0) {
         return false;
      } else {
         loadItemCell(activeIndex);
         int dir = getFrameIndex(cursor);
         int x = cellX;
         int y = cellY;
         setOffsetCell(x, y, dir);
         boolean ledgeAhead = isLedge();
         // (dir + 2) & 3 is the opposite direction, e.g. 1 gives 3.
         setOffsetCell(x, y, dir + 2 & 3);
         boolean ledgeBehind = isLedge();
         boolean below1Blocked = isBlocked(x, y, cellZ - 1);
         int below1Tile = tileValue(x, y, cellZ - 1);
         int below1Cell = getCell(x, y, cellZ - 1);
         boolean below2Blocked = isBlocked(x, y, cellZ - 2);
         int below2Tile = tileValue(x, y, cellZ - 2);
         int below2Cell = getCell(x, y, cellZ - 2);
         return ledgeAhead && ledgeBehind
               && (below1Blocked && below1Tile == 14 && below1Cell != 46
                  || !below1Blocked && below2Blocked && !(below2Tile != 14 && below2Tile != 47 || below2Cell == 46)
                  || !below1Blocked && !below2Blocked);
      }
   }

   /**
    * Puts the player 5 units into its cell on X and Y, then waits 3 ticks in phase 6.
    */
   private static void startFall() {
      loadItemCell(activeIndex);
      setWorldPosition(cellX, cellY, cellZ);
      posX[activeIndex] = (short)(mapX + 5);
      posY[activeIndex] = (short)(mapY + 5);
      setSequence(cursor, 1);
      setSequenceStep(cursor, 2);
      setDuration(cursor, 0);
      pauseTicks = 3;
      phase = 6;
   }

}
