/*
 * Base screen with a running flag and empty update and paint hooks.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameLayer {

	public boolean running = false;


	public void update() {
		return;
	}


	public void paint(Graphics g) {
		return;
	}
}
