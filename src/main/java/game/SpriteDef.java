package game;

/**
 * Parsed animation set. seqA holds entry indices and seqB hold ticks per frame.
 */
class SpriteDef {

    byte[][] seqA;
    byte flags;
    byte entries[][];
    byte seqB[][];
    short boxes[][];
    byte seqCount;
    byte entryCount;
    byte boxCount;
    byte type;
}
