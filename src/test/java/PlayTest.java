/*
 * Plays the running game end to end through Phone, using simulated key presses and reflective
 * reads and writes of game fields: starting a new game from the menu, missing, winning a level,
 * letting time run out, using the result buttons, and pausing. The helpers build on one another:
 * aim places the cursor, find aims and fires on one active piece, and winLevel calls find on six
 * pieces and waits for the result. Every test starts from the menu through Phone, and @After stops
 * the app afterwards so that no state carries over.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PlayTest
{
	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	static int state() throws Exception
	{
		// The tests treat state 1 as play, 3 as a level's result and -3 as the gallery.
		return (Integer) Phone.get("GameScreen", "state");
	}

	static int gameInt(String name) throws Exception
	{
		return (Integer) Phone.game(name);
	}

	// Waits until the level plays and its zoom-in intro is over
	static void playing() throws Exception
	{
		Phone.waitFor(() -> state() == 1 && gameInt("entryTimer") == 0);
	}

	static void newGame() throws Exception
	{
		Phone.menu();
		Phone.key(Phone.FIRE);
		playing();
	}

	// Puts the cursor's centre on picture point x, y
	static void aim(int x, int y) throws Exception
	{
		// The scroll keeps the point 60 pixels below the view's top, held within 0..163, and the
		// cursor's top left sits 21 pixels up and left of its centre; for example, y 150 gives
		// scrollY 90 and cursorY 39, and y 250 gives scrollY 163 and cursorY 66.
		int scrollY = Math.min(Math.max(y - 60, 0), 163);
		Phone.setGame("scrollX", 0);
		Phone.setGame("scrollY", scrollY);
		Phone.setGame("cursorX", x - 21);
		Phone.setGame("cursorY", y - 21 - scrollY);
	}

	// Fires on the centre of active piece i
	static void find(int i) throws Exception
	{
		// pieceCoords holds each piece's top left, so adding 21 gives its centre; activePieces
		// maps the level's piece i to its index in pieceCoords.
		int[] xy = ((int[][]) Phone.game("pieceCoords"))[((int[]) Phone.game("activePieces"))[i]];
		int placed = gameInt("placedCount");
		aim(xy[0] + 21, xy[1] + 21);
		Phone.key(Phone.FIRE);
		// A hit must place exactly one piece.
		assertEquals(placed + 1, gameInt("placedCount"));
	}

	static void winLevel() throws Exception
	{
		// Six active pieces make up a level here.
		for (int i = 0; i < 6; i++)
			find(i);
		Phone.waitFor(() -> state() == 3);
		// screenState 0 marks a won level, and timeUp expects 1.
		assertEquals(0, Phone.get("GameScreen2", "screenState"));
	}

	@Test
	public void newGamePlaysLevelZeroToItsResult() throws Exception
	{
		newGame();
		assertEquals(0, Phone.get("GameScreen2", "levelIndex"));
		Phone.key(Phone.RIGHT);
		assertTrue(gameInt("cursorX") > 92);
		// A miss while the cursor flashes costs the level's penalty
		int[][] pieces = (int[][]) Phone.game("pieceCoords");
		int x = 0;
		// Steps x by 10 along row 150 until no piece centre lies within 23 pixels on both axes;
		// the step runs once more after the last check, so x - 10 is the clear spot.
		for (boolean near = true; near; x += 10)
		{
			near = false;
			for (int[] p : pieces)
				near |= Math.abs(p[0] + 21 - x) < 23 && Math.abs(p[1] + 21 - 150) < 23;
		}
		Phone.key(Phone.LEFT);
		aim(x - 10, 150);
		int before = gameInt("timeLeft");
		Phone.key(Phone.FIRE);
		assertEquals(0, gameInt("placedCount"));
		// The penalty counts only after the blink ends and the gauge has drained.
		Phone.waitFor(() -> gameInt("blinkTimer") == 0 && gameInt("drainTimer") == 0);
		// The loss also includes time that runs out during the wait, hence the lower bound only.
		assertTrue(before - gameInt("timeLeft") >= 5000);
		winLevel();
		assertEquals(6, gameInt("placedCount"));
	}

	static void timeUp() throws Exception
	{
		// With one unit left, the game's own timer ends the level.
		Phone.setGame("timeLeft", 1);
		Phone.waitFor(() -> state() == 3);
		assertEquals(1, Phone.get("GameScreen2", "screenState"));
	}

	// Level 0 again, from its start with full time
	static void replayed() throws Exception
	{
		playing();
		assertEquals(0, Phone.get("GameScreen2", "levelIndex"));
		assertEquals(0, gameInt("placedCount"));
		// Allows up to 2000 units to pass between the restart and this check.
		assertTrue(gameInt("timeLeft") > gameInt("maxTime") - 2000);
	}

	@Test
	public void timeUpRetriesTheLevelFromEitherButton() throws Exception
	{
		newGame();
		// Placing one piece first lets replayed show that the retry reset placedCount to 0.
		find(0);
		timeUp();
		// After time runs out, slot 1 is selected and FIRE retries at once; slot 0 goes through
		// menu tree 3 first.
		assertEquals(1, Phone.get("GameScreen2", "slot"));
		Phone.key(Phone.FIRE);
		replayed();
		timeUp();
		Phone.key(Phone.LEFT);
		assertEquals(0, Phone.get("GameScreen2", "slot"));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 3));
		Phone.key(Phone.FIRE);
		replayed();
	}

	@Test
	public void resultButtonsPlayTheNextLevelOrOpenTheGallery() throws Exception
	{
		newGame();
		winLevel();
		Phone.key(Phone.FIRE);
		playing();
		assertEquals(1, Phone.get("GameScreen2", "levelIndex"));
		winLevel();
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> state() == -3);
		// Winning levels 0 and 1 unlocks two pictures, and the gallery opens on the last one won.
		assertEquals(1, Phone.get("MenuScreen", "selectedIndex"));
		assertEquals(2, Phone.get("MenuScreen", "unlockedCount"));
		Phone.key(Phone.SOFT_RIGHT);
		playing();
		assertEquals(2, Phone.get("GameScreen2", "levelIndex"));
	}

	@Test
	public void pauseMenuResumesTheLevelAsItWas() throws Exception
	{
		newGame();
		find(0);
		// SOFT_RIGHT in play opens menu tree 3; FIRE there resumes without the zoom-in intro.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 3));
		int time = gameInt("timeLeft");
		int cursorX = gameInt("cursorX");
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> state() == 1);
		assertEquals(0, gameInt("entryTimer"));
		assertEquals(1, gameInt("placedCount"));
		assertEquals(cursorX, gameInt("cursorX"));
		// The pause must hold the timer, give or take 1500 units.
		assertTrue(time - gameInt("timeLeft") < 1500);
		// Hidden in play: the pause menu at once; its main menu item, then "continue" there
		Object screen = Phone.get("GameScreen", "instance");
		// Calls the screen's hide and show hooks by reflection, the way the platform would when
		// the screen is covered.
		screen.getClass().getMethod("hideNotify").invoke(screen);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 3));
		screen.getClass().getMethod("showNotify").invoke(screen);
		Phone.key(Phone.DOWN);
		Phone.waitFor(() -> (Boolean) Phone.get("UiTree", "cursorSettled"));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 0));
		Phone.key(Phone.DOWN);
		Phone.waitFor(() -> (Boolean) Phone.get("UiTree", "cursorSettled"));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> state() == 1);
		assertEquals(1, gameInt("placedCount"));
		// "*" opens the gallery; its back key leads to the main menu
		Phone.key('*');
		Phone.waitFor(() -> state() == -3);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 0));
	}
}
