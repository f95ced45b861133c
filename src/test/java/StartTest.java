/*
 * Checks startup in three ways. The first test reads the running game's screen size, state, hero
 * and static tables. The second wipes GameCanvas's private byte store through reflection, builds a
 * new BattleLogic and follows it from the loading state to play in scene 1, then restores the
 * bytes. The third reads every image index from the main pak and the name entries from the talk
 * pak.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts, the loading progress shows, the first scene loads and play begins. */
public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRun.start();
    }

    @Test
    public void theMidletShowsTheCanvasAndReachesPlay() throws Exception {
        synchronized (GameCanvas.canvas) {
            assertTrue(GameCanvas.canvas.isShown());
            assertEquals(0, GameCanvas.state);
            assertEquals(240, GameCanvas.screenWidth);
            assertEquals(320, GameCanvas.screenHeight);
            // static layout values are taken from the real screen when BattleLogic is first touched
            assertEquals(40, ((Integer) GameRun.get(GameRun.logic(), "CAMERA_LEAD")).intValue());
            assertEquals(0, GameRun.hero().type);
            assertEquals(3, GameRun.hero().layer);
            assertEquals(9, BattleLogic.rewardTexts.length);
            for (int i = 0; i < 9; i++)
                assertTrue("name " + i, BattleLogic.rewardTexts[i].length() > 0);
            assertTrue(GameCanvas.widgets.length >= 7);
        }
    }

    /** Builds the game anew as the canvas does at start, with no save: scene 1, hero at its start. */
    @Test
    public void aStartWithoutSaveLoadsSceneOneBehindTheProgressAndPlays() throws Exception {
        // The private static "bytes" array is reached by reflection and a clone is kept, so
        // zeroing it simulates a start with no save and the finally block can copy the original
        // back.
        Field f = GameCanvas.class.getDeclaredField("bytes");
        f.setAccessible(true);
        byte[] bytes = (byte[]) f.get(null);
        byte[] kept = bytes.clone();
        try {
            synchronized (GameCanvas.canvas) {
                java.util.Arrays.fill(bytes, (byte) 0);
                // Right after construction, before loading finishes, the canvas is in state 3 with
                // the progress at 50.
                GameCanvas.logic = new BattleLogic();
                assertFalse("the progress shows while loading", GameCanvas.loaded);
                assertEquals(3, GameCanvas.state);
                assertEquals(50, ArrayUtil.progress);
            }
            // The rest of the loading completes later, so the test polls up to 20 seconds for
            // state 0 with loaded set.
            assertTrue("play begins", GameRun.waitFor(new GameRun.Condition() {
                public boolean holds() {
                    return GameCanvas.state == 0 && GameCanvas.loaded;
                }
            }, 20000));
            synchronized (GameCanvas.canvas) {
                BattleLogic l = GameRun.logic();
                assertEquals(100, ArrayUtil.progress);
                assertEquals(1, ((Integer) GameRun.get(l, "phase")).intValue());
                Actor h = GameRun.hero();
                assertEquals(0, h.type);
                // the start tile (0, 8) of scene 1
                assertEquals(0, h.posX / l.world.tileWidth);
                // Tile coordinates come from dividing pixel positions by the tile size; with
                // 16-pixel tiles, a posY of 136 gives row 8.
                assertEquals(8, h.posY / l.world.tileHeight);
                assertEquals(GameCanvas.screenWidth, l.world.camera.width);
                assertEquals(100, h.stats[0]);
                assertTrue("scene 1's records are placed", l.world.layers[7].length > 0);
            }
        } finally {
            synchronized (GameCanvas.canvas) {
                System.arraycopy(kept, 0, bytes, 0, bytes.length);
            }
        }
    }

    /** Every image and name index the game loads is in the paks. */
    @Test
    public void thePaksHoldEveryImageAndName() throws Exception {
        synchronized (GameCanvas.canvas) {
            // Images are loaded by index from the opened main pak, which is closed in finally even
            // if an assertion fails; each of indexes 0 to 71 must decode to an image with positive
            // width and height.
            ArrayUtil.openPak("/main.pak");
            try {
                for (int i = 0; i <= 71; i++) {
                    Image im = ArrayUtil.loadImage(i);
                    assertTrue("image " + i, im.getWidth() > 0 && im.getHeight() > 0);
                }
            } finally {
                ArrayUtil.closePak();
            }
            // Entries 80 to 88 of talk.pak are read by path without opening the pak first, and
            // each must convert to non-empty text.
            for (int i = 80; i <= 88; i++)
                assertTrue("name " + i, ArrayUtil.toText(ArrayUtil.readEntry("/talk.pak", i)).length() > 0);
        }
    }
}
