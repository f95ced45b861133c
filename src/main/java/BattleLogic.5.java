import javax.microedition.lcdui.Image;

/**
 * Runs the battle each frame: camera phases and screen shake, effects on layer 8, units on layer
 * 3, movers on layer 5, and hits between them.
 */
public final class BattleLogic implements Updatable, Constants, Drawable
{
    private byte	actionPhase					= 0;
    public World	world;

    private int		phase						= 1;
    public static String[]	actorNames;
    public static String[]	actorParams;
    public byte[]	flags;
    public int hitCount = 0;

    public static final int		ICON_SIZE     = 50 * Constants.SCALE >> 6;
    public static final int		BUTTON_W      = FixedMath.fromDecimal(6, 0) * Constants.SCALE >> 6;
    public static final int		BUTTON_H      = FixedMath.fromDecimal(4, 500) * Constants.SCALE >> 6;

    /**
     * These sizes are read from GameCanvas when the class is initialised, so the screen size must
     * be set before BattleLogic is first used.
     */
    public static final int		panelWidth    = GameCanvas.screenWidth * 9 / 10;
    public static final int		panelHeight   = (GameCanvas.screenHeight - ROW_H) * 11 / 12;
    public static final int		rowHeight     = panelHeight / 10;
    public static final int 	LEFT_X = rowHeight;
    public static final int		halfHeight     = panelWidth >> 1;
    public static final int 	LEFT_Y = TOP_Y;

    public static final int 	quarterWidth =  GameCanvas.screenWidth / 4;
    public static final int 	tenthHeight = 0 + GameCanvas.screenHeight / 10;

    public int selected					= -1;
    public int pending					= -1;
    private byte pendingAction2			= 0;
    public Image battleBackdrop;

    private static int centerX                     = 0;                // centre of the range the camera may follow the player in
    private static int lit                         = 0;                // current half-width of that range
    private static int currentAnimIndex            = 0;                // target half-width of that range

    public boolean paused2						= false;

    public int fadeValue                         = 0;                // packed screen shake: duration << 16 | strength << 8 | frame
    private static int FADE_STEP              = GameCanvas.screenWidth / 6; // how far the camera leads the player
    private static byte expectedState;

    private int inputX, inputY;
    public static int activeCount = 0;

    private byte busy;

    private Actor hero, enemy;

    private int flashColor, attackTimer, blinkTick;

    private byte actionType;

    public byte delayTicks;

    private byte actionId;

    private byte fullCharge;
    private byte comboStep;

    /**
     * The sign of fadeValue is the shake direction. It is stripped here and put back after the
     * frame count advances. Example: (15 << 16) + (2 << 8) runs 15 frames with offsets 2, 0, 1, 0,
     * 1, ..., falling to 0, then clears.
     */
    private void updateFade() {
        // Determine direction: +1 for increasing, -1 for decreasing
        int direction = fadeValue > 0 ? 1 : -1;
        fadeValue = Math.abs(fadeValue);

        // Extract parameters from fadeValue
        int maxDuration = (fadeValue & 0x00FF0000) >> 16;
        int currentFrame = fadeValue & 0xFF;
        int intensity = (fadeValue & 0x0000FF00) >> 8;

        // Calculate fade progress using integer arithmetic
        int progressNumerator = intensity * (maxDuration - currentFrame);
        int fadeProgress = progressNumerator / maxDuration;

        // Apply flickering effect on even frames
        int effectiveDrawAmount = (currentFrame % 2 == 0) ? fadeProgress : 0;

        // Apply scroll adjustment and direction
        int scrollAdjust = effectiveDrawAmount * direction;
        world.camera.setOffset(0, 0 + scrollAdjust);

        // Complete fade when max duration reached
        if (currentFrame == maxDuration) {
            fadeValue = 0;
            return;
        }

        // Update fade value for next frame
        fadeValue++;

        // Apply direction to maintain sign
        fadeValue = fadeValue * direction;
    }

    private void updateState() {
        blinkTick++;
        // Wrap the tick counter before it overflows
        if (blinkTick == Integer.MAX_VALUE) {
            blinkTick = 0;
        }

        // Get player reference
        Actor player = world.layers[3][0];

        // Calculate movement boundaries
        int minPosition = centerX - lit + (world.camera.width >> 1);
        int maxPosition = centerX + lit - (world.camera.width >> 1);

        // State machine
        switch (actionPhase) {
            case 0:
                world.camera.moveTo(world.camera.getX(), player.posY, 25, 25);

                // Ease the range toward its target half-width
                if (lit != currentAnimIndex) {
                    // This is the half-width that keeps the player inside the range. While the
                    // target is smaller, lit shrinks only down to this value, and snaps to the
                    // target once within 3 of it.
                    int playerXWithBias = Math.abs(centerX - player.posX) + (world.camera.width / 2);
                    if (currentAnimIndex < playerXWithBias) {
                        lit = lit < playerXWithBias ? lit : playerXWithBias;
                        if (Math.abs(currentAnimIndex - lit) < 3) {
                            lit = currentAnimIndex;
                        }
                    } else {
                        // A target that already covers the player is taken at once.
                        lit = currentAnimIndex;
                    }
                }

                // Camera leads the player in the facing direction
                int targetX = player.facing == 2 ? player.posX + FADE_STEP : player.posX - FADE_STEP;
                int clampedX = MathUtil.clamp(targetX, minPosition, maxPosition);
                world.camera.moveTo(clampedX, player.posY - (player.getHeight() >> 1), 25, 25);
                break;

            case 1: // Enemy nearby state
                busy = 5;

                // The cap keeps the player's far edge on screen; the right-side cap lines the
                // player's left edge up with the view's left edge. expectedState records the
                // facing toward the enemy: 2 when it is to the right, 6 when to the left.
                if (enemy.posX > player.posX) {
                    // Enemy to the right
                    expectedState = 2;
                    int enemyX = MathUtil.clamp(enemy.posX, minPosition, player.posX + (world.camera.width >> 1) - (player.getWidth() >> 1));
                    world.camera.moveTo(enemyX, enemy.posY, 25, 25);
                } else {
                    // Enemy to the left
                    int enemyX = MathUtil.clamp(enemy.posX, player.posX + (player.getWidth() >> 1) - (world.camera.width >> 1), maxPosition);
                    world.camera.moveTo(enemyX, enemy.posY, 35, 35);
                    expectedState = 6;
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
                Image portrait = world.getViewImage(world.camera.getX(), world.camera.getY());

                // There is no break, so phase 2 also runs the exit check of phase 3.
                showPortrait(portrait);
                // fall through

            case 3:
                // Reset to idle if the player turned away or pushes away from the enemy
                if (player.facing != expectedState || expectedState == 2 && inputX > 0 || expectedState == 6 && inputX < 0) {
                    actionPhase = 0;
                }
                break;

            case 4:
                // Phases 4 and 5 shift the camera by half the focus width to opposite sides of the
                // player.
                int attackOffset = player.posX - (player.getWidth() >> 1) + (world.camera.focusWidth >> 1);
                int clampedAttackX = MathUtil.clamp(attackOffset, minPosition, maxPosition);
                world.camera.moveTo(clampedAttackX, player.posY - (player.getHeight() >> 1), 25, 25);

                portrait = world.getViewImage(world.camera.getX(), world.camera.getY());
                showPortrait(portrait);
                break;

            case 5:
                attackOffset = player.posX + (player.getWidth() >> 1) - (world.camera.focusWidth >> 1);
                clampedAttackX = MathUtil.clamp(attackOffset, minPosition, maxPosition);
                world.camera.moveTo(clampedAttackX, player.posY - (player.getHeight() >> 1), 25, 25);

                portrait = world.getViewImage(world.camera.getX(), world.camera.getY());
                showPortrait(portrait);
                break;
        }

        // Periodic screen shake while in phase 1
        if (phase == 1) {
            if (blinkTick % 50 == 0) {
                int randomX = MathUtil.random(4, 8);
                int randomY = MathUtil.random(2, 8);
                fadeValue = (randomY << 16) + (randomX << 8);
            } else if (fadeValue == 0) {
                fadeValue = (15 << 16) + (2 << 8);
            }
        }

        // Process fade effects
        if (fadeValue != 0) {
            updateFade();
        }
    }

    // Per-frame update of every actor on the effect layer.
    private void updateEffects() {
        // tickEffect may remove entries from this layer. If later entries shift when one is
        // removed, walking from the last index down keeps the unvisited lower indices in place.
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
                if (actor.timer % 10 < 5) {
                    actor.translate(0, 0, 64);
                } else {
                    actor.translate(0, 0, -64);
                }
                actor.timer++;
                // 100 is a multiple of 10, so the wrap keeps the rhythm of five ticks at +64 and
                // five at -64, a net move of zero per ten ticks.
                if (actor.timer == 100) actor.timer = 0;
                break;

            case 4:
                switch (actor.state) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        if (actor.isFinished()) world.removeActor(8, actor);
                        break;
                    case 1:
                        actor.timer--;
                        if (!actor.active) {
                            actor.active = true;
                        }

                        // The effect follows links[0]. On expiry the back-reference
                        // links[0].links[1] is cleared before this actor leaves its own layer.
                        actor.placeAt(actor.links[0].fixedX, actor.links[0].fixedY, actor.fixedZ);

                        if (actor.timer <= 0) {
                            actor.links[0].links[1] = null;
                            world.removeActor(actor.layer, actor);
                        }
                        break;
                }
                break;

        }
    }

    private void updateUnits() {
        Actor[] list = world.layers[3];
        for (int i = list.length - 1; i >= 0; i--) {
            updateUnit(list[i]);
        }
    }

    private void updateUnit(Actor en) {
        // Read the d-pad
        inputX = (GameCanvas.isKeyHeld(16400) ? -1 : 0) + (GameCanvas.isKeyHeld(32832) ? 1 : 0);
        inputY = (GameCanvas.isKeyHeld(4100) ? -1 : 0) + (GameCanvas.isKeyHeld(8448) ? 1 : 0);
        // Shake while recoiling from a hit
        if (en.vars[0] > 0) {
            en.vars[0]--;
            animateSwing(en);
            return;
        }

        // Recovering: flash red during action 19
        if (en.vars[0] < 0) {
            if (en.action == 19) {
                flashColor = 0xff0000;
            }
            en.vars[0]++;
            if (en.vars[0] == 0) {
                flashColor = 0;
            }
            return;
        }

        // Link partners on first update
        if (en.links == null) {
            linkPair(en);
        }

        // Consume attack cooldown
        if (attackTimer > 0) {
            attackTimer--;
        }
        applyActorScript(en);
        updateActorTimers(en);
        runScript(en);
        applyAbilities(en);
        stopAtPlatformEdge(en);
        scanForTrigger(en, true, 0);

        // Every prompt already raised
        if (comboStep == 31) {
            return;
        }
        // Raise each prompt once: low HP, stat 3 set, stat 1 full
        if ((comboStep & 2) == 0 &&
                en.stats[0] < 50) {
            pendingAction2 = 9;
            actionType = 1;
            comboStep |= 2;
        } else if ((comboStep & 1) == 0 &&
                en.stats[3] > 0) {
            pendingAction2 = 9;
            actionType = 0;
            comboStep |= 1;
        } else if ((comboStep & 16) != 0 ||
                en.stats[1] != 100) {
            return;
        } else {
            pendingAction2 = 9;
            actionType = 4;
            comboStep |= 16;
        }
        GameCanvas.notifyEvent(1);
    }

    private void updateTraps() {
        Actor[] list = world.layers[5];
        for(int i = list.length - 1; i > -1; i--){
            Actor entity = list[i];
            updateMover(entity);
        }
    }

    /**
     * Rows are picked by vars[18] and columns by the level tier; vars[18] 1 with actionId 25 gives
     * 800.
     */
    public static final int[][] itemBonus = {
            {80, 120, 180},
            {500, 800, 1200},
            {90, 90, 90},
    };

    private void applyLevelStats(Actor en) {
        // Tier by level: below 20, below 51, otherwise
        int idx = actionId < 20 ? 0 : actionId < 51 ? 1 : 2;

        switch (en.type) {
            case 0:
                en.stats[0] = 100;
                break;
            case 1:
                // stats[2] is set together with stats[0], so the eased display in updateMover
                // starts with no catch-up.
                en.stats[0] = (short) itemBonus[en.vars[18]][idx];
                en.stats[2] = (short) itemBonus[en.vars[18]][idx];
                break;
            case 2:
                en.stats[0] = (short) itemBonus[en.vars[18]][idx];
                en.stats[2] = (short) itemBonus[en.vars[18]][idx];
                break;
            case 3:
                if (en.vars[10] == 1) {
                    en.stats[0] = 20;
                    en.stats[2] = 20;
                } else {
                    en.stats[0] = (short) itemBonus[en.vars[18]][idx];
                    en.stats[2] = (short) itemBonus[en.vars[18]][idx];
                }
                // For type 3, vars[18] of 1 overrides the fixed 20 set when vars[10] is 1.
                if (en.vars[18] == 1) {
                    en.stats[0] = (short) itemBonus[en.vars[18]][idx];
                    en.stats[2] = (short) itemBonus[en.vars[18]][idx];
                }
                break;
            case 11:
                en.stats[0] = (short) itemBonus[en.vars[18]][idx];
                en.stats[2] = (short) itemBonus[en.vars[18]][idx];

                en.vars[16] = 1;
                break;
            case 12:
                en.stats[0] = (short) itemBonus[en.vars[18]][idx];
                en.stats[2] = (short) itemBonus[en.vars[18]][idx];

                en.vars[16] = 1;
                break;
        }

        // vars[4] of 1 lets this actor's hits on a type-0 target set stats[3] to 30000 whenever
        // random(0, 3) returns 0.
        if (actionId > 30 &&
                (en.type == 2 || en.type == 11
                        || en.type == 12)) {
            en.vars[4] = 1;
        }
    }

    private void updateMover(Actor en) {
        // Ease the displayed HP toward the current HP
        if (en.stats[2] != en.stats[0]) {
            // Each step is a quarter of the gap, at least 1. From 100 toward 40 the display reads
            // 85, 74, 66, 60, ... This runs before the recoil check, so the bar keeps moving while
            // the actor shakes.
            int dt = en.stats[2] - en.stats[0];
            en.stats[2] -= (dt / 4 < 1 ? 1 : dt / 4);
        }

        // Shake while recoiling from a hit
        if (en.vars[0] > 0) {
            en.vars[0]--;
            animateSwing(en);
            return;
        }

        // Recovering from a hit
        if (en.vars[0] < 0) {
            en.vars[0]++;
            return;
        }

        // Link partners on first update
        if (en.links == null) {
            linkPair(en);
        }

        applyActorScript(en);
        updateAi(en);
        runScript(en);

        // delayTicks is one field shared by all movers and drops once per mover update. It holds
        // off applyAbilities for every mover, and counts down faster the more movers there are.
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }

        applyAbilities(en);
    }

    /**
     * Shakes an actor sideways by one pixel (64 fixed-point units) on alternating frames
     * while its recoil counter runs, then puts it back where it started.
     */
    private static void animateSwing(Actor en) {
        // vars[1] of 0 means no swing is in progress, and saved[1] holds the origin X. Facing 2
        // starts at origin - 64, then alternates with origin + 64.
        if (en.vars[1] == 0) {
            en.saved[1] = en.fixedX; // remember the starting X
            en.vars[1] = (byte) (en.facing == 2 ? -1 : 1);
        }

        // Apply displacement: -64 or +64 fixed-point units
        en.setXY(en.saved[1] + (en.vars[1] << 6), en.fixedY);

        // Toggle direction each frame
        en.vars[1] *= -1;

        // End animation: restore original X position
        if (en.vars[0] == 0) {
            en.vars[1] = 0;
            en.setXY(en.saved[1], en.fixedY);
            en.saved[1] = 0;
        }
    }

    // Reacts to an actor being hit: remembers it and releases what it holds.
    private void handleHit(Actor en) {
        // Types 0 and 7 are never recorded as hero.
        if(en.type != 0 && en.type != 7){
            hero = en;
            hero.timer = 30;
        }
        switch (en.type){
            case 0:
                return;
            case 1:
            case 2:
                if (en.links[1] != null) {
                    en.links[1].timer = 0;
                }

                // Clearing vars[10] first makes activeCount drop only once per actor.
                if (en.vars[10] == 1) {
                    en.vars[10] = 0;
                    activeCount--;
                }
                // fall through

            case 12:
                // Drop a held type-10 target
                if (en.target != null && en.target.type == 10) {
                    world.destroyActor(en.target);
                    en.target = null;
                }
                break;
            case 3:
                switch (en.action){
                    case 2:
                    case 26:
                    case 38:
                        if (en.links[1] != null) {
                            // A type-3 target in action 2, 26 or 38 lets go of links[1] and puts
                            // it on frame 8.
                            applyFrame(en.links[1], 8, 0);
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
    private void applyAbilities(Actor en) {
        if (en.type == 8) { return; }

        // Types 1, 3, 11 and 12 share row 2 of sceneTable with type 2. entry[3] is the hit data,
        // and null means the action deals no hits.
        int[][] entry = sceneTable[en.type == 1 | en.type == 3 | en.type == 11 | en.type == 12 ? (byte) 2 : en.type][en.action];
        int[] recs, effectIdx;
        if ((effectIdx = entry[3]) == null) {
            return;
        }
        int j = 0;
        // Type-0 attackers test layer 5; every other type tests layer 3.
        int casterRef = en.type == 0 ? 5 : 3;
        // Optional list of extra layers to test
        if (MathUtil.hasFlag(effectIdx[0], 0x1000)) {
            j++;
            j++;
            recs = new int[effectIdx[1] + 1];

            for (int b = 1; b <= recs.length - 1; b++) {
                recs[b] = effectIdx[j++];
            }
        } else {
            recs = new int[1];
        }
        recs[0] = casterRef;
        for (int i = 0; i <= recs.length - 1; i++) {
            byte[] overlaps = en.boxes.enabled[2] == 1 ? world.findOverlaps(en, 2, world.layers[recs[i]], 1, -1, false, false) : null;
            int struck = 0;

            Actor hit;
            if (overlaps != null && overlaps.length > 0) {
                for (short z = (short)(overlaps.length - 1); z >= 0; z--) {
                    hit = world.layers[recs[i]][overlaps[z]];
                    if (paused2 && hit.type == 0) {
                        break;
                    }
                    if(actionPhase == 3 && hit.type == 0) {
                        actionPhase = 0;
                    }
                    // A type-0 target is skipped while its vars[6] is positive.
                    if (hit.type != 0 || hit.vars[6] <= 0) {
                        // Returning here ends the whole call, so targets and layers not yet
                        // visited are not hit.
                        if (hit.type == 8 || hit.action == 39) {
                            return;
                        }
                        short tmpG = 0;
                        // Hit each target only once per action
                        if (hit.vars[2] == en.action) {
                            if(en.type == 0 && en.action == 19) {
                                en.target = hit;
                            } else continue;
                        } else {
                            hit.vars[2] = en.action;
                        }

                        handleHit(hit);

                        // pos restarts for every target, so each one reads the same parameters.
                        // They are consumed in this fixed order: 0x0001, 0x0002, 0x0004, 0x0008,
                        // 0x0010, 0x0020, 0x0100, 0x2000, 0x0400, 0x80000. Flags 0x0040 and 0x0080
                        // take none.
                        int pos = j == 0 ? 1 : j;
                        int mask = effectIdx[0];

                        // Without 0x4000 every target passes; with it only non-type-0 targets in
                        // states 0, 1, 2, 8 or 9 do.
                        if (!MathUtil.hasFlag(mask, 0x4000) || (hit.state == 0 || hit.state == 1 || hit.state == 2 || hit.state == 8 || hit.state == 9) && hit.type != 0) {
                            if(hit.layer == 5) {
                                en.vars[3] = 1;
                                hit.vars[5] = 11;
                                hit.vars[6] = 5;
                                if(hit.type == 3 && hit.vars[18] == 1)
                                    hit.vars[6] = 0;
                            }
                            hit.velY = 0;

                            byte oFrame = hit.action;
                            byte tE = 0;
                            if (hit.vars.length > 16 && hit.vars[16] == 1 && oFrame == 29) {
                                tE = hit.frame;
                            }

                            applyFrame(hit, 3, 0);
                            if(MathUtil.hasFlag(mask, 0x10000) ? en.facing == hit.facing : en.posX > hit.posX ? hit.facing == 6 : hit.facing == 2) {
                                hit.flip(2);
                            }

                            if (MathUtil.hasFlag(mask, 0x0001)) {
                                // Example: value 6 shakes the target for 6 updates (vars[0] = 6)
                                // and holds the attacker for 6 (vars[0] = -6).
                                en.vars[0] = (byte) - effectIdx[pos];
                                hit.vars[0] = (byte) effectIdx[pos++];
                            }

                            if (MathUtil.hasFlag(mask, 0x0002)) {
                                if (hit.type == 0 && hitCount < 100) {
                                    hitCount++;
                                }

                                if(hit.type == 0 && en.vars.length > 4 && en.vars[4] == 1 && MathUtil.random(0,3) == 0) {
                                    hit.stats[3] = 30000;
                                }
                                tmpG = hit.stats[0];
                                // A fully charged type 11 or 12 attacker halves a type-0 target's
                                // HP before damage: 80 HP and 10 damage leave 30.
                                if((en.type == 11 || en.type == 12) && fullCharge == 100 && hit.type == 0) {
                                    hit.stats[0] >>= 1; // halve the target's HP
                                }
                                hit.stats[0] -= effectIdx[pos++];
                                if (hit.stats[0] < 0) {
                                    hit.stats[0] = 0;
                                }

                                // A type 11 or 12 target hit while fullCharge is 100 keeps its
                                // pre-hit HP, and its displayed HP is reset to match.
                                if((fullCharge == 100) && (hit.type == 12 || hit.type == 11)) {
                                    hit.stats[0] = tmpG;
                                    hit.stats[2] = tmpG;
                                }

                                // Sound 3 plays only on the hit that takes HP from positive to
                                // zero. Otherwise sound 1 plays, except that a type-0 attacker in
                                // action 0 is silent.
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

                            if (MathUtil.hasFlag(mask, 0x0004)) {
                                int t;
                                if(hit.type != 0) {
                                    t = effectIdx[pos++];
                                    int spread;
                                    // Later targets get a random spread on strong knockback
                                    if(struck > 0 && (spread = t - 512) > 0) t += MathUtil.random(-spread, spread);

                                    if(MathUtil.hasFlag(mask, 0x10000)) {
                                        hit.velX = en.facing == 2 ? t : -t;
                                    } else {
                                        hit.velX = en.posX < hit.posX ? t : -t;
                                    }

                                    if (MathUtil.hasFlag(mask, 0x0800)) {
                                        int dy = hit.posY - en.posY;

                                        // Scale knockback by the vertical distance
                                        hit.velX = (hit.velX * (ICON_SIZE + (dy > 0 ? -dy : dy))) / ICON_SIZE;
                                        if(Math.abs(dy) > 3) {
                                            hit.velY = (2 * Math.abs(hit.velX) * dy) / ICON_SIZE;
                                        }
                                    }
                                } else {
                                    t = effectIdx[pos++];
                                    if(MathUtil.hasFlag(mask, 0x10000)) {
                                        hit.velX = en.facing == 2 ? t : -t;
                                    } else {
                                        hit.velX = en.posX < hit.posX ? t : -t;
                                    }
                                }
                            }

                            if (MathUtil.hasFlag(mask, 0x0008)) {
                                hit.velY = effectIdx[pos++];
                            }

                            if (MathUtil.hasFlag(mask, 0x0010)) {
                                int t;
                                t = effectIdx[pos++];
                                int spread;
                                if(struck > 0 && (spread = t - 512) > 0) t += MathUtil.random(-spread, spread);
                                hit.velZ = t;
                            }

                            // Spawn a hit effect, optionally chosen by the attacker's type
                            if (MathUtil.hasFlag(mask, 0x0020) && effectIdx[pos] != -1) {
                                Actor ab = world.pools[4].obtain();
                                // With 0x100000 the data is a count followed by (attacker type,
                                // effect) pairs. The last matching pair wins, and with no match
                                // the last pair's effect is used. For {2, 1, 40, 3, 41}, type 1
                                // gives 40, and type 3 or 5 gives 41.
                                if(MathUtil.hasFlag(mask, 0x100000)) {
                                    int t = effectIdx[pos++];
                                    boolean set = false;
                                    for(int f = 0; f < t; f++) {
                                        if(effectIdx[pos++] == en.type) {
                                            ab.init(effectIdx[pos++]);
                                            set = true;
                                        } else {
                                            pos++;
                                        }
                                    }
                                    if(!set) ab.init(effectIdx[pos-1]);
                                } else ab.init(effectIdx[pos++]);

                                world.addActor(8, ab);
                                short[] pObj = offsetsFor(en, 2, hit, 0);
                                // The offsets are shifted by 6 into the 64-per-pixel units placeAt
                                // takes.
                                ab.placeAt((pObj[0] <<6), (pObj[1] <<6), (pObj[2] <<6));
                            }

                            if (MathUtil.hasFlag(mask, 0x0040)) {
                                actionPhase = 1;
                                enemy = hit;
                            }

                            if (MathUtil.hasFlag(mask, 0x0080)) {
                                linkActors(en, hit);
                            }

                            if (MathUtil.hasFlag(mask, 0x0100)) {
                                applyFrame(hit,
                                        effectIdx[pos++], 0);
                            }


                            // Frame chosen by the target's type
                            if (MathUtil.hasFlag(mask, 0x2000)) {
                                int t = effectIdx[pos++];
                                int en2;
                                // Every pair whose type matches the target applies its frame; each
                                // pair takes two entries.
                                for(int f = 0; f < t; f++) {
                                    en2 = effectIdx[pos];
                                    if(en2 != hit.type) {
                                        pos+=2;
                                    } else {
                                        pos++;
                                        applyFrame(hit, effectIdx[pos++], 0);
                                    }

                                }
                            }


                            if (MathUtil.hasFlag(mask, 0x0400)) {
                                fadeValue = effectIdx[pos++];
                            }

                            if (hit.type == 11 || hit.type == 12) {
                                // A type 11 or 12 target already in action 29 stays in it at its
                                // old frame; tE is captured only when vars[16] is 1. Otherwise,
                                // from action 0 or 1, it has a fullCharge-in-100 chance to undo
                                // the damage and enter action 29.
                                if(oFrame == 29) {
                                    applyFrame(hit, 29, 0);
                                    hit.frame = tE;

                                    hit.vars[9] = 0;
                                    hit.velZ = 0;

                                    actionPhase = 0;
                                } else if((oFrame == 0 || oFrame == 1) && (MathUtil.random(0, 100) < fullCharge)) {
                                    hit.stats[0] = tmpG;
                                    applyFrame(hit, 29, 0);
                                    hit.vars[8] = (byte) MathUtil.random(4, 5);
                                    hit.vars[9] = 0;
                                    hit.velZ = 0;

                                    actionPhase = 0;
                                }
                            }

                            // A target still in action 3 from this hit and out of HP switches to
                            // action 6 and is thrown away from the attacker.
                            if (hit.type != 0 && hit.stats[0] == 0 && hit.action == 3) {
                                applyFrame(hit, 6, 0);
                                hit.velX = en.posX > hit.posX ? -640 : 640;
                                hit.velZ = 832;
                            }

                            if(hit.type == 0) {
                                // Each hit on a type-0 target adds 50. Four hits with no cooldown
                                // in between reach 200 and force action 24, and the break skips
                                // the rest of this layer. updateUnit takes 1 off per unit update.
                                attackTimer += 50;
                                if (attackTimer >= 190) {
                                    applyFrame(hit, 24, 0);
                                    attackTimer = 0;
                                    hit.vars[0] = 0;
                                    break;
                                } else if(hit.stats[0] <= 0) {
                                    applyFrame(hit, 24, 0);
                                    attackTimer = 0;
                                    hit.vars[0] = 0;
                                }
                            }

                            if(en.type == 10 && (en.state == 5 || en.state == 6 || en.state == 7)) {
                                world.removeActor(en.links[0].layer, en.links[0]);
                                en.links[0] = null;
                                world.removeActor(en.layer, en);
                            }

                            // Charge the attacker's gauge, capped at 100
                            if(MathUtil.hasFlag(mask, 0x80000) && en.stats[1] < 100) {
                                en.stats[1] += effectIdx[pos];
                                if(en.stats[1] > 100) en.stats[1] = 100;
                            }

                            // Only targets that passed the gate above are counted.
                            struck++;
                        }

                    }
                }
            }
        }
    }

    private void spawnIfOwned(Actor en, int owner) {
        // A type-4 effect is spawned on layer 8 only on the frame equal to owner, faced like en
        // and bound to it.
        if(en.frame == owner) {
            Actor ab = world.pools[4].obtain();
            ab.init(4);
            world.addActor(8, ab);		// add to the scene

            if (ab.facing != en.facing) {
                ab.flip(2);
            }

            bindActor(ab, en, 3,
                    3, 0);	// offset it properly

        }
    }

}
