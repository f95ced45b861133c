/*
 * Tests the bag (state 4), the pause box (7), the main menu (2) and the defeat countdown (11),
 * driving each with keys and touches. calm runs before each test and is called again inside tests
 * between rounds. It removes waves, enemies and the timed story step, restores HP, clears poison
 * and waits until no HUD slide runs. waitState waits up to 5 s for a state with its scene loaded.
 * defeat drops the hero to 0 HP through action 16 and checks that the countdown has started.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** The bag, the pause, and defeat and continue. */
public class PauseTest {
    @Before
    public void calm() throws Exception {
        GameRun.start();
        synchronized (GameCanvas.canvas) {
            GameRun.set(GameRun.logic(), "hintsShown", Byte.valueOf((byte) 31));
            // no wave or enemy to strike the hero once he is back on his feet, no timed story
            // step (type 8) to hold every update while a scene loads
            GameRun.set(GameRun.logic(), "waves", new short[0][]);
            GameRun.set(GameRun.logic(), "actionType2", Byte.valueOf((byte) 0));
            // Layers 5 and 6 are both set to one shared empty array.
            GameRun.logic().world.layers[5] = GameRun.logic().world.layers[6] = new Actor[0];
            GameRun.hero().stats[0] = 100;
            GameRun.hero().stats[3] = 0;
        }
        // Each test starts with the controls at rest, no HUD slide running.
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.logic().transitionMode == 0;
            }
        }, 5000));
    }

    private static boolean waitState(final int s) throws InterruptedException {
        return GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameCanvas.state == s && GameCanvas.loaded;
            }
        }, 5000);
    }

    /**
     * Returns the dialog's first line, or "" when it has none, so an empty dialog fails the length
     * check rather than throwing.
     */
    private static String shown(Dialog d) throws Exception {
        String[] lines = (String[]) GameRun.get(d, "lines");
        return lines.length == 0 ? "" : lines[0];
    }

    @Test
    public void bagShowsThreeItemsCyclesAndGoesBack() throws Exception {
        GameRun.tap(-7);
        assertTrue(waitState(4));
        BattleLogic l = GameRun.logic();
        String[] options;
        synchronized (GameCanvas.canvas) {
            // The bag shows 3 options and adds 3 slot widgets (indices 7 to 9) to the 7 play
            // buttons, 10 in all. The item info must begin with the selected option's first six
            // characters.
            options = (String[]) GameRun.get(l, "options");
            assertEquals(3, options.length);
            assertEquals(10, GameCanvas.widgets.length);
            for (int i = 0; i < 3; i++) {
                assertTrue(shown(l.itemNames[i]).length() > 0);
            }
            assertEquals(options[0].substring(0, 6), shown(l.itemInfo).substring(0, 6));
        }
        int[] keys = {Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.UP};
        // Trace: DOWN moves 0 to 1, then 2, then wraps to 0; UP from 0 wraps to 2.
        int[] expect = {1, 2, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            GameRun.tap(GameRun.action(keys[i]));
            synchronized (GameCanvas.canvas) {
                assertEquals(expect[i], ((Integer) GameRun.get(l, "textIndex")).intValue());
                assertEquals(options[expect[i]].substring(0, 6), shown(l.itemInfo).substring(0, 6));
            }
        }
        // Widget 8 is item 1's slot, so touching it selects index 1.
        GameRun.touch(8);
        synchronized (GameCanvas.canvas) {
            assertEquals(1, ((Integer) GameRun.get(l, "textIndex")).intValue());
        }
        GameRun.tap(-7);
        assertTrue(waitState(0));
        synchronized (GameCanvas.canvas) {
            assertEquals(7, GameCanvas.widgets.length);
            assertTrue(GameCanvas.widgets[4].visible);
        }
        // Touch area 0 opens the bag and touch area 2 closes it, after which the panel is back to
        // two images.
        GameRun.touch(0);
        assertTrue(waitState(4));
        GameRun.touch(2);
        assertTrue(waitState(0));
        synchronized (GameCanvas.canvas) {
            assertEquals(2, ((ImageBank) GameRun.get(l, "dialogPanel")).images.length);
        }
    }

    @Test
    public void bagShowsTheItemIconsInTheirSlots() throws Exception {
        GameRun.tap(-7);
        assertTrue(waitState(4));
        GameRun.sleep(200);
        int[] icons = new int[3], shown = new int[3];
        synchronized (GameCanvas.canvas) {
            // buffer holds the canvas's last drawn frame. The pixels are copied under the lock and
            // compared after the bag is left, so a failed assert cannot leave the game in the bag.
            Image screen = (Image) GameRun.get(GameCanvas.canvas, "buffer");
            for (int i = 0; i < 3; i++) {
                ImageLoader b = GameCanvas.widgets[7 + i];
                int x = b.image.getWidth() / 2, y = b.image.getHeight() / 2;
                b.image.getRGB(icons, i, 1, x, y, 1, 1);
                screen.getRGB(shown, i, 1, b.posX + x, b.posY + y, 1, 1);
            }
        }
        GameRun.tap(-7);
        assertTrue(waitState(0));
        for (int i = 0; i < 3; i++)
            assertEquals("item " + i + "'s icon in its slot", icons[i] & 0xffffff, shown[i] & 0xffffff);
    }

    @Test
    public void pauseResumesOrQuitsToTheMenu() throws Exception {
        // The pause box is overlay kind 2 and is removed on resume; touch area 1 pauses too. Fire
        // from the pause box opens the main menu, overlay kind 3.
        GameRun.tap(-6);
        assertTrue(waitState(7));
        synchronized (GameCanvas.canvas) {
            assertEquals(2, GameCanvas.overlay.kind);
        }
        GameRun.tap(-7);
        assertTrue(waitState(0));
        synchronized (GameCanvas.canvas) {
            assertNull(GameCanvas.overlay);
            assertEquals("buttons rebuilt", 7, GameCanvas.widgets.length);
        }
        GameRun.touch(1);
        assertTrue(waitState(7));
        GameRun.tap(GameRun.action(Canvas.FIRE));
        assertTrue(waitState(2));
        synchronized (GameCanvas.canvas) {
            assertEquals(3, GameCanvas.overlay.kind);
        }
        BattleLogic old = GameRun.logic();
        // DOWN and fire pick Continue. GameRun.start then taps through any talk until play, and
        // the BattleLogic must be a new object.
        GameRun.tap(GameRun.action(Canvas.DOWN));
        GameRun.tap(GameRun.action(Canvas.FIRE));
        GameRun.start();
        assertNotSame("continue builds the game anew", old, GameRun.logic());
    }

    /** 0 HP, then the countdown screen. */
    private static BattleLogic defeat() throws Exception {
        BattleLogic l = GameRun.logic();
        synchronized (GameCanvas.canvas) {
            // actionType2 0 keeps a timed story step from holding the updates. HP 0 with action 16
            // is the fall that ends in the countdown.
            GameRun.set(l, "actionType2", Byte.valueOf((byte) 0));
            GameRun.hero().stats[0] = 0;
            GameRun.call(l, "setAction", new Class[] {Actor.class, int.class, int.class},
                    new Object[] {GameRun.hero(), Integer.valueOf(16), Integer.valueOf(0)});
        }
        assertTrue(waitState(11));
        synchronized (GameCanvas.canvas) {
            assertEquals("back, continue and the countdown", 3, GameCanvas.widgets.length);
        }
        GameRun.sleep(200);
        synchronized (GameCanvas.canvas) {
            // 200 ms after state 11 the countdown from 200 must have started and not yet ended.
            assertTrue("counting down from 200", l.continueTimer > 0 && l.continueTimer < 200);
        }
        return l;
    }

    @Test
    public void withoutSaveFireRestartsAndTheOtherKeyGivesUp() throws Exception {
        synchronized (GameCanvas.canvas) {
            // Bytes 0 to 4 are zeroed so no save exists; the save test below writes a save that is
            // not all zero.
            for (int i = 0; i <= 4; i++) {
                GameCanvas.storeByte(i, 0);
            }
        }
        BattleLogic l = defeat();
        // Three ways out, each keeping the same BattleLogic and restoring 100 HP: fire restarts,
        // -7 gives up, the timer runs out. calm resets between rounds.
        GameRun.tap(GameRun.action(Canvas.FIRE));
        assertTrue(waitState(0));
        synchronized (GameCanvas.canvas) {
            assertSame("the hero goes on where he fell", l, GameRun.logic());
            assertEquals(100, GameRun.hero().stats[0]);
            assertEquals(7, GameCanvas.widgets.length);
        }
        calm();
        l = defeat();
        GameRun.tap(-7);
        assertTrue(waitState(0));
        synchronized (GameCanvas.canvas) {
            assertSame(l, GameRun.logic());
            assertEquals(100, GameRun.hero().stats[0]);
        }
        calm();
        l = defeat();
        synchronized (GameCanvas.canvas) {
            // At 1 the countdown ends on the next tick.
            l.continueTimer = 1;
        }
        assertTrue("the countdown runs out", waitState(0));
        assertEquals(100, GameRun.hero().stats[0]);
    }

    @Test
    public void theCountdownComesWhileTheControlsSlideOrAnItemKeyIsPressed() throws Exception {
        BattleLogic l = GameRun.logic();
        // Round 0 starts a slide 5 ticks before the fall ends; round 1 holds '*' as the fall ends.
        // Each time the countdown must still come and run.
        for (int k = 0; k < 2; k++) {
            synchronized (GameCanvas.canvas) {
                Actor h = GameRun.hero();
                h.stats[0] = 0;
                GameRun.call(l, "setAction", new Class[] {Actor.class, int.class, int.class},
                        new Object[] {h, Integer.valueOf(16), Integer.valueOf(0)});
                if (k == 0) {
                    // The controls slide in (a wave comes) 5 ticks before the fall ends.
                    h.timers[0] = 5;
                    l.transitionMode = 4;
                    GameRun.set(l, "transitionStep", Integer.valueOf(1));
                    GameRun.set(l, "transitionLength", Integer.valueOf(20));
                } else {
                    // '*' is pressed on the tick the fall ends.
                    h.timers[0] = 1;
                    GameCanvas.canvas.keyPressed(Canvas.KEY_STAR);
                }
            }
            assertTrue(waitState(11));
            // Released only after state 11, so the key is down on the tick the fall ends.
            GameCanvas.canvas.keyReleased(Canvas.KEY_STAR);
            GameRun.sleep(200);
            synchronized (GameCanvas.canvas) {
                assertTrue("the countdown runs", l.continueTimer > 0 && l.continueTimer < 200);
            }
            GameRun.tap(-7);
            assertTrue(waitState(0));
            calm();
        }
    }

    @Test
    public void withSaveFireAsksFirstBackReturnsContinueGoesOn() throws Exception {
        synchronized (GameCanvas.canvas) {
            // a save (step 0 between its goal and the next trigger: not all zero)
            GameRun.set(GameRun.logic(), "goalDone", Byte.valueOf((byte) 1));
            GameRun.call(GameRun.logic(), "saveProgress", new Class[0], new Object[0]);
        }
        final BattleLogic l = defeat();
        GameRun.Condition asking = new GameRun.Condition() {
            public boolean holds() {
                return l.choiceMenu != null && l.choiceMenu.kind == 1 && !GameCanvas.inputEnabled;
            }
        };
        GameRun.tap(GameRun.action(Canvas.FIRE));
        assertTrue(GameRun.waitFor(asking, 3000));
        // DOWN and fire decline and return to the countdown with the menu gone and input back on.
        // Fire twice then confirms, keeping the same BattleLogic at 100 HP.
        GameRun.tap(GameRun.action(Canvas.DOWN));
        GameRun.tap(GameRun.action(Canvas.FIRE));
        assertTrue(waitState(11));
        synchronized (GameCanvas.canvas) {
            assertNull(l.choiceMenu);
            assertTrue(GameCanvas.inputEnabled);
        }
        GameRun.tap(GameRun.action(Canvas.FIRE));
        assertTrue(GameRun.waitFor(asking, 3000));
        GameRun.tap(GameRun.action(Canvas.FIRE));
        assertTrue(waitState(0));
        synchronized (GameCanvas.canvas) {
            assertSame(l, GameRun.logic());
            assertEquals(100, GameRun.hero().stats[0]);
        }
    }

    @Test
    public void storyGateCancelDropsTheClaim() throws Exception {
        final BattleLogic l = GameRun.logic();
        for (int k = 0; k < 2; k++) {
            synchronized (GameCanvas.canvas) {
                // A copy of template 5 with data -1 is claimed, and pendingMenuKind 0 makes the
                // game open choice menu kind 0. Round 0 cancels with DOWN and fire, round 1 with
                // -7. Either way the claim, the menu and the input lock must be cleared in play.
                Actor trigger = l.world.templates[5].copy();
                trigger.data = -1;
                l.claimedTrigger = trigger;
                GameRun.set(l, "pendingMenuKind", Integer.valueOf(0));
            }
            assertTrue(GameRun.waitFor(new GameRun.Condition() {
                public boolean holds() {
                    return l.choiceMenu != null && l.choiceMenu.kind == 0;
                }
            }, 3000));
            if (k == 0) {
                GameRun.tap(GameRun.action(Canvas.DOWN));
                GameRun.tap(GameRun.action(Canvas.FIRE));
            } else {
                // the right soft key backs out
                GameRun.tap(-7);
            }
            synchronized (GameCanvas.canvas) {
                assertNull(l.choiceMenu);
                assertNull(l.claimedTrigger);
                assertEquals(0, GameCanvas.state);
                assertTrue(GameCanvas.inputEnabled);
            }
        }
    }

    @Test
    public void pausingWhileTheControlsSlideKeepsTheGameGoing() throws Exception {
        synchronized (GameCanvas.canvas) {
            // hudOffset 0 puts the controls in place, so the empty scene starts slide mode 3.
            // Pausing for 1.2 s during it and resuming must end in play with all 7 buttons.
            FightTest.arena(-1, 0);
            GameRun.set(GameRun.logic(), "hudOffset", Short.valueOf((short) 0));
        }
        // An empty scene with the controls in place slides them away (transitionMode 3) for a second.
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.logic().transitionMode == 3;
            }
        }, 5000));
        GameRun.tap(-6);
        assertTrue(waitState(7));
        GameRun.sleep(1200);
        GameRun.tap(-7);
        assertTrue(waitState(0));
        GameRun.sleep(300);
        synchronized (GameCanvas.canvas) {
            assertEquals(0, GameCanvas.state);
            assertEquals(7, GameCanvas.widgets.length);
        }
    }
}
