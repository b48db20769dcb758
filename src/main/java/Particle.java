// One particle of the ParticleSystem; type 0 marks a free slot.
final class Particle {
	/**
	 * Plain fields only, set and read directly by the slot's owner.
	 */
	int type, x, y, dx, dy, baseX, baseY, frame, firstFrame, frameCount, color;
	FrameImage image;
	long lifetime, startTime;
}
