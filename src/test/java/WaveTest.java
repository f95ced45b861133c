/*
 * Tests wave spawning and step goals by reading and writing the battle logic's fields and calling
 * its methods through GameRun's reflective get, set and call. The local set stores a Byte, so it
 * suits byte fields such as actionId or goalDone; int fields such as phase and maxActors go
 * through GameRun.set directly. Each test changes state under the canvas lock so the game loop
 * sees a consistent logic, and resets the arena with FightTest.arena(-1, 0). Fields a test
 * changes, such as actionId and phase, are saved first and put back at its end.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** A scene's path records spawn waves at the screen edges; story goals close steps. */
public class WaveTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRun.start();
    }

    static Object get(String name) throws Exception {
        return GameRun.get(GameRun.logic(), name);
    }

    static void set(String name, int v) throws Exception {
        GameRun.set(GameRun.logic(), name, Byte.valueOf((byte) v));
    }

    @Test
    public void sceneOneSpawnsItsWavesAtTheScreenEdgesUntilTheyRunOutAndTheGoalCloses() throws Exception {
        synchronized (GameCanvas.canvas) {
            FightTest.arena(-1, 0);
            // Phase 1 and scene 3 are pushed together under the lock; the wait below then holds
            // until play resumes with the scene loaded.
            GameRun.set(GameRun.logic(), "phase", Integer.valueOf(1));
            GameCanvas.pushScene(3);
        }
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameCanvas.state == 0 && GameCanvas.loaded;
            }
        }, 10000));
        Object stepBefore;
        synchronized (GameCanvas.canvas) {
            // Scene 1 holds 2 rows: 3 waves of 2 and 2 waves of 1. Goal: clear the waves here.
            assertEquals(2, ((short[][]) get("waves")).length);
            GameRun.set(GameRun.logic(), "hintsShown", Byte.valueOf((byte) 31));
            // Saved so the step can be restored after the goal has been forced.
            stepBefore = get("actionId");
            set("actionId", 2);
            set("actionType2", 5);
            set("goalScene", 1);
            set("goalDone", 0);
        }
        Vector seen = new Vector();
        long end = System.currentTimeMillis() + 30000;
        String edges = "";
        // Polls every 40 ms for up to 30 s. Each new actor in layer 5 is recorded once and its x
        // checked against the camera; any actor more than 8 px inside either edge is appended to
        // edges. With camera x 100 and width 240, x 110 is counted (above 108, below 332) and x
        // 105 is not.
        while (System.currentTimeMillis() < end) {
            synchronized (GameCanvas.canvas) {
                BattleLogic l = GameRun.logic();
                GameRun.hero().stats[0] = 100;
                Actor[] l5 = l.world.layers[5];
                for (int i = l5.length - 1; i >= 0; i--) {
                    Actor e = l5[i];
                    if (!seen.contains(e)) {
                        seen.addElement(e);
                        Camera c = l.world.camera;
                        if (e.posX < c.x + c.width - 8 && e.posX > c.x + 8) {
                            edges += " " + e.posX + " in " + c.x + ".." + (c.x + c.width);
                        }
                    } else if (e.links != null) {
                        // The end of its blink-out: the program's own vanish.
                        GameRun.call(l, "removeDefeated", new Class[] {Actor.class}, new Object[] {e});
                    }
                }
                // Stops polling as soon as the goal reads closed.
                if (((Byte) get("goalDone")).byteValue() == 1) {
                    break;
                }
            }
            GameRun.sleep(40);
        }
        synchronized (GameCanvas.canvas) {
            assertEquals("goal closed", 1, ((Byte) get("goalDone")).byteValue());
            // Closing this goal leaves no wave records behind.
            assertEquals(0, ((short[][]) get("waves")).length);
            // Restores the step saved before the goal was forced.
            GameRun.set(GameRun.logic(), "actionId", stepBefore);
        }
        // 5 waves of 2 + 2 + 2 + 1 + 1; the cap of 3 may cut a wave short.
        assertTrue(seen.size() + " spawned", seen.size() >= 5 && seen.size() <= 8);
        // An empty string means every spawn came in at an edge.
        assertEquals("spawned at the screen edges", "", edges);
    }

    @Test
    public void aWaveSpawnsItsGroupExhaustedRowsGoAndTheCapHolds() throws Exception {
        synchronized (GameCanvas.canvas) {
            BattleLogic l = GameRun.logic();
            FightTest.arena(-1, 0);
            // A row's group of 2 spawns; its last wave used, the row goes.
            GameRun.set(l, "waves", new short[][] {{0, 2, 1, 0, 1, 0}});
            // A cap of 5 leaves room for the whole group of 2.
            GameRun.set(l, "maxActors", Integer.valueOf(5));
            GameRun.call(l, "spawnWave", new Class[0], new Object[0]);
            // Both actors of the group are in layer 5, and the record that produced them is gone.
            assertEquals(2, l.world.layers[5].length);
            assertEquals(0, ((short[][]) get("waves")).length);
            // At the cap nothing spawns.
            GameRun.set(l, "waves", new short[][] {{0, 2, 3, 0, 1, 0}});
            GameRun.set(l, "maxActors", Integer.valueOf(1));
            // With the cap at 1 and two actors present, the call spawns nothing.
            GameRun.call(l, "spawnWave", new Class[0], new Object[0]);
            assertEquals(2, l.world.layers[5].length);
            // Field 2 still reads 3, so a blocked wave uses up nothing of its record.
            assertEquals(3, ((short[][]) get("waves"))[0][2]);
            FightTest.arena(-1, 0);
        }
    }

    /** Every kill goal's scene (goal types 2 and 4) spawns the kills it needs, whatever the cap cuts. */
    @Test
    public void everyKillGoalsSceneSpawnsItsKillsWhateverTheCapCuts() throws Exception {
        // a[2] is the step's goal type; only kill goals, types 2 and 4, are checked.
        for (int id = 0; id < BattleLogic.stepRecords.length; id++) {
            final int[] a = BattleLogic.stepRecords[id][0];
            if (a[2] != 2 && a[2] != 4)
                continue;
            synchronized (GameCanvas.canvas) {
                FightTest.arena(-1, 0);
                // The scene comes from a[4] for type 4 and a[5] for type 2.
                GameRun.set(GameRun.logic(), "phase", Integer.valueOf(a[a[2] == 4 ? 4 : 5]));
                GameCanvas.pushScene(3);
            }
            assertTrue(GameRun.waitFor(new GameRun.Condition() {
                public boolean holds() {
                    return GameCanvas.state == 0 && GameCanvas.loaded;
                }
            }, 10000));
            synchronized (GameCanvas.canvas) {
                // Two enemies stand by each wave, so every wave meets the cap of 3.
                BattleLogic l = GameRun.logic();
                // Counts whatever the scene load has already spawned.
                int spawned = l.world.layers[5].length;
                Actor[] two = {FightTest.enemy(1, 200), FightTest.enemy(1, 220)};
                while (((short[][]) get("waves")).length > 0) {
                    // A fresh copy of the same two enemies each round, so anything beyond 2 after
                    // spawnWave is that wave's spawn.
                    l.world.layers[5] = two.clone();
                    GameRun.call(l, "spawnWave", new Class[0], new Object[0]);
                    spawned += l.world.layers[5].length - 2;
                }
                // Type 4 closes at goalTarget kills, type 2 one kill later.
                assertTrue("step " + id, spawned >= (a[2] == 4 ? a[5] : a[6] + 1));
                // Clears the arena before the next step's scene is loaded.
                FightTest.arena(-1, 0);
            }
        }
    }

    @Test
    public void goalsCountKillsAndHitsInTheirSceneAndTheNextStepStarts() throws Exception {
        synchronized (GameCanvas.canvas) {
            BattleLogic l = GameRun.logic();
            FightTest.arena(-1, 0);
            Object stepBefore = get("actionId");
            // Saved both to restore at the end and to pick the goal's scene.
            int phase = ((Integer) get("phase")).intValue();
            Class[] none = new Class[0];
            // Kills in a scene (type 4): two needed, and none count in another scene.
            set("actionId", 2);
            set("actionType2", 4);
            set("goalDone", 0);
            set("goalScene", phase + 1);
            set("goalTarget", 2);
            set("goalProgress", 0);
            // goalScene is phase+1, so this kill is not counted and progress stays 0.
            GameRun.call(l, "advanceStage", none, new Object[0]);
            assertEquals(0, ((Byte) get("goalProgress")).byteValue());
            set("goalScene", phase);
            // With target 2 the first counted kill gives progress 1, still open; the second closes
            // the goal.
            GameRun.call(l, "advanceStage", none, new Object[0]);
            assertEquals(0, ((Byte) get("goalDone")).byteValue());
            GameRun.call(l, "advanceStage", none, new Object[0]);
            assertEquals(1, ((Byte) get("goalDone")).byteValue());
            // A type to defeat (3): another type's vanish does not close it.
            set("actionType2", 3);
            set("goalDone", 0);
            set("goalActorType", 2);
            Actor e = FightTest.enemy(1, 40);
            // A type-1 vanish does not close a goal set on type 2; the type-2 vanish below does.
            GameRun.call(l, "removeDefeated", new Class[] {Actor.class}, new Object[] {e});
            assertEquals(0, ((Byte) get("goalDone")).byteValue());
            e = FightTest.enemy(2, 40);
            GameRun.call(l, "removeDefeated", new Class[] {Actor.class}, new Object[] {e});
            assertEquals(1, ((Byte) get("goalDone")).byteValue());
            // Step 0's goal (waves cleared in scene 1) closes on an empty scene and starts step 1.
            GameRun.call(l, "loadAction", new Class[] {int.class}, new Object[] {Integer.valueOf(0)});
            // Phase 1 matches step 0's scene, so one advanceStage on the empty arena closes it.
            GameRun.set(l, "phase", Integer.valueOf(1));
            GameRun.call(l, "advanceStage", none, new Object[0]);
            assertEquals(1, ((Byte) get("actionId")).byteValue());
            // Starting step 1 sets the canvas state to 1; resetting it to 0 returns the game to
            // play.
            assertEquals(1, GameCanvas.state);
            GameCanvas.state = 0;
            GameRun.set(l, "phase", Integer.valueOf(phase));
            // Restores the step, the phase and the goal type so other tests start from known
            // values.
            GameRun.set(l, "actionId", stepBefore);
            set("actionType2", 0);
        }
    }
}
