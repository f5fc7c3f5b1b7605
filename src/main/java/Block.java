/**
 * Holds one cell of the board or of a falling piece. It keeps a type, where 10 means empty and 3
 * to 8 form a range that accepts and canAccept let through, and a flags word whose thresholds pick
 * tiles. Its pixel offset uses 20 pixels per cell. Piece holds four of these and rotates their
 * offsets, and SpriteSheet reads type and flags to choose frames. A separate effect state drives a
 * one-shot animation and a rising number popup: startEffect starts it, updateEffect advances it
 * once per call, and clearEffect ends it.
 */
public final class Block {

	/**
	 * Read both as bits and as a level: bit 0 goes with the empty type 10 in reset and setType,
	 * bit 0x80 blocks canAccept, and getTileId compares the whole value with thresholds from 64 up
	 * to 4096.
	 */
	public int flags;

	public int pixelX;

	public int pixelY;

	/**
	 * Value handed to LuminesCanvas.drawDigitsWith while the popup runs; cleared when the popup
	 * ends.
	 */
	public int effectFrame;

	public int type;

	/**
	 * Current animation frame, -1 while no animation plays.
	 */
	public byte animFrame;

	/**
	 * Popup tick counter, -1 while idle; starting at 0 or 50 selects the draw style in
	 * updateEffect.
	 */
	public byte effectTimer;

	/**
	 * The low four bits select the animation in updateEffect; bits 0x30 hold the popup mode.
	 */
	public byte animState;

	public boolean frozen;

	public Block() {
		reset();
	}

	/**
	 * Clearing bit 0 turns the reset value 1 into 0, so flags ends as 0 whatever blockType is,
	 * unlike setType.
	 */
	public Block(int blockType) {
		reset();
		type = blockType;
		flags &= 0xFFFFFFFE;
	}

	public final void reset() {
		type = 10;
		flags = 1;
		pixelY = 0;
		pixelX = 0;
		effectFrame = 0;
		animFrame = -1;
		effectTimer = -1;
		animState = 0;
	}

	/**
	 * Copies only the cell data; this block's effect fields keep their values.
	 */
	public final void copyFrom(Block other) {
		type = other.type;
		flags = other.flags;
		pixelX = other.pixelX;
		pixelY = other.pixelY;
		frozen = other.frozen;
	}

	/**
	 * Type 5 accepts any type, type 1 only type 1; canAccept adds the 0x80 check.
	 */
	public final boolean accepts(int blockType) {
		if ((type != blockType && (type < 3 || type > 8)) || frozen) {
			return false;
		}
		return true;
	}

	public final boolean canAccept(int blockType) {
		if ((flags & 0x80) == 0 && (type == blockType || (type >= 3 && type <= 8)) && !frozen) {
			return true;
		}
		return false;
	}

	public final void setPosition(int x, int y) {
		pixelX = x;
		pixelY = y;
		frozen = false;
	}

	public final int getColumn() {
		return pixelX / 20;
	}

	public final int getRow() {
		return pixelY / 20;
	}

	/**
	 * Styles from 12 up are shifted down by 12 with flags 64, so setType(13) gives type 1 and
	 * flags 64; style 11 gets flags 32.
	 */
	public final void setType(int style) {
		if (style <= 11) {
			type = style;
			if (style == 10) {
				flags = 1;
				return;
			}
			if (style >= 3) {
				flags = 32;
				return;
			}
			flags = 0;
			return;
		}
		type = style - 12;
		flags = 64;
	}

	// Rotates the block's offset by 90 degrees around the centre of the 2x2 piece.
	final void rotate(boolean clockwise) {
		// Doubling and subtracting 20 puts the origin at the centre (10,10) in whole numbers:
		// clockwise, (0,0) becomes (-20,-20), then (20,-20), and halving back gives (20,0).
		pixelX = (pixelX << 1) - 20;
		pixelY = (pixelY << 1) - 20;
		int i = pixelX;
		if (clockwise) {
			pixelX = -pixelY;
			pixelY = i;
		} else {
			pixelX = pixelY;
			pixelY = -i;
		}
		pixelX = pixelX + 20 >> 1;
		pixelY = pixelY + 20 >> 1;
	}

	/**
	 * Higher thresholds win; flags 128 with type 4 gives 276, while flags 0 or 512 with a type
	 * below 3 gives -1.
	 */
	public final int getTileId() {
		if (flags >= 4096) {
			return 268;
		}
		if (flags >= 512) {
			if (type >= 3) {
				return 269 + type - 3;
			}
			if (flags >= 2048) {
				return 259 + type;
			}
			if (flags >= 1024) {
				return 262 + type;
			}
		} else {
			if (flags >= 128) {
				if (type >= 3 && type <= 8) {
					return 275 + type - 3;
				}
				if (flags >= 256) {
					return 287;
				}
				return 265 + type;
			}
			if (flags >= 64) {
				return 256 + type;
			}
			if (type >= 3) {
				return 281 + type - 3;
			}
		}
		return -1;
	}

	public final void updateEffect() {
		SpriteSheet sheet = LuminesCanvas.sprites[34];
		if (animFrame >= 0) {
			// Each call advances animFrame by one; playNext returns false past the end, which ends
			// the effect. Cases 4 to 6 draw overlays 19 and 20 at the same frame before the main
			// animation 18.
			switch (animState & 0xF) {
			case 1:
				if (!sheet.playNext(1, animFrame++, 16 + pixelX, 138 + pixelY, false)) {
					clearEffect();
				}
				break;
			case 2:
				if (!sheet.playNext(0, animFrame++, 16 + pixelX, 138 + pixelY, false)) {
					clearEffect();
				}
				break;
			case 3:
				if (!sheet.playNext(18, animFrame++, 16 + pixelX, 138 + pixelY, false)) {
					clearEffect();
				}
				break;
			case 4:
				sheet.playNext(19, animFrame, 16 + pixelX, 138 + pixelY, false);
				if (!sheet.playNext(18, animFrame++, 16 + pixelX, 138 + pixelY, false)) {
					clearEffect();
				}
				break;
			case 5:
				sheet.playNext(20, animFrame, 16 + pixelX, 138 + pixelY, false);
				if (!sheet.playNext(18, animFrame++, 16 + pixelX, 138 + pixelY, false)) {
					clearEffect();
				}
				break;
			case 6:
				sheet.playNext(19, animFrame, 16 + pixelX, 138 + pixelY, false);
				sheet.playNext(20, animFrame, 16 + pixelX, 138 + pixelY, false);
				if (!sheet.playNext(18, animFrame++, 16 + pixelX, 138 + pixelY, false)) {
					clearEffect();
				}
				break;
			case 7:
				if (!sheet.playNext(16, animFrame++, 16 + pixelX, 138 + pixelY, false)) {
					clearEffect();
				}
				break;
			}
		}
		// The popup rises 2 pixels per tick and resets once i passes 15, so it lasts 17 calls;
		// starting at 50 keeps effectTimer at 50 or more and selects style 27.
		if (effectTimer >= 0 && LuminesCanvas.gameMode != 7) {
			int i = effectTimer++ % 50;
			LuminesCanvas.drawDigitsWith(
				effectFrame, 
				16 + pixelX + 36, 
				138 + pixelY - (i << 1), 
				12, 
				effectTimer >= 50 ? 27 : 7, 
				LuminesCanvas.sprites[22]
			);
			if (i > 15) {
				effectFrame = 0;
				effectTimer = -1;
				animState &= 0xF;
			}
		}
	}

	public final void startEffect(int mode) {
		// Keeps bits 0x30 of the old state; modes 16 and 32 start the popup without
		// restarting the animation, so they keep its low nibble too.
		animState = (byte)(mode | (animState & (mode >= 16 ? 0x3F : 0x30)));
		if (mode == 16) {
			effectTimer = 0;
			return;
		}
		if (mode == 32) {
			effectTimer = 50;
			return;
		}
		animFrame = 0;
	}

	/**
	 * Keeps the popup mode bits so a running popup goes on.
	 */
	public final void clearEffect() {
		animFrame = -1;
		animState &= 0x30;
	}

	/**
	 * Empty cells draw nothing; a plain type 1 block uses frame 64 * 2 = 128.
	 */
	public final void draw(SpriteSheet sheet, int x, int y) {
		if (type == 10) {
			return;
		}
		int frame;
		if (flags >= 64) {
			frame = 256 + type;
		} else if (type >= 3) {
			frame = 281 + type - 3;
		} else {
			frame = 64 * (type + 1);
		}
		sheet.drawSprite(frame, x + pixelX, y + pixelY);
	}

	/**
	 * Uses 16 pixels per cell instead of 20, so an offset of (20,0) draws at x + 16.
	 */
	public final void drawGhost(SpriteSheet sheet, int x, int y) {
		if (type == 10) {
			return;
		}
		int frame;
		if (flags >= 64) {
			frame = 296 + type;
		} else if (type >= 3) {
			frame = 289 + type - 3;
		} else {
			frame = 299 + type;
		}
		sheet.drawSprite(frame, x + (pixelX / 20 << 4), y + (pixelY / 20 << 4));
	}
}
