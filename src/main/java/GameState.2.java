import javax.microedition.lcdui.Image;

public final class GameState {

    public static final void updateFrame() {
        Car lc;
        if (active) {
            return;
        }
        if (paused) {
            return;
        }
        if (menuOpen) {
            elapsed++;
            if (excludedUnit != null) {
                laneStats[0 + excludedUnit.side]++;
            }
        }
        RaceCourse.updatePhysics();
        // Lanes are rebuilt only for these action states. The reference point sits 6826 ahead of
        // posX toward the excluded unit's side, then is clamped through signedMin and signedMax.
        if (excludedUnit != null && actionState != 0 && actionState != 1 && actionState != 10 && actionState != 6 && actionState != 9) {
            int i = excludedUnit.side;
            int i2 = 1 - i;
            int[] iArr = cooldowns[i];
            int[] iArr2 = cooldowns[i2];
            int x;
            if (i == 0) {
                x = RaceCourse.posX + 6826;
            } else {
                x = RaceCourse.posX - 6826;
            }
            // Own lanes are 5120 apart going back from base. Example: side 0 with base 9344 gives
            // -896, 4224, 9344.
            int base = signedMax(i, signedMin(i, x, 9344), 3520);
            iArr[2] = base;
            if (i == 0) {
                iArr[1] = base - 5120;
                iArr[0] = base - 10240;
            } else {
                iArr[1] = base + 5120;
                iArr[0] = base + 10240;
            }
            // The other side's lanes are 3840 apart, starting from a point limited by its own base
            // and carIndexGroups[i2][5].
            int oppBase = signedMax(i2, signedMin(i2, iArr[2], carIndexGroups[i2][5]), -9344);
            iArr2[0] = oppBase;
            if (i2 == 0) {
                iArr2[1] = oppBase + 3840;
                iArr2[2] = oppBase + 7680;
            } else {
                iArr2[1] = oppBase - 3840;
                iArr2[2] = oppBase - 7680;
            }
            int span;
            // The half-width shrinks as posX and posY move from zero and as ammoTable[i][3] grows,
            // but never drops below 5802.
            if ((span = -(Car.ammoTable[i][3] << 8) - FixedMath.abs(RaceCourse.posY >> 1) - FixedMath.abs(RaceCourse.posX >> 3)) < 5802) {
                span = 5802;
            }
            int hi;
            int lo;
            // The window is shifted, not clipped, so its width stays 2*span inside ±6656. Example:
            // posY 2000 and span 5802 give hi 6656 and lo -4948.
            if (RaceCourse.posY + span >= 6656) {
                hi = 6656;
                lo = 6656 - (span << 1);
            } else if (RaceCourse.posY - span <= -6656) {
                lo = -6656;
                hi = -6656 + (span << 1);
            } else {
                lo = RaceCourse.posY - span;
                hi = RaceCourse.posY + span;
            }
            // Arguments are swapped by side so each call gets the smaller lane value first and the
            // larger second.
            if (i == 0) {
                Car.placeOnPath(i, iArr[0], iArr[2], lo, hi);
                Car.placeOnPath(i2, iArr2[2], iArr2[0], lo, hi);
            } else {
                Car.placeOnPath(i, iArr[2], iArr[0], lo, hi);
                Car.placeOnPath(i2, iArr2[0], iArr2[2], lo, hi);
            }
        }
        // Each unit's cell is tracked so lightMap and occupancy change only when a unit moves.
        // Finished units get cell -1 and so give up their cell.
        int idx = allUnits.length;
        while (idx-- > 0) {
            int cell;
            if ((lc = allUnits[idx]).finished) {
                cell = -1;
            } else {
                cell = cellAt(lc.posX, lc.posY);
            }
            if (cell != lc.lastIndex) {
                int step;
                // Units with flag bit 1 weigh 16 in lightMap, others 3. Side 0 pushes light up and
                // side 1 pushes it down, and the old cell gets the reverse.
                if ((lc.flags & 1) != 0) {
                    step = 16;
                } else {
                    step = 3;
                }
                if (lc.side == 0) {
                    addLight(lc.lastIndex, (short)(-step));
                    addLight(cell, (short)step);
                } else {
                    addLight(lc.lastIndex, (short)step);
                    addLight(cell, (short)(-step));
                }
                if (lc.lastIndex != -1) {
                    occupancy[lc.lastIndex]--;
                }
                if (cell != -1) {
                    occupancy[cell]++;
                }
                lc.lastIndex = cell;
            }
        }
        int trackCell;
        // The course object moves light by 32 through applyLight whenever it changes cell.
        if ((trackCell = cellAt(RaceCourse.posX, RaceCourse.posY)) != RaceCourse.trackId) {
            applyLight(RaceCourse.trackId, (short)-32);
            applyLight(trackCell, (short)32);
            RaceCourse.trackId = trackCell;
        }
        // Order the units of each side by the light value of their cell
        int mask = 0;
        short[] bestLight = new short[2];
        int[] bestIdx = new int[2];
        // Each pass takes one unused unit per side: the highest light for side 0, the lowest for
        // side 1. On ties side 0 keeps the first one found and side 1 the last. mask is a 32-bit
        // set indexed by unit. If a side has no unit left, -1 is stored in boardRows.
        for (int slot = 0; slot < 11; slot++) {
            bestIdx[0] = -1;
            bestIdx[1] = -1;
            int idx2 = allUnits.length;
            while (idx2-- > 0) {
                if ((mask & 1 << idx2) == 0) {
                    Car lc2 = allUnits[idx2];
                    int uSide = lc2.side;
                    int cellIdx;
                    short light;
                    if ((cellIdx = lc2.lastIndex) != -1) {
                        light = lightMap[cellIdx];
                    } else if (uSide == 0) {
                        light = -32767;
                    } else {
                        light = 32767;
                    }
                    if (bestIdx[uSide] != -1 && ((light > bestLight[uSide] ? 1 : 0) ^ (uSide == 1 ? 1 : 0)) == 0) {
                    } else {
                        bestLight[uSide] = light;
                        bestIdx[uSide] = idx2;
                    }
                }
            }
            boardRows[0][slot] = (byte)bestIdx[0];
            boardRows[1][slot] = (byte)bestIdx[1];
            mask = mask | 1 << bestIdx[0] | 1 << bestIdx[1];
        }
        activeUnits[0] = null;
        activeUnits[1] = null;
        if (actionState == 2 || actionState == 6) {
            int[] score0 = sideScores[0];
            int[] score1 = sideScores[1];
            // 8388607 marks that no tick or distance has been found yet. Slot 3 is the tick, slot
            // 4 the distance, slots 0-2 the path point and slot 5 the side-selected flag.
            score0[3] = 8388607;
            score1[3] = 8388607;
            score0[4] = 8388607;
            score1[4] = 8388607;
            int tick = 0;
            // Reach grows each tick: by 136 for plain units and by carIndexGroups[0][13] for
            // flagged ones. Higher tz lowers the reach, and points above 552 (plain) or 713
            // (flagged) are ignored.
            int limit0 = 240;
            int limit1 = 240;
            int i = carIndexGroups[0][13];
            int skipMask = 0;
            int idx3 = allUnits.length;
            while (idx3-- > 0) {
                if (allUnits[idx3].finished) {
                    skipMask |= 1 << idx3;
                }
            }
            // Step along the sampled path until each side has a nearest unit
            while (activeUnits[0] == null || activeUnits[1] == null) {
                tick++;
                if (RaceCourse.samplePath(tick) != 0) {
                    break;
                }
                limit0 += 136;
                limit1 += i;
                int tx = RaceCourse.tempX;
                int ty = RaceCourse.tempY;
                int tz = RaceCourse.tempZ;
                int idx4 = allUnits.length;
                while (idx4-- > 0) {
                    if ((skipMask & 1 << idx4) != 0) {
                        continue;
                    }
                    Car lc2;
                    int lim;
                    if (((lc2 = allUnits[idx4]).flags & 1) == 0) {
                        if (tz <= 481) {
                            lim = limit0;
                        } else if (tz <= 552) {
                            lim = limit0 - 408;
                        } else {
                            continue;
                        }
                    } else if (tz <= 481) {
                        lim = limit1;
                    } else if (tz <= 713) {
                        lim = limit1 - 6 * carIndexGroups[0][13];
                    } else {
                        continue;
                    }
                    int unitSide2 = lc2.side;
                    int[] best = sideScores[unitSide2];
                    int dist;
                    if ((dist = FixedMath.distance(lc2.posX - tx, lc2.posY - ty)) > lim) {
                        // From tick 40 on, an out-of-reach unit can still be chosen if it is the
                        // closest seen so far.
                        if (tick >= 40 && dist < best[4]) {
                            activeUnits[unitSide2] = lc2;
                            best[3] = tick;
                            best[4] = dist;
                            best[0] = tx;
                            best[1] = ty;
                            best[2] = tz;
                        }
                        continue;
                    }
                    // Once the side's current pick stops getting closer, it is dropped from later
                    // ticks.
                    if (dist >= best[4]) {
                        if (activeUnits[unitSide2] == lc2) {
                            skipMask |= 1 << idx4;
                        }
                        continue;
                    }
                    activeUnits[unitSide2] = lc2;
                    best[3] = tick;
                    best[4] = dist;
                    best[0] = tx;
                    best[1] = ty;
                    best[2] = tz;
                    // When the other side already has a unit, the rest of this tick's units are
                    // skipped.
                    if (activeUnits[1 - unitSide2] != null) {
                        break;
                    }
                }
                if (tick >= 40) {
                    break;
                }
            }
            int pick;
            int[] mine;
            int[] other;
            if (excludedUnit != null) {
                pick = excludedUnit.side;
                mine = sideScores[pick];
                other = sideScores[1 - excludedUnit.side];
            } else {
                pick = side;
                mine = sideScores[pick];
                other = sideScores[otherSide];
            }
            // The side that reached the path first gets the selection. Ties, including neither
            // side finding a unit, go to the excluded unit's side, or to `side` when there is no
            // excluded unit.
            if (mine[3] <= other[3]) {
                mine[5] = 1;
                setActiveSide(pick, false);
            } else {
                mine[5] = 0;
            }
            other[5] = 0;
        } else {
            sideScores[side][5] = 1;
            sideScores[otherSide][5] = 0;
        }
        if (excludedUnit != null && sideScores[excludedUnit.side][5] != 0) {
            if (activeUnit != null && excludedUnit.side == GameCanvas.playerIndex) {
                int result;
                // The target is kept for up to 11 frames while aimAt returns 0 or 3. After that a
                // new target is searched for.
                if (cooldown != 0 && autoTargets[excludedUnit.side] != null && autoTargets[excludedUnit.side] != activeUnit && ((result = activeUnit.aimAt(autoTargets[excludedUnit.side].delayA, autoTargets[excludedUnit.side].delayB, 0, 0, 581, true)) == 0 || result == 3)) {
                    cooldown--;
                } else {
                    autoTargets[excludedUnit.side] = activeUnit.findPassTarget(0, 581, false, true);
                    cooldown = 11;
                }
            } else if (cooldown != 0 && autoTargets[excludedUnit.side] != null && autoTargets[excludedUnit.side] != excludedUnit) {
                cooldown--;
            } else {
                autoTargets[excludedUnit.side] = excludedUnit.findPassTarget(1100, 581, true, false);
                cooldown = 11;
            }
        } else {
            autoTargets[0] = null;
            autoTargets[1] = null;
            cooldown = 0;
        }
        updateCornerTarget(0);
        updateCornerTarget(1);
        int prevSide;
        if (opponentPiece != null) {
            prevSide = opponentPiece.side;
        } else {
            prevSide = -1;
        }
        if (sideScores[0][5] == 1) {
            opponentPiece = activeUnits[0];
        } else if (sideScores[1][5] == 1) {
            opponentPiece = activeUnits[1];
        } else {
            opponentPiece = excludedUnit;
        }
        // Cells are picked only for a selected unit without flag bit 1. Stored cells are cleared
        // when the selected side changes.
        if (opponentPiece != null && actionState != 1 && (opponentPiece.flags & 1) == 0) {
            if (opponentPiece != null && prevSide != opponentPiece.side) {
                lastSelected[0] = -1;
                lastSelected[1] = -1;
            }
            if ((backupTargets = findNearestUnits(opponentPiece.side, 2, 579, true, true))[1] == null || backupTargets[0] == null) {
                
            } else {
                // After this swap, backupTargets[0] has the larger or equal Car.buffer entry for
                // this pairing.
                if (Car.buffer[(opponentPiece.slot + backupTargets[0].armor << 1) + 1] < Car.buffer[(opponentPiece.slot + backupTargets[1].armor << 1) + 1]) {
                    lc = backupTargets[0];
                    backupTargets[0] = backupTargets[1];
                    backupTargets[1] = lc;
                }
                int forced;
                // Deep in the upper or lower area past ±3072 on the unit's own side, the fixed
                // cell blocks below are used in place of the offset search.
                if (opponentPiece.posY > 5161 && (opponentPiece.side == 0 && opponentPiece.posX > 3072 || opponentPiece.side == 1 && opponentPiece.posX < -3072)) {
                    forced = 0;
                } else if (opponentPiece.posY < -5161 && (opponentPiece.side == 0 && opponentPiece.posX > 3072 || opponentPiece.side == 1 && opponentPiece.posX < -3072)) {
                    forced = 1;
                } else {
                    forced = -1;
                }
                for (int ti = 2; ti-- > 0; ) {
                    if (backupTargets[ti] != autoTargets[opponentPiece.side]) {
                        if (forced == -1) {
                            // Try the offset table around the current cell (row = index >> 5, column = index & 0x1F)
                            int slotIdx = ti;
                            int side2 = opponentPiece.side;
                            int s1;
                            int curCol = (s1 = opponentPiece.lastIndex) & 0x1F;
                            int curRow = s1 >> 5;
                            int colStep;
                            if (side2 == 0) {
                                colStep = 1;
                            } else {
                                colStep = -1;
                            }
                            int rowStep;
                            if (slotIdx == 0) {
                                rowStep = 1;
                            } else {
                                rowStep = -1;
                            }
                            int rating = laneRatings[side2];
                            // Pairs are read from the end of the table: row offset first, then
                            // column. The last pair (3, -4) is tried first.
                            for (int n2 = cursorOffsets.length; n2 >= 2; ) {
                                int dRow;
                                int dCol;
                                int newPos;
                                // Once the cell is within 3 columns of the rating column, or the
                                // target has flag 0x10, backOffsets are used from the rating
                                // column of the same row.
                                if (curCol + 3 > rating && side2 == 0 || curCol - 3 < rating && side2 == 1 || (backupTargets[slotIdx].flags & 0x10) != 0) {
                                    dRow = rowStep * backOffsets[--n2];
                                    dCol = colStep * backOffsets[--n2];
                                    newPos = (s1 & ~0x1F) + rating;
                                } else {
                                    dRow = rowStep * cursorOffsets[--n2];
                                    dCol = colStep * cursorOffsets[--n2];
                                    newPos = s1;
                                }
                                int cand;
                                // The bounds skip row 0 and cap the index at 479. The row test
                                // rejects column offsets that wrapped into another row. A cell
                                // passes if it is empty, or if it is the target's own cell and
                                // occupied.
                                if ((cand = newPos + dCol + (dRow << 5)) >= 32 && cand <= 509 - 30 && cand >> 5 == curRow + dRow && ((occupancy[cand] == 0 ? 1 : 0) ^ (cand == backupTargets[slotIdx].lastIndex ? 1 : 0)) != 0) {
                                    int candCol = cand & 0x1F;
                                    setCameraCell(cand);
                                    // Side 0 takes only columns below rating, side 1 only above.
                                    // The cell also has to be aimable and have a clear path.
                                    if (candCol != rating && ((candCol < rating ? 1 : 0) ^ (side2 != 0 ? 1 : 0)) != 0 && opponentPiece.aimAt(cameraX2, cameraY2, 0, 0, 581, false) == 0 && opponentPiece.isClearPath(1024)) {
                                        lastSelected[slotIdx] = cand;
                                        break;
                                    }
                                }
                            }
                        } else {
                            int slotIdx = ti;
                            int baseCol;
                            if (opponentPiece.side == 0) {
                                // 185 and 163 are cell indices in row 5 at columns 25 and 3. Slot
                                // 1 starts 96 cells, that is three rows, further down.
                                baseCol = 185;
                            } else {
                                baseCol = 163;
                            }
                            if (slotIdx != 0) {
                                baseCol += 96;
                            }
                            for (int row = 0; 3 != row; row++) {
                                // The break ends only the current row, so a later row can still
                                // replace the pick with a cell of better light.
                                for (int col = 0; 4 != col; col++) {
                                    int candidate = baseCol + col + (row << 5);
                                    int current = lastSelected[slotIdx];
                                    if (occupancy[candidate] == 0) {
                                        if (current == -1 || lightMap[candidate] != lightMap[current] && ((lightMap[candidate] > lightMap[current] ? 1 : 0) ^ (opponentPiece.side != 0 ? 1 : 0)) != 0) {
                                            lastSelected[slotIdx] = candidate;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A backup target with no cell is dropped. lastSelected otherwise carries over
                    // to the next frame.
                    if (lastSelected[ti] == -1) {
                        backupTargets[ti] = null;
                    }
                }
            }
        } else {
            backupTargets[0] = null;
            backupTargets[1] = null;
            lastSelected[0] = -1;
            lastSelected[1] = -1;
        }
        prepareTurn(false);
        RaceCourse.updateSteering();
        updateState();
        // In screen mode 64 the game is forced to state 3 after 3300 ticks unless actionState is
        // 4.
        if (GameCanvas.screenMode == 64 && elapsedTicks > 3300 && actionState != 4) {
            inputFlags = 8192;
            state = 3;
        } else if (0 != resetCountdown) {
            resetCountdown--;
            if (0 == resetCountdown) {
                showResultScreen();
            }
        }
        // Karts are separated before any unit steps, so every step sees the separated positions.
        Car.separateKarts();
        int idx5 = allUnits.length;
        while (idx5-- > 0) {
           (lc = allUnits[idx5]).step();
        }
    }

    public static final void initLayoutBuffers() {
        // 28 entries of six ints each: id, world x, y, z, then screen x and y, as written by
        // tryAddRect.
        cellGrid = new int[28][6];
        fadeTimer = 0;
    }


    public static final void loadIcons() {
        iconA = GameCanvas.createBorderedImage(GameCanvas.logoImage, GameCanvas.boardState[0][1], 10, 7, 5);
        iconB = GameCanvas.createBorderedImage(GameCanvas.logoImage, GameCanvas.boardState[1][1], 10, 7, 5);
        // The shared logo is dropped only after both bordered icons have been built from it.
        GameCanvas.logoImage = null;
    }


    public static final void loadImages(boolean skipPrimary) {
        // Each load is an offset and length within "/t". All reads must happen before
        // releaseData.
        GameCanvas.openResource("/t");
        bgImage = GameCanvas.loadSprite(0 , 89);
        energyBarFill = GameCanvas.loadSprite(89, 89);
        overlayImage = GameCanvas.loadSprite(178, 137);
        banner = GameCanvas.loadSprite(315, 678);
        if (!skipPrimary) {
            numberImages = loadImages(2063, 481);
            loadedBytes = GameCanvas.readBytes(2544, 8);
        } else if (GameCanvas.aimY == 359) {
            buttonImage = GameCanvas.loadSprite(2552, 101);
            buttonFocusImage = GameCanvas.loadSprite(2653, 123);
            buttonPressImage = GameCanvas.loadSprite(2776, 111);
        }
        GameCanvas.releaseData();
        if (skipPrimary) {
            // The tile renderer is created only after the resource has been released.
            new TileMapRenderer();
        }
    }


    public static final void initRowLayout() {
        (lastPos = new int[46])[0] = 14;
        lastPos[1] = 10;
        // Leaves room for a colon and two digits, plus a 5 pixel gap, left of x 58.
        int first = 58 - GameCanvas.getCharWidth(':') - GameCanvas.measureText("00") - 5;
        lastPos[2] = first;
        lastPos[3] = 10;
        lastPos[4] = first;
        lastPos[5] = 10;
        lastPos[6] = first + GameCanvas.getCharWidth(':');
        lastPos[7] = 10;
        // Shift precedence makes this 176 minus half of (58 plus the dash width).
        int second = 176 - (58 + GameCanvas.getCharWidth('-') >> 1);
        lastPos[8] = second;
        lastPos[9] = 10;
        lastPos[10] = second - 1;
        lastPos[11] = 10;
        lastPos[12] = second + GameCanvas.getCharWidth('-') + 1;
        lastPos[13] = 10;
        lastPos[14] = 123;
        lastPos[15] = 10;
        lastPos[16] = 171;
        lastPos[17] = 10;
        lastPos[18] = 5;
        lastPos[19] = 182;
        lastPos[20] = 47;
        lastPos[21] = 5;
        lastPos[22] = 191;
        lastPos[23] = lastPos[21] + 2;
        lastPos[24] = 197;
        lastPos[25] = lastPos[21] + 74 - 9;
        // Centres a text line vertically in a 12 pixel row at 191. Example: lineHeight 8 gives
        // 193.
        lastPos[26] = 191 + (12 -  GameCanvas.lineHeight >> 1);
        lastPos[27] = 166;
        lastPos[28] = 90;
        lastPos[29] = 186;
        lastPos[30] = 173;
        lastPos[31] = 179;
        lastPos[32] = 166;
        lastPos[33] = 166;
        lastPos[34] = 138;
        lastPos[35] = 186;
        lastPos[36] = 173;
        lastPos[37] = 179;
        lastPos[38] = 166;
        lastPos[39] = 139;
        lastPos[40] = 163;
        bonusTimer = 151;
        comboTimer = 165;
        lastPos[41] = 5;
        lastPos[42] = 171;
        lastPos[43] = 171;
        lastPos[44] = 5;
        lastPos[45] = 10;
    }

    public static final void initFrameTables() {
        for (int row = 0; row < 4; row++) {
            shapeData[row][7] = 9;
            shapeData[row][8] = 21;
        }
    }

    public static final void setDefaultTimings() {
        Car.frame = 6388;
        Car.frameCounter = 9021;
        Car.checkpointCount = 43681;
        Car.rangeTrim = 125;
    }

    // Projects the point and records it in cellGrid when the anchored rectangle is on screen
    private static final boolean tryAddRect(int id, int worldX, int worldY, int worldZ, int flags, int width, int height) {
        projectPoint(worldX, worldY, worldZ, mirrored);
        int screenX = clipX;
        if ((flags & 8) != 0) {
            screenX -= width;
        } else if ((flags & 1) != 0) {
            screenX -= width >> 1;
        }
        // Visible means overlapping x 0..175 and y 20..187.
        if (screenX < 176 && screenX + width >= 0) {
            int screenY = clipY;
            if ((flags & 0x20) != 0) {
                screenY -= height;
            } else if ((flags & 2) != 0) {
                screenY -= height >> 1;
            }
            if (screenY < 178 + 10 + 0 && screenY + height >= 20) {
                int[] rect;
                (rect = cellGrid[cellTimer])[0] = id;
                rect[1] = worldX;
                rect[2] = worldY;
                rect[3] = worldZ;
                rect[4] = clipX;
                rect[5] = clipY;
                cellTimer++;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
