// Settings of a level's background, read from the level data.
final class LevelSettings {
	boolean enabled;
	int mode, tileA, tileB, red, green, blue, offsetY, altRed, altGreen, altBlue;
}
