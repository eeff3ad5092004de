/*
 * Drives the whole game from one full-screen canvas. The constructor starts a thread whose loop
 * waits, either for 66 ms in timed mode or until notified, and then calls repaint. paint does all
 * per-frame work in order: it applies pending state changes, delivers a buffered key press,
 * renders, and then delivers a buffered key release. Key events from the system thread go into one
 * pending slot and one queued slot each for presses and releases. The same Runnable also runs
 * one-off background tasks through startTask, and paintState is the handshake between the loop and
 * paint.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
   extends Canvas
  implements Runnable {
   /**
    * Set before the render thread starts, because run() synchronizes on it. startTask also uses it
    * as the monitor for handing off the task number.
    */
   public static GameScreen instance;
   public static boolean stopped;
   /**
    * -1 makes run() enter the render loop. startTask sets it to a task number of zero or more
    * before starting a worker thread.
    */
   public static int pendingTask;
   public static Thread thread;
   // 0 = ready to paint, 1 = painting, 2 = paint finished
   public static volatile int paintState;
   /**
    * Set by the render loop when it finds a paint still running, so that paint's finally block
    * knows to notify the loop.
    */
   public static boolean paintWaiting;
   public static boolean repaintRequested;
   public static boolean timedRefresh;
   /**
    * Each direction of key event holds one pending code plus one queued code. A third event that
    * arrives before paint consumes them overwrites the queued code.
    */
   public static int pressedKey;
   public static int queuedPressedKey;
   public static int releasedKey;
   public static int queuedReleasedKey;
   public static boolean hasQueuedPress;
   public static boolean hasQueuedRelease;
   public static boolean pressPending;
   public static boolean releasePending;
   /**
    * processStates moves state to nextState. -1 is the initial value set in the constructor.
    */
   public static int state;
   public static int nextState;
   public static boolean restoreNeeded = false;
   public static boolean hidden = false;
   /**
    * Counts presses and is reset to zero once more than 4 consecutive painted frames pass without
    * a pending press.
    */
   public static int keyPressCount;
   public static int idleFrameCount;

   /**
    * pendingTask must be -1 and instance must be set before the thread starts, or run() would
    * treat this thread as a task thread.
    */
   public GameScreen(boolean timedRefresh) {
      this.setFullScreenMode(true);
      state = -1;
      GameScreen.timedRefresh = timedRefresh;
      pendingTask = -1;
      instance = this;
      (thread = new Thread(this)).start();
   }

   public final void run() {
      // The task number is copied before notifyAll, because startTask may return and a later call
      // may overwrite pendingTask after the notify.
      int task = pendingTask;
      synchronized(instance) {
          instance.notifyAll();
      }

      if (task >= 0) {
         try {
            this.runTask(task);
            return;
         } catch (Throwable e) {
            App.exitApp();
            return;
         }
      } else {
         while(!stopped) {
            synchronized(thread) {
               try {
                  // The wait is skipped when a repaint is already requested, so a request made
                  // between iterations is not lost.
                  if (!repaintRequested) {
                     if (timedRefresh) {
                        thread.wait(66);
                     } else {
                        thread.wait();
                     }
                  }
               } catch (Exception e) {
               }
            }

            if (timedRefresh || repaintRequested) {
               // While a paint is still running the loop retries without repainting. The wait then
               // ends on the notify in paint's finally block or after the 66 ms timeout.
               paintWaiting = paintState == 1;

               if (paintWaiting) {
                  continue;
               }

               // Resetting to 0 arms paint. paint ignores any call while paintState is not 0, so
               // system-initiated repaints between frames do no work.
               paintState = 0;
               this.repaint(0, 0, 240, 320);
               Thread.yield();
            }
         }

      }
   }

   /**
    * Notifies only on the false-to-true transition. Further calls before paint clears the flag
    * just yield.
    */
   public static final void requestPaint() {
      if (!repaintRequested) {
         synchronized(thread) {
            repaintRequested = true;
            thread.notify();
         }
      }

      Thread.yield();
   }

   /**
    * The new thread is started while this thread holds the instance monitor. Its synchronized
    * notifyAll therefore cannot run until wait() releases the monitor, so the wakeup cannot be
    * missed.
    */
   public static final Thread startTask(int task) {
      Thread taskThread = new Thread(instance);
      pendingTask = task;
      synchronized(instance) {
         taskThread.start();

         try {
            instance.wait();
         } catch (Exception e) {
         }

         return taskThread;
      }
   }

   public static final void setTimedRefresh(boolean enabled) {
      timedRefresh = enabled;
      synchronized(thread) {
         thread.notify();
      }
   }

   /**
    * The backlight is set on every frame. A key press is handled before renderState and a release
    * after it, so a press and its release that reach the same frame both take effect around one
    * rendered frame.
    */
   public final void paint(Graphics graphics) {
      DeviceControl.setLights(0, 100);

      if ((timedRefresh || repaintRequested) && paintState == 0) {
         try {
            synchronized(thread) {
               paintState = 1;
            }

            this.processStates();

            // A queued press is promoted only when the pending slot is empty, which keeps presses
            // in arrival order.
            if (!pressPending && hasQueuedPress) {
               pressPending = true;
               hasQueuedPress = false;
               pressedKey = queuedPressedKey;
            }

            if (pressPending) {
               idleFrameCount = 0;
            } else if (++idleFrameCount > 4) {
               keyPressCount = 0;
            }

            if (pressPending) {
               this.handleKey(pressedKey, this.mapKey(pressedKey));
               pressPending = false;
            }

            this.renderState(graphics);

            if (!releasePending && hasQueuedRelease) {
               releasePending = true;
               hasQueuedRelease = false;
               releasedKey = queuedReleasedKey;
            }

            if (releasePending) {
               this.handleRelease(releasedKey, this.mapKey(releasedKey));
               releasePending = false;
            }
         } catch (Throwable e) {
            // Any failure during the frame exits the app, except while the shown tree is trees[2].
            if (SplashScreen.shownTree != SplashScreen.trees[2]) {
               App.exitApp();
            }
         } finally {
            // Setting paintState to 2 lets the loop schedule the next frame. The notify wakes the
            // loop only if it skipped a frame because this paint was running.
            synchronized(thread) {
               repaintRequested = false;
               paintState = 2;

               if (paintWaiting && !repaintRequested) {
                  Thread.yield();
                  thread.notify();
               }
            }
         }

      }
   }

   /**
    * Pausing is handled per state: -2 pauses the splash screen and 1 suspends the game. Other
    * states only set the flags and restore music.
    */
   public final void hideNotify() {
      App.paused = true;
      hidden = true;
      GameScreen2.restoreMusic();
      switch(state) {
      case -2:
         SplashScreen.onPause();
         return;
      case 1:
         App.game.suspend();
         return;
      default:
      }
   }

   public final void showNotify() {
      App.paused = false;
      // hidden stays true until App.ready, so a later showNotify still sets restoreNeeded.
      // trees[3] being shown suppresses the restore.
      if (hidden) {
         if (App.ready) {
            if (SplashScreen.shownTree != SplashScreen.trees[3]) {
               restoreNeeded = true;
            }

            hidden = false;
         }

      }
   }

   public final void keyPressed(int keyCode) {
      ++keyPressCount;
      // 35 is MIDP KEY_POUND; it exits at once and is never buffered.
      if (keyCode != 35) {
         if (!pressPending) {
            pressPending = true;
            pressedKey = keyCode;
         } else {
            hasQueuedPress = true;
            queuedPressedKey = keyCode;
         }
      } else {
         App.exitApp();
      }

   }

   public final void keyReleased(int keyCode) {
      if (keyCode != 35) {
         if (!releasePending) {
            releasePending = true;
            releasedKey = keyCode;
         } else {
            hasQueuedRelease = true;
            queuedReleasedKey = keyCode;
         }
      }

   }

   /**
    * The digits 2, 4, 6, 8 and 5 map to the Canvas UP, LEFT, RIGHT, DOWN and FIRE constants, 1
    * maps to GAME_A and 3 to GAME_B. Unlisted codes use getGameAction, and codes it rejects with
    * an exception yield 0.
    */
   private int mapKey(int keyCode) {
      int action = 0;

      switch(keyCode) {
      case -8:
      case -7:
         action = 13;
         break;
      case -6:
      case 53:
         action = 8;
         break;
      case 35:
      case 42:
      case 55:
      case 57:
         action = 0;
         break;
      case 49:
         action = 9;
         break;
      case 50:
         action = 1;
         break;
      case 51:
         action = 10;
         break;
      case 52:
         action = 2;
         break;
      case 54:
         action = 5;
         break;
      case 56:
         action = 6;
         break;
      default:
         try {
            action = this.getGameAction(keyCode);
         } catch (Exception e) {
         }
      }

      return action;
   }

   public final void processStates() throws Exception {
      // Loops because entering a state can change nextState again. Each step runs the outgoing
      // state's cleanup, collects garbage and then runs the incoming state's setup.
      while(state != nextState) {
         App.game.flushQueue();
         switch(state) {
         case -3:
            MenuScreen.releaseImages();
            break;
         case -2:
            SplashScreen.releaseBuffers();
            break;
         case 1:
            App.game.releaseBuffers();
            break;
         case 3:
            GameScreen2.prepareAssets();
         }

         ResourceCache.collectGarbage();
         state = nextState;
         switch(state) {
         case -3:
            MenuScreen.loadImages();
            break;
         case -2:
            SplashScreen.loadMenus();
            break;
         case 0:
            SplashScreen.start();
            break;
         case 1:
            // Both branches end in state 1. The reload and counter reset are skipped when a result
            // is showing for the last level. State 2 likewise restarts the level without reloading
            // it.
            if (GameScreen2.showingResult && GameScreen2.levelIndex == GameScreen2.lastLevel) {
               state = 1;
               nextState = 1;
               App.game.startLevel();
            } else {
               App.game.loadLevel();
               App.game.resetCounters();
               App.game.startLevel();
            }
            break;
         case 2:
            state = 1;
            nextState = 1;
            App.game.startLevel();
            break;
         case 3:
            SplashScreen.active = false;
            App.game.enterScreen();
         }

         // Clearing every key slot keeps input made in the previous state from reaching the new
         // one.
         releasePending = false;
         hasQueuedRelease = false;
         pressPending = false;
         hasQueuedPress = false;
      }

   }

   private void runTask(int task) throws Exception {
      switch(task) {
      case 0:
         SplashScreen.loadAll();
      default:
      }
   }

   public final void renderState(Graphics graphics) throws Throwable {
      GameScreen2.refreshSound();
      switch(state) {
      case -3:
         MenuScreen.paint(graphics);
      default:
         App.game.paintFrame(graphics);
         break;
      case -2:
         UiTree.paint(graphics);
      case 0:
      }

      // The overlay is drawn only when no state change is pending and UiTree.fadeFrames is
      // negative.
      if (state == nextState && UiTree.fadeFrames < 0) {
         SplashScreen.paintOverlay(graphics);
      }

   }

   public final void handleKey(int keyCode, int action) throws Exception {
      // All keys are ignored until the intro is done. Key 0 (code 48) toggles sound only once the
      // app is ready.
      if (SplashScreen.introDone) {
         if (App.ready && keyCode == 48) {
            GameScreen2.toggleSound();
         } else if (keyCode == 35) {
            App.exitApp();
         } else {
            switch(state) {
            case -3:
               MenuScreen.handleKey(action);
               break;
            case -2:
               UiTree.handleKey(action);
               break;
            case 0:
               break;
            case 3:
               GameScreen2.onKeyAction(action);
               break;
            default:
               // Game input is queued with flag 65536 for presses, while handleRelease uses
               // 262144.
               App.game.enqueueInput(keyCode, action, 65536);
               break;
            }
         }
      }
   }

   public final void handleRelease(int keyCode, int action) {
      switch(state) {
      case -3:
      case -2:
      case 0:
         break;
      default:
         App.game.enqueueInput(keyCode, action, 262144);
      }
   }
}
