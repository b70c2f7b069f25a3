/*
 * Base game object that moves in fixed-point units, where 1024 units make one pixel. Each update
 * advances the animation, counts down lifeTime and integrates speed and acceleration. If
 * collideMask is set, it then resolves landing on other entities, wall tiles, slopes and floor or
 * ceiling tiles from the shared level, and copies the position into the animation. Speeds are
 * units per second, accelerations are units per second squared, and deltaTime is in milliseconds.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Shared level from which every sprite reads tiles and entities; it must be set before any
	 * update.
	 */
	public static Camera level;
	public boolean landed = true;
	public int x;
	public int y;
	public int prevX;
	public int prevY;
	public int speedX;
	public int speedY;
	public int gravity = 0;
	public int accelX;
	public int accelY;
	public int maxSpeedX;
	/**
	 * 256 pixels per second in fixed point.
	 */
	public int maxSpeedY = 256 << 10;
	public byte collideMask;
	public int stepDivisor = 0;
	public boolean riding;
	public AnimatedSprite animation;
	public boolean stopOnEnd;
	public int lifeTime;
	public int timer;
	public byte type = 7;
	/**
	 * Pairwise table over type values 0 to 7; every entry not set below stays false.
	 */
	public static final boolean[][] collisionTable;

	static {
		boolean[][] rows = new boolean[8][];
		boolean[] row0 = new boolean[8];
		row0[2] = true;
		row0[3] = true;
		row0[4] = true;
		row0[5] = true;
		rows[0] = row0;
		boolean[] row1 = new boolean[8];
		row1[3] = true;
		row1[5] = true;
		row1[6] = true;
		rows[1] = row1;
		boolean[] row2 = new boolean[8];
		row2[0] = true;
		rows[2] = row2;
		boolean[] row3 = new boolean[8];
		row3[0] = true;
		row3[1] = true;
		row3[5] = true;
		rows[3] = row3;
		boolean[] row4 = new boolean[8];
		row4[0] = true;
		row4[5] = true;
		rows[4] = row4;
		boolean[] row5 = new boolean[8];
		row5[0] = true;
		row5[3] = true;
		row5[6] = true;
		rows[5] = row5;
		boolean[] row6 = new boolean[8];
		row6[1] = true;
		rows[6] = row6;
		rows[7] = new boolean[8];
		collisionTable = rows;
	}

	/**
	 * The template is copied so each sprite keeps its own frame state. With a null template,
	 * animation stays null, so getWidth, getHeight, anchored positioning and collision need a
	 * template.
	 */
	public Sprite(AnimatedSprite template, byte type) {
		if (template != null) {
			this.animation = new AnimatedSprite(template);
		}
		this.type = type;
	}

	public final int getWidth() {
		return this.animation.getWidth();
	}

	public final int getHeight() {
		return this.animation.getHeight();
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		if (this.animation != null) {
			// Converts fixed point to pixels; for example, x 5120 puts the animation at pixel 5.
			this.animation.posX = this.x >> 10;
			this.animation.posY = this.y >> 10;
		}
	}

	/**
	 * Takes pixel coordinates and an anchor, and shifts the point by the frame bounds. For
	 * example, HCENTER with bounds[0] 2 and width 10 turns x 100 into 100 - 7 = 93.
	 */
	public final void setPosition(int x, int y, int alignment) {
		if ((alignment & Graphics.HCENTER) != 0) {
			x -= this.animation.bounds[0] + (this.animation.getWidth() >> 1);
		} else if ((alignment & Graphics.RIGHT) != 0) {
			x -= this.animation.bounds[0] + this.animation.getWidth();
		} else if ((alignment & Graphics.LEFT) != 0) {
			x -= this.animation.bounds[0];
		}
		if ((alignment & Graphics.VCENTER) != 0) {
			y -= this.animation.bounds[1] + (this.animation.getHeight() >> 1);
		} else if ((alignment & Graphics.BOTTOM) != 0) {
			y -= this.animation.bounds[1] + this.animation.getHeight();
		} else if ((alignment & Graphics.TOP) != 0) {
			y -= this.animation.bounds[1];
		}
		if (this.animation != null) {
			this.animation.posX = x;
			this.animation.posY = y;
		}
		this.x = x << 10;
		this.y = y << 10;
	}

	// hook run at the end of every update
	public void onUpdate(int deltaTime) {
	}

	public final void update(int deltaTime) {
		// While the level pauses actors, types 3 and 4 freeze completely, including their
		// animation and lifetime.
		if (level.pauseActors && (this.type == 3 || this.type == 4)) {
			return;
		}
		if (this.animation != null) {
			this.animation.advance(deltaTime);
			// Returns right after removal so a removed sprite is not moved or collided this frame.
			if ((this.stopOnEnd) && (this.animation.finished)) {
				remove(true);
				return;
			}
		}
		if (this.lifeTime > 0) {
			this.lifeTime -= deltaTime;
			if (this.lifeTime <= 0) {
				remove(true);
				return;
			}
		}
		if (this.gravity != 0) {
			this.accelY = this.gravity;
		}
		// Flips the acceleration so speed heads toward maxSpeed from either side; maxSpeed
		// therefore acts as a target speed and not only as a cap.
		if (this.speedX > this.maxSpeedX) {
			if (this.accelX > 0) {
				this.accelX = (-this.accelX);
			}
		} else if ((this.speedX < this.maxSpeedX) && (this.accelX < 0)) {
			this.accelX = (-this.accelX);
		}
		if (this.speedY > this.maxSpeedY) {
			if (this.accelY > 0) {
				this.accelY = (-this.accelY);
			}
		} else if ((this.speedY < this.maxSpeedY) && (this.accelY < 0)) {
			this.accelY = (-this.accelY);
		}
		int stepX;
		if ((this.accelX != 0) && (this.speedX != this.maxSpeedX)) {
			// Uses the average speed over the step. For example, with speedX 0, accelX 2000 and
			// 100 ms, the step is (0 + 100) * 100 / 1000 = 10 units.
			stepX = (this.speedX + this.accelX * deltaTime / 2000) * deltaTime / 1000;
		} else {
			stepX = this.speedX * deltaTime / 1000;
		}
		int slopeStep;
		// while standing on a slope, moving against it pulls the sprite down onto the surface
		if ((this.stepDivisor != 0) && ((slopeStep = stepX / this.stepDivisor) < 0)) {
			// stepDivisor holds the slope value saved when the sprite landed on a slope last
			// frame; the extra 1024 adds one more pixel downward.
			this.y += slopeStep - 1024;
		}
		// The previous position is taken after the slope pull but before the move, so the
		// collision checks compare against the pulled position.
		this.prevY = this.y;
		this.prevX = this.x;
		this.x += stepX;
		if ((this.accelY != 0) && (this.speedY != this.maxSpeedY)) {
			this.y += (this.speedY + this.accelY * deltaTime / 2000) * deltaTime / 1000;
		} else {
			this.y += this.speedY * deltaTime / 1000;
		}
		// Cleared each frame so that only the collision steps below can set them again; a sprite
		// with no support reports airborne.
		this.landed = false;
		this.riding = false;
		if (this.collideMask != 0) { // 碰撞标识
			// bit 0: blocked by walls, bit 1: rides any entity and lands on platform tiles,
			// bit 2 (or bit 1): checks the ground
			boolean blockWalls = (this.collideMask & 0x1) != 0;
			boolean anyCarrier = (this.collideMask & 0x2) != 0;
			boolean checkGround = ((this.collideMask & 0x4) != 0) || (anyCarrier);

			// Syncs the animation to the tentative position so that collidesWith tests the moved
			// frame.
			setPosition(this.x, this.y);
			if (checkGround) {
				// Landing on an entity counts only if the sprite's bottom last frame was at or
				// above the entity's top last frame, so contact from below or the side does not
				// snap the sprite on top.
				int prevBottomEdge = this.prevY
						+ (this.animation.getFrameY() + this.animation.getFrameHeight() << 10);
				// The list is scanned from the end and the first match wins. Without bit 1, only
				// entities in mode 2 carry the sprite.
				for (int i = level.entities.size() - 1; i >= 0; i--) {
					GameEntity entity = (GameEntity) level.entities.elementAt(i);
					if ((!anyCarrier && entity.mode != 2) || entity == this
							|| prevBottomEdge > entity.prevY + (entity.animation.getFrameY() << 10)
							|| !this.animation.collidesWith(entity.animation)) {
						continue;
					}
					this.y = entity.y + (entity.animation.getFrameY()
							- (this.animation.getFrameY() + this.animation.getFrameHeight()) << 10);
					this.speedY = 0;
					// Moves the sprite along with its carrier by the carrier's own step this
					// frame.
					this.x += entity.x - entity.prevX;
					this.landed = true;
					this.riding = true;
					entity.onPlayerContact(this);
					break;
				}
			}

			int bottomOffset = this.animation.getFrameY() + this.animation.getFrameHeight();
			// The -1 keeps a bottom edge that lies exactly on a tile boundary in the row above.
			// For example, with 16-pixel tiles a bottom at pixel 32 gives 31, which is row 1, not
			// row 2.
			int prevBottom = (this.prevY - 1 >> 10) + bottomOffset;
			int prevBottomRow = prevBottom / level.tileHeight;
			int bottom = (this.y - 1 >> 10) + bottomOffset;
			int bottomRow = bottom / level.tileHeight;
			int prevTopRow = ((this.prevY >> 10) + this.animation.getFrameY()) / level.tileHeight;
			int topRow = ((this.y >> 10) + this.animation.getFrameY()) / level.tileHeight;
			int frameX = this.animation.getFrameX();
			int frameWidth = this.animation.getFrameWidth();
			int left = (this.x >> 10) + frameX;
			int right = left + frameWidth;
			int leftCol = left / level.tileWidth;
			// Integer division rounds toward zero, so a left edge off the map's left side needs
			// one less unless it lies on a tile edge: -3/16 is 0, corrected to -1; -16/16 stays -1.
			if (left < 0 && left % level.tileWidth != 0) {
				leftCol--;
			}
			int rightCol = right / level.tileWidth;
			if (blockWalls) {
				// Only the side the sprite moved toward is tested, over the rows it covered last
				// frame. A tile without flag 0 stops the sprite against it and zeroes speedX and
				// maxSpeedX.
				if (this.x > this.prevX) {
					for (int row = prevTopRow; row <= prevBottomRow; row++) {
						if (!level.hasTileFlag(level.getTile(rightCol, row), (byte) 0)) {
							right = rightCol * level.tileWidth - 1;
							rightCol--;
							// Puts the frame's right edge on the last pixel before the blocking
							// column; the -1 unit makes x >> 10 land one pixel lower.
							this.x = ((right - frameWidth - frameX + 1 << 10) - 1);
							this.speedX = (this.maxSpeedX = 0);
							break;
						}
					}
				} else if (this.x < this.prevX) {
					for (int row = prevTopRow; row <= prevBottomRow; row++) {
						if (!level.hasTileFlag(level.getTile(leftCol, row), (byte) 0)) {
							left = (leftCol + 1) * level.tileWidth;
							leftCol++;
							this.x = (left - frameX << 10);
							this.speedX = (this.maxSpeedX = 0);
							break;
						}
					}
				}
			}
			// Tile value 2 is used as a slope divisor and value 1 as a column offset to slopeCol.
			// Positive values are tested at the left edge and negative values at the right edge,
			// with last frame's row tried first.
			if (checkGround && bottom < level.mapHeight) {
				int prevLeft = (this.prevX >> 10) + frameX;
				int prevRight = prevLeft + frameWidth;
				int slope = 0;
				int slopeCol = 0;
				int slopeRow = 0;
				int edge = 0;
				int prevEdge = 0;
				int tileBottomLeft = level.getTile(leftCol, bottomRow);
				int tileBottomRight = level.getTile(rightCol, bottomRow);
				int tilePrevLeft = level.getTile(leftCol, prevBottomRow);
				if (level.getTileValue(tilePrevLeft, (byte) 2) > 0) {
					slopeCol = leftCol + level.getTileValue(tilePrevLeft, (byte) 1);
					slopeRow = prevBottomRow;
					slope = level.getTileValue(tilePrevLeft, (byte) 2);
					edge = left;
					prevEdge = prevLeft;
				} else if (level.getTileValue(tileBottomLeft, (byte) 2) > 0) {
					slopeCol = leftCol + level.getTileValue(tileBottomLeft, (byte) 1);
					slopeRow = bottomRow;
					slope = level.getTileValue(tileBottomLeft, (byte) 2);
					edge = left;
					prevEdge = prevLeft;
				} else {
					int tilePrevRight = level.getTile(rightCol, prevBottomRow);
					if (level.getTileValue(tilePrevRight, (byte) 2) < 0) {
						slopeCol = rightCol + level.getTileValue(tilePrevRight, (byte) 1);
						slopeRow = prevBottomRow;
						slope = level.getTileValue(tilePrevRight, (byte) 2);
						edge = right;
						prevEdge = prevRight;
					} else if (level.getTileValue(tileBottomRight, (byte) 2) < 0) {
						slopeCol = rightCol + level.getTileValue(tileBottomRight, (byte) 1);
						slopeRow = bottomRow;
						slope = level.getTileValue(tileBottomRight, (byte) 2);
						edge = right;
						prevEdge = prevRight;
					}
				}
				if (slope != 0) {
					this.stepDivisor = 0;
					// Only a sprite that is falling or level snaps onto a slope, so one moving
					// upward passes through.
					if (this.y >= this.prevY) {
						int slopeX = slopeCol * level.tileWidth;
						int slopeY = slopeRow * level.tileHeight;
						// The surface is pixelY = x / slope + base. For example, with slope 2 and
						// the slope origin at (32, 64), base is 48, and an edge at x 40 gives a
						// surface at 68.
						int base = slopeY - slopeX / slope;
						int prevSurface;
						// When the sprite moves against the slope's direction, last frame's edge
						// is used for the test of whether it was above the surface.
						if ((this.x - this.prevX) / slope < 0) {
							prevSurface = prevEdge / slope + base;
						} else {
							prevSurface = edge / slope + base;
						}
						if ((this.stepDivisor != 0) || (prevBottom <= prevSurface)) {
							int surface = edge / slope + base;
							// Snaps the sprite onto the slope when its bottom reaches the line;
							// stepDivisor keeps the slope for next frame's downward pull.
							if (bottom >= surface) {
								this.y = (surface - bottomOffset << 10);
								this.landed = true;
								this.speedY = 0;
								this.stepDivisor = slope;
							}
						}
					}
				} else {
					// On flat tiles, crossing into a new row downward lands the sprite on that
					// row's top. With bit 1 only tiles with flag 3 hold it; otherwise any tile
					// without flag 0 does.
					if (prevBottomRow < bottomRow) {
						if (anyCarrier) {
							if (level.hasTileFlag(tileBottomLeft, (byte) 3)) {
								this.y = (bottomRow * level.tileHeight - bottomOffset << 10);
								this.speedY = 0;
								this.landed = true;
							} else if (level.hasTileFlag(tileBottomRight, (byte) 3)) {
								this.y = (bottomRow * level.tileHeight - bottomOffset << 10);
								this.speedY = 0;
								this.landed = true;
							}
						} else if (!level.hasTileFlag(tileBottomLeft, (byte) 0)) {
							this.y = (bottomRow * level.tileHeight - bottomOffset << 10);
							this.speedY = 0;
							this.landed = true;
						} else if (!level.hasTileFlag(tileBottomRight, (byte) 0)) {
							this.y = (bottomRow * level.tileHeight - bottomOffset << 10);
							this.speedY = 0;
							this.landed = true;
						}
					} else if (prevTopRow > topRow) {
						if (!level.hasTileFlag(level.getTile(leftCol, topRow), (byte) 0)) {
							this.y = ((topRow + 1) * level.tileHeight - this.animation.getFrameY() << 10);
							this.speedY = 0;
						} else if (!level.hasTileFlag(level.getTile(rightCol, topRow), (byte) 0)) {
							this.y = ((topRow + 1) * level.tileHeight - this.animation.getFrameY() << 10);
							this.speedY = 0;
						}
					}
					this.stepDivisor = 0;
				}
			}
		}
		setPosition(this.x, this.y);
		if (this.gravity != 0 && this.landed) {
			// A landed sprite with gravity gets 92160 units, which is 90 pixels per second, of
			// downward speed each frame, so it keeps pressing into the ground.
			this.speedY += 92160;
		}
		if (this.accelY != 0) {
			// After integration, speed is clamped at maxSpeed in the direction of the
			// acceleration.
			this.speedY += (this.accelY * deltaTime / 1000);
			if (((this.accelY > 0) && (this.speedY >= this.maxSpeedY))
					|| ((this.accelY < 0) && (this.speedY <= this.maxSpeedY))) {
				this.speedY = this.maxSpeedY;
			}
		}
		if (this.accelX != 0) {
			this.speedX += (this.accelX * deltaTime / 1000);
			if (((this.accelX > 0) && (this.speedX >= this.maxSpeedX))
					|| ((this.accelX < 0) && (this.speedX <= this.maxSpeedX))) {
				this.speedX = this.maxSpeedX;
			}
		}
		onUpdate(deltaTime);
	}

	public final void setAction(int sequence, int repeatCount, boolean force) {
		// Restarts the sequence only when forced or when the sequence or repeat count changes, so
		// calling this every frame does not reset playback; -1 means no change.
		if ((this.animation != null) && (sequence != -1)
				&& ((force) || (sequence != this.animation.getSequenceIndex())
						|| (this.animation.repeatCount != repeatCount))) {
			this.animation.setSequence(sequence, repeatCount);
		}
	}

	public void paint(Graphics graphics, int offsetX, int offsetY) {
		if (this.animation != null) {
			this.animation.paint(graphics, offsetX, offsetY, true);
		}
	}

	public void onCollide(Sprite sprite) {
	}

	/**
	 * decoupleAll is not read here; removal goes through level.removeSprite.
	 */
	public void remove(boolean decoupleAll) {
		level.removeSprite(this);
	}
}
