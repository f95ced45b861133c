/*
 * Tests the three item keys and touch areas, poison damage and the speed potion's timer. Before
 * each test, hintsShown is set to 31 and each of the three item counts is set to 2. HP is set to
 * 100 and poison to 0. counts is the game's own itemCounts array, read by reflection, so these
 * writes change the game and the asserts see the game's decrements. itemReleased reports no item
 * button dipped; tests wait on it between uses so one press is not read while another button is
 * still down.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The item keys and touch areas, poison and the speed potion. */
public class ItemTest {
    private BattleLogic logic;
    private short[] counts;

    @Before
    public void calm() throws Exception {
        GameRun.start();
        synchronized (GameCanvas.canvas) {
            logic = GameRun.logic();
            // No prompt talk interrupts play.
            GameRun.set(logic, "hintsShown", Byte.valueOf((byte) 31));
            counts = (short[]) GameRun.get(logic, "itemCounts");
            counts[0] = 2;
            counts[1] = 2;
            counts[2] = 2;
            GameRun.hero().stats[0] = 100;
            GameRun.hero().stats[3] = 0;
        }
    }

    /**
     * Widgets 4, 5 and 6 share one posY at rest. A held item button moves, so equal rows mean no
     * dip is showing.
     */
    private static GameRun.Condition itemReleased() {
        return new GameRun.Condition() {
            public boolean holds() {
                return GameCanvas.widgets[4].posY == GameCanvas.widgets[5].posY
                        && GameCanvas.widgets[5].posY == GameCanvas.widgets[6].posY;
            }
        };
    }

    @Test
    public void itemKeysHealSpeedAndCureAndTheButtonDipsOneFrame() throws Exception {
        final ImageLoader heal = GameCanvas.widgets[4];
        final int x = heal.posX, y = heal.posY;
        synchronized (GameCanvas.canvas) {
            GameRun.hero().stats[0] = 40;
        }
        // '0' is held while waiting for the heal button to sit 4 px left and 6 px up, so the dip
        // is seen before release.
        GameCanvas.canvas.keyPressed('0');
        assertTrue("the heal button dips", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return heal.posX == x - 4 && heal.posY == y - 6;
            }
        }, 3000));
        GameCanvas.canvas.keyReleased('0');
        synchronized (GameCanvas.canvas) {
            assertEquals("40 + 90 capped at 100", 100, GameRun.hero().stats[0]);
            assertEquals(1, counts[0]);
        }
        assertTrue(GameRun.waitFor(itemReleased(), 3000));
        synchronized (GameCanvas.canvas) {
            assertEquals(x, heal.posX);
            assertEquals(y, heal.posY);
        }

        // '*' (speed) must set params[4] to 1 and a timers[4] in 281..300. Poison 200 is then set
        // for '#' to cure.
        GameRun.tap('*');
        synchronized (GameCanvas.canvas) {
            Actor hero = GameRun.hero();
            assertEquals(1, hero.params[4]);
            assertTrue(hero.timers[4] > 280 && hero.timers[4] <= 300);
            assertEquals(1, counts[1]);
            GameRun.hero().stats[3] = 200;
        }
        GameRun.tap('#');
        synchronized (GameCanvas.canvas) {
            assertEquals("poison ended", 0, GameRun.hero().stats[3]);
            assertEquals(1, counts[2]);
        }
    }

    @Test
    public void touchAreasFourSixFiveUseTheItems() throws Exception {
        // Order is heal, antidote, speed. HP 20 and poison 200 make both heal and antidote needed,
        // so each touch spends exactly one item.
        int[] areas = {4, 6, 5};
        synchronized (GameCanvas.canvas) {
            GameRun.hero().stats[0] = 20;
            GameRun.hero().stats[3] = 200;
        }
        for (int i = 0; i < areas.length; i++) {
            assertTrue(GameCanvas.widgets[areas[i]].visible);
            assertTrue(GameRun.waitFor(itemReleased(), 3000));
            GameRun.touch(areas[i]);
        }
        synchronized (GameCanvas.canvas) {
            // Touching switches GameCanvas.inputMode to 1.
            assertEquals(1, GameCanvas.inputMode);
            assertEquals(100, GameRun.hero().stats[0]);
            assertEquals(1, GameRun.hero().params[4]);
            assertEquals(0, GameRun.hero().stats[3]);
            assertEquals(1, counts[0]);
            assertEquals(1, counts[1]);
            assertEquals(1, counts[2]);
        }
    }

    @Test
    public void nothingIsSpentWithoutNeedOrStock() throws Exception {
        // Full HP: no heal spent; no poison: no antidote spent; empty speed stock: no speed.
        synchronized (GameCanvas.canvas) {
            // Speed stock 0 and no active speed; heal and antidote still have 2 but nothing needs
            // them.
            counts[1] = 0;
            GameRun.hero().params[4] = 0;
            GameRun.hero().timers[4] = 0;
        }
        GameRun.tap('0');
        assertTrue(GameRun.waitFor(itemReleased(), 3000));
        GameRun.tap('*');
        assertTrue(GameRun.waitFor(itemReleased(), 3000));
        GameRun.tap('#');
        synchronized (GameCanvas.canvas) {
            assertEquals(2, counts[0]);
            assertEquals(0, counts[1]);
            assertEquals(0, GameRun.hero().params[4]);
            assertEquals(2, counts[2]);
        }
    }

    @Test
    public void poisonTakesFiveEveryThirtyTicksButLeavesOneAndSpeedRunsOut() throws Exception {
        // updateHeroActions is called directly under the lock, so no game tick runs between the
        // calls and each call is one tick.
        Class[] types = {Actor.class};
        synchronized (GameCanvas.canvas) {
            Actor hero = GameRun.hero();
            hero.stats[0] = 50;
            // Trace: poison 61 on a call hits tick 60, so HP goes 50 to 45; the next call does no
            // damage, and timers[4] 2 runs out, clearing params[4].
            hero.stats[3] = 61;
            hero.params[4] = 1;
            hero.timers[4] = 2;
            Object[] args = {hero};
            GameRun.call(logic, "updateHeroActions", types, args);
            assertEquals("tick 60 of poison", 45, hero.stats[0]);
            GameRun.call(logic, "updateHeroActions", types, args);
            assertEquals(45, hero.stats[0]);
            assertEquals("the speed potion wore off", 0, hero.params[4]);
            // Poison 31 hits tick 30 again: HP 3 minus 5 stops at 1.
            hero.stats[3] = 31;
            hero.stats[0] = 3;
            GameRun.call(logic, "updateHeroActions", types, args);
            assertEquals("poison never kills", 1, hero.stats[0]);
            // Restored so later tests start unpoisoned and at full HP.
            hero.stats[3] = 0;
            hero.stats[0] = 100;
        }
    }
}
