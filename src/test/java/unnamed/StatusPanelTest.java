/*
 * Opens the party menu on a new game and selects the second member's status card. It checks that
 * the values the panel draws come from that member's data01 record. Then it backs out one level
 * per -7 press.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Menu tab 0: pick a party member; StatusPanel shows its level, bars, stats and the gold. */
public class StatusPanelTest {
  @Test
  public void statusOfTheSecondMemberThenRightSoftKeyBackToTheMap() throws Exception {
    ActionState map = PanelHelper.newGameWithGifts();
    BattleMenu menu = PanelHelper.openMenu(map);
    PanelHelper.openTab(menu, 0);
    assertEquals(0, menu.state);
    // -4 moves from card 0 to card 1 and -5 opens it, giving state 10 with selectedCard 1.
    PanelHelper.pressSettled(menu, -4);
    PanelHelper.pressSettled(menu, -5);
    assertEquals(10, menu.state);
    assertEquals(1, menu.selectedCard);
    PanelHelper.paint(menu);
    // the second member wears nothing: the panel's numbers are its data01 record's
    Sprite role = GameState.partyRoles[1];
    GameState gs = GameState.getInstance();
    // The record is chosen by the role's counter. Columns 4 to 6 hold level and experience, and
    // columns 8 and 10 to 14 hold the five computed stats plus max MP, which match the raw record
    // only while nothing adds to them.
    RecordReader row = new DataFile("/data/data01.dat").parseRecord(role.counter);
    assertEquals(row.getInt(4), role.level);
    assertEquals(row.getInt(5), role.exp);
    assertEquals(row.getInt(6), role.requiredExp);
    assertEquals(row.getInt(8), gs.calcMaxHp(role));
    assertEquals(row.getInt(10), gs.calcMaxMp(role));
    assertEquals(row.getInt(11), gs.calcAttack(role));
    assertEquals(row.getInt(12), gs.calcDefense(role));
    assertEquals(row.getInt(13), gs.calcCrit(role));
    assertEquals(row.getInt(14), gs.calcDodge(role));
    assertEquals(100, gs.gold);

    // Three -7 presses step back from the status view to the cards (state 0), then to the tabs
    // (-1), then close the menu so the map returns to state 0. The first and last steps take
    // effect on a later tick, hence the waits.
    GameHarness.press(-7);
    GameHarness.waitUntil("back to the cards", () -> menu.state == 0, 5);
    GameHarness.press(-7);
    assertEquals(-1, menu.state);
    GameHarness.press(-7);
    GameHarness.waitUntil("menu closed", () -> map.menuState == null, 5);
    assertEquals(0, map.state);
  }
}
