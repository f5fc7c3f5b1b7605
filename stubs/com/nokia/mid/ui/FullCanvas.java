// Stand-in for the phone's Nokia UI class FullCanvas (no registry serves that API): a Canvas that
// takes the whole display, using MIDP 2.0 full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws on addCommand; this one inherits Canvas's.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
