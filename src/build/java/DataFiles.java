import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files /0 and /1../11 into the build output (the directory given as the
 * only argument). The art is missing, so every picture is a flat-coloured placeholder of the size
 * its code needs, and every tune is a silent MIDI file.
 */
public final class DataFiles
{
	// Elements of the resource packs /1../11 (ResourceCache.ARRANGEMENT)
	private static final int[] PACKS = {26, 88, 18, 12, 2, 2, 2, 2, 2, 2, 2};

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		// 158 is the sum of PACKS (26+88+18+12+7*2); the two must change together or the write
		// loop runs short or past the end.
		byte[][] elements = new byte[158][];
		for (int i = 0; i < elements.length; i++)
			elements[i] = png(1, 1, 0);
		elements[0] = png(16, 16, 0xFFFFFFFF);
		elements[2] = png(240, 320, 0xFF203060);
		for (int i = 3; i <= 7; i++)
			elements[i] = png(160, 24, 0xFF80A0E0 - i * 0x100010);
		byte[] sine = new byte[256];
		for (int i = 0; i < 256; i++)
			sine[i] = (byte) Math.round(127 * Math.sin(2 * Math.PI * i / 256));
		elements[8] = sine;
		elements[9] = png(56, 20, 0xFFE0C040);
		elements[10] = png(160, 24, 0xFF40C040);
		elements[11] = png(160, 24, 0xFFC04040);
		elements[12] = png(160, 24, 0xFF606060);
		elements[13] = png(12, 24, 0xFFFFFFFF);
		elements[14] = png(160, 24, 0xFF80A0E0);
		elements[24] = png(240, 320, 0xFF102040);
		elements[25] = png(176, 32, 0xFFF0D000);
		elements[42] = png(26, 12, 0xFFC08020);
		for (int level = 0; level < 7; level++)
		{
			int color = levelColor(level);
			// Elements 114..120 carry a palette; 144..157 hold a picture and its piece strip per
			// level, one pair to each pack /5../11.
			elements[114 + level] = palettePng(52, 65, color);
			elements[144 + 2 * level] = png(240, 320, color);
			// One 42-pixel cell per piece, so level 0 is 252 wide and level 6 is 504; the XOR
			// inverts the colour and keeps the alpha.
			elements[145 + 2 * level] = png(42 * pieceCount(level), 42, color ^ 0x00FFFFFF);
		}
		elements[121] = png(52, 65, 0xFFFFFFFF);
		elements[122] = png(52, 65, 0xFF404040);
		elements[123] = png(58, 71, 0xFFE0E0E0);
		elements[124] = png(12, 300, 0xFF806040);
		elements[125] = png(12, 300, 0xFF806040);
		elements[126] = png(240, 20, 0xFF806040);
		for (int i = 0; i < 4; i++)
			elements[127 + i] = png(3 + i, 3 + i, 0xFFFFFF80);
		elements[131] = png(208, 260, 0xFF000000);
		for (int i = 0; i < 8; i++)
			elements[132 + i] = png(34, 34, (i & 1) == 0 ? 0xFF2080F0 : 0xFFF08020);
		elements[140] = png(54, 20, 0xFF40E040);
		elements[141] = png(54, 20, 0xFFE04040);
		elements[142] = png(122, 150, 0xFF303030);
		elements[143] = png(122, 150, 0xFFE0E040);

		int element = 0;
		for (int pack = 0; pack < PACKS.length; pack++)
		{
			DataOutputStream out = open(dir, "" + (pack + 1));
			// element is not reset between packs, so numbering runs on across them and pack /2
			// starts at 26.
			for (int i = PACKS[pack]; --i >= 0; element++)
			{
				out.writeInt(elements[element].length);
				out.write(elements[element]);
			}
			out.close();
		}
		writeGameData(open(dir, "0"));
	}

	// The file GameScreen2.loadResources reads, in its order
	private static void writeGameData(DataOutputStream out) throws IOException
	{
		image(out, png(6, 152, 0xFF202020)); // gauge fill
		image(out, png(12, 157, 0xFF604020)); // gauge panel
		image(out, png(6, 147, 0xFF40C0F0)); // gauge slot
		image(out, png(240, 6, 0xFF604020)); // footer strip
		image(out, png(10, 10, 0xFFF0E000)); // counter icon
		image(out, png(12, 157, 0xFF604020)); // counter panel
		int[] tint = new int[1600];
		for (int p = 0; p < 3; p++)
		{
			java.util.Arrays.fill(tint, 0x80000000 | 0xFF << (8 * p));
			ints(out, tint);
		}
		// Six 43x43 cursor frames side by side: a ring whose shade steps with the frame
		int[] overlay = new int[258 * 43];
		for (int i = 0; i < overlay.length; i++)
			if (ring(i % 258 % 43, i / 258))
				overlay[i] = 0xFFFFFFFF - (i % 258 / 43) * 0x202020;
		ints(out, overlay);
		int[] base = new int[43 * 43];
		for (int i = 0; i < base.length; i++)
			if (ring(i % 43, i / 43))
				base[i] = 0xFFFF0000;
		ints(out, base);
		for (int i = 0; i < 6; i++)
			image(out, png(8, 8, 0xFFFFFFFF - i * 0x202000));
		for (int i = 0; i < 3; i++)
			image(out, png(5 + 2 * i, 5 + 2 * i, 0xFFFFFFC0));
		for (int i = 0; i < 8; i++)
			image(out, silentTune());
		// Pieces sit on a 4x5 grid of non-overlapping 42x42 cells inside the 240x320 picture
		Random random = new Random(7);
		for (int level = 0; level < 7; level++)
		{
			out.writeShort(0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeInt(90000 - level * 5000);
			out.writeInt(5000);
			out.writeInt(0);
			int count = pieceCount(level);
			out.writeByte(count);
			boolean[] used = new boolean[20];
			for (int i = 0; i < count; i++)
			{
				// A fixed seed gives the same layout every build; at most 12 of the 20 cells are
				// taken, so the retry loop ends.
				int cell;
				while (used[cell = random.nextInt(20)]);
				used[cell] = true;
				// Columns at x 8, 66, 124, 182 and rows at y 12..260 in steps of 62; the last cell
				// ends at 224 and 302.
				out.writeShort(8 + cell % 4 * 58);
				out.writeShort(12 + cell / 4 * 62);
			}
		}
		out.close();
	}

	private static int pieceCount(int level)
	{
		return 6 + level;
	}

	private static int levelColor(int level)
	{
		return Color.HSBtoRGB(level / 7f, 0.5f, 0.8f);
	}

	private static boolean ring(int x, int y)
	{
		return x < 3 || y < 3 || x > 39 || y > 39;
	}

	private static DataOutputStream open(File dir, String name) throws IOException
	{
		return new DataOutputStream(new FileOutputStream(new File(dir, name)));
	}

	// GameScreen2.readImage: a short length, then the bytes
	private static void image(DataOutputStream out, byte[] data) throws IOException
	{
		// writeShort keeps only the low 16 bits, so each piece must stay under 65536 bytes.
		out.writeShort(data.length);
		out.write(data);
	}

	// GameScreen2.readIntArray: the length in bytes, then the ints from the last one down
	private static void ints(DataOutputStream out, int[] data) throws IOException
	{
		out.writeInt(data.length * 4);
		// Matches readIntArray, which fills from the last index down, so the array comes back in
		// its own order.
		for (int i = data.length; --i >= 0;)
			out.writeInt(data[i]);
	}

	private static byte[] png(int w, int h, int argb) throws IOException
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(argb, true));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return encode(image);
	}

	// A picture with a palette (PLTE chunk), so PngEncoder.tintPalette can darken it
	private static byte[] palettePng(int w, int h, int rgb) throws IOException
	{
		// Index 0 is the colour and index 1 black; a new indexed image is all index 0, so every
		// pixel takes the colour.
		byte[] r = {(byte) (rgb >> 16), 0};
		byte[] g = {(byte) (rgb >> 8), 0};
		byte[] b = {(byte) rgb, 0};
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 2, r, g, b));
		return encode(image);
	}

	private static byte[] encode(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// A one-track MIDI file of one second of silence (480 ticks a beat at 120 beats a minute)
	private static byte[] silentTune()
	{
		// Division 0x01E0 is 480; the track holds one delta of 0x87 0x40 = 960 ticks, two beats or
		// one second, then the end-of-track event FF 2F 00.
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xE0,
				'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x87, 0x40, (byte) 0xFF, 0x2F, 0};
	}
}
