import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas; screens are driven by a stack of 7-bit state codes
public final class GameCanvas extends Canvas implements Runnable {


    private static final void enterLevelScreen() {
        if (lastTime == 0L) {
            initStateStack();
        }
        // Clears match data left over from a previous game before the level list is built.
        GameState.units = null;
        GameState.blockBytes = null;
        GameState.gridCells = null;
        GameState.statusText = null;
        currentLabel = null;
        resetScreen();
        // five sublevels per difficulty
        colWidth = (currentLevel = difficulty3) / 5;
        cellCodes = animTable[58];
        initVisibleRows(50);
        // The "Level N" labels are built once and numbered from 1.
        if (defaultLabels == null) {
            defaultLabels = new String[20];
            for (int i = 0; i < 20; i++) {
                defaultLabels[i] = strings[280] + " " + (i + 1);
            }
        }
        commentaryLines = new String[20];
        loadOptionLines(5, 111);
        nextState = 3;
    }

    private static final void drawMainMenu2() {

        handleKeyInput();
        if (isKeyPressed(4)) {
            loadOptionLines(5, 111);
        } else {

            updateCursor(true);
            if (linkState == 0) {
                int level;
                // For example, cursor row 3 in group 2 gives level 13.
                currentLevel2 = level = cursorIndex + colWidth * 5;
                openResource("/m");
                // The level data is read into memory and the resource is released before "/o" is
                // opened.
                byte tmpData[] = readBytes(2476, 198);
                releaseData();
                int pos = 0;
                // skip the records of the preceding levels
                for (; 0 != level; level--) {
                    pos += 7;
                    pos += tmpData[pos] << 1;
                    pos++;
                }
                openResource("/o");
                loadData(0, 23180);
                closeResource();
                // The slot id is a big-endian 16-bit value, read high byte first.
                parseSlot(0, (tmpData[pos++] & 0xff) << 8 | tmpData[pos++] & 0xff);
                levelStart[0] = boardState[0][1];
                buildTabIcon(0);
                parseSlot(1, (tmpData[pos++] & 0xff) << 8 | tmpData[pos++] & 0xff);
                levelStart[1] = boardState[1][1];
                buildTabIcon(1);
                initPaths();
                levelFlags[0] = 0;
                levelFlags[1] = 1;
                GameState.units = new Car[5];
                GameState.blockBytes = new byte[10];
                GameState.scores[0] = 0;
                GameState.scores[1] = 0;
                GameState.scores[2] = 0;
                GameState.scores[3] = 0;
                GameState.scores[4] = 5;
                GameState.scores[5] = 5;
                difficulty = (tmpData[pos++]);
                conditionIndex = (tmpData[pos++]);
                locationIndex = (tmpData[pos++]);
                for (int count = tmpData[pos++]; 0 != count; count--) {
                    byte idx = tmpData[pos++];
                    Car player;
                    (player = cells[idx]).side = idx / 16;
                    GameState.addEntry(player.side, player, tmpData[pos++]);
                }
                releaseData();

                setRenderer(config, decodeTableA);
                currentLabel = "";
                StringBuffer string_buffer = new StringBuffer();
                if (0 != difficulty) {
                    string_buffer.append(strings[280 + difficulty].replace('|', ' '));
                    string_buffer.append(' ');
                    if (GameState.scores[0] < GameState.scores[1]) {
                        string_buffer.append(strings[294].replace('|', ' '));
                    } else {
                        string_buffer.append(strings[295].replace('|', ' '));
                    }
                    currentLabel += wrapText(string_buffer, 158) + "||";
                    string_buffer.delete(0, string_buffer.length());
                }
                string_buffer.append(strings[289 + locationIndex].replace('|', ' '));
                string_buffer.append(' ');
                // Condition codes are paired, so 2 and 3 both show strings[287].
                string_buffer.append(strings[286 + (conditionIndex >> 1)].replace('|', ' '));
                currentLabel += wrapText(string_buffer, 158);
            }
        }
        if (repaintFlag != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(280, cursorDrawY);
            drawInterlaced(graphics, backgroundImage2, 0, 0x30, titleBarHeight);
            drawText(strings[105 + colWidth], 88, 0x30 - titleBarHeight, 3);
            drawCursorTab(cursorIndex, 30, 138, 45 - titleBarHeight);
        }
        drawList(commentaryLines);
        drawHud();
    }

    private static final void enterResultScreen() {
        if (linkState == -1) {
            lastTime = 0L;
            initBoardAssets(true);
            nextState = -1;
            if (isMoving) {
                statusText2 = strings[285];
                // unlock next sublevel
                if (difficulty3 < 19 && currentLevel2 == difficulty3) {
                    difficulty3++;
                    saveSettings();
                }
                MusicMidlet.playMusic(12);
            } else {
                statusText2 = strings[284];
                MusicMidlet.playMusic(13);
            }
        } else {
            nextState = 3;
        }
        setRenderer(frameBox, bottomPanelData);
        int labelWidth = measureText(strings[280]);
        setRenderer(config, decodeTableA);
        // Centres a block of label + 6 + 22 px on the 176 px screen and places the number box just
        // after the label. For example, a label width of 40 gives 88 - 34 + 43 = 97.
        cursorDrawX = 88 - (labelWidth + 6 + 22 >> 1) + labelWidth + 3;
        menuItems = new int[7];
        menuItems[0] = -1;
        menuItems[1] = 9;
        menuItems[4] = measureLines(currentLabel);
        menuItems[5] = 127;
        menuItems[6] = 61;
        // A short wrapped label gets a different anchor and position than one that reaches the
        // limit in menuItems[6].
        if (menuItems[4] < menuItems[6]) {
            menuItems[2] = 157;
            menuItems[3] = 6;
        } else {
            menuItems[2] = 127;
            menuItems[3] = 20;
        }
        delayTicks = 30;
        errorCode = 303;
    }


    private static final void drawGameScreen() {

        handleKeyInput();
        if (linkState == 1) {
            setNextState(-1);
            return;
        }
        if (linkState == 0) {
            // An empty state stack means there is no screen to return to, so screen 84 is pushed
            // as the return target before screen 57 is shown.
            if (lastTime == 0L) {
                pushState(84);
                nextScreen = 57;
                return;
            }
            setNextState(7);
            return;
        }
        scrollMenuItem(0);
        // Bit 0 of repaintFlag alone does not trigger the full redraw; only the list and HUD are
        // refreshed.
        if ((repaintFlag & ~01) != 0) {
            drawBackground(0, 0x667788);
            graphics.setColor(0xeeeeee);
            graphics.fillRect(cursorDrawX + 3, cursorDrawY - 8, 22, 16);
            graphics.setColor(0x777777);
            graphics.fillRect(cursorDrawX + 4, cursorDrawY - 7, 20, 14);
            graphics.setColor(0xcccccc);
            graphics.fillRect(cursorDrawX + 5, cursorDrawY - 6, 18, 6);
            graphics.setColor(0xaaaaaa);
            graphics.fillRect(cursorDrawX + 5, cursorDrawY, 18, 6);
            setRenderer(frameBox, bottomPanelData);
            drawText(strings[280], cursorDrawX - 3, cursorDrawY, 10);
            drawText(String.valueOf(currentLevel2 + 1), cursorDrawX + 14, cursorDrawY, 3);
            setRenderer(config, decodeTableA);
            drawSummary();
            drawScores();
            if (0 == lastTime) {
                setRenderer(frameBox, bottomPanelData);
                drawText(statusText2, 88, 81, 3);
                setRenderer(config, decodeTableA);
            } else {
                graphics.setColor(0x777777);
                graphics.fillRect(0, 0x34, 176, 53);
                drawDivider(52, 105, (byte) 0);
                drawSlotGrid(0, 0x2c, 0x4e, 0, false);
                drawSlotGrid(1, 0x84, 0x4e, 0, true);
            }
            drawInterlaced(graphics, backgroundImage2, 0, 116, titleBarHeight);
            drawText(strings[103], 88, 116 - titleBarHeight, 3);
        }
        drawWrappedText(currentLabel, '|', menuItems[1], menuItems[2], menuItems[3], 0x000000);
        drawHud();
    }

    private static final void drawPauseMenu2() {
        // Records the tick count when state 63 was left for this one in mode 0x40.
        if (screenMode == 0x40 && previousScreen == 63) {
            ballHolder = cameraPan;
        }

        animPhase = 0;
        if (screenMode == 0x10) {
            if (inputState == -1) {
                cellCodes = animTable[20];
            } else {
                cellCodes = animTable[19];
            }
        } else if ((screenMode & 0x84) != 0) {
            cellCodes = animTable[18];
        } else {
            if (screenMode == 0x20) {
                cellCodes = animTable[21];
                setCellLocked(87, GameState.attempts > 2);
            } else if (screenMode == 0x40) {
                cellCodes = animTable[22];
            } else {
                cellCodes = animTable[17];
                // Command 87 stays locked unless this player's team has a ball holder in action or
                // event 3, 7 or 8, and the AI counter for this player is not positive.
                setCellLocked(87, GameState.side != playerIndex
                        || GameState.activeOption == null
                        || (GameState.activeOption.action != 8 && GameState.activeOption.currentEvent != 8
                        && GameState.activeOption.action != 3
                        && GameState.activeOption.currentEvent != 3 && GameState.activeOption.action != 7
                        && GameState.activeOption.currentEvent != 7) || Car.aiState2[3 + playerIndex] > 0);
            }


            // Command 64 is enabled only when replay data has been recorded.
            if (GameState.freezeTimer > 0 && GameState.gridCells != null) {
                setCellLocked(64, false);
            } else {
                setCellLocked(64, true);
            }
        }

        // 224 covers modes 0x20, 0x40 and 0x80.
        if ((screenMode & 224) != 0) {
            setCellLevel(63, 44);
        } else if (screenMode == 0x04) {
            setCellLevel(63, 336);
        } else if (screenMode == 0x10) {
            setCellLevel(63, 337);
        } else {
            setCellLevel(63, 335);
        }
        initVisibleRows(-1);
        nextState = 3;
        frameRate = 12;
        delayTicks = 0;
    }

    private static final void drawHelpScreen2() {

        if (screenMode == 0x20) {
            // In mode 0x20, state 3 is queued once the delay has run out.
            if (delayTicks > 0) {
                delayTicks--;
            } else {
                nextState = 3;
            }
        }

        if (delayTicks == 0) {
            handleKeyInput();
            if (linkState == 0 && cellCodes[cursorIndex] == 91) {
                // The 16 ticks of delay keep the confirmation overlay on screen and block input
                // until they run out.
                delayTicks = 16;
                linkState = -1;
                nextState = -1;
                errorCode = -1;
                // Saved record layout: goals, goals, elapsed time as 16 bits big-endian, key
                // binding, board value as 16 bits, ball holder rate and one setting. Values wider
                // than their bytes are truncated. GameState.activeOption must be non-null here.
                byte[] tmpData = new byte[9];
                tmpData[0] = (byte) GameState.scores[0];
                tmpData[1] = (byte) GameState.scores[1];
                tmpData[2] = (byte) (GameState.elapsed >> 8);
                tmpData[3] = (byte) (GameState.elapsed);
                tmpData[4] = (byte) keyBindings[playerIndex];
                tmpData[5] = (byte) (boardState[playerIndex][0] >> 8);
                tmpData[6] = (byte) (boardState[playerIndex][0]);
                tmpData[7] = (byte) GameState.activeOption.sampleRate;
                tmpData[8] = (byte) cursorState[2];
                saveRecordData("fkcp", tmpData, tmpData.length);
                // Flag 0x10 in the settings records that a saved match exists.
                flagBits |= 0x10;
                saveSettings();
            } else {
                updateCursor(true);
            }
        }

        if ((repaintFlag & ~01) != 0) {
            GameState.drawFrame();
            drawHeader(311);
            fillBackground(commentaryIndex);
        }
        drawList((String[]) null);
        if (delayTicks > 0) {
            graphics.setColor(0x777777);
            graphics.fillRect(0, 0x59, 176, 30);
            drawDivider(0x59, 119, (byte) 0);
            drawWrappedText(strings[98], '|', 88, 104, 3, -1);
        }
        drawHud();
    }

    private static final void resetLevelState() {
        pruneImages();
        lastTime = 0L;
        frameRate = 11;
        GameState.pendingEvent = false;
        // Moves a queued event into the pending slot and clears the queue, so it is handled once.
        GameState.pendingEvent = GameState.hiddenWhileLoading;
        GameState.hiddenWhileLoading = false;
        GameState.extended = cursorState[10] == 0;

        // Music is chosen only when screenMode has none of the bits 0x80, 0x10 and 0x04.
        if ((screenMode & 0x94) == 0) {
            if (GameState.actionState == 0 || GameState.actionState == 16) {
                MusicMidlet.playClip(9, true);
            } else if (GameState.actionState == 3) {
                if (0 != (GameState.inputFlags & 0xc)) {
                    MusicMidlet.playClip(9, false);
                }
            }
        }
        pruneImages();
    }

    private static final void handleFireKey() {
        // A pending menu takes precedence over a pending event. The match still advances in both
        // cases.
        if (GameState.paused) {
            setNextState(64);
        } else if (GameState.pendingEvent) {
            setNextState(62);
        }
        GameState.updateFrame();
        GameState.drawFrame();

    }

    private static final void handleBackKey() {
        if (GameState.paused) {
            GameState.drawFrame();
        } else {
            setNextState(-1);
        }
    }

    /**
     * Loads the font and the disclaimer text, wrapping the text into lines separated by '|'
     */
    private static final void loadDisclaimer() {
        openResource("/0");
        buildKeyMap(decodeTableA, 17058, 0x7f);
        (config = new AnimatedSprite(1, GameState.loadBytes(17185, 508), null)).setImage(0, GameState.loadImage(17693, 1056));
        config.pixelData[0] = GameState.loadBytes(18749, 456);
        config.updateOffset(0);
        setRenderer(config, decodeTableA);
        releaseData();


        {
            statusText2 = null;
            openResource("/disclaimer");

            if (resourceStream != null) {
                try {
                    byte data[] = new byte[resourceStream.available()];
                    resourceStream.read(data);
                    statusText2 = new String(data);
                } catch (IOException e) {

                }
            }
            releaseData();

            // Without a disclaimer resource, the screen is skipped and state 3 follows.
            if (statusText2 == null) {
                setNextState(3);
                return;
            }

            int idx = 0;
            int pos = 0;
            int len = statusText2.length();

            for (int i = 0; i < len; ++i) {

                // Carriage returns are dropped so that a CR LF pair yields a single line break.
                // len is recomputed because the string got shorter.
                if (statusText2.indexOf(13, i) == i) {
                    statusText2 = statusText2.substring(0, i)
                            + statusText2.substring(i + 1, len);
                    len = statusText2.length();
                }

                // Line feeds become '|', the separator drawWrappedText splits on, and pos marks
                // the start of the new line.
                if (statusText2.indexOf(10, i) == i) {
                    statusText2 = statusText2.substring(0, i) + '|'
                            + statusText2.substring(i + 1, len);
                    len = statusText2.length();
                    pos = i;
                } else {
                    if (statusText2.charAt(i) == ' '
                            || statusText2.charAt(i) == '|') {
                        int sp = statusText2.indexOf(' ', idx + 1);
                        String word = statusText2.substring(pos, sp);

                        // When the text from the line start to the next space is wider than 165
                        // px, the previous space at idx becomes a line break.
                        if (measureText(word) > 165) {
                            pos = idx;
                            statusText2 = statusText2.substring(0, pos) + '|'
                                    + statusText2.substring(pos + 1, len);
                        }

                        idx = sp;
                        i = sp;
                    }
                }
            }
        }

        // The disclaimer stays up for 36 ticks.
        delayTicks = 12 * 3;
    }

    private static final void drawDisclaimer() {

        // A white screen is drawn while the state change queued by loadDisclaimer takes effect.
        if (statusText2 == null) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
            return;
        }

        if (repaintFlag != 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 176, 208);
            drawWrappedText(statusText2, '|', 88, 104, 3, -1);
        }

        // Advances to state 3 once the 36 ticks have elapsed.
        if (--delayTicks < 0) {
            setNextState(3);
        }
    }

    private static final void drawHelpScreen2Alt() {
        handleKeyInput();
        if (linkState == 0) {
            setNextState(27);
            // Discards the entry setNextState just pushed, so screen 27 does not return to this
            // one.
            popState();
        } else if (linkState == 1) {
            setNextState(-1);
        }
        if (repaintFlag != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(140, cursorDrawY);
            drawCenteredText(strings[102], 104 - (animPhase >> 1));
        }
        drawHud();
    }

    /**
     * Set next state (screen).
     *
     * @param state State to show, or -1 to return to the previous one
     */
    public final static void setNextState(int state) {
        if (state == -1) {
            nextScreen = popState();
            return;
        }
        nextScreen = state;
        // The current screen is pushed so that a later setNextState(-1) returns to it.
        pushState(activeIndex);
    }

    private static final void pushState(int i) {
        // Entries are ORed in unmasked, so a state above 127 would bleed into the entry below it.
        // A long holds nine 7-bit entries; a tenth push shifts the oldest out of the top.
        lastTime = ((lastTime << 7) | i);
    }

    private final static int popState() {
        // Takes the low 7 bits, which is the most recent push. On an empty stack this returns 0
        // and leaves lastTime at 0, so lastTime == 0 elsewhere means "nothing to go back to".
        int i = (int) (lastTime & ((1 << 7) - 1));
        lastTime >>>= 7;
        return i;
    }

    private static final void initStateStack() {
        lastTime = 0L;
        // State 5 sits at the bottom of the stack, so it is the last screen reached by going back.
        pushState(5);
        if ((screenMode & 6123) != 0) {
            pushState(6);
        }
        loadBonusImage();
    }

    /**
     * Repaints and sleeps to hold the frame rate.
     */
    public final void run() {
        ((Canvas) this).repaint();
        // frameRate must be positive. For example, 12 gives a budget of 83 ms per frame after the
        // previous frame's end.
        long targetFrameTime = lastFrameTime + (1000 / frameRate);
        try {
            long sleepTime = (targetFrameTime - System.currentTimeMillis());
            // Always sleeps at least 2 ms, even when the frame ran over budget, so other threads
            // get time.
            if (sleepTime < 2L) {
                sleepTime = 2;
            }
            Thread.sleep(sleepTime);
        } catch (Exception exception) {
        }

        // The timestamp is taken after sleeping, so the next budget counts from the end of this
        // frame.
        lastFrameTime = System.currentTimeMillis();
    }
}
