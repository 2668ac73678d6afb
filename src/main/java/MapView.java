/*
 * Loads a tile map from /map/<id>.map, spawns the monsters, items and bombs it describes, and
 * renders a scrolling view of it. loadMap reads the header, the tile images, three 3-byte layers
 * per cell, an object list and a collision grid four times finer than the tiles, then calls
 * setupView, which creates an off-screen buffer one tile larger than the view and fills it. paint
 * draws only newly exposed tile rows and columns into that buffer, which is addressed modulo its
 * size, and copies it to the screen in up to four clipped pieces. drawBackground draws the overlay
 * layer directly each frame, followPlayer eases the scroll toward the player, and hasLineOfSight
 * walks a pixel line over the logic layer. Stage type 4 skips the tile map and uses two fixed
 * images instead.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

public final class MapView
{
  /**
   * Indexed by a cell's layer byte 0 minus one. Each image is a strip of 16-pixel frames selected
   * by byte 1 minus one.
   */
  Image[] tileImages;
  int tileSize;
  int scrollX;
  int scrollY;
  int mapPixelWidth;
  int mapPixelHeight;
  /**
   * cachedLeftCol, cachedTopRow, cachedRightCol and cachedBottomRow give the inclusive tile range
   * currently drawn into buffer; paint compares against them to find newly exposed tiles.
   */
  int cachedLeftCol;
  int cachedTopRow;
  int mapRows;
  int mapCols;
  /**
   * Indexed [row][col][part]: part 0 is tile image index plus one, part 1 is frame plus one, and
   * part 2 is the transform. A frame byte of 0 makes drawTiles fill the cell black.
   */
  byte[][][] baseLayer;
  /**
   * Same layout as baseLayer, but drawn every frame by drawBackground instead of being cached in
   * buffer.
   */
  byte[][][] overlayLayer;
  /**
   * Part 0 holds the spawn code that spawnObject reads during loading, and hasLineOfSight treats
   * the value 10 as blocking.
   */
  byte[][][] logicLayer;
  /**
   * Has four cells per tile on each axis, so each cell covers 4x4 pixels; it is read last from the
   * map file.
   */
  byte[][] collisionGrid;
  /**
   * These margins are the distances from the scroll edge at which followPlayer and panCamera begin
   * moving the camera; loadMap sets them for each map.
   */
  int topMargin;
  int bottomMargin;
  int sideMargin;
  int mapId;
  /**
   * A wrap-around cache of tiles, one tile wider and taller than the view. For stage type 4 it
   * instead holds the fixed scene image.
   */
  Image buffer;
  Image frontImage;
  Graphics graphics;
  int viewWidth;
  int viewHeight;
  int cachedRightCol;
  int cachedBottomRow;

  /**
   * Must run after mapCols, mapRows and MainCanvas.screenOffset are set; it resets scroll to 0,0
   * and then redraws the whole visible range.
   */
  private void setupView()
  {
    this.scrollX = 0;
    this.scrollY = 0;
    this.mapPixelWidth = (this.mapCols << 4);
    this.mapPixelHeight = (this.mapRows << 4);
    this.tileSize = 16;
    this.viewWidth = 176;
    // Rounds viewHeight up to whole tiles. With screenOffset 4, 200 is not a multiple of 16, so
    // 200/16*16 = 192 and 192 + 16 = 208.
    if ((208 - 2 * MainCanvas.screenOffset) % this.tileSize == 0)
    {
      this.viewHeight = (208 - 2 * MainCanvas.screenOffset);
    }
    else
    {
      // round the visible height up to a whole number of tiles
      int availableHeight = 208 - 2 * MainCanvas.screenOffset;
      this.viewHeight = (this.tileSize + availableHeight / this.tileSize * this.tileSize);
    }
    if (this.buffer == null)
    {
      // The buffer is created only when none exists, and loadMap clears it first so each map gets
      // a fresh one. With viewWidth 176 the buffer is 192 pixels, 12 tiles, wide.
      this.buffer = Image.createImage(this.viewWidth + this.tileSize, this.viewHeight + this.tileSize);
      this.graphics = this.buffer.getGraphics();
    }
    this.graphics.setColor(0);
    // The black fill ensures that any area drawTiles never reaches shows black rather than
    // leftover pixels.
    graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
    updateVisibleTiles();
  }

  /**
   * Used for stage type 4 only. graphics is left null here, so the tile-buffer methods must not
   * run in this mode; paint and drawBackground return early for this stage type.
   */
  private void reloadScene()
  {
    this.tileImages = null;
    this.baseLayer = null;
    this.overlayLayer = null;
    this.logicLayer = null;
    this.collisionGrid = null;
    this.buffer = null;
    this.graphics = null;
    // buffer now holds the whole scene image, which paint draws at 0,0, while frontImage is drawn
    // by drawBackground.
    this.buffer = GameUtil.loadImage("/other/scene.png");
    this.frontImage = GameUtil.loadImage("/other/front.png");
    this.scrollX = (this.scrollY = 0);
    MainCanvas.instance.loadStage = 5;
  }

  /**
   * loadStage advances through 2, 3 and 5 as the header, the layers and the objects are read.
   */
  protected final void loadMap(int mapId)
  {
    this.mapId = mapId;
    if (MainCanvas.instance.stageType == 4)
    {
      MainCanvas.instance.loadStage = 2;
      reloadScene();
      return;
    }
    // Stage type 6 keeps the camera's bottom margin 10 pixels smaller than the other types: 120
    // instead of 130.
    this.sideMargin = 135;
    this.topMargin = 160;
    if (MainCanvas.instance.stageType == 6)
      this.bottomMargin = (this.topMargin - 40);
    else
      this.bottomMargin = (this.topMargin - 30);
    // Dropping the old buffer forces setupView to create a new one for this map.
    this.frontImage = (this.buffer = null);
    this.graphics = null;
    // bombsLeft is counted up from zero as bombs are created from the object list.
    MainCanvas.instance.bombsLeft = 0;
    try
    {

      DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/map/").append(mapId).append(".map").toString()));
      // A negative first short signals a leading string, which is read and discarded.
      if (dataInputStream.readShort() < 0)
      {
        GameUtil.readString(dataInputStream);
      }
      this.mapCols = dataInputStream.readShort();
      this.mapRows = dataInputStream.readShort();
      // Two size bytes are both read into tileSize, so the second one is kept; setupView later
      // sets tileSize to 16 in any case.
      this.tileSize = dataInputStream.readByte();
      this.tileSize = dataInputStream.readByte();
      // These two header bytes are read only to advance the stream.
      dataInputStream.readByte();
      dataInputStream.readByte();
      // One byte gives the tile image count, and each image is named by a string that follows.
      this.tileImages = new Image[dataInputStream.readByte()];
      for (int index = 0; index < this.tileImages.length; ++index)
      {
        String tileName = GameUtil.readString(dataInputStream);
        this.tileImages[index] = GameUtil.loadBinaryImage(new StringBuffer().append("/map/").append(tileName).toString());
      }
      MainCanvas.instance.loadStage = 2;
      this.baseLayer = new byte[this.mapRows][this.mapCols][3];
      this.overlayLayer = new byte[this.mapRows][this.mapCols][3];
      this.logicLayer = new byte[this.mapRows][this.mapCols][3];
      // The file stores cells column by column (col is the outer loop) while the arrays are
      // [row][col]. Each cell is 9 bytes, in the order base, overlay, logic.
      for (int col = 0; col < this.mapCols; ++col)
      {
        for (int row = 0; row < this.mapRows; ++row)
        {
          for (int part = 0; part < 3; ++part)
          {
            this.baseLayer[row][col][part] = dataInputStream.readByte();
          }
          for (int part = 0; part < 3; ++part)
          {
            this.overlayLayer[row][col][part] = dataInputStream.readByte();
          }
          for (int part = 0; part < 3; ++part)
          {
            this.logicLayer[row][col][part] = dataInputStream.readByte();
          }
          // Monsters and markers are spawned as each cell is read, so spawnObject sees only the
          // layers read so far.
          spawnObject(this.logicLayer[row][col][0], col, row);
        }
      }
      MainCanvas.instance.loadStage = 3;
      // Each object record is 6 bytes: type, draw mode, then x and y as shorts in pixels.
      int objectTotal = dataInputStream.readShort();
      for (int index = 0; index < objectTotal; ++index)
      {
        byte objectType = dataInputStream.readByte();
        byte drawMode = dataInputStream.readByte();
        short objX = dataInputStream.readShort();
        short objY = dataInputStream.readShort();
        // Some types become bombs or props depending on stage type, types 11-13 are ignored, and
        // every other type becomes a MapItem with this draw mode.
        switch (objectType)
        {
        case 92:
          MainCanvas.actors.addElement(new Prop(objX, objY, 2));
          break;
        case 81:
          MainCanvas.instance.effects.addElement(new Bomb(6, objX, objY));
          // bombsLeft is raised exactly when a Bomb is created from this list: for types 81 and
          // 14, and for 37, 69 and 73 under their stage types.
          MainCanvas.instance.bombsLeft++;
          break;
        case 90:
          MainCanvas.actors.addElement(new Prop(objX, objY, 4));
          break;
        case 89:
          MainCanvas.actors.addElement(new Prop(objX, objY, 1));
          break;
        case 88:
          MainCanvas.actors.addElement(new Prop(objX, objY, 0));
          break;
        case 73:
          if (MainCanvas.instance.stageType == 3)
          {
            MainCanvas.actors.addElement(new Bomb(4, objX, objY));
            MainCanvas.instance.bombsLeft++;
          }
          else
          {
            MapItem.addItem(objectType, objX, objY, drawMode);
          }
          break;
        case 91:
          MainCanvas.actors.addElement(new Prop(objX, objY, 5));
          break;
        case 40:
        case 39:
        case 38:
          if (MainCanvas.instance.stageType != 0)
          {
            MapItem.addItem(objectType, objX, objY, drawMode);
          }
          break;
        case 37:
          if (MainCanvas.instance.stageType == 0)
          {
            MainCanvas.actors.addElement(new Bomb(1, objX, objY));
            MainCanvas.instance.bombsLeft++;
          }
          else
          {
            MapItem.addItem(objectType, objX, objY, drawMode);
          }
          break;
        case 69:
          if (MainCanvas.instance.stageType == 3)
          {
            MainCanvas.actors.addElement(new Bomb(5, objX, objY));
            MainCanvas.instance.bombsLeft++;
          }
          else
          {
            MapItem.addItem(objectType, objX, objY, drawMode);
          }
          break;
        case 13:
        case 12:
        case 11:
          break;
        case 14:
          MainCanvas.actors.addElement(new Bomb(2, objX, objY));
          MainCanvas.instance.bombsLeft++;
          break;
        default:
          MapItem.addItem(objectType, objX, objY, drawMode);
        }
      }
      MainCanvas.instance.loadStage = 5;
      // The collision grid is also stored column-major, at four times the tile resolution on each
      // axis.
      this.collisionGrid = new byte[this.mapRows * 4][this.mapCols * 4];
      for (int col = 0; col < this.mapCols * 4; ++col)
      {
        for (int row = 0; row < this.mapRows * 4; ++row)
        {
          this.collisionGrid[row][col] = dataInputStream.readByte();
        }
      }
      dataInputStream.close();
    }
    catch (Exception exception)
    {
      // Any read failure is only printed. Loading then continues with whatever was filled, and the
      // fixed spawns and setupView below still run.
      exception.printStackTrace();
    }
    // These per-map spawns are hard-coded and are added whatever the file contained.
    if (this.mapId == 1)
    {
      MainCanvas.spawnMonster("油桶", 9, 37);
      MainCanvas.spawnMonster("油桶", 11, 37);
      MainCanvas.spawnMonster("油桶", 13, 37);
      MainCanvas.actors.addElement(new ItemPickup(7, 96, 160));
    }
    else if (this.mapId == 2)
    {
      MainCanvas.actors.addElement(new ItemPickup(5, 112, 304));
    }
    else if (this.mapId == 3)
    {
      MainCanvas.actors.addElement(new ItemPickup(8, 112, 432));
      MainCanvas.actors.addElement(new ItemPickup(0, 128, 256));
    }
    else if (this.mapId == 5)
    {
      MainCanvas.actors.addElement(new ItemPickup(4, 304, 304));
    }
    MainCanvas.instance.loadStage = 5;
    // Runs last so that the buffer is built only after the layers are loaded.
    setupView();
  }

  /**
   * Maps a logic code to a spawn, using the tile column and row. Under stage type 5, codes 1, 2
   * and 6 all spawn the same monster as code 7.
   */
  private void spawnObject(int type, int col, int row)
  {
    switch (type)
    {
    case 1:
      if (MainCanvas.instance.stageType != 5)
      {
        MainCanvas.spawnMonster("党卫军", col, row);
      }
      else
      {
        MainCanvas.spawnMonster("火箭兵", col, row);
      }
      break;
    case 6:
      if (MainCanvas.instance.stageType != 5)
      {
        MainCanvas.spawnMonster("重机枪", col, row);
      }
      else
      {
        MainCanvas.spawnMonster("火箭兵", col, row);
      }
      break;
    case 7:
      MainCanvas.spawnMonster("火箭兵", col, row);
      break;
    case 2:
      if (MainCanvas.instance.stageType != 5)
      {
        MainCanvas.spawnMonster("军官", col, row);
      }
      else
      {
        MainCanvas.spawnMonster("火箭兵", col, row);
      }
      break;
    case 5:
      MainCanvas.spawnMonster("坦克", col, row);
      break;
    case 3:
      MainCanvas.spawnMonster("士兵", col, row);
      break;
    case 4:
      MainCanvas.spawnMonster("手雷兵", col, row);
      break;
    case 9:
      // start point: the camera starts 4 tiles left and 8 tiles above it
      int startCol = col - 4;
      int startRow = row - 8;
      if (startCol < 0)
      {
        startCol = 0;
      }
      if (startRow < 0)
      {
        startRow = 0;
      }
      MainCanvas.instance.startData = new int[] { this.mapId, startCol << 4, startRow << 4, col, row, 0 };
      this.scrollX = MainCanvas.instance.startData[1];
      this.scrollY = MainCanvas.instance.startData[2];
      if (this.mapId == 1)
      {
        MainCanvas.instance.createBoss(col, row);
      }
      break;
    // Unlike objects in the file's object list, which get pixel positions, the Bomb and Bomber
    // here receive tile column and row.
    case 11:
      MainCanvas.instance.effects.addElement(new Bomb(3, col, row));
      break;
    case 8:
      MainCanvas.instance.effects.addElement(new Bomber(1, col, row));
      break;
    case 12:
      MainCanvas.spawnMonster("油桶", col, row);
      break;
    default:
    }
  }

  // Bresenham walk from (x1, y1) to (x2, y2); a logic tile of type 10 blocks the line
  public final boolean hasLineOfSight(int x1, int y1, int x2, int y2)
  {
    // major is the longer axis span and minor the shorter; the loop steps one pixel along the
    // major axis per iteration and sometimes one along the minor axis.
    int major = Math.abs(x2 - x1);
    int minor = Math.abs(y2 - y1);
    if (Math.abs(y2 - y1) > Math.abs(x2 - x1))
    {
      minor = Math.abs(x2 - x1);
      major = Math.abs(y2 - y1);
    }
    // Starting at -major centres the rounding. For (0,0) to (4,2), major is 4 and minor 2, and the
    // loop visits (0,0), (1,1), (2,1), (3,2) and (4,2), ending exactly on the target.
    int error = -major;
    int step = 0;
    int offset = 0;
    int n = 0;
    // Both endpoints are tested, since the loop runs major+1 times.
    while (n <= major)
    {
      int px = 0;
      int py = 0;
      // There are eight octant branches. Each decides whether step goes to x or to y, and which
      // signs apply, for the direction from the start point to the target.
      if (x2 >= x1 && y2 >= y1 && x2 - x1 >= y2 - y1)
      {
        px = x1 + step;
        py = y1 + offset;
      }
      else if (x2 >= x1 && y2 > y1 && x2 - x1 < y2 - y1)
      {
        px = x1 + offset;
        py = y1 + step;
      }
      else if (x2 < x1 && y2 > y1 && x1 - x2 < y2 - y1)
      {
        px = x1 - offset;
        py = y1 + step;
      }
      else if (x2 <= x1 && y2 >= y1 && x1 - x2 >= y2 - y1)
      {
        px = x1 - step;
        py = y1 + offset;
      }
      else if (x2 < x1 && y2 < y1 && x1 - x2 > y1 - y2)
      {
        px = x1 - step;
        py = y1 - offset;
      }
      else if (x2 <= x1 && y2 <= y1 && x1 - x2 <= y1 - y2)
      {
        px = x1 - offset;
        py = y1 - step;
      }
      else if (x2 >= x1 && y2 <= y1 && x2 - x1 <= y1 - y2)
      {
        px = x1 + offset;
        py = y1 - step;
      }
      else if (x2 > x1 && y2 < y1 && x2 - x1 > y1 - y2)
      {
        px = x1 + step;
        py = y1 - offset;
      }
      // Points are in pixels and are shifted to tiles for the lookup; points with negative py are
      // not tested.
      if (py >= 0 && logicLayer[py >> 4][px >> 4][0] == 10)
      {
        return false;
      }
      ++step;
      // When the accumulated error reaches zero, the minor axis advances one pixel and the error
      // drops by 2*major.
      if ((error += 2 * minor) >= 0)
      {
        ++offset;
        error -= 2 * major;
      }
      ++n;
    }
    return true;
  }

  /**
   * Draws the overlay layer straight onto g after the same scroll clamping as paint; it does not
   * use or change buffer.
   */
  protected final void drawBackground(Graphics g)
  {
    if (MainCanvas.instance.alarmMode && MainCanvas.instance.stageType != 4)
    {
      return;
    }
    // Stage type 4 draws frontImage twice, at x 0 and at x 88, the second with transform 2.
    if (MainCanvas.instance.stageType == 4)
    {
      g.drawImage(this.frontImage, 0, 0, 0);
      GameUtil.drawTransformedImage(g, this.frontImage, 88, 0, 0, 0, this.frontImage.getWidth(), this.frontImage.getHeight(), 2);
      return;
    }
    if (this.scrollX < 0)
      this.scrollX = 0;
    if (this.scrollY < 0)
      this.scrollY = 0;
    if (this.scrollX > this.mapPixelWidth - 176)
      this.scrollX = (this.mapPixelWidth - 176);
    if (this.scrollY > this.mapPixelHeight - this.viewHeight)
      this.scrollY = (this.mapPixelHeight - this.viewHeight);
    int startCol = this.scrollX >> 4;
    int startRow = this.scrollY >> 4;
    // 11 columns fill 176 pixels, and one more covers a partly visible column.
    int endCol = startCol + 11 + 1;
    int endRow = startRow + (this.viewHeight >> 4) + 1;
    for (int row = startRow; row < endRow && row < this.mapRows; ++row)
    {
      for (int col = startCol; col < endCol && col < this.mapCols; ++col)
      {
        // Cells with a tile byte of 0 are skipped; those with a frame byte of 0 are skipped
        // inside.
        int tile = this.overlayLayer[row][col][0] - 1;
        int transform = this.overlayLayer[row][col][2];
        int frame = this.overlayLayer[row][col][1] - 1;
        if (tile > -1)
        {
          int drawX = (col << 4) - this.scrollX;
          int drawY = (row << 4) - this.scrollY + MainCanvas.screenOffset;
          // Transform bytes below zero wrap into 0..7; for example, -2 becomes 6.
          if (transform < 0)
            transform += 8;
          if (frame > -1)
            GameUtil.drawTransformedImage(g, this.tileImages[tile], drawX, drawY, frame << 4, 0, this.tileSize, this.tileSize, transform);
        }
      }
    }
  }

  /**
   * Synchronized on this view, since it both redraws tiles into buffer and reads the cached range.
   */
  public final synchronized void paint(Graphics g)
  {
    if (MainCanvas.instance.alarmMode)
      return;
    if (MainCanvas.instance.stageType == 4)
    {
      // In stage type 4, buffer is the scene image and is drawn whole.
      g.drawImage(this.buffer, 0, 0, 0);
      return;
    }
    if (this.scrollX < 0)
      this.scrollX = 0;
    if (this.scrollY < 0)
      this.scrollY = 0;
    if (this.scrollX > this.mapPixelWidth - this.viewWidth)
      this.scrollX = (this.mapPixelWidth - this.viewWidth);
    if (this.scrollY > this.mapPixelHeight - this.viewHeight)
      this.scrollY = (this.mapPixelHeight - this.viewHeight);
    int leftCol = this.scrollX >> 4;
    int topRow = this.scrollY >> 4;
    // The column range is inclusive. With scrollX 0 and viewWidth 176, rightCol is 11, so 12
    // columns are in use, which exactly fills the 192-pixel buffer.
    int rightCol = this.scrollX + this.viewWidth >> 4;
    int bottomRow = this.scrollY + this.viewHeight >> 4;
    // render only the tile columns and rows that newly scrolled into view
    if (leftCol != this.cachedLeftCol || rightCol != this.cachedRightCol)
    {
      // A call draws at most one of the two horizontal directions. For example, scrollX moving
      // from 20 to 40 changes rightCol from 12 to 13, so only column 13 is drawn; it lands at
      // buffer column 13 % 12 = 1, replacing column 1, which has just left the view.
      if (rightCol > this.cachedRightCol)
        drawTiles(this.cachedRightCol + 1, topRow, rightCol, bottomRow);
      else if (leftCol < this.cachedLeftCol)
        drawTiles(leftCol, topRow, this.cachedLeftCol - 1, bottomRow);
      // The cached range is updated even when neither branch drew, keeping it equal to the current
      // view.
      this.cachedLeftCol = leftCol;
      this.cachedRightCol = rightCol;
    }
    if (topRow != this.cachedTopRow || bottomRow != this.cachedBottomRow)
    {
      if (bottomRow > this.cachedBottomRow)
        drawTiles(leftCol, this.cachedBottomRow + 1, rightCol, bottomRow);
      else if (topRow < this.cachedTopRow)
        drawTiles(leftCol, topRow, rightCol, this.cachedTopRow - 1);
      this.cachedTopRow = topRow;
      this.cachedBottomRow = bottomRow;
    }
    // the buffer wraps around, so the view is drawn in up to four pieces
    int bufferWidth = this.buffer.getWidth();
    int bufferHeight = this.buffer.getHeight();
    // For example, with bufferWidth 192 and scrollX 100, srcX is 100 and endX is 276 % 192 = 84.
    // Because srcX > endX the view wraps, and it is drawn as 92 pixels from buffer x 100 followed
    // by 84 pixels from buffer x 0.
    int srcX = this.scrollX % bufferWidth;
    int srcY = this.scrollY % bufferHeight;
    int endX = (this.scrollX + this.viewWidth) % bufferWidth;
    int endY = (this.scrollY + this.viewHeight) % bufferHeight;
    boolean noWrapX = srcX <= endX;
    boolean noWrapY = srcY <= endY;
    if (noWrapX && noWrapY)
    {
      drawRegion(g, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
      return;
    }
    // Only the horizontal span wraps here, so two side-by-side pieces are drawn.
    if (noWrapY)
    {
      int firstWidth = bufferWidth - srcX;
      drawRegion(g, srcX, srcY, firstWidth, this.viewHeight, 0, 0);
      drawRegion(g, 0, srcY, endX, this.viewHeight, firstWidth, 0);
      return;
    }
    if (noWrapX)
    {
      int firstHeight = bufferHeight - srcY;
      drawRegion(g, srcX, srcY, this.viewWidth, firstHeight, 0, 0);
      drawRegion(g, srcX, 0, this.viewWidth, endY, 0, firstHeight);
    }
    else
    {
      // Both spans wrap, so the four corners of the buffer are placed in the four quarters of the
      // screen.
      int firstWidth = bufferWidth - srcX;
      int firstHeight = bufferHeight - srcY;
      drawRegion(g, srcX, srcY, firstWidth, firstHeight, 0, 0);
      drawRegion(g, 0, srcY, endX, firstHeight, firstWidth, 0);
      drawRegion(g, srcX, 0, firstWidth, endY, 0, firstHeight);
      drawRegion(g, 0, 0, endX, endY, firstWidth, firstHeight);
    }
  }

  /**
   * Copies buffer's rectangle at (srcX, srcY) to the screen at (destX, destY), shifted down by
   * screenOffset.
   */
  private void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
  {
    // The clip limits the full-buffer draw to this one piece. It stays set after return, so any
    // later drawing on g is clipped to it.
    g.setClip(destX, destY + MainCanvas.screenOffset, width, height);
    g.drawImage(this.buffer, destX - srcX, destY - srcY + MainCanvas.screenOffset, 0);
  }

  /**
   * Moves each axis by the player's speed per call, based on how far the target lies from the
   * scroll edge compared with the margins. The target is an aim point rather than the player's
   * position.
   */
  private void panCamera(int targetX, int targetY)
  {
    if (targetY - this.scrollY < this.topMargin)
      this.scrollY -= MainCanvas.player.speed;
    if (targetY - this.scrollY > 208 - this.topMargin)
      this.scrollY += MainCanvas.player.speed;
    if (targetX - this.scrollX < this.sideMargin)
      this.scrollX -= MainCanvas.player.speed;
    if (targetX - this.scrollX <= 176 - this.sideMargin)
      return;
    this.scrollX += MainCanvas.player.speed;
  }

  /**
   * Does nothing in stage type 4. In other stage types it moves the camera a quarter of the
   * remaining gap per call, so the scroll eases toward its goal.
   */
  protected final void followPlayer()
  {
    if (MainCanvas.instance.stageType == 4)
    {
      return;
    }
    // In player states 13 and 14 the camera follows the aim point at fixed speed instead of
    // easing.
    if (MainCanvas.player.state == 13 || MainCanvas.player.state == 14)
    {
      panCamera(MainCanvas.player.aimX, MainCanvas.player.aimY);
    }
    else
    {
      // Directions 0 and 1 centre x at 88, half of 176, and pull y by the top or bottom margin.
      // Directions 2 and 3 centre y at 104, half of 208, and pull x by the side margin. Directions
      // 4-7 pull both axes by the margins.
      switch (MainCanvas.player.direction)
      {
      case 0:
        if (MainCanvas.player.y - this.scrollY < this.topMargin)
          this.scrollY -= this.scrollY - (MainCanvas.player.y - this.topMargin) >> 2;
        if (MainCanvas.player.x - this.scrollX < 88)
          this.scrollX -= this.scrollX - (MainCanvas.player.x - 88) >> 2;
        else if (MainCanvas.player.x - this.scrollX > 88)
          this.scrollX += MainCanvas.player.x - 88 - this.scrollX >> 2;
        break;
      case 3:
        if (MainCanvas.player.x - this.scrollX > 176 - this.sideMargin)
          this.scrollX += MainCanvas.player.x - 176 + this.sideMargin - this.scrollX >> 2;
        if (MainCanvas.player.y - this.scrollY < 104)
          this.scrollY -= this.scrollY - (MainCanvas.player.y - 104) >> 2;
        else if (MainCanvas.player.y - this.scrollY > 104)
          this.scrollY += MainCanvas.player.y - 104 - this.scrollY >> 2;
        break;
      case 2:
        if (MainCanvas.player.x - this.scrollX < this.sideMargin)
          this.scrollX -= this.scrollX - (MainCanvas.player.x - this.sideMargin) >> 2;
        if (MainCanvas.player.y - this.scrollY < 104)
          this.scrollY -= this.scrollY - (MainCanvas.player.y - 104) >> 2;
        else if (MainCanvas.player.y - this.scrollY > 104)
          this.scrollY += MainCanvas.player.y - 104 - this.scrollY >> 2;
        break;
      case 1:
        if (MainCanvas.player.y - this.scrollY > 208 - this.bottomMargin)
          this.scrollY += MainCanvas.player.y - 208 + this.bottomMargin - this.scrollY >> 2;
        if (MainCanvas.player.x - this.scrollX < 88)
          this.scrollX -= this.scrollX - (MainCanvas.player.x - 88) >> 2;
        else if (MainCanvas.player.x - this.scrollX > 88)
          this.scrollX += MainCanvas.player.x - 88 - this.scrollX >> 2;
        break;
      case 7:
        if (MainCanvas.player.y - this.scrollY > 208 - this.bottomMargin)
          this.scrollY += MainCanvas.player.y - 208 + this.bottomMargin - this.scrollY >> 2;
        if (MainCanvas.player.x - this.scrollX > 176 - this.sideMargin)
          this.scrollX += MainCanvas.player.x - 176 + this.sideMargin - this.scrollX >> 2;
        break;
      case 6:
        if (MainCanvas.player.y - this.scrollY > 208 - this.bottomMargin)
          this.scrollY += MainCanvas.player.y - 208 + this.bottomMargin - this.scrollY >> 2;
        if (MainCanvas.player.x - this.scrollX < this.sideMargin)
          this.scrollX -= this.scrollX - (MainCanvas.player.x - this.sideMargin) >> 2;
        break;
      case 5:
        if (MainCanvas.player.y - this.scrollY < this.topMargin)
          this.scrollY -= this.scrollY - (MainCanvas.player.y - this.topMargin) >> 2;
        if (MainCanvas.player.x - this.scrollX > 176 - this.sideMargin)
          this.scrollX += MainCanvas.player.x - 176 + this.sideMargin - this.scrollX >> 2;
        break;
      case 4:
        if (MainCanvas.player.y - this.scrollY < this.topMargin)
          this.scrollY -= this.scrollY - (MainCanvas.player.y - this.topMargin) >> 2;
        if (MainCanvas.player.x - this.scrollX < this.sideMargin)
          this.scrollX -= this.scrollX - (MainCanvas.player.x - this.sideMargin) >> 2;
      }
    }
  }

  /**
   * Redraws every visible tile into the buffer, after clamping scroll to the map, and records that
   * range as cached; setupView calls it after clearing the buffer.
   */
  private void updateVisibleTiles()
  {
    if (this.scrollX < 0)
      this.scrollX = 0;
    if (this.scrollY < 0)
      this.scrollY = 0;
    if (this.scrollX > this.mapPixelWidth - this.viewWidth)
      this.scrollX = (this.mapPixelWidth - this.viewWidth);
    if (this.scrollY > this.mapPixelHeight - this.viewHeight)
      this.scrollY = (this.mapPixelHeight - this.viewHeight);
    // Right and bottom are inclusive: with scrollY 0 and viewHeight 208, cachedBottomRow is 13,
    // giving 14 rows, which is the buffer height of 224 pixels.
    this.cachedLeftCol = (this.scrollX >> 4);
    this.cachedTopRow = (this.scrollY >> 4);
    this.cachedRightCol = (this.scrollX + this.viewWidth >> 4);
    this.cachedBottomRow = (this.scrollY + this.viewHeight >> 4);
    drawTiles(this.cachedLeftCol, this.cachedTopRow, this.cachedRightCol, this.cachedBottomRow);
  }

  /**
   * Draws the inclusive tile range into the wrap-around buffer, stopping at the map's last row and
   * column.
   */
  private void drawTiles(int fromCol, int fromRow, int toCol, int toRow)
  {
    // Positions wrap modulo the buffer's size in tiles. With 12 buffer columns, map column 13
    // lands at buffer x 16.
    int bufferCols = this.buffer.getWidth() >> 4;
    int bufferRows = this.buffer.getHeight() >> 4;
    int tile = 0;
    int frame = 0;
    int transform = 0;
    int destX = 0;
    for (int row = fromRow; row <= toRow && row < this.mapRows; ++row)
    {
      for (int col = fromCol; col <= toCol && col < this.mapCols; ++col)
      {
        tile = this.baseLayer[row][col][0] - 1;
        transform = this.baseLayer[row][col][2];
        if ((frame = this.baseLayer[row][col][1] - 1) > -1)
        {
          destX = col % bufferCols << 4;
          int destY = row % bufferRows << 4;
          GameUtil.drawTransformedImage(this.graphics, this.tileImages[tile], destX, destY, frame << 4, 0, this.tileSize, this.tileSize, transform);
        }
        else
        {
          // Cells with no frame are filled black so that a tile left over from an earlier wrap
          // does not show through.
          destX = col % bufferCols << 4;
          int destY = row % bufferRows << 4;
          this.graphics.setColor(0);
          this.graphics.fillRect(destX, destY, this.tileSize, this.tileSize);
        }
      }
    }
  }
}
