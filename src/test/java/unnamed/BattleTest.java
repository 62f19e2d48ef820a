package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleHelper.banner;
import static unnamed.BattleHelper.command;
import static unnamed.GameHarness.field;
import static unnamed.BattleHelper.pixel;
import static unnamed.BattleHelper.roll;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle with 武师 on the first map, one battle a test: opcode 3 loads enemies 0 (山贼) and 1
 * (狼妖) of data04, the map flashes and LoadingScreen switches to BattleScreen. 王大娘 has given
 * potions, 100 gold and 阿青 first, so two heroes fight: heroes[0] is 阿青, heroes[1] is 李逍.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
  static final int HERO = 0xdc3c3c, ENEMY = 0x6e3c96, GROUND = 0x3c6e3c, BOARD = 0x303030;
  static GameState g;

  @BeforeClass
  public static void startGame() throws Exception {
    ActionState map = BattleHelper.toMap();
    MapHelper.talk(map, 120, 178, 2);
    MapHelper.finishScript(map);
    g = GameState.getInstance();
    assertEquals(2, GameState.partyRoles.length);
  }

  @After
  public void fairDiceAndBackToTheMap() throws Exception {
    BattleHelper.unroll();
    Scene s = GameHarness.scene();
    if (s instanceof BattleScreen && ((BattleScreen) s).phase == 1) // after a failure
      BattleHelper.flee((BattleScreen) s);
    if (s instanceof BattleScreen) {
      MapHelper.pressUntil(-5, ActionState.class, 20);
      MapHelper.finishScript(BattleHelper.map);
    }
  }

  /** Waits for a painted frame with that colour at (x, y). */
  static void shows(final int colour, final int x, final int y) throws Exception {
    GameHarness.waitUntil(Integer.toHexString(colour) + " at " + x + "," + y, () -> pixel(x, y) == colour, 3);
  }

  static void waitUntil(String what, java.util.concurrent.Callable cond) throws Exception {
    GameHarness.waitUntil(what, cond, 10);
  }

  @Test
  public void a1_battleStartsWithBothSidesInPlace() throws Exception {
    BattleScreen b = BattleHelper.start();
    assertEquals("山贼", g.items[0].name);
    assertEquals("狼妖", g.items[1].name);
    assertEquals(2, b.heroCount);
    assertEquals(2, b.enemyCount);
    assertEquals("阿青", b.heroes[0].character.label);
    assertEquals(Screen.width - LevelConfig.bounds[0][0] - 20, b.heroes[0].posX);
    assertEquals(LevelConfig.bounds[2][1] - 10, b.heroes[1].posY);
    assertEquals(LevelConfig.bounds[0][0], b.enemies[0].posX);
    assertEquals(LevelConfig.bounds[2][1] - 10, b.enemies[1].posY);
    for (int i = 0; i < 2; i++) {
      shows(HERO, b.heroes[i].posX, b.heroes[i].posY - 45);
      shows(ENEMY, b.enemies[i].posX, b.enemies[i].posY - 45);
    }
    shows(GROUND, Screen.centerX, 60); // background
    shows(BOARD, Screen.width - 10, Screen.height - 5); // status bar at the bottom
    assertEquals("普通攻击", banner(b)); // command menu, first entry
    assertEquals("/sound/zhandou.mid", g.musicPath);
    BattleHelper.flee(b);
  }

  @Test
  public void a2_attackRunsStrikesAndAnEnemyAtZeroVanishes() throws Exception {
    final BattleScreen b = BattleHelper.start();
    roll(50);
    b.enemies[0].template.hp = 5;
    final int wolfHp = b.enemies[1].template.hp;
    command(b, 0); // 阿青: attack, enemy 0
    GameHarness.press(-5);
    command(b, 0); // 李逍: attack, down to enemy 1
    GameHarness.press(-2);
    GameHarness.press(-5);
    final int goal = b.enemies[0].posX + b.attackGap;
    waitUntil("阿青 runs to 山贼", () -> b.heroes[0].posX == goal);
    waitUntil("山贼 is struck", () -> b.enemies[0].animId == 4);
    waitUntil("山贼 at 0", () -> b.enemies[0].dead);
    assertEquals(0, b.enemies[0].template.hp);
    assertTrue(b.heroes[0].damage > 0); // the number that floats up
    waitUntil("李逍 strikes 狼妖", () -> b.enemies[1].template.hp < wolfHp);
    assertEquals(wolfHp - b.heroes[1].damage, b.enemies[1].template.hp);
    BattleHelper.waitPhase(b, 3, 10);
    shows(GROUND, b.enemies[0].posX, b.enemies[0].posY - 45); // gone
    BattleHelper.flee(b);
  }

  @Test
  public void a3_skillsCheckLevelAndMpThenDamageHealOrCharm() throws Exception {
    final BattleScreen b = BattleHelper.start();
    roll(50);
    final Sprite qing = b.heroes[0].character, xiao = b.heroes[1].character;
    qing.slots = xiao.slots = new int[] {0, 1, 2, 3, 4, 5};
    qing.mp = 0;
    command(b, 1); // 阿青: skills, first 破军斩 (mp 5)
    GameHarness.press(-5);
    assertEquals("内力不足", banner(b));
    GameHarness.press(-4);
    GameHarness.press(-4);
    GameHarness.press(-4); // 凤火燎原 needs level 5
    GameHarness.press(-5);
    assertEquals("未达施放等级5", banner(b));
    qing.mp = 40;
    GameHarness.press(-3); // 剑气 (magic, mp 8) on 山贼
    GameHarness.press(-5);
    GameHarness.press(-5);
    command(b, 1); // 李逍: 迷魂术 (charm) on 山贼
    GameHarness.press(-4);
    GameHarness.press(-5);
    GameHarness.press(-5);
    final int bandit = b.enemies[0].template.hp;
    waitUntil("剑气 lands", () -> b.enemies[0].template.hp < bandit);
    assertEquals(32, qing.mp);
    waitUntil("山贼 charmed", () -> b.enemies[0].charmed);
    BattleHelper.waitPhase(b, 3, 10);
    waitUntil("山贼 skips its turn", () -> b.enemyTurn == 1);
    assertEquals(0, field(b.enemies[0], "damage"));
    xiao.hp = 10;
    command(b, 1); // next round, 阿青: 回春术 on 李逍
    GameHarness.press(-4);
    GameHarness.press(-4);
    GameHarness.press(-4);
    GameHarness.press(-4);
    GameHarness.press(-5);
    GameHarness.press(-2);
    GameHarness.press(-5);
    command(b, 0); // 李逍: attack
    GameHarness.press(-5);
    waitUntil("回春术 heals", () -> xiao.hp > 10);
    assertEquals(10 + g.calcMaxHp(xiao) * 30 / 100, xiao.hp);
    BattleHelper.flee(b);
  }

  @Test
  public void a4_potionRaisesHpAndReviveOnlyOnTheFallen() throws Exception {
    // 还魂丹 from 商人's 药铺 for 120 gold, which won battles pay, after 金创药 x3 and 回气丹 x2 from 王大娘
    g.gold += 120;
    PanelHelper.openShop(BattleHelper.map, 1);
    for (int i = 0; i < 3; i++)
      GameHarness.press(-4);
    GameHarness.press(-5);
    GameHarness.press(-5);
    assertEquals("获得:还魂丹×1", PanelHelper.dialog());
    GameHarness.press(-7);
    waitUntil("shop closed", () -> BattleHelper.map.shop == null);
    final BattleScreen b = BattleHelper.start();
    roll(50);
    final Sprite qing = b.heroes[0].character, xiao = b.heroes[1].character;
    xiao.hp = 0;
    xiao.dead = true;
    command(b, 2); // 阿青: items
    assertEquals(BagPanel.class, field(b.menuPanel, "itemSelector").getClass());
    GameHarness.press(-4);
    GameHarness.press(-4);
    GameHarness.press(-5); // 还魂丹 ...
    GameHarness.press(-5); // ... on 阿青, who stands
    assertEquals("无法使用", banner(b));
    GameHarness.press(-2);
    GameHarness.press(-5); // ... on 李逍, fallen
    assertEquals(2, g.buffList.size());
    waitUntil("李逍 revived", () -> !xiao.dead);
    assertEquals(g.calcMaxHp(xiao) * 30 / 100, xiao.hp);
    BattleHelper.waitMenu(b);
    qing.hp = 20;
    command(b, 2); // next round, 阿青: 金创药 (+50) on herself
    GameHarness.press(-3);
    GameHarness.press(-3);
    GameHarness.press(-5);
    GameHarness.press(-5);
    assertEquals(2, ((RecordData) g.buffList.elementAt(0)).count);
    command(b, 0); // 李逍: attack
    GameHarness.press(-5);
    waitUntil("金创药 heals", () -> qing.hp > 20);
    assertEquals(Math.min(70, g.calcMaxHp(qing)), qing.hp);
    BattleHelper.flee(b);
  }

  @Test
  public void a5_shopSellsForGoldInBattle() throws Exception {
    final BattleScreen b = BattleHelper.start();
    int gold = g.gold, caps = caps();
    command(b, 3);
    assertTrue(g.canTrade);
    GameHarness.press(-5); // 布帽 (data09 record 0, first), 40 gold
    GameHarness.press(-5); // one
    assertEquals(gold - 40, g.gold);
    assertEquals(caps + 1, caps());
    assertTrue(UiOverlay.getInstance().dialogVisible); // 获得:布帽×1
    GameHarness.press(-5);
    GameHarness.press(-7); // back to the battle
    BattleHelper.waitMenu(b);
    BattleHelper.flee(b);
  }

  /** How many 布帽 (data03 record 0) the bag holds. */
  static int caps() {
    for (int i = 0; i < g.equipList.size(); i++)
      if (((CardData) g.equipList.elementAt(i)).type == 0)
        return ((CardData) g.equipList.elementAt(i)).count;
    return 0;
  }

  /** How many of potion type (data06 record) the bag holds. */
  static int count(int type) {
    for (int i = 0; i < g.buffList.size(); i++)
      if (((RecordData) g.buffList.elementAt(i)).typeId == type)
        return ((RecordData) g.buffList.elementAt(i)).count;
    return 0;
  }

  @Test
  public void a6_fleeFailsOrSucceedsByRoll() throws Exception {
    final BattleScreen b = BattleHelper.start();
    roll(99); // not below 15
    command(b, 4);
    assertEquals("逃跑失败", banner(b));
    BattleHelper.waitPhase(b, 3, 10);
    BattleHelper.waitMenu(b);
    roll(0);
    command(b, 4);
    assertEquals("逃跑成功", banner(b));
    GameHarness.waitForScene(ActionState.class, 10);
    waitUntil("flee line", () -> BattleHelper.speech().contains("怎么跑了")); // opcode 61's first label
    assertFalse(g.isLoaded);
    MapHelper.finishScript(BattleHelper.map);
    MapHelper.waitIdle(BattleHelper.map);
  }

  @Test
  public void a7_enemiesAttackOrUseSkillAndAHeroFalls() throws Exception {
    final BattleScreen b = BattleHelper.start();
    roll(10); // every enemy aims at heroes[0]; 狼妖 rolls its skill (10 < 20)
    final Sprite qing = b.heroes[0].character, xiao = b.heroes[1].character;
    qing.baseDodge = xiao.baseDodge = 0;
    final int hit = g.calcEnemyDamage(qing, g.items[0]) * (100 + 5 + 10 % 6) / 100;
    // a skill strikes every hero for what it would do to its target, twice over
    final int skill = g.calcEnemyDamage(qing, g.items[1]) * (100 + 5 + 10 % 6) / 100 * 2;
    qing.hp = hit + 1;
    final int xiaoHp = xiao.hp;
    command(b, 0);
    GameHarness.press(-5);
    command(b, 0);
    GameHarness.press(-5);
    BattleHelper.waitPhase(b, 3, 10);
    waitUntil("山贼 hits 阿青", () -> qing.hp == 1);
    assertEquals(xiaoHp, xiao.hp);
    waitUntil("狼妖's skill hits all", () -> xiao.hp < xiaoHp);
    assertEquals(xiaoHp - skill, xiao.hp);
    assertTrue(qing.dead);
    assertEquals(0, qing.hp);
    BattleHelper.waitMenu(b);
    assertEquals(5, b.heroes[0].animId); // lies fallen
    assertEquals(1, b.heroTurn); // only 李逍 gives orders
    BattleHelper.flee(b);
  }

  @Test
  public void a8_victoryGivesGoldExpDropsLevelsAndTheMapGoesOn() throws Exception {
    final BattleScreen b = BattleHelper.start();
    roll(0); // every drop roll is below its rate
    b.enemies[0].template.hp = b.enemies[1].template.hp = 1;
    Sprite xiao = b.heroes[1].character;
    int gold = g.gold, potions = count(0), maxHp = g.calcMaxHp(xiao);
    int level = xiao.level, need = xiao.requiredExp;
    xiao.exp = need - 100; // 山贼 40 + 狼妖 60
    command(b, 0);
    GameHarness.press(-5);
    command(b, 0);
    GameHarness.press(-2);
    GameHarness.press(-5);
    BattleHelper.waitPhase(b, 4, 10);
    String[] msgs = (String[]) field(b, "resultMessages");
    assertEquals("战斗胜利", msgs[0]);
    assertTrue(java.util.Arrays.asList(msgs).contains("获得金创药"));
    assertTrue(java.util.Arrays.asList(msgs).contains("获得铁剑"));
    assertTrue(java.util.Arrays.asList(msgs).contains("获得80金币"));
    assertTrue(java.util.Arrays.asList(msgs).contains("李逍升级至" + (level + 1) + "级"));
    assertEquals(gold + 80, g.gold);
    assertEquals(potions + 1, count(0)); // 金创药 from 山贼
    assertEquals(level + 1, xiao.level);
    assertEquals(0, xiao.exp);
    assertEquals(need + level * 10, xiao.requiredExp);
    assertEquals(maxHp + 50, g.calcMaxHp(xiao));
    assertEquals(g.calcMaxHp(xiao), xiao.hp);
    GameHarness.ticks(2);
    for (int i = 0; i < msgs.length; i++) {
      assertEquals(msgs[i], banner(b));
      GameHarness.press(-5);
    }
    ActionState map = (ActionState) GameHarness.waitForScene(ActionState.class, 10);
    waitUntil("victory line", () -> BattleHelper.speech().contains("好身手"));
    MapHelper.finishScript(map);
  }

  @Test
  public void r1_strikeIsAttackLessDefenceTimes110To120AndCritHalfAgain() throws Exception {
    final BattleScreen b = BattleHelper.start();
    roll(50); // variance 10 + 50 % 11 = 16; crit roll 51
    final Sprite qing = b.heroes[0].character, xiao = b.heroes[1].character;
    b.enemies[1].template.defense = 999; // defence above any attack: 1
    xiao.baseCrit = 100; // crit chance 100%
    final int bandit = b.enemies[0].template.hp, wolf = b.enemies[1].template.hp;
    command(b, 0); // 阿青 on 狼妖
    GameHarness.press(-2);
    GameHarness.press(-5);
    command(b, 0); // 李逍 on 山贼
    GameHarness.press(-5);
    BattleHelper.waitPhase(b, 3, 10);
    assertEquals(wolf - 1 * 116 / 100, b.enemies[1].template.hp);
    int strike = (g.calcAttack(xiao) - b.enemies[0].template.defense) * 116 / 100;
    assertEquals(bandit - strike * 15 / 10, b.enemies[0].template.hp);
    BattleHelper.waitMenu(b);
    BattleHelper.flee(b);
  }

  @Test
  public void r2_enemyHitIsAttackLessDefenceTimes105To110UnlessDodged() throws Exception {
    final BattleScreen b = BattleHelper.start();
    roll(50); // flee fails; both enemies aim at heroes[0]; dodge roll 50; variance 5 + 50 % 6 = 7
    final Sprite qing = b.heroes[0].character;
    qing.baseDodge = 100; // dodges the first
    final int hp = qing.hp;
    command(b, 4);
    BattleHelper.waitPhase(b, 3, 10);
    waitUntil("山贼 missed", () -> field(b.enemies[0], "state").equals((byte) 2));
    assertEquals(Boolean.TRUE, field(b.enemies[0], "dodged"));
    assertEquals(hp, qing.hp);
    qing.baseDodge = 50; // 50 is not below 50: hit
    waitUntil("狼妖 hits", () -> qing.hp < hp);
    assertEquals(hp - (22 - g.calcDefense(qing)) * 107 / 100, qing.hp);
    BattleHelper.waitMenu(b);
    BattleHelper.flee(b);
  }
}
