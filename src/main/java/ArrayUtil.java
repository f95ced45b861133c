import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pak access, array resizing and drawing helpers.
 *
 * A pak is a table of n + 1 big-endian ints followed by the entries: entry i holds the bytes
 * from offset[i] to offset[i + 1], both counted from the start of the file. Image entries are
 * PNG files, text entries plain UTF-8.
 */
public final class ArrayUtil {
    /** Loading percentage shown while a state loads. */
    public static int progress;
    /** Line height of the small font, in pixels. */
    public static final int lineSpacing = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

    private static String pak;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Names the pak that loadImage reads from. */
    public static void openPak(String path) {
        pak = path;
    }

    public static void closePak() {
        pak = null;
    }

    public static Image loadImage(int idx) {
        byte[] data = readEntry(pak, idx);
        return Image.createImage(data, 0, data.length);
    }

    /** Reads entry idx of the pak at path. */
    public static byte[] readEntry(String path, int idx) {
        InputStream in = ArrayUtil.class.getResourceAsStream(path);
        try {
            DataInputStream data = new DataInputStream(in);
            int pos = data.skipBytes(idx << 2) + 8;
            int start = data.readInt();
            byte[] entry = new byte[data.readInt() - start];
            data.skipBytes(start - pos);
            data.readFully(entry);
            data.close();
            return entry;
        } catch (IOException e) {
            throw new RuntimeException(path + " " + idx + ": " + e);
        }
    }

    public static String toText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Splits s at every sep; CLDC has no String.split. */
    public static String[] split(String s, char sep) {
        String[] parts = new String[0];
        int start = 0;
        for (int end; (end = s.indexOf(sep, start)) >= 0; start = end + 1) {
            parts = resize(parts, parts.length, 1);
            parts[parts.length - 1] = s.substring(start, end);
        }
        parts = resize(parts, parts.length, 1);
        parts[parts.length - 1] = s.substring(start);
        return parts;
    }

    /**
     * Returns a copy of a with delta elements inserted (delta > 0) or removed (delta < 0) at pos.
     */
    public static String[] resize(String[] a, int pos, int delta) {
        String[] b = new String[a.length + delta];
        move(a, b, a.length, pos, delta);
        return b;
    }

    public static byte[] resize(byte[] a, int pos, int delta) {
        byte[] b = new byte[a.length + delta];
        move(a, b, a.length, pos, delta);
        return b;
    }

    public static short[][] resize(short[][] a, int pos, int delta) {
        short[][] b = new short[a.length + delta][];
        move(a, b, a.length, pos, delta);
        return b;
    }

    private static void move(Object a, Object b, int n, int pos, int delta) {
        System.arraycopy(a, 0, b, 0, pos);
        int from = pos + Math.max(0, -delta);
        System.arraycopy(a, from, b, pos + Math.max(0, delta), n - from);
    }

    /** True when v has any bit of mask. */
    public static boolean hasFlag(int v, int mask) {
        return (v & mask) != 0;
    }

    /** The midpoint of lo..hi. */
    public static int midpoint(int lo, int hi) {
        return lo + hi >> 1;
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        g.setColor(argb);
        g.fillRect(x, y, w, h);
    }

    /** Draws s with its anchor point at (x, y). outline is unused; callers pass 0. */
    public static void drawText(Graphics g, String s, int x, int y, int argb, int outline, int anchor) {
        drawText(g, s, argb, outline, x, y, 0, 0, 0, anchor);
    }

    /**
     * Draws s placed in the area (x, y, w, h) by anchor, pad pixels in from its edges, in the
     * font of selectFont. outline is unused; callers pass 0.
     */
    public static void drawText(Graphics g, String s, int argb, int outline, int x, int y, int w, int h, int pad, int anchor) {
        g.setFont(font);
        g.setColor(argb);
        g.drawString(s, alignOffset(font.stringWidth(s), x + pad, w - 2 * pad, anchor & 13),
                alignOffset(font.getHeight(), y + pad, h - 2 * pad, anchor & 50), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int transform) {
        g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawClip(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy) {
        drawRegion(g, img, sx, sy, sw, sh, dx, dy, 0);
    }

    /** Repeats img, turned by the Sprite transform, over the rect (x, y, w, h). */
    public static void tileImage(Graphics g, Image img, int x, int y, int w, int h, int transform) {
        int tw = img.getWidth();
        int th = img.getHeight();
        if ((transform & 4) != 0) {
            tw = th;
            th = img.getWidth();
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = x; tx < x + w; tx += tw) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws img, turned by the Sprite transform, placed in the area (x, y, w, h) by anchor. */
    public static void drawImageArea(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        if ((transform & 4) != 0) {
            iw = ih;
            ih = img.getWidth();
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
                alignOffset(iw, x, w, anchor & 13), alignOffset(ih, y, h, anchor & 50), Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the characters of s as bank images (char - base), gap pixels apart. */
    public static void drawDigits(Graphics g, ImageBank bank, char base, int gap, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int k = s.charAt(i) - base;
            bank.draw(g, k, x, y, 0);
            x += bank.width(k) + gap;
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Start of a span of length size in [start, start + extent]: centred for HCENTER or VCENTER,
     * at the far end for RIGHT or BOTTOM, else at start.
     */
    public static int alignOffset(int size, int start, int extent, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER)) != 0) {
            return start + (extent - size >> 1);
        }
        if ((anchor & (Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            return start + extent - size;
        }
        return start;
    }

    /** Sets the font size (Font.SIZE_*) used by drawText. */
    public static void selectFont(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    /**
     * Cuts total into n cells of pitch total / n, each split cell : gap = a : b. Returns
     * {margin, cell, gap}; the margin centres the n cells in total.
     */
    public static int[] layoutRows(int total, int n, int a, int b) {
        int pitch = total / n;
        int cell = pitch * a / (a + b);
        return new int[]{(total - pitch * n) >> 1, cell, pitch - cell};
    }
}
