/*
 * Loads a stage from resources in small steps, then draws it and answers map queries about it.
 * advanceLoad is called repeatedly until it returns true, and its steps must run in order: the
 * sheet column count found early is needed to decode the tile map read later. After loading,
 * updateCamera derives the static camera from the followed character. render then copies only
 * newly exposed tile columns and rows into a wrapping 14×9 tile buffer and blits it, while the
 * collision queries and updateChunks work on the same map and camera. One shared instance is kept;
 * enterStage reuses, resets or replaces it, and unloadStage drops it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StageMap
  implements Screen
{
  /**
   * The single shared map; created by enterStage, cleared by unloadStage and returned by
   * getInstance.
   */
  private static StageMap instance = null;

  /**
   * Current step of advanceLoad, 0 to 6; static, so it belongs to whichever instance is loading. 5
   * means loaded, and 6 means reset the current stage without reading files.
   */
  private static int loadState;

  /**
   * Sub-step inside load step 0; setStagePath resets both counters.
   */
  private static int loadSubState;

  /**
   * Collision ids indexed [tile row][tile column], read from the stage's .line resource.
   */
  private byte[][] collision;

  /**
   * The 8×8 cells of each tile definition, indexed [definition][local x][local y]. Each byte packs
   * the sheet column in the high nibble and the row in the low nibble; 0 and -1 mean no tile.
   */
  private byte[][][] tileIndex;

  /**
   * Flip index per cell, laid out like tileIndex and looked up in tileFlips when drawing.
   */
  private byte[][][] tileAux;

  /**
   * One byte per 8×8-tile chunk, indexed [chunk x][chunk y]. It is read unsigned: 0 is empty and n
   * selects tile definition n-1.
   */
  private byte[][] chunkTiles;

  private String stagePath;

  private int worldIndex;

  private int levelIndex;

  private static boolean needsRefresh = false;

  /**
   * Top-left of the view in map pixels. It is negative on maps shorter than the 240-pixel view,
   * which centers them.
   */
  private static int cameraX;

  private static int cameraY;

  /**
   * Left camera limit in pixels, set by lockCameraX; getTileId also reports tiles left of it as
   * solid.
   */
  private static int lockX = 0;

  private static int lockY = 0;

  /**
   * Ring-buffer slot, in tiles, that holds map column tileOffsetX; it wraps within 0..13, and
   * viewTileY within 0..8.
   */
  private int viewTileX;

  private int viewTileY;

  /**
   * Wrapping 448×288 buffer of 14×9 tiles; it is allocated once and kept across stages.
   */
  public static Image2 mapImage;

  /**
   * Graphics of mapImage; render and resetView draw into it.
   */
  public static GameGraphics screen;

  /**
   * Remaining shake steps, counted down by updateCamera.
   */
  private static int shakeTimer;

  private PlayerCharacter target;

  private boolean dirty = false;

  /**
   * Map tile coordinates of the column and row stored at viewTileX and viewTileY.
   */
  private int tileOffsetX;

  private int tileOffsetY;

  private int viewX;

  private int viewY;

  /**
   * Scratch values used while render draws one cell.
   */
  private int tileSubX;

  private int tileSubY;

  private int tileValue;

  private int mapWidth;

  private int mapHeight;

  /**
   * Chunk position from the previous updateChunks call, used to tell which way the player crossed.
   */
  private int lastTileX;

  private int lastTileY;

  private int bgColor;

  private static Image2 cloudImage;

  private static CloudSprite cloudSprite;

  private static Image2 blankImageA = Image2.create(1, 1);

  private static Image2 blankImageB = Image2.create(1, 1);

  private static final int[] stageBgColors = { 171007, 4475987, 16236124, 2960685 };

  /**
   * Indexed [world][level]; the last world has a single level. Each suffix is appended to
   * "/s/stage" to form the resource base path, e.g. world 0 level 1 gives "/s/stage1_2".
   */
  private static final String[][] stageSuffixes = { { "1_1", "1_2" }, { "2_1", "2_2" }, { "5_1", "5_2" },
      { "_final" } };

  /**
   * One tile sheet per world, so stages of one world share a sheet.
   */
  private static final String[] stageImages = { "/stage1.png", "/stage2.png", "/stage5.png", "/stage2.png" };

  /**
   * Each entry is {x, y, frame}. renderClouds stops at the first entry past the right edge, so
   * entries must stay in ascending x.
   */
  private static final int[][] cloudLayout = { 
	  { 0, 24, 0 }, 
	  { 60, 80, 1 }, 
	  { 100, 0, 1 }, 
	  { 120, 44, 0 }, 
	  { 216, 58, 1 }, 
	  { 296, 12, 0 }, 
	  { 352, 72, 0 }, 
	  { 386, 36, 1 }
  };

  private Image2 sheet = null;

  private int sheetCols;

  /**
   * Maps a stored flip index 0..7 to the transform value passed to Draw.drawRegion.
   */
  private static final int[] tileFlips = { 0, 5, 3, 6, 2, 7, 1, 4 };

  /**
   * Span in chunks of the band activated ahead of the player; farRadius is the span deactivated
   * behind.
   */
  private static int nearRadius = 3;

  private static int farRadius = 7;

  private StageMap(int worldIndex, int levelIndex)
  {
    setStageIndex(worldIndex, levelIndex);
  }

  private void setStageIndex(int worldIndex, int levelIndex)
  {
    this.worldIndex = worldIndex;
    this.levelIndex = levelIndex;
    this.dirty = false;
  }

  /**
   * Performs one loading step per call and returns false until loading ends. Step 5 resets the
   * view and returns true on this and every later call. Calling System.gc after each step spreads
   * the loading over several calls.
   */
  public final boolean advanceLoad()
  {
    switch (loadState)
    {
    case 0:
      switch (loadSubState)
      {
      case 0:
        resetView();
        break;
      // Must run before load step 2, because readModMap divides by sheetCols. The sheet is kept
      // when unload skipped images, so a stage of the same world reuses it.
      case 1:
        if (this.sheet == null)
        {
          this.sheet = Image2.create(ResourceLoader.loadResource(stageImages[this.worldIndex]));
          // Number of 32-pixel tile columns in the sheet; e.g. a 256-pixel-wide sheet gives 8.
          this.sheetCols = (this.sheet.getWidth() >> 5);
        }
        break;
      case 2:
        PlayerCharacter.loadResources();
        break;
      case 3:
        // repeat this step until the assets report completion
        if (!Assets.loadStep())
          loadSubState -= 1;
        break;
      // Hands over to the file-reading steps; loadSubState still increments below but is no longer
      // read.
      case 4:
        Counter.loadWorld(this.worldIndex);
        loadState = 1;
      }

      loadSubState += 1;
      break;
    case 1:
      String path = this.stagePath;
      try
      {
        path = Draw.join(path, ".line");
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
        this.mapWidth = stream.readInt();
        this.mapHeight = stream.readInt();
        // The file stores the grid column by column (outer loop over width), while the array is
        // indexed row first.
        this.collision = new byte[this.mapHeight][this.mapWidth];
        for (int i = 0; i < this.mapWidth; i++)
          for (int j = 0; j < this.mapHeight; j++)
          {
            this.collision[j][i] = stream.readByte();
          }

        // center maps that are not taller than the screen
        if (240 >= this.mapHeight << 5)
          cameraY = (((this.mapHeight << 5) - 240) / 2);
        stream.close();
        System.gc();
      }
      catch (Exception e)
      {
      }

      loadState = 2;
      break;
    case 2:
      readModMap(this.stagePath);
      loadState = 3;
      break;
    case 3:
      Counter.loadStage(this.stagePath);
      loadState = 4;
      break;
    case 4:
      path = this.stagePath;
      DataInputStream stream = null;
      try
      {
        // Object data for the chunks; the stream is closed in finally even if Chunk.load fails.
        path = Draw.join(path, ".modobj");
        stream = new DataInputStream("".getClass().getResourceAsStream(path));
        Chunk.load(stream);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        if (stream != null)
          try
          {
            stream.close();
          }
          catch (IOException e1)
          {
            e1.printStackTrace();
          }
      }
      // Makes the next updateChunks call activate the 3×3 chunks around the player.
      needsRefresh = true;
      // Assets loads stage data from the path only when Chunk.load left no grid.
      if (Chunk.grid == null)
        Assets.loadStage(this.stagePath);
      loadState = 5;
      break;
    case 5:
      resetView();
      return true;
    // Reached through enterStage when the stage is already loaded. It clears runtime state in the
    // helpers without reading any files, and the next call then reaches step 5.
    case 6:
      Chunk.resetAll();
      Assets.reset();
      HudPainter.reset();
      Counter.reset();
      needsRefresh = true;
      loadState = 5;
    }

    System.gc();
    return false;
  }

  public static void drawSplash(GameGraphics g, int x, int y)
  {
    Draw.drawText(g, GameScreen.texts[18], x, y, 17);
  }

  /**
   * Restarts the loader at step 0 for the new path.
   */
  private void setStagePath(String path)
  {
    this.stagePath = path;
    loadState = 0;
    loadSubState = 0;
  }

  /**
   * Keeps mapImage as a ring of 14 columns and 9 rows. Each loop moves tileOffset one tile toward
   * the camera tile, draws only the entering column or row into the slot of the one leaving, and
   * advances the ring position, so a scroll of n tiles costs n strips. After resetView, the
   * vertical loop scrolls rows in from above across all 14 columns, which refills the buffer.
   */
  public final void render(GameGraphics g)
  {
    this.viewX = cameraX;
    this.viewY = cameraY;
    // Integer division truncates toward zero, so viewX 70 gives tile 2 and a view at -40 gives
    // tile -1.
    int tileX = this.viewX / 32;
    int tileY = this.viewY / 32;
    while (tileX > this.tileOffsetX)
    {
      for (int i = 0; i < 9; i++)
      {
        // Moving right: the entering column lies 14 to the right of tileOffsetX and goes into the
        // slot at viewTileX that column tileOffsetX is vacating.
        int mapX = this.tileOffsetX + 14;
        int mapY = this.tileOffsetY;
        if ((mapX >= 0) && (mapX < this.mapWidth) && (mapY >= 0) && (mapY + i < this.mapHeight))
        {
          this.tileSubX = (mapX & 0x7);
          this.tileSubY = (mapY + i & 0x7);
          // Selects the 8×8 chunk holding this tile; tileSubX and tileSubY pick the cell inside
          // it.
          this.tileValue = this.chunkTiles[(mapX >> 3)][(mapY + i >> 3)];
          // Blanks the slot first so the tile previously there does not show through an empty
          // cell.
          Draw.fillBox(screen, this.viewTileX << 5, (i + this.viewTileY) % 9 << 5, 32, 32);
          if (this.tileValue != 0)
          {
            // Chunk bytes are unsigned, so byte -1 becomes 255 and selects definition 254.
            if (this.tileValue < 0)
              this.tileValue = (this.tileValue + 256);
            drawTile(
              screen, 
              this.tileIndex[(this.tileValue - 1)][this.tileSubX][this.tileSubY], 
              this.viewTileX << 5, 
              (i + this.viewTileY) % 9 << 5, 
              this.tileAux[(this.tileValue - 1)][this.tileSubX][this.tileSubY]);
          }
        }
      }
      this.tileOffsetX += 1;
      this.viewTileX += 1;
      if (this.viewTileX > 13)
        this.viewTileX = 0;
    }
    // Moving left: the ring position steps back first, and the column now at tileOffsetX is drawn
    // into it.
    while (tileX < this.tileOffsetX)
    {
      this.tileOffsetX -= 1;
      this.viewTileX -= 1;
      if (this.viewTileX < 0)
        this.viewTileX = 13;
      for (int i = 0; i < 9; i++)
      {
        int mapX = this.tileOffsetX;
        int mapY = this.tileOffsetY;
        if ((mapX >= 0) && (mapX < this.mapWidth) && (mapY >= 0) && (mapY + i < this.mapHeight))
        {
          this.tileSubX = (mapX & 0x7);
          this.tileSubY = (mapY + i & 0x7);
          this.tileValue = this.chunkTiles[(mapX >> 3)][(mapY + i >> 3)];
          Draw.fillBox(screen, this.viewTileX << 5, (i + this.viewTileY) % 9 << 5, 32, 32);
          if (this.tileValue != 0)
          {
            if (this.tileValue < 0)
              this.tileValue = (this.tileValue + 256);
            drawTile(
              screen, 
              this.tileIndex[(this.tileValue - 1)][this.tileSubX][this.tileSubY], 
              this.viewTileX << 5, 
              (i + this.viewTileY) % 9 << 5, 
              this.tileAux[(this.tileValue - 1)][this.tileSubX][this.tileSubY]);
          }
        }
      }
    }
    // Moving down: the row 9 below tileOffsetY enters at viewTileY, and columns wrap within the 14
    // slots.
    while (tileY > this.tileOffsetY)
    {
      for (int i = 0; i < 14; i++)
      {
        int mapX = this.tileOffsetX;
        int mapY = this.tileOffsetY + 9;
        if ((mapX >= 0) && (mapX + i < this.mapWidth) && (mapY >= 0) && (mapY < this.mapHeight))
        {
          this.tileSubX = (mapX + i & 0x7);
          this.tileSubY = (mapY & 0x7);
          this.tileValue = this.chunkTiles[(mapX + i >> 3)][(mapY >> 3)];
          Draw.fillBox(screen, (i + this.viewTileX) % 14 << 5, this.viewTileY << 5, 32, 32);
          if (this.tileValue != 0)
          {
            if (this.tileValue < 0)
              this.tileValue = (this.tileValue + 256);
            drawTile(
              screen, 
              this.tileIndex[(this.tileValue - 1)][this.tileSubX][this.tileSubY], 
              (i + this.viewTileX) % 14 << 5, 
              this.viewTileY << 5, 
              this.tileAux[(this.tileValue - 1)][this.tileSubX][this.tileSubY]);
          }
        }
      }
      this.tileOffsetY += 1;
      this.viewTileY += 1;
      if (this.viewTileY > 8)
        this.viewTileY = 0;
    }
    // Moving up mirrors the leftward case, with rows.
    while (tileY < this.tileOffsetY)
    {
      this.tileOffsetY -= 1;
      this.viewTileY -= 1;
      if (this.viewTileY < 0)
        this.viewTileY = 8;
      for (int i = 0; i < 14; i++)
      {
        int mapX = this.tileOffsetX;
        int mapY = this.tileOffsetY;
        if ((mapX >= 0) && (mapX + i < this.mapWidth) && (mapY >= 0) && (mapY < this.mapHeight))
        {
          this.tileSubX = (mapX + i & 0x7);
          this.tileSubY = (mapY & 0x7);
          this.tileValue = this.chunkTiles[(mapX + i >> 3)][(mapY >> 3)];
          Draw.fillBox(screen, (i + this.viewTileX) % 14 << 5, this.viewTileY << 5, 32, 32);
          if (this.tileValue != 0)
          {
            if (this.tileValue < 0)
              this.tileValue = (this.tileValue + 256);
            drawTile(
              screen, 
              this.tileIndex[(this.tileValue - 1)][this.tileSubX][this.tileSubY], 
              (i + this.viewTileX) % 14 << 5, 
              this.viewTileY << 5, 
              this.tileAux[(this.tileValue - 1)][this.tileSubX][this.tileSubY]);
          }
        }
      }
    }
    g.setClip(0, 0, 400, 240);
    // Sub-tile scroll, 0 to -31 for a positive view; e.g. viewX 70 gives -6.
    int offsetX = -this.viewX % 32;
    int offsetY = -this.viewY % 32;
    // the map buffer wraps around, so it is drawn in four parts
    g.drawRegion(
      mapImage, 
      this.viewTileX << 5, 
      this.viewTileY << 5, 
      (14 - this.viewTileX) << 5, 
      (9 - this.viewTileY) << 5, 
      0, 
      offsetX, 
      offsetY, 
      0);
    // Buffer rows above viewTileY hold the rows after the wrap, so they are placed below the first
    // part.
    g.drawRegion(
      mapImage, 
      this.viewTileX << 5, 
      0, 
      (14 - this.viewTileX) << 5, 
      this.viewTileY << 5, 
      0, 
      offsetX, 
      ((9 - this.viewTileY) << 5) + offsetY, 
      0);
    // Likewise, columns left of viewTileX are placed to the right.
    g.drawRegion(
      mapImage, 
      0, 
      this.viewTileY << 5, 
      this.viewTileX << 5, 
      (9 - this.viewTileY) << 5, 
      0, 
      ((14 - this.viewTileX) << 5) + offsetX, 
      offsetY, 
      0);
    g.drawRegion(
      mapImage, 
      0, 
      0, 
      this.viewTileX << 5, 
      this.viewTileY << 5, 
      0, 
      ((14 - this.viewTileX) << 5) + offsetX, 
      ((9 - this.viewTileY) << 5) + offsetY, 
      0);
  }

  /**
   * For the same world and level, only step 6 runs. Otherwise the old stage is unloaded, with
   * images dropped only when the world changes, and the loader restarts on the new path. The lock
   * limits return to 0 in every case.
   */
  public static StageMap enterStage(int world, int level)
  {
    if (instance == null)
    {
      instance = new StageMap(world, level);
      String path = "/s/stage" + stageSuffixes[world][level];
      instance.setStagePath(path);
      instance.bgColor = stageBgColors[world];
    }
    else if ((instance.worldIndex == world) && (instance.levelIndex == level))
    {
      loadState = 6;
    }
    else
    {
      boolean reloadAssets = instance.worldIndex != world;
      instance.unload(reloadAssets);
      instance.setStageIndex(world, level);
      String path = "/s/stage" + stageSuffixes[world][level];
      instance.setStagePath(path);
      instance.bgColor = stageBgColors[world];
    }
    lockX = 0;
    lockY = 0;
    return instance;
  }

  public static StageMap getInstance()
  {
    return instance;
  }

  /**
   * Centers the followed character in the 400×240 view; does nothing until setTarget is called.
   */
  public final void updateCamera()
  {
    if (this.target == null)
      return;
    cameraX = (this.target.getX() - 200);
    // Example: a 5-row map is 160 pixels, so cameraY is (160-240)/2 = -40, which draws map row 0
    // at 40 pixels down the screen.
    if (240 < this.mapHeight << 5)
      cameraY = (this.target.getY() - 120);
    else
      cameraY = (((this.mapHeight << 5) - 240) / 2);
    // X stays between lockX and 401 px before the right map edge. Y is clamped only when the map
    // is taller than the view; a shorter map stays centered.
    if (cameraX < 0 + lockX)
      cameraX = (0 + lockX);
    else if (cameraX > (0 + (this.mapWidth << 5) - 400 - 1))
      cameraX = (0 + (this.mapWidth << 5) - 400 - 1);
    if (240 < this.mapHeight << 5) {
      if (cameraY < 0)
        cameraY = 0;
      else if (cameraY > 0 + (this.mapHeight << 5) - 240)
        cameraY = (0 + (this.mapHeight << 5) - 240);
    }
    // Example: starting at 8, the offsets run -3, +2, -2, +1, -1, then 0. The camera is re-clamped
    // afterwards so the shake never shows outside the map; Y only on a map taller than the view.
    if (shakeTimer > 0)
    {
      int intensity = --shakeTimer * 6 / 14;
      cameraY += (shakeTimer % 2 == 0 ? intensity : -intensity);
      if (cameraX < 0)
        cameraX = 0;
      if (cameraX + 400 > this.mapWidth << 5)
        cameraX = ((this.mapWidth << 5) - 400);
      if (240 < this.mapHeight << 5) {
        if (cameraY < 0)
          cameraY = 0;
        if (cameraY + 240 > this.mapHeight << 5)
          cameraY = ((this.mapHeight << 5) - 240);
      }
    }
  }

  /**
   * Restarts the shake at 8 steps; updateCamera then shrinks it by one step per call.
   */
  public static void triggerShake(int duration)
  {
    shakeTimer = 8;
  }

  public final void setTarget(PlayerCharacter target)
  {
    this.target = target;
  }

  public static int getCameraX()
  {
    return cameraX;
  }

  public static int getCameraYAt(int y)
  {
    return cameraY;
  }

  /**
   * Pins the left limit at the current view, so the camera cannot scroll back and getTileId
   * reports tiles left of it as -1.
   */
  public static void lockCameraX()
  {
    lockX = cameraX;
  }

  public static int getCameraY()
  {
    return cameraY;
  }

  public final int getPixelHeight()
  {
    return this.mapHeight << 5;
  }

  public final int getPixelWidth()
  {
    return this.mapWidth << 5;
  }

  /**
   * Returns a new tile object from the registry for the collision id, or null outside the map;
   * unlike getTileId, it ignores lockX.
   */
  public final Tile getTileObjectAt(int tileX, int tileY)
  {
    if ((tileX >= 0) && (tileX < this.mapWidth) && (tileY >= 0) && (tileY < this.mapHeight))
      return TileRegistry.get(this.collision[tileY][tileX]).create();
    return null;
  }

  /**
   * Returns the collision id. It gives -1 for tiles left of lockX and for columns beyond either
   * side within the map's rows, and 0 above or below the map.
   */
  public final int getTileId(int tileX, int tileY)
  {
    if ((tileX >= 0) && (tileX < this.mapWidth) && (tileY >= 0) && (tileY < this.mapHeight))
    {
      // Example: with lockX 100, tile 3 starts at pixel 96 and reads -1, while tile 4 at 128 reads
      // normally.
      if (tileX << 5 < lockX)
      {
        return -1;
      }
      return this.collision[tileY][tileX];
    }
    if ((tileY < this.mapHeight) && (tileY >= 0))
      return -1;
    return 0;
  }

  /**
   * Drops the sheet and cloud images only when asked, so a stage of the same world keeps them;
   * mapImage is not released here.
   */
  private void unload(boolean unloadImages)
  {
    if (unloadImages)
    {
      this.sheet = null;
      cloudImage = null;
      cloudSprite = null;
    }
    this.tileIndex = null;
    this.tileAux = null;
    this.chunkTiles = null;
    this.collision = null;
    Chunk.unloadAll();
    Counter.unload();
    Assets.unload(unloadImages);
    HudPainter.unload();
    System.gc();
    // Short pause after the collection; an interrupt is ignored.
    try
    {
      Thread.sleep(50L);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads width and height in tiles, five skipped bytes, an unsigned definition count, 8×8 cells
   * per definition as a short tile number plus a flip byte, and finally one byte per chunk. Errors
   * are printed, and the arrays keep whatever was read before the failure.
   */
  private void readModMap(String path)
  {
    DataInputStream stream = null;
    try
    {
      path = Draw.join(path, ".modmap");
      stream = new DataInputStream("".getClass().getResourceAsStream(path));

      int widthTiles = stream.readInt();
      int heightTiles = stream.readInt();
      stream.readByte();
      stream.readInt();

      int tileDefCount = stream.readByte();
      if (tileDefCount < 0)
        tileDefCount += 256;

      this.tileIndex = new byte[tileDefCount][8][8];
      this.tileAux = new byte[tileDefCount][8][8];

      // Cells are read column by column: j is local x and t is local y, matching the [x][y]
      // lookups in render.
      for (int i = 0; i < tileDefCount; i++)
        for (int j = 0; j < 8; j++)
          for (int t = 0; t < 8; t++)
          {
            short tileVal = stream.readShort();
            byte flipFlags = stream.readByte();

            if ((tileVal == -1) || (tileVal == 0))
            {
              this.tileIndex[i][j][t] = (byte)tileVal;
            }
            else
            {
              // column in the high nibble, row in the low nibble
              this.tileAux[i][j][t] = flipFlags;
              // Example: with 8 sheet columns, tile number 19 is column 3, row 2, stored as 0x32;
              // only 16 columns and rows fit.
              this.tileIndex[i][j][t] = (byte)((tileVal % this.sheetCols & 0xF) << 4);
              this.tileIndex[i][j][t] += (byte)((tileVal / this.sheetCols & 0xF) << 0);
            }
          }

      // Rounds up to whole chunks; e.g. 20 tiles wide gives 3 chunk columns.
      int chunkCountX = (widthTiles + 8 - 1) / 8;
      int chunkCountY = (heightTiles + 8 - 1) / 8;
      this.chunkTiles = new byte[chunkCountX][chunkCountY];
      for (int k = 0; k < chunkCountX; k++)
        for (int s = 0; s < chunkCountY; s++)
          this.chunkTiles[k][s] = stream.readByte();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (stream != null)
        try
        {
          stream.close();
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }
    }
  }

  /**
   * Clears the ring buffer to the stage color and sets the ring back to slot 0. The next render
   * scrolls from the starting offsets to the camera tile, drawing strips on the way.
   */
  private void resetView()
  {
    this.tileOffsetX = -9;
    this.tileOffsetY = -15;
    this.viewTileX = 0;
    this.viewTileY = 0;
    if (mapImage == null)
    {
      mapImage = Image2.create(448, 288);
      screen = mapImage.graphics;
    }
    screen.setColor(this.bgColor);
    screen.setClip(0, 0, 448, 288);
    screen.fillRect(0, 0, 448, 288);
  }

  /**
   * Fills the 400×240 view with a world-specific vertical gradient; worlds 0 and 2 add parallax
   * clouds.
   */
  public final void renderBackground(GameGraphics g)
  {
    Draw.clipRect(g, 0, 0, 400, 240);
    switch (this.worldIndex)
    {
    case 0:
      drawGradient(g, 400, 240, 6067452, 16777215, 20);
      renderClouds(g);
      break;
    case 1:
      drawGradient(g, 400, 240, 1054752, 10528686, 20);
      break;
    case 2:
      drawGradient(g, 400, 240, 15964672, 16777215, 20);
      renderClouds(g);
      break;
    default:
      drawGradient(g, 400, 240, 657930, 7039851, 20);
    }
  }

  /**
   * Loads this world's cloud image on first use; unload(true) clears it so another world loads its
   * own.
   */
  private void renderClouds(GameGraphics g)
  {
    if (cloudImage == null)
    {
      cloudImage = Image2.create(
        ResourceLoader.loadResource(
        new StringBuffer().append("/bg_cloud_").append(this.worldIndex).append(".png")
        .toString()));
      cloudSprite = new CloudGenerator(cloudImage, "/bg_cloud").build();
    }
    if ((cloudImage == null) || (cloudSprite == null))
      return;
    // Clouds move at one eighth of the camera speed and repeat every 480 pixels, with copies -1, 0
    // and 1 covering the wrap. Example: cameraX 4000 gives 500, which shifts the pattern 20 pixels
    // left.
    int camX = cameraX / 8;
    int cycleWidth = 480;
    int scrollMod = camX % cycleWidth;
    for (int copy = -1; copy < 2; copy++)
      for (int i = 0; i < cloudLayout.length; i++)
      {
        // Skips entries fully left of the view; since x ascends, the first entry past the right
        // edge ends this copy.
        if (cloudLayout[i][0] - scrollMod + copy * cycleWidth < -200)
          continue;
        if (cloudLayout[i][0] - scrollMod + copy * cycleWidth > 400)
          break;
        cloudSprite.setFrame(cloudLayout[i][2]);
        cloudSprite.draw(g, cloudLayout[i][0] - scrollMod + copy * cycleWidth, cloudLayout[i][1]);
      }
  }

  /**
   * Interpolates each color channel separately over 12 bands of 20 pixels, covering 240 rows. Band
   * b is (color1*b + color0*(12-b))/12, so band 0 is color0 and band 11 is 11/12 of the way to
   * color1.
   */
  private static void drawGradient(GameGraphics g, int screenW, int screenH, int color0, int color1, int bands)
  {
    for (int band = 0; band < 12; band++)
    {
      int bandCol = ((color1 >> 16 & 0xFF) * band + (color0 >> 16 & 0xFF) * (12 - band)) / 12 << 16 & 0xFF0000 | 
        ((color1 >> 8 & 0xFF) * band + (color0 >> 8 & 0xFF) * (12 - band)) / 12 << 8 & 0xFF00 | 
        ((color1 & 0xFF) * band + (color0 & 0xFF) * (12 - band)) / 12 & 0xFF;
      g.setColor(bandCol);
      Draw.fillBox(g, 0, band * 20, 400, 20);
    }
  }

  /**
   * Solid means id -1, which includes tiles left of lockX and columns beyond the side edges.
   */
  public final boolean isSolid(int tileX, int tileY)
  {
    return getTileId(tileX, tileY) == -1;
  }

  /**
   * True for any id other than -1 and 0, so it is false above and below the map.
   */
  public final boolean isPassable(int tileX, int tileY)
  {
    if (getTileId(tileX, tileY) == -1)
      return false;
    return getTileId(tileX, tileY) != 0;
  }

  /**
   * Treats x2 and y2 as width and height. It returns true when the box lies fully outside the view
   * horizontally, or fully outside it vertically unless the shifted check below matches.
   */
  public final boolean isOutsideView(int x1, int y1, int x2, int y2)
  {
    boolean invisible = false;

    if ((x1 + x2 < cameraX) || (x1 > cameraX + 400))
      return true;
    int viewTop = cameraY;
    int viewBottom = cameraY + 240;
    // If the vertical range is reversed, the top moves up one map height, and an object inside the
    // view shifted one map height down counts as visible.
    if (viewTop > viewBottom)
      viewTop -= (this.mapHeight << 5);
    if (y1 + y2 < viewTop)
      invisible = true;
    if (y1 > viewBottom)
      invisible = true;
    if ((viewTop < 0) && (invisible) && (y1 + y2 >= viewTop + (this.mapHeight << 5)) && 
      (y1 <= viewBottom + (this.mapHeight << 5)))
      invisible = false;
    return invisible;
  }

  public static void unloadStage()
  {
    if (instance != null)
      instance.unload(true);
    instance = null;
  }

  /**
   * Returns x1, or x1 lowered by 16 map heights in pixels when x1+x2 is below x1, e.g. for
   * negative x2; for a 10-tile-high map that is 5120.
   */
  public final int wrapX(int x1, int x2)
  {
    int start = x1;
    int end = x1 + x2;
    if (end < start)
      start -= (this.mapHeight << 5 << 4);
    return start;
  }

  /**
   * Takes chunk coordinates. On a step right, chunk column tileX+1 is activated for the 3 rows
   * around tileY and column tileX-3 is deactivated for 7 rows; a step left is mirrored, and
   * vertical steps do the same with rows. Example: moving from 4 to 5 activates column 6 and
   * deactivates column 2.
   */
  public final void updateChunks(int tileX, int tileY)
  {
    if (Chunk.grid == null)
      return;
    Chunk[][] chunks = Chunk.grid;
    int maxChunkX = chunks.length;
    int maxChunkY = chunks[0].length;
    int newChunk;
    int oldChunk;
    if (this.lastTileX != tileX)
    {
      if (tileX > this.lastTileX)
      {
        newChunk = tileX + 1;
        oldChunk = tileX - 3;
      }
      else
      {
        newChunk = tileX - 1;
        oldChunk = tileX + 3;
      }
      if ((newChunk >= 0) && (newChunk < maxChunkX))
        for (int row = 0; row < nearRadius; row++)
        {
          if ((tileY - nearRadius / 2 + row < 0) || (tileY - nearRadius / 2 + row >= maxChunkY))
            continue;
          chunks[newChunk][(tileY - nearRadius / 2 + row)].activate();
        }
      if ((oldChunk >= 0) && (oldChunk < maxChunkX))
        for (int row = 0; row < farRadius; row++)
        {
          if ((tileY - farRadius / 2 + row < 0) || (tileY - farRadius / 2 + row >= maxChunkY))
            continue;
          chunks[oldChunk][(tileY - farRadius / 2 + row)].setActive(false);
        }
    }
    if (this.lastTileY != tileY)
    {
      if (tileY > this.lastTileY)
      {
        newChunk = tileY + 1;
        oldChunk = tileY - 3;
      }
      else
      {
        newChunk = tileY - 1;
        oldChunk = tileY + 3;
      }
      if ((newChunk >= 0) && (newChunk < maxChunkY))
        for (int col = 0; col < nearRadius; col++)
        {
          if ((tileX - nearRadius / 2 + col < 0) || (tileX - nearRadius / 2 + col >= maxChunkX))
            continue;
          chunks[(tileX - nearRadius / 2 + col)][newChunk].activate();
        }
      if ((oldChunk >= 0) && (oldChunk < maxChunkY))
        for (int col = 0; col < farRadius; col++)
        {
          if ((tileX - farRadius / 2 + col < 0) || (tileX - farRadius / 2 + col >= maxChunkX))
            continue;
          chunks[(tileX - farRadius / 2 + col)][oldChunk].setActive(false);
        }
    }
    // After loading or a reset, activates the full 3×3 block around the player once.
    if (needsRefresh)
    {
      for (int row = 0; row < nearRadius; row++)
        for (int col = 0; col < nearRadius; col++)
        {
          if ((tileY - nearRadius / 2 + col < 0) || 
            (tileY - nearRadius / 2 + col >= maxChunkY) || 
            (tileX - nearRadius / 2 + row < 0) || 
            (tileX - nearRadius / 2 + row >= maxChunkX))
            continue;
          chunks[(tileX - nearRadius / 2 + row)][(tileY - nearRadius / 2 + col)].activate();
        }
      needsRefresh = false;
    }
    // Remembered so that the next call reacts only to a change.
    this.lastTileX = tileX;
    this.lastTileY = tileY;
  }

  /**
   * Draws one 32×32 sheet region. The packed byte is widened with its sign, but masking after the
   * shift still recovers the column: byte -93 (0xA3) gives column 10 and row 3, source (320, 96).
   */
  private void drawTile(GameGraphics g, int tileIndex, int x, int y, int flipIndex)
  {
    if ((tileIndex == -1) || (tileIndex == 0))
      return;
    Draw.drawRegion(
      g, 
      this.sheet, 
      (tileIndex >> 4 & 0xF) << 5, 
      (tileIndex & 0xF) << 5, 32, 32, tileFlips[flipIndex], x, y, 20);
  }
}
