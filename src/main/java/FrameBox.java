/**
 * The boxes of an actor's current frame. Each of the six boxes is (offsetX, offsetY, offsetZ,
 * width, height, depth) in px relative to the actor's position, drawn for an actor facing right;
 * x values come back mirrored while the actor faces left (facing 6).
 */
public class FrameBox {
    /** Kind of each box in this frame: box 2 kind 1 = attack box, 2 = catch box. */
    public byte[] boxTypes;
    int[] boxes;
    private final Actor owner;

    FrameBox(Actor owner) {
        this.owner = owner;
    }

    public int offsetX(int i) {
        int x = boxes[i * 6];
        return owner.facing == 6 ? -x - boxes[i * 6 + 3] : x;
    }

    public int offsetY(int i) {
        return boxes[i * 6 + 1];
    }

    public int offsetZ(int i) {
        return boxes[i * 6 + 2];
    }

    public int width(int i) {
        return boxes[i * 6 + 3];
    }

    public int height(int i) {
        return boxes[i * 6 + 4];
    }

    public int depth(int i) {
        return boxes[i * 6 + 5];
    }
}
