/*
 * Maps Nokia flip and rotate codes onto MIDP 2 drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry):
 * draws an image flipped and rotated (counter-clockwise) through MIDP 2's
 * Graphics.drawRegion.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
            case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case ROTATE_180: transform = Sprite.TRANS_ROT180; break;
            case ROTATE_90: transform = Sprite.TRANS_ROT270; break;
            case ROTATE_270: transform = Sprite.TRANS_ROT90; break;
            case FLIP_HORIZONTAL | ROTATE_90: transform = Sprite.TRANS_MIRROR_ROT90; break;
            case FLIP_HORIZONTAL | ROTATE_270: transform = Sprite.TRANS_MIRROR_ROT270; break;
            // Other combinations, such as both flips together, draw unchanged here, unlike Nokia's
            // API.
            default: transform = Sprite.TRANS_NONE;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
