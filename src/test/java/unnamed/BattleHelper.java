package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Helpers of the battle tests: the battle with 武师 on the first map (opcode 3 on enemies 0 and 1
 * of data04, then opcode 61), commands given with keys, and the dice fixed when a rule needs it.
 */
public class BattleHelper {
  static ActionState map;

  /** New game up to the idle first map, with the screen painted into an image we can read. */
  static ActionState toMap() throws Exception {
    if (map == null) {
      map = MapHelper.toMap();
      GameHarness.game.canvas.setOffscreen(true);
      // half the phone's 50 ms a tick: the battle runs on ticks, so only the tests get faster
      GameHarness.game.setFrameInterval(25);
    }
    return map;
  }

  /** Talks to 武师 and waits for the battle's command menu. */
  static BattleScreen start() throws Exception {
    toMap();
    MapHelper.waitIdle(map);
    GameState g = GameState.getInstance();
    for (int i = 0; i < GameState.partyRoles.length; i++) { // each battle with a rested party
      Sprite s = GameState.partyRoles[i];
      s.hp = g.calcMaxHp(s);
      s.mp = g.calcMaxMp(s);
      s.dead = false;
    }
    MapHelper.talk(map, 152, 150, 4);
    BattleScreen b = (BattleScreen) MapHelper.pressUntil(-5, BattleScreen.class, 20);
    waitMenu(b);
    return b;
  }

  /** Every roll GameUtils makes gives v (randomRange(a, b) is then a + |v % (b - a + 1)|). */
  static void roll(final int v) {
    GameUtils.random = new Random() {
      public int nextInt() {
        return v;
      }
    };
  }

  static void unroll() {
    GameUtils.random = new Random();
  }

  /** The text the status bar shows at the top. */
  static String banner(BattleScreen b) throws Exception {
    return (String) GameHarness.field(b.hudPanel, "currentText");
  }

  static void waitPhase(final BattleScreen b, final int phase, int seconds) throws Exception {
    GameHarness.waitUntil("phase " + phase + " (now " + b.phase + ")", () -> b.phase == phase, seconds);
  }

  /** Waits for the command menu of the hero whose turn it is, its strip at rest. */
  static void waitMenu(final BattleScreen b) throws Exception {
    GameHarness.waitUntil("command menu", () -> b.phase == 1 && b.menuPanel.state == 6
        && GameHarness.field(b.menuPanel, "slideOffset").equals(GameHarness.field(b.menuPanel, "cellWidth")), 20);
  }

  /** Picks command n of the strip (0 attack, 1 skill, 2 item, 3 shop, 4 flee). */
  static void command(BattleScreen b, int n) throws Exception {
    waitMenu(b);
    int len = ((byte[]) GameHarness.field(b.menuPanel, "options")).length;
    int at = (Byte) GameHarness.field(b.menuPanel, "optionCursor");
    for (int i = 0; i < (n - at + len) % len; i++) {
      GameHarness.press(-4);
      waitMenu(b);
    }
    GameHarness.press(-5);
  }

  /** Flees with a roll that succeeds and closes the map's "ran away" line (opcode 61's first label). */
  static void flee(BattleScreen b) throws Exception {
    roll(0);
    command(b, 4);
    GameHarness.waitForScene(ActionState.class, 10);
    unroll();
    MapHelper.finishScript(map);
    MapHelper.waitIdle(map);
  }

  /** The first page of the speech the map shows. */
  static String speech() throws Exception {
    char[][] pages = (char[][]) GameHarness.field(map.effects, "pages");
    return map.effects.isShowing() && pages != null && pages.length > 0 ? new String(pages[0]) : "";
  }

  /** The colour (0xRRGGBB) the last frame shows at (x, y). */
  static int pixel(int x, int y) throws Exception {
    Image img = (Image) GameHarness.field(GameHarness.game.canvas, "buffer");
    int[] rgb = new int[1];
    img.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }
}
