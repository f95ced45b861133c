/**
 * A game object stepped by the canvas loop: update() once when the canvas state changes,
 * update2() on every tick.
 */
public interface Updatable {
    void update();

    void update2();
}
