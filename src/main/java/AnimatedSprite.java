/*
 * Plays frame sequences for a sprite made of several layers. frameTable gives each sequence a
 * start offset into data and a frame count, and each frame holds four bytes per layer: a packed
 * transform and region index, then signed x and y offsets. startSequence and updateOffset set
 * baseOffset, nextFrame steps frame and entryOffset on a tick delay, and the size, offset and draw
 * methods read the entry at entryOffset for one layer. Region sizes come from regionData, whose
 * layout depends on whether the layer was last given one image or an image set, while flags can
 * mirror offsets and transforms.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    /**
     * Index of the current frame within the sequence, from 0 up to its frame count minus one.
     */
    int frame;
    /**
     * Byte offset in data of the first frame of the chosen block; it stays -1 until updateOffset
     * runs, and getFrameOffset clamps that to 0.
     */
    int baseOffset;
    /**
     * 1 loops, 2 marks a stopped sequence, and any other value plays once and then becomes 2.
     */
    private int playMode;
    /**
     * Sequence number times two, so it indexes the start value of that sequence's pair in
     * frameTable, and plus one its frame count.
     */
    int sequenceIndex;
    /**
     * Frame entries of four bytes per layer: byte 0 holds a 3-bit transform in its top bits and
     * the high 5 bits of a 13-bit region index, byte 1 the low 8 index bits, and bytes 2 and 3 the
     * signed x and y offsets.
     */
    private byte[] data;
    byte[][] regionData;
    /**
     * Two unsigned values per sequence: the start offset into data, then the frame count; a count
     * of 0 marks an empty sequence.
     */
    private short[] frameTable;
    /**
     * Offset in data of the current frame's entry for layer 0; the other layers follow at steps of
     * 4 bytes.
     */
    public int entryOffset;
    int anchor;
    /**
     * Bit 0x2 mirrors x offsets and bit 0x1 mirrors y offsets; a value of exactly 2 also alters
     * transforms in getTransform.
     */
    public int flags;
    /**
     * Calls counted since the last frame step, compared against frameDelay.
     */
    private int ticks;
    int frameDelay;
    /**
     * Counts every nextFrame call since startSequence, whether or not the frame moved.
     */
    int elapsed;
    int layerCount;
    /**
     * Per layer, true after setImage and false after setImages; it picks the regionData entry size
     * and the image source.
     */
    private boolean[] singleImage;
    private Image[] images;
    private Image[][] imageSets;

    /**
     * Images and region data are supplied later per layer; baseOffset starts at -1, so frame
     * lookups made before updateOffset clamp to offset 0.
     */
    AnimatedSprite(int count, byte[] data, short[] frameTable) {
        this.baseOffset = -1;
        this.anchor = Graphics.TOP | Graphics.LEFT;
        this.layerCount = count;
        this.singleImage = new boolean[this.layerCount];
        this.regionData = new byte[this.layerCount][];
        this.data = data;
        this.frameTable = frameTable;
    }

    /**
     * Returns false and leaves the current playback as it was when the sequence has no frames.
     * Otherwise it restarts at frame 0 of block 0; ticks is kept, so the first step still waits on
     * frameDelay.
     */
    public final boolean startSequence(int sequence, int mode) {
        if ((this.frameTable[(sequence << 1) + 1] & 0xFFFF) == 0) {
            return false;
        }
        this.sequenceIndex = sequence << 1;
        this.playMode = mode;
        this.frame = 0;
        this.elapsed = 0;
        this.updateOffset(0);
        return true;
    }

    /**
     * Restarts the wait when reset is asked or when the old count already exceeds the new delay,
     * so a shorter delay does not carry over a count past it.
     */
    public final void setFrameDelay(int delay, boolean reset) {
        this.frameDelay = delay;
        if (this.ticks > this.frameDelay || reset) {
            this.ticks = 0;
        }
    }

    /**
     * Same empty check as startSequence, without changing any state.
     */
    public final boolean hasFrames(int index) {
        if ((this.frameTable[(index << 1) + 1] & 0xFFFF) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only once a play-once sequence has stopped on its last frame and that frame has stayed
     * for frameDelay more calls; a looping sequence never gets here. With delay 0 it is true right
     * after the stop.
     */
    public final boolean isFinished() {
        if (this.playMode == 2 && this.ticks >= this.frameDelay) {
            return true;
        }
        return false;
    }

    /**
     * A layer given a single image uses 4-byte region entries (x, y, width, height) from
     * regionData; setImages switches it to 2-byte entries (width, height) over separate images.
     */
    public final void setImage(int layer, Image image) {
        // The arrays are created on first use, sized for all layers.
        if (this.images == null) {
            this.images = new Image[this.layerCount];
        }
        this.images[layer] = image;
        this.singleImage[layer] = true;
    }

    public final void setImages(int layer, Image[] imageSet) {
        if (this.imageSets == null) {
            this.imageSets = new Image[this.layerCount][];
        }
        this.imageSets[layer] = imageSet;
        this.singleImage[layer] = false;
    }

    /**
     * index picks one of several equal blocks of frames stored after the sequence start; with no
     * frameTable every read starts at offset 0.
     */
    public final void updateOffset(int index) {
        int offset;
        if (this.frameTable != null) {
            // The offset is the sequence start plus index times one sequence size, where one frame
            // is layerCount layers of 4 bytes. E.g. start 100, 3 frames, 2 layers, index 1: 100 +
            // 1*3*8 = 124.
            offset = (this.frameTable[this.sequenceIndex] & 0xFFFF) + index * ((this.frameTable[this.sequenceIndex + 1] & 0xFFFF) * (this.layerCount << 2));
        } else {
            offset = 0;
        }
        // entryOffset follows the base and the current frame, which startSequence may have reset
        // without moving the base.
        this.baseOffset = offset;
        this.entryOffset = this.baseOffset + this.frame * (4 * this.layerCount);
    }

    /**
     * The frame moves once every frameDelay + 1 calls: with delay 2, ticks goes 0, 1, 2 and the
     * third call steps. A stopped sequence (mode 2) or a sprite with no data only counts ticks.
     */
    public final void nextFrame() {
        if (this.data != null && this.ticks >= this.frameDelay && this.playMode != 2) {
            this.ticks = 0;
            ++this.frame;
            // Last valid frame index, the frame count minus one.
            int last = (this.frameTable[this.sequenceIndex + 1] & 0xFFFF) - 1;
            // mode 1 loops, any other mode stops on the last frame
            if (this.playMode == 1) {
                if (this.frame > last) {
                    this.frame = 0;
                }
            } else if (this.frame >= last) {
                this.frame = last;
                this.playMode = 2;
            }
            this.entryOffset = this.baseOffset + this.frame * (4 * this.layerCount);
        } else {
            ++this.ticks;
        }
        ++this.elapsed;
    }

    /**
     * A negative entryOffset falls back to the entries at the very start of data.
     */
    private final int getEntryOffset(int layer) {
        if (this.entryOffset < 0) {
            return layer << 2;
        }
        return this.entryOffset + (layer << 2);
    }

    /**
     * Offset of a given frame within the current block, not the playing one; clamping at 0 lets
     * the initial baseOffset of -1 still read frame 0 from the start of data.
     */
    private int getFrameOffset(int frame) {
        int offset;
        if ((offset = this.baseOffset + frame * (4 * this.layerCount)) < 0) {
            return 0;
        }
        return offset;
    }

    /**
     * Decodes the 13-bit region index from the first two entry bytes and scales it to a byte
     * position in regionData: times 4 for single-image layers, times 2 for image sets. E.g. bytes
     * 0x01 and 0x05 give index 261, so position 1044 or 522.
     */
    private final int readRegionEntry(int layer, int offset) {
        int regionIndex = (this.data[offset] & 0x1F) << 8 | (this.data[offset + 1] & 0xFF);
        if (this.singleImage[layer]) {
            return regionIndex << 2;
        }
        return regionIndex << 1;
    }

    /**
     * Without flag 0x2 this is the stored signed x offset. With it the offset is mirrored as 1 -
     * size - x, where size is the region width, or its height when the transform has bit 0x4 set;
     * e.g. x -5 and width 12 give -6.
     */
    public final int getOffsetX(int layer) {
        int offset = this.getEntryOffset(layer);
        byte entryX = this.data[offset + 2];
        if ((this.flags & 0x2) == 0) {
            return entryX;
        }
        int regionIndex = this.readRegionEntry(layer, offset);
        int size;
        if ((this.getTransform(offset, true) & 0x4) != 0) {
            if (this.singleImage[layer]) {
                size = (this.regionData[layer][regionIndex + 3] & 0xFF);
            }
            else {
                size = (this.regionData[layer][regionIndex + 1] & 0xFF);
            }
        }
        else if (this.singleImage[layer]) {
            size = (this.regionData[layer][regionIndex + 2] & 0xFF);
        }
        else {
            size = (this.regionData[layer][regionIndex] & 0xFF);
        }
        return 1 - size - entryX;
    }

    /**
     * Same rule as getOffsetX for the y offset, under flag 0x1, with the roles of height and width
     * swapped.
     */
    public final int getOffsetY(int layer) {
        int offset = this.getEntryOffset(layer);
        byte entryY = this.data[offset + 3];
        if ((this.flags & 0x1) == 0) {
            return entryY;
        }
        int regionIndex = this.readRegionEntry(layer, offset);
        int size;
        if ((this.getTransform(offset, true) & 0x4) != 0) {
            if (this.singleImage[layer]) {
                size = (this.regionData[layer][regionIndex + 2] & 0xFF);
            }
            else {
                size = (this.regionData[layer][regionIndex] & 0xFF);
            }
        }
        else if (this.singleImage[layer]) {
            size = (this.regionData[layer][regionIndex + 3] & 0xFF);
        }
        else {
            size = (this.regionData[layer][regionIndex + 1] & 0xFF);
        }
        return 1 - size - entryY;
    }

    /**
     * Width as drawn: the region's stored height when the transform has bit 0x4 set, otherwise its
     * width. Single-image entries keep the sizes at bytes 2 and 3, image-set entries at bytes 0
     * and 1.
     */
    public final short getWidth(int layer) {
        int offset = this.getEntryOffset(layer);
        int regionIndex = this.readRegionEntry(layer, offset);
        if ((this.getTransform(offset, true) & 0x4) != 0) {
            if (this.singleImage[layer]) {
                return (short)(this.regionData[layer][regionIndex + 3] & 0xFF);
            }
            return (short)(this.regionData[layer][regionIndex + 1] & 0xFF);
        }
        else {
            if (this.singleImage[layer]) {
                return (short)(this.regionData[layer][regionIndex + 2] & 0xFF);
            }
            return (short)(this.regionData[layer][regionIndex] & 0xFF);
        }
    }

    /**
     * Like getWidth, but for layer 0 of the given frame in the current block, found through
     * getFrameOffset instead of entryOffset.
     */
    public final short getFrameWidth(int row, int frame) {
        int frameOffset = this.getFrameOffset(frame);
        int regionIndex = this.readRegionEntry(0, frameOffset);
        if ((this.getTransform(frameOffset, true) & 0x4) != 0) {
            if (this.singleImage[0]) {
                return (short)(this.regionData[0][regionIndex + 3] & 0xFF);
            }
            return (short)(this.regionData[0][regionIndex + 1] & 0xFF);
        }
        else {
            if (this.singleImage[0]) {
                return (short)(this.regionData[0][regionIndex + 2] & 0xFF);
            }
            return (short)(this.regionData[0][regionIndex] & 0xFF);
        }
    }

    /**
     * Counterpart of getWidth: the stored width when the transform has bit 0x4 set, otherwise the
     * stored height.
     */
    public final short getHeight(int layer) {
        int offset = this.getEntryOffset(layer);
        int regionIndex = this.readRegionEntry(layer, offset);
        if ((this.getTransform(offset, true) & 0x4) != 0) {
            if (this.singleImage[layer]) {
                return (short)(this.regionData[layer][regionIndex + 2] & 0xFF);
            }
            return (short)(this.regionData[layer][regionIndex] & 0xFF);
        }
        else {
            if (this.singleImage[layer]) {
                return (short)(this.regionData[layer][regionIndex + 3] & 0xFF);
            }
            return (short)(this.regionData[layer][regionIndex + 1] & 0xFF);
        }
    }

    /**
     * Height as drawn of layer 0 in frame 0 of the current block.
     */
    public final short getFirstFrameHeight(int row, int column) {
        int frameOffset = this.getFrameOffset(0);
        int regionIndex = this.readRegionEntry(0, frameOffset);
        if ((this.getTransform(frameOffset, true) & 0x4) != 0) {
            if (this.singleImage[0]) {
                return (short)(this.regionData[0][regionIndex + 2] & 0xFF);
            }
            return (short)(this.regionData[0][regionIndex] & 0xFF);
        }
        else {
            if (this.singleImage[0]) {
                return (short)(this.regionData[0][regionIndex + 3] & 0xFF);
            }
            return (short)(this.regionData[0][regionIndex + 1] & 0xFF);
        }
    }

    /**
     * The transform is a value from 0 to 7 taken from byte 0 of the entry. Only when useFlags is
     * set and flags equals 2 is it changed: bit 0x1 is toggled for values with bit 0x4, bit 0x2
     * otherwise, so 0 becomes 2 and 5 becomes 4.
     */
    private final int getTransform(int offset, boolean useFlags) {
        int mode;
        if (this.flags > 0 && useFlags) {
            mode = this.flags;
        }
        else {
            mode = 0;
        }
        // top three transform of the entry hold the transform
        int transform = (this.data[offset] & 0xE0) >> 5;
        if (mode != 2) {
            return transform;
        }
        if ((transform & 0x4) != 0) {
            return transform ^ 0x1;
        }
        return transform ^ 0x2;
    }

    /**
     * Draws one layer of the current frame with its top-left at x, y plus the layer offset. flip
     * only decides whether flags reach the transform, while the offsets always follow flags. A
     * region of width 0 draws nothing.
     */
    public final void draw(int x, int y, int layer, boolean flip) {
        int offset = this.getEntryOffset(layer);
        int regionIndex = (this.data[offset] & 0x1F) << 8 | (this.data[offset + 1] & 0xFF);
        if (this.singleImage[layer]) {
            // Single image: the region entry gives source x, y, width and height inside
            // images[layer].
            int entry = regionIndex << 2;
            int w;
            if ((w = (this.regionData[layer][entry + 2] & 0xFF)) == 0) {
                return;
            }
            int srcX = (this.regionData[layer][entry] & 0xFF);
            int srcY = (this.regionData[layer][entry + 1] & 0xFF);
            int h = (this.regionData[layer][entry + 3] & 0xFF);
            int drawX = x + this.getOffsetX(layer);
            int drawY = y + this.getOffsetY(layer);
            GameCanvas.drawRegionTransformed(GameCanvas.graphics, this.images[layer], srcX, srcY, w, h, this.getTransform(offset, flip), drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // Image set: the region index picks the image, and the entry gives only its width and
            // height, drawn from 0, 0.
            int entry = regionIndex << 1;
            int w;
            if ((w = (this.regionData[layer][entry] & 0xFF)) == 0) {
                return;
            }
            int h = (this.regionData[layer][entry + 1] & 0xFF);
            int drawX = x + this.getOffsetX(layer);
            int drawY = y + this.getOffsetY(layer);
            int flipMode;
            // Untransformed images are drawn directly instead of through drawRegionTransformed.
            if ((flipMode = this.getTransform(offset, flip)) == 0) {
                GameCanvas.graphics.drawImage(this.imageSets[layer][regionIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                GameCanvas.drawRegionTransformed(GameCanvas.graphics, this.imageSets[layer][regionIndex], 0, 0, w, h, flipMode, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
