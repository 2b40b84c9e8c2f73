/*
 * MIDlet entry point that builds the game screen once, shows it on each start, and stops its music
 * when destroyed; other code ends the app through the static shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MidletApp extends MIDlet {

    public static MidletApp instance;
    public static GameScreen canvas = null;

    public MidletApp() {
        instance = this;
    }

    public void startApp() {
        // startApp runs again after a pause, so the screen is built only the first time.
        if (canvas == null) {
            canvas = new GameScreen();
            try {
                GameScreen.backgroundImage = Image.createImage("/pow.png");
            } catch (Throwable t) {
                // the image is optional; run without it if it cannot be loaded
            }
        }

        Display.getDisplay(instance).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopMusic();
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Cleared here, so shutdown must be called at most once.
        instance = null;
    }
}
