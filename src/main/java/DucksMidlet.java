import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DucksMidlet extends MIDlet {
    private Display display;
    private DucksCanvas ducksCanvas;

    public DucksMidlet() {
    }

    public void startApp() {
        // Any exception during setup is printed and the display is left unchanged. On a resume
        // after pauseApp, the canvas that runs already is shown again.
        try {
            this.display = Display.getDisplay(this);
            if (this.ducksCanvas == null) {
                this.ducksCanvas = new DucksCanvas(this);
                this.ducksCanvas.setFullScreenMode(true);
                this.ducksCanvas.start();
            }
            this.display.setCurrent(this.ducksCanvas);
        } catch (Exception e) {
            System.out.println("Start Error "+e);
        }

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The null check makes a second call, such as after QuitGame, do nothing.
        if (this.ducksCanvas != null) {
            this.ducksCanvas.stop();
            this.ducksCanvas = null;
            Display.getDisplay(this).setCurrent(null);
        }
    }

    public void QuitGame() {
        // Stop the canvas before notifyDestroyed, which does not call destroyApp itself.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
