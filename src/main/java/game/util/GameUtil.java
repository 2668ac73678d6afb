/*
 * Static helpers for the game: word wrapping, image loading, outlined text, drawing a clipped
 * sub-rectangle of a sprite sheet with one of eight flip or rotate modes, random ranges, string
 * reading and a rectangle overlap test. drawTransformedImage indexes transformTable with the same
 * 0 to 7 flags that the animation data stores per sprite part.
 */
package game.util;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    private static Random random = new Random();
    /**
     * Indexed by part flags: 1 to 3 are flips, 4 to 7 are quarter-turn rotations, some combined
     * with a horizontal flip.
     */
    static int[] transformTable = new int[]{0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.ROTATE_180,
            DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};

    /**
     * Wraps greedily, adding characters while the line still fits. A '|' forces a break and is
     * dropped, so "ab|cd" gives {"ab","cd"}. A character that does not fit starts the next line.
     * An empty input yields one empty line.
     */
    public static String[] wrapText(Font font, String str, int availableWidth) {
        String[] lines = null;
        Vector chars = new Vector();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < str.length(); ++i) {
            if (font.stringWidth(new StringBuffer().append(sb.toString()).append(str.charAt(i)).toString()) <= availableWidth && str.charAt(i) != '|') {
                sb.append(str.charAt(i));
            } else {
                chars.addElement(sb.toString());
                sb.delete(0, sb.toString().length());
                if (str.charAt(i) != '|') {
                    sb.append(str.charAt(i));
                }
            }
        }

        chars.addElement(sb.toString());
        lines = new String[chars.size()];
        chars.copyInto(lines);
        return lines;
    }

    /**
     * Returns null instead of throwing when the image is missing or invalid.
     */
    public static Image loadImage(String name) {
        try {
            if (name.indexOf(".png") == -1) {
                name = new StringBuffer().append(name).append(".png").toString();
            }

            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces any ".png" suffix with ".bin". It then reads an int length and that many bytes,
     * inverts every bit (XOR with -1), and decodes the result as an image. Any failure returns
     * null.
     */
    public static Image loadBinaryImage(String name) {
        try {
            StringBuffer nameBuffer = new StringBuffer();
            int index = 0;
            if ((index = name.indexOf(".png")) < 0) {
                nameBuffer.append(name);
            } else {
                nameBuffer.append(name.substring(0, index));
            }

            index = 0;
            if ((index = name.indexOf(".bin")) < 0) {
                nameBuffer.append(".bin");
            }

            // The lookup runs through String's class, so callers pass absolute paths such as
            // "/imgAct/...".
            DataInputStream input = new DataInputStream("".getClass().getResourceAsStream(nameBuffer.toString()));
            int imageSize = input.readInt();
            byte[] imageData = new byte[imageSize];
            input.readFully(imageData);

            for (int i = 0; i < imageData.length; ++i) {
                imageData[i] = (byte) (imageData[i] ^ -1);
            }

            input.close();
            return Image.createImage(imageData, 0,imageData.length);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
        // Resets the clip to the fixed 240 by 320 rectangle at the origin, so an earlier clip
        // cannot cut the text.
        graphics.setClip(0, 0, 240, 320);
        // Four copies shifted one pixel left, right, up and down form the outline; the fill copy
        // is drawn last on top.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Clips to the destination rectangle and shifts the whole image so the source region lands at
     * x, y. The caller's clip is restored afterwards. Flags above 7 fall back to an untransformed
     * draw.
     */
    public static void drawTransformedImage(Graphics graphics, Image image, int x, int y, int clipX, int clipY, int clipW, int clipH, int flags) {
        int origX = graphics.getClipX();
        int origY = graphics.getClipY();
        int origW = graphics.getClipWidth();
        int origH = graphics.getClipHeight();
        if (flags > 7) {
            flags = 0;
        }

        int offsetX = clipX;
        int offsetY = clipY;
        graphics.setClip(x, y, clipW, clipH);
        if (flags == 0) {
            // For example, a clip at 10, 20 of size 16 by 16 drawn at 100, 50 places the image at
            // 90, 30, so only the source region shows inside the clip.
            offsetX = x - clipX;
            offsetY = y - clipY;
            graphics.drawImage(image, offsetX, offsetY, 0);
            graphics.setClip(origX, origY, origW, origH);
            return;
        }

        if (flags == 1) {
            offsetY = image.getHeight() - clipY - clipH;
        } else if (flags == 2) {
            // Flipping mirrors the source region's position. For a 64-pixel-wide image, clipX 10
            // with width 16 becomes 64 - 10 - 16 = 38.
            offsetX = image.getWidth() - clipX - clipW;
        } else if (flags == 3) {
            offsetY = image.getHeight() - clipY - clipH;
            offsetX = image.getWidth() - clipX - clipW;
        } else if (flags == 4) {
            // Quarter turns swap width and height, so the clip uses clipH by clipW, and the
            // offsets use the rotated axes.
            graphics.setClip(x, y, clipH, clipW);
            offsetX = clipY;
            offsetY = clipX;
        } else if (flags == 5) {
            graphics.setClip(x, y, clipH, clipW);
            offsetX = image.getHeight() - clipY - clipH;
            offsetY = clipX;
        } else if (flags == 6) {
            graphics.setClip(x, y, clipH, clipW);
            offsetX = clipY;
            offsetY = image.getWidth() - clipX - clipW;
        } else if (flags == 7) {
            graphics.setClip(x, y, clipH, clipW);
            offsetX = image.getHeight() - clipY - clipH;
            offsetY = image.getWidth() - clipX - clipW;
        }

        offsetX = x - offsetX;
        offsetY = y - offsetY;
        DirectUtils.getDirectGraphics(graphics).drawImage(image, offsetX, offsetY, 0, transformTable[flags]);
        graphics.setClip(origX, origY, origW, origH);
    }

    private static int randomBits() {
        // Shifting left then unsigned right clears the sign bit, so the result is never negative.
        return random.nextInt() << 1 >>> 1;
    }

    public static int randomInt(int min, int max) {
        // Returns a value from min to max inclusive; for example min 3 and max 5 give bits % 3 +
        // 3. max must be at least min.
        return randomBits() % (max - min + 1) + min;
    }

    public static String readString(DataInputStream input) throws Exception {
        // Reads an unsigned short character count followed by that many two-byte chars, not a
        // modified UTF-8 string.
        int len = input.readUnsignedShort();
        StringBuffer sb = new StringBuffer(len);

        for (int i = 0; i < len; ++i) {
            sb.append(input.readChar());
        }

        return sb.toString();
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Compares centres: the boxes overlap when the centre distance on each axis is at most
        // half the summed sizes.
        int cx1 = x1 + (w1 >> 1);
        int cy1 = y1 + (h1 >> 1);
        int cx2 = x2 + (w2 >> 1);
        int cy2 = y2 + (h2 >> 1);
        int dx = Math.abs(cx1 - cx2);
        int dy = Math.abs(cy1 - cy2);
        // Addition binds tighter than the shift, so this is (w1 + w2) / 2. Touching edges count as
        // intersecting: boxes at x 0 and x 10, both 10 wide, give dx 10 <= 10.
        return dx <= w1 + w2 >> 1 && dy <= h1 + h2 >> 1;
    }
}
