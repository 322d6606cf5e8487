/*
 * Draws a scrolling tile map through a cache image that holds a little more than one view of tiles
 * and wraps in both directions, so map tile (col, row) sits at (col % cacheCols, row % cacheRows).
 * All state is static: tileWidth and tileHeight must be set before the constructor, and
 * setViewSize before setView or drawView. setView fills the whole cache. drawView then redraws
 * only newly exposed columns or rows and copies the cache to the screen in up to four pieces where
 * it wraps.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    private static Image bufferImage;
    private static Graphics bufferGraphics;
    public static Image tileset;
    static Image tileBuffer;
    static Graphics tileBufferGraphics;
    public static int tileHeight;
    public static int tileWidth;
    private static int lastCol;
    private static int lastRow;
    public static short tileIndices[];
    public static int mapCols;
    public static int mapPixelHeight;
    public static int mapRows;
    public static int mapPixelWidth;
    private static int firstCol;
    private static int firstRow;
    public static int tilesPerRow;
    private static int cacheCols;
    private static int viewH;
    private static int cacheRows;
    private static int viewW;
    public static int viewX;
    public static int viewY;

    public TileMap(int cols, int rows, Image tilesetImage, short[] tileData) {
        mapCols = cols;
        mapRows = rows;
        tileset = tilesetImage;
        tileIndices = tileData;
        mapPixelWidth = tileWidth * cols;
        mapPixelHeight = tileHeight * rows;
        // Tile numbers count left to right, then down, across the tileset in rows of this many
        // tiles.
        tilesPerRow = tilesetImage.getWidth() / tileWidth;
        tileBuffer = Image.createImage(tileWidth, tileHeight);
        tileBufferGraphics = tileBuffer.getGraphics();
    }

    /**
     * Shifts the source so (srcX, srcY) lands at (destX, destY).
     */
    protected static void drawClipped(Image source, Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip keeps the draw to the width by height area at the destination.
        g.setClip(destX, destY, width, height);
        g.clipRect(destX, destY, width, height);
        g.drawImage(source, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    protected static void drawTile(Graphics g, int tile, int x, int y) {
        // The low 9 bits give the tile number, bit 14 a horizontal flip and bit 15 a vertical
        // flip.
        int tileNum = tile & 0x1ff;
        int transform = 0;
        if ((tile & 0x4000) != 0) {
            transform |= DirectGraphics.FLIP_HORIZONTAL;
        }
        if ((tile & 0x8000) != 0) {
            transform |= DirectGraphics.FLIP_VERTICAL;
        }
        int col = (tileNum % tilesPerRow) * tileWidth;
        int row = (tileNum / tilesPerRow) * tileHeight;
        g.setClip(x, y, tileWidth, tileHeight);
        g.clipRect(x, y, tileWidth, tileHeight);
        // The tile is first copied into tileBuffer on its own, because the flip applies to a whole
        // image.
        tileBufferGraphics.drawImage(tileset, -col, -row, Graphics.TOP | Graphics.LEFT);
        if (transform == 0) {
            g.drawImage(tileBuffer, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            DirectUtils.getDirectGraphics(g).drawImage(tileBuffer, x, y, Graphics.TOP | Graphics.LEFT, transform);
        }

    }

    public static void drawView(Graphics graphics) {
        int viewLeft = viewX;
        int viewTop = viewY;
        int viewWidth = viewW;
        int viewHeight = viewH;
        Image screenBuffer = bufferImage;
        int leftCol = viewLeft / tileWidth;
        int topRow = viewTop / tileHeight;
        int rightCol = (viewLeft + viewWidth) / tileWidth;
        // The bottom bound reaches 8 pixels past the view, matching setView; cacheRows has two
        // spare rows to hold it.
        int bottomRow = (viewTop + viewHeight + 8) / tileHeight;
        if (leftCol != firstCol || rightCol != lastCol) {
            // Only the columns that scrolled into range are drawn, across the current rows; the
            // rest of the cache is reused.
            if (rightCol > lastCol) {
                refreshCache(lastCol + 1, topRow, rightCol, bottomRow);
            } else if (leftCol < firstCol) {
                refreshCache(leftCol, topRow, firstCol - 1, bottomRow);
            }
            firstCol = leftCol;
            lastCol = rightCol;
        }
        if (topRow != firstRow || bottomRow != lastRow) {
            if (bottomRow > lastRow) {
                refreshCache(leftCol, lastRow + 1, rightCol, bottomRow);
            } else if (topRow < firstRow) {
                refreshCache(leftCol, topRow, rightCol, firstRow - 1);
            }
            firstRow = topRow;
            lastRow = bottomRow;
        }
        // Positions are taken modulo the cache size. With 16-pixel tiles and 12 cached columns the
        // cache is 192 pixels wide; a view 176 wide at x 150 gives mapX 150 and endX 134, so it
        // wraps: 42 pixels come from the right edge, then 134 from the left.
        int mapX = viewLeft % (cacheCols * tileWidth);
        int mapY = viewTop % (cacheRows * tileHeight);
        int endX = (viewLeft + viewWidth) % (cacheCols * tileWidth);
        int endY = (viewTop + viewHeight) % (cacheRows * tileHeight);
        boolean wholeWidth = mapX < endX;
        boolean wholeHeight = mapY < endY;
        if (wholeWidth && wholeHeight) {
            drawClipped(screenBuffer, graphics, mapX, mapY, viewWidth, viewHeight, 0, 0);
        } else if (wholeHeight) {
            int width1 = cacheCols * tileWidth - mapX;
            drawClipped(screenBuffer, graphics, mapX, mapY, width1, viewHeight, 0, 0);
            drawClipped(screenBuffer, graphics, 0, mapY, endX, viewHeight, width1, 0);
        } else if (wholeWidth) {
            int height1 = cacheRows * tileHeight - mapY;
            drawClipped(screenBuffer, graphics, mapX, mapY, viewWidth, height1, 0, 0);
            drawClipped(screenBuffer, graphics, mapX, 0, viewWidth, endY, 0, height1);
        } else {
            int width1 = cacheCols * tileWidth - mapX;
            int height1 = cacheRows * tileHeight - mapY;
            drawClipped(screenBuffer, graphics, mapX, mapY, width1, height1, 0, 0);
            drawClipped(screenBuffer, graphics, 0, mapY, endX, height1, width1, 0);
            drawClipped(screenBuffer, graphics, mapX, 0, width1, endY, 0, height1);
            drawClipped(screenBuffer, graphics, 0, 0, endX, endY, width1, height1);
        }
    }

    /**
     * Rebuilds the whole cache for the view at (x, y); it does not set viewX or viewY.
     */
    public static void setView(int x, int y) {
        int col = x / tileWidth;
        int row = y / tileHeight;
        int rightCol = (x + viewW) / tileWidth;
        int bottomRow = (y + viewH + 8) / tileHeight;
        firstCol = col;
        firstRow = row;
        lastCol = rightCol;
        lastRow = bottomRow;
        refreshCache(col, row, rightCol, bottomRow);
    }

    public static int tileAt(int col, int row) {
        // Coordinates wrap modulo the map size, and the stored value is lowered by 1; any
        // exception, such as an index outside tileIndices, yields -1.
        int x = col % mapCols;
        int y = row % mapRows;
        int i = -1;
        try {
            i = y * (mapCols) + x;
            return (short) (tileIndices[i] - 1);
        } catch (Exception e) {
            return -1;
        }
    }

    static void resetView() {
        viewY = viewX = 0;
    }

    public static void setViewSize(int w, int h) {
        // One spare column and two spare rows let the view straddle tile edges. The buffer is made
        // only on the first call.
        cacheCols = w / tileWidth + 1;
        cacheRows = h / tileHeight + 2;
        viewW = w;
        viewH = h;
        if (bufferImage == null) {
            bufferImage = Image.createImage(cacheCols * tileWidth, cacheRows * tileHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    protected static void refreshCache(int startCol, int startRow, int endCol, int endRow) {
        // Both ranges are inclusive, and each tile lands in its wrapped cache cell.
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                int t = tileAt(col, row);
                int tx = col % cacheCols;
                int ty = row % cacheRows;
                drawTile(bufferGraphics, t, tx * tileWidth, ty * tileHeight);
            }
        }
    }
}
