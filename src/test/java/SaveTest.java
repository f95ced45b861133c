/*
 * Checks that claiming a story step writes progress to the "save" record store, and that a later
 * new start restores it. The first test sets story fields by reflection through GameRun and pushes
 * scene 3. It claims the step-4 trigger with key presses, then decodes record 1 as sixteen shorts
 * followed by 128 bytes and compares item counts, tile position, step bytes and a flag. It then
 * cancels the gate box, changes the in-memory values and restarts through menu keys, expecting a
 * new BattleLogic that carries the saved values. The second test checks that saveProgress writes
 * the last flag to byte 55 and leaves byte 56 alone.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Progress saved to the record store when a story step is claimed, read back on a new start. */
public class SaveTest {
    @Before
    public void startGame() throws Exception {
        GameRun.start();
    }

    @After
    public void leaveTheTown() throws Exception {
        new HudTest().battleScene();
    }

    /**
     * Play counts as ready once the canvas is in state 0, loaded, and no transition is running;
     * the wait returns false after 5000 ms.
     */
    private static boolean waitPlay() throws InterruptedException {
        return GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameCanvas.state == 0 && GameCanvas.loaded && GameRun.logic().transitionMode == 0;
            }
        }, 5000);
    }

    @Test
    public void aNewStartContinuesWithTheSavedItemsPlaceStepAndFlags() throws Exception {
        BattleLogic l = GameRun.logic();
        // All edits are made while holding the canvas monitor, so any code synchronized on it sees
        // them together.
        synchronized (GameCanvas.canvas) {
            // Story step 3 done: the town, where the trigger of step 4 waits.
            GameRun.set(l, "hintsShown", Byte.valueOf((byte) 31));
            GameRun.set(l, "actionId", Byte.valueOf((byte) 3));
            GameRun.set(l, "goalDone", Byte.valueOf((byte) 1));
            GameRun.set(l, "phase", Integer.valueOf(0));
            GameCanvas.pushScene(3);
        }
        assertTrue(waitPlay());
        byte[][] flags;
        synchronized (GameCanvas.canvas) {
            Actor trigger = null;
            // Picks the step-4 trigger: a type-5 actor whose first parameter is negative and whose
            // data is 4; if several match, the last one wins.
            for (int i = 0; i < l.world.layers[7].length; i++) {
                Actor a = l.world.layers[7][i];
                if (a.type == 5 && a.params[0] < 0 && a.data == 4) {
                    trigger = a;
                }
            }
            assertNotNull(trigger);
            // Distinct item counts and a flag value of 2 make each field recognisable in the saved
            // bytes.
            short[] counts = (short[]) GameRun.get(l, "itemCounts");
            counts[0] = 3;
            counts[1] = 4;
            counts[2] = 5;
            flags = (byte[][]) GameRun.get(l, "flagGrid");
            flags[5][0] = 2;
            GameRun.hero().stats[0] = 100;
            // The hero stands 48 pixels right of the trigger, so the short LEFT press turns him
            // toward it before FIRE.
            GameRun.hero().setPos(trigger.posX + 48, trigger.posY);
        }
        // Face the trigger from just outside it and press fire: the step is claimed and saved.
        GameRun.press(GameRun.action(Canvas.LEFT), 60);
        GameRun.press(GameRun.action(Canvas.FIRE), 200);
        int tileX, tileY;
        synchronized (GameCanvas.canvas) {
            assertNotNull("step 4 claimed", l.claimedTrigger);
            // The tile position is read after the claim, because that is the position the record
            // is compared against.
            tileX = GameRun.hero().posX / l.world.tileWidth;
            tileY = GameRun.hero().posY / l.world.tileHeight;
        }
        RecordStore rs = RecordStore.openRecordStore("save", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Record 1 is read as 16 big-endian shorts, then 128 bytes; c[8] and c[9] must hold the
        // hero's tile, and b[0] and b[2] the values 3 and 1 set above for actionId and goalDone.
        short[] c = new short[16];
        for (int i = 0; i < c.length; i++) {
            c[i] = in.readShort();
        }
        byte[] b = new byte[128];
        in.readFully(b);
        assertEquals(3, c[0]);
        assertEquals(4, c[1]);
        assertEquals(5, c[2]);
        assertEquals(tileX, c[8]);
        assertEquals(tileY, c[9]);
        assertEquals(3, b[0]);
        assertEquals(1, b[2]);
        // Flags are stored row after row from byte 13, so row 5, column 0 comes after rows 0 to 4;
        // for example, five rows of 4 flags give slot 13 + 20 = 33.
        int slot = 13;
        for (int i = 0; i < 5; i++) {
            slot += flags[i].length;
        }
        assertEquals("door flag of row 5", 2, b[slot]);

        // With a save the step's gate box asks first: cancel.
        if (GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.logic().choiceMenu != null;
            }
        }, 1000)) {
            // DOWN then FIRE selects the second entry of the gate box, which cancels it.
            GameRun.tap(GameRun.action(Canvas.DOWN));
            GameRun.tap(GameRun.action(Canvas.FIRE));
        }
        // Setting count 0 to 9 and clearing the door flag in memory shows that the values after
        // the restart come from the record, not from the old logic.
        synchronized (GameCanvas.canvas) {
            ((short[]) GameRun.get(l, "itemCounts"))[0] = 9;
            flags[5][0] = 0;
        }
        assertTrue("controls slid (see PauseTest)", waitPlay());
        // Key code -6 followed by FIRE, DOWN and FIRE goes through the menu to a start that reads
        // the save; assertNotSame confirms the logic is a fresh instance.
        GameRun.tap(-6);
        GameRun.tap(GameRun.action(Canvas.FIRE));
        GameRun.tap(GameRun.action(Canvas.DOWN));
        GameRun.tap(GameRun.action(Canvas.FIRE));
        assertTrue(waitPlay());
        synchronized (GameCanvas.canvas) {
            BattleLogic n = GameRun.logic();
            assertNotSame(l, n);
            short[] counts = (short[]) GameRun.get(n, "itemCounts");
            assertEquals(3, counts[0]);
            assertEquals(4, counts[1]);
            assertEquals(5, counts[2]);
            assertEquals(3, ((Byte) GameRun.get(n, "actionId")).intValue());
            assertEquals("town scene", 0, ((Integer) GameRun.get(n, "phase")).intValue());
            assertEquals(2, ((byte[][]) GameRun.get(n, "flagGrid"))[5][0]);
            assertEquals(tileX, GameRun.hero().posX / n.world.tileWidth);
            assertEquals(tileY, GameRun.hero().posY / n.world.tileHeight);
        }
    }

    @Test
    public void theFlagsEndBeforeTheBestScoreSlots() throws Exception {
        // Byte 55 must receive the grid's last flag while byte 56 keeps the value stored there, so
        // the flags end right before the best-score bytes.
        BattleLogic l = GameRun.logic();
        synchronized (GameCanvas.canvas) {
            byte[][] flags = (byte[][]) GameRun.get(l, "flagGrid");
            byte[] last = flags[flags.length - 1];
            byte keep = last[last.length - 1];
            byte score = GameCanvas.loadByte(56);
            last[last.length - 1] = 7;
            GameCanvas.storeByte(56, 77);
            GameRun.call(l, "saveProgress", new Class[0], new Object[0]);
            assertEquals(7, GameCanvas.loadByte(55));
            assertEquals("best score kept", 77, GameCanvas.loadByte(56));
            // The original flag and score byte are put back and saved again, so later tests see
            // the store as it was.
            last[last.length - 1] = keep;
            GameCanvas.storeByte(56, score);
            GameRun.call(l, "saveProgress", new Class[0], new Object[0]);
        }
    }
}
