/**
 * One thing in the world: fighter, shot, effect, door, scenery. Positions are kept twice, in
 * 1/64 px (fixed*) and in px (pos*); the methods here keep them in step. posY is the lane axis,
 * posZ the height above ground.
 */
public class Actor {
    public byte type;
    public int layer;
    public short posX, posY, posZ;
    public int fixedX, fixedY, fixedZ;
    public int velX, velY, velZ;
    /** 0 up, 2 right, 4 down, 6 left. */
    public byte facing = 2;
    public byte action;
    /** Ticks spent in the current action. */
    public int stateTime;
    public int animIndex;
    public int[][] animations;
    public byte frameIndex;
    public FrameBox sprite;
    public byte[] params;
    public short[] stats;
    public int[] timers;
    public short timer;
    public byte data;
    public Actor[] links;
    public Actor target;
    public Actor attached;
    public boolean visible = true;
    public boolean active = true;
    public short tileX = -1, tileY = -1;
    /** px the sprite reaches less than getWidth() beyond an edge. */
    public int offset;
    public boolean pending;
    public byte drawMode;
    public byte linkState;
    public byte queuedState;
    public byte variant;

    /** Box data per frame id (36 ints) and box kinds per frame id (6 bytes), shared with copies. */
    int[][] frames;
    byte[][] kinds;
    private byte timedAction = -1;

    Actor() {
        sprite = new FrameBox(this);
    }

    /** A new actor in the same pose, place and state, in no layer and with no links. */
    public Actor copy() {
        Actor a = new Actor();
        a.type = type;
        a.layer = layer;
        a.facing = facing;
        a.action = action;
        a.animations = animations;
        a.frames = frames;
        a.kinds = kinds;
        a.offset = offset;
        a.data = data;
        a.timer = timer;
        a.visible = visible;
        a.active = active;
        a.drawMode = drawMode;
        a.variant = variant;
        a.params = new byte[params.length];
        System.arraycopy(params, 0, a.params, 0, params.length);
        a.stats = new short[stats.length];
        System.arraycopy(stats, 0, a.stats, 0, stats.length);
        a.timers = new int[timers.length];
        System.arraycopy(timers, 0, a.timers, 0, timers.length);
        a.velX = velX;
        a.velY = velY;
        a.velZ = velZ;
        a.placeFixed(fixedX, fixedY, fixedZ);
        a.setFrame(animIndex, frameIndex);
        return a;
    }

    public void placeFixed(int fx, int fy, int fz) {
        fixedX = fx;
        fixedY = fy;
        fixedZ = fz;
        posX = (short) (fx >> 6);
        posY = (short) (fy >> 6);
        posZ = (short) (fz >> 6);
    }

    public void place(int px, int py, int pz) {
        placeFixed(px << 6, py << 6, pz << 6);
    }

    public void setXY(int fx, int fy) {
        placeFixed(fx, fy, fixedZ);
    }

    public void setPos(int px, int py) {
        placeFixed(px << 6, py << 6, fixedZ);
    }

    public void translate(int dx, int dy, int dz) {
        placeFixed(fixedX + dx, fixedY + dy, fixedZ + dz);
    }

    public void nudge(int dx, int dy) {
        translate(dx, dy, 0);
    }

    public void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }

    /** Turns by n quarter turns clockwise: turn(2) swaps right and left. */
    public void turn(int n) {
        facing = (byte) ((facing + 2 * n) & 7);
    }

    public void setFrame(int anim, int frame) {
        // setAction sets the frame of each new action, so a new action's tick count starts here:
        // the scripts run in the same tick must not read the count of the action before.
        if (action != timedAction) {
            timedAction = action;
            stateTime = 0;
        }
        animIndex = anim;
        int last = animations[anim].length - 1;
        frameIndex = (byte) (frame > last ? last : frame);
        showFrame();
    }

    public void init(int anim) {
        setFrame(anim, 0);
    }

    /** Next frame, back to the first after the last; also moves by the x/y velocity. */
    public void animate() {
        count();
        placeFixed(fixedX + velX, fixedY + velY, fixedZ);
        frameIndex = (byte) (frameIndex < animations[animIndex].length - 1 ? frameIndex + 1 : 0);
        showFrame();
    }

    /** One step from frame from toward to, starting over at from after to. */
    public void playForward(int from, int to) {
        count();
        int end = Math.min(to, animations[animIndex].length - 1);
        frameIndex = (byte) (frameIndex < from || frameIndex >= end ? from : frameIndex + 1);
        showFrame();
    }

    /** One step back from frame from toward to, starting over at from after to. */
    public void playBackward(int from, int to) {
        count();
        from = Math.min(from, animations[animIndex].length - 1);
        frameIndex = (byte) (frameIndex > from || frameIndex <= to ? from : frameIndex - 1);
        showFrame();
    }

    public boolean isFinished() {
        return frameIndex == animations[animIndex].length - 1;
    }

    public int getWidth() {
        return sprite.width(0);
    }

    public int getHeight() {
        return sprite.depth(0);
    }

    /** Height of the top of the body box above the ground. */
    public int depth() {
        return sprite.offsetZ(0) + sprite.depth(0);
    }

    public void activate() {
        active = true;
    }

    /** The actor no longer takes part in overlap tests; it is still drawn. */
    public void deactivate() {
        active = false;
    }

    // Counts the ticks of the current action; frames are stepped once a tick.
    private void count() {
        if (action != timedAction) {
            timedAction = action;
            stateTime = 0;
        } else {
            stateTime++;
        }
    }

    private void showFrame() {
        int id = animations[animIndex][frameIndex];
        sprite.boxes = frames[id];
        sprite.boxTypes = kinds[id];
    }
}
