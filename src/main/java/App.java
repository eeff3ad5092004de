/*
 * Runs the MIDlet lifecycle and keeps the game's progress in the record store "parameters".
 * startApp builds the shared GameScreen2 only once and shows a GameScreen, and loadData then reads
 * a resource text (skipped on Nokia6233), game resources and the saved parameters, in that order.
 * destroyApp stops sound, frees the cache and saves the parameters, and exitApp calls it before
 * notifyDestroyed. saveParameters and loadParameters must agree field for field on the record
 * layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet 
{
	private static String exitUrl;
	public static boolean exitUrlValid, openExitUrl;
	public static GameScreen2 game;
	public static int tickCount;
	public static boolean ready;
	public static boolean paused;
	public static App instance;
	public static boolean isNokia6233;
	public static boolean isNokiaN73;
	public static boolean isNokiaN93;	
	
	/**
	 * Clearing instance at the end makes repeat calls do nothing. notifyDestroyed sits in finally
	 * so it still runs if saving or platformRequest throws.
	 */
	public static final void exitApp()
	{
		if (instance != null)
		{
			GameScreen.stopped = true;
			try
			{
				instance.destroyApp(true);
				if (openExitUrl)
					instance.platformRequest(exitUrl);
			}
			catch (Exception e) {}
			finally
			{
				instance.notifyDestroyed();
			}
			instance = null;
		}
	}	

	public App()
	{
		try
		{
			// The property may be null, and any failure leaves all three device flags false.
			String platform=System.getProperty("microedition.platform");
			if(null!=platform)
			{
				isNokia6233=platform.startsWith("Nokia6233");
				isNokiaN73=platform.startsWith("NokiaN73");
				isNokiaN93=platform.startsWith("NokiaN93");
			}
		}
		catch (Exception e) {}
	}

	public final void startApp() throws MIDletStateChangeException
	{
		// The guard keeps a resume after pauseApp from building a second game or screen.
		if (game == null)
		{
			game = new GameScreen2();
			GameScreen.nextState = 0;
			instance = this;
			Display.getDisplay(this).setCurrent(new GameScreen(true));
		}
		paused = false;
	}

	public final void pauseApp()
	{
		paused = true;
		GameScreen2.restoreMusic();
	}	

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException 
	{
		if (game != null)
		{
			try
			{
				GameScreen2.stopSound();
				ResourceCache.collectGarbage();
				saveParameters();
			}
			catch (Exception e) {}
		}
	}	
	
	private void loadParameters()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("parameters", true);
			// The layout is the version byte, which is read and ignored, then the byte and boolean
			// fields, then the ints. Pieces run from the last index down and activePieces from
			// index 5 down, matching saveParameters.
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			data.readByte();
			GameScreen2.showingResult = data.readBoolean();
			GameScreen2.lastLevel = data.readByte();
			game.maxLevel = data.readByte();
			GameScreen2.fadingIn = data.readBoolean();
			try
			{
				GameScreen2.levelIndex = data.readByte();
			}
			catch (Exception e)
			{
				GameScreen2.levelIndex = -1;
			}
			GameScreen2.volume = data.readByte();
			// loadLevel runs before the piece loop, so pieceStates is already sized for the saved
			// level when its rows are read.
			game.loadLevel();
			game.timeLeft = data.readInt();
			game.cursorX = data.readInt();
			game.cursorY = data.readInt();
			game.scrollX = data.readInt();
			game.scrollY = data.readInt();
			game.placedCount = 0;
			for (int i = game.pieceStates.length; i-- > 0;)
			{
				game.pieceStates[i][0] = data.readInt();
				game.pieceStates[i][1] = data.readInt();
				game.pieceStates[i][3] = data.readByte();
				byte placed = data.readByte();
				// Only the sign of the stored byte counts: a stored 3 or 5 both come back as 5 and
				// add one to placedCount, and -1 stays -1.
				game.pieceStates[i][2] = placed < 0 ? -1 : 5;
				game.placedCount = placed < 0 ? game.placedCount : game.placedCount + 1;
			}
			for (int i = 6; i-- > 0;) game.activePieces[i] = data.readInt();
			store.closeRecordStore();
			data.close();
		}
		catch (Exception e)
		{
			// A first start has no record 1 yet, and a record with no level in progress stops
			// early; either way the store is closed again.
			try
			{
				store.closeRecordStore();
			}
			catch (Exception closed) {}
		}
	}

	private void saveParameters()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("parameters", true);
			// With no level loaded, level 0 is loaded only so that pieceStates and activePieces
			// exist to write. levelIndex is then set to -1, which is saved as no level in
			// progress.
			if (game.pieceStates == null)
			{
				GameScreen2.levelIndex = 0;
				game.loadLevel();
				GameScreen2.levelIndex = -1;
			}
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeByte(Config.dataVersion);
			dataStream.writeBoolean(GameScreen2.showingResult);
			dataStream.writeByte(GameScreen2.lastLevel);
			dataStream.writeByte(game.maxLevel);
			dataStream.writeBoolean(GameScreen2.fadingIn);
			dataStream.writeByte(GameScreen2.levelIndex);
			dataStream.writeByte(GameScreen2.volume);
			dataStream.writeInt(game.timeLeft);
			dataStream.writeInt(game.cursorX);
			dataStream.writeInt(game.cursorY);
			dataStream.writeInt(game.scrollX);
			dataStream.writeInt(game.scrollY);
			for (int i = game.pieceStates.length; i-- > 0;)
			{
				dataStream.writeInt(game.pieceStates[i][0]);
				dataStream.writeInt(game.pieceStates[i][1]);
				dataStream.writeByte(game.pieceStates[i][3]);
				dataStream.writeByte(game.pieceStates[i][2]);
			}
			for (int i = 6; i-- > 0;) dataStream.writeInt(game.activePieces[i]);
			byte[] recordData = byteStream.toByteArray();
			// On an empty store, addRecord creates the record, which MIDP numbers 1. After that,
			// record 1 is overwritten.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(recordData, 0, recordData.length);
			}
			else
			{
				store.setRecord(1, recordData, 0, recordData.length);
			}
			byteStream.close();
			dataStream.close();
			store.closeRecordStore();
		}
		catch (Exception e) {}
	}

	private void loadResourceText()
	{
		DataInputStream data = null;
		try
		{
			data = new DataInputStream(getClass().getResourceAsStream("/pku"));
			int seed = data.readInt();
			byte checksum = 0;
			// The multiplier and modulus come from the stored ints XORed with values derived from
			// the seed. Each step, state = state * multiplier % modulus gives the next XOR key.
			int square = seed * -seed;
			int multiplier = data.readInt() ^ square;
			int state = square * -square;
			int modulus = data.readInt() ^ state;
			int length = data.readUnsignedShort();
			byte[] strChar = new byte[length & 1023];
			data.readFully(strChar);
			// decode in place from the end, summing the decoded bytes as a checksum
			while (--length >= 0)
			{
				state = state * multiplier % modulus;
				strChar[length] ^= state;
				checksum += strChar[length];
			}
			// The checksum is the byte-wrapped sum of the decoded bytes. exitUrl is set only when
			// it equals the trailing stored byte, and any read failure leaves exitUrlValid false.
			if (exitUrlValid = data.readByte() == checksum)
			{
				exitUrl = new String(strChar, "UTF-8");
			}
		}
		catch (Exception e)
		{
			exitUrlValid = false;
		}
		finally
		{
			if (data != null)
			{
				try
				{
					data.close();
				}
				catch (Exception e) {}
			}
		}
	}

	public final void loadData() throws Exception
	{
		if (!isNokia6233)
			loadResourceText();
		game.loadResources();
		loadParameters();
	}
}
