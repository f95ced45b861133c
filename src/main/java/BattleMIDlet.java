/*
 * Shows a new GameCanvas when the app starts; building it starts the game thread, and pausing or
 * destroying does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BattleMIDlet extends MIDlet {
    protected void startApp() {
        // startApp can run again after a pause, and GameCanvas sets canvas when built, so no
        // second canvas or thread is made.
        if (GameCanvas.canvas == null) {
            Display.getDisplay(this).setCurrent(new GameCanvas());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
