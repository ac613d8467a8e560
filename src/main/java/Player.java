public final class Car {

    // The required alignment grows linearly with distance between 349 and 581.
    private static boolean isAlignedEnough(int distance) {
        // Kicks shorter than 279 need no alignment, and from 279 to 349 the loose threshold
        // applies. The static kickAlignment is read here, so it must belong to the kick being
        // judged.
        if (distance < 279) {
            return true;
        }
        int threshold;
        if (distance > 581) {
            threshold = ALIGN_TIGHT;
        } else {
            threshold = ALIGN_LOOSE;
            if (distance > 349) {
                // For example, distance 465 adds 116 * ALIGN_SLOPE >> 8, half the gap from loose
                // to tight.
                threshold += (distance - 349) * ALIGN_SLOPE >> 8;
            }
        }
        if (kickAlignment >= threshold) {
            return true;
        }
        return false;
    }

    /**
     * Picks an animation kind for the vector held in the static kick fields, may slide the player
     * toward the ball, then starts the move. A false return always comes before the player is
     * moved.
     */
    private final boolean performKick(int followUp) {
        int kickType;
        // States 5 and 25 always use kind 26. States 35 and 10 choose 11 or 12 by speed and lift,
        // and all four skip the reach check.
        if (action != 5 && action != 25) {
            if (action != 35 && action != 10) {
                int cos = FixedMath.cos(heading);
                int sin = FixedMath.sin(heading);
                int volley;
                // A volley needs all of these: the player outside |posX| < 4480, skill 35, statusBytes 0
                // and 1 summing to at least 28, speed above 581, kickVx opposing the heading's x
                // sign, and the ball at height 428 to 481 six steps ahead.
                if (this.posX > -4480 && this.posX < 4480) {
                    volley = 0;
                } else if (!abilities2.hasFrames(35)) {
                    volley = 0;
                } else if (statusBytes[0] + statusBytes[1] >= 28 && kickSpeed > 581 && ((cos >= 0 ? 1 : 0) ^ (kickVx < 0 ? 1 : 0)) == 0) {
                    RaceCourse.samplePath(6);
                    volley = RaceCourse.tempZ >= 428 && RaceCourse.tempZ <= 481 ? 1 : 0;
                } else {
                    volley = 0;
                }
                int steps;
                if (volley != 0) {
                    steps = 6;
                    kickType = 19;
                } else {
                    int header;
                    if (abilities2.hasFrames(25) && abilities2.hasFrames(26)) {
                        // Headers only meet a ball that is not moving along the heading direction.
                        if (cos * RaceCourse.velX + sin * RaceCourse.velY > 0) {
                            header = 0;
                        } else {
                            RaceCourse.samplePath(3);
                            if (RaceCourse.tempZ >= 428 && RaceCourse.tempZ <= 481) {
                                // Header power is capped at the incoming ball's speed plus 116
                                // when pendingVx points against the heading's x sign and |sin| <
                                // 2|cos|, plus 232 otherwise. The cap never exceeds 581.
                                int limit = FixedMath.length3(RaceCourse.velX, RaceCourse.velY, RaceCourse.velZ);
                                if (((cos >= 0 ? 1 : 0) ^ (pendingVx < 0 ? 1 : 0)) == 0 && FixedMath.abs(sin) < FixedMath.abs(cos << 1)) {
                                    limit += 116;
                                } else {
                                    limit += 232;
                                }
                                if (limit > 581) {
                                    limit = 581;
                                }
                                if (kickSpeed > limit) {
                                    // For example, kickSpeed 700 with limit 581 gives scale 212,
                                    // so vx 700 becomes 579 and the direction is kept.
                                    int scale = (limit << 8) / kickSpeed;
                                    kickVx = kickVx * scale >> 8;
                                    kickVy = kickVy * scale >> 8;
                                    kickVz = kickVz * scale >> 8;
                                    kickSpeed = limit;
                                }
                                header = 1;
                            } else {
                                header = 0;
                            }
                        }
                    } else {
                        header = 0;
                    }
                    if (header != 0) {
                        steps = 3;
                        kickType = 16;
                    } else {
                        int highHeader;
                        if (abilities2.hasFrames(24) && abilities2.hasFrames(27)) {
                            if (cos * RaceCourse.velX + sin * RaceCourse.velY > 0) {
                                highHeader = 0;
                            } else {
                                RaceCourse.samplePath(3);
                                if (RaceCourse.tempZ >= 481 && RaceCourse.tempZ <= 552) {
                                    int limit = FixedMath.length3(RaceCourse.velX, RaceCourse.velY, RaceCourse.velZ);
                                    if (((cos >= 0 ? 1 : 0) ^ (pendingVx < 0 ? 1 : 0)) == 0 && FixedMath.abs(sin) < FixedMath.abs(cos << 1)) {
                                        limit += 116;
                                    } else {
                                        limit += 232;
                                    }
                                    if (limit > 581) {
                                        limit = 581;
                                    }
                                    if (kickSpeed > limit) {
                                        int scale = (limit << 8) / kickSpeed;
                                        kickVx = kickVx * scale >> 8;
                                        kickVy = kickVy * scale >> 8;
                                        kickVz = kickVz * scale >> 8;
                                        kickSpeed = limit;
                                    }
                                    highHeader = 1;
                                } else {
                                    highHeader = 0;
                                }
                            }
                        } else {
                            highHeader = 0;
                        }
                        if (highHeader != 0) {
                            steps = 3;
                            kickType = 17;
                        } else {
                            int backwardKick;
                            // Kind 18 needs speed above 581 with kickVx along the heading's x sign,
                            // skill 34, and the ball at height 142 to 321 three steps ahead.
                            if (kickSpeed > 581 && ((cos >= 0 ? 1 : 0) ^ (kickVx > 0 ? 1 : 0)) == 0) {
                                if (!abilities2.hasFrames(34)) {
                                    backwardKick = 0;
                                } else {
                                    RaceCourse.samplePath(3);
                                    backwardKick = RaceCourse.tempZ >= 142 && RaceCourse.tempZ <= 321 ? 1 : 0;
                                }
                            } else {
                                backwardKick = 0;
                            }
                            if (backwardKick != 0) {
                                steps = 3;
                                kickType = 18;
                            } else {
                                // Lifted kicks inside the ALIGN_TIGHT cone of the heading go
                                // forward as kind 7 or 5. Those pointing back past the mirrored
                                // cone are refused, and anything else becomes a side kick of kind
                                // 8 or 6.
                                if (kickVz > 69) {
                                    int forward = kickVx * cos + kickVy * sin;
                                    int flat = FixedMath.distance(kickVx, kickVy);
                                    if (forward > flat * ALIGN_TIGHT) {
                                        if (kickSpeed < 581 && abilities2.hasFrames(19)) {
                                            steps = 4;
                                            kickType = 7;
                                        } else {
                                            if (!abilities2.hasFrames(11)) {
                                                return false;
                                            }
                                            steps = 3;
                                            kickType = 5;
                                        }
                                    } else {
                                        if (forward < -flat * ALIGN_TIGHT) {
                                            return false;
                                        }
                                        if (kickSpeed < 581 && FixedMath.abs(sin) < FixedMath.abs(cos >> 1) && abilities2.hasFrames(20) && abilities2.hasFrames(21)) {
                                            steps = 5;
                                            kickType = 8;
                                        } else {
                                            if (!abilities2.hasFrames(17) || !abilities2.hasFrames(18)) {
                                                return false;
                                            }
                                            steps = 4;
                                            kickType = 6;
                                        }
                                    }
                                } else if (speed3 > 54 && abilities2.hasFrames(10)) {
                                    steps = 1;
                                    kickType = 9;
                                } else {
                                    if (!abilities2.hasFrames(9)) {
                                        return false;
                                    }
                                    steps = 1;
                                    kickType = 15;
                                }
                                // Every lifted and ground kind fails if the ball will be above 142
                                // when the foot arrives.
                                RaceCourse.samplePath(steps);
                                if (RaceCourse.tempZ > 142) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                // Where the foot will be once the kick animation has played its steps
                int kickX = this.posX;
                int kickY = this.posY;
                // Only kinds up to 13 have stepping offsets; kinds 15 to 19 strike from the
                // current spot. The offsets are local sums rotated by heading, and cos and sin
                // carry 8 fractional bits, hence the >> 8.
                if (kickType <= 13) {
                    int offsetX = 0;
                    int offsetY = 0;
                    short[][] offsets = blockTable[kickType];
                    for (int step = 0; step < steps; step++) {
                        offsetX += offsets[step][0];
                        offsetY += offsets[step][1];
                    }
                    kickX += cos * offsetX - sin * offsetY >> 8;
                    kickY += sin * offsetX + cos * offsetY >> 8;
                }
                int dx = RaceCourse.posX - kickX;
                int dy = RaceCourse.posY - kickY;
                int reach;
                // A ball behind the foot must be within 120, and one ahead within 240.
                if (dx * cos + dy * sin < 0) {
                    reach = 120;
                } else {
                    reach = 240;
                }
                int distance;
                // Out of reach by up to 150, the player is slid toward the ball until it is reach
                // - 20 away. For example, reach 240 and distance 300 give scale 68, a step of
                // about 79.
                if ((distance = FixedMath.distance(dx, dy)) > reach - 20) {
                    if (distance > reach + 150) {
                        return false;
                    }
                    int scale = (distance - reach + 20 << 8) / distance;
                    this.posX += dx * scale >> 8;
                    this.posY += dy * scale >> 8;
                    updateTargetInfo();
                }
            } else if (kickSpeed <= 581 && kickVz <= 69) {
                kickType = 12;
            } else {
                kickType = 11;
            }
        } else {
            kickType = 26;
        }
        // The static kick fields are shared by all players, so the vector is copied here before
        // handleEvent.
        pendingVx = kickVx;
        pendingVy = kickVy;
        pendingVz = kickVz;
        handleEvent(38, kickType, followUp);
        return true;
    }

    /**
     * Returns the first teammate with a clear, aimable pass, otherwise the best fallback. For a
     * stored fallback the static kick fields are rewritten with its vector.
     */
    public final Car findPassTarget(int arc, int maxSpeed, boolean strict, boolean precise) {
        Car best = null;
        int bestDistance = 8388607;
        boolean bestClear = false;
        int bestVx = 0;
        int bestVy = 0;
        int bestVz = 0;
        int bestSpeed = 0;
        byte[] lineup = GameState.boardRows[side];
        for (int slot = 0; slot < 11; slot++) {
            Car mate;
            // A strict pass stops at the passer's own slot, so only earlier slots are tried. The
            // first finished mate ends the scan.
            if ((mate = GameState.allUnits[lineup[slot]]) == this) {
                if (strict) {
                    break;
                }
            } else {
                if (mate.finished) {
                    break;
                }
                if (mate.action != 29 && (!strict || (mate.flags & 1) == 0) && mate.delayA <= 13440 && mate.delayA >= -13440 && mate.delayB <= 8704
                        && mate.delayB >= -8704) {
                    int result;
                    if ((result = aimAt(mate.delayA, mate.delayB, 0, arc, maxSpeed, precise)) == 0) {
                        boolean clear;
                        if ((clear = isClearPath(1024)) && (strict || kickAlignment > ALIGN_PASS)) {
                            return mate;
                        }
                        // Once a clear candidate is stored it is never replaced. Otherwise a
                        // non-strict pass prefers the shortest kick.
                        if (!bestClear && (clear || !strict && kickDistance < bestDistance)) {
                            best = mate;
                            bestDistance = kickDistance;
                            bestClear = clear;
                            bestVx = kickVx;
                            bestVy = kickVy;
                            bestVz = kickVz;
                            bestSpeed = kickSpeed;
                        }
                    } else if (result == 3 && !bestClear && !strict && kickDistance < bestDistance) {
                        best = mate;
                        bestDistance = kickDistance;
                        int scale = (maxSpeed << 8) / kickSpeed;
                        bestVx = kickVx * scale >> 8;
                        bestVy = kickVy * scale >> 8;
                        bestVz = kickVz * scale >> 8;
                        bestSpeed = maxSpeed;
                    }
                }
            }
        }
        // Later aimAt calls overwrote the static fields, so the stored best is written back.
        if (best != null) {
            kickVx = bestVx;
            kickVy = bestVy;
            kickVz = bestVz;
            kickSpeed = bestSpeed;
        }
        return best;
    }

    private final boolean kickWithVelocity(int vx, int vy) {
        if (!isExposed()) {
            return false;
        }
        kickVx = vx;
        kickVy = vy;
        kickVz = 0;
        kickSpeed = FixedMath.length3(vx, vy, 0);
        return performKick(24);
    }

    private final boolean kickForward(int apexHeight, int power, int followUp) {
        if (!isExposed()) {
            return false;
        }
        int flatSpeed;
        if (apexHeight <= RaceCourse.posZ) {
            flatSpeed = power;
            kickVz = 0;
        } else {
            // rise is 42 per unit of height above the ball, with vz = sqrt(rise) and flat² + vz² =
            // power². For example, apex 900 from z 0 gives rise 37800 and vz 194, and power 651
            // then leaves flat 621. Power squared must be at least rise.
            int rise = (apexHeight - RaceCourse.posZ) * 21 << 1;
            flatSpeed = FixedMath.sqrt(power * power - rise);
            kickVz = FixedMath.sqrt(rise);
        }
        kickVx = flatSpeed * FixedMath.cos(heading) >> 8;
        kickVy = flatSpeed * FixedMath.sin(heading) >> 8;
        kickSpeed = power;
        return performKick(followUp);
    }

    private final boolean kickIntoSpace(int followUp, boolean open) {
        if (!isExposed()) {
            return false;
        }
        int apex;
        int power;
        if ((flags & 1) != 0) {
            apex = 2000;
            power = 837;
        } else if (RaceCourse.posZ > 428) {
            apex = 950;
            power = 418;
        } else {
            apex = 1100;
            power = 581;
        }
        // The time to rise to the apex plus the time to fall to 499, scaled by flightFactor,
        // bounds how far a chosen zone may be.
        int riseTime = FixedMath.sqrt(apex - RaceCourse.posZ << 8);
        int flightTime = (riseTime + FixedMath.sqrt(apex - 499 << 8)) * flightFactor >> 8;
        int liftSpeed = riseTime * liftFactor >> 8;
        int groundSpeed = FixedMath.sqrt(power * power - liftSpeed * liftSpeed);
        int maxDistance = flightTime * groundSpeed >> 8;
        short lowLimit;
        short highLimit;
        short bestColumn;
        int skipA;
        int skipB;
        if (side == 0) {
            lowLimit = -32767;
            highLimit = -32767;
            bestColumn = -32767;
            skipA = 225;
            skipB = 257;
        } else {
            lowLimit = 32767;
            highLimit = 32767;
            bestColumn = 32767;
            skipA = 254;
            skipB = 286;
        }
        int bestDx = 0;
        int bestDy = 0;
        int bestDistance = 0;
        int cos = FixedMath.cos(heading);
        int sin = FixedMath.sin(heading);
        // Zones come 32 to a row, so starting at 32 skips row 0. Columns 0 and 31 and the two
        // team-specific zones are never chosen.
        for (int zone = 32; zone < 480; zone++) {
            short column;
            if (zone != skipA && zone != skipB && (column = (short) (zone & 0x1f)) != 0 && column != 31) {
                short value = (short) (GameState.lightMap[zone] + 512);
                // After a pick, the bar becomes 3/4 of its value for zones at or beyond its column
                // and 4/3 for zones behind it, mirrored for side 1. For example, value 400 gives
                // limits 300 and 533.
                if (side == 0 && (column >= bestColumn && value > lowLimit || column <= bestColumn && value > highLimit)
                        || side == 1 && (column <= bestColumn && value < highLimit || column >= bestColumn && value < lowLimit)) {
                    GameState.setCameraCell(zone);
                    int dx = GameState.cameraX2 - posX;
                    int dy = GameState.cameraY2 - posY;
                    int distance;
                    if ((distance = FixedMath.distance(dx, dy)) < maxDistance) {
                        int minAlignment;
                        if (open) {
                            minAlignment = ALIGN_SPACE;
                        } else {
                            minAlignment = ALIGN_LOOSE;
                        }
                        if (dx * cos + dy * sin > distance * minAlignment) {
                            lowLimit = (short) (value * 3 / 4);
                            highLimit = (short) ((value << 2) / 3);
                            bestColumn = column;
                            bestDx = dx;
                            bestDy = dy;
                            bestDistance = distance;
                        }
                    }
                }
            }
        }
        // Zero means no zone qualified; a zone at the player's own spot could not pass the cone
        // test either.
        if (bestDistance == 0) {
            return false;
        }
        // When open, aimAt is not called at all. Otherwise aimAt's vector stands when it
        // returns 0, and the straight vector below is used only when it does not.
        if (open || aimAt(posX + bestDx, posY + bestDy, 481, apex, power, false) != 0) {
            // For example, distance 4000 with groundSpeed 500 gives scale 32, so dx 4000 becomes
            // 500.
            int scale = (groundSpeed << 8) / bestDistance;
            kickVx = bestDx * scale >> 8;
            kickVy = bestDy * scale >> 8;
            kickVz = liftSpeed;
            kickSpeed = power;
        }
        return performKick(followUp);
    }

    private final boolean tryTrapBall(int nextAction) {
        // Pending velocity is cleared so that no earlier kick vector remains with the new owner.
        if ((abilities & 4) != 0 && FixedMath.distance(RaceCourse.velX, RaceCourse.velY) <= 418) {
            animFrame = 0;
            pendingVx = 0;
            pendingVy = 0;
            pendingVz = 0;
            RaceCourse.followCar(this, false);
            setState(nextAction, true);
            return true;
        }
        return false;
    }

    private final boolean passTo(Car target, int arc, int maxSpeed, boolean strict, int followUp) {
        if (!isExposed()) {
            return false;
        }
        if (target != null && target != this) {
            int result;
            // Only result 0 gets the clear-path test, and a strict pass rejects every other
            // result.
            if ((result = aimAt(target.delayA, target.delayB, 0, arc, maxSpeed, true)) == 0) {
                if (strict && !isClearPath(1024) || !performKick(followUp)) {
                    return false;
                }
                return true;
            }
            if (strict) {
                return false;
            }
            if (result == 3) {
                int scale = (maxSpeed << 8) / kickSpeed;
                kickVx = kickVx * scale >> 8;
                kickVy = kickVy * scale >> 8;
                kickVz = kickVz * scale >> 8;
                kickSpeed = maxSpeed;
                return performKick(followUp);
            }
        } else if (strict) {
            return false;
        }
        // With no target, or a result other than 0 or 3, the fallback is a ground kick straight
        // ahead at 418.
        return kickForward(0, 418, followUp);
    }

    private final boolean passIntoSpace(Car receiver, boolean strict, int followUp) {
        if (!isExposed()) {
            return false;
        }
        int anchorX;
        int anchorY;
        if (receiver != null && receiver != this) {
            anchorX = receiver.posX;
            anchorY = receiver.posY;
        } else {
            if (strict) {
                return false;
            }
            anchorX = this.posX;
            anchorY = this.posY;
        }
        int spotX;
        if (side == 0) {
            spotX = anchorX + 1792;
        } else {
            spotX = anchorX - 1792;
        }
        int startY = anchorY + 1536;
        int bestX = 0;
        int bestY = 0;
        int bestScore = -8388607;
        // Try a 3 x 5 grid of spots ahead of the receiver
        for (int row = 0; row < 3; row++) {
            int spotY = startY;
            for (int col = 0; col < 5; col++) {
                // Clamping writes back into spotX, and later rows keep advancing from the clamped
                // value.
                if (side == 0 && spotX > 11904) {
                    spotX = 11904;
                } else if (side == 1 && spotX < -11904) {
                    spotX = -11904;
                }
                if (spotY > 7168) {
                    spotY = 7168;
                } else if (spotY < -7168) {
                    spotY = -7168;
                }
                int selfDistance = FixedMath.distance(spotX - this.posX, spotY - this.posY);
                int receiverDistance = FixedMath.distance(spotX - anchorX, spotY - anchorY);
                // Only spots farther from the passer than from the receiver, and that aimAt
                // accepts with result 0, are scored.
                if (selfDistance > receiverDistance && aimAt(spotX, spotY, 0, 0, 418, true) == 0) {
                    // Earliest time an opponent can reach the spot or cut the ball off
                    int minTime = 8388607;
                    // 32761 is 181 squared, the opponent run speed used for minTime. Drag is
                    // therefore the ball's squared speed minus the runner's, over 256, and it is
                    // the leading term of the intercept quadratic.
                    int drag = kickSpeed * kickSpeed - 32761 >> 8;
                    int opponent;
                    // Opponents fill the 11 player slots starting at 11 - slot.
                    int end = (opponent = 11 - this.slot) + 11;
                    for (; opponent != end; opponent++) {
                        Car other;
                        if (!(other = GameState.allUnits[opponent]).finished) {
                            int time;
                            // This is the plain run time at 181 per tick; the intercept test below
                            // can only lower minTime.
                            if ((time = FixedMath.distance(spotX - other.posX, spotY - other.posY) / 181) < minTime) {
                                minTime = time;
                            }
                            int dx = other.posX - this.posX;
                            int dy = other.posY - this.posY;
                            int approach;
                            // 43440 is 240 * 181: a reach of 240 that grows by 181 per tick folds
                            // into the linear term. When drag is positive and approach negative,
                            // both roots are negative, so the opponent is skipped.
                            if ((approach = dx * kickVx + dy * kickVy + 43440 >> 8) >= 0 || drag <= 0) {
                                // 57600 is 240 squared, so gap is zero or less when the opponent
                                // starts within reach of the passer.
                                int gap = dx * dx + dy * dy - 57600 >> 8;
                                int interceptTime;
                                if (drag == 0) {
                                    if (approach == 0) {
                                        continue;
                                    }
                                    // With equal speeds the squared term vanishes and t = gap / (2
                                    // * approach).
                                    interceptTime = gap / (approach << 1);
                                } else {
                                    int discriminant;
                                    if ((discriminant = approach * approach - drag * gap) < 0) {
                                        continue;
                                    }
                                    // This is the smaller root of drag*t² - 2*approach*t + gap =
                                    // 0, the first tick the ball comes within the opponent's
                                    // growing reach. A negative discriminant means it never does.
                                    interceptTime = (approach - FixedMath.sqrt(discriminant)) / drag;
                                }
                                if (interceptTime > 0 && interceptTime < minTime) {
                                    minTime = interceptTime;
                                }
                            }
                        }
                    }
                    int score;
                    // The score is the fastest opponent's margin over the later of the receiver's
                    // run at 136 per tick and the ball's flight. Using >= lets later spots win
                    // ties.
                    if ((score = minTime - FixedMath.max(receiverDistance / 136, kickDistance / kickSpeed)) >= bestScore) {
                        bestScore = score;
                        bestX = spotX;
                        bestY = spotY;
                    }
                }
                spotY -= 768;
            }
            if (side == 0) {
                spotX += 768;
            } else {
                spotX -= 768;
            }
        }
        // A strict pass needs a spot the receiver reaches strictly before any opponent.
        if (strict && bestScore <= 0) {
            return false;
        }
        // -8388607 survives only when no grid spot passed the distance and aim tests.
        if (bestScore != -8388607) {
            int result;
            if ((result = aimAt(bestX, bestY, 0, 0, 418, true)) == 0) {
                if (!performKick(followUp)) {
                    return false;
                }
                if (receiver != null) {
                    // The run spot is recorded only after the kick has gone ahead.
                    runSpot[0] = bestX;
                    runSpot[1] = bestY;
                    runner = receiver;
                }
                return true;
            }
            if (strict) {
                return false;
            }
            if (result == 3) {
                // 107008 is 418 << 8, so the vector is rescaled to speed 418 with its direction
                // kept.
                int scale = 107008 / kickSpeed;
                kickVx = kickVx * scale >> 8;
                kickVy = kickVy * scale >> 8;
                kickVz = kickVz * scale >> 8;
                kickSpeed = 418;
                return performKick(followUp);
            }
        }
        return passTo(receiver, 0, 418, strict, followUp);
    }

    private final boolean passToBest(int arc, int maxSpeed, int mode, int followUp) {
        if (!isExposed()) {
            return false;
        }
        // Mode 2 is strict, and findPassTarget leaves the vector in the static fields for
        // performKick. Only mode 0 falls back to a forward kick.
        if (findPassTarget(arc, maxSpeed, mode == 2, true) != null) {
            return performKick(followUp);
        }
        if (mode != 0) {
            return false;
        }
        return kickForward(0, 418, followUp);
    }

    private final boolean kickLong(int followUp) {
        if (!isExposed()) {
            return false;
        }
        int result;
        if (GameState.nearbyTargets[side] != null && GameState.nearbyTargets[side] != this) {
            result = aimAt(GameState.nearbyTargets[side].delayA, GameState.nearbyTargets[side].delayB, 499, 900, 651, false);
        } else {
            int targetX;
            if (side == 0) {
                targetX = 10624;
            } else {
                targetX = -10624;
            }
            result = aimAt(targetX, 0, 499, 900, 651, false);
        }
        // 166656 is 651 << 8, so the vector is rescaled to speed 651.
        if (result == 3) {
            int scale = 166656 / kickSpeed;
            kickVx = kickVx * scale >> 8;
            kickVy = kickVy * scale >> 8;
            kickVz = kickVz * scale >> 8;
            kickSpeed = 651;
        } else if (kickAlignment < -ALIGN_TIGHT && GameState.excludedUnit == this) {
            return kickForward(900, 651, followUp);
        }
        return performKick(followUp);
    }

    private final boolean loftToTeammate(int apex, int power, int followUp) {
        if (!isExposed()) {
            return false;
        }
        int riseTime = FixedMath.sqrt(apex - RaceCourse.posZ << 8);
        // Descent here ends at 481, not 499 as in kickIntoSpace.
        int flightTime = (riseTime + FixedMath.sqrt(apex - 481 << 8)) * flightFactor >> 8;
        kickVz = riseTime * liftFactor >> 8;
        kickSpeed = power;
        int groundSpeed = FixedMath.sqrt(power * power - kickVz * kickVz);
        int reach = flightTime * groundSpeed >> 8;
        int cos = FixedMath.cos(heading);
        int sin = FixedMath.sin(heading);
        byte[] lineup = GameState.boardRows[side];
        Car mate;
        for (int slot = 0; slot < 11 && !(mate = GameState.allUnits[lineup[slot]]).finished; slot++) {
            kickVx = mate.posX - posX;
            kickVy = mate.posY - posY;
            // Takes the first teammate whose distance is within 512 of the lofted reach and inside
            // the ALIGN_TIGHT cone. The passer has distance 0 and is skipped, and the first
            // finished mate ends the search.
            if ((kickDistance = FixedMath.distance(kickVx, kickVy)) != 0 && FixedMath.abs(kickDistance - reach) <= 512 && kickVx * cos + kickVy * sin >= kickDistance * ALIGN_TIGHT) {
                int scale;
                kickVx = (scale = (groundSpeed << 8) / kickDistance) * kickVx >> 8;
                kickVy = scale * kickVy >> 8;
                return performKick(followUp);
            }
        }
        // With no match, the ball is kicked straight ahead at groundSpeed with the same lift.
        kickVx = groundSpeed * cos >> 8;
        kickVy = groundSpeed * sin >> 8;
        return performKick(followUp);
    }

    private final boolean oneTwoPass(Car partner, boolean strict, int followUp) {
        // Teams other than the human team need option 0 to play one-twos.
        if (side != GameCanvas.playerIndex && !rollSkill(0)) {
            return false;
        }
        if (!isExposed()) {
            return false;
        }
        if (partner != null && partner != this) {
            int result;
            if ((result = aimAt(partner.delayA, partner.delayB, 0, 0, 581, true)) == 0) {
                if (strict && !isClearPath(1024) || !performKick(followUp)) {
                    return false;
                }
                // The run is planned only after the kick has gone ahead.
                planOneTwoRun(partner);
                return true;
            }
            if (strict) {
                return false;
            }
            if (result == 3) {
                // 148736 is 581 << 8.
                int scale = 148736 / kickSpeed;
                kickVx = kickVx * scale >> 8;
                kickVy = kickVy * scale >> 8;
                kickVz = kickVz * scale >> 8;
                kickSpeed = 581;
                return performKick(followUp);
            }
        }
        if (strict) {
            return false;
        }
        return kickForward(0, 418, followUp);
    }

    // After passing, the passer runs forward past the partner to receive the return ball
    private final boolean planOneTwoRun(Car partner) {
        if (partner != null && partner != this) {
            oneTwoPasser = this;
            // A side value other than 0 or 1 leaves runSpot[0] as it was.
            if (side == 0) {
                runSpot[0] = posX + 3840;
                if (runSpot[0] > GameState.laneLimits[side]) {
                    runSpot[0] = GameState.laneLimits[side];
                }
            } else if (side == 1) {
                runSpot[0] = posX - 3840;
                if (runSpot[0] < GameState.laneLimits[side]) {
                    runSpot[0] = GameState.laneLimits[side];
                }
            }
            // The run ends 2560 from the partner on the passer's side and is clamped to ±8704.
            if (partner.posY - posY >= 0) {
                runSpot[1] = partner.posY - 2560;
            } else {
                runSpot[1] = partner.posY + 2560;
            }
            if (runSpot[1] > 8704) {
                runSpot[1] = 8704;
            } else if (runSpot[1] < -8704) {
                runSpot[1] = -8704;
            }
            runner = this;
            return true;
        }
        return false;
    }

    private final boolean completeOneTwo() {
        // Only a teammate other than the passer returns the ball. If that pass fails, it waits 181
        // and heads for its restart spot when it is the restart taker, else for the ball's landing
        // spot, and still returns false.
        if (oneTwoPasser != null && oneTwoPasser.side == side && oneTwoPasser != this) {
            if (passIntoSpace(oneTwoPasser, false, 16)) {
                oneTwoPasser = null;
                return true;
            }
            animFrame = 181;
            if (GameState.activeUnits[side] == this) {
                setGoal(GameState.sideScores[side][0], GameState.sideScores[side][1], true, true);
            } else {
                setGoal(RaceCourse.posX, RaceCourse.posY, true, true);
            }
        }
        return false;
    }
}
