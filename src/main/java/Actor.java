/*
 * Abstract base for game objects with pixel coordinates: subclasses supply drawing, per-tick
 * update and player contact; tileX/tileY convert pixels to 16-pixel tiles.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
  protected int x;
  protected int y;
  private int animTick;

  protected abstract void draw(Graphics g);

  protected abstract void update();

  protected abstract boolean touchesPlayer();

  protected final void advanceFrame()
  {
    if (this.animTick++ >= 20)
      this.animTick = 0;
  }

  protected final int tileX()
  {
    return this.x >> 4;
  }

  protected final int tileY()
  {
    return this.y >> 4;
  }
}
