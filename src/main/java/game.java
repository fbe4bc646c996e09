/*
 * MIDlet entry point that makes a new GameState, given this MIDlet, the current display; exit and
 * destroyApp both end the application through notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class game extends MIDlet
{
  public game()
  {
    getAppProperty("MIDlet-Language");
    Display.getDisplay(this).getCurrent();
    Display.getDisplay(this).setCurrent(new GameState(this));
  }

  public final void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  public final void pauseApp()
  {
  }

  public final void startApp()
  {
  }

  public final void exit()
  {
    destroyApp(false);
    notifyDestroyed();
  }
}
