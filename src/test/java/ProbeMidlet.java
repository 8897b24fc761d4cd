import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.ui.FullCanvas;

/**
 * A test MIDlet that uses ScoreSharing as M does: the start is counted when it is made; key 5
 * posts and opens the Play2Me link, key 7 opens the share form.
 */
public class ProbeMidlet extends MIDlet {

    public ProbeMidlet() {
        if (ScoreSharing.readStatsFlag(this)) {
            new ScoreSharing().recordStart(this);
        }
    }

    protected void startApp() {
        ScoreSharing.readSendFlag(this);
        ScoreSharing.readShareFlag(this);
        Display.getDisplay(this).setCurrent(new FullCanvas() {
            protected void paint(Graphics g) {
            }

            protected void keyPressed(int key) {
                if (key == KEY_NUM5) {
                    new ScoreSharing().launchUrl(ProbeMidlet.this);
                } else if (key == KEY_NUM7) {
                    new ScoreSharing().startShare(ProbeMidlet.this);
                }
            }
        });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
