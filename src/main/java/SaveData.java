// the per-run statistics of a saved game (GameSave.stats)
final class SaveData
{
	long score;
	int lives = 6;
	byte weapon, altWeapon;
	int shotDelay = 250;
	boolean autoFire = true;
	int level, previousLevel;
}
