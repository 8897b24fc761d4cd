import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static byte lineHeight = 10;
  public static final String[] imageNames;
  public static final byte[] byteTable;
  private static AssetBank assets;

  private static Thread gameThread;
  public static boolean running;
  private static long startTime;
  private static long lastTime;
  private static long timestamp;
  public static byte keyCode;
  private static boolean[] keyPressedFlags;
  private static short[] shortTable;
  private static boolean[] flags;
  private static boolean paused;
  public static Graphics screenGraphics;
  private static DirectGraphics directGraphics;
  private static Graphics backGraphics;
  private static DirectGraphics backDirectGraphics;
  private static boolean dirty2;
  private static int[] colorBuffer;
  private static int bonusCount;
  private static int anchorX;
  private static int anchorY;
  public static int currentAnimation;
  public static byte currentFrame;
  private static int savedAnimation;
  private static byte savedFrame;
  public static Animation[] animations;
  private static byte flagsB;
  private static byte colorIndex;
  public static byte[] mapData;
  public static byte newlineCode;
  private static int animStep;
  public static RecordStore recordStore;
  public static byte[] saveData;
  public static boolean dirty;

  // music and sound resource names
  private static final String[] labels;
  private static final String[] soundNames;
  private static final int[] palette;

  public static final int musicCount;
  public static final int soundCount;

  // Audio
  public static boolean audioReady;
  public static int currentMusic;
  private static byte facing;
  private static long elapsedTime;
  private static long lastPauseTime;
  // midiplayers
  public static Player[] players;
  private static boolean[] ghostFlags;
  public static int[] cellValues; // per-track state: 3 stopped, 4 playing
  // sound players
  private static Sound[] sounds;
  public static boolean[] soundLoaded;
  public static int[] colors;

  public static int scratchValue;
  public static int scratchIndex;
  public static int scratchCount;
  public static int scratchOffset;

  /**
   * An unloaded animation leaves currentAnimation at -1, which makes frameWidth return -1. A row
   * whose frame cannot be loaded falls back to frames[0], so that slot is never left null.
   */
  private static void selectAnimation(int idx, byte row) {
    Animation a = animations[idx];
    if (!a.loaded) {
      currentAnimation = -1;
      return;
    }
    if (a.frames[row] == null) {
      loadSprite(idx, row);
      if (a.frames[row] == null) a.frames[row] = a.frames[0];
    }
    currentAnimation = idx;
    currentFrame = row;
  }

  /**
   * Selects the pair chosen by setAnimation and saves the previous pair for popAnimation. Only one
   * level is kept, and a second push before a pop replaces the saved pair unless the requested
   * pair is already current.
   */
  private static void pushAnimation() {
    if (currentAnimation == flagsB && currentFrame == colorIndex) return;
    if (currentAnimation != -1) {
      savedAnimation = currentAnimation;
      savedFrame = currentFrame;
    }
    selectAnimation(flagsB, colorIndex);
  }

  private static void popAnimation() {
    if (savedAnimation != currentAnimation && savedAnimation != -1) {
      selectAnimation(savedAnimation, savedFrame);
    }
  }

  /**
   * An index listed more than once is loaded once per occurrence.
   */
  private static void markUsedFrames(byte[] used) {
    for (int i = 0; i < imageNames.length; i++) {
      for (int j = 0; j < used.length; j++) {
        if (used[j] == i) loadSprite(i, (byte)0);
      }
    }
  }

  /**
   * Unloads variant 0 of every image whose index is absent from used, so an empty array unloads
   * all of them.
   */
  private static void unloadUnusedFrames(byte[] used) {
    for (int i = 0; i < imageNames.length; i++) {
      boolean hasUsed = false;
      for (int j = 0; j < used.length; j++) {
        if (used[j] == i) hasUsed = true;
      }
      if (!hasUsed) unloadSprite(i, (byte)0);
    }
  }

  /**
   * Variant 0 is the plain png. Any other variant patches palette bytes into the png from the .pal
   * file, which holds a palette count at byte 0, the palette size at 1, the destination offset at
   * 5, and one int offset per palette from 9.
   */
  private static final Image loadFrameImage(int idx, byte variant) {
    Image img = null;
    if (variant == 0) {
      try {
        img = Image.createImage("/" + imageNames[idx] + ".png");
        System.gc();
      } catch (IOException ex) {
      }
      return img;
    }

    byte p = (byte)(variant - 1);
    byte[] pal;
    byte[] raw;
    raw = readResource("/" + imageNames[idx] + ".png");
    raw = readResource("/" + imageNames[idx] + ".png");
    pal = readResource("/" + imageNames[idx] + ".pal");
    // Returns null when the palette does not exist; a failed decode also returns null.
    if (p >= pal[0]) return null;

    int s = readBigEndianInt(pal, 1);
    int d = readBigEndianInt(pal, 5);
    // For example, variant 3 gives p 2, whose offset is read at 9 + 8 = 17.
    int off = readBigEndianInt(pal, 9 + (p * 4));
    for (int k = 0; k < s; k++) {
      raw[d + k] = pal[off + k];
    }

    try {
      img = Image.createImage(raw, 0, raw.length);
    } catch (Exception ex) {
    }
    System.gc();
    return img;
  }

  /**
   * Only the first redirect saves the screen target, so restoreGraphics always returns to the
   * graphics in use before it.
   */
  private static void setGraphics(Graphics g) {
    if (!dirty2) {
      backGraphics = screenGraphics;
      backDirectGraphics = directGraphics;
      dirty2 = true;
    }
    screenGraphics = g;
    directGraphics = DirectUtils.getDirectGraphics(g);
  }

  private static void restoreGraphics() {
    if (dirty2) {
      screenGraphics = backGraphics;
      directGraphics = backDirectGraphics;
      dirty2 = false;
    }
  }

  /**
   * colorBuffer holds nine slots: 0,1 screen point, 2,3 source origin in the sheet, 4,5 frame
   * size, 6,7 anchor offset inside the frame, 8 transform. The clip is set to the frame's screen
   * rectangle and the whole sheet is drawn under it.
   */
  private static final void drawCurrentFrame() {
    Animation a = animations[currentAnimation];
    Image img = a.frames[bonusCount];

    int cx = colorBuffer[0];
    int cy = colorBuffer[1];
    int ax = colorBuffer[2];
    int ay = colorBuffer[3];
    int w = colorBuffer[4];
    int h = colorBuffer[5];
    int x = colorBuffer[6];
    int y = colorBuffer[7];
    int trans = colorBuffer[8];

    screenGraphics.clipRect(cx - x, cy - y, w, h);

    if (trans == 0) {
      // The x works out to cx - x - ax. For example, cx 50, x 4 and ax 30 put the sheet at 16, so
      // sheet column 30 lands on the clip's left edge at 46.
      screenGraphics.drawImage(img, cx - x - (cx - x - (cx - x)) - ax, cy - y - (cy - y - (cy - y)) - ay, Graphics.TOP | Graphics.LEFT);
    } else {
      directGraphics.drawImage(img, cx - x - (cx - x - (cx - x)) - ax, cy - y - (cy - y - (cy - y)) - ay, Graphics.TOP | Graphics.LEFT, trans);
    }
    // The clip is reset to the full 176 by 208 screen, so any clip set before the call is lost.
    screenGraphics.setClip(0, 0, 176, 208);
  }

  /**
   * DirectGraphics takes ARGB while getColor returns RGB, so the alpha byte is forced to opaque.
   * The outline is then drawn in the same colour over the filled edges.
   */
  private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    int c = screenGraphics.getColor();
    int argb = c | 0xff000000;
    directGraphics.fillTriangle(x1, y1, x2, y2, x3, y3, argb);

    screenGraphics.drawLine(x1, y1, x2, y2);
    screenGraphics.drawLine(x2, y2, x3, y3);
    screenGraphics.drawLine(x3, y3, x1, y1);
  }

  /**
   * spec is {sprite, frame, transform} followed by triples {link slot, frame, transform}, and a -1
   * link slot ends the list. Linked parts are placed from the parent's top-left corner and are
   * mirrored when the parent has flag 8192 (x) or 16384 (y).
   */
  private static void drawSprite(int x, int y, int[] spec) {
    if (screenGraphics == null || directGraphics == null) return;
    Animation a = animations[currentAnimation];
    short frameCount = (a.sizes != null) ? a.sizes[spec[0]] : (short)1;
    if (spec[1] >= frameCount) return;

    int link = 0;
    int fi = a.frameStart[spec[0]] + spec[1];

    colorBuffer[0] = x;
    colorBuffer[1] = y;
    colorBuffer[2] = a.originX[fi];
    colorBuffer[3] = a.originY[fi];
    colorBuffer[4] = a.widths[fi];
    colorBuffer[5] = a.heights[fi];
    colorBuffer[6] = a.offsetX[fi];
    colorBuffer[7] = a.offsetY[fi];
    colorBuffer[8] = (spec.length >= 2) ? spec[2] : 0;
    bonusCount = currentFrame;

    anchorX = a.boundW;
    anchorY = a.boundH;
    if (colorBuffer[8] != 0) transformFrame(anchorX, anchorY);
    drawCurrentFrame();

    short linkCount = (a.counts != null) ? a.counts[spec[0]] : (short)0;
    if (spec.length > 3 && linkCount >= 1) {
      if (spec[3] == -1) return;
      short ls = a.rangeStart[spec[0]];
      int fx = colorBuffer[0];
      int fy = colorBuffer[1];
      int fw = colorBuffer[4];
      int fh = colorBuffer[5];
      int flags = colorBuffer[8];
      int baseX = fx - colorBuffer[6];
      int baseY = fy - colorBuffer[7];
      // For example, a spec of length 9 gives (9 - 3) / 3 = 2 triples, capped at the sprite's link
      // count, so maxLink is 9.
      int linkDim = (spec.length - 3) / 3;
      if (linkDim > linkCount) linkDim = linkCount;
      int maxLink = linkDim * 3 + 3;
      for (link = 3; link < maxLink; link += 3) {
        if (spec[link] == -1) return;
        if (spec[link] < linkCount) {
          int fId = a.frameStart[a.links[ls + spec[link]]] + spec[link + 1];
          // The links table for a sprite starts with one sprite id per link slot, followed by an
          // x,y pair per slot for each frame. For example, with counts 2, frame 1 and slot 1 the
          // pair sits at ls + 2 + 4 + 2 = ls + 8.
          int offsetIndex = ls + a.counts[spec[0]] + a.counts[spec[0]] * spec[1] * 2 + spec[link] * 2;
          // An x offset of -1 means this link slot is absent on this frame, so nothing is drawn
          // for it.
          if (a.links[offsetIndex] != -1) {
            colorBuffer[2] = a.originX[fId];
            colorBuffer[3] = a.originY[fId];
            colorBuffer[4] = a.widths[fId];
            colorBuffer[5] = a.heights[fId];
            colorBuffer[6] = a.offsetX[fId];
            colorBuffer[7] = a.offsetY[fId];
            colorBuffer[8] = spec[link + 2];
            short lx = a.links[offsetIndex];
            short ly = a.links[offsetIndex + 1];
            if ((flags & 8192) == 8192) {
              colorBuffer[0] = baseX + fw - lx;
            } else {
              colorBuffer[0] = baseX + lx;
            }
            if ((flags & 16384) == 16384) {
              colorBuffer[1] = baseY + fh - ly;
            } else {
              colorBuffer[1] = baseY + ly;
            }
            if (colorBuffer[8] != 0) transformFrame(anchorX, anchorY);
            drawCurrentFrame();
          }
        }
      }
    }
  }

  /**
   * Walks the same links as drawSprite without drawing anything. out becomes {width, height,
   * anchor x, anchor y} of the box around all parts, and it is left untouched when the frame is
   * out of range.
   */
  private static void measureSprite(int[] spec, int[] out) {
    Animation a = animations[currentAnimation];
    short frameCount = (a.sizes != null) ? a.sizes[spec[0]] : (short)1;
    if (spec[1] >= frameCount) return;

    int minX = 0;
    int minY = 0;
    int idx = a.frameStart[spec[0]] + spec[1];
    colorBuffer[0] = 0;
    colorBuffer[1] = 0;
    colorBuffer[2] = a.originX[idx];
    colorBuffer[3] = a.originY[idx];
    colorBuffer[4] = a.widths[idx];
    colorBuffer[5] = a.heights[idx];
    colorBuffer[6] = a.offsetX[idx];
    colorBuffer[7] = a.offsetY[idx];
    colorBuffer[8] = (spec.length >= 2) ? spec[2] : 0;
    bonusCount = currentFrame;

    anchorX = a.boundW;
    anchorY = a.boundH;
    if (colorBuffer[8] != 0) transformFrame(anchorX, anchorY);
    minX = colorBuffer[0];
    minY = colorBuffer[1];
    out[0] = colorBuffer[4];
    out[1] = colorBuffer[5];
    out[2] = colorBuffer[6];
    out[3] = colorBuffer[7];

    short linkCount = (a.counts != null) ? a.counts[spec[0]] : (short)0;
    if (spec.length > 3 && linkCount >= 1) {
      short ls = a.rangeStart[spec[0]];
      int baseX = colorBuffer[0] - colorBuffer[6];
      int baseY = colorBuffer[1] - colorBuffer[7];
      int fw = colorBuffer[4];
      int fh = colorBuffer[5];
      int flags = colorBuffer[8];
      int linkDim = (spec.length - 3) / 3;
      if (linkDim > linkCount) linkDim = linkCount;
      int maxLink = linkDim * 3 + 3;
      for (int link = 3; link < maxLink; link += 3) {
        if (spec[link] == -1) return;
        if (spec[link] < linkCount) {
          int fId = a.frameStart[a.links[ls + spec[link]]] + spec[link + 1];
          int offsetIndex = ls + a.counts[spec[0]] + a.counts[spec[0]] * spec[1] * 2 + spec[link] * 2;
          if (a.links[offsetIndex] != -1) {
            colorBuffer[2] = a.originX[fId];
            colorBuffer[3] = a.originY[fId];
            colorBuffer[4] = a.widths[fId];
            colorBuffer[5] = a.heights[fId];
            colorBuffer[6] = a.offsetX[fId];
            colorBuffer[7] = a.offsetY[fId];
            colorBuffer[8] = spec[link + 2];
            short lx = a.links[offsetIndex];
            short ly = a.links[offsetIndex + 1];
            if ((flags & 8192) == 8192) {
              colorBuffer[0] = baseX + fw - lx;
            } else {
              colorBuffer[0] = baseX + lx;
            }
            if ((flags & 16384) == 16384) {
              colorBuffer[1] = baseY + fh - ly;
            } else {
              colorBuffer[1] = baseY + ly;
            }
            if (colorBuffer[8] != 0) transformFrame(anchorX, anchorY);

            int ow = out[0];
            int oh = out[1];
            int cx = colorBuffer[0] - colorBuffer[6];
            int cy = colorBuffer[1] - colorBuffer[7];

            // grow the bounding box to the left and top, keeping the old edges for the right and bottom checks
            int left = minX - out[2];
            int excess = left - cx;
            if (excess > 0) {
              minX = cx;
              out[0] += excess;
              out[2] += excess;
            }

            int top = minY - out[3];
            excess = top - cy;
            if (excess > 0) {
              minY = cy;
              out[1] += excess;
              out[3] += excess;
            }

            // The right and bottom edges are measured against the box before this part grew it,
            // using the saved left, top, ow and oh.
            excess = cx + colorBuffer[4] - (left + ow);
            if (excess > 0) out[0] += excess;

            excess = cy + colorBuffer[5] - (top + oh);
            if (excess > 0) out[1] += excess;
          }
        }
      }
    }
  }

  /**
   * Rewrites slots 2 to 7 of colorBuffer for the transform code in slot 8, where w and h are the
   * sheet size. Rotations swap w and h, so any flips after them use the rotated sheet size.
   */
  private static final void transformFrame(int w, int h) {
    // Flipping both axes is the same as a half turn, so that pair is replaced by 180 before the
    // rotation checks.
    if ((colorBuffer[8] & 16384) == 16384 && (colorBuffer[8] & 8192) == 8192) {
      colorBuffer[8] = 180;
    }

    if ((colorBuffer[8] & 90) == 90) {
      int xx = colorBuffer[2];
      colorBuffer[2] = colorBuffer[3];
      colorBuffer[3] = w - xx - colorBuffer[4];
      xx = w;
      w = h;
      h = xx;
      xx = colorBuffer[6];
      colorBuffer[6] = colorBuffer[7];
      colorBuffer[7] = colorBuffer[4] - xx;
      xx = colorBuffer[4];
      colorBuffer[4] = colorBuffer[5];
      colorBuffer[5] = xx;
    }

    if ((colorBuffer[8] & 180) == 180) {
      colorBuffer[2] = w - (colorBuffer[2] + colorBuffer[4]);
      colorBuffer[3] = h - (colorBuffer[3] + colorBuffer[5]);
      colorBuffer[6] = colorBuffer[4] - colorBuffer[6];
      colorBuffer[7] = colorBuffer[5] - colorBuffer[7];
    } else if ((colorBuffer[8] & 270) == 270) {
      int xx = colorBuffer[2];
      colorBuffer[2] = h - colorBuffer[3] - colorBuffer[5];
      colorBuffer[3] = xx;
      xx = w;
      w = h;
      h = xx;
      xx = colorBuffer[6];
      colorBuffer[6] = colorBuffer[5] - colorBuffer[7];
      colorBuffer[7] = xx;
      xx = colorBuffer[4];
      colorBuffer[4] = colorBuffer[5];
      colorBuffer[5] = xx;
    }

    if ((colorBuffer[8] & 16384) == 16384) {
      colorBuffer[3] = h - (colorBuffer[3] + colorBuffer[5]);
      colorBuffer[7] = colorBuffer[5] - colorBuffer[7];
    }

    // Mirrors the source x inside the sheet and the anchor inside the frame. For example, w 64, x
    // 10 and width 16 give 38, and an anchor offset of 4 becomes 12.
    if ((colorBuffer[8] & 8192) == 8192) {
      colorBuffer[2] = w - (colorBuffer[2] + colorBuffer[4]);
      colorBuffer[6] = colorBuffer[4] - colorBuffer[6];
    }
  }

  private static int frameWidth(int spriteId, int frameIdx) {
    if (currentAnimation < 0) return -1;
    Animation a = animations[currentAnimation];
    if (a.widths != null) return a.widths[a.frameStart[spriteId] + frameIdx];
    return 0;
  }

  private static int frameHeight(int spriteId, int frameIdx) {
    if (currentAnimation < 0) return -1;
    Animation a = animations[currentAnimation];
    if (a.heights != null) return a.heights[a.frameStart[spriteId] + frameIdx];
    return 0;
  }

  private static int frameDataOffset(int spriteId, int frameIdx, int field) {
    if (currentAnimation < 0) return -1;
    Animation a = animations[currentAnimation];
    return a.rangeStart[spriteId] + a.counts[spriteId]
           + a.counts[spriteId] * frameIdx * 2 + field * 2;
  }

  private static void setAnimation(byte row, byte col) {
    flagsB = row;
    colorIndex = col;
  }

  /**
   * Each digit character d is drawn as sprite d + 10, so "42" draws sprites 14 and 12.
   */
  private static void drawText(int x, int y, String text) {
    int[] spec = new int[]{0, 0, 0};

    pushAnimation();

    if (dirty) y += 10;
    for (int i = 0; i < text.length(); i++) {
      spec[0] = (text.charAt(i) - 48) + 10;
      drawSprite(x, y, spec);
      x += frameWidth(spec[0], 0) + 1;
    }
    popAnimation();
  }

  /**
   * Bytes are sprite ids, -1 is a 5 px space and animStep stops the text. end is inclusive, and
   * with end -1 the text must contain animStep.
   */
  private static void drawEncodedText(byte[] buf, int x, int y, int start, int end) {
    int[] spec = new int[]{0, 0, 0};
    pushAnimation();

    if (dirty) y += 10;

    for (int i = start; i <= end || end == -1; i++) {
      if (buf[i] == -1) {
        x += 5;
        continue;
      }
      if (buf[i] == animStep) break;
      spec[0] = buf[i];
      drawSprite(x, y, spec);
      x += frameWidth(spec[0], 0) + 1;
    }
    popAnimation();
  }

  private static void drawTextData(int x, int y, int start) {
    drawEncodedText(mapData, x, y, start, -1);
  }

  private static boolean fitsText(int x, int y, int width, int lines, int start, int end, int mode) {
    if (wrapText(x, y, width, lines, start, end, mode, true) > lines) return false;
    return true;
  }

  // probe size
  private static int measureWrapped(int width, int start, int end, int lines) {
    // A box height of 1000 lets the text run without hitting the limit, and one lineHeight is
    // added because wrapText returns the top of the last line.
    return wrapText(0, 0, width, 1000, start, end, lines, false) + lineHeight;
  }

  // lays out wrapped text, drawing it when draw is set, and returns its height
  private static int wrapText(int x, int y, int width, int limit, int start, int end, int linesPerScreen, boolean draw) {
    int widthSoFar = 0;
    int lineWidth = 0;
    int xx = 0;
    int yy = 0;
    int si = start;

    yy = y;
    int ei = start;
    while (true) {
      // mapData[ei] is read before ei is compared with end, so end must still index into mapData.
      if (mapData[ei] == newlineCode || ei >= end || mapData[ei] == animStep) {

        widthSoFar = measureSpan(si, ei);
        if (lineWidth + widthSoFar > width) {
          // word is too wide for line, move to next line
          linesPerScreen--;
          if (linesPerScreen < 0) yy += lineHeight;
          xx = x;
          lineWidth = widthSoFar + 5;
        }
        else {
          xx = lineWidth + x;
          lineWidth += widthSoFar + 5;
        }
        // Returns limit + 1 once the next line would reach the bottom of the box, which makes
        // fitsText report false.
        if (y + limit <= yy + lineHeight) return limit + 1; // we overdraw the box size
        if (linesPerScreen <= 0 && draw) drawEncodedText(mapData, xx, yy, si, ei);
        if (mapData[ei] == animStep) {
          while (mapData[ei] == animStep) {
            linesPerScreen--;
            if (linesPerScreen < 0) yy += lineHeight;
            ei++;
          }
          lineWidth = 0;
          si = ei;
        } else {
          si = ei + 1;
        }
        if (ei >= end) return yy - y;
      }
      ei++;
    }
  }

  private static void loadTextData(int fileId) {
    mapData = readResource(fileId);
  }

  private static void clearTextData() {
    mapData = null;
  }

  private static int measureSpan(int start, int end) {
    pushAnimation();
    int wd = 0;
    for (int i = start; i < end; i++) {
      wd += frameWidth(mapData[i], 0) + 1;
    }
    popAnimation();
    return wd;
  }

  private static int measureLine(int linePtr) {
    pushAnimation();
    int width = 0;
    for (int i = linePtr; mapData[i] != animStep; i++) {
      if (mapData[i] == newlineCode) {
        width += 5;
      } else {
        width += frameWidth(mapData[i], 0) + 1;
      }
    }
    popAnimation();
    return width;
  }

  private static int maxLineWidth(int[] linePtrs) {
    int max = 0;
    for (int i = 0; i < linePtrs.length; i++) {
      int lineWidth = measureLine(linePtrs[i]);
      if (lineWidth > max) max = lineWidth;
    }
    return max;
  }

  /**
   * A 48-byte record starting with -1 is added only to an empty store, so record 1 exists
   * afterwards. If opening fails, recordStore is null and the later read, write and close calls
   * fail inside their own catch blocks.
   */
  private static final void openRecordStore() {
    saveData = new byte[48];
    saveData[0] = -1;
    try {
      recordStore = RecordStore.openRecordStore("Sleepy", true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(saveData, 0, saveData.length);
      }
    } catch (Exception ex) {
      recordStore = null;
    }
  }

  /**
   * On failure saveData keeps its previous contents.
   */
  private static void readRecord() {
    try {
      saveData = recordStore.getRecord(1);
    } catch (Exception ex) {
    }
  }

  private static boolean writeRecord() {
    try {
      recordStore.setRecord(1, saveData, 0, saveData.length);
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Saves before closing, and saveData is dropped even if closing fails.
   */
  private static void closeRecordStore() {
    try {
      writeRecord();
      recordStore.closeRecordStore();
    } catch (Exception ex) {
    }
    saveData = null;
  }

  /**
   * Returns null when the resource is missing or unreadable.
   */
  private static byte[] readResource(String spec) {
    byte[] buf = null;
    try {
      InputStream is = Class.forName("c").getResourceAsStream(spec);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      int ch = is.read();
      while (ch >= 0) {
        os.write(ch);
        ch = is.read();
      }
      buf = os.toByteArray();
    } catch (Exception ex) {
    }
    return buf;
  }

  /**
   * If a read fails, the rest of the array stays zero.
   */
  private static final short[] readShortArray(int count, DataInputStream dis) {
    short[] ret = null;
    try {
      ret = new short[count];
      for (int i = 0; i < count; i++) ret[i] = dis.readShort();
    } catch (Exception ex) {
    }
    return ret;
  }

  /**
   * Returns 0 when four bytes are not available. For example, bytes 00 00 01 2C give 300.
   */
  private static int readBigEndianInt(byte[] buf, int off) {
    if (off < 0 || off + 3 >= buf.length) return 0;
    return	((buf[off] & 255) << 24) | ((buf[off + 1] & 255) << 16) | ((buf[off + 2] & 255) << 8) | (buf[off + 3] & 255);
  }

  /**
   * 0 loads both music and sounds, 1 loads music only and 2 loads sounds only. audioReady is set
   * for any value.
   */
  private static void initAudio(byte bitFlags) {
    if (bitFlags == 1 || bitFlags == 0) {
      ghostFlags = new boolean[musicCount];
      cellValues = new int[musicCount];
      players = new Player[musicCount];
      for (int i = 0; i < musicCount; i++) {
        ghostFlags[i] = loadMusic(i);
      }
    }
    if (bitFlags == 2 || bitFlags == 0) {
      soundLoaded = new boolean[soundCount];
      colors = new int[soundCount];
      sounds = new Sound[soundCount];
      for (int i = 0; i < soundCount; i++) {
        soundLoaded[i] = loadSound(i);
      }
    }
    audioReady = true;
  }

  /**
   * While facing is 2 and the track's colors entry is 4, elapsedTime is reduced by the wall-clock
   * time since the previous call, and the track is stopped when it reaches zero or below.
   */
  private static void updateAudio() {
    if (!audioReady) return;

    if (currentMusic != -1 && facing == 2 && colors[currentMusic] == 4) {
      elapsedTime -= System.currentTimeMillis() - lastPauseTime;
      if (elapsedTime <= 0) {
        stopSound(currentMusic);
        String dbg_msg = "AUDIOCOUNTER: " + elapsedTime;
        return;
      }
      lastPauseTime = System.currentTimeMillis();
      String dbg_msg = "UPDATEAUDIO, AUDIOCOUNTER: " + elapsedTime;
    }
  }

  /**
   * Returns false for -1 or any load failure. playMusic and stopMusic then skip that index through
   * ghostFlags.
   */
  private static final boolean loadMusic(int i) {
    if (i == -1) return false;
    try {
      players[i] = Manager.createPlayer(Class.forName("c").getResourceAsStream("/" + labels[i] + ".mid"),
                      "audio/midi");
      players[i].realize(); // the player will be ready to run
      players[i].prefetch(); /// make sure the player can start immediately
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * A track already playing is not restarted; otherwise it is rewound and loops without end.
   */
  private static void playMusic(int i) {
    if (!audioReady || i == -1 || !ghostFlags[i]) return;
    if (currentMusic == i && facing == 1) return;
    if (facing == 2 && currentMusic != -1) stopSound(currentMusic);

    try {
      players[i].setLoopCount(-1);
      players[i].setMediaTime(0L);
      players[i].start();
    } catch (Exception ex) {
    }
    currentMusic = i;
    facing = 1;
    cellValues[currentMusic] = 4;
  }

  private static void stopMusic(int i) {
    if (i == -1 || !ghostFlags[i]) return;
    try {
      players[i].stop();
    } catch (Exception ex) {
    }
    cellValues[i] = 3;
    currentMusic = -1;
    facing = -1;
  }

  /**
   * Returns false when the .amr resource is missing.
   */
  private static final boolean loadSound(int i) {
    if (i == -1) return false;
    byte[] data = readResource("/" + soundNames[i] + ".amr");
    if (data == null) return false;
    sounds[i] = new Sound(data, 5);
    System.gc();
    return true;
  }

}
