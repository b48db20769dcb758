// A level element read from the level data: exits, the boss trigger, rails and spawners.
// Exits: kind = id, arg1 = target level, arg2 = target entry.  Spawners: kind = sprite,
// arg1 = enemy type, arg2 = weapon, arg3 = spawn side, time1 = interval, time2 = next spawn time.
final class Element {
	/**
	 * Rails are found by the top of these bounds, which Player2 snaps to.
	 */
	Rect bounds;
	int kind, arg1, arg2, arg3;
	long time1, time2;
}
