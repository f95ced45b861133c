import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A growing list of images drawn by index. */
public final class ImageBank {
    public Image[] images = new Image[0];

    public void add(Image img) {
        Image[] old = images;
        images = new Image[old.length + 1];
        System.arraycopy(old, 0, images, 0, old.length);
        images[old.length] = img;
    }

    public int width(int i) {
        return images[i].getWidth();
    }

    public int height(int i) {
        return images[i].getHeight();
    }

    /** Draws image i with its top-left corner at (x, y), turned by the Sprite transform. */
    public void draw(Graphics g, int i, int x, int y, int transform) {
        g.drawRegion(images[i], 0, 0, width(i), height(i), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws image i placed in the area (x, y, w, h) by anchor. */
    public void drawAnchored(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
        ArrayUtil.drawImageArea(g, images[i], x, y, w, h, transform, anchor);
    }

    public void drawFrameAt(Graphics g, int i, int x, int y) {
        draw(g, i, x, y, 0);
    }
}
