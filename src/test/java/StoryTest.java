import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Interaction in town, the score of step 61 and the ending. */
public class StoryTest {
    static int FIRE;

    @BeforeClass
    public static void startGame() throws Exception {
        TalkTest.startGame();
        FIRE = TalkTest.FIRE;
    }

    static BattleLogic l() {
        return GameRun.logic();
    }

    static void call0(String name) throws Exception {
        GameRun.call(l(), name, new Class[0], new Object[0]);
    }

    static short[] items() throws Exception {
        return (short[]) GameRun.get(l(), "itemCounts");
    }

    static Actor trigger(int code) {
        Actor[] a = l().world.layers[7];
        for (int i = 0; i < a.length; i++) {
            if (a[i].type == 5 && (a[i].params[0] & 0xff) == (128 | code)) {
                return a[i];
            }
        }
        return null;
    }

    /** The story at step id, its goal reached (stage 1, no prompt due), entered into scene m from scene from. */
    static void enter(int id, int from, int m) throws Exception {
        synchronized (GameCanvas.canvas) {
            GameRun.set(l(), "actionId", Byte.valueOf((byte) id));
            GameRun.set(l(), "goalDone", Byte.valueOf((byte) 1));
            GameRun.set(l(), "actionType2", Byte.valueOf((byte) 0));
            GameRun.set(l(), "hintsShown", Byte.valueOf((byte) 31));
            GameRun.set(l(), "phase", Integer.valueOf(from));
        }
        TalkTest.scene(m);
    }

    @Test
    public void fireBesideAPersonInTownStartsItsStepAndTheMarkerLeads() throws Exception {
        TalkTest.town(38, 1);
        final Actor person;
        synchronized (GameCanvas.canvas) {
            person = trigger(4);
            assertEquals(39, person.data);
            // the next step's indicator stands over its trigger
            assertNotNull(person.attached);
            assertEquals(22, person.attached.type);
            GameRun.hero().setPos(person.posX - 20, person.posY);
            GameRun.hero().facing = 2;
        }
        GameRun.tap(FIRE);
        TalkTest.state(1);
        synchronized (GameCanvas.canvas) {
            assertEquals(39, TalkTest.num("actionId"));
            assertEquals(41, person.data);
            assertNull(person.attached);
            // record 39: goal 6, 2 kills in scene 12; flag of scene 0's link 12 set to 2; marker at 11, 13
            assertEquals(6, TalkTest.num("actionType2"));
            assertEquals(12, TalkTest.num("goalScene"));
            assertEquals(2, TalkTest.num("goalTarget"));
            assertEquals(2, ((byte[][]) GameRun.get(l(), "flagGrid"))[0][14]);
            assertEquals(11, TalkTest.num("chaseX"));
            assertEquals(13, TalkTest.num("chaseY"));
        }
        TalkTest.talkThrough();
        final Actor marker = l().world.sharedSlots[5];
        TalkTest.until("marker shows", new GameRun.Condition() {
            public boolean holds() {
                return marker.visible;
            }
        });
        // the target lies left of the screen: the marker points left
        assertEquals(0, marker.frameIndex);
        synchronized (GameCanvas.canvas) {
            GameRun.hero().setPos(11 * 16 + 8, 13 * 16 + 8);
        }
        TalkTest.until("marker hides at the target", new GameRun.Condition() {
            public boolean holds() {
                return !marker.visible;
            }
        });
    }

    @Test
    public void afterStepNineIsLostTheHeroLeavesTheFightAndTheNextStepHealsHim() throws Exception {
        enter(8, 2, 3);
        // Step 8's marker leads to step 9's trigger (45,9), inside scene 3's fight area: the hero
        // walks there (no wave comes on the way); step 9's talk loads the scene anew where he
        // stands, and its waves beat him.
        synchronized (GameCanvas.canvas) {
            GameRun.set(l(), "maxActors", Integer.valueOf(0));
            l().world.layers[5] = new Actor[0];
            GameRun.hero().setPos(24, 152);
        }
        GameRun.press(GameRun.action(Canvas.RIGHT), 7000);
        TalkTest.state(1);
        assertEquals(9, TalkTest.num("actionId"));
        TalkTest.talkThrough();
        TalkTest.state(0);
        synchronized (GameCanvas.canvas) {
            assertEquals(3, TalkTest.num("phase"));
            assertTrue("waves come", ((short[][]) GameRun.get(l(), "waves")).length > 0);
            assertEquals(3, TalkTest.num("maxActors"));
            assertEquals(45, GameRun.hero().posX / 16);
            GameRun.hero().stats[0] = 1;
        }
        // Step 9 (survive in scene 3) closes as the hero falls.
        assertTrue(GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameCanvas.state == 1;
            }
        }, 30000));
        assertEquals(10, TalkTest.num("actionId"));
        TalkTest.talkThrough();
        TalkTest.state(0);
        final Actor next;
        synchronized (GameCanvas.canvas) {
            assertEquals("in town, where no enemy strikes", 0, TalkTest.num("phase"));
            next = trigger(4);
            assertEquals(11, next.data);
            GameRun.hero().setPos(next.posX - 60, next.posY);
        }
        // Walking onto the trigger of the step after a closed one starts it.
        GameRun.press(GameRun.action(Canvas.RIGHT), 600);
        TalkTest.state(1);
        assertEquals(11, TalkTest.num("actionId"));
        assertEquals(100, GameRun.hero().stats[0]);
        TalkTest.talkThrough();
    }

    /**
     * Steps 18, 21, 26 and 60 count kills or cleared waves only once their trigger, 4 tiles inside a
     * shut scene, is claimed: their talks load the scene anew there, waves and all.
     */
    @Test
    public void aFightStepsWavesAllComeAfterItsTriggerIsClaimed() throws Exception {
        int[][] steps = {{18, 8}, {21, 9}, {26, 11}, {60, 5}};
        for (int i = 0; i < steps.length; i++) {
            enter(steps[i][0] - 1, 0, steps[i][1]);
            synchronized (GameCanvas.canvas) {
                // Every wave came and was beaten before the hero walked on to the trigger.
                GameRun.set(l(), "waves", new short[0][]);
                l().world.layers[5] = new Actor[0];
            }
            GameRun.press(GameRun.action(Canvas.RIGHT), 600);
            TalkTest.state(1);
            assertEquals(steps[i][0], TalkTest.num("actionId"));
            TalkTest.talkThrough();
            TalkTest.state(0);
            synchronized (GameCanvas.canvas) {
                assertEquals(steps[i][1], TalkTest.num("phase"));
                assertEquals("step " + steps[i][0] + "'s two wave records", 2, ((short[][]) GameRun.get(l(), "waves")).length);
                assertEquals(4, GameRun.hero().posX / 16);
            }
        }
    }

    /** Scene 14's one door opens with step 38 (town trigger 19,7): step 37's talk takes the hero there. */
    @Test
    public void stepThirtySevenLeadsOutOfSceneFourteenToStepThirtyEight() throws Exception {
        enter(36, 6, 14);
        synchronized (GameCanvas.canvas) {
            GameRun.set(l(), "waves", new short[0][]);
            l().world.layers[5] = new Actor[0];
            GameRun.hero().setPos(24, 120);
        }
        GameRun.press(GameRun.action(Canvas.RIGHT), 600);
        TalkTest.state(1);
        assertEquals(37, TalkTest.num("actionId"));
        TalkTest.talkThrough();
        TalkTest.state(1);
        assertEquals(38, TalkTest.num("actionId"));
        assertEquals(0, TalkTest.num("phase"));
        TalkTest.talkThrough();
        assertEquals("scene 14's door is open", 1, l().flagGrid[14][0]);
    }

    @Test
    public void fireBesideTheShopGivesPotionsOnlyWhenRunOut() throws Exception {
        TalkTest.town(0, 1);
        synchronized (GameCanvas.canvas) {
            items()[0] = 5;
            items()[1] = 1;
            items()[2] = 5;
            Actor shop = trigger(10);
            GameRun.hero().setPos(shop.posX + 24, shop.posY);
            GameRun.hero().facing = 6;
        }
        GameRun.tap(FIRE);
        TalkTest.state(1);
        assertEquals(98, TalkTest.num("talkId"));
        assertTrue(TalkTest.shown().startsWith("Here, take"));
        TalkTest.talkThrough();
        synchronized (GameCanvas.canvas) {
            assertEquals(5, items()[0]);
            assertEquals(3, items()[1]);
            assertEquals(5, items()[2]);
            assertEquals(0, TalkTest.num("actionId"));
        }
        GameRun.tap(FIRE);
        TalkTest.state(1);
        TalkTest.talkThrough();
        synchronized (GameCanvas.canvas) {
            assertEquals(3, items()[1]);
            String[] notes = BattleLogic.notices;
            assertEquals("\u7528\u5b8c\u624d\u53ef\u4ee5\u518d\u9886\u3002", notes[notes.length - 1]);
        }
    }

    @Test
    public void flagsAndTargetsFollowTheTables() throws Exception {
        synchronized (GameCanvas.canvas) {
            GameRun.set(l(), "actionId", Byte.valueOf((byte) 20));
            // smallest id of the row above the current step
            assertEquals(23, ((Integer) GameRun.call(l(), "nextActionFor", new Class[] {int.class}, new Object[] {Integer.valueOf(128 | 4)})).intValue());
            assertEquals(-1, ((Integer) GameRun.call(l(), "nextActionFor", new Class[] {int.class}, new Object[] {Integer.valueOf(3)})).intValue());
            // record 47: goal 2 (goalSilent, scene, count), 2 pairs, a marker
            TalkTest.call("loadAction", 47);
            assertEquals(2, TalkTest.num("actionType2"));
            assertEquals(20, TalkTest.num("goalSilent"));
            assertEquals(16, TalkTest.num("goalScene"));
            assertEquals(1, TalkTest.num("goalTarget"));
            byte[][] grid = (byte[][]) GameRun.get(l(), "flagGrid");
            assertEquals(2, grid[0][5]);
            assertEquals(2, grid[17][0]);
            assertEquals(19, TalkTest.num("chaseX"));
            call0("clearChase");
            Actor door = l().world.templates[5].copy();
            door.data = 1;
            grid[TalkTest.num("phase")][0] = 0;
            GameRun.call(l(), "refreshFlag", new Class[] {Actor.class}, new Object[] {door});
            assertFalse(door.visible);
            grid[TalkTest.num("phase")][0] = 2;
            GameRun.call(l(), "refreshFlag", new Class[] {Actor.class}, new Object[] {door});
            assertTrue(door.visible);
            assertEquals(6, door.animIndex);
            assertEquals(2, door.drawMode);
            GameRun.set(l(), "actionType2", Byte.valueOf((byte) 0));
            GameRun.set(l(), "goalDone", Byte.valueOf((byte) 1));
        }
    }

    static void ending(int hits, int best) throws Exception {
        synchronized (GameCanvas.canvas) {
            l().hitCount = hits;
            TalkTest.call("startAction", 61);
        }
        TalkTest.state(1);
        TalkTest.talkThrough();
        TalkTest.state(8);
        TalkTest.until("ending talk", new GameRun.Condition() {
            public boolean holds() {
                return l().talkBox != null;
            }
        });
        int slot = 56 + ((Integer) GameRun.call(l(), "getLevelIndex", new Class[0], new Object[0])).intValue();
        assertEquals(best, GameCanvas.loadByte(slot));
        assertEquals(0, l().hitCount);
    }

    @Test
    public void stepSixtyOneKeepsTheBestScoreAndTheEndingReturnsToTheMenu() throws Exception {
        ending(30, 70);
        synchronized (GameCanvas.canvas) {
            assertTrue(TalkTest.shown().startsWith("The cult is broken"));
            assertFalse(GameCanvas.widgets[0].visible);
        }
        GameRun.tap(FIRE);
        assertEquals(8, GameCanvas.state);
        GameRun.sleep(2600);
        GameRun.tap(FIRE);
        TalkTest.state(2);
        // New game: back to play; a lower score after it keeps the best
        GameRun.tap(FIRE);
        TalkTest.opening();
        ending(60, 70);
        GameRun.sleep(2600);
        GameRun.tap(FIRE);
        TalkTest.state(2);
        // back on it (the game begun by New game) does not resume the finished game
        GameRun.tap(-7);
        GameRun.sleep(300);
        assertEquals(2, GameCanvas.state);
        GameRun.tap(FIRE);
        TalkTest.opening();
    }
}
