public final class Car
{

  
  private final int computeAttackFlags()
  {
    // Mirroring x lets both sides test the same bands.
    int relX = (side == 0) ? posX : -posX;
    int band;
    // Order matters: the band-4 test runs before the band-16 test, so a unit past 8320 but outside
    // the |posY| <= 5161 strip gets 4.
    if (relX < -6720) { band = 1; } else
    if (relX > 6400 && (posY < -5161 || posY > 5161)) { band = 4; } else
    if (relX > 8320)  { band = 16; } else
    if (relX > 4480)  { band = 8; } else
                      { band = 2; }
    int opp = 1 - side;
    Car rival;
    boolean rivalCovers = (rival = GameState.activeUnits[opp]) != null
                       && rival.action != 18
                       && (GameState.sideScores[opp][3] - GameState.sideScores[side][3]) * 181 <= 1792;
    // The result is one band bit (1, 2, 4, 8 or 16) combined with exactly one of 256, 32, 64 or
    // 128.
    if (band == 1 && (rivalCovers || RaceCourse.posZ >= 428)) { return band | 256; }
    if (!rivalCovers)                                 { return band | 32; }
    // Dot product of the heading with the vector to the rival; it is positive when the rival is
    // ahead of this car.
    int bearing = FixedMath.cos(heading) * (rival.posX - posX) + FixedMath.sin(heading) * (rival.posY - posY);
    if (bearing > 0)                                  { return band | 64; }
    return band | 128;
  }
  
  /**
   * The velX and velY parameters shadow the fields, so the prediction offsets the passed
   * velocities, not this car's.
   */
  private final int[] predictTargetPosition(int timeStep, int velX, int velY,
                                            boolean forceModel, boolean inverseModel)
  {
    int[] out = new int[3];
    int zero = 0;
    // aiState 0 and 1 both map to model 0, 2 maps to 1, and 3 and 4 both map to 2. From 4 upward
    // the index is aiState - 2.
    int modelIdx = (aiState == zero) ? aiState
                 : (aiState < 4)     ? aiState - 1
                 :                     aiState - 2;
    int baseOffset;
    // Four tables are chosen by the two flags, each with 6 bytes per time step and 60 or 48 bytes
    // per model. With both flags, aiState 2 and timeStep 1, the offset is 288 + 60 + 6 = 354,
    // reading bytes 357 to 359.
    if (forceModel && inverseModel) {
      baseOffset = 288 + modelIdx * 60 + timeStep * 6;
    } else if (!forceModel && inverseModel) {
      baseOffset = 108 + modelIdx * 60 + timeStep * 6;
    } else if (forceModel && !inverseModel) {
      baseOffset = 612 + modelIdx * 48 + timeStep * 6;
    } else {
      baseOffset = 468 + modelIdx * 48 + timeStep * 6;
    }
    // Java bytes are signed, so a, b and c lie in -128..127.
    int a = GameState.boardBytes[baseOffset + 3];
    int b = (int)GameState.boardBytes[baseOffset + 4];
    int c = (int)GameState.boardBytes[baseOffset + 5];
    // Negating a for side 1 lets both sides share one table.
    if (side == 1)
      a = -a;
    out[2] = c * 65536 / 3672;
    // Reads as ((b * -38101) << 8) / ((b * 209 + 62199664) >> 8). out[1] must be set before
    // out[0], which depends on it.
    out[1] = velY + (b * -38101 << 8) / ((b * 209) + 62199664 >> 8);
    // Subtracting the negative constant adds it.
    out[0] = velX + a * ((out[1] * 209) - -9753856) / 420268;
    return out;
  }
  
  private final boolean shouldRetreat()
  {
    if (!GameState.extended && (GameCanvas.keyState[0] & 131072) != 0 && side == GameCanvas.playerIndex && GameState.sideScores[side][5] == 0) return true;
    int start = (side == 1) ? 13440 : -13440;
    if (FixedMath.distance(RaceCourse.posX - start, RaceCourse.posY) < FixedMath.distance(posX - start, posY) &&
        (GameState.activeUnits[side] == null || GameState.activeUnits[side] == this || (GameState.activeUnits[side].abilities & 4) == 0)) return true;
    if (GameState.activeUnits[side] == this) {
      int dx = (side == 0) ? GameState.activeUnits[side].posX - -13440 : GameState.activeUnits[side].posX - 13440;
      int dy = GameState.activeUnits[side].posY;
      int dist = FixedMath.distance(dx, dy);
      if ((GameState.activeUnits[1 - side] != null && GameState.sideScores[side][3] >= GameState.sideScores[1 - side][3] &&
          (GameState.sideScores[side][3] != 40 || GameState.sideScores[side][4] >= GameState.sideScores[1 - side][4])) &&
          ((dx << 8 >= -dist * FixedMath.cos(32) || side != 1) && (dx << 8 <= dist * FixedMath.cos(32) || side != 0) ||
           dx * FixedMath.cos(GameState.activeUnits[1 - side].heading) + dy * FixedMath.sin(GameState.activeUnits[1 - side].heading) >= 0 ||
           ((GameCanvas.screenMode & 0x14) != 0 && dist >= 1536 + GameCanvas.cursorState[20] * 6144 / 11))) return false;
      return true; }
    if (GameState.activeUnits[1 - side] != null) {
      int dx = (side == 0) ? -(GameState.activeUnits[1 - side].posX - -13440) : GameState.activeUnits[1 - side].posX - 13440;
      int dist = FixedMath.distance(dx, GameState.activeUnits[1 - side].posY);
      if (GameState.activeUnits[side] == this || GameState.activeUnits[side] == null ||
          !(side == 0 && RaceCourse.posX < -7808 || side == 1 && RaceCourse.posX > 7808) ||
          (GameState.activeUnits[1 - side].abilities & 2) == 0 ||
          !((dx << 8 < -dist * FixedMath.cos(32) && side == 1) || (dx << 8 > dist * FixedMath.cos(32) && side == 0)) ||
          !(RaceCourse.posX < GameState.laneLimits[1 - side] + 256 && RaceCourse.posX > GameState.laneLimits[1 - side] - 256) ||
          (FixedMath.distance(GameState.activeUnits[1 - side].posX - posX, GameState.activeUnits[1 - side].posY - posY) >=
           FixedMath.distance(GameState.activeUnits[side].posX - posX, GameState.activeUnits[side].posY - posY))) return false;
      return true; }
    return false;
  }

  private final void updateTargetInfo()
  {
    aimX = RaceCourse.posX - posX;
    aimY = RaceCourse.posY - posY;
    bitsLeft = FixedMath.distance(aimX, aimY);
    abilities = 0;
    delayA = posX;
    delayB = posY;
    if (animFrame != 0) {
      // When aggressive the target is an absolute point; otherwise it is already an offset from
      // this car.
      int dx = aggressive ? targetX - posX : targetX;
      int dy = aggressive ? targetY - posY : targetY;
      targetDist = FixedMath.distance(dx, dy);
      if (targetDist != 0) {
        // Moves the delayed position toward the target by about animFrame * 6. With animFrame 136
        // and targetDist 1000, scale is 208, so dx 1000 adds 812.
        int scale = animFrame * 6 << 8;
        scale /= targetDist;
        delayA += dx * scale >> 8;
        delayB += dy * scale >> 8;
      }
    }
    // Bit 4 implies bits 2 and 1, because it requires bitsLeft <= 240.
    int dot = aimX * FixedMath.cos(heading) + aimY * FixedMath.sin(heading);
    if (dot >= 0 || bitsLeft <= 240) abilities |= 1;
    if (bitsLeft <= 960 && (dot >= 0 || bitsLeft <= 480)) {
      abilities |= 2;
      if (RaceCourse.posZ <= 214 && bitsLeft <= 240 &&
          (dot >= 0 || bitsLeft <= 120) && (RaceCourse.currentCar == null || RaceCourse.currentCar == this)) {
        abilities |= 4;
      }
    }
  }

  public final int getCoverMask()
  {
    if ((flags & 6) != 0) return 3840;
    if ((flags & 56) != 0) return 3840;
    if ((flags & 192) != 0) return 1280;
    return 0;
  }
  
  public final int getAlertMask()
  {
    if ((flags & 6) != 0) return 4352;
    if ((flags & 56) != 0) return 4352;
    if ((flags & 192) != 0) return 4352;
    return 0;
  }
  
  /**
   * A fresh press sets animFrame to 181, and instanceCount keeps it there for up to eleven more
   * calls before it falls to 136.
   */
  private final void updateAlertState()
  {
    if (GameState.activeUnit == this) {
      if ((GameCanvas.keyState[1] & 0x1ef0f) == 0 && (aiState2[1] == 1 || (abilities & 2) == 0 || (abilities & 4) != 0)) {
        animFrame = 0;
      } else if ((GameCanvas.keyState[6] & 0x1ef0f) != 0) {
        instanceCount = 0;
        animFrame = 181;
        GameState.onLevelAdvance(2);
      } else if (animFrame >= 181 && instanceCount < 11) {
        instanceCount++;
        animFrame = 181;
      } else {
        animFrame = 136;
      }
    }
  }
  
  private final void applyTurnInput()
  {
    if (GameState.activeUnit == this && aiState2[1] == 1 && (GameCanvas.keyState[1] & 0x1ef0f) != 0) {
      int dx = 0;
      int dy = 0;
      if ((GameCanvas.keyState[1] & frameIndex) != 0)     { dx = -256; } else
      if ((GameCanvas.keyState[1] & counter) != 0)        { dx = 256; }
      if ((GameCanvas.keyState[1] & 114690) != 0)         { dy = -256; } else
      if ((GameCanvas.keyState[1] & 1793) != 0)           { dy = 256; }
      if (0 != dx || 0 != dy) {
        setGoal(dx, dy, false, false);
        if (16 == GameCanvas.screenMode && 1 == GameState.levelIndex) {
          int oldPhase = GameState.stepPhase;
          if (0 < dx) {
            if (0 < dy)                          { GameState.stepPhase |= 1; } else
            if (dy < 0)                          { GameState.stepPhase |= 2; } else
                                                 { GameState.stepPhase |= 4; }
          } else if (dx < 0) {
            if (0 < dy)                          { GameState.stepPhase |= 8; } else
            if (dy < 0)                          { GameState.stepPhase |= 16; } else
                                                 { GameState.stepPhase |= 32; }
          } else {
            if (0 < dy)                          { GameState.stepPhase |= 64; } else
            if (dy < 0)                          { GameState.stepPhase |= 128; }
          }
          int bits = 0;
          int bit = 1;
          // Counts distinct directions among the eight low bits of stepPhase; five of them end the
          // stage.
          while (256 != bit) { if (0 != (GameState.stepPhase & bit)) bits++; bit <<= 1; }
          // The clip plays only when this input adds a new direction bit.
          if (oldPhase != GameState.stepPhase)       { MusicMidlet.playClip(0, false); }
          if (5 <= bits)                         { GameState.checkStageEnd(); }
        }
      }
    }
  }
  
  /**
   * aiState2 holds: [0] the cameraPan of the last change, [1] the state code, [2] a press counter,
   * [3] a charge capped at 256, and [4] and [5] counters changed by updateKeyCounters.
   */
  private final void updateCombatState(int input)
  {
    if (GameState.activeUnit == this || action == 5) {
      if (GameState.extended) {
        if ((GameCanvas.keyState[4] & 4112) != 0) {
          if (aiState2[1] == 4 && (GameCanvas.keyState[6] & 4112) != 0) {
            if ((input & 16) != 0)               { aiState2[1] = 16; } else
                                                 { aiState2[1] = 2; aiState2[3] = 0; aiState2[2] = 0; }
          } else if ((aiState2[1] == 256 || aiState2[1] == 512 || aiState2[1] == 32 || aiState2[1] == 64)) { aiState2[1] = 1; aiState2[3] = 0; aiState2[2] = 0; } else {
            aiState2[1] = 2; aiState2[3] = 0; aiState2[2] = 0;
          }
          aiState2[0] = GameCanvas.cameraPan;
        } else if (aiState2[1] == 2) {
          if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            boolean hasEnemy  = GameState.nearbyTargets[side] != null && (input & 0x80) != 0;
            boolean enemyNear = (side == 0 && posX < 4480 && (posX > -4480 || FixedMath.cos(heading) >= 0) ||
                                 side == 1 && posX > -4480 && (posX < 4480 || FixedMath.cos(heading) <= 0) || (input & 0x200) == 0) && (input & 0x40) != 0;
            // The counter must reach 2, or 3 when a target condition holds, before a press can
            // change the state. If no condition matches, the state stays 2.
            int required = (!hasEnemy && !enemyNear) ? 2 : 3;
            if (aiState2[2] < required) { aiState2[2] = aiState2[2] + 1; } else
            if (hasEnemy)                            { aiState2[1] = 128; } else
            if (enemyNear)                           { aiState2[1] = 32; } else
            if ((input & 0x200) != 0)                { aiState2[1] = 256; }
            aiState2[0] = GameCanvas.cameraPan;
          } else if ((GameCanvas.keyState[9] & 0x1010) != 0 && (input & 0x04) != 0) {
            aiState2[1] = 4;
            aiState2[0] = GameCanvas.cameraPan;
          }
        } else if (aiState2[1] == 32) {
          if ((GameCanvas.keyState[9] & 0x1010) != 0 || aiState2[3] >= 256) {
            aiState2[1] = 64;
            aiState2[0] = GameCanvas.cameraPan;
          } else if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            // Steps of 25 reach the cap on the eleventh press (250, then 275 clipped to 256), and
            // the state changes on the next call.
            aiState2[3] += 25; if (aiState2[3] > 256) aiState2[3] = 256;
            aiState2[0] = GameCanvas.cameraPan;
          }
        } else if (aiState2[1] == 256) {
          if ((GameCanvas.keyState[9] & 0x1010) != 0 || aiState2[3] >= 256) {
            aiState2[1] = 512;
            aiState2[0] = GameCanvas.cameraPan;
          } else if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            // Steps of 51 reach the cap on the sixth press (255, then 306 clipped).
            aiState2[3] += 51; if (aiState2[3] > 256) aiState2[3] = 256;
            aiState2[0] = GameCanvas.cameraPan;
          }
          updateKeyCounters();
        }
      } else {
        if ((GameCanvas.keyState[4] & 0x1010) != 0) {
          if (aiState2[1] == 4 && (GameCanvas.keyState[6] & 0x1010) != 0) {
            if ((input & 0x08) != 0)             { aiState2[1] = 8; } else
                                                 { aiState2[1] = 2; aiState2[3] = 0; aiState2[2] = 0; }
          } else if (aiState2[1] == 256 || aiState2[1] == 512) {
            if ((abilities & 2) != 0 && RaceCourse.posZ < 72 && (input & 0x400) != 0) { aiState2[1] = 1024; } else
            { aiState2[1] = 1; aiState2[3] = 0; aiState2[2] = 0; }
          } else if (aiState2[1] == 32 || aiState2[1] == 64) {
            aiState2[1] = 1; aiState2[3] = 0; aiState2[2] = 0;
          } else {
            aiState2[1] = 2; aiState2[3] = 0; aiState2[2] = 0;
          }
          aiState2[0] = GameCanvas.cameraPan;
        } else if ((GameCanvas.keyState[4] & 0x80) != 0 && (input & 0x200) != 0) {
          aiState2[1] = 256; aiState2[3] = 0; aiState2[2] = 0;
          aiState2[0] = GameCanvas.cameraPan;
        } else if ((GameCanvas.keyState[4] & 0x60000) != 0 && (input & 0x10) != 0) {
          aiState2[1] = 16; aiState2[3] = 0; aiState2[2] = 0;
          aiState2[0] = GameCanvas.cameraPan;
        } else if (aiState2[1] == 2) {
          if ((GameCanvas.keyState[9] & 0x1010) != 0 && (input & 0x04) != 0) {
            aiState2[1] = 4;
            aiState2[0] = GameCanvas.cameraPan;
          } else if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            if (aiState2[2] < 3) { aiState2[2]++; } else
            if (GameState.nearbyTargets[side] != null && (input & 0x80) != 0) { aiState2[1] = 128; } else
            if ((input & 0x40) != 0)             { aiState2[1] = 32; aiState2[3] = 0; }
            aiState2[0] = GameCanvas.cameraPan;
          }
        } else if (aiState2[1] == 32) {
          if ((GameCanvas.keyState[9] & 0x1010) != 0 || aiState2[3] >= 256) {
            aiState2[1] = 64;
            aiState2[0] = GameCanvas.cameraPan;
          } else if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            aiState2[3] += 25;
            if (aiState2[3] > 256) aiState2[3] = 256;
            aiState2[0] = GameCanvas.cameraPan;
          }
        } else if (aiState2[1] == 256) {
          if ((GameCanvas.keyState[9] & 128) != 0 || aiState2[3] >= 256) {
            aiState2[1] = 512;
            aiState2[0] = GameCanvas.cameraPan;
          } else if ((GameCanvas.keyState[0] & 0x1090) != 0) {
            aiState2[3] += 51; if (aiState2[3] > 256) aiState2[3] = 256;
            aiState2[0] = GameCanvas.cameraPan;
          }
          updateKeyCounters();
        }
      }
    }
  }
  
  private final void updateLaunch()
  {
    if (GameState.activeUnit == this) {
      if (aiState2[1] == 4) {
        if (!GameState.extended && (GameCanvas.keyState[6] & 0x1010) != 0) {
          planOneTwoRun(GameState.autoTargets[side]);
        }
      }
    }
  }

  public static void updateKeyCounters()
  {
    if ((GameCanvas.keyState[0] & 1793) != 0) aiState2[4]++; else
    if ((GameCanvas.keyState[0] & 114690) != 0) aiState2[4]--;
    if ((GameCanvas.keyState[0] & counter) != 0) aiState2[5]++; else
    if ((GameCanvas.keyState[0] & frameIndex) != 0) aiState2[5]--;
  }
  
  private final boolean tryFire(int targetX)
  {
    if (GameState.activeUnit != this) return false;
    switch (aiState2[1]) {
      case 4:
        if (passTo(GameState.autoTargets[side], 0, 581, false, targetX)) {
          GameState.onCounterTick(3); return true; }
      break;
      case 16:
        if (passIntoSpace(GameState.autoTargets[side], false, targetX)) {
          GameState.onCounterTick(4); return true; }
      break;
      case 8:
        if (oneTwoPass(GameState.autoTargets[side], false, targetX)) return true;
      break;
      case 64:
        // Charge 0 gives 418 and full charge 256 gives 581, the same value used for state 4.
        if (kickForward(950, 418 + (aiState2[3] * 163 >> 8), targetX)) {
          GameState.onCounterTick(5); return true; }
      break;
      case 128:
        if (kickLong(targetX)) {
          GameState.onCounterTick(5); return true; }
      break;
      case 512:
        if (tryLaunchMissile(targetX)) return true;
      break;
      case 1024:
        if (tryRepair(targetX)) {
          handleEvent(38, 20, targetX); return true; }
      break;
    }
    // Reached only when the state-specific shot did not return. A direct shot then needs speed3 or
    // state 1.
    if (speed3 != 0 || aiState2[1] == 1) {
      boolean fired = false;
      Car unit = this;
      if (unit.isExposed() && (unit.abilities & 4) != 0) {
        int dx = unit.aggressive ? unit.targetX - unit.posX : unit.targetX;
        int dy = unit.aggressive ? unit.targetY - unit.posY : unit.targetY;
        int dist;
        // A zero distance to the target cannot be normalised, so no shot is made.
        if ((dist = FixedMath.distance(dx, dy)) == 0) { fired = false; } else {
          int power;
          // without a held direction the power comes from the charge; too weak a charge does not fire
          boolean tooWeak = false;
          if ((GameCanvas.keyState[0] & 0x1ef0f) == 0) {
            power = FixedMath.sqrt(46 * unit.speed3 * GameCanvas.keyState[2]);
            if (power < 54) { tooWeak = true; }
          } else {
            // With a held direction, power comes in fixed steps from speed3. A speed3 of 38 or less
            // gives zero power but still fires.
            if      (unit.speed3 >= 158) { power = 255; } else
            if      (unit.speed3 > 54)   { power = 186; } else
            if      (unit.speed3 > 38)   { power = 93; } else
                                       { power = 0; }
          }
          if (!tooWeak) {
            // Dividing by dist makes (pendingVx, pendingVy) about power long. Power 186 and dist
            // 400 give 119, so dx 400 yields 185.
            power = power << 8;
            power /= dist;
            unit.pendingVx = dx * power >> 8;
            unit.pendingVy = dy * power >> 8;
            unit.pendingVz = 0;
            unit.markThreatenedEnemies(17);
            RaceCourse.followCar(unit, false);
            unit.setState(targetX, true);
            fired = true;
          }
        }
      }
      if (fired) return true;
    }
    return false;
  }
  
  public static final void checkStateTimeout()
  {
    // Returns to state 1 once 16 cameraPan ticks pass without a state change.
    if (aiState2[0] + 16 <= GameCanvas.cameraPan) resetState();
  }
  
  public static final void resetState()
  {
    aiState2[1] = 1;
    aiState2[3] = 0;
    aiState2[2] = 0;
    aiState2[0] = GameCanvas.cameraPan;
    aiState2[4] = 0;
    aiState2[5] = 0;
    GameState.playerIndex = 0;
  }

  /**
   * Fills the shared static aim fields and returns a status. It returns 4 when the target is at
   * this position, with spin and distance zeroed. It returns 3 for a flat aim at full range or
   * when the result exceeds limit, 2 when the apex cannot be reached, 1 when onGround and the
   * limit check fails, and 0 otherwise.
   */
  public final int aimAt(int tx, int ty, int soundRange, int maxRange, int limit, boolean onGround)
  {
    kickVx = tx - posX;
    kickVy = ty - posY;
    if ((kickDistance = FixedMath.distance(kickVx, kickVy)) == 0) { kickVz = 0; kickSpeed = 0; return 4; }
    kickAlignment = (kickVx * FixedMath.cos(heading) + kickVy * FixedMath.sin(heading)) / kickDistance;
    int curZ = RaceCourse.posZ;
    if (kickDistance <= frameCounter && curZ <= 36 && soundRange <= 36) {
      if (kickDistance > frame) {
        // Parsed as (sqrt(...) - rangeTrim) << 8, then divided by the range so the vector is
        // rescaled to that length.
        int scale = FixedMath.sqrt(kickDistance * 46 + checkpointCount) - rangeTrim << 8;
        scale /= kickDistance;
        kickVx = kickVx * scale >> 8;
        kickVy = kickVy * scale >> 8;
        kickVz = 69;
        kickSpeed = FixedMath.length3(kickVx, kickVy, kickVz);
      } else {
        kickVz = 0;
        kickSpeed = FixedMath.sqrt(kickDistance * 46 + 43681);
        int scale = kickSpeed << 8;
        scale /= kickDistance;
        kickVx = kickVx * scale >> 8;
        kickVy = kickVy * scale >> 8;
      }
    } else {
      if (!(kickDistance <= frameCounter && soundRange <= 36)) {
        if (maxRange <= 36) {
          if (curZ <= 36 && soundRange <= 36) {
            if (onGround && !isAlignedEnough(limit)) return 1;
            kickVz = 0;
            kickSpeed = kickDistance;
            return 3;
          }
          return 2;
        }
        // Keeps both square-root arguments non-negative: the apex may not lie below the current
        // height or below soundRange.
        if (maxRange < curZ || maxRange < soundRange) return 2;
      } else {
        // In this branch soundRange is at most 36 and curZ is above 36, so an apex 64 above curZ
        // keeps both differences positive.
        maxRange = curZ + 64;
      }
      // Shift binds looser than subtraction, so this is (maxRange - curZ) << 8.
      int scale1 = FixedMath.sqrt(maxRange - curZ << 8);
      int scale = (scale1 + FixedMath.sqrt(maxRange - soundRange << 8)) * flightFactor >> 8;
      kickVx = (kickVx << 8) / scale;
      kickVy = (kickVy << 8) / scale;
      kickVz = scale1 * liftFactor >> 8;
      if ((kickSpeed = FixedMath.length3(kickVx, kickVy, kickVz)) > limit) {
        if (onGround && !isAlignedEnough(limit)) return 1; else return 3;
      }
    }
    if (onGround && !isAlignedEnough(kickSpeed)) { return 1; }
    return 0;
  }
  
  /**
   * The result is cached for one car per cameraPan tick. A second car asking in the same tick
   * replaces the cache, so alternating callers recompute every time.
   */
  private final boolean isExposed()
  {
    // A new tick falls through to recompute. A repeat call in the same tick returns early only if
    // this car was the last one computed.
    if (lastTick != GameCanvas.cameraPan) lastTick = GameCanvas.cameraPan; else
    if (cachedVehicle == this)   return initialized;
    cachedVehicle = this;
    initialized = false;
    if (GameCanvas.countdown == 0 && GameState.labels == null) {
      if (RaceCourse.currentCar != null) {
        initialized = RaceCourse.currentCar == this;
      } else if (aimX * RaceCourse.velX + aimY * RaceCourse.velY > 0) {
        initialized = bitsLeft <= 646;
      } else {
        initialized = bitsLeft <= 646 + FixedMath.distance(RaceCourse.velX, RaceCourse.velY) * 15;
      }
    }
    return initialized;
  }
  
  /**
   * Reads the static aim fields left by the latest aimAt on any car, so it must follow that call
   * with no other aimAt in between. kickSpeed must be nonzero because of the division below.
   */
  public final boolean isClearPath(int margin)
  {
    int rangeRatio = kickDistance / kickSpeed;
    int dotComp   = kickSpeed * kickSpeed - 32761 >> 8;
    // Scans eleven consecutive units starting at 11 - slot: slot 0 checks entries 11 to 21, and
    // slot 11 checks entries 0 to 10.
    for (int i = 11 - slot, n = i + 11; i != n; ++i) {
      Car e;
      if (!(e = GameState.allUnits[i]).finished) {
        int ex = e.posX - posX;
        int ey = e.posY - posY;
        int dotB = ex * kickVx + ey * kickVy + 43440 >> 8;
        if (dotB < 0 && dotComp > 0) continue;
        int dotCC = (ex * ex + ey * ey - 57600) >> 8;
        int sq;
        // With no quadratic term the root is linear. A zero dotB has no root and is skipped to
        // avoid dividing by zero.
        if (dotComp == 0) {
          if (dotB == 0) continue;
          sq = dotCC / (dotB << 1);
        } else {
          // A negative discriminant means the path never comes within reach of this unit.
          if ((sq = dotB * dotB - dotComp * dotCC) < 0) continue;
          sq = (dotB - FixedMath.sqrt(sq)) / dotComp;
        }
        if ((sq - rangeRatio) * 181 < margin) return false;
      }
    }
    return true;
  }

}
