import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRun.start();
    }

    @Test
    public void theMidletReachesPlayWithTheHeroInTheFirstScene() throws Exception {
        synchronized (GameCanvas.canvas) {
            assertEquals(0, GameCanvas.state);
            assertEquals(240, GameCanvas.screenWidth);
            assertEquals(0, GameRun.hero().type);
            assertEquals(3, GameRun.hero().layer);
            assertEquals(1, ((Integer) GameRun.get(GameRun.logic(), "phase")).intValue());
            assertEquals(9, BattleLogic.animNames.length);
            assertNotNull(BattleLogic.animNames[0]);
            assertTrue(GameCanvas.widgets.length >= 7);
        }
    }
}
