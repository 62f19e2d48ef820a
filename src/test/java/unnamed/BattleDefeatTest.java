package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleHelper.banner;
import static unnamed.GameHarness.field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Defeat of 李逍 alone against 武师's enemies, before activation (GameState.activeRecord false):
 * the opcode 3 flag 5 battle may be lost and goes back to the map; one that may not offers the
 * free revive, whose "no" ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {
  /** Flees with a failing roll and lets 山贼 strike down the only hero, who has 1 hp left. */
  static void fall(final BattleScreen b) throws Exception {
    Sprite xiao = b.heroes[0].character;
    xiao.attackPower = 1;
    xiao.hitCount = 0;
    BattleHelper.roll(50);
    BattleHelper.command(b, 4);
    GameHarness.waitUntil("李逍 falls", () -> b.heroes[0].character.dead, 10);
    BattleHelper.unroll();
  }

  @Test
  public void d1_aBattleThatMayBeLostGoesBackToTheDefeatBranch() throws Exception {
    final BattleScreen b = BattleHelper.start();
    assertTrue(GameState.getInstance().isStarted); // 武师's opcode 3 sets flag 5
    fall(b);
    BattleHelper.waitPhase(b, 5, 10);
    GameHarness.ticks(2);
    assertEquals("战斗失败", banner(b));
    ActionState map = (ActionState) GameHarness.waitForScene(ActionState.class, 10);
    GameHarness.waitUntil("defeat line", () -> BattleHelper.speech().contains("再去练练"), 10);
    assertEquals(1, GameState.partyRoles[0].attackPower); // up again with 1 hp
    MapHelper.finishScript(map);
  }

  @Test
  public void d2_beforeActivationTheFreeReviveRestartsOrGivesUp() throws Exception {
    final BattleScreen b = BattleHelper.start();
    GameState.getInstance().isStarted = false; // a battle that must be won
    // the paid instant kill is no command here, and falling offers no paid revive
    assertEquals(TextTables.battleMenu, field(b.menuPanel, "labels"));
    for (byte option : (byte[]) field(b.menuPanel, "options"))
      assertTrue(option != b.menuPanel.MODE_SKILL);
    fall(b);
    BattleHelper.waitPhase(b, 9, 10);
    assertNull(b.dialogOverlay);
    GameHarness.press(-6); // yes: all up, the battle starts again
    BattleHelper.waitMenu(b);
    Sprite xiao = b.heroes[0].character;
    assertFalse(xiao.dead);
    assertEquals(GameState.getInstance().calcMaxHp(xiao), xiao.attackPower);
    fall(b);
    BattleHelper.waitPhase(b, 9, 10);
    GameHarness.press(-7); // no: game over
    BattleHelper.waitPhase(b, 5, 10);
    GameHarness.waitUntil("game over screen", () -> (Boolean) field(b, "victoryDone"), 10);
    GameHarness.press(-5);
    GameHarness.waitForScene(MainMenu.class, 10);
    assertSame(null, GameState.partyRoles);
  }
}
