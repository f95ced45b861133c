/*
 * Runs the battle and story layer of the game: story steps, talks, map loading, fights, camera,
 * HUD and save data, all held in the fields of this one class. The canvas calls update once when
 * it enters a state, updateTick every frame and draw to paint, and each of them switches on
 * GameCanvas.state. Story progress is a step index, actionId, into stepRecords. loadAction reads a
 * step's goal fields and flag pairs, triggers in layer 7 claim the next step, and closeTalk or
 * finishStep move the story on. Actors are driven by their rows of actionScripts: setAction reads
 * entry [0], applyActorScript [1], runScript [2] and strikeTargets [3], while updateEnemyAI plans
 * the movers of layer 5. Progress goes to and from the save through saveProgress and loadProgress,
 * which use one fixed byte order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static layout constants below are computed from GameCanvas.screenWidth, GameCanvas.screenHeight and
 * Constants.SCALE once, when this class is first initialized. A later change to the canvas size
 * does not update them.
 */
public final class BattleLogic implements Updatable, Constants, Drawable {
    /**
     * Selects how updateCamera aims the view. 0 follows the player with a lead, 1 and 2 frame the
     * actor held in enemy, 3 waits until the player turns away or walks toward enemySide, and 4
     * and 5 shift the view toward a trigger's side. While it is 1, enemies about to strike in
     * states 9, 17 and 19 hold off. In state 0, spawnWave runs only in mode 0.
     */
    private byte cameraMode = 0;
    /**
     * Holds the actor layers used throughout. layers[3][0] is the player, 5 holds the movers run
     * by updateEnemy, 6 those run by updateProjectile, 7 doors, triggers and the marker, 8 the
     * effects run by tickEffect, 4 shadows and afterimages, 1 scenery, and 9 the actors placed for
     * a talk.
     */
    public World world;
    /**
     * Filled with pack images 15 to 20 by loadGroups. setupItemPanel turns images 0 to 2 into the
     * row labels of the item panel.
     */
    public ImageBank itemButtonImages;
    /**
     * Starts with pack images 27 and 28. setupItemPanel appends 29, 30, 31 and 39 as indices 2 to
     * 5. When the panel or state 5 is left, update cuts the bank back to its first two images, so
     * the appends do not pile up over several visits.
     */
    public ImageBank dialogPanel;
    /**
     * The dialog of the talk in progress; null means no talk. closeTalk and the talk drawing in
     * draw both test it first.
     */
    public Dialog talkBox;
    /**
     * Four dialogs built by setupItemPanel from talk entries. The array is reset to zero length
     * when the item panel closes, and drawItemPanel reads entries 0 to 2.
     */
    public Dialog[] itemNames;
    /**
     * Description box of the item panel. Its text is options[textIndex], and it pages with the
     * keys set in setupItemPanel.
     */
    public Dialog itemInfo;
    public ImageBank hudImages;
    /**
     * digitImages holds the ten digits, then pack images 37 and 38 at indices 10 and 11.
     * countdownImages holds pack images 61 to 71: index 10 is the backdrop of the state-11 screen,
     * and indices 0 to 9 are picked by continueTimer.
     */
    private ImageBank digitImages, countdownImages;
    /**
     * The scene index used to read rows of sceneRanges, sceneLinks and flagGrid. enterMap loads
     * the map of this value and startMapChange replaces it. loadProgress sets it to 0 once
     * actionId is 3 or more, and to 1 otherwise.
     */
    private int phase = 1;
    /**
     * Nine texts read from talk.pak entries 80 to 88 in the constructor. closeTalk and
     * advanceStage queue entries 1, 2 and 8 as notices. The array is static, so building a new
     * instance overwrites the texts for every instance.
     */
    public static String[] rewardTexts;
    public static String[] notices;
    /**
     * Remaining frames of the notice at the same index. draw counts each one down and removes the
     * pair at 0, so every append to notices needs a matching append here.
     */
    public byte[] noticeTicks;
    /**
     * Counts the hits taken by type-0 targets, capped at 100. On step 61, closeTalk turns it into
     * the score 100 - hitCount and then resets it to 0.
     */
    public int hitCount = 0;
    /**
     * Multiplication binds tighter than >>, so this is (50 * SCALE) >> 6. With SCALE at 64 it
     * gives 50.
     */
    public static final int KNOCK_FALLOFF = 50 * Constants.SCALE >> 6;
    /**
     * As with KNOCK_FALLOFF, the product is formed before the shift, so with SCALE at 64 this is
     * toFixed(6, 0) unchanged. setAction and updateHeroActions multiply it by inputX to get the
     * player's walking velocity in 1/64 px.
     */
    public static final int HERO_SPEED_X = MathUtil.toFixed(6, 0) * Constants.SCALE >> 6;
    public static final int HERO_SPEED_Y = MathUtil.toFixed(4, 500) * Constants.SCALE >> 6;
    /**
     * A tenth of the screen height: for 320 pixels it is 32. The panel and talk positions below
     * subtract it, so the bottom row of the screen stays free.
     */
    public static final int ROW_H = GameCanvas.screenHeight / 10;
    /**
     * Nine tenths of the screen width, the item panel's width together with panelHeight. For 240
     * pixels it is 216.
     */
    public static final int panelWidth = GameCanvas.screenWidth * 9 / 10;
    /**
     * Static initializers run top to bottom, so each constant here reads only constants declared
     * above it.
     */
    public static final int panelHeight = (GameCanvas.screenHeight - ROW_H) * 11 / 12;
    /**
     * Horizontal centre of the screen. The item panel and the centred talk boxes are laid out
     * around it.
     */
    public static final int screenCenterX = GameCanvas.screenWidth >> 1;
    /**
     * Subtraction binds tighter than >>, so this is (screenHeight - ROW_H) / 2. For a 320 pixel height,
     * ROW_H is 32 and centerY is 144.
     */
    public static final int centerY = GameCanvas.screenHeight - ROW_H >> 1;
    /**
     * Half of panelWidth. runTalk uses it as the width of the centred boxes of talk modes 1 and 2.
     */
    public static final int halfPanelWidth = panelWidth >> 1;
    public static final int talkBoxCenterX = screenCenterX;
    public static final int talkBoxCenterY = centerY;
    /**
     * The canvas width as it was when the class was initialized. It gives the width of the bottom
     * talk box, less 10.
     */
    public static final int screenWidth = GameCanvas.screenWidth;
    /**
     * Height of the bottom talk box: lineSpacing times a fixed-point factor, shifted back down by
     * 6.
     */
    public static final int textBoxHeight = ArrayUtil.lineSpacing * MathUtil.toFixed(2, 500) >> 6;
    /**
     * This depends on textBoxHeight being initialized above it. The result is the screen height minus
     * one textBoxHeight.
     */
    public static final int BOTTOM_Y = GameCanvas.screenHeight - textBoxHeight;
    /**
     * Same value as ROW_H. draw places the first notice one line below it, and each further notice
     * one line plus one pixel lower.
     */
    public static final int tenthHeight = GameCanvas.screenHeight / 10;
    /**
     * Frames left on the state-11 countdown. update sets it to 200, updateTick takes one per frame
     * and at 0 refills HP, reloads the save and re-enters the map, and draw picks the countdown
     * image from it.
     */
    public int continueTimer;
    /**
     * Cursor into options. During a talk it is the line shown; in the item panel it is the
     * selected row, which the up and down keys wrap between 0 and 2.
     */
    public int textIndex = 0;
    /**
     * The lines of the current talk or panel text, split at backquote characters. closeTalk sets
     * it back to null.
     */
    public String[] options = null;
    /**
     * afterTalkState, afterTalkAction and afterTalkScene come from the first three header lines of
     * a talk parsed in mode 0, and closeTalk treats -1 as none. A scene value of 100 or more also
     * reads the arrival tile from the two lines after it.
     */
    public int afterTalkState = -1;
    public int afterTalkAction = -1;
    public int afterTalkScene = -1;
    /**
     * Tile to arrive at when a talk, rather than an entrance, leads to the new map. enterMap falls
     * back to it when no entrance row matches, then sets both values to -1.
     */
    public int arrivalTileX;
    public int arrivalTileY;
    /**
     * The kind of talk opened or shown. It picks the text source in runTalk and the box layout in
     * draw: 0 the step's own talk, 1 a talk from OhterTalk.pak, 2 and 4 a hint chosen by
     * hintIndex, 3 a centred placeholder box, 5 to 7 a talk chosen by talkId, 8 the full-screen
     * ending, and 9 a tutorial hint.
     */
    private byte pendingAction2 = 0;
    /**
     * Portrait and backdrop images loaded by runTalk for the letters of a talk's portrait line.
     * closeTalk clears them all.
     */
    public Image bgImage;
    public Image portraitS;
    public Image portraitK;
    public Image portraitL;
    public Image portraitLowerL;
    public Image portraitF;
    public Image portraitD;
    /**
     * Slide counter of the talk actors. It counts from 10 down to 0 while they slide in, and up to
     * 10 while they slide out.
     */
    private byte talkActorTicks = 0;
    /**
     * Stage of the talk shown in state 1: 0 reveals a portrait, 1 slides the talk actors, and 2
     * shows text and waits for a key.
     */
    public byte talkStage;
    /**
     * A stage to switch to at the start of the next state-1 tick, or -1 for none. placeActor sets
     * 1, so the slide-in runs before any text appears.
     */
    public byte nextTalkStage = -1;
    /**
     * 1 draws the portrait at the left edge of the screen and 0 at the right. Only the 'H' image
     * is put on the left.
     */
    public byte portraitOnLeft = 1;
    public Image shownPortrait;
    /**
     * How much of each portrait slice drawSlicedImage shows, as a numerator over 10. It runs from
     * 0 to 10 during talk stage 0.
     */
    public byte portraitReveal = 0;
    /**
     * 1 slides the talk actors in, 2 slides them out, and 0 does nothing.
     */
    public byte talkActorSlide;
    /**
     * Set by startMapChange and read once by enterMap, which re-adds this actor and its shadow
     * instead of building a new player.
     */
    public Actor carriedHero;
    /**
     * The scene left by the last map change. enterMap looks for an entrance whose target field
     * equals this value folded by baseType.
     */
    public int lastMapIndex;
    /**
     * Half the view in tiles plus one, set by enterMap. The record window handed to
     * world.setRecords is twice this value plus one.
     */
    public int halfViewCols;
    public int halfViewRows;
    /**
     * Pending spawn groups, one row of six shorts each, as placeEntity builds them: [1] units per
     * spawn, [2] spawns left, [3] spread over the lanes when 1, [4] template index, [5] the
     * record's direction field, and [0] bit 6 of its data. A zero-length array means no fight is
     * pending.
     */
    public short[][] waves;
    /**
     * These are static, so the wave cap and the camera range are shared by every instance rather
     * than kept per battle.
     */
    private static int maxActors = 0;
    private static int rangeCenterX = 0;
    private static int rangeHalfWidth = 0;
    private static int rangeTargetHalfWidth = 0;
    /**
     * Flipped before each unit is spawned, so units of a group alternate sides when both sides
     * have room.
     */
    public boolean spawnRight = false;
    /**
     * Automatic advance of a talk: 0 off, 1 about to start, 2 running. While it is not 0,
     * updateScene handles state-1 ticks and draw hides the talk box.
     */
    private byte autoTalk = 0;
    /**
     * Horizontal offset handed to the Menu built from pendingMenuKind.
     */
    private int menuOffsetX;
    /**
     * A menu kind for updateTick to build at the start of the next frame, or -1 for none.
     */
    private int pendingMenuKind = -1;
    /**
     * Set by loadAction for the steps that carry a reward. closeTalk queues the reward notice and
     * items, then clears it.
     */
    public boolean rewardPending = false;
    /**
     * The layer-7 trigger claimed by scanForTrigger. runPendingAction consumes it on the next tick
     * the player is in action 0, 1 or 8, and cancelling choice menu 0 drops it.
     */
    public Actor claimedTrigger;
    /**
     * params[0] of the last trigger run. scanForTrigger compares triggers against it while the
     * step's goal is open.
     */
    private byte lastTriggerCode = 0;
    /**
     * The talk.pak entry read for talk kinds 5, 6 and 7.
     */
    public int talkId;
    /**
     * While true, updateHeroActions skips trigger checks, attacks and walk control, strikeTargets
     * stops at type-0 targets, and action 8 waits for frame 20 to close a type-9 goal.
     */
    public boolean heroLocked = false;
    /**
     * Packed shake state read by updateShake: duration in bits 16 to 23, intensity in bits 8 to
     * 15, current frame in bits 0 to 7, and the sign as the direction.
     */
    public int screenShake = 0;
    /**
     * A sixth of the screen width. In camera mode 0 the view aims this far ahead of the player in
     * its facing direction.
     */
    private static int CAMERA_LEAD = GameCanvas.screenWidth / 6;
    /**
     * Facing toward the enemy as seen in camera mode 1. Mode 3 ends when the player faces another
     * way or pushes toward this side.
     */
    private static byte enemySide;
    /**
     * inputX and inputY are -1, 0 or 1 for the held direction keys. They are refreshed at the
     * start of updateHero and read by setAction, updateFacing and the walk code.
     */
    private int inputX;
    private int inputY;
    /**
     * How many enemies may engage at once from any distance. Twice this value is the hard cap for
     * enemies that engage from nearby.
     */
    public static int difficulty = 2;
    /**
     * Enemies engaged with the player, each also marked by its own params[10]. resetFight sets it
     * to 0, along with activeRanged.
     */
    public static int activeCount = 0;
    /**
     * Type-8 enemies that have taken shooting state 19. When a type-9 shot lands,
     * updateInteraction gives the place back.
     */
    public static byte activeRanged = 0;
    /**
     * Set to 5 on every tick camera mode 1 runs. Enemies ready to strike spend one unit per tick
     * instead of striking while it is above 0.
     */
    private byte attackHoldTicks;
    /**
     * Progress shared by the letterbox bars and the HUD slide. transitionStep climbs by
     * transitionSpeed from 0 toward transitionLength, once per drawn frame.
     */
    private static int transitionStep = 0;
    private static int transitionLength = 10;
    private static int transitionSpeed = 1;
    /**
     * 0 no transition, 1 letterbox bars opening, 2 bars closing for the special move, 3 HUD
     * sliding off the screen, 4 HUD sliding back into place.
     */
    public int transitionMode;
    /**
     * How far the HUD is slid off, from 0 to 65 pixels. drawStatusBar raises the bar by it, while
     * drawControls and buildButtons lower the buttons by it. The special move needs it to be 0.
     */
    public short hudOffset;
    /**
     * A modal choice menu. While it is non-null, updateTick runs only the menu and draw paints
     * only the menu.
     */
    public Menu choiceMenu;
    /**
     * The last actor struck that is neither type 0 nor type 7. draw shows its portrait and HP bar
     * while its timer is above 0, then clears this field.
     */
    private Actor hudEnemy;
    /**
     * The actor the camera frames in modes 1 and 2.
     */
    private Actor enemy;
    /**
     * Colour the screen is cleared with before the world is drawn; -16777216 is opaque black as an
     * ARGB int. Grabs set it to white, the end of the special move to 0, and the player's recovery
     * in action 19 to red.
     */
    private int flashColor;
    /**
     * Grows by 50 with each hit on a type-0 target and falls by 1 per player update. At 190 or
     * more the target is knocked down with action 24.
     */
    private int knockdownMeter;
    /**
     * Frame counter advanced by updateCamera. It times the blink of the poison text and, in scene
     * 1, the shake every 50 ticks.
     */
    private int blinkTick;
    /**
     * Carriers built by action 26 that are still alive. Action 26 adds one, and removing the
     * carrier in updateInteraction takes one away.
     */
    private int carrierCount;
    /**
     * Which hint or tutorial text runTalk reads for talk kinds 2, 4 and 9.
     */
    private byte hintIndex;
    /**
     * When 0, tryGrab finds nothing and spawnAttachedEffect adds nothing.
     */
    private byte effectsEnabled;
    /**
     * Frames of the pause after the special move. State 0 skips its updates while it is positive,
     * and draw shows more icons as it runs down.
     */
    private int pauseTimer;
    /**
     * Walk ticks left for a type-1 goal. Each tick the player walks takes one away, and the goal
     * closes at 0.
     */
    private byte goalWalkTicks;
    /**
     * A successful grab sets it to 3.
     */
    public byte delayTicks;
    /**
     * Index of the item widget pushed this frame, or -1. The widget is nudged by -4, -6 when
     * pushed and moved back at the start of the next updateTick.
     */
    public byte itemUsed;
    /**
     * Tile the target marker points at. -1 in both means no marker.
     */
    private byte chaseX;
    private byte chaseY;
    /**
     * Item stocks, saved as counters 0 to 7: [0] restores HP, [1] gives the speed boost, [2]
     * clears stats[3].
     */
    private short[] itemCounts;
    /**
     * Tile where a new player is placed. saveProgress stores the player's current tile here before
     * saving.
     */
    private short spawnTileX;
    private short spawnTileY;
    /**
     * The current story step, an index into stepRecords, or -1 before any step is loaded.
     * Thresholds on it also pick enemy strength, variant types and the score slot.
     */
    private byte actionId;
    /**
     * Goal type of the current step: 1 walk ticks, 2 and 4 counted removals, 3 defeat of one type,
     * 5 clearing the fight, 6 grabs, 7 the player knocked out in a scene, 8 a timed wait, 9 frame
     * 20 of action 8.
     */
    private byte actionType2;
    /**
     * 1 once the current step's goal is met, 0 while it is open. A trigger for the next step is
     * claimed only at 1.
     */
    private byte goalDone;
    /**
     * When 0, closing a type-2 goal queues reward notice 8.
     */
    private byte goalSilent;
    private byte goalActorType;
    private byte goalTarget;
    private byte goalProgress;
    private byte goalScene;
    /**
     * Percent chance that a type 11 or 12 target guards instead of being hurt. At 100 such targets
     * also lose no HP at all, and their own hits halve a type-0 target's HP before the damage is
     * taken off.
     */
    private byte guardChance;
    /**
     * itemKind, healTier and speedBoost are saved as bytes 9 to 11. healTier picks the HP restored
     * from itemBonus[2], and speedBoost scales the speed that the speed item adds.
     */
    private byte itemKind;
    private byte healTier;
    private byte speedBoost;
    /**
     * Bits of the hints already raised: 1 stats[3] set, 2 low HP, 4 a type-3 attack, 8 a type-8
     * shot, 16 a full gauge. 31 means all of them are done.
     */
    private byte hintsShown;
    public byte[][] flagGrid;
    /**
     * Each top-level entry is a list of steps, and each step holds four int arrays. A whole entry,
     * a step's array, or a row can be null or zero-length, so every level must be checked before
     * it is indexed. The HERO_SPEED_X and HERO_SPEED_Y reads depend on those fields being declared
     * above this table.
     */
    public static final int[][][][] actionScripts = {{{{108, 0, 0, 0, 0}, {8}, {768, 0}, null},
            {{83, HERO_SPEED_X, HERO_SPEED_Y, 1}, {8}, {768, 0}, null},
            {{84, 0, 0, 2}, {10, 0}, {768, 0}, {524455, 2, 5, 0, 0, 5}},
            {{64, 3}, {10, 0}, new int[0], {524323, 3, 10, 0, 5}},
            {{64, 4}, {10, 0}, new int[0], {524327, 6, 15, Constants.PUSH_MEDIUM, 0, 5}},
            {{64, 5}, {10, 0}, {50333196, 0, Constants.SHOVE, 0, 0, 1, Constants.PUSH_LARGE, 0, 0, 2, Constants.DRIFT, 0, 0},
            {524343, 2, 15, Constants.PUSH_SMALL, Constants.LIFT_LARGE, 0, 5}},
            {{64, 6}, {8}, {768, 0, 16779011, 5, 32, 0, 83887620, 1, Constants.RISE_SPEED, 0, Constants.SHOVE}, {524343, 3, 15, Constants.PUSH_LARGE, Constants.LIFT_SMALL, 0, 5}},
            {{72, 0, 7}, {10, 8}, {768, 0, 83886340, 32, 0, 0, 0, 50333192, 0, Constants.PUSH_LARGE, 0, 0, 2, Constants.DRIFT, 0, 0},
            {526647, 3, 30, Constants.LEAP_DX, Constants.LEAP_DY, 0, 6, 5}}, {{64, 8}, {10, 0}, new int[0], null},
            {{64, 9}, {10, 10}, new int[0], {39, 4, 5, Constants.LIFT_SMALL, 0}},
            {{64, 11}, {10, 0}, new int[0], {525623, 4, 180, Constants.LIFT_SMALL, Constants.LIFT_SMALL, 0, 6, 135680, 30}},
            {{64, 13}, {10, 12}, new int[0], {291, 4, 5, 0, 18}},
            {{64, 21}, {10, 0}, new int[0], {533607, 0, 180, Constants.SLAM, 0, 4, 1, 23, 2, 3, 3, 3, 11, 3, 204800, 30}},
            {{64, 14}, {10, 14}, new int[0], {8227, 4, 5, 0, 4, 1, 21, 2, 3, 3, 3, 11, 3}},
            {{64, 27}, {10, 0}, new int[0], {533539, 6, 180, 0, 4, 1, 22, 2, 3, 3, 3, 11, 3, 133120, 30}},
            {{72, 0, 15}, {8}, {768, 0, 16779268, 100, 100, 0, 0}, null}, {{64, 16}, {8}, {768, 0}, null}, new int[0][],
            {{96, Constants.LIFT_LARGE, 22}, {10, 19}, {768, 128, Drawable.GRAVITY / 2}, null},
            {{108, Constants.LUNGE, 0, 0, 23}, {10, 21}, {768, 4}, {295, 2, 30, Constants.LUNGE, 0, 13}},
            {{68, Constants.PUSH_MEDIUM, 24}, {8}, {768, 0, 16777476, 32, 8}, null},
            {{68, Constants.SHOVE, 26}, {10, 20}, {768, 0}, {375, 2, 80, Constants.LUNGE, Constants.LIFT_LARGE, 0, 14}},
            {{64, 13}, {10, 0}, new int[0], {524579, 4, 5, 0, 7, 30}}, {{72, -Constants.PUSH_SMALL, 28}, {10, 0}, {768, 0}, null},
            {{4192, Constants.PUSH_LARGE, Constants.SHOVE, 17}, {8}, {768, 0, 16777474, 32, 16}, null}, {{64, 29}, {10, 0}, {768, 0}, null}},
            new int[0][][],
            {{{84, 0, 0, 0}, {8}, new int[0], null}, {{64, 1}, {8}, {768, 1}, null},
            {{64, 2}, {266}, new int[0], {1048871, 5, 5, Constants.KNOCK_DX, 2, 2, 3, 1, 0, 15}},
            {{72, 0, 3}, {8}, {768, 256, 16779268, 0, 0, 0, 0}, null},
            {{64, 7}, {8}, {768, 0}, {4407, 1, 5, 6, 180, Constants.LIFT_SMALL, Constants.LIFT_SMALL, 3, 6}},
            {{4200, Constants.DASH_SPEED, 0, 0, 3}, {10, 0}, {768, 0}, null}, {{64, 3}, {10, 7}, {768, 0}, null},
            {{64, 4}, {104, 1, 1}, {768, 0, 16778498, 0, 8}, null}, {{64, 5}, {8}, {768, 0, 67109122, 32, 9}, null},
            {{4192, Constants.LEAP_DX * 2 / 3, Constants.LEAP_DY * 2 / 3, 6}, {8}, {768, 0, 16777474, 32, 10}, null},
            {{64, 6}, {8}, {768, 0}, null}, {{64, 6}, {8}, new int[0], null}, new int[0][],
            {{72, 0, 3}, {138, 0, 1}, {768, 256}, null}, {{64, 4}, {10, 15}, {768, 6, Constants.KNOCK_DX, Constants.KNOCK_DY}, null},
            {{64, 5}, {8}, {768, 0, 16779268, 0, 0, 0, 10}, null},
            {{64, 2}, {266}, new int[0], {295, 4, 5, Constants.KNOCK_DX, 0, 15}}, {{76, Constants.PUSH_MEDIUM, 0, 8}, {8}, {768, 1}, null},
            {{64, 2}, null, new int[0], null}, {{64, 3}, {72, 0}, null, null},
            {{64, 9}, {138, 0, 0}, {768, 0}, {65831, 4, 10, Constants.LIFT_SMALL, 0, 15}},
            {{64, 10}, {8}, null, {20791, 1, 5, 6, 180, Constants.SHOVE, Constants.SHOVE, 0, 6}}, {{64, 11}, {138, 0, 1}, new int[0], null},
            {{64, 12}, {10, 10}, {768, 6, Constants.KNOCK_DX, Constants.KNOCK_DY}, {20791, 1, 5, 0, 50, Constants.PUSH_SMALL, Constants.PUSH_MEDIUM, 0, 6}},
            {{64, 13}, {266}, null, {295, 1, 10, Constants.KNOCK_DX, 0, 15}}, {{64, 14}, {266}, null, {295, 3, 10, Constants.SHOVE, 0, 15}},
            {{64, 7}, {266}, null, {295, 1, 5, Constants.KNOCK_DX, 0, 15}}, {{64, 3}, {10, 2}, null, null},
            {{64, 4}, {8}, {768, 1}, null}, {{64, 8}, {266}, {768, 0}, null},
            {{100, Constants.KNOCK_DX, Constants.LIFT_SMALL, 9}, {266}, {768, 0}, {295, 4, 20, Constants.PUSH_SMALL, 0, 15}}, {{64, 10}, {138, 0, 0}, {768, 0}, null},
            {{64, 11}, {8}, {768, 0}, {311, 6, 25, Constants.SHOVE, Constants.LIFT_SMALL, 0, 24}},
            {{64, 12}, {266}, {768, 0}, {295, 5, 25, Constants.LUNGE, 0, 15}},
            {{64, 13}, {266}, {768, 0}, {295, 3, 15, Constants.PUSH_SMALL, 0, 15}},
            {{108, Constants.PUSH_SMALL, 0, Constants.PUSH_LARGE, 14}, null, {768, 128, Drawable.GRAVITY / 5, 16779521, 36}, null},
            {{64, 15}, {138, 0, 0}, {768, 128, 7 * Drawable.GRAVITY}, {311, 3, 50, Constants.PUSH_SMALL, Constants.PUSH_LARGE, 0, 24}},
            {{64, 1}, {8}, {768, 1}, null}, {{64, 8}, {266}, {768, 0}, null},
            {{68, 1920, 0}, {8}, {768, 0, 16779268, 1, 0, 0, 0}, null}}, new int[0][][],
            {{{64, 0}, {9}, new int[0], null}}, null, null,
            {{{64, 0}, null, null, null}, {{64, 1}, null, null, null},
            {{68, Constants.LIFT_SMALL, 2}, null, {768, 4}, {65831, 3, 8, Constants.PUSH_SMALL, 3, 15, 0}},
            {{96, Constants.PUSH_MEDIUM, 3}, {8}, {768, 128, Drawable.GRAVITY / 3, 16777474, 32, 5}, null},
            {{96, Constants.LIFT_SMALL, 4}, {8}, {768, 128, Drawable.GRAVITY / 3, 16777474, 32, 5}, null}, {{64, 5}, null, null, null},
            {{64, 5}, null, new int[0], null},
            {{6208, Constants.SWEEP, 6}, null, {768, 4}, {69943, 1, 5, 1, 180, Constants.PUSH_LARGE, Constants.LIFT_SMALL, 0, 6}},
            {{64, 7}, {10, 5}, {768, 0}, null}}, null,
            {{{64, 0}, null, null, null},
            {{96, Constants.PUSH_MEDIUM, 1}, null, {768, 128, Drawable.GRAVITY / 3, 16777474, 32, 2}, {98599, 3, 5, Constants.PUSH_SMALL, 0, 15}},
            {{64, 2}, {10, 3}, null, null}, {{64, 3}, null, null, null}},
            {{{64, 0}, {8}, null, {33079, 1, 5, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 1}, {8}, null, {33079, 1, 5, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 2}, {8}, null, {33079, 1, 5, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 3}, {8}, null, {33079, 1, 15, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 24}},
            {{64, 4}, null, null, {33079, 1, 10, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 5}, {8}, {768, 128, 0, 16777474, 32, 6}, {33079, 1, 10, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 6}, {8}, null, {33079, 1, 10, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 7}, {10, 5}, null, {33079, 1, 5, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}}}};
    /**
     * One row per story step. Row [0] is the step record as loadAction reads it, where [0] is the
     * value a trigger holding this step is initialized with and [1] is the OhterTalk.pak entry of
     * kind-1 talks. The optional row [1] holds flags: finishStep reads 1 to start the next step
     * and 8 to clear the waves, and updateHeroActions reads 4 to offer a menu.
     */
    public static final int[][][] stepRecords = {{{1, -1, 5, 0, 1, 0}, {1}}, {{1, -1, 8, 0, 41, 1, 1, 0, 1}, {1}},
            {{1, -1, 0, 1, 2, 0, 1, 1, 1, 0, 1}}, {{2, -1, 0, 1, 0, 36, 6}}, {{3, -1, 0, 1, 1, 0, 2, 2, 19, 13}, {4}},
            {{1, -1, 9, 0, 1, 0, 2, 1}, {1}}, {{1, -1, 5, 0, 2, 0}, {1}}, {{1, -1, 0, 1, 1, 2, 3, 2, 67, 13}},
            {{1, -1, 0, 1, 0, 45, 9}}, {{1, -1, 7, 0, 3, 0}, {1}}, {{1, -1, 0, 1, 3, 2, 3, 0, 3, 2, 0, 2, 0, 1}},
            {{3, -1, 0, 1, 1, 0, 4, 2, 0, 11}, {4}}, {{1, -1, 6, 0, 4, 1, 0}, {1}}, {{1, -1, 6, 0, 4, 5, 0}, {9}},
            {{1, -1, 0, 1, 2, 0, 4, 1, 4, 0, 2, 29, 7}}, {{3, -1, 0, 1, 1, 4, 0, 1}, {4}}, {{3, -1, 8, 0, 41, 0}, {1}},
            {{1, -1, 0, 1, 1, 0, 8, 2, 11, 13}}, {{1, -1, 5, 0, 8, 0}, {1}}, {{1, -1, 0, 1, 2, 0, 8, 1, 8, 0, 1}},
            {{3, -1, 0, 1, 1, 0, 9, 2, 11, 13}, {4}}, {{1, -1, 5, 0, 9, 0}, {1}}, {{1, -1, 0, 1, 2, 0, 9, 1, 9, 0, 1}},
            {{3, -1, 8, 0, 41, 0}, {1}}, {{1, -1, 0, 1, 0}}, {{3, -1, 0, 1, 1, 0, 11, 2, 19, 13}, {4}},
            {{1, -1, 2, 0, 0, 11, 8, 0}, {1}}, {{3, -1, 0, 1, 2, 0, 11, 1, 11, 0, 1}}, {{3, -1, 0, 1, 0}, {4}},
            {{3, -1, 8, 0, 41, 0}, {1}}, {{3, -1, 0, 1, 0, 19, 6}}, {{3, -1, 4, 0, 10, 5, 1, 0, 10, 2, 0, 11}, {5}},
            {{3, -1, 0, 1, 2, 0, 10, 1, 10, 0, 1}}, {{1, -1, 0, 1, 2, 0, 6, 2, 6, 7, 2}},
            {{1, -1, 0, 1, 3, 0, 6, 1, 6, 7, 1, 7, 6, 2, 47, 9}}, {{1, -1, 8, 0, 41, 1, 6, 0, 0}, {1}},
            {{1, -1, 0, 1, 1, 6, 14, 2, 0, 7}}, {{1, -1, 0, 1, 2, 6, 14, 1, 6, 0, 1}},
            {{3, -1, 0, 1, 1, 14, 6, 1}, {4}}, {{3, -1, 6, 0, 12, 2, 1, 0, 12, 2, 11, 13}, {1}},
            {{3, -1, 0, 1, 2, 12, 0, 1, 0, 12, 1}}, {{3, -1, 0, 1, 0, 19, 7}, {4}}, {{3, -1, 0, 1, 1, 0, 19, 2, 0, 11}},
            {{1, -1, 8, 0, 41, 1, 0, 19, 1}, {1}}, {{3, -1, 3, 0, 11, 0}, {1}}, {{3, -1, 8, 0, 41, 1, 19, 0, 1}, {1}},
            {{3, -1, 0, 1, 0}}, {{3, -1, 2, 0, 20, 16, 1, 2, 0, 17, 2, 17, 16, 2, 19, 13}, {5}},
            {{3, -1, 0, 1, 2, 17, 0, 1, 16, 17, 1}}, {{3, -1, 8, 0, 41, 0}, {1}}, {{3, -1, 0, 1, 0}},
            {{3, -1, 4, 0, 15, 5, 2, 0, 13, 2, 13, 15, 2, 0, 8}, {5}},
            {{3, -1, 4, 0, 21, 5, 5, 0, 13, 1, 13, 15, 1, 13, 0, 1, 15, 13, 1, 0, 21, 2, 11, 13}, {1}},
            {{3, -1, 4, 0, 20, 5, 2, 21, 0, 1, 0, 20, 2, 0, 11}, {1}},
            {{3, -1, 4, 0, 18, 10, 3, 0, 20, 1, 20, 0, 1, 0, 18, 2, 0, 11}, {1}},
            {{3, -1, 0, 1, 2, 18, 0, 1, 0, 18, 1, 36, 6}}, {{3, -1, 0, 1, 0}, {4}}, {{3, -1, 0, 1, 0}},
            {{3, -1, 8, 0, 41, 0}, {1}}, {{3, -1, 0, 1, 1, 0, 5, 2, 41, 11}}, {{1, -1, 3, 0, 11, 0, 41, 11}, {1}},
            {{1, -1, 0, 1, 0, 41, 11}}};
    /**
     * Indexed by the low six bits of a trigger code; each row lists the steps such a trigger
     * serves. nextActionFor picks the smallest listed step above actionId.
     */
    public static final int[][] triggerSteps = {{0}, {0}, {0}, {3}, {4, 11, 15, 15, 20, 23, 39, 41, 51, 56, 58}, {5}, {8}, {9},
            {31, 38, 42, 47, 49}, {25, 28}, {16, 29, 57}, {12}, {18}, {21}, {26}, {33}, {34}, {35}, {43}, {60}, {37}};
    /**
     * One row per scene, listing the values that door and trigger data can name. The position of a
     * value in its row is its slot in flagGrid for that scene.
     */
    public static final byte[][] sceneLinks = {{1, 6, 13, 2, 11, 17, 18, 4, 10, 19, 20, 5, 8, 9, 12, 21}, {0}, {0, 3}, {2}, {0},
            {0}, {0, 7, 14}, {6}, {0}, {0}, {0}, {0}, {0}, {0, 15}, {6}, {13}, {17}, {16, 0}, {16, 0}, {0}, {0}, {0}};
    /**
     * The top and bottom lane rows of each scene. resolveVertical, spawnWave, updateEnemyAI and
     * the marker keep y inside these rows.
     */
    public static final int[][] sceneRanges = {{6, 12}, {7, 9}, {7, 12}, {6, 13}, {4, 11}, {4, 10}, {7, 9}, {5, 10}, {5, 13},
            {4, 10}, {4, 10}, {7, 12}, {4, 10}, {7, 9}, {6, 13}, {6, 13}, {6, 13}, {7, 12}, {7, 12}, {4, 10}, {4, 10},
            {4, 10}};
    /**
     * One row per actor type; many rows are null or hold zero-length patterns. Each non-empty
     * pattern ends with -1 followed by two further values.
     */
    public static final int[][][] actionPatterns = {null,
            {{16, 24, 25, -1, 0, 0}, {16, -1, 0, 0}, {16, 24, 25, 17, -1, 0, 0}, new int[0], new int[0]},
            {{2, -1, 0, 0}}, {{2, -1, 0, 0}, {26, 26, -1, 0, 0}, {38, 38, 38, -1, 0, 0}}, null,
            null, null, null, {{2, -1, 0, 0}}, null, null,
            {{2, 34, 33, 35, -1, 0, 0}, {2, 34, 33, 32, -1, 0, 0}, {2, 34, 33, -1, 0, 0}, {2, 34, 31, -1, 0, 0},
            {29, 32, -1, 0, 0}, {29, 30, -1, 0, 0}},
            {{2, 34, 33, 35, -1, 0, 0}, {2, 34, 33, 32, -1, 0, 0}, {2, 34, 33, -1, 0, 0}, {2, 31, -1, 0, 0},
            {29, 32, -1, 0, 0}, {29, 30, -1, 0, 0}}};
    // Centre first, then the eight surrounding points clockwise from the upper left
    public static final int[][] directionOffsets = {{0, 0}, {-Constants.EDGE_X, -Constants.EDGE_Y}, {0, -(Constants.EDGE_Y + Constants.EDGE_Y_FAR >> 1)}, {Constants.EDGE_X, -Constants.EDGE_Y},
            {Constants.EDGE_X + Constants.EDGE_X_FAR >> 1, 0}, {Constants.EDGE_X, Constants.EDGE_Y}, {0, Constants.EDGE_Y + Constants.EDGE_Y_FAR >> 1}, {-Constants.EDGE_X, Constants.EDGE_Y}, {-(Constants.EDGE_X + Constants.EDGE_X_FAR) >> 1, 0}};
    /**
     * Rows 0 and 1 are starting HP, picked by params[18], for the three strength tiers. Row 2 is
     * the HP the heal item restores, per healTier.
     */
    public static final int[][] itemBonus = {{80, 120, 180}, {500, 800, 1200}, {90, 90, 90}};
    /**
     * Launch speeds of carriers, in 1/64 px. Action 26 takes the first non-zero value and zeroes
     * it, then refills the table after the last one is taken.
     */
    public static final int[] launchSpeeds;

    static {
        launchSpeeds = new int[]{192, 512};
    }

    /**
     * Builds a battle from scratch. It reads the reward texts, creates the world, allocates flag
     * storage, loads images and HUD buttons, queues scene 3, and finally reads any save over the
     * fresh values.
     */
    public BattleLogic() {
        attackHoldTicks = 0;
        transitionMode = 0;
        hudOffset = 0;
        flashColor = -16777216;
        knockdownMeter = 0;
        blinkTick = 0;
        carrierCount = 0;
        hintIndex = 0;
        // Effects start enabled. update turns them back on whenever step 10 returns to state 0.
        effectsEnabled = 1;
        pauseTimer = 0;
        goalWalkTicks = 0;
        delayTicks = 0;
        itemUsed = -1;
        // Both -1 means no target marker, so clearChase returns at once.
        chaseX = -1;
        chaseY = -1;
        // itemCounts has 8 slots, the save's counters 0 to 7; the start tile (0, 8) goes in counters
        // 8 and 9.
        itemCounts = new short[8];
        spawnTileX = 0;
        spawnTileY = 8;
        // With actionId at -1, nextActionFor returns 0 for every code, so every trigger placed
        // before the first step holds step 0.
        actionId = -1;
        actionType2 = 0;
        // goalDone starts at 1, so a trigger for the next step can be claimed right away.
        goalDone = 1;
        goalSilent = 0;
        goalActorType = 0;
        goalTarget = 0;
        goalProgress = 0;
        goalScene = 0;
        guardChance = 100;
        itemKind = 2;
        healTier = 1;
        speedBoost = 1;
        hintsShown = 0;
        // Input left over from the previous screen is dropped.
        GameCanvas.loaded = false;
        GameCanvas.clearInput();
        rewardTexts = new String[9];
        // The loader's progress value advances while the talk strings are read
        ArrayUtil.progress = 5;
        // talk.pak is the pak that loadImage reads from until the close call below; readEntry
        // names its pak itself.
        ArrayUtil.openPak("/talk.pak");
        // Nine entries in a row, each raising the loader's progress by 5.
        for (int nameIndex = 0; nameIndex < 9; nameIndex++) {
            // Entries 80 through 88, one per element of the 9-slot rewardTexts array.
            rewardTexts[nameIndex] = ArrayUtil.toText(ArrayUtil.readEntry("/talk.pak", nameIndex + 80));
            ArrayUtil.progress += 5;
        }
        // The loop leaves progress at 50; here it is set to 45 before the world is built.
        ArrayUtil.progress = 45;
        ArrayUtil.closePak();
        world = new World();
        ArrayUtil.progress = 50;
        // Runs before loadSave below, which fills flagGrid from the save.
        allocFlags();
        // loadGroups also builds the HUD buttons, so the widgets exist before update indexes them.
        loadGroups();
        // From here on notices and noticeTicks are zero-length, so any index into them is out of
        // range until they are reassigned. notices is static, so this affects every instance.
        notices = new String[0];
        noticeTicks = new byte[0];
        // update's state-3 branch calls enterMap(phase), so the phase that loadSave below sets
        // decides the map that branch enters.
        GameCanvas.pushScene(3);
        loadSave();
    }

    /**
     * Only canvas states 0, 4 and 5 change tab visibility; any other state returns without
     * touching tabs. GameCanvas.widgets needs at least 7 entries.
     */
    private static void applyModeTabs() {
        ImageLoader tab;
        boolean visible;
        // State 0 shows the item buttons and both soft keys, state 4 hides widgets 0 and 1 and
        // shows 2, and state 5 hides everything except widgets 2 and 3.
        switch (GameCanvas.state) {
            case 0:
                GameCanvas.widgets[4].visible = true;
                GameCanvas.widgets[5].visible = true;
                GameCanvas.widgets[6].visible = true;
                GameCanvas.widgets[0].visible = true;
                GameCanvas.widgets[1].visible = true;
                GameCanvas.widgets[3].visible = false;
                tab = GameCanvas.widgets[2];
                visible = false;
                break;
            case 4:
                GameCanvas.widgets[0].visible = false;
                GameCanvas.widgets[2].visible = true;
                tab = GameCanvas.widgets[1];
                visible = false;
                break;
            case 5:
                GameCanvas.widgets[4].visible = false;
                GameCanvas.widgets[5].visible = false;
                GameCanvas.widgets[6].visible = false;
                GameCanvas.widgets[0].visible = false;
                GameCanvas.widgets[1].visible = false;
                GameCanvas.widgets[3].visible = true;
                tab = GameCanvas.widgets[2];
                visible = true;
                break;
            default:
                return;
        }
        tab.visible = visible;
    }


    /**
     * Runs once as the canvas enters a state. States 6, 9, 10, 12 and 13 need nothing here.
     */
    public final void update() {
      // Each case prepares its state once on entry; the per-frame work for the same states is in
      // updateTick.
      switch (GameCanvas.state){
        case 0:
            // Step 10 turns effects back on whenever the game returns to state 0.
            if (this.actionId== 10){
              effectsEnabled=1;
            }
            // Back from state 5: the panel images are trimmed back to two and a kind-7 talk with
            // talkId 99 is queued for state 1. The player's HP and shown HP are refilled to 100
            // after the state switch.
            if(GameCanvas.previousState== 5){
                Image[] old = dialogPanel.images;
                dialogPanel.images = new Image[2];
                System.arraycopy(old, 0, dialogPanel.images, 0,  2);
                options=null;
                textIndex= 0;
                itemInfo=null;
                GameCanvas.setNextScreen(7) ;
                GameCanvas.needsRedraw = true;
                pendingAction2 = 7;
                talkId = 99;
                GameCanvas.setState(1) ;
                world.layers[3][0].stats[0] = world.layers[3][0].stats[2] = 100;
            }else if(GameCanvas.previousState== 4){
                Image[] old = dialogPanel.images;
                dialogPanel.images = new Image[2];
                System.arraycopy(old, 0, dialogPanel.images, 0,  2);
                GameCanvas.clearInput() ;
                ArrayUtil.openPak("/main.pak");
                buildButtons() ;
                textIndex= 0;
                // Empties the description dialog; the object is kept for the next visit.
                itemInfo.clear() ;
                itemNames =new Dialog[0];
                ArrayUtil.closePak();
            }else if(GameCanvas.previousState== 7) {
                GameCanvas.clearInput() ;
                ArrayUtil.openPak("/main.pak");
                buildButtons() ;
                ArrayUtil.closePak();
            }else if(GameCanvas.previousState== 1) {
                GameCanvas.needsRedraw = true;
            }else if(GameCanvas.previousState== 10||GameCanvas.previousState== 11||GameCanvas.previousState== 12||GameCanvas.previousState== 13){
                ArrayUtil.openPak("/main.pak");
                buildButtons() ;
                ArrayUtil.closePak();
            }else if(  GameCanvas.previousState== 3&& GameCanvas.widgets.length==3) {
                GameCanvas.clearButtons() ;
                ArrayUtil.openPak("/main.pak");
                buildButtons() ;
                ArrayUtil.closePak();
            }
            else {
                 GameCanvas.needsRedraw = true;
            }
            // Runs after the buttons are rebuilt, since it indexes widgets 0 to 6.
            applyModeTabs() ;
            break;

        case 1:
            // Talks are read and laid out here; updateTick then steps through their stages frame
            // by frame.
            runTalk() ;
            break;

        case 3:
            // Loads the map of the current phase; updateTick's state-3 branch then moves on to
            // state 0.
            enterMap(phase) ;
            break;

        case 4:
            setupItemPanel() ;
            break;
        case 6:
            break;
        case 7:
            GameCanvas.clearButtons() ;
            // The pause screen shows choice box 2, which updateTick polls in state 7.
            GameCanvas.openChoiceBox(2,  -1,  -1) ;
            break;

        case 9:
            break;

        case 10:
        case 12:
        case 13:
            break;

        case 11:
        {
            GameCanvas.clearButtons() ;
            // The item button pressed on the tick of the fall is gone with the others.
            itemUsed = -1;
            ArrayUtil.openPak("/main.pak");
            ImageLoader loaderB =  new ImageLoader(ImageLoader.KEY_LEFT_SOFT, ArrayUtil.loadImage(58));
            ImageLoader loaderC =  new ImageLoader(ImageLoader.KEY_RIGHT_SOFT, ArrayUtil.loadImage(59));
            ImageLoader loaderA= new ImageLoader(ImageLoader.PLAIN, ArrayUtil.loadImage(60));
            GameCanvas.addButton(loaderB, loaderB.image.getWidth() ,loaderB.image.getHeight() ,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight, Graphics.BOTTOM|Graphics.LEFT) ;
            GameCanvas.addButton(loaderC, loaderC.image.getWidth() ,loaderC.image.getHeight() ,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight, Graphics.BOTTOM|Graphics.RIGHT) ;
            // 200 frames of countdown run before updateTick gives up and reloads the save.
            this.continueTimer = 200;
            GameCanvas.addButton(loaderA, loaderA.image.getWidth() ,loaderA.image.getHeight() ,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight, Graphics.HCENTER|Graphics.VCENTER) ;
            break;
        }
      }
    }

    private void runTalk() {
        // mode 0 parses a full script with a header, mode 1 shows one centred line, and mode 2
        // shows a centred placeholder box.
        int mode=0;
        textIndex= 0;
        // Talk ids 44 and 5 switch on automatic advance: the step's own talk (kind 0), not a talk
        // with a person or an object while the step runs, which would bring its scene again.
        switch (pendingAction2 == 0 ? actionId : -1){
        case 44:
            autoTalk=1;
            break;
        case 5:
            autoTalk=1;
        default:
        }
        switch (pendingAction2){
        case 0:
          // Kind 0 reads the entry numbered like the step, so talk.pak entry n belongs to step n.
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.readEntry("/talk.pak", actionId)),'`' );
          break;
        case 1:
          // stepRecords[actionId][0][1] names the OhterTalk.pak entry of this step.
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.readEntry("/OhterTalk.pak", stepRecords[actionId][0][1])),'`' );
          break;
        case 2:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.readEntry("/talk.pak",  hintIndex)),'`' );
          mode= 1;
          break;
        case 3:
          mode= 2;
          break;
        case 4:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.readEntry("/talk.pak", hintIndex)),'`' );
          break;
        case 5:
        case 6:
        case 7:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.readEntry("/talk.pak", talkId)),'`' );
          break;
        case 8:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.readEntry("/talk.pak", actionId)),'`' );
          // The ending box covers the whole screen and pages with the up and down keys. It returns
          // before the header parsing, since this text carries no header.
          talkBox=new Dialog(0,  GameCanvas.screenWidth,  GameCanvas.screenHeight, -1, -16776961,  (-16777216), 0);
          talkBox.scale= 256;
          talkBox.setText(options[textIndex]) ;
          talkBox.pageKeys=new int[]{0,0,ImageLoader.KEY_UP,ImageLoader.KEY_DOWN};
          return;
        case 9:
          // Tutorial hints start at talk.pak entry 103. Their header is not parsed, so the
          // afterTalk fields are set to -1 and closeTalk returns to the state that came before.
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.readEntry("/talk.pak", 103+hintIndex)),'`' );
          talkBox=new Dialog(1,  screenWidth-10,  textBoxHeight, -1, -16776961,  0, 0);
          talkBox.scale= 256;
          ArrayUtil.openPak("/main.pak");
          this.portraitS= ArrayUtil.loadImage(40);
          ArrayUtil.closePak();
          showLine() ;
          afterTalkState=-1;
          afterTalkAction=-1;
          afterTalkScene=-1;
          return;
        default:
        }
        options[textIndex].trim();
        if(mode==0){
           // Kinds 0, 1, 4 and 5 to 7 use a box as wide as the screen less 10, then go on to parse
           // the header below.
           talkBox=new Dialog(1,  screenWidth-10,  textBoxHeight, -1, -16776961,  0, 0);
           talkBox.scale= 256;
        }else if(mode==1) {
           talkBox=new Dialog(1, halfPanelWidth, 1, -1, -16776961,  (-16777216), 5);
           talkBox.scale= 256;
          talkBox.setText(options[textIndex]) ;
          return;
        }else if(mode==2) {
           talkBox=new Dialog(1, halfPanelWidth, 1, -1, -16776961,  (-16777216), 5);
           talkBox.scale= 256;
          talkBox.setText("abc") ;
          return;
        }
        // script header: three face indices, plus a target tile when the third is 100 or more
        this.afterTalkState= Integer. valueOf(options[textIndex++]).intValue();
        this.afterTalkAction= Integer. valueOf(options[textIndex++]).intValue();
        this.afterTalkScene= Integer. valueOf(options[textIndex++]).intValue();
        if(this.afterTalkScene>= 100){
            this.arrivalTileX= Integer. valueOf(options[textIndex++]).intValue();
            this.arrivalTileY= Integer. valueOf(options[textIndex++]).intValue();
        }
        // the next line lists the portraits this talk needs
        ArrayUtil.openPak("/main.pak");
        int ssc6;
        // Each letter loads one image from main.pak; letters not listed are ignored.
        for (int k= 0; k < options[textIndex].length(); k++){
            ssc6 = options[textIndex].charAt(k);
            switch (ssc6) {
            case 'H':
                {
                this.bgImage= ArrayUtil.loadImage(41);
                continue;
                }
            case 'K':
                {
                this.portraitK= ArrayUtil.loadImage(42);
                continue;
                }
            case 'L':
                {
                this.portraitL= ArrayUtil.loadImage(43);
                continue;
                }
            case 'r':
            case 'l':
                {
                // Both 'r' and 'l' load the same image.
                this.portraitLowerL= ArrayUtil.loadImage(44);
                continue;
                }
            case 'F':
                {
                this.portraitF= ArrayUtil.loadImage(45);
                continue;
                }
            case 'D':
                {
                this.portraitD= ArrayUtil.loadImage(54);
                continue;
                }
            case 'S':
                {
                this.portraitS= ArrayUtil.loadImage(40);
                continue;
                }
            default:
            }

        }
        ArrayUtil.closePak();
        // Moves past the portrait line and the line after it, to the line of actors.
        textIndex+= 2;
        // the following line lists the actors to place next to the player
        Actor actor=world.layers[3][0];
        for (int k= 0; k < options[textIndex].length(); k++){
            ssc6 = options[textIndex].charAt(k);
            switch (ssc6) {
            case 'K':
                {
                placeActor(actor,  19);
                continue;
                }
            case 'S':
                {
                placeActor(actor,  17);
                continue;
                }
            default:
                continue;
            }

        }

        // Moves past the actor line and the line after it, so textIndex points at the first line
        // to show.
        textIndex+= 2;
        showLine() ;
    }

    /**
     * Places a talk actor, copied from a template, at the player's position and starts the
     * slide-in. It sets talkActorTicks to 10 and queues stage 1 for the next tick. Camera mode 2
     * then frames the new actor through enemy.
     */
    private void placeActor(Actor actor, int templateIndex) {
        Actor other=world.templates[templateIndex].copy();
        // The player is turned to face 2, so it faces the actors that slide in.
        if(actor.facing == 6)
           actor.turn(2) ;
        switch (templateIndex ){
        case 17:
            other.place(actor.posX,  actor.posY,0);
            other.turn(2) ;
            break;
        case 19:
            other.place(actor.posX, actor.posY,0);
        default:
        }


        this.talkActorTicks= 10;
        // The copy goes into its template's layer; updateTick's slide code moves the actors of
        // layer 9.
        this.world.addActor(other.layer,other);
        this.nextTalkStage=1;
        this.talkActorSlide= 1;
        this.cameraMode=2;
        enemy=other;
    }

    /**
     * Shows a portrait beside the next line. The line at textIndex holds only the speaker letter,
     * so the text is read from textIndex + 1 and textIndex stays there.
     */
    private void showPortrait(Image image) {
        this.portraitOnLeft=0;
        this.shownPortrait= image;
         // Stage 0 reveals the portrait first; the text appears once the reveal ends.
         talkStage= 0;
        this.portraitReveal=0;
        String text=options[++textIndex];
        this.talkBox.setText(text) ;
    }

    private void showLine() {
        // The first character of the line picks the speaker. The default shows the line itself
        // with no portrait. The portrait letters show the next line beside a portrait, '5' shows
        // the next line plain, and the other letters put a fixed label in front of the next line.
        switch (options[textIndex].charAt(0) ){
        default:
            this.shownPortrait=null;
             talkStage= 2;
            this.talkBox.setText(options[textIndex]) ;
            talkBox.textWidth=screenWidth-10;
            return;

        case 'S':
            showPortrait(portraitS) ;
            return;

        case 'K':
            showPortrait(portraitK) ;
            return;

        case 'L':
            showPortrait(portraitL) ;
            return;

        case 'F':
            showPortrait(portraitF);
            return;

        case 'D':
            showPortrait(portraitD) ;
            return;

        case 'l':
            showPortrait(portraitLowerL) ;
            return;

        case 'H':
            showPortrait(bgImage) ;
            this.portraitOnLeft=1;
            return;

        case '5':
            this.shownPortrait= null;
             talkStage= 2;
            talkBox.textWidth=screenWidth-10;
            this.talkBox.setText(options[++textIndex]) ;
            return;

        case 'C':
            this.shownPortrait= null;
             talkStage= 2;
            // The label is a fixed string placed in front of the next line, with the width reset
            // to the full box.
            String text1 = "\u8f66\u592b \uff1a " + options[++textIndex];
            talkBox.textWidth=screenWidth-10;
            this.talkBox.setText(text1) ;
            return;

        case 'B':
            this.shownPortrait= null;
            talkBox.textWidth=screenWidth-10;
             talkStage= 2;
            String text2 = "\u767e\u59d3 \uff1a " + options[++textIndex];
            
            this.talkBox.setText(text2) ;
            return;

        case 'M':
            this.shownPortrait= null;
             talkStage= 2;
            String text3 = "\u8001\u5976\u5976 \uff1a " + options[++textIndex];
            talkBox.textWidth=screenWidth-10;
            this.talkBox.setText(text3) ;
            return;

        case 'Z':
            this.shownPortrait= null;
             talkStage= 2;
            String text4 = "\u767d\u83b2\u6559\u4f17 \uff1a " + options[++textIndex];
            talkBox.textWidth=screenWidth-10;
            this.talkBox.setText(text4) ;
            return;

        case 'G':
            this.shownPortrait= null;
             talkStage= 2;
            String text5 = "\u5c0f\u8273 \uff1a" + options[++textIndex];
            talkBox.textWidth=screenWidth-10;
            this.talkBox.setText(text5) ;
            return;

        case 'J':
            this.shownPortrait= null;
             talkStage= 2;
            String text6 = "\u59dc\u4e09 \uff1a" + options[++textIndex];
            talkBox.textWidth=screenWidth-10;
            this.talkBox.setText(text6) ;
            return;

        }

    }

    /**
     * Drops the camera focus, the HUD enemy and every engage count, so the next fight starts with
     * no enemy held.
     */
    private void resetFight() {
        this.enemy=null;
        this.hudEnemy=null;
        this.cameraMode=0;
        activeCount=0;
        activeRanged=0;
        this.attackHoldTicks=0;
    }

    private void enterMap(int mapIndex) {
        // The returned records are placement rows as placeEntity reads them: [0] template index,
        // [1] column, [2] row, [3] direction or kind, [4] packed data.
        short[][] records=world.loadMap(mapIndex,GameCanvas.firstLoad?50:0,100);
        // An empty wave table makes spawnWave stop spawning until another one is set.
        waves=new short[0][0];
        // 1073741823 is 2^30 - 1, the value that marks the scroll range as unset. placeEntity
        // accepts range and wave records only while rangeHalfWidth holds it.
        rangeHalfWidth=1073741823;
        rangeTargetHalfWidth=1073741823;
    // Cap on layer-5 actors until a range record sets it from its low four bits.
    maxActors=127;
    resetFight();
    // After a map change the same player actor comes back, with its shadow in links[0]. Otherwise
    // a new player is built in the else branch.
    if(carriedHero!=null){
    int j2=0;
      world.addActor(carriedHero.layer, this.carriedHero);
      world.addActor(carriedHero.links[0].layer, this.carriedHero.links[0]);
      // The returning player is set idle and its stats[3] is cleared.
      setAction(carriedHero, 0, 0);
      carriedHero.stats[3]=0;
    // arrive at the entrance that leads back to the previous map, else at the stored tile
    for (int k= (records.length-1); k>= 0; k--){
        // The first matching row counting down from the end wins: an entrance (type 5) whose
        // target field equals the map just left. Its column and row become a tile centre in 1/64
        // units. For example, tileWidth 16 and column 3 give (48+8)<<6 = 3584.
        if (records[k][0] == 5&& records[k][4] ==(baseType((byte)lastMapIndex)) ){
            carriedHero.setXY(((records[k][1]*world.tileWidth)+(world.tileWidth>>1))<<6,((records[k][2]*world.tileHeight)+(world.tileHeight>>1))<<6);
          carriedHero=null;
          j2= 1;
          break;
        }
        // This fallback runs only at k==0 and only if no entrance matched, and uses the tile
        // stored from a script header. With an empty layout the loop never runs, so carriedHero keeps
        // its old position and stays set.
        if(j2== 0&&k==0){
          carriedHero.setXY((arrivalTileX*world.tileWidth+(world.tileWidth>>1))<<6, (arrivalTileY*world.tileHeight+(world.tileHeight>>1))<<6);
          carriedHero.target=null;
          carriedHero=null;
        }
    }
    arrivalTileX=-1;
    arrivalTileY=-1;
    }else{
      Actor actor;
    // Template 0 is the player.
    actor = world.templates[0].copy() ;
    // A fresh player is placed at the spawnTileX/spawnTileY tile in layer 3, the layer other code
    // reads as the player.
    actor.setPos((spawnTileX*world.tileWidth)+(actor.getWidth() >>1), (spawnTileY*world.tileHeight)+(actor.getHeight() >>1)) ;
    actor.layer=3;
    world.addActor(actor.layer, actor);
    applyLevelStats(actor) ;
    actor.target=null;}
    // Runs after the player is added and before the camera is set up.
    world.refresh() ;
    world.camera.setOrigin(0,0);
    world.camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
    // Half the screen in tiles plus one. For example, width 240 and tileWidth 16 give 8, so the window
    // built below is 17 columns wide.
    halfViewCols=(GameCanvas.screenWidth>>1)/world.tileWidth+1;
    halfViewRows=(GameCanvas.screenHeight>>1)/world.tileHeight+1;
    world.setRecords(records,
            (halfViewCols<<1)+1,(halfViewRows<<1)+1);
    // Places the unused records around the screen centre, inside the window set just above.
    placeEntities(world.unusedRecords(GameCanvas.screenWidth>>1,  GameCanvas.screenHeight>>1,  halfViewCols, halfViewRows));
    // The camera starts on the player.
    world.camera.moveTo(world.layers[3][0].posX,  world.layers[3][0].posY,  100,  100) ;

    }

    private void startMapChange(int mapIndex) {
        // Holding the player in carriedHero makes enterMap re-add this actor instead of creating a new
        // one from template 0.
        this.carriedHero=world.layers[3][0];
        // lastMapIndex keeps the scene being left, so enterMap can find the entrance that leads
        // back to it.
        this.lastMapIndex=this.phase;
        this.phase=mapIndex;
        // State 3 runs enterMap for the new phase.
        GameCanvas.pushScene(3);
        // A type-1 walk goal closes when the map changes.
        if(actionType2==1){
            this.goalWalkTicks= 0;
                this.goalDone= 1;
        }
    }

    private void tryEnterDoor(Actor actor ) {
        // Enters a door the player overlaps. The door needs animIndex 5 or more and a set flag,
        // and the player must hold the key matching the door's facing. The door's slot is then
        // marked 1 and its data becomes the target scene.
        byte[] hits=world.findOverlaps(actor,0,world.layers[7],0,-1,true, true);
    if(hits.length> 0){
      Actor other;
      int index;
        for (int k= 0; k< hits.length; k++){
          other=world.layers[7][hits[k]];
          // The first nearby actor with animIndex below 5 or an unset flag ends the whole scan, not
          // just that actor's turn.
          if(other.animIndex< 5){
            return;
        }
        // The low six bits give a flag slot from 0 to 63 within the current scene.
        index=other.data&0x3f;
    if(getFlag(other)== 0){
            return;
    }
    // a door is entered only while the key matching its direction is held
    if(other.type== 5&&(other.data>>7)== 0){
      boolean keyHeld= false;
    switch (other.facing ){
        case 0:
            if(GameCanvas.isKeyHeld(ImageLoader.KEY_UP))
              keyHeld= true;
            break;
        case 2:
            // 32832 is the key mask that updateHero counts as +1 in inputX, and 16400 below the
            // one it counts as -1.
            if(GameCanvas.isKeyHeld(32832))
              keyHeld= true;
            break;
        case 4:
            if(GameCanvas.isKeyHeld(ImageLoader.KEY_DOWN))
              keyHeld= true;
            break;
        case 6:
            if(GameCanvas.isKeyHeld(16400))
              keyHeld= true;
            break;
        default:
        }

        if(keyHeld){
            // The marker is cleared before the map changes.
            clearChase() ;
              setFlag(this.phase, index, 1);
                startMapChange(other.data) ;
        }
  }
}
}

}

    private void clearChase() {
        // Removes every layer-7 actor with animIndex 0, which is the marker, and marks the target
        // unset. Returns at once when no target is set.
        if(this.chaseX== -1&&this.chaseY== -1)
          return;
        for (int k=world.layers[7].length-1; k>=0; k--){
          Actor actor;
          actor=world.layers[7][k];
            if(actor.animIndex!= 0)
              continue;
            this.world.removeActor(actor.layer,actor);
            this.chaseX= -1;
            this.chaseY= -1;
      }
    }

    private void moveActors() {
      int rty1;
    // Animates layer 7 from back to front. The target marker, a type-5 actor with animIndex 0 and
    // data 0, is positioned and bobbed here instead of animated.
    Actor player=world.layers[3][0];
    Actor actor;
    int rx2;
    int ry2;
    int rx1;
    for (int k= world.layers[7].length-1; k>= 0; k--){
      actor=world.layers[7][k];
      switch (actor.type ){
      // Type-1 actors in this layer are never animated here.
      case 1:
            continue;
      case 5:
        switch (actor.animIndex ){
        // Only animIndex-0 type-5 actors with data 0 act as the target marker. They move only while
        // chaseX/chaseY name a tile.
        case 0:
            if(actor.data != 0)
                continue;
            // Pixel centre of the target tile. rty1 is later reused to hold the marker's frame.
            rx1= (this.chaseX*world.tileWidth+(world.tileWidth>>1));
            rty1= (this.chaseY*world.tileHeight+(world.tileHeight>>1));
            if(this.chaseX!= -1){
              int camLeft;
                int laneY;
              int camRight;
            rx2= (this.chaseX*world.tileWidth+(world.tileWidth>>1))-player.posX;
            ry2= (this.chaseY*world.tileHeight+(world.tileHeight>>1))-player.posY;
            camRight=world.camera.x+world.camera.width;
            camLeft=world.camera.x;
            // The marker sits on the middle lane row of the scene.
            laneY=((sceneRanges[phase][0]+
                sceneRanges[phase][1])>>1)*world.tileHeight;
            // keep the marker on screen, pointing towards the target tile
            if(rx2 > 0){
              int trx=((chaseX*world.tileWidth)-camRight);
              if(trx > 0){
                actor.setPos(camRight-actor.getWidth() ,  laneY);
                if(actor.frameIndex!= 2)
                  actor.setFrame(actor.animIndex, 2) ;
              }
              else{
              actor.setPos((this.chaseX*world.tileWidth+(world.tileWidth>>1)), laneY);
              if(ry2 > 0){
                if(actor.frameIndex!= 3)
                  actor.setFrame(actor.animIndex, 3) ;
              }
              else if(actor.frameIndex!= 1)
                actor.setFrame(actor.animIndex, 1) ;
              }
            } else {
              int trx=(chaseX*world.tileWidth)-camLeft;
              if(trx < 0){
                actor.setPos(camLeft+actor.getWidth() ,  laneY);
                if(actor.frameIndex!= 0)
                  actor.setFrame(actor.animIndex, 0) ;
              } else{
                actor.setPos((this.chaseX*world.tileWidth+(world.tileWidth>>1)), laneY);
                if(ry2 > 0){
                  if(actor.frameIndex!= 3)
                    actor.setFrame(actor.animIndex, 3) ;
                }
                else if(actor.frameIndex!= 1)
                  actor.setFrame(actor.animIndex, 1) ;
              }
            }
            // Even frames point sideways and odd frames up or down. The marker hides when the
            // player is within one tile of the target along the axis it points.
            if((Math.abs(rx1-(player.posX))<world.tileWidth&&
              actor.frameIndex%2==0)||
                (Math.abs(rty1-(player.posY))<world.tileHeight&&
                                actor.frameIndex%2==1)){
                                    actor.visible=false;
            }else{
          // While any layer-5 actor exists, the marker stops chasing and skips its bobbing this
          // frame.
          if(world.layers[5].length> 0){
              actor.visible=false;
                      continue;
          }
          if((!(actor.visible))&&GameCanvas.state== 0&&GameCanvas.touchId== -1)
            actor.visible=true;
            }
              rty1=actor.frameIndex;
            // bob back and forth along the facing axis
            if((actor.timer% 10)< 5)
              actor.nudge((rty1%2==0?(128):0),
                (rty1%2==1?(128):0));
            else
              actor.nudge((rty1%2==0?(-128):0),
                (rty1%2==1?(-128):0));
            // timer wraps from 100 to 0 and is then incremented, so it cycles through 1..100.
            if(actor.timer==100)
              actor.timer= 0;
                actor.timer++;
                }
            continue;

          default:
            actor.animate() ;
            break;
          }

        continue;
      }

      actor.animate() ;

    }

}

    private void placeEntities(short[][] sg) {
        // Places the records from the last to the first.
        for (int k=sg.length-1; k>=0; k--){
             placeEntity(sg[k]) ;
        }
    }

  private void spawnWave() {
    int spawnX;
    int roll;
    int groupIndex= 0;
    int weight=0;
    // A fight ends once no waves and no layer-5 actors are left. The scroll range then goes back
    // to unset and the fight state is reset.
    if(waves.length==0&&
      world.layers[5].length==0){
      rangeHalfWidth=1073741823;
        rangeTargetHalfWidth=1073741823;
            maxActors=127;
            resetFight();
            return;
        }
    if(waves.length==0)
      return;
    // Nothing spawns while layer 5 already holds maxActors actors.
    if(world.layers[5].length>=maxActors)
      return;
    // pick a spawn group weighted by count times remaining waves
    for (int k= 0; k<= (waves.length-1); k++){
            // For example, groups of (size 2, 3 left) and (size 1, 4 left) weigh 6 and 4, so a
            // roll of 4 picks the first group and a roll of 7 the second.
            weight+=waves[k][1]*waves[k][2];
    }
    roll= RandomUtil.between( 0, weight);
    weight= 0;
        for (int i= 0; i<= (waves.length-1); i++){
            weight+=waves[i][1]*waves[i][2];
            if(roll < weight){
                groupIndex= i;
                break;
            }
        }
        short[] group=waves[groupIndex];
        // A group with no spawns left spawns nothing this tick.
        if(group[2] <= 0)
          return;
      for (int k= 0; k< group[1]; k++){
          Actor unit=world.templates[group[4]].copy() ;
          // Type 8 gets 1000 ticks before updateEnemyAI sends it away.
          if(unit.type == 8)
            unit.timers[8]= 1000;
          // alternate the spawn side, falling back to the other side at the world edge
          spawnRight=!spawnRight;
          boolean onRight= false;
          if(spawnRight){
            // The right side is taken only while the unit still fits inside the world past the
            // camera's right edge. The left side turns into the right when the unit would reach x
            // 0 or less.
            if((world.camera.x+world.camera.width+(unit.getWidth() -unit.offset))<world.width)
              onRight=true;
          }else{
            if((world.camera.x-(unit.getWidth() -unit.offset))<=0)
              onRight=true;
          }
          spawnX=(onRight?world.camera.x+world.camera.width+(unit.getWidth() -unit.offset):
              world.camera.x-(unit.getWidth() -unit.offset));
            // The unit enters just outside the camera, on a random lane row of the scene.
            unit.placeFixed(spawnX<<6,
                (RandomUtil.between(sceneRanges[this.phase][0],sceneRanges[this.phase][1])*world.tileHeight+(world.tileHeight>>1))<<6,0);
            world.addActor(unit.layer,unit);
            // Paired at once, as shots are: the hero acts before the unit's first update and may
            // strike it there, and handleHit reads its links.
            addShadow(unit);
          placement: {
          // Spread groups turn a type 3 into a low-HP unit (params[10] set to 1) in state 21, and
          // a type 1 into state 10 with action 17. Any other type keeps its random row. With rows
          // 4 to 10 and two units, unit 0 lands on row 4 and unit 1 seven half-rows lower.
          if(group[3]== 1){
            switch (unit.type ){
                case 3:
                    unit.params[10]= 1;
                    unit.params[5]= 21;
                    break;

                default:
                    break placement;

                case 1:
                    unit.params[5]= 10;
                    setAction(unit, 17, 0);
                    unit.params[17]= 1;
                    break;
                }

                // spread the group evenly over the lane rows
                unit.placeFixed(spawnX<<6,
                (sceneRanges[this.phase][0]*world.tileHeight+(k*world.tileHeight*(sceneRanges[this.phase][1]-sceneRanges[this.phase][0]+1))/group[1]+(world.tileHeight>>1))<<6,0);
            }
          }

            // Stats are set after the type fields above, because applyLevelStats reads params[10]
            // and params[18].
            applyLevelStats(unit) ;
            // The loop stops early at the cap, and the spawn still counts against group[2].
            if(world.layers[5].length>=maxActors)
              break ;
        }
        group[2]--;
        // A used-up group is removed, so its weight drops out of the next roll.
        if(group[2] == 0)
          waves=ArrayUtil.resize(waves,groupIndex, -1);
  }

    private void attachChild(Actor actor, int nextStep) {
        // Gives the trigger holding the very next step a marker, a copy of template 22 placed at
        // the trigger at the height of a template chosen by the trigger's code. Nothing happens
        // while the goal is open, when the trigger already has one, or for codes other than 4, 8,
        // 9 and 10.
        if (goalDone == 0) return;
        // nextStep is the step the trigger holds; only a trigger for actionId + 1 gets a marker.
        if (nextStep == actionId + 1 && actor.attached == null) {
            Actor child;
            int px;
            short py;
            Actor[] pool;
            int slot;
            switch (actor.params[0] & 0x3F) {
                case 4: {
                    child = world.templates[22].copy();
                    actor.attached = child;
                    world.addActor(child.layer, child);
                    px = actor.posX;
                    py = actor.posY;
                    pool = world.templates;
                    slot = 16;
                    break;
                }
                case 8: {
                    child = world.templates[22].copy();
                    actor.attached = child;
                    world.addActor(child.layer, child);
                    // Code 8 puts the marker 3 px further right.
                    px = actor.posX + 3;
                    py = actor.posY;
                    pool = world.templates;
                    slot = 20;
                    break;
                }
                case 9: {
                    child = world.templates[22].copy();
                    actor.attached = child;
                    world.addActor(child.layer, child);
                    px = actor.posX;
                    py = actor.posY;
                    pool = world.templates;
                    slot = 21;
                    break;
                }
                case 10: {
                    child = world.templates[22].copy();
                    actor.attached = child;
                    world.addActor(child.layer, child);
                    px = actor.posX;
                    py = actor.posY;
                    pool = world.templates;
                    slot = 18;
                    break;
                }
                default:
                    return;
            }
            // The depth of the template named by slot sets the marker's height above the trigger.
            child.place(px, py, pool[slot].depth());
        }
    }

    private void attachChildren() {
        Actor[] group;
        int i = 0;
        // The group array and its length are read again on each pass, so the loop follows group 7
        // as it changes, and it stops once goalDone drops to 0.
        for (; i < world.layers[7].length; i++) {
            if (goalDone == 0) return;
            group = world.layers[7];
            attachChild(group[i], nextActionFor(group[i].params[0]));
        }
    }

    /**
     * Picks a variant of a base type from the current scene and actionId thresholds. For example,
     * in scene 0 a type 2 record with actionId 50 becomes 17, since 50 is not below 25 or 47 but
     * is below 54. Types with no rule for the scene come back unchanged.
     */
    private int remapType(byte type) {
        byte result = type;
        block: switch (phase) {
            case 0: {
                int mapped;
                switch (type) {
                    case 1:
                    case 6:
                    case 13:
                        mapped = actionId < 33 ? 1 : actionId < 51 ? 6 : 13;
                        break;
                    case 2:
                    case 11:
                    case 17:
                        mapped = actionId < 25 ? 2 : actionId < 47 ? 11 : actionId < 54 ? 17 : 18;
                        break;
                    case 4:
                    case 10:
                    case 19:
                    case 20:
                        mapped = actionId < 31 ? 4 : actionId < 42 ? 10 : actionId < 53 ? 19 : 20;
                        break;
                    case 8:
                    case 9:
                    case 12:
                        if (actionId < 20) break block;
                        mapped = actionId < 39 ? 9 : actionId < 52 ? 12 : 21;
                        break;
                    default:
                        break block;
                }
                result = (byte) mapped;
                break;
            }
            case 1:
            case 6:
            case 13:
                switch (type) {
                    case 7:
                    case 14:
                    case 15:
                        result = actionId < 35 ? (byte) 7 : actionId < 51 ? (byte) 14 : (byte) 15;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 11:
            case 17:
                switch (type) {
                    case 3:
                        result = actionId < 47 ? (byte) 3 : (byte) 16;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
            case 14:
            case 15:
                switch (type) {
                    case 1:
                        result = (byte) 6;
                        break;
                    default:
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Folds a variant back to its base type: 9, 12, 21 to 8; 6, 13 to 1; 11, 17, 18 to 2; 10, 19,
     * 20 to 4; 14, 15 to 7; 16 to 3. Every other value is returned as is.
     */
    private static int baseType(byte type) {
        byte result = type;
        int mapped;
        if (type != 9 && type != 12 && type != 21) {
            if (type != 6 && type != 13) {
                if (type != 11 && type != 17 && type != 18) {
                    if (type != 10 && type != 19 && type != 20) {
                        if (type != 14 && type != 15) {
                            return type == 16 ? 3 : result;
                        }
                        mapped = 7;
                    } else {
                        mapped = 4;
                    }
                } else {
                    mapped = 2;
                }
            } else {
                mapped = 1;
            }
        } else {
            mapped = 8;
        }
        return mapped;
    }

    private void placeEntity(short[] info) {
        // Creates the actor one map record describes: info[0] template index, [1] and [2] tile,
        // [3] direction or kind, [4] packed data. Most kinds are skipped when an actor of the same
        // layer already stands on that tile.
        Actor template = world.templates[info[0]];
        Actor[] actors = world.layers[template.layer];

        switch (template.type) {
            case 5: {
                int i;
                for (i = actors.length - 1; i >= 0; i--) {
                    if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                        return;
                    }
                }
                Actor entity;
                // Bit 7 of info[4] selects the packed-parameter form; otherwise info[4] is a type
                // that is remapped for the scene.
                if ((info[4] >> 7 & 1) == 1) {
                    (entity = template.copy()).pending = true;
                    // The whole code is kept in params[0]; its low six bits pick the triggerSteps
                    // row.
                    entity.params[0] = (byte) info[4];
                    int target;
                    // pending stays set while data and animation are chosen. A target of -1 leaves
                    // data at -1 with no animation set.
                    if ((target = nextActionFor(info[4])) == -1) {
                        entity.data = -1;
                    } else {
                        // data is the step this trigger serves, and the trigger is initialized
                        // from that step's record.
                        entity.data = (byte) nextActionFor(entity.params[0]);
                        entity.init(stepRecords[entity.data][0][0]);
                    }
                    entity.placeFixed(
                            info[1] * world.tileWidth
                                    + (world.tileWidth >> 1) << 6,
                            info[2] * world.tileHeight
                                    + (world.tileHeight >> 1) << 6, 0);
                    entity.pending = false;
                    // attachChild gets the step worked out above, after pending has been cleared.
                    attachChild(entity, target);
                } else {
                    (entity = template.copy()).placeFixed(
                            info[1] * world.tileWidth
                                    + (world.tileWidth >> 1) << 6,
                            info[2] * world.tileHeight
                                    + (world.tileHeight >> 1) << 6, 0);
                    // Doors keep their target scene in data, remapped to the variant the current
                    // step uses.
                    entity.data = (byte) info[4];
                    entity.data = (byte) remapType(entity.data);
                    entity.init(5);
                    entity.pending = false;
                    // The door's visibility and frame follow its flag in flagGrid.
                    refreshFlag(entity);
                }
                entity.tileX = (byte) info[1];
                entity.tileY = (byte) info[2];
                // info[3] values 0, 1, 2 and 3 face the actor 4, 2, 0 and 6.
                switch (info[3]) {
                    case 0:
                        entity.facing = 4;
                        break;
                    case 1:
                        entity.facing = 2;
                        break;
                    case 2:
                        entity.facing = 0;
                        break;
                    case 3:
                        entity.facing = 6;
                        break;
                }
                world.addActor(entity.layer, entity);
                break;
            }
            case 13: {
                int i;
                for (i = actors.length - 1; i >= 0; i--) {
                    if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                        return;
                    }
                }
                Actor entity;
                (entity = template.copy()).placeFixed(
                        info[1] * world.tileWidth
                                + (world.tileWidth >> 1) - 2 << 6,
                        info[2] * world.tileHeight
                                + (world.tileHeight >> 1) << 6, 0);
                // data picks the frame. The actor moves left at -64, which is one pixel per tick
                // in 1/64 units, and starts 2 px left of the tile centre.
                entity.data = (byte) info[4];
                entity.tileX = (byte) info[1];
                entity.tileY = (byte) info[2];
                entity.setVelocity(-64, 0);
                world.addActor(entity.layer, entity);
                entity.setFrame(0, entity.data);
                // pending is cleared right away only while the camera is inactive.
                if (!world.camera.active) {
                    entity.pending = false;
                    break;
                }
                break;
            }
            case 8:
                if (info[3] == 1) {
                    int i;
                    for (i = actors.length - 1; i >= 0; i--) {
                        if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                            return;
                        }
                    }
                    Actor entity;
                    (entity = template.copy()).placeFixed(
                            info[1] * world.tileWidth
                                    + (world.tileWidth >> 1) << 6,
                            info[2] * world.tileHeight
                                    + (world.tileHeight >> 1) << 6, 0);
                    // A type-8 template with kind 1 goes into layer 9. Other kinds fall through to
                    // the default handling below.
                    world.addActor(9, entity);
                    break;
                }
            default: {
                if ((byte) (info[4] >> 7 & 1) == 0) {
                    // Scroll settings and wave records are only taken while rangeHalfWidth holds this
                    // exact value; otherwise the record is dropped without marking its tile.
                    if (rangeHalfWidth != 1073741823) return;
                    // Bits 4 and 5 of info[4] give the range half-width in half camera heights,
                    // and bits 0 to 3 give the actor cap. For example, 0x25 gives a half-width of
                    // one camera height and a cap of 5.
                    rangeTargetHalfWidth = (info[4] >> 4 & 3) * (world.camera.height >> 1);
                    maxActors = info[4] & 0xF;
                    rangeCenterX = info[1] * world.tileWidth + (world.tileWidth >> 1);
                    return;
                }
                // Kind 3 places the enemy at once, at the tile's top-left corner, instead of
                // queueing a wave.
                if (info[3] == 3) {
                    Actor entity;
                    (entity = template.copy()).place(
                            info[1] * world.tileWidth,
                            info[2] * world.tileHeight, 0);
                    world.addActor(entity.layer, entity);
                    // Low seven bits of 0 make a type 3, 11 or 12 enemy the strong variant
                    // (params[18] set to 1), turned to face the other way.
                    if ((info[4] & 0x7F) == 0) {
                        switch (entity.type) {
                            case 3:
                                entity.params[18] = 1;
                                entity.turn(2);
                                break;
                            case 11:
                                entity.turn(2);
                                entity.params[18] = 1;
                                break;
                            case 12:
                                entity.turn(2);
                                entity.params[18] = 1;
                                break;
                        }
                    }
                    applyLevelStats(entity);
                } else {
                    // waves must already be an array, since its length is read to grow it.
                    if (rangeHalfWidth != 1073741823) return;
                    // Append a new 6-entry wave record unpacked from the flag bits
                    waves = ArrayUtil.resize(waves, waves.length, 1);
                    waves[waves.length - 1] = new short[6];
                    short[] wave;
                    (wave = waves[waves.length - 1])[0] =
                            (byte) (info[4] >> 6 & 1);
                    // For example, info[4] 215 (binary 1101 0111) gives wave[0] 1, two units per
                    // spawn, three spawns and spread 1.
                    wave[1] = ((byte) ((info[4] >> 4 & 3) + 1));
                    wave[2] = (byte) (info[4] >> 1 & 7);
                    wave[3] = (byte) (info[4] & 1);
                    wave[4] = (info[0]);
                    wave[5] = (info[3]);
                }
                // Reached only after a spawn or a wave append; the early returns skip marking.
                world.markTile(info[1], info[2]);
                break;
            }
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 21: {
                int i;
                for (i = actors.length - 1; i >= 0; i--) {
                    if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                        return;
                    }
                }
                Actor entity;
                (entity = template.copy()).data = ((byte) info[4]);
                entity.tileX = (byte) info[1];
                entity.tileY = (byte) info[2];
                world.addActor(entity.layer, entity);
                // data picks the animation, starting at frame 0.
                entity.setFrame(entity.data, 0);

                if (!world.camera.active) {
                    entity.pending = false;
                }

                switch (entity.type) {
                    case 14:
                        // Each y sits 2 px below the tile centre. Type 14 is also raised 100 px in
                        // z, and types 16 to 21 sit one tile higher.
                        entity.placeFixed(
                                info[1] * world.tileWidth
                                        + (world.tileWidth >> 1) << 6,
                                info[2] * world.tileHeight
                                        + 2
                                        + (world.tileHeight >> 1) << 6, 100 << 6);
                        break;
                    case 15:
                        entity.placeFixed(
                                info[1] * world.tileWidth
                                        + (world.tileWidth >> 1) << 6,
                                info[2] * world.tileHeight
                                        + 2
                                        + (world.tileHeight >> 1) << 6, 0);
                        break;
                    case 16:
                    case 18:
                    case 20:
                    case 21: {
                        if (entity.type == 16) {
                            entity.turn(2);
                        }

                        entity.placeFixed(
                                info[1] * world.tileWidth
                                        + (world.tileWidth >> 1) << 6,
                                info[2] * world.tileHeight
                                        + 2
                                        + (world.tileHeight >> 1) -
                                        world.tileHeight << 6,
                                0);
                        break;
                    }
                    default:
                        entity.placeFixed(
                                info[1] * world.tileWidth
                                        + (world.tileWidth >> 1) << 6,
                                info[2] * world.tileHeight
                                        + (world.tileHeight >> 1) << 6, 0);
                        break;
                }
                break;
            }
            case 19: {
                int i;
                for (i = actors.length - 1; i >= 0; i--) {
                    if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                        return;
                    }
                }
                Actor entity;
                (entity = template.copy()).placeFixed(
                        info[1] * world.tileWidth
                                + (world.tileWidth >> 1) << 6,
                        info[2] * world.tileHeight
                                + (world.tileHeight >> 1) << 6, 0);
                // Type 19 also goes into layer 9.
                world.addActor(9, entity);
                break;
            }
        }
    }

    private void buildButtons() {
        // Rebuilds the HUD buttons in the order the other code indexes them: 0 the right soft key,
        // 1 the left soft key, 2 up, 3 down, and 4 to 6 the three item buttons. updateTick reads
        // touches on 0, 1 and 4 to 6, and slideHud moves 4 to 6.
        GameCanvas.clearButtons();
        ImageLoader ok = new ImageLoader(ImageLoader.KEY_RIGHT_SOFT, ArrayUtil.loadImage(11));
        ImageLoader cancel = new ImageLoader(ImageLoader.KEY_LEFT_SOFT, ArrayUtil.loadImage(11 + 3));
        ImageLoader up = new ImageLoader(ImageLoader.KEY_UP, ArrayUtil.loadImage(11 + 1));
        ImageLoader down = new ImageLoader(ImageLoader.KEY_DOWN, ArrayUtil.loadImage(11 + 2));
        GameCanvas.addButton(ok, ok.image.getWidth(), ok.image.getHeight(), 0, 0, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        // All four soft-key widgets take their size from the first image.
        GameCanvas.addButton(cancel, ok.image.getWidth(), ok.image.getHeight(), 0, 0, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        GameCanvas.addButton(up, ok.image.getWidth(), ok.image.getHeight(), 0, 0, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        GameCanvas.addButton(down, ok.image.getWidth(), ok.image.getHeight(), 0, 0, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        // The paging buttons stay hidden until applyModeTabs shows widget 2 in the item panel.
        up.visible = false;
        down.visible = false;

        // keyA uses image 15, keyLeft image 17 and keyRight image 16.
        ImageLoader keyA = new ImageLoader(ImageLoader.PLAIN, ArrayUtil.loadImage(11 + 4));
        ImageLoader keyLeft = new ImageLoader(ImageLoader.PLAIN, ArrayUtil.loadImage(11 + 6));
        ImageLoader keyRight = new ImageLoader(ImageLoader.PLAIN, ArrayUtil.loadImage(11 + 5));
        int margin = 28;
        // hudImages index 2 is pack image 23, since hudImages holds 21-26, then 48-53, 10, 33 and 55-57.
        int baseX = (GameCanvas.screenWidth - hudImages.width(2) >> 1);
        int baseY = GameCanvas.screenHeight - hudImages.height(2);
        int size = 15;

        int btnW = 17;
        // Left, A and right sit 26 pixels apart from the left margin, all shifted down by hudOffset.
        GameCanvas.addButton(keyA, size, btnW, baseX + margin + 26, hudOffset + baseY + size + 1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.addButton(keyLeft, size, btnW, baseX + margin, hudOffset + baseY + size + 1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.addButton(keyRight, size, btnW, baseX + margin + 52, hudOffset + baseY + size + 1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void loadGroups() {
        // Loads every image bank in one opening of main.pak: digits, countdown, item labels, HUD
        // and the two panel edge images.
        digitImages = new ImageBank();
        countdownImages = new ImageBank();
        itemButtonImages = new ImageBank();
        hudImages = new ImageBank();
        dialogPanel = new ImageBank();

        ArrayUtil.openPak("/main.pak");
        for (int i = 0; i < 10; i++) {
            digitImages.add(ArrayUtil.loadImage(i));
        }
        for (int i = 61; i <= 71; i++) {
            countdownImages.add(ArrayUtil.loadImage(i));
        }
        // Indices 10 and 11 of digitImages follow the ten digits.
        digitImages.add(ArrayUtil.loadImage(37));
        digitImages.add(ArrayUtil.loadImage(38));
        for (int i = 15; i < 21; i++) {
            itemButtonImages.add(ArrayUtil.loadImage(i));
        }
        for (int i = 21; i < 27; i++) {
            hudImages.add(ArrayUtil.loadImage(i));
        }
        for (int i = 48; i < 54; i++) {
            hudImages.add(ArrayUtil.loadImage(i));
        }
        hudImages.add(ArrayUtil.loadImage(10));
        hudImages.add(ArrayUtil.loadImage(33));
        hudImages.add(ArrayUtil.loadImage(55));
        hudImages.add(ArrayUtil.loadImage(56));
        hudImages.add(ArrayUtil.loadImage(57));
        dialogPanel.add(ArrayUtil.loadImage(27));
        dialogPanel.add(ArrayUtil.loadImage(28));

        // buildButtons reads hudImages and loads from the pack, so it runs after hudImages is filled and
        // before closePak.
        buildButtons();
        ArrayUtil.closePak();
    }

    private void setupItemPanel() {
        // Builds the item panel: four more panel images, three label buttons, four name dialogs
        // and the description box, raising the loader's progress as it goes.
        GameCanvas.clearLayout();

        ArrayUtil.progress = 10;
        ArrayUtil.openPak("/main.pak");
        for (int i = 29; i < 32; i++) {
            dialogPanel.add(ArrayUtil.loadImage(i));
        }
        dialogPanel.add(ArrayUtil.loadImage(39));


        ArrayUtil.progress = 20;
        ImageLoader[] labels = new ImageLoader[3];
        // sizes[0] serves as the top margin, sizes[1] as the row height and sizes[2] as the gap
        // between rows; drawItemPanel reads the same three values.
        int[] sizes = ArrayUtil.layoutRows(panelHeight, 8, 8, 1);
        int left = screenCenterX - (panelWidth >> 1);
        int top = centerY - (panelHeight >> 1);
        // Label column: one and a half row heights in from the panel's left edge.
        int textX = left + (sizes[1] << 1) - (sizes[1] >> 1);
        int textY = top + sizes[0];
        ArrayUtil.progress = 50;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new ImageLoader(ImageLoader.PLAIN, itemButtonImages.images[i]);
            // Labels use itemButtonImages images 0..2 and start one row pitch below textY.
            GameCanvas.addButton(labels[i], labels[i].image.getWidth(), labels[i].image.getHeight(), textX, textY + (sizes[1] + sizes[2]) * (i + 1), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
        ArrayUtil.closePak();

        itemNames = new Dialog[4];
        ArrayUtil.progress = 70;
        for (int i = 0; i < itemNames.length; i++) {
            // The four itemNames use talk entries 89 to 92.
            String text = ArrayUtil.toText(ArrayUtil.readEntry(
                    "/talk.pak", i + 89));
            itemNames[i] = new Dialog(1, screenWidth, textBoxHeight, -1, -16776961, 0, 5);
            itemNames[i].scale = 256;
            itemNames[i].setText(text);
        }

        ArrayUtil.progress = 80;
        textIndex = 0;
        // Entry 96 holds three descriptions, one per row; updateTick puts them in the box as
        // textIndex changes.
        options = ArrayUtil.split(ArrayUtil.toText(ArrayUtil.readEntry("/talk.pak", 96)), '`');
        // A divider line sits six row pitches below the top row, and the description box fills the
        // space from it down to the panel's bottom border.
        int lineY = textY + (sizes[1] + sizes[2]) * 6 + sizes[1];
        int dialogY = top + panelHeight - lineY - (dialogPanel.height(0) << 1);
        itemInfo = new Dialog(0, panelWidth - (dialogPanel.height(0) << 1) - 2, dialogY, -1, -16776961, 0, 0);
        itemInfo.scale = 256;
        itemInfo.setText(options[textIndex]);
        // The description pages with keys 16400 and 32832, the masks that updateHero counts as -1
        // and +1 in inputX.
        itemInfo.pageKeys = new int[]{0, 0, 16400, 32832};
        // The state-4 tabs are set once the new buttons exist.
        applyModeTabs();
        ArrayUtil.progress = 100;
    }

    private boolean updateScene() {
        // Runs scripted scene action during a talk. A true result means the state-1 tick is
        // handled and updateTick skips the talk stages. It returns false only when autoTalk is 0
        // or step 5's walk has ended.
        Actor actor = world.layers[3][0];

        if (autoTalk == 0) return false;

        switch (actionId) {
            case 5:
                // Step 5: the player's tile row is taken from its centre. While the row is below
                // 9, the player walks up at half the hero's y speed.
                if ((actor.posY + (world.tileHeight >> 1)) / world.tileHeight > 9) {
                    if (autoTalk == 1) {
                        actor.velY = -HERO_SPEED_Y / 2;
                        actor.init(1);
                        actor.animate();
                        // updateShadow below reads links[0], so the pair is created first if the
                        // actor has none.
                        if (actor.links == null) {
                            addShadow(actor);
                        }
                        stepPhysics(actor);
                        updateShadow(actor.links[0]);
                        // autoTalk 2 keeps the same motion going on later ticks without starting
                        // it again.
                        autoTalk = 2;

                        if (actor.facing != 6) {
                            actor.turn(2);
                        }
                    } else if (autoTalk == 2) {
                        actor.animate();
                        stepPhysics(actor);
                        updateShadow(actor.links[0]);
                    }
                    return true;
                } else {
                    autoTalk = 0;
                    // Past row 9 the walk ends, and the talk goes on normally from this tick on.
                    setAction(actor, 0, 0);
                    return false;
                }
            case 44: {
                autoTalk = 0;
                // Step 44 drops a strong template-11 enemy at the camera's left edge and lowers
                // guardChance to 30. autoTalk is cleared first, so this runs once.
                Actor shot = world.templates[11].copy();
                world.addActor(shot);
                shot.params[18] = 1;
                applyLevelStats(shot);
                // The y is the middle of this scene's sceneRanges row in cells: a row of 2 and 6
                // gives (8 >> 1) * laneHeight = 4 cells.
                shot.place(world.camera.x,
                        (sceneRanges[phase][0] +
                                sceneRanges[phase][1] >> 1) *
                                world.laneHeight, 0);
                guardChance = 30;
                break;
            }
            default:
                break;
        }

        return true;
    }

    private void resetEntity(Actor actor) {
        // Revives an actor: it is set idle with HP 100 and stats[3] cleared.
        setAction(actor, 0, 0);
        actor.stats[0] = 100;
        actor.stats[3] = 0;
    }






















	/**
	 * Per-frame driver. A pending choice menu runs first and swallows the whole frame until it
	 * returns a choice, then pause, then the timed stage, then the per-state dispatch.
	 */
	public final void updateTick() {
		// hero is read once here, and the branches below use this reference.
		Actor hero = world.layers[3][0];
		// pendingMenuKind is consumed exactly once into a Menu. Input stays disabled until that menu
		// returns a non-zero choice.
		if (pendingMenuKind != -1) {
			choiceMenu = new Menu((byte) pendingMenuKind, menuOffsetX);
			pendingMenuKind = -1;
			menuOffsetX = 0;
			GameCanvas.inputEnabled = false;
		}
		// A choice of 0 leaves the menu running; any other value closes it and gives input back.
		if (choiceMenu != null) {
			int choice;
			if ((choice = choiceMenu.update()) != 0) {
				switch (choiceMenu.kind) {
					case 0:
						// Cancel, or the right soft key's back (-2), drops the claim.
						if ((choice == 2 || choice == -2)) {
							GameCanvas.pendingState = 0;
							claimedTrigger = null;
						} else if ((choice == 1)) {
							GameCanvas.pendingState = 0;
							GameCanvas.restartTimer();
						}
						break;
					case 1:
						// Kind 1 is the continue menu of state 11: choice 1 revives the player in
						// place, and choice 2 returns to the countdown.
						if ((choice == 1)) {
							GameCanvas.pendingState = 0;
							GameCanvas.restartTimer();

							resetEntity(hero);
						} else if ((choice == 2)) {
							GameCanvas.pendingState = 11;
						}
						break;
					default:
						break;
				}
				choiceMenu = null;
				GameCanvas.pauseRequested = false;
				GameCanvas.inputEnabled = true;
			}
			return;
		}
		// A pause request switches to state 7 and ends the frame.
		if (GameCanvas.pauseRequested) {
			GameCanvas.setState(7);
			GameCanvas.pauseRequested = false;
			return;
		}
		// A kind-0 talk box still open after the return to state 0 is closed here.
		if (GameCanvas.state == 0 && talkBox != null && pendingAction2 == 0) {
			closeTalk();
		}
		// A type-8 timed goal holds the game everywhere except states 8 and 1. A goalTarget of 40
		// or more restarts the canvas timer once and drops to 39. The goal closes when
		// GameCanvas.transitionTimer reads 0.
		if (GameCanvas.state != 8 && GameCanvas.state != 1 && goalDone == 0 && actionType2 == 8) {
			if (goalTarget >= 40) {
				GameCanvas.restartTimer();
				goalTarget = 39;
				return;
			}
			if (GameCanvas.transitionTimer == 0) {
				goalDone = 1;
				goalTarget = 0;
				finishStep();
			}
			return;
		}
		// Undoes the nudge given to the item widget pushed last frame.
		if ((itemUsed != -1)) {
			GameCanvas.widgets[itemUsed].posX += 4;
			GameCanvas.widgets[itemUsed].posY += 6;
			itemUsed = -1;
		}
		dispatch:
		switch (GameCanvas.state) {
			case 0:
				// pauseTimer freezes the battle after the special move.
				if (pauseTimer > 0) {
					pauseTimer--;
					return;
				}
				// The intro sequence is armed only while transitionMode is 0. Setting transitionMode to 3 or 4 keeps
				// it from re-arming on later frames.
				if (hudOffset == 0 && waves.length == 0 && world.layers[5].length == 0 && transitionMode == 0) {
					transitionMode = 3;
					transitionStep = 1;
					transitionLength = 20;
					transitionSpeed = 1;
				} else if ((waves.length > 0 || world.layers[5].length > 0) && transitionMode == 0 && hudOffset != 0) {
					transitionMode = 4;
					transitionStep = 1;
					transitionLength = 20;
					transitionSpeed = 1;
				}
				// The soft keys, or touches on widgets 1 and 0, open the pause state and the item
				// panel.
				if (!heroLocked) {
					if (GameCanvas.isKeyPressed(ImageLoader.KEY_LEFT_SOFT) || GameCanvas.isTouched(1)) {
						GameCanvas.setState(7);
						return;
					}
					if (GameCanvas.isKeyPressed(ImageLoader.KEY_RIGHT_SOFT) || GameCanvas.isTouched(0)) {
						GameCanvas.pushScene(4);
						return;
					}
					// && binds tighter than ||, so a touch on widget 4 acts even while itemUsed is
					// set. For example, heal tier 1 with HP 40 gives 130, capped to 100. No item
					// is spent while HP is already 100.
					if ((itemUsed == -1 && GameCanvas.isKeyPressed(1) || GameCanvas.isTouched(4))) {
						if (itemCounts[0] > 0 && hero.stats[0] < 100) {
							hero.stats[0] += itemBonus[2][healTier - 1];
							itemCounts[0]--;
							if (hero.stats[0] > 100) {
								hero.stats[0] = 100;
							}
						}
						itemUsed = 4;
						GameCanvas.widgets[itemUsed].posX -= 4;
						GameCanvas.widgets[itemUsed].posY -= 6;
					} else if ((itemUsed == -1 && GameCanvas.isKeyPressed(1024) || GameCanvas.isTouched(6))) {
						// The speed item sets params[4] for 300 ticks; updateHeroActions clears it
						// when timers[4] runs out.
						if (itemCounts[1] > 0) {
							world.layers[3][0].params[4] = 1;
							itemCounts[1]--;
							world.layers[3][0].timers[4] = 300;
						}
						itemUsed = 6;
						GameCanvas.widgets[itemUsed].posX -= 4;
						GameCanvas.widgets[itemUsed].posY -= 6;
					} else if ((itemUsed == -1 && GameCanvas.isKeyPressed(2048) || GameCanvas.isTouched(5))) {
						// The cure item is spent only while stats[3] is positive.
						if ((itemCounts[2] > 0 && hero.stats[3] > 0)) {
							hero.stats[3] = 0;
							itemCounts[2]--;
						}
						itemUsed = 5;
						GameCanvas.widgets[itemUsed].posX -= 4;
						GameCanvas.widgets[itemUsed].posY -= 6;
					}
				}
				// Shadows move first, then the player, enemies, camera, shots, effects,
				// afterimages, scenery and marker. The view image is taken after all of them have
				// moved.
				updateShadows();
				updateHeroes();
				updateEnemies();
				updateCamera();
				updateProjectiles();
				updateEffects();
				updateAfterimages();
				updateActors();
				moveActors();
				// The canvas offset follows the camera's position relative to its origin.
				GameCanvas.setViewOffset(world.camera.x - world.camera.originX, world.camera.y - world.camera.originY);
				storeView(world.getViewImage(world.camera.centerX(), world.camera.centerY()));
				// Waves spawn only in camera mode 0, so while the camera frames an enemy no new
				// units come.
				if ((cameraMode == 0)) {
					spawnWave();
					return;
				}
				break;
			case 1:
				// Scenery and camera keep moving during talks.
				updateActors();
				updateCamera();
				if (updateScene()) {
					return;
				}
				// Except during goal type 6, step 14 and tutorial hints, the player is put down at
				// height 0, the camera tracks it, and it is set idle.
				if (actionType2 != 6 && actionId != 14 && pendingAction2 != 9) {
					hero.place(hero.posX, hero.posY, 0);
					world.camera.tracking = true;
					if (hero.action != 0) {
						setAction(hero, 0, 0);
					}
				}
				// A stage set during one tick takes effect at the start of the next.
				if (nextTalkStage >= 0) {
					talkStage = nextTalkStage;
					nextTalkStage = -1;
				}
				switch (talkStage) {
					case 0:
						GameCanvas.inputEnabled = false;
						// portraitReveal doubles plus one each frame (0, 1, 3, 7, 15), clamped to 10. The
						// fade therefore finishes on the fourth frame, then hands over to state 2.
						if (portraitReveal < 10) {
							portraitReveal += portraitReveal + 1;
							if (portraitReveal >= 10) {
								nextTalkStage = 2;
								portraitReveal = 10;
								return;
							}
							break;
						}
						nextTalkStage = 2;
						return;
					case 1:
						switch (talkActorSlide) {
							// talkActorTicks counts down while group 9 is pushed. At 0, every unit
							// gets state 2 and the fade restarts via nextTalkStage = 0.
							case 1:
								if (talkActorTicks > 0) {
									talkActorTicks--;
								}
								for (int j = world.layers[9].length - 1; j >= 0; j--) {
									Actor unit = world.layers[9][j];
									if (unit.type == 17) {
										// Type 17 moves right at 256 scaled by SCALE/64, and type
										// 19 at twice that with a small y step. On the last tick
										// every actor turns round.
										unit.nudge(256 * SCALE >> 6, 0);
									} else if (unit.type == 19) {
										unit.nudge(512 * SCALE >> 6, MathUtil.toFixed(0, 500));
									}
									if (talkActorTicks == 0) {
										unit.turn(2);
									}
								}
								if (talkActorTicks == 0) {
									nextTalkStage = 0;
									break dispatch;
								}
								break;
							case 2:
								// With no talk actors there is nothing to slide, so the slide-out
								// ends at once.
								if (world.layers[9].length == 0) {
									talkActorTicks = 10;
								}
								if (talkActorTicks < 10) {
									talkActorTicks++;
								}
								GameCanvas.inputEnabled = true;
								for (int j = world.layers[9].length - 1; j >= 0; j--) {
									Actor unit = world.layers[9][j];
									if (unit.type == 17) {
										unit.nudge(-256 * SCALE >> 6, 0);
									} else if (unit.type == 19) {
										unit.nudge(-512 * SCALE >> 6, MathUtil.toFixed(0, -500));
										if (talkActorTicks == 10) {
											world.removeActor(unit);
										}
									}
								}
								// For action 43 the slide-out is skipped and units of type 8 and
								// 19 are removed at once.
								if (actionId == 43) {
									talkActorTicks = 10;
									for (int j = world.layers[9].length - 1; j >= 0; j--) {
										Actor unit = world.layers[9][j];
										if (unit.type == 8 || unit.type == 19) {
											world.removeActor(unit);
										}
									}
								}
								// Finished: group 9 is emptied and all battle state is cleared
								// before closeTalk restores the previous state.
								if (talkActorTicks == 10) {
									world.layers[9] = new Actor[0];
									talkActorSlide = 0;
									talkStage = 0;
									closeTalk();
									cameraMode = 0;
									enemy = null;
									talkActorTicks = 0;
									// After step 5's talk, the player starts action 18 and its
									// input is locked.
									switch (actionId) {
										case 5:
											setAction(hero, 18, 0);
											heroLocked = true;
											break;
										default:
											break;
									}
								}
								break;
							default:
								break;
						}
						return;
					case 2:
						GameCanvas.inputEnabled = false;
						// Advances one line per key release. After the last line, pendingAction2
						// == 2 keeps the talk box open.
						if (talkBox != null && talkBox.update() && GameCanvas.isKeyReleased(262176)) {
							if (textIndex < options.length - 1) {
								textIndex++;
								showLine();
								return;
							}
							if (pendingAction2 == 2) {
								return;
							}
							talkStage = 1;
							talkActorSlide = 2;
						}
						break;
					default:
						break;
				}
				break;
			case 3:
				// update has already loaded the map in state 3, so play resumes in state 0.
				GameCanvas.setState(0);
				return;
			case 4:
				// The right soft key or a touch on widget 2 closes the panel.
				if (GameCanvas.isKeyPressed(ImageLoader.KEY_RIGHT_SOFT) || GameCanvas.isTouched(2)) {
					GameCanvas.setState(0);
				}
				itemInfo.update();
				if (GameCanvas.isKeyPressed(ImageLoader.KEY_UP)) {
					// Up and down wrap through rows 0 to 2; for example, up from row 0 selects row
					// 2.
					textIndex = textIndex > 0 ? textIndex - 1 : 2;
					itemInfo.setText(options[textIndex]);
				}
				if (GameCanvas.isKeyPressed(ImageLoader.KEY_DOWN)) {
					textIndex = textIndex < 2 ? textIndex + 1 : 0;
					itemInfo.setText(options[textIndex]);
				}
				// Touches on widgets 7 to 9 select rows 0 to 2.
				for (int i = 7; i <= 9; i++) {
					if (GameCanvas.isTouched(i)) {
						textIndex = i - 7;
						itemInfo.setText(options[textIndex]);
					}
				}
				return;
			case 7:
				// -2 returns to play, and 1 opens menu 2.
				switch (GameCanvas.pollChoice()) {
					case -2:
						GameCanvas.setState(0);
						break dispatch;
					case 1:
						GameCanvas.openMenu(2);
						break;
					default:
						break;
				}
				return;
			case 8:
				// Ending screen: after 50 frames the action key opens menu 2.
				world.layers[3][0].timer++;
				if (world.layers[3][0].timer > 50 && GameCanvas.isKeyPressed(262176)) {
					GameCanvas.openMenu(2);
				}
				return;
			case 9:
				// In state 9 a key press ends the frame early.
				if (GameCanvas.isKeyPressed(262176)) {
					return;
				}
				break;
			case 11:
				// continueTimer is a countdown. When it runs out, the hero is treated as defeated without
				// any input.
				if (continueTimer > 0) {
					continueTimer--;
				} else {
					world.layers[3][0].stats[0] = 100;
					reloadSave();
					GameCanvas.pushScene(3);
				}
				if (GameCanvas.isKeyPressed(ImageLoader.KEY_LEFT_SOFT) || GameCanvas.isTouched(0) || GameCanvas.isKeyPressed(262176)) {
					// Queues choice menu kind 1 through pendingMenuKind. It is opened at the top of the
					// next frame, not here.
					if (GameCanvas.findEntry(0, 4) >= 0) {
						pendingMenuKind = 1;
						menuOffsetX = 0;
					} else {
						// With no save to offer, the player is revived in place without a menu.
						GameCanvas.pendingState = 0;
						GameCanvas.restartTimer();
						resetEntity(hero);
					}
				} else if (GameCanvas.isKeyPressed(ImageLoader.KEY_RIGHT_SOFT) || GameCanvas.isTouched(1)) {
					// The right soft key or a touch on widget 1 refills HP, reloads the save and
					// re-enters the map at once.
					world.layers[3][0].stats[0] = 100;
					reloadSave();
					GameCanvas.pushScene(3);
				}
				break;
			default:
				break;
		}
	}

	private void closeTalk() {
		// Closes the open talk and applies what it leads to: the final score on step 61, the
		// step's reward, the state, action and scene named in the talk's header, and the free item
		// refill of kind 6.
		int score;
		if (talkBox == null) return;
		// Camera modes 4 and 5 last only for the talk of a trigger.
		if ((cameraMode == 4 || cameraMode == 5)) {
			cameraMode = 0;
		}
		if (actionId == 61) {
			textIndex = 0;
			options = null;
			talkBox = null;
			portraitLowerL = null;
			// For example, 30 hits give a score of 70. The stored best for this level index is
			// kept if it was higher.
			score = Math.max(100 - hitCount, 0);
			GameCanvas.storeByte(56 + getLevelIndex(), Math.max(score, GameCanvas.loadByte(56 + getLevelIndex())));
			GameCanvas.commitSave(1);
			hitCount = 0;
			GameCanvas.pushScene(8);
			GameCanvas.widgets[0].visible = false;
		} else {

			if (rewardPending) {
				switch (actionId) {
					case 17:
						pendingAction2 = 3;
						// notices and noticeTicks grow together so each queued text has its flag at
						// the same index.
						notices = ArrayUtil.resize(notices, notices.length, 1);
						notices[notices.length - 1] = rewardTexts[1];
						noticeTicks = ArrayUtil.resize(noticeTicks, noticeTicks.length, 1);
						noticeTicks[noticeTicks.length - 1] = 62;
						// A stock below 100 gains 3 and is capped at 99; for example, 98 becomes
						// 99.
						if (itemCounts[1] < 100) {
							itemCounts[1] += 3;
							if (itemCounts[1] > 99) {
								itemCounts[1] = 99;
							}
						}
						itemKind = 1;
						break;
					case 30:
						pendingAction2 = 3;
						notices = ArrayUtil.resize(notices, notices.length, 1);
						notices[notices.length - 1] = rewardTexts[2];
						noticeTicks = ArrayUtil.resize(noticeTicks, noticeTicks.length, 1);
						noticeTicks[noticeTicks.length - 1] = 62;
						if (itemCounts[2] < 100) {
							itemCounts[2] += 3;
							if (itemCounts[2] > 99) {
								itemCounts[2] = 99;
							}
						}
						itemKind = 2;
						break;
					case 11:
					case 28:
					case 45:
					case 57:
						pendingAction2 = 3;
						notices = ArrayUtil.resize(notices, notices.length, 1);
						notices[notices.length - 1] = rewardTexts[8];
						noticeTicks = ArrayUtil.resize(noticeTicks, noticeTicks.length, 1);
						noticeTicks[noticeTicks.length - 1] = 62;
						break;
					default:
						break;
				}
			}
			rewardPending = false;
			textIndex = 0;
			options = null;
			talkBox = null;
			// In state 5 with a pending state, that state decides what comes next, so nothing else
			// is applied here.
			if ((GameCanvas.state == 5 && GameCanvas.pendingState != 0)) {
				return;
			}
			// Closing tutorial hint 5 restores HP, reloads the save and re-enters the map.
			if ((pendingAction2 == 9 && hintIndex == 5)) {
				world.layers[3][0].stats[0] = 100;
				reloadSave();
				GameCanvas.pushScene(3);
				portraitS = null;
				return;
			}
			// afterTalkState of -1 means return to the state that was active before.
			GameCanvas.setState(((afterTalkState == -1) ? GameCanvas.previousState : afterTalkState));
			if ((afterTalkAction != -1)) {
				setAction(world.layers[3][0], afterTalkAction, 0);
			}
			if ((afterTalkScene != -1)) {
				if ((afterTalkScene >= 100)) {
					afterTalkScene -= 100;
				}
				// The player is set idle before the scene changes.
				setAction(world.layers[3][0], 0, 0);
				startMapChange(afterTalkScene);
			}
			bgImage = (portraitS = (portraitK = (portraitL = (portraitLowerL = (shownPortrait = null)))));
			portraitReveal = 0;
			// Kind 6 adds 2 to each of the three stocks that is below 2. When all of them hold 2
			// or more, only a refusal notice is shown.
			if ((pendingAction2 == 6)) {

				if (itemCounts[0] < 2 || itemCounts[2] < 2 || itemCounts[1] < 2) {
					pendingAction2 = 3;
					if (itemCounts[0] < 2) {
						itemCounts[0] += 2;
					}
					if (itemCounts[2] < 2) {
						itemCounts[2] += 2;
					}
					if (itemCounts[1] < 2) {
						itemCounts[1] += 2;
					}
					notices = ArrayUtil.resize(notices, notices.length, 1);
					notices[notices.length - 1] = "免费获得疾风丹x2";
					noticeTicks = ArrayUtil.resize(noticeTicks, noticeTicks.length, 1);
					noticeTicks[noticeTicks.length - 1] = 62;
					notices = ArrayUtil.resize(notices, notices.length, 1);
					notices[notices.length - 1] = "解毒丹x2";
					noticeTicks = ArrayUtil.resize(noticeTicks, noticeTicks.length, 1);
					noticeTicks[noticeTicks.length - 1] = 62;
					notices = ArrayUtil.resize(notices, notices.length, 1);
					notices[notices.length - 1] = "补血丹x2";
				} else {
					notices = ArrayUtil.resize(notices, notices.length, 1);
					notices[notices.length - 1] = "用完才可以再领。";
				}
				// This last append pairs with the last notice of either branch, so notices and
				// noticeTicks stay the same length.
				noticeTicks = ArrayUtil.resize(noticeTicks, noticeTicks.length, 1);
				noticeTicks[noticeTicks.length - 1] = 62;
			}
		}
	}

	/**
	 * Allocates one byte per sceneLinks entry. Every flag starts at 0, so refreshFlag hides doors
	 * until a step sets their flags.
	 */
	private void allocFlags() {
		// flagGrid mirrors sceneLinks's shape, so findIndex results index both.
		flagGrid = new byte[sceneLinks.length][];
		for (int i = 0; i < sceneLinks.length; i++) {
			flagGrid[i] = new byte[sceneLinks[i].length];
		}
	}

	private static int findIndex(int row, int value) {
		// Finds where value sits in the scene's sceneLinks row. A value that is missing gives 0,
		// so it shares slot 0 with the row's first entry.
		byte[] values = sceneLinks[row];
		int result = -1;
		for (int i = 0; i < values.length; i++) {
			if ((value == values[i])) {
				result = i;
				break;
			}
		}
		if (result == -1) {
			return 0;
		}
		return result;
	}

	private int getFlag(Actor actor) {
		// Only the low 6 bits of data identify the entry.
		int p1 = phase, p2 = actor.data & 0x3f;
		return flagGrid[p1][findIndex(p1, p2)];
	}

	private void setFlag(int row, int value, int flag) {
		// Writes the flag into value's slot in the given row, which may be any scene, not only the
		// current one.
		int index = findIndex(row, value);
		flagGrid[row][index] = (byte) flag;
	}

	private void refreshFlag(Actor actor) {
		// Shows or hides a door by its flag. 0 hides it; any other value shows animation f + 4,
		// drawn in mode 1 for flag 1 and mode 2 otherwise.
		int p1 = phase, p2 = actor.data & 0x3f;
		int f = flagGrid[phase][findIndex(p1, p2)];
		if ((f == 0)) {
			actor.visible = false;
			return;
		}
		actor.visible = (true);
		actor.setFrame(f + 4, 0);
		actor.drawMode = (byte) ((f == 1) ? 1 : 2);
	}

	// Record layout: [2] = type, [3] = stage, type-specific fields, pair count, (row, value, flag) pairs, optional chase x/y
	private void loadAction(int id) {
		// Loads step id as the current step. For example, record 3, {2, -1, 0, 1, 0, 36, 6}, gives
		// goal type 0, goalDone 1, no flag pairs and a marker pointing at tile (36, 6).
		actionId = (byte) id;
		// These ids set rewardPending, and closeTalk then queues their reward text and items.
		if ((actionId == 11 || actionId == 17 || actionId == 28 || actionId == 30 || actionId == 45 || actionId == 57)) {
			rewardPending = true;
		}
		int[] array = stepRecords[id][0];
		int key = 2;
		actionType2 = (byte) array[key++];
		goalDone = (byte) array[key++];
		// Each goal type reads its own fields in order from key 4, and the count of flag pairs
		// follows them.
		switch (actionType2) {
			case 9:
				goalTarget = 1;
				break;
			case 8:
				goalTarget = (byte) array[key++];
				break;
			case 6:
				goalScene = (byte) array[key++];
				goalTarget = (byte) array[key++];
				goalProgress = 0;
				break;
			case 4:
				goalScene = (byte) array[key++];
				goalTarget = (byte) array[key++];
				goalProgress = 0;
				break;
			case 2:
				goalSilent = (byte) array[key++];
				goalScene = (byte) array[key++];
				goalTarget = (byte) array[key++];
				goalProgress = 0;
				break;
			case 5:
				goalScene = (byte) array[key++];
				break;
			case 7:
				goalScene = (byte) array[key++];
				break;
			case 3:
				goalActorType = (byte) array[key++];
				break;
			case 1:
				goalWalkTicks = (byte) array[key++];
				break;
			default:
				break;
		}
		// Record 4, {3, -1, 0, 1, 1, 0, 2, 2, 19, 13}, holds one pair that sets scene 0, value 2
		// to flag 2, followed by chase tile (19, 13).
		int[][] pairs = new int[array[key++]][3];
		for (int i = 0; i < pairs.length; i++) {
			pairs[i][0] = array[key++];
			pairs[i][1] = array[key++];
			pairs[i][2] = array[key++];
		}
		if ((array.length > key)) {
			chaseX = (byte) array[key++];
			chaseY = (byte) array[key];
			// Shared slot 5 is the marker actor; it is added hidden, and moveActors shows it.
			Actor slot = world.sharedSlots[5];
			world.addActor(slot.layer, slot);
			slot.visible = (false);
		}
		// Flags are written before the doors are redrawn below.
		for (int i = 0; i < pairs.length; i++) {
			setFlag(pairs[i][0], pairs[i][1], pairs[i][2]);
		}
		for (int i = world.layers[7].length - 1; i >= 0; i--) {
			Actor unit;
			// Only units with animIndex 5 or above are remapped, and only those whose value matches
			// a pair are redrawn.
			if (((unit = world.layers[7][i]).animIndex >= 5)) {
				unit.data = (byte) remapType(unit.data);
				for (int k = 0; k < pairs.length; k++) {
					if ((((unit.data & 0x3f) == pairs[k][1]))) {
						refreshFlag(unit);
						break;
					}
				}
			}
		}
	}

	private int nextActionFor(int code) {
		// Returns the step a trigger with this code serves next: the smallest entry of its
		// triggerSteps row above actionId, or -1 when there is none. For example, row 8, {31, 38,
		// 42, 47, 49}, gives 42 with actionId 40 and -1 with 49.
		int[] array = triggerSteps[code & 0x3f];
		if ((actionId == -1)) {
			return 0;
		}
		// result starts at 100, so only steps less than 100 ahead count.
		int result = 100, v = -1;
		for (int i = 0; i < array.length; i++) {
			if ((array[i] - actionId > 0 && array[i] - actionId < result)) {
				result = array[i] - actionId;
				v = array[i];
			}
		}
		return v;
	}

	private void startAction(int id) {
		// Starts step id as a kind-0 talk. It clears the marker, loads the record, enters state 1,
		// marks the triggers of the next step and sets the player idle.
		clearChase();
		pendingAction2 = 0;
		loadAction(id);
		GameCanvas.setState(1);
		attachChildren();
		setAction(world.layers[3][0], 0, 0);
	}

	private boolean runPendingAction() {
		// Runs the claimed trigger's step. The trigger then moves on to the step after, loses its
		// marker and is initialized for that step, and the camera leans toward the trigger's
		// facing.
		if (claimedTrigger == null) return false;
		clearChase();
		// The record must load from the target's current index before nextActionFor replaces it with
		// the next one.
		loadAction(claimedTrigger.data & 0x3f);
		GameCanvas.setState(1);
		claimedTrigger.data = (byte) nextActionFor(claimedTrigger.params[0]);
		attachChildren();
		if (((claimedTrigger.attached != null))) {
			world.removeActor(claimedTrigger.attached.layer, claimedTrigger.attached);
			claimedTrigger.attached = null;
		}
		// -1 means no later action, so no stepRecords lookup is made.
		if ((claimedTrigger.data != -1)) {
			claimedTrigger.init(stepRecords[claimedTrigger.data][0][0]);
		}
		if ((claimedTrigger.facing == 2)) {
			cameraMode = 4;
		} else if ((claimedTrigger.facing == 6)) {
			cameraMode = 5;
		}
		lastTriggerCode = claimedTrigger.params[0];
		// Trigger code 4 refills the player's HP and turns the type-16 scenery toward the player.
		if ((lastTriggerCode & 0x3f) == 4) {
			world.layers[3][0].stats[0] = 100;
			for (int j = 0; j < world.layers[1].length; j++) {
				Actor unit;
				if (((unit = world.layers[1][j]).type == 16)) {
					updateFacing(unit, 2, world.layers[3][0]);
				}
			}
		}
		setAction(world.layers[3][0], 0, 0);
		// The claim is used up.
		claimedTrigger = null;
		return true;
	}

	/**
	 * Returns 5 if a target is already pending, 3 or 4 for special hits, and 2 otherwise. Only
	 * type-5 targets with bit 7 of params[0] set are considered.
	 */
	private int scanForTrigger(Actor actor, boolean probe, int box) {
		byte[] array;
		// The overlaps of the actor's box number box with layer 7 are scanned from the last one.
		if (((array = world.findOverlaps(actor, box, world.layers[7], 1, -1, probe, false)).length > 0)) {
			for (int j = array.length - 1; j >= 0; j--) {
				// A claim made by an earlier overlap in the same scan ends the scan.
				if (claimedTrigger != null) return 5;
				Actor target = world.layers[7][array[j]];
				byte code = target.params[0];
				if ((target.type == 5 && (code >> 7 & 0x1) != 0)) {
					// In stage 1 the target holding the next action id is claimed, even when
					// probing. Probing only skips autoSave.
					if (goalDone == 1 && target.data == actionId + 1) {
						if (!probe) {
							autoSave();
						}
						pendingAction2 = 0;
						claimedTrigger = target;
						return 2;
					}
					// While the goal is open, touching the trigger that started it again with code
					// 4, 8, 9 or 10 returns 3, and for a non-probing scan updateHeroActions then
					// opens a kind-1 talk.
					if ((goalDone == 0 && target.params[0] == lastTriggerCode)) {
						if ((code & 0x3f) == 4 || (code & 0x3f) == 8 || (code & 0x3f) == 9 || (code & 0x3f) == 10) {
							for (int k = 0; k < world.layers[1].length; k++) {
								Actor unit;
								if (((unit = world.layers[1][k]).type == 16)) {
									updateFacing(unit, 2, world.layers[3][0]);
									break;
								}
							}
							return 3;
						}
					} else if ((code & 0x3f) == 8 || (code & 0x3f) == 9 || (code & 0x3f) == 10) {
						if (probe) return 2;
						switch (code & 0x3f) {
							case 10:
								if (actionId >= 50 && actionId < 55) {
									claimedTrigger = null;
									return 2;
								}
								pendingAction2 = 6;
								talkId = 98;
								break;
							case 8:
								pendingAction2 = 5;
								talkId = 101;
								break;
							case 9:
								pendingAction2 = 5;
								talkId = 100;
								break;
							default:
								break;
						}
						if ((pendingAction2 == 5 || pendingAction2 == 6)) {
							claimedTrigger = null;
							return 4;
						}
					}
				}
			}
		}
		return 2;
	}

    /**
     * The sign of screenShake is the shake direction. It is stripped here and put back after the
     * frame count advances. Example: (15 << 16) + (2 << 8) runs 15 frames with offsets 2, 0, 1, 0,
     * 1, ..., falling to 0, then clears.
     */
    private void updateShake() {
        // The sign is the direction of the shake
        int direction = screenShake > 0 ? 1 : -1;
        screenShake = Math.abs(screenShake);

        // Extract parameters from screenShake
        int maxDuration = (screenShake & 0x00FF0000) >> 16;
        int currentFrame = screenShake & 0xFF;
        int intensity = (screenShake & 0x0000FF00) >> 8;

        // The shake amount falls from intensity to 0 over the frames
        int shakeAmount = intensity * (maxDuration - currentFrame) / maxDuration;

        // The view is offset on even frames only
        int effectiveDrawAmount = (currentFrame % 2 == 0) ? shakeAmount : 0;

        // Only the vertical offset shakes; x stays at 0.
        world.camera.setOffset(0, effectiveDrawAmount * direction);

        // The shake ends when max duration is reached
        if (currentFrame == maxDuration) {
            screenShake = 0;
            return;
        }

        // Count the frame
        screenShake++;

        // Apply direction to maintain sign
        screenShake = screenShake * direction;
    }

    private void updateCamera() {
        // blinkTick also sets the blink of the poison text and the timing of scene 1's shakes.
        blinkTick++;
        // Wrap the tick counter before it overflows
        if (blinkTick == Integer.MAX_VALUE) {
            blinkTick = 0;
        }

        // Get player reference
        Actor player = world.layers[3][0];

        // Calculate movement boundaries
        int minPosition = rangeCenterX - rangeHalfWidth + (world.camera.width >> 1);
        int maxPosition = rangeCenterX + rangeHalfWidth - (world.camera.width >> 1);

        // State machine
        switch (cameraMode) {
            case 0:
                // The view takes the player's y before the range easing and lead below are
                // applied.
                world.camera.moveTo(world.camera.centerX(), player.posY, 25, 25);

                // Ease the range toward its target half-width
                if (rangeHalfWidth != rangeTargetHalfWidth) {
                    // This is the half-width that keeps the player inside the range. While the
                    // target is smaller, rangeHalfWidth shrinks only down to this value, and snaps to the
                    // target once within 3 of it.
                    int playerXWithBias = Math.abs(rangeCenterX - player.posX) + (world.camera.width / 2);
                    if (rangeTargetHalfWidth < playerXWithBias) {
                        rangeHalfWidth = rangeHalfWidth < playerXWithBias ? rangeHalfWidth : playerXWithBias;
                        if (Math.abs(rangeTargetHalfWidth - rangeHalfWidth) < 3) {
                            rangeHalfWidth = rangeTargetHalfWidth;
                        }
                    } else {
                        rangeHalfWidth = rangeTargetHalfWidth;
                    }
                }

                // Camera leads the player in the facing direction
                int targetX = player.facing == 2 ? player.posX + CAMERA_LEAD : player.posX - CAMERA_LEAD;
                int clampedX = MathUtil.clamp(targetX, minPosition, maxPosition);
                world.camera.moveTo(clampedX, player.posY - (player.getHeight() >> 1), 25, 25);
                break;

            case 1: // Enemy nearby state
                // Enemy strikes are held for 5 ticks after every tick in this mode.
                attackHoldTicks = 5;

                // The cap keeps the player's far edge on screen; the right-side cap lines the
                // player's left edge up with the view's left edge. enemySide records the
                // facing toward the enemy: 2 when it is to the right, 6 when to the left.
                if (enemy.posX > player.posX) {
                    // Enemy to the right
                    enemySide = 2;
                    int enemyX = MathUtil.clamp(enemy.posX, minPosition, player.posX + (world.camera.width >> 1) - (player.getWidth() >> 1));
                    world.camera.moveTo(enemyX, enemy.posY, 25, 25);
                } else {
                    // Enemy to the left
                    int enemyX = MathUtil.clamp(enemy.posX, player.posX + (player.getWidth() >> 1) - (world.camera.width >> 1), maxPosition);
                    world.camera.moveTo(enemyX, enemy.posY, 35, 35);
                    enemySide = 6;
                }
                break;

            case 2:
                if (enemy.posX > player.posX) {
                    // Enemy on right
                    int enemyX = MathUtil.clamp(enemy.posX, minPosition, player.posX + (world.camera.width >> 1) - (player.getWidth() >> 1));
                    world.camera.moveTo(enemyX, enemy.posY, 25, 25);
                } else {
                    // Enemy on left
                    int enemyX = MathUtil.clamp(enemy.posX, player.posX + (player.getWidth() >> 1) - (world.camera.width >> 1), maxPosition);
                    world.camera.moveTo(enemyX, enemy.posY, 35, 35);
                }
                // Image of the current camera view
                Image view = world.getViewImage(world.camera.centerX(), world.camera.centerY());

                // There is no break, so mode 2 also runs the exit check of mode 3.
                storeView(view);
                // fall through

            case 3:
                // Reset to idle if the player turned away from the enemy or pushes toward it,
                // as the view holds still and stopAtEdge would keep the player at its edge
                if (player.facing != enemySide || enemySide == 2 && inputX > 0 || enemySide == 6 && inputX < 0) {
                    cameraMode = 0;
                }
                break;

            case 4:
                // Modes 4 and 5 shift the camera by half the focus width to opposite sides of the
                // player.
                int attackOffset = player.posX - (player.getWidth() >> 1) + (world.camera.focusWidth >> 1);
                int clampedAttackX = MathUtil.clamp(attackOffset, minPosition, maxPosition);
                world.camera.moveTo(clampedAttackX, player.posY - (player.getHeight() >> 1), 25, 25);

                view = world.getViewImage(world.camera.centerX(), world.camera.centerY());
                storeView(view);
                break;

            case 5:
                attackOffset = player.posX + (player.getWidth() >> 1) - (world.camera.focusWidth >> 1);
                clampedAttackX = MathUtil.clamp(attackOffset, minPosition, maxPosition);
                world.camera.moveTo(clampedAttackX, player.posY - (player.getHeight() >> 1), 25, 25);

                view = world.getViewImage(world.camera.centerX(), world.camera.centerY());
                storeView(view);
                break;
        }

        // Periodic screen shake while in mode 1
        if (phase == 1) {
            // Scene 1 shakes without pause. Every 50th tick starts a random shake of 2 to 8 frames
            // at intensity 4 to 8, and any other tick with no shake running starts the 15-frame
            // shake of intensity 2.
            if (blinkTick % 50 == 0) {
                int randomX = RandomUtil.between(4, 8);
                int randomY = RandomUtil.between(2, 8);
                screenShake = (randomY << 16) + (randomX << 8);
            } else if (screenShake == 0) {
                screenShake = (15 << 16) + (2 << 8);
            }
        }

        // Process fade effects
        if (screenShake != 0) {
            updateShake();
        }
    }

    // Per-frame update of every actor on the effect layer.
    private void updateEffects() {
        // Walks layer 8 from the back, since tickEffect can remove the current effect.
        Actor[] list = world.layers[8];
        for(int i = list.length-1; i > -1; i--){
            Actor entity = list[i];
            tickEffect(entity);
        }
    }

    /**
     * Updates one effect actor.
     *
     *   type 4, states 0 and 2-4: removed from layer 8 once its animation is finished.
     *   type 4, state 1: follows its first link until its timer runs out, then unlinks and removes itself.
     *   type 22: moves by +64 / -64 every five ticks, cycling every 100 ticks.
     *
     * @param actor the effect actor to update
     */
    private void tickEffect(Actor actor) {
        switch (actor.type) {
            case 22:
                // In 10-tick cycles z rises 64 for five ticks and falls 64 for five, so the actor
                // bobs without drifting.
                if (actor.timer % 10 < 5) {
                    actor.translate(0, 0, 64);
                } else {
                    actor.translate(0, 0, -64);
                }
                actor.timer++;
                if (actor.timer == 100) actor.timer = 0;
                break;

            case 4:
                switch (actor.animIndex) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        if (actor.isFinished()) world.removeActor(8, actor);
                        break;
                    case 1:
                        actor.timer--;
                        actor.active = true;

                        // The attached effect follows its linked actor's position and keeps its
                        // own height.
                        actor.placeFixed(actor.links[0].fixedX, actor.links[0].fixedY, actor.fixedZ);

                        if (actor.timer <= 0) {
                            // The holder's link back is cleared before the effect is removed.
                            actor.links[0].links[1] = null;
                            world.removeActor(actor.layer, actor);
                        }
                        break;
                }
                break;

        }
    }

    private void updateHeroes() {
        // Runs each actor of layer 3, from the last.
        Actor[] list = world.layers[3];
        for (int i = list.length - 1; i >= 0; i--) {
            updateHero(list[i]);
        }
    }

    private void updateHero(Actor hero) {
        // Read the d-pad
        inputX = (GameCanvas.isKeyHeld(16400) ? -1 : 0) + (GameCanvas.isKeyHeld(32832) ? 1 : 0);
        inputY = (GameCanvas.isKeyHeld(ImageLoader.KEY_UP) ? -1 : 0) + (GameCanvas.isKeyHeld(ImageLoader.KEY_DOWN) ? 1 : 0);
        // Shake while recoiling from a hit
        if (hero.params[0] > 0) {
            hero.params[0]--;
            shakeOnHit(hero);
            return;
        }

        // Recovering: flash red during action 19
        if (hero.params[0] < 0) {
            if (hero.action == 19) {
                flashColor = 0xff0000;
            }
            hero.params[0]++;
            if (hero.params[0] == 0) {
                flashColor = 0;
            }
            return;
        }

        // Link partners on first update
        if (hero.links == null) {
            addShadow(hero);
        }

        // Consume attack cooldown
        if (knockdownMeter > 0) {
            knockdownMeter--;
        }
        // applyActorScript may change the action before input is handled. runScript then moves the
        // actor, and strikeTargets applies the action's hits.
        applyActorScript(hero);
        updateHeroActions(hero);
        runScript(hero);
        strikeTargets(hero);
        stopAtEdge(hero);
        // Only probes: a trigger for the next step can be claimed, but nothing is saved.
        scanForTrigger(hero, true, 0);

        // Every prompt already raised
        if (hintsShown == 31) {
            return;
        }
        // Raise each prompt once: low HP, stat 3 set, stat 1 full
        if ((hintsShown & 2) == 0 &&
                hero.stats[0] < 50) {
            pendingAction2 = 9;
            hintIndex = 1;
            hintsShown |= 2;
        } else if ((hintsShown & 1) == 0 &&
                hero.stats[3] > 0) {
            pendingAction2 = 9;
            hintIndex = 0;
            hintsShown |= 1;
        } else if ((hintsShown & 16) != 0 ||
                hero.stats[1] != 100) {
            return;
        } else {
            pendingAction2 = 9;
            hintIndex = 4;
            hintsShown |= 16;
        }
        GameCanvas.setState(1);
    }

    private void updateEnemies() {
        Actor[] list = world.layers[5];
        for(int i = list.length - 1; i > -1; i--){
            Actor entity = list[i];
            updateEnemy(entity);
        }
    }

    private void applyLevelStats(Actor en) {
        // Tier by level: below 20, below 51, otherwise
        int idx = actionId < 20 ? 0 : actionId < 51 ? 1 : 2;

        switch (en.type) {
            case 0:
                en.stats[0] = 100;
                break;
            case 1:
                // stats[2] is set together with stats[0], so the eased display in updateEnemy
                // starts with no catch-up.
                en.stats[0] = (short) itemBonus[en.params[18]][idx];
                en.stats[2] = (short) itemBonus[en.params[18]][idx];
                break;
            case 2:
                en.stats[0] = (short) itemBonus[en.params[18]][idx];
                en.stats[2] = (short) itemBonus[en.params[18]][idx];
                break;
            case 3:
                // A type 3 with params[10] at 1 starts with 20 HP.
                if (en.params[10] == 1) {
                    en.stats[0] = 20;
                    en.stats[2] = 20;
                } else {
                    en.stats[0] = (short) itemBonus[en.params[18]][idx];
                    en.stats[2] = (short) itemBonus[en.params[18]][idx];
                }
                // For type 3, params[18] of 1 overrides the fixed 20 set when params[10] is 1.
                if (en.params[18] == 1) {
                    en.stats[0] = (short) itemBonus[en.params[18]][idx];
                    en.stats[2] = (short) itemBonus[en.params[18]][idx];
                }
                break;
            case 11:
                en.stats[0] = (short) itemBonus[en.params[18]][idx];
                en.stats[2] = (short) itemBonus[en.params[18]][idx];

                en.params[16] = 1;
                break;
            case 12:
                en.stats[0] = (short) itemBonus[en.params[18]][idx];
                en.stats[2] = (short) itemBonus[en.params[18]][idx];

                en.params[16] = 1;
                break;
        }

        // params[4] of 1 lets this actor's hits on a type-0 target set stats[3] to 30000 whenever
        // between(0, 3) returns 0.
        if (actionId > 30 &&
                (en.type == 2 || en.type == 11
                        || en.type == 12)) {
            en.params[4] = 1;
        }
    }

    private void updateEnemy(Actor en) {
        // Ease the displayed HP toward the current HP
        if (en.stats[2] != en.stats[0]) {
            // The shown HP falls by a quarter of the gap, but at least 1, each tick; for example
            // shown 100 and real 60 go 90, 83, 78 and so on.
            int dt = en.stats[2] - en.stats[0];
            en.stats[2] -= (dt / 4 < 1 ? 1 : dt / 4);
        }

        // Shake while recoiling from a hit
        if (en.params[0] > 0) {
            en.params[0]--;
            shakeOnHit(en);
            return;
        }

        // Recovering from a hit
        if (en.params[0] < 0) {
            en.params[0]++;
            return;
        }

        // Link partners on first update
        if (en.links == null) {
            addShadow(en);
        }

        // Script, AI and movement run in that order, so the AI reacts to the action the script
        // just switched to.
        applyActorScript(en);
        updateEnemyAI(en);
        runScript(en);

        // delayTicks is one field shared by all movers and drops once per mover update. It holds
        // off strikeTargets for every mover, and counts down faster the more movers there are.
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }

        strikeTargets(en);
    }

    /**
     * Shakes an actor sideways by one pixel (64 fixed-point units) on alternating frames
     * while its recoil counter runs, then puts it back where it started.
     */
    private static void shakeOnHit(Actor en) {
        // params[1] of 0 means no swing is in progress, and timers[1] holds the origin X. Facing 2
        // starts at origin - 64, then alternates with origin + 64.
        if (en.params[1] == 0) {
            en.timers[1] = en.fixedX; // remember the starting X
            en.params[1] = (byte) (en.facing == 2 ? -1 : 1);
        }

        // Apply displacement: -64 or +64 fixed-point units
        en.setXY(en.timers[1] + (en.params[1] << 6), en.fixedY);

        // Toggle direction each frame
        en.params[1] *= -1;

        // End animation: restore original X position
        if (en.params[0] == 0) {
            en.params[1] = 0;
            en.setXY(en.timers[1], en.fixedY);
            en.timers[1] = 0;
        }
    }

    // Reacts to an actor being hit: remembers it and releases what it holds.
    private void handleHit(Actor en) {
        // Types 0 and 7 are never recorded as hudEnemy.
        if(en.type != 0 && en.type != 7){
            hudEnemy = en;
            hudEnemy.timer = 30;
        }
        switch (en.type){
            case 0:
                return;
            case 1:
            case 2:
                // The effect attached in links[1] has its timer cleared, so tickEffect removes it
                // on its next tick.
                if (en.links[1] != null) {
                    en.links[1].timer = 0;
                }

                // Clearing params[10] first makes activeCount drop only once per actor.
                if (en.params[10] == 1) {
                    en.params[10] = 0;
                    activeCount--;
                }
                // fall through

            case 12:
                // Drop a held type-10 target
                if (en.target != null && en.target.type == 10) {
                    world.removeActor(en.target);
                    en.target = null;
                }
                break;
            case 3:
                switch (en.action){
                    case 2:
                    case 26:
                    case 38:
                        // A type 3 hit while holding its shot in action 2, 26 or 38 lets it go:
                        // the shot switches to action 8 and is unlinked.
                        if (en.links[1] != null) {
                            setAction(en.links[1], 8, 0);
                            en.links[1] = null;
                        }
                        break;
                }

                return;
        }
    }

    /**
     * Applies the hit data of the actor's current action to every actor its attack box overlaps.
     * The first entry of the data is a bit mask; each set bit reads its parameters in order.
     */
    private void strikeTargets(Actor en) {
        // Type 8 never strikes.
        if (en.type == 8) { return; }

        // Types 1, 3, 11 and 12 share row 2 of actionScripts with type 2. entry[3] is the hit data,
        // and null means the action deals no hits.
        int[][] entry = actionScripts[en.type == 1 | en.type == 3 | en.type == 11 | en.type == 12 ? (byte) 2 : en.type][en.action];
        int[] recs, hitData;
        if ((hitData = entry[3]) == null) {
            return;
        }
        int j = 0;
        // The player (type 0) strikes layer 5; every other attacker strikes layer 3.
        int casterRef = en.type == 0 ? 5 : 3;
        // Optional list of extra layers to test
        if (ArrayUtil.hasFlag(hitData[0], 0x1000)) {
            // j then points past the layer list. For example, {4407, 1, 5, ...} adds layer 5 and
            // leaves j at 3.
            j += 2;
            recs = new int[hitData[1] + 1];

            for (int b = 1; b <= recs.length - 1; b++) {
                recs[b] = hitData[j++];
            }
        } else {
            recs = new int[1];
        }
        recs[0] = casterRef;
        for (int i = 0; i <= recs.length - 1; i++) {
            // An actor whose box 2 is not of type 1 finds no targets.
            byte[] overlaps = en.sprite.boxTypes[2] == 1 ? world.findOverlaps(en, 2, world.layers[recs[i]], 1, -1, false, false) : null;
            int struck = 0;

            Actor hit;
            if (overlaps != null && overlaps.length > 0) {
                for (short z = (short)(overlaps.length - 1); z >= 0; z--) {
                    hit = world.layers[recs[i]][overlaps[z]];
                    // While the player is locked it takes no hits, and the rest of this layer is
                    // skipped.
                    if (heroLocked && hit.type == 0) {
                        break;
                    }
                    if(cameraMode == 3 && hit.type == 0) {
                        cameraMode = 0;
                    }
                    // A type-0 target is skipped while its params[6] is positive.
                    if (hit.type != 0 || hit.params[6] <= 0) {
                        // A type-8 target, or one in action 39, ends the whole strike at once.
                        if (hit.type == 8 || hit.action == 39) {
                            return;
                        }
                        short tmpG = 0;
                        // Hit each target only once per action
                        if (hit.params[2] == en.action) {
                            if(en.type == 0 && en.action == 19) {
                                en.target = hit;
                            } else continue;
                        } else {
                            hit.params[2] = en.action;
                        }

                        handleHit(hit);

                        int pos = j == 0 ? 1 : j;
                        // Parameters after the mask are read in flag order. For example, in
                        // {524455, 2, 5, 0, 0, 5}, 524455 is 0x800A7: 0x1 reads 2 as stun, 0x2
                        // reads 5 as damage, 0x4 reads 0 as knockback, 0x20 reads effect 0, 0x80
                        // reads nothing and snaps the target, and 0x80000 adds 5 to the gauge.
                        int mask = hitData[0];

                        // With 0x4000 set, only targets that are not type 0 and are in animations
                        // 0, 1, 2, 8 or 9 react. handleHit has already run for the others, but
                        // nothing more happens to them.
                        if (!ArrayUtil.hasFlag(mask, 0x4000) || (hit.animIndex == 0 || hit.animIndex == 1 || hit.animIndex == 2 || hit.animIndex == 8 || hit.animIndex == 9) && hit.type != 0) {
                            // A layer-5 target goes to recovery state 11 for 5 ticks, and the
                            // attacker's params[3] allows its next combo press. A strong type 3
                            // gets no wait.
                            if(hit.layer == 5) {
                                en.params[3] = 1;
                                hit.params[5] = 11;
                                hit.params[6] = 5;
                                if(hit.type == 3 && hit.params[18] == 1)
                                    hit.params[6] = 0;
                            }
                            hit.velY = 0;

                            byte oFrame = hit.action;
                            byte tE = 0;
                            if (hit.params.length > 16 && hit.params[16] == 1 && oFrame == 29) {
                                tE = hit.frameIndex;
                            }

                            // Action 3 is the hurt reaction.
                            setAction(hit, 3, 0);
                            if(ArrayUtil.hasFlag(mask, 0x10000) ? en.facing == hit.facing : en.posX > hit.posX ? hit.facing == 6 : hit.facing == 2) {
                                hit.turn(2);
                            }

                            if (ArrayUtil.hasFlag(mask, 0x0001)) {
                                // Example: value 6 shakes the target for 6 updates (params[0] = 6)
                                // and holds the attacker for 6 (params[0] = -6).
                                en.params[0] = (byte) - hitData[pos];
                                hit.params[0] = (byte) hitData[pos++];
                            }

                            if (ArrayUtil.hasFlag(mask, 0x0002)) {
                                // Only hits on type-0 targets count toward hitCount.
                                if (hit.type == 0 && hitCount < 100) {
                                    hitCount++;
                                }

                                if(hit.type == 0 && en.params.length > 4 && en.params[4] == 1 && RandomUtil.between(0,3) == 0) {
                                    hit.stats[3] = 30000;
                                }
                                tmpG = hit.stats[0];
                                if((en.type == 11 || en.type == 12) && guardChance == 100 && hit.type == 0) {
                                    hit.stats[0] >>= 1; // halve the target's HP
                                }
                                hit.stats[0] -= hitData[pos++];
                                if (hit.stats[0] < 0) {
                                    hit.stats[0] = 0;
                                }

                                // A type 11 or 12 target hit while guardChance is 100 keeps its
                                // pre-hit HP, and its displayed HP is reset to match.
                                if((guardChance == 100) && (hit.type == 12 || hit.type == 11)) {
                                    hit.stats[0] = tmpG;
                                    hit.stats[2] = tmpG;
                                }

                                if (hit.stats[0] <= 0 && tmpG > 0) {
                                    Sound.play(3);
                                }else
                                if(en.type == 0) {
                                    switch (en.action){
                                        case 0:
                                            break;
                                        default:
                                            Sound.play(1);
                                    }
                                } else Sound.play(1);

                            }

                            if (ArrayUtil.hasFlag(mask, 0x0004)) {
                                int t;
                                if(hit.type != 0) {
                                    t = hitData[pos++];
                                    int spread;
                                    // Later targets get a random spread on strong knockback
                                    if(struck > 0 && (spread = t - 512) > 0) t += RandomUtil.between(-spread, spread);

                                    if(ArrayUtil.hasFlag(mask, 0x10000)) {
                                        hit.velX = en.facing == 2 ? t : -t;
                                    } else {
                                        hit.velX = en.posX < hit.posX ? t : -t;
                                    }

                                    if (ArrayUtil.hasFlag(mask, 0x0800)) {
                                        // dy > 0 ? -dy : dy is -|dy|, so with KNOCK_FALLOFF 50
                                        // each pixel of vertical distance takes 1/50 off the push:
                                        // dy 10 keeps 40/50 of it. Beyond 3 px the target is also
                                        // pushed in y, away from the attacker.
                                        int dy = hit.posY - en.posY;

                                        // Scale knockback by the vertical distance
                                        hit.velX = (hit.velX * (KNOCK_FALLOFF + (dy > 0 ? -dy : dy))) / KNOCK_FALLOFF;
                                        if(Math.abs(dy) > 3) {
                                            hit.velY = (2 * Math.abs(hit.velX) * dy) / KNOCK_FALLOFF;
                                        }
                                    }
                                } else {
                                    t = hitData[pos++];
                                    if(ArrayUtil.hasFlag(mask, 0x10000)) {
                                        hit.velX = en.facing == 2 ? t : -t;
                                    } else {
                                        hit.velX = en.posX < hit.posX ? t : -t;
                                    }
                                }
                            }

                            if (ArrayUtil.hasFlag(mask, 0x0008)) {
                                hit.velY = hitData[pos++];
                            }

                            if (ArrayUtil.hasFlag(mask, 0x0010)) {
                                int t;
                                t = hitData[pos++];
                                int spread;
                                // As with knockback, only hits after the first get the random
                                // spread.
                                if(struck > 0 && (spread = t - 512) > 0) t += RandomUtil.between(-spread, spread);
                                hit.velZ = t;
                            }

                            // Spawn a hit effect, optionally chosen by the attacker's type
                            if (ArrayUtil.hasFlag(mask, 0x0020) && hitData[pos] != -1) {
                                // With 0x100000 the effect is looked up by attacker type: a count,
                                // then (type, effect) pairs. With no match, the last pair's effect
                                // is used.
                                Actor ab = world.templates[4].copy();
                                if(ArrayUtil.hasFlag(mask, 0x100000)) {
                                    int t = hitData[pos++];
                                    boolean set = false;
                                    for(int f = 0; f < t; f++) {
                                        if(hitData[pos++] == en.type) {
                                            ab.init(hitData[pos++]);
                                            set = true;
                                        } else {
                                            pos++;
                                        }
                                    }
                                    if(!set) ab.init(hitData[pos-1]);
                                } else ab.init(hitData[pos++]);

                                world.addActor(8, ab);
                                short[] pObj = overlapRanges(en, 2, hit, 0);
                                // The offsets are shifted by 6 into the 64-per-pixel units placeFixed
                                // takes.
                                ab.placeFixed((pObj[0] <<6), (pObj[1] <<6), (pObj[2] <<6));
                            } else if (ArrayUtil.hasFlag(mask, 0x0020)) {
                                // An effect of -1 spawns nothing but still takes its slot.
                                pos++;
                            }

                            // Flag 0x40 makes the camera frame the target in mode 1.
                            if (ArrayUtil.hasFlag(mask, 0x0040)) {
                                cameraMode = 1;
                                enemy = hit;
                            }

                            if (ArrayUtil.hasFlag(mask, 0x0080)) {
                                snapAbove(en, hit);
                            }

                            if (ArrayUtil.hasFlag(mask, 0x0100)) {
                                setAction(hit,
                                        hitData[pos++], 0);
                            }


                            // Frame chosen by the target's type
                            if (ArrayUtil.hasFlag(mask, 0x2000)) {
                                int t = hitData[pos++];
                                int en2;
                                // A count, then (type, action) pairs; a pair whose type matches
                                // the target's sets its action.
                                for(int f = 0; f < t; f++) {
                                    en2 = hitData[pos];
                                    if(en2 != hit.type) {
                                        pos+=2;
                                    } else {
                                        pos++;
                                        setAction(hit, hitData[pos++], 0);
                                    }

                                }
                            }


                            if (ArrayUtil.hasFlag(mask, 0x0400)) {
                                // Flag 0x400 loads a packed shake value; see updateShake.
                                screenShake = hitData[pos++];
                            }

                            if (hit.type == 11 || hit.type == 12) {
                                // A type 11 or 12 target already in action 29 stays in it at its
                                // old frame; tE is captured only when params[16] is 1. Otherwise,
                                // from action 0 or 1, it has a guardChance-in-100 chance to undo
                                // the damage and enter action 29.
                                if(oFrame == 29) {
                                    setAction(hit, 29, 0);
                                    hit.frameIndex = tE;

                                    hit.params[9] = 0;
                                    hit.velZ = 0;

                                    cameraMode = 0;
                                } else if((oFrame == 0 || oFrame == 1) && (RandomUtil.between(0, 100) < guardChance)) {
                                    hit.stats[0] = tmpG;
                                    setAction(hit, 29, 0);
                                    hit.params[8] = (byte) RandomUtil.between(4, 5);
                                    hit.params[9] = 0;
                                    hit.velZ = 0;

                                    cameraMode = 0;
                                }
                            }

                            // A target at 0 HP still in hurt action 3 is thrown: action 6, 10 px
                            // per tick away from the attacker and 13 px per tick upward.
                            if (hit.type != 0 && hit.stats[0] == 0 && hit.action == 3) {
                                setAction(hit, 6, 0);
                                hit.velX = en.posX > hit.posX ? -640 : 640;
                                hit.velZ = 832;
                            }

                            if(hit.type == 0) {
                                // Each hit on a type-0 target adds 50. Four hits with no cooldown
                                // in between reach 200 and force action 24, and the break skips
                                // the rest of this layer. updateHero takes 1 off per unit update.
                                knockdownMeter += 50;
                                if (knockdownMeter >= 190) {
                                    setAction(hit, 24, 0);
                                    knockdownMeter = 0;
                                    hit.params[0] = 0;
                                    break;
                                } else if(hit.stats[0] <= 0) {
                                    setAction(hit, 24, 0);
                                    knockdownMeter = 0;
                                    hit.params[0] = 0;
                                }
                            }

                            if(en.type == 10 && (en.animIndex == 5 || en.animIndex == 6 || en.animIndex == 7)) {
                                world.removeActor(en.links[0].layer, en.links[0]);
                                en.links[0] = null;
                                world.removeActor(en.layer, en);
                                // Removed with its shadow, it strikes no further target.
                                return;
                            }

                            // Charge the attacker's gauge, capped at 100
                            if(ArrayUtil.hasFlag(mask, 0x80000) && en.stats[1] < 100) {
                                // The gauge value is the last field, so pos is not moved on.
                                en.stats[1] += hitData[pos];
                                if(en.stats[1] > 100) en.stats[1] = 100;
                            }

                            struck++;
                        }

                    }
                }
            }
        }
    }

    private void spawnEffectAtFrame(Actor en, int frame) {
        // On the given frame only, adds a template-4 effect with animation 4 to layer 8, facing as
        // the actor does and placed at its attach point 3.
        if(en.frameIndex == frame) {
            Actor ab = world.templates[4].copy();
            ab.init(4);
            world.addActor(8, ab);		// add to the scene

            if (ab.facing != en.facing) {
                ab.turn(2);
            }

            placeAtOffset(ab, en, 3,
                    3, 0);	// offset it properly

        }
    }


    /**
     * Runs one tick for an enemy actor in three steps. First come the per-type timers, then the
     * movement plan in params[5], then the work for the current action. Velocities and fixed
     * positions are in 1/64 px. Facing 2 moves toward +x and facing 6 toward -x.
     */
    private void updateEnemyAI(Actor actor)
    {
        Actor player = world.layers[3][0];
        // An actor with no target takes the player as its target.
        if (actor.target == null)
        {
            actor.target = player;
        }
        int dx = player.posX - actor.posX;
        int dy = player.posY - actor.posY;
        // roll, from 0 to 199, drives the rarer random choices below.
        int roll = RandomUtil.between(0, 199);

        switch (actor.type)
        {
        // Type 8 waits out timers[8], which is set to 1000 at spawn, then leaves in action 28 with
        // state 20, moving away from the player and turned to face its way.
        case 8:
            if (actor.timers[8] > 0)
            {
                actor.timers[8]--;
                if (actor.timers[8] <= 0)
                {
                    actor.params[5] = 20;
                    setAction(actor, 28, 0);
                    actor.velX = player.posX > actor.posX ? -Constants.KNOCK_SPEED : Constants.KNOCK_SPEED;
                    actor.velY = 0;
                    if (actor.velX > 0 && actor.facing == 6 || actor.velX < 0 && actor.facing == 2)
                    {
                        actor.turn(2);
                    }
                }
            }
            break;
        case 11:
            // Types 11 and 12 cast action 31 once every 200 ticks, at offsets 10 and 20. A busy
            // actor tries again on the next tick.
            actor.timers[8]++;
            if (actor.timers[8] % 200 == 10)
            {
                if (actor.action == 0 || actor.action == 1)
                {
                    actor.params[5] = 10;
                    setAction(actor, 31, 0);
                }
                else
                {
                    actor.timers[8]--;
                }
            }
            break;
        case 12:
            actor.timers[8]++;
            if (actor.timers[8] % 200 == 20)
            {
                if (actor.action == 0 || actor.action == 1)
                {
                    actor.params[5] = 10;
                    setAction(actor, 31, 0);
                }
                else
                {
                    actor.timers[8]--;
                }
            }
            break;
        default:
            break;
        }

        // params[5] is the movement state. Value 10 has no case here: the actor stays in it until
        // a script or pattern writes a new state.
        switch (actor.params[5])
        {
        case 0:
            if (actor.type == 3)
            {
                // Type 3 skips the ring walk and waits in state 18 before going to state 17. The
                // wait is 10 ticks when params[18] is 1, otherwise 30 to 80.
                actor.timers[7] = actor.params[18] == 1 ? 10 : RandomUtil.between(30, 80);
                actor.params[5] = 18;
                break;
            }
            // Every type except 3 circles the player's ring of nine cells, starting in state 15.
            actor.params[5] = 15;
            // params[11] is the cell to reach, and params[12] is the direction of travel round the
            // ring: 0 steps up the index and 1 steps down.
            actor.params[11] = (byte) RandomUtil.between(1, 8);
            actor.params[12] = (byte) RandomUtil.between(0, 1);
            // Find the cell around the player that the actor currently stands in.
            for (int i = 0; i < directionOffsets.length; i++)
            {
                // Cells 0, 4 and 8 use EDGE_X_FAR, and only cells 2 and 6 use EDGE_Y_FAR. In Java
                // (0 - 2) % 4 is -2, so the centre cell keeps EDGE_Y. State 13 builds the same
                // cell bounds, so both places must change together.
                if (isInside(actor.posX, actor.posY,
                        player.posX + directionOffsets[i][0] - ((i % 4 == 0 ? Constants.EDGE_X_FAR : Constants.EDGE_X) >> 1),
                        player.posY + directionOffsets[i][1] - (((i - 2) % 4 == 0 ? Constants.EDGE_Y_FAR : Constants.EDGE_Y) >> 1),
                        player.posX + directionOffsets[i][0] + ((i % 4 == 0 ? Constants.EDGE_X_FAR : Constants.EDGE_X) >> 1),
                        player.posY + directionOffsets[i][1] + (((i - 2) % 4 == 0 ? Constants.EDGE_Y_FAR : Constants.EDGE_Y) >> 1)))
                {
                    actor.params[14] = (byte) i;
                    break;
                }
                if (i == directionOffsets.length - 1)
                {
                    actor.params[14] = -1;
                }
            }
            // The actor is outside the ring. The quadrant it stands in, relative to the player,
            // bounds the random target in params[11]. params[14] starts one cell before or after
            // that target, as set by params[12]: 0 adds 1 and 1 subtracts 1.
            if (actor.params[14] == -1)
            {
                if (actor.posX >= player.posX && actor.posY >= player.posY)
                {
                    actor.params[11] = (byte) RandomUtil.between(4, 6);
                    actor.params[14] = (byte) (actor.params[11] + (actor.params[12] == 0 ? 1 : -1));
                }
                else if (actor.posX >= player.posX && actor.posY <= player.posY)
                {
                    actor.params[11] = (byte) RandomUtil.between(2, 4);
                    if (actor.params[11] == 1 && actor.params[12] == 1)
                    {
                        actor.params[14] = 8;
                    }
                    else
                    {
                        actor.params[14] = (byte) (actor.params[11] + (actor.params[12] == 0 ? 1 : -1));
                    }
                }
                else if (actor.posX <= player.posX && actor.posY <= player.posY)
                {
                    actor.params[11] = (byte) RandomUtil.between(1, 2);
                    if (actor.params[11] == 1 && actor.params[12] != 0)
                    {
                        actor.params[14] = 8;
                    }
                    else
                    {
                        actor.params[14] = (byte) (actor.params[11] + (actor.params[12] == 0 ? 1 : -1));
                    }
                }
                else
                {
                    actor.params[11] = (byte) RandomUtil.between(6, 8);
                    if (actor.params[11] == 8 && actor.params[12] == 0)
                    {
                        actor.params[14] = 1;
                    }
                    else
                    {
                        actor.params[14] = (byte) (actor.params[11] + (actor.params[12] == 0 ? 1 : -1));
                    }
                }
            }
            else if (actor.params[14] == 0)
            {
                // An actor standing in the centre cell picks any target and starts next to it; a
                // start of 0 becomes 8 and 9 becomes 0.
                actor.params[11] = (byte) RandomUtil.between(1, 8);
                actor.params[14] = (byte) (actor.params[11] + (actor.params[12] == 0 ? 1 : -1));
                actor.params[14] = actor.params[14] == 0 ? (byte) 8 : actor.params[14] == 9 ? (byte) 0 : actor.params[14];
            }
            break;
        case 1:
            if (actor.type == 3)
            {
                actor.timers[7] = RandomUtil.between(30, 80);
                actor.params[5] = 18;
            }
            else if (activeCount < difficulty)
            {
                // activeCount is static, so all actors share this cap. Up to difficulty actors
                // engage freely, and up to twice that many may engage only from within half of
                // NEAR_DIST. Every engage sets params[10] to 1, and states 2 and 9 undo it.
                activeCount++;
                actor.params[10] = 1;
                actor.params[5] = 2;
                actor.timers[6] = 40;
            }
            else if (activeCount < difficulty * 2)
            {
                if (distance(actor.posX, actor.posY, player.posX, player.posY) < Constants.NEAR_DIST / 2)
                {
                    actor.params[10] = 1;
                    activeCount++;
                    actor.params[5] = 2;
                    actor.timers[6] = 40;
                }
                else
                {
                    actor.timers[7] = 80;
                    actor.params[5] = 0;
                }
            }
            else
            {
                actor.timers[7] = 80;
                actor.params[5] = 0;
            }
            break;
        case 2:
            // An engage lasts 40 ticks. After that, if the cap is full, the actor gives back its
            // slot and plans again.
            actor.timers[6]--;
            if (actor.timers[6] <= 0 && activeCount >= difficulty)
            {
                activeCount--;
                actor.params[10] = 0;
                actor.timers[6] = 0;
                actor.params[5] = 0;
                actor.timers[7] = 80;
            }
            else if (actor.type == 1 && roll < 10 && Math.abs(dx) > Constants.FAR_X)
            {
                if (RandomUtil.between(0, 10) < 2)
                {
                    actor.params[5] = 4;
                }
            }
            else
            {
                int aligned = 0;
                if (Math.abs(dx) > Constants.NEAR_X)
                {
                    actor.velX = Constants.WALK_SPEED * (dx > 0 ? 1 : -1);
                    if (actor.action != 1)
                    {
                        setAction(actor, 1, 0);
                    }
                }
                else
                {
                    actor.velX = 0;
                    aligned++;
                }
                if (Math.abs(dy) > Constants.ALIGN_Y)
                {
                    actor.velY = Constants.WALK_SPEED * (dy > 0 ? 1 : -1);
                    if (actor.action != 1)
                    {
                        setAction(actor, 1, 0);
                    }
                }
                else
                {
                    actor.velY = 0;
                    aligned++;
                }
                // On the player's row and within NEAR_X: an actor closer than its attack range
                // backs off in state 5, otherwise it stops and strikes from state 9.
                if (aligned == 2)
                {
                    if (Math.abs(dx) < (actor.type == 11 ? Constants.ATTACK_RANGE_LONG : Constants.ATTACK_RANGE))
                    {
                        actor.params[5] = 5;
                    }
                    else
                    {
                        actor.params[5] = 9;
                        setAction(actor, 0, 0);
                        actor.velX = 0;
                        actor.velY = 0;
                    }
                }
            }
            break;
        case 3:
        {
            // Retreat: the actor runs away in x for params[6] ticks while lining up in y. Once it
            // is at least FAR_X away and on the player's row, it starts its type's charge or dash.
            int speed = actor.type == 11 ? Constants.RUN_SPEED : Constants.WALK_SPEED;
            actor.params[6]--;
            if (actor.params[6] <= 0)
            {
                actor.params[5] = 0;
                break;
            }
            int aligned = 0;
            if (Math.abs(dy) > Constants.ALIGN_Y)
            {
                actor.velY = speed * (dy > 0 ? 1 : -1);
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            else
            {
                aligned++;
                actor.velY = 0;
            }
            if (Math.abs(dx) < Constants.FAR_X)
            {
                actor.velX = speed * (dx > 0 ? -1 : 1);
                // A step past the world's edge ends the retreat.
                if (actor.posX + (actor.velX >> 6) > world.width || actor.posX + (actor.velX >> 6) < 0)
                {
                    actor.params[5] = 0;
                }
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            else
            {
                aligned++;
                actor.velX = 0;
            }
            if (aligned == 2)
            {
                switch (actor.type)
                {
                case 1:
                    setAction(actor, 17, 0);
                    break;
                case 11:
                    setAction(actor, 32, 0);
                    // Setting params[15] to 20 makes action 32 count from 20 instead of the 18 it
                    // sets from -1.
                    actor.params[15] = 20;
                    break;
                case 12:
                    setAction(actor, 32, 0);
                    actor.params[15] = 20;
                    break;
                default:
                    break;
                }
                actor.params[5] = 10;
            }
        }
        break;
        case 4:
            // A type 1 far away on nearly the same row starts its charge, action 17. Otherwise the
            // actor lines up in y, then returns to state 2, or rarely to state 1.
            if (actor.type == 1 && Math.abs(dx) > Constants.FAR_X && Math.abs(dy) < 5 && actor.action != 17)
            {
                setAction(actor, 17, 0);
                actor.params[5] = 10;
            }
            else if (Math.abs(dy) > Constants.ALIGN_Y)
            {
                actor.velY = Constants.WALK_SPEED * (dy > 0 ? 1 : -1);
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            else
            {
                actor.velY = 0;
                actor.params[5] = 2;
                if (roll < 5)
                {
                    actor.params[5] = 1;
                }
            }
            break;
        case 5:
        {
            int speed = actor.type == 11 ? Constants.RUN_SPEED : Constants.WALK_SPEED;
            // State 5 backs away until the player is beyond NEAR_X (NEAR_X_FAST for type 11), then
            // approaches again. A step past the world edge sends it to state 9 to strike.
            if (Math.abs(dx) < (actor.type == 11 ? Constants.NEAR_X_FAST : Constants.NEAR_X))
            {
                actor.velX = speed * (dx > 0 ? -1 : 1);
                if (actor.fixedX + actor.velX > world.width << 6 || actor.fixedX + actor.velX < 0)
                {
                    actor.params[5] = 9;
                }
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            else
            {
                actor.params[5] = 2;
            }
        }
        break;
        case 9:
            actor.timers[6] = 0;
            // The attack is held while another actor holds the hit lock or while attackHoldTicks is above 0.
            // Each tick held this way spends one unit of attackHoldTicks.
            if (cameraMode == 1)
            {
                break;
            }
            if (attackHoldTicks > 0)
            {
                attackHoldTicks--;
                break;
            }
            // This gives back the engage slot taken in state 1, 2 or 13, which keeps activeCount
            // equal to the number of actors with params[10] set.
            activeCount--;
            actor.params[10] = 0;
            // A marker effect, animation 1 with variant 6, is attached over the striker.
            spawnAttachedEffect(actor, 1, 6);
            switch (actor.type)
            {
            case 1:
                setAction(actor, 16, 0);
                actor.params[8] = (byte) RandomUtil.between(0, 2);
                actor.params[9] = 0;
                actor.timers[7] = 150;
                break;
            case 2:
                setAction(actor, 2, 0);
                actor.params[8] = 0;
                actor.params[9] = 0;
                actor.timers[7] = 75;
                break;
            case 11:
            case 12:
                actor.params[8] = (byte) RandomUtil.between(0, 3);
                setAction(actor, 2, 0);
                actor.params[9] = 0;
                actor.timers[7] = 30;
                break;
            default:
                break;
            }
            // State 10 waits for the attack's script to choose the next state.
            actor.params[5] = 10;
            break;
        case 11:
            // State 11 counts params[6] down only while the actor stands or walks. A strong type 3
            // moves on to state 17 afterwards.
            if (actor.action == 0 || actor.action == 1)
            {
                actor.params[6]--;
                if (actor.params[6] <= 0)
                {
                    actor.params[6] = 0;
                    actor.params[5] = 1;
                    if (actor.type == 3 && actor.params[18] == 1)
                    {
                        actor.params[5] = 17;
                    }
                }
            }
            break;
        case 13:
        {
            // Pick a random point inside the chosen cell around the player.
            actor.timers[4] = RandomUtil.between(
                    player.posX + directionOffsets[actor.params[14]][0] - ((actor.params[14] % 4 == 0 ? Constants.EDGE_X_FAR : Constants.EDGE_X) >> 1),
                    player.posX + directionOffsets[actor.params[14]][0] + ((actor.params[14] % 4 == 0 ? Constants.EDGE_X_FAR : Constants.EDGE_X) >> 1));
            actor.timers[5] = RandomUtil.between(
                    player.posY + directionOffsets[actor.params[14]][1] - (((actor.params[14] - 2) % 4 == 0 ? Constants.EDGE_Y_FAR : Constants.EDGE_Y) >> 1),
                    player.posY + directionOffsets[actor.params[14]][1] + (((actor.params[14] - 2) % 4 == 0 ? Constants.EDGE_Y_FAR : Constants.EDGE_Y) >> 1));
            if (actor.timers[4] <= 0)
            {
                actor.timers[4] = 1;
            }
            else if (actor.timers[4] >= world.width)
            {
                actor.timers[4] = world.width - 1;
            }
            // The point is kept inside the scene's lanes, half a sprite height in from the top and
            // bottom rows.
            if (actor.timers[5] >= (1 + sceneRanges[phase][1]) * world.laneHeight - (actor.sprite.height(0) >> 1))
            {
                actor.timers[5] = (1 + sceneRanges[phase][1]) * world.laneHeight - (actor.sprite.height(0) >> 1) - 1;
            }
            else if (actor.timers[5] <= sceneRanges[phase][0] * world.laneHeight + (actor.sprite.height(0) >> 1))
            {
                actor.timers[5] = sceneRanges[phase][0] * world.laneHeight + (actor.sprite.height(0) >> 1) + 1;
            }
            int dist = distance(actor.posX, actor.posY, actor.timers[4], actor.timers[5]);
            int toX = actor.timers[4] - actor.posX;
            int toY = actor.timers[5] - actor.posY;
            int speed = actor.type == 11 ? Constants.RUN_SPEED : Constants.WALK_SPEED;
            // Further than 15 px away the actor heads straight for the point. For example, speed
            // 128 with offsets 30 and 40 and distance 50 gives velocities 76 and 102.
            if (dist > 15)
            {
                if (Math.abs(toX) > 10)
                {
                    actor.velX = speed * toX / dist;
                }
                if (Math.abs(toY) > 10)
                {
                    actor.velY = speed * toY / dist;
                }
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            else
            {
                actor.params[5] = 15;
            }
            // Close to the player, any actor other than type 8 engages at once.
            if (distance(actor.posX, actor.posY, player.posX, player.posY) < Constants.ENGAGE_DIST && actor.type != 8)
            {
                activeCount++;
                actor.params[10] = 1;
                actor.params[5] = 2;
                actor.timers[6] = 40;
            }
            if (actor.timers[7] > 0)
            {
                actor.timers[7]--;
                break;
            }
            switch (actor.type)
            {
            // Type 1 may charge when it is on the player's line and far away, retreat for 120
            // ticks, or engage when near or when fewer than two actors are engaged.
            case 1:
                if (Math.abs(actor.posY - player.posY) < Constants.LINE_Y && Math.abs(actor.posX - player.posX) > Constants.FAR_X)
                {
                    if (RandomUtil.between(0, 12) == 0)
                    {
                        actor.params[5] = 4;
                    }
                }
                else if (RandomUtil.between(0, 50) < 4)
                {
                    actor.params[5] = 3;
                    actor.params[6] = 120;
                }
                else if (distance(actor.posX, actor.posY, player.posX, player.posY) < Constants.NEAR_DIST)
                {
                    actor.params[5] = 1;
                }
                else if (activeCount < 2)
                {
                    actor.params[5] = 1;
                }
                break;
            case 2:
                if (distance(actor.posX, actor.posY, actor.timers[4], actor.timers[5]) < Constants.NEAR_DIST)
                {
                    actor.params[5] = 1;
                }
                else if (activeCount < 2)
                {
                    actor.params[5] = 1;
                }
                break;
            // Type 8 takes shooting state 19 only while no other type 8 holds it; otherwise it
            // plans again.
            case 8:
                if (RandomUtil.between(0, 50) == 0)
                {
                    if (activeRanged <= 0)
                    {
                        actor.params[5] = 19;
                        activeRanged++;
                    }
                    else
                    {
                        actor.params[5] = 0;
                    }
                }
                else if (Math.abs(actor.posY - player.posY) < Constants.LINE_Y
                        && Math.abs(actor.posX - player.posX) > Constants.FAR_X
                        && RandomUtil.between(0, 3) == 0)
                {
                    if (activeRanged > 0)
                    {
                        actor.params[5] = 0;
                    }
                    else
                    {
                        actor.params[5] = 19;
                        activeRanged++;
                    }
                }
                break;
            case 11:
                // Types 11 and 12 retreat for 80 ticks on a low roll, below 7 for type 11 and
                // below 5 for type 12. Otherwise they approach, on a second roll or when near
                // their point.
                if (RandomUtil.between(0, 50) < 7)
                {
                    actor.params[5] = 3;
                    actor.params[6] = 80;
                }
                else if (RandomUtil.between(0, 50) < 14
                        || distance(actor.posX, actor.posY, actor.timers[4], actor.timers[5]) < Constants.NEAR_DIST)
                {
                    actor.params[5] = 2;
                }
                break;
            case 12:
                if (RandomUtil.between(0, 50) < 5)
                {
                    actor.params[5] = 3;
                    actor.params[6] = 80;
                }
                else if (RandomUtil.between(0, 50) < 14
                        || distance(actor.posX, actor.posY, actor.timers[4], actor.timers[5]) < Constants.NEAR_DIST)
                {
                    actor.params[5] = 2;
                }
                break;
            default:
                break;
            }
        }
        break;
        case 14:
            // State 14 idles until params[13] falls to 1. State 15 then sees the 1 and forces a
            // move.
            if (actor.params[13] > 1)
            {
                actor.params[13]--;
            }
            else
            {
                actor.params[5] = 15;
            }
            break;
        case 15:
        {
            if (actor.action != 0)
            {
                setAction(actor, 0, 0);
            }
            int choice = RandomUtil.between(0, 1);
            if (actor.params[13] == 1)
            {
                actor.params[13] = 0;
                choice = 1;
            }
            switch (choice)
            {
            case 0:
                actor.params[5] = 14;
                actor.params[13] = 30;
                break;
            case 1:
                // The target cell has been reached, so the actor returns to state 0 to plan again.
                // A params[14] of 0 is the centre cell.
                if (actor.params[14] == actor.params[11])
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                    actor.params[5] = 0;
                    actor.params[14] = 0;
                }
                else
                {
                    // Step to the next cell around the player, wrapping between 1 and 8.
                    if (actor.params[12] == 0)
                    {
                        actor.params[14] = actor.params[14] == 8 ? 1 : (byte) (actor.params[14] + 1);
                    }
                    else
                    {
                        actor.params[14] = actor.params[14] == 1 ? 8 : (byte) (actor.params[14] - 1);
                    }
                    actor.params[5] = 13;
                }
                break;
            case 2:
                actor.params[5] = 0;
                break;
            default:
                break;
            }
        }
        break;
        case 16:
            // State 16 goes on to state 17 when params[10] is 0 or 1.
            switch (actor.params[10])
            {
            case 0:
                actor.params[5] = 17;
                break;
            case 1:
                actor.params[5] = 17;
                break;
            default:
                break;
            }
            break;
        case 17:
        {
            int aligned = 0;
            // When params[18] is 1, the speed is doubled.
            int speed = actor.params[18] == 1 ? 2 * Constants.WALK_SPEED : Constants.WALK_SPEED;
            if (Math.abs(dy) > Constants.ALIGN_Y)
            {
                actor.velY = speed * (dy > 0 ? 1 : -1);
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            else
            {
                aligned++;
                actor.velY = 0;
            }
            int bandMin;
            int bandMax;
            // The band is a screen-x range: BAND_RIGHT_MIN to BAND_RIGHT_MAX when the actor is at
            // or right of the player, 0 to BAND_LEFT_MAX otherwise.
            if (player.posX <= actor.posX)
            {
                bandMin = Constants.BAND_RIGHT_MIN;
                bandMax = Constants.BAND_RIGHT_MAX;
            }
            else
            {
                bandMin = 0;
                bandMax = Constants.BAND_LEFT_MAX;
            }
            int screenX = actor.posX - world.camera.x;
            if (screenX >= bandMin && screenX <= bandMax)
            {
                aligned++;
                actor.velX = 0;
            }
            else
            {
                actor.velX = screenX < bandMin ? speed : -speed;
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
                // A step that would leave the world counts as having arrived.
                if (actor.posX + (actor.velX >> 6) > world.width || actor.posX + (actor.velX >> 6) < 0)
                {
                    aligned = 2;
                }
            }
            if (aligned == 2)
            {
                // Aligned but held by camera mode 1 or by hold ticks, the actor stands and waits.
                if (cameraMode == 1)
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                    break;
                }
                if (attackHoldTicks > 0)
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                    attackHoldTicks--;
                    break;
                }
                // params[9] picks the attack: mostly 0, occasionally 1, which plays action 26. Only
                // 0 is allowed once carrierCount is 1 or more.
                actor.params[9] = (byte) (RandomUtil.between(0, 15) < 14 ? 0 : 1);
                if (carrierCount >= 1 && actor.params[9] == 1)
                {
                    actor.params[9] = 0;
                }
                switch (actor.params[18])
                {
                case 0:
                    if (actor.params[9] == 0)
                    {
                        setAction(actor, 2, 0);
                        actor.params[8] = 0;
                    }
                    else if (actor.params[9] == 1)
                    {
                        setAction(actor, 26, 0);
                        actor.params[8] = 1;
                    }
                    break;
                case 1:
                    setAction(actor, 38, 0);
                    if (actor.params[9] == 0)
                    {
                        actor.params[8] = (byte) RandomUtil.between(0, 2);
                    }
                    else if (actor.params[9] == 1)
                    {
                        setAction(actor, 26, 0);
                        actor.params[8] = 1;
                    }
                    break;
                default:
                    break;
                }
                actor.params[9] = 0;
                actor.params[5] = 10;
            }
            // When params[18] is 1, action 38 also fires every 20 ticks, whether or not the actor
            // is in the band.
            if (actor.params[18] == 1)
            {
                if (actor.timers[6] <= 0)
                {
                    actor.timers[6] = 20;
                }
                actor.timers[6]--;
                if (actor.timers[6] <= 0)
                {
                    setAction(actor, 38, 0);
                    actor.params[8] = (byte) RandomUtil.between(0, 2);
                    actor.params[9] = 0;
                    actor.params[5] = 10;
                }
            }
        }
        break;
        case 18:
            if (actor.timers[7] > 0)
            {
                actor.timers[7]--;
            }
            else
            {
                actor.params[5] = 17;
            }
            break;
        case 19:
        {
            int aligned = 0;
            if (Math.abs(dy) > Constants.ALIGN_Y)
            {
                actor.velY = Constants.WALK_SPEED * (dy > 0 ? 1 : -1);
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            else
            {
                aligned++;
                actor.velY = 0;
            }
            if (Math.abs(dx) >= Constants.SHOT_MIN_X && Math.abs(dx) <= Constants.SHOT_MAX_X)
            {
                aligned++;
                actor.velX = 0;
            }
            else
            {
                // Too close: back away from the player; too far: move towards.
                int direction;
                if (Math.abs(dx) < Constants.SHOT_MIN_X)
                {
                    direction = dx <= 0 ? 1 : -1;
                }
                else
                {
                    direction = dx > 0 ? 1 : -1;
                }
                actor.velX = Constants.WALK_SPEED * direction;
                if (actor.posX + (actor.velX >> 6) > world.width || actor.posX + (actor.velX >> 6) < 0)
                {
                    actor.params[5] = 0;
                }
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            if (aligned == 2)
            {
                if (cameraMode == 1)
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                }
                else if (attackHoldTicks <= 0)
                {
                    setAction(actor, 27, 0);
                    actor.params[8] = 0;
                    actor.params[9] = 0;
                    actor.params[5] = 10;
                }
                else
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                    attackHoldTicks--;
                }
            }
        }
        break;
        case 21:
        {
            int bandMin;
            int bandMax;
            if (player.posX <= actor.posX)
            {
                bandMin = Constants.BAND_RIGHT_MIN;
                bandMax = Constants.BAND_RIGHT_MAX;
            }
            else
            {
                bandMin = 0;
                bandMax = Constants.BAND_LEFT_MAX;
            }
            int screenX = actor.posX - world.camera.x;
            if (screenX >= bandMin && screenX <= bandMax)
            {
                actor.velX = 0;
                actor.params[9] = 0;
                if (carrierCount >= 2 && actor.params[9] == 1)
                {
                    actor.params[9] = 0;
                }
                if (actor.params[9] == 0)
                {
                    setAction(actor, 2, 0);
                    actor.params[8] = 0;
                }
                else if (actor.params[9] == 1)
                {
                    setAction(actor, 26, 0);
                    actor.params[8] = 1;
                }
                actor.params[9] = 0;
            }
            else
            {
                actor.velX = screenX < bandMin ? Constants.WALK_SPEED : -Constants.WALK_SPEED;
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
                if (actor.posX + (actor.velX >> 6) <= world.width && actor.posX + (actor.velX >> 6) < 0)
                {
                }
            }
        }
        break;
        case 22:
            if (actor.action != 37)
            {
                setAction(actor, 37, 0);
                actor.turn(2);
                actor.velX = Constants.KNOCK_SPEED * (actor.facing == 2 ? 1 : -1);
            }
            break;
        default:
            break;
        }

        switch (actor.action)
        {
        case 0:
            actor.params[2] = -1;
            updateFacing(actor, 2, player);
            break;
        case 1:
            updateFacing(actor, 2, player);
            break;
        case 2:
            switch (actor.type)
            {
            case 2:
                spawnEffectAtFrame(actor, 5);
                break;
            case 3:
                // The hintsShown bits make each effect fire only once: bit 4 for type 3 and bit 8
                // for type 8.
                if ((hintsShown & 4) == 0)
                {
                    pendingAction2 = 9;
                    hintIndex = 2;
                    hintsShown |= 4;
                    GameCanvas.setState(1);
                }
                if (actor.frameIndex < 11)
                {
                    if (actor.links[1] == null)
                    {
                        Actor shot = world.templates[7].copy();
                        if (actor.facing == 6)
                        {
                            shot.turn(2);
                        }
                        world.addActor(6, shot);
                        shot.links = new Actor[2];
                        shot.links[1] = actor;
                        setAction(shot, 0, 0);
                        addShadow(shot);
                        actor.links[1] = shot;
                        actor.params[5] = 10;
                        if (actionId > 30)
                        {
                            shot.params[4] = 1;
                        }
                    }
                    placeAtOffset(actor.links[1], actor, 3, 3, 1);
                    if (actor.frameIndex == 5)
                    {
                        actor.links[1].activate();
                    }
                    break;
                }
                if (actor.frameIndex == 11)
                {
                    setAction(actor.links[1], 2, 0);
                    actor.links[1].links[1] = null;
                    actor.links[1] = null;
                    if (actor.params[10] == 1)
                    {
                        actor.params[5] = 22;
                    }
                }
                break;
            case 8:
                if (actor.frameIndex == 0)
                {
                    if ((hintsShown & 8) == 0)
                    {
                        pendingAction2 = 9;
                        hintIndex = 3;
                        hintsShown |= 8;
                        GameCanvas.setState(1);
                    }
                    Actor shot = world.templates[9].copy();
                    if (actor.facing == 6)
                    {
                        shot.turn(2);
                    }
                    shot.placeFixed(actor.posX + actor.sprite.offsetX(3) - shot.sprite.offsetX(3) << 6, actor.fixedY,
                            actor.posZ + actor.sprite.offsetZ(3) - shot.sprite.offsetZ(3) << 6);
                    world.addActor(6, shot);
                    shot.links = new Actor[2];
                    shot.links[1] = actor;
                    setAction(shot, 0, 0);
                    addShadow(shot);
                    actor.links[1] = shot;
                    actor.params[5] = 10;
                }
                else if (actor.frameIndex == 11)
                {
                    setAction(actor.links[1], 1, 0);
                    actor.links[1].velX = actor.facing == 2 ? 320 : -320;
                    actor.links[1] = null;
                }
                break;
            case 11:
            case 12:
                spawnEffectAtFrame(actor, 2);
                break;
            default:
                break;
            }
            break;
        case 3:
            if (actor.type == 3 && actor.params[18] == 1 && isFinished(actor))
            {
                setAction(actor, 39, 0);
            }
            break;
        case 4:
            if (actor.frameIndex < 10 && actor.frameIndex % 4 == 1)
            {
                actor.velX = (actor.facing == 2 ? 2 : -2) * Constants.SCALE >> 6 << 6;
                actor.velZ = 64;
            }
            // falls through
        case 18:
        case 21:
            // A positive params[19] is a tick count that ends the action and returns the actor to
            // state 0.
            if (actor.params[19] > 0)
            {
                actor.params[19]--;
                if (actor.params[19] <= 0)
                {
                    setAction(actor, 0, 0);
                    actor.params[5] = 0;
                }
            }
            break;
        case 6:
            if (cameraMode != 1)
            {
                enemy = actor;
                cameraMode = 1;
            }
            break;
        case 7:
            if (actor.frameIndex == 0)
            {
                stepPhysicsBy(actor, (actor.facing == 2 ? 1 : -1) * 12 << 6, 0, 640);
            }
            break;
        case 9:
            break;
        case 10:
            if (actor.timers[0] == 0)
            {
                actor.timers[0] = 20;
            }
            if (actor.timers[0] == 18 && cameraMode == 1)
            {
                cameraMode = 3;
                enemy = null;
            }
            actor.timers[0]--;
            if (actor.timers[0] == 0)
            {
                int nextAction = 0;
                // A type 3 actor with params[18] of 1 goes to action 39 instead of standing when it
                // is off the camera's x range or within two lane heights of the player.
                if (actor.type == 3 && actor.params[18] == 1
                        && (actor.posX > world.camera.x + world.camera.width
                            || actor.posX < world.camera.x
                            || distance(player.posX, player.posY, actor.posX, actor.posY) < 2 * world.laneHeight))
                {
                    nextAction = 39;
                }
                setAction(actor, nextAction, 0);
            }
            if (actor.timers[0] == 10 && actor.stats[0] <= 0)
            {
                actor.timers[0] = 0;
                setAction(actor, 11, 0);
            }
            break;
        case 22:
            if (actor.stats[0] > 0)
            {
                break;
            }
            if (actor.frameIndex < 10)
            {
                break;
            }
            if (actor.frameIndex > 15)
            {
                actor.deactivate();
            }
            // falls through
        case 11:
            if (actor.timers[0] == 0)
            {
                actor.timers[0] = 80;
            }
            actor.timers[0]--;
            // Blink while dying, then finish.
            if (actor.timers[0] % 5 < 2)
            {
                actor.visible = false;
            }
            else if (actor.timers[0] % 5 >= 2)
            {
                actor.visible = true;
                // The actor is hidden on ticks where timers[0] % 5 is 0 or 1. removeDefeated runs on
                // every shown tick below 50, the first time at 49.
                if (actor.timers[0] < 50)
                {
                    removeDefeated(actor);
                }
            }
            break;
        case 17:
            if (Math.abs(dx) < Constants.CHARGE_HIT_X && actor.links[1] == null)
            {
                spawnAttachedEffect(actor, 1, 30);
            }
            if (Math.abs(dx) >= Constants.CHARGE_STOP_X
                    && (actor.facing == 2 ? actor.posX <= player.posX : actor.posX >= player.posX))
            {
                break;
            }
            if (actor.links[1] != null)
            {
                actor.links[1].linkState = 0;
            }
            setAction(actor, 20, 0);
            break;
        case 24:
            break;
        case 26:
            if (actor.type == 3)
            {
                if (actor.frameIndex < 4)
                {
                    if (actor.links[1] == null)
                    {
                        Actor carrier = world.templates[7].copy();
                        if (actor.facing == 6)
                        {
                            carrier.turn(2);
                        }
                        placeAtOffset(carrier, actor, 3, 3, 1);
                        world.addActor(6, carrier);
                        carrier.links = new Actor[2];
                        setAction(carrier, 0, 0);
                        addShadow(carrier);
                        actor.links[1] = carrier;
                        actor.params[5] = 10;
                        Actor load = world.templates[10].copy();
                        world.addActor(6, load);
                        load.links = new Actor[2];
                        load.links[1] = carrier;
                        carrier.links[1] = load;
                        placeAtOffset(load, carrier, 3, 4, 1);
                        carrierCount++;
                    }
                }
                else if (actor.frameIndex == 4)
                {
                    setAction(actor.links[1], 3, 0);
                    // Use the first unused speed; refill the table once the last one is taken.
                    for (int i = 0; i < launchSpeeds.length; i++)
                    {
                        if (launchSpeeds[i] == 0)
                        {
                            continue;
                        }
                        actor.links[1].velX = actor.links[1].facing == 2 ? launchSpeeds[i] : -launchSpeeds[i];
                        launchSpeeds[i] = 0;
                        setAction(actor.links[1], i == 0 ? 3 : 4, 0);
                        if (i == launchSpeeds.length - 1)
                        {
                            for (int j = 0; j < launchSpeeds.length; j++)
                            {
                                launchSpeeds[j] = j * (5 + RandomUtil.between(-3, 3)) + 3 << 6;
                            }
                        }
                        break;
                    }
                    actor.links[1] = null;
                    if (actor.params[10] == 1)
                    {
                        actor.params[5] = 22;
                    }
                }
            }
            break;
        case 27:
            break;
        case 28:
            // As in action 37, an actor within 5 px of a world edge has left too: the camera may
            // stand at that edge, and the actor could never get outside it.
            if (isOffCamera(actor, 0) || actor.posX < 5 || actor.posX > world.width - 5)
            {
                world.removeActor(actor.links[0].layer, actor.links[0]);
                actor.links[0] = null;
                world.removeActor(actor.layer, actor);
                advanceStage();
            }
            break;
        case 30:
            spawnEffectAtFrame(actor, 3);
            break;
        case 31:
            switch (actor.type)
            {
            case 11:
                if (actor.frameIndex == 11)
                {
                    Actor effect = world.templates[10].copy();
                    world.addActor(effect.layer, effect);
                    if (actor.facing == 6)
                    {
                        effect.turn(2);
                    }
                    setAction(effect, 3, 0);
                    placeAtOffset(effect, actor, 4, 3, 1);
                }
                break;
            case 12:
                if (actor.frameIndex == 11)
                {
                    Actor effect = world.templates[10].copy();
                    world.addActor(effect.layer, effect);
                    if (actor.facing == 6)
                    {
                        effect.turn(2);
                    }
                    actor.target = effect;
                    setAction(effect, 4, 0);
                    placeAtOffset(effect, actor, 4, 3, 1);
                }
                if (actor.frameIndex >= 11 && (actor.frameIndex - 11) % 5 == 0)
                {
                    Actor spark = world.templates[10].copy();
                    world.addActor(spark.layer, spark);
                    if (actor.target.facing == 6)
                    {
                        spark.turn(2);
                    }
                    setAction(spark, 7, 0);
                    placeAtOffset(spark, actor.target, 5, 5, 1);
                    int sign = spark.facing == 2 ? 1 : -1;
                    spark.velX = RandomUtil.between(sign * 3, sign * 8) << 6;
                    spark.velY = RandomUtil.between(-3, 3) << 6;
                    spark.velZ = 0;
                    addShadow(spark);
                }
                if (isFinished(actor))
                {
                    world.removeActor(actor.target.layer, actor.target);
                    actor.target = null;
                }
                break;
            default:
                break;
            }
            break;
        case 32:
            // A params[15] of -1 means no dash is running. A count of n moves the actor on every
            // tick while the count is above 3. From 18 that gives 14 moving ticks; from 20, set by
            // state 3, it gives 16.
            if (actor.params[15] == -1)
            {
                actor.params[15] = 18;
            }
            actor.params[15]--;
            if (actor.params[15] > 3)
            {
                actor.velX = actor.facing == 2 ? Constants.DASH_SPEED : -Constants.DASH_SPEED;
            }
            if (actor.params[15] == 0)
            {
                setAction(actor, 0, 0);
                actor.params[15] = -1;
                actor.params[5] = 0;
            }
            break;
        case 33:
            spawnEffectAtFrame(actor, 10);
            break;
        case 34:
            spawnEffectAtFrame(actor, 3);
            break;
        case 35:
        case 36:
            spawnAfterimage(actor, 2);
            break;
        case 37:
            if (isOffCamera(actor, 80))
            {
                world.removeActor(actor.links[0].layer, actor.links[0]);
                actor.links[0] = null;
                world.removeActor(actor.layer, actor);
                advanceStage();
                break;
            }
            if (actor.posX <= world.width - 5 && actor.posX >= 5)
            {
                break;
            }
            world.removeActor(actor.links[0].layer, actor.links[0]);
            actor.links[0] = null;
            world.removeActor(actor.layer, actor);
            advanceStage();
            break;
        case 38:
            if (actor.frameIndex < 4)
            {
                if (actor.links[1] == null)
                {
                    Actor shot = world.templates[7].copy();
                    if (actor.facing == 6)
                    {
                        shot.turn(2);
                    }
                    world.addActor(6, shot);
                    shot.links = new Actor[2];
                    shot.links[1] = actor;
                    setAction(shot, 0, 0);
                    addShadow(shot);
                    actor.links[1] = shot;
                    actor.params[5] = 10;
                }
                placeAtOffset(actor.links[1], actor, 3, 3, 1);
                if (actor.frameIndex == 5)
                {
                    actor.links[1].activate();
                }
            }
            else if (actor.frameIndex == 4)
            {
                setAction(actor.links[1], 2, 0);
                actor.links[1].links[1] = null;
                actor.links[1] = null;
            }
            if (isFinished(actor))
            {
                // params[19] becomes the vertical step direction: -1 when posY is past the middle
                // of the stage rows, otherwise 1. The >> applies to the whole sum, so rows 2 and 6
                // with laneHeight 20 give (40 + 120) >> 1 = 80.
                if (actor.params[9] == 0)
                {
                    // Head towards the middle of the stage's rows.
                    if (actor.posY > sceneRanges[phase][0] * world.laneHeight + sceneRanges[phase][1] * world.laneHeight >> 1)
                    {
                        actor.params[19] = -1;
                    }
                    else
                    {
                        actor.params[19] = 1;
                    }
                }
                if (actor.params[9] != 2 && actor.params[8] == 2)
                {
                    stepPhysicsBy(actor, 0, actor.params[19] * 20 << 6, 0);
                    clampToScreen(actor);
                }
            }
            break;
        case 39:
            spawnAfterimage(actor, 2);
            if (Math.abs(actor.velX) < 320)
            {
                updateFacing(actor, 2, player);
                setAction(actor, 38, 0);
                actor.params[8] = 0;
                actor.params[9] = 0;
                actor.params[5] = 10;
            }
            break;
        default:
            break;
        }
    }


  private void removeDefeated(Actor actor)
  {
    byte type = actor.type;
    actor.visible = false;
    this.world.removeActor(actor.links[0].layer, actor.links[0]);
    actor.links[0] = null;
    this.world.removeActor(actor.layer, actor);
    if (this.actionType2 == 3) {
      if (this.goalDone == 0) {
        // Under action 60, actor types 11 and 12 also close this goal. Otherwise only the type in
        // goalActorType does.
        if ((this.actionId == 60) && ((type == 12) || (type == 11)))
        {
          this.goalDone = 1;
          finishStep();
          return;
        }
        if (type == this.goalActorType) {
          this.goalDone = 1;
          finishStep();
          return;
        }
      }
    }
    advanceStage();
  }

  private void updateAfterimages() {
    for (int i = this.world.layers[4].length - 1; i >= 0; i--) updateAfterimage(this.world.layers[4][i]);
  }

  private void advanceStage()
  {
    // Goal progress counts only during the scene named by goalScene and only while the stage is
    // still open.
    if ((this.phase != this.goalScene) || (this.goalDone != 0)) {
      return;
    }
    if (this.actionType2 == 4) {
      this.goalProgress++;
      // The stage closes only when the count equals goalTarget exactly.
      if (this.goalTarget != this.goalProgress) {
        return;
      }

      this.goalDone = 1;
    } else if (this.actionType2 == 5) {
      // This goal closes only once waves and layer 5 are both empty.
      if ((this.waves.length != 0) || (this.world.layers[5].length != 0))
      {
        return;
      }
      this.goalDone = 1;
    } else if (this.actionType2 == 2) {
      if (this.goalTarget > this.goalProgress)
      {
        this.goalProgress++;
        return;
      }
      this.goalDone = 1;

      if (this.goalSilent == 0) {
        // notices and noticeTicks grow together, so the appended text and the value 62 share the
        // same last index.
        notices = ArrayUtil.resize(notices, notices.length, 1);
        notices[(notices.length - 1)] = rewardTexts[8];
        this.noticeTicks = ArrayUtil.resize(this.noticeTicks, this.noticeTicks.length, 1);
        this.noticeTicks[(this.noticeTicks.length - 1)] = 62;
      }
    } else {
      return;
    }

    finishStep();
  }

  private void spawnAfterimage(Actor actor, int delay) {
    Actor afterimage = actor.copy();
    // updateAfterimage flips visibility once per tick, so an afterimage blinks for 2 × delay ticks. With
    // delay 5 it takes 10 ticks and starts hidden.
    afterimage.timer = (short)(delay << 1);
    afterimage.visible = false;
    afterimage.fixedY -= 1;
    this.world.addActor(4, afterimage);
  }

  private void updateAfterimage(Actor actor) {
    if (actor.type == 6) return;
    if (actor.timer > 0) {
      actor.visible = (!actor.visible);
      actor.timer -= 1;
    } else { this.world.removeActor(4, actor); }
  }

  private void updateActors() {
    for (int i = this.world.layers[1].length - 1; i >= 0; i--) updateActor(this.world.layers[1][i]);
  }

  private void updateActor(Actor actor)
  {
    switch (actor.type)
    {
    case 13:
      actor.animate();
      break;
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
      actor.visible = (((actor.type != 18) || (this.actionId < 50) || (this.actionId >= 55)));

      actor.animate();
    }

    // Actors that stay outside the camera for too long are dropped
    if (this.world.camera.isOutside(actor)) {
      actor.timer += 1;
      if (actor.timer > 50) {
        this.world.removeActor(actor.layer, actor);
      }
    }
    else actor.timer = 0;
  }

  private void setActorsVisible(boolean visible) {
    for (int i = this.world.layers[1].length - 1; i >= 0; i--) {
      Actor actor = this.world.layers[1][i];
      actor.visible = visible;
    }
  }

  private void updateProjectiles() {
    // Walks backwards because updateProjectile can remove the current item through updateInteraction.
    for (int i = this.world.layers[6].length - 1; i >= 0; i--) {
      Actor item = this.world.layers[6][i];
      updateProjectile(item);
    }
  }

  private void updateProjectile(Actor actor)
  {
    applyActorScript(actor);
    int startX = actor.posX + (actor.facing == 2 ? actor.sprite.offsetX(0) : actor.sprite.offsetX(0) + actor.sprite.width(0));

    short startY = actor.posY;
    short startHeight = actor.posZ;

    runScript(actor);

    if (actor.action == 7) {
      GameCanvas.addEffect(new int[] { 0, 5, startX, startY - startHeight, actor.posX + (actor.facing == 2 ? actor.sprite.offsetX(0) : actor.sprite.offsetX(0) + actor.sprite.width(0)), actor.posY - actor.posZ, -1, -6841098 });
    }

    strikeTargets(actor);
    updateInteraction(actor);
  }

  private void updateInteraction(Actor actor) {
    switch (actor.type) {
    case 7:
      switch (actor.action)
      {
      case 2:
      case 7:
        if (!isOffCamera(actor, 200)) return;
        this.world.removeActor(actor.links[0].layer, actor.links[0]);
        actor.links[0] = null;
        this.world.removeActor(actor.layer, actor);
        return;
      case 0:
        return;
      case 3:
      case 4:
        if (isOutsideWorld(actor)) {
          this.world.removeActor(actor.links[1].layer, actor.links[1]);
          actor.links[1] = null;
          this.world.removeActor(actor.links[0].layer, actor.links[0]);
          actor.links[0] = null;
          this.world.removeActor(actor.layer, actor); return;
        }

        if (actor.links[1].type != 10) return;
        placeAtOffset(actor.links[1], actor, 3, 4, 0);
        return;
      case 5:
        if (actor.links[1].type == 10) {
          placeAtOffset(actor.links[1], actor, 3, 4, 0);

          if (actor.links[1].action != 1) setAction(actor.links[1], 1, 0);

        }

        if (actor.timers[4] == 0) {
          actor.timers[4] = 40;
        } else {
          actor.timers[4] -= 1;
          if (actor.timers[4] == 0) {
            actor.timers[4] = 20;
            setAction(actor, 6, 0);
          }
        }
        return;
      case 6:
        actor.timers[4] -= 1;
        if (actor.timers[4] == 0) {
          if ((actor.links[1] != null) && (actor.links[1].type == 10)) {
            setAction(actor.links[1], 2, 0);
            actor.links[1] = null;
          }
          this.world.removeActor(actor.links[0].layer, actor.links[0]);
          actor.links[0] = null;
          this.world.removeActor(actor.layer, actor);
          this.carrierCount -= 1;
        }
        return;
      case 8:
        if (actor.links[1].type != 10) return;
        placeAtOffset(actor.links[1], actor, 3, 4, 0); return;
      case 1:
      default:
        return;
      }
    case 9:
      switch (actor.action)
      {
      case 0:
        // The sum is built before the shift because + binds tighter than <<. placeFixed therefore
        // gets 6-bit fixed point with this actor's attach point 3 placed on the linked actor's
        // attach point 3.
        actor.placeFixed(actor.links[1].posX + actor.links[1].sprite.offsetX(3) - actor.sprite.offsetX(3) << 6, actor.links[1].fixedY, actor.links[1].posZ + actor.links[1].sprite.offsetZ(3) - actor.sprite.offsetZ(3) << 6); return;
      case 2:
        if (isOutsideWorld(actor)) {
          this.world.removeActor(actor.links[0].layer, actor.links[0]);
          actor.links[0] = null;
          this.world.removeActor(actor.layer, actor);
        }
        if (actor.timers[4] == 0) {
          activeRanged--;
          actor.timers[4] = 50;
        }
        return;
      case 3:
        actor.timers[4] -= 1;
        if (actor.timers[4] <= 30) {
          actor.visible = (actor.timers[4] % 10 < 3);
          if (actor.timers[4] == 0) {
            this.world.removeActor(actor.links[0].layer, actor.links[0]);
            actor.links[0] = null;
            actor.links[1] = null;
            this.world.removeActor(actor.layer, actor);
          }
        }
        return;
      case 1:
      default:
        return;
      }
    case 10:
      switch (actor.action)
      {
      case 6:
        if (!isFinished(actor)) return;
        this.world.removeActor(actor.links[0].layer, actor.links[0]);
        actor.links[0] = null;
        break;
      case 2:
      case 3:
        if (!isFinished(actor)) return;
        break;
      case 5:
        actor.timer += 1;
        if (actor.timer > 30) setAction(actor, 6, 0);
        return;
      case 0:
      case 1:
      case 4:
      default:
        return;
      }
      this.world.removeActor(actor.layer, actor);
    }
  }

  // Runs the state's script: switches state once the animation reaches its end frame, otherwise plays its frame range
  private void applyActorScript(Actor actor) {
    // Types 1, 3, 8, 11 and 12 share the script table of type 2. Script entries are read in flag
    // order: mode, then end frame (unless flag 2), next state, setAction argument (flag 4),
    // params[5] (flag 128), range start (flag 32), range end (flag 64). A script's layout must
    // match its flags.
    int[] script = actionScripts[(actor.type == 1 || actor.type == 3 || actor.type == 8 || actor.type == 11 || actor.type == 12) ? 2 : actor.type][actor.action][1];
    if (script == null) return;

    int mode = script[0];
    boolean switched = false;
    int pos = 1;
    if (ArrayUtil.hasFlag(mode, 3)) {
      int frame = actor.frameIndex;
      int endFrame;
      if (ArrayUtil.hasFlag(mode, 2)) { endFrame = actor.animations[actor.animIndex].length - 1;
      } else { endFrame = script[pos]; pos++; }

      if (frame == endFrame) {
        switched = true;
        int next;
        if (ArrayUtil.hasFlag(mode, 256)) {
          // params[8] picks the pattern and params[9] is its cursor. At the last entry the actor
          // stays on its end frame. A -1 entry is followed by the next state and a params[5]
          // value. For example, pattern {4, -1, 7, 2} with the cursor at 0 gives next state 7,
          // params[5] = 2 and cursor 4.
          if (actor.params[9] >= actionPatterns[actor.type][actor.params[8]].length - 1) return;

          actor.params[9]++;
          if ((next = actionPatterns[actor.type][actor.params[8]][actor.params[9]]) == -1) {
            actor.params[9]++;
            next = actionPatterns[actor.type][actor.params[8]][(actor.params[9]++)];
            actor.params[5] = (byte)actionPatterns[actor.type][actor.params[8]][(actor.params[9]++)];
          }
        } else {
          next = script[(pos++)];
        }
        setAction(actor, next, ArrayUtil.hasFlag(mode, 4) ? script[(pos++)] : 0);
        if (actor.type == 0) actor.params[3] = 0;
        if (ArrayUtil.hasFlag(mode, 128)) actor.params[5] = (byte)script[(pos++)];
      }
    }
    if (switched) return;

    int from = -1;
    int to = -1;
    if (ArrayUtil.hasFlag(mode, 32)) from = script[(pos++)];
    if (ArrayUtil.hasFlag(mode, 64)) to = script[pos];
    if (ArrayUtil.hasFlag(mode, 8)) { actor.playForward(from < 0 ? 0 : from, to < 0 ? Integer.MAX_VALUE : to); return; }

    if (ArrayUtil.hasFlag(mode, 16))
      actor.playBackward(from < 0 ? actor.animations[actor.animIndex].length - 1 : from, to < 0 ? 0 : to);
  }

  private boolean tryGrab(Actor actor)
  {
    if (this.effectsEnabled == 0) return false;

    byte[] hits = actor.sprite.boxTypes[2] == 2 ? this.world.findOverlaps(actor, 2, this.world.layers[5], 2, -1, true, true) : new byte[0];

    boolean hit = false;

    if (hits.length > 0) {
      for (int i = hits.length - 1; i >= 0; i--) {
        Actor other = this.world.layers[5][hits[i]];

        if ((actor.facing == other.facing) || ((actor.facing == 2 ? other.posX <= actor.posX : actor.posX <= other.posX))) {
          if (actor.facing != other.facing) return hit;
          actor.turn(2);
        }

        if (other.links[1] != null) other.links[1].timer = 0;
        // Goal type 6 counts hits, but only during the scene named by goalScene.
        if (this.actionType2 == 6) {
          if (this.phase == this.goalScene) this.goalProgress++;
          if (this.goalTarget == this.goalProgress) {
            this.goalDone = 1;
            finishStep();
          }
        }

        // params[19] is set on every hit target, even those the switch below skips.
        other.params[19] = 30;
        switch (other.type) {
        case 2:
          this.flashColor = 16777215;
          this.world.camera.enabled = false;
          setAction(actor, 9, 0);
          setAction(other, 4, 0);
          break;
        case 11:
          this.flashColor = 16777215;
          this.world.camera.enabled = false;
          setAction(actor, 9, 0);
          setAction(other, 4, 0);
          break;
        case 12:
          this.flashColor = 16777215;
          this.world.camera.enabled = false;
          setAction(actor, 9, 0);
          setAction(other, 4, 0);
          break;
        case 1:
          if (other.action == 16) {
            this.flashColor = 16777215;
            this.world.camera.enabled = false;
            setAction(actor, 11, 0);
            setAction(other, 18, 5);
            placeAtOffset(actor, other, 3, 3, 0);
            break;
          }
          if (other.action == 17) {
            setAction(actor, 13, 0);
            placeAtOffset(other, actor, 3, 3, 1);
            Actor effect = this.world.templates[4].copy();
            effect.init(0);
            this.world.addActor(8, effect);
            placeAtOffset(effect, actor, 3, 3, 1);
            setAction(other, 17, 0);
            other.velX = 0;
            break;
          }
          continue;
        default:
          continue;
        }
        snapAbove(other, actor);
        hit = true;
      }

    } else {
      hits = actor.sprite.boxTypes[2] == 2 ? this.world.findOverlaps(actor, 2, this.world.layers[6], 1, -1, true, true) : new byte[0];
      if (hits.length > 0) {
        for (int j = hits.length - 1; j >= 0; j--) {
          Actor item = this.world.layers[6][hits[j]];
          switch (item.type) {
          case 7:
            if ((actor.facing == item.facing) || ((actor.facing == 2 ? item.posX <= actor.posX : actor.posX <= item.posX))) {
              if (actor.facing != item.facing) break;
              actor.turn(2);
            }
            actor.target = item;
            setAction(actor, 22, 0);
            setAction(item, 7, 0);
            hit = true;
            break;
          case 9:
            setAction(actor, 23, 0);
            hit = true;
            item.links[1].timers[8] = 1;
            break;
          }
        }
      }
    }return hit;
  }

  private void bufferNextState(Actor actor, int nextState, int keys, int minFrame) {
    // A press is queued only while params[3] is 1. It takes effect once the animation reaches
    // minFrame, so the next state can be buffered early.
    if ((actor.params[3] == 1) && (GameCanvas.isKeyPressed(keys)) && (actor.frameIndex >= 0))
      actor.queuedState = (byte)nextState;
    if ((actor.frameIndex >= minFrame) && (actor.queuedState == nextState)) {
      actor.params[3] = 0;
      setAction(actor, actor.queuedState, 0);
      actor.queuedState = 0;
    }
  }

  private int getLevelIndex() {
    int i = 0;
    if (this.actionId >= 4) {
      i++;
      if (this.actionId >= 11) {
        i++;
        if (this.actionId >= 15) {
          i++;
          if (this.actionId >= 20) {
            i++;
            if (this.actionId >= 25) {
              i++;
              if (this.actionId >= 28) {
                i++;
                if (this.actionId >= 31) {
                  i++;
                  if (this.actionId >= 38) {
                    i++;
                    if (this.actionId >= 41) {
                      i++;
                      if (this.actionId >= 47) {
                        i++;
                        if (this.actionId >= 51) {
                          i++;
                          if (this.actionId >= 56)
                            i++;
                        } } } } } } } } } } } return i;
  }

  private void updateHeroActions(Actor actor)
  {
    if (actor.params[6] > 0) {
      actor.params[6] -= 1;
      actor.visible = (!actor.visible);
      if (actor.params[6] == 0)
        actor.visible = true;
    }
    if (actor.stats[3] > 0) {
      actor.stats[3] -= 1;
      if (actor.stats[3] % 30 == 0) {
        if (actor.stats[0] > 0) {
          actor.stats[0] -= 5;
          if (actor.stats[0] <= 0) actor.stats[0] = 1;
        }
      }
    }
    if ((GameCanvas.widgets.length > 7 && GameCanvas.isTouched(7) || GameCanvas.isKeyHeld(2)) && actor.stats[1] >= 100 && this.hudOffset == 0 && actor.posZ == 0) {
      setAction(actor, 18, 0);
      actor.stats[1] -= 100;
    }
    if (actor.timers[4] > 0) {
      actor.timers[4] -= 1;
      // params[4] lasts only as long as timers[4]. While it is 1, state 1 speeds movement up by
      // speedBoost/2, so speedBoost 1 gives 1.5 times the speed.
      if (actor.timers[4] <= 0) actor.params[4] = 0;
    }

    // Attack and interaction input while standing or walking
    switch (actor.action)
    {
    case 0:
    case 1:
    case 8:
      // A talk that set the hero idle (a goal closing under the special's blow, say) cut the
      // special short before state 20 or 21 could end it: it ends here as they do, or its bars
      // stay.
      if (this.transitionMode == 2) {
        this.transitionMode = 1;

        transitionStep = 0;
        transitionLength = 10;
        transitionSpeed = 1;
        this.world.camera.enabled = true;
        setActorsVisible(true);
      }
      if (this.heroLocked) break;
      actor.params[3] = 0;
      if (runPendingAction()) return;
      actor.params[2] = -1;
      if (GameCanvas.isKeyPressed(262176)) {
        if (this.phase != 0) {
          if (tryGrab(actor)) {
            this.delayTicks = 3;
            Sound.play(2);
            break;
          }
          if (actor.posZ <= 0) setAction(actor, 2, 0);
          break;
        }
        if ((this.claimedTrigger == null) && (GameCanvas.inputMode != 1) && (GameCanvas.isKeyHeld(262176))) {
          int result;
          if ((result = scanForTrigger(actor, false, 2)) == 3) {
            GameCanvas.setState(1);
            this.pendingAction2 = 1;
            this.world.layers[3][0].stats[0] = 100;
            this.world.layers[3][0].stats[2] = 100;
            break;
          }
          // Results 3 and 4 both switch to canvas state 1 and refill stats 0 and 2 of the first
          // actor in layer 3. Only 3 sets pendingAction2.
          if (result == 4) {
            GameCanvas.setState(1);
            this.world.layers[3][0].stats[0] = 100;
            this.world.layers[3][0].stats[2] = 100;
            break;
          }
          if ((this.claimedTrigger != null) && (stepRecords[this.actionId + 1].length > 1) && (ArrayUtil.hasFlag(stepRecords[this.actionId + 1][1][0], 4)) && (GameCanvas.findEntry(0, 3) >= 0)) {
            this.pendingMenuKind = 0;
            this.menuOffsetX = 0;
          }
        }
      }
      break;
    default:
      break;
    }

    switch (actor.action)
    {
    case 1:
      if (this.heroLocked) break;
      if (actor.animIndex == 1) {
        updateFacing(actor, 0, null);
        actor.velY = (HERO_SPEED_Y * this.inputY);
        actor.velX = (HERO_SPEED_X * this.inputX);

        if ((this.inputX == 0) && (this.inputY == 0)) {
          setAction(actor, 0, 0);
          actor.velX = 0;
          actor.velY = 0;
          actor.velZ = 0;
        }
      }
      if (this.actionType2 == 1) {
        this.goalWalkTicks--;
        if (this.goalWalkTicks <= 0) this.goalDone = 1;

      }
      if (actor.params[4] == 1) {
        actor.velY = (HERO_SPEED_Y * this.inputY + (this.speedBoost * HERO_SPEED_Y * this.inputY >> 1));
        actor.velX = (HERO_SPEED_X * this.inputX + (this.speedBoost * HERO_SPEED_X * this.inputX >> 1));
      }
      tryEnterDoor(actor);
      break;
    case 5:
      bufferNextState(actor, 6, 262176, 2);
      break;
    case 3:
      bufferNextState(actor, 4, 262176, 1);
      break;
    case 4:
      bufferNextState(actor, 5, 262176, 4);
      break;
    case 2:
      bufferNextState(actor, 3, 262176, 3);
      // After frame 3, state 2 returns to idle unless params[3] is set.
      if ((actor.frameIndex <= 3) || (actor.params[3] != 0)) break;
      setAction(actor, 0, 0);
      break;
    case 6:
      bufferNextState(actor, 7, 262176, 3);
      break;
    case 8:
      if (this.heroLocked) {
        // While heroLocked, state 8 waits for frame 20 to close a type 9 goal and then clears the
        // lock.
        if ((actor.frameIndex != 20) || (this.goalDone != 0) || (this.actionType2 != 9)) return;
        this.goalTarget = 0;
        this.goalDone = 1;
        finishStep();
        this.heroLocked = false; } else { if ((this.inputX == 0) && (this.inputY == 0)) break;
        setAction(actor, 1, 0); updateFacing(actor, 0, null);
      }
      break;
    case 19:
      if (actor.frameIndex == 0) return;
      break;
    case 18:
      // transitionMode tracks this sequence: 0 starts it with a sound, 2 while it runs, and 1 after state
      // 20 or 21 ends it.
      if (this.transitionMode == 0) {
        Sound.play(4);
        transitionStep = 0;
        transitionLength = 10;
        transitionSpeed = 1;
        this.transitionMode = 2;
      }
      if (isFinished(actor)) {
        this.flashColor = 0;
        this.world.camera.enabled = false;
        setActorsVisible(false);
        this.pauseTimer = 20; } break;
    case 20:
      if (this.transitionMode == 2) {
        this.transitionMode = 1;

        transitionStep = 0;
        transitionLength = 10;
        transitionSpeed = 1;
        this.world.camera.enabled = true;
        setActorsVisible(true);
      } break;
    case 21:
      if ((isFinished(actor)) && (this.transitionMode == 2)) {
        this.transitionMode = 1;

        transitionStep = 0;
        transitionLength = 10;
        transitionSpeed = 1;
        this.world.camera.enabled = true;
        setActorsVisible(true);
      } break;
    case 11:
      if (actor.frameIndex != 1) break;
      this.world.camera.enabled = true;
      setActorsVisible(true);

      actor.params[0] = 5;
      Actor blast = this.world.templates[4].copy();
      blast.init(2);
      this.world.addActor(8, blast);
      if (blast.facing == actor.facing) blast.turn(2);
      blast.placeFixed(actor.posX + actor.sprite.offsetX(3) << 6, actor.fixedY, actor.posZ + actor.sprite.offsetZ(3) << 6);
      break;
    case 9:
      if (actor.frameIndex != 1) break;
      this.world.camera.enabled = true;
      setActorsVisible(true); break;
    case 13:
      if (actor.frameIndex != 1) break;
      this.world.camera.enabled = true;
      setActorsVisible(true); break;
    case 22:
      if (actor.frameIndex != 1) break;
      actor.params[0] = 2;
      Actor spark = this.world.templates[4].copy();
      spark.init(0);
      this.world.addActor(8, spark);
      spark.placeFixed(actor.posX + actor.sprite.offsetX(3) << 6, actor.fixedY, actor.posZ + actor.sprite.offsetZ(3) << 6);
      break;
    case 0:
      if ((this.inputX == 0) && (this.inputY == 0)) break;
      setAction(actor, 1, 0); updateFacing(actor, 0, null);
      break;
    case 16:
    case 24:
      // Counts 25 ticks. A surviving actor then returns to idle with 30 blink ticks. Otherwise a
      // type 7 goal in the current scene closes, or the canvas moves to state 11.
      if (actor.timers[0] == 0) actor.timers[0] = 25;
      actor.timers[0] -= 1;
      if (actor.timers[0] != 0) break;
      if (actor.stats[0] > 0) {
        setAction(actor, 0, 0);
        actor.params[6] = 30;
      } else {
        if ((this.actionType2 == 7) && (this.goalScene == this.phase)) {
          this.goalDone = 1;
          finishStep();
        } else {
          GameCanvas.setState(11);
        }
      }
      break;
    case 7:
    case 10:
    case 12:
    case 14:
    case 15:
    default:
      break;
    }
  }

    /**
     * 角色动画
     * 
     * @param c
     *            角色
     */
    private void setAction(Actor c, int code, int frame) {
        c.action = (byte) code;

        int[] fs = actionScripts[c.type == 1 || c.type == 3 || c.type == 8
                || c.type == 11 || c.type == 12 ? 2 : c.type][code][0];
        if (fs == null)
            return;

        int f = fs[0];
        int idx = 1;

        // 按输入方向转身
        if (ArrayUtil.hasFlag(f, 1))
            updateFacing(c, 0, null);

        if (ArrayUtil.hasFlag(f, 1024))
            updateFacing(c, 1, null);
        // 判断行走方向
        if (ArrayUtil.hasFlag(f, 4))
            c.velX = (c.facing == 2 ? 1 : -1) * fs[idx++];
        else if (ArrayUtil.hasFlag(f, 4096))
            c.velX = (c.facing == 2 ? -1 : 1) * fs[idx++];
        else if (ArrayUtil.hasFlag(f, 2))
            c.velX = inputX * fs[idx++];
        else if (ArrayUtil.hasFlag(f, 512))
            c.velX = (world.layers[3][0].facing == 6 ? -1 : 1) * fs[idx++];

        // 纵向移动
        if (ArrayUtil.hasFlag(f, 8))
            c.velY = fs[idx++];
        else if (ArrayUtil.hasFlag(f, 16))
            c.velY = inputY * fs[idx++];

        // 垂直速度
        if (ArrayUtil.hasFlag(f, 32))
            c.velZ = fs[idx++];

        // 切换动画
        if (ArrayUtil.hasFlag(f, 64))
            c.setFrame(fs[idx], frame);

        if (ArrayUtil.hasFlag(f, 2048))
            c.turn(2);
    }

    /**
     * 执行集合的动画
     * 
     * @param c
     *            角色
     */
    private void runScript(Actor c) {
        // This uses the same type-to-table mapping as setAction, so both read the same state
        // rows.
        int[][][] table = actionScripts[c.type == 1 || c.type == 3 || c.type == 8
                || c.type == 11 || c.type == 12 ? 2 : c.type];
        int[] fs = table[c.action][2];
        if (fs == null)
            return;

        int oldY = c.velZ;
        int hit = 0;

        int idx = 0;
        while (idx < fs.length)
        {
            int cmd = fs[idx++];
            int jmp = cmd & 0xFF;
            jmp += idx;
            int match = 0;

            switch (cmd & 0xFFFF00)
            {
                case 256:
                    match = (hit & fs[idx++]) != 0 ? 1 : 0;
                    break;

                case 512:
                    match = (hit & fs[idx++]) == 0 ? 1 : 0;
                    break;

                case 768:
                    {
                        // 移动一步
                        int opts = fs[idx++];
                        int count;
                        if (ArrayUtil.hasFlag(opts, 8) && (count = fs[idx++]) > 0)
                        {
                            int[] args = new int[count];
                            for (int i = count - 1; i >= 0; i--)
                                args[i] = fs[idx++];
                        }
                        if (ArrayUtil.hasFlag(opts, 256) && !isInView(c))
                            c.velX = 0;
                        if (c.type != 7)
                        {
                            c.velX = resolveHorizontal(c);
                            c.velY = resolveVertical(c);
                        }
                        if (((hit = stepPhysics(c)) & 0x20) != 0)
                        {
                            // 着地时减速
                            if (!ArrayUtil.hasFlag(opts, 1))
                            {
                                c.velX = reduceTowardZero(c.velX, Constants.FRICTION);
                                c.velY = reduceTowardZero(c.velY, Constants.FRICTION);
                            }
                            else if (ArrayUtil.hasFlag(opts, 2))
                                c.velX = reduceTowardZero(c.velX, fs[idx++]);
                        }
                        if (!ArrayUtil.hasFlag(opts, 4))
                        {
                            // 重力
                            if (ArrayUtil.hasFlag(opts, 128))
                                c.velZ -= fs[idx++];
                            else
                                c.velZ -= Drawable.GRAVITY;
                        }
                        // Only layers[3][0] is kept inside the camera window.
                        if (c == world.layers[3][0])
                            clampToScreen(c);
                        continue;
                    }

                case 1024:
                    // 跳转到另一状态的脚本
                    fs = table[fs[idx]][2];
                    idx = 0;
                    continue;

                case 1280:
                    match = c.velZ >> 6 <= fs[idx++] ? 1 : 0;
                    break;

                case 1536:
                    {
                        int max = (cmd & 0xFF) / 4;
                        do
                        {
                            if ((match = c.stateTime == fs[idx++] ? 1 : 0) != 0)
                                break;
                            idx += 3;
                        }
                        while (--max != 0);
                    }
                    break;

                case 1792:
                    if (c.stateTime >= fs[idx++])
                    {
                        match = c.posZ == 0 ? 1 : 0;
                        idx++;
                    }
                    break;

                case 2048:
                    if (isGrounded(c))
                    {
                        if (c.velZ == -Drawable.GRAVITY)
                            c.velZ = 0;
                        match = Math.abs(c.velX >> 6) <= fs[idx++]
								&& Math.abs(c.velY >> 6) <= fs[idx++]
                                && Math.abs(c.velZ >> 6) <= fs[idx++] ? 1 : 0;
                        if (c.velZ == 0)
                            c.velZ = -Drawable.GRAVITY;
                    }
                    break;
                case 2304:
                    if ((match = oldY > 0 && c.velZ <= 0 || oldY == 0 && c.velZ < 0 ? 1
                            : 0) != 0)
                        hit = stepPhysics(c);
                    break;
                default:
                    break;
            }

            if (match != 0)
            {
				switch (cmd & ~0xFFFFFF) {
					case 16777216:
						this.setAction(c, fs[idx], 0);
						return;
					case 33554432:
						this.setAction(c, fs[idx], fs[idx + 1]);
						return;
					case 50331648: {
						stepPhysicsBy(c, (c.facing == 2 ? 1 : -1) * fs[idx++],
								fs[idx++], fs[idx]);
						if (c == world.layers[3][0]) {
							clampToScreen(c);
							return;
						}
						break;
					}
					case 67108864: {
						int add = fs[idx];
						if (fs[idx] == 9) {
							if (Math.abs(oldY) < Constants.BOUNCE_SPEED)
								add = 10;
							this.setAction(c, add, 0);
							return;
						}
						break;
					}
					case 83886080:
						c.velX = (c.facing == 2 ? 1 : -1) * fs[idx++] << 6;
						c.velY = fs[idx++];
						c.velZ = fs[idx];
						break;
					case 100663296:
						this.setAction(c, fs[idx++], 0);
						c.params[5] = (byte)fs[idx];
						return;
					default:
						break;
				}
            }
            else
            {
                idx = jmp;
                continue;
            }

            break;
        }
    }

    /**
	 * 减小物体速度
	 */
	private static int reduceTowardZero(int value, int step) {
		int speed = value + (value > 0 ? -1 : 1) * step;
		if ((value > 0 && speed >= 0) || (value < 0 && speed <= 0))
			return speed;

		return 0;
	}

    /**
     * 根据单位速度进行物理反应
     */
    private static int stepPhysics(Actor c) {
        // 计算坐标
        c.fixedX += c.velX;
        c.fixedY += c.velY;

        int hit = 0;
        if (c.fixedZ > 0)
        {
            // 受到重力影响
            c.fixedZ += c.velZ;
            if (c.fixedZ <= 0)
            {
                // 落到地面
                c.fixedZ = 0;
                hit = 1;
            }
        }
        else if (c.fixedZ == 0)
        {
            if (c.velZ > 0)
                // 站在地面准备起跳
                c.fixedZ += c.velZ;
            else
            {
                hit = 1;
            }
        }

        short prevZ = c.posZ;
        c.posX = (short) MathUtil.fromFixed(c.fixedX);
        c.posY = (short) MathUtil.fromFixed(c.fixedY);
        c.posZ = (short) MathUtil.fromFixed(c.fixedZ);

        if (prevZ == c.posZ)
            c.velZ = 0;

        if (hit != 0)
            hit = 32;

        return hit;
    }

    /**
     * 根据给定位移移动
     */
    private static int stepPhysicsBy(Actor c, int dx, int dy, int dz) {
        // 计算坐标
        c.fixedX += dx;
        c.fixedY += dy;

        int hit = 0;
        if (c.fixedZ > 0)
        {
            // 受到重力影响
            c.fixedZ += dz;
            if (c.fixedZ <= 0)
            {
                // 落到地面
                c.fixedZ = 0;
                hit = 1;
            }
        }
        else if (c.fixedZ == 0)
        {
            if (dz > 0)
                // 站在地面准备起跳
                c.fixedZ += dz;
            else
            {
                hit = 1;
            }
        }

        short prevZ = c.posZ;
        c.posX = (short) MathUtil.fromFixed(c.fixedX);
        c.posY = (short) MathUtil.fromFixed(c.fixedY);
        c.posZ = (short) MathUtil.fromFixed(c.fixedZ);

        if (prevZ == c.posZ)
            c.velZ = 0;

        if (hit != 0)
            hit = 32;

        return hit;
    }

    /**
     * 将角色限制在镜头范围内
     */
    private void clampToScreen(Actor c) {
        // The camera window is rangeCenterX ± rangeHalfWidth, capped at the world width. The lower bound is
        // raised to 6 here, while isInView uses 0.
        int maxX = rangeCenterX + rangeHalfWidth;
        int minX = rangeCenterX - rangeHalfWidth;

        if (maxX > world.width)
            maxX = world.width;
		if (minX < 6)
			minX = 6;

		int maxY = world.height - 5;

		// placeFixed takes fixed-point coordinates, hence the << 6. Y is kept between 4 and
		// world.height - 5.
		if (c.posY > maxY)
			c.placeFixed(c.fixedX, maxY << 6, c.fixedZ);
		else if (c.posY < 4)
			c.placeFixed(c.fixedX, 4 << 6, c.fixedZ);

		if (c.posX > maxX)
			c.placeFixed(maxX << 6, c.fixedY, c.fixedZ);
		else if (c.posX < minX)
			c.placeFixed(minX << 6, c.fixedY, c.fixedZ);
	}

	/**
     * 是否在镜头范围内
     */
    private boolean isInView(Actor c) {
        int maxX = rangeCenterX + rangeHalfWidth;
        int minX = rangeCenterX - rangeHalfWidth;

        if (maxX > world.width)
            maxX = world.width;
        if (minX < 0)
            minX = 0;

        if (c.posX > maxX)
            return false;
        if (c.posX < minX)
            return false;

        return true;
    }

    /**
     * 限制水平位移不超出世界边界
     */
    private int resolveHorizontal(Actor c) {
        int dx = c.velX >> 6;

        if (c.velX > 0 && c.posX <= 0 || c.velX < 0 && c.posX >= world.width)
            return dx << 6;

        int old = dx;
        if (dx > 0)
            dx = c.posX + dx > world.width ? world.width - c.posX : dx;
        else
            dx = c.posX + dx < 0 ? -c.posX : dx;
        if (Math.abs(dx) > Math.abs(old))
            dx = old;
        return dx << 6;
    }

    /** 限制纵向位移在当前阶段的行范围内 */
    private int resolveVertical(Actor c) {
        int minY = sceneRanges[phase][0] * world.laneHeight;
        // The +1 includes the bottom row. For example, rows 2 to 4 with laneHeight 16 allow Y from
        // 32 to 80.
        int maxY = (sceneRanges[phase][1] + 1) * world.laneHeight;

        int dy = c.velY >> 6;
        if (c.velY > 0 && c.posY <= minY || c.velY < 0 && c.posY >= maxY)
            return dy << 6;

        int old = dy;
        if (dy > 0)
            dy = c.posY + dy > maxY ? maxY - c.posY : dy;
        else
            dy = c.posY + dy < minY ? minY - c.posY : dy;
        if (Math.abs(dy) > Math.abs(old))
            dy = old;

        return dy << 6;
    }

    /**
     * 按输入方向或目标位置转身
     * 
     * @param target
     *            需要面向角色
     */
    private boolean updateFacing(Actor c, int mode, Actor target) {
        boolean result = false;

        // Mode 0 faces the input direction and mode 1 faces away from it. Only mode 2 reads target, so
        // target may be null otherwise. Facing 2 moves toward +X and facing 6 toward -X.
        switch (mode)
        {
            case 0:
                if (inputX != 0
                        && (c.facing == 2 && inputX < 0 || c.facing == 6
                                && inputX > 0))
                {
                    c.turn(2);
                    result = true;
                }
                break;
            case 1:
                if (inputX != 0
                        && (c.facing == 6 && inputX < 0 || c.facing == 2
                                && inputX > 0))
                {
                    c.turn(2);
                    result = true;
                }
                break;
            case 2:
                if (c.posX > target.posX && c.facing == 2 || c.posX < target.posX && c.facing == 6)
                {
                    c.turn(2);
                    result = true;
                }
                break;
        }

        return result;
    }

    /**
     * 超出视口且面向外侧时停止水平移动
     * 
     * @param c
     *            角色
     */
    private void stopAtEdge(Actor c) {
        if (          
                (c.posX < world.camera.x
                && c.facing == 6 || c.posX > world.camera.x + world.camera.width
                && c.facing == 2))
        {
            c.velX = 0;
        }
    }

    /**
     * 在角色上方生成附着特效
     * 
     * @param keep
     *            附着的角色
     */
    private final void spawnAttachedEffect(Actor keep, int animId, int imgId) {

        if (effectsEnabled == 0)
            return;

        Actor c = world.templates[4].copy();
        c.init(animId);
        c.placeFixed(keep.fixedX, keep.fixedY,
                keep.posZ + keep.sprite.depth(0) + c.sprite.offsetZ(0) << 6);
        world.addActor(8, c);
        c.active = false;
        c.links = new Actor[1];
			c.links[0] = keep;
			keep.links[1] = c;
		c.variant = (byte) imgId;
    }

    /**
     * 生成跟随角色的精灵
     */
    private final void addShadow(Actor c) {
        Actor d = world.templates[6].copy();
        d.placeFixed(c.posX << 6, c.posY << 6, 0);
        world.addActor(4, d);
        if (c.links == null)
            c.links = new Actor[2];

        // 互相关联
        d.links = new Actor[1];
        d.links[0] = c;
        c.links[0] = d;
    }

    /**
     * 跟随目标位置, 目标离地时切换帧
     */
    private static void updateShadow(Actor c) {
        if (c.type != 6)
            return;

        if (c.links[0] != null)
        {
            c.placeFixed(c.links[0].fixedX, c.links[0].fixedY, 0);
            if (c.links[0].posZ > 0)
                c.setFrame(0, 1);
            else
                c.setFrame(0, 0);
        }
    }

    private final void updateShadows()
    {
        for (int i = world.layers[4].length - 1; i >= 0; i--)
            updateShadow(world.layers[4][i]);
    }

    /**
     * 上下黑边过渡
     */
    private void drawLetterbox(Graphics g) {
        // Mode 2 grows the bars as transitionStep rises, while other modes shrink them.
        int s = (70 * Constants.SCALE >> 6)
                * (transitionMode == 2 ? transitionStep : transitionLength - transitionStep) / transitionLength;

        ArrayUtil.fillRect(g, 0, 0, GameCanvas.screenWidth, s, 0xFF000000);
        ArrayUtil.fillRect(g, 0, GameCanvas.screenHeight - s, GameCanvas.screenWidth, s, 0xFF000000);

        if (transitionStep < transitionLength)
        {
            transitionStep += transitionSpeed;
            return;
        }
        if (transitionMode == 1)
            transitionMode = 0;
    }

    /**
     * 道具面板
     */
    private void drawItemPanel(Graphics g) {
        if (dialogPanel != null) {
            drawFramedBox(g, dialogPanel, 2, 0,
                    screenCenterX, centerY,
					panelWidth, panelHeight);

            int[] dd = ArrayUtil.layoutRows(panelHeight, 8, 8, 1);
            int x = screenCenterX - (panelWidth >> 1);
            int y = centerY - (panelHeight >> 1);

            int header = x + (dd[1] << 1);
            int top = y + dd[0];
            int right = x + panelWidth - (panelWidth >> 2);
            int tx = ((right + x + panelWidth >> 1) - 10);

            // 画道具行
            for (int _i = 0; _i < 3; _i++) {
                drawFramedBox(g, dialogPanel, 1, 0,
                        header - (dd[1] >> 1), top + (dd[1] + dd[2]) * (_i + 1),
                        dd[1], dd[1]);

                itemNames[_i].draw(g,
                        dd[1] + header + (dd[1] >> 1),
						top + (dd[1] + dd[2]) * (_i + 1) - (ArrayUtil.lineSpacing >> 1));

                digitImages.drawAnchored(g, 10, right, top + (dd[1] + dd[2])
								* (_i + 1), 0, 0, 0, 3);
                ArrayUtil.drawDigits(g, digitImages, '0', 1, String.valueOf(itemCounts[_i]),
						tx,
						top + (dd[1] + dd[2]) * (_i + 1)
								- (digitImages.height(0) >> 1));
            }

            int line = top + (dd[1] + dd[2]) * 6 + dd[1];
            // 画分割线
            ArrayUtil.tileImage(g, dialogPanel.images[0], x, line, panelWidth,
                    dialogPanel.height(0), 0);
            itemInfo.draw(g,
                    dialogPanel.height(0) + x + 1,
                    line + dialogPanel.height(0));

            // 画正在选择
            dialogPanel.drawAnchored(g, 5,
                    x + (dialogPanel.width(5) >> 1) - 1,
                    top + (dd[1] + dd[2]) * (textIndex + 1),
                    0, 0, 2, 3);
        }

    }

    /**
     * 屏幕按键
     */
    private void drawControls(Graphics g) {
        int left = (GameCanvas.screenWidth - hudImages.width(0x0002) >> 1);
        int top = GameCanvas.screenHeight - hudImages.height(0x0002);
        int right = GameCanvas.screenWidth - hudImages.width(0x0001);
        int bottom = GameCanvas.screenHeight - hudImages.height(0x0001);
        // 在屏幕左侧
        if (GameCanvas.widgets[1].visible && GameCanvas.widgets[1].posX < 60
                || GameCanvas.widgets[3].visible && GameCanvas.widgets[3].posX < 40
                || GameCanvas.widgets[0].visible && GameCanvas.widgets[0].posX < 40
                || GameCanvas.widgets[2].visible && GameCanvas.widgets[2].posX < 40)
            hudImages.draw(g, 1, 0, bottom, 0);
        // 在屏幕右侧
        if (GameCanvas.widgets[1].visible && GameCanvas.widgets[1].posX > 60
                || GameCanvas.widgets[3].visible && GameCanvas.widgets[3].posX > 40
                || GameCanvas.widgets[0].visible && GameCanvas.widgets[0].posX > 40
                || GameCanvas.widgets[2].visible && GameCanvas.widgets[2].posX > 40)
            hudImages.draw(g, 1, right, bottom, 2);

        int middle = top + hudOffset;
        if (GameCanvas.widgets[4].visible)
            hudImages.draw(g, 2, left, middle, 0);

        if (!GameCanvas.widgetsHidden)
        {
            GameCanvas.widgets[3].paint(g);
            GameCanvas.widgets[2].paint(g);
        }
    }

    /**
     * 界面滑入滑出
     */
    private void slideHud()
    {
        // hudOffset is this frame's offset and off is the previous frame's. Moving by the difference
        // makes the total shift equal hudOffset. For example, delay 10, speed 1, mode 3 and step 4
        // give 26 - 19, a move of 7.
        hudOffset = (short) (65 * (transitionMode == 3 ? transitionStep
                : transitionLength - transitionStep)
                / transitionLength);
        int off = (short) (65 * (transitionMode == 3 ? transitionStep - transitionSpeed
                : transitionLength - transitionStep + transitionSpeed)
                / transitionLength);
        // On the first frame off falls outside 0 to 65, and only mode 3 shifts by the full
        // hudOffset. The countdown screen (state 11) holds only its own 3 buttons, so the slide
        // runs on without moving them, and buildButtons places the HUD buttons by hudOffset later.
        if (GameCanvas.widgets.length > 6 && off >= 0 && off <= 65)
        {
            GameCanvas.widgets[4].posY += hudOffset - off;
            GameCanvas.widgets[6].posY += hudOffset - off;
            GameCanvas.widgets[5].posY += hudOffset - off;
        }
        else if (GameCanvas.widgets.length > 6 && transitionMode == 3)
        {
            GameCanvas.widgets[4].posY += hudOffset;
            GameCanvas.widgets[6].posY += hudOffset;
            GameCanvas.widgets[5].posY += hudOffset;
        }

        if (transitionStep < transitionLength)
        {
            transitionStep += transitionSpeed;
            return;
        }
        transitionMode = 0;
    }

    /**
     * 状态栏
     */
    private void drawStatusBar(Graphics g) {
        hudImages.draw(g, 0, 0, -hudOffset, 0);

        Actor hero = world.layers[3][0];
        ArrayUtil.drawRegion(g, hudImages.images[5], 0, 0,
                hudImages.width(5) * hero.stats[0] / 100,
                hudImages.height(5), 74,
                -hudOffset + 14, 0);
        ArrayUtil.drawRegion(g, hudImages.images[4], 0,
                hudImages.height(4) * (100 - hero.stats[1]) / 100,
                hudImages.width(4),
                hudImages.height(4) - hudImages.height(4) * (100 - hero.stats[1]) / 100, 51,
                -hudOffset + 11 + hudImages.height(4) * (100 - hero.stats[1]) / 100,
                0);
        if (hero.stats[1] >= 100)
            hudImages.draw(g, 3, 62, -hudOffset
							+ 10, 0);
        // 中毒状态闪烁提示
        if (hero.stats[3] > 0 && blinkTick % 4 < 2)
            ArrayUtil.drawText(g, "中毒了!", 2, hudImages.height(0), 0xFF00FF00, 0, 0);
    }

    /**
     * 画带边框的填充面板
     * 
     * @param g
     * 画布对象
     * @param p
     * 图像对象
     * @param frame
     * 边角帧
     * @param color
     * 填充颜色
     * @param centerX
     * 中点x坐标
     * @param centerY
     * 中点y坐标
     * @param w
     * 宽度
     * @param h
     * 高度
     */
    private static final void drawFramedBox(Graphics g, ImageBank p,
            int frame, int color, int centerX, int centerY,
            int w, int h)
    {
        int x = centerX - w / 2;
        int y = centerY - h / 2;

        g.setColor(color);
        g.fillRect(x, y, w, h);

        int gene = w - 2 * p.width(frame);
        int side = h - 2 * p.height(frame);
        // 画上边
        ArrayUtil.tileImage(g, p.images[0],
                x + p.width(frame), y, gene, p.height(0), 0);

        // 画下边
        ArrayUtil.tileImage(g, p.images[0],
                x + p.width(frame), y
                        + h - p.height(0), gene, p.height(0), 0);

        // 画左边
        ArrayUtil.tileImage(g, p.images[0], x,
                y + p.height(frame), p.height(0), side, 6);
        // 画右边
        ArrayUtil.tileImage(g, p.images[0], x
                + w - p.height(0),
                y + p.height(frame), p.height(0), side, 6);

        // 画四角
        p.draw(g, frame, x, y, 0);
        p.draw(g, frame, x + w - p.width(frame), y, 2);
        p.draw(g, frame, x, y
						+ h - p.height(frame), 1);
        p.draw(g, frame, x + w - p.width(frame), y
						+ h - p.height(frame), 3);
    }

    /**
     * 将图像分段按比例绘制
     * 
     * @param num
     *            比例分子
     * @param den
     *            比例分母
     * @param count
     *            分段数
     */
    private static void drawSlicedImage(Graphics g, Image image, int num, int den, int count, int x, int y) {
        int slice = image.getHeight() / count;
        int rest = image.getHeight() % count;
        ArrayUtil.drawClip(g, image, 0, 0, image.getWidth(), (slice + rest) * num / den, x, y);
        for (int i = 1; i < count; i++) {
            ArrayUtil.drawClip(g, image, 0, rest + slice * i, image.getWidth(), slice * num / den, x, y + rest + slice * i);
        }
    }

	public final void draw(Graphics graphics) {
		// While a choice menu exists, only it is drawn on black, and nothing else runs this frame.
		if (choiceMenu != null) {
			GameCanvas.clearScreen(graphics, 0xff000000);
			choiceMenu.draw(graphics);
			return;
		}
		if (GameCanvas.state == 8) {
			if (talkBox != null) {
				talkBox.draw(graphics, 0, 0);
			} else {
				for (int i = 0; i < GameCanvas.widgets.length; ++i) {
					GameCanvas.widgets[i].visible = false;
				}
				pendingAction2 = 8;
				actionId = 62;
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.setColor(0xffffff);
				runTalk();
				world.layers[3][0].timer = 0;
			}
			return;
		}
		graphics.setColor(flashColor);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (world.camera.originY > 0) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, world.camera.originY);
		}
		world.draw(graphics);
		GameCanvas.drawEffects(graphics);
		int portrait = 0;
		if (hudEnemy != null) {
			if (hudEnemy.timer > 0) {
				switch (hudEnemy.type) {
				case 1:
					portrait = 10;
					break;
				case 2:
					{
					portrait = 8;
					break;
					}
				case 3:
					{
					portrait = 9;
					break;
					}
				case 11:
				case 12:
					portrait = 11;
					break;

				}
				byte fix = 0;
				if (actionId < 20) {
					fix = 0;
				} else if (actionId < 51) {
					fix = 1;
				} else {
					fix = 2;
				}

				// Row comes from hudEnemy.params[18] and column from the actionId band: below 20 gives
				// 0, 20 to 50 gives 1, 51 and up gives 2. For example, params[18] 1 and actionId 30
				// give 800.
				int maxHp = itemBonus[hudEnemy.params[18]][fix];
				hudImages.drawAnchored(graphics, 7, 0, 4 + hudImages.height(portrait) - hudImages.height(7) + 2, GameCanvas.screenWidth,
						GameCanvas.screenHeight, 0, Graphics.RIGHT | Graphics.TOP);
				// w2 is the empty part of the bar and w1 the filled part, e.g. width 60, max 120,
				// stats[0] 90 gives w1 45 and w2 15. The filled image is cut from x = w2, so it
				// stays right-aligned.
				int w2 = hudImages.width(6) * (maxHp - hudEnemy.stats[0]) / maxHp;
				int w1 = hudImages.width(6) * hudEnemy.stats[0] / maxHp;
				int barh = hudImages.height(6);
				int barx = GameCanvas.screenWidth - hudImages.width(7) + w2;
				int lossx = GameCanvas.screenWidth - hudImages.width(7) + hudImages.width(6) * (maxHp - hudEnemy.stats[2]) / maxHp;
				int bary = 4 + hudImages.height(portrait) - hudImages.height(7) + 6;
				int h2 = hudImages.width(6) * hudEnemy.stats[2] / maxHp;
				// The red stats[2] bar is drawn first, so the filled stats[0] region covers it
				// wherever they overlap.
				graphics.setColor(0xff0000);
				graphics.fillRect(lossx, bary, h2, barh);
				ArrayUtil.drawClip(graphics, hudImages.images[6], w2, 0, w1, barh, barx, bary);
				hudImages.drawAnchored(graphics, portrait, 0, 4, GameCanvas.screenWidth,
						GameCanvas.screenHeight, 2, Graphics.RIGHT | Graphics.TOP);
				// timer counts down on every drawn frame. At 0 the next draw clears hero, and timer % 4
				// makes the cross show one frame in four.
				hudEnemy.timer--;
				if (hudEnemy.stats[2] <= 0) {
					// blinking red cross over the portrait
					if (hudEnemy.timer % 4 == 0) {
						int left = GameCanvas.screenWidth - hudImages.width(portrait);
						int pw = (hudImages.width(portrait) > hudImages.height(portrait)) ? hudImages.height(portrait) : hudImages.width(portrait);
						int size = pw * 10 / 11;
						int dh = ArrayUtil.alignOffset(size, left, hudImages.width(portrait), 3);
						int dv = ArrayUtil.alignOffset(size, 4, hudImages.height(portrait), 3);
						ArrayUtil.drawLine(graphics, dh, dv, dh + size, dv + size, 0xff0000);
						ArrayUtil.drawLine(graphics, dh + 1, dv, dh + size, dv + size - 1, 0xff0000);
						ArrayUtil.drawLine(graphics, dh, dv + 1, dh + size - 1, dv + size, 0xff0000);
						ArrayUtil.drawLine(graphics, dh + size, dv, dh, dv + size, 0xff0000);
						ArrayUtil.drawLine(graphics, dh + size - 1, dv, dh, dv + size - 1, 0xff0000);
						ArrayUtil.drawLine(graphics, dh + size, dv + 1, dh + 1, dv + size, 0xff0000);
					}
				}
			} else {
				hudEnemy = null;
			}
		}
		ArrayUtil.selectFont(8);
		// Walks backwards because removing entry i shifts the later entries down; going downwards
		// keeps every unvisited index valid. noticeTicks must stay the same length as notices, since
		// noticeTicks[i] is the remaining lifetime of text i. It drops by one per drawn frame, and the
		// text is removed once it reaches 0.
		for (int i = notices.length - 1; i >= 0; i--) {
			ArrayUtil.drawText(graphics, notices[i], 0xffffff00, 0, 0, tenthHeight + (1 + ArrayUtil.lineSpacing) * i
					+ ArrayUtil.lineSpacing, GameCanvas.screenWidth, 0, 0, Graphics.RIGHT | Graphics.TOP);
			if (noticeTicks[i] > 0) {
				noticeTicks[i]--;
			}
			if (noticeTicks[i] == 0) {
				notices = ArrayUtil.resize(notices, i, -1);
				noticeTicks = ArrayUtil.resize(noticeTicks, i, -1);
			}
		}
		switch (GameCanvas.state) {
		case 0:
			drawStatusBar(graphics);
			
			break;
		case 1:
			drawStatusBar(graphics);
			break;
		case 4:
			drawStatusBar(graphics);
			drawItemPanel(graphics);
			break;

		}
		graphics.setColor(0x402d2d);
		// transitionMode 1 or 2 draw fade bars, 0 draws nothing, and any other value advances the
		// transition.
		switch (transitionMode) {
		case 1:
		case 2:
			drawLetterbox(graphics);
			break;

		case 0:
			break;
		default:
			slideHud();
			break;
		}
		if (GameCanvas.overlay != null) {
			GameCanvas.drawOverlay(graphics);
		} else if (!(GameCanvas.state == 10 || GameCanvas.state == 11 || GameCanvas.state == 12
				|| GameCanvas.state == 13)) {
			drawControls(graphics);
		} 		
		// The talk box is drawn only when autoTalk is 0. Kinds 0, 1, 5, 6, 7 and 9 use the bottom
		// panel, 2 and 3 are centred, and 8 is drawn at the origin.
		if (talkBox != null && autoTalk == 0) {
			switch (pendingAction2) {
			case 0:
			case 1:
			case 5:
			case 6:
			case 7:
			case 9:
				{
				int boxY = BOTTOM_Y - (dialogPanel.height(0) << 1);
				int dy = boxY + dialogPanel.height(0) + 1;
				int by = textBoxHeight + (dialogPanel.height(0) << 1);
				switch (talkStage) {
				case 0:
					drawFramedBox(graphics, dialogPanel, 1, 0, (screenWidth >> 1), boxY + (by >> 1), screenWidth, by); 
					if (shownPortrait != null) {
						int iy = GameCanvas.screenHeight - shownPortrait.getHeight() - by;
						if (portraitOnLeft == 1) {
							drawSlicedImage(graphics, shownPortrait, portraitReveal, 10, 6, 0, iy);
						} else {
							drawSlicedImage(graphics, shownPortrait, portraitReveal, 10, 6, GameCanvas.screenWidth - shownPortrait.getWidth(), iy);
						}
					}
					break;
				case 2:
					drawFramedBox(graphics, dialogPanel, 1, 0, (screenWidth >> 1), boxY + (by >> 1), screenWidth, by);
					if (shownPortrait != null) {
						int iy = GameCanvas.screenHeight - shownPortrait.getHeight() - by;
						if (portraitOnLeft == 1) {
							drawSlicedImage(graphics, shownPortrait, portraitReveal, 10, 6, 0, iy);
							talkBox.draw(graphics, 5, dy);
						} else {
							talkBox.draw(graphics, 5, dy);
							drawSlicedImage(graphics, shownPortrait, portraitReveal, 10, 6, GameCanvas.screenWidth - shownPortrait.getWidth(), iy);
						}
					} else {
						talkBox.draw(graphics, 5, dy);
					}
					break;
				default:
					break;
				}
				break;
				}
			case 2:
				talkBox.draw(graphics, talkBoxCenterX - (talkBox.width >> 1), talkBoxCenterY - (talkBox.height >> 1));
				break;
			case 3:
				talkBox.draw(graphics, talkBoxCenterX - (talkBox.width >> 1), talkBoxCenterY - (talkBox.height >> 1));
				break;
			case 8:
				talkBox.draw(graphics, 0, 0);
				break;
			default:
				break;
			}
		}
		if (pauseTimer > 0) {
			int[] p = ArrayUtil.layoutRows(GameCanvas.screenWidth, 9, 8, 1);
			for (int i = 12; i < 17; ++i) {
				// more icons appear as the timer runs down
				if (pauseTimer < 20 * (6 - (i - 12)) / 6) {
					hudImages.drawFrameAt(graphics, i, p[0] + (p[1] + p[2] << 1)
							+ (p[1] + p[2]) * (i - 12), 60);
				}
			}
		}
		if (GameCanvas.state == 11) {		
			short i = GameCanvas.widgets[2].posY;
			ArrayUtil.drawImageArea(graphics, countdownImages.images[10], 0, i, GameCanvas.screenWidth, GameCanvas.screenHeight - i, 0, 3);
			// Image index is 9*continueTimer/200: continueTimer 0 gives image 0, 100 gives 4, 200 gives 9.
			ArrayUtil.drawImageArea(graphics, countdownImages.images[9 * continueTimer / 200], 0, i, GameCanvas.screenWidth, GameCanvas.screenHeight - i, 0, 3);
		} 
	}
	
	private void finishStep() {
		if (stepRecords[actionId].length == 1) {
			return;
		}
		int fid = actionId + 1;

		int data[] = stepRecords[actionId][1];
		if (ArrayUtil.hasFlag(data[0], 1)) {
			startAction(fid);

		}
		// Flag 8 replaces waves with an empty array rather than null.
		if (ArrayUtil.hasFlag(data[0], 8)) {
			waves = new short[0][];
		}
	}
	private static boolean isInside(int x, int y, int x1, int y1, int x2, int y2) {
		return x > x1 && x < x2 && y > y1 && y < y2;
	}
	private static int distance(int x1, int y1, int x2, int y2) {
		return MathUtil.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) << 6) >> 6;
	}
	private static boolean isFinished(Actor actor) {
		return actor.frameIndex == actor.animations[actor.animIndex].length - 1;

	}
	private void snapAbove(Actor a, Actor b) {		
		int delta = a.posY + a.sprite.offsetY(0) + a.sprite.height(0) - (b.posY + b.sprite.offsetY(0) + b.sprite.height(0));
		if (delta <= 0) {
			stepPhysicsBy(b, 0, delta - 2 << 6, 0);
		}
	}
	private boolean isOffCamera(Actor actor, int margin) {
		return !(actor.posX + (actor.sprite.width(0) >> 1) >= world.camera.x - margin
				&& actor.posX - (actor.sprite.width(0) >> 1) <= world.camera.x + world.camera.width + margin);
	}
	/**
	 * Touching 0 or world.width exactly counts as outside.
	 */
	private boolean isOutsideWorld(Actor a) {
		return !(a.posX + (a.sprite.width(0) >> 1) > 0
				&& a.posX - (a.sprite.width(0) >> 1) < world.width);
	}
	private static short[] overlapRanges(Actor a, int af, Actor b, int bf) {
		int p[] = new int[2];
		short[] results = new short[3];
		int l1 = a.posX + a.sprite.offsetX(af), r1 = l1 + a.sprite.width(af), l2 = b.posX + b.sprite.offsetX(bf),
				r2 = l2 + b.sprite.width(bf);
		int y1 = a.posY + a.sprite.offsetY(af), b1 = y1 + a.sprite.height(af), d1 = b.posY + b.sprite.offsetY(bf),
				b2 = d1 + b.sprite.height(bf);
		int z1 = a.posZ + a.sprite.offsetZ(af), f1 = z1 + a.sprite.depth(af), z2 = b.posZ + b.sprite.offsetZ(bf),
				f2 = z2 + b.sprite.depth(bf);
		if (Math.max(l1, l2) < Math.min(r1, r2)) {
			p[0] = Math.max(l1, l2);
			p[1] = Math.min(r1, r2);
		} else {
			p[0] = Math.min(r1, r2);
			p[1] = Math.max(l1, l2);
		}
		p[0] = ArrayUtil.midpoint(p[0], p[1]);
		results[0] = (short) p[0];
		if (Math.max(y1, d1) < Math.min(b1, b2)) {
			p[0] = Math.max(y1, d1);
			p[1] = Math.min(b1, b2);
		} else {
			p[0] = Math.min(b1, b2);
			p[1] = Math.max(y1, d1);
		}
		p[0] = ArrayUtil.midpoint(p[0], p[1]);
		results[1] = (short) p[0];
		if (Math.max(z1, z2) < Math.min(f1, f2)) {
			p[0] = Math.max(z1, z2);
			p[1] = Math.min(f1, f2);
		} else {
			p[0] = Math.min(f1, f2);
			p[1] = Math.max(z1, z2);
		}
		p[0] = ArrayUtil.midpoint(p[0], p[1]);
		results[2] = (short) p[0];
		return results;
	}
	private static void placeAtOffset(Actor a, Actor dest, int af, int bf, int space) {
		// x and z line up a's frame af with dest's frame bf. y is dest.fixedY, already in shifted
		// units, plus space shifted by 6.
		int blockposx = dest.posX + dest.sprite.offsetX(bf) - a.sprite.offsetX(af) << 6;
		space = dest.fixedY + (space << 6);
		int blockposz = dest.posZ + dest.sprite.offsetZ(bf) - a.sprite.offsetZ(af) << 6;
		a.placeFixed(blockposx, space, blockposz);
	}
	private void saveProgress() {
		spawnTileX = (short) (world.layers[3][0].posX / world.tileWidth);
		spawnTileY = (short) (world.layers[3][0].posY / world.tileHeight);
		for (int i = 0; i < itemCounts.length; ++i) {
			GameCanvas.setCounter(i, itemCounts[i]);
		}
		GameCanvas.setCounter(8, spawnTileX);
		GameCanvas.setCounter(9, spawnTileY);
		GameCanvas.storeByte(0, actionId);
		GameCanvas.storeByte(1, actionType2);
		GameCanvas.storeByte(2, goalDone);
		GameCanvas.storeByte(3, goalSilent);
		GameCanvas.storeByte(4, goalActorType);
		GameCanvas.storeByte(5, goalTarget);
		GameCanvas.storeByte(6, goalProgress);
		GameCanvas.storeByte(7, goalScene);
		GameCanvas.storeByte(8, guardChance);
		GameCanvas.storeByte(9, itemKind);
		GameCanvas.storeByte(10, healTier);
		GameCanvas.storeByte(11, speedBoost);
		GameCanvas.storeByte(12, hintsShown);
		// Bytes 13 onward hold flagGrid row by row, sized by sceneLinks. loadProgress reads back in
		// exactly this order, so both methods must change together.
		int slot = 13;
		for (int i = 0; i < sceneLinks.length; i++) {
			for (int k = 0; k < sceneLinks[i].length; k++) {
				GameCanvas.storeByte(slot, flagGrid[i][k]);
				slot++;
			}
		}
		GameCanvas.commitSave(1);
	}
	private void loadProgress() {
		for (int i = 0; i < itemCounts.length; ++i) {
			itemCounts[i] = GameCanvas.getCounter(i);
		}
		spawnTileX = GameCanvas.getCounter(8);
		spawnTileY = GameCanvas.getCounter(9);
		actionId = GameCanvas.loadByte(0);
		actionType2 = GameCanvas.loadByte(1);
		goalDone = GameCanvas.loadByte(2);
		goalSilent = GameCanvas.loadByte(3);
		goalActorType = GameCanvas.loadByte(4);
		goalTarget = GameCanvas.loadByte(5);
		goalProgress = GameCanvas.loadByte(6);
		goalScene = GameCanvas.loadByte(7);
		guardChance = GameCanvas.loadByte(8);
		itemKind = GameCanvas.loadByte(9);
		healTier = GameCanvas.loadByte(10);
		speedBoost = GameCanvas.loadByte(11);
		hintsShown = GameCanvas.loadByte(12);
		int slot = 13;
		for (int i = 0; i < sceneLinks.length; i++) {
			for (int k = 0; k < sceneLinks[i].length; k++) {
				flagGrid[i][k] = GameCanvas.loadByte(slot);
				slot++;
			}
		}
		phase = actionId >= 3 ? 0 : 1;
	}

	/**
	 * Runs last in the constructor: a saved game, if there is one, is read back, so a new start
	 * continues from it.
	 */
	private void loadSave() {
		if (GameCanvas.findEntry(0, 4) >= 0) {
			loadProgress();
		}
	}

	/**
	 * The hero has lost: the story falls back to the last save, if there is one, before the scene
	 * is loaded again.
	 */
	private void reloadSave() {
		loadSave();
	}

	/**
	 * The hero claims the trigger of the next story step: the progress so far is saved.
	 */
	private void autoSave() {
		saveProgress();
	}

	/**
	 * Keeps the camera's view as the battle backdrop;
	 * runTalk loads the 'H' portrait into it anew for each talk.
	 */
	private void storeView(Image image) {
		bgImage = image;
	}

	private static boolean isGrounded(Actor actor) {
		return actor.posZ == 0;
	}
}
