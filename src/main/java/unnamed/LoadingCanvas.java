/*
 * Shows a loading screen that reveals an image with a striped wipe, then starts the game. The
 * constructor builds the image and makes the canvas current. startThread runs a loop that, while
 * the canvas is shown, widens revealOffset, repaints and sleeps to keep one frame per frameDelay.
 * Once elapsed exceeds duration, it drops the image and calls initGame and resumeGame on the
 * MIDlet.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.GameMIDlet;

public class LoadingCanvas extends FullCanvas implements Runnable {

    public int frameDelay = 50;
    public long duration = 2000L;
    public long elapsed = 0L;
    /**
     * getCurrentOther, a static method, reads it; each new canvas overwrites it.
     */
    public static MIDlet midlet;
    private Image image;
    private int imageWidth;
    private int imageHeight;
    private int canvasWidth;
    private int canvasHeight;
    private int revealOffset;

    public LoadingCanvas(MIDlet midlet) {
        LoadingCanvas.midlet = midlet;
        loadResources();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static Displayable getCurrentOther() {
        // Returns the current displayable unless there is none or it is a LoadingCanvas.
        return Display.getDisplay(midlet).getCurrent() != null ? (!(Display.getDisplay(midlet).getCurrent() instanceof LoadingCanvas) ? Display.getDisplay(midlet).getCurrent() : null) : null;
    }

    public void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void run() {
        while (elapsed <= duration) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                advance();
                repaint();
                // serviceRepaints blocks until paint has run, so the measured time covers drawing.
                serviceRepaints();
                int used = (int) (System.currentTimeMillis() - start);
                if (used < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - used);
                    } catch (Exception ex) {
                    }
                    // Elapsed grows by the sleep time when the frame finished early, which is 30
                    // for a 20 ms frame at frameDelay 50, and by a full frameDelay when it
                    // overran; time spent hidden does not count.
                    elapsed += frameDelay - used;
                } else {
                    elapsed += frameDelay;
                }
            } else {
                // Waits for the canvas to show without spinning on the display's state, which a
                // compiled busy loop would never see change.
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception ex) {
                }
            }
        }
        releaseImage();
        try {
            // Failures while starting the game are dropped.
            launchGame();
        } catch (Exception ex) {
        }
    }

    private void releaseImage() {
        image = null;
        System.gc();
    }

    public void loadResources() {
        // The resource holds only the middle of the image; the leading and trailing bytes are added here.
        byte[] head = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 100, 0, 0, 0, 51, 8, 3, 0, 0, 0, 86, -73, 93, 41, 0, 0, 0, 105, 80, 76, 84, 69, 54, 43, 0, -66, -97, 33, -1, -52, 0};
        byte[] tail = new byte[]{-74, 105, 25, -60, 115, 32, -98, 19, 123, -17, -63, 2, 77, -26, 86, 58, 33, -103, 13, -13, 27, 89, -30, -32, 75, -120, -73, -24, -3, 127, -98, 53, 47, -62, 76, -13, -123, -101, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        // The size is captured once here and used to centre the wipe in paint.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/minisoyo.pak");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(head);
            // The resource is read to the end of its stream, since available() and one read may
            // give only a part.
            for (int b = resourceAsStream.read(); b != -1; b = resourceAsStream.read()) {
                byteArrayOutputStream.write(b);
            }
            resourceAsStream.close();
            byteArrayOutputStream.write(tail);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            image = Image.createImage(bytes, 0, bytes.length);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        } catch (Exception ex) {
            // If the resource cannot be read or decoded, the MIDlet ends.
            midlet.notifyDestroyed();
        }
    }

    public void advance() {
        // The offset grows by 4 per frame and stops once it passes the image width.
        if (revealOffset > imageWidth) {
            return;
        }
        revealOffset += 4;
    }

    public void launchGame() throws Exception {
        ((GameMIDlet) midlet).initGame();
        ((GameMIDlet) midlet).resumeGame();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        int offset;
        // The current colour stays white, so the fill and lines erase parts of the image. In the
        // first half, the middle is blanked and white lines every 2 pixels stripe the two revealed
        // edge strips; with an 80-pixel image and offset 20, the middle 40 pixels are blank.
        if (revealOffset < imageWidth / 2) {
            g.fillRect(revealOffset + (canvasWidth - imageWidth) / 2, (canvasHeight - imageHeight) / 2, imageWidth - 2 * revealOffset, imageHeight);

            for (offset = 0; offset < revealOffset; offset += 2) {
                g.drawLine((canvasWidth - imageWidth) / 2 + offset, 0, (canvasWidth - imageWidth) / 2 + offset, canvasHeight);
                g.drawLine((canvasWidth - imageWidth) / 2 + imageWidth - offset, 0, (canvasWidth - imageWidth) / 2 + imageWidth - offset, canvasHeight);
            }
        } else {
            // In the second half the stripes cover only the outer imageWidth - revealOffset pixels
            // on each side, shrinking to none.
            for (offset = 0; offset < imageWidth - revealOffset; offset += 2) {
                g.drawLine((canvasWidth - imageWidth) / 2 + offset, 0, (canvasWidth - imageWidth) / 2 + offset, canvasHeight);
                g.drawLine((canvasWidth - imageWidth) / 2 + imageWidth - offset, 0, (canvasWidth - imageWidth) / 2 + imageWidth - offset, canvasHeight);
            }
        }
    }
}
