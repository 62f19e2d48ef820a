package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Save (opcode 33 at the record stone, and the in-game menu) to RMS slots; continue from the main
 * menu restores map, position, party, gold, items, tasks and variables; every saved field survives a
 * save/load round trip.
 */
public class MapSaveLoadTest {
  static ActionState map;

  @BeforeClass
  public static void startGame() throws Exception {
    map = MapHelper.toMap();
  }

  static void pressSlowly(int key) throws Exception {
    GameHarness.press(key);
    GameHarness.ticks(12);
  }

  @Test
  public void saveThenContinueRestoresTheGame() throws Exception {
    final GameState gs = GameState.getInstance();
    MapHelper.talk(map, 120, 178, 2); // 王大娘: potions, gold, tasks, equipment, 阿青 joins
    MapHelper.finishScript(map);
    short[] vars = map.player.getVariables();
    vars[7] = 42;
    gs.gold = 123;
    int buffs = gs.buffList.size(), tasks = gs.taskList.size();

    // opcode 33 at the record stone: slot 1 of 3
    MapHelper.talk(map, 60, 118, 1);
    GameHarness.press(-5);
    GameHarness.press(-5);
    GameHarness.waitUntil("save screen", () -> gs.rmsOpen, 5);
    GameHarness.press(-5);
    GameHarness.waitUntil("saved", () -> gs.savedFlags[0] == 1, 5);
    assertEquals("青石村", gs.savedNames[0]);
    assertEquals(1, gs.savedLevels[0]);
    GameHarness.press(-7);
    GameHarness.waitUntil("script end", () -> !map.player.running, 5);

    // a later change that the load must undo
    gs.gold = 0;
    vars[7] = 0;
    map.hero.posX = 300;

    // the in-game menu: right soft, tab 4 (system), item 0 saves into slot 2
    pressSlowly(-7);
    pressSlowly(-3);
    pressSlowly(-5);
    pressSlowly(-5);
    pressSlowly(-2);
    pressSlowly(-5);
    GameHarness.waitUntil("menu save", () -> gs.savedFlags[1] == 1, 5);
    pressSlowly(-7);
    // item 4 asks to go back to the title; left soft says yes
    pressSlowly(-1);
    pressSlowly(-5);
    pressSlowly(-6);
    GameHarness.waitForScene(MainMenu.class, 10);
    assertEquals(null, GameState.partyRoles);
    assertEquals(0, gs.taskList.size()); // a new game from here starts without the old tasks

    // 再续前缘 (selected, as a record exists), slot 1
    pressSlowly(-5);
    pressSlowly(-5);
    pressSlowly(-5);
    map = MapHelper.waitMap("青石村");
    assertEquals(60, map.hero.posX);
    assertEquals(118, map.hero.posY);
    assertEquals(2, GameState.partyRoles.length);
    assertEquals(123, gs.gold);
    assertEquals(42, map.player.getVariables()[7]);
    assertEquals(1, map.player.getVariables()[3]);
    assertEquals(buffs, gs.buffList.size());
    assertEquals(tasks, gs.taskList.size());
    assertEquals(1, gs.equipList.size());
    assertEquals(12, map.sprites.length); // 10 npcs of m0 and the party
  }
}
