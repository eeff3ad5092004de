import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Retained menu tree with built-in transitions. Trees are plain
// Vector hierarchies: each node holds an int[] header at index 0
// (kind, id, flags, animation counter, kind-specific values) and its
// children or drawing lists after it. One tree is shown at a time;
// switching trees runs a short transition (plain wait or fade).
public abstract class UiTree {
    // Header sizes for node kinds 0..5, followed by the default flags
    // for the same kinds
    private static final int[] elementSizes = {6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3};

    public static Vector root;
    public static Vector pending;
    public static int rootType;
    public static int[] header;
    // Children of the shown tree
    public static Vector animations;
    // Id of the selected item of the shown tree
    public static int menuElement;
    public static boolean toggleFrame;
    // Set once the selection cursor has stopped moving
    public static boolean cursorSettled;
    public static boolean retreat;
    public static Image back;
    public static Graphics backGraphics;
    public static int[] fadeMask;
    public static int fadeMode;
    public static int fadeFrames;

    private static void buildFadeMask() {
        if (fadeMode == 1) {
            if (backGraphics == null) {
                // Shared back buffer holding the screen to fade over
                back = Image.createImage(240, 320);
                backGraphics = back.getGraphics();
            }
            drawCurrent(backGraphics);
            if (fadeMask == null) {
                // Five masks of two screen lines each, from opaque to
                // nearly transparent black
                int fade = 5;
                fadeMask = new int[2400];
                while (--fade >= 0) {
                    int trans = 480;
                    while (--trans >= 0) {
                        // Each mask fills 480 ints, two lines of 240; row k = 4 - fade gets alpha
                        // (5 - k) * 255 / 5, so row 0 is 255, row 1 is 204 and row 4 is 51.
                        fadeMask[(4 - fade) * 480 + trans] = (fade + 1) * 255 / 5 << 24;
                    }
                }
            }
        }
    }

    // Paint the tree's current state
    public static final void paint(Graphics g) throws Exception {
        // fadeFrames drops below zero after the one-time notification, which keeps that
        // notification from repeating on later frames.
        if (fadeFrames <= 0 && pending == null) {
            // No transition running
            if (fadeFrames == 0) {
                // First frame after the transition: a static screen is
                // notified once
                if (rootType == 1) {
                    SplashScreen.onMenuEvent(5, root, -1);
                }
                fadeFrames--;
            }
            SplashScreen.updateMenu(root);
            drawCurrent(g);
            return;
        }
        switch (fadeMode) {
            case 0:
                // Just wait for the remaining frames
                if (!(retreat = --fadeFrames > 0)) {
                    // The tree swap happens on the last waiting frame, so the frame drawn right
                    // after it already shows the new tree.
                    activate();
                }
                drawCurrent(g);
                break;
            case 1: {
                // Fade out of the old tree and into the new one
                if (fadeFrames == 10) {
                    buildFadeMask();
                }
                // A 10-frame fade counts display 5, 4, 3, 2, 1 for the old tree, then 0, -1, -2,
                // -3, -4 for the new one; taking the absolute value reuses the masks in reverse,
                // so the screen darkens and brightens again.
                int display = 5 - --fadeFrames;
                // Half way through, the new tree becomes current and is copied into the back
                // buffer, so the second half fades the new screen in.
                if (fadeFrames == 4) {
                    activate();
                    buildFadeMask();
                }
                drawFade(g, ((display < 0) ? -1 : 1) * display);
                break;
            }
            case 2:
                activate();
                fadeFrames = 0;
                drawCurrent(g);
                break;
            default:
                break;
        }
    }

    private static void drawFade(Graphics g, int which) {
        g.drawImage(back, 0, 0, 0);
        // Mask index 5 would run past the 2400-entry table, so display 5 shows the back buffer
        // with no overlay.
        if (which < 5) {
            int delta = 0;
            do {
                // The mask repeats every two lines, so 160 strips of 240 by 2 pixels cover the
                // 320-line screen.
                g.drawRGB(fadeMask, which * 480, 240, 0, delta, 240, 2, true);
                delta += 2;
            } while (delta < 320);
        }
    }

    private static void drawCurrent(Graphics g) {
        if (root != null) {
            if (g != null) {
                g.setClip(0, 0, 240, 320);
            }
            switch (rootType) {
                case 0:
                    drawVisible(g);
                    return;
                case 1:
                    drawBackground(g);
                    break;
                default:
                    break;
            }
        }
    }

    // Handle a key press while the tree is active
    public static final void handleKey(int key) throws Exception {
        // Keys are ignored while a transition is still running.
        if (fadeFrames > 0) {
            return;
        }
        if (key == 13) {
            SplashScreen.onMenuEvent(3, root, menuElement);
            return;
        }
        switch (rootType) {
            case 0:
                navigate(key);
                return;
            case 1:
                SplashScreen.onMenuEvent(2, root, -1);
                break;
            default:
                break;
        }
    }

    // Move the selection through the items of the shown tree, or pass
    // the key on to the selected item
    private static void navigate(int key) throws Exception {
        int[] selected = currentHeader();
        boolean isNav;
        // header[4] moves to the previous item and header[5] to the next; any other key acts on
        // the selected item.
        if (!(isNav = key == header[4]) && key != header[5]) {
            switch (key) {
                case 2:
                case 5:
                    // Left/right move a slider
                    switch (selected[0]) {
                        case 4: {
                            int cursor = selected[4] + (key == 2 ? -1 : 1);
                            // The value stays within 0..steps-1; keys past either end are dropped
                            // without an event.
                            if (cursor >= 0 && cursor < selected[5]) {
                                selected[4] = cursor;
                                SplashScreen.onMenuEvent(1, root, menuElement);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                case 8:
                    // With instant select the item activates even while the cursor is still
                    // moving.
                    if (SplashScreen.instantSelect) {
                        cursorSettled = true;
                    }
                    if (cursorSettled) {
                        switch (selected[0]) {
                            case 2:
                            case 5:
                                SplashScreen.onMenuEvent(0, root, menuElement);
                                return;
                            case 3:
                                // Flip the checkbox value between 0 and 1.
                                selected[4] ^= 1;
                                SplashScreen.onMenuEvent(4, root, menuElement);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Find the previous or next selectable item, wrapping around
        int first = -1;
        int previous = -1;
        boolean passed = false;
        boolean wrapToLast = false;
        for (int element = -1; ++element < animations.size(); ) {
            Vector action = (Vector) animations.elementAt(element);
            int[] type = (int[]) action.elementAt(0);
            // Skip items that are not both visible and selectable
            if ((~type[2] & 3) != 0) {
                continue;
            }
            if (first == -1) {
                // First selectable item, target when wrapping forward
                first = type[1];
            }
            if (passed) {
                // We found the next element. Exit!
                menuElement = type[1];
                return;
            }
            if (type[1] == menuElement) {
                if (isNav) {
                    if (previous != -1) {
                        // Found the previous element of current
                        menuElement = previous;
                        return;
                    }
                    // Wrap around to the last item
                    wrapToLast = true;
                } else {
                    passed = true;
                }
            }
            previous = type[1];
        }
        // Pressing previous on the first item wraps to the last selectable item, which is still in
        // previous when the loop ends.
        if (wrapToLast && previous != -1) {
            menuElement = previous;
        }
        // Pressing next on the last item leaves passed set, so the selection wraps to the first
        // selectable item.
        if (passed && first != -1) {
            menuElement = first;
        }
    }

    // Draw the items of a menu tree
    private static void drawVisible(Graphics g) {
        int delta = header[2];
        for (int command = -1; ++command < animations.size(); ) {
            Vector step = (Vector) animations.elementAt(command);
            int[] hdr = (int[]) step.elementAt(0);
            if ((hdr[2] & 1) == 0) {
                continue;
            }
            int pause = hdr[3];
            switch (hdr[0]) {
                case 0:
                    drawElement(g, (Vector) step.elementAt(1), hdr[4], hdr[5]);
                    break;
                case 1: {
                    // Selection cursor sliding towards the selected item
                    if (retreat) {
                        break;
                    }
                    int offsetY = offsetOf(root, menuElement);
                    // Interpolate the cursor between its start hdr[7] and target hdr[5] as pause
                    // counts down from hdr[8] to 0; for example start 40, target 100 and duration
                    // 4 give 100, 85, 70, 55 and 40 over the count.
                    int base = hdr[5] - (hdr[5] - hdr[7]) * pause / hdr[8];
                    // A new target restarts the slide from the current position, or jumps straight
                    // there when pause becomes 0.
                    if (hdr[5] != offsetY) {
                        // toggleFrame holds whether the cursor was drawn last frame, so a cursor
                        // that was hidden snaps into place instead of sliding.
                        pause = toggleFrame ? hdr[8] : 0;
                        hdr[5] = offsetY;
                        hdr[7] = base;
                        base = offsetY - (offsetY - base) * pause / hdr[8];
                    }
                    // The cursor is drawn only when the selected item has flag bit 2 set.
                    if (toggleFrame = (currentHeader()[2] & 4) != 0) {
                        drawElement(g, (Vector) step.elementAt(1), 0, base);
                    }
                    // The cursor counts as settled only once the slide counter reaches zero.
                    cursorSettled = pause == 0;
                    if (pause > 0) {
                        pause--;
                    }
                    break;
                }
                case 2: {
                    Vector[] frames = (Vector[]) step.elementAt(2);
                    // While retreating, the animation shows frame 0; otherwise the counter picks
                    // the frame, capped at the last one.
                    drawElement(g, frames[retreat ? 0 : pause < frames.length ? pause : frames.length - 1],
                            0, delta);
                    drawElement(g, (Vector) step.elementAt(1), 0, delta);
                    if (menuElement == hdr[1]) {
                        if (cursorSettled) {
                            // The counter moves toward the last frame while this item is selected
                            // and the cursor has settled, and back toward frame 0 when it is not.
                            if (pause < hdr[4] - 1) {
                                pause++;
                            }
                        } else if (pause > 0) {
                            pause--;
                        }
                    } else if (pause > 0) {
                        pause--;
                    }
                    // Each item of kinds 2 to 4 moves the next item down by the tree's step.
                    delta += header[3];
                    break;
                }
                case 3: {
                    boolean checked = hdr[4] != 0;
                    drawElement(g, (Vector) step.elementAt(checked ? 3 : 4), 0, delta);
                    drawElement(g, (Vector) step.elementAt(checked ? 1 : 2), 0, delta);
                    if (menuElement == hdr[1]) {
                        if (pause < hdr[4] - 1) {
                            pause++;
                        }
                    } else if (pause > 0) {
                        pause--;
                    }
                    delta += header[3];
                    break;
                }
                case 4: {
                    // Slider: track, then the knob moved by the value
                    int offset = hdr[4];
                    drawElement(g, (Vector) step.elementAt(1), 0, delta);
                    // The knob offset is value * travel / (steps - 1); with 5 steps and travel 80,
                    // value 2 gives 40. A slider with a single step divides by zero.
                    drawElement(g, (Vector) step.elementAt(2), offset * hdr[6] / (hdr[5] - 1), delta);
                    if (menuElement == hdr[1]) {
                        if (pause < hdr[4] - 1) {
                            pause++;
                        }
                    } else if (pause > 0) {
                        pause--;
                    }
                    delta += header[3];
                    break;
                }
                case 5: {
                    // Blinks while selected
                    Vector elem = (Vector) step.elementAt(1);
                    // A selected container is hidden two frames out of every four, which makes it
                    // blink.
                    if (menuElement != hdr[1] || (pause & 2) == 0) {
                        drawElement(g, elem);
                    }
                    pause++;
                    break;
                }
                default:
                    break;
            }
            // hdr[3] is the per-item animation counter, written back after each kind has updated
            // it.
            hdr[3] = pause;
        }
    }

    // Draws the visible linked drawing lists of a static tree
    private static void drawBackground(Graphics g) {
        for (int command = -1; ++command < animations.size(); ) {
            Vector step = (Vector) animations.elementAt(command);
            int[] hdr = (int[]) step.elementAt(0);
            if ((hdr[2] & 1) != 0 && hdr[0] == 0) {
                drawElement(g, (Vector) step.elementAt(1), hdr[4], hdr[5]);
            }
        }
    }

    // Factory methods for the tree nodes

    // Creates a new drawing list with its header
    public static final Vector newNode() {
        return newNode(0, 0);
    }

    public static final Vector newNode(int originX, int originY) {
        Vector vec;
        int[] arr;
        (vec = new Vector(2)).addElement(arr = new int[5]);
        arr[0] = -1;
        arr[1] = originX;
        arr[2] = originY;
        arr[3] = 0;
        arr[4] = 0;
        return vec;
    }

    // Adds a filled rectangle to the drawing list
    public static final void addRect(Vector vector, int x, int y, int w, int h, int color) {
        int[] arr;
        (arr = addEntry(vector, null, -1, x, y, 0, w, 0, 0, w, h))[0] = 4;
        arr[1] = color;
    }

    // Adds an entry drawn by the game itself
    public static final void addSprite(Vector vector, int sprite, int x, int y, int w, int h, int flags) {
        int[] arr;
        (arr = addEntry(vector, null, -1, x, y, flags, w, 0, 0, w, h))[1] = sprite;
    }

    // Adds a bitmap resource to the drawing list
    public static final void addBitmap(int id, Vector vector, int x, int y, int flags) {
        boolean measuredOnly = !ResourceCache.isLoaded(id);
        Object obj;
        if ((obj = ResourceCache.get(id)) instanceof Image) {
            Image image = (Image) obj;
            int w = image.getWidth();
            addEntry(vector, obj, id, x, y, flags, w, 0, 0, w, image.getHeight());
        } else {
            int[] pixels = (int[]) obj;
            // Raw pixel arrays keep their width and height in the last two ints.
            int w = pixels[pixels.length - 2];
            addEntry(vector, obj, id, x, y, flags, w, 0, 0, w, pixels[pixels.length - 1]);
        }
        if (measuredOnly) {
            // Only needed while the entry was measured
            ResourceCache.clearEntry(id, false, true);
        }
    }

    private static int[] addEntry(Vector vector, Object obj, int id, int x, int y, int flags, int stride,
                                  int srcX, int srcY, int w, int h) {
        int[] arr = new int[9];
        vector.addElement(arr);
        if ((flags & Graphics.HCENTER) != 0) {
            // The anchor flags move the stored position to the top-left corner; a right or bottom
            // anchor points at the last pixel, so the shift is one less than the size.
            x -= w >> 1;
        } else if ((flags & Graphics.RIGHT) != 0) {
            x -= w - 1;
        }
        if ((flags & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((flags & Graphics.BOTTOM) != 0) {
            y -= h - 1;
        }
        arr[2] = x;
        arr[3] = y;
        int kind;
        if (obj == null) {
            kind = 3;
        } else if (obj instanceof Image) {
            Image image = (Image) obj;
            // A whole image with no source offset is drawn directly; any other image is recorded
            // as a clipped region.
            kind = w == image.getWidth() && h == image.getHeight() && (srcX | srcY) == 0 ? 0 : 1;
        } else {
            if (!(obj instanceof int[])) {
                throw new IllegalArgumentException();
            }
            kind = 2;
        }
        arr[1] = id;
        arr[0] = kind;
        arr[4] = stride;
        arr[5] = srcX;
        arr[6] = srcY;
        arr[7] = w;
        arr[8] = h;
        // Update the bounding box kept in the list header
        int bottom = 0;
        int right = 0;
        int top = 0;
        int left = 0;
        int ti = vector.size();
        // Steps down from the last index, the entry just added, to the first entry.
        while (--ti >= 1) {
            int[] entry = (int[]) vector.elementAt(ti);
            int ex = entry[2];
            int ey = entry[3];
            int ew = entry[7];
            int eh = entry[8];
            if (ex < left) {
                left = ex;
            }
            if (ex + ew > right) {
                right = ex + ew;
            }
            if (ey < top) {
                top = ey;
            }
            if (ey + eh > bottom) {
                bottom = ey + eh;
            }
        }
        int[] head;
        (head = (int[]) vector.elementAt(0))[3] = right - left;
        head[4] = bottom - top;
        return arr;
    }

    private static void drawElement(Graphics g, Vector cmd) {
        drawElement(g, cmd, 0, 0);
    }

    // Draws every entry of a drawing list relative to its origin
    private static void drawElement(Graphics g, Vector cmd, int offx, int offy) {
        if (g == null) {
            return;
        }
        int[] head = (int[]) cmd.elementAt(0);
        // Entries are stored relative to the list origin in head[1] and head[2], so that origin is
        // subtracted from the given offset.
        int dx = offx - head[1];
        int dy = offy - head[2];
        int entry = 0;
        for (int to = cmd.size(); ++entry < to; ) {
            int[] item = (int[]) cmd.elementAt(entry);
            switch (item[0]) {
                case 0:
                    g.drawImage(ResourceCache.getImage(item[1]), dx + item[2], dy + item[3], 0);
                    break;
                case 2:
                    // Pixel rows are item[7] wide, so srcY * width + srcX is the first pixel to
                    // copy.
                    g.drawRGB((int[]) ResourceCache.get(item[1]), item[7] * item[6] + item[5], item[7],
                            dx + item[2], dy + item[3], item[7], item[8], true);
                    break;
                case 3:
                    SplashScreen.drawCustom(g, item[1], dx + item[2], dy + item[3], item[7], item[8]);
                    break;
                case 4:
                    g.setColor(item[1]);
                    g.fillRect(dx + item[2], dy + item[3], item[7], item[8]);
                    break;
                default:
                    break;
            }
        }
    }

    // Returns the header of the selected item
    public static final int[] currentHeader() {
        return headerOf(root, menuElement);
    }

    // Returns the header of the child with the specified id, or null
    public static final int[] headerOf(Vector vec, int id) {
        Vector elem;
        if ((elem = findChild(vec, id)) == null) {
            return null;
        }
        return (int[]) elem.elementAt(0);
    }

    // Finds the child with the specified id
    public static final Vector findChild(Vector vector, int id) {
        Vector tree;
        // Searches from the last child, so with duplicate ids the last added one wins.
        for (int layer = (tree = (Vector) vector.elementAt(1)).size(); --layer >= 0; ) {
            Vector branch;
            if (((int[]) (branch = (Vector) tree.elementAt(layer)).elementAt(0))[1] == id) {
                return branch;
            }
        }
        return null;
    }

    // Stores the selected item id of a tree
    public static final void setId(Vector command, int id) {
        int[] header;
        (header = (int[]) command.elementAt(0))[1] = id;
        // Changing the id of the shown tree also moves the live selection.
        if (command == root) {
            menuElement = id;
        }
    }

    // Shows or hides the animated item with the specified id
    public static final void setShown(Vector vec, int id, boolean vis) {
        Vector seq = (Vector) vec.elementAt(1);
        for (int nr = -1; ++nr < seq.size(); ) {
            int[] arr = (int[]) ((Vector) seq.elementAt(nr)).elementAt(0);
            // Only kind-2 animation items are affected; only the first match changes.
            if (arr[0] != 2 || arr[1] != id) {
                continue;
            }
            arr[2] &= ~1;
            if (vis) {
                arr[2] |= 1;
            }
            break;
        }
    }

    // Sets the numeric value of the child with the specified id
    public static final void setValue(Vector vec, int id, int val) {
        // A missing id makes headerOf return null, which throws here and in the getters below.
        headerOf(vec, id)[4] = val;
    }

    // Gets the numeric value of the child with the specified id
    public static final int getValue(Vector item, int id) {
        return headerOf(item, id)[4];
    }

    // Sets the state of the checkbox with the specified id
    public static final void setChecked(Vector vector, int id, boolean check) {
        headerOf(vector, id)[4] = check ? 1 : 0;
    }

    // Returns the state of the checkbox with the specified id
    public static final boolean isChecked(Vector obj, int id) {
        return headerOf(obj, id)[4] != 0;
    }

    // Vertical position of the item with the specified id
    public static final int offsetOf(Vector vector, int id) {
        Vector tree = (Vector) vector.elementAt(1);
        int[] head;
        int total = (head = (int[]) vector.elementAt(0))[2];
        int nr = -1;
        while (true) {
            nr++;
            int[] item;
            // Sums the step for every visible selectable item before the matching id; an unknown
            // id gives the position after the last item.
            if (nr >= tree.size() || (item = (int[]) ((Vector) tree.elementAt(nr)).elementAt(0))[1] == id) {
                return total;
            }
            if ((~item[2] & 3) == 0) {
                total += head[3];
            }
        }
    }

    public static final void enter(Vector tree, int t) {
        fadeMode = t;
        show(tree);
    }

    // Starts the transition to the given tree; null closes the menu
    public static final void show(Vector tree) {
        if (root != null) {
            int[] head = (int[]) root.elementAt(0);
            if (rootType == 0) {
                // Remember the selected item of the menu being left
                head[1] = menuElement;
            }
        }
        pending = tree;
        if (tree == null) {
            root = null;
            return;
        }
        // -2 is written on every transition except closing the menu.
        GameScreen.nextState = -2;
        // The short count is used for the first tree and for reopening the same tree, and the full
        // count for switching trees; a 5-frame fade starts half way through.
        boolean fade = root == null || tree == root;
        switch (fadeMode) {
            case 0:
                fadeFrames = fade ? 1 : 2;
                return;
            case 1:
                fadeFrames = fade ? 5 : 10;
                return;
            case 2:
                // Mode 2 swaps the tree on the next paint with no visible transition.
                fadeFrames = 1;
                break;
            default:
                break;
        }
    }

    // Make the pending tree the shown one
    private static void activate() {
        header = (int[]) (root = pending).elementAt(0);
        pending = null;
        switch (rootType = header[0]) {
            case 0:
                menuElement = header[1];
                break;
            default:
                break;
        }
        animations = (Vector) root.elementAt(1);
        // A pass with a null Graphics only sets the cursor's toggle and settle flags, since
        // drawElement returns early and nothing is drawn.
        drawCurrent(null);
        for (int nr = animations.size(); --nr >= 0; ) {
            ((int[]) ((Vector) animations.elementAt(nr)).elementAt(0))[3] = 0;
        }
    }

    public static final void releaseBuffers() {
        back = null;
        backGraphics = null;
        fadeMask = null;
    }

    // Creates a vertical menu with its first item at top and items
    // spaced by step
    public static final Vector newLeaf(int top, int step) {
        Vector command;
        int[] header;
        (header = (int[]) (command = newFrame(true)).elementAt(0))[2] = top;
        header[3] = step;
        return command;
    }

    // Creates a menu tree; header[4] and header[5] are the keys that
    // move to the previous and next item
    public static final Vector newFrame(boolean vertical) {
        Vector vec;
        (vec = new Vector(2)).setSize(2);
        int[] header;
        (header = new int[6])[0] = 0;
        // Vertical menus use keys 1 and 6 for previous and next, horizontal ones 2 and 5.
        header[4] = vertical ? 1 : 2;
        header[5] = vertical ? 6 : 5;
        vec.setElementAt(header, 0);
        vec.setElementAt(new Vector(), 1);
        return vec;
    }

    // Creates a tree without selectable items
    public static final Vector newStatic() {
        Vector top;
        (top = new Vector()).setSize(2);
        int[] header;
        (header = new int[1])[0] = 1;
        top.setElementAt(header, 0);
        top.setElementAt(new Vector(), 1);
        return top;
    }

    // Adds a child to a tree; plain drawing lists are wrapped in a link
    public static final void addChild(Vector vector, Vector cmd) {
        ((Vector) vector.elementAt(1))
                .addElement(((int[]) cmd.elementAt(0))[0] == -1 ? newLink(cmd, 0, 0) : cmd);
    }

    private static Vector newElement(int type, int id) {
        Vector ch;
        int[] arr;
        (ch = new Vector(2)).addElement(arr = new int[elementSizes[type]]);
        arr[0] = type;
        arr[1] = id;
        // Default flags are stored six entries after the header sizes.
        arr[2] = elementSizes[type + 6];
        return ch;
    }

    public static final Vector newLink(Vector cmd, int x, int y) {
        Vector choice;
        int[] header;
        (header = (int[]) (choice = newElement(0, -1)).elementAt(0))[4] = x;
        header[5] = y;
        choice.addElement(cmd);
        return choice;
    }

    public static final Vector newAnimation(int id, Vector label, Vector[] frames) {
        Vector item;
        ((int[]) (item = newElement(2, id)).elementAt(0))[4] = frames.length;
        item.addElement(label);
        item.addElement(frames);
        return item;
    }

    public static final Vector newToggle(int id, Vector onLabel, Vector offLabel, Vector onBack,
                                         Vector offBack) {
        Vector toggle;
        ((int[]) (toggle = newElement(3, id)).elementAt(0))[4] = 1;
        toggle.addElement(onLabel);
        toggle.addElement(offLabel);
        toggle.addElement(onBack);
        toggle.addElement(offBack);
        return toggle;
    }

    public static final Vector newSlider(int id, int steps, Vector track, Vector knob, int travel) {
        Vector slider;
        int[] header;
        (header = (int[]) (slider = newElement(4, id)).elementAt(0))[5] = steps;
        header[6] = travel;
        slider.addElement(track);
        slider.addElement(knob);
        return slider;
    }

    // Creates the selection cursor; duration is the number of frames
    // it takes to reach a newly selected item
    public static final Vector newCursor(Vector offobj, int duration) {
        Vector fading;
        ((int[]) (fading = newElement(1, -1)).elementAt(0))[8] = duration;
        fading.addElement(offobj);
        return fading;
    }

    public static final Vector newContainer(Vector anim, int id) {
        Vector container;
        (container = newElement(5, id)).addElement(anim);
        return container;
    }
}
