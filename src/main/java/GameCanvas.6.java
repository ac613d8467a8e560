import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static final void loadStage() {
        statusText2 = null;

        // Nothing is loaded while linkState is nonzero, but statusText2 is cleared in every case.
        if (linkState != 0) {
            return;
        }

        if (screenMode == 32) {
            if (cellCodes[cursorIndex] == 28) {
                return;
            } else {
                String recordName = "fkcp";
                byte[] record = loadRecordData(recordName);
                // In record "fkcp", byte 4 is the key binding, bytes 5 and 6 a big-endian player
                // offset, byte 7 the saved choice and byte 8 goes to cursorState[2].
                keyBindings[playerIndex] = (record[4] & 0xFF);
                int playerOffset = ((record[5] & 0xFF) << 8) + (record[6] & 0xFF);
                int savedChoice = (record[7] & 0xFF);
                openResource("/m");
                loadData(1290, 911);

                // The +1 skips the table's count byte, so this reads the first 16-bit entry of
                // table 7.
                int entryOffset = levelOffsets[7] + 1;
                int opponentOffset = ((resourceBytes[entryOffset] & 0xFF) << 8) | (resourceBytes[entryOffset + 1] & 0xFF);
                // The opponent offset is read from the "/m" data before "/o" is loaded. Both slots
                // are parsed afterwards because their offsets index the "/o" data.
                releaseData();
                openResource("/o");
                loadData(0, 23180);
                closeResource();

                parseSlot(playerIndex, playerOffset);
                parseSlot(nextLevel, opponentOffset);
                releaseData();
                initPaths();
                buildTabIcon(playerIndex); buildTabIcon(nextLevel);

                if (savedChoice >= 11) {
                    // x ^ -1 is ~x, so this matches savedChoice 11 exactly. 11 maps to slot 0 and
                    // anything higher to slot 10, and the choice is swapped into that slot.
                    if ((savedChoice ^ 0xFFFFFFFF) == -12) {
                        activeSlot = 0;
                    } else {
                        activeSlot = 10;
                    }
                    swapCells(activeSlot, savedChoice);
                    GameState.bonusM = activeSlot;
                } else {
                    GameState.bonusM = savedChoice;
                }
                GameState.shotIndex = fadeTimer;
                GameState.attempts = levelBonus;
                GameState.totalScore = flashTimer;
                cursorState[2] = (record[8] & 0xFF);
            }
        } else if (screenMode == 4096) {
            if (cellCodes[cursorIndex] == 28) {
                deleteSaveData();
                initStateStack();
            } else {
                byte[] record = loadRecordData("et");
                currentLevel = record[0];
                headerValue = ((short) (((record[1] & 0xFF) << 8) + (record[2] & 0xFF)));
                boardState[playerIndex][3] = ((record[3] & 0xFF) << 16) | ((record[4] & 0xFF) << 8) | (record[5] & 0xFF);
                fixedPositions = new int[16];
                fixedNames = new String[16];
                int offset = 6;
                // The 16 positions take 3 bytes each from offset 6, so the names start at 6 + 48 =
                // 54.
                int nameIndex = 54;
                // 16 packed 24-bit positions, followed by 16 length-prefixed names
                for (int i = 0; i < 16; i++) {
                    fixedPositions[i] = ((record[offset++] & 0xFF) << 16) | ((record[offset++] & 0xFF) << 8) | (record[offset++] & 0xFF);
                    byte len = record[nameIndex++];
                    // A zero length leaves that name null.
                    if (len > 0) {
                        fixedNames[i] = new String(record, nameIndex, len);
                    }
                    nameIndex += len;
                }
            }
        } else if (cellCodes[cursorIndex] == 28) {
            reset_cup(false);
            initStateStack();
        } else {
            restore_cup();
        }
    }

    private static final void drawSelectionPanel() {
        handleKeyInput();
        updateCursor(true);

        // Bit 0 alone does not trigger a redraw here; any higher bit does.
        if ((repaintFlag & 0xFFFFFFFE) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(centerX, cursorDrawY);

            if (screenMode == 2048) {
                // cursorDrawX animates the panel. It grows by 12 while the cursor stays on the
                // anchor's code, stopping once it reaches 69 or more. When the code differs it
                // shrinks by 25 (72, 47, 22, -3), and at zero or below the anchor moves to the
                // cursor.
                if (cellCodes[cursorIndex] == cellCodes[anchorIndex]) {
                    if (cursorDrawX < 0x45) {
                        cursorDrawX = cursorDrawX + 12;
                    }
                } else if (((cursorDrawX > 0)) && (((cursorDrawX ^ 0xFFFFFFFF) != -1))) {
                    cursorDrawX = cursorDrawX - 25;
                } else {
                    anchorIndex = cursorIndex;
                }

                if ((cursorDrawX >= 0x45)) {
                    // Frames are stacked 70 pixels apart in iconsImage, each 69 wide.
                    drawRegionScaled(graphics, iconsImage, 0, anchorIndex * 70, 69, 70, 0, 88, 12 * 15, 11 * 3);
                } else if (((cursorDrawX > 0)) && (((cursorDrawX ^ 0xFFFFFFFF) != -1))) {
                    // This centres the squeezed image on y 88. For example, cursorDrawX 24 gives
                    // top 76 and source columns 0, 2, 5 and so on up to 66.
                    int top = ((16 * 11) - cursorDrawX) >> 1;

                    // draw the image one column at a time to squeeze it vertically
                    for (int column = cursorDrawX; column-- > 0;) {
                        drawRegionScaled(graphics, iconsImage, column * 69 / cursorDrawX, anchorIndex * 70, 1, 70, 0, top + column, 12 * 15, 12 * 3);
                    }
                }
            }
        }

        drawList((String[]) null);
        drawHud();
    }

    private static final void drawHeaderBar() {
        handleKeyInput();
        updateCursor(true);

        // Unlike the other panels, any set bit triggers a redraw, bit 0 included.
        if ((repaintFlag) != 0) {
            drawBackground(0, 6715272);

            if (screenMode == 512) {
                drawLabelPanel(0x154, cursorDrawY);
            } else {
                drawLabelPanel(0x156, cursorDrawY);
            }
        }

        drawList((String[]) null);
        drawHud();
    }

    private static final void shuffleBoard() {
        errorCode = 349;
        nextState = 3;
        drawStageInfo(false);
        setMessageType((centerX), 2);
        value_table((byte) 0xFFFFFFFF);
        // The player's slot is random in [0, teamCount). Its row copies fields 0, 1 and 3 of the
        // player's boardState.
        int tableIndex = FixedMath.random(teamCount);
        cursorValue = tableIndex;
        tableIndex = cursorValue * 3;
        indexTable[tableIndex] = boardState[playerIndex][0];
        indexTable[tableIndex + 1] = boardState[playerIndex][1];
        indexTable[tableIndex + 2] = boardState[playerIndex][3];
        defaultLabels = new String[tableTeams];
        defaultLabels[cursorValue] = itemNames[(playerIndex << 1) + 1];
        // This equals boardState[playerIndex][0]; entries equal to it are never chosen for other
        // slots.
        int playerEntry = indexTable[cursorValue * 3];
        openResource("/m");
        loadData(1290, 911);
        closeResource();
        int bracket;

        // x ^ -1 == 0 holds only for x == -1, so a bracket of -1 falls back to table 6.
        if (((bracket = table_size()) ^ 0xFFFFFFFF) == 0) {
            bracket = 6;
        }

        int readPos = levelOffsets[bracket] + 1;
        int candidateCount;
        int[] candidates;

        if ((cursorState[16] == 0)) {
            // Each table is a count byte at levelOffsets[bracket] followed by that many big-endian
            // 16-bit entries.
            candidates = new int[candidateCount = resourceBytes[levelOffsets[bracket]] & 0xFF];

            for (int i = 0; i < candidateCount; i++) {
                candidates[i] = ((resourceBytes[readPos++] & 0xFF) << 8) | (resourceBytes[readPos++] & 0xFF);
            }

            if ((screenMode == 0x400)) {
                for (int slot = teamCount; slot-- > 0;) {
                    int pick;
                    int entry;

                    // Used candidates are marked -1. The table must hold at least teamCount
                    // entries other than the player's, or this loop never ends.
                    do {
                        pick = FixedMath.random(candidateCount);
                    } while (((entry = candidates[pick]) == -1) || (entry == playerEntry));

                    pendingSlots[slot] = entry;
                    candidates[pick] = 0xFFFFFFFF;
                }
            }
        } else {
            int storedCount = resourceBytes[levelOffsets[bracket]] & 0xFF;
            int needed;

            if ((screenMode == 0x400)) {
                needed = teamCount << 1;
            } else {
                needed = tableTeams;
            }

            candidates = new int[candidateCount = tableTeams - 1];

            // (bracket ^ -1) != -7 means bracket != 6. When the table holds more than needed,
            // readPos jumps past all storedCount entries, 2 bytes each, to the data stored after
            // them.
            if (((storedCount > needed) && ((bracket ^ 0xFFFFFFFF) != -7))) {
                readPos += storedCount << 1;
            }

            // Reads needed - 1 entries, skipping the player's. In mode 0x400 the first teamCount
            // fill pendingSlots and the rest become candidates.
            for (int i = 0; i < (needed - 1); i++) {
                int entry;
                // skip the player's own entry
                while ((entry = ((resourceBytes[readPos++] & 0xFF) << 8) | (resourceBytes[readPos++] & 0xFF)) == playerEntry) {}

                if ((screenMode != 0x400)) {
                    candidates[i] = entry;
                } else if ((i < teamCount)) {
                    pendingSlots[i] = entry;
                } else {
                    candidates[i - teamCount] = entry;
                }
            }
        }

        // The candidate list is complete before "/o" is loaded, because the rows below read the
        // "/o" data.
        openResource("/o");
        loadData(0, 23180);
        closeResource();

        // Every slot but the player's gets a distinct candidate, so candidates must hold at least
        // tableTeams - 1 usable entries.
        for (int slot = tableTeams; slot-- > 0;) {
            if ((slot != cursorValue)) {
                int entry;
                int pick;

                do {
                    pick = FixedMath.random(candidateCount);
                } while (((entry = candidates[pick]) == -1) || (entry == playerEntry));

                int base = slot * 3;
                indexTable[base] = entry;
                // Each row holds the entry offset, the byte at that offset and a big-endian 24-bit
                // value at entry + 0x71.
                indexTable[base + 1] = resourceBytes[entry] & 0xFF;
                indexTable[base + 2] = ((resourceBytes[entry + 0x71] & 0xFF) << 16) | ((resourceBytes[entry + 0x71 + 1] & 0xFF) << 8) | (resourceBytes[entry + 0x71 + 2] & 0xFF);
                defaultLabels[slot] = get_name(entry);
                candidates[pick] = 0xFFFFFFFF;
            }
        }

        releaseData();
    }

    private static final void drawResultScreen() {
        // Once countdown runs out, the screen moves on as if linkState were 0.
        if (countdown > 0) {
            handleKeyInput();
        } else {
            linkState = 0;
        }

        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            obj_table();
            setNextState(-1);
        } else if ((linkState == 0)) {
            if ((((screenMode & 0x400) != 0)
                || ((screenMode & 0x100) != 0))) {
                setNextState(37);
            } else if (((competitionFlags & 1) != 0)) {
                setNextState(38);
            } else {
                setNextState(36);
            }
        }

        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
        }

        cup_bar(0, 104, 6);
        // Anchor 3 is HCENTER | VCENTER.
        graphics.drawImage(backgroundImage, 88, 104, 3);
        // The message is drawn with frameBox and bottomPanelData, and config with decodeTableA is
        // restored before drawHud.
        setRenderer(frameBox, bottomPanelData);
        tickMessage(104, false);
        setRenderer(config, decodeTableA);
        drawHud();
    }

    private static final void drawProgressBar() {
        handleKeyInput();

        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        } else if ((linkState == 0)) {
            if (((eventQueue == null)) || (competitionOver)) {
                setNextState(39);
            } else {
                setNextState(31);
            }
        }

        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
            drawLabelPanel(0x5d, boxY);
            // For example, depth 3 gives a 142 by 157 box (17 + 80 + 40 + 20), centred on (88,
            // 104).
            int boxWidth = depth * 14 + 100;
            int boxHeight = 17;

            for (int level = 0; level < depth; level++) {
                boxHeight += 80 >> level;
            }

            int boxLeft = 88 - (boxWidth >> 1);
            int boxTop = 104 - (boxHeight >> 1);
            drawPanelBox(boxLeft, boxTop, boxWidth, boxHeight);
            graphics.setColor(2236962);
            graphics.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
            graphics.setColor(6710886);
            // This joins the two brackets drawn from x 59 and x 117.
            graphics.fillRect(0x3b, 104, 58, 1);
            draw_tree(0x3b, 104, 0, 0, depth, false);
            draw_tree(0x75, 104, 0, 0, depth, true);
            // okImage holds 44-pixel-tall frames stacked vertically; the clip shows the one chosen
            // from cupType.
            graphics.setClip(0x44, 82, 39, 44);

            int frame;

            switch ((cupType)) {
            case 2:
                frame = 2;
                break;
            case 3:
                frame = 3;
                break;
            case 4:
                frame = 0;
                break;
            case 5:
                frame = 1;
                break;
            default:
                frame = 4;
            }

            // Anchor 17 is HCENTER | TOP.
            graphics.drawImage(okImage, 88, 82 - frame * 44, 17);
            // The clip is reset to the full 176 by 208 area before the HUD is drawn.
            graphics.setClip(0, 0, 176, 208);
        }

        drawHud();
    }

    private static final void centerScrollPosition() {
        // cursorDrawX serves here as the number of visible rows.
        cursorDrawX = 5;
        int selected = 0;

        // If cursorValue is not found, the window starts at the top.
        for (int i = 0; i < teamCount; i++) {
            if (cellOrder[i] == cursorValue) {
                selected = i;
                break;
            }
        }

        scrollStart = 0;
        // An odd row count keeps the selection in the middle. With 16 cells, selected 7 gives rows
        // 5 to 9 and selected 13 pins the window at 11 to 15. teamCount must be at least
        // cursorDrawX or scrollStart goes negative.
        int half = cursorDrawX >> 1;

        if (((cursorDrawX & 1) == 0)) {
            half--;
        }

        if ((selected >= half)) {
            if ((selected < teamCount - 1 - half)) {
                scrollStart = selected - half;
            } else {
                scrollStart = teamCount - cursorDrawX;
            }
        }

        scrollEnd = scrollStart + cursorDrawX;
        nextState = 3;

        if ((currentLevel == roundCount) && ((matchResults == null))) {
            errorCode = 0xFFFFFFFF;
        } else {
            errorCode = 303;
        }

        decode_symbols();
    }

    private static final void drawListScreen() {
        handleKeyInput();

        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        } else if ((linkState == 0)) {
            // eventQueue[0] >>> 23 is the 9-bit score. No queue, a zero score or currentLevel at
            // or past roundCount all lead to state 39.
            if (((eventQueue == null)) || (((((eventQueue[0] & 0xFFFFFFFF) >>> 23) ^ 0xFFFFFFFF) == -1)) || (currentLevel >= roundCount)) {
                setNextState(39);
            } else {
                setNextState(31);
            }
        } else if (((keyState[4] & 0x201) != 0) && ((scrollStart > 0))) {
            scrollEnd = --scrollStart + cursorDrawX;
        } else if (((keyState[4] & 0x8002) != 0) && ((scrollEnd < teamCount))) {
            scrollEnd = ++scrollStart + cursorDrawX;
        }

        if (((repaintFlag & 0xFFFFFFFE) != 0)) {
            drawBackground(0, 6715272);
            drawLabelPanel(0x105, cursorDrawY);
            int tableTop;
            int arrowTop;
            int arrowBottom;

            // Mode 0x400 adds a title strip, so the table and the arrows move down 13 pixels.
            if ((screenMode == 0x400)) {
                String title = new StringBuffer().append(strings[109]).append(' ').toString();

                if (hasLoaded) {
                    title = new StringBuffer().append(title).append(String.valueOf(1)).toString();
                } else {
                    title = new StringBuffer().append(title).append(String.valueOf(2)).toString();
                }

                drawInterlaced(graphics, backgroundImage2, 0, 41, titleBarHeight);
                drawText(title, 88, 41 - titleBarHeight, 3);
                tableTop = 48;
                arrowTop = 42;
                arrowBottom = 184;
            } else {
                tableTop = 35;
                arrowTop = 29;
                arrowBottom = 171;
            }

            drawScoreTable(cursorDrawX, tableTop);
            drawScrollArrows(teamCount, 168, arrowTop, arrowBottom, 1);
        }

        drawHud();
    }

    private static final void updateGridSelection() {
        // Cells are grouped by four, and scrollStart is the first cell of the shown group.
        int groupCount = teamCount >> 2;
        handleKeyInput();

        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        } else if ((linkState == 0)) {
            if (currentLevel != groupRounds) {
                if (eventQueue != null && !competitionOver) {
                    setNextState(31);
                } else {
                    setNextState(39);
                }
            } else {
                if (!competitionOver) {
                    int entryCount;

                    if (((competitionFlags & 2) != 0)) {
                        entryCount = (teamCount >> 1) + stageSize;
                        int groups = teamCount >> 2;
                        int halfCount;
                        // halfCount equals groups + stageSize / 2 only when teamCount is a multiple
                        // of 4 and stageSize is even. For example, 32 cells and no extra give 8
                        // groups, 16 entries and 8 picks per list.
                        int[] firstPicks = new int[halfCount = entryCount >> 1];
                        int[] secondPicks = new int[halfCount];

                        for (int group = 0; group < groups; group++) {
                            // Cells 0 and 1 of each group of four are carried on, into separate
                            // lists.
                            firstPicks[group] = cellOrder[group << 2];
                            secondPicks[group] = cellOrder[(group << 2) + 1];
                        }

                        for (int extraIndex = 0; extraIndex < stageSize >> 1; extraIndex++) {
                            // Extra entries are numbered from teamCount upward and split
                            // alternately between the two lists.
                            firstPicks[groups + extraIndex] = teamCount + (extraIndex << 1);
                            secondPicks[groups + extraIndex] = teamCount + (extraIndex << 1) + 1;
                        }

                        int pairTotal = entryCount >> 1;
                        String[] names = new String[entryCount];
                        int[] entries = new int[entryCount * 3];
                        cellOrder = new byte[entryCount];
                        int ownCell = cursorValue;
                        FixedMath.setSeed((long) cursorValue);

                        // Only pairTotal - 2 pairs are drawn at random. If the last two were drawn
                        // the same way, a first and a second of equal index could be the only
                        // picks left, and the retry loop below would never end.
                        for (int pair = 0; pair < pairTotal - 2; pair++) {
                            int slot = pair << 1;
                            int firstIndex;
                            int first;

                            do {
                                firstIndex = FixedMath.random(halfCount);
                            } while ((first = firstPicks[firstIndex]) == -1);

                            firstPicks[firstIndex] = 0xFFFFFFFF;
                            int secondIndex;
                            int second;

                            do {
                                secondIndex = FixedMath.random(halfCount);
                            } while (((second = secondPicks[secondIndex]) == -1) || (firstIndex == secondIndex));

                            secondPicks[secondIndex] = 0xFFFFFFFF;
                            cellOrder[slot] = (byte) slot;
                            swap_table(first, slot, names, entries, ownCell);
                            cellOrder[slot + 1] = (byte) (slot + 1);
                            swap_table(second, slot + 1, names, entries, ownCell);
                        }

                        // the last two pairs are made from whatever picks remain
                        int[] lastFirsts = new int[]{-1, -1};
                        int firstCount = 0;
                        int[] lastSeconds = new int[]{-1, -1};
                        int secondCount = 0;

                        for (int i = 0; i < pairTotal; i++) {
                            if (firstPicks[i] != -1) {
                                lastFirsts[firstCount] = firstPicks[i];
                                firstPicks[i] = 0xFFFFFFFF;

                                if (secondPicks[i] != -1) {
                                    // When the first and the second at one index both remain, the
                                    // second goes into the other pair's slot, so the two are not
                                    // paired with each other.
                                    if (lastSeconds[1 - firstCount] == -1) {
                                        secondCount = firstCount;
                                    } else {
                                        lastSeconds[firstCount] = lastSeconds[1 - firstCount];
                                    }

                                    lastSeconds[1 - firstCount] = secondPicks[i];
                                    secondPicks[i] = 0xFFFFFFFF;
                                }

                                firstCount++;
                            } else if (secondPicks[i] != -1) {
                                lastSeconds[secondCount++] = secondPicks[i];
                                secondPicks[i] = 0xFFFFFFFF;
                            }
                        }

                        int lastIndex = 0;

                        for (int pair = pairTotal - 2; pair < pairTotal; pair++) {
                            int slot = pair << 1;
                            cellOrder[slot] = (byte) slot;
                            swap_table(lastFirsts[lastIndex], slot, names, entries, ownCell);
                            cellOrder[slot + 1] = (byte) (slot + 1);
                            swap_table(lastSeconds[lastIndex++], slot + 1, names, entries, ownCell);
                        }

                        set_table(entryCount, names, entries);
                        bracket = null;
                        // Clears bits 1 and 8 and sets bits 16 and 32; bit 16 then selects state
                        // 30 below.
                        competitionFlags = (byte) (competitionFlags & 0xFFFFFFF6 | 16 | 32);
                    } else {
                        cursorState[12] = 1;
                        int[] order = new int[entryCount = (teamCount >> 1) + stageSize];
                        int target = 0;

                        // Each block of 8 cells sends cells 0 and 5 to the first half and cells 1
                        // and 4 to the second half. With 16 cells the order is c0, c5, c8, c13,
                        // c1, c4, c9, c12, so teamCount must be a multiple of 8.
                        for (int source = 0; source < teamCount; source += 8) {
                            order[target] = cellOrder[source];
                            order[target + 1] = cellOrder[source + 5];
                            order[target + (entryCount >> 1)] = cellOrder[source + 1];
                            order[target + (entryCount >> 1) + 1] = cellOrder[source + 4];
                            target += 2;
                        }

                        String[] names = new String[entryCount];
                        int[] entries = new int[entryCount * 3];
                        int ownCell = cursorValue;

                        for (int i = 0; i < entryCount; i++) {
                            swap_table(order[i], i, names, entries, ownCell);
                        }

                        set_table(entryCount, names, entries);
                        cellOrder = null;
                        // Clears bits 1 and 8 only, so bit 16 keeps its value for the test below.
                        competitionFlags &= 0xFFFFFFF6;
                    }

                    if (((competitionFlags & 16) != 0)) {
                        setNextState(30);
                    } else {
                        setNextState(36);
                    }

                    compactSprites(true);
                    initStateStack();
                    return;
                }

                setNextState(39);
            }
        } else if (((keyState[4] & 0x804) != 0)) {
            if (((scrollStart -= 4) < 0)) {
                // Shift binds looser than minus, so this is (groupCount - 1) * 4, the first cell
                // of the last group; with 32 cells it is 28.
                scrollStart = groupCount - 1 << 2;
            }
        } else if (((keyState[4] & 0x2008) != 0)
            && (((scrollStart += 4) > (groupCount - 1 << 2)))) {
            scrollStart = 0;
        }

        // This is the same as (repaintFlag & ~1) != 0.
        if ((((repaintFlag & 0xFFFFFFFE) ^ 0xFFFFFFFF) != -1)) {
            drawBackground(0, 6715272);
            drawLabelPanel(0x5d, cursorDrawY);

            Image titleImage;

            if (cupType == 4) {
                titleImage = altHintImage;
            } else if (cupType == 5) {
                titleImage = arrowImage;
            } else {
                titleImage = backgroundImage2;
            }

            drawInterlaced(graphics, titleImage, 0, 51, titleBarHeight);
            int tabOffset = 0;
            // For example, scrollStart 8 shows group 'C'.
            int groupLetter = 65 + (scrollStart >> 2);
            drawText(new StringBuffer().append(strings[169]).append(' ').append((char) groupLetter).toString(), 88, 51 - titleBarHeight, 3);
            drawCursorTab(0, 50, 118, 48 - titleBarHeight);
            drawScoreTable(4, 58);
        }

        drawHud();
    }

    private static final void drawTimedMessage() {
        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
            cup_bar(0, 104, 6);
            drawText(strings[110], 88, 104, 3);
        }

        // Counts down one tick per call; at zero the state changes and the state stack is reset.
        if ((delayTicks != 0)) {
            --delayTicks;
        } else {
            if (((competitionFlags & 16) != 0)) {
                setNextState(31);
            } else {
                setNextState(36);
            }

            initStateStack();
        }
    }

    private static final void drawInfoPanel() {
        handleKeyInput();
        updateCursor(true);

        if ((((repaintFlag & 0xFFFFFFFE) ^ 0xFFFFFFFF) != -1)) {
            drawBackground(0, 6715272);
            drawLabelPanel(centerX, cursorDrawY);
        }

        drawList((String[]) null);
        drawHud();
    }

    private static final void drawRecordList() {
        handleKeyInput();

        // The screen is still drawn this frame after state -1 is requested.
        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        }

        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
            drawLabelPanel(0x153, cursorDrawY);
            int rowY = 50;
            int rowCount;

            // eventQueue must be non-null here, and at most five rows are shown.
            if ((eventQueue.length > 5)) {
                rowCount = 5;
            } else {
                rowCount = eventQueue.length;
            }

            int entry;

            // entries with a zero score in the top 9 bits end the list
            for (int row = 0; row < rowCount && ((entry = eventQueue[row]) & ~0x7FFFFF) >>> 23 != 0; row++) {
                // Bits 4 to 19 give an item offset, and bits 0 to 3 pick one of 16 two-byte name
                // refs at itemOffset + 0x74. For example, offset 0x120 with index 3 reads the ref
                // at 0x19A.
                int itemOffset = (entry & 0xFFFF0) >> 4;
                int nameRef = itemOffset + 0x74 + ((entry & 15) << 1);
                int textOffset = (((resourceBytes[nameRef] & 0xFF) << 8) | (resourceBytes[nameRef + 1] & 0xFF)) + 5;

                // A row that fails to decode is dropped, and rowY is not advanced.
                try {
                    // readUTF expects a 2-byte length prefix, so the stream covers that prefix
                    // plus the text.
                    int textLength = (((decodedBytes[textOffset] & 0xFF) << 8) | (decodedBytes[textOffset + 1] & 0xFF)) + 2;
                    String name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(decodedBytes, textOffset, textLength)));
                    rowY = drawLabelRow(rowY, row + 1, resourceBytes[itemOffset] & 0xFF, name, Integer.toString((entry & ~0x7FFFFF) >>> 23));
                } catch (Throwable e) {
                }
            }
        }

        drawHud();
    }

}
