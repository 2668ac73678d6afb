import game.action.ActionPlayer;
import game.util.GameUtil;

public abstract class PathMover extends Actor
{
	public int state;
	public int reserved;
	public int direction;
	public int speed;
	protected int[] path;
	protected int[] moveSteps;
	protected int stepProgress;
	public int startX;
	public int startY;
	public int goalX;
	public int goalY;
	public int pathIndex;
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
	
	protected final boolean canAdvance(final boolean b) {
		if (!b) {
			return true;
		}
		boolean b2 = true;
		if (this.shape != null) {
			// bounds packed as four 16-bit parts: x, y, width, height
			final long nextDuration = this.shape.getNextDuration();
			final short n = (short)(int)((nextDuration & 0xFFFF000000000000L) >> 48);
			final short n2 = (short)(int)((nextDuration & 0xFFFF00000000L) >> 32);
			final short n3 = (short)(int)((nextDuration & 0xFFFF0000L) >> 16);
			final short n4 = (short)(int)((nextDuration & 0xFFFFL) >> 0);
			final int[][] array = new int[3][2];
			switch (this.direction) {
			case 0: {
				array[0][0] = this.x + n >> 2;
				array[0][1] = this.y + n2 - this.speed >> 2;
				array[1][0] = this.x + (n + (n3 >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = this.x + (n + n3) >> 2;
				array[2][1] = array[0][1];
				break;
			}
			case 1: {
				array[0][0] = this.x + n >> 2;
				array[0][1] = this.y + (n2 + n4) + this.speed >> 2;
				array[1][0] = this.x + (n + (n3 >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = this.x + (n + n3) >> 2;
				array[2][1] = array[0][1];
				break;
			}
			case 2: {
				array[0][0] = this.x + n - this.speed >> 2;
				array[0][1] = this.y + n2 >> 2;
				array[1][0] = array[0][0];
				array[1][1] = this.y + (n2 + (n4 >> 1)) >> 2;
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 + n4) >> 2;
				break;
			}
			case 3: {
				array[0][0] = this.x + (n + n3) + this.speed >> 2;
				array[0][1] = this.y + n2 >> 2;
				array[1][0] = array[0][0];
				array[1][1] = this.y + (n2 + (n4 >> 1)) >> 2;
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 + n4) >> 2;
				break;
			}
			case 4: {
				array[0][0] = this.x + n - (this.speed >> 1) >> 2;
				array[0][1] = this.y + n2 - (this.speed >> 1) >> 2;
				array[1][0] = this.x + (n - (this.speed >> 1) + (n3 >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 - (this.speed >> 1) + (n4 >> 1)) >> 2;
				break;
			}
			case 5: {
				array[0][0] = this.x + (n + n3) + (this.speed >> 1) >> 2;
				array[0][1] = this.y + n2 - (this.speed >> 1) >> 2;
				array[1][0] = this.x + (n + (n3 >> 1) + (this.speed >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 - (this.speed >> 1) + (n4 >> 1)) >> 2;
				break;
			}
			case 6: {
				array[0][0] = this.x + n - (this.speed >> 1) >> 2;
				array[0][1] = this.y + (n2 + n4) + (this.speed >> 1) >> 2;
				array[1][0] = this.x + (n - (this.speed >> 1) + (n3 >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 + (this.speed >> 1) + (n4 >> 1)) >> 2;
				break;
			}
			case 7: {
				array[0][0] = this.x + (n + n3) + (this.speed >> 1) >> 2;
				array[0][1] = this.y + (n2 + n4) + (this.speed >> 1) >> 2;
				array[1][0] = this.x + (n + (n3 >> 1) + (this.speed >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 + (this.speed >> 1) + (n4 >> 1)) >> 2;
				break;
			}
			case 8: {
				array[0][0] = this.x + n - this.speed * 2 / 3 >> 2;
				array[0][1] = this.y + n2 - this.speed / 3 >> 2;
				array[1][0] = this.x + (n - this.speed * 2 / 3 + (n3 >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 - this.speed / 3 + (n4 >> 1)) >> 2;
				break;
			}
			case 9: {
				array[0][0] = this.x + n - this.speed / 3 >> 2;
				array[0][1] = this.y + n2 - this.speed * 2 / 3 >> 2;
				array[1][0] = this.x + (n - this.speed / 3 + (n3 >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 - this.speed * 2 / 3 + (n4 >> 1)) >> 2;
				break;
			}
			case 10: {
				array[0][0] = this.x + (n + n3) + this.speed / 3 >> 2;
				array[0][1] = this.y + n2 - this.speed * 2 / 3 >> 2;
				array[1][0] = this.x + (n + (n3 >> 1) + this.speed / 3) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 - this.speed * 2 / 3 + (n4 >> 1)) >> 2;
				break;
			}
			case 11: {
				array[0][0] = this.x + (n + n3) + this.speed * 2 / 3 >> 2;
				array[0][1] = this.y + n2 - this.speed / 3 >> 2;
				array[1][0] = this.x + (n + (n3 >> 1) + this.speed * 2 / 3) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 - this.speed / 3 + (n4 >> 1)) >> 2;
				break;
			}
			case 12: {
				array[0][0] = this.x + n - this.speed * 2 / 3 >> 2;
				array[0][1] = this.y + (n2 + n4) + this.speed / 3 >> 2;
				array[1][0] = this.x + (n - this.speed * 2 / 3 + (n3 >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 + this.speed / 3 + (n4 >> 1)) >> 2;
				break;
			}
			case 13: {
				array[0][0] = this.x + n - this.speed / 3 >> 2;
				array[0][1] = this.y + (n2 + n4) + this.speed * 2 / 3 >> 2;
				array[1][0] = this.x + (n - this.speed / 3 + (n3 >> 1)) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 + this.speed * 2 / 3 + (n4 >> 1)) >> 2;
				break;
			}
			case 14: {
				array[0][0] = this.x + (n + n3) + this.speed / 3 >> 2;
				array[0][1] = this.y + (n2 + n4) + this.speed * 2 / 3 >> 2;
				array[1][0] = this.x + (n + (n3 >> 1) + this.speed / 3) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 + this.speed * 2 / 3 + (n4 >> 1)) >> 2;
				break;
			}
			case 15: {
				array[0][0] = this.x + (n + n3) + this.speed * 2 / 3 >> 2;
				array[0][1] = this.y + (n2 + n4) + this.speed / 3 >> 2;
				array[1][0] = this.x + (n + (n3 >> 1) + this.speed * 2 / 3) >> 2;
				array[1][1] = array[0][1];
				array[2][0] = array[0][0];
				array[2][1] = this.y + (n2 + this.speed / 3 + (n4 >> 1)) >> 2;
				break;
			}
			default:
				break;
			}
			for (int i = 0; i < 3; ++i) {
				byte b3;
				try {
					b3 = MainCanvas.mapView.collisionGrid[array[i][1]][array[i][0]];
				}
				catch (RuntimeException ex) {
					// outside the map counts as blocked
					b3 = 1;
				}
				if (b3 > 0) {
					return false;
				}
			}
		}
		return b2;
	}
	
	protected final boolean collidesWith(final PathMover pathMover) {
		if (this.tileX() == pathMover.tileX() && this.tileY() == pathMover.tileY()) {
			return true;
		}
		long nextDuration = this.shape.getNextDuration();
		final int n = (int)((nextDuration & 0xFFFF000000000000L) >> 48) + this.x;
		final int n2 = (short)((nextDuration & 0xFFFF00000000L) >> 32) + this.y;
		final int n3 = (int)((nextDuration & 0xFFFF0000L) >> 16);
		final int n4 = (int)((nextDuration & 0xFFFFL) >> 0);
		return pathMover.shape != null && GameUtil.intersects(n, n2, n3, n4, (int)(((nextDuration = pathMover.shape.getNextDuration()) & 0xFFFF000000000000L) >> 48) + pathMover.x, (short)((nextDuration & 0xFFFF00000000L) >> 32) + pathMover.y, (int)((nextDuration & 0xFFFF0000L) >> 16), (int)((nextDuration & 0xFFFFL) >> 0));
	}
	
	protected final boolean tryStep(final boolean b) {
		if (this.canAdvance(b)) {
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
	
	public void onPathReady() {
	}
	
	public final void advanceWaypoint() {
		final int n = this.path[this.pathIndex] >>> 16;
		final int n2 = this.path[this.pathIndex] & 0xFFFF;
		final int tileX = this.tileX();
		final int tileY = this.tileY();
		final int n3 = (Math.abs(tileX - n2) + Math.abs(tileY - n)) * this.framesPerTile;
		this.moveSteps = null;
		this.moveSteps = new int[n3];
		int[] moveSteps = this.moveSteps;
		int n4 = 0;
		if (tileX != n2) {
			for (int i = 0; i < this.framesPerTile; ++i) {
				if (tileX > n2) {
					moveSteps[n4++] = 2;
				}
				else {
					moveSteps[n4++] = 3;
				}
			}
		}
		if (tileY != n) {
			for (int j = 0; j < this.framesPerTile; ++j) {
				if (tileY > n) {
					moveSteps[n4++] = 0;
				}
				else {
					moveSteps[n4++] = 1;
				}
			}
		}
		this.stepProgress = 0;
		if (this.pathIndex < this.path.length - 1) {
			++this.pathIndex;
		}
	}
}
