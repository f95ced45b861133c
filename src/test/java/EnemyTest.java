/*
 * Drives live enemies against the hero in a game started once for the class. It checks that
 * enemies close in and hurt the hero, that each listed type attacks in its own way, and that a
 * timed-out archer walks off and closes a one-kill goal. It also checks that the active-enemy cap
 * and the hit lock control engagement. Each test builds its scene with FightTest's arena and enemy
 * helpers while holding the canvas monitor, then lets go and waits on conditions with
 * GameRun.waitFor. After every test, heal clears the scene so HP, layers and counters don't carry
 * over.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies close in, attack in their type's way, keep to the cap and the hit lock. */
public class EnemyTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Started once for the whole class, so every test shares one running game and its current
        // scene.
        GameRun.start();
    }

    @After
    public void heal() throws Exception {
        // Holding the canvas monitor keeps the game from stepping while the arena is rebuilt; type
        // -1 clears it and spawns nothing.
        synchronized (GameCanvas.canvas) {
            FightTest.arena(-1, 0);
        }
    }

    @Test
    public void enemiesCloseInFromBothSidesAndStrikeTheHero() throws Exception {
        synchronized (GameCanvas.canvas) {
            // One enemy 90 px ahead and a second 90 px behind, so the hero is approached from both
            // sides.
            FightTest.arena(1, 90);
            FightTest.enemy(1, -90);
        }
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                // stats[0] is the hero's HP, set to 100 by arena; any drop means a blow landed.
                return GameRun.hero().stats[0] < 100;
            }
        }, 15000));
    }

    @Test
    public void eachTypeAttacksItsWay() throws Exception {
        int[] types = {2, 3, 8, 11, 12};
        for (int i = 0; i < types.length; i++) {
            final Actor e;
            synchronized (GameCanvas.canvas) {
                // Type 8 stands 110 px off instead of 90, and its timers[8] is set high so its
                // time doesn't run out, unlike the archer in the next test.
                e = FightTest.arena(types[i], types[i] == 8 ? 110 : 90);
                if (e.type == 8) {
                    e.timers[8] = 1000;
                }
            }
            final int type = types[i];
            assertTrue("type " + type, GameRun.waitFor(new GameRun.Condition() {
                public boolean holds() {
                    // HP is topped up on every check so the hero outlives the repeated attacks
                    // while the test waits.
                    GameRun.hero().stats[0] = 100;
                    // Layer 6 holds flying shots; arena empties it, so its first entry is the shot
                    // this enemy threw.
                    Actor[] shots = GameRun.logic().world.layers[6];
                    switch (type) {
                        case 2:
                            // Type 2 counts as attacking in action 2 with its sprite's box 2 of
                            // kind 1, the kind FightTest asserts for a hitting frame.
                            return e.action == 2 && e.sprite.boxTypes[2] == 1;
                        case 3:
                        case 8:
                            // A thrown weapon (7) or an arrow (9) flies.
                            return shots.length > 0 && shots[0].type == (type == 3 ? 7 : 9);
                        default:
                            // The charge or the dash.
                            return e.action == 31 || e.action == 32;
                    }
                }
            }, 12000));
        }
    }

    @Test
    public void anArcherSentAwayToTheWorldsEdgeLeavesAndItsKillGoalCloses() throws Exception {
        final BattleLogic l = GameRun.logic();
        final Actor e;
        Object stepBefore;
        synchronized (GameCanvas.canvas) {
            e = FightTest.arena(8, -60);
            // The hero faces the world's left edge and the free camera stands at it.
            GameRun.hero().facing = 6;
            // Half-widths this large lift the fight range's limit so the camera can run to the
            // world's edge.
            GameRun.set(l, "rangeHalfWidth", Integer.valueOf(1073741823));
            GameRun.set(l, "rangeTargetHalfWidth", Integer.valueOf(1073741823));
            // Goal: one kill in this scene, at step 2, after which no step starts.
            stepBefore = WaveTest.get("actionId");
            WaveTest.set("actionId", 2);
            WaveTest.set("actionType2", 4);
            WaveTest.set("goalDone", 0);
            WaveTest.set("goalScene", ((Integer) WaveTest.get("phase")).intValue());
            WaveTest.set("goalTarget", 1);
            WaveTest.set("goalProgress", 0);
        }
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                // Only once the camera stands at x 0 is the archer's time cut short.
                return l.world.camera.x == 0;
            }
        }, 3000));
        synchronized (GameCanvas.canvas) {
            // Its time is up: it walks off, away from the hero, to x 0.
            e.timers[8] = 1;
        }
        boolean closed = GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                try {
                    // goalDone becomes 1 when the departing archer counts as the kill; holds can't
                    // throw checked exceptions, so the reflective read's failure is rethrown
                    // unchecked.
                    return ((Byte) WaveTest.get("goalDone")).byteValue() == 1;
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            }
        }, 4000);
        synchronized (GameCanvas.canvas) {
            // The step and actionType2 are restored before asserting, so a failure doesn't leave
            // the goal set up for later tests.
            GameRun.set(l, "actionId", stepBefore);
            WaveTest.set("actionType2", 0);
        }
        assertTrue(closed);
    }

    @Test
    public void theDifficultyCapRefusesEngagesAndTheHitLockHoldsAttackers() throws Exception {
        synchronized (GameCanvas.canvas) {
            BattleLogic l = GameRun.logic();
            Actor e = FightTest.arena(1, 90);
            Class[] one = {Actor.class};
            e.params[5] = 1;
            // activeCount at difficulty*2 fills the cap, so an enemy asking to engage (params[5]
            // 1) is sent back to 0 and gets no slot in params[10].
            BattleLogic.activeCount = BattleLogic.difficulty * 2;
            GameRun.call(l, "updateEnemyAI", one, new Object[] {e});
            assertEquals("refused", 0, e.params[5]);
            assertEquals(0, e.params[10]);
            // With the cap empty, the same request engages: params[5] becomes 2, params[10] marks
            // a held slot and activeCount rises to 1.
            BattleLogic.activeCount = 0;
            e.params[5] = 1;
            GameRun.call(l, "updateEnemyAI", one, new Object[] {e});
            assertEquals("engaged", 2, e.params[5]);
            assertEquals(1, e.params[10]);
            assertEquals(1, BattleLogic.activeCount);

            e.params[5] = 9;
            // cameraMode 1 is the hit lock; while it is on, the enemy in state 9 keeps its slot.
            GameRun.set(l, "cameraMode", Byte.valueOf((byte) 1));
            GameRun.call(l, "updateEnemyAI", one, new Object[] {e});
            assertEquals("held by the lock", 1, BattleLogic.activeCount);
            assertEquals(1, e.params[10]);
            // With the lock off, the enemy attacks and gives its slot back, taking both counts to
            // 0.
            GameRun.set(l, "cameraMode", Byte.valueOf((byte) 0));
            GameRun.call(l, "updateEnemyAI", one, new Object[] {e});
            assertEquals("attacks, slot given back", 0, BattleLogic.activeCount);
            assertEquals(0, e.params[10]);
        }
    }
}
