/*
 * Places static map objects, each drawn from one image per type that is loaded from /map/cell/ on
 * first use and kept in a shared cache. addItem stores an item's y at the image's bottom edge and
 * files the item in either the canvas effects list or the actors list, by type. draw converts the
 * item to screen space and culls it against the 176x208 screen. checkHit reacts only for type 65:
 * it tests a 16x16 box against a mover's packed bounds and, with a nonzero trigger, runs
 * triggerEffect, which removes the item and may spawn a drop.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

public final class MapItem extends Actor
{
  /**
   * Keyed by Integer type. Each image is loaded once and then shared by every item of that type,
   * and draw reads it back through typeId.
   */
  public static Hashtable imageCache;
  int drawMode;
  Integer typeId;
  public int screenX;
  public int screenY;
  public int width;
  public int height;

  static
  {
    imageCache = new Hashtable();
  }

  public static void addItem(int type, int x, int y, int drawMode)
  {
    Integer key = new Integer(type);
    Image image;
    if (!imageCache.containsKey(key))
    {
      image = GameUtil.loadBinaryImage(new StringBuffer().append("/map/cell/").append(type).toString());
      imageCache.put(key, image);
    }
    else
    {
      image = (Image)imageCache.get(key);
    }
    // The image height is added to y so that an item's y is its bottom edge; draw subtracts height
    // again to get the top-left corner.
    MapItem item = new MapItem(key, x, y + image.getHeight(), drawMode);
    item.width = image.getWidth();
    item.height = image.getHeight();
    // These six types go to the effects list rather than actors, and triggerEffect removes them
    // from that same list.
    switch (type)
    {
    case 82:
    case 83:
    case 84:
    case 86:
    case 93:
    case 94:
      MainCanvas.instance.effects.addElement(item);
      break;
    default:
      MainCanvas.actors.addElement(item);
    }
  }

  private MapItem(Integer typeId, int x, int y, int drawMode)
  {
    this.x = x;
    this.y = y;
    this.drawMode = drawMode;
    this.typeId = typeId;
  }

  public final void draw(Graphics g)
  {
    if (MainCanvas.instance.alarmMode)
    {
      return;
    }
    Image image;
    if ((image = (Image)imageCache.get(this.typeId)) != null)
    {
      this.screenX = (this.x - MainCanvas.mapView.scrollX);
      this.screenY = (this.y - MainCanvas.mapView.scrollY - this.height);
      // The item is drawn if any part overlaps the screen; for example, width 32 at screenX -31
      // still leaves one visible column and is drawn.
      if (this.screenX + this.width > 0 && this.screenY + this.height > 0 && this.screenX < 176 && this.screenY < 208)
      {
        GameUtil.drawTransformedImage(g, image, this.screenX, this.screenY + MainCanvas.screenOffset, 0, 0, this.width, this.height, this.drawMode);
      }
    }
  }

  public final void update()
  {
  }

  public final boolean checkHit(PathMover pathMover, int trigger)
  {
    // Only type 65 can register a hit; every other type returns false before any bounds work.
    if (this.typeId.intValue() != 65)
    {
      return false;
    }
    int px = this.x;
    // The hit box is the 16x16 square just above the bottom edge, from y-16 to y.
    int py = this.y - 16;
    boolean hit = false;
    // A mover without a shape never hits.
    if (pathMover.shape != null)
    {
      // bounds are packed as four 16-bit values: x, y, width, height
      long bounds = pathMover.shape.getNextBounds();
      // Each field is sign-extended through a short cast, and the x and y fields are relative to
      // the mover, so the mover's position is added to them.
      hit = GameUtil.intersects(px, py, 16, 16, (short)((bounds & -281474976710656L) >> 48) + pathMover.x, (short)((bounds & 281470681743360L) >> 32) + pathMover.y, (short)((bounds & 4294901760L) >> 16), (short)((bounds & 65535L) >> 0));
    }
    if (hit)
    {
      // A zero trigger makes this a pure test with no side effects, which is how touchesPlayer
      // uses it.
      if (trigger != 0)
        triggerEffect();
      return true;
    }
    return false;
  }

  private void triggerEffect()
  {
    switch (this.typeId.intValue())
    {
    case 82:
    case 83:
    case 84:
    case 86:
    case 93:
    case 94:
      MainCanvas.instance.effects.removeElement(this);
      break;
    case 65:
      // The 1-in-10 roll comes first, and the drop is then skipped for stage types 2, 4, 5 and 6;
      // the Bullet and the removal below happen whatever the roll.
      if (GameUtil.randomInt(1, 10) == 5)
        if (MainCanvas.instance.stageType != 6 && MainCanvas.instance.stageType != 5 && MainCanvas.instance.stageType != 4 && MainCanvas.instance.stageType != 2)
        {
          spawnDrop();
        }
      MainCanvas.instance.bullets.addElement(new Bullet(3, this.x + 8, this.y, 10, 0, 0, 0));
      MainCanvas.actors.removeElement(this);
      // actorIndex is lowered together with each removal from actors, in this branch and in the
      // default one.
      MainCanvas.actorIndex--;
      break;
    default:
      MainCanvas.actors.removeElement(this);
      MainCanvas.actorIndex--;
    }
  }

  protected final boolean touchesPlayer()
  {
    return checkHit(MainCanvas.player, 0);
  }

  private void spawnDrop()
  {
    // Roll 1..10: rolls 5 and 7 give nothing, and rolls 3, 8, 9 and 10 also need a minimum stage.
    // In stage 0, rolls 1-5 all become 2 and rolls 6-10 give nothing, so item kind 1 drops half
    // the time.
    int roll = GameUtil.randomInt(1, 10);
    if (MainCanvas.instance.stage == 0)
    {
      if (roll > 5)
        return;
      roll = 2;
    }
    switch (roll)
    {
    case 1:
      MainCanvas.actors.addElement(new ItemPickup(0, this.x + 8, this.y));
      break;
    case 2:
      MainCanvas.actors.addElement(new ItemPickup(1, this.x + 8, this.y));
      break;
    case 3:
      if (MainCanvas.instance.stage <= 4)
        break;
      MainCanvas.actors.addElement(new ItemPickup(4, this.x + 8, this.y));
      break;
    case 4:
      MainCanvas.actors.addElement(new ItemPickup(6, this.x + 8, this.y));
      break;
    case 6:
      MainCanvas.actors.addElement(new ItemPickup(7, this.x + 8, this.y));
      break;
    case 8:
      if (MainCanvas.instance.stage <= 2)
        break;
      MainCanvas.actors.addElement(new ItemPickup(8, this.x + 8, this.y));
      break;
    case 9:
      if (MainCanvas.instance.stage <= 1)
        break;
      MainCanvas.actors.addElement(new ItemPickup(5, this.x + 8, this.y));
      break;
    case 10:
      if (MainCanvas.instance.stage <= 4)
        break;
      MainCanvas.actors.addElement(new ItemPickup(9, this.x + 8, this.y));
    }
  }
}
