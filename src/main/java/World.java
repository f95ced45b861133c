/*
 * Holds the current scene's actors in ten layer rows, the actor templates read once at
 * construction, the scene's map records and the camera, and draws them all as coloured boxes. The
 * constructor and loadMap both read a text resource through lines(), which turns each line into an
 * int row whose first value is the tag letter. loadMap returns the 'R' records instead of keeping
 * them, and the caller passes them to setRecords, which pairs each record with a used flag that
 * markTile sets and unusedRecords reads. draw clamps the camera, steps some layer 8 actors, then
 * calls paint, which orders every actor by fixedY before drawing.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The actors of the current scene in ten layers, the actor templates, the scene's records and
 * the camera. Templates come from /actors.txt, scenes from /maps/N.txt: plain text, one record
 * a line, a tag letter then ints, '#' starts a comment.
 */
public class World {
    /** Each row holds exactly its actors; add and remove reallocate it. */
    public Actor[][] layers = new Actor[10][];
    /**
     * One template per 'T' line of /actors.txt, in file order, so a template's index is its
     * position in that file.
     */
    public Actor[] templates;
    /** One ready copy of each template, used where a single instance is shared (the marker). */
    public Actor[] sharedSlots;
    /**
     * Set by an 'M' map record; laneHeight is always set equal to tileHeight.
     */
    public int tileWidth, tileHeight, laneHeight;
    /**
     * In pixels: the map's size in tiles times the tile size.
     */
    public int width, height;
    public Camera camera = new Camera();
    /**
     * Parallel to used: setRecords replaces both together, so they always have the same length.
     */
    private short[][] records = new short[0][];
    private boolean[] used = new boolean[0];
    /**
     * Tile rows of the walkable lane, both ends included, so the lane spans laneBottom - laneTop +
     * 1 rows.
     */
    private int laneTop, laneBottom;
    /**
     * Cached by getViewImage and rebuilt only when the camera size changes.
     */
    private Image view;

    public World() {
        // Rows start as empty arrays rather than null, so every loop over layers[l].length works
        // before anything is added.
        for (int i = 0; i < 10; i++)
            layers[i] = new Actor[0];
        Vector list = lines("/actors.txt");
        Vector made = new Vector();
        Actor t = null;
        Vector frames = null, anims = null;
        // Runs one step past the last line and feeds a made-up {'T'} there, so the final template
        // is closed by the same code as the others. With three lines, i = 3 closes the open
        // template and then breaks at the check below.
        for (int i = 0; i <= list.size(); i++) {
            int[] v = i < list.size() ? (int[]) list.elementAt(i) : new int[]{'T'};
            // A 'T' line only closes a template when one is open, so the first 'T' of the file
            // closes nothing.
            if (v[0] == 'T' && t != null) {
                // An 'F' line carries its tag, then 36 frame values (v[1]..v[36]), then six kind
                // bytes (v[37]..v[42]), so it needs at least 43 values.
                t.frames = new int[frames.size()][];
                t.kinds = new byte[frames.size()][6];
                for (int k = 0; k < t.frames.length; k++) {
                    int[] f = (int[]) frames.elementAt(k);
                    t.frames[k] = new int[36];
                    System.arraycopy(f, 1, t.frames[k], 0, 36);
                    for (int b = 0; b < 6; b++)
                        t.kinds[k][b] = (byte) f[37 + b];
                }
                // An 'A' line is everything after its tag, copied whole, so animations can have
                // any length.
                t.animations = new int[anims.size()][];
                for (int k = 0; k < t.animations.length; k++) {
                    int[] a = (int[]) anims.elementAt(k);
                    t.animations[k] = new int[a.length - 1];
                    System.arraycopy(a, 1, t.animations[k], 0, a.length - 1);
                }
                // Runs only after frames and animations are filled in.
                t.init(0);
                made.addElement(t);
                t = null;
            }
            if (i == list.size())
                break;
            // A 'T' line gives type in v[2], layer in v[3], offset in v[4], and the sizes of
            // params, stats and timers in v[5] to v[7]. A later 'S' or 'P' line with more values
            // than these sizes throws on the array store.
            if (v[0] == 'T') {
                t = new Actor();
                t.type = (byte) v[2];
                t.layer = v[3];
                t.offset = v[4];
                t.params = new byte[v[5]];
                t.stats = new short[v[6]];
                t.timers = new int[v[7]];
                frames = new Vector();
                anims = new Vector();
            } else if (v[0] == 'S') {
                // 'S' values fill stats from index 0 and are cut down to short.
                for (int k = 1; k < v.length; k++)
                    t.stats[k - 1] = (short) v[k];
            } else if (v[0] == 'P') {
                for (int k = 1; k < v.length; k++)
                    t.params[k - 1] = (byte) v[k];
            } else if (v[0] == 'F') {
                frames.addElement(v);
            } else if (v[0] == 'A') {
                anims.addElement(v);
            }
        }
        templates = new Actor[made.size()];
        made.copyInto(templates);
        // Each template gets one copy of its own, at the same index.
        sharedSlots = new Actor[templates.length];
        for (int i = 0; i < templates.length; i++)
            sharedSlots[i] = templates[i].copy();
    }

    /**
     * Empties the world and reads scene map; the loading progress goes from progressBefore to
     * progressAfter.
     */
    public short[][] loadMap(int map, int progressBefore, int progressAfter) {
        // Progress goes to progressBefore before the file is read and to progressAfter once
        // parsing ends.
        ArrayUtil.progress = progressBefore;
        for (int i = 0; i < 10; i++)
            layers[i] = new Actor[0];
        Vector list = lines("/maps/" + map + ".txt");
        Vector recs = new Vector();
        for (int i = 0; i < list.size(); i++) {
            int[] v = (int[]) list.elementAt(i);
            // 'M' line: tile width, tile height, map width and height in tiles, then the lane's
            // top and bottom rows. For example, M 16 16 40 10 5 8 gives width 640 and height 160.
            if (v[0] == 'M') {
                tileWidth = v[1];
                tileHeight = laneHeight = v[2];
                width = v[3] * tileWidth;
                height = v[4] * tileHeight;
                laneTop = v[5];
                laneBottom = v[6];
            } else if (v[0] == 'R') {
                short[] r = new short[5];
                for (int k = 0; k < 5; k++)
                    r[k] = (short) v[k + 1];
                recs.addElement(r);
            }
        }
        short[][] out = new short[recs.size()][];
        recs.copyInto(out);
        ArrayUtil.progress = progressAfter;
        return out;
    }

    /** Keeps the records; cols x rows, the first screen's window in tiles, limits nothing. */
    public void setRecords(short[][] recs, int cols, int rows) {
        // Every record starts out not used.
        records = recs;
        used = new boolean[recs.length];
    }

    /**
     * The unused records, all of them: enterMap asks once, from the screen's centre, and nothing
     * asks again as the camera moves, while the story's marker targets (BattleLogic.stepRecords)
     * lie up to column 67, beyond the first screen.
     */
    public short[][] unusedRecords(int cx, int cy, int halfCols, int halfRows) {
        Vector found = new Vector();
        // Keeps the records' original order.
        for (int i = 0; i < records.length; i++) {
            if (!used[i])
                found.addElement(records[i]);
        }
        short[][] out = new short[found.size()][];
        found.copyInto(out);
        return out;
    }

    public void markTile(int col, int row) {
        // Marks every record on the tile, not only the first, so duplicates on one tile are all
        // used together.
        for (int i = 0; i < records.length; i++) {
            if (records[i][1] == col && records[i][2] == row)
                used[i] = true;
        }
    }

    /** Brings every actor's px position and frame boxes in step with its 1/64 px position. */
    public void refresh() {
        for (int l = 0; l < 10; l++) {
            for (int i = 0; i < layers[l].length; i++) {
                Actor a = layers[l][i];
                // Runs over all ten layers, calling placeFixed and then setFrame for each actor.
                a.placeFixed(a.fixedX, a.fixedY, a.fixedZ);
                a.setFrame(a.animIndex, a.frameIndex);
            }
        }
    }

    public void addActor(int layer, Actor a) {
        // Appends at the end of the row without checking for duplicates, so adding an actor twice
        // leaves two entries.
        Actor[] row = new Actor[layers[layer].length + 1];
        System.arraycopy(layers[layer], 0, row, 0, row.length - 1);
        row[row.length - 1] = a;
        layers[layer] = row;
    }

    /**
     * Uses the actor's own layer field to choose the row.
     */
    public void addActor(Actor a) {
        addActor(a.layer, a);
    }

    public void removeActor(int layer, Actor a) {
        Actor[] row = layers[layer];
        // Scans from the end, so only the last entry equal to a is removed. If a is not in the
        // row, the row is left unchanged.
        for (int i = row.length - 1; i >= 0; i--) {
            if (row[i] == a) {
                Actor[] left = new Actor[row.length - 1];
                System.arraycopy(row, 0, left, 0, i);
                System.arraycopy(row, i + 1, left, i, left.length - i);
                layers[layer] = left;
                return;
            }
        }
    }

    /**
     * If a.layer no longer names the row that holds a, nothing is removed.
     */
    public void removeActor(Actor a) {
        removeActor(a.layer, a);
    }

    /**
     * Indices into list of the active actors whose box boxB overlaps a's box boxA, leaving out a
     * and index skip. With flat the height (z) is not compared; with shown hidden actors are left
     * out.
     */
    public byte[] findOverlaps(Actor a, int boxA, Actor[] list, int boxB, int skip, boolean flat, boolean shown) {
        byte[] found = new byte[0];
        FrameBox s = a.sprite;
        // Each box's corner is the actor's position plus that box's offset on each axis.
        int x = a.posX + s.offsetX(boxA), y = a.posY + s.offsetY(boxA), z = a.posZ + s.offsetZ(boxA);
        for (int i = 0; i < list.length; i++) {
            Actor c = list[i];
            // skip is compared to an index, so -1 skips nothing. && binds tighter than ||, so
            // hidden actors are dropped only when shown is true.
            if (c == a || i == skip || !c.active || shown && !c.visible)
                continue;
            FrameBox t = c.sprite;
            int cx = c.posX + t.offsetX(boxB), cy = c.posY + t.offsetY(boxB), cz = c.posZ + t.offsetZ(boxB);
            // Half-open ranges: boxes that only touch do not overlap. With x = 0 and width 10, a
            // box at cx = 10 fails cx < x + 10.
            if (x < cx + t.width(boxB) && cx < x + s.width(boxA) && y < cy + t.height(boxB) && cy < y + s.height(boxA)
                    && (flat || z < cz + t.depth(boxB) && cz < z + s.depth(boxA))) {
                found = ArrayUtil.resize(found, found.length, 1);
                found[found.length - 1] = (byte) i;
            }
        }
        return found;
    }

    /** The view centred on (cx, cy), rendered into an image the size of the camera. */
    public Image getViewImage(int cx, int cy) {
        if (view == null || view.getWidth() != camera.width || view.getHeight() != camera.height)
            view = Image.createImage(camera.width, camera.height);
        // Turns the centre into the top-left point: with a camera 176 wide and cx = 300, the view
        // starts at x = 212.
        paint(view.getGraphics(), cx - (camera.width >> 1), cy - (camera.height >> 1));
        return view;
    }

    /** Keeps the camera inside the world, steps the hit effects and draws the view. */
    public void draw(Graphics g) {
        // Keeps camera.x within 0..width - camera.width. When the world is narrower than the
        // camera, the max gives 0.
        camera.x = Math.max(0, Math.min(camera.x, width - camera.width));
        camera.y = Math.max(0, Math.min(camera.y, height - camera.height));
        // Only type 4 actors in layer 8 whose animIndex is not 1 and that are not finished are
        // animated here, once per draw.
        for (int i = layers[8].length - 1; i >= 0; i--) {
            Actor a = layers[8][i];
            if (a.type == 4 && a.animIndex != 1 && !a.isFinished())
                a.animate();
        }
        paint(g, camera.x - camera.originX, camera.y - camera.originY);
    }

    // Ground and actors as coloured boxes; (ox, oy) is the world point at the screen's top left.
    private void paint(Graphics g, int ox, int oy) {
        int w = camera.width, h = camera.height;
        g.setClip(0, 0, w, h);
        g.setColor(0x303848);
        g.fillRect(0, 0, w, h);
        g.setColor(0x6a5a40);
        // The lane band, from the top of laneTop down through the whole of laneBottom.
        g.fillRect(0, laneTop * tileHeight - oy, w, (laneBottom - laneTop + 1) * tileHeight);
        g.setColor(0x5e5038);
        // Starts at the first column on screen and darkens the even columns, so the stripes stay
        // fixed to the world as the view scrolls.
        for (int c = ox / tileWidth; c * tileWidth < ox + w; c++) {
            if ((c & 1) == 0)
                g.fillRect(c * tileWidth - ox, laneTop * tileHeight - oy, tileWidth, (laneBottom - laneTop + 1) * tileHeight);
        }
        g.setColor(0x101010);
        g.drawRect(-ox, -oy, width - 1, height - 1);
        // Counts all actors first so the draw order array can be made at its full size.
        int n = 0;
        for (int l = 0; l < 10; l++)
            n += layers[l].length;
        Actor[] order = new Actor[n];
        n = 0;
        for (int l = 0; l < 10; l++) {
            for (int i = 0; i < layers[l].length; i++) {
                Actor a = layers[l][i];
                // Type 6 actors in layer 4 are drawn at once as a 20 by 6 ellipse centred on their
                // position. They stay out of the sorted list, so they lie under every other actor.
                if (l == 4 && a.type == 6) {
                    if (a.visible) {
                        g.setColor(0x202020);
                        g.fillArc(a.posX - 10 - ox, a.posY - 3 - oy, 20, 6, 0, 360);
                    }
                    continue;
                }
                // Insertion sort on fixedY. The strict > keeps actors with equal fixedY in layer
                // order and then row order, and larger fixedY is drawn later, on top.
                int k = n++;
                for (; k > 0 && order[k - 1].fixedY > a.fixedY; k--)
                    order[k] = order[k - 1];
                order[k] = a;
            }
        }
        for (int i = 0; i < n; i++) {
            Actor a = order[i];
            if (!a.visible)
                continue;
            FrameBox s = a.sprite;
            int x = a.posX + s.offsetX(0) - ox;
            // Box 0 is drawn as a rectangle whose height is its depth, raised by posZ and the
            // box's z offset above the ground point posY.
            int y = a.posY - a.posZ - s.offsetZ(0) - s.depth(0) - oy;
            g.setColor(COLORS[a.type % COLORS.length]);
            g.fillRect(x, y, s.width(0), s.depth(0));
            g.setColor(0);
            g.drawRect(x, y, s.width(0) - 1, s.depth(0) - 1);
            // A 5 px stroke from posX shows facing: to the left when facing is 6, otherwise to the
            // right.
            g.drawLine(a.posX - ox, y + 3, a.posX + (a.facing == 6 ? -5 : 5) - ox, y + 3);
            // Box 2 is outlined only when its type is set: red for type 1, blue for any other
            // value.
            if (s.boxTypes[2] != 0) {
                g.setColor(s.boxTypes[2] == 1 ? 0xff2020 : 0x20a0ff);
                g.drawRect(a.posX + s.offsetX(2) - ox, a.posY - a.posZ - s.offsetZ(2) - s.depth(2) - oy,
                        s.width(2), s.depth(2));
            }
        }
    }

    /**
     * 23 colours, chosen by type modulo the table's length.
     */
    private static final int[] COLORS = {0x3070f0, 0xc04040, 0xd08030, 0x903090, 0xffff80, 0x40d040, 0x202020,
            0xe0e0e0, 0x808080, 0xff8000, 0xffe000, 0xa02020, 0x602080, 0x90c0ff, 0x507040, 0x707070,
            0xe0c0a0, 0xf0a0c0, 0x806040, 0xc0a0f0, 0x40a0a0, 0xa0a040, 0xffffff};

    // The records of a text resource: per line the tag letter, then the ints.
    private static Vector lines(String path) {
        Vector out = new Vector();
        try {
            // Any failure here, including a missing resource, comes out as a RuntimeException
            // carrying only the path.
            InputStream in = World.class.getResourceAsStream(path);
            StringBuffer text = new StringBuffer();
            // Each byte becomes one char, with no charset decoding.
            for (int c = in.read(); c >= 0; c = in.read())
                text.append((char) c);
            in.close();
            // A line may hold at most 50 values. More than that fails and is reported through the
            // catch below.
            int[] v = new int[50];
            int n = 0, num = 0, sign = 1;
            boolean inNum = false, comment = false;
            // One step past the end with a made-up '\n', so a last line with no newline is still
            // kept.
            for (int i = 0; i <= text.length(); i++) {
                char c = i < text.length() ? text.charAt(i) : '\n';
                // Digits inside a comment do not count, so "# 12" adds nothing.
                if (c >= '0' && c <= '9' && !comment) {
                    num = inNum ? num * 10 + c - '0' : c - '0';
                    inNum = true;
                    continue;
                }
                // Any non-digit ends the number in progress.
                if (inNum)
                    v[n++] = sign * num;
                inNum = false;
                // The sign resets on every non-digit, so '-' must come right before the digits:
                // "-5" gives -5, but "- 5" gives 5.
                sign = 1;
                if (c == '\n') {
                    // Blank lines and lines holding only a comment add no row.
                    if (n > 0) {
                        int[] row = new int[n];
                        System.arraycopy(v, 0, row, 0, n);
                        out.addElement(row);
                    }
                    n = 0;
                    comment = false;
                } else if (c == '#') {
                    comment = true;
                } else if (c == '-' && !comment) {
                    sign = -1;
                } else if (c > ' ' && n == 0 && !comment) {
                    v[n++] = c;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(path);
        }
        return out;
    }
}
