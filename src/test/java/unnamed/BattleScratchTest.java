package unnamed;

import org.junit.Test;

public class BattleScratchTest {
  @Test
  public void scratch() throws Exception {
    ActionState map = MapHelper.toMap();
    for (int k = 0; k < map.sprites.length; k++) { Sprite sp = map.sprites[k]; System.out.println("sp" + k + " " + sp.label + " " + sp.posX + "," + sp.posY + " state=" + sp.state + " box=" + (sp.hitBox == null ? "null" : sp.hitBox.id + ":" + sp.hitBox.x + "," + sp.hitBox.y + "," + sp.hitBox.width + "," + sp.hitBox.height)); }
    MapHelper.talk(map, 152, 150, 4);
    System.out.println("hero " + map.hero.posX + "," + map.hero.posY + " dir=" + map.hero.direction);
    for (int i = 0; i < 40 && !(GameHarness.scene() instanceof BattleScreen); i++) {
      GameState g = GameState.getInstance();
      System.out.println("s" + i + " " + GameHarness.scene() + " running=" + map.player.running + " paused=" + g.isPaused + " items=" + (g.items == null ? -1 : g.items.length) + " skill=" + g.hasSkill + " speech=" + map.effects.isShowing() + " mstate=" + map.state);
      GameHarness.press(-5);
    }
    BattleScreen b = (BattleScreen) GameHarness.scene();
    System.out.println("BATTLE heroes=" + b.heroCount + " enemies=" + b.enemyCount + " phase=" + b.phase + " music=" + GameState.getInstance().currentText);
    GameHarness.ticks(10);
    // attack
    GameHarness.press(-5);
    GameHarness.ticks(3);
    GameHarness.press(-5);
    for (int i = 0; i < 100; i++) {
      GameHarness.ticks(2);
      System.out.println("t" + i + " phase=" + b.phase + " menu=" + b.menuPanel.state + " e0hp=" + b.enemies[0].template.x + " e1hp=" + b.enemies[1].template.x + " hp=" + b.heroes[0].character.attackPower);
      if (b.phase == 1 && i > 5) break;
    }
  }
}
