// Stand-in for the phone's Nokia UI class DirectUtils (no registry serves that API): hands out a
// DirectGraphics that draws through MIDP 2.0 Graphics.drawRegion with the matching transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				// A combined manipulation, such as a flip ORed with ROTATE_180, matches none of
				// these and draws unturned here; Nokia's DirectGraphics applies the combination.
				if (manipulation == FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == FLIP_VERTICAL) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				} else if (manipulation == ROTATE_180) {
					transform = Sprite.TRANS_ROT180;
				}
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
						x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
