/*
 * Moves a 2x2 group of four Blocks over the board, which it reads through LuminesCanvas.getTile.
 * Column and row are board cells, and each block adds its own cell offset. spawn places the piece
 * above the board at row -2, tickFall and move step it, and tryMove either shifts it or, when a
 * fall is blocked, locks it into the board, after which LuminesCanvas is asked for the next piece.
 * canMove, tryMove, lock and computeColumnRange all overwrite the shared scratch fields probeX and
 * probeY.
 */
import javax.microedition.lcdui.Graphics;

public final class Piece {

	public int row;

	public int column;

	private int dropTimer;

	private int dropIntervalMs;

	private int dropSpeedMs;

	private int pendingEffect;

	public Block[] blocks = new Block[4];

	private int minX;

	private int maxX;

	private int moveCooldown;

	private int probeX;

	private int probeY;

	private int minCol;

	private int maxCol;

	private boolean stuck;

	public boolean showEffect;

	public boolean lastBlockEmpty;

	public static Graphics graphics;


	
	public Piece() {
		for (int i = 0; i < 4; i++) {
			blocks[i] = new Block();
		}
	}

	/**
	 * minX is the first allowed column and maxX is one past the last.
	 */
	public final void setBounds(int minX, int maxX) {
		dropTimer = 0;
		this.minX = minX;
		this.maxX = maxX;
	}

	/**
	 * With minX 2 and maxX 8, column is pulled into 1..7; if the piece then does not fit, it tries
	 * one cell right, then one left, and locks where it is if both fail.
	 */
	public final void clampAndMove(int minX, int maxX) {
		this.minX = minX;
		this.maxX = maxX;
		if (column < this.minX - 1) {
			column = this.minX - 1;
		}
		if (column > this.maxX - 1) {
			column = this.maxX - 1;
		}
		if (!canMove(0, 0)) {
			if (canMove(1, 0)) {
				column++;
				return;
			}
			if (canMove(-1, 0)) {
				column--;
				return;
			}
			lock();
		}
	}

	public final void setPosition(int posX, int posY) {
		column = posX;
		row = posY;
	}

	/**
	 * Both values are scaled by 100, so 5 gives 500.
	 */
	public final void setDropSpeed(int dropSpeed, int additionalSpeed) {
		dropIntervalMs = dropSpeed * 100;
		dropSpeedMs = additionalSpeed * 100;
	}

	public final void rotate(boolean clockwise) {
		for (int i = 0; i < 4; i++) {
			blocks[i].rotate(clockwise);
			// For a piece whose fourth block is empty, each rotated block is pushed one cell,
			// along x for clockwise and along y otherwise.
			if (lastBlockEmpty) {
				if (clockwise) {
					blocks[i].pixelX += 20;
				} else {
					blocks[i].pixelY += 20;
				}
			}
		}
		// The rotation is kept if it fits in place or one cell to the right or left; otherwise the
		// opposite rotation, with that direction's own shift, is applied.
		if (!canMove(0, 0)) {
			if (canMove(1, 0)) {
				column++;
				return;
			}
			if (canMove(-1, 0)) {
				column--;
				return;
			}
			// no room: undo the rotation
			for (int j = 0; j < 4; j++) {
				blocks[j].rotate(!clockwise);
				if (lastBlockEmpty) {
					if (!clockwise) {
						blocks[j].pixelX += 20;
					} else {
						blocks[j].pixelY += 20;
					}
				}
			}
		}
	}

	public final boolean canMove(int dx, int dy) {
		for (int i = 0; i < 4; i++) {
			probeX = blocks[i].getColumn() + dx + column;
			probeY = blocks[i].getRow() + dy + row;
			// Cells above the board are checked only against the side bounds, so a partly hidden
			// piece can still rotate.
			if (probeX < minX || probeX >= maxX) {
				return false;
			}
			if (probeY < 0) {
				continue;
			}
			if (LuminesCanvas.getTile(probeX, probeY).type != 10) {
				return false;
			}
		}
		return true;
	}

	public final int dropSteps(boolean instantDrop) {
		// While the piece waits at row -2, only an instant drop moves it; otherwise it falls up to
		// 3 rows and returns how many it moved.
		if (!instantDrop && row == -2) {
			return 0;
		}
		return move(0, 3);
	}

	public final void moveLeft() {
		tryMove(-1, 0);
		// A cooldown of 2 makes the next two horizontal move calls return 0.
		moveCooldown = 2;
	}

	public final void moveRight() {
		tryMove(1, 0);
		moveCooldown = 2;
	}

	public final int move(int dx, int dy) {
		if (dx != 0) {
			if (--moveCooldown >= 0) {
				return 0;
			}
			int i = dx > 0 ? 1 : -1;
			int k;
			// The piece steps one cell at a time and stops at the first blocked cell. The effect
			// is set only from the second step on: dx 3 with a wall after 2 cells returns 2 and
			// sets effect 4.
			for (k = 0; k != dx; k += i) {
				if (!tryMove(i, 0)) {
					break;
				}
				if (k != 0) {
					if (i > 0) {
						pendingEffect = 4;
					} else {
						pendingEffect = 5;
					}
				}
			}
			return k;
		}
		int j = 0;
		while (j < dy) {
			if (!tryMove(0, 1)) {
				break;
			}
			if (j != 0) {
				pendingEffect = 3;
			}
			j++;
		}
		return j;
	}

	public final boolean tryMove(int dx, int dy) {
		int i = 1;
		int j = 0;
		for (int k = 0; k < 4; k++) {
			probeX = blocks[k].getColumn() + dx + column;

			if (probeX < minX || probeX >= maxX) {
				return false;
			}
			probeY = blocks[k].getRow() + dy + row;

			// Moving down from row -1 with block rows 0 and 1 probes rows 0 and 1, so j is 1 and a
			// blocked fall locks the piece; from row -2 the probes are -1 and 0, and j stays 0.
			if (probeY > 0) {
				j++;
			}

			if (probeY < 0) {
				continue;
			}
			if (LuminesCanvas.getTile(probeX, probeY).type != 10) {
				i = 0;
			}
		}
		// stuck blocks every normal move once a type 9 piece has started clearing, until spawn
		// resets it.
		if (i != 0 && !stuck) {
			column += dx;
			row += dy;
			return true;
		}
		if (dy > 0) {
			// A piece led by type 9 never locks here. When clearRow reports success, the piece
			// sinks a row and its timer is set so that it falls again almost at once.
			if (blocks[0].type == 9) {
				if (LuminesCanvas.clearRow(column, row, row >= 7)) {
					stuck = true;
					row += dy;
					dropTimer = dropIntervalMs - 2;
				}
			} else {
				// Still blocked at the top, the piece tries one column right, then one left,
				// restarting at row -1; if neither fits, the game ends.
				if (j > 0) {
					lock();
				} else if (canMove(dx + 1, dy)) {
					column++;
					moveCooldown = 0;
					row = -1;
					return true;
				} else if (canMove(dx - 1, dy)) {
					column--;
					moveCooldown = 0;
					row = -1;
					return true;
				} else {
					LuminesCanvas.endGame(false, this);
				}
			}
		} else {
			// A blocked sideways move cancels the pending effect and calls
			// LuminesCanvas.resetAiThink.
			pendingEffect = -1;
			LuminesCanvas.resetAiThink(true, this);
		}
		return false;
	}

	public final void tickFall() {
		// Any time past the interval is lost when the timer resets to 0.
		dropTimer = (int)(dropTimer + LuminesCanvas.deltaTime);
		if (dropTimer >= dropIntervalMs) {
			dropTimer = 0;
			move(0, 1);
		}
	}

	public final void spawn(int startCol, Block[] source) {
		column = startCol;
		row = -2;
		moveCooldown = 2;
		if (this == LuminesCanvas.playerPiece) {
			LuminesCanvas.resetKeyRepeat();
		}
		if (source != null) {
			for (int i = 0; i < 4; i++) {
				blocks[i].copyFrom(source[i]);
			}
		}
		lastBlockEmpty = blocks[3].type == 10;
		// Presetting the timer makes the first fall come dropSpeedMs after spawning: an interval
		// of 1000 with speed 200 starts the timer at 800.
		dropTimer = dropIntervalMs - dropSpeedMs;
		pendingEffect = -1;
		// Java division truncates, so stage 8 gives 25 + 2 = 27 and stage 0 gives 24.
		if (LuminesCanvas.gameMode == 0 && LuminesCanvas.currentTheme == 0 
			&& LuminesCanvas.currentStage < 9) {
			LuminesCanvas.hintAnim = 25 + (LuminesCanvas.currentStage - 3) / 2;
		} else {
			LuminesCanvas.hintAnim = 0;
		}
		stuck = false;
	}

	public final void lock() {
		for (int i = 0; i < 4; i++) {
			probeY = blocks[i].getRow() + row;
			// Blocks still above the board are dropped rather than placed.
			if (probeY >= 0) {
				LuminesCanvas.placeTile(
					blocks[i].getColumn() + column, 
					probeY, 
					blocks[i]
				);
			}
		}
		LuminesCanvas.spawnNextPiece(this);
	}

	public final void draw(SpriteSheet spriteSheet, int drawOffsetX, int drawOffsetY, int blinkState) {
		// Flag 0x8000 on the first block draws the whole piece as sprite 288 of sprites[35] in a
		// 40-pixel square.
		if((blocks[0].flags & 0x8000 /*32768*/) == 0) {
			// While the piece waits at row -2, blinkState 1 frames it in red shades and any other
			// positive value in blue shades.
			if (row == -2 && blinkState > 0) {
				if (blinkState == 1) {
					graphics.setColor(0xff0000);
				} else {
					graphics.setColor(0x0078ff);
				}
				for (int i = 0; i < 4; i++) {
					if (blocks[i].type != 10) {
						graphics.drawRect(
							drawOffsetX + blocks[i].pixelX - 2, 
							drawOffsetY + blocks[i].pixelY - 2, 
							23, 
							23
						);
					}
				}
				if (blinkState == 1) {
					graphics.setColor(0x640000);
				} else {
					graphics.setColor(100);
				}
				for (int j = 0; j < 4; j++) {
					if (blocks[j].type != 10) {
						graphics.fillRect(
							drawOffsetX + blocks[j].pixelX - 1, 
							drawOffsetY + blocks[j].pixelY - 1, 
							22, 
							22
						);
					}
				}
			}
			for (int k = 0; k < 4; k++) {
				blocks[k].draw(spriteSheet, drawOffsetX, drawOffsetY);
			}
		} else {
			if (row == -2 && blinkState > 0) {
				if (blinkState == 1) {
					graphics.setColor(0xff0000);
				} else {
					graphics.setColor(0x0078ff);
				}
				graphics.drawRect(drawOffsetX - 1, drawOffsetY - 1, 42, 42);
				if (blinkState == 1) {
					graphics.setColor(0x640000);
				} else {
					graphics.setColor(100);
				}
				graphics.fillRect(drawOffsetX, drawOffsetY, 40, 40);
			}
			LuminesCanvas.sprites[35].drawSprite(288, drawOffsetX, drawOffsetY);
		}
	}

	public final void drawAt(SpriteSheet spriteSheet, int blinkState) {
		// Column 3 and row 2 draw at (76,178).
		draw(spriteSheet, 16 + column * 20, 138 + row * 20, blinkState);
	}

	public final void drawEffect(SpriteSheet spriteSheet) {
		// Draws frame 0 of the pending effect animation once and then clears it; the value 0 never
		// draws.
		if (showEffect && pendingEffect > 0 && spriteSheet != null) {
			spriteSheet.playNext(
				pendingEffect, 
				0, 
				16 + column * 20, 
				138 + row * 20, 
				false
			);
			pendingEffect = -1;
		}
	}

	public final void computeColumnRange() {
		// The result goes to minCol and maxCol, and probeX is overwritten.
		maxCol = blocks[0].getColumn();
		minCol = blocks[0].getColumn();
		
		int k;

		for (k = 1; k < 4; k++) {
			probeX = blocks[k].getColumn();
			if (minCol > probeX) {
				minCol = probeX;
			}
			if (maxCol < probeX) {
				maxCol = probeX;
			}
		}
	}



}
