/*
 * Draws one cropped, optionally flipped or rotated piece of a sprite sheet, offset from the
 * sequence's draw position.
 */
package game.action;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

public final class SpritePart {
    ActionResource resource;
    int frame;
    int x;
    int y;
    int flags;
    Image image;

    protected final void draw(Graphics graphics, int x, int y) {
        // The clip long holds four 16-bit fields, from high to low: x, y, width and height. For
        // example 0x0001000200030004 gives 1, 2, 3, 4. The short casts sign-extend fields above
        // 32767.
        short clipX = (short)((this.resource.clips[this.frame] & ~0xffffffffffffL) >> 48);
        short clipY = (short)((this.resource.clips[this.frame] & 281470681743360L) >> 32);
        short clipW = (short)((this.resource.clips[this.frame] & 4294901760L) >> 16);
        short clipH = (short)((this.resource.clips[this.frame] & 65535L) >> 0);
        GameUtil.drawTransformedImage(graphics, this.image, x + this.x, y + this.y, clipX, clipY, clipW, clipH, this.flags);
    }
}
