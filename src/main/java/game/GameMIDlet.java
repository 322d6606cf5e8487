/*
 * Connects the platform lifecycle to the game: startApp shows a loading canvas for 3000 ms at 50
 * ms frames, and its thread later calls initGame and resumeGame, while pause and destroy go to
 * MainCanvas.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.LoadingCanvas;

public class GameMIDlet extends MIDlet {

    MainCanvas state;
    public static GameMIDlet instance = null;

    public void destroyApp(boolean unconditional) {
        MainCanvas.stop();
    }

    public void pauseApp() {
        MainCanvas.pause();
    }

    /**
     * Relies on instance, which only initGame sets.
     */
    public static void quit() {
        instance.destroyApp(false);
        Display.getDisplay(instance).setCurrent(null);
        instance.notifyDestroyed();
    }

    public void startApp() {
        LoadingCanvas loadingCanvas = new LoadingCanvas(this);
        loadingCanvas.setFrameDelay(50);
        loadingCanvas.setDuration(3000L);
        loadingCanvas.startThread();
    }

    public void initGame() {
        state = null;
        instance = this;
        state = new MainCanvas();
        Display.getDisplay(this).setCurrent(state);
    }

    public void resumeGame() {
        MainCanvas.resume();
    }
}
