import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An on-screen button. Its keyMask is the key mask a touch on it also presses.
 */
public class ImageLoader {
    public static final int PLAIN = 0;
    public static final int KEY_UP = 4100;
    public static final int KEY_DOWN = 8448;
    /** Left soft key: buttons placed bottom left. */
    public static final int KEY_LEFT_SOFT = 65536;
    /** Right soft key: buttons placed bottom right. */
    public static final int KEY_RIGHT_SOFT = 131072;

    public int keyMask;
    public Image image;
    public boolean visible = true;
    public short posX, posY;

    public ImageLoader(int keyMask, Image image) {
        this.keyMask = keyMask;
        this.image = image;
    }

    public void paint(Graphics g) {
        if (visible) {
            g.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
