import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
	// midlet instance
	static Midlet instance; 
	// singleton canvas
	static FightCanvas canvas; 
	// whether this instance has started the canvas thread
	private boolean started;
	
	/* Start the game */
	public  Midlet() {
		instance = this;
		canvas = new FightCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	/* Start the game */
	public void startApp() {
		// The canvas runs as its own thread, started the first time the MIDlet is active; after a pause startApp only sets this flag.
		FightCanvas.firstPaint = true;
		if (!started) {
			started = true;
			new Thread(canvas).start();
		}
	}
	
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
	
	void quit() {
		destroyApp(false);
		notifyDestroyed();
	}
}
