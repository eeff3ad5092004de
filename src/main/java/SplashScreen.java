import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The app's own screens built on UiTree: the title with its loading bar, the main menu, the
// options, the pause menu, and the soft-key mark drawn over the screens.
public abstract class SplashScreen {
    // Trees: 0 main menu, 1 options, 2 title, 3 pause menu
    public static Vector[] trees = new Vector[4];
    // The tree shown last
    public static Vector shownTree;
    // Set once loading is done; keys reach the screens from then on
    public static boolean introDone;
    // Set while the soft-key mark is shown
    public static boolean active;
    public static boolean instantSelect;

    // Builds the title and shows it; its first frame starts the loading task
    public static final void start() {
        Vector node = UiTree.newNode();
        UiTree.addRect(node, 0, 0, 240, 320, 0);
        UiTree.addSprite(node, 0, 40, 290, 160, 6, 0);
        // trees[2] is built here because the title shows while loadAll runs; loadAll skips index
        // 2.
        UiTree.addChild(trees[2] = UiTree.newStatic(), node);
        showTitle(true);
    }

    public static final void showTitle(boolean first) {
        // Mode 2 shows the tree at once and mode 1 fades to it, so only later showings of the
        // title fade.
        UiTree.enter(shownTree = trees[2], first ? 2 : 1);
        active = false;
    }

    // Loading task: game data, the resource packs, the gallery mask, then the menus
    public static final void loadAll() throws Exception {
        App.instance.loadData();
        ResourceCache.setTypes(0, 158, ResourceCache.TYPE_IMAG);
        // Element 8 is the sine table and stays raw bytes
        ResourceCache.setType(8, 0);
        ResourceCache.setFlags(0, 114, ResourceCache.FLAG_CACHED);
        ResourceCache.preloadAll();
        MenuScreen.loadPixelMask();
        // Labels of the main menu (0), options (1: toggle on/off, slider track and knob) and
        // pause menu (3)
        int[][] labels = {{3, 4, 5, 6, 7}, {10, 11, 12, 13}, null, {4, 14}};
        for (int p = 4; --p >= 0; ) {
            if (p == 2) {
                continue;
            }
            Vector tree = trees[p] = UiTree.newLeaf(110, 36);
            Vector node = UiTree.newNode();
            UiTree.addBitmap(24, node, 0, 0, 0);
            UiTree.addChild(tree, node);
            node = UiTree.newNode();
            UiTree.addBitmap(25, node, 32, -4, 0);
            UiTree.addChild(tree, UiTree.newCursor(node, 4));
            Vector[] lists = new Vector[labels[p].length];
            for (int i = lists.length; --i >= 0; ) {
                UiTree.addBitmap(labels[p][i], lists[i] = UiTree.newNode(), 40, 0, 0);
            }
            if (p == 1) {
                // A toggle with labels 10 and 11, and a slider with values 0..10 over track 12 and
                // knob 13.
                UiTree.addChild(tree, UiTree.newToggle(0, lists[0], lists[1], UiTree.newNode(), UiTree.newNode()));
                UiTree.addChild(tree, UiTree.newSlider(1, 11, lists[2], lists[3], 148));
            } else {
                for (int i = 0; i < lists.length; i++) {
                    UiTree.addChild(tree, UiTree.newAnimation(i, lists[i], new Vector[] {UiTree.newNode()}));
                }
            }
        }
        // Set last, so keys and the ready state appear only once every menu tree exists.
        App.ready = introDone = true;
    }

    // Events of UiTree: 0 item chosen, 1 slider moved, 2 key on a static tree, 3 back key,
    // 4 toggle flipped, 5 static tree shown
    public static final void onMenuEvent(int event, Vector tree, int id) throws Exception {
        if (tree == trees[2]) {
            // Event 5 starts loading only before it is done; later showings of the title just wait
            // for a key.
            if (event == 5 && !App.ready) {
                GameScreen.startTask(0);
            } else if (event == 2) {
                showMenu();
            }
        } else if (tree == trees[0]) {
            if (event != 0) {
                return;
            }
            switch (id) {
                case 0:
                    App.game.resetGame();
                    GameScreen.nextState = 1;
                    break;
                case 1:
                    playOn();
                    break;
                case 2:
                    MenuScreen.enter(0, -1);
                    break;
                case 3:
                    // The options tree takes the current sound state before it shows: checked
                    // while music or effects is on.
                    UiTree.setChecked(trees[1], 0, GameScreen2.musicEnabled | GameScreen2.effectsEnabled);
                    UiTree.setValue(trees[1], 1, GameScreen2.volume);
                    UiTree.enter(shownTree = trees[1], 1);
                    break;
                case 4:
                    App.openExitUrl = App.exitUrlValid;
                    App.exitApp();
                    break;
                default:
                    break;
            }
        } else if (tree == trees[1]) {
            switch (event) {
                case 1:
                    GameScreen2.volume = UiTree.getValue(tree, id);
                    // The tune starts again at the new volume
                    GameScreen2.restoreMusic();
                    break;
                case 3:
                    showMenu();
                    break;
                case 4:
                    GameScreen2.toggleSound();
                    break;
                default:
                    break;
            }
        } else if (event == 3 || event == 0 && id == 0) {
            playOn();
        } else if (event == 0) {
            showMenu();
        }
    }

    public static final void updateMenu(Vector tree) {
        if (tree == trees[0]) {
            // "Continue" only while a level exists
            UiTree.setShown(tree, 1, GameScreen2.levelIndex >= 0);
        }
        if (GameScreen.restoreNeeded) {
            GameScreen.restoreNeeded = false;
            GameScreen2.playTrack(0);
        }
    }

    // The title's loading bar: loadResources ticks 27 times
    public static final void drawCustom(Graphics g, int sprite, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        // Multiplied before dividing so early ticks still show: w = 160 at tick 9 gives 53 pixels,
        // at tick 27 the full 160.
        g.fillRect(x, y, w * App.tickCount / 27, h);
    }

    public static final void showMenu() {
        UiTree.enter(shownTree = trees[0], 1);
        active = true;
        GameScreen2.playTrack(0);
    }

    // Plays on: the level in progress, else the next one
    public static final void playOn() {
        App.game.resolveNextState();
    }

    // The pause menu, at once or with a fade
    public static final void openPause(boolean instant) {
        UiTree.enter(shownTree = trees[3], instant ? 2 : 1);
        active = true;
    }

    public static final void showPause() {
        openPause(true);
    }

    // Frames 0 and steps are a and b; those between are a blended toward b by k / steps
    public static final Object[] createFrames(Image a, Image b, int steps) {
        // The first and last frames are Images, the ones between int[] pixel arrays.
        Object[] frames = new Object[steps + 1];
        frames[0] = a;
        frames[steps] = b;
        int w = a.getWidth();
        int h = a.getHeight();
        int[] from = new int[w * h];
        // b is read with a's size, so both must have the same dimensions.
        int[] to = new int[w * h];
        a.getRGB(from, 0, w, 0, 0, w, h);
        b.getRGB(to, 0, w, 0, 0, w, h);
        for (int k = steps; --k > 0; ) {
            int[] frame = new int[from.length];
            // blendPixels writes into frame, so each frame starts from a fresh copy of a.
            System.arraycopy(from, 0, frame, 0, from.length);
            // Weights grow with k: for steps = 4, frames 1..3 get 63, 127 and 191.
            GameScreen2.blendPixels(to, frame, k * 255 / steps);
            // blendPixels leaves no alpha on the pixels it mixes, so a's alpha is put back
            for (int i = frame.length; --i >= 0; ) {
                frame[i] |= from[i] & 0xFF000000;
            }
            frames[k] = frame;
        }
        return frames;
    }

    // The game drops the menu background and cursor while it runs
    public static final void loadMenus() throws Exception {
        // 24 and 25 are the menu background and cursor bitmaps that loadAll adds.
        ResourceCache.setFlags(24, 2, ResourceCache.FLAG_CACHED);
        ResourceCache.preloadAll();
    }

    public static final void releaseBuffers() {
        UiTree.releaseBuffers();
    }

    public static final void onPause() {
        GameScreen2.stopPlayer();
    }

    public static final void paintOverlay(Graphics g) {
        if (active) {
            // The clip is reset so the mark shows whatever clip the last paint left; it sits in
            // the bottom right corner.
            g.setClip(0, 0, 240, 320);
            g.drawImage(ResourceCache.getImage(0), 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
