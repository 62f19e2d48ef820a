package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * InventoryScreen's rules: a potion acts by its kind (data06 field 1) and is refused where it has
 * nothing to do; a piece for another role is refused from the bag too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PotionRulesTest {
  static ActionState map;
  static InventoryScreen inv;
  static GameState gs;
  static Sprite hero;
  static Sprite second;

  @BeforeClass
  public static void openConsumables() throws Exception {
    map = PanelHelper.newGameWithGifts();
    gs = GameState.getInstance();
    gs.buffList.removeAllElements();
    gs.addPotion(1, 1, true); // 回气丹 mp + 30
    gs.addPotion(2, 1, true); // 大还丹 hp and mp + 50 %
    gs.addPotion(3, 1, true); // 还魂丹 revive with 30 % hp
    gs.addEquipment(6, 1, true); // 短弓, for role 1 only
    hero = GameState.partyRoles[0];
    second = GameState.partyRoles[1];
    BattleMenu menu = PanelHelper.openMenu(map);
    PanelHelper.openTab(menu, 2);
    inv = (InventoryScreen) GameHarness.field(menu, "detailPanel");
  }

  /** Uses the potion at the list's place on the member (0 or 1); returns the dialog. */
  static String use(int place, int member) throws Exception {
    for (int i = 0; i < 3; i++)
      GameHarness.press(-3);
    for (int i = 0; i < place; i++)
      GameHarness.press(-4);
    GameHarness.press(-5);
    GameHarness.press(-5); // "use"
    for (int i = 0; i < member; i++)
      GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.waitUntil("used or refused", () -> UiOverlay.getInstance().dialogVisible, 5);
    String said = PanelHelper.dialog();
    if (PanelHelper.getInt(inv, "useMode") == 5) {
      GameHarness.press(-5);
    } else {
      GameHarness.press(-7);
      GameHarness.press(-7);
    }
    assertEquals(0, PanelHelper.getInt(inv, "useMode"));
    return said;
  }

  @Test
  public void a_fullOrAliveIsRefused() throws Exception {
    hero.hp = gs.calcMaxHp(hero);
    hero.mp = gs.calcMaxMp(hero);
    GameHarness.press(-4);
    GameHarness.press(-5);
    assertEquals("内力已满，无需补给", use(0, 0));
    assertEquals("状态全满，无需补给", use(1, 0));
    assertEquals("无法使用", use(2, 0));
    assertEquals(3, gs.buffList.size());
  }

  @Test
  public void b_eachKindRestoresItsShare() throws Exception {
    hero.mp = 1;
    assertEquals("补给完毕", use(0, 0)); // mp + 30
    assertEquals(31, hero.mp);
    hero.hp = 1;
    hero.mp = 0;
    assertEquals("补给完毕", use(0, 0)); // 大还丹, now first: hp and mp + 50 %
    assertEquals(1 + gs.calcMaxHp(hero) / 2, hero.hp);
    assertEquals(gs.calcMaxMp(hero) / 2, hero.mp);
    second.dead = true;
    second.hp = 0;
    assertEquals("补给完毕", use(0, 1)); // 还魂丹: 30 % of the most hp
    assertTrue(!second.dead);
    assertEquals(gs.calcMaxHp(second) * 30 / 100, second.hp);
    assertEquals(0, gs.buffList.size());
  }

  @Test
  public void c_anotherRolesPieceIsRefusedFromTheBag() throws Exception {
    GameHarness.press(-7);
    GameHarness.press(-3);
    GameHarness.press(-5); // the equipment tab
    GameHarness.press(-4);
    assertEquals("短弓", ((CardData) gs.equipList.elementAt(1)).name);
    GameHarness.press(-5);
    GameHarness.press(-5);
    GameHarness.press(-5); // on the first member
    assertEquals("不能装备给此角色", PanelHelper.dialog());
    GameHarness.press(-2);
    GameHarness.press(-5); // on the second
    assertEquals(5, PanelHelper.getInt(inv, "equipMode"));
    GameHarness.press(-5);
    assertEquals("装备成功", PanelHelper.dialog());
    assertEquals("短弓", second.effects[2].name);
  }

  @Test
  public void d_rightDuringTheRestoreLetsItFinish() throws Exception {
    GameHarness.press(-7);
    GameHarness.press(-4);
    GameHarness.press(-5); // the consumables tab
    gs.addPotion(0, 1, true); // 金创药 hp + 50
    hero.hp = 1;
    GameHarness.press(-5);
    GameHarness.press(-5); // "use"
    GameHarness.press(-5); // on the first member: the restore runs a little each tick
    GameHarness.press(-4);
    GameHarness.waitUntil("restored", () -> PanelHelper.getInt(inv, "useMode") == 5, 5);
    assertEquals("补给完毕", PanelHelper.dialog());
    assertEquals(51, hero.hp);
    GameHarness.press(-5);
    assertEquals(0, PanelHelper.getInt(inv, "useMode"));
    assertTrue(!inv.useAnimating);
  }

  @Test
  public void e_downDuringTheRestoreKeepsItsRole() throws Exception {
    gs.addPotion(0, 1, true); // 金创药 hp + 50
    hero.hp = 1;
    second.hp = 1;
    GameHarness.press(-5);
    GameHarness.press(-5); // "use"
    GameHarness.press(-5); // on the first member
    GameHarness.press(-2);
    GameHarness.waitUntil("restored", () -> PanelHelper.getInt(inv, "useMode") == 5, 5);
    assertEquals("补给完毕", PanelHelper.dialog());
    assertEquals(51, hero.hp);
    assertEquals(1, second.hp);
    GameHarness.press(-5);
    assertEquals(0, PanelHelper.getInt(inv, "useMode"));
  }
}
