/*
 * Runs a game on a 176 x 208 full-screen canvas whose constructor starts a thread. That thread's
 * run loop first repaints a logo splash, then switches between a MainScreen menu and a GameScreen,
 * pacing frames at about 12 per second. Key callbacks set bits in a shared int mask, and each
 * paint turns that mask into pressed and released edges before the screens render. The game thread
 * and paint share the volatile paintBusy flag: run clears it only around repaint and
 * serviceRepaints, and paint spins until it is clear. drawSprites, drawPixelSprites and
 * drawFillRows draw through the Graphics and DirectGraphics that the latest paint stored, so they
 * belong inside paint.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen canvas that runs the game loop and holds the shared input and drawing helpers.
public class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Each key constant is a distinct single bit, so several held keys combine in one mask; the
     * highest, KEY_FIRE, is bit 20, which still fits the int keysHeld.
     */
    static final int KEY_DOWN = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 8;
    static final int KEY_UP = 0x1;
    static final int KEY_FIRE = 1048576;
    static final int KEY_SOFT_LEFT = 16;
    static final int KEY_0 = 131072;
    static final int KEY_1 = 256;
    static final int KEY_2 = 512;
    static final int KEY_3 = 1024;
    static final int KEY_4 = 2048;
    static final int KEY_5 = 4096;
    static final int KEY_6 = 8192;
    static final int KEY_7 = 16384;
    static final int KEY_8 = 32768;
    static final int KEY_9 = 65536;
    static final int KEY_SOFT_RIGHT = 32;
    static final int KEY_POUND = 524288;
    static final int KEY_STAR = 262144;
    /**
     * The drawing and clipping code below uses the literals 176 and 208 directly rather than these
     * names.
     */
    public static final int SCREEN_HEIGHT = 208;
    public static final int SCREEN_WIDTH = 176;
    /**
     * One row of 176 4444 ARGB pixels that drawFillRows repeats down the screen; it exists only
     * while fillGradient runs and is null otherwise.
     */
    private static short[] rowBuffer;
    public static boolean fillingRows;
    /**
     * Set to true by the game thread outside its repaint window; paint spins while it is true, and
     * volatile lets that spinning loop see the change.
     */
    private static volatile boolean paintBusy;
    public static boolean paused;
    private static long frameStartTime;
    public static DirectGraphics directGraphics;
    private static boolean ready;
    private static byte targetFps;
    private static long frameCount;
    public static Graphics graphics;
    /**
     * Counts down once per paint from 24, and run keeps repainting every 50 ms until it reaches 0.
     */
    private static byte splashFrames;
    public static MainCanvas instance;
    public static boolean started;
    /**
     * Set while the canvas is off screen; the game loop skips its frames while it is true.
     */
    public static volatile boolean hidden;
    public static boolean dirty;
    public static boolean cheatEnabled;
    /**
     * Bit mask of keys currently down, changed only by the key callbacks and clearKeys; the three
     * long masks are derived from it by updateKeys.
     */
    public static int keysHeld;
    /**
     * Heap total at construction, the baseline that sleepRemaining compares free memory against.
     */
    private static long initialMemory;
    private static MainScreen menu;
    public static short animFrame;
    public static long keysPrevious;
    private static GameScreen gameScreen;
    public static long keysPressed;
    private static Random random;
    public static long keysReleased;

    static {
        MainCanvas.instance = null;
        MainCanvas.keysHeld = 0;
        MainCanvas.keysPrevious = 0L;
        MainCanvas.keysPressed = 0L;
        MainCanvas.keysReleased = 0L;
        MainCanvas.menu = null;
        MainCanvas.gameScreen = null;
        MainCanvas.random = null;
        MainCanvas.targetFps = 12;
        MainCanvas.splashFrames = 24;
        MainCanvas.frameCount = 0L;
        MainCanvas.frameStartTime = -1L;
        MainCanvas.hidden = false;
        MainCanvas.started = false;
        MainCanvas.paused = false;
        MainCanvas.ready = false;
        MainCanvas.paintBusy = false;
        MainCanvas.graphics = null;
        MainCanvas.directGraphics = null;
        MainCanvas.initialMemory = 0L;
        MainCanvas.animFrame = 0;
        MainCanvas.dirty = false;
    }
    
    /**
     * initState creates the Random and loads the records before the thread starts, so run finds
     * them ready.
     */
    public MainCanvas() {
        this.initState();
        MainCanvas.instance = this;
        MainCanvas.initialMemory = Runtime.getRuntime().totalMemory();
        new Thread(this).start();
    }
    
    /**
     * Copies the one prepared row to each of the 208 screen rows with per-pixel alpha, on top of
     * whatever paint has already drawn that frame.
     */
    private static void drawFillRows() {
        if (!MainCanvas.fillingRows) {
            return;
        }
        MainCanvas.graphics.setClip(0, 0, 176, 208);
        for (int i = 0; i < 208; ++i) {
            MainCanvas.directGraphics.drawPixels(MainCanvas.rowBuffer, true, 0, 176, 0, i, 176, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }
    
    // Steps the alpha nibble of a 4444 row colour from one end to the other in the given direction.
    public static void fillGradient(final int color, final int step) {
        // A fresh buffer each call; it is dropped and garbage collected at the end, so the row
        // costs memory only during the call.
        MainCanvas.rowBuffer = new short[176];
        MainCanvas.fillingRows = true;
        // A positive step makes the alpha climb from 0, any other makes it fall from 15, stopping
        // once it leaves 0..15; step 5 gives 0, 5, 10, 15 and step -5 gives 15, 10, 5, 0.
        for (short alpha = (short)((step > 0) ? 0 : 15); alpha <= 15 && alpha >= 0; alpha += step) {
            // The alpha fills the top four bits and color is ORed in unmasked, so color must stay
            // within 0x0FFF to leave the alpha intact.
            final short pixel = (short)(alpha << 12 | color);
            for (int i = 0; i < 176; ++i) {
                MainCanvas.rowBuffer[i] = pixel;
            }
        }
        MainCanvas.fillingRows = false;
        MainCanvas.rowBuffer = null;
        System.gc();
    }
    
    /**
     * Reads a big-endian 16-bit value from offset and offset + 1, widening each byte as unsigned
     * by adding 256 to negatives: {0x01, 0xFF} gives 256 - 1 + 256 = 511 (0x01FF). A high byte of
     * 0x80 or more yields a negative short after the cast.
     */
    public static final short readShortAt(final byte[] data, final int offset) {
        int pos = offset;
        short high = (short)data[pos++];
        if (high < 0) {
            high += 256;
        }
        short value = (short)(high << 8);
        value += data[pos];
        if (data[pos] < 0) {
            value += 256;
        }
        return value;
    }
    
    /**
     * The x test uses strict comparisons, so boxes that only touch side by side do not overlap;
     * the y test is inclusive, so a box at y 0 with height 10 overlaps one starting at y 10.
     */
    public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return x1 < x2 + w2 && x1 + w1 > x2 && y1 <= y2 + h2 && y1 + h1 >= y2;
    }
    
    public static void pause() {
    }
    
    public static void resume() {
    }
    
    public static void stop() {
    }
    
    /**
     * Draws the w x h region at (srcX, srcY) of image with its top-left at (x, y): the whole image
     * is drawn shifted by the source offset, a temporary clip keeps only the region, and the
     * caller's clip is restored afterwards.
     */
    public static void drawImagePart(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int w, final int h) {
        final short clipX = (short)graphics.getClipX();
        final short clipY = (short)graphics.getClipY();
        final short clipWidth = (short)graphics.getClipWidth();
        final short clipHeight = (short)graphics.getClipHeight();
        short drawX = (short)x;
        short drawY = (short)y;
        short drawW = (short)w;
        short drawH = (short)h;
        // Trims the clip at the right and bottom screen edges only; x 170 with w 14 leaves a clip
        // width of 6.
        if (x + drawW > 176) {
            drawW = (short)(176 - x);
        }
        if (y + drawH > 208) {
            drawH = (short)(208 - y);
        }
        graphics.setClip(drawX, drawY, drawW, drawH);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws a region mirrored horizontally with DirectGraphics.FLIP_HORIZONTAL. The source x is
     * measured from the image's right edge because the flip reverses the image.
     */
    public static void drawImageFlipped(final Graphics graphics, final Image image, int x, int y, int srcX, int srcY, int w, int h, final int offset) {
        final short clipX = (short)graphics.getClipX();
        final short clipY = (short)graphics.getClipY();
        final short clipWidth = (short)graphics.getClipWidth();
        final short clipHeight = (short)graphics.getClipHeight();
        // The mirrored region lands with its left edge w - 2 * offset pixels left of x; w 20 and
        // offset 4 put it at x - 12, spanning x - 12 to x + 8.
        int clipLeft = x - (w - 2 * offset);
        int clipTop = y;
        int clipW = w;
        final int clipH = h;
        // Right and bottom overflow are trimmed as in drawImagePart, with the trimmed height
        // written into h while clipH keeps the requested one.
        if (x + clipW - (w - 2 * offset) > 176) {
            clipW = (short)(176 - (x - (w - 2 * offset)));
        }
        if (y + clipH > 208) {
            h = (short)(208 - y);
        }
        graphics.setClip(clipLeft, clipTop, clipW, h);
        // In the flipped image the region starts at image width - srcX - w, so the image is drawn
        // that far left of the clip's left edge to bring the region under it.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (image.getWidth() - srcX - w) - (w - 2 * offset), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * frameData[9] is the part count, and each part takes four bytes from index 10: a module index
     * read unsigned, flag bits, and signed x and y offsets. The index selects {srcX, srcY, w, h}
     * from modules.
     */
    public static void drawSprites(final Image image, final int x, final int y, final byte[] frameData, final short[][] modules, final boolean flipX, final boolean flipY) {
        final int top = 0;
        for (int count = frameData[9], i = 0; i < count; ++i) {
            final int offset = 10 + i * 4;
            final byte flags = frameData[offset + 1];
            int moduleIndex = frameData[offset + 0];
            if (moduleIndex < 0) {
                moduleIndex += 256;
            }
            int srcX = modules[moduleIndex][0];
            int srcY = modules[moduleIndex][1];
            int w = modules[moduleIndex][2];
            int h = modules[moduleIndex][3];
            boolean partFlipX;
            // Flag bits 0 and 1 toggle mirroring per part on top of the whole-frame flips, so a
            // part with bit 0 set, in a frame drawn with flipX true, ends up unmirrored.
            if ((flags & 0x1) != 0x0) {
                partFlipX = !flipX;
            }
            else {
                partFlipX = flipX;
            }
            boolean partFlipY;
            if ((flags & 0x2) != 0x0) {
                partFlipY = !flipY;
            }
            else {
                partFlipY = flipY;
            }
            int drawX;
            // Mirroring the whole frame also mirrors each part's offset around (x, y), so an
            // offset of +10 becomes -10.
            if (flipX) {
                drawX = x - frameData[offset + 2];
            }
            else {
                drawX = x + frameData[offset + 2];
            }
            int drawY;
            if (flipY) {
                drawY = y - frameData[offset + 3];
            }
            else {
                drawY = y + frameData[offset + 3];
            }
            int transform = 0;
            final boolean rotate = (flags & 0x4) != 0x0;
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            // Bit 2 swaps the region's width and height and the image's dimensions, and srcX
            // becomes image height - srcY - h, the region's position in the rotated image. 0x10E
            // is 270, the DirectGraphics ROTATE_270 value. drawX moves left by the rotated width;
            // for a mirrored part the +w here cancels the later -w instead.
            if (rotate) {
                final int oldSrcX = srcX;
                srcX = imageHeight - srcY - h;
                srcY = oldSrcX;
                final int oldW = w;
                w = h;
                h = oldW;
                final int oldImageWidth = imageWidth;
                imageWidth = imageHeight;
                imageHeight = oldImageWidth;
                drawX += (partFlipX ? w : (-w));
                transform |= 0x10E;
            }
            // A mirrored region is mirrored in the flipped image as well, so srcX is measured from
            // the right: image width 100, srcX 10 and w 20 give 70. The anchor becomes the right
            // edge, hence drawX -= w.
            if (partFlipX) {
                transform |= DirectGraphics.FLIP_HORIZONTAL;
                srcX = imageWidth - srcX - w;
                drawX -= w;
            }
            if (partFlipY) {
                transform |= DirectGraphics.FLIP_VERTICAL;
                srcY = imageHeight - srcY - h;
                drawY -= h;
            }
            // Parts wholly off screen are skipped. A part above the top is cut to its visible
            // rows: drawY -5 with h 20 gives srcY + 5, h 15 and drawY 0, and drawY - srcY stays
            // the same, so the image does not move.
            if (drawY + h >= top && drawY < 208 && drawX + w >= 0 && drawX < 176) {
                if (drawY < top) {
                    srcY += top - drawY;
                    h -= top - drawY;
                    drawY = top;
                }
                MainCanvas.graphics.setClip(drawX, drawY, w, h);
                MainCanvas.graphics.clipRect(drawX, drawY, w, h);
                // Parts with no flip or rotation go through plain Graphics; any transform needs
                // DirectGraphics.
                if (transform == 0) {
                    MainCanvas.graphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    MainCanvas.directGraphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT, transform);
                }
            }
        }
    }
    
    // Each part takes seven ints: x, y, width, height, flags, x offset, y offset.
    public static void drawPixelSprites(final int[] pixels, final int x, final int y, final int[] parts, final boolean flipX, final boolean flipY) {
        // Every part draws from the start of pixels, with a scan length equal to its own width.
        // Any exception, such as a trailing group shorter than seven ints or a pixel array that is
        // too short, ends the loop, and the remaining parts are not drawn.
        int i = 0;
        try {
            while (i < parts.length) {
                final int base = i;
                final int flags = parts[base + 4];
                final int srcX = parts[base + 0];
                final int srcY = parts[base + 1];
                final int w = parts[base + 2];
                final int h = parts[base + 3];
                boolean partFlipX;
                if ((flags & 0x1) != 0x0) {
                    partFlipX = !flipX;
                }
                else {
                    partFlipX = flipX;
                }
                boolean partFlipY;
                if ((flags & 0x2) != 0x0) {
                    partFlipY = !flipY;
                }
                else {
                    partFlipY = flipY;
                }
                int partX;
                if (flipX) {
                    partX = x - parts[base + 5];
                }
                else {
                    partX = x + parts[base + 5];
                }
                int partY;
                if (flipY) {
                    partY = y - parts[base + 6];
                }
                else {
                    partY = y + parts[base + 6];
                }
                // Only flips apply here, with no rotation bit; 8888 is the DirectGraphics
                // TYPE_INT_8888_ARGB format value.
                final int transform = (partFlipX ? DirectGraphics.FLIP_HORIZONTAL : 0) | (partFlipY ? DirectGraphics.FLIP_VERTICAL : 0);
                final int drawX = partX - (partFlipX ? w : 0);
                final int drawY = partY - (partFlipY ? h : 0);
                if (drawY + h >= 0 && drawY < 208 && drawX + w >= 0 && drawX < 176) {
                    // Above the top edge only the clip shrinks, to h + drawY rows from 0: drawY -4
                    // with h 10 clips to rows 0 to 5, while the pixels are still placed at drawY.
                    if (drawY < 0) {
                        MainCanvas.graphics.setClip(drawX, 0, w, h - 0 + drawY);
                        MainCanvas.graphics.clipRect(drawX, 0, w, h - 0 + drawY);
                    }
                    else {
                        MainCanvas.graphics.setClip(drawX, drawY, w, h);
                        MainCanvas.graphics.clipRect(drawX, drawY, w, h);
                    }
                    MainCanvas.directGraphics.drawPixels(pixels, true, 0, w, drawX, drawY, w, h, transform, 8888);
                }
                i += 7;
            }
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Glyphs are 14 x 14 cells in one strip, ordered as in charset, and each character advances 14
     * pixels. A character missing from charset gives source x -14, which places the image just
     * past the clip, so that cell stays blank.
     */
    public static void drawText(final Graphics graphics, final int x, final int y, final String text, final String charset, final Image image) {
        for (int i = 0; i < text.length(); ++i) {
            drawImagePart(graphics, image, x + i * 14, y, charset.indexOf(String.valueOf(text.charAt(i))) * 14, 0, 14, 14);
        }
    }
    
    // Maps a key code to its bit in keysHeld.
    private long keyToFlag(final int keyCode) {
        // Both 32 and -5 map to KEY_FIRE. Unknown codes return 0, so pressing or releasing them
        // leaves keysHeld unchanged.
        switch (keyCode) {
            case -1: {
                return KEY_UP;
            }
            case -2: {
                return KEY_DOWN;
            }
            case -3: {
                return KEY_LEFT;
            }
            case -4: {
                return KEY_RIGHT;
            }
            case -6: {
                return KEY_SOFT_LEFT;
            }
            case -7: {
                return KEY_SOFT_RIGHT;
            }
            case Canvas.KEY_NUM0: {
                return KEY_0;
            }
            case Canvas.KEY_NUM1: {
                return KEY_1;
            }
            case Canvas.KEY_NUM2: {
                return KEY_2;
            }
            case Canvas.KEY_NUM3: {
                return KEY_3;
            }
            case Canvas.KEY_NUM4: {
                return KEY_4;
            }
            case Canvas.KEY_NUM5: {
                return KEY_5;
            }
            case Canvas.KEY_NUM6: {
                return KEY_6;
            }
            case Canvas.KEY_NUM7: {
                return KEY_7;
            }
            case Canvas.KEY_NUM8: {
                return KEY_8;
            }
            case Canvas.KEY_NUM9: {
                return KEY_9;
            }
            case 32: {
                return KEY_FIRE;
            }
            case -5: {
                return KEY_FIRE;
            }
            case Canvas.KEY_POUND: {
                return KEY_POUND;
            }
            case Canvas.KEY_STAR: {
                return KEY_STAR;
            }
            default: {
                return 0L;
            }
        }
    }
    
    /**
     * Returns a value from min to max inclusive, so max must not be below min. randomRange(3, 5)
     * takes |nextInt| % 3 + 3, giving 3, 4 or 5, and min equal to max always returns min.
     */
    public static int randomRange(final int min, final int max) {
        int nextInt = MainCanvas.random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return nextInt % (max - min + 1) + min;
    }
    
    /**
     * Marking the canvas hidden stalls the game loop, and a running game is told to show its menu
     * on return.
     */
    protected void hideNotify() {
        MainCanvas.hidden = true;
        if (MainCanvas.gameScreen != null) {
            MainCanvas.gameScreen.showMenu = true;
        }
        super.hideNotify();
    }
    
    /**
     * Clears both screen references and the loop flags, creates the Random, and loads the records
     * through MainScreen before any screen exists.
     */
    private void initState() {
        MainCanvas.menu = null;
        MainCanvas.gameScreen = null;
        MainCanvas.frameCount = 0L;
        MainCanvas.paused = false;
        MainCanvas.ready = false;
        MainCanvas.paintBusy = false;
        MainCanvas.random = new Random();
        MainScreen.loadRecords();
    }
    
    /**
     * Zeroes the held mask and all edge masks, so a key held across this call is not reported
     * again until a new key event sets its bit.
     */
    public static void clearKeys() {
        MainCanvas.keysHeld = 0;
        MainCanvas.keysPressed = 0L;
        MainCanvas.keysReleased = 0L;
        MainCanvas.keysPrevious = 0L;
    }
    
    private void tick() {
    }
    
    /**
     * Key callbacks only update keysHeld; edges are derived later in updateKeys.
     */
    protected void keyPressed(final int keyCode) {
        MainCanvas.keysHeld |= (int)this.keyToFlag(keyCode);
    }
    
    /**
     * Pressed holds the bits newly set since the last call and released the bits newly cleared:
     * previous LEFT (4) and held LEFT | FIRE give pressed FIRE and released 0. It runs at the
     * start of each paint, so a press and release that both fall between two paints leave no edge.
     */
    public static void updateKeys() {
        MainCanvas.keysPressed = (~MainCanvas.keysPrevious & MainCanvas.keysHeld);
        MainCanvas.keysReleased = (MainCanvas.keysPrevious & ~MainCanvas.keysHeld);
        MainCanvas.keysPrevious = MainCanvas.keysHeld;
    }
    
    protected void keyReleased(final int keyCode) {
        MainCanvas.keysHeld &= ~(int)this.keyToFlag(keyCode);
    }
    
    /**
     * A repeat re-sets an already held bit, so it creates no new pressed edge.
     */
    protected void keyRepeated(final int keyCode) {
        MainCanvas.keysHeld |= (int)this.keyToFlag(keyCode);
    }
    
    /**
     * Adds one to the argument and folds values over 4 back by 3: 0 gives 1, 3 gives 4, and 4
     * gives 2; run calls it with 0 when returning to the menu.
     */
    void advanceAnimation(int frame) {
        if (++frame > 4) {
            frame -= 3;
        }
        MainCanvas.animFrame = (short)frame;
    }
    
    /**
     * Key edges come first so the screens read this frame's keysPressed, then the Graphics is
     * stored for the static helpers before waiting on the game thread.
     */
    public void paint(final Graphics graphics) {
        updateKeys();
        MainCanvas.graphics = graphics;
        MainCanvas.directGraphics = DirectUtils.getDirectGraphics(MainCanvas.graphics);
        // Wait until the game thread has left its update step.
        while (MainCanvas.paintBusy) {
        }
        // Each of the first 24 paints decrements splashFrames and returns, and only the first of
        // them draws the white screen and logo.
        if (MainCanvas.splashFrames == 24) {
            MainCanvas.graphics.setColor(16777215);
            MainCanvas.graphics.fillRect(0, 0, 176, 208);
            Image image = null;
            try {
                image = Image.createImage("/logo.png");
            }
            catch (Exception ex) {
            }
            MainCanvas.graphics.drawImage(image, 88, 50, Graphics.HCENTER | Graphics.TOP);
            image = null;
            System.gc();
        }
        if (MainCanvas.splashFrames != 0) {
            MainCanvas.splashFrames--;
            return;
        }
        // ready is false before the menu exists and while run swaps the menu for the game, so
        // nothing renders in that gap.
        if (!MainCanvas.ready) {
            return;
        }
        // run keeps at most one screen set, and the fill overlay is drawn last, on top of it.
        if (MainCanvas.menu != null) {
            MainCanvas.menu.render(MainCanvas.graphics);
        }
        if (MainCanvas.gameScreen != null) {
            MainCanvas.gameScreen.renderFrame(MainCanvas.graphics);
        }
        if (MainCanvas.fillingRows) {
            drawFillRows();
        }
        // The post-increment compares the old value, so the count restarts at 0 once it would pass
        // Long.MAX_VALUE.
        if (MainCanvas.frameCount++ == Long.MAX_VALUE) {
            MainCanvas.frameCount = 0L;
        }
    }
    
    /**
     * Returns the byte signed, -128 to 127; at end of stream the array stays zeroed, so 0 is
     * returned.
     */
    public static short readByte(final InputStream inputStream) throws IOException {
        final byte[] array = new byte[1];
        inputStream.read(array);
        return (short)array[0];
    }
    
    /**
     * Reads up to length bytes in chunks of at most 1024, so 2500 bytes take 1024, 1024 and 452. A
     * short read only advances offset by what arrived, end of stream stops early with the rest
     * left zero, and an exception returns null.
     */
    public static byte[] readBytes(final InputStream inputStream, final int length) {
        final byte[] buffer = new byte[length];
        byte[] chunk = null;
        int offset = 0;
        while (offset < buffer.length) {
            if (offset + 1024 < buffer.length) {
                chunk = new byte[1024];
            }
            else {
                chunk = new byte[buffer.length - offset];
            }
            int read = 0;
            try {
                read = inputStream.read(chunk);
            }
            catch (Exception ex) {
                return null;
            }
            if (read <= 0) {
                break;
            }
            System.arraycopy(chunk, 0, buffer, offset, read);
            offset = offset + read;
        }
        return buffer;
    }
    
    /**
     * Big-endian signed 16-bit value: the low byte is masked to unsigned and the high byte keeps
     * its sign. An exception is printed and gives -1.
     */
    public static short readShort(final InputStream inputStream) throws IOException {
        try {
            final byte[] array = new byte[2];
            inputStream.read(array);
            return (short)((short)array[1] & 0xFF | (short)(array[0] << 8));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }
    
    /**
     * paint counts splashFrames down, so this loop repaints every 50 ms for 24 paints. paintBusy
     * is cleared only around repaint and serviceRepaints, so paint can run in that window.
     */
    public void run() {
        while (MainCanvas.splashFrames != 0) {
            MainCanvas.paintBusy = false;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
            MainCanvas.paintBusy = true;
        }
        boolean running = true;
        boolean inMenu = true;
        boolean inGame = false;
        // The menu is created before ready is set, so the first paint after the splash has
        // something to render.
        MainCanvas.menu = new MainScreen();
        MainCanvas.ready = true;
        while (running) {
            while (inMenu) {
                MainCanvas.frameStartTime = System.currentTimeMillis();
                // When the menu stops, quitRequested ends the program; otherwise the menu is
                // dropped and a GameScreen is built, with ready false across the swap.
                if (!MainCanvas.menu.running) {
                    if (MainCanvas.menu.quitRequested) {
                        running = false;
                        inMenu = false;
                    }
                    else {
                        MainCanvas.ready = false;
                        inMenu = false;
                        MainCanvas.menu = null;
                        System.gc();
                        MainCanvas.gameScreen = new GameScreen();
                        inGame = true;
                        MainCanvas.ready = true;
                    }
                }
                MainCanvas.paintBusy = false;
                // While fillingRows is set the frame is not repainted, but it is still paced.
                if (!MainCanvas.fillingRows) {
                    repaint();
                    serviceRepaints();
                }
                MainCanvas.paintBusy = true;
                // The frame budget is 1000 / 12 = 83 ms minus the time already spent, so a 30 ms
                // frame sleeps 53 ms; an overrun passes a negative value, which sleepRemaining
                // skips.
                this.sleepRemaining(1000 / MainCanvas.targetFps - (System.currentTimeMillis() - MainCanvas.frameStartTime));
            }
            while (inGame) {
                // While hidden, the loop continues at once without sleeping or repainting, until
                // showNotify clears the flag.
                if (MainCanvas.hidden) {
                    continue;
                }
                MainCanvas.frameStartTime = System.currentTimeMillis();
                if (MainCanvas.gameScreen != null && !MainCanvas.gameScreen.running) {
                    // exitRequested is static on GameScreen; without it the game is discarded and
                    // a new MainScreen takes over, so the outer loop re-enters the menu loop.
                    if (GameScreen.exitRequested) {
                        running = false;
                        inMenu = false;
                        inGame = false;
                    }
                    else {
                        MainCanvas.gameScreen = null;
                        System.gc();
                        inGame = false;
                        inMenu = true;
                        MainCanvas.menu = new MainScreen();
                        advanceAnimation(0);
                    }
                }
                MainCanvas.paintBusy = false;
                if (!MainCanvas.fillingRows) {
                    repaint();
                    serviceRepaints();
                }
                MainCanvas.paintBusy = true;
                this.sleepRemaining(1000 / MainCanvas.targetFps - (System.currentTimeMillis() - MainCanvas.frameStartTime));
            }
        }
        // Clears paintBusy so a paint already waiting can finish before the MIDlet quits.
        MainCanvas.paintBusy = false;
        GameMIDlet.quit();
    }
    
    /**
     * Clearing hidden resumes the game loop, which spins while the flag is set.
     */
    protected void showNotify() {
        MainCanvas.hidden = false;
        super.showNotify();
    }
    
    // Sleeps for the rest of the frame, or collects garbage instead when memory runs low.
    public void sleepRemaining(long millis) {
        // Sleeps only while the integer ratio of starting total to free memory is below 10. With
        // 1,000,000 at start, 150,000 free gives 6 and the thread sleeps; 100,000 free gives 10
        // and garbage is collected with no sleep, so that frame runs unpaced. Zero free memory
        // also takes the collect path, without dividing.
        if (Runtime.getRuntime().freeMemory() > 0L && MainCanvas.initialMemory / Runtime.getRuntime().freeMemory() < 10L) {
            if (millis <= 0L) {
                return;
            }
            try {
                Thread.sleep(millis);
            }
            catch (InterruptedException ex) {
            }
        }
        else {
            System.gc();
        }
    }
}
