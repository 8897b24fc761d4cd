// Stand-in for the Nokia UI API's DirectUtils, written for this game (the API is not served).
// getDirectGraphics wraps a MIDP Graphics; manipulations become Sprite transforms of drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private static final int FLIP_H = 8192;
    private static final int FLIP_V = 16384;

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Wrapper(g);
    }

    /**
     * The Sprite transform for a manipulation code. A vertical flip is a horizontal one turned
     * by 180 degrees; Sprite turns clockwise after mirroring, the code counter-clockwise.
     */
    static int transform(int manipulation) {
        boolean h = (manipulation & FLIP_H) != 0;
        boolean v = (manipulation & FLIP_V) != 0;
        int ccw = (manipulation & ~(FLIP_H | FLIP_V)) % 360;
        int cw = ((v ? 180 : 0) + 360 - ccw) % 360;
        boolean mirror = h != v;
        switch (cw) {
            case 90:
                return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            case 180:
                return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            default:
                return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    private static final class Wrapper implements DirectGraphics {
        private final Graphics g;

        Wrapper(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int t = transform(manipulation);
            if (t == Sprite.TRANS_NONE) {
                g.drawImage(img, x, y, anchor);
            } else {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
            }
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            int old = g.getColor();
            g.setColor(argbColor & 0xffffff);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            g.setColor(old);
        }
    }
}
