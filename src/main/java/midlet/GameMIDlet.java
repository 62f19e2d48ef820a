/*
 * MIDlet entry point that keeps a static reference to itself and passes lifecycle events to the
 * InputHandler singleton: the first start launches it, later starts resume it, and pauses forward
 * to it.
 */
package midlet;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.InputHandler;

public final class GameMIDlet extends MIDlet {
  private InputHandler core;
  private static GameMIDlet instance;
  
  public GameMIDlet() {
    instance = this;
  }
  
  /**
   * Only the first call creates and starts the core; any later call, after a pause, only resumes
   * it.
   */
  protected void startApp() {
    if (core == null) {
      core = InputHandler.getInstance();
      core.start(this);
    } else {
      core.resume();
    }
  }

  protected void pauseApp() {
    core.pause();
  }

  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    notifyDestroyed();
    try {
      Thread.sleep(1000L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    core = null;
  }
  
  public static GameMIDlet getInstance() {
    return instance;
  }
  
  public void exitGame() {
    try {
      destroyApp(true);
    } catch (MIDletStateChangeException e) {
      e.printStackTrace();
    }
  }
}
