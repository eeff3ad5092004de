/*
 * Checks PngEncoder's output against ImageIO, tintPalette's colours and chunk CRC, ResourceCache's
 * forward-only reading, raw and decoded entries and clearing, and UiTree's item movement, toggles,
 * slider clamping, transition frame counts and list drawing. One MIDlet started for the whole
 * class serves the ResourceCache test, while the UiTree tests drive UiTree's static state directly
 * with a Graphics of their own.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PngEncoder and UiTree are this test's own copies of the classes; ResourceCache needs the
 * running MIDlet's resources, so it is the MIDlet's copy.
 */
public class LibraryTest
{
	@BeforeClass
	public static void device() throws Exception
	{
		// No @After ends the MIDlet, so all tests of this class share one running game and its
		// cache.
		Phone.start();
	}

	@Test
	public void encodedPngsDecodeBackPixelForPixel() throws Exception
	{
		// 7x5 RGB in one stored block; 200x100 RGBA needs two (81 rows of 801 bytes a block)
		for (int w : new int[] {7, 200})
		{
			boolean alpha = w > 7;
			int[] pixels = new int[w * (w / 2)];
			Random random = new Random(w);
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = random.nextInt() | (alpha ? 0 : 0xFF000000);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(PngEncoder.encode(pixels, w, alpha)));
			assertEquals(w / 2, image.getHeight());
			assertArrayEquals(pixels, image.getRGB(0, 0, w, w / 2, null, 0, w));
		}
	}

	@Test
	public void tintPaletteMovesThePaletteTowardAColourWithAValidCrc() throws Exception
	{
		byte[] channel = {(byte) 200, 40};
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 2, channel, channel, channel));
		// Pixel 1 takes palette index 1, grey 40; pixel 0 keeps index 0, grey 200.
		image.getRaster().setSample(1, 0, 0, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		byte[] png = out.toByteArray();
		PngEncoder.tintPalette(png, 0x64FF00, 128);
		// Toward 100 (red): 200 -> 150, 40 -> 70; toward 255 (green): 200 -> 227, 40 -> 147;
		// toward 0 (blue): halved
		BufferedImage tinted = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(0x96E364, tinted.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x469314, tinted.getRGB(1, 0) & 0xFFFFFF);
		int at = new String(png, "ISO-8859-1").indexOf("PLTE");
		CRC32 crc = new CRC32();
		// The PNG CRC covers the chunk type and data: 4 bytes of PLTE plus 6 for two RGB entries,
		// with the stored value right after as a big-endian int.
		crc.update(png, at, 4 + 6);
		int stored = (png[at + 10] & 0xFF) << 24 | (png[at + 11] & 0xFF) << 16 | (png[at + 12] & 0xFF) << 8 | png[at + 13] & 0xFF;
		assertEquals((int) crc.getValue(), stored);
	}

	@Test
	public void resourceCacheReadsKeepsDecodesAndClears() throws Exception
	{
		// Loading left the raw bytes of pack /1 kept; element 8 is kept as bytes, not decoded
		byte[] sine = (byte[]) Phone.call("ResourceCache", "getRaw", 8);
		assertEquals(256, sine.length);
		// Element 8 has type 0, so get returns the very raw array rather than a decoded image.
		assertSame(sine, Phone.call("ResourceCache", "get", 8));
		// Elements are numbered across the packs: 145 is in /5 and 146 in /6
		assertEquals(42 * 6, ((Image) Phone.call("ResourceCache", "load", 145)).getWidth());
		assertEquals(320, ((Image) Phone.call("ResourceCache", "load", 146)).getHeight());
		try
		{
			// Reading has already passed pack /6, while 140 lies in /4, and the cache refuses to
			// go back.
			Phone.call("ResourceCache", "load", 140);
			fail("read backwards");
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		Phone.call("ResourceCache", "release");
		Phone.call("ResourceCache", "setFlag", 140, 1);
		// After release, flag 1 on 140 makes preloadAll keep its raw bytes undecoded; get decodes
		// them on demand.
		Phone.call("ResourceCache", "preloadAll");
		assertNotNull(Phone.call("ResourceCache", "getRaw", 140));
		assertFalse((Boolean) Phone.call("ResourceCache", "isLoaded", 140));
		assertEquals(54, ((Image) Phone.call("ResourceCache", "get", 140)).getWidth());
		assertTrue((Boolean) Phone.call("ResourceCache", "isLoaded", 140));
		// With these arguments clearEntry drops only the decoded image, and clearEntries with the
		// opposite ones drops the raw bytes.
		Phone.call("ResourceCache", "clearEntry", 140, false, true);
		assertFalse((Boolean) Phone.call("ResourceCache", "isLoaded", 140));
		assertNotNull(Phone.call("ResourceCache", "getRaw", 140));
		Phone.call("ResourceCache", "clearEntries", new int[] {140}, true, false);
		assertNull(Phone.call("ResourceCache", "getRaw", 140));
	}

	static Vector list(int color)
	{
		Vector node = UiTree.newNode();
		UiTree.addRect(node, 0, 0, 4, 4, color);
		return node;
	}

	// Paints frames until the tree is shown and settled; returns how many it took
	static int paint(Graphics g, Vector tree) throws Exception
	{
		int frames = 0;
		// A tree is settled once it is the root, its fade has run out and nothing is pending; the
		// closing paint draws that state and is not counted.
		while (UiTree.root != tree || UiTree.fadeFrames > 0 || UiTree.pending != null)
		{
			UiTree.paint(g);
			frames++;
		}
		UiTree.paint(g);
		return frames;
	}

	@Test
	public void uiTreeMovesPastHiddenItemsFlipsTogglesAndKeepsSlidersInRange() throws Exception
	{
		Vector tree = UiTree.newLeaf(10, 20);
		UiTree.addChild(tree, UiTree.newCursor(list(0xFFFF00), 2));
		for (int id = 0; id < 3; id++)
			UiTree.addChild(tree, UiTree.newAnimation(id, list(0x00FF00), new Vector[] {UiTree.newNode()}));
		UiTree.addChild(tree, UiTree.newToggle(3, list(1), list(2), list(3), list(4)));
		UiTree.addChild(tree, UiTree.newSlider(4, 3, list(5), list(6), 40));
		UiTree.setShown(tree, 1, false);
		Graphics g = Image.createImage(240, 320).getGraphics();
		UiTree.enter(tree, 2);
		paint(g, tree);
		// Pairs of MIDP game action and expected item: DOWN (6) skips hidden item 1 and wraps from
		// 4 to 0, and UP (1) wraps from 0 back to 4.
		int[] moves = {6, 2, 6, 3, 6, 4, 6, 0, 1, 4, 1, 3};
		for (int i = 0; i < moves.length; i += 2)
		{
			UiTree.handleKey(moves[i]);
			assertEquals(moves[i + 1], UiTree.menuElement);
		}
		// The item in between is hidden, so the next item moves up into its place
		assertEquals(30, UiTree.offsetOf(tree, 2));
		while (!UiTree.cursorSettled)
			UiTree.paint(g);
		UiTree.handleKey(8);
		assertFalse(UiTree.isChecked(tree, 3));
		UiTree.handleKey(6);
		// RIGHT (5) and LEFT (2) pairs: with 3 as its second argument the slider stops at 2 going
		// up and at 0 going down.
		int[] slides = {5, 1, 5, 2, 5, 2, 2, 1, 2, 0, 2, 0};
		for (int i = 0; i < slides.length; i += 2)
		{
			UiTree.handleKey(slides[i]);
			assertEquals(slides[i + 1], UiTree.getValue(tree, 4));
		}
	}

	@Test
	public void uiTreeTransitionsTakeTheirFramesAndDrawTheLists() throws Exception
	{
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		Vector a = UiTree.newStatic();
		UiTree.addChild(a, UiTree.newLink(list(0xFF0000), 20, 30));
		Vector b = UiTree.newLeaf(100, 20);
		UiTree.addChild(b, list(0x0000FF));
		UiTree.addChild(b, UiTree.newAnimation(0, list(0x00FF00), new Vector[] {UiTree.newNode()}));
		UiTree.addChild(b, UiTree.newAnimation(1, list(0x00FFFF), new Vector[] {UiTree.newNode()}));
		// mode, tree, frames: instant 1, wait 1 then 2, fade 5 then 10; reopening counts short
		Object[] steps = {2, a, 1, 0, b, 2, 1, a, 10, 1, a, 5, 0, b, 2};
		// UiTree's state is static and shared with the other UiTree test, so this starts from no
		// tree shown.
		UiTree.show(null);
		UiTree.enter(a, 0);
		assertEquals(1, paint(g, a));
		for (int i = 0; i < steps.length; i += 3)
		{
			UiTree.enter((Vector) steps[i + 1], (Integer) steps[i]);
			assertEquals(steps[i + 2], paint(g, (Vector) steps[i + 1]));
		}
		// b's lists: the link at 0,0, then its items at its top and one step below
		screen = Image.createImage(240, 320);
		UiTree.paint(screen.getGraphics());
		int[] rgb = new int[1];
		// Each entry is x, y and colour; y 141 lies below the second item, where the new image
		// stays white.
		int[][] expected = {{1, 1, 0x0000FF}, {1, 101, 0x00FF00}, {1, 121, 0x00FFFF}, {1, 141, 0xFFFFFF}};
		for (int[] e : expected)
		{
			screen.getRGB(rgb, 0, 1, e[0], e[1], 1, 1);
			assertEquals(e[2], rgb[0] & 0xFFFFFF);
		}
	}
}
