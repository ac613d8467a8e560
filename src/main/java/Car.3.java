public final class Car
{
  private static int maxHealth = FixedMath.sqrt(10752);
  private static int scaleBase = FixedMath.sqrt(1597830);
  public int side;
  public int slot;
  public int armor;
  public int speed;
  public byte[] statusBytes = new byte[6];
  public int speed2;
  public byte ammoType;
  public byte curSample;
  public Car attacker;
  public static int frameIndex;
  public static int counter;
  public int flags;
  public int posX;
  public int posY;
  public int delayA;
  public int delayB;
  public int velX;
  public int velY;
  public int ammo;
  public int heading;
  private static int instanceCount;
  private int aimX;
  private int aimY;
  public int bitsLeft;
  public Car linkedUnit;
  public byte mode;
  public boolean finished;
  public static final int[][] ammoTable = new int[2][4];
  private boolean blocked;
  private static boolean alarmed;
  public static int frame;
  public static int frameCounter;
  public static int checkpointCount;
  public static int rangeTrim;
  public int abilities;
  public static final int[] aiState2 = new int[6];
  private static int lastTick;
  private static Car cachedVehicle;
  private static boolean initialized;
  private static int aimDx;
  private static int aimDy;
  private static int aimSpin;
  private static int aimDist;
  private static int aimRange2;
  private static int aimDot;
  public int cachedX;
  public int cachedAngle;
  public int cachedZ;
  private int aiState = 2;
  private static short[] primaryShorts;
  private static short[] secondaryShorts;
  public int action = -1;
  public static Car focusCar;
  private int animFrame;
  private int targetX;
  private int targetY;
  private boolean aggressive;
  private int targetDist;

  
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
    boolean rivalCovers = (rival = Match.activeUnits[opp]) != null
                       && rival.action != 18
                       && (Match.sideScores[opp][3] - Match.sideScores[side][3]) * 181 <= 1792;
    // The result is one band bit (1, 2, 4, 8 or 16) combined with exactly one of 256, 32, 64 or
    // 128.
    if (band == 1 && (rivalCovers || Ball.posZ >= 428)) { return band | 256; }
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
    int a = Match.boardBytes[baseOffset + 3];
    int b = (int)Match.boardBytes[baseOffset + 4];
    int c = (int)Match.boardBytes[baseOffset + 5];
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
    if (!Match.extended && (Engine.keyState[0] & 131072) != 0 && side == Engine.playerIndex && Match.sideScores[side][5] == 0) return true;
    int start = (side == 1) ? 13440 : -13440;
    if (FixedMath.distance(Ball.posX - start, Ball.posY) < FixedMath.distance(posX - start, posY) &&
        (Match.activeUnits[side] == null || Match.activeUnits[side] == this || (Match.activeUnits[side].abilities & 4) == 0)) return true;
    if (Match.activeUnits[side] == this) {
      int dx = (side == 0) ? Match.activeUnits[side].posX - -13440 : Match.activeUnits[side].posX - 13440;
      int dy = Match.activeUnits[side].posY;
      int dist = FixedMath.distance(dx, dy);
      if ((Match.activeUnits[1 - side] != null && Match.sideScores[side][3] >= Match.sideScores[1 - side][3] &&
          (Match.sideScores[side][3] != 40 || Match.sideScores[side][4] >= Match.sideScores[1 - side][4])) &&
          ((dx << 8 >= -dist * FixedMath.cos(32) || side != 1) && (dx << 8 <= dist * FixedMath.cos(32) || side != 0) ||
           dx * FixedMath.cos(Match.activeUnits[1 - side].heading) + dy * FixedMath.sin(Match.activeUnits[1 - side].heading) >= 0 ||
           ((Engine.screenMode & 0x14) != 0 && dist >= 1536 + Engine.cursorState[20] * 6144 / 11))) return false;
      return true; }
    if (Match.activeUnits[1 - side] != null) {
      int dx = (side == 0) ? -(Match.activeUnits[1 - side].posX - -13440) : Match.activeUnits[1 - side].posX - 13440;
      int dist = FixedMath.distance(dx, Match.activeUnits[1 - side].posY);
      if (Match.activeUnits[side] == this || Match.activeUnits[side] == null ||
          !(side == 0 && Ball.posX < -7808 || side == 1 && Ball.posX > 7808) ||
          (Match.activeUnits[1 - side].abilities & 2) == 0 ||
          !((dx << 8 < -dist * FixedMath.cos(32) && side == 1) || (dx << 8 > dist * FixedMath.cos(32) && side == 0)) ||
          !(Ball.posX < Match.laneLimits[1 - side] + 256 && Ball.posX > Match.laneLimits[1 - side] - 256) ||
          (FixedMath.distance(Match.activeUnits[1 - side].posX - posX, Match.activeUnits[1 - side].posY - posY) >=
           FixedMath.distance(Match.activeUnits[side].posX - posX, Match.activeUnits[side].posY - posY))) return false;
      return true; }
    return false;
  }

  private final void updateTargetInfo()
  {
    aimX = Ball.posX - posX;
    aimY = Ball.posY - posY;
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
      if (Ball.posZ <= 214 && bitsLeft <= 240 &&
          (dot >= 0 || bitsLeft <= 120) && (Ball.currentCar == null || Ball.currentCar == this)) {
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
    if (Match.activeUnit == this) {
      if ((Engine.keyState[1] & 0x1ef0f) == 0 && (aiState2[1] == 1 || (abilities & 2) == 0 || (abilities & 4) != 0)) {
        animFrame = 0;
      } else if ((Engine.keyState[6] & 0x1ef0f) != 0) {
        instanceCount = 0;
        animFrame = 181;
        Match.onLevelAdvance(2);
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
    if (Match.activeUnit == this && aiState2[1] == 1 && (Engine.keyState[1] & 0x1ef0f) != 0) {
      int dx = 0;
      int dy = 0;
      if ((Engine.keyState[1] & frameIndex) != 0)     { dx = -256; } else
      if ((Engine.keyState[1] & counter) != 0)        { dx = 256; }
      if ((Engine.keyState[1] & 114690) != 0)         { dy = -256; } else
      if ((Engine.keyState[1] & 1793) != 0)           { dy = 256; }
      if (0 != dx || 0 != dy) {
        setGoal(dx, dy, false, false);
        if (16 == Engine.screenMode && 1 == Match.levelIndex) {
          int oldPhase = Match.stepPhase;
          if (0 < dx) {
            if (0 < dy)                          { Match.stepPhase |= 1; } else
            if (dy < 0)                          { Match.stepPhase |= 2; } else
                                                 { Match.stepPhase |= 4; }
          } else if (dx < 0) {
            if (0 < dy)                          { Match.stepPhase |= 8; } else
            if (dy < 0)                          { Match.stepPhase |= 16; } else
                                                 { Match.stepPhase |= 32; }
          } else {
            if (0 < dy)                          { Match.stepPhase |= 64; } else
            if (dy < 0)                          { Match.stepPhase |= 128; }
          }
          int bits = 0;
          int bit = 1;
          // Counts distinct directions among the eight low bits of stepPhase; five of them end the
          // stage.
          while (256 != bit) { if (0 != (Match.stepPhase & bit)) bits++; bit <<= 1; }
          // The clip plays only when this input adds a new direction bit.
          if (oldPhase != Match.stepPhase)       { Sound.playClip(0, false); }
          if (5 <= bits)                         { Match.checkStageEnd(); }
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
    if (Match.activeUnit == this || action == 5) {
      if (Match.extended) {
        if ((Engine.keyState[4] & 4112) != 0) {
          if (aiState2[1] == 4 && (Engine.keyState[6] & 4112) != 0) {
            if ((input & 16) != 0)               { aiState2[1] = 16; } else
                                                 { aiState2[1] = 2; aiState2[3] = 0; aiState2[2] = 0; }
          } else if ((aiState2[1] == 256 || aiState2[1] == 512 || aiState2[1] == 32 || aiState2[1] == 64)) { aiState2[1] = 1; aiState2[3] = 0; aiState2[2] = 0; } else {
            aiState2[1] = 2; aiState2[3] = 0; aiState2[2] = 0;
          }
          aiState2[0] = Engine.cameraPan;
        } else if (aiState2[1] == 2) {
          if ((Engine.keyState[0] & 0x1010) != 0) {
            boolean hasEnemy  = Match.nearbyTargets[side] != null && (input & 0x80) != 0;
            boolean enemyNear = (side == 0 && posX < 4480 && (posX > -4480 || FixedMath.cos(heading) >= 0) ||
                                 side == 1 && posX > -4480 && (posX < 4480 || FixedMath.cos(heading) <= 0) || (input & 0x200) == 0) && (input & 0x40) != 0;
            // The counter must reach 2, or 3 when a target condition holds, before a press can
            // change the state. If no condition matches, the state stays 2.
            int required = (!hasEnemy && !enemyNear) ? 2 : 3;
            if (aiState2[2] < required) { aiState2[2] = aiState2[2] + 1; } else
            if (hasEnemy)                            { aiState2[1] = 128; } else
            if (enemyNear)                           { aiState2[1] = 32; } else
            if ((input & 0x200) != 0)                { aiState2[1] = 256; }
            aiState2[0] = Engine.cameraPan;
          } else if ((Engine.keyState[9] & 0x1010) != 0 && (input & 0x04) != 0) {
            aiState2[1] = 4;
            aiState2[0] = Engine.cameraPan;
          }
        } else if (aiState2[1] == 32) {
          if ((Engine.keyState[9] & 0x1010) != 0 || aiState2[3] >= 256) {
            aiState2[1] = 64;
            aiState2[0] = Engine.cameraPan;
          } else if ((Engine.keyState[0] & 0x1010) != 0) {
            // Steps of 25 reach the cap on the eleventh press (250, then 275 clipped to 256), and
            // the state changes on the next call.
            aiState2[3] += 25; if (aiState2[3] > 256) aiState2[3] = 256;
            aiState2[0] = Engine.cameraPan;
          }
        } else if (aiState2[1] == 256) {
          if ((Engine.keyState[9] & 0x1010) != 0 || aiState2[3] >= 256) {
            aiState2[1] = 512;
            aiState2[0] = Engine.cameraPan;
          } else if ((Engine.keyState[0] & 0x1010) != 0) {
            // Steps of 51 reach the cap on the sixth press (255, then 306 clipped).
            aiState2[3] += 51; if (aiState2[3] > 256) aiState2[3] = 256;
            aiState2[0] = Engine.cameraPan;
          }
          updateKeyCounters();
        }
      } else {
        if ((Engine.keyState[4] & 0x1010) != 0) {
          if (aiState2[1] == 4 && (Engine.keyState[6] & 0x1010) != 0) {
            if ((input & 0x08) != 0)             { aiState2[1] = 8; } else
                                                 { aiState2[1] = 2; aiState2[3] = 0; aiState2[2] = 0; }
          } else if (aiState2[1] == 256 || aiState2[1] == 512) {
            if ((abilities & 2) != 0 && Ball.posZ < 72 && (input & 0x400) != 0) { aiState2[1] = 1024; } else
            { aiState2[1] = 1; aiState2[3] = 0; aiState2[2] = 0; }
          } else if (aiState2[1] == 32 || aiState2[1] == 64) {
            aiState2[1] = 1; aiState2[3] = 0; aiState2[2] = 0;
          } else {
            aiState2[1] = 2; aiState2[3] = 0; aiState2[2] = 0;
          }
          aiState2[0] = Engine.cameraPan;
        } else if ((Engine.keyState[4] & 0x80) != 0 && (input & 0x200) != 0) {
          aiState2[1] = 256; aiState2[3] = 0; aiState2[2] = 0;
          aiState2[0] = Engine.cameraPan;
        } else if ((Engine.keyState[4] & 0x60000) != 0 && (input & 0x10) != 0) {
          aiState2[1] = 16; aiState2[3] = 0; aiState2[2] = 0;
          aiState2[0] = Engine.cameraPan;
        } else if (aiState2[1] == 2) {
          if ((Engine.keyState[9] & 0x1010) != 0 && (input & 0x04) != 0) {
            aiState2[1] = 4;
            aiState2[0] = Engine.cameraPan;
          } else if ((Engine.keyState[0] & 0x1010) != 0) {
            if (aiState2[2] < 3) { aiState2[2]++; } else
            if (Match.nearbyTargets[side] != null && (input & 0x80) != 0) { aiState2[1] = 128; } else
            if ((input & 0x40) != 0)             { aiState2[1] = 32; aiState2[3] = 0; }
            aiState2[0] = Engine.cameraPan;
          }
        } else if (aiState2[1] == 32) {
          if ((Engine.keyState[9] & 0x1010) != 0 || aiState2[3] >= 256) {
            aiState2[1] = 64;
            aiState2[0] = Engine.cameraPan;
          } else if ((Engine.keyState[0] & 0x1010) != 0) {
            aiState2[3] += 25;
            if (aiState2[3] > 256) aiState2[3] = 256;
            aiState2[0] = Engine.cameraPan;
          }
        } else if (aiState2[1] == 256) {
          if ((Engine.keyState[9] & 128) != 0 || aiState2[3] >= 256) {
            aiState2[1] = 512;
            aiState2[0] = Engine.cameraPan;
          } else if ((Engine.keyState[0] & 0x1090) != 0) {
            aiState2[3] += 51; if (aiState2[3] > 256) aiState2[3] = 256;
            aiState2[0] = Engine.cameraPan;
          }
          updateKeyCounters();
        }
      }
    }
  }
  
  private final void updateLaunch()
  {
    if (Match.activeUnit == this) {
      if (aiState2[1] == 4) {
        if (!Match.extended && (Engine.keyState[6] & 0x1010) != 0) {
          setMode(Match.autoTargets[side]);
        }
      }
    }
  }

  public static void updateKeyCounters()
  {
    if ((Engine.keyState[0] & 1793) != 0) aiState2[4]++; else
    if ((Engine.keyState[0] & 114690) != 0) aiState2[4]--;
    if ((Engine.keyState[0] & counter) != 0) aiState2[5]++; else
    if ((Engine.keyState[0] & frameIndex) != 0) aiState2[5]--;
  }
  
  private final boolean tryFire(int targetX)
  {
    if (Match.activeUnit != this) return false;
    switch (aiState2[1]) {
      case 4:
        if (attackTarget(Match.autoTargets[side], 0, 581, false, targetX)) {
          Match.onCounterTick(3); return true; }
      break;
      case 16:
        if (flankTarget(Match.autoTargets[side], false, targetX)) {
          Match.onCounterTick(4); return true; }
      break;
      case 8:
        if (chaseTarget(Match.autoTargets[side], false, targetX)) return true;
      break;
      case 64:
        // Charge 0 gives 418 and full charge 256 gives 581, the same value used for state 4.
        if (headFor(950, 418 + (aiState2[3] * 163 >> 8), targetX)) {
          Match.onCounterTick(5); return true; }
      break;
      case 128:
        if (retreatOrTurn(targetX)) {
          Match.onCounterTick(5); return true; }
      break;
      case 512:
        if (tryLaunchMissile(targetX)) return true;
      break;
      case 1024:
        if (tryRepair(targetX)) {
          handleEvent(38, 20, targetX); return true; }
      break;
    }
    // Reached only when the state-specific shot did not return. A direct shot then needs ammo or
    // state 1.
    if (ammo != 0 || aiState2[1] == 1) {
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
          if ((Engine.keyState[0] & 0x1ef0f) == 0) {
            power = FixedMath.sqrt(46 * unit.ammo * Engine.keyState[2]);
            if (power < 54) { tooWeak = true; }
          } else {
            // With a held direction, power comes in fixed steps from ammo. Ammo of 38 or less
            // gives zero power but still fires.
            if      (unit.ammo >= 158) { power = 255; } else
            if      (unit.ammo > 54)   { power = 186; } else
            if      (unit.ammo > 38)   { power = 93; } else
                                       { power = 0; }
          }
          if (!tooWeak) {
            // Dividing by dist makes (cachedX, cachedAngle) about power long. Power 186 and dist
            // 400 give 119, so dx 400 yields 185.
            power = power << 8;
            power /= dist;
            unit.cachedX = dx * power >> 8;
            unit.cachedAngle = dy * power >> 8;
            unit.cachedZ = 0;
            unit.markThreatenedEnemies(17);
            Ball.followCar(unit, false);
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
    if (aiState2[0] + 16 <= Engine.cameraPan) resetState();
  }
  
  public static final void resetState()
  {
    aiState2[1] = 1;
    aiState2[3] = 0;
    aiState2[2] = 0;
    aiState2[0] = Engine.cameraPan;
    aiState2[4] = 0;
    aiState2[5] = 0;
    Match.playerIndex = 0;
  }

  /**
   * Fills the shared static aim fields and returns a status. It returns 4 when the target is at
   * this position, with spin and distance zeroed. It returns 3 for a flat aim at full range or
   * when the result exceeds limit, 2 when the apex cannot be reached, 1 when onGround and the
   * limit check fails, and 0 otherwise.
   */
  public final int aimAt(int tx, int ty, int soundRange, int maxRange, int limit, boolean onGround)
  {
    aimDx = tx - posX;
    aimDy = ty - posY;
    if ((aimRange2 = FixedMath.distance(aimDx, aimDy)) == 0) { aimSpin = 0; aimDist = 0; return 4; }
    aimDot = (aimDx * FixedMath.cos(heading) + aimDy * FixedMath.sin(heading)) / aimRange2;
    int curZ = Ball.posZ;
    if (aimRange2 <= frameCounter && curZ <= 36 && soundRange <= 36) {
      if (aimRange2 > frame) {
        // Parsed as (sqrt(...) - rangeTrim) << 8, then divided by the range so the vector is
        // rescaled to that length.
        int scale = FixedMath.sqrt(aimRange2 * 46 + checkpointCount) - rangeTrim << 8;
        scale /= aimRange2;
        aimDx = aimDx * scale >> 8;
        aimDy = aimDy * scale >> 8;
        aimSpin = 69;
        aimDist = FixedMath.length3(aimDx, aimDy, aimSpin);
      } else {
        aimSpin = 0;
        aimDist = FixedMath.sqrt(aimRange2 * 46 + 43681);
        int scale = aimDist << 8;
        scale /= aimRange2;
        aimDx = aimDx * scale >> 8;
        aimDy = aimDy * scale >> 8;
      }
    } else {
      if (!(aimRange2 <= frameCounter && soundRange <= 36)) {
        if (maxRange <= 36) {
          if (curZ <= 36 && soundRange <= 36) {
            if (onGround && !isWithinLimit(limit)) return 1;
            aimSpin = 0;
            aimDist = aimRange2;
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
      int scale = (scale1 + FixedMath.sqrt(maxRange - soundRange << 8)) * scaleBase >> 8;
      aimDx = (aimDx << 8) / scale;
      aimDy = (aimDy << 8) / scale;
      aimSpin = scale1 * maxHealth >> 8;
      if ((aimDist = FixedMath.length3(aimDx, aimDy, aimSpin)) > limit) {
        if (onGround && !isWithinLimit(limit)) return 1; else return 3;
      }
    }
    if (onGround && !isWithinLimit(aimDist)) { return 1; }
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
    if (lastTick != Engine.cameraPan) lastTick = Engine.cameraPan; else
    if (cachedVehicle == this)   return initialized;
    cachedVehicle = this;
    initialized = false;
    if (Engine.countdown == 0 && Match.labels == null) {
      if (Ball.currentCar != null) {
        initialized = Ball.currentCar == this;
      } else if (aimX * Ball.velX + aimY * Ball.velY > 0) {
        initialized = bitsLeft <= 646;
      } else {
        initialized = bitsLeft <= 646 + FixedMath.distance(Ball.velX, Ball.velY) * 15;
      }
    }
    return initialized;
  }
  
  /**
   * Reads the static aim fields left by the latest aimAt on any car, so it must follow that call
   * with no other aimAt in between. aimDist must be nonzero because of the division below.
   */
  public final boolean isClearPath(int margin)
  {
    int rangeRatio = aimRange2 / aimDist;
    int dotComp   = aimDist * aimDist - 32761 >> 8;
    // Scans eleven consecutive units starting at 11 - slot: slot 0 checks entries 11 to 21, and
    // slot 11 checks entries 0 to 10.
    for (int i = 11 - slot, n = i + 11; i != n; ++i) {
      Car e;
      if (!(e = Match.allUnits[i]).finished) {
        int ex = e.posX - posX;
        int ey = e.posY - posY;
        int dotB = ex * aimDx + ey * aimDy + 43440 >> 8;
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
