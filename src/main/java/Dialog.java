import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text is wrapped to textWidth and shown one page at a time. Kind 0 centres each
 * page in the box, kind 1 draws it from the top-left corner.
 */
public final class Dialog {
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Line pitch in 1/256 of the font height; 256 is 1x. */
    public int scale = 256;
    /** [2] and [3] are the key masks that turn to the previous and the next page. */
    public int[] pageKeys = new int[4];
    /** Wrap width in pixels. */
    public int textWidth;
    /** Size of the box; a box built lower than one line grows to fit its text. */
    public int width, height;

    private int kind, boxHeight, color, shadow, background, gap;
    private String[] lines = new String[0];
    private int rows = 1, page;

    /**
     * @param color text colour, shadow the colour drawn one pixel below and right of it,
     * background the box fill (alpha 0: none), gap the extra pixels between lines
     */
    public Dialog(int kind, int w, int h, int color, int shadow, int background, int gap) {
        this.kind = kind;
        width = textWidth = w;
        height = boxHeight = h;
        this.color = color;
        this.shadow = shadow;
        this.background = background;
        this.gap = gap;
    }

    public void setText(String text) {
        lines = new String[0];
        int start = 0;
        while (start < text.length()) {
            int end = start + 1;
            int cut = -1;
            while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= textWidth) {
                if (text.charAt(end) == ' ') {
                    cut = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != ' ' && cut > start) {
                end = cut;
            }
            lines = ArrayUtil.resize(lines, lines.length, 1);
            lines[lines.length - 1] = text.substring(start, end);
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        int pitch = font.getHeight() * scale >> 8;
        rows = boxHeight < pitch ? Math.max(1, lines.length) : Math.max(1, (boxHeight + gap) / (pitch + gap));
        if (boxHeight < pitch) {
            height = rows * (pitch + gap) - gap;
        }
        page = 0;
    }

    public void clear() {
        lines = new String[0];
        page = 0;
    }

    /**
     * Turns pages: a FIRE release or the pageKeys[3] key goes on, the pageKeys[2] key goes back.
     * Returns true when the last page was shown, so a FIRE release may advance past the text.
     */
    public boolean update() {
        boolean last = (page + 1) * rows >= lines.length;
        if (!last && (GameCanvas.isKeyReleased(262176) || GameCanvas.isKeyPressed(pageKeys[3]))) {
            page++;
        } else if (page > 0 && GameCanvas.isKeyPressed(pageKeys[2])) {
            page--;
        }
        return last;
    }

    public void draw(Graphics g, int x, int y) {
        if ((background >>> 24) != 0) {
            ArrayUtil.fillRect(g, x, y, width, height, background);
        }
        g.setFont(font);
        int pitch = (font.getHeight() * scale >> 8) + gap;
        int first = page * rows;
        int n = Math.min(rows, lines.length - first);
        if (kind == 0) {
            y += height - n * pitch + gap >> 1;
        }
        for (int i = 0; i < n; i++) {
            String s = lines[first + i];
            int lx = kind == 0 ? x + (width - font.stringWidth(s) >> 1) : x;
            g.setColor(shadow);
            g.drawString(s, lx + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
            g.drawString(s, lx, y, Graphics.TOP | Graphics.LEFT);
            y += pitch;
        }
    }
}
