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
 * Defeat of 李逍 alone against 山贼 and 狼妖, before activation (GameState.activeRecord false):
 * 武师's battle (opcode 3 flag 5) may be lost and goes back to the map; the 狼妖 on 后山 (flag 4,
 * flag 5 clear) may not be fled nor lost and offers the free revive, whose "no" ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {
  /**
   * Flees with a failing roll (command 4) or strikes 山贼 (command 0) and lets 山贼 strike down the
   * only hero, who has 1 hp left.
   */
  static void fall(final BattleScreen b, int command) throws Exception {
    Sprite xiao = b.heroes[0].character;
    xiao.hp = 1;
    xiao.baseDodge = 0;
    BattleHelper.roll(50);
    BattleHelper.command(b, command);
    if (command == 0)
      GameHarness.press(-5);
    GameHarness.waitUntil("李逍 falls", () -> b.heroes[0].character.dead, 10);
    BattleHelper.unroll();
  }

  @Test
  public void d1_aBattleThatMayBeLostGoesBackToTheDefeatBranch() throws Exception {
    final BattleScreen b = BattleHelper.start();
    assertTrue(GameState.getInstance().isStarted); // 武师's opcode 3 sets flag 5
    fall(b, 4);
    BattleHelper.waitPhase(b, 5, 10);
    GameHarness.ticks(2);
    assertEquals("战斗失败", banner(b));
    ActionState map = (ActionState) GameHarness.waitForScene(ActionState.class, 10);
    GameHarness.waitUntil("defeat line", () -> BattleHelper.speech().contains("再去练练"), 10);
    assertEquals(1, GameState.partyRoles[0].hp); // up again with 1 hp
    MapHelper.finishScript(map);
  }

  @Test
  public void d2_onTheHillNoFleeAndTheFreeReviveRestartsOrGivesUp() throws Exception {
    MapHelper.hideWanderers(BattleHelper.map);
    BattleHelper.map.hero.posX = 455;
    BattleHelper.map.hero.posY = 150;
    MapHelper.hold(-4, 6);
    final ActionState map = MapHelper.waitMap("后山");
    GameHarness.waitUntil("arrival line", () -> map.effects.isShowing(), 20);
    MapHelper.finishScript(map);
    MapHelper.waitIdle(map);
    MapHelper.talk(map, 120, 268, 1); // 狼妖, object 5 of m1
    final BattleScreen b = (BattleScreen) MapHelper.pressUntil(-5, BattleScreen.class, 20);
    assertFalse(GameState.getInstance().isStarted); // a battle that must be won
    BattleHelper.command(b, 4);
    assertEquals("本场战斗不能逃跑", banner(b));
    // the paid instant kill is no command here, and falling offers no paid revive
    assertEquals(TextTables.battleMenu, field(b.menuPanel, "labels"));
    for (byte option : (byte[]) field(b.menuPanel, "options"))
      assertTrue(option != b.menuPanel.MODE_SKILL);
    fall(b, 0);
    BattleHelper.waitPhase(b, 9, 10);
    assertNull(b.dialogOverlay);
    GameHarness.press(-6); // yes: all up, the battle starts again
    BattleHelper.waitMenu(b);
    Sprite xiao = b.heroes[0].character;
    assertFalse(xiao.dead);
    assertEquals(GameState.getInstance().calcMaxHp(xiao), xiao.hp);
    fall(b, 0);
    BattleHelper.waitPhase(b, 9, 10);
    GameHarness.press(-7); // no: game over
    BattleHelper.waitPhase(b, 5, 10);
    GameHarness.waitUntil("game over screen", () -> (Boolean) field(b, "victoryDone"), 10);
    GameHarness.press(-5);
    GameHarness.waitForScene(MainMenu.class, 10);
    assertSame(null, GameState.partyRoles);
  }
}
