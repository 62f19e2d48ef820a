/*
 * Two tests run in name order on one game started by newGameWithGifts: a_ uses the weapon shop and
 * b_ the potion shop, and b_ sees the bag a_ left behind. Each test opens the shop through 商人's
 * choice with PanelHelper.openShop, buys by key presses, then closes it with the right soft key
 * and waits until map.shop is null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * ShopScreen, opened by 商人's script: a choice, then opcode 24 on data09 record 0 (兵器铺) or 1
 * (药铺), in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopPanelTest {
  static ActionState map;
  static GameState gs;

  @BeforeClass
  public static void newGame() throws Exception {
    map = PanelHelper.newGameWithGifts();
    gs = GameState.getInstance();
  }

  /**
   * Reads the shop's private cursor through the harness's field access.
   */
  static int index(ShopScreen shop) throws Exception {
    return PanelHelper.getInt(shop, "selectedIndex");
  }

  /**
   * Returns the count of the first equipment card with this name, or 0 when there is none.
   */
  static int count(String name) {
    for (int i = 0; i < gs.equipList.size(); i++) {
      CardData c = (CardData) gs.equipList.elementAt(i);
      if (c.name.equals(name))
        return c.count;
    }
    return 0;
  }

  @Test
  public void a_tooLittleGoldIsRefusedThenTwoHelmetsAreBought() throws Exception {
    ShopScreen shop = PanelHelper.openShop(map, 0);
    assertEquals("兵器铺", gs.mapMusic);
    assertEquals(7, shop.items.size());
    assertEquals(0, PanelHelper.getInt(shop, "state"));
    // The 100 gold comes from 王大娘's gift in newGameWithGifts.
    assertEquals(100, gs.gold);

    // Five right presses reach 青钢剑, whose price of 200 is above the 100 gold held, so the buy is
    // refused and the gold stays unchanged.
    for (int i = 0; i < 5; i++)
      GameHarness.press(-4);
    assertEquals("青钢剑", ((CardData) shop.items.elementAt(index(shop))).name);
    GameHarness.press(-5);
    GameHarness.press(-5); // 200 > 100
    assertEquals("金币不够", PanelHelper.dialog());
    assertEquals(100, gs.gold);
    GameHarness.press(-7);

    // Five left presses bring the cursor back to index 0, the 布帽.
    for (int i = 0; i < 5; i++)
      GameHarness.press(-3);
    assertEquals(0, index(shop));
    GameHarness.press(-5);
    GameHarness.press(-4); // quantity 2
    assertEquals(2, PanelHelper.getInt(shop, "quantity"));
    shop.render(Image.createImage(Screen.width, Screen.height).getGraphics());
    GameHarness.press(-5);
    assertEquals("获得:布帽×2", PanelHelper.dialog());
    // Gold goes from 100 to 20 for two 布帽, that is, 40 each.
    assertEquals(20, gs.gold);
    // 1 from 王大娘 plus the 2 bought.
    assertEquals(3, count("布帽")); // one from 王大娘
    assertEquals(0, PanelHelper.getInt(shop, "state"));

    GameHarness.press(-7);
    GameHarness.waitUntil("shop closed", () -> map.shop == null, 5);
    assertEquals(0, map.state);
    assertTrue(!gs.canTrade);
  }

  @Test
  public void b_potionShopStacksOntoTheBag() throws Exception {
    // Resets the gold, because a_ left only 20.
    gs.gold = 100;
    ShopScreen shop = PanelHelper.openShop(map, 1);
    assertEquals("药铺", gs.mapMusic);
    assertEquals(4, shop.items.size());
    // One right press moves to 回气丹 and two more raise the quantity to 3, so the cost is 3 × 30 =
    // 90 and the gold left is 100 − 90 = 10.
    GameHarness.press(-4); // 回气丹 at 30
    GameHarness.press(-5);
    GameHarness.press(-4);
    GameHarness.press(-4); // three
    GameHarness.press(-5);
    assertEquals("获得:回气丹×3", PanelHelper.dialog());
    assertEquals(10, gs.gold);
    // The entry at index 1 is 回气丹, because the gift added potions 0 and 1 in that order; the
    // purchase stacks onto it, giving 2 + 3 = 5.
    RecordData mp = (RecordData) gs.buffList.elementAt(1);
    assertEquals("回气丹", mp.title);
    assertEquals(5, mp.count); // two from 王大娘
    GameHarness.press(-7);
    GameHarness.waitUntil("shop closed", () -> map.shop == null, 5);
    assertNull(gs.buffs);
  }
}
