import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 角色动作与界面绘制 */
public final class BattleLogic implements Updatable, Constants, Drawable
{

    public World                 world;                                         // 世界实例

    public Dialog[]              dialogs;                                       // 道具图标

    public Dialog                dialog;

    /** 当前阶段 */
    private int        phase                    = 1;

	public static String[]       animNames;


    /** 面板宽度 */
    public static final int     panelWidth  = GameCanvas.WIDTH * 9 / 10;

    /** 面板高度 */
    public static final int     panelHeight = (GameCanvas.HEIGHT - BattleLogic.ROW_H) * 11 / 12;

    /** 单个图像行高 */
    public static final int     rowHeight   = panelHeight / 10;

    /** 面板中心X坐标 */
    public static final int     centerX2    = GameCanvas.WIDTH >> 1;

    /** 面板中心Y坐标 */
    public static final int     centerY     = (GameCanvas.HEIGHT - BattleLogic.ROW_H) >> 1;

    /** 内容域X坐标 */
    public static final int     LEFT_Y      = centerX2;

    /** 内容域Y坐标 */
    public static final int     ANCHOR_Y    = centerY;

    /** 内容域宽度 */
    public static final int     screenWidth = GameCanvas.WIDTH;

    /** 图标实际尺寸 */
    public static final int     iconSize    = ArrayUtil.fontHeight * MathUtil.ratio(2, 500) >> 6;

    /** 底部副菜单Y坐标 */
    public static final int     BOTTOM_Y    = GameCanvas.HEIGHT - iconSize;

    /** 列间隔宽度 */
    public static final int     quarterWidth = GameCanvas.WIDTH / 4;

    /** 行间隔高度 */
    public static final int     tenthHeight = GameCanvas.HEIGHT / 10;

    public int                  cursor;

    /** 当前选中的行 */
    public int                     textIndex       = 0;

    /** 镜头中心x坐标 */
    private static int                 centerX         = 0;

    /** 镜头半宽 */
    private static int                 moveFlag        = 0;

    public ImageBank         group2;

    /** 输入方向 */
    private int dirX, dirY;

    /** 过渡动画进度 */
    private static int           introStep           = 0;

    /** 过渡动画总长 */
    private static int           introDelay          = 10;

    /** 过渡动画步长 */
    private static int           introSpeed          = 1;

    /** 过渡模式 */
    public int            coins;

    /** 界面滑动偏移 */
    public short          heading;

    /** 一般面板 */
    public ImageBank    dialogPanel;

    /** 闪烁计时 */
    private int                  blinkTick;

    /** 道具面板 */
    private ImageBank dialogPanel2;

    private byte effectsEnabled;

    /** 道具数量集合 */
    private short[]              itemCounts;


    /**
     * 角色动画
     * 
     * @param c
     *            角色
     */
    private void applyFrame(Actor c, int code, int sprite) {
        // The state is stored before the table lookup, so it changes even when the state has no
        // frame data and the method returns early.
        c.state = (byte) code;

        // Types 1, 3, 8, 11 and 12 share the state table at index 2. Every other type uses its own
        // type number as the index.
        int[] fs = states[c.type == 1 || c.type == 3 || c.type == 8
                || c.type == 11 || c.type == 12 ? 2 : c.type][code][0];
        if (fs == null)
            return;

        // Word 0 holds flag bits. The operands follow in the order the flags are tested below, and
        // each one present is consumed with idx++. Reordering these checks would misread every
        // later operand.
        int f = fs[0];
        int idx = 1;

        // 按输入方向转身
        if (ArrayUtil.hasFlag(f, 1))
            turnIfBlocked(c, 0, null);

        // Flag 1 turns toward the input direction and flag 1024 turns away from it.
        if (ArrayUtil.hasFlag(f, 1024))
            turnIfBlocked(c, 1, null);
        // 判断行走方向
        if (ArrayUtil.hasFlag(f, 4))
            c.velX = (c.facing == 2 ? 1 : -1) * fs[idx++];
        else if (ArrayUtil.hasFlag(f, 4096))
            c.velX = (c.facing == 2 ? -1 : 1) * fs[idx++];
        else if (ArrayUtil.hasFlag(f, 2))
            c.velX = dirX * fs[idx++];
        else if (ArrayUtil.hasFlag(f, 512))
            c.velX = (world.actors[3][0].facing == 6 ? -1 : 1) * fs[idx++];

        // 纵向移动
        if (ArrayUtil.hasFlag(f, 8))
            c.velY = fs[idx++];
        else if (ArrayUtil.hasFlag(f, 16))
            c.velY = dirY * fs[idx++];

        // 垂直速度
        if (ArrayUtil.hasFlag(f, 32))
            c.velZ = fs[idx++];

        // 切换动画
        if (ArrayUtil.hasFlag(f, 64))
            c.setAnimation(fs[idx], sprite);

        // This turn comes after the velocity is set, so a velX taken from the old facing is kept.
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
        // This uses the same type-to-table mapping as applyFrame, so both read the same state
        // rows.
        int[][][] table = states[c.type == 1 || c.type == 3 || c.type == 8
                || c.type == 11 || c.type == 12 ? 2 : c.type];
        int[] fs = table[c.state][2];
        if (fs == null)
            return;

        // This is the vertical speed before any move in this script. Case 2304 and the state 9
        // action compare against it.
        int oldY = c.velZ;
        int braek = 0;
        int hit = 0;

        int idx = 0;
        while (idx < fs.length)
        {
            // Each command word packs three fields. The low 8 bits give how many words to skip
            // when the test fails. Bits 8 to 23 give the test kind. The top byte gives the action
            // run when the test matches.
            int cmd = fs[idx++];
            int jmp = cmd & 0xFF;
            // The skip is counted from just after the command word. Because of this, a failed test
            // lands on the same word no matter how many operands it read.
            jmp += idx;
            int match = 0;

            switch (cmd & 0xFFFF00)
            {
                case 256:
                    // The hit bits come from the most recent stepPhysics call in this script. Bit
                    // 0x20 means the actor is on the ground.
                    match = (hit & fs[idx++]) != 0 ? 1 : 0;
                    break;

                case 512:
                    match = (hit & fs[idx++]) == 0 ? 1 : 0;
                    break;

                case 768:
                    {
                        // 移动一步
                        int opts = fs[idx++];
                        // The count words are consumed here so later operands stay aligned.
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
                        // Velocities use 6 fraction bits (64 = one pixel). This moves the actor
                        // once per command.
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
                        // Only actors[3][0] is kept inside the camera window.
                        if (c == world.actors[3][0])
                            clampToScreen(c);
                        // A move command has no action byte and falls through to the next command.
                        continue;
                    }

                case 1024:
                    // 跳转到另一状态的脚本
                    fs = table[fs[idx]][2];
                    // Execution restarts at word 0 of the target state's script.
                    idx = 0;
                    continue;

                case 1280:
                    // velZ >> 6 compares whole pixels per tick against the operand.
                    match = c.velZ >> 6 <= fs[idx++] ? 1 : 0;
                    break;

                case 1536:
                    {
                        // Each entry is 4 words: a time and 3 more words. On a match, idx points
                        // just past the matching time.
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
                        // This matches only once the state has run long enough and the actor is at
                        // ground level.
                        match = c.posZ == 0 ? 1 : 0;
                        idx++;
                    }
                    break;

                case 2048:
                    if (isGrounded(c))
                    {
                        // A velZ of exactly -GRAVITY counts as zero for the speed test. A zero
                        // velZ is then set back to -GRAVITY, so a grounded actor keeps its
                        // downward pull.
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
                    // This matches when vertical speed drops past zero (the peak of a jump) or
                    // falling starts from rest.
                    if ((match = oldY > 0 && c.velZ <= 0 || oldY == 0 && c.velZ < 0 ? 1
                            : 0) != 0)
                        hit = stepPhysics(c);
                    break;
                default:
                    break;
            }

            if (match != 0)
            {
				// The action runs only on a match. Actions that do not return end the script for
				// this tick at the break below.
				switch (cmd & ~0xFFFFFF) {
					case 16777216:
						this.applyFrame(c, fs[idx], 0);
						return;
					case 33554432:
						this.applyFrame(c, fs[idx], fs[idx + 1]);
						return;
					case 50331648: {
						stepPhysicsBy(c, (c.facing == 2 ? 1 : -1) * fs[idx++],
								fs[idx++], fs[idx]);
						if (c == world.actors[3][0]) {
							clampToScreen(c);
							return;
						}
						break;
					}
					case 67108864: {
						int add = fs[idx];
						// Only a request for state 9 is handled. A landing slower than
						// BOUNCE_SPEED turns it into state 10.
						if (fs[idx] == 9) {
							if (Math.abs(oldY) < Constants.BOUNCE_SPEED)
								add = 10;
							this.applyFrame(c, add, 0);
							return;
						}
						break;
					}
					case 83886080:
						// The << applies after the multiply, so the X operand is in whole pixels,
						// signed by facing. The Y and Z operands are already fixed-point.
						c.velX = (c.facing == 2 ? 1 : -1) * fs[idx++] << 6;
						c.velY = fs[idx++];
						c.velZ = fs[idx];
						break;
					case 100663296:
						this.applyFrame(c, fs[idx++], 0);
						c.attrs[5] = (byte)fs[idx];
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
		// This steps the value toward zero and clamps at zero instead of crossing it. For example,
		// value 100 with step 30 gives 70, and value 20 with step 30 gives 0. A zero value stays
		// 0.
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
        // A negative fixedZ matches neither branch, so nothing reports ground contact.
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

        // velZ is cleared whenever the whole-pixel height is unchanged, including on the ground.
        if (prevZ == c.posZ)
            c.velZ = 0;

        // Ground contact is returned as bit 0x20, which the script tests for.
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

        // This mirrors stepPhysics with a given displacement. c.velZ is still zeroed when the
        // height in pixels does not change.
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
        // The camera window is centerX ± moveFlag, capped at the world width. The lower bound is
        // raised to 6 here, while isInView uses 0.
        int maxX = centerX + moveFlag;
        int minX = centerX - moveFlag;

        if (maxX > world.width)
            maxX = world.width;
		if (minX < 6)
			minX = 6;

		int minY = world.height - 5;

		// setPosition takes fixed-point coordinates, hence the << 6. Y is kept between 4 and
		// world.height - 5.
		if (c.posY > minY)
			c.setPosition(c.fixedX, minY << 6, c.fixedZ);
		else if (c.posY < 4)
			c.setPosition(c.fixedX, 4 << 6, c.fixedZ);

		if (c.posX > maxX)
			c.setPosition(maxX << 6, c.fixedY, c.fixedZ);
		else if (c.posX < minX)
			c.setPosition(minX << 6, c.fixedY, c.fixedZ);
	}

	/**
     * 是否在镜头范围内
     */
    private boolean isInView(Actor c) {
        int maxX = centerX + moveFlag;
        int minX = centerX - moveFlag;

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
        // The result keeps only whole pixels. The >> 6 shift rounds toward negative infinity, so a
        // velX of -1 becomes -64.
        int dx = c.velX >> 6;

        // An actor already past an edge is let move inward without a limit.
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
        int minY = phaseRows[phase][0] * world.tileSize;
        // The +1 includes the bottom row. For example, rows 2 to 4 with tileSize 16 allow Y from
        // 32 to 80.
        int maxY = (phaseRows[phase][1] + 1) * world.tileSize;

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
     * @param l
     *            需要面向角色
     */
    private boolean turnIfBlocked(Actor c, int f, Actor l) {
        boolean result = false;

        // Mode 0 faces the input direction and mode 1 faces away from it. Only mode 2 reads l, so
        // l may be null otherwise. Facing 2 moves toward +X and facing 6 toward -X.
        switch (f)
        {
            case 0:
                if (dirX != 0
                        && (c.facing == 2 && dirX < 0 || c.facing == 6
                                && dirX > 0))
                {
                    c.turn(2);
                    result = true;
                }
                break;
            case 1:
                if (dirX != 0
                        && (c.facing == 6 && dirX < 0 || c.facing == 2
                                && dirX > 0))
                {
                    c.turn(2);
                    result = true;
                }
                break;
            case 2:
                if (c.posX > l.posX && c.facing == 2 || c.posX < l.posX && c.facing == 6)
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
                (c.posX < world.viewport.posX
                && c.facing == 6 || c.posX > world.viewport.posX + world.viewport.width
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

        // The << covers the whole sum, placing the effect above the top of keep's sprite.
        Actor c = world.templates[4].copy();
        c.setAnimationSet(animId);
        c.setPosition(keep.fixedX, keep.fixedY,
                keep.posZ + keep.sprite.height(0) + c.sprite.offset(0) << 6);
        world.addActor(8, c);
        c.solid = false;
        c.links = new Actor[1];
			c.links[0] = keep;
			// keep.links needs at least two slots. Slot 0 holds the follower and slot 1 holds this
			// effect.
			keep.links[1] = c;
		c.variant = (byte) imgId;
    }

    /**
     * 生成跟随角色的精灵
     */
    private final void attachFollower(Actor c) {
        Actor d = world.templates[6].copy();
        d.setPosition(c.posX << 6, c.posY << 6, 0);
        world.addActor(4, d);
        // Links are only created when missing, so an existing slot 1 link survives.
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
    private static void updateFollower(Actor c) {
        if (c.type != 6)
            return;

        if (c.links[0] != null)
        {
            c.setPosition(c.links[0].fixedX, c.links[0].fixedY, 0);
            // The follower stays at ground level under its target. It uses frame 1 while the
            // target is airborne.
            if (c.links[0].posZ > 0)
                c.setAnimation(0, 1);
            else
                c.setAnimation(0, 0);
        }
    }

    private final void updateFollowers()
    {
        for (int i = world.actors[4].length - 1; i >= 0; i--)
            updateFollower(world.actors[4][i]);
    }

    /**
     * 上下黑边过渡
     */
    private void drawLetterbox(Graphics g) {
        // Mode 2 grows the bars as introStep rises, while other modes shrink them.
        int s = (70 * Constants.SCALE >> 6)
                * (coins == 2 ? introStep : introDelay - introStep) / introDelay;

        ArrayUtil.fillRect(g, 0, 0, GameCanvas.WIDTH, s, 0xFF000000);
        ArrayUtil.fillRect(g, 0, GameCanvas.HEIGHT - s, GameCanvas.WIDTH, s, 0xFF000000);

        // The step advances after drawing, so the final frame is drawn before mode 1 resets.
        if (introStep < introDelay)
        {
            introStep += introSpeed;
            return;
        }
        // Only mode 1 clears itself. Mode 2 keeps the bars drawn.
        if (coins == 1)
            coins = 0;
    }

    /**
     * 道具面板
     */
    private void drawItemPanel(Graphics g) {
        if (dialogPanel != null) {
            drawFramedBox(g, dialogPanel, 2, 0,
                    centerX2, centerY,
					panelWidth, panelHeight);

            int[] dd = ArrayUtil.layoutRows(panelHeight, 8, 8, 1);
            int x = centerX2 - (panelWidth >> 1);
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

                dialogs[_i].paint(g,
                        dd[1] + header + (dd[1] >> 1),
						top + (dd[1] + dd[2]) * (_i + 1) - (ArrayUtil.fontHeight >> 1));

                dialogPanel2.drawAnchored(g, 10, right, top + (dd[1] + dd[2])
								* (_i + 1), 0, 0, 0, 3);
                ArrayUtil.drawDigits(g, dialogPanel2, '0', 1, String.valueOf(itemCounts[_i]),
						tx,
						top + (dd[1] + dd[2]) * (_i + 1)
								- (dialogPanel2.height(0) >> 1));
            }

            int line = top + (dd[1] + dd[2]) * 6 + dd[1];
            // 画分割线
            ArrayUtil.tileImage(g, dialogPanel.images[0], x, line, panelWidth,
                    dialogPanel.height(0), 0);
            dialog.paint(g,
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
        int left = (GameCanvas.WIDTH - group2.width(0x0002) >> 1);
        int top = GameCanvas.HEIGHT - group2.height(0x0002);
        int right = GameCanvas.WIDTH - group2.width(0x0001);
        int bottom_3 = GameCanvas.HEIGHT - group2.height(0x0001);
        int bottom = GameCanvas.HEIGHT - group2.height(0x0001);
        // 在屏幕左侧
        if (GameCanvas.widgets[1].visible && GameCanvas.widgets[1].posX < 60
                || GameCanvas.widgets[3].visible && GameCanvas.widgets[3].posX < 40
                || GameCanvas.widgets[0].visible && GameCanvas.widgets[0].posX < 40
                || GameCanvas.widgets[2].visible && GameCanvas.widgets[2].posX < 40)
            group2.draw(g, 1, 0, bottom, 0);
        // 在屏幕右侧
        if (GameCanvas.widgets[1].visible && GameCanvas.widgets[1].posX > 60
                || GameCanvas.widgets[3].visible && GameCanvas.widgets[3].posX > 40
                || GameCanvas.widgets[0].visible && GameCanvas.widgets[0].posX > 40
                || GameCanvas.widgets[2].visible && GameCanvas.widgets[2].posX > 40)
            group2.draw(g, 1, right, bottom_3, 2);

        int middle = top + heading;
        if (GameCanvas.widgets[4].visible)
            group2.draw(g, 2, left, middle, 0);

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
        // heading is this frame's offset and off is the previous frame's. Moving by the difference
        // makes the total shift equal heading. For example, delay 10, speed 1, mode 3 and step 4
        // give 26 - 19, a move of 7.
        heading = (short) (65 * (coins == 3 ? introStep
                : introDelay - introStep)
                / introDelay);
        int off = (short) (65 * (coins == 3 ? introStep - introSpeed
                : introDelay - introStep + introSpeed)
                / introDelay);
        // On the first frame off falls outside 0 to 65, and only mode 3 shifts by the full
        // heading.
        if (off >= 0 && off <= 65)
        {
            GameCanvas.widgets[4].posY += heading - off;
            GameCanvas.widgets[6].posY += heading - off;
            GameCanvas.widgets[5].posY += heading - off;
        }
        else if (coins == 3)
        {
            GameCanvas.widgets[4].posY += heading;
            GameCanvas.widgets[6].posY += heading;
            GameCanvas.widgets[5].posY += heading;
        }

        if (introStep < introDelay)
        {
            introStep += introSpeed;
            return;
        }
        coins = 0;
    }

    /**
     * 状态栏
     */
    private void drawStatusBar(Graphics g) {
        group2.draw(g, 0, 0, 0 - heading, 0);

        Actor boss = world.actors[3][0];
        // stats[0] is read as a percentage of the bar width.
        ArrayUtil.drawRegion(g, group2.images[5], 0, 0,
                group2.width(5) * boss.stats[0] / 100,
                group2.height(5), 74,
                0 - heading + 14, 0);
        // stats[1] fills from the bottom. For example, 75 on a 40-pixel image hides the top 10
        // rows and draws 30 rows lowered by 10.
        ArrayUtil.drawRegion(g, group2.images[4], 0,
                group2.height(4) * (100 - boss.stats[1]) / 100,
                group2.width(4),
                group2.height(4) - group2.height(4) * (100 - boss.stats[1]) / 100, 51,
                0 - heading + 11 + group2.height(4) * (100 - boss.stats[1]) / 100,
                0);
        if (boss.stats[1] >= 100)
            group2.draw(g, 3, 62, 0 - heading
							+ 10, 0);
        // 中毒状态闪烁提示
        if (boss.stats[3] > 0 && blinkTick % 4 < 2)
            ArrayUtil.drawText(g, "中毒了!", 2, 0 + group2.height(0), 0xFF00FF00, 0, 0);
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

        // This is the edge length between corners. The edges use images[0] with thickness
        // height(0), and corners are drawn last to cover the joins.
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
        // The first slice absorbs the remainder. For example, height 10 and count 3 give slices of
        // 4, 3 and 3 rows at offsets 0, 4 and 7. Each slice is drawn at num/den of its height.
        int slice = image.getHeight() / count;
        int rest = image.getHeight() % count;
        ArrayUtil.drawClip(g, image, 0, 0, image.getWidth(), (slice + rest) * num / den, x, y);
        for (int i = 1; i < count; i++) {
            ArrayUtil.drawClip(g, image, 0, rest + slice * i, image.getWidth(), slice * num / den, x, y + rest + slice * i);
        }
    }
}
