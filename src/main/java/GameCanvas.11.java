import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose paint() drives a static state machine. Each call samples keys, runs the old state's
 * exit handler and the new state's entry handler when nextScreen changed, runs the current state's
 * frame handler, then queues run(). Every field is static, so all instances share it.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public final void paint(Graphics g) {
        graphics = g;
        // Counts painted frames; the exit from state 62 can overwrite it with ballHolder.
        cameraPan++;
        // key edge detection: pressed, released and repeat slots
        keyState[0] = keyMask;
        // [3] is the inverse of the current mask. [4] keeps only latched bits that are still held,
        // and [9] only bits that are still up. A latched key therefore drops out of [4] on the
        // frame it is released.
        keyState[3] = ~keyState[0];
        keyState[4] &= keyState[0];
        keyState[9] &= keyState[3];
        keyState[5] = 0;
        keyState[6] = 0;
        // [7] remembers the last latched key set, and [8] counts frames since [4] went empty.
        // While the same set stays latched, or is latched again after one or two empty frames, [6]
        // reports it each frame. After exactly three empty frames, [5] reports it once. Both are
        // cleared above, so each lasts a single frame.
        if (keyState[4] != 0) {
            if (keyState[4] != keyState[7]) {
                keyState[7] = keyState[4];
            } else if (keyState[8] < 3) {
                keyState[6] = keyState[7];
            }
            keyState[8] = 0;
        } else {
            keyState[8]++;
            if (keyState[8] == 3) {
                keyState[5] = keyState[7];
            }
        }
        int held;
        // Bits of 0x1ef0f held now go to [1], and [2] is reloaded to 8. After release [1] keeps
        // the last value for eight more frames: a key let go on frame 10 is still in [1] through
        // frame 17 and is cleared on frame 18.
        if ((held = keyState[0] & 0x1ef0f) != 0) {
            keyState[1] = held;
            keyState[2] = 8;
        } else if (keyState[2] != 0) {
            keyState[2]--;
        } else {
            keyState[1] = 0;
        }
        // A transition runs only when nextScreen differs from the active state. Exit handlers that
        // reassign nextScreen redirect the entry switch below to the new value.
        if (nextScreen != activeIndex) {
            new StringBuffer().append("Exit state: ").append(activeIndex).toString();
            // leave the current state
            switch (activeIndex) {
                case 0:
                    // Character '1' plus the language index in cursorState[4] names the string
                    // bundle, so index 2 loads '3'.
                    strings = loadStrings((char) (49 + cursorState[4]), 440);
                    setCellValue(79, 244);
                    setLayoutMode(2);
                    setCellLevel(79, 0);
                    break;
                case 2:
                    saveVersion = 1;
                    saveSettings();
                    break;
                case 3:
                    splashImage = null;
                    splashLogoImage = null;
                    finishIntro();
                    prepareMenus(true);
                    break;
                case 4:
                    introImage = null;
                    break;
                case 6:
                    loadTeamData();
                    break;
                case 7:
                    statusText2 = null;
                    keyMask = 0;
                    break;
                case 14:
                    saveSettings();
                    break;
                case 16:
                    // Images are released only on the way to state 62.
                    if (nextScreen == 62) {
                        releaseAllImages();
                    }
                    break;
                case 20:
                case 21:
                    menuItems = null;
                    break;
                case 22:
                    menuItems = null;
                    break;
                case 26:
                case 51:
                    statusText2 = null;
                    // This runs only when linkState is 0 and the previous state was not 5. In demo
                    // mode other than type 2, the intended target is pushed and state 24 is
                    // entered first.
                    if (linkState == 0 && previousScreen != 5) {
                        resetGame(true);
                        if (demoMode && demoType != 2) {
                            pushState(nextScreen);
                            nextScreen = 24;
                        }
                    }
                    break;
                case 27:
                    saveSettings();
                    if ((screenMode & 0xf00) == 0) {
                        iconsImage = null;
                    }
                    break;
                case 28:
                    loadStage();
                    break;
                case 29:
                    if (linkState == 0) {
                        // cupType 0 only clears the binding and skips the bonus image reload
                        // below.
                        if (cupType == 0) {
                            keyBindings[playerIndex] = 0;
                            break;
                        }
                        if (screenMode == 2048) {
                            if (4 == cupType) {
                                // The 350 ms pause delays track 11. An interrupted sleep is
                                // ignored and the track still plays.
                                try {
                                    Thread.sleep(350L);
                                } catch (Exception ignored) {}
                                MusicMidlet.playMusic(11);
                            }
                            backdropImage = null;
                            loadBonusImage();
                        }
                    }
                    break;
                case 32:
                    releaseData();
                    break;
                case 33:
                case 34:
                    if (linkState == 0) {
                        // cellData has three shorts per cell code, and the first becomes centerX.
                        centerX = cellData[cellCodes[cursorIndex] * 3];
                        keyBindings[playerIndex] = currentTeamSelection();
                        currentLevel = 0;
                    }
                    break;
                case 35:
                    if (linkState == 0) {
                        initStateStack();
                    }
                    backgroundImage = null;
                    break;
                case 36:
                    okImage = null;
                    break;
                case 41:
                    if (linkState == 0) {
                        int binding;
                        // keyMapPairs holds pairs, and cursorDrawX selects the first value of a
                        // pair. Demo mode replaces it with 9 or 10 depending on demoType. The
                        // binding goes to playerIndex when that player has no boardState entry,
                        // otherwise to the nextLevel slot.
                        if (!demoMode) {
                            binding = keyMapPairs[cursorDrawX << 1];
                        } else if (demoType != 1) {
                            binding = 9;
                        } else {
                            binding = 10;
                        }
                        if (boardState[playerIndex] == null) {
                            keyBindings[playerIndex] = binding;
                            break;
                        }
                        keyBindings[nextLevel] = binding;
                    }
                    break;
                case 44:
                    if (linkState == 0 && cellCodes[cursorIndex] == 77) {
                        GameState.resetGame(3);
                    }
                    break;
                case 46:
                    menuItems = null;
                    break;
                case 47:
                    if (nextScreen == 62) {
                        releaseAllImages();
                    }
                    break;
                case 48:
                    setCellLocked(63, false);
                    if (linkState == 1) {
                        GameState.syncStatus(true);
                        releaseAllImages();
                    }
                    break;
                case 52:
                    {
                        short selectedCode;
                        // Codes 69, 70 and 0 leave without recording results, unlocks or calling
                        // resetGame.
                        if ((selectedCode = cellCodes[cursorIndex]) != 69 && selectedCode != 70 && selectedCode != 0) {
                            lastTime = 0L;
                            if (demoMode && demoType != 2) {
                                pushState(nextScreen);
                                nextScreen = 24;
                            }
                            // Mode 4096 is a ladder. Each win over the opponent whose
                            // levelStart entry equals currentLevel climbs one step, up to 31.
                            // A win at step 31 sets unlock bit 4 instead, which blocks further
                            // climbing. Every qualifying win adds 5 bonus points. 53 is entered
                            // next, with 57 and the original target pushed behind it.
                            if (screenMode == 4096) {
                                if ((unlockFlags & 4) == 0 && (GameState.delayTicks & 1) == playerIndex
                                        && levelStart[nextLevel] == currentLevel) {
                                    if (currentLevel < 31) {
                                        currentLevel++;
                                    } else {
                                        unlockFlags |= 4;
                                    }
                                    headerValue += 5;
                                    updateBonus();
                                    pushState(nextScreen);
                                    pushState(57);
                                    nextScreen = 53;
                                }
                            } else if ((screenMode & 0xf00) != 0) {
                                int savedLevel = currentLevel;
                                byte savedFlags = 0;
                                int outcome;
                                // This branch runs when neither the 0x100 nor the 0x400 bit of
                                // screenMode is set and group play (flag 1) is off. Both branches
                                // yield the same outcome codes: 0 carries on, 1 means the player
                                // is out, 2 means the player won the competition.
                                if ((screenMode & 0x500) == 0 && (competitionFlags & 1) == 0) {
                                    // round played as a table: simulate every other fixture
                                    savedFlags = competitionFlags;
                                    int result = 0;
                                    // Each fixture takes eight bytes. [0] is the winning team or
                                    // -1, [1] holds the 0x30 result bits (0x10 marks a shootout),
                                    // and [2]/[3] are home and away goals. [4]/[5] hold the second
                                    // score pair, which is the shootout for simulated ties.
                                    // [6]/[7] are each side's goal total for the tie.
                                    matchResults = new byte[fixtureCount << 3];
                                    for (int match = 0; fixtureCount != match; match++) {
                                        int base = match << 3;
                                        byte home = fixtures[match << 1];
                                        byte away = fixtures[(match << 1) + 1];
                                        int winner = -1;
                                        if (playerMatchIndex == match) {
                                            byte opponent = fixtures[(playerMatchIndex << 1) + nextLevel];
                                            int playerRow = cursorValue * 3;
                                            int opponentRow = opponent * 3;
                                            matchResults[base + 2 + playerIndex] = (byte) GameState.scores[playerIndex];
                                            matchResults[base + 4 + playerIndex] = (byte) ((GameState.scores[2 + playerIndex] & 0xff)
                                                    + GameState.scores[4 + playerIndex]);
                                            // In knockout play ballPath has three shorts per team:
                                            // ties won, goals scored as home side and goals scored
                                            // as away side. The player's goals go to column 1 or 2
                                            // by the player's side, matching how simulated ties
                                            // credit home goals to column 1 and away goals to
                                            // column 2.
                                            ballPath[playerRow + 1 + playerIndex] += (short) GameState.scores[playerIndex];
                                            matchResults[base + 2 + nextLevel] = (byte) GameState.scores[nextLevel];
                                            matchResults[base + 4 + nextLevel] = (byte) ((GameState.scores[2 + nextLevel] & 0xff)
                                                    + GameState.scores[4 + nextLevel]);
                                            ballPath[opponentRow + 1 + nextLevel] += (short) GameState.scores[nextLevel];
                                            // The player's tie is settled only when ties are
                                            // single-leg (flag 4 clear) or this is the second leg
                                            // (flag 8 set). Otherwise winner stays -1 and both
                                            // goal columns carry over to the return match.
                                            if ((competitionFlags & 4) == 0 || (competitionFlags & 8) != 0) {
                                                int winnerRow;
                                                if ((GameState.delayTicks & 1) == playerIndex) {
                                                    winnerRow = playerRow;
                                                    winner = cursorValue;
                                                } else {
                                                    winnerRow = opponentRow;
                                                    winner = opponent;
                                                    result = 1;
                                                }
                                                matchResults[base + 1] = (byte) (GameState.delayTicks & 0x30);
                                                matchResults[base + 6 + playerIndex] = (byte) (ballPath[playerRow + 1]
                                                        + ballPath[playerRow + 2]);
                                                matchResults[base + 6 + nextLevel] = (byte) (ballPath[opponentRow + 1]
                                                        + ballPath[opponentRow + 2]);
                                                // The winner's tie count goes up and its goal
                                                // columns are zeroed for its next tie. The loser's
                                                // row is left as it is.
                                                ballPath[winnerRow]++;
                                                ballPath[winnerRow + 1] = 0;
                                                ballPath[winnerRow + 2] = 0;
                                            }
                                            rebuildSpriteList();
                                        } else {
                                            int[] goals = new int[10];
                                            int homeRow = home * 3;
                                            int awayRow = away * 3;
                                            value_array(home, away, goals);
                                            matchResults[base + 2] = (byte) goals[0];
                                            ballPath[homeRow + 1] += (short) goals[0];
                                            matchResults[base + 3] = (byte) goals[1];
                                            ballPath[awayRow + 2] += (short) goals[1];
                                            // Ties decided on aggregate use game_end, and
                                            // its -1 (level on aggregate) is handled as a draw. A
                                            // first leg (flag 4 set, no aggregate decision) keeps
                                            // winner at -1.
                                            if (bracket_link()) {
                                                if ((winner = game_end(homeRow, awayRow, null)) == -1) {
                                                    winner = 2;
                                                }
                                            } else if ((competitionFlags & 4) == 0) {
                                                if (goals[0] > goals[1]) {
                                                    winner = 0;
                                                } else if (goals[0] < goals[1]) {
                                                    winner = 1;
                                                } else {
                                                    winner = 2;
                                                }
                                            }
                                            if (winner == 2) {
                                                // draw: penalty shootout weighted by team strength
                                                int[] shootout = goals;
                                                byte awayTeam = away;
                                                // Each side's weight is 5 plus the five low nibbles
                                                // of its third indexTable value. A strength of
                                                // 0x12345 has nibbles 5, 4, 3, 2 and 1, which gives
                                                // 5 + 15 = 20. Home wins when the roll falls below
                                                // its weight. Both weights are at least 5, so
                                                // neither side is ever certain to win.
                                                int homeStrength = indexTable[home * 3 + 2];
                                                int awayStrength = indexTable[awayTeam * 3 + 2];
                                                int homeWeight = 5;
                                                int awayWeight = 5;
                                                for (int nibble = 0; nibble < 5; nibble++) {
                                                    homeWeight += homeStrength >> (nibble << 2) & 0xf;
                                                    awayWeight += awayStrength >> (nibble << 2) & 0xf;
                                                }
                                                int roll = FixedMath.random(homeWeight + awayWeight);
                                                int loserScore;
                                                // The winner always scores one more than the loser.
                                                // When the loser has under 4, the winner also gets
                                                // FixedMath.random(2) extra. A loser on 3 gives 4 or 5
                                                // and a loser on 6 gives exactly 7, so the shootout
                                                // never ends level.
                                                int winnerScore = (loserScore = FixedMath.random(8)) + 1;
                                                if (loserScore < 4) {
                                                    winnerScore += FixedMath.random(2);
                                                }
                                                if (roll < homeWeight) {
                                                    shootout[3] = loserScore;
                                                    shootout[2] = winnerScore;
                                                } else {
                                                    shootout[2] = loserScore;
                                                    shootout[3] = winnerScore;
                                                }
                                                matchResults[base + 4] = (byte) goals[2];
                                                matchResults[base + 5] = (byte) goals[3];
                                                // 16 and 17 keep bit 4 as the shootout mark that
                                                // lands in byte [1]. Bit 0 still selects home (0) or
                                                // away (1) for the team lookup below.
                                                if (goals[2] > goals[3]) {
                                                    winner = 16;
                                                } else {
                                                    winner = 17;
                                                }
                                            }
                                            // Only decided ties write totals and advance a team.
                                            // An undecided first leg leaves both rows untouched.
                                            if (winner != -1) {
                                                matchResults[base + 6] = (byte) (ballPath[homeRow + 1] + ballPath[homeRow + 2]);
                                                matchResults[base + 7] = (byte) (ballPath[awayRow + 1] + ballPath[awayRow + 2]);
                                                matchResults[base + 1] = (byte) (winner & 0x30);
                                                int winnerRow;
                                                if ((winner & 1) == 0) {
                                                    winner = home;
                                                    winnerRow = homeRow;
                                                } else {
                                                    winner = away;
                                                    winnerRow = awayRow;
                                                }
                                                ballPath[winnerRow]++;
                                                ballPath[winnerRow + 1] = 0;
                                                ballPath[winnerRow + 2] = 0;
                                            }
                                            addSprites(goals, home, away);
                                        }
                                        // [0] holds a team id after the lookup above, or -1
                                        // (stored as 0xFF) when nothing was decided.
                                        matchResults[base] = (byte) winner;
                                    }
                                    // The round advances only when the player did not lose.
                                    // Reaching roundCount after advancing means the player has
                                    // won.
                                    if (result == 0) {
                                        update_cup(true);
                                        if (currentLevel == roundCount) {
                                            result = 2;
                                        }
                                    }
                                    sortSprites();
                                    compactSprites(false);
                                    outcome = result;
                                } else {
                                    matchResults = new byte[fixtureCount << 3];
                                    for (int match = 0; fixtureCount != match; match++) {
                                        int base = match << 3;
                                        byte home = fixtures[match << 1];
                                        byte away = fixtures[(match << 1) + 1];
                                        // Table play has no tie winner, so [0] is always -1 here.
                                        matchResults[base] = -1;
                                        if (playerMatchIndex == match) {
                                            matchResults[base + 2] = (byte) GameState.scores[0];
                                            matchResults[base + 3] = (byte) GameState.scores[1];
                                            // boost_order takes each team's start in a table of
                                            // seven values per team.
                                            boost_order(home * 7, away * 7, (short) GameState.scores[0], (short) GameState.scores[1]);
                                            rebuildSpriteList();
                                            if ((competitionFlags & 2) != 0) {
                                                emit_order(home, away, (short) GameState.scores[0], (short) GameState.scores[1]);
                                            }
                                        } else {
                                            int[] goals = new int[10];
                                            value_array(home, away, goals);
                                            matchResults[base + 2] = (byte) goals[0];
                                            matchResults[base + 3] = (byte) goals[1];
                                            boost_order(home * 7, away * 7, (short) goals[0], (short) goals[1]);
                                            addSprites(goals, home, away);
                                            if ((competitionFlags & 2) != 0) {
                                                emit_order(home, away, (short) goals[0], (short) goals[1]);
                                            }
                                        }
                                    }
                                    int result = 0;
                                    if ((competitionFlags & 1) != 0) {
                                        // Groups are four consecutive teams, and bits orders
                                        // each group inside cellOrder. On the last group round, a
                                        // player outside its group's top two is out. Team 9 is in
                                        // group 8..11 and must sit at cellOrder[8] or
                                        // cellOrder[9].
                                        int groupCount = teamCount >> 2;
                                        for (int group = 0; groupCount != group; group++) {
                                            int first = group << 2;
                                            int skipped = 0;
                                            bits(first, first + 4);
                                        }
                                        int groupStart = cursorValue >> 2 << 2;
                                        if (currentLevel == groupRounds - 1 && cellOrder[groupStart] != cursorValue
                                                && cellOrder[groupStart + 1] != cursorValue) {
                                            result = 1;
                                        }
                                    } else {
                                        bits(0, teamCount);
                                    }
                                    if (result == 0) {
                                        if ((screenMode & 0x100) != 0 && (competitionFlags & 4) != 0) {
                                            // Flips bit 8 only, so two-leg rounds alternate
                                            // between first and second leg.
                                            competitionFlags = (byte) (competitionFlags & ~8 | competitionFlags & 8 ^ 8);
                                        }
                                        // On the last round, first place wins. Mode 1024 counts
                                        // first place only in its second phase (hasLoaded). In
                                        // mode 1024, a top-two finish in the first phase, or a
                                        // finish in places 14 or 15 of the second, sets finished
                                        // instead of ending anything. Every other mode treats a
                                        // finish below first as out.
                                        if (++currentLevel == roundCount) {
                                            if (cellOrder[0] == cursorValue && (screenMode != 1024 || hasLoaded)) {
                                                result = 2;
                                            } else if (screenMode == 1024) {
                                                if (!hasLoaded && (cellOrder[0] == cursorValue || cellOrder[1] == cursorValue)
                                                        || hasLoaded && (cellOrder[15] == cursorValue || cellOrder[14] == cursorValue)) {
                                                    finished = true;
                                                }
                                            } else {
                                                result = 1;
                                            }
                                        }
                                    }
                                    sortSprites();
                                    compactSprites(false);
                                    outcome = result;
                                }
                                // Any decided outcome ends the competition and stores the profile.
                                // Outcome 1 enters 57 now, with 55 pushed behind it.
                                if (outcome != 0) {
                                    competitionOver = true;
                                    reset_cup(false);
                                }
                                if (outcome == 1) {
                                    nextScreen = 55;
                                }
                                pushState(nextScreen);
                                nextScreen = 57;
                                // Only outcome 0 writes a save. Outcome 2 enters 53, with 57
                                // pushed behind it.
                                if (outcome != 1) {
                                    if (outcome == 0) {
                                        // save the running competition
                                        int eventCount;
                                        if (eventQueue == null) {
                                            eventCount = 0;
                                        } else {
                                            eventCount = eventQueue.length;
                                        }
                                        // The record is a 4-byte header, two bytes per indexTable
                                        // entry, the mode body, one count byte and four bytes per
                                        // queued event. With 16 table teams and 2 events, the
                                        // fixed part is 4 + 32 + 1 + 8 = 45 bytes.
                                        int headerSize = 4 + (tableTeams << 1) + 1 + (eventCount << 2);
                                        int recordSize;
                                        int saveBit;
                                        String recordName;
                                        if (screenMode == 256) {
                                            // Each size must equal what the writes below produce,
                                            // or data overflows or keeps unused bytes. The league
                                            // body is six bytes per team. Mode 1024 adds two bytes
                                            // per team from pendingSlots plus a phase byte. Group
                                            // cups add the bracket when flag 2 is set. Knockout
                                            // cups add cellOrder when flag 0x20 is set, plus three
                                            // ballPath bytes per table team.
                                            recordSize = headerSize + teamCount * 6;
                                            saveBit = 1;
                                            recordName = "lg";
                                        } else if (screenMode == 1024) {
                                            recordSize = headerSize + ((teamCount << 3) + 1);
                                            saveBit = 4;
                                            recordName = "sc";
                                        } else {
                                            if ((competitionFlags & 1) != 0) {
                                                if ((competitionFlags & 2) != 0) {
                                                    headerSize += bracket.length;
                                                }
                                                recordSize = headerSize + teamCount * 6;
                                            } else {
                                                if ((competitionFlags & 0x20) != 0) {
                                                    headerSize += cellOrder.length;
                                                }
                                                recordSize = headerSize + tableTeams * 3;
                                            }
                                            if (screenMode == 512) {
                                                saveBit = 2;
                                                recordName = "cup";
                                            } else {
                                                saveBit = 8;
                                                recordName = "uefa";
                                            }
                                        }
                                        byte[] data = new byte[recordSize];
                                        int pos = 0;
                                        pos++;
                                        // The high nibble holds the low four bits of cupType and
                                        // the low nibble holds cursorState[2]. cupType 4 with
                                        // cursorState[2] 2 gives 0x42, so cursorState[2] must stay
                                        // below 16.
                                        data[0] = (byte) (((cupType & 0xf) << 4) + cursorState[2]);
                                        pos++;
                                        data[1] = (byte) currentLevel;
                                        pos++;
                                        data[2] = competitionFlags;
                                        pos++;
                                        data[3] = (byte) cursorValue;
                                        for (int team = 0; tableTeams != team; team++) {
                                            int row = team * 3;
                                            // Entries are written as 16-bit big-endian values, so
                                            // bits above 0xFFFF are not kept.
                                            data[pos++] = (byte) (indexTable[row] >> 8);
                                            data[pos++] = (byte) indexTable[row];
                                        }
                                        int end;
                                        if (screenMode == 256) {
                                            end = packShorts(data, pos);
                                            leagueSaveSize = recordSize;
                                        } else if (screenMode == 1024) {
                                            int cursor = pos;
                                            byte[] out = data;
                                            for (int team = 0; teamCount != team; team++) {
                                                out[cursor++] = (byte) (pendingSlots[team] >> 8);
                                                out[cursor++] = (byte) pendingSlots[team];
                                            }
                                            if (hasLoaded) {
                                                // 15 marks the second phase (hasLoaded), 0 the
                                                // first.
                                                out[cursor++] = 15;
                                            } else {
                                                out[cursor++] = 0;
                                            }
                                            end = packShorts(out, cursor);
                                            superCupSaveSize = recordSize;
                                        } else {
                                            int cursor = pos;
                                            byte[] out = data;
                                            int tableEnd;
                                            if ((competitionFlags & 1) != 0) {
                                                if ((competitionFlags & 3) == 3) {
                                                    for (int index = 0; index < bracket.length; index++) {
                                                        out[cursor++] = bracket[index];
                                                    }
                                                }
                                                tableEnd = packShorts(out, cursor);
                                            } else {
                                                if ((competitionFlags & 0x20) != 0) {
                                                    for (int index = 0; index < cellOrder.length; index++) {
                                                        out[cursor++] = cellOrder[index];
                                                    }
                                                }
                                                for (int team = 0; tableTeams != team; team++) {
                                                    int row = team * 3;
                                                    // Tie counts and goal columns are stored as single
                                                    // bytes.
                                                    out[cursor++] = (byte) ballPath[row];
                                                    out[cursor++] = (byte) ballPath[row + 1];
                                                    out[cursor++] = (byte) ballPath[row + 2];
                                                }
                                                tableEnd = cursor;
                                            }
                                            end = tableEnd;
                                            if (screenMode == 512) {
                                                cupSaveSize = recordSize;
                                            } else {
                                                clSaveSize = recordSize;
                                            }
                                        }
                                        // The event count takes a single byte, and each event
                                        // follows as four bytes, most significant first.
                                        data[end++] = (byte) eventCount;
                                        for (int event = 0; eventCount != event; event++) {
                                            data[end++] = (byte) (eventQueue[event] >> 24);
                                            data[end++] = (byte) (eventQueue[event] >> 16);
                                            data[end++] = (byte) (eventQueue[event] >> 8);
                                            data[end++] = (byte) eventQueue[event];
                                        }
                                        // Bits 1, 2, 4 and 8 mark a saved "lg", "cup", "sc" or
                                        // "uefa" record. saveSettings must come after the size
                                        // fields are set, because state 3 reads those sizes back
                                        // from bytes 11 to 18 of the settings record.
                                        flagBits |= saveBit;
                                        saveRecordData(recordName, data, recordSize);
                                        saveSettings();
                                        // The record keeps the flags and level as they stand after
                                        // the round. In memory they return to the values captured
                                        // before it, except that mode 1024 keeps the advanced
                                        // level once it reaches roundCount.
                                        if ((screenMode & 0xa00) != 0 && (competitionFlags & 1) == 0) {
                                            competitionFlags = savedFlags;
                                        }
                                        if (screenMode != 1024 || currentLevel < roundCount) {
                                            currentLevel = savedLevel;
                                        }
                                    } else {
                                        pushState(nextScreen);
                                        nextScreen = 53;
                                    }
                                    int previousFlags = unlockFlags;
                                    String message = "";
                                    if (competitionOver) {
                                        int won;
                                        if ((screenMode & 0x500) != 0) {
                                            won = cellOrder[0] == cursorValue ? 1 : 0;
                                        } else {
                                            // Outside modes 256 and 1024, winning means having won
                                            // every knockout tie. With roundCount 7 and
                                            // groupRounds 3, that takes 4 ties.
                                            won = ballPath[cursorValue * 3] == roundCount - groupRounds ? 1 : 0;
                                        }
                                        if (won != 0) {
                                            // Unlock bit 1 is granted once and only when
                                            // cursorState[2] is 2. State 3 sets cursorState[3] to
                                            // 4 again whenever this bit is loaded.
                                            if ((unlockFlags & 1) == 0 && cursorState[2] == 2) {
                                                unlockFlags |= 1;
                                                cursorState[3] = 4;
                                                message = new StringBuffer().append(message).append(strings[8]).append('|')
                                                        .toString();
                                            }
                                            centerX = 81;
                                        }
                                    } else if (screenMode == 1024 && finished) {
                                        if (!hasLoaded) {
                                            centerX = 81;
                                        } else {
                                            centerX = 401;
                                        }
                                        pushState(nextScreen);
                                        nextScreen = 53;
                                    }
                                    // unlockMessage is strings[6] followed by each newly unlocked
                                    // line, with '|' after every part.
                                    if (unlockFlags != previousFlags) {
                                        unlockMessage = new StringBuffer().append(strings[6]).append('|').append(message)
                                                .toString();
                                    }
                                }
                            } else if (!demoMode) {
                                int previousFlags = unlockFlags;
                                String message = "";
                                // The first won single match sets unlock bit 2 and hides items 86
                                // and 90. These are the same items state 3 hides when it loads
                                // this bit.
                                if ((unlockFlags & 2) == 0 && GameState.scores[playerIndex] > GameState.scores[nextLevel]) {
                                    unlockFlags |= 2;
                                    message = new StringBuffer().append(message).append(strings[7]).append('|').toString();
                                    setCellLocked(86, false);
                                    setCellLocked(90, false);
                                }
                                if (unlockFlags != previousFlags) {
                                    // A message already waiting is extended rather than pushing 54
                                    // again. Otherwise 54 is entered now, with 57 pushed behind it
                                    // when lastTime is 0.
                                    if (unlockMessage == null) {
                                        if (lastTime == 0L) {
                                            pushState(nextScreen);
                                            nextScreen = 57;
                                        }
                                        pushState(nextScreen);
                                        nextScreen = 54;
                                        centerX = 81;
                                        unlockMessage = new StringBuffer().append(strings[6]).append('|').toString();
                                    }
                                    unlockMessage = new StringBuffer().append(unlockMessage).append(message).toString();
                                }
                            }
                            resetGame(false);
                        }
                        break;
                    }
                case 53:
                    backgroundImage = null;
                    unlockMessage = null;
                    break;
                case 54:
                    unlockMessage = null;
                    break;
                case 55:
                    // Starts the next phase of mode 1024. The two teams at cellOrder[0..1] (first
                    // phase) or [14..15] (second phase) are read before finished flips hasLoaded.
                    if (cellCodes[cursorIndex] == 75) {
                        initStateStack();
                        int slotBase;
                        if (hasLoaded) {
                            slotBase = 14;
                        } else {
                            slotBase = 0;
                        }
                        byte firstSlot = cellOrder[slotBase];
                        byte secondSlot = cellOrder[slotBase + 1];
                        if (finished) {
                            hasLoaded = !hasLoaded;
                        }
                        openResource("/o");
                        loadData(0, 23180);
                        closeResource();
                        int row = 0;
                        for (int team = 0; team < teamCount; team++) {
                            int oldEntry = indexTable[row];
                            // With finished set, every team except those two swaps its indexTable
                            // row with its pendingSlots entry; without it, only those two swap.
                            // pendingSlots receives the replaced entry, so a later swap can
                            // restore it.
                            if (finished ^ (firstSlot == team || secondSlot == team)) {
                                int entry = pendingSlots[team];
                                indexTable[row++] = entry;
                                // Each row holds a resource offset, the byte at that offset, and a
                                // 24-bit big-endian value starting 113 bytes later. resourceBytes
                                // must already hold "/o", so the load comes before this loop.
                                indexTable[row++] = resourceBytes[entry] & 0xff;
                                indexTable[row++] = (resourceBytes[entry + 113] & 0xff) << 16
                                        | (resourceBytes[entry + 113 + 1] & 0xff) << 8
                                        | resourceBytes[entry + 113 + 2] & 0xff;
                                defaultLabels[team] = get_name(entry);
                                pendingSlots[team] = oldEntry;
                            } else {
                                row += 3;
                            }
                            // Standings restart in team order, together with level, goal table and
                            // events below.
                            cellOrder[team] = (byte) team;
                        }
                        releaseData();
                        currentLevel = 0;
                        ballPath = new short[112];
                        finished = false;
                        eventQueue = null;
                    }
                    break;
                case 61:
                    // Strings are reloaded and settings saved only when cursorState[4] no longer
                    // matches cursorDrawX.
                    if (cursorDrawX != cursorState[4]) {
                        strings = loadStrings((char) (49 + cursorState[4]), 440);
                        saveSettings();
                    }
                    break;
                case 62:
                    if (linkState == 1) {
                        if (screenMode == 32 && GameState.running) {
                            GameState.setState(11);
                            GameState.running = false;
                            break;
                        }
                        if (screenMode == 64) {
                            cameraPan = ballHolder;
                            break;
                        }
                        if (screenMode == 4) {
                            GameState.restoreUnits(false, true);
                            break;
                        }
                        if (screenMode == 16) {
                            GameState.extended = cursorState[10] == 0;
                            GameState.updateLevelLabel();
                        }
                        break;
                    }
                    if (cellCodes[cursorIndex] == 64) {
                        GameState.beginPlayback(false);
                    }
                    break;
                case 63:
                    keyState[4] = 0;
                    MusicMidlet.stopPlayback();
                    break;
                case 66:
                    statusText2 = null;
                    break;
                case 67:
                    statusText2 = null;
                    break;
                case 68:
                    if (GameState.actionState != -1) {
                        releaseAllImages();
                    }
                    break;
                case 69:
                    if (GameState.shotIndex < GameState.stageCount - 1) {
                        releaseAllImages();
                    }
                    break;
                case 72:
                    if (cellCodes[cursorIndex] != 73 && cellCodes[cursorIndex] != 74) {
                        break;
                    }
                    lastTime = 0L;
                    break;
                case 73:
                case 74:
                    releaseData();
                    playerTiming = null;
                    break;
                case 75:
                    if (linkState == 0) {
                        resetGame(true);
                        lastTime = 0L;
                    }
                    break;
                case 76:
                    backgroundImage = null;
                    break;
                case 80:
                    if (linkState == 1) {
                        editStats = null;
                    }
                    break;
                case 81:
                    nameChars = null;
                    break;
                case 82:
                    commentaryLines = null;
                    break;
                case 84:
                    commentaryLines = null;
                    break;
                case 85:
                    if (nextState == -1) {
                        resetGame(false);
                    }
                    break;
                default:
                    break;
            }
            // Set before the entry switch, so entry and later exit handlers see the state that was
            // left.
            previousScreen = activeIndex;
            new StringBuffer().append("Enter state: ").append(nextScreen).toString();
            // enter the new state
            switch (activeIndex = nextScreen) {
                case 0:
                    strings = helpLabels;
                    cellCodes = animTable[0];
                    setCellValue(79, 26);
                    setLayoutMode(0);
                    setCellLevel(79, 2);
                    initVisibleRows(-1);
                    errorCode = 38;
                    nextState = -1;
                    break;
                case 1:
                    lastTime = 0L;
                    cellCodes = animTable[2];
                    initVisibleRows(-1);
                    cursorIndex = 0;
                    nextState = -1;
                    break;
                case 2:
                    lastTime = 0L;
                    cellCodes = animTable[1];
                    initVisibleRows(-1);
                    nextState = -1;
                    break;
                case 3:
                    {
                        openResource("/0");
                        splashImage = loadSprite(0, 221);
                        splashLogoImage = loadSprite(221, 426);
                        releaseData();
                        byte[] settingsData;
                        // stored settings are only trusted when written by the same MIDlet version
                        if (midlet.getAppProperty("MIDlet-Version").hashCode() != (((settingsData = loadRecordData("cnf"))[0]
                                & 0xff) << 24) + ((settingsData[1] & 0xff) << 16) + ((settingsData[2] & 0xff) << 8)
                                + (settingsData[3] & 0xff)) {
                            // On a version mismatch, bit 0x10 of flagBits is cleared, both stores
                            // are deleted and a fresh profile is stored. Delete failures,
                            // including a store that does not exist, are ignored.
                            flagBits &= ~0x10;
                            String storeName = "fgc";
                            try {
                                RecordStore.deleteRecordStore(storeName);
                            } catch (Throwable ignored) {}
                            String otherStoreName = "fkc";
                            try {
                                RecordStore.deleteRecordStore(otherStoreName);
                            } catch (Throwable ignored) {}
                            reset_cup(true);
                        } else {
                            saveVersion = settingsData[4];
                            cursorState[4] = settingsData[5];
                            // Byte 6 is packed: bit 0 goes to [10], bit 1 to [8], bits 2-3 to [2]
                            // and bits 4-5 to [0]. 0x2D gives 1, 0, 3 and 2.
                            cursorState[10] = settingsData[6] & 1;
                            cursorState[8] = settingsData[6] >> 1 & 1;
                            cursorState[2] = settingsData[6] >> 2 & 3;
                            cursorState[0] = settingsData[6] >> 4 & 3;
                            stateByte = settingsData[7];
                            difficulty3 = settingsData[8];
                            unlockFlags = settingsData[9] & 0xff;
                            flagBits = settingsData[10];
                            // Four 16-bit big-endian record sizes follow, then the checksum in
                            // bytes 19 and 20.
                            cupSaveSize = ((settingsData[11] & 0xff) << 8) + (settingsData[12] & 0xff);
                            leagueSaveSize = ((settingsData[13] & 0xff) << 8) + (settingsData[14] & 0xff);
                            superCupSaveSize = ((settingsData[15] & 0xff) << 8) + (settingsData[16] & 0xff);
                            clSaveSize = ((settingsData[17] & 0xff) << 8) + (settingsData[18] & 0xff);
                            saveChecksum = (short) (((settingsData[19] & 0xff) << 8) + (settingsData[20] & 0xff));
                            // Demo mode loads the unlock bits but does not apply their effects.
                            if (!demoMode) {
                                if ((unlockFlags & 1) != 0) {
                                    cursorState[3] = 4;
                                }
                                if ((unlockFlags & 2) != 0) {
                                    setCellLocked(86, false);
                                    setCellLocked(90, false);
                                }
                            }
                        }
                        delayTicks = -1;
                        // With layoutHeights[1] at its initial 221, 472 - 221 = 251 exceeds 208,
                        // so tallScreen is set.
                        screenHeight = layoutHeights[1];
                        if (472 - screenHeight > 208) {
                            tallScreen = true;
                            break;
                        }
                        tallScreen = false;
                        break;
                    }
                case 4:
                    MusicMidlet.playMusic(10);
                    break;
                case 5:
                    if (4 == cupType) {
                        MusicMidlet.stopPlayback();
                    }
                    lastTime = 0L;
                    if (upsellEnabled) {
                        if (demoMode) {
                            cellCodes = animTable[6];
                        } else {
                            cellCodes = animTable[5];
                        }
                    } else if (demoMode && demoType != 2) {
                        cellCodes = animTable[4];
                    } else {
                        cellCodes = animTable[3];
                    }
                    initVisibleRows(50);
                    setCellIcon(27, (byte) 8, 27);
                    nextState = -1;
                    resetSession();
                    break;
                case 6:
                    resetSession();
                    setCellIcon(24, (byte) 1, 27);
                    setCellIcon(25, (byte) 2, 27);
                    setCellIcon(26, (byte) 4, 27);
                    setCellIcon(92, (byte) 32, 78);
                    cellCodes = animTable[7];
                    initVisibleRows(50);
                    if (cursorIndex < menuItemCount && (cellCodes[cursorIndex] == 92 || cellCodes[cursorIndex] == 110)) {
                        if (cellCodes[cursorIndex] == 94) {
                            statusText2 = strings[itemTableB[22]];
                        } else {
                            statusText2 = strings[itemTableB[24]];
                        }
                        animPhase = measureLines(statusText2) + 10;
                    } else {
                        statusText2 = null;
                    }
                    nextState = 3;
                    break;
                case 7:
                    menuSelection = -1;
                    if (MusicMidlet.getCurrentClip() >= 10) {
                        MusicMidlet.stopPlayback();
                    }
                    lastTime = 0L;
                    pushState(63);
                    if (1 == screenMode) {
                        statusText2 = new StringBuffer().append(strings[104]).append(' ').append(strings[105 + cursorState[2]])
                                .append('|').append(strings[142]).append(' ').append(strings[277 + cursorState[0]])
                                .toString();
                    } else {
                        statusText2 = null;
                    }
                    // Except in demo type 2, demo mode always switches to mode 16, and so do modes
                    // with a 0x1f0b bit while stateByte is below 3. The earlier mode is kept in
                    // inputState. stateByte comes back from the settings record, so outside demo
                    // mode this happens on three loads only.
                    if (demoType != 2 && (demoMode || (screenMode & 0x1f0b) != 0 && stateByte < 3)) {
                        inputState = screenMode;
                        screenMode = 16;
                        stateByte++;
                        saveSettings();
                    }
                    backdropImage = null;
                    break;
                case 9:
                    cellCodes = animTable[8];
                    initVisibleRows(50);
                    errorCode = -1;
                    nextState = 3;
                    break;
                case 13:
                    if ((screenMode & 4) != 0) {
                        cellCodes = animTable[12];
                    } else if ((screenMode & 0x10) != 0) {
                        cellCodes = animTable[13];
                    } else {
                        // When lastTime is 0, the stack is rebuilt: 67, then 41 and 42, then 68
                        // for mode 32, or a second 41, 42 and 43 otherwise.
                        if (lastTime == 0L) {
                            initStateStack();
                            pushState(67);
                            pushState(41);
                            pushState(42);
                            if (screenMode == 32) {
                                pushState(68);
                            } else {
                                pushState(41);
                                pushState(42);
                                pushState(43);
                            }
                            initPaths();
                        }
                        cellCodes = animTable[14];
                    }
                    initVisibleRows(50);
                    errorCode = 303;
                    nextState = 3;
                    break;
                case 14:
                    if (screenMode == 0) {
                        cellCodes = animTable[15];
                        initVisibleRows(50);
                    } else {
                        if (screenMode == 4) {
                            cellCodes = animTable[24];
                        } else if (screenMode == 128) {
                            cellCodes = animTable[25];
                        } else {
                            cellCodes = animTable[23];
                        }
                        initVisibleRows(-1);
                    }
                    nextState = 3;
                    break;
                case 16:
                    prepareSpriteSet();
                    break;
                case 17:
                case 18:
                case 19:
                    chooseSprite();
                    break;
                case 20:
                case 21:
                    initItemList();
                    break;
                case 22:
                    initSlotSelection();
                    break;
                case 23:
                    colWidth = 0;
                    cursorIndex = 0;
                    errorCode = -1;
                    nextState = 3;
                    scrollWindowDown(0);
                    break;
                case 24:
                case 25:
                    prepareDownloadPrompt();
                    break;
                case 26:
                case 51:
                    layoutTitle();
                    break;
                case 27:
                    if (screenMode > 128) {
                        cellCodes = animTable[10];
                    } else {
                        cellCodes = animTable[9];
                        openResource("/k");
                        iconsImage = loadSprite(0, 3495);
                        releaseData();
                    }
                    initVisibleRows(50);
                    nextState = 3;
                    errorCode = 303;
                    break;
                case 28:
                    setupMatch();
                    break;
                case 29:
                    if (4 == cupType) {
                        MusicMidlet.stopPlayback();
                    }
                    currentLevel = 0;
                    if (screenMode == 2048) {
                        backdropImage = null;
                    }
                    cupType = -1;
                    loadBonusImage();
                    selectTitleIndex();
                    // -1 marks that no team has been chosen; the exit handlers of 33/34 and 41
                    // fill the slot in.
                    keyBindings[playerIndex] = -1;
                    switch (screenMode) {
                        case 256:
                            cellCodes = animTable[34];
                            break;
                        case 512:
                            cellCodes = animTable[33];
                            break;
                        case 1024:
                            cellCodes = animTable[35];
                            break;
                        case 2048:
                            cellCodes = animTable[36];
                            cursorDrawX = 0;
                            break;
                        default:
                            break;
                    }
                    initVisibleRows(50);
                    anchorIndex = cursorIndex;
                    nextState = 3;
                    break;
                case 30:
                    delayTicks = 16;
                    break;
                case 31:
                    selectTitleIndex();
                    cellCodes = animTable[40];
                    initVisibleRows(50);
                    nextState = 3;
                    break;
                case 32:
                    errorCode = -1;
                    nextState = 3;
                    openResource("/o");
                    loadData(0, 23180);
                    closeResource();
                    openResource("/p");
                    loadExtraData(0, 32694);
                    closeResource();
                    break;
                case 33:
                case 34:
                    keyBindings[playerIndex] = -1;
                    if (activeIndex == 34) {
                        if (screenMode == 512) {
                            cellCodes = animTable[38];
                        } else {
                            cellCodes = animTable[39];
                        }
                    } else {
                        cellCodes = animTable[37];
                    }
                    initVisibleRows(50);
                    nextState = 3;
                    cursorDrawX = 0;
                    break;
                case 35:
                    shuffleBoard();
                    break;
                case 36:
                    errorCode = 303;
                    nextState = 3;
                    openResource("/k");
                    okImage = loadSprite(14301, 1840);
                    releaseData();
                    break;
                case 37:
                    centerScrollPosition();
                    break;
                case 38:
                    cursorIndex = 0;
                    scrollStart = cursorValue >> 2 << 2;
                    errorCode = 303;
                    nextState = 3;
                    decode_symbols();
                    break;
                case 39:
                    prepareMenuLayout();
                    break;
                case 41:
                    setupSlotGrid();
                    break;
                case 42:
                    updateItemList();
                    break;
                case 43:
                    loadDigitImages();
                    break;
                case 44:
                    setupMenuItems();
                    break;
                case 45:
                    resetSelection();
                    break;
                case 46:
                    initBoardData();
                    break;
                case 47:
                    showStartScreen();
                    break;
                case 48:
                    showSettingsMenu();
                    break;
                case 49:
                    handleExitChoice();
                    break;
                case 50:
                    resetListSelection();
                    break;
                case 52:
                    showGameMenu();
                    break;
                case 53:
                    startNewGame();
                    break;
                case 54:
                    resetAndReturn();
                    break;
                case 55:
                    showLevelMenu();
                    break;
                case 57:
                    delayTicks = 16;
                    loadBonusImage();
                    break;
                case 58:
                    showTutorialStart();
                    break;
                case 59:
                    showOptionsStart();
                    break;
                case 60:
                    resetGameState();
                    break;
                case 61:
                    resumeSaved();
                    break;
                case 62:
                    drawPauseMenu2();
                    break;
                case 63:
                    resetLevelState();
                    break;
                case 64:
                    frameRate = 11;
                    break;
                case 65:
                    saveSettings();
                    break;
                case 66:
                    loadDisclaimer();
                    break;
                case 67:
                    enterEditScreen();
                    break;
                case 68:
                    enterGameScreen();
                    break;
                case 69:
                    enterReplayScreen();
                    break;
                case 70:
                    enterSlotNameScreen();
                    break;
                case 71:
                    insertStageRecord();
                    break;
                case 72:
                    setupSlotMenu();
                    break;
                case 73:
                case 74:
                    startLoadScreen();
                    break;
                case 75:
                    setupTitleMenu();
                    break;
                case 76:
                    resetToMenu2();
                    break;
                case 77:
                    animPhase = measureLines(strings[102]) + 10;
                    errorCode = 303;
                    nextState = 3;
                    break;
                case 78:
                    setupCodeMenu();
                    break;
                case 79:
                    resetCursorRange();
                    break;
                case 80:
                    setupNameEntry();
                    break;
                case 81:
                    initNameChars();
                    break;
                case 82:
                    loadTextLines();
                    break;
                case 83:
                    cellCodes = animTable[57];
                    initVisibleRows(50);
                    errorCode = -1;
                    nextState = 3;
                    break;
                case 84:
                    enterLevelScreen();
                    break;
                case 85:
                    enterResultScreen();
                    break;
                default:
                    break;
            }
            // linkState is cleared after every transition, so a value set during one state cannot
            // reach another state's exit handler.
            linkState = -1;
        }
        // per-frame update of the current state
        switch (activeIndex) {
            case 0:
                drawOptionsMenu();
                break;
            case 1:
                drawConfirmMenu();
                break;
            case 2:
                drawPauseMenu();
                break;
            case 3:
                drawIntroFade();
                break;
            case 4:
                drawBootScreen();
                break;
            case 5:
                drawModeMenu();
                break;
            case 6:
                drawTeamSelect();
                break;
            case 7:
                runLoadingSteps();
                break;
            case 9:
                drawSubMenu();
                break;
            case 13:
                showAboutScreen();
                break;
            case 14:
                showOptionsScreen();
                break;
            case 16:
                showScoreScreen();
                break;
            case 17:
            case 18:
            case 19:
                showInfoScreen();
                break;
            case 20:
            case 21:
                updateItemScreen();
                break;
            case 22:
                updateSlotScreen();
                break;
            case 23:
                updateMenuScroll();
                break;
            case 24:
            case 25:
                openDownloadLink();
                break;
            case 26:
            case 51:
                drawTitle();
                break;
            case 27:
                drawViewModeMenu();
                break;
            case 28:
                drawResultMenu();
                break;
            case 29:
                drawSelectionPanel();
                break;
            case 30:
                drawTimedMessage();
                break;
            case 31:
                drawInfoPanel();
                break;
            case 32:
                drawRecordList();
                break;
            case 33:
            case 34:
                drawHeaderBar();
                break;
            case 35:
                drawResultScreen();
                break;
            case 36:
                drawProgressBar();
                break;
            case 37:
                drawListScreen();
                break;
            case 38:
                updateGridSelection();
                break;
            case 39:
                updateListScreen();
                break;
            case 41:
                drawSlotGrid();
                break;
            case 42:
                drawItemGrid();
                break;
            case 43:
                drawChooser();
                break;
            case 44:
                drawOptions();
                break;
            case 45:
                handlePairSelection();
                break;
            case 46:
                drawBoardData();
                break;
            case 47:
                drawStartScreen();
                break;
            case 48:
                drawSettingsMenu();
                break;
            case 49:
                drawExitChoice();
                break;
            case 50:
                drawResultScreen2();
                break;
            case 52:
                drawScoreScreen();
                break;
            case 53:
                drawLoadingScreen();
                break;
            case 54:
                drawReturnScreen();
                break;
            case 55:
                drawPauseScreen();
                break;
            case 57:
                drawTimedMessage2();
                break;
            case 58:
                drawAboutScreen();
                break;
            case 59:
                drawOptionsStart();
                break;
            case 60:
                drawErrorScreen();
                break;
            case 61:
                drawCreditsScreen();
                break;
            case 62:
                drawHelpScreen2();
                break;
            case 63:
                handleFireKey();
                break;
            case 64:
                drawExitScreen();
                break;
            case 65:
                MusicMidlet.stopPlayback();
                // notifyDestroyed does not call destroyApp, so nothing is saved here.
                midlet.notifyDestroyed();
                break;
            case 66:
                drawDisclaimer();
                break;
            case 67:
                drawEditScreen();
                break;
            case 68:
                drawPlayerChoice();
                break;
            case 69:
                paintStatus();
                break;
            case 70:
                paintConfirm();
                break;
            case 71:
                paintNameEntry();
                break;
            case 72:
                paintMessage();
                break;
            case 73:
            case 74:
                paintSlotList();
                break;
            case 75:
                paintTitle();
                break;
            case 76:
                drawMenuReset();
                break;
            case 77:
                drawHelpScreen2Alt();
                break;
            case 78:
                paintCodeMenu();
                break;
            case 79:
                handleSlotInput();
                break;
            case 80:
                handleNameSlot();
                break;
            case 81:
                handleNameInput();
                break;
            case 82:
                handleOptionInput();
                break;
            case 83:
                showHelpScreen();
                break;
            case 84:
                drawMainMenu2();
                break;
            case 85:
                drawGameScreen();
                break;
            default:
                break;
        }
        storeKeyHistory();
        // callSerially runs this canvas's run() after the current paint returns. That queued call
        // keeps frames coming.
        MusicMidlet.display.callSerially(this);
    }

    public final void hideNotify() {
        MusicMidlet.stopPlayback();
        // Music stops while hidden. States 7 and 63 also raise flags in GameState so the interruption
        // is known there.
        if (activeIndex == 7) {
            GameState.hiddenWhileLoading = true;
        }
        if (activeIndex == 63) {
            GameState.paused = true;
        }
    }

    public final void showNotify() {
        // Clears keys held while hidden so they do not count as pressed, then paints at once.
        keyMask = 0;
        repaint();
        serviceRepaints();
    }
}
