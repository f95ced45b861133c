import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts BattleMIDlet once per test JVM in MicroEmulator (headless, 240x320, save kept in
 * memory) and drives it as a player does: keys pressed on the canvas, frames left to run.
 * While a test holds the canvas's lock (see frozen) the game loop stands still.
 */
public class GameRun {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Thread emulator = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                            "--rms", "memory", "--appclassloader", "system", "BattleMIDlet"});
                }
            };
            emulator.setDaemon(true);
            emulator.start();
            // The game opens on the main menu: Continue (no save: scene 1), then fire through
            // story step 0's talk (as any start does through a talk).
            if (!waitFor(new Condition() {
                public boolean holds() {
                    return GameCanvas.state == 2 && GameCanvas.loaded;
                }
            }, 20000)) {
                throw new IllegalStateException("the game did not reach the main menu");
            }
            tap(action(javax.microedition.lcdui.Canvas.DOWN));
            tap(action(javax.microedition.lcdui.Canvas.FIRE));
        }
        for (int i = 0; i < 40 && GameCanvas.state != 0; i++) {
            sleep(200);
            if (GameCanvas.state == 1) {
                tap(action(javax.microedition.lcdui.Canvas.FIRE));
            }
        }
        if (!waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.logic != null && GameCanvas.state == 0 && GameCanvas.loaded;
            }
        }, 20000)) {
            throw new IllegalStateException("the game did not reach play");
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Polls the condition each frame until it holds or ms run out. */
    public static boolean waitFor(Condition c, int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (GameCanvas.canvas == null) {
                Thread.sleep(20);
                continue;
            }
            synchronized (GameCanvas.canvas) {
                if (c.holds()) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static BattleLogic logic() {
        return GameCanvas.logic;
    }

    public static Actor hero() {
        return logic().world.layers[3][0];
    }

    /** The key code of a game action (Canvas.UP, FIRE, ...). */
    public static int action(int gameAction) {
        return GameCanvas.canvas.getKeyCode(gameAction);
    }

    /**
     * Holds the key for ms after a tick has read the press, releases it, waits until a tick has
     * read the release (and run whole) and lets two frames run: a slow loop loses no key.
     */
    public static void press(int keyCode, int ms) throws Exception {
        GameCanvas.canvas.keyPressed(keyCode);
        taken("hits");
        Thread.sleep(ms);
        GameCanvas.canvas.keyReleased(keyCode);
        taken("ups");
        Thread.sleep(120);
    }

    private static void taken(String keys) throws Exception {
        final Field f = GameCanvas.class.getDeclaredField(keys);
        f.setAccessible(true);
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    return f.getInt(null) == 0;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }, 5000);
    }

    /** Touches widget i and waits until a tick has read the touch and run whole. */
    public static void touch(int i) throws Exception {
        ImageLoader b = GameCanvas.widgets[i];
        GameCanvas.canvas.pointerPressed(b.posX + 1, b.posY + 1);
        GameCanvas.canvas.pointerReleased(b.posX + 1, b.posY + 1);
        final Field f = GameCanvas.class.getDeclaredField("tapHit");
        f.setAccessible(true);
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    return f.getInt(null) == -1;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }, 5000);
        Thread.sleep(120);
    }

    public static void tap(int keyCode) throws Exception {
        press(keyCode, 80);
    }

    public static void sleep(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** The pixel at (x, y) of the canvas's last drawn frame. Call while frozen. */
    public static int shown(int x, int y) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("buffer");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) f.get(null)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** A field of BattleLogic (or any object), private ones too. */
    public static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Calls a method of BattleLogic by name, private ones too; the argument types must match. */
    public static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }
}
