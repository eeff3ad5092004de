/*
 * Runs the gallery through Phone. The first test unlocks three slots with maxLevel, then checks
 * the grid icons and the full-screen view with its wraparound, and returns to the main menu. The
 * second wins the last level and reaches the finale.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class GalleryTest
{
	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	static int galleryState() throws Exception
	{
		// In these tests MenuScreen.state is 0 on the grid, 3 while a picture is shown full screen
		// and 6 in the finale.
		return (Integer) Phone.get("MenuScreen", "state");
	}

	// The colour of a pixel inside gallery slot i's icon
	static int icon(int slot) throws Exception
	{
		int[] xy = (int[]) Phone.get("MenuScreen", "slotPositions");
		return Phone.pixel(xy[2 * slot] + 20, xy[2 * slot + 1] + 20);
	}

	// The colour of resource element id's top left pixel
	static int element(int id) throws Exception
	{
		int[] rgb = new int[1];
		Object image = Phone.call("ResourceCache", "getImage", id);
		// Image comes from the MIDlet's loader, so getRGB is reached by reflection; it copies the
		// one pixel at 0,0, and the mask drops alpha to match Phone.pixel.
		image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(image, rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void galleryShowsWonPicturesAndReturnsToTheMainMenu() throws Exception
	{
		Phone.menu();
		Phone.setGame("maxLevel", 2);
		Phone.key(Phone.DOWN);
		Phone.waitFor(() -> (Boolean) Phone.get("UiTree", "cursorSettled"));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> (Integer) Phone.get("GameScreen", "state") == -3);
		assertEquals(3, Phone.get("MenuScreen", "unlockedCount"));
		assertEquals(element(114 + 2), icon(2));
		// Locked slot 3 shows its picture at half brightness: masking with 0xFEFEFE clears each
		// channel's low bit so the shift cannot carry between channels, e.g. 0xC86433 becomes
		// 0x643219.
		assertEquals((element(114 + 3) & 0xFEFEFE) >> 1, icon(3));
		Phone.key(Phone.RIGHT);
		assertEquals(1, Phone.get("MenuScreen", "selectedIndex"));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> galleryState() == 3);
		// Slot 1 opens element 146, the 240x320 picture of level 1 at 144 + 2 * 1.
		assertEquals(element(145 - 1 + 2), Phone.pixel(120, 160));
		Phone.key(Phone.RIGHT);
		Phone.waitFor(() -> galleryState() == 3);
		// Only slots 0..2 are unlocked, so two RIGHTs from 1 wrap round to 0 and LEFT wraps back
		// to 2.
		Phone.key(Phone.RIGHT);
		Phone.waitFor(() -> galleryState() == 3);
		assertEquals(0, Phone.get("MenuScreen", "selectedIndex"));
		Phone.key(Phone.LEFT);
		Phone.waitFor(() -> galleryState() == 3);
		assertEquals(2, Phone.get("MenuScreen", "selectedIndex"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> galleryState() == 0);
		// Slot 4 below is locked: fire does nothing
		Phone.key(Phone.DOWN);
		assertEquals(4, Phone.get("MenuScreen", "selectedIndex"));
		Phone.key(Phone.FIRE);
		assertEquals(0, galleryState());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 0));
	}

	@Test
	public void winningTheLastLevelOpensTheFinale() throws Exception
	{
		Phone.menu();
		// Level 6 is the last of the seven; updateMenu shows Continue only while levelIndex is 0
		// or more, and the wait lets that take effect before DOWN reaches it.
		Phone.set("GameScreen2", "levelIndex", 6);
		Phone.setGame("maxLevel", 5);
		Phone.waitFor(() -> (StartTest.item(0, 1)[2] & 1) != 0);
		Phone.key(Phone.DOWN);
		Phone.waitFor(() -> (Boolean) Phone.get("UiTree", "cursorSettled"));
		Phone.key(Phone.FIRE);
		PlayTest.playing();
		for (int i = 0; i < 6; i++)
			PlayTest.find(i);
		Phone.waitFor(() -> (Integer) Phone.get("GameScreen", "state") == -3 && galleryState() == 6);
		// Winning the last level gives eight unlocked slots: the seven pictures plus the finale.
		assertEquals(8, Phone.get("MenuScreen", "unlockedCount"));
		Phone.key(Phone.FIRE);
		assertTrue((Boolean) Phone.get("MenuScreen", "altPalette"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, galleryState());
		// All seven won: slot 7 opens the finale from the grid too
		Phone.key(Phone.FIRE);
		assertEquals(6, galleryState());
		Phone.key(Phone.SOFT_RIGHT);
		// Leaving the grid after the finale leads to the title, tree 2, and fire there opens the
		// main menu.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 2));
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.settledOn("SplashScreen", "trees", 0));
	}
}
