import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {

  private static long lastTime;
  private static long elapsedTime;
  private static boolean paused;
  private static boolean dirty;
  private static int[] colors;
  private static int frameCounter;
  private static int tickCounter;
  private static byte colorIndex;
  public static byte[] imageData;
  public static boolean gameReady;
  private static final int[] palette;
  public static int gameState;
  private static byte difficulty;
  private static long lastPauseTime;
  private static long frameTime;
  private static boolean[] editFlags;
  public static int[] scores;
  public static int score;
  public static int lives;
  public static int level;
  public static int stage;
  public static int worldWidth;
  public static int worldHeight;
  public static int worldDepth;
  public static int tileCount;
  public static byte[] mapData;
  public static byte[] bulletData;
  public static byte[] collisionData;
  public static short[] angleMap;
  public static byte[] entityStates;
  public static byte[] entityFrames;
  public static short[] posX;
  public static short[] posY;
  public static short[] posZ;
  public static byte[] entityHp;
  public static byte[] entityDirection;
  public static byte[] cellA;
  public static byte[] cellC;
  public static byte[] cellD;
  private static short[] actorSpeed;
  private static short lastAngle;
  private static int viewX;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  private static int originX;
  private static int originY;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int scrollX;
  private static int scrollY;
  public static int cellX;
  public static int cellY;
  public static int cellZ;
  public static int mapX;
  public static int mapY;
  public static int probeCost;
  public static int screenX;
  public static int screenY;
  private static int cloudX;
  private static int deathReason;
  private static final int[] animFrames2;
  private static final int[] animOffsets;
  private static final int[] spawnTable;
  private static byte clearedMark;
  private static boolean deathDone;
  private static int phase;
  private static int cursor;
  private static int activeIndex;
  private static int coinCount;
  private static int pendingJump;
  private static int moverIndex;
  private static int bestTime;
  private static int currentTime;
  private static int moverScreenX;
  private static int moverScreenY;
  private static int bonusTime;
  private static int bonusPoints;
  private static int currentMover;
  private static int maxX;
  private static int maxY;
  private static int MotionMode;
  private static int flagMask;
  private static int topBound;
  private static int bottomBound;
  private static boolean hasKey;
  private static int collectedKeys;
  private static int bestScore;
  private static int accumulator2;
  private static int accelStep;
  private static int hitPause;
  private static int fadeAlpha;
  private static int lightLevel;
  private static int soundVolume;
  private static int musicVolume;
  private static int speedBoost;
  private static int extraSprite;
  private static byte[] bufS;
  private static byte[] bufT;
  private static byte[] bufU;
  private static int eventCount;
  private static byte[] bufZ;
  private static byte[] bufAa;
  private static int blinkPhase;
  private static int blinkFrame;
  private static int checksum;
  private static byte[] bufAb;
  private static byte[] bufAc;
  private static byte[] bufAd;
  private static byte[] bufAe;
  private static int hillOffset;
  private static byte[] bufAo;
  private static byte[] bufAq;
  private static byte[] bufAr;
  private static byte[] bufAs;
  private static int fireOffset;
  private static boolean editMode;
  private static int pendingTimeout;
  private static int cycleCount;

  // Walks a Bresenham line from (x0, y0) toward (x1, y1) for at most maxSteps steps.
  private static void traceLine(int[] path, int x0, int y0, int x1, int y1, int maxSteps) {
    // Each step moves along the major axis, plus the minor axis when err reaches major. err starts
    // at half of major so the minor step is centred. When |dx| equals |dy|, y is taken as major
    // and every step is diagonal. path is written before each step, so it ends at the point before
    // the last step, or at (x0, y0) when no step is taken. For example, (0,0) to (4,2) visits
    // (1,1), (2,1), (3,2), (4,2) and leaves (3,2).
    int dx = x1 - x0;
    int dy = y1 - y0;
    int stepX = sign(dx);
    int stepY = sign(dy);
    int mainStepX = stepX;
    int mainStepY = 0;
    int major = Math.abs(dx);
    int minor = Math.abs(dy);
    path[0] = x0;
    path[1] = y0;
    if (major <= minor) {
      mainStepX = 0;
      mainStepY = stepY;
      major = minor;
      minor = Math.abs(dx);
    }
    if (major < maxSteps) {
      maxSteps = major;
    }
    int err = major >> 1;
    for (int n = 0; n < maxSteps; n++) {
      path[0] = x0;
      path[1] = y0;
      err += minor;
      if (err >= major) {
        err -= major;
        x0 += stepX;
        y0 += stepY;
      }
      else {
        x0 += mainStepX;
        y0 += mainStepY;
      }
    }
  }

  private static void initTrack(int x, int y, int z) {
    // maxY starts hidden; it is shown during falls and jumps and hidden again on landing.
    maxY = spawnSprite(92, x, y, z);
    setEntityFlipped(maxY, true);
    setEntityVisible(maxY, false);
    currentMover = spawnSprite(0, x, y, z);
    setEntityFlipped(currentMover, true);
    
    maxX = allocSlot(currentMover);
    setEntityLocked(currentMover, true);
    initSlot(maxX, 10, 2, 0, false);
    
    setAnimation(58, 0, false, animFrames2, animOffsets, spawnTable, 2);
    MotionMode = 8;
    topBound = 0;
    flagMask = 0;
    hasKey = false;
    bottomBound = 0;
  }
  
  private static void tick() {
    // Does nothing while there is no mover (currentMover < 0).
    if (currentMover < 0)
      return;
    loadItemCell(activeIndex);
    int px = cellX;
    int py = cellY;
    int pz = cellZ;

    int tile0 = tileValue(px, py, pz);
    int tile1 = tileValue(px, py, pz + 1);
    int tile2 = tileValue(px, py, pz + 2);
    int tile3 = tileValue(px, py, pz + 3);
    // The player's cells are stamped with tile 254 so the mover's block checks see the player as
    // solid. The tiles read above are written back after the switch, which is why every case ends
    // in break and none returns early.
    if (phase != 6 && phase != 2) {
      fillTiles(px, py, pz, 2, 254);
      if (pendingJump >= 0)
        fillTiles(px, py, pz + 2, cellA[bufS[pendingJump]], 254);
    }
    switch (MotionMode) {
      case 0:
        checkTargets();
        if (!hasKey && MotionMode != 5) {
          int frame = getFrameIndex(maxX);
          // topBound counts ticks between moves and is reloaded from pendingTimeout; the mover
          // only acts when it reaches 0.
          if (topBound == 0) {
            topBound = pendingTimeout;
            if (flagMask == 0) {
              loadItemCell(currentMover);
              if (tileValue(cellX, cellY, cellZ - 1) == 80) {
                computeDistances();
                break;
              } 
              chooseDirection();
              break;
            } 
            loadItemCell(currentMover);
            int startX = cellX;
            int startY = cellY;
            // Peeks one step ahead and back to see whether that step enters a new cell.
            nudgeSprite(currentMover, frame, 1);
            loadItemCell(currentMover);
            int nextX = cellX;
            int nextY = cellY;
            int nextZ = cellZ;
            nudgeSprite(currentMover, frame, -1);
            if (startX != nextX || startY != nextY)
              reconsiderDirection(); 
            if (MotionMode != 2) {
              flagMask--;
              nudgeSprite(currentMover, frame, 1);
              // Stepping into a blocked cell lifts the mover one cell (11 units). Nothing under
              // the new cell starts a fall, except in phase 6 on the player's cell.
              if (isBlocked(nextX, nextY, nextZ)) {
                posZ[currentMover] += 11;
                break;
              } 
              if (!isBlocked(nextX, nextY, nextZ - 1) && (
                phase != 6 || !isCursorAt(nextX, nextY, nextZ, activeIndex)))
                startPenalty(); 
            }
            break;
          } 
          topBound--;
        }
        break;
      case 2: {
        int frame = getFrameIndex(maxX);
        loadItemCell(currentMover);
        if (isBlocked(cellX, cellY, cellZ) && !isBlocked(cellX, cellY, cellZ + 1)) {
          posZ[currentMover] += 11;
          cellZ++;
        } 
        setOffsetCell(cellX, cellY, frame);
        if (!isBlocked(cellX, cellY, cellZ + 1)) {
          MotionMode = 0;
          break;
        } 
        // Waits up to cycleCount ticks for the space above the cell ahead to clear, then turns
        // around; + 2 & 3 is the opposite direction.
        if (bottomBound > cycleCount) {
          beginTurn(frame, frame + 2 & 0x3);
          break;
        } 
        bottomBound++;
        break;
      }
      case 3: {
        int steps = countFreeSteps(currentMover, collectedKeys);
        posZ[currentMover] += steps;
        // When moving down, getting fewer steps than asked (e.g. -1 against -2) means the mover
        // has landed.
        if (collectedKeys < 0 && steps > collectedKeys)
          MotionMode = 0; 
        // Vertical motion is kept in hundredths. accumulator2 is the velocity and drops by 100
        // each tick, hitPause is the height times 100, and collectedKeys becomes the whole units
        // moved. From height 22 with velocity -50, the velocity becomes -150, hitPause 2050, and
        // collectedKeys 20 - 22 = -2.
        accumulator2 -= 100;
        int prev = hitPause / 100;
        hitPause += accumulator2;
        collectedKeys = hitPause / 100 - prev;
        if (MotionMode == 0) {
          int frame = getFrameIndex(maxX);
          checkTargets();
          if (MotionMode == 5) {
            initSlot(maxX, 7, frame, 5, true);
            break;
          } 
          if (!hasKey) {
            playSound(1, false);
            setEntityVisible(maxY, false);
            initSlot(maxX, 7, frame, 5, true);
            MotionMode = 0;
          } 
        }
        break;
      }
      case 5: {
        int frame = getFrameIndex(maxX);
        int steps = countFreeSteps(currentMover, collectedKeys);
        posZ[currentMover] += steps;
        if (collectedKeys < 0 && steps > collectedKeys)
          MotionMode = 0; 
        if (steps != 0 && bestScore != 0) {
          int moved;
          // If the forward move reaches the end of the cell (flagMask), the mover finishes the
          // cell, picks a new direction and spends the rest of the move in it.
          if ((moved = countMoveSteps(currentMover, frame, bestScore)) >= flagMask) {
            nudgeSprite(currentMover, frame, flagMask);
            int rest = moved - flagMask;
            flagMask = 0;
            chooseDirection();
            int newFrame = getFrameIndex(maxX);
            nudgeSprite(currentMover, newFrame, rest);
            flagMask -= rest;
          } else {
            nudgeSprite(currentMover, frame, moved);
            flagMask -= moved;
          } 
        } 
        // This uses the same integration with gravity 200. Forward speed accelStep is also in
        // hundredths: 272 per tick gives 2 or 3 units of forward travel.
        accumulator2 -= 200;
        int prev = hitPause / 100;
        hitPause += accumulator2;
        collectedKeys = hitPause / 100 - prev;
        int prevForward = fadeAlpha / 100;
        fadeAlpha += accelStep;
        bestScore = fadeAlpha / 100 - prevForward;
        if (MotionMode == 0) {
          setEntityVisible(maxY, false);
          checkTargets();
          if (MotionMode == 0)
            playSound(1, false);
        }
        break;
      }
      case 6:
        if (!isAnimating(maxX)) {
          setEntityVisible(maxY, true);
          offsetSprite(currentMover, 0, 11, 0);
          initSlot(maxX, 7, 2, 5, true);
          MotionMode = 0;
        } 
        break;
      case 7:
        if (deathDone)
          break; 
        // Counts flagMask down, then disables keys once; deathDone stops this from repeating.
        if (flagMask <= 0) {
          setKeysEnabled(false);
          deathDone = true;
          break;
        } 
        flagMask--;
        break;
      case 8:
        if (!advanceFrame())
          setAnimation(58, 0, false, animFrames2, animOffsets, spawnTable, 2); 
        // Mode 8 loops its animation and counts ticks. It hands over to mode 6 only after more
        // than 96 ticks and once cloudX is 1.
        if (flagMask > 96 && cloudX == 1) {
          setEntityLocked(currentMover, false);
          setDuration(maxX, 3);
          MotionMode = 6;
          flagMask = 0;
          break;
        } 
        flagMask++;
        break;
      case 9:
        loadItemCell(currentMover);
        if (isBlocked(cellX, cellY, cellZ) && !isBlocked(cellX, cellY, cellZ + 1))
          posZ[currentMover] += 11; 
        speedBoost--;
        if (speedBoost > 0)
          break; 
        speedBoost = 2;
        // The ring advances one step every second tick, and &7 wraps it. Odd steps show a fixed
        // in-between frame; even steps replay the walk cycle facing lightLevel / 2.
        lightLevel = lightLevel + musicVolume & 0x7;
        if ((lightLevel & 0x1) > 0) {
          setSequence(maxX, -1);
          entityFrames[currentMover] = 0;
          if (lightLevel == 1) {
            angleMap[currentMover] = 40;
            setEntityActive(currentMover, false);
          } else if (lightLevel == 3) {
            angleMap[currentMover] = 42;
            setEntityActive(currentMover, true);
          } else if (lightLevel == 5) {
            angleMap[currentMover] = 41;
            setEntityActive(currentMover, false);
          } else {
            angleMap[currentMover] = 42;
            setEntityActive(currentMover, false);
          } 
        } else {
          initSlot(maxX, 7, lightLevel >> 1, 0, false);
        } 
        if (lightLevel == soundVolume) {
          initSlot(maxX, 7, lightLevel >> 1, 5, true);
          if (flagMask == 0) {
            chooseDirection();
            loadItemCell(currentMover);
            setOffsetCell(cellX, cellY, getFrameIndex(maxX));
            if (!isBlocked(cellX, cellY, cellZ + 1))
              MotionMode = 0; 
            break;
          } 
          // When turning mid-cell, the steps left become the steps already taken: 4 left of 11
          // means walking back 7.
          flagMask = 11 - flagMask;
          MotionMode = 0;
        } 
        break;
      default:
        break;
    } 
    // Restores exactly the cells stamped above: two for the player, plus one or two more for
    // pendingJump when cellA gives 1 or 2.
    if (phase != 6 && phase != 2) {
      fillTiles(px, py, pz, 1, tile0);
      fillTiles(px, py, pz + 1, 1, tile1);
      if (pendingJump >= 0) {
        byte b1;
        if ((b1 = cellA[bufS[pendingJump]]) == 1) {
          fillTiles(px, py, pz + 2, 1, tile2);
        } else if (b1 == 2) {
          fillTiles(px, py, pz + 2, 1, tile2);
          fillTiles(px, py, pz + 3, 1, tile3);
        } 
      } 
    } 
    linkSprites(currentMover, maxY);
  }
  
  private static boolean isSolidTile(int tile) {
    switch (tile) {
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 70:
      case 71:
      case 74:
      case 75:
      case 76:
      case 77:
      case 80:
        return true;
      default:
        return false;
    } 
  }
  
  // Turns the mover step by step from one of four directions to another, the short way round.
  private static void beginTurn(int fromDir, int toDir) {
    setDuration(maxX, 0);
    setSequence(maxX, -1);
    // Directions 0..3 are doubled onto an eight-step ring so a turn passes through an odd
    // in-between pose. A difference above 4 goes the other way round: 0 to 3 gives 0 to 6, diff 6,
    // so the ring runs 0, 7, 6. Opposite turns (diff 4) go positive.
    lightLevel = fromDir << 1;
    soundVolume = toDir << 1;
    int diff;
    if (Math.abs(diff = soundVolume - lightLevel) > 4) {
      musicVolume = -sign(diff);
    } else {
      musicVolume = sign(diff);
    } 
    // Step 2 skips the odd poses. The difference is always even, so the target is still hit
    // exactly.
    if (editMode)
      musicVolume <<= 1; 
    speedBoost = 2;
    MotionMode = 9;
  }
  
  private static void startPenalty() {
    setEntityVisible(maxY, true);
    // A fall starts from velocity -50, so collectedKeys is 0 on this tick because Java division
    // truncates toward zero.
    accumulator2 = 0;
    accumulator2 -= 50;
    hitPause = posZ[currentMover] * 100;
    collectedKeys = accumulator2 / 100;
    initSlot(maxX, 9, getFrameIndex(maxX), 3, false);
    MotionMode = 3;
  }
  
  private static void startBonus() {
    setEntityVisible(maxY, true);
    // The upward velocity starts at 1244 - 100 = 1144, so the first tick rises 11 units and
    // bestScore starts at 2. Only the per-tick change of fadeAlpha matters, so it is seeded from x
    // for frames 1 and 3 and from y otherwise.
    accumulator2 = 1244;
    accelStep = 272;
    accumulator2 -= 100;
    int frame;
    if ((frame = getFrameIndex(maxX)) != 0 && frame != 2) {
      fadeAlpha = posX[currentMover] * 100;
    } else {
      fadeAlpha = posY[currentMover] * 100;
    }
    hitPause = posZ[currentMover] * 100;
    bestScore = accelStep / 100;
    collectedKeys = accumulator2 / 100;
    MotionMode = 5;
  }

  private static void chooseDirection() {
    int frame;
    int startFrame = frame = getFrameIndex(maxX);
    loadItemCell(currentMover);
    int px = cellX;
    int py = cellY;
    // hits: solid tile somewhere below the neighbouring cell; jumps: the cell above it is blocked
    boolean[] hits = { false, false, false, false };
    boolean[] jumps = { false, false, false, false };
    for (int i = 0; i < 4; i++) {
      setOffsetCell(px, py, frame + i & 3);
      for (int z = cellZ - 1; z >= 0; z--) {
        if (isSolidTile(tileValue(cellX, cellY, z))) {
          hits[i] = true;
          break;
        }
      }
      if (MotionMode != 5 && isBlocked(cellX, cellY, cellZ + 1))
        jumps[i] = true;
    }
    // With no floor ahead, the mover turns to the +1 side if it has floor, else to the +3 side. A
    // blocked cell above that side switches to mode 2. With floor ahead, a blocked cell above it
    // also gives mode 2; otherwise the mover walks a full cell of 11 steps.
    if (!hits[0] && (hits[0] || hits[1] || hits[3])) {
      if (hits[1]) {
        frame = frame + 1 & 3;
        if (jumps[1]) {
          bottomBound = 0;
          MotionMode = 2;
        } 
      } else if (hits[3]) {
        frame = frame + 3 & 3;
        if (jumps[3]) {
          bottomBound = 0;
          MotionMode = 2;
        } 
      } else {
        bottomBound = 0;
        MotionMode = 2;
      }
    } else if (jumps[0]) {
      bottomBound = 0;
      MotionMode = 2;
    } else {
      flagMask = 11;
    }
    // Outside modes 0 and 2 (e.g. mid-jump in mode 5), the new facing is set at once instead of
    // turning.
    if (frame != startFrame && (MotionMode == 0 || MotionMode == 2)) {
      beginTurn(startFrame, frame);
      return;
    }
    setFrameIndex(maxX, frame);
  }
  
  private static void reconsiderDirection() {
    int before = getFrameIndex(maxX);
    int savedSteps = flagMask;
    chooseDirection();
    // If a turn was started, it is replaced by a U-turn and the remaining step count is flipped.
    if (MotionMode == 9) {
      beginTurn(before, before + 2 & 0x3);
      flagMask = 11 - flagMask;
      return;
    } 
    int after = getFrameIndex(maxX);
    int newSteps = flagMask;
    if (MotionMode != 2) {
      if (before != after) {
        flagMask = 11 - flagMask;
        beginTurn(before, before + 2 & 0x3);
      } 
      // A non-zero count left by chooseDirection is replaced by the count saved before the call.
      if (newSteps != 0)
        flagMask = savedSteps; 
    } 
  }
  
  private static void checkTargets() {
    int tile;
    loadItemCell(currentMover);
    int i = 0;
    // Only the first type-20 event in state 0 under the mover acts. It is marked used and a bonus
    // jump starts, skipping the remaining checks this tick.
    while (i < eventCount) {
      if (bufU[i] == 0 && bufT[i] == 20 && 
        isCursorAt(cellX, cellY, cellZ - 1, bufS[i])) {
        playSound(0, false);
        if (isCursorAt(cellX, cellY, cellZ, activeIndex) && phase == 0)
          beginSlide(1, getFrameIndex(cursor)); 
        posZ[currentMover] += 11;
        drawEntityFlipped(bufS[i], bufT[i], 0);
        entityFrames[bufS[i]] = 1;
        bufU[i] = 11;
        bufZ[i] = 7;
        startBonus();
        return;
      } 
      i++;
    } 
    for (i = 0; i < hillOffset; i++) {
      if (bufAd[i] == 0 && 
        checkHit(currentMover, getSlotHandle(bufAb[i]), 11, 11, 11)) {
        triggerDeath(0);
        return;
      } 
    } 
    for (i = 0; i < fireOffset; i++) {
      if (bufAr[i] == 0 && bufAs[i] < 0 && bufAq[i] > 0 && 
        bufAq[i] < 4 && 
        isCursorAt(cellX, cellY, cellZ - 1, bufAo[i])) {
        triggerDeath(0);
        return;
      } 
    } 
    // Tiles 14 and 47 below kill the mover, unless the cell is 46 or the player stands there in
    // phase 6. Tile 14 gives reason 1.
    if ((tile = tileValue(cellX, cellY, cellZ - 1)) == 14 || tile == 47) {
      if (getCell(cellX, cellY, cellZ - 1) == 46)
        return; 
      if (phase == 6 && 
        isCursorAt(cellX, cellY, cellZ, activeIndex))
        return; 
      if (tile == 14) {
        triggerDeath(1);
        return;
      } 
      triggerDeath(0);
    } 
  }
  
  private static void triggerDeath(int reason) {
    computeDistances();
    // Setting hasKey stops mode 0 from moving and mode 3 from finishing its landing.
    hasKey = true;
    deathReason = reason;
  }
  
  private static void computeDistances() {
    toIsoScreen(posX[moverIndex], posY[moverIndex]);
    bestTime = screenX;
    currentTime = screenY - posZ[moverIndex];
    toIsoScreen(posX[currentMover], posY[currentMover]);
    moverScreenX = screenX;
    moverScreenY = screenY - posZ[currentMover];
    int dx = Math.abs(moverScreenX - bestTime);
    int dy = Math.abs(moverScreenY - currentTime);
    // This is the larger of the two screen-space differences between moverIndex and the mover: dx
    // 30, dy 12 gives 30.
    bonusTime = (dx > dy) ? dx : dy;
    bonusPoints = 0;
    cloudX = 2;
  }
  
  private static void showLabel() {
    entityToScreen(currentMover);
    drawFrame(screenX, screenY - 33);
  }
  
  private static void queueEvent(int index) {
    // When the queue is full the entry is dropped. Collected entries are set to -1, never removed,
    // so checksum only grows.
    if (checksum >= bufAa.length)
      return; 
    bufAa[checksum] = (byte)index;
    checksum++;
  }
  
  private static void updateEvents() {
    // blinkFrame advances every second call and cycles through 0..5.
    blinkPhase = blinkPhase + 1 & 0x1;
    if (blinkPhase == 0) {
      blinkFrame++;
      if (blinkFrame >= 6)
        blinkFrame = 0; 
    } 
    for (int i = 0; i < checksum; i++) {
      if (bufAa[i] >= 0) {
        if (checkHit(activeIndex, bufAa[i], 11, 11, 22)) {
          playSound(3, true);
          clearedMark++;
          releaseSlot(bufAa[i]);
          bufAa[i] = -1;
          continue;
        } 
        entityFrames[bufAa[i]] = (byte)blinkFrame;
      } 
    } 
  }
  
  private static void createSprite() {
    extraSprite = spawnSprite(93, 0, 0, 0);
    int i = allocSlot(extraSprite);
    initSlot(i, 16, 0, 2, true);
    setEntityVisible(extraSprite, false);
  }
  
  private static void refreshSprite() {
    setEntityVisible(extraSprite, false);
    // The sprite is shown only when coinCount is above 0 and a floor is found in the cell ahead of
    // the player.
    if (coinCount > 0) {
      loadItemCell(activeIndex);
      setOffsetCell(cellX, cellY, getFrameIndex(cursor));
      int px = cellX;
      int py = cellY;
      int pz;
      if ((pz = 
        findFloorOffset(px, py, cellZ + 2)) >= 0) {
        loadItemCell(activeIndex);
        setWorldPosition(px, py, pz + 1);
        posX[extraSprite] = (short)mapX;
        posY[extraSprite] = (short)mapY;
        posZ[extraSprite] = (short)probeCost;
        setEntityVisible(extraSprite, true);
      } 
    } 
  }
  
  private static void addMover(int entity, int dir, int delay) {
    // When the table is full the mover is dropped. Each new mover starts in state 1 and waits for
    // its animation.
    if (hillOffset >= bufAb.length)
      return; 
    cellC[entity] = 0;
    bufAb[hillOffset] = (byte)allocSlot(entity);
    bufAc[hillOffset] = (byte)dir;
    initSlot(bufAb[hillOffset], 17, delay, 1, false);
    bufAd[hillOffset] = 1;
    hillOffset++;
  }
  
  private static void updateMovers() {
    for (int i = 0; i < hillOffset; i++) {
      switch (bufAd[i]) {
        case 0: {
          int k = getSlotHandle(bufAb[i]);
          int b = getFrameIndex(bufAb[i]);
          // bufAe holds the steps left in the current cell; at 0 the mover is on a cell boundary
          // and decides what to do next.
          if (bufAe[i] == 0) {
            loadItemCell(k);
            setEntityVisible(k, true);
            // only the first event standing on the mover's cell counts
            for (int a1 = 0; a1 < eventCount; a1++) {
              if (bufU[a1] != 0 && bufU[a1] != 11)
                continue;
              if (bufT[a1] == 9 || bufT[a1] == 51 || bufT[a1] == 20) {
                if (isCursorAt(cellX, cellY, cellZ, bufS[a1])) {
                  setEntityVisible(k, false);
                  break;
                }
              } else if ((bufT[a1] == 8 || bufT[a1] == 50) && 
                isCursorAt(cellX, cellY, cellZ, bufS[a1])) {
                beginFuse(a1);
                break;
              }
            } 
            if (!isEntityVisible(k))
              break; 
            setOffsetCell(cellX, cellY, b);
            // The next cell continues the track when its floor matches bufAc. An event standing
            // there stops the mover with 0 steps, so it retries next tick.
            if (getCell(cellX, cellY, cellZ - 1) == bufAc[i]) {
              bufAe[i] = 11;
              for (int a1 = 0; a1 < eventCount; a1++) {
                if (bufU[a1] == 0 && (bufT[a1] == 9 || bufT[a1] == 51 || bufT[a1] == 44 || bufT[a1] == 20) && 
                  isCursorAt(cellX, cellY, cellZ, bufS[a1])) {
                  bufAe[i] = 0;
                  bufAd[i] = 0;
                  break;
                } 
              } 
            } else {
              setOffsetCell(cellX, cellY, b + 2 & 0x3);
              int a3 = cellX;
              int a4 = cellY;
              sweepSlot(i);
              // At the end of the track the mover stays if the cell behind is unchanged after
              // sweepSlot; otherwise it plays the return animation in state 2.
              if (a3 == cellX && a4 == cellY) {
                bufAe[i] = 0;
                bufAd[i] = 0;
              } else {
                initSlot(bufAb[i], 18, b, 1, false);
                bufAd[i] = 2;
              }
            }
          } else if (editMode) {
            // In editMode the mover travels 2 units per tick, and an odd count ends with a single
            // step: 11 goes 9, 7, 5, 3, 1, then one more, covering 11.
            bufAe[i] -= 2;
            if (bufAe[i] < 0) {
              bufAe[i] = 0;
              nudgeSprite(k, b, 1);
            } else {
              nudgeSprite(k, b, 2);
            }
          } else {
            bufAe[i]--;
            nudgeSprite(k, b, 1);
          }
          // The mover hits the player only while moving (state 0), and not in phases 3, 4 or 5, or
          // in phase 1 with a pending jump.
          if (bufAd[i] != 0 || phase == 5 || phase == 3 || phase == 4 || phase == 1 && pendingJump >= 0
            || !checkHit(activeIndex, k, 11, 11, 11))
            break;
          onMoverHit();
          break;
        }
        case 1:
          if (!isAnimating(bufAb[i])) {
            initSlot(bufAb[i], 19, getFrameIndex(bufAb[i]), 1, true);
            bufAd[i] = 0;
            bufAe[i] = 0;
          } 
          break;
        case 2:
          if (!isAnimating(bufAb[i])) {
            int k = getFrameIndex(bufAb[i]) + 2 & 0x3;
            int handle;
            loadItemCell(handle = getSlotHandle(bufAb[i]));
            int a1 = cellX;
            int a3 = cellY;
            // Walks backward along the matching floor and places the mover at the far end of the
            // track. The loop ends only at a cell whose floor differs.
            while (true) {
              setOffsetCell(a1, a3, k);
              if (getCell(cellX, cellY, cellZ - 1) != bufAc[i])
                break;
              a1 = cellX;
              a3 = cellY;
            }
            setWorldPosition(a1, a3, cellZ);
            posX[handle] = (short)mapX;
            posY[handle] = (short)mapY;
            initSlot(bufAb[i], 17, getFrameIndex(bufAb[i]), 1, false);
            bufAd[i] = 1;
          } 
          break;
        default:
          break;
      } 
    } 
  }
}
