/*
 * Exercises the hero's fighting in a running game. It covers the buffered fire combo, counters on
 * a grab and a charge, knock-outs and removal, the hit lock freeing when a downed enemy dies, the
 * key-1 special and its letterbox bars, a wave soldier spawned in reach, the once-per-action hit
 * rule, and box overlaps. The static arena and enemy helpers, also used by EnemyTest, rebuild a
 * fixed scene through reflective writes to BattleLogic and need the caller to hold the canvas
 * monitor. Tests then feed keys through the canvas and wait on game state with GameRun.waitFor,
 * and heal clears the scene after each one.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fire key's combo, hits, knock-out and the special attack; hit rules and overlaps. */
public class FightTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRun.start();
    }

    /**
     * A quiet arena in the current scene: no waves, no prompts, no story goal, the hero idle at x
     * 120 with full HP; an enemy of the given type (or none) stands dx px ahead of it. Call while
     * frozen.
     */
    static Actor arena(int type, int dx) throws Exception {
        BattleLogic l = GameRun.logic();
        // Emptying the wave table, clearing actionType2 and marking the prompts as shown stops
        // spawns, steps and prompts from interfering.
        GameRun.set(l, "waves", new short[0][]);
        GameRun.set(l, "actionType2", Byte.valueOf((byte) 0));
        GameRun.set(l, "hintsShown", Byte.valueOf((byte) 31));
        GameRun.set(l, "heroLocked", Boolean.FALSE);
        // Both engage counters are zeroed to match the emptied layers, so slots left over from an
        // earlier test can't make the cap refuse the next enemy.
        BattleLogic.activeCount = 0;
        BattleLogic.activeRanged = 0;
        // The tests read layer 5 as enemies, 6 as flying shots and 8 as hit effects.
        l.world.layers[4] = new Actor[0];
        l.world.layers[5] = new Actor[0];
        l.world.layers[6] = new Actor[0];
        l.world.layers[8] = new Actor[0];
        Actor h = GameRun.hero();
        // Action 0 sets the hero idle, ending any combo or special left from the last test.
        GameRun.call(l, "setAction", new Class[] {Actor.class, int.class, int.class}, new Object[] {h, 0, 0});
        h.facing = 2;
        // Fixed-point positions carry 6 fraction bits, so x 120 becomes 7680. Y is half the world
        // height rounded down to a multiple of 16: a height of 200 gives 100 & ~15 = 96, then
        // 6144.
        h.placeFixed(120 << 6, (l.world.height / 2 & ~15) << 6, 0);
        h.stats[0] = h.stats[2] = 100;
        // params[6] is the blink count that spares the hero from swings; clearing it makes the
        // hero hittable again.
        h.params[0] = h.params[6] = 0;
        // A negative type stops after the reset, which is how heal uses it.
        return type < 0 ? null : enemy(type, dx);
    }

    /** Adds an enemy of the given type dx px ahead of the hero, facing it. Call while frozen. */
    static Actor enemy(int type, int dx) throws Exception {
        BattleLogic l = GameRun.logic();
        Actor h = GameRun.hero();
        Actor e = l.world.templates[type].copy();
        // dx is in pixels, shifted into fixed point; the enemy shares the hero's y so both stand
        // on one line.
        e.placeFixed(h.fixedX + (dx << 6), h.fixedY, 0);
        // Facing 2 is right and 6 is left, as the overlap test shows, so an enemy ahead (positive
        // dx) turns left toward the hero.
        e.facing = (byte) (dx > 0 ? 6 : 2);
        l.world.addActor(e.layer, e);
        // The shadow and the level's stats are applied once the enemy has joined its layer.
        GameRun.call(l, "addShadow", new Class[] {Actor.class}, new Object[] {e});
        GameRun.call(l, "applyLevelStats", new Class[] {Actor.class}, new Object[] {e});
        return e;
    }

    @After
    public void heal() throws Exception {
        synchronized (GameCanvas.canvas) {
            // After every test the scene is reset with no enemy, so HP, layers and counters start
            // fresh.
            arena(-1, 0);
        }
    }

    @Test
    public void fireRunsTheBufferedComboWhileHitsLand() throws Exception {
        Actor e;
        synchronized (GameCanvas.canvas) {
            // 28 px ahead puts the enemy inside the reach of the combo's blows.
            e = arena(1, 28);
        }
        Set seen = new HashSet();
        boolean recoiled = false, effect = false, hurt = false;
        int fire = GameRun.action(Canvas.FIRE);
        // Up to 40 presses, stopping once state 7, the combo's last, has been seen.
        for (int i = 0; i < 40 && !seen.contains(Integer.valueOf(7)); i++) {
            synchronized (GameCanvas.canvas) {
                // The enemy is kept within reach, as if it pressed in.
                Actor h = GameRun.hero();
                e.placeFixed(h.fixedX + ((h.facing == 2 ? 28 : -28) << 6), h.fixedY, 0);
                e.facing = (byte) (h.facing ^ 4);
            }
            // Each press is held over five 25 ms samples, then released, so the buffered input
            // moves the combo on.
            GameCanvas.canvas.keyPressed(fire);
            for (int k = 0; k < 5; k++) {
                GameRun.sleep(25);
                synchronized (GameCanvas.canvas) {
                    seen.add(Integer.valueOf(GameRun.hero().action));
                    // Action 3 is the recoil from a blow, as the hit-rules test asserts.
                    recoiled |= e.action == 3;
                    effect |= GameRun.logic().world.layers[8].length > 0;
                    hurt |= e.stats[0] < 80;
                    // Resetting HP to 80 on each sample keeps the enemy alive, so any reading
                    // below 80 is a fresh hit.
                    e.stats[0] = 80;
                    GameRun.hero().stats[0] = 100;
                }
            }
            GameCanvas.canvas.keyReleased(fire);
            GameRun.sleep(25);
        }
        // Every state from 2 to 7 must have shown up; the message lists what was seen.
        for (int s = 2; s <= 7; s++) {
            assertTrue("combo state " + s + " in " + seen, seen.contains(Integer.valueOf(s)));
        }
        assertTrue(hurt);
        assertTrue(recoiled);
        assertTrue(effect);
    }

    @Test
    public void aCounterThrowLeavesTheHeroOnTheGround() throws Exception {
        int fire = GameRun.action(Canvas.FIRE);
        synchronized (GameCanvas.canvas) {
            // The enemy reaches for the hero (action 16); fire, read before the enemy moves, throws it.
            Actor e = arena(1, 28);
            GameRun.call(GameRun.logic(), "setAction", new Class[] {Actor.class, int.class, int.class}, new Object[] {e, 16, 0});
            GameCanvas.canvas.keyPressed(fire);
        }
        GameRun.sleep(100);
        GameCanvas.canvas.keyReleased(fire);
        final boolean[] thrown = new boolean[1];
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                // Action 11 is the throw; the wait ends only once it has happened and the hero is
                // back at action 0.
                thrown[0] |= GameRun.hero().action == 11;
                return thrown[0] && GameRun.hero().action == 0;
            }
        }, 3000));
        // Below the ground the hero would never land again: knocked back, it slid on for good.
        assertEquals(0, GameRun.hero().fixedZ);
    }

    @Test
    public void aCounteredChargeKillsTheSoldierWhoseBodySparesTheHeroAndLeaves() throws Exception {
        int fire = GameRun.action(Canvas.FIRE);
        final Actor e;
        synchronized (GameCanvas.canvas) {
            // The enemy charges (action 17); fire catches it (hero 13), and the second blow (14) kills it.
            e = arena(1, 28);
            GameRun.call(GameRun.logic(), "setAction", new Class[] {Actor.class, int.class, int.class}, new Object[] {e, 17, 0});
            GameCanvas.canvas.keyPressed(fire);
        }
        GameRun.sleep(100);
        GameCanvas.canvas.keyReleased(fire);
        // The lowest hero HP seen while the caught body is handled; it must stay at 100.
        final int[] low = {100};
        assertTrue("the body leaves", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                low[0] = Math.min(low[0], GameRun.hero().stats[0]);
                // Leaving layer 5 is taken as the body being gone.
                return !java.util.Arrays.asList(GameRun.logic().world.layers[5]).contains(e);
            }
        }, 5000));
        assertEquals("the held body struck no blow at the hero", 100, low[0]);
    }

    @Test
    public void theWholeComboLandsOnOneEnemyAtAPlayersPace() throws Exception {
        final Actor e;
        synchronized (GameCanvas.canvas) {
            e = arena(1, 28);
        }
        int fire = GameRun.action(Canvas.FIRE);
        // The first tap opens the combo at state 2; each later tap comes only after the current
        // state has landed.
        GameRun.tap(fire);
        // Each press comes once the state's hit has shown (frame 5), not on the first tick it could.
        for (int s = 2; s <= 7; s++) {
            final int state = s;
            assertTrue("state " + s + " lands", GameRun.waitFor(new GameRun.Condition() {
                public boolean holds() {
                    Actor h = GameRun.hero();
                    // The enemy's HP is refilled on every check so it survives all six blows.
                    e.stats[0] = e.stats[2] = 80;
                    return h.action == state && h.params[3] == 1 && h.params[0] == 0 && h.frameIndex >= 5;
                }
            }, 3000));
            GameRun.tap(fire);
        }
    }

    @Test
    public void aKnockedOutEnemyIsThrownBlinksAndVanishes() throws Exception {
        final Actor e;
        synchronized (GameCanvas.canvas) {
            e = arena(1, 28);
            // With 1 HP, a single tap knocks it out.
            e.stats[0] = 1;
        }
        GameRun.tap(GameRun.action(Canvas.FIRE));
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return e.stats[0] == 0 && e.action == 6;
            }
        }, 3000));
        final boolean[] blinked = new boolean[1];
        assertTrue("removed", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                // Not being visible at any check counts as a blink.
                blinked[0] |= !e.visible;
                Actor[] l5 = GameRun.logic().world.layers[5];
                for (int i = 0; i < l5.length; i++) {
                    if (l5[i] == e) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000));
        assertTrue(blinked[0]);
    }

    @Test
    public void aLyingEnemyIsOutOfReachSoItsDeathFreesTheHitLock() throws Exception {
        final BattleLogic l = GameRun.logic();
        final Actor e, h = GameRun.hero();
        synchronized (GameCanvas.canvas) {
            // Combo state 7 knocks it down with 5 HP left.
            e = arena(2, 28);
            // State 7's blow takes 30 HP here, so 35 leaves the 5 of the comment above and the
            // enemy falls alive.
            e.stats[0] = 35;
            GameRun.call(l, "setAction", new Class[] {Actor.class, int.class, int.class}, new Object[] {h, 7, 0});
            // Frame 2 is set before strikeTargets, as the hit-rules test does for state 4, so the
            // blow lands at once.
            h.setFrame(h.animIndex, 2);
            GameRun.call(l, "strikeTargets", new Class[] {Actor.class}, new Object[] {h});
        }
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                // Action 10 is lying down; timers[0] in 1..15 means at least 5 of its 20 lying
                // ticks have passed (20 - 15 = 5).
                return e.action == 10 && e.timers[0] > 0 && e.timers[0] <= 15;
            }
        }, 5000));
        int fire = GameRun.action(Canvas.FIRE);
        boolean in = true;
        // Fire next to it 5 of its 20 lying ticks in (the lock already freed), then each time it
        // stands: a catch or strike there cut its count short.
        for (int i = 0; i < 300 && in; i++) {
            // The first round strikes while it lies; later rounds strike only once it stands at
            // action 0 or 1.
            boolean strike = i == 0;
            synchronized (GameCanvas.canvas) {
                if (e.action <= 1) {
                    assertTrue("it stands with HP", e.stats[0] > 0);
                    strike = true;
                }
                if (strike) {
                    // Before each tap the hero stands 28 px left of the enemy, facing right at
                    // full HP.
                    h.placeFixed(e.fixedX - (28 << 6), e.fixedY, 0);
                    h.facing = 2;
                    h.stats[0] = 100;
                }
                in = java.util.Arrays.asList(l.world.layers[5]).contains(e);
            }
            if (strike) {
                GameRun.tap(fire);
            }
            GameRun.sleep(40);
        }
        assertFalse(in);
        // cameraMode 1 is the hit lock, which must not outlast the enemy.
        assertTrue("the lock is freed", ((Byte) GameRun.get(l, "cameraMode")).byteValue() != 1);
    }

    @Test
    public void aFullGaugeLetsKeyOneRunTheSpecialAttackBehindLetterboxBars() throws Exception {
        final BattleLogic l = GameRun.logic();
        final Actor e;
        synchronized (GameCanvas.canvas) {
            e = arena(1, 40);
            // stats[1] is the special gauge; 99 is one short of the 100 needed.
            GameRun.hero().stats[1] = 99;
        }
        GameRun.tap('1');
        synchronized (GameCanvas.canvas) {
            // Below 100 the key leaves the gauge alone and starts no action of 18 or above.
            assertEquals("no special below 100", 99, GameRun.hero().stats[1]);
            assertTrue(GameRun.hero().action < 18);
            GameRun.hero().stats[1] = 100;
        }
        GameRun.tap('1');
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                // Action 18 is the special and transitionMode 2 the letterbox bars.
                return GameRun.hero().action == 18 && l.transitionMode == 2;
            }
        }, 2000));
        synchronized (GameCanvas.canvas) {
            // Starting the special empties the gauge.
            assertEquals(0, GameRun.hero().stats[1]);
        }
        assertTrue("the special strikes", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return e.stats[0] < 80;
            }
        }, 4000));
        assertTrue("bars close and play returns", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                // Play is back when the bars are gone (mode 0), the hero is at action 0 or 1 and
                // the camera is enabled again.
                return l.transitionMode == 0 && GameRun.hero().action <= 1 && l.world.camera.enabled;
            }
        }, 6000));
    }

    @Test
    public void aTalkThatCutsTheSpecialShortLeavesNoBarsBehind() throws Exception {
        final BattleLogic l = GameRun.logic();
        synchronized (GameCanvas.canvas) {
            arena(1, 40);
            GameRun.hero().stats[1] = 100;
        }
        GameRun.tap('1');
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                // The talk is started in action 19, after the special's action 18, while the bars
                // are up.
                return GameRun.hero().action == 19 && l.transitionMode == 2;
            }
        }, 3000));
        synchronized (GameCanvas.canvas) {
            // A talk starts (as when the special's blow closes a goal) and sets the hero idle.
            GameRun.set(l, "pendingAction2", Byte.valueOf((byte) 5));
            l.talkId = 100;
            GameCanvas.setState(1);
        }
        TalkTest.state(1);
        // Fire is tapped at most 10 times, and only while the canvas stays in state 1, to get
        // through the talk.
        for (int i = 0; i < 10 && GameCanvas.state == 1; i++) {
            GameRun.tap(GameRun.action(Canvas.FIRE));
        }
        assertTrue("bars close and play returns", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return l.transitionMode != 2 && GameCanvas.state == 0 && l.world.camera.enabled;
            }
        }, 3000));
    }

    @Test
    public void anEnemySwingAsTheSpecialStartsLeavesNoBarsBehind() throws Exception {
        final BattleLogic l = GameRun.logic();
        final Actor e;
        synchronized (GameCanvas.canvas) {
            e = arena(1, 28);
            GameRun.hero().stats[1] = 100;
        }
        // The key is held, not tapped, so the test can act on the special's first tick before
        // releasing it.
        GameCanvas.canvas.keyPressed('1');
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.hero().action == 18;
            }
        }, 2000));
        GameCanvas.canvas.keyReleased('1');
        synchronized (GameCanvas.canvas) {
            // The enemy's swing at the special's first tick.
            GameRun.call(l, "setAction", new Class[] {Actor.class, int.class, int.class}, new Object[] {e, 2, 0});
            // Frame 5 is the enemy swing's hitting frame, as in the hit-rules test, so
            // strikeTargets reaches the hero at once.
            e.setFrame(e.animIndex, 5);
            GameRun.call(l, "strikeTargets", new Class[] {Actor.class}, new Object[] {e});
        }
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return l.transitionMode == 0 && l.world.camera.enabled && GameRun.hero().action <= 1;
            }
        }, 8000));
    }

    @Test
    public void aWaveEnemySpawnedInReachOfTheSwingIsStruckAndPlayGoesOn() throws Exception {
        final BattleLogic l = GameRun.logic();
        final Actor e;
        final int[] was = new int[2];
        synchronized (GameCanvas.canvas) {
            arena(-1, 0);
            // The range's left edge and the camera at x 18, the hero at 28 swinging out of it; a
            // wave of one soldier comes on the left, 16 px beyond the camera's edge.
            GameRun.set(l, "rangeCenterX", Integer.valueOf(138));
            GameRun.set(l, "rangeHalfWidth", Integer.valueOf(120));
            GameRun.set(l, "rangeTargetHalfWidth", Integer.valueOf(120));
            l.world.camera.x = 18;
            // A single wave row for one soldier; spawnWave places it in layer 5, read back as its
            // first entry.
            l.waves = new short[][] {{0, 1, 1, 0, 1, 0}};
            l.spawnRight = true;
            GameRun.call(l, "spawnWave", new Class[0], new Object[0]);
            e = l.world.layers[5][0];
            Actor h = GameRun.hero();
            // The hero stands at x 28 on the soldier's line, facing left (6), in combo state 2 at
            // its hitting frame.
            h.placeFixed(28 << 6, e.fixedY, 0);
            h.facing = 6;
            GameRun.call(l, "setAction", new Class[] {Actor.class, int.class, int.class}, new Object[] {h, 2, 0});
            h.setFrame(h.animIndex, 2);
            // posX 2 is 16 px left of the camera's edge at 18: out of view but within the swing's
            // reach.
            assertEquals(2, e.posX);
            was[0] = e.stats[0];
            // blinkTick is saved to check that play keeps ticking well after the hit.
            was[1] = ((Integer) GameRun.get(l, "blinkTick")).intValue();
        }
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                try {
                    // Passes once the soldier has lost HP and blinkTick has moved more than 10
                    // past its saved value, so the game didn't stall.
                    return e.stats[0] < was[0] && ((Integer) GameRun.get(l, "blinkTick")).intValue() > was[1] + 10;
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            }
        }, 3000));
    }

    @Test
    public void hitRulesOncePerActionAndNoneOnABlinkingHero() throws Exception {
        synchronized (GameCanvas.canvas) {
            BattleLogic l = GameRun.logic();
            Actor e = arena(1, 30);
            Actor h = GameRun.hero();
            Class[] af = {Actor.class, int.class, int.class};
            // State 4 at frame 2 carries box type 1 in slot 2, the hitting box.
            GameRun.call(l, "setAction", af, new Object[] {h, 4, 0});
            h.setFrame(h.animIndex, 2);
            assertEquals(1, h.sprite.boxTypes[2]);
            int hp = e.stats[0];
            GameRun.call(l, "strikeTargets", new Class[] {Actor.class}, new Object[] {h});
            // The struck enemy loses exactly 15 HP, recoils (action 3) and is pushed forward: velX
            // is positive because the hero faces right.
            assertEquals("combo 4 deals 15", hp - 15, e.stats[0]);
            assertEquals(3, e.action);
            assertTrue(e.velX > 0);
            // A second strike within the same action deals nothing.
            GameRun.call(l, "strikeTargets", new Class[] {Actor.class}, new Object[] {h});
            assertEquals("once per action", hp - 15, e.stats[0]);

            // The enemy's swing misses the hero while it blinks, and hits once it stops.
            e.params[0] = 0;
            GameRun.call(l, "setAction", af, new Object[] {e, 2, 0});
            e.setFrame(e.animIndex, 5);
            GameRun.call(l, "setAction", af, new Object[] {h, 0, 0});
            // While the blink count in params[6] is nonzero, the swing takes no HP.
            h.params[6] = 10;
            GameRun.call(l, "strikeTargets", new Class[] {Actor.class}, new Object[] {e});
            assertEquals(100, h.stats[0]);
            h.params[6] = 0;
            GameRun.call(l, "strikeTargets", new Class[] {Actor.class}, new Object[] {e});
            assertTrue(h.stats[0] < 100);
        }
    }

    @Test
    public void findOverlapsComparesBoxesMirroredByFacingAndSkips() throws Exception {
        synchronized (GameCanvas.canvas) {
            World w = GameRun.logic().world;
            Actor a = w.templates[1].copy(), b = w.templates[1].copy(), c = w.templates[1].copy();
            // b sits 12 px right and 2 px down of a and overlaps it; c is 25 px to the left, out
            // of box 1's reach.
            a.place(100, 100, 0);
            b.place(112, 102, 0);
            c.place(75, 100, 0);
            Actor[] list = {a, b, c};
            // The result holds indexes into list: b is found at 1 and a's own entry isn't
            // returned. Passing 1 instead of -1 skips index 1 and empties the result.
            assertArrayEquals(new byte[] {1}, w.findOverlaps(a, 1, list, 1, -1, false, false));
            assertArrayEquals(new byte[0], w.findOverlaps(a, 1, list, 1, 1, false, false));
            // At height 60 b no longer overlaps unless the flat flag, the sixth argument, ignores
            // height.
            b.place(112, 102, 60);
            assertArrayEquals(new byte[0], w.findOverlaps(a, 1, list, 1, -1, false, false));
            assertArrayEquals("flat ignores height", new byte[] {1}, w.findOverlaps(a, 1, list, 1, -1, true, false));
            // With the last flag set, an invisible b is left out; once deactivated, b is left out
            // even without that flag.
            b.visible = false;
            assertArrayEquals(new byte[0], w.findOverlaps(a, 1, list, 1, -1, true, true));
            b.deactivate();
            assertArrayEquals(new byte[0], w.findOverlaps(a, 1, list, 1, -1, true, false));
            // Box 2 reaches forward: right while facing right, left while facing left.
            a.setFrame(2, 5);
            a.facing = 2;
            assertArrayEquals(new byte[0], w.findOverlaps(a, 2, list, 1, -1, false, false));
            a.facing = 6;
            assertArrayEquals(new byte[] {2}, w.findOverlaps(a, 2, list, 1, -1, false, false));
        }
    }
}
