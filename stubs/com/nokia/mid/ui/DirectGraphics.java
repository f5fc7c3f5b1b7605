// Stand-in for the phone's Nokia UI interface DirectGraphics (no registry serves that API): only
// the image drawing with a flip or rotation that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Unlike Nokia's DirectGraphics, this has only drawImage; ROTATE_90, ROTATE_270 and the other
 * methods are absent.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_180 = 180;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
