import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of two choices. Kinds: 0 the story gate, 1 continue after defeat, 2 the pause box,
 * 3 the main menu. UP/DOWN move the cursor, FIRE or the left soft key choose, the right soft key
 * goes back.
 */
public class Menu {
    private static final String[][] ITEMS = {
        {"Go on", "Cancel"},
        {"Continue", "Back"},
        {"Main menu", "Resume"},
        {"New game", "Continue"}};

    public byte kind;
    private int x;
    private int cursor;

    public Menu(byte kind, int x) {
        this.kind = kind;
        this.x = x;
    }

    /**
     * Returns 0 while open, 1 or 2 for the chosen line, -2 for back.
     */
    public int update() {
        int keys = GameCanvas.pressed;
        if ((keys & ImageLoader.KEY_UP) != 0) {
            cursor = cursor > 0 ? cursor - 1 : ITEMS[kind].length - 1;
        }
        if ((keys & ImageLoader.KEY_DOWN) != 0) {
            cursor = (cursor + 1) % ITEMS[kind].length;
        }
        if ((keys & (262176 | ImageLoader.KEY_LEFT_SOFT)) != 0) {
            return cursor + 1;
        }
        if ((keys & ImageLoader.KEY_RIGHT_SOFT) != 0) {
            return -2;
        }
        return 0;
    }

    public void draw(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        String[] items = ITEMS[kind];
        int line = font.getHeight() + 4;
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            w = Math.max(w, font.stringWidth(items[i]));
        }
        w += 24;
        int h = line * items.length + 8;
        int left = (GameCanvas.screenWidth - w >> 1) + x;
        int top = GameCanvas.screenHeight - h >> 1;
        g.setFont(font);
        g.setColor(0x202040);
        g.fillRect(left, top, w, h);
        g.setColor(0xffffff);
        g.drawRect(left, top, w - 1, h - 1);
        for (int i = 0; i < items.length; i++) {
            int y = top + 4 + line * i;
            if (i == cursor) {
                g.setColor(0x4060c0);
                g.fillRect(left + 2, y, w - 4, line);
                g.setColor(0xffffff);
            }
            g.drawString(items[i], left + (w >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
