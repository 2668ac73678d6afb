/*
 * Loads an animation description from a binary resource into sequences of frame sets made of
 * positioned sprite parts. Then it plays and draws them by sequence index. The constructor reads a
 * frame table of packed clip rectangles and image names, then the sequences. Each part keeps a
 * back-reference to this resource so it can look up its clip rectangle at draw time. Images are
 * shared through a static cache keyed by name, so the same sheet named by several resources is
 * loaded once.
 */
package game.action;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

public final class ActionResource {
    ActionPlayer[] sequences;
    long[] clips;
    public String path;
    /**
     * Shared by every instance for the life of the class; entries are never removed.
     */
    public static Hashtable imageCache = new Hashtable();

    public ActionResource(String path) {
        this.path = path;
        // The suffix is added only when ".bin" appears nowhere in the path, so "hero" becomes
        // "hero.bin".
        if (this.path.indexOf(".bin") == -1) {
            this.path = new StringBuffer().append(this.path).append(".bin").toString();
        }

        DataInputStream input = null;

        try {
            input = new DataInputStream(this.getClass().getResourceAsStream(this.path));
            // Frame entries: a long packing the clip rectangle, then an int byte length and that
            // many UTF-8 bytes naming the image.
            int frameCount = input.readUnsignedByte();
            this.clips = new long[frameCount];
            String[] names = new String[frameCount];

            for (int i = 0; i < frameCount; ++i) {
                this.clips[i] = input.readLong();
                byte[] nameBytes = new byte[input.readInt()];
                input.readFully(nameBytes);
                names[i] = new String(nameBytes, "UTF-8");
            }

            // Each sequence is a byte count of sets. Each set has a short delay, a long bounds,
            // and a byte count of parts. Each part has a byte frame index, short x and y offsets,
            // and a byte of flags.
            int sequenceCount = input.readUnsignedByte();
            this.sequences = new ActionPlayer[sequenceCount];

            for (int i = 0; i < sequenceCount; ++i) {
                this.sequences[i] = new ActionPlayer();
                int setCount = input.readUnsignedByte();
                this.sequences[i].sets = new ActionSet[setCount];

                for (int j = 0; j < setCount; ++j) {
                    this.sequences[i].sets[j] = new ActionSet();
                    this.sequences[i].sets[j].delay = input.readShort();
                    this.sequences[i].sets[j].bounds = input.readLong();
                    int partCount = input.readUnsignedByte();
                    this.sequences[i].sets[j].parts = new SpritePart[partCount];

                    for (int k = 0; k < partCount; ++k) {
                        int imageIndex = input.readUnsignedByte();
                        this.sequences[i].sets[j].parts[k] = new SpritePart();
                        // The same index selects both the clip rectangle in clips and the image
                        // name, so it must be below frameCount.
                        this.sequences[i].sets[j].parts[k].frame = imageIndex;
                        this.sequences[i].sets[j].parts[k].x = input.readShort();
                        this.sequences[i].sets[j].parts[k].y = input.readShort();
                        this.sequences[i].sets[j].parts[k].flags = input.readByte();
                        this.sequences[i].sets[j].parts[k].resource = this;
                        this.sequences[i].sets[j].parts[k].image = loadImage(names[imageIndex]);
                    }
                }
            }
        } catch (IOException ex) {
            // A read failure is only printed, so the object keeps whatever arrays were filled
            // before the error.
            ex.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }

    }

    private static Image loadImage(String name) {
        Image image = null;
        if (imageCache.containsKey(name)) {
            return (Image) imageCache.get(name);
        } else {
            image = GameUtil.loadBinaryImage(new StringBuffer().append("/imgAct/").append(name).toString());
            imageCache.put(name, image);
            return image;
        }
    }

    public final void play(int index, int repeatCount) {
        // Every public accessor treats an out-of-range index as a no-op: play and draw do nothing,
        // getSequence returns null and isFinished returns true.
        if (index >= 0 && index <= this.sequences.length - 1) {
            this.sequences[index].play(repeatCount);
        }
    }

    public final void draw(int index, Graphics graphics, int x, int y) {
        if (index >= 0 && index <= this.sequences.length - 1) {
            this.sequences[index].draw(graphics, x, y);
        }
    }

    public final ActionPlayer getSequence(int index) {
        return index >= 0 && index <= this.sequences.length - 1 ? this.sequences[index] : null;
    }

    public final boolean isFinished(int index) {
        return index >= 0 && index <= this.sequences.length - 1 ? this.sequences[index].isFinished() : true;
    }
}
