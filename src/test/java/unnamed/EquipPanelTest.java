package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Menu tab 1: EquipPanel shows the five slots; a piece from the bag swaps with the worn one. */
public class EquipPanelTest {
  static CardData selected(EquipPanel panel) throws Exception {
    return (CardData) GameHarness.field(panel, "selected");
  }

  /**
   * Fire on the slot, then right until the named piece is chosen (the bag's pieces for the slot
   * drawn with their gains over the worn one), then fire.
   */
  static void equip(BattleMenu menu, EquipPanel panel, String name) throws Exception {
    GameHarness.press(-5);
    GameHarness.ticks(2);
    for (int i = 0; i < 10 && !name.equals(selected(panel).name); i++)
      GameHarness.press(-4);
    assertEquals(name, selected(panel).name);
    PanelHelper.paint(menu);
    GameHarness.press(-5);
  }

  static boolean inBag(String name) {
    for (int i = 0; i < GameState.getInstance().equipList.size(); i++)
      if (((CardData) GameState.getInstance().equipList.elementAt(i)).name.equals(name))
        return true;
    return false;
  }

  @Test
  public void weaponSwapsWithTheWornOneAndAnotherRolesPieceIsRefused() throws Exception {
    ActionState map = PanelHelper.newGameWithGifts();
    GameState gs = GameState.getInstance();
    gs.addEquipment(2, 1, true); // 铁剑 attack+8, as script opcode 8 adds it
    gs.addEquipment(5, 1, true); // 青钢剑 attack+15
    gs.addEquipment(6, 1, true); // 短弓 attack+10, for role 1 only
    Sprite hero = GameState.partyRoles[0];
    BattleMenu menu = PanelHelper.openMenu(map);
    PanelHelper.openTab(menu, 1);
    PanelHelper.pressSettled(menu, -5);
    assertEquals(11, menu.state);
    PanelHelper.paint(menu);
    EquipPanel panel = (EquipPanel) GameHarness.field(menu, "equipPanel");
    int attack = gs.calcAttack(hero);

    equip(menu, panel, "铁剑");
    assertEquals("铁剑", hero.effects[2].name);
    assertEquals(attack + 8, gs.calcAttack(hero));
    equip(menu, panel, "青钢剑");
    assertEquals("青钢剑", hero.effects[2].name);
    assertEquals(attack + 15, gs.calcAttack(hero));
    assertTrue(inBag("铁剑"));

    equip(menu, panel, "短弓");
    assertEquals("不能装备给此角色", PanelHelper.dialog());
    assertEquals("青钢剑", hero.effects[2].name);
    GameHarness.press(-7);
    assertTrue(inBag("短弓"));

    GameHarness.press(-7);
    GameHarness.waitUntil("back to the cards", () -> menu.state == 1, 5);
    PanelHelper.pressSettled(menu, -4);
    PanelHelper.pressSettled(menu, -5);
    assertEquals(11, menu.state);
    Sprite second = GameState.partyRoles[1];
    assertNull(second.effects[2]);
    attack = gs.calcAttack(second);
    equip(menu, panel, "短弓");
    assertEquals("短弓", second.effects[2].name);
    assertEquals(attack + 10, gs.calcAttack(second));
    assertTrue(!inBag("短弓"));
  }
}
