public final class Car {

    public final void draw(int x, int y) {
        for (int layer = 1; layer < 4; layer++) {
            this.abilities2.draw(x, y, layer, true);
        }
        // readPosition also moves the held ball to match the current frame, and layer 4 is drawn
        // only while this car still holds it.
        if (readPosition(true)) {
            this.abilities2.draw(x, y, 4, true);
        }
        this.abilities2.draw(x, y, 5, true);
        this.abilities2.draw(x, y, 6, true);
        // Frames advance only while not paused, so a paused game keeps the same frame.
        if (!GameState.paused) {
            this.abilities2.nextFrame();
        }
        // marker shown above the active unit or the player's own target
        int markerFrame;
        if (GameState.attackMode && this == GameState.activeUnit) {
            markerFrame = 0;
        } else {
            // When neither marker applies, nothing more is drawn. The player marker uses frame 5
            // or 10 by the low bit of distanceTravelled.
            if (!GameState.autoTarget || this != GameState.autoTargets[GameCanvas.playerIndex]) {
                return;
            }
            if ((distanceTravelled & 1) == 0) {
                markerFrame = 5;
            } else {
                markerFrame = 10;
            }
        }
        GameCanvas.drawRegionScaled(GameCanvas.graphics, GameState.cursorImage, 0, markerFrame, 8, 5, 0, x, y - 32, 17);
    }

    public final void flush() {
        // Keeps the held ball's position and the animation advancing without drawing anything.
        readPosition(false);
        if (!GameState.paused) {
            this.abilities2.nextFrame();
        }
    }

    private final boolean readPosition(boolean bl) {
        if (RaceCourse.currentCar != this) {
            return false;
        }
        // A zero layer-4 pixel releases the ball: currentCar is cleared, and when drawing, the
        // ball is rendered at its own projected position instead of through layer 4.
        if (abilities2.getPixel(4) == 0) {
            RaceCourse.currentCar = null;
            if (bl) {
                GameState.projectPoint(RaceCourse.posX, RaceCourse.posY, RaceCourse.posZ, GameState.mirrored);
                RaceCourse.renderFrame(GameState.clipX, GameState.clipY);
            }
            return false;
        }
        int n = (abilities2.getOffsetX(4) << 1) + abilities2.getPixel(4);
        int n2 = (abilities2.getOffsetY(4) << 1) + abilities2.getAltPixel(4);
        // Ball height and the layer-4 vertical offset form a depth value; the next line turns it
        // into the ball's y offset, and the one after scales the horizontal offset n by it. With
        // posZ 0 and n2 0 the y offset is 0, and n 10 gives an x offset of 9753856*10/840536 =
        // 116.
        int n3 = ((RaceCourse.posZ) * 3672 >> 8) + (n2 << 7);
        n2 = (n3 * -38101 / (62199664 + n3 * 209 >> 8));
        n3 = ((n2 * 209 - -9753856) * n / 840536);
        if (GameState.mirrored) {
            RaceCourse.posX = this.posX - n3;
        } else {
            RaceCourse.posX = this.posX + n3;
        }
        RaceCourse.posY = this.posY + n2;
        return true;
    }

    public final void drawFrame(int x, int y) {
        this.abilities2.updateOffset(this.aiState);
        this.abilities2.draw(x, y, 0, true);
    }

    public final void chooseAnimation() {
        int sc = FixedMath.cos(this.heading);
        int cc = FixedMath.sin(this.heading);
        // bit set of the sprite's current sequence, tested against groups of sequences
        long v0 = 1L << (this.abilities2.sequenceIndex >> 1);
        boolean down = ((0x1fe980b800000000L & v0) != 0L);
        boolean forward = ((0x8e0c0c00000000L & v0) != 0L);
        boolean right = ((0xc0400c00000L & v0) != 0L);
        int cc2 = FixedMath.abs(sc);
        if (cc >= 0) {
            // A sine of at least half |cos| leaves state 2, and at least twice |cos| reaches state
            // 4. The forward group blocks leaving state 2 and forces state 4, down blocks state 4,
            // and right forces leaving state 2. Negative sines mirror this with states 1 and 0.
            if (cc >= (cc2 >> 1) && !forward || right) {
                if (cc >= (cc2 << 1) && !down || forward) {
                    this.aiState = 4;
                    // In states 4 and 0, sequences outside this group get no left/right flip.
                    if ((0x3c3f378000L & v0) == 0L) {
                        this.abilities2.flags = 0;
                        return;
                    }
                } else {
                    this.aiState = 3;
                }
            } else {
                this.aiState = 2;
            }
        } else if (cc <= -(cc2 >> 1) && !forward || right) {
            if (cc <= -(cc2 << 1) && !down || forward) {
                this.aiState = 0;
                if ((0x3c3f378000L & v0) == 0L) {
                    this.abilities2.flags = 0;
                    return;
                }
            } else {
                this.aiState = 1;
            }
        } else {
            this.aiState = 2;
        }
        // Flip flag 2 is set when cos(heading) is negative, inverted when the view is mirrored.
        this.abilities2.flags = ((sc >= 0) ^ GameState.mirrored) ? 0 : 2;
    }

    public final void initSprite() {
        int field2;
        byte[] frameData;
        short[] frameValues;
        if ((this.flags & 1) != 0) {
            field2 = 2;
            // Both tables load together on first use and are then shared by every flagged car.
            if (shapeB == null && angleSinTable == null) {
                shapeB = GameState.loadBytes(47113, 15540);
                angleSinTable = GameState.loadShorts(62653, 244);
            }
            frameData = shapeB;
            frameValues = angleSinTable;
        } else {
            field2 = this.side;
            if (cmdBuffer == null) {
                cmdBuffer = GameState.loadBytes(15317, 31612);
                angleCosTable = GameState.loadShorts(46929, 184);
            }
            frameData = cmdBuffer;
            frameValues = angleCosTable;
        }
        this.abilities2 = new AnimatedSprite(7, frameData, frameValues);
        this.abilities2.anchor = 33;
        int n
                = (this.attributes & 12) >> 2;
        int field3
                = (this.attributes & 3);
        if (field3 >= 1) field3 = 0;

        // Image layers and pixelData share indices 0 to 6. Layer 4 carries the ball, and layers 5
        // and 6 use the same frame image.
        this.abilities2.setImages(0, GameState.numberImages);
        this.abilities2.setImages(1, GameState.iconImages[this.side]);
        this.abilities2.setImages(2, GameState.iconImages[field2]);
        this.abilities2.setImages(3, GameState.digitImages[n]);
        this.abilities2.setImages(4, RaceCourse.images);
        this.abilities2.setImages(5, GameState.frameImages[field3]);
        this.abilities2.setImages(6, GameState.frameImages[field3]);
        this.abilities2.pixelData[0] = GameState.loadedBytes;
        this.abilities2.pixelData[1] = GameState.iconBytes[this.side];
        this.abilities2.pixelData[2] = GameState.iconBytes[field2];
        this.abilities2.pixelData[3] = GameState.digitBytes;
        this.abilities2.pixelData[4] = RaceCourse.levelData;
        this.abilities2.pixelData[5] = GameState.frameBytes;
        this.abilities2.pixelData[6] = GameState.frameBytes;
    }

    private final void placeBehind() {
        this.clearFlags = 96;
        this.velX = 0;
        this.velY = 0;
        if ((GameState.inputFlags & 16) != 0) {
            angle = 80;
        } else {
            angle = 48;
        }
        if ((GameState.inputFlags & 64) != 0) {
            angle = -angle;
        }
        // angle is static and kept in 0..255: input bit 64 mirrors it, so 48 becomes -48 and then
        // 208.
        angle &= 0xFF;
        // The car stands 512 units from the ball, opposite the chosen angle.
        this.posX = RaceCourse.posX - (512 * FixedMath.cos(angle) >> 8);
        this.posY = RaceCourse.posY - (512 * FixedMath.sin(angle) >> 8);
        updateTargetInfo();
    }

    private final void placeSide() {
        this.velX = 0;
        this.velY = 0;
        if ((GameState.inputFlags & 16) != 0) {
            this.posX = RaceCourse.posX - 960;
            angle = 0;
        } else {
            this.posX = RaceCourse.posX + 960;
            angle = 128;
        }
        this.posY = RaceCourse.posY;
        updateTargetInfo();
    }

    private final void placeStart() {
        this.clearFlags = -1;
        this.velX = 0;
        this.velY = 0;
        if (side == 0) {
            this.posX = -160;
            this.heading = 0;
        } else {
            this.posX = 160;
            this.heading = 128;
        }
        this.posY = 0;
        updateTargetInfo();
    }

    private final void placeAhead() {
        this.clearFlags = -1;
        this.velX = 0;
        this.velY = 0;
        this.posX = RaceCourse.posX;
        this.posY = RaceCourse.posY;
        updateTargetInfo();
        // The car takes the ball at height 512. Both the heading and the 256-unit waypoint follow
        // input bit 2.
        RaceCourse.currentCar = this;
        RaceCourse.posZ = 512;
        if ((GameState.inputFlags & 2) != 0) {
            this.heading = 64;
        } else {
            this.heading = -64;
        }
        if ((GameState.inputFlags & 2) != 0) {
            setWaypoint(this.posX, this.posY + 256);
        } else {
            setWaypoint(this.posX, this.posY - 256);
        }
    }

    public final void offsetPosition(int offset, int depth) {
        this.posX = RaceCourse.posX + offset;
        this.posY = RaceCourse.posY;
        // Moves the car depth units from the ball's y toward zero: ball y -1000 with depth 300
        // gives -700. Ball y 0 counts as positive and gives -depth.
        if (this.posY < 0) {
            this.posY += depth;
        } else {
            this.posY -= depth;
        }
        updateTargetInfo();
    }

    private final void chooseAiAction() {
        // Only the excluded unit reaches the decision logic below; the active unit and all others
        // just switch state.
        if (GameState.activeUnit == this) {
            setState(0, true);
            return;
        }
        if (GameState.excludedUnit != this) {
            if (GameState.side == side) {
                setState(16, true);
                return;
            }
            setState(17, true);
            return;
        }
        if (GameState.actionState == 3) {
            animFrame = 0;
            return;
        }
        if (GameState.actionState == 9) {
            return;
        }

        // While pendingCount is below 8388607 the car is warm. Setting it to 8388607 further down
        // makes the next increment reach 8388608, which ends the warm phase.
        pendingCount++;
        int opponent_flags = computeAttackFlags();
        boolean has_autotarget = GameState.autoTargets[side] != null && GameState.autoTargets[side] != this;

        // The player's own side never takes this branch, and a negative count skips it unless flag
        // 0x100 is set. Only the lowest of flags 1, 2, 4, 8 and 16 picks a branch, and a helper
        // returning true ends the call.
        if ((pendingCount >= 0 || (opponent_flags & 0x100) != 0) && side != GameCanvas.playerIndex) {
            boolean warm = pendingCount < 8388607;
            int orbitMode;
            if (warm) {
                orbitMode = 2;
            } else {
                orbitMode = 1;
            }
            // While warm, moving needs flag 0x100, bl2 is off when 0x20 is set, and use_last needs
            // 0x40. Once not warm, all three are true.
            boolean allowMove = !(warm && (opponent_flags & 0x100) == 0);
            boolean bl2 = !(warm && (opponent_flags & 0x20) != 0);
            boolean use_last = !(warm && (opponent_flags & 0x40) == 0);

            if ((opponent_flags & 1) != 0) {
                if (allowMove && kickIntoSpace(16, false)) return;
                if (has_autotarget && (passTo(GameState.autoTargets[side], 0, 651, warm, 16) || passIntoSpace(GameState.autoTargets[side], true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null && (passTo(t, 0, 651, warm, 16) || passIntoSpace(t, true, 16))) return;
            } else if ((opponent_flags & 2) != 0) {
                if (has_autotarget && (passIntoSpace(GameState.autoTargets[side], true, 16) || passTo(GameState.autoTargets[side], 0, 651, true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null) {
                    if (passIntoSpace(t, true, 16)) return;
                    if (use_last && oneTwoPass(t, true, 16)) return;
                }
                if (passToBest(0, 651, 2, 16)) return;
                if (use_last && passToBest(1100, 651, orbitMode, 16)) return;
                if (bl2 && this.speed3 >= 90 && ((side == 1) ^ (this.velX < 0)) && passToBest(1100, 651, 1, 16)) {
                    return;
                }
            } else if ((opponent_flags & 4) != 0) {
                if (GameState.nearbyTargets[side] != null && GameState.nearbyTargets[side] != this && kickLong(16)) return;
                if (has_autotarget && (passIntoSpace(GameState.autoTargets[side], true, 16) || passTo(GameState.autoTargets[side], 0, 651, true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null) {
                    if (passIntoSpace(t, true, 16)) return;
                    if (use_last && oneTwoPass(t, true, 16)) return;
                }
                if (passToBest(0, 651, 2, 16)) return;
                if (use_last && passToBest(1100, 651, orbitMode, 16)) return;
            } else if ((opponent_flags & 8) != 0) {
                if (has_autotarget && (passIntoSpace(GameState.autoTargets[side], true, 16) || passTo(GameState.autoTargets[side], 0, 651, true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null && (passIntoSpace(t, true, 16) || oneTwoPass(t, true, 16))) return;
                if (passToBest(0, 651, 2, 16)) return;
                if (bl2 && passToBest(1100, 651, orbitMode, 16)) return;
                if (use_last && statusBytes[3] >= 12 && tryBarrage(true, 1024, 16)) return;
            } else if ((opponent_flags & 16) != 0) {
                if (tryBarrage(true, 0, 16)) return;
                if (use_last) {
                    // repair only when far enough from the own end and facing away from it
                    boolean repaired;
                    // No repair below status 10, nor for side 0 beyond x 12032 or side 1 below
                    // -12032.
                    if (statusBytes[0] < 10) {
                        repaired = false;
                    } else if (side == 0 && posX > 12032 || side == 1 && posX < -12032) {
                        repaired = false;
                    } else {
                        int dx = FixedMath.cos(heading);
                        int dy = FixedMath.sin(heading);
                        // Side 0 needs cos(heading) of at least 0 and side 1 below 0, with |sin|
                        // under twice |cos|.
                        repaired = !((side == 1) ^ (dx < 0)) && FixedMath.abs(dy) < FixedMath.abs(dx << 1) && tryRepair(15);
                    }
                    if (repaired) return;
                }
                if (has_autotarget && (passIntoSpace(GameState.autoTargets[side], true, 16) || passTo(GameState.autoTargets[side], 1100, 651, true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null && passIntoSpace(t, true, 16)) return;
                if ((bl2 || FixedMath.abs(this.posX) > 10624 && FixedMath.abs(this.posY) < 2345) && tryBarrage(true, -1, 16)) return;
            }
        }

        // Looks 9 units ahead along the heading. Inside 13440 by 8704 with flag 64 clear it uses
        // frame 181, otherwise 136.
        if (FixedMath.abs(this.posX + 9 * FixedMath.cos(this.heading)) <= 13440
                && FixedMath.abs(this.posY + 9 * FixedMath.sin(this.heading)) <= 8704 && (opponent_flags & 64) == 0) {
            animFrame = 181;
        } else {
            animFrame = 136;
        }
        if (tryPrecisionShot()) return;

        if ((abilities & 4) != 0) {
            animFrame = 0;
            if ((opponent_flags & 16) != 0) {
                // Side 0 heads for x 13440, side 1 for -13440.
                if (side == 0) {
                    setWaypoint(13440, 0);
                } else {
                    setWaypoint(-13440, 0);
                }
            } else if (has_autotarget) {
                setChaseTarget(GameState.autoTargets[side]);
            } else {
                setChaseTarget(findPassTarget(1100, 651, false, false));
            }
            this.pendingCount = 8388607;
            return;
        }

        animStep = 2;
        if (GameState.activeUnits[side] == this) {
            setGoal(GameState.sideScores[side][0] - posX, GameState.sideScores[side][1] - posY, false, false);
            return;
        }
        setGoal(aimX, aimY, false, false);
    }

    private final void planTrack() {
        // Checks run in priority order; the first that applies decides the state and the rest are
        // skipped.
        if ((this.flags & 1) != 0) {
            setState(32, true);
        } else if (GameState.activeUnit == this) {
            setState(2, true);
        } else if (completeOneTwo()) {
            return;
        } else if (!tryTrapBall(13)) {
            if (GameState.activeUnits[side] != this) {
                if (GameState.side == side) {
                    setState(16, true);
                } else {
                    setState(17, true);
                }
            } else if (tryAcquireTarget()) {
                return;
            } else {
                // Waits with no new state while an opposing backup unit exists and cooldown2 plus
                // carIndexGroups[side][9] is still above GameCanvas.cameraPan.
                if (GameState.backupUnit != null && GameState.backupUnit.side != side && (cooldown2 + GameState.carIndexGroups[side][9]) > GameCanvas.cameraPan) {
                    return;
                }

                if (GameState.excludedUnit != null && GameState.excludedUnit.side != side && !GameState.excludedUnit.finished && (GameState.excludedUnit.abilities & 2) != 0) {
                    setState(14, true);
                } else {
                    if (side != GameCanvas.playerIndex) {
                        int opponent_flags = computeAttackFlags();
                        // Barrage uses mode -1 for flag 16, otherwise mode 0 when the ball is at
                        // height 142 or more with flag 8.
                        if ((opponent_flags & 16) != 0 || RaceCourse.posZ >= 142 && (opponent_flags & 8) != 0) {
                            int mode;
                            if ((opponent_flags & 16) != 0) {
                                mode = -1;
                            } else {
                                mode = 0;
                            }
                            if (tryBarrage(true, mode, 16)) return;
                        }
                        if ((opponent_flags & 256) != 0 && kickIntoSpace(16, false)) return;
                        // Above height 428 it orbits at a distance of the ball height plus 256.
                        if (RaceCourse.posZ > 428 && passToBest(RaceCourse.posZ + 256, 418, 1, 16)) return;
                    }
                    setGoal(GameState.sideScores[side][0], GameState.sideScores[side][1], true, true);
                    this.animStep = 2;
                    this.animFrame = 181;
                }
            }
        }
    }

    private final void planTrackStep() {
        if (GameState.activeUnit == this) {
            setState(2, true);
        } else if (GameState.activeUnits[side] == this) {
            setState(15, true);
        } else if (GameState.side != side) {
            setState(17, true);
        } else if (!tryAcquireTarget()) {
            int start_lane = GameState.laneRatings[this.side];
            // lastIndex packs a lane in its low five bits and a row in the rest, in steps of 32,
            // so lane 5 of row 2 is 69.
            int minlane = this.lastIndex & 0x1f;
            int i2 = this.lastIndex & ~0x1f;
            // Slot 0 targets the lane one below start_lane, other slots the lane one above.
            int i3 = this.slot == 0 ? -1 : 1;
            if (this.side == 0 && this.posX > GameState.laneLimits[this.side] || this.side == 1 && this.posX < GameState.laneLimits[this.side]) {
                setGoalFromTrack(i2 + start_lane + i3, false);
                this.animFrame = 181;
                this.extraFlags = 1;
            } else if (GameState.backupTargets[0] != this && GameState.backupTargets[1] != this) {
                if ((this.flags & 192) != 0 && GameState.excludedUnit != null) {
                    // -1 means no track cell; the plan is left unchanged.
                    if (this.lastIndex == -1) return;
                    int use_right_track = this.lastIndex;
                    boolean do_test_s2 = false;
                    int segment = this.slot == 0 ? 1 : -1;
                    if (minlane != start_lane + i3) {
                        // Steps through the row one lane at a time, the direction set by slot,
                        // until the side's end: lane 31 for side 0, lane 0 for side 1.
                        int final_s2 = this.side == 0 ? (i2 + 32) - 1 : i2;
                        int light_threshold = GameState.nearbyTargets[this.side] != null ? 12032 : 10624;
                        for (int s2 = this.lastIndex; final_s2 != s2; s2 += segment) {
                            // Lane to x: lane 0 is -14336, lane 16 is 0 and lane 31 is 13440. Side
                            // 0 skips cells above light_threshold and side 1 skips cells below its
                            // negative.
                            int pos = (s2 & 0x1f) * 896 - 14336;
                            if (s2 != this.lastIndex && GameState.occupancy[s2] <= 0 && (pos <= light_threshold || this.side != 0) && (pos >= -light_threshold || this.side != 1)) {
                                short lineDotProd;
                                short cmpTemp;
                                int compare1;
                                int compare2;
                                if (this.side == 0) {
                                    lineDotProd = GameState.lightMap[s2];
                                    cmpTemp = GameState.lightMap[this.lastIndex];
                                    compare1 = s2 & 0x1f;
                                    compare2 = start_lane - 4;
                                } else {
                                    lineDotProd = GameState.lightMap[this.lastIndex];
                                    cmpTemp = GameState.lightMap[s2];
                                    compare1 = start_lane + 4;
                                    compare2 = s2 & 0x1f;
                                }
                                if (lineDotProd > cmpTemp && compare1 > compare2) {
                                    use_right_track = s2;
                                    do_test_s2 = false;
                                    break;
                                }
                            }
                        }
                    }
                    int loop_start;
                    int loop_terminator;
                    // (slot + armor) << 1 picks the byte, so slot 1 with armor 2 reads buffer[7].
                    // A positive byte scans rows 1 to 7 of this lane, otherwise rows 8 to 14.
                    if (buffer[1 + (this.slot + this.armor << 1)] > 0) {
                        loop_start = minlane + 32;
                        loop_terminator = minlane + 256;
                    } else {
                        loop_start = minlane + 256;
                        loop_terminator = minlane + 512 - 32;
                    }
                    for (int s2 = loop_start; loop_terminator != s2; s2 += 32) {
                        // A free cell is taken only if its lightMap value differs from the current
                        // pick: higher for side 0, lower for side 1. The pick from the lane scan
                        // is the baseline.
                        if (s2 != this.lastIndex && GameState.occupancy[s2] <= 0 && GameState.lightMap[s2] != GameState.lightMap[use_right_track]
                                && ((GameState.lightMap[s2] > GameState.lightMap[use_right_track]) ^ (this.side != 0))) {
                            use_right_track = s2;
                            do_test_s2 = true;
                            break;
                        }
                    }
                    if (use_right_track != this.lastIndex) {
                        // do_test_s2 is true only when the row scan chose the cell.
                        setGoalFromTrack(use_right_track, do_test_s2);
                        this.extraFlags = 1;
                    } else {
                        this.extraFlags = 4;
                    }
                    // Frame 136 only with no nearby target and x within 1280 of the lane limit on
                    // the side's own side of it.
                    if (GameState.nearbyTargets[this.side] == null && (this.side != 0 || this.posX >= GameState.laneLimits[this.side] - 1280)
                            && (this.side != 1 || this.posX <= GameState.laneLimits[this.side] + 1280)) {
                        this.animFrame = 136;
                    } else {
                        this.animFrame = 181;
                    }
                } else {
                    int goalX;
                    // Flag 4 takes precedence over flag 16.
                    if ((this.flags & 4) != 0) {
                        goalX = GameState.cooldowns[this.side][1];
                    } else if ((this.flags & 16) != 0) {
                        goalX = GameState.cooldowns[this.side][2];
                    } else {
                        goalX = targetX2;
                    }
                    setGoal(goalX, targetY2, true, true);
                    if (FixedMath.distance(goalX - this.posX, targetY2 - this.posY) < 1280) {
                        this.extraFlags = 9;
                        this.animFrame = 54;
                    } else {
                        this.extraFlags = 1;
                        this.animFrame = 136;
                    }
                }
            } else {
                int trackIndex;
                // A backup target heads for its side's last selected cell and waits there with
                // extraFlags 4.
                if (GameState.backupTargets[0] == this) {
                    trackIndex = GameState.lastSelected[0];
                } else {
                    trackIndex = GameState.lastSelected[1];
                }
                if (this.lastIndex != trackIndex) {
                    setGoalFromTrack(trackIndex, true);
                    if (FixedMath.distance(GameState.cameraX2 - this.posX, GameState.cameraY2 - this.posY) < 1280 && GameState.nearbyTargets[this.side] == null && GameState.opponentPiece.animFrame != 181) {
                        this.animFrame = 136;
                    } else {
                        this.animFrame = 181;
                    }
                    this.extraFlags = 1;
                } else {
                    this.animFrame = 54;
                    this.extraFlags = 4;
                }
            }
        }
    }
}
