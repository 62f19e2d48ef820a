/*
 * Reaches map 1 by placing the hero at (455, 150) on map 0 and holding a key until the map
 * changes. It then polls during the arrival and latches which effect flags were ever set. The
 * static booleans are filled in @BeforeClass and checked by the arrival test. The weather and
 * fishing tests drive the map's scripts through key presses on the same shared map and GameState.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map 1 (后山): the arrival effects (65, 84, 62/63), weather (66/67) and fishing (80/81). */
public class MapSecondMapTest {
  static ActionState map;
  /**
   * These are latched with OR in the polling loop, because each effect may be active for only a
   * few frames of the arrival.
   */
  static boolean curtain, flash, pan, back;

  @BeforeClass
  public static void startGame() throws Exception {
    ActionState map0 = MapHelper.toMap();
    MapHelper.hideWanderers(map0);
    final GameState gs = GameState.getInstance();
    map0.hero.posX = 455;
    map0.hero.posY = 150;
    MapHelper.hold(-4, 6);
    map = MapHelper.waitMap("后山");
    // Polls every 5 ms for up to 20 s, until the arrival speech shows; after that, finishScript
    // runs the rest of the script.
    long end = System.currentTimeMillis() + 20000;
    while (!map.effects.isShowing() && System.currentTimeMillis() < end) {
      curtain |= gs.needsRefresh;
      flash |= gs.touchMode;
      pan |= map.cameraMoving;
      back |= map.cameraReturning;
      Thread.sleep(5);
    }
    MapHelper.finishScript(map);
    MapHelper.waitIdle(map);
    MapHelper.hideWanderers(map);
  }

  @Test
  public void arrivalShowsCurtainFlashAndPan() throws Exception {
    assertTrue(curtain && flash && pan && back);
    assertTrue(!map.cameraLocked);
    assertEquals(1, map.player.getVariables()[2]);
  }

  /** Talks to the weather master and picks the answer with the given number of downs. */
  static void weather(int downs) throws Exception {
    // Fire is pressed twice to pass the master's lines; each down press then moves the choice one
    // answer lower before fire confirms it.
    MapHelper.talk(map, 100, 138, 1);
    GameHarness.press(-5);
    GameHarness.press(-5);
    GameHarness.ticks(3);
    for (int i = 0; i < downs; i++)
      GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.ticks(4);
    MapHelper.finishScript(map);
    GameHarness.ticks(3);
  }

  @Test
  public void weatherByChoice() throws Exception {
    GameState gs = GameState.getInstance();
    weather(0); // rain
    assertTrue(gs.stopFlag);
    assertNotNull(map.overlay);
    assertNotNull(map.shade);
    // Each answer replaces the previous weather, so choosing clouds clears the rain's stopFlag.
    weather(1); // clouds
    assertTrue(gs.winFlag && !gs.stopFlag);
    assertNotNull(map.cloud);
    weather(2); // petals
    assertTrue(gs.inBattle);
    assertNotNull(map.weather);
    // The clear answer resets all three weather flags and removes the weather layer.
    weather(3); // clear
    assertTrue(!gs.inBattle && !gs.winFlag && !gs.stopFlag);
    assertNull(map.weather);
  }

  /** Fire at the pond; catch = put the moving mark on the target before pressing. */
  static void fish(boolean catchIt) throws Exception {
    MapHelper.talk(map, 230, 238, 1);
    GameHarness.waitUntil("fishing", () -> GameState.getInstance().hasRing, 5);
    // A speed of 0 freezes the mark, so the position set here decides whether the press catches
    // the fish.
    map.fishingGame.speed = 0;
    map.fishingGame.position = catchIt ? 45 : 0;
    GameHarness.press(-5);
    GameHarness.ticks(3);
    MapHelper.finishScript(map);
  }

  @Test
  public void fishingNeedsBaitAndBranchesOnTheCatch() throws Exception {
    GameState gs = GameState.getInstance();
    gs.buffList.removeAllElements();
    // Two baits: each fish call uses one, whether or not it catches anything, so the bag is empty
    // afterwards.
    gs.addPotion(1, 2, true); // two baits
    int gold = gs.gold;
    fish(true);
    // A catch pays 10 gold and a miss pays nothing, so the total stays at gold + 10.
    assertEquals(gold + 10, gs.gold);
    fish(false);
    assertEquals(gold + 10, gs.gold);
    assertEquals(0, gs.buffList.size());
    // no bait: label 54, no fishing
    MapHelper.talk(map, 230, 238, 1);
    GameHarness.ticks(3);
    assertTrue(!gs.hasRing);
    assertTrue(map.effects.isShowing());
    MapHelper.finishScript(map);
  }
}
