import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
        implements Runnable {

    /**
     * Layout of the third short of each cellData entry: bit 15 locks the entry, bits 4..10 hold
     * the level, and bits 0..1 hold the mode. Bit 0 also marks a value row, which is drawn with a
     * value column and a 4 px indent instead of 20.
     */
    private static final int CELL_MASK_LOCK   = 0x8000;
    private static final int CELL_MASK_LEVEL  = 0x7f0;
    private static final int CELL_SHIFT_LEVEL = 4;
    private static final int CELL_MASK_MODE   = 0x3;

    private static void drawHeader(int textIndex) {
        int y = commentaryIndex - 15;
        // While animating, the header rises by animPhase plus 10 px. Otherwise it rises 3 px.
        y -= animPhase != 0 ? animPhase + 8 + 2 : 3;
        // The header uses the frameBox font, and config must be restored afterwards or later text
        // draws in the wrong font.
        setRenderer(frameBox, bottomPanelData);
        drawText(strings[textIndex], 88, y + 7, 3);
        setRenderer(config, decodeTableA);
    }

    private static void setLayoutMode(int mode) {
        // Index 239 is the flag short of entry 79 (79 * 3 + 2). mode is not masked, so it must be
        // 0..3 or it spills into the other flag bits.
        cellData[239] = (short) ((cellData[239] & ~CELL_MASK_MODE) | mode);
    }

    private static void setCellLevel(int index, int level) {
        int i = index * 3 + 2;
        // level is not masked before shifting, so it must be 0..127. For example, level 5 stores
        // 0x50, while 128 would reach the lock bit.
        cellData[i] = (short) ((cellData[i] & ~CELL_MASK_LEVEL) | level << CELL_SHIFT_LEVEL);
    }

    private static void setCellValue(int index, int value) {
        cellData[index * 3] = (short) value;
    }

    private static void setCellLocked(int index, boolean lock) {
        int i = index * 3 + 2;
        if (lock) {
            cellData[i] |= CELL_MASK_LOCK;
        } else {
            cellData[i] &= ~CELL_MASK_LOCK;
        }
    }

    private static void setCellIcon(int index, byte mask, int iconBase) {
        if ((flagBits & mask) == 0) {
            setCellLevel(index, iconBase);
        } else {
            // A set flag bit forces level 28 whatever iconBase is.
            setCellLevel(index, 28);
        }
    }

    private static void initVisibleRows(int y) {
        short fill;
        if (cellCodes[0] == -1) {
            // Compact form: row count and one entry id repeated for every row
            isReplay = true;
            menuItemCount = cellCodes[1];
            fill = cellCodes[2];
            // cellCodes is replaced by the expanded array. A later call sees ordinary entry ids,
            // unless the fill id itself is -1.
            cellCodes = new short[menuItemCount];
            for (int i = 0; i < menuItemCount; ++i) {
                cellCodes[i] = fill;
            }
        } else {
            isReplay = false;
            menuItemCount = cellCodes.length;
        }
        cellMarks = new byte[menuItemCount];
        cursorIndex = 0;
        int bar = 0;
        // Puts the cursor on the first unlocked row by pushing cursorIndex past each locked row in
        // turn. If every row is locked, cursorIndex ends equal to menuItemCount.
        while (bar < menuItemCount) {
            int base = cellCodes[bar] * 3;
            if (cursorIndex == bar) {
                if ((cellData[base + 2] & CELL_MASK_LOCK) == 0) {
                    if ((cellData[base + 2] & 1) != 0) {
                        // The starting cursor row begins already at its full indent, so it does
                        // not slide in on the first frame. All other rows start at 0.
                        cellMarks[bar] = (byte) 4;
                    } else {
                        cellMarks[bar] = (byte) 20;
                    }
                    ++bar;
                    continue;
                }
                cursorIndex += 1;
            }
            cellMarks[bar] = 0;
            ++bar;
        }
        // An error is raised only when an unlocked row exists and its mode bits are not 1. With no
        // unlocked row, errorCode is -1.
        if (cursorIndex < menuItemCount && (cellData[cellCodes[cursorIndex] * 3 + 2] & CELL_MASK_MODE) != 1) {
            errorCode = 303;
        } else {
            errorCode = -1;
        }
        scrollStart = 0;
        layoutSpacing = activeIndex == 80 ? 7 : 10;
        // Visible height in rows: min(menuItemCount, layoutSpacing). scrollEnd is set as a side
        // effect, so this line fixes the window to rows 0..h-1.
        int h = menuItemCount > layoutSpacing ? (scrollEnd = scrollStart + layoutSpacing) - scrollStart : (scrollEnd = menuItemCount) - scrollStart;
        if (y == -1) {
            // A y of -1 centres the list on the 208-pixel screen at 12 px per row, e.g. 10 rows
            // give (208 - 120) >> 1 = 44.
            commentaryIndex = ((208 - h * 12) >> 1);
        } else {
            commentaryIndex = y;
        }
    }

    private static void drawHint() {
        if (demoMode) {
            drawText(strings[140], 164, 37, 10);
        }
    }

    private static void drawList(String[] strItems) {
        String[] strings;
        if (strItems == null) {
            strings = GameCanvas.strings;
        } else {
            strings = strItems;
        }
        int y = commentaryIndex;
        int i = scrollStart;
        while (i < scrollEnd) {
            int base = cellCodes[i] * 3;
            int cursorW;
            int mark = cellMarks[i];
            if ((cellData[base + 2] & 1) != 0) {
                cursorW = 4;
            } else {
                cursorW = 20;
            }
            // Slide the label towards its indent when selected, back when not
            if ((cellData[base + 2] & CELL_MASK_LOCK) == 0) {
                if (i == cursorIndex) {
                    if (mark < cursorW) {
                        // Eases about 39% of the remaining distance per frame. From 0 towards 20
                        // the steps are 7, 12, 15, 16, 17, 18. At a gap of 2 the step rounds to 0,
                        // so the mark settles at 18, not 20.
                        mark += ((cursorW - mark) * 100) >> 8;
                    }
                } else if (mark > 0) {
                    // Rows leaving the cursor slide back 2 px per frame. Locked rows keep their
                    // mark.
                    mark -= 2;
                }
            }
            if (i == cursorIndex) {
                Image img;
                if (cupType == 4 && activeIndex != 29) {
                    img = altHintImage;
                } else if (cupType == 5 && activeIndex != 29) {
                    img = arrowImage;
                } else {
                    img = backgroundImage2;
                }
                GameCanvas.drawInterlaced(graphics, img, 0, y + 12 - titleBarOffset, titleBarHeight);
            }
            int textIndex = 0;
            if (strItems == null) {
                // A caller-supplied array is indexed by 0 (plus the row number in the compact
                // form) rather than by the entry's text id.
                textIndex = cellData[base];
            }
            if (isReplay) {
                textIndex += i;
            }
            drawText(strings[textIndex], mark + 12, y + 6, 6);
            if ((cellData[base + 2] & 1) != 0) {
                drawCursorTab(i, 77, 157, y + 3);
                String strValue = "";
                int level = (cellData[base + 2] >> CELL_SHIFT_LEVEL) & 0x7f;
                if (cellData[base + 1] != -1) {
                    // A base other than -1 turns the value into an offset into the shared strings.
                    // Otherwise the number itself is printed.
                    strValue = GameCanvas.strings[cellData[base + 1] + cursorState[level]];
                } else {
                    strValue = Integer.toString(cursorState[level]);
                }
                drawText(strValue, 121, y + 6, 3);
            }
            // Storing the mark keeps the slide animation going across frames.
            cellMarks[i] = (byte) mark;
            y += 12;
            ++i;
        }
        layoutSpacing = activeIndex == 80 ? 7 : 10;
        if (menuItemCount > layoutSpacing) {
            drawScrollArrows(menuItemCount, 166, commentaryIndex - 6, y, 4);
        }
    }

    private static void drawDivider(int height, int arrowY, byte hasBorder) {
        graphics.setColor(15658734);
        graphics.fillRect(0, height - 3, 176, 1);
        graphics.fillRect(0, arrowY + 2, 176, 1);
        graphics.setColor(13421772);
        graphics.fillRect(0, height - 2, 176, 2);
        graphics.fillRect(0, arrowY, 176, 2);
        // Bit 1 draws the buffer image under the lower line, and bit 2 draws a region at the right
        // of the upper line.
        if ((hasBorder & 1) != 0) {
            graphics.drawImage(bufferImage, 0, arrowY + 3, 36);
        }
        if ((hasBorder & 2) != 0) {
            drawRegionScaled(graphics, bufferImage, 0, 0, 12, 12, 3, 164, height - 3, 20);
        }
    }

    private static void drawCursor(int x, int y, int row, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, 16, 10);
        // The gauge image is a strip of 9-pixel frames. row selects the frame and the clip shows
        // only that one. The clip is reset to the full 176 x 208 screen afterwards.
        graphics.setClip(x + 1, y + 1, 15, 9);
        graphics.drawImage(gaugeImage, x + 1, y + 1 - row * 9, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawStatBox(int index, int y, int selectedRow, boolean showStats, boolean history) {
        int boxX;
        int textX;
        int textColor;
        int fontFlags;
        // Left-hand or right-hand layout
        if ((selectedRow == -1 && index == 0) || selectedRow == 4) {
            boxX = 10;
            textX = 32;
            textColor = 13369361;
            fontFlags = 4;
        } else {
            boxX = 149;
            textX = 144;
            textColor = 2285055;
            fontFlags = 8;
        }
        String label;
        int packed;
        if (showStats) {
            drawCursor(boxX, y, cardStats[cursorIndex * 5 + 1], 7829367);
            label = defaultLabels[(cursorIndex << 1) + 1];
            packed = cardStats[cursorIndex * 5 + 3];
        } else {
            graphics.drawImage(glyphImages[index], boxX, y, 20);
            label = itemNames[(index << 1) + 1];
            packed = boardState[index][3];
        }
        drawText(label, textX, y + 5, 2 | fontFlags);
        if (history) {
            // Five 4-bit values packed into one int, drawn as a closed outline
            graphics.setColor(textColor);
            // Each nibble v gives a radius 3 * v + 19, from 19 to 64. The >> 6 makes radius 64
            // reach the full table offset, e.g. v = 15 gives the whole vector.
            int radarScaled = 3 * ((packed >> 16) & 0xf) + 19;
            // Starting at vertex 4 makes the first line close the outline back to vertex 0.
            int endX = 88 + ((radarScaled * GameCanvas.levelTable[4][1]) >> 6);
            int endY = 81 + ((radarScaled * GameCanvas.levelTable[4][2]) >> 6);
            for (int i = 0; i < 5; ++i) {
                radarScaled = 3 * ((packed >> (i << 2)) & 0xf) + 19;
                int startX = 88 + ((radarScaled * GameCanvas.levelTable[i][1]) >> 6);
                int startY = 81 + ((radarScaled * GameCanvas.levelTable[i][2]) >> 6);
                graphics.drawLine(endX, endY, startX, startY);
                endX = startX;
                endY = startY;
            }
        }
    }

    private static void drawStatDelta(int y, int oldVal, int newVal) {
        GameCanvas.drawText("-", 88, y + 6, 3);
        GameCanvas.drawText(String.valueOf(oldVal), 81, y + 6, 10);
        GameCanvas.drawText(String.valueOf(newVal), 95, y + 6, 6);
    }

    // Border + shadow around a panel rect
    private static void drawPanelBox(int x, int y, int w, int h) {
        graphics.setColor(4473924);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(15658734);
        graphics.drawRect(x - 2, y - 3, w + 3, h + 5);
        graphics.setColor(8952200);
        graphics.drawRect(x - 1, y - 2, w + 1, h + 3);
        graphics.fillRect(x - 1, y - 1, w + 1, 1);
        graphics.fillRect(x - 1, y + h, w + 1, 1);
    }

    private static void drawRadarGrid() {
        graphics.drawImage(radarBackground, 88, 81, 3);
        for (int i = 0; i < 5; ++i) {
            GameCanvas.drawText(strings[GameCanvas.levelTable[i][0]], 88 + GameCanvas.levelTable[i][1] + GameCanvas.levelTable[i][3], 81 + GameCanvas.levelTable[i][2] + GameCanvas.levelTable[i][4], 33);
        }
    }

    private static boolean isAvailable(Car a) {
        // Available when speed is 0, or when speed is at least 11 and speed2 is 1.
        if (a.speed != 0 && (a.speed < 11 || a.speed2 != 1)) {
            return false;
        }
        return true;
    }

    private static void drawRadarChart(byte[] values, byte[] ghost, int page, boolean hybrid) {
        int ox;
        int oy;
        if (page == 1) {
            ox = 88;
            oy = 66;
            graphics.drawImage(radarBackground, 88, 66, 3);
        } else {
            ox = 145;
            oy = 93;
            graphics.drawImage(backImage, 145, 93, 3);
        }
        for (int i = 0; i < 5; ++i) {
            int label = i == 2 && hybrid ? 51 : GameCanvas.levelTable[i][0];
            // page picks the columns: page and page + 1 scale the axis vectors, and page + 2 and
            // page + 3 offset the labels. Every levelTable row needs at least page + 4 entries.
            GameCanvas.drawText(strings[label], ox + GameCanvas.levelTable[i][page] + GameCanvas.levelTable[i][page + 2], oy + GameCanvas.levelTable[i][page + 1] + GameCanvas.levelTable[i][page + 3], 33);
        }
        byte[] us = values;
        graphics.setColor(14483473);
        byte[] par = ghost;
        // Draw the first outline, then the second one in the highlight colour
        while (true) {
            int r = 3 * us[4] + 19;
            int x = ox + ((r * GameCanvas.levelTable[4][page]) >> 6);
            int y = oy + ((r * GameCanvas.levelTable[4][page + 1]) >> 6);
            for (int i = 0; i < 5; ++i) {
                // Hybrid charts take axis 2 from the sixth byte, so values then needs 6 entries,
                // otherwise 5.
                byte raw = i == 2 && hybrid ? us[5] : us[i];
                r = raw * 3 + 19;
                int nx = ox + ((r * GameCanvas.levelTable[i][page]) >> 6);
                int ny = oy + ((r * GameCanvas.levelTable[i][page + 1]) >> 6);
                graphics.drawLine(x, y, nx, ny);
                x = nx;
                y = ny;
            }
            // Ends after one pass when there is no ghost or the ghost is the same array as values.
            if (us == par || par == null) break;
            us = par;
            graphics.setColor(highlightColor);
        }
    }

    private static void drawSlotGrid(int index, int x, int y, int mask, boolean facedown) {
        int[] stats = boardHash[index];
        int offset = index << 4;
        GameCanvas.drawRegionScaled(graphics, cardImage, 0, 0, 38, 25, 0, x + 1, y + 1, 40);
        GameCanvas.drawRegionScaled(graphics, cardImage, 0, 0, 38, 25, 2, x, y + 1, 36);
        GameCanvas.drawRegionScaled(graphics, cardImage, 0, 0, 38, 25, 1, x + 1, y, 24);
        GameCanvas.drawRegionScaled(graphics, cardImage, 0, 0, 38, 25, 3, x, y, 20);
        int index2 = 0;
        for (int i = 0; i < 11; ++i) {
            int pflip;
            // Three ints per marker: x, y, and a value mapped to a frame. A facedown card mirrors
            // x.
            int px = facedown ? x - 3 - stats[index2++] : x - 3 + stats[index2++];
            int py = y - 3 - stats[index2++];
            // Markers in mask use frame 4 while cameraPan bit 2 is clear, giving a blink.
            if ((cameraPan & 4) == 0 && (mask & (1 << i)) != 0) {
                pflip = 4;
            } else {
                pflip = directionOf(stats[index2]);
            }
            index2++;
            graphics.setClip(px, py, 7, 7);
            graphics.drawImage(frameImage, px - pflip * 7, py, 20);
            // Marker i belongs to cell index * 16 + i.
            if (cells[offset + i].finished) {
                graphics.setColor(0);
                graphics.drawLine(px, py, px + 7, py + 7);
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawLevelBar(int level, int x, int y) {
        graphics.setColor(3359795);
        graphics.fillRect(x, y, 22, 12);
        graphics.setColor(GameCanvas.colorPalette2[GameCanvas.directionOf(level)]);
        graphics.fillRect(x, y + 10, 22, 2);
        // level must be a single bit 1..128. Any other value shows strings[0].
        int stringId = 1 == level ? 319 : (2 == level ? 316 : (4 == level ? 321 : (8 == level ? 318 : (16 == level ? 322 : (32 == level ? 320 : (128 == level ? 323 : (64 == level ? 317 : 0)))))));
        GameCanvas.drawText(strings[stringId], x + 11, y + 6, 3);
    }

    private static void handleKey() {
        if ((keyState[4] & 0x201) != 0) {
            // Scroll up — go back one row, wrap to the end if needed
            cursorIndex -= 1;
            if (cursorIndex < scrollStart) {
                if (scrollStart > 0) {
                    scrollStart -= 1;
                    scrollEnd -= 1;
                } else {
                    // Wrap-around assumes a fixed 16-row list with a 9-row window. Going up from
                    // the top shows rows 7..15 with the cursor on row 15. Going down from the
                    // bottom resets to rows 0..8.
                    scrollEnd = 16;
                    scrollStart = 7;
                    cursorIndex = scrollEnd - 1;
                }
            }
        } else if ((keyState[4] & 0x8002) != 0) {
            // Scroll down — advance one row, wrap to the start if past the last row
            cursorIndex += 1;
            if (cursorIndex >= scrollEnd) {
                if (scrollEnd < 16) {
                    scrollStart += 1;
                    scrollEnd += 1;
                } else {
                    scrollStart = 0;
                    scrollEnd = 9;
                    cursorIndex = 0;
                }
            }
        } else if ((keyState[4] & 10252) != 0) {
            // Any key in this mask switches the level column between level bars and scale bars.
            isLoaded = !isLoaded;
        }
    }

    private static void drawDetailPanel(byte mode) {
        int ds = cursorIndex + boardBase;
        // With repaintFlag at 0 only the state markers are drawn, but the row loop and ty still
        // advance.
        if (repaintFlag != 0) {
            // Header: counter with label, or the player's stat box
            if ((mode & 4) != 0) {
                drawScrollBar(18, 42, false);
                drawText(new StringBuffer().append(String.valueOf(coinCount)).append(' ').append(strings[27]).toString(), 145, 25, 10);
            } else {
                drawScrollBar(18, 23, false);
                drawStatBox(playerIndex, 20, 8, false, false);
            }
            drawScrollArrows(16, 110, 79, 195, 8);
            if ((mode & 2) != 0 && activeSlot != -1) {
                // In comparison mode, the active slot is the main outline and the cursor row is
                // drawn over it in the highlight colour. The hybrid axis is used if either car
                // qualifies.
                drawRadarChart(cells[boardBase + activeSlot].statusBytes, cells[ds].statusBytes, 5, isAvailable(cells[boardBase + activeSlot]) || isAvailable(cells[ds]));
            } else {
                drawRadarChart(cells[ds].statusBytes, null, 5, isAvailable(cells[ds]));
            }
            // Level bar and up to three flag slots below it
            int y = 137;
            drawLevelBar(cells[ds].speed2, 133, 137);
            int bit = 0;
            int slots = 0;
            // Fills exactly three slots: one level bar per set bit of ammoType (bits 0..7), then
            // empty grey boxes once the bits run out.
            while (slots < 3) {
                if (bit >= 8) {
                    y += 15;
                    graphics.setColor(15658734);
                    graphics.drawRect(132, y - 1, 23, 13);
                    graphics.setColor(7829367);
                    graphics.fillRect(133, y, 22, 12);
                    ++slots;
                } else {
                    int ammoFlag = cells[ds].ammoType & (1 << bit);
                    if (ammoFlag != 0) {
                        y += 15;
                        drawLevelBar(ammoFlag, 133, y);
                        ++slots;
                    }
                    graphics.setColor(15658734);
                    graphics.drawRect(132, y - 1, 23, 13);
                }
                ++bit;
            }
        }
        int tx = (mode & 4) != 0 ? 4 : 16;
        int lx = tx + 23;
        int tcx = tx + 26;
        int ty = 86;
        for (int i = scrollStart; i < scrollEnd; ++i) {
            int realIdx = boardBase + i;
            if (repaintFlag != 0) {
                // Row colours: selection, comparison slot, then alternating shades
                int rowBase = 7829367;
                if ((i & 1) != 0) {
                    rowBase = 4473924;
                }
                int rowBg;
                if (cursorIndex != i) {
                    if ((mode & 2) != 0 && activeSlot == i) {
                        rowBg = 14483473;
                    } else if ((i & 1) != 0) {
                        rowBg = i < 11 ? 7829367 : 6719590;
                    } else {
                        rowBg = i < 11 ? 13421772 : 10083720;
                    }
                } else {
                    rowBg = highlightColor;
                    Car attacker;
                    if ((mode & 2) != 0 && (attacker = cells[ds].attacker) != null) {
                        graphics.setColor(15658734);
                        graphics.fillRect(79, 47, 95, 14);
                        drawLevelBar(attacker.speed2, 80, 48);
                        graphics.setColor(cursorIndex < 11 ? 10083720 : 13421772);
                        graphics.fillRect(103, 48, 70, 12);
                        drawText(attacker.label, 138, 54, 3);
                    }
                }
                graphics.setColor(rowBase);
                if ((mode & 4) != 0) {
                    graphics.fillRect(102, ty, 11, 12);
                    int rel = 0;
                    for (int j = 6; j-- > 0;) {
                        // Sums all six status bytes for the counter column.
                        rel += cells[realIdx].statusBytes[j];
                    }
                    drawText(String.valueOf(rel), 107, ty + 6, 3);
                } else {
                    graphics.setClip(5, ty + 1, 9, 9);
                    graphics.drawImage(dotImage, 5 - cells[realIdx].mixType * 9, ty + 1, 20);
                    graphics.setClip(0, 0, 176, 208);
                }
                if (isLoaded) {
                    graphics.setColor(3355443);
                    graphics.fillRect(tx, ty, 22, 12);
                    graphics.setColor(12303291);
                    graphics.fillRect(tx, ty + 2, 22, 7);
                    if (cells[realIdx].scale < 32768) {
                        graphics.setColor(13378082);
                    } else {
                        graphics.setColor(3381555);
                    }
                    // scale is a 16.16 fraction of the bar width, e.g. 49152 (0.75) gives (22 *
                    // 49152) >> 16 = 16 px. Values below 32768 (one half) use the first colour.
                    graphics.fillRect(tx, ty + 2, (22 * cells[realIdx].scale) >> 16, 7);
                    graphics.setColor(15658734);
                    graphics.drawRect(tx, ty + 2, 22, 7);
                } else if (i < 11) {
                    // The first 11 rows take their level from the player's marker triples in
                    // boardHash, using the same x, y, level layout that drawSlotGrid reads.
                    drawLevelBar(boardHash[playerIndex][(i * 3) + 2], tx, ty);
                } else {
                    drawLevelBar(cells[realIdx].speed2, tx, ty);
                }
                if (cursorIndex != i) {
                    if ((mode & 2) != 0 && activeSlot == i) {
                        graphics.setColor(14483473);
                        graphics.fillRect(lx, ty, 74, 12);
                    } else if (rowBg == 6719590 || rowBg == 10083720) {
                        drawInterlaced(graphics, hudImage, lx, ty, 12);
                    }
                } else {
                    Image img;
                    if (cupType == 4) {
                        img = barImage;
                    } else if (cupType == 5) {
                        img = rowImages;
                    } else {
                        img = markerImage;
                    }
                    drawInterlaced(graphics, img, lx, ty, 12);
                }
                drawText(cells[realIdx].label, tcx, ty + 6, 6);
            }
            if ((mode & 1) != 0) {
                byte state = cells[realIdx].mode;
                // State to marker code, tested in priority order: bit 16 gives 2, bit 4 gives 3,
                // no low bits gives 4, bit 8 gives 21, both low bits give 29, otherwise 5. Bits
                // 1/2 of the code select the first marker and bit 4 the second. An odd code makes
                // the first marker blink, and bit 8 makes the second blink. For example, 21 blinks
                // the first marker and shows the second steadily.
                int abit = state != 0 ? ((state & 16) != 0 ? 2 : ((state & 4) != 0 ? 3 : ((state & 3) == 0 ? 4 : ((state & 8) != 0 ? 21 : ((state & 3) == 3 ? 29 : 5))))) : 0;
                // Blinking markers are drawn only on frames where cameraPan has bit 1 or 2 set.
                if ((abit & 6) != 0 && ((abit & 1) == 0 || (cameraPan & 6) != 0)) {
                    if ((abit & 2) != 0) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(16768256);
                    }
                    // Centres a marker of lineHeight pixels in the 12-pixel row, e.g. lineHeight 8
                    // gives an offset of 2. The subtraction binds before the shift.
                    graphics.fillRect(105, ty + (12 - lineHeight >> 1), 6, lineHeight);
                    graphics.setColor(0);
                    graphics.drawRect(105, ty + (12 - lineHeight >> 1), 5, lineHeight - 1);
                }
                if ((abit & 16) != 0 && ((abit & 8) == 0 || (cameraPan & 6) != 0)) {
                    graphics.setColor(16768256);
                    graphics.fillRect(103, ty + (12 - lineHeight >> 1) + 2, 6, lineHeight);
                    graphics.setColor(0);
                    graphics.drawRect(103, ty + (12 - lineHeight >> 1) + 2, 5, lineHeight - 1);
                }
            }
            ty += 12;
        }
    }

    private static void drawSummary() {
        drawScrollBar(34, 23, true);
        drawStatBox(0, 36, -1, false, false);
        drawStatBox(1, 36, -1, false, false);
        drawText("-", 88, 41, 3);
        // Scores use the frameBox font. The default renderer is restored at once.
        setRenderer(frameBox, bottomPanelData);
        drawText(String.valueOf(GameState.scores[0]), 83, 41, 10);
        drawText(String.valueOf(GameState.scores[1]), 93, 41, 6);
        setRenderer(config, decodeTableA);
    }

    private static void drawCenteredText(String text, int y) {
        // '|' is passed as the break character. Text drops by half of animPhase while animating.
        drawWrappedText(text, '|', 88, y + (animPhase >> 1), 3, -1);
    }

    private static int drawLabelRow(int y, int count, int color, String buttons, String action) {
        GameCanvas.drawText(new StringBuffer().append(count).append(" .").toString(), 19, y + 6, 10);
        // The count colour argument selects the gauge frame. The outline is always black.
        GameCanvas.drawCursor(24, y + 1, color, 0);
        GameCanvas.drawText(buttons, 49, y + 6, 6);
        GameCanvas.drawText(action, 153, y + 6, 3);
        // Returns the y of the next row, 13 px below, and leaves the graphics colour set for the
        // caller.
        y += 13;
        graphics.setColor(2236962);
        return y;
    }
}
