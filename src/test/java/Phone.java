import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Drives the real MIDlet in MicroEmulator's headless device, in this JVM. The MIDlet's classes
 * come from MicroEmulator's loader, so they are reached by reflection.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// The loader of the running MIDlet's classes; it stays set after the MIDlet ends
	static ClassLoader loader;

	// Starts the game and waits until loading is done and the title waits for a key
	static void start() throws Exception
	{
		// The device is sized 240x320 to match the game's fixed layout.
		Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "240", "320", "App"});
		loaded();
	}

	// Waits until the MIDlet the host started has loaded and its title waits for a key
	static void loaded() throws Exception
	{
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// fadeFrames below 0 means no transition runs.
		waitFor(() -> (Boolean) get("App", "ready") && (Integer) get("UiTree", "fadeFrames") < 0);
	}

	// Ends the game as its exit item does, so the next start in this JVM runs alone
	static void stop() throws Exception
	{
		call("App", "exitApp");
	}

	// Starts the game, then opens the main menu
	static void menu() throws Exception
	{
		start();
		key(FIRE);
		waitFor(() -> settledOn("SplashScreen", "trees", 0));
	}

	static Class<?> type(String name) throws Exception
	{
		// Initialised through the MIDlet's loader, so the statics read are the running game's, not
		// copies loaded by the test's own loader.
		return Class.forName(name, true, loader);
	}

	static Field field(Class<?> type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String type, String name) throws Exception
	{
		return field(type(type), name).get(null);
	}

	static void set(String type, String name, Object value) throws Exception
	{
		field(type(type), name).set(null, value);
	}

	static Object game(String name) throws Exception
	{
		Object game = get("App", "game");
		return field(game.getClass(), name).get(game);
	}

	static void setGame(String name, Object value) throws Exception
	{
		Object game = get("App", "game");
		field(game.getClass(), name).set(game, value);
	}

	static Object call(String type, String name, Object... args) throws Exception
	{
		return invoke(type(type), null, name, args);
	}

	// Calls a method of the running game, App.game
	static Object callGame(String name, Object... args) throws Exception
	{
		Object game = get("App", "game");
		return invoke(game.getClass(), game, name, args);
	}

	static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception
	{
		// Matches on name and parameter count only and takes the first, so overloads with the same
		// count are never told apart.
		for (Method m : type.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}

	// The tree UiTree shows is SplashScreen.trees[index] and its transition is over
	static boolean settledOn(String type, String name, int index) throws Exception
	{
		return get("UiTree", "root") == ((Object[]) get(type, name))[index]
				&& (Integer) get("UiTree", "fadeFrames") < 0 && (Integer) get("GameScreen", "state") == -2;
	}

	// Presses and releases a key as the phone does, then lets a few frames pass
	static void key(int code) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		// The key is held 150 ms, then 250 ms pass after release, so it is seen while down and a
		// few frames follow.
		Thread.sleep(150);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(250);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 30 ms and fails after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(30))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	// The colour (0xRRGGBB) of one pixel of the phone's screen
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		((MutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
