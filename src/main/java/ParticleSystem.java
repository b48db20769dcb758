import javax.microedition.lcdui.Graphics;

/**
 * A fixed pool of 128 particles, where type 0 marks a free slot; spawns are silently dropped when
 * the pool is full.
 */
final class ParticleSystem implements GameConstants {
	
	// variables
	protected long lastUpdate;
	
	// particle objects:
	protected Particle []particles = new Particle[128];
	
	// scaling of particle stream:
	protected int speedScale;
	
	public ParticleSystem() {
		
		// create particles:
		for (int n = 0; n < particles.length; n++) {
			particles[n] = new Particle();
		}
			
		// get update time:
		lastUpdate = GameHelper.getElapsed(1);
		
		// find scaling to apply to movement:
		speedScale = GameHelper.loadFrameImage(50).getImageHeight();
		
	} // constructor
	
	// update the system:
	public final void update() {
		
		// check that it's time for a new update:
		long now;
		// Particles advance at most once per 50 elapsed units, however often update() is called.
		if ((((now = GameHelper.getElapsed(1)) - lastUpdate) < 50)) return;
		lastUpdate = now;
		
		// update the velocity and position of live particles:
		for (int n = 0; n < particles.length; n++) {
	
			// skip over empty particles:
			if (particles[n].type == 0) continue;
			
			// expire particles that outlived their lifetime (-1 never expires):
			if ((particles[n].lifetime != -1) &&
				(particles[n].startTime + particles[n].lifetime < now)) {
				
				// mark for deletion:
				particles[n].type = 0;
				
				continue;
			}
			
			particles[n].frame++;
			if (particles[n].frame >=
					particles[n].firstFrame + particles[n].frameCount) {
				
				// kill non-repeating particles which have completed a sequence:
				if (particles[n].lifetime == -1) {
					particles[n].type = 0;
					continue;
				}

				particles[n].frame = particles[n].firstFrame;
			}
			
			// examine next condition:
			switch (particles[n].type) {
			
			case 5: // hop along a timed path
				
				// find time elapsed:
				long elapsed = (now - particles[n].startTime);
				// trigger is the percentage of lifetime used, so lifetime must be positive here.
				// The particle rises by dy over 0-33, falls back over 33-66, then rests on baseY.
				// For example, 500 of 1000 gives trigger 50, frame 2 and y = baseY - dy +
				// dy*17/33.
				int trigger = (int)((100L * elapsed) / particles[n].lifetime);
				
				// find new animation frame:
				particles[n].frame = (byte)(trigger / 25);
				if (particles[n].frame > 2) particles[n].frame = 2;
				
				// find new y coordinate:
				if (trigger < 33) {
					particles[n].y =
					particles[n].baseY -
					((particles[n].dy * trigger) / 33);
				} else if (trigger < 66) {
					trigger = trigger - 33;
					particles[n].y =
					particles[n].baseY -
					particles[n].dy +
					((particles[n].dy * trigger) / 33);
				} else {
					particles[n].y = particles[n].baseY;
				}
				
				// find new x position:
				particles[n].x = particles[n].baseX +
				((particles[n].dx * trigger) / 100);
				
				break;
			
			case 6: // rising particle
			
				// update velocity for next frame:
				particles[n].x += particles[n].dx;
				particles[n].y += particles[n].dy;
				// dy shrinks by 2 each update, so the particle accelerates towards smaller y.
				particles[n].dy -= 2;
				
				break;
			
			case 3: // gravity particle
		
				// update velocity for next frame:
				particles[n].x += particles[n].dx;
				particles[n].y += particles[n].dy;
				particles[n].dy++;
				
				break;
				
			case 1: // linear
				
				// update velocity for next frame:
				particles[n].x += particles[n].dx;
				particles[n].y += particles[n].dy;
				
				break;
			
			case 2:
			case 4:
				
				// find time elapsed:
				long elapsed2 = (now - particles[n].startTime);
				// Over the lifetime, x speed fades from dx towards 0 while y speed grows from 0
				// towards dy. For example, dx 8 at trigger 75 gives 2. Both speeds are kept at a
				// magnitude of at least 1.
				int trigger2 =
				(int)((100 * elapsed2) /
					particles[n].lifetime);
				
				/**
				 *	distribute scale across percentage of time elapsed:
				 */
				
				// get xVel
				int xVel =
					((particles[n].dx *
					(100 - trigger2)) / 100);
				if (Math.abs(xVel) == 0) {
					
					// don't allow slow particles to drop to zero velocity:
					if (particles[n].dx > 0) {
						xVel = 1;
					} else xVel = -1;
				}
				// get yVel
				int yVel =
					((particles[n].dy *
					trigger2) / 100);
				if (Math.abs(yVel) == 0) {
					
					// don't allow slow particles to drop to zero velocity:
					if (particles[n].dy > 0) {
						yVel = 1;
					} else yVel = -1;
				}
				
				// apply coordinates:
				particles[n].x += xVel;
				particles[n].y += yVel;
				
				break;
			} // switch
			
		} // for
		
	} // update	
	
	// draw the system:
	public final void paint(Graphics g, int xOffset, int yOffset) {
		
		// draw particles:
		int oldColor = g.getColor();
		for (int n = 0; n < particles.length; n++) {
			
			// skip over empty particles:
			if (particles[n].type == 0) continue;
			
			// draw the particle's sprite:
			if (particles[n].image != null) {
				if (particles[n].dx < 0) {
					particles[n].image.drawFrameFlipped(g,
						particles[n].x + xOffset, particles[n].y + yOffset,
						particles[n].frame, Graphics.HCENTER|Graphics.VCENTER);
				} else {
					particles[n].image.drawFrame(g,
						particles[n].x + xOffset, particles[n].y + yOffset,
						particles[n].frame, Graphics.HCENTER|Graphics.VCENTER);
				}
				} else {
					g.setColor((int)(particles[n].color));
					g.drawLine(particles[n].x + xOffset,
						particles[n].y + yOffset,
						particles[n].x + xOffset,
						particles[n].y + yOffset);
				}
			
		} // for
		
		g.setColor(oldColor);
		
	} // draw
	
	// spawn a single "explosion" particle:
	public final void spawnBurst(int x, int y) {
		
		int freeIndex = -1;
		for(int n = 0; n < particles.length; n++) {
			if (particles[n].type == 0) {
				freeIndex = n;
				break;
			}
		}
		
		// limit the number of concurrent particles:
		if (freeIndex == -1) return;
		
		particles[freeIndex].type = 1;
		particles[freeIndex].frame = 0;
		particles[freeIndex].firstFrame = 0;
		particles[freeIndex].frameCount = 4;
		
		particles[freeIndex].x = x;
		particles[freeIndex].y = y;
		
		particles[freeIndex].dx = 0;
		// Speeds are scaled by tile height / 16, so a 32-pixel tile doubles them.
		particles[freeIndex].dy =
			(GameHelper.randomRange(-2, -3) * speedScale) / 16;
					
		particles[freeIndex].image =
			GameHelper.loadFrameImage(86);
		particles[freeIndex].color = 0;
		particles[freeIndex].lifetime = 1000;
		particles[freeIndex].startTime = GameHelper.getElapsed(1);
		
	} // spawnBurst
	
	// spawn a shower of falling particles:
	public final void spawnShower(int x, int y) {
		int freeIndex = -1;
		for (int n = 0; n < particles.length; n++) {
			if (particles[n].type == 0) {
				freeIndex = n;
				break;
			}
		}
				
		// limit the number of concurrent particles:
		if (freeIndex == -1) return;
		
		// Fills up to 18 slots, searching forward from the current one after each; stops when no
		// later free slot is found.
		for (int n = 0; n < 18; n++) {
			particles[freeIndex].type = 3;
			particles[freeIndex].frame = 0;
			particles[freeIndex].firstFrame = 0;
			particles[freeIndex].frameCount = 1;
			
			particles[freeIndex].x = x;
			particles[freeIndex].y = y;
			
			particles[freeIndex].dx =
			(GameHelper.randomRange(-3, 3) * speedScale) / 16;
			particles[freeIndex].dy =
			(GameHelper.randomRange(-3, -10) * speedScale) / 16;
			
			particles[freeIndex].image =
			GameHelper.loadFrameImage(GameHelper.randomRange(
				23, 23));
			particles[freeIndex].color = 0;
			
			particles[freeIndex].lifetime = 3500;
			particles[freeIndex].startTime = GameHelper.getElapsed(1);
	 		
			// find the next free slot after the current one:
			for (int i = freeIndex + 1; i < particles.length; i++) {
				freeIndex = -1;
				if (particles[i].type == 0) {
					freeIndex = i;
					break;
				}
			}
				
			// limit the number of concurrent particles:
			if (freeIndex == -1) return;
		}
			
	} // spawnShower

	// spawn a single fresh "trail" particle at the passed in coordinates:
	public final void spawnTrail(int x, int y) {
		int freeIndex = -1;
		for (int n = 0; n < particles.length; n++) {
			if (particles[n].type == 0) {
				freeIndex = n;
				break;
			}
		}
				
		// limit the number of concurrent particles:
		if (freeIndex == -1) return;

		for (int n = 0; n < 1; n++) {
			particles[freeIndex].type = 1;
			particles[freeIndex].frame = 0;
			particles[freeIndex].firstFrame = 0;
			particles[freeIndex].frameCount = 7;
			
			particles[freeIndex].x = x;
			particles[freeIndex].y = y;
			
			particles[freeIndex].dx =
			(GameHelper.randomRange(-4, 4) * speedScale) / 16;
			particles[freeIndex].dy =
			(GameHelper.randomRange(-4, 4) * speedScale) / 16;
			
			particles[freeIndex].image =
			GameHelper.loadFrameImage(93);
			particles[freeIndex].color = 0;
			
			// With lifetime -1, the particle ends after one 7-frame cycle, i.e. 7 updates.
			particles[freeIndex].lifetime = -1;
			particles[freeIndex].startTime = GameHelper.getElapsed(1);
	 		
			// find the next free slot after the current one:
			for (int i = freeIndex + 1; i < particles.length; i++) {
				freeIndex = -1;
				if (particles[i].type == 0) {
					freeIndex = i;
					break;
				}
			}
				
			// limit the number of concurrent particles:
			if (freeIndex == -1) return;
		}
			
	} // spawnTrail
	
	public final void spawnDrifter(int x, int y, boolean drift) {
		
		int freeIndex = -1;
		for (int n = 0; n < particles.length; n++) {
			if (particles[n].type == 0) {
				freeIndex = n;
				break;
			}
		}
		
		// limit the number of concurrent particles:
		if (freeIndex == -1) return;
		
		particles[freeIndex].type = 1;
		particles[freeIndex].frame = 0;
		particles[freeIndex].firstFrame = 0;
		particles[freeIndex].frameCount = 7;
		
		particles[freeIndex].x = x;
		particles[freeIndex].y = y;
		
		particles[freeIndex].dx = (drift) ? 
			(GameHelper.randomRange(-4, 4) * speedScale) / 16 : 0;
		particles[freeIndex].dy = (drift) ? 
			(GameHelper.randomRange(-4, 4) * speedScale) / 16 : 0;
				
		particles[freeIndex].image =
			GameHelper.loadFrameImage(93);
		particles[freeIndex].color = 0;
		particles[freeIndex].lifetime = -1;
		particles[freeIndex].startTime = GameHelper.getElapsed();

	} // spawnDrifter
	
} // ParticleSystem
