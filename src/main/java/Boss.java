import game.action.ActionResource;
import game.util.GameUtil;
import javax.microedition.lcdui.Graphics;

public final class Boss extends PathMover
{
	private ActionResource sprite;
	private int shootTimer;
	private final int[] shotTypes;
	
	public Boss(final int n, final int n2) {
		this.shotTypes = new int[] { 1, 6, 7, 12, 13, 14, 15 };
		this.x = (n << 4) + 8;
		this.y = (n2 << 4) + 8;
		this.sprite = new ActionResource("/eff/ship.bin");
		this.speed = 2;
	}
	
	@Override
	protected final void draw(final Graphics graphics) {
		final int n = this.x - MainCanvas.mapView.scrollX;
		final int n2 = this.y - MainCanvas.mapView.scrollY + MainCanvas.screenOffset;
		switch (this.state) {
		case 0: {
			this.sprite.draw(0, graphics, n, n2);
			for (int i = 0; i < 4; ++i) {
				final int n3 = (i == 0 || i == 2) ? -8 : 8;
				final int n4 = (i == 0 || i == 1) ? -8 : 8;
				MainCanvas.player.sprite.draw(0, graphics, n + n3, n2 + n4);
			}
			break;
		}
		case 1: {
			this.sprite.draw(1, graphics, n, n2);
			for (int j = 0; j < 4; ++j) {
				final int n5 = (j == 0 || j == 2) ? -8 : 8;
				final int n6 = (j == 0 || j == 1) ? -8 : 8;
				MainCanvas.player.sprite.draw(0, graphics, n + n5, n2 + n6);
			}
			break;
		}
		case 2: {
			this.sprite.draw(1, graphics, n, n2);
			if (this.shootTimer < 10) {
				for (int k = 0; k < 4; ++k) {
					final int n7 = (k == 0 || k == 2) ? -8 : 8;
					final int n8 = (k == 0 || k == 1) ? -8 : 8;
					MainCanvas.player.sprite.draw(36, graphics, n + n7, n2 + n8);
				}
				break;
			}
			if (this.shootTimer < 20) {
				MainCanvas.player.sprite.draw(36, graphics, n - 8, n2 - 8);
				MainCanvas.player.sprite.draw(36, graphics, n + 8, n2 - 8);
				MainCanvas.player.sprite.draw(0, graphics, n - 8, n2 + 8);
				MainCanvas.player.sprite.draw(36, graphics, n + 8, n2 + 8);
				break;
			}
			if (this.shootTimer < 30) {
				MainCanvas.player.sprite.draw(36, graphics, n - 8, n2 - 8);
				MainCanvas.player.sprite.draw(0, graphics, n + 8, n2 - 8);
				MainCanvas.player.sprite.draw(0, graphics, n - 8, n2 + 8);
				MainCanvas.player.sprite.draw(36, graphics, n + 8, n2 + 8);
				break;
			}
			if (this.shootTimer < 40) {
				MainCanvas.player.sprite.draw(0, graphics, n - 8, n2 - 8);
				MainCanvas.player.sprite.draw(0, graphics, n + 8, n2 - 8);
				MainCanvas.player.sprite.draw(0, graphics, n - 8, n2 + 8);
				MainCanvas.player.sprite.draw(36, graphics, n + 8, n2 + 8);
				break;
			}
			for (int l = 0; l < 4; ++l) {
				final int n9 = (l == 0 || l == 2) ? -8 : 8;
				final int n10 = (l == 0 || l == 1) ? -8 : 8;
				MainCanvas.player.sprite.draw(0, graphics, n + n9, n2 + n10);
			}
			break;
		}
		case 3: {
			this.sprite.draw(1, graphics, n, n2);
			for (int i2 = 0; i2 < 4; ++i2) {
				final int n11 = (i2 == 0 || i2 == 2) ? -8 : 8;
				final int n12 = (i2 == 0 || i2 == 1) ? -8 : 8;
				MainCanvas.player.sprite.draw(36, graphics, n + n11, n2 + n12);
			}
			break;
		}
		}
	}
	
	@Override
	protected final void update() {
		MainCanvas.instance.scriptRunner.registers[10] = 0;
		switch (this.state) {
		case 0: {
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
			MainCanvas.player.setGoal(10, 45);
			this.state = 2;
			this.shootTimer = 50;
			break;
		}
		case 2: {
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
			if (MainCanvas.player.tileY() == 41 && MainCanvas.player.tileX() == 12) {
				MainCanvas.instance.startTutorial();
				break;
			}
			break;
		}
		}
	}
	
	private void fireShot() {
		MainCanvas.instance.bullets.addElement(new Bullet(1, GameUtil.randomInt(MainCanvas.mapView.scrollX, MainCanvas.mapView.scrollX + 176), MainCanvas.mapView.scrollY, 0, this.shotTypes[GameUtil.randomInt(0, 6)], 1, 0));
	}
	
	@Override
	protected final boolean touchesPlayer() {
		return false;
	}
	protected final void removeSelf() {
		MainCanvas.actors.removeElement(this);
		--MainCanvas.actorIndex;
	}
}
