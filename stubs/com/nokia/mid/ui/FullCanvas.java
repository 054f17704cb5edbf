package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: a canvas that takes the
 * whole screen. The game reads the soft keys itself, as key codes -6 and -7.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
