/*
 * Puts the hero on map areas and checks what runs. Stepping on a well runs its script; an exit
 * switches to 后山, where the arrival area plays its script, and the hero then walks back west to
 * 青石村. Wandering NPCs are hidden first so that none of them blocks the walk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Areas (kind 0/2 stepped on, kind 1 on arrival) and the map change of opcode 12. */
public class MapAreaAndChangeTest {
  static ActionState map;

  @BeforeClass
  public static void startGame() throws Exception {
    map = MapHelper.toMap();
    MapHelper.hideWanderers(map);
  }

  @Test
  public void steppingOnAWellRunsItsScript() throws Exception {
    // 古井 (150,60,24,20), kind 0
    map.hero.posX = 162;
    map.hero.posY = 100;
    MapHelper.hold(-1, 10);
    assertTrue(map.player.running);
    assertTrue(map.effects.isShowing());
    MapHelper.finishScript(map);
  }

  @Test
  public void exitAreaChangesMapAndArrivalAreaRuns() throws Exception {
    GameState gs = GameState.getInstance();
    map.hero.posX = 455;
    map.hero.posY = 150;
    MapHelper.hold(-4, 6);
    final ActionState map1 = MapHelper.waitMap("后山");
    // the arrival area (kind 1) runs: text curtain, flash, camera pan and return, one line
    GameHarness.waitUntil("curtain", () -> gs.needsRefresh, 10);
    GameHarness.waitUntil("speech", () -> map1.effects.isShowing(), 15);
    MapHelper.finishScript(map1);
    MapHelper.waitIdle(map1);
    // The arrival script has set variable 2 to 1, and the hero entered 后山 at x 40.
    assertEquals(1, map1.player.getVariables()[2]);
    assertEquals(384, map1.camera.pixelWidth);
    assertEquals(3, map1.camera.getHitBoxes().length);
    assertEquals(40, map1.hero.posX);
    // back west to map 0
    MapHelper.hideWanderers(map1);
    map1.hero.posX = 20;
    map1.hero.posY = 150;
    MapHelper.hold(-3, 6);
    ActionState map0 = MapHelper.waitMap("青石村");
    MapHelper.waitIdle(map0);
    assertEquals(440, map0.hero.posX);
    // Areas plus NPC sprites, with the party's own sprites taken off, come to 13.
    assertEquals(13, map0.camera.getHitBoxes().length + map0.sprites.length - GameState.partyRoles.length);
  }
}
