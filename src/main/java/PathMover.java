/*
 * Base for actors that move in pixels along one of sixteen direction codes and follow tile paths.
 * tryStep() asks canAdvance() whether three probe points just ahead of the shape's next bounds
 * land on free collision cells, then moves by speed along direction. PathFinder reads startX,
 * startY, goalX and goalY, fills path and calls onPathReady(); advanceWaypoint() turns each path
 * entry into direction codes in moveSteps. collidesWith() compares two movers by tile and by
 * bounding box.
 */
import game.action.ActionPlayer;
import game.util.GameUtil;

public abstract class PathMover extends Actor
{
	public int state;
	public int reserved;
	/**
	 * Codes: 0 up, 1 down, 2 left, 3 right, 4-7 half-speed diagonals (up-left, up-right,
	 * down-left, down-right), 8-15 diagonals built from thirds of speed.
	 */
	public int direction;
	public int speed;
	/**
	 * Packed (row << 16) + col, start first.
	 */
	protected int[] path;
	protected int[] moveSteps;
	protected int stepProgress;
	public int startX;
	public int startY;
	public int goalX;
	public int goalY;
	public int pathIndex;
	/**
	 * Codes written per axis by advanceWaypoint.
	 */
	public int framesPerTile;
	protected ActionPlayer shape;
	
	public PathMover()
	{
		this.state = 0;
		this.direction = 0;
		this.speed = 2;
		this.stepProgress = 0;
		this.framesPerTile = 4;
	}
	
	/**
	 * Passes unchecked when checkCollision is false or there is no shape.
	 */
	protected final boolean canAdvance(final boolean checkCollision) {
		if (!checkCollision) {
			return true;
		}
		if (this.shape != null) {
			// bounds packed as four 16-bit parts: x, y, width, height
			final long bounds = this.shape.getNextBounds();
			// The short casts keep negative offsets negative, for boxes starting left of or above
			// the position.
			final short boxX = (short)((bounds & 0xFFFF000000000000L) >> 48);
			final short boxY = (short)((bounds & 0xFFFF00000000L) >> 32);
			final short boxW = (short)((bounds & 0xFFFF0000L) >> 16);
			final short boxH = (short)((bounds & 0xFFFFL) >> 0);
			// Pixel sums are divided by 4 into grid cells; + binds tighter than >>, so the whole
			// sum is shifted.
			final int[][] probes = new int[3][2];
			switch (this.direction) {
			case 0: {
				// Example, direction 0 with x = 100, y = 80, box (-6, -10, 12, 10), speed 2: row
				// (80 - 10 - 2) >> 2 = 17, columns 94 >> 2 = 23, 100 >> 2 = 25, 106 >> 2 = 26.
				probes[0][0] = this.x + boxX >> 2;
				probes[0][1] = this.y + boxY - this.speed >> 2;
				probes[1][0] = this.x + (boxX + (boxW >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = this.x + (boxX + boxW) >> 2;
				probes[2][1] = probes[0][1];
				break;
			}
			case 1: {
				probes[0][0] = this.x + boxX >> 2;
				probes[0][1] = this.y + (boxY + boxH) + this.speed >> 2;
				probes[1][0] = this.x + (boxX + (boxW >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = this.x + (boxX + boxW) >> 2;
				probes[2][1] = probes[0][1];
				break;
			}
			case 2: {
				probes[0][0] = this.x + boxX - this.speed >> 2;
				probes[0][1] = this.y + boxY >> 2;
				probes[1][0] = probes[0][0];
				probes[1][1] = this.y + (boxY + (boxH >> 1)) >> 2;
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY + boxH) >> 2;
				break;
			}
			case 3: {
				probes[0][0] = this.x + (boxX + boxW) + this.speed >> 2;
				probes[0][1] = this.y + boxY >> 2;
				probes[1][0] = probes[0][0];
				probes[1][1] = this.y + (boxY + (boxH >> 1)) >> 2;
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY + boxH) >> 2;
				break;
			}
			case 4: {
				// Half-speed diagonals probe the leading corner and the midpoints of the two edges
				// meeting there, shifted by speed >> 1.
				probes[0][0] = this.x + boxX - (this.speed >> 1) >> 2;
				probes[0][1] = this.y + boxY - (this.speed >> 1) >> 2;
				probes[1][0] = this.x + (boxX - (this.speed >> 1) + (boxW >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY - (this.speed >> 1) + (boxH >> 1)) >> 2;
				break;
			}
			case 5: {
				probes[0][0] = this.x + (boxX + boxW) + (this.speed >> 1) >> 2;
				probes[0][1] = this.y + boxY - (this.speed >> 1) >> 2;
				probes[1][0] = this.x + (boxX + (boxW >> 1) + (this.speed >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY - (this.speed >> 1) + (boxH >> 1)) >> 2;
				break;
			}
			case 6: {
				probes[0][0] = this.x + boxX - (this.speed >> 1) >> 2;
				probes[0][1] = this.y + (boxY + boxH) + (this.speed >> 1) >> 2;
				probes[1][0] = this.x + (boxX - (this.speed >> 1) + (boxW >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY + (this.speed >> 1) + (boxH >> 1)) >> 2;
				break;
			}
			case 7: {
				probes[0][0] = this.x + (boxX + boxW) + (this.speed >> 1) >> 2;
				probes[0][1] = this.y + (boxY + boxH) + (this.speed >> 1) >> 2;
				probes[1][0] = this.x + (boxX + (boxW >> 1) + (this.speed >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY + (this.speed >> 1) + (boxH >> 1)) >> 2;
				break;
			}
			case 8: {
				// Directions 8-15 shift the probes by the same truncated thirds of speed that
				// tryStep moves by.
				probes[0][0] = this.x + boxX - this.speed * 2 / 3 >> 2;
				probes[0][1] = this.y + boxY - this.speed / 3 >> 2;
				probes[1][0] = this.x + (boxX - this.speed * 2 / 3 + (boxW >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY - this.speed / 3 + (boxH >> 1)) >> 2;
				break;
			}
			case 9: {
				probes[0][0] = this.x + boxX - this.speed / 3 >> 2;
				probes[0][1] = this.y + boxY - this.speed * 2 / 3 >> 2;
				probes[1][0] = this.x + (boxX - this.speed / 3 + (boxW >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY - this.speed * 2 / 3 + (boxH >> 1)) >> 2;
				break;
			}
			case 10: {
				probes[0][0] = this.x + (boxX + boxW) + this.speed / 3 >> 2;
				probes[0][1] = this.y + boxY - this.speed * 2 / 3 >> 2;
				probes[1][0] = this.x + (boxX + (boxW >> 1) + this.speed / 3) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY - this.speed * 2 / 3 + (boxH >> 1)) >> 2;
				break;
			}
			case 11: {
				probes[0][0] = this.x + (boxX + boxW) + this.speed * 2 / 3 >> 2;
				probes[0][1] = this.y + boxY - this.speed / 3 >> 2;
				probes[1][0] = this.x + (boxX + (boxW >> 1) + this.speed * 2 / 3) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY - this.speed / 3 + (boxH >> 1)) >> 2;
				break;
			}
			case 12: {
				probes[0][0] = this.x + boxX - this.speed * 2 / 3 >> 2;
				probes[0][1] = this.y + (boxY + boxH) + this.speed / 3 >> 2;
				probes[1][0] = this.x + (boxX - this.speed * 2 / 3 + (boxW >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY + this.speed / 3 + (boxH >> 1)) >> 2;
				break;
			}
			case 13: {
				probes[0][0] = this.x + boxX - this.speed / 3 >> 2;
				probes[0][1] = this.y + (boxY + boxH) + this.speed * 2 / 3 >> 2;
				probes[1][0] = this.x + (boxX - this.speed / 3 + (boxW >> 1)) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY + this.speed * 2 / 3 + (boxH >> 1)) >> 2;
				break;
			}
			case 14: {
				probes[0][0] = this.x + (boxX + boxW) + this.speed / 3 >> 2;
				probes[0][1] = this.y + (boxY + boxH) + this.speed * 2 / 3 >> 2;
				probes[1][0] = this.x + (boxX + (boxW >> 1) + this.speed / 3) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY + this.speed * 2 / 3 + (boxH >> 1)) >> 2;
				break;
			}
			case 15: {
				probes[0][0] = this.x + (boxX + boxW) + this.speed * 2 / 3 >> 2;
				probes[0][1] = this.y + (boxY + boxH) + this.speed / 3 >> 2;
				probes[1][0] = this.x + (boxX + (boxW >> 1) + this.speed * 2 / 3) >> 2;
				probes[1][1] = probes[0][1];
				probes[2][0] = probes[0][0];
				probes[2][1] = this.y + (boxY + this.speed / 3 + (boxH >> 1)) >> 2;
				break;
			}
			// Unknown codes leave all three probes at grid cell [0][0].
			default:
				break;
			}
			for (int i = 0; i < 3; ++i) {
				byte cell;
				try {
					cell = MainCanvas.mapView.collisionGrid[probes[i][1]][probes[i][0]];
				}
				catch (RuntimeException ex) {
					// outside the map counts as blocked
					cell = 1;
				}
				if (cell > 0) {
					return false;
				}
			}
		}
		return true;
	}
	
	protected final boolean collidesWith(final PathMover pathMover) {
		// Sharing a tile counts as a hit even without box overlap; past this, this.shape must be
		// non-null, while a null shape on the other mover returns false.
		if (this.tileX() == pathMover.tileX() && this.tileY() == pathMover.tileY()) {
			return true;
		}
		long bounds = this.shape.getNextBounds();
		// The x offset keeps its sign without a short cast because >> on a long copies the top
		// bit; y is masked low first, so it needs the cast; width and height read as 0..65535.
		final int boxX = (int)((bounds & 0xFFFF000000000000L) >> 48) + this.x;
		final int boxY = (short)((bounds & 0xFFFF00000000L) >> 32) + this.y;
		final int boxW = (int)((bounds & 0xFFFF0000L) >> 16);
		final int boxH = (int)((bounds & 0xFFFFL) >> 0);
		return pathMover.shape != null && GameUtil.intersects(boxX, boxY, boxW, boxH, (int)(((bounds = pathMover.shape.getNextBounds()) & 0xFFFF000000000000L) >> 48) + pathMover.x, (short)((bounds & 0xFFFF00000000L) >> 32) + pathMover.y, (int)((bounds & 0xFFFF0000L) >> 16), (int)((bounds & 0xFFFFL) >> 0));
	}
	
	protected final boolean tryStep(final boolean checkCollision) {
		// Returns whether it moved; an unknown direction code returns true without moving.
		if (this.canAdvance(checkCollision)) {
			switch (this.direction) {
			case 0: {
				this.y -= this.speed;
				break;
			}
			case 1: {
				this.y += this.speed;
				break;
			}
			case 2: {
				this.x -= this.speed;
				break;
			}
			case 3: {
				this.x += this.speed;
				break;
			}
			case 4: {
				// Each axis moves speed >> 1: speed 2 gives 1 px both ways, and an odd speed drops
				// its remainder.
				this.x -= this.speed >> 1;
				this.y -= this.speed >> 1;
				break;
			}
			case 5: {
				this.x += this.speed >> 1;
				this.y -= this.speed >> 1;
				break;
			}
			case 6: {
				this.x -= this.speed >> 1;
				this.y += this.speed >> 1;
				break;
			}
			case 7: {
				this.x += this.speed >> 1;
				this.y += this.speed >> 1;
				break;
			}
			case 8: {
				// Division truncates: speed 3 moves 2 px left and 1 up, speed 2 moves 1 left and 0
				// up.
				this.x -= this.speed * 2 / 3;
				this.y -= this.speed / 3;
				break;
			}
			case 9: {
				this.x -= this.speed / 3;
				this.y -= this.speed * 2 / 3;
				break;
			}
			case 10: {
				this.x += this.speed / 3;
				this.y -= this.speed * 2 / 3;
				break;
			}
			case 11: {
				this.x += this.speed * 2 / 3;
				this.y -= this.speed / 3;
				break;
			}
			case 12: {
				this.x -= this.speed * 2 / 3;
				this.y += this.speed / 3;
				break;
			}
			case 13: {
				this.x -= this.speed / 3;
				this.y += this.speed * 2 / 3;
				break;
			}
			case 14: {
				this.x += this.speed / 3;
				this.y += this.speed * 2 / 3;
				break;
			}
			case 15: {
				this.x += this.speed * 2 / 3;
				this.y += this.speed / 3;
				break;
			}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Called on the PathFinder thread once path is set; empty by default.
	 */
	public void onPathReady() {
	}
	
	public final void advanceWaypoint() {
		// Row in the high 16 bits, column in the low 16, as PathFinder packs them.
		final int row = this.path[this.pathIndex] >>> 16;
		final int col = this.path[this.pathIndex] & 0xFFFF;
		final int tileX = this.tileX();
		final int tileY = this.tileY();
		// Example from tile (5, 7) to (6, 6) with framesPerTile 4: stepCount 8, moveSteps [3, 3,
		// 3, 3, 0, 0, 0, 0].
		final int stepCount = (Math.abs(tileX - col) + Math.abs(tileY - row)) * this.framesPerTile;
		this.moveSteps = new int[stepCount];
		int[] moveSteps = this.moveSteps;
		int count = 0;
		// Horizontal codes are written before vertical ones.
		if (tileX != col) {
			for (int i = 0; i < this.framesPerTile; ++i) {
				if (tileX > col) {
					moveSteps[count++] = 2;
				}
				else {
					moveSteps[count++] = 3;
				}
			}
		}
		if (tileY != row) {
			for (int j = 0; j < this.framesPerTile; ++j) {
				if (tileY > row) {
					moveSteps[count++] = 0;
				}
				else {
					moveSteps[count++] = 1;
				}
			}
		}
		this.stepProgress = 0;
		// Stops at the last entry, so later calls keep aiming at the final waypoint; path must be
		// set first.
		if (this.pathIndex < this.path.length - 1) {
			++this.pathIndex;
		}
	}
}
