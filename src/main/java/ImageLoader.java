import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An on-screen button. Its kind is the key mask a touch on it also presses.
 */
public class ImageLoader {
    public static final int PLAIN = 0;
    public static final int KEY_UP = 4100;
    public static final int KEY_DOWN = 8448;
    /** Left soft key: buttons placed bottom left. */
    public static final int KEY_BACK = 65536;
    /** Right soft key: buttons placed bottom right. */
    public static final int KEY_OK = 131072;
    public static final int typeA = PLAIN;
    public static final int typeB = KEY_BACK;
    public static final int typeC = KEY_OK;

    public int kind;
    public Image image;
    public boolean visible = true;
    public short posX, posY;

    public ImageLoader(int kind, Image image) {
        this.kind = kind;
        this.image = image;
    }

    public void paint(Graphics g) {
        if (visible) {
            g.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
