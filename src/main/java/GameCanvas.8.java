import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	    private static final void layoutTitle()
	    {
	        cellCodes = animTable[16];
	        int labelIndex;
	        if (activeIndex == 26)
	        {
	            setCellLevel(12, 65);
	            centerX = 124;
	            if (screenMode == 32)
	                labelIndex = 24;
	            else
	                labelIndex = 125;
	        }
	        else
	        {
	            setCellLevel(12, 5);
	            centerX = 272;
	            if (screenMode == 32)
	                labelIndex = 29;
	            else
	                labelIndex = 338;
	        }
	        if (screenMode == 32)
	            statusText2 = strings[labelIndex];
	        else
	        {
	            // Labels hold segments separated by '*'. The first branch drops the last segment
	            // and joins the rest with spaces; the last branch keeps only the first segment. In
	            // these two paths the label needs at least one '*', since indexOf or lastIndexOf
	            // returning -1 makes substring throw.
	            if (screenMode != 0 && (screenMode & 148) == 0 && !demoMode)
	            {
	                if ((screenMode & 4107) != 0)
	                    statusText2 = strings[labelIndex].substring(0, strings[labelIndex].lastIndexOf('*')).replace('*',
	                            ' ');
	                else
	                    statusText2 = strings[labelIndex].replace('*', ' ');
	            }
	            else
	                statusText2 = strings[labelIndex].substring(0, strings[labelIndex].indexOf('*'));
	        }
	        // Example: a measured text height of 20 gives animPhase 30, and in the other layout
	        // commentaryIndex moves down by (30 + 8) / 2 = 19.
	        animPhase = measureLines(statusText2) + 10;
	        if (previousScreen != 62)
	            initVisibleRows(50 + animPhase + 8);
	        else
	        {
	            initVisibleRows(-1);
	            commentaryIndex += animPhase + 8 >> 1;
	        }
	        nextState = 3;
	    }

	    private static final void drawTitle()
	    {
	        handleKeyInput();
	        updateCursor(true);
	        // Unlike the other screens, bit 0 of repaintFlag alone does not redraw the
	        // background here.
	        if ((repaintFlag & ~1) != 0)
	        {
	            if (previousScreen != 62)
	            {
	                drawBackground(0, 6715272);
	                drawLabelPanel(centerX, cursorDrawY);
	                drawCenteredText(statusText2, 53);
	            }
	            else
	            {
	                GameState.drawFrame();
	                drawHeader(centerX);
	                fillBackground(commentaryIndex - animPhase - 5);
	                drawCenteredText(statusText2, commentaryIndex - animPhase - 5);
	            }
	        }
	        drawList((String[]) null);
	        drawHud();
	    }

	    private static final void setupSlotGrid()
	    {
	        // barHeight is a bitmask of enabled slots. Its set-bit count must equal hitState, or
	        // the drawing loop never reaches hitState. 62 enables bits 1 to 5 (five slots), 63
	        // enables bits 0 to 5 (six).
	        if ((screenMode & 3840) != 0)
	        {
	            fadeLimit = 3;
	            hitState = 5;
	            barHeight = 62;
	            barWidth = 33;
	        }
	        else
	        {
	            fadeLimit = 3;
	            hitState = 6;
	            barHeight = 63;
	            barWidth = 33;
	        }
	        // Rows round up: 5 slots at 3 per row give 2 rows, and 6 slots also give 2.
	        choiceIndex = hitState / fadeLimit;
	        if (hitState % fadeLimit != 0)
	            ++choiceIndex;
	        nextState = 3;
	        errorCode = 303;
	        cursorDrawX = 0;
	        cursorIndex = 0;
	        // With lastTime zero, both sides' selections are cleared (-1 or null) and the state
	        // stack is rebuilt.
	        if (lastTime == 0L)
	        {
	            boardState[0] = null;
	            boardState[1] = null;
	            keyBindings[0] = -1;
	            keyBindings[1] = -1;
	            levelStart[0] = -1;
	            levelStart[1] = -1;
	            initStateStack();
	            if (screenMode == 2)
	                pushState(27);
	            else
	            {
	                if ((screenMode & 224) != 0)
	                    pushState(67);
	            }
	        }
	        else if (keyBindings[playerIndex] != -1)
	        {
	            int slotId;
	            if (keyBindings[nextLevel] != -1)
	            {
	                slotId = keyBindings[nextLevel];
	                keyBindings[nextLevel] = -1;
	            }
	            else if (boardState[playerIndex] == null)
	            {
	                slotId = keyBindings[playerIndex];
	                keyBindings[playerIndex] = -1;
	            }
	            else
	                slotId = -1;
	            if (!demoMode && slotId > -1)
	            {
	                int bit = 0;
	                // keyMapPairs must contain slotId at an even index, or the scan runs off the
	                // array. cursorIndex ends as the number of enabled bits below the match, which
	                // is the match's position in the grid.
	                while (slotId != keyMapPairs[bit << 1])
	                {
	                    if ((barHeight & 1 << bit) != 0)
	                    {
	                        cursorDrawX = bit;
	                        ++cursorIndex;
	                    }
	                    ++bit;
	                }
	            }
	        }
	        if (keyBindings[playerIndex] != -1)
	            centerX = 343;
	        else if (screenMode == 256)
	            centerX = 342;
	        else
	            centerX = 344;
	    }

	    private static final void drawSlotGrid()
	    {
	        handleKeyInput();
	        if (linkState == 1)
	            setNextState(-1);
	        else if (linkState == 0)
	            setNextState(42);
	        else if (!demoMode)
	            advanceCursor(hitState, fadeLimit, choiceIndex, true);
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(centerX, cursorDrawY);
	            if (boardState[playerIndex] != null)
	            {
	                drawScrollBar(33, 23, true);
	                drawStatBox(playerIndex, 35, -1, false, false);
	            }
	            drawDivider(80, choiceIndex * 42 + 80, (byte) 3);
	            int cellX = barWidth;
	            int cellY = 85;
	            int bit = 0;
	            int count = 0;
	            while (count < hitState)
	            {
	                if ((barHeight & 1 << bit) != 0)
	                {
	                    if (cursorIndex == count)
	                    {
	                        cursorDrawX = bit;
	                        graphics.setColor(15658734);
	                        graphics.drawRect(cellX - 3, cellY - 3, 35, 37);
	                        graphics.setColor(13369361);
	                        graphics.drawRect(cellX - 2, cellY - 2, 33, 35);
	                    }
	                    int bitIdx = bit;
	                    int rowY = cellY;
	                    int colX = cellX;
	                    graphics.setColor(6715238);
	                    graphics.setClip(colX, rowY, 30, 32);
	                    // dialogImage is a vertical strip of 32-pixel frames. The offset selects
	                    // frame number bit, and the 30x32 clip hides its neighbours.
	                    graphics.drawImage(dialogImage, colX, rowY - (bitIdx << 5), 20);
	                    if (demoMode && bitIdx != 0)
	                    {
	                        int ty = rowY;
	                        do
	                        {
	                            graphics.drawImage(buttonImage, colX, ty, 20);
	                            ty += 10;
	                        } while (ty < rowY + 32);
	                    }
	                    // The clip is restored to the full 176x208 area after every clipped draw,
	                    // so later drawing is not cut off.
	                    graphics.setClip(0, 0, 176, 208);
	                    ++count;
	                    if (count % fadeLimit != 0)
	                        cellX += 40;
	                    else
	                    {
	                        cellX = barWidth;
	                        if (hitState - count < fadeLimit)
	                            cellX += 20;
	                        cellY += 42;
	                    }
	                }
	                ++bit;
	            }
	            Image themeImage;
	            if (cupType == 4)
	                themeImage = altHintImage;
	            else if (cupType == 5)
	                themeImage = arrowImage;
	            else
	                themeImage = backgroundImage2;
	            drawInterlaced(graphics, themeImage, 0, 70, titleBarHeight);
	            drawCursorTab(cursorIndex, 30, 138, 67 - titleBarHeight);
	            // keyMapPairs holds (slot id, string index) pairs; the odd entry is the label.
	            int labelId = keyMapPairs[(cursorDrawX << 1) + 1];
	            drawText(strings[labelId], 88, 70 - titleBarHeight, 3);
	        }
	        drawHud();
	    }

	    private static final void updateItemList()
	    {
	        errorCode = 303;
	        nextState = 3;
	        if (levelStart[nextLevel] != -1)
	        {
	            if ((screenMode & 20) != 0)
	            {
	                cursorIndex = levelStart[playerIndex];
	                levelStart[playerIndex] = -1;
	                boardState[playerIndex] = null;
	                glyphImages = null;
	            }
	            else
	            {
	                cursorIndex = levelStart[nextLevel];
	                glyphImages[nextLevel] = null;
	            }
	            levelStart[nextLevel] = -1;
	            boardState[nextLevel] = null;
	        }
	        else if (levelStart[playerIndex] != -1 && keyBindings[nextLevel] == -1)
	        {
	            cursorIndex = levelStart[playerIndex];
	            levelStart[playerIndex] = -1;
	            boardState[playerIndex] = null;
	            glyphImages = null;
	        }
	        else
	            cursorIndex = 0;
	        if (levelStart[playerIndex] == -1)
	        {
	            centerX = 344;
	            loadLevelStrings(keyBindings[playerIndex]);
	        }
	        else
	        {
	            centerX = 343;
	            loadLevelStrings(keyBindings[nextLevel]);
	        }
	        // Items are laid out 8 per row. choiceIndex is the row count rounded up, so 17 items
	        // give 3 rows.
	        choiceIndex = itemCount / 8;
	        if (itemCount % 8 != 0)
	            ++choiceIndex;
	        int visibleRows;
	        if (!demoMode)
	            visibleRows = choiceIndex;
	        else
	            visibleRows = 1;
	        if (visibleRows > 3)
	        {
	            // The window shows 3 rows of 8 and starts on the cursor's row. If that passes the
	            // end, it is pinned to the last three rows. For example, 40 items (5 rows) with
	            // the cursor at 35: the row start is 32, 32+24 > 40, so the window becomes 16 to
	            // 40.
	            if ((scrollStart = cursorIndex / 8 << 3) + 24 > itemCount)
	                scrollStart = visibleRows - 3 << 3;
	        }
	        else
	            scrollStart = 0;
	        // scrollEnd is clamped so a short list never indexes past itemCount.
	        if ((scrollEnd = scrollStart + 24) > itemCount)
	            scrollEnd = itemCount;
	    }

	    private static final void drawItemGrid()
	    {
	        handleKeyInput();
	        if (linkState == 1)
	            setNextState(-1);
	        else
	        {
	            if (linkState == 0)
	            {
	                if (boardState[playerIndex] == null)
	                {
	                    levelStart[playerIndex] = cursorIndex;
	                    copyTab(playerIndex, levelStart[playerIndex]);
	                    if ((screenMode & 3840) != 0)
	                        setNextState(35);
	                    else if ((screenMode & 20) != 0)
	                    {
	                        levelStart[nextLevel] = levelStart[playerIndex];
	                        copyTab(nextLevel, levelStart[nextLevel]);
	                        setNextState(13);
	                    }
	                    else
	                    {
	                        if ((screenMode & 96) != 0)
	                        {
	                            levelStart[nextLevel] = 0;
	                            openResource("/m");
	                            loadData(1290, 911);
	                            int offset = levelOffsets[7] + 1;
	                            // Big-endian unsigned 16-bit read: bytes 0x01 0x2C give 300. The
	                            // value is taken from the "/m" data before "/o" is opened and is
	                            // only used by parseSlot afterwards.
	                            int value = (resourceBytes[offset] & 0xFF) << 8
	                                    | resourceBytes[offset + 1] & 0xFF;
	                            releaseData();
	                            openResource("/o");
	                            loadData(0, 23180);
	                            parseSlot(nextLevel, value);
	                            releaseData();
	                            buildTabIcon(nextLevel);
	                            if (screenMode == 32)
	                                setNextState(68);
	                            else
	                                setNextState(44);
	                        }
	                        else
	                            setNextState(41);
	                    }
	                }
	                else
	                {
	                    levelStart[nextLevel] = cursorIndex;
	                    copyTab(nextLevel, levelStart[nextLevel]);
	                    setNextState(43);
	                }
	                cardStats = null;
	                return;
	            }
	            if (!demoMode)
	                advanceCursor(itemCount, 8, choiceIndex, false);
	            else
	            {
	                if (demoType != 1)
	                    advanceCursor(7, 8, 1, false);
	                else
	                    advanceCursor(2, 8, 1, false);
	            }
	        }
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(centerX, cursorDrawY);
	            drawScrollBar(33, 23, true);
	            drawRadarGrid();
	            if (boardState[playerIndex] == null)
	                drawStatBox(playerIndex, 35, -1, true, true);
	            else
	            {
	                drawStatBox(playerIndex, 35, -1, false, true);
	                drawStatBox(nextLevel, 35, -1, true, true);
	            }
	            Image themeImage;
	            if (cupType == 4)
	                themeImage = altHintImage;
	            else if (cupType == 5)
	                themeImage = arrowImage;
	            else
	                themeImage = backgroundImage2;
	            drawInterlaced(graphics, themeImage, 0, 113, titleBarHeight);
	            // defaultLabels holds two entries per item; the even one is shown here.
	            drawText(defaultLabels[cursorIndex << 1], 88, 113 - titleBarHeight, 3);
	            drawCursorTab(cursorIndex, 26, 142, 110 - titleBarHeight);
	            int gridHeight;
	            // Grid height is capped at three 17-pixel rows.
	            if (choiceIndex > 3)
	                gridHeight = 51;
	            else
	                gridHeight = 17 * choiceIndex;
	            for (int i2 = 0; i2 + scrollStart < itemCount && i2 + scrollStart < scrollEnd; ++i2)
	            {
	                int idx = i2 + scrollStart;
	                // Cells are 22 pixels wide and 17 tall from (2, 126), positioned relative to
	                // the window start.
	                int x = 2 + 22 * (i2 % 8);
	                int y = 126 + 17 * (i2 / 8);
	                // Marks side 0's pick only when both sides use the same key binding, so the
	                // same list is on screen.
	                if (levelStart[0] == idx && keyBindings[0] == keyBindings[1])
	                {
	                    graphics.setColor(15658734);
	                    graphics.drawRect(x - 3, y - 3, 22, 16);
	                    graphics.setColor(13369361);
	                    graphics.drawRect(x - 2, y - 2, 20, 14);
	                    graphics.setColor(6684672);
	                    graphics.drawRect(x - 1, y - 1, 18, 12);
	                }
	                if (cursorIndex == idx)
	                {
	                    graphics.setColor(13421772);
	                    graphics.drawRect(x - 2, y - 2, 20, 14);
	                }
	                // cardStats holds 5 ints per item; field 1 picks the drawn image.
	                drawCursor(x, y, cardStats[idx * 5 + 1], 0);
	                // In demo mode, items beyond the first 7, or the first 2 for demoType 1, are
	                // drawn covered. This matches the cursor limits set above.
	                if (demoMode
	                        && (demoType != 1 && i2 >= 7 || demoType == 1 && i2 >= 2))
	                {
	                    graphics.setClip(x + 1, y + 1, 15, 9);
	                    graphics.drawImage(buttonImage, x + 1, y + 1, 20);
	                    graphics.setClip(0, 0, 176, 208);
	                }
	            }
	            drawScrollArrows(itemCount, 166, 114, gridHeight + 123 + 3, 4);
	        }
	        drawHud();
	    }

	    private static final void loadDigitImages()
	    {
	        if (cells == null)
	        {
	            loadedCount = 1;
	            levelFlags[0] = 0;
	            levelFlags[1] = 1;
	        }
	        if (digitImages == null)
	        {
	            openResource("/o");
	            digitImages = new Image[8];
	            decodedBytes = new byte[132];
	            // Each side's resource index is boardState[side][0] plus one.
	            int lenA = boardState[0][0] + 1;
	            int lenB = boardState[1][0] + 1;
	            // Reads always happen in ascending index order, and equal indices are read once
	            // and copied. The first 66 bytes belong to side 0 and the second 66 to side 1.
	            if (lenA >= lenB)
	            {
	                System.arraycopy(readBytes(lenB, 66), 0, decodedBytes, 66, 66);
	                if (lenB == lenA)
	                    System.arraycopy(decodedBytes, 66, decodedBytes, 0, 66);
	                else
	                    System.arraycopy(readBytes(lenA, 66), 0, decodedBytes, 0, 66);
	            }
	            else
	            {
	                System.arraycopy(readBytes(lenA, 66), 0, decodedBytes, 0, 66);
	                System.arraycopy(readBytes(lenB, 66), 0, decodedBytes, 66, 66);
	            }
	            closeResource();
	            openResource("/q");
	            loadData(0, 632);
	            // Side 0 uses indices 0 to 3 and side 1 uses 4 to 7. Within each group a
	            // levelFlags value of 0 or 1 picks one of a pair.
	            digitImages[0] = loadCrcImage(56, 0, 33);
	            digitImages[1] = loadCrcImage(56, 33, 33);
	            digitImages[4] = loadCrcImage(56, 66, 33);
	            digitImages[5] = loadCrcImage(56, 99, 33);
	            loadData(632, 222);
	            digitImages[2] = loadCrcImage(50, 0, 27);
	            digitImages[3] = loadCrcImage(50, 33, 27);
	            digitImages[6] = loadCrcImage(50, 66, 27);
	            digitImages[7] = loadCrcImage(50, 99, 27);
	            releaseData();
	        }
	        nextState = 3;
	        errorCode = 303;
	    }

	    private static final void drawChooser()
	    {
	        handleKeyInput();
	        if (linkState == 1)
	        {
	            // Dropping the images and cells makes loadDigitImages and loadPlayers rebuild them
	            // on the next visit.
	            digitImages = null;
	            cells = null;
	            if (screenMode > 128)
	            {
	                boardState[nextLevel] = null;
	                glyphImages[nextLevel] = null;
	                levelStart[nextLevel] = -1;
	            }
	            setNextState(-1);
	            return;
	        }
	        if (linkState == 0)
	        {
	            if (screenMode == 128)
	                setNextState(13);
	            else
	                setNextState(44);
	        }
	        else if ((keyState[4] & 10252) != 0)
	        {
	            // 10252 is the union of the two masks tested below.
	            if ((keyState[4] & 8200) != 0)
	                --loadedCount;
	            else if ((keyState[4] & 2052) != 0)
	                ++loadedCount;
	            // The two flags step through a two-bit Gray cycle of period 4: count 0 gives
	            // (0,0), 1 gives (0,1), 2 gives (1,1), 3 gives (1,0). Arithmetic shift keeps
	            // negative counts on the same cycle, for example -1 gives (1,0) like 3.
	            levelFlags[0] = loadedCount >> 1 & 1;
	            levelFlags[1] = loadedCount + 1 >> 1 & 1;
	        }
	        if (cameraPan % 2 == 0)
	            cursorDrawX = ++cursorDrawX % 6;
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(345, cursorDrawY);
	            drawScrollBar(33, 23, true);
	            drawRadarGrid();
	            drawStatBox(0, 35, -1, false, true);
	            drawStatBox(1, 35, -1, false, true);
	            Image themeImage;
	            if (cupType == 4)
	                themeImage = altHintImage;
	            else if (cupType == 5)
	                themeImage = arrowImage;
	            else
	                themeImage = backgroundImage2;
	            drawInterlaced(graphics, themeImage, 0, 107 + titleBarHeight, titleBarHeight);
	            drawText(strings[433], 88, 113 - titleBarHeight, 3);
	            drawCursorTab(cursorIndex, 26, 142, 110 - titleBarHeight);
	            drawDivider(123, 169, (byte) 3);
	        }
	        drawText(strings[365 + levelFlags[0]], 32, 133, 24);
	        drawText(strings[365 + levelFlags[1]], 144, 133, 20);
	        graphics.drawImage(digitImages[2 + levelFlags[0]], 26, 143, 17);
	        drawRegionScaled(graphics, digitImages[6 + levelFlags[1]], 0, 0, 15, 22, 2, 150,
	                143, 17);
	        graphics.setClip(48, 132, 18, 28);
	        graphics.drawImage(digitImages[0 + levelFlags[0]], 48, 132 - cursorDrawX * 28, 20);
	        graphics.setClip(110, 132, 18, 28);
	        graphics.drawImage(digitImages[4 + levelFlags[1]], 110, 132 - cursorDrawX * 28, 20);
	        graphics.setClip(0, 0, 176, 208);
	        drawHud();
	    }

	    private static final void setupMenuItems()
	    {
	        if (lastTime == 0L)
	        {
	            initStateStack();
	            if (screenMode == 4096)
	            {
	                pushState(78);
	                pushState(82);
	                pushState(43);
	            }
	            else
	            {
	                if (screenMode == 64)
	                    pushState(67);
	                else
	                    pushState(27);
	                pushState(41);
	                pushState(42);
	                if (screenMode != 64)
	                {
	                    pushState(41);
	                    pushState(42);
	                    pushState(43);
	                }
	            }
	        }
	        if (cells == null)
	            loadPlayers(true, true);
	        setCellLevel(20, 7);
	        // cellCodes shares the array in animTable[11], so the write to cellCodes[0] below
	        // stays in animTable.
	        cellCodes = animTable[11];
	        int hasFree;
	        if ((screenMode & 3840) != 0)
	        {
	            int count = 0;
	            int k = 11;
	            while (k-- > 0)
	            {
	                if (!cells[boardBase + k].finished)
	                    ++count;
	            }
	            // Passes when at least 7 of the 11 cells from boardBase are not finished.
	            hasFree = count >= 7 ? 1 : 0;
	        }
	        else
	            hasFree = 1;
	        if (hasFree != 0)
	            cellCodes[0] = 20;
	        else
	            cellCodes[0] = 77;
	        initVisibleRows(50);
	        nextState = 3;
	    }

	    private static final void drawOptions()
	    {
	        handleKeyInput();
	        if (screenMode == 64 && (keyState[4] & 64) != 0)
	        {
	            obj_table();
	            setNextState(-1);
	            return;
	        }
	        updateCursor(true);
	        if ((repaintFlag & ~1) != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(276, cursorDrawY);
	            drawHint();
	        }
	        drawList((String[]) null);
	        drawHud();
	    }

	    private static final void resetSelection()
	    {
	        cursorIndex = 0;
	        errorCode = -1;
	        nextState = 3;
	        scrollStart = 0;
	        scrollEnd = 9;
	        // -1 means no slot is held; the highlight colour goes back with it.
	        activeSlot = -1;
	        highlightColor = 14483473;
	        isLoaded = false;
	    }

	    private static final void handlePairSelection()
	    {
	        handleKeyInput();
	        if ((keyState[4] & 64) != 0)
	            setNextState(-1);
	        else if ((keyState[4] & 4112) != 0)
	        {
	            // activeSlot -1 means nothing is held. The first press holds a slot and the second
	            // acts on the pair.
	            if (activeSlot == -1)
	            {
	                activeSlot = cursorIndex;
	                highlightColor = 8960972;
	            }
	            else
	            {
	                if (activeSlot != cursorIndex)
	                {
	                    int secondSlot = cursorIndex + boardBase;
	                    int firstSlot = activeSlot + boardBase;
	                    // slots on different sides of index 11 are swapped, slots on the same side are paired
	                    if (((activeSlot < 11 ? 1 : 0) ^ (cursorIndex >= 11 ? 1 : 0)) != 0)
	                        swapCells(firstSlot, secondSlot);
	                    else
	                    {
	                        // Reached only when exactly one of the two slots is below 11. The xor
	                        // is zero for mixed sides, so same-side picks are swapped above. first
	                        // is always the slot below 11.
	                        Car first;
	                        Car second;
	                        if (activeSlot < 11)
	                        {
	                            first = cells[firstSlot];
	                            second = cells[secondSlot];
	                        }
	                        else
	                        {
	                            first = cells[secondSlot];
	                            second = cells[firstSlot];
	                        }
	                        if (second.curSample == 2)
	                            return;
	                        if (first.finished || second.finished)
	                            return;
	                        if (GameState.allUnits == null)
	                            swapCells(firstSlot, secondSlot);
	                        else if (first.attacker != null)
	                        {
	                            // Unlinking only happens when the pair is linked to each other;
	                            // both sides then go back to curSample 0 and the count drops by
	                            // one.
	                            if (second.attacker != first)
	                                return;
	                            first.curSample = 0;
	                            first.attacker = null;
	                            second.curSample = 0;
	                            second.attacker = null;
	                            --lastGoalTime;
	                        }
	                        else
	                        {
	                            // Linking marks first with curSample 2 and second with 1, points
	                            // each at the other, and counts the link in lastGoalTime, which
	                            // never exceeds 3.
	                            if (second.attacker != null || lastGoalTime >= 3)
	                                return;
	                            first.curSample = 2;
	                            first.attacker = second;
	                            second.curSample = 1;
	                            second.attacker = first;
	                            ++lastGoalTime;
	                        }
	                    }
	                }
	                activeSlot = -1;
	                highlightColor = 14483473;
	            }
	        }
	        else
	            handleKey();
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(48, boxY);
	        }
	        drawDetailPanel((byte) 3);
	        // With activeSlot at -1, Java masks the shift count to 5 bits, so 1 << -1 sets bit 31
	        // instead of adding nothing.
	        drawSlotGrid(playerIndex, 40, 59, 1 << cursorIndex | 1 << activeSlot, false);
	        drawHud();
	    }

	    private static final void initBoardData()
	    {
	        int rowValue;
	        int tier;
	        // rowValue bit layout: bit 12 selects the form. If set, the tier is bits 8-11 and the
	        // cursor starts at 0. Otherwise the tier is bits 2-5 and the cursor starts at tier+1.
	        // Bits 6-7 and 0-1 feed the fields below.
	        if (((rowValue = boardState[playerIndex][2]) & 4096) != 0)
	        {
	            tier = rowValue >> 8 & 15;
	            cursorIndex = 0;
	        }
	        else
	            cursorIndex = (tier = rowValue >> 2 & 15) + 1;
	        // 11 records of 5 shorts: a header record followed by one record per row for 10 rows.
	        cellCodes = new short[55];
	        cellCodes[0] = 101;
	        cellCodes[1] = (short) (rowValue >> 8 & 15);
	        cellCodes[2] = 1;
	        cellCodes[3] = (short) (rowValue >> 6 & 3);
	        cellCodes[4] = 0;
	        for (int i3 = 0; i3 < 10; ++i3)
	        {
	            int base = (i3 + 1) * 5;
	            cellCodes[base] = -1;
	            cellCodes[base + 1] = (short) i3;
	            cellCodes[base + 2] = (short) columnWeights[i3];
	            // Only the row under the cursor carries the low two bits of rowValue; the other
	            // rows get 0.
	            if (cursorIndex == i3 + 1)
	                cellCodes[base + 3] = (short) (rowValue & 3);
	            else
	                cellCodes[base + 3] = 0;
	            cellCodes[base + 4] = 0;
	        }
	        // A 7-row window that ends on the cursor row. For example, cursorIndex 9 gives rows 3
	        // to 10.
	        scrollEnd = (scrollStart = FixedMath.max(0, cursorIndex - 6)) + 7;
	        (menuItems = new int[7])[0] = tier + 128;
	        menuItems[1] = 91;
	        menuItems[2] = 122;
	        menuItems[3] = 20;
	        menuItems[4] = measureLines(strings[menuItems[0]]);
	        menuItems[5] = 122;
	        menuItems[6] = 58;
	        delayTicks = 30;
	        errorCode = -1;
	        nextState = 3;
	    }
	}
