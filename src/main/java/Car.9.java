public final class Car {
	/**
	 * Builds the velocity from the force bits in (extraFlags | dirMask[side]) & ~clearFlags,
	 * limits it, then picks the animation sequence and the steering from how the motion lines up
	 * with the heading.
	 */
	private final void updateMotion() {
		boolean coasting = (this.abilities & 4) != 0;
		int oldVelX = this.velX;
		int oldVelY = this.velY;
		this.velX = 0;
		this.velY = 0;
		int forces;
		// bit 1: seek towards the target point
		if (((forces = (this.extraFlags | dirMask[this.side]) & ~this.clearFlags) & 1) != 0) {
			if (this.animFrame != 0) {
				int dx;
				int dy;
				if (this.aggressive) {
					dx = this.targetX - this.posX;
					dy = this.targetY - this.posY;
				} else {
					dx = this.targetX;
					dy = this.targetY;
				}

				this.targetDist = FixedMath.distance(dx, dy);
				int factor;
				if (!this.aggressive) {
					if (this.targetDist != 0) {
						// The factor is 8.8 fixed point and scales (dx, dy) to length animFrame.
						// For example, animFrame 40 and distance 160 give factor 64, so dx 160
						// becomes 40.
						factor = (this.animFrame << 8) / this.targetDist;
						this.velX += factor * dx >> 8;
						this.velY += factor * dy >> 8;
					}
				} else if (!this.arriving) {
					// When not arriving, no seek is added once the target is closer than one
					// animFrame step.
					if (this.targetDist >= this.animFrame) {
						factor = (this.animFrame << 8) / this.targetDist;
						this.velX += factor * dx >> 8;
						this.velY += factor * dy >> 8;
					}
				} else if (this.targetDist >= 54) {
					int scaled;
					if ((scaled = this.targetDist * 76) > this.animFrame * this.animFrame) {
						factor = (this.animFrame << 8) / this.targetDist;
					} else {
						factor = (FixedMath.sqrt(scaled) << 8) / this.targetDist;
					}

					this.velX += factor * dx >> 8;
					this.velY += factor * dy >> 8;
				}
			}
		}

		if ((forces & 2) != 0) {
			this.velX += this.pushX;
			this.velY += this.pushY;
		}

		if ((forces & 4) != 0) {
			this.velX += this.avoidX;
			this.velY += this.avoidY;
		}

		// bit 0x10: keep behind the side's line
		if ((forces & 16) != 0) {
			int relX = this.posX - dirVectors[this.side][0];
			int relY = this.posY - dirVectors[this.side][1];
			int depth;
			boolean beyond;
			// The depth is the cross product of the offset from the line point with the line
			// direction (entries 2 and 3). Only a positive depth pushes back, in proportion to the
			// depth.
			if ((depth = relX * dirVectors[this.side][3] - relY * dirVectors[this.side][2]) > 0) {
				this.velX -= depth * dirVectors[this.side][3] >> 8;
				this.velY += depth * dirVectors[this.side][2] >> 8;
				beyond = depth > 209;
			} else {
				beyond = false;
			}

			if (beyond) {
				// Each car owns bit armor+slot in the shared static masks. Every path sets or
				// clears that bit, so no stale bit stays behind when a force is off.
				countdownA |= 1 << this.armor + this.slot;
			} else {
				countdownA &= ~(1 << this.armor + this.slot);
			}
		} else {
			countdownA &= ~(1 << this.armor + this.slot);
		}

		// bit 0x20: keep the minimum distance
		if ((forces & 32) != 0) {
			boolean tooClose;
			// A zero bitsLeft is excluded because it is the divisor below.
			if (this.bitsLeft < counts[this.side] && this.bitsLeft != 0) {
				int factor = (counts[this.side] - this.bitsLeft << 8) / this.bitsLeft;
				this.velX -= factor * this.aimX >> 8;
				this.velY -= factor * this.aimY >> 8;
				tooClose = this.bitsLeft < counts[this.side] - 209;
			} else {
				tooClose = false;
			}

			if (tooClose) {
				blockMask |= 1 << this.armor + this.slot;
			} else {
				blockMask &= ~(1 << this.armor + this.slot);
			}
		} else {
			blockMask &= ~(1 << this.armor + this.slot);
		}

		// bit 0x40: stay inside the field bounds
		if ((forces & 64) != 0) {
			boolean outside = false;
			// The velocity is clamped so it never carries the car further past the edge. The
			// outside bit is set only 209 past it (13649 - 13440), the same margin used for the
			// block and range bits.
			if (this.posX < -13440) {
				this.velX = FixedMath.max(-13440 - this.posX, this.velX);
				outside = this.posX < -13649;
			} else if (this.posX > 13440) {
				this.velX = FixedMath.min(13440 - this.posX, this.velX);
				outside = this.posX > 13649;
			}

			if (this.posY < -8704) {
				this.velY = FixedMath.max(-8704 - this.posY, this.velY);
				outside |= this.posY < -8913;
			} else if (this.posY > 8704) {
				this.velY = FixedMath.min(8704 - this.posY, this.velY);
				outside |= this.posY > 8913;
			}

			if (outside) {
				boundsMask |= 1 << this.armor + this.slot;
			} else {
				boundsMask &= ~(1 << this.armor + this.slot);
			}
		} else {
			boundsMask &= ~(1 << this.armor + this.slot);
		}

		if (!coasting) {
			// limit the change of velocity per step
			int deltaX = this.velX - oldVelX;
			int deltaY = this.velY - oldVelY;
			int delta;
			// The change per step is cut to length 38. For example, delta 76 gives cut = (38 << 8)
			// / 76 = 128, which halves the change.
			if ((delta = FixedMath.distance(deltaX, deltaY)) > 38) {
				int cut = (delta - 38 << 8) / delta;
				this.velX -= deltaX * cut >> 8;
				this.velY -= deltaY * cut >> 8;
			}
		} else {
			// When coasting, the step limit is skipped and the velocity instead loses a quarter
			// each step.
			this.velX -= this.velX >> 2;
			this.velY -= this.velY >> 2;
		}

		this.speed3 = FixedMath.distance(this.velX, this.velY);
		if (this.speed3 != 0) {
			int limit;
			// The limit is min(speed3, 227 * (49 + statusBytes[4]) >> 6, cameraId), then scaled by
			// (768 + scale >> 8) / 1024. With statusBytes[4] = 0 and scale 0, the cap is 173 and
			// newSpeed is three quarters of it. The ratio rescales the vector to newSpeed.
			if ((limit = 227 * (48 + (1 + this.statusBytes[4])) >> 6) > this.speed3) {
				limit = this.speed3;
			}

			if (limit > cameraId) {
				limit = cameraId;
			}

			int newSpeed;
			int ratio = ((newSpeed = limit * (768 + (this.scale >> 8)) >> 10) << 8) / this.speed3;
			this.velX = this.velX * ratio >> 8;
			this.velY = this.velY * ratio >> 8;
			this.speed3 = newSpeed;
		}

		// Speeds between 54 and 136 leave the acceleration unchanged.
		if (this.speed3 > 136) {
			this.accelerate(-20);
		} else if (this.speed3 < 54) {
			this.accelerate(4);
		}

		if (this.speed3 == 0) {
			if (this.action == 5 || this.action == 25) {
				this.abilities2.startSequence(22, 0);
				this.abilities2.setFrameDelay(0, true);
			} else if (this.action != 35 && this.action != 10) {
				if (this.action == 37) {
					boolean ownTurn;
					if (GameState.actionState == 16) {
						ownTurn = this.side == (GameState.delayTicks & 3);
					} else if (GameState.mode == 4 || GameState.mode == 5) {
						ownTurn = this.side == GameState.side && (GameState.inputFlags & 12) != 0;
					} else {
						ownTurn = (this.side == 0) ^ (GameState.inputFlags & 4) != 0;
					}

					boolean started;
					if (ownTurn) {
						// Returns early, so steerTowardTarget is skipped while sequence 39 plays.
						if (this.abilities2.sequenceIndex >> 1 == 39) {
							return;
						}

						if (this.abilities2.sequenceIndex >> 1 == 38) {
							started = true;
						} else {
							started = this.abilities2.startSequence(38, 0);
							this.abilities2.setFrameDelay(1, true);
						}
					} else {
						if (this.abilities2.sequenceIndex >> 1 == 44
								|| this.abilities2.sequenceIndex >> 1 == 45) {
							started = true;
						} else {
							if (GameState.actionState == 16 && FixedMath.random(2) == 0) {
								started = this.abilities2.startSequence(45, 0);
							} else {
								started = this.abilities2.startSequence(44, 0);
							}

							this.abilities2.setFrameDelay(1, true);
						}
					}

					// If the chosen sequence would not start, the car falls back to sequence 0.
					if (!started) {
						this.abilities2.startSequence(0, 0);
					}
				} else if (!coasting || FixedMath.distance(RaceCourse.velX, RaceCourse.velY) >= 46
						|| !this.abilities2.startSequence(30, 1)) {
					if (this.bitsLeft < 2560) {
						this.abilities2.startSequence(1, 1);
						this.abilities2.setFrameDelay(0, false);
					} else {
						this.abilities2.startSequence(0, 1);
						this.abilities2.setFrameDelay(0, false);
					}
				} else {
					this.abilities2.setFrameDelay(0, false);
					RaceCourse.currentCar = this;
					RaceCourse.velX = 0;
					RaceCourse.velY = 0;
					RaceCourse.velZ = 0;
					RaceCourse.posZ = 36;
				}
			} else {
				this.abilities2.startSequence(46, 0);
				this.abilities2.setFrameDelay(0, true);
			}

			this.steerTowardTarget();
		} else {
			// compare the movement direction with the heading
			int dot = FixedMath.cos(this.heading) * this.velX + FixedMath.sin(this.heading) * this.velY;
			int threshold = frontCosine * this.speed3;
			int delay;
			int sequence;
			int startMode;
			if (dot >= threshold) {
				if ((this.flags & 1) != 0) {
					if (GameState.actionState != 15 && GameState.actionState != 14) {
						if (this.action != 10 && this.action != 35) {
							// The entry and stay speeds differ (60 to enter, 47 to keep sequence
							// 3), so the animation does not flicker at one boundary.
							if (this.abilities2.sequenceIndex >> 1 != 3 && this.speed3 >= 60
									|| this.abilities2.sequenceIndex >> 1 == 3 && this.speed3 >= 47) {
								delay = 1;
								sequence = 3;
								startMode = 1;
							} else if (this.abilities2.sequenceIndex >> 1 != 2 && this.speed3 >= 42
									|| this.abilities2.sequenceIndex >> 1 == 2) {
								delay = 1;
								sequence = 2;
								startMode = 1;
							} else {
								delay = 0;
								sequence = 1;
								startMode = 1;
							}
						} else {
							delay = 1;
							sequence = 52;
							startMode = 1;
						}
					} else {
						delay = 1;
						sequence = 5;
						startMode = 1;
					}

					if (this.action == 12) {
						this.turnToward(this.velX, this.velY);
					} else {
						this.steerTowardTarget();
					}
				} else if (this.action == 37 && (this.side == (GameState.delayTicks & 3)
						|| (this.side == 0) ^ (GameState.inputFlags & 4) != 0)) {
					if (this.extraK == 1 && this.targetDist < 1280 && (activeUnit == null || activeUnit == this
							|| activeUnit.clearFlags == -1)) {
						delay = 1;
						sequence = 39;
						startMode = 0;
					} else {
						if (this.abilities2.sequenceIndex >> 1 >= 40 && this.abilities2.sequenceIndex >> 1 <= 43) {
							if (this.abilities2.isFinished()) {
								delay = 1;
								sequence = (this.abilities2.sequenceIndex >> 1) + 1;
								startMode = 1;
							} else {
								delay = 1;
								sequence = this.abilities2.sequenceIndex >> 1;
								startMode = 1;
							}
						} else {
							if (this.extraK != 5) {
								sequence = 40;
							} else {
								sequence = 42;
							}

							delay = 1;
							startMode = 0;
						}

						this.turnToward(this.velX, this.velY);
					}
				} else if (this.abilities2.sequenceIndex >> 1 != 4 && this.speed3 >= 153
						|| this.abilities2.sequenceIndex >> 1 == 4 && this.speed3 >= 127) {
					delay = 1;
					sequence = 4;
					startMode = 1;
					this.turnToward(this.velX, this.velY);
				} else if (this.abilities2.sequenceIndex >> 1 != 3 && this.speed3 >= 60
						|| this.abilities2.sequenceIndex >> 1 == 3 && this.speed3 >= 47) {
					delay = 1;
					sequence = 3;
					startMode = 1;
					this.turnToward(this.velX, this.velY);
				} else if (this.abilities2.sequenceIndex >> 1 != 2 && this.speed3 >= 42
						|| this.abilities2.sequenceIndex >> 1 == 2) {
					delay = 1;
					sequence = 2;
					startMode = 1;
					this.steerTowardTarget();
				} else {
					delay = 0;
					sequence = 1;
					startMode = 1;
					this.steerTowardTarget();
				}
			} else if (dot > -threshold) {
				if ((this.flags & 1) == 0) {
					if (this.speed3 < 119 && !coasting) {
						delay = 1;
						sequence = 5;
						startMode = 1;
						this.steerTowardTarget();
					} else {
						delay = 1;
						sequence = 3;
						startMode = 1;
						this.turnToward(this.velX, this.velY);
					}
				} else if (this.action == 12) {
					delay = 1;
					sequence = 3;
					startMode = 1;
					this.turnToward(this.velX, this.velY);
				} else {
					delay = 1;
					sequence = 5;
					startMode = 1;
					this.steerTowardTarget();
				}
			} else if ((this.flags & 1) == 0) {
				if (coasting) {
					// Coasting backwards hands over to handleEvent and returns before the position
					// is advanced.
					this.handleEvent(38, 1, this.action);
					return;
				}

				if (this.speed3 >= 119) {
					delay = 1;
					sequence = 3;
					startMode = 1;
					this.turnToward(this.velX, this.velY);
				} else {
					delay = 1;
					sequence = 7;
					startMode = 1;
					this.steerTowardTarget();
				}
			} else if (this.action != 35 && this.action != 10) {
				delay = 1;
				sequence = 7;
				startMode = 1;
				this.steerTowardTarget();
			} else {
				delay = 1;
				sequence = 51;
				startMode = 1;
				this.steerTowardTarget();
			}

			// The position moves only in the moving branch, after steering has been chosen.
			this.posX += this.velX;
			this.posY += this.velY;
			// A sequence is restarted only when it changes. If sequence 2 will not start, sequence
			// 3 is used instead.
			if (sequence != this.abilities2.sequenceIndex >> 1) {
				if (this.abilities2.startSequence(sequence, startMode)) {
					this.abilities2.setFrameDelay(delay, false);
					return;
				}

				if (sequence == 2) {
					this.abilities2.startSequence(3, 1);
					this.abilities2.setFrameDelay(1, false);
					return;
				}
			} else if (delay != this.abilities2.frameDelay) {
				this.abilities2.setFrameDelay(delay, false);
			}
		}
	}
}
