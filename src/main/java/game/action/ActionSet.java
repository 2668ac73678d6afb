/*
 * One animation frame: parts are drawn in array order, so later parts paint over earlier ones.
 */
package game.action;

import javax.microedition.lcdui.Graphics;

public final class ActionSet {
    SpritePart[] parts;
    long bounds;
    int delay;

    protected final void draw(Graphics graphics, int x, int y) {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].draw(graphics, x, y);
        }
    }
}
