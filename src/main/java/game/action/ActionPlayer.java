/*
 * Steps one animation sequence through its frame sets on a millisecond timer, playing it a given
 * number of times. Callers poll play each tick: the first call arms the player, and later calls
 * advance a frame once the current frame's delay has passed.
 */
package game.action;

import javax.microedition.lcdui.Graphics;

public final class ActionPlayer {
    protected ActionSet[] sets;
    public int current;
    public boolean playing = false;
    int repeats = 0;
    long lastTime;

    protected final synchronized void play(int repeatCount) {
        if (!this.playing) {
            // A zero count leaves the player idle, so isFinished stays true.
            if (repeatCount != 0) {
                this.repeats = repeatCount;
                this.playing = true;
                this.current = 0;
                this.lastTime = System.currentTimeMillis();
            }
        } else if (System.currentTimeMillis() - this.lastTime >= this.sets[this.current].delay) {
            this.lastTime = System.currentTimeMillis();
            // The post-increment compares the old index with the last one. With three sets and
            // repeatCount 2, the index runs 0,1,2,0,1,2; after the second pass it is pulled back
            // to 2 so the final frame stays drawable.
            if (this.current++ >= this.sets.length - 1) {
                this.repeats--;
                if (this.repeats == 0) {
                    this.current--;
                    this.playing = false;
                    return;
                }

                this.current = 0;
            }
        }
    }

    protected final void draw(Graphics graphics, int x, int y) { this.sets[this.current].draw(graphics, x, y); }

    protected final boolean isFinished() { return !this.playing; }

    public final long getNextBounds() {
        // Looks one frame ahead and wraps to frame 0 after the last set, matching how play loops.
        int next = this.current + 1 > this.sets.length - 1 ? 0 : this.current + 1;
        return this.sets[next].bounds;
    }
}
