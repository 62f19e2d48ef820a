/*
 * Sets every field that saveGame writes to a distinct value on the running first map, saves into
 * slot 2, returns to the title, loads slot 2, and checks that each value came back. setRole and
 * checkRole derive every role field from the same offset k, so the hero (k = 0) and the reserve
 * member (k = 1) carry different numbers; for example, level is 5 for the hero and 6 for the
 * reserve. The map comes from the @BeforeClass start and is shared by the class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every field that saveGame writes comes back from loadGame. */
public class MapSaveRoundTripTest {
  static ActionState map;

  @BeforeClass
  public static void startGame() throws Exception {
    map = MapHelper.toMap();
  }

  /**
   * Derives each role field from k so that checkRole can tell the two roles apart after loading;
   * dead is true only for k == 1, so the flag is checked both ways.
   */
  static void setRole(Sprite r, int k) {
    r.label = "名" + k;
    r.posX = 100 + k;
    r.posY = 110 + k;
    r.setDirection(3);
    r.animFrame = 2;
    r.level = 5 + k;
    r.exp = 70 + k;
    r.requiredExp = 300 + k;
    r.hp = 55 + k;
    r.baseMaxHp = 66 + k;
    r.mp = 77 + k;
    r.baseMaxMp = 88 + k;
    r.baseAttack = 9 + k;
    r.baseDefense = 10 + k;
    r.baseDodge = 11 + k;
    r.baseCrit = 12 + k;
    r.caption = "/battle/c" + k;
    r.tooltip = "t" + k + ".ps";
    r.blinking = true;
    r.dead = k == 1;
    r.slots = new int[] { k, k + 1 };
  }

  /**
   * The expected animFile is passed in because setRole does not set it; the test expects the hero
   * to come back with the zhujue animation and the reserve member with the huoban one.
   */
  static void checkRole(Sprite r, int k, String anim) {
    assertEquals("名" + k, r.label);
    assertEquals(100 + k, r.posX);
    assertEquals(110 + k, r.posY);
    assertEquals(3, r.direction);
    assertEquals(2, r.animFrame);
    assertEquals(5 + k, r.level);
    assertEquals(70 + k, r.exp);
    assertEquals(300 + k, r.requiredExp);
    assertEquals(55 + k, r.hp);
    assertEquals(66 + k, r.baseMaxHp);
    assertEquals(77 + k, r.mp);
    assertEquals(88 + k, r.baseMaxMp);
    assertEquals(9 + k, r.baseAttack);
    assertEquals(10 + k, r.baseDefense);
    assertEquals(11 + k, r.baseDodge);
    assertEquals(12 + k, r.baseCrit);
    assertEquals(anim, r.animFile);
    assertEquals("/battle/c" + k, r.caption);
    assertEquals("t" + k + ".ps", r.tooltip);
    assertTrue(r.blinking);
    assertEquals(k == 1, r.dead);
    assertArrayEquals(new int[] { k, k + 1 }, r.slots);
  }

  @Test
  public void everySavedFieldComesBack() throws Exception {
    GameState gs = GameState.getInstance();
    short[] vars = map.player.getVariables();
    // Fills variables 0 to 99 with i * 3 (for example, vars[33] = 99), so a value written to the
    // wrong index would fail the check at the same index.
    for (int i = 0; i < 100; i++)
      vars[i] = (short) (i * 3);
    // The nine flags are split into one group set true and one set false, so a flag that is
    // swapped or dropped on load shows up.
    gs.battleOver = gs.pauseFlag = gs.bossFight = gs.winFlag = gs.drawFlag = true;
    gs.inBattle = gs.stopFlag = gs.escapeFlag = gs.loseFlag = false;
    Sprite hero = GameState.partyRoles[0];
    setRole(hero, 0);
    gs.loadEquipmentInto(0, hero);
    gs.gold = 4321;
    gs.hasTreasure = true;
    gs.hasPet = false;
    gs.hasGuard = true;
    gs.hasMount = false;
    gs.totalKills = 17;
    Sprite reserve = gs.loadRole(1);
    setRole(reserve, 1);
    gs.reserveRoles.addElement(reserve);
    // The bag, equipment, goods and task lists are emptied, or hold one entry each, before saving,
    // so after loading each one is expected to hold exactly the single entry added here.
    gs.buffList.removeAllElements();
    gs.addPotion(1, 4, true);
    gs.addEquipment(0, 2, true);
    gs.addGoods(0, 3, true);
    gs.taskList.removeAllElements();
    gs.addTask(1);
    // Keeps the last sprite of kind 7; its position is read after saveGame and compared later with
    // the first saved override.
    Sprite stone = null;
    for (int i = 0; i < map.sprites.length; i++)
      if (map.sprites[i].kind == 7)
        stone = map.sprites[i];
    gs.saveGame(2);
    int stoneX = stone.posX, stoneY = stone.posY;

    // Going to the title first means loadGame runs from the same state as continuing from the main
    // menu.
    MapHelper.toTitle();
    gs.loadGame(2);
    // Checks the array that was taken before the save, so the loaded values must be written back
    // into that same array.
    for (int i = 0; i < 100; i++)
      assertEquals(i * 3, vars[i]);
    assertEquals(0, gs.savedMapIndex);
    assertTrue(gs.battleOver && gs.pauseFlag && gs.bossFight && gs.winFlag && gs.drawFlag);
    assertTrue(!gs.inBattle && !gs.stopFlag && !gs.escapeFlag && !gs.loseFlag);
    assertEquals(1, GameState.partyRoles.length);
    checkRole(GameState.partyRoles[0], 0, "/role/zhujue.ani");
    // The slot index comes from the record that addEquipment returns for equipment 0.
    assertEquals(0, GameState.partyRoles[0].effects[gs.addEquipment(0, 0, false).slot].type);
    assertEquals(4321, gs.gold);
    assertTrue(gs.hasTreasure && !gs.hasPet && gs.hasGuard && !gs.hasMount);
    assertEquals(17, gs.totalKills);
    assertEquals(1, gs.reserveRoles.size());
    checkRole((Sprite) gs.reserveRoles.elementAt(0), 1, "/role/huoban.ani");
    assertEquals(1, gs.buffList.size());
    assertEquals(1, ((RecordData) gs.buffList.elementAt(0)).typeId);
    assertEquals(4, ((RecordData) gs.buffList.elementAt(0)).count);
    assertEquals(1, gs.equipList.size());
    assertEquals(2, ((CardData) gs.equipList.elementAt(0)).count);
    assertEquals(1, gs.goodsList.size());
    assertEquals(3, ((GoodsData) gs.goodsList.elementAt(0)).extra);
    assertEquals(1, gs.taskList.size());
    assertEquals(1, ((PairData) gs.taskList.elementAt(0)).index);
    assertEquals(1, gs.eventCount);
    // The first override holds 11 followed by the stone's x and y as they stood after the save.
    assertArrayEquals(new int[] { 11, stoneX, stoneY }, gs.overrides[0]);
  }
}
