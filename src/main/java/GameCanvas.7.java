import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all screens share one set of state. Several fields are reused with
 * different meanings per screen: cursorDrawX is a list bottom, a label id or a line count, and
 * animPhase is a row height.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private static final void prepareMenuLayout() {
		int action;
		int mask;

		if (currentLevel == roundCount || competitionOver) {
			errorCode = -1;
		} else {
			errorCode = 0x12f;
		}

		if (lastTime != 0) {
			if (fixtures == null) {
				if ((screenMode & (0x0800 | 0x0200)) != 0) {
					mask = -1;

					if ((competitionFlags & 17) != 0) {
						// In this branch every entry is paired, so there are half as many pairs as
						// entries and mask stays -1.
						fixtureCount = teamCount >> 1;
					} else {
						// Each level closer to roundCount halves the group size. For example,
						// teamCount 16 with two levels left gives groups of 4 and 16 / 8 = 2
						// pairs.
						int div = (teamCount >> (roundCount - currentLevel));
						mask = div;
						fixtureCount = (byte) (teamCount / (mask << 1));
					}
					action = mask;

					if ((competitionFlags & 1) != 0) {
						int party = (teamCount >> 2);
						// fixtures holds two bytes per pair, so fixtureCount << 1 equals teamCount
						// here. The loop fills teamCount >> 2 groups of four, each group being the
						// wave shifted by its base index. For example, with wave {0,3,1,2}, group
						// 1 becomes {4,7,5,6}.
						byte temp[] = new byte[(fixtureCount << 1)];
						fixtures = temp;
						int i = 0, j, k;
						byte wave[] = null;
						if ((competitionFlags & 2) != 0) {
							j = (currentLevel << 2);
							wave = new byte[] { formationPattern[j], formationPattern[j + 1], formationPattern[j + 2], formationPattern[j + 3] };
						} else {
							wave = makeWaveTable(2);
						}
						while (party != i) {
							j = (i << 2);

							for (k = 0; 4 != k; ++k) {
								temp[j + k] = (byte) (wave[k] + j);
							}
							++i;
						}
					} else if ((competitionFlags & 16) != 0) {
						fixtures = new byte[(fixtureCount << 1)];
						for (int i = 0; i < fixtureCount; ++i) {
							int j = (i << 1);
							if ((competitionFlags & 8) != 0) {
								fixtures[j] = cellOrder[j + 1];
								fixtures[j + 1] = cellOrder[j];
							} else {
								fixtures[j] = cellOrder[j];
								fixtures[j + 1] = cellOrder[j + 1];
							}
						}
					} else {
						int offset2 = 0;
						int i, j, k;
						j = 0;
						fixtures = new byte[(fixtureCount << 1)];
						// Each group of "action" entries contributes its first entry that reaches the threshold
						while (fixtures.length != j) {
							i = 0;
							while (i != action) {
								if ((competitionFlags & 32) != 0) {
									k = cellOrder[offset2 + i];
								} else {
									k = (offset2 + i);
								}
								if (ballPath[(k * 3)] >= (currentLevel - groupRounds)) {
									// When flag 8 is set, every second entry is written before its
									// partner, which reverses the order inside each pair.
									if ((competitionFlags & 8) != 0 && (j & 1) != 0) {
										fixtures[j] = fixtures[j - 1];
										fixtures[j - 1] = (byte) k;
									} else {
										fixtures[j] = (byte) k;
									}
									++j;
									break;
								}
								++i;
							}
							offset2 += action;
						}
					}
				} else {
					if (screenMode == 0x0100) {
						if (cupType >= 6) {
							fixtureCount = 10;
						} else {
							fixtureCount = 8;
						}
					} else {
						fixtureCount = 8;
					}
					fixtures = makeWaveTable(fixtureCount);
				}
				// playerMatchIndex becomes the first pair containing cursorValue. If no pair contains
				// it, the previous value is kept.
				for (int i = 0; i < fixtureCount; ++i) {
					if (fixtures[(i << 1)] == cursorValue || fixtures[(i << 1) + 1] == cursorValue) {
						playerMatchIndex = i;
						break;
					}
				}
			}

			// nextState is set to 3 even when an existing buffer was kept rather than rebuilt.
			nextState = 3;
		} else {
			nextState = -1;
		}

		int c;
		int size, div;

		// div is how many rows fit and size is the row pitch in pixels. A plain row is 19 px and
		// each extra detail line drawn in updateListScreen adds 14, so 33 means one extra line and
		// 47 means two.
		if (matchResults != null && matchResults[0] != -1) {
			if ((competitionFlags & 2) != 0) {
				div = 3;
				size = 47;
			} else {
				div = 4;
				size = 33;
			}
		} else if (matchResults == null && (competitionFlags & 14) == 14) {
			div = 4;
			size = 33;
		} else {
			div = 7;
			size = 19;
		}

		scrollStart = 0;
		if (fixtureCount > div) {
			c = div;

			// The window keeps playerMatchIndex near its middle and is pinned at either end. For
			// example, div 4 and 10 pairs give i = 1: playerMatchIndex 5 shows rows 4..7, and
			// playerMatchIndex 9 shows rows 6..9.
			int i = (div >> 1);
			if ((div & 1) == 0) {
				i--;
			}
			if (playerMatchIndex >= i) {
				if (playerMatchIndex < (fixtureCount - 1 - i)) {
					scrollStart = (playerMatchIndex - i);
				} else {
					scrollStart = (fixtureCount - div);
				}
			}
		} else {
			c = fixtureCount;
		}
		scrollEnd = scrollStart + c;
		// This centres the block of c rows around y = 114, with the 6 trailing pixels left out.
		// The shift binds after the subtraction. For example, c = 4 and size = 33 give (132 - 6)
		// >> 1 = 63, so the top is 51 and the bottom (cursorDrawX) is 177.
		commentaryIndex = 114 - (c * size - 6 >> 1);
		cursorDrawX = commentaryIndex + c * size - 6;

		// This builds the level label, shown 1-based.
		String customStr = strings[99] + ' ' + (currentLevel + 1);

		switch (screenMode) {
		case 0x0200:
		case 0x0800:
			statusText2 = cup_status(fixtureCount, groupRounds, customStr);
			break;

		case 0x0400:
			statusText2 = (strings[109]) + ' ';
			if (hasLoaded) {
				statusText2 += String.valueOf(1);
			} else {
				statusText2 += String.valueOf(2);
			}
			statusText2 += (" - " + customStr);
			break;
		default:
			statusText2 = customStr;
			break;
		}
		decode_symbols();
	}

	private static final void updateListScreen() {
		int i, y;

		int visibleCount = scrollEnd - scrollStart;

		handleKeyInput();

		if (linkState == 1) {
			setNextState(-1);
		} else if (linkState == 0) {
			if (lastTime == 0) {
				if ((screenMode & (0x0400 | 0x0100)) != 0) {
					setNextState(37);
					currentLevel++;
				} else if ((competitionFlags & 1) != 0) {
					setNextState(38);
					currentLevel++;
				} else {
					if ((competitionFlags & 16) != 0) {
						if ((competitionFlags & 8) != 0) {
							setNextState(30);
						} else {
							setNextState(31);
						}
					} else {
						setNextState(36);
					}
					update_cup(false);
				}

				// Both are cleared because prepareMenuLayout only rebuilds the pair table while
				// fixtures is null.
				fixtures = null;
				matchResults = null;
				initStateStack();
				return;
			}

			// playerIndex is the side of the chosen pair that holds cursorValue, and nextLevel is
			// the other side, so the two are always 0 and 1 in some order.
			int row = (playerMatchIndex << 1);
			playerIndex = 0;
			if (fixtures[row + 1] == cursorValue) {
				playerIndex = 1;
			}
			nextLevel = 1 - playerIndex;

			levelStart[playerIndex] = fixtures[row + playerIndex];
			levelStart[nextLevel] = fixtures[row + nextLevel];

			// Both slots are parsed after the load and before releaseData.
			openResource("/o");
			loadData(0, 23180);
			closeResource();
			parseSlot(playerIndex, indexTable[cursorValue * 3]);
			parseSlot(nextLevel, indexTable[levelStart[nextLevel] * 3]);
			releaseData();

			buildTabIcon(playerIndex);
			buildTabIcon(nextLevel);
			setNextState(43);
			return;
		} else if ((keyState[4] & 0x8203) != 0) {
			// Scrolling moves only the visible window. The selection stays put, and the window
			// size stays visibleCount.
			if ((keyState[4] & 0x201) != 0 && scrollStart > 0) {
				--scrollStart;
			} else if ((keyState[4] & 0x8002) != 0 && scrollEnd < fixtureCount) {
				++scrollStart;
			}
			scrollEnd = scrollStart + visibleCount;
		}

		// Drawing happens only when some bit other than bit 0 is set.
		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(274, cursorDrawY);

			drawInterlaced(graphics, cupType == 4 ? altHintImage : (cupType == 5 ? arrowImage : backgroundImage2), 0, commentaryIndex - 15, titleBarHeight);

			drawText(statusText2, 88, commentaryIndex - 15 - titleBarHeight, 0x3);

			drawScrollArrows(fixtureCount, 88, commentaryIndex - 6, cursorDrawX, 0x01);

			y = commentaryIndex;
			for (int iter = 0; iter < visibleCount; ++iter) {
				i = iter + scrollStart;
				// matchResults stores 8 bytes per row. Byte 0 is a label index or -1, byte 1 is a mode, and
				// bytes 2..7 are three value pairs for drawStatDelta.
				int j = (i << 3);
				byte alt1 = fixtures[(i << 1)];
				byte alt2 = fixtures[(i << 1) + 1];
				if (i == playerMatchIndex) {
					graphics.setColor(0x99DDEE);
					drawInterlaced(graphics, markerImage, 0, y, 13);
				} else if ((matchResults != null && matchResults[0] != -1) || (competitionFlags & 14) == 14) {
					graphics.setColor(0x777777);
				} else {
					graphics.setColor(0xCCCCCC);
				}

				drawCursor(23, y + 1, indexTable[3 * alt1 + 1], 0);
				drawText(defaultLabels[alt1], 44, y + 6, 0x6);

				drawCursor(136, y + 1, indexTable[3 * alt2 + 1], 0);
				drawText(defaultLabels[alt2], 132, y + 6, 0xa);

				if (matchResults != null) {
					drawStatDelta(y, matchResults[j + 2], matchResults[j + 3]);

					// The extra lines are skipped when there is only one pair.
					if (matchResults[j] != -1 && fixtureCount != 1) {
						graphics.setColor(0xCCCCCC);

						if ((competitionFlags & 2) != 0) {
							y += 14;
							drawText(strings[1], 58, y + 6, 0xa);
							drawStatDelta(y, matchResults[j + 6], matchResults[j + 7]);
						}

						y += 14;
						String text = (defaultLabels[matchResults[j]]) + " (Q)";

						if (matchResults[j + 1] != 0) {
							if (matchResults[j + 1] == 0x10) {
								drawText(text, 58, y + 6, 0xa);
								drawText(strings[331], 118, y + 6, 0x6);
								drawStatDelta(y, matchResults[j + 4], matchResults[j + 5]);
							} else {
								drawText("-", 0x58, y + 6, 0x3);
								drawText(text, 73, y + 6, 0xa);
								drawText(strings[2], 103, y + 6, 0x6);
							}
						} else {
							drawText(text, 0x58, y + 6, 0x3);
						}
					}
				} else {
					drawText("-", 0x58, y + 6, 0x3);
					if ((competitionFlags & 14) == 14) {
						y += 14;
						graphics.setColor(0xCCCCCC);
						drawText(strings[1], 58, y + 6, 0xa);
						drawStatDelta(y, (ballPath[(alt1 * 3) + 2]), ballPath[(alt2 * 3) + 1]);
					}
				}
				y += 19;
			}
		}

		drawHud();
	}

	private static final void showHelpScreen() {
		handleKeyInput();
		updateCursor(true);

		drawBackground(0, 0x667788);
		drawLabelPanel(376, cursorDrawY);

		drawHint();

		drawList(null);
		drawHud();
	}

	private static final void showAboutScreen() {
		handleKeyInput();
		if (linkState == 0) {
			// Mode 0x0020 resets the three GameState bonus values before leaving.
			if (screenMode == 0x0020) {
				GameState.shotIndex = 0;
				GameState.attempts = 1;
				GameState.totalScore = 0;
			}
			setNextState(7);
		} else {
			updateCursor(false);
		}

		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(158, cursorDrawY);
		}

		drawList(null);
		drawHud();
	}

	private static final void showOptionsScreen() {
		handleKeyInput();
		updateCursor(true);

		if ((repaintFlag & ~0x1) != 0) {
			if (screenMode == 0) {
				drawBackground(0, 0x667788);
				drawLabelPanel(310, cursorDrawY);
				drawHint();
			} else {
				GameState.drawFrame();
				drawHeader(310);
				fillBackground(commentaryIndex);
			}
		}

		drawList(null);
		drawHud();
	}

	private static final void chooseSprite() {
		if (activeIndex == 19) {
			cellCodes = animTable[48];
			cursorDrawX = 83;
		} else if (activeIndex == 17) {
			cellCodes = animTable[47];
			cursorDrawX = 143;
		} else {
			cellCodes = animTable[49];
			cursorDrawX = 240;
		}

		// cursorDrawX carries the label id that showInfoScreen passes to drawLabelPanel.
		initVisibleRows(50);

		nextState = 3;
	}

	private static final void showInfoScreen() {
		handleKeyInput();
		updateCursor(true);

		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(cursorDrawX, cursorDrawY);
			drawHint();
		}

		drawList(null);
		drawHud();
	}

	private static final void initSlotSelection() {
		menuItems = new int[14];
		int i = (cursorIndex << 1);
		layoutMenuItem(0, animFrames[i], 36, 62, 0, false);
		layoutMenuItem(1, animFrames[i + 1], 125, 62, 0, false);

		errorCode = -1;
		nextState = 3;
	}

	private static final void updateSlotScreen() {
		handleKeyInput();

		if (linkState == 1) {
			setNextState(-1);
		} else if ((keyState[4] & 0x280c) != 0) {
			if ((keyState[4] & 0x2008) != 0) {
				// Left and right wrap around the ends. menuItemCount must be positive for the modulo.
				cursorIndex = (++cursorIndex % menuItemCount);
			} else if (--cursorIndex < 0) {
				cursorIndex = (menuItemCount - 1);
			}

			int i = (cursorIndex << 1);
			layoutMenuItem(0, animFrames[i], 36, 62, 0, false);
			layoutMenuItem(1, animFrames[i + 1], 125, 62, 0, false);
		} else {
			scrollMenuItem(0);
			scrollMenuItem(1);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);

			drawInterlaced(graphics, cupType == 4 ? altHintImage : (cupType == 5 ? arrowImage : backgroundImage2), 0, (12 + titleBarHeight) - titleBarOffset, titleBarHeight);

			drawText(strings[193 + cursorIndex], 88, 12 - titleBarOffset, 0x3);

			drawCursorTab(cursorIndex, 16, 152, 9 - (titleBarOffset));

			drawSlider(0, 0, 21, 131, 0, false);

			drawText(strings[85], 12, 27, 0x6);

			drawSlider(0, 0, 110, 131, 0, false);
			drawText(strings[84], 12, 116, 0x6);
		}

		layoutMenuEntry(0);
		layoutMenuEntry(1);
		drawHud();
	}

	private static final void prepareSpriteSet() {
		if (previousScreen == 62) {
			initBoardAssets(false);
		}

		if (helpLabels != null && optionLabels != null) {
			cellCodes = animTable[45];
		} else {
			cellCodes = animTable[46];
		}
		initVisibleRows(50);
		nextState = 3;
	}

	private static final void showScoreScreen() {
		handleKeyInput();
		updateCursor(true);

		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(171, cursorDrawY);

			drawHint();
		}

		drawList(null);
		drawHud();
	}

	private static final void initItemList() {
		menuItems = new int[7];

		if (activeIndex == 21) {
			// Entries come in pairs of first string id and line count, and the count is kept in
			// cursorDrawX for drawing.
			cursorDrawX = extraSprites[(cursorIndex << 1) + 1];
			layoutMenuItem(0, extraSprites[cursorIndex << 1], 48, 115, cursorDrawX, true);
			// centerX is the first string id of the per-entry titles.
			centerX = 236;
		} else {
			cursorDrawX = itemTableB[(cursorIndex << 1) + 1];
			layoutMenuItem(0, itemTableB[cursorIndex << 1], 48, 115, cursorDrawX, true);
			centerX = 144;
		}

		errorCode = -1;
		nextState = 3;
	}

	private static final void updateItemScreen() {
		int i, text;
		handleKeyInput();

		if (linkState == 1) {
			setNextState(-1);
		} else if ((keyState[4] & 0x280c) != 0) {
			if ((keyState[4] & 0x2008) != 0) {
				cursorIndex = (++cursorIndex % menuItemCount);
			} else if (--cursorIndex < 0) {
				cursorIndex = (menuItemCount - 1);
			}

			if (activeIndex == 21) {
				cursorDrawX = extraSprites[(cursorIndex << 1) + 1];
				layoutMenuItem(0, extraSprites[cursorIndex << 1], 48, 115, cursorDrawX, true);
			} else {
				cursorDrawX = itemTableB[(cursorIndex << 1) + 1];
				layoutMenuItem(0, itemTableB[cursorIndex << 1], 48, 115, cursorDrawX, true);
			}
		} else {
			scrollMenuItem(0);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);
			if (cupType == 4) {
				i = 0;
			} else if (cupType == 5) {
				i = 1;
			} else {
				i = 2;
			}

			drawInterlaced(graphics, i == 0 ? altHintImage : (i == 1 ? arrowImage : backgroundImage2), 0, 36, titleBarHeight);
			drawText(strings[centerX + cursorIndex], 88, 36 - titleBarHeight, 0x3);
			drawCursorTab(cursorIndex, 30, 138, 33 - titleBarHeight);
		}

		// An entry spanning several lines is drawn line by line from string id n. Ids 229–231, 234
		// and 235 get an icon, and their text is indented to x = 25.
		if (cursorDrawX > 1) {
			int n = menuItems[0];
			int y = menuItems[2];
			for (i = 0; i < cursorDrawX; ++i) {
				int x = menuItems[1];

				switch ((text = n + i)) {
				case 229:
				case 231:
				case 230:
					graphics.setClip(0, menuItems[5], 176, menuItems[6]);
					graphics.clipRect(x, y, 8, 5);
					// The clip is an 8x5 window onto the cursor strip. Shifting the image up 5 px
					// per loop step selects a band by position in the list, not by string id.
					graphics.drawImage(GameState.cursorImage, x, y - (i * 5), 20);
					x = 25;
					break;

				case 234:
					graphics.setClip(0, menuItems[5], 176, menuItems[6]);
					GameState.drawMarker(x + 2, y + 2);
					x = 25;
					break;

				case 235:
					graphics.setClip(0, menuItems[5], 176, menuItems[6]);
					GameState.drawCursor(x + 2, y + 2, 0);
					x = 25;
					break;
				}

				drawWrappedText(strings[text], '|', x, y, menuItems[3], 0);
				// Here x and y are horizontal and vertical positions. The next line starts 8 px
				// below the wrapped height of this one.
				y += 8 + measureLines(strings[text]);
			}
		} else {
			layoutMenuEntry(0);
		}

		drawHud();
	}

	private static final void updateMenuScroll() {
		int i, c;
		int x;

		handleKeyInput();

		if (linkState == 1) {
			setNextState(-1);
		} else if ((keyState[4] & 0x804) != 0) {
			// colWidth selects the page: 0 is the about list, 1 is the option pairs, and any other
			// value is the single text page. Moving past either end of a page goes to the
			// neighbouring page, wrapping from the first to the last.
			switch (colWidth) {
			case 0:
				if (scrollStart == 0) {
					colWidth = 2;
				} else {
					scrollWindowUp(scrollStart);
				}
				break;
			case 1:
				if (scrollStart == 0) {
					colWidth = 0;
					scrollWindowUp(boundsCount);
				} else {
					// On page 1, scrollStart counts pairs and steps by two, so each screen shows
					// two pairs.
					scrollStart -= 2;
				}
				break;
			default:
				colWidth = 1;
				scrollStart = 17;
				scrollStart = 16;
				break;
			}
		} else if ((keyState[4] & 0x2008) != 0) {
			switch (colWidth) {
			case 0:
				if (scrollEnd >= boundsCount) {
					colWidth = 1;
					scrollStart = 0;
				} else {
					scrollWindowDown(scrollEnd);
				}
				break;
			case 1:
				if (scrollStart >= 16) {
					colWidth = 2;
				} else {
					scrollStart += 2;
				}
				break;

			default:
				colWidth = 0;
				scrollWindowDown(0);
				break;
			}
		} else if (linkState == 1) {
			setNextState(-1);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(0, cursorDrawY);

			drawInterlaced(graphics, backgroundImage2, 0, 31 + frameTick, titleBarHeight);

			drawCursorTab(0, 40, 128, 31 - titleBarHeight);
			graphics.setColor(0x777777);
			x = 0x2c;

			switch (colWidth) {
			case 0:
				drawText(strings[240], 88, 34 - titleBarHeight, 0x3);

				// Here x is a vertical position. Each row advances by its wrapped height plus a 10
				// px gap.
				for (i = scrollStart; i < scrollEnd; ++i) {
					String s = "";
					// Row 0 shows the MIDlet name. String 434 gets the version appended, plus the
					// build property when that property exists.
					if (i == 0) {
						s = midlet.getAppProperty("MIDlet-Name");
					} else if ((c = boundsData[(i << 1)]) == 434) {
						s = (s + strings[c] + ' ' + midlet.getAppProperty("MIDlet-Version"));
						String versionLabel;
						if ((versionLabel = midlet.getAppProperty("MIDlet-Build")) != null) {
							s = (s + " - " + strings[9] + ' ' + versionLabel);
						}
					} else {
						s = helpLabels[c];
					}

					animPhase = measureLines(s) + 10;
					drawWrappedText(s, '|', 8, x + (animPhase >> 1), 6, -1);

					x += animPhase;
				}
				break;

			case 1:
				int j;
				drawText(strings[88], 88, 34 - titleBarHeight, 0x3);
				// Even i reads a helpLabels caption and odd i reads its optionLabels value, with j
				// allowing two pairs. Starting at scrollStart 16 shows pairs 16 and 17, the last
				// below i < 36.
				for (j = 2, i = (scrollStart << 1); i < 36; ++i) {
					String s;
					if ((i & 1) != 0) {
						s = optionLabels[i >> 1];
					} else {
						if (j-- <= 0) {
							break;
						}
						s = helpLabels[44 + (i >> 1)];
					}

					animPhase = measureLines(s) + 8;

					if ((i & 1) != 0) {
						drawWrappedText(s, '|', 88, x + (animPhase >> 1), 3, -1);
						x += animPhase + 8;
					} else {
						drawWrappedText(s, '|', 8, x + (animPhase >> 1), 6, -1);
						x += animPhase;
					}
				}
				break;

			default:
				drawText(strings[88], 88, 34 - titleBarHeight, 0x3);

				animPhase = measureLines(strings[100]) + 32;
				drawWrappedText(strings[100], '|', 88, x + (animPhase >> 1), 3, -1);
				break;
			}
		}

		drawHud();
	}

	private static final void prepareDownloadPrompt() {
		int prompt;
		menuItemCount = 0;
		menuItems = new int[7];

		if (activeIndex == 25) {
			if (downloadUrl != null) {
				prompt = 159;
				errorCode = 253;
				nextState = 252;
			} else {
				prompt = 165;
				errorCode = -1;
				nextState = 3;
			}
		} else {
			if ((lastTime & 0x7F) == previousScreen) {
				if (demoUrl == null) {
					prompt = 163;
					errorCode = -1;
					nextState = 3;
				} else {
					prompt = 159;
					errorCode = 253;
					nextState = 252;
					// The demo URL is copied so openDownloadLink can send it.
					downloadUrl = demoUrl;
				}
			} else {
				errorCode = 303;

				if (demoUrl == null) {
					prompt = 163;
					nextState = -1;
				} else {
					prompt = 161;
					if (previousScreen == 26) {
						nextState = 124;
					} else {
						nextState = 349;
					}
					errorCode = 253;
					nextState = 252;
					downloadUrl = demoUrl;
				}
			}
		}

		// The prompt's x is 88 - 38 = 50.
		layoutMenuItem(0, prompt, (176 >> 1) - 38, 130, 0, true);
	}

	private static final void openDownloadLink() {
		handleKeyInput();
		// -1 means no choice yet, so the prompt keeps scrolling.
		if (linkState == -1) {
			scrollMenuItem(0);
		} else if (linkState == 0 && downloadUrl != null) {
			String url = downloadUrl;
			try {
				// Playback is stopped before handing the URL to the platform. Any Throwable is
				// dropped, so state 65 follows either way.
				MusicMidlet.stopPlayback();
				midlet.platformRequest(url);
			} catch (Throwable e) {
			}
			setNextState(65);
		} else {
			setNextState(-1);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);

			if (activeIndex == 25) {
				drawLabelPanel(164, cursorDrawY);
			} else {
				drawLabelPanel(162, cursorDrawY);
			}

			graphics.setColor(0x777777);
			graphics.fillRect(0, 50, 176, animPhase);

			layoutMenuEntry(0);
			drawDivider(50, 50 + animPhase, (byte) 1);
		}

		drawHud();
	}

}
