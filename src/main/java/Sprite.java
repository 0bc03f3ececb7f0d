/*
 * Decodes one entry from the stream that PakLoader.load returns, reading the frame count, each
 * frame's width and height, then the PNG bytes, in that order. Frames are drawn by cutting a
 * region out of that one image. Frame numbers given to the getters and to draw start at 1, so
 * frame 0, or frameCount() + 1, indexes past the arrays and throws ArrayIndexOutOfBoundsException.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One pak entry: a strip of frames in a single image. Frames count from 1.
 */
public final class Sprite {

	private final Image image;

	private final int[] frameX;

	private final int[] frameWidths;

	private final int[] frameHeights;


	public Sprite(DataInputStream in) throws IOException {
		int frames = in.readShort();
		frameX = new int[frames];
		frameWidths = new int[frames];
		frameHeights = new int[frames];
		// Each frame's x is the sum of the widths before it, so widths 10, 12 and 8 give x 0, 10
		// and 22.
		int x = 0;
		for (int i = 0; i < frames; i++) {
			frameX[i] = x;
			frameWidths[i] = in.readShort();
			frameHeights[i] = in.readShort();
			x += frameWidths[i];
		}
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		image = Image.createImage(png, 0, png.length);
	}


	/**
	 * This and height() give the first frame's size only.
	 */
	public int width() {
		return frameWidths[0];
	}


	public int height() {
		return frameHeights[0];
	}


	public int frameWidth(int frame) {
		return frameWidths[frame - 1];
	}


	public int frameHeight(int frame) {
		return frameHeights[frame - 1];
	}


	public int frameCount() {
		return frameWidths.length;
	}


	// A mutable size x size image, white where the frame leaves it clear
	public Image frame(int frame, int size) {
		Image result = Image.createImage(size, size);
		draw(result.getGraphics(), 0, 0, frame, false);
		return result;
	}


	public void draw(Graphics g, int x, int y, int frame, boolean flip) {
		g.drawRegion(image, frameX[frame - 1], 0, frameWidths[frame - 1], frameHeights[frame - 1], flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}


	public void draw(Graphics g, int x, int y, int frame) {
		draw(g, x, y, frame, false);
	}
}
