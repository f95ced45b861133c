/*
 * Tests the battle HUD against the one running game that GameRun starts. Each test begins in play
 * (state 0, scene loaded) with hintsShown set to 31, 100 HP and poison at 0. If the story phase is
 * still 0, the setup sets phase 1 and pushes scene 3 first. Tests change BattleLogic's fields by
 * reflection while holding the canvas lock, so the game loop waits. They then release the lock and
 * poll through waitFor until a tick has acted on the change. The after-step taps fire until play
 * returns, because the special can lead into a talk.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Status bar, struck enemy's bar, notices, sliding controls, special's icons, shake. */
public class HudTest {
    private BattleLogic l;

    @Before
    public void battleScene() throws Exception {
        GameRun.start();
        // While this lock is held the game loop cannot run a tick, so all the field changes below
        // land between two frames.
        synchronized (GameCanvas.canvas) {
            l = GameRun.logic();
            GameRun.set(l, "hintsShown", Byte.valueOf((byte) 31));
            GameRun.hero().stats[0] = 100;
            GameRun.hero().stats[3] = 0;
            // Phase 0 is moved to phase 1 with scene 3 pushed. Without this the fire taps in the
            // tests would go to town talks instead of attacks.
            if (((Integer) GameRun.get(l, "phase")).intValue() == 0) { // town: fire talks
                GameRun.set(l, "phase", Integer.valueOf(1));
                GameCanvas.pushScene(3);
            }
        }
        // Also covers the scene pushed above, which must finish loading before any test reads
        // positions or pixels.
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameCanvas.state == 0 && GameCanvas.loaded;
            }
        }, 5000));
    }

    /** The special carries the hero forward, maybe into a talk. */
    @After
    public void backToPlay() throws Exception {
        // Capped at 40 taps, so a state that never returns to 0 ends the loop instead of hanging
        // the suite.
        for (int i = 0; i < 40 && GameCanvas.state != 0; i++) {
            GameRun.tap(GameRun.action(Canvas.FIRE));
        }
    }

    private int num(String field) throws Exception {
        return ((Number) GameRun.get(l, field)).intValue();
    }

    /**
     * Polls the named field through waitFor for up to 5000 ms. Reflection errors are rethrown
     * unchecked so they fail the test instead of reading as "not yet".
     */
    private boolean waitNum(final String field, final int v) throws InterruptedException {
        return GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                try {
                    return num(field) == v;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 5000);
    }

    /** The status bar's HP pixel 3/4 along the bar, drawn with the given HP. */
    private int hpPixel(int hp) throws Exception {
        // Draws one whole frame into a fresh 240x320 image instead of reading the screen.
        // hudOffset is zeroed for that draw so the bar sits at its resting place, then restored,
        // so a running slide is not disturbed.
        Image img = Image.createImage(240, 320);
        short offset = ((Short) GameRun.get(l, "hudOffset")).shortValue();
        GameRun.set(l, "hudOffset", Short.valueOf((short) 0));
        GameRun.hero().stats[0] = (short) hp;
        l.draw(img.getGraphics());
        GameRun.set(l, "hudOffset", Short.valueOf(offset));
        int[] rgb = new int[1];
        // Reads point (119, 18): 45 pixels right of x 74, which is 3/4 along the bar according to
        // the method's doc.
        img.getRGB(rgb, 0, 1, 74 + 45, 18, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void theButtonsShowOverThePads() throws Exception {
        // 1.5 s lets frames draw and any HUD slide finish before the buffer is compared.
        GameRun.sleep(1500);
        synchronized (GameCanvas.canvas) {
            int[] rgb = new int[1];
            for (int i = 0; i < 7; i++) {
                ImageLoader b = GameCanvas.widgets[i];
                // Pixel (2, 2) of each visible button image must equal the screen pixel at the
                // same point, so nothing is drawn over it. The up and down pads are skipped.
                if (b.visible && b.keyMask != ImageLoader.KEY_UP && b.keyMask != ImageLoader.KEY_DOWN) {
                    b.image.getRGB(rgb, 0, 1, 2, 2, 1, 1);
                    assertEquals("button " + i, rgb[0] & 0xffffff, GameRun.shown(b.posX + 2, b.posY + 2));
                }
            }
        }
    }

    @Test
    public void statusBarShowsHpAndTheStruckEnemyGetsItsBar() throws Exception {
        synchronized (GameCanvas.canvas) {
            // At 100 HP the sampled point is in the filled red part; at 30 HP it must not be.
            assertEquals(0xe02020, hpPixel(100));
            assertTrue(hpPixel(30) != 0xe02020);
            GameRun.hero().stats[0] = 100;
        }
        Actor e;
        synchronized (GameCanvas.canvas) {
            Actor hero = GameRun.hero();
            // A copy of template 1, levelled by applyLevelStats, is added on its own layer and
            // placed 25 px on the side the hero faces: facing 6 gives -25, any other facing +25.
            e = l.world.templates[1].copy();
            GameRun.call(l, "applyLevelStats", new Class[] {Actor.class}, new Object[] {e});
            l.world.addActor(e.layer, e);
            e.place(hero.posX + (hero.facing == 6 ? -25 : 25), hero.posY, 0);
        }
        final Actor enemy = e;
        final int full = e.stats[0];
        GameRun.sleep(150); // its first update links it, as for every spawned enemy
        // Up to 20 fire taps, stopping as soon as the strike has made this enemy the HUD's enemy.
        for (int i = 0; i < 20 && GameRun.get(l, "hudEnemy") != enemy; i++) {
            GameRun.tap(GameRun.action(Canvas.FIRE));
        }
        synchronized (GameCanvas.canvas) {
            assertSame(enemy, GameRun.get(l, "hudEnemy"));
            assertTrue(enemy.stats[0] < full);
            // A struck enemy's timer must lie in 1..30 for its bar to show.
            assertTrue(enemy.timer > 0 && enemy.timer <= 30);
            // Removed and the hero healed, so later tests do not meet this enemy.
            l.world.removeActor(enemy);
            GameRun.hero().stats[0] = 100;
        }
    }

    @Test
    public void noticesRiseAndVanish() throws Exception {
        synchronized (GameCanvas.canvas) {
            // Notice ticks 3 and 40: after 400 ms the first has run out and been dropped from both
            // arrays, while "second" is kept at index 0.
            GameRun.set(l, "notices", new String[] {"first", "second"});
            GameRun.set(l, "noticeTicks", new byte[] {3, 40});
        }
        GameRun.sleep(400);
        synchronized (GameCanvas.canvas) {
            String[] texts = (String[]) GameRun.get(l, "notices");
            assertEquals(1, texts.length);
            assertEquals("second", texts[0]);
            assertEquals(1, ((byte[]) GameRun.get(l, "noticeTicks")).length);
        }
    }

    @Test
    public void controlsSlideByTheHudOffsetThenTheSpecialShowsIconsAndShakes() throws Exception {
        // Mode 3 must end at hudOffset 65, mode 4 at 0. The widgets must move by the same amount
        // as hudOffset.
        int[] modes = {3, 4};
        for (int m = 0; m < modes.length; m++) {
            int y, offset;
            assertTrue(waitNum("transitionMode", 0));
            synchronized (GameCanvas.canvas) {
                y = GameCanvas.widgets[4].posY;
                offset = num("hudOffset");
                // Mode is zeroed, the step, length and speed are set, and only then is the mode
                // under test set, all within one lock.
                GameRun.set(l, "transitionMode", Short.valueOf((short) 0));
                GameRun.set(l, "transitionStep", Integer.valueOf(1));
                GameRun.set(l, "transitionLength", Integer.valueOf(20));
                GameRun.set(l, "transitionSpeed", Integer.valueOf(1));
                GameRun.set(l, "transitionMode", Short.valueOf((short) modes[m]));
            }
            assertTrue(waitNum("transitionMode", 0));
            synchronized (GameCanvas.canvas) {
                assertEquals(modes[m] == 3 ? 65 : 0, num("hudOffset"));
                assertEquals(num("hudOffset") - offset, GameCanvas.widgets[4].posY - y);
            }
        }
        synchronized (GameCanvas.canvas) {
            GameRun.hero().stats[1] = 100;
            GameRun.hero().stats[0] = 100;
        }
        // The '1' key is held until the hero's action is 18. The gauge (stats[1]) is filled to 100
        // first so the special can fire.
        GameCanvas.canvas.keyPressed('1');
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.hero().action == 18;
            }
        }, 3000));
        GameCanvas.canvas.keyReleased('1');
        synchronized (GameCanvas.canvas) {
            assertEquals("the gauge is spent", 0, GameRun.hero().stats[1]);
            assertEquals("letterbox", 2, num("transitionMode"));
        }
        assertTrue("pause icons count down", waitNum("pauseTimer", 20));
        assertTrue("the screen flashes", waitNum("flashColor", 0));
        assertTrue(waitNum("transitionMode", 0));
        synchronized (GameCanvas.canvas) {
            // Packs 6 into bits 16 and up and 6 into bits 8 to 15. The test passes once the
            // camera's originY leaves 0.
            l.screenShake = (6 << 16) + (6 << 8);
        }
        assertTrue("the view shakes", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return l.world.camera.originY != 0;
            }
        }, 3000));
    }
}
