import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
        implements Runnable {

    /**
     * Builds a permutation of 0..2*count-1 with 0 always in slot 0. The other values are taken in
     * turn from a sequence that runs 1..2*count-1 and wraps back to 1. The start of that sequence
     * is rotated by currentLevel. For count=2 and currentLevel=0, next starts at 4 and wraps to 1,
     * giving first={0,1} and second={3,2}, so the table is 0,3,1,2. next is a byte, so this holds
     * only while 2*count stays below 128.
     */
    private static final byte[] makeWaveTable(int count) {
        int doubled = count << 1;
        byte[] first = new byte[count];
        byte[] second = new byte[count];
        byte[] table = new byte[doubled];
        byte next = (byte) (doubled - currentLevel % doubled);

        first[0] = 0;
        for (int idx = 1; idx < count; idx++) {
            if (next == doubled) {
                next = 1;
            }
            byte value = next;
            next++;
            first[idx] = value;
        }

        int remaining = count;
        // second is filled from its last index down, so it gets the values in reverse order of
        // drawing.
        while (remaining-- > 0) {
            if (next == doubled) {
                next = 1;
            }
            byte value = next;
            next++;
            second[remaining] = value;
        }

        // Interleave both halves; bit 3 of competitionFlags decides which comes first.
        for (int k = 0; k < count; k++) {
            int pos = k << 1;
            if ((competitionFlags & 8) != 0) {
                table[pos] = second[k];
                table[pos + 1] = first[k];
            } else {
                table[pos] = first[k];
                table[pos + 1] = second[k];
            }
        }

        return table;
    }

    /**
     * Reads teamCount rows of 6 bytes each into 7 shorts per row and returns the position after the
     * last byte read. Slots 1, 2, 4 and 5 come from the data: two unsigned bytes and two
     * big-endian 16-bit words. Slots 0, 3 and 6 are derived. For p1=2, p2=1, w1=0x0105 and w2=5,
     * slot 0 is 7 and slot 6 is 256. ballPath must hold at least teamCount*7 entries.
     */
    private static final int unpackShorts(byte[] data, int pos) {
        for (int row = 0; teamCount != row; row++) {
            short p1 = (short) (data[pos++] & 0xff);
            short p2 = (short) (data[pos++] & 0xff);
            short w1 = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
            short w2 = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
            int base = row * 7;
            ballPath[base + 1] = p1;
            ballPath[base + 2] = p2;
            ballPath[base + 4] = w1;
            ballPath[base + 5] = w2;
            ballPath[base + 3] = (short) (currentLevel - p1 - p2);
            ballPath[base] = (short) (p1 * 3 + p2);
            ballPath[base + 6] = (short) (w1 - w2);
        }
        return pos;
    }

    /**
     * Writes only the four stored slots per row, as 6 bytes, in the order unpackShorts reads them.
     * The derived slots are rebuilt on load.
     */
    private static final int packShorts(byte[] data, int pos) {
        for (int row = 0; teamCount != row; row++) {
            int base = row * 7;
            data[pos++] = (byte) ballPath[base + 1];
            data[pos++] = (byte) ballPath[base + 2];
            short w1 = ballPath[base + 4];
            data[pos++] = (byte) (w1 >> 8);
            data[pos++] = (byte) w1;
            short w2 = ballPath[base + 5];
            data[pos++] = (byte) (w2 >> 8);
            data[pos++] = (byte) w2;
        }
        return pos;
    }

    // Entries keep a 20-bit key in the low bits; entries with nothing above the key are dropped.
    private static final void compactSprites(boolean clearFlags) {
        if (eventQueue == null) {
            return;
        }
        int length = eventQueue.length;
        int kept = 0;
        for (int idx = 0; idx < length; idx++) {
            int entry = eventQueue[idx];
            byte flags;
            // Flags are kept when bit 4 is set or bits 1 and 2 are both set; all other flags are
            // cleared.
            if (clearFlags && ((flags = (byte) ((entry & 0x700000) >> 20)) & 4) != 4 && (flags & 3) != 3) {
                entry &= ~0x700000;
            }
            if ((entry & ~0xfffff) != 0) {
                eventQueue[kept++] = entry;
            }
        }
        // The array is always replaced, even when nothing was dropped. It ends up empty, not null,
        // when every entry was dropped.
        int[] trimmed = new int[kept];
        System.arraycopy(eventQueue, 0, trimmed, 0, kept);
        eventQueue = trimmed;
    }

    /**
     * Merges the 16 board cells starting at boardBase, plus any units, into eventQueue, keyed by
     * (base << 4) + sampleRate. A cell's entry has its flag bits (20-22) replaced. A unit adds 1
     * to the count that starts at bit 23. A key with no entry is appended, growing the array by
     * one.
     */
    private static final void rebuildSpriteList() {
        int leftBase = boardState[playerIndex][0];
        int rightBase = boardState[nextLevel][0];
        int total;
        if (GameState.units[0] != null) {
            total = GameState.scores[0] + GameState.scores[1];
        } else {
            total = 0;
        }

        // Units are counted only when units[0] is present.
        for (int idx = 0; total + 16 != idx; idx++) {
            int key;
            int bits;
            if (idx < 16) {
                int cellMode;
                if ((cellMode = cells[boardBase + idx].mode) == 0) {
                    continue;
                }
                key = (leftBase << 4) + cells[boardBase + idx].sampleRate;
                int flagBits;
                // Cells whose mode has bit 4 set, or bits 1 and 2 both set, store no flags.
                if ((cellMode & 4) != 4 && (cellMode & 3) != 3) {
                    if ((cellMode & 0x10) != 0) {
                        flagBits = 4;
                    } else {
                        if ((cellMode & 1) != 0) {
                            cellMode |= 2;
                        }
                        if ((cellMode & 8) != 0) {
                            flagBits = cellMode | 1;
                        } else {
                            flagBits = cellMode & ~1;
                        }
                    }
                } else {
                    flagBits = 0;
                }
                // Bits 3 and 4 of the mode are removed so they don't spill into the count field.
                bits = (flagBits & ~0x18) << 20;
            } else {
                Car car;
                if ((car = GameState.units[idx - 16]).side == playerIndex) {
                    key = (leftBase << 4) + car.sampleRate;
                } else {
                    key = (rightBase << 4) + car.sampleRate;
                }
                // 1 << 23 is one step of the count field.
                bits = 8388608;
            }
            if (eventQueue != null) {
                int length;
                int j = length = eventQueue.length;
                while (j-- > 0) {
                    int existing = eventQueue[j] & 0xfffff;
                    int pad = 0;
                    if (existing != key) {
                        continue;
                    }
                    if (idx < 16) {
                        eventQueue[j] &= ~0x700000;
                        eventQueue[j] |= bits;
                    } else {
                        eventQueue[j] += bits;
                    }
                    break;
                }
                if (j < 0) {
                    int[] old = eventQueue;
                    eventQueue = new int[length + 1];
                    System.arraycopy(old, 0, eventQueue, 0, length);
                    eventQueue[length] = bits | key;
                }
                continue;
            }
            (eventQueue = new int[1])[0] = bits | key;
        }
    }

    /**
     * Nothing changes when deltas[0] and deltas[1] are both zero. Otherwise deltas[4..6] go to
     * fromCell's row and deltas[7..9] to toCell's row, under keys ending in 10, 9 and 8. For
     * example, row 3 with k=1 gives key 57. Each delta is added to the count field at bit 23.
     */
    private static final void addSprites(int[] deltas, int fromCell, int toCell) {
        if (deltas[0] == 0 && deltas[1] == 0) {
            return;
        }
        int count;
        if (eventQueue == null) {
            count = 0;
        } else {
            count = eventQueue.length;
        }
        int rowA = indexTable[fromCell * 3];
        int rowB = indexTable[toCell * 3];
        for (int k = 0; k < 6; k++) {
            int delta;
            if ((delta = deltas[k + 4]) != 0) {
                int spriteKey;
                if (k < 3) {
                    spriteKey = (rowA << 4) + 10 - k;
                } else {
                    spriteKey = (rowB << 4) + 10 - (k - 3);
                }
                int j;
                for (j = 0; j < count; j++) {
                    int key = eventQueue[j] & 0xfffff;
                    int pad = 0;
                    if (key == spriteKey) {
                        eventQueue[j] += delta << 23;
                        break;
                    }
                }
                // count grows with each append, so later keys in this call also find entries added
                // earlier in the call.
                if (j == count) {
                    int[] old = eventQueue;
                    count++;
                    eventQueue = new int[count];
                    if (j != 0) {
                        System.arraycopy(old, 0, eventQueue, 0, j);
                    }
                    eventQueue[j] = spriteKey | delta << 23;
                }
            }
        }
    }

    // Orders entries by the value stored from bit 23 upwards, largest first.
    private static final void sortSprites() {
        if (eventQueue == null) {
            return;
        }
        int length = eventQueue.length;
        // Each pass moves the smallest remaining value to the current end. Swaps happen on every
        // smaller value found, so the order of equal entries is not kept. The unsigned shift keeps
        // the top bit in the value rather than making it negative.
        while (length-- > 1) {
            int best = eventQueue[length] >>> 23;
            int inner = length;
            while (inner-- > 0) {
                int other = eventQueue[inner] >>> 23;
                if (best > other) {
                    best = other;
                    int tmp = eventQueue[length];
                    eventQueue[length] = eventQueue[inner];
                    eventQueue[inner] = tmp;
                }
            }
        }
    }

    public static final void setMessageType(int messageIndex, int type) {
        statusText = strings[messageIndex];
        lastPossession = type;
        // countdown is the total number of ticks the banner shows. gapWidth is its fully open
        // height in pixels.
        switch (type) {
            case 1:
                countdown = 22;
                gapWidth = 23;
                return;
            case 2:
                countdown = 22;
                gapWidth = 17;
                return;
            case 3:
                countdown = 49;
                gapWidth = 26;
                return;
            case 4:
                countdown = 22;
                // For type 4, the open height also makes room for the wrapped text's measured
                // height.
                gapWidth = 17 + measureLines(strings[ballOwner]) + 16;
                return;
            default:
                countdown = 33;
                gapWidth = 17;
                return;
        }
    }

    public static final void tickMessage(int ticks, boolean checkPaused) {
        if (0 == countdown) {
            return;
        }
        int offset;
        // offset moves the drawing window within the countdown. Type 3 stays hidden for its first
        // 5 ticks (49 down to 45). Type 4 stays hidden for 9 ticks, until countdown reaches 13.
        if (lastPossession == 3) {
            offset = 22;
        } else if (lastPossession == 4) {
            offset = -9;
        } else {
            offset = 0;
        }
        if (countdown - offset <= 22) {
            int height;
            // The banner opens over 3 ticks (0, half, then full gapWidth) and closes over the last
            // 2. It is centred on y=104.
            if (countdown - offset >= 20) {
                height = (22 - countdown + offset) * gapWidth / 2;
            } else if (2 < countdown) {
                height = gapWidth;
            } else {
                height = countdown * gapWidth / 2;
            }
            int top;
            int bottom = (top = 104 - (height >> 1)) + height;
            if (2 < countdown && countdown - offset < 20) {
                int fade;
                if (countdown - offset >= 17) {
                    // The stripes slide in over 3 ticks (0, 42, 85, 128 pixels) and out again from
                    // countdown 5 down to 2.
                    fade = (20 - countdown + offset << 7) / 3;
                } else if (5 < countdown) {
                    fade = 128;
                } else {
                    fade = (countdown - 2 << 7) / 3;
                }
                graphics.setColor(13421772);
                graphics.fillRect(176 - fade, top - 1, fade, 1);
                graphics.fillRect(176 - fade + 2, top - 3, fade, 1);
                graphics.fillRect(0, bottom, fade, 1);
                graphics.fillRect(0, bottom + 2, fade - 2, 1);
                graphics.setColor(16777215);
                graphics.fillRect(176 - fade + 1, top - 2, fade, 1);
                graphics.fillRect(0, bottom + 1, fade - 1, 1);
                // Content is drawn only while the stripes are fully extended.
                if (5 < countdown && countdown - offset < 17) {
                    switch (lastPossession) {
                        case 1:
                            graphics.drawImage(GameState.banner, 88, 104, 3);
                            break;
                        case 3:
                            {
                                int leftY = top + (lineHeight | 1);
                                int rightY = bottom - 1 - lineHeight;
                                graphics.drawImage(glyphImages[0], 15, leftY, 3);
                                graphics.drawImage(glyphImages[1], 161, rightY, 3);
                                drawText(itemNames[0], 30, leftY, 6);
                                drawText(itemNames[2], 146, rightY, 10);
                                break;
                            }
                        case 4:
                            {
                                setRenderer(frameBox, bottomPanelData);
                                drawText(statusText, 88, top + 8, 17);
                                int textY = top + 16 + lineHeight;
                                // The default renderer is restored because other drawing code
                                // expects it.
                                setRenderer(config, decodeTableA);
                                drawWrappedText(strings[ballOwner], '|', 88, textY, 17, -1);
                                break;
                            }
                        case 6:
                            graphics.setColor(GameState.highlightColor);
                            graphics.fillRect(84, 98, 8, 12);
                            graphics.setColor(0);
                            graphics.drawRect(83, 97, 9, 13);
                            break;
                        default:
                            setRenderer(frameBox, bottomPanelData);
                            drawText(statusText, 88, 104, 3);
                            setRenderer(config, decodeTableA);
                            break;
                    }
                }
            }
        }
        // With checkPaused set and the game paused, the frame is still drawn but the countdown
        // does not advance.
        if (!checkPaused || !GameState.paused) {
            // This returns before the decrement, so on this path countdown stays at 6.
            if (4 == lastPossession && 6 == countdown && 0 == (keyState[4 + playerIndex] & 0x1030)) {
                errorCode = 303;
                nextState = -1;
                drawHud();
                return;
            }
            if (4 == lastPossession && 6 == countdown) {
                MusicMidlet.playClip(2, false);
            }
            countdown--;
            if (16 == screenMode) {
                if (0 == countdown) {
                    if (4 == lastPossession) {
                        if (0 == GameState.levelIndex || 7 == GameState.levelIndex || 11 == GameState.levelIndex) {
                            GameState.nextLevel();
                            return;
                        }
                    } else if (strings[402] == statusText) {
                        GameState.levelMax = ++GameState.levelIndex;
                        GameState.levelBase = GameState.levelIndex;
                        if (7 < GameState.levelIndex) {
                            GameState.setPauseTimer();
                            return;
                        }
                        GameState.updateLevelLabel();
                        return;
                    }
                } else if (17 == countdown && strings[402] == statusText) {
                    MusicMidlet.playClip(9, false);
                }
            }
        }
    }

    /**
     * Drops every cached entry not marked as loaded. It also clears pendingRedraw so caching can
     * resume after a failure.
     */
    private static void pruneImages() {
        int index = listCount;
        while (index-- > 0) {
            if (cachedImages[index] != null && !cacheLoaded[index]) {
                cachedImages[index] = null;
                cachedMasks[index] = null;
                listCount--;
            }
        }
        pendingRedraw = false;
    }

    // Returns the cache slot holding the image transformed as asked, or -1.
    private static int cacheScaledImage(Image image, int transform, boolean flag) {
        // The same image object with the same transform reuses its slot. Otherwise the lowest
        // empty slot is used, or a new one up to 500.
        if (image != null && !pendingRedraw) {
            int slot = listCount;
            int index = listCount;
            while (index-- > 0) {
                Image cached;
                if ((cached = cachedImages[index]) == image && cacheStamps[index] == transform) {
                    return index;
                }
                if (cached == null) {
                    slot = index;
                }
            }
            if (slot == listCount) {
                if (listCount >= 500) {
                    return -1;
                }
                listCount++;
            }
            try {
                cachedImages[slot] = image;
                cachedMasks[slot] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
                cacheStamps[slot] = transform;
                cacheLoaded[slot] = false;
                return slot;
            } catch (Throwable e) {
                cachedImages[slot] = null;
                cachedMasks[slot] = null;
                cacheStamps[slot] = 0;
                cacheLoaded[slot] = false;
                pendingRedraw = true;
                return -1;
            }
        }
        return -1;
    }

    /**
     * For transforms 1-7, this draws from a cached pre-transformed copy. The source rectangle is
     * remapped into that copy's coordinates, and width and height are swapped for the quarter-turn
     * transforms (4-7). For example, with transform 2 on a 20-wide image, a region at x=0 of width
     * 11 is read from x=9. With no transform or no cache slot, it falls back to drawRegion with
     * the transform.
     */
    public static final void drawRegionScaled(Graphics graphics, Image image, int srcX, int srcY, int width,
                                              int height, int transform, int destX, int destY, int anchor) {
        int mirror;
        int cacheIndex;
        if ((mirror = transform & 7) > 0 && (cacheIndex = cacheScaledImage(image, mirror, false)) != -1) {
            if (mirror == 5) {
                graphics.drawRegion(cachedMasks[cacheIndex], image.getHeight() - srcY - height, srcX, height, width, 0,
                        destX, destY, anchor);
            } else if (mirror == 3) {
                graphics.drawRegion(cachedMasks[cacheIndex], image.getWidth() - srcX - width,
                        image.getHeight() - srcY - height, width, height, 0, destX, destY, anchor);
            } else if (mirror == 6) {
                graphics.drawRegion(cachedMasks[cacheIndex], srcY, image.getWidth() - srcX - width, height, width, 0,
                        destX, destY, anchor);
            } else if (mirror == 2) {
                graphics.drawRegion(cachedMasks[cacheIndex], image.getWidth() - srcX - width, srcY, width, height, 0,
                        destX, destY, anchor);
            } else if (mirror == 1) {
                graphics.drawRegion(cachedMasks[cacheIndex], srcX, image.getHeight() - srcY - height, width, height, 0,
                        destX, destY, anchor);
            } else if (mirror == 7) {
                graphics.drawRegion(cachedMasks[cacheIndex], image.getHeight() - srcY - height,
                        image.getWidth() - srcX - width, height, width, 0, destX, destY, anchor);
            } else if (mirror == 4) {
                graphics.drawRegion(cachedMasks[cacheIndex], srcY, srcX, height, width, 0, destX, destY, anchor);
            }
            return;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, mirror, destX, destY, anchor);
    }

    /**
     * boundsData holds two ints per item, and the second is compared here. The window ends at the
     * first item whose value is greater than that of newStart. newStart must be below boundsCount.
     */
    private static final void scrollWindowDown(int newStart) {
        scrollStart = newStart;
        int value = boundsData[(scrollStart << 1) + 1];
        for (int k = scrollStart; k < boundsCount; k++) {
            if (boundsData[(k << 1) + 1] > value) {
                scrollEnd = k;
                return;
            }
        }
        scrollEnd = boundsCount;
    }

    /**
     * Mirror of scrollWindowDown. The window starts just after the last item whose value is
     * smaller than that of item newEnd-1. newEnd must be at least 1.
     */
    private static final void scrollWindowUp(int newEnd) {
        scrollEnd = newEnd;
        int value = boundsData[(scrollEnd << 1) - 1];
        int k = scrollEnd;
        while (k-- > 0) {
            if (boundsData[(k << 1) + 1] < value) {
                scrollStart = k + 1;
                return;
            }
        }
        scrollStart = 0;
    }

    /**
     * Moves cursorIndex in a grid of step columns and count items. Left and right wrap within the
     * current row.
     */
    private static final void advanceCursor(int count, int step, int rows, boolean stopAtEnd) {
        if ((keyState[4] & 0x2008) != 0) {
            if (++cursorIndex % step == 0) {
                cursorIndex -= step;
                return;
            }
            if (cursorIndex >= count) {
                // Past the last item on a short final row, the cursor goes back to that row's
                // start. With count=7 and step=3, moving right from 6 returns to 6.
                cursorIndex -= count % step;
                return;
            }
        } else if ((keyState[4] & 0x804) != 0) {
            if (cursorIndex % step != 0) {
                cursorIndex--;
                return;
            }
            if ((cursorIndex += step - 1) >= count) {
                cursorIndex = count - 1;
                return;
            }
        } else if ((keyState[4] & 0x8203) != 0) {
            if ((keyState[4] & 0x201) != 0) {
                if (cursorIndex >= step) {
                    if ((cursorIndex -= step) < scrollStart) {
                        scrollStart -= step;
                    }
                } else {
                    // Up from the top row wraps to the same column in the bottom row. When that
                    // cell doesn't exist, the cursor either goes one row higher or is clamped to
                    // the last item.
                    if ((cursorIndex += step * (rows - 1)) >= count) {
                        if (!stopAtEnd && rows <= 3) {
                            cursorIndex -= step;
                        } else {
                            cursorIndex = count - 1;
                        }
                    }
                    if (rows > 3) {
                        scrollStart = (rows - 3) * step;
                    }
                }
            } else if ((cursorIndex += step) < count) {
                if (cursorIndex >= scrollEnd) {
                    scrollStart += step;
                }
            } else if (!stopAtEnd && rows <= 3 || cursorIndex >= rows * step) {
                cursorIndex %= step;
                scrollStart = 0;
            } else {
                cursorIndex = count - 1;
                if (rows > 3) {
                    scrollStart = (rows - 3) * step;
                }
            }
            // Three rows are visible at a time.
            scrollEnd = scrollStart + step * 3;
        }
    }

    private static final void drawScrollBar(int y, int width, boolean flag) {
        graphics.setColor(2236962);
        if (flag) {
            graphics.drawImage(crowdImage, 17, y, 20);
            graphics.fillRect(28, y + 2, width, 11);
            drawRegionScaled(graphics, crowdImage, 0, 0, 11, 15, 3, width + 28, y, 20);
        }
        drawRegionScaled(graphics, crowdImage, 0, 0, 11, 15, 2, 148, y, 20);
        graphics.fillRect(148 - width, y + 2, width, 11);
        drawRegionScaled(graphics, crowdImage, 0, 0, 11, 15, 1, 137 - width, y, 20);
    }

    private static final void drawSlider(int index, int x, int y, int leftWidth, int rightWidth, boolean mirrored) {
        Image leftCap = leftCapImage;
        Image rightCap = rightCapImage;
        int dark = 2236962;
        int mid = 11184810;
        int light = 13421772;
        int pale = 15658734;
        int shadow = 7829367;
        int totalWidth = leftWidth + rightWidth;
        int offsetRight = 0;
        int startX = x;
        if (mirrored) {
            offsetRight = rightWidth;
            startX -= totalWidth;
        }
        graphics.setColor(dark);
        graphics.fillRect(startX, y, totalWidth, 1);
        graphics.setColor(mid);
        graphics.fillRect(startX, y + 1, totalWidth, 8);
        graphics.setColor(light);
        graphics.fillRect(startX, y + 3, totalWidth, 5);
        graphics.setColor(pale);
        graphics.fillRect(startX, y + 4, totalWidth, 2);
        graphics.setColor(mid);
        graphics.fillRect(x - offsetRight, y + 5, rightWidth, 1);
        graphics.setColor(shadow);
        graphics.fillRect(x - offsetRight, y + 6, rightWidth, 5);
        graphics.fillRect(startX, y + 9, totalWidth, 2);
        graphics.setColor(dark);
        graphics.fillRect(startX, y + 11, totalWidth, 1);
        if (!mirrored) {
            graphics.drawImage(leftCap, startX + rightWidth, y, 20);
            graphics.drawImage(rightCap, startX + totalWidth, y, 20);
            return;
        }
        drawRegionScaled(graphics, leftCap, 0, 0, 13, 12, 2, x - 13 - rightWidth, y, 20);
        drawRegionScaled(graphics, rightCap, 0, 0, 10, 12, 2, startX - 10, y, 20);
    }

    private static final void drawScrollArrows(int total, int x, int upperY, int lowerY, int anchor) {
        if (scrollStart > 0) {
            drawRegionScaled(graphics, menuImage, 0, 0, 9, 6, 1, x, upperY, 0x10 | anchor);
        }
        if (scrollEnd < total) {
            graphics.drawImage(menuImage, x, lowerY, 0x10 | anchor);
        }
    }

    /**
     * Draws only for the selected index. The tab's 8-pixel frame is chosen by cupType, except when
     * activeIndex is 29. The right-hand tab is a mirrored copy.
     */
    private static final void drawCursorTab(int index, int x, int destX, int y) {
        int selected = 0;
        if (index == cursorIndex) {
            selected = 1;
        }
        if (selected == 0) {
            return;
        }
        int tabOffset;
        if (cupType == 4 && activeIndex != 29) {
            tabOffset = 1;
        } else if (cupType == 5 && activeIndex != 29) {
            tabOffset = 2;
        } else {
            tabOffset = 0;
        }
        graphics.setClip(x, y, 8, 6);
        graphics.drawImage(popupImage, x - (tabOffset << 3), y, 20);
        // The clip is reset to the full 176x208 screen.
        graphics.setClip(0, 0, 176, 208);
        drawRegionScaled(graphics, popupImage, tabOffset << 3, 0, 8, 6, 2, destX, y, 20);
    }

    private static final void drawBackground(int index, int color) {
        if (backdropImage == null) {
            // Fade the given colour to black over the top and bottom 35 rows.
            int red = color >> 16 & 0xff;
            int green = color >> 8 & 0xff;
            int blue = color & 0xff;
            int negRed = 0 - red;
            int negGreen = 0 - green;
            int negBlue = 0 - blue;
            for (int row = 0; row < 35; row++) {
                int t;
                // t runs 0..248 over the 35 rows, taking each channel from its full value down to
                // near 0. For example, red 200 gives 200 at row 0 and 6 at row 34.
                int shade = ((t = (row << 8) / 35) * negRed >> 8) + red;
                graphics.setColor(shade, (t * negGreen >> 8) + green, (t * negBlue >> 8) + blue);
                graphics.fillRect(0, row, 176, 1);
                graphics.fillRect(0, 207 - row, 176, 1);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 35, 176, 138);
            return;
        }
        graphics.drawImage(backdropImage, 0, 0, 20);
    }

    private static final void fillBackground(int y) {
        graphics.setColor(0);
        // Starts at 12 pixels per event plus 4. When y is above commentaryIndex, the fill is
        // extended by the difference.
        int height = menuItemCount * 12 + 4;
        graphics.setColor(6710886);
        if (y < commentaryIndex) {
            height += commentaryIndex - y;
        }
        graphics.fillRect(0, y, 176, height);
    }

    private static final void drawLabelPanel(int index, int y) {
        setRenderer(frameBox, bottomPanelData);
        drawText(strings[index], 88, y, 3);
        // The default renderer is restored for later drawing.
        setRenderer(config, decodeTableA);
    }

}
