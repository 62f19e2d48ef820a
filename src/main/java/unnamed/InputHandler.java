/*
 * Runs the game loop and owns input state for one shared GameCanvas. start creates the scene,
 * shows the canvas and starts a thread running run. Each tick, run either waits for a key or touch
 * after a pause or drives the current scene, then repaints synchronously and sleeps to hold
 * frameInterval. Input queries read fields of the canvas and report nothing while inputLocked is
 * set. pause and resume switch between the waiting state and play, and ending the loop disposes
 * the scene, stops sound and exits the midlet.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import midlet.GameMIDlet;

public final class InputHandler
  implements Runnable
{
  private static InputHandler instance;
  private volatile boolean running;
  private int frameInterval;
  private GameMIDlet midlet;
  private int tickCount;
  private boolean inputLocked;
  public boolean sceneReady;
  public boolean quitPending;
  public GameCanvas canvas;
  private MusicPlayer soundManager = MusicPlayer.getInstance();

  public GameCore scene;
  public String channel;
  public boolean dirty;
  private int fps;
  private int costMs;
  private int holdTicks;
  boolean waitingForInput;

  /**
   * Created lazily and without synchronization; the first call also builds the GameCanvas, which
   * receives this instance.
   */
  public static InputHandler getInstance()
  {
    if (instance == null) {
      instance = new InputHandler();
    }
    return instance;
  }

  private InputHandler() {
    this.canvas = new GameCanvas(this);
  }

  /**
   * midlet is stored before the thread starts, because run calls midlet.exitGame when its loop
   * ends.
   */
  public void start(GameMIDlet midlet)
  {
    resetGame();
    setFrameInterval(50);
    if (this.scene != null) this.scene.start();
    this.midlet = midlet;
    Display.getDisplay(this.midlet).setCurrent(this.canvas);
    new Thread(this).start();
  }

  public GameCore getScene() {
    return this.scene;
  }

  private void resetGame() {
    this.tickCount = 0;
    this.scene = new SceneManager();
  }

  private void disposeScene() {
    this.scene.dispose();
  }

  public void run() {
    this.running = true;
    while (this.running)
    {
      this.tickCount += 1;
      long frameStart = System.currentTimeMillis();

      if (waitingForInput) {
        // after a pause, wait for any key or touch before resuming
        if (hasKeyPressed() || hasPointerInput()) {
          waitingForInput = false;

          // Music is restarted only when the map and shop flags are set and currentText is not the
          // bare "/sound/" path; currentStage is passed as the loop count.
          if (GameState.getInstance().soundSupported &&
            GameState.getInstance().musicOn &&
            !GameState.getInstance().musicPath.equals("/sound/")) {
            playSound(GameState.getInstance().musicPath, GameState.getInstance().musicLoops);
          }
          // Clearing here keeps the key or touch that ended the wait from also reaching the scene.
          clearInput();
        }
      }
      else if ((this.scene != null) && (this.scene.currentScene() != null) && (this.sceneReady)) {
        handleDebugToggle();
        this.scene.currentScene().handleInput();

        this.scene.currentScene().update();
      }

      this.canvas.repaint();
      this.canvas.serviceRepaints();

      // quitPending holds the loop for three seconds and then ends it, which exits the midlet.
      if (this.quitPending) {
        try {
          Thread.sleep(3000L);
          stop();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      long elapsed = System.currentTimeMillis() - frameStart;
      // Pacing example: with frameInterval 50, a 20 ms frame sleeps 30 ms and shows fps 20 and
      // cost 20. An 80 ms frame does not sleep and shows fps 1000 / 80 = 12.
      long remaining = this.frameInterval - elapsed;
      if (remaining > 0L)
        try {
          Thread.sleep(remaining);
        } catch (Exception e) {
          e.printStackTrace();
        }
      if (Screen.debugMode) {
        this.costMs = ((int)elapsed);
        if (this.frameInterval > elapsed)
          this.fps = (1000 / this.frameInterval);
        else {
          this.fps = ((int)(1000L / elapsed));
        }
      }
    }
    disposeScene();
    stopSound();
    this.midlet.exitGame();
  }

  public final void render(Graphics graphics) {
    if (this.waitingForInput) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Screen.width, Screen.height);

      graphics.setColor(65535);
      graphics.setFont(Screen.smallFont);

      // The prompt follows Screen.touchMode. Anchor 17 is HCENTER | TOP, so the text is centred
      // horizontally at mid-screen.
      String prompt = Screen.touchMode ? "点击屏幕继续" : "按任意键继续";

      graphics.drawString(prompt, Screen.width >> 1, Screen.height >> 1, 17);
    } else {
      if ((this.scene != null) && (this.scene.currentScene() != null) && (this.sceneReady)) {
        graphics.setFont(Screen.smallFont);
        this.scene.currentScene().draw(graphics);
      }

      if (Screen.debugMode)
        drawDebugInfo(graphics);
    }
  }

  private final void drawDebugInfo(Graphics graphics) {
    // Memory figures are in kilobytes and drawn in red. The three memory lines stack down the left
    // edge, and FPS and cost are right-aligned at the top with anchor 24, RIGHT | TOP.
    long total = Runtime.getRuntime().totalMemory() / 1024L;
    long free = Runtime.getRuntime().freeMemory() / 1024L;
    long used = total - free;
    graphics.setColor(16711680);
    graphics.setFont(Screen.smallFont);
    graphics.drawString(new StringBuffer().append("总内存：").append(total).append("k").toString(), 0, 0, 0);

    graphics.drawString(new StringBuffer().append("剩余内存：").append(free).append("k").toString(), 0, graphics.getFont().getHeight(), 0);

    graphics.drawString(new StringBuffer().append("已用内存：").append(used).append("k").toString(), 0, graphics.getFont().getHeight() << 1, 0);

    graphics.drawString(new StringBuffer().append("FPS：").append(this.fps).toString(), Screen.width, 0, 24);

    graphics.drawString(new StringBuffer().append("cost:").append(this.costMs).toString(), Screen.width, graphics.getFont().getHeight(), 24);
  }

  // holding the pointer for 100 ticks switches debug mode on or off
  private void handleDebugToggle()
  {
    if (this.canvas.pointerHeld) {
      System.out.println(new StringBuffer().append("holdTime=").append(this.holdTicks).toString());
      // The toggle fires only when the count is exactly 100, so holding longer does not flip it
      // back, and releasing the pointer resets the count. It runs only while a scene is active,
      // not while waiting for input.
      if (this.holdTicks == 100) {
        if (Screen.debugMode) {
          Screen.debugMode = false;
          System.out.println("关闭debug");
        }
        else {
          Screen.debugMode = true;
          System.out.println("打开debug");
        }
      }
      this.holdTicks += 1;
    } else {
      this.holdTicks = 0;
    }
  }

  public void setFrameInterval(int interval)
  {
    this.frameInterval = interval;
  }

  public boolean isTopLeftTouched() {
    return this.canvas.topLeftTouched;
  }

  public void setInputLocked(boolean locked)
  {
    this.inputLocked = locked;
  }

  public boolean hasKeyPressed() {
    if (this.inputLocked) {
      return false;
    }
    return this.canvas.lastKeyCode != 0;
  }

  public final boolean isKeyDown(int keyCode) {
    if (this.inputLocked) {
      return false;
    }
    if (this.canvas.lastKeyCode == keyCode) {
      return true;
    }

    return false;
  }

  public boolean hasPointerInput() {
    if (this.inputLocked) {
      return false;
    }
    // A touchPoint coordinate of -1 means no touch is pending; clearInput resets it to -1, and so
    // does getPointerPos while input is locked.
    return (this.canvas.touchPoint[0] != -1) || (this.canvas.touchPoint[1] != -1);
  }

  public boolean isInRect(int x, int y, int width, int height) {
    return GameUtils.pointInRect(getPointerPos()[0], getPointerPos()[1], x, y, width, height);
  }

  public int[] getPointerPos()
  {
    // While locked, the stored touch is discarded rather than only hidden, so it does not surface
    // after unlocking.
    if (this.inputLocked) {
      this.canvas.touchPoint[0] = -1;
      this.canvas.touchPoint[1] = -1;
    }
    return this.canvas.touchPoint;
  }

  /**
   * Resets every canvas input field that the query methods read, so the next tick sees no key,
   * touch or held soft key.
   */
  public void clearInput() {
    this.canvas.keyState = 0;
    this.canvas.lastKeyCode = 0;
    this.canvas.touchPoint[0] = -1;
    this.canvas.touchPoint[1] = -1;
    this.canvas.topLeftTouched = false;
    this.canvas.topRightTouched = false;
  }

  public void stop() {
    this.running = false;
  }

  public void debugPrint(String message) {
    if (Screen.debugMode)
      System.out.print(message);
  }

  public void debugPrintNum(int value)
  {
    if (Screen.debugMode)
      System.out.print(value);
  }

  public void debugPrintln(String message)
  {
    if (Screen.debugMode)
      System.out.println(message);
  }

  public final void clearScreen(Graphics graphics, int color)
  {
    graphics.setColor(color);
    graphics.setClip(0, 0, Screen.width, Screen.height);
    graphics.fillRect(0, 0, Screen.width, Screen.height);
  }

  public int getTicks() { return this.tickCount; }

  public void playSound(String soundUrl, int loopCount)
  {
    if (soundUrl.equals("")) {
      debugPrintln("soundUrl==null!");
      return;
    }

    // Loop count example: 0 becomes 1, -5 becomes -1 and 3 stays 3.
    if (loopCount == 0) loopCount = 1;
    else if (loopCount < 0) loopCount = -1;
    debugPrintln(new StringBuffer().append("playSound(").append(soundUrl).append(",").append(loopCount).append(")").toString());

    this.soundManager.play(soundUrl, loopCount);
  }

  public void stopSound() { this.soundManager.stopMusic(); }

  public void setSoundVolume(int volume) {
    this.soundManager.setVolume(volume);
  }

  /**
   * Enters the pause state: input is cleared and locked, sound stops, and render shows the
   * continue prompt instead of the scene.
   */
  public void pause() {
    this.waitingForInput = true;
    clearInput();
    setInputLocked(true);
    stopSound();
    if (this.scene != null)
      this.scene.pause();
  }

  /**
   * Input is unlocked, but the waiting state ends at once only when GameState.rmsReady is set;
   * otherwise run waits for a key or touch first.
   */
  public void resume() {
    setInputLocked(false);
    if (GameState.getInstance().rmsReady) {
      this.waitingForInput = false;
    }
    if (this.scene != null)
      this.scene.resume();
  }
}
