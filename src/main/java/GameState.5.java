import javax.microedition.lcdui.Image;

public final class GameState {

    // Formats the play time as minutes'seconds''hundredths.
    public static final String formatClock() {
        // elapsedTicks * 100 / 11 gives hundredths of a second, for example 737 -> 6700 ->
        // "01'07''00". Despite its name, "minutes" holds seconds and "seconds" holds hundredths.
        // The first field is not capped at 60.
        int clockSeconds = elapsedTicks * 100 / 11;
        String timeStr = new StringBuffer()
                .append((clockSeconds / 6000 < 10) ? new StringBuffer().append('0').append(Integer.toString(clockSeconds / 6000)).toString()
                        : (Object) Integer.toString(clockSeconds / 6000))
                .append("'").toString();
        int minutes = clockSeconds / 100 % 60;
        timeStr = new StringBuffer().append(timeStr)
                .append((minutes < 10) ? new StringBuffer().append('0').append(Integer.toString(minutes)).toString()
                        : (Object) Integer.toString(minutes))
                .append("''").toString();
        int seconds;
        return new StringBuffer().append(timeStr)
                .append((seconds = clockSeconds % 100) < 10
                        ? new StringBuffer().append('0').append(Integer.toString(seconds)).toString()
                        : (Object) Integer.toString(seconds))
                .toString();
    }


    public static final String formatElapsed(int clockSeconds) {
        // This overwrites elapsedTicks as a side effect.
        elapsedTicks = clockSeconds;
        return formatClock();
    }

    public static final byte[] loadBytes(int destOffset, int compressedSize) {
        return GameCanvas.readBytes(destOffset, compressedSize);
    }

    public static final short[] loadShorts(int destOffset, int compressedSize) {
        GameCanvas.loadData(destOffset, compressedSize);
        // Pairs are read big-endian, so bytes 0x01 0x02 give 258. An odd last byte is dropped.
        short[] result = new short[compressedSize >> 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) (((GameCanvas.resourceBytes[i << 1] & 255) << 8)
                    | (GameCanvas.resourceBytes[(i << 1) + 1] & 255));
        }
        return result;
    }

    public static final Image loadImage(int destOffset, int compressedSize) {
        return GameCanvas.loadSprite(destOffset, compressedSize);
    }

    public static final Image[] loadImages(int destOffset, int compressedSize) {
        GameCanvas.loadData(destOffset, compressedSize);
        // Layout: a 16-bit count, then that many 16-bit offsets from the buffer start. Offsets
        // must rise. An entry with span 0 or less stays null.
        int numEntries = ((GameCanvas.resourceBytes[0] & 255) << 8) | (GameCanvas.resourceBytes[1] & 255);
        int[] offsets = new int[numEntries];
        for (int i = 0, pos = 2; i < numEntries; i++, pos += 2) {
            offsets[i] = ((GameCanvas.resourceBytes[pos] & 255) << 8) | (GameCanvas.resourceBytes[pos + 1] & 255);
        }
        Image[] images = new Image[numEntries];
        for (int i = 0; i < images.length; i++) {
            int span = (i < images.length - 1) ? (offsets[i + 1] - offsets[i])
                    : (compressedSize - offsets[i]);
            if (span > 0) {
                images[i] = Image.createImage(GameCanvas.resourceBytes, offsets[i], span);
            }
        }
        return images;
    }

    public static final Image[] loadPatchedImages(int offset0, int offset1,
            int count0, int crcOffset) {
        // Unlike loadImages, this reads resourceBytes as it already stands, and the last image
        // runs to the end of the buffer, not to a given size.
        int numEntries = ((GameCanvas.resourceBytes[0] & 255) << 8) | (GameCanvas.resourceBytes[1] & 255);
        int[] offsets = new int[numEntries];
        for (int i = 0, pos = 2; i < numEntries; i++, pos += 2) {
            offsets[i] = ((GameCanvas.resourceBytes[pos] & 255) << 8) | (GameCanvas.resourceBytes[pos + 1] & 255);
        }
        Image[] images = new Image[numEntries];
        for (int i = 0; i < images.length; i++) {
            int span = (i < images.length - 1) ? (offsets[i + 1] - offsets[i])
                    : (GameCanvas.resourceBytes.length - offsets[i]);
            if (span > 0) {
                // Each image gets the same count0 bytes from decodedBytes at offset1, written offset0
                // bytes into it. Its CRC is then recomputed, so a patched image still decodes.
                System.arraycopy(GameCanvas.decodedBytes, offset1, GameCanvas.resourceBytes,
                        offsets[i] + offset0, count0);
                int index = i;
                int start = offsets[i];
                int crcPos = offsets[i] + offset0 + crcOffset;
                // Recompute the CRC-32 of the patched chunk and store it big-endian at crcPos
                if (null == GameCanvas.crcTable) {
                    GameCanvas.crcTable = new int[256];
                    for (int n = 0; n != 256; n++) {
                        int value = n;
                        for (int bit = 8; bit != 0; bit--) {
                            if (0 == (value & 1)) {
                                value >>>= 1;
                            } else {
                                value = 0xedb88320 ^ value >>> 1;
                            }
                        }
                        GameCanvas.crcTable[n] = value;
                    }
                }
                int crc = -1;
                // For a PNG, byte 37 is the type field of the chunk after IHDR (8-byte signature,
                // 25-byte IHDR, 4-byte length), so the CRC covers that chunk's type and data up to
                // crcPos, as PNG requires.
                for (int pos = start + 37; pos != crcPos; pos++) {
                    crc = GameCanvas.crcTable[(crc ^ GameCanvas.resourceBytes[pos]) & 0xff] ^ crc >>> 8;
                }
                int checksum = ~crc;
                GameCanvas.resourceBytes[crcPos] = (byte) (checksum >> 24);
                GameCanvas.resourceBytes[crcPos + 1] = (byte) (checksum >> 16);
                GameCanvas.resourceBytes[crcPos + 2] = (byte) (checksum >> 8);
                GameCanvas.resourceBytes[crcPos + 3] = (byte) checksum;
                images[index] = GameCanvas.createImage(start, span);
            }
        }
        return images;
    }

    public static void initAssets() {
        // All reads must fall between openResource and closeResource.
        GameCanvas.openResource("/t");
        headerImage = GameCanvas.loadSprite(993, 1042);
        animData = GameCanvas.readBytes(2035, 8);
        byte[] boardData = GameCanvas.readBytes(2043, 8);
        pixelBuffer = loadShorts(2051, 12);
        animator = new AnimatedSprite(2, boardData, pixelBuffer);
        animator.setImage(0, headerImage);
        animator.pixelData[0] = animData;
        animator.setImage(1, headerImage);
        animator.pixelData[1] = animData;
        animator.startSequence(0, 0);
        animator.setFrameDelay(1, true);
        GameCanvas.closeResource();

        int n = 4;
        short pixel1 = animator.getPixel(1);
        short altPixel1 = animator.getAltPixel(1);
        for (; n < 8; n++) {
            shapeData[n][7] = pixel1;
            shapeData[n][8] = altPixel1;
        }
        short pixel0 = animator.getPixel(0);
        short altPixel0 = animator.getAltPixel(0);
        int offsetX = pixel0 - FixedMath.abs(animator.getOffsetX(0));
        shapeData[8][5] = (short) offsetX;
        shapeData[9][5] = (short) -offsetX;
        int offsetY = FixedMath.abs(animator.getOffsetY(0));
        // n is 8 when this loop starts, because the loop above left it there. Rows 8 and 9 take
        // side 0 values and rows 4 to 7 take side 1 values.
        for (; n < 10; n++) {
            shapeData[n][6] = (short) -offsetY;
            shapeData[n][7] = pixel0;
            shapeData[n][8] = altPixel0;
        }
    }

    private static final void toScreen(int mapX, int mapY) {
        if (mirrored) {
            mapX = -mapX;
        }
        // (v * scale) >> 16 treats bonusTimer and comboTimer as 16.16 scale factors. Map Y is
        // subtracted because screen Y grows downward. With scale 65536, mapX 0 lands 128 pixels
        // right of lastPos[39].
        lastAttackX = lastPos[39]
                + (((mapX + 128) * bonusTimer) >> 16);
        dropTimer = lastPos[40]
                - (((mapY + 128) * comboTimer) >> 16);
    }

    public static final void drawMarker(int screenX, int screenY) {
        int selBase = 0;
        // Outline and fill use colors 2 and 3 only while cameraPan bit 8 is set, and never
        // while paused outside activeIndex 21. So the marker blinks every 8 frames.
        if (!((paused && 21 != GameCanvas.activeIndex)
                || 0 == (GameCanvas.cameraPan & 8))) {
            selBase = 2;
        }
        GameCanvas.graphics.setColor(colorTable[selBase]);
        GameCanvas.graphics.drawRect(screenX - 2, screenY - 2, 4, 4);
        GameCanvas.graphics.setColor(colorTable[1 + selBase]);
        GameCanvas.graphics.fillRect(screenX - 1, screenY - 1, 3, 3);
    }

    public static final void drawCursor(int screenX, int screenY, int side) {
        if (side == 0) {
            // Side 0 draws a plus in the current side's color pair. Other values use pair side -
            // 1, so side must be 1 or 2 and playerIndex 0 or 1, or bonusScores is indexed past its
            // 4 entries.
            int c = GameCanvas.playerIndex << 1;
            GameCanvas.graphics.setColor(bonusScores[c]);
            GameCanvas.graphics.drawRect(screenX - 1, screenY - 2, 2, 4);
            GameCanvas.graphics.drawRect(screenX - 2, screenY - 1, 4, 2);
            GameCanvas.graphics.setColor(bonusScores[1 + c]);
            GameCanvas.graphics.fillRect(screenX - 1, screenY - 1, 3, 3);
            return;
        }
        int c = (side - 1) << 1;
        GameCanvas.graphics.setColor(bonusScores[c]);
        GameCanvas.graphics.drawRect(screenX - 1, screenY - 1, 2, 2);
        GameCanvas.graphics.setColor(bonusScores[1 + c]);
        GameCanvas.graphics.fillRect(screenX, screenY, 1, 1);
    }

    private static final void drawUnits(int side) {
        Car unit;
        // allUnits holds side 0 at indices 0-10 and side 1 at 11-21.
        int idx = 0 == side ? 0 : 11;
        int count = 11;
        while (count-- > 0) {
            if (!(unit = allUnits[idx]).finished) {
                toScreen(unit.posX, unit.posY);
                int mark = attackMode && unit == activeUnit ? 0
                        : ((autoTarget && unit == autoTargets[GameCanvas.playerIndex]) ? 0
                                : (1 + unit.side));
                drawCursor(lastAttackX, dropTimer, mark);
            }
            idx++;
        }
    }

    public static final void resetMap() {
        gridCells = new int[110][];
        startSequence(false);
    }

    public static final void startSequence(boolean freeze) {
        cameraReset = freeze;
        clearTimer = 0;
        freezeTimer = 0;
    }

    public static final void beginPlayback(boolean restart) {
        active = true;
        finished = false;
        // At 109 recorded frames, playback starts at clearTimer; otherwise it starts at 0.
        lockTimer = 109 == freezeTimer ? clearTimer : 0;
        reverse = restart;
        frameCounter = 0;
    }

    public static final void allocateArrays() {
        sideScores = new int[2][6];
        activeUnits = new Car[2];
        boardRows = new byte[2][11];
        lightMap = new short[512];
        occupancy = new byte[512];
        cameraLocked = false;
        cooldowns = new int[2][3];
        autoTargets = new Car[2];
        backupTargets = new Car[2];
        lastSelected = new int[2];
        lastSelected[0] = lastSelected[1] = -1;
        nearbyTargets = new Car[2];
    }

    // Fills the 32x16 light map from one quadrant, mirrored and sign-flipped into the others.
    public static final void buildLightMap() {
        for (int idx = 0; lightLevels.length != idx; idx++) {
            // With r = idx >> 4 and c = idx & 15, the right half (columns 16-31) gets +value at
            // rows r and 15 - r, and the left half gets -value mirrored. For example, idx 17
            // writes cells 49, 46 (negated), 465 and 462 (negated).
            lightMap[16 + idx + ((idx >> 4) << 4)] = lightLevels[idx];
            lightMap[15 + ((idx >> 4) << 5)
                    - (idx & 15)] = (short) (-lightLevels[idx]);
            lightMap[16
                    + ((15 - (idx >> 4)) << 5)
                    + (idx & 15)] = lightLevels[idx];
            lightMap[15 + ((15 - (idx >> 4)) << 5)
                    - (idx & 15)] = (short) (-lightLevels[idx]);
        }
    }

    private static final void addLight(int lightIdx, short extraLight) {
        if (lightIdx == -1) {
            return;
        }
        // Half of extraLight, rounded toward zero for negatives as well, so -3 gives -1, not -2.
        short quarterExtra = extraLight < 0
                ? (short) ((extraLight + 1) >> 1)
                : (short) (extraLight >> 1);
        // Short += wraps silently past the 16-bit range.
        lightMap[lightIdx] += extraLight;
        int baseCol = lightIdx >> 5;
        int neighborIdx = neighborOffsets.length;
        while (neighborIdx >= 2) {
            int colDelta = neighborOffsets[--neighborIdx];
            int neighborCol;
            // neighborOffsets holds (column delta, row delta) pairs. The row check stops a column
            // step at the map edge from wrapping into the next row.
            if ((neighborCol = lightIdx + neighborOffsets[--neighborIdx] + (colDelta << 5)) >= 0
                    && neighborCol < 512
                    && (neighborCol >> 5) == (baseCol + colDelta)) {
                lightMap[neighborCol] += quarterExtra;
            }
        }
    }

    public static final void applyLight(int lightIdx, short extraLight) {
        if (lightIdx == -1) {
            return;
        }
        short halfLight = extraLight < 0
                ? (short) ((extraLight + 1) >> 1)
                : (short) (extraLight >> 1);
        // Column bit 16 marks the right half. The left half is stored negated by buildLightMap, so
        // light is subtracted there to keep the same sign rule.
        if ((lightIdx & 0x10) != 0) {
            lightMap[lightIdx] += extraLight;
        } else {
            lightMap[lightIdx] -= extraLight;
        }
        int baseCol = lightIdx >> 5;
        int neighborIdx = neighborOffsets.length;

        while (neighborIdx >= 2) {
            int colDelta = neighborOffsets[--neighborIdx];
            int neighborCol;
            if ((neighborCol = lightIdx + neighborOffsets[--neighborIdx] + (colDelta << 5)) >= 0
                    && neighborCol < 512
                    && (neighborCol >> 5) == (baseCol + colDelta)) {
                if ((neighborCol & 16) != 0) {
                    lightMap[neighborCol] += halfLight;
                } else {
                    lightMap[neighborCol] -= halfLight;
                }
            }
        }
    }

    public static final void setFocusUnit(Car unit) {
        if (unit == null) {
            return;
        }

        // Only a unit of the current side can take focus. Reselecting the current one does not
        // notify again.
        if (unit.side != GameCanvas.playerIndex
                || activeUnit == unit) {
            return;
        }
        GameCanvas.clearPressedKeys();
        activeUnit = unit;
        // Locks focus against updateFocus for the next 5 calls.
        focusTimer = 5;
    }


    private static final void updateFocus() {
        Car[] twoNearest;

        // A fresh focus holds for the 5 updates set by setFocusUnit, or for as long as autoFocus
        // is on.
        if (null != activeUnit
                && (autoFocus || 0 < focusTimer)) {
            focusTimer--;
            return;
        }

        Car unit = activeUnits[GameCanvas.playerIndex];
        // && binds tighter than ||: a flag-1 unit is replaced only while actionState is not 8. The
        // same grouping applies below.
        if (unit == null
                || (unit.flags & 1) != 0
                && actionState != 8) {

            twoNearest = findNearestUnits(GameCanvas.playerIndex, 2, 0,
                    true, true);
            if (twoNearest[0] != null) {
                if (twoNearest[1] != null
                        && (twoNearest[0].flags & 1) != 0
                        && actionState != 8) {
                    setFocusUnit(twoNearest[1]);
                } else {
                    setFocusUnit(twoNearest[0]);
                }
            }
            return;
        }

        // Focus moves to the side's active unit when any one of these holds.
        if (activeUnit == null
                || sideScores[GameCanvas.playerIndex][5]
                        == 0
                || (activeUnit.abilities & 4) == 0
                        && unit.bitsLeft < (activeUnit.bitsLeft << 1)
                || (activeUnit.abilities & 2) == 0
                || RaceCourse.posZ >= 72) {

            setFocusUnit(unit);
        }
    }

    private static final void setCameraBounds(int index, int dir) {
        if (cameraLocked) {
            return;
        }
        // dir 0 keeps 400 units behind RaceCourse.posX and the view width ahead, dir 1 is the mirror, and
        // any other value centers on RaceCourse.posX.
        if (dir == 0) {
            minX = RaceCourse.posX - 400;
            maxX = RaceCourse.posX + carIndexGroups[index][0];
        } else if (dir == 1) {
            minX = RaceCourse.posX - carIndexGroups[index][0];
            maxX = RaceCourse.posX + 400;
        } else {
            minX = RaceCourse.posX - (carIndexGroups[index][0] >> 1);
            maxX = RaceCourse.posX + (carIndexGroups[index][0] >> 1);
        }
        dropDelay = 8704;
        gravityTimer = -dropDelay;
        // Clamping keeps the window width while holding it inside -13440..13440. For example,
        // RaceCourse.posX -13300 with dir 0 gives minX -13440.
        if (minX < -13440) {
            minX = -13440;
            maxX = -13440 + carIndexGroups[index][0];
        } else if (maxX > 13440) {
            minX = 13440 - carIndexGroups[index][0];
            maxX = 13440;
        }
        cameraLocked = false;
    }

    private static final void setCameraBoundsFixed(int left, int gravity) {
        if (cameraLocked) {
            return;
        }
        minX = left;
        maxX = left + 6720;
        int v = gravity;
        dropDelay = v;
        gravityTimer = v - 4352;
        if (minX < -13440) {
            minX = -13440;
            maxX = -13440 + 6720;
        } else if (maxX > 13440) {
            minX = 13440 - 6720;
            maxX = 13440;
        }
        // Once locked, both camera setters do nothing until allocateArrays clears the lock.
        cameraLocked = true;
    }

    public static final void setCameraCell(int col) {
        // Cells are 896 wide from x = -14336 and 1243 tall downward from y = 9944. The camera goes
        // to the cell center, so cell 33 gives (-12992, 8080).
        cameraX2 = ((col & 31) * 896)
                + -14336 + 448;
        cameraY2 = 9944
                - ((col >> 5) * 1243) - 621;
    }

    // Maps a position to its cell in the 32x16 grid, or -1 when outside.
    public static final int cellAt(int mapX, int mapY) {
        // Integer division truncates toward zero, so x from -15231 to -14337 still gives column 0,
        // and y just above 9944 gives row 0.
        int col = (mapX + 14336) / 896;
        int row = (9944 - mapY) / 1243;
        if (col < 0
                || col >= 32
                || row < 0
                || row >= 16) {
            return -1;
        }
        return col + (row << 5);
    }

    private static final Car findNearestUnit(int side,
            int flagMask,
            boolean refPos,
            boolean fallback) {
        int start = 0 == side ? 0 : 11;
        // Mask bit 512 also skips excludedUnit. In the fallback call the mask is inverted, so that
        // rule flips as well.
        int noTransform = (flagMask & 512) != 0 ? 1 : 0;
        Car nearestUnit = null;
        int nearestDist = 8388607;
        int idx = start + 11;
        while (idx-- > start) {
            Car unit;
            if ((allUnits[idx].flags & flagMask) != 0
                    || (unit = allUnits[idx]).finished
                    || (noTransform != 0
                            && unit == excludedUnit)) {
                continue;
            }
            int currX = RaceCourse.posX;
            int currY = RaceCourse.posY;
            int dx;
            int dy;
            if (refPos) {
                dx = currX - unit.posX;
                dy = currY - unit.posY;
            } else {
                dx = currX - unit.targetX2;
                dy = currY - unit.targetY2;
            }
            int dist;
            if ((dist = FixedMath.distance(dx, dy))
                    < nearestDist) {
                nearestDist = dist;
                nearestUnit = unit;
            }
        }
        if (null == nearestUnit && fallback) {
            // When no unit passes the mask, this retries with the inverted mask, once only.
            nearestUnit = findNearestUnit(side, ~flagMask,
                    refPos, false);
        }
        return nearestUnit;
    }

    public static final Car[] findNearestUnits(int side,
            int numUnits,
            int flagMask,
            boolean refPos,
            boolean fallback) {
        Car[] units = new Car[numUnits];
        int[] distances = new int[numUnits];
        int start = 0 == side ? 0 : 11;
        int noTransform = (flagMask & 512) != 0 ? 1 : 0;
        int filled = 0;
        distances[0] = 8388607;
        int idx = start + 11;
        while (idx-- > start) {
            Car unit;
            if ((allUnits[idx].flags & flagMask) == 0
                    && !(unit = allUnits[idx]).finished
                    && (noTransform == 0
                            || unit != excludedUnit)) {
                if (filled < units.length) {
                    filled++;
                }
                int currX = RaceCourse.posX;
                int currY = RaceCourse.posY;
                int dx;
                int dy;
                if (refPos) {
                    dx = currX - unit.posX;
                    dy = currY - unit.posY;
                } else {
                    dx = currX - unit.targetX2;
                    dy = currY - unit.targetY2;
                }
                int dist = FixedMath.distance(dx, dy);
                // Insertion into the list kept sorted by distance
                int slot = filled;
                while (slot-- > 0 && dist < distances[slot]) {
                    if (slot + 1 < units.length) {
                        distances[slot + 1] = distances[slot];
                        units[slot + 1] = units[slot];
                    }
                    distances[slot] = dist;
                    units[slot] = unit;
                }
            }
        }
        // Empty slots are filled from a search with the inverted mask, and they follow the sorted
        // entries.
        if (filled < units.length && fallback) {
            int total = units.length - filled;
            Car[] extra = findNearestUnits(
                    side,
                    total,
                    ~flagMask,
                    refPos, false);
            for (int slot = 0; slot < total; slot++) {
                units[filled++] = extra[slot];
            }
        }
        return units;
    }

    private static final void updateCornerTarget(int side) {
        Car unit;
        if ((unit = activeUnits[side]) == null) {
            nearbyTargets[side] = null;
            return;
        }
        int mapX = unit.posX;
        int mapY = unit.posY;
        // A target is chosen only when the unit is near a corner: |y| of at least 5161, and deep
        // in the half that side heads toward.
        if ((mapY > -5161 && mapY < 5161
                || side == 0 && mapX < 6400
                || side == 1 && mapX > -6400)) {
            nearbyTargets[side] = null;
            return;
        }

        int entryCornerX = 0 == side ? 10624 : -10624;
        // The reference point sits 8704 from the unit toward the centre line, at the corner x for
        // that side.
        int entryCornerY = 0 > mapY ? mapY + 8704 : mapY - 8704;
        byte[] row = boardRows[side];
        for (int slot = 0; slot < 11; slot++) {
            Car ally;
            // The scan ends at the first finished unit, so later slots in the row are never
            // checked.
            if ((ally = allUnits[row[slot]]).finished) {
                break;
            }
            int dx = ally.posX - entryCornerX;
            int dy = ally.posY - entryCornerY;
            int dist = FixedMath.distance(dx, dy);
            if (dist < 0xc00) {
                nearbyTargets[side] = ally;
                return;
            }
        }
        // When no ally is within 3072 of the point, the active unit itself is the target.
        nearbyTargets[side] = unit;
    }
}
