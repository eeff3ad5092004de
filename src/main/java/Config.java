// Build settings of the game.
public abstract class Config
{
	// Layout version of the saved "parameters" record, written as its first byte.
	public static final int dataVersion = 1;
}
