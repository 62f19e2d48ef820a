/*
 * Checks three NPC behaviours on the first map. A dog wanders and a guard patrols left and right;
 * the hero pushes a stone; a wildcat chases the hero and runs its script on contact. All tests
 * share one game. npc finds each sprite by its hit box id among those with state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** NPCs move by their kind: the dog wanders (kind 2), the guard patrols left and right (kind 6). */
public class MapNpcMoveTest {
  static ActionState map;

  @BeforeClass
  public static void startGame() throws Exception {
    map = MapHelper.toMap();
  }

  static Sprite npc(int id) {
    for (int i = 0; i < map.sprites.length; i++)
      if (map.sprites[i].hitBox.id == id && map.sprites[i].state == 1)
        return map.sprites[i];
    // An id with no live sprite fails the test at once.
    throw new AssertionError("no npc " + id);
  }

  @Test
  public void wandererAndPatrolMove() throws Exception {
    final Sprite dog = npc(5), guard = npc(6);
    assertEquals(2, dog.kind);
    assertEquals(6, guard.kind);
    final int dx = dog.posX, dy = dog.posY, gx = guard.posX, gy = guard.posY;
    GameHarness.waitUntil("dog moves", () -> dog.posX != dx || dog.posY != dy, 10);
    GameHarness.waitUntil("guard moves", () -> guard.posX != gx, 10);
    // The patrol keeps its row, so only x may change.
    assertEquals(gy, guard.posY);
    assertTrue(guard.direction == 3 || guard.direction == 4); // left or right only
  }

  @Test
  public void heroPushesTheStone() throws Exception {
    Sprite stone = npc(11);
    assertEquals(7, stone.kind);
    int sy = stone.posY;
    Sprite dog = npc(5);
    // The dog is moved off the stone's path. Holding up from (200, 290) must push the stone up
    // within its column.
    dog.posX = 440; // out of the way
    dog.posY = 60;
    map.hero.posX = 200;
    map.hero.posY = 290;
    MapHelper.hold(-1, 20);
    assertTrue("stone at " + stone.posY, stone.posY < sy);
    assertEquals(200, stone.posX);
  }

  @Test
  public void wildcatChasesAndRunsItsScriptOnContact() throws Exception {
    final Sprite cat = npc(12);
    assertEquals(3, cat.kind);
    map.hero.posX = 40;
    map.hero.posY = 260; // in the pen, within the cat's sight
    map.hero.setDirection(2);
    GameHarness.waitUntil("caught", () -> map.player.running && map.effects.isShowing(), 10);
    assertTrue(Math.abs(cat.posY - map.hero.posY) < 30);
    MapHelper.finishScript(map);
    GameHarness.ticks(2);
    assertTrue(!cat.visible);
    // Moves the hero back out of the pen.
    map.hero.posX = 150;
    map.hero.posY = 180;
  }
}
