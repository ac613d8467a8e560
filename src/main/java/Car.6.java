public final class Car {

    private final void trackOpponent() {
        if (GameState.activeUnit == this) {
            setState(1, true);
        } else if (GameState.activeUnits[side] == this) {
            setState(14, true);
        } else if (GameState.side == side) {
            setState(16, true);
        } else {
            if (linkedUnit != null) {
                // Only acts when the two low bits of cameraPan are zero, one value in four.
                if ((GameCanvas.cameraPan & 3) == 0) {
                    int refX, refY;
                    if (linkedUnit == GameState.activeUnits[1 - side]) {
                        refX = GameState.sideScores[1 - side][0];
                        refY = GameState.sideScores[1 - side][1];
                        animFrame = GameState.carIndexGroups[side][4];
                    } else {
                        refX = linkedUnit.posX;
                        refY = linkedUnit.posY;
                        if (GameState.nearbyTargets[1 - side] == null
                                && !((side == 1) ^ (posX >= linkedUnit.posX))) {
                            animFrame = FixedMath.min(FixedMath.max(linkedUnit.speed3, 54), GameState.carIndexGroups[side][4]);
                        } else {
                            animFrame = GameState.carIndexGroups[side][4];
                        }
                    }
                    // The goal lies v12 units from the reference point along the line toward
                    // (±13440, 0). Each step of statusBytes[2] pulls it 32 units closer; at 4 the
                    // offset is 512 - 128 = 384 plus the group value.
                    int v5 = side == 0 ? -13440 : 13440;
                    int v6 = v5 - refX;
                    int v7 = 0 - refY;
                    int dist1 = FixedMath.distance(v6, v7);
                    int v12;
                    if (GameState.actionState == 10 || GameState.actionState == 6
                            || GameState.actionState == 9) {
                        // Bit groups 6, 0x38 and 0xc0 are tested in that order, and the first
                        // match wins.
                        v12 = (this.flags & 6) != 0 ? 768
                                : (this.flags & 0x38) != 0 ? 768
                                        : (this.flags & 0xc0) != 0 ? 768 : 0;
                    } else if ((this.flags & 6) != 0) {
                        v12 = GameState.carIndexGroups[this.side][1] + (512 - (statusBytes[2] << 5));
                    } else if ((this.flags & 0x38) != 0) {
                        v12 = GameState.carIndexGroups[this.side][2] + (512 - (statusBytes[2] << 5));
                    } else if ((this.flags & 0xc0) != 0) {
                        v12 = GameState.carIndexGroups[this.side][3] + (512 - (statusBytes[2] << 5));
                    } else {
                        v12 = 0;
                    }
                    setGoal(refX + v6 * v12 / dist1, refY + v7 * v12 / dist1, true, true);
                    extraFlags = 1;
                }
            } else {
                if (GameState.actionState == 6) {
                    setState(30, true);
                    return;
                }
                setGoal(targetX2, targetY2, true, true);
                if (GameState.nearbyTargets[1 - side] == null
                        && FixedMath.distance(targetX2 - posX, targetY2 - posY) <= 2560
                        && RaceCourse.posX != GameState.laneLimits[1 - side]) {
                    animFrame = 54;
                    extraFlags = 9;
                } else {
                    animFrame = GameState.carIndexGroups[side][4];
                    extraFlags = 1;
                }
            }
            int v8 = targetX;
            // Keeps the x goal within 12032 of centre on the unit's own end.
            if (side == 0 && v8 < -12032) {
                v8 = -12032;
                extraFlags = 1;
            } else if (side == 1 && v8 > 12032) {
                v8 = 12032;
                extraFlags = 1;
            }
            setGoal(v8, targetY, true, true);
        }
    }

    private final void waitAtCenter() {
        int v4, v5;
        if (GameState.actionState == 2) {
            setState(16, true);
        } else {
            if (GameState.upcomingPiece == null) {
                setGoal(0, 0, false, false);
                return;
            }
            int v7 = this.posX;
            v4 = this.posY;
            int v3 = 0;
            // True when the unit is on the same x side of the ball as upcomingPiece; it then heads
            // 768 past the ball to the other side. The y test does the same against a line 2560
            // from the ball toward the centre. Equal coordinates leave that axis unchanged.
            if ((GameState.upcomingPiece.posX > RaceCourse.posX) ^ (this.posX < RaceCourse.posX)) {
                if (this.posX < RaceCourse.posX) {
                    v3 = 1;
                    v7 = RaceCourse.posX + 768;
                } else if (this.posX > RaceCourse.posX) {
                    v3 = 1;
                    v7 = RaceCourse.posX - 768;
                }
            }
            v5 = v7;
            if (RaceCourse.posY > 0) {
                if ((GameState.upcomingPiece.posY > RaceCourse.posY - 2560)
                        ^ (this.posY < RaceCourse.posY - 2560)) {
                    if (this.posY > RaceCourse.posY - 2560) {
                        v3 = 1;
                        v4 = RaceCourse.posY - 3840;
                    } else if (this.posY < RaceCourse.posY - 2560) {
                        v3 = 1;
                        v4 = RaceCourse.posY - 1280;
                    }
                }
            } else if ((GameState.upcomingPiece.posY > RaceCourse.posY + 2560)
                    ^ (this.posY < RaceCourse.posY + 2560)) {
                if (this.posY < RaceCourse.posY + 2560) {
                    v3 = 1;
                    v4 = RaceCourse.posY + 3840;
                } else if (this.posY > RaceCourse.posY + 2560) {
                    v3 = 1;
                    v4 = RaceCourse.posY + 1280;
                }
            }
            // The goal is set only if an axis moved; an untouched axis keeps the current
            // coordinate.
            if (v3 != 0) {
                setGoal(v5, v4, true, true);
            }
            if (side == GameCanvas.playerIndex) {
                if (pendingCount != 0) {
                    pendingCount--;
                    return;
                } else {
                    // The old active unit gets an unforced 26 before this unit takes over with 6.
                    if ((GameCanvas.keyState[4] & 393216) != 0) {
                        GameState.activeUnit.setState(26, false);
                        GameState.activeUnit = this;
                        setState(6, true);
                    }
                    return;
                }
            }
        }
    }

    private final void attackNearest() {
        if (RaceCourse.velY != 0) {
            setState(16, true);
        } else if (GameState.excludedUnit != null) {
            GameState.excludedUnit.aimAt(posX, posY, 0, 528, 325, false);
            if (GameState.excludedUnit.isClearPath(0)) {
                animFrame = 0;
                setGoal(0, 0, false, false);
            } else {
                int v5 = GameState.cellAt(GameState.excludedUnit.posX, GameState.excludedUnit.posY);
                int v8 = RaceCourse.posY > 0 ? 1 : -1;
                int v7 = side == 0 ? 1 : -1;
                // The offsets are mirrored by side in x and by the ball's y sign in rows. Each row
                // adds 32 to the cell index. The first candidate within |x| < 13440 with a clear
                // path wins; if none qualifies the goal is left unchanged.
                for (int i = 0; i < GameState.bounceOffsets.length; i += 2) {
                    GameState.setCameraCell(v5 + v7 * GameState.bounceOffsets[i]
                            + (v8 * GameState.bounceOffsets[i + 1] << 5));
                    if (FixedMath.abs(GameState.cameraX2) < 13440) {
                        // aimAt changes excludedUnit's aim on every try, so after a failed search
                        // it stays aimed at the last candidate.
                        GameState.excludedUnit.aimAt(GameState.cameraX2, GameState.cameraY2, 0, 528, 325, false);
                        if (GameState.excludedUnit.isClearPath(0)) {
                            animFrame = 136;
                            setGoal(GameState.cameraX2, GameState.cameraY2, true, true);
                            break;
                        }
                    }
                }
            }
        }
    }

    private final void pauseBriefly() {
        if (pendingCount != 0) {
            pendingCount--;
            return;
        }
        alarmed = true;
        setPlan(6);
    }

    private final void standBy() {
        if (GameState.excludedUnit == null) {
            return;
        }
        if ((flags & 1) == 0 && (GameState.mode == 4 || GameState.mode == 5)) {
            return;
        }
        if (GameState.actionState == 6 && (flags & 1) == 0 && GameState.activeUnits[side] != this) {
            return;
        }
        if (GameCanvas.screenMode == 32) {
            return;
        }
        // pendingCount only counts down while action 9 or 10 is current or last.
        if (pendingCount != 0) {
            if (GameState.lastAction == 9 || GameState.actionState == 9 || GameState.lastAction == 10
                    || GameState.actionState == 10) {
                pendingCount--;
                return;
            }
        }
        if ((flags & 1) != 0) {
            setState(32, true);
        } else if (GameState.side == side) {
            setState(16, true);
        } else {
            setState(17, true);
        }
    }

    private final void circle() {
        boolean v2;
        switch (GameState.actionState) {
            case 6:
                v2 = (RaceCourse.posX > -10624 && RaceCourse.posX < 10624) || GameState.activeUnits[side] == this;
                break;
            case 10:
                v2 = GameState.backupUnit != null;
                break;
            default:
                v2 = true;
                break;
        }
        if (v2) {
            setState(16, false);
        } else if ((circleStep & 1) == 0) {
            setGoal(posX + circleOffsets[circleStep],
                    posY + circleOffsets[circleStep + 1], true, true);
            circleStep++;
        } else if (targetDist < 256) {
            if (pendingCount != 0) {
                pendingCount--;
                return;
            }
            pendingCount = FixedMath.random(11);
            circleStep = (circleStep + 1) % circleOffsets.length;
        }
    }

    private final void waitForRally() {
        if (pendingCount != 0) {
            pendingCount--;
        } else if (GameState.cursorX < 3) {
            return;
        } else {
            setPlan(10);
        }
    }

    private final void approachTarget() {
        if (RaceCourse.contactState != 0) {
            animFrame = 0;
            return;
        }
        if (chooseAction()) {
            return;
        }
        // Retargets on every third call: calls seeing 0 and 1 only count up.
        if ((abilities & 4) != 0) {
            if (pendingCount < 2) {
                pendingCount++;
                return;
            }
            pendingCount = 0;
            setChaseTarget(findPassTarget(1100, 581, false, false));
            return;
        }
        int v5, v4;
        if (GameState.activeUnits[side] == this) {
            v5 = GameState.sideScores[side][0];
            v4 = GameState.sideScores[side][1];
            // Dot product against |d| * cos(36): true when the target lies within 36 heading units
            // either side of heading.
            if ((v5 - posX) * FixedMath.cos(heading) + (v4 - posY) * FixedMath.sin(heading)
                    > FixedMath.distance(v5 - posX, v4 - posY) * frontCosine) {
                animFrame = GameState.carIndexGroups[side][14];
            } else {
                animFrame = GameState.carIndexGroups[side][13];
            }
        } else if (GameState.activeUnits[1 - side] != null) {
            v5 = GameState.sideScores[1 - side][0];
            v4 = GameState.sideScores[1 - side][1];
            animFrame = GameState.carIndexGroups[side][14];
        } else {
            v5 = RaceCourse.posX;
            v4 = RaceCourse.posY;
            animFrame = GameState.carIndexGroups[side][14];
        }
        setGoal(v5, v4, true, false);
        if (!shouldRetreat()) {
            setState(32, true);
        }
    }

    private final void flankTarget() {
        int v5, v8, v9;
        if (RaceCourse.contactState != 0) {
            animFrame = 0;
            animStep = 2;
            return;
        }
        if (chooseAction()) {
            return;
        }
        v5 = side == 0 ? -13440 : 13440;
        // && binds tighter than ||, so the sideScores[..][4] tie-break applies only when own
        // sideScores[side][3] is exactly 40.
        if (GameState.activeUnits[side] != null
                && (GameState.activeUnits[1 - side] == null
                        || GameState.sideScores[side][3] < GameState.sideScores[1 - side][3]
                        || GameState.sideScores[side][3] == 40
                                && GameState.sideScores[side][4] < GameState.sideScores[1 - side][4])) {
            v8 = GameState.activeUnits[side].posX;
            v9 = GameState.activeUnits[side].posY;
        } else if (GameState.activeUnits[1 - side] != null) {
            v8 = GameState.activeUnits[1 - side].posX;
            v9 = GameState.activeUnits[1 - side].posY;
        } else {
            v8 = RaceCourse.posX;
            v9 = RaceCourse.posY;
        }
        int v6 = v8 - v5;
        setWaypoint(posX + v6, posY + v9);
        if (this.velX * v5 > 0) {
            animFrame = 136;
        } else {
            animFrame = GameState.carIndexGroups[side][13];
        }
        if (FixedMath.abs(v6) < 256 && FixedMath.abs(v9) < 256) {
            setGoal(aimX, aimY, false, false);
            return;
        }
        int speed;
        if (((side == 0 && RaceCourse.posX < GameState.laneLimits[1] + 256)
                || (side == 1 && RaceCourse.posX > GameState.laneLimits[0] - 256))
                && GameState.activeUnits[1 - side] != null
                && (GameState.activeUnits[1 - side].abilities & 2) != 0) {
            speed = GameState.carIndexGroups[side][15];
        } else if ((side == 0 && GameState.laneLimits[1] > -2560)
                || (side == 1 && GameState.laneLimits[0] < 2560)) {
            speed = 3072;
        } else if ((side == 0 && GameState.laneLimits[1] < -7680)
                || (side == 1 && GameState.laneLimits[0] > 7680)) {
            speed = GameCanvas.screenMode == 32 ? 384 : 768;
        } else {
            // Blends linearly between 3072 at a lane limit of ±2560 and 768 at ±7680. v10 runs
            // from 0 to 256: for a limit of -5120 on side 0, (2560 - 5120) * 256 / -5120 = 128, so
            // speed = 3072 - 1152 = 1920. Unlike the branch above, this one ignores screen mode
            // 32.
            int v11;
            int v10;
            if (side == 0) {
                v10 = 2560 + GameState.laneLimits[1];
                v11 = v10 << 8;
                v10 = v11 / -5120;
            } else {
                v10 = 2560 - GameState.laneLimits[0];
                v11 = v10 << 8;
                v10 = v11 / -5120;
            }
            speed = 3072 + (v10 * -2304 >> 8);
        }
        // Scale the offset to the goal to a length of about speed, in 1/16 units.
        int v12 = v6 >> 4;
        int v13 = v9 >> 4;
        // The x part is weighted by 1024/256 = 4 and the y part by speed/256, so the length is
        // measured on a stretched grid; at speed 3072 each y step counts 12 times.
        int v14 = v12 << 10 >> 8;
        int v15 = v13 * speed >> 8;
        // The sum under the root is never zero here: the early return above leaves |v6| or |v9| at
        // least 256, so v12 or v13 is at least 16 in size. v13 times any speed chosen below (384
        // or more) stays nonzero after the shift.
        int v16 = (speed << 10) / FixedMath.sqrt(v14 * v14 + v15 * v15);
        setGoal((v16 * v12 >> 8) + v5, v16 * v13 >> 8, true, true);
        // The wait grows as statusBytes[5] falls: at 3 it is (15 - 3) >> 2 = 3 past cooldown2.
        if (GameCanvas.cameraPan >= cooldown2 + (1 * (15 - statusBytes[5]) >> 2)
                && shouldRetreat()) {
            setState(33, true);
        }
    }

    private final void idleWait() {
        if (pendingCount != 0) {
            pendingCount--;
        } else if (countdownA == 0) {
            setPlan(2);
        }
    }

    private final void enterField() {
        clearFlags = -1;
        velX = 0;
        velY = 0;
        setWaypoint(0, posY);
        extraFlags = 1;
        animFrame = 90;
        if (side == 0) {
            setGoal(-12288, posY, true, true);
        } else {
            setGoal(12288, posY, true, true);
        }
        RaceCourse.currentCar = this;
        RaceCourse.posZ = 35;
        // pendingCount carries over only when the prior event was 10.
        if (indexG != 10) {
            pendingCount = 0;
        }
        if (GameState.actionState == 2 || GameState.actionState == 6) {
            GameState.setActiveSide(side, false);
            GameState.setState(8);
        }
    }

    private final void scanTurn() {
        pendingCount++;
        int v4 = FixedMath.cos(heading);
        // Returns until the heading's cosine is past cos(32), facing +x for side 0 and -x for side
        // 1.
        if (side == 0 && v4 <= FixedMath.cos(32) || side == 1 && v4 >= -FixedMath.cos(32)) {
            return;
        }
        if (side == 0 && posX > -11776 || side == 1 && posX < 11776) {
            clearFlags = -2;
        } else if (pendingCount > 33) {
            if (GameState.actionState == 2) {
                setState(32, true);
            } else if (GameState.actionState == 8
                    && (FixedMath.random(4) != 0 || !passToBest(RaceCourse.posZ, 325, 2, 32))) {
                kickIntoSpace(32, false);
            }
        } else {
            if (GameState.activeUnit == this) {
                setState(10, true);
            }
        }
    }

    private final void disengage() {
        if (currentEvent != 10 && currentEvent != 35) {
            animStep = 2;
            clearFlags = 0;
            if (GameState.actionState == 8) {
                GameState.setState(2);
            }
        }
    }

    private final void evade() {
        if (alarmed) {
            clearFlags = -2;
            if (side == 0) {
                setGoal(-13184, 0, true, true);
            } else {
                setGoal(13184, 0, true, true);
            }
        }
        if (GameState.excludedUnit == null) {
            return;
        }
        if (aiChoice == 0) {
            if (pendingCount != 0) {
                pendingCount--;
                tryDefend();
                return;
            }
            setState(32, true);
            return;
        }
        if ((aiChoice == 1 || aiChoice == 2) ^ (side == 0)) {
            // Subtraction binds before &, so the quarter turn of 64 wraps into 0..255. XOR with
            // side mirrors the turn direction.
            aimAngle = heading - 64 & 255;
        } else {
            aimAngle = heading + 64 & 255;
        }
        aimRange = 256;
        switch (aiChoice) {
            case 1:
                handleEvent(38, 34, 38);
                break;
            case 2:
                handleEvent(38, 33, 38);
                break;
            case 3:
                handleEvent(38, 35, 38);
                break;
            case 4:
                handleEvent(38, 32, 38);
                break;
            default:
                break;
        }
    }

    /**
     * Events 38 and 19 are never stored here. While 38 is current, an unforced event is only
     * parked in lastChecked.
     */
    public final void setState(int event, boolean force) {
        if (event != 38 && event != 19) {
            if (currentEvent == 38 && !force) {
                lastChecked = event;
            } else {
                currentEvent = event;
                // In screen mode 16, from level 7 on, events 17 and 13 for the human side become
                // 30 while that side is GameState.side.
                if (GameCanvas.screenMode == 16 && 7 <= GameState.levelIndex && side == GameCanvas.playerIndex
                        && GameCanvas.playerIndex == GameState.side && (17 == event || 13 == event)) {
                    currentEvent = 30;
                    return;
                }
            }
        }
    }

    public final void pickStyle(boolean fullRange) {
        if (fullRange) {
            int roll;
            if ((roll = FixedMath.random(6)) < 2) {
                if (roll == 0) {
                    extraK = 0;
                    return;
                }
                extraK = 1;
                return;
            }
            if (roll >= 4) {
                extraK = 5;
                return;
            }
        } else if (FixedMath.random(5) == 0) {
            extraK = 1;
            return;
        }
        extraK = 3;
    }

    private final void updateMove() {
        if (clearFlags == -1) {
            return;
        }
        if (GameState.actionState != 16 && activeUnit != null && activeUnit != this) {
            if (targetDist > animFrame || activeUnit.clearFlags != -1) {
                // Followers are staggered by 0, 64, 128 or 192 in y from sampleRate, flipped when
                // cameraY is positive.
                int offset = (sampleRate & 3) << 6;
                if (cameraY > 0) {
                    offset = -offset;
                }
                setGoal(targetX, activeUnit.posY + offset, true, true);
                return;
            }
        } else if (targetDist > animFrame) {
            return;
        }
        clearFlags = -1;
        velX = 0;
        velY = 0;
    }

    private final void setPlan(int newPlan) {
        // Set directly because setState ignores event 19.
        currentEvent = 19;
        aiPhase = newPlan;
    }

    private final void executePlan() {
        // Bit 0 is set for -1 and clear for -2, so a held unit is released to -2 only once the
        // countdown is zero and there is no blocker.
        if ((clearFlags & 1) != 0) {
            if (GameCanvas.countdown != 0 || GameState.labels != null) {
                return;
            }
            clearFlags = -2;
        }
        int fallback;
        if (GameState.mode != 4 && GameState.mode != 5) {
            if ((flags & 1) != 0) {
                fallback = 32;
            } else {
                fallback = 16;
            }
        } else {
            fallback = 29;
        }
        updateKeyCounters();
        switch (aiPhase) {
            case 0:
                {
                    passToBest(0, 581, 0, fallback);
                    return;
                }
            case 1:
                {
                    int height;
                    int power;
                    // The power jumps to 2000 once aiState2[3] reaches 101. At 100 the height is
                    // 418 + 163 = 581, which is not above 581; at 101 it is 418 + 165 = 583.
                    if ((height = 418 + (aiState2[3] * 419 >> 8)) > 581) {
                        power = 2000;
                    } else {
                        power = 1100;
                    }
                    loftToTeammate(power, height, fallback);
                    return;
                }
            case 2:
                {
                    // random(4) is tried first, so passToBest runs only on a 0 roll; if it fails,
                    // kickIntoSpace takes over.
                    if (FixedMath.random(4) == 0 && passToBest(0, 581, 2, fallback)) {
                        break;
                    }
                    kickIntoSpace(fallback, false);
                    return;
                }
            case 3:
                {
                    // heading is borrowed for kickForward and must be restored afterwards. The ±25
                    // sign comes from which diagonal quadrant the unit is in.
                    int savedHeading = this.heading;
                    this.heading = angle;
                    if ((posX < 0) ^ (posY > 0)) {
                        this.heading -= 25;
                    } else {
                        this.heading += 25;
                    }
                    kickForward(1400, 418 + (aiState2[3] * 419 >> 8), fallback);
                    this.heading = savedHeading;
                    return;
                }
            case 4:
                {
                    int savedHeading = this.heading;
                    if ((posX < 0) ^ (posY > 0)) {
                        this.heading -= 25;
                    } else {
                        this.heading += 25;
                    }
                    passToBest(1400, 837, 0, fallback);
                    this.heading = savedHeading;
                    return;
                }
            case 5:
                {
                    tryLaunchMissile(fallback);
                    return;
                }
            case 6:
                {
                    tryBarrage(false, -1, fallback);
                    return;
                }
            case 7:
                {
                    if (isExposed()) {
                        int range;
                        // At 152 the range is 581 + 115 = 696, and from 153 on it is 698. The lift
                        // is 28 + 28 = 56 at 153 and jumps to 66 at 154.
                        if (aiState2[3] < 153) {
                            range = 581 + (aiState2[3] * 195 >> 8);
                        } else {
                            range = 698;
                        }
                        int lift;
                        if (aiState2[3] <= 153) {
                            lift = 28 + (aiState2[3] * 47 >> 8);
                        } else {
                            lift = 66 + ((aiState2[3] - 153) * 69 >> 8);
                        }
                        kickVx = FixedMath.cos(heading);
                        kickVy = FixedMath.sin(heading);
                        kickVz = lift;
                        // Scale the aim vector to a length of range.
                        int length;
                        // With a zero length no action is picked. Otherwise each component is
                        // scaled by range * 256 / length; a length of twice range gives a factor
                        // of 128, halving each part.
                        if ((length = FixedMath.length3(kickVx, kickVy, kickVz)) != 0) {
                            int factor = (range << 8) / length;
                            kickVx = kickVx * factor >> 8;
                            kickVy = kickVy * factor >> 8;
                            kickVz = kickVz * factor >> 8;
                            kickSpeed = range;
                            performKick(fallback);
                        }
                    }
                    return;
                }
            case 8:
                {
                    passToBest(0, 581, 0, fallback);
                    return;
                }
            case 9:
                {
                    loftToTeammate(1100, 418 + (aiState2[3] * 233 >> 8), fallback);
                    return;
                }
            case 10:
                // Short-circuit: tryBarrage runs only past x = 4480 on the unit's side. When it
                // returns true the switch just breaks.
                if (side == 0 && posX < 4480 || side == 1 && posX > -4480 || !tryBarrage(true, 0, fallback)) {
                    passToBest(1100, 581, 0, fallback);
                    return;
                }
                break;
            default:
                setState(fallback, true);
                break;
        }
    }

    // Reads the path table from resource 866 as big-endian shorts: table count, then per table its row count, column count and cells.
    public static final void loadPathData() {
        GameCanvas.loadData(0, 866);
        int pos = 0;
        short count = (short) ((GameCanvas.resourceBytes[pos++] & 0xff) << 8 | GameCanvas.resourceBytes[pos++] & 0xff);
        blockTable = new short[count][][];
        for (int table = 0; table < count; table++) {
            short rows = (short) ((GameCanvas.resourceBytes[pos++] & 0xff) << 8 | GameCanvas.resourceBytes[pos++] & 0xff);
            blockTable[table] = new short[rows][];
            short cols = (short) ((GameCanvas.resourceBytes[pos++] & 0xff) << 8 | GameCanvas.resourceBytes[pos++] & 0xff);
            for (int row = 0; row != rows; row++) {
                blockTable[table][row] = new short[cols];
                for (int col = 0; col < cols; col++) {
                    blockTable[table][row][col] = (short) ((GameCanvas.resourceBytes[pos++] & 0xff) << 8 | GameCanvas.resourceBytes[pos++] & 0xff);
                }
            }
        }
    }
}
