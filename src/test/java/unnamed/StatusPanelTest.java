package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Menu tab 0: pick a party member; ItemPanel shows its level, bars, stats and the gold. */
public class StatusPanelTest {
  @Test
  public void statusOfTheSecondMemberThenRightSoftKeyBackToTheMap() throws Exception {
    ActionState map = PanelHelper.newGameWithGifts();
    BattleMenu menu = PanelHelper.openMenu(map);
    PanelHelper.openTab(menu, 0);
    assertEquals(0, menu.state);
    PanelHelper.pressSettled(menu, -4);
    PanelHelper.pressSettled(menu, -5);
    assertEquals(10, menu.state);
    assertEquals(1, menu.selectedCard);
    PanelHelper.paint(menu);
    // 阿青 (data01 record 1) wears nothing: the panel's numbers are data01's
    Sprite role = GameState.partyRoles[1];
    GameState gs = GameState.getInstance();
    assertEquals(1, role.level);
    assertEquals(90, gs.calcMaxHp(role));
    assertEquals(60, gs.calcMaxMp(role));
    assertEquals(15, gs.calcAttack(role));
    assertEquals(8, gs.calcDefense(role));
    assertEquals(100, gs.gold);

    GameHarness.press(-7);
    GameHarness.waitUntil("back to the cards", () -> menu.state == 0, 5);
    GameHarness.press(-7);
    assertEquals(-1, menu.state);
    GameHarness.press(-7);
    GameHarness.waitUntil("menu closed", () -> map.menuState == null, 5);
    assertEquals(0, map.state);
  }
}
