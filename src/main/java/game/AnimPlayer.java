/*
 * Plays one sequence of a parsed sprite definition. play or loadSeq picks the sequence and loads
 * its first frame's entry, advance counts ticks and steps frames, and drawFrame draws the current
 * entry. Each loadEntry copies the entry's box bytes into boxRect and boxOffset and sets flag bits
 * that Sprite reads to rebuild its boxes.
 */
package game;

class AnimPlayer {

    int frameIdx;
    /**
     * Bit value 1 marks velocity as loaded, 2 marks boxRect as copied and 4 marks boxOffset as
     * copied; only loadSeq clears it.
     */
    int flags;
    short velocity[];
    byte group;
    byte boxOffset[];
    byte boxRect[];
    int lastSeq;
    int holdTicks;
    int entry;
    int tick;
    int seqIndex;
    int spare;
    int defIndex;

    AnimPlayer() {
        velocity = new short[6];
        boxOffset = new byte[4];
        boxRect = new byte[4];
    }

    void play(int def, int seq) {
        defIndex = def;
        seqIndex = seq;
        loadSeq(true);
    }

    void drawFrame(int x, int y, int flip) {
        if (entry < 0) {
            return;
        }
        SpriteDef spritedef = Sprite.spriteDefs[defIndex];
        byte[] entryData = spritedef.entries[entry];
        MainCanvas.drawSprites(GameScreen.images[spritedef.type], x, y, entryData, spritedef.boxes, (flip & 1) != 0, false);
    }

    void loadSeq(boolean fresh) {
        SpriteDef sp = Sprite.spriteDefs[defIndex];

        if (seqIndex >= sp.seqCount) {
            return;
        }

        byte sData[] = sp.frameTicks[seqIndex];
        byte entryCount = sp.entryCount;
        flags = 0;

        if (fresh && (sp.flags & 1) != 0) {
            flags |= 1;
            group = (byte) ((sData[0] & 0xf0) >> 4);
            for (int i = 0; i < 6; i++) {
                if (i < sData.length - 1) {
                    byte value = sData[1 + i];
                    // Each byte is scaled by 32 with its sign kept, so -3 gives -96; slots past
                    // the row's end keep their old values.
                    if (value < 0) {
                        velocity[i] = (short) -(-value << 5);
                    } else {
                        velocity[i] = (short) (value << 5);
                    }
                }
            }
        }

        frameIdx = 0;
        lastSeq = seqIndex;
        if (entryCount > 0) {
            loadEntry(sp.frameEntries[seqIndex][1] & 0xff);
            return;
        } else {
            entry = -1;
            return;
        }
    }

    void loadEntry(int idx) {
        SpriteDef sp = Sprite.spriteDefs[defIndex];
        byte data[] = sp.entries[idx];

        // Reads lastSeq and frameIdx, so callers set both before loading an entry.
        holdTicks = sp.frameTicks[lastSeq][frameIdx + 1];
        tick = 0;
        flags |= 2;
        int size = 4;
        for (int i = 0; i < size; i++) {
            boxRect[i] = data[i];
        }

        // Byte 4 flags whether bytes 5 to 8 carry a second box.
        if (data[size] != 0) {
            flags |= 4;
            for (int i = 0; i < size; i++) {
                boxOffset[i] = data[5 + i];
            }

        }
        entry = idx;
    }

    void advance(boolean fresh) {
        tick++;
        if (seqIndex != lastSeq) {
            loadSeq(fresh);
        } else if (tick == holdTicks) {
            byte seq[] = Sprite.spriteDefs[defIndex].frameEntries[seqIndex];
            frameIdx++;
            if (frameIdx == (seq[0] & 0xff)) {
                frameIdx = 0;
            }
            if ((seq[0] & 0xff) > 0) {
                loadEntry(seq[frameIdx + 1] & 0xff);
            }
        }
    }
}
