import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet
{

	/** The game display */
	private Display display;

	/** The actual game canvas */
	private GameCanvas canvas = null;

	/** A flag indicating whether the game was initialized */
	private boolean started = false;

	/**
	 * Zero marks the play time as already recorded for this run.
	 */
	private long startTime;

	/** This creates an instance of this game */
	public M() {
		super();

		// Get the display for this MIDlet
		display = Display.getDisplay(this);

		// Play2Me
		if (ScoreSharing.readStatsFlag(this)) {
			ScoreSharing ls = new ScoreSharing();
			ls.recordStart(this);
		}

		startTime = System.currentTimeMillis();
	}

	/**
	 * Called when the application is started. We simply create and show the
	 * canvas.
	 */
	public final void startApp() {
		// startApp runs again after every resume, so the flag keeps a single canvas and screen for
		// the whole run.
		if (!started) {
			canvas = new GameCanvas(this);
			display.setCurrent(canvas);
			started = true;
		}
	}

	/* There's nothing special we need to pause. */
	public final void pauseApp() {
	}

	/** Called when the application is terminated. */
	public final void destroyApp(boolean unconditional) {
		// Stop the game
		GameCanvas.stop();
		// Play2Me
		if (ScoreSharing.readStatsFlag(this)) {
			// Zeroing startTime below makes a second destroyApp call, such as quit followed by the
			// platform, record the time only once.
			if (startTime != 0) {
				ScoreSharing ls = new ScoreSharing();
				// Milliseconds become whole seconds, e.g. 95400 ms gives 95.
				ls.recordPlayTime(this, (System.currentTimeMillis() - startTime) / 1000);
				startTime = 0;
			}
		}
	}

	/** Called when the application wants to quit. */
	public final void quit() {
		// Destroy the game
		destroyApp(true);

		// Then mark this MIDlet as stopped
		super.notifyDestroyed();
	}
}
