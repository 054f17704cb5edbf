import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* All painting tasks */

final class ScreenPainter {
	/* Screen size */
	static final int WIDTH = 176;
	/**
	 * The full screen is 176x208, which AnimatedSprite also uses to restore its clip.
	 */
	static final int HEIGHT = 208;
	
	/* Colours */
	static final int BLACK  = 0xff000000;
	static final int WHITE  = 0xffffffff;

	Graphics graphics;
	Image textImage;
	
	/* Get the graphics object to paint with */
	ScreenPainter(Graphics g) {
		graphics = g;
		// The font is set once here and is shared by every string drawn later.
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
		// create a "text" image for softkeys
		try { textImage =  Image.createImage("/text.png"); }
		catch (Exception e) { }
	}
	
	/* draw String */
	void drawString(String text, int x, int y) {
		// With the BOTTOM anchor, the baseline lands 2 px below the given y.
		graphics.drawString(text, x, y+2, Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	/* draw the outline of a String */
	void drawOutlinedString(String text, int x, int y) {
		// Only the black halo is drawn, one pixel left, right, up and down. The colour stays
		// black, so the caller sets the fill colour and draws the centre text afterwards.
		graphics.setColor(BLACK);
		// outline text
		graphics.drawString(text, x-1, y, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString(text, x+1, y, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString(text, x, y-1, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString(text, x, y+1, Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	/* draw image */
	void drawImage(Image image, int x, int y, int mode) {
		graphics.drawImage(image, x, y, mode);
	}
	
	/* draw line */
	void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	/* draw Rectangle */
	void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}
	
	/* fill Rectangle */
	void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}
		
	/* set color (by components) */
	void setColorRgb(int red, int green, int blue) {
		graphics.setColor(red, green, blue);
	}
		
	/* set color (by color) */
	void setColorValue(int color) {
		graphics.setColor(color);
	}
	
	/* do nothing ;-) */
	static void doNothing() { }
	
	/* Flush the screen */
	static void flushScreen() {
		// serviceRepaints blocks until the queued paint has finished, so the frame is on screen
		// when this returns.
		Midlet.canvas.repaint();
		Midlet.canvas.serviceRepaints();
	}
	
	/* Draw the two softkeys with the corresponding text */
	void drawSoftKeys(String softKeyLeft, String softKeyRight) {
		// set text colour
		graphics.setColor(BLACK);  
		// draw softKey Left
		if (!softKeyLeft.equals("")) { 
			// An empty label skips both the background image and the text. Labels must not be
			// null.
			graphics.drawImage(textImage, 0, HEIGHT, Graphics.BOTTOM|Graphics.LEFT);
			// draw text three times (best readability)
			graphics.drawString(softKeyLeft, 0, HEIGHT, Graphics.BOTTOM|Graphics.LEFT);  
			// The copies at x=0, 1 and 2 thicken the strokes horizontally.
			graphics.drawString(softKeyLeft, 1, HEIGHT, Graphics.BOTTOM|Graphics.LEFT); 
			graphics.drawString(softKeyLeft, 2, HEIGHT, Graphics.BOTTOM|Graphics.LEFT); 
		}
		// draw softKey Right
		if (!softKeyRight.equals("")) { 
			graphics.drawImage(textImage, WIDTH, HEIGHT, Graphics.BOTTOM|Graphics.RIGHT);
			// draw text three times (best readability)
			graphics.drawString(softKeyRight, WIDTH, HEIGHT, Graphics.BOTTOM|Graphics.RIGHT); 
			// Mirrors the left key, right-anchored at x=176, 175 and 174.
			graphics.drawString(softKeyRight, WIDTH-1, HEIGHT, Graphics.BOTTOM|Graphics.RIGHT);
			graphics.drawString(softKeyRight, WIDTH-2, HEIGHT, Graphics.BOTTOM|Graphics.RIGHT);
		}
	}
}
