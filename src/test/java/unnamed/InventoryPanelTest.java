/*
 * Drives tab 2 of the in-game menu on a single game and checks gold, list contents and worn gear
 * after each action. The @BeforeClass step fills the bag and opens the panel. The three tests then
 * run in name order, and each one starts where the last left the panel: on its tab row with state
 * 0. Gold carries across the tests: 200 after the swords, 210 after a potion and 225 after a hide.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Menu tab 2: InventoryScreen's equipment, consumables and goods tabs, in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InventoryPanelTest {
  /**
   * All three tests share these, so their order matters.
   */
  static ActionState map;
  static BattleMenu menu;
  static InventoryScreen inv;
  static GameState gs;

  @BeforeClass
  public static void openInventory() throws Exception {
    map = PanelHelper.newGameWithGifts();
    gs = GameState.getInstance();
    gs.addEquipment(2, 2, true); // 铁剑 x2 (price 100), as script opcode 8 adds it
    gs.addEquipment(4, 1, true); // 草鞋
    menu = PanelHelper.openMenu(map);
    PanelHelper.openTab(menu, 2);
    assertEquals(2, menu.state);
    // detailPanel holds the InventoryScreen; mode reads its private ints state, equipMode, useMode
    // and sellMode.
    inv = (InventoryScreen) GameHarness.field(menu, "detailPanel");
  }

  static int mode(String name) throws Exception {
    return PanelHelper.getInt(inv, name);
  }

  /** From a tab's list: fire, down to the action (0 use, 1 sell, 2 drop), fire. */
  static void action(int choice) throws Exception {
    GameHarness.press(-5);
    // Each down press moves one action past the first, so choice 0 fires use directly.
    for (int i = 0; i < choice; i++)
      GameHarness.press(-2);
    GameHarness.press(-5);
  }

  static String name(Object item) {
    // Anything that is neither CardData nor RecordData is taken as GoodsData; any other type would
    // throw ClassCastException.
    return item instanceof CardData ? ((CardData) item).name
        : item instanceof RecordData ? ((RecordData) item).title : ((GoodsData) item).title;
  }

  @Test
  public void a_equipmentEquipSellHalfPriceDrop() throws Exception {
    GameHarness.press(-5); // the equipment tab
    assertEquals(1, mode("state"));
    assertEquals("布帽", name(gs.equipList.elementAt(0)));
    action(0);
    GameHarness.press(-5); // the first member
    assertEquals(5, mode("equipMode"));
    PanelHelper.paint(menu);
    Sprite hero = GameState.partyRoles[0];
    int maxHp = gs.calcMaxHp(hero);
    GameHarness.press(-5);
    assertEquals("装备成功", PanelHelper.dialog());
    assertEquals("布帽", hero.effects[0].name);
    // Wearing 布帽 raises max hp by 10.
    assertEquals(maxHp + 10, gs.calcMaxHp(hero));

    assertEquals("铁剑", name(gs.equipList.elementAt(0)));
    action(1);
    GameHarness.press(-4); // two of them
    PanelHelper.paint(menu);
    GameHarness.press(-5);
    // Selling both swords at half of 100 each adds 100.
    assertEquals(200, gs.gold);
    assertEquals("草鞋", name(gs.equipList.elementAt(0)));
    action(2);
    GameHarness.press(-5);
    assertEquals(0, gs.equipList.size());
    GameHarness.press(-7);
    assertEquals(0, mode("state"));
  }

  @Test
  public void b_consumablesUseOnAMemberSellDrop() throws Exception {
    GameHarness.press(-4);
    GameHarness.press(-5);
    assertEquals(2, mode("state"));
    Sprite hero = GameState.partyRoles[0];
    hero.hp = 40;
    assertEquals("金创药", name(gs.buffList.elementAt(0)));
    action(0);
    GameHarness.press(-5); // on the first member: hp + 50, a little each tick
    // The heal lands a little each tick, so the test waits for useMode 5 before checking 40 + 50 =
    // 90.
    GameHarness.waitUntil("healed", () -> mode("useMode") == 5, 5);
    assertEquals("补给完毕", PanelHelper.dialog());
    assertEquals(90, hero.hp);
    assertEquals(2, ((RecordData) gs.buffList.elementAt(0)).count);
    GameHarness.press(-5);
    assertEquals(0, mode("useMode"));

    action(1); // sell one 金创药 for half its price 20
    GameHarness.press(-5);
    // Half of the price 20 adds 10, so 200 + 10 = 210.
    assertEquals(210, gs.gold);
    assertEquals(1, ((RecordData) gs.buffList.elementAt(0)).count);
    GameHarness.press(-4);
    assertEquals("回气丹", name(gs.buffList.elementAt(1)));
    action(2);
    GameHarness.press(-5);
    assertEquals(1, gs.buffList.size());
    GameHarness.press(-7);
  }

  @Test
  public void c_goodsSellWhenSellableElseRefusedDrop() throws Exception {
    GameHarness.press(-4);
    GameHarness.press(-5);
    assertEquals(3, mode("state"));
    action(0); // sell one 兽皮 at 15
    PanelHelper.paint(menu);
    GameHarness.press(-5);
    assertEquals(225, gs.gold);
    GameHarness.press(-4);
    assertEquals("旧书信", name(gs.goodsList.elementAt(1)));
    GameHarness.press(-5);
    // 旧书信 refuses the sale, and sellMode stays 0.
    assertEquals("此物品不能出售", PanelHelper.dialog());
    assertEquals(0, mode("sellMode"));
    GameHarness.press(-3);
    action(1); // drop the other 兽皮
    GameHarness.press(-5);
    assertEquals(1, gs.goodsList.size());
    assertEquals("旧书信", name(gs.goodsList.elementAt(0)));
    GameHarness.press(-7);
    GameHarness.press(-7);
    // Two right soft presses leave the inventory and then the tab row, and no dialog may stay up.
    GameHarness.waitUntil("back to the tabs", () -> menu.state == -1, 5);
    assertNull(UiOverlay.getInstance().getDialogLines());
  }
}
