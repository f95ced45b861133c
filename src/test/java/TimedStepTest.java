import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Goal type 8 (a timed wait): the step waits on the canvas's timer that restartTimer starts.
 * In a class of its own, since the step's end starts the next step's talk.
 */
public class TimedStepTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRun.start();
    }

    @Test
    public void aTimedStepWaitsOutTheCanvasTimerThenCloses() throws Exception {
        synchronized (GameCanvas.canvas) {
            FightTest.arena(-1, 0);
            // Step 1 is a timed wait (goal type 8) whose record gives 41 ticks.
            GameRun.call(GameRun.logic(), "loadAction", new Class[] {int.class}, new Object[] {Integer.valueOf(1)});
            assertEquals(8, ((Byte) WaveTest.get("actionType2")).byteValue());
            assertEquals(0, ((Byte) WaveTest.get("goalDone")).byteValue());
        }
        assertTrue("the wait starts on the canvas timer", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                try {
                    return GameCanvas.transitionTimer > 0 && ((Byte) WaveTest.get("goalTarget")).byteValue() == 39;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 3000));
        assertTrue("the step closes once the timer has run out", GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                try {
                    return GameCanvas.transitionTimer == 0 && ((Byte) WaveTest.get("actionId")).byteValue() != 1;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 5000));
    }
}
