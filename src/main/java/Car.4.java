/**
 * Most static fields here (kickVx, kickVy, kickVz, kickSpeed, kickDistance, runner, oneTwoPasser,
 * runSpot, aiState2) are shared by every car. Each try method writes the aim fields right before
 * performKick, so two cars' evaluations must not interleave.
 */
public final class Car {

    private final boolean tryAcquireTarget() {
        if (Car.runner == this) {
            // Follow the shared aim point only while it is at least 1024 away. It must also lie
            // level with or ahead of the course's motion (non-negative dot product with RaceCourse
            // velocity), unless a lead car exists.
            if (FixedMath.distance(Car.runSpot[0] - this.posX, Car.runSpot[1] - this.posY) >= 1024 && ((Car.runSpot[0] - RaceCourse.posX) * RaceCourse.velX + (Car.runSpot[1] - RaceCourse.posY) * RaceCourse.velY >= 0 || Car.oneTwoPasser != null)) {
                setGoal(Car.runSpot[0], Car.runSpot[1], true, false);
                this.animFrame = 181;
                this.extraFlags = 1;
                return true;
            }
            // the locked target is no longer worth following: release it
            Car.runner = null;
        }
        return false;
    }

    private final boolean tryEngage(Car primaryTarget, boolean useBuilding, int actionCost) {
        Car target = null;
        if (!isExposed()) return false;
        if (primaryTarget != null)
        {
            if (aimAt(primaryTarget.posX, primaryTarget.posY, 214, 528, 325, true) == 0)
            {
                if (useBuilding && !isClearPath(1024))
                    return false;
                target = primaryTarget;
            }
            else if (useBuilding)
                return false;
        }
        else
        {
        	byte[] row = GameState.boardRows[this.side];
			int i = 0;
			while (i < 11)
			{
	            Car  slot = GameState.allUnits[row[i]];

	            // The scan stops at the first finished unit, so units after it in the row are
	            // never considered.
	            if (slot.finished)
	            {
	                break;
	            }
				// aimAt returning 0 marks a usable shot. The delayA bound of ±13440 is the same
				// magnitude as the goal-line x used elsewhere.
				if (slot.delayA <= 13440 && slot.delayA >= -13440 && slot != this && aimAt(slot.posX, slot.posY, 214, 528, 325, true) == 0)
				{
					if (!useBuilding || isClearPath(1024))
					{
						target = slot;
						break;
					}
				}
				i++;
			}
        }

        if (target != null) {

            return performKick(29);
        } else if (!useBuilding) {
            // With no target, fall back to approaching, but only when a clear building path is not
            // demanded.
            return loftToTeammate(528, 325, 29);
        }
        return false;
    }

    private final boolean tryLaunchMissile(int actionCost) {
        if (!isExposed()) return false;
        int shortAx, shortAy;
        shortAx = 13440;
        if (this.side == 1) {
            shortAx = -13440;
        }
        // aiState2 is static, so this lateral bias is shared by all cars. It is picked only while
        // it is 0, and it is reset to 0 by a successful launch.
        if (GameState.cursorIndex == 0 && this.aiState2[4] == 0) {
            this.aiState2[4] = FixedMath.random(3) - 1;
        }

        shortAy = 0;
        if (this.aiState2[4] > 0) {
            shortAy += 837;
        } else if (this.aiState2[4] < 0) {
            shortAy -= 837;
        }
        int range;
        if (this.aiState2[3] < 153) {
        	// Range grows with aiState2[3]. Examples: 0 gives 581, 152 gives 581 + (29640 >> 8) =
        	// 696, and anything from 153 up gives 698.
        	range = 581 + (this.aiState2[3] * 195 >> 8);
        } else {
        	range = 698;
        }
        Car.kickVx = shortAx - this.posX;
        Car.kickVy = shortAy - this.posY;
        Car.kickDistance = FixedMath.distance(Car.kickVx, Car.kickVy);
        if (Car.kickDistance == 0)
            return false;

        // Refuse when the goal lies far enough behind the heading (a dot product below -kickDistance *
        // ALIGN_TIGHT), but only while bitsLeft exceeds animFrame.
        if ((Car.kickVx) * FixedMath.cos(this.heading) + (Car.kickVy ) * FixedMath.sin(this.heading)
                < (-Car.kickDistance) * Car.ALIGN_TIGHT
                && this.bitsLeft > this.animFrame) {
            return false;
        }
        int spread;
        if (this.aiState2[3] <= 153) {
        	// Example: aiState2[3] = 153 gives 28 + (7191 >> 8) = 56, and 154 gives 66 + 0 = 66.
        	spread = 28 + (this.aiState2[3] * 47 >> 8);
        } else {
        	spread = 66 + ((this.aiState2[3] - 153) * 69 >> 8);
        }

        if (RaceCourse.posZ > 428)
            spread -= 28;
        // This 8.8 factor scales the ground vector to length range. Example: kickDistance 1000 and
        // range 698 give 178688 / 1000 = 178, so kickVx 1000 becomes 695.
        int toRange = (range << 8) / Car.kickDistance; // (2^8)mult
        Car.kickVx = Car.kickVx * toRange >> 8;
        Car.kickVy = Car.kickVy * toRange >> 8;
        // The vertical part is spread/256 of range. Example: spread 56 and range 698 give kickVz
        // 152.
        Car.kickVz = spread * range >> 8;

        int fullLength = FixedMath.length3(Car.kickVx, Car.kickVy, Car.kickVz);
        if (fullLength == 0)
            return false;
        // Rescale the 3D vector back to length range, so adding kickVz shortens the ground part
        // instead of lengthening the shot. The zero check above keeps this division defined.
        int normalize = (range << 8) / fullLength; // (2^8)mult
        Car.kickVx = Car.kickVx * normalize >> 8;
        Car.kickVy = Car.kickVy * normalize >> 8;
        Car.kickVz = Car.kickVz * normalize >> 8;
        Car.kickSpeed = range;

        if (performKick(actionCost)) {
            this.aiState2[4] = 0;
            this.aiState2[5] = 0;
            return true;
        }

        return false;
    }

    private final boolean tryBarrage(boolean useBuilding, int requireClear, int actionCost) {
        int shortAx, shortAy;
        // The random part roll only applies when a path check is requested.
        if (requireClear >= 0) {
            if (!rollSkill(0)) return false;
        }
        if (!isExposed()) return false;

        if (this.side == 0) {
            shortAx = 13440;
        } else {
            shortAx = -13440;
        }

        // Refuse once the car is already beyond its own goal-line x.
        if ((shortAx > this.posX) ^ (this.side == 0)) {
            return false;
        }


        if (useBuilding) {
            // When a building path is used, aim at least 546 off the centre line on a random side.
            // Otherwise aim within about ±1093 of it.
            if (FixedMath.random(2) == 0) {
                shortAy = 546 + FixedMath.random(546);
            } else {
                shortAy = -546 - FixedMath.random(546);
            }
        } else {
            shortAy = FixedMath.random(2186) - 1093;
        }

        Car.kickVx = shortAx - this.posX;
        Car.kickVy = shortAy - this.posY;
        Car.kickDistance = FixedMath.distance(Car.kickVx, Car.kickVy);
        // Targets farther than 1408 get a higher vertical aim. Both cases are lowered by the
        // course height.
        if (Car.kickDistance > 1408) {
            Car.kickVz = 156 + FixedMath.random(468) + 36 - RaceCourse.posZ;
        } else {
            Car.kickVz = FixedMath.random(156) + 36 - RaceCourse.posZ;
        }
        int sq1 = 21 * Car.kickDistance >> 8;
        int sq2 = 21 * Car.kickVz >> 7;
        // A negative radical means no arc reaches the target, so the shot is refused.
        int radical = 1903 * (1903 - sq2) - (sq1 * sq1);
        if (radical < 0) return false;
        // The + binds tighter than <<, so the whole sum is shifted by 7. With sq1 = sq2 = 0 this
        // gives 3806 << 7 = 487168, just under 698² = 487204.
        int spinSquared = 1903 - (sq2 >> 1) + FixedMath.sqrt(radical) << 7;
        int spinScale = FixedMath.sqrt(spinSquared);

        // Scale the ground direction to length spinScale, the square root of the horizontal part
        // squared.
        Car.kickVx = Car.kickVx * spinScale / Car.kickDistance;
        Car.kickVy = Car.kickVy * spinScale / Car.kickDistance;

        // vertical part chosen so that the whole vector has length 698
        Car.kickVz = FixedMath.sqrt(698 * 698 - spinSquared);
        Car.kickSpeed = 698;
        if (requireClear >= 0 && !isClearPath(requireClear)) return false;

        return performKick(actionCost);
    }

    private final boolean tryRepair(int actionCost) {
        Car car;

        if (!isExposed()) return false;
        car = this;

        if (!car.abilities2.hasFrames(36) || !car.abilities2.hasFrames(37))
            return false;
        RaceCourse.samplePath(4);

        // Repair only when the path point four samples ahead is low (tempZ at most 72). It must
        // also be within 240 of where the car will be two velocity steps from now.
        if ((RaceCourse.tempZ > 72)
                || (FixedMath.distance(RaceCourse.tempX - car.posX - (car.velX << 1), RaceCourse.tempY - car.posY - (car.velY << 1))
                 >= 240))
            return false;
        car.handleEvent(38, 20, actionCost);
        return true;
    }

    private final boolean tryPrecisionShot() {
        if (!isExposed() || (this.abilities & 4) == 0)
            return false;
        int decayTarget = 0;
        int gradient = 0;
        int goalDx;
        int direction = side == 0 ? 13440 : -13440;

        // pulled toward the goal line, pushed away from the units of the other range
        int goalDist = FixedMath.distance((goalDx = direction - RaceCourse.posX), RaceCourse.posY);
        if (0 != goalDist) {

            // Goal pull has a fixed length of 47616 >> 8 = 186 whatever the distance. Example:
            // goalDx 2000 with goalDist 2000 gives 2000 * 23 >> 8 = 179.
            int scaler = 47616 / goalDist;

            decayTarget += goalDx * scaler >> 8;
            gradient -= RaceCourse.posY * scaler >> 8;
        }

        // This covers eleven consecutive unit indices starting at 11 - slot. Slot 0 gives 11 to
        // 21, and slot 11 gives 0 to 10.
        int from = 11 - slot;
        for(int to = from + 11; from != to; from++) {
            Car car2 = GameState.allUnits[from];
            int dx = car2.posX - posX;
            int dy = car2.posY - posY;
            int distSq;
            if (0 != (distSq = (dx * dx + dy * dy) >> 8)) {
                // Repulsion is about 190464 / distance, so it equals the 186 goal pull at distance
                // 1024 and doubles at 512. The zero check skips coincident units.
                int scaler = 190464 / distSq;
                decayTarget -= dx * scaler >> 8;
                gradient -= dy * scaler >> 8;
            }
        }

        // Near the field edges (±12416 in x, ±7680 in y), the push may not point further outward.
        if (RaceCourse.posX <= -12416)
            decayTarget = FixedMath.max(decayTarget, 0);
        else if (RaceCourse.posX >= 12416)
            decayTarget = FixedMath.min(decayTarget, 0);
        if (RaceCourse.posY <= -7680)
            gradient = FixedMath.max(gradient, 0);
        else if (RaceCourse.posY >= 7680)
            gradient = FixedMath.min(gradient, 0);

        int pushLength = FixedMath.distance(decayTarget, gradient);
        // Weak pushes are ignored. This also keeps pushLength non-zero for the division below.
        if (pushLength < 54)
            return false;
        int pushSpeed;
        // Move slowly (93) when the push points behind the heading. Otherwise move at 186 below
        // speed3 158, and at 255 above it.
        if (decayTarget * FixedMath.cos(this.heading) + gradient * FixedMath.sin(this.heading) < 0) {
            pushSpeed = 93;
        } else if (this.speed3 < 158) {
            pushSpeed = 186;
        } else {
            pushSpeed = 255;
        }
        // Scale the push to length pushSpeed. Example: push (300, 400) with length 500 and speed
        // 186 gives scale 95, so pendingVx 111 and pendingVy 148.
        int pushScale = (pushSpeed << 8) / pushLength;
        this.pendingVx = decayTarget * pushScale >> 8;
        this.pendingVy = gradient * pushScale >> 8;
        this.pendingVz = 0;

        markThreatenedEnemies(17);

        RaceCourse.followCar(this, false);

        return true;
    }

    private final boolean tryAttackBase(int actionCost) {
        if (GameState.excludedUnit == null
                || GameState.excludedUnit.side == this.side
                || GameState.sideScores[this.side][5] == 1
                || (this.abilities & 4) != 0
                || (this.flags & 1) != 0
                || (this.abilities & 1) == 0) {
            return false;
        }

        // Snap the heading to the aim when the aim lies ahead enough. Velocity is rebuilt from
        // speed3 so the speed is kept.
        if (FixedMath.cos(this.heading) * this.aimX + FixedMath.sin(this.heading) * this.aimY > 32 * this.bitsLeft) {
            this.heading = FixedMath.atan2(this.aimX, this.aimY);
            this.velX = FixedMath.cos(this.heading) * this.speed3 >> 8;
            this.velY = FixedMath.sin(this.heading) * this.speed3 >> 8;
        }

        if (this.bitsLeft > 240
                && this.bitsLeft < 540) {
            int tx = GameState.excludedUnit.posX - this.posX;
            int ty = GameState.excludedUnit.posY - this.posY;
            int h = FixedMath.distance(tx, ty);
            // Pick a side-specific event only for a target 200 to 480 away, ahead of the car, and
            // heading within 32 angle units of this car. The sign of the cross product then
            // chooses between 25 and 24.
            if (h > 200
                    && h < 480
                    && (FixedMath.cos(this.heading) * tx + FixedMath.sin(this.heading) * ty > 0)
                    && (FixedMath.cos(this.heading) * FixedMath.cos(GameState.excludedUnit.heading) + FixedMath.sin(this.heading) * FixedMath.sin(GameState.excludedUnit.heading) >> 8) > FixedMath.cos(32)) {
                if (FixedMath.cos(this.heading) * ty < FixedMath.sin(this.heading) * tx) {
                    handleEvent(38, 25, actionCost);
                } else {
                    handleEvent(38, 24, actionCost);
                }
                return true;
            }
        }
        // Every other case that passed the entry checks still commits to event 23.
        handleEvent(38, 23, actionCost);
        return true;
    }

    private final boolean tryEngageNearby(int targetX, int targetY) {
        if (16 == GameCanvas.screenMode)
            return false;
        boolean rval = false;
        int h = FixedMath.distance(targetX - RaceCourse.posX, targetY - RaceCourse.posY);
        int idx = GameState.allUnits.length;

        while (idx-- > 0) {
            Car otherCar;
            // Skip this car, cars flagged with bit 1, and cars already in subtype 14 or 10.
            if ((otherCar = GameState.allUnits[idx]) == this || (otherCar.flags & 1) != 0 || (otherCar.action == 38 && (otherCar.actionSubtype == 14 || otherCar.actionSubtype == 10))) {
                continue;
            }

            int dist = FixedMath.distance(targetX - otherCar.posX, targetY - otherCar.posY);
            if (dist < 160) {
                int alignment = FixedMath.cos(this.heading) * FixedMath.cos(otherCar.heading) + FixedMath.sin(this.heading) * FixedMath.sin(otherCar.heading) >> 8;
                int order = 0;
                // Opponents within 160 of the target get subtype 14. setTarget is called once per
                // such opponent with its own order. All others in range get subtype 10.
                if (otherCar.side != this.side && (GameState.excludedUnit != this || alignment > FixedMath.cos(16))) {
                    rval = true;
                    // Order is 2 for close alignment (above cos 21), or when this is not the
                    // excluded unit and the target is more than 240 from the course. It is 1
                    // between cos 42 and cos 21, and 0 otherwise.
                    if (alignment <= FixedMath.cos(21) && (GameState.excludedUnit == this || h <= 240)) {
                        if (alignment > FixedMath.cos(42))
                            order = 1;
                    } else {
                        order = 2;
                    }
                    GameState.setTarget(this, targetX, targetY, order);
                    otherCar.handleEvent(38, 14, 18);
                } else {
                    otherCar.handleEvent(38, 10, 18);
                }
            }
        }
        return rval;
    }

    private final boolean markThreatenedEnemies(int actionCost) {
        boolean rval = false;

        int from = 11 - slot;
        for (int to = from + 11; from != to; from++) {
            Car targetCar;
            if ((targetCar = GameState.allUnits[from]).finished) continue;
            Car targetCar2 = targetCar;
            Car this2 = this;

            if (targetCar2 == null
                    || targetCar2.side == this2.side
                    || (targetCar2.abilities & 4) == 0
                    || targetCar2.finished
                    || (targetCar2.flags & 1) != 0
                    || (targetCar2.action == 38 && (targetCar2.actionSubtype == 10 || targetCar2.actionSubtype == 14 || targetCar2.actionSubtype == 23 || targetCar2.actionSubtype == 24 || targetCar2.actionSubtype == 25))) {
                continue;
            }
            boolean proximity = false;
            // Only mark an opponent within 480 whose statusBytes[3] >> 2 does not exceed this
            // car's.
            if (FixedMath.distance(targetCar2.posX - this2.posX, targetCar2.posY - this2.posY) <= 480
                    && this2.statusBytes[3] >> 2 >= targetCar2.statusBytes[3] >> 2) {
                targetCar2.handleEvent(38, 10, 17);
                proximity = true;
            }
            if (proximity)
                rval = true;
        }

        return rval;
    }

    private final boolean tryFlee(int actionCost) {
        if (GameState.excludedUnit == null
                || GameState.excludedUnit.side == this.side
                || (GameState.excludedUnit.abilities & 2) == 0
                || RaceCourse.posZ > 72) {
            return false;
        }

        if ((this.abilities & 1) != 0) {
            // Fleeing needs ability bit 1, bitsLeft below 420, and the aim within 42 angle units
            // of the heading.
            if (this.bitsLeft < 420 && FixedMath.cos(this.heading) * aimX + FixedMath.sin(this.heading) * aimY > FixedMath.cos(42) * this.bitsLeft) {
                this.heading = FixedMath.atan2(this.aimX, this.aimY);
                this.velX = FixedMath.cos(this.heading) * this.speed3 >> 8;
                this.velY = FixedMath.sin(this.heading) * this.speed3 >> 8;
                handleEvent(38, 22, actionCost);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    private final boolean tryDefend() {
        if (GameState.backupUnit != null && GameState.backupUnit.side == this.side) {
            return false;
        }

        // The height bands checked in this order are: 142 to 428 at sample 2, at most 142 at
        // sample 4, above 428 to 571 at sample 2, and above 571 to 713 at sample 6. The first
        // match wins.
        RaceCourse.samplePath(2);
        if (RaceCourse.tempZ <= 428
                && RaceCourse.tempZ >= 142
                && FixedMath.distance(this.posX - RaceCourse.tempX, this.posY - RaceCourse.tempY) < 240) {
            handleEvent(38, 28, 35);
            return true;
        }
        RaceCourse.samplePath(4);
        if (RaceCourse.tempZ <= 142
                && FixedMath.distance(this.posX - RaceCourse.tempX, this.posY - RaceCourse.tempY) < 240) {
            handleEvent(38, 27, 35);
            return true;
        }
        RaceCourse.samplePath(2);
        if (RaceCourse.tempZ > 428
                && RaceCourse.tempZ <= 571
                && FixedMath.distance(this.posX - RaceCourse.tempX, this.posY - RaceCourse.tempY) < 240) {
            handleEvent(38, 30, 35);
            return true;
        }
        RaceCourse.samplePath(6);
        if (RaceCourse.tempZ > 571
                && RaceCourse.tempZ <= 713
                && FixedMath.distance(this.posX - RaceCourse.tempX, this.posY - RaceCourse.tempY) < 240) {
            handleEvent(38, 31, 35);
            return true;
        }
        return false;
    }

    private final boolean chooseAction() {
        // Side 0 only acts while the course x is negative. Side 1 only acts while it is zero or
        // positive.
        if (((RaceCourse.posX < 0) ^ (side == 0))) {
            return false;
        }

        // Defensive play applies inside the band |y| < 3753 and beyond |x| > 10624, and only when
        // the backup unit is not on this side.
        if ((this.posY < 3753 && this.posY > -3753) && (this.posX > 10624 || this.posX < -10624)
                && (GameState.backupUnit == null || GameState.backupUnit.side != this.side)) {
            if (tryDefend()) {
                return true;
            }
            if (!this.blocked2) {
                Car car = this;
                if ((RaceCourse.bisectPath(22) & 12) != 0 && ((car.side != 0 || FixedMath.cos(car.heading) > 0) && (car.side != 1 || FixedMath.cos(car.heading) < 0))) {
                    int headingD, headingC;
                    if (((car.side == 0 && car.posX < -12032 && car.posX > -13440) || (car.side == 1 && car.posX > 12032 && car.posX < 13440))
                            && car.posY < 2345 && car.posY > -2345) {
                        headingD = FixedMath.cos(64);
                        headingC = FixedMath.sin(64);
                    } else {
                        headingD = FixedMath.cos(car.heading + 64);
                        headingC = FixedMath.sin(car.heading + 64);
                    }
                    int result[] = new int[3];
                    int index = -1;
                    RaceCourse.samplePath(0);
                    int prevX = RaceCourse.tempX;
                    int prevY = RaceCourse.tempY;
                    int prevZ = RaceCourse.tempZ;
                    int cnt = 0;
                    // find the first path segment crossed by the car's heading line
                    while (true) {
                        // At most 15 path segments are tested. index holds the segment number, and
                        // it stays -1 when none is crossed.
                        if (cnt < 15) {
                            RaceCourse.samplePath(cnt + 1);
                            int tempX = RaceCourse.tempX;
                            int tempY = RaceCourse.tempY;
                            int tempZ = RaceCourse.tempZ;
                            if (FixedMath.intersects(prevX, prevY, tempX, tempY, car.posX, car.posY, headingD, headingC)) {
                                result[0] = prevX + tempX >> 1;
                                result[1] = prevY + tempY >> 1;
                                result[2] = prevZ + tempZ >> 1;
                                index = cnt;
                                break;
                            } else {
                                prevX = tempX;
                                prevY = tempY;
                                prevZ = tempZ;
                                cnt++;
                            }
                        } else {
                            break;
                        }
                    }

                    if (index != -1) {
                        int toX = result[0] - car.posX;
                        int toY = result[1] - car.posY;
                        int distance = FixedMath.distance(toX, toY);
                        int px = car.posX,
                                py = car.posY;
                        if (distance != 0) {
                            // Projected travel toward the crossing scales with the segment count.
                            // The crossing must be at least this far and at least 240 away.
                            int reach = ((GameState.carIndexGroups[car.side][13] << 8) * index) / distance;
                            px += (toX * reach) >> 8;
                            py += (toY * reach) >> 8;
                        }
                        if (result[0] <= 13440 && result[0] >= -13440 && distance >= 240
                                && distance >= FixedMath.distance(car.posX - px, car.posY - py)) {

                            int aimAngle = FixedMath.atan2(toX, toY);

                            boolean aiming = (car.side == 0) ^ ((FixedMath.sin(aimAngle - car.heading)) < 0);
                            int dirX = FixedMath.cos(aimAngle);
                            int dirY = FixedMath.sin(aimAngle);
                            int absD = dirX >= 0 ? dirX : -dirX;
                            int headC;
                            if (dirY >= 0) {
                                if (dirY < absD >> 1) {
                                    headC = 2;
                                } else {
                                    headC = 3;
                                }
                            } else if (dirY > -(absD >> 1)) {
                                headC = 2;
                            } else {
                                headC = 1;
                            }

                            // headC is 1 to 3 here, so it always ends as 0 to 2. The first table
                            // then spans boardBytes[60..101] and the second spans [4..49].
                            if (headC != 0) {
                                if (headC < 4) {
                                    headC--;
                                } else {
                                    headC -= 2;
                                }
                            }

                            px = car.posX;
                            py = car.posY;
                            int bestDiff = 8388607;
                            int reachedDist = -1;
                            boolean overshoot = false;
                            int cutoff = -1;
                            int aiAngle = -1;
                            for (int step = 0; step < 10; step++) {
                                int tableIdx = 60 + (headC << 4) + step;
                                px += (GameState.boardBytes[tableIdx] * dirX) >> 8;
                                py += (GameState.boardBytes[tableIdx] * dirY) >> 8;
                                int[] substitute = car.predictTargetPosition(step >> 1, px, py, aiming, false);
                                // Keep the candidate that lands beyond the crossing with the
                                // closest height match. The second pass also requires landing
                                // below the crossing height and marks overshoot.
                                if (FixedMath.distance(car.posX - substitute[0], car.posY - substitute[1]) > FixedMath.distance(car.posX - result[0], car.posY - result[1])
                                        && FixedMath.abs(substitute[2] - result[2]) < bestDiff) {
                                    reachedDist = FixedMath.distance(substitute[0] - car.posX, substitute[1] - car.posY);
                                    aiAngle = FixedMath.distance(result[0] - car.posX, result[1] - car.posY);
                                    overshoot = false;
                                    cutoff = step;
                                    bestDiff = FixedMath.abs(substitute[2] - result[2]);
                                }
                            }

                            px = car.posX;
                            py = car.posY;
                            for (int step = 4; step < 10; step++) {
                                int tableIdx = 0 + (headC * 20) + step;
                                px += (GameState.boardBytes[tableIdx] * dirX) >> 8;
                                py += (GameState.boardBytes[tableIdx] * dirY) >> 8;
                                int[] substitute2 = car.predictTargetPosition(step >> 1, px, py, aiming, true);
                                if (FixedMath.distance(car.posX - substitute2[0], car.posY - substitute2[1]) > FixedMath.distance(car.posX - result[0], car.posY - result[1])
                                        && result[2] > substitute2[2]
                                        && FixedMath.abs(substitute2[2] - result[2]) < bestDiff) {
                                    reachedDist = FixedMath.distance(substitute2[0] - car.posX, substitute2[1] - car.posY);
                                    aiAngle = FixedMath.distance(result[0] - car.posX, result[1] - car.posY);
                                    cutoff = step;
                                    overshoot = true;
                                    bestDiff = FixedMath.abs(substitute2[2] - result[2]);
                                }
                            }

                            // cutoff stays -1 when no candidate fits, so nothing is committed
                            // then. reachedDist exceeds the crossing distance, which is at least
                            // 240, so the division is never by zero.
                            if (index < cutoff) {
                                car.aimAngle = aimAngle;
                                if (reachedDist != -1) {
                                    car.aimRange = (aiAngle << 8) / reachedDist;
                                }
                                car.blocked = overshoot;
                                car.aiming = aiming;
                                car.blocked2 = true;
                            }
                        }
                    }
                }
            }


            // A planned move waits (15 - statusBytes[5]) >> 2 extra ticks past cooldown2. Example:
            // statusBytes[5] 3 waits 3 ticks.
            if (this.blocked2 && GameCanvas.cameraPan >= (cooldown2 + ((15 - this.statusBytes[5]) * 1 >> 2))) {
                if (this.blocked) {
                    if (this.aiming) {
                        handleEvent(38, 33, 38);
                    } else {
                        handleEvent(38, 32, 38);
                    }
                } else {
                    if (this.aiming) {
                        handleEvent(38, 34, 38);
                    } else {
                        handleEvent(38, 35, 38);
                    }
                }
                this.blocked2 = false;
                return true;
            }
            Car car = this;
            Car car2;
            if ((car2 = GameState.backupUnit) != null
                    && car2.side != car.side
                    && (car2.abilities & 2) != 0) {
                boolean flag = false;
                if (RaceCourse.posZ <= 142
                        && RaceCourse.posY <= 5161
                        && RaceCourse.posY >= -5161
                        && (RaceCourse.posX <= -9216 || RaceCourse.posX >= 9216)
                        && car.posY <= 3753
                        && car.posY >= -3753
                        && ((car.side != 0 || car.posX <= -10624)
                        && (car.side != 1 || car.posX >= 10624))) {
                    // Predict the course six velocity steps ahead. The car reacts only if that
                    // point is not behind its heading and some predicted point comes within 816.
                    int leadX = RaceCourse.posX + 6 * car2.velX - car.posX;
                    int leadY = RaceCourse.posY + 6 * car2.velY - car.posY;
                    if (leadX * FixedMath.cos(car.heading) + leadY * FixedMath.sin(car.heading) >= 0) {
                        // closest approach of the predicted path over the next steps
                        int nearest = 8388607;
                        for (int step = 0; step <= 6; step++) {
                            int dx;
                            int dy;
                            if (step == 6) {
                                dx = leadX;
                                dy = leadY;
                            } else {
                                dx = (RaceCourse.posX + (step * car2.velX)) - car.posX;
                                dy = (RaceCourse.posY + (step * car2.velY)) - car.posY;
                            }

                            int dist;
                            if ((dist = FixedMath.distance(dx, dy)) < nearest) {
                                nearest = dist;
                            }
                        }
                        if (nearest <= 816) {

                            car.handleEvent(38, 13, 38);
                            flag = true;
                        }
                    }
                }

                if (flag) {

                    return true;
                }
            }
        }
        // The fallbacks below run in priority order, and the first that acts wins.
        if (GameState.inputFlags != 0) {
            return false;
        }

        if (passToBest(1100, 581, 2, 32)) {
            return true;
        }

        if (GameState.activeUnits[1 - this.side] != null
                && GameState.activeUnits[this.side] != null
                && GameState.excludedUnit != null
                && GameState.excludedUnit.side == this.side
                && GameState.sideScores[1 - this.side][3] - GameState.sideScores[this.side][3] < 15
                && kickIntoSpace(32, true)) {

            return true;
        }

        if (((this.side == 0 && this.posX > -10624)
                || (this.side == 1 && this.posX < 10624)
                || this.posY > 4649
                || this.posY < -4649)
                && kickIntoSpace(32, false)) {

            return true;
        }

        return tryPrecisionShot();
    }

    private final boolean rollSkill(int part) {
        // statusBytes[part] from 0 to 15 gives a 1 in 4 down to a 1 in 1 chance of true.
        return 0 == FixedMath.random(4 - (this.statusBytes[part] >> 2));
    }

    private final void accelerate(int delta) {
        int step = delta * GameState.cellScale;

        this.scale += step;
        // The colour factor adds |step| * factor / 256 in both directions. Example: step -100 with
        // factor 64 gives a change of -75.
        this.scale += FixedMath.abs(step) * GameState.colorRows[this.side][this.mixType] >> 8;

        // scale is clamped to 0..65536.
        if (this.scale < 0) {
            this.scale = 0;
            return;
        }

        if (this.scale > 65536) {
            this.scale = 65536;
        }
    }

    public static final void updateThrottles(int delta) {

        Car car2;
        int boost;
        int idx = GameState.allUnits.length;
        while (idx-- > 0) {
            car2 = GameState.allUnits[idx];
            // Example: delta 1 with factor 0 adds 1024. Only the upper bound 65536 is applied
            // here.
            boost = (delta << 2) * (256 + GameState.colorRows[car2.side][car2.mixType]);
            car2.scale = FixedMath.min(65536, car2.scale + boost);
        }
    }
}
