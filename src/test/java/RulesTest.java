/*
 * Checks single game rules by calling the loaded game's methods directly after setting the fields
 * they read, and checks GameScreen2 and MenuScreen's static functions on plain arguments.
 * Phone.start runs once for the class, so every test shares one loaded game; tests therefore set
 * each field they rely on, and the key test resets keyState when it ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. The game's own rules run on the loaded game, App.game, while it
 * waits on its title; pure functions run on this test's copies of the classes.
 */
public class RulesTest
{
	@BeforeClass
	public static void loaded() throws Exception
	{
		Phone.start();
	}

	static int gameInt(String name) throws Exception
	{
		return (Integer) Phone.game(name);
	}

	// The event queued last
	static int queued() throws Exception
	{
		// The queue has 10 slots and QueueTail is the next free one, so (tail + 9) % 10 is the
		// slot written last without going negative; tail 0 gives 9.
		return ((int[]) Phone.game("cursorCharQueue"))[(gameInt("QueueTail") + 9) % 10];
	}

	@Test
	public void keyQueueSetsPressRepeatAndReleaseBitsAndOppositeKeysCancel() throws Exception
	{
		// A locked queue ignores keys, as the end of this test shows.
		Phone.set("GameScreen2", "inputLocked", false);
		// key code, game action, event; then the event queued and the keys held
		int[][] keys = {
			{-3, 2, 65536, 0x10002, 2}, {-4, 5, 65536, 0x10008, 8}, {-7, 13, 65536, 0x10040, 0x40},
			{42, 0, 65536, 0x10001, 1}, {57, 0, 65536, 0x10400, 0x400}, {-5, 8, 65536, 0x10020, 0x20},
			{-1, 1, 262144, 0x40004, 0x20}, {-5, 8, 262144, 0x40020, 0}};
		// A queued event is the event code ORed with the key's bit: pressing -3 queues 65536 | 2 =
		// 0x10002 and holds bit 2; releasing -5 queues 0x40020 and clears 0x20; releasing -1 while
		// it is not held leaves keyState at 0x20.
		for (int[] k : keys)
		{
			Phone.callGame("enqueueInput", k[0], k[1], k[2]);
			assertEquals(k[3], queued());
			assertEquals(k[4], Phone.game("keyState"));
		}
		// Held keys repeat each frame; left with right, up with down, 1 with 3 cancel out
		Phone.setGame("keyState", 2 | 8 | 4 | 0x10 | 0x80 | 0x100 | 0x20);
		int tail = gameInt("QueueTail");
		Phone.callGame("queueRepeats");
		assertEquals((tail + 1) % 10, Phone.game("QueueTail"));
		assertEquals(0x20020, queued());
		Phone.set("GameScreen2", "inputLocked", true);
		Phone.callGame("enqueueInput", -3, 2, 65536);
		assertEquals((tail + 1) % 10, Phone.game("QueueTail"));
		// Clears the held keys so that later tests start with none.
		Phone.setGame("keyState", 0);
	}

	@Test
	public void cursorMovesOneThenThreeThenTenAndScrollsAtTheEdges() throws Exception
	{
		((Image[]) Phone.game("boardImages"))[0] = Image.createImage(240, 320);
		// cursorX, cursorY, scrollX, scrollY, held frames, move; then the four after it
		int[][] moves = {
			{0, 0, 0, 0, 0, 0x10008, 1, 0, 0, 0}, {0, 0, 0, 0, 0, 0x20008, 3, 0, 0, 0},
			{0, 0, 0, 0, 2, 0x20008, 10, 0, 0, 0}, {200, 0, 0, 0, 2, 0x20008, 206, 0, 4, 0},
			{206, 0, 4, 0, 2, 0x20008, 206, 0, 12, 0}, {-15, 0, 12, 0, 2, 0x20002, -21, 0, 8, 0},
			{-21, 0, 8, 0, 2, 0x20002, -21, 0, 0, 0}, {0, 130, 0, 160, 2, 0x20010, 0, 135, 0, 163},
			{0, -15, 0, 9, 2, 0x20004, 0, -21, 0, 5}, {0, -21, 0, 5, 2, 0x20004, 0, -21, 0, 0}};
		String[] fields = {"cursorX", "cursorY", "scrollX", "scrollY", "keyHoldCount"};
		// A first press (0x10000) moves 1 pixel, a repeat with 0 frames held moves 3, and one held
		// 2 frames moves 10; from cursorX 200 a 10-pixel move stops the cursor at 206 and scrolls
		// by 4 instead.
		for (int[] m : moves)
		{
			for (int i = 0; i < fields.length; i++)
				Phone.setGame(fields[i], m[i]);
			Phone.callGame("applyMove", m[5]);
			for (int i = 0; i < 4; i++)
				assertEquals(fields[i], m[6 + i], Phone.game(fields[i]));
		}
	}

	// Fires with the cursor's centre dx, dy from the centre of active piece i
	static void fire(int i, int dx, int dy) throws Exception
	{
		int[] xy = ((int[][]) Phone.game("pieceCoords"))[((int[]) Phone.game("activePieces"))[i]];
		// With no scroll and both top lefts offset alike, dx and dy are the distance from the
		// cursor's centre to the piece's centre.
		Phone.setGame("scrollX", 0);
		Phone.setGame("scrollY", 0);
		Phone.setGame("cursorX", xy[0] + dx);
		Phone.setGame("cursorY", xy[1] + dy);
		Phone.callGame("selectNearestPiece");
	}

	@Test
	public void piecesAreFoundWithin23PixelsAndAMissCostsThePenalty() throws Exception
	{
		Phone.set("GameScreen2", "levelIndex", 0);
		Phone.callGame("loadLevel");
		Phone.callGame("resetCounters");
		Phone.setGame("flashTimer", 45);
		// 23 pixels on one axis is already a miss; with the cursor flashing, it starts the
		// 16-frame blink.
		fire(0, 23, 0);
		assertEquals(0, gameInt("placedCount"));
		assertEquals(16, gameInt("blinkTimer"));
		// A miss while the cursor does not flash only starts the flash
		Phone.setGame("blinkTimer", 0);
		Phone.setGame("flashTimer", 0);
		fire(0, 0, -23);
		assertEquals(0, gameInt("blinkTimer"));
		assertEquals(45, gameInt("flashTimer"));
		// 16 on each axis is within 23, so this hits and marks the piece's state 4.
		fire(0, 16, 16);
		assertEquals(1, gameInt("placedCount"));
		assertEquals(4, ((int[][]) Phone.game("pieceStates"))[((int[]) Phone.game("activePieces"))[0]][2]);
		// The same piece is not found twice
		fire(0, 0, 0);
		assertEquals(1, gameInt("placedCount"));
		for (int i = 1; i < 6; i++)
			fire(i, -5, 5);
		assertEquals(6, gameInt("placedCount"));
		// The sixth hit sets a 10-frame delay before the result.
		assertEquals(10, gameInt("resultDelay"));
		assertTrue((Boolean) Phone.get("GameScreen2", "showingResult"));
		// After the blink the gauge drains the whole penalty
		int time = gameInt("timeLeft");
		Phone.setGame("drainTimer", gameInt("drainAmount"));
		Object g = Image.createImage(240, 320).getGraphics();
		// Each renderHud call drains some of drainTimer; the loop runs until it is empty, and the
		// total taken from timeLeft must equal drainAmount.
		while (gameInt("drainTimer") > 0)
			Phone.callGame("renderHud", g);
		assertEquals(gameInt("drainAmount"), time - gameInt("timeLeft"));
	}

	@Test
	public void fadeValueAndBlendPixelsKeepTheirThresholds()
	{
		int[][] fades = {{5, 0, 0, 0}, {5, 1, 0, 7}, {5, 2, 0, 15}, {5, 4, 0, 7}, {10, 5, -1, 7}, {10, 9, 3, 5}};
		for (int[] f : fades)
			assertEquals(f[3], GameScreen2.fadeValue(f[0], f[1], f[2]));
		// Above 239 the source is copied, 15 and below the destination stays
		int[] src = {0xF0FF0000, 0xEFFF0000, 0x0FFF0000, 0x10FF0000};
		int[] dest = {0xFF, 0xFF, 0xFF, 0xFF};
		GameScreen2.blendPixels(src, dest, 255);
		assertArrayEquals(new int[] {0xF0FF0000, 0xEE000F, 0xFF, 0x0F00EE}, dest);
		dest = new int[] {0xFF};
		// The last argument scales the source alpha; this case checks a partly faded blend.
		GameScreen2.blendPixels(new int[] {0xC8FF0000}, dest, 127);
		assertEquals(0x62009B, dest[0]);
	}

	@Test
	public void galleryGridMovesAndTheSparksWalkTheSlotOutline() throws Exception
	{
		MenuScreen.state = 0;
		// Each row gives a key code, then the slot it reaches from each of slots 0 to 7 in grid
		// state 0.
		int[][] expected = {{1, 5, 6, 7, 0, 2, 3, 3, 4}, {6, 3, 3, 4, 5, 7, 0, 1, 2}, {2, 7, 0, 1, 2, 3, 4, 5, 6}, {5, 1, 2, 3, 4, 5, 6, 7, 0}};
		for (int[] key : expected)
			for (int slot = 0; slot < 8; slot++)
			{
				MenuScreen.selectedIndex = slot;
				MenuScreen.handleKey(key[0]);
				assertEquals(key[slot + 1], MenuScreen.selectedIndex);
			}
		// On a picture, left and right step over the pictures not won
		MenuScreen.unlockedCount = 3;
		// Each row gives a key, the start picture and the picture expected in state 3 with three
		// pictures won.
		int[][] steps = {{5, 2, 0}, {2, 0, 2}, {2, 2, 1}};
		for (int[] s : steps)
		{
			MenuScreen.state = 3;
			MenuScreen.selectedIndex = s[1];
			MenuScreen.handleKey(s[0]);
			assertEquals(s[2], MenuScreen.selectedIndex);
		}
		// One step a frame along the 58x71 outline, clockwise from the top left
		int last = MenuScreen.nextPosition();
		for (int step = 1; step <= 258; step++)
		{
			MenuScreen.animTime++;
			int at = MenuScreen.nextPosition();
			assertEquals(1, Math.abs((at & 0xFFFF) - (last & 0xFFFF)) + Math.abs((at >> 16) - (last >> 16)));
			last = at;
		}
		// Time and packed position in pairs: the corners are reached at 0, 58, 58 + 71 = 129 and
		// 129 + 58 = 187.
		int[] corners = {0, 0, 58, 58, 129, 58 | 71 << 16, 187, 71 << 16};
		for (int i = 0; i < corners.length; i += 2)
		{
			MenuScreen.animTime = corners[i];
			assertEquals(corners[i + 1], MenuScreen.nextPosition());
		}
	}

	@Test
	public void savedRecordReadsBackFieldForField() throws Exception
	{
		Phone.set("GameScreen2", "levelIndex", 1);
		Phone.callGame("loadLevel");
		int[][] pieces = (int[][]) Phone.game("pieceStates");
		for (int i = 0; i < pieces.length; i++)
			pieces[i] = new int[] {10 + i, 20 + i, i == 2 ? 4 : -1, i % 3};
		// A reversed order shows that the load keeps the order of the active pieces.
		int[] active = {5, 4, 3, 2, 1, 0};
		System.arraycopy(active, 0, (int[]) Phone.game("activePieces"), 0, 6);
		Object[][] fields = {{"showingResult", true, false}, {"lastLevel", 1, 0}, {"fadingIn", true, false}, {"volume", 9, 2}};
		Object[][] gameFields = {{"maxLevel", 2, 0}, {"timeLeft", 12345, 0}, {"cursorX", 7, 0}, {"cursorY", 8, 0},
			{"scrollX", 9, 0}, {"scrollY", 10, 0}};
		for (Object[] f : fields)
			Phone.set("GameScreen2", (String) f[0], f[1]);
		for (Object[] f : gameFields)
			Phone.setGame((String) f[0], f[1]);
		Object app = Phone.get("App", "instance");
		Phone.invoke(app.getClass(), app, "saveParameters");
		for (Object[] f : fields)
			Phone.set("GameScreen2", (String) f[0], f[2]);
		for (Object[] f : gameFields)
			Phone.setGame((String) f[0], f[2]);
		// Resetting levelIndex shows that the load restores it as well.
		Phone.set("GameScreen2", "levelIndex", 0);
		Phone.invoke(app.getClass(), app, "loadParameters");
		for (Object[] f : fields)
			assertEquals((String) f[0], f[1], Phone.get("GameScreen2", (String) f[0]));
		for (Object[] f : gameFields)
			assertEquals((String) f[0], f[1], Phone.game((String) f[0]));
		assertEquals(1, Phone.get("GameScreen2", "levelIndex"));
		assertArrayEquals(active, (int[]) Phone.game("activePieces"));
		pieces = (int[][]) Phone.game("pieceStates");
		for (int i = 0; i < pieces.length; i++)
			assertArrayEquals(new int[] {10 + i, 20 + i, i == 2 ? 5 : -1, i % 3}, pieces[i]);
		assertEquals(1, Phone.game("placedCount"));
	}
}
