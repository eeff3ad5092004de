/*
 * Runs the play screen of a level, the result screen that follows it and a MIDI sound player, with
 * all state kept in fields that these steps share. Key events go into a ten-slot ring queue
 * through enqueueInput. Each frame, paintFrame first scans that queue for exit and sound keys,
 * then renderGame turns queued events into cursor moves and piece picks, counts down the time,
 * animates revealed pieces and draws two views of the level board, and queueRepeats then adds
 * repeat events for keys still held. loadResources reads every asset once, and loadLevel must pick
 * the pieces before startLevel rebuilds the board from them. When a level ends, renderGame stores
 * a darkened snapshot of the screen in cache slot 220, and enterScreen and renderMenu draw the
 * result screen over it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen2
{
  //屏幕偏移：主界面、背景
  private static final int[][] VIEW_OFFSETS = { {0, 0}, {0, 163} };
  /**
   * When true, the next startLevel rebuilds boardImages[1] from the board image and the tile
   * sheet; loadLevel and releaseBuffers set it and rebuildBoard clears it.
   */
  private boolean reloadImages = false;
  private Graphics bufferGraphics;
  private long lastTickTime;
  private int keyHoldCount = 0;
  /**
   * Shared state of the nextRandom generator. Every value stays below 2796203, so seed * 125 still
   * fits in an int.
   */
  private static int seed = 1;
  public int placedCount;
  /**
   * -1 means no result is pending; selectNearestPiece sets 10 when the last piece is found, and
   * renderGame counts it down to 0, which ends the level.
   */
  public int resultDelay;
  /**
   * Frames left of the entry zoom. resetCounters sets it to 32, and input is ignored until it
   * reaches 0.
   */
  private int entryTimer;
  /**
   * Time still to be taken from timeLeft as a penalty; renderHud removes it in steps.
   */
  private int drainTimer;
  /**
   * Frames during which the cursor is drawn; resetFlash restarts it at 45, and it fades out over
   * its last 7 frames.
   */
  private int flashTimer;
  /**
   * Frames of the red-style alarm blend after a wrong pick; while it is above 0, drawBoardBuffer
   * keeps restarting the flash.
   */
  private int alarmTimer;
  /**
   * Frames of the pulse that plays once the entry zoom ends; when it reaches 1 the flash restarts.
   */
  private int pulseTimer;
  private int frameCounter;
  /**
   * Frames the penalty part of the gauge blinks before drainTimer takes over; queued input is
   * skipped while it or drainTimer is above 0.
   */
  private int blinkTimer;
  private int colorPhase;
  /**
   * A 40x40 scratch image used by updateParticles to read a patch of the board buffer as pixels.
   */
  private Image tempImage = Image.createImage(40, 40);
  /**
   * Receives the 40x40 patch (1600 pixels). Each palette blended onto it must be no longer than
   * this array, because blendPixels walks the source's length.
   */
  private int[] revealPixels = new int[1640];
  private Graphics tempGraphics = tempImage.getGraphics();
  private Image[] sparkleImages = new Image[3];
  private Image[] gaugeMarkers;
  private int[][] palettes = new int[3][];
  private Image gaugeFillImage;
  private Image gaugeSlotImage;
  private Image gaugePanelImage;
  private Image footerImage;
  private Image counterPanel;
  private Image counterIcon;
  /**
   * Index 0 holds the untouched board image drawn in the top view. Index 1 is a mutable copy with
   * the active pieces and reveals painted in, drawn in the lower view.
   */
  private Image[] boardImages = new Image[2];
  private int[] overlayData;
  private int[] basePixels;
  private int[] tintBuffer;
  private int[] outputBuffer;
  private Image tileImage;
  private int shineFrame;
  /**
   * One row per level read by loadResources: [2] is the level time, [3] the penalty amount and [4]
   * the number of piece positions, at most 12 to fit levelPieceCoords.
   */
  private int[][] nPieces = new int[7][7];
  private int[][][] levelPieceCoords = new int[7][12][2];
  /**
   * Ring buffer of input events: each value is an event type (65536 press, 131072 repeat, 262144
   * release) ORed with one key bit. For example, a press of key 4 is stored as 65538.
   */
  private int[] cursorCharQueue = new int[10];
  /**
   * The next slot to write. QueueHead is the next slot to read, and the queue is empty when the
   * two are equal.
   */
  private int QueueTail = 0;
  private int QueueHead = 0;
  public int timeLeft = 0;
  public static int levelIndex = -1;
  public int maxLevel = -1;
  public static boolean fadingIn;
  private int[][] pieceCoords;
  private int maxTime;
  private int drainAmount;
  public int cursorX = 0;
  public int cursorY = 0;
  public int scrollX = 0;
  public int scrollY = 0;
  private int keyState = 0;    //当前按住的键
  /**
   * Per piece: [0] and [1] are the board position where it was revealed, [2] is -1 while unfound
   * and otherwise a reveal countdown that ends at 0, and [3] is the palette index.
   */
  public int[][] pieceStates;
  /**
   * Sixteen sparkles for the level-complete screen, each holding x, y and a frame countdown.
   */
  private int[][] particles = new int[16][3];
  /**
   * Set by flushQueue, which stops enqueueInput from queueing anything; paintFrame clears it at
   * the end of the first frame drawn after that.
   */
  public static boolean inputLocked = true;
  /**
   * Indices into pieceCoords of the six pieces chosen for the current level.
   */
  public int[] activePieces = new int[6];
  private static int screenState; //游戏屏幕状态
  private static int slot; //游戏屏幕按钮目标索引
  private static int animTimer;     //动画定时器：确定按钮闪烁
  private static long endingStart;  //通关画面开始时间
  public static boolean showingResult; //显示关卡结果？
  public static int lastLevel = 0;   //刚完成的关卡

  public static boolean effectsEnabled = true;   //音效开关
  public static boolean musicEnabled = true;    //音乐开关
  public static int volume = 5;   //当前音量
  private static Player player; //声音
  private static VolumeControl volumeControl;
  public static int currentTrack = -1; //当前音轨
  private static ByteArrayInputStream[] trackStreams;

/**
 * Draws one frame. The system-key scan runs first, so an exit returns before anything is drawn.
 * Only states 1 (play) and 3 (result) draw anything here, and the repeat events added at the end
 * are handled on the next frame.
 */
public final void paintFrame
  (Graphics graphics)
        throws Throwable
  {
    //系统键优先处理，需要时直接返回
    if(handleSystemKeys())
      { return; }

    //记录本帧开始时的输入锁定状态
    boolean wasLocked = inputLocked;

    switch(GameScreen.state)
    {
      case 1: //游戏
        SplashScreen.active = true;
        renderGame(graphics);
        break;

      case 3: //结果菜单
        renderMenu(graphics);
        break;
    }
    queueRepeats();
    //本帧结束后解除输入锁定
    if(wasLocked)
    {
      // The lock is lifted only if it was set when the frame began, so keys pressed during the
      // frame that set it stay ignored.
      inputLocked = false;
    }
  }

/**
 * Draws the result screen. On its first frame after a level ends it also updates maxLevel and
 * levelIndex, then draws the darkened snapshot from slot 220 together with the screen's own images
 * and two animated buttons.
 */
private void renderMenu
  (Graphics graphics)
        throws Exception
  {

    // Cache cleanup and garbage collection run on every result frame, before any images are drawn.
    ResourceCache.clearEntries
    (24, 2, true, true);
    ResourceCache.collectGarbage();
    if (showingResult)
    {
      showingResult = false;
      if (this.maxLevel < levelIndex) this.maxLevel = levelIndex;
      // When a level finishes (screens 0 and 1), levelIndex moves ahead, so "retry" reopens it as
      // levelIndex - 1. On screen 2 levelIndex is left unchanged.
      if (screenState != 2) ++levelIndex;
    }

    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(ResourceCache.getImage(220), 0, 0, 0);

    //逐个绘制特殊屏幕信息
    int i = 59;
    switch (screenState)
    {
      case 0: //关卡完成
        graphics.drawImage(ResourceCache.getImage(142), 59, 79, 0);
        graphics.drawImage(ResourceCache.getImage(140), 93, 91, 0);
        drawParticles(graphics);
        break;
      case 1: //时间用完
        graphics.drawImage(ResourceCache.getImage(142), 59, 79, 0);
        graphics.drawImage(ResourceCache.getImage(141), 93, 91, 0);
        break;
      case 2: //全部通关
      {
        // Milliseconds since enterScreen started the ending. For the first 1400 ms the image
        // blinks with a 300 ms period; for example, at 450 ms, 450 / 300 = 1 is odd, so it is
        // hidden. At 3600 ms the menu is entered.
        int i2 =(int)(System.currentTimeMillis() - endingStart);
        boolean b2 = true;
        if(i2 < 1400){
          b2 = (i2 / 300 & 1) == 0;
        }
        else if(i2 >= 3600){
          MenuScreen.enter(2, 7);
        }
        if(b2){
          graphics.drawImage(ResourceCache.getImage(143), 59, 79, 0);
        }
        break;
      }
    }
    //绘制和交互按钮
    if (screenState != 2)
    {
          // The two buttons are drawn at x = 71 and x = 135, both at y = 194.
          i = i + 12;
          int i2 = 0;
          int i3;
          while (i2 < 2)
          {
            // The selected button's frame follows a triangle wave: animTimer % 14 runs 0..13, so
            // |value - 7| goes 7, 6, ... 0, ... 6 and picks frames 0 to 7. The other button always
            // uses frame 0.
            i3 = i2 == slot ? Math.abs(animTimer % 14 - 7) : 0;
            // Slots 221 and 222 hold the frame arrays built by enterScreen. A frame is either an
            // Image or a 34x34 ARGB pixel array drawn with alpha.
            Object tempObject =
                    ((Object[])ResourceCache.get(221 + i2))[i3];
            if (tempObject instanceof Image)
            {
              graphics.drawImage((Image)tempObject, i, 194, 0);
            } else
            {
              graphics.drawRGB((int[])tempObject, 0, 34, i, 194, 34, 34, true);
            }
            i = i + 64;
            i2 = i2 + 1;
          } animTimer = animTimer + 1;
    }
 }


/** 结果菜单的按键处理 */

  public static final void onKeyAction(int action)
          throws Exception
  {
    //调查对象状态，采取决定行动
    switch (action)
    {
      // These are the MIDP LEFT and RIGHT game actions, and both switch the selected button.
      // Action 8 (FIRE) below runs the selected button.
      case 2:
      case 5:
        if (screenState != 2)
        {
          slot = 1 - slot;
          return;
        }
        break;
      case 8:
      switch (screenState)
      {
        case 0: //关卡完成
          if (slot == 0)
          {
            // Slot 0 on a completed level calls MenuScreen.enter with the level that was just
            // finished.
            MenuScreen.enter(11, levelIndex - 1);
            return;
          } else
          {
            App.game.resolveNextState();
            return;
          }
        case 1: //时间用完
          if (slot == 0)
          {
            currentTrack = 4;
            SplashScreen.openPause(false);
            return;
          } else
          {
            App.game.resolveNextState();
            return;
          }
      }
      break;
    }
  }

  /**
   * Plays one frame of a level. Pending result and timer bookkeeping come first, then the queued
   * input and the clock, then drawing: the lower view shows the edited buffer with the cursor, and
   * the top view shows the untouched board. On the frame the level ends, everything is drawn into
   * a new image, which is then darkened and kept for the result screen.
   */
  private void renderGame
  (Graphics graphics)
    throws Exception
  {
    ResourceCache.clearEntries(24, 2, true, true);

    //查看切换游戏屏幕状态
    boolean levelComplete = false;

    //等待显示的结果不属于当前关卡时将其清除
    if (levelIndex != lastLevel)
    {
      lastLevel = -1;
      showingResult = false;
    }
    // This branch covers a level whose pieces were all found but whose result was not shown: it
    // ends the level at once instead of waiting for resultDelay.
    if (showingResult && levelIndex == lastLevel && resultDelay == -1)
    {
      updateParticles(1);
      playTrack(1);
      levelComplete = true;
      screenState = levelIndex < 6 ? 0 : 2;
    }

    //入场动画或结果延迟期间不处理输入
    if (entryTimer > 0 || resultDelay > 0)
    {
      SplashScreen.active = false;
      // Counts down to 0 only. At 0 the level ends; -1 means no result is pending.
      resultDelay -= ((resultDelay > 0) ? 1 : 0) ;

      if (resultDelay == 0)
      {
        playTrack(1);
        levelComplete = true;
        screenState = levelIndex < 6 ? 0 : 2;
      }
      // Dropping every queued event means keys pressed during the zoom or the result delay never
      // take effect later.
      QueueHead = QueueTail;
    } else
    {
      // Milliseconds since the last play frame. Taking the time again afterwards keeps the gap
      // from being charged twice.
      int elapsed = (int)(System.currentTimeMillis() - lastTickTime);
      lastTickTime = System.currentTimeMillis();

      while (QueueTail != QueueHead)
      {
        // Events are still removed from the queue while a penalty is blinking or draining, but
        // they are not acted on.
        if (blinkTimer <= 0 && drainTimer <= 0) {
          switch (cursorCharQueue[QueueHead])
          {
            case 65537:
              MenuScreen.enter(-1, -1);
              return;
            case 65568:
              selectNearestPiece();
              break;
            case 65600:
              currentTrack = 4;
              SplashScreen.openPause(false);
              return;
            default:
              applyMove(cursorCharQueue[QueueHead]);
          }
        }
        QueueHead = ++QueueHead % cursorCharQueue.length;
      }

      // Running out of time ends the level as screen state 1. The flag levelComplete, set here or
      // above, sends all of this frame's drawing into the snapshot image.
      timeLeft -= elapsed;
      if (timeLeft < 0) {
        timeLeft = 0;
        playTrack(7);
        levelComplete = true;
        screenState = 1;
      }
    }
    //关卡结束时绘制到新的缓存图像，作为结果屏幕的背景
    Graphics beforePaint;
    if (levelComplete)
    {
        // A fresh 240x320 image goes into cache slot 220, which renderMenu draws as its
        // background.
        Image image = Image.createImage(240, 320);
        ResourceCache.setValue
                (220, image);
        beforePaint = image.getGraphics();
    }
    else {
      beforePaint = graphics;
    }

    int i = 0;
    int j = 0;

    //进入关卡时的缩放显示
    if (entryTimer > 0) {
      entryTimer -= 1;

      // On the last zoom frame, the cursor moves back to its start, the pulse and flash begin, and
      // the clock restarts, so the zoom itself takes no time from the player.
      if (entryTimer == 0) {
        pulseTimer = 10;
        resetFlash();
        //将光标重置到其起始位置
        cursorX = 92;
        cursorY = 57;
        lastTickTime = System.currentTimeMillis();
      }

      // The zoom offset holds its full value while entryTimer is above 16, then shrinks linearly
      // to 0. For example, with a 456-pixel-wide board and entryTimer 8, i = (456 - 228) * 8 / 16
      // = 114.
      int k = entryTimer > 16 ? 16 : entryTimer;
      i = (boardImages[0].getWidth() - 228) * k / 16;
      j = (boardImages[0].getHeight() - 157) * k / 16;
    }
    //在缓冲区中绘制局部背景
    beforePaint.drawImage(boardImages[1],
            VIEW_OFFSETS[1][0] - scrollX - i, VIEW_OFFSETS[1][1] -
                    scrollY - j, 0);

    // Buffer for the 43x43 cursor area, laid out with a stride of 43 and one row larger than
    // 43x43.
    int[] cursorPixels = new int[1892];

    int hiddenLeft = 0; int hiddenTop = 0;
    int visibleWidth = 43; int visibleHeight = 43;

    // The 43x43 cursor may stick out past either side of the 228x157 view, since cursorX ranges
    // over -21..206. hiddenLeft/hiddenTop count the hidden pixels. For example cursorX = -10 gives
    // hiddenLeft = 10 and visibleWidth = 33; cursorX = 200 gives visibleWidth = 28.
    if (cursorX < 0) {
      hiddenLeft = -cursorX;
      visibleWidth = 43 + cursorX;
    }
    else if (cursorX > 185) {
      visibleWidth = 43 + (185 - cursorX);
    }
    if (cursorY < 0) {
      hiddenTop = -cursorY;
      visibleHeight = 43 + cursorY;
    }
    else if (cursorY > 114) {
      visibleHeight = 43 + (114 - cursorY);
    }

    //如果光标在屏幕内，一部分或全部，更新
    //缓存光标图像并将其输出到屏幕

    if ((visibleWidth > 0) && (visibleHeight > 0))
    {
      if (visibleWidth == 43) //图像没有左右剪裁： 绘制
      {
        // With no left or right clipping, the rows are read straight into the stride-43 buffer,
        // starting at the first visible row.
        boardImages[1].getRGB(cursorPixels,
                hiddenLeft + hiddenTop * 43, 43, scrollX + cursorX + hiddenLeft,
                scrollY + cursorY + hiddenTop, 43, visibleHeight);
      }
      else //图像左右裁剪：复制左右两半，剪切像素缓冲区
      {
        //创建像素缓冲区
        int src = visibleWidth * visibleHeight;
        // dest starts just past the last visible pixel. For example, with cursorX = -10 and no
        // vertical clipping, dest = 10 + 33 + 42 * 43 = 1849, and the first row copied fills
        // 1816..1848.
        int[] clipped = new int[src];

        //复制受影响的矩形并标记光标获取右下角
        int dest = hiddenLeft + visibleWidth + (hiddenTop + visibleHeight - 1) * 43;
        boardImages[1].getRGB(clipped, 0, visibleWidth, scrollX + cursorX + hiddenLeft , scrollY +
                            cursorY + hiddenTop,
                visibleWidth, visibleHeight);

        //从末尾开始逐行复制到43像素宽的缓冲区
        int row = visibleHeight; while (--row >= 0)
        {
          // Copies each clipped row backwards into the 43-wide buffer. After a row, dest skips back
          // over the 43 - visibleWidth columns that were clipped off, so every row lands at the same
          // column offset hiddenLeft.
          for (int col = visibleWidth; --col >= 0;) cursorPixels[--dest] = clipped[--src];
          dest -= 43 - visibleWidth;
        }
      }
      // The cursor patch is drawn at its screen position in the lower view, offset by the hidden
      // pixels so that it lines up with the board drawn there.
      drawBoardBuffer(beforePaint, hiddenLeft + cursorX + VIEW_OFFSETS[1][0],
              hiddenTop + cursorY + VIEW_OFFSETS[1][1], visibleWidth, visibleHeight, hiddenLeft + hiddenTop * 43, cursorPixels);
    }
   //绘制背板顶部装饰
    beforePaint.drawImage(this.footerImage, 0, 157, 0);
    //绘制游戏显示hud
    renderHud(beforePaint);
    // Reveal animations are painted into the buffer after it has been drawn this frame, so they
    // show up on the next frame.
    updateParticles(1);
    //裁剪到背景顶部区域
    setClipRect(beforePaint, VIEW_OFFSETS[0][0], VIEW_OFFSETS[0][1], 228, 157);
    // The top view always shows the untouched board image, clipped to the 228x157 view.
    beforePaint.drawImage(boardImages[0],
            VIEW_OFFSETS[0][0] - scrollX - i, VIEW_OFFSETS[0][1] -
                    scrollY - j, 0);
    //刷新光标计数器
    flashTimer = flashTimer > 0 ? flashTimer - 1 : 0;
    // The three cursor timers each drop by one per frame and stop at 0.
    alarmTimer = alarmTimer > 0 ? alarmTimer - 1 : 0;
    pulseTimer = pulseTimer > 0 ? pulseTimer - 1 : 0;
    if (pulseTimer == 1)
    {
      resetFlash();
    }
    // The rest of the method runs only on the frame the level ends.
    if (!levelComplete) return;

    //将缓存的画面变暗一半
    int[] line = new int[240];
    Image fromImage = ResourceCache.getImage(220);
    beforePaint.setClip(0, 0, 240, 320);
    for (int row = 320; --row >= 0; ) {
      fromImage.getRGB(line, 0, 240, 0, row, 240, 1);
      for (int col = 240; --col >= 0; )
        line[col] = ((line[col] & 0xFEFEFE) >> 1);
      beforePaint.drawRGB(line, 0, 240, 0, row, 240, 1, false);
    }

    GameScreen2.fadingIn = false;

    // This also clears fadingIn, so that resolveNextState later picks state 1.
    GameScreen.nextState = 3;
  }

//背景颗粒初始化
  private void spawnParticles()
  {
    // Initial countdowns run from 16 to 31, so the sparkles start at different times;
    // drawParticles shows a sparkle only while its countdown is below 16.
    for (int i = 16; --i >= 0; )
    {
      particles[i][0] = nextRandom() % 240; particles[i][1] = nextRandom() % 320; particles[i][2] = (16 + nextRandom() % 16);
    }
  }

//无符号随机数产生方法
  public static final int nextRandom()
  {
    // Multiplies by 125 modulo 2796203. Starting from seed 1, the first result is 125 - 1 = 124.
    seed = seed * 125 % 2796203;
    return Math.abs(seed) - 1;
  }

//载入图片
  public static final Image readImage
  (DataInputStream in)
          throws IOException
  {
    // Each image is stored as a signed 16-bit length followed by that many bytes of encoded image
    // data.
    byte[] bytes = new byte[in.readShort()];
    in.readFully(bytes);

    return Image.createImage(bytes, 0,
            bytes.length);
  }

  //加载虚拟键状态
  public final void enqueueInput
  (int keyCode, int action, int eventType)
  {

    // While input is locked, neither the queue nor the held-key state changes.
    if (inputLocked)
    {
      return;
    }

    // Digit keys and the star key map to fixed key bits: 2 is 0x4, 8 is 0x10, 4 is 0x2, 6 is 0x8,
    // 5 is 0x20, star is 0x1, 1 is 0x80, 3 is 0x100 and 7 is 0x800.
    switch (keyCode)
    {
      case -1:
      case 50: /* 2 */
        cursorCharQueue[QueueTail] = (eventType |
                0x4);
        break;
      case -2:
      case 56: /* 8 */
        cursorCharQueue[QueueTail] = (eventType |
                0x10);
        break;
      case -3:
      case 52: /* 4 */
        cursorCharQueue[QueueTail] = (eventType |
                0x2);
        break;
      case 42: /* star */
        cursorCharQueue[QueueTail] = (eventType |
                0x1);
        break;
      case -6:
      case 53: /* 5 */
        cursorCharQueue[QueueTail] = (eventType |
                0x20);
        break;
      case -4:
      case 54: /* 6 */
        cursorCharQueue[QueueTail] = (eventType |
                0x8);
        break;
      case  -7:
      case  -8:
        cursorCharQueue[QueueTail] = (eventType |
                0x40);
        break;
      case 51: /* 3 */
        cursorCharQueue[QueueTail] = (eventType |
                0x100);
        break;
      case 55: /* 7 */
        cursorCharQueue[QueueTail] = (eventType |
                0x800);

        break;
      case 49: /* 1 */
        cursorCharQueue[QueueTail] = (eventType |
                0x80);

        break;
      default:
      {
        // Any other key falls back to its MIDP game action: FIRE, DOWN, RIGHT, LEFT and UP get the
        // same bits as keys 5, 8, 6, 4 and 2, and anything else gets 0x400.
        switch (action)
        {
          case 8:
            cursorCharQueue[QueueTail] = (eventType |
                    0x20);
            break;
          case 6:
            cursorCharQueue[QueueTail] = (eventType |
                    0x10);

            break;
          case 5:
            cursorCharQueue[QueueTail] = (eventType |
                    0x8);
            break;
          case 2:
            cursorCharQueue[QueueTail] = (eventType |
                    0x2);
            break;
          case 1:
            cursorCharQueue[QueueTail] = (eventType |
                    0x4);
            break;
          default:
            cursorCharQueue[QueueTail] = (eventType |
                    0x400);
            break;
        }
      }
    }
      //关键状态处理

      if (eventType == 65536)
      {
        // A press event (65536) makes its low 16 bits the held set and restarts the hold count. A
        // release event (262144) clears those bits below.
        keyState = cursorCharQueue[QueueTail] & 0xFFFF;
        keyHoldCount = 0;
      }
      // Clears only the released key's bits from the held set, so other keys still held keep
      // repeating.
      if (eventType == 262144)
        keyState =
                (keyState & ((cursorCharQueue[QueueTail] & 0xFFFF) ^

                0xFFFFFFFF));
    //更新队列尾
    QueueTail = ((QueueTail + 1) % cursorCharQueue.length);
  }

  /**
   * Runs at the end of each frame. It adds one repeat event (131072 | bit) for each held key bit
   * from 0x1 to 0x400, and each one also raises keyHoldCount, up to 255.
   */
  private void queueRepeats() {
    int i = keyState;
    //同时按下相反方向的键时互相抵消
    if ((i & 0xA) == 10) {
      i &= -11;
    }
    // Held pairs that cancel each other are 0x2 with 0x8, 0x4 with 0x10, and 0x80 with 0x100.
    if ((i & 0x14) == 20) {
      i &= -21;
    }
    if ((i & 0x180) == 384) {
      i &= -385;
    }

    int j = 1;

    //为每个按住的键加入重复事件
    for (int k = 0; k++ < 11;) {
      // The loop runs 11 times, testing bits 0x1 through 0x400 in turn.
      if ((j & i) > 0) {
        cursorCharQueue[QueueTail] = (j | 0x20000);

        QueueTail = ((QueueTail + 1) % cursorCharQueue.length);

        keyHoldCount = (++keyHoldCount > 255 ? 255 : keyHoldCount);
      }
      j <<= 1;
    }
  }

  /**
   * Scans the pending events without using them up. A value of exactly 65536 exits the app and
   * makes paintFrame skip the frame; a 66048 toggles sound and moves the head past it, dropping
   * that event and everything before it.
   */
  private boolean handleSystemKeys()
  {
    for (int i = QueueHead; QueueTail != i; i = (i + 1) % cursorCharQueue.length) {
      switch (cursorCharQueue[i]) {
      case 65536:
        App.exitApp();
        return true;
      case 66048:
        toggleSound();

        QueueHead = ((i + 1) % cursorCharQueue.length);
      }
    }

    return false;
  }

    /**
     * Restarts the cursor's visible period at 45 frames.
     */
    private void resetFlash() {
        flashTimer = 45;
    }
    /**
     * Moves the cursor by one event. The cursor may range over -21..206 horizontally and -21..135
     * vertically; a step past those limits scrolls the board instead, with scroll clamped to
     * 0..board size minus the view size.
     */
    private void applyMove(int move) {

        int boardWidth = boardImages[0].getWidth();
        int boardHeight = boardImages[0].getHeight();
        int jump = 3;
        // Repeats move 3, or 10 once held; a first press moves 1 pixel and restarts the flash.
        if ((keyHoldCount > 1)) {
            jump = 10;
        }
        if ((move & 65536) > 0) {
            jump = 1;
            resetFlash();
        }
        int dx;
        switch(move) {

            case 65538:
            case 131074:
                // For example, at cursorX = -20 a 3-pixel step would reach -23, so dx = 3 - 1 = 2:
                // the cursor stops at -21 and scrollX drops by 2, to no less than 0.
                if (cursorX - jump >= -21)
                    cursorX -= jump;
                else {
                    dx = jump - (cursorX + 21);
                    cursorX = -21;
                    scrollX = ((scrollX > dx) ? scrollX - dx : 0);
                }
                break;
            case 65544:
            case 131080:
                if (cursorX + jump <= 206) {
                    cursorX += jump;
                } else {
                    dx = jump - (206 - cursorX);
                    cursorX = 206;
                    scrollX = ((scrollX + dx > boardWidth - 228) ? boardWidth - 228 : scrollX + dx);
                }
                break;
            case 65552:
            case 131088:
                // The vertical limit of 135 is past the 114 at which renderGame starts clipping
                // the cursor, so the cursor can partly leave the view before the board scrolls.
                if (cursorY + jump <= 135) {
                    cursorY += jump;
                } else {
                    int dy = jump - (135 - cursorY);
                    cursorY = 135;
                    scrollY = ((scrollY + dy < boardHeight - 157) ? scrollY + dy : boardHeight - 157);
                }
                break;
            case 65540:
            case 131076:
                if (cursorY - jump >= -21) {
                    cursorY -= jump;
                } else {
                    int dy = jump - (cursorY + 21);
                    cursorY = -21;
                    scrollY = ((scrollY > dy) ? scrollY - dy : 0);
                }
                break;
        }
    }

    /**
     * Handles a pick at the cursor centre. It looks for the nearest unfound active piece within
     * range; finding one starts its reveal, and a miss with no flash running just shows the
     * cursor.
     */
    private void selectNearestPiece() {
        // Pieces that were not picked as active count as already found, so the level ends once all
        // six active ones are found.
        int collected = this.pieceCoords.length - 6;

        int cursorCenterX = cursorX + 21 + scrollX;
        int cursorCenterY = cursorY + 21 + scrollY;

        // 529 is 23 squared, so only pieces whose centre lies within 23 pixels of the cursor
        // centre can be chosen.
        int minDist = 529;
        int targetIndex = -1;

        for (int i = 6; i-- != 0; ) {
            int idx = activePieces[i];

            int centerX = pieceCoords[idx][0] + 21;
            int centerY = pieceCoords[idx][1] + 21;

            int dist = (centerX - cursorCenterX) * (centerX - cursorCenterX) +
                    (centerY - cursorCenterY) * (centerY - cursorCenterY);

            if ((dist < minDist) && (pieceStates[idx][2] < 0)) {

                minDist = dist;
                targetIndex = idx;
            }
            // Adds every active piece that has already been found, as counted before this pick.
            collected += (pieceStates[idx][2] >= 0 ? 1 : 0);
        }
        if (targetIndex >= 0) {
            if (pieceStates[targetIndex][2] < 0) {
                placedCount += 1;

                // The countdown of 4 drives updateParticles, which reveals one 20x20 quarter per
                // frame. The palette is chosen at random, and the position is the cursor's board
                // position plus one.
                pieceStates[targetIndex][2] = 4;
                pieceStates[targetIndex][3] = (nextRandom() % this.palettes.length);
                pieceStates[targetIndex][0] = (cursorX + scrollX + 1);
                pieceStates[targetIndex][1] = (cursorY + scrollY + 1);

                collected++;

                flashTimer = 0;
                playTrack(6);
                // All pieces are found, so the level ends after a 10-frame delay in renderGame.
                if (collected >= this.pieceStates.length) {
                    resultDelay = 10;
                    showingResult = true;
                    lastLevel = levelIndex;
                }
            }
        } else if (timeLeft > 0) {
            // A miss while the cursor is showing costs time: an alarm sound, a 10-frame alarm, and
            // a 16-frame blink, after which drainAmount is drained.
            if (flashTimer != 0) {

                playTrack(5);
                alarmTimer = 10;
                blinkTimer = 16;
            } else {

                resetFlash();
            }
        }
    }

  /**
   * One step of loading progress: it increments the shared tick count and asks for a repaint.
   */
  private static void advanceProgress()
  {
    App.tickCount = App.tickCount + 1;
    GameScreen.requestPaint();
  }

  public static final int[] readIntArray
          (DataInputStream in)
          throws IOException
  {
    int[] values =
            new int[(in.readInt() / 4)];
    // The stream gives the byte count first, so the array gets count / 4 ints, filled from the
    // last index down: the first int read lands at the highest index.
    int i = values.length;
    while (i-- > 0) values[i] = in.readInt();

    return values;
  }

  /** 载入游戏背景图像/关卡信息*/
  public final void loadResources
  ()throws Exception
  {
    // The read order must match the layout of resource /0 exactly: six images, three palettes, the
    // overlay and base pixel arrays, six marker images, three sparkle images, eight tracks, then
    // seven level records. Progress is ticked 27 times in all.
    DataInputStream MyData =
            new DataInputStream(getClass().getResourceAsStream("/0"));
    //初始UI图像
    gaugeFillImage = readImage(MyData);
    advanceProgress();
    gaugePanelImage = readImage(MyData);
    advanceProgress();
    gaugeSlotImage = readImage(MyData);
    advanceProgress();
    footerImage = readImage(MyData);
    advanceProgress();
    counterIcon = readImage(MyData);
    advanceProgress();
    counterPanel = readImage(MyData);
    advanceProgress();
    palettes[0] = readIntArray(MyData);
    advanceProgress();
    palettes[1] = readIntArray(MyData);
    advanceProgress();
    palettes[2] = readIntArray(MyData);
    advanceProgress();
    overlayData = readIntArray(MyData);
    advanceProgress();
    basePixels = readIntArray(MyData);
    advanceProgress();
    // Marker images are stored into the array from the last index down.
    gaugeMarkers = new Image[6]; for (int i = gaugeMarkers.length; i-- > 0;) gaugeMarkers[i] = readImage(MyData);

    advanceProgress();

    sparkleImages[0] = readImage(MyData);
    sparkleImages[1] = readImage(MyData);
    sparkleImages[2] = readImage(MyData);

    loadMusicTracks(MyData);

    for (int i = -1; ++i < 7;)
    {
      // Each level record has a short that is skipped, two unsigned bytes, the time and penalty
      // ints, an int that is skipped, a piece count byte, then that many pairs of unsigned 16-bit
      // coordinates.
      MyData.readShort();
      nPieces[i][0] = MyData.readUnsignedByte();
      nPieces[i][1] = MyData.readUnsignedByte();
      nPieces[i][2] = MyData.readInt();
      nPieces[i][3] = MyData.readInt();
      MyData.readInt();
      nPieces[i][4] = MyData.readByte();

      int j = 0;
      while (j < nPieces[i][4])
      {
        levelPieceCoords[i][j][0] = MyData.readUnsignedShort();
        levelPieceCoords[i][j][1] = MyData.readUnsignedShort();
        j++;
      }
      advanceProgress();
    }
    MyData.close();
  }


  /**
   * Draws the found-piece counter and the time gauge, and also applies any penalty drain to
   * timeLeft. Because of that, this method changes the game state, not just the display.
   */
  private void renderHud
          (Graphics g)
  {
    //绘制计数器，图标显示星星。
    int k;
    g.drawImage(counterPanel, 240 - counterPanel.getWidth(), 320 - counterPanel.getHeight(), 0);
    // Draws placedCount icons, filling slots 5, 4, ... upward; for example, placedCount = 2 draws
    // slots 5 and 4. Each lower slot sits 24 pixels below the one above and is nudged up by 5 - i.
    for (int i = 6; i-- > 6 - placedCount;) {
      k = 5 - i;
      g.drawImage(counterIcon, 240 - (counterIcon.getWidth() + counterPanel.getWidth()) / 2, 320 - counterPanel.getHeight() + 11 + i * 24 - k, 0);
    }

    k = 240 - gaugeSlotImage.getWidth() - 3;
    int j = 240 - gaugePanelImage.getWidth();
    int i = gaugeSlotImage.getWidth() + 2; //剪裁矩形坐标
    int viewport = gaugeSlotImage.getHeight() + 5;
    g.drawImage(gaugePanelImage, j, 0, 0);
    g.drawImage(gaugeSlotImage, k, 5, 0);
    int m;
    //剩余时间
    int n = gaugeMarkers[0].getHeight() +
            ((viewport - gaugeMarkers[0].getHeight()) * (maxTime - timeLeft)) /
                    maxTime;
    // n is the height clipped for the fill: it grows from the marker height when time is full to
    // viewport when no time is left. maxTime is at least 1 after resetCounters.
    g.setClip(k, 0, i, n);
    g.drawImage(gaugeFillImage, k, 1, 0);

    //渲染排放和闪烁
    if (this.drainTimer > 0)
    {
      // Large penalties drain a quarter of what remains per frame, and small ones drain at once.
      // For example, with drainTimer 4000 and a threshold of 1000, the first frame takes 1000 and
      // leaves 3000.
      m = (this.drainTimer > maxTime / viewport) ? drainTimer / 4 : drainTimer;
      timeLeft = (timeLeft - m);
      drainTimer = (drainTimer - m);

      if (timeLeft < 0) {
        this.drainTimer = 0;
        this.blinkTimer = 0;
        this.timeLeft = 0;
      }
    }
    if (GameScreen.state == 1)
    {
      if (blinkTimer > 0)
      {
        // m is the penalty's height on the gauge, capped at the part still unfilled; it blinks two
        // frames on and two off.
        m = Math.min(viewport * drainAmount / maxTime, viewport - n);

        // When the blink ends, draining of the full penalty begins.
        if (--blinkTimer == 0)
        {
          this.drainTimer = this.drainAmount;
        }
        if (blinkTimer % 4 < 2)
        {
          g.setClip(k, n, i, m);
          g.drawImage(gaugeFillImage, k, 1, 0);
        }

      }
      //剩余时间不足时闪烁
      if ((timeLeft < maxTime / 4) && (!showingResult)) {
        // Below a quarter of the time, the remaining part of the gauge blinks on a four-frame
        // cycle.
        frameCounter = ((++frameCounter) % 8);
        if (frameCounter % 4 < 2) {
          g.setClip(k, n, i, viewport - n);
          g.drawImage(gaugeFillImage, k, 1, 0);
        }
      }
    }
    g.setClip(k, -5, i, viewport + 4);
    // The marker moves through its six frames, one per frame, and rides 4 pixels above the fill
    // edge.
    shineFrame = ++shineFrame % gaugeMarkers.length;
    g.drawImage(gaugeMarkers[shineFrame], k,
            n - 4, 0);
  }

  /**
   * Sets up the level at levelIndex from the tables read by loadResources. It picks six distinct
   * active pieces, copies all piece positions, and marks every piece unfound.
   */
  public final void loadLevel()
          throws Exception
  {
    cursorY = 0; cursorX = 0; scrollY = 0; scrollX = 0;
    int i, k;
    this.maxTime = nPieces[levelIndex][2];
    this.drainAmount = nPieces[levelIndex][3];

    //加载Level的拼图位置（随机选择6个）
    this.pieceCoords = new int[nPieces[levelIndex][4]][2];
    this.pieceStates = new int[nPieces[levelIndex][4]][4];

    int[] levelPosition = new int[pieceCoords.length];

    i = levelPosition.length; while (--i >= 0) levelPosition[i] = i;

    for (i = -1; ++i < 6;)
    {
      // levelPosition keeps the indices not yet picked packed at its front. k indexes the
      // remaining pieceCoords.length - i entries, and the entry picked is removed by shifting the
      // rest left. For example, with 8 positions and k = 3, piece 3 is picked and the list becomes
      // 0,1,2,4,5,6,7.
      k = PngEncoder.nextSeed(pieceCoords.length - i);
      this.activePieces[i] = levelPosition[k];

      System.arraycopy(levelPosition, k + 1, levelPosition, k, pieceCoords.length - k - 1);
    }


    for (i = pieceCoords.length; --i >= 0;)
    {
      this.pieceCoords[i][0] = levelPieceCoords[levelIndex][i][0];
      this.pieceCoords[i][1] = levelPieceCoords[levelIndex][i][1];
    }

    // A state of -1 marks a piece unfound, and palette 0 is the default.
    for (i = pieceCoords.length; --i >= 0;)
    {
      this.pieceStates[i][3] = 0;
      this.pieceStates[i][2] = -1;
    }
    reloadImages = true;
  }

  public final void resetGame()
  {
    maxLevel = -1;
    levelIndex = 0;
    showingResult = false;
  }

  /** 重置关卡的计时器和计数器 */
  public final void resetCounters()
  {
    // maxTime is raised to at least 1 because renderHud divides by it; timeLeft then starts full,
    // which startLevel takes as a fresh start.
    timeLeft = maxTime = maxTime > 0 ? maxTime : 1;
    placedCount = 0;
    entryTimer = 32;
    pulseTimer = 0;
    flashTimer = 0;
  }

  /** 进入结果屏幕
   */
  public final void enterScreen()
          throws Exception
  {
    // Prepares the result screen for the current screenState: it resets the button animation,
    // selects the second button, and builds the two buttons' frame arrays or starts the ending
    // clock.
    animTimer = 0;
    slot = 1;
    activePieces[3] = 0;

    ResourceCache.setFlags
            (132, 12, 2);

    ResourceCache.preloadAll();
    Image image1;
    Image image2;
    switch (screenState)
    {
      case 0: //关卡完成
        image1 = ResourceCache.getImage(134);
        image2 = ResourceCache.getImage(135);
        // Each button's frames come from two cached images combined by SplashScreen.createFrames
        // with a count of 7, matching the 0..7 frame index used in renderMenu.
        ResourceCache.setValue(221, SplashScreen.createFrames(image1, image2, 7));
        image1 = ResourceCache.getImage(136);
        image2 = ResourceCache.getImage(137);
        ResourceCache.setValue(222, SplashScreen.createFrames(image1, image2, 7));
        break;
      case 1: //时间用完
        ResourceCache.setValue(221, SplashScreen.createFrames(ResourceCache.getImage(132), ResourceCache.getImage(133), 7));
        ResourceCache.setValue(222, SplashScreen.createFrames(ResourceCache.getImage(138), ResourceCache.getImage(139), 7));
        break;
      case 2: //全部通关
        endingStart = System.currentTimeMillis();
        break;
    }

    spawnParticles();
  }

  /** 释放当前级别的映像和计数器*/
  public final void releaseBuffers()
  {
    // Drops the board buffers and marks them for a rebuild, which happens on the next startLevel.
    this.reloadImages = true;
    this.tileImage = (this.boardImages[0] = this.boardImages[1] = null);
    this.bufferGraphics =null;
    this.outputBuffer = (tintBuffer = null);

    ResourceCache.clearEntries(144, 14, true, true);
  }

  /**  加载背景
   */
  public final void rebuildBoard()
          throws Exception
  {
    // Each level owns two cache entries starting at 144 + 2 * levelIndex: the board image, then
    // the tile sheet of piece images.
    int i = 144 + (levelIndex << 1);
    this.boardImages[0] = null;

    ResourceCache.collectGarbage();
    this.boardImages[0] = ResourceCache.getImage(i++);

    if (this.boardImages[1] == null)
    {
      // The mutable buffer is created only once and is reused by later levels, so its size comes
      // from the first board image it was made for.
      this.boardImages[1] = Image.createImage(this.boardImages[0].getWidth(), this.boardImages[0].getHeight());
      this.bufferGraphics = boardImages[1].getGraphics();
    } setClipRect(bufferGraphics, 0, 0, boardImages[0].getWidth(), boardImages[0].getHeight());

    this.bufferGraphics.drawImage(boardImages[0], 0, 0, 0);

    this.tileImage = ResourceCache.getImage(i);
    ResourceCache.clearEntries(144, 14, true, true);


    for (i = 6; i-- > 0;) {
      int j = activePieces[i];

      setClipRect(bufferGraphics, pieceCoords[j][0], pieceCoords[j][1], 42, 42);
      // Active piece j takes the 42-pixel-wide column j of the tile sheet, shifted so that column
      // lands on the piece's position.
      bufferGraphics.drawImage(tileImage, pieceCoords[j][0] - j * 42, pieceCoords[j][1], 0);

      // Pieces already found restart their reveal at 5, so updateParticles first redraws the full
      // 40x40 patch and then replays the four quarters.
      if (pieceStates[j][2] >= 0) pieceStates[j][2] = 5;

    }
    tileImage = null;

    this.reloadImages = false;
  }


  public static final void prepareAssets()
  {
    ResourceCache.clearEntries(132, 12, false, true);
    ResourceCache.clearEntry(221, false, true);
    ResourceCache.clearEntry(222, false, true);

    ResourceCache.clearEntry(220, false, true);
  }

  /**
   * Starts or resumes play: it clears timers, marks no pending result, loads the board pair,
   * allocates the pixel buffers on first use, and rebuilds the board if flagged. If time is
   * already up it returns before setting fadingIn.
   */
  public final void startLevel()
          throws Exception
  {
      UiTree.show(null);
      stopPlayer();
      GameScreen.hidden = false;
      SplashScreen.introDone = true;

      alarmTimer = 0;
      blinkTimer = 0;
      drainTimer = 0;
      resultDelay = -1;
      ResourceCache.setFlags(144 + (levelIndex << 1), 2, 2);
      ResourceCache.preloadAll();

      // 1849 is 43x43, the cursor patch size used by drawBoardBuffer.
      if (tintBuffer == null) tintBuffer = new int[1849];

      if (outputBuffer == null)
        outputBuffer = new int[basePixels.length];

      if (reloadImages) rebuildBoard();

      if (boardImages[0] == null)
      {
        boardImages[0] = ResourceCache.getImage(144 + (levelIndex << 1));
      }
      // timeLeft equals maxTime only right after resetCounters, so track 2 plays only at the start
      // of a level.
      if (timeLeft == maxTime)
        playTrack(2);
      if (timeLeft <= 0) return;

      if (entryTimer <= 0) {
        resetFlash();
      }
      lastTickTime = System.currentTimeMillis();

      fadingIn = true;
  }

  /** 根据淡入状态选择下一个屏幕状态 */
  public final void resolveNextState()
  {
    // State 2 is chosen while startLevel's fadingIn flag is still set, and state 1 once renderGame
    // has cleared it at the end of a level.
    GameScreen.nextState = (fadingIn ? 2 : 1);
  }

  /**
   * Advances the reveal of each piece whose countdown is above 0. It copies a 40x40 patch of the
   * buffer, tints it with the piece's palette, and writes one part back: the full patch at state
   * 4, then the quarters at states 3, 2, 1 and 0.
   */
  private void updateParticles(int playTicks) {
    int textureRect[][] = {
        {20, 0, 20, 20},
        {20, 20, 20, 20},
        {0, 20, 20, 20},
        {0, 0, 20, 20},
        {0, 0, 40, 40}
    };

    setClipRect(bufferGraphics, 0, 0, boardImages[0].getWidth(), boardImages[0].getHeight());

    for (int idx = pieceCoords.length; --idx >= 0;)
    {
      if (pieceStates[idx][2] > 0)
      {

        int pIdx = pieceStates[idx][3];
        // The countdown is decremented before it is used. A fresh pick starting at 4 therefore
        // draws the top-left, bottom-left, bottom-right, then top-right quarter.
        int pState = --pieceStates[idx][2];
        int pX = pieceStates[idx][0];
        int pY = pieceStates[idx][1] + 2;

        // Anchor 20 is TOP|LEFT, so the patch origin sits at (pX, pY).
        tempGraphics.drawImage(boardImages[1], -pX, -pY, 20);
        tempImage.getRGB(revealPixels, 0, 40, 0, 0, 40, 40);

        blendPixels(palettes[pIdx], revealPixels, 255);

        drawClipped(bufferGraphics, revealPixels, textureRect[pState][1] * 40 + textureRect[pState][0],
                40, pX + textureRect[pState][0], pY + textureRect[pState][1],
                textureRect[pState][2], textureRect[pState][3], false);

        // When a reveal finishes, the cursor shows again.
        if (pieceStates[idx][2] == 0) {
          resetFlash();
        }
      }
    }
  }

  /**
   * Draws a pixel block clipped at the left and top edges by moving the start offset and shrinking
   * the size. For example, x = -5 adds 5 to offset and takes 5 from width. Any exception thrown by
   * drawRGB is ignored.
   */
  public static final void drawClipped
          (Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
  {
    if (x < 0)
    {
      offset -= x; width += x; x = 0;
    }
    if (y < 0)
    {
      offset -= y * scanlength; height += y; y = 0;
    }
    if ((width <= 0) || (height <= 0)) return;
    try
    {
      g.drawRGB(pixels, offset, scanlength,
              x, y,
              width,
              height, processAlpha);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws the cursor patch, tinted with a cycling overlay frame and, during an alarm, with the
   * base pixels. k and m cap the alpha of each layer, and nothing is drawn unless flashTimer is
   * above 0.
   */
  private void drawBoardBuffer
          (Graphics g, int x, int y, int width, int height, int offset, int[] pixels)
  {
    int j = 0;

    int k = 255; int m = 0;

    // The pulse cycles k through 255, 127 and 0 (for example, pulseTimer 4 gives |4 - 2| * 255 / 2
    // = 255). Flash values 1..7 fade k out in steps of 255 / 8.
    if (pulseTimer > 0) k = Math.abs(pulseTimer % 5 - 2) * 255 / 2;
    else if ((flashTimer < 8) &&
            (flashTimer > 0)) k = flashTimer * 255 / 8;
    else if (alarmTimer > 0) {
      // For alarmTimer % 5 equal to 0..4, fadeValue returns 0, 7, 15, 15 and 7. Repeating the
      // nibble makes a byte (15 gives 255, 7 gives 119), so the base layer m rises while the
      // overlay k falls.
      int fade = 15 - fadeValue(5, alarmTimer % 5, 0);
      k = (fade << 4 | fade);
      fade = fadeValue(5, alarmTimer % 5, 0);
      m = (fade << 4 | fade);
      j = 1;
    }
    // Restarting the flash during an alarm keeps the cursor drawn for as long as the alarm runs.
    if (alarmTimer > 0) {
      resetFlash();
    }
    colorPhase = ((colorPhase + 1) % 6);
    // The overlay sheet is 258 pixels wide, holding six 43-wide frames; 10878 = 42 * 258 + 42 is
    // the last pixel of row 42 in frame 0.
    int n = 10878 + colorPhase * 43;
    for (int p = 1849; --p >= 0; ) {
      // A pixel keeps its alpha if that alpha is at most the cap; otherwise its alpha is replaced
      // by the cap.
      tintBuffer[p] = ((k >= ((this.overlayData[n] >> 24) & 0xFF)) ? this.overlayData[n] : this.overlayData[n] & 0xFFFFFF | k << 24);

      outputBuffer[p] = ((m >= ((this.basePixels[p] >> 24) & 0xFF)) ? this.basePixels[p] : this.basePixels[p] & 0xFFFFFF | m << 24);

      // Walks the overlay one pixel left per step. When p reaches a row start (p % 43 == 0) it
      // jumps back 216 instead of 1, which moves it up to the previous row of the wider overlay
      // sheet. colorPhase * 43 picks one of 6 frames lying side by side.
      n -= (p % 43 == 0 ? 216 : 1);
    }

    if (flashTimer > 0) {
      blendPixels(this.tintBuffer, pixels, k);

      if (j != 0) {
        blendPixels(this.basePixels, pixels, m);
      }
      try
      {
        g.drawRGB(pixels, offset, 43,
                x, y,
                width,
                height, false);
      }
      catch (Exception e)
      {
      }
    }
  }
  /**
   * Thin wrapper over Graphics.setClip, used for every clip set on the board buffer and the top
   * view.
   */
  private void setClipRect
          (Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  public static final int fadeValue
          (int end, int y, int threshold)
  {
    // 在[0, end)内淡入淡出，返回0到15的亮度
    threshold = threshold ==
            0 ? end / 2 : threshold < 0 ? end : threshold; //缺省值
    // For example, fadeValue(5, 1, 0) uses threshold 2 and returns 15 * 1 / 2 = 7.
    end -= y;

    if (y < threshold) return 15 * y /threshold;
    if (end < threshold) return 15 * end / threshold;

    return 15;
  }


  /** 锁定输入并清空键队列
   */
  public final void flushQueue()
  {
    // Empties the queue and clears the held keys, so queueRepeats adds no more repeats. The value
    // written goes into the slot just behind the head, outside the range still to be read.
    inputLocked = true;
    QueueHead = QueueTail; int i = QueueHead == 0 ?
            cursorCharQueue.length - 1 : QueueHead - 1; cursorCharQueue[i] = (0x40000 | cursorCharQueue[QueueTail] & 0xFF); keyState = 0;
  }

  private void drawParticles(Graphics graphics) {
    for (int i = 16; i-- > 0; ) {
      // When a countdown passes 0, the sparkle moves to a new random spot and restarts at 16, so
      // it stays hidden for that frame.
      if (particles[i][2]-- == 0) {

        particles[i][0] = nextRandom() % 240;
        particles[i][1] = nextRandom() % 320;

        particles[i][2] = 16;
      }
      if (particles[i][2] < 16) {
        graphics.setColor(-1593835521);
        int x = particles[i][0];
        int y = particles[i][1];
        // Only countdowns below 16 reach this point, so v >> 2 runs 3, 2, 1, 0: sparkle images 2,
        // 1 and 0, then nothing for the last four frames. Anchor 3 centres each image on its
        // point.
        switch (particles[i][2] >> 2) {
          case 1:
          case 6:
          case 7:
            graphics.drawImage(sparkleImages[0], x, y, 3);
            break;
          case 2:
          case 5:
            graphics.drawImage(sparkleImages[1], x, y, 3);
            break;
          case 3:
          case 4:
            graphics.drawImage(sparkleImages[2], x, y, 3);
        }
      }
    }
  }

  /**
   * Blends src over dest, pixel by pixel, over src.length entries, with each source alpha scaled
   * by luma / 255. Above 239 the source is copied as is; from 16 to 239 each channel is mixed, for
   * example (d * 127 + s * 128) >> 8 at alpha 128; below 16 dest is left unchanged.
   */
  public static final void blendPixels(int[] src, int[] dest, int luma)
  {
    int i = src.length;
    while (i-- > 0)
    {
      int alpha = (src[i] >> 24) & 0xFF;
      alpha = alpha * luma / 255;

      if (alpha > 239){
        dest[i] = src[i];
      }
      else if (alpha > 15)
      {
        int invAlpha = 255 - alpha;

        int dPixel = dest[i]; int sPixel = src[i];

        // Each product is masked back to its own channel after the shift. The alpha byte of the
        // mixed pixel ends up 0.
        dest[i] = (((dPixel & 0xFF0000) * invAlpha + (sPixel & 0xFF0000) * alpha >> 8) & 0xFF0000 | ((dPixel & 0xFF00) * invAlpha + (sPixel & 0xFF00) * alpha >> 8) & 0xFF00 |

            ((dPixel & 0xFF) * invAlpha + (sPixel & 0xFF) * alpha >> 8) & 0xFF);
      }
    }
  }

  /** 暂停音乐，游戏中且无结果显示时打开暂停菜单 */
  public final void suspend() {
    // Sound stops, but the track number is kept so that refreshSound can restart the music later.
    restoreMusic();
    if (GameScreen.state == 1 && !showingResult) {
      SplashScreen.showPause();
    }
  }

  /**  由软件包文件加载游戏音轨 */
  public static final void loadMusicTracks
    (DataInputStream in)
      throws Exception
  {
    trackStreams = new ByteArrayInputStream[8];
    for (int i = -1; ++i < 8;)
    {
      // Each track is a signed 16-bit length followed by MIDI bytes. It is kept in a
      // ByteArrayInputStream, whose reset goes back to the start, so a track can be played many
      // times.
      byte[] bytes = new byte[in.readShort()];

      in.readFully(bytes);

      trackStreams[i] =
              new ByteArrayInputStream(bytes);

      advanceProgress();
    }
  }

  /**
   * Plays a track: 0 is looping music, and 1..7 are effects played once. A track number of 8 or
   * more only stops playback. The old player is closed first, and currentTrack is recorded even
   * when sound is off or paused.
   */
  public static final synchronized void playTrack(int track)
  {
    if (track >= 8)
    {
      stopPlayer(); return;
    }
    try
    {
      // A request for track 0 while track 0 is already current does nothing, so the music keeps
      // playing without restarting.
      if ((currentTrack != 0) || (track != 0))
      {
        if (player != null)
        {
          player.deallocate(); player.close();
          Thread.yield();

          player = null;
        }
        currentTrack = track;
        //音轨0为循环音乐，其余为音效
        boolean music = currentTrack == 0;

        if (((music) && (musicEnabled))
                || ((!music) && (effectsEnabled)))
        {
          if ((volume != 0) && (!App.paused))
          {
            trackStreams[track].reset();
            player = Manager.createPlayer(trackStreams[track], "audio/midi");

            player.realize();

            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (track == 0) player.setLoopCount(-1);

            // Volume 0..10 maps to 0..99; for example, volume 5 gives 49.
            volumeControl.setLevel(volume * 99 / 10);

            player.prefetch();
            player.start();

            // A short pause after starting lets the player begin; any failure along the way stops
            // the player and clears the track.
            Thread.sleep(150L);
            Thread.yield();
          }
        }
      }
    }
    catch (Exception e)
    {
      stopPlayer(); return;
    }
  }

  /**
   * Stops playback but keeps the track number, so refreshSound can resume the music.
   */
  public static final synchronized void restoreMusic()
  {
    int i = currentTrack;
    stopPlayer(); currentTrack = i;
  }

  public static final void stopSound()
  {
    stopPlayer();
  }

  public static final synchronized void stopPlayer()
  {
    if (player != null)
    {
      player.deallocate(); player.close(); Thread.yield(); player = null;
    }
    // Clears the current track to -1, which refreshSound treats as no track.
    volumeControl = null; currentTrack = -1;
  }

  public static final void toggleSound()
  {
    // If either kind of sound is on, both are turned off and playback stops; only when both are
    // off are they turned back on.
    boolean on = !(musicEnabled | effectsEnabled);
    effectsEnabled = on; musicEnabled = on;

    if (!on) restoreMusic();
  }

  public static final synchronized void refreshSound()
  {
    // 400 is Player.STARTED. Music that should be playing but has no player, or a player that has
    // stopped, is restarted.
    if ((currentTrack == 0) && (!App.paused) &&
            (player == null || player.getState() != 400))
    {
      stopPlayer(); playTrack(0);
    }
    // When nothing is current and GameScreen.hidden is true, music track 0 is started.
    if ((currentTrack == -1) & (GameScreen.hidden)) { stopPlayer(); playTrack(0); }
  }
}
