import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
	// midlet instance
	static Midlet instance; 
	// singleton canvas
	static FightCanvas canvas; 
	
	/* Start the game */
	public  Midlet() {
		instance = this;
		canvas = new FightCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		// The canvas runs as its own thread, started once here; startApp does not start it again.
		new Thread(canvas).start();
	}
	
	/* Start the game */
	public void startApp() {
		// startApp can be called again after a pause, and it only sets this flag.
		FightCanvas.firstPaint = true;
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
