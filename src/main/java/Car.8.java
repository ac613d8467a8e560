public final class Car {
	/**
	 * Starts the scripted mode (action 38) with the given sub mode and its
	 * animation. The action to return to afterwards is taken from the last
	 * argument, or from the current action if that is not already 38.
	 */
	public final void handleEvent(int source, int subAction, int returnAction) {
		if (action == 38 && subAction == actionSubtype)
			return;
		switch (subAction) {
		case 1:
			// If the sequence cannot start, the mode is not entered and only the heading is
			// realigned with the velocity.
			if (!abilities2.startSequence(8, 0)) {
				heading = FixedMath.atan2(velX, velY);
				return;
			}
			abilities2.setFrameDelay(1, true);
			if ((abilities & 4) != 0) {
				RaceCourse.currentCar = this;
				RaceCourse.posZ = 36;
				cooldown2 = GameCanvas.cameraPan;
			}
			break;
		case 4:
		case 5:
			abilities2.startSequence(11, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 6:
			// The cross product sign tells which side of the heading the point (kickVx, kickVy) lies
			// on. XOR with a negative cosine swaps the choice when the car faces negative x.
			if ((FixedMath.cos(heading) * kickVy > FixedMath.sin(heading) * kickVx) ^ (FixedMath.cos(heading) < 0))
				abilities2.startSequence(17, 0);
			else
				abilities2.startSequence(18, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 7:
			abilities2.startSequence(19, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 8:
			if ((FixedMath.cos(heading) * kickVy > FixedMath.sin(heading) * kickVx) ^ (FixedMath.cos(heading) < 0))
				abilities2.startSequence(20, 0);
			else
				abilities2.startSequence(21, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 9:
			abilities2.startSequence(10, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 10:
			if (!abilities2.startSequence(13, 0))
				return;
			abilities2.setFrameDelay(2, true);
			break;
		case 11:
			abilities2.startSequence(49, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 12:
			abilities2.startSequence(50, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 13:
			abilities2.startSequence(60, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 14:
			if (!abilities2.startSequence(14, 0))
				return;
			abilities2.setFrameDelay(2, true);
			if (speed3 < 54)
				speed3 = 54;
			else if (speed3 > 136)
				speed3 = 136;
			// speed3 is clamped to 54..136 and then scaled by 11/18 with truncation, so 54 gives
			// 33 and 136 gives 83.
			speed3 = speed3 * 11 / 18;
			velX = (FixedMath.cos(heading) * speed3) >> 8;
			velY = (FixedMath.sin(heading) * speed3) >> 8;
			break;
		case 15:
			abilities2.startSequence(9, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 16:
			if ((FixedMath.cos(heading) >= 0) ^ (pendingVx < 0))
				abilities2.startSequence(25, 0);
			else
				abilities2.startSequence(26, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 17:
			if ((FixedMath.cos(heading) >= 0) ^ (pendingVx < 0))
				abilities2.startSequence(24, 0);
			else
				abilities2.startSequence(27, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 18:
			abilities2.startSequence(34, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 19:
			abilities2.startSequence(35, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 20: {
			abilities2.startSequence(36, 0);
			int dirX = FixedMath.cos(heading);
			int dirY = FixedMath.sin(heading);
			Car closestToMe = null;
			int smallestDistance = 8388607;
			// Find the closest car of the other side that lies ahead.
			for (int c = 11 - slot, endCount = c + 11; c != endCount; c++) {
				Car other = GameState.allUnits[c];
				final int relDirX = other.posX - posX, relDirY = other.posY - posY;
				if (dirX * relDirX + dirY * relDirY > 0) {
					final int newDist = FixedMath.distance(relDirX, relDirY);
					if (closestToMe == null || newDist < smallestDistance) {
						closestToMe = other;
						smallestDistance = newDist;
					}
				}
			}
			boolean onRight;
			if (closestToMe == null) {
				onRight = posY < 0;
			} else {
				// A negative cross product of heading and offset means the closest car is on the
				// right. With no car ahead, the sign of posY decides instead.
				onRight = (closestToMe.posX - posX) * -dirY + (closestToMe.posY - posY) * dirX < 0;
			}
			if (onRight ^ (FixedMath.cos(heading) < 0))
				abilities2.startSequence(36, 0);
			else
				abilities2.startSequence(37, 0);
			abilities2.setFrameDelay(1, true);
			break;
		}
		case 21:
			if (!abilities2.startSequence(33, 0))
				return;
			abilities2.setFrameDelay(0, true);
			break;
		case 22:
			abilities2.startSequence(32, 0);
			abilities2.setFrameDelay(1, true);
			if (speed3 != 0 && bitsLeft >= 240) {
				// At speed3 180, step is 256 and the car moves exactly one velocity. Slower cars
				// move further, so the jump is scaled to the speed.
				int step = 46080 / speed3;
				posX += (velX * step) >> 8;
				posY += (velY * step) >> 8;
				updateTargetInfo();
			}
			break;
		case 23:
			abilities2.startSequence(12, 0);
			abilities2.setFrameDelay(1, true);
			if (speed3 > 136)
				speed3 = 136;
			// With speed3 capped at 136, decayRate ranges from 111 (speed 0) to 235 (136 * 235 >>
			// 8 = 124, plus 111).
			decayRate = 111 + ((speed3 * 235) >> 8);
			speed3 = decayRate;
			velX = (FixedMath.cos(heading) * speed3) >> 8;
			velY = (FixedMath.sin(heading) * speed3) >> 8;
			cooldown2 = GameCanvas.cameraPan;
			break;
		case 24:
		case 25:
			if (speed3 > 136)
				speed3 = 136;
			decayRate = 111 + ((speed3 * 235) >> 8);
			speed3 = decayRate;
			velX = (FixedMath.cos(heading) * speed3) >> 8;
			velY = (FixedMath.sin(heading) * speed3) >> 8;
			if ((subAction == 24) ^ (FixedMath.cos(heading) < 0))
				abilities2.startSequence(15, 0);
			else
				abilities2.startSequence(16, 0);
			abilities2.setFrameDelay(1, true);
			cooldown2 = GameCanvas.cameraPan;
			break;
		case 26:
			abilities2.startSequence(23, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 27:
			abilities2.startSequence(47, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 28:
			abilities2.startSequence(48, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 29:
			if ((flags & 1) == 0) {
				abilities2.startSequence(31, 0);
				abilities2.setFrameDelay(2, true);
				break;
			}
			abilities2.startSequence(55, 0);
			abilities2.setFrameDelay(1, true);
			if (RaceCourse.currentCar == this)
				RaceCourse.posZ = 249;
			break;
		case 30:
			abilities2.startSequence(53, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 31:
			abilities2.startSequence(54, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 32:
			abilities2.startSequence(57, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 33:
			abilities2.startSequence(58, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 34:
			abilities2.startSequence(59, 0);
			abilities2.setFrameDelay(1, true);
			break;
		case 35:
			abilities2.startSequence(56, 0);
			abilities2.setFrameDelay(1, true);
			break;
		default:
			return;
		}

		// The old scripted sub mode is closed before the new one is recorded. Re-entering 38 with
		// returnAction 38 keeps the earlier return action in lastChecked.
		if (action == 38)
			finishMode();
		currentEvent = 38;
		actionSubtype = subAction;
		if (returnAction != 38)
			lastChecked = returnAction;
		else if (action != 38)
			lastChecked = action;
		updateMode();
	}

	private final void setHazardFlags(int extraFlags) {
		this.extraFlags = extraFlags;
	}

	public final void setPriority(int clearFlags) {
		this.clearFlags = clearFlags;
	}

	public static final void setInputState(int mask, int player) {
		dirMask[player] = mask;
	}

	public final void resetTargetMode() {
		animStep = 2;
	}

	private final void setChaseTarget(Car target) {
		if (target != null && target != this) {
			this.target = target;
			animStep = 1;
		}
	}

	private final void setWaypoint(int x, int y) {
		waypointX = x;
		waypointY = y;
		animStep = 4;
	}

	// Turns the heading one step towards the given direction if that brings it closer.
	private final void turnToward(int dx, int dy) {
		int ox = FixedMath.cos(heading) * dy - FixedMath.sin(heading) * dx;
		int nx = heading;
		if (ox > 0)
			nx += 16;
		else
			nx -= 16;
		int nox = FixedMath.cos(nx) * dy - FixedMath.sin(nx) * dx;
		// The turn is kept only if the cross product stays on the same side or shrinks. This stops
		// the heading from stepping past the target and swinging back and forth.
		if ((ox > 0 && ((nox > 0) || (-nox < ox))) || (ox <= 0 && ((nox < 0) || (nox < -ox)))) {
			// it's closer
			heading = nx;
		}
	}

	private final void steerTowardTarget() {
		if (animStep == 1) {
			turnToward(target.posX - posX, target.posY - posY);
			return;
		}
		if (animStep == 4) {
			turnToward(waypointX - posX, waypointY - posY);
			return;
		}
		// When animStep is neither 1 nor 4, the fields aimX and aimY are used, not a target point.
		turnToward(aimX, aimY);
	}

	private final void setDelay(int animFrame) {
		this.animFrame = animFrame;
	}

	public static final void setCameraId(int id) {
		cameraId = id;
	}

	private final void setGoal(int qx, int qy, boolean holdGoal, boolean trackGoal) {
		this.targetX = qx;
		this.targetY = qy;
		this.aggressive = holdGoal;
		this.arriving = trackGoal;
		targetDist = 8388607;
	}

	private final void setGoalFromTrack(int cell, boolean useCellY) {
		GameState.setCameraCell(cell);
		targetX = GameState.cameraX2;
		if (useCellY)
			targetY = GameState.cameraY2;
		else
			targetY = targetY2;
		aggressive = true;
		arriving = true;
		targetDist = 8388607;
	}

	/**
	 * Computes the push and avoidance forces between all pairs of cars that are
	 * close to each other.
	 */
	public static final void separateKarts() {
		for (int numUnits = 22; numUnits-- > 0;) {
			Car u = GameState.allUnits[numUnits];
			u.pushX = 0;
			u.pushY = 0;
			u.avoidX = 0;
			u.avoidY = 0;
			// A cooldown of -1 means the car touched something last frame; it becomes 0 and is
			// tested again this frame. Otherwise cooldown cycles 2, 1, 0, so a pair whose
			// cooldowns are both above zero is skipped.
			if (u.cooldown < 0) {
				u.cooldown = 0;
			} else if (u.cooldown > 0) {
				u.cooldown--;
			} else {
				u.cooldown = 2;
			}
		}
		// Bit 4 in either player's input mask turns on cross-side avoidance for every pair.
		final boolean anyRemoteControl = ((dirMask[0] | dirMask[1]) & 4) != 0;
		// With i from 21 down to 1 and j below i, each unordered pair is visited once. Forces are
		// applied to both cars with opposite signs.
		for (int i = 22; i-- > 1;) {
			Car u = GameState.allUnits[i];
			if (u.finished)
				continue;
			final boolean aggressor = u.action == 0 || u.action == 13;
			for (int j = 0; j < i; j++) {
				Car uo = GameState.allUnits[j];
				if (uo.finished || (u.cooldown > 0 && uo.cooldown > 0))
					continue;
				final int _dx = uo.posX - u.posX, _dy = uo.posY - u.posY;
				final int _dist = FixedMath.distance(_dx, _dy);
				// Coincident cars are skipped, which also keeps the divisions below from dividing
				// by zero.
				if (_dist == 0)
					continue;
				if (_dist <= 1600) {
					u.cooldown = -1;
					uo.cooldown = -1;
					if (_dist <= 400) {
						// The push length is about 23168 / 256, roughly 90, whatever the distance.
						// For example, at distance 400 mag is 57, and 400 * 57 >> 8 gives 89.
						int mag = 23168 / _dist;
						int dx = (_dx * mag) >> 8, dy = (_dy * mag) >> 8;
						u.pushX -= dx;
						u.pushY -= dy;
						uo.pushX += dx;
						uo.pushY += dy;
					}
				}
				if (u.side != uo.side) {
					if (anyRemoteControl || ((u.extraFlags | uo.extraFlags) & 4) != 0) {
						int mag;
						// Up to 1024 the avoidance length is about 34816 / 256, roughly 136.
						// Beyond that it is 139264 / d, giving 136 at 1024 and 68 at 2048, so the
						// two branches meet.
						if (_dist <= 1024) {
							mag = 34816 / _dist;
						} else {
							mag = 139264 / ((_dist * _dist) >> 8);
						}
						// For very distant pairs mag rounds to 0. No force is added and the
						// cooldowns are left alone.
						if (mag != 0) {
							int dx = (_dx * mag) >> 8, dy = (_dy * mag) >> 8;
							u.avoidX -= dx;
							u.avoidY -= dy;
							uo.avoidX += dx;
							uo.avoidY += dy;
							u.cooldown = -1;
							uo.cooldown = -1;
						}
					}
				} else if (_dist <= 2048 && ((u.flags | uo.flags) & 1) == 0) {
					final boolean objectAssailing = uo.action == 0 || uo.action == 13;
					if (aggressor != objectAssailing) {
						// The push is one-sided. Only the car that is not in action 0 or 13 is
						// moved, always away from the other one, by about 46336 / 256, roughly
						// 181.
						int mag = 46336 / _dist;
						int dx = (_dx * mag) >> 8, dy = (_dy * mag) >> 8;
						if (aggressor) {
							uo.pushX += dx;
							uo.pushY += dy;
						} else {
							u.pushX -= dx;
							u.pushY -= dy;
						}
						u.cooldown = -1;
						uo.cooldown = -1;
					}
				}
			}
		}
	}

	/**
	 * Loads the formation of the given side into the offset buffer and stores
	 * its bounds.
	 */
	public static final void initTrack(int side) {
		int first;
		if (side == 0) {
			first = 0;
			GameState.allUnits[0].targetX2 = -12032;
		} else {
			first = 11;
			GameState.allUnits[11].targetX2 = 12032;
		}
		GameState.allUnits[first].targetY2 = 0;
		GameState.allUnits[first].flags = 1;
		// The buffer holds one (x, y) byte pair per unit index. The first car of each side gets
		// the fixed pair (-47, 0).
		int ix = first << 1;
		buffer[ix++] = -47;
		buffer[ix++] = 0;

		int terrainOffset = GameCanvas.boardState[side][2];
		int packedOffset = GameCanvas.getTileWeight(terrainOffset) << 5;
		// Entries 0 and 27 are the x of the first and the tenth car, since each car uses three
		// bytes. x is scaled so that this span becomes 40.
		int txWidth = GameCanvas.packedLevelC[packedOffset + 27] - GameCanvas.packedLevelC[packedOffset];
		int min_x = 8388607, max_x = -8388607, min_y = 8388607, max_y = -8388607;
		for (int n = 1; n < 11; n++) {
			int x = GameCanvas.packedLevelC[packedOffset++] * 40 / txWidth;
			int y = GameCanvas.packedLevelC[packedOffset++] * 68 / 254;
			GameState.allUnits[n + first].flags = 1 << GameCanvas.packedLevelC[packedOffset++];
			// Side 1 flips y, and the mirrored flag swaps which side flips.
			if (side == 1 ^ GameState.mirrored)
				y = -y;
			if (max_x < x)
				max_x = x;
			if (min_x > x)
				min_x = x;
			if (max_y < y)
				max_y = y;
			if (min_y > y)
				min_y = y;
			buffer[ix++] = (byte) x;
			buffer[ix++] = (byte) y;
		}
		ammoTable[side][0] = max_x - min_x;
		ammoTable[side][1] = min_x;
		ammoTable[side][2] = max_y - min_y;
		ammoTable[side][3] = min_y;
		scratchIntPair[side] = terrainOffset;
	}

	public static final void mirrorTrack() {
		// i steps over every y byte while numUnits walks the units. Only cars with flag bit 1 have
		// targetY2 negated.
		for (int i = 1, numUnits = GameState.allUnits.length; numUnits-- > 0; i += 2) {
			buffer[i] = (byte) (-buffer[i]);
			Car obj = GameState.allUnits[numUnits];
			if ((obj.flags & 1) != 0)
				obj.targetY2 = -obj.targetY2;
		}
		// The new minimum y is minus the old maximum. For example, min -10 and height 30 become
		// min -20.
		ammoTable[0][3] = -(ammoTable[0][2] + ammoTable[0][3]);
		ammoTable[1][3] = -(ammoTable[1][2] + ammoTable[1][3]);
	}

	public static final void placeOnPath(int side, int startX, int endX, int startY, int endY) {
		int[] track = ammoTable[side];
		int xScale;
		int xOffset;
		if (side == 0) {
			// Integer division truncates the scale, so the placed formation can be narrower than
			// the given span.
			xScale = (endX - startX) / track[0];
			xOffset = startX - xScale * track[1];
		} else {
			xScale = (startX - endX) / track[0];
			xOffset = endX - xScale * track[1];
		}
		int yScale = (endY - startY) / track[2];
		int yOffset = startY - yScale * track[3];
		int lut;
		if (side == 0)
			lut = 0;
		else
			lut = 11;
		for (int count = lut + 11; count-- > lut;) {
			Car obj = GameState.allUnits[count];
			if ((obj.flags & 1) == 0) {
				// A car's armor picks its formation entry inside its side's range. Only cars
				// without flag bit 1 are placed.
				int ix = (lut + obj.armor) << 1;
				obj.targetX2 = xOffset + buffer[ix] * xScale;
				obj.targetY2 = yOffset + buffer[ix + 1] * yScale;
			}
		}
	}

	public static final void resetPositions() {
		for (int numUnits = GameState.allUnits.length; numUnits-- > 0;) {
			Car obj = GameState.allUnits[numUnits];
			if (!obj.finished) {
				obj.posX = obj.targetX2;
				obj.posY = obj.targetY2;
				obj.posX += FixedMath.random(128) - 64;
				obj.posY += FixedMath.random(128) - 64;
				obj.velX = 0;
				obj.velY = 0;
				obj.heading = FixedMath.atan2(RaceCourse.posX - obj.posX, RaceCourse.posY - obj.posY);
			}
		}
	}

	/**
	 * Stores the start point and the direction, scaled to 256, of the segment
	 * for the given side and marks all eleven cars of that side.
	 */
	public static final void setSegment(int x, int y, int dx, int dy, int signature) {
		// Mask 0x7ff covers units 0 to 10 and 0x3ff800 covers units 11 to 21. Bits are only ever
		// set here, never cleared.
		if (signature == 0)
			countdownA |= 0x7ff;
		else
			countdownA |= 0x3ff800;
		dirVectors[signature][0] = x;
		dirVectors[signature][1] = y;
		dx -= x;
		dy -= y;
		int hyp = FixedMath.distance(dx, dy);
		// The direction is scaled to 256. A segment from (0, 0) to (300, 400) has length 500 and
		// gives (153, 204).
		dirVectors[signature][2] = (dx << 8) / hyp;
		dirVectors[signature][3] = (dy << 8) / hyp;
	}

	public static final void setLane(int length, int signature) {
		if (signature == 0)
			blockMask |= 0x7ff;
		else
			blockMask |= 0x3ff800;
		counts[signature] = length;
	}
}
