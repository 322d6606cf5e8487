package game;

/**
 * Parsed animation set. frameEntries holds entry indices and frameTicks holds ticks per frame.
 */
class SpriteDef {

    byte[][] frameEntries;
    byte flags;
    byte entries[][];
    byte frameTicks[][];
    short boxes[][];
    byte seqCount;
    byte entryCount;
    byte boxCount;
    byte type;
}
