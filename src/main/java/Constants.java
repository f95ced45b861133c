/**
 * Game tuning for a 240x320 screen at 20 ticks a second. Velocities and displacements are fx
 * (1/64 px, per tick for velocities); distances on screen are px unless noted.
 */
public interface Constants {
    /** Multiplier in 1/64: 64 is 1x. */
    int SCALE = 64;

    // Ring of cells around the player (px): cells 0, 4 and 8 are EDGE_X_FAR wide, 2 and 6 EDGE_Y_FAR high.
    int EDGE_X = 48;
    int EDGE_Y = 20;
    int EDGE_X_FAR = 40;
    int EDGE_Y_FAR = 16;

    // Frame and knockback velocities (fx per tick).
    int PUSH_SMALL = 128;
    int PUSH_MEDIUM = 256;
    int PUSH_LARGE = 384;
    int LIFT_SMALL = 320;
    int LIFT_LARGE = 512;
    int SHOVE = 192;
    int LUNGE = 448;
    int SWEEP = 320;
    int LEAP_DX = 384;
    int LEAP_DY = 448;
    int KNOCK_DX = 320;
    int KNOCK_DY = 256;
    int SLAM = 640;
    /** Displacement in fx for the step command. */
    int DRIFT = 512;
    /** px per tick. */
    int RISE_SPEED = 4;

    // Enemy speeds (fx per tick).
    int WALK_SPEED = 192;
    int RUN_SPEED = 320;
    int KNOCK_SPEED = 256;
    int DASH_SPEED = 640;
    /** Ground deceleration per tick. */
    int FRICTION = 24;
    /** A landing slower than this does not bounce. */
    int BOUNCE_SPEED = 384;

    // Enemy distances (px).
    int ATTACK_RANGE = 36;
    int ATTACK_RANGE_LONG = 56;
    int NEAR_X = 48;
    int NEAR_X_FAST = 64;
    int FAR_X = 96;
    int SHOT_MIN_X = 80;
    int SHOT_MAX_X = 160;
    int CHARGE_HIT_X = 40;
    int CHARGE_STOP_X = 24;
    int ALIGN_Y = 4;
    int LINE_Y = 8;
    int NEAR_DIST = 40;
    int ENGAGE_DIST = 16;

    // Screen-x bands (px from the camera's left edge).
    int BAND_RIGHT_MIN = 160;
    int BAND_RIGHT_MAX = 230;
    int BAND_LEFT_MAX = 80;
}
