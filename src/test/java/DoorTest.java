/*
 * Tests how doors work in the running game, which GameRun.start launches once for the whole class,
 * with the hero put in the town before each test. Private members of the game logic are read,
 * written and called through GameRun's reflection helpers and TalkTest. Every change to logic
 * state is made while holding the canvas lock and is put back in a finally block. Two tests press
 * keys on the canvas and wait for the scene to change. The other two read the map resources and
 * check them, step by step through the story, against sceneLinks, sceneRanges and stepRecords
 * using the game's own remapType and baseType.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Holding the direction of an open door moves the hero to the linked scene and back. */
public class DoorTest {
    /**
     * Parameter types for the reflective calls to setFlag.
     */
    static final Class[] INT3 = {int.class, int.class, int.class};

    @BeforeClass
    public static void startGame() throws Exception {
        GameRun.start();
    }

    @Before
    public void inTown() throws Exception {
        new WalkTest().inTown();
    }

    /**
     * An open door is a type 5 actor in layer 7 whose animIndex is 5 or more. The second test
     * shows an open flag moves animIndex to flag + 4.
     */
    static Actor doorAt(int col, int row) {
        Actor[] l7 = GameRun.logic().world.layers[7];
        for (int i = 0; i < l7.length; i++) {
            if (l7[i].type == 5 && l7[i].animIndex >= 5 && l7[i].tileX == col && l7[i].tileY == row)
                return l7[i];
        }
        return null;
    }

    /** The door the hero stands in, or null. */
    static Actor doorUnderHero() {
        World w = GameRun.logic().world;
        // Compares box 0 with box 0, ignoring height (flat) and leaving out hidden actors, and
        // returns the first open door it finds.
        byte[] found = w.findOverlaps(GameRun.hero(), 0, w.layers[7], 0, -1, true, true);
        for (int i = 0; i < found.length; i++) {
            if (w.layers[7][found[i]].animIndex >= 5)
                return w.layers[7][found[i]];
        }
        return null;
    }

    static boolean waitScene(final int s) throws Exception {
        return GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                // The scene counts as reached only once the canvas is in state 0, loading has
                // finished and the phase matches; the wait is capped at 10000 ms.
                return GameCanvas.state == 0 && GameCanvas.loaded && WalkTest.phase() == s;
            }
        }, 10000);
    }

    @Test
    public void holdingTheDoorsDirectionLeadsToTheLinkedSceneAndBack() throws Exception {
        BattleLogic l = GameRun.logic();
        // Each row is cloned, so the finally block can put back the exact original contents.
        byte[][] saved = new byte[l.flagGrid.length][];
        int target;
        synchronized (GameCanvas.canvas) {
            for (int i = 0; i < saved.length; i++)
                saved[i] = l.flagGrid[i].clone();
            // the town's door to scene 8, away from the story's triggers
            Actor door = doorAt(11, 12);
            assertNotNull("the town's door to scene 8", door);
            target = door.data;
            // Opens the link in both directions, from the town (0) to the target and back, then
            // refreshFlag brings the door's look in line with the flags.
            GameRun.call(l, "setFlag", INT3, new Object[] {new Integer(0), new Integer(target), new Integer(1)});
            GameRun.call(l, "setFlag", INT3, new Object[] {new Integer(target), new Integer(0), new Integer(1)});
            GameRun.call(l, "refreshFlag", new Class[] {Actor.class}, new Object[] {door});
            assertTrue("an open door shows", door.visible);
            // Puts the hero 4 px below the door's position, standing in it.
            GameRun.hero().setPos(door.posX, door.posY + 4);
        }
        try {
            int up = GameRun.action(Canvas.UP);
            // The key stays held through the scene change, and is released only after 800 ms, so
            // the check below proves that holding it does not send the hero straight back.
            GameCanvas.canvas.keyPressed(up);
            assertTrue("the door leads to scene " + target, waitScene(target));
            GameRun.sleep(800);
            GameCanvas.canvas.keyReleased(up);
            GameRun.sleep(200);
            synchronized (GameCanvas.canvas) {
                assertEquals("no bounce back while the key stays held", target, WalkTest.phase());
                Actor back = doorUnderHero();
                assertNotNull("arrived on an entrance", back);
                // The entrance in the target scene must lead to scene 0, the town.
                assertEquals("the entrance leads back", 0, back.data);
                // The hero must stand at or below the target scene's top lane row.
                assertTrue("arrived inside the lane rows",
                        GameRun.hero().posY >= BattleLogic.sceneRanges[target][0] * l.world.laneHeight);
            }
            int left = GameRun.action(Canvas.LEFT);
            GameCanvas.canvas.keyPressed(left);
            boolean back = waitScene(0);
            GameCanvas.canvas.keyReleased(left);
            assertTrue("back in the town", back);
            synchronized (GameCanvas.canvas) {
                Actor door = doorUnderHero();
                assertNotNull(door);
                // Going back must land on the same town door, at column 11.
                assertEquals("arrived at the door that leads on again", target, door.data);
                assertEquals(11, door.tileX);
            }
        } finally {
            synchronized (GameCanvas.canvas) {
                // Runs even when an assertion fails, so the other tests see the flags as they
                // were.
                for (int i = 0; i < saved.length; i++)
                    l.flagGrid[i] = saved[i];
            }
        }
    }

    @Test
    public void doorFlagsMirrorSceneLinksAndDriveTheDoorsLook() throws Exception {
        BattleLogic l = GameRun.logic();
        synchronized (GameCanvas.canvas) {
            // flagGrid must have exactly the same shape as sceneLinks, row by row.
            assertEquals(BattleLogic.sceneLinks.length, l.flagGrid.length);
            for (int i = 0; i < l.flagGrid.length; i++)
                assertEquals(BattleLogic.sceneLinks[i].length, l.flagGrid[i].length);
            byte[] row = l.flagGrid[0].clone();
            try {
                Actor door = l.world.templates[5].copy();
                door.init(5);
                door.data = 4;
                int[] flags = {0, 1, 2};
                for (int k = 0; k < flags.length; k++) {
                    GameRun.call(l, "setFlag", INT3, new Object[] {new Integer(0), new Integer(4), new Integer(flags[k])});
                    // The flag from the town to scene 4 is expected in column 7 of row 0.
                    assertEquals(flags[k], l.flagGrid[0][7]);
                    assertEquals(flags[k], ((Integer) GameRun.call(l, "getFlag", new Class[] {Actor.class}, new Object[] {door})).intValue());
                    GameRun.call(l, "refreshFlag", new Class[] {Actor.class}, new Object[] {door});
                    // A door shows only for a non-zero flag. Flag 1 gives animIndex 5 and drawMode
                    // 1; flag 2 gives animIndex 6 and drawMode 2.
                    assertEquals(flags[k] != 0, door.visible);
                    if (flags[k] != 0) {
                        assertEquals(flags[k] + 4, door.animIndex);
                        assertEquals(flags[k] == 1 ? 1 : 2, door.drawMode);
                    }
                }
            } finally {
                l.flagGrid[0] = row;
            }
        }
    }

    // ---- the maps' doors against sceneLinks, through the game's own remapType and baseType ----

    static Vector records(int scene) throws Exception {
        InputStream in = DoorTest.class.getResourceAsStream("/maps/" + scene + ".txt");
        StringBuffer b = new StringBuffer();
        for (int c; (c = in.read()) >= 0;)
            b.append((char) c);
        Vector out = new Vector();
        String[] lines = b.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Splits on whitespace and keeps only 'M' and 'R' lines, with the tag's char code in
            // v[0], so the indices match the rows World reads.
            String[] t = lines[i].trim().split("\\s+");
            if (t[0].equals("M") || t[0].equals("R")) {
                int[] v = new int[t.length];
                v[0] = t[0].charAt(0);
                for (int k = 1; k < t.length; k++)
                    v[k] = Integer.parseInt(t[k]);
                out.addElement(v);
            }
        }
        return out;
    }

    /** Door records that enterMap places (the last on a tile). */
    static Vector placedDoors(Vector recs) {
        Vector out = new Vector();
        // Walks backwards so the last record on a tile wins. Only type 5 records are kept, and
        // those with r[5] of 128 or more are skipped; the marker test treats 128 | r as a story
        // trigger. The result is in reverse file order.
        for (int i = recs.size() - 1; i >= 0; i--) {
            int[] r = (int[]) recs.elementAt(i);
            if (r[0] != 'R' || r[1] != 5 || r[5] >= 128)
                continue;
            boolean shadowed = false;
            for (int k = 0; k < out.size(); k++)
                shadowed |= ((int[]) out.elementAt(k))[2] == r[2] && ((int[]) out.elementAt(k))[3] == r[3];
            if (!shadowed)
                out.addElement(r);
        }
        return out;
    }

    /**
     * Sets phase and actionId to the given scene and step so remapType works as it would there,
     * then puts both back even if the call throws.
     */
    static int remap(int scene, int actionId, int type) throws Exception {
        BattleLogic l = GameRun.logic();
        Object phase = GameRun.get(l, "phase"), action = GameRun.get(l, "actionId");
        GameRun.set(l, "phase", new Integer(scene));
        GameRun.set(l, "actionId", new Byte((byte) actionId));
        try {
            return ((Integer) GameRun.call(l, "remapType", new Class[] {byte.class}, new Object[] {new Byte((byte) type)})).intValue();
        } finally {
            GameRun.set(l, "phase", phase);
            GameRun.set(l, "actionId", action);
        }
    }

    static boolean links(int from, int to) {
        for (int i = 0; i < BattleLogic.sceneLinks[from].length; i++)
            if (BattleLogic.sceneLinks[from][i] == to)
                return true;
        return false;
    }

    @Test
    public void everyLinkedDoorLeadsThereAndTheArrivalLeadsBack() throws Exception {
        int n = BattleLogic.sceneLinks.length;
        Vector[] recs = new Vector[n], doors = new Vector[n];
        for (int s = 0; s < n; s++) {
            recs[s] = records(s);
            // Assumes the map's first 'M' or 'R' line is the 'M' line; its lane rows (values 5 and
            // 6) must match sceneRanges.
            int[] m = (int[]) recs[s].elementAt(0);
            assertEquals("scene " + s + " lanes", BattleLogic.sceneRanges[s][0], m[5]);
            assertEquals("scene " + s + " lanes", BattleLogic.sceneRanges[s][1], m[6]);
            doors[s] = placedDoors(recs[s]);
        }
        boolean[][] used = new boolean[n][n];
        synchronized (GameCanvas.canvas) {
            // Checks every story step from -1 through 62, because remapType may send a door
            // somewhere else depending on the step.
            for (int a = -1; a <= 62; a++) {
                // the scenes the story reaches at step a, walking the doors from the town
                // (a door of the town, then a door of the scene behind it)
                int[] live = new int[n];
                // live[s] is how far scene s lies from the town: 1 for the town, 2 behind a town
                // door, 3 one door further. Scenes at 3 still have their doors checked, but they
                // reach nothing new.
                live[0] = 1;
                // Repeats until a full pass reaches no new scene.
                for (boolean grew = true; grew;) {
                    grew = false;
                    for (int s = 0; s < n; s++) {
                        for (int d = 0; live[s] > 0 && d < doors[s].size(); d++) {
                            int[] r = (int[]) doors[s].elementAt(d);
                            int t = remap(s, a, r[5]);
                            String at = "step " + a + ": door " + r[2] + "," + r[3] + " of scene " + s + " to " + t;
                            assertTrue(at + " is in sceneLinks", links(s, t));
                            assertTrue(at + " lies in the lane rows", r[3] >= BattleLogic.sceneRanges[s][0] && r[3] <= BattleLogic.sceneRanges[s][1]);
                            used[s][t] = true;
                            int[] in = null;
                            // The arrival point is the last type 5 record in the target whose r[5]
                            // equals baseType of the scene being left, looked up the same way
                            // enterMap does.
                            int base = ((Integer) GameRun.call(GameRun.logic(), "baseType", new Class[] {byte.class}, new Object[] {new Byte((byte) s)})).intValue();
                            for (int k = recs[t].size() - 1; k >= 0 && in == null; k--) {
                                int[] q = (int[]) recs[t].elementAt(k);
                                if (q[0] == 'R' && q[1] == 5 && q[5] == base)
                                    in = q;
                            }
                            assertNotNull(at + ": enterMap finds an entrance", in);
                            int[] back = null;
                            for (int k = 0; k < doors[t].size(); k++) {
                                int[] q = (int[]) doors[t].elementAt(k);
                                if (q[2] == in[2] && q[3] == in[3])
                                    back = q;
                            }
                            assertNotNull(at + ": a door stands at the entrance", back);
                            if (links(t, s))
                                assertEquals(at + ": the entrance leads back", s, remap(t, a, back[5]));
                            // The door at the arrival must need a different key than the one used
                            // to come in, so a key held through the change does not bounce the
                            // hero back.
                            assertTrue(at + ": the entrance needs another key than the way in", back[4] != r[4]);
                            if (live[t] == 0 && live[s] < 3) {
                                live[t] = live[s] + 1;
                                grew = true;
                            }
                        }
                    }
                }
            }
        }
        // Every link in sceneLinks must have been used by some door at some step.
        for (int s = 0; s < n; s++) {
            for (int i = 0; i < BattleLogic.sceneLinks[s].length; i++)
                assertTrue("a door of scene " + s + " leads to " + BattleLogic.sceneLinks[s][i], used[s][BattleLogic.sceneLinks[s][i]]);
        }
    }

    /** Walking to the marker's tile, in the scene each story step runs in, reaches the next step's trigger or an open door. */
    @Test
    public void everyMarkerTargetLeadsToATriggerOrAnOpenDoor() throws Exception {
        BattleLogic l = GameRun.logic();
        World w = l.world;
        Actor hero = GameRun.hero(), marker = w.sharedSlots[5];
        // The fields this test changes, saved so they can be restored afterwards.
        String[] keep = {"actionId", "goalDone", "actionType2", "rewardPending", "flagGrid"};
        Object[] saved = new Object[keep.length];
        synchronized (GameCanvas.canvas) {
            for (int i = 0; i < keep.length; i++)
                saved[i] = GameRun.get(l, keep[i]);
            GameRun.call(l, "allocFlags", new Class[0], new Object[0]);
            // Reads all 22 scene maps once, before the step loop.
            Vector[] recs = new Vector[22];
            for (int s = 0; s < 22; s++)
                recs[s] = records(s);
            try {
                // a step runs where its trigger stands, else where the step before closed its goal
                for (int id = 0, scene = 1, next = 1; id < BattleLogic.stepRecords.length; id++, scene = next) {
                    // A step runs in the scene holding a type 5 record whose r[5] is 128 | r,
                    // where triggerSteps[r] contains the step; if several match, the last one
                    // found wins.
                    for (int s = 0; s < 22; s++)
                        for (int q = 0; q < recs[s].size(); q++)
                            for (int r = 0; r < BattleLogic.triggerSteps.length; r++)
                                for (int k = 0; k < BattleLogic.triggerSteps[r].length; k++)
                                    if (BattleLogic.triggerSteps[r][k] == id && ((int[]) recs[s].elementAt(q))[1] == 5
                                            && ((int[]) recs[s].elementAt(q))[5] == (128 | r))
                                        scene = s;
                    l.carriedHero = hero;
                    GameRun.set(l, "phase", new Integer(scene));
                    GameRun.call(l, "enterMap", new Class[] {int.class}, new Object[] {new Integer(scene)});
                    // Reset to -1 before loadAction, so a value still negative afterwards means
                    // the step gives no marker target and is skipped.
                    GameRun.set(l, "chaseX", new Byte((byte) -1));
                    TalkTest.call("loadAction", id);
                    int type = TalkTest.num("actionType2");
                    // Step types 2 and 4 to 7 move the story on to goalScene; any other type stays
                    // in this scene.
                    next = type == 2 || type >= 4 && type <= 7 ? TalkTest.num("goalScene") : scene;
                    int cx = TalkTest.num("chaseX"), cy = TalkTest.num("chaseY");
                    if (cx < 0)
                        continue;
                    int[] lanes = BattleLogic.sceneRanges[scene];
                    // Moves the hero to the centre of the 16 px target tile, no further right than
                    // the world's width and inside the lane. For cy = 3 with lanes {5, 8}, min(56,
                    // 144) = 56 is raised to 80.
                    hero.setPos(Math.min(cx * 16 + 8, w.width), Math.max(lanes[0] * 16, Math.min(cy * 16 + 8, lanes[1] * 16 + 16)));
                    w.camera.moveTo(hero.posX, hero.posY, 100, 100);
                    w.camera.x = Math.min(w.camera.x, w.width - w.camera.width);
                    // Runs one actor update with the hero in place, before the marker is checked.
                    GameRun.call(l, "moveActors", new Class[0], new Object[0]);
                    String at = "step " + id + ": " + cx + "," + cy + " of scene " + scene;
                    assertFalse(at + ": the marker hides", marker.visible);
                    boolean reached = id >= 60; // 60 and 61 lead on by the boss's defeat and the ending
                    // Hero box 0 against box 1 of layer 7 actors, hidden ones included. A trigger
                    // has a negative params[0], and its data must be the next step.
                    byte[] near = w.findOverlaps(hero, 0, w.layers[7], 1, -1, true, false);
                    for (int i = 0; i < near.length; i++)
                        reached |= w.layers[7][near[i]].params[0] < 0 && w.layers[7][near[i]].data == id + 1;
                    // Failing a trigger, any visible open door with data of 0 or more also counts.
                    near = w.findOverlaps(hero, 0, w.layers[7], 0, -1, true, true);
                    for (int i = 0; i < near.length; i++)
                        reached |= w.layers[7][near[i]].animIndex >= 5 && w.layers[7][near[i]].data >= 0;
                    assertTrue(at + " is the next step's trigger or an open door", reached);
                }
            } finally {
                GameRun.call(l, "clearChase", new Class[0], new Object[0]);
                for (int i = 0; i < keep.length; i++)
                    GameRun.set(l, keep[i], saved[i]);
                // Clears waves and returns to the town, so the wait below can confirm the game is
                // back in scene 0.
                GameRun.set(l, "waves", new short[0][]);
                TalkTest.call("startMapChange", 0);
            }
        }
        assertTrue(waitScene(0));
    }
}
