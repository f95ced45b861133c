import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The screen and the game loop. It builds BattleLogic, calls its update() once whenever the state
 * changes, then updateTick() every tick and draw() every frame into an off-screen buffer.
 *
 * States used here besides BattleLogic's own: 2 is the main menu, drawn and run by this class;
 * 5 passes straight on to 0, so that BattleLogic starts a new game's opening talk.
 */
public class GameCanvas extends Canvas implements Runnable {
    /** Milliseconds per tick: 20 ticks a second. */
    private static final int FRAME = 50;

    static GameCanvas canvas;
    public static int screenWidth, screenHeight;
    static BattleLogic logic;
    private static Image buffer;
    /** The paused game's picture, kept while the main menu covers it. */
    private static Image still;

    // State machine.
    public static int state = -1;
    /** The state that was active before the current one. */
    public static int previousState = -1;
    /** A state to go to at the end of this tick, or -1. */
    public static int pendingState = -1;
    private static int entered = -1;
    /** Where the back key leaves the main menu for, or -1. */
    private static int nextScreen = -1;
    /** False while loading work runs; the loading progress is shown then. */
    public static boolean loaded;
    /** True while the first scene loads after start-up, so its progress runs on from 50. */
    public static boolean firstLoad = true;
    public static boolean needsRedraw;
    /** Ticks left before a timed stage may start; set on every scene load. */
    public static int transitionTimer;
    public static boolean pauseRequested;
    /** The open choice box (pause box or main menu), or null. */
    public static Menu overlay;

    // Input. Masks: bit n = KEY_NUMn, 10 '*', 11 '#', 12-15 UP/DOWN/LEFT/RIGHT, 16/17 left/right
    // soft key, 18 FIRE.
    private static int down, hits, ups, held, released;
    /** Keys held when the state changed or keys were forgotten: their release is not reported. */
    private static int stale;
    /** Keys pressed this tick. */
    static int pressed;
    private static int tapHit = -1, tapped = -1;
    /** The widget under a held pointer, or -1. */
    public static int touchId = -1;
    /** 1 after pointer input, 0 after key input. */
    public static int inputMode;
    public static boolean inputEnabled = true;

    // On-screen buttons.
    public static ImageLoader[] widgets = new ImageLoader[0];
    /** No pointer: the up and down buttons are not drawn. */
    public static boolean widgetsHidden;

    // Screen effects: int[8] {type, ticks left, x1, y1, x2, y2, -1, argb}, in world px.
    private static final Vector effects = new Vector();
    private static int viewX, viewY;
    /** Set when BattleLogic drew the HUD this frame: the buttons go on top of it. */
    private static boolean hudDrawn;

    // Save: bytes and counters, kept in record 1 of the record store "save".
    private static final byte[] bytes = new byte[128];
    private static final short[] counters = new short[16];

    public GameCanvas() {
        canvas = this;
        setFullScreenMode(true);
        widgetsHidden = !hasPointerEvents();
        new Thread(this).start();
    }

    public void run() {
        try {
            while (!isShown()) {
                Thread.sleep(FRAME);
            }
            screenWidth = getWidth();
            screenHeight = getHeight();
            buffer = Image.createImage(screenWidth, screenHeight);
            Graphics g = buffer.getGraphics();
            readSave();
            repaint();
            logic = new BattleLogic();
            // The game opens on the main menu: New game plays the opening, Continue reads the save.
            openMenu(2);
            while (true) {
                long next = System.currentTimeMillis() + FRAME;
                // One tick and its frame run as a whole against key input and other threads.
                synchronized (this) {
                    tick();
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (needsRedraw) {
                        clearScreen(g, 0xff000000);
                        needsRedraw = false;
                    }
                    if (state == 2) {
                        clearScreen(g, 0xff000000);
                        drawOverlay(g);
                    } else if (state == 7 && overlay != null) {
                        // Paused: the last picture stands still under the pause box; back from
                        // the main menu, the picture kept when it opened is put back first.
                        if (still != null) {
                            g.drawImage(still, 0, 0, Graphics.TOP | Graphics.LEFT);
                            still = null;
                        }
                        drawOverlay(g);
                    } else if (loaded) {
                        // A scene loaded through pushScene this tick (also a BattleLogic built
                        // for a new game or a continue) is drawn from the next tick on.
                        logic.draw(g);
                        drawWidgets(g);
                    }
                }
                repaint();
                serviceRepaints();
                Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
        }
    }

    private static void tick() {
        synchronized (canvas) {
            pressed = hits;
            released = ups;
            held = down | hits;
            tapped = tapHit;
            hits = ups = 0;
            tapHit = -1;
        }
        if (transitionTimer > 0) {
            transitionTimer--;
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] e = (int[]) effects.elementAt(i);
            if (--e[1] <= 0) {
                effects.removeElementAt(i);
            }
        }
        enterStates();
        loaded = true;
        firstLoad = false;
        if (state == 2) {
            int choice = overlay.update();
            if (choice == 1) {
                overlay = null;
                still = null;
                newGame();
            } else if (choice == 2) {
                overlay = null;
                still = null;
                continueGame();
            } else if (choice == -2 && nextScreen >= 0) {
                overlay = null;
                setState(nextScreen);
            }
        } else {
            logic.updateTick();
        }
        // A state set during this tick does its entry work before its first frame is drawn; a
        // state set by this tick (new BattleLogic: 3) is entered before pendingState replaces it.
        enterStates();
        if (pendingState >= 0) {
            if (pendingState != state) {
                setState(pendingState);
            }
            pendingState = -1;
        } else if (state == 5) {
            setState(0);
        }
        enterStates();
    }

    /** Runs BattleLogic's entry work (update()) for each state set since the last entry. */
    private static void enterStates() {
        while (state != entered) {
            entered = state;
            logic.update();
        }
    }

    protected void paint(Graphics g) {
        if (loaded) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int w = getWidth(), h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.drawRect(w / 8, h / 2 - 4, w * 3 / 4, 8);
        g.fillRect(w / 8 + 2, h / 2 - 2, (w * 3 / 4 - 3) * Math.min(ArrayUtil.progress, 100) / 100, 5);
        // Keep painting while the loader thread works.
        repaint();
    }

    protected void hideNotify() {
        if (state == 0) {
            pauseRequested = true;
        }
    }

    // ---- states ----

    public static void setState(int s) {
        // Setting the state it is in keeps the one before, which the talk's end returns to.
        if (s != state) {
            previousState = state;
            stale |= down;
        }
        state = s;
    }

    /**
     * Changes to a state whose entry loads resources, showing the loading progress meanwhile.
     */
    public static void pushScene(int s) {
        setState(s);
        loaded = false;
        transitionTimer = 1000 / FRAME;
        canvas.repaint();
    }

    /**
     * Starts over the canvas's timing: keys are forgotten and a wait of one second begins, which
     * BattleLogic's timed story steps count down through transitionTimer.
     */
    public static void restartTimer() {
        clearInput();
        transitionTimer = 1000 / FRAME;
    }

    /**
     * Builds the game anew from the save, or from the beginning without one.
     */
    private static void continueGame() {
        pendingState = -1;
        readSave();
        logic = new BattleLogic();
    }

    /**
     * Forgets the save and starts over; state 5 then leads BattleLogic to the opening talk.
     */
    private static void newGame() {
        // Bytes 56 on keep the best mini-game scores.
        for (int i = 0; i < 56; i++) {
            bytes[i] = 0;
        }
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        logic = new BattleLogic();
        pendingState = 5;
    }

    /**
     * Opens the main menu as state s.
     */
    public static void openMenu(int s) {
        if (state == 7) {
            still = Image.createImage(screenWidth, screenHeight);
            still.getGraphics().drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        overlay = new Menu((byte) 3, 0);
        // Back leaves the main menu only for the pause it was opened from.
        nextScreen = state == 7 ? 7 : -1;
        setState(s);
    }

    /**
     * Opens a choice box of the given kind, moved x px off centre.
     */
    public static void openChoiceBox(int kind, int x, int y) {
        overlay = new Menu((byte) kind, x);
    }

    /**
     * The choice of the open box: 0 while open, -2 for back (its second line or the back key),
     * else the line chosen. A choice closes the box.
     */
    public static int pollChoice() {
        int choice = overlay.update();
        if (choice != 0) {
            overlay = null;
        }
        return choice == 2 ? -2 : choice;
    }

    /**
     * Sets the state the back key leaves the main menu for; opening the menu sets it anew.
     */
    public static void setNextScreen(int s) {
        nextScreen = s;
    }

    // ---- input ----

    private int mask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 1 << 10;
            case KEY_POUND:
                return 1 << 11;
            case -6:
                return 1 << 16;
            case -7:
                return 1 << 17;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 12;
            case DOWN:
                return 1 << 13;
            case LEFT:
                return 1 << 14;
            case RIGHT:
                return 1 << 15;
            case FIRE:
                return 1 << 18;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int m = mask(keyCode);
        down |= m;
        hits |= m;
        inputMode = 0;
    }

    protected synchronized void keyReleased(int keyCode) {
        int m = mask(keyCode);
        down &= ~m;
        if ((stale & m) != 0) {
            stale &= ~m;
        } else {
            ups |= m;
        }
    }

    protected synchronized void pointerPressed(int x, int y) {
        inputMode = 1;
        for (int i = widgets.length - 1; i >= 0; i--) {
            ImageLoader b = widgets[i];
            if (b.visible && x >= b.posX && y >= b.posY && x < b.posX + b.image.getWidth()
                    && y < b.posY + b.image.getHeight()) {
                touchId = tapHit = i;
                hits |= b.keyMask;
                return;
            }
        }
    }

    protected synchronized void pointerReleased(int x, int y) {
        touchId = -1;
    }

    public static boolean isKeyPressed(int mask) {
        return inputEnabled && (pressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return inputEnabled && (held & mask) != 0;
    }

    public static boolean isKeyReleased(int mask) {
        return (released & mask) != 0;
    }

    public static boolean isTouched(int index) {
        return inputEnabled && tapped == index;
    }

    /**
     * Forgets all keys and touches.
     */
    public static void clearInput() {
        synchronized (canvas) {
            stale |= down;
            down = hits = ups = held = pressed = released = 0;
            tapHit = tapped = touchId = -1;
        }
    }

    // ---- widgets ----

    /**
     * Adds a w x h button placed in the area (x, y, areaW, areaH) by a Graphics anchor; an empty
     * area places it on the point.
     */
    public static void addButton(ImageLoader b, int w, int h, int x, int y, int areaW, int areaH, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x += areaW - w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += areaW - w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += areaH - h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += areaH - h;
        }
        b.posX = (short) x;
        b.posY = (short) y;
        ImageLoader[] a = new ImageLoader[widgets.length + 1];
        System.arraycopy(widgets, 0, a, 0, widgets.length);
        a[widgets.length] = b;
        widgets = a;
    }

    public static void clearButtons() {
        widgets = new ImageLoader[0];
    }

    /**
     * Keeps the seven play buttons and drops the rest, so that new buttons start at index 7.
     */
    public static void clearLayout() {
        ImageLoader[] a = new ImageLoader[Math.min(widgets.length, 7)];
        System.arraycopy(widgets, 0, a, 0, a.length);
        widgets = a;
    }

    // ---- drawing ----

    public static void clearScreen(Graphics g, int argb) {
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void setViewOffset(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public static void addEffect(int[] effect) {
        effects.addElement(effect);
    }

    /**
     * Draws the effects over the world; the buttons follow once the frame is drawn.
     */
    public static void drawEffects(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            int[] e = (int[]) effects.elementAt(i);
            g.setColor(e[7] & 0xffffff);
            g.drawLine(e[2] - viewX, e[3] - viewY, e[4] - viewX, e[5] - viewY);
        }
        hudDrawn = true;
    }

    /**
     * Paints the buttons on top of a frame that drew the HUD (not under a full-screen box), but
     * not over an open talk box, which covers the foot of the screen; the up and down buttons are
     * drawn by BattleLogic.
     */
    private static void drawWidgets(Graphics g) {
        boolean drawn = hudDrawn;
        hudDrawn = false;
        if (!drawn || logic.talkBox != null) {
            return;
        }
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i].keyMask != ImageLoader.KEY_UP && widgets[i].keyMask != ImageLoader.KEY_DOWN) {
                widgets[i].paint(g);
            }
        }
    }

    public static void drawOverlay(Graphics g) {
        overlay.draw(g);
    }

    // ---- save ----

    public static void storeByte(int slot, int v) {
        bytes[slot] = (byte) v;
    }

    public static byte loadByte(int slot) {
        return bytes[slot];
    }

    public static void setCounter(int slot, short v) {
        counters[slot] = v;
    }

    public static short getCounter(int slot) {
        return counters[slot];
    }

    /**
     * The first byte slot in [first, last] holding a value, or -1: a saved game exists.
     */
    public static int findEntry(int first, int last) {
        for (int i = first; i <= last; i++) {
            if (bytes[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the counters and bytes as the given record of the record store.
     */
    public static void commitSave(int record) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            for (int i = 0; i < counters.length; i++) {
                out.writeShort(counters[i]);
            }
            out.write(bytes);
            byte[] data = bout.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            while (rs.getNumRecords() < record) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(record, data, 0, data.length);
            rs.closeRecordStore();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static void readSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < counters.length; i++) {
                    counters[i] = in.readShort();
                }
                in.readFully(bytes);
            }
            rs.closeRecordStore();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
