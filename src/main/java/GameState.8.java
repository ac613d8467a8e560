import javax.microedition.lcdui.Image;

/**
 * Match flow: the state machine for kickoff, set pieces, goals, penalties
 * and shot practice, plus the shot scoring.
 */
public final class GameState {

	/**
	 * These are eight (dx, dy) pairs covering every cell around a centre, excluding the centre
	 * itself.
	 */
	private static final int[] NEIGHBOR_OFFSETS = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
	private static final int[] RIGHT_CELLS = {4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};
	private static final int[] LEFT_CELLS = {-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};
	public static final int[] FORWARD_STEPS = {2, 1, 0, 1, -2, 1};
	/** Per-team counters, in groups of three: team 0, team 1, text id. */
	public static final int[] matchStats = {0, 0, 4, 0, 0, 346, 0, 0, 347, 0, 0, 87, 0, 0, 139, 0, 0, 308};
	/**
	 * Entries 0 and 1 hold the match score, 2 and 3 each team's packed shootout record, and 4 and
	 * 5 the shootout counters.
	 */
	public static final int[] scores = new int[6];
	private static final int[][] ANGLE_RANGES = {{64, 96, 128}, {0, 32, 64}, {-32, 0, 32}, {-32, -16, 0}};
	private static int[] savedTarget = new int[2];
	private static short[] shortValues;
	private static final int[] WARM_COLORS = {10027008, 16729088, 16750848, 16777028};
	public static final int[] SOUND_SCORE_OFFSETS = {2245734, 22015, 0, 0};
	private static int[] thresholds = {3, 5, 10};
	public static final int[] tempPoint = new int[2];
	private static final byte[] KICKOFF_OPTIONS = {0, 2, 1, 2, 3, 0};
	/** Camera points of the intro sequence, one row per layout. */
	private static final int[][] INTRO_WAYPOINTS = {{6582, 15784, 10378, 15784, 15500, 8740, 2048, 8740, -2048, 8740, 0, 8740},
			{-6582, 15784, 6582, 15784, 0, 8740, -2048, 8740, 2048, 8740, 0, 8740}};
	public static final int[][] SHOT_SETUPS;
	public static boolean paused;
	public static boolean gameOver;
	private static boolean menuOpen;
	private static int elapsed;
	private static int countLimit;
	private static int cellSize;
	public static int cellScale;
	public static int mode;
	public static boolean mirrored;
	public static Car[] units;
	public static byte[] blockBytes;
	public static String statusText;
	public static int delayTicks;
	private static String labelText;
	private static int[] lastPos;
	private static int anchorX;
	private static int anchorY;
	private static Car focusCar;
	private static int[] anchorPos;
	private static int focusOffsetX;
	private static int focusOffsetY;
	private static int lastFacing;
	private static int activeSlot;
	public static int side;
	private static int otherSide;
	public static Car[] allUnits;
	public static String[] labels;
	public static Car backupUnit;
	public static Car excludedUnit;
	public static Car activeUnit;
	public static int focusTimer;
	public static boolean autoFocus;
	public static int cursorIndex;
	public static int[][] carIndexGroups = new int[2][];
	public static int[] activeRow;
	private static int cursor;
	public static int levelIndex;
	public static boolean attackMode;
	public static boolean autoTarget;
	public static Image[] numberImages;
	public static int highlightColor;
	private static AnimatedSprite animator;
	public static int currentLap;
	private static int fadeTimer;
	private static int fadeTimer2;
	private static boolean finished;
	private static boolean cameraReset;
	private static int recordingDelay;
	private static boolean cameraLocked;
	public static Car[] backupTargets;
	public static int[][] cooldowns;
	public static int lastAction = -1;
	public static int actionState = -1;
	public static int state = -1;
	private static int cooldown2;
	public static int cursorX;
	private static int cameraX;
	private static int cameraY;
	public static int inputFlags;
	private static Car currentMenu;
	private static Car focusUnit;
	public static Car activeOption;
	private static int baseTick;
	public static int elapsedTicks;
	public static int shotIndex;
	public static int baseScore;
	public static int goalDistance;
	public static int angleBonus;
	public static int angleOffset;
	public static int timeBonus;
	public static int attempts;
	public static int totalBonus;
	public static int averageScore;
	public static int adjustedScore;
	public static int difficultyScore;
	public static int totalScore;
	public static int extraScore;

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
					setMirrored(FixedMath.random(2) == 0);
					delayTicks |= 8;
					focusOffsetY = 186;
					setOverlay(false);
					break;
				case 1:
					focusTimer = 0;
					if (Game.gameMode == 64 && scores[Game.otherTeam] == 0) {
						baseTick = Game.tick;
					}
					break;
				case 2:
					if (16 == Game.gameMode && 0 == Game.messageTimer) {
						if (6 == levelIndex && (0 == Game.humanTeam && 0 != (inputFlags & 8) || 1 == Game.humanTeam && 0 != (inputFlags & 4))) {
							handleSpecialEvent();
							break;
						}
						if (8 != state) {
							fadeTimer = 8;
						}
					}
					break;
				case 3:
					lastFacing = side;
					Car.resetAll();
					resetPositions();
					// Teams are not reset here when heading to state 16 or 4; the leave hook of
					// state 4 resets both teams itself.
					if (state != 16 && state != 4) {
						resetTeam(0);
						resetTeam(1);
					}
					setOverlay(false);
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
						focusUnit.sentOff = true;
						int remaining = 11;
						int index = focusUnit.teamOffset + 11;
						// This loop counts the team's sent-off players, including the one just
						// flagged. remaining drops once per such player, and the fifth one takes
						// it to 6, which awards the match 3-0 to the other team. The break leaves
						// only this loop, so the marking and substitution steps below still run.
						while (index-- > focusUnit.teamOffset) {
							if (!allUnits[index].sentOff || --remaining >= 7) {
								continue;
							}
							scores[focusUnit.team] = 0;
							scores[1 - focusUnit.team] = 3;
							// Bits 0x3c of delayTicks are kept, and the low two bits take the
							// winning team's index.
							delayTicks = delayTicks & 0x3c | 1 - focusUnit.team;
							units[0] = null;
							if (Game.gameMode != 64) {
								state = 16;
							} else {
								Game.setScreen(70);
							}
							break;
						}
						// A sent-off player releases both ends of its marking pair.
						if (focusUnit.markState == 2) {
							focusUnit.markTarget.markTarget = null;
							focusUnit.markTarget.markState = 0;
							focusUnit.markTarget = null;
							focusUnit.markState = 0;
							Game.releaseCount++;
						}
						if ((focusUnit.role & 1) != 0) {
							int first;
							if (focusUnit.team == 0) {
								first = 0;
							} else {
								first = 16;
							}
							// The replacement is the first squad entry not sent off, starting at
							// row 0 for team 0 and row 16 for team 1.
							for (int i = 0; i < 11; i++) {
								Car benchPlayer;
								if (!(benchPlayer = Game.squad[i + first]).sentOff) {
									Game.substitute(focusUnit.index, benchPlayer.index);
									break;
								}
							}
						}
					} else {
						focusUnit.cardFlags |= 8;
						if ((focusUnit.role & 1) != 0) {
							focusUnit.setAction(32, true);
						} else {
							focusUnit.setAction(17, true);
						}
					}
					focusCar = null;
					resetTeam(0);
					resetTeam(1);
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
					if (Game.gameMode != 32) {
						activeOption = null;
					}
					anchorPos = null;
					focusOffsetY = 186;
					break;
				case 13:
					// A goal with setups remaining moves to the next setup with attempts back at
					// 1. The enter hook of state 11 reads SHOT_SETUPS[shotIndex] after this, so
					// this must run first.
					if (shotIndex < shotCount - 1 && (inputFlags & 0xc) != 0) {
						attempts = 1;
						shotIndex++;
					}
					activeOption.setControl(0);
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
						Game.showText(0, 3);
						byte option;
						// Bit 0 of the option picks the INTRO_WAYPOINTS row, and a clear bit 1
						// mirrors the pitch.
						currentLap = (option = KICKOFF_OPTIONS[Game.options[14]]) & 1;
						setMirrored((option & 2) != 2);
						Game.loadResource("/u");
						Game.finishLoading();
						anchorX = INTRO_WAYPOINTS[currentLap][4];
						anchorY = INTRO_WAYPOINTS[currentLap][5];
						focusCar = null;
						(anchorPos = new int[2])[0] = INTRO_WAYPOINTS[currentLap][4];
						anchorPos[1] = INTRO_WAYPOINTS[currentLap][5];
						setTimerActive(false);
						cursorX = 0;
						Ball.setPosition(0, 0, 36, true);
						Car.setBehavior(136);
						int length = allUnits.length;
						while (length-- > 0) {
							allUnits[length].setAction(12, true);
						}
						delayTicks &= 3;
						Sound.play(9, true);
						attackMode = false;
						autoTarget = false;
						break;
					}
				case 1:
					{
						if (16 == Game.gameMode) {
							if (7 <= levelIndex) {
								Game.options[20] = 3;
								side = Game.otherTeam;
								activeSlot = Game.otherTeam;
								otherSide = Game.humanTeam;
							} else {
								Game.options[20] = 1;
								side = Game.humanTeam;
								activeSlot = Game.humanTeam;
								otherSide = Game.otherTeam;
							}
							placeTeams(false, true);
							allUnits[11 * Game.otherTeam].stats[5] = 0;
						}
						Ball.setPosition(0, 0, 36, true);
						focusCar = null;
						anchorPos = null;
						anchorX = 0;
						anchorY = 0;
						// This is set only after a period ends. XOR with 3 clears that bit and
						// flips the team, so 2 becomes 1 and 3 becomes 0.
						if ((activeSlot & 2) != 0) {
							setPossession(activeSlot ^= 3, false);
							setMirrored(!mirrored);
						}
						Car.setAttackLine(0, -8704, 0, 8704, 0);
						Car.setAttackLine(0, 8704, 0, -8704, 1);
						Car.setSpacing(2342, 0);
						Car.setSpacing(2342, 1);
						Car.setTactic(80, 0);
						Car.setTactic(80, 1);
						Car.setBehavior(136);
						Car.setZone(0, -6720, 0, Car.zoneLimits[0][3] << 8, -Car.zoneLimits[0][3] << 8);
						Car.setZone(1, 0, 6720, Car.zoneLimits[1][3] << 8, -Car.zoneLimits[1][3] << 8);
						int length = allUnits.length;
						while (length-- > 0) {
							allUnits[length].setAction(24, true);
							allUnits[length].enabled = true;
						}
						Car[] kickers;
						// Of the two kickers, the one with the smaller baseY takes the kickoff,
						// and the other gets action 23.
						if ((kickers = findPlayers(side, 2, 63, false, true))[0].baseY > kickers[1].baseY) {
							Car swap = kickers[0];
							kickers[0] = kickers[1];
							kickers[1] = swap;
						}
						if (Game.humanTeam == side) {
							kickers[0].setAction(4, true);
						} else {
							kickers[0].setAction(22, true);
						}
						kickers[1].setAction(23, true);
						selectPlayer(kickers[0]);
						selectPlayer(findPlayer(otherSide, 1, false, true));
						Car[] defenders;
						if ((defenders = findPlayers(otherSide, 2, 63, false, true))[0] != null && defenders[1] != null
								&& ((defenders[0].role | defenders[1].role) & 1) == 0) {
							// The two outfield defenders are spread to y = ±2854, the one with the
							// smaller baseY going to the negative side.
							if (defenders[0].baseY > defenders[1].baseY) {
								Car swap = defenders[0];
								defenders[0] = defenders[1];
								defenders[1] = swap;
							}
							if (otherSide == 0) {
								defenders[0].baseX = -768;
								defenders[1].baseX = -512;
							} else {
								defenders[0].baseX = 768;
								defenders[1].baseX = 512;
							}
							defenders[0].baseY = -2854;
							defenders[1].baseY = 2854;
						}
						Car centre;
						if (Game.humanTeam == side && (centre = findPlayer(otherSide, 193, false, false)) != null) {
							centre.baseY = 0;
						}
						if (Game.gameMode != 16) {
							if (mode == 2 && elapsed == 0) {
								Game.showText(126, 0);
							} else {
								Game.showText(242, 0);
							}
							Sound.play(3, false);
							cameraReset = true;
						}
						attackMode = true;
						autoTarget = true;
						break;
					}
				case 2:
					inputFlags = 0;
					focusUnit = null;
					Car.setTactic(66, 0);
					Car.setTactic(66, 1);
					Car.setBehavior(activeRow[0]);
					if ((Game.gameMode & 0x14) != 0) {
						resetPositions();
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
						if ((Game.gameMode & 0x14) != 0) {
							cooldown2 = 44;
							setPossession(Game.humanTeam, false);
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
							recordGoal(1, scorer, goalMinute);
						} else {
							recordGoal(0, scorer, goalMinute);
						}
						cooldown2 = 99;
						Sound.stop();
						Sound.play(9, false);
						finishSequence();
						break;
					}
					if (0 != (inputFlags & 0x600)) {
						Sound.play(4, false);
						Game.showText(138, 0);
						cooldown2 = 44;
						// This counter is the matchStats group at entry 12, one entry per team.
						matchStats[12 + focusUnit.team]++;
					} else if (Game.gameMode != 64 && elapsed >= countLimit) {
						if (mode != 3 && mode != 1) {
							Sound.play(5, false);
							Game.showText(170, 0);
						} else {
							Sound.play(6, false);
							Game.showText(122, 0);
						}
						cooldown2 = 49;
					} else if (Game.gameMode == 64 && elapsedTicks > 3300) {
						Game.showText(13, 0);
						cooldown2 = 49;
					} else if (0 != (inputFlags & 0x100)) {
						Sound.play(4, false);
						Game.showText(307, 0);
						cooldown2 = 44;
						matchStats[15 + currentMenu.team]++;
					} else if (0 != (inputFlags & 3)) {
						if ((Game.gameMode & 0x14) != 0) {
							focusUnit = allUnits[Game.otherTeam * 11];
							cooldown2 = 44;
						} else {
							focusUnit = excludedUnit;
							cooldown2 = 44;
						}
						Sound.play(4, false);
						Game.showText(371, 0);
					} else if (0 != (inputFlags & 0x30)) {
						if ((Game.gameMode & 0x14) != 0) {
							focusUnit = allUnits[Game.otherTeam * 11];
							cooldown2 = 44;
						} else {
							focusUnit = excludedUnit;
							cooldown2 = 44;
						}
						Sound.play(4, false);
						if (((0 != (inputFlags & 0x10) ? 1 : 0) ^ (0 != focusUnit.team ? 1 : 0)) != 0) {
							Game.showText(86, 0);
						} else {
							Game.showText(166, 0);
						}
					}
					Car.setBehavior(54);
					break;
				case 4:
					cameraReset = false;
					focusCar = focusUnit;
					focusUnit.setControl(-1);
					focusUnit.velocityX = 0;
					focusUnit.velocityY = 0;
					// The unit is placed 256 farther from x = 0 than the stoppage point, on the
					// same side.
					if (cameraX > 0) {
						focusUnit.x = cameraX + 256;
					} else {
						focusUnit.x = cameraX - 256;
					}
					focusUnit.y = cameraY;
					focusUnit.setAction(29, true);
					Car.setSpacing(1280, 0);
					Car.setSpacing(1280, 1);
					Car.setTactic(98, 0);
					Car.setTactic(98, 1);
					Car.setBehavior(54);
					selectPlayer(focusUnit);
					// Since state 4 is entered only with 0x1800 set, the 0xFF0000 branch matches
					// exactly the leave hook's sending-off test; a plain booking shows 0xFFFF00.
					if ((inputFlags & 0x1000) == 0 && (focusUnit.cardFlags & 8) == 0) {
						highlightColor = 16776960;
					} else {
						highlightColor = 16711680;
					}
					Game.showText(0, 6);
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
					// Outside gameMode 128, a clear value 2 in delayTicks means no further kick is
					// taken and the flow moves to state 16.
					if (Game.gameMode != 128 && (delayTicks & 2) == 0) {
						state = 16;
						break;
					}
					currentTaker().setAction(37, true);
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
						Ball.setPosition(cornerX, cornerY, 36, true);
						matchStats[9 + side]++;
						setupCorner(null);
						Sound.play(4, false);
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
						Ball.setPosition(kickX, kickY, 36, true);
						Car.setBehavior(181);
						Car keeper = findPlayer(side, 254, false, true);
						int length = allUnits.length;
						while (length-- > 0) {
							if (allUnits[length] != keeper) {
								allUnits[length].setAction(21, true);
								continue;
							}
							if (side == Game.humanTeam) {
								allUnits[length].setAction(9, true);
								selectPlayer(allUnits[length]);
								continue;
							}
							allUnits[length].setAction(34, true);
						}
						Car.setZone(0, -4480, 2240, Car.zoneLimits[0][3] << 8, -Car.zoneLimits[0][3] << 8);
						Car.setZone(1, -2240, 4480, Car.zoneLimits[1][3] << 8, -Car.zoneLimits[1][3] << 8);
						Car.updatePositions();
						Car defender;
						if ((defender = findPlayer(side, 251, false, true)) != keeper) {
							if (side == 0) {
								defender.x = -8064;
							} else {
								defender.x = 8064;
							}
							if (defender.y > 0) {
								defender.y = 4352;
							} else {
								defender.y = -4352;
							}
						}
						Sound.play(4, false);
						attackMode = true;
						autoTarget = true;
						break;
					}
				case 8:
					{
						lastFacing = side;
						int lineX = cooldowns[side][0];
						if (side == 0) {
							Car.setAttackLine(lineX, 8704, lineX, -8704, 0);
							Car.setAttackLine(lineX, 8704, lineX, -8704, 1);
						} else {
							Car.setAttackLine(lineX, -8704, lineX, 8704, 0);
							Car.setAttackLine(lineX, -8704, lineX, 8704, 1);
						}
						Car.setTactic(82, 0);
						Car.setTactic(82, 1);
						attackMode = true;
						autoTarget = true;
						break;
					}
				case 9:
					if ((inputFlags & 2) != 0) {
						Ball.setPosition(cameraX, -8864, 512, true);
						Car.setAttackLine(-13440, -8448, 13440, -8448, side);
						setThrowIn(cameraX - 3360, -4352);
					} else {
						Ball.setPosition(cameraX, 9120, 512, true);
						Car.setAttackLine(13440, 8192, -13440, 8192, side);
						setThrowIn(cameraX - 3360, 8704);
					}
					Car.setSpacing(2432, otherSide);
					Car.setTactic(98, otherSide);
					Car.setSpacing(1792, side);
					Car.setTactic(114, side);
					Car.setBehavior(95);
					if (side == Game.humanTeam) {
						Car[] throwers;
						(throwers = findPlayers(side, 3, 193, false, true))[0].setAction(5, true);
						selectPlayer(throwers[1]);
						activeUnit.setTarget(768, 1280);
						activeUnit.setAction(6, true);
						throwers[2].setTarget(-768, 3840);
						throwers[2].setAction(26, true);
						Car[] markers;
						if ((markers = findPlayers(otherSide, 2, 193, false, false))[0] != null) {
							markers[0].setTarget(768, 1281);
						}
						if (markers[1] != null) {
							markers[1].setTarget(-768, 3841);
						}
					} else {
						Car[] throwers;
						(throwers = findPlayers(side, 3, 193, false, true))[0].setAction(25, true);
						throwers[1].setTarget(768, 1280);
						throwers[1].setAction(27, true);
						throwers[2].setTarget(-768, 3840);
						throwers[2].setAction(26, true);
						selectPlayer(findPlayer(otherSide, 193, false, true));
						activeUnit.setTarget(0, 2432);
						activeUnit.setAction(6, true);
					}
					Sound.play(4, false);
					attackMode = true;
					autoTarget = false;
					break;
				case 10:
					setupFreeKick(activeOption);
					Game.showText(152, 0);
					Sound.play(4, false);
					attackMode = true;
					autoTarget = true;
					break;
				case 11:
					{
						cameraReset = false;
						excludedUnit = null;
						backupUnit = null;
						Car.setAttackLine(0, -8704, 0, 8704, 0);
						Car.setAttackLine(0, 8704, 0, -8704, 1);
						setMirrored(false);
						anchorX = SHOT_SETUPS[shotIndex][0];
						anchorY = SHOT_SETUPS[shotIndex][1];
						cameraX = anchorX;
						cameraY = anchorY;
						Car.resetAll();
						setPossession(0, false);
						resetPositions();
						setOverlay(false);
						int length = allUnits.length;
						while (length-- > 0) {
							Car player;
							if (((player = allUnits[length]).role & 1) != 0) {
								player.setAction(32, true);
								continue;
							}
							player.setAction(17, true);
						}
						baseTick = 0;
						elapsedTicks = 0;
						menuOpen = true;
						break;
					}
				case 12:
					inputFlags = 0;
					focusUnit = null;
					Car.setTactic(66, 0);
					Car.setTactic(66, 1);
					Car.setBehavior(activeRow[0]);
					resetPositions();
					attackMode = true;
					autoTarget = true;
					activeOption.setControl(-1);
					break;
				case 13:
					cooldown2 = 44;
					break;
				case 14:
					lastFacing = side;
					setupPenaltyKick(null);
					Game.showText(153, 0);
					Sound.play(4, false);
					attackMode = true;
					autoTarget = false;
					break;
				case 15:
					{
						lastFacing = side;
						inputFlags = 0;
						focusUnit = null;
						setMirrored(side == 1);
						int length = allUnits.length;
						while (length-- > 0) {
							Car player = allUnits[length];
							player.x = (player.column << 8) - 1536 + FixedMath.random(256);
							if (player.team == 0) {
								player.y = 256 + FixedMath.random(1024);
							} else {
								player.y = -256 - FixedMath.random(1024);
							}
							player.setAction(29, true);
						}
						Car taker;
						setTaker(taker = currentTaker());
						if (Game.gameMode != 128 && mode == 4 && side == 0 && cursor == 0) {
							Game.showText(312, 0);
						}
						Sound.play(4, false);
						statusText = taker.name;
						setTimerActive(true);
						attackMode = true;
						autoTarget = false;
						break;
					}
				case 16:
					if (Game.gameMode == 128) {
						fadeTimer2 = 44;
						cooldown2 = 44;
						cursorX = 7;
						delayTicks |= 2;
						break;
					}
					if ((delayTicks & 2) != 0) {
						Sound.play(9, true);
						cooldown2 = 11;
						cursorX = 7;
						break;
					}
					Sound.play(9, true);
					finishSequence();
					focusCar = Car.focusTarget;
					focusOffsetX = 116;
					if ((delayTicks & 3) == Game.humanTeam) {
						cursorX = 0;
						Game.loadResource("/u");
						Game.finishLoading();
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
				if ((cursorX < 9 || cooldown2 > 3) && (Game.keys[4] & 0x20) != 0) {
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
							// Only the first unit in outfieldOrder not sent off is checked, and
							// the step waits until it has taken more than one step.
							while (i < Car.outfieldOrder.length) {
								Car player;
								if ((player = allUnits[11 + Car.outfieldOrder[i]]).sentOff) {
									i++;
									continue;
								}
								if (player.stepCount > 1) {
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
							while (i < Car.outfieldOrder.length) {
								Car player;
								if ((player = allUnits[offset + Car.outfieldOrder[i]]).sentOff) {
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
							Sound.stop();
							state = 1;
							break;
						}
				}
				return;
			case 1:
				return;
			case 2:
				updatePlay();
				return;
			case 3:
				if (cooldown2 != 0) {
					cooldown2--;
					// On the 99-tick goal countdown, focus moves to Car.focusTarget at 83, the
					// text and delayTicks bit 4 are set at 66, and fadeTimer2 starts at 55. The
					// skip key jumps straight to 2.
					if ((inputFlags & 0xc) != 0 && (Game.gameMode & 0x14) == 0) {
						if (cooldown2 == 83) {
							focusCar = Car.focusTarget;
						} else if (cooldown2 == 66) {
							Game.showText(0, 1);
							delayTicks = delayTicks & 3 | 4;
							attackMode = false;
							autoTarget = false;
						} else if (cooldown2 == 55) {
							fadeTimer2 = 44;
						}
						if (cooldown2 > 2 && (Game.keys[4] & 0x20) != 0) {
							cooldown2 = 2;
							fadeTimer2 = 0;
						}
					} else if ((inputFlags & 0x600) == 0 && (mode == 1 || mode == 3) && elapsed >= countLimit && cooldown2 == 27) {
						int winner = -1;
						if (Game.isTournament()) {
							winner = Game.decideWinner(Game.tournamentScores[Game.tournamentRound << 1] * 3, Game.tournamentScores[(Game.tournamentRound << 1) + 1] * 3, scores);
						} else if (scores[0] > scores[1]) {
							winner = 0;
						} else if (scores[0] < scores[1]) {
							winner = 1;
						} else if (Game.options[12] == 0) {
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
				if (Game.gameMode == 64 && elapsedTicks > 3300) {
					Game.setScreen(70);
					return;
				}
				if ((inputFlags & 0xc) != 0) {
					Sound.stop();
					if (Game.gameMode == 64 && (inputFlags & 8) != 0) {
						Game.setScreen(70);
						return;
					}
					if ((Game.gameMode & 0x14) == 0) {
						markHighlight(true);
					}
					state = 1;
					return;
				}
				if ((inputFlags & 0x1800) != 0) {
					state = 4;
					return;
				}
				if ((inputFlags & 0x200) != 0) {
					setPossession(focusUnit.team, true);
					state = 14;
					return;
				}
				if ((inputFlags & 0x400) != 0) {
					setPossession(focusUnit.team, true);
					state = 10;
					return;
				}
				if (Game.gameMode != 64 && elapsed >= countLimit) {
					// end of a period
					setTimerActive(false);
					switch (mode) {
						case 0:
							setMode(1);
							Car.setPhase(15);
							Game.resultTitle = 170;
							Game.resultText = 360;
							break;
						case 1:
							setMode(2);
							Car.setPhase(1);
							Game.resultTitle = 275;
							Game.resultText = 358;
							break;
						case 2:
							setMode(3);
							Game.resultTitle = 170;
							Game.resultText = 360;
							break;
						case 3:
							{
								// After extra time the match moves to a shootout (mode 4, state
								// 15) instead of another kickoff.
								setMode(4);
								setPossession(0, false);
								state = 15;
								if (!Game.nextMatch(false)) {
									Game.resultTitle = 275;
									Game.resultText = 359;
									Game.setScreen(48);
								}
								return;
							}
						default:
							setMode(mode + 1);
							break;
					}
					if (Game.nextMatch(false)) {
						state = 17;
						return;
					}
					// This asks the next state 1 to give the kickoff to the other team and switch
					// ends.
					activeSlot |= 2;
					state = 1;
					Game.setScreen(48);
					return;
				}
				if ((inputFlags & 0x100) != 0) {
					setPossession(currentMenu.team, true);
					state = 10;
					currentMenu.foulState = 0;
					currentMenu = null;
					return;
				}
				if ((inputFlags & 3) != 0) {
					setPossession(focusUnit.team, true);
					state = 9;
					return;
				}
				if ((inputFlags & 0x10) != 0) {
					if (focusUnit.team != 0) {
						setPossession(0, false);
						state = 7;
						return;
					}
					setPossession(1, false);
					state = 6;
					return;
				}
				if ((inputFlags & 0x20) != 0) {
					if (focusUnit.team == 0) {
						setPossession(1, false);
						state = 7;
						return;
					}
					setPossession(0, false);
					state = 6;
					return;
				}
				if ((inputFlags & 0x11) == 0) {
					state = 2;
				}
				return;
			case 4:
				// The ball is held at the stoppage point while the card is shown.
				Ball.setPosition(cameraX, cameraY, 36, true);
				if (cooldown2 == 0) {
					setPossession(focusUnit.team, true);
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
						currentTaker().setAction(29, true);
						state = 16;
						return;
					}
					// cursor counts rounds and advances only while side is 0. The fifth round
					// switches to mode 5, where each new round clears both sides' round marks.
					setPossession(side, true);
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
							if ((Game.gameMode & 0x14) == 0 && cooldown2 == 5) {
								Sound.play(9, false);
								return;
							}
							break;
						}
						// For the human side, the stored target is swapped in and shown for 27
						// ticks before the camera returns. Other sides skip straight to step 3.
						if (side == Game.humanTeam) {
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
						if (cooldown2 != 0 && (Game.keys[4] & ~0x40) == 0) {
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
							Car.setTactic(66, 0);
							Car.setTactic(66, 1);
							inputFlags = 0;
							focusUnit = null;
							if ((Game.gameMode & 0x14) == 0) {
								menuOpen = true;
							}
							cursorX++;
							return;
						}
						break;
					default:
						updatePlay();
						// Play resumes once the ball is inside |x| < 10624, or on the positive
						// half for side 1 or the negative half for side 0.
						if (Ball.x < 10624 && Ball.x > -10624 || Ball.x > 0 && side == 1 || Ball.x < 0 && side == 0) {
							state = 2;
						}
						break;
				}
				return;
			case 7:
				if (Ball.velocityX != 0) {
					state = 2;
				}
				return;
			case 8:
				updateSetPlay();
				return;
			case 9:
				// The throw-in ends once the ball is inside the lines at ±8704 or has come down to
				// height 36.
				if (Ball.y < 8704 && Ball.y > -8704 || Ball.z <= 36) {
					state = 2;
				}
				return;
			case 10:
				switch (cursorX) {
					case 0:
						if (cooldown2 != 0) {
							cooldown2--;
							if ((Game.gameMode & 0x34) == 0 && cooldown2 == 5) {
								Sound.play(9, false);
								return;
							}
							break;
						}
						if (side == Game.humanTeam) {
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
						if (cooldown2 != 0 && (Game.keys[4] & ~0x40) == 0) {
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
						if (FixedMath.abs(anchorPos[0] - anchorX) < 186 && FixedMath.abs(anchorPos[1] - anchorY) < 186 && Game.messageTimer == 0) {
							if (Game.gameMode == 32) {
								baseTick = elapsed;
							}
							cursorX++;
							return;
						}
						break;
					default:
						if (Game.gameMode == 32) {
							elapsedTicks = elapsed - baseTick;
						}
						if (backupUnit != null) {
							if (Game.gameMode == 32) {
								state = 12;
								return;
							}
							state = 2;
							return;
						}
						updateTeam(0);
						updateTeam(1);
						updateKeeper(0);
						updateKeeper(1);
						break;
				}
				return;
			case 11:
				state = 10;
				return;
			case 12:
				// In gameMode 32, baseTick is taken when the camera settles in state 10, so
				// elapsedTicks counts from that moment.
				elapsedTicks = elapsed - baseTick;
				if ((Ball.events & 0xc) != 0) {
					inputFlags |= Ball.events;
					state = 13;
					return;
				}
				// An attempt ends when the ball stops, raises any event, or is touched by a unit
				// other than the shooter (allUnits[11] is excepted for excludedUnit). 0x4000 marks
				// such an ending.
				if (Ball.velocityX == 0 && Ball.velocityY == 0 && Ball.velocityZ == 0 || Ball.events != 0 || backupUnit != null && backupUnit != activeOption
						|| excludedUnit != null && excludedUnit != activeOption && excludedUnit != allUnits[11]) {
					inputFlags |= Ball.events | 0x4000;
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
						Game.setScreen(69);
					} else {
						attempts++;
					}
					state = 11;
				}
				return;
			case 14:
				if (Ball.velocityX != 0) {
					anchorPos = null;
					state = 2;
					return;
				}
				updateTeam(0);
				updateTeam(1);
				updateKeeper(0);
				updateKeeper(1);
				return;
			case 15:
				if (Ball.velocityX != 0) {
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
				if (Ball.events != 0 || excludedUnit != null && FixedMath.distance(Ball.velocityX, Ball.velocityY) < 46) {
					inputFlags |= Ball.events;
					state = 5;
				}
				return;
			case 16:
				// The skip key jumps to step 7 with no wait left.
				if (cursorX <= 7 && (Game.keys[4] & 0x20) != 0) {
					cooldown2 = 0;
					cursorX = 7;
				}
				switch (cursorX) {
					case 0:
						// Steps 0 and 1 jump straight to step 7. Steps 2, 4 and 6 advance by
						// break, and steps 3 and 5 pick the next unit to follow after their wait.
						if (FixedMath.distance(focusCar.x - Car.viewX, focusCar.y - Car.viewY) <= 768) {
							(anchorPos = new int[2])[0] = focusCar.x;
							anchorPos[1] = focusCar.y + 2810;
							focusCar = null;
							cooldown2 = 44;
							cursorX = 7;
							return;
						}
						return;
					case 1:
						if (FixedMath.distance(focusCar.x - anchorX, focusCar.y - anchorY) <= 768) {
							cooldown2 = 22;
							cursorX = 7;
							return;
						}
						return;
					case 2:
					case 4:
					case 6:
						if (FixedMath.distance(focusCar.x - anchorX, focusCar.y - anchorY) <= 768) {
							cooldown2 = 11;
							break;
						}
						return;
					case 3:
						if (cooldown2 != 0) {
							cooldown2--;
							return;
						}
						focusCar = findPlayer(Game.humanTeam, focusCar.role, true, true);
						break;
					case 5:
						if (cooldown2 != 0) {
							cooldown2--;
							return;
						}
						focusCar = findPlayer(Game.humanTeam, 254, true, true);
						break;
					case 7:
						if (cooldown2 != 0) {
							cooldown2--;
							return;
						}
						Sound.stop();
						if (Game.gameMode == 128) {
							Game.setScreen(52);
							break;
						}
						if (!Game.nextMatch(true)) {
							Game.setScreen(49);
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
		switch (Game.options[2]) {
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
