public final class Car {
   //======================================================================================
   // Advances the current action by one animation frame.
   //======================================================================================
   private final void updateMode() {
      boolean  isFinished = abilities2.isFinished();
      int      state      = 0,
               elapsed    = abilities2.elapsed;
      Car      car;
      boolean  rt  = false;

      switch (actionSubtype) {
         case 1: {
            // When this car holds the object on finishing, it hands over half of its velocity.
            if (isFinished && RaceCourse.currentCar == this) {
               pendingVx = velX >> 1;
               pendingVy = velY >> 1;
               pendingVz = 0;
               RaceCourse.followCar(this, false);
            }
            updateCombatState(-1);

            break;
         }
         case 4:
         case 5: {
            if (elapsed == 3) {
               if ((abilities & 4) != 0) {
                  RaceCourse.followCar(this, true);
                  // The camera pan is recorded on the launch frame, but only when ability bit 4 is
                  // set.
                  cooldown2 = GameCanvas.cameraPan;
               }
               rt = true;
            } else if (elapsed == 12)
               abilities2.setFrameDelay(2, true);
            break;
         }
         case 6: {
            if (elapsed == 4) {
               if ((abilities & 4) != 0) {
                  RaceCourse.followCar(this, true);
                  cooldown2 = GameCanvas.cameraPan;
               }
               rt = true;
            }
            break;
         }
         case 7: {
            if (elapsed == 4) {
               if ((abilities & 4) != 0) {
                  RaceCourse.followCar(this, true);
                  cooldown2 = GameCanvas.cameraPan;
               }
               rt = true;
            }
            break;
         }
         case 8: {
            if (elapsed == 5) {
               if ((abilities & 4) != 0) {
                  RaceCourse.followCar(this, true);
                  cooldown2 = GameCanvas.cameraPan;
               }
               rt = true;
            }
            break;
         }
         case 9: {
            if (elapsed <= 1) {
               updateLaunch();
               if (elapsed == 1) {
                  if ((abilities & 4) != 0) {
                     RaceCourse.followCar(this, true);
                     cooldown2 = GameCanvas.cameraPan;
                  }
                  rt = true;
               }
            }
            break;
         }
         case 10: {
            if (elapsed == 12)
               abilities2.setFrameDelay(1, true);
            break;
         }
         case 11: {
            if (elapsed == 14 && RaceCourse.currentCar == this) {
               RaceCourse.followCar(this, true);
            }
            break;
         }
         case 12: {
            if (elapsed == 13) {
               if (RaceCourse.currentCar == this)
                  RaceCourse.followCar(this, false);
            }
            break;
         }
         case 13: {
            // This walks all units backward. It skips itself, units with flag bit 1, and units
            // already in action 38 with subtype 14 or 10, so no unit is re-triggered.
            for (int oi = GameState.allUnits.length; oi-- > 0; ) {
               car = GameState.allUnits[oi];
               if (car != this && (car.flags & 1) == 0 && (car.action != 38 || (car.actionSubtype != 14 && car.actionSubtype != 10))) {
                  if (FixedMath.distance(posX - car.posX, posY - car.posY) < 480) {
                     // A teammate within 480 always gets subtype 10. An opponent gets 14 only if
                     // it is in subtype 20 and this car isn't RaceCourse.currentCar.
                     if (car.side == side)
                        car.handleEvent(38, 10, 18);
                     else if (RaceCourse.currentCar != this && car.action == 38 && car.actionSubtype == 20) {
                        GameState.setTarget(this, posX, posY, 1);
                        car.handleEvent(38, 14, 18);
                     } else {
                        car.handleEvent(38, 10, 18);
                     }
                  }
               }
            }
            abilities |= 8;
            // The object is claimed and its velocity zeroed when it is low (posZ < 142) and
            // bitsLeft is under 480.
            if (bitsLeft < 480 && RaceCourse.posZ < 142) {
               RaceCourse.currentCar = this;
               RaceCourse.velX = 0;
               RaceCourse.velY = 0;
               RaceCourse.velZ = 0;
            }
            // The end state is 35 when this car holds the object and 32 otherwise. The return
            // skips the table step and the setState below.
            if (isFinished) {
               if (RaceCourse.currentCar != this)
                  handleEvent(38, 29, 32);
               else
                  handleEvent(38, 29, 35);
               return;
            }
            break;
         }
         case 14: {
            if (isFinished) {
               handleEvent(38, 29, lastChecked);
               return;
            }
            // The car drifts for the first 12 frames only. Frame 15 changes the frame delay.
            if (elapsed < 12) {
               posX += velX;
               posY += velY;
            } else if (elapsed == 15)
               abilities2.setFrameDelay(11, true);
            break;
         }
         case 15: {
            if (elapsed <= 1) {
               updateLaunch();
               if (elapsed == 1) {
                  if ((abilities & 4) != 0) {
                     RaceCourse.followCar(this, true);
                     cooldown2 = GameCanvas.cameraPan;
                  }
                  rt = true;
               }
            }
            break;
         }
         case 16: {
            if (elapsed <= 3) {
               updateLaunch();
               abilities |= 8;
               if (elapsed == 3) {
                  if (RaceCourse.posZ >= 428 && RaceCourse.posZ <= 481 && bitsLeft <= 240) {
                     RaceCourse.followCar(this, true);
                     cooldown2 = GameCanvas.cameraPan;
                  }
                  rt = true;
               }
            }
            break;
         }
         case 17: {
            if (elapsed <= 3) {
               updateLaunch();
               abilities |= 8;
               if (elapsed == 3) {
                  if (RaceCourse.posZ > 428 && RaceCourse.posZ <= 552 && bitsLeft <= 240) {
                     RaceCourse.followCar(this, true);
                     cooldown2 = GameCanvas.cameraPan;
                  }
                  rt = true;
               }
            }
            break;
         }
         case 18: {
            if (elapsed <= 3) {
               abilities |= 8;
               if (elapsed == 3) {
                  if (RaceCourse.posZ > 0 && RaceCourse.posZ <= 428 && bitsLeft <= 240) {
                     RaceCourse.followCar(this, true);
                     cooldown2 = GameCanvas.cameraPan;
                  }
                  rt = true;
               }
            }
            break;
         }
         case 19: {
            abilities |= 8;

            if (isFinished) {
               handleEvent(38, 29, lastChecked);
               return;
            } else if (elapsed == 6) {
               // The random test is an extra condition alongside the height window, so a follow
               // can fail even inside the window.
               if (RaceCourse.posZ > 428 && RaceCourse.posZ < 481 && bitsLeft <= 240 && FixedMath.random(4) != 0) {
                  RaceCourse.followCar(this, true);
                  cooldown2 = GameCanvas.cameraPan;
               }
               rt = true;
            }
            break;
         }
         case 20: {
            if (elapsed == 4) {
               if ((abilities2.sequenceIndex >> 1 == 36) ^ (FixedMath.cos(heading) < 0)) {
                  // (cos - sin) and (sin + cos) rotate the heading by 45 degrees. Halving and
                  // multiplying by 181/256 (about 0.707) keeps the same amplitude as one sine
                  // value halved. The XOR picks the rotation direction.
                  velX = (((FixedMath.cos(heading) - FixedMath.sin(heading)) >> 1) * 181) >> 8;
                  velY = (((FixedMath.sin(heading) + FixedMath.cos(heading)) >> 1) * 181) >> 8;
               } else {
                  velX = (((FixedMath.cos(heading) + FixedMath.sin(heading)) >> 1) * 181) >> 8;
                  velY = (((FixedMath.sin(heading) - FixedMath.cos(heading)) >> 1) * 181) >> 8;
               }
               cooldown2 = GameCanvas.cameraPan;
               if ((abilities & 4) != 0) {
                  markThreatenedEnemies(17);
                  RaceCourse.currentCar = this;
                  RaceCourse.posZ = 36;
               }
               rt = true;
            }
            // The car moves on frames 0 and 1 and from 6 on, and holds still on frames 2 to 5.
            if (elapsed < 2 || elapsed >= 6) {
               posX += velX;
               posY += velY;
            }
            if (elapsed > 4)
               updateCombatState(-1);
            if (isFinished && RaceCourse.currentCar == this) {
               // statusBytes[1] is signed, so small or negative values clamp to shift 0. For
               // example, 12 gives shift 2, so the handed-over velocity is 1.25 times velX. Values
               // below 8 double it.
               state = (statusBytes[1] >> 2) - 1;
               if (state < 0)
                  state = 0;
               pendingVx = velX + (velX >> state);
               pendingVy = velY + (velY >> state);
               pendingVz = 0;
               RaceCourse.followCar(this, true);
            }
            break;
         }
         case 22: {
            if (elapsed >= 1 && bitsLeft <= 276 && RaceCourse.posZ <= 72 && rollSkill(2)) {
               if (GameState.excludedUnit != null && GameState.excludedUnit != this) {
                  state = FixedMath.distance(posX - GameState.excludedUnit.posX, posY - GameState.excludedUnit.posY);
                  if (state <= 640) {
                     // A positive dot product of the two headings means both face roughly the same
                     // way. The > 0 test on levelParams runs before FixedMath.random, so random is
                     // never called with 0 or less.
                     if (FixedMath.cos(heading) * FixedMath.cos(GameState.excludedUnit.heading) + FixedMath.sin(heading) * FixedMath.sin(GameState.excludedUnit.heading) > 0 && GameState.levelParams[GameState.cursorIndex][12] > 0 && FixedMath.random(GameState.levelParams[GameState.cursorIndex][12]) == 0)
                        GameState.setTarget(this, posX, posY, 0);
                     GameState.excludedUnit.handleEvent(38, 10, 18);
                  }
               }
               pendingVx = (FixedMath.cos(heading) * 186) >> 8;
               pendingVy = (FixedMath.sin(heading) * 186) >> 8;
               // After this flip pendingVx is never negative for side 0 and never positive for side
               // 1, whichever way the car faces.
               if ((side == 0 && FixedMath.cos(heading) < 0) || (side == 1 && FixedMath.cos(heading) > 0)) {
                  pendingVx = -pendingVx;
                  pendingVy = -pendingVy;
               }
               pendingVz = 0;
               RaceCourse.followCar(this, true);

               cooldown2 = GameCanvas.cameraPan;
            }
            break;
         }
         case 23: {
            posX += velX;
            posY += velY;
            // The probe point sits 160 ahead along the heading. Catching and engaging are measured
            // from it, not from posX and posY.
            int dashX = posX + ((FixedMath.cos(heading) * 160) >> 8);
            int dashY = posY + ((FixedMath.sin(heading) * 160) >> 8);

            if (elapsed >= 1 && elapsed <= 6) {
               state = FixedMath.distance(dashX - RaceCourse.posX, dashY - RaceCourse.posY);
               if (RaceCourse.currentCar == null && state <= 196 && RaceCourse.posZ <= 72) {
                  pendingVx = 0;
                  pendingVy = 0;
                  if (speed3 > 0) {
                     // The speed target grows with speed3. For example, speed3 = 256 gives 46 +
                     // 353 = 399. Dividing by speed3 keeps the direction of (velX, velY), and the
                     // speed3 > 0 test guards the division.
                     state = 46 + ((speed3 * 353) >> 8);
                     pendingVx = ((velX * state) / speed3);
                     pendingVy = ((velY * state) / speed3);
                  }
                  pendingVz = 0;
                  RaceCourse.followCar(this, true);
               }
            }
            if (elapsed <= 6)
               tryEngageNearby(dashX, dashY);

            if (speed3 > 0){
               state = speed3;
               speed3 -= decayRate / 6;
               if ( speed3 < 0) {
                  speed3 = 0;
                  velX = 0;
                  velY = 0;
               } else {
                  // This is the new speed as a fraction over 256 of the old one. For example, 600
                  // dropping to 500 gives 213, so both velocity parts shrink together. A speed of
                  // exactly 0 ends up here and zeroes the velocity.
                  state = (speed3 << 8) / state;

                  velX = (velX * state) >> 8;
                  velY = (velY * state) >> 8;
               }
            }
            break;
         }
         case 24:
         case 25: {
            posX += velX;
            posY += velY;
            // The sweep offset goes 0, 12, 24, 36, 48 on frames 0 to 4, then holds at 60. Subtype
            // 24 adds it to the heading and 25 subtracts it, so the two sweeps mirror each other.
            state = (elapsed < 5) ? elapsed * 12 : 60;
            if (actionSubtype == 24)
               state += heading;
            else
               state = heading - state;
            int dashX = posX + ((FixedMath.cos(state) * 160) >> 8);
            int dashY = posY + ((FixedMath.sin(state) * 160) >> 8);
            state = FixedMath.distance(dashX - RaceCourse.posX, dashY - RaceCourse.posY);
            if (elapsed >= 2 && elapsed <= 5)
            {
               if (RaceCourse.currentCar == null && state <= 196 && RaceCourse.posZ <= 72) {
                  // The object is snapped to the probe point 160 ahead along the sweep angle
                  // before the car follows it.
                  RaceCourse.setPosition(dashX, dashY, 36, false);
                  pendingVx = 0;
                  pendingVy = 0;
                  pendingVz = 0;
                  RaceCourse.followCar(this, true);
               }
               tryEngageNearby(dashX, dashY);
            }
            if (elapsed <= 5){
               state = speed3;
               speed3 -= decayRate / 5;
               if (speed3 <= 0){
                  speed3 = 0;
                  velX = 0;
                  velY = 0;
               } else {
                  // This is reached only while speed3 stays positive after the decay. Zero or
                  // below takes the branch above and skips the division.
                  state = (speed3 << 8) / state;

                  velX = (velX * state) >> 8;
                  velY = (velY * state) >> 8;
               }
            }
            break;
         }
         case 26: {
            if (elapsed == 3) {
               abilities |= 8;
               RaceCourse.followCar(this, false);
            }
            break;
         }
         case 32:
         case 33:
         case 34:
         case 35: {
            abilities |= 8;
            int cx = FixedMath.cos(aimAngle);
            int cy = FixedMath.sin(aimAngle);
            int absCx = cx < 0 ? -cx : cx;
            int dirRow;
            if (cy >= 0) {
               // cy is compared against half of |cx|, which gives three bands: 1 for steeply
               // negative, 2 for near level and 3 for steeply positive. After the decrement the
               // row is 0 to 2.
               dirRow = cy < (absCx >> 1) ? 2 : 3;
            } else {
               dirRow = cy > -(absCx >> 1) ? 2 : 1;
            }
            dirRow--;
            // Subtypes 32 and 33 index rows of 20 bytes from 0. Subtypes 34 and 35 index rows of
            // 16 bytes from 60. elapsed must stay below the row width or it reads into the next
            // row.
            if (actionSubtype == 33 ||
                actionSubtype == 32) {
               state = elapsed + dirRow * 20;
            } else {
               state = elapsed + 60 + (dirRow << 4);
            }
            // This is two successive scalings by a factor over 256. For example, a byte of 128
            // with aimRange 256 and a group factor of 128 gives 64.
            state = ((((GameState.boardBytes[state] * aimRange) >> 8) * GameState.carIndexGroups[side][17]) >> 8);
            posX += (state * cx) >> 8;
            posY += (state * cy) >> 8;
            // Catching or deflecting is tried only while the course object moves against this
            // car's heading (negative dot product), and never for GameState.backupUnit.
            if (FixedMath.cos(heading) * RaceCourse.velX + FixedMath.sin(heading) * RaceCourse.velY < 0 && GameState.backupUnit != this) {
               int swingFrame = elapsed;
               Car owner = this;
               state = owner.abilities2.frame;
               // This maps aiState to a row: 0 and 1 give 0, 2 gives 1, and 3 and 4 both give 2.
               // Values from 4 up subtract 2.
               int row    = owner.aiState == 0 ? owner.aiState :
                              owner.aiState < 4 ? owner.aiState - 1 : owner.aiState - 2;
               // If the sequence is none of 56 to 59, faceVert stays 0 and the segment is read
               // from the start of boardBytes.
               int faceVert = 0;
               if (owner.abilities2.sequenceIndex >> 1 == 58) {
                  // Each frame holds 6 bytes, a bottom point at +0 and a top point at +3 of 3
                  // bytes each. A row spans 60 bytes (10 frames) for sequences 58 and 57, or 48
                  // bytes (8 frames) for 59 and 56. For example, base 288, row 1 and frame 2 give
                  // 288 + 60 + 12 = 360.
                  faceVert = 288 + (row * 60) + (state * 6);
               } else if (owner.abilities2.sequenceIndex >> 1 == 57) {
                  faceVert = 108 + (row * 60) + (state * 6);
               } else if (owner.abilities2.sequenceIndex >> 1 == 59) {
                  faceVert = 612 + (row * 48) + (state * 6);
               } else if (owner.abilities2.sequenceIndex >> 1 == 56) {
                  faceVert = 468 + (row * 48) + (state * 6);
               }

               int topLeftOff = faceVert + 3;
               int tlRightX = GameState.boardBytes[topLeftOff];
               int tlRightY = GameState.boardBytes[topLeftOff + 1];
               int tlRightZ = GameState.boardBytes[topLeftOff + 2];
               int botLeftOff = faceVert + 0;
               int blRightX = GameState.boardBytes[botLeftOff];
               int blRightY = GameState.boardBytes[botLeftOff + 1];
               int blRightZ = GameState.boardBytes[botLeftOff + 2];
               // Side 1 mirrors the X offsets before the projection, so both sides share one
               // table.
               if (owner.side == 1) {
                  tlRightX = -tlRightX;
                  blRightX = -blRightX;
               }
               tlRightZ = (tlRightZ << 16) / 3672;
               // Operator precedence groups this as (tlRightY * -38101) << 8 divided by (tlRightY
               // * 209 + 62199664) >> 8, so the shift applies to the whole sum.
               tlRightY = owner.posY + (tlRightY * -38101 << 8) / (tlRightY * 209 + 62199664 >> 8);
               // This uses tlRightY after it has been converted on the line above, already
               // including owner.posY, so Y must be converted before X.
               tlRightX = owner.posX + (tlRightX * (tlRightY * 209 + 9753856) / 420268);
               blRightZ = (blRightZ << 16) / 3672;
               blRightY = owner.posY + (blRightY * -38101 << 8) / (blRightY * 209 + 62199664 >> 8);
               blRightX = owner.posX + (blRightX * (blRightY * 209 + 9753856) / 420268);

               // Because + binds tighter than >>, these are true midpoints: (blRightX + tlRightX)
               // >> 1.
               RaceCourse.tempX = blRightX + tlRightX >> 1;
               RaceCourse.tempY = blRightY + tlRightY >> 1;
               RaceCourse.tempZ = blRightZ + tlRightZ >> 1;
               // The point must project between both ends of the segment and lie close to it.
               if ((RaceCourse.posX - blRightX) * (tlRightX - blRightX) +
                   (RaceCourse.posY - blRightY) * (tlRightY - blRightY) +
                   (RaceCourse.posZ - blRightZ) * (tlRightZ - blRightZ) > 0 &&
                   (RaceCourse.posX - tlRightX) * (blRightX - tlRightX) +
                   (RaceCourse.posY - tlRightY) * (blRightY - tlRightY) +
                   (RaceCourse.posZ - tlRightZ) * (blRightZ - tlRightZ) > 0 &&
                   FixedMath.isNearSegment(blRightX, blRightY, blRightZ, tlRightX, tlRightY, tlRightZ, RaceCourse.posX, RaceCourse.posY, RaceCourse.posZ, GameState.carIndexGroups[owner.side][16])) {
                  // Subtypes 32 and 33 catch only from frame 11 on, and only when the object's
                  // speed is at most 418. Otherwise it is deflected.
                  if ((owner.actionSubtype != 33 && owner.actionSubtype != 32 || swingFrame >= 11) && FixedMath.length3(RaceCourse.velX, RaceCourse.velY, RaceCourse.velZ) <= 418) {
                     RaceCourse.currentCar = owner;
                     RaceCourse.velX = 0;
                     RaceCourse.velY = 0;
                     RaceCourse.velZ = 0;
                     RaceCourse.posX = RaceCourse.tempX;
                     RaceCourse.posY = RaceCourse.tempY;
                     RaceCourse.posZ = RaceCourse.tempZ;
                  } else {
                     int edgeX = tlRightX - blRightX;
                     int edgeY = tlRightY - blRightY;

                     state = FixedMath.distance(RaceCourse.velX, RaceCourse.velY);
                     int edgeAngle = FixedMath.atan2(edgeX, edgeY);
                     // The deflection turns 32 angle units off the edge direction. Which way it
                     // turns flips with the sequence and again with side. The outgoing speed is
                     // half the incoming planar speed.
                     if ((owner.abilities2.sequenceIndex >> 1 == 58 || owner.abilities2.sequenceIndex >> 1 == 59) ^ (owner.side == 1)) {
                        edgeAngle -= 32;
                     } else {
                        edgeAngle += 32;
                     }
                     RaceCourse.velX = (FixedMath.cos(edgeAngle) * (state >> 1)) >> 8;
                     RaceCourse.velY = (FixedMath.sin(edgeAngle) * (state >> 1)) >> 8;

                     GameState.onBlockHit(owner);
                     GameState.autoFocus = false;
                  }
               }
            }
            if (isFinished) {
               if (RaceCourse.currentCar == this && GameState.inputFlags == 0) {
                  handleEvent(38, 29, 35);
                  return;
               } else {
                  handleEvent(38, 29, 33);
                  return;
               }
            }
            break;
         }
            
         case 30: {
            if (elapsed == 2) {
               // Contact is tested on one frame only, and only within that height window and with
               // bitsLeft under 240.
               if (RaceCourse.posZ > 300 && RaceCourse.posZ < 699 && bitsLeft < 240) {
                  RaceCourse.handleCarContact(this);
               }
            } else if (isFinished) {
               if (RaceCourse.currentCar != this) {
                  lastChecked = 32;
               } else {
                  lastChecked = 35;
               }
            }
            break;
         }
         case 31: {
            if (elapsed == 6) {
               if (RaceCourse.posZ > 443 && RaceCourse.posZ < 713 && bitsLeft < 240) {
                  RaceCourse.handleCarContact(this);
               }
            } else if (isFinished) {
               if (RaceCourse.currentCar != this) {
                  lastChecked = 32;
               } else {
                  lastChecked = 35;
               }
            }
            break;
         }
         case 27: {
            if (RaceCourse.posZ < 270 && bitsLeft < 240) {
               RaceCourse.currentCar = this;
               RaceCourse.velX = 0;
               RaceCourse.velY = 0;
               RaceCourse.velZ = 0;
            }

            if (isFinished) {
               if (RaceCourse.currentCar != this) {
                  lastChecked = 32;
               } else {
                  lastChecked = 35;
               }
            }
            break;
         }
         case 28: {
            // Unlike 27, this claims the object only from frame 2 on, and only when it isn't
            // already held by this car.
            if (RaceCourse.currentCar != this && elapsed >= 2 && RaceCourse.posZ > 14 && RaceCourse.posZ < 556 && bitsLeft < 240) {
               RaceCourse.currentCar = this;
               RaceCourse.velX = 0;
               RaceCourse.velY = 0;
               RaceCourse.velZ = 0;

            }
            if (isFinished) {
               if (RaceCourse.currentCar != this) {
                  lastChecked = 32;
               } else {
                  lastChecked = 35;
               }
            }
            break;
         }
      }
      // Subtypes up to 13 add a per-frame offset from blockTable, rotated from the car's frame by
      // the heading. actionSubtype must be 0 or more and elapsed must index a row that exists.
      if (actionSubtype <= 13) {
         int x, y;
         x = blockTable[actionSubtype][elapsed][0];
         y = blockTable[actionSubtype][elapsed][1];
         state = FixedMath.cos(heading);
         int sin = FixedMath.sin(heading);
         posX += (state * x - sin * y) >> 8;
         posY += (sin * x + state * y) >> 8;
         // For these subtypes the table length, not the animation, decides when the action ends.
         isFinished = elapsed == blockTable[actionSubtype].length - 1;
      }
      // rt is set on the launch frame. The reset runs only when this car is GameState.activeUnit.
      if (rt && GameState.activeUnit == this) {
         resetState();
      }
      if (isFinished) {
         // lastChecked starts at -1. Subtypes 27, 28, 30 and 31 set it to 32 or 35 when they
         // finish.
         setState(lastChecked, true);
         return;
      }
   }

   //======================================================================================
   // Applies the end state of the current action and clears it.
   //======================================================================================
   private final void finishMode() {
      switch (actionSubtype) {
         case 6:
         case 8:
            // Subtypes 6 and 8 end facing the handed-over vector and stopped.
            heading = FixedMath.atan2(pendingVx, pendingVy);
            velX = 0;
            velY = 0;
            speed3 = 0;
            break;
         case 1:
            heading = FixedMath.atan2(velX, velY);
            break;
         // Snaps the heading to one of two fixed angles by the sign of its cosine.
         case 19:
            if (FixedMath.cos(heading) >= 0) {
               heading = 0x80;
            } else {
               heading = 0x00;
            }
            velX = 0;
            velY = 0;
            speed3 = 0;
            break;
         case 24:
            // angle(-sin, cos) turns the heading by +90 degrees, matching sweep 24. The next case
            // turns it by -90 degrees for 25.
            heading = FixedMath.atan2(-FixedMath.sin(heading), FixedMath.cos(heading));
            break;
         case 25:
            heading = FixedMath.atan2(FixedMath.sin(heading), -FixedMath.cos(heading));
            break;
         case 14:
         case 22:
         case 27:
         case 28:
         case 29:
            velX = 0;
            velY = 0;
            speed3 = 0;
            break;
         case 10:
            velX = 0;
            velY = 0;
            speed3 = 0;
            break;
         case 20:
            heading = FixedMath.atan2(velX, velY);
            // Only the excluded unit changes state here: 2 if it is also the active unit,
            // otherwise 15.
            if (GameState.excludedUnit == this) {
               if (GameState.activeUnit == this) {
                  setState(2, true);
               } else {
                  setState(15, true);
               }
            }
            break;
      }
      // -1 marks that no action is running. updateMode must not run before a new subtype is set,
      // or its table lookup fails.
      actionSubtype = -1;
   }

}
