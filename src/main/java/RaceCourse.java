/*
 * Simulates a single ball in fixed-point integer units, with ground level at z 36, a per-frame
 * gravity of 21 and rebounds off posts, crossbars, back walls and boundary barriers. kick and
 * handleCarContact set the velocity, and for the active unit kick also opens a short window in
 * which updateSteering turns player input into spin. updatePhysics then advances the ball one
 * frame, and samplePath and bisectPath predict where it will be later. All state is static and
 * shared, so initBall must run before any other call, and unloadBall drops the loaded data and the
 * sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RaceCourse
{
	/**
	 * Eight-pixel-wide columns of the shadow strip, one per height band, derived as 32 /
	 * shadowFrames.
	 */
	private static int shadowFrames = 4, shadowWidth = 32 / shadowFrames;
	/**
	 * Current ball position and the cell it occupies; z rests at 36 when on the ground.
	 */
	public static int posX, posY, posZ, cell;
    /**
     * Output of samplePath and the next-frame target inside updatePhysics; updatePhysics copies it
     * back into posX, posY and posZ at the end of each frame.
     */
    public static int predictedX, predictedY, predictedZ;
    /**
     * Predicted trajectory cache: slot 0 holds the paint count it was built for, then records of
     * ten ints per flight arc, then a terminal record that starts with -1.
     */
    private static int pathNodes[];
	public static int velX, velY, velZ;
	/**
	 * Car currently holding the ball; while set, updatePhysics leaves the position unchanged.
	 */
	public static Car holder;
	/**
	 * Bit flags from classifyPosition or resolveBounds: 0x1 and 0x2 for the two far ends in y, 0x4
	 * and 0x8 for the low box on the negative or positive x side, and 0x50, 0x60, 0x90 and 0xa0
	 * for beyond the x limit by y sign and side.
	 */
	public static int contactState;
    /**
     * Spin state for the active unit: kick sets cooldown and the limits, updateSteering fills
     * steerAngle and slideAngle, updatePhysics applies them while the ball is airborne.
     */
    private static int steerAngle, slideAngle, cooldown, mode, minSteer, maxSteer, maxSlide;
	/**
	 * Set by any wall rebound during one resolveBounds pass, so the pass repeats.
	 */
	private static boolean hitWall;
	private static byte[] spriteData;
	private static short[] frameTable;
	public static Image[] ballImages;
	public static byte[] frameData;
	private static Image shadowImage;
	public static AnimatedSprite sprite;
	
	/**
	 * Calls between GameCanvas.openResource and releaseData read from the opened resource, so
	 * every load has to stay inside that pair. spriteData and frameTable are read only when null,
	 * so they survive a second initBall but not an unloadBall.
	 */
	public static final void initBall()
	{
		posX = 0;
		posY = 0;
		posZ = 36;
		contactState = 0;
		velX = 0;
		velY = 0;
		velZ = 0;
		holder = null;
		// Room for five ten-int flight records plus the six-int terminal record after the cache
		// key.
		pathNodes = new int[10 * 6];
		cell = GameState.cellAt(posX, posY);
		GameState.applyZoneValue(cell, (short) 32);
		GameCanvas.openResource("/u");
		ballImages = GameState.loadImages(0, 916);
		frameData = GameState.loadBytes(931, 18);

		if (spriteData == null)
		{
			spriteData = GameState.loadBytes(949, 20);
			frameTable = GameState.loadShorts(969, 4);
		}

		shadowImage = GameCanvas.loadSprite(973, 120);
		GameCanvas.releaseData();
		sprite = new AnimatedSprite(1, spriteData, frameTable);
		sprite.setImages(0, ballImages);
		sprite.regionData[0] = frameData;
		// The sprite starts with a frame delay of 0 and sequence 0; drawBall changes the delay
		// later according to speed.
		sprite.setFrameDelay(0, true);
		sprite.startSequence(0, 1);
	}
	
	public static final void unloadBall()
	{
		holder = null;
		pathNodes = null;
		spriteData = null;
		frameTable = null;
		shadowImage = null;
		sprite = null;
		ballImages = null;
		frameData = null;
	}
	
	/**
	 * Places the ball at rest with no holder and recomputes its zone flags. snapCamera also clears
	 * the last toucher and kicker and turns autoFocus off.
	 */
	public static final void setPosition(int x, int y, int z, boolean snapCamera)
	{
		holder = null;
		posX = x;
		posY = y;
		posZ = z;
		velX = 0;
		velY = 0;
		velZ = 0;
		contactState = classifyPosition(posX, posY, posZ, false);

		if (snapCamera)
		{
			GameState.lastToucher = null;
			GameState.lastKicker = null;
			GameState.autoFocus = false;
		}
	}

	/**
	 * Sets the ball's velocity from the car's pending kick, then caps the speed, adds random
	 * sideways error and records stats. A kick is ignored when a different car whose flag bit 0x1
	 * is set holds the ball.
	 */
	public static final void kick(Car car, boolean playSound)
	{
		int speed, maxSpeed, slide, x, y;
		
		if (holder != null && holder != car && (holder.flags & 0x1) != 0)
			return;
		
		velX = car.pendingVx;
		velY = car.pendingVy;
		velZ = car.pendingVz;
		steerAngle = 0;
		slideAngle = 0;

		// Only the active unit's kicks below height 321 open the spin window; mode records the
		// quadrant of the kick direction so updateSteering can map stick input onto it.
		if (car == GameState.activeUnit && posZ <= 321)
		{
			if (velX >= 0)
			{
				if (velY >= 0)
					mode = 1;
				else
					mode = 8;
			}
			else
			{
				if (velY >= 0)
					mode = 2;
				else
					mode = 4;
			}

			// The slide limit is stat 1 minus 4, clamped to 0..8. The two steer limits are
			// asymmetric, with the larger side picked by sprite.flags XOR mirroring.
			slide = FixedMath.min(8, FixedMath.max(0, car.skills[1] - 4));

			if ((car.sprite.flags == 0) ^ GameState.mirrored)
			{
				// Example: skills[1] of 10 gives slide 6, so minSteer is -6>>3 = -1 and maxSteer
				// is 24>>3 = 3, while maxSlide becomes 42>>3 = 5.
				minSteer = -slide >> 3;
				maxSteer = slide << 2 >> 3;
			}
			else
			{
				minSteer = -(slide << 2) >> 3;
				maxSteer = slide >> 3;
			}

			maxSlide = slide * 7 >> 3;
			// cooldown of 7 gives updateSteering seven frames of input; 0 makes it reach -6 and
			// zero the spin without reading input.
			cooldown = 7;
		}
		else
			cooldown = 0;

		if ((speed = FixedMath.length3(velX, velY, velZ)) != 0)
		{
			holder = null;
			// Speed cap grows with skills[3]: a value of 15 gives 837*64>>6 = 837. The velocity is
			// scaled by the 8.8 ratio maxSpeed/speed so its direction stays the same.
			maxSpeed = 837 * (49 + car.skills[3]) >> 6;

			if (speed > maxSpeed)
			{
				x = (maxSpeed << 8) / speed;
				velX = velX * x >> 8;
				velY = velY * x >> 8;
				velZ = velZ * x >> 8;
			}

			// random sideways deviation, wider for lower stats
			y = 16 - car.skills[1];
			// Subtracting y centres the draw around zero, so a higher skills[1] narrows the
			// spread.
			x = FixedMath.random(y * 2 + 1) - y;

			if (speed > 581)
				x *= 3;
			else
			{
				// Faster or higher kicks get double error, and kicks above 581 triple.
				if (speed > 418 || posZ > 1136 / 8)
					x <<= 1;
			}

			// Adds the deviation perpendicular to the car's kick vector, rotating the direction
			// by about x/128.
			velX += car.pendingVy * x >> 7;
			velY -= car.pendingVx * x >> 7;
		}

		GameState.onBallTouch(car);
		GameState.lastKicker = car;

		// Advances the step phase from 0 to 1 at most once, when this car's action and subtype
		// match the level and the screen mode is 16.
		if (16 == GameCanvas.screenMode && 38 == car.action && GameCanvas.playerIndex == car.side &&
			(8 == GameState.levelIndex && car.actionSubtype == 22 || 10 == GameState.levelIndex && 23 <= car.actionSubtype && car.actionSubtype <= 25) &&
			0 == GameState.stepPhase)
		{
			GameState.stepPhase = 1;
			MusicMidlet.playClip(0, false);
		}

		GameState.autoFocus = false;
		GameState.markOffsidePositions(car);
		// Resets the cache key so samplePath rebuilds the trajectory for the new velocity.
		pathNodes[0] = 0;
		
		if (playSound && speed >= 581)
			MusicMidlet.playClip(7, false);

		if (GameState.actionState == 14 || GameState.actionState == 15)
			return;
		
		// Stat counting below needs a kick of speed 418 or more from beyond x 4480 toward the far
		// end for side 0, or beyond -4480 for side 1.
		if (speed < 418)
			return;
		
		if (car.side == 0)
		{
			if (car.posX < 35 * 128)
				return;
			
			x = 105 * 128;
		}
		else
		{
			if (car.posX > -35 * 128)
				return;
			
			x = -105 * 128;
		}

		// Counts kicks whose direction line meets the segment at x = ±13440 between y -5161 and
		// 5161; matchStats[6 + side] also counts those whose bisected path reaches a 0x4 or 0x8
		// zone.
		if (FixedMath.intersects(x, -5161, x, 5161, posX, posY, velX, velY))
		{
			++GameState.matchStats[3 + car.side];

			if ((bisectPath(22) & 0xc) != 0)
				++GameState.matchStats[6 + car.side];
		}
	}
	
	/**
	 * Only a car with flag bit 0x1 and no 0x30 input bits reacts: below speed 535 it takes the
	 * ball and stops it, faster balls are deflected with reduced speed.
	 */
	public static final void handleCarContact(Car other)
	{
		if ((other.flags & 0x1) != 0 && (GameState.inputFlags & 0x30) == 0)
		{
			int speed;

			if ((speed = FixedMath.length3(velX, velY, velZ)) < 535)
			{
				holder = other;
				velX = 0;
				velY = 0;
				velZ = 0;
			}
			else
			{
				int a1 = 16, keptSpeed = 192;

				if (speed < 581)
				{
					// Near the catch speed the deflection shrinks: speed 535 gives 46*22795>>16 =
					// 15, so a1 becomes 1, and keptSpeed becomes 192 - 63 = 129 of 256.
					a1 = 16 - ((581 - speed) * 22795 >> 16);
					keptSpeed = 192 - ((581 - speed) * 356 >> 8);
				}

				// The deflection is added to the angle that the velocity makes with the vertical
				// axis, which is read from the 8.8 ratio velZ/speed.
				a1 += FixedMath.acos((velZ << 8) / speed);
				keptSpeed = speed * keptSpeed >> 8;
				velZ = keptSpeed * FixedMath.cos(a1) >> 8;
				// Recomputes the horizontal component so the total speed equals the reduced speed
				// keptSpeed, keeping the horizontal direction.
				a1 = keptSpeed * keptSpeed - velZ * velZ;
				a1 = (FixedMath.sqrt(a1) << 8) / speed;
				velX = a1 * velX >> 8;
				velY = a1 * velY >> 8;
			}
			
			GameState.onBallTouch(other);
			GameState.autoFocus = false;
			GameState.markOffsidePositions(other);
		}
	}

	/**
	 * Maps a point to the contactState bit flags. Ends past ±8704 in y take priority. Otherwise
	 * the point counts only when |x| is at least 13466, with the negative side flagged by result
	 * 1. isExt widens the low box so predicted positions near its edge still count.
	 */
	private static final int classifyPosition(int x, int y, int z, boolean isExt)
	{
		int result, limitZ, limitY;
		
		if (y > 6400 + 1152 * 2)
			return 0x1;
		
		if (y < -(6400 + 1152 * 2))
			return 0x2;

		if (x >= 13466)
			result = 0x0;
		else
		{
			if (x > -13466)
				return 0x0;

			result = 0x1;
			x = -x;
		}

		if (isExt)
		{
			limitZ = 881;
			limitY = 1349;
		}
		else
		{
			limitZ = 625;
			limitY = 1093;
		}

		// Inside the low box near the x limit, below limitZ and within ±limitY, before the
		// open-area codes.
		if (z < limitZ && x < 14040 && y > -limitY && y < limitY)
		{
			if (result != 0)
				return 0x4;
			
			return 0x8;
		}
		
		if (y > 0)
		{
			if (result != 0)
				return 0x50;
			
			return 0x60;
		}
		
		if (result != 0)
			return 0x90;
		
		return 0xa0;
	}

	/**
	 * Returns the zone flags and sets predicted* for the ball pathDistance - 1 frames ahead. A
	 * distance below 1, or a held ball, returns the current position.
	 */
	public static final int samplePath(int pathDistance)
	{
		int x, y, z, velX, velY, velZ, decel, constant, angX, angY, angZ, rate, rateSq, len, node;
		
		if (pathDistance < 1)
		{
			predictedX = posX;
			predictedY = posY;
			predictedZ = posZ;
			return contactState;
		}
		
		if (holder != null)
		{
			predictedX = posX;
			predictedY = posY;
			predictedZ = posZ;
			return contactState;
		}
		
		// the trajectory is rebuilt once per frame: records of 10 values per bounce, closed by a -1 record
		if (pathNodes[0] != GameCanvas.paintCount)
		{
			pathNodes[0] = GameCanvas.paintCount;
			node = 1;
			velX = RaceCourse.velX;
			velY = RaceCourse.velY;
			velZ = RaceCourse.velZ;

			x = posX + velX;
			y = posY + velY;
			z = posZ + velZ;

			// A ball already at or below the ground this frame is clamped to 36 and its vertical
			// speed cut to 135/256.
			if (z <= 36)
			{
				z = 36;
				velZ = velZ * 135 >> 8;
			}

			// Flight records are built only if the ball is airborne or will bounce by at least the
			// gravity step; otherwise only the rolling record is written.
			if (z > 36 || velZ >= 0 + 21)
			{
				if ((decel = FixedMath.length3(velX, velY, velZ)) != 0)
				{
					// Each arc has a constant deceleration: drag of 14 along the start velocity,
					// plus gravity of 21 on z.
					angX = velX * 14 / decel;
					angY = velY * 14 / decel;
					angZ = velZ * 14 / decel + 21;
				}
				else
				{
					angX = 0;
					angY = 0;
					angZ = 21;
				}
				
				// rate is the arc's duration in 1/256 frames, found by solving z + velZ*t -
				// angZ*t*t/2 = 36; decel temporarily holds the impact speed sqrt(velZ^2 +
				// 2*angZ*(z - 36)).
				decel = FixedMath.sqrt(velZ * velZ + (angZ * (z - 36) << 1));
				rate = (velZ + decel << 8) / angZ;
				// Stop writing arcs while fewer than 16 slots remain, so the six-int terminal
				// record always fits.
				constant = pathNodes.length - 4 * 4;

				while (node < constant)
				{
					pathNodes[node++] = rate;
					pathNodes[node++] = x;
					pathNodes[node++] = y;
					pathNodes[node++] = z;
					pathNodes[node++] = velX;
					pathNodes[node++] = velY;
					pathNodes[node++] = velZ;
					pathNodes[node++] = angX;
					pathNodes[node++] = angY;
					pathNodes[node++] = angZ;

					rateSq = rate * rate >> 8;
					// Moves to the arc's end as v*t - a*t*t/2 in 8.8 fixed point; the >>9 supplies
					// the half.
					x += (velX * rate >> 8) - (angX * rateSq >> 9);
					y += (velY * rate >> 8) - (angY * rateSq >> 9);
					velX -= angX * rate >> 8;
					velY -= angY * rate >> 8;

					// The first arc ends with an impact from height, so the next arc starts from
					// the ground with 135/256 of the impact speed and lasts 2v/angZ; later arcs
					// simply shrink by the same factor.
					if (z > 36)
					{
						z = 36;
						rate = (decel * 135 >> 8 << 9) / angZ;
						velZ = decel * 135 >> 8;
					}
					else
					{
						rate = rate * 135 >> 8;
						velZ = velZ * 135 >> 8;
					}
					
					// Stops once the rebound could not beat one frame of gravity; the ball then
					// rolls.
					if (velZ < 0 + 21)
						break;

					len = FixedMath.length3(velX, velY, velZ);
					angX = velX * 14 / len;
					angY = velY * 14 / len;
					angZ = velZ * 14 / len + 21;
				}
			}
			
			pathNodes[node++] = -1;
			pathNodes[node++] = x;
			pathNodes[node++] = y;
			pathNodes[node++] = velX;
			pathNodes[node++] = velY;
			// The last slot stores the horizontal rolling speed, which the lookup uses to find
			// when rolling ends.
			pathNodes[node] = FixedMath.distance(velX, velY);
		}
		
		// Time to sample, in 1/256 frames; for example pathDistance 3 gives 512, which is matched
		// against each arc's duration in turn.
		decel = pathDistance - 1 << 8;
		node = 1;
		
		while ((constant = pathNodes[node]) != -1)
		{
			if (decel <= constant)
			{
				predictedX = pathNodes[++node];
				predictedY = pathNodes[++node];
				predictedZ = pathNodes[++node];
				velX = pathNodes[++node];
				velY = pathNodes[++node];
				velZ = pathNodes[++node];
				angX = pathNodes[++node];
				angY = pathNodes[++node];
				angZ = pathNodes[++node];

				// Evaluates the matching arc at the remaining time with the same v*t - a*t*t/2
				// formula used to build it.
				constant = decel * decel >> 8;
				predictedX += (velX * decel >> 8) - (angX * constant >> 9);
				predictedY += (velY * decel >> 8) - (angY * constant >> 9);
				predictedZ += (velZ * decel >> 8) - (angZ * constant >> 9);
				return classifyPosition(predictedX, predictedY, predictedZ, true);
			}

			decel -= constant;
			node += 10;
		}

		// past the last bounce the ball rolls on the ground and slows down
		predictedX = pathNodes[++node];
		predictedY = pathNodes[++node];
		velX = pathNodes[++node];
		velY = pathNodes[++node];
		
		if ((angX = pathNodes[++node]) != 0)
		{
			// Speed lost after the remaining time, at the ground friction of 23 per frame that
			// updatePhysics applies.
			node = decel * 23 >> 8;
			
			if (node < angX)
			{
				velZ = velX * decel >> 8;
				rate = velY * decel >> 8;
				x = node >> 1;
				// While still rolling, the ball moves v*t*(1 - 23t/(2*speed)), which is constant
				// deceleration along its direction.
				predictedX += velZ - velZ * x / angX;
				predictedY += rate - rate * x / angX;
			}
			else
			{
				// Once stopped, the total distance is speed^2/(2*23), spread over x and y in
				// proportion to the velocity.
				predictedX += velX * angX / 46;
				predictedY += velY * angX / 46;
			}
		}
		
		predictedZ = 36;
		return classifyPosition(predictedX, predictedY, predictedZ, true);
	}

	/**
	 * The argument is ignored and a 22-frame horizon is searched. If the sample at 22 has none of
	 * the bits 0xc3, that result is returned. Otherwise a binary search over 0..22 looks for a
	 * sample carrying 0x4 or 0x8. A nonzero sample without those bits shrinks the upper bound, and
	 * zero raises the lower bound. When the interval collapses, the 22-frame result is returned.
	 */
	public static final int bisectPath(int pathDistance)
	{
		int a, b, x, y;

		if (((a = samplePath(22)) & 0xc3) == 0)
			return a;
		
		y = 0;
		x = 22;
		
		while (((b = samplePath((y + x) >> 1)) & 0xc) == 0)
		{
			if (y == (y + x) >> 1)
				return a;
			
			if (b != 0)
				x = (x + y) >> 1;
			else
				y = (x + y) >> 1;
		}
		
		return b;
	}
	
	/**
	 * Advances the ball one frame: rebounds at the ends and sides, car collisions, then gravity,
	 * drag and spin in the air or bounce and friction on the ground. The new position is committed
	 * at the end.
	 */
	public static final void updatePhysics()
	{
        int decel, x, len;
		
		if (holder != null)
		{
			// A held ball follows its holder only as long as that car is not finished; after that
			// the ball is released and moves again.
			if (!holder.finished)
			{
				GameState.lastToucher = holder;
				GameState.autoFocus = false;
				contactState = classifyPosition(posX, posY, posZ, false);
				return;
			}
			
			holder = null;
		}

		predictedX = posX + velX;
		predictedY = posY + velY;
		predictedZ = posZ + velZ;
        contactState = 0;
        
		if (predictedY > 6400 + 1152 * 2 || posY > 6400 + 1152 * 2)
		{
			// A ball crossing y 9640 below height 286 inside any of the listed x spans is
			// reflected about that line, 19280 = 2*9640. Its velY is reversed and, through the
			// 7-bit shift, halved.
			if (FixedMath.segmentsCross(9640, -256, 9640, 286, posY, posZ, predictedY, predictedZ) && (FixedMath.segmentsCross(13800, 9640, 8330, 9640, posX, posY, predictedX, predictedY) ||
				FixedMath.segmentsCross(-13800, 9640, -8330, 9640, posX, posY, predictedX, predictedY) ||
				GameCanvas.cupType == 4 && (FixedMath.segmentsCross(3800, 9640, 1580, 9640, posX, posY, predictedX, predictedY) ||
				FixedMath.segmentsCross(-3800, 9640, -1580, 9640, posX, posY, predictedX, predictedY)) ||
				GameCanvas.screenMode != 2048 && (FixedMath.segmentsCross(3800, 9640, 2040, 9640, posX, posY, predictedX, predictedY) ||
				FixedMath.segmentsCross(-3800, 9640, -2040, 9640, posX, posY, predictedX, predictedY))))
			{
				predictedY = 19280 - predictedY;
				velY = -(velY << 8 - 1) >> 8;
			}

			if (predictedY > 11630)
			{
				// Deep beyond the end, the ball either meets the slanted barrier within |x| 2114
				// or stops dead. A velZ of 21 is cancelled by gravity in the air step and rounds
				// to 0 in the ground step, so every component ends at zero.
				if (predictedY <= 14037 && FixedMath.abs(predictedX) <= 2114)
				{
					if (predictedX > 0)
						bounceOffBarrier();
					else
					{
						// mirror to reuse the positive-side barrier check
						posX = -posX;
						predictedX = -predictedX;
						velX = -velX;
						bounceOffBarrier();
						posX = -posX;
						predictedX = -predictedX;
						velX = -velX;
					}
				}
				else
				{
					velX = 0;
					velY = 0;
					velZ = 21;
				}
			}
            
			contactState |= 0x1;
		}
		else
		{
			if (predictedY < -(6400 + 1152 * 2) || posY < -(6400 + 1152 * 2))
			{
				// Same crossing test at y -9900 for the opposite end, reflecting about that line,
				// -19800 = 2*-9900.
				if (FixedMath.segmentsCross(-9900, -256, -9900, 286, posY, posZ, predictedY, predictedZ) && (GameCanvas.screenMode != 2048 &&
					FixedMath.segmentsCross(-13320, -9900, 13630, -9900, posX, posY, predictedX, predictedY) ||
					GameCanvas.cupType == 4 && FixedMath.segmentsCross(-11600, -9900, 11580, -9900, posX, posY, predictedX, predictedY) ||
					GameCanvas.cupType == 5 && FixedMath.segmentsCross(-12430, -9900, 12750, -9900, posX, posY, predictedX, predictedY)))
				{
					predictedY = -19800 - predictedY;
					velY = -(velY << 8 - 1) >> 8;
				}

				contactState |= 0x2;
			}
		}

		if (predictedX > 13404 || posX > 13404)
			contactState |= resolveBounds(false);
		else
		{
			// The negative x side reuses the positive-side geometry by flipping x before and
			// after; the true argument makes the result use the negative-side flags.
			if (predictedX < -13404 || posX < -13404)
			{
				posX = -posX;
				predictedX = -predictedX;
				velX = -velX;
				contactState |= resolveBounds(true);
				posX = -posX;
				predictedX = -predictedX;
				velX = -velX;
			}
		}

		// Car contact is tested only while the ball is at or below height 481 at either end of the
		// step.
		if (posZ <= 481 || predictedZ <= 481)
		{
			Car other;
            int index, offsetX, offsetY, relVelX, relVelY, t, hitZ, bounce, dist, scale;
            long dot, distSq, speedSq, disc, root;

			for (index = GameState.allUnits.length; index-- > 0; )
			{
				// Skips a car that both kicked and last touched the ball, so a fresh kick does not
				// hit its own kicker.
				if (GameState.lastKicker == (other = GameState.allUnits[index]) && GameState.lastToucher == other || other.finished)
					continue;
				
				// Relative motion is measured from the car's previous position, pos minus vel, so
				// both movements within the frame are covered.
				offsetX = posX - (other.posX - other.velX);
				offsetY = posY - (other.posY - other.velY);
				relVelX = velX - other.velX;
				relVelY = velY - other.velY;
				
				// A nonnegative dot product would mean the ball is not closing on the car, so only
				// approaching pairs continue.
				if ((dot = offsetX * relVelX + offsetY * relVelY >> 8) > 0L)
					continue;
				
				// Contact radius is 160, 25600 = 160^2; a value at or below zero means they
				// already overlap, so the hit happens at time 0.
				if ((distSq = offsetX * offsetX + offsetY * offsetY - 25600 >> 8) <= 0L)
				{
					t = 0;
					hitZ = predictedZ;
				}
				else
				{
					// Solves |offset + relVel*t| = 160 for the earlier root in 8.8. A missing
					// root, zero relative speed or a time beyond one frame means no hit this step.
					if ((speedSq = relVelX * relVelX + relVelY * relVelY >> 8) == 0L || (disc = dot * dot - speedSq * distSq) < 0L ||
						(root = -dot - FixedMath.sqrt(disc)) > speedSq)
						continue;

					t = (int) ((root << 8) / speedSq);
					hitZ = posZ + (t * velZ >> 8);
				}
				
				if (hitZ <= 481)
				{
					GameState.checkOffside(other);
					
					// A hit at height 142 or less, or on a car with ballReach bit 0x8, triggers
					// only checkOffside and no rebound.
					if (hitZ > 142 && (other.ballReach & 0x8) == 0)
					{
						// A nonnegative projection on the heading means the ball hits the car's
						// front. That rebounds at 20/256 unless the hit is above 428 or the car
						// has flag bit 0x1 in the listed zone against a foreign or absent kicker,
						// in which case the car is ignored. The back rebounds at 80/256.
						if (offsetX * FixedMath.sin(other.heading) + offsetY * FixedMath.cos(other.heading) >= 0)
						{
							if (hitZ > 428 || (other.flags & 0x1) != 0 &&
								(GameState.lastKicker == null || GameState.lastKicker.side != other.side) &&
								other.posY < 3753 && other.posY > -3753 &&
								(other.posX > 10624 || other.posX < -10624))
								continue;
							
							bounce = 20;
							
							if (FixedMath.distance(relVelX, relVelY) >= 186)
								other.startMove(38, 21, other.action);
						}
						else
							bounce = 80;
						
						if (distSq <= 0L)
						{
							if ((dist = FixedMath.distance(offsetX, offsetY)) != 0)
							{
								// Pushes an overlapping ball out to exactly 160 units from the
								// car, 40960 = 160*256; with zero distance it is placed along the
								// heading instead.
								scale = 40960 / dist;
								predictedX = other.posX + (offsetX * scale >> 8);
								predictedY = other.posY + (offsetY * scale >> 8);
							}
							else
							{
								predictedX = other.posX + (160 * FixedMath.sin(other.heading) >> 8);
								predictedY = other.posY + (160 * FixedMath.cos(other.heading) >> 8);
							}
						}
						else
						{
							predictedX = posX + (t * velX >> 8);
							predictedY = posY + (t * velY >> 8);
							predictedZ = hitZ;
						}
						
						velX = -(velX * bounce) >> 8;
						velY = -(velY * bounce) >> 8;

						// Only upward vertical speed is damped; a falling ball keeps its velZ.
						if (velZ > 0)
							velZ = velZ * bounce >> 8;
						
						GameState.onBallTouch(other);
						GameState.autoFocus = false;

						// Touches by cars without flag bit 0x1 clear the last kicker.
						if ((other.flags & 0x1) == 0)
							GameState.lastKicker = null;
					}
				}
			}
		}
		
		if (predictedZ > 36)
		{
			// Subtracts gravity, then removes a drag of 14 from the speed. Example: a speed of 300
			// becomes 286 after the rescale below.
			if ((decel = FixedMath.length3(velX, velY, velZ -= 21)) > 14)
			{
				velX -= velX * 14 / decel;
				velY -= velY * 14 / decel;
				velZ -= velZ * 14 / decel;
				decel -= 14;
				x = velX;
				// Spin rotates the horizontal velocity by about steerAngle*speed/32768 and reduces
				// velZ by slideAngle; rescaling afterwards keeps the speed at the dragged value.
				velX -= steerAngle * velY * decel >> 15;
				velY += steerAngle * x * decel >> 15;
				velZ -= slideAngle * velZ * decel >> 15;

				if ((len = FixedMath.length3(velX, velY, velZ)) != 0)
				{
					velX = decel * velX / len;
					velY = decel * velY / len;
					velZ = decel * velZ / len;
				}
			}
			else
			{
				velX = 0;
				velY = 0;
				velZ = 0;
			}
		}
		else
		{
			// -6 ends steering input until kick sets the cooldown again.
			cooldown = -6;
			predictedZ = 36;
			
			// Ground bounce keeps 135/256 of the reversed vertical speed. Example: -100 becomes
			// 52, and anything under 21 is zeroed.
			if ((velZ = -(velZ * 135) >> 8) < 0 + 21)
				velZ = 0;

			// Rolling friction removes 23 per frame along the direction of travel, the same rate
			// samplePath uses for its rolling prediction.
			if ((decel = FixedMath.distance(velX, velY)) > 16 + 7)
			{
				velX -= (velX * (16 + 7)) / decel;
				velY -= (velY * (16 + 7)) / decel;
			}
			else
			{
				velX = 0;
				velY = 0;
			}
		}

		posX = predictedX;
		posY = predictedY;
		posZ = predictedZ;
	}
	
	/**
	 * Runs the spin window opened by kick. Each call decrements cooldown, so a cooldown of 7 reads
	 * input for seven calls. Angles set during the window stay in effect until cooldown reaches
	 * -6, which ground contact forces at once.
	 */
	public static final void updateSteering()
	{
		int steer;

		if (cooldown <= -6)
		{
			steerAngle = 0;
			slideAngle = 0;
			return;
		}
		else
		{
			if (--cooldown < 0)
				return;
			
			if (GameState.lastKicker == null)
			{
				cooldown = 0;
				return;
			}
		}
		
		Car.updateKeyCounters();

		steer = 4112;

		if (!GameState.extended)
			steer = 4240;

		// Holding any masked key adds one step of slide per frame, capped by maxSlide below.
		if ((GameCanvas.keyState[0] & steer) != 0)
			++slideAngle;
		
		// Takes the larger of the two stick axes and flips its sign according to the kick quadrant
		// stored in mode, so the same stick direction gives consistent spin relative to the kick.
		switch (mode)
		{
			case 8:
				if (FixedMath.abs(Car.controlState[4]) > FixedMath.abs(Car.controlState[5]))
					steerAngle = Car.controlState[4];
				else
					steerAngle = Car.controlState[5];
				
				break;
				
			case 1:
				if (FixedMath.abs(Car.controlState[4]) > FixedMath.abs(Car.controlState[5]))
					steerAngle = Car.controlState[4];
				else
					steerAngle = -Car.controlState[5];
				
				break;
				
			case 2:
				if (FixedMath.abs(Car.controlState[4]) > FixedMath.abs(Car.controlState[5]))
					steerAngle = -Car.controlState[4];
				else
					steerAngle = -Car.controlState[5];
				
				break;
				
			default:
				if (FixedMath.abs(Car.controlState[4]) > FixedMath.abs(Car.controlState[5]))
					steerAngle = -Car.controlState[4];
				else
					steerAngle = Car.controlState[5];
				
				break;
		}
		
		if (steerAngle < minSteer)
			steerAngle = minSteer;
		else
		{
			if (steerAngle > maxSteer)
				steerAngle = maxSteer;
		}
		
		if (slideAngle > maxSlide)
			slideAngle = maxSlide;
	}

	/**
	 * Handles the post and horizontal wall at y 1093 for the positive x side; resolveBounds calls
	 * it again with y flipped to cover the y -1093 side.
	 */
	private static final void bounceOffWalls()
	{
		if (FixedMath.segmentsCross(1093, -256, 1093, 625, posY, posZ, predictedY, predictedZ))
		{
			if (FixedMath.passesNear(13440, 1093, posX, posY, predictedX, predictedY, 62))
			{
				hitWall = true;
				
				// The post rebound reflects along the axis where the ball is farther from the
				// post, keeping 100/256 of that velocity component.
				if (FixedMath.abs(posX - 13440) > FixedMath.abs(posY - 1093))
				{
					predictedX = 26880 - predictedX;
					velX = -(velX * 50 * 2) >> 8;
				}
				else
				{
					predictedY = 2186 - predictedY;
					velY = -(velY * 50 * 2) >> 8;
				}

				GameState.lastKicker = null;
				MusicMidlet.playClip(8, false);
			}
			
			if (FixedMath.segmentsCross(13440, 1093, 14040, 1093, posX, posY, predictedX, predictedY))
			{
				hitWall = true;
				// Reflects about y 1093, 2186 = 2*1093. A position still within 36 of the wall is
				// pushed to 36 off it on the side the ball is heading, and only 26/256 of velY is
				// kept.
				predictedY = 2186 - predictedY;
				
				if (velY < 0)
				{
					if (predictedY < 1129)
						predictedY = 1129;
				}
				else
				{
					if (velY > 0)
					{
						if (predictedY > 1057)
							predictedY = 1057;
					}
				}
				
				velY = -(velY * 13 * 2) >> 8;
			}
		}
	}

	/**
	 * Resolves collisions near the positive x limit and returns the new zone flags. Passes repeat
	 * while any rebound happened, at most four in all, since a reflection can push the ball into
	 * another wall. The mirrored flag only selects the negative-side flag codes.
	 */
	private static final int resolveBounds(boolean mirrored)
	{
		int[] coords;
		int iterations;
        iterations = 3;

        do
		{
			hitWall = false;
			
			// Crossbar at height 625: a post-like hit at x 13440 within 62 units, then the
			// horizontal part from 13440 to 14040, with the same reflect-and-clamp scheme as
			// bounceOffWalls.
			if (FixedMath.segmentsCross(-1093, 625, 1093, 625, posY, posZ, predictedY, predictedZ))
			{
				if (FixedMath.passesNear(13440, 625, posX, posZ, predictedX, predictedZ, 62))
				{
					hitWall = true;
					
					if (FixedMath.abs(posX - 13440) > FixedMath.abs(posZ - 625))
					{
						predictedX = 26880 - predictedX;
						velX = -(velX * 50 * 2) >> 8;
					}
					else
					{
						predictedZ = 2 * 625 - predictedZ;
						velZ = -(velZ * 50 * 2) >> 8;
					}
					
					GameState.lastKicker = null;
					MusicMidlet.playClip(8, false);
				}
				
				if (FixedMath.segmentsCross(13440, 625, 14040, 625, posX, posZ, predictedX, predictedZ))
				{
					hitWall = true;
					predictedZ = 2 * 625 - predictedZ;
					
					if (velZ < 0)
					{
						if (predictedZ < 661)
							predictedZ = 661;
					}
					else
					{
						if (velZ > 0)
						{
							if (predictedZ > 589)
								predictedZ = 589;
						}
					}
					
					velZ = -(velZ * 13 * 2) >> 8;
				}
			}
			
			// check both side walls by mirroring across the x axis
			bounceOffWalls();
			posY = -posY;
			predictedY = -predictedY;
			velY = -velY;
			bounceOffWalls();
			posY = -posY;
			predictedY = -predictedY;
			velY = -velY;
			
			// Back wall at x 14040 within the low box: reflect with 28080 = 2*14040, keep 36 off
			// the wall, retain 26/256 of velX.
			if (FixedMath.segmentsCross(14040, -256, 14040, 625, posX, posZ, predictedX, predictedZ) &&
				FixedMath.segmentsCross(14040, -1093, 14040, 1093, posX, posY, predictedX, predictedY))
			{
				hitWall = true;
				predictedX = 28080 - predictedX;
				
				if (velX < 0)
				{
					if (predictedX < 14076)
						predictedX = 14076;
				}
				else
				{
					if (velX > 0)
					{
						if (predictedX > 14004)
							predictedX = 14004;
					}
				}
				
				velX = -(velX * 13 * 2) >> 8;
			}
		}
        while (hitWall && iterations-- > 0);

		// Outer slanted barrier, hit only below height 286 at the crossing point; reflects x about
		// that point and halves velX.
		if (FixedMath.segmentsCross(14950, 7100, 14550, -7750, posX, posY, predictedX, predictedY) &&
			FixedMath.segmentsCross((coords = FixedMath.intersection(14950, 7100, 14550, -7750, posX, posY, predictedX, predictedY))[0], 0, coords[0], 286, posX, posZ, predictedX, predictedZ))
		{
			predictedX = 2 * coords[0] - predictedX;
			velX = -(velX << 8 - 1) >> 8;
		}
		
		// Results mirror classifyPosition with its narrower limits, but use the resolved predicted
		// position.
		if (predictedX < 13466)
			return 0;
		
		if (predictedZ < 625 && predictedX < 14040 && predictedY > -1093 && predictedY < 1093)
		{
			if (mirrored)
				return 0x4;
			
			return 0x8;
		}
		
		if (predictedY > 0)
		{
			if (mirrored)
				return 0x50;
			
			return 0x60;
		}
		
		if (mirrored)
			return 0x90;
		
		return 0xa0;
	}

	private static final void bounceOffBarrier()
	{
		int[] coords;

		// Slanted barrier beyond the far end, hit below height 436; x is reflected about the
		// crossing point and velX reversed at full strength.
		if (FixedMath.segmentsCross(2114, 11630, 1586, 14037, posX, posY, predictedX, predictedY) &&
			FixedMath.segmentsCross((coords = FixedMath.intersection(2114, 11630, 1586, 14037, posX, posY, predictedX, predictedY))[0], 0, coords[0], 436, posX, posZ, predictedX, predictedZ))
		{
			predictedX = (coords[0] << 1) - predictedX;
			velX = -(velX << 8) >> 8;
		}
	}
	
	/**
	 * Returns false where the ball is hidden behind the far barrier or under a low structure at
	 * the near end.
	 */
	public final static boolean isVisible()
	{
		if (posY > 14037 && posZ < 596 && FixedMath.abs(posX) < 1586)
			return false;

		// The hiding height slopes from 286 at y -9900 to 0 at -9500: at y -9700 the ball is
		// hidden below z 143, since 286*200/400 = 143.
		if (posY < -9500 && posY > -9900 && posZ * 400 < 286 * (-9500 - posY) &&
			(GameCanvas.cupType == 4 && posX > -11600 && posX < 11580 ||
			 GameCanvas.cupType == 5 && posX > -12430 && posX < 12750 ||
			 GameCanvas.screenMode != 2048))
			return false;

		return true;
	}

	public static final void drawBall(int x, int y)
	{
        int len, frameIndex;

        if (!GameState.paused)
		{
			if ((len = FixedMath.distance(velX, velY)) != 0)
            {
				// Faster balls animate quicker: horizontal speed 100 gives delay 4, and any speed
				// of 291 or more gives 0.
				frameIndex = FixedMath.max(0, 581 / len - 1);
                sprite.setFrameDelay(frameIndex, false);
                sprite.nextFrame();
            }
		}

		sprite.draw(x, y, 0, true);
	}

	/**
	 * Draws the ground shadow under the ball unless it is inside the y -9900..-9500 band or off
	 * the far end outside the barrier's x span.
	 */
	public static final void drawShadow()
	{
		if (posY > -9900 && posY < -9500)
			return;

        int x, y, texColumn;

		if (posY <= 14037 && (posY <= 11630 || FixedMath.abs(posX) <= 2114))
		{
			GameState.projectPoint(posX, posY, 0, GameState.mirrored);
			// Centres the eight-pixel-wide, five-pixel-high strip column on the ball's projected
			// ground point, raised by 2 pixels.
			x = GameState.projectedX - (shadowWidth >> 1);
			y = GameState.projectedY - 2;
			// Picks one of the shadowFrames columns by height, clamped to the last for posZ of 1280
			// or more. For example, posZ 640 gives column 2.
			texColumn = FixedMath.min(shadowFrames * posZ / 1280, shadowFrames - 1);
			GameCanvas.drawRegionTransformed(GameCanvas.graphics, shadowImage, shadowWidth * texColumn, 0, shadowWidth, 5, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
}
