import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas: paints the running layer and turns key events into bits,
 * 1 << game action, 0x400 for either soft key, 0x2000 for * and 0x4000 for #.
 */
public final class GameCanvas extends Canvas {

	public static int screenWidth, screenHeight;

	// The screen in the camera's fixed-point units
	public static int viewWidth, viewHeight;

	public static PakLoader pakLoader = new PakLoader();

	public static int loadPhase, loadProgress, loadTotal, loadMode;

	private static GameCanvas instance;

	// Bits pressed since the last frame
	public int pressedKeys = 0;

	// Bits pressed while the current frame runs
	private int newPresses = 0;

	// Bits down now
	public int heldKeys = 0;

	// Set while the strings are reloaded; paint shows a plain loading state
	public boolean reloadPending = false;

	// The layer that has the screen
	public GameLayer layer;


	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The screen size is kept with 8 fraction bits, so a 240 px wide screen gives 61440.
		viewWidth = screenWidth << 8;
		viewHeight = screenHeight << 8;
	}


	public static GameCanvas canvas() {
		return instance;
	}


	// Integer square root
	public static int sqrt(long value) {
		if (value <= 0)
			return 0;
		long root = value;
		// Newton's method for the floor root. The first guess is half the value, and the loop
		// stops once the guess no longer falls. For 10 it goes 5, then 3, and returns 3.
		long next = (root + 1) >> 1;
		while (next < root) {
			root = next;
			next = (root + value / root) >> 1;
		}
		return (int) root;
	}


	public static void log(String text) {
		System.out.println(text);
	}


	protected void paint(Graphics g) {
		if (reloadPending || layer == null) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		layer.paint(g);
	}


	protected synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		// Presses collect apart from pressedKeys and move over only in nextFrame. A press made
		// during a frame is therefore neither lost nor seen halfway through that frame's update.
		newPresses |= bit;
		heldKeys |= bit;
	}


	protected void keyReleased(int keyCode) {
		heldKeys &= ~keyBit(keyCode);
	}


	private int keyBit(int keyCode) {
		if (keyCode == KEY_STAR)
			return 0x2000;
		if (keyCode == KEY_POUND)
			return 0x4000;
		// The phone's two soft keys
		if (keyCode == -6 || keyCode == -7)
			return 0x400;
		try {
			int action = getGameAction(keyCode);
			// Action 0 means the key has no game action. Other actions give one bit each, so FIRE
			// (8) gives 0x100.
			if (action != 0)
				return 1 << action;
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}


	// The loop starts each frame with the presses made since the last one.
	public synchronized void nextFrame() {
		pressedKeys = newPresses;
		newPresses = 0;
	}


	public synchronized void resetInput() {
		pressedKeys = 0;
		newPresses = 0;
		heldKeys = 0;
	}


	public void repaintNow() {
		repaint();
		// This waits until paint has run, so each frame is painted before the loop sleeps.
		serviceRepaints();
	}


	// Word wrap to the given width; a '\n' in the text starts a new line.
	public String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		// The <= lets a trailing '\n' give a last empty line. An empty text gives one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			wrapParagraph(text.substring(start, end), font, width, lines);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}


	private static void wrapParagraph(String text, Font font, int width, Vector lines) {
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0)
				end = text.length();
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			// A word wider than the width is never cut; it gets a line of its own.
			if (line.length() > 0 && font.stringWidth(joined) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		lines.addElement(line);
	}
}
