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
    static final int STAR = 42;

    private static ClassLoader loader;

    /** Starts the MIDlet; a second call starts it again (the next start), keeping the record store. */
    static void start() {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--quiet", "--rms", "memory", "--appclasspath", "target/classes", "game.GameMIDlet"});
        } else {
            onFrame(null);
            frameError = null;
            targets = enemy -> true;
            botKey = 0;
            oldLoops = loops();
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
        newGame(2);
    }

    /** As newGame, with the difficulty first set in the settings screen. */
    static void newGame(int difficulty) {
        startToMenu();
        fast();
        if (difficulty != num(get("MainScreen", "difficulty"))) {
            openEntry(1);
            press(DOWN);
            while (num(get("MainScreen", "difficulty")) != difficulty) {
                press(difficulty < num(get("MainScreen", "difficulty")) ? LEFT : RIGHT);
            }
            press(SOFT_RIGHT);
        }
        press(FIRE);
        until("opening story", () -> game() != null && state() == 11);
    }

    /** A new game, its story skipped with the back key, until the ride has passed its intro. */
    static void toRide() {
        toRide(2);
    }

    static void toRide(int difficulty) {
        newGame(difficulty);
        while (state() != 13) {
            press(SOFT_RIGHT);
        }
        until("ride", () -> state() == 1);
    }

    /** The sprite slots of a group of the running level. */
    static Object[] group(int index) {
        return (Object[]) ((Object[]) get(game(), "actorGroups"))[index];
    }

    private static int botKey;
    private static boolean botFired;
    private static int botX, botY, botStuck, botDetour, botDetourFrames, botWait;

    static void botHold(int key) {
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

    /** Stops a bot and lets go of its key, once the paint thread is done with it. */
    static void stopBot() {
        onFrame(null);
        frames(2);
        botHold(0);
        frames(2);
    }

    /** Which enemies the fight bot goes for; all of them unless a test narrows it. */
    static java.util.function.Predicate<Object> targets = enemy -> true;

    /** The nearest sprite of group 2 that can still be hit, or null. */
    private static Object nearestEnemy(Object player) {
        Object target = null;
        int best = Integer.MAX_VALUE;
        for (Object enemy : group(2)) {
            if (enemy == null || !targets.test(enemy)) {
                continue;
            }
            int phase = num(get(enemy, "phase"));
            // Riders leave in phases 4 and 7; other enemies are dead in phase 8 and down in 10.
            if (num(get(enemy, "defId")) == 5 ? phase == 4 || phase == 7 : phase == 8 || phase == 10) {
                continue;
            }
            int d = Math.abs(num(get(enemy, "posX")) - num(get(player, "posX"))) + Math.abs(num(get(enemy, "posY")) - num(get(player, "posY")));
            if (d < best) {
                best = d;
                target = enemy;
            }
        }
        return target;
    }

    private static boolean botIdle(Object game) {
        return game == null || state() != 1 || (Boolean) get(game, "showMenu") || (Boolean) get(game, "paused");
    }

    /**
     * Plays the ride as a player would, one decision a frame: steers below the nearest rider
     * and strikes up at it once it is in reach.
     */
    static void rideBot() {
        Object game = game();
        if (botIdle(game) || botFired) {
            botHold(0);
            botFired = false;
            return;
        }
        Object player = get(game, "player");
        Object target = nearestEnemy(player);
        if (target == null || num(get(player, "phase")) == 1) {
            botHold(0);
            return;
        }
        int dx = num(get(target, "posX")) - num(get(player, "posX"));
        int dy = num(get(player, "posY")) - num(get(target, "posY"));
        if (Math.abs(dx) <= 20 && dy >= 8 && dy <= 22) {
            botHold(FIRE);
            botFired = true;
        } else {
            botHold(dy > 20 ? UP : dy < 10 ? DOWN : dx > 12 ? RIGHT : dx < -12 ? LEFT : 0);
        }
    }

    /**
     * Fights on levels 1 to 4 as a player would, one decision a frame: lines up with the nearest
     * enemy, turns to it and swings; with no enemy about it walks right; when a wall or obstacle
     * holds it, it steps aside; out of lives, it continues.
     */
    static void fightBot() {
        Object game = game();
        if (game != null && state() == 3) {
            // Out of lives: the left soft key continues.
            botHold(botKey == SOFT_LEFT ? 0 : SOFT_LEFT);
            return;
        }
        if (botIdle(game)) {
            botHold(0);
            return;
        }
        Object player = get(game, "player");
        int phase = num(get(player, "phase"));
        // A key in the middle of a swing would cut it short.
        if (phase == 0 || phase == 3 || phase >= 5) {
            botHold(0);
            return;
        }
        int px = num(get(player, "posX"));
        int py = num(get(player, "posY"));
        botStuck = px == botX && py == botY && botKey != FIRE && botKey != 0 ? botStuck + 1 : 0;
        botX = px;
        botY = py;
        Object target = nearestEnemy(player);
        if (botStuck > 6) {
            // Steps aside, then goes on past what holds it.
            botDetour = py > 200 ? UP : DOWN;
            botDetourFrames = 24;
            botStuck = 0;
        }
        if (botDetourFrames > 0) {
            botDetourFrames--;
            boolean right = target == null || num(get(target, "posX")) > px;
            botHold(botDetourFrames >= 12 ? botDetour : right ? RIGHT : LEFT);
            return;
        }
        if (target == null) {
            // Waits for enemies that are about, else walks on to meet some; after a long wait
            // it walks up to the nearest one, which may be held up by a wall or an obstacle.
            Object about = null;
            for (Object enemy : group(2)) {
                about = enemy != null && num(get(enemy, "phase")) != 0 ? enemy : about;
            }
            botWait = about == null ? 0 : botWait + 1;
            int dx = about == null ? 0 : num(get(about, "posX")) - px;
            int dy = about == null ? 0 : num(get(about, "posY")) - py;
            if (about == null) {
                botHold(RIGHT);
            } else if (botWait < 200 || Math.abs(dx) < 40 && Math.abs(dy) < 8) {
                botHold(0);
            } else {
                botHold(Math.abs(dy) >= 8 ? (dy < 0 ? UP : DOWN) : dx > 0 ? RIGHT : LEFT);
            }
            return;
        }
        botWait = 0;
        boolean facingLeft = (num(get(player, "flipFlags")) & 1) != 0;
        int dx = num(get(target, "posX")) - px;
        int dy = num(get(target, "posY")) - py;
        if (Math.abs(dy) > 4) {
            botHold(dy < 0 ? UP : DOWN);
        } else if (dx > 40 || dx > 6 && facingLeft) {
            botHold(RIGHT);
        } else if (dx < -40 || dx < -6 && !facingLeft) {
            botHold(LEFT);
        } else {
            // Stops first: 5 while walking would dash.
            botHold(botKey == FIRE || phase == 2 ? 0 : FIRE);
        }
    }

    /**
     * From the ride, as a tester would: * pauses, then the digit starts the level. The level's
     * opening dialogue is skipped with the back key; returns once the player has walked in.
     */
    static void toLevel(int level) {
        press(STAR);
        press('1' + level);
        awaitLevel(level);
    }

    /** Waits for the level to start, skips its opening dialogue, and for the player's walk in. */
    static void awaitLevel(int level) {
        until("level " + level, () -> num(get(game(), "levelIndex")) == level && (state() == 1 || state() == 10));
        until("walked in", () -> {
            if (state() == 10) {
                press(SOFT_RIGHT);
            }
            return state() == 1 && num(get(player(), "phase")) != 0;
        });
    }

    /**
     * Level 3's crowds beat a player who stands still, until the continue prompt comes; from
     * then on the game runs at 125 frames a second, so that the prompt waits for keys.
     */
    static void toContinuePrompt() {
        toLevel(3);
        fastest();
        onFrame(() -> {
            if (game() != null && state() == 3) {
                fast();
            }
        });
        until("continue prompt", () -> state() == 3, 120000);
        onFrame(null);
    }

    /** The threads that run a game canvas's loop. */
    private static java.util.Set<Thread> loops() {
        java.util.Set<Thread> loops = new java.util.HashSet<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : thread.getValue()) {
                if (e.getClassName().equals("game.MainCanvas") && e.getMethodName().equals("run")) {
                    loops.add(thread.getKey());
                }
            }
        }
        return loops;
    }

    /** The loops of MIDlets started before this one, which the emulator leaves running. */
    private static java.util.Set<Thread> oldLoops = new java.util.HashSet<>();

    /** Whether the game canvas's loop of the running MIDlet still runs. */
    static boolean loopRunning() {
        java.util.Set<Thread> loops = loops();
        loops.removeAll(oldLoops);
        return !loops.isEmpty();
    }

    static Object player() {
        return get(game(), "player");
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

    /** Sets a field of a game object. */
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

    /** Lets the game loop run at 125 frames a second, for tests that need many frames. */
    static void fast() {
        set("MainCanvas", "targetFps", Byte.valueOf((byte) 125));
    }

    /**
     * Lets the game loop run as fast as it can: with a negative frame rate the frame budget is
     * negative and the loop never sleeps. Checks then run in onFrame, or on lasting states.
     */
    static void fastest() {
        set("MainCanvas", "targetFps", Byte.valueOf((byte) -1));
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
            if (frameError != null) {
                throw new AssertionError("check after a frame failed", frameError);
            }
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
        return (BufferedImage) ((J2SEMutableImage) emulatorContext().getDisplayComponent().getDisplayImage()).getImage();
    }

    private static EmulatorContext emulatorContext() {
        try {
            Field f = Common.class.getDeclaredField("emulatorContext");
            f.setAccessible(true);
            return (EmulatorContext) f.get(common());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static volatile Throwable frameError;
    private static volatile Runnable frameCheck;
    private static volatile Thread painter;
    private static volatile BufferedImage copy;
    private static volatile boolean copyWanted;

    /** Runs check on the paint thread right after every frame, or stops with null. */
    static void onFrame(Runnable check) {
        frameCheck = check;
        listen();
    }

    /** The listener after each frame: copies the screen when a pixel is wanted, then runs the check. */
    private static void listen() {
        NoUiDisplayComponent display = (NoUiDisplayComponent) emulatorContext().getDisplayComponent();
        display.addDisplayRepaintListener(image -> {
            painter = Thread.currentThread();
            if (copyWanted) {
                BufferedImage live = screen();
                BufferedImage shot = new BufferedImage(live.getWidth(), live.getHeight(), BufferedImage.TYPE_INT_RGB);
                shot.getGraphics().drawImage(live, 0, 0, null);
                copyWanted = false;
                copy = shot;
            }
            Runnable check = frameCheck;
            try {
                if (check != null) {
                    check.run();
                }
            } catch (Throwable t) {
                // Kept for until(), which fails with it: the paint thread must go on.
                frameError = t;
            }
        });
    }

    /**
     * A pixel of the screen. The canvas paints straight into the screen image, so off the paint
     * thread it is read from a copy made right after a whole frame.
     */
    static int pixel(int x, int y) {
        if (Thread.currentThread() == painter) {
            return screen().getRGB(x, y) & 0xFFFFFF;
        }
        copy = null;
        copyWanted = true;
        listen();
        until("a whole frame", () -> copy != null, 10000);
        return copy.getRGB(x, y) & 0xFFFFFF;
    }
}
