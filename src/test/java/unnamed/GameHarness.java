package unnamed;

import static org.junit.Assert.assertTrue;

import midlet.GameMIDlet;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone would, in MicroEmulator's headless mode, and plays keys into its
 * canvas. Each test class runs in a JVM of its own (see pom.xml), so each starts a fresh game.
 */
public class GameHarness {
  public static InputHandler game;

  public static InputHandler start() throws Exception {
    if (game == null) {
      Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
          "--resizableDevice", "320", "240", "midlet.GameMIDlet" });
      long end = System.currentTimeMillis() + 20000;
      while (GameMIDlet.getInstance() == null && System.currentTimeMillis() < end)
        Thread.sleep(20);
      game = InputHandler.getInstance();
    }
    return game;
  }

  public static Scene scene() {
    return game.getScene().currentScene();
  }

  /** Waits until the loop shows a scene of the given class. */
  public static Scene waitForScene(Class type, int seconds) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (System.currentTimeMillis() < end) {
      Scene s = scene();
      if (type.isInstance(s) && game.sceneReady)
        return s;
      Thread.sleep(20);
    }
    throw new AssertionError("no " + type.getName() + " but " + scene());
  }

  public static void ticks(int n) throws Exception {
    int end = game.getTicks() + n;
    long until = System.currentTimeMillis() + 10000 + n * 100L;
    while (game.getTicks() < end) {
      assertTrue("the game loop stopped", System.currentTimeMillis() < until);
      Thread.sleep(5);
    }
  }

  /** Presses a key for two loop ticks and lets it go, as a player would. */
  public static void press(int keyCode) throws Exception {
    game.canvas.keyPressed(keyCode);
    ticks(2);
    game.canvas.keyReleased(keyCode);
    ticks(2);
  }

  /** Holds a key until the game has taken it, for keys that act again while they are held. */
  public static void holdUntil(int keyCode, java.util.concurrent.Callable taken) throws Exception {
    game.canvas.keyPressed(keyCode);
    waitUntil("the key was taken", taken, 5);
    game.canvas.keyReleased(keyCode);
    ticks(2);
  }

  public static void tap(int x, int y) throws Exception {
    game.canvas.pointerPressed(x, y);
    ticks(2);
    game.canvas.pointerReleased(x, y);
    ticks(2);
  }

  public static void waitUntil(String what, java.util.concurrent.Callable cond, int seconds)
      throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (System.currentTimeMillis() < end) {
      if (Boolean.TRUE.equals(cond.call()))
        return;
      Thread.sleep(20);
    }
    assertTrue(what, false);
  }

  /** Reads a private field, for checks on state the game keeps to itself. */
  public static Object field(Object owner, String name) throws Exception {
    java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }
}
