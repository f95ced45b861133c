import javax.microedition.lcdui.Image;

public
final class BattleLogic
implements Updatable, Constants, Drawable
{
    /**
     * Hit lock: 0 is free, 1 is held by the actor in enemy, and 3 is set once action 10 passes it
     * on. States 9, 17 and 19 hold their attack while it is 1.
     */
    private byte pendingAction2 = 0;
    public World world;
    private int phase = 1;
    public static String[] animNames;
    public static String[] dialogTexts;
    public int hitCount = 0;
    public static final int BUTTON_H = MathUtil.scale(4, 500) * Constants.UNIT >> 6;
    public static final int panelWidth = GameCanvas.canvasWidth * 9 / 10;
    public static final int panelHeight = (GameCanvas.canvasHeight - BattleLogic.headerHeight) * 11 / 12;
    public static final int rowHeight = panelHeight / 10;
    public static final int centerX2 = 0 + (GameCanvas.canvasWidth >> 1);
    public static final int halfHeight = panelWidth >> 1;
    public static final int LEFT_Y = centerX2;
    public static final int ANCHOR_Y = BattleLogic.baseY;
    public static final int screenWidth = GameCanvas.canvasWidth;
    public static final int tenthHeight = 0 + GameCanvas.canvasHeight / 10;
    public int textIndex = 0;
    public String[] options = null;
    public int faceIndexA = -1;
    public int faceIndexB = -1;
    public int faceIndexC = -1;
    public int lastTick;
    public int elapsed;
    private byte actionType = 0;
    public Image bgImage;
    public Image sprite;
    public Image cursorImage;
    public Image imgSelect;
    /**
     * Engage cap for activeCount. Up to twice this many actors may engage from close range.
     */
    public static int difficulty = 2;
    /**
     * Number of engaged actors, those with state[10] set to 1, shared by every instance.
     */
    public static int activeCount = 0;
    /**
     * Number of type 8 actors in shooting state 19, kept at no more than one.
     */
    public static byte activeRanged = 0;
    /**
     * Attack openings to skip. Each tick an actor is ready to attack while this is above 0, it
     * spends one and waits.
     */
    private byte busy;
    private Actor enemy;
    /**
     * Counts carriers launched by action 26. While it is 1 or more, state 17 picks only the plain
     * attack.
     */
    private int activeCount2;
    private byte actionId;
    private byte powerLevel;
    private byte comboStep;

    // Offsets of the nine cells around the player, indexed by direction (0 = centre, 1..8 clockwise from top-left).
    public static final int[][] directionOffsets =
    {
        {0, 0},
        {-Constants.CELL_W, -Constants.CELL_H},
        {0, -(Constants.CELL_H + Constants.END_CELL_H >> 1)},
        {Constants.CELL_W, -Constants.CELL_H},
        {Constants.CELL_W + Constants.SIDE_CELL_W >> 1, 0},
        {Constants.CELL_W, Constants.CELL_H},
        {0, Constants.CELL_H + Constants.END_CELL_H >> 1},
        {-Constants.CELL_W, Constants.CELL_H},
        {-(Constants.CELL_W + Constants.SIDE_CELL_W) >> 1, 0}
    };

    /**
     * Carrier launch speeds in 1/64 px per tick. A zero entry has already been used; see action
     * 26.
     */
    public static final int[] cooldowns;

    /**
     * Runs one tick for an enemy actor in three steps. First come the per-type timers, then the
     * movement plan in state[5], then the work for the current action. Velocities and fixed
     * positions are in 1/64 px. Facing 2 moves toward +x and facing 6 toward -x.
     */
    private void updateEnemyAI(Actor actor)
    {
        Actor player = world.layers[3][0];
        if (actor.target == null)
        {
            actor.target = player;
        }
        int dx = player.posX - actor.posX;
        int dy = player.posY - actor.posY;
        // One roll in 0..199 is made each tick and shared by the checks below.
        int roll = RandomUtil.between(0, 199);

        switch (actor.type)
        {
        case 8:
            if (actor.timers[8] > 0)
            {
                actor.timers[8]--;
                if (actor.timers[8] <= 0)
                {
                    actor.state[5] = 20;
                    setAction(actor, 28, 0);
                    // The actor is thrown away from the player. It turns when its facing and the
                    // new velX disagree.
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
            // Types 11 and 12 count up every tick and try action 31 once every 200 ticks, at
            // counts 10 and 20 mod 200. If the actor is in another action, the count steps back by
            // one, so the same test runs again next tick.
            actor.timers[8]++;
            if (actor.timers[8] % 200 == 10)
            {
                if (actor.action == 0 || actor.action == 1)
                {
                    actor.state[5] = 10;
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
                    actor.state[5] = 10;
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

        switch (actor.state[5])
        {
        case 0:
            if (actor.type == 3)
            {
                // Type 3 skips the ring walk and waits in state 18 before going to state 17. The
                // wait is 10 ticks when state[18] is 1, otherwise 30 to 80.
                actor.timers[7] = actor.state[18] == 1 ? 10 : RandomUtil.between(30, 80);
                actor.state[5] = 18;
                break;
            }
            actor.state[5] = 15;
            // State[11] is the cell to reach, and state[12] is the direction of travel round the
            // ring: 0 steps up the index and 1 steps down.
            actor.state[11] = (byte) RandomUtil.between(1, 8);
            actor.state[12] = (byte) RandomUtil.between(0, 1);
            // Find the cell around the player that the actor currently stands in.
            for (int i = 0; i < directionOffsets.length; i++)
            {
                // Cells 0, 4 and 8 use SIDE_CELL_W, and only cells 2 and 6 use END_CELL_H. In Java
                // (0 - 2) % 4 is -2, so the centre cell keeps CELL_H. State 13 builds the same
                // cell bounds, so both places must change together.
                if (inRect(actor.posX, actor.posY,
                        player.posX + directionOffsets[i][0] - ((i % 4 == 0 ? Constants.SIDE_CELL_W : Constants.CELL_W) >> 1),
                        player.posY + directionOffsets[i][1] - (((i - 2) % 4 == 0 ? Constants.END_CELL_H : Constants.CELL_H) >> 1),
                        player.posX + directionOffsets[i][0] + ((i % 4 == 0 ? Constants.SIDE_CELL_W : Constants.CELL_W) >> 1),
                        player.posY + directionOffsets[i][1] + (((i - 2) % 4 == 0 ? Constants.END_CELL_H : Constants.CELL_H) >> 1)))
                {
                    actor.state[14] = (byte) i;
                    break;
                }
                // This is reached only when the last cell also missed. The value -1 means the
                // actor is outside all nine cells.
                if (i == directionOffsets.length - 1)
                {
                    actor.state[14] = -1;
                }
            }
            // The actor is outside the ring. The quadrant it stands in, relative to the player,
            // bounds the random target in state[11]. State[14] starts one cell before or after
            // that target, as set by state[12]: 0 adds 1 and 1 subtracts 1.
            if (actor.state[14] == -1)
            {
                if (actor.posX >= player.posX && actor.posY >= player.posY)
                {
                    actor.state[11] = (byte) RandomUtil.between(4, 6);
                    // Targets 4..6 give a start of 3..7, so no wrap is needed.
                    actor.state[14] = (byte) (actor.state[11] + (actor.state[12] == 0 ? 1 : -1));
                }
                else if (actor.posX >= player.posX && actor.posY <= player.posY)
                {
                    actor.state[11] = (byte) RandomUtil.between(2, 4);
                    if (actor.state[11] == 1 && actor.state[12] == 1)
                    {
                        actor.state[14] = 8;
                    }
                    else
                    {
                        actor.state[14] = (byte) (actor.state[11] + (actor.state[12] == 0 ? 1 : -1));
                    }
                }
                else if (actor.posX <= player.posX && actor.posY <= player.posY)
                {
                    // Target 1 stepped down would be 0, so it wraps to 8.
                    actor.state[11] = (byte) RandomUtil.between(1, 2);
                    if (actor.state[11] == 1 && actor.state[12] != 0)
                    {
                        actor.state[14] = 8;
                    }
                    else
                    {
                        actor.state[14] = (byte) (actor.state[11] + (actor.state[12] == 0 ? 1 : -1));
                    }
                }
                else
                {
                    actor.state[11] = (byte) RandomUtil.between(6, 8);
                    // Target 8 stepped up would be 9, so it wraps to 1.
                    if (actor.state[11] == 8 && actor.state[12] == 0)
                    {
                        actor.state[14] = 1;
                    }
                    else
                    {
                        actor.state[14] = (byte) (actor.state[11] + (actor.state[12] == 0 ? 1 : -1));
                    }
                }
            }
            else if (actor.state[14] == 0)
            {
                // Inside the centre cell any target 1..8 may be chosen. A start of 0 becomes 8 and
                // a start of 9 becomes 0.
                actor.state[11] = (byte) RandomUtil.between(1, 8);
                actor.state[14] = (byte) (actor.state[11] + (actor.state[12] == 0 ? 1 : -1));
                actor.state[14] = actor.state[14] == 0 ? (byte) 8 : actor.state[14] == 9 ? (byte) 0 : actor.state[14];
            }
            break;
        case 1:
            if (actor.type == 3)
            {
                actor.timers[7] = RandomUtil.between(30, 80);
                actor.state[5] = 18;
            }
            else if (activeCount < difficulty)
            {
                // activeCount is static, so all actors share this cap. Up to difficulty actors
                // engage freely, and up to twice that many may engage only from within half of
                // NEAR_DIST. Every engage sets state[10] to 1, and states 2 and 9 undo it.
                activeCount++;
                actor.state[10] = 1;
                actor.state[5] = 2;
                actor.timers[6] = 40;
            }
            else if (activeCount < difficulty * 2)
            {
                if (distance(actor.posX, actor.posY, player.posX, player.posY) < Constants.NEAR_DIST / 2)
                {
                    actor.state[10] = 1;
                    activeCount++;
                    actor.state[5] = 2;
                    actor.timers[6] = 40;
                }
                else
                {
                    // A refused actor goes back to wandering, with an 80-tick delay before its
                    // next choice in state 13.
                    actor.timers[7] = 80;
                    actor.state[5] = 0;
                }
            }
            else
            {
                actor.timers[7] = 80;
                actor.state[5] = 0;
            }
            break;
        case 2:
            // timers[6] gives 40 ticks of pursuit. After that the actor drops out only while the
            // shared count is at or over the cap; otherwise it keeps chasing.
            actor.timers[6]--;
            if (actor.timers[6] <= 0 && activeCount >= difficulty)
            {
                activeCount--;
                actor.state[10] = 0;
                actor.timers[6] = 0;
                actor.state[5] = 0;
                actor.timers[7] = 80;
            }
            else if (actor.type == 1 && roll < 10 && Math.abs(dx) > Constants.FAR_X)
            {
                // A type 1 actor far out in x sometimes lines up on the player's row first, in
                // state 4, instead of walking in.
                if (RandomUtil.between(0, 10) < 2)
                {
                    actor.state[5] = 4;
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
                if (aligned == 2)
                {
                    // Once both axes are in range, an actor closer than the attack range backs off
                    // in state 5 until |dx| reaches NEAR_X again. Otherwise it stops and attacks
                    // in state 9. So attacks start only with |dx| between the attack range and
                    // NEAR_X.
                    if (Math.abs(dx) < (actor.type == 11 ? Constants.ATTACK_RANGE_LONG : Constants.ATTACK_RANGE))
                    {
                        actor.state[5] = 5;
                    }
                    else
                    {
                        actor.state[5] = 9;
                        setAction(actor, 0, 0);
                        actor.velX = 0;
                        actor.velY = 0;
                    }
                }
            }
            break;
        case 3:
        {
            // Retreat: the actor runs away in x for state[6] ticks while lining up in y. Once it
            // is at least FAR_X away and on the player's row, it starts its type's charge or dash.
            int speed = actor.type == 11 ? Constants.RUN_SPEED : Constants.WALK_SPEED;
            actor.state[6]--;
            if (actor.state[6] <= 0)
            {
                actor.state[5] = 0;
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
                // velX is in 1/64 px, so >> 6 gives the next step in pixels. Running off either
                // world edge abandons the retreat.
                if (actor.posX + (actor.velX >> 6) > world.width || actor.posX + (actor.velX >> 6) < 0)
                {
                    actor.state[5] = 0;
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
                    // Setting state[15] to 20 makes action 32 count from 20 instead of the 18 it
                    // sets from -1.
                    actor.state[15] = 20;
                    break;
                case 12:
                    setAction(actor, 32, 0);
                    actor.state[15] = 20;
                    break;
                default:
                    break;
                }
                actor.state[5] = 10;
            }
        }
        break;
        case 4:
            // Type 1 charges only when it is far away and within 5 px of the player's row.
            if (actor.type == 1 && Math.abs(dx) > Constants.FAR_X && Math.abs(dy) < 5 && actor.action != 17)
            {
                setAction(actor, 17, 0);
                actor.state[5] = 10;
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
                actor.state[5] = 2;
                if (roll < 5)
                {
                    actor.state[5] = 1;
                }
            }
            break;
        case 5:
        {
            int speed = actor.type == 11 ? Constants.RUN_SPEED : Constants.WALK_SPEED;
            if (Math.abs(dx) < (actor.type == 11 ? Constants.NEAR_X_FAST : Constants.NEAR_X))
            {
                actor.velX = speed * (dx > 0 ? -1 : 1);
                // Here the bound is checked in 1/64 units, as fixedX + velX against width << 6.
                // Reaching an edge makes the actor attack from where it stands.
                if (actor.fixedX + actor.velX > world.width << 6 || actor.fixedX + actor.velX < 0)
                {
                    actor.state[5] = 9;
                }
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            else
            {
                actor.state[5] = 2;
            }
        }
        break;
        case 9:
            actor.timers[6] = 0;
            // The attack is held while another actor holds the hit lock or while busy is above 0.
            // Each tick held this way spends one unit of busy.
            if (pendingAction2 == 1)
            {
                break;
            }
            if (busy > 0)
            {
                busy--;
                break;
            }
            // This gives back the engage slot taken in state 1, 2 or 13, which keeps activeCount
            // equal to the number of actors with state[10] set.
            activeCount--;
            actor.state[10] = 0;
            spawnChild(actor, 1, 6);
            switch (actor.type)
            {
            case 1:
                setAction(actor, 16, 0);
                actor.state[8] = (byte) RandomUtil.between(0, 2);
                actor.state[9] = 0;
                // timers[7] is the delay before this actor's next choice in state 13.
                actor.timers[7] = 150;
                break;
            case 2:
                setAction(actor, 2, 0);
                actor.state[8] = 0;
                actor.state[9] = 0;
                actor.timers[7] = 75;
                break;
            case 11:
            case 12:
                actor.state[8] = (byte) RandomUtil.between(0, 3);
                setAction(actor, 2, 0);
                actor.state[9] = 0;
                actor.timers[7] = 30;
                break;
            default:
                break;
            }
            actor.state[5] = 10;
            break;
        case 11:
            if (actor.action == 0 || actor.action == 1)
            {
                // The count runs down only while the actor stands or walks, so an action in
                // progress pauses the cool-down.
                actor.state[6]--;
                if (actor.state[6] <= 0)
                {
                    actor.state[6] = 0;
                    actor.state[5] = 1;
                    if (actor.type == 3 && actor.state[18] == 1)
                    {
                        actor.state[5] = 17;
                    }
                }
            }
            break;
        case 13:
        {
            // Pick a random point inside the chosen cell around the player.
            actor.timers[4] = RandomUtil.between(
                    player.posX + directionOffsets[actor.state[14]][0] - ((actor.state[14] % 4 == 0 ? Constants.SIDE_CELL_W : Constants.CELL_W) >> 1),
                    player.posX + directionOffsets[actor.state[14]][0] + ((actor.state[14] % 4 == 0 ? Constants.SIDE_CELL_W : Constants.CELL_W) >> 1));
            actor.timers[5] = RandomUtil.between(
                    player.posY + directionOffsets[actor.state[14]][1] - (((actor.state[14] - 2) % 4 == 0 ? Constants.END_CELL_H : Constants.CELL_H) >> 1),
                    player.posY + directionOffsets[actor.state[14]][1] + (((actor.state[14] - 2) % 4 == 0 ? Constants.END_CELL_H : Constants.CELL_H) >> 1));
            // The point is drawn again on every tick spent in this state. Its x is kept inside
            // 1..width-1.
            if (actor.timers[4] <= 0)
            {
                actor.timers[4] = 1;
            }
            else if (actor.timers[4] >= world.width)
            {
                actor.timers[4] = world.width - 1;
            }
            // Its y is kept inside the stage's rows, inset by half the height of the first frame.
            // For example, rows 2..5, laneHeight 30 and frame height 40 give y in 81..159.
            if (actor.timers[5] >= (1 + stageRows[phase][1]) * world.laneHeight - (actor.anim.frameHeight(0) >> 1))
            {
                actor.timers[5] = (1 + stageRows[phase][1]) * world.laneHeight - (actor.anim.frameHeight(0) >> 1) - 1;
            }
            else if (actor.timers[5] <= stageRows[phase][0] * world.laneHeight + (actor.anim.frameHeight(0) >> 1))
            {
                actor.timers[5] = stageRows[phase][0] * world.laneHeight + (actor.anim.frameHeight(0) >> 1) + 1;
            }
            int dist = distance(actor.posX, actor.posY, actor.timers[4], actor.timers[5]);
            int toX = actor.timers[4] - actor.posX;
            int toY = actor.timers[5] - actor.posY;
            int speed = actor.type == 11 ? Constants.RUN_SPEED : Constants.WALK_SPEED;
            // dist > 15 keeps the divisor above zero. Speed is scaled by toX / dist so the total
            // stays near speed: speed 256, toX 30 and dist 50 give velX 153. A component within 10
            // px keeps its previous value.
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
                actor.state[5] = 15;
            }
            // Coming within ENGAGE_DIST engages at once, without the cap check of state 1. Type 8
            // never engages this way.
            if (distance(actor.posX, actor.posY, player.posX, player.posY) < Constants.ENGAGE_DIST && actor.type != 8)
            {
                activeCount++;
                actor.state[10] = 1;
                actor.state[5] = 2;
                actor.timers[6] = 40;
            }
            // timers[7] only delays the per-type choice below; the movement above still runs every
            // tick.
            if (actor.timers[7] > 0)
            {
                actor.timers[7]--;
                break;
            }
            switch (actor.type)
            {
            case 1:
                if (Math.abs(actor.posY - player.posY) < Constants.LINE_Y && Math.abs(actor.posX - player.posX) > Constants.FAR_X)
                {
                    if (RandomUtil.between(0, 12) == 0)
                    {
                        actor.state[5] = 4;
                    }
                }
                else if (RandomUtil.between(0, 50) < 4)
                {
                    actor.state[5] = 3;
                    actor.state[6] = 120;
                }
                else if (distance(actor.posX, actor.posY, player.posX, player.posY) < Constants.NEAR_DIST)
                {
                    actor.state[5] = 1;
                }
                else if (activeCount < 2)
                {
                    actor.state[5] = 1;
                }
                break;
            case 2:
                if (distance(actor.posX, actor.posY, actor.timers[4], actor.timers[5]) < Constants.NEAR_DIST)
                {
                    actor.state[5] = 1;
                }
                else if (activeCount < 2)
                {
                    actor.state[5] = 1;
                }
                break;
            case 8:
                if (RandomUtil.between(0, 50) == 0)
                {
                    // activeRanged is shared by all actors and lets only one type 8 actor enter
                    // state 19 at a time.
                    if (activeRanged <= 0)
                    {
                        actor.state[5] = 19;
                        activeRanged++;
                    }
                    else
                    {
                        actor.state[5] = 0;
                    }
                }
                else if (Math.abs(actor.posY - player.posY) < Constants.LINE_Y
                        && Math.abs(actor.posX - player.posX) > Constants.FAR_X
                        && RandomUtil.between(0, 3) == 0)
                {
                    if (activeRanged > 0)
                    {
                        actor.state[5] = 0;
                    }
                    else
                    {
                        actor.state[5] = 19;
                        activeRanged++;
                    }
                }
                break;
            case 11:
                if (RandomUtil.between(0, 50) < 7)
                {
                    actor.state[5] = 3;
                    actor.state[6] = 80;
                }
                else if (RandomUtil.between(0, 50) < 14
                        || distance(actor.posX, actor.posY, actor.timers[4], actor.timers[5]) < Constants.NEAR_DIST)
                {
                    actor.state[5] = 2;
                }
                break;
            case 12:
                if (RandomUtil.between(0, 50) < 5)
                {
                    actor.state[5] = 3;
                    actor.state[6] = 80;
                }
                else if (RandomUtil.between(0, 50) < 14
                        || distance(actor.posX, actor.posY, actor.timers[4], actor.timers[5]) < Constants.NEAR_DIST)
                {
                    actor.state[5] = 2;
                }
                break;
            default:
                break;
            }
        }
        break;
        case 14:
            // State 14 idles until state[13] falls to 1. State 15 then sees the 1 and forces a
            // move.
            if (actor.state[13] > 1)
            {
                actor.state[13] = (byte) (actor.state[13] - 1);
            }
            else
            {
                actor.state[5] = 15;
            }
            break;
        case 15:
        {
            if (actor.action != 0)
            {
                setAction(actor, 0, 0);
            }
            int choice = RandomUtil.between(0, 1);
            if (actor.state[13] == 1)
            {
                actor.state[13] = 0;
                choice = 1;
            }
            switch (choice)
            {
            case 0:
                actor.state[5] = 14;
                actor.state[13] = 30;
                break;
            case 1:
                // The target cell has been reached, so the actor returns to state 0 to plan again.
                // A state[14] of 0 is the centre cell.
                if (actor.state[14] == actor.state[11])
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                    actor.state[5] = 0;
                    actor.state[14] = 0;
                }
                else
                {
                    // Step to the next cell around the player, wrapping between 1 and 8.
                    if (actor.state[12] == 0)
                    {
                        actor.state[14] = actor.state[14] == 8 ? 1 : (byte) (actor.state[14] + 1);
                    }
                    else
                    {
                        actor.state[14] = actor.state[14] == 1 ? 8 : (byte) (actor.state[14] - 1);
                    }
                    actor.state[5] = 13;
                }
                break;
            case 2:
                actor.state[5] = 0;
                break;
            default:
                break;
            }
        }
        break;
        case 16:
            switch (actor.state[10])
            {
            case 0:
                actor.state[5] = 17;
                break;
            case 1:
                actor.state[5] = 17;
                break;
            default:
                break;
            }
            break;
        case 17:
        {
            int aligned = 0;
            // When state[18] is 1, the speed is doubled.
            int speed = actor.state[18] == 1 ? 2 * Constants.WALK_SPEED : Constants.WALK_SPEED;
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
            // The stand-off band is in screen coordinates. It is BAND_RIGHT_MIN..BAND_RIGHT_MAX
            // when the actor is right of or level with the player, and 0..BAND_LEFT_MAX otherwise.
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
            int screenX = actor.posX - world.camera.posX;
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
                // At a world edge the band cannot be reached, so the actor counts as placed.
                if (actor.posX + (actor.velX >> 6) > world.width || actor.posX + (actor.velX >> 6) < 0)
                {
                    aligned = 2;
                }
            }
            if (aligned == 2)
            {
                if (pendingAction2 == 1)
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                    break;
                }
                if (busy > 0)
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                    busy--;
                    break;
                }
                // state[9] picks the attack: mostly 0, occasionally 1, which plays action 26. Only
                // 0 is allowed once activeCount2 is 1 or more.
                actor.state[9] = (byte) (RandomUtil.between(0, 15) < 14 ? 0 : 1);
                if (activeCount2 >= 1 && actor.state[9] == 1)
                {
                    actor.state[9] = 0;
                }
                switch (actor.state[18])
                {
                case 0:
                    if (actor.state[9] == 0)
                    {
                        setAction(actor, 2, 0);
                        actor.state[8] = 0;
                    }
                    else if (actor.state[9] == 1)
                    {
                        setAction(actor, 26, 0);
                        actor.state[8] = 1;
                    }
                    break;
                case 1:
                    setAction(actor, 38, 0);
                    if (actor.state[9] == 0)
                    {
                        actor.state[8] = (byte) RandomUtil.between(0, 2);
                    }
                    else if (actor.state[9] == 1)
                    {
                        setAction(actor, 26, 0);
                        actor.state[8] = 1;
                    }
                    break;
                default:
                    break;
                }
                actor.state[9] = 0;
                actor.state[5] = 10;
            }
            // When state[18] is 1, action 38 also fires every 20 ticks, whether or not the actor
            // is in the band.
            if (actor.state[18] == 1)
            {
                if (actor.timers[6] <= 0)
                {
                    actor.timers[6] = 20;
                }
                actor.timers[6]--;
                if (actor.timers[6] <= 0)
                {
                    setAction(actor, 38, 0);
                    actor.state[8] = (byte) RandomUtil.between(0, 2);
                    actor.state[9] = 0;
                    actor.state[5] = 10;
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
                actor.state[5] = 17;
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
                    // When too close, the actor steps away from the player: dx <= 0 means the
                    // player is at or to the left, so it steps toward +x.
                    direction = dx <= 0 ? 1 : -1;
                }
                else
                {
                    direction = dx > 0 ? 1 : -1;
                }
                actor.velX = Constants.WALK_SPEED * direction;
                if (actor.posX + (actor.velX >> 6) > world.width || actor.posX + (actor.velX >> 6) < 0)
                {
                    actor.state[5] = 0;
                }
                if (actor.action != 1)
                {
                    setAction(actor, 1, 0);
                }
            }
            if (aligned == 2)
            {
                if (pendingAction2 == 1)
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                }
                else if (busy <= 0)
                {
                    setAction(actor, 27, 0);
                    actor.state[8] = 0;
                    actor.state[9] = 0;
                    actor.state[5] = 10;
                }
                else
                {
                    if (actor.action != 0)
                    {
                        setAction(actor, 0, 0);
                    }
                    busy--;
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
            int screenX = actor.posX - world.camera.posX;
            if (screenX >= bandMin && screenX <= bandMax)
            {
                actor.velX = 0;
                actor.state[9] = 0;
                if (activeCount2 >= 2 && actor.state[9] == 1)
                {
                    actor.state[9] = 0;
                }
                if (actor.state[9] == 0)
                {
                    setAction(actor, 2, 0);
                    actor.state[8] = 0;
                }
                else if (actor.state[9] == 1)
                {
                    setAction(actor, 26, 0);
                    actor.state[8] = 1;
                }
                actor.state[9] = 0;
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
                // The actor turns round and is knocked along its new facing at KNOCK_SPEED. Action
                // 37 then removes it.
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
            actor.state[2] = -1;
            turnToward(actor, 2, player);
            break;
        case 1:
            turnToward(actor, 2, player);
            break;
        case 2:
            switch (actor.type)
            {
            case 2:
                spawnIfOwned(actor, 5);
                break;
            case 3:
                // The comboStep bits make each effect fire only once: bit 4 for type 3 and bit 8
                // for type 8.
                if ((comboStep & 4) == 0)
                {
                    actionType = 9;
                    actionId = 2;
                    comboStep |= 4;
                    GameCanvas.triggerEffect(1);
                }
                // Before frame 11, the shot is created once and linked both ways with its owner.
                // It is kept at the owner's anchor 3 on every tick, and frame 5 activates it.
                if (actor.frame < 11)
                {
                    if (actor.links[1] == null)
                    {
                        Actor shot = world.templates[7].createInstance();
                        if (actor.facing == 6)
                        {
                            shot.turn(2);
                        }
                        world.addActor(6, shot);
                        shot.links = new Actor[2];
                        shot.links[1] = actor;
                        setAction(shot, 0, 0);
                        linkPair(shot);
                        actor.links[1] = shot;
                        actor.state[5] = 10;
                        if (powerLevel > 30)
                        {
                            shot.state[4] = 1;
                        }
                    }
                    alignTo(actor.links[1], actor, 3, 3, 1);
                    if (actor.frame == 5)
                    {
                        actor.links[1].activate();
                    }
                    break;
                }
                if (actor.frame == 11)
                {
                    // At frame 11 the shot is let go, and both links are cut so neither side keeps
                    // the other.
                    setAction(actor.links[1], 2, 0);
                    actor.links[1].links[1] = null;
                    actor.links[1] = null;
                    if (actor.state[10] == 1)
                    {
                        actor.state[5] = 22;
                    }
                }
                break;
            case 8:
                if (actor.frame == 0)
                {
                    if ((comboStep & 8) == 0)
                    {
                        actionType = 9;
                        actionId = 3;
                        comboStep |= 8;
                        GameCanvas.triggerEffect(1);
                    }
                    Actor shot = world.templates[9].createInstance();
                    if (actor.facing == 6)
                    {
                        shot.turn(2);
                    }
                    // The shot is placed so its anchor 3 meets the owner's anchor 3. The - binds
                    // before the <<, so the sum is shifted into 1/64 px.
                    shot.setPosition(actor.posX + actor.anim.anchorX(3) - shot.anim.anchorX(3) << 6, actor.fixedY,
                            actor.posZ + actor.anim.anchorY(3) - shot.anim.anchorY(3) << 6);
                    world.addActor(6, shot);
                    shot.links = new Actor[2];
                    shot.links[1] = actor;
                    setAction(shot, 0, 0);
                    linkPair(shot);
                    actor.links[1] = shot;
                    actor.state[5] = 10;
                }
                else if (actor.frame == 11)
                {
                    setAction(actor.links[1], 1, 0);
                    // 320 is 5 px per tick in 1/64 units.
                    actor.links[1].velX = actor.facing == 2 ? 320 : -320;
                    actor.links[1] = null;
                }
                break;
            case 11:
            case 12:
                spawnIfOwned(actor, 2);
                break;
            default:
                break;
            }
            break;
        case 3:
            if (actor.type == 3 && actor.state[18] == 1 && isFinished(actor))
            {
                setAction(actor, 39, 0);
            }
            break;
        case 4:
            if (actor.frame < 10 && actor.frame % 4 == 1)
            {
                // Frames 1, 5 and 9 each give a forward push. Shifting right and then left by 6
                // drops any fraction below a whole pixel.
                actor.velX = (actor.facing == 2 ? 2 : -2) * Constants.UNIT >> 6 << 6;
                actor.velZ = 64;
            }
            // falls through
        case 18:
        case 21:
            // A positive state[19] is a tick count that ends the action and returns the actor to
            // state 0.
            if (actor.state[19] > 0)
            {
                actor.state[19]--;
                if (actor.state[19] <= 0)
                {
                    setAction(actor, 0, 0);
                    actor.state[5] = 0;
                }
            }
            break;
        case 6:
            if (pendingAction2 != 1)
            {
                // The first actor to reach action 6 takes the hit lock and is kept in enemy. Other
                // actors stay held in states 9, 17 and 19 until action 10 changes the lock.
                enemy = actor;
                pendingAction2 = 1;
            }
            break;
        case 7:
            if (actor.frame == 0)
            {
                stepPhysicsBy(actor, (actor.facing == 2 ? 1 : -1) * 12 << 6, 0, 640);
            }
            break;
        case 9:
            break;
        case 10:
            if (actor.timers[0] == 0)
            {
                // The action runs for 20 ticks, counted in timers[0].
                actor.timers[0] = 20;
            }
            if (actor.timers[0] == 18 && pendingAction2 == 1)
            {
                // Two ticks in, the lock is set to 3 and enemy is cleared.
                pendingAction2 = 3;
                enemy = null;
            }
            actor.timers[0]--;
            if (actor.timers[0] == 0)
            {
                int nextAction = 0;
                // A type 3 actor with state[18] of 1 goes to action 39 instead of standing when it
                // is off the camera's x range or within two lane heights of the player.
                if (actor.type == 3 && actor.state[18] == 1
                        && (actor.posX > world.camera.posX + world.camera.width
                            || actor.posX < world.camera.posX
                            || distance(player.posX, player.posY, actor.posX, actor.posY) < 2 * world.laneHeight))
                {
                    nextAction = 39;
                }
                setAction(actor, nextAction, 0);
            }
            // At 10 ticks left with no health, the actor switches to action 11. Zeroing timers[0]
            // lets that action start its own 80-tick count.
            if (actor.timers[0] == 10 && actor.health[0] <= 0)
            {
                actor.timers[0] = 0;
                setAction(actor, 11, 0);
            }
            break;
        case 22:
            if (actor.health[0] > 0)
            {
                break;
            }
            // Action 22 shows death only once health is gone and the frame is 10 or later. After
            // frame 15 the actor is released but still runs the blink below.
            if (actor.frame < 10)
            {
                break;
            }
            if (actor.frame > 15)
            {
                actor.release();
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
                actor.hidden = true;
            }
            else if (actor.timers[0] % 5 >= 2)
            {
                actor.hidden = false;
                // The actor is hidden on ticks where timers[0] % 5 is 0 or 1. finishAction runs on
                // every shown tick below 50, the first time at 49.
                if (actor.timers[0] < 50)
                {
                    finishAction(actor);
                }
            }
            break;
        case 17:
            // The hit child is spawned once the charge is within CHARGE_HIT_X and no child exists
            // yet.
            if (Math.abs(dx) < Constants.CHARGE_HIT_X && actor.links[1] == null)
            {
                spawnChild(actor, 1, 30);
            }
            // The charge continues while the actor is at least CHARGE_STOP_X away and the player
            // is still ahead of its facing. Otherwise it ends with action 20.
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
                if (actor.frame < 4)
                {
                    if (actor.links[1] == null)
                    {
                        Actor carrier = world.templates[7].createInstance();
                        if (actor.facing == 6)
                        {
                            carrier.turn(2);
                        }
                        alignTo(carrier, actor, 3, 3, 1);
                        world.addActor(6, carrier);
                        carrier.links = new Actor[2];
                        setAction(carrier, 0, 0);
                        linkPair(carrier);
                        actor.links[1] = carrier;
                        actor.state[5] = 10;
                        Actor load = world.templates[10].createInstance();
                        world.addActor(6, load);
                        load.links = new Actor[2];
                        load.links[1] = carrier;
                        carrier.links[1] = load;
                        alignTo(load, carrier, 3, 4, 1);
                        activeCount2++;
                    }
                }
                else if (actor.frame == 4)
                {
                    setAction(actor.links[1], 3, 0);
                    // Use the first unused speed; refill the table once the last one is taken.
                    for (int i = 0; i < cooldowns.length; i++)
                    {
                        // A zero entry counts as already used. If every entry is zero, nothing is
                        // taken and velX is not set here.
                        if (cooldowns[i] == 0)
                        {
                            continue;
                        }
                        actor.links[1].velX = actor.links[1].facing == 2 ? cooldowns[i] : -cooldowns[i];
                        cooldowns[i] = 0;
                        // The first entry plays action 3 and every later entry plays action 4.
                        setAction(actor.links[1], i == 0 ? 3 : 4, 0);
                        if (i == cooldowns.length - 1)
                        {
                            for (int j = 0; j < cooldowns.length; j++)
                            {
                                // The refill sets entry j to (j * (5 + r) + 3) << 6, with r drawn
                                // for each entry from -3..3. The + binds before the <<, so j = 2
                                // and r = 1 give (2 * 6 + 3) << 6 = 960. Entry 0 always becomes 3
                                // << 6 = 192, so it is never zero after a refill.
                                cooldowns[j] = j * (5 + RandomUtil.between(-3, 3)) + 3 << 6;
                            }
                        }
                        break;
                    }
                    // Only the shooter's link is dropped here. The carrier still holds the load in
                    // its links[1].
                    actor.links[1] = null;
                    if (actor.state[10] == 1)
                    {
                        actor.state[5] = 22;
                    }
                }
            }
            break;
        case 27:
            break;
        case 28:
            if (isTimeUp(actor, 0))
            {
                // The partner in links[0] is removed before this actor, and then the stage
                // advances.
                world.removeActor(actor.links[0].layer, actor.links[0]);
                actor.links[0] = null;
                world.removeActor(actor.layer, actor);
                advanceStage();
            }
            break;
        case 30:
            spawnIfOwned(actor, 3);
            break;
        case 31:
            switch (actor.type)
            {
            case 11:
                if (actor.frame == 11)
                {
                    Actor effect = world.templates[10].createInstance();
                    world.addActor(effect.layer, effect);
                    if (actor.facing == 6)
                    {
                        effect.turn(2);
                    }
                    setAction(effect, 3, 0);
                    alignTo(effect, actor, 4, 3, 1);
                }
                break;
            case 12:
                if (actor.frame == 11)
                {
                    Actor effect = world.templates[10].createInstance();
                    world.addActor(effect.layer, effect);
                    if (actor.facing == 6)
                    {
                        effect.turn(2);
                    }
                    // target is borrowed to hold the effect. Once it is cleared at the end, the
                    // top of this method points it back at the player on the next tick.
                    actor.target = effect;
                    setAction(effect, 4, 0);
                    alignTo(effect, actor, 4, 3, 1);
                }
                // A spark comes every 5 frames from frame 11. It flies 3 to 8 px per tick forward
                // and -3 to 3 px per tick in y.
                if (actor.frame >= 11 && (actor.frame - 11) % 5 == 0)
                {
                    Actor spark = world.templates[10].createInstance();
                    world.addActor(spark.layer, spark);
                    if (actor.target.facing == 6)
                    {
                        spark.turn(2);
                    }
                    setAction(spark, 7, 0);
                    alignTo(spark, actor.target, 5, 5, 1);
                    int sign = spark.facing == 2 ? 1 : -1;
                    spark.velX = RandomUtil.between(sign * 3, sign * 8) << 6;
                    spark.velY = RandomUtil.between(-3, 3) << 6;
                    spark.velZ = 0;
                    linkPair(spark);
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
            // A state[15] of -1 means no dash is running. A count of n moves the actor on every
            // tick while the count is above 3. From 18 that gives 14 moving ticks; from 20, set by
            // state 3, it gives 16.
            if (actor.state[15] == -1)
            {
                actor.state[15] = 18;
            }
            actor.state[15]--;
            if (actor.state[15] > 3)
            {
                actor.velX = actor.facing == 2 ? Constants.DASH_SPEED : -Constants.DASH_SPEED;
            }
            if (actor.state[15] == 0)
            {
                setAction(actor, 0, 0);
                actor.state[15] = -1;
                actor.state[5] = 0;
            }
            break;
        case 33:
            spawnIfOwned(actor, 10);
            break;
        case 34:
            spawnIfOwned(actor, 3);
            break;
        case 35:
        case 36:
            spawnShot(actor, 2);
            break;
        case 37:
            if (isTimeUp(actor, 80))
            {
                world.removeActor(actor.links[0].layer, actor.links[0]);
                actor.links[0] = null;
                world.removeActor(actor.layer, actor);
                advanceStage();
                break;
            }
            // The action also ends once the actor is within 5 px of either world edge.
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
            if (actor.frame < 4)
            {
                if (actor.links[1] == null)
                {
                    Actor shot = world.templates[7].createInstance();
                    if (actor.facing == 6)
                    {
                        shot.turn(2);
                    }
                    world.addActor(6, shot);
                    shot.links = new Actor[2];
                    shot.links[1] = actor;
                    setAction(shot, 0, 0);
                    linkPair(shot);
                    actor.links[1] = shot;
                    actor.state[5] = 10;
                }
                alignTo(actor.links[1], actor, 3, 3, 1);
                if (actor.frame == 5)
                {
                    actor.links[1].activate();
                }
            }
            else if (actor.frame == 4)
            {
                setAction(actor.links[1], 2, 0);
                actor.links[1].links[1] = null;
                actor.links[1] = null;
            }
            if (isFinished(actor))
            {
                // state[19] becomes the vertical step direction: -1 when posY is past the middle
                // of the stage rows, otherwise 1. The >> applies to the whole sum, so rows 2 and 6
                // with laneHeight 20 give (40 + 120) >> 1 = 80.
                if (actor.state[9] == 0)
                {
                    // Head towards the middle of the stage's rows.
                    if (actor.posY > stageRows[phase][0] * world.laneHeight + stageRows[phase][1] * world.laneHeight >> 1)
                    {
                        actor.state[19] = -1;
                    }
                    else
                    {
                        actor.state[19] = 1;
                    }
                }
                if (actor.state[9] != 2 && actor.state[8] == 2)
                {
                    // Variant 2 steps 20 px that way and is then clamped to the screen.
                    stepPhysicsBy(actor, 0, actor.state[19] * 20 << 6, 0);
                    clampToScreen(actor);
                }
            }
            break;
        case 39:
            spawnShot(actor, 2);
            // The actor returns to action 38 once its speed drops below 5 px per tick.
            if (Math.abs(actor.velX) < Math.abs(320))
            {
                turnToward(actor, 2, player);
                setAction(actor, 38, 0);
                actor.state[8] = 0;
                actor.state[9] = 0;
                actor.state[5] = 10;
            }
            break;
        default:
            break;
        }
    }
}
