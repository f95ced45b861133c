/*
 * Drives the story talk system through GameRun's key taps and reflective field access, and
 * supplies helpers that StoryTest also calls. The helpers poll the canvas: state() waits until a
 * state has been entered, next() fires once a line is fully shown, and talkThrough() and opening()
 * repeat it until play resumes. scene() and town() move the hero to another scene through
 * startMapChange. calm() runs before each test and clears enemies, waves, prompts, the goal and
 * pause. The tests cover the new-game opening, talks started by fire or by a step, sliding talk
 * actors, automatic jumps, one-time prompts, drawing of the talk box and runTalk's header parsing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Story talk, its header, scripted scenes and the one-time prompts. */
public class TalkTest {
    /**
     * Key code of the FIRE game action, looked up once after the game starts and reused by every
     * tap.
     */
    static int FIRE;

    @BeforeClass
    public static void startGame() throws Exception {
        GameRun.start();
        FIRE = GameRun.action(Canvas.FIRE);
    }

    static BattleLogic l() {
        return GameRun.logic();
    }

    /**
     * Reads a field of the current logic by reflection as an int; byte, short and Integer fields
     * all work because each is a Number.
     */
    static int num(String field) throws Exception {
        return ((Number) GameRun.get(l(), field)).intValue();
    }

    static void until(final String what, GameRun.Condition c) throws Exception {
        assertTrue(what, GameRun.waitFor(c, 8000));
    }

    /** Waits until state s has been entered (its update() has run). */
    static void state(final int s) throws Exception {
        // The private "entered" field must equal s as well as state, which separates a state that
        // was only requested from one whose update has run.
        final java.lang.reflect.Field entered = GameCanvas.class.getDeclaredField("entered");
        entered.setAccessible(true);
        until("state " + s, new GameRun.Condition() {
            public boolean holds() {
                try {
                    return GameCanvas.state == s && entered.getInt(null) == s && GameCanvas.loaded;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** The text the talk box shows now. */
    static String shown() throws Exception {
        // An empty line array yields "", so startsWith checks fail instead of throwing.
        String[] lines = (String[]) GameRun.get(l().talkBox, "lines");
        return lines.length > 0 ? lines[0] : "";
    }

    /** Fire once the line is fully shown; no fire once the talk has ended (it would act in play). */
    static void next() throws Exception {
        until("line shown", new GameRun.Condition() {
            public boolean holds() {
                // talkStage 2 marks a fully shown line; leaving state 1 also ends the wait, so the
                // call returns once the talk is over.
                return GameCanvas.state != 1 || l().talkStage == 2;
            }
        });
        if (GameCanvas.state == 1) {
            GameRun.tap(FIRE);
        }
    }

    /** Fire until the talk has ended. */
    static void talkThrough() throws Exception {
        // At most 30 lines are fired through; a talk still open after that fails the assertion.
        for (int i = 0; i < 30 && GameCanvas.state == 1; i++) {
            next();
        }
        assertTrue(GameCanvas.state != 1);
    }

    /** Fires through talk 99 and story step 0's talk that follows it, back to play. */
    static void opening() throws Exception {
        // Each round either advances a talk line, returns once play resumes at step 0, or waits
        // 100 ms; 60 rounds without that outcome fail.
        for (int i = 0; i < 60; i++) {
            if (GameCanvas.state == 1) {
                next();
            } else if (GameCanvas.state == 0 && num("actionId") == 0) {
                return;
            } else {
                GameRun.sleep(100);
            }
        }
        fail("the opening did not end in play");
    }

    static void call(String name, int arg) throws Exception {
        GameRun.call(l(), name, new Class[] {int.class}, new Object[] {Integer.valueOf(arg)});
    }

    /** Moves the hero (once it has played a frame) to scene m, as a door does. */
    static void scene(int m) throws Exception {
        until("hero played", new GameRun.Condition() {
            public boolean holds() {
                // A non-null links field shows the hero has played a frame; only then is the scene
                // change requested.
                return GameCanvas.state == 0 && GameRun.hero().links != null;
            }
        });
        synchronized (GameCanvas.canvas) {
            // The change is requested under the canvas monitor, then state(0) waits until the new
            // scene is in play.
            call("startMapChange", m);
        }
        state(0);
    }

    /** Puts the hero into scene 0 (the town) with the story at step id. */
    static void town(int id, int stage) throws Exception {
        synchronized (GameCanvas.canvas) {
            // stage goes into goalDone: with 1 the step's goal counts as reached, with 0 the step
            // is still running.
            GameRun.set(l(), "actionId", Byte.valueOf((byte) id));
            GameRun.set(l(), "goalDone", Byte.valueOf((byte) stage));
            GameRun.set(l(), "actionType2", Byte.valueOf((byte) 0));
        }
        scene(0);
    }

    /**
     * Each test starts in play with the hero idle at full health and nothing due: no enemy, wave,
     * prompt, goal or pause, so no other talk can race the test's own.
     */
    @Before
    public void calm() throws Exception {
        until("play", new GameRun.Condition() {
            public boolean holds() {
                return GameCanvas.state == 0 && GameCanvas.loaded && l().talkBox == null
                        && GameRun.hero().links != null;
            }
        });
        synchronized (GameCanvas.canvas) {
            // hintsShown 31 marks the prompts as already shown, so none can open a talk during the
            // test.
            GameRun.set(l(), "hintsShown", Byte.valueOf((byte) 31));
            GameRun.set(l(), "actionType2", Byte.valueOf((byte) 0));
            GameRun.set(l(), "waves", new short[0][]);
            // The step jumps from 6 to 8, so layers 4, 5, 6 and 8 are emptied (4→5→6→8, then 9
            // ends the loop) and layer 7, where the tests look up triggers, is kept.
            for (int i = 4; i <= 8; i += i == 6 ? 2 : 1) {
                l().world.layers[i] = new Actor[0];
            }
            Actor hero = GameRun.hero();
            // stats[0] and stats[2] are set to 100 and stats[1] and stats[3] to 0, away from the
            // values 40, 100 and 3000 that promptsPopUpOnce uses to set off its prompts.
            hero.stats[0] = hero.stats[2] = 100;
            hero.stats[1] = hero.stats[3] = 0;
            GameCanvas.pauseRequested = false;
        }
    }

    /** New game from the main menu plays talk 99, then step 0's talk before any fight. */
    @Test
    public void newGameShowsTheOpeningTalkLineByLineAndItsHeaderApplies() throws Exception {
        // Key code -6 leads to state 7; FIRE there reaches the menu in state 2, and FIRE again
        // starts a new game in talk state 1.
        GameRun.tap(-6);
        state(7);
        GameRun.tap(FIRE);
        state(2);
        GameRun.tap(FIRE);
        state(1);
        synchronized (GameCanvas.canvas) {
            assertEquals(99, num("talkId"));
            assertTrue(shown().startsWith("Dawn"));
            assertNull(l().shownPortrait);
            // The afterTalk fields say where the talk leads: state 0 and action 0 after it, with
            // -1 meaning no scene change.
            assertEquals(0, l().afterTalkState);
            assertEquals(0, l().afterTalkAction);
            assertEquals(-1, l().afterTalkScene);
            assertEquals("no enemy before the story's first step", 0, l().world.layers[5].length);
        }
        next();
        synchronized (GameCanvas.canvas) {
            assertTrue(shown().startsWith("Up, boy"));
            // Each line can change the portrait and portraitOnLeft: bgImage with 1 here, portraitS
            // with 0 on the next line.
            assertSame(l().bgImage, l().shownPortrait);
            assertEquals(1, l().portraitOnLeft);
        }
        // The test waits for portraitReveal to reach 10 and the line to be fully shown before
        // firing on.
        until("portrait faded in", new GameRun.Condition() {
            public boolean holds() {
                return l().portraitReveal == 10 && l().talkStage == 2;
            }
        });
        next();
        synchronized (GameCanvas.canvas) {
            assertSame(l().portraitS, l().shownPortrait);
            assertEquals(0, l().portraitOnLeft);
        }
        next();
        // speaker 'B' gets its label before the text
        assertTrue(shown().startsWith("\u767e\u59d3 \uff1a Bandits"));
        next();
        // the hero stands on step 0's trigger: its talk follows, the waves with it
        until("step 0's talk", new GameRun.Condition() {
            public boolean holds() {
                try {
                    return num("actionId") == 0 && GameCanvas.state == 1 && l().talkStage == 2;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        synchronized (GameCanvas.canvas) {
            assertTrue(shown().startsWith("Wake up, boy"));
            assertEquals(1, num("phase"));
            assertEquals(0, GameRun.hero().posX / 16);
            assertEquals(100, GameRun.hero().stats[0]);
        }
        talkThrough();
        synchronized (GameCanvas.canvas) {
            // After step 0's talk actionType2 is 5, and waves may still be queued or already
            // spawned into layer 5, so the two counts are summed.
            assertEquals(5, num("actionType2"));
            assertTrue(((short[][]) GameRun.get(l(), "waves")).length + l().world.layers[5].length > 0);
        }
    }

    /** Fire at a step's trigger, "Go on" in the gate box: the talk starts on its first line. */
    @Test
    public void aTalkStartedWithFireShowsItsFirstLine() throws Exception {
        town(3, 1);
        synchronized (GameCanvas.canvas) {
            // Uses the same step-4 trigger match as SaveTest; the hero is placed 20 pixels left of
            // it, facing direction 2.
            Actor[] l7 = l().world.layers[7];
            for (int i = 0; i < l7.length; i++) {
                if (l7[i].type == 5 && l7[i].params[0] < 0 && l7[i].data == 4) {
                    GameRun.hero().setPos(l7[i].posX - 20, l7[i].posY);
                    GameRun.hero().facing = 2;
                }
            }
        }
        // Holding FIRE either opens the gate box or starts the talk directly; if the box is up, a
        // second FIRE takes the option selected by default.
        GameRun.press(FIRE, 200);
        until("gate or talk", new GameRun.Condition() {
            public boolean holds() {
                return l().choiceMenu != null || GameCanvas.state == 1;
            }
        });
        if (GameCanvas.state != 1) {
            GameRun.press(FIRE, 300);
        }
        state(1);
        until("text", new GameRun.Condition() {
            public boolean holds() {
                return l().talkStage == 2;
            }
        });
        assertTrue(shown().startsWith("The bridge is guarded"));
        talkThrough();
    }

    @Test
    public void talkActorsSlideInAndOutAndTheHeaderMovesToTheTown() throws Exception {
        synchronized (GameCanvas.canvas) {
            // The arrival tile is set before entering scene 1, which fixes where the hero lands.
            l().arrivalTileX = 1;
            l().arrivalTileY = 8;
        }
        scene(1);
        synchronized (GameCanvas.canvas) {
            call("startAction", 2);
        }
        state(1);
        final int[] x = new int[1];
        synchronized (GameCanvas.canvas) {
            // The talk places one type-19 actor in layer 9; its x position is kept to show it has
            // moved right by the time the text appears.
            assertEquals(1, l().world.layers[9].length);
            assertEquals(19, l().world.layers[9][0].type);
            x[0] = l().world.layers[9][0].posX;
        }
        until("actor slid in", new GameRun.Condition() {
            public boolean holds() {
                return l().talkStage == 2;
            }
        });
        assertTrue(l().world.layers[9][0].posX > x[0]);
        assertTrue(shown().startsWith("The market"));
        // Two lines end this talk; afterwards layer 9 is empty again and the hero is in the town
        // (phase 0).
        next();
        next();
        state(0);
        synchronized (GameCanvas.canvas) {
            assertEquals(0, l().world.layers[9].length);
            assertEquals(0, num("phase"));
            // arrived at the town door that leads back to scene 1
            assertEquals(0, GameRun.hero().posX / 16);
        }
    }

    @Test
    public void stepFiveJumpsByItselfBeforeItsTalk() throws Exception {
        town(4, 1);
        // the door to scene 2 leads to the step's trigger, beside the arrival below lane row 9
        synchronized (GameCanvas.canvas) {
            // Entering scene 2 at step 4 sets off step 5 without any key; the hero's y is sampled
            // on every poll until the talk state begins, which gives the height the jump starts
            // from.
            call("startMapChange", 2);
        }
        final int[] y = new int[1];
        until("step 5", new GameRun.Condition() {
            public boolean holds() {
                y[0] = GameRun.hero().posY;
                return GameCanvas.state == 1;
            }
        });
        final int y0 = y[0];
        // autoTalk 2 marks the automatic jump, and a smaller posY means the hero has risen above
        // where it began.
        until("jumping", new GameRun.Condition() {
            public boolean holds() {
                try {
                    return num("autoTalk") == 2 && GameRun.hero().posY < y0;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        until("jump ends, talk shows", new GameRun.Condition() {
            public boolean holds() {
                try {
                    return num("autoTalk") == 0 && l().talkStage == 2;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertTrue(GameRun.hero().posY / 16 <= 9);
        talkThrough();
        // After step 5's talk its goal 9 closes and step 6's talk follows, so that talk is fired
        // through too.
        until("goal 9 closes, step 6 follows", new GameRun.Condition() {
            public boolean holds() {
                try {
                    return num("actionId") == 6;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        talkThrough();
    }

    @Test
    public void stepFortyFourBringsTheMasterByItself() throws Exception {
        // Step 44 adds a type-11 enemy at the end of layer 5 by itself; once it appears, its
        // params[18] and guardChance 30 are checked.
        synchronized (GameCanvas.canvas) {
            call("startAction", 44);
        }
        until("master", new GameRun.Condition() {
            public boolean holds() {
                Actor[] a = l().world.layers[5];
                return a.length > 0 && a[a.length - 1].type == 11;
            }
        });
        synchronized (GameCanvas.canvas) {
            Actor master = l().world.layers[5][l().world.layers[5].length - 1];
            assertEquals(1, master.params[18]);
            assertEquals(30, num("guardChance"));
            assertEquals(0, num("autoTalk"));
        }
        talkThrough();
        synchronized (GameCanvas.canvas) {
            // Replaying talk 100 with pendingAction2 5 while step 44 runs must not add the enemy
            // again, so layer 5 is emptied first and must stay empty.
            l().world.layers[5] = new Actor[0];
            // The well's talk while the step runs brings no second master.
            GameRun.set(l(), "pendingAction2", Byte.valueOf((byte) 5));
            l().talkId = 100;
            GameCanvas.setState(1);
        }
        state(1);
        talkThrough();
        synchronized (GameCanvas.canvas) {
            assertEquals(0, l().world.layers[5].length);
            GameRun.set(l(), "guardChance", Byte.valueOf((byte) 100));
        }
    }

    @Test
    public void promptsPopUpOnce() throws Exception {
        synchronized (GameCanvas.canvas) {
            // Clearing hintsShown re-arms the prompts; health 40 sets off the first one, whose
            // talk carries pendingAction2 9.
            GameRun.set(l(), "hintsShown", Byte.valueOf((byte) 0));
            GameRun.hero().stats[0] = 40;
        }
        state(1);
        assertEquals(9, num("pendingAction2"));
        assertTrue(shown().startsWith("I am hurt"));
        talkThrough();
        synchronized (GameCanvas.canvas) {
            // stats[3] at 3000, and then stats[1] at 100, each set off one more prompt talk.
            GameRun.hero().stats[3] = 3000;
        }
        state(1);
        assertTrue(shown().startsWith("I am poisoned"));
        talkThrough();
        synchronized (GameCanvas.canvas) {
            GameRun.hero().stats[1] = 100;
        }
        state(1);
        assertTrue(shown().startsWith("My strength"));
        talkThrough();
        // Half a second later the game must still be in play with no prompt repeated and
        // hintsShown at 19; the stats are then restored.
        GameRun.sleep(500);
        synchronized (GameCanvas.canvas) {
            assertEquals(0, GameCanvas.state);
            assertEquals(19, num("hintsShown"));
            GameRun.hero().stats[0] = 100;
            GameRun.hero().stats[1] = 0;
            GameRun.hero().stats[3] = 0;
        }
    }

    @Test
    public void fireAtThePersonOfARunningStepShowsTheOtherTalkInTheBox() throws Exception {
        // Stage 0 keeps step 39 running; lastTriggerCode 128|4 marks the person's trigger as the
        // last one claimed.
        town(39, 0);
        synchronized (GameCanvas.canvas) {
            GameRun.set(l(), "lastTriggerCode", Byte.valueOf((byte) (128 | 4)));
            // The hero stands 20 pixels left of the centre of tile (36, 6): x = 36*16 + 8 - 20 =
            // 564, y = 6*16 + 8 = 104.
            GameRun.hero().setPos(36 * 16 + 8 - 20, 6 * 16 + 8);
            GameRun.hero().facing = 2;
            // Health 60 must read 100 once the talk starts, together with pendingAction2 1.
            GameRun.hero().stats[0] = 60;
        }
        GameRun.tap(FIRE);
        state(1);
        until("text", new GameRun.Condition() {
            public boolean holds() {
                return l().talkStage == 2;
            }
        });
        synchronized (GameCanvas.canvas) {
            assertEquals(1, num("pendingAction2"));
            assertEquals(100, GameRun.hero().stats[0]);
            assertTrue(shown().startsWith("Hello again"));
            // the box and its text are drawn: more of the text's blue shadow than with the box hidden
            int shown = blue();
            // The frame is drawn again with autoTalk 1, which hides the box, so the count of pure
            // blue pixels must drop.
            GameRun.set(l(), "autoTalk", Byte.valueOf((byte) 1));
            int hidden = blue();
            GameRun.set(l(), "autoTalk", Byte.valueOf((byte) 0));
            assertTrue(shown > hidden);
        }
        next();
        assertTrue(shown().startsWith("\u767e\u59d3 \uff1a Still here?"));
        talkThrough();
    }

    static int blue() {
        // Renders one frame of the logic into an off-screen 240×320 image and counts pixels whose
        // RGB, ignoring alpha, is exactly 0x0000ff.
        Image img = Image.createImage(240, 320);
        l().draw(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            n += (px[i] & 0xffffff) == 0x0000ff ? 1 : 0;
        }
        return n;
    }

    @Test
    public void runTalkReadsHeaderAndLetters() throws Exception {
        synchronized (GameCanvas.canvas) {
            GameRun.set(l(), "actionId", Byte.valueOf((byte) 1));
            GameRun.set(l(), "pendingAction2", Byte.valueOf((byte) 7));
            GameRun.set(l(), "talkId", Integer.valueOf(99));
            // runTalk on talk 99 loads bgImage and portraitS and leaves textIndex at 8, the first
            // line's marker after the header.
            GameRun.call(l(), "runTalk", new Class[0], new Object[0]);
            assertNotNull(l().bgImage);
            assertNotNull(l().portraitS);
            // header 3 entries, letters, '-', actors, '-', then the first line's marker '5'
            assertEquals(8, l().textIndex);
            // With pendingAction2 2 and hintIndex 88, the same call shows the single line "Goal
            // complete!" instead of a story talk.
            GameRun.set(l(), "pendingAction2", Byte.valueOf((byte) 2));
            GameRun.set(l(), "hintIndex", Byte.valueOf((byte) 88));
            GameRun.call(l(), "runTalk", new Class[0], new Object[0]);
            assertEquals("Goal complete!", shown());
            // The box, options, pendingAction2 and the after-talk and arrival fields are reset, so
            // this direct call leaves no pending talk or scene change for later tests.
            l().talkBox = null;
            l().options = null;
            GameRun.set(l(), "pendingAction2", Byte.valueOf((byte) 0));
            l().afterTalkState = l().afterTalkAction = l().afterTalkScene = l().arrivalTileX = l().arrivalTileY = -1;
        }
    }
}
