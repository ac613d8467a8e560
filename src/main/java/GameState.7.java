public final class GameState {

    public static final void setupFormation(Car selected) {
        int targetX = cameraX;
        int targetY = cameraY;
        if ((side == 1 && targetX > 9216 || side == 0 && targetX < -9216) && targetY < 5161 && targetY > -5161) {
            if (selected == null) {
                activeOption = findNearestUnit(side, 254, false, true);
            } else {
                activeOption = selected;
            }

            // Past ±12032 in the centre band, the target snaps to the corner at (±12032, ±2345).
            if ((targetX > 12032 || targetX < -12032) && targetY < 2345 && targetY > -2345) {
                if (targetX > 0) {
                    targetX = 12032;
                } else {
                    targetX = -12032;
                }

                if (targetY > 0) {
                    targetY = 2345;
                } else {
                    targetY = -2345;
                }
            }
        } else {
            if (selected == null) {
                activeOption = findNearestUnit(side, 7, false, true);
            } else {
                activeOption = selected;
            }

            if (targetX < -13440) {
                targetX = -13440;
            } else if (targetX > 13440) {
                targetX = 13440;
            }

            if (targetY < -8704) {
                targetY = -8704;
            } else if (targetY > 8704) {
                targetY = 8704;
            }
        }

        RaceCourse.setPosition(targetX, targetY, 36, true);
        int deltaX;
        if (side == 0) {
            deltaX = 13440 - targetX;
        } else {
            deltaX = -13440 - targetX;
        }

        int deltaY = -targetY;
        // Distance from the goal end picks the front size: 2 beyond ±9216, 4 in the central band,
        // 3 otherwise.
        if (side == 0 && targetX > 3200) {
            savedTarget[1] = 0;
            if (targetX > 9216) {
                frontCount = 2;
                if (GameCanvas.screenMode == 32) {
                    savedTarget[0] = 12160;
                } else {
                    savedTarget[0] = 10880;
                }
            } else if (targetY <= 5161 && targetY >= -5161) {
                frontCount = 4;
                savedTarget[0] = 12160;
                if (targetY < 0) {
                    deltaY -= 1093;
                } else {
                    deltaY += 1093;
                }
            } else {
                frontCount = 3;
                savedTarget[0] = 12160;
            }
        } else if (side == 1 && targetX < -3200) {
            savedTarget[1] = 0;
            if (targetX < -9216) {
                frontCount = 2;
                savedTarget[0] = -10880;
            } else if (targetY <= 5161 && targetY >= -5161) {
                frontCount = 4;
                savedTarget[0] = -12160;
                if (targetY < 0) {
                    deltaY -= 1093;
                } else {
                    deltaY += 1093;
                }
            } else {
                frontCount = 3;
                savedTarget[0] = -12160;
            }
        } else {
            frontCount = 0;
        }

        if (GameCanvas.screenMode == 32) {
            startSequence(true);

            // Of the first block, only activeOption stays unfinished. In the second block, unit 11
            // depends on SHOT_SETUPS, and units 12..21 stay unfinished only up to frontCount.
            for(int index = 0; index < 11; ++index) {
                allUnits[index].finished = activeOption != allUnits[index];
            }

            // Zeroing frontCount here sends placement into the frontCount == 0 branch, even though
            // savedTarget and deltaY were already set for a front.
            if (SHOT_SETUPS[shotIndex][2] == 0) {
                frontCount = 0;
            }

            allUnits[11].finished = SHOT_SETUPS[shotIndex][3] == 0;

            for(int index = 1; index < 11; ++index) {
                allUnits[index + 11].finished = index > frontCount;
            }
        }

        int distance = FixedMath.max(FixedMath.distance(deltaX, deltaY), 1);
        // delta * scale >> 8 works out to about delta * 512 / distance, a point roughly 512 units
        // from the target towards the goal. scale is truncated by integer division, so the offset
        // is approximate.
        int scale = 131072 / distance;
        anchorPos = new int[2];
        anchorPos[0] = targetX + (deltaX * scale >> 8);
        anchorPos[1] = targetY + (deltaY * scale >> 8);
        if (selected != null) {
            anchorX = anchorPos[0];
            anchorY = anchorPos[1];
            dragX = 0;
            dragY = 0;
        }

        if (frontCount == 0) {
            if (side == 0) {
                Car.placeOnPath(0, targetX + 1280, 9216, -5161, 5161);
                Car.placeOnPath(1, targetX + 2560, 9216, -5161, 5161);
            } else {
                Car.placeOnPath(0, -9216, targetX - 2560, -5161, 5161);
                Car.placeOnPath(1, -9216, targetX - 1280, -5161, 5161);
            }

            Car.resetPositions();
            if (GameCanvas.screenMode != 32) {
                cursorX = 3;
            } else {
                cursorX = 0;
                cooldown2 = 16;
            }
        } else {
            int minY;
            int maxY;
            if (targetY >= -5161 && targetY <= 5161) {
                if (targetY < 0) {
                    minY = -2345;
                    maxY = 5161;
                } else {
                    minY = -5161;
                    maxY = 2345;
                }
            } else {
                minY = -3753;
                maxY = 3753;
            }

            if (side == 0) {
                Car.placeOnPath(0, 0, 12032, minY, maxY);
                Car.placeOnPath(1, 9216, 12032, minY, maxY);
            } else {
                Car.placeOnPath(0, -12032, -9216, minY, maxY);
                Car.placeOnPath(1, -12032, 0, minY, maxY);
            }

            Car.resetPositions();
            // 599552 is 2342 << 8, so the wall point lies about 2342 units from the target towards
            // (deltaX, deltaY). This matches the 2342 lane set for otherSide below.
            int wallDistance = 599552 / distance;
            int wallX = targetX + (deltaX * wallDistance >> 8);
            int wallY = targetY + (deltaY * wallDistance >> 8);
            // delta * step >> 8 is a spacing of about 256 units. The first slot is shifted
            // (frontCount - 1) half-spacings, so the row is centred on the wall point. With
            // frontCount 4, it starts 384 to one side and ends 384 to the other.
            int step = 65536 / distance;
            // First slot of a row laid out across the direction (deltaX, deltaY)
            int slotX = wallX + (deltaY * step * (frontCount - 1) >> 9);
            int slotY = wallY - (deltaX * step * (frontCount - 1) >> 9);
            int roleMask;
            if (GameCanvas.screenMode == 32) {
                roleMask = 1;
            } else {
                roleMask = 7;
            }

            Car[] wallUnits = findNearestUnits(otherSide, frontCount, roleMask, false, true);
            int count = wallUnits.length;

            // The slot advances only when a unit is actually placed. Null entries and units with
            // flag bit 1 leave no gap in the row.
            while (count-- > 0) {
                if (wallUnits[count] != null && (wallUnits[count].flags & 1) == 0) {
                    wallUnits[count].posX = slotX;
                    wallUnits[count].posY = slotY;
                    wallUnits[count].setState(29, true);
                    slotX -= deltaY * step >> 8;
                    slotY += deltaX * step >> 8;
                }
            }

            cursorX = 0;
            cooldown2 = 16;
        }

        Car.setLane(1792, side);
        Car.setLane(2342, otherSide);
        Car.setInputState(98, side);
        Car.setInputState(98, otherSide);
        Car.setCameraId(136);
        // The heading is built from -targetY, not deltaY, so the ±1093 aim shift applied above
        // does not turn the unit.
        activeOption.heading = FixedMath.atan2(deltaX, -targetY);
        // Places activeOption 1280 units behind the course position along its heading. Y is then
        // kept within [-9300, 9440].
        activeOption.posX = RaceCourse.posX - (FixedMath.cos(activeOption.heading) * 1280 >> 8);
        activeOption.posY = RaceCourse.posY - (FixedMath.sin(activeOption.heading) * 1280 >> 8);
        if (activeOption.posY < -9300) {
            activeOption.posY = -9300;
        } else if (activeOption.posY > 9440) {
            activeOption.posY = 9440;
        }

        activeOption.velX = 0;
        activeOption.velY = 0;
        if (activeOption.side == GameCanvas.playerIndex) {
            activeOption.setState(8, true);
            setFocusUnit(activeOption);
        } else {
            activeOption.setState(31, true);
        }

        if (frontCount != 0) {
            Car[] teammates = findNearestUnits(side, 5, 7, false, true);
            int count = teammates.length;

            while (count-- > 0) {
                Car mate = teammates[count];
                if (mate != activeOption && mate != null) {
                    if (side == 0) {
                        mate.posX = 9600 + FixedMath.random(2048);
                    } else {
                        mate.posX = -11648 + FixedMath.random(2048);
                    }

                    if (targetY <= 5161 && targetY >= -5161) {
                        if (targetY < 0) {
                            // Teammates go to the half of the band opposite the target's Y. If the
                            // target is outside the band, they spread over the whole band.
                            mate.posY = FixedMath.random(5161);
                        } else {
                            mate.posY = -5161 + FixedMath.random(5161);
                        }
                    } else {
                        mate.posY = -5161 + (FixedMath.random(5161) << 1);
                    }

                    mate.setState(30, true);
                }
            }

            Car support;
            // A support unit is placed only for a front of 3, and only when it is not activeOption
            // itself.
            if (frontCount == 3 && (support = findNearestUnit(side, 249, false, true)) != activeOption && support != null) {
                int angle;
                // The XOR mirrors the ±21 offset for side 1, so the support unit stands on the
                // same relative flank for both sides.
                if ((targetY < 0) ^ side == 1) {
                    angle = activeOption.heading + 21;
                } else {
                    angle = activeOption.heading - 21;
                }

                support.posX = targetX + (2342 * FixedMath.cos(angle) >> 8);
                support.posY = targetY + (2342 * FixedMath.sin(angle) >> 8);
                support.setState(30, true);
            }
        }

        setFocusUnit(findNearestUnit(otherSide, 249, true, true));
    }

    public static final void setupLine(Car selected) {
        if ((inputFlags & 16) != 0) {
            // Precondition: anchorPos must already exist. It is allocated only in setupFormation.
            // Bit 16 picks the negative X end and bit 64 the upper Y.
            anchorPos[0] = -12928;
        } else {
            anchorPos[0] = 12928;
        }

        if ((inputFlags & 64) != 0) {
            anchorPos[1] = 6912;
        } else {
            anchorPos[1] = -7936;
        }

        if (selected != null) {
            anchorX = anchorPos[0];
            anchorY = anchorPos[1];
            dragX = 0;
            dragY = 0;
        }

        if (side == 0) {
            savedTarget[0] = 12160;
        } else {
            savedTarget[0] = -12160;
        }

        savedTarget[1] = 0;
        Car.setLane(1792, side);
        Car.setLane(2342, otherSide);
        Car.setInputState(98, 0);
        Car.setInputState(98, 1);
        Car.setCameraId(95);
        if (side == 0) {
            Car.placeOnPath(0, 1920, 12032, -2581, 2580);
            Car.placeOnPath(1, 9216, 12032, -2581, 2580);
        } else {
            Car.placeOnPath(0, -12032, -9216, -2581, 2580);
            Car.placeOnPath(1, -12032, -1920, -2581, 2580);
        }

        Car.resetPositions();
        if (selected == null) {
            // Pick the candidate with the highest sum of statusBytes[1] and statusBytes[3]
            Car[] candidates = findNearestUnits(side, 4, 193, false, true);
            activeOption = candidates[0];
            int bestScore = activeOption.statusBytes[3] + activeOption.statusBytes[1];

            // The strict comparison keeps the earlier candidate on ties. candidates must be
            // non-empty with non-null entries.
            for(int index = 1; index < candidates.length; ++index) {
                Car candidate;
                int score;
                if (bestScore < (score = (candidate = candidates[index]).statusBytes[3] + candidate.statusBytes[1])) {
                    activeOption = candidate;
                    bestScore = score;
                }
            }
        } else {
            // The previous activeOption is returned to its default state, so it must be non-null
            // here.
            activeOption.setState(activeOption.indexG, true);
            activeOption = selected;
        }

        if (side == GameCanvas.playerIndex) {
            setFocusUnit(activeOption);
            activeUnit.setState(3, true);
        } else {
            activeOption.setState(20, true);
        }

        cursorX = 0;
        cooldown2 = 16;

        Car[] teammates = findNearestUnits(side, 5, 7, false, true);
        for(int index = 0; index < teammates.length; ++index) {
            Car mate;
            if ((mate = teammates[index]) != activeOption) {
                int offsetX = 0;
                // Offsets are chosen by array position. The position held by activeOption is
                // simply left empty.
                switch(index) {
                    case 0:
                        offsetX = 10624;
                        mate.posY = -1280;
                        break;
                    case 1:
                        offsetX = 10624;
                        mate.posY = 1280;
                        break;
                    case 2:
                        offsetX = 11264;
                        mate.posY = 0;
                        break;
                    case 3:
                        offsetX = 11392;
                        mate.posY = -1280;
                        break;
                    case 4:
                        offsetX = 11392;
                        mate.posY = 1280;
                }

                if (side == 0) {
                    mate.posX = offsetX;
                } else {
                    mate.posX = -offsetX;
                }

                mate.setState(30, true);
            }
        }

        Car support;
        if ((support = findNearestUnit(otherSide, 249, false, true)) != null) {
            if ((inputFlags & 16) != 0) {
                support.posX = -13184;
            } else {
                support.posX = 13184;
            }

            if ((inputFlags & 64) != 0) {
                support.posY = 1093;
            } else {
                support.posY = -1093;
            }

            support.setState(29, true);
        }

        // The first unit of the opposing block is placed at the end in front of this side.
        if (side == 0) {
            allUnits[11].posX = 13184;
            allUnits[11].posY = 0;
            allUnits[11].setState(29, true);
        } else {
            allUnits[0].posX = -13184;
            allUnits[0].posY = 0;
            allUnits[0].setState(29, true);
        }

        setFocusUnit(findNearestUnit(otherSide, 199, true, true));
        prepareTurn(true);
    }

    public static final void clampLanes(Car selected) {
        int index;
        // The for-update sets state 29 on every unit after it is clamped. No unit stays past ±9216
        // on this side's end.
        for(index = allUnits.length; index-- > 0; allUnits[index].setState(29, true)) {
            if (side == 0) {
                if (allUnits[index].posX > 9216) {
                    allUnits[index].posX = 9216;
                }
            } else if (allUnits[index].posX < -9216) {
                allUnits[index].posX = -9216;
            }
        }

        if (selected == null) {
            activeOption = findNearestUnit(side, 7, false, true);
        } else {
            activeOption = selected;
        }

        placeLeaders(activeOption);
    }

    /**
     * Team 0 checks units 0..10 and team 1 checks units 11..21. Bit 0 is set for team 0 units with
     * posX above the limit and for team 1 units at or below it.
     */
    private static final void updateLaneFlags(int team) {
        int start;
        if (team == 0) {
            start = 0;
        } else {
            start = 11;
        }

        int index = start + 11;

        while(index-- > start) {
            Car unit;
            if ((team == 1) ^ (unit = allUnits[index]).posX > laneLimits[team]) {
                unit.distanceTravelled |= 1;
            } else {
                unit.distanceTravelled &= -2;
            }
        }

    }

    private static final void resetState() {
        // These defaults match the fallback in computeLaneLimit when too few units are ahead.
        laneLimits[0] = 13440;
        laneLimits[1] = -13440;
        laneRatings[0] = 32;
        laneRatings[1] = 0;

        for(int index = allUnits.length; index-- > 0; allUnits[index].distanceTravelled = 0) {
        }

        currentMenu = null;
    }

    private static final void computeLaneLimit(int team) {
        int start;
        // The start indices are the reverse of updateLaneFlags, so each team's limit comes from
        // the other block of units.
        if (team == 0) {
            start = 11;
        } else {
            start = 0;
        }

        Car leader = null;
        int frontX = 0;
        int count = 0;
        int index = start + 11;

        while (index-- > start) {
            Car unit = allUnits[index];
            // The XOR makes team 0 track the largest posX and team 1 the smallest (ties included).
            // Because frontX starts at 0, only units past the centre count. count is the number of
            // times the running extreme moved, not the number of units past it.
            if (((team == 1) ^ frontX < unit.posX) && !unit.finished) {
                frontX = unit.posX;
                leader = unit;
                count++;
            }
        }

        if (count <= 2) {
            if (team == 0) {
                laneLimits[0] = 13440;
                laneRatings[0] = 32;
            } else {
                laneLimits[1] = -13440;
                laneRatings[1] = 0;
            }

        } else {
            // Second-furthest active unit, excluding the leader
            int limitX = 0;
            int scan = start + 11;

            while(scan-- > start) {
                Car unit;
                if ((unit = allUnits[scan]) != leader && ((team == 1) ^ limitX < unit.posX) && !unit.finished) {
                    limitX = unit.posX;
                }
            }

            // The limit is never short of the RaceCourse position; the further of the two is used.
            if ((team == 1) ^ limitX < RaceCourse.posX) {
                limitX = RaceCourse.posX;
            }

            laneLimits[team] = limitX;
            // Maps the limit onto a 0..32 scale. For example, 13440 gives 31, 0 gives 16 and
            // -13440 gives 1. The defaults are 32 and 0.
            laneRatings[team] = (limitX + 14336) / 896;
        }
    }

    public static final void flagSameSideUnits(Car unit) {
        if (currentMenu != null) {
            return;
        }
        int index = allUnits.length;

        while(index-- > 0) {
            Car other;
            // Only same-side units already carrying bit 0 get bit 1. The given unit and all others
            // have bit 1 cleared.
            if ((other = allUnits[index]) != unit && other.side == unit.side && (other.distanceTravelled & 1) != 0) {
                other.distanceTravelled |= 2;
            } else {
                other.distanceTravelled &= -3;
            }
        }

        // Snapshots this side's current limit into the upper two entries of laneLimits.
        laneLimits[unit.side + 2] = laneLimits[unit.side];
    }

    public static final void setPriorityUnit(Car unit) {
        // Only the first flagged unit is kept, and only while screenMode bits 4 and 16 are clear.
        if (currentMenu == null && (GameCanvas.screenMode & 20) == 0) {
            if ((unit.distanceTravelled & 2) != 0) {
                currentMenu = unit;
            }

        }
    }

    public static final void setTarget(Car unit, int targetX, int targetY, int level) {
        // Only the first call takes effect. Any inputFlags bit already set blocks later targets.
        if (inputFlags != 0) {
            return;
        }
        if ((GameCanvas.screenMode & 20) == 0) {
            focusUnit = unit;
        } else {
            focusUnit = allUnits[GameCanvas.nextLevel * 11];
        }
        fadeStep = targetX;
        flashStep = targetY;
        // Bit 512 marks a target inside the box at the far end from focusUnit's side (|x| > 9216,
        // |y| < 5161). Any other target gets 1024.
        if (targetY > -5161 && flashStep < 5161 && (focusUnit.side == 0 && fadeStep < -9216 || focusUnit.side == 1 && fadeStep > 9216)) {
            inputFlags = inputFlags | 512;
        } else {
            inputFlags = inputFlags | 1024;
        }

        if ((GameCanvas.screenMode & 20) == 0) {
            // The level may drop randomly, less often when the side's stat is below modeIndex
            int trailing = laneStats[12 + unit.side] < modeIndex ? 1 : 0;
            // The two drops are chained, so level 2 can end at 0 in a single call. With trailing
            // set, the thresholds are higher: 80 and 50 instead of 50 and 33.
            if (level == 2) {
                if (FixedMath.random(100) < (trailing != 0 ? 80 : 50)) {
                    level = 1;
                }
            }

            if (level == 1) {
                if (FixedMath.random(100) < (trailing != 0 ? 50 : 33)) {
                    level = 0;
                }
            }

            if (level == 2) {
                inputFlags |= 4096;
                return;
            }

            if (level == 1) {
                inputFlags |= 2048;
                return;
            }
        }

    }

    public static final void addEntry(int team, Car unit, int time) {
        // The next slot is the total number of entries of both teams. Storage grows five entries
        // at a time and keeps two bytes per entry: time, then team.
        int slot = scores[0] + scores[1];
        int length = units.length;
        if (slot >= length) {
            Car[] oldUnits = units;
            byte[] oldBytes = blockBytes;
            units = new Car[length + 5];
            blockBytes = new byte[length + 5 << 1];
            System.arraycopy(oldUnits, 0, units, 0, length);
            System.arraycopy(oldBytes, 0, blockBytes, 0, length << 1);
        }

        units[slot] = unit;
        blockBytes[slot << 1] = (byte)time;
        blockBytes[(slot << 1) + 1] = (byte)team;
        if (GameCanvas.screenMode == 64) {
            statusText = unit.label;
        } else {
            // Only the low 7 bits of time are shown; bit 7 appends " +".
            statusText = unit.label + ' ' + (time & 127) + " '";
            if ((time & 128) != 0) {
                statusText = statusText + " +";
            }
        }

        if (team != unit.side) {
            statusText = statusText + " (" + GameCanvas.strings[168] + ')';
        }

        // laneStats[team + 6] keeps the highest count seen. laneStats[team + 3] is raised only
        // when that one rises past it.
        int count = ++scores[team];
        if (laneStats[team + 6] < count) {
            laneStats[team + 6] = count;
            if (laneStats[team + 3] < count) {
                laneStats[team + 3] = count;
            }
        }

        setActiveSide(team, true);
        setFocusUnit(unit);
    }

    /**
     * Checks run in priority order: explicit target, then priority unit, then contact, then
     * timeout. Only when none applies do the lane limits and flags advance.
     */
    private static final void chooseFocus() {
        if (focusUnit != null) {
            cameraX = fadeStep;
            cameraY = flashStep;
            state = 3;
        } else if (currentMenu != null) {
            inputFlags |= 256;
            cameraX = currentMenu.posX;
            cameraY = currentMenu.posY;
            state = 3;
        } else if (RaceCourse.contactState != 0) {
            inputFlags |= RaceCourse.contactState;
            cameraX = RaceCourse.posX;
            cameraY = RaceCourse.posY;
            state = 3;
        } else if (GameCanvas.screenMode != 64 && elapsed >= countLimit + extraLimit && (RaceCourse.posX > -4480 || backupUnit != null && backupUnit.side == 0) && (RaceCourse.posX < 4480 || backupUnit != null && backupUnit.side == 1)) {
            inputFlags |= 8192;
            cameraX = RaceCourse.posX;
            cameraY = RaceCourse.posY;
            state = 3;
        } else {
            // Both limits must be recomputed before the flags are updated, because updateLaneFlags
            // compares every unit against the new laneLimits.
            computeLaneLimit(0);
            computeLaneLimit(1);
            updateLaneFlags(0);
            updateLaneFlags(1);
            Car.checkStateTimeout();
        }

        updateFocus();
    }

    public static final void setState(int value) {
        state = value;
    }
}
