/*
 * Scripted actor that rises up the map carrying four copies of the player's sprite, fires a timed
 * volley, then sends the player to a fixed tile. update() steps a four-state machine in state:
 * rise while holding the player 24 px above, set the player's goal to (10, 45), count shootTimer
 * down from 50 while spawning bullets, then set the goal to (12, 41) and call startTutorial() once
 * the player is there. draw() reads the same state and shootTimer, so the pictures follow the
 * update steps.
 */
import game.action.ActionResource;
import game.util.GameUtil;
import javax.microedition.lcdui.Graphics;

public final class Boss extends PathMover
{
	private ActionResource sprite;
	private int shootTimer;
	/**
	 * Read by fireShot with a random index between 0 and 6.
	 */
	private final int[] shotDirections;
	
	public Boss(final int col, final int row) {
		this.shotDirections = new int[] { 1, 6, 7, 12, 13, 14, 15 };
		// A tile becomes the pixel centre of a 16-pixel tile: col 3 gives 3 * 16 + 8 = 56.
		this.x = (col << 4) + 8;
		this.y = (row << 4) + 8;
		this.sprite = new ActionResource("/eff/ship.bin");
		this.speed = 2;
	}
	
	protected final void draw(final Graphics graphics) {
		final int screenX = this.x - MainCanvas.mapView.scrollX;
		final int screenY = this.y - MainCanvas.mapView.scrollY + MainCanvas.screenOffset;
		switch (this.state) {
		case 0: {
			this.sprite.draw(0, graphics, screenX, screenY);
			// Corner copies 8 px from the centre: index 0 top-left, 1 top-right, 2 bottom-left, 3
			// bottom-right.
			for (int i = 0; i < 4; ++i) {
				final int dx = (i == 0 || i == 2) ? -8 : 8;
				final int dy = (i == 0 || i == 1) ? -8 : 8;
				MainCanvas.player.sprite.draw(0, graphics, screenX + dx, screenY + dy);
			}
			break;
		}
		case 1: {
			this.sprite.draw(1, graphics, screenX, screenY);
			for (int j = 0; j < 4; ++j) {
				final int dx = (j == 0 || j == 2) ? -8 : 8;
				final int dy = (j == 0 || j == 1) ? -8 : 8;
				MainCanvas.player.sprite.draw(0, graphics, screenX + dx, screenY + dy);
			}
			break;
		}
		case 2: {
			this.sprite.draw(1, graphics, screenX, screenY);
			// A corner switches from frame 0 to frame 36 once update() has spawned its bullet: at
			// 30..39 only bottom-right (fired at 40), then top-left (30), top-right (20), and
			// below 10 all four.
			if (this.shootTimer < 10) {
				for (int k = 0; k < 4; ++k) {
					final int dx = (k == 0 || k == 2) ? -8 : 8;
					final int dy = (k == 0 || k == 1) ? -8 : 8;
					MainCanvas.player.sprite.draw(36, graphics, screenX + dx, screenY + dy);
				}
				break;
			}
			if (this.shootTimer < 20) {
				MainCanvas.player.sprite.draw(36, graphics, screenX - 8, screenY - 8);
				MainCanvas.player.sprite.draw(36, graphics, screenX + 8, screenY - 8);
				MainCanvas.player.sprite.draw(0, graphics, screenX - 8, screenY + 8);
				MainCanvas.player.sprite.draw(36, graphics, screenX + 8, screenY + 8);
				break;
			}
			if (this.shootTimer < 30) {
				MainCanvas.player.sprite.draw(36, graphics, screenX - 8, screenY - 8);
				MainCanvas.player.sprite.draw(0, graphics, screenX + 8, screenY - 8);
				MainCanvas.player.sprite.draw(0, graphics, screenX - 8, screenY + 8);
				MainCanvas.player.sprite.draw(36, graphics, screenX + 8, screenY + 8);
				break;
			}
			if (this.shootTimer < 40) {
				MainCanvas.player.sprite.draw(0, graphics, screenX - 8, screenY - 8);
				MainCanvas.player.sprite.draw(0, graphics, screenX + 8, screenY - 8);
				MainCanvas.player.sprite.draw(0, graphics, screenX - 8, screenY + 8);
				MainCanvas.player.sprite.draw(36, graphics, screenX + 8, screenY + 8);
				break;
			}
			for (int l = 0; l < 4; ++l) {
				final int dx = (l == 0 || l == 2) ? -8 : 8;
				final int dy = (l == 0 || l == 1) ? -8 : 8;
				MainCanvas.player.sprite.draw(0, graphics, screenX + dx, screenY + dy);
			}
			break;
		}
		case 3: {
			this.sprite.draw(1, graphics, screenX, screenY);
			for (int m = 0; m < 4; ++m) {
				final int dx = (m == 0 || m == 2) ? -8 : 8;
				final int dy = (m == 0 || m == 1) ? -8 : 8;
				MainCanvas.player.sprite.draw(36, graphics, screenX + dx, screenY + dy);
			}
			break;
		}
		}
	}
	
	protected final void update() {
		MainCanvas.instance.scriptRunner.registers[10] = 0;
		switch (this.state) {
		case 0: {
			// Rises speed pixels per update until the boss's tile row is 49 or less.
			if (this.tileY() > 49) {
				this.y -= this.speed;
			}
			else {
				this.state = 1;
			}
			MainCanvas.player.x = this.x;
			MainCanvas.player.y = this.y - 24;
			break;
		}
		case 1: {
			// State 1 lasts one update: it sets the goal and arms the 50-step timer.
			MainCanvas.player.setGoal(10, 45);
			this.state = 2;
			this.shootTimer = 50;
			break;
		}
		case 2: {
			// Matched before the decrement, so each corner fires once, on the update that sees 40,
			// 30, 20 or 10.
			switch (this.shootTimer) {
			case 40: {
				MainCanvas.instance.bullets.addElement(new Bullet(3, this.x + 8, this.y + 8, 8, this.direction, 0, 0));
				break;
			}
			case 30: {
				MainCanvas.instance.bullets.addElement(new Bullet(3, this.x - 8, this.y - 8, 8, this.direction, 0, 0));
				break;
			}
			case 20: {
				MainCanvas.instance.bullets.addElement(new Bullet(3, this.x + 8, this.y - 8, 8, this.direction, 0, 0));
				break;
			}
			case 10: {
				MainCanvas.instance.bullets.addElement(new Bullet(3, this.x - 8, this.y + 8, 8, this.direction, 0, 0));
				break;
			}
			}
			// The decremented values 40, 30, 20, 10 and 0 each trigger fireShot, five shots in
			// all; only the next update, seeing 0, moves to state 3.
			if (this.shootTimer > 0) {
				--this.shootTimer;
				if (this.shootTimer % 10 == 0) {
					this.fireShot();
					break;
				}
				break;
			}
			else {
				MainCanvas.player.setGoal(12, 41);
				this.state = 3;
				break;
			}
		}
		case 3: {
			// Stays in state 3, so startTutorial() runs on every update the player stands on (12,
			// 41).
			if (MainCanvas.player.tileY() == 41 && MainCanvas.player.tileX() == 12) {
				MainCanvas.instance.startTutorial();
				break;
			}
			break;
		}
		}
	}
	
	private void fireShot() {
		// Random x from scrollX to scrollX + 176 along the top scroll row; the direction argument
		// comes from shotDirections.
		MainCanvas.instance.bullets.addElement(new Bullet(1, GameUtil.randomInt(MainCanvas.mapView.scrollX, MainCanvas.mapView.scrollX + 176), MainCanvas.mapView.scrollY, 0, this.shotDirections[GameUtil.randomInt(0, 6)], 1, 0));
	}
	
	protected final boolean touchesPlayer() {
		return false;
	}
	protected final void removeSelf() {
		// actorIndex drops with the removal so it stays in step with the shortened list.
		MainCanvas.actors.removeElement(this);
		--MainCanvas.actorIndex;
	}
}
