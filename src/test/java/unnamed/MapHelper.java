package unnamed;

/** Helpers of the map tests: reach the story and the first map from the main menu. */
public class MapHelper {
  /** Main menu: music prompt off (right soft), then entry 0 (初出茅庐). Waits for the story. */
  public static void toStory() throws Exception {
    GameHarness.start();
    GameHarness.waitForScene(MainMenu.class, 30);
    GameHarness.press(-7);
    GameHarness.ticks(3);
    GameHarness.press(-5);
    GameHarness.waitForScene(StoryScreen.class, 10);
  }

  /** New game up to the first map, the story skipped with fire. */
  public static ActionState toMap() throws Exception {
    toStory();
    pressUntil(-5, ActionState.class, 40);
    ActionState map = (ActionState) GameHarness.waitForScene(ActionState.class, 10);
    waitIdle(map);
    return map;
  }

  /** Presses a key until the loop shows a scene of the given class. */
  public static Scene pressUntil(int key, Class type, int seconds) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (System.currentTimeMillis() < end) {
      Scene s = GameHarness.scene();
      if (type.isInstance(s) && GameHarness.game.sceneReady)
        return s;
      GameHarness.press(key);
    }
    throw new AssertionError("no " + type.getName() + " but " + GameHarness.scene());
  }

  /** Waits until the map's fade and entry triggers are done and no script runs. */
  public static void waitIdle(final ActionState map) throws Exception {
    GameHarness.waitUntil("map idle", () -> !map.fading && !map.pathing && !map.player.running, 10);
  }

  /** Waits until the map of the given name is the live scene (after the loading screen). */
  public static ActionState waitMap(final String name) throws Exception {
    final int[] stable = new int[1];
    GameHarness.waitUntil("map " + name, () -> {
      Scene s = GameHarness.scene();
      boolean on = name.equals(GameState.getInstance().mapName) && s instanceof ActionState
          && GameHarness.game.sceneReady && ((ActionState) s).sprites != null;
      stable[0] = on ? stable[0] + 1 : 0;
      return stable[0] >= 10; // held for 10 polls: past the loading screen of the switch
    }, 15);
    return (ActionState) GameHarness.scene();
  }

  /** Presses a key and lets the menus' slides settle. */
  public static void pressSlowly(int key) throws Exception {
    GameHarness.press(key);
    GameHarness.ticks(12);
  }

  /** From the map through the in-game menu (system tab, last item, left soft) to the main menu. */
  public static void toTitle() throws Exception {
    pressSlowly(-7);
    pressSlowly(-3);
    pressSlowly(-5);
    pressSlowly(-1);
    pressSlowly(-5);
    pressSlowly(-6);
    GameHarness.waitForScene(MainMenu.class, 10);
  }

  /** Hides the NPCs that walk about (kinds 2, 3, 5, 6), so they can't stand in a test's way. */
  public static void hideWanderers(ActionState map) {
    for (int i = 0; i < map.sprites.length; i++) {
      int k = map.sprites[i].kind;
      if (map.sprites[i].state == 1 && (k == 2 || k == 3 || k == 5 || k == 6))
        map.sprites[i].visible = false;
    }
  }

  /** Holds a key for n loop ticks. */
  public static void hold(int key, int n) throws Exception {
    GameHarness.game.canvas.keyPressed(key);
    GameHarness.ticks(n);
    GameHarness.game.canvas.keyReleased(key);
    GameHarness.ticks(2);
  }

  /** Presses fire until no speech or choice is showing and the script has ended. */
  public static void finishScript(final ActionState map) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (map.player.running && System.currentTimeMillis() < end)
      GameHarness.press(-5);
  }

  /** Puts the hero at (x, y) facing dir (1 up, 2 down, 3 left, 4 right) and presses fire. */
  public static void talk(ActionState map, int x, int y, int dir) throws Exception {
    map.hero.posX = x;
    map.hero.posY = y;
    map.hero.setDirection(dir);
    GameHarness.ticks(2);
    GameHarness.press(-5);
  }
}
