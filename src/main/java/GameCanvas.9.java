import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static final void paintStatus()
    {
    handleKeyInput();
    if (linkState == 0)
        {
        if (GameState.shotIndex >= GameState.stageCount - 1)
            {
            endRound(true);
            init_symbols(false);
            setNextState(73);
            // A distance larger than the fifth record qualifies. The current next screen and 57
            // are pushed before 71 becomes the next screen.
            if (GameState.totalScore > playerTiming[14])
                {
                pushState(nextScreen);
                pushState(57);
                nextScreen = 71;
                }

            // The table is only needed for this check and is released afterwards.
            playerTiming = null;
            }
        else
            {
            setNextState(-1);
            }
        }

    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(17, cursorDrawY);
        int messageTop = 16 + lineHeight * 3;
        drawInterlaced(graphics, backgroundImage2, 0, 31 + titleBarHeight, titleBarHeight);
        drawText(strings[152], 10, 31, 6);
        // shotIndex counts from 0, so the first stage reads 1/N.
        drawText((new StringBuffer()).append(Integer.toString(GameState.shotIndex + 1)).append('/')
            .append(Integer.toString(GameState.stageCount)).toString(), 125,
            31, 10);
        drawText(strings[23], 10, 47, 20);
        // goalDistance carries 8 fraction bits and only the whole part is shown, so 640 shows 2.
        drawText((new StringBuffer()).append(Integer.toString(GameState.goalDistance >> 8)).append(strings[25])
                            .toString(), 70, 47, 20);
        drawText(Integer.toString(GameState.baseScore), 150, 47, 24);
        int rowY = 47 + lineHeight + 4;
        drawText(strings[15], 10, rowY, 20);
        // Tilt 0..64 maps to 90..0 degrees, so tilt 32 shows 45.
        drawText((new StringBuffer()).append(Integer.toString(90 - GameState.angleOffset * 90 / 64)).append('\u00b0')
                            .toString(), 70, rowY, 20);
        drawText(Integer.toString(GameState.angleBonus), 150, rowY, 24);
        rowY += lineHeight + 4;
        drawText(strings[45], 10, rowY, 20);
        drawText(GameState.formatClock(), 70, rowY, 20);
        drawText(Integer.toString(GameState.timeBonus), 150, rowY, 24);
        messageTop += 49;
        drawSlider(0, 176, messageTop, 151, 0, true);
        drawText(strings[32], 40, messageTop + 6, 6);
        drawText(Integer.toString(GameState.totalBonus), 150, messageTop + 6, 10);
        drawText((new StringBuffer()).append(' ').append(strings[27]).toString(), 150,
                            messageTop + 6, 6);
        messageTop += 18;
        messageTop += 4;
        drawText(strings[35], 10, messageTop, 20);
        drawText((new StringBuffer()).append('#').append(Integer.toString(GameState.attempts)).toString(),
                            70, messageTop, 20);
        drawText((new StringBuffer()).append("/ ").append(Integer.toString(GameState.attempts)).toString(),
                            110, messageTop, 20);
        drawText(Integer.toString(GameState.averageScore), 150, messageTop, 24);
        rowY = messageTop + (4 + lineHeight);
        int upperLabel;
        int lowerLabel;
        String s;
        // SHOT_SETUPS[shotIndex][3] and [2] pick both labels and the multiplier. Both set gives x
        // 1.0 and neither gives x 0.3.
        if (GameState.SHOT_SETUPS[GameState.shotIndex][3] == 1 && GameState.SHOT_SETUPS[GameState.shotIndex][2] == 1)
            {
            upperLabel = 38;
            lowerLabel = 38;
            s = "x 1.0";
            }
        else if (GameState.SHOT_SETUPS[GameState.shotIndex][3] == 1 && GameState.SHOT_SETUPS[GameState.shotIndex][2] == 0)
            {
            upperLabel = 38;
            lowerLabel = 39;
            s = "x 0.7";
            }
        else if (GameState.SHOT_SETUPS[GameState.shotIndex][3] == 0 && GameState.SHOT_SETUPS[GameState.shotIndex][2] == 1)
            {
            upperLabel = 39;
            lowerLabel = 38;
            s = "x 0.5";
            }
        else
            {
            upperLabel = 39;
            lowerLabel = 39;
            s = "x 0.3";
            }

        drawText(strings[51], 10, rowY, 20);
        drawText(strings[upperLabel], 70, rowY, 20);
        // Half-line steps place the multiplier between the two label rows.
        rowY += (lineHeight + 4) >> 1;
        drawText(s, 110, rowY, 20);
        drawText(Integer.toString(GameState.adjustedScore), 150, rowY, 24);
        rowY += (lineHeight + 4) >> 1;
        drawText(strings[36], 10, rowY, 20);
        drawText(strings[lowerLabel], 70, rowY, 20);
        rowY += 4 + lineHeight;
        String speedText;
        // Values above 2 all show x 1.4, while the label below reads strings[19 + cursorState[2]]
        // with the raw value.
        switch (cursorState[2])
            {
            case 0:
            speedText = "x 0.8";
            break;

            case 1:
            speedText = "x 1.0";
            break;

            case 2:
            speedText = "x 1.2";
            break;

            default:
            speedText = "x 1.4";
            break;
            }

        drawText(strings[18], 10, rowY, 20);
        drawText(strings[19 + cursorState[2]], 70, rowY, 20);
        drawText(speedText, 110, rowY, 20);
        drawText(Integer.toString(GameState.difficultyScore), 150, rowY, 24);
        int totalTop = rowY + (lineHeight + 10);
        drawSlider(0, 176, totalTop, 151, 0, true);
        drawText(strings[33], 40, totalTop + 6, 6);
        drawText(Integer.toString(GameState.difficultyScore), 150, totalTop + 6, 10);
        drawText((new StringBuffer()).append(' ').append(strings[27]).toString(), 150,
                            totalTop + 6, 6);
        totalTop += 15;
        drawInterlaced(graphics, backgroundImage2, 0, totalTop + 6 + titleBarHeight, titleBarHeight);
        totalTop += 6;
        drawText(strings[34], 40, totalTop, 6);
        drawText(Integer.toString(GameState.totalScore), 150, totalTop, 10);
        drawText((new StringBuffer()).append(' ').append(strings[27]).toString(), 150, totalTop,
                            6);
        }

    drawHud();
    }

	private static final void resetToMenu2()
	{
	endRound(true);
	errorCode = 303;
	nextState = -1;
	loadPlayAgainLab();
	}

    private static final void paintConfirm()
    {
    handleKeyInput();
    if (linkState == 0)
        {
        if (GameState.scores[playerIndex] == 0)
            {
            setNextState(72);
            }
        else
            {
            setNextState(74);
            init_symbols(true);
            // Here a smaller time beats the fifth record, matching the ascending order of the time
            // table.
            if (GameState.elapsedTicks < playerTiming[14])
                {
                pushState(nextScreen);
                pushState(57);
                nextScreen = 71;
                }

            playerTiming = null;
            }
        }

    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        cup_bar(0, 104, 6);
        drawLabelPanel(154, cursorDrawY);
        if (GameState.scores[playerIndex] == 0)
            {
            setRenderer(frameBox, bottomPanelData);
            drawText(strings[13], 88, 99, 33);
            setRenderer(config, decodeTableA);
            drawWrappedText(strings[11], '|', 88, 103, 17, -1);
            }
        else
            {
            setRenderer(frameBox, bottomPanelData);
            drawText(strings[439], 88, 99, 33);
            setRenderer(config, decodeTableA);
            drawText(GameState.formatClock(), 88, 103, 17);
            }
        }
    drawHud();
    }

    private static final void insertStageRecord()
    {
    int i;
    int j;
    int k;
    if (screenMode == 64)
        {
        init_symbols(true);
        j = GameState.elapsedTicks;
        }
    else
        {
        init_symbols(false);
        j = GameState.totalScore;
        }

    // Shift weaker records down to make room for the new result
    for (i = 9; i >= 0; i -= 3)
        {
        // Records are three ints each: marker, resource index and value. Mode 64 keeps values
        // ascending, so a smaller time ranks higher. Mode 32 keeps them descending, so a larger
        // distance ranks higher.
        k = playerTiming[i + 2];
        if (screenMode == 64 && j > k || screenMode == 32 && j < k)
            {
            break;
            }

        playerTiming[i + 3] = playerTiming[i];
        playerTiming[i + 3 + 1] = playerTiming[i + 1];
        playerTiming[i + 3 + 2] = k;
        }

    // When the loop runs out, i is -3 and the new result goes into the first record. The fifth
    // record (entries 12 to 14) is always the one dropped. Marker 5 is what the slot list shows as
    // the player's own row.
    playerTiming[i + 3] = 5;
    playerTiming[i + 3 + 1] = boardState[playerIndex][0];
    playerTiming[i + 3 + 2] = j;
    // Each record packs into 5 bytes: the first int as one byte, the other two as big-endian
    // 16-bit pairs, e.g. value 1000 becomes 0x03, 0xE8. Five records fill the 25 bytes exactly,
    // and wider values are truncated.
    byte[] record = new byte[25];
    int pos = 0;
    k = 0;
    do
        {
        if (k >= 15)
            {
            break;
            }

        record[pos] = (byte) playerTiming[k++];
        record[pos + 1] = (byte) (playerTiming[k] >> 8);
        record[pos + 2] = (byte) playerTiming[k++];
        record[pos + 3] = (byte) (playerTiming[k] >> 8);
        record[pos + 4] = (byte) playerTiming[k++];
        pos += 5;
        }
    while (true);
    if (screenMode == 64)
        {
        saveRecordData("fgc", record, 25);
        cursorDrawX = 154;
        }
    else
        {
        saveRecordData("fkc", record, 25);
        cursorDrawX = 28;
        }

    playerTiming = null;
    errorCode = 303;
    nextState = -1;
    loadPlayAgainLab();
    }

    private static final void paintNameEntry()
    {
    handleKeyInput();
    if (linkState == 0)
        {
        setNextState(-1);
        }

    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(cursorDrawX, cursorDrawY);
        cup_bar(0, 104, 6);
        setRenderer(frameBox, bottomPanelData);
        drawText(strings[81], 88, 99, 33);
        setRenderer(config, decodeTableA);
        String s = (new StringBuffer()).append(strings[26]).append('|').toString();
        if (screenMode == 64)
            {
            s = (new StringBuffer()).append(s).append(GameState.formatClock()).toString();
            }
        else
            {
            s = (new StringBuffer()).append(s).append(Integer.toString(GameState.totalScore)).append(' ').append(strings[27])
                .toString();
            }

        drawWrappedText(s, '|', 88, 103, 17, -1);
        }

    drawHud();
    }

	private static final void setupSlotMenu()
	{
	cellCodes = animTable[44];
	if (screenMode == 32)
	{
	setCellLevel(73, 13);
	// cellCodes is the array held in animTable[44] itself, so this write changes the shared table
	// entry.
	cellCodes[2] = 89;
	cursorDrawX = 120 + 32;
	}
	else
	{
	setCellLevel(73, 44);
	cellCodes[2] = 90;
	cursorDrawX = 154;
	}

	initVisibleRows(50);
	nextState = -1;
	}

    private static final void paintMessage()
    {
    handleKeyInput();
    updateCursor(true);
    // With only bit 0 set, the background is skipped, but the list is redrawn on every call.
    if ((repaintFlag & -2) != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(cursorDrawX, cursorDrawY);
        }

    drawList(null);
    drawHud();
    }

	private static final void startLoadScreen()
	{
	// State 74 shows the time table at x 154, and any other state shows the distance table at x
	// 30.
	if (activeIndex == 74)
	{
	cursorDrawX = 120 + 34;
	init_symbols(true);
	}
	else
	{
	cursorDrawX = 30;
	init_symbols(false);
	}

	// Coming from 58 or 72 selects mode -1 and state 3 instead of the usual 303.
	if (previousScreen == 58 || previousScreen == 72)
	{
	errorCode = -1;
	nextState = 3;
	}
	else
	{
	errorCode = 303;
	nextState = -1;
	}

	openResource("/o");
	loadData(0, 23180);
	closeResource();
	}

    private static final void paintSlotList()
    {
    handleKeyInput();
    if (linkState == 0)
        {
        setNextState(72);
        }
    else if (linkState == 1)
        {
        setNextState(-1);
        }
    else
        {
        if (repaintFlag != 0)
            {
            drawBackground(0, 6715272);
            drawLabelPanel(cursorDrawX, cursorDrawY);
            int i = 50;
            for (int j = 0; j < 5; j++)
                {
                String s;
                String s1;
                int k = j * 3;
                int l;
                // Marker 5 is the player's own entry. Other markers index the name list of the
                // table being shown.
                if ((l = playerTiming[k]) == 5)
                    {
                    s = strings[46];
                    }
                else if (activeIndex == 74)
                    {
                    s = timeRecordNames[l];
                    }
                else
                    {
                    s = scoreRecordNames[l];
                    }
                if (activeIndex == 74)
                    {
                    s1 = GameState.formatElapsed(playerTiming[k + 2]);
                    }
                else
                    {
                    s1 = (new StringBuffer()).append(Integer.toString(playerTiming[k + 2])).append(' ').append(strings[27])
                        .toString();
                    }

                // The middle field indexes resourceBytes and is read as 0..255.
                i = drawLabelRow(i, j + 1, resourceBytes[playerTiming[k + 1]] & 0xff, s, s1);
                }

            }

        drawHud();
        }
    }

    private static final void setupTitleMenu()
    {
    cellCodes = animTable[16];
    if (screenMode == 32)
        {
        setCellLevel(12, 13);
        }
    else
        {
        setCellLevel(12, 44);
        }

    animPhase = measureLines(strings[42]) + 10;
    initVisibleRows(-1);
    // The menu moves right by half the title width plus 8, and the title is drawn at commentaryIndex -
    // animPhase - 5.
    commentaryIndex += animPhase + 8 >> 1;
    nextState = 3;
    }

    private static final void paintTitle()
    {
    handleKeyInput();
    updateCursor(true);
    if ((repaintFlag & -2) != 0)
        {
        GameState.drawFrame();
        fillBackground(commentaryIndex - animPhase - 5);
        drawHeader(43);
        drawCenteredText(strings[42], commentaryIndex - animPhase - 5);
        }

    drawList(null);
    drawHud();
    }

    private static final void setupCodeMenu()
    {
    if (lastTime == 0L)
        {
        initStateStack();
        }

    activeSlot = 0;
    cells = null;
    defaultLabels = null;
    // Without bit 32 of flagBits, the lineup arrays are rebuilt empty and currentLevel restarts at
    // 0.
    if ((flagBits & 32) != 0)
        {
        cellCodes = animTable[52];
        }
    else
        {
        currentLevel = 0;
        fixedPositions = new int[16];
        fixedNames = new String[16];
        cellCodes = animTable[51];
        }
    initVisibleRows(50);
    nextState = 3;
    }

    private static final void paintCodeMenu()
    {
    handleKeyInput();
    updateCursor(true);
    if (linkState == 0 && cellCodes[cursorIndex] != 95)
        {
        openResource("/m");
        if (cellCodes[cursorIndex] == 93)
            {
            if (cursorIndex == 3)
                {
                headerValue = 540;
                }
            else
                {
                loadData(2201, 219);
                // Past the 75 threshold bytes come 48-byte lineups of 16 three-byte entries. Index
                // 2 reads bytes 171 to 218, the last of the 219 loaded. Index 3 loads none and
                // leaves fixedPositions as they were.
                int i = 75 + cursorIndex * 48;
                for (int j = 0; j < 16; j++)
                    {
                    // Each entry is a 24-bit big-endian value.
                    fixedPositions[j] = (resourceBytes[i++] & 0xff) << 16 | (resourceBytes[i++] & 0xff) << 8 | resourceBytes[i++] & 0xff;
                    }

                headerValue = 0;
                }
            }
        loadData(2420, 56);
        charBuffer = new char[56];
        for (int k = 0; k < 56; k++)
            {
            // The 56 bytes become the character set for name editing, each byte mapped to the char
            // with the same code from 0 to 255.
            charBuffer[k] = (char) (resourceBytes[k] & 0xff);
            }

        releaseData();
        // headerValue is only set for code 93, so other codes reuse whatever value was left from
        // before.
        coinCount = headerValue;
        loadPlayers(false, false);
        boardHash[0] = buildAnimFrames(0);
        }
    if ((repaintFlag & -2) != 0)
        {
        drawBackground(0, 6715272);
        if ((flagBits & 32) != 0)
            {
            drawLabelPanel(120 + 35, cursorDrawY);
            }
        else
            {
            drawLabelPanel(300 + 25, cursorDrawY);
            }
        }
    drawList(null);
    drawHud();
    }

    private static final void resetCursorRange()
    {
    cursorIndex = activeSlot;
    // This keeps a nine-row window over 16 entries, with the cursor four rows down where possible.
    // Slot 10 gives rows 6..15. Slot 14 would end at 19, so it is pinned to 7..16. Slot 2 is
    // pinned to 0..9.
    scrollStart = cursorIndex - 4;
    scrollEnd = scrollStart + 9;
    if (scrollStart < 0)
        {
        scrollStart = 0;
        scrollEnd = 9;
        }
    else if (scrollEnd > 16)
        {
        scrollEnd = 16;
        scrollStart = 7;
        }

    highlightColor = 14483473;
    isLoaded = false;
    errorCode = 303;
    nextState = 3;
    }

    private static final void handleSlotInput()
    {
    handleKeyInput();
    if ((keyState[4] & 0x40) != 0)
        {
        setNextState(-1);
        }
    else if ((keyState[4] & 0x20) != 0)
        {
        headerValue = coinCount;
        for (int i = 0; i < 16; i++)
            {
            byte[] stats = cells[boardBase + i].statusBytes;
            int j = 0;
            for (int k = 0; k < 6; k++)
                {
                // Six stats at four bits each make a 24-bit value, so stats {1,2,3,4,5,6} pack to
                // 0x654321. Bits above the low four of a stat are dropped.
                j |= (stats[k] & 0xf) << (k << 2);
                }

            fixedPositions[i] = j;
            fixedNames[i] = cells[boardBase + i].label;
            }

        openResource("/m");
        loadData(2201, 219);
        closeResource();
        int offset = 0;
        int packed = 0;
        // Rank each team stat against its thresholds, four bits per stat
        for (int stat = 0; 5 != stat; stat++)
            {
            int total = 0;
            for (int k = 0; 16 != k; k++)
                {
                total += cells[boardBase + k].statusBytes[stat];
                }

            int count = 0;
            // The loop advances offset itself, so after each stat it points at the next block of
            // 15 thresholds. Five stats read bytes 0 to 74 of the loaded block, the same 75 bytes
            // that paintCodeMenu skips.
            for (int k = offset + 15; k != offset; offset++)
                {
                if ((resourceBytes[offset] & 0xff) <= total)
                    {
                    count++;
                    }
                }

            // count runs from 0 to 15 and fits four bits, so stat 0 lands in bits 0-3 and stat 4
            // in bits 16-19. Only the first five of the six stats are ranked.
            packed |= count << (stat << 2);
            }

        boardState[playerIndex][3] = packed;
        releaseData();
        savePlayerData();
        setNextState(-1);
        pushState(nextScreen);
        nextScreen = 57;
        }
    else if ((keyState[4] & 0x1010) != 0)
        {
        activeSlot = cursorIndex;
        setNextState(80);
        }
    else
        {
        handleKey();
        }
    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(120 + 35, boxY);
        }
    drawDetailPanel((byte) 4);
    // The selected row is passed as a single-bit mask.
    drawSlotGrid(playerIndex, 38 + 2, 59, 1 << cursorIndex, false);
    drawHud();
    }

    private static final void setupNameEntry()
    {
    cursorIndex = 0;
    highlightColor = 8960972;
    // editStats persists between visits, so coming back from the name screen keeps edits in
    // progress. It is only rebuilt when null.
    if (editStats == null)
        {
        cursorDrawX = 0;
        kickZ = 0;
        statusText2 = cells[activeSlot].label;
        editStats = new byte[6];
        System.arraycopy(cells[activeSlot].statusBytes, 0, editStats, 0, 6);
        for (int i = 0; i < 6; i++)
            {
            byte value = editStats[i];
            // From 22 on, even slots of cursorState hold each stat's value and odd slots its
            // bound. The bound is value plus coins plus one, capped at 16 so a stat stays within
            // four bits. Value 5 with 3 coins gives 9.
            cursorState[22 + (i << 1)] = value;
            // kickZ is the sum of the stats on entry, and the points taken off later are measured
            // against it.
            kickZ += value;
            if (value + coinCount < 15)
                {
                cursorState[22 + (i << 1) + 1] = value + coinCount + 1;
                }
            else
                {
                cursorState[22 + (i << 1) + 1] = 16;
                }
            }
        }
    cellCodes = animTable[53];
    initVisibleRows(95);
    errorCode = -1;
    nextState = 3;
    }

    private static final void handleNameSlot()
    {
    handleKeyInput();
    if (cellCodes[cursorIndex] == 103 && linkState == 0)
        {
        // Reset frees every point: all six stats go to 0 and cursorDrawX gets the whole original
        // sum.
        cursorDrawX = kickZ;
        for (int i = 0; i < 6; i++)
            {
            cursorState[22 + (i << 1)] = 0;
            editStats[i] = 0;
            if (coinCount + cursorDrawX < 15)
                {
                cursorState[22 + (i << 1) + 1] = coinCount + cursorDrawX + 1;
                }
            else
                {
                cursorState[22 + (i << 1) + 1] = 16;
                }
            }

        // Setting linkState to -1 keeps the same confirm from also being handled in the branch
        // below.
        linkState = -1;
        }
    else
        {
        if (linkState == 0 && cellCodes[cursorIndex] == 104)
            {
            // Commit banks the freed points into coinCount and writes the stats and name back to
            // the roster entry.
            coinCount += cursorDrawX;
            cursorDrawX = 0;
            System.arraycopy(editStats, 0, cells[activeSlot].statusBytes, 0, 6);
            cells[activeSlot].label = statusText2;
            }
        updateCursor(true);
        if (cellCodes[cursorIndex] >= 96 && cellCodes[cursorIndex] <= 101 && (keyState[4] & 0x280c) != 0)
            {
            // cursorIndex doubles as the stat index, so the six stat rows (codes 96 to 101) must
            // be the first six menu entries.
            editStats[cursorIndex] = (byte) cursorState[22 + (cursorIndex << 1)];
            int j = 0;
            for (int l = 0; l < 6; l++)
                {
                j += editStats[l];
                }

            // cursorDrawX is the points freed, the original sum minus the current sum. All six
            // bounds are then recomputed from it.
            cursorDrawX = kickZ - j;
            for (int n = 0; n < 6; n++)
                {
                int k;
                if ((k = cursorState[22 + (n << 1)]) + coinCount + cursorDrawX < 15)
                    {
                    cursorState[22 + (n << 1) + 1] = k + coinCount + cursorDrawX + 1;
                    }
                else
                    {
                    cursorState[22 + (n << 1) + 1] = 16;
                    }
                }

            }
        }
    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(96 + 21, boxY);
        drawScrollBar(18, 42, false);
        drawText(statusText2, 20, 25, 6);

        // The shown budget is banked coins plus the points freed in this edit.
        drawText((new StringBuffer()).append(String.valueOf(coinCount + cursorDrawX)).append(' ').append(strings[27])
                        .toString(), 145, 25, 10);
        drawRadarChart(cells[activeSlot].statusBytes, editStats, 1, cellCodes[cursorIndex] == 101);
        }

    drawList(null);
    drawHud();
    }

    private static final void initNameChars()
    {
    cursorIndex = 0;
    errorCode = 303;
    nextState = 3;
    int length;
    char[] chars = new char[length = statusText2.length()];
    statusText2.getChars(0, length, chars, 0);
    nameChars = new byte[12];
    // Store each character of the name as its index in the character set
    for (int k = 0; k < 12 && k < length; k++)
        {
        int l = 0;
        // The search stops only on a match, so each of the first 12 characters of the name must
        // occur in charBuffer. Positions past the name's length stay at index 0.
        while (charBuffer[l++] != chars[k])
            ;
        nameChars[k] = (byte) (l - 1);
        }

    }

    private static final void handleNameInput()
    {
    handleKeyInput();
    if (linkState != -1)
        {
        setNextState(-1);
        if (linkState == 0)
            {
            String s;
            int i;
            for (s = "", i = 0; i < 12;)
                {
                s = (new StringBuffer()).append(s).append(charBuffer[nameChars[i++]]).toString();
                }

            // A name that is blank after trimming leaves the previous name in place.
            if ((s = s.trim()).length() > 0)
                {
                statusText2 = s;
                }
            }

        return;
        }
    if ((keyState[4] & 0x2008) != 0)
        {
        // The cursor wraps over the 12 positions. The character index below wraps over the 56
        // entries of charBuffer.
        cursorIndex = (cursorIndex + 1) % 12;
        }
    else if ((keyState[4] & 0x804) != 0)
        {
        if (cursorIndex == 0)
            {
            cursorIndex = 12;
            }
        cursorIndex--;
        }
    else if ((keyState[4] & 0x8203) != 0)
        {
        int i = nameChars[cursorIndex];
        if ((keyState[4] & 0x8002) != 0)
            {
            i = (i + 1) % 56;
            }
        else
            {
            if (i == 0)
                {
                i = 56;
                }
            i--;
            }
        nameChars[cursorIndex] = (byte) i;
        }

    if ((repaintFlag & -2) != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(52 + 64, boxY);
        }
    if (repaintFlag != 0)
        {
        graphics.setColor(7829367);
        graphics.fillRect(0, 72, 176, 65);
        drawDivider(72, 137, (byte) 3);
        graphics.setColor(10066329);
        setRenderer(frameBox, bottomPanelData);
        // Twelve 13-pixel slots starting at x=11 end at 167, inside the 176-pixel width.
        for (int k = 11, l = 0; l < 12; l++)
            {
            drawText(String.valueOf(charBuffer[nameChars[l]]), k + 5, 92 + 5 + 12, 33);
            graphics.fillRect(k, 92 + 5 + 5 + 9, 11, 2);
            if (cursorIndex == l)
                {
                drawRegionScaled(graphics, menuImage, 0, 0, 9, 6, 1, k + 1, 86, 20);
                graphics.drawImage(menuImage, k + 1, 138 - 23, 20);
                }

            k += 13;
            }

        setRenderer(config, decodeTableA);
        }

    drawHud();
    }

    private static final void loadTextLines()
    {
    // Entries come in groups of eight, so currentLevel 19 gives group 2.
    colWidth = currentLevel / 8;
    cellCodes = animTable[54];
    initVisibleRows(50);
    if (defaultLabels == null)
        {
        openResource("/o");
        loadData(0, 23180);
        closeResource();
        defaultLabels = new String[32];
        int i = 32;
        while (i-- > 0)
            {
            int j = indexTable[i];
            try
                {
                j += 149;
                // Each label is a two-byte big-endian length followed by its bytes, the layout
                // readUTF expects. The +2 makes the stream cover the length prefix as well. A
                // label that fails to read stays null.
                int k = ((resourceBytes[j] & 0xff) << 8 | resourceBytes[j + 1] & 0xff) + 2;
                String s = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, j, k)));
                defaultLabels[i] = s;
                }
            catch (Throwable ignored)
                {
                }
            }
        }
    releaseData();
    commentaryLines = new String[8];
    loadOptionLines(8, 106);
    nextState = 3;
    }

    private static final void handleOptionInput()
    {
    handleKeyInput();
    if (isKeyPressed(4))
        {
        loadOptionLines(8, 106);
        }
    else
        {
        updateCursor(true);
        if (linkState == 0)
            {
            // The status screen turns this same cursorState[2] into its x 0.8 to x 1.4 multiplier.
            cursorState[2] = colWidth;
            // With playerIndex 0 or 1, this picks the other side.
            nextLevel = 1 - playerIndex;
            // Group 2 with cursor 3 selects indexTable entry 19.
            int i = (colWidth << 3) + cursorIndex;
            levelStart[nextLevel] = i;
            openResource("/o");
            loadData(0, 23180);
            closeResource();
            parseSlot(nextLevel, indexTable[i]);
            releaseData();
            buildTabIcon(nextLevel);
            }
        }
    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(100 + 15, cursorDrawY);
        drawInterlaced(graphics, backgroundImage2, 0, 18 + 30, titleBarHeight);
        drawText(strings[105 + colWidth], 88, 48 - titleBarHeight, 3);
        drawCursorTab(cursorIndex, 30, 93 + 45, 45 - titleBarHeight);
        }

    drawList(commentaryLines);
    drawHud();
    }

}
