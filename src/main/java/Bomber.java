/*
 * An enemy plane waits at a map cell until that cell scrolls into view, then makes passes left to
 * right at the player's height while firing. In state 0, update watches the spawn point. In state
 * 1 it moves 4 pixels per update, fires through fire, and calls followPlayer when the plane leaves
 * the screen window. followPlayer both restarts a pass and counts passes down through waitTimer,
 * removing the plane from effects when they run out.
 */
import game.action.ActionResource;
import javax.microedition.lcdui.Graphics;

public final class Bomber extends Actor {

    private int frame = 0;
    private int bulletType;
    private int bulletSpeed;
    private int moveStep;
    private int waitTimer;
    private int cooldown;
    private int spawnX;
    private int spawnY;
    private int screenX;
    private int screenY;
    private ActionResource sprite;
    private int state;

    public Bomber(int bulletType, int col, int row) {
        this.bulletType = bulletType;
        // The cell is scaled by 16, so col 3 gives spawnX 48.
        this.spawnX = col << 4;
        this.spawnY = row << 4;
        this.state = 0;
        this.bulletSpeed = 15;
        this.moveStep = 4;
        MainCanvas.instance.loadEnemySprite(8);
        this.sprite = MainCanvas.instance.planeSpr;
    }

    protected final void draw(Graphics g) {
        switch (this.state) {
            case 0:
                return;
            case 1:
                if (this.sprite != null) {
                    this.sprite.draw(this.frame, g, this.screenX, this.screenY + MainCanvas.screenOffset);
                }
            default:
        }
    }

    protected final void update() {
        switch (this.state) {
            case 0:
                this.screenX = this.spawnX - MainCanvas.mapView.scrollX;
                this.screenY = this.spawnY - MainCanvas.mapView.scrollY;
                // Triggers only when the spawn point is strictly inside 0..176 across and 0..208
                // down. On stage 2 with a positive tutorial step, it also shows a warning and sets
                // the step to -1.
                if (this.screenX > 0 && this.screenX < 176 && this.screenY > 0 && this.screenY < 208) {
                    this.waitTimer = 3;
                    this.followPlayer();
                    this.state = 1;
                    if (MainCanvas.instance.stage == 2 && MainCanvas.instance.tutorialStep > 0) {
                        MainCanvas.instance.tutorialStep = -1;
                        MainCanvas.instance.showMessage("敌机即将来袭，一定要注意躲避！", 3);
                        return;
                    }
                    return;
                }
                break;
            case 1:
                this.screenX = this.x - MainCanvas.mapView.scrollX;
                this.screenY = this.y - MainCanvas.mapView.scrollY;
                // Leaving -32..208 by -32..240 restarts a pass from the view's left edge. With the
                // view still, a pass starting at screenX 0 lasts 53 updates, until 4 × 53 = 212
                // passes 208.
                if (this.screenX < -32 || this.screenX > 208 || this.screenY < -32 || this.screenY > 240) {
                    this.followPlayer();
                    return;
                }
                this.x += this.moveStep;
                this.fire();
            default:
        }
    }

    private void followPlayer() {
        this.frame = 3;
        if (MainCanvas.instance.mirrored) {
            // When mirrored, the pass runs 32 pixels above the player instead of level with it.
            this.y = MainCanvas.player.y - 32;
        } else {
            this.y = MainCanvas.player.y;
        }
        this.x = MainCanvas.mapView.scrollX;
        // waitTimer starts at 3 and the first call takes one, so the exits see 2, 1 and then 0;
        // the third exit removes the plane after three passes.
        if (this.waitTimer > 0) {
            --this.waitTimer;
        } else {
            this.removeSelf();
        }
    }

    private void fire() {
        if (this.cooldown > 0) {
            --this.cooldown;
        } else {
            // Resetting to 6 gives one bullet every seventh update, of type 6 at speed 15, using
            // frame 3 as its direction.
            this.cooldown = 6;
            MainCanvas.instance.bullets.addElement(new Bullet(6, this.x, this.y, this.bulletSpeed, this.frame, this.bulletType, 0));
        }
    }

    private void removeSelf() {
        MainCanvas.instance.effects.removeElement(this);
    }

    protected final boolean touchesPlayer() {
        return false;
    }

}
