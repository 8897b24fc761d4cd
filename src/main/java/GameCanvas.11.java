import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
  public static byte lineHeight = 10;

  public static boolean running;

  private static long startTime;
  private static long lastTime;
  private static long frameTime;

  public static byte keyCode;

  private static short[] frameDelays;
  private static boolean paused;
  private static int[] colorBuffer;

  private static int bonusCount;

  private static int anchorX;
  private static int anchorY;

  private static byte colorIndex;

  private static final int[] palette;

  public static int currentMusic;

  private static long elapsedTime;

  public static int[] colors;

  public static int cameraOffsetX;

  private static int heightBase;

  public static final int[] dirDeltaX;
  public static final int[] dirDeltaY;
  public static int mapWidth;
  public static int mapHeight;
  public static int cellCount;
  public static int bonus;
  public static int colCount;
  public static int bonusTimer;

  public static byte[] blockMap;

  public static int boardWidth;
  public static int maxX2;
  public static int minX;
  private static int baseOffset;
  public static byte[] tileFlags;
  public static byte[] collideB;
  public static byte[] costMap;

  public static byte[] entityFrames;

  public static short[] posX;
  public static short[] posY;
  public static short[] posZ;

  public static byte[] cellA;

  private static short[] actorX;

  private static short lastAngle;

  private static boolean drawFourthStrip;

  public static int cellX;
  public static int cellY;
  public static int cellZ;

  public static int mapX;
  public static int mapY;
  public static int screenX;
  public static int screenY;

  private static int fadeDelay;
  public static int[] drawParams;
  private static int collisionY;

  private static int collisionW;
  private static int collisionH;
  private static int cellSize;

  private static int leftLabelCode;

  private static int offsetX;

  private static int confirmLabelCode;

  private static int cancelLabelCode;

  private static int dialogIndex;

  private static int cloudX;

  private static int chain;

  private static int maxLevel;

  private static int fogDepth;

  private static int barY;

  private static int blinkState;

  private static int blinkCount;

  private static int phase;

  private static int cursor;

  private static int activeIndex;

  private static int camera;

  private static int cooldown;

  private static boolean exitOpen;

  private static int gemCount;

  private static int starCount;

  private static int powerTicks;

  private static int slideX;

  private static int posAccY;

  private static int magnetTicks;

  private static int comboTicks;

  private static int airTime;

  private static int pendingJump;

  private static int pauseTicks;

  private static int crashTimer;

  private static int moverIndex;

  private static int kind;

  private static int extraLives;

  private static int checkpointX;

  private static int checkpointY;

  private static int cursorY;

  private static int currentMover;

  private static int lastMode;

  private static boolean hasKey;

  private static byte[] bufS;
  private static byte[] bufT;
  private static byte[] bufU;

  private static int eventCount;

  private static byte[] bufZ;

  private static boolean editMode;
  private static int cursorFrom;

  private static int cursorWidth;
  private static int cursorTo;

  private static void updateState2()
  {
    int frame = getFrameIndex(cursor);
    loadItemCell(activeIndex);
    int keyA = 0;
    int keyB = 0;
    int dir = 0;
    if (keyCode == 4)
    {
      startMove();
    }
    else
    {
      if (keyCode != 0 && keyCode != 6)
      {
        if (keyCode != 1 && keyCode != 7)
        {
          if (keyCode != 2 && keyCode != 5)
          {
            if (keyCode != 3 && keyCode != 8)
            {
              pauseTicks = 3;
              return;
            }

            keyA = 3;
            keyB = 8;
            dir = 3;
          }
          else
          {
            keyA = 2;
            keyB = 5;
            dir = 1;
          }
        }
        else
        {
          keyA = 1;
          keyB = 7;
          dir = 2;
        }
      }
      else
      {
        keyA = 0;
        keyB = 6;
        dir = 0;
      }

      int stateA;
      int stateB;
      // Pressing toward the current facing moves only after pauseTicks counts down, unless the
      // key's state reads 1. Any other facing resets the delay to 3, so a turn never moves on the
      // same press.
      if (frame == dir)
      {
        if (pauseTicks > 0)
        {
          stateA = getKeyState(keyA);
          stateB = getKeyState(keyB);
          int held = stateA > stateB ? stateA : stateB;
          if (held == 1)
          {
            startMove();
            if (phase == 6)
            {
              pauseTicks = 3;
            }
          }
          else
          {
            --pauseTicks;
          }
        }
        else
        {
          startMove();
          if (phase == 6)
          {
            pauseTicks = 3;
          }
        }
      }
      else if (frame == (dir + 2 & 3))
      {
        // turning to the opposite side only changes the facing
        pauseTicks = 3;
        setFrameIndex(cursor, dir);
      }
      else
      {
        setOffsetCell(cellX, cellY, dir);
        if (tileValue(cellX, cellY, cellZ - 1) == 14)
        {
          placeBlock();
        }
        else
        {
          setFrameIndex(cursor, dir);
          startMove();
          if (phase == 6)
          {
            setFrameIndex(cursor, frame);
          }
        }
      }
    }
  }

  private static void checkFall()
  {
    loadItemCell(activeIndex);
    int below = 0;
    int tile;
    // Tile 14 below only starts a fall or a snap while no jump is pending. Tile 47 starts a jump.
    // If tile 14 lies over cell 46, phase is left unchanged.
    if ((tile = tileValue(cellX, cellY, cellZ - 1)) == 14 && pendingJump < 0)
    {
      if ((below = getCell(cellX, cellY, cellZ - 1)) != 46)
      {
        if (hasSpace())
        {
          startFall();
        }
        else
        {
          placeBlock();
        }
      }
    }
    else if (tile == 47 && (below = getCell(cellX, cellY, cellZ - 1)) != 46)
    {
      startJump();
    }
    else
    {
      phase = 0;
    }
  }

  private static void placeBlock()
  {
    playSound(6, true);
    loadItemCell(activeIndex);
    setWorldPosition(cellX, cellY, cellZ);
    int frame;
    // The coordinate along the facing axis snaps to the cell middle, offset 5 of 11.
    if ((frame = getFrameIndex(cursor)) == 0)
    {
      posY[activeIndex] = (short)(mapY + 5);
    }
    else if (frame == 2)
    {
      posY[activeIndex] = (short)(mapY + 5);
    }
    else if (frame == 3)
    {
      posX[activeIndex] = (short)(mapX + 5);
    }
    else if (frame == 1)
    {
      posX[activeIndex] = (short)(mapX + 5);
    }

    setSequence(cursor, 4);
    setDuration(cursor, 2);
    phase = 2;
  }

  private static void checkStop()
  {
    // Player input is ignored while a mover is set and either hasKey or lastMode 7 applies.
    if (currentMover >= 0 && (hasKey || lastMode == 7))
    {
      return;
    }

    if (keyCode == 4)
    {
      startMove();
      return;
    }
    if (keyCode == 0 || keyCode == 6)
    {
      moveStep(0);
    }

    else if (keyCode == 1 || keyCode == 7)
    {
      moveStep(2);
    }
    else if (keyCode == 2 || keyCode == 5)
    {
      moveStep(1);
    }
    else

    {
      if (keyCode == 3 || keyCode == 8)
      {
        moveStep(3);
      }
    }
  }

  private static void startMove()
  {
    beginSlide(1, getFrameIndex(cursor));
  }

  private static void moveStep(int dir)
  {
    setFrameIndex(cursor, dir);
    loadItemCell(activeIndex);
    int oldX = cellX;
    int oldY = cellY;
    int oldZ = cellZ;
    boolean moved = true;
    int steps = countFreeSteps(activeIndex, dir, 2);
    nudgeSprite(activeIndex, dir, steps);
    loadItemCell(activeIndex);
    // probe the cell half a block ahead in the moving direction
    if (dir == 0)
    {
      int probeY = posY[activeIndex] - 5;
      worldToCell(posX[activeIndex], probeY, posZ[activeIndex]);
    }
    else if (dir == 2)
    {
      int probeY = posY[activeIndex] + 5;
      worldToCell(posX[activeIndex], probeY, posZ[activeIndex]);
    }
    else if (dir == 3)
    {
      int probeX;
      worldToCell(probeX = posX[activeIndex] + 5, posY[activeIndex], posZ[activeIndex]);
    }
    else if (dir == 1)
    {
      int probeX;
      worldToCell(probeX = posX[activeIndex] - 5, posY[activeIndex], posZ[activeIndex]);
    }

    int newX = cellX;
    int newY = cellY;
    nudgeSprite(activeIndex, dir, -steps);
    if (oldX == newX && oldY == newY)
    {
      moved = false;
    }

    if (moved)
    {
      int targetY;
      int targetX = newX;
      targetY = newY;
      int tileBelow;
      if ((tileBelow = tileValue(targetX, targetY, oldZ - 1)) == 16)
      {
        for (int i = 0; i < eventCount; ++i)
        {
          if (bufT[i] == 81)
          {
            loadItemCell(bufS[i]);
            if (targetX == cellX && targetY == cellY && oldZ - 1 == cellZ)
            {
              int result;
              // A result of 1 from checkBlock cancels the step entirely. Any other result stops
              // the search after the first matching entry.
              if ((result = checkBlock(i, dir)) == 1)
              {
                return;
              }
              break;
            }
          }
        }
      }

      int tileAt = tileValue(targetX, targetY, oldZ);
      int cellBelow = getCell(targetX, targetY, oldZ - 1);
      // Stepping onto empty space over a non-solid tile, or over tile 14 whose cell is 46, drops
      // off the edge. The sprite snaps to the entry side of the target cell (offset 0 or 10 of the
      // 11-unit cell) instead of taking the nudge.
      if (tileAt == 255 && tileBelow != 14 && tileBelow != 253 || tileBelow == 14 && cellBelow == 46)
      {
        setWorldPosition(targetX, targetY, oldZ);
        if (dir == 0)
        {
          posY[activeIndex] = (short)(mapY + 11 - 1);
        }
        else if (dir == 2)
        {
          posY[activeIndex] = (short)mapY;
        }
        else if (dir == 3)
        {
          posX[activeIndex] = (short)mapX;
        }
        else if (dir == 1)
        {
          posX[activeIndex] = (short)(mapX + 11 - 1);
        }

        setSequence(cursor, 1);
        setSequenceStep(cursor, 0);
        setDuration(cursor, 0);
        phase = 0;
        return;
      }
    }

    nudgeSprite(activeIndex, dir, steps);
    playSound(10, false);
  }

  private static void resetRoute()
  {
    if (pendingJump < 0)
    {
      setSequence(cursor, 2);
      setSequenceStep(cursor, 2);
      setDuration(cursor, 0);
    }
    else
    {
      setSequence(cursor, 3);
      setSequenceStep(cursor, 1);
      setDuration(cursor, 0);
    }

    powerTicks = 0;
    slideX = 0;
    setPhase(getFrameIndex(cursor));
  }

  private static void beginSlide(int type, int angle)
  {
    if (!exitOpen)
    {
      playSound(0, true);
    }

    setSequence(cursor, 2);
    setSequenceStep(cursor, 0);
    setDuration(cursor, 0);
    loadItemCell(activeIndex);
    int index = 0;
    while (index < eventCount)
    {
      // The first unused type-20 entry under the current cell lifts the mover one cell (11 units)
      // and is marked with bufU 11 and bufZ 7, so it is never picked again.
      if (bufU[index] != 0 || bufT[index] != 20 || !isCursorAt(cellX, cellY, cellZ - 1, bufS[index]))
      {
        index++;
        continue;
      }

      posZ[activeIndex] += 11;
      drawEntityFlipped(bufS[index], bufT[index], 0);
      entityFrames[bufS[index]] = 1;
      bufU[index] = 11;
      bufZ[index] = 7;
      break;
    }

    setSequenceStep(cursor, 0);
    if (type == 0)
    {
      powerTicks = 1244;
      slideX = 272;
    }
    else if (type == 1)
    {
      powerTicks = 1244;
      slideX = 272;
    }

    setPhase(angle);
  }

  private final static void setPhase(int nextPhase)
  {
    comboTicks = nextPhase;
    // Subtracting 100 before deriving the step means a zero start speed still descends at once.
    // resetRoute gives powerTicks −100 and gemCount −1. beginSlide's 1244 becomes 1144, so the
    // first rise is 11 units and the first side step (slideX 272) is 2.
    powerTicks -= 100;
    if (nextPhase == 0 || nextPhase == 2)
    {
      magnetTicks = posY[activeIndex] * 100;
    }
    else
    {
      magnetTicks = posX[activeIndex] * 100;
    }

    posAccY = posZ[activeIndex] * 100;
    starCount = slideX / 100;
    gemCount = powerTicks / 100;
    airTime = 0;
    phase = 1;
    setEntityVisible(camera, true);
  }

  private static void updateFlight()
  {
    int previous;
    int sideStep;
    if (gemCount > 0)
    {
      // Releasing key 4 while rising zeroes the upward speed, which cuts the rise short. This is
      // skipped while exitOpen is set.
      if (!exitOpen)
      {
        if (getKeyState(4) <= 0)
        {
          powerTicks = 0;
        }
      }
    }

    if (pendingJump < 0)
    {
      if (getSlotSequence(cursor) == 0)
      {
        setSequenceStep(cursor, 1);
      }
      else if (gemCount < 0)
      {
        ++airTime;
        if (getSlotSequence(cursor) == 1)
        {
          setSequenceStep(cursor, 2);
        }
        else if (getSlotSequence(cursor) == 2 && airTime > 3)
        {
          setSequenceStep(cursor, 3);
        }
      }
    }

    int step = stepFor(gemCount);
    posZ[activeIndex] += step;
    if (gemCount < 0)
    {
      // A downward step smaller in size than requested means something stopped the fall, which
      // counts as landing.
      if (step > gemCount)
      {
        if (pendingJump < 0)
        {
          setSequence(cursor, 1);
          setSequenceStep(cursor, 0);
        }

        phase = 0;
      }
    }

    if (step != 0 && starCount != 0)
    {
      sideStep = tileStep(comboTicks, starCount);
      nudgeSprite(activeIndex, comboTicks, sideStep);
    }

    // fixed-point (x100) velocity integration
    powerTicks -= 200;
    previous = posAccY / 100;
    posAccY += powerTicks;
    gemCount = posAccY / 100 - previous;
    previous = magnetTicks / 100;
    magnetTicks += slideX;
    starCount = magnetTicks / 100 - previous;
    if (pendingJump >= 0)
    {
      updatePending();
    }

    if (phase == 0)
    {
      setEntityVisible(camera, false);
      if (exitOpen)
      {
        // After a jump from startJump, a landing on solid ground snaps via placeBlock. Anywhere
        // else it rolls.
        if (isOnGround(activeIndex))
        {
          placeBlock();
          exitOpen = false;
        }
        else
        {
          startRoll();
        }
      }
      else
      {
        checkFall();
        if (phase == 0)
        {
          playSound(1, true);
        }
      }
    }
  }

  private static boolean isOnGround(int index)
  {
    loadItemCell(index);
    int below;
    int tile;
    if ((tile = tileValue(cellX, cellY, cellZ - 1)) == 14)
    {
      if ((below = getCell(cellX, cellY, cellZ - 1)) != 46)
      {
        return true;
      }
    }
    return false;
  }

  private static void updateSlide()
  {
    int previous;
    int step;
    if (getSlotSequence(cursor) == 0)
    {
      setSequenceStep(cursor, 1);
    }
    else if (gemCount < 0 && getSlotSequence(cursor) == 1)
    {
      setSequenceStep(cursor, 2);
    }

    step = stepsAvailable(activeIndex, gemCount);
    posZ[activeIndex] += step;
    // A fall that stops short here ends in a crash instead of a landing.
    if (gemCount < 0 && step > gemCount)
    {
      setSequence(cursor, 5);
      setSequenceStep(cursor, 2);
      setDuration(cursor, 0);
      startCrash();
      setEntityVisible(camera, false);
    }

    if (step != 0 && starCount != 0)
    {
      int moved;
      // If the side move is blocked short of starCount, the direction is reversed for this and
      // later ticks.
      if ((moved = countFreeSteps(activeIndex, comboTicks, starCount)) < starCount)
      {
        comboTicks = comboTicks + 2 & 3;
      }

      nudgeSprite(activeIndex, comboTicks, moved);
    }

    powerTicks -= 200;
    previous = posAccY / 100;
    posAccY += powerTicks;
    gemCount = posAccY / 100 - previous;
    previous = magnetTicks / 100;
    magnetTicks += slideX;
    starCount = magnetTicks / 100 - previous;
  }

  private static void startJump()
  {
    if (cooldown > 0)
    {
      return;
    }

    // A pending item is dropped two cells above the current cell before the jump, and the slot is
    // cleared to −1.
    if (pendingJump >= 0)
    {
      loadItemCell(activeIndex);
      queueSprite(cellX, cellY, cellZ + 2, pendingJump, false);
      pendingJump = -1;
    }

    playSound(9, true);
    exitOpen = true;
    // The jump leaves away from the facing.
    beginSlide(0, getFrameIndex(cursor) + 2 & 3);
  }

  private static void startRoll()
  {
    int angle = getFrameIndex(cursor);
    initSlot(cursor, 5, angle, 2, false);
    phase = 3;
  }

  private static void startCrash()
  {
    if (!isAnimating(cursor))
    {
      setEntityLocked(activeIndex, true);
      crashTimer = 0;
      phase = 4;
      playSound(12, true);
    }
  }

  private static void resetAfterCrash()
  {
    crashTimer++;
    if (crashTimer >= 15)
    {
      exitOpen = false;
      loadItemCell(activeIndex);
      if (tileValue(cellX, cellY, cellZ - 1) == 47)
      {
        // While cooldown is above 0, startJump does nothing. This keeps a crash on tile 47 from
        // relaunching at once.
        cooldown = 15;
      }
      else
      {
        cooldown = 0;
      }

      setEntityLocked(activeIndex, false);
      setSequence(cursor, 1);
      setSequenceStep(cursor, 0);
      setDuration(cursor, 0);
      phase = 0;
    }
  }

  private static boolean checkHit(int firstIdx, int secondIdx, int boxW, int boxH, int boxD)
  {
    short ax = posX[firstIdx];
    short ay = posY[firstIdx];
    short az = posZ[firstIdx];
    int ah = cellA[firstIdx] * 11;
    short bx = posX[secondIdx];
    short by = posY[secondIdx];
    short bz = posZ[secondIdx];
    int ah2 = getEntityHp(secondIdx);
    int aw2 = getEntityDirection(secondIdx);
    // The first box starts at the first entity's corner, with height cellA × 11. The second
    // entity's values from getEntityHp and getEntityDirection are halved and added to its x and y.
    if (overlaps(ax, ay, az, ah, bx + (ah2 >> 1), by + (aw2 >> 1), bz, boxW, boxH, boxD))
    {
      return true;
    }

    return false;
  }

  // box test: horizontal distance against half the box size, vertical spans against each other
  private static boolean overlaps(int ax, int ay, int az, int ah, int bx, int by, int bz, int boxW, int boxH, int boxD)
  {
    int dx = bx - ax;
    int dy = by - ay;
    int absDx = dx < 0 ? -dx : dx;
    int absDy = dy < 0 ? -dy : dy;
    if (absDx > boxW >> 1)
    {
      return false;
    }
    else if (absDy > boxH >> 1)
    {
      return false;
    }
    else if (az + ah <= bz)
    {
      return false;
    }
    else if (az >= bz + boxD)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  private static void copyPosition(int from, int to)
  {
    short fromZ = posZ[from];
    posZ[to] = fromZ;
    int fromW = getEntityHp(from);
    int fromH = getEntityDirection(from);
    int centerX = posX[from] + (fromW >> 1);
    int centerY = posY[from] + (fromH >> 1);
    posX[to] = (short)centerX;
    posY[to] = (short)centerY;

    // The copy drops at most fromZ + 1 units, stopping as soon as canMoveDown refuses.
    for (int steps = fromZ; steps >= 0 && canMoveDown(to); steps--)
    {
      posZ[to]--;
    }
  }

  private static void updateCamera()
  {
    int dx = checkpointY - extraLives;
    int dy = cursorY - checkpointX;
    int maxDelta = Math.max(Math.abs(dx), Math.abs(dy));
    // The camera closes a quarter (64/256) of the larger axis distance per call. For example, dx
    // 40 and dy 10 give a step of 10. Below 4, the step is 0 and the camera stays put.
    int step = (maxDelta * 64) >> 8;
    if (step != 0)
    {
      int[] pos = { 0, 0 };
      traceLine(pos, extraLives, checkpointX, checkpointY, cursorY, step);
      extraLives = pos[0];
      checkpointX = pos[1];
    }
    setViewport(extraLives, checkpointX);
  }

  private static void placeTarget()
  {
    if (kind != 0 && kind != 2)
    {
      int frame = getFrameIndex(cursor);
      // Kinds other than 0 and 2 aim three cells ahead at the same height. Kinds 0 and 2 aim one
      // cell ahead and two cells (22) up.
      posX[moverIndex] = (short)(posX[activeIndex] + dirDeltaX[frame] * 3 * 11);
      posY[moverIndex] = (short)(posY[activeIndex] + dirDeltaY[frame] * 3 * 11);
      posZ[moverIndex] = posZ[activeIndex];
    }
    else
    {
      int frame = getFrameIndex(cursor);
      posX[moverIndex] = (short)(posX[activeIndex] + dirDeltaX[frame] * 11);
      posY[moverIndex] = (short)(posY[activeIndex] + dirDeltaY[frame] * 11);
      posZ[moverIndex] = (short)(posZ[activeIndex] + 22);
    }

    toIsoScreen(posX[moverIndex], posY[moverIndex]);
    checkpointY = screenX;
    // Height is subtracted so the target is drawn raised on screen.
    cursorY = screenY - posZ[moverIndex];
    updateCamera();
  }

  private static void setCursor(int from, int to)
  {
    cursorFrom = from;
    cursorTo = to;
    // A line width is measured only for a single-line cursor. Wrapped text is sized while
    // painting.
    if (cursorFrom == cursorTo)
    {
      cursorWidth = measureLine(cursorFrom);
    }
  }

  private static void clearCursor()
  {
    // A negative cursorFrom disables paintCursor.
    cursorFrom = -1;
  }

  private static void paintCursor(Graphics graphics)
  {
    if (cursorFrom < 0)
    {
      return;
    }

    if (cursorFrom >= 0)
    {
      if (cursorFrom == cursorTo)
      {
        // This is (176 − width) >> 1, which centers on the 176-pixel-wide screen. For example,
        // width 100 gives left 38.
        int left = 176 - cursorWidth >> 1;
        int top = 208 - lineHeight >> 1;
        setAnimation((byte)2, (byte)2);
        drawPanel(graphics, cursorWidth, top, 1);
        drawTextData(left, top, cursorFrom);
        return;
      }

      int width = 90;
      width = measureWrapped(width, cursorFrom, cursorTo, 0);
      int top = 208 - width >> 1;
      // The wrapped result is treated as a pixel height and rounded up to whole rows. For example,
      // 25 with lineHeight 10 gives 3 rows.
      int rows = width / lineHeight;
      if (width > rows * lineHeight)
      {
        rows++;
      }

      drawPanel(graphics, 92, top, rows);
      fitsText(43, top + (lineHeight >> 1), width = 90, (rows + 1) * lineHeight, cursorFrom, cursorTo, 0);
    }
  }

  private static void paintScore(Graphics graphics)
  {
    int rowY;
    graphics.setColor(255, 255, 255);
    // These are arrow marks at the middle of each screen edge.
    fillTriangle(88, 1, 83, 6, 93, 6);
    fillTriangle(88, 207, 83, 202, 93, 202);
    fillTriangle(1, 104, 6, 99, 6, 109);
    fillTriangle(175, 104, 170, 99, 170, 109);
    setAnimation((byte)2, (byte)2);
    int widthA = measureLine(62);
    int widthB = measureLine(135);
    int maxWidth = Math.max(widthA, widthB);
    rowY = 9 + (lineHeight >> 1);
    drawPanel(graphics, maxWidth, rowY, 4);
    // The label and number are centered together, allowing 10 pixels beyond the label's width.
    int halfW = widthA + 10 >> 1;
    drawTextData(88 - halfW, rowY, 62);
    drawText(88 - halfW + widthA + 3, rowY, Integer.toString(boardWidth));
    rowY += lineHeight + 1;
    drawTextData(88 - (widthB >> 1), rowY, 135);
    rowY += lineHeight + 1;
    drawTextData(88 - (measureLine(237) >> 1), rowY, 237);
    rowY += lineHeight + 1;
    drawTextData(88 - (measureLine(250) >> 1), rowY, 250);
  }

  private static void drawPanel(Graphics graphics, int width, int centerY, int rows)
  {
    width += 10;
    int top = centerY - (lineHeight >> 1);
    // For example, 4 rows with lineHeight 10 give 4 × 12 − 2 + 10 = 56 pixels. Width is padded by
    // 10 and centered.
    int height = rows * (lineHeight + 2) - 2 + lineHeight;
    int left = 176 - width >> 1;
    graphics.setColor(255, 255, 255);
    graphics.fillRoundRect(left, top, width, height, 20, 20);
    graphics.setColor(0, 0, 0);
    graphics.drawRoundRect(left, top, width, height, 20, 20);
  }

  private static void paintFrame(Graphics graphics)
  {
    if (!editMode)
    {
      return;
    }

    drawParams[0] = 57;
    drawParams[1] = 0;
    drawParams[2] = 0;
    selectAnimation(0, (byte)0);
    drawSprite(176 - frameWidth(57, 0) - 3, 4, drawParams);
    // Edit mode draws a 2-pixel yellow border around the 176×208 screen, with sprite 57 in the
    // top-right corner.
    graphics.setColor(255, 255, 0);
    graphics.fillRect(0, 0, 176, 2);
    graphics.fillRect(0, 0, 2, 208);
    graphics.fillRect(174, 0, 2, 208);
    graphics.fillRect(0, 206, 176, 2);
  }
}
