/*
 * Tests the options screen, saving on leaving with the resume that follows, and the exit item
 * against the running MIDlet, reading its player, options tree and game fields by reflection. Each
 * test starts its own MIDlet, and the @After step ends it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class OptionsSaveExitTest
{
	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	static Object options() throws Exception
	{
		return ((Object[]) Phone.get("SplashScreen", "trees"))[1];
	}

	static boolean soundOn() throws Exception
	{
		return (Boolean) Phone.call("UiTree", "isChecked", options(), 0);
	}

	// The track playing, or -1 when no player runs
	static int playing() throws Exception
	{
		Player player = (Player) Phone.get("GameScreen2", "player");
		// A player that exists but is not started counts as no music.
		return player != null && player.getState() == Player.STARTED ? (Integer) Phone.get("GameScreen2", "currentTrack") : -1;
	}

	static void select(int id) throws Exception
	{
		while ((Integer) Phone.get("UiTree", "menuElement") != id)
			Phone.key(Phone.DOWN);
		// The wait keeps the next key from arriving while the cursor is still moving.
		Phone.waitFor(() -> (Boolean) Phone.get("UiTree", "cursorSettled"));
	}

	@Test
	public void optionsSetSoundAndVolume() throws Exception
	{
		Phone.menu();
		Phone.waitFor(() -> playing() == 0);
		select(3);
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 1));
		// Opening the options copies the sound flags and GameScreen2.volume into the toggle and
		// slider, so here they read on and 5.
		assertTrue(soundOn());
		assertEquals(5, Phone.call("UiTree", "getValue", options(), 1));
		// Fire on the toggle turns both music and effects off and stops the menu tune.
		Phone.key(Phone.FIRE);
		assertFalse((Boolean) Phone.get("GameScreen2", "musicEnabled") || (Boolean) Phone.get("GameScreen2", "effectsEnabled"));
		assertEquals(-1, playing());
		Phone.key(Phone.DOWN);
		Phone.waitFor(() -> (Boolean) Phone.get("UiTree", "cursorSettled"));
		Phone.key(Phone.RIGHT);
		assertEquals(6, Phone.get("GameScreen2", "volume"));
		for (int i = 0; i < 7; i++)
			Phone.key(Phone.LEFT);
		assertEquals(0, Phone.get("GameScreen2", "volume"));
		assertEquals(0, Phone.call("UiTree", "getValue", options(), 1));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 0));
		// Key 0 turns the sound back on; the menu tune plays again once the volume is up
		Phone.key('0');
		assertTrue((Boolean) Phone.get("GameScreen2", "musicEnabled"));
		// At volume 0 no tune plays even though music is on.
		assertEquals(-1, playing());
		Phone.set("GameScreen2", "volume", 7);
		Phone.waitFor(() -> playing() == 0);
		select(3);
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 1));
		assertTrue(soundOn());
		assertEquals(7, Phone.call("UiTree", "getValue", options(), 1));
	}

	@Test
	public void leavingSavesAndTheNextStartResumesTheLevel() throws Exception
	{
		PlayTest.newGame();
		PlayTest.find(2);
		PlayTest.find(4);
		Phone.setGame("maxLevel", 3);
		Phone.set("GameScreen2", "volume", 8);
		// Cloned so that later changes to the live array cannot affect the comparison.
		int[] active = ((int[]) Phone.game("activePieces")).clone();
		int time = (Integer) Phone.game("timeLeft");
		Phone.key('#');
		assertNull(Phone.get("GameScreen2", "player"));
		assertNotEquals("App", MIDletBridge.getCurrentMIDlet().getClass().getName());
		// The host starts the MIDlet again, with the same record store
		Method instance = Common.class.getDeclaredMethod("getInstance");
		instance.setAccessible(true);
		((Common) instance.invoke(null)).initMIDlet(true);
		Phone.loaded();
		// Volume and maxLevel come back from the record store the previous run wrote.
		assertEquals(8, Phone.get("GameScreen2", "volume"));
		assertEquals(3, Phone.game("maxLevel"));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 0));
		select(1);
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> (Integer) Phone.get("GameScreen", "state") == 1);
		assertArrayEquals(active, (int[]) Phone.game("activePieces"));
		assertEquals(2, Phone.game("placedCount"));
		// The resumed level keeps its pieces and found count, has no entry timer and has lost
		// under 1500 of its time; finding piece 0 still counts.
		assertEquals(0, Phone.game("entryTimer"));
		assertTrue(time - (Integer) Phone.game("timeLeft") < 1500);
		PlayTest.find(0);
		assertEquals(3, Phone.game("placedCount"));
	}

	@Test
	public void exitItemEndsTheMidlet() throws Exception
	{
		Phone.menu();
		select(4);
		Phone.key(Phone.FIRE);
		assertNull(Phone.get("App", "instance"));
		assertTrue((Boolean) Phone.get("GameScreen", "stopped"));
		// SplashScreen copies this flag into openExitUrl before exitApp, so no exit URL is asked
		// for.
		assertFalse((Boolean) Phone.get("App", "exitUrlValid"));
		assertNotEquals("App", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}
