/*
 * MIDlet showing a MainCanvas until startGame builds a TrackCanvas, makes it current, drops the
 * menu and requests collection; startApp reshows the active canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HSpeed extends MIDlet {
  private TrackCanvas game = null;
  private MainCanvas menu = null;

  public HSpeed() {
    menu = new MainCanvas(this);
  }

  public final void startApp() {
    // The game canvas wins once it exists, since the menu is then null.
    Display.getDisplay(this).setCurrent(game != null ? game : menu);
  }
  public final void startGame() {
    game = new TrackCanvas(this);
    Display.getDisplay(this).setCurrent(game);
    menu = null;
    System.gc();
  }
  public final void pauseApp() {}
  public final void vibrate() {
    Display.getDisplay(this).vibrate(800);
  }
  public final void destroyApp(boolean unconditional) {}
  public final void quit() {
    notifyDestroyed();
  }
}
