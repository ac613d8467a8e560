import javax.microedition.lcdui.Image;

/**
 * Match flow: the state machine for kickoff, set pieces, goals, penalties
 * and shot practice, plus the shot scoring.
 */
public final class GameState {

	/**
	 * Runs the leave and enter hooks when the state has changed,
	 * then the per-frame logic of the current state.
	 */
	private static final void updateState() {
		// state is the requested state and actionState the running one. Leave hooks still see the
		// old actionState, and a state written during a frame takes effect on the next call.
		if (state != actionState) {
			// leave the previous state
			switch (actionState) {
				case 0:
					applyMirror(FixedMath.random(2) == 0);
					delayTicks |= 8;
					focusOffsetY = 186;
					syncStatus(false);
					break;
				case 1:
					focusTimer = 0;
					if (GameCanvas.screenMode == 64 && scores[GameCanvas.nextLevel] == 0) {
						baseTick = GameCanvas.cameraPan;
					}
					break;
				case 2:
					if (16 == GameCanvas.screenMode && 0 == GameCanvas.countdown) {
						if (6 == levelIndex && (0 == GameCanvas.playerIndex && 0 != (inputFlags & 8) || 1 == GameCanvas.playerIndex && 0 != (inputFlags & 4))) {
							checkStageEnd();
							break;
						}
						if (8 != state) {
							fadeTimer = 8;
						}
					}
					break;
				case 3:
					lastFacing = side;
					Car.resetState();
					resetState();
					// Teams are not reset here when heading to state 16 or 4; the leave hook of
					// state 4 resets both teams itself.
					if (state != 16 && state != 4) {
						reorderUnits(0);
						reorderUnits(1);
					}
					syncStatus(false);
					// falls through
				case 16:
					delayTicks |= 8;
					break;
				case 4:
					lastFacing = side;
					// A player is sent off on 0x1000, or on 0x800 when card bit 8 is already set.
					// Otherwise bit 8 is set, so a second 0x800 booking means a sending-off.
					if ((inputFlags & 0x1000) != 0 || (inputFlags & 0x800) != 0 && (focusUnit.cardFlags & 8) != 0) {
						// sent off; a team left with too few players loses the match
						focusUnit.cardFlags |= 0x10;
						focusUnit.finished = true;
						int remaining = 11;
						int index = focusUnit.slot + 11;
						// This loop counts the team's sent-off players, including the one just
						// flagged. remaining drops once per such player, and the fifth one takes
						// it to 6, which awards the match 3-0 to the other team. The break leaves
						// only this loop, so the link release and substitution steps below still run.
						while (index-- > focusUnit.slot) {
							if (!allUnits[index].finished || --remaining >= 7) {
								continue;
							}
							scores[focusUnit.side] = 0;
							scores[1 - focusUnit.side] = 3;
							// Bits 0x3c of delayTicks are kept, and the low two bits take the
							// winning team's index.
							delayTicks = delayTicks & 0x3c | 1 - focusUnit.side;
							units[0] = null;
							if (GameCanvas.screenMode != 64) {
								state = 16;
							} else {
								GameCanvas.setNextState(70);
							}
							break;
						}
						// A sent-off player releases both ends of its pending substitution link.
						if (focusUnit.curSample == 2) {
							focusUnit.attacker.attacker = null;
							focusUnit.attacker.curSample = 0;
							focusUnit.attacker = null;
							focusUnit.curSample = 0;
							GameCanvas.releaseCount++;
						}
						if ((focusUnit.flags & 1) != 0) {
							int first;
							if (focusUnit.side == 0) {
								first = 0;
							} else {
								first = 16;
							}
							// The replacement is the first squad entry not sent off, starting at
							// row 0 for team 0 and row 16 for team 1.
							for (int i = 0; i < 11; i++) {
								Car benchPlayer;
								if (!(benchPlayer = GameCanvas.cells[i + first]).finished) {
									GameCanvas.swapCells(focusUnit.speed, benchPlayer.speed);
									break;
								}
							}
						}
					} else {
						focusUnit.cardFlags |= 8;
						if ((focusUnit.flags & 1) != 0) {
							focusUnit.setState(32, true);
						} else {
							focusUnit.setState(17, true);
						}
					}
					focusCar = null;
					reorderUnits(0);
					reorderUnits(1);
					cameraReset = true;
					break;
				case 5:
					lastFacing = side;
					break;
				case 6:
					activeOption = null;
					break;
				case 9:
					cameraLocked = false;
					break;
				case 10:
					if (GameCanvas.screenMode != 32) {
						activeOption = null;
					}
					anchorPos = null;
					focusOffsetY = 186;
					break;
				case 13:
					// A goal with setups remaining moves to the next setup with attempts back at
					// 1. The enter hook of state 11 reads SHOT_SETUPS[shotIndex] after this, so
					// this must run first.
					if (shotIndex < stageCount - 1 && (inputFlags & 0xc) != 0) {
						attempts = 1;
						shotIndex++;
					}
					activeOption.setPriority(0);
					break;
				case 14:
					activeOption = null;
					break;
				default:
					break;
			}
			lastAction = actionState;
			// enter the new state
			switch (actionState = state) {
				case 0:
					{
						GameCanvas.setMessageType(0, 3);
						byte option;
						// Bit 0 of the option picks the INTRO_WAYPOINTS row, and a clear bit 1
						// mirrors the pitch.
						currentLap = (option = KICKOFF_OPTIONS[GameCanvas.cursorState[14]]) & 1;
						applyMirror((option & 2) != 2);
						GameCanvas.openResource("/u");
						GameCanvas.closeResource();
						anchorX = INTRO_WAYPOINTS[currentLap][4];
						anchorY = INTRO_WAYPOINTS[currentLap][5];
						focusCar = null;
						(anchorPos = new int[2])[0] = INTRO_WAYPOINTS[currentLap][4];
						anchorPos[1] = INTRO_WAYPOINTS[currentLap][5];
						startSequence(false);
						cursorX = 0;
						RaceCourse.setPosition(0, 0, 36, true);
						Car.setCameraId(136);
						int length = allUnits.length;
						while (length-- > 0) {
							allUnits[length].setState(12, true);
						}
						delayTicks &= 3;
						MusicMidlet.playClip(9, true);
						attackMode = false;
						autoTarget = false;
						break;
					}
				case 1:
					{
						if (16 == GameCanvas.screenMode) {
							if (7 <= levelIndex) {
								GameCanvas.cursorState[20] = 3;
								side = GameCanvas.nextLevel;
								activeSlot = GameCanvas.nextLevel;
								otherSide = GameCanvas.playerIndex;
							} else {
								GameCanvas.cursorState[20] = 1;
								side = GameCanvas.playerIndex;
								activeSlot = GameCanvas.playerIndex;
								otherSide = GameCanvas.nextLevel;
							}
							restoreUnits(false, true);
							allUnits[11 * GameCanvas.nextLevel].statusBytes[5] = 0;
						}
						RaceCourse.setPosition(0, 0, 36, true);
						focusCar = null;
						anchorPos = null;
						anchorX = 0;
						anchorY = 0;
						// This is set only after a period ends. XOR with 3 clears that bit and
						// flips the team, so 2 becomes 1 and 3 becomes 0.
						if ((activeSlot & 2) != 0) {
							setActiveSide(activeSlot ^= 3, false);
							applyMirror(!mirrored);
						}
						Car.setSegment(0, -8704, 0, 8704, 0);
						Car.setSegment(0, 8704, 0, -8704, 1);
						Car.setLane(2342, 0);
						Car.setLane(2342, 1);
						Car.setInputState(80, 0);
						Car.setInputState(80, 1);
						Car.setCameraId(136);
						Car.placeOnPath(0, -6720, 0, Car.ammoTable[0][3] << 8, -Car.ammoTable[0][3] << 8);
						Car.placeOnPath(1, 0, 6720, Car.ammoTable[1][3] << 8, -Car.ammoTable[1][3] << 8);
						int length = allUnits.length;
						while (length-- > 0) {
							allUnits[length].setState(24, true);
							allUnits[length].enabled = true;
						}
						Car[] kickers;
						// Of the two kickers, the one with the smaller targetY2 takes the kickoff,
						// and the other gets action 23.
						if ((kickers = findNearestUnits(side, 2, 63, false, true))[0].targetY2 > kickers[1].targetY2) {
							Car swap = kickers[0];
							kickers[0] = kickers[1];
							kickers[1] = swap;
						}
						if (GameCanvas.playerIndex == side) {
							kickers[0].setState(4, true);
						} else {
							kickers[0].setState(22, true);
						}
						kickers[1].setState(23, true);
						setFocusUnit(kickers[0]);
						setFocusUnit(findNearestUnit(otherSide, 1, false, true));
						Car[] defenders;
						if ((defenders = findNearestUnits(otherSide, 2, 63, false, true))[0] != null && defenders[1] != null
								&& ((defenders[0].flags | defenders[1].flags) & 1) == 0) {
							// The two outfield defenders are spread to y = ±2854, the one with the
							// smaller targetY2 going to the negative side.
							if (defenders[0].targetY2 > defenders[1].targetY2) {
								Car swap = defenders[0];
								defenders[0] = defenders[1];
								defenders[1] = swap;
							}
							if (otherSide == 0) {
								defenders[0].targetX2 = -768;
								defenders[1].targetX2 = -512;
							} else {
								defenders[0].targetX2 = 768;
								defenders[1].targetX2 = 512;
							}
							defenders[0].targetY2 = -2854;
							defenders[1].targetY2 = 2854;
						}
						Car centre;
						if (GameCanvas.playerIndex == side && (centre = findNearestUnit(otherSide, 193, false, false)) != null) {
							centre.targetY2 = 0;
						}
						if (GameCanvas.screenMode != 16) {
							if (mode == 2 && elapsed == 0) {
								GameCanvas.setMessageType(126, 0);
							} else {
								GameCanvas.setMessageType(242, 0);
							}
							MusicMidlet.playClip(3, false);
							cameraReset = true;
						}
						attackMode = true;
						autoTarget = true;
						break;
					}
				case 2:
					inputFlags = 0;
					focusUnit = null;
					Car.setInputState(66, 0);
					Car.setInputState(66, 1);
					Car.setCameraId(activeRow[0]);
					if ((GameCanvas.screenMode & 0x14) != 0) {
						resetState();
					} else {
						menuOpen = true;
					}
					attackMode = true;
					autoTarget = true;
					break;
				case 3:
					menuOpen = false;
					if (0 != (inputFlags & 0xc)) {
						// goal
						if ((GameCanvas.screenMode & 0x14) != 0) {
							cooldown2 = 44;
							setActiveSide(GameCanvas.playerIndex, false);
							break;
						}
						recordingDelay = 11;
						// The clock is capped at countLimit, so a goal in added time keeps the
						// period's last minute and gets 0x80 instead of the +1. For example,
						// elapsed * cellSize = 6600 in normal time records minute 11. Above mode
						// 1, 90 is added first.
						int lower;
						if (elapsed < countLimit) {
							lower = elapsed;
						} else {
							lower = countLimit;
						}
						int goalMinute = lower * cellSize / 660;
						if (mode > 1) {
							goalMinute += 90;
						}
						if (elapsed < countLimit) {
							goalMinute++;
						} else {
							goalMinute |= 0x80;
						}
						Car scorer;
						if (backupUnit != null) {
							scorer = backupUnit;
						} else {
							scorer = excludedUnit;
						}
						if ((inputFlags & 4) != 0) {
							addEntry(1, scorer, goalMinute);
						} else {
							addEntry(0, scorer, goalMinute);
						}
						cooldown2 = 99;
						MusicMidlet.stopPlayback();
						MusicMidlet.playClip(9, false);
						centerView();
						break;
					}
					if (0 != (inputFlags & 0x600)) {
						MusicMidlet.playClip(4, false);
						GameCanvas.setMessageType(138, 0);
						cooldown2 = 44;
						// This counter is the laneStats group at entry 12, one entry per team.
						laneStats[12 + focusUnit.side]++;
					} else if (GameCanvas.screenMode != 64 && elapsed >= countLimit) {
						if (mode != 3 && mode != 1) {
							MusicMidlet.playClip(5, false);
							GameCanvas.setMessageType(170, 0);
						} else {
							MusicMidlet.playClip(6, false);
							GameCanvas.setMessageType(122, 0);
						}
						cooldown2 = 49;
					} else if (GameCanvas.screenMode == 64 && elapsedTicks > 3300) {
						GameCanvas.setMessageType(13, 0);
						cooldown2 = 49;
					} else if (0 != (inputFlags & 0x100)) {
						MusicMidlet.playClip(4, false);
						GameCanvas.setMessageType(307, 0);
						cooldown2 = 44;
						laneStats[15 + currentMenu.side]++;
					} else if (0 != (inputFlags & 3)) {
						if ((GameCanvas.screenMode & 0x14) != 0) {
							focusUnit = allUnits[GameCanvas.nextLevel * 11];
							cooldown2 = 44;
						} else {
							focusUnit = excludedUnit;
							cooldown2 = 44;
						}
						MusicMidlet.playClip(4, false);
						GameCanvas.setMessageType(371, 0);
					} else if (0 != (inputFlags & 0x30)) {
						if ((GameCanvas.screenMode & 0x14) != 0) {
							focusUnit = allUnits[GameCanvas.nextLevel * 11];
							cooldown2 = 44;
						} else {
							focusUnit = excludedUnit;
							cooldown2 = 44;
						}
						MusicMidlet.playClip(4, false);
						if (((0 != (inputFlags & 0x10) ? 1 : 0) ^ (0 != focusUnit.side ? 1 : 0)) != 0) {
							GameCanvas.setMessageType(86, 0);
						} else {
							GameCanvas.setMessageType(166, 0);
						}
					}
					Car.setCameraId(54);
					break;
				case 4:
					cameraReset = false;
					focusCar = focusUnit;
					focusUnit.setPriority(-1);
					focusUnit.velX = 0;
					focusUnit.velY = 0;
					// The unit is placed 256 farther from x = 0 than the stoppage point, on the
					// same side.
					if (cameraX > 0) {
						focusUnit.posX = cameraX + 256;
					} else {
						focusUnit.posX = cameraX - 256;
					}
					focusUnit.posY = cameraY;
					focusUnit.setState(29, true);
					Car.setLane(1280, 0);
					Car.setLane(1280, 1);
					Car.setInputState(98, 0);
					Car.setInputState(98, 1);
					Car.setCameraId(54);
					setFocusUnit(focusUnit);
					// Since state 4 is entered only with 0x1800 set, the 0xFF0000 branch matches
					// exactly the leave hook's sending-off test; a plain booking shows 0xFFFF00.
					if ((inputFlags & 0x1000) == 0 && (focusUnit.cardFlags & 8) == 0) {
						highlightColor = 16776960;
					} else {
						highlightColor = 16711680;
					}
					GameCanvas.setMessageType(0, 6);
					cooldown2 = 44;
					break;
				case 5:
					cooldown2 = 33;
					if (mode == 4) {
						scores[4 + side]--;
						// In mode 4, scores[4 + side] counts down the kicks left and the low byte
						// of scores[2 + side] counts goals. Each kick also writes 1 (scored) or 2
						// (missed) into a two-bit slot at bit 8 + 2 * cursor; for example, a miss
						// with cursor 2 adds 2 << 12.
						if ((inputFlags & 0xc) != 0) {
							scores[2 + side]++;
							scores[2 + side] += 1 << 8 + (cursor << 1);
						} else {
							scores[2 + side] += 2 << 8 + (cursor << 1);
						}
						// The shootout is decided early once one side's goals exceed the other's
						// goals plus the other's remaining kicks. delayTicks then keeps only bit
						// 8, gains 0x10 and takes the winner's index in its low bits, which also
						// clears value 2.
						if ((scores[2] & 0xff) > (scores[3] & 0xff) + scores[5]) {
							delayTicks = delayTicks & 8 | 0x10;
						} else if ((scores[2] & 0xff) + scores[4] < (scores[3] & 0xff)) {
							delayTicks = delayTicks & 8 | 1 | 0x10;
						}
					} else {
						// In mode 5 (sudden death), scores[4 + side] counts goals, and 0x40000 or
						// 0x80000 marks this round's kick. The round is judged only after side 1
						// has kicked.
						if ((inputFlags & 0xc) != 0) {
							scores[4 + side]++;
							scores[2 + side] |= 0x40000;
						} else {
							scores[2 + side] |= 0x80000;
						}
						if (side == 1 && scores[4] != scores[5]) {
							if (scores[4] > scores[5]) {
								delayTicks = delayTicks & 8 | 0x10;
							} else {
								delayTicks = delayTicks & 8 | 1 | 0x10;
							}
						}
					}
					// Outside screenMode 128, a clear value 2 in delayTicks means no further kick is
					// taken and the flow moves to state 16.
					if (GameCanvas.screenMode != 128 && (delayTicks & 2) == 0) {
						state = 16;
						break;
					}
					nextIdleUnit().setState(37, true);
					attackMode = true;
					autoTarget = false;
					break;
				case 6:
					{
						anchorPos = new int[2];
						int cornerX;
						if ((inputFlags & 0x10) != 0) {
							cornerX = -13259;
						} else {
							cornerX = 13259;
						}
						int cornerY;
						if ((inputFlags & 0x40) != 0) {
							cornerY = 8523;
						} else {
							cornerY = -8523;
						}
						RaceCourse.setPosition(cornerX, cornerY, 36, true);
						laneStats[9 + side]++;
						setupLine(null);
						MusicMidlet.playClip(4, false);
						attackMode = true;
						autoTarget = true;
						break;
					}
				case 7:
					{
						int kickX;
						if ((inputFlags & 0x10) != 0) {
							kickX = -12032;
						} else {
							kickX = 12032;
						}
						int kickY;
						if ((inputFlags & 0x40) != 0) {
							kickY = 2345;
						} else {
							kickY = -2345;
						}
						RaceCourse.setPosition(kickX, kickY, 36, true);
						Car.setCameraId(181);
						Car keeper = findNearestUnit(side, 254, false, true);
						int length = allUnits.length;
						while (length-- > 0) {
							if (allUnits[length] != keeper) {
								allUnits[length].setState(21, true);
								continue;
							}
							if (side == GameCanvas.playerIndex) {
								allUnits[length].setState(9, true);
								setFocusUnit(allUnits[length]);
								continue;
							}
							allUnits[length].setState(34, true);
						}
						Car.placeOnPath(0, -4480, 2240, Car.ammoTable[0][3] << 8, -Car.ammoTable[0][3] << 8);
						Car.placeOnPath(1, -2240, 4480, Car.ammoTable[1][3] << 8, -Car.ammoTable[1][3] << 8);
						Car.resetPositions();
						Car defender;
						if ((defender = findNearestUnit(side, 251, false, true)) != keeper) {
							if (side == 0) {
								defender.posX = -8064;
							} else {
								defender.posX = 8064;
							}
							if (defender.posY > 0) {
								defender.posY = 4352;
							} else {
								defender.posY = -4352;
							}
						}
						MusicMidlet.playClip(4, false);
						attackMode = true;
						autoTarget = true;
						break;
					}
				case 8:
					{
						lastFacing = side;
						int lineX = cooldowns[side][0];
						if (side == 0) {
							Car.setSegment(lineX, 8704, lineX, -8704, 0);
							Car.setSegment(lineX, 8704, lineX, -8704, 1);
						} else {
							Car.setSegment(lineX, -8704, lineX, 8704, 0);
							Car.setSegment(lineX, -8704, lineX, 8704, 1);
						}
						Car.setInputState(82, 0);
						Car.setInputState(82, 1);
						attackMode = true;
						autoTarget = true;
						break;
					}
				case 9:
					if ((inputFlags & 2) != 0) {
						RaceCourse.setPosition(cameraX, -8864, 512, true);
						Car.setSegment(-13440, -8448, 13440, -8448, side);
						setCameraBoundsFixed(cameraX - 3360, -4352);
					} else {
						RaceCourse.setPosition(cameraX, 9120, 512, true);
						Car.setSegment(13440, 8192, -13440, 8192, side);
						setCameraBoundsFixed(cameraX - 3360, 8704);
					}
					Car.setLane(2432, otherSide);
					Car.setInputState(98, otherSide);
					Car.setLane(1792, side);
					Car.setInputState(114, side);
					Car.setCameraId(95);
					if (side == GameCanvas.playerIndex) {
						Car[] throwers;
						(throwers = findNearestUnits(side, 3, 193, false, true))[0].setState(5, true);
						setFocusUnit(throwers[1]);
						activeUnit.offsetPosition(768, 1280);
						activeUnit.setState(6, true);
						throwers[2].offsetPosition(-768, 3840);
						throwers[2].setState(26, true);
						Car[] markers;
						if ((markers = findNearestUnits(otherSide, 2, 193, false, false))[0] != null) {
							markers[0].offsetPosition(768, 1281);
						}
						if (markers[1] != null) {
							markers[1].offsetPosition(-768, 3841);
						}
					} else {
						Car[] throwers;
						(throwers = findNearestUnits(side, 3, 193, false, true))[0].setState(25, true);
						throwers[1].offsetPosition(768, 1280);
						throwers[1].setState(27, true);
						throwers[2].offsetPosition(-768, 3840);
						throwers[2].setState(26, true);
						setFocusUnit(findNearestUnit(otherSide, 193, false, true));
						activeUnit.offsetPosition(0, 2432);
						activeUnit.setState(6, true);
					}
					MusicMidlet.playClip(4, false);
					attackMode = true;
					autoTarget = false;
					break;
				case 10:
					setupFormation(activeOption);
					GameCanvas.setMessageType(152, 0);
					MusicMidlet.playClip(4, false);
					attackMode = true;
					autoTarget = true;
					break;
				case 11:
					{
						cameraReset = false;
						excludedUnit = null;
						backupUnit = null;
						Car.setSegment(0, -8704, 0, 8704, 0);
						Car.setSegment(0, 8704, 0, -8704, 1);
						applyMirror(false);
						anchorX = SHOT_SETUPS[shotIndex][0];
						anchorY = SHOT_SETUPS[shotIndex][1];
						cameraX = anchorX;
						cameraY = anchorY;
						Car.resetState();
						setActiveSide(0, false);
						resetState();
						syncStatus(false);
						int length = allUnits.length;
						while (length-- > 0) {
							Car player;
							if (((player = allUnits[length]).flags & 1) != 0) {
								player.setState(32, true);
								continue;
							}
							player.setState(17, true);
						}
						baseTick = 0;
						elapsedTicks = 0;
						menuOpen = true;
						break;
					}
				case 12:
					inputFlags = 0;
					focusUnit = null;
					Car.setInputState(66, 0);
					Car.setInputState(66, 1);
					Car.setCameraId(activeRow[0]);
					resetState();
					attackMode = true;
					autoTarget = true;
					activeOption.setPriority(-1);
					break;
				case 13:
					cooldown2 = 44;
					break;
				case 14:
					lastFacing = side;
					clampLanes(null);
					GameCanvas.setMessageType(153, 0);
					MusicMidlet.playClip(4, false);
					attackMode = true;
					autoTarget = false;
					break;
				case 15:
					{
						lastFacing = side;
						inputFlags = 0;
						focusUnit = null;
						applyMirror(side == 1);
						int length = allUnits.length;
						while (length-- > 0) {
							Car player = allUnits[length];
							player.posX = (player.armor << 8) - 1536 + FixedMath.random(256);
							if (player.side == 0) {
								player.posY = 256 + FixedMath.random(1024);
							} else {
								player.posY = -256 - FixedMath.random(1024);
							}
							player.setState(29, true);
						}
						Car taker;
						placeLeaders(taker = nextIdleUnit());
						if (GameCanvas.screenMode != 128 && mode == 4 && side == 0 && cursor == 0) {
							GameCanvas.setMessageType(312, 0);
						}
						MusicMidlet.playClip(4, false);
						statusText = taker.label;
						startSequence(true);
						attackMode = true;
						autoTarget = false;
						break;
					}
				case 16:
					if (GameCanvas.screenMode == 128) {
						fadeTimer2 = 44;
						cooldown2 = 44;
						cursorX = 7;
						delayTicks |= 2;
						break;
					}
					if ((delayTicks & 2) != 0) {
						MusicMidlet.playClip(9, true);
						cooldown2 = 11;
						cursorX = 7;
						break;
					}
					MusicMidlet.playClip(9, true);
					centerView();
					focusCar = Car.activeUnit;
					focusOffsetX = 116;
					if ((delayTicks & 3) == GameCanvas.playerIndex) {
						cursorX = 0;
						GameCanvas.openResource("/u");
						GameCanvas.closeResource();
					} else if (mode != 4 && mode != 5) {
						cursorX = 2;
					} else {
						cursorX = 1;
					}
					delayTicks &= 0x33;
					attackMode = false;
					autoTarget = false;
					break;
				default:
					break;
			}
		}
		// per-frame logic; leaving this switch by break advances the sub-step
		update: switch (actionState) {
			case 0:
				// The skip key jumps to the closing step 9 with 3 ticks left, unless that step is
				// already reached with 3 or fewer.
				if ((cursorX < 9 || cooldown2 > 3) && (GameCanvas.keyState[4] & 0x20) != 0) {
					cooldown2 = 3;
					cursorX = 9;
				}
				switch (cursorX) {
					case 0:
					case 1:
					case 5:
					case 8:
						// Steps 0, 1, 5 and 8 wait until the camera is within 186 of its target;
						// cursorX is incremented only then.
						if (FixedMath.distance(anchorPos[0] - anchorX, anchorPos[1] - anchorY) < 186 && ++cursorX == 1) {
							anchorPos[0] = INTRO_WAYPOINTS[currentLap][4];
							anchorPos[1] = INTRO_WAYPOINTS[currentLap][5];
							return;
						}
						break;
					case 2:
						{
							int i = 0;
							// Only the first unit in laneOrder not sent off is checked, and
							// the step waits until it has taken more than one step.
							while (i < Car.laneOrder.length) {
								Car player;
								if ((player = allUnits[11 + Car.laneOrder[i]]).finished) {
									i++;
									continue;
								}
								if (player.circleStep > 1) {
									anchorPos[0] = INTRO_WAYPOINTS[currentLap][6];
									anchorPos[1] = INTRO_WAYPOINTS[currentLap][7];
									focusOffsetY = 139;
									cursorX++;
									return;
								}
								break;
							}
							return;
						}
					case 3:
					case 6:
						{
							int offset;
							// Step 3 watches the team starting at index 11, and step 6 the team
							// starting at index 0.
							if (cursorX == 3) {
								offset = 11;
							} else {
								offset = 0;
							}
							int i = 0;
							while (i < Car.laneOrder.length) {
								Car player;
								if ((player = allUnits[offset + Car.laneOrder[i]]).finished) {
									i++;
									continue;
								}
								if (player.pathLength == 0) {
									cooldown2 = 22;
									cursorX++;
									return;
								}
								break;
							}
							return;
						}
					case 4:
						if (cooldown2 != 0) {
							cooldown2--;
							return;
						}
						anchorPos[0] = INTRO_WAYPOINTS[currentLap][8];
						anchorPos[1] = INTRO_WAYPOINTS[currentLap][9];
						break update;
					case 7:
						if (cooldown2 != 0) {
							cooldown2--;
							return;
						}
						anchorPos[0] = INTRO_WAYPOINTS[currentLap][10];
						anchorPos[1] = INTRO_WAYPOINTS[currentLap][11];
						cooldown2 = 22;
						break update;
					default:
						{
							// In the closing step, the fade starts when the countdown reaches 2,
							// and at 0 the music stops and the kickoff state begins.
							if (cooldown2 != 0) {
								if (--cooldown2 == 2) {
									fadeTimer = 8;
									return;
								}
								break;
							}
							MusicMidlet.stopPlayback();
							state = 1;
							break;
						}
				}
				return;
			case 1:
				return;
			case 2:
				chooseFocus();
				return;
			case 3:
				if (cooldown2 != 0) {
					cooldown2--;
					// On the 99-tick goal countdown, focus moves to Car.activeUnit at 83, the
					// text and delayTicks bit 4 are set at 66, and fadeTimer2 starts at 55. The
					// skip key jumps straight to 2.
					if ((inputFlags & 0xc) != 0 && (GameCanvas.screenMode & 0x14) == 0) {
						if (cooldown2 == 83) {
							focusCar = Car.activeUnit;
						} else if (cooldown2 == 66) {
							GameCanvas.setMessageType(0, 1);
							delayTicks = delayTicks & 3 | 4;
							attackMode = false;
							autoTarget = false;
						} else if (cooldown2 == 55) {
							fadeTimer2 = 44;
						}
						if (cooldown2 > 2 && (GameCanvas.keyState[4] & 0x20) != 0) {
							cooldown2 = 2;
							fadeTimer2 = 0;
						}
					} else if ((inputFlags & 0x600) == 0 && (mode == 1 || mode == 3) && elapsed >= countLimit && cooldown2 == 27) {
						int winner = -1;
						if (GameCanvas.bracket_link()) {
							winner = GameCanvas.game_end(GameCanvas.fixtures[GameCanvas.playerMatchIndex << 1] * 3, GameCanvas.fixtures[(GameCanvas.playerMatchIndex << 1) + 1] * 3, scores);
						} else if (scores[0] > scores[1]) {
							winner = 0;
						} else if (scores[0] < scores[1]) {
							winner = 1;
						} else if (GameCanvas.cursorState[12] == 0) {
							winner = 2;
						}
						if (winner != -1) {
							if (winner != 2) {
								delayTicks &= 0x3c;
							}
							delayTicks |= winner;
							state = 16;
							return;
						}
					}
					if (cooldown2 == 2) {
						fadeTimer = 8;
					}
					return;
				}
				// After the pause, stoppage reasons are tested in a fixed order: goal, card,
				// penalty, free kick, end of period, foul, then restarts. A goal on the final
				// whistle is therefore handled before the period ends.
				if (GameCanvas.screenMode == 64 && elapsedTicks > 3300) {
					GameCanvas.setNextState(70);
					return;
				}
				if ((inputFlags & 0xc) != 0) {
					MusicMidlet.stopPlayback();
					if (GameCanvas.screenMode == 64 && (inputFlags & 8) != 0) {
						GameCanvas.setNextState(70);
						return;
					}
					if ((GameCanvas.screenMode & 0x14) == 0) {
						beginPlayback(true);
					}
					state = 1;
					return;
				}
				if ((inputFlags & 0x1800) != 0) {
					state = 4;
					return;
				}
				if ((inputFlags & 0x200) != 0) {
					setActiveSide(focusUnit.side, true);
					state = 14;
					return;
				}
				if ((inputFlags & 0x400) != 0) {
					setActiveSide(focusUnit.side, true);
					state = 10;
					return;
				}
				if (GameCanvas.screenMode != 64 && elapsed >= countLimit) {
					// end of a period
					startSequence(false);
					switch (mode) {
						case 0:
							setMode(1);
							Car.updateThrottles(15);
							GameCanvas.resultTitle = 170;
							GameCanvas.resultText = 360;
							break;
						case 1:
							setMode(2);
							Car.updateThrottles(1);
							GameCanvas.resultTitle = 275;
							GameCanvas.resultText = 358;
							break;
						case 2:
							setMode(3);
							GameCanvas.resultTitle = 170;
							GameCanvas.resultText = 360;
							break;
						case 3:
							{
								// After extra time the match moves to a shootout (mode 4, state
								// 15) instead of another kickoff.
								setMode(4);
								setActiveSide(0, false);
								state = 15;
								if (!GameCanvas.processInput(false)) {
									GameCanvas.resultTitle = 275;
									GameCanvas.resultText = 359;
									GameCanvas.setNextState(48);
								}
								return;
							}
						default:
							setMode(mode + 1);
							break;
					}
					if (GameCanvas.processInput(false)) {
						state = 17;
						return;
					}
					// This asks the next state 1 to give the kickoff to the other team and switch
					// ends.
					activeSlot |= 2;
					state = 1;
					GameCanvas.setNextState(48);
					return;
				}
				if ((inputFlags & 0x100) != 0) {
					setActiveSide(currentMenu.side, true);
					state = 10;
					currentMenu.foulState = 0;
					currentMenu = null;
					return;
				}
				if ((inputFlags & 3) != 0) {
					setActiveSide(focusUnit.side, true);
					state = 9;
					return;
				}
				if ((inputFlags & 0x10) != 0) {
					if (focusUnit.side != 0) {
						setActiveSide(0, false);
						state = 7;
						return;
					}
					setActiveSide(1, false);
					state = 6;
					return;
				}
				if ((inputFlags & 0x20) != 0) {
					if (focusUnit.side == 0) {
						setActiveSide(1, false);
						state = 7;
						return;
					}
					setActiveSide(0, false);
					state = 6;
					return;
				}
				if ((inputFlags & 0x11) == 0) {
					state = 2;
				}
				return;
			case 4:
				// The ball is held at the stoppage point while the card is shown.
				RaceCourse.setPosition(cameraX, cameraY, 36, true);
				if (cooldown2 == 0) {
					setActiveSide(focusUnit.side, true);
					if ((inputFlags & 0x200) != 0) {
						state = 14;
						return;
					}
					if ((inputFlags & 0x400) != 0) {
						state = 10;
						return;
					}
					state = 2;
					return;
				}
				if (--cooldown2 == 2) {
					fadeTimer = 8;
				}
				return;
			case 5:
				{
					if (cooldown2 != 0) {
						if (--cooldown2 == 2 && (delayTicks & 2) != 0) {
							fadeTimer = 8;
						}
						return;
					}
					if ((delayTicks & 2) == 0) {
						nextIdleUnit().setState(29, true);
						state = 16;
						return;
					}
					// cursor counts rounds and advances only while side is 0. The fifth round
					// switches to mode 5, where each new round clears both sides' round marks.
					setActiveSide(side, true);
					if (side == 0) {
						cursor++;
						if (mode == 5) {
							scores[2] &= ~0xc0000;
							scores[3] &= ~0xc0000;
						} else if (cursor == 5) {
							setMode(5);
						}
					}
					state = 15;
					return;
				}
			case 6:
				switch (cursorX) {
					case 0:
						if (cooldown2 != 0) {
							cooldown2--;
							if ((GameCanvas.screenMode & 0x14) == 0 && cooldown2 == 5) {
								MusicMidlet.playClip(9, false);
								return;
							}
							break;
						}
						// For the human side, the stored target is swapped in and shown for 27
						// ticks before the camera returns. Other sides skip straight to step 3.
						if (side == GameCanvas.playerIndex) {
							int swapX = savedTarget[0];
							savedTarget[0] = anchorPos[0];
							anchorPos[0] = swapX;
							int swapY = savedTarget[1];
							savedTarget[1] = anchorPos[1];
							anchorPos[1] = swapY;
							focusOffsetY = 349;
							cooldown2 = 27;
							break update;
						}
						cursorX = 3;
						return;
					case 1:
						// Any key other than 0x40 cuts the preview short. The countdown runs only
						// while the camera is within 186 on both axes.
						if (cooldown2 != 0 && (GameCanvas.keyState[4] & ~0x40) == 0) {
							if (FixedMath.abs(anchorPos[0] - anchorX) < 186 && FixedMath.abs(anchorPos[1] - anchorY) < 186) {
								cooldown2--;
								return;
							}
							break;
						}
						anchorPos[0] = savedTarget[0];
						anchorPos[1] = savedTarget[1];
						break update;
					case 2:
						if (FixedMath.abs(anchorPos[0] - anchorX) < 186 && FixedMath.abs(anchorPos[1] - anchorY) < 186) {
							break update;
						}
						break;
					case 3:
						if (backupUnit != null) {
							anchorPos = null;
							focusOffsetY = 186;
							Car.setInputState(66, 0);
							Car.setInputState(66, 1);
							inputFlags = 0;
							focusUnit = null;
							if ((GameCanvas.screenMode & 0x14) == 0) {
								menuOpen = true;
							}
							cursorX++;
							return;
						}
						break;
					default:
						chooseFocus();
						// Play resumes once the ball is inside |x| < 10624, or on the positive
						// half for side 1 or the negative half for side 0.
						if (RaceCourse.posX < 10624 && RaceCourse.posX > -10624 || RaceCourse.posX > 0 && side == 1 || RaceCourse.posX < 0 && side == 0) {
							state = 2;
						}
						break;
				}
				return;
			case 7:
				if (RaceCourse.velX != 0) {
					state = 2;
				}
				return;
			case 8:
				updateSetPlay();
				return;
			case 9:
				// The throw-in ends once the ball is inside the lines at ±8704 or has come down to
				// height 36.
				if (RaceCourse.posY < 8704 && RaceCourse.posY > -8704 || RaceCourse.posZ <= 36) {
					state = 2;
				}
				return;
			case 10:
				switch (cursorX) {
					case 0:
						if (cooldown2 != 0) {
							cooldown2--;
							if ((GameCanvas.screenMode & 0x34) == 0 && cooldown2 == 5) {
								MusicMidlet.playClip(9, false);
								return;
							}
							break;
						}
						if (side == GameCanvas.playerIndex) {
							int swapX = savedTarget[0];
							savedTarget[0] = anchorPos[0];
							anchorPos[0] = swapX;
							int swapY = savedTarget[1];
							savedTarget[1] = anchorPos[1];
							anchorPos[1] = swapY;
							focusOffsetY = 349;
							cooldown2 = 27;
							break update;
						}
						cursorX = 3;
						return;
					case 1:
						if (cooldown2 != 0 && (GameCanvas.keyState[4] & ~0x40) == 0) {
							if (FixedMath.abs(anchorPos[0] - anchorX) < 186 && FixedMath.abs(anchorPos[1] - anchorY) < 186) {
								cooldown2--;
								return;
							}
							break;
						}
						anchorPos[0] = savedTarget[0];
						anchorPos[1] = savedTarget[1];
						break update;
					case 2:
						if (FixedMath.abs(anchorPos[0] - anchorX) < 186 && FixedMath.abs(anchorPos[1] - anchorY) < 186 && GameCanvas.countdown == 0) {
							if (GameCanvas.screenMode == 32) {
								baseTick = elapsed;
							}
							cursorX++;
							return;
						}
						break;
					default:
						if (GameCanvas.screenMode == 32) {
							elapsedTicks = elapsed - baseTick;
						}
						if (backupUnit != null) {
							if (GameCanvas.screenMode == 32) {
								state = 12;
								return;
							}
							state = 2;
							return;
						}
						computeLaneLimit(0);
						computeLaneLimit(1);
						updateLaneFlags(0);
						updateLaneFlags(1);
						break;
				}
				return;
			case 11:
				state = 10;
				return;
			case 12:
				// In screenMode 32, baseTick is taken when the camera settles in state 10, so
				// elapsedTicks counts from that moment.
				elapsedTicks = elapsed - baseTick;
				if ((RaceCourse.contactState & 0xc) != 0) {
					inputFlags |= RaceCourse.contactState;
					state = 13;
					return;
				}
				// An attempt ends when the ball stops, raises any event, or is touched by a unit
				// other than the shooter (allUnits[11] is excepted for excludedUnit). 0x4000 marks
				// such an ending.
				if (RaceCourse.velX == 0 && RaceCourse.velY == 0 && RaceCourse.velZ == 0 || RaceCourse.contactState != 0 || backupUnit != null && backupUnit != activeOption
						|| excludedUnit != null && excludedUnit != activeOption && excludedUnit != allUnits[11]) {
					inputFlags |= RaceCourse.contactState | 0x4000;
					state = 13;
				}
				return;
			case 13:
				cooldown2--;
				if ((inputFlags & 0xc) == 0 && cooldown2 == 2) {
					fadeTimer = 8;
				}
				// A scored shot leaves for screen 69. A miss counts one more attempt and restarts
				// the same setup through state 11.
				if (cooldown2 <= 0) {
					if ((inputFlags & 0xc) != 0) {
						GameCanvas.setNextState(69);
					} else {
						attempts++;
					}
					state = 11;
				}
				return;
			case 14:
				if (RaceCourse.velX != 0) {
					anchorPos = null;
					state = 2;
					return;
				}
				computeLaneLimit(0);
				computeLaneLimit(1);
				updateLaneFlags(0);
				updateLaneFlags(1);
				return;
			case 15:
				if (RaceCourse.velX != 0) {
					// Once the kick is struck, the camera turns to the goal at x = ±12416.
					anchorPos[1] = 0;
					if (side == 0) {
						anchorPos[0] = 12416;
					} else {
						anchorPos[0] = -12416;
					}
				}
				// The kick is over on any ball event, or once excludedUnit is set and the ball has
				// slowed below 46.
				if (RaceCourse.contactState != 0 || excludedUnit != null && FixedMath.distance(RaceCourse.velX, RaceCourse.velY) < 46) {
					inputFlags |= RaceCourse.contactState;
					state = 5;
				}
				return;
			case 16:
				// The skip key jumps to step 7 with no wait left.
				if (cursorX <= 7 && (GameCanvas.keyState[4] & 0x20) != 0) {
					cooldown2 = 0;
					cursorX = 7;
				}
				switch (cursorX) {
					case 0:
						// Steps 0 and 1 jump straight to step 7. Steps 2, 4 and 6 advance by
						// break, and steps 3 and 5 pick the next unit to follow after their wait.
						if (FixedMath.distance(focusCar.posX - Car.cameraX, focusCar.posY - Car.cameraY) <= 768) {
							(anchorPos = new int[2])[0] = focusCar.posX;
							anchorPos[1] = focusCar.posY + 2810;
							focusCar = null;
							cooldown2 = 44;
							cursorX = 7;
							return;
						}
						return;
					case 1:
						if (FixedMath.distance(focusCar.posX - anchorX, focusCar.posY - anchorY) <= 768) {
							cooldown2 = 22;
							cursorX = 7;
							return;
						}
						return;
					case 2:
					case 4:
					case 6:
						if (FixedMath.distance(focusCar.posX - anchorX, focusCar.posY - anchorY) <= 768) {
							cooldown2 = 11;
							break;
						}
						return;
					case 3:
						if (cooldown2 != 0) {
							cooldown2--;
							return;
						}
						focusCar = findNearestUnit(GameCanvas.playerIndex, focusCar.flags, true, true);
						break;
					case 5:
						if (cooldown2 != 0) {
							cooldown2--;
							return;
						}
						focusCar = findNearestUnit(GameCanvas.playerIndex, 254, true, true);
						break;
					case 7:
						if (cooldown2 != 0) {
							cooldown2--;
							return;
						}
						MusicMidlet.stopPlayback();
						if (GameCanvas.screenMode == 128) {
							GameCanvas.setNextState(52);
							break;
						}
						if (!GameCanvas.processInput(true)) {
							GameCanvas.setNextState(49);
						}
						break;
					default:
						return;
				}
				break;
			default:
				return;
		}
		cursorX++;
	}

	/** Sets the match period and its start and end on the clock. */
	private static void setMode(int newMode) {
		// The clock runs at 660 units of elapsed * cellSize per minute. The halves end at 29700
		// (45) and 59400 (90), and the extra-time halves at 9900 (15) and 19800 (30). cellSize
		// must not be 0. Modes 4 and 5 leave the clock untouched.
		mode = newMode;
		switch (newMode) {
			case 0:
				elapsed = 0;
				countLimit = 29700 / cellSize;
				return;
			case 1:
				elapsed = 29700 / cellSize;
				countLimit = 59400 / cellSize;
				return;
			case 2:
				elapsed = 0;
				countLimit = 9900 / cellSize;
				return;
			case 3:
				elapsed = 9900 / cellSize;
				countLimit = 19800 / cellSize;
				break;
			default:
				break;
		}
	}

	/** Scores a shot from distance, angle, time and attempts, and adds it to the total. */
	public static final void computeShotScore() {
		// Distance is measured from the shot spot to (13440, 0). The base score is 100 at exactly
		// 6400 and rises whether the shot is nearer or farther, faster when nearer. At 3840 it is
		// (2560 * 105 >> 8) + 100 = 1150; at 8960 it is (2560 * 60 >> 8) + 100 = 700.
		if ((goalDistance = FixedMath.distance(cameraX - 13440, cameraY)) > 6400) {
			baseScore = ((goalDistance - 6400) * 60 >> 8) + 100;
		} else {
			baseScore = ((6400 - goalDistance) * 105 >> 8) + 100;
		}
		totalBonus = baseScore;
		// Values above 128 fold to 256 minus the value, so mirrored angles score the same. The
		// bonus is 14 per unit plus 100, at most 128 * 14 + 100 = 1892.
		if ((angleOffset = FixedMath.atan2(13440 - cameraX, -cameraY)) > 128) {
			angleOffset = 256 - angleOffset;
		}
		angleBonus = angleOffset * 14 + 100;
		totalBonus += angleBonus;
		// Quicker shots earn more. At 0 ticks the bonus is (88 * 3490 >> 8) + 100 = 1299; at 88
		// ticks or later it is a flat 100.
		if (elapsedTicks >= 88) {
			timeBonus = 100;
		} else {
			timeBonus = ((88 - elapsedTicks) * 3490 >> 8) + 100;
		}
		// The sum is divided by attempts, so attempts must be at least 1. The leave hook of state
		// 13 sets it back to 1 when it moves to the next setup.
		averageScore = (totalBonus += timeBonus) / attempts;
		// Columns 2 and 3 of the setup scale the score. Both 1 keeps it. Only column 3 gives
		// 179/256 (about 70%). Only column 2 gives half. Neither gives 76/256 (about 30%).
		if (SHOT_SETUPS[shotIndex][3] == 1 && SHOT_SETUPS[shotIndex][2] == 1) {
			adjustedScore = averageScore;
		} else if (SHOT_SETUPS[shotIndex][3] == 1 && SHOT_SETUPS[shotIndex][2] == 0) {
			adjustedScore = averageScore * 179 >> 8;
		} else if (SHOT_SETUPS[shotIndex][3] == 0 && SHOT_SETUPS[shotIndex][2] == 1) {
			adjustedScore = averageScore << 7 >> 8;
		} else {
			adjustedScore = averageScore * 76 >> 8;
		}
		difficultyScore = adjustedScore;
		// Difficulty option 0 scales by 204/256 (about 0.8), option 2 by 307/256 and option 3 by
		// 358/256; any other value leaves the score as it is. For example, 1000 at option 3
		// becomes 1398.
		switch (GameCanvas.cursorState[2]) {
			case 0:
				difficultyScore = 204 * difficultyScore >> 8;
				break;
			case 2:
				difficultyScore = 307 * difficultyScore >> 8;
				break;
			case 3:
				difficultyScore = 358 * difficultyScore >> 8;
				break;
			default:
				break;
		}
		totalScore += difficultyScore;
	}
}
