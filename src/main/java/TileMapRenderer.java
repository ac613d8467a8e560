/*
 * Keeps a 192x192 back buffer of pitch tiles in step with GameState's scroll position, copies it
 * to the screen, then draws the pitch markings in white. The constructor loads tile graphics and
 * the tile map from resource /w, projects linePoints into screen offsets once and creates the
 * buffer; releaseResources drops these. drawFrame turns the scroll into a range of 16-pixel tile
 * columns and rows, has drawTiles redraw only the strips that changed since the last call, and
 * copies the buffer in up to four pieces to undo its wrap. The map is 99 tiles wide, each cell
 * holding an overlay tile index, 255 for none, and a separate transform byte.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the scrolling tile background through a 192x192 back buffer used as a ring, then the white
 * pitch lines and markers on top.
 */
public final class TileMapRenderer {
    public static final byte[] buffer;
    /**
     * Three resource offsets followed by three lengths, read at the tile set and the tile set plus
     * 3, for the base tile images.
     */
    private static final int[] regionTable;
    /**
     * Base tile choice and transform for each cell of a repeating 4x4 pattern, indexed by row
     * phase times 4 plus column phase.
     */
    private static final byte[] baseTileIndex;
    private static final byte[] baseTileTransforms;
    /**
     * Maps cursorState[14] to tile set 0, 1 or 2; set 0 uses the 4x4 pattern, and the other sets
     * use one image per row phase.
     */
    private static final byte[] tileSets;
    /**
     * Derived constants build the points of the arc outside each penalty area; they depend on
     * FixedMath being initialised before this class loads.
     */
    private static final int arcEndY = FixedMath.sqrt(3502500);
    /**
     * 3502500 is 2342 squared minus 1408 squared, and 1408 is 10624 - 9216, so arcEndY is the
     * height at which a circle of radius 2342 about x 10624 crosses x 9216. Its sine is passed as
     * arcEndY / 2342 scaled by 256.
     */
    private static final int arcAngle = FixedMath.asin(((arcEndY << 8) / 2342));
    /**
     * The two inner arc points sit at two thirds and one third of that angle; the shift by 8
     * removes the 256 scale of the sine and cosine results. 8282, which is 10624 - 2342, is the
     * arc's point on the axis.
     */
    private static final int arcDx1 = (FixedMath.cos(2 * arcAngle / 3) * 2342) >> 8;
    private static final int arcY1 = (FixedMath.sin(2 * arcAngle / 3) * 2342) >> 8;
    private static final int arcDx2 = (FixedMath.cos(arcAngle / 3) * 2342) >> 8;
    private static final int arcY2 = (FixedMath.sin(arcAngle / 3) * 2342) >> 8;
    /**
     * Pairs of x and y in pitch units, for one half of the markings; drawFrame mirrors x to draw
     * the other half.
     */
    private static final int[] linePoints;
    /**
     * Each byte, doubled, holds a point position in bits 0x3F and a mirror bit 0x40. Bit 0x80 ends
     * a path, and bit 0x100, set by negative bytes, replays the path mirrored before ending it.
     */
    private static final byte[] lineIndices;
    /**
     * Same encoding for single dots: point 12 at the origin, and point 13 on the plain side and on
     * the mirrored side.
     */
    private static final byte[] markerIndices;
    private static Image tileSheet;
    private static byte[] tileMap;
    private static byte[] overlayTransforms;
    private static Image[] tileImages;
    private static short[] projectedPoints;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int lastLeft;
    private static int lastRight;
    private static int lastTop;
    private static int lastBottom;

    static {
        buffer = new byte[18];
        regionTable = new int[] { 31953, 32741, 33492, 788, 751, 827 };
        baseTileIndex = new byte[] { 0, 1, 0, 1, 1, 2, 1, 3, 0, 1, 0, 1, 1, 3, 1, 2 };
        baseTileTransforms = new byte[] { 0, 0, 2, 1, 6, 0, 5, 0, 1, 1, 3, 0, 5, 0, 6, 0 };
        tileSets = new byte[] { 1, 0, 2, 0, 1 };
        linePoints = new int[] { 13440, 8704, 0, 8704, 0, -8704, 13440, -8704, 13440, 5161, 9216, 5161, 9216, -5161, 13440, -5161, 13440, 2345, 12032, 2345, 12032, -2345, 13440, -2345, 0, 0, 10624, 0, 13184, 8704, 13259, 8523, 13440, 8448, 13184, -8704, 13218, -8576, 13312, -8482, 13440, -8448, 9216, arcEndY, 10624 - arcDx1, arcY1, 10624 - arcDx2, arcY2, 8282, 0, 10624 - arcDx2, -arcY2, 10624 - arcDx1, -arcY1, 9216, -arcEndY };
        lineIndices = new byte[] { 0, 32, 35, 3, 64, 1, 66, 4, 5, 6, -121, 8, 9, 10, -117, 14, 15, -112, 17, 18, 19, -108, 21, 22, 23, 24, 25, 26, -101 };
        markerIndices = new byte[] { 12, 13, 45 };
    }

    /**
     * Must run before drawFrame. It loads the overlay sheet, a 4257-byte tile map (43 rows of 99)
     * with matching transform bytes, and the base tiles for the chosen set, then closes the
     * resource.
     */
    public TileMapRenderer() {
        GameCanvas.openResource("/w");
        tileSheet = GameCanvas.loadSprite(0, 593);
        tileMap = GameCanvas.readBytes( 593, 4257);
        overlayTransforms = GameCanvas.readBytes(4850, 4257);
        byte tileSet = tileSets[GameCanvas.cursorState[14]];
        tileImages = GameState.loadImages(regionTable[tileSet], regionTable[(tileSet + 3)]);
        GameCanvas.closeResource();
        projectedPoints = new short[linePoints.length];
        int length = linePoints.length;
        // Project the line points into screen space
        while (length-- > 1) {
            int high = linePoints[length];
            int low = linePoints[--length];
            // The divisor grows with y, so points with a larger y get a smaller scale, and y is
            // also compressed by 148/256 before scaling. E.g. y 0 gives scale 107588608 / 38101 =
            // 2823, so x 13440 maps to 2823 * 13440 >> 16 = 578.
            int scaledHigh = high * 148 >> 8;
            int scale = 107588608 / ((high * 209 >> 8) - -38101);
            projectedPoints[length] = (short)((scale * low) >> 16);
            projectedPoints[length + 1] = (short)((scale * scaledHigh) >> 16);
        }
        // Zeroing the last tile range makes the first drawFrame see a change and draw the view
        // from scratch.
        backGraphics = (backBuffer = Image.createImage(192, 192)).getGraphics();
        lastLeft = 0;
        lastTop = 0;
        lastRight = 0;
        lastBottom = 0;
    }

    /**
     * tileSheet survives unless releaseAll is set; everything else, including the back buffer, is
     * dropped, so the constructor must run again before drawing.
     */
    public static final void releaseResources(boolean releaseAll) {
        tileMap = null;
        overlayTransforms = null;
        if (releaseAll) {
            tileSheet = null;
        }
        projectedPoints = null;
        tileImages = null;
        backBuffer = null;
        backGraphics = null;
    }

    /**
     * Keeps the view inside the 99 by 43 tile map: at scrollX -616, drawFrame's right column is
     * (983 + 616) / 16 = 99, and at scrollY -142 its bottom row is (561 + 142) / 16 = 43.
     */
    public static final void clampScroll() {
        if (GameState.scrollX > 792) {
            GameState.scrollX = 792;
        }
        else if (GameState.scrollX < -616) {
            GameState.scrollX = -616;
        }
        if (GameState.scrollY > 378) {
            GameState.scrollY = 378;
            return;
        }
        if (GameState.scrollY < -142) {
            GameState.scrollY = -142;
        }
    }

    /**
     * Redraws columns left to right - 1 and rows top to bottom - 1 into the back buffer at their
     * wrapped positions. Each cell gets a base tile, then the map overlay unless its index is 255.
     * countX reduces to right - left, and the buffer holds 12 tiles each way.
     */
    private static final void drawTiles(int left, int top, int right, int bottom) {
        if (left == right || top == bottom) {
            return;
        }
        int tx = left;
        int ty = top;
        int countX = ((right << 4) + 15) / 16 - tx;
        int countY = ((bottom << 4) + 15) / 16 - ty;
        int phase;
        int phaseIndex = (phase = top % 4) << 2;
        int colPhase = left % 4;
        byte tileSet = tileSets[GameCanvas.cursorState[14]];
        // The back buffer wraps around every 192 pixels
        int px = (tx << 4) % 192;
        int py = (ty << 4) % 192;
        int mapIndex = tx + ty * 99;
        while (countY-- > 0) {
            int x = px;
            int col = colPhase;
            int remaining = countX;
            while (remaining-- > 0) {
                // Set 0 draws pattern tiles that have a transform through drawRegionTransformed
                // and untransformed ones directly; other sets draw the image for the row phase.
                if (tileSet == 0 && baseTileTransforms[phaseIndex + col] != 0) {
                    GameCanvas.drawRegionTransformed(backGraphics, tileImages[baseTileIndex[phaseIndex + col]], 0, 0, 16, 16, baseTileTransforms[phaseIndex + col], x, py, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    int idx;
                    if (tileSet == 0) {
                        idx = baseTileIndex[phaseIndex + col];
                    }
                    else {
                        idx = phase;
                    }
                    backGraphics.drawImage(tileImages[idx], x, py, Graphics.TOP | Graphics.LEFT);
                }
                int overlay = (tileMap[mapIndex] & 0xFF);
                if (255 != overlay) {
                    GameCanvas.drawRegionTransformed(backGraphics, tileSheet, 0, overlay << 4, 16, 16, overlayTransforms[mapIndex], x, py, Graphics.TOP | Graphics.LEFT);
                }
                ++mapIndex;
                // Wraps at the buffer edge so tiles land at their map position modulo 192.
                if ((x += 16) >= 192) {
                    x -= 192;
                }
                if (++col >= 4) {
                    col = 0;
                }
            }
            // Moves mapIndex to the left column of the next row, 99 cells on.
            mapIndex += 99 - countX;
            if ((py += 16) >= 192) {
                py -= 192;
            }
            ++phase;
            phaseIndex += 4;
            if (phase >= 4) {
                phase = 0;
                phaseIndex = 0;
            }
        }
    }

    /**
     * Tile range in view, with right and bottom exclusive: e.g. scrollX 792 and scrollY 378 give
     * columns 0 to 10 and rows 0 to 10.
     */
    public static final void drawFrame() {
        int newLeft = (792 - GameState.scrollX) / 16;
        int newTop = (378 - GameState.scrollY) / 16;
        int newRight = (983 - GameState.scrollX) / 16;
        int newBottom = (561 - GameState.scrollY) / 16;
        if (newLeft != lastLeft || newTop != lastTop || newRight != lastRight || newBottom != lastBottom) {
            // Redraw only the strips that came into view when the areas overlap
            if (newLeft < lastRight && newRight > lastLeft && newTop < lastBottom && newBottom > lastTop) {
                int yStart;
                int yEnd;
                // The vertical strip spans the full new width, and the side strip covers only the
                // rows shared by both views, so corners are drawn once; a strip of zero size
                // returns early in drawTiles.
                if (newTop < lastTop) {
                    drawTiles(newLeft, newTop, newRight, lastTop);
                    yStart = lastTop;
                    yEnd = newBottom;
                }
                else {
                    drawTiles(newLeft, lastBottom, newRight, newBottom);
                    yStart = newTop;
                    yEnd = lastBottom;
                }
                if (newLeft < lastLeft) {
                    drawTiles(newLeft, yStart, lastLeft, yEnd);
                }
                else {
                    drawTiles(lastRight, yStart, newRight, yEnd);
                }
            }
            else {
                drawTiles(newLeft, newTop, newRight, newBottom);
            }
            lastLeft = newLeft;
            lastRight = newRight;
            lastTop = newTop;
            lastBottom = newBottom;
        }
        int offsetX;
        // Screen position of the buffer's origin, folded into 0..191 because % can be negative;
        // e.g. scrollX 700 gives -92 % 192 = -92, then 100.
        if ((offsetX = (GameState.scrollX - 792) % 192) < 0) {
            offsetX += 192;
        }
        int offsetY;
        if ((offsetY = (GameState.scrollY - 378) % 192) < 0) {
            offsetY += 192;
        }
        // The four pieces put the wrapped buffer back in order over a 176 by 168 area whose top is
        // at y 20. When the origin lies past the right or bottom edge, a span goes negative and
        // the pieces starting at the origin are skipped.
        int spanX1 = 176 - offsetX;
        int spanY1 = 168 - offsetY;
        int spanX2 = 192 - offsetX;
        int spanY2 = 192 - offsetY;
        int baseY = offsetY + 20;
        if (spanY1 >= 0) {
            if (spanX1 >= 0) {
                GameCanvas.drawRegionTransformed(GameCanvas.graphics, backBuffer, 0, 0, spanX1, spanY1, 0, offsetX, baseY, Graphics.TOP | Graphics.LEFT);
            }
            GameCanvas.drawRegionTransformed(GameCanvas.graphics, backBuffer, spanX2, 0, offsetX, spanY1, 0, offsetX, baseY, Graphics.TOP | Graphics.RIGHT);
        }
        if (spanX1 >= 0) {
            GameCanvas.drawRegionTransformed(GameCanvas.graphics, backBuffer, 0, spanY2, spanX1, offsetY, 0, offsetX, baseY, Graphics.BOTTOM | Graphics.LEFT);
        }
        GameCanvas.drawRegionTransformed(GameCanvas.graphics, backBuffer, spanX2, spanY2, offsetX, offsetY, 0, offsetX, baseY, Graphics.BOTTOM | Graphics.RIGHT);
        GameCanvas.graphics.setColor(16777215);
        int startIndex = 0;
        int reversed = 0;
        int prevX = 0;
        int prevY = 0;
        // Walks lineIndices as polylines: each point after a path's first joins the previous one,
        // and a segment is drawn unless both ends lie left of 0 or both lie at 176 or beyond.
        for (int index = 0; index < lineIndices.length; ++index) {
            int code = lineIndices[index] << 1;
            int scrollX = GameState.scrollX;
            int x;
            // x is mirrored when exactly one of the point's 0x40 bit and the reversed pass is set.
            if ((((code & 0x40) == 0x0 ? 1 : 0) ^ reversed) != 0x0) {
                x = scrollX + projectedPoints[code & 0x3F];
            }
            else {
                x = scrollX - projectedPoints[code & 0x3F];
            }
            // y is never mirrored, and a larger point y draws higher on screen.
            int y = GameState.scrollY - projectedPoints[(code & 0x3F) + 1];
            if (index != startIndex) {
                if ((prevX >= 0 || x >= 0) && (prevX < 176 || x < 176)) {
                    GameCanvas.graphics.drawLine(prevX, prevY, x, y);
                }
                // Walk the same path again mirrored on the other side
                if (reversed == 0 && (code & 0x100) != 0x0) {
                    // index is set one before startIndex because the loop increments it, so the
                    // replay's first point only sets the previous position.
                    index = startIndex - 1;
                    reversed = 1;
                    continue;
                }
                // Bit 0x80, or bit 0x100 on the mirrored pass, ends the path, and the next index
                // starts a new one.
                if ((code & 0x180) != 0x0) {
                    startIndex = index + 1;
                    reversed = 0;
                    continue;
                }
            }
            prevX = x;
            prevY = y;
        }
        // Dots use the same encoding without path bits and are drawn as 3x3 squares centred on the
        // point, only within a pixel of the 176-pixel width.
        int length = markerIndices.length;
        while (length-- > 0) {
            int marker = markerIndices[length] << 1;
            int scrollX = GameState.scrollX;
            int mx;
            if ((marker & 0x40) == 0x0) {
                mx = scrollX + projectedPoints[marker];
            }
            else {
                marker &= 0x3F;
                mx = scrollX - projectedPoints[marker];
            }
            if (mx >= -1 && mx < 177) {
                GameCanvas.graphics.fillRect(mx - 1, GameState.scrollY - projectedPoints[marker + 1] - 1, 3, 3);
            }
        }
        // The 200 by 116 ellipse around the scroll origin is drawn only when its bounding box can
        // reach the drawn area.
        if (GameState.scrollX < 276 && GameState.scrollX >= -100 && GameState.scrollY < 243 && GameState.scrollY >= -35) {
            GameCanvas.graphics.drawArc(GameState.scrollX - 100, GameState.scrollY - 55, 200, 116, 0, 360);
        }
    }
}
