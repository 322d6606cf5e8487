/*
 * Holds one on-screen object: position, health, timers, an AnimPlayer and two boxes, plus a static
 * cache of parsed definitions that loadSpriteDef fills from GameScreen.animData. setup allocates
 * the player and boxes and starts an animation. After that, applyMotion moves by moveX and moveY,
 * advances the player and rebuilds clipBox and hitBox from its box bytes, mirrored by flipFlags.
 * Sprites form a tree through children and parent, and move shifts a whole subtree. reset drops
 * the player and clip box, so setup must run again before any method that reads them.
 */
package game;

public class Sprite {

    public short kind;
    public int animId;
    /**
     * Shared by every sprite and AnimPlayer, and indexed by the slot given to loadSpriteDef.
     */
    public static SpriteDef spriteDefs[] = new SpriteDef[28];
    public AnimPlayer player;
    byte[] hitBox;
    public short originX;
    public short originY;
    public boolean active;
    public byte state;
    /**
     * Fixed at four slots; addChild ignores any sprite past that.
     */
    public Sprite children[];
    public byte childCount;
    public short animIndex;
    byte[] clipBox;
    public short maxHealth;
    public byte mode;
    int moveX;
    int moveY;
    boolean hasShadow;
    public byte groupSlot;
    public byte pool;
    public short health;
    public short posX = 0;
    public short posY = 0;
    public int defId;
    public byte dir;
    public Sprite parent;
    public short timer;
    public byte phase;
    public short phaseTimer;
    /**
     * Bit value 1 mirrors horizontally and 4 mirrors vertically.
     */
    short flipFlags;
    public byte group;
    public short arcOffset;
    public short arcStep;
    public byte hitCount;
    public int behavior;

    public Sprite() {
        active = false;
        health = 0;
        maxHealth = 0;
        state = 0;
        hasShadow = false;
        mode = 0;
        phase = 0;
        phaseTimer = 0;
        dir = 0;
        pool = -1;
        group = -1;
        defId = -1;
        animId = -1;
        groupSlot = -1;
        animIndex = -1;
        timer = 0;
        arcOffset = 0;
        arcStep = 0;
        kind = 0;
        originX = 0;
        originY = 0;
        children = new Sprite[4];
        childCount = 0;
        parent = null;
        player = null;
        clipBox = null;
        hitBox = null;
        moveX = 0;
        moveY = 0;
    }

    public void addChild(Sprite sprite) {
        if (childCount >= children.length) {
            return;
        }
        children[childCount++] = sprite;
        sprite.parent = this;
    }

    // Parses animation data set dataIndex into a definition cached in slot; an already filled slot is only flagged.
    static void loadSpriteDef(int dataIndex, int imageType, int slot) {
        byte[] data;
        int offset;
        int count;
        data = GameScreen.animData[dataIndex];
        if (data == null) {
            return;
        }
        if (spriteDefs[slot] != null) {
            spriteDefs[slot].flags |= 2;
            return;
        }
        byte firstPos;
        SpriteDef spritedef;
        short value0;
        short value1;
        spritedef = new SpriteDef();
        spriteDefs[slot] = spritedef;
        spritedef.type = (byte) imageType;
        // Byte 2 holds the box count, followed by 8 bytes per box, read as four shorts.
        spritedef.boxCount = data[2];
        offset = 3;
        count = spritedef.boxCount & 0xff;
        spritedef.boxes = new short[count][];
        for (int box = 0; box < count; box++) {
            value0 = MainCanvas.readShortAt(data, offset + 0);
            value1 = MainCanvas.readShortAt(data, offset + 2);
            short value2 = MainCanvas.readShortAt(data, offset + 4);
            short value3 = MainCanvas.readShortAt(data, offset + 6);
            spritedef.boxes[box] = new short[4];
            spritedef.boxes[box][0] = value0;
            spritedef.boxes[box][1] = value1;
            spritedef.boxes[box][2] = value2;
            spritedef.boxes[box][3] = value3;
            offset += 8;
        }

        spritedef.entryCount = data[offset];
        offset++;
        count = spritedef.entryCount & 0xff;
        spritedef.entries = new byte[count][];
        for (int entry = 0; entry < count; entry++) {
            int size = 0;
            // An entry whose byte 4 is zero has no second box, so it is widened by four zero bytes
            // at positions 5 to 8; both forms then keep a count at byte 9. For a count of 2 the
            // short form reads 14 bytes and stores 18.
            if (data[offset + 4] == 0) {
                size = 6 + 4 * (data[offset + 5] & 0xff);
                spritedef.entries[entry] = new byte[size + 4];
                System.arraycopy(data, offset, spritedef.entries[entry], 0, 5);
                System.arraycopy(data, offset + 5, spritedef.entries[entry], 9, size - 5);
            } else {
                size = 10 + 4 * (data[offset + 9] & 0xff);
                spritedef.entries[entry] = new byte[size];
                System.arraycopy(data, offset, spritedef.entries[entry], 0, size);
            }
            offset += size;
        }

        spritedef.seqCount = data[offset];
        offset++;
        firstPos = 1;
        count = spritedef.seqCount & 0xff;
        spritedef.frameEntries = new byte[count][];
        spritedef.frameTicks = new byte[count][];
        // Each record is a frame count n followed by n byte pairs. Odd bytes go to frameEntries,
        // even bytes to frameTicks, each prefixed by n. For n = 3 the record is 7 bytes =
        // 2 * seqLength - 1.
        for (int seq = 0; seq < count; seq++) {
            int seqLength = 1 + (data[offset + 0] & 0xff);
            spritedef.frameEntries[seq] = new byte[seqLength];
            spritedef.frameEntries[seq][0] = data[offset + 0];
            int posA = firstPos;
            for (int frame = 1; frame <= data[offset + 0]; frame++) {
                spritedef.frameEntries[seq][frame] = data[offset + posA];
                posA += 2;
            }

            spritedef.frameTicks[seq] = new byte[seqLength];
            spritedef.frameTicks[seq][0] = data[offset + 0];
            int posB = 2;
            for (int frame = 1; frame <= data[offset + 0]; frame++) {
                spritedef.frameTicks[seq][frame] = data[offset + posB];
                posB += 2;
            }

            // The offset is not moved past the last record, as nothing after it is read.
            if (seq < count - 1) {
                offset = offset + (2 * seqLength - 1);
            }
        }

    }

    public void reset() {
        posX = -1;
        posY = -1;
        defId = -1;
        player = null;
        clipBox = null;
    }

    /**
     * True when this sprite's clip box overlaps the rectangle at (x, y) of size width by height.
     * Touching edges count as overlapping.
     */
    boolean intersects(int x, int y, int width, int height) {
        // clipBox holds left, top, right and bottom relative to posX and posY.
        if (posX + clipBox[2] < x) {
            return false;
        }
        if (x + width < posX + clipBox[0]) {
            return false;
        }
        if (y + height < posY + clipBox[1]) {
            return false;
        }
        return posY + clipBox[3] >= y;
    }

    boolean collidesWith(Sprite sprite) {
        if (sprite == null) {
            return false;
        }

        // The other sprite's clip box is turned into a rectangle and tested against this sprite's
        // clip box, so both sprites need a clip box from setup.
        int x = sprite.posX + sprite.clipBox[0];
        int y = sprite.posY + sprite.clipBox[1];
        int width = sprite.clipBox[2] - sprite.clipBox[0];
        int height = sprite.clipBox[3] - sprite.clipBox[1];
        return intersects(x, y, width, height);
    }

    void drawAt(int x, int y) {
        // Only flip bits 1 and 4 are passed; drawFrame uses bit 1 alone.
        player.drawFrame(x, y, flipFlags & 5);
    }

    public int getFrame() {
        return player.frameIdx;
    }

    private void applyParams(int params[]) {
        defId = params[0];
        animIndex = (short) params[1];
        posX = (short) params[3];
        posY = (short) params[4];
        short seq = (short) params[1];
        // Clearing flags first leaves bit 2 clear when play skips an out-of-range sequence, so the
        // clip box is then left as it was.
        player.flags = 0;
        player.play(defId, seq);
        if ((player.flags & 2) != 0) {
            // A horizontal flip mirrors the x range: a box from -4 to 6 becomes -6 to 4.
            if ((flipFlags & 1) != 0) {
                clipBox[0] = (byte) -player.boxRect[2];
                clipBox[2] = (byte) -player.boxRect[0];
            } else {
                clipBox[0] = player.boxRect[0];
                clipBox[2] = player.boxRect[2];
            }
            if ((flipFlags & 4) != 0) {
                clipBox[1] = (byte) -player.boxRect[3];
                clipBox[3] = (byte) -player.boxRect[1];
            } else {
                clipBox[1] = player.boxRect[1];
                clipBox[3] = player.boxRect[3];
            }
        }
        moveX = 0;
        moveY = 0;
    }

    public void setup(int params[]) {
        player = new AnimPlayer();
        clipBox = new byte[4];
        hitBox = new byte[4];
        applyParams(params);
    }

    public boolean hitTest(Sprite sprite) {
        // This sprite's hit box, placed at its position, is tested against the other sprite's clip
        // box; Math.abs keeps the width and height positive.
        return sprite.intersects(posX + hitBox[0], posY + hitBox[1], Math.abs(hitBox[2] - hitBox[0]), Math.abs(hitBox[3] - hitBox[1]));
    }

    public boolean isAnimDone() {
        // True only on the last tick of the last frame, one advance before the sequence wraps:
        // with 3 frames held 4 ticks each, this is at frameIdx 2 and tick 3.
        return player.frameIdx == spriteDefs[player.defIndex].frameEntries[player.lastSeq][0] - 1 && player.tick == player.holdTicks - 1;
    }

    public void move(int dx, int dy) {
        posX += dx;
        posY += dy;
        // Children are moved by the same amount, which recurses through their own children;
        // applyMotion does not do this.
        for (int i = childCount - 1; i >= 0; i--) {
            children[i].move(dx, dy);

        }

    }

    public void applyMotion() {
        posX += moveX;
        posY += moveY;
        // Advancing may load a new entry, which sets the flag bits that decide below which boxes
        // are rebuilt.
        player.advance(true);
        if ((player.flags & 2) != 0) {
            if ((flipFlags & 1) != 0) {
                clipBox[0] = (byte) -player.boxRect[2];
                clipBox[2] = (byte) -player.boxRect[0];
            } else {
                clipBox[0] = player.boxRect[0];
                clipBox[2] = player.boxRect[2];
            }
            if ((flipFlags & 4) != 0) {
                clipBox[1] = (byte) -player.boxRect[3];
                clipBox[3] = (byte) -player.boxRect[1];
            } else {
                clipBox[1] = player.boxRect[1];
                clipBox[3] = player.boxRect[3];
            }
        }
        // Bit 4 stays set until loadSeq clears flags, so the hit box keeps the last offsets loaded
        // in the current sequence.
        if ((player.flags & 4) != 0) {
            if ((flipFlags & 1) != 0) {
                hitBox[0] = (byte) -player.boxOffset[2];
                hitBox[2] = (byte) -player.boxOffset[0];
            } else {
                hitBox[0] = player.boxOffset[0];
                hitBox[2] = player.boxOffset[2];
            }
            if ((flipFlags & 4) != 0) {
                hitBox[1] = (byte) -player.boxOffset[3];
                hitBox[3] = (byte) -player.boxOffset[1];
            } else {
                hitBox[1] = player.boxOffset[1];
                hitBox[3] = player.boxOffset[3];
            }
        }
    }

    public void removeChild(Sprite sprite) {
        // The last child moves into the freed slot, so the children stay packed below childCount.
        for (int i = 0; i < children.length; i++) {
            // Empty slots are null and skipped; Sprite does not override equals, so this matches
            // the same object.
            if (children[i] != null && sprite.equals(children[i])) {
                children[i].parent = null;
                children[i] = children[--childCount];
                children[childCount] = null;
            }
        }
    }

    public void setAnimIndex(int index) {
        // Only a different index restarts the sequence, so calling this each frame with the same
        // value does not reset the animation.
        if (animIndex != index) {
            player.seqIndex = index;
            player.loadSeq(true);
            animIndex = (short) index;
        }
    }

    public void setFrame(int frame) {
        // Jumps within the current sequence and loads that frame's entry, which restarts its tick
        // count; defId matches player.defIndex after setup.
        player.frameIdx = frame;
        player.loadEntry(spriteDefs[defId].frameEntries[player.lastSeq][player.frameIdx + 1] & 0xff);
    }

    public void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    public void setPhase(int newPhase) {
        // phaseTimer restarts only when the phase actually changes.
        if (phase == newPhase) {
            return;
        }
        phase = (byte) newPhase;
        phaseTimer = 0;
    }
}
