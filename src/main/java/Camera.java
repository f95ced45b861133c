/**
 * The view onto the world, in world px. (x, y) is its top-left corner; it is drawn on screen at
 * (originX, originY).
 */
public class Camera {
    public int x, y, width, height;
    public int originX, originY;
    public int focusWidth;
    public boolean active, enabled = true, tracking;
    private int baseX, baseY;

    /** Where the view is drawn on screen. */
    public void setOrigin(int sx, int sy) {
        originX = baseX = sx;
        originY = baseY = sy;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        focusWidth = w / 3;
    }

    /** Shake: the view is drawn (dx, dy) away from its place. */
    public void setOffset(int dx, int dy) {
        originX = baseX + dx;
        originY = baseY + dy;
    }

    /** Moves the view centre pctX / pctY percent of the way toward (cx, cy); 100 snaps. */
    public void moveTo(int cx, int cy, int pctX, int pctY) {
        x += ease(cx - (width >> 1) - x, pctX);
        y += ease(cy - (height >> 1) - y, pctY);
    }

    private static int ease(int d, int pct) {
        int s = d * pct / 100;
        return s != 0 || d == 0 ? s : d > 0 ? 1 : -1;
    }

    public int centerX() {
        return x + (width >> 1);
    }

    public int centerY() {
        return y + (height >> 1);
    }

    public boolean isOutside(Actor a) {
        int w = a.getWidth() >> 1;
        int top = a.posY - a.posZ;
        return a.posX + w < x || a.posX - w > x + width || top < y || top - a.getHeight() > y + height;
    }
}
