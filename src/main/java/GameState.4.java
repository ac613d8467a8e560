import javax.microedition.lcdui.Image;

/**
 * Static state for the race view. It draws the live frame, records each drawn frame into a
 * 110-slot ring in gridCells, and plays recorded frames back while active is set.
 */
public final class GameState {

	/**
	 * Draws one frame. With active set it shows gridCells[lockTimer] and steps playback. Otherwise
	 * it moves the camera, draws the live scene and, while recording, stores that scene in the
	 * ring.
	 */
	public static final void drawFrame() {
		if (active) {
			// Replay playback of a recorded frame
			GameCanvas.graphics.setColor(6710886);
			GameCanvas.graphics.fillRect(0, 188, 176, 20);
			GameCanvas.graphics.setColor(3359812);
			GameCanvas.graphics.fillRect(0, 188, 176, 2);
			GameCanvas.graphics.setClip(0, 20, 176, 168);
			// Record layout: [0] scrollX, [1] scrollY, [2] allUnits index of the ball holder or
			// -1, [3..5] ball position, [6] ball frame. Then each cell has kind, x, y, plus one
			// extra value for kinds 0, 1 and units. allUnits must keep the same order between
			// recording and playback.
			int[] frame = gridCells[lockTimer];
			// Every global overwritten for playback is saved here and restored after both passes,
			// so the live game resumes unchanged. A new overwritten field needs adding to both
			// lists.
			int savedLeft = scrollX;
			int savedTop = scrollY;
			boolean savedAttackMode = attackMode;
			boolean savedAutoTarget = autoTarget;
			Car savedCar = RaceCourse.currentCar;
			int savedX = RaceCourse.posX;
			int savedY = RaceCourse.posY;
			int savedZ = RaceCourse.posZ;
			int savedFrame = RaceCourse.renderer.frame;
			scrollX = frame[0];
			scrollY = frame[1];
			TileMapRenderer.drawFrame();
			if (currentMenu != null) {
				int lane = laneLimits[2 + currentMenu.side];
				projectPoint(lane, 8704, 0, mirrored);
				int startX = clipX;
				int startY = clipY;
				projectPoint(lane, -8704, 0, mirrored);
				GameCanvas.graphics.setColor(16776960);
				GameCanvas.graphics.drawLine(startX, startY, clipX, clipY);
			}

			attackMode = false;
			autoTarget = false;
			int holder = frame[2];
			if (-1 == holder) {
				RaceCourse.currentCar = null;
			} else {
				RaceCourse.currentCar = allUnits[holder];
			}

			RaceCourse.posX = frame[3];
			RaceCourse.posY = frame[4];
			RaceCourse.posZ = frame[5];
			RaceCourse.renderer.frame = frame[6];
			int length = frame.length;

			// First pass: ground layer
			int pos = 7;
			while (pos != length) {
				int kind = frame[pos++];
				int x = frame[pos++];
				int y = frame[pos++];
				// Bit 64 of kind is the mirror flag, so it is masked off. Unit cells are 32 |
				// index, so type & 31 gives an index from 0 to 31.
				int type = kind & 63;
				switch (type) {
				case 0:
				case 1:
					// Kinds 0 and 1 carry an animator frame. Skipping it keeps pos aligned, since
					// this pass must consume exactly the entries the second pass reads.
					++pos;
					continue;
				case 2:
					continue;
				case 3:
					RaceCourse.drawLapMarker();
					continue;
				default:
					int unitIndex = type & 31;
					int packed = frame[pos++];
					Car unit = allUnits[unitIndex];
					int oldFrame = unit.abilities2.frame;
					int oldTransform = unit.abilities2.flags;
					// The packed value is frame << 3 | transform, so transform must fit in 0..7.
					unit.abilities2.frame = packed >> 3;
					unit.abilities2.flags = packed & 7;
					unit.drawFrame(x, y);
					unit.abilities2.frame = oldFrame;
					unit.abilities2.flags = oldTransform;
					continue;
				}
			}

			// Second pass: objects
			pos = 7;
			while (pos != length) {
				int kind = frame[pos++];
				int x = frame[pos++];
				int y = frame[pos++];
				int type = kind & 63;
				// This matches live drawing: cells with world x <= 0 were recorded with bit 64 and
				// use transform 0, the rest use 2.
				int transform = (64 & kind) == 0 ? 2 : 0;
				switch (type) {
				case 0:
				case 1:
					int oldSpriteFrame = animator.frame;
					animator.frame = frame[pos++];
					animator.flags = transform;
					animator.draw(x, y, 1 - type, true);
					animator.frame = oldSpriteFrame;
					continue;
				case 2:
					GameCanvas.graphics.drawImage(overlayImage, x, y, 36);
					continue;
				case 3:
					RaceCourse.renderFrame(x, y);
					continue;
				default:
					int unitIndex = type & 31;
					int packed = frame[pos++];
					Car unit = allUnits[unitIndex];
					int oldFrame = unit.abilities2.frame;
					int oldTransform = unit.abilities2.flags;
					unit.abilities2.frame = packed >> 3;
					unit.abilities2.flags = packed & 7;
					unit.draw(x, y);
					unit.abilities2.frame = oldFrame;
					unit.abilities2.flags = oldTransform;
					continue;
				}
			}

			scrollX = savedLeft;
			scrollY = savedTop;
			attackMode = savedAttackMode;
			autoTarget = savedAutoTarget;
			RaceCourse.currentCar = savedCar;
			RaceCourse.posX = savedX;
			RaceCourse.posY = savedY;
			RaceCourse.posZ = savedZ;
			RaceCourse.renderer.frame = savedFrame;
			GameCanvas.graphics.setClip(0, 0, 176, 208);
			GameCanvas.nextState = 3;
			GameCanvas.errorCode = finished ? 333 : 311;
			GameCanvas.repaintFlag = 16;
			GameCanvas.drawHud();
			GameCanvas.graphics.setColor(4473924);
			GameCanvas.graphics.drawRect(50, 198, 75, paletteSize + 1);
			int barWidth;
			if (freezeTimer > 1) {
				// Position runs from the oldest frame (0) to the newest (freezeTimer - 1). Adding
				// freezeTimer keeps the modulo operand non-negative after the ring wraps. Example:
				// freezeTimer 50, clearTimer 50, lockTimer 49 gives 49 and a full 74-pixel bar;
				// lockTimer 0 gives 0.
				int position = freezeTimer - 1 - (clearTimer - 1 - lockTimer + freezeTimer) % freezeTimer;
				barWidth = position * 74 / (freezeTimer - 1);
			} else {
				barWidth = 74;
			}

			int lineY = 199;

			// One 1-pixel row per palette colour, so the bar is GameCanvas.palette.length pixels tall.
			for (int i = 0; i < GameCanvas.palette.length; ++i) {
				GameCanvas.graphics.setColor(GameCanvas.palette[i]);
				GameCanvas.graphics.fillRect(51, lineY++, barWidth, 1);
			}

			int viewTop;
			if (0 != (inputFlags & 12) && statusText != null) {
				viewTop = 22;
				drawStatusBar();
				GameCanvas.drawText(statusText, 8, 186, 36);
			} else {
				GameCanvas.graphics.setColor(6710886);
				GameCanvas.graphics.fillRect(0, 0, 176, 20);
				GameCanvas.graphics.setColor(3359812);
				GameCanvas.graphics.fillRect(0, 18, 176, 2);
				viewTop = 8;
			}

			if (0 == (GameCanvas.cameraPan & 8)) {
				GameCanvas.drawText(GameCanvas.strings[332], 8, viewTop, 20);
			}

			// Playback control icons: rewind, pause, play, fast forward
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(143, viewTop, 25, 7);
			boolean rewindKey = 0 != (GameCanvas.keyState[0] & 2052);
			boolean forwardKey = 0 != (GameCanvas.keyState[0] & 8200);
			boolean stopped = !rewindKey && !forwardKey && finished;
			boolean playing = !rewindKey && !forwardKey && !finished;
			GameCanvas.graphics.setColor(rewindKey ? 16777215 : 7829367);
			GameCanvas.graphics.fillRect(144, viewTop + 3, 1, 1);
			GameCanvas.graphics.fillRect(145, viewTop + 2, 1, 3);
			GameCanvas.graphics.fillRect(146, viewTop + 1, 1, 5);
			GameCanvas.graphics.setColor(stopped ? 16777215 : 7829367);
			GameCanvas.graphics.fillRect(150, viewTop + 1, 1, 5);
			GameCanvas.graphics.fillRect(152, viewTop + 1, 1, 5);
			GameCanvas.graphics.setColor(playing ? 16777215 : 7829367);
			GameCanvas.graphics.fillRect(156, viewTop + 1, 1, 5);
			GameCanvas.graphics.fillRect(157, viewTop + 2, 1, 3);
			GameCanvas.graphics.fillRect(158, viewTop + 3, 1, 1);
			GameCanvas.graphics.setColor(forwardKey ? 16777215 : 7829367);
			GameCanvas.graphics.fillRect(162, viewTop + 1, 1, 5);
			GameCanvas.graphics.fillRect(164, viewTop + 1, 1, 5);
			GameCanvas.graphics.fillRect(165, viewTop + 2, 1, 3);
			GameCanvas.graphics.fillRect(166, viewTop + 3, 1, 1);
			if (!stopped) {
				if (playing || forwardKey) {
					int next;
					// While the forward key is held, the frame advances only on ticks where bit 0
					// of cameraPan is set.
					if (forwardKey && 0 == (GameCanvas.cameraPan & 1)) {
						next = lockTimer;
					} else {
						next = (lockTimer + 1) % 110;
					}

					// clearTimer is the next slot to write, so reaching it means the newest frame
					// is already showing.
					if (next != clearTimer) {
						lockTimer = next;
					} else if (reverse) {
						// In reverse, the last frame is held for 22 ticks before leaving or
						// fading.
						++frameCounter;
						if (22 == frameCounter) {
							if (paused) {
								active = false;
							} else {
								reverse = false;
								fadeTimer = 8;
							}
						}
					} else {
						finished = true;
					}
				} else {
					// freezeTimer keeps the highest clearTimer reached. At 109 the ring counts as
					// full and the oldest frame sits at clearTimer; before that it sits at slot 0.
					int oldest = 109 == freezeTimer ? clearTimer : 0;

					if (lockTimer != oldest) {
						// Adding 110 before subtracting keeps the index non-negative when stepping
						// back from slot 0.
						lockTimer = (lockTimer + 110 - 1) % 110;
					}
				}
			}

			if (0 != (GameCanvas.keyState[4] & 64)) {
				if (paused) {
					active = false;
				} else if (0 >= fadeTimer) {
					reverse = false;
					fadeTimer = 8;
				}
			} else if (0 == (GameCanvas.keyState[4] & 4144)) {
				finished |= rewindKey | forwardKey;
			} else {
				finished = !finished;
				// Switching to play on the last frame restarts from the oldest one.
				if ((lockTimer + 1) % 110 == clearTimer) {
					lockTimer = 109 == freezeTimer ? clearTimer : 0;
				}

				reverse = false;
			}

			if (!paused) {
				drawFade();
				// Playback ends when fadeTimer equals 4, after a fade was started by setting it to
				// 8.
				if (!reverse && 4 == fadeTimer) {
					active = false;
				}
			}

		} else {
			GameCanvas.graphics.setClip(0, 20, 176, 168);
			if (!paused) {
				if (focusCar != null && !focusCar.finished) {
					stepCamera(focusCar.posX, focusCar.posY, focusOffsetX, 8388607, false, false);
				} else if (anchorPos != null) {
					stepCamera(anchorPos[0], anchorPos[1], focusOffsetY, 8388607, false, false);
				} else if (actionState != 1 && actionState != 9 && excludedUnit != null && !excludedUnit.finished && ((excludedUnit.flags & 1) == 0 && (excludedUnit.abilities & 2) != 0 && (excludedUnit.action != 38 || (0x1f8270L & 1L << excludedUnit.actionSubtype) == 0L) || (excludedUnit.flags & 1) != 0 && RaceCourse.currentCar != null)) {
					int cos = FixedMath.cos(excludedUnit.heading);
					int sin = FixedMath.sin(excludedUnit.heading);
					// This is velocity dotted with the heading vector. It falls below speed *
					// distanceLimit when travel is more than the angle 12 off the heading. Both
					// sides carry the same FixedMath scale.
					int forwardSpeed = excludedUnit.velX * cos + excludedUnit.velY * sin;
					int speed = FixedMath.distance(excludedUnit.velX, excludedUnit.velY);
					int dx = excludedUnit.posX - anchorX2;
					int dy = excludedUnit.posY - anchorY2;
					projectPoint(excludedUnit.posX, excludedUnit.posY, 0, mirrored);
					if ((excludedUnit.flags & 1) == 0 && forwardSpeed < speed * distanceLimit || (excludedUnit.flags & 1) != 0 && excludedUnit.action == 38 && (0xfe8002000L & 1L << excludedUnit.actionSubtype) != 0L) {
						animating = true;
					}

					// Animating ends when the unit's screen point leaves x 45..131 or y 45..163,
					// or when it is more than 512 world units from the anchor (512 squared is
					// 262144).
					if (clipX < 45 || clipX > 131 || clipY < 45 || clipY > 163 || dx * dx + dy * dy > 262144) {
						animating = false;
					}

					if (!animating) {
						anchorX2 = excludedUnit.posX;
						anchorY2 = excludedUnit.posY;
						clipY = 0;
						if (excludedUnit.side == 0) {
							clipX = 17;
						} else {
							clipX = -17;
						}

						int offset;
						int limit;
						if ((excludedUnit.flags & 1) != 0 && RaceCourse.currentCar != null && (excludedUnit.abilities2.sequenceIndex >> 1 == 52 || excludedUnit.abilities2.sequenceIndex >> 1 == 46 || excludedUnit.abilities2.sequenceIndex >> 1 == 51)) {
							offset = 46;
							limit = 8388607;
						} else {
							offset = 232;
							limit = 123;
						}

						lastFacing = excludedUnit.side;
						stepCamera(excludedUnit.posX, excludedUnit.posY, offset, limit, true, true);
					}
				} else if (actionState != 1 && actionState != 9) {
					if (lastFacing == 0) {
						clipX = 17;
					} else {
						clipX = -17;
					}

					clipY = 0;
					boolean follow = (inputFlags & 195) == 0 && (RaceCourse.bisectPath(22) & 195) == 0;
					stepCamera(RaceCourse.posX, RaceCourse.posY, 581, 305, true, follow);
				} else {
					stepCamera(RaceCourse.posX, RaceCourse.posY, 581, 305, false, true);
				}

				int offsetX;
				if (!mirrored) {
					offsetX = anchorX;
				} else {
					offsetX = -anchorX;
				}

				// Perspective scale shrinks as depth grows, and depth must stay above -38101 or
				// the divisor is zero or negative. Example: anchorY 0 gives scale 2823, so anchorX
				// 1000 sets scrollX to 88 - 43 = 45. 88 and 104 are the centre of the 176 by 208
				// screen.
				int depth = anchorY * 209 >> 8;
				int lift = anchorY * 148 >> 8;
				int scale = 107588608 / (depth - -38101);
				scrollX = 88 - (scale * offsetX >> 16);
				scrollY = 104 + (scale * lift >> 16);
				TileMapRenderer.clampScroll();
			}

			TileMapRenderer.drawFrame();
			// cellGrid rows hold [0] kind, [1..3] world x, y, z and [4..5] screen x, y. cellTimer
			// counts the filled rows.
			cellTimer = 0;
			// Cells of type 0 and 1 take one extra entry in the replay record
			int extraCount = 0;
			int shapeIndex = shapeData.length;

			while (shapeIndex-- > 0) {
				short[] shape = shapeData[shapeIndex];
				projectPoint(shape[1], shape[2], shape[3], false);
				short align = shape[4];
				int left = clipX + shape[5];
				// align uses the Graphics anchor bits: 8 right, 1 horizontal centre, 32 bottom, 2
				// vertical centre. shape[7] and shape[8] are width and height.
				if ((align & 8) != 0) {
					left -= shape[7];
				} else if ((align & 1) != 0) {
					left -= shape[7] >> 1;
				}

				boolean visible;
				// Only shapes overlapping the view, x 0..176 and y 20..188, get a cell.
				if (left < 176 && left + shape[7] >= 0) {
					int top = clipY + shape[6];
					if ((align & 32) != 0) {
						top -= shape[8];
					} else if ((align & 2) != 0) {
						top -= shape[8] >> 1;
					}

					if (top < 188 && top + shape[8] >= 20) {
						int[] cell = cellGrid[cellTimer];
						cell[0] = shape[0];
						cell[1] = shape[1];
						cell[2] = shape[2];
						cell[3] = shape[3];
						cell[4] = clipX;
						cell[5] = clipY;
						++cellTimer;
						visible = true;
					} else {
						visible = false;
					}
				} else {
					visible = false;
				}

				if (visible) {
					switch (cellGrid[cellTimer - 1][0]) {
					case 0:
					case 1:
						++extraCount;
						break;
					default:
						break;
					}
				}
			}

			int holderIndex = -1;
			// Cells from here on are units. The ball's cell is added after unitCells is taken, so
			// it gets no extra record entry.
			int shapeCells = cellTimer;

			int unitIndex = allUnits.length;
			while (unitIndex-- > 0) {
				Car unit = allUnits[unitIndex];
				if (!unit.finished && unit.enabled) {
					if (RaceCourse.currentCar == unit) {
						holderIndex = unitIndex;
					}

					int unitX = unit.posX;
					int unitY = unit.posY;
					// Kind 32 | unitIndex marks a unit cell and stores its index, which fits only
					// while allUnits has at most 32 entries.
					if (tryAddRect(32 | unitIndex, unitX, unitY, 0, unit.abilities2.anchor, 32, 32)) {
						unit.chooseAnimation();
						unit.drawFrame(cellGrid[cellTimer - 1][4], cellGrid[cellTimer - 1][5]);
						continue;
					}

					// Off-screen unit: draw an arrow at the screen edge
					unit.flush();
					boolean highlighted;
					boolean flashing;
					if (attackMode && unit == activeUnit) {
						highlighted = true;
						flashing = false;
					} else {
						// Off-screen arrows are drawn only for the active unit in attack mode or
						// for the player's auto target.
						if (!autoTarget || unit != autoTargets[GameCanvas.playerIndex]) {
							continue;
						}

						highlighted = false;
						flashing = (unit.distanceTravelled & 1) != 0;
					}

					int transform;
					int arrowX;
					int arrowY;
					int anchor;
					if (clipY < 20) {
						transform = 1;
						arrowX = FixedMath.min(172, FixedMath.max(4, clipX));
						arrowY = 20;
						anchor = 17;
					} else if (clipY > 188) {
						transform = 0;
						arrowX = FixedMath.min(172, FixedMath.max(4, clipX));
						arrowY = 188;
						anchor = 33;
					} else if (clipX < 0) {
						transform = 5;
						arrowX = 0;
						arrowY = -20 + FixedMath.min(184, FixedMath.max(24, clipY));
						anchor = 6;
					} else {
						// A point inside the view that still got no cell draws no arrow.
						if (clipX <= 176) {
							continue;
						}

						transform = 6;
						arrowX = 171;
						arrowY = -20 + FixedMath.min(184, FixedMath.max(24, clipY));
						anchor = 6;
					}

					// cursorImage rows are 5 pixels apart: 0 highlighted, 5 steady, 10 on odd
					// distanceTravelled so the arrow flashes.
					int frameY;
					if (highlighted) {
						frameY = 0;
					} else if (!flashing) {
						frameY = 5;
					} else {
						frameY = 10;
					}

					GameCanvas.drawRegionScaled(GameCanvas.graphics, cursorImage, 0, frameY, 8, 5, transform, arrowX, arrowY, anchor);
				}
			}

			int unitCells = cellTimer - shapeCells;
			if (RaceCourse.currentCar == null && RaceCourse.isDrivable()) {
				tryAddRect(3, RaceCourse.posX, RaceCourse.posY, RaceCourse.posZ, 3, 0, 0);
				RaceCourse.drawLapMarker();
			}

			int recordPos = 7;
			// The record is sized exactly: 7 header values, 3 per cell, one per unit cell and one
			// per kind 0 or 1 cell.
			int[] record = new int[recordPos + cellTimer * 3 + unitCells + extraCount];
			boolean recording = !paused && cameraReset;
			if (recording) {
				// Recording stops after recordingDelay frames. With a delay of 0 it goes on until
				// cameraReset is cleared elsewhere.
				if (0 != recordingDelay) {
					--recordingDelay;
					if (0 == recordingDelay) {
						cameraReset = false;
					}
				}

				record[0] = scrollX;
				record[1] = scrollY;
				record[2] = holderIndex;
			}

			if (cellTimer > 0) {
				int overlayIndex = -1;
				int ballIndex = -1;
				int remaining = cellTimer;

				int i = cellTimer;
				// Counting down leaves the lowest index of each kind.
				while (i-- > 0) {
					int type = cellGrid[i][0];
					if (type == 1) {
						overlayIndex = i;
						continue;
					}

					if (type == 3) {
						ballIndex = i;
					}
				}

				// Move these cells to the end so they are drawn last
				if (overlayIndex != -1) {
					// The ball goes after the overlay only when its height [3] is at least the
					// overlay's; otherwise it is sorted with the rest.
					if (ballIndex != -1 && cellGrid[ballIndex][3] >= cellGrid[overlayIndex][3]) {
						int[] swap = cellGrid[--remaining];
						cellGrid[remaining] = cellGrid[ballIndex];
						cellGrid[ballIndex] = swap;
					}

					int[] swap = cellGrid[--remaining];
					cellGrid[remaining] = cellGrid[overlayIndex];
					cellGrid[overlayIndex] = swap;
				}

				// Sort the rest by depth
				while (remaining-- > 1) {
					int j = remaining;
					while (j-- > 0) {
						if (cellGrid[j][2] < cellGrid[remaining][2]) {
							int[] swap = cellGrid[j];
							cellGrid[j] = cellGrid[remaining];
							cellGrid[remaining] = swap;
						}
					}
				}

				for (int cellIndex = 0; cellIndex < cellTimer; ++cellIndex) {
					if (recording) {
						// Bit 64 marks world x <= 0, so playback picks the same transform.
						record[recordPos++] = cellGrid[cellIndex][0] | (cellGrid[cellIndex][1] <= 0 ? 64 : 0);
						record[recordPos++] = cellGrid[cellIndex][4];
						record[recordPos++] = cellGrid[cellIndex][5];
					}

					int type = cellGrid[cellIndex][0];
					switch (type) {
					case 0:
					case 1:
						if (cellGrid[cellIndex][1] <= 0) {
							animator.flags = 0;
						} else {
							animator.flags = 2;
						}

						animator.draw(cellGrid[cellIndex][4], cellGrid[cellIndex][5], 1 - type, true);
						if (recording) {
							record[recordPos++] = animator.frame;
						}
						break;
					case 2:
						GameCanvas.graphics.drawImage(overlayImage, cellGrid[cellIndex][4], cellGrid[cellIndex][5], 36);
						break;
					case 3:
						RaceCourse.renderFrame(cellGrid[cellIndex][4], cellGrid[cellIndex][5]);
						break;
					default:
						int drawnIndex = cellGrid[cellIndex][0] & 31;
						Car drawn = allUnits[drawnIndex];
						if (recording) {
							record[recordPos++] = drawn.abilities2.frame << 3 | drawn.abilities2.flags;
						}

						drawn.draw(cellGrid[cellIndex][4], cellGrid[cellIndex][5]);
						break;
					}
				}
			}

			if (recording) {
				gridCells[clearTimer] = record;
				clearTimer = (clearTimer + 1) % 110;
				freezeTimer = FixedMath.max(clearTimer, freezeTimer);
				// record is already stored in the ring, so the ball fields filled in after the
				// store still reach the saved frame.
				record[3] = RaceCourse.posX;
				record[4] = RaceCourse.posY;
				record[5] = RaceCourse.posZ;
				record[6] = RaceCourse.renderer.frame;
			}

			GameCanvas.graphics.setClip(0, 0, 176, 208);
			if ((delayTicks & 8) != 0) {
				drawStatusBar();
				GameCanvas.graphics.setColor(6710886);
				GameCanvas.graphics.fillRect(0, 188, 176, 20);
				GameCanvas.graphics.setColor(3359812);
				GameCanvas.graphics.fillRect(0, 188, 176, 2);
				if (!paused) {
					GameCanvas.graphics.setColor(1127219);
					GameCanvas.graphics.fillRect(lastPos[21], lastPos[22], 74, 12);
					if (attackMode && activeUnit != null) {
						GameCanvas.drawText(activeUnit.label, lastPos[23], lastPos[24], 6);
						if ((activeUnit.mode & 8) != 0) {
							GameCanvas.graphics.setColor(16768256);
							GameCanvas.graphics.fillRect(lastPos[25], lastPos[26], 6, GameCanvas.lineHeight);
							GameCanvas.graphics.setColor(0);
							GameCanvas.graphics.drawRect(lastPos[25], lastPos[26], 6, GameCanvas.lineHeight - 1);
						}
					}
				}

				if (!paused) {
					if (attackMode && activeUnit != null && Car.aiState2[3] > 0) {
						int barX = lastPos[18];
						int barY = lastPos[19];
						GameCanvas.graphics.drawImage(bgImage, barX, barY, 20);
						// aiState2[3] acts as a fraction of 256; for example, 128 fills half of
						// lastPos[20] pixels.
						GameCanvas.drawRegionScaled(GameCanvas.graphics, energyBarFill, 0, 0, lastPos[20] * Car.aiState2[3] >> 8, 2, 0, barX + 1, barY + 1, 20);
					}

					if (mode == 4 && buttonImage != null) {
						GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonFocusImage, 0, 0, 76, 13, 1, lastPos[27], lastPos[29], 40);
						GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonFocusImage, 0, 0, 76, 13, 0, lastPos[27], lastPos[30], 40);
						int iconX = lastPos[28] + 8;
						GameCanvas.graphics.drawImage(iconA, iconX, lastPos[32], 3);
						GameCanvas.graphics.drawImage(iconB, iconX, lastPos[31], 3);
						int slotX = lastPos[28] + 16;

						for (int slot = 0; slot < 5; ++slot) {
							// This parses as (scores[2] >> (8 + 2 * slot)) & 3, a two-bit result
							// per slot. 1 and 2 pick the first or second 7-pixel mark in
							// buttonImage; 0 and 3 draw nothing.
							int firstResult = scores[2] >> 8 + (slot << 1) & 3;
							int secondResult = scores[3] >> 8 + (slot << 1) & 3;
							int markX = slotX + 5;
							if (firstResult == 1) {
								GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonImage, 0, 0, 7, 7, 0, markX, lastPos[32], 3);
							} else if (firstResult == 2) {
								GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonImage, 7, 0, 7, 7, 0, markX, lastPos[32], 3);
							}

							if (secondResult == 1) {
								GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonImage, 0, 0, 7, 7, 0, markX, lastPos[31], 3);
							} else if (secondResult == 2) {
								GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonImage, 7, 0, 7, 7, 0, markX, lastPos[31], 3);
							}

							slotX += 12;
						}
					} else if (mode == 5 && buttonImage != null) {
						GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonPressImage, 0, 0, 28, 13, 1, lastPos[33], lastPos[35], 40);
						GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonPressImage, 0, 0, 28, 13, 0, lastPos[33], lastPos[36], 40);
						int iconX = lastPos[34] + 8;
						GameCanvas.graphics.drawImage(iconA, iconX, lastPos[38], 3);
						GameCanvas.graphics.drawImage(iconB, iconX, lastPos[37], 3);
						int markX = lastPos[34] + 16 + 5;
						// Mode 5 has a single result slot in bits 18 and 19.
						int firstResult = scores[2] >> 18 & 3;
						int secondResult = scores[3] >> 18 & 3;
						if (firstResult == 1) {
							GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonImage, 0, 0, 7, 7, 0, markX, lastPos[38], 3);
						} else if (firstResult == 2) {
							GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonImage, 7, 0, 7, 7, 0, markX, lastPos[38], 3);
						}

						if (secondResult == 1) {
							GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonImage, 0, 0, 7, 7, 0, markX, lastPos[37], 3);
						} else if (secondResult == 2) {
							GameCanvas.drawRegionScaled(GameCanvas.graphics, buttonImage, 7, 0, 7, 7, 0, markX, lastPos[37], 3);
						}
					} else if (GameCanvas.cursorState[8] == 1) {
						// Overview map outline
						GameCanvas.graphics.setColor(16777215);
						GameCanvas.graphics.drawRect(lastPos[39] - 30, lastPos[40] - 21, 30, 42);
						GameCanvas.graphics.drawRect(lastPos[39], lastPos[40] - 21, 30, 42);
						GameCanvas.graphics.drawRect(lastPos[39] - 30, lastPos[40] - 12, 8, 24);
						GameCanvas.graphics.drawRect(lastPos[39] + 30 - 8, lastPos[40] - 12, 8, 24);
						GameCanvas.graphics.drawRect(lastPos[39] - 30, lastPos[40] - 4, 2, 8);
						GameCanvas.graphics.drawRect(lastPos[39] + 30 - 2, lastPos[40] - 4, 2, 8);
						GameCanvas.graphics.drawArc(lastPos[39] - 5, lastPos[40] - 5, 10, 10, 0, 360);
						// Bit 16 of cameraPan decides which side's units draw last and so on top.
						if (!paused && 0 != (GameCanvas.cameraPan & 16)) {
							drawUnits(0);
							drawUnits(1);
						} else {
							drawUnits(1);
							drawUnits(0);
						}

						toScreen(RaceCourse.posX, RaceCourse.posY);
						drawMarker(lastAttackX, dropTimer);
					}
				}
			} else if (GameCanvas.repaintFlag != 0) {
				GameCanvas.graphics.setColor(6710886);
				GameCanvas.graphics.fillRect(0, 0, 176, 20);
				GameCanvas.graphics.fillRect(0, 188, 176, 20);
				GameCanvas.graphics.setColor(3359812);
				GameCanvas.graphics.fillRect(0, 18, 176, 2);
				GameCanvas.graphics.fillRect(0, 188, 176, 2);
			}

			GameCanvas.tickMessage(104, true);
			if (0 != fadeTimer2) {
				// Banner that opens, shows the score and status text, then closes
				if (fadeTimer2 <= 44) {
					int bandHeight;
					if (fadeTimer2 >= 42) {
						bandHeight = (44 - fadeTimer2) * 17 / 2;
					} else if (2 < fadeTimer2) {
						bandHeight = 17;
					} else {
						bandHeight = fadeTimer2 * 17 / 2;
					}

					int upper = 136 - (bandHeight >> 1);
					int lower = upper + bandHeight;
					if (2 < fadeTimer2 && fadeTimer2 < 42) {
						int textX = 0;
						int textWidth = GameCanvas.measureText(statusText) + 2;
						int lineWidth;
						// Lines and text slide in over ticks 41 and 40 and out over ticks 5 to 3,
						// in thirds of their width. With inputFlags bit 4 the text enters from the
						// right, otherwise from the left.
						if (fadeTimer2 > 39) {
							lineWidth = (42 - fadeTimer2) * 176 / 3;
							if (GameCanvas.screenMode != 128) {
								textX = (42 - fadeTimer2) * textWidth / 3;
							}
						} else if (fadeTimer2 > 5) {
							lineWidth = 176;
							if (GameCanvas.screenMode != 128) {
								textX = textWidth;
							}
						} else {
							lineWidth = (fadeTimer2 - 2) * 176 / 3;
							if (GameCanvas.screenMode != 128) {
								textX = (fadeTimer2 - 2) * textWidth / 3;
							}
						}

						GameCanvas.graphics.setColor(13421772);
						GameCanvas.graphics.fillRect(176 - lineWidth, upper - 1, lineWidth, 1);
						GameCanvas.graphics.fillRect(0, lower, lineWidth, 1);
						if (GameCanvas.screenMode != 128) {
							if ((inputFlags & 4) != 0) {
								textX = 176 - textX;
							} else {
								textX -= textWidth;
							}
						}

						if (lineWidth == 176) {
							GameCanvas.graphics.drawImage(GameCanvas.glyphImages[0], 20, 136, 6);
							GameCanvas.graphics.drawImage(GameCanvas.glyphImages[1], 156, 136, 10);
							if (GameCanvas.screenMode == 128) {
								// Here the low 8 bits of scores[2] and [3] are the scores; mode
								// 5 adds scores[4] and [5].
								int firstScore = scores[2] & 255;
								int secondScore = scores[3] & 255;
								if (mode == 5) {
									firstScore += scores[4];
									secondScore += scores[5];
								}

								GameCanvas.setRenderer(GameCanvas.frameBox, GameCanvas.bottomPanelData);
								GameCanvas.drawText(String.valueOf(firstScore), 60, 136, 10);
								GameCanvas.drawText(String.valueOf(secondScore), 116, 136, 6);
								GameCanvas.setRenderer(GameCanvas.config, GameCanvas.decodeTableA);
								GameCanvas.drawText("-", 88, 136, 3);
							} else {
								GameCanvas.setRenderer(GameCanvas.frameBox, GameCanvas.bottomPanelData);
								if (paused || 0 == (inputFlags & 8) || 0 == (GameCanvas.cameraPan & 4)) {
									GameCanvas.drawText(String.valueOf(scores[0]), 60, 136, 10);
								}

								if (paused || 0 == (inputFlags & 4) || 0 == (GameCanvas.cameraPan & 4)) {
									GameCanvas.drawText(String.valueOf(scores[1]), 116, 136, 6);
								}

								GameCanvas.setRenderer(GameCanvas.config, GameCanvas.decodeTableA);
								GameCanvas.drawText("-", 88, 136, 3);
								GameCanvas.drawText(statusText, textX + 1, lower + 6 + 2, 20);
							}
						}
					}
				}

				if (!paused) {
					--fadeTimer2;
				}
			}

			drawFade();
			if (!paused && !active) {
				if ((delayTicks & 8) == 0) {
					GameCanvas.errorCode = 349;
					GameCanvas.nextState = -1;
					GameCanvas.drawHud();
				}

				if (0 == (GameCanvas.cameraPan & 8)) {
					GameCanvas.graphics.setColor(1127219);
					GameCanvas.graphics.fillRect(171, 206, 1, 1);
					GameCanvas.graphics.fillRect(170, 205, 3, 1);
					GameCanvas.graphics.fillRect(169, 204, 5, 1);
					GameCanvas.graphics.fillRect(168, 203, 7, 1);
				}
			}

			// Pause is latched only after the frame is drawn. During playback the same key leaves
			// replay once paused.
			if (!paused && 0 != (GameCanvas.keyState[4] & 64)) {
				paused = true;
			}
		}
	}
}
