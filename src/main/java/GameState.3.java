import javax.microedition.lcdui.Image;

public final class GameState {

    // Projects a point onto the screen; the result is left in clipX / clipY.
    public static final void projectPoint(int x, int y, int z, boolean topDown) {
        // Negating x mirrors the point horizontally for the top-down view.
        if (topDown) x = -x;
        int r1 = y * 209 >> 8;
        int r2 = r1 + 38101;
        int r4 = x;
        int r5 = y * 148 >> 8;
        int r6 = r2;
        // The divisor must stay nonzero. It reaches zero when y*209>>8 equals -38101. At y = 0, r7
        // = 107588608/38101 = 2823, so x = 1000 gives 2823000>>16 = 43 pixels right of scrollX.
        int r7 = 107588608 / r6;
        int r8 = r7 * r4 >> 16;
        clipX = scrollX + r8;
        int r9 = r7 * r5;
        int r10 = 3672 * z;
        int r11 = r9 + r10;
        int r12 = r11 >> 16;
        clipY = scrollY - r12;
    }

    // Moves the camera anchor towards the target, limiting its speed and acceleration.
    private static final void stepCamera(int targetPitch, int targetYaw, int speedPerFrame, int maxLag, boolean clampVelocity, boolean clampRange) {
        int hScale;
        if (clampVelocity) {
            // This reads clipY left by the last projectPoint call, so that call must run first.
            hScale = (clipY * -38101) << 8;
            int denom = clipY * 209 + 62199664;
            int final_ = hScale / (denom >> 8);
            targetYaw += final_;
        }
        // Yaw is offset and clamped before pitch because the pitch offset below is computed from
        // the final targetYaw.
        if (clampRange) {
            if (targetYaw <= -7936) targetYaw = -7936;
            else if (targetYaw >= 6912) targetYaw = 6912;
        }
        if (clampVelocity) {
            int final_ = clipX * (targetYaw * 209 + 9753856) / 420268;
            targetPitch += final_;
        }
        if (clampRange) {
            if (targetPitch < -12928) targetPitch = -12928;
            else if (targetPitch > 12928) targetPitch = 12928;
        }
        // On the fade's fully black frame the camera snaps to the target and drops its velocity,
        // so the next frame eases from rest.
        if (4 == fadeTimer) {
            anchorX = targetPitch;
            anchorY = targetYaw;
            dragX = 0; dragY = 0;
            return;
        }
        int pitchDelta = targetPitch - anchorX;
        int yawDelta = targetYaw - anchorY;
        int vx = pitchDelta - dragX;
        int vy = yawDelta - dragY;
        int dist;
        // This caps how far the velocity may change in one frame. For example, with dragX = 0,
        // pitchDelta = 1000 and maxLag = 200, scale = 51 and the new delta becomes 1000*51>>8 =
        // 199.
        if ((dist = FixedMath.distance(vx, vy)) > maxLag) {
            int scale = (maxLag << 8) / dist;
            int ax = vx * scale >> 8;
            int ay = vy * scale >> 8;
            pitchDelta = dragX + ax;
            yawDelta = dragY + ay;
        }
        int spd;
        // Then the speed itself is capped, keeping the direction but shortening the step to
        // speedPerFrame.
        if ((spd = FixedMath.distance(pitchDelta, yawDelta)) > speedPerFrame) {
            dragX = pitchDelta * speedPerFrame / spd;
            dragY = yawDelta * speedPerFrame / spd;
        } else {
            dragX = pitchDelta;
            dragY = yawDelta;
        }
        anchorX += dragX;
        anchorY += dragY;
    }

    private static final void drawStatusBar() {
        // These modes show only the blank bar and return early, so no labels or timer are drawn.
        if (GameCanvas.screenMode == 16 || mode == 4 || mode == 5 || state == 0) {
            GameCanvas.graphics.setColor(0x666666);
            GameCanvas.graphics.fillRect(0, 0, 176, 20);
            // bevel
            GameCanvas.graphics.setColor(0x334444);
            GameCanvas.graphics.fillRect(0, 18, 176, 2);
            return;
        } else if (GameCanvas.screenMode == 4) {
            if (GameCanvas.cursorState[18] == 1) {
                int prevCol = columnIndex;
                int rowSel = GameCanvas.cursorState[10];
                // When the state changes, the hint restarts at a fixed entry per state. Row 0 only
                // gets indices up to 14 and row 1 up to 16, each within its own row's length.
                if (actionState != state) {
                    switch (state) {
                        case 6:
                            if (rowSel == 0) columnIndex = 13; else columnIndex = 15; break;
                        case 9:
                            if (rowSel == 0) columnIndex = 10; else columnIndex = 12; break;
                        case 10:
                            if (rowSel == 0) columnIndex = 12; else columnIndex = 14; break;
                        case 14:
                            if (rowSel == 0) columnIndex = 14; else columnIndex = 16; break;
                        default: break;
                    }
                } else if (gameMode > 47) {
                    // A nearby target makes entry 6 show once before cycling resumes.
                    if (nearbyTargets[GameCanvas.playerIndex] != null && prevCol != 6) {
                        columnIndex = 6;
                    } else if (columnIndex < itemIndexTable[rowSel].length - 1) {
                        columnIndex++;
                    } else {
                        columnIndex = 0;
                    }
                }

                if (prevCol != columnIndex) {
                    labelText = GameCanvas.strings[itemIndexTable[rowSel][columnIndex]];
                    gameMode = 0;
                } else if (!paused) {
                    gameMode++;
                }

                // The banner grows with the wrapped line count, and the text is centred vertically
                // in it.
                int by = GameCanvas.measureLines(labelText) + 10;
                GameCanvas.graphics.setColor(0x113333);
                GameCanvas.graphics.fillRect(0, 0, 176, by);
                if (gameMode < 44) {
                    GameCanvas.drawWrappedText(labelText, '|', 88, by >> 1, 3, -1);
                }
            } else {
                GameCanvas.graphics.setColor(0x666666);
                GameCanvas.graphics.fillRect(0, 0, 176, 20);
                GameCanvas.graphics.setColor(0x334444);
                GameCanvas.graphics.fillRect(0, 18, 176, 2);
            }
            return;
        } else if (GameCanvas.screenMode == 32) {
            GameCanvas.graphics.setColor(0x666666);
            GameCanvas.graphics.fillRect(88, 0, 88, 20);
            GameCanvas.graphics.setColor(0x334444);
            GameCanvas.graphics.fillRect(88, 18, 88, 2);
            // The two readouts alternate every 11 frames.
            String s = (elapsed % 22 < 11)
                    ? (GameCanvas.strings[14] + ' ' + Integer.toString(shotIndex + 1) + '/' + Integer.toString(stageCount))
                    : (GameCanvas.strings[35] + ' ' + Integer.toString(attempts));
            GameCanvas.drawText(s, lastPos[43], lastPos[45], 10);
        } else {
            GameCanvas.graphics.setColor(0x666666);
            GameCanvas.graphics.fillRect(88, 0, 88, 20);
            GameCanvas.graphics.setColor(0x334444);
            GameCanvas.graphics.fillRect(88, 18, 88, 2);
            GameCanvas.drawText(String.valueOf(scores[0]), lastPos[10], lastPos[11], 10);
            GameCanvas.drawText("-", lastPos[8], lastPos[9], 6);
            GameCanvas.drawText(String.valueOf(scores[1]), lastPos[12], lastPos[13], 6);
            GameCanvas.graphics.drawImage(iconA, lastPos[14], lastPos[15], 6);
            GameCanvas.graphics.drawImage(iconB, lastPos[16], lastPos[17], 10);
        }

        if (labels != null && !paused) {
            // The first half of labels fills the top box and the second half fills the bottom box.
            // With an odd length, the last element is ignored.
            int labelCount = labels.length >> 1;
            GameCanvas.graphics.setColor(0xCCDDAA);
            GameCanvas.graphics.fillRect(5, 22, 86, 4 + labelCount * (GameCanvas.lineHeight + 4));
            int lineY = 26;
            for (int i = 0; i < labelCount; i++) {
                GameCanvas.drawText(labels[i], 20, lineY, 20);
                lineY += GameCanvas.lineHeight + 4;
            }
            GameCanvas.graphics.setColor(0x113333);
            GameCanvas.graphics.fillRect(5, lineY, 86, 4 + labelCount * (GameCanvas.lineHeight + 4));
            if (GameCanvas.playerIndex == 0) {
                GameCanvas.graphics.drawImage(iconA, 17, lineY, 10);
            } else {
                GameCanvas.graphics.drawImage(iconB, 17, lineY, 10);
            }
            GameCanvas.drawRegionScaled(GameCanvas.graphics, cursorImage, 0, 0, 8, 5, 1, 81, lineY - 4, 36);
            lineY += 4;
            GameCanvas.drawRegionScaled(GameCanvas.graphics, cursorImage, 0, 15, 8, 5, 0, 81, lineY, 20);
            for (int i = 0; i < labelCount; i++) {
                GameCanvas.drawText(labels[labelCount + i], 20, lineY, 20);
                lineY += GameCanvas.lineHeight + 4;
            }
            // The labels stay up for flashTimer unpaused frames.
            if (!paused && --flashTimer == 0) labels = null;
        }

        // Left panel (timer region)
        GameCanvas.graphics.setColor(0x666666);
        GameCanvas.graphics.fillRect(0, 0, 88, 20);
        GameCanvas.graphics.setColor(0x334444);
        GameCanvas.graphics.fillRect(0, 18, 88, 2);

        if (GameCanvas.screenMode == 64 || GameCanvas.screenMode == 32) {
            int y = lastPos[45];
            // elapsedTicks advances only while bit 0x8 of inputFlags is clear and the game is
            // unpaused. Otherwise the last value stays on screen.
            if (GameCanvas.screenMode == 64 && baseTick >= 0 && (inputFlags & 0x8) == 0 && !paused) {
                elapsedTicks = GameCanvas.cameraPan - baseTick;
            }
            GameCanvas.drawText(GameCanvas.strings[45] + ' ' + formatClock(), lastPos[41], y, 6);
        } else if (elapsed < countLimit) {
            int headerIdx;
            switch (mode) {
                case 0: headerIdx = 374; break;
                case 1: headerIdx = 375; break;
                case 2: headerIdx = 372; break;
                default: headerIdx = 373; break;
            }
            GameCanvas.drawText(GameCanvas.strings[headerIdx], lastPos[0], lastPos[1], 3);
            // For example, elapsed = 1452 with cellSize = 1 gives 132 seconds, shown as "02:12".
            // Values under 10 are zero-padded.
            int sec = elapsed * cellSize / 11;
            int m = sec / 60;
            int s2 = sec % 60;
            String minStr = (m < 10) ? ('0' + String.valueOf(m)) : String.valueOf(m);
            String secStr = (s2 < 10) ? ('0' + String.valueOf(s2)) : String.valueOf(s2);
            GameCanvas.drawText(":", lastPos[2], lastPos[3], 6);
            GameCanvas.drawText(minStr, lastPos[4], lastPos[5], 10);
            GameCanvas.drawText(secStr, lastPos[6], lastPos[7], 6);
        } else {
            GameCanvas.drawText(GameCanvas.strings[241], 29, lastPos[1], 3);
        }
    }

    private static final void drawFade() {
        if (fadeTimer > 0) {
            // For fadeTimer 1–8, eased runs 2,1,0,-1,-1,0,1,2. Only its sign is used: frames 4 and
            // 5 are fully black and the others get scanlines.
            int eased = (FixedMath.abs(9 - (fadeTimer << 1)) >> 1) - 1;
            if (eased < 0) {
                GameCanvas.graphics.setColor(0x000000);
                GameCanvas.graphics.fillRect(0, 0, 176, 208);
            } else {
                GameCanvas.graphics.setColor(0x000000);
                for (int y = 0; y < 208; y += 2) {
                    GameCanvas.graphics.fillRect(0, y, 176, 1);
                }
            }
            if (!paused) {
                fadeTimer--;
                // The level switch happens when the counter reaches 4, which falls between the two
                // fully black frames, so the change stays hidden.
                if (16 == GameCanvas.screenMode && 4 == fadeTimer) {
                    // Level 12 takes a separate path. It stores stateByte 3 (skipped in demo mode)
                    // and resumes the game instead of going to state 1.
                    if (12 == levelIndex) {
                        if (!GameCanvas.demoMode) {
                            GameCanvas.stateByte = 0x3;
                            GameCanvas.saveSettings();
                        }
                        resumeGame();
                        return;
                    }
                    state = 1;
                    updateLevelLabel();
                }
            }
        }
    }
}
