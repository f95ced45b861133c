/*
 * Tests the commands that leave play and come back through update() state 0, checking
 * GameCanvas.previousState and that the buttons are rebuilt. The game and its waits come from
 * TalkTest: state(n) is used after each key to wait for state n. Keys -6 and -7 are the soft keys;
 * -7 is the right one that backs out. backTo0 is called after each return: it checks, once state 0
 * is reached, that previousState names the state left and that the 7 play buttons are back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The commands that come back through update() state 0 (previousState). */
public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        TalkTest.startGame();
    }

    static BattleLogic l() {
        return GameRun.logic();
    }

    static void backTo0(int from) throws Exception {
        TalkTest.state(0);
        synchronized (GameCanvas.canvas) {
            assertEquals(from, GameCanvas.previousState);
            assertEquals(7, GameCanvas.widgets.length);
        }
    }

    @Test
    public void newGameCommandStartsTheOpeningTalkWithFullHealth() throws Exception {
        // -6 opens the pause box (state 7); fire goes to the main menu (2); fire again starts a
        // new game into a talk (state 1).
        GameRun.tap(-6);
        TalkTest.state(7);
        GameRun.tap(TalkTest.FIRE);
        TalkTest.state(2);
        GameRun.tap(TalkTest.FIRE);
        TalkTest.state(1);
        synchronized (GameCanvas.canvas) {
            // The new game's talk is id 99 with pendingAction2 7, the panel holds two images and
            // HP and stats[2] start at 100.
            assertEquals(7, TalkTest.num("pendingAction2"));
            assertEquals(99, TalkTest.num("talkId"));
            assertEquals(2, l().dialogPanel.images.length);
            assertEquals(100, GameRun.hero().stats[0]);
            assertEquals(100, GameRun.hero().stats[2]);
        }
        TalkTest.opening();
        // Back from the main menu: the pause box over the still game, not over black
        GameRun.tap(-6);
        TalkTest.state(7);
        GameRun.tap(TalkTest.FIRE);
        TalkTest.state(2);
        // From the main menu -7 goes back to the pause box. Point (20, 10) is not black, so the
        // paused game is drawn under it.
        GameRun.tap(-7);
        TalkTest.state(7);
        GameRun.sleep(200);
        synchronized (GameCanvas.canvas) {
            assertTrue(GameRun.shown(20, 10) != 0);
        }
        GameRun.tap(-7);
        TalkTest.state(0);
    }

    @Test
    public void bagAndPauseComeBackWithTheirButtonsRebuilt() throws Exception {
        // -7 from play opens the bag (state 4) with more than two panel images. Leaving it must
        // clear the item names and reset textIndex to 0.
        GameRun.tap(-7);
        TalkTest.state(4);
        assertTrue(l().dialogPanel.images.length > 2);
        GameRun.tap(-7);
        backTo0(4);
        synchronized (GameCanvas.canvas) {
            assertEquals(2, l().dialogPanel.images.length);
            assertEquals(0, l().itemNames.length);
            assertEquals(0, l().textIndex);
        }
        GameRun.tap(-6);
        TalkTest.state(7);
        // The pause box has no widgets, so returning must build all 7 again.
        assertEquals(0, GameCanvas.widgets.length);
        GameRun.tap(-7);
        backTo0(7);
    }

    @Test
    public void givingUpAfterDefeatReloadsTheSceneWithThePlayButtons() throws Exception {
        synchronized (GameCanvas.canvas) {
            GameRun.set(l(), "hintsShown", Byte.valueOf((byte) 31));
            // HP 0 plus action 16 leads to the countdown (state 11) with 3 widgets. -7 gives up,
            // back to play at 100 HP.
            GameRun.hero().stats[0] = 0;
            GameRun.call(l(), "setAction", new Class[] {Actor.class, int.class, int.class},
                    new Object[] {GameRun.hero(), Integer.valueOf(16), Integer.valueOf(0)});
        }
        TalkTest.state(11);
        assertEquals(3, GameCanvas.widgets.length);
        GameRun.tap(-7);
        backTo0(3);
        assertEquals(100, GameRun.hero().stats[0]);
    }

    @Test
    public void leavingStatesTenToThirteenRebuildsTheButtons() throws Exception {
        // For each of states 10 to 13 the buttons are cleared before returning, so backTo0 proves
        // state 0 rebuilds them itself.
        for (int s = 10; s <= 13; s++) {
            synchronized (GameCanvas.canvas) {
                GameCanvas.setState(s);
            }
            TalkTest.state(s);
            synchronized (GameCanvas.canvas) {
                GameCanvas.clearButtons();
                GameCanvas.setState(0);
            }
            backTo0(s);
        }
    }
}
