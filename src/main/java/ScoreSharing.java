import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * This class includes Play2Me functionality: it posts the stored statistics to
 * a server, lets the players share the game with their friends via SMS and
 * keeps track of some statistics about the players (start count, average play
 * time and start hours). The configuration is read from the JAD properties.
 */
public final class ScoreSharing
		implements
		CommandListener,
		Runnable {
	// /////////////////////
	// CONFIGURATION BEGINS
	// /////////////////////

	/** Posting data and opening the link, read from the jad */
	public static boolean sendEnabled = true;

	/** Game sharing via SMS, read from the jad */
	public static boolean shareEnabled = true;

	/** Anonymous statistics, read from the jad */
	public static boolean statsEnabled = true;

	/** Operator identifier read from the jad */
	private int opId;

	/** Game identifier read from the jad */
	private int gaId;

	/** Last server response or error message */
	public static String lastResponse = "";

	/**
	 * Shared by all instances: 1 posts, then opens the URL and exits; 2 posts only. Set before the
	 * thread starts.
	 */
	private static int mode = 0;

	/**
	 * Layout: bytes 0-1 start count, big-endian; bytes 2-5 average play seconds, big-endian; bytes
	 * 6-29 one counter per hour.
	 */
	private byte[] record = new byte[30];

	// JAD Used properties
	private static String configKey = "Play2Me";
	private String urlKey = "Play2Me-URL";
	private String opKey = "Play2Me-OP";
	private String gaKey = "Play2Me-GA";
	private String textKey = "Play2Me-TXT";

	// Localization

	/** Share screen title */
	private String shareTitle = "Diselo a un amigo";

	/** Share screen text field label for phone number */
	private String phoneLabel = "Número de teléfono";

	/** Share screen text field label for the comment */
	private String commentHint = "Tu comentario...";

	/** Share screen send button */
	private String sendLabel = "Enviar";

	/** Share screen back button */
	private String cancelLabel = "Cancelar";

	// Class data

	/** Store the previous screen to return to it later */
	private Displayable previous;

	/** MIDlet reference */
	private static MIDlet midlet;

	/** Store the destination URL using JAD properties */
	private String url;

	/** Store the share text using JAD properties */
	private String shareText = "";

	/**
	 * Reads items by position, so it depends on the order showShareForm appends them: phone,
	 * comment, share text. OK and Cancel both return to the previous screen; the SMS goes out from
	 * a thread of its own, so that the phone can ask for permission meanwhile.
	 */
	public final void commandAction(Command c, Displayable d) {
		// SMS screen commands
		if (c.getCommandType() == Command.OK) {
			Form form = (Form) d;
			TextField phoneField = (TextField) form.get(0);
			TextField commentField = (TextField) form.get(1);
			StringItem textField = (StringItem) form.get(2);
			final String phone = phoneField.getString();
			final String text = commentField.getString() + ". " + textField.getText();
			new Thread() {
				public void run() {
					sendSms(phone, text, false);
				}
			}.start();

		}
		Display.getDisplay(midlet).setCurrent(previous);
	}

	public final void run() {
		try {
			// Direct to link
			if (mode == 1) {
				submitScore(midlet, 0);
				// Load destination url
				url = orEmpty(midlet.getAppProperty(urlKey));
				// Redirect
				midlet.platformRequest(url);
				// notifyDestroyed does not call destroyApp, so leaving here records no play time.
				midlet.notifyDestroyed();
			} else if (mode == 2)
				submitScore(midlet, 0);
		} catch (Exception e) {
			// The message is prefixed with "e ", unlike the failure text that submitScore stores.
			lastResponse = "e " + e.getMessage();
		}

	}

	/**
	 * Checks if the click is enabled at the jad
	 * 
	 * @param midlet
	 *            MIDlet reference
	 * @return True if enabled, False otherwise
	 */
	public static boolean readSendFlag(MIDlet midlet) {
		try {
			String send = orEmpty(midlet.getAppProperty(configKey));

			// The property holds one digit per feature: index 0 send, 1 share, 2 stats; "110"
			// enables send and share. A missing or short value throws on charAt and yields false.
			if (send.charAt(0) == '1') {
				ScoreSharing.sendEnabled = true;
			} else {
				ScoreSharing.sendEnabled = false;
			}
			return sendEnabled;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Posts the data and opens the configured URL in a background thread.
	 * 
	 * @param midlet
	 *            MIDlet reference
	 */
	public final void launchUrl(MIDlet midlet) {
		if (!sendEnabled)
			return;

		ScoreSharing.midlet = midlet;
		ScoreSharing.mode = 1;
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Checks if the sharing is enabled at the jad
	 * 
	 * @param midlet
	 *            MIDlet reference
	 * @return True if enabled, False otherwise
	 */
	public static boolean readShareFlag(MIDlet midlet) {
		try {
			String share = orEmpty(midlet.getAppProperty(configKey));

			if (share.charAt(1) == '1') {
				ScoreSharing.shareEnabled = true;
			} else {
				ScoreSharing.shareEnabled = false;
			}
			return shareEnabled;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * This methods opens a form for the user to select who to send the SMS to
	 * and build a custom commented message.
	 * 
	 * @param midlet
	 *            MIDlet reference
	 */
	public final void startShare(MIDlet midlet) {
		if (!shareEnabled)
			return;

		ScoreSharing.midlet = midlet;
		// Load destination url
		url = orEmpty(midlet.getAppProperty(urlKey));
		opId = parseIntOrZero(midlet.getAppProperty(opKey));
		gaId = parseIntOrZero(midlet.getAppProperty(gaKey));

		// Load share text
		shareText = orEmpty(midlet.getAppProperty(textKey));
		// Display form
		showShareForm();
	}

	private static void sendSms(String phoneNumber, String text,
			boolean textReadOnly) {
		MessageConnection messageConnection = null;
		TextMessage textMessage;
		String address = "sms://" + phoneNumber;
		try {
			messageConnection = (MessageConnection) Connector.open(address);
			if (textReadOnly == false) {
				textMessage = (TextMessage) messageConnection
						.newMessage(MessageConnection.TEXT_MESSAGE);
				textMessage.setPayloadText(text);
				messageConnection.send(textMessage);
			}
			messageConnection.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (messageConnection != null)
					messageConnection.close();
			} catch (Exception ign) {
			}
		}
	}

	/**
	 * Checks if the stats is enabled at the jad
	 * 
	 * @param midlet
	 *            MIDlet reference
	 * @return True if enabled, False otherwise
	 */
	public static boolean readStatsFlag(MIDlet midlet) {
		try {
			String share = orEmpty(midlet.getAppProperty(configKey));

			if (share.charAt(2) == '1') {
				ScoreSharing.statsEnabled = true;
			} else {
				ScoreSharing.statsEnabled = false;
			}
			return statsEnabled;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the stored data, increments the start count and stores it again
	 * for later use
	 * 
	 * @param midlet
	 *            MIDlet reference
	 */
	public final void recordStart(MIDlet midlet) {
		ScoreSharing.midlet = midlet;

		if (!statsEnabled)
			return;

		// Load data
		loadRecord();

		// Increment count
		int count = ((record[0] & 255) << 8) + (record[1] & 255) + 1;
		record[0] = (byte) ((count >> 8) & 255);
		record[1] = (byte) (count & 255);
		// Increment hour
		Calendar g = Calendar.getInstance();
		// Hour 23 maps to index 6 and hour 0 to 7, so indexes stay within 6-29 inside the 30-byte
		// record.
		int index = ((g.get(Calendar.HOUR_OF_DAY) + 1) % 24) + 6;
		// A Java byte wraps from 127 to -128.
		record[index]++;
		saveRecord();

	}

	/**
	 * Reads the stored data, updates the average playtime and stores it again
	 * for later use
	 * 
	 * @param midlet
	 *            MIDlet reference
	 * @param playTime
	 *            Play time in seconds
	 */
	public final void recordPlayTime(MIDlet midlet, long playTime) {
		ScoreSharing.midlet = midlet;

		if (!statsEnabled) {
			return;
		}

		// Load data
		loadRecord();

		// Get values
		int count = ((record[0] & 255) << 8) + (record[1] & 255);
		long average = ((record[2] & 255) << 24) + ((record[3] & 255) << 16)
				+ ((record[4] & 255) << 8) + (record[5] & 255);

		// Get new average
		average *= (count - 1);
		average += playTime;
		average /= count;

		record[2] = (byte) ((average >> 24) & 255);
		record[3] = (byte) ((average >> 16) & 255);
		record[4] = (byte) ((average >> 8) & 255);
		record[5] = (byte) (average & 255);
		saveRecord();
	}

	/**
	 * Sends the score and the stored statistics to the server
	 * 
	 * @param midlet
	 *            MIDlet reference
	 * @param num
	 *            Numeric score
	 * @return 0 if the post was completed, -1 otherwise
	 */
	private int submitScore(MIDlet midlet, long num) {
		ScoreSharing.midlet = midlet;

		// Load data
		loadRecord();

		// Load destination url
		url = orEmpty(midlet.getAppProperty(urlKey));

		// Load operator and game identifiers
		opId = parseIntOrZero(midlet.getAppProperty(opKey));
		gaId = parseIntOrZero(midlet.getAppProperty(gaKey));

		// Encode the data to send to the server
		String data = "id=" + ((opId * 1000) + gaId) + "&score=" + num
				+ "&data=";
		// Bytes print signed, so a stored 200 appears as -56.
		for (int i = 0; i < record.length; i++)
			data += (record[i]) + ".";

		// Open the connection
		HttpConnection c = null;
		InputStream is = null;
		try {
			c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			c.setRequestProperty("Cache-Control", "no-cache");
			c.setRequestProperty("Content-Length", Integer.toString(data.length()));

			// Write content
			OutputStream os = c.openOutputStream();
			os.write(data.getBytes());
			os.close();

			// Check response
			int rc = c.getResponseCode();
			if (rc == HttpConnection.HTTP_OK) { /*
					 * Read the response byte by byte, with buffer limitation
					 */
				is = c.openInputStream();
				int ch;
				int size = 1024, pos = 0;
				// Stops after 1024 characters. lastResponse is appended to and never cleared here.
				while ((ch = is.read()) != -1 && pos < size) {
					lastResponse += (char) ch;
					pos++;
					data += (char) ch;
				}
				is.close();
			}
			c.close();
			return 0;
		} catch (Exception ex) { // Error on sending data
			lastResponse = ex.getMessage();
			try {
				if (is != null)
					is.close();
				if (c != null)
					c.close();
			} catch (Exception ign) {
			}
			return -1;
		}
	}

	/**
	 * Loads the stats record stored in the device
	 */
	private void loadRecord() {
		RecordStore db = null;
		try {

			db = RecordStore.openRecordStore(
					"P2M_" + midlet.getAppProperty("MIDlet-Name"), true);
			// RMS numbers the first record 1, so a next ID above 1 means the stats record exists.
			// Otherwise, or on failure, record keeps its current contents.
			if (db.getNextRecordID() > 1)
				record = db.getRecord(1);
			db.closeRecordStore();
		} catch (Exception er) {
			er.printStackTrace();
		}
	}

	/**
	 * Stores locally the stats record
	 */
	private void saveRecord() {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(
					"P2M_" + midlet.getAppProperty("MIDlet-Name"), true);
			// Record 1 is overwritten once it exists, so the store never holds more than one
			// record.
			if (db.getNextRecordID() > 1)
				db.setRecord(1, record, 0, record.length);
			else
				db.addRecord(record, 0, record.length);
			db.closeRecordStore();
		} catch (Exception ig) {
			ig.printStackTrace();
		}
	}

	/**
	 * Convert String to Integer with null check
	 * 
	 * @param s
	 *            Optional String
	 * @return Parsed value or 0 if not specified
	 */
	private static int parseIntOrZero(String s) {
		// Null gives 0; a non-numeric value throws NumberFormatException to the caller.
		if (s != null)
			return Integer.parseInt(s);
		return 0;
	}

	/**
	 * Convert null to empty String
	 * 
	 * @param s
	 *            Optional String
	 * @return Input String or empty value
	 */
	private static String orEmpty(String s) {
		if (s != null)
			return s;
		return "";
	}

	/**
	 * Shows form to share the game via SMS.
	 * 
	 * @see ScoreSharing#commandAction
	 */
	private void showShareForm() {
		Form f = new Form(shareTitle);
		f.append(new TextField(phoneLabel, "", 12, TextField.PHONENUMBER));
		// The comment limit is 160 minus the share text length, e.g. a 60-character text leaves
		// 100.
		f.append(new TextField(commentHint, "", 160 - shareText.length(),
				TextField.ANY));
		f.append(new StringItem(null, shareText + " " + url + "?idG=" + gaId));

		f.addCommand(new Command(sendLabel, Command.OK, 1));
		f.addCommand(new Command(cancelLabel, Command.CANCEL, 1));

		// Register the commands and set the screen listener
		f.setCommandListener(this);
		// Saved before switching screens so commandAction can return here.
		previous = Display.getDisplay(midlet).getCurrent();
		Display.getDisplay(midlet).setCurrent(f);

	}

}
