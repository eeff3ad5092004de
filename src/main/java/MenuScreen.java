/*
 * Drives a level-select menu and a looping finale animation, all through static state. loadImages
 * puts darkened locked-icon copies and striped border images into the resource cache. paint then
 * draws by state: 0 and 1 show the eight-slot grid with orbiting sparks, 2 lowers a wavy black
 * curtain, 4 loads one preview, 3 shows it, 5 raises the curtain again, and 6 runs the finale.
 * handleKey moves the selection and starts these phases by setting state and timer, and paint
 * counts the timer down once per frame. The finale needs initFinale before drawAnimation, so that
 * the mask, sprite pixels, offset table and sine table exist.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen
{
  /**
   * Radial weight for an 18x18 block: 36 minus four times the integer distance from the centre
   * (9,9). The centre gives 36, the point (12,9) gives 36-12 = 24, and corners go negative, which
   * makes drawBlock paint nothing there.
   */
  private static final int[] falloffTable = new int[18 * 18];
  /**
   * One row per particle: start angle, end angle, start radius, end radius, centre x, centre y,
   * tick, duration and colour channel.
   */
  private static int[][] particleStates = new int[6][9];
  /**
   * For each particle, six sparkles, each holding a tick, a period and a screen x and y.
   */
  private static int[][][] cellStates = new int[6][6][4];
  
  /**
   * slotPositions holds x,y pairs for the eight menu slots; iconPositions holds id,x,y triples for
   * the stripe images that loadImages builds.
   */
  public static final int[] slotPositions = { 17, 55, 91, 55, 165, 55, 53, 138, 129, 138, 17, 220, 91, 220, 165, 220 }; public static final int[] iconPositions = { 212, 43, 28, 212, 43, 257, 216, 120, 28, 216, 120, 257, 212, 43, slotPositions[8] + 43, 216, 120, slotPositions[8] + 43, 212, 43, slotPositions[2], 216, 120, slotPositions[2], 214, 43, 28, 214, 43, 143, 214, 196, 28, 214, 196, 143 };
  
  public static int unlockedCount;
  
  public static int selectedIndex;
  public static int state;
  public static int mode;
  public static int timer;
  public static int colorIndex;
  /**
   * While set, particles shrink inward and drawBlock clears board pixels instead of colouring
   * them.
   */
  private static boolean altPalette;
  private static int[] particleX = new int[6];
  private static int[] particleY = new int[6];
  
  private static int phaseTicks;
  public static int tickCounter;
  public static int[][] sparkTrails = new int[2][50];
  public static int animTime;
  public static int animStep;
  /**
   * 52x65 ARGB copy of the current sprite frame, sampled by drawBlock.
   */
  public static int[] spritePixels;
  public static int spriteIndex;
  /**
   * Scratch space for the preview shadow; 37*32 = 1184 ints exactly fits the 4x296 left strip and
   * also holds the 216x4 top strip.
   */
  public static int[] pixelBuffer;
  
  public static byte[] sineTable;
  /**
   * 208x260 canvas with four board pixels per sprite pixel, drawn with alpha at (16,30).
   */
  public static int[] boardPixels;
  /**
   * 72 board offsets: a permutation of a 6x6 patch, stored twice.
   */
  private static int[] offsetTable;
  /**
   * One flag per board pixel; drawBlock writes only where the flag is set.
   */
  private static boolean[] maskBits;

  public static final void loadImages() throws Exception {
    ResourceCache.setFlags(114, 18, 1);
    ResourceCache.preloadAll();
    
    if(pixelBuffer == null) {
      pixelBuffer = new int[37 * 32];
    }

    // Ids 205..211 receive locked variants of icons 114..120 and are built only when the first one
    // is missing; i counts from 6 down to 0.
    if (!ResourceCache.isLoaded(205)) {
      int i = 7;
      while (--i >= 0) {
        byte[] data = ResourceCache.getRaw(114 + i);
        ResourceCache.load(114 + i);

        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);

        // The palette is halved toward black, so the locked icon is a darker copy; the cached bytes
        // stay as they were.
        PngEncoder.tintPalette(copy, 0, 128);
        ResourceCache.setValue(205 + i, Image.createImage(copy, 0, copy.length));
      }
      ResourceCache.clearEntries(114, 7, true, false);
    }

    if (!ResourceCache.isLoaded(212)) {
      // two sets of four stripe images: ids 212..215 normal, 216..219 reversed
      boolean reversed = false;
      int id = 212;
      // The body runs twice: the assignment in the condition makes reversed true after the first
      // pass and false after the second, which ends the loop.
      do
      {
        Image topStripe;
        drawStripes(topStripe = Image.createImage(77, 1), reversed);
        ResourceCache.setValue(id++, topStripe);

        Image shortStripe;
        // 109 - 17 - 58 gives a width of 34.
        drawStripes(shortStripe = Image.createImage(109 - slotPositions[0] - 58, 1), reversed);
        ResourceCache.setValue(id++, shortStripe);

        Image sideStripe;
        drawStripes(sideStripe = Image.createImage(1, 115), reversed);
        ResourceCache.setValue(id++, sideStripe);

        Image shortSideStripe;
        // 55 - 48 - 1 gives a height of 6.
        drawStripes(shortSideStripe = Image.createImage(1, slotPositions[3] - 48 - 1), reversed);
        ResourceCache.setValue(id++, shortSideStripe);
      }
      while (reversed = !reversed);
    }
    // When enter chose the finale, its assets are prepared here after the menu images.
    if (state == 6)
      initFinale();
  }

  public static final void releaseImages() {
    ResourceCache.clearEntries(114, 18, true, true);
  }

  // fills a one pixel wide or high image with a repeating three colour pattern
  private static void drawStripes(Image image, boolean reversed) {
    int[] colors = { 15329159, 16746267, 10300947 };

    int width = image.getWidth();
    // Exactly one step is 1: a width of 1 means a vertical strip walked down its height, otherwise
    // a horizontal strip walked across its width.
    int stepX = width != 1 ? 1 : 0; int stepY = 1 - stepX;
    int length = width == 1 ? image.getHeight() : width;

    Graphics g = image.getGraphics();
    int y = 0; int x = 0; int color = 0;
    while (--length >= 0) {
      g.setColor(colors[color]);
      g.drawLine(x, y, x, y);
      x += stepX; y += stepY;
      // Adding 2 modulo 3 visits the colours as 0,2,1 instead of 0,1,2.
      color = (color + (reversed ? 2 : 1)) % 3;
    }
  }

  public static final void enter(int newMode, int index) throws Exception {
    mode = newMode;
    if (index >= 0) selectedIndex = index;
    clearTrails();

    // Slot 7 unlocks together with the seventh slot: maxLevel 6 gives 7, which is bumped to 8, so
    // all eight slots count as unlocked.
    unlockedCount = App.game.maxLevel + 1;
    if (unlockedCount >= 7)
      unlockedCount += 1;
    GameScreen2.playTrack(0);
    GameScreen.nextState = -3;

    // Index 7 opens the finale directly; any other index opens the menu, and a negative one keeps
    // the old selection.
    state = (index == 7 ? 6 : 0);
  }

  public static final void updateState() throws Exception {
    switch (mode) {
    case 2:
      SplashScreen.showTitle(false); break;
    case 11:
      SplashScreen.playOn(); break;
    default:
      GameScreen.restoreNeeded = false; GameScreen2.stopPlayer(); SplashScreen.showMenu();
    }
  }

  public static final void paint(Graphics g) throws Exception {
    SplashScreen.active = false;

    // A preview is drawn in state 3 only when image 144 + 2*selectedIndex is loaded; state 4 sets
    // the preview itself.
    Image preview = state == 3 ? ResourceCache.isLoaded(144 + 2 * selectedIndex) ? ResourceCache.getImage(144 + 2 * selectedIndex) : null : null;

    int sideX = 0;
    int topY = 0;
    byte[] wave = ResourceCache.getRaw(8);

    switch (state) {
    case 1:
      // Waits for the timer to pass zero, then starts the curtain and falls through to draw the
      // menu this frame.
      if (timer-- == 0) beginCountdown();
    case 0:
      SplashScreen.active = true;

      // A value of 1 hides that border image; only offsets of zero or below are drawn at the end.
      topY = 1; sideX = 1;
      drawMenu(g);
      break;
    case 2:
      topY = 1; sideX = 1;
      int column = 240;
      while (--column >= 0)
      {
        g.setColor(0);
        int edge;
        // The edge falls from 360-380 = -20 at timer 25 to 360 at timer 0, plus up to ±30 pixels
        // of wobble from two wave samples each scaled to at most 15; black fills from the edge up
        // to the top.
        g.drawLine(column, edge = 360 - timer * 380 / 25 + wave[(timer * 20 + column * 3 & 0xFF)] * 15 / Byte.MAX_VALUE + wave[(column * 7 & 0xFF)] * 15 / Byte.MAX_VALUE, column, 0);

        g.setColor(16776960);
        g.drawLine(column, edge, column, edge + 2);
      }

      // The borders slide in during the last frames: topY goes from -20 at timer 11 to -2 at timer
      // 4, then sideX goes from -12 at timer 3 to 0.
      if (timer <= 11) {
        if (timer > 3) {
          topY = (timer - 3) * -20 / 8;
        } else {
          topY = 0;
          sideX = timer * -12 / 3;
        }
      }

      if (timer > 0) { timer -= 1; }
      else
      {
        // State 4 is entered with timer 0, so the preview loads on the next frame.
        state = 4; } break;
    case 3:
      SplashScreen.active = true;

      break;
    case 4:
      if (timer-- == 0) {
        // Drops every preview id from 144 to 157 before loading the selected one, so at most one
        // preview stays loaded.
        ResourceCache.clearEntries(144, 14, false, true);
        ResourceCache.collectGarbage();

        ResourceCache.setFlag(144 + selectedIndex * 2, 2);
        ResourceCache.preloadAll();

        preview = ResourceCache.getImage(144 + selectedIndex * 2);
        state = 3;
      }
      else
      {
        // The screen stays black until the timer runs out.
        preview = null;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
      }
      break;
    case 5:
      ResourceCache.clearEntries(144, 14, false, true);

      topY = 1; sideX = 1;
      clearTrails();
      if (timer-- == 0) state = 0; else {
        int clipHeight;
        // The clip grows from 370-420 = -50 at timer 25 to 370 at timer 0, which reveals the menu
        // from the top down while a 40-pixel black band rides below its edge.
        g.setClip(0, 0, 240, clipHeight = 370 - timer * 420 / 25);
        if (clipHeight > 0) drawMenu(g);

        g.setClip(0, 0, 240, 320);
        int x = 240;
        while (--x >= 0)
        {
          g.setColor(0);
          int edge;
          g.drawLine(x, edge = clipHeight + 20 + wave[(timer * 20 + x * 3 & 0xFF)] * 15 / Byte.MAX_VALUE + wave[(x * 7 & 0xFF)] * 15 / Byte.MAX_VALUE, x, edge - 40);

          g.setColor(16776960);
          g.drawLine(x, edge, x, edge + 2);
        }
      }
      break;
    case 6:
      drawAnimation(g);
      return;
    }

    if (preview != null) {
      g.drawImage(preview, 12, 20, 0);

      // darken the left and top edges of the preview as a shadow
      // Both passes share one loop; after the first pass the strip switches from a 4x296 left edge
      // to a 216x4 top edge, and the loop ends when pass flips back to zero.
      int top = 24; int width = 4; int height = 296; int pass = 0;
      do
      {
        preview.getRGB(pixelBuffer, 0, width, 0, top - 20, width, height);

        int i = width * height;
        while (--i >= 0) {
          // Masking with 0xFEFEFE before the shift stops each channel's low bit from spilling into
          // the next channel; alpha becomes zero, but this drawRGB call ignores alpha.
          pixelBuffer[i] = ((pixelBuffer[i] & 0xFEFEFE) >> 1);
        }
        g.drawRGB(pixelBuffer, 0, width, 12, top, width, height, false);

        top = 20; width = 216; height = 4;
      }
      while ((pass ^= 1) != 0);
    }

    // Border images 126 (top), 124 (left) and 125 (right) slide in as their offsets approach zero;
    // the right image mirrors sideX, moving from x 240 to 228.
    if (topY <= 0) g.drawImage(ResourceCache.getImage(126), 0, topY, 0);
    if (sideX <= 0) {
      g.drawImage(ResourceCache.getImage(124), sideX, 20, 0);
      g.drawImage(ResourceCache.getImage(125), 240 - 12 - sideX, 20, 0);
    }
  }

  public static final void drawMenu(Graphics g) {
    g.drawImage(ResourceCache.getImage(2), 0, 0, 0);

    int i = 0;
    while (i < iconPositions.length) g.drawImage(ResourceCache.getImage(iconPositions[(i++)]), iconPositions[(i++)], iconPositions[(i++)], 0);

    g.drawImage(ResourceCache.getImage(9), 92, 0, 0);
    g.drawImage(ResourceCache.getImage(42), 107, 8, 0);

    // bounce rises and falls between 0 and 6 over twelve frames.
    int bounce = Math.abs(++tickCounter % 12 - 6);

    int pos = 0;
    // If selectedIndex is not a slot number, the selection stays at -255, off the screen.
    int selY = -255;
    int selX = -255;
    int slot = -1;
    while (++slot < 8) {
      int x = slotPositions[(pos++)];
      int y = slotPositions[(pos++)];

      drawIcon(g, slot, x, y, slot < unlockedCount);
      if (slot == selectedIndex) {
        selX = x;
        selY = y;
      }
    }

    // No sparks are drawn while the curtain is being raised.
    if (state != 5)
      drawSelection(g, selX, selY, bounce);
  }

  public static final void clearTrails()
  {
    int i = sparkTrails[0].length;
    while (--i >= 0) {
      sparkTrails[1][i] = 0; sparkTrails[0][i] = 0;
    }
  }

  public static final void drawSelection(Graphics g, int x, int y, int bounce) {
    x -= 5; y -= 5;

    // animTime sets where the heads are on the outline; animStep makes them blink.
    animTime += 3; animStep += 1;

    int side = -1;
    while (++side < 2) {
      int[] trail = sparkTrails[side];

      // Both sides read the same phase; side 1 is reflected through the rectangle's centre, so the
      // two heads stay on opposite sides of the outline.
      int packed = nextPosition();
      int offsetY = packed >>> 16;
      int offsetX = packed & 0xFFFF;

      if (side == 1) {
        offsetX = 58 - offsetX; offsetY = 71 - offsetY;
      }

      int headX = offsetX + x;
      int headY = offsetY + y;

      // The head switches between images 130 and 129 every four frames.
      g.drawImage(ResourceCache.getImage(127 + ((animStep & 0x4) == 0 ? 3 : 2)), headX, headY, 0);

      // each trail entry is five ints: life, dx, dy, x, y
      boolean spawned = false;
      int i = trail.length - 1;
      // Entries are read from index 49 downward in groups of five, life first. At most one free
      // entry per side is refilled each frame, and a newly spawned spark is first drawn on the
      // next frame.
      while (i > 0) {
        int life;
        if ((life = trail[i]) == 0) {
          if (spawned)
            i -= 5;
          else {
            spawned = true;

            trail[(i--)] = 10; trail[(i--)] = (PngEncoder.nextSeed(18) - 9);
            trail[(i--)] = (PngEncoder.nextSeed(18) - 9);

            trail[(i--)] = headX; trail[(i--)] = headY;
          }
        } else {
          trail[(i--)] = --life;

          int dx = trail[(i--)];
          int dy = trail[(i--)];

          // Sparks move away from their start by dx,dy in tenths as life falls from 10. The stored
          // y grows by (10-life)/5 each frame, so sparks drop faster as they age.
          int sparkX = trail[(i--)] + dx * (10 - life) / 10;
          int sparkY = (trail[(i--)] += (10 - life) / 5) + dy * (10 - life) / 10;

          // Life 9..5 gives image 128; life 4..0 gives image 127.
          g.drawImage(ResourceCache.getImage(127 + 2 * life / 10), sparkX, sparkY, 0);
        }
      }
    }
  }

  // position along the rectangle outline, packed as x | y << 16
  public static final int nextPosition() {
    // The outline of a 58x71 rectangle has a perimeter of 2*(58+71) = 258. The walk goes along the
    // top edge rightward, down the right edge, leftward along the bottom, then up the left edge.
    int phase = animTime % 258;
    int x;
    int y;
    if (phase < 58) {
      y = 0; x = phase;
    } else if (phase < 129) {
      x = 58; y = phase - 58;
    } else if (phase < 187) {
      // For example, phase 150 gives x = 58-21 = 37 and y = 71.
      x = 58 - (phase - 58 - 71); y = 71;
    } else {
      // For example, phase 200 gives x = 0 and y = 71-13 = 58.
      x = 0; y = 71 - (phase - 116 - 71);
    }

    return x | y << 16;
  }

  public static final void drawIcon(Graphics g, int slot, int x, int y, boolean unlocked) {
    g.drawImage(ResourceCache.getImage(123), x, y, 0);

    // Slot 7 has its own pair, 121 and 122; the other slots use icon 114+slot or its darkened copy
    // at 205+slot.
    Image unlockedImage = ResourceCache.getImage(slot == 7 ? 121 : 114 + slot);
    Image lockedImage = ResourceCache.getImage(slot == 7 ? 122 : 205 + slot);
    g.drawImage(unlocked ? unlockedImage : lockedImage, x + 3, y + 3, 0);
  }

  private static void beginCountdown() {
    state = 2;
    timer = 25;
  }

  public static final void handleKey(int key) throws Exception {
    switch (state) {
    case 0:
      switch (key) {
      // Keys 2 and 5 step backward or forward through the eight slots, wrapping around.
      case 2:
        selectedIndex = ((selectedIndex + 8 - 1) % 8); break;
      case 5:
        selectedIndex = ((selectedIndex + 1) % 8); break;
      // Key 1 moves up a row of the grid (top row 0-2, middle row 3-4, bottom row 5-7) to a slot
      // at a nearby x, wrapping from the top row to the bottom row.
      case 1:
        switch (selectedIndex) {
        case 0:
        case 1:
        case 2:
          selectedIndex += 5; break;
        case 3:
        case 6:
        case 7:
          selectedIndex -= 3; break;
        case 4:
        case 5:
          selectedIndex -= 2; break;
        }
        break;
      // Key 6 moves down a row in the same way, wrapping from the bottom row to the top row.
      case 6:
        switch (selectedIndex) {
        case 0:
        case 4:
          selectedIndex += 3; break;
        case 1:
        case 2:
        case 3:
          selectedIndex += 2; break;
        case 5:
        case 6:
        case 7:
          selectedIndex -= 5; break;
        }
        break;
      case 13:
        updateState(); break;
      case 8:
        if (selectedIndex < 0) {
          updateState();
        }
        else if (selectedIndex < unlockedCount) {
          if (selectedIndex == 7) {
            initFinale();
            state = 6;
          } else {
            beginCountdown();
          }
        }
        break;
      }
      return;
    case 1:
      // A key pressed during a timed phase skips to its end: with timer 0, the next paint finishes
      // the phase.
      timer = 0; return;
    case 3: {
      int step = 0;
      switch (key) {
      case 2:
        // A step of 6 acts as -1 modulo 7.
        step = 6; break;
      case 5:
        step = 1; break;
      case 8:
      case 13:
        timer = 25;
        state = 5;
        break;
      }

      if (step != 0) {
        // move to the next unlocked slot among the first seven
        int next = selectedIndex;
        int tries = 8;
        // Skips locked slots, and eight tries bound the search. For example, with unlockedCount 3,
        // selected slot 2 and step 1, the walk goes 3,4,5,6 and stops at 0.
        while (--tries >= 0 && (next = (next + step) % 7) >= unlockedCount) {}
        if (selectedIndex != next) {
          selectedIndex = next;
          // A timer of 1 gives one black frame in state 4 before the new preview loads.
          timer = 1;
          state = 4;
          return;
        }
      }

      break;
    }
    case 2:
    case 5:
      timer = 0; return;
    case 6:
      onAnimKey(key); break;
    case 4:
    }
  }

  public static final void loadPixelMask() throws Exception
  {
    ResourceCache.setFlags(127, 4, 2);
    ResourceCache.setFlag(131, 2);
    ResourceCache.preloadAll();

    int[] argb = new int[13 * 16 * 13 * 20];
    ResourceCache.getImage(131).getRGB(argb, 0, 13 * 16, 0, 0, 13 * 16, 13 * 20);

    maskBits = new boolean[argb.length];

    int i = argb.length;
    while (--i >= 0)
      if ((App.isNokiaN73) || (App.isNokiaN93)) maskBits[i] = (argb[i] != -1); else
        maskBits[i] = (argb[i] < 0);
  }

  public static final void initFinale() throws Exception
  {
    // Frees the menu frame and border images while the finale runs.
    ResourceCache.clearEntries(new int[] { 123, 124, 125, 126 }, true, true);
    ResourceCache.setFlags(127, 4, 2);

    if (maskBits == null) ResourceCache.setFlag(131, 2);
    ResourceCache.preloadAll();

    if (spritePixels == null) spritePixels = new int[65 * 52];

    sineTable = ResourceCache.getRaw(8);

    spriteIndex = 0;
    loadSpriteFrame();

    if (boardPixels == null) {
      boardPixels = new int[13 * 16 * 13 * 20];

      if (maskBits == null) {
        // read the mask image in strips of 32 rows, bottom up
        int row = 260;
        // Reads rows 228, 196, ... down to 4. The last step clamps -28 to 0 and rereads rows
        // 0..31, and the next decrement to -32 ends the loop.
        while ((row -= 32) > -32) {
          if (row < 0) row = 0;
          ResourceCache.getImage(131).getRGB(boardPixels, row * 208, 16 * 13, 0, row, 16 * 13, 32);
        }
        maskBits = new boolean[boardPixels.length];

        int i = boardPixels.length;
        while (--i >= 0) {
          // The mask comes from each pixel's alpha sign bit, and the board then starts fully
          // transparent.
          maskBits[i] = (boardPixels[i] < 0);
          boardPixels[i] = 0;
        }
      }
    }

    if (offsetTable == null) {
      offsetTable = new int[2 * 36];

      // integer square roots for the radial falloff
      int[] roots = new int[(9 + 1) * (9 + 1) * 2];

      // root steps up whenever n reaches the next perfect square, e.g. roots[8] = 2 and roots[9] =
      // 3; the 200 entries cover the largest squared distance, 9*9+9*9 = 162.
      int root = 0;
      int n = -1;
      while (++n < roots.length) { if (n == (root + 1) * (root + 1)) root++; roots[n] = root;
      }

      n = falloffTable.length;
      while (--n >= 0) {
        int cx = n % 18; int cy = n / 18;
        falloffTable[n] = (36 - roots[((cx - 9) * (cx - 9) + (cy - 9) * (cy - 9))] * 36 / 9);
      }

      // random permutation of the 6x6 neighbourhood offsets, stored twice
      boolean[] used = new boolean[36];

      // Each slot claims a free cell by walking nextSeed(slot+1)+1 steps over the 36 cells and
      // then on to the first unused one, so every cell is claimed exactly once.
      for (int slot = 36; --slot >= 0;) {
        int pos = 0;

        for (n = PngEncoder.nextSeed(slot + 1) + 1; --n >= 0;) {
          int skipped = 0;
          while (used[pos]) {
            skipped = 1;
            pos = (pos + 1) % 36;
          }

          if (skipped == 0) {
            pos = (pos + 1) % 36;
          }
        }
        while (used[pos])
          pos = (pos + 1) % 36;
        used[pos] = true;

        // Cell (row,col) becomes an offset of row-1 board rows and col-1 columns. The copy at
        // slot+36 keeps a run of up to 36 reads, starting below 36, inside the array.
        offsetTable[slot] = offsetTable[(slot + 36)] = (pos / 6 - 1) * 208 + pos % 6 - 1;
      }
    }
    altPalette = false;
    phaseTicks = 0;

    int i = 6;
    while (--i >= 0) {
      // Large ticks force every particle and sparkle to be set up on the first frame.
      particleStates[i][6] = 65535;

      int j = 6;
      while (--j >= 0)
        cellStates[i][j][0] = 65535;
    }
  }

  public static final void releaseAssets() {
    ResourceCache.clearEntry(131, false, true);
    ResourceCache.clearEntries(127, 4, false, true);

    // maskBits and offsetTable are kept, so the next initFinale neither reloads the mask nor
    // rebuilds the table; a new boardPixels starts zeroed.
    spritePixels = (boardPixels = null); sineTable = null;
  }

  public static final void loadSpriteFrame() { ResourceCache.collectGarbage();
    // Each frame is one of the icons 114..120, chosen by spriteIndex.
    ResourceCache.getImage(114 + spriteIndex).getRGB(spritePixels, 0, 52, 0, 0, 52, 65);
  }

  private static void drawBlock(int x, int y, int channel, int percent) {
    int srcX = 0; int srcY = 0; int w = 18; int h = 18; int keepMask = 0;

    // keepMask preserves the other two channels: channel 0 clears blue, 1 clears green and 2
    // clears red, and channels 3..5 map to the same cases.
    switch (channel % 3) {
    case 0:
      keepMask = 16776960; break;
    case 1:
      keepMask = 16711935; break;
    case 2:
      keepMask = 65535;
    }

    // In the normal phase alpha is kept; in the alt phase it is dropped, so written pixels turn
    // transparent.
    if (!altPalette) {
      keepMask |= -16777216;
    }

    // Clips the 18x18 block to the 51x64 sprite area and shifts the falloff start when the block
    // overlaps the left or top edge.
    if (y < 0)
    {
      h += y;

      srcY -= y; y = 0;
    } else if (y + 18 > 64) {
      h = 64 - y;
    }

    if (x < 0)
    {
      w += x;

      srcX -= x; x = 0;
    } else if (x + 18 > 51) {
      w = 51 - x;
    }

    if ((w | h) > 0) {
        boolean[] visible = maskBits;
        int[] pixels = boardPixels;
        int row = -1;
        while (++row < h) {
          int col = -1;
          while (++col < w) {
            int source = spritePixels[(y * 52 + x)];
            // Sprite pixel (x,y) maps to board pixel (4x,4y); 832 is four board rows. The extra
            // 209 = 208+1 cancels the table's -1 row and column, so each patch spans a 6x6 area.
            int base = y * 832 + x * 4 + 209;

            // brightness of this channel taken from the sprite pixel
            int level = source >> (channel << 3) + 4 & 0xF;
            int count = falloffTable[(srcY * 18 + srcX)] * percent / 100;
            // For example, channel 1 with level 10 gives 0xFF00A000; channels 3..5 write 0, which
            // erases.
            int color = channel < 3 ? -16777216 | level * 16 << (channel << 3) : 0;

            // Paints count pixels at offsets read from a random start; count is at most 36 at the
            // block centre and zero or less near the corners.
            for (int k = PngEncoder.nextSeed(36); --count >= 0;) {
              int pos = offsetTable[k++] + base;
              if (visible[pos]) {
                pixels[pos] = (pixels[pos] & keepMask | color);
              }
            }
            x++; srcX++;
          }

          // Rewinds the column and moves to the next row.
          x -= w; y++; srcY++; srcX -= w;
        }
      }
    }

  private static void initParticle(int[] particle, int slot) {
    // Outside the alt phase the angle always increases; in the alt phase about half the particles
    // sweep backward.
    if (((PngEncoder.nextSeed() & 0x1) > 0) || (!altPalette)) {
      particle[0] = PngEncoder.nextSeed(255);
      // The sweep is 480 plus nextSeed(768) angle units; sineTable is indexed modulo 256, so 256
      // units make one turn.
      particle[1] = (particle[0] + PngEncoder.nextSeed(768) + 480);
    } else {
      particle[1] = PngEncoder.nextSeed(255);
      // The sweep runs backwards: it starts past the end angle and turns back to it.
      particle[0] = (particle[1] + PngEncoder.nextSeed(768) + 480);
    }

    // The centres are 13 plus nextSeed(26) across and 16 plus nextSeed(32) down, in sprite pixels.
    particle[4] = (13 * 2 + PngEncoder.nextSeed(13 * 2) - 13);
    particle[5] = (16 * 2 + PngEncoder.nextSeed(16 * 2) - 16);

    particle[6] = -1;
    // Alt particles shrink from a radius of 19 or more down to 6, lasting 2.5 ticks per unit of
    // starting radius; normal ones grow from 5+nextSeed(8) to 26+nextSeed(21) over four ticks per
    // unit of final radius.
    if (altPalette) {
      particle[2] = (19 + PngEncoder.nextSeed(13 * 4) / 4);
      particle[3] = (5 + 1);
      particle[7] = (particle[2] * 5 / 2);
    } else {
      particle[2] = (8 + PngEncoder.nextSeed(8) - 3);
      particle[3] = (PngEncoder.nextSeed(21) + 26);
      particle[7] = (particle[3] * 4);
    }
    // Channels cycle through 0,1,2 normally and 3,4,5 in the alt phase.
    particle[8] = ((altPalette ? 3 : 0) + colorIndex++ % 3);
  }

  private static void updateParticle(int index) {
    int[] particle = particleStates[index];

    if ((particle[6] = particle[6] + 1) < particle[7])
    {
      // Linear interpolation: an angle going from 100 to 700 over 100 ticks is 400 at tick 50,
      // which reads sineTable index 144.
      int angle = particle[0] + (particle[1] - particle[0]) * particle[6] / particle[7];
      int radius = particle[2] + (particle[3] - particle[2]) * particle[6] / particle[7];

      int px = sineTable[(angle & 0xFF)] * radius / Byte.MAX_VALUE + particle[4];
      // Adding 64, a quarter turn, reads the cosine.
      int py = sineTable[(angle + 64 & 0xFF)] * radius / Byte.MAX_VALUE + particle[5];

      // fade in over the first ten ticks and out over the last ten
      int fade;
      if (particle[6] < 10) {
        fade = particle[6] * 100 / 10;
      } else {
        if (particle[6] > particle[7] - 10)
          fade = (particle[7] - particle[6]) * 100 / 10;
        else {
          fade = 100;
        }
      }
      // Subtracting 9 centres the 18x18 block on the point.
      particleX[index] = (px - 9);
      particleY[index] = (py - 9);
      drawBlock(particleX[index], particleY[index], particle[8], fade);

      // An erasing particle still alive after the alt phase ends is cut short: a duration of 0
      // makes drawAnimation reset it on the next frame.
      if ((altPalette) || (particle[8] < 3)) return;

      particle[7] = 0;
    }
    else {
      // Finished particles are parked at (52,65), so their sparkles land at or beyond (224,290),
      // outside the clip that drawAnimation sets.
      particleX[index] = 52;
      particleY[index] = 65;
    }
  }

  private static void setParticleTarget(int[] cell, int index, int originX, int originY) {
    cell[1] = (1 + PngEncoder.nextSeed(6));
    cell[0] = 0;
    // Each sparkle lands at a random point of its particle's block, scaled four times onto the
    // board and shifted by the board origin.
    cell[2] = (originX + (particleX[index] + PngEncoder.nextSeed(18)) * 4);
    cell[3] = (originY + (particleY[index] + PngEncoder.nextSeed(18)) * 4);
  }

  public static final void drawAnimation(Graphics g)
  {
    SplashScreen.active = true;
    // A cycle lasts 250 frames: 150 normal frames, then 100 alt-phase frames, after which the next
    // of seven sprite frames loads.
    switch (++phaseTicks) {
    case 150:
      altPalette = true; break;
    case 250:
      altPalette = false;
      spriteIndex = ((spriteIndex + 1) % 7);
      phaseTicks = 0;
      loadSpriteFrame();
    }

    g.drawImage(ResourceCache.getImage(2), 0, 0, 0);

    int k = 6;
    while (--k >= 0) {
      int[] particle;
      // A particle is set up again once its tick passes its duration.
      if ((particle = particleStates[k])[6] > particle[7]) {
        initParticle(particle, k % 3);
      }
      updateParticle(k);
    }

    g.drawRGB(boardPixels, 0, 208, 16, 30, 208, 13 * 20, true);
    g.setClip(16, 30, 208, 13 * 20);

    k = 6;
    while (--k >= 0) {
      int m = 6;
      while (--m >= 0) {
        int[] cell = cellStates[k][m];
        if (++cell[0] > cell[1]) {
          setParticleTarget(cell, k, 16, 30);
        }
        // The image id rises from 127 to 130 and back over a sparkle's period; e.g. period 4 gives
        // 128 at tick 1, 130 at tick 2 and 127 at tick 4.
        g.drawImage(ResourceCache.getImage(127 + (3 - Math.abs(cell[0] * 2 * 3 / cell[1] - 3))), cell[2], cell[3], 0);
      }
    }
  }

  public static final void onAnimKey(int key) throws Exception {
    switch (key) {
    case 8:
      // Key 8 jumps to the alt phase, which starts on the next frame.
      if (phaseTicks < 149) phaseTicks = 149; break;
    case 13:
      // Key 13 leaves the finale; loadImages then sees state 0, so it does not restart the finale.
      releaseAssets();
      state = 0;
      loadImages();
    }
  }
}
