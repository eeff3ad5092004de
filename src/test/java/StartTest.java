/*
 * Starts the app and checks the title and main menu. Start-up ends on the title tree after 27
 * ticks with the loading bar full, and a key opens tree 0, where "continue" stays hidden and is
 * skipped. item reads an item's header by tree and id; bit 0 of its third value marks the item as
 * shown. Each test stops the app in @After.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest
{
	static int[] item(int tree, int id) throws Exception
	{
		return (int[]) Phone.call("UiTree", "headerOf", ((Object[]) Phone.get("SplashScreen", "trees"))[tree], id);
	}

	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void titleLoadsThenAKeyOpensTheMainMenu() throws Exception
	{
		Phone.start();
		assertSame(((Object[]) Phone.get("SplashScreen", "trees"))[2], Phone.get("UiTree", "root"));
		assertEquals(27, Phone.get("App", "tickCount"));
		// The loading bar, 160 px from x 40, is full: its right end is white
		assertEquals(0xFFFFFF, Phone.pixel(198, 292));
		assertEquals(0, Phone.pixel(120, 100));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 0));
		// No level exists yet, so "continue" (item 1) is hidden
		assertEquals(0, item(0, 1)[2] & 1);
		assertEquals(1, item(0, 2)[2] & 1);
	}

	@Test
	public void mainMenuWrapsSkipsTheHiddenItemAndOpensOptions() throws Exception
	{
		Phone.menu();
		assertEquals(0, Phone.get("UiTree", "menuElement"));
		Phone.key(Phone.UP);
		// UP from the first item wraps to the last, 4.
		assertEquals(4, Phone.get("UiTree", "menuElement"));
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.get("UiTree", "menuElement"));
		Phone.key(Phone.DOWN);
		// DOWN from 0 skips the hidden item 1.
		assertEquals(2, Phone.get("UiTree", "menuElement"));
		Phone.key(Phone.DOWN);
		Phone.waitFor(() -> (Boolean) Phone.get("UiTree", "cursorSettled"));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 1));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 0));
		// Coming back from options keeps item 3 selected.
		assertEquals(3, Phone.get("UiTree", "menuElement"));
	}
}
