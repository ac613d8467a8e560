/**
 * A vehicle whose behaviour is driven by `step()`: one state machine per car, plus static fields
 * that all cars share. States are numbered 0 to 38, and -1 means no state.
 */
public final class Car {

	// Runs one tick of this car's state machine: leaves the old state, enters the pending one and updates the current one.
	public final void step() {
		// A finished car with no action only clears its bits and stops. One that still has an
		// action is first sent to state -1, and the tick goes on so the exit branch of its current
		// action still runs.
		if (this.finished) {
			if (this.action == -1) {
				// Each car owns bit `armor + slot` in the three shared masks below, so this sum
				// must stay under 32. Java uses only the low five bits of a shift count, so 32
				// would reuse bit 0.
				int mask = ~(1 << this.armor + this.slot);
				countdownA &= mask;
				blockMask &= mask;
				boundsMask &= mask;
				return;
			}
			setState(-1, true);
		}
		updateTargetInfo();

		Car me = this;
		// A transition happens only when the pending event differs from the current action. The
		// exit switch runs on the old action, then `action` takes the new value, then the entry
		// switch runs on it.
		if (currentEvent != me.action) {
			switch (me.action) {
			case 0:
			case 2:
				me.animStep = 2;
				break;

			case 3:
				me.clearFlags = 0;
				break;

			case 4:
				me.setPriority(0);
				break;

			case 5:
				resetState();
				me.resetTargetMode();
				me.setPriority(0);
				break;

			case 6:
				GameState.upcomingPiece = null;
				break;

			case 7:
			case 8:
				me.setPriority(0);
				break;

			case 10:
				me.disengage();
				break;

			case 11:
			case 12:
				me.setPriority(0);
				break;

			case 13:
			case 18:
				me.resetTargetMode();
				break;

			case 19:
				aiPhase = -1;
				me.setPriority(0);
				break;

			case 20:
			case 21:
			case 22:
			case 23:
				me.setPriority(0);
				break;

			case 25:
				me.resetTargetMode();
				me.setPriority(0);
				break;

			case 27:
				GameState.upcomingPiece = null;
				break;

			case 28:
			case 29:
			case 30:
			case 31:
				me.setPriority(0);
				break;

			case 32:
				me.resetTargetMode();
				me.setPriority(0);
				break;

			case 33:
				me.resetTargetMode();
				break;

			case 35:
				me.disengage();
				break;

			case 36:
				me.setPriority(0);
				break;

			case 37:
				me.resetTargetMode();
				me.setPriority(0);
				break;

			case 38:
				me.finishMode();
				break;

			default:
				break;
			}
			// `indexG` must be saved before `action` is overwritten, because entering
			// state 10 reads it.
			me.indexG = me.action;
			me.action = me.currentEvent;
			switch (me.action) {
			case 0:
				me.setHazardFlags(1);
				break;

			case 1:
				me.setHazardFlags(1);
				me.setDelay(0);
				resetState();
				// Shared targets that belong to this car's own side are dropped.
				if (runner != null && runner.side == me.side)
					runner = null;
				if (oneTwoPasser != null && oneTwoPasser.side == me.side)
					oneTwoPasser = null;
				break;

			case 2:
				me.setHazardFlags(1);
				break;

			case 3:
				me.placeBehind();
				me.setHazardFlags(1);
				me.setDelay(54);
				me.setGoal(me.posX, me.posY, true, true);
				me.pendingCount = 0;
				break;

			case 4:
				me.placeStart();
				me.pendingCount = 0;
				break;

			case 5:
				me.placeAhead();
				me.pendingCount = 0;
				break;

			case 6:
				me.setHazardFlags(1);
				GameState.upcomingPiece = me;
				break;

			case 7:
				me.setPriority(-1);
				me.velX = 0;
				me.velY = 0;
				resetState();
				break;

			case 8:
				me.setPriority(96);
				me.velX = 0;
				me.velY = 0;
				me.setHazardFlags(1);
				me.setDelay(54);
				me.setGoal(me.posX, me.posY, true, true);
				angle = me.heading;
				break;

			case 9:
				me.placeSide();
				me.setHazardFlags(1);
				me.setDelay(54);
				me.setGoal(me.posX, me.posY, true, true);
				break;

			case 10:
				// Entering 10 from any state except 35 redirects to 35. Setting both fields makes
				// the next tick see no transition, and the update switch below already runs state
				// 35 in this same tick.
				if (me.indexG != 35) {
					me.currentEvent = 35;
					me.action = me.currentEvent;
					me.enterField();
				} else {
					resetState();
					me.setPriority(-2);
					me.setDelay(54);
				}
				break;

			case 11:
				me.setPriority(-1);
				me.setHazardFlags(1);
				me.setDelay(54);
				me.velX = 0;
				me.velY = 0;
				aiChoice = 0;
				me.pendingCount = 22;
				alarmed = false;
				break;

			case 12:
				me.setPriority(-1);
				me.enabled = false;
				me.circleStep = 0;
				// Subtraction binds tighter than the shift, so this is `(armor + slot - 11) << 8`.
				// For example, a sum of 3 gives -8 << 8 = -2048.
				me.posX = me.armor + me.slot - 11 << 8;
				me.posY = 8704;
				break;

			case 13:
				me.setHazardFlags(1);
				me.setDelay(136);
				me.pendingCount = -GameState.carIndexGroups[me.side][10];
				// On screen mode 16 from level 7 on, entering 13 also ends the phase.
				if (16 == GameCanvas.screenMode && 7 <= GameState.levelIndex)
					GameState.setPhaseEnd();
				break;

			case 14:
				me.setHazardFlags(1);
				me.resetTargetMode();
				me.pendingCount = GameState.carIndexGroups[me.side][8];
				if (runner != null && runner.side == me.side)
					runner = null;
				if (oneTwoPasser != null && oneTwoPasser.side == me.side)
					oneTwoPasser = null;
				break;

			case 15:
			case 17:
				me.setHazardFlags(1);
				break;

			case 18:
				me.pendingCount = 5;
				// For example, `statusBytes[3]` = 12 gives shift 1, so `pendingCount` = 5 - (5 >>
				// 1) = 3. A value of 16 gives shift 0, so the count is 0.
				int shift = 4 - (me.statusBytes[3] >> 2);
				me.pendingCount -= 5 >> shift;
				me.setDelay(0);
				me.setHazardFlags(1);
				me.setWaypoint(me.posX + FixedMath.cos(me.heading), me.posY + FixedMath.sin(me.heading));
				break;

			case 19:
				me.setHazardFlags(1);
				me.setPriority(-1);
				me.setGoal(RaceCourse.posX, RaceCourse.posY, true, true);
				me.setDelay(136);
				break;

			case 20:
				me.placeBehind();
				me.setHazardFlags(0);
				me.pendingCount = 27;
				break;

			case 21:
				me.setPriority(-1);
				me.velX = 0;
				me.velY = 0;
				break;

			case 22:
				me.placeStart();
				me.pendingCount = 27;
				break;

			case 23:
				me.setHazardFlags(0);
				me.setPriority(16);
				me.posX = 0;
				if (me.side == 0) {
					me.posY = 960;
					me.heading = -64;
				} else {
					me.posY = -960;
					me.heading = 64;
				}
				me.updateTargetInfo();
				me.velX = 0;
				me.velY = 0;
				me.pendingCount = 0;
				break;

			case 24:
				me.setPriority(0);
				me.setHazardFlags(32);
				if (GameState.backupUnit == null) {
					me.posX = me.targetX2 + FixedMath.random(128) - 64;
					me.posY = me.targetY2 + FixedMath.random(128) - 64;
					me.velX = 0;
					me.velY = 0;
					// Bits in `clearFlags` override both the car's own flags and the side's flags.
					int flagMask = (me.extraFlags | dirMask[me.side]) & ~me.clearFlags;
					// If bit 0x20 is set, a drop point too close to the origin is pushed out along
					// x by the side's `counts` value.
					if ((flagMask & 0x20) != 0 && FixedMath.distance(me.posX, me.posY) < counts[me.side]) {
						if (me.side == 0)
							me.posX = -counts[me.side];
						else
							me.posX = counts[me.side];
					}
					me.updateTargetInfo();
					me.heading = FixedMath.atan2(me.aimX, me.aimY);
				}
				break;

			case 25:
				me.placeAhead();
				me.pendingCount = 27;
				break;

			case 26:
				me.setHazardFlags(1);
				me.setDelay(54);
				me.setPriority(0);
				me.pendingCount = 5;
				me.setGoal(0, 0, false, false);
				break;

			case 27:
				me.setHazardFlags(1);
				me.setDelay(136);
				me.setPriority(0);
				me.setGoal(0, 0, false, false);
				GameState.upcomingPiece = me;
				break;

			case 28:
				me.setPriority(-1);
				me.velX = 0;
				me.velY = 0;
				me.pendingCount = 27;
				break;

			case 29:
				me.setPriority(-1);
				me.velX = 0;
				me.velY = 0;
				me.pendingCount = 11;
				break;

			case 30:
				me.setHazardFlags(1);
				me.setPriority(8);
				me.setDelay(136);
				// Clearing the low bit always gives an even index, so the circle starts at the
				// first value of an (x, y) pair in `circleOffsets`.
				me.circleStep = FixedMath.random(circleOffsets.length) & ~1;
				me.pendingCount = FixedMath.random(11);
				break;

			case 31:
				me.setPriority(-1);
				me.pendingCount = 27;
				break;

			case 32:
				me.setHazardFlags(1);
				me.setPriority(64);
				break;

			case 33:
				me.setHazardFlags(1);
				me.pendingCount = 0;
				break;

			case 34:
				me.placeSide();
				me.setHazardFlags(0);
				me.pendingCount = 27;
				break;

			case 35:
				me.enterField();
				break;

			case 36:
				me.setPriority(-1);
				me.setHazardFlags(1);
				me.setDelay(54);
				me.velX = 0;
				me.velY = 0;
				aiChoice = FixedMath.random(5);
				me.pendingCount = 22;
				alarmed = false;
				break;

			case 37:
				if (GameState.actionState == 16) {
					if (me.side == (GameState.delayTicks & 3)) {
						int goalX;
						int goalY;
						if (activeUnit == me) {
							goalX = cameraX;
							goalY = cameraY;
							me.setHazardFlags(1);
							me.setPriority(66);
						} else {
							if (FixedMath.random(2) == 0)
								goalX = cameraX - 1280 + FixedMath.random(1024);
							else
								goalX = cameraX + 256 + FixedMath.random(1280);
							goalY = cameraY - FixedMath.random(2560);
							me.setHazardFlags(3);
							me.setPriority(64);
						}
						me.setGoal(goalX, goalY, true, true);
						me.setWaypoint(goalX, goalY << 1);
						me.setDelay(181);
						break;
					}
					me.setPriority(-1);
					me.velX = 0;
					me.velY = 0;
					break;
				}
				if (GameState.mode != 4 && GameState.mode != 5 && ((me.side == 0) ^ ((GameState.inputFlags & 4) != 0))) {
					me.setHazardFlags(3);
					me.setPriority(64);
					if (activeUnit == me) {
						me.setGoal(cameraX, cameraY, true, true);
					} else {
						// alternate the offset side on every call
						if ((counterN = -counterN) >= 0)
							counterN += 800;
						// The offset alternates sides and grows by 800 every second call. Starting
						// from 0, the sequence is 800, -800, 1600, -1600, 2400.
						me.setGoal(cameraX + counterN, cameraY, true, true);
					}
					me.setWaypoint(cameraX, cameraY << 1);
					me.setDelay(181);
					break;
				}
				me.setPriority(-1);
				me.velX = 0;
				me.velY = 0;
				break;

			default:
				break;
			}
		}
		switch (me.action) {
		case 0:
			// The same fallback appears in states 0, 1 and 2: a car that is not the active unit
			// goes to 32 if flag bit 0 is set, otherwise to 16 or 17 depending on whether its side
			// is the current side.
			if (GameState.activeUnit != me) {
				if ((me.flags & 1) != 0)
					me.setState(32, true);
				else if (GameState.side == me.side)
					me.setState(16, true);
				else
					me.setState(17, true);
				break;
			}
			if (GameState.actionState != 3) {
				if (GameState.side != me.side) {
					me.setState(1, true);
					break;
				}
				if ((me.abilities & 2) == 0) {
					me.setState(2, true);
					break;
				}
			}
			if (16 == GameCanvas.screenMode) {
				if (0 != GameCanvas.countdown)
					break;
				if (8 != GameState.levelIndex && 10 != GameState.levelIndex) {
					if (9 == GameState.levelIndex)
						GameState.setPhaseEnd();
				} else if (1 == GameState.stepPhase) {
					GameState.checkStageEnd();
				} else {
					GameState.setPhaseEnd();
				}
			}
			me.updateCombatState(-1);
			me.applyTurnInput();
			me.updateAlertState();
			if (GameState.actionState == 3) {
				aiState2[1] = 1;
				break;
			}
			if (!me.tryFire(me.action)) {
				int targetY = me.aimY;
				// The aim moves 120 units against the sign of `kickVy` only when the
				// (`kickVx`, `kickVy`) vector points back along the heading by more than
				// `kickDistance * ALIGN_TIGHT`.
				if (aiState2[1] == 512 && kickVx * FixedMath.cos(me.heading) + kickVy * FixedMath.sin(me.heading) < -(kickDistance * ALIGN_TIGHT)) {
					if (kickVy > 0)
						targetY -= 120;
					else
						targetY += 120;
					if (me.side == 0)
						me.setWaypoint(13440, 0);
					else
						me.setWaypoint(-13440, 0);
					me.abilities &= ~4;
				}
				me.setGoal(me.aimX, targetY, false, false);
			}
			break;

		case 1:
			if (GameState.activeUnit != me) {
				if ((me.flags & 1) != 0)
					me.setState(32, true);
				else if (GameState.side == me.side)
					me.setState(16, true);
				else
					me.setState(17, true);
				break;
			}
			if (RaceCourse.posZ >= 428) {
				me.setState(2, true);
				break;
			}
			if ((GameState.extended && (GameCanvas.keyState[6] & 0x1010) != 0 || !GameState.extended && (GameCanvas.keyState[4] & 0x80) != 0) && me.tryAttackBase(2)) {
				aiState2[1] = 1;
				break;
			}
			if (me.side == GameCanvas.playerIndex && !GameState.extended && (GameCanvas.keyState[4] & 0x40000) != 0) {
				GameState.setState(9);
				// The nearest own-side unit may be this car, so the other entry is taken. That
				// entry may be null when no second unit exists.
				Car nearby[] = GameState.findNearestUnits(me.side, 2, 0, true, true);
				Car target;
				if (me == nearby[0])
					target = nearby[1];
				else
					target = nearby[0];
				if (null != target) {
					GameState.setFocusUnit(target);
					GameState.autoFocus = true;
					GameState.focusTimer = 5;
				}
				break;
			}
			if ((GameCanvas.keyState[0] & 0x1010) == 0) {
				if (!me.tryTrapBall(0)) {
					me.applyTurnInput();
					me.updateAlertState();
				}
				break;
			}
			if (GameState.excludedUnit != null && GameState.excludedUnit.side != me.side && !GameState.excludedUnit.finished && (GameState.excludedUnit.abilities & 2) != 0) {
				if (me.tryFlee(2))
					break;
				// solve the quadratic for the time at which the opponent can be intercepted
				int targetX = GameState.excludedUnit.posX - me.posX;
				int targetY = GameState.excludedUnit.posY - me.posY;
				// These are the quadratic terms a = speed² minus a constant, b = the dot product
				// and c = distance², each shifted right by 8 to keep the products smaller. The
				// discriminant is b² - 4ac.
				int enemySpeedSq = GameState.excludedUnit.velX * GameState.excludedUnit.velX + GameState.excludedUnit.velY * GameState.excludedUnit.velY - 32761 >> 8;
				int dotProduct = GameState.excludedUnit.velX * targetX + GameState.excludedUnit.velY * targetY >> 8;
				int distSq = targetX * targetX + targetY * targetY >> 8;
				int predictTime;
				// With a = 0 the equation is linear, so t = -c / b. A zero b leaves no solution,
				// and -1 marks that case.
				if (enemySpeedSq == 0) {
					if (dotProduct != 0)
						predictTime = -distSq / dotProduct;
					else
						predictTime = -1;
				} else {
					int discriminant;
					// Both root branches pick the larger root: when a < 0, subtracting the square
					// root and dividing by 2a yields the larger value. A negative discriminant
					// gives -1.
					if ((discriminant = dotProduct * dotProduct - (enemySpeedSq * distSq << 2)) < 0)
						predictTime = -1;
					else if (discriminant == 0)
						predictTime = -dotProduct / (enemySpeedSq << 1);
					else if (enemySpeedSq > 0)
						predictTime = (-dotProduct + FixedMath.sqrt(discriminant)) / (enemySpeedSq << 1);
					else
						predictTime = (-dotProduct - FixedMath.sqrt(discriminant)) / (enemySpeedSq << 1);
				}
				int goalX;
				int goalY;
				// Integer division truncates, so a time that rounds to 0 or any negative time
				// falls back to the current aim point.
				if (predictTime > 0) {
					goalX = GameState.excludedUnit.posX + GameState.excludedUnit.velX * predictTime - me.posX;
					goalY = GameState.excludedUnit.posY + GameState.excludedUnit.velY * predictTime - me.posY;
				} else {
					goalX = me.aimX;
					goalY = me.aimY;
				}
				targetX = GameState.excludedUnit.posX - me.posX;
				targetY = GameState.excludedUnit.posY - me.posY;
				// The step applies only while the opponent's aim faces this car. The `bitsLeft !=
				// 0` test also prevents division by zero.
				if (GameState.excludedUnit.aimX * targetX + GameState.excludedUnit.aimY * targetY > 0 && GameState.excludedUnit.bitsLeft != 0) {
					int offset = 51200 / GameState.excludedUnit.bitsLeft;
					// The sign of the cross product picks the side, and the goal steps along the
					// perpendicular (`aimY`, `-aimX`) of the opponent's aim. For example,
					// `bitsLeft` 256 gives offset 200, and aim (256, 0) then shifts the goal 200
					// along y.
					if (GameState.excludedUnit.aimX * targetY < GameState.excludedUnit.aimY * targetX) {
						goalX -= GameState.excludedUnit.aimY * offset >> 8;
						goalY += GameState.excludedUnit.aimX * offset >> 8;
					} else {
						goalX += GameState.excludedUnit.aimY * offset >> 8;
						goalY -= GameState.excludedUnit.aimX * offset >> 8;
					}
				}
				me.setGoal(goalX, goalY, false, false);
				if (FixedMath.distance(goalX, goalY) < 1024)
					me.setDelay(GameState.activeRow[0]);
				else
					me.setDelay(181);
			} else {
				if (me.tryTrapBall(0))
					break;
				if (GameState.activeUnits[me.side] == me)
					me.setGoal(GameState.sideScores[me.side][0], GameState.sideScores[me.side][1], true, false);
				else
					me.setGoal(me.aimX, me.aimY, false, false);
				me.setDelay(181);
			}
			me.accelerate(-8);
			break;

		case 2:
			if (GameState.activeUnit != me) {
				if ((me.flags & 1) != 0)
					me.setState(32, true);
				else if (GameState.side == me.side)
					me.setState(16, true);
				else
					me.setState(17, true);
				break;
			}
			if (GameState.actionState == 3) {
				me.setState(0, true);
				break;
			}
			if (GameState.activeUnits[me.side] != null && (GameState.activeUnits[me.side].flags & 1) != 0) {
				me.setState(1, true);
				break;
			}
			if (!me.completeOneTwo()) {
				if (GameState.sideScores[1 - me.side][5] == 1 && RaceCourse.posZ < 428) {
					me.setState(1, true);
					break;
				}
				me.updateCombatState(-1);
				if ((me.abilities & 1) != 0 && (aiState2[1] == 256 || aiState2[1] == 512)) {
					int targetX;
					if (me.side == 0)
						targetX = 13440;
					else
						targetX = -13440;
					int headingA = FixedMath.atan2(RaceCourse.posX - me.posX, RaceCourse.posY - me.posY);
					int headingB = FixedMath.atan2(targetX - me.posX, 0 - me.posY);
					me.setWaypoint(me.posX + FixedMath.cos(headingA) + FixedMath.cos(headingB), me.posY + FixedMath.sin(headingA) + FixedMath.sin(headingB));
				} else {
					me.resetTargetMode();
				}
				if ((aiState2[1] != 1 && aiState2[1] != 2 && aiState2[1] != 32 && aiState2[1] != 256 || !me.tryTrapBall(0)) && !me.tryFire(0)) {
					me.setDelay(181);
					if (aiState2[1] == 1 && (GameCanvas.keyState[0] & 0x1ef0f) != 0) {
						int targetX = 0;
						int targetY = 0;
						if ((GameCanvas.keyState[0] & frameIndex) != 0)
							targetX = -256;
						else if ((GameCanvas.keyState[0] & counter) != 0)
							targetX = 256;
						if ((GameCanvas.keyState[0] & 0x701) != 0)
							targetY = 256;
						else if ((GameCanvas.keyState[0] & 0x1c002) != 0)
							targetY = -256;
						// The XOR is true on an axis where the signs of the aim and the pressed
						// direction differ, so any reversal of input re-targets the course
						// position.
						if (((me.aimX > 0) ^ (targetX < 0)) || ((me.aimY > 0) ^ (targetY < 0))) {
							me.setGoal(RaceCourse.posX, RaceCourse.posY, true, true);
							break;
						}
					}
					if (!me.tryAcquireTarget()) {
						if (GameState.activeUnits[me.side] == me) {
							me.setGoal(GameState.sideScores[me.side][0], GameState.sideScores[me.side][1], true, true);
							break;
						}
						me.setGoal(RaceCourse.posX, RaceCourse.posY, true, true);
					}
				}
			}
			break;

		case 3:
			if (GameState.cursorX >= 3 && GameCanvas.countdown == 0) {
				if ((GameCanvas.keyState[0] & frameIndex) != 0) {
					if (me.posY > 0) {
						// The angle moves in steps of 4 and stays inside a window that depends on
						// which quadrant the car is in.
						if (me.posX < 0 && angle < 192 || me.posX > 0 && angle < 224)
							angle += 4;
					} else if (me.posX < 0 && angle > 64 || me.posX > 0 && angle > 32)
						angle -= 4;
				} else if ((GameCanvas.keyState[0] & counter) != 0) {
					if (me.posY > 0) {
						if (me.posX < 0 && angle > 160 || me.posX > 0 && angle > 192)
							angle -= 4;
					} else if (me.posX < 0 && angle < 96 || me.posX > 0 && angle < 64)
						angle += 4;
				}
				me.setGoal(RaceCourse.posX - (512 * FixedMath.cos(angle) >> 8), RaceCourse.posY - (512 * FixedMath.sin(angle) >> 8), true, true);
				if (blockMask == 0) {
					me.pendingCount = 8;
				} else {
					if (me.pendingCount == 0)
						break;
					me.pendingCount--;
				}
				me.updateCombatState(68);
				if (aiState2[1] == 4) {
					me.setPlan(0);
					break;
				}
				if (aiState2[1] == 64)
					me.setPlan(3);
			}
			break;

		case 4:
			if (0 == GameCanvas.countdown) {
				if (countdownA == 0 && blockMask == 0 && boundsMask == 0) {
					me.pendingCount = 8;
				} else {
					if (me.pendingCount == 0)
						break;
					me.pendingCount--;
				}
				me.updateCombatState(4);
				if (aiState2[1] != 4 && 16 != GameCanvas.screenMode)
					break;
				if (me.side == 0) {
					me.kickWithVelocity(63, 154);
					break;
				}
				me.kickWithVelocity(-63, -154);
			}
			break;

		case 5:
			me.setChaseTarget(GameState.activeUnit);
			if (blockMask == 0) {
				me.pendingCount = 8;
			} else {
				if (me.pendingCount == 0)
					break;
				me.pendingCount--;
			}
			me.updateCombatState(68);
			if (aiState2[1] == 4) {
				me.tryEngage(GameState.activeUnit, false, 29);
				break;
			}
			if (aiState2[1] == 64)
				me.loftToTeammate(712, 209 + (aiState2[3] * 303 >> 8), 29);
			break;

		case 6:
			if (GameState.actionState == 2) {
				me.setState(0, true);
				break;
			}
			if ((GameCanvas.keyState[1] & 0x1ef0f) == 0)
				me.setDelay(0);
			else if ((GameCanvas.keyState[6] & 0x1ef0f) != 0)
				me.setDelay(181);
			else if (me.animFrame < 136)
				me.setDelay(136);
			if ((GameCanvas.keyState[1] & 0x1ef0f) != 0) {
				int targetX;
				if ((GameCanvas.keyState[1] & frameIndex) != 0 && me.posX > RaceCourse.posX - 2560)
					targetX = -256;
				else if ((GameCanvas.keyState[1] & counter) != 0 && me.posX < RaceCourse.posX + 2560)
					targetX = 256;
				else
					targetX = 0;
				int targetY;
				if ((GameCanvas.keyState[1] & 0x1c002) != 0)
					targetY = -256;
				else if ((GameCanvas.keyState[1] & 0x701) != 0)
					targetY = 256;
				else
					targetY = 0;
				me.setGoal(targetX, targetY, false, false);
			}
			break;

		case 7:
			if (0 == GameCanvas.countdown) {
				me.updateCombatState(512);
				if (aiState2[1] == 512) {
					alarmed = true;
					me.setPlan(5);
				}
			}
			break;

		case 8:
			if (GameState.cursorX >= 3 && GameCanvas.countdown == 0) {
				int targetX;
				if (me.side == 0)
					targetX = RaceCourse.posX - 13440;
				else
					targetX = RaceCourse.posX + 13440;
				int headingA = angle;
				if (RaceCourse.posY > 0 && FixedMath.abs(targetX) < RaceCourse.posY) {
					if ((GameCanvas.keyState[0] & frameIndex) != 0)
						headingA += 2;
					else if ((GameCanvas.keyState[0] & counter) != 0)
						headingA -= 2;
				} else if (RaceCourse.posY < 0 && FixedMath.abs(targetX) < -RaceCourse.posY) {
					if ((GameCanvas.keyState[0] & frameIndex) != 0)
						headingA -= 2;
					else if ((GameCanvas.keyState[0] & counter) != 0)
						headingA += 2;
				} else if (me.side == 0) {
					if ((GameCanvas.keyState[0] & 0x1c002) != 0)
						headingA += 2;
					else if ((GameCanvas.keyState[0] & 0x701) != 0)
						headingA -= 2;
				} else if ((GameCanvas.keyState[0] & 0x1c002) != 0)
					headingA -= 2;
				else if ((GameCanvas.keyState[0] & 0x701) != 0)
					headingA += 2;
				int projX = FixedMath.cos(headingA);
				int projY = FixedMath.sin(headingA);
				// The new angle is accepted only if the offset point lies within the cone of angle
				// 32 facing back along (`targetX`, `posY`). Otherwise `angle` keeps its old value.
				if (targetX * projX + RaceCourse.posY * projY < -FixedMath.cos(32) * FixedMath.distance(targetX, RaceCourse.posY)) {
					int moveY;
					// The goal's y value is clamped to the range -9300 to 9440.
					if ((moveY = RaceCourse.posY - (projY * 1280 >> 8)) < -9300)
						moveY = -9300;
					else if (moveY > 9440)
						moveY = 9440;
					me.setGoal(RaceCourse.posX - (projX * 1280 >> 8), moveY, true, true);
					angle = headingA;
				}
				me.updateCombatState(580);
				if (aiState2[1] == 4) {
					me.setPlan(8);
					break;
				}
				if (aiState2[1] == 64) {
					me.setPlan(9);
					break;
				}
				if (aiState2[1] == 512)
					me.setPlan(7);
			}
			break;

		case 9:
			int turnFactor = FixedMath.sin(angle);
			// `sinLimit` bounds `sin(angle)`, so steering stops at the same limit on both sides.
			if ((GameCanvas.keyState[0] & 0x701) != 0 && turnFactor > -sinLimit) {
				if (me.side != 0)
					angle += 4;
				else
					angle -= 4;
			} else if ((GameCanvas.keyState[0] & 0x1c002) != 0 && turnFactor < sinLimit) {
				if (me.side == 0)
					angle += 4;
				else
					angle -= 4;
			}
			// Radius 240 with a shift of 6: at cos = 256, the goal sits 960 units behind the
			// course position.
			me.setGoal(RaceCourse.posX - (240 * FixedMath.cos(angle) >> 6), RaceCourse.posY - (240 * FixedMath.sin(angle) >> 6), true, true);
			me.updateCombatState(516);
			if (aiState2[1] == 4) {
				me.setPlan(0);
				break;
			}
			if (aiState2[1] == 512)
				me.setPlan(1);
			break;

		case 10:
			me.pendingCount++;
			// `pendingCount` counts ticks in this state. After 66 ticks, or once this car is no
			// longer the active unit, it moves to 35.
			if (GameState.activeUnit == me && me.pendingCount <= 66) {
				if ((GameCanvas.keyState[0] & frameIndex) != 0) {
					if (me.side == 0 && me.posX > -12672 || me.side == 1 && me.posX > 10624)
						me.setGoal(me.posX - 256, me.posY, true, true);
				} else if ((GameCanvas.keyState[0] & counter) != 0 && (me.side == 0 && me.posX < -10624 || me.side == 1 && me.posX < 12672))
					me.setGoal(me.posX + 256, me.posY, true, true);
				if (GameState.actionState == 8) {
					me.updateCombatState(516);
					if (aiState2[1] == 4) {
						me.passToBest(RaceCourse.posZ, 325, 0, 32);
						break;
					}
					if (aiState2[1] == 512) {
						int targetY;
						int targetX;
						// For example, `aiState2[3]` = 128 gives 418 + 209 = 627, which is above
						// 581, so `targetX` becomes 2000.
						if ((targetY = 418 + (aiState2[3] * 419 >> 8)) > 581)
							targetX = 2000;
						else
							targetX = 1100;
						me.kickForward(targetX, targetY, 32);
					}
				}
				break;
			}
			me.setState(35, true);
			break;

		case 11:
			if (alarmed) {
				me.setPriority(-2);
				if (me.side == 0)
					me.setGoal(-13184, 0, true, true);
				else
					me.setGoal(13184, 0, true, true);
			}
			if (GameState.excludedUnit == null) {
				if ((GameCanvas.keyState[4] & 0x701) != 0) {
					aiChoice = 1 + FixedMath.random(2);
					break;
				}
				if ((GameCanvas.keyState[4] & 0x1c002) != 0)
					aiChoice = 3 + FixedMath.random(2);
				break;
			}
			if (aiChoice == 0) {
				if (me.pendingCount != 0) {
					me.pendingCount--;
					me.tryDefend();
					break;
				}
				me.setState(32, true);
				break;
			}
			// Headings wrap at 256. Adding or subtracting 64 and masking gives a perpendicular,
			// and the XOR mirrors the choice for side 0.
			if ((aiChoice == 1 || aiChoice == 2) ^ (me.side == 0))
				me.aimAngle = me.heading - 64 & 0xff;
			else
				me.aimAngle = me.heading + 64 & 0xff;
			me.aimRange = 256;
			switch (aiChoice) {
			case 1:
				me.handleEvent(38, 34, 38);
				break;

			case 2:
				me.handleEvent(38, 33, 38);
				break;

			case 3:
				me.handleEvent(38, 35, 38);
				break;

			case 4:
				me.handleEvent(38, 32, 38);
				break;

			default:
				break;
			}
			break;

		case 12:
			if (GameState.cursorX >= 2) {
				int lane = laneOrder.length;
				Car other;
				// walk the lanes until this car's own slot or a free lane is found
				do {
					// If the scan runs out, `lane` ends at -1, and that value feeds the final goal
					// below. `me.slot + laneOrder[lane]` must stay inside `allUnits`.
					if (lane-- <= 0 || (other = GameState.allUnits[me.slot + laneOrder[lane]]) == me) {
						if (me.circleStep != bandTable[GameState.currentLap].length >> 2) {
							// Each waypoint takes four entries: x and y for side 0, then x and y
							// for side 1. For example, step 1 on side 1 uses index 6.
							int i = (me.side << 1) + (me.circleStep << 2);
							if (me.circleStep == 0) {
								me.enabled = true;
								me.posX = bandTable[GameState.currentLap][i];
								me.posY = bandTable[GameState.currentLap][i + 1];
								me.setHazardFlags(1);
								me.setPriority(-2);
								me.setDelay(136);
							}
							// A waypoint counts as reached within 136 units on both axes. Row
							// length >> 2 is the waypoint count: 4 for row 0 and 3 for row 1.
							if (FixedMath.abs(me.posX - bandTable[GameState.currentLap][i]) < 136 && FixedMath.abs(me.posY - bandTable[GameState.currentLap][i + 1]) < 136) {
								me.circleStep++;
								if (me.circleStep < bandTable[GameState.currentLap].length >> 2) {
									int next = (me.side << 1) + (me.circleStep << 2);
									me.setGoal(bandTable[GameState.currentLap][next], bandTable[GameState.currentLap][next + 1], true, false);
									break;
								}
								if (me.side == 0) {
									// For example, lane 3 gives x = 768 - 3328 = -2560 on side 0
									// and +2560 on side 1.
									me.setGoal((lane << 8) - 3328, 6400, true, true);
									break;
								}
								me.setGoal(3328 - (lane << 8), 6400, true, true);
							}
						}
						break;
					}
				} while (other.finished || other.circleStep >= 2);
			}
			break;

		case 13:
			me.chooseAiAction();
			break;

		case 14:
			if (GameState.activeUnit == me) {
				me.setState(0, true);
				break;
			}
			if (GameState.excludedUnit == me) {
				me.setState(13, true);
				break;
			}
			if (GameState.activeUnits[me.side] != me) {
				if (GameState.side == me.side)
					me.setState(16, true);
				else
					me.setState(17, true);
				break;
			}
			if (RaceCourse.currentCar != null && (RaceCourse.currentCar.flags & 1) != 0) {
				me.pendingCount = GameState.carIndexGroups[me.side][8];
				break;
			}
			// Waits while the cooldown plus the side's delay is still ahead of `cameraPan`.
			if (GameState.backupUnit != null && GameState.backupUnit.side != me.side && cooldown2 + GameState.carIndexGroups[me.side][9] > GameCanvas.cameraPan)
				break;
			if ((me.abilities & 1) == 0) {
				me.setDelay(0);
				me.resetTargetMode();
				break;
			}
			if (GameState.excludedUnit != null && GameState.excludedUnit.side != me.side && !GameState.excludedUnit.finished && (GameState.excludedUnit.abilities & 2) != 0) {
				if (me.pendingCount != 0) {
					me.pendingCount--;
					int targetX;
					if (me.side == 0)
						targetX = -13440;
					else
						targetX = 13440;
					int deltaX = GameState.excludedUnit.posX - me.posX;
					int deltaY = GameState.excludedUnit.posY - me.posY;
					// This branch runs only while the opponent is on the positive side of the line
					// through this car, measured from `targetX`.
					if ((GameState.excludedUnit.posX - targetX) * deltaX + GameState.excludedUnit.posY * deltaY > 0) {
						int dot;
						if ((dot = GameState.excludedUnit.aimX * deltaX + GameState.excludedUnit.aimY * deltaY) > 0) {
							if (me.bitsLeft > 1024) {
								me.setGoal(GameState.sideScores[me.side][0], GameState.sideScores[me.side][1], true, true);
								me.setDelay(136);
								me.pendingCount = GameState.carIndexGroups[me.side][8];
								break;
							}
							me.setDelay(0);
							break;
						}
						// The distance is scaled by the opponent's `bitsLeft` / 256 before the
						// cone test against `cos(32)`.
						int dist = FixedMath.distance(deltaX, deltaY) * GameState.excludedUnit.bitsLeft >> 8;
						if (dot < -FixedMath.cos(32) * dist) {
							me.setDelay(0);
							break;
						}
						int offX = FixedMath.cos(GameState.excludedUnit.heading) * GameState.carIndexGroups[me.side][7] >> 8;
						int offY = FixedMath.sin(GameState.excludedUnit.heading) * GameState.carIndexGroups[me.side][7] >> 8;
						me.setGoal(GameState.excludedUnit.posX + offX, GameState.excludedUnit.posY + offY, true, true);
						me.setDelay(136);
						me.pendingCount = GameState.carIndexGroups[me.side][8];
						break;
					}
				}
				// Short-circuit order matters. `tryFlee` runs only after `rollSkill` passes,
				// `tryAttackBase` only after every cheaper test in its chain, and `tryTrapBall(13)`
				// only when the attack chain fails.
				if (!(me.rollSkill(2) && ((me.abilities & 4) != 0 || GameState.excludedUnit == null || GameState.excludedUnit.speed3 <= 0) && me.tryFlee(15))) {
					if (!(me.side != GameCanvas.playerIndex && GameState.sideScores[1 - me.side][5] != 0 && me.bitsLeft <= 540 && RaceCourse.posZ <= 72
							&& cooldown2 + GameState.carIndexGroups[me.side][11] <= GameCanvas.cameraPan && me.rollSkill(2)
							&& FixedMath.cos(me.heading) * me.aimX + FixedMath.sin(me.heading) * me.aimY >= 32 * me.bitsLeft && me.tryAttackBase(15))
							&& !me.tryTrapBall(13)) {
						int targetX = me.aimX;
						int targetY = me.aimY;
						int deltaX = GameState.excludedUnit.posX - me.posX;
						int deltaY = GameState.excludedUnit.posY - me.posY;
						if (GameState.excludedUnit.aimX * deltaX + GameState.excludedUnit.aimY * deltaY > 0 && GameState.excludedUnit.bitsLeft != 0) {
							int offset = 51200 / GameState.excludedUnit.bitsLeft;
							if (GameState.excludedUnit.aimX * deltaY < GameState.excludedUnit.aimY * deltaX) {
								targetX -= GameState.excludedUnit.aimY * offset >> 8;
								targetY += GameState.excludedUnit.aimX * offset >> 8;
							} else {
								targetX += GameState.excludedUnit.aimY * offset >> 8;
								targetY -= GameState.excludedUnit.aimX * offset >> 8;
							}
						}
						me.setGoal(targetX, targetY, false, false);
						me.setDelay(GameState.carIndexGroups[me.side][6]);
						me.accelerate(-8);
					}
				}
				break;
			}
			me.setState(15, true);
			break;

		case 15:
			me.planTrack();
			break;

		case 16:
			me.planTrackStep();
			break;

		case 17:
			me.trackOpponent();
			break;

		case 18:
			me.pendingCount--;
			if (me.pendingCount <= 0) {
				if ((me.flags & 1) != 0)
					me.setState(32, true);
				else if (GameState.activeUnit == me)
					me.setState(1, true);
				else
					me.setState(17, true);
			}
			break;

		case 19:
			me.executePlan();
			break;

		case 20:
			if (me.pendingCount != 0) {
				me.pendingCount--;
				break;
			}
			if (GameState.cursorX >= 3 && blockMask == 0)
				me.setPlan(4);
			break;

		case 21:
			if (GameState.backupUnit != null) {
				if ((me.flags & 1) != 0)
					me.setState(32, true);
				else if (GameState.side == me.side)
					me.setState(16, true);
				else
					me.setState(17, true);
			}
			break;

		case 22:
			if (me.pendingCount != 0) {
				me.pendingCount--;
				break;
			}
			if (countdownA == 0 && blockMask == 0 && boundsMask == 0) {
				if (me.side == 0)
					me.kickWithVelocity(63, 154);
				else
					me.kickWithVelocity(-63, -154);
			}
			break;

		case 23:
			if ((me.abilities & 4) != 0) {
				me.setState(13, true);
				GameState.onLevelAdvance(2);
			} else if (me.pendingCount == 0 && GameState.backupUnit != null) {
				me.pendingCount = 1;
				me.extraFlags = 1;
				me.animFrame = 136;
			}
			me.setGoal(RaceCourse.posX, RaceCourse.posY, true, false);
			GameState.autoTargets[me.side] = me;
			break;

		case 24:
			if (GameState.actionState == 2) {
				if ((me.flags & 1) != 0) {
					me.setState(32, true);
					break;
				}
				me.setState(17, true);
			}
			break;

		case 25:
			if (me.pendingCount != 0) {
				me.pendingCount--;
				// An engagement is attempted only during the last 10 ticks of the countdown.
				if (me.pendingCount < 11 && blockMask == 0 && me.tryEngage(null, true, 29))
					break;
				me.setChaseTarget(me.findPassTarget(528, 325, false, false));
				break;
			}
			if (blockMask == 0)
				me.tryEngage(null, false, 29);
			break;

		case 26:
			me.waitAtCenter();
			break;

		case 27:
			me.attackNearest();
			break;

		case 28:
			me.pauseBriefly();
			break;

		case 29:
			me.standBy();
			break;

		case 30:
			me.circle();
			break;

		case 31:
			me.waitForRally();
			break;

		case 32:
			me.flankTarget();
			break;

		case 33:
			me.approachTarget();
			break;

		case 34:
			me.idleWait();
			break;

		case 35:
			me.scanTurn();
			break;

		case 36:
			me.evade();
			break;

		case 37:
			me.updateMove();
			break;

		case 38:
			me.updateMode();
			break;

		default:
			break;
		}
		// `updateMotion` is skipped whenever state 38 is current or pending.
		if (action != 38 && currentEvent != 38) {
			updateMotion();
			return;
		}
	}
}
