// Stand-in for the Nokia UI API's FullCanvas, written for this game (the API is not served).
// A Canvas that covers the whole screen; the soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
