import javax.microedition.lcdui.Image;

public final class GameState {

	private static final void prepareTurn(boolean swapIntent) {
		// Relinking is skipped only when the side is unchanged, no swap is requested and the low
		// four bits of cameraPan are nonzero.
		if (currentSide == otherSide && !swapIntent && (GameCanvas.cameraPan & 0xf) != 0) {
			return;
		}
		int eligibleStart;
		int eligibleBase;
		currentSide = otherSide;
		// 根据当前侧别确定单位起始索引和阶段起点
		if (currentSide == 0) {
			eligibleStart = 0;
			eligibleBase = 11;
		} else {
			eligibleStart = 11;
			eligibleBase = 0;
		}
		if (currentSide == 0) {
			setCameraBounds(currentSide, 1);
		} else {
			setCameraBounds(currentSide, 0);
		}
		// 清空所有单位的链接状态
		for (int slot = allUnits.length; slot-- > 0;) {
			allUnits[slot].linkedUnit = null;
		}
		Car reserved = null;
		// The excluded unit claims a target first with forceEnemyOnly, before the regular
		// candidates take theirs.
		if (excludedUnit != null && excludedUnit == activeUnits[1 - currentSide] && (currentSide == 1) ^ excludedUnit.posX < cooldowns[currentSide][2]) {
			reserved = excludedUnit;
			linkNearestUnit(eligibleStart, reserved, true, true);
		}
		boolean allowCrossSide = actionState == 2;
		for (int i = 11; i-- > 0;) {
			Car candidate = allUnits[eligibleBase + i];
			if ((candidate.flags & 1) != 0 || candidate.posX < minX || candidate.posX > maxX || candidate.posY < gravityTimer || candidate.posY > dropDelay || (candidate.distanceTravelled & 1) != 0 || candidate.finished || candidate == reserved) {
				continue;
			}
			linkNearestUnit(eligibleStart, candidate, allowCrossSide, false);
		}
		// After the other candidates are linked, the reserved unit is searched again without the
		// position restriction.
		if (reserved != null) {
			reserved.linkedUnit = null;
			linkNearestUnit(eligibleStart, reserved, true, false);
		}
	}

	private static final void linkNearestUnit(int baseIndex, Car source, boolean checkRange, boolean forceEnemyOnly) {
		// Start at 2^23 - 1 so the first eligible target always wins.
		int bestDist = 8388607;
		for (int i = 0; i < 11; i++) {
			Car target = allUnits[baseIndex + i];
			// A target that is already linked is skipped, so each target pairs with at most one
			// source. With forceEnemyOnly, side-0 targets must have posX <= source.posX and side-1
			// targets posX > source.posX.
			if (target.action != 17 || target.linkedUnit != null || (target.flags & 1) != 0 || target.finished || forceEnemyOnly && (target.side == 1) ^ target.posX > source.posX) {
				continue;
			}
			if (checkRange) {
				int dx = source.posX - target.targetX2;
				int dy = source.posY - target.targetY2;
				if (FixedMath.abs(dx) > target.getCoverMask() || FixedMath.abs(dy) > target.getAlertMask()) {
					continue;
				}
			}
			int dist = FixedMath.distance(source.posX - target.posX, source.posY - target.posY);
			if (dist < bestDist) {
				// Switching to a nearer target releases the previous one so it can be claimed by a
				// later source.
				if (source.linkedUnit != null) {
					source.linkedUnit.linkedUnit = null;
				}
				source.linkedUnit = target;
				target.linkedUnit = source;
				bestDist = dist;
			}
		}
	}

	/**
	 * At least one unit on the side must be unfinished, or this loop never returns. The scan moves
	 * downward from slot 10 - cursor % 11.
	 */
	private static Car nextIdleUnit() {
		int baseIndex;
		if (side == 0) {
			baseIndex = 0;
		} else {
			baseIndex = 11;
		}
		int index = 11 - cursor % 11;
		while (true) {
			if (index == 0) {
				index = 11;
			} else {
				index--;
			}
			Car candidate = allUnits[index + baseIndex];
			if (!candidate.finished) {
				return candidate;
			}
		}
	}

	private static final void centerView() {
		Car.setCameraId(181);
		if (actionState == 16) {
			Car.activeUnit = findNearestUnit(GameCanvas.playerIndex, 1, true, true);
			for (int slot = allUnits.length; slot-- > 0;) {
				Car unit = allUnits[slot];
				if ((unit.flags & 1) != 0) {
					continue;
				}
				allUnits[slot].pickStyle(false);
				allUnits[slot].setState(37, false);
			}
			if (Car.activeUnit.posX < 0) {
				Car.cameraX = -6720;
			} else {
				Car.cameraX = 6720;
			}
			Car.cameraY = 8704;
			return;
		}
		if ((inputFlags & 4) == 0 ^ (excludedUnit.side == 1)) {
			Car.activeUnit = excludedUnit;
		} else if (backupUnit != null && (inputFlags & 4) == 0 ^ (backupUnit.side == 1)) {
			Car.activeUnit = backupUnit;
		} else {
			Car.activeUnit = findNearestUnit(1 - excludedUnit.side, 1, true, true);
		}
		Car.activeUnit.pickStyle(true);
		Car.activeUnit.setState(37, false);
		int kind;
		// An extraK of 5 is passed to the group as 3, and other values are passed unchanged.
		if (Car.activeUnit.extraK == 5) {
			kind = 3;
		} else {
			kind = Car.activeUnit.extraK;
		}
		Car[] group = findNearestUnits(Car.activeUnit.side, 4, 1, true, true);
		for (int slot = group.length; slot-- > 0;) {
			if (group[slot] == Car.activeUnit) {
				continue;
			}
			group[slot].extraK = kind;
			group[slot].setState(37, false);
		}
		// hi is decremented before use, so indices lo .. hi-1 are touched, e.g. slot 0 gives
		// 12..21.
		int lo = 11 - Car.activeUnit.slot + 1;
		int hi = 11 - Car.activeUnit.slot + 11;
		while (hi-- > lo) {
			allUnits[hi].setState(37, false);
		}
		if (Car.activeUnit.extraK == 0) {
			Car.cameraY = Car.activeUnit.posY;
		} else if (Car.activeUnit.posY > 0) {
			Car.cameraY = 7904;
		} else {
			Car.cameraY = -7904;
		}
		// The camera's X is clamped to ±11840.
		if (Car.activeUnit.posX < -11840) {
			Car.cameraX = -11840;
		} else if (Car.activeUnit.posX > 11840) {
			Car.cameraX = 11840;
		} else {
			Car.cameraX = Car.activeUnit.posX;
		}
		Car.counterN = 0;
	}

	private static final void placeLeaders(Car leader) {
		if (side == 0) {
			anchorX = 11904;
			RaceCourse.setPosition(10624, 0, 36, true);
		} else {
			anchorX = -11904;
			RaceCourse.setPosition(-10624, 0, 36, true);
		}
		anchorY = 0;
		focusCar = null;
		anchorPos = new int[2];
		anchorPos[0] = anchorX;
		anchorPos[1] = anchorY;
		Car.setCameraId(136);
		// The opposing leader is always the first unit of otherSide.
		Car enemy = allUnits[otherSide * 11];
		if (side == 0) {
			leader.posX = RaceCourse.posX - 512;
			leader.posY = 256;
			leader.heading = 0;
			enemy.posX = 13440;
			enemy.posY = 0;
			enemy.heading = 128;
		} else {
			leader.posX = RaceCourse.posX + 512;
			leader.posY = 256;
			leader.heading = 128;
			enemy.posX = -13440;
			enemy.posY = 0;
			enemy.heading = 0;
		}
		activeUnits[side] = leader;
		activeUnits[otherSide] = enemy;
		if (leader.side == GameCanvas.playerIndex) {
			leader.setState(7, true);
			enemy.setState(36, true);
			setFocusUnit(leader);
		} else {
			leader.setState(28, true);
			enemy.setState(11, true);
			setFocusUnit(enemy);
		}
		Car.setInputState(66, 0);
		Car.setInputState(66, 1);
	}

	/**
	 * The copy object is prev.attacker. Its attacker is cleared after use and it replaces prev in
	 * allUnits at armor + slot.
	 */
	public static final Car copyUnit(Car prev) {
		Car copy = prev.attacker;
		copy.armor = prev.armor;
		copy.flags = prev.flags;
		copy.posX = prev.posX;
		copy.posY = prev.posY;
		copy.targetX2 = prev.targetX2;
		copy.targetY2 = prev.targetY2;
		copy.lastIndex = prev.lastIndex;
		copy.enabled = prev.enabled;
		copy.curSample = 0;
		copy.attacker = null;
		// Flag bit 1 selects state 32, otherwise 17, the same rule used in reorderUnits and
		// restoreUnits.
		if ((copy.flags & 1) != 0) {
			copy.setState(32, true);
		} else {
			copy.setState(17, true);
		}
		copy.resetTargetMode();
		prev.abilities2 = null;
		copy.initSprite();
		allUnits[copy.armor + copy.slot] = copy;
		GameCanvas.swapCells(prev.speed, copy.speed);
		return copy;
	}

	public static final void restoreUnits(boolean restoreAll, boolean markDamaged) {
		int baseIndex;
		// Restores the side opposite the player.
		if (GameCanvas.playerIndex == 0) {
			baseIndex = 11;
		} else {
			baseIndex = 0;
		}
		for (int i = 0; i < 11; i++) {
			Car shadow = allUnits[i + baseIndex];
			// Unless restoreAll is set, slots at or beyond cursorState[20] are marked finished.
			if (!restoreAll && i >= GameCanvas.cursorState[20]) {
				shadow.finished = true;
				continue;
			}
			if (!shadow.finished) {
				continue;
			}
			shadow.finished = false;
			if (!markDamaged) {
				continue;
			}
			if (shadow.currentEvent == -1) {
				if (shadow.indexG == -1 || shadow.indexG == 38 || shadow.indexG == 19) {
					if ((shadow.flags & 1) != 0) {
						shadow.setState(32, true);
					} else {
						shadow.setState(17, true);
					}
				} else {
					shadow.setState(shadow.indexG, true);
				}
			}
			if (shadow.indexG != -1) {
				continue;
			}
			shadow.posX = shadow.targetX2;
			shadow.posY = shadow.targetY2;
		}
	}

	// 按编队表重排单位，并复制标记为待复制的单位
	private static final void reorderUnits(int baseSlot) {
		int formationBase = baseSlot << 4;
		int unitBase = baseSlot * 11;
		int[][] snapshots = new int[11][];
		int storedCount = 0;
		// Six entries hold at most three original/copy label pairs.
		String[] duplicateLabels = new String[6];
		for (int offset = 0; offset < 11; offset++) {
			Car cell = GameCanvas.cells[offset + formationBase];
			Car unit = allUnits[offset + unitBase];
			if (cell != unit) {
				if (offset < 10) {
					int[] data = new int[6];
					data[0] = cell.flags;
					data[1] = cell.posX;
					data[2] = cell.posY;
					data[3] = cell.targetX2;
					data[4] = cell.targetY2;
					data[5] = cell.lastIndex;
					snapshots[cell.armor] = data;
				}
				int oldFlags = cell.flags;
				int[] data = snapshots[offset];
				if (data == null) {
					cell.flags = unit.flags;
					cell.posX = unit.posX;
					cell.posY = unit.posY;
					cell.targetX2 = unit.targetX2;
					cell.targetY2 = unit.targetY2;
					cell.lastIndex = unit.lastIndex;
				} else {
					cell.flags = data[0];
					cell.posX = data[1];
					cell.posY = data[2];
					cell.targetX2 = data[3];
					cell.targetY2 = data[4];
					cell.lastIndex = data[5];
				}
				cell.armor = offset;
				if (cell.curSample != 2) {
					allUnits[offset + unitBase] = cell;
					if ((cell.flags & 1) != 0) {
						cell.initSprite();
						cell.setState(32, true);
					} else if ((oldFlags & 1) != 0) {
						cell.initSprite();
						cell.setState(17, true);
					}
					continue;
				}
			}
			if (cell.curSample != 2) {
				continue;
			}
			Car copy = copyUnit(cell);
			duplicateLabels[storedCount++] = cell.label;
			duplicateLabels[storedCount++] = copy.label;
		}
		if (storedCount > 0 && mode != 4 && mode != 5) {
			labels = new String[storedCount];
			// Copies' labels fill the first half and originals the second, e.g. storedCount 4
			// gives [copy0, copy1, orig0, orig1].
			int half = storedCount >> 1;
			for (int i = 0; i < half; i++) {
				labels[i] = duplicateLabels[(i << 1) + 1];
				labels[i + half] = duplicateLabels[i << 1];
			}
			flashTimer = 33;
		}
	}

	public static final void syncStatus(boolean freezeAtZero) {
		if (freezeAtZero) {
			// The mask clears bits 0-5 and everything above bit 11, so bit 12 (4096) from an
			// earlier call is cleared too.
			GameCanvas.boardState[GameCanvas.nextLevel][2] &= 0xfc0;
			int diff = scores[GameCanvas.nextLevel] - scores[GameCanvas.playerIndex];
			if (diff <= -2) {
				GameCanvas.boardState[GameCanvas.nextLevel][2] |= 9;
			} else if (diff == -1) {
				GameCanvas.boardState[GameCanvas.nextLevel][2] |= 25;
			} else if (diff == 0) {
				GameCanvas.boardState[GameCanvas.nextLevel][2] |= 4096;
			} else if (diff == 1) {
				GameCanvas.boardState[GameCanvas.nextLevel][2] |= 38;
			} else {
				GameCanvas.boardState[GameCanvas.nextLevel][2] |= 29;
			}
		}
		// Track data is rebuilt only for a side whose cached value differs from boardState.
		boolean dirty0 = Car.scratchIntPair[GameCanvas.playerIndex] != GameCanvas.boardState[GameCanvas.playerIndex][2];
		boolean dirty1 = Car.scratchIntPair[GameCanvas.nextLevel] != GameCanvas.boardState[GameCanvas.nextLevel][2];
		if (dirty0 || dirty1) {
			if (!freezeAtZero) {
				GameCanvas.loadTables();
			}
			GameCanvas.openResource("/s");
			GameCanvas.loadData(0, 366);
			GameCanvas.closeResource();
			if (dirty0) {
				Car.initTrack(GameCanvas.playerIndex);
			}
			if (dirty1) {
				Car.initTrack(GameCanvas.nextLevel);
			}
			GameCanvas.releaseData();
			GameCanvas.packedLevelC = null;
			GameCanvas.columnWeights = null;
			GameCanvas.currentProfile = null;
		}
	}

	/**
	 * With signBit nonzero this returns the larger of a and -b, e.g. a=-5, b=3 gives -3.
	 */
	private static final int signedMin(int signBit, int a, int b) {
		if (signBit == 0) {
			if (a < b) {
				return a;
			}
			return b;
		}
		if (a > -b) {
			return a;
		}
		return -b;
	}

	/**
	 * With signBit nonzero this returns the smaller of a and -b.
	 */
	private static final int signedMax(int signBit, int a, int b) {
		if (signBit == 0) {
			if (a > b) {
				return a;
			}
			return b;
		}
		if (a < -b) {
			return a;
		}
		return -b;
	}

	public static final void setActiveSide(int sideIndex, boolean swapped) {
		// swapped inverts the mapping, so index 1 with swapped set gives side 0.
		if (sideIndex == 0 ^ swapped) {
			side = 0;
			otherSide = 1;
		} else {
			side = 1;
			otherSide = 0;
		}
	}

	private static final void applyMirror(boolean mirror) {
		// mirrorTrack runs only when the flag changes, so repeated calls with the same value do
		// not flip the track back.
		if (mirrored != mirror) {
			mirrored = mirror;
			Car.mirrorTrack();
		}
		if (mirrored) {
			// The two values trade places between the mirrored and normal states.
			Car.frameIndex = 74760;
			Car.counter = 18692;
		} else {
			Car.frameIndex = 18692;
			Car.counter = 74760;
		}
	}

}
