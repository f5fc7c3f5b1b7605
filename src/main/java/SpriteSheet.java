/*
 * Loads a binary sprite description and draws from it onto the shared static graphics. load reads
 * image ids first, then frame rectangles of five shorts (source x, source y, width, height, image
 * index). Next come per-sprite lists of four-short pieces (frame, flip code, x offset, y offset),
 * bounded by frameOffsets, and per-animation (delay, sprite) pairs, bounded by animOffsets. Images
 * arrive later through setImages or setImage, and drawSprite does nothing until they do.
 * drawSprite clips each piece to its rectangle within the static bounds and restores the previous
 * clip afterwards.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	private short spriteCount;

	private short frameTotal;

	private short[] frameData;

	private short[] frameRefs;

	private short animCount;

	private short[] animData;

	public int imageCount;

	public Image[] images;

	public short[] imageIds;

	private short[] frameOffsets;

	private short[] animOffsets;

	/**
	 * Per-animation time counters, advanced by tryAnimate and zeroed by resetCounters.
	 */
	short[] animCounters;

	/**
	 * Static bounds shared by every sheet; right and bottom are exclusive edges.
	 */
	public static int clipLeft;

	public static int clipTop;

	public static int clipRight;

	public static int clipBottom;

	public static Graphics graphics;

	/**
	 * Index of the image that swapToFront has placed in slot 0.
	 */
	private short activeIndex;


	
	public SpriteSheet() {
		clear();
	}

	public final void clear() {
		imageCount = 0;
		images = null;
		imageIds = null;
		animData = null;
		animCounters = null;
		animOffsets = null;
		frameRefs = null;
		frameOffsets = null;
		frameData = null;
	}

	public final void resetCounters() {
		for (int i = 0; i < animCount; i++) {
			animCounters[i] = 0;
		}
	}

	public final void load(DataInputStream input) throws Exception {
		imageCount = input.readShort();
		imageIds = new short[imageCount];
		for (int i = 0; i < imageCount; i++) {
			// Stored image ids are offset by 161; the result indexes LuminesCanvas.images.
			imageIds[i] = (short)(input.readShort() - 161);
		}
		frameTotal = input.readShort();
		frameData = new short[frameTotal * 5];
		for (int j = 0; j < frameTotal * 5; j++) {
			frameData[j] = input.readShort();
		}
		spriteCount = input.readShort();
		// One extra entry so that sprite i spans frameOffsets[i] up to frameOffsets[i + 1]; the
		// last entry is the number of shorts in frameRefs.
		frameOffsets = new short[spriteCount + 1];
		for (int k = 0; k <= spriteCount; k++) {
			frameOffsets[k] = input.readShort();
		}
		short frameRefTotal = frameOffsets[spriteCount];
		frameRefs = new short[frameRefTotal];
		for (int l = 0; l < frameRefTotal; l++) {
			frameRefs[l] = input.readShort();
		}
		animCount = input.readShort();
		animOffsets = new short[animCount + 1];
		for (int i = 0; i <= animCount; i++) {
			animOffsets[i] = input.readShort();
		}
		animCounters = new short[animCount];
		short animDataTotal = animOffsets[animCount];
		animData = new short[animDataTotal];
		for (int i = 0; i < animDataTotal; i++) {
			animData[i] = input.readShort();
		}
	}

	/**
	 * Returns the width of the first piece's frame, or 0 for an index out of range.
	 */
	public final int getFrameWidth(int spriteIndex) {
		if (spriteIndex >= 0 && spriteIndex < spriteCount) {
			short start = frameOffsets[spriteIndex];
			return frameData[frameRefs[start] * 5 + 2];
		}
		return 0;
	}

	/**
	 * Each delay is subtracted from the counter, and the first that drives it negative picks the
	 * sprite: delays 3 and 5 with counter 4 give 1, then -4, so the second sprite is drawn. Past
	 * the end, the method returns false; with drawAll it draws the first sprite and sets the
	 * counter to the overshoot plus delta.
	 */
	public final boolean tryAnimate(int animIndex, int delta, int offsetX, int offsetY, boolean drawAll) {
		if (animIndex < 0 || animIndex >= animCount) {
			return false;
		}
		short start = animOffsets[animIndex];
		int i;
		if ((i = (animOffsets[animIndex + 1] - animOffsets[animIndex])) <= 0) {
			return false;
		}
		int j = animCounters[animIndex];
		for (int k = 0; k < i; k += 2) {
			if ((j -= animData[start + k]) < 0) {
				drawSprite(animData[start + k + 1], offsetX, offsetY);
				animCounters[animIndex] += delta;
				return true;
			}
		}
		if (drawAll) {
			drawSprite(animData[start + 1], offsetX, offsetY);
			animCounters[animIndex] = (short)(j + delta);
		}
		return false;
	}

	/**
	 * Uses the same walk as tryAnimate, but the caller supplies the position and no state is kept;
	 * it returns false once offset reaches totalDelay, which is how Block.updateEffect detects the
	 * end.
	 */
	public final boolean playNext(int animIndex, int offset, int offsetX, int offsetY, boolean drawAll) {
		if (animIndex < 0 || animIndex >= animCount) {
			return false;
		}
		short start = animOffsets[animIndex];
		int i;
		if ((i = (animOffsets[animIndex + 1] - animOffsets[animIndex])) <= 0) {
			return false;
		}
		for (int j = 0; j < i; j += 2) {
			if ((offset -= animData[start + j]) < 0) {
				drawSprite(animData[start + j + 1], offsetX, offsetY);
				return true;
			}
		}
		if (drawAll) {
			drawSprite(animData[start + 1], offsetX, offsetY);
		}
		return false;
	}

	/**
	 * Returns 0 for an invalid or empty animation.
	 */
	public final int totalDelay(int animIndex) {
		if (animIndex < 0 || animIndex >= animCount) {
			return 0;
		}
		short start = animOffsets[animIndex];
		int i;
		if ((i = (animOffsets[animIndex + 1] - animOffsets[animIndex])) <= 0) {
			return 0;
		}
		int j = 0;
		for (int k = 0; k < i; k += 2) {
			j += animData[start + k];
		}
		return j;
	}

	public final void drawSprite(int spriteIndex, int x, int y) {
		if (spriteIndex < 0 || images == null) {
			return;
		}
		short start = frameOffsets[spriteIndex];
		int i;
		if ((i = (frameOffsets[spriteIndex + 1] - frameOffsets[spriteIndex])) > 0) {
			for (int j = 0; j < i; j += 4) {
				// Each piece is four shorts, and the frame index is scaled by 5 to reach its
				// rectangle in frameData.
				int frameBase = frameRefs[start + j] * 5;
				int code = frameRefs[start + j + 1];
				int srcX = frameData[frameBase];
				int srcY = frameData[frameBase + 1];
				int width = frameData[frameBase + 2];
				int height = frameData[frameBase + 3];
				int imageIndex = frameData[frameBase + 4];
				int dstX = x + frameRefs[start + j + 2];
				int dstY = y + frameRefs[start + j + 3];
				if (width <= 0 || height <= 0) {
					continue;
				}
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				int transform = 0;
				int offsetX = srcX;
				int offsetY = srcY;
				// bit 2 mirrors horizontally, bit 1 vertically; both together rotate by 180
				if ((code & 2) != 0) {
					// A mirrored piece is anchored at its right or bottom edge, and its source
					// offset is measured from the far side of the flipped image: image width 100,
					// srcX 10 and width 20 give 70.
					dstX -= width;
					offsetX = (images[imageIndex].getWidth() - width - srcX);
					transform = DirectGraphics.FLIP_HORIZONTAL;
				}
				if ((code & 1) != 0) {
					dstY -= height;
					offsetY = (images[imageIndex].getHeight() - height - srcY);
					if ((code & 2) != 0) {
						transform = DirectGraphics.ROTATE_180;
					} else {
						transform = DirectGraphics.FLIP_VERTICAL;
					}
				}
				// The clip hides all of the image outside this piece.
				setClipRect(dstX, dstY, width, height);
				if (transform == 0) {
					graphics.drawImage(images[imageIndex], dstX - srcX, dstY - srcY, 0);
				} else {
					DirectUtils.getDirectGraphics(graphics)
						.drawImage(
							images[imageIndex], 
							dstX - offsetX, 
							dstY - offsetY, 
							0, 
							transform
						);
				}
				setClipRect(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	public final int getAnimCount() {
		return animCount;
	}

	/**
	 * Clearing an image also clears its LuminesCanvas.images entry, found through imageIds.
	 */
	public final void setImage(int index, Image image) {
		if (image != null) {
			images[index] = null;
		}
		images[index] = image;
		if (image == null) {
			LuminesCanvas.images[imageIds[index]] = null;
		}
	}

	/**
	 * Shared LuminesCanvas.images entries are cleared only when no new images are given; animation
	 * counters restart whenever old images existed.
	 */
	public final void setImages(Image[] newImages) {
		if (images != null) {
			for (int i = imageCount - 1; i >= 0; i--) {
				images[i] = null;
				if (newImages == null) {
					LuminesCanvas.images[imageIds[i]] = null;
				}
			}
			resetCounters();
		}
		images = newImages;
		activeIndex = 0;
	}

	/**
	 * The previous active image goes back to its own slot before index is swapped in, so the rest
	 * of the order holds: active 2 and index 3 swap slots 0 and 2, then 0 and 3.
	 */
	public final void swapToFront(int index) {
		if (activeIndex == index || images == null || index >= imageCount) {
			return;
		}
		if (activeIndex != 0) {
			Image image = images[0];
			images[0] = images[activeIndex];
			images[activeIndex] = image;
		}
		if (index != 0) {
			Image image = images[0];
			images[0] = images[index];
			images[index] = image;
		}
		activeIndex = (short)index;
	}

	/**
	 * With bounds 0..352, x -5 and width 20 become x 0 and width 15; an empty result sets a zero
	 * clip so nothing draws.
	 */
	public final void setClipRect(int x, int y, int width, int height) {
		if (x < clipLeft) {
			width -= clipLeft - x;
			x = clipLeft;
		}
		if (x + width > clipRight) {
			width = clipRight - x;
		}
		if (y < clipTop) {
			height -= clipTop - y;
			y = clipTop;
		}
		if (y + height > clipBottom) {
			height = clipBottom - y;
		}
		if (width > 0 && height > 0) {
			graphics.setClip(x, y, width, height);
		} else {
			graphics.setClip(0, 0, 0, 0);
		}
		graphics.clipRect(x, y, width, height);
	}

	/**
	 * Applies the bounds to graphics at once, so graphics must already be set.
	 */
	public static final void setClipBounds(int left, int top, int right, int bottom) {
		clipLeft = left;
		clipTop = top;
		clipRight = right;
		clipBottom = bottom;
		graphics.setClip(left, top, right - left, bottom - top);
	}

	/**
	 * Clips to 352 by 416 pixels from the origin.
	 */
	public static final void resetClip() {
		clipLeft = 0;
		clipTop = 0;
		clipRight = 352;
		clipBottom = 416;
		graphics.setClip(0, 0, 352, 416);
	}

	/**
	 * The four blocks form a base-4 number: each gives 0 when its flags are nonzero and 1 + type
	 * otherwise, with the first weighted 64. Types 0, 1, 0, 1 with zero flags give 64 + 32 + 4 + 2
	 * = 102. Blocks with flags above 1 then add their own tile at their offset.
	 */
	public final void drawBlockGroup(int x, int y, Block[] blocks, int startIndex) {
		int groupFrame;
		if ((groupFrame = 
			((blocks[startIndex].flags != 0) ? 
			0 : 1 + blocks[startIndex].type) * 64 
			+ ((blocks[startIndex + 1].flags != 0) ? 0 : 1 + blocks[startIndex + 1].type) * 16 
			+ ((blocks[startIndex + 2].flags != 0) ? 0 : 1 + blocks[startIndex + 2].type) * 4 
			+ 
			((blocks[startIndex + 3].flags != 0) ? 
			0 : 1 + blocks[startIndex + 3].type)
			) > 0) {
			this.drawFrame(groupFrame, x, y);
		}
		for (int i = 0; i < 4; ++i) {
			int frameId;
			if ((frameId = blocks[startIndex + i].flags > 1 ? blocks[startIndex + i].getTileId() : 0) > 0) {
				this.drawFrame(frameId, x + blocks[startIndex + i].pixelX, y + blocks[startIndex + i].pixelY);
			}
		}
	}

	/**
	 * Walks 10 rows of 16 cells in row order, from screen point (16,138) at 20 pixels per cell.
	 */
	public final void drawBoard(Block[] blocks) {
		int k = 0;
		int y = 138;
		for (int i = 0; i < 10; i++, y += 20) {
			int x = 16;
			for (int j = 0; j < 16; j++, x += 20, k++) {
				// The right neighbour k + 1, the cell below k + 16 and the diagonal k + 17 weigh
				// 16, 1 and 4; the highest index read is 8 * 16 + 14 + 17 = 159.
				int TILESET_INDEX;
				// each 2x2 square of cells is drawn as one tile chosen by the four cell types
				if (
					(j & 1) == 0 && (i & 1) == 0 && 
					
				(				
					TILESET_INDEX = (
							((blocks[k].flags != 0) ? 0 : 1 + blocks[k].type) << 6) +
							(((blocks[k + 1].flags != 0) ? 0 : 1 + blocks[k + 1].type) << 4) + 
							(((blocks[k + 17].flags != 0) ? 0 : 1 + blocks[k + 17].type) << 2) + 
							((blocks[k + 16].flags != 0) ? 0 : 1 + blocks[k + 16].type)
					)
				
				> 0) {
					drawFrame(TILESET_INDEX, x, y);
				}

				int SPRITE_INDEX;
				if ((SPRITE_INDEX = blocks[k].flags > 1 ? blocks[k].getTileId() : 0) > 0) {

					// For tiles from 269 up with flags of 1024 or more, a frame chosen by the
					// lower cell's type is drawn first when that cell has no tile of its own.
					if(SPRITE_INDEX >= 269 && (blocks[k].flags >= 1024) && blocks[k + 16].getTileId() == -1) {
						int neighborSprite = 0;
						if (blocks[k].flags >= 2048) {
							neighborSprite = 259 + blocks[k + 16].type;
						} else if (blocks[k].flags >= 1024) {
							neighborSprite = 262 + blocks[k + 16].type;
						}
						if (neighborSprite > 0) {
							drawFrame(neighborSprite, x, y);
						}
					}
					
					drawFrame(SPRITE_INDEX, x, y);
				}
			}
		}
	}

	/**
	 * Draws only the first piece of a sprite, without flipping, and leaves the clip set to that
	 * piece.
	 */
	public final void drawFrame(int frameIndex, int drawX, int drawY) {
		short start = frameOffsets[frameIndex];
		int n = frameRefs[start] * 5;
		setClipRect(
			drawX + frameRefs[start + 2], 
			drawY + frameRefs[start + 3], 
			frameData[n + 2], 
			frameData[n + 3]
		);
		graphics.drawImage(
			images[frameData[n + 4]], 
			drawX + frameRefs[start + 2] - frameData[n], 
			drawY + frameRefs[start + 3] - frameData[n + 1], 
			0
		);
	}
}
