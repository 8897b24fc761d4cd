// Stand-in for the Nokia UI API's DirectGraphics, written for this game (the API is not served).
// Only the members the game calls; DirectUtils draws them with MIDP's own Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws the image flipped and/or rotated. manipulation adds up 8192 (flip horizontally),
     * 16384 (flip vertically) and one of 90, 180, 270 (degrees counter-clockwise); the flips
     * come first. The anchor places the manipulated image as Graphics.drawImage does.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills a triangle in an ARGB colour (alpha is not blended). */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
