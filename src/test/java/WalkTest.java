/*
 * Drives the running game with real key presses and checks where the hero and the camera end up.
 * Before each test the hook waits for play, switches to the town with startMapChange if the
 * logic's phase is not 0, waits for the load, then places the hero at 400,150. The helpers that
 * touch game objects take the canvas lock so they never read or write in the middle of a game-loop
 * update. hold presses a key, waits, releases it, and then waits again so positions have settled
 * before anything is read.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The d-pad walks the hero inside the scene's lane rows; the camera follows and leads. */
public class WalkTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRun.start();
    }

    /** The town (scene 0): no enemies, no waves, triggers only on the fire key. */
    @Before
    public void inTown() throws Exception {
        // Waits up to 20 s for state 0, a finished load and a hero with links before reading the
        // logic's phase.
        assertTrue("play", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameCanvas.state == 0 && GameCanvas.loaded && GameRun.hero().links != null;
            }
        }, 20000));
        synchronized (GameCanvas.canvas) {
            // The map changes only when the phase is not already 0; the wait below covers both
            // cases.
            if (phase() != 0) {
                GameRun.call(GameRun.logic(), "startMapChange", new Class[] {int.class}, new Object[] {new Integer(0)});
            }
        }
        assertTrue("town loaded", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameCanvas.state == 0 && GameCanvas.loaded && phase() == 0;
            }
        }, 20000));
        place(400, 150);
    }

    static int phase() {
        try {
            return ((Integer) GameRun.get(GameRun.logic(), "phase")).intValue();
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked so phase() can be called inside
            // Condition.holds, which declares no exceptions.
            throw new RuntimeException(e.toString());
        }
    }

    static void place(int x, int y) throws Exception {
        synchronized (GameCanvas.canvas) {
            Actor h = GameRun.hero();
            h.setPos(x, y);
            h.stats[0] = 100;
            // The camera moves with the hero so lead and edge checks never start from where an
            // earlier test left it.
            GameRun.logic().world.camera.moveTo(x, y, 100, 100);
        }
        // Gives the game loop a few frames with the new position before a test reads it.
        GameRun.sleep(300);
    }

    static void hold(int gameAction, int ms) throws Exception {
        int key = GameRun.action(gameAction);
        GameCanvas.canvas.keyPressed(key);
        GameRun.sleep(ms);
        GameCanvas.canvas.keyReleased(key);
        // The 600 ms after release lets the walk stop and the camera catch up before positions are
        // asserted.
        GameRun.sleep(600);
    }

    static int heroX() {
        synchronized (GameCanvas.canvas) {
            return GameRun.hero().posX;
        }
    }

    static int heroY() {
        synchronized (GameCanvas.canvas) {
            return GameRun.hero().posY;
        }
    }

    static int cameraLead() {
        synchronized (GameCanvas.canvas) {
            // Positive when the camera's centre is right of the hero: centre 460 with the hero at
            // 430 gives a lead of 30.
            return GameRun.logic().world.camera.centerX() - GameRun.hero().posX;
        }
    }

    @Test
    public void theDpadWalksTheHeroAndTheCameraFollowsAhead() throws Exception {
        int x = heroX(), y = heroY();
        hold(Canvas.RIGHT, 800);
        assertTrue("walked right", heroX() > x + 20);
        assertEquals("stays on its row", y, heroY());
        // Facing is 2 after walking right and 6 after walking left.
        assertEquals(2, GameRun.hero().facing);
        assertTrue("camera leads right: " + cameraLead(), cameraLead() > 20);
        x = heroX();
        hold(Canvas.LEFT, 800);
        assertTrue("walked left", heroX() < x - 20);
        assertEquals(6, GameRun.hero().facing);
        assertTrue("camera leads left: " + cameraLead(), cameraLead() < -20);
        y = heroY();
        hold(Canvas.DOWN, 300);
        assertTrue("walked down", heroY() > y);
        y = heroY();
        hold(Canvas.UP, 300);
        assertTrue("walked up", heroY() < y);
    }

    @Test
    public void theLaneRowsBoundTheWalk() throws Exception {
        // lanes[0] and lanes[1] are the top and bottom rows; y is bounded by lanes[0]*laneH and
        // (lanes[1]+1)*laneH, so rows 2..4 with laneH 30 give 60 to 150. The long holds reach both
        // bounds.
        int[] lanes = BattleLogic.sceneRanges[0];
        int laneH = GameRun.logic().world.laneHeight;
        hold(Canvas.UP, 2500);
        assertEquals("top of the top row", lanes[0] * laneH, heroY());
        hold(Canvas.DOWN, 3000);
        assertEquals("bottom of the bottom row", (lanes[1] + 1) * laneH, heroY());
    }

    @Test
    public void theWorldEdgesStopTheHeroAndTheCamera() throws Exception {
        place(40, 150);
        hold(Canvas.LEFT, 1200);
        assertEquals("clampToScreen's left bound", 6, heroX());
        assertEquals(0, GameRun.logic().world.camera.x);
        final World w = GameRun.logic().world;
        place(w.width - 40, 150);
        hold(Canvas.RIGHT, 1200);
        // The right stop is the world width itself, while the left stop is 6.
        assertEquals(w.width, heroX());
        GameRun.sleep(300);
        // The camera stops at width minus its own width, so its view ends exactly at the world's
        // right edge.
        assertEquals(w.width - w.camera.width, w.camera.x);
        place(400, 150);
    }
}
