/*
 * A stationary object placed at an offset from its given point that depends on direction, drawn
 * from the tank sprite. It draws frame direction in state 0 or direction + 8 in state 1, and
 * update only refreshes the collision shape to match that frame. Nothing here changes state. On
 * stage type 5 each one adds to bombsLeft, which Bomb decrements whenever a fuse ends.
 */
import game.action.ActionResource;
import javax.microedition.lcdui.Graphics;

public final class Prop extends PathMover {
    private ActionResource sprite;

    public Prop(int x, int y, int direction) {
        MainCanvas.instance.loadEnemySprite(6);
        this.sprite = MainCanvas.instance.tankSpr;
        this.direction = direction;
        // Directions 0 to 3 have their own offsets, such as (23, 56) for 0 and (26, 50) for 3;
        // directions 4 to 7 all use (31, 59), and any other direction adds no offset.
        switch (this.direction) {
            case 0:
                this.x = x + 23;
                this.y = y + 56;
                break;
            case 1:
                this.x = x + 23;
                this.y = y + 48;
                break;
            case 2:
                this.x = x + 31;
                this.y = y + 50;
                break;
            case 3:
                this.x = x + 26;
                this.y = y + 50;
                break;
            case 4:
                this.x = x + 31;
                this.y = y + 59;
                break;
            case 5:
                this.x = x + 31;
                this.y = y + 59;
                break;
            case 6:
                this.x = x + 31;
                this.y = y + 59;
                break;
            case 7:
                this.x = x + 31;
                this.y = y + 59;
                break;
            default:
                break;
        }
        // Each one built on stage type 5 raises bombsLeft by one.
        if (MainCanvas.instance.stageType == 5) {
            MainCanvas.instance.bombsLeft++;
        }
    }

    protected final void draw(Graphics g) {
        // Hidden during alarm mode, though update still refreshes the shape.
        if (MainCanvas.instance.alarmMode) {
            return;
        }
        int drawX = this.x - MainCanvas.mapView.scrollX;
        int drawY = this.y - MainCanvas.mapView.scrollY;
        if ((drawX >= -32 && drawX <= 208) && (drawY >= -32) && (drawY <= 240)) {
            switch (this.state) {
                case 0:
                    this.sprite.draw(this.direction, g, drawX, drawY + MainCanvas.screenOffset);
                    return;
                case 1:
                    // State 1 uses frames 8 to 15, so direction 3 draws frame 11.
                    this.sprite.draw(this.direction + 8, g, drawX, drawY + MainCanvas.screenOffset);
                default:
                    return;
            }
        }
    }

    protected final void update() {
        int drawX = this.x - MainCanvas.mapView.scrollX;
        int drawY = this.y - MainCanvas.mapView.scrollY;
        if ((drawX >= -32 && drawX <= 208) && (drawY >= -32) && (drawY <= 240)) {
            switch (this.state) {
                case 0:
                    // The shape follows the frame that draw uses; no animation is played.
                    this.shape = this.sprite.getSequence(this.direction);
                    return;
                case 1:
                    this.shape = this.sprite.getSequence(this.direction + 8);
                default:
                    return;
            }

        }
    }

    protected final boolean touchesPlayer() {
        // Never reports a hit on the player.
        return false;

    }
}
