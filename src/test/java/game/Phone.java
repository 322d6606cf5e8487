package game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Test helper: runs the MIDlet in MicroEmulator with no window, the way a player starts it, and
 * reaches into the running game. The game's classes come from the emulator's MIDlet class loader,
 * so they are reached by name.
 */
public class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    private static ClassLoader loader;

    /** Starts the MIDlet; a second call starts it again (the next start), keeping the record store. */
    static void start() {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "game.GameMIDlet"});
        } else {
            call(common(), "initMIDlet", Boolean.TRUE);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void startToMenu() {
        start();
        until("main menu", () -> get("MainCanvas", "menu") != null && frame() > 2);
    }

    /** From the main menu at its first entry, moves to entry index and selects it. */
    static void openEntry(int index) {
        for (int i = 0; i < index; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    static int state() {
        return num(get(game(), "gameState"));
    }

    /** From a fresh start: the start entry, until the opening story shows. */
    static void newGame() {
        startToMenu();
        fast();
        press(FIRE);
        until("opening story", () -> game() != null && state() == 11);
    }

    /** A new game, its story skipped with the back key, until the ride has passed its intro. */
    static void toRide() {
        newGame();
        while (state() != 13) {
            press(SOFT_RIGHT);
        }
        until("ride", () -> state() == 1);
    }

    /** A field of each sprite in a group of the running level. */
    static Object[] group(int index) {
        return (Object[]) ((Object[]) get(game(), "actorGroups"))[index];
    }

    private static int botKey;
    private static boolean botFired;

    private static void botHold(int key) {
        if (key != botKey) {
            if (botKey != 0) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(botKey);
            }
            if (key != 0) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            }
            botKey = key;
        }
    }

    /**
     * Plays the ride as a player would, one decision a frame: steers below the nearest rider
     * and strikes up at it once it is in reach.
     */
    static void rideBot() {
        Object game = game();
        if (game == null || state() != 1 || (Boolean) get(game, "showMenu") || botFired) {
            botHold(0);
            botFired = false;
            return;
        }
        Object player = get(game, "player");
        int px = num(get(player, "posX"));
        int py = num(get(player, "posY"));
        Object target = null;
        int best = Integer.MAX_VALUE;
        for (Object rider : group(2)) {
            if (rider == null || num(get(rider, "phase")) == 4 || num(get(rider, "phase")) == 7) {
                continue;
            }
            int d = Math.abs(num(get(rider, "posX")) - px) + Math.abs(num(get(rider, "posY")) - py);
            if (d < best) {
                best = d;
                target = rider;
            }
        }
        if (target == null || num(get(player, "phase")) == 1) {
            botHold(0);
            return;
        }
        int dx = num(get(target, "posX")) - px;
        int dy = py - num(get(target, "posY"));
        if (Math.abs(dx) <= 20 && dy >= 8 && dy <= 22) {
            botHold(FIRE);
            botFired = true;
        } else {
            botHold(dy > 20 ? UP : dy < 10 ? DOWN : dx > 12 ? RIGHT : dx < -12 ? LEFT : 0);
        }
    }

    static Object common() {
        try {
            Field f = Common.class.getDeclaredField("instance");
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name.contains(".") ? name : "game." + name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new RuntimeException("no field " + name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) {
        try {
            return field(type(cls), name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of a game object. */
    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String cls, String name, Object value) {
        try {
            field(type(cls), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object value) {
        return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
    }

    /** Calls a method by name on a game object, or a static one when target is a class name. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    static Object game() {
        return get("MainCanvas", "gameScreen");
    }

    static Object menu() {
        return get("MainCanvas", "menu");
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Frames painted by the game canvas since the splash. */
    static long frame() {
        return ((Long) get("MainCanvas", "frameCount")).longValue();
    }

    /** Lets the game loop run as fast as it can, for tests that need many frames. */
    static void fast() {
        set("MainCanvas", "targetFps", Byte.valueOf((byte) 125));
    }

    static void frames(int n) {
        long end = frame() + n;
        until(n + " frames", () -> frame() >= end);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(String what, Check check) {
        until(what, check, 60000);
    }

    static void until(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what + (last != null ? ": " + last : ""));
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(2);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(2);
    }

    /** A key press as a player makes it: held over a frame, then let go. */
    static void press(int key) {
        hold(key);
        release(key);
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** The phone's screen as last painted. */
    static BufferedImage screen() {
        try {
            Field f = Common.class.getDeclaredField("emulatorContext");
            f.setAccessible(true);
            EmulatorContext context = (EmulatorContext) f.get(common());
            return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs check on the paint thread right after every frame, or stops with null. */
    static void onFrame(Runnable check) {
        try {
            Field f = Common.class.getDeclaredField("emulatorContext");
            f.setAccessible(true);
            NoUiDisplayComponent display = (NoUiDisplayComponent) ((EmulatorContext) f.get(common())).getDisplayComponent();
            display.addDisplayRepaintListener(check == null ? null : image -> check.run());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xFFFFFF;
    }
}
