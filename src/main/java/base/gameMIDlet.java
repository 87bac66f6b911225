/*
 * Hosts the game as a MIDlet. Construction builds the GameCanvas, startApp shows it and rebuilds
 * it if destroyApp cleared it, pauseApp forwards to the canvas's pause, and destroyApp drops the
 * canvas before signalling destruction.
 */
package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point
 */
public class gameMIDlet extends MIDlet {

	private static gameMIDlet instance;
	private GameCanvas gameScreen;

	public gameMIDlet() {
		instance = this;
		this.gameScreen = new GameCanvas(this);
	}

	public void startApp() {
		if (this.gameScreen == null) {
			this.gameScreen = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.gameScreen);
	}

	public void pauseApp() {
		this.gameScreen.pause();
	}

	public void destroyApp(boolean unconditional) {
		this.gameScreen = null;
		System.gc();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
		}
		notifyDestroyed();
	}
}
