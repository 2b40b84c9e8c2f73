// The emulator start: MicroEmulator 2.0.4 calls showNotify() before it sets the current screen, so
// GameScreen's first serviceRepaints() would find no current screen; an empty Form is shown first.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class EmulatorStart extends MidletApp {

    private boolean started = false;

    public void startApp() {
        if (!this.started) {
            this.started = true;
            Display.getDisplay(this).setCurrent(new Form(""));
        }
        super.startApp();
    }
}
