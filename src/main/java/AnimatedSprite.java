import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// an animated sprite (sprite with several frames in same image)
public class AnimatedSprite {
	// screen position
	private int posX, posY; 
	// image
	private Image image;    
	// width height of a frame, number of frames
	private int frameWidth, frameHeight, frameCount;
	// offset of each frame  
	private int[] frameOffsetX, frameOffsetY; 
	// animation sequence
	private int[] frameOrder;   
	// current frame in sequence
	private int sequenceIndex; 
	// current frame in image
	private int currentFrame;
	
	/**
	 * frameWidth and frameHeight must be nonzero, because computeFrames divides by them.
	 */
	public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		
		// compute frames
		computeFrames();
		
		// create animation (sequential)
		frameOrder = new int[frameCount];
		for (int i = 0; i < frameCount; i++) frameOrder[i] = i;
	}
	
	public void draw(Graphics g) {
		// clip required for invisible frames
		g.setClip(posX, posY, frameWidth, frameHeight);
		// Shifting the whole image by the frame's offset puts just that frame inside the clip
		// window.
		g.drawImage(image, posX - frameOffsetX[currentFrame], posY - frameOffsetY[currentFrame], Graphics.TOP | Graphics.LEFT);
		// Restores the full-screen clip, since later drawing assumes it.
		g.setClip(0, 0, ScreenPainter.WIDTH, ScreenPainter.HEIGHT);
	}
	
	/**
	 * index must be in 0..frameCount-1. Passing the current index changes nothing.
	 */
	public void setSequenceIndex(int index) {
		if (sequenceIndex != index) {
			sequenceIndex = index;
			currentFrame = frameOrder[index];
		}
	}
	
	/**
	 * Steps through frameOrder and wraps to 0 after the last entry.
	 */
	public void nextFrame() {
		// set next frame & loop
		if (++sequenceIndex >= frameCount) sequenceIndex = 0;
		currentFrame = frameOrder[sequenceIndex];
	}
	
	/**
	 * Frames are numbered row by row, left to right, and partial frames at the right or bottom
	 * edge are dropped. For a 100x40 image with 32x20 frames, nbX=3 and nbY=2, giving 6 frames;
	 * frame 4 sits at offset (32,20).
	 */
	private void computeFrames() {
		// number of frames in image
		final int nbX = image.getWidth() / frameWidth;
		final int nbY = image.getHeight() / frameHeight;
		frameCount = nbX * nbY;
		
		frameOffsetX = new int[frameCount];
		frameOffsetY = new int[frameCount];
		int f = 0;
		for (int j = 0; j < nbY; j++) {
			for (int i = 0; i < nbX; i++) {
				frameOffsetX[f] = i * frameWidth;
				frameOffsetY[f] = j * frameHeight;
				f++;
			}
		}
	}
	
	// methods to set the position of the sprite on screen
	public void setPosition(int x, int y) {
		posX = x; 
		posY = y;
	}
}
