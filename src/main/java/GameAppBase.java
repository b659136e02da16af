/*
 * Starts the game canvas and its repaint timer on the first startApp call, and on later calls
 * shows whatever screen was current again; instance gives global access to the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet {
  private Display           display;
  public static GameAppBase instance;

  public GameAppBase() {
    instance = this;
    display = Display.getDisplay(this);
  }

  public void startApp() {
    Displayable current = display.getCurrent();
    if (current == null) {
      GameView gameView = new GameView(this);
      display.setCurrent(gameView);
      gameView.startTimer();
    } else {
      display.setCurrent(current);
    }
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

}
