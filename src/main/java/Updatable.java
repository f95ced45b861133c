/**
 * A game object stepped by the canvas loop: update() once when the canvas state changes,
 * updateTick() on every tick.
 */
public interface Updatable {
    void update();

    void updateTick();
}
