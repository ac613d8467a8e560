import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas; screens are driven by a stack of 7-bit state codes
public final class GameCanvas extends Canvas implements Runnable {

    private static int yOffset;
    private static int cursor = 0;
    private static Image boardBg;
    private static Image fieldImage;
    private static Image cElements;
    private static Image panel;
    private static Image cbottom;
    private static Image frame;
    private static Image icon;
    public static final int[] palette;
    private static int units;
    private static final String[] creditNicks;
    private static final String[] menuLabels;
    private static int[] cursorLimits2;
    private static short[] introFrames;
    private static int[] keyMap;
    public static final int[] cursorState2;
    private static short[][] cursorMap;
    private static final int[] cellCounts;
    private static MIDlet midlet;
    public static Graphics graphics;
    private static Image title;
    private static Image altHintText;
    public static Image[] sequenceImages;
    private static Image section;
    private static Image dialog;
    private static Image scoreBar;
    private static InputStream stream;
    private static byte settingsFlags;
    private static int counter;
    public static int currentLevel2;
    private static byte difficulty3;
    public static int difficulty;
    private static int conditionIndex;
    private static int locationIndex;
    private static String currentLabel;
    private static boolean isMoving;
    private static int[] menuItems;
    public static String[] strings;
    public static BitmapFont config;
    public static BitmapFont bar;
    public static final byte[] frameImage;
    public static final byte[] flagBits;
    public static int numPlayers;
    private static int gameProgress;
    private static int currentLevel;
    private static short[] cursorState;
    private static String[] commentaryLines;
    private static int visibleRows;
    private static int cursorIndex2;
    /**
     * Stack of screen states, 7 bits per entry
     */
    private static long lastTime;
    private static int selectedCommand;
    /**
     * Currently active screen state
     */
    public static int activeIndex;
    private static int nextScreen;
    private static int cursorDrawX;
    private static String statusText2;
    public static short screenMode;
    public static short requestedScreenMode;
    private static int difficulty2;
    private static String[] statLabels;
    /**
     * Current player index
     */
    public static int playerIndex;
    private static int[] levelStart;
    private static int[] keyBindings;
    public static int[][] boardState;
    private static int[] teamOrder;
    public static byte[] resources;
    private static int linkState;
    private static int cursorDrawY;
    private static int delayTicks;
    private static int animPhase;
    public static int nextState;
    public static int nextMode;
    public static Player[] cells;
    public static int tickCount;
    private static int frameRate;
    private static long lastFrameTime;
    public static int repaintFlag;

    private static final void enterLevelScreen() {
        if (lastTime == 0L) {
            initStateStack();
        }
        // Clears match data left over from a previous game before the level list is built.
        Match.lineup = null;
        Match.lineupSlots = null;
        Match.replayData = null;
        Match.commentary = null;
        currentLabel = null;
        resetScreen();
        // five sublevels per difficulty
        difficulty2 = (currentLevel = difficulty3) / 5;
        cursorState = cursorMap[58];
        initVisibleRows(50);
        // The "Level N" labels are built once and numbered from 1.
        if (statLabels == null) {
            statLabels = new String[20];
            for (int i = 0; i < 20; i++) {
                statLabels[i] = strings[280] + " " + (i + 1);
            }
        }
        commentaryLines = new String[20];
        populateRows(5, 111);
        nextState = 3;
    }

    private static final void drawMainMenu2() {

        handleKeyInput();
        if (moveSelection(4)) {
            populateRows(5, 111);
        } else {

            updateCursor(true);
            if (linkState == 0) {
                int level;
                // For example, cursor row 3 in group 2 gives level 13.
                currentLevel2 = level = cursorIndex2 + difficulty2 * 5;
                openResource("/m");
                // The level data is read into memory and the resource is released before "/o" is
                // opened.
                byte tmpData[] = readResource(2476, 198);
                releaseResources();
                int pos = 0;
                // skip the records of the preceding levels
                for (; 0 != level; level--) {
                    pos += 7;
                    pos += tmpData[pos] << 1;
                    pos++;
                }
                openResource("/o");
                loadResource(0, 23180);
                closeStream();
                // The slot id is a big-endian 16-bit value, read high byte first.
                parseSlot(0, (tmpData[pos++] & 0xff) << 8 | tmpData[pos++] & 0xff);
                levelStart[0] = boardState[0][1];
                buildTabIcon(0);
                parseSlot(1, (tmpData[pos++] & 0xff) << 8 | tmpData[pos++] & 0xff);
                levelStart[1] = boardState[1][1];
                buildTabIcon(1);
                initPaths();
                teamOrder[0] = 0;
                teamOrder[1] = 1;
                Match.lineup = new Player[5];
                Match.lineupSlots = new byte[10];
                Match.tactics[0] = 0;
                Match.tactics[1] = 0;
                Match.tactics[2] = 0;
                Match.tactics[3] = 0;
                Match.tactics[4] = 5;
                Match.tactics[5] = 5;
                difficulty = (tmpData[pos++]);
                conditionIndex = (tmpData[pos++]);
                locationIndex = (tmpData[pos++]);
                for (int count = tmpData[pos++]; 0 != count; count--) {
                    byte idx = tmpData[pos++];
                    Player player;
                    (player = cells[idx]).team = idx / 16;
                    Match.assignPlayer(player.team, player, tmpData[pos++]);
                }
                releaseResources();

                setRenderer(config, frameImage);
                currentLabel = "";
                StringBuffer string_buffer = new StringBuffer();
                if (0 != difficulty) {
                    string_buffer.append(strings[280 + difficulty].replace('|', ' '));
                    string_buffer.append(' ');
                    if (Match.tactics[0] < Match.tactics[1]) {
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
            drawFrame(280, cursorDrawY);
            drawTiled(graphics, boardBg, 0, 0x30, yOffset);
            drawText(strings[105 + difficulty2], 88, 0x30 - yOffset, 3);
            drawCursorTab(cursorIndex2, 30, 138, 45 - yOffset);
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
        setRenderer(bar, flagBits);
        int labelWidth = measureText(strings[280]);
        setRenderer(config, frameImage);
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
        nextMode = 303;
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
            setRenderer(bar, flagBits);
            drawText(strings[280], cursorDrawX - 3, cursorDrawY, 10);
            drawText(String.valueOf(currentLevel2 + 1), cursorDrawX + 14, cursorDrawY, 3);
            setRenderer(config, frameImage);
            drawSummary();
            drawScores();
            if (0 == lastTime) {
                setRenderer(bar, flagBits);
                drawText(statusText2, 88, 81, 3);
                setRenderer(config, frameImage);
            } else {
                graphics.setColor(0x777777);
                graphics.fillRect(0, 0x34, 176, 53);
                drawDivider(52, 105, (byte) 0);
                drawSlotGrid(0, 0x2c, 0x4e, 0, false);
                drawSlotGrid(1, 0x84, 0x4e, 0, true);
            }
            drawTiled(graphics, boardBg, 0, 116, yOffset);
            drawText(strings[103], 88, 116 - yOffset, 3);
        }
        drawWrappedText(currentLabel, '|', menuItems[1], menuItems[2], menuItems[3], 0x000000);
        drawHud();
    }

    private static final void drawPauseMenu2() {
        // Records the tick count when command 63 is chosen in mode 0x40.
        if (screenMode == 0x40 && selectedCommand == 63) {
            gameProgress = tickCount;
        }

        animPhase = 0;
        if (screenMode == 0x10) {
            if (requestedScreenMode == -1) {
                cursorState = cursorMap[20];
            } else {
                cursorState = cursorMap[19];
            }
        } else if ((screenMode & 0x84) != 0) {
            cursorState = cursorMap[18];
        } else {
            if (screenMode == 0x20) {
                cursorState = cursorMap[21];
                setCellLocked(87, Match.substitutionsUsed > 2);
            } else if (screenMode == 0x40) {
                cursorState = cursorMap[22];
            } else {
                cursorState = cursorMap[17];
                // Command 87 stays locked unless this player's team has a ball holder in action or
                // event 3, 7 or 8, and the AI counter for this player is not positive.
                setCellLocked(87, Match.activeTeam != playerIndex
                        || Match.ballHolder == null
                        || (Match.ballHolder.action != 8 && Match.ballHolder.currentEvent != 8
                        && Match.ballHolder.action != 3
                        && Match.ballHolder.currentEvent != 3 && Match.ballHolder.action != 7
                        && Match.ballHolder.currentEvent != 7) || Player.aiState2[3 + playerIndex] > 0);
            }


            // Command 64 is enabled only when replay data has been recorded.
            if (Match.replayLength > 0 && Match.replayBuffer != null) {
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
            if (linkState == 0 && cursorState[cursorIndex2] == 91) {
                // The 16 ticks of delay keep the confirmation overlay on screen and block input
                // until they run out.
                delayTicks = 16;
                linkState = -1;
                nextState = -1;
                nextMode = -1;
                // Saved record layout: goals, goals, elapsed time as 16 bits big-endian, key
                // binding, board value as 16 bits, ball holder rate and one setting. Values wider
                // than their bytes are truncated. Match.ballHolder must be non-null here.
                byte[] tmpData = new byte[9];
                tmpData[0] = (byte) Match.homeGoals;
                tmpData[1] = (byte) Match.awayGoals;
                tmpData[2] = (byte) (Match.elapsedTime >> 8);
                tmpData[3] = (byte) (Match.elapsedTime);
                tmpData[4] = (byte) keyBindings[playerIndex];
                tmpData[5] = (byte) (boardState[playerIndex][0] >> 8);
                tmpData[6] = (byte) (boardState[playerIndex][0]);
                tmpData[7] = (byte) Match.ballHolder.sampleRate;
                tmpData[8] = (byte) cursorState2[2];
                saveRecordData("fkcp", tmpData, tmpData.length);
                // Flag 0x10 in the settings records that a saved match exists.
                settingsFlags |= 0x10;
                saveSettings();
            } else {
                updateCursor(true);
            }
        }

        if ((repaintFlag & ~01) != 0) {
            Match.updateView();
            drawHeader(311);
            fillBackground(visibleRows);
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
        Match.pendingEvent = false;
        // Moves a queued event into the pending slot and clears the queue, so it is handled once.
        Match.pendingEvent = Match.queuedEvent;
        Match.queuedEvent = false;
        Match.autoMode = cursorState2[10] == 0;

        // Music is chosen only when screenMode has none of the bits 0x80, 0x10 and 0x04.
        if ((screenMode & 0x94) == 0) {
            if (Match.gameMode == 0 || Match.gameMode == 16) {
                MusicMidlet.playClip(9, true);
            } else if (Match.competitionType == 3) {
                if (0 != (Match.stateFlags & 0xc)) {
                    MusicMidlet.playClip(9, false);
                }
            }
        }
        pruneImages();
    }

    private static final void handleFireKey() {
        // A pending menu takes precedence over a pending event. The match still advances in both
        // cases.
        if (Match.pendingMenu) {
            setNextState(64);
        } else if (Match.pendingEvent) {
            setNextState(62);
        }
        Match.advance();
        Match.updateView();

    }

    private static final void handleBackKey() {
        if (Match.pendingMenu) {
            Match.updateView();
        } else {
            setNextState(-1);
        }
    }

    /**
     * Loads the font and the disclaimer text, wrapping the text into lines separated by '|'
     */
    private static final void loadDisclaimer() {
        openResource("/0");
        buildKeyMap(frameImage, 17058, 0x7f);
        (config = new BitmapFont(1, Match.readBytes(17185, 508), null)).setData(0, Match.readTable(17693, 1056));
        config.pixelData[0] = Match.readBytes(18749, 456);
        config.updateOffset(0);
        setRenderer(config, frameImage);
        releaseResources();


        {
            statusText2 = null;
            openResource("/disclaimer");

            if (stream != null) {
                try {
                    byte data[] = new byte[stream.available()];
                    stream.read(data);
                    statusText2 = new String(data);
                } catch (IOException e) {

                }
            }
            releaseResources();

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
            drawFrame(140, cursorDrawY);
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
