import javax.microedition.lcdui.Graphics;

/**
 * Something the canvas draws each frame.
 */
public interface Drawable {
    /**
     * Gravity in fx per tick squared (1/64 px). Scripts pass GRAVITY/5, so it must stay at least 5.
     */
    int GRAVITY = 32;

    void draw(Graphics g);
}
